// Stand-in for ProgressManager's me.jessyan.progressmanager.ProgressListener (not served by Maven
// Central): told how far a download has come, on the main thread.
package me.jessyan.progressmanager;

import me.jessyan.progressmanager.body.ProgressInfo;

public interface ProgressListener {
    void onProgress(ProgressInfo progressInfo);

    void onError(long id, Exception e);
}
