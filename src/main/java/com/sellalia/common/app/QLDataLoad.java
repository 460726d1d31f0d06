/*
 * Drives startup from the splash screen to the home page as a chain of network replies. init posts
 * a delayed STOPSPLASH message, and SplashHandler turns it into a certify login. The reply with
 * arg1 6 supplies an address string and a passport; updateConnectAddr stores the addresses and
 * rebuilds the networks, then the quote login is sent. The arg1 7 reply either shows an update
 * dialog or requests the T-menu page, and the arg1 36 reply fills and saves the T-menu and calls
 * the listener's onLoadFinish. The class is a singleton, and it shares state through the
 * QlMobileApp singleton and its preferences.
 */
package com.sellalia.common.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.bean.OrderSettingBean;
import com.sellalia.common.bean.RefreshConfig;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.service.ImportantNoticeService;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.update.activity.UpdateApkActivity;
import com.sellalia.update.view.dialog.UpdateDialog;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Sdk数据加载处理类
 */

public class QLDataLoad {

    /**
     * This is the what code of the delayed message posted by init; SplashHandler reacts to it by
     * calling doCertifyLogin instead of delegating.
     */
    private static final int STOPSPLASH = 10;

    /**
     * Preference key under which doHqLogin stores the passport.
     */
    private static final String SJTXZ = "sjtxz";
    private static final String TAG = QLDataLoad.class.getSimpleName();

    private static QLDataLoad mQLDataLoad = null;

    /**
     * Held weakly so the singleton does not keep a finished activity alive; every method returns
     * early once it is cleared.
     */
    private WeakReference<Activity> mActivityReference;

    /**
     * The network objects are given this handler, so their replies come back through SplashHandler
     * into handleMessage.
     */
    public SplashHandler mHandler = null;

    private int certifyTimes = 0;

    private IniFile iniFile;
    private IniFile iniFile_trade;
    private QlMobileApp qlApp;

    private String updateUrl;

    private OnDataLoadFinishListener mListener;
    /**
     * Splash delay in milliseconds, read by init; the default 0 posts STOPSPLASH with no delay.
     */
    private int mTime;
    public short start = 0;

    private QLDataLoad(Activity activity) {
        mActivityReference = new WeakReference<>(activity);
    }

    /**
     * The first call creates the instance. Later calls only rebind the weak reference to the new
     * activity and keep the handler, listener and other state.
     */
    public static QLDataLoad getInstance(Activity activity) {
        if (null == mQLDataLoad) {
            mQLDataLoad = new QLDataLoad(activity);
        } else {
            mQLDataLoad.mActivityReference = new WeakReference<>(activity);
        }
        return mQLDataLoad;
    }

    /**
     * 初始化数据
     */
    public void init() {
        Activity activity = mActivityReference.get();
        if (activity == null)
            return;

        qlApp = QlMobileApp.getInstance();
        iniFile = qlApp.getMIniFile();
        iniFile_trade = qlApp.getTradMIniFile();

        mTime = iniFile.getInt("splash", "time", 0);// 读取欢迎页停留时间参数

        NoticeManager.getInstance(activity);

        // Handler's no-argument constructor binds to the calling thread's Looper, so init must run
        // on a looper thread such as the main thread.
        mHandler = new SplashHandler(activity);
        Message msg = new Message();
        msg.what = STOPSPLASH;
        this.mHandler.sendMessageDelayed(msg, mTime);

        //是否初始化期权宝的自选列表
        if (!qlApp.spUtils.getBoolean("is_add")) {
            for (StockOrder so : qlApp.mZxStockInfos) {
                if (so.name.equals("510180") || so.name.equals("510050")) {
                    qlApp.spUtils.putBoolean("is_add", true);
                    break;
                }
            }
        }
    }

