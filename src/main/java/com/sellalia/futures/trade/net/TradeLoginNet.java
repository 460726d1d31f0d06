/*
 * Drives the futures trade session over the app's trade connection. connect sets up the connection
 * from configured addresses through initQhTradeNet and starts it. It then sends the handshake
 * [180,0], carrying the given public IP and a public key. login [180,2], changePassword [180,3]
 * and sendPostLoginRequest [180,31] each pack a request into a RecordTable, send it over that same
 * mTradeqhNet and return sendRequest's result.
 */
package com.sellalia.futures.trade.net;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.futures.trade.request.LoginRequest;
import com.sellalia.futures.trade.request.PasswordRequest;
import com.sellalia.futures.trade.request.PostLoginRequest;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.PasswordEncryptor;

import java.util.ArrayList;
import java.util.List;

public class TradeLoginNet {

    private static final String TAG = "a";

    private QlMobileApp app = QlMobileApp.getInstance();

    /**
     * 连接处理
     */
    public void connect(String myPublicIP) {

        Logger.debug(TAG, "开始期货交易连接[180,0]");

        // The addresses come from futures_trade.ini: [QhIp] num=N, ip1..ipN = "host:port|name".
        List<String> addrs = new ArrayList<>();
        IniFile cfg = app.getFuturesTradeCfg();
        // The count is read from the config on every pass, and when num is missing no addresses
        // are added.
        for (int i = 0; i < cfg.getInt("QhIp", "num", 0); i++) {
            addrs.add(cfg.getString("QhIp", "ip" + (i + 1), ""));
        }
        app.initQhTradeNet(addrs);

        if (!app.mTradeqhNet.isConnected()) {
            app.mTradeqhNet.startConnect();
        }

        // The key string is fetched between init and release, so it is captured before the
        // encryptor is released. Only its length is logged.
        PasswordEncryptor passencrypt = PasswordEncryptor.getInstance();
        passencrypt.init();
        String strQhRandom = passencrypt.getPublicKey();
        passencrypt.release();
        Logger.debug(TAG, "publickey len:" + strQhRandom.trim().length());

        // Declared final so the Runnable below can capture it, and its fields are filled before
        // the thread starts.
        final RecordTable table = new RecordTable();
        table.putString(20, myPublicIP);
        table.putString(21, strQhRandom);
        // The connect runs on its own thread: [180,0] goes out once the link is up (waited for up
        // to the connect's 20 s limit); a failed connect reports 206 itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 400 && !app.mTradeqhNet.isConnected(); i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait without sending [180,0].
                        return;
                    }
                }
                if (app.mTradeqhNet.isConnected()) {
                    app.mTradeqhNet.sendRequest(180, 0, table);
                }
            }
        }).start();
    }

    /**
     * 登陆处理
     */
    public int login(LoginRequest request) {

        Logger.debug(TAG, "开始期货交易登陆[180,2]");

        RecordTable table = new RecordTable();
        table.putString(3, request.branchNo);
        // The public key goes in field 21, as in the handshake. The account number goes in field
        // 22 rather than the field 1 used by the other requests.
        table.putString(21, request.publicKey);
        table.putString(22, request.accountNo);
        table.putString(16, request.password);
        table.putString(43, request.macAddress);
        table.putString(44, request.ipAddress);

        return app.mTradeqhNet.sendRequest(180, 2, table);
    }

    /**
     * 修改密码
     */
    public int changePassword(PasswordRequest request) {
        Logger.debug(TAG, "开始期货交易登陆[180,3]");
        RecordTable table = new RecordTable();
        table.putString(3, request.branchNo);
        table.putString(1, request.accountNo);
        table.putString(96, request.oldPassword);
        table.putString(97, request.newPassword);
        return app.mTradeqhNet.sendRequest(180, 3, table);
    }

    /**
     * 登录后请求 [180,31], whose reply may span several frames
     */
    public int sendPostLoginRequest(PostLoginRequest request) {
        Logger.debug(TAG, "登录后请求[180,31]");
        RecordTable table = new RecordTable();
        table.putString(3, request.branchNo);
        table.putString(1, request.accountNo);
        return app.mTradeqhNet.sendRequest(180, 31, table);
    }
}
