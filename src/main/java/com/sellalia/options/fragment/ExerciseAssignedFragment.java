/*
 * Lists the option account's exercise and assignment records for the current query as a table with
 * a fixed left column and scrolling value columns. The column layout comes from the trade config:
 * the first entry sets the left column's title and the field used as each row's code, and the rest
 * become scrolling headers and `columnIds`. Request 238 is sent with the account id and trade
 * password at start-up and whenever the fragment is shown. The reply is read into `rows`, which
 * `bindItem` renders cell by cell using `columnIds`.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

/**
 * 行权/被指派
 */
public class ExerciseAssignedFragment extends BaseOrderQueryFragment {

    private static final String TAG = "ExerciseAssignedFragment";

    /**
     * Field key taken from the first config entry, read as each row's code.
     */
    private int firstFilterKey;

    @Override
    public void initData() {
        super.initData();

        initHeaders();
        queryAssigned();
    }

    /**
     * 初始化表头和键值
     */
    private void initHeaders() {
        iniConfig = app.getTradeCfg();
        // The "cn" entry gives the count, and entries are then read as c1 to cN; a missing count
        // of 0 leaves the header empty.
        int len = iniConfig.getInt("opt_行权被指派", "cn", 0);
        for (int i = 0; i < len; i++) {
            String key = "c" + (i + 1);
            String config = iniConfig.getString("opt_行权被指派", key, "");
            // The title is field 1 of the comma-separated entry, and the field key is the first
            // colon-separated part of its field 3.
            String name = QuoteUtils.getField(config, 1, ',');
            String keyField = QuoteUtils.getField(config, 3, ',');
            int filedKey = QuoteUtils.getIntField(keyField, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            // The first entry becomes the fixed left column. Only the remaining entries scroll and
            // go into columnIds.
            if (i != 0) {
                TextView tv = new TextView(context);
                tv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT));
                tv.setGravity(Gravity.CENTER);
                tv.setText(name);
                tv.setTextColor(getResources().getColor(R.color.text_gray));
                tv.setTextSize(14);
                groupLayout.addView(tv);
                columnIds.add(filedKey);
            } else {
                firstFilterKey = filedKey;
                nameView.setText(name);
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);

        // Runs for every message, including unmatched ones, so the loading view is hidden once any
        // reply arrives.
        bufferLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 238) {
                    if (msg.obj instanceof RecordTable) {
                        handleQueryResult((RecordTable) msg.obj);
                    }
                }
                break;
        }
    }

    /**
     * 查询被指派
     */
    public void queryAssigned() {
        // The handler must be attached before sending so the arg1 238 reply reaches
        // processMessage.
        app.mTradeqqNet.setHandler(handler);

        TradeRecordBase trb = new TradeRecordBase();
        trb.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        trb.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest238(trb);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            queryAssigned();
        }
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
            // Same one-fifth width as the header cells, so values line up under their titles.
            tv.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER);
            int textColor = context.getResources().getColor(R.color.ql_text_main);

            int columnKey = columnIds.get(i);

            tv.setTextColor(textColor);

            // A key absent from the row's map yields null text, which shows as an empty cell.
            tv.setText(row.values.get(columnKey));
            linearGroup.addView(tv);
        }
    }

    /**
     * 处理被指派的结果
     */
    private void handleQueryResult(RecordTable table) {
        // A reply that arrives after the fragment is detached is dropped without touching rows.
        if (getActivity() == null) {
            return;
        }

        rows.clear();

        for (int i = 0, len = table.size(); i < len; i++) {
            // Called with the row index before that row's reads, because the getString calls below
            // take only a field key.
            table.getTailInt(i);

            QueryRow row = new QueryRow();
            String code = table.getString(firstFilterKey).trim();
            // The name always comes from field 20, independent of the config.
            String name = table.getString(20).trim();

            row.code = code;
            row.name = name;

            row.values.clear();

            for (int columnKey : columnIds) {
                String value = table.getString(columnKey);
                row.values.put(columnKey, value.trim());
            }

            rows.add(row);
        }

        // The adapter gets the whole rebuilt list, so an empty table clears the display.
        adapter.replaceItems(rows);

    }
}
