/*
 * Download task callbacks: one start call, then per-file progress, success or error calls, each
 * keyed by source URL and local target path.
 */
package com.elnolin.serveddesk;

/**
 * Callbacks of DownLoadFilesTask, called on the UI thread.
 */
public interface IFileDownloadListener {
    void onDownloadStart();

    void onProgressUpdate(String url, String path, int progress);

    void onDownloadSuccess(String url, String path);

    void onDownloadError(String url, String path);
}
