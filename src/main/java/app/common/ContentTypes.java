/*
 * Finds a URL's MIME type from its extension: first in a fixed table, then in the platform's
 * extension map.
 */
package app.common;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME type of a URL, from its file extension (null when unknown). */
public class ContentTypes {
    /**
     * Keys are lower-case extensions, and this table wins over the platform map.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("m4a", "audio/mp4");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("wav", "audio/x-wav");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("3gp", "video/3gpp");
        TYPES.put("webm", "video/webm");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("pdf", "application/pdf");
        TYPES.put("zip", "application/zip");
        TYPES.put("txt", "text/plain");
    }

    public static String getMimeType(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        // The query string is cut off first, so "a.mp3?x=1" yields the extension "mp3".
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        // The US locale keeps lower-casing independent of the device language, so "PNG" matches
        // "png".
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        String type = TYPES.get(extension);
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
