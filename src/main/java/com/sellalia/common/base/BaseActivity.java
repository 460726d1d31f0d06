/*
 * Base class for the app's screens. onCreate adjusts orientation, colors the status bar and binds
 * the app singleton. It registers a screen-off receiver, then calls the subclass hooks in a fixed
 * order. Network replies arrive on the handler field, which turns selected error codes into
 * dialogs and closes the loading dialog. Unless returned early, it forwards the message to
 * processMessage and raises risk tips. Lifecycle callbacks and the receiver write the background
 * flag and timestamps on the shared app object, which the 204/205 cases read. The dialog and
 * loading dialog are static, so all subclasses share one of each.
 */
package com.sellalia.common.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.feng.skin.manager.base.SkinBaseFragmentActivity;

import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.DataCallback;
import com.sellalia.common.constant.NetWorkBroadcastReceiver;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.receiver.HomeReceiver;
import com.sellalia.common.view.RiskTipManager;
import com.sellalia.common.view.RiskTipHelper;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.LoadingHelper;
import com.sellalia.utils.Logger;
import com.sellalia.utils.OrientationUtils;
import com.sellalia.utils.ProgressMessageDialog;
import com.sellalia.utils.ToastUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * desc: <Activity基类/>
 */
public abstract class BaseActivity extends SkinBaseFragmentActivity implements DataCallback {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Application singleton, set in initBase before any subclass hook runs; the background flags,
     * login flags and quote-network fields used below all live on it.
     */
    protected QlMobileApp app;
    protected IniFile iniConfig;
    protected FragmentActivity activity;
    protected Context context;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * Static and shared by every BaseActivity subclass: showDialog and showConfirmDialog replace
     * it, and onDestroy closes and clears it only when it is still showing.
     */
    public static DialogUtils dialog;
    public static ProgressMessageDialog loadingDialog;
    /**
     * Read only in the handler's -100 and 102 branches; when true the message text is not shown,
     * but the loading dialog is still closed and processMessage still runs.
     */
    protected boolean isSubHandError = false; // 为true时不弹出错误提示
    /**
     * Filled from the config's getQsId in onCreate before the init hooks, so subclasses can branch
     * on it while building their layout.
     */
    public int configValue;
    /**
     * Set true at the end of onResume and false in onPause.
     */
    public boolean isResumed; // 当前视图是否真正显示到了用户面前
    public boolean isInteractive = true;
    public boolean isHidden = false;//是否是隐藏状态
    /**
     * Registered through HomeReceiver.register in onStart and released in onDestroy.
     */
    private HomeReceiver homeReceiver = new HomeReceiver();//home键
    /**
     * DataCallback entry point; ignores the message, so subclasses that need it must override.
     */
    @Override
    public void handleData(Message msg) {
        // 不做处理
    }

    /**
     * Init hooks run once from onCreate after initBase, in the order initLayout, initData,
     * initView, initListeners, initLogic, so listeners are attached before initLogic starts.
     */
    protected abstract void initLayout();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initView();

    protected abstract void initLogic();

    protected abstract void initListeners();

    /**
     * Receives each handler message after the error-dialog and loading handling, except the
     * 204/205 cases that return early.
     */
    public abstract void processMessage(Message msg);

