/*
 * Lists option orders that can still be cancelled and sends cancel requests for one row, a ticked
 * batch or every row. initData and initHeaderColumns read the column layout and the query function
 * from the trade config, and queryOrders asks for the list. Replies come through processMessage to
 * parseOrderPage or parseOrderPageEx, which build the shared rows list. When merging is on,
 * mergeSameOrders also fills groupedOrders, so each merged row can be expanded back into its
 * member orders. The row listeners and confirmCallback then turn a selection into one cancelOrder
 * request per order.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseOrderQueryFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.QueryResultBean;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 期权撤单
 */
public class OrderCancelFragment extends BaseOrderQueryFragment {

    /**
     * Index into rows of the row highlighted by RowClickListener; -1 means none, and each parse
     * resets it because a new list makes old indexes meaningless.
     */
    private int selectedRowIndex = -1;

    /** 是否发送了全部撤单 */
    private boolean cancelAllSent = false;

    /**
     * Keyed contract code, then entrust price, then open/close flag, down to the orders sharing
     * all three. mergeSameOrders rebuilds it, and cancelMergedOrder and confirmCallback read it to
     * find every order behind a merged row.
     */
    private Map<String, Map<String, Map<String, List<QueryRow>>>> groupedOrders = new LinkedHashMap<>();
    /** 合约名称字段 */
    private int nameColumnKey;

    /** 选中的订单，用于展示撤单确认对话框 */
    private QueryRow selectedOrder;
    /** 选中的一批需要撤单的订单 */
    private List<QueryRow> checkedOrders;

    /**
     * When true, rows are never merged even if configValue is 31, and confirmCallback cancels only
     * the selected row.
     */
    public boolean noMerge = false;

    /**
     * Menu of underlying items, each with a code and a name, used to fill in a contract name when
     * the reply leaves it blank.
     */
    private StockList menuConfig = null;

    /**
     * Function and subfunction of the list query, both read from the func1 entry; queryOrders
     * sends only for function 146 or 16.
     */
    private int tradeType = 0;
    private int tradeSubType = 0;

    /**
     * Uses the in-memory menu when it has items, else parses the copy saved as JSON under
     * "txbj_menu". Headers are built after super.initData(), which the header code relies on for
     * its views.
     */
    @Override
    public void initData() {
        super.initData();
        if (app.mTMenu.items.size() <= 0) {
            menuConfig = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
        } else {
            menuConfig = app.mTMenu;
        }

        initHeaderColumns();
    }

    /**
     * Reads section "opt_期权撤单信息": cn is the column count, and func1 holds the function in field 1
     * and the subfunction in field 2, split on commas. Each entry c1..cN gives its header text in
     * field 1 and its column key as the part before the first ':' of field 3. The first entry
     * becomes the fixed name column and sets nameColumnKey. The rest become headers in order, with
     * their keys appended to columnIds, so header and row columns line up in the same order.
     */
    private void initHeaderColumns() {
        iniConfig = app.getTradeCfg();
        int columnNum = iniConfig.getInt("opt_期权撤单信息", "cn", 0);
        String tabInfoStr = iniConfig.getString("opt_期权撤单信息", "func1", "");
        tradeType = QuoteUtils.getIntField(tabInfoStr, 1, ',');
        tradeSubType = QuoteUtils.getIntField(tabInfoStr, 2, ',');

        for (int i = 0; i < columnNum; i++) {
            String itemStr = iniConfig.getString("opt_期权撤单信息", "c" + (i + 1), "");
            String name = QuoteUtils.getField(itemStr, 1, ',');
            String filedKeyStr = QuoteUtils.getField(itemStr, 3, ',');
            int filedKey = QuoteUtils.getIntField(filedKeyStr, 1, ':');
            Logger.info("OrderCancelFragment", "filedKey:" + filedKey);
            if (i == 0) {
                nameColumnKey = filedKey;
                nameView.setText(name);
            } else {
                TextView tv = new TextView(context);
                // One fifth of the screen width, the same width bindItem gives each row cell, so
                // headers and cells stay aligned.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(lp);
                tv.setGravity(Gravity.CENTER);
                tv.setText(name);
                tv.setTextColor(getResources().getColor(R.color.text_gray));
                tv.setTextSize(14);
                groupLayout.addView(tv);

                columnIds.add(filedKey);
            }
        }
    }

