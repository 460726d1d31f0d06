/*
 * Shows ExtraDataBean rows as a fixed name view plus a strip of equal-width text cells inside a
 * horizontal scroll view. The first getView for a row inflates the layout, registers its scroll
 * view with the fragment, builds one cell per entry of columnIndexes and keeps them in a
 * ViewHolder tag. Later calls reuse that holder and only rewrite the name, cell text, color and
 * click listener. Cell text comes from getCellText, chosen by the cell's position in the strip.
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
import com.sellalia.options.fragment.BankQueryFragment;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class BankQueryAdapter extends BaseAdapter {

	private Context context;
	private List<ExtraDataBean> items;
	private int columnWidth = 0;

	private BankQueryFragment fragment;

	private List<Integer> columnIndexes; // 需要显示的列

	private int textColor;

	public BankQueryAdapter(Context context, int columnWidth,
			List<Integer> columnIndexes, BankQueryFragment fragment) {
		this.items = new ArrayList<ExtraDataBean>();
		this.context = context;
		this.columnWidth = columnWidth;
		this.columnIndexes = columnIndexes;
		this.fragment = fragment;

		// The skin color is read once here and then applied to every name and cell in getView.
		textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId both return the position itself, not the bean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ql_item_listview_bankquery, parent, false);
			holder = new ViewHolder();
			holder.divider = convertView
					.findViewById(R.id.view_bank_list_item);
			holder.scrollView = (LinkageHScrollView) convertView
					.findViewById(R.id.lhsv);
			holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

			// Only a newly inflated row's scroll view is handed to the fragment; reused rows are
			// not registered again.
			if (fragment != null)
				fragment.addScrollView(holder.scrollView);

			holder.groupLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_group);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.nameView.setTextColor(textColor);

			int count = columnIndexes.size();
			for (int i = 0; i < count; i++) {
				TextView cell = new TextView(context);

				// Each cell is a fifth of columnWidth by integer division (503 gives 100 px) and
				// 40 dp tall, converted to pixels by DensityUtils.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(columnWidth / 5,
						DensityUtils.dp2px(context, 40.0f));
				cell.setLayoutParams(lp);
				cell.setGravity(Gravity.CENTER);
				holder.groupLayout.addView(cell);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ExtraDataBean bean = items.get(position);

		// The divider is hidden on every bind, including reused rows.
		holder.divider.setVisibility(View.GONE);

		holder.nameView.setText(bean.name);

		for (int i = 0; i < holder.groupLayout.getChildCount(); i++) {
			View child = holder.groupLayout.getChildAt(i);
			if (child instanceof TextView) {
				TextView textView = (TextView) child;
				textView.setTextColor(textColor);
				// The child index i picks the field, not the value stored in columnIndexes, so
				// only the size of that list matters here.
				textView.setText(getCellText(i, bean));
				textView.setOnClickListener(new ItemClickListener(position));
			}
		}

		return convertView;
	}

	public String getCellText(int columnPosition, ExtraDataBean bean) {
		String cellText = "";

		// Positions 0 to 3 map to value, unit, description and remark; any other position keeps
		// the empty string, so a fifth cell stays blank.
		switch (columnPosition) {
		case 0:

			cellText = bean.value;
			break;
		case 1:
			cellText = bean.unit;
			break;
		case 2:
			cellText = bean.description;
			break;
		case 3:
			cellText = bean.remark;
			break;
		}
		return cellText;
	}

	private class ItemClickListener implements View.OnClickListener {

		private int position;

		private ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// 表格内部内容单击事件
		}
	}

	public final class ViewHolder {
		public View divider;
		public LinearLayout groupLayout;
		public LinkageHScrollView scrollView;
		public TextView nameView;
	}
}
