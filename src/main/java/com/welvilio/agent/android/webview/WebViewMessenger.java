/*
 * Owns a dedicated HandlerThread named "webviewHandler" and a WebViewHandler on its looper; each
 * send method wraps one payload in a message whose what code and bundle key match WebViewHandler's
 * cases. start must run before sending, since payloads are dropped while handler is null or the
 * thread is missing or dead, and only sendXhrData logs the drop. quit stops and clears the thread,
 * so later sends are dropped.
 */
package com.welvilio.agent.android.webview;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welvilio.agent.android.util.NamedHandlerThread;
import com.welvilio.agent.android.util.StringUtil;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

class WebViewMessenger {
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Read by WebViewHandler on every message, so replacing it takes effect on the next handled
     * message.
     */
    WebviewCollector listener;
    private Logger logger;

    /**
     * The thread is created here but started only in start(); instances come from the byte
     * constructor, whose argument is ignored.
     */
    private WebViewMessenger() {
        logger = LogManager.getDelegate();
        handlerThread = new NamedHandlerThread("webviewHandler");
    }

    WebViewMessenger(byte unused) {
        this();
    }

    /**
     * quitSafely, used from API 18, still handles messages already due, while quit discards all
     * pending ones; clearing the field makes every later send drop.
     */
    public synchronized void quit() {
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
    }

    public void start(WebviewCollector collector) {
        // The listener is stored even if starting fails. A second call, or one after quit, throws
        // from handlerThread.start; the throwable is logged and handler keeps its old value.
        listener = collector;
        try {
            handlerThread.start();
            // getLooper waits until the new thread's looper exists, so the handler binds to a
            // ready looper.
            handler = new WebViewHandler(this, handlerThread.getLooper());
        } catch (Throwable th) {
            th.printStackTrace();
            logger.error("start webview handler exception:", th);
        }
    }

    public void sendJsError(CrashInfo crashInfo) {
        if (handler != null) {
            // Copied to a local so the null check and isAlive test use one reference even if quit
            // clears the field meanwhile.
            HandlerThread handlerThread = this.handlerThread;
            if (handlerThread != null && handlerThread.isAlive()) {
                // Message.obtain(handler) presets the target, but sendMessage sets it anyway, so
                // the bare Message.obtain() in other senders behaves the same.
                Message obtain = Message.obtain(handler);
                obtain.what = 0;
                Bundle bundle = new Bundle();
                bundle.putParcelable("MetaJSError", crashInfo);
                obtain.setData(bundle);
                handler.sendMessage(obtain);
                return;
            }
        }
    }

    public void sendWebViewPage(NavigationTimingSource navigationTimingSource) {
        if (handler != null) {
            HandlerThread handlerThread = this.handlerThread;
            if (handlerThread != null && handlerThread.isAlive()) {
                Message obtain = Message.obtain(handler);
                obtain.what = 1;
                Bundle bundle = new Bundle();
                bundle.putParcelable("MetaWebViewPage", navigationTimingSource);
                obtain.setData(bundle);
                handler.sendMessage(obtain);
                return;
            }
        }
    }

    public void sendResource(PageDataEntry pageDataEntry) {
        if (handler != null) {
            HandlerThread handlerThread = this.handlerThread;
            if (handlerThread != null && handlerThread.isAlive()) {
                Message obtain = Message.obtain();
                obtain.what = 2;
                obtain.obj = pageDataEntry;
                handler.sendMessage(obtain);
                return;
            }
        }
    }

    public void sendXhrData(String json) {
        if (handler != null) {
            HandlerThread handlerThread = this.handlerThread;
            if (handlerThread != null && handlerThread.isAlive()) {
                Message obtain = Message.obtain();
                obtain.what = 4;
                obtain.obj = json;
                handler.sendMessage(obtain);
                return;
            }
        }
        Logger log = this.logger;
        StringBuilder sb = new StringBuilder("handle xhr data: send message fail,mHandler:");
        sb.append(this.handler);
        sb.append(" , mHandlerThread:");
        HandlerThread handlerThread = this.handlerThread;
        // Appends null when the thread is gone, otherwise true for a dead thread and false for a
        // live one.
        sb.append(handlerThread == null ? null : Boolean.valueOf(!handlerThread.isAlive()));
        log.warn(sb.toString());
        this.logger.warn("handle xhr data: send message fail,xhr:\n".concat(String.valueOf(json)));
    }

    public void sendXhrUrl(String url) {
        if (handler != null) {
            HandlerThread handlerThread = this.handlerThread;
            if (handlerThread != null && handlerThread.isAlive()) {
                Message obtain = Message.obtain();
                obtain.what = 3;
                obtain.obj = url;
                handler.sendMessage(obtain);
                return;
            }
        }
    }

    public void sendWebViewError(UrlFilter urlFilter) {
        if (handler != null) {
            HandlerThread handlerThread = this.handlerThread;
            if (handlerThread != null && handlerThread.isAlive()) {
                Message obtain = Message.obtain(handler);
                obtain.what = 6;
                Bundle bundle = new Bundle();
                bundle.putParcelable("MetaWebViewError", urlFilter);
                obtain.setData(bundle);
                handler.sendMessage(obtain);
                return;
            }
        }
    }

    public void sendMessageText(String text) {
        // Empty text is dropped before the handler check; other text goes out with code 5, which
        // WebViewHandler passes to handleWebViewError.
        if (!StringUtil.isEmpty(text) && handler != null) {
            HandlerThread handlerThread = this.handlerThread;
            if (handlerThread != null && handlerThread.isAlive()) {
                Message obtain = Message.obtain();
                obtain.what = 5;
                obtain.obj = text;
                handler.sendMessage(obtain);
            }
        }
    }
}
