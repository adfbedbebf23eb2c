/*
 * Background job run through Function0.invoke, whose kind picks the work. Kinds 0 and 1 request an
 * email verification code for registration or for a password reset, then post the parsed
 * AuthResult back on the activity's UI thread. Kind 2 hands value to
 * SecurityReporter.logLicenseFailure, and any other kind starts the embedded Python backend.
 * context must be the activity type its kind casts to. Any throwable, checked ones included,
 * leaves invoke unchanged through sneakyThrow.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.zy.pythontest.RegisterActivity;
import com.zy.pythontest.ResetPasswordActivity;
import com.zy.pythontest.SecurityReporter;

import java.io.File;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class BackendTask implements Function0 {
    public final int kind;
    public final Context context;
    public final String value;

    public BackendTask(Context context, String value, int kind) {
        this.kind = kind;
        this.context = context;
        this.value = value;
    }

    /**
     * Same fields as the other constructor with value passed first; the activity is stored as the
     * context.
     */
    public BackendTask(String value, Activity activity, int kind) {
        this.kind = kind;
        this.value = value;
        this.context = activity;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 0:
                    RegisterActivity registerActivity = (RegisterActivity) context;
                    Intrinsics.checkNotNullParameter(value, "email");
                    JSONObject put = new JSONObject().put("email", value);
                    Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                    Pair pair = LicenseManager.postJson("/api/register/request-code", put, 12000);
                    // parseAuthResponse turns the status and body from postJson into an
                    // AuthResult. ActivityUiTask kind 2 then delivers it on the UI thread, because
                    // this code runs on a worker thread.
                    AuthResult authResult = LicenseManager.parseAuthResponse(((Number) pair.getFirst()).intValue(), (JSONObject) pair.getSecond());
                    registerActivity.runOnUiThread(new ActivityUiTask(registerActivity, authResult, 2));
                    return Unit.INSTANCE;
                case 1:
                    ResetPasswordActivity resetPasswordActivity = (ResetPasswordActivity) context;
                    Intrinsics.checkNotNullParameter(value, "email");
                    JSONObject put2 = new JSONObject().put("email", value);
                    Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
                    Pair pair2 = LicenseManager.postJson("/api/password/request-code", put2, 12000);
                    AuthResult authResult2 = LicenseManager.parseAuthResponse(((Number) pair2.getFirst()).intValue(), (JSONObject) pair2.getSecond());
                    // Same flow as kind 0, against the password-reset endpoint, with
                    // ActivityUiTask kind 3 delivering the result.
                    resetPasswordActivity.runOnUiThread(new ActivityUiTask(resetPasswordActivity, authResult2, 3));
                    return Unit.INSTANCE;
                case 2:
                    return SecurityReporter.logLicenseFailure(context, value);
                default:
                    // Startup sequence. Each step sits in its own try, so a failure is logged and
                    // the later steps still run. Only the Python lookup and the creation of the
                    // logs directory sit outside those tries. value is passed to
                    // debug_log.configure and also becomes part of the backend error log's file
                    // name.
                    Python instance = Python.getInstance();
                    Intrinsics.checkNotNullExpressionValue(instance, "getInstance(...)");
                    File file = new File(context.getFilesDir(), "logs");
                    file.mkdirs();
                    try {
                        LicenseManager.storeDeviceKey(context, null);
                    } catch (Throwable th) {
                        Log.e("ZYDownloader", "Device key export failed", th);
                    }
                    try {
                        instance.getModule("debug_log")
                            .callAttr("configure", file.getAbsolutePath(), value);
                    } catch (Throwable th2) {
                        Log.e("ZYDownloader", "Debug log setup failed", th2);
                    }
                    try {
                        String obj = instance.getModule("selftest").callAttr("run").toString();
                        Intrinsics.checkNotNullExpressionValue(obj, "toString(...)");
                        // On success, the self-test's string result is written to
                        // selftest-result.json.
                        File file2 = new File(context.getFilesDir(), "selftest-result.json");
                        AppUtils.writeText(file2, obj);
                        Log.i("ZYDownloader", "Self-test passed");
                    } catch (Throwable th3) {
                        Log.e("ZYDownloader", "Self-test failed", th3);
                        // On failure, the same file gets a two-space-indented JSON object with
                        // overall_passed false and the exception's class and message. Either way
                        // the file describes the latest attempt.
                        File file3 = new File(context.getFilesDir(), "selftest-result.json");
                        String obj2 = new JSONObject()
                            .put("overall_passed", false)
                            .put(
                                "fatal_error",
                                th3.getClass().getName() + ": " + th3.getMessage())
                            .toString(2);
                        Intrinsics.checkNotNullExpressionValue(obj2, "toString(...)");
                        AppUtils.writeText(file3, obj2);
                    }
                    try {
                        File file4 = new File(context.getFilesDir(), "downloader");
                        file4.mkdirs();
                        PyObject module = instance.getModule("downloader");
                        module.callAttr("start", file4.getAbsolutePath());
                    } catch (Throwable th4) {
                        Log.e("ZYDownloader", "Flask backend failed", th4);
                        // Appends rather than overwrites, so repeated failures with the same value
                        // collect in one file, each trace followed by a newline.
                        AppUtils.appendText(
                            new File(file, "backend_error_" + value + ".log"),
                            Log.getStackTraceString(th4) + '\n');
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable th5) {
            throw sneakyThrow(th5);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
