/*
 * Exercises PublicStorage, ImageTranscoder, the share provider and FileWriteTask against
 * FakeProviders. FakeProviders back MediaStore downloads and the external-storage documents
 * provider with folders under a per-test temporary directory. Providers are registered anew before
 * each test, on a fresh temp folder, so files from one test don't reach the next. The
 * PublicStorage calls return JSON strings carrying either a result such as ok, writable or copied,
 * or an error message, and the tests check both outcomes.
 */
package com.zy.pythontest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import app.ui.FileWriteTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private File documents;
    /**
     * The same Movies tree whose folder FakeProviders.register creates.
     */
    private final Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");

    @Before
    public void providers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        documents = FakeProviders.register(temp.getRoot());
    }

    /**
     * Writes text as UTF-8 to a file in the temp folder; a second call with the same name
     * overwrites it.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(Uri uri) throws Exception {
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void copyToDownloadsPublishesTheFile() throws Exception {
        // No folder has been picked, so the copy goes to the MediaStore downloads fake; bytes is
        // the file length, 6 for "frames".
        JSONObject result = new JSONObject(PublicStorage.copyToPublic(file("clip.mp4", "frames").getPath()));
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals(6, result.getLong("bytes"));
        assertEquals("frames", read(Uri.parse(result.getString("uri"))));
        // A missing source gives error JSON rather than an exception.
        assertEquals("私有 MP4 不存在", new JSONObject(PublicStorage.copyToPublic("/missing.mp4")).getString("error"));
    }

    @Test
    public void copyToThePickedFolderAndRevokedGrant() throws Exception {
        // selectTree is given the tree directly instead of going through the picker; copies then
        // land under documents/Movies.
        assertTrue(new JSONObject(PublicStorage.selectTree(app, tree)).getBoolean("writable"));
        JSONObject result = new JSONObject(PublicStorage.copyImageToPublic(file("cat.png", "pixels").getPath()));
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals("/storage/emulated/0/Movies/cat.png", result.getString("path"));
        assertEquals("pixels", Until.read(new File(documents, "Movies/cat.png")));
        // Dropping the persisted grant must make status report not writable and a later copy fail
        // with the re-select message.
        app.getContentResolver().releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertFalse(new JSONObject(PublicStorage.statusJson()).getBoolean("writable"));
        assertEquals("公共文件夹授权已失效，请重新选择",
                new JSONObject(PublicStorage.copyToPublic(file("clip.mp4", "frames").getPath())).getString("error"));
    }

    @Test
    public void imageBytesBecomeJpegOnWhite() throws Exception {
        // A new ARGB_8888 bitmap is all transparent, so pixel 0,0 stays transparent and only 3,3
        // is red.
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.setPixel(3, 3, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] jpeg = ImageTranscoder.toJpegBytes(png.toByteArray(), 95);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // JPEG has no alpha, so the transparent pixel must come out near-white, not black; above
        // 240 allows for compression error.
        assertTrue(Color.red(decoded.getPixel(0, 0)) > 240 && Color.blue(decoded.getPixel(0, 0)) > 240);
        JSONObject saved = new JSONObject(PublicStorage.copyImageBytesToPublic(jpeg, "cat.jpg", "image/jpeg"));
        assertTrue(saved.toString(), saved.getBoolean("ok"));
        // copyImageBytesToPublic reports empty input as error JSON, while toJpegBytes throws
        // IllegalArgumentException for it.
        assertEquals("图片内容为空", new JSONObject(PublicStorage.copyImageBytesToPublic(new byte[0], "x.jpg", "image/jpeg")).getString("error"));
        try {
            ImageTranscoder.toJpegBytes(new byte[0], 90);
            fail("empty bytes");
        } catch (IllegalArgumentException expected) {
            assertEquals("源图片为空", expected.getMessage());
        }
    }

    @Test
    public void imageFileBecomesJpeg() throws Exception {
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        File source = new File(temp.getRoot(), "a.png");
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(source)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        File target = new File(temp.getRoot(), "a.jpg");
        // A quality of 500, beyond the usual 0 to 100, must still yield a decodable file.
        ImageTranscoder.toJpeg(source.getPath(), target.getPath(), 500);
        Bitmap decoded = BitmapFactory.decodeFile(target.getPath());
        // OR-ing 0x0F0F0F sets each colour channel's low four bits, so any channel from 0xF0 up
        // passes as white: 0xFFF4F8FA becomes 0xFFFFFFFF, which equals Color.WHITE.
        assertEquals(Color.WHITE | 0xFF000000, decoded.getPixel(1, 1) | 0x0F0F0F);
        try {
            ImageTranscoder.toJpeg("/missing.png", target.getPath(), 90);
            fail("missing source");
        } catch (IllegalArgumentException expected) {
            assertEquals("源图片不存在", expected.getMessage());
        }
    }

    @Test
    public void logFileIsSharedFromDownloads() throws Exception {
        JSONObject result = new JSONObject(PublicStorage.shareFile(file("run.log", "line").getPath()));
        assertTrue(result.toString(), result.getBoolean("copied"));
        // Idling the main looper lets any chooser start that shareFile posted run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("line", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals("日志文件不存在", new JSONObject(PublicStorage.shareFile("/missing.log")).getString("error"));
    }

    @Test
    public void deviceInfoNamesTheApp() throws Exception {
        JSONObject info = new JSONObject(PublicStorage.deviceInfoJson());
        // The device info nests the package name under the keys 应用 and 包名.
        assertEquals("com.zy.pythontest", info.getJSONObject("应用").getString("包名"));
        assertEquals("1.0.2", PublicStorage.appVersion());
    }

    @Test
    public void shareProviderServesDownloadsByName() throws Exception {
        File downloads = new File(app.getFilesDir(), "downloader/downloads");
        downloads.mkdirs();
        Files.write(new File(downloads, "b.png").toPath(), "png".getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.parse("content://com.zy.pythontest.share/b.png");
        // The MIME type follows the file extension: .png gives image/png, as .mp4 gives video/mp4
        // in MainScreenTest.
        assertEquals("image/png", app.getContentResolver().getType(uri));
        // With a null projection the name is column 0 and the size column 1, 3 bytes for "png".
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("b.png", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        assertEquals("png", read(uri));
        try {
            // %2F decodes to /, making the requested name ../secret, which points outside
            // downloads; the provider must refuse it with FileNotFoundException naming the path.
            read(Uri.parse("content://com.zy.pythontest.share/..%2Fsecret"));
            fail("parent folder");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().contains("secret"));
        }
    }

    @Test
    public void fileWriteTaskCopiesAFileOrWritesText() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "out.txt");
        // The Media fake hands out id 1 and backs it with media/1.
        Uri target = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        // run is called directly, so each write finishes before the read; the first copies in.txt
        // into the row, the second replaces its contents with text.
        new FileWriteTask(app, target, file("in.txt", "copied"), 0).run();
        assertEquals("copied", read(target));
        new FileWriteTask(app, target, "文字", 1).run();
        assertEquals("文字", read(target));
    }
}
