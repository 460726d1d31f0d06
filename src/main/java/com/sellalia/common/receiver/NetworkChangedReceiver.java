/*
 * Reacts to each broadcast it receives by logging the intent action and, when DeviceUtils reports
 * a network available, reconnecting every session the app marks as logged in. The trade session
 * (isTradeLogin) goes through QqReloginManager and QqReconnectTask, and the Gp session (isGpLogin)
 * through the Gp pair. Both sessions can be reconnected in the same call.
 */
package com.sellalia.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.reconnect.GpReconnectTask;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.login.GpReloginManager;
import com.sellalia.login.QqReloginManager;
import com.sellalia.utils.Logger;
import com.sellalia.utils.DeviceUtils;

/**
 * 此对象用来监听手机网络设置更改的广播.
 */
public class NetworkChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 网络连接成功时尝试重新登录
        Logger.debug(TAG, "action:" + intent.getAction());
        reloginIfNetworkConnected(context);
    }

    /**
     * Always returns false, and onReceive ignores the result. Any exception from the availability
     * check or the reconnect calls is caught and printed here, so it never leaves onReceive.
     */
    private boolean reloginIfNetworkConnected(Context context) {
        try {
            boolean isNetWorkConnected = DeviceUtils.isNetworkAvailable(context);
            if (isNetWorkConnected) {
                if (QlMobileApp.getInstance().isTradeLogin) {
                    Logger.debug(TAG,"NetworkChangedReceiver--->网络连接成功,重新登录");
                    // For each session the relogin manager is asked to reconnect before its
                    // reconnect task connects, and both sessions use the same order.
                    QqReloginManager.getInstance().reconnect(true);
                    QqReconnectTask.getInstance().connect();
                }
                if (QlMobileApp.getInstance().isGpLogin) {
                    GpReloginManager.getInstance().reconnect(true);
                    GpReconnectTask.getInstance().connect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
