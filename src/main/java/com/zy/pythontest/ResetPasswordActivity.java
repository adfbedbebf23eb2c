/*
 * The reset screen is built like the register screen but with cooldown kind 2,
 * ResetPasswordClickHandler kinds 0 to 2 and its own hints. user_not_found is the only code it
 * checks before errorText.
 */
package com.zy.pythontest;

import android.os.Bundle;

import app.ui.AppUtils;
import app.ui.ProfileReporterTask;
import app.ui.ResetPasswordClickHandler;

import kotlin.text.Regex;

public final class ResetPasswordActivity extends CodeFormActivity {
    /**
     * This is the same Regex instance as the register screen's, so both screens accept the same
     * emails.
     */
    public static final Regex EMAIL_PATTERN = RegisterActivity.EMAIL_PATTERN;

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
        return code.equals("user_not_found") ? "该邮箱未注册" : errorText(code, "重置失败");
    }
}
