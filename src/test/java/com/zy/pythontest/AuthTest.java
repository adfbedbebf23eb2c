/*
 * Drives the login, register and reset screens under Robolectric against a fresh AccountServer per
 * test, whose URL goes in the zy.server.url property. Accounts are created through the API using
 * the server's debug_code, and views are found by hint or label and then clicked. Each test polls
 * with Until.holds because the network work runs on other threads and reports back through the
 * status line. Every test uses its own email.
 */
package com.zy.pythontest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import app.ui.LicenseManager;

import devserver.AccountServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private AccountServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(0);
        System.setProperty("zy.server.url", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Creates an account on the stand-in the way the register screen does.
    private static void account(String email, String password) throws Exception {
        // postJson answers with a pair: getFirst is the HTTP status and getSecond the JSON body,
        // from which the debug code is read.
        String code = LicenseManager.postJson("/api/register/request-code", new JSONObject().put("email", email), 5000)
                .getSecond().getString("debug_code");
        JSONObject body = new JSONObject().put("email", email).put("code", code).put("password", password);
        assertEquals(200, (int) LicenseManager.postJson("/api/register", body, 5000).getFirst());
    }

    private static void type(Activity activity, String hint, String text) {
        Until.<EditText>view(activity, hint).setText(text);
    }

    private static LoginActivity login(String user, String password) {
        // setup() takes the activity through create, start and resume, so the form exists before
        // anything is typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "邮箱 / 用户名", user);
        type(login, "密码", password);
        // The click only starts the login; the helper returns at once, and callers wait on the
        // status line.
        Until.view(login, "登录").performClick();
        return login;
    }

    @Test
    public void loginSucceedsThenTheLicenceServerRefuses() throws Exception {
        account("ann@example.com", "password1");
        LoginActivity login = login("ann@example.com", "password1");
        // The message is read up front so the wait can compare the status line with this exact
        // licence message.
        String message = LicenseManager.getLicenseMessage(login);
        Until.holds("the licence message", 20000, () -> login.statusView.getText().toString().equals(message));
        // The sign-in itself succeeded: a 32-character token is in zy_auth and the password is
        // remembered in zy_login. Even so, no screen is started and the failure is logged to
        // license_failure.log.
        assertEquals(32, app.getSharedPreferences("zy_auth", 0).getString("token", "").length());
        assertEquals("password1", app.getSharedPreferences("zy_login", 0).getString("password", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new java.io.File(app.getFilesDir(), "logs/license_failure.log").isFile());
    }

    @Test
    public void loginErrorsShowOnTheStatusLine() throws Exception {
        account("bob@example.com", "password1");
        LoginActivity empty = login("bob@example.com", "");
        // The empty password is caught before any thread starts, so this check needs no wait.
        assertEquals("请输入用户名和密码", empty.statusView.getText().toString());
        LoginActivity wrong = login("bob@example.com", "password2");
        Until.holds("the credentials error", 20000, () -> wrong.statusView.getText().toString().equals("用户名或密码错误"));
        // After a failed login the button is enabled again, so the user can retry.
        assertTrue(Until.view(wrong, "登录").isEnabled());
    }

    @Test
    public void registerFillsTheDebugCodeCoolsDownAndOpensTheMainScreen() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, "邮箱", "cat@example.com");
        register.sendCodeButton.performClick();
        // The send-code click fills the code field with the server's six-digit debug code.
        Until.holds("the debug code", 20000, () -> register.codeField.getText().length() == 6);
        assertEquals("验证码已发送，调试码已自动填入", register.statusView.getText().toString());
        // The cooldown starts at 60s with the button disabled.
        assertEquals("60s", register.sendCodeButton.getText().toString());
        assertTrue(!register.sendCodeButton.isEnabled());
        // Advancing the main looper's clock by 61 s runs the cooldown ticker to its end, which
        // restores the label and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", register.sendCodeButton.getText().toString());
        assertTrue(register.sendCodeButton.isEnabled());
        type(register, "密码（至少 8 位）", "password1");
        type(register, "确认密码", "password1");
        Until.view(register, "注册").performClick();
        Until.holds("the main screen", 20000, register::isFinishing);
        // Registering also signs the user in: the screen finishes, MainActivity is started next,
        // and zy_auth holds the email as the username.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences auth = app.getSharedPreferences("zy_auth", 0);
        assertEquals("cat@example.com", auth.getString("username", null));
    }

    @Test
    public void registerFormMistakesAndServerErrorsShowAsText() throws Exception {
        account("dan@example.com", "password1");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, "邮箱", "dan@example");
        register.sendCodeButton.performClick();
        // A malformed email, a code containing a letter and unequal passwords are each refused on
        // the UI thread without a request, so these checks need no waits.
        assertEquals("请输入正确的邮箱地址", register.statusView.getText().toString());
        type(register, "邮箱", "eve@example.com");
        type(register, "6 位验证码", "12a456");
        Until.view(register, "注册").performClick();
        assertEquals("请输入 6 位验证码", register.statusView.getText().toString());
        type(register, "6 位验证码", "123456");
        type(register, "密码（至少 8 位）", "password1");
        type(register, "确认密码", "password2");
        Until.view(register, "注册").performClick();
        assertEquals("两次输入的密码不一致", register.statusView.getText().toString());
        type(register, "邮箱", "dan@example.com");
        register.sendCodeButton.performClick();
        // A taken email shows the email_exists text, and the send button stays enabled because no
        // cooldown starts.
        Until.holds("the server error", 20000, () -> register.statusView.getText().toString().equals("该邮箱已注册，请直接登录"));
        assertTrue(register.sendCodeButton.isEnabled());
        type(register, "邮箱", "eve@example.com");
        type(register, "确认密码", "password1");
        Until.view(register, "注册").performClick();
        // The made-up code 123456 is rejected by the server and shown through the shared
        // invalid_code text.
        Until.holds("the wrong code", 20000, () -> register.statusView.getText().toString().equals("验证码错误或已过期"));
        assertEquals("注册失败（http_418）", RegisterActivity.errorMessage("http_418"));
    }

    @Test
    public void resetPasswordSetsTheNewPassword() throws Exception {
        account("fay@example.com", "password1");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, "注册邮箱", "fay@example.com");
        reset.sendCodeButton.performClick();
        Until.holds("the debug code", 20000, () -> reset.codeField.getText().length() == 6);
        assertEquals("60s", reset.sendCodeButton.getText().toString());
        type(reset, "新密码（至少 8 位）", "password9");
        type(reset, "确认新密码", "password9");
        reset.submitButton.performClick();
        // Success relabels the submit button 已重置 and saves the new password in zy_login.
        Until.holds("the reset", 20000, () -> reset.submitButton.getText().toString().equals("已重置"));
        assertEquals("密码已重置，请使用新密码登录", reset.statusView.getText().toString());
        assertEquals("password9", app.getSharedPreferences("zy_login", 0).getString("password", null));
        JSONObject body = new JSONObject().put("username", "fay@example.com").put("password", "password9");
        // The new password now signs in through the API.
        assertEquals(200, (int) LicenseManager.postJson("/api/login", body, 5000).getFirst());
        // Within 1.3 s of main-looper time the screen has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(reset.isFinishing());
    }

    @Test
    public void resetPasswordServerErrorsShowAsText() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, "注册邮箱", "nobody@example.com");
        reset.sendCodeButton.performClick();
        Until.holds("the unknown user", 20000, () -> reset.statusView.getText().toString().equals("该邮箱未注册"));
        // A failed send leaves the button label unchanged, so no cooldown started.
        assertEquals("获取验证码", reset.sendCodeButton.getText().toString());
        // An unknown code shows the screen's failure word with the code in brackets.
        assertEquals("重置失败（http_418）", ResetPasswordActivity.errorMessage("http_418"));
    }
}
