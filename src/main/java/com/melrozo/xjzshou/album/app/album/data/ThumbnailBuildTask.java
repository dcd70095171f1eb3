/*
 * Runs the AsyncTask cycle without work: onPreExecute reports the start on the main thread,
 * doInBackground returns the list it was given unchanged, and onPostExecute delivers that same
 * list object back.
 */
package com.melrozo.xjzshou.album.app.album.data;

import android.content.Context;
import android.os.AsyncTask;

import com.melrozo.xjzshou.album.AlbumFile;

import java.util.ArrayList;

/**
 * Hands a selection on to its callback: its files are camera files, which already have their
 * thumbnail URL.
 */
public class ThumbnailBuildTask extends AsyncTask<Void, Void, ArrayList<AlbumFile>> {

    public interface Callback {
        void onThumbnailStart();

        void onThumbnailCallback(ArrayList<AlbumFile> albumFiles);
    }

    private final ArrayList<AlbumFile> mAlbumFiles;
    private final Callback mCallback;

    public ThumbnailBuildTask(Context context, ArrayList<AlbumFile> albumFiles, Callback callback) {
        this.mAlbumFiles = albumFiles;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        mCallback.onThumbnailStart();
    }

    @Override
    protected ArrayList<AlbumFile> doInBackground(Void... voids) {
        // This is the caller's own list object, so later edits by either side are shared.
        return mAlbumFiles;
    }

    @Override
    protected void onPostExecute(ArrayList<AlbumFile> albumFiles) {
        mCallback.onThumbnailCallback(albumFiles);
    }
}
