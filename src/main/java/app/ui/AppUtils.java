/*
 * Static helpers for UTF-8 file I/O, a fatal stop screen and named background threads. The text
 * readers and writers close their stream in one of two ways. If the work fails, they close it
 * through closeQuietly, which adds any close error to the original exception as suppressed, and
 * then rethrow the original. If the work succeeds, they close the stream normally afterwards.
 * appendText and writeText pass their text to writeChunked, which encodes large strings piece by
 * piece. showStoppedScreen replaces the activity's view and ends the process four seconds later
 * through DelayedAction.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.functions.Function0;

public abstract class AppUtils {
    // Closes the resource; a failure while closing is attached to the pending exception instead of replacing it.
    public static final void closeQuietly(Closeable closeable, Throwable cause) throws IOException, IllegalAccessException,
            InvocationTargetException {
        // A null resource is ignored and nothing is thrown.
        if (closeable != null) {
            // With no pending exception there is nothing to attach to, so a close() error
            // propagates to the caller as is.
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeError) {
                kotlin.ExceptionsKt.addSuppressed(cause, closeError);
            }
        }
    }

    /**
     * Resolves files/downloader/downloads under the app's private storage in canonical form. The
     * directories are not created here, and a canonicalization error gives null instead of
     * throwing.
     */
    public static File getDownloadDir(Context context) {
        Object obj;
        try {
            obj = new File(new File(context.getFilesDir(), "downloader"), "downloads").getCanonicalFile();
        } catch (Throwable th) {
            obj = new kotlin.Result.Failure(th);
        }
        // The failure wrapper marks a caught error, so this step turns it into a null return.
        return (File) (obj instanceof kotlin.Result.Failure ? null : obj);
    }

    /**
     * Bounds the value to 1..100: 0 or -5 gives 1, 150 gives 100, and 42 stays 42.
     */
    public static int clampPercent(int percent) {
        if (percent < 1) {
            return 1;
        }
        return percent > 100 ? 100 : percent;
    }

    /**
     * Copies in 8 KB steps until read returns -1 and returns the total byte count. Neither stream
     * is closed here.
     */
    public static long copyStream(FileInputStream fileInputStream, OutputStream outputStream) throws IOException {
        byte[] bArr = new byte[8192];
        long j = 0;
        int i = fileInputStream.read(bArr);
        while (i >= 0) {
            outputStream.write(bArr, 0, i);
            j += i;
            i = fileInputStream.read(bArr);
        }
        return j;
    }

    public static void appendText(File file, String text) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Charset charset = kotlin.text.Charsets.UTF_8;
        // true opens the file in append mode, so new text goes after the existing content.
        FileOutputStream fileOutputStream = new FileOutputStream(file, true);
        try {
            writeChunked(fileOutputStream, text, charset);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                closeQuietly(fileOutputStream, th);
            }
        }
        // Reached only on success, because the failure path has already closed the stream and
        // rethrown.
        fileOutputStream.close();
    }

    /**
     * Returns every line of the UTF-8 file without its terminator. An empty file gives an empty
     * list.
     */
    public static ArrayList readLines(File file) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Charset charset = kotlin.text.Charsets.UTF_8;
        ArrayList arrayList = new ArrayList();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            Iterator it = kotlin.io.TextStreamsKt.lineSequence(bufferedReader).iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                arrayList.add(str);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                closeQuietly(bufferedReader, th);
            }
        }
        bufferedReader.close();
        return arrayList;
    }

    /**
     * Reads until end of stream and returns everything as one string. The caller owns the reader
     * and must close it.
     */
    public static final String readText(Reader reader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] cArr = new char[8192];
        int i = reader.read(cArr);
        while (i >= 0) {
            stringWriter.write(cArr, 0, i);
            i = reader.read(cArr);
        }
        String stringWriter2 = stringWriter.toString();
        return stringWriter2;
    }

    public static String readFileText(File file) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Charset charset = kotlin.text.Charsets.UTF_8;
        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), charset);
        String readText;
        try {
            readText = readText(inputStreamReader);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                closeQuietly(inputStreamReader, th);
            }
        }
        inputStreamReader.close();
        return readText;
    }

    public static void showStoppedScreen(Activity activity, String message) {
        // Converts 28 dp to pixels: at density 2.0 this is 56 px. The second text view gets half
        // of that as top padding.
        int padding = (int) (28 * activity.getResources().getDisplayMetrics().density);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundColor(Color.parseColor("#090D16"));
        linearLayout.setPadding(padding, padding, padding, padding);
        TextView textView = new TextView(activity);
        textView.setText("应用已停止运行");
        textView.setTextSize(20.0f);
        textView.setTextColor(Color.parseColor("#FCA5A5"));
        textView.setGravity(Gravity.CENTER);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(activity);
        textView2.setText(message);
        textView2.setTextSize(15.0f);
        textView2.setTextColor(Color.parseColor("#9CA3AF"));
        textView2.setGravity(Gravity.CENTER);
        textView2.setPadding(0, padding / 2, 0, 0);
        linearLayout.addView(textView2);
        activity.setContentView(linearLayout);
        // After 4000 ms on the main looper, DelayedAction mode 0 finishes the task's activities
        // and kills this process, so this screen is the last thing shown.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(activity, 0), 4000L);
    }

    // Bit 2 of the flags keeps the thread from being a daemon.
    public static Thread startThread(String name, Function0 block, int flags) {
        // Example: ClickHandler passes 23, binary 10111, which has bit value 2 set, so that thread
        // is not a daemon. A flags value of 0 gives a daemon.
        boolean daemon = (flags & 2) == 0;
        // The thread is created unstarted because setDaemon throws once a thread has started, and
        // the name must also be set first.
        Thread namedThread = kotlin.concurrent.ThreadsKt.thread(false, false, null, null, -1, block);
        if (daemon) {
            namedThread.setDaemon(true);
        }
        namedThread.setName(name);
        namedThread.start();
        return namedThread;
    }

    public static void writeText(File file, String text) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Charset charset = kotlin.text.Charsets.UTF_8;
        // Without the append flag, any existing content is truncated before writing.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            writeChunked(fileOutputStream, text, charset);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                closeQuietly(fileOutputStream, th);
            }
        }
        fileOutputStream.close();
    }

    // Large strings are encoded in 8192-char chunks; a dangling char is carried over to the next chunk.
    public static final void writeChunked(FileOutputStream fileOutputStream, String str, Charset charset)
            throws IOException {
        // Strings under 16384 chars are encoded in a single call. Only longer ones take the
        // chunked path below.
        if (str.length() < 16384) {
            byte[] bytes3 = str.getBytes(charset);
            fileOutputStream.write(bytes3);
            return;
        }
        // Malformed or unmappable input is replaced, not thrown, so encoding a chunk cannot fail
        // on bad characters.
        CharsetEncoder onUnmappableCharacter = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer allocate = CharBuffer.allocate(8192);
        // The output buffer fits the worst case for a full char buffer. For UTF-8, maxBytesPerChar
        // is 3.0, giving 24576 bytes.
        ByteBuffer allocate2 = ByteBuffer.allocate(((int) Math.ceil(onUnmappableCharacter.maxBytesPerChar())) * 8192);
        int i = 0;
        int i2 = 0;
        // i is the next unread index in str. i2 is the number of chars already held at the start
        // of the char buffer, either 0 or one carried char.
        while (i < str.length()) {
            // Example for 20000 chars: the first pass copies [0,8192). If one char stays
            // unconsumed, the next pass copies only 8191 new chars after it, so the buffer never
            // exceeds 8192.
            int min = Math.min(8192 - i2, str.length() - i);
            int i3 = min + i;
            char[] array = allocate.array();
            str.getChars(i, i3, array, i2);
            ((Buffer) allocate).limit(i2 + min);
            i2 = 1;
            // endOfInput is true only for the last piece, so the encoder may hold back a trailing
            // char on earlier pieces. Any result other than underflow stops with
            // IllegalStateException.
            if (!onUnmappableCharacter.encode(allocate, allocate2, i3 == str.length()).isUnderflow()) {
                throw new IllegalStateException("Check failed.");
            }
            fileOutputStream.write(allocate2.array(), 0, allocate2.position());
            // An unconsumed char, such as the first half of a surrogate pair split at the chunk
            // edge, is moved to index 0, and i2 stays 1 so the next copy lands after it.
            if (allocate.position() != allocate.limit()) {
                allocate.put(0, allocate.get());
            } else {
                i2 = 0;
            }
            ((Buffer) allocate).clear();
            ((Buffer) allocate2).clear();
            i = i3;
        }
    }
}
