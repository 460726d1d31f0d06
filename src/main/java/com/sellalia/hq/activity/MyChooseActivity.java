/*
 * Hosts the fragment that ZxFragment().getFragment(true) returns, placing it in the fl_container
 * view of its layout. All of its work happens in initView, and the other lifecycle hooks are left
 * empty.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.hq.fragment.ZxFragment;

/**
 * @desc 行情-自选股
 */
public class MyChooseActivity extends BaseActivity {


    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_my_choose);
    }

    @Override
    protected void initView() {
        FragmentManager v4Manager = getSupportFragmentManager();
        FragmentTransaction v4Transaction = v4Manager.beginTransaction();
        // replace swaps out any fragment already in fl_container. commit schedules the change
        // instead of applying it at once.
        v4Transaction.replace(R.id.fl_container,new ZxFragment().getFragment(true));
        v4Transaction.commit();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {

    }

    @Override
    public void processMessage(Message msg) {

    }
}
