/*
 * Base for list adapters whose rows are SparseArrays of PriceData keyed by column index. getView
 * inflates the row layout once per recycled view, adds one centred TextView per listed column at a
 * fixed pixel width and full row height, stores the holder in the tag, and then leaves filling the
 * cells to the subclass's bindRow. The cell count comes from the size of columnIndexes at
 * construction, so subclasses may index the container from 0 to columnCount - 1. setRows copies
 * the given rows into the adapter's own list before redrawing.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.PriceData;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for rows made of one cell per column
 */
public abstract class RowAdapter extends BaseAdapter {
    private Context context;
    protected List<Integer> columnIndexes;
    protected int columnCount = 0;
    private int columnWidth;
    protected List<SparseArray<PriceData>> rows = new ArrayList<SparseArray<PriceData>>();

    public RowAdapter(Context context, List<Integer> columnIndexes, int columnWidth) {
        this.context = context;
        this.columnWidth = columnWidth;
        this.columnIndexes = columnIndexes;
        // Taken once here, so later changes to the size of the columnIndexes list do not change
        // how many cells a row gets.
        columnCount = columnIndexes.size();
    }

    @Override
    public int getCount() {
        if (rows != null) {
            return rows.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * assignment
     */
    public void setRows(List<SparseArray<PriceData>> rows) {
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // are not seen; a null argument makes addAll throw NullPointerException.
        this.rows.clear();
        this.rows.addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        if (convertView == null) {
            holder = new RowHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_txbj_right, parent, false);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_group);
            for (int i = 0; i < columnCount; i++) {
                TextView textView = new TextView(context);
                // Every cell is exactly columnWidth pixels wide, unlike the fifth-width cells of
                // the history list.
                textView.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                holder.container.addView(textView);
            }
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        bindRow(position, holder);
        return convertView;
    }

    /**
     * bind data
     */
    protected abstract void bindRow(int position, RowHolder holder);

    protected class RowHolder {
        public LinearLayout container;
    }
}
