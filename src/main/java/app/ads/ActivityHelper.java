/*
 * Paints the window's root view white or, when the application's theme manager reports a dark
 * theme, the dark background colour. A null activity is ignored.
 */
package app.ads;

import android.app.Activity;
import android.graphics.Color;

import com.wellaren.context.ApplicationContext;

/** Applies the app's theme to a screen when it resumes. */
public class ActivityHelper {
    public static void applyTheme(Activity activity) {
        if (activity == null) {
            return;
        }
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        activity.getWindow().getDecorView().setBackgroundColor(
                app.themeManager.isDarkTheme() ? 0xFF121212 : Color.WHITE);
    }
}
