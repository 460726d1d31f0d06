/*
 * Routes the stock-trading login to a broker-specific login screen. onCreate reads the broker id
 * from the app config and forwards the incoming intent, with its extras, to the matching activity
 * for a result. When that activity returns, onActivityResult copies its result code to this
 * activity's caller and closes. If the broker id matches none of the listed values, no login
 * screen is started and this activity does not finish itself.
 */
package com.sellalia.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.anxin.login.AnXinLoginForGPActivity;
import com.sellalia.ui.caifu.login.CaiFuLoginForGPActivity;
import com.sellalia.ui.datong.login.DaTongLoginForGPActivity;
import com.sellalia.ui.dongfangcaifuzhengquan.login.DongFangCaiFuZhengQuanLoginForGPActivity;
import com.sellalia.ui.dongxing.login.DongXingLoginForGPActivity;
import com.sellalia.ui.fangzheng.login.FangZhengLoginForGPActivity;
import com.sellalia.ui.guangzhou.login.GuangZhouLoginForGPActivity;
import com.sellalia.ui.guojin.login.GuoJinLoginForGPActivity;
import com.sellalia.ui.huaan.login.HuaAnLoginForGPActivity;
import com.sellalia.ui.huabao.login.HuaBaoLoginForGPActivity;
import com.sellalia.ui.lianxun.login.LianXunLoginForGPActivity;
import com.sellalia.ui.luzheng.login.LuZhengLoginForGPActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForGPActivity;
import com.sellalia.ui.qlmoni.login.QlMoNiLoginForGPActivity;
import com.sellalia.ui.wanlian.login.WanLianLoginForGPActivity;
import com.sellalia.ui.xibuetf.login.XiBuEtfLoginForGPActivity;
import com.sellalia.ui.xinan.login.XiNanLoginForGPActivity;
import com.sellalia.ui.zhongshan.login.ZhongShanLoginForGPActivity;
import com.sellalia.ui.zhongtai.login.ZhongTaiLoginForGPActivity;

/**
 * 登陆股票交易
 * 分通用登陆以及定制登陆
 */
public class LoginForGPActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An activity normally has an intent, but a blank one is substituted so that setClass
        // below always has an object to work on.
        if (intent == null) {
            intent = new Intent();
        }
        // The broker id is read once from the app's config, and the chain below compares it
        // against fixed ids.
        final int BROKERTYPE = QlMobileApp.getInstance().mConfigInfo.getBrokerId();
        // Each listed id starts exactly one broker login activity, and the first match wins. Ids
        // not listed fall through with nothing started.
        if (BROKERTYPE == 50) {
            startLoginActivity(intent, MinShengLoginForGPActivity.class);
        } else if (BROKERTYPE == 52) {
            startLoginActivity(intent, GuoJinLoginForGPActivity.class);
        } else if (BROKERTYPE == 64) {
            startLoginActivity(intent, GuangZhouLoginForGPActivity.class);
        } else if (BROKERTYPE == 11) {
            startLoginActivity(intent, ZhongTaiLoginForGPActivity.class);
        } else if (BROKERTYPE == 214) {
            startLoginActivity(intent, XiBuEtfLoginForGPActivity.class);
        } else if (BROKERTYPE == 49) {
            startLoginActivity(intent, HuaAnLoginForGPActivity.class);
        } else if (BROKERTYPE == 78) {
            startLoginActivity(intent, LianXunLoginForGPActivity.class);
        } else if (BROKERTYPE == 34) {
            startLoginActivity(intent, DongXingLoginForGPActivity.class);
        } else if (BROKERTYPE == 45) {
            startLoginActivity(intent, XiNanLoginForGPActivity.class);
        } else if (BROKERTYPE == 59) {
            startLoginActivity(intent, WanLianLoginForGPActivity.class);
        } else if (BROKERTYPE == 85) {
            startLoginActivity(intent, HuaBaoLoginForGPActivity.class);
        } else if (BROKERTYPE == 205) {
            startLoginActivity(intent, FangZhengLoginForGPActivity.class);
        } else if (BROKERTYPE == 13) {
            startLoginActivity(intent, AnXinLoginForGPActivity.class);
        } else if (BROKERTYPE == 72) {
            startLoginActivity(intent, ZhongShanLoginForGPActivity.class);
        } else if (BROKERTYPE == 61) {
            startLoginActivity(intent, CaiFuLoginForGPActivity.class);
        } else if (BROKERTYPE == 218) {
            startLoginActivity(intent, QlMoNiLoginForGPActivity.class);
        } else if (BROKERTYPE == 217) {
            startLoginActivity(intent, LuZhengLoginForGPActivity.class);
        } else if (BROKERTYPE == 219) {
            startLoginActivity(intent, DongFangCaiFuZhengQuanLoginForGPActivity.class);
        } else if (BROKERTYPE == 63) {
            // There is no else branch, so an unknown broker leaves this activity open with nothing
            // launched and no result set.
            startLoginActivity(intent, DaTongLoginForGPActivity.class);
        }
    }

    /**
     * 接收返回信息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning request is handled the same way, because the requestCode is not checked.
        // Only resultCode is passed on, and the data intent is dropped, so extras set by the
        // broker screen never reach the caller.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    /**
     * 启动登陆界面
     */
    private void startLoginActivity(Intent intent, Class<?> claz) {
        // The incoming intent is reused rather than copied, so every extra the caller supplied
        // reaches the broker screen. Request code 1 is the only one used here.
        intent.setClass(this, claz);
        startActivityForResult(intent, 1);
    }
}
