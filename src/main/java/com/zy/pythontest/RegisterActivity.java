package com.zy.pythontest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ActivityTicker;
import app.ui.AppUtils;
import app.ui.ProfileReporterTask;
import app.ui.RegisterClickListener;

import kotlin.text.Regex;

public final class RegisterActivity extends Activity {
    // The email pattern of the sign-in screens.
    public static final Regex apiClient = new Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActivityTicker cooldownTask = new ActivityTicker(this, 1);
    public int cooldownSeconds;
    public EditText emailField;
    public EditText codeField;
    public EditText passwordField;
    public EditText confirmField;
    public Button sendCodeButton;
    public TextView statusView;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = FormViews.column(this, "注册账号");
        emailField = FormViews.field(column, "邮箱", FormViews.EMAIL);
        codeField = FormViews.field(column, "6 位验证码", FormViews.CODE);
        sendCodeButton = FormViews.button(column, "获取验证码");
        sendCodeButton.setOnClickListener(new RegisterClickListener(this, 0));
        passwordField = FormViews.field(column, "密码（至少 8 位）", FormViews.PASSWORD);
        confirmField = FormViews.field(column, "确认密码", FormViews.PASSWORD);
        statusView = FormViews.status(column);
        submitButton = FormViews.button(column, "注册");
        submitButton.setOnClickListener(new RegisterClickListener(this, 1));
        FormViews.button(column, "返回登录").setOnClickListener(new RegisterClickListener(this, 2));
        if (NativeSecurity.signatureMismatch(this)) {
            AppUtils.startThread("zy-tamper", new ProfileReporterTask(this, 2), 23);
        }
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
        submitButton.setEnabled(!busy);
        FormViews.show(statusView, "#9CA3AF", message);
    }

    public static String errorMessage(String code) {
        switch (code) {
            case "invalid_email":
                return "邮箱格式不正确";
            case "email_exists":
                return "该邮箱已注册，请直接登录";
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
                return "注册失败（" + code + "）";
        }
    }
}
