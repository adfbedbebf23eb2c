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
     * seen holds throwables already captured. A cause or suppressed throwable already in it is
     * skipped, so cyclic cause chains end instead of recursing forever.
     */
    public ThrowableSnapshot(Throwable throwable, Set<Throwable> seen) {
        // This must run before the recursion below, so that a chain leading back to throwable
        // stops here.
        seen.add(throwable);
        this.message = throwable.getMessage();
        this.cause = throwable.getCause() != null && !seen.contains(throwable.getCause()) ? new ThrowableSnapshot(throwable.getCause(), seen) : null;
        this.className = throwable.getClass().getName();
        Throwable[] suppressed = throwable.getSuppressed();
        LinkedList<ThrowableSnapshot> suppressedList = new LinkedList<>();
        for (Throwable other : suppressed) {
            if (!seen.contains(other)) {
                suppressedList.add(new ThrowableSnapshot(other, seen));
            }
        }
        this.suppressed = suppressedList.toArray(new ThrowableSnapshot[0]);
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        SessionStore[] stackTraceSnapshotArr = new SessionStore[stackTrace.length];
        int length = stackTrace.length;
        for (int i = 0; i < length; i++) {
            stackTraceSnapshotArr[i] = new SessionStore(stackTrace[i]);
        }
        this.frames = stackTraceSnapshotArr;
    }
}
