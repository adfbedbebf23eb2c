/*
 * Runnable whose kind picks one of three jobs: 0 starts a background license check for
 * MainActivity, 1 drives the send-code countdown on RegisterActivity, and any other value drives
 * the same countdown on ResetPasswordActivity. The activity must be the type its kind casts to, or
 * a ClassCastException is thrown. The countdown kinds keep the remaining time in the activity's
 * cooldownSeconds and reschedule this same object on the activity's handler, so each run is one
 * tick.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.core.SessionStore;
import com.zy.pythontest.MainActivity;
import com.zy.pythontest.NativeSecurity;
import com.zy.pythontest.RegisterActivity;
import com.zy.pythontest.ResetPasswordActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityTicker implements Runnable {
    public final int kind;
    public final Activity activity;

    public ActivityTicker(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                // Does nothing once a tamper report was made, or while the activity is finishing
                // or destroyed, so no check starts for a screen that is going away.
                if (!mainActivity.tamperReported && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    // Bit 2 of ApplicationInfo.flags is FLAG_DEBUGGABLE, so the check runs only
                    // when the app is not debuggable.
                    if ((mainActivity.getApplicationInfo().flags & 2) == 0) {
                        if (NativeSecurity.INSTANCE.licenseConfigured()) {
                            SessionStore sessionStore = mainActivity.sessionStore;
                            if (sessionStore != null) {
                                String token = sessionStore.getToken();
                                // A missing, blank or expired token (see SessionStore.getToken)
                                // means no license check is started.
                                if (token != null) {
                                    AppUtils.startThread("zy-license", new SessionTask(mainActivity, token, 0), 23);
                                    return;
                                }
                                return;
                            }
                            // Acts like a Kotlin lateinit read: an unset sessionStore throws
                            // UninitializedPropertyAccessException.
                            Intrinsics.throwUninitializedPropertyAccessException("sessionStore");
                            throw null;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                RegisterActivity registerActivity = (RegisterActivity) activity;
                int seconds = registerActivity.cooldownSeconds;
                // At zero or below the countdown ends. The button is re-enabled and its label is
                // reset to the get-code text ("获取验证码"). Nothing is reposted, which stops the loop.
                if (seconds <= 0) {
                    View view = registerActivity.sendCodeButton;
                    if (view != null) {
                        view.setEnabled(true);
                        TextView textView = registerActivity.sendCodeButton;
                        if (textView != null) {
                            textView.setText("获取验证码");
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
                    TextView textView2 = registerActivity.sendCodeButton;
                    if (textView2 != null) {
                        // Shows the current value before decrementing. Starting from 3, the label
                        // reads 3s, 2s and 1s over three ticks one second apart, and the fourth
                        // tick restores the button.
                        textView2.setText(seconds + "s");
                        registerActivity.cooldownSeconds--;
                        registerActivity.handler.postDelayed(this, 1000);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                    throw null;
                }
            default:
                ResetPasswordActivity resetPasswordActivity = (ResetPasswordActivity) activity;
                int resetSeconds = resetPasswordActivity.cooldownSeconds;
                // Same countdown as kind 1, using ResetPasswordActivity's own fields and handler.
                if (resetSeconds <= 0) {
                    View view2 = resetPasswordActivity.sendCodeButton;
                    if (view2 != null) {
                        view2.setEnabled(true);
                        TextView textView3 = resetPasswordActivity.sendCodeButton;
                        if (textView3 != null) {
                            textView3.setText("获取验证码");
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
                    TextView textView4 = resetPasswordActivity.sendCodeButton;
                    if (textView4 != null) {
                        textView4.setText(resetSeconds + "s");
                        resetPasswordActivity.cooldownSeconds--;
                        resetPasswordActivity.handler.postDelayed(this, 1000);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                    throw null;
                }
        }
    }
}
