/*
 * Launch screen that prepares stored settings and logs in before opening the next screen. initData
 * seeds default indicator settings and marks a flag when a saved stock matches either of two
 * codes. It then either calls reconnectTrade or, when offline, waits for a network receiver to
 * call it. A successful certificate login starts the quote client. Either error shows its message
 * and goes straight to enterMainPage, which opens SMS verification or the main activity and
 * finishes the splash.
 */
package com.sellalia.common.basenew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.IndicatorConfig;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.newlogin.CertLoginPresenter;
import com.sellalia.newlogin.QlghLoginPresenter;
import com.sellalia.newlogin.CertLoginView;
import com.sellalia.newlogin.QlghLoginView;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.DeviceUtils;

/**
 * 启动页面
 */
public class SplashActivityNew extends BaseActivityNew implements CertLoginView, QlghLoginView {
    private NetworkChangedReceiver networkReceiver;
    private CertLoginPresenter certLoginPresenter;
    private QlghLoginPresenter qlghLoginPresenter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // networkReceiver is null once the receiver has unregistered itself, which keeps it from
        // being unregistered twice.
        if (null != networkReceiver) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void initPresenters() {
        // Both presenters get this activity as their view and its lifecycle, so they register on
        // the bus at ON_CREATE and unregister at ON_DESTROY.
        certLoginPresenter = new CertLoginPresenter(this, getLifecycle());
        qlghLoginPresenter = new QlghLoginPresenter(this, getLifecycle());
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        //先判断指标配置信息
        String pingceColor = SpUtils.getInstance(this).getString("k_setingdata");
        // is_pingcang is reset to false on every launch.
        SpUtils.getInstance(this).putBoolean("is_pingcang", false);
        // Missing or empty settings are replaced by a default IndicatorConfig serialised with
        // Gson.
        if (null == pingceColor || pingceColor.isEmpty()) {
            //放入默认值
            SpUtils.getInstance(this).putString("k_setingdata", new Gson().toJson(new IndicatorConfig()));
        }

        // is_add is only ever set to true here, never cleared, and once it is true the loop is
        // skipped. app and its stock list are available because initAppFields ran before initData.
        if(!app.spUtils.getBoolean("is_add")){
            for (StockOrder stockInfo : app.mZxStockInfos) {
                if (stockInfo.name.equals("510180") || stockInfo.name.equals("510050")) {
                    app.spUtils.putBoolean("is_add", true);
                    break;
                }
            }
        }

        // Offline: wait for a connectivity or wifi broadcast. Online: reconnect now.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            networkReceiver = new NetworkChangedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(networkReceiver, filter);
        } else {
            certLoginPresenter.reconnectTrade();
        }
    }

    @Override
    public void showCertError(String msg) {
        showMessageDialog(msg);
        enterMainPage();
    }

    @Override
    public void showQuoteError(String msg) {
        showMessageDialog(msg);
        enterMainPage();
    }

    @Override
    public void onCertLoginSuccess() {
        // The quote client is started only from this success callback of the certificate login.
        qlghLoginPresenter.initQuoteClient();
    }

    @Override
    public void enterMainPage() {
        // Reads app and iniFile from QlMobileApp again instead of relying on the fields set in
        // onCreate.
        app = QlMobileApp.getInstance();
        iniFile = app.getMIniFile();
        // Both values default to 0 when missing. Example: qsdm 11, switch 1 and no saved phone
        // opens AuthCodeActivity. qsdm 11 with switch 0, or with a saved phone, opens
        // QLMainActivityNew.
        int TwoStage = iniFile.getInt("SmsSwitch", "switch", 0);//短信验证码
        int QSDM = iniFile.getInt("login", "qsdm", 0);
        if (QSDM == 11 && TwoStage == 1 &&
                TextUtils.isEmpty(app.spUtils.getString("phone"))) {//短信验证登录
            startActivity(new Intent(SplashActivityNew.this, AuthCodeActivity.class));
        } else {
            startActivity(new Intent(SplashActivityNew.this, QLMainActivityNew.class));
        }
        // finish removes the splash, so pressing back on the next screen doesn't return here.
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back on the splash exits the whole app after the default back handling.
        QlMobileApp.getInstance().ExitApp();//退出app
    }

    /**
     * The first connectivity or wifi broadcast received while the network is available triggers
     * reconnectTrade, and the receiver then unregisters itself.
     */
    public class NetworkChangedReceiver extends BroadcastReceiver {

        private final String tag = com.sellalia.common.receiver.NetworkChangedReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(tag, "action:" + intent.getAction());
            retryLoginIfConnected(context);
        }

        private boolean retryLoginIfConnected(Context context) {
            try {
                if (DeviceUtils.isNetworkAvailable(context)) {//得到了连接
                    // Ignores a broadcast delivered to a receiver that is no longer the current
                    // one, such as one already unregistered and cleared.
                    if (networkReceiver != this) {
                        return false;
                    }
                    unregisterReceiver(this);
                    networkReceiver = null;
                    // reconnectTrade runs only after the receiver has been removed, so each
                    // receiver starts it at most once.
                    certLoginPresenter.reconnectTrade();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
