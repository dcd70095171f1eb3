package com.melrozo.xjzshou.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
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
 * video, or a picture at a camera URL. Pictures are scaled down to the size they are shown at and
 * kept in a small memory cache; a view that was rebound meanwhile keeps its new picture.
 */
public class AlbumLoader {

    /**
     * Longest side in pixels a grid cell's picture is decoded to.
     */
    private static final int THUMB_SIZE = 360;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mClient = new OkHttpClient();
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * A preview page (the pager image of PreviewAdapter) shows a photo or frame itself; everywhere
     * else, and for videos and folders, the thumbnail is shown where the file has one (a full URL
     * or path), else the file itself.
     */
    public void load(ImageView imageView, AlbumFile albumFile) {
        boolean preview = imageView.getId() == R.id.iv_album_preview;
        int type = albumFile.getMediaType();
        String thumb = albumFile.getThumbPath();
        boolean hasThumb = thumb != null && (thumb.startsWith("http") || thumb.startsWith("/"));
        if ((preview && (type == 1 || type == 4)) || !hasThumb) {
            load(imageView, albumFile.getPath(), type == 2, preview);
        } else {
            load(imageView, thumb, false, preview);
        }
    }

    /**
     * Loads a local path or a URL.
     */
    public void load(ImageView imageView, String path) {
        boolean video = path != null && !path.startsWith("http") && AlbumUtils.getMediaType(path) == 2;
        load(imageView, path, video, imageView.getId() == R.id.iv_album_preview);
    }

    private void load(final ImageView imageView, final String src, final boolean video, boolean preview) {
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        final int size = preview ? Math.max(metrics.widthPixels, metrics.heightPixels) : THUMB_SIZE;
        final String key = src + "#" + size;
        imageView.setTag(key);
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        if (src == null || src.isEmpty()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(src, video, size);
                if (bitmap == null) {
                    return;
                }
                mCache.put(key, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(String src, boolean video, int size) {
        try {
            if (src.startsWith("http")) {
                Response response = mClient.newCall(new Request.Builder().url(src).build()).execute();
                try {
                    if (!response.isSuccessful()) {
                        L.v("AlbumLoader " + response.code() + " " + src);
                        return null;
                    }
                    byte[] bytes = response.body().bytes();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    options.inSampleSize = sampleSize(options, size);
                    options.inJustDecodeBounds = false;
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                } finally {
                    response.close();
                }
            }
            if (video) {
                return ThumbnailUtils.createVideoThumbnail(src, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, options);
            options.inSampleSize = sampleSize(options, size);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(src, options);
        } catch (IOException | RuntimeException e) {
            L.v("AlbumLoader failed " + src + " " + e);
            return null;
        }
    }

    /**
     * Largest power of two that keeps the longer side at or above size.
     */
    private static int sampleSize(BitmapFactory.Options options, int size) {
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longer / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }
}
