/*
 * Picks the largest binary unit not above the size and prints two decimals with Locale.US, so 1536
 * gives "1.50 KB" with a point in every locale; negative sizes fall into the byte branch.
 */
package com.valterix.utils;

import java.util.Locale;

/**
 * A byte count as text: "512 B", "1.50 KB", "2.00 MB", "1.10 GB".
 */
public class FormatFileSizeUtil {

    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2f KB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2f MB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2f GB", size / (1024.0 * 1024 * 1024));
    }
}
