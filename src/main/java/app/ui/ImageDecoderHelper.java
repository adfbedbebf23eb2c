package app.ui;

import android.graphics.ImageDecoder;

/*
 * Allocator 1 is ImageDecoder.ALLOCATOR_SOFTWARE.
 */
public abstract class ImageDecoderHelper {
    public static void useSoftwareAllocator(final ImageDecoder imageDecoder) {
        imageDecoder.setAllocator(1);
    }
}
