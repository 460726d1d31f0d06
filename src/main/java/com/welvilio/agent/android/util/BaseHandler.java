package com.welvilio.agent.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.logging.LogManager;

/**
 * Handler of the agent's worker threads: a failure while handling one message is logged and
 * never ends the thread or reaches the host app.
 */
public class BaseHandler extends Handler {
    public BaseHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Catching here covers Runnables posted to this handler as well as handleMessage.
        try {
            super.dispatchMessage(msg);
        } catch (Throwable t) {
            LogManager.getDelegate().error("handle message " + msg.what + " failed", t);
        }
    }

    /**
     * Empty, so messages without a callback are dropped unless a subclass overrides this.
     */
    @Override
    public void handleMessage(Message msg) {
    }
}
