/*
 * Shows ComboItem entries as a label plus a horizontally scrollable strip of value cells, and
 * reports row taps through OnRowClickListener. setItems copies the given entries into the
 * adapter's own list, and clear empties it; both refresh the list. getView builds one cell per
 * entry of columns when a row is inflated and hands the row's scroll view to the fragment via
 * addScrollView. On each bind it fills the cells and installs click handlers bound to that row's
 * item.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.ComboItem;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.options.fragment.SeparateFragment;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class SeparateListAdapter extends BaseAdapter {

    private Context context;
    private int totalWidth = 0; // listview item的总宽度
    private List<Integer> columns;
    private List<ComboItem> items = new ArrayList<>();
    private OnRowClickListener listener;
    private SeparateFragment fragment;

    public SeparateListAdapter(Context context, int totalWidth, List<Integer> columns, SeparateFragment fragment) {
        this.context = context;
        this.totalWidth = totalWidth;
        this.columns = columns;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return items==null?0:items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the ComboItem at position. An index outside 0 to getCount() - 1 throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(List<ComboItem> items) {
        // Clearing and then copying means the adapter never shares the caller's list. A null
        // argument throws at addAll after the old entries are already gone.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_listview_separate, parent, false);
            holder = new ViewHolder();
            holder.scrollView = (LinkageHScrollView) convertView.findViewById(R.id.lhsv);
            holder.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if(fragment != null) {
                fragment.addScrollView(holder.scrollView);
            }
            holder.cellContainer = (LinearLayout) convertView.findViewById(R.id.ll_group);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);

            for (Integer column : columns) {
                TextView item = new TextView(context);
                // Cells are a quarter of totalWidth wide and 50 dp high, so 1080 px gives 270 px
                // cells, four across one row width.
                item.setLayoutParams(new LinearLayout.LayoutParams(totalWidth / 4, DensityUtils.dp2px(context, 50)));
                item.setGravity(Gravity.CENTER);
                holder.cellContainer.addView(item);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ComboItem comboItem = items.get(position);
        holder.nameText.setText(String.valueOf(comboItem.label));
        holder.nameText.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
        // 自适应每个返回字段
        int index = 0;
        for (Integer column : columns) {
            View view = holder.cellContainer.getChildAt(index);
            if (view instanceof TextView) {
                TextView item = (TextView) view;
                item.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                // Cell i shows the entry of comboItem.values at column number columns.get(i). A
                // cell index beyond the inflated count gives a null child, which the instanceof
                // test skips.
                item.setText(comboItem.values.get(column));
            }
            ++index;
        }

        // Both the row and the cell container get a handler, because the container becomes
        // clickable and takes taps inside its own area. listener is read at tap time, so
        // setOnRowClickListener also works after rows are bound.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onRowClick(comboItem);
                }
            }
        });

        holder.cellContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onRowClick(comboItem);
                }
            }
        });
        return convertView;
    }

    public final class ViewHolder {
        public TextView nameText;
        public LinkageHScrollView scrollView;
        public LinearLayout cellContainer; // 动态根据行情节点
    }

    public interface OnRowClickListener {
        void onRowClick(ComboItem comboItem);
    }

    public void setOnRowClickListener(OnRowClickListener listener) {
        this.listener = listener;
    }
}
