/*
 * Dispatches the risk check to a broker-specific activity. On creation it reads the configured
 * broker id and forwards the incoming intent, with its extras, to the matching activity through
 * startActivityForResult. When that activity returns, this one hands the result code back to its
 * own caller and finishes, so callers get one result whichever activity ran. If the id matches no
 * branch, nothing is launched, no content view is set and this activity stays open.
 */
package com.sellalia.sdx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.anxin.sdx.AnXinRiskCheckActivity;
import com.sellalia.ui.caifu.sdx.CaiFuRiskCheckActivity;
import com.sellalia.ui.dongxing.sdx.DongXingRiskCheckActivity;
import com.sellalia.ui.fangzheng.sdx.FangZhengRiskCheckActivity;
import com.sellalia.ui.guangzhou.sdx.GuangZhouRiskCheckActivity;
import com.sellalia.ui.guojin.sdx.GuoJinRiskCheckActivity;
import com.sellalia.ui.huaan.sdx.HuaAnRiskCheckActivity;
import com.sellalia.ui.huabao.sdx.HuaBaoRiskCheckActivity;
import com.sellalia.ui.lianxun.sdx.LianXunRiskCheckActivity;
import com.sellalia.ui.minsheng.sdx.MinShengRiskCheckActivity;
import com.sellalia.ui.wanlian.sdx.WanLianRiskCheckActivity;
import com.sellalia.ui.xibuetf.sdx.XiBuEtfRiskCheckActivity;
import com.sellalia.ui.xinan.sdx.XinNanRiskCheckActivity;
import com.sellalia.ui.zhongshan.sdx.ZhongShanRiskCheckActivity;
import com.sellalia.ui.zhongtai.login.ZhongTaiLoginForQQActivity;

public class RiskCheckActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The launching intent is normally present; the empty fallback still gives startRiskCheck
        // an intent to retarget.
        if(null == intent){
            intent = new Intent();
        }
        int nBrokerID = QlMobileApp.getInstance().mConfigInfo.getBrokerId();
        // The branches are tested in order and the first matching id wins; any other id falls
        // through without starting anything.
        if(nBrokerID == 50){
            startRiskCheck(intent, MinShengRiskCheckActivity.class);
        }else if(nBrokerID == 52){
            startRiskCheck(intent, GuoJinRiskCheckActivity.class);
        }else if(nBrokerID == 64){
            startRiskCheck(intent, GuangZhouRiskCheckActivity.class);
        }else if(nBrokerID == 64){
            startRiskCheck(intent, ZhongTaiLoginForQQActivity.class);
        }else if(nBrokerID == 214){
            startRiskCheck(intent, XiBuEtfRiskCheckActivity.class);
        }else if(nBrokerID == 49){
            startRiskCheck(intent, HuaAnRiskCheckActivity.class);
        }else if(nBrokerID == 78){
            startRiskCheck(intent, LianXunRiskCheckActivity.class);
        }else if(nBrokerID == 34){
            startRiskCheck(intent, DongXingRiskCheckActivity.class);
        }else if(nBrokerID == 45){
            startRiskCheck(intent, XinNanRiskCheckActivity.class);
        }else if(nBrokerID == 59){
            startRiskCheck(intent, WanLianRiskCheckActivity.class);
        }else if(nBrokerID == 85){
            startRiskCheck(intent, HuaBaoRiskCheckActivity.class);
        }else if(nBrokerID == 205){
            startRiskCheck(intent, FangZhengRiskCheckActivity.class);
        }else if(nBrokerID == 13){
            startRiskCheck(intent, AnXinRiskCheckActivity.class);
        }else if(nBrokerID == 72){
            startRiskCheck(intent, ZhongShanRiskCheckActivity.class);
        }else if(nBrokerID == 61){
            startRiskCheck(intent, CaiFuRiskCheckActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is passed back; the data intent returned by the broker activity is
        // not forwarded to the caller.
        setResult(resultCode);
        finish();
    }

    private void startRiskCheck(Intent intent, Class<?> cls) {
        // setClass retargets the same intent object, so any extras the caller put on it reach the
        // broker activity unchanged.
        intent.setClass(this, cls);
        // onActivityResult does not check request code 1, so any returning result finishes this
        // activity.
        startActivityForResult(intent, 1);
    }
}
