/*
 * On a background thread, scans two fixed directories, converts each photo or video with
 * PathConvertTask, and builds the folder list that onPostExecute hands to the callback on the main
 * thread. Each AlbumFile object is shared between its directory's folder and folder 0.
 */
package com.melrozo.xjzshou.album.app.album.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.AlbumFolder;
import com.melrozo.xjzshou.album.util.AlbumUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads the photos and videos the app downloaded: the camera files DownloadService saves in
 * "com.valterix.camera/photo" and the videos the camera page saves in "<package>/photo", both
 * under external storage. Folder 0 holds every file, newest first; then one folder per directory
 * that has files. Nothing is checked at the start.
 */
public class MediaReadTask extends AsyncTask<Void, Void, ArrayList<AlbumFolder>> {

    public interface Callback {
        void onScanCallback(ArrayList<AlbumFolder> albumFolders, ArrayList<AlbumFile> checkedFiles);
    }

    private final Context mContext;
    private final Callback mCallback;

    public MediaReadTask(Context context, Callback callback) {
        // The application context outlives the calling screen, so the task holds no activity while
        // it runs.
        this.mContext = context.getApplicationContext();
        this.mCallback = callback;
    }

    @Override
    protected ArrayList<AlbumFolder> doInBackground(Void... voids) {
        File root = Environment.getExternalStorageDirectory();
        File[] dirs = {new File(root, "com.valterix.camera/photo"), new File(root, mContext.getPackageName() + "/photo")};

        AlbumFolder allFolder = new AlbumFolder();
        allFolder.setName(mContext.getString(R.string.album));
        ArrayList<AlbumFolder> folders = new ArrayList<>();
        folders.add(allFolder);
        for (File dir : dirs) {
            // listFiles gives null for a missing or unreadable directory; that directory is
            // skipped and gets no folder.
            File[] files = dir.listFiles();
            if (files == null) continue;
            AlbumFolder folder = new AlbumFolder();
            // Named after the parent directory: "com.valterix.camera/photo" becomes
            // "com.valterix.camera".
            folder.setName(dir.getParentFile().getName());
            for (File file : files) {
                // Only photos and videos: a download still in progress ("temporary.temp") is left out.
                if (!file.isFile() || AlbumUtils.getMediaType(file.getName()) == 0) continue;
                // The same object goes into both folders, so checking it in one view shows in the
                // other.
                AlbumFile albumFile = PathConvertTask.convert(file.getAbsolutePath());
                folder.addAlbumFile(albumFile);
                allFolder.addAlbumFile(albumFile);
            }
            // Directories without photos or videos add no empty folder; folder 0 is kept even when
            // empty.
            if (!folder.getAlbumFiles().isEmpty()) {
                sortNewestFirst(folder.getAlbumFiles());
                folders.add(folder);
            }
        }
        // Folder 0 is sorted only after all directories are in, so files of both directories
        // interleave by date.
        sortNewestFirst(allFolder.getAlbumFiles());
        return folders;
    }

    @Override
    protected void onPostExecute(ArrayList<AlbumFolder> albumFolders) {
        mCallback.onScanCallback(albumFolders, new ArrayList<AlbumFile>());
    }

    private static void sortNewestFirst(ArrayList<AlbumFile> files) {
        Collections.sort(files, new Comparator<AlbumFile>() {
            @Override
            public int compare(AlbumFile a, AlbumFile b) {
                // Long.compare with b first sorts descending and avoids the overflow a subtraction
                // cast to int could give.
                return Long.compare(b.getAddDate(), a.getAddDate());
            }
        });
    }
}
