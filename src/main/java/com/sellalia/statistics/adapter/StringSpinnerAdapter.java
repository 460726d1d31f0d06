/*
 * Spinner adapter over a fixed array of labels, used here for the underlying names and option
 * months. It inflates its own layouts for the closed spinner and for the drop-down and writes the
 * label at the given position into tv_value. Count, item and id all come straight from the array,
 * and the id is the position itself.
 */
package com.sellalia.statistics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.utils.ViewUtils;

public class StringSpinnerAdapter extends ArrayAdapter {
    private Context context;
    private String[] labels;

    public StringSpinnerAdapter(Context context, String[] labels) {
        // The array is also handed to ArrayAdapter, but the overridden getView and getDropDownView
        // inflate their own layouts instead of simple_spinner_item.
        super(context, android.R.layout.simple_spinner_item, labels);
        this.context = context;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // A null label array makes this throw, so callers must pass an array.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return getLabel(position);
    }

    public String getLabel(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused and only its text is replaced.
        if (view == null ) {
            view = LayoutInflater.from(context).inflate(R.layout.trade_statistics_spinner_item, parent, false);
        }
        TextView valueTextView = (TextView) ViewUtils.findView(view, R.id.tv_value);
        valueTextView.setText(labels[position]);
        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.trade_statistics_spinner_drop_down_item, parent, false);
        }
        TextView valueTextView = (TextView) view.findViewById(R.id.tv_value);
        valueTextView.setText(labels[position]);
        return view;
    }

}
