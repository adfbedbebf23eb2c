/*
 * A header-decoded callback for ImageDecoder. It forwards the decoder, image info and source to
 * configureSrgb when mode is 0, and to configureSrgbAlt for any other mode.
 */
package app.ui;

import android.graphics.ImageDecoder;

import com.zy.pythontest.ImageTranscoder;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int mode;

    public ImageHeaderListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        switch (this.mode) {
            case 0:
                ImageTranscoder.configureSrgb(imageDecoder, imageInfo, source);
                return;
            default:
                ImageTranscoder.configureSrgbAlt(imageDecoder, imageInfo, source);
                return;
        }
    }
}
