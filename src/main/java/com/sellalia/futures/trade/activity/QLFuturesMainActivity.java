/*
 * Hosts the futures trading screen opened after login. It sets its layout in initData, and in
 * initView it puts a new FuturesOrderFragment into fl_container through one fragment transaction.
 */
package com.sellalia.futures.trade.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.futures.trade.fragment.FuturesOrderFragment;

public class QLFuturesMainActivity extends BaseActivity {

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_qh_main);
    }

    @Override
    protected void initView() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment the container held, leaving only this one.
        ft.replace(R.id.fl_container, new FuturesOrderFragment());
        ft.commit();
    }

    @Override
    protected void initLogic() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void processMessage(Message msg) {

    }

}
