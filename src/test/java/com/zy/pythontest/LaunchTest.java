/*
 * Follows the launch path without a stored token. The package's launch intent must name
 * MainActivity, which finishes at once and starts LoginActivity. The login screen's texts are then
 * printed and must include 忘记密码.
 */
package com.zy.pythontest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import devserver.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: launches the manifest's launcher activity and prints the first screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherWithoutTokenShowsTheLoginScreen() throws Exception {
        AccountServer server = new AccountServer(0);
        System.setProperty("zy.server.url", server.url());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Built from the real launch intent, so MainActivity sees the same action and categories
        // as on a device.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.isFinishing());
        // getNextStartedActivity removes the intent MainActivity started, so LoginActivity is
        // built from that exact intent and its extras.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder();
        texts(login.getWindow().getDecorView(), screen);
        System.out.println("First screen (" + login.getClass().getSimpleName() + "):\n" + screen);
        assertTrue(screen.toString().contains("忘记密码"));
        server.stop();
    }

    /**
     * Walks the view tree depth-first and writes one line per TextView that has text or a hint:
     * the text if non-empty, otherwise the hint in brackets, e.g. an empty field with hint
     * Password gives "[Password]". Buttons and edit fields are TextView subclasses, so they are
     * printed too, and a TextView's own children are never visited.
     */
    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0 || text.getHint() != null) {
                out.append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