    /**
     * 进入主页
     */
    public void EntrySdkHomePage() {
        Activity activity = mActivityReference.get();
        if (activity == null)
            return;
        qlApp = QlMobileApp.getInstance();
        iniFile = qlApp.getMIniFile();
        // 判断短信开关是否开启
        int smsSwitch = iniFile.getInt("SmsSwitch", "switch", 0);
        // The SMS check applies only when login qsdm is 11 and SmsSwitch is 1. A user with no
        // saved phone then goes to AuthCodeActivity. Every other case opens QLMainActivityNew.
        if ((iniFile.getInt("login", "qsdm", 0) == 11) && smsSwitch == 1) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString("phone"))) {
                activity.startActivity(new Intent(activity, AuthCodeActivity.class));
            } else {
                activity.startActivity(new Intent(activity, QLMainActivityNew.class));
            }
        } else {
            activity.startActivity(new Intent(activity, QLMainActivityNew.class));
        }
    }

    /**
     * 登录认证服务器
     */
    private void doCertifyLogin() {
        Activity activity = mActivityReference.get();
        if (activity == null)
            return;
        // Without a network the user only gets a toast; nothing in this class retries, so the
        // startup chain stops here.
        if (DeviceUtils.isNetworkAvailable(activity)) {
            // The handler is set before sending so that the certify reply reaches handleMessage.
            qlApp.mCertifyNet.setHandler(mHandler);
            RefreshConfig config = new RefreshConfig();
            config.position = iniFile.getInt("login", "qsdm", 0);
            QuoteRequests.sendCertifyLogin(qlApp.mCertifyNet, config);
        } else {
            Toast.makeText(activity, "当前无法连接网络,请检查网络状态！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 登录行情服务器
     */
    private void doHqLogin() {
        Activity activity = mActivityReference.get();
        if (activity == null)
            return;
        qlApp.mHqNet.setHandler(mHandler);
        OrderSettingBean requestBean = new OrderSettingBean();
        // The passport was stored by handleMessage from the arg1 6 reply just before this call.
        requestBean.password = qlApp.passport;

        SpUtils.getInstance(activity).putString(SJTXZ, requestBean.password);

        requestBean.flag = iniFile.getInt("login", "qsdm", 0);
        requestBean.code = "V5.2.0.217(20191223-1)";
        QuoteRequests.sendHqLogin(qlApp.mHqNet, requestBean);
    }

    /**
     * 更新链接地址
     *
     * @param addr 链接地址
     */
    public static void updateConnectAddr(String addr) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        String group;
        List<String> addrs;
        int type;
        String addrTemp;
        List<String> addrQQ;
        List<String> addrGP;
        // The group count is the number of ';' fields. For example,
        // "type=1,addr1=a;type=2,addr1=b" gives 2. Without ';' the loop tries up to 6 groups and
        // stops at the first empty one.
        int addrNum = 6;
        if (addr != null && addr.contains(";")) {
            addrNum = addr.split(";").length;
        } else {
            addrNum = 6;
        }
        for (int j = 0; j < addrNum; j++) {
            group = QuoteUtils.getField(addr, j + 1, ';');
            // The first empty group ends parsing, so any groups after it are ignored.
            if (TextUtils.isEmpty(group)) {
                break;
            }
            // 解析行情地址
            Logger.debug(TAG, group);
            // Inside a group, pairs are separated by ',' and keys by '=', for example
            // "type=1,addr1=host:port,addr2=...". Types other than 1, 2, 3 and 6 are skipped.
            type = QuoteUtils.getIntKeyValue(group, "type", '=', ',');
            switch (type) {
                case 1:
                    addrs = new ArrayList<>();
                    // Type 1 scans addr1 to addr9 and skips gaps, unlike the other types, which
                    // stop at the first missing key.
                    for (int i = 1; i < 10; i++) {
                        addrTemp = QuoteUtils.getKeyValue(group, "addr" + i, '=', ',');
                        if (!TextUtils.isEmpty(addrTemp)) {
                            Logger.debug(TAG, "行情地址：" + addrTemp);
                            addrs.add(addrTemp);
                        }
                    }
                    qlApp.spUtils.putList(addrs, "addr_hq");
                    // The list is saved under addr_hq first, and the quote network is then rebuilt
                    // from ResaveAddr's result.
                    qlApp.initHqNet(qlApp.ResaveAddr("addr_hq", qlApp.HqIp));
                    break;
                case 2:
                    addrQQ = new ArrayList<>();
                    addrGP = new ArrayList<>();
                    for (int i = 1; i < 10; i++) {
                        addrTemp = QuoteUtils.getKeyValue(group, "addr" + i, '=', ',');
                        if (TextUtils.isEmpty(addrTemp)) {
                            break;
                        }
                        Logger.info(TAG, "addr:" + addrTemp);
                        // An entry containing 期权 goes only to the option list, even if it also
                        // contains 股票. An entry with only 股票 goes to the stock list. An entry with
                        // neither marker goes to both lists.
                        if (addrTemp.contains("期权") || addrTemp.contains("股票")) {
                            if (addrTemp.contains("期权"))
                                addrQQ.add(addrTemp);
                            else if (addrTemp.contains("股票"))
                                addrGP.add(addrTemp);
                        } else {
                            if (!TextUtils.isEmpty(addrTemp)) {
                                addrQQ.add(addrTemp);
                                addrGP.add(addrTemp);
                            }
                        }
                    }
                    // 交易地址原串，多券商模式下登录界面按券商名称从中挑选地址
                    qlApp.spUtils.putString("addr_list", group);
                    qlApp.spUtils.putList(addrQQ, "addr_trade_qq");
                    qlApp.spUtils.putList(addrGP, "addr_trade_gp");
                    // ResaveAddr is called for both trade lists, and its return values are not
                    // used here.
                    qlApp.ResaveAddr("addr_trade_qq", qlApp.QqIp);
                    qlApp.ResaveAddr("addr_trade_gp", qlApp.GpIp);
                    break;
                case 3:
                    addrs = new ArrayList<>();
                    for (int i = 1; i < 10; i++) {
                        addrTemp = QuoteUtils.getKeyValue(group, "addr" + i, '=', ',');
                        if (TextUtils.isEmpty(addrTemp)) {
                            break;
                        }
                        Logger.error(TAG, "addr: " + addrTemp);
                        // The filter tests the whole group, not the entry, so either every address
                        // of the group is kept or none is. The message network is then started
                        // even with an empty list.
                        if (group.contains("资讯")) {
                            addrs.add(addrTemp);
                        }
                    }
                    qlApp.spUtils.putList(addrs, "addr_message");
                    qlApp.initMessageNet(addrs);
                    break;
                case 6:
                    addrs = new ArrayList<>();
                    for (int i = 1; i < 10; i++) {
                        addrTemp = QuoteUtils.getKeyValue(group, "addr" + i, '=', ',');
                        if (TextUtils.isEmpty(addrTemp)) {
                            break;
                        }
                        Logger.debug(TAG, "addr: " + addrTemp);
                        // Type 6 filters on 认证 in the whole group in the same way, but only saves
                        // the list and starts no network.
                        if (group.contains("认证")) {
                            addrs.add(addrTemp);
                        }
                    }
                    qlApp.spUtils.putList(addrs, "addr_attestation");
                    break;
            }
        }
    }

    /**
     * 请求T型菜单数据
     */
    private void requestTMenu() {
        Logger.debug(TAG, "开始请求T型菜单数据");
        // The page request needs the quote network built by updateConnectAddr.
        if (qlApp.mHqNet == null) {
            Logger.debug(TAG, "requestTMenu:  qlApp.mHqNet is null");
            return;
        }
        // The handler is recreated if it is missing so the T-menu reply can still reach
        // handleMessage.
        if (mHandler == null) {
            Activity activity = mActivityReference.get();
            if (activity != null) {
                mHandler = new SplashHandler(activity);
            }
        }
        // Clearing the flag lets the next arg1 36 reply through; handleMessage sets it again to
        // ignore duplicates.
        qlApp.isForTxbj = false;
        qlApp.mHqNet.setHandler(mHandler);
        QuoteRequests.sendPageRequest(qlApp.mHqNet, qlApp.getMIniFile().getInt("market", "bd", 0), 0);//获取主页T型数据
    }

    public DialogUtils dialogUtils;

    public void DialogShow(String tip, String btnTitle, boolean isEnable) {
        try {
            Activity activity = mActivityReference.get();
            if (activity == null)
                return;
            // Only one dialog is kept: a showing one is cancelled and dismissed before the new one
            // replaces it.
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(activity, tip, btnTitle, null, isEnable);
            dialogUtils.show();
        } catch (Exception e) {
            Logger.error(TAG, "DialogShow--->" + e.toString());
        }
    }

    /**
     * Shows the tip with an empty button title and the dialog enabled.
     */
    public void DialogShow(String tip) {
        DialogShow(tip, "", true);
    }

    public void setOnDataLoadFinishListener(OnDataLoadFinishListener listener) {
        this.mListener = listener;
    }

    /**
     * 版本更新提示框
     *
     * @param title   标题
     * @param content 更新内容
     * @param apkUrl  升级文件地址
     */
    private void showUpdateDialog(String title, String content, String apkUrl) {
        Activity activity = mActivityReference.get();
        // 非强制更新时显示取消按钮
        String cancelButtonStr = !content.contains(activity.getString(R.string.force_updata)) ? "取消" : null;
        UpdateDialog updateDialog = new UpdateDialog(activity, title, content, "确定", cancelButtonStr);
        updateDialog.setListener(new UpdateDialog.UpdateDialogListener() {

            @Override
            public void onNegativeClick(View view, DialogInterface dialog, int which) {
                // 取消
                requestTMenu();
                dialog.dismiss();
            }

            @Override
            public void onPositiveClick(View view, DialogInterface dialog, int which) {
                // 确定
                if (apkUrl.startsWith("http") && apkUrl.endsWith(".apk")) {
                    Intent intent = new Intent(activity, UpdateApkActivity.class);
                    intent.putExtra("download_apk_url", apkUrl);
                    activity.startActivity(intent);
                }
                dialog.dismiss();
            }
        }).show();

    }

    /**
     * SplashHandler delegates every message other than STOPSPLASH to this method.
     */
    public void handleMessage(Message msg) {
        Activity activity = mActivityReference.get();
        if (activity == null)
            return;
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // When what is 100, arg1 selects which reply arrived. Any other what value also ends
        // loading: it calls onLoadFinish and disconnects the certify network.
        if (msg.what == 100) {
            // 收到数据
            if (msg.arg1 == 7) {
                // 行情登录
                Logger.debug(TAG, "行情登陆成功");
                if (msg.obj instanceof RecordTable) {
                    Logger.debug(TAG, "解析行情登陆数据");
                    RecordTable table = (RecordTable) msg.obj;
                    updateUrl = table.getString(46);// 获取升级文件路径
                    Logger.debug(TAG, "版本更新地址：" + updateUrl);
                    // In open-SDK mode the update dialog is skipped even when an upgrade path is
                    // present.
                    if (!TextUtils.isEmpty(updateUrl) && !qlApp.getIsOpenSdk()) {// 需要更新
                        showUpdateDialog("提示", table.getString(28), updateUrl);
                    } else {
                        requestTMenu();
                    }
                    // Both notice texts are stored whichever path was taken above.
                    qlApp.notificationMsg = table.getString(38);// 公告通知
                    qlApp.fieldPMDTxt = table.getString(74);// 走马灯公告
                }
            } else if (msg.arg1 == 6) {
                if (msg.obj instanceof RecordTable) {
                    RecordTable record = (RecordTable) msg.obj;
                    // The passport must be set before doHqLogin, which reads it.
                    String urls = record.getString(36);
                    qlApp.passport = record.getString(71);
                    this.updateConnectAddr(urls);
                    doHqLogin();
                }

            } else if (msg.arg1 == 36) {
                // Only the first T-menu reply after requestTMenu is processed.
                if (qlApp.isForTxbj) {
                    return;
                }
                qlApp.isForTxbj = true;
                Logger.debug(TAG, "T型数据获取成功--->进入主页");
                // 初始化t型数据
                List<StockInfo> list = (List<StockInfo>) msg.obj;
                int index = 0;

                for (StockInfo sq : list) {
                    qlApp.mTMenu.items.get(index).name = sq.name.trim();
                    // Raw integers are scaled by 10^decimals. For example, preClose 25830 with
                    // decimals 3 gives 25.83.
                    qlApp.mTMenu.items.get(index).prevClose = 1.0 * sq.preClose / Math.pow(10, sq.decimals);
                    qlApp.mTMenu.items.get(index).reserved = 1.0 * sq.reserved / Math.pow(10, sq.decimals);
                    qlApp.mTMenu.items.get(index).flag = (byte) sq.flag;

                    //如果尚未添加 将510180或510050添加到自选列表
                    if (!qlApp.spUtils.getBoolean("is_add")) {
                        if (sq.code.equals("510180")) {
                            StockOrder so = new StockOrder();
                            so.name = sq.code;
                            so.market = sq.market;
                            qlApp.mZxStockInfos.add(so);
                            qlApp.spUtils.putBoolean("is_add", true);
                        } else if (sq.code.equals("510050")) {
                            StockOrder so = new StockOrder();
                            so.name = sq.code;
                            so.market = sq.market;
                            qlApp.mZxStockInfos.add(so);
                            qlApp.spUtils.putBoolean("is_add", true);
                        }
                    }
                    index++;
                }
                //将T型的数据保存到本地
                qlApp.spUtils.putString("txbj_menu", new Gson().toJson(qlApp.mTMenu));

                // ImportantNoticeService starts only when openNotice is explicitly 0; a missing
                // key reads as -1.
                if (qlApp.getMIniFile().getInt("OpenImportantNotice", "openNotice", -1) == 0 &&
                        mActivityReference.get()!=null) {
                    mActivityReference.get().startService(new Intent(mActivityReference.get(), ImportantNoticeService.class));
                }

                if (mListener != null) {
                    mListener.onLoadFinish();
                }

                // The certify connection is closed once loading has finished.
                if (qlApp.mCertifyNet != null)
                    qlApp.mCertifyNet.disconnect();
            }
        } else {
            Logger.debug("insen","1231312");

            if (mListener != null) {
                mListener.onLoadFinish();
            }

            if (qlApp.mCertifyNet != null)
                qlApp.mCertifyNet.disconnect();
        }
    }

    /**
     * Splash处理类
     */
    public class SplashHandler extends Handler {

        /**
         * The activity is held weakly, and messages are dropped once it is gone.
         */
        private WeakReference<Activity> activityRef;

        public SplashHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity == null)
                return;
            Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
            // The delayed splash message starts the certify login; every reply from the networks
            // goes to the outer handleMessage.
            if (msg.what == STOPSPLASH) {
                // 进行下一步操作
                doCertifyLogin();
            } else {
                QLDataLoad.this.handleMessage(msg);
            }
        }
    }

}
