/*
 * Replays a cached stock-trade login after the trade link drops. reconnect checks the login flags,
 * subscribes the singleton to EventBus, and then either reopens the link or resends the protocol
 * tag. When the link-up event arrives, onEvent parses the JSON in gpLoginInfo and sends it. When
 * the login-confirmed event arrives, it restarts the heartbeat and broadcasts success.
 * notifyEnabled is stored by reconnect and decides whether postStatus shows any progress text.
 */
package com.sellalia.login;

import com.google.gson.Gson;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.utils.Logger;
import com.sellalia.utils.DeviceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lazy singleton. After unregister clears the static field, the next getInstance builds a fresh
 * manager whose notifyEnabled starts as false.
 */
public class GpReloginManager {
    private QlMobileApp app;
    private boolean notifyEnabled;

    private static GpReloginManager instance;

    public static GpReloginManager getInstance(){
        if(instance == null){
            instance = new GpReloginManager();
        }
        return  instance;
    }

    private GpReloginManager(){
        app = QlMobileApp.getInstance();
    }

    /**
     *
     * @param notifyEnabled 是否需要给用户提示
     */
    public void reconnect(boolean notifyEnabled){
        // Reconnect only when a stock login happened; otherwise there is no cached request to
        // replay. A dropped link that is down is GpReconnectTask's to bring back.
        if (!app.isGpLogin || !app.isgpReconnect){
            return;
        }
        // Subscribing happens before the network check. The manager therefore stays registered
        // even when no network is available and nothing is sent.
        register();
        if(DeviceUtils.isNetworkAvailable(app.getContext())){
            // notifyEnabled is only replaced when a reconnect actually starts, so a call made
            // while offline keeps the earlier setting.
            this.notifyEnabled = notifyEnabled;
            postStatus("股票交易断开,请等待重连!");
            // A closed link must be opened with connectDefault, and its link-up event triggers the
            // replay. An open link skips the socket step and goes straight to connectTrade.
            if (!app.mTradegpNet.isNetConnected()) {
                app.mTradegpNet.connectDefault();
            } else {
                app.mTradegpNet.connectTrade("20090514.01");
            }
        }
    }

    private void reloginFromStorage() {
        postStatus("正在重连!");
        String cache = app.gpLoginInfo;
        // The cached JSON is parsed back into a LoginRequest and sent unchanged, so the device and
        // version fields from the first login are reused.
        LoginRequest loginRequest = new Gson().fromJson(cache, LoginRequest.class);
        app.mTradegpNet.sendLoginRequest(loginRequest);
    }

    public void register() {

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unsubscribes and drops the singleton, so later getInstance calls return a new object with
     * default state.
     */
    public void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        instance = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        String TAG = "ReLoginForGp";
        int type = event.getWhat();
        int arg1 = event.getArg1();
        int arg3 = event.getArg3();
        // Only type 1 with arg1 100 is handled: arg3 0 means link up, so replay the login (a
        // dropped link's is GpReconnectTask's); arg3 1 means login confirmed.
        if (type == 1) {
            if (arg1 == 100) {
                if (arg3 == 0 && app.isGpLogin && app.isgpReconnect) {
                    Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + arg1 + "," + arg3 + "]");
                    reloginFromStorage();
                } else if (arg3 == 1 && app.isGpLogin) {
                    Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + arg1 + "," + arg3 + "]");
                    // The heartbeat restarts only after the server confirms the login. The type-3
                    // AppEvent lets listeners react to the restored stock session.
                    app.mTradegpNet.startHeartbeat();
                    EventBus.getDefault().post(new AppEvent(3, "DisconnectGPSucceed"));
                    app.isGpLogin = true;

                    postStatus("重连成功!");
                }
            }
        }
    }

    /**
     * Posts the text as a type-1 AppEvent. Nothing is posted when reconnect was called with false,
     * or before any reconnect has started.
     */
    private void postStatus(final String status) {
        if (notifyEnabled) {
            EventBus.getDefault().post(new AppEvent(1, status));
        }
    }

}
