/*
 * Runs the app with a Python interpreter path that does not exist and checks how the failed
 * backend start shows up. It looks for an error log file, a failing self-test result, and a main
 * screen that offers a retry and has no web view.
 */
package com.zy.pythontest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendDownTest {
    @BeforeClass
    public static void noPython() {
        // This JVM's backend cannot start: its interpreter does not exist.
        System.setProperty("python.executable", "/nonexistent/python3");
    }

    @Test
    public void failedBackendLeavesItsLogAndTheMainScreenOffersARetry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(app.getFilesDir(), "logs");
        // Waits up to 20 seconds for exactly one backend_error_ file in files/logs.
        Until.holds("the backend error log", 20000, () -> logs.list((dir, name) -> name.startsWith("backend_error_")).length == 1);
        File selftest = new File(app.getFilesDir(), "selftest-result.json");
        // optBoolean defaults to true, so a result without overall_passed fails here too; an
        // unreadable file gives an empty string, which makes JSONObject throw.
        assertFalse(new JSONObject(Until.read(selftest)).optBoolean("overall_passed", true));
        // With a stored token, MainActivity stays on the main screen and does not hand over to
        // LoginActivity (compare LaunchTest).
        app.getSharedPreferences("zy_auth", 0).edit().putString("token", "tok123").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Until.holds("the retry button", 40000, () -> Until.find(main.getWindow().getDecorView(), "重试") != null);
        Until.view(main, "本地 Flask 服务启动失败，请重试。");
        assertNull(main.webView);
        // Clicking retry must switch the screen back to the starting message.
        Until.view(main, "重试").performClick();
        Until.view(main, "正在启动本地服务…");
    }
}
