/*
 * Fills the right-hand table of the quote screen. setData turns each row's StockInfo into a map
 * from column id to PriceData, which carries text, text colour and background. getView lays those
 * values out as fixed-width cells in one horizontal row. The first two column ids belong to
 * StockNameAdapter, so this adapter starts at the third. Both adapters get the same list, so row
 * positions match.
 */
package com.sellalia.stockmarket;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.ColumnColors;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class StockDataAdapter extends BaseAdapter {
    Context context;
    List<StockInfo> rows = new ArrayList<StockInfo>();
    /**
     * cells.get(n) holds row n's values keyed by column id. It is rebuilt in full on every
     * setData, so its size always matches rows.
     */
    List<SparseArray<PriceData>> cells = new ArrayList<SparseArray<PriceData>>();
    List<Integer> columnIds = new ArrayList<Integer>();
    int screenWidth;
    int unusedWidth;

    public StockDataAdapter(Context context,int width) {
        this.context = context;
        this.unusedWidth = unusedWidth;
        this.screenWidth = width;
    }

    /**
     * data must not be null, since the loop walks it. rows keeps a reference to the caller's list,
     * not a copy, and each row's colour map is added in list order.
     */
    public void setData(List<StockInfo> data, List<Integer> columnSets) {
        this.rows = data;
        this.columnIds = columnSets;
        cells.clear();
        for (StockInfo item : data) {
            cells.add(ColumnColors.buildDetailColors(context, item, columnSets));
        }
    }

    @Override
    public int getCount() {
        return (rows == null) ? 0 : rows.size();
    }

    @Override
    public Object getItem(int arg0) {
        return (rows == null) ? null : rows.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataViewHolder holder;
        if (convertView == null) {
            holder = new DataViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.ql_item_mlistview_query, parent, false);
            holder.dataRow = (LinearLayout) convertView
                    .findViewById(R.id.ll_itme);
            holder.dataRow.setOrientation(LinearLayout.HORIZONTAL);
            holder.dataRow.removeAllViews();

            // one cell per column after the name and code columns
            for (int i = 0; i < columnIds.size() - 2; i++) {
                TextView groupView = new TextView(context);
                TextView dataText = new TextView(context);
                // Each cell is one fifth of the given width and 40dp high, the same width the
                // activity gives its header cells. A 1080-pixel width gives 216-pixel columns, so
                // header and data line up as they scroll together.
                dataText.setLayoutParams(new LinearLayout.LayoutParams(screenWidth/5, DensityUtils.dp2px(context,40)));
                dataText.setGravity(Gravity.CENTER);
                dataText.setTextColor(context.getResources().getColor(R.color.ql_text_main));
                holder.dataRow.addView(dataText);
            }

            convertView.setTag(holder);
        } else {
            holder = (DataViewHolder) convertView.getTag();
        }

        if (cells.get(position) == null) {
            return convertView;
        }

        SparseArray<PriceData> colors = cells.get(position);
        // A recycled row keeps the cell count it was built with. If the column list has since
        // grown, getChildAt returns null for the extra indexes and the null check skips them.
        for (int i = 0; i < columnIds.size() - 2; i++) {
            TextView dataText = (TextView) holder.dataRow.getChildAt(i);
            PriceData textAndColor = colors.get(columnIds.get(i + 2));
            if (textAndColor != null && dataText != null) {
                if (TextUtils.isEmpty(textAndColor.text)) {
                    dataText.setText("---");
                } else {
                    dataText.setText(textAndColor.text);
                }
                // value is used as the text colour and status as the background colour, with -1
                // meaning no background. The transparent branch clears a background left on a
                // recycled view.
                dataText.setTextColor(textAndColor.value);
                dataText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_sm6));
                if (textAndColor.status!=-1){
                    dataText.setBackgroundColor(textAndColor.status);
                } else {
                    dataText.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        return convertView;
    }

    class DataViewHolder {
        LinearLayout dataRow;
    }

}
