package com.zy.pythontest;

import android.os.Bundle;

import app.ui.AppUtils;
import app.ui.ProfileReporterTask;
import app.ui.ResetPasswordClickHandler;

import kotlin.text.Regex;

public final class ResetPasswordActivity extends CodeFormActivity {
    public static final Regex apihelper = RegisterActivity.apiClient;

    public ResetPasswordActivity() {
        super(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildForm("重置密码", "注册邮箱", "新密码", "重置密码", new ResetPasswordClickHandler(this, 0), new ResetPasswordClickHandler(this, 1), new ResetPasswordClickHandler(this, 2));
        if (NativeSecurity.signatureMismatch(this)) {
            AppUtils.startThread("zy-tamper", new ProfileReporterTask(this, 3), 23);
        }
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
