/*
 * Lists the account's exercise orders in a horizontally scrolling table and lets the user cancel
 * one of them. initData reads the column layout and the query ids from the trade config, builds
 * the header, and then calls loadOrders. The list reply arrives in processMessage, which passes it
 * to parseOrderList to rebuild rows and refresh the adapter. Tapping a row's button stores that
 * row in selectedOrder and opens a confirm dialog, whose shared callback calls sendCancelOrder. A
 * cancel reply shows the returned number and reloads the list one second later, and the list also
 * reloads whenever the fragment is shown again.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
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

public class ExerciseCancelFragment extends BaseOrderQueryFragment {

    /**
     * Index into rows of the last tapped row, or -1 when no row has been tapped yet.
     */
    private int selectedPosition = -1;
    /**
     * Row whose cancel button was tapped last. The shared confirmCallback cancels this row, so
     * tapping a second button before confirming replaces the target.
     */
    private QueryRow selectedOrder;

    /**
     * Read from comma fields 1 and 2 of func1 in initData. Both are sent with every list request,
     * and a reply counts as the list only when its arg1 equals queryType.
     */
    private int marketCode = 0;
    private int queryType = 0;

    /**
     * Column key to title, filled for every configured column including the first.
     */
    private SparseArray<String> titleMap;
    /**
     * Key of the first configured column; parseOrderList reads row.name from it. It stays 0 when
     * no column is configured.
     */
    private int sortKey;

    @Override
    public void initData() {
        super.initData();

        iniConfig = app.getTradeCfg();

        titleMap = new SparseArray<>();
        // cn is the column count. With 0 the loop never runs, no header is built and sortKey keeps
        // 0.
        int column = iniConfig.getInt("opt_行权委托", "cn", 0);

        String func = iniConfig.getString("opt_行权委托", "func1", "");
        // func1 is comma-separated: field 1 is the market code and field 2 is the query type that
        // loadOrders sends.
        marketCode = QuoteUtils.getIntField(func, 1, ',');
        queryType = QuoteUtils.getIntField(func, 2, ',');
        for (int i = 0; i < column; ++i) {
            String entry = iniConfig.getString("opt_行权委托", "c" + (i + 1), "");
            String title = QuoteUtils.getField(entry, 1, ',');
            // Each column entry is comma-separated. Field 1 is the title, and field 3 is split
            // again on ':' with its first part taken as the integer key read from each record.
            int key = QuoteUtils.getIntField(QuoteUtils.getField(entry, 3, ','), 1, ':');
            titleMap.put(key, title);
            // The first column becomes the fixed name column and its key is used to fill row.name;
            // every later column is added as a scrollable header and as a key in columnIds.
            if (i == 0) {
                sortKey = key;
                nameView.setText(title);
            } else {
                TextView textView = new TextView(context);
                // Each header is a fifth of the screen wide, e.g. 216 px on a 1080 px screen, so
                // five columns fill one screen and the rest scroll. bindItem uses the same width
                // so cells stay under their headers.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setText(title);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14F);
                groupLayout.addView(textView);
                columnIds.add(key);
            }
        }
        // Issued last, after columnIds is complete, because parseOrderList stores one value per
        // key in columnIds.
        loadOrders();
    }

    @Override
    public void bindItem(AdapterViewHolder holder, QueryRow item) {
        LinearLayout layoutGroup = (LinearLayout) holder.findView(R.id.ll_group);
        // Holders are reused, so the previous cells are removed first. Without this, each rebind
        // would append another set of cells.
        layoutGroup.removeAllViews();

        // Hands this row's horizontal scroller to the base fragment each time the row is bound.
        addScrollView((LinkageHScrollView) holder.findView(R.id.lhsv));

        // Cells are added in columnIds order, so they line up with the headers built in initData.
        for (int i = 0, n = columnIds.size(); i < n; ++i) {
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            int color = context.getResources().getColor(R.color.ql_text_main);
            int key = columnIds.get(i);
            textView.setTextColor(color);
            textView.setText(item.values.get(key));
            layoutGroup.addView(textView);
        }

        // The position is captured when the row is bound; if rows changes before the row is
        // bound again, the listener points at whatever now sits at that index.
        holder.findView(R.id.tv_name).setOnClickListener(new RowClickListener(holder.getPosition()));
        layoutGroup.setOnClickListener(new RowClickListener(holder.getPosition()));
        // The cancel button captures the row object rather than a position, so it still refers to
        // the row that was shown even after rows is rebuilt.
        holder.findView(R.id.iv_right).setOnClickListener(new ConfirmDialogClickListener(item));
    }

    /**
     * Single-selection toggle over rows. Tapping the selected row flips its checked flag; tapping
     * another row checks it and unchecks the previous one. Example: taps on 2, 2, 3 leave row 2
     * checked, then unchecked, then row 3 checked with row 2 unchecked. selectedPosition stays on
     * a row even after that row is toggled off.
     */
    private class RowClickListener implements View.OnClickListener {
        private int position;

        public RowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            QueryRow row = rows.get(position);
            if (selectedPosition == position) {
                row.checked = !row.checked;
            } else {
                row.checked = true;
                if (selectedPosition != -1) {
                    QueryRow lastRow = rows.get(selectedPosition);
                    lastRow.checked = false;
                }
            }
            selectedPosition = position;
            // Passes the same list back so the adapter redraws the checked state.
            adapter.replaceItems(rows);
        }
    }

    /**
     * Holds the row bound with the button and publishes it through selectedOrder, because
     * confirmCallback is one shared instance that takes no parameter.
     */
    private class ConfirmDialogClickListener implements View.OnClickListener {
        private QueryRow order;

        public ConfirmDialogClickListener(QueryRow order) {
            this.order = order;
        }

        @Override
        public void onClick(View v) {
            selectedOrder = order;
            ArrayList<String> contents = new ArrayList<>();
            Bundle bundle = new Bundle();
            // order_name gets the cancel caption, and order_content carries the labelled field
            // lines built below.
            bundle.putString("order_name", "撤单");
            contents.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
            contents.add("股东账号：" + order.holderAccount);
            contents.add("委托编号：" + order.entrustNo);
            contents.add("委托状态：" + order.entrustStatus);
            contents.add("合约代码：" + order.contractCode);
            contents.add("合约名称：" + order.name);
            contents.add("标的代码：" + order.underlyingCode);
            contents.add("委托价格：" + order.price);
            contents.add("委托数量：" + order.quantity);
            bundle.putStringArrayList("order_content", contents);

            OrderConfirmDialog confirmDialog = OrderConfirmDialog.newInstance(bundle);
            confirmDialog.setConfirmListener(confirmCallback);
            confirmDialog.show(getFragmentManager(), "orderConfirmDialog");
        }
    }

    private OrderConfirmDialog.ConfirmListener confirmCallback = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            // Does nothing when confirm fires with no button tapped since the fragment was
            // created.
            if (selectedOrder == null) return;
            sendCancelOrder(selectedOrder);
        }
    };

    @Override
    public void processMessage(Message msg) {
        // The base class sees every message first; this method then acts only on what 100, 102 and
        // 106.
        super.processMessage(msg);
        Logger.debug("OrderCancelFragment" ,"what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                // This branch is tested first, so a configured query type of 214 or 4 would be
                // treated as a list and never reach the reply branches.
                if (msg.arg1 == queryType && msg.obj instanceof RecordTable2) {
                    bufferLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    parseOrderList((RecordTable2) msg.obj);
                } else if (msg.arg1 == 214 && msg.obj instanceof RecordTable) {
                    // A RecordTable reply with arg1 214 shows field 20 as the order number and
                    // reloads the list one second later.
                    RecordTable orderResult = (RecordTable) msg.obj;
                    showMessage("委托编号:" + orderResult.getString(20));

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadOrders();
                        }
                    }, 1000L);

                } else if (msg.arg1 == 4 && msg.obj instanceof RecordTable2) {
                    // arg1 4 equals the second id passed by sendCancelOrder; field 193 is the same
                    // field that parseOrderList stores as entrustNo.
                    RecordTable2 orderResult = (RecordTable2) msg.obj;
                    showMessage("委托编号:" + orderResult.getString(193));

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadOrders();
                        }
                    }, 1000L);

                }
                break;
            case 102:
            // Both cases only hide the loading layout; the list keeps its current contents.
            case 106:
                bufferLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void loadOrders() {
        // mTradeqqNet lives on app and ExerciseFragment also points it at its own handler, so it
        // is redirected here before every request.
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase recordBase = new TradeRecordBase();
        recordBase.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        recordBase.password = app.qqAccountInfo.basicInfo.tradePassword;
        // Sends the fund account and trade password from app.qqAccountInfo with the two ids taken
        // from func1.
        app.mTradeqqNet.sendRequest(marketCode, queryType, recordBase);
    }

    private void parseOrderList(RecordTable2 rt) {
        // Returns without touching rows when the fragment is not attached to an activity.
        if (getActivity() == null) return;

        rows.clear();
        // Old positions mean nothing in the new list, so the selection is reset.
        selectedPosition = -1;
        for (int i = 0, n = rt.size(); i < n; i++) {
            // The result is discarded. The call is made once per record before the reads below,
            // none of which take a record index.
            rt.getTailInt(i);
            QueryRow row = new QueryRow();
            row.name = rt.getString(sortKey).trim();

            //得到其他key值对应vaule
            row.values.clear();
            for (int key : columnIds) {
                // Values are trimmed. Each key in columnIds gets an entry, which bindItem later
                // looks up by the same key.
                row.values.put(key, rt.getString(key).trim());
            }
            // The fields from here on are read by fixed id rather than from the config; the cancel
            // dialog and sendCancelOrder use them.
            row.orderTime = rt.getString(219);
            row.price = rt.getString(185);
            row.quantity = rt.getString(360);
            row.market = rt.getInt(22);
            //委托编号
            row.entrustNo = rt.getString(193);
            row.contractName = rt.getString(237);
            row.status = rt.getString(1336);
            //摘要
            row.note = rt.getString(757);
            //成交价格
            row.executedPrice = rt.getString(1534);
            //成交数量
            row.executedVolume = rt.getString(1694);

            //股东账号
            row.holderAccount = rt.getString(190);
            //标的代码
            row.underlyingCode = rt.getString(183);
            //委托状态
            row.entrustStatus = rt.getString(242);
            //合约代码
            row.contractCode = rt.getString(736);

            rows.add(row);
        }
        // 数据更新完成后，必须调用该方法，否则列表将不会刷新；
        adapter.replaceItems(rows);
    }

    private void sendCancelOrder(QueryRow order) {
        app.mTradeqqNet.setHandler(handler);
        QueryResultBean orderParam = new QueryResultBean();
        orderParam.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        orderParam.password = app.qqAccountInfo.basicInfo.tradePassword;
        orderParam.type = order.market;
        // The order is identified by entrustNo in code with market as type. Price and volume carry
        // the executed values, not the price and quantity shown in the dialog.
        orderParam.code = order.entrustNo;
        orderParam.name = order.contractName;//合约名称
        orderParam.price = order.executedPrice;//成交价格
        orderParam.volume = order.executedVolume;//成交数量
        orderParam.remark = order.holderAccount;//股东账号

        app.mTradeqqNet.sendRequestWithId(orderParam, 16, 4);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment becomes visible again; nothing is sent when it is hidden.
        if (!hidden){
            loadOrders();
        }
    }
}
