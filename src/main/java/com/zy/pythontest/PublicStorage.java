/*
 * Exports app-private files, images and byte arrays to shared storage and reports storage status
 * and device details, returning each result as a JSON string that mostly carries an "ok" flag.
 * selectTree remembers a folder picked through the Storage Access Framework in shared preferences.
 * When a folder is stored, copies go there as documents after checking that a persisted write
 * grant still matches it; otherwise, on Android Q and later, they fall back to MediaStore
 * Downloads. initialize must run before the static entry points that read the stored application
 * context. The copy-to-public paths read the target's size back to verify it and delete the target
 * if any step fails, and files on the primary volume are passed to the media scanner.
 */
package com.zy.pythontest;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance fields; the static entry points call private helpers through INSTANCE, and
 * all shared state lives in appContext and the PREFS shared preferences.
 */
public final class PublicStorage {

    /**
     * Shared-preferences file holding the chosen tree Uri under KEY_TREE_URI and its readable path
     * under KEY_DISPLAY; selectTree writes both keys together, and treeUri and statusJson read
     * them.
     */
    private static final String PREFS = "public_storage";
    private static final String KEY_TREE_URI = "tree_uri";
    private static final String KEY_DISPLAY = "display";
    /**
     * Set by initialize and read through context() from whatever thread calls an entry point,
     * hence volatile; it holds the application context rather than an Activity, so keeping it
     * static does not pin a screen.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext;
    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    public static final PublicStorage INSTANCE = new PublicStorage();

    private PublicStorage() {
    }

    /**
     * Must run before appVersion, statusJson, the copy methods, shareFile and deviceInfoJson,
     * because they obtain their Context through context(); calling it again replaces the stored
     * context.
     */
    public static void initialize(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Reads versionName from the package manager; a null name or any failure, including initialize
     * not having run yet, yields the hard-coded fallback string instead of throwing.
     */
    @NonNull
    public static String appVersion() {
        try {
            Context context = INSTANCE.context();
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "1.0.2" : versionName;
        } catch (Exception e) {
            return "1.0.2";
        }
    }

    /**
     * Unlike the other entry points, this lets exceptions escape, including the
     * IllegalStateException that context() throws when initialize has not run.
     */
    @NonNull
    public static String statusJson() throws JSONException, IOException, IllegalAccessException, InvocationTargetException {
        return INSTANCE.statusJson(INSTANCE.context());
    }

    /**
     * Takes the persistable read and write grant first, so if the system refuses the Uri nothing
     * is saved and the previous folder stays in effect; the display path is computed before the
     * edit, so both keys are written in one apply().
     */
    @NonNull
    public static String selectTree(@NonNull Context context, @NonNull Uri uri) {
        try {
            context.getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            String display = INSTANCE.displayPath(context, uri);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_TREE_URI, uri.toString())
                    .putString(KEY_DISPLAY, display)
                    .apply();
            // apply() updates the in-memory preferences at once, so the returned status already
            // reflects the folder just stored.
            return INSTANCE.statusJson(context);
        } catch (Exception error) {
            // A null message falls back to the exception's simple class name; for example, a
            // SecurityException with no text is reported as "SecurityException".
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            try {
                return new JSONObject()
                        .put("ok", false)
                        .put("error", message)
                        .toString();
            } catch (JSONException jsonError) {
                // rethrow lets this checked JSONException escape even though selectTree declares
                // no checked exceptions.
                throw rethrow(jsonError);
            }
        }
    }

