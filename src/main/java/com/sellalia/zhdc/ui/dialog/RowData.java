/*
 * Bundle that ZhdcMLinkageHScrollView's handler reads to fill one row: views, position, total,
 * count, indices, items, anchorView, clickListener and values map onto its local variables.
 */
package com.sellalia.zhdc.ui.dialog;

import android.util.SparseArray;
import android.view.View;

import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;

import java.util.List;

public class RowData {
    public List<View> views;
    public int position;
    public int total;
    public int count;
    public List<Integer> indices;
    public List<StockInfo> items;
    public View anchorView;
    public android.view.View.OnClickListener clickListener;
    public SparseArray<PriceData> values;
}
