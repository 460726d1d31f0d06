/*
 * Reads combo entries from an IniFile section and builds a row of equal-width month labels from
 * them. While doing so, it appends each entry's column key to the caller's list.
 */
package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.QuoteUtils;

import java.util.List;

public class ZhdcLabeLinearLayout extends LinearLayout {
    public ZhdcLabeLinearLayout(Context context) {
        this(context, null);
    }

    public ZhdcLabeLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZhdcLabeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void fillLabels(IniFile ini, List<Integer> monthList) {
        // cn gives the entry count; when it is missing the default 0 means no labels are made and
        // no keys are added.
        int totalContractField = ini.getInt("组合对冲持仓列表", "cn", 0);
        for (int i = 0; i < totalContractField; i++) {
            String rawLine = ini.getString("组合对冲持仓列表", String.format("c%d", i + 1), "");
            // Field 1 of the comma-separated entry is the label text, and the colon-separated
            // field 1 inside field 3 is the key; every entry's key is appended whether it gets a
            // label or not, and the list is never cleared first.
            String monthValue = QuoteUtils.getField(rawLine, 1, ',');
            String columnValue = QuoteUtils.getField(rawLine, 3, ',');
            int columnKey = QuoteUtils.getIntField(columnValue, 1, ':');
            monthList.add(columnKey);

            TextView labelView = null;
            // Entry c2 gets a label of its own, and each later even-numbered entry gets a
            // "previous/current" pair; c1, c3, c5 and so on get none. With cn 6 this gives the
            // labels c2, c3/c4 and c5/c6, and six keys.
            if (i == 1) {
                labelView = new TextView(getContext());
                labelView.setText(monthValue);
            } else if ((i + 1) % 2 == 0) {
                labelView = new TextView(getContext());
                String prevMonth = ini.getString("组合对冲持仓列表", String.format("c%d", i), "");
                prevMonth = QuoteUtils.getField(prevMonth, 1, ',');
                String comboMonth = String.format("%s/%s", prevMonth, monthValue);
                labelView.setText(comboMonth);
            }
            if (labelView != null) {
                // Width 0 with weight 1 makes all labels share the row width equally.
                LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.ql_text_main));
                labelView.setGravity(Gravity.CENTER);
                labelView.setLayoutParams(params);
                labelView.setTextSize(14);
                addView(labelView);
            }
        }
    }
}
