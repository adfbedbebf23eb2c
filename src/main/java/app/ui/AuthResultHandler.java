/*
 * Posted to the UI thread by AuthRequestTask, it turns one AuthResult into screen changes. A
 * successful registration saves the session token and credentials, sets the SessionStore flag and
 * replaces the task with MainActivity. A successful reset saves the credentials, locks the form
 * and schedules a delayed action. A failure clears the busy state, then shows either AppUtils'
 * stopped screen for blocking codes or the activity's mapped error message. Nothing happens if the
 * activity is finishing or destroyed.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.core.SessionStore;
import com.zy.pythontest.MainActivity;
import com.zy.pythontest.RegisterActivity;
import com.zy.pythontest.ResetPasswordActivity;
import kotlin.jvm.internal.Intrinsics;

/*
 * Applies one register (mode 0) or reset-password outcome on the UI thread:
 * stores the session and credentials on success, otherwise shows the
 * blocking screen or the mapped error message.
 */
public final class AuthResultHandler implements Runnable {
    /**
     * 0 for register; any other value takes the reset-password path and casts activity to
     * ResetPasswordActivity.
     */
    public final int mode;
    public final Activity activity;
    public final AuthResult result;
    public final String email;
    public final String password;

    public AuthResultHandler(final Activity activity, final AuthResult result, final String email, final String password, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
        this.email = email;
        this.password = password;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                final RegisterActivity registerActivity = (RegisterActivity) this.activity;
                final AuthResult authResult = this.result;
                final String email = this.email;
                final String password = this.password;
                // Leaving the switch here means a screen that is already going away gets no view
                // updates or navigation.
                if (registerActivity.isFinishing() || registerActivity.isDestroyed()) {
                    break;
                }
                // On failure the busy state is cleared first. Three codes end in the blocking
                // screen, and every other code is mapped to text by RegisterActivity.errorMessage.
                if (!authResult.ok) {
                    registerActivity.setBusy(false, "");
                    switch (authResult.code) {
                        case "account_banned": {
                            AppUtils.showStoppedScreen(registerActivity, "账号异常，注册已封禁。");
                            return;
                        }
                        case "device_blocked": {
                            AppUtils.showStoppedScreen(registerActivity, "该设备已被授权服务器封禁。");
                            return;
                        }
                        case "client_invalid": {
                            AppUtils.showStoppedScreen(registerActivity, "检测到非官方客户端，账号与设备已记录。");
                            return;
                        }
                        default: {
                            registerActivity.showError(RegisterActivity.errorMessage(authResult.code));
                            return;
                        }
                    }
                }
                // On success the token, username and expiry go into the zy_auth preferences and
                // the submitted email and password into zy_login; both are written asynchronously
                // with apply.
                final SharedPreferences authPrefs = registerActivity.getApplicationContext().getSharedPreferences("zy_auth", 0);
                registerActivity.getApplicationContext().getSharedPreferences("zy_login", 0);
                authPrefs.edit().putString("token", authResult.token).putString("username", authResult.username).putLong("expires_at", authResult.expiresAt).apply();
                registerActivity.getApplicationContext().getSharedPreferences("zy_auth", 0);
                final SharedPreferences loginPrefs = registerActivity.getApplicationContext().getSharedPreferences("zy_login", 0);
                Intrinsics.checkNotNullParameter(email, "username");
                loginPrefs.edit().putString("username", email).putString("password", password).apply();
                SessionStore.initialized = true;
                // NEW_TASK with CLEAR_TASK discards the existing task, so going back from
                // MainActivity does not return to registration; finish then closes this screen.
                registerActivity.startActivity(new Intent(registerActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                registerActivity.finish();
                return;
            }
            default: {
                final ResetPasswordActivity resetPasswordActivity = (ResetPasswordActivity) this.activity;
                final AuthResult authResult2 = this.result;
                final String email2 = this.email;
                final String password2 = this.password;
                if (resetPasswordActivity.isFinishing() || resetPasswordActivity.isDestroyed()) {
                    break;
                }
                final boolean ok = authResult2.ok;
                final String code = authResult2.code;
                // A successful reset stores the new credentials in zy_login only; no token is
                // written on this path.
                if (ok) {
                    resetPasswordActivity.getApplicationContext().getSharedPreferences("zy_auth", 0);
                    final SharedPreferences loginPrefs2 = resetPasswordActivity.getApplicationContext().getSharedPreferences("zy_login", 0);
                    Intrinsics.checkNotNullParameter(email2, "username");
                    loginPrefs2.edit().putString("username", email2).putString("password", password2).apply();
                    // Each view field is checked before use; a null one throws
                    // UninitializedPropertyAccessException, and the throw null after it is never
                    // reached.
                    final View submitButton = resetPasswordActivity.submitButton;
                    if (submitButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("submitButton");
                        throw null;
                    }
                    // Both buttons stay disabled after success, so the form cannot be submitted
                    // again during the delay.
                    submitButton.setEnabled(false);
                    final View sendCodeButton = resetPasswordActivity.sendCodeButton;
                    if (sendCodeButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                        throw null;
                    }
                    sendCodeButton.setEnabled(false);
                    final TextView submitButton2 = resetPasswordActivity.submitButton;
                    if (submitButton2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("submitButton");
                        throw null;
                    }
                    submitButton2.setText("已重置");
                    final TextView statusView = resetPasswordActivity.statusView;
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusView");
                        throw null;
                    }
                    statusView.setTextColor(Color.parseColor("#86EFAC"));
                    final TextView statusView2 = resetPasswordActivity.statusView;
                    if (statusView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusView");
                        throw null;
                    }
                    statusView2.setText("密码已重置，请使用新密码登录");
                    // After 1200 ms, DelayedAction with code 2 runs on the activity's handler; the
                    // busy state is not reset on this path.
                    resetPasswordActivity.handler.postDelayed(new DelayedAction(resetPasswordActivity, 2), 1200L);
                    return;
                }
                // Unlike the register path, only client_invalid and account_banned block here;
                // device_blocked and every other code go through
                // ResetPasswordActivity.errorMessage.
                resetPasswordActivity.setBusy(false, "");
                if (code.equals("client_invalid")) {
                    AppUtils.showStoppedScreen(resetPasswordActivity, "检测到非官方客户端，已停止操作。");
                    return;
                }
                if (code.equals("account_banned")) {
                    AppUtils.showStoppedScreen(resetPasswordActivity, "账号异常，无法重置密码。");
                    return;
                }
                resetPasswordActivity.showError(ResetPasswordActivity.errorMessage(code));
            }
        }
    }
}
