/*
 * Acts as a container that picks the stock login screen for the configured broker id and nests it
 * as a child fragment. Each recognised id maps to one broker-specific fragment, and an id with no
 * match leaves the container empty. The arguments given to this fragment are passed on unchanged
 * to the chosen child.
 */
package com.sellalia.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.anxin.login.AnXinQLLoginGpFragment;
import com.sellalia.ui.caifu.login.CaiFuQLLoginGpFragment;
import com.sellalia.ui.datong.login.DaTongQLLoginGpFragment;
import com.sellalia.ui.dongfangcaifuzhengquan.login.DongFangCaiFuZhengQuanQLLoginGpFragment;
import com.sellalia.ui.dongxing.login.DongXingQLLoginGpFragment;
import com.sellalia.ui.fangzheng.login.FangZhengQLLoginGpFragment;
import com.sellalia.ui.guangzhou.login.GuangZhouQLLoginGpFragment;
import com.sellalia.ui.guojin.login.GuoJinQLLoginGpFragment;
import com.sellalia.ui.huaan.login.HuaAnQLLoginGpFragment;
import com.sellalia.ui.huabao.login.HuaBaoQLLoginGpFragment;
import com.sellalia.ui.lianxun.login.LianXunQLLoginGpFragment;
import com.sellalia.ui.luzheng.login.LuZhengQLLoginGpFragment;
import com.sellalia.ui.minsheng.login.MinShengQLLoginGpFragment;
import com.sellalia.ui.qlmoni.login.QlMoNiQLLoginGpFragment;
import com.sellalia.ui.wanlian.login.WanLianQLLoginGpFragment;
import com.sellalia.ui.xibuetf.login.XiBuEtfQLLoginGpFragment;
import com.sellalia.ui.xinan.login.XiNanQLLoginGpFragment;
import com.sellalia.ui.zhongshan.login.ZhongShanQLLoginGpFragment;
import com.sellalia.ui.zhongtai.login.ZhongTaiQLLoginGpFragment;

public class QLLoginGpFragment extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared layout whose frameLayout view receives the child.
        return inflater.inflate(R.layout.fragment, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //按券商配置选择对应的股票登录页
        int configVal = QlMobileApp.getInstance().mConfigInfo.getBrokerId();
        if (configVal == 50) {
            showChildFragment(new MinShengQLLoginGpFragment());
        } else if (configVal == 52) {
            showChildFragment(new GuoJinQLLoginGpFragment());
        } else if (configVal == 64) {
            showChildFragment(new GuangZhouQLLoginGpFragment());
        } else if (configVal == 11) {
            showChildFragment(new ZhongTaiQLLoginGpFragment());
        } else if (configVal == 214) {
            showChildFragment(new XiBuEtfQLLoginGpFragment());
        } else if (configVal == 49) {
            showChildFragment(new HuaAnQLLoginGpFragment());
        } else if (configVal == 78) {
            showChildFragment(new LianXunQLLoginGpFragment());
        } else if (configVal == 34) {
            showChildFragment(new DongXingQLLoginGpFragment());
        } else if (configVal == 45) {
            showChildFragment(new XiNanQLLoginGpFragment());
        } else if (configVal == 59) {
            showChildFragment(new WanLianQLLoginGpFragment());
        } else if (configVal == 85) {
            showChildFragment(new HuaBaoQLLoginGpFragment());
        } else if (configVal == 205) {
            showChildFragment(new FangZhengQLLoginGpFragment());
        } else if (configVal == 13) {
            showChildFragment(new AnXinQLLoginGpFragment());
        } else if (configVal == 72) {
            showChildFragment(new ZhongShanQLLoginGpFragment());
        } else if (configVal == 61) {
            showChildFragment(new CaiFuQLLoginGpFragment());
        } else if (configVal == 218) {
            showChildFragment(new QlMoNiQLLoginGpFragment());
        } else if (configVal == 217) {
            showChildFragment(new LuZhengQLLoginGpFragment());
        } else if (configVal == 219) {
            showChildFragment(new DongFangCaiFuZhengQuanQLLoginGpFragment());
        } else if (configVal == 63) {
            showChildFragment(new DaTongQLLoginGpFragment());
        }
    }

    /**
     * Gives the child this fragment's own Bundle when one was set, so the child sees the same
     * arguments the host passed in.
     */
    public void showChildFragment(Fragment fragment) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        // Uses the child fragment manager so the nested screen is tied to this fragment's
        // lifecycle; replace drops any child already in frameLayout.
        getChildFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
    }
}
