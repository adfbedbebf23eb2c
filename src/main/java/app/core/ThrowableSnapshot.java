package app.core;

import java.util.LinkedList;
import java.util.Set;

/**
 * Copies a throwable's message, class name, cause, suppressed throwables and stack frames into
 * plain fields.
 */
public final class ThrowableSnapshot {
    public final ThrowableSnapshot cause;
    public final String className;
    public final SessionStore[] frames;
    public final String message;
    public final ThrowableSnapshot[] suppressed;

    /**
     * The set holds throwables already captured. A cause or suppressed throwable already in it is
     * skipped, so cyclic cause chains end instead of recursing forever.
     */
    public ThrowableSnapshot(Throwable th, Set<Throwable> set) {
        // This must run before the recursion below, so that a chain leading back to th stops here.
        set.add(th);
        this.message = th.getMessage();
        this.cause = th.getCause() != null && !set.contains(th.getCause()) ? new ThrowableSnapshot(th.getCause(), set) : null;
        this.className = th.getClass().getName();
        Throwable[] suppressed = th.getSuppressed();
        LinkedList suppressedList = new LinkedList();
        for (Throwable th2 : suppressed) {
            if (!set.contains(th2)) {
                suppressedList.add(new ThrowableSnapshot(th2, set));
            }
        }
        ThrowableSnapshot[] throwableSnapshotArr = (ThrowableSnapshot[]) suppressedList.toArray(new ThrowableSnapshot[0]);
        this.suppressed = throwableSnapshotArr;
        StackTraceElement[] stackTrace = th.getStackTrace();
        SessionStore[] stackTraceSnapshotArr = new SessionStore[stackTrace.length];
        int length = stackTrace.length;
        for (int i = 0; i < length; i++) {
            stackTraceSnapshotArr[i] = new SessionStore(stackTrace[i]);
        }
        this.frames = stackTraceSnapshotArr;
    }
}
