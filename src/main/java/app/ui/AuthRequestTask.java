/*
 * Runs on a worker thread as a Kotlin Function0. It builds one JSON body from the form values, the
 * DeviceSnapshot returned by LicenseManager.getDeviceInfo, the signing certificate digest and the
 * app version. It posts that body to the register or reset endpoint and turns the reply into an
 * AuthResult with LicenseManager.parseAuthResponse. The result then goes to AuthResultHandler
 * through runOnUiThread with the matching mode. ResetPasswordClickHandler creates it with mode 1
 * on a thread named zy-reset.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;

import com.zy.pythontest.NativeSecurity;
import com.zy.pythontest.RegisterActivity;
import com.zy.pythontest.ResetPasswordActivity;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/*
 * Sends the register (mode 0) or password-reset request off the main
 * thread and posts the parsed result back to the activity's UI thread.
 */
public final class AuthRequestTask implements Function0<Object> {
    /**
     * 0 selects registration; every other value selects password reset and makes the posted result
     * use handler mode 1.
     */
    public final int mode;
    /**
     * Must be a RegisterActivity when mode is 0 and a ResetPasswordActivity otherwise, or the cast
     * in invoke throws ClassCastException.
     */
    public final Activity activity;
    public final String email;
    public final String code;
    public final String password;

    public AuthRequestTask(final Activity activity, final String email, final String code, final String password, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.email = email;
        this.code = code;
        this.password = password;
    }

    @Override
    public Object invoke() {
        // Any throwable from the request path is rethrown unchanged through sneakyThrow, so
        // checked exceptions escape without wrapping, and in that case nothing is posted to the UI
        // thread.
        try {
            final Unit unit = Unit.INSTANCE;
            final AuthResult result;
            final int resultMode;
            switch (this.mode) {
                case 0: {
                    final RegisterActivity registerActivity = (RegisterActivity) this.activity;
                    final Context applicationContext = registerActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    final DeviceSnapshot deviceSnapshot = LicenseManager.instance.getDeviceInfo(applicationContext);
                    final Context appContext = registerActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                    Intrinsics.checkNotNullParameter(this.email, "email");
                    // Both branches send the same fields: the raw form values, the four
                    // DeviceSnapshot values, and the signing certificate digest from
                    // NativeSecurity.
                    final JSONObject p = new JSONObject().put("email", this.email).put("code", this.code).put("password", this.password).put("device_key", deviceSnapshot.key).put("device_source", deviceSnapshot.source).put("device_model", deviceSnapshot.model).put("device_profile", deviceSnapshot.profile).put("signature_sha256", NativeSecurity.signingCertSha256(appContext));
                    String appVersion = "";
                    // A failed package lookup is swallowed, so app_version stays the empty string
                    // instead of the request being aborted.
                    try {
                        final String versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                        if (versionName != null) {
                            appVersion = versionName;
                        }
                    } catch (final Throwable ignored) { }
                    p.put("app_version", appVersion);
                    Intrinsics.checkNotNull(p);
                    // postJson returns a pair whose first element is read as a numeric status and
                    // whose second as the JSON body; both go to parseAuthResponse.
                    final Pair postJson = LicenseManager.postJson("/api/register", p, 12000);
                    result = LicenseManager.parseAuthResponse(((Number) postJson.getFirst()).intValue(), (JSONObject) postJson.getSecond());
                    resultMode = 0;
                    break;
                }
                default: {
                    final ResetPasswordActivity resetPasswordActivity = (ResetPasswordActivity) this.activity;
                    final Context applicationContext2 = resetPasswordActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                    final DeviceSnapshot deviceSnapshot2 = LicenseManager.instance.getDeviceInfo(applicationContext2);
                    final Context appContext2 = resetPasswordActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appContext2, "getApplicationContext(...)");
                    Intrinsics.checkNotNullParameter(this.email, "email");
                    final JSONObject p2_ = new JSONObject().put("email", this.email).put("code", this.code).put("password", this.password).put("device_key", deviceSnapshot2.key).put("device_source", deviceSnapshot2.source).put("device_model", deviceSnapshot2.model).put("device_profile", deviceSnapshot2.profile).put("signature_sha256", NativeSecurity.signingCertSha256(appContext2));
                    String appVersion2 = "";
                    try {
                        final String versionName2 = appContext2.getPackageManager().getPackageInfo(appContext2.getPackageName(), 0).versionName;
                        if (versionName2 != null) {
                            appVersion2 = versionName2;
                        }
                    } catch (final Throwable ignored) { }
                    p2_.put("app_version", appVersion2);
                    Intrinsics.checkNotNull(p2_);
                    final Pair postJson2 = LicenseManager.postJson("/api/password/reset", p2_, 12000);
                    result = LicenseManager.parseAuthResponse(((Number) postJson2.getFirst()).intValue(), (JSONObject) postJson2.getSecond());
                    resultMode = 1;
                    break;
                }
            }
            // The handler touches views, so it must run on the main thread; resultMode tells it
            // which activity cast and branch to use.
            this.activity.runOnUiThread(new AuthResultHandler(this.activity, result, this.email, this.password, resultMode));
            return unit;
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to the type parameter is erased at runtime, so the original throwable is thrown
     * as-is even when it is checked; the RuntimeException return type only lets callers write
     * throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
