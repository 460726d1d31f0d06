/*
 * Downloads an upgrade APK through the system DownloadManager. When a download-complete broadcast
 * arrives, it opens the package installer on the saved file, stops itself and exits the app.
 * onStartCommand registers the completion receiver before it starts the download from the
 * "upgrade_url" extra, and onDestroy unregisters that receiver.
 */
package com.sellalia.common.app;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.sellalia.utils.Logger;

import java.io.File;

public class DownloadService extends Service {

    private DownloadManager downloadManager;
    private long downloadId;
    private BroadcastReceiver downloadReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("---onStartCommand---");
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("---onReceive---");
                // 下载完成自动安装apk
                Intent install = new Intent(Intent.ACTION_VIEW);
                // Required because the installer activity is started from a service, which has no
                // task of its own.
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/ZTQQB.apk")), "application/vnd.android.package-archive");
                startActivity(install);
                stopSelf();
                QlMobileApp.getInstance().ExitApp();
            }
        };
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A sticky restart can deliver a null intent; a null URL then reaches startDownload, which
        // returns without enqueuing anything.
        startDownload(intent == null ? null : intent.getStringExtra("upgrade_url"));
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    private void startDownload(String apkUrl) {
        // A null or empty URL enqueues nothing.
        if (TextUtils.isEmpty(apkUrl)) {
            return;
        }
        Logger.debug("---startDownload---");
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        // The file is saved under a fixed name in the public Downloads folder, and the receiver
        // hands that name to the installer.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ZTQQB.apk");
        request.setDescription("期权宝下载");
        request.setVisibleInDownloadsUi(true);
        request.setMimeType("application/vnd.android.package-archive");
        downloadId = downloadManager.enqueue(request);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
