/*
 * Static helpers for the album: applying a locale to a context's resources, formatting a duration
 * given in milliseconds, and classifying a file by its extension.
 */
package com.melrozo.xjzshou.album.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Helpers of the album module.
 */
public class AlbumUtils {

    /**
     * Makes the context's resources use the given language.
     */
    public static void applyLanguageForContext(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Changes the Configuration object the resources return, then pushes it back with the
        // current display metrics, so resources loaded afterwards use the locale.
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Milliseconds as "mm:ss", or "HH:mm:ss" from one hour on; 90000 gives "01:30".
     */
    public static String convertDuration(long duration) {
        // Integer division drops the leftover milliseconds: 3725999 ms gives 3725 s, which is 1 h,
        // 2 min and 5 s, printed as "01:02:05".
        long seconds = duration / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Media type by file name: 1 photo (jpg, jpeg, png), 2 video (mp4, mov, 3gp, avi, mkv), 0 other.
     */
    public static int getMediaType(String path) {
        String name = path.toLowerCase(Locale.US);
        // The query is cut at '?' after lower-casing, so "a.JPG?x=1" is tested as "a.jpg" and
        // returns 1.
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
            return 1;
        }
        if (name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".3gp") || name.endsWith(".avi") || name.endsWith(".mkv")) {
            return 2;
        }
        return 0;
    }
}
