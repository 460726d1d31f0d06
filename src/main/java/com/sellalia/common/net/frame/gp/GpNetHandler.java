/*
 * Type-5 network client whose sendBytes picks a path from reqMainType and reqSubType on the app's
 * TradeClient. [146,0], [146,1] and [146,2] requests always use the inherited sendBytes. Other
 * requests go through sendToServer while logged in and not reconnecting, and through the inherited
 * sendBytes otherwise.
 */
package com.sellalia.common.net.frame.gp;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.TradeClient;
import com.sellalia.common.connection.socket.ClientCallback;
import com.sellalia.common.net.frame.MessageListener;
import com.sellalia.common.net.frame.NetHandler;

public class GpNetHandler extends NetHandler implements MessageListener {

    public GpNetHandler(ClientCallback listener) {
        super(listener);
    }

    @Override
    public int sendBytes(byte[] bytes, int pageId, int functionId) {
        QlMobileApp app = QlMobileApp.getInstance();
        TradeClient gpclient = app.mTradegpNet;
        boolean isgpReconnect = app.isgpReconnect;
        // GpFrameHandler sets isgpReconnect when a [146,1] reply arrives.
        boolean gpReconnectLoginFlag = app.isGpLogin && !isgpReconnect;
        boolean isF_ZIJIN_QUERY = gpclient.reqMainType == 146;
        if (isF_ZIJIN_QUERY && (gpclient.reqSubType == 0
                || gpclient.reqSubType == 1
                || gpclient.reqSubType == 2)) {
            return super.sendBytes(bytes, pageId, functionId);
        } else {
            // 已登录且不在补登状态时改走 sendToServer
            if (gpReconnectLoginFlag) {
                sendToServer(bytes, pageId, functionId);
                // Returns 0 once the bytes have been handed to sendToServer.
                return 0;
            } else {
                return super.sendBytes(bytes, pageId, functionId);
            }
        }
    }
}
