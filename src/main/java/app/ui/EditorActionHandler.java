package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.zy.pythontest.LoginActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final LoginActivity activity;

    public EditorActionHandler(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    // 6 is the IME "done" action.
    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i != 6) {
            return false;
        }
        this.activity.attemptLogin();
        return true;
    }
}
