package app.core;

import app.trace.TraceRenderer;

import java.util.function.Predicate;

/**
 * Settings for rendering throwables as text, and the renderer that StackTraces installs.
 */
public final class Logger {
    public static volatile TraceRenderer formatter;
    // 0 keeps every frame.
    public static volatile int frameLimit = 0;
    // null keeps every frame.
    public static volatile Predicate<StackTraceElement> frameFilter = null;
    public static volatile String indent = "\t";
    public static volatile String footer = "";

    private Logger() {
    }

    public static String formatSnapshot(ThrowableSnapshot snapshot, String prefix, boolean asCause, boolean asSuppressed,
            Predicate<StackTraceElement> filter, int limit, String indent, String footer) {
        StringBuilder out = new StringBuilder();
        formatter.render(out, snapshot, prefix, asCause, asSuppressed, filter, limit, indent);
        return out.append(footer).toString();
    }
}
