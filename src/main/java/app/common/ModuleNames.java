package app.common;

import android.content.Context;

import java.util.Locale;

/** Display name of a module: the string resource "module_<name>" when there is one, else the name. */
public class ModuleNames {
    public static String getDisplayName(Context context, String moduleName) {
        int id = context.getResources().getIdentifier("module_" + moduleName.toLowerCase(Locale.US), "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : moduleName;
    }
}
