package com.sellalia.common.reconnect;

import android.os.SystemClock;

import com.sellalia.common.message.MessageDispatcher;
import com.sellalia.common.connection.ConnectionManager;
import com.sellalia.common.connection.socket.WorkerThreadPool;

import java.util.Queue;

/**
 * 重连任务
 */
public class GpReconnectTask extends ReconnectTask {

    /**
     * Shared instance; stop clears it so the next getInstance builds a fresh task.
     */
    private static GpReconnectTask instance;
    private GpReconnectTask() {
        super("addr_trade_gp");
    }

    public static GpReconnectTask getInstance(){
        if(instance == null) {
            instance = new GpReconnectTask();
        }
        return instance;
    }

    /**
     * Does nothing unless a stock login exists and no loop is running.
     */
    public void connect() {
        if (!app.isGpLogin) {
            return;
        }
        if (running)
            return;
        this.start();
        thread.start();
    }

    @Override
    public void reconnect() {
        // Rebuilds only a dropped link that is still down: not once the relogin is answered, after
        // logout, or while the rebuilt link waits for its key exchange and relogin.
        if(!app.isgpReconnect && app.isGpLogin && !app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.closeSession();
            app.initGpTradeNet(addresses);
            handler.sendMessage(handler.obtainMessage(0, "股票交易断开,请等待重连!"));
        }
    }

    @Override
    public void onTradeEvent(int method, int kind, int arg1, int arg2) {
        // Only method 1 with kind 100 and arg2 146 is handled; arg1 0 means a relogin is needed,
        // arg1 1 means it succeeded.
        if (method == 1) {
            if (app.isGpLogin) {

                // The relogin on a dropped link's key exchange; a live session's is
                // GpReloginManager's.
                if (kind == 100 && arg1 == 0 && arg2 == 146 && !app.isgpReconnect) {
                    reloginGp();
                    showMessage("股票交易,正在重连...");

                } else if (arg2 == 146 && arg1 == 1 && app.isGpLogin && kind == 100) {

                    showMessage("股票交易,重连成功!");
                    // Sends queued requests again through the stock trade client; each task takes one entry and
                    // then pauses 500 ms.
                    final Queue queue = MessageDispatcher.sendQueue;
                    for (int i = 0, n = queue.size(); i < n; i++) {
                        WorkerThreadPool.getInstance().execute(new Runnable() {

                            @Override
                            public void run() {
                                Object[] objects = (Object[]) queue.poll();
                                byte[] s = (byte[]) objects[0];
                                int kind = (Integer) objects[1];
                                int count = (Integer) objects[2];
                                ConnectionManager.getInstance().getProtocolClient(5).sendBytes(s, kind, count);
                                SystemClock.sleep(500);
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Clears the singleton so a later connect builds a new task with freshly read addresses.
     */
    @Override
    public void stop() {
        super.stop();
        instance = null;
    }
}
