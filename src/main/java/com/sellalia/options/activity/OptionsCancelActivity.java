/*
 * Hosts an order-cancel list in a fragment under a title bar. initLogic creates the
 * OrderCancelFragment and places it in fl_content. The right-hand title button and the refresh
 * icon forward to that fragment, to cancel all orders or to query them again. Both buttons do
 * nothing until the app reports a trade login.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.options.fragment.OrderCancelFragment;

public class OptionsCancelActivity extends BaseActivity{

    /**
     * Stays null until initLogic runs, which is why both click handlers check it before
     * forwarding.
     */
    private OrderCancelFragment orderFragment = null;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_cancel);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initView() {
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.ce_dan));
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.tv_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a trade login the tap is ignored, and no message is shown.
                if(!app.isTradeLogin) return;
                if(orderFragment != null){
                    orderFragment.cancelAllOrders();
                }
            }
        });

        ((ImageView)findViewById(R.id.iv_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.isTradeLogin) return;
                if(orderFragment != null){
                    orderFragment.queryOrders();
                }
            }
        });
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {
        orderFragment = new OrderCancelFragment();
        // Set before the commit, so the flag is already on the fragment when the transaction
        // attaches it.
        orderFragment.noMerge = true;
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, orderFragment).commit();
    }

    @Override
    public void processMessage(Message message) {

    }
}
