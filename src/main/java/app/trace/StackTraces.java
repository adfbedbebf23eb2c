/*
 * Installs TraceRenderer as Logger.formatter when the class loads. format snapshots a Throwable
 * and renders it through Logger.formatSnapshot using Logger's current settings.
 */
package app.trace;

import app.core.Logger;
import app.core.ThrowableSnapshot;

import java.util.Collections;
import java.util.IdentityHashMap;

public abstract class StackTraces {
    public static final int DEFAULT_LIMIT;

    static {
        DEFAULT_LIMIT = 0;
        Logger.formatter = new TraceRenderer();
    }

    public static final String format(Throwable th) {
        int i = Logger.frameLimit;
        // The identity-based set compares by reference, so distinct throwables that are equal()
        // are each captured.
        ThrowableSnapshot snapshot = new ThrowableSnapshot(th, Collections.newSetFromMap(new IdentityHashMap<>()));
        return Logger.formatSnapshot(snapshot, "", false, false, Logger.frameFilter, i, Logger.indent, Logger.footer);
    }
}
