/*
 * Two static helpers with no shared state: one turns a File into a Uri that another app can open,
 * and the other finds a MIME type from the name's extension.
 */
package com.valterix.tools;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Uri and MIME type for sharing a local file.
 */
public class ShareUtil {

    /**
     * A content Uri from the app's FileProvider from Android 7.0 on, a file Uri before.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority must match the provider declared in the manifest, and the file must
            // lie in a path its configuration allows; otherwise getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(context, "com.melrozo.xjzshou", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The MIME type for the file's extension, e.g. "video/mp4" for ".mp4"; null when unknown.
     */
    public static String getFileType(String path) {
        // The last dot anywhere in the path counts, so in "a.b/c" the text "b/c" is looked up and
        // no type is found.
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lower-cased because the map is keyed by lower-case extensions, so "CLIP.MP4" still finds
        // video/mp4.
        String extension = path.substring(dot + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
