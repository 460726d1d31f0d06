package com.sellalia.update.download;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.jessyan.progressmanager.ProgressManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file by HTTP GET into external storage under the last segment of its URL. The
 * client goes through ProgressManager, so listeners added for the URL see the progress.
 */
public class DefaultDownloader implements Downloader {
    /**
     * Created lazily under the class lock in getDownloader, so one client is shared.
     */
    private static DefaultDownloader downloader;

    /**
     * Wrapping the builder with ProgressManager is what lets progress listeners for the URL see
     * this client's traffic.
     */
    private final OkHttpClient client = ProgressManager.getInstance().with(new OkHttpClient.Builder()).build();

    public static synchronized Downloader getDownloader() {
        if (downloader == null) {
            downloader = new DefaultDownloader();
        }
        return downloader;
    }

    @Override
    public void download(final String url, final DownloadCallback downloadCallback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloadCallback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An existing file with the same name in external storage is overwritten.
                File file = new File(Environment.getExternalStorageDirectory(), FileNameUtils.getFileName(url));
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    // A non-2xx status goes to onFailure through the same catch. The response is
                    // still closed in finally.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                    downloadCallback.onSuccess(file.getAbsolutePath());
                } catch (IOException e) {
                    downloadCallback.onFailure(e);
                } finally {
                    response.close();
                }
            }
        });
    }
}
