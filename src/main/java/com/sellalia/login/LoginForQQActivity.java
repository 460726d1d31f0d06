/*
 * Dispatches the option-trading login to the login activity matching the configured broker.
 * onCreate picks the target class by broker id and starts it for a result with the original
 * intent. onActivityResult then hands that screen's result code back to the caller and finishes.
 * With a broker id outside the listed set, nothing is launched and this activity stays open.
 */
package com.sellalia.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.anxin.login.AnXinLoginForQQActivity;
import com.sellalia.ui.caifu.login.CaiFuLoginForQQActivity;
import com.sellalia.ui.datong.login.DaTongLoginForQQActivity;
import com.sellalia.ui.dongfangcaifuzhengquan.login.DongFangCaiFuZhengQuanLoginForQQActivity;
import com.sellalia.ui.dongxing.login.DongXingLoginForQQActivity;
import com.sellalia.ui.fangzheng.login.FangZhengLoginForQQActivity;
import com.sellalia.ui.guangzhou.login.GuangZhouLoginForQQActivity;
import com.sellalia.ui.guojin.login.GuoJinLoginForQQActivity;
import com.sellalia.ui.huaan.login.HuaAnLoginForQQActivity;
import com.sellalia.ui.huabao.login.HuaBaoLoginForQQActivity;
import com.sellalia.ui.lianxun.login.LianXunLoginForQQActivity;
import com.sellalia.ui.luzheng.login.LuZhengLoginForQQActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;
import com.sellalia.ui.qlmoni.login.QlMoNiLoginForQQActivity;
import com.sellalia.ui.wanlian.login.WanLianLoginForQQActivity;
import com.sellalia.ui.xibuetf.login.XiBuEtfLoginForQQActivity;
import com.sellalia.ui.xinan.login.XiNanLoginForQQActivity;
import com.sellalia.ui.zhongshan.login.ZhongShanLoginForQQActivity;
import com.sellalia.ui.zhongtai.login.ZhongTaiLoginForQQActivity;

/**
 * 登陆期权交易
 * 分通用登陆以及定制登陆
 */
public class LoginForQQActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // When there is no launching intent, an empty one is used, so the broker screen still
        // starts, just without extras.
        if (intent == null) {
            intent = new Intent();
        }
        // The broker id comes from the app config, and each branch below maps one id to its option
        // login class.
        final int BROKERTYPE = QlMobileApp.getInstance().mConfigInfo.getBrokerId();
        // The ids and their order mirror the stock-trading dispatcher, but every branch targets an
        // option login activity. Only the first matching branch runs.
        if (BROKERTYPE == 50) {
            startLoginActivity(intent, MinShengLoginForQQActivity.class);
        } else if (BROKERTYPE == 52) {
            startLoginActivity(intent, GuoJinLoginForQQActivity.class);
        } else if (BROKERTYPE == 64) {
            startLoginActivity(intent, GuangZhouLoginForQQActivity.class);
        } else if (BROKERTYPE == 11) {
            startLoginActivity(intent, ZhongTaiLoginForQQActivity.class);
        } else if (BROKERTYPE == 214) {
            startLoginActivity(intent, XiBuEtfLoginForQQActivity.class);
        } else if (BROKERTYPE == 49) {
            startLoginActivity(intent, HuaAnLoginForQQActivity.class);
        } else if (BROKERTYPE == 78) {
            startLoginActivity(intent, LianXunLoginForQQActivity.class);
        } else if (BROKERTYPE == 34) {
            startLoginActivity(intent, DongXingLoginForQQActivity.class);
        } else if (BROKERTYPE == 45) {
            startLoginActivity(intent, XiNanLoginForQQActivity.class);
        } else if (BROKERTYPE == 59) {
            startLoginActivity(intent, WanLianLoginForQQActivity.class);
        } else if (BROKERTYPE == 85) {
            startLoginActivity(intent, HuaBaoLoginForQQActivity.class);
        } else if (BROKERTYPE == 205) {
            startLoginActivity(intent, FangZhengLoginForQQActivity.class);
        } else if (BROKERTYPE == 13) {
            startLoginActivity(intent, AnXinLoginForQQActivity.class);
        } else if (BROKERTYPE == 72) {
            startLoginActivity(intent, ZhongShanLoginForQQActivity.class);
        } else if (BROKERTYPE == 61) {
            startLoginActivity(intent, CaiFuLoginForQQActivity.class);
        } else if (BROKERTYPE == 218) {
            startLoginActivity(intent, QlMoNiLoginForQQActivity.class);
        } else if (BROKERTYPE == 217) {
            startLoginActivity(intent, LuZhengLoginForQQActivity.class);
        } else if (BROKERTYPE == 219) {
            startLoginActivity(intent, DongFangCaiFuZhengQuanLoginForQQActivity.class);
        } else if (BROKERTYPE == 63) {
            // An unmatched id falls past the last branch, so no activity is started and no result
            // is ever set here.
            startLoginActivity(intent, DaTongLoginForQQActivity.class);
        }
    }

    // 接收返回信息
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the broker screen becomes this activity's result, and then it
        // finishes. The requestCode is not compared, and the returned data intent is not
        // forwarded.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    private void startLoginActivity(Intent intent, Class<?> claz) {
        // setClass mutates the caller's intent in place, keeping its extras and flags, and request
        // code 1 ties the reply to onActivityResult.
        intent.setClass(this, claz);
        startActivityForResult(intent, 1);
    }
}
