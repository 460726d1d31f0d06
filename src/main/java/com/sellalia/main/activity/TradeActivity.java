package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.main.fragment.TradeFragment;

/**
 * Standalone trade screen: TradeFragment in fl_container, opened on the tab that the extra
 * trade_index names (0 期权, 1 股票).
 */
public class TradeActivity extends BaseActivity {

    public TradeFragment tradeFragment = null;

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
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        tradeFragment = new TradeFragment();
        // Any value but 1 opens tab 0. The tab is set before the commit, so the fragment starts on
        // it.
        tradeFragment.selectedTab = getIntent().getIntExtra("trade_index", 0) == 1 ? 1 : 0;
        transaction.replace(R.id.fl_container, tradeFragment);
        transaction.commit();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {

    }
}
