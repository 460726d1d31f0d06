/*
 * Lists the option underlyings from app.mTMenu.items, showing code and name per row, and returns
 * the tapped row's position to QLPolicySelectActivity as the "position" extra with RESULT_OK
 * before closing. The back view finishes without a result, so the caller keeps its previous
 * choice. The returned position is only meaningful because both screens order the same items with
 * identical sortStocks code.
 */
package com.sellalia.policy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.UnderlyingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QLPolicyTitleActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = QLPolicyTitleActivity.class.getName();

	private TextView titleText,backView;
	private ListView listView;

	private TypedListAdapter<UnderlyingItem> titleAdapter;

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.ql_activity_policy_title);
	}

	@Override
	protected void initView() {
		titleText = (TextView) findViewById(R.id.tv_title);
		backView = (TextView) findViewById(R.id.tv_back);
		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void initLayout() {
	}

	@Override
	protected void initLogic() {
		titleText.setText("选择期权标的");
		// Sorted once when the screen opens; if app.mTMenu.items differs from what the caller
		// sorted, the returned position can point at a different item there.
		titleAdapter = new TypedListAdapter<UnderlyingItem>(QLPolicyTitleActivity.this, R.layout.ql_listview_qqbd, sortStocks(app.mTMenu.items)) {
			@Override
			protected void bindViewHolder(AdapterViewHolder holder, UnderlyingItem data) {
				holder.setText(R.id.tv_listtitle, data.code);
				holder.setText(R.id.tv_listXz, data.name);
			}
		};
		listView.setAdapter(titleAdapter);
	}

	@Override
	protected void initListeners() {
		// The activity itself is the back listener, and onClick finishes without checking which
		// view was tapped.
		backView.setOnClickListener(this);
		listView.setOnItemClickListener(mItemClickListener);
	}

	@Override
	public void processMessage(Message msg) {

	}

	@Override
	public void onClick(View v) {
		finish();
	}


	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			// The row index in the sorted list is passed back unchanged and used by the caller as
			// an index into its own stockList.
			intent.putExtra("position", position);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * 对标的列表分组排序：flag为5且market为1的、flag为5的其余、market为1的、其余；
	 * 有510300时159919排在它之后，否则归入flag为5的其余一组
	 */
	private List<UnderlyingItem> sortStocks(List<UnderlyingItem> data) {
		// Must stay identical to QLPolicySelectActivity.sortStocks, including where "159919" goes,
		// because the caller indexes its own sorted list with this screen's position.
		List<UnderlyingItem> result = new ArrayList<>();

		List<UnderlyingItem> list1 = new ArrayList<>(); // flag为5且market为1
		List<UnderlyingItem> list2 = new ArrayList<>(); // market为1
		List<UnderlyingItem> list3 = new ArrayList<>(); // flag为5
		List<UnderlyingItem> list4 = new ArrayList<>(); // 其余

		UnderlyingItem etf50 = null;
		UnderlyingItem etf300 = null;

		if (data != null && data.size() > 0) {
			UnderlyingItem tmp;
			// Only the last flag-5, non-market-1 item with code "159919" is kept; any earlier one
			// with that code is dropped from every group.
			UnderlyingItem etf150 = null;
			for (int i = 0, size = data.size(); i < size ; i ++) {
				tmp = data.get(i);
				if (tmp != null) {
					if (TextUtils.isEmpty(tmp.name)) {
						continue;
					}
					if (tmp.flag==5) {
						if (tmp.market==1) {
							list1.add(tmp);
							if (tmp.code.equals("510300")) {
								etf50 = tmp;
							}
							continue;
						} else {
							if (tmp.code.equals("159919")) {
								etf150 = tmp;
							} else {
								list3.add(tmp);
							}
							continue;
						}
					}
					if (tmp.market==1) {
						list2.add(tmp);
					} else {
						list4.add(tmp);
					}
				}
			}
			etf300 = etf150;
		}

		Collections.sort(list1);
		int pos = -1;
		// Example: sorted list1 [A, 510300, B] becomes [A, 510300, 159919, B]; without a "510300"
		// entry, "159919" is sorted into list3 instead.
		if (etf300 != null) {
			if (etf50 != null) {
				UnderlyingItem temp;
				for (int i = 0; i < list1.size(); i++) {
					temp = list1.get(i);
					if (temp == null || TextUtils.isEmpty(temp.code)) {
						continue;
					}
					if (TextUtils.equals("510300", temp.code)) {
						pos = i;
					}
				}
				if (pos != -1) {
					if (pos == (list1.size() - 1)) {
						list1.add(etf300);
					} else {
						list1.add(pos+1, etf300);
					}
				}
			} else {
				list3.add(etf300);
			}
		}
		Collections.sort(list2);
		Collections.sort(list3);
		Collections.sort(list4);

		if (list1.size() > 0) {
			result.addAll(list1);
		}
		if (list3.size() > 0) {
			result.addAll(list3);
		}
		if (list2.size() > 0) {
			result.addAll(list2);
		}
		if (list4.size() > 0) {
			result.addAll(list4);
		}
		return result;
	}
}
