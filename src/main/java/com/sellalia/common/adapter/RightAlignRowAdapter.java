/*
 * Fills each row in mirror order: the first entry of columnIndexes goes into the rightmost cell
 * and the last into the leftmost, each cell showing its PriceData's text in the colour held in its
 * value field.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.widget.TextView;

import com.sellalia.common.bean.PriceData;

import java.util.List;

/**
 * Fills the cells in reverse column order
 */
public class RightAlignRowAdapter extends RowAdapter {

    public RightAlignRowAdapter(Context context, List<Integer> columnIndexes, int columnWidth) {
        super(context, columnIndexes, columnWidth);
    }

    @Override
    protected void bindRow(int position, RowHolder holder) {
        SparseArray<PriceData> row = rows.get(position);
        // i counts down from the last cell while j counts up through the column indexes. With 3
        // columns the pairs are (2,0), (1,1) and (0,2), and both bounds end on the same step.
        for (int i = columnCount - 1, j = 0; i >= 0
                && j < columnCount; i--, j++) {
            TextView textView = (TextView) holder.container.getChildAt(i);
            PriceData data = row.get((columnIndexes.get(j)));
            textView.setText(data.text);
            textView.setTextColor(data.value);
        }
    }
}
