/*
 * Reduces a URL to its scheme and authority, dropping path, query and fragment.
 */
package app.common;

import android.net.Uri;

/** The "scheme://host[:port]" part of a URL. */
public class BaseUrlResolver {
    public static String getBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Relative or unparseable input such as "/topic/5" has no scheme or authority and gives
        // null.
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getAuthority();
    }
}
