/*
 * Renders a snapshot as text in one recursive pass: the header line, the kept frames up to the
 * limit, then every suppressed snapshot one indent deeper, then the cause at the same indent. A
 * chain where A is caused by B therefore prints A's whole block, suppressed ones included, before
 * B's.
 */
package app.trace;

import app.core.ThrowableSnapshot;

import java.util.function.Predicate;

/**
 * Writes a ThrowableSnapshot the way printStackTrace does: the header, the frames, each suppressed
 * throwable one level deeper, then the cause chain. The snapshot has already cut cycles.
 */
public final class TraceRenderer {
    public void render(StringBuilder out, ThrowableSnapshot snapshot, String prefix, boolean asCause, boolean asSuppressed,
            Predicate<StackTraceElement> filter, int limit, String indent) {
        out.append(prefix);
        if (asCause) {
            out.append("Caused by: ");
        } else if (asSuppressed) {
            out.append("Suppressed: ");
        }
        out.append(snapshot.className);
        if (snapshot.message != null) {
            out.append(": ").append(snapshot.message);
        }
        out.append('\n');
        int shown = 0;
        // Frames that fail the filter are skipped and do not count toward the limit, and the limit
        // is checked only when a kept frame would go past it. With 10 frames, no filter and limit
        // 3, frames 0 to 2 print, then i = 3 gives "... 7 more". That count covers all remaining
        // frames, including ones the filter would drop.
        for (int i = 0; i < snapshot.frames.length; i++) {
            StackTraceElement element = (StackTraceElement) snapshot.frames[i].prefs;
            if (filter != null && !filter.test(element)) {
                continue;
            }
            if (limit > 0 && shown == limit) {
                out.append(prefix).append(indent).append("... ").append(snapshot.frames.length - i).append(" more\n");
                break;
            }
            out.append(prefix).append(indent).append("at ").append(element).append('\n');
            shown++;
        }
        for (ThrowableSnapshot suppressed : snapshot.suppressed) {
            render(out, suppressed, prefix + indent, false, true, filter, limit, indent);
        }
        if (snapshot.cause != null) {
            render(out, snapshot.cause, prefix, true, false, filter, limit, indent);
        }
    }
}
