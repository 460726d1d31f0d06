/*
 * reconnect is gated on isTradeLogin and isqqReconnect. It subscribes the singleton to EventBus
 * and then either reopens the options link or sends the protocol tag. onEvent answers the link-up
 * event by sending the LoginRequest cached as JSON in qqLoginInfo. It answers the login-confirmed
 * event by restarting the heartbeat and posting a type-3 AppEvent. notifyEnabled is stored by
 * reconnect and decides whether postStatus shows progress text; the cache is the one
 * QqLoginPresenter.sendLogin writes.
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
 * Options-trade counterpart of GpReloginManager, replaying the login request kept in qqLoginInfo on
 * the options link.
 */
public class QqReloginManager {

    private QlMobileApp app;
    private boolean notifyEnabled;

    /**
     * Lazy singleton. After unregister nulls it, the next getInstance builds a new manager with
     * notifyEnabled back to false.
     */
    private static QqReloginManager instance;

    public static QqReloginManager getInstance() {
        if (instance == null) {
            instance = new QqReloginManager();
        }
        return instance;
    }

    private QqReloginManager() {
        app = QlMobileApp.getInstance();
    }

    /**
     * 自动重连
     *
     * @param notifyEnabled 是否需要给用户提示
     */
    public void reconnect(boolean notifyEnabled) {
        Logger.debug("ReLoginForQq", "期权登陆重连");
        // Skips unless an options login is active, because reloginFromStorage needs a cached
        // request, and while a dropped link is down: QqReconnectTask brings that back.
        if (!app.isTradeLogin || !app.isqqReconnect) {
            return;
        }
        // Registration precedes the network check, so the manager stays subscribed even when
        // offline and nothing is sent.
        register();
        if (DeviceUtils.isNetworkAvailable(app.getContext())) {
            // notifyEnabled changes only when a reconnect actually starts.
            this.notifyEnabled = notifyEnabled;
            postStatus("期权交易断开,请等待重连!");
            // A closed link is reopened, and its link-up event later triggers reloginFromStorage.
            // An open link goes straight to loginTrade.
            if (!app.mTradeqqNet.isConnected()) {
                app.mTradeqqNet.connect();
            } else {
                app.mTradeqqNet.loginTrade("20090514.01");
            }
        }
    }

    private void reloginFromStorage() {
        postStatus("正在重连!");
        String cache = app.qqLoginInfo;
        // Parses qqLoginInfo back into the request that sendLogin built, so the replay carries the
        // same device, version and account fields.
        LoginRequest loginRequest = new Gson().fromJson(cache, LoginRequest.class);
        app.mTradeqqNet.sendAccountRequest(loginRequest);
    }

    public void register() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unsubscribes and drops the singleton, so a later getInstance starts from default state.
     */
    public void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        instance = null;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        String TAG = "ReLoginForQq";
        int type = event.getWhat();
        int arg1 = event.getArg1();
        int arg3 = event.getArg3();
        event.getObj();
        if (type == 1) {
            if (arg1 == 100) {
                // Both branches require isTradeLogin, so events after logout are ignored; a
                // dropped link's key exchange is QqReconnectTask's to answer.
                if (arg3 == 0 && app.isTradeLogin && app.isqqReconnect) {
                    Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + arg1 + "," + arg3 + "]");
                    reloginFromStorage();
                } else if (arg3 == 1 && app.isTradeLogin) {
                    Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + arg1 + "," + arg3 + "]");
                    // The heartbeat resumes only once the login is confirmed. Listeners learn of
                    // the restored options session through the type-3 AppEvent.
                    app.mTradeqqNet.startHeartbeat();
                    EventBus.getDefault().post(new AppEvent(3, "DisconnectQQSucceed"));
                    app.isTradeLogin = true;
                    postStatus("重连成功!");
                }
            }
        }

    }

    /**
     * Posts the text as a type-1 AppEvent, and only when the last started reconnect asked for user
     * notices.
     */
    private void postStatus(final String status) {
        if (notifyEnabled) {
            EventBus.getDefault().post(new AppEvent(1, status));
        }
    }
}
