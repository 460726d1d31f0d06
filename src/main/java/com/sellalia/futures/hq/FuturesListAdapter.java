/*
 * Backs the futures ListView. setData copies names and codes from the quote records and prebuilds,
 * for each row, a map from field id to display text and colors. getView then fills a row's name
 * and code plus one cell for each push id after the first two. Rows are inflated once with a
 * holder and then recycled, and each new row's horizontal scroller is registered with the activity
 * so that all rows scroll together.
 */
package com.sellalia.futures.hq;

import android.content.Context;
import android.graphics.Color;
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
import com.sellalia.common.view.HScrollViewZx;
import com.sellalia.utils.ColumnColors;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class FuturesListAdapter extends BaseAdapter {

    private List<String> names = new ArrayList<>();
    private List<String> codes = new ArrayList<>();

    private Context context;
    private int columnWidth = 0;

    private List<StockInfo> items;
    /**
     * One entry per row, keyed by field id and built by ColumnColors in setData; kept in step with
     * names and codes.
     */
    private List<SparseArray<PriceData>> cellCache = new ArrayList<>();

    /**
     * names stays empty until setData runs, so getCount is 0 and getView is not reached before
     * this is set.
     */
    private List<Integer> pushIds;

    private QLFuturesMainActivity activity;

    public FuturesListAdapter(Context context, int columnWidth, QLFuturesMainActivity activity) {
        this.context = context;
        this.columnWidth = columnWidth;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return (names == null? 0 : names.size());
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

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_qlfuture, parent, false);
            holder = new ViewHolder();

            holder.scrollView = (HScrollViewZx) convertView.findViewById(R.id.hsvc);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER); //去掉拉到头部的水波纹
            // Registering each new scroller in the activity's shared list ties its horizontal
            // offset to the header and to the other rows.
            if (activity!=null) activity.addScrollView(holder.scrollView);

            holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.ll_group);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.codeView = (TextView) convertView.findViewById(R.id.tv_code);

            // Cells are created only for ids from index 2 on, matching the header buttons;
            // columnWidth/5, with the activity passing screenWidth, equals the header's
            // screenWidth/5.
            int count = pushIds.size();
            for (int i = 0; i < count - 2; i++) {

                TextView tv = new TextView(context);
                LinearLayout.LayoutParams tp =  new LinearLayout.LayoutParams(columnWidth/5, DensityUtils.dp2px(context, 40.0F));
                tv.setLayoutParams(tp);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(10.0F);

                holder.groupLayout.addView(tv);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 固定部分
        holder.nameView.setText(names.get(position));
        holder.nameView.setTextColor(context.getResources().getColor(R.color.notice_black));
        holder.codeView.setText(codes.get(position));
        holder.codeView.setTextColor(context.getResources().getColor(R.color.notice_black));

        // 动态添加的部分
        for (int i = 2; i < pushIds.size(); i++) {

            // Cell i-2 shows push id i; a recycled row keeps the cell count it was inflated with,
            // and a missing child is null and fails the instanceof check.
            View childAt = holder.groupLayout.getChildAt(i - 2);

            if (childAt instanceof TextView && pushIds.size()>0) {

                TextView tv = (TextView) childAt;

                int fieldId = pushIds.get(i);

                if (cellCache.get(position) != null){

                    // PriceData.value is used as the text color and status as the background
                    // color, with -1 meaning transparent.
                    PriceData quote = cellCache.get(position).get(fieldId);
                    tv.setText(quote.text);
                    tv.setTextColor(quote.value);
                    if (quote.status != -1)  // 文本背景颜色
                        tv.setBackgroundColor(cellCache.get(position).get(fieldId).status);
                    else
                        tv.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        return convertView;
    }

    public void setData(List<StockInfo> infos, List<Integer> ids) {

        // A null list leaves the current rows unchanged.
        if (infos == null) return;

        this.pushIds = ids;
        names.clear();
        codes.clear();
        // All three lists are cleared and refilled together, so a position indexes the same record
        // in each.
        cellCache.clear();

        this.items = infos;

        for(StockInfo si : infos)
        {
            names.add(si.name);
            codes.add(si.code);
            cellCache.add(ColumnColors.buildDetailColors(this.context, si, ids));
        }

        notifyDataSetChanged();
    }

    /*
     * 列表中组的视图
     */
    public final class ViewHolder {
        public HScrollViewZx scrollView;
        public LinearLayout groupLayout;
        public TextView nameView;
        public TextView codeView;
    }
}
