/*
 * Fills each row left to right: cell i gets the PriceData stored under columnIndexes.get(i) in
 * that row's SparseArray, showing its text in the colour held in its value field.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.widget.TextView;

import com.sellalia.common.bean.PriceData;

import java.util.List;

/**
 * Fills the cells in column order
 */
public class LeftAlignRowAdapter extends RowAdapter {

    public LeftAlignRowAdapter(Context context, List<Integer> columnIndexes, int columnWidth) {
        super(context, columnIndexes, columnWidth);
    }

    @Override
    protected void bindRow(int position, RowHolder holder) {
        SparseArray<PriceData> row = rows.get(position);
        for (int i = 0; i < columnCount; i++) {
            TextView textView = (TextView) holder.container.getChildAt(i);
            // SparseArray.get returns null for an absent key, so each row must hold an entry for
            // every listed column index.
            PriceData data = row.get((columnIndexes.get(i)));
            textView.setText(data.text);
            textView.setTextColor(data.value);
        }
    }
}
