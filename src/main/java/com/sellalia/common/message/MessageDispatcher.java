/*
 * Routes bus events from five sticky channels into reconnect, login and resend work, then fans the
 * remaining events out to registered presenters and message listeners. init must run first: it
 * stores the application context and subscribes one EventObserver per channel. Event code 109
 * triggers reconnection, 110 restores the login state, and 108 resends or redoes the handshake
 * after a reconnect. Quote requests lost while disconnected wait in reconnectQueue until code 108
 * arrives for category 2 or 3. All state is static and shared across the process.
 */
package com.sellalia.common.message;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import com.livedata.bus.ChannelRegistry;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.DataCallback;
import com.sellalia.common.basenew.IPresenter;
import com.sellalia.common.bean.RecordEntry;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.connection.socket.WorkerThreadPool;
import com.sellalia.common.net.protocol.PacketChannelHandler;
import com.sellalia.common.reconnect.GpReconnectTask;
import com.sellalia.common.reconnect.QqReconnectTask;
import com.sellalia.utils.Logger;
import com.sellalia.utils.ToastUtils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class MessageDispatcher {

    private static final String TAG = "b";
    private static Context appContext;

    /**
     * LinkedHashSet keeps registration order for delivery and ignores a second add of the same
     * object.
     */
    private static Set<DataCallback> messageListeners = new LinkedHashSet<>();
    private static Set<IPresenter> presenters = new LinkedHashSet<>();
    private static Queue<Object[]> reconnectQueue = new LinkedList<>();
    /**
     * Entries here and in bufferQueue use the same three-element layout as reconnectQueue.
     */
    public static Queue<Object[]> sendQueue = new LinkedList<>();
    public static Queue<Object[]> bufferQueue = new LinkedList<>();

    public static void addPresenter(IPresenter mPresenter) {
        presenters.add(mPresenter);
    }

    public static void removePresenter(IPresenter mPresenter) {
        presenters.remove(mPresenter);
    }

    public static void init(Context context) {
        // The context is used only for the toast shown after a quote reconnect.
        appContext = context;
        subscribeSticky("sticky_key_gp");
        subscribeSticky("sticky_key_qq");
        subscribeSticky("sticky_key_hq");
        subscribeSticky("sticky_key_zx");
        subscribeSticky("sticky_key_rn");
    }

    private static void subscribeSticky(String key) {
        // Each channel gets its own observer instance, but all of them run the same handling.
        ChannelRegistry.get().with(key, MessageEvent.class)
                .subscribe(new EventObserver());
    }

    private static class EventObserver implements Observer<MessageEvent> {
        @Override
        public void onChanged(MessageEvent event) {
            // Child type 14 is only logged here; it does not change how the event is dispatched.
            if (event.childType == 14) {
                Logger.debug(TAG, " childType = 14  pageid=" + event.pageId);
            }
            Message msg = event.message;
            int category = event.category;
            // Code 110 returns early, so login-state events never reach presenters or listeners.
            // Codes 109 (except a replaced link's, below) and 108 fall through and are still dispatched.
            switch (event.code) {
                case 109:
                    // a link the manager replaced after it posted this (a retry that failed as the
                    // quote login made its own) reports nothing, as in ConnectionController
                    if (event.obj != null && event.obj != ((PacketChannelHandler) ConnectionManager.getInstance().getClient(category)).getCallback()) {
                        return;
                    }
                    // handleDisconnect runs only for the current link's own callback, or for an
                    // event with no obj.
                    handleDisconnect(category);
                    break;
                case 110:
                    handleLoginState(category);
                    return;
                case 108:
                    resendQueued(category);
                    break;
            }
            // Trading categories 4 and 5 stop here, so their events only drive reconnect, login
            // and resend and are never forwarded. A 109 ignored above is not forwarded either.
            if (event.category != 4 &&
                    event.category != 5) {
                // 通过BUS推送到各Presenter中
                if (presenters.size() > 0) {
                    dispatchToPresenters(event);
                }
                // 通过消息机制推送到各页面中
                if (messageListeners.size() > 0) {
                    notifyListeners(msg);
                }
            }
        }
    }

    /**
     * Listeners get only the Message built into the event, not its category or page id.
     */
    private static void notifyListeners(Message msg) {
        for (DataCallback callback : messageListeners) {
            callback.handleData(msg);
        }
    }

    private static void dispatchToPresenters(MessageEvent bus) {
        for (IPresenter mPresenter : presenters) {
            mPresenter.onBusEvent(bus);
        }
    }

    /**
     * 连接建立后恢复登录状态
     */
    private static void handleLoginState(int category) {
        // Category 5 resends a holding query and category 4 a trade query, each only when that
        // account is logged in and using its stored account id and trade password. Category 2
        // passes the new quote client to QuoteRequests.onConnected. Other categories do nothing.
        switch (category) {
            case 5: // 股票
                if (QlMobileApp.getInstance().isGpLogin) {
                    RecordEntry record = new RecordEntry();
                    record.fundAccount = QlMobileApp.getInstance().gpAccountInfo.basicInfo.accountId;
                    record.token = QlMobileApp.getInstance().gpAccountInfo.basicInfo.tradePassword;
                    QlMobileApp.getInstance().mTradegpNet.sendHoldingQuery(record, 0);
                }
                break;
            case 4: // 期权
                if (QlMobileApp.getInstance().isTradeLogin) {
                    TradeRecordBase recordBase = new TradeRecordBase();
                    recordBase.fundAccount = QlMobileApp.getInstance().qqAccountInfo.basicInfo.accountId;
                    recordBase.password = QlMobileApp.getInstance().qqAccountInfo.basicInfo.tradePassword;
                    QlMobileApp.getInstance().mTradeqqNet.sendTradeQuery217(recordBase);
                }
                break;
            case 2:
                QuoteRequests.onConnected(ConnectionManager.getInstance()
                        .getClient(2));
                break;
        }
    }

    /**
     * 重连成功后重传队列里的请求
     */
    private static void resendQueued(int category) {
        switch (category) {
            case 5: // 股票
                // Trading links rerun their handshake with the same fixed argument instead of
                // replaying queued requests.
                QlMobileApp.getInstance().mTradegpNet.connectTrade("20090514.01");
                break;
            case 4: // 期权
                // Skipped when the link already took the handshake of the screen that opened it.
                if (!QlMobileApp.getInstance().mTradeqqNet.handshakeSent) {
                    QlMobileApp.getInstance().mTradeqqNet.loginTrade("20090514.01");
                }
                break;
            case 2:  // 行情
            case 3:  // 资讯
                // With nothing queued there is no toast, so a reconnect that lost no requests
                // stays silent.
                if (reconnectQueue.isEmpty()) {
                    return;
                }
                ToastUtils.show(appContext, "\u884c\u60c5\u91cd\u8fde\u6210\u529f!");
                Logger.log("\u884c\u60c5\u91cd\u8fde\u6210\u529f", 5);
                // size() is read once before the loop, so one task is submitted per queued
                // request even while the tasks poll from another thread.
                // Each entry is {byte[] request, Integer sendTimeout, Integer readTimeout}, as
                // written by queueReconnect.
                for (int i = 0, n = reconnectQueue.size(); i < n; i++) {
                    // Categories 2 and 3 both drain the one reconnectQueue and send on client 2.
                    WorkerThreadPool.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Tasks take whatever entry is at the head of the queue when they
                                // run, not a fixed entry tied to each task.
                                Object[] data = reconnectQueue.poll();
                                byte[] request = (byte[]) data[0];
                                int sendTimeout = (Integer) data[1];
                                int readTimeout = (Integer) data[2];
                                ConnectionManager.getInstance()
                                        .getClient(2)
                                        .sendBytes(request, sendTimeout, readTimeout);
                                // The 500 ms pause runs after each send and holds that worker
                                // thread. A failure is printed and swallowed, so the other queued
                                // tasks still run.
                                SystemClock.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * 处理连接断开后的重连
     */
    private static void handleDisconnect(int category) {
        // Trading links hand reconnection to their reconnect tasks. Categories 2 and 3 wait 500 ms
        // on a worker thread, off the thread that delivers the event, then ask ConnectionManager
        // for their client again.
        switch (category) {
            case 5: // 股票交易
                GpReconnectTask.getInstance().connect();
                break;
            case 4: // 期权交易
                QqReconnectTask.getInstance().connect();
                break;
            case 2:      // 行情
                Logger.info("\u884c\u60c5\u5df2\u65ad\u5f00\u8fde\u63a5");
                WorkerThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(500);
                        ConnectionManager.getInstance().getHqClient();
                    }
                });
                break;
            case 3:
                Logger.info("\u884c\u60c5\u5df2\u65ad\u5f00\u8fde\u63a5");
                WorkerThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(500);
                        ConnectionManager.getInstance().getMessageClient();
                    }
                });
                break;
        }
    }

    /**
     * 行情断开之后，存入行情重连队列
     */
    public static void queueReconnect(byte[] request, int sendTimeout,
                               int readTimeout) {
        // The int timeouts are boxed to Integer here and unboxed again by the resend tasks.
        reconnectQueue.add(new Object[]{request, sendTimeout, readTimeout});
    }

    /**
     * 存入缓冲队列
     */
    public static void queueBuffered(byte[] request, int sendTimeout,
                              int readTimeout) {
        bufferQueue.add(new Object[]{request, sendTimeout, readTimeout});
    }

    /**
     * 存入发送队列
     */
    public static void queueSend(byte[] request, int sendTimeout,
                          int readTimeout) {
        sendQueue.add(new Object[]{request, sendTimeout, readTimeout});
    }
}
