/*
 * Starts the process: onCreate sets up the QlMobileApp singleton first, then applies its flags and
 * permission config, which need that initialized instance, before messaging, contract switching,
 * skins and crash reporting.
 */
package com.sellalia.common.app;

import android.support.multidex.MultiDexApplication;

import cn.feng.skin.manager.loader.SkinManager;

import com.lz.zs.R;
import com.sellalia.common.message.MessageDispatcher;
import com.tencent.bugly.crashreport.CrashReport;

public class QqbApplication extends MultiDexApplication {

    private static boolean printLogEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        //初始化网络框架
        QlMobileApp.getInstance().init(this);
        // printLogEnabled is not assigned in this class, so false is passed; init has already run,
        // so its crash handler check saw IsDebug still true.
        QlMobileApp.getInstance().IsPrintLog(printLogEnabled);
        QlMobileApp.getInstance().SetOpenSdk(false);
        QlMobileApp.getInstance().initQlmobileCfg();
        MessageDispatcher.init(this);
        ContractSwitcher.getInstance();
        initSkinManager();
        initBugly();
    }

    /**
     * 腾讯bugly
     */
    private void initBugly() {
        CrashReport.initCrashReport(getApplicationContext(), getString(R.string.ql_appid), false);
    }

    private void initSkinManager() {
        SkinManager.getInstance().init(this);//初始化全局Application
        SkinManager.getInstance().load();// 每次启动时默认使用的皮肤
    }
}
