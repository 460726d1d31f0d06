/*
 * Returns DefaultDownloader's instance, so callers depend only on the Downloader interface.
 */
package com.sellalia.update.download;

public class DownloaderFactory {
    public static Downloader getDownloader() {
        return DefaultDownloader.getDownloader();
    }
}
