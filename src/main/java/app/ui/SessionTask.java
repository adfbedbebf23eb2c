/*
 * Session work chosen by mode. Mode 0 re-runs license activation with the given token. Any other
 * mode passes the string to reportTamper.
 */
package app.ui;

import android.content.Context;

import com.zy.pythontest.MainActivity;

import kotlin.jvm.functions.Function0;

public final class SessionTask implements Function0 {
    public final MainActivity activity;
    public final int mode;
    public final String token;

    public SessionTask(MainActivity mainActivity, String str, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.token = str;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        String str = this.token;
        switch (this.mode) {
            case 0:
                Context applicationContext = mainActivity.getApplicationContext();
                // For state 4, a license_check backend task runs on this thread, and then
                // ActivityTask mode 0 is posted to the UI thread. Otherwise, unless the activity
                // is going away, resumeCheck is scheduled on the activity's handler after 600000
                // ms, that is 10 minutes.
                if (LicenseManager.activateLicense(applicationContext, str) == 4) {
                    new BackendTask(applicationContext, "license_check", 2).invoke();
                    mainActivity.runOnUiThread(new ActivityTask(mainActivity, 0));
                } else if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    mainActivity.handler.postDelayed(mainActivity.resumeCheck, 600000L);
                }
                return kotlin.Unit.INSTANCE;
            default:
                Context applicationContext2 = mainActivity.getApplicationContext();
                LicenseManager.reportTamper(applicationContext2, str);
                return kotlin.Unit.INSTANCE;
        }
    }
}
