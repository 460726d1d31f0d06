/*
 * Hosts one QLMTxbjFragment that initView places in fl_container. The other lifecycle hooks and
 * processMessage do nothing.
 */
package com.sellalia.hq.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.hq.fragment.QLMTxbjFragment;

public class TxbjActivity extends BaseActivity {

	/**
	 * Public so other code can reach the fragment. A new instance replaces the container content
	 * each time initView runs.
	 */
	public QLMTxbjFragment txbjFragment = null;

	@Override
	protected void initLayout() {

	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.ql_activity_my_choose);
	}

	@Override
	protected void initView() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		txbjFragment = new QLMTxbjFragment();
		transaction.replace(R.id.fl_container, txbjFragment);
		transaction.commit();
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

	/**
	 * Only defers to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
