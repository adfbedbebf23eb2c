/*
 * Background job whose mode picks both the expected context type and the work. Mode 0 runs
 * DeviceProfile's collect, write and log steps in sequence, catches any throwable into a Kotlin
 * Result.Failure and logs it instead of rethrowing. The remaining modes each call
 * LicenseManager.reportTamper with signature_mismatch from a different screen. It returns Unit
 * when it completes.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.zy.pythontest.LoginActivity;
import com.zy.pythontest.RegisterActivity;
import com.zy.pythontest.ResetPasswordActivity;
import com.zy.pythontest.ZYApplication;

import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/*
 * Mode 0 collects the device profile and passes it to DeviceProfile's
 * outputs, logging any failure under "ZYPROF". Modes 1, 2 and any other
 * report a signature mismatch from the login, register or reset-password
 * screen.
 */
public final class ProfileReporterTask implements Function0<Object> {
    public final int mode;
    public final ContextWrapper context;

    /**
     * Must be the ZYApplication for mode 0, a LoginActivity for 1, a RegisterActivity for 2 and a
     * ResetPasswordActivity otherwise; a mismatch throws ClassCastException in invoke.
     */
    public ProfileReporterTask(final ContextWrapper context, final int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public Object invoke() {
        final Unit unit = Unit.INSTANCE;
        final ContextWrapper contextWrapper = this.context;
        switch (this.mode) {
            case 0: {
                final ZYApplication application = (ZYApplication) contextWrapper;
                Object outcome;
                // The steps run in order: collect, serialize with a 2-space indent, write, chunked
                // log, summary log. A throwable at any step skips the rest.
                try {
                    final Context applicationContext = application.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    final JSONObject profile = DeviceProfile.INSTANCE.collectProfile(applicationContext);
                    final String json = profile.toString(2);
                    Intrinsics.checkNotNull(json);
                    DeviceProfile.INSTANCE.writeProfile(application, json);
                    DeviceProfile.INSTANCE.logChunked(json);
                    DeviceProfile.INSTANCE.logSummary(profile);
                    outcome = unit;
                } catch (final Throwable e) {
                    // Failure wraps the throwable the way Kotlin's runCatching does, and the check
                    // below unwraps it; failures are logged and never rethrown.
                    outcome = new Failure(e);
                }
                final Throwable failure;
                if (outcome instanceof Failure) {
                    failure = ((Failure) outcome).exception;
                } else {
                    failure = null;
                }
                if (failure != null) {
                    Log.e("ZYPROF", "collect failed: " + failure.getClass().getName() + ": " + failure.getMessage());
                }
                return unit;
            }
            case 1: {
                // The signature branches differ only in the cast, and each sends the same reason
                // string through the application context.
                final Context loginContext = (LoginActivity) contextWrapper;
                final Context applicationContext = loginContext.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                LicenseManager.reportTamper(applicationContext, "signature_mismatch");
                return unit;
            }
            case 2: {
                final Context registerContext = (RegisterActivity) contextWrapper;
                final Context applicationContext = registerContext.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                LicenseManager.reportTamper(applicationContext, "signature_mismatch");
                return unit;
            }
            default: {
                final Context resetContext = (ResetPasswordActivity) contextWrapper;
                final Context applicationContext = resetContext.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                LicenseManager.reportTamper(applicationContext, "signature_mismatch");
                return unit;
            }
        }
    }
}
