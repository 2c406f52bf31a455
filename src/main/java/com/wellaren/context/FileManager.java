package com.wellaren.context;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

/** The app's download folder and the names of the files saved there. */
public class FileManager {
    private final Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and the folder is then
     * named "Download" with no parent.
     */
    public File getDownloadDirectory() {
        return new File(context.getExternalFilesDir(null), Environment.DIRECTORY_DOWNLOADS);
    }

    public void createDownloadDirectory() {
        // The boolean that mkdirs returns is ignored, so a folder that could not be made is only
        // noticed when writing.
        getDownloadDirectory().mkdirs();
    }

    public Uri getDownloadUri(String fileName) {
        return Uri.fromFile(new File(getDownloadDirectory(), fileName));
    }

    /** The title, or else the last part of the URL, with the extension of the MIME type when it has none. */
    public String getDownloadFileName(String title, String url, String mimeType) {
        String name = title;
        if (name == null || name.isEmpty()) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "download";
        }
        // Characters that file systems reject are replaced, so a title can't name a sub-folder;
        // for example "a/b:c" becomes "a_b_c".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        String extension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        // Any dot counts as an extension: "v1.2 notes" gets nothing appended.
        if (extension != null && !name.contains(".")) {
            name = name + "." + extension;
        }
        return name;
    }
}
