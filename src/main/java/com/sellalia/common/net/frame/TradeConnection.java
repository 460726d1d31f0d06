/*
 * Connection callback for one trade link of type 4 or 5. The type picks the sticky key and the
 * FrameHandler subclass. onData passes each received frame to that handler, and onStateChanged
 * turns connect and disconnect into control events on the same key while recording or clearing the
 * server address in app.mConnectAddress. onData is synchronized, so two frames never decode at
 * once in the handler, whose key, decompressor and partial tables carry over between frames.
 */
package com.sellalia.common.net.frame;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.message.MessageEvent;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.connection.socket.ClientCallback;
import com.sellalia.common.net.frame.gp.GpFrameHandler;
import com.sellalia.common.net.packet.handler.TradeResponseHandler;
import com.sellalia.utils.Logger;
import com.sellalia.utils.SpUtils;
import com.livedata.bus.ChannelRegistry;

import java.util.List;

public class TradeConnection implements ClientCallback {

    private static final String TAG = "e";

    private FrameHandler handler;
    private int type;
    private String key;

    public TradeConnection(int type) {
        setConnectionType(type);
    }

    /**
     * Only types 4 and 5 set key and handler; any other type leaves both as they were.
     */
    public void setConnectionType(int type) {
        this.type = type;
        if (type == 4) {
            this.key = "sticky_key_qq";
            this.handler = new TradeResponseHandler(type, key);
        } else if (type == 5) {
            this.key = "sticky_key_gp";
            this.handler = new GpFrameHandler(type, key);
        }
    }

    @Override
    public int getState() {
        return this.type;
    }

    @Override
    public String getRemoteAddress() {
        // Returns the sticky key, which sendToServer uses as its channel name.
        return key;
    }

    @Override
    public synchronized void onData(byte[] er) {
        handler.decodeFrame(er);
    }

    @Override
    public void onStateChanged(int state) {
        ConnectionManager manager = ConnectionManager.getInstance();
        QlMobileApp app = QlMobileApp.getInstance();
        SpUtils spUtils = app.spUtils;
        // A link the manager has already replaced (closed while it was still connecting) reports
        // nothing: the address below is read from the manager's client, and its close would close
        // that client.
        if (((NetHandler) manager.getProtocolClient(type)).getCallback() != this) {
            return;
        }
        switch (state) {
            case 1:
                // On connect, the client's address is replaced by any saved server entry that
                // contains it; with several matches, the last one in the list wins. Code 108 is
                // then posted for either type.
                if (type == 4) {
                    String addr = ((NetHandler) manager.getProtocolClient(4)).getAddress();
                    List<String> listAddr = spUtils.getList("addr_trade_qq");
                    if (listAddr != null && listAddr.size() > 0) {
                        for (int i = 0; i < listAddr.size(); i++) {
                            String serverAddr = listAddr.get(i);
                            if (serverAddr != null && serverAddr.contains(addr)) {
                                addr = serverAddr;
                            }
                        }
                    }
                    app.mConnectAddress.qqAddress = addr;
                    Logger.debug(TAG, "期权连接成功");
                } else if (type == 5) {
                    String addr = ((NetHandler) manager.getProtocolClient(5)).getAddress();
                    List<String> listAddr = spUtils.getList("addr_trade_gp");
                    if (listAddr != null && listAddr.size() > 0) {
                        for (int i = 0; i < listAddr.size(); i++) {
                            String serverAddr = listAddr.get(i);
                            if (serverAddr != null && serverAddr.contains(addr)) {
                                addr = serverAddr;
                            }
                        }
                    }
                    app.mConnectAddress.gpAddress = addr;
                    Logger.debug(TAG, "股票连接成功");
                }
                sendControl(108);
                break;
            case 0:
                Logger.debug(TAG, "已断开连接");
                // The client is closed before code 109 is posted, and then the stored address and
                // server info for this type are cleared. States other than 0 and 1 are ignored.
                manager.closeClient(type);
                sendControl(109);
                if (type == 4) {
                    app.mConnectAddress.qqAddress = "";
                    app.mConnectAddress.qqServerInfo = "";//期权连接成功当前IP
                } else if (type == 5) {
                    app.mConnectAddress.gpAddress = "";
                    app.mConnectAddress.gpServerInfo = "";//股票连接成功当前IP
                }

                Logger.log("已断开连接", type);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIdle() {
        sendControl(110);
    }

    private void sendControl(int messageCode) {
        MessageEvent msgEvent = new MessageEvent.Builder()
                .setCode(messageCode)
                .setCategory(type)
                .build();
        // Posted on the same key the handler was built with, so control codes and decoded results
        // share one channel.
        ChannelRegistry.get()
                .with(key, MessageEvent.class)
                .post(msgEvent);
    }
}
