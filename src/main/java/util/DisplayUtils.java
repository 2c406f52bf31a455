/*
 * Converts dp and sp sizes to whole pixels through the display metrics of the given context.
 */
package util;

import android.content.Context;
import android.util.TypedValue;

/** Converts dp and sp to pixels. */
public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 1 dp at density 2.625
        // gives 3.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int spToPixels(Context context, float sp) {
        // Sp also scales with the user's font size setting, not only with screen density.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }
}
