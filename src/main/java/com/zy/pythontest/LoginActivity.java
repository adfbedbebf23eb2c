/*
 * Builds the sign-in form and pre-fills it from the zy_login preferences. The buttons go to
 * ClickHandler kinds 0, 1 and 2 in the order login, forgotten password, register, and the password
 * field's Done action goes to EditorActionHandler. attemptLogin checks the input on the UI thread
 * and hands valid credentials to a LoginTask on the zy-login thread, after setLoading(true) has
 * locked the form.
 */
package com.zy.pythontest;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AppUtils;
import app.ui.ClickHandler;
import app.ui.EditorActionHandler;
import app.ui.LoginTask;
import app.ui.ProfileReporterTask;

import kotlin.text.StringsKt;

public final class LoginActivity extends Activity {
    public TextView statusView;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = FormViews.column(this, "账号登录");
        usernameField = FormViews.field(column, "邮箱 / 用户名", FormViews.EMAIL);
        passwordField = FormViews.field(column, "密码", FormViews.PASSWORD);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setOnEditorActionListener(new EditorActionHandler(this));
        statusView = FormViews.status(column);
        loginButton = FormViews.button(column, "登录");
        loginButton.setOnClickListener(new ClickHandler(this, 0));
        FormViews.button(column, "忘记密码").setOnClickListener(new ClickHandler(this, 1));
        FormViews.button(column, "注册账号").setOnClickListener(new ClickHandler(this, 2));
        // The last successful sign-in is remembered in zy_login.
        SharedPreferences login = getApplicationContext().getSharedPreferences("zy_login", 0);
        usernameField.setText(login.getString("username", ""));
        passwordField.setText(login.getString("password", ""));
        // A signature mismatch only starts a ProfileReporterTask of kind 1 on its own thread; the
        // form still works.
        if (NativeSecurity.signatureMismatch(this)) {
            AppUtils.startThread("zy-tamper", new ProfileReporterTask(this, 1), 23);
        }
    }

    public void setLoading(boolean loading) {
        loginButton.setEnabled(!loading);
        usernameField.setEnabled(!loading);
        passwordField.setEnabled(!loading);
        // Unlocking leaves the status line as it is, so a message set by the login result stays
        // visible.
        if (loading) {
            FormViews.show(statusView, "#9CA3AF", "正在登录…");
        }
    }

    public void attemptLogin() {
        String username = StringsKt.trim(usernameField.getText().toString()).toString();
        String password = passwordField.getText().toString();
        // This check runs after trimming, so a username of only spaces counts as empty and no
        // thread is started.
        if (username.isEmpty() || password.isEmpty()) {
            FormViews.show(statusView, "#FCA5A5", "请输入用户名和密码");
            return;
        }
        setLoading(true);
        AppUtils.startThread("zy-login", new LoginTask(this, username, password), 23);
    }
}
