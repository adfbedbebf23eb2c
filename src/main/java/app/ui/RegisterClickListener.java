/*
 * Click handler for RegisterActivity whose kind selects the button. Kind 0 validates the email and
 * requests a verification code in the background. Kind 1 validates the whole form and starts
 * registration on a background thread. Any other kind closes the screen. It reads the activity's
 * input fields directly, and each unset field throws UninitializedPropertyAccessException, like a
 * Kotlin lateinit property. A validation failure calls showError and returns without changing
 * anything else.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zy.pythontest.RegisterActivity;

import kotlin.jvm.internal.Intrinsics;

public final class RegisterClickListener implements View.OnClickListener {
    public final int kind;
    public final RegisterActivity activity;

    public RegisterClickListener(RegisterActivity registerActivity, int i) {
        this.kind = i;
        this.activity = registerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                RegisterActivity registerActivity = activity;
                EditText editText = registerActivity.emailField;
                if (editText != null) {
                    // Only leading and trailing whitespace is removed before the pattern match.
                    String email = kotlin.text.StringsKt.trim(editText.getText().toString()).toString();
                    // An email rejected by EMAIL_PATTERN shows an error and returns before the
                    // button is disabled, so the user can retry at once.
                    if (!RegisterActivity.EMAIL_PATTERN.matches(email)) {
                        registerActivity.showError("请输入正确的邮箱地址");
                        return;
                    }
                    View view2 = registerActivity.sendCodeButton;
                    if (view2 != null) {
                        // The button is disabled and shows the sending text ("发送中…") before the
                        // thread starts, so a second tap cannot send another request. BackendTask
                        // kind 0 posts the result back, and ActivityTicker kind 1 re-enables the
                        // button when its countdown reaches zero.
                        view2.setEnabled(false);
                        TextView textView = registerActivity.sendCodeButton;
                        if (textView != null) {
                            textView.setText("发送中…");
                            AppUtils.startThread(
                                "zy-register-code",
                                new BackendTask(email, registerActivity, 0),
                                23);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("emailInput");
                    throw null;
                }
            case 1:
                RegisterActivity registerActivity2 = activity;
                EditText editText2 = registerActivity2.emailField;
                if (editText2 != null) {
                    String email = kotlin.text.StringsKt.trim(editText2.getText().toString()).toString();
                    EditText editText3 = registerActivity2.codeField;
                    if (editText3 != null) {
                        String code = kotlin.text.StringsKt.trim(editText3.getText().toString()).toString();
                        EditText editText4 = registerActivity2.passwordField;
                        if (editText4 != null) {
                            // Password and confirmation are not trimmed like email
                            // and code, so surrounding spaces count toward length and matching.
                            String password = editText4.getText().toString();
                            EditText editText5 = registerActivity2.confirmField;
                            if (editText5 != null) {
                                String confirm = editText5.getText().toString();
                                // Checks run in this order and stop at the first failure: email,
                                // six-digit code, password length, then password match. Only one
                                // error is shown at a time.
                                if (!RegisterActivity.EMAIL_PATTERN.matches(email)) {
                                    registerActivity2.showError("请输入正确的邮箱地址");
                                    return;
                                }
                                // The verification code must be exactly six digits.
                                int i = 0;
                                // The loop walks each character and breaks at the first non-digit,
                                // which falls through to the code error. "12a456" breaks at index
                                // 2, and any length other than 6 skips the loop. Character.isDigit
                                // also accepts digits from other scripts, not only 0-9.
                                if (code.length() == 6) {
                                    while (true) {
                                        if (i >= code.length()) {
                                            // Length counts UTF-16 chars, so a 7-character
                                            // password is rejected and an 8-character one passes.
                                            if (password.length() < 8) {
                                                registerActivity2.showError("密码至少 8 位");
                                                return;
                                            } else if (!password.equals(confirm)) {
                                                registerActivity2.showError("两次输入的密码不一致");
                                                return;
                                            } else {
                                                // The busy state is set before the thread starts, so
                                                // the form shows progress at once. AuthRequestTask
                                                // kind 0 receives the trimmed email and code and the
                                                // untrimmed password.
                                                registerActivity2.setBusy(true, "正在注册…");
                                                AppUtils.startThread(
                                                    "zy-register",
                                                    new AuthRequestTask(
                                                        registerActivity2, email, code, password, 0),
                                                    23);
                                                return;
                                            }
                                        } else if (Character.isDigit(code.charAt(i))) {
                                            i++;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                registerActivity2.showError("请输入 6 位验证码");
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("confirmInput");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("passwordInput");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("codeInput");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("emailInput");
                throw null;
            default:
                // Any kind other than 0 and 1 closes the registration screen without validation.
                activity.finish();
                return;
        }
    }
}
