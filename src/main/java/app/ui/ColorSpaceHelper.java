package app.ui;

import android.graphics.ColorSpace;

/*
 * Returns the standard sRGB color space.
 */
public abstract class ColorSpaceHelper {
    public static ColorSpace srgb() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }
}
