/*
 * Base class for the app's fragments. onCreateView binds shared state and registers with EventBus,
 * then inflates getLayoutId and calls initViews and initData. A message handler is created only
 * when the host is a BaseActivity. It filters error codes into dialogs or a toast, forwards
 * messages to processMessage and raises risk tips, as the activity base does but with its own code
 * lists. The dialog and loading dialog are static fields of this class, separate from
 * BaseActivity's.
 */
package com.sellalia.common.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.feng.skin.manager.base.SkinBaseFragment;

import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.DataCallback;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.RiskTipManager;
import com.sellalia.common.view.RiskTipHelper;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.LoadingHelper;
import com.sellalia.utils.Logger;
import com.sellalia.utils.ProgressMessageDialog;
import com.sellalia.utils.ScreenUtils;
import com.sellalia.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * desc: <Fragment基类/>
 */
public abstract class BaseFragment extends SkinBaseFragment implements DataCallback {
    private static final String TAG = BaseFragment.class.getSimpleName();
    /**
     * Application singleton, set in initBase.
     */
    public QlMobileApp app;
    protected Context context;
    protected View rootView;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * Reset to true on every onCreateView before initViews runs, so a subclass has to turn it off
     * in initViews or later.
     */
    protected boolean shouldShowError = true;// 是否显示错误
    /**
     * Static and shared by every BaseFragment subclass; closed in onDestroy only if still showing.
     */
    public static DialogUtils dialog;
    public static ProgressMessageDialog loadingDialog;
    /**
     * Set true in onResume and false in onPause.
     */
    public boolean isResumed; // 当前视图是否真正显示到了用户面前
    /**
     * Read from the config's getQsId in onCreate, before onCreateView.
     */
    public int configValue;

    protected IniFile iniConfig;

    /**
     * 获取布局文件ID
     */
    public abstract int getLayoutId();

    /**
     * 初始化ViewS
     */
    public abstract void initViews();

