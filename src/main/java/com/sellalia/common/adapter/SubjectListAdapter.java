/*
 * Shows a fixed eleven-row order book template: five sell levels counting down, an empty middle
 * row, then five buy levels, each with placeholder price and quantity cells. The labels are built
 * once in the constructor and never change.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lz.zs.R;

import java.util.ArrayList;
import java.util.List;

public class SubjectListAdapter extends BaseAdapter {

    private Context context;
    private List<String> labels;

    public SubjectListAdapter(Context context) {
        this.context = context;
        initLabels();
    }

    private void initLabels() {
        labels = new ArrayList<>();
        labels.add("卖五");
        labels.add("卖四");
        labels.add("卖三");
        labels.add("卖二");
        labels.add("卖一");
        labels.add("");
        labels.add("买一");
        labels.add("买二");
        labels.add("买三");
        labels.add("买四");
        labels.add("买五");
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, without a parent, and convertView is ignored, so
        // rows are never recycled.
        View view = View.inflate(context, R.layout.ql_item_subject_lst,null);
        TextView tv_sell = (TextView) view.findViewById(R.id.tv_item_sub_sell);
        TextView tv_price = (TextView) view.findViewById(R.id.tv_item_sub_dj);
        TextView tv_num = (TextView) view.findViewById(R.id.tv_item_sub_num);
        tv_sell.setText(labels.get(position));
        // Index 5 is the empty row between the sell and buy levels, so it gets blank cells while
        // every other row shows "----".
        tv_price.setText(position == 5?"":"----");
        tv_num.setText(position == 5?"":"----");

        return view;
    }

}
