/*
 * Queries the option account's exercise and assignment history for a chosen date range and shows
 * it as a scrolling table. Column titles and field keys come from the "lsxqbzp" section of the
 * trade config. `columnIds` keeps the config order, and `columnNames` maps each key to its title.
 * Choosing a radio button sends request 240 with a start date and today's date. The reply fills
 * `rows`, and a code 102 message clears them. `bindItem` draws each row by looking values up
 * through `columnIds`.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.bean.NameCodeItem;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

/**
 * 行权/被指派历史
 */
public class ExerciseAssignedHistoryFragment extends BaseOrderQueryFragment{

    private static final String TAG= "ExerciseAssignedHistoryFragment";

    /**
     * Field key to column title; it also lists the keys read from each reply row.
     */
    private SparseArray<String> columnNames;

    @Override
    public void initData() {
        super.initData();
        iniConfig = app.getTradMIniFile();
        columnNames = new SparseArray<>();

        // The "num" entry gives the count, and entries filed1 to filedN each hold a title in field
        // 1 and an integer field key in field 2.
        int len = iniConfig.getInt("lsxqbzp", "num", 0);
        for (int i = 0; i < len; i++) {
            String key = "filed" + (i + 1);
            String config = iniConfig.getString("lsxqbzp", key, "");
            String name = QuoteUtils.getField(config, 1, ',');
            int filedKey = QuoteUtils.getIntField(config, 2, ',');
            // A key repeated in the config appears twice in columnIds, but columnNames keeps only
            // the last title for it, so both headers show that title.
            columnIds.add(filedKey);
            columnNames.put(filedKey, name);
        }

        for(int filedKey : columnIds) {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT));
            tv.setGravity(Gravity.CENTER);
            tv.setText(columnNames.get(filedKey));
            tv.setTextColor(getResources().getColor(R.color.text_gray));
            tv.setTextSize(14);
            groupLayout.addView(tv);
        }

        groupRadio.setVisibility(View.VISIBLE);
        // The listener is attached before the first button is checked, so checking it fires
        // onCheckedChanged and sends the initial one-week query.
        groupRadio.setOnCheckedChangeListener(checkedListener);
        View view = groupRadio.getChildAt(0);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    private RadioGroup.OnCheckedChangeListener checkedListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            listView.setVisibility(View.GONE);
            bufferLayout.setVisibility(View.VISIBLE);
            // The end date is always today; the start date depends on the button, for example
            // rbtn_3 gives the date three months back in yyyyMMdd form.
            String date2 = DateUtils.getTodayDate();
            String date1 = "";
            if (checkedId == R.id.rbtn_1) {
                date1 = DateUtils.formatDaysAgo(7, "yyyyMMdd");
            } else if (checkedId == R.id.rbtn_2) {
                date1 = DateUtils.formatMonthsAgo(1, "yyyyMMdd");
            } else if (checkedId == R.id.rbtn_3) {
                date1 = DateUtils.formatMonthsAgo(3, "yyyyMMdd");
            } else if (checkedId == R.id.rbtn_4) {
                date1 = DateUtils.formatMonthsAgo(6, "yyyyMMdd");
            }

            // An unrecognised button id leaves the start date as "" and still sends the request.
            queryByDateRange(date1, date2);
        }
    };

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        bufferLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 240) {
                    if (msg.obj instanceof RecordTable) {
                        handleHistoryResult((RecordTable) msg.obj);
                    }
                }
                break;
            // Code 102 empties the table, and the adapter is guarded because it may not exist yet.
            case 102:
                rows.clear();
                if (adapter != null) {
                    adapter.replaceItems(rows);
                }
                break;
        }
    }

    /**
     * 查询历史数据
     *
     * @param date1
     * @param date2
     */
    private void queryByDateRange(String date1, String date2) {
        app.mTradeqqNet.setHandler(handler);

        NameCodeItem trb = new NameCodeItem();
        trb.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        trb.password = app.qqAccountInfo.basicInfo.tradePassword;
        // The range travels in the name and code fields of NameCodeItem, with the start date in
        // name and the end date in code.
        trb.name = date1;
        trb.code = date2;

        app.mTradeqqNet.sendRequest240(trb);
    }

    @Override
    public void bindItem(AdapterViewHolder holder, QueryRow row) {
        LinearLayout linearGroup = (LinearLayout) holder.findView(R.id.ll_group);
        // Cells from a previous binding are removed first, because holders are reused and cells
        // are appended.
        linearGroup.removeAllViews();

        LinkageHScrollView scrollView = (LinkageHScrollView) holder.findView(R.id.lhsv);
        addScrollView(scrollView);


        for (int i = 0, len = columnIds.size(); i < len; i++) {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER);
            int textColor = context.getResources().getColor(R.color.ql_text_main);

            int columnKey = columnIds.get(i);

            tv.setTextColor(textColor);

            tv.setText(row.values.get(columnKey));
            linearGroup.addView(tv);
        }
    }

    /**
     * 处理历史数据结果
     *
     * @param table
     */
    private void handleHistoryResult(RecordTable table) {
        // A reply that arrives after the fragment is detached is dropped without touching rows.
        if (getActivity() == null) {
            return;
        }

        rows.clear();

        for (int i = 0, len = table.size(); i < len; i++) {
            // Called with the row index before that row's reads, because getString takes only a
            // field key.
            table.getTailInt(i);

            QueryRow row = new QueryRow();
            // Field 22 is always used as the row code, independent of the config.
            String code = table.getString(22).trim();

            row.code = code;
            row.values.clear();

            // Values are stored by the columnNames keys, which are sorted ascending. bindItem looks
            // them up by key, so the display order still follows columnIds. Unlike the
            // current-day query, these values are not trimmed.
            for (int j = 0, k = columnNames.size(); j < k; j++) {
                int filedKey = columnNames.keyAt(j);
                String value = table.getString(filedKey);
                row.values.put(filedKey, value);
            }
            rows.add(row);
        }

        // Replaces the adapter contents with the rebuilt list, so a reply with no rows clears the
        // table.
        adapter.replaceItems(rows);
    }
}