    /**
     * 初始化数据
     */
    public abstract void initData();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configValue = QlMobileApp.getInstance().mConfigInfo.getQsId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initBase must run first so context, app and the handler exist when initViews and
        // initData use them.
        initBase();
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        initData();
        return rootView;
    }

    private void initBase() {
        shouldShowError = true;
        app = QlMobileApp.getInstance();
        // The host activity is used as the context for toasts and dialogs.
        context = getActivity();
        screenWidth = ScreenUtils.getScreenWidth(getActivity());
        screenHeight = ScreenUtils.getScreenHeight(getActivity());
        // Guarded because onCreateView can run again when the view is recreated, and a second
        // registration would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Fragments hosted outside BaseActivity get no handler, and handler stays null.
        if (getActivity() instanceof BaseActivity) {
            initHandler();
        }
    }

    protected LoadingHelper handler = null;
    /**
     * Builds the handler once; later calls keep the first instance and its host activity.
     */
    protected void initHandler() {
        if (handler == null) {
            handler = new LoadingHelper(getActivity()) {

                @Override
                public void handleMessage(Message msg) {
                    // The LoadingHelper's own handling runs before the filtering below.
                    super.handleMessage(msg);

                    // Messages arriving after the fragment is detached are dropped before any UI
                    // work.
                    if (getActivity() == null) {
                        return;
                    }

                    switch (msg.what) {
                        // -100 closes loading and shows the text unless arg1 is 213 or 212;
                        // shouldShowError is not checked here.
                        case -100:
                            dismissLoading();
                            if (msg.arg1 != 213 && msg.arg1 != 212) {
                                showMessage(((String) msg.obj));
                            }
                            break;
                        case 102:
                            // 102 always closes loading first. The listed codes show nothing and
                            // still reach processMessage. arg2 1 with arg1 4 returns, so
                            // processMessage is skipped.
                            dismissLoading();
                            if ((msg.arg2 == 1 && msg.arg1 == 5) || msg.arg1 == 232 || msg.arg1 == 26
                                    || (msg.arg1 == 16 && msg.arg2 == 145) || (msg.arg2 == 16 && msg.arg1 == 2) || msg.arg1 == 35) {
                                // 这些功能号的错误不弹框
                            } else if (msg.arg2 == 1 && msg.arg1 == 4) {
                                return;
                            } else {
                                // The error is shown only when non-empty and free of three fixed
                                // texts.
                                if (shouldShowError && msg.obj instanceof String) {
                                    String error = (String) msg.obj;
                                    Logger.info("异常MSG_RET_ERROR---->BaseFragment", "msg.arg2:" + msg.arg2 + "  msg.arg1:" + msg.arg1 + "   error:" + error);
                                    if (!TextUtils.isEmpty(error) && !error.contains("结果集没有记录") && !((String) msg.obj).contains("接收委托服务器应答数据超时") && !((String) msg.obj).contains("没有返回结果")) {
                                        // arg2 16, arg1 114 with a matching text gets a short
                                        // toast instead of a dialog; arg1 212, 16 or 10 get
                                        // nothing.
                                        if (msg.arg2 == 16 && msg.arg1 == 114 && error.contains("没有查询结果")) {
                                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                                        }else if (msg.arg1 == 212 || msg.arg1 == 16 || msg.arg1 == 10 ) {
                                            // 不弹出这些功能号的错误提示
                                        } else {
                                            showMessage(error);
                                        }
                                    }
                                }
                            }
                            break;
                        case 106: {
                            String message = (String) msg.obj;
                            if (message.contains("接收委托服务器应答数据超时")) {
                            } else {
                            }
                            break;
                        }
                        case 107: {
                            String message = (String) msg.obj;
                            if (message.contains("接收委托服务器应答数据超时")) {
                            } else {
                            }
                            break;
                        }
                        case 204:
                            // Returning skips processMessage while trade login is active and the
                            // app is marked backgrounded; 205 checks the other login flag.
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

                    // Reached by every message not returned early, after the error handling.
                    processMessage(msg);

                    // arg1 243 with a RecordTable payload goes to RiskTipHelper, and arg1 217 goes
                    // to RiskTipManager, both with the host activity.
                    if (msg.arg1 == 243 && msg.obj != null && msg.obj instanceof RecordTable) {
                        RiskTipHelper.getInstance().showRiskTip(getActivity(), (RecordTable) msg.obj);
                    }
                    if (msg.arg1 == 217 && msg.obj != null && msg.obj instanceof RecordTable) {
                        RecordTable resRt = (RecordTable) msg.obj;
                        Log.v("TEST", "Basefragment====handlerRecvMsg");
                        RiskTipManager.getInstance().checkRiskTip(getActivity(), resRt);
                    }
                }

            };
        }
    }

    /**
     * 不做任何处理
     */
    @Override
    public void handleData(Message msg) {
    }

    /**
     * 处理通讯信息
     */
    public abstract void processMessage(Message msg);

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissLoading();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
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
     * POSTING delivery: code 1 payloads are cast to String and toasted, then onAppEvent receives
     * every event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(AppEvent event) {
        if (event.getCode() == 1) {
            showToast((String) event.getPayload());
        }
        onAppEvent(event);
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onAppEvent(AppEvent event) {
    }

    /**
     * Uses the host activity captured in initBase.
     */
    protected void showToast(String msg) {
        ToastUtils.show(context, msg);
    }

    /**
     * Drops messages containing either of two fixed texts. The inner try lets a failure while
     * closing the old dialog still allow the new one to show.
     */
    public void showDialog(String strmsg, String title, boolean iscancel) {
        try {
            if (!TextUtils.isEmpty(strmsg) && (strmsg.contains("解密数据") || strmsg.contains("接收数据"))) {
                return;
            }
            try {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            dialog = new DialogUtils(context, strmsg, title, null, iscancel);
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
            Logger.error(TAG, "DialogShow--->" + e.toString());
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
     * A loading dialog still showing is replaced by a new one on the host activity.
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
        loadingDialog = new ProgressMessageDialog(getActivity(), msg);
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


    /**
     * Main thread delivery, as in BaseActivity, for risk tips on message 100 with function 217;
     * events built without a Message (the futures link's) carry none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if (event.getMessage() != null) {
            handleEventMessage(event.getMessage());
        }
    }

    /**
     * Only what 100 with arg1 217 and a RecordTable payload is passed to RiskTipManager with the
     * host activity.
     */
    public void handleEventMessage(Message msg) {

        if (msg.what == 100) {
            if (msg.arg1 == 217 && msg.obj != null && msg.obj instanceof RecordTable) {
                RecordTable resRt = (RecordTable) msg.obj;
                RiskTipManager.getInstance().checkRiskTip(getActivity(), resRt);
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
