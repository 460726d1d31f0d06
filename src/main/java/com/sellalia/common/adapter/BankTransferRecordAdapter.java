/*
 * Binds ExtraDataBean rows whose cell texts are looked up in each bean's keyValues, using the
 * column keys in columnIndexes. Entry 0 of columnIndexes names the row and the remaining entries
 * become cells. The cells are built on first inflation and rewritten on every later call through
 * the recycled holder. setItems swaps in a whole list and triggers a redraw; the fragment receives
 * each new row's scroll view through bindScrollView.
 */
package com.sellalia.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.ExtraDataBean;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.options.fragment.BankTransferRecordFragment;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class BankTransferRecordAdapter extends BaseAdapter {

	private Context context;
	private List<ExtraDataBean> items;
	private int columnWidth = 0;

	private BankTransferRecordFragment fragment;

	private List<Integer> columnIndexes; // 需要显示的列

	private int textColor;

	public BankTransferRecordAdapter(Context context, int columnWidth,
			List<Integer> columnIndexes, BankTransferRecordFragment fragment) {
		this.items = new ArrayList<>();
		this.context = context;
		this.columnWidth = columnWidth;
		this.columnIndexes = columnIndexes;
		this.fragment = fragment;
		// Read once from the skin manager; every later bind reuses this value.
		textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
	}

	@Override
	public int getCount() {
		// A null list passed to setItems reads as zero rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setItems(List<ExtraDataBean> items) {
		// The list is kept by reference, not copied.
		this.items = items;
		notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// The row's bean is read before the view is recycled, because cell text is filled from
		// it on every call.
		final ExtraDataBean location = items.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ql_item_listview_bankquery, parent, false);
			holder = new ViewHolder();
			holder.divider = convertView
					.findViewById(R.id.view_bank_list_item);
			holder.scrollView = (LinkageHScrollView) convertView
					.findViewById(R.id.lhsv);
			holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			if (fragment != null)
				fragment.bindScrollView(holder.scrollView);
			holder.groupLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_group);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			int count = columnIndexes.size();
			// Entry 0 of columnIndexes feeds the name view, so cells start at 1. Cell text is set
			// again below for every position, so a recycled row shows its current item.
			for (int i = 1; i < count; i++) {
				TextView cell = new TextView(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(columnWidth / 5,
						DensityUtils.dp2px(context, 40.0f));
				cell.setLayoutParams(lp);
				cell.setGravity(Gravity.CENTER);
				int columnIndex = columnIndexes.get(i);
				String text = "";
				// A missing key or an absent keyValues leaves the cell empty instead of failing.
				if (location.keyValues != null && location.keyValues.get(columnIndex)!=null)
					text = location.keyValues.get(columnIndex);
				cell.setText(text);
				cell.setTextColor(textColor);
				cell.setOnClickListener(new ItemClickListener(position));
				// setTextSize with a bare number is in sp, so these cells use 10 sp.
				cell.setTextSize(10);
				holder.groupLayout.addView(cell);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cells are the last cellCount children of groupLayout, so firstCell skips any children
		// the layout inflated before them. With five column indexes there are four cells; in a
		// group holding exactly those four, firstCell is 0 and cell i reads child i - 1.
		int cellCount = columnIndexes.size() - 1;
		int firstCell = holder.groupLayout.getChildCount() - cellCount;
		for (int i = 1; i <= cellCount; i++) {
			// The cast assumes every child in that range is a TextView.
			TextView cell = (TextView) holder.groupLayout.getChildAt(firstCell + i - 1);
			int columnIndex = columnIndexes.get(i);
			String text = "";
			if (location.keyValues != null && location.keyValues.get(columnIndex)!=null)
				text = location.keyValues.get(columnIndex);
			cell.setText(text);
			cell.setOnClickListener(new ItemClickListener(position));
		}
		// The name text and its 10 sp size are set only when keyValues exists, using the key at
		// entry 0.
		if (location.keyValues != null && columnIndexes.get(0) != null) {
			holder.nameView.setText(location.keyValues.get(columnIndexes.get(0).intValue()));
			holder.nameView.setTextSize(10);
		}
		holder.nameView.setTextColor(textColor);
		return convertView;
	}

	private class ItemClickListener implements View.OnClickListener {

		private int position;

		private ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
		}
	}

	public final class ViewHolder {
		public View divider;
		public LinearLayout groupLayout;
		public LinkageHScrollView scrollView;
		public TextView nameView;
	}
}
