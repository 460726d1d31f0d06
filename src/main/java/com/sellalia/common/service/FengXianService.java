/*
 * Keeps a risk-tip state and a saved date in SpUtils. Every 15 seconds it sends a trade record
 * query while a trade login is active, and it resets the risk-tip state when the date changes.
 * onCreate writes the default state, with FXDJ and FXDJ1 both false stored as JSON under risk_tip,
 * when none is stored. onStart schedules the periodic task on a daemon Timer.
 * checkSystemDataChanged compares the saved yyyyMMdd date with today's. The first run only saves
 * the date, and a later run on a new day saves that day and resets the risk state.
 */
package com.sellalia.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.utils.SpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FengXianService extends Service {
    private String TAG = "FengXianService";
    /**
     * This is the period between runs of riskTask. The first run starts with no delay.
     */
    private long intervalMillis = 15 * 1000;
    private QlMobileApp app;
    /**
     * The daemon timer is created with the instance and cancelled in onDestroy, after which it
     * accepts no further tasks.
     */
    private Timer timer = new Timer(true);
    private TimerTask riskTask;

    private Handler handler = new Handler() {
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = QlMobileApp.getInstance();
        showRiskTipIfNeeded();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A new TimerTask is built on each start, so every start adds another 15-second task to
        // the same timer.
        riskTask = new TimerTask() {
            @Override
            public void run() {
                Log.v("TEST", "3秒");
                uploadQqAccountInfo();
                // 检查系统日期是否有变化
                checkSystemDataChanged();
            }
        };
        timer.schedule(riskTask, 0, intervalMillis);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * 交易已登录时发送交易记录请求
     */
    public void uploadQqAccountInfo() {
        // The trade connection must exist and isTradeLogin must be true, otherwise the method
        // returns without sending anything.
        if (app.mTradeqqNet == null) {
            return;
        }
        if (!app.isTradeLogin) {
            return;
        }
        // Replies from the trade connection are routed to this service's handler, which does not
        // override handleMessage.
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase tradeRecordBase = new TradeRecordBase();
        // 第一个参数为资金账号
        tradeRecordBase.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        tradeRecordBase.password =  app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendTradeQuery217(tradeRecordBase);
    }

    /**
     * 尚未保存风险提示状态时写入默认值
     */
    public void showRiskTipIfNeeded() {
        boolean isAccept = isRiskTipAccepted();
        if (!isAccept) {
            saveRiskState(false, false);
        }
    }

    public boolean isRiskTipAccepted(){
        String riskTip = SpUtils.getInstance(getApplicationContext()).getString("risk_tip");
        // risk_tip is treated as set when TextUtils.isEmpty returns false for the stored string.
        return !TextUtils.isEmpty(riskTip);
    }

    /**
     * 保存风险提示信息
     */
    public void saveRiskState(boolean fxdj, boolean fxdj1) {
        Map<String, Object> map = new HashMap<>();
        map.put("FXDJ", fxdj);
        map.put("FXDJ1", fxdj1);
        // For example, saveRiskState(false, false) stores a JSON object whose FXDJ and FXDJ1 keys
        // are both false.
        String riskValue = new Gson().toJson(map);
        SpUtils.getInstance(getApplicationContext()).putString("risk_tip", riskValue);
    }

    // 跨天时重置风险提示状态
    public void checkSystemDataChanged() {
        String savedSystemData = getSystemData();
        String systemData = getCurrentDate();
        // An empty or missing saved date means this is the first check, so the method only records
        // today and leaves the risk state as it is.
        if (TextUtils.isEmpty(savedSystemData)) {
            saveSystemData(systemData);
        } else {
            // Matching yyyyMMdd strings mean the day is unchanged, so the method does nothing.
            if (savedSystemData.equals(systemData)) {
                return;
            }
            // 跨天的操作
            saveSystemData(systemData);
            saveRiskState(false, false);
        }
    }

    public String getSystemData() {
        return SpUtils.getInstance(getApplicationContext()).getString("system_data");
    }

    public void saveSystemData(String systemData) {
        SpUtils.getInstance(getApplicationContext()).putString("system_data", systemData);
    }

    private String getCurrentDate() {
        // The date is formatted in the device's default time zone, so the day changes at local
        // midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date(System.currentTimeMillis()));
    }
}
