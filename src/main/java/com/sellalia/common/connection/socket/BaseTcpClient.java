/*
 * Common base for the TCP clients. connectAddresses walks an address list and hands each usable
 * host and port to the subclass's connectSocket. sendBytes copies a slice and then passes it to
 * send. The connected flag, address count and chosen address are shared with the subclass, which
 * sets them when a connection completes.
 */
package com.sellalia.common.connection.socket;

import android.text.TextUtils;

import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.List;

public abstract class BaseTcpClient {
    private static final String LOG_TAG = "a";
    protected boolean connected = false;
    protected int attempts = 0;
    /**
     * Size of the last address list. The subclass compares it with its failure count to decide
     * that every address failed.
     */
    protected int addressCount = 0;
    protected String address;

    public void connectAddresses(final List<String> address) {
        Logger.info(LOG_TAG, String.valueOf(address));
        if (address == null || address.size() == 0) {
            Logger.error(LOG_TAG, "无可用连接地址");
            return;
        }
        // Already connected: no new attempt is made, and the callback just hears state 1 again.
        if (connected) {
            ClientCallback cb = getCallback();
            if (cb != null) {
                cb.onStateChanged(1);
            }
        } else {
            // Cleared so getAddress reports nothing until a new connection sets it.
            this.address = null;
            // Counts every entry, including ones skipped below for being empty or lacking a colon.
            addressCount = address.size();
            //逐个地址尝试连接
            for (String s : address) {
                // connectSocket is called for each valid entry in turn. NettyTcpClient runs each
                // call as its own pool task, so attempts overlap and the first to connect is kept.
                if (!TextUtils.isEmpty(s) && s.contains(":")) {
                    //取有效连接地址
                    String addr = QuoteUtils.getField(s, 1, '|');
                    //取地址的IP和Port
                    String ip = QuoteUtils.getColonPart(addr, 0);
                    String port = QuoteUtils.getColonPart(addr, 1);
                    Logger.info(LOG_TAG, "start connect addr：" + addr);
                    // A port that is not a number throws NumberFormatException here, and the
                    // remaining entries are not tried.
                    connectSocket(ip, Integer.parseInt(port));
                }
            }
        }
    }

    protected abstract void connectSocket(String host, int port);

    public abstract boolean send(final byte[] bytes);

    /**
     * 0, or -1 when send refuses the bytes (no link up yet).
     */
    public int sendBytes(final byte[] bytes, int offset, int length) {
        // Copies only the requested slice; for example, offset 4 and length 10 send bytes 4 to 13.
        byte[] byteArray = new byte[length];
        System.arraycopy(bytes, offset, byteArray, 0, length);

        return send(byteArray) ? 0 : -1;
    }

    public abstract ClientCallback getCallback();

    public boolean isConnected() {
        return connected;
    }

    public String getAddress() {
        return address;
    }
}
