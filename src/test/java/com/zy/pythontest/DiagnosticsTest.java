/*
 * Covers three diagnostics paths. An uncaught exception on a worker thread must leave a crash_
 * log. StackTraces.format must print a cyclic cause chain with each throwable once. A signing
 * certificate that differs from NativeSecurity.releaseCertSha256 must make each of four screens
 * post a report to a local AccountServer, and a matching one must post none.
 */
package com.zy.pythontest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import app.trace.StackTraces;

import devserver.AccountServer;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Test
    public void uncaughtExceptionLeavesTheCrashLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom on worker");
        }, "zy-worker");
        thread.start();
        // The uncaught-exception handler runs on the dying thread before it terminates, so after
        // join the crash log must already exist without polling.
        thread.join();
        File[] logs = new File(app.getFilesDir(), "logs").listFiles((dir, name) -> name.startsWith("crash_"));
        assertEquals(1, logs.length);
        String text = Until.read(logs[0]);
        assertTrue(text, text.contains("thread=zy-worker") && text.contains("IllegalStateException: boom on worker"));
    }

    @Test
    public void stackTraceTextShowsEachThrowableOnce() {
        IOException root = new IOException("disk");
        IllegalStateException top = new IllegalStateException("top", root);
        top.addSuppressed(new IllegalArgumentException("closing"));
        // root had no cause yet, so initCause succeeds and closes a cycle top → root → top; a
        // formatter that followed causes blindly would never stop.
        root.initCause(top);
        String text = StackTraces.format(top);
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: top\n\tat "));
        assertTrue(text, text.contains("\tSuppressed: java.lang.IllegalArgumentException: closing\n"));
        assertTrue(text, text.contains("Caused by: java.io.IOException: disk\n"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences
        // even when a match ends the text: "x top" split on "top" gives ["x ", ""], one
        // occurrence.
        assertEquals(1, text.split("IllegalStateException: top", -1).length - 1);
        assertEquals(1, text.split("IOException: disk", -1).length - 1);
    }

    @Test
    public void signatureMismatchIsReportedFromEachScreen() throws Exception {
        AccountServer server = new AccountServer(0);
        // The app's reports reach this server, whose reports list the test then counts.
        System.setProperty("zy.server.url", server.url());
        Application app = RuntimeEnvironment.getApplication();
        // The certificate that the installed package carries.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100c0ffee")};
        String actual = NativeSecurity.signingCertSha256(app);
        assertEquals(64, actual.length());
        // Builds a different-looking expected hash from actual: the first two characters become 00
        // and each 0 after them becomes 1, e.g. "ab10…" turns into "0011…".
        NativeSecurity.releaseCertSha256 = "00" + actual.substring(2).replace('0', '1');
        app.getSharedPreferences("zy_auth", 0).edit().putString("token", "tok").commit();
        // Each activity runs its own signature check, so one report per screen, four in all, is
        // awaited.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(RegisterActivity.class).setup();
        Robolectric.buildActivity(ResetPasswordActivity.class).setup();
        Until.holds("four reports", 20000, () -> server.reports.size() == 4);
        for (JSONObject report : server.reports) {
            assertEquals("signature_mismatch", report.getString("reason"));
            assertEquals(actual, report.getString("signature_sha256"));
        }
        // With the expected hash now equal, a fresh LoginActivity must send nothing; the
        // half-second sleep gives any background report time to arrive before the count is checked
        // again.
        NativeSecurity.releaseCertSha256 = actual;
        Robolectric.buildActivity(LoginActivity.class).setup();
        Thread.sleep(500);
        assertEquals(4, server.reports.size());
        server.stop();
    }
}
