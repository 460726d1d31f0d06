/*
 * Drives the options-trade login for a LoginView. start shows loading, and connect builds the
 * options link from the stored address list, attaches handler, and then either opens the socket or
 * sends the protocol tag. When the link comes up, handler resolves a device id and calls
 * sendLogin. sendLogin fills device and app fields into the view's LoginRequest, sends it, and
 * caches it as JSON in qqLoginInfo for QqReloginManager to replay. Login success, error replies
 * and connection failure all come back through handler to hide loading and update the view.
 */
package com.sellalia.login;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.utils.AddressResolver;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.Logger;

/**
 * 期权登录接口
 */
public class QqLoginPresenter {
    private static final String TAG = "c";

    private QlMobileApp app = null;
    private Context context = null;
    private LoginView view;

    public QqLoginPresenter(LoginView loginView) {
        this.view = loginView;
        context = view.getContext();
    }

    public void start() {
        view.showLoading();
        connect();
    }

    /**
     * 建立网络连接
     */
    public void connect() {
        // app is assigned here rather than in the constructor. sendLogin and the handler's error
        // cases therefore depend on connect having run first.
        app = view.getApp();
        // The link is rebuilt from the saved address list on every connect. A null mTradeqqNet
        // afterwards is reported as having no address.
        app.initQqTradeNet(app.spUtils.getList("addr_trade_qq"));

        if (app.mTradeqqNet == null) {
            view.showError("无期权交易连接地址");
            return;
        }

        // The handler is attached before connecting so the connect result (what 100, arg1 0)
        // reaches this presenter.
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + !app.mTradeqqNet.isConnected());
        // A link still connecting gets the protocol tag on its connect event; one already up is
        // sent it here.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 发送登录包
     * @param deviceID 设备ID
     */
    public void sendLogin(String deviceID) {
        // The request object from the view is filled in place. The phone number comes from saved
        // preferences and fundAccount from app.yybCode.
        LoginRequest loginRequest = view.getLoginInfo();
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.phone = app.spUtils.getString("phone");     //移动电话
        loginRequest.deviceId = deviceID;      //设备ID
        loginRequest.macAddress = DeviceUtils.getDeviceInfo(context);
        loginRequest.imei = app.IMEI;      //IMEI
        loginRequest.imsi = app.IMSI;     //IMSI
        loginRequest.version = "V5.2.0.217(20191223-1)";    //软件版本号
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;    //手机型号
        loginRequest.fileVersion = "20150215.01";
        // Re-attaching sends the login reply to this presenter's handler even if the link's
        // handler was replaced after connect.
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendAccountRequest(loginRequest);
        // Caching happens after the send. This JSON is what QqReloginManager parses to replay the
        // same request after a drop.
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * Bound to the Looper of the thread that creates the presenter. Code 100 with arg1 0 means
     * link up and 100 with arg1 1 means login success. Codes 102 and 106 clear isTradeLogin, and
     * 204 means the connection failed.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    //连接建立后发送登录包
                    if (msg.arg1 == 0) {
                        // Both callbacks end in sendLogin, so a failed lookup still logs in, using
                        // DeviceUtils.getDeviceId() instead.
                        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
                            @Override
                            public void onSuccess(String deviceID) {
                                sendLogin(deviceID);
                            }

                            @Override
                            public void onFailure() {
                                sendLogin(DeviceUtils.getDeviceId());
                            }
                        });
                    } else if (msg.arg1 == 1) { //交易登录成功
                        view.hideLoading();
                        view.onLoginComplete();
                    }
                    break;
                case 102:
                case 106:
                    view.hideLoading();
                    app.isTradeLogin = false;
                    // A non-String obj produces no message; the user only sees loading disappear.
                    if (msg.obj instanceof String) {
                        view.showError((String) msg.obj);
                    }
                    break;
                // Connection failure hides loading and shows an error, leaving isTradeLogin
                // unchanged.
                case 204:
                    view.hideLoading();
                    view.showError("连接服务器失败");
                    break;
            }
        }
    };
}
