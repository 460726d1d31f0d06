/*
 * Host fragment that inflates a container layout. Once its view exists, it picks an options login
 * fragment according to the configured broker id and places that fragment into R.id.frameLayout as
 * a child. When the host has an arguments Bundle, the Bundle is handed to the child so it sees the
 * same launch data. A broker id that matches none of the listed values leaves the container empty.
 */
package com.sellalia.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.anxin.login.AnXinQLLoginQQFragment;
import com.sellalia.ui.caifu.login.CaiFuQLLoginQQFragment;
import com.sellalia.ui.datong.login.DaTongQLLoginQQFragment;
import com.sellalia.ui.dongfangcaifuzhengquan.login.DongFangCaiFuZhengQuanQLLoginQQFragment;
import com.sellalia.ui.dongxing.login.DongXingQLLoginQQFragment;
import com.sellalia.ui.fangzheng.login.FangZhengQLLoginQQFragment;
import com.sellalia.ui.guangzhou.login.GuangZhouQLLoginQQFragment;
import com.sellalia.ui.guojin.login.GuoJinQLLoginQQFragment;
import com.sellalia.ui.huaan.login.HuaAnQLLoginQQFragment;
import com.sellalia.ui.huabao.login.HuaBaoQLLoginQQFragment;
import com.sellalia.ui.lianxun.login.LianXunQLLoginQQFragment;
import com.sellalia.ui.luzheng.login.LuZhengQLLoginQQFragment;
import com.sellalia.ui.minsheng.login.MinShengQLLoginQQFragment;
import com.sellalia.ui.qlmoni.login.QlMoNiQLLoginQQFragment;
import com.sellalia.ui.wanlian.login.WanLianQLLoginQQFragment;
import com.sellalia.ui.xibuetf.login.XiBuEtfQLLoginQQFragment;
import com.sellalia.ui.xinan.login.XiNanQLLoginQQFragment;
import com.sellalia.ui.zhongshan.login.ZhongShanQLLoginQQFragment;
import com.sellalia.ui.zhongtai.login.ZhongTaiQLLoginQQFragment;

public class QLLoginQQFragment extends Fragment {

    public void replaceFragment(Fragment fragment) {
        // Arguments are forwarded only when present. With a null Bundle, any arguments the child
        // already had are left untouched.
        Bundle args = getArguments();
        if (args != null) {
            fragment.setArguments(args);
        }
        // Replaces whatever occupies R.id.frameLayout, so calling this again swaps pages instead
        // of stacking them; getChildFragmentManager() needs this fragment to be attached.
        getChildFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 根据券商配置加载对应的期权登录页面
        int accountCode = QlMobileApp.getInstance().mConfigInfo.getBrokerId();
        // Each test is an independent equality check on distinct values, so their order does not
        // matter. Supporting another broker id means adding a branch and an import for its
        // fragment.
        if (accountCode == 50) {
            replaceFragment(new MinShengQLLoginQQFragment());
        } else if (accountCode == 52) {
            replaceFragment(new GuoJinQLLoginQQFragment());
        } else if (accountCode == 64) {
            replaceFragment(new GuangZhouQLLoginQQFragment());
        } else if (accountCode == 11) {
            replaceFragment(new ZhongTaiQLLoginQQFragment());
        } else if (accountCode == 214) {
            replaceFragment(new XiBuEtfQLLoginQQFragment());
        } else if (accountCode == 49) {
            replaceFragment(new HuaAnQLLoginQQFragment());
        } else if (accountCode == 78) {
            replaceFragment(new LianXunQLLoginQQFragment());
        } else if (accountCode == 34) {
            replaceFragment(new DongXingQLLoginQQFragment());
        } else if (accountCode == 45) {
            replaceFragment(new XiNanQLLoginQQFragment());
        } else if (accountCode == 59) {
            replaceFragment(new WanLianQLLoginQQFragment());
        } else if (accountCode == 85) {
            replaceFragment(new HuaBaoQLLoginQQFragment());
        } else if (accountCode == 205) {
            replaceFragment(new FangZhengQLLoginQQFragment());
        } else if (accountCode == 13) {
            replaceFragment(new AnXinQLLoginQQFragment());
        } else if (accountCode == 72) {
            replaceFragment(new ZhongShanQLLoginQQFragment());
        } else if (accountCode == 61) {
            replaceFragment(new CaiFuQLLoginQQFragment());
        } else if (accountCode == 218) {
            replaceFragment(new QlMoNiQLLoginQQFragment());
        } else if (accountCode == 217) {
            replaceFragment(new LuZhengQLLoginQQFragment());
        } else if (accountCode == 219) {
            replaceFragment(new DongFangCaiFuZhengQuanQLLoginQQFragment());
        } else if (accountCode == 63) {
            replaceFragment(new DaTongQLLoginQQFragment());
        }
    }
}
