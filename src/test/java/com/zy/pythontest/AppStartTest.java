/*
 * Checks the first launch end to end. It waits up to 30 s for the self-test file and requires
 * overall_passed, then waits up to 30 s for HTTP 200 from the backend, and finally checks the
 * downloads folder and the log count.
 */
package com.zy.pythontest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    // Alone in its class: the application of this JVM's first test starts the backend.
    @Test
    public void startWritesSelfTestAndServesTheBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ZYApplication);
        File result = new File(app.getFilesDir(), "selftest-result.json");
        Until.holds("selftest-result.json", 30000, result::isFile);
        // The file's text is the failure message, so a failing self-test shows its own report.
        assertTrue(Until.read(result), new JSONObject(Until.read(result)).getBoolean("overall_passed"));
        Until.holds("the backend", 30000, () -> Until.status("http://127.0.0.1:5000/") == 200);
        assertTrue(new File(app.getFilesDir(), "downloader/downloads").isDirectory());
        // There is exactly one python_ log because ZYApplication starts the backend once per
        // process.
        assertEquals(1, new File(app.getFilesDir(), "logs").listFiles((dir, name) -> name.startsWith("python_")).length);
    }
}
