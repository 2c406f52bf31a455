/*
 * Tints a menu item's icon with a colour from the given resource, and does nothing when the item
 * or its icon is null.
 */
package helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/** Tints a menu item's icon with a colour resource. */
public class IconTinter {
    public static void tint(Context context, MenuItem item, int colorRes) {
        if (item == null || item.getIcon() == null) {
            return;
        }
        // mutate gives the icon its own state, so the tint does not spread to other uses of the
        // same drawable; the wrapped result is set back on the item.
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
