/*
 * Lists StockInfo quotes as rows of a code title plus colored price cells, and opens a detail
 * screen when a row is tapped. setData keeps the quote list and builds, in the same order, a title
 * list and a per-quote SparseArray of PriceData, so one position indexes all three. getView
 * inflates each row once, registers its scroll view with the activity and creates one cell per
 * column index. Every bind then sets the title, market icon and cell text and colors.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.HScrollViewBDZS;
import com.sellalia.hq.activity.BDZSActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.ColumnColors;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * BDZS列表适配器
 */

public class BdzsListAdapter extends BaseAdapter {

	private BDZSActivity activity;
	Context context;
	private List<String> titles; // 标题
	/**
	 * One entry per quote, keyed by column index; only setData fills it.
	 */
	private List<SparseArray<PriceData>> cellData; // 列色值
	private List<StockInfo> items;
	private int columnWidth = 0;

	private List<Integer> columnIndexes; // 需要显示的列

	private boolean disableSubIntent = false;

	public BdzsListAdapter(Context context, int columnWidth,
			List<Integer> columnIndexes, BDZSActivity activity) {
		this.cellData = new ArrayList<SparseArray<PriceData>>();
		this.titles = new ArrayList<String>();
		this.context = context;
		this.columnWidth = columnWidth;
		this.columnIndexes = columnIndexes;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return titles == null ? 0 : titles.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// items stays null until setData receives a non-null list; titles is empty until then, so
		// the row count is 0 and getView is not reached.
		StockInfo quote = items.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ql_item_listview_bdzs, parent, false);
			holder = new ViewHolder();
			holder.mainLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_main);
			holder.scrollView = (HScrollViewBDZS) convertView
					.findViewById(R.id.hsvc);
			holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

			if (activity != null)
				activity.addScrollView(holder.scrollView);

			holder.groupLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_group);

			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);

			int count = columnIndexes.size();
			for (int i = 0; i < count; i++) {
				TextView cell = new TextView(context);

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

		holder.nameView.setText(titles.get(position));
		holder.nameView.setTextColor(context.getResources().getColor(
				R.color.text_keyboard));

		// Market 1 or 18 draws the hu icon and market 2 or 19 the sheng icon to the left of the
		// name; any other market sets no drawable here.
		if (quote.market == 1 || quote.market == 18) {
			Drawable drawable = context.getResources().getDrawable(
					R.mipmap.hu);
			// setCompoundDrawables draws with the drawable's own bounds, so they must be set
			// first; a left edge of 5 trims that much from the drawn width.
			drawable.setBounds(5, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			holder.nameView.setCompoundDrawables(drawable, null, null, null); // 画在左边
			holder.nameView.setCompoundDrawablePadding(5);
		} else if (quote.market == 2 || quote.market == 19) {
			Drawable drawable = context.getResources().getDrawable(
					R.mipmap.sheng);
			drawable.setBounds(5, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			holder.nameView.setCompoundDrawables(drawable, null, null, null); // 画在左边
			holder.nameView.setCompoundDrawablePadding(5);
		}

		ItemClickListener itemClickListener = new ItemClickListener(position);
		// The fixed part and the cell strip share one listener, so tapping either opens the same
		// page.
		holder.mainLayout.setOnClickListener(itemClickListener);

		holder.groupLayout.setOnClickListener(itemClickListener);

		for (int i = 0; i < holder.groupLayout.getChildCount(); i++) {
			View child = holder.groupLayout.getChildAt(i);
			if (child instanceof TextView) {
				TextView textView = (TextView) child;

				// The value at columnIndexes[i] is the key into this quote's SparseArray of
				// PriceData.
				int columnColorPosition = columnIndexes.get(i);

				if (cellData.get(position) != null) {
					PriceData cd = cellData.get(position).get(
							columnColorPosition);

					// PriceData.value is used as the text color and status as the background
					// color; -1 means no background is set.
					textView.setText(cd.text);
					textView.setTextColor(cd.value);

					if (cd.status != -1)
						textView.setBackgroundColor(cellData.get(position)
								.get(columnColorPosition).status);
				}

			}
		}

		return convertView;
	}

	private class ItemClickListener implements View.OnClickListener {

		private int position;

		private ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			openSubPage(position, 2);
		}
	}

	private void openSubPage(int position, int subIndex) {
		StockInfo stock = new StockInfo();
		stock = items.get(position);

		// The early return applies only to markets below 18 that ask for sub-page 4 while
		// disableSubIntent is set.
		if (stock.market < 18) {
			if (subIndex == 4 && disableSubIntent) {
				return;
			}
		}

		StockOrder hyInfo = new StockOrder();

		hyInfo.code = stock.code;
		hyInfo.market = stock.market;
		hyInfo.name = stock.code;
		hyInfo.type = stock.type;

		// Markets 18 and 19 carry an option side in remark: optionType 0 gives "C", and any other
		// value gives "P".
		if (stock.market == 18 || stock.market == 19) {
			hyInfo.remark = stock.optionType == 0 ? "C" : "P";
		}

		// The order reaches the next screen as JSON under the "hyinfo" key in SpUtils, not inside
		// the intent, which carries only is_gp and sub_index.
		String hyInfoJson = new Gson().toJson(hyInfo);

		SpUtils spUtils = SpUtils.getInstance(context);
		spUtils.putString("hyinfo", hyInfoJson);

		Intent intent = new Intent();
		intent.setClass(context, SubMainActivity.class);
		intent.putExtra("is_gp", "is_gp"); // 股票或期权
		intent.putExtra("sub_index", subIndex); // 子界面位置
		context.startActivity(intent);
	}

	public void setData(final List<StockInfo> items) {
		
		// A null list is ignored, and the previous data stays shown.
		if(items == null)
			return;
		
		// Both lists are cleared so their indexes line up again with the new items.
		titles.clear();
		cellData.clear();

		this.items = items;
		for (StockInfo quote : items) {
			titles.add(quote.code);
			SparseArray<PriceData> cellForegroundColor = ColumnColors
					.buildColumnColors(context, quote, columnIndexes);
			cellData.add(cellForegroundColor);
		}

		notifyDataSetChanged();
	}

	public final class ViewHolder {
		public LinearLayout mainLayout;
		public LinearLayout groupLayout;
		public HScrollViewBDZS scrollView;
		public TextView nameView;
	}
}
