/*
 * Chooses a dark or a white foreground for a background colour, given as an int or as a string
 * Color.parseColor accepts.
 */
package util;

import android.graphics.Color;

/** Contrast colour (white or dark) for a background colour. */
public class ColorUtils {
    public static final int DARK = 0xFF212121;

    public static int getContrastColor(String hexColor) {
        return getContrastColor(Color.parseColor(hexColor));
    }

    public static int getContrastColor(int color) {
        // The weights sum to 1, so luminance runs 0 to 1; yellow (255,255,0) gives 0.886 > 0.6,
        // hence DARK, and pure blue gives 0.114, hence white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.6 ? DARK : Color.WHITE;
    }
}
