/*
 * A lazily created singleton owns one OkHttpClient and the Call of the latest download. download
 * enqueues a GET; on OkHttp's thread it streams the body into the file, reports whole-percent
 * progress, and ends with one success or failure call. Each download replaces the stored Call, so
 * cancel acts only on the one started last. uploadFile shares the client but not the stored Call,
 * so cancel does not reach uploads.
 */
package com.valterix.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file at a time to external storage with progress and cancel, and uploads a file
 * as a multipart POST.
 */
public class DownloadUtil {
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Call call;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * Downloads url to "<external storage>/<saveDir>/<name>". The listener is called on the
     * network thread with the full path of that file, on success and on failure (a cancel
     * included).
     */
    public void download(String url, String saveDir, String name, final OnDownloadListener listener) {
        File dir = new File(Environment.getExternalStorageDirectory(), saveDir);
        dir.mkdirs();
        final File file = new File(dir, name);
        call = okHttpClient.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The path is reported even though the file may not exist yet; it is created only
                // once a successful answer starts being read.
                listener.onDownloadFailed(file.getAbsolutePath());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx answer fails before any file is opened; try-with-resources closes
                    // the unread body.
                    if (!response.isSuccessful()) {
                        listener.onDownloadFailed(file.getAbsolutePath());
                        return;
                    }
                    // contentLength is -1 when unknown, and then no progress is reported.
                    long total = body.contentLength();
                    long sum = 0;
                    // Starts at -1 so the first value, even 0, is reported. With a total of
                    // 100,000, the first 8,192 bytes give 8, and later blocks that land on the
                    // same percentage are skipped.
                    int lastProgress = -1;
                    byte[] buffer = new byte[8192];
                    int len;
                    // FileOutputStream truncates an existing file of that name. Both streams are
                    // closed before success is reported, so the file is complete when the listener
                    // gets the path.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            sum += len;
                            if (total > 0) {
                                int progress = (int) (sum * 100 / total);
                                if (progress != lastProgress) {
                                    lastProgress = progress;
                                    listener.onDownloading(progress);
                                }
                            }
                        }
                    }
                    listener.onDownloadSuccess(file.getAbsolutePath());
                } catch (IOException e) {
                    listener.onDownloadFailed(file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Stops the running download; its listener then gets onDownloadFailed.
     */
    public void cancel() {
        if (call != null) {
            // Cancelling a call that has already finished has no effect.
            call.cancel();
        }
    }

    /**
     * The last path segment of url, e.g. "app.apk" for "http://host/files/app.apk".
     */
    public static String getNameFromUrl(String url) {
        // With no "/", lastIndexOf gives -1 and the whole string is returned; a query is kept, so
        // "a.apk?x=1" stays as it is.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    /**
     * POSTs the file at filePath to url as multipart form part "file" named filename.
     */
    public void uploadFile(String filePath, String url, String filename, Callback callback) {
        // The file is read when the request body is sent, not here, so a read error reaches
        // callback.onFailure.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath));
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, fileBody)
                .build();
        okHttpClient.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    /**
     * Called on OkHttp's thread. onDownloading gets values from 0 to 100 in rising order, each at
     * most once per download.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(int progress);

        void onDownloadFailed(String path);
    }
}
