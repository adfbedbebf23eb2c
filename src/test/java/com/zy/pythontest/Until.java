/*
 * Helpers for work that finishes on other threads or the main looper. holds polls a condition
 * while draining the main looper. view and find search an activity's view tree for a TextView by
 * exact text or hint. read and status turn file and HTTP failures into an empty string and -1, so
 * callers compare values instead of catching.
 */
package com.zy.pythontest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Waits for worker threads: runs the main looper until the condition holds. */
final class Until {
    private Until() {
    }

    /**
     * Each round idles the main looper first, so posted UI work runs before the condition is
     * checked, then sleeps 50 ms; a timeout or interrupt fails the test naming what.
     */
    static void holds(String what, long timeoutMs, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The view of the activity whose text or hint is label. */
    static <T extends TextView> T view(Activity activity, String label) {
        T found = find(activity.getWindow().getDecorView(), label);
        if (found == null) {
            fail("no view " + label);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(View view, String label) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return label.contentEquals(text.getText()) || (text.getHint() != null && label.contentEquals(text.getHint())) ? (T) text : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, a missing file included, gives an empty string.
            return "";
        }
    }

    static int status(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            return connection.getResponseCode();
        } catch (Exception e) {
            // Any failure, such as a refused connection or a malformed URL, gives -1 instead of an
            // exception.
            return -1;
        }
    }
}
