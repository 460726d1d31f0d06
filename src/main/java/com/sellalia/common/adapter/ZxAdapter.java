/*
 * Shows StockInfo rows with a fixed name column and a horizontally scrolling group holding one
 * cell per column key. The text, colour and background of each cell come from a per-row
 * SparseArray<PriceData> that setData builds with ColumnColors.buildColumnColors. setData must run
 * before any row is drawn; it fills names and cellStyles in step with items, so index i in all
 * three refers to the same stock. A tap or long tap stores the chosen stock as JSON in preferences
 * under "hyinfo" and opens SubMainActivity with sub_index 2 or 4. In restricted mode a long tap on
 * markets up to 17 does nothing.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.sellalia.common.view.HScrollViewZx;
import com.sellalia.hq.fragment.ZxFragment;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.ColumnColors;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自选列表的适配器
 */
public class ZxAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each cell gets one fifth of this width; for example 1000 px gives 200 px cells.
     */
    private int columnWidth = 0;
    /**
     * Sets the order of the cells, and a row gets exactly one cell per key when it is inflated, so
     * recycled rows keep the cell count from that time.
     */
    private List<Integer> columnKeys;
    /**
     * Stock codes shown in the fixed column, filled by setData in the same order as items.
     */
    private List<String> names = new ArrayList<>();
    /**
     * Per-row cell styles keyed by column key, filled by setData in the same order as items.
     */
    private List<SparseArray<PriceData>> cellStyles = new ArrayList<>();
    private List<StockInfo> items;
    private ZxFragment fragment;
    /**
     * Read only by openDetail, where it blocks long taps on markets 17 and below.
     */
    private boolean restricted = false;

    public ZxAdapter(Context context, int columnWidth, List<Integer> columnKeys, ZxFragment fragment) {
        this.context = context;
        this.columnWidth = columnWidth;
        this.columnKeys = columnKeys;
        this.fragment = fragment;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    public int getCount() {
        // names is filled by setData with one entry per item, so this matches the item count;
        // before setData it is 0.
        return names == null ? 0 : names.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        //初始化布局
        final StockInfo stockInfo = items.get(position);
        // items is set only by setData, so rows can be drawn only after setData has run.
        ZxRowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_zx, parent, false);
            holder = new ZxRowHolder();
            holder.mainLayout = convertView.findViewById(R.id.ll_main);
            holder.scrollView = convertView.findViewById(R.id.hsvc);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (null != fragment) {
                // Registered only at inflation, so each scroll view is handed to the fragment
                // once.
                fragment.registerScrollView(holder.scrollView);
            }
            holder.groupLayout = convertView.findViewById(R.id.ll_group);
            holder.nameView = convertView.findViewById(R.id.tv_name);

            // One centred cell per column key, columnWidth / 5 wide and 40 dp high, converted to
            // pixels for this device.
            for (int i = 0; i < columnKeys.size(); i++) {
                TextView tv = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        columnWidth / 5, DensityUtils.dp2px(context, 40));
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER);
                holder.groupLayout.addView(tv);
            }

            convertView.setTag(holder);
        } else {
            holder = (ZxRowHolder) convertView.getTag();
        }

        // 设置固定列
        holder.nameView.setText(names.get(position));
        // The code text always uses the same red colour, whatever the stock data.
        holder.nameView.setTextColor(context.getResources().getColor(R.color.text_red));
        // Markets 1 and 18 get one icon and 2 and 19 the other. Any other market clears the icon,
        // so a recycled row does not keep the previous row's icon.
        if (stockInfo.market == 1 || stockInfo.market == 18) {
            Drawable drawable= context.getResources().getDrawable(R.mipmap.hu);
            drawable.setBounds(5, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
            holder.nameView.setCompoundDrawables(drawable,null,null,null);
            holder.nameView.setCompoundDrawablePadding(5);
        } else if (stockInfo.market == 2 || stockInfo.market == 19) {
            Drawable drawable= context.getResources().getDrawable(R.mipmap.sheng);
            drawable.setBounds(5, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
            holder.nameView.setCompoundDrawables(drawable,null,null,null);
            holder.nameView.setCompoundDrawablePadding(5);
        } else {
            holder.nameView.setCompoundDrawables(null,null,null,null);
        }

        // 设置事件监听
        holder.mainLayout.setOnClickListener(new ZxClickListener(position));
        holder.mainLayout.setOnLongClickListener(new ZxLongClickListener(position));

        holder.groupLayout.setOnClickListener(new ZxClickListener(position));
        holder.groupLayout.setOnLongClickListener(new ZxLongClickListener(position));

        // 设置滑动列
        for (int i = 0; i < holder.groupLayout.getChildCount(); i++) {
            View v = holder.groupLayout.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                int key = columnKeys.get(i);
                // When a row's style array is null, its cells keep whatever the recycled view last
                // showed.
                if (cellStyles.get(position) != null) {
                    PriceData data = cellStyles.get(position).get(key);
                    tv.setText(data.text);
                    // PriceData.value serves as the text colour and PriceData.status as the
                    // background colour.
                    tv.setTextColor(data.value);
                    // A status of -1 means no background, so the background is cleared in that
                    // case.
                    if (data.status != -1)
                        tv.setBackgroundColor(cellStyles.get(position).get(key).status);
                    else
                        tv.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        return convertView;
    }

    private void openDetail(int position, int subIndex){
        StockInfo receiveStock = new StockInfo();
        receiveStock = items.get(position);
        // 受限模式下，市场号小于18的长按不跳转
        if(receiveStock.market <= 17 && subIndex == 4 && restricted){
            return;
        }

        StockOrder orderObj = new StockOrder();
        orderObj.code = receiveStock.code;
        orderObj.market = receiveStock.market;
        orderObj.name = receiveStock.code;
        orderObj.type = receiveStock.type;
        // Only markets 18 and 19 get a remark: "C" when optionType is 0 and "P" for any other
        // value.
        if (receiveStock.market == 18 || receiveStock.market == 19)
            orderObj.remark = receiveStock.optionType == 0 ? "C" : "P";
        // The selected stock is passed on through shared preferences; the intent itself carries
        // only sub_index.
        SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(orderObj));

        Intent intent = new Intent(context, SubMainActivity.class);
        intent.putExtra("sub_index", subIndex);
        context.startActivity(intent);
    }

    // 点击进入详情页
    private class ZxClickListener implements View.OnClickListener {
        private int position;

        private ZxClickListener(int p) {
            position = p;
        }

        @Override
        public void onClick(View v) {
            // A tap opens the detail screen with sub_index 2.
            openDetail(position, 2);
        }
    }

    // 长按进入详情页
    private class ZxLongClickListener implements View.OnLongClickListener {
        private int position;

        private ZxLongClickListener(int p) {
            position = p;
        }

        @Override
        public boolean onLongClick(View v) {
            // A long tap opens the detail screen with sub_index 4, which the restricted-mode check
            // in openDetail looks for.
            openDetail(position, 4);
            // Returning true consumes the event after the long-click handling.
            return true;
        }
    }

    /**
     * A null list is ignored and the previous data stays shown. Otherwise names and cellStyles are
     * cleared and rebuilt from the new list, whose reference is kept as items, so the three lists
     * stay the same length.
     */
    public void setData(List<StockInfo> items) {
        if (items == null) {
            return;
        }
        names.clear();
        cellStyles.clear();
        this.items = items;

        for (StockInfo item : items) {
            names.add(item.code);
            // Builds each row's cell styles once here, so getView only looks up the cached values.
            cellStyles.add(ColumnColors.buildColumnColors(context, item, columnKeys));
        }

        notifyDataSetChanged();
    }

    /**
     * Caches one row's views; the scroll cells are not kept here but read back from groupLayout by
     * index.
     */
    public final class ZxRowHolder {
        public LinearLayout mainLayout;
        public HScrollViewZx scrollView;
        public LinearLayout groupLayout;
        public TextView nameView;
    }
}
