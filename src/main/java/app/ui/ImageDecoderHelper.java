/*
 * Forces an ImageDecoder to allocate decoded bitmaps in software memory rather than hardware
 * memory.
 */
package app.ui;

import android.graphics.ImageDecoder;

public abstract class ImageDecoderHelper {
    public static void useSoftwareAllocator(final ImageDecoder imageDecoder) {
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
