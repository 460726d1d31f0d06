/*
 * Shows an update screen that downloads an APK from the URL in the "download_apk_url" extra, shows
 * its progress and then installs it. Start-up gets storage permission if needed and starts the
 * download. A progress listener keyed by the same URL fills the bar, and at 100 percent it swaps
 * the cancel button for the update button. Tapping update checks the unknown-sources install
 * permission, which may go through a dialog, a runtime request and the system settings page before
 * installApk hands the file to the package installer. Request codes 10000, 10010 and 10012 tie
 * each request to its result handler.
 */
package com.sellalia.update.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lz.zs.R;
import com.sellalia.update.view.dialog.UpdateDialog;
import com.sellalia.update.download.DownloadCallback;
import com.sellalia.update.download.DownloaderFactory;
import com.sellalia.update.download.FileNameUtils;

import java.io.File;

public class UpdateApkActivity extends Activity {

    private static final String TAG = "UpdateApkActivity";
    @BindView(R.id.tv_progress)
    TextView tv_progress;
    @BindView(R.id.tv_progress_precent)
    TextView tv_progress_precent;
    @BindView(R.id.tv_cancel)
    TextView tv_cancel;
    @BindView(R.id.tv_update)
    TextView tv_update;
    @BindView(R.id.ll_content)
    LinearLayout ll_content;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    //下载URL
    private String downloadUrl;

    /**
     * Closes the screen without installing; the progress listener hides this button once the
     * download reports 100 percent.
     */
    @OnClick(R.id.tv_cancel)
    public void cancle() {
        finish();
    }

    /**
     * Starts the install path; the progress listener makes this button visible at 100 percent.
     */
    @OnClick(R.id.tv_update)
    public void update() {
        checkInstallPermission();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_trade_activity_update_apk);
        ButterKnife.bind(this);
        // Must be read before startDownload, which uses it both to download and to key the
        // progress listener.
        downloadUrl = getIntent().getStringExtra("download_apk_url");
        // Below Android 6.0 storage permission is granted at install time, so the download starts
        // at once; otherwise a missing grant is requested and the download waits for
        // onRequestPermissionsResult with code 10000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
            } else {
                startDownload();
            }
        } else {
            startDownload();
        }
    }

    /**
     * Starts the download, then registers a progress listener under the same URL string so that
     * request's progress reaches this screen; the download callback itself only logs, and all
     * screen changes come from the listener.
     */
    private void startDownload() {
        DownloaderFactory.getDownloader().
                download(downloadUrl, new DownloadCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG, result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.i(TAG, "onFailure" + t.getMessage());
                    }
                });

        me.jessyan.progressmanager.ProgressManager.getInstance().addResponseListener(downloadUrl, new me.jessyan.progressmanager.ProgressListener() {
            @Override
            public void onProgress(me.jessyan.progressmanager.body.ProgressInfo progressInfo) {
                // For example, percent 42 shows "42%" and "42/100"; at exactly 100 the cancel
                // button is hidden and the update button shown.
                int percent = progressInfo.getPercent();
                progressBar.setProgress(percent);
                tv_progress.setText(percent + "%");
                tv_progress_precent.setText(percent+"/100");
                if (percent == 100) {
                    tv_cancel.setVisibility(View.GONE);
                    tv_update.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(long id, Exception e) {
                Log.e(TAG, "ProgressManager--> onError:" + e.toString());
            }
        });
    }


    /**
     * On Android 8.0 and later the user must allow this app to install unknown apps; until then a
     * dialog asks them to grant it. Older versions install directly.
     */
    private void checkInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = getPackageManager().canRequestPackageInstalls();
            if (b) {
                installApk();
            } else {
                //请求安装未知应用来源的权限
                new UpdateDialog(this, "", "\u5b89\u88c5\u5e94\u7528\u9700\u8981\u6253\u5f00\u672a\u77e5\u6765\u6e90\u6743\u9650\uff0c\u8bf7\u53bb\u8bbe\u7f6e\u4e2d\u5f00\u542f\u6743\u9650\uff1f", "\u786e\u5b9a", "\u53d6\u6d88")
                        .setListener(new UpdateDialog.UpdateDialogListener() {
                            @Override
                            public void onPositiveClick(View v, DialogInterface d, int witch) {
                                // The answer arrives in onRequestPermissionsResult under code
                                // 10010.
                                ActivityCompat.requestPermissions(UpdateApkActivity.this,
                                        new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 10010);
                                d.dismiss();
                            }

                            @Override
                            public void onNegativeClick(View v, DialogInterface d, int witch) {
                                d.dismiss();
                            }
                        }).show();
            }
        } else {
            installApk();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10000:
                // Only a grant starts the download; grantResults is empty when the request was
                // interrupted, hence the length check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                }
                break;
            case 10010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    installApk();
                } else {
                    // When the runtime request is not granted, opens the system page where this
                    // package can be allowed to install apps; on return onActivityResult runs the
                    // check again.
                    Uri packageUri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    startActivityForResult(intent, 10012);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-checking instead of installing directly means a user who left the setting off sees
        // the dialog again.
        if (requestCode == 10012) {
            checkInstallPermission();
        }
    }

    /**
     * Back presses are ignored, so the back button never closes this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * 安装
     */
    private void installApk() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Looks for the APK at the external storage root under the last segment of
            // downloadUrl, e.g. a URL ending in "/app.apk" gives <root>/app.apk.
            File file = new File(Environment.getExternalStorageDirectory(), FileNameUtils.getFileName(downloadUrl));
            // setFlags replaces every flag, so it must run before the addFlags read grant below or
            // it would erase it; the new-task flag starts the installer in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                Log.d(TAG, "getPackageName():" + getPackageName());
                Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //安装包地址
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            this.startActivity(intent);
        } catch (Exception e) {
            // Any failure here, such as a missing provider setup, is only logged, so the tap then
            // shows nothing.
            Log.e(TAG, "update-->" + e.toString());
        }
    }

}
