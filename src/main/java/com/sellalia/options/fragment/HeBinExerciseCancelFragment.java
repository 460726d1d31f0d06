/*
 * Lists combined exercise orders and lets the user cancel one. initData reads the "opt_组合行权委托"
 * config section to get the query type and function number from func1 and the column keys, builds
 * the header, then sends the first query. A reply whose arg1 equals queryFunc refills the shared
 * rows list. Tapping a row's right icon stores it in pendingOrder and opens OrderConfirmDialog,
 * and confirming sends a cancel request built from that row. Replies with arg1 214 or 4 show the
 * returned entrust number and re-query after one second, so the list reflects the change.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.bean.QueryResultBean;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;

/**
 * 期权-行权-组合行权委托
 */
public class HeBinExerciseCancelFragment extends BaseOrderQueryFragment {

    /**
     * Maps each configured column key to its header name. A repeated key overwrites the earlier
     * name.
     */
    private SparseArray<String> columnNames;// 列的名字
    private int nameColumn;// 显示名字的列
    private int selectedIndex = -1;// 当前选中行号

    private QueryRow pendingOrder;// 记录需要撤单的对象

    /**
     * queryType and queryFunc come from fields 1 and 2 of func1 split on ','. queryFunc also
     * identifies the query reply in processMessage.
     */
    private int queryType = 0;
    private int queryFunc = 0;// 查询功能号

    @Override
    public void initData() {
        super.initData();
        iniConfig = app.getTradeCfg();

        columnNames = new SparseArray<>();
        // A column count of 0 builds no columns, but queryOrders still runs and rows are filled
        // with names only.
        int cn = iniConfig.getInt("opt_组合行权委托", "cn", 0);
        String func1 = iniConfig.getString("opt_组合行权委托", "func1", "");
        queryType = QuoteUtils.getIntField(func1, 1, ',');
        queryFunc = QuoteUtils.getIntField(func1, 2, ',');
        for (int i = 0; i < cn; i++) {
            String fieldKey = "c" + (i + 1);
            String value = iniConfig.getString("opt_组合行权委托", fieldKey, "");
            String filedName = QuoteUtils.getField(value, 1, ',');
            String fieldWidthStr = QuoteUtils.getField(value, 3, ',');
            int fieldWidth = QuoteUtils.getIntField(fieldWidthStr, 1, ':');
            int fieldKeyInt = fieldWidth;
            columnNames.put(fieldKeyInt, filedName);

            if (i == 0) {
                // The first configured column supplies the row name and name header. Only columns
                // 2 to cn go into columnIds.
                nameColumn = fieldKeyInt;
                nameView.setText(filedName);
            } else {
                TextView textView = new TextView(context);
                // Headers take a fifth of the screen width, the same as the cells built in
                // bindItem, so headers and cells line up.
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(filedName);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14);
                groupLayout.addView(textView);
                columnIds.add(fieldKeyInt);
            }
        }

