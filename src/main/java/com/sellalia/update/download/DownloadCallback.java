/*
 * Receives a download's outcome: a result string, or the failure's Throwable.
 */
package com.sellalia.update.download;

public interface DownloadCallback {
    void onSuccess(String result);
    void onFailure(Throwable t);
}
