/*
 * Builds the left-hand column of rows, one inflated row per PriceData, each with a coloured text
 * cell and two checkboxes. Rows from the previous call are reused by position, extra old rows are
 * detached and new rows are appended. Each checkbox is tagged with its row index and given the
 * caller's click listener. selectedIndex records the checked row, taken either from the entries'
 * own selected flags or from an index the caller forces.
 */
package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.PriceData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZhdcListViewLinearLayout extends LinearLayout {
    static final String TAG = ZhdcListViewLinearLayout.class.getSimpleName();
    private Context context;
    /**
     * These checkbox and row lists are rebuilt from scratch on every setZXJleftContent call.
     */
    private List<CheckBox> rightCheckBoxes = new ArrayList<>();
    private List<CheckBox> leftCheckBoxes = new ArrayList<>();
    private List<View> rowViews = new ArrayList<>();
    /**
     * Stays -1 until a checked row is found; a later call that checks no row does not reset it.
     */
    public int selectedIndex = -1;

    public ZhdcListViewLinearLayout(Context context) {
        super(context);
        setContext(context);
    }

    public ZhdcListViewLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public ZhdcListViewLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * flag 1 hides the left checkbox, flag 2 shows both, and any other value leaves visibility as
     * inflated; zxjindex -1 means each entry's selected flag is used, while any other value checks
     * only the row at that index.
     */
    public void setZXJleftContent(CopyOnWriteArrayList<PriceData> data, android.view.View.OnClickListener clickListener,
                                          int flag, int zxjindex) {
        try {
            // The previous rows are copied before the field lists are cleared, so they can still
            // be reused below.
            List<View> oldViews = new ArrayList<>();
            oldViews.addAll(rowViews);
            rightCheckBoxes.clear();
            leftCheckBoxes.clear();
            rowViews.clear();
            // Rows past the new count are detached first; e.g. 5 old rows and 3 entries remove
            // rows 3 and 4, and an empty list removes every row.
            for (int i = data.size(); i < oldViews.size(); i++) {
                removeView(oldViews.get(i));
            }
            CheckBox cbRight;
            CheckBox cbLeft;
            LinearLayout layout;
            TextView textView;
            int index = 0;
            for (PriceData dataInfo : data) {
                // A fresh row is inflated on every pass, but it is only kept when there is no old
                // row at this position.
                View v = LayoutInflater.from(context).inflate(R.layout.trade_zhdc_trade_zxj_item, null, false);

                // When the list has shrunk, old views are kept by index. The extra rows beyond
                // the new count were already detached before this loop.
                if (oldViews.size() == data.size()) {
                    v = oldViews.get(index);
                } else if (oldViews.size() > data.size()) {
                    v = oldViews.get(index);

                } else if (oldViews.size() < data.size()) {
                    // 有数据更新
                    if (index < oldViews.size()) {
                        v = oldViews.get(index);
                    }
                }

                layout = v.findViewById(R.id.lt_zxj);
                textView = v.findViewById(R.id.tv_zxj);
                layout.setBackgroundColor(dataInfo.bgColor);
                textView.setText(dataInfo.text);
                textView.setTextColor(dataInfo.value);
                Log.i(TAG, dataInfo.text);
                cbLeft = v.findViewById(R.id.cb_click_sell);
                cbRight =  v.findViewById(R.id.cb_rg_click_buy);
                if (flag == 1) {
                    cbLeft.setVisibility(View.GONE);
                } else if (flag == 2) {
                    cbLeft.setVisibility(View.VISIBLE);
                    cbRight.setVisibility(View.VISIBLE);
                }
                leftCheckBoxes.add(cbLeft);
                rightCheckBoxes.add(cbRight);
                if (zxjindex == -1) {
                    // When several entries are marked, the last one wins selectedIndex.
                    if (dataInfo.selected) {
                        selectedIndex = index;
                    }
                    cbLeft.setChecked(dataInfo.selected);
                    cbRight.setChecked(dataInfo.selected);
                } else {
                    // A forced index outside the list checks no row and leaves selectedIndex
                    // unchanged.
                    if (index == zxjindex) {
                        selectedIndex = zxjindex;
                        cbLeft.setChecked(true);
                        cbRight.setChecked(true);
                    } else {
                        cbLeft.setChecked(false);
                        cbRight.setChecked(false);
                    }
                }

                // The Integer tag is what the click handler reads back as the row index.
                cbLeft.setTag(index);
                cbRight.setTag(index);
                cbLeft.setOnClickListener(clickListener);
                cbRight.setOnClickListener(clickListener);
                // Only rows that are not already children are attached: all of them when there
                // were none before, otherwise only those past the old count.
                if (oldViews.size() == 0) {
                    addView(v);
                } else if (oldViews.size() < data.size()) {
                    //添加新的元素
                    if (index >= oldViews.size()) {
                        addView(v);
                    }
                }
                rowViews.add(v);
                index++;
            }

        } catch (Exception e) {
            // An exception part way through is only printed, leaving the rows and lists as far as
            // they had got.
            e.printStackTrace();
        }
    }
}
