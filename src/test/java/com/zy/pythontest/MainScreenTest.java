package com.zy.pythontest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import app.ui.WebStorageBridge;

import devserver.AccountServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token and expires_at are stored before any activity
        // in the test reads them.
        app.getSharedPreferences("zy_auth", 0).edit().putString("token", "tok123").putLong("expires_at", 0L).commit();
    }

    /**
     * Builds the activity, then waits up to 40 seconds, idling the main looper, until MainActivity
     * has set webView.
     */
    private MainActivity mainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Until.holds("the web view", 40000, () -> main.webView != null);
        return main;
    }

    @Test
    public void mainScreenLoadsTheBackendPageWithTheTokenCookie() {
        MainActivity main = mainScreen();
        assertEquals("http://127.0.0.1:5000", shadowOf(main.webView).getLastLoadedUrl());
        // The token must also reach the backend page as the zy_api_token cookie on that origin.
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1:5000").contains("zy_api_token=tok123"));
        // A real HTTP request: 200 shows the backend is serving; status gives -1 if the connection
        // fails.
        assertEquals(200, Until.status("http://127.0.0.1:5000/"));
    }

    @Test
    public void refusedLicenceShowsTheStopScreenAndLogsTheFailure() throws Exception {
        AccountServer server = new AccountServer(0);
        // With zy.server.url set to this AccountServer, the licence check fails, which the test
        // observes through tamperReported.
        System.setProperty("zy.server.url", server.url());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Until.holds("the stop screen", 20000, () -> main.tamperReported);
        assertNotNull(Until.view(main, "应用已停止运行"));
        // The failure reason is appended to a fixed log file under files/logs.
        assertTrue(Until.read(new File(app.getFilesDir(), "logs/license_failure.log")).contains("reason=license_check"));
        server.stop();
    }

    @Test
    public void chooseDirectoryStoresThePickedTree() throws Exception {
        MainActivity main = mainScreen();
        new WebStorageBridge(main).chooseDirectory();
        // The picker request is awaited rather than checked at once, polling the activity's
        // started-for-result queue.
        Until.holds("the picker", 5000, () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(4102, picker.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");
        // Returns the tree as the picker's result; the activity then stores it under tree_uri
        // along with a display path turned from primary:Movies into /storage/emulated/0/Movies.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), app.getSharedPreferences("public_storage", 0).getString("tree_uri", null));
        assertEquals("/storage/emulated/0/Movies", app.getSharedPreferences("public_storage", 0).getString("display", null));
    }

    @Test
    public void shareFilesOffersDownloadsThroughTheProvider() throws Exception {
        MainActivity main = mainScreen();
        File downloads = new File(app.getFilesDir(), "downloader/downloads");
        downloads.mkdirs();
        File video = new File(downloads, "a b.mp4");
        Files.write(video.toPath(), "movie".getBytes(StandardCharsets.UTF_8));
        File secret = new File(app.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "no".getBytes(StandardCharsets.UTF_8));
        // Besides the video, one path escapes downloads through .. and one sits outside it; the
        // chooser still holds a single ACTION_SEND carrying the video.
        String outside = downloads.getPath() + "/../secret.txt";
        new WebStorageBridge(main).shareFiles(new JSONArray().put(video.getPath()).put(outside).put(secret.getPath()).toString());
        Until.holds("the chooser", 5000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name becomes the URI's path, with the space in "a b.mp4" percent-encoded as
        // %20.
        assertEquals("content://com.zy.pythontest.share/a%20b.mp4", uri.toString());
        // Reads back through the app's own share provider, proving the URI resolves to the file's
        // bytes.
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            assertEquals("movie", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
