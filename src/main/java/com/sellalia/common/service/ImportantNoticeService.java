/*
 * Fetches important notices page by page over the quote connection and passes each page to
 * NoticeManager. The codes to query come from the opt_重要通告查询 section of the trade ini file.
 * onStart restores the menu from stored JSON when it is empty, starts the NoticeManager worker
 * with the menu items, and requests the first page at offset 0. Replies arrive on handler. A full
 * page of 10 triggers a request at the running total offset. A shorter page ends paging and asks
 * the worker to stop a second later. A connect or command failure restarts the worker and paging
 * from offset 0.
 */
package com.sellalia.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ConnectConfig;
import com.sellalia.common.bean.SectionList;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.constant.NoticeManager;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class ImportantNoticeService extends Service {
    private String TAG = "ImportantNoticeService";
    private QlMobileApp app;
    /**
     * Holds the integer codes sent with every request. requestNotices reloads them from the ini
     * file when the list is empty.
     */
    private List<Integer> pendingCodes;
    // 记录接口请求返回的数据个数
    private int totalCount = 0;
    // 接口请求返回的pageSize
    private final int pageSize = 10;
    private boolean lastPage = false;
    /**
     * Holds the item count of the latest page, taken from the reply's limit field.
     */
    private int packetCount;
    private NoticeManager noticeManager;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                // After a connect failure the worker restarts and paging starts again from offset
                // 0; totalCount is reset, so later offsets are counted from the first page.
                case MSG_TYPE_CONNECT_FAIL:
                    Logger.error(TAG, "连接失败:msg.what:" + msg.what + " msg.arg1:" + msg.arg1 + "出错信息:" + msg.obj);
                    if (noticeManager != null) {
                        noticeManager.pauseWorker();
                        noticeManager.startWorker();
                        totalCount = 0;
                        requestNotices(0);
                    }
                    break;
                case 100:
                    // 只处理29接口的返回
                    if (msg.arg1 != 29) {
                        // Replies from other interfaces are dropped, which leaves totalCount and
                        // lastPage unchanged.
                        return;
                    }
                    if (msg.obj instanceof SectionList) {
                        SectionList sectionList = (SectionList) msg.obj;
                        List<StockInfo> stockInfos = sectionList.items;
                        packetCount = sectionList.limit;
                        // For example, three full pages bring totalCount to 30, so the fourth
                        // request asks for offset 30.
                        totalCount += packetCount;
                        Logger.debug("29接口返回数据包的个数------>" + packetCount);
                        // lastPage is true when the page was not full.
                        lastPage = packetCount != pageSize ? true : false;
                        noticeManager.addImportantNotices(stockInfos, lastPage);
                        // 满一页时继续请求下一页
                        if (packetCount == pageSize) {
                            requestNotices(totalCount);
                        } else {
                            // The stop is delayed by 1000 ms and comes back to this handler as
                            // MSG_TYPE_STOP_WORKER.
                            handler.sendEmptyMessageDelayed(MSG_TYPE_STOP_WORKER, 1000);
                        }
                    }
                    break;
                case MSG_TYPE_BACKGROUND_TIME_OVER:
                    // The service stops itself whenever a message with this code reaches the
                    // handler.
                    stopSelf();
                    break;

                case MSG_TYPE_STOP_WORKER:
                    noticeManager.requestStop();
                    break;

                case MSG_TYPE_COMMAND_FAIL:
                    Logger.error(TAG, "返回结果出错，超时:msg.what:" + msg.what + " msg.arg1:" + msg.arg1 + "出错信息:" + msg.obj);
                    if (noticeManager != null) {
                        noticeManager.pauseWorker();
                        noticeManager.startWorker();
                        totalCount = 0;
                        requestNotices(0);
                    }
                    break;
            }
        }
    };
    /**
     * These are the message codes the handler switches on, next to 100, which carries interface
     * replies.
     */
    private static final int MSG_TYPE_BACKGROUND_TIME_OVER = 1000;
    private final static int MSG_TYPE_COMMAND_FAIL = 102;
    private final static int MSG_TYPE_CONNECT_FAIL = -100;
    private static final int MSG_TYPE_STOP_WORKER = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
        app = QlMobileApp.getInstance();
        pendingCodes = new ArrayList<>();
        loadCodesFromIni();
    }

    /**
     * 读取配置文件中的ID,去获取重要公告
     */
    private void loadCodesFromIni() {
        IniFile iniFile = app.getTradMIniFile();
        // A missing cn key gives a count of 0, so nothing is added. Each entry cN holds
        // comma-separated fields. Only the second field is kept and parsed as an int, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        int count = iniFile.getInt("opt_重要通告查询", "cn", 0);
        for (int i = 0; i < count; i++) {
            String codeStr = iniFile.getString("opt_重要通告查询", "c" + (i + 1), "");
            String marketId = QuoteUtils.getField(codeStr, 1, ',');
            String codeValue = QuoteUtils.getField(codeStr, 2, ',');
            Logger.debug(TAG, "opt_重要通告查询:" + marketId + "//" + codeValue);
            pendingCodes.add(Integer.parseInt(codeValue));
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.debug(TAG, "onStart");
        // A null intent skips all setup, so no worker is started and no request is sent.
        if (intent != null) {
            StockList stockList = null;
            // The stored txbj_menu JSON is parsed only when the in-memory menu is empty. It
            // replaces the menu only if it has at least one item.
            if (app.mTMenu.items.size() <= 0) {
                stockList = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
            }
            if (stockList != null && stockList.items.size() > 0) {
                app.mTMenu = stockList;
            }
            noticeManager = NoticeManager.getInstance(this);
            noticeManager.setHandler(handler);
            noticeManager.startWorker();
            // 根据menu获取重要公告
            noticeManager.setPendingXqItems(app.mTMenu.items);
            totalCount = 0;
            requestNotices(0);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 发送重要公告查询请求
     */
    public void requestNotices(int reserved) {
        // Each request points the quote connection's replies at this handler again before sending.
        app.mHqNet.setHandler(handler);
        ConnectConfig config = new ConnectConfig();
        // The page offset travels in the reserved field, narrowed to a short. Offsets above 32767
        // therefore wrap.
        config.reserved = (short) reserved;
        config.retryCount = 10;
        // A null list is sent unchanged. Only an empty list triggers a reload from the ini file.
        if (pendingCodes != null && pendingCodes.size() == 0) {
            loadCodesFromIni();
        }
        QuoteRequests.sendIdList(app.mHqNet, config, pendingCodes);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
