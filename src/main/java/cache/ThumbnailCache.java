package cache;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** Remembers which local files have a loaded thumbnail (in memory). */
public class ThumbnailCache {
    private static final Map<String, String> CACHE = new HashMap<>();

    public static String getCacheKey(String uri) {
        return "thumb:" + uri;
    }

    public static synchronized boolean isCached(Uri uri) {
        return CACHE.containsKey(getCacheKey(uri.toString()));
    }

    public static synchronized void cache(String key, String value) {
        CACHE.put(key, value);
    }
}
