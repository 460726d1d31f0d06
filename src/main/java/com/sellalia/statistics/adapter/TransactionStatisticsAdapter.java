/*
 * List adapter for the statistics table. It keeps its own copy of the rows, so the caller's list
 * can be reused as a template while replaceItems swaps the shown rows and notifies the list.
 * getView binds each row's height, the four cell texts and their text and background colours from
 * the StatisticsRow at that position.
 */
package com.sellalia.statistics.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.statistics.model.StatisticsRow;
import com.sellalia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TransactionStatisticsAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Owned by the adapter; changes to the caller's list are not shown until replaceItems is
     * called.
     */
    private List<StatisticsRow> items = new ArrayList<>();

    public TransactionStatisticsAdapter(Activity activity, List<StatisticsRow> items) {
        // Copies rather than keeps the caller's list, so later edits to it do not leak into the
        // table.
        this.items.addAll(items);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public StatisticsRow getEntry(int position) {
        return items.get(position);
    }

    public void replaceItems(List<StatisticsRow> statisticItems) {
        // Clearing before adding replaces the rows instead of appending to them.
        items.clear();
        items.addAll(statisticItems);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.trade_statistics_transaction_item, parent, false);
        }
        LinearLayout linearLayout = (LinearLayout) ViewUtils.findView(convertView, R.id.linearLayout);
        TextView typeTextView = (TextView) ViewUtils.findView(convertView, R.id.tv_type);
        TextView callTextView = (TextView) ViewUtils.findView(convertView, R.id.tv_rengou);
        TextView putTextView = (TextView) ViewUtils.findView(convertView, R.id.tv_rengu);
        TextView totalTextView = (TextView) ViewUtils.findView(convertView, R.id.tv_all);

        StatisticsRow item = getEntry(position);
        // Fresh layout params on each bind give a recycled view this row's height, such as 30dp
        // for the header or 35dp for the rest.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item.getHeight());
        linearLayout.setLayoutParams(layoutParams);
        typeTextView.setText(item.getType());
        callTextView.setText(item.getCall());
        putTextView.setText(item.getPut());
        totalTextView.setText(item.getTotal());

        // Colours are set on every bind because views are recycled; skipping a setter would leave
        // another row's colour in place.
        typeTextView.setTextColor(item.getTypeTextColor());
        callTextView.setTextColor(item.getCallTextColor());
        putTextView.setTextColor(item.getPutTextColor());
        totalTextView.setTextColor(item.getTotalTextColor());

        typeTextView.setBackgroundColor(item.getTypeBackground());
        callTextView.setBackgroundColor(item.getCallBackground());
        putTextView.setBackgroundColor(item.getPutBackground());
        totalTextView.setBackgroundColor(item.getTotalBackground());

        return convertView;
    }

}
