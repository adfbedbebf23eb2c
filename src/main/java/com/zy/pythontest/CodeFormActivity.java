/*
 * Shared base for the two email-code screens. A subclass passes its cooldown kind to the
 * ActivityTicker and calls buildForm from onCreate, which fills the view fields that showError and
 * setBusy write to, so neither may run before it. The ticker is posted on handler, which is bound
 * to the main looper, and onDestroy removes it so no countdown runs on a destroyed screen.
 * errorText holds the server codes both screens share, and each subclass checks its own code
 * first.
 */
package com.zy.pythontest;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ActivityTicker;

/**
 * The register and reset-password screens: an email, a mailed code with its send cooldown, a
 * password typed twice, and a status line.
 */
abstract class CodeFormActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActivityTicker cooldownTask;
    public int cooldownSeconds;
    public EditText emailField;
    public EditText codeField;
    public EditText passwordField;
    public EditText confirmField;
    public Button sendCodeButton;
    public Button submitButton;
    public TextView statusView;

    CodeFormActivity(int cooldownKind) {
        cooldownTask = new ActivityTicker(this, cooldownKind);
    }

    /** listeners: send code, submit, back. */
    void buildForm(String title, String emailHint, String passwordHint, String submitText, View.OnClickListener... listeners) {
        LinearLayout column = FormViews.column(this, title);
        emailField = FormViews.field(column, emailHint, FormViews.EMAIL);
        codeField = FormViews.field(column, "6 位验证码", FormViews.CODE);
        sendCodeButton = FormViews.button(column, "获取验证码");
        sendCodeButton.setOnClickListener(listeners[0]);
        // The hints are built from passwordHint: "密码" gives "密码（至少 8 位）" and "确认密码", while "新密码"
        // gives "新密码（至少 8 位）" and "确认新密码".
        passwordField = FormViews.field(column, passwordHint + "（至少 8 位）", FormViews.PASSWORD);
        confirmField = FormViews.field(column, "确认" + passwordHint, FormViews.PASSWORD);
        statusView = FormViews.status(column);
        submitButton = FormViews.button(column, submitText);
        submitButton.setOnClickListener(listeners[1]);
        FormViews.button(column, "返回登录").setOnClickListener(listeners[2]);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(cooldownTask);
        super.onDestroy();
    }

    public void showError(String message) {
        FormViews.show(statusView, "#FCA5A5", message);
    }

    public void setBusy(boolean busy, String message) {
        // Only the submit button is disabled while busy, and the message uses the status line's
        // default grey.
        submitButton.setEnabled(!busy);
        FormViews.show(statusView, "#9CA3AF", message);
    }

    /** The text of a server error code that both screens get; an unknown code shows itself. */
    static String errorText(String code, String failure) {
        // code must not be null, since a switch on a null String throws NullPointerException. For
        // example, errorText("http_418", "注册失败") falls to default and returns "注册失败（http_418）".
        switch (code) {
            case "invalid_email":
                return "邮箱格式不正确";
            case "invalid_code":
                return "验证码错误或已过期";
            case "weak_password":
                return "密码至少 8 位";
            case "too_many_attempts":
                return "请求过于频繁，请稍后再试";
            case "network":
            case "not_configured":
                return "无法连接授权服务器";
            case "server_error":
                return "服务器错误，请稍后再试";
            default:
                return failure + "（" + code + "）";
        }
    }
}
