package com.sellalia.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sellalia.common.app.ForegroundTimeoutMonitor;

/**
 * Home键监听: 按下Home键或最近任务键时记下进入后台的时间，回到前台时由 ForegroundTimeoutMonitor
 * 检查是否超过设置的时长.
 */
public class HomeReceiver extends BroadcastReceiver {
    private static final String SYSTEM_REASON = "reason";
    private static final String SYSTEM_HOME_KEY = "homekey";
    private static final String SYSTEM_RECENT_APPS = "recentapps";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This broadcast also fires for other reasons, so only the home and recent-apps reasons
        // below are recorded.
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra(SYSTEM_REASON);
        ForegroundTimeoutMonitor monitor = ForegroundTimeoutMonitor.getInstance();
        // Nothing is recorded while the monitor has no instance.
        if (monitor != null && (SYSTEM_HOME_KEY.equals(reason) || SYSTEM_RECENT_APPS.equals(reason))) {
            monitor.lastBackgroundTime = System.currentTimeMillis();
            // The time is written before the flag, so a check triggered by the flag reads this
            // press's time.
            monitor.pendingCheck = true;
        }
    }

    public static void register(HomeReceiver receiver, Context context) {
        // Registered at runtime, so every call needs a matching unregister.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * onDestroy also runs for an activity that finished in onCreate and never registered.
     */
    public static void unregister(HomeReceiver receiver, Context context) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // 未注册
        }
    }
}
