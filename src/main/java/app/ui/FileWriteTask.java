/*
 * Runnable that writes to a content Uri: kind 0 copies the File in payload through
 * PublicStorage.copyFile, and any other kind writes payload as a String through
 * PublicStorage.writeString.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import com.zy.pythontest.PublicStorage;

import java.io.File;

public final class FileWriteTask implements Runnable {
    public final int kind;
    public final Context context;
    public final Uri uri;
    public final Object payload;

    public FileWriteTask(Context context, Uri uri, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.uri = uri;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // payload must match the kind, or the cast throws ClassCastException.
                PublicStorage.copyFile(context, uri, (File) payload);
                return;
            default:
                PublicStorage.writeString(context, uri, (String) payload);
                return;
        }
    }
}
