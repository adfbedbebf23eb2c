/*
 * onCreate routes on the stored token. Without one it opens LoginActivity and finishes. Otherwise
 * it shows a splash text and starts BackendWaitTask with a 30 s budget on its own thread, which
 * later returns the result to this activity. resumeCheck runs on the main-looper handler; it is
 * posted again on every resume and removed on destroy.
 */
package com.zy.pythontest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import app.core.SessionStore;
import app.ui.ActivityTicker;
import app.ui.AppUtils;
import app.ui.BackendWaitTask;
import app.ui.SessionTask;
import app.ui.WindowInsetsHelper;

/**
 * Shows the local backend's page. Without a valid token the user signs in first.
 */
public final class MainActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    // The licence check; it reposts itself while the licence holds.
    public final ActivityTicker resumeCheck = new ActivityTicker(this, 0);
    public boolean tamperReported;
    public SessionStore sessionStore;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionStore(this);
        String token = sessionStore.getToken();
        if (token == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning right after finish keeps the splash and the backend wait from starting for
            // a screen that is closing.
            return;
        }
        if (NativeSecurity.signatureMismatch(this)) {
            AppUtils.startThread("zy-tamper", new SessionTask(this, "signature_mismatch", 1), 23);
        }
        showSplash();
        // The screens are dark, so the status bar keeps light icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
            // getInsetsController exists only from Android R onward, so the version is checked
            // before the null check.
            WindowInsetsHelper.clearLightStatusBars(getWindow().getInsetsController());
        }
        AppUtils.startThread("app-backend-wait", new BackendWaitTask(30000L, this), 23);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground. Removing first keeps a single
        // self-reposting chain instead of adding one per resume.
        handler.removeCallbacks(resumeCheck);
        handler.post(resumeCheck);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(resumeCheck);
        super.onDestroy();
    }

    public void showSplash() {
        TextView splash = new TextView(this);
        splash.setText("正在启动本地服务…");
        splash.setTextSize(17.0f);
        splash.setTextColor(Color.parseColor("#E5E7EB"));
        splash.setBackgroundColor(Color.parseColor("#090D16"));
        splash.setGravity(Gravity.CENTER);
        setContentView(splash);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 4102 that carries a URI reaches PublicStorage.selectTree;
        // cancelled or empty results are ignored.
        if (requestCode == 4102 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            PublicStorage.selectTree(this, data.getData());
        }
    }
}
