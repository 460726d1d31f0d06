/*
 * Hosts StockWithdrawFragment in fl_withd_open under a titled bar whose back button closes the
 * screen. The fragment's only argument is history_query_child_type set to 3.
 */
package com.sellalia.stock.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.stock.fragment.StockWithdrawFragment;

/**
 * Stock order withdrawal screen.
 */
public class StockWithdrawActivity extends BaseActivity {


	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.ql_activity_withdraw_open);
	}

	@Override
	protected void initView() {
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText("\u64a4\u5355");
	}

	@Override
	protected void initLogic() {
		Bundle args = new Bundle();
		args.putInt("history_query_child_type", 3);
		StockWithdrawFragment frag = StockWithdrawFragment.newInstance(args);
		// replace swaps out whatever is already in fl_withd_open, so the container holds a single
		// fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_withd_open, frag).commit();
	}

	@Override
	protected void initListeners() {

	}

	@Override
	protected void initLayout() {

	}

	@Override
	public void processMessage(Message msg) {

	}

}
