/*
 * Launch activity that starts the Welvilio agent when qsId is 13. It then runs the base activity
 * setup, optionally starts the risk-tip service, and immediately hands over to SplashActivityNew
 * and finishes. While it exists, MessageEvents with what 0, 1 or 2 and messages passed to
 * processMessage go to the QLDataLoad singleton. Pressing back exits the whole app through
 * QlMobileApp.
 */
package com.sellalia.common.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.welvilio.agent.android.Welvilio;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.basenew.SplashActivityNew;
import com.sellalia.common.service.FengXianService;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity {

    /**
     * Assigned only after super.onCreate, so it is null during base-class setup.
     */
    private QLDataLoad dataLoader;
    private NetworkChangedReceiver networkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //博睿统计
        if (QlMobileApp.getInstance().mConfigInfo.getQsId() == 13) {
            // Empty when the login key is missing from the trade configuration, because
            // getBoshiAppKey turns null into "".
            String token = QlMobileApp.getInstance().mConfigInfo.getBoshiAppKey();
            Welvilio.withApplicationToken(token)
                    .start(this);
            Welvilio.withApplicationToken(token)
                    .withCrashReportingEnabled(true)
                    .start(this);
            Welvilio.withApplicationToken(token)
                    .withJsBridgeEnable(true)
                    .start(this);
        }
        // Super runs after the Welvilio start, so the agent is already running when the base
        // activity initializes.
        super.onCreate(savedInstanceState);
        // Obtained before the hand-off below, so messages that arrive before finish completes
        // still have a loader.
        dataLoader = QLDataLoad.getInstance(this);
        // 风险提示
        if (iniConfig.getInt("HaveRiskTip", "riskTip", 0) == 1) {
            // The flag is set before the service starts, so code that reads app.IsShowRiskTip
            // already sees true.
            app.IsShowRiskTip = true;
            startService(new Intent(SplashActivity.this, FengXianService.class));
        }

        startActivity(new Intent(SplashActivity.this, SplashActivityNew.class));
        // Finishing right after starting the next screen removes this activity from the back
        // stack.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消事件总线订阅
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (networkReceiver != null) {
            // 取消广播接收
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initLogic() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void processMessage(Message msg) {
        // Null messages, and messages that arrive before dataLoader is set, are dropped.
        if (msg != null) {
            if (dataLoader != null) {
                dataLoader.handleMessage(msg);
            }
        }
    }

    /**
     * Inner class tied to an outer SplashActivity; tag and activity must be assigned by whoever
     * creates it, otherwise the reload fails and is only printed.
     */
    public class NetworkChangedReceiver extends BroadcastReceiver {
        private String tag;
        SplashActivity activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(tag, "action:" + intent.getAction());
            reloadIfConnected(context);
        }

        /**
         * Reinitializes the outer activity's loader only when DeviceUtils reports a network; the
         * returned false is ignored by onReceive.
         */
        private boolean reloadIfConnected(Context context) {
            try {
                if (DeviceUtils.isNetworkAvailable(context)) {
                    activity.dataLoader.init();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; ExitApp then shuts down the rest of the app.
        super.onBackPressed();
        QlMobileApp.getInstance().ExitApp();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageEvent event) {
        // Only event codes 0, 1 and 2 are forwarded.
        if (event.getWhat() == 0 || event.getWhat() == 1 || event.getWhat() == 2) {
            // Events without an attached Message are ignored.
            Message msg = event.getMessage();
            if (msg != null) {
                dataLoader.handleMessage(msg);
            }
        }
    }
}