    /**
     * Hook invoked by onEvent(AppEvent) for every event, after the code 1 toast.
     */
    public void onAppEvent(AppEvent event) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only on API 26 and later, and only for translucent or floating windows; done before
        // super.onCreate so the adjustment applies before the platform creates the activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //8.0系统禁止
            if (OrientationUtils.isTranslucentOrFloating(this)) {
                OrientationUtils.fixOrientation(this);
            }
        }
        super.onCreate(savedInstanceState);
        configValue = QlMobileApp.getInstance().mConfigInfo.getQsId();
        // initBase must precede the hooks because it sets app, context, activity and the screen
        // size that subclasses use inside them.
        initStatusBar();
        initBase();
        initLayout();
        initData(savedInstanceState);
        initView();
        initListeners();
        initLogic();
        //屏幕截图
        if (QlMobileApp.getInstance().mConfigInfo.isScreenshotsDisabled()) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings when the
            // config disables them.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 屏幕横竖屏问题  android 8.0以上版本禁止
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Same API 26 and translucent test as onCreate; such requests are logged and dropped
        // instead of reaching the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtils.isTranslucentOrFloating(this)) {
            Logger.debug(TAG,"api 26 全屏横竖屏切换 crash");
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Message handler bound to this activity at construction; what selects the branch below, while
     * arg1 and arg2 are the codes the filters compare.
     */
    public LoadingHelper handler = new LoadingHelper(this) {

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "what:" + msg.what + " arg2:" + msg.arg2 + " arg1:" + msg.arg1
                    + " isSubHandError:" + isSubHandError);

            switch (msg.what) {
                // -100: close loading and show obj as a dialog when it is a String and errors are
                // not suppressed.
                case -100:
                    dismissLoading();
                    if (msg.obj instanceof String && !isSubHandError) {
                        showMessage(((String) msg.obj));
                    }
                    break;

                case 102:
                    // For 102 with arg1 16, 212, 1 or 4, or arg1 5 with arg2 1, no dialog is
                    // raised here; e.g. arg1 16 skips this branch, but the later arg1 check still
                    // closes loading.
                    if (((msg.arg2 == 1) && (msg.arg1 == 5)) || (msg.arg1 == 16)
                            || (msg.arg1 == 212) || (msg.arg1 == 1) || msg.arg1 == 4) {
                        // 这些功能号的错误不弹框
                    } else {
                        dismissLoading();
                        // The error text is shown only if it contains none of four fixed texts and
                        // arg1 is not 112.
                        if (msg.obj instanceof String && !isSubHandError && !((String) msg.obj).contains("不支持的功能号:[146,254]")
                                && !((String) msg.obj).contains("结果集没有记录") && !((String) msg.obj).contains("接收委托服务器应答数据超时")
                                && !((String) msg.obj).contains("没有返回结果") && msg.arg1 != 112) {
                            // On the rise/fall screen, arg1 213 uses showConfirmDialog, which
                            // skips showDialog's text filter and does not close the previous
                            // dialog first.
                            if (msg.arg1 == 213) {
                                if (BaseActivity.this instanceof RiseFallActivity) {
                                    showConfirmDialog(((String) msg.obj), "");
                                } else {
                                    showMessage(((String) msg.obj));
                                }
                            } else {
                                showMessage(((String) msg.obj));
                            }
                        }
                    }
                    break;

                case 204:
                    // Returning here skips the loading dismissal and processMessage when trade
                    // login is active and the app is marked as backgrounded; 205 does the same for
                    // the other login.
                    if (app.isTradeLogin && app.IsBackground) {
                        return;//后台被踢
                    }
                    break;
                case 205:
                    if (app.isGpLogin && app.IsBackground) {
                        return;//后台被踢
                    }
                    break;
                default:
                    break;
            }


            // Any arg1 except 0 and 1 closes loading, so e.g. arg1 243 closes it while arg1 1
            // leaves it open.
            if (msg.arg1 != 0 && msg.arg1 != 1) {
                dismissLoading();
            }

            if (msg != null) {
                // processMessage runs before the risk tips, so the subclass sees the message
                // first.
                processMessage(msg);
                // arg1 243 with a RecordTable payload goes to RiskTipHelper; arg1 217 with a
                // RecordTable goes to RiskTipManager.
                if (msg.arg1 == 243 && msg.obj != null && msg.obj instanceof RecordTable) {
                    RiskTipHelper.getInstance().showRiskTip(BaseActivity.this, (RecordTable) msg.obj);
                }
                if (msg.arg1 == 217 && msg.obj != null && msg.obj instanceof RecordTable) {
                    RecordTable resRt = (RecordTable) msg.obj;
                    Log.v("TEST", "BaseActiviy====handlerRecvMsg1");
                    RiskTipManager.getInstance().checkRiskTip(BaseActivity.this, resRt);
                }
            }
        }
    };

    /**
     * Registered in initBase for a custom action and screen on/off; only SCREEN_OFF has an effect.
     */
    public NetWorkBroadcastReceiver netWorkReceiver = new NetWorkBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 锁屏时记录进入后台的时间
            if (action.equals("android.intent.action.SCREEN_OFF")) {
                if (app.isTradeLogin) {
                    // A time is stamped only while the value is 0, so repeated screen-offs keep
                    // the first stamp; onStop, by contrast, always overwrites it.
                    if (app.lastTimeQQ == 0) {
                        app.IsBackground = true;
                        app.lastTimeQQ = System.currentTimeMillis();
                    }
                }
                if (app.isGpLogin) {
                    if (app.lastTimeGP == 0) {
                        app.IsBackground = true;
                        app.lastTimeGP = System.currentTimeMillis();
                    }
                }
            }
        }

    };

    /**
     * On API 21+, clears translucent status and enables system-bar background drawing, which
     * setStatusBarColor needs to take effect; any failure is printed and ignored.
     */
    private void initStatusBar() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this,R.color.ql_title_bg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTING delivery runs on the poster's thread. The payload of code 1 is cast to String and
     * toasted. Events arrive only after the first onResume registers this activity.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(AppEvent event) {
        if (event.getCode() == 1) {
            showToast((String) event.getPayload());
        }
        onAppEvent(event);
    }


    /**
     * Binds shared state, makes sure the quote network exists and registers netWorkReceiver;
     * called once from onCreate.
     */
    private void initBase() {
        app = QlMobileApp.getInstance();
        iniConfig = app.getMIniFile();
        context = getApplicationContext();
        activity = this;

        if (app.mConnectAddress == null) {
            // With no connect address the whole process is killed at once and nothing after this
            // runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        if (app.mHqNet == null) {
            // Builds the quote network lazily from the stored "addr_hq" address list.
            app.initHqNet(app.spUtils.getList("addr_hq"));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.test.receive.data");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(netWorkReceiver, filter);

        // Screen size is read once here; later rotations do not update it.
        initScreenSize();
    }

    /**
     * 获取屏幕宽高
     */
    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because onResume repeats on each return to the screen and registering twice
        // would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Also rebuilds when the address count is 0, not only when the network object is missing.
        if (app.mHqNet == null || app.mAddrNum_hq == 0) {
            app.initHqNet(app.spUtils.getList("addr_hq"));
        }
        //切换到前台时清除后台标记
        app.IsBackground = false;
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Timestamps are written only when the app process itself has left the foreground, not when
     * moving between its own screens.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isAppInBackground(context)) {//程序不在前台
            //记录应用进入后台的时间
            if (app.isTradeLogin) {
                app.IsBackground = true;
                app.lastTimeQQ = System.currentTimeMillis();
            }
            if (app.isGpLogin) {
                app.IsBackground = true;
                app.lastTimeGP = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        HomeReceiver.register(homeReceiver, BaseActivity.this);
    }

    /**
     * 判断是否不在前台展示
     */
    public boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(netWorkReceiver);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        HomeReceiver.unregister(homeReceiver, BaseActivity.this);
        if (dialog != null)
            if (dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
        if (loadingDialog != null)
            if (loadingDialog.isShowing()) {
                loadingDialog.cancel();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
    }

    /**
     * 显示Toast消息
     */

    protected void showToast(String msg) {
        ToastUtils.show(context, msg);
    }


    /**
     * Drops messages containing either of two fixed texts. A showing dialog is closed before the
     * new one is created; both buttons only dismiss. Exceptions are logged and swallowed.
     */
    public void showDialog(String strmsg, String title, boolean iscancel) {
        try {
            if (!TextUtils.isEmpty(strmsg) && (strmsg.contains("解密数据") || strmsg.contains("接收数据"))) {
                return;
            }
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                    dialog.dismiss();
                    dialog = null;
                }
            }
            dialog = new DialogUtils(activity, strmsg, title, null, iscancel);
            dialog.show();
            dialog.setonClick(new IClickCallBack() {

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
     * Always cancelable. Unlike showDialog it neither filters the text nor closes a dialog already
     * showing.
     */
    public void showConfirmDialog(String strmsg, String title) {
        try {
            dialog = new DialogUtils(activity, strmsg, title, null, true);
            dialog.show();
            dialog.setonClick(new IClickCallBack() {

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
     * Null or empty text is ignored; otherwise a cancelable dialog with an empty title is shown.
     */
    public void showMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        showDialog(msg, "", true);
    }


    /**
     * A loading dialog still showing is closed before a new one is created on this activity.
     */
    public void showLoading(String msg) {
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = new ProgressMessageDialog(activity, msg);
        loadingDialog.show();

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
            }
        }, 6000);
    }

    //关闭等待对话框
    public void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public Resources getResources() {//还原默认字体大小
        Resources res = super.getResources();
        //防止修改系统字体
        Configuration intoConf = new Configuration();
        intoConf.setToDefaults();
        res.updateConfiguration(intoConf, res.getDisplayMetrics());
        return res;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if (event.getMessage() != null) {
            handleEventMessage(event.getMessage());
        }
    }

    /**
     * Only what 100 with arg1 217 and a RecordTable payload reaches RiskTipManager; other messages
     * are ignored.
     */
    public void handleEventMessage(Message msg) {

        if (msg.what == 100) {
            if (msg.arg1 == 217 && msg.obj != null && msg.obj instanceof RecordTable) {
                RecordTable resRt = (RecordTable) msg.obj;
                Log.v("TEST", "BaseActiviy====handlerRecvMsg1");
                RiskTipManager.getInstance().checkRiskTip(BaseActivity.this, resRt);
            }
        }

    }

    /**
     * DataCallback error callback; ignored here.
     */
    @Override
    public void onDataError(String msg){

    }
}
