/*
 * One click listener class serves several buttons on two screens, and its integer mode picks the
 * action. Modes 0 to 2 act on the login activity: submit the login, open password reset, or open
 * registration. Any other mode acts on the main activity. A target of the wrong type fails with
 * ClassCastException when clicked.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zy.pythontest.LoginActivity;
import com.zy.pythontest.MainActivity;
import com.zy.pythontest.RegisterActivity;
import com.zy.pythontest.ResetPasswordActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final Activity target;

    public ClickHandler(Activity activity, int mode) {
        this.mode = mode;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) this.target;
                loginActivity.attemptLogin();
                return;
            case 1:
                LoginActivity loginActivity2 = (LoginActivity) this.target;
                loginActivity2.startActivity(new Intent(loginActivity2, ResetPasswordActivity.class));
                return;
            case 2:
                LoginActivity loginActivity3 = (LoginActivity) this.target;
                loginActivity3.startActivity(new Intent(loginActivity3, RegisterActivity.class));
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.showSplash();
                // The splash is shown before the waiting thread starts. The flags value 23
                // includes bit value 2, so the thread is not a daemon.
                AppUtils.startThread("app-backend-wait", new BackendWaitTask(30000L, mainActivity), 23);
                return;
        }
    }
}
