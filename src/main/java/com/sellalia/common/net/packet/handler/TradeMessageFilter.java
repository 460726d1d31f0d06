/*
 * Sends each outgoing packet either through the parent handler or through sendToServer. Packets
 * whose pending request is main type 0x92 with subtype 0x00, 0x01 or 217 always use the parent
 * path. Any other packet uses sendToServer only while trade login is set and reconnect is not;
 * otherwise it also takes the parent path.
 */
package com.sellalia.common.net.packet.handler;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.TradeConnection;
import com.sellalia.common.connection.socket.ClientCallback;
import com.sellalia.common.net.frame.MessageListener;
import com.sellalia.common.net.frame.NetHandler;

public class TradeMessageFilter extends NetHandler implements
        MessageListener {

    public TradeMessageFilter(ClientCallback callback) {
        super(callback);
    }

    @Override
    public int sendBytes(byte[] data, int start, int len) {


        QlMobileApp app = QlMobileApp.getInstance();
        TradeConnection tradeConnection = app.mTradeqqNet;

        boolean tradelogin = false;
        tradelogin = app.isTradeLogin;
        boolean reconnect = false;
        reconnect = app.isqqReconnect;

        // A reconnect in progress counts as not logged in, so those packets fall back to the
        // parent path.
        tradelogin = tradelogin && !reconnect;

        int nMainType = tradeConnection.requestMainType;
        int nSubType = tradeConnection.requestSubType;

        // The choice rests on the connection's current request types, not on the bytes in data.
        boolean bHandleLocal =  (nMainType == 0x92) &&
                (nSubType == 0x00 || nSubType == 0x01 || nSubType == 217);

        if (bHandleLocal) {
            return super.sendBytes(data, start, len);
        } else {
            if (tradelogin)
                sendToServer(data, start, len);
            else
                return super.sendBytes(data, start, len);
        }

        // Reached only after sendToServer, so the caller gets 0 in that case.
        return 0;
    }
}
