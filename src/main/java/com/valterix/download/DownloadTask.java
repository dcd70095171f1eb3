/*
 * doInBackground chooses the save path, asks for the bytes after the saved length, appends them
 * and returns one of four result codes. onPostExecute turns that code into one listener call on
 * the main thread. pauseDownload and cancelDownload only set volatile flags, which the copy loop
 * checks after each read, so a stop takes effect when the next read returns. file is set on the
 * background thread and read by cancelDownload.
 */
package com.valterix.download;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one camera file, executed with its URL including "?access_token=...". The file is
 * saved as "<external storage>/com.valterix.camera/photo/<name from the URL>", the path
 * DownloadService scans on success. A file already there is taken as the part downloaded before,
 * and only the rest is requested with a Range header, so a new task for a paused URL goes on from
 * where the old one stopped. Canceling deletes the partial file.
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Result codes passed from doInBackground to onPostExecute.
     */
    private static final int TYPE_SUCCESS = 0;
    private static final int TYPE_FAILED = 1;
    private static final int TYPE_PAUSED = 2;
    private static final int TYPE_CANCELED = 3;

    private DownloadListener listener;
    private volatile boolean isCanceled = false;
    private volatile boolean isPaused = false;
    private int lastProgress;
    private File file;

    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadListener getListener() {
        return listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        InputStream is = null;
        RandomAccessFile savedFile = null;
        HttpURLConnection connection = null;
        try {
            String downloadUrl = params[0];
            // Drops the query, so "x/DCIM/a.jpg?access_token=t" is saved as "a.jpg" without the
            // token in its name.
            String path = downloadUrl.contains("?") ? downloadUrl.substring(0, downloadUrl.indexOf("?")) : downloadUrl;
            File directory = new File(Environment.getExternalStorageDirectory(), "com.valterix.camera/photo/");
            directory.mkdirs();
            file = new File(directory, path.substring(path.lastIndexOf("/") + 1));
            // File.length is 0 when the file does not exist, so a first download asks for
            // "bytes=0-".
            long downloadedLength = file.length();
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
            int code = connection.getResponseCode();
            if (code == 416) {
                // Nothing lies beyond what is saved: the file is complete.
                return TYPE_SUCCESS;
            }
            if (code != 200 && code != 206) {
                return TYPE_FAILED;
            }
            if (code == 200) {
                // The server sent the whole file, so it is written from the start.
                downloadedLength = 0;
            }
            int length = connection.getContentLength();
            // Content-Length covers only the remaining part: 1,000 bytes saved plus 3,000 sent
            // gives a total of 4,000. It is -1 when the length is unknown, and then no progress is
            // published.
            long total = length < 0 ? -1 : downloadedLength + length;
            is = connection.getInputStream();
            savedFile = new RandomAccessFile(file, "rw");
            // Cuts the file to the kept length; after a 200 this truncates the old content to 0
            // before it is written again from the start.
            savedFile.setLength(downloadedLength);
            savedFile.seek(downloadedLength);
            byte[] b = new byte[8192];
            int len;
            while ((len = is.read(b)) != -1) {
                // Checked after a read but before the write, so the block just read is dropped,
                // and a paused file ends at its last full write, where the next Range starts.
                if (isCanceled) {
                    return TYPE_CANCELED;
                }
                if (isPaused) {
                    return TYPE_PAUSED;
                }
                savedFile.write(b, 0, len);
                downloadedLength += len;
                if (total > 0) {
                    // With a total of 4,000, after 2,000 bytes: 2,000 * 100 / 4,000 = 50.
                    publishProgress((int) (downloadedLength * 100 / total));
                }
            }
            return TYPE_SUCCESS;
        } catch (IOException e) {
            // Falls through past the finally block to TYPE_FAILED.
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (savedFile != null) {
                    savedFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every exit, so once the cancel flag is set the partial file is removed
            // whichever result is returned.
            if (isCanceled && file != null) {
                file.delete();
            }
        }
        return TYPE_FAILED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        // lastProgress starts at 0, so a 0% value is never forwarded and repeats of the same
        // percentage are skipped.
        if (progress > lastProgress) {
            listener.onProgress(progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        switch (status) {
            case TYPE_SUCCESS:
                listener.onSuccess(this);
                break;
            case TYPE_FAILED:
                listener.onFailed();
                break;
            case TYPE_PAUSED:
                listener.onPaused();
                break;
            case TYPE_CANCELED:
                listener.onCanceled();
                break;
        }
    }

    /**
     * Only sets the flag; the file stays, so a new task for the same URL resumes from its length.
     */
    public void pauseDownload() {
        isPaused = true;
    }

    /**
     * A running task stops at its next block and deletes the partial file. A task that has already
     * ended (paused or failed) deletes it at once.
     */
    public void cancelDownload() {
        isCanceled = true;
        // A finished task has already run onPostExecute and will not run it again, so the listener
        // is told here directly. A running task reaches onCanceled through TYPE_CANCELED instead.
        if (getStatus() == Status.FINISHED) {
            if (file != null) {
                file.delete();
            }
            listener.onCanceled();
        }
    }
}
