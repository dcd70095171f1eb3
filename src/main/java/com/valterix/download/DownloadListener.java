/*
 * Links a DownloadTask's background work to its owner: onProgress arrives during the copy, and the
 * single ending call comes from onPostExecute or from cancelDownload.
 */
package com.valterix.download;

/**
 * Callbacks of one DownloadTask, called on the main thread. The task ends with exactly one of
 * onSuccess, onFailed, onPaused or onCanceled.
 */
public interface DownloadListener {

    /** Percentage written so far, 0 to 100, called only when it grows. */
    void onProgress(int progress);

    /** The whole file is saved; the finished task is handed back so its owner can drop it. */
    void onSuccess(DownloadTask task);

    /**
     * The server answered with something other than 200, 206 or 416, or reading or writing threw.
     */
    void onFailed();

    /** The partial file is kept; a new task for the same URL goes on from its end. */
    void onPaused();

    /** The partial file has been deleted. */
    void onCanceled();
}
