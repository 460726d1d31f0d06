/*
 * Drives the option trade link's recovery on top of ReconnectTask through one shared instance.
 * connect starts the base loop only while option trading is logged in and no loop runs; each pass
 * calls reconnect, which rebuilds the option network from the stored addresses while the link is
 * down. Event bus trade events then trigger the relogin and, on its answer, resend the buffered
 * requests and end the loop.
 */
package com.sellalia.common.reconnect;

import android.os.SystemClock;

import com.sellalia.common.message.MessageDispatcher;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.connection.socket.WorkerThreadPool;

import java.util.Queue;

/**
 * 重连任务
 */
public class QqReconnectTask extends ReconnectTask {

    private static QqReconnectTask instance;
    public QqReconnectTask() {
        super("addr_trade_qq");
    }

    public static QqReconnectTask getInstance(){
        if(instance == null) {
            instance = new QqReconnectTask();
        }
        return instance;
    }

    public void connect() {
        if (!app.isTradeLogin) {
            return;
        }
        if (running)
            return;
        // start only builds the loop thread, so thread.start must follow it.
        this.start();
        thread.start();
    }

    @Override
    public void reconnect() {
        // Rebuilds only a dropped link that is still down: not once the relogin is answered, after
        // logout, or while the rebuilt link waits for its key exchange and relogin.
        if(!app.isqqReconnect &&  app.isTradeLogin && !app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.closeSession();
            app.initQqTradeNet(addresses);
            // reconnect runs on the loop thread, so the notice goes through handler instead of a
            // direct toast.
            handler.sendMessage(handler.obtainMessage(0, "期权交易断开,请等待重连!"));
        }
    }

    @Override
    public void onTradeEvent(int method, int kind, int arg1, int arg2) {
        if (method == 1) {
            try {
                if (app.isTradeLogin ) {

                    // The relogin on a dropped link's key exchange; a live session's is
                    // QqReloginManager's.
                    if (kind == 100 && arg1 == 0  && arg2 == 146 && !app.isqqReconnect) {
                        reloginQq();
                        showMessage("期权交易,正在重连...");

                    } else if (arg2 == 146 && arg1 == 1 && app.isTradeLogin && kind == 100) {
                        showMessage("期权交易,重连成功!");

                        // Options use bufferQueue, sent through the options trade client with a 500 ms pause per
                        // entry.
                        final Queue queue = MessageDispatcher.bufferQueue;
                        // n is read once, so this pass queues exactly one task per entry present
                        // now.
                        for (int i = 0, n = queue.size(); i < n; i++) {
                            WorkerThreadPool.getInstance().execute(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // poll gives null if the queue is already empty; the catch
                                        // below absorbs the resulting exception.
                                        Object[]  objects = (Object[]) queue.poll();
                                        byte[] s = (byte[]) objects[0];
                                        int kind = (Integer) objects[1];
                                        int count = (Integer) objects[2];
                                        ConnectionManager.getInstance().getProtocolClient(4).sendBytes(s, kind, count);
                                        SystemClock.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // Stops the reconnect loop once the relogin is answered; a later connect
                        // builds a new thread.
                        interruptThread();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        // The next getInstance then builds a new task, which rereads the address list.
        instance = null;
    }
}
