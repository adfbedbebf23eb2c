/*
 * Stands in for the system MediaStore and external-storage documents providers during tests.
 * register points both at folders under a given root and installs them with Robolectric under the
 * real authorities, so app code resolving those URIs reads and writes plain files. Media keeps
 * rows in memory and stores each row's bytes in a file named by its id. Documents maps a document
 * id "primary:<path>" to root/<path> and serves only call, query and openFile. Both roots are
 * static, so the latest register call decides where every instance works.
 */
package com.zy.pythontest;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** The system's MediaStore downloads and external-storage documents, as test providers over temp folders. */
final class FakeProviders {
    private FakeProviders() {
    }

    /**
     * Creates media/ and documents/Movies/ under root so the Movies tree tests pick has a backing
     * folder, then returns the documents root for checks on written files.
     */
    static File register(File root) {
        Media.root = new File(root, "media");
        Media.root.mkdirs();
        Documents.root = new File(root, "documents");
        new File(Documents.root, "Movies").mkdirs();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        return Documents.root;
    }

    /** Rows of MediaStore.Downloads, each backed by a file named by its id. */
    public static final class Media extends ContentProvider {
        /**
         * Shared by all Media instances and set by register.
         */
        static File root;
        /**
         * Keyed by the id that insert hands out; values are copies, so later changes by the caller
         * don't alter a row.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the row count plus one: the first insert gives 1, the second 2.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The last path segment is the id appended by insert, so row 7's bytes live in root/7;
            // the mode string such as "w" or "r" is converted to open flags.
            return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Serves single-row URIs ending in an id: SIZE is the backing file's current length,
            // any other column comes from the stored values, null if never set.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = projection[i].equals(MediaStore.MediaColumns.SIZE)
                        ? new File(root, uri.getLastPathSegment()).length() : row.get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the existing row and reports one row changed.
            rows.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes the backing file first, then reports 1 only if a row existed.
            new File(root, uri.getLastPathSegment()).delete();
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Documents "primary:<path>" over files under root, answering DocumentsContract's calls. */
    public static final class Documents extends ContentProvider {
        static File root;

        private static File file(Uri uri) {
            // Strips the "primary:" prefix from the document id, so primary:Movies/cat.png maps to
            // root/Movies/cat.png.
            return new File(root, DocumentsContract.getDocumentId(uri).substring("primary:".length()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Handles DocumentsContract's provider calls. android:deleteDocument removes the file. Any
         * other method is treated as document creation: an empty file named by the display name is
         * made under the parent and its URI returned in EXTRA_URI, and the MIME type is ignored.
         * For parent primary:Movies and name cat.png the new id is primary:Movies/cat.png.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            if (method.equals("android:deleteDocument")) {
                file(uri).delete();
                return new Bundle();
            }
            String id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            // Built on the parent's tree, so file() resolves it like any other document URI.
            Uri created = DocumentsContract.buildDocumentUriUsingTree(uri, id);
            try {
                file(created).createNewFile();
            } catch (IOException e) {
                // ContentProvider.call declares no checked exceptions, so a creation failure is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, created);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Only size and display name are filled; every other requested column is null.
                values[i] = projection[i].equals(Document.COLUMN_SIZE) ? (Object) file.length()
                        : projection[i].equals(Document.COLUMN_DISPLAY_NAME) ? file.getName() : null;
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * insert, update and delete do nothing here; documents are created and removed through
         * call.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
