/*
 * Decodes an image from a file or a byte array, flattens any alpha onto white, and encodes the
 * result as JPEG. toJpeg writes it to a target file and toJpegBytes returns the bytes. Both follow
 * the same steps: validate the input, decode with ImageDecoder on Android 9 and later or
 * BitmapFactory before that, composite, and compress at the quality from AppUtils.clampPercent.
 * Every bitmap they create is recycled in finally. The static entry points reach the private
 * helpers through INSTANCE.
 */
package com.zy.pythontest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.os.Build;

import app.ui.AppUtils;
import app.ui.ColorSpaceHelper;
import app.ui.ImageDecoderHelper;
import app.ui.ImageHeaderListener;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

/**
 * 将下载的图片转码为 JPEG；带透明通道的图片先合成到白底上。
 */
public final class ImageTranscoder {
    public static final ImageTranscoder INSTANCE = new ImageTranscoder();

    private ImageTranscoder() {
    }

    /**
     * These public decoder-setup entry points forward to the private helpers, which apply
     * identical settings.
     */
    public static void configureSrgbAlt(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        decodeSrgbAlt(imageDecoder, imageInfo, source);
    }

    public static void configureSrgb(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        decodeSrgb(imageDecoder, imageInfo, source);
    }

    private final Bitmap compositeOnWhite(Bitmap bitmap) {
        // JPEG stores no alpha, so the image is drawn over opaque white on a
        // same-size ARGB_8888 bitmap.
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        return createBitmap;
    }

    private final Bitmap decode(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source createSource = ImageDecoder.createSource(file);
            Intrinsics.checkNotNullExpressionValue(createSource, "createSource(...)");
            // On Android 9 and later, ImageDecoder reads the file with ImageHeaderListener(1) as
            // its header listener, and decode failures surface as IOException from decodeBitmap.
            Bitmap decodeBitmap = ImageDecoder.decodeBitmap(createSource, new ImageHeaderListener(1));
            Intrinsics.checkNotNullExpressionValue(decodeBitmap, "decodeBitmap(...)");
            return decodeBitmap;
        }
        // Older systems use BitmapFactory, which returns null instead of throwing for data it
        // cannot decode, hence the explicit IllegalStateException.
        Bitmap decodeFile = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (decodeFile != null) {
            return decodeFile;
        }
        throw new IllegalStateException("当前系统不支持该图片格式");
    }

    /**
     * Has the shape of ImageDecoder's header-decoded callback. It sets sRGB as the target color
     * space and passes the decoder to ImageDecoderHelper.useSoftwareAllocator.
     */
    private static final void decodeSrgb(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        Intrinsics.checkNotNullParameter(imageDecoder, "decoder");
        Intrinsics.checkNotNullParameter(imageInfo, "<unused var>");
        Intrinsics.checkNotNullParameter(source, "<unused var>");
        imageDecoder.setTargetColorSpace(ColorSpaceHelper.srgb());
        ImageDecoderHelper.useSoftwareAllocator(imageDecoder);
    }

    private static final void decodeSrgbAlt(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        Intrinsics.checkNotNullParameter(imageDecoder, "decoder");
        Intrinsics.checkNotNullParameter(imageInfo, "<unused var>");
        Intrinsics.checkNotNullParameter(source, "<unused var>");
        imageDecoder.setTargetColorSpace(ColorSpaceHelper.srgb());
        ImageDecoderHelper.useSoftwareAllocator(imageDecoder);
    }

    public static final void toJpeg(String sourcePath, String targetPath, int quality) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Intrinsics.checkNotNullParameter(sourcePath, "sourcePath");
        Intrinsics.checkNotNullParameter(targetPath, "targetPath");
        File file = new File(sourcePath);
        // A missing path or a directory is rejected with IllegalArgumentException before any
        // decoding.
        if (!file.isFile()) {
            throw new IllegalArgumentException("源图片不存在");
        }
        ImageTranscoder imageTranscoder = INSTANCE;
        Bitmap decode = imageTranscoder.decode(file);
        // Only bitmaps with alpha are copied onto white; opaque ones are encoded directly, which
        // avoids a second full-size bitmap.
        Bitmap compositeOnWhite = decode.hasAlpha() ? imageTranscoder.compositeOnWhite(decode) : decode;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(targetPath));
            try {
                // compress returns false rather than throwing when encoding fails, so that case
                // becomes an IllegalStateException. The stream is then passed to
                // AppUtils.closeQuietly with the error before it propagates.
                if (!compositeOnWhite.compress(Bitmap.CompressFormat.JPEG, AppUtils.clampPercent(quality), fileOutputStream)) {
                    throw new IllegalStateException("JPEG 编码失败");
                }
            } catch (Throwable th) {
                AppUtils.closeQuietly(fileOutputStream, th);
                throw th;
            }
            fileOutputStream.close();
        } finally {
            // The composite is recycled only when it is a separate bitmap. When no alpha was
            // present, both names point to one bitmap, which is recycled once below.
            if (compositeOnWhite != decode) {
                compositeOnWhite.recycle();
            }
            decode.recycle();
        }
    }

    public static final byte[] toJpegBytes(byte[] source, int quality) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Intrinsics.checkNotNullParameter(source, "source");
        // An empty array fails fast with IllegalArgumentException instead of reaching the decoder.
        if (source.length == 0) {
            throw new IllegalArgumentException("源图片为空");
        }
        ImageTranscoder imageTranscoder = INSTANCE;
        Bitmap decode = imageTranscoder.decode(source);
        Bitmap compositeOnWhite = decode.hasAlpha() ? imageTranscoder.compositeOnWhite(decode) : decode;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] byteArray;
            try {
                if (!compositeOnWhite.compress(Bitmap.CompressFormat.JPEG, AppUtils.clampPercent(quality), byteArrayOutputStream)) {
                    throw new IllegalStateException("JPEG 编码失败");
                }
                byteArray = byteArrayOutputStream.toByteArray();
            } catch (Throwable th) {
                AppUtils.closeQuietly(byteArrayOutputStream, th);
                throw th;
            }
            byteArrayOutputStream.close();
            Intrinsics.checkNotNullExpressionValue(byteArray, "use(...)");
            return byteArray;
        } finally {
            if (compositeOnWhite != decode) {
                compositeOnWhite.recycle();
            }
            decode.recycle();
        }
    }

    private final Bitmap decode(byte[] bArr) throws IOException {
        // Follows the same version split as the file overload, but ImageDecoder reads a ByteBuffer
        // that wraps the array without copying it, with ImageHeaderListener(0) as its header
        // listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
            if (decodeByteArray != null) {
                return decodeByteArray;
            }
            throw new IllegalStateException("当前系统不支持该图片格式");
        }
        ImageDecoder.Source createSource = ImageDecoder.createSource(ByteBuffer.wrap(bArr));
        Intrinsics.checkNotNullExpressionValue(createSource, "createSource(...)");
        Bitmap decodeBitmap = ImageDecoder.decodeBitmap(createSource, new ImageHeaderListener(0));
        Intrinsics.checkNotNullExpressionValue(decodeBitmap, "decodeBitmap(...)");
        return decodeBitmap;
    }
}
