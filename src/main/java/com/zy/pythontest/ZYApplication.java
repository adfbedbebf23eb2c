/*
 * Runs once per Application instance. It installs CrashLogHandler, handing it the previous default
 * handler, sets up storage and restores the licence. It then starts the profile and backend
 * threads only if no earlier instance in this process has already started them.
 */
package com.zy.pythontest;

import android.app.Application;

import app.ui.AppUtils;
import app.ui.BackendTask;
import app.ui.CrashLogHandler;
import app.ui.LicenseManager;
import app.ui.ProfileReporterTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ZYApplication extends Application {
    // The device profile and the backend start once per process.
    private static final AtomicBoolean started = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();
        // One suffix per launch names this launch's crash and backend logs.
        String suffix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this, suffix, Thread.getDefaultUncaughtExceptionHandler()));
        PublicStorage.initialize(this);
        LicenseManager.instance.restoreLicense(this);
        // started is static, so a second Application in the same process, as in tests, does not
        // start a second backend.
        if (started.compareAndSet(false, true)) {
            AppUtils.startThread("zy-profile", new ProfileReporterTask(this, 0), 23);
            AppUtils.startThread("zy-backend", new BackendTask(this, suffix, 3), 23);
        }
    }
}
