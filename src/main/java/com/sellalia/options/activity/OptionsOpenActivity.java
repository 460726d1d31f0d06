package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.options.fragment.PositionsFragment;

/**
 * 期权持仓: the position list of the order page on a screen of its own (trade home 持仓, and after a
 * hedge order).
 */
public class OptionsOpenActivity extends BaseActivity {

    /**
     * Created in initLogic. It stays null until then, which is why the refresh click checks it.
     */
    private PositionsFragment positionsFragment = null;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_open);
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("持仓");
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((ImageView) findViewById(R.id.iv_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before trade login the refresh button does nothing, so no position request goes
                // out without a session.
                if (!app.isTradeLogin) return;
                if (positionsFragment != null) {
                    positionsFragment.refreshPositions();
                }
            }
        });
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {
        // replace() leaves exactly one fragment in fl_content even if initLogic runs again.
        positionsFragment = new PositionsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, positionsFragment).commit();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void processMessage(Message message) {

    }
}
