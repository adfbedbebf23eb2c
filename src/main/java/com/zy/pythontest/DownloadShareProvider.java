/*
 * Resolves content Uris to files in the directory from AppUtils.getDownloadDir, using the last
 * path segment alone. openFile and query both depend on that lookup, while getType works from the
 * file extension and never touches the disk.
 */
package com.zy.pythontest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.ui.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import kotlin.text.StringsKt;

/**
 * App 下载完成后只读暴露给系统分享面板的内容提供者。
 */
public final class DownloadShareProvider extends ContentProvider {
    /**
     * Returns null when the segment is null or empty, contains '/' or '..', there is no context or
     * directory, or the name is not an existing regular file. This limits lookups to direct
     * children of the directory: a segment clip.mp4 maps to clip.mp4 there, while a decoded
     * ../data is refused.
     */
    public final File getFileForUri(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            int length = lastPathSegment.length();
            if (length != 0) {
                if (lastPathSegment.indexOf('/', 0) < 0 && !StringsKt.contains(lastPathSegment, "..", false)) {
                    Context context = getContext();
                    if (context == null) {
                        return null;
                    }
                    File downloadDir = AppUtils.getDownloadDir(context);
                    if (downloadDir == null) {
                        return null;
                    }
                    File file = new File(downloadDir, lastPathSegment);
                    if (file.isFile()) {
                        return file;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Writes are not supported: delete and update report 0 rows, and insert returns null.
     */
    @Override
    public final int delete(Uri uri, String str, String[] strArr) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        String lastPathSegment = uri.getLastPathSegment();
        String lowerCase = StringsKt.substringAfterLast(lastPathSegment != null ? lastPathSegment : "", '.', "").toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        switch (lowerCase) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "heif":
                return "image/heif";
            case "heic":
                return "image/heic";
            case "mp4":
            case "m4v":
                return "video/mp4";
            case "mov":
                return "video/quicktime";
            case "webm":
                return "video/webm";
            default:
                return "application/octet-stream";
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(mode, "mode");
        // An unknown, refused or missing file surfaces as FileNotFoundException carrying the Uri
        // text.
        File fileForUri = getFileForUri(uri);
        if (fileForUri != null) {
            // The requested mode is ignored, so files are always opened read-only.
            ParcelFileDescriptor open = ParcelFileDescriptor.open(fileForUri, ParcelFileDescriptor.MODE_READ_ONLY);
            Intrinsics.checkNotNullExpressionValue(open, "open(...)");
            return open;
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        File fileForUri = getFileForUri(uri);
        // A Uri that does not resolve yields no cursor rather than an empty one.
        if (fileForUri == null) {
            return null;
        }
        // A null projection defaults to the OpenableColumns display name and size.
        if (projection == null) {
            projection = new String[]{"_display_name", "_size"};
        }
        // Builds one row whose values follow the requested column order. Any other column gets
        // null, so a caller asking for extra columns still gets a row of the right width.
        MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder newRow = matrixCursor.newRow();
        int length = projection.length;
        for (int i = 0; i < length; i++) {
            String column = projection[i];
            if (Intrinsics.areEqual(column, "_display_name")) {
                newRow.add(fileForUri.getName());
            } else if (Intrinsics.areEqual(column, "_size")) {
                newRow.add(Long.valueOf(fileForUri.length()));
            } else {
                newRow.add(null);
            }
        }
        return matrixCursor;
    }

    @Override
    public final int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }
}
