/*
 * Installed as a thread's uncaught-exception handler, it writes a timestamped entry with the
 * thread name and stack trace under the app's files directory, then delegates to the handler that
 * was installed before it.
 */
package app.ui;

import android.util.Log;

import com.zy.pythontest.ZYApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Appends an uncaught exception to files/logs/crash_<suffix>.log, then
 * hands it on to the previously installed handler.
 */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final ZYApplication application;
    public final String suffix;
    /**
     * The handler installed before this one; it may be null, and then nothing is called after
     * logging.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLogHandler(final ZYApplication application, final String suffix, final Thread.UncaughtExceptionHandler defaultHandler) {
        this.application = application;
        this.suffix = suffix;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        final ZYApplication application = this.application;
        final String suffix = this.suffix;
        try {
            // Locale.US keeps the timestamp digits and separators fixed whatever the device
            // locale.
            final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            final File logDir = new File(application.getFilesDir(), "logs");
            // mkdirs is harmless when the directory already exists; any failure while writing is
            // swallowed so the previous handler still runs.
            logDir.mkdirs();
            AppUtils.appendText(new File(logDir, "crash_" + suffix + ".log"), "time=" + time + " thread=" + thread.getName() + "\n" + Log.getStackTraceString(throwable) + "\n");
        }
        catch (final Throwable ignored) { }
        // Delegation comes after logging because the previous handler may end the process.
        final Thread.UncaughtExceptionHandler defaultHandler = this.defaultHandler;
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
