/*
 * Runs one of two actions on the activity, chosen by kind at construction. Kind 0 shows the stop
 * screen with the license message, guarded by the activity's tamperReported flag so that later
 * posts do nothing. Any other kind launches the system folder picker with read, write and
 * persistable grants.
 */
package app.ui;

import android.content.Intent;

import com.zy.pythontest.MainActivity;

/**
 * kind 0 shows the stop screen once; any other kind opens the document tree picker.
 */
public final class ActivityTask implements Runnable {

    public final int kind;

    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final MainActivity activity = this.activity;
                // A finishing or destroyed activity is skipped because its window can no longer
                // show the screen.
                if (!activity.tamperReported && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.tamperReported = true;
                    AppUtils.showStoppedScreen(activity, LicenseManager.getLicenseMessage(activity));
                }
                break;
            }
            default: {
                final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // Request code 4102 marks this picker's result when it comes back to the activity.
                activity.startActivityForResult(intent, 4102);
                break;
            }
        }
    }
}
