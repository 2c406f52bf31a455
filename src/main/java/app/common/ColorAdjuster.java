package app.common;

import android.graphics.Color;

/** Darkens a colour by a factor (0 = unchanged, 1 = black). */
public class ColorAdjuster {
    public static int darken(int color, double factor) {
        double keep = 1 - factor;
        // Alpha is kept, and channels truncate: 255 at factor 0.5 gives 127.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }
}
