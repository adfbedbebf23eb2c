/*
 * Performs UI work on an activity after a background step. The kind decides which activity type
 * the stored activity is cast to and how payload is read. Kind 0 takes a token String for
 * MainActivity and builds either a retry screen or a WebView on the local server. Kind 1 takes a
 * list of content Uris and opens a share chooser. Kind 2 and any other kind take an AuthResult for
 * RegisterActivity or ResetPasswordActivity, and either start a resend cooldown or restore the
 * send button. Each branch first checks that the activity is neither finishing nor destroyed, so
 * late results are dropped.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zy.pythontest.MainActivity;
import com.zy.pythontest.RegisterActivity;
import com.zy.pythontest.ResetPasswordActivity;

import kotlin.Result.Failure;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * UI work posted back to an activity, dispatched by {@code kind}.
 */
public final class ActivityUiTask implements Runnable {

    /**
     * Selects the branch in run. It also fixes the expected activity class and payload type, so a
     * mismatch fails with ClassCastException.
     */
    public final int kind;

    public final Activity activity;

    /**
     * Holds a token String or null for kind 0, an ArrayList of Uris for kind 1, and an AuthResult
     * otherwise.
     */
    public final Object payload;

    public ActivityUiTask(Activity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                String token = (String) payload;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // A null token means the server did not start, so a retry screen replaces the
                    // content.
                    if (token == null) {
                        // This is 24 dp in pixels, truncated; at density 2.75 it gives 66 px of
                        // padding on every side.
                        int valueOf = (int) (24F * activity.getResources().getDisplayMetrics().density);
                        LinearLayout linearLayout = new LinearLayout(activity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setGravity(Gravity.CENTER);
                        linearLayout.setPadding(valueOf, valueOf, valueOf, valueOf);
                        TextView textView = new TextView(linearLayout.getContext());
                        textView.setText("本地 Flask 服务启动失败，请重试。");
                        textView.setTextSize(17.0F);
                        textView.setGravity(Gravity.CENTER);
                        linearLayout.addView(textView);
                        Button button = new Button(linearLayout.getContext());
                        button.setText("重试");
                        button.setOnClickListener(new ClickHandler(activity, 3));
                        linearLayout.addView(button);
                        // The retry layout becomes the whole content view, replacing whatever was
                        // shown before.
                        activity.setContentView(linearLayout);
                    } else {
                        WebView webView = new WebView(activity);
                        webView.setBackgroundColor(Color.parseColor("#090D16"));
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setDomStorageEnabled(true);
                        webView.getSettings().setAllowFileAccess(false);
                        webView.getSettings().setAllowContentAccess(false);
                        // Together with clearCache(true), each load comes from the local server
                        // rather than a stale copy.
                        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        webView.setWebViewClient(new WebViewClient());
                        // Exposes WebStorageBridge to page scripts as window.AndroidStorage.
                        webView.addJavascriptInterface(new WebStorageBridge(activity), "AndroidStorage");
                        webView.clearCache(true);
                        CookieManager instance = CookieManager.getInstance();
                        instance.setAcceptCookie(true);
                        // The API token travels as a cookie for the local origin. HttpOnly keeps
                        // it out of document.cookie, and setting it before loadUrl means the first
                        // request already carries it.
                        instance.setCookie("http://127.0.0.1:5000", "zy_api_token=" + token + "; Path=/; HttpOnly; SameSite=Lax");
                        // flush writes the cookie store out before the page load starts.
                        instance.flush();
                        webView.loadUrl("http://127.0.0.1:5000");
                        FrameLayout frameLayout = new FrameLayout(activity);
                        frameLayout.setBackgroundColor(Color.parseColor("#090D16"));
                        frameLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        activity.webView = webView;
                        activity.setContentView(frameLayout);
                        // Looks up the platform status bar height; a missing resource gives
                        // identifier 0 and a top padding of 0.
                        int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                        int dimensionPixelSize = identifier > 0 ? activity.getResources().getDimensionPixelSize(identifier) : 0;
                        // Padding is applied at once, so the page starts below the status bar even
                        // before the first insets pass.
                        frameLayout.setPadding(0, dimensionPixelSize, 0, 0);
                        // That height serves as a floor: when insets arrive, the listener pads by
                        // the larger of the live status bar inset and this value.
                        frameLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(dimensionPixelSize));
                        frameLayout.post(new DelayedAction(frameLayout, 1));
                    }
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.activity;
                // This is a raw list, and each element is cast to Uri or Parcelable below.
                ArrayList files = (ArrayList) payload;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Intent intent2;
                    // One file uses ACTION_SEND with a single stream extra. Two or more files, or
                    // an empty list, use ACTION_SEND_MULTIPLE with the whole list.
                    if (files.size() == 1) {
                        intent2 = new Intent("android.intent.action.SEND");
                        intent2.putExtra("android.intent.extra.STREAM", (Parcelable) files.get(0));
                    } else {
                        intent2 = new Intent("android.intent.action.SEND_MULTIPLE");
                        intent2.putParcelableArrayListExtra("android.intent.extra.STREAM", files);
                    }
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj : files) {
                        Object type;
                        // A resolver failure for one Uri is caught and wrapped in Failure, then
                        // turned into null, so that Uri adds no type instead of aborting the
                        // share.
                        try {
                            type = activity.getContentResolver().getType((Uri) obj);
                        } catch (Throwable th) {
                            type = new Failure(th);
                        }
                        if (type instanceof Failure) {
                            type = null;
                        }
                        String str = (String) type;
                        if (str != null) {
                            arrayList2.add(str);
                        }
                    }
                    // Duplicates are removed in first-seen order, leaving one entry per distinct
                    // MIME type.
                    List arrayList3 = CollectionsKt.toList(new LinkedHashSet(arrayList2));
                    String mimeType;
                    if (arrayList3.size() == 1) {
                        if (arrayList3.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        mimeType = (String) arrayList3.get(0);
                    } else {
                        mimeType = "*/*";
                    }
                    intent2.setType(mimeType);
                    // The chosen app may read the content Uris.
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // The chooser asks the user for a target each time, and its title says
                        // downloaded content is being shared.
                        activity.startActivity(Intent.createChooser(intent2, "分享下载内容"));
                    } catch (Throwable th2) {
                        // sharing is best effort
                    }
                }
                break;
            }
            case 2: {
                RegisterActivity activity = (RegisterActivity) this.activity;
                AuthResult result = (AuthResult) payload;
                boolean isFinishing = activity.isFinishing();
                ActivityTicker activityTicker = activity.cooldownTask;
                Handler handler = activity.handler;
                if (!isFinishing && !activity.isDestroyed()) {
                    boolean success = result.ok;
                    String str = result.debugCode;
                    if (success) {
                        // A non-empty debugCode is written straight into the code field, and the
                        // status text then says the debug code was filled in automatically.
                        if (str.length() > 0) {
                            TextView textView2 = activity.codeField;
                            // These null checks mirror Kotlin lateinit fields: reaching here
                            // before the views exist throws UninitializedPropertyAccessException.
                            if (textView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("codeInput");
                                throw null;
                            }
                            textView2.setText(str);
                        }
                        TextView textView3 = activity.statusView;
                        if (textView3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusView");
                            throw null;
                        }
                        textView3.setTextColor(Color.parseColor("#86EFAC"));
                        TextView textView4 = activity.statusView;
                        if (textView4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusView");
                            throw null;
                        }
                        textView4.setText(str.length() > 0 ? "验证码已发送，调试码已自动填入" : "验证码已发送，请查收邮箱");
                        // Starts a 60-second cooldown. Removing pending callbacks before posting
                        // leaves exactly one ticker queued, so a repeat success restarts the count
                        // instead of running two tickers at once.
                        activity.cooldownSeconds = 60;
                        handler.removeCallbacks(activityTicker);
                        handler.post(activityTicker);
                    } else {
                        View view = activity.sendCodeButton;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                            throw null;
                        }
                        // On failure the button is re-enabled and its label reset so the user can
                        // ask again. result.code is then mapped to a message by
                        // RegisterActivity.errorMessage and shown.
                        view.setEnabled(true);
                        TextView textView5 = activity.sendCodeButton;
                        if (textView5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                            throw null;
                        }
                        textView5.setText("获取验证码");
                        activity.showError(RegisterActivity.errorMessage(result.code));
                    }
                }
                break;
            }
            default: {
                // Same flow as kind 2 but for ResetPasswordActivity, except that the status text
                // always says the code was sent to the mailbox, even when a debug code is filled
                // in.
                ResetPasswordActivity activity = (ResetPasswordActivity) this.activity;
                AuthResult result = (AuthResult) payload;
                boolean isFinishing = activity.isFinishing();
                ActivityTicker activityTicker = activity.cooldownTask;
                Handler handler = activity.handler;
                if (!isFinishing && !activity.isDestroyed()) {
                    boolean success = result.ok;
                    String str = result.debugCode;
                    if (success) {
                        if (str.length() > 0) {
                            TextView textView2 = activity.codeField;
                            if (textView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("codeInput");
                                throw null;
                            }
                            textView2.setText(str);
                        }
                        TextView textView3 = activity.statusView;
                        if (textView3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusView");
                            throw null;
                        }
                        textView3.setTextColor(Color.parseColor("#86EFAC"));
                        TextView textView4 = activity.statusView;
                        if (textView4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusView");
                            throw null;
                        }
                        textView4.setText("验证码已发送，请查收邮箱");
                        activity.cooldownSeconds = 60;
                        handler.removeCallbacks(activityTicker);
                        handler.post(activityTicker);
                    } else {
                        View view = activity.sendCodeButton;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                            throw null;
                        }
                        view.setEnabled(true);
                        TextView textView5 = activity.sendCodeButton;
                        if (textView5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sendCodeButton");
                            throw null;
                        }
                        textView5.setText("获取验证码");
                        activity.showError(ResetPasswordActivity.errorMessage(result.code));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds a kind 1 share task with the given Uri list as payload.
     */
    public ActivityUiTask(MainActivity activity, ArrayList files, WebStorageBridge bridge) {
        this.kind = 1;
        this.activity = activity;
        this.payload = files;
    }
}
