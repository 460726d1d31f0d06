/*
 * Listens to activity lifecycle events as a singleton and, on the first activity resume after
 * pendingCheck is set, decides whether the app stayed in the background too long. The limit comes
 * from the SETTING_LOGIN_TIME preference, matched against localized strings: 15 or 30 minutes, or
 * no check for the always-login option. On timeout, if a stock or trade session is logged in, it
 * shows a dialog whose button posts IntPair(0) and clears both login flags. Nothing in this class
 * assigns lastBackgroundTime or sets pendingCheck to true.
 */
package com.sellalia.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.lz.zs.R;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.login.IntPair;
import com.sellalia.utils.Logger;

import org.greenrobot.eventbus.EventBus;

public class ForegroundTimeoutMonitor implements Application.ActivityLifecycleCallbacks {

    private static ForegroundTimeoutMonitor instance;
    /**
     * Milliseconds compared against System.currentTimeMillis; 0 skips the elapsed-time test
     * entirely.
     */
    public long lastBackgroundTime; //上一次进入后台时间
    /**
     * One-shot flag: the next resumed activity consumes it.
     */
    public boolean pendingCheck; //是否在开屏时检查是否需要断开连接

    /**
     * Calling this again has no effect; getInstance returns null until the first call.
     */
    public static void register(Application context) {
        if(instance != null) {
            return;
        }
        instance = new ForegroundTimeoutMonitor();
        context.registerActivityLifecycleCallbacks(instance);
    }

    public static ForegroundTimeoutMonitor getInstance() {
        return instance;
    }

    private ForegroundTimeoutMonitor(){

    }

    /**
     * A field, not a local: when the setting matches neither the 15- nor 30-minute text, the
     * previous value is used, and at its initial 0 any elapsed time passes the test.
     */
    int timeoutMinutes = 0;
    private void checkTimeout(Activity activity) {
        QlMobileApp app = QlMobileApp.getInstance();
        String minutes = QlMobileApp.getInstance()
                .spUtils.getString("SETTING_LOGIN_TIME");
        Log.d("Foreground", "handlerDisconnectTimer: disconnectTime = "+minutes);
        Logger.debug("insen", minutes);
        // An empty setting or the always-login text skips the check altogether.
        if(!android.text.TextUtils.isEmpty(minutes) && !activity.getResources()
                .getString(R.string.always_login).equals(minutes)) {
            if(activity.getResources().getString(R.string.fifteen_minute_exit).equals(minutes)) {
                timeoutMinutes = 15;
            } else if(activity.getResources().getString(R.string.thirty_minute_exit).equals(minutes)) {
                timeoutMinutes = 30;
            }
            // Example: 30 minutes gives 30*60*1000 = 1,800,000 ms, well within int range before it
            // is compared with the long difference.
            if(lastBackgroundTime != 0 && (System.currentTimeMillis()-lastBackgroundTime) >= timeoutMinutes*60*1000) {
                if(app.isGpLogin || app.isTradeLogin) {
                    showTimeoutDialog(activity);
                }
            }
        }
    }

    /**
     * The message embeds timeoutMinutes, so it reports whatever limit checkTimeout last chose.
     */
    private void showTimeoutDialog(Activity activity) {
        Bundle mBundle = new Bundle();
        mBundle.putString("dialog_content", activity.getString(R.string.ql_app_name)
                +"切换到后台的时间超过"+timeoutMinutes+"分钟,自动断开连接,请重新登陆.");
        mBundle.putString("dialog_button", activity.getString(R.string.ql_ok));

        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(mBundle);
        QlMobileApp app = QlMobileApp.getInstance();
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                // The login flags are read again at click time, because they may have changed
                // while the dialog was open.
                if(app.isGpLogin || app.isTradeLogin) {
                    EventBus.getDefault().post(new IntPair(0));
                    app.isGpLogin = false;
                    app.isTradeLogin = false;
                }
                dialog.dismiss();
            }
        });
        // The dialog is shown on the app's fragment activities (BaseActivity screens and the main
        // screen's BaseActivityNew). Other activities silently get no prompt.
        if (activity instanceof FragmentActivity) {
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(pendingCheck) {
            // Cleared before checking, so later resumes do nothing until pendingCheck is set
            // again.
            pendingCheck = false;
            checkTimeout(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
