/*
 * Thin wrappers over File.renameTo and File.delete that return their boolean result instead of
 * throwing.
 */
package com.valterix.tools;

import java.io.File;

/**
 * Single-file rename and delete.
 */
public class FileUtil {

    /**
     * Renames file to newName in the same folder, replacing a file of that name.
     */
    public static boolean renameTo(File file, String newName) {
        // getParentFile is null for a bare name, and the new name then resolves against the
        // working directory.
        return file.renameTo(new File(file.getParentFile(), newName));
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
