/*
 * Shows query result rows as a name text plus a horizontally scrollable strip of value cells, with
 * one cell for each entry of columns. setOrders swaps in the caller's list and refreshes the view.
 * getView builds the cell strip once, when a row is inflated, and after that only rewrites texts,
 * colours and the trade-type icon. Each newly inflated row hands its scroll view to the fragment
 * through bindScrollView, so the fragment gets every row scroller the list creates.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.sellalia.options.fragment.OrderQueryFragment;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderQueryAdapter extends BaseAdapter {

    private Context context;
    private int totalWidth = 0; // listview item的总宽度
    private List<Integer> columns;
    private List<QueryRow> orders = new ArrayList<>();
    private OrderQueryFragment fragment;

    public OrderQueryAdapter(Context context, int totalWidth, List<Integer> columns, OrderQueryFragment fragment) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.columns = columns;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // A null list, as left by setOrders(null), gives an empty list instead of a crash.
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOrders(List<QueryRow> orders) {
        // The list is kept by reference, so later changes by the caller only show after another
        // notifyDataSetChanged.
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_orderquery, parent, false);
            holder = new ViewHolder();
            holder.scrollView = (LinkageHScrollView) convertView.findViewById(R.id.lhsv);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (fragment != null) {
                fragment.bindScrollView(holder.scrollView);
            }
            holder.cellContainer = (LinearLayout) convertView.findViewById(R.id.ll_group);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);

            for (Integer column : columns) {
                TextView item = new TextView(context);
                // Each cell is a fifth of totalWidth wide, so 1080 px gives 216 px cells and five
                // columns span one row width. The height is 40 dp converted to pixels.
                item.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / 5, DensityUtils.dp2px(context, 40)));
                item.setGravity(Gravity.CENTER);
                item.setTextSize(11);
                holder.cellContainer.addView(item);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        QueryRow order = orders.get(position);
        holder.nameText.setText(order.name);
        holder.nameText.setTextSize(11);
        holder.nameText.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
        // Trade types 1 and 18 get the "hu" icon, and 2 and 19 get "sheng". For any other type,
        // the icon is cleared, so a recycled row does not keep the icon of an earlier order.
        if(order.tradeType == 1||order.tradeType == 18) {
            Drawable drawable = context.getResources().getDrawable(R.mipmap.hu);
            // The bounds start at x = 5 and end at the drawable's minimum width, so a 40 px wide
            // icon is drawn over 35 px. setCompoundDrawables uses these bounds as set, unlike the
            // WithIntrinsicBounds variant.
            drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.nameText.setCompoundDrawables(drawable, null, null, null);
            holder.nameText.setCompoundDrawablePadding(5);
        }else {
            if(order.tradeType == 2||order.tradeType == 19) {
                Drawable drawable = context.getResources().getDrawable(R.mipmap.sheng);
                drawable.setBounds(5, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.nameText.setCompoundDrawables(drawable, null, null, null);
                holder.nameText.setCompoundDrawablePadding(5);
            } else {
                holder.nameText.setCompoundDrawables(null, null, null, null);
            }
        }
        // 自适应每个返回字段
        int index = 0;
        for (Integer column : columns) {
            // Cell i shows column i of columns. The cell count is fixed when the row is inflated,
            // and getChildAt returns null past that count, which fails the instanceof test, so
            // that column is skipped.
            View view = holder.cellContainer.getChildAt(index);
            if (view instanceof TextView) {
                TextView item = (TextView) view;
                item.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                // The value is looked up in order.values by the column number itself, not by the
                // cell index.
                item.setText(order.values.get(column));
                // A new listener carrying the current position replaces the one left from the
                // row's earlier use.
                item.setOnClickListener(new CellClickListener(position));
            }
            ++index;
        }

        return convertView;
    }

    private class CellClickListener implements View.OnClickListener {
        private int position;

        private CellClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {}
    }

    public final class ViewHolder {
        public TextView nameText;
        public LinkageHScrollView scrollView;
        public LinearLayout cellContainer; // 动态根据行情节点
    }
}