    /**
     * Returns ok with the uri, stored name, display path and byte count, or ok false with an error
     * message; the destination is the chosen tree, or Downloads when no tree is stored.
     */
    @NonNull
    public static String copyToPublic(@NonNull String sourcePath) throws JSONException {
        // Declared outside the try so the catch block can delete a document that was created
        // before the failure.
        Uri target = null;
        try {
            Context context = INSTANCE.context();
            ContentResolver resolver = context.getContentResolver();
            File source = new File(sourcePath);
            // Checked before any storage is touched, so a missing source never leaves an empty
            // target behind.
            if (!source.isFile()) {
                return new JSONObject().put("ok", false).put("error", "私有 MP4 不存在").toString();
            }
            Uri tree = INSTANCE.treeUri(context);
            // With no folder chosen, copyToDownloads takes over; below Android Q, that method
            // reports that a folder must be picked first.
            if (tree == null) {
                return INSTANCE.copyToDownloads(context, source, "video/mp4");
            }
            // The stored Uri is used only while a persisted grant for exactly that Uri with write
            // access exists; a revoked grant fails here with a reselect-folder message instead of
            // a provider error later.
            List<UriPermission> permissions = resolver.getPersistedUriPermissions();
            boolean valid = false;
            for (UriPermission item : permissions) {
                if (item.getUri().equals(tree) && item.isWritePermission()) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                return new JSONObject()
                        .put("ok", false)
                        .put("error", "公共文件夹授权已失效，请重新选择")
                        .toString();
            }

            // Turns the tree Uri into the document Uri of the tree's root, which is the parent
            // that createDocument expects.
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree,
                    DocumentsContract.getTreeDocumentId(tree)
            );
            // Requests the source's own file name; the name actually stored is read back further
            // down, because it may differ from the requested one.
            target = DocumentsContract.createDocument(
                    resolver,
                    parent,
                    "video/mp4",
                    source.getName()
            );
            // A null result becomes an exception, so the shared catch block reports it like any
            // other failure.
            if (target == null) {
                throw new IllegalStateException("系统无法创建目标文件");
            }
            long copied;
            // Both streams are closed when this block ends, before the size is queried, so the
            // provider reports the finished length.
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = resolver.openOutputStream(target, "w")) {
                if (output == null) {
                    throw new IllegalStateException("无法打开目标文件");
                }
                copied = copyStream(input, output);
                output.flush();
            }
            // Both checks are strict: every source byte must have been read, and the provider must
            // report the same size. documentLong returns -1 when the column is missing or null,
            // so, for example, 1,048,576 bytes copied with a size of -1 throws, and the document
            // is deleted.
            long targetSize = INSTANCE.documentLong(resolver, target, DocumentsContract.Document.COLUMN_SIZE);
            if (copied != source.length() || targetSize != copied) {
                throw new IllegalStateException("目标文件大小校验失败");
            }
            // Prefers the stored display name and falls back to the source's name when the
            // provider returns none.
            String name = INSTANCE.documentString(resolver, target, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            if (name == null) {
                name = source.getName();
            }
            // Only trees on the primary volume map to a filesystem path; for other trees,
            // publicFilePath returns null and scanning is skipped.
            INSTANCE.scanPublicFile(context, INSTANCE.publicFilePath(tree, name));
            // The path joins the tree's display path and the stored name, e.g.
            // "/storage/emulated/0/Movies" + "/" + "clip.mp4".
            return new JSONObject()
                    .put("ok", true)
                    .put("uri", target.toString())
                    .put("name", name)
                    .put("path", INSTANCE.displayPath(context, tree) + "/" + name)
                    .put("bytes", copied)
                    .toString();
        } catch (Exception error) {
            // Removes a partly written or unverified document; a failed delete is ignored so that
            // the original error is the one reported.
            if (target != null) {
                try {
                    DocumentsContract.deleteDocument(INSTANCE.context().getContentResolver(), target);
                } catch (Throwable ignored) {
                }
            }
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            return new JSONObject().put("ok", false).put("error", message).toString();
        }
    }

    /**
     * Follows the same flow as copyToPublic, but derives the MIME type from the file extension and
     * uses it for both the tree document and the Downloads fallback.
     */
    @NonNull
    public static String copyImageToPublic(@NonNull String sourcePath) throws JSONException {
        Uri target = null;
        try {
            Context context = INSTANCE.context();
            ContentResolver resolver = context.getContentResolver();
            File source = new File(sourcePath);
            if (!source.isFile()) {
                return new JSONObject().put("ok", false).put("error", "私有图片不存在").toString();
            }
            String fileName = source.getName();
            // The extension is the text after the last dot, lowercased with Locale.ROOT:
            // "Photo.JPG" gives "jpg" and image/jpeg, while "scan" (no dot) or "scan." gives an
            // empty extension and application/octet-stream.
            int dot = fileName.lastIndexOf('.');
            String extension = (dot < 0 ? "" : fileName.substring(dot + 1)).toLowerCase(java.util.Locale.ROOT);
            String mimeType;
            // Covers several video extensions as well as image ones; anything unlisted falls to
            // the generic binary type.
            switch (extension) {
                case "png":
                    mimeType = "image/png";
                    break;
                case "webp":
                    mimeType = "image/webp";
                    break;
                case "gif":
                    mimeType = "image/gif";
                    break;
                case "heic":
                    mimeType = "image/heic";
                    break;
                case "heif":
                    mimeType = "image/heif";
                    break;
                case "mp4":
                    mimeType = "video/mp4";
                    break;
                case "webm":
                    mimeType = "video/webm";
                    break;
                case "mov":
                    mimeType = "video/quicktime";
                    break;
                case "jpg":
                case "jpeg":
                    mimeType = "image/jpeg";
                    break;
                default:
                    mimeType = "application/octet-stream";
                    break;
            }
            // With no stored tree, the file goes to Downloads with the MIME type derived above.
            Uri tree = INSTANCE.treeUri(context);
            if (tree == null) {
                return INSTANCE.copyToDownloads(context, source, mimeType);
            }
            // Uses the same exact-Uri write-grant check as copyToPublic before anything is created
            // in the tree.
            List<UriPermission> permissions = resolver.getPersistedUriPermissions();
            boolean valid = false;
            for (UriPermission item : permissions) {
                if (item.getUri().equals(tree) && item.isWritePermission()) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                return new JSONObject()
                        .put("ok", false)
                        .put("error", "公共文件夹授权已失效，请重新选择")
                        .toString();
            }
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree,
                    DocumentsContract.getTreeDocumentId(tree)
            );
            // The derived MIME type is passed to the provider along with the source's file name.
            target = DocumentsContract.createDocument(
                    resolver,
                    parent,
                    mimeType,
                    source.getName()
            );
            if (target == null) {
                throw new IllegalStateException("系统无法创建目标图片");
            }
            long copied;
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = resolver.openOutputStream(target, "w")) {
                if (output == null) {
                    throw new IllegalStateException("无法打开目标图片");
                }
                copied = copyStream(input, output);
                output.flush();
            }
            // As in copyToPublic, a missing size (-1) or any mismatch with the source length fails
            // and deletes the document.
            long targetSize = INSTANCE.documentLong(resolver, target, DocumentsContract.Document.COLUMN_SIZE);
            if (copied != source.length() || targetSize != copied) {
                throw new IllegalStateException("目标图片大小校验失败");
            }
            String name = INSTANCE.documentString(resolver, target, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            if (name == null) {
                name = source.getName();
            }
            // Scans only when the tree lies on the primary volume.
            INSTANCE.scanPublicFile(context, INSTANCE.publicFilePath(tree, name));
            return new JSONObject()
                    .put("ok", true)
                    .put("uri", target.toString())
                    .put("name", name)
                    .put("path", INSTANCE.displayPath(context, tree) + "/" + name)
                    .put("bytes", copied)
                    .toString();
        } catch (Exception error) {
            if (target != null) {
                try {
                    DocumentsContract.deleteDocument(INSTANCE.context().getContentResolver(), target);
                } catch (Throwable ignored) {
                }
            }
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            return new JSONObject().put("ok", false).put("error", message).toString();
        }
    }

    /**
     * Writes an in-memory image under the caller's filename and MIME type, with the same grant
     * check, size verification and cleanup as copyImageToPublic.
     */
    @NonNull
    public static String copyImageBytesToPublic(@NonNull byte[] content,
                                                @NonNull String filename,
                                                @NonNull String mimeType) throws JSONException {
        // Empty content is rejected before any document or MediaStore entry is created.
        if (content.length == 0) {
            return new JSONObject().put("ok", false).put("error", "图片内容为空").toString();
        }
        Uri target = null;
        try {
            Context context = INSTANCE.context();
            ContentResolver resolver = context.getContentResolver();
            Uri tree = INSTANCE.treeUri(context);
            if (tree == null) {
                // The byte-array Downloads fallback keeps the caller's filename rather than
                // deriving one.
                return INSTANCE.copyBytesToDownloads(
                        context,
                        content,
                        filename,
                        mimeType
                );
            }
            List<UriPermission> permissions = resolver.getPersistedUriPermissions();
            boolean valid = false;
            for (UriPermission item : permissions) {
                if (item.getUri().equals(tree) && item.isWritePermission()) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                return new JSONObject()
                        .put("ok", false)
                        .put("error", "公共文件夹授权已失效，请重新选择")
                        .toString();
            }
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                    tree,
                    DocumentsContract.getTreeDocumentId(tree)
            );
            target = DocumentsContract.createDocument(
                    resolver,
                    parent,
                    mimeType,
                    filename
            );
            if (target == null) {
                throw new IllegalStateException("系统无法创建目标图片");
            }
            long copied;
            // The whole array is written in one call, and copied is set from its length only after
            // the write succeeds.
            try (OutputStream output = resolver.openOutputStream(target, "w")) {
                if (output == null) {
                    throw new IllegalStateException("无法打开目标图片");
                }
                output.write(content);
                output.flush();
                copied = content.length;
            }
            // The provider's reported size must equal the array length; a -1 from documentLong
            // fails the check.
            long targetSize = INSTANCE.documentLong(
                    resolver,
                    target,
                    DocumentsContract.Document.COLUMN_SIZE
            );
            if (copied != content.length || targetSize != copied) {
                throw new IllegalStateException("目标图片大小校验失败");
            }
            String name = INSTANCE.documentString(
                    resolver,
                    target,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME
            );
            // Falls back to the requested filename when the provider returns no display name.
            if (name == null) {
                name = filename;
            }
            INSTANCE.scanPublicFile(context, INSTANCE.publicFilePath(tree, name));
            return new JSONObject()
                    .put("ok", true)
                    .put("uri", target.toString())
                    .put("name", name)
                    .put("path", INSTANCE.displayPath(context, tree) + "/" + name)
                    .put("bytes", copied)
                    .toString();
        } catch (Exception error) {
            if (target != null) {
                try {
                    DocumentsContract.deleteDocument(INSTANCE.context().getContentResolver(), target);
                } catch (Throwable ignored) {
                }
            }
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            return new JSONObject().put("ok", false).put("error", message).toString();
        }
    }

    /**
     * Makes a log file shareable and opens a system chooser for it. Below Q it shares a content
     * Uri without copying; from Q on it first copies the log into MediaStore Downloads. The copied
     * flag in the JSON tells which path ran.
     */
    @NonNull
    public static String shareFile(@NonNull String sourcePath) throws JSONException {
        ContentResolver resolver = null;
        Uri target = null;
        // Once the entry is no longer pending, later failures leave it in Downloads.
        boolean published = false;
        try {
            Context context = INSTANCE.context();
            File source = new File(sourcePath);
            // Checked first, so nothing is inserted or shared for a missing log.
            if (!source.isFile()) {
                return new JSONObject().put("ok", false).put("error", "日志文件不存在").toString();
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String name = source.getName();
                // The authority is the package name plus a fixed suffix, and the last segment is
                // the file name; the Uri resolves only through a content provider registered under
                // that authority.
                Uri uri = Uri.parse("content://" + context.getPackageName() + ".logshare/" + name);
                // The chooser starts later on the main thread, so this method returns before it
                // appears, and ok true does not mean that sharing succeeded.
                new Handler(Looper.getMainLooper()).post(() -> shareLogFile(context, uri, source));
                return new JSONObject()
                        .put("ok", true)
                        .put("uri", uri.toString())
                        .put("name", source.getName())
                        .put("path", source.getName())
                        .put("copied", false)
                        .toString();
            }

            // Assigned before insert, so whenever target is non-null in the catch block, resolver
            // is too.
            resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/x-log");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING 1 keeps the new entry hidden from other apps until the copy finishes and
            // the flag is set back to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // Creates the entry in the public Downloads collection under the log's name with MIME
            // type text/x-log.
            target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                throw new IllegalStateException("系统无法创建日志文件");
            }
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = resolver.openOutputStream(target)) {
                if (output == null) {
                    throw new IllegalStateException("无法写入日志文件");
                }
                copyStream(input, output);
                output.flush();
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing happens before the share is posted, so the receiving app can see the
            // entry.
            resolver.update(target, ready, null, null);
            published = true;
            String name = INSTANCE.documentString(resolver, target, MediaStore.MediaColumns.DISPLAY_NAME);
            if (name == null) {
                name = source.getName();
            }
            // Both target and name are reassigned locals, so effectively final copies are needed
            // for the lambda.
            Uri sharedUri = target;
            String sharedName = name;
            new Handler(Looper.getMainLooper()).post(() -> shareLogText(context, sharedUri, sharedName));
            // The path is built from the public Downloads directory and the stored name, for
            // display only.
            return new JSONObject()
                    .put("ok", true)
                    .put("uri", target.toString())
                    .put("name", name)
                    .put("path", INSTANCE.downloadsDirectory() + "/" + name)
                    .put("copied", true)
                    .toString();
        } catch (Exception error) {
            // An entry that is still pending is deleted; the null check on target also guarantees
            // that resolver has been set.
            if (target != null && !published) {
                try {
                    resolver.delete(target, null, null);
                } catch (Throwable ignored) {
                }
            }
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            return new JSONObject().put("ok", false).put("error", message).toString();
        }
    }

    /**
     * Sends the Uri as EXTRA_STREAM with the file name as subject and grants read access to the
     * receiver. FLAG_ACTIVITY_NEW_TASK is required because the context is the application context,
     * not an Activity. Any failure, such as no app handling the intent, is swallowed.
     */
    private static void shareLogFile(Context context, Uri uri, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "分享运行日志");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooser);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens the same chooser as shareLogFile for the MediaStore Uri, using the stored display name
     * as subject; failures are likewise swallowed.
     */
    private static void shareLogText(Context context, Uri uri, String name) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "分享运行日志");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(chooser);
        } catch (Throwable ignored) {
        }
    }

    /** Copies a private file to a content Uri through the ContentResolver. */
    @NonNull
    public static String copyFile(@NonNull Context context, @NonNull Uri target, @NonNull File source) {
        // Mode "w" opens the caller's existing Uri for writing. The target is neither created nor
        // deleted here, and the reported byte count comes from copyStream.
        try (InputStream input = new FileInputStream(source);
             OutputStream output = context.getContentResolver().openOutputStream(target, "w")) {
            if (output == null) {
                throw new IllegalStateException("无法打开目标文件");
            }
            long copied = copyStream(input, output);
            output.flush();
            return new JSONObject().put("ok", true).put("uri", target.toString()).put("bytes", copied).toString();
        } catch (Exception error) {
            // Any open, read or write error becomes the standard ok false JSON.
            return failure(error);
        }
    }

    /** Writes text as UTF-8 to a content Uri through the ContentResolver. */
    @NonNull
    public static String writeString(@NonNull Context context, @NonNull Uri target, @NonNull String text) {
        try (OutputStream output = context.getContentResolver().openOutputStream(target, "w")) {
            if (output == null) {
                throw new IllegalStateException("无法打开目标文件");
            }
            // The reported byte count is the UTF-8 length, not the character count: "naïve" has 5
            // characters but 6 bytes.
            byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            output.write(bytes);
            output.flush();
            return new JSONObject().put("ok", true).put("uri", target.toString()).put("bytes", bytes.length).toString();
        } catch (Exception error) {
            return failure(error);
        }
    }

    /**
     * Builds the shared {ok:false, error} shape for copyFile and writeString; a null message
     * becomes the simple class name, e.g. "IOException".
     */
    private static String failure(Exception error) {
        String message = error.getMessage();
        if (message == null) {
            message = error.getClass().getSimpleName();
        }
        try {
            return new JSONObject().put("ok", false).put("error", message).toString();
        } catch (JSONException jsonError) {
            throw rethrow(jsonError);
        }
    }

    /**
     * Gathers build, screen, locale, app, WebView and memory details into one JSON string with
     * localized keys. Any exception yields a JSON that holds only an error key, without the ok
     * flag used elsewhere.
     */
    @NonNull
    public static String deviceInfoJson() throws JSONException {
        try {
            Context context = INSTANCE.context();
            android.content.pm.PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from Android P; earlier versions read the int
            // versionCode field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Combines vendor version properties read by reflection with three values taken from
            // Build; the same map feeds both the system-properties object and romLabel.
            Map<String, String> systemProps = new LinkedHashMap<>();
            systemProps.put("ro.mi.os.version.name", INSTANCE.systemProperty("ro.mi.os.version.name"));
            systemProps.put("ro.mi.os.version.incremental", INSTANCE.systemProperty("ro.mi.os.version.incremental"));
            systemProps.put("ro.miui.ui.version.name", INSTANCE.systemProperty("ro.miui.ui.version.name"));
            systemProps.put("ro.miui.ui.version.code", INSTANCE.systemProperty("ro.miui.ui.version.code"));
            systemProps.put("ro.build.version.emui", INSTANCE.systemProperty("ro.build.version.emui"));
            systemProps.put("ro.build.version.harmonyos", INSTANCE.systemProperty("ro.build.version.harmonyos"));
            systemProps.put("hw_sc.build.os.version", INSTANCE.systemProperty("hw_sc.build.os.version"));
            systemProps.put("ro.build.version.opporom", INSTANCE.systemProperty("ro.build.version.opporom"));
            systemProps.put("ro.build.version.realmeui", INSTANCE.systemProperty("ro.build.version.realmeui"));
            systemProps.put("ro.build.version.oneui", INSTANCE.systemProperty("ro.build.version.oneui"));
            systemProps.put("ro.build.version.magic", INSTANCE.systemProperty("ro.build.version.magic"));
            systemProps.put("ro.build.version.oxygenos", INSTANCE.systemProperty("ro.build.version.oxygenos"));
            systemProps.put("ro.vivo.os.version", INSTANCE.systemProperty("ro.vivo.os.version"));
            systemProps.put("ro.build.flyme.version", INSTANCE.systemProperty("ro.build.flyme.version"));
            systemProps.put("ro.build.display.id", Build.DISPLAY);
            systemProps.put("ro.build.version.incremental", Build.VERSION.INCREMENTAL);
            systemProps.put("ro.build.version.security_patch", Build.VERSION.SECURITY_PATCH);
            JSONObject system = new JSONObject();
            // Only non-empty values are copied, so properties that are absent or unreadable
            // (systemProperty returns "") are left out of the output.
            for (java.util.Map.Entry<String, String> entry : systemProps.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    system.put(entry.getKey(), entry.getValue());
                }
            }
            // WebView.getCurrentWebViewPackage exists only from Android O, so earlier versions
            // report empty WebView fields.
            android.content.pm.PackageInfo webView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WebView.getCurrentWebViewPackage()
                    : null;
            // Without an ActivityManager, memoryInfo keeps its default zero fields and the memory
            // class is reported as -1.
            Object activityService = context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager activityManager = activityService instanceof ActivityManager
                    ? (ActivityManager) activityService
                    : null;
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
            }
            // The free-space figure is the usable bytes on the volume holding the app's files
            // directory, not on shared storage.
            return new JSONObject()
                    .put("机型", Build.MODEL)
                    .put("品牌", Build.BRAND)
                    .put("厂商", Build.MANUFACTURER)
                    .put("产品名", Build.PRODUCT)
                    .put("设备代号", Build.DEVICE)
                    .put("Android版本", Build.VERSION.RELEASE)
                    .put("SDK", Build.VERSION.SDK_INT)
                    .put("系统定制版本", INSTANCE.romLabel(systemProps))
                    .put("系统版本", Build.DISPLAY)
                    .put("增量版本", Build.VERSION.INCREMENTAL)
                    .put("安全补丁", Build.VERSION.SECURITY_PATCH)
                    .put("构建指纹", Build.FINGERPRINT)
                    .put("硬件", Build.HARDWARE)
                    .put("CPU架构", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)))
                    .put("系统属性", system)
                    .put("屏幕", new JSONObject()
                            .put("宽(px)", metrics.widthPixels)
                            .put("高(px)", metrics.heightPixels)
                            .put("密度", Float.valueOf(metrics.density))
                            .put("DPI", metrics.densityDpi))
                    .put("语言", java.util.Locale.getDefault().toLanguageTag())
                    .put("时区", java.util.TimeZone.getDefault().getID())
                    .put("应用", new JSONObject()
                            .put("包名", context.getPackageName())
                            .put("版本名", packageInfo.versionName == null ? "" : packageInfo.versionName)
                            .put("版本号", versionCode)
                            .put("数据目录", context.getFilesDir().getAbsolutePath())
                            .put("可用空间(字节)", context.getFilesDir().getUsableSpace()))
                    .put("WebView版本", webView == null || webView.versionName == null ? "" : webView.versionName)
                    .put("WebView包名", webView == null || webView.packageName == null ? "" : webView.packageName)
                    .put("总内存(字节)", memoryInfo.totalMem)
                    .put("可用内存(字节)", memoryInfo.availMem)
                    .put("低内存阈值(字节)", memoryInfo.threshold)
                    .put("应用内存上限(MB)", activityManager == null ? -1 : activityManager.getMemoryClass())
                    .toString();
        } catch (Exception error) {
            // Null messages fall back to the exception's simple class name, as in the other entry
            // points.
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            return new JSONObject().put("error", message).toString();
        }
    }

    /**
     * Every helper that needs a Context goes through here. It throws until initialize has run;
     * most callers' catch blocks turn that into an error JSON, while statusJson lets it propagate.
     */
    @NonNull
    private Context context() {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("公共存储尚未初始化");
        }
        return context;
    }

    /**
     * Returns the Uri saved by selectTree, or null if no folder was ever chosen; it does not check
     * whether the grant is still valid.
     */
    @Nullable
    private Uri treeUri(@NonNull Context context) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TREE_URI, null);
        return value == null ? null : Uri.parse(value);
    }

    /**
     * Reports which destination the copy methods will use and whether writing there is currently
     * allowed.
     */
    @NonNull
    private String statusJson(@NonNull Context context)
            throws JSONException, IOException, IllegalAccessException, InvocationTargetException {
        Uri tree = treeUri(context);
        if (tree == null) {
            // On Q and later, the no-tree case counts as selected and writable because the copy
            // methods fall back to MediaStore Downloads, which needs no grant; default true marks
            // that fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return new JSONObject()
                        .put("ok", true)
                        .put("selected", true)
                        .put("writable", true)
                        .put("default", true)
                        .put("display", downloadsDirectory())
                        .toString();
            }
            // Below Q there is no fallback, so copies fail until a folder is chosen.
            return new JSONObject()
                    .put("ok", true)
                    .put("selected", false)
                    .put("writable", false)
                    .put("display", "未选择公共文件夹，视频仅保存在应用私有目录")
                    .toString();
        }
        // writable mirrors the grant check in the copy methods: false means the next copy to the
        // tree will ask the user to reselect the folder.
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        boolean writable = false;
        for (UriPermission item : permissions) {
            if (item.getUri().equals(tree) && item.isWritePermission()) {
                writable = true;
                break;
            }
        }
        // Prefers the display path saved at selection time and recomputes it only when the key is
        // absent.
        String display = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_DISPLAY, null);
        if (display == null) {
            display = displayPath(context, tree);
        }
        return new JSONObject()
                .put("ok", true)
                .put("selected", true)
                .put("writable", writable)
                .put("display", display)
                .put("uri", tree.toString())
                .toString();
    }

    /**
     * Inserts a pending MediaStore Downloads entry, copies into it, publishes it, then verifies
     * the size and scans the file. Below Q it returns a failure asking for a folder, since
     * RELATIVE_PATH and IS_PENDING need API 29.
     */
    @NonNull
    private String copyToDownloads(@NonNull Context context,
                                   @NonNull File source,
                                   @NonNull String mimeType) throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new JSONObject()
                    .put("ok", false)
                    .put("error", "当前系统需要先选择公共文件夹")
                    .toString();
        }

        ContentResolver resolver = context.getContentResolver();
        Uri target = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // A null insert result is turned into an exception, so no cleanup is attempted for an
            // entry that was never created.
            target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                throw new IllegalStateException("系统无法创建下载文件");
            }
            long copied;
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = resolver.openOutputStream(target)) {
                if (output == null) {
                    throw new IllegalStateException("无法打开下载文件");
                }
                copied = copyStream(input, output);
                output.flush();
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // The entry is published before the size check; a mismatch found afterwards still
            // deletes it in the catch block.
            resolver.update(target, ready, null, null);
            String name = INSTANCE.documentString(resolver, target, MediaStore.MediaColumns.DISPLAY_NAME);
            if (name == null) {
                name = source.getName();
            }
            long targetSize = INSTANCE.documentLong(resolver, target, MediaStore.MediaColumns.SIZE);
            // MediaStore may report a size of 0 or none at all (-1), so the provider's size counts
            // only when positive: 5,000 bytes copied with a size of 0 passes, while a size of
            // 4,096 fails.
            if (copied != source.length() || (targetSize > 0 && targetSize != copied)) {
                throw new IllegalStateException("下载文件大小校验失败");
            }
            // The scan path is the Downloads directory plus the stored name, which may differ from
            // the source's name.
            scanPublicFile(context, downloadsDirectory() + "/" + name);
            return new JSONObject()
                    .put("ok", true)
                    .put("uri", target.toString())
                    .put("name", name)
                    .put("path", downloadsDirectory() + "/" + name)
                    .put("bytes", copied)
                    .toString();
        } catch (Exception error) {
            if (target != null) {
                try {
                    resolver.delete(target, null, null);
                } catch (Throwable ignored) {
                }
            }
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            return new JSONObject().put("ok", false).put("error", message).toString();
        }
    }

    /**
     * Byte-array twin of copyToDownloads that uses the caller's filename; it compares only a
     * positive provider size with the array length and does not call the media scanner.
     */
    @NonNull
    private String copyBytesToDownloads(@NonNull Context context,
                                        @NonNull byte[] content,
                                        @NonNull String filename,
                                        @NonNull String mimeType) throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new JSONObject()
                    .put("ok", false)
                    .put("error", "当前系统需要先选择公共文件夹")
                    .toString();
        }

        ContentResolver resolver = context.getContentResolver();
        Uri target = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                throw new IllegalStateException("系统无法创建下载文件");
            }
            long copied;
            try (OutputStream output = resolver.openOutputStream(target)) {
                if (output == null) {
                    throw new IllegalStateException("无法打开下载文件");
                }
                output.write(content);
                output.flush();
                copied = content.length;
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(target, ready, null, null);
            String name = INSTANCE.documentString(resolver, target, MediaStore.MediaColumns.DISPLAY_NAME);
            if (name == null) {
                name = filename;
            }
            long targetSize = INSTANCE.documentLong(resolver, target, MediaStore.MediaColumns.SIZE);
            if (targetSize > 0 && targetSize != copied) {
                throw new IllegalStateException("下载文件大小校验失败");
            }
            return new JSONObject()
                    .put("ok", true)
                    .put("uri", target.toString())
                    .put("name", name)
                    .put("path", downloadsDirectory() + "/" + name)
                    .put("bytes", copied)
                    .toString();
        } catch (Exception error) {
            if (target != null) {
                try {
                    resolver.delete(target, null, null);
                } catch (Throwable ignored) {
                }
            }
            String message = error.getMessage();
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            return new JSONObject().put("ok", false).put("error", message).toString();
        }
    }

    /**
     * For a tree id of the form "primary:<relative>", it maps straight to /storage/emulated/0,
     * e.g. "primary:Movies/Out" gives /storage/emulated/0/Movies/Out and "primary:" gives the root
     * itself. Other trees use the root document's display name, then the Uri's last path segment,
     * then the whole Uri string.
     */
    @NonNull
    private String displayPath(@NonNull Context context, @NonNull Uri tree) throws IOException, IllegalAccessException, InvocationTargetException {
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        if (treeId.startsWith("primary:")) {
            String value = treeId.substring("primary:".length());
            return value.isEmpty() ? "/storage/emulated/0" : "/storage/emulated/0/" + value;
        }
        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, treeId);
        String name = documentString(context.getContentResolver(), root, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        return name != null ? name : tree.getLastPathSegment() != null ? tree.getLastPathSegment() : tree.toString();
    }

    /**
     * Builds a filesystem path for media scanning, or returns null for trees that are not on the
     * primary volume.
     */
    @Nullable
    private String publicFilePath(@NonNull Uri tree, @NonNull String name) {
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        if (!treeId.startsWith("primary:")) {
            return null;
        }
        String relative = treeId.substring("primary:".length());
        // Strip leading and trailing slashes from the tree's relative folder.
        int start = 0;
        int end = relative.length();
        // For example, "/Movies/" becomes "Movies", which avoids doubled slashes at the joins
        // below.
        while (start < end && relative.charAt(start) == '/') {
            start++;
        }
        while (end > start && relative.charAt(end - 1) == '/') {
            end--;
        }
        relative = relative.substring(start, end);
        // The root comes from Environment, so "Movies" and "clip.mp4" give root +
        // "/Movies/clip.mp4", and an empty relative part puts the file directly under the root.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        return relative.isEmpty() ? root + "/" + name : root + "/" + relative + "/" + name;
    }

    /**
     * Asks the media scanner to index one path, with no MIME hint or callback; a null path or any
     * scanner error is ignored so that a finished copy still reports success.
     */
    private void scanPublicFile(@NonNull Context context, @Nullable String path) {
        if (path == null) {
            return;
        }
        try {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Queries one column of the single document row; returns -1 when the cursor is null, empty or
     * holds null, a value the size checks treat as unknown.
     */
    private long documentLong(@NonNull ContentResolver resolver, @NonNull Uri document, @NonNull String column)
            throws IOException, IllegalAccessException, InvocationTargetException {
        try (Cursor cursor = resolver.query(
                document,
                new String[]{column},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        }
        return -1L;
    }

    /**
     * Runs the same single-column query as documentLong but returns null in those cases, so
     * callers fall back to the requested name.
     */
    @Nullable
    private String documentString(@NonNull ContentResolver resolver, @NonNull Uri document, @NonNull String column)
            throws IOException, IllegalAccessException, InvocationTargetException {
        try (Cursor cursor = resolver.query(
                document,
                new String[]{column},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Absolute path of the public Downloads directory, used for the paths reported and scanned on
     * the MediaStore fallback.
     */
    @NonNull
    private String downloadsDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection. Any failure,
     * including the class or method being unavailable, returns an empty string, which
     * deviceInfoJson and romLabel treat as absent.
     */
    @NonNull
    private String systemProperty(@NonNull String key) {
        try {
            Class<?> type = Class.forName("android.os.SystemProperties");
            Object value = type.getMethod("get", String.class).invoke(null, key);
            return value instanceof String ? (String) value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tests property groups in a fixed order and returns the first non-empty one, prefixed with
     * that ROM's name, so a device that sets two groups gets the earlier label. The first and
     * fourth groups try a second key when the first is empty, and the second group appends its
     * version code in parentheses when one is present.
     */
    @NonNull
    private String romLabel(@NonNull Map<String, String> properties) {
        String hyperOs = romLabelValue(properties, "ro.mi.os.version.name");
        if (hyperOs.isEmpty()) {
            hyperOs = romLabelValue(properties, "ro.mi.os.version.incremental");
        }
        if (hyperOs.length() > 0) {
            return "HyperOS " + hyperOs;
        }
        String miui = romLabelValue(properties, "ro.miui.ui.version.name");
        if (miui.length() > 0) {
            String code = romLabelValue(properties, "ro.miui.ui.version.code");
            return code.length() > 0 ? "MIUI " + miui + " (" + code + ")" : "MIUI " + miui;
        }
        String emui = romLabelValue(properties, "ro.build.version.emui");
        if (emui.length() > 0) {
            return "EMUI " + emui;
        }
        String harmony = romLabelValue(properties, "ro.build.version.harmonyos");
        if (harmony.isEmpty()) {
            harmony = romLabelValue(properties, "hw_sc.build.os.version");
        }
        if (harmony.length() > 0) {
            return "HarmonyOS " + harmony;
        }
        String colorOs = romLabelValue(properties, "ro.build.version.opporom");
        if (colorOs.length() > 0) {
            return "ColorOS " + colorOs;
        }
        String realmeUi = romLabelValue(properties, "ro.build.version.realmeui");
        if (realmeUi.length() > 0) {
            return "realme UI " + realmeUi;
        }
        String originOs = romLabelValue(properties, "ro.vivo.os.version");
        if (originOs.length() > 0) {
            return "OriginOS/Funtouch " + originOs;
        }
        String oneUi = romLabelValue(properties, "ro.build.version.oneui");
        if (oneUi.length() > 0) {
            return "One UI " + oneUi;
        }
        String magicOs = romLabelValue(properties, "ro.build.version.magic");
        if (magicOs.length() > 0) {
            return "MagicOS " + magicOs;
        }
        String oxygenOs = romLabelValue(properties, "ro.build.version.oxygenos");
        if (oxygenOs.length() > 0) {
            return "OxygenOS " + oxygenOs;
        }
        // The last group falls back to the build display id only when that id contains the ROM's
        // name, compared in lowercase, so ordinary display ids do not produce a false label.
        String flyme = romLabelValue(properties, "ro.build.flyme.version");
        if (flyme.isEmpty()) {
            flyme = romLabelValue(properties, "ro.build.display.id");
            if (!flyme.toLowerCase(Locale.ROOT).contains("flyme")) {
                flyme = "";
            }
        }
        if (flyme.length() > 0) {
            return "Flyme " + flyme;
        }
        // Reached only when every group is empty; the label says the ROM was not recognized.
        return "未识别（可能为原生 Android）";
    }

    /**
     * Maps a missing key to "", so romLabel only needs emptiness tests.
     */
    private static String romLabelValue(Map<String, String> properties, String key) {
        String value = properties.get(key);
        return value == null ? "" : value;
    }

    /**
     * Copies in 8 KiB chunks until read returns -1 and returns the total written; a 20,000-byte
     * file typically takes reads of 8,192, 8,192 and 3,616 bytes. Neither stream is flushed or
     * closed here, so callers do both.
     */
    private static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0L;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }

    // Passes a checked exception through without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
