/*
 * Hosts a QQBDFragment in fl_container, reusing the layout of MyChooseActivity. The fragment is
 * added in initView, and the other lifecycle hooks are left empty.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.hq.fragment.QQBDFragment;

public class QQBDActivity extends BaseActivity {

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The shared layout must contain fl_container, which initView fills.
        setContentView(R.layout.ql_activity_my_choose);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        FragmentManager v4Manager = getSupportFragmentManager();
        FragmentTransaction v4Transaction = v4Manager.beginTransaction();
        // replace swaps out any fragment already in fl_container, and commit applies the change
        // later, not at once.
        v4Transaction.replace(R.id.fl_container,new QQBDFragment());
        v4Transaction.commit();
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
