/*
 * convert is a static, synchronous helper that MediaReadTask calls for each file on its background
 * thread; reading video metadata can block, so it belongs off the main thread.
 */
package com.melrozo.xjzshou.album.app.album.data;

import android.media.MediaMetadataRetriever;

import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.util.AlbumUtils;

import java.io.File;

/**
 * Turns the path of a file on the phone into an AlbumFile (type, size, date, video length).
 */
public class PathConvertTask {

    public interface Callback {
        void onConvertStart();

        void onConvertCallback(AlbumFile albumFile);
    }

    /**
     * Media type from the name (AlbumUtils.getMediaType), size in bytes, date from the file's
     * modification time, and for a video its length in seconds.
     */
    public static AlbumFile convert(String path) {
        File file = new File(path);
        AlbumFile albumFile = new AlbumFile();
        albumFile.setPath(path);
        // Local files use their bare name as ID.
        albumFile.setmID(file.getName());
        albumFile.setMediaType(AlbumUtils.getMediaType(path));
        albumFile.setSize(file.length());
        // Milliseconds since the epoch; File.lastModified gives 0 if the file is gone.
        albumFile.setAddDate(file.lastModified());
        if (albumFile.getMediaType() == 2) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    // The metadata is in milliseconds and integer division truncates, so 12,999 ms
                    // gives 12 s.
                    albumFile.setDuration(Long.parseLong(duration) / 1000);
                }
                retriever.release();
            } catch (Exception e) {
                // An unreadable video is listed without its length.
            }
        }
        return albumFile;
    }
}