    /**
     * Reloads the list each time the fragment returns to the foreground, but only while logged in
     * to trading and visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (app.isTradeLogin && !isHidden()) {
            queryOrders();
        }
    }

    /**
     * Rows are recycled, so old cells are removed first and one cell is rebuilt per key in
     * columnIds, in the header's order. The row's LinkageHScrollView is passed to addScrollView on
     * every bind. The listeners set depend on mode: in batch mode (mode != -1) only the checkbox
     * reacts, while otherwise the name and cells highlight the row and the right-hand icon opens
     * the cancel dialog.
     */
    @Override
    public void bindItem(AdapterViewHolder holder, QueryRow order) {
        //绑定字段数据并且处理表头联动
        LinearLayout llGroup = (LinearLayout) holder.findView(R.id.ll_group);
        llGroup.removeAllViews();
        LinkageHScrollView lhsv = (LinkageHScrollView) holder.findView(R.id.lhsv);
        addScrollView(lhsv);
        for (Integer key : columnIds) {
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
            // Looks up the cell text by column key in the map that the parse methods filled, not
            // by position.
            tv.setText(order.values.get(key.intValue()));
            tv.setTextSize(11);
            llGroup.addView(tv);
        }

        //绑定事件
        if (mode != -1) {
            holder.findView(R.id.checkbox).setOnClickListener(new OrderItemClickListener(order));
        } else {
            holder.findView(R.id.tv_name).setOnClickListener(new RowClickListener(holder.getPosition()));
            llGroup.setOnClickListener(new RowClickListener(holder.getPosition()));

            holder.findView(R.id.iv_right).setOnClickListener(new OrderItemClickListener(order));
        }
    }

    /**
     * The confirm button's text holds the batch state. "批量撤单" ticks every row into batch mode and
     * relabels it "确定撤单". Pressing it again clears the ticks, restores the label and cancels the
     * checked orders.
     */
    @Override
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm_chedan:
                String bcdStr = confirmButton.getText().toString();
                List<QueryRow> rows = adapter.getItems();
                if (bcdStr.equals("批量撤单")) {
                    if (rows.size() > 0) {
                        for (QueryRow order : rows) {
                            // checked drives the batch display here, while RowClickListener uses
                            // the same field for its highlight, so selected is cleared as well.
                            order.checked = true;
                            order.selected = false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    confirmButton.setText("确定撤单");
                } else if (bcdStr.equals("确定撤单")) {
                    if (rows.size() > 0) {
                        for (QueryRow order : rows) {
                            order.checked = false;
                            order.selected = false;
                        }
                    }
                    adapter.notifyDataSetChanged();

                    confirmButton.setText("批量撤单");

                    // Cancels are sent one request per order behind each row ticked in batch mode.
                    // The list is then cleared so the next batch starts empty.
                    if (checkedOrders != null) {
                        for (QueryRow order : checkedOrders) {
                            cancelMergedOrder(order);
                        }
                        checkedOrders.clear();
                    }
                }
                break;
            // Cancel-all goes through its own confirmation dialog and does not touch the batch
            // state.
            case R.id.btn_all_chedan:
                cancelAllOrders();
                break;
        }
    }

