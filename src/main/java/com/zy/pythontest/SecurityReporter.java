/*
 * Appends one line per call holding the time, the reason and LicenseManager's current message, and
 * creates the logs folder when needed. Any failure is written to logcat and swallowed, so callers
 * never see an exception; the Unit return suits Kotlin callers.
 */
package com.zy.pythontest;

import android.content.Context;
import android.util.Log;

import app.ui.AppUtils;
import app.ui.LicenseManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;

/**
 * Keeps a local record of licence failures in files/logs/license_failure.log.
 */
public final class SecurityReporter {
    private SecurityReporter() {
    }

    public static Unit logLicenseFailure(Context context, String reason) {
        try {
            File logDir = new File(context.getFilesDir(), "logs");
            logDir.mkdirs();
            // Locale.US keeps the digits ASCII whatever the device language.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            AppUtils.appendText(new File(logDir, "license_failure.log"),
                    "time=" + time + " reason=" + reason + " message=" + LicenseManager.getLicenseMessage(context) + "\n");
        } catch (Exception e) {
            Log.e("ZYDownloader", "License failure log failed", e);
        }
        return Unit.INSTANCE;
    }
}
