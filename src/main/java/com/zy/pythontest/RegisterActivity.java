/*
 * The register screen: it passes kind 1 to its cooldown ticker, uses RegisterClickListener kinds 0
 * to 2 for send code, submit and back, and checks email_exists before the shared codes.
 */
package com.zy.pythontest;

import android.os.Bundle;

import app.ui.AppUtils;
import app.ui.ProfileReporterTask;
import app.ui.RegisterClickListener;

import kotlin.text.Regex;

public final class RegisterActivity extends CodeFormActivity {
    // The email pattern of the sign-in screens.
    public static final Regex EMAIL_PATTERN = new Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    public RegisterActivity() {
        super(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildForm("注册账号", "邮箱", "密码", "注册", new RegisterClickListener(this, 0), new RegisterClickListener(this, 1), new RegisterClickListener(this, 2));
        if (NativeSecurity.signatureMismatch(this)) {
            AppUtils.startThread("zy-tamper", new ProfileReporterTask(this, 2), 23);
        }
    }

    public static String errorMessage(String code) {
        return code.equals("email_exists") ? "该邮箱已注册，请直接登录" : errorText(code, "注册失败");
    }
}
