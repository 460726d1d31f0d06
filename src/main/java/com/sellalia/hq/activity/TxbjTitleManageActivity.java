/*
 * Lists the names of app.mTMenu.items. Picking one saves its code in preferences under
 * "TXbj_title_zqdm", returns it to the caller with result code 103, and closes. The back view
 * closes without setting a result.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.UnderlyingItem;

public class TxbjTitleManageActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleView;
	private TextView backView;
	private ListView listView;

	/**
	 * Registered only on backView.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void initLayout() {

	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.ql_activity_txbj_title_manage);
	}

	@Override
	protected void initView() {
		titleView = (TextView) findViewById(R.id.tv_title);
		backView = (TextView) findViewById(R.id.tv_back);
		listView = (ListView) findViewById(R.id.lv_titleManage);
	}

	@Override
	protected void initLogic() {
		titleView.setText("T型报价默认标的");

		// Rows show only names, and row positions match the indexes of app.mTMenu.items, which the
		// click listener relies on.
		TypedListAdapter adapter = new TypedListAdapter<UnderlyingItem>(this, R.layout.ql_item_listview_txbj_titlemanage,
				app.mTMenu.items) {
			@Override
			protected void bindViewHolder(AdapterViewHolder holder, UnderlyingItem item) {
				holder.setText(R.id.tv_name, item.name);
			}
		};
		listView.setAdapter(adapter);
	}

	@Override
	protected void initListeners() {
		backView.setOnClickListener(this);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void processMessage(Message msg) {

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Assumes app.mTMenu.items has not changed since the adapter was built.
			final String zqdm = app.mTMenu.items.get(position).code;

			// 保存数据
			app.spUtils.putString("TXbj_title_zqdm", zqdm);

			Intent intent = new Intent();
			intent.putExtra("TXbj_title_zqdm", zqdm);
			// The Intent extra uses the same key as the saved preference.
			setResult(103, intent);
			finish();
		}
	};
}
