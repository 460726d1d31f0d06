/*
 * Abstract base for the app's skinnable activities. onCreate runs a fixed template: it fixes the
 * orientation, inflates getLayoutId and requests storage permission, then calls the subclass hooks
 * initPresenters, initData, initViews and initEvents around ButterKnife binding and shared-field
 * setup. Subclasses find app, iniFile, appContext, the screen size and configMode already filled
 * before initData runs. The class also keeps at most one dialog open at a time, hides the keyboard
 * on touches, pins the resource configuration to defaults, and registers the home receiver from
 * onStart to onDestroy.
 */
package com.sellalia.common.basenew;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.feng.skin.manager.base.SkinBaseFragmentActivity;

import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.receiver.HomeReceiver;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.ToastUtils;
import com.sellalia.utils.OrientationUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;

/**
 * activity 基类
 */
public abstract class BaseActivityNew extends SkinBaseFragmentActivity implements DataCallback {
    private static final String TAG = "BaseActivityNew";

    protected boolean initialized = false;
    private Unbinder unbinder;//初始化ButterKnife
    protected Context appContext;
    protected FragmentActivity activity;
    protected QlMobileApp app;
    protected IniFile iniFile;
    protected int screenWidth;
    protected int screenHeight;
    public DialogUtils dialog;
    public int configMode;

    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private HomeReceiver homeReceiver = new HomeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //api 26 全屏横竖屏切换会crash，先修复方向
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtils.isTranslucentOrFloating(this)) {
            OrientationUtils.fixOrientation(this);
        }

        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind below, which looks up its views in this
        // content.
        setContentView(getLayoutId());

        //请求存储权限
        requestStoragePermission(this);

        // Presenters are created before binding and before initData, so subclasses can use them in
        // initData. A presenter built with getLifecycle() adds itself as an observer at this
        // point.
        initPresenters();
        unbinder = ButterKnife.bind(this);
        // mConfigInfo must already be non-null when any subclass activity is created.
        configMode = QlMobileApp.getInstance().mConfigInfo.getQsId();
        setupStatusBar();
        // initAppFields runs before initData, so subclass initData can rely on app, iniFile,
        // appContext and the screen size. SplashActivityNew's initData reads app.spUtils this way.
        initAppFields();
        initExtras();
        initData(savedInstanceState);
        initViews();
        initEvents();
        // Added after all the hooks have run, and only when the config disables screenshots.
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        if (QlMobileApp.getInstance().mConfigInfo.isScreenshotsDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);//防止截屏
        }
    }

    /**
     * Layout resource that onCreate inflates as the whole content view.
     */
    public abstract int getLayoutId();

    public abstract void initPresenters();

    public abstract void initData(Bundle savedInstanceState);

    public abstract void initViews();

    /**
     * Optional hook that runs last in onCreate; the base version does nothing.
     */
    public void initEvents() {
    }

    /**
     * Optional hook that runs before initData; the base version does nothing.
     */
    public void initExtras() {

    }

    /**
     * The default DataCallback methods ignore both data and errors; subclasses override only what
     * they receive.
     */
    @Override
    public void handleData(Message msg) {
    }

    @Override
    public void onDataError(String msg) {
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26+, a translucent or floating activity drops every orientation request here,
        // which matches the fix applied in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtils.isTranslucentOrFloating(this)) {
            Logger.debug(TAG, "api 26 全屏横竖屏切换 crash");
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    private void setupStatusBar() {
        try {
            // The status bar is coloured with ql_title_bg only on Lollipop and above; older
            // versions keep the theme's bar, and any failure is only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // Need to clear this first, or the android:statusBarColor will have no effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Needed so that our subwindows background will show up.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.ql_title_bg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * `activity` is this activity, so DialogUtils gets a window context rather than the
     * application context.
     */
    private void initAppFields() {
        app = QlMobileApp.getInstance();
        iniFile = app.getMIniFile();
        appContext = getApplicationContext();
        activity = this;
        initScreenSize();
    }

    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixel size of the default display, measured once per onCreate.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start; the matching unregister is in onDestroy.
        HomeReceiver.register(homeReceiver, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != unbinder) {
            unbinder.unbind();
        }
        HomeReceiver.unregister(homeReceiver, this);
    }

    /**
     * ordinary show toast
     */
    protected void showToast(String value) {
        // Uses the application context, so the toast holds no reference to this activity.
        ToastUtils.show(appContext, value);
    }

    public void showDialog(String message, String title, boolean docancel) {
        try {
            // Messages containing 解密数据 or 接收数据 are dropped silently, so those never open a dialog.
            // A null or empty message passes this check and is shown.
            if (!TextUtils.isEmpty(message)
                    && (message.contains("解密数据") || message.contains("接收数据"))) {
                return;
            }
            // At most one dialog is kept: a visible one is cancelled and dismissed before the new
            // one replaces it, while one that exists but is hidden is simply overwritten.
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.cancel();
                this.dialog.dismiss();
                this.dialog = null;
            }
            this.dialog = new DialogUtils(activity, message, title, null, docancel);
            this.dialog.show();
            // Both buttons only close the dialog; nothing is reported back to the caller.
            this.dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            Logger.error("BaseActivity--->DialogShow:" + e.toString());
        }
    }

    /**
     * 展示消息
     */
    public void showMessageDialog(String message) {
        // Null or empty messages are ignored; otherwise the dialog has an empty title and can be
        // cancelled.
        if (TextUtils.isEmpty(message)) return;
        showDialog(message, "", true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While any view has focus, a touch that reaches the activity only hides the soft keyboard
        // and returns whether it was hidden. super.onTouchEvent is skipped in that case.
        if (this.getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            return manager
                    .hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();//使用默认配置，不随系统设置缩放
        // A fresh default Configuration (font scale 1, among other fields) is written into the
        // resources on every call. Text size therefore ignores the system font setting for every
        // resource lookup in the activity.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission(Activity activity) {
        try {
            // Only the write permission is checked, but read and write are requested together with
            // request code 1. This class has no permission result handler, so a denial is not
            // acted on here.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
