package com.wellaren.context;

import android.net.Uri;

/** The full-size image of a thumbnail link ("name_thumb.jpg" is the thumbnail of "name.jpg"). */
public class LinkResolver {
    public Uri resolveAltImageUri(Uri uri) {
        String link = uri.toString();
        // Every "_thumb." in the link is replaced, and null means the link is not a thumbnail.
        return link.contains("_thumb.") ? Uri.parse(link.replace("_thumb.", ".")) : null;
    }
}
