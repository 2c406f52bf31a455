package app.common;

import android.content.Context;

/** Display name of a module: its name in the app's data file (the app has no translations of it). */
public class ModuleNames {
    public static String getDisplayName(Context context, String moduleName) {
        // context is unused; the name comes back as given, null included.
        return moduleName;
    }
}
