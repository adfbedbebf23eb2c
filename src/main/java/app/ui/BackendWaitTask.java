/*
 * Runs off the UI thread. It probes the backend at once, then every 300 ms, until a probe gets
 * HTTP 200 or the deadline passes, and then posts the result to the UI thread through
 * runOnUiThread. Each probe can block up to 1 s connecting and 3 s reading, so the wait can run
 * past timeoutMs by up to one probe.
 */
package app.ui;

import com.zy.pythontest.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Polls the local backend until it answers or timeoutMs passes, then hands MainActivity the token
 * (ActivityUiTask kind 0), or null when the backend never answered.
 */
public final class BackendWaitTask implements Function0<Object> {
    public final long timeoutMs;
    public final MainActivity activity;

    public BackendWaitTask(long timeoutMs, MainActivity activity) {
        this.timeoutMs = timeoutMs;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean up = answers();
        while (!up && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the token then depends only on the last
                // probe.
                break;
            }
            up = answers();
        }
        String token = up ? activity.sessionStore.getToken() : null;
        activity.runOnUiThread(new ActivityUiTask(activity, token, 0));
        return Unit.INSTANCE;
    }

    private static boolean answers() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://127.0.0.1:5000/").openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(3000);
            // Only status 200 counts; a refused connection, a timeout or any other status all read
            // as not up.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
