/*
 * Base of the trade reconnection tasks: it keeps an address list read from stored preferences, a
 * background loop that calls the subclass's reconnect, and an event bus subscription that hands
 * each MessageEvent to onTradeEvent on the main thread. start registers, sets running and builds
 * the loop thread without starting it; stop unregisters and ends the loop. reloginGp and reloginQq
 * rebuild a LoginRequest from JSON kept on the app and send it on the stock or option network.
 */
package com.sellalia.common.reconnect;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 重连基类
 */
public abstract class ReconnectTask {

    public List<String> addresses;
    public Thread thread;
    public boolean running;
    public QlMobileApp app;

    public ReconnectTask(String addressKey) {
        this.app = QlMobileApp.getInstance();
        this.addresses = app.spUtils.getList(addressKey);
    }
    
    public void start() {
        register();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Calls reconnect while the network is available, and waits 5 seconds between
                // passes; interruptThread ends the loop by clearing running and ends the wait.
                while (running) {
                    if (DeviceUtils.isNetworkAvailable(app.getContext())) {
                        reconnect();
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the thread at once without rechecking
                        // running.
                        return;
                    }
                }

            }
        });
    }
    
    public void register() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

    }

    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        interruptThread();
    }

    public abstract void reconnect();

    public abstract void onTradeEvent(int method, int kind, int arg1, int arg2);


    /**
     * Rebuilds the stock login request from the JSON the stock login kept in gpLoginInfo.
     */
    public void reloginGp() {
        String jsonStr = app.gpLoginInfo;
        // Gson returns null when jsonStr is null, so the request passed on may be null.
        LoginRequest request = new Gson().fromJson(jsonStr, LoginRequest.class);
        app.mTradegpNet.sendLoginRequest(request);
    }

    /**
     * Rebuilds the option login request from the JSON the option login kept in qqLoginInfo.
     */
    public void reloginQq() {
        String jsonStr = app.qqLoginInfo;
        LoginRequest request = new Gson().fromJson(jsonStr, LoginRequest.class);
        app.mTradeqqNet.sendAccountRequest(request);
    }

    public void showMessage(String msg) {
        ToastUtils.show(QlMobileApp.getInstance().getContext(), msg);
        Logger.log(msg, 5);
    }

    /**
     * Built without a Looper, the handler binds to the constructing thread's Looper and fails if
     * that thread has none.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage(msg);
            showMessage((String) msg.obj);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Arguments are reordered: an event with what 1, arg1 100, arg2 146 and arg3 0 becomes
        // onTradeEvent(1, 100, 0, 146).
        onTradeEvent(event.getWhat(), event.getArg1(), event.getArg3(), event.getArg2());
    }

    public void interruptThread() {
        // A second call, or one before start, only clears running.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        running = false;
    }
}
