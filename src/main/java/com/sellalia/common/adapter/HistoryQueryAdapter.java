/*
 * Shows a list of QueryRow records in which each row is a name label followed by a horizontal
 * strip of cells, one cell per entry in the columns list, and getText picks each cell's text from
 * its column number. A row view is built once when it is inflated: its cells are added then and a
 * ViewHolder is kept in the view's tag, so later binds only refill text, colour and click
 * listeners. When a fragment is given, each strip is handed to it through bindScrollView, and a
 * tap on any cell passes that row to its showCancelConfirm. setItems swaps in the list and
 * redraws.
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
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.stock.fragment.StockWithdrawFragment;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史查询 Adapter
 */
public class HistoryQueryAdapter extends BaseAdapter {
    private String logTag = "HistoryQueryAdapter";
    private Context context;
    private int columnWidth = 0;
    /**
     * Starts empty; setItems stores the caller's list itself rather than a copy, so later changes
     * to that list are seen by later binds.
     */
    private List<QueryRow> items = new ArrayList<QueryRow>();
    private List<Integer> columns;
    private StockWithdrawFragment fragment;

    /**
     * columns lists the column numbers fed to getText, one cell per entry; columnWidth is split
     * five ways per cell, and fragment may be null, which skips scroll binding and ignores taps.
     */
    public HistoryQueryAdapter(Context context, int columnWidth, List<Integer> columns,StockWithdrawFragment fragment) {
        this.context = context;
        this.columnWidth = columnWidth;
        this.columns = columns;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the QueryRow; the row for a position is
        // items.get(position).
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 赋值
     */
    public void setItems(List<QueryRow> items) {
        // A null list is accepted here and makes getCount report 0 rows.
        this.items = items;
        notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_historyquery, parent, false);
            holder = new ViewHolder();
            holder.listView = (LinkageHScrollView) convertView.findViewById(R.id.lhsv);
            holder.listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if(fragment != null) {
                // Runs once per inflated view, so a recycled strip is not handed to the fragment
                // again.
                fragment.bindScrollView(holder.listView);
            }
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_group);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);

            // 设置字体颜色
            context.getResources().getColorStateList(R.color.ql_text_main);
            holder.nameView.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));

            // Cells are created only here, on inflation, so a recycled view keeps the cell count
            // it was built with. Each cell is columnWidth / 5 pixels wide by integer division and
            // 40 dp tall, e.g. a columnWidth of 503 gives cells of 100 px.
            int columnCount = columns.size();
            for (int i = 0; i < columnCount; i++) {
                TextView textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth / 5,
                        DensityUtils.dp2px(context, 40.0F)));
                textView.setGravity(Gravity.CENTER);
                holder.container.addView(textView);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        QueryRow row = items.get(position);
        holder.nameView.setText(row.stockName);
        // Walks the cells actually in the container and reads columns.get(i) for each one, so
        // columns must still hold at least as many entries as when the view was inflated.
        int count = holder.container.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = holder.container.getChildAt(i);
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                context.getResources().getColor(R.color.ql_text_main);
                int columnNumber = columns.get(i);
                // 设置字体颜色
                textView.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                textView.setText(getText(columnNumber, row));
                // A new listener is attached on every bind so a recycled cell reports the position
                // it now shows, not the one it was built for.
                textView.setOnClickListener(new ItemClickListener(position));
                Logger.debug(logTag, "" + getText(columnNumber, row));
            }
        }

        return convertView;
    }

    /**
     * 按列号取列表项内容: the fields of [tra_股票撤单信息] as StockWithdrawFragment.onWithdrawData
     * keeps them
     */
    public String getText(int column, QueryRow row) {
        // Column numbers not in the switch below keep this empty string, so their cells show
        // blank.
        String text = "";
        switch (column) {
            case 5: {
                text = row.holderAccount;
                break;
            }
            case 10: {
                text = row.entrustStatus;
                break;
            }
            case 19: {
                text = row.errorMessage;
                break;
            }
            case 20: {
                text = row.entrustDate;
                break;
            }
            case 21: {
                text = row.entrustTime;
                break;
            }
            case 22: {
                text = row.entrustType;
                break;
            }
            case 23: {
                text = row.entrustPrice;
                break;
            }
            case 24: {
                text = row.quantity;
                break;
            }
            case 25: {
                // The only field turned into text by string concatenation; the others are returned
                // as stored.
                text = row.dealQuantity + "";
                break;
            }
            case 26: {
                text = row.dealPrice;
                break;
            }
            case 35: {
                text = row.entrustNo;
                break;
            }
        }
        return text;
    }

    /**
     * 列表主栏 条目点击事件
     */
    private class ItemClickListener implements View.OnClickListener {
        /**
         * Fixed when getView binds the cell.
         */
        private int position;

        private ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Looks the row up at click time by position, so the row shown must still be at that
            // index; with a null fragment the tap is ignored.
            QueryRow row = items.get(position);
            if (fragment != null) {
                fragment.showCancelConfirm(row);
            }
        }
    }


    /**
     * Stored in each row view's tag so getView can reuse the strip, the cell container and the
     * name label without looking them up again.
     */
    public final class ViewHolder {
        public LinkageHScrollView listView;
        public LinearLayout container;
        public TextView nameView;
    }
}
