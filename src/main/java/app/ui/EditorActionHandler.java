/*
 * A keyboard action listener that submits the login form when the done action is pressed.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zy.pythontest.LoginActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final LoginActivity activity;

    public EditorActionHandler(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Other actions return false, so the default IME handling still runs. Returning true marks
        // the done action as consumed.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        this.activity.attemptLogin();
        return true;
    }
}
