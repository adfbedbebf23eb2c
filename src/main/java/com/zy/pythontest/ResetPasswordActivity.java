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
import app.ui.ResetPasswordClickHandler;

import kotlin.text.Regex;

public final class ResetPasswordActivity extends Activity {
    public static final Regex apihelper = RegisterActivity.apiClient;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActivityTicker cooldownTask = new ActivityTicker(this, 2);
    public int cooldownSeconds;
    public EditText emailField;
    public EditText codeField;
    public EditText passwordField;
    public EditText confirmField;
    public Button sendCodeButton;
    public Button submitButton;
    public TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = FormViews.column(this, "重置密码");
        emailField = FormViews.field(column, "注册邮箱", FormViews.EMAIL);
        codeField = FormViews.field(column, "6 位验证码", FormViews.CODE);
        sendCodeButton = FormViews.button(column, "获取验证码");
        sendCodeButton.setOnClickListener(new ResetPasswordClickHandler(this, 0));
        passwordField = FormViews.field(column, "新密码（至少 8 位）", FormViews.PASSWORD);
        confirmField = FormViews.field(column, "确认新密码", FormViews.PASSWORD);
        statusView = FormViews.status(column);
        submitButton = FormViews.button(column, "重置密码");
        submitButton.setOnClickListener(new ResetPasswordClickHandler(this, 1));
        FormViews.button(column, "返回登录").setOnClickListener(new ResetPasswordClickHandler(this, 2));
        if (NativeSecurity.signatureMismatch(this)) {
            AppUtils.startThread("zy-tamper", new ProfileReporterTask(this, 3), 23);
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
            case "user_not_found":
                return "该邮箱未注册";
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
                return "重置失败（" + code + "）";
        }
    }
}
