/*
 * A Runnable whose action code selects what happens when it is posted. Code 0 closes every
 * activity in the task and kills the current process. Code 1 asks a frame layout to re-dispatch
 * window insets. Any other code finishes the reset-password screen. The target must match the type
 * that its code casts to.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zy.pythontest.ResetPasswordActivity;

public final class DelayedAction implements Runnable {
    public final int action;
    public final KeyEvent.Callback target;

    public DelayedAction(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        int action = this.action;
        KeyEvent.Callback obj = this.target;
        switch (action) {
            case 0:
                Activity activity = (Activity) obj;
                activity.finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            case 1:
                ((FrameLayout) obj).requestApplyInsets();
                return;
            default:
                ((ResetPasswordActivity) obj).finish();
                return;
        }
    }
}
