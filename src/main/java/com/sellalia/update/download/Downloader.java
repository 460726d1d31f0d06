/*
 * Downloads the given URL and reports the outcome to the callback.
 */
package com.sellalia.update.download;

public interface Downloader {
    void download(String url, DownloadCallback downloadCallback);
}
