/*
 * Fills the fixed left column of the quote screen with each row's first two columns, stacked as a
 * larger name line over a smaller code line. It gets the same rows and column ids as
 * StockDataAdapter and builds per-column PriceData the same way. Position n here and position n
 * there therefore describe the same stock.
 */
package com.sellalia.stockmarket;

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
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.ColumnColors;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class StockNameAdapter extends BaseAdapter {
    Context context;
    List<StockInfo> rows = new ArrayList<StockInfo>();
    List<SparseArray<PriceData>> cells = new ArrayList<SparseArray<PriceData>>();
    List<Integer> columnIds = new ArrayList<Integer>();
    int screenWidth;

    public StockNameAdapter(Context context,int width) {
        this.context = context;
        this.screenWidth = width;
    }

    /**
     * data must not be null. One colour map is built per row, in order, so cells and rows share
     * indexes.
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
        NameViewHolder holder;
        if (convertView == null) {
            holder = new NameViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.ql_item_mlistview_query, parent, false);
            holder.nameRow = (LinearLayout) convertView
                    .findViewById(R.id.ll_itme);
            // Vertical orientation stacks the two TextViews added below. In getView, child 0 takes
            // column id 0 and child 1 takes column id 1.
            holder.nameRow.setOrientation(LinearLayout.VERTICAL);
            holder.nameRow.setGravity(Gravity.CENTER);
            // as high as StockDataAdapter's 40dp cells, so each name stands beside its own values
            holder.nameRow.getLayoutParams().height = DensityUtils.dp2px(context, 40);
            holder.nameRow.removeAllViews();
            TextView nameText = new TextView(context);
            nameText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            nameText.setTextColor(context.getResources().getColor(R.color.ql_text_main));

            // setTextSize(float) uses sp units, so the name is drawn at 12sp and the code below it
            // at 10sp.
            nameText.setTextSize(12.0f);
            holder.nameRow.addView(nameText);
            TextView codeText = new TextView(context);
            codeText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            codeText.setTextColor(context.getResources().getColor(R.color.ql_text_main));
            codeText.setTextSize(10.0f);
            holder.nameRow.addView(codeText);
            convertView.setTag(holder);
        } else {
            holder = (NameViewHolder) convertView.getTag();
        }

        if (cells.get(position) == null) {
            return convertView;
        }

        SparseArray<PriceData> colors = cells.get(position);
        // Only text and background are taken from PriceData here. The text colour stays the theme
        // colour set when the view was built, and a status of -1 leaves the background as it was.
        for (int i = 0; i < 2; i++) {
            TextView nameText = (TextView) holder.nameRow.getChildAt(i);
            PriceData textAndColor = colors.get(columnIds.get(i));
            nameText.setText(textAndColor.text);
            if (textAndColor.status!=-1){
                nameText.setBackgroundColor(textAndColor.status);
            }
        }

        return convertView;
    }


    /**
     * Kept in the row's tag so a recycled view reaches its container without another findViewById.
     */
    class NameViewHolder {
        LinearLayout nameRow;
    }
}
