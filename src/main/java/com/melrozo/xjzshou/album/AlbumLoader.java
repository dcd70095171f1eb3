/*
 * Each load tags the view with its source string, clears it and hands decoding to a pool thread.
 * The bitmap is then posted to the main thread and set only if the tag still matches, so a
 * recycled cell never shows an older request. URLs are fetched with one shared OkHttpClient, local
 * videos go through ThumbnailUtils and other local paths through BitmapFactory.
 */
package com.melrozo.xjzshou.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.valterix.log.L;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.util.AlbumUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads a picture into an ImageView off the main thread: a local photo, the first frame of a local
 * video, or a picture at a camera URL; a view that was rebound meanwhile keeps its new picture.
 */
public class AlbumLoader {

    /**
     * At most three decodes or downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    /**
     * Views may only be touched on the main thread, so results are posted here.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mClient = new OkHttpClient();

    /**
     * A preview page (the pager image of PreviewAdapter) shows a photo or frame itself; everywhere
     * else, and for videos and folders, the thumbnail is shown where the file has one (a full URL
     * or path), else the file itself.
     */
    public void load(ImageView imageView, AlbumFile albumFile) {
        // Only the pager's image view counts as a preview; every other view gets thumbnails.
        boolean preview = imageView.getId() == R.id.iv_album_preview;
        int type = albumFile.getMediaType();
        String thumb = albumFile.getThumbPath();
        // A time-lapse folder's partial thumbPath is neither a URL nor an absolute path, so it
        // fails this test and the folder's path is loaded.
        boolean hasThumb = thumb != null && (thumb.startsWith("http") || thumb.startsWith("/"));
        // Example: a photo (type 1) in the pager loads its path; the same photo in a grid with an
        // http thumbnail loads the thumbnail; a video without a usable thumbnail loads its path
        // with the video flag set.
        if ((preview && (type == 1 || type == 4)) || !hasThumb) {
            load(imageView, albumFile.getPath(), type == 2);
        } else {
            load(imageView, thumb, false);
        }
    }

    /**
     * Loads a local path or a URL.
     */
    public void load(ImageView imageView, String path) {
        // URLs are never treated as video, since decode fetches them as image bytes.
        boolean video = path != null && !path.startsWith("http") && AlbumUtils.getMediaType(path) == 2;
        load(imageView, path, video);
    }

    private void load(final ImageView imageView, final String src, final boolean video) {
        // The tag is set before any early return, so a pending earlier load for this view sees a
        // mismatch and is dropped.
        imageView.setTag(src);
        imageView.setImageDrawable(null);
        if (src == null || src.isEmpty()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(src, video);
                if (bitmap == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view reused for another source holds a different tag by now; comparing
                        // with the captured src decides.
                        if (src.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(String src, boolean video) {
        try {
            if (src.startsWith("http")) {
                Response response = mClient.newCall(new Request.Builder().url(src).build()).execute();
                try {
                    if (!response.isSuccessful()) {
                        L.v("AlbumLoader " + response.code() + " " + src);
                        return null;
                    }
                    byte[] bytes = response.body().bytes();
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } finally {
                    // Closing in finally releases the connection on both the error and the success
                    // path.
                    response.close();
                }
            }
            if (video) {
                return ThumbnailUtils.createVideoThumbnail(src, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            return BitmapFactory.decodeFile(src);
        } catch (IOException | RuntimeException e) {
            L.v("AlbumLoader failed " + src + " " + e);
            return null;
        }
    }
}