        // Sent after columnIds is filled, so the first fillOrders reads every configured column.
        queryOrders();
    }

    @Override
    public void bindItem(AdapterViewHolder holder, QueryRow order) {
        final LinearLayout llGroup = (LinearLayout) holder.findView(R.id.ll_group);
        // Removes cells added by an earlier bind of this holder. Without this, cells from earlier
        // binds would pile up in the row.
        llGroup.removeAllViews();
        addScrollView((LinkageHScrollView) holder.findView(R.id.lhsv));

        for (int i = 0, len = columnIds.size(); i < len; i++) {
            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER);

            int tempTextAttr = context.getResources().getColor(R.color.ql_text_main);
            int key = columnIds.get(i);
            textView.setTextColor(tempTextAttr);
            // Cells follow columnIds order, which matches the header order built in initData.
            textView.setText(order.values.get(key));
            llGroup.addView(textView);
        }

        // Each listener captures the adapter position at bind time, and RowClickListener uses it
        // to index rows.
        holder.findView(R.id.tv_name).setOnClickListener(new RowClickListener(holder.getPosition()));
        llGroup.setOnClickListener(new RowClickListener(holder.getPosition()));

        // The confirm listener holds the bound order object itself, not an index.
        holder.findView(R.id.iv_right).setOnClickListener(new ConfirmClickListener(order));
    }

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        Logger.info("OrderCancelFragment", "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                // The query reply is recognized by the configured function number and a
                // RecordTable2 payload. Any other combination falls through with no effect.
                if (msg.arg1 == queryFunc && msg.obj instanceof RecordTable2) {// 查询返回
                    bufferLayout.setVisibility(View.GONE);
                    resultView.setVisibility(View.VISIBLE);
                    fillOrders((RecordTable2) msg.obj);
                } else if (msg.arg1 == 214 && msg.obj instanceof RecordTable) {
                    RecordTable recordTable = (RecordTable) msg.obj;
                    showMessage("委托编号:" + recordTable.getString(20));
                    // Waits one second before re-querying, so the refreshed list is requested
                    // after the reply has been shown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryOrders();
                        }
                    }, 1000);
                } else if (msg.arg1 == 4 && msg.obj instanceof RecordTable2) {
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    showMessage("委托编号:" + recordTable.getString(193));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryOrders();
                        }
                    }, 1000);
                }
                break;
            case 102:
            // These codes only hide the loading layout. The result view and rows are left as they
            // were.
            case 106:
                bufferLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void queryOrders() {
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase trade = new TradeRecordBase();
        trade.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        trade.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest(queryType, queryFunc, trade);
    }

    private void fillOrders(RecordTable2 recordTable2) {
        // A reply that arrives after the fragment is detached is dropped without clearing rows.
        if (getActivity() == null) return;
        // Clears the shared rows list in place before refilling it; selectedIndex is reset because
        // the new rows start unselected.
        rows.clear();
        selectedIndex = -1;
        int rowNum = recordTable2.size();
        for (int i = 0; i < rowNum; i++) {
            // Its result is discarded, and the getString and getInt calls that follow take no row
            // index, so they depend on this call for each row.
            recordTable2.getTailInt(i);
            QueryRow order = new QueryRow();
            order.name = recordTable2.getString(nameColumn).trim();
            order.values.clear();
            for (int key : columnIds) {
                order.values.put(key, recordTable2.getString(key).trim());
            }
            order.orderTime = recordTable2.getString(219);
            order.price = recordTable2.getString(185);
            order.quantity = recordTable2.getString(360);
            order.market = recordTable2.getInt(22);
            order.entrustNo = recordTable2.getString(193);
            order.orderName = recordTable2.getString(237);
            order.extraInfo = recordTable2.getString(1336);
            order.underlyingName = recordTable2.getString(757);
            order.cancelPrice = recordTable2.getString(1534);
            order.cancelVolume = recordTable2.getString(1694);
            order.holderAccount = recordTable2.getString(190);
            order.underlyingCode = recordTable2.getString(183);
            order.status = recordTable2.getString(242);
            order.contractCode = recordTable2.getString(736);
            rows.add(order);
        }
        adapter.replaceItems(rows);
    }

    /**
     * 撤单
     */
    private void cancelOrder(QueryRow task) {
        app.mTradeqqNet.setHandler(handler);
        QueryResultBean req = new QueryResultBean();
        req.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        req.password = app.qqAccountInfo.basicInfo.tradePassword;
        // The request's fields are taken from the row's market, entrust number, order name, cancel
        // price and volume, and holder account, all read in fillOrders.
        req.type = task.market;
        req.code = task.entrustNo;
        req.name = task.orderName;
        req.price = task.cancelPrice;
        req.volume = task.cancelVolume;
        req.remark = task.holderAccount;
        app.mTradeqqNet.sendRequestWithId(req, 16, 4);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {// 显示出来
            // Re-queries each time the fragment becomes visible.
            queryOrders();
        }
    }

    private class RowClickListener implements View.OnClickListener {
        private int position;

        public RowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            QueryRow order = rows.get(position);
            // Tapping the selected row toggles its checked flag. Tapping another row checks it and
            // unchecks the previous one. For example, tapping row 2 twice leaves it unchecked,
            // with selectedIndex still 2.
            if (selectedIndex == position) {
                order.checked = !order.checked;
            } else {
                order.checked = true;

                if (selectedIndex != -1) {
                    QueryRow preOrder = rows.get(selectedIndex);
                    preOrder.checked = false;
                }
            }
            selectedIndex = position;
            adapter.replaceItems(rows);
        }
    }

    private class ConfirmClickListener implements View.OnClickListener {
        private QueryRow order;

        public ConfirmClickListener(QueryRow order) {
            this.order = order;
        }

        @Override
        public void onClick(View v) {
            // Remembers the row shown in the dialog so that onConfirm cancels that row. It stays
            // set after the cancel is sent.
            pendingOrder = order;
            ArrayList<String> content = new ArrayList<>();
            Bundle bundle = new Bundle();
            bundle.putString("order_name", "撤单");
            content.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
            content.add("股东账号：" + order.holderAccount);
            content.add("委托编号：" + order.entrustNo);
            content.add("委托状态：" + order.status);
            content.add("合约代码：" + order.contractCode);
            content.add("合约名称：" + order.name);
            content.add("标的代码：" + order.underlyingCode);
            content.add("委托价格：" + order.price);
            content.add("委托数量：" + order.quantity);
            bundle.putStringArrayList("order_content", content);
            OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
            dialog.setConfirmListener(confirmListener);
            dialog.show(getFragmentManager(), "orderConfirmDialog");
        }
    }

    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            // Does nothing if no confirm dialog has been opened yet.
            if (pendingOrder == null) return;
            cancelOrder(pendingOrder);
        }
    };
}
