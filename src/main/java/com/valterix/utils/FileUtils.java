/*
 * Static helpers over java.io and the Android content resolver, with no shared state. The
 * stream-based helpers meet in copy(). readTextFile drains a file into memory through it. Both zip
 * entry points open a stream and hand it to unZip, which writes out each entry through copy, and
 * the entry point closes the stream afterwards. The delete helpers return nothing and do not check
 * File.delete results; only the media delete also touches the MediaStore, after the file.
 */
package com.valterix.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: text reading, folder checks, recursive delete, unzipping, and deleting media
 * files together with their MediaStore entries.
 */
public class FileUtils {

    /**
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String readTextFile(File file) {
        // A missing or unreadable file throws FileNotFoundException, which is an IOException, so
        // it also ends in the null return.
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is held in memory before decoding, so the bytes of a multi-byte
            // character are never split between reads.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when the folder is missing or holds nothing.
     */
    public static boolean isDirectoryEmpty(String path) {
        // list() gives null for a missing path, for a plain file and on an I/O error, so all of
        // these count as empty.
        String[] names = new File(path).list();
        return names == null || names.length == 0;
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // listFiles() is null for a plain file, which ends the recursion; children go first
        // because a folder that still holds anything is not deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Unpacks the zip in raw resource rawId into outPath.
     */
    public static void unZipRaw(Context context, int rawId, String outPath) throws IOException {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            unZip(in, outPath);
        }
    }

    /**
     * Unpacks the zip file zipFileString into outPathString.
     */
    public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        try (InputStream in = new FileInputStream(zipFileString)) {
            unZip(in, outPathString);
        }
    }

    /**
     * Neither this method nor copy closes the ZipInputStream; the caller's try block closes the
     * underlying stream.
     */
    private static void unZip(InputStream in, String outPath) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            File target = new File(outPath, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                // A zip may list a file without a separate entry for its folder, so the parent
                // folders are made here.
                target.getParentFile().mkdirs();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    // copy stops at -1, which ZipInputStream returns at the end of the current
                    // entry, not at the end of the whole zip.
                    copy(zip, out);
                }
            }
            zip.closeEntry();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the len bytes of each read are written, so a short last read (say 100 of 8192) adds
        // no stale data; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Deletes the video file and its MediaStore row.
     */
    public static void deleteVideo(String path, Context context) {
        deleteMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
    }

    /**
     * Deletes the picture file and its MediaStore row.
     */
    public static void deletePicture(String path, Context context) {
        deleteMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
    }

    /**
     * The file goes first, so it is removed even where the media provider refuses the row
     * delete (no media provider, or a row the app may not change).
     */
    private static void deleteMedia(Context context, Uri table, String path) {
        new File(path).delete();
        try {
            // Matches rows whose DATA column equals path exactly; a row stored under another
            // spelling of the same path is not removed.
            context.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
