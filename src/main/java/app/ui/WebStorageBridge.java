/*
 * Object exposed to a WebView's JavaScript, where chooseDirectory and shareFiles are the callable
 * methods. JavaScript interface calls arrive off the UI thread, so each method hands its UI work
 * to MainActivity.runOnUiThread. shareFiles turns a JSON array of file paths or content URIs into
 * share URIs and passes them, together with this bridge, to ActivityUiTask.
 */
package app.ui;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.zy.pythontest.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

public final class WebStorageBridge {
    public final MainActivity activity;

    public WebStorageBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public final void chooseDirectory() {
        MainActivity mainActivity = this.activity;
        // Posts ActivityTask kind 1 to the UI thread; the call returns without waiting for it.
        mainActivity.runOnUiThread(new ActivityTask(mainActivity, 1));
    }

    @JavascriptInterface
    public final void shareFiles(String targetsJson) throws IOException {
        JSONArray jSONArray;
        Uri uri2;
        Object obj;
        File file;
        Intrinsics.checkNotNullParameter(targetsJson, "targetsJson");
        // Malformed JSON is caught, and the method then returns without sharing anything or
        // reporting an error.
        try {
            obj = new JSONArray(targetsJson);
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        if (!(obj instanceof Failure)) {
            jSONArray = (JSONArray) obj;
        } else {
            jSONArray = null;
        }
        if (jSONArray != null) {
            ArrayList arrayList = new ArrayList();
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                String optString = jSONArray.optString(i);
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                String trim = kotlin.text.StringsKt.trim(optString).toString();
                // Entries that are empty after trimming are skipped.
                if (trim.length() != 0) {
                    if (trim.startsWith("content://")) {
                        try {
                            obj = Uri.parse(trim);
                        } catch (Throwable th2) {
                            obj = new Failure(th2);
                        }
                        if (obj instanceof Failure) {
                            uri2 = null;
                        } else {
                            uri2 = (Uri) obj;
                        }
                        if (uri2 != null) {
                            arrayList.add(uri2);
                        }
                    } else {
                        File file2 = new File(trim);
                        File downloadDir = AppUtils.getDownloadDir(this.activity);
                        Uri uri = null;
                        // Without a download directory, plain paths are dropped.
                        if (downloadDir != null) {
                            try {
                                // Canonicalizing resolves ".." and symlinks, so
                                // "/d/Download/../Download/a.mp4" counts as directly inside
                                // "/d/Download", while a file in a subfolder does not.
                                obj = file2.getCanonicalFile();
                            } catch (Throwable th3) {
                                obj = new Failure(th3);
                            }
                            if (obj instanceof Failure) {
                                file = null;
                            } else {
                                file = (File) obj;
                            }
                            // Only regular files directly inside the download directory are shared.
                            if (file != null && Intrinsics.areEqual(file.getParent(), downloadDir.getCanonicalPath()) && file.isFile()) {
                                // The URI uses the authority packageName + ".share" and only the
                                // encoded file name, so "a b.mp4" ends in "a%20b.mp4".
                                uri = Uri.parse("content://" + this.activity.getPackageName() + ".share/" + Uri.encode(file.getName()));
                            }
                        }
                        if (uri != null) {
                            arrayList.add(uri);
                        }
                    }
                }
            }
            // An empty list posts nothing, so input in which every entry is invalid is silently
            // ignored.
            if (!arrayList.isEmpty()) {
                this.activity.runOnUiThread(new ActivityUiTask(this.activity, arrayList, this));
            }
        }
    }
}
