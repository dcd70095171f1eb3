package com.melrozo.xjzshou.album.app.album.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.melrozo.xjzshou.album.AlbumFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Gives every file of a selection a thumbnail: a file on the phone without one gets a small JPEG
 * in the cache ("album_thumb"); camera files already have their thumbnail URL.
 */
public class ThumbnailBuildTask extends AsyncTask<Void, Void, ArrayList<AlbumFile>> {

    public interface Callback {
        void onThumbnailStart();

        void onThumbnailCallback(ArrayList<AlbumFile> albumFiles);
    }

    private static final int THUMB_SIZE = 360;

    private final File mCacheDir;
    private final ArrayList<AlbumFile> mAlbumFiles;
    private final Callback mCallback;

    public ThumbnailBuildTask(Context context, ArrayList<AlbumFile> albumFiles, Callback callback) {
        this.mCacheDir = new File(context.getCacheDir(), "album_thumb");
        this.mAlbumFiles = albumFiles;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        mCallback.onThumbnailStart();
    }

    @Override
    protected ArrayList<AlbumFile> doInBackground(Void... voids) {
        for (AlbumFile albumFile : mAlbumFiles) {
            String path = albumFile.getPath();
            if (albumFile.getThumbPath() != null && !albumFile.getThumbPath().isEmpty()) continue;
            if (path == null || !new File(path).isFile()) continue;
            Bitmap bitmap;
            if (albumFile.getMediaType() == 2) {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMB_SIZE) {
                    sample *= 2;
                }
                options.inSampleSize = sample;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            if (bitmap == null) continue;
            mCacheDir.mkdirs();
            File thumb = new File(mCacheDir, Integer.toHexString(path.hashCode()) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                albumFile.setThumbPath(thumb.getAbsolutePath());
            } catch (IOException e) {
                // The file keeps no thumbnail and is shown from itself.
            }
        }
        return mAlbumFiles;
    }

    @Override
    protected void onPostExecute(ArrayList<AlbumFile> albumFiles) {
        mCallback.onThumbnailCallback(albumFiles);
    }
}
