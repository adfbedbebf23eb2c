/*
 * One listener class serves three click actions of ResetPasswordActivity, chosen by mode. Sending
 * a code validates the email, locks the send button and starts BackendTask on a zy-reset-code
 * thread. Submitting validates all four fields locally; if they pass, it sets the busy state and
 * starts AuthRequestTask in reset mode on a zy-reset thread. Validation errors go to the
 * activity's showError and end the click.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zy.pythontest.ResetPasswordActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/*
 * Click handler for the reset-password screen: mode 0 sends the
 * verification code, mode 1 validates the form and submits the reset,
 * any other mode closes the screen.
 */
public final class ResetPasswordClickHandler implements View.OnClickListener {
    public final int mode;
    public final ResetPasswordActivity activity;

    public ResetPasswordClickHandler(final ResetPasswordActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // Digit index, used only by the validation loop in mode 1.
        int n = 0;
        switch (this.mode) {
            case 0: {
                final ResetPasswordActivity activity = this.activity;
                final EditText emailInput = activity.emailField;
                if (emailInput == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("emailInput");
                    throw null;
                }
                // The email is trimmed before matching, so surrounding spaces are accepted;
                // EMAIL_PATTERN must match the whole string.
                final String email = StringsKt.trim(emailInput.getText().toString()).toString();
                if (!ResetPasswordActivity.EMAIL_PATTERN.matches(email)) {
                    activity.showError("请输入正确的邮箱地址");
                    return;
                }
                final View sendCodeButton = activity.sendCodeButton;
                if (sendCodeButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                    throw null;
                }
                // The send button is disabled and relabelled before the background thread starts,
                // so a second tap cannot start another request.
                sendCodeButton.setEnabled(false);
                final TextView sendCodeButton2 = activity.sendCodeButton;
                if (sendCodeButton2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                    throw null;
                }
                sendCodeButton2.setText("发送中…");
                AppUtils.startThread("zy-reset-code", new BackendTask(email, activity, 1), 23);
                return;
            }
            case 1: {
                final ResetPasswordActivity activity2 = this.activity;
                final EditText emailInput2 = activity2.emailField;
                if (emailInput2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("emailInput");
                    throw null;
                }
                final String email = StringsKt.trim(emailInput2.getText().toString()).toString();
                final EditText codeInput = activity2.codeField;
                if (codeInput == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("codeInput");
                    throw null;
                }
                // Email and code are trimmed but the passwords are not, so leading or trailing
                // spaces count toward the length and the confirmation match.
                final String code = StringsKt.trim(codeInput.getText().toString()).toString();
                final EditText passwordInput = activity2.passwordField;
                if (passwordInput == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("passwordInput");
                    throw null;
                }
                final String password = passwordInput.getText().toString();
                final EditText confirmInput = activity2.confirmField;
                if (confirmInput == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("confirmInput");
                    throw null;
                }
                final String confirm = confirmInput.getText().toString();
                // Checks run in a fixed order and only the first failure is shown: email, code
                // length, code digits, password length, confirmation.
                if (!ResetPasswordActivity.EMAIL_PATTERN.matches(email)) {
                    activity2.showError("请输入正确的邮箱地址");
                    return;
                }
                if (code.length() != 6) {
                    activity2.showError("请输入 6 位验证码");
                    return;
                }
                // Each character must be a digit. For 12a456 the length check passes and the loop
                // stops at index 2. Character.isDigit also accepts non-ASCII decimal digits.
                int i = code.length();
                while (true) {
                    if (n >= i) {
                        // Reached only after all six characters pass; a password of exactly 8
                        // characters is accepted.
                        if (password.length() < 8) {
                            activity2.showError("密码至少 8 位");
                        }
                        else if (!password.equals(confirm)) {
                            activity2.showError("两次输入的密码不一致");
                        }
                        else {
                            // The busy state is set before the request thread starts;
                            // AuthRequestTask mode 1 later posts its result through
                            // AuthResultHandler's reset path.
                            activity2.setBusy(true, "正在重置…");
                            AppUtils.startThread("zy-reset", new AuthRequestTask(activity2, email, code, password, 1), 23);
                        }
                        break;
                    }
                    if (!Character.isDigit(code.charAt(n))) {
                        activity2.showError("请输入 6 位验证码");
                        break;
                    }
                    ++n;
                }
                return;
            }
            default: {
                final ResetPasswordActivity activity3 = this.activity;
                activity3.finish();
            }
        }
    }
}
