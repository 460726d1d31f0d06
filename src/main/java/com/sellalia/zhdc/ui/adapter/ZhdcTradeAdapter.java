/*
 * Backs three kinds of table list, chosen by mode. Modes 0 and 1 draw each groupCells row as a
 * strip of TextViews built at bind time, one per columnId and a fifth of the screen wide, in
 * reverse column order for mode 0 and forward order for mode 1. Modes 2 and 3 draw one PriceData
 * per row into a fixed item with buy and sell checkboxes. setGroups and setCells replace the data
 * and refresh the list, and setSelected marks a single cell row as checked. Row and checkbox
 * clicks go to the caller's listener, identified by the tag set on the clicked view.
 */
package com.sellalia.zhdc.ui.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.ScreenUtils;
import com.sellalia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 组合对冲_实时交易中间表格部分、组合对冲_历史交易中间表格部分、组合对冲_实时交易左边表格部分
 */
public class ZhdcTradeAdapter extends BaseAdapter {

    /**
     * The mode is read on every count and bind; a value outside 0..3 gives an empty list.
     */
    public int mode;
    private List<Integer> columnIds;
    private Activity activity;
    private int layoutRes;
    private int columnWidth;
    private View.OnClickListener clickListener;

    /**
     * groupRows and groupCells are parallel: the count uses groupCells, but binding also reads
     * groupRows at the same position, so groupRows must be at least as long.
     */
    private List<StockInfo> groupRows = new ArrayList<>();
    private CopyOnWriteArrayList<PriceData> cellRows = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SparseArray<PriceData>> groupCells = new CopyOnWriteArrayList<>();

    public ZhdcTradeAdapter(Activity activity, int mode, View.OnClickListener clickListener) {
        this.mode = mode;
        this.activity = activity;
        this.layoutRes = R.layout.trade_zhdc_trade_zxj_item;
        // For example, a 1080-pixel-wide screen gives 216-pixel cells.
        this.columnWidth = ScreenUtils.getScreenWidth(activity) / 5;
        this.clickListener = clickListener;
    }

    /**
     * Modes 0 and 1 iterate columnIds, which is set only by this constructor.
     */
    public ZhdcTradeAdapter(Activity activity, int mode, List<Integer> columnIds, View.OnClickListener clickListener) {
        this.mode = mode;
        this.columnIds = columnIds;
        this.activity = activity;
        this.layoutRes = R.layout.trade_zhdc_trade_content_item;
        this.columnWidth = ScreenUtils.getScreenWidth(activity) / 5;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        switch (mode) {
            case 0:
            case 1:
                return groupCells.size();
            case 2:
            case 3:
                return cellRows.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        switch (mode) {
            case 0:
            case 1:
                return groupRows.get(position);
            case 2:
            case 3:
                return cellRows.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * are not seen, though the PriceData objects themselves are shared. Passing null empties the
     * list.
     */
    public void setCells(CopyOnWriteArrayList<PriceData> cells) {
        cellRows.clear();
        if (cells != null) {
            cellRows.addAll(cells);
        }
        notifyDataSetChanged();
    }

    public void setGroups(List<StockInfo> groups, CopyOnWriteArrayList<SparseArray<PriceData>> groupCell) {
        groupRows.clear();
        groupCells.clear();
        if (groups != null) {
            groupRows.addAll(groups);
        }
        if (groupCell != null) {
            groupCells.addAll(groupCell);
        }
        notifyDataSetChanged();
    }

    /**
     * Only the row at location becomes enabled and every other row is cleared; an out-of-range
     * location clears all of them. This changes the shared PriceData objects.
     */
    public void setSelected(int location) {
        int index = 0;
        for (PriceData data : cellRows) {
            if (index == location) {
                data.enabled = true;
            } else {
                data.enabled = false;
            }
            index++;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its old content, so each bind method rewrites children, texts and
        // checked states.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        }
        switch (mode) {
            case 0:
                bindGroupRow(position, convertView);
                break;
            case 1:
                bindContentRow(position, convertView);
                break;
            case 2:
                bindCell(position, convertView);
                break;
            case 3:
                bindCell(position, convertView);
                break;
            default:
                break;
        }
        return convertView;

    }

    //按列倒序填充一行
    private void bindGroupRow(int position, View convertView) {
        LinearLayout layout = (LinearLayout) ViewUtils.findView(convertView, R.id.llyt_add_view);
        SparseArray<PriceData> groupCell = groupCells.get(position);
        layout.getChildCount();

        layout.removeAllViews();

        // For columnIds [10, 11, 12], the cells are added in the order 12, 11, 10. A column
        // missing from the SparseArray yields null, which addCellView shows as "----".
        for (int i = columnIds.size() - 1; i >= 0; i--) {
            addCellView(groupCell.get(columnIds.get(i)), layout, columnWidth);
        }

        // The StockInfo is tagged on the row so the click listener can tell which group was
        // tapped.
        layout.setTag(groupRows.get(position));
        layout.setOnClickListener(clickListener);
    }

    //按列顺序填充一行
    private void bindContentRow(int position, View convertView) {
        LinearLayout layout = (LinearLayout) ViewUtils.findView(convertView, R.id.llyt_add_view);
        SparseArray<PriceData> groupCell = groupCells.get(position);
        layout.removeAllViews();
        layout.getChildCount();

        layout.removeAllViews();
        for (Integer col : columnIds) {
            addCellView(groupCell.get(col), layout, columnWidth);
        }

        layout.setTag(groupRows.get(position));
        layout.setOnClickListener(clickListener);
    }

    private void bindCell(int position, View convertView) {
        PriceData cellData = cellRows.get(position);
        LinearLayout layout = (LinearLayout) ViewUtils.findView(convertView, R.id.lt_zxj);
        TextView zxjView = (TextView) ViewUtils.findView(convertView, R.id.tv_zxj);
        // bgColor and value are used directly as color ints for the background and the text.
        layout.setBackgroundColor(cellData.bgColor);
        zxjView.setText(cellData.text);
        zxjView.setTextColor(cellData.value);

        CheckBox btSellClick = (CheckBox) ViewUtils.findView(convertView, R.id.cb_click_sell);
        CheckBox btBuyClick = (CheckBox) ViewUtils.findView(convertView, R.id.cb_rg_click_buy);
        // Mode 2 hides the sell box, and mode 3 shows both boxes.
        if (mode == 2) {
            btSellClick.setVisibility(View.GONE);
        } else if (mode == 3) {
            btSellClick.setVisibility(View.VISIBLE);
            btBuyClick.setVisibility(View.VISIBLE);
        }
        // Both boxes mirror the same enabled flag, which setSelected controls.
        btSellClick.setChecked(cellData.enabled);
        btBuyClick.setChecked(cellData.enabled);

        // The position is tagged on each box so the listener can tell which row was clicked.
        btSellClick.setTag(position);
        btBuyClick.setTag(position);
        btSellClick.setOnClickListener(clickListener);
        btBuyClick.setOnClickListener(clickListener);
    }

    private void addCellView(PriceData cellData, LinearLayout layout, int width) {
        TextView valueView = new TextView(activity);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        valueView.setLayoutParams(lp);
        valueView.setGravity(Gravity.CENTER);
        // A null cellData throws inside the try block, and the cell then shows "----" in its
        // default color.
        try {
            valueView.setText(cellData.text);
            valueView.setTextColor(cellData.value);
        } catch (Exception e) {
            valueView.setText("----");
        }

        valueView.setTextSize(14);

        layout.addView(valueView);
    }
}
