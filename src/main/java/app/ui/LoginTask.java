/*
 * Blocking login work packaged as a Function0. It gathers the credentials, device details,
 * signing-certificate hash and app version into a JSON body, posts it to /api/login, and turns the
 * reply into an AuthResult. A successful result is passed to activateLicense, and failures use
 * state 1. The result and state are then handed to LoginResultHandler on the UI thread. Any error
 * is rethrown unchanged.
 */
package app.ui;

import android.content.Context;

import com.zy.pythontest.LoginActivity;
import com.zy.pythontest.NativeSecurity;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class LoginTask implements Function0 {
    public final LoginActivity activity;
    public final String password;
    public final String username;

    public LoginTask(LoginActivity activity, String username, String password) {
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public final Object invoke() {
        try {
            LicenseManager licenseManager = LicenseManager.instance;
            LoginActivity loginActivity = this.activity;
            Context applicationContext = loginActivity.getApplicationContext();
            DeviceSnapshot deviceInfo = licenseManager.getDeviceInfo(applicationContext);
            Context applicationContext2 = loginActivity.getApplicationContext();
            JSONObject put = new JSONObject().put("username", this.username).put("password", this.password).put("device_key", deviceInfo.key).put("device_source", deviceInfo.source).put("device_model", deviceInfo.model).put("device_profile", deviceInfo.profile).put("signature_sha256", NativeSecurity.signingCertSha256(applicationContext2));
            // Stays empty when versionName is null or the package lookup throws, so app_version is
            // always a string.
            String versionName = "";
            try {
                String name = applicationContext2.getPackageManager().getPackageInfo(applicationContext2.getPackageName(), 0).versionName;
                if (name != null) {
                    versionName = name;
                }
            } catch (Throwable unused) {
            }
            JSONObject put2 = put.put("app_version", versionName);
            kotlin.Pair postJson = LicenseManager.postJson("/api/login", put2, 12000);
            // The pair's first element is read as an int and its second as a JSONObject, and both
            // go to parseAuthResponse.
            AuthResult parseAuthResponse = LicenseManager.parseAuthResponse(((Number) postJson.getFirst()).intValue(), (JSONObject) postJson.getSecond());
            int state = parseAuthResponse.ok ? LicenseManager.activateLicense(loginActivity.getApplicationContext(), parseAuthResponse.token) : 1;
            if (state == 4) {
                // For state 4, the backend task runs synchronously on this thread, so the UI
                // update is posted only after it returns.
                new BackendTask(applicationContext2, "login", 2).invoke();
            }
            loginActivity.runOnUiThread(new LoginResultHandler(loginActivity, parseAuthResponse, this.username, this.password, state));
            return kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            // The type parameter is inferred as RuntimeException here, so a checked exception
            // passes through without wrapping. The throw keyword only satisfies the compiler,
            // because sneakyThrow never returns.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions, which invoke() cannot declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so it never fails and the original throwable is thrown as
        // is.
        throw (T) thrown;
    }
}