    /**
     * what 100 is a reply, with the function code in arg2 and the flag in arg1. Function 146 with
     * flag 222 and function 16 with flag 11 carry the order list, and function 146 with flag 214
     * answers a cancel. what 102 is an error text.
     */
    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        Logger.info("OrderCancelFragment", "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                switch (msg.arg2) {
                    case 146:
                        if (msg.arg1 == 222) {
                            if (msg.obj instanceof RecordTable) {
                                // A list reply swaps the loading view back to the list and clears
                                // cancelAllSent, ending any cancel-all cycle.
                                bufferLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                cancelAllSent = false;

                                parseOrderPage((RecordTable) msg.obj);
                            }
                        } else if (msg.arg1 == 214) {
                            if (msg.obj instanceof RecordTable) {
                                ((RecordTable) msg.obj).getString(20);
                                // After a single cancel, the list is queried again with a 500 ms
                                // delay. This is skipped for the replies of a cancel-all, so that
                                // they do not each trigger a reload.
                                if (!cancelAllSent) {
                                    try {
                                        showMessage("委托已发送");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                queryOrders();
                                            }
                                        }, 500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        break;
                    // List replies from function 16 come as RecordTable2 and go to
                    // parseOrderPageEx, which uses that table's own column numbers.
                    case 16:
                        if (msg.arg1 == 11) {
                            if (msg.obj instanceof RecordTable2) {
                                bufferLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                cancelAllSent = false;

                                parseOrderPageEx((RecordTable2) msg.obj);
                            }
                        }
                        break;
                }
                break;
            // Any error hides the loading view. Only an error whose text says the result set has
            // no records empties the list, and it also clears cancelAllSent.
            case 102:
                listView.setVisibility(View.VISIBLE);
                bufferLayout.setVisibility(View.GONE);

                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    if (errorMsg.contains("结果集没有记录") && adapter != null) {
                        cancelAllSent = false;
                        rows.clear();
                        adapter.replaceItems(rows);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading view and points replies at this fragment's handler before sending.
     * Function 146 sends the account and password with the subfunction. Function 16 goes through
     * TradeRequests.requestQuery, and any other function sends nothing.
     */
    public void queryOrders() {
        bufferLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        app.mTradeqqNet.setHandler(handler);

        QueryFlagItem reportQuery = new QueryFlagItem();
        reportQuery.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        reportQuery.password = app.qqAccountInfo.basicInfo.tradePassword;
        if (tradeType == 146) {
            app.mTradeqqNet.sendRequestWithSub(reportQuery, tradeSubType);
        } else if (tradeType == 16) {
            TradeRequests.requestQuery(app.mTradeqqNet, reportQuery, tradeType, tradeSubType);
        }
    }

    /**
     * 数据返回有布局适配,只取需要的字段
     *
     * @param table 结果集
     */
    private void parseOrderPage(RecordTable table) {
        // Rebuilds rows from scratch on every reply, so a row that disappears from the server's
        // list disappears here too.
        rows.clear();
        selectedRowIndex = -1;

        int num = table.size();
        Logger.info("OrderCancelFragment", "期权撤单 num:" + num);
        for (int i = 0; i < num; i++) {
            // Called before each row's field reads, which take no row index themselves.
            table.getTailInt(i);
            QueryRow info = new QueryRow();

            // If the name column is blank, the name comes from menu items whose code equals the
            // underlying code in column 27. The loop has no break, so with duplicate codes the
            // last match wins.
            info.contractName = table.getString(nameColumnKey);
            if (TextUtils.isEmpty(info.contractName) || TextUtils.isEmpty(info.contractName.trim())) {
                if (!(menuConfig == null || menuConfig.items.size() <= 0)) {
                    for (UnderlyingItem item : menuConfig.items) {
                        if (table.getString(27).equals(item.code)) {
                            info.contractName = item.name;
                            info.values.put(nameColumnKey, item.name);
                        }
                    }
                }
            }
            // Each configured column is copied into values under its key, trimmed. Columns 30 and
            // 26 get the extra handling below.
            for (Integer key : columnIds) {
                String value = table.getString(key.intValue()).trim();
                // Column 30 is the open/close text. If it names neither 开仓 nor 平仓, column 33 is
                // appended, or, when that is empty, a word derived from column 32. For example
                // value "买" with column 32 "1" becomes "买开仓", while "G" replaces the whole text
                // with "合约持仓调整".
                if (key.intValue() == 30) {
                    String nameFrom = "";
                    if (!(value.contains("开仓") || value.contains("平仓"))) {
                        nameFrom = table.getString(33);
                        if (TextUtils.isEmpty(nameFrom)) {
                            String openClose2Str = table.getString(32);
                            if ("1".equals(openClose2Str)) {
                                nameFrom = "开仓";
                            } else if ("2".equals(openClose2Str)) {
                                nameFrom = "平仓";
                            } else if ("G".equals(openClose2Str)) {
                                value = "";
                                nameFrom = "合约持仓调整";
                            }
                        }
                    }
                    value = value + nameFrom;
                }
                // A blank column 26 takes the menu name for the code in column 27, and the row's
                // contractName changes with it.
                if (key.intValue() == 26) {
                    if (value == null || TextUtils.isEmpty(value.trim())) {
                        if (!(menuConfig == null || menuConfig.items.size() <= 0)) {
                            for (UnderlyingItem item : menuConfig.items) {
                                if (item.code.equals(table.getString(27))) {
                                    info.contractName = item.name;
                                    value = item.name;
                                }
                            }
                        }
                    }
                }
                info.values.put(key, value);
            }

            // These fields come from fixed columns, whatever columns are configured. The confirm
            // dialog, the merge keys and cancelOrder all read them.
            info.openClose = table.getString(30);        //开平标志
            info.entrustPrice = table.getString(39);    //委托价格
            info.quantity = table.getString(38);        //委托数量
            info.type = table.getInt(7);
            info.entrustNo = table.getString(20);       //委托编号
            info.productName = table.getString(21);
            info.detailText = table.getString(23);
            info.category = table.getString(46);
            info.price = table.getString(62);
            info.volume = table.getString(63);
            info.holderAccount = table.getString(5); //股东账号
            info.stockCode = table.getString(27);        //标的代码
            info.entrustStatus = table.getString(42);    //委托状态
            info.contractCode = table.getString(24);    //合约代码
            info.name = info.contractName;              //列表显示的合约名称
            rows.add(info);
        }

        // Merging runs only when configValue is 31 and noMerge is off. Otherwise each reply row
        // stays its own list row, and groupedOrders keeps whatever the last merge left.
        if (configValue == 31 && !noMerge) {
            mergeSameOrders();
        }
        adapter.replaceItems(rows);
    }

    /**
     * 数据返回有布局适配 ，只取需要的字段
     *
     * @param table 结果集
     */
    private void parseOrderPageEx(RecordTable2 table) {
        // Same steps as parseOrderPage for function 16 replies, with RecordTable2 column numbers:
        // 183 for the underlying code, 220 for open/close, 1998 and 1750 for the open/close
        // fallbacks.
        rows.clear();
        selectedRowIndex = -1;

        int num = table.size();
        Logger.info("OrderCancelFragment", "期权撤单 num:" + num);
        for (int i = 0; i < num; i++) {
            table.getTailInt(i);
            QueryRow info = new QueryRow();

            info.contractName = table.getString(nameColumnKey);
            if (TextUtils.isEmpty(info.contractName) || TextUtils.isEmpty(info.contractName.trim())) {
                if (!(menuConfig == null || menuConfig.items.size() <= 0)) {
                    for (UnderlyingItem item : menuConfig.items) {
                        if (table.getString(183).equals(item.code)) {
                            info.contractName = item.name;
                            info.values.put(nameColumnKey, item.name);
                        }
                    }
                }
            }
            for (Integer key : columnIds) {
                String value = table.getString(key.intValue()).trim();
                info.values.put(key, value);
                // The plain value is stored first and then overwritten with the completed
                // open/close text, so the map always ends with the final string for key 220.
                if (key.intValue() == 220 && !(value.contains("开仓") || value.contains("平仓"))) {
                    String nameFrom = table.getString(1998);
                    if (TextUtils.isEmpty(nameFrom)) {
                        String type = table.getString(1750);
                        if ("1".equals(type)) {
                            nameFrom = "开仓";
                        } else if ("2".equals(type)) {
                            nameFrom = "平仓";
                        } else if ("G".equals(type)) {
                            nameFrom = "合约持仓调整";
                            value = "";
                        }
                    }
                    value = value + nameFrom;
                    info.values.put(key, value);
                }
            }

            // The fixed fields mirror parseOrderPage's, taken from this table's columns. For
            // example, the entrust number comes from 193 and the contract code from 736.
            info.openClose = table.getString(220);     //开平标志
            info.entrustPrice = table.getString(185);  //委托价格
            info.quantity = table.getString(360);      //委托数量
            info.type = table.getInt(22);
            info.entrustNo = table.getString(193);     //委托编号
            info.productName = table.getString(237);
            info.detailText = table.getString(238);
            info.category = table.getString(757);
            info.price = table.getString(296);
            info.volume = table.getString(1766);
            info.holderAccount = table.getString(190); //股东账号
            info.stockCode = table.getString(183);     //标的代码
            info.entrustStatus = table.getString(242); //委托状态
            info.contractCode = table.getString(736); //合约代码
            info.name = info.contractName;            //列表显示的合约名称

            rows.add(info);
        }

        if (configValue == 31 && !noMerge) {
            mergeSameOrders();
        }
        adapter.replaceItems(rows);
    }

    /**
     * 合并合约代码、委托价格、开平标志都相同的委托，委托数量累加
     */
    @SuppressWarnings("ConstantConditions")
    private void mergeSameOrders() {
        // Any exception in grouping or summing is only logged. If it happens after rows.clear(),
        // the list can be left partly rebuilt.
        try {
            // Cleared first so groups from an earlier reply can't leak into this one.
            // LinkedHashMap keeps groups in the order their first order appeared in the reply.
            groupedOrders.clear();
            if (rows.size() >= 1) {
                for (QueryRow order : rows) {
                    // The group key is contract code, then entrust price, then open/close text. At
                    // each level a missing entry is created before the order is added.
                    String acctKey = order.contractCode;
                    if (groupedOrders.containsKey(acctKey)) {
                        Map<String, Map<String, List<QueryRow>>> weiTuoCodeGd = groupedOrders.get(acctKey);
                        String weiTuoCode = order.entrustPrice;
                        String openClose = order.openClose;
                        if (weiTuoCodeGd.containsKey(weiTuoCode)) {
                            Map<String, List<QueryRow>> openOrSell = weiTuoCodeGd.get(weiTuoCode);
                            if (openOrSell.containsKey(openClose)) {
                                List<QueryRow> items = openOrSell.get(openClose);
                                items.add(order);
                            } else {
                                List<QueryRow> items = new ArrayList<>();
                                items.add(order);
                                openOrSell.put(openClose, items);
                            }
                        } else {
                            Map<String, List<QueryRow>> openOrSell = new LinkedHashMap<>();
                            List<QueryRow> items = new ArrayList<>();
                            items.add(order);
                            openOrSell.put(openClose, items);
                            weiTuoCodeGd.put(weiTuoCode, openOrSell);
                        }
                    } else {
                        Map<String, Map<String, List<QueryRow>>> weiTuoCodeGd = new LinkedHashMap<>();
                        Map<String, List<QueryRow>> openOrSell = new LinkedHashMap<>();
                        List<QueryRow> items = new ArrayList<>();
                        items.add(order);
                        openOrSell.put(order.openClose, items);
                        weiTuoCodeGd.put(order.entrustPrice, openOrSell);
                        groupedOrders.put(acctKey, weiTuoCodeGd);
                    }
                }

                // rows is rebuilt with one row per group. For example, three orders on one
                // contract at one price, all opening, with quantities 2, 3 and 5, become a single
                // row showing 10.
                rows.clear();
                for (Map.Entry<String, Map<String, Map<String, List<QueryRow>>>> item : groupedOrders.entrySet()) {
                    for (Map.Entry<String, Map<String, List<QueryRow>>> wtCodeGd : item.getValue().entrySet()) {
                        for (Map.Entry<String, List<QueryRow>> kpDmSell : wtCodeGd.getValue().entrySet()) {
                            List<QueryRow> sameOrders = kpDmSell.getValue();
                            int totalQty = 0;
                            for (QueryRow order : sameOrders) {
                                // A quantity that is not a whole number throws here. The catch
                                // below only logs it, and rows keeps the rows added so far.
                                totalQty += Integer.valueOf(order.quantity);
                            }
                            // The first row of each group stands for the whole group. Its quantity
                            // column (38, or 360 for function 16) and quantity are overwritten with
                            // the total, while the other rows stay only in groupedOrders.
                            QueryRow firstOrder = sameOrders.get(0);
                            firstOrder.values.put(tradeType == 16 ? 360 : 38, String.valueOf(totalQty));
                            firstOrder.quantity = String.valueOf(totalQty);
                            rows.add(firstOrder);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("OrderCancelFragment", "filterSameHydmItem: 过滤相同和合约和相同的价格失败" + e.getLocalizedMessage());
        }
    }

    /**
     * 撤单
     */
    private void cancelOrder(QueryRow order) {
        // Replies again go to this fragment's handler. The answer arrives with flag 214, which
        // makes processMessage show a toast and reload the list unless a cancel-all is running.
        app.mTradeqqNet.setHandler(handler);
        QueryResultBean bean = new QueryResultBean();
        bean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bean.password = app.qqAccountInfo.basicInfo.tradePassword;
        bean.type = order.type;
        // The entrust number goes in code and the holder account in remark. Price, volume, name
        // and type are copied from the row unchanged.
        bean.code = order.entrustNo;        //委托编号
        bean.name = order.productName;
        bean.price = order.price;
        bean.volume = order.volume;
        bean.remark = order.holderAccount;    //股东账号
        Logger.debug("bean.gdzh" + bean.remark);
        app.mTradeqqNet.sendRequestWithSub(bean, 214);
    }

    /**
     * 撤销合并行对应的全部委托
     */
    private void cancelMergedOrder(QueryRow order) {
        // Only while merging is on, the row is treated as a group and each of its member orders is
        // cancelled. If no group matches, or merging is off, only the row's own order is sent.
        if (configValue == 31 && !noMerge) {
            Map<String, Map<String, List<QueryRow>>> wtCodeGd = groupedOrders.get(order.contractCode);
            Map<String, List<QueryRow>> kpDm = wtCodeGd == null ? null : wtCodeGd.get(order.entrustPrice);
            List<QueryRow> sameOrders = kpDm == null ? null : kpDm.get(order.openClose);
            if (sameOrders != null) {
                for (QueryRow item : sameOrders) {
                    cancelOrder(item);
                }
                return;
            }
        }
        cancelOrder(order);
    }

    /**
     * 全部撤单
     */
    public void cancelAllOrders() {
        // With no rows there is nothing to confirm, so a message is shown instead of the dialog.
        if (rows == null || rows.size() == 0) {
            showMessage("无单可撤!");
            return;
        }
        showDialog("提示", "您确定撤销所有?", false);
        dialog.setonClick(new IClickCallBack() {
            @Override
            public void onClickOk() {
                //循环全部撤单
                for (QueryRow order : rows) {
                    // rows holds merged rows when merging is on, so each is expanded to its member
                    // orders here. The result is one request per order.
                    cancelMergedOrder(order);
                }
                // The flag is set after all requests are sent, so their replies skip the single
                // cancel's reload. The list is asked for once instead: its answer comes after
                // theirs on the link, shows what the server cancelled and clears the flag.
                cancelAllSent = true;
                showMessage("全部撤单已发送!");
                queryOrders();
            }

            @Override
            public void onClickCancel() {
                BaseFragment.dialog.dismiss();
            }
        });
    }

    /**
     * 撤单确认回调
     */
    private OrderConfirmDialog.ConfirmListener confirmCallback = new OrderConfirmDialog.ConfirmListener() {
        // Runs when the user confirms the dialog that OrderItemClickListener opened for
        // selectedOrder.
        @Override
        public void onConfirm() {
            if (selectedOrder == null) {
                return;
            }
            if (configValue == 31) {
                if (noMerge) {
                    cancelOrder(selectedOrder);
                } else {
                    try {
                        // The group is looked up by the selected row's three keys. If any key is
                        // empty, nothing is sent. A missing contract group throws inside the try
                        // and ends in a toast.
                        String acct = selectedOrder.contractCode;
                        String code = selectedOrder.entrustPrice;
                        String dvdm = selectedOrder.openClose;
                        if (!TextUtils.isEmpty(acct)) {
                            Map<String, Map<String, List<QueryRow>>> wtCodeGd = groupedOrders.get(acct);
                            if (!TextUtils.isEmpty(code) && wtCodeGd.containsKey(code)) {
                                Map<String, List<QueryRow>> kpDm = wtCodeGd.get(code);
                                if (!TextUtils.isEmpty(dvdm) && kpDm.containsKey(dvdm)) {
                                    List<QueryRow> cancelOrders = kpDm.get(dvdm);
                                    //循环全部撤单
                                    for (QueryRow order : cancelOrders) {
                                        cancelOrder(order);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.i("OrderCancelFragment", "orderConfirm: 撤单出现空指针异常" + e.getLocalizedMessage());
                        Toast.makeText(getActivity(), "撤单出现问题", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                cancelOrder(selectedOrder);
            }
        }
    };

    /* 当前Fragment 隐藏/显示 时调用 */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment reloads the list and passes the header scroll view to addScrollView
        // again. In batch mode it also empties checkedOrders and resets the button label. Hiding
        // it only clears rows.
        super.onHiddenChanged(hidden);
        if (app.isTradeLogin && !isHidden()) {
            queryOrders();
            addScrollView(scrollView);

            // 重置批量撤单状态
            if (mode != -1) {
                if (checkedOrders != null) {
                    checkedOrders.clear();
                }
                confirmButton.setText("批量撤单");
            }
        } else {// 清空数据
            rows.clear();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Copies the event into a Message for processMessage. The event's arg3 becomes what, arg1
        // the flag and arg2 the function code.
        int type = event.getWhat();
        int flag = event.getArg1();
        int func = event.getArg3();
        Object obj = event.getObj();
        Message msg = new Message();
        msg.arg1 = flag;
        msg.arg2 = event.getArg2();
        msg.obj = obj;
        msg.what = func;
        processMessage(msg);
        // For trade events (type 1), the two list-reply codes are passed to processMessage once
        // more.
        if (type == 1) {//交易事件
            if ((event.getArg2() == 146 && flag == 222)
                    || (event.getArg2() == 16 && flag == 11)) {
                processMessage(msg);
            }
        }
        Logger.info("OrderCancelFragment", "onEvent--->type:" + type + "--->[" + func + "," + flag + "]");
    }

    /**
     * EventBus 通知事件
     *
     * @param event 事件
     */
    @Override
    public void onEvent(AppEvent event) {
        // Code 3 with payload "DisconnectQQSucceed" reloads the list, but only when logged in,
        // visible and resumed.
        super.onEvent(event);
        switch (event.getCode()) {
            case 3:
                if (event.getPayload() instanceof String) {
                    String payload = (String) event.getPayload();
                    switch (payload) {
                        case "DisconnectQQSucceed": // 断开服务器
                            if (app.isTradeLogin && !isHidden() && isResumed) {
                                queryOrders();
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Holds the row it was bound with, so the click acts on that order even if the list has
     * scrolled.
     */
    private class OrderItemClickListener implements View.OnClickListener {

        private QueryRow order;

        public OrderItemClickListener(QueryRow pOrder) {
            order = pOrder;
        }

        @Override
        public void onClick(View v) {
            // In batch mode the clicked view is the row's CheckBox. Its new state adds or removes
            // the order in checkedOrders, which is created on first use, and is copied to the
            // row's selected flag for redrawing.
            if (mode != -1) {
                if (checkedOrders == null) {
                    checkedOrders = new ArrayList<>();
                }
                if (((CheckBox) v).isChecked()) {
                    checkedOrders.add(order);
                } else {
                    checkedOrders.remove(order);
                }
                order.selected = ((CheckBox) v).isChecked();
                adapter.notifyDataSetChanged();
            } else {
                // Outside batch mode the order is kept in selectedOrder for confirmCallback. A
                // dialog then shows the account, holder account, entrust number, status, contract,
                // underlying, price and quantity.
                selectedOrder = order;

                ArrayList<String> content = new ArrayList<>();
                Bundle bundle = new Bundle();
                bundle.putString("order_name", "撤单");
                content.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
                content.add("股东账号：" + order.holderAccount);
                content.add("委托编号：" + order.entrustNo);
                content.add("委托状态：" + order.entrustStatus);
                content.add("合约代码：" + order.contractCode);
                content.add("合约名称：" + order.contractName);
                content.add("标的代码：" + order.stockCode);
                content.add("委托价格：" + order.entrustPrice);
                content.add("委托数量：" + order.quantity);

                bundle.putStringArrayList("order_content", content);
                OrderConfirmDialog orderConfirmDialog = OrderConfirmDialog.newInstance(bundle);
                orderConfirmDialog.setConfirmListener(confirmCallback);
                orderConfirmDialog.show(getFragmentManager(), "orderConfirmDialog");
            }
        }
    }

    /**
     * Keeps one highlighted row at a time. Clicking the highlighted row toggles it. Clicking
     * another row highlights it and unhighlights the old one: with row 2 highlighted, a click on
     * row 4 sets row 4 checked, row 2 unchecked and selectedRowIndex to 4.
     */
    private class RowClickListener implements View.OnClickListener {

        private int position;

        public RowClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The position was captured at bind time, so it indexes the current rows list only
            // until the data changes.
            QueryRow order = rows.get(position);
            if (selectedRowIndex == position) {
                order.checked = !order.checked;
            } else {
                order.checked = true;
                if (selectedRowIndex != -1) {
                    QueryRow selectedOrder = rows.get(selectedRowIndex);
                    selectedOrder.checked = false;
                }
            }
            selectedRowIndex = position;
            // replaceItems is given the same rows list so the adapter redraws the changed
            // highlight flags.
            adapter.replaceItems(rows);
        }
    }
}
