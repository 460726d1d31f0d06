/*
 * Hosts the settings screen: it inflates a layout with a container and places a SettingFragment in
 * it, asking the fragment to show its back button.
 */
package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.main.fragment.SettingFragment;

public class SettingActivity extends BaseActivity {


    /**
     * Public so other code can reach the fragment placed in the container; it stays null until
     * initView runs.
     */
    public SettingFragment settingFragment = null;
    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_my_choose);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        // Flag read by SettingFragment; true asks it to show its back button.
        bundle.putBoolean("isshowback", true);
        settingFragment = SettingFragment.newInstance(bundle);
        fragmentTransaction.replace(R.id.fl_container, settingFragment);
        // Replace rather than add, so the container holds only this one fragment.
        fragmentTransaction.commit();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {

    }
}
