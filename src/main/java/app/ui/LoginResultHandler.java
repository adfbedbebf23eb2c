/*
 * Applies a finished login attempt to the login screen, running on the UI thread, where LoginTask
 * posts it. On success it stores the server's token, username and expiry, plus the credentials the
 * user typed, in two preference files. It then either stays on the login screen with a license
 * message or opens the main screen in a fresh task. On failure it maps the server's error code to
 * a status message, opening a browser for an outdated client and ending the app for an invalid
 * client.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.core.SessionStore;
import com.zy.pythontest.LoginActivity;
import com.zy.pythontest.MainActivity;

public final class LoginResultHandler implements Runnable {
    public final LoginActivity activity;
    public final String password;
    public final AuthResult result;
    public final int state;
    public final String username;

    public LoginResultHandler(LoginActivity activity, AuthResult result, String username, String password, int state) {
        this.activity = activity;
        this.result = result;
        this.username = username;
        this.password = password;
        this.state = state;
    }

    @Override
    public final void run() {
        LoginActivity loginActivity = this.activity;
        AuthResult authResult = this.result;
        // The request may finish after the user has left, so a finishing or destroyed activity is
        // left untouched.
        if (loginActivity.isFinishing() || loginActivity.isDestroyed()) {
            return;
        }
        if (authResult.ok) {
            SharedPreferences authPrefs = loginActivity.getApplicationContext().getSharedPreferences("zy_auth", 0);
            loginActivity.getApplicationContext().getSharedPreferences("zy_login", 0);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            authPrefs.edit().putString("token", authResult.token).putString("username", authResult.username).putLong("expires_at", authResult.expiresAt).apply();
            loginActivity.getApplicationContext().getSharedPreferences("zy_auth", 0);
            SharedPreferences loginPrefs = loginActivity.getApplicationContext().getSharedPreferences("zy_login", 0);
            // The saved username and password are the ones typed by the user, not values from the
            // server.
            loginPrefs.edit().putString("username", this.username).putString("password", this.password).apply();
            // State 4 keeps the user on the login screen and shows the license status instead.
            if (this.state == 4) {
                SessionStore.initialized = false;
                loginActivity.setLoading(false);
                loginActivity.statusView.setText(LicenseManager.getLicenseMessage(loginActivity));
                return;
            }
            // The flag is set before the main screen starts.
            SessionStore.initialized = true;
            // NEW_TASK with CLEAR_TASK removes the login screen from the back stack, and
            // overriding with 0, 0 turns off the transition animation.
            loginActivity.startActivity(new Intent(loginActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            loginActivity.overridePendingTransition(0, 0);
            loginActivity.finish();
            return;
        }
        loginActivity.setLoading(false);
        // A switch on a String throws NullPointerException for null, so a failed result must carry
        // a code.
        String error = authResult.code;
        switch (error) {
            case "client_outdated": {
                loginActivity.statusView.setText("版本过低无法使用，请前往下载最新版本");
                String url = kotlin.text.StringsKt.trim("https://updates.example/").toString();
                // If the trimmed URL were empty, only the status message would remain.
                if (url.length() == 0) {
                    return;
                }
                Object obj;
                try {
                    loginActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    obj = kotlin.Unit.INSTANCE;
                } catch (Throwable th) {
                    obj = new kotlin.Result.Failure(th);
                }
                // If no activity can open the URL, the error is held in the failure wrapper, and
                // the status text then also shows the URL so the user can open it by hand.
                if ((obj instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) obj).exception : null) != null) {
                    loginActivity.statusView.setText("版本过低无法使用，请前往官网下载最新版本：".concat(url));
                }
                return;
            }
            case "device_banned":
            case "device_blocked":
                loginActivity.statusView.setText("设备已被封禁");
                return;
            case "invalid_input":
                loginActivity.statusView.setText("账号或密码包含不允许的字符");
                return;
            case "client_invalid":
                // Replaces the whole layout and ends the process about four seconds later.
                AppUtils.showStoppedScreen(loginActivity, "检测到非官方客户端，账号与设备已记录。");
                return;
            case "account_banned":
                loginActivity.statusView.setText("账号异常，登录失败");
                return;
            case "invalid_credentials":
                loginActivity.statusView.setText("用户名或密码错误");
                return;
            case "too_many_attempts":
                loginActivity.statusView.setText("尝试次数过多，请稍后再试");
                return;
            case "not_configured":
            case "network":
                loginActivity.statusView.setText("无法连接授权服务器");
                return;
            default:
                // Unknown codes appear verbatim inside the generic failure text, in parentheses.
                loginActivity.statusView.setText("登录失败（" + error + "）");
                return;
        }
    }
}
