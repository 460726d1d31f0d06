/*
 * Lets the user pick the default order price type from two fixed entries. A tap saves the chosen
 * label under "dp_name" in spUtils, sets "dp_change" to true, returns the label in an intent with
 * result code 101 and closes. The back view closes without setting a result.
 */
package com.sellalia.main.activity;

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

import java.util.ArrayList;
import java.util.List;

/**
 * 委托价格Activity
 */

public class DefalutPriceActivity extends BaseActivity implements View.OnClickListener{

	private TextView titleView, backView;
	private ListView listView;

	private List<String> priceTypes = new ArrayList<String>();
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.ql_activity_default_price);
	}

	@Override
	protected void initView() {
		titleView = (TextView) findViewById(R.id.tv_title);
		backView = (TextView) findViewById(R.id.tv_back);
		listView = (ListView) findViewById(R.id.listview);

	}

	@Override
	protected void initLogic() {
		titleView.setText("委托默认价格");

		// The list order defines the positions the click listener reads: position 0 is the first
		// entry and 1 is the second.
		priceTypes.add("对手价");
		priceTypes.add("挂单价");
		TypedListAdapter<String> adapter = new TypedListAdapter<String>(this,
				R.layout.ql_item_listview_txbj_titlemanage, priceTypes) {
			@Override
			protected void bindViewHolder(AdapterViewHolder holder, String priceType) {
				holder.setText(R.id.tv_name, priceType);
			}
		};
		listView.setAdapter(adapter);
	}

	@Override
	protected void initLayout() {
	}

	@Override
	protected void initListeners() {
		backView.setOnClickListener(this);
		 listView.setOnItemClickListener(itemClickListener);

	}

	/**
	 * Listview列表项监听事件
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Both the preference and the result extra store the label text, not the position.
			app.spUtils.putString("dp_name", priceTypes.get(position));
			app.spUtils.putBoolean("dp_change", true);
			Intent intent = new Intent();
			intent.putExtra("dp_name", priceTypes.get(position));
			// The caller receives result code 101, not RESULT_OK.
			DefalutPriceActivity.this.setResult(101, intent);
			finish();
		}
	};

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void processMessage(Message msg) {

	}
}
