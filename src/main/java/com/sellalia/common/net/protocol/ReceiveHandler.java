/*
 * Client contract: send bytes and hold an optional Android Handler for results.
 */
package com.sellalia.common.net.protocol;

import android.os.Handler;

public interface ReceiveHandler {
    void setHandler(Handler handler);

    Handler getHandler();

    int sendBytes(byte[] data, int position, int length);
}
