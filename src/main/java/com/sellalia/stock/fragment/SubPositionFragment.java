/*
 * Shows one sub-account's stock positions, or one of three order lists, in a single list view,
 * choosing the layout, header group and query from the child type in the arguments. On resume it
 * sends a query through the app's trade network. Replies arrive as EventBus events, which onEvent
 * repacks as Messages for processMessage; it parses the RecordTable rows and rebuilds the adapter.
 * Tapping a position row highlights it and asks the shared SubjectFragment to load that stock, and
 * in the cancel view orders can be checked and cancelled in a batch or all at once. positionType
 * and subjectFragment are static, so newInstance sets them for every instance at once.
 */
package com.sellalia.stock.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.AccountEntry;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 子账户持仓
 */

public class SubPositionFragment extends BaseFragment {

    private static final String TAG = SubPositionFragment.class.getSimpleName();

    // 100-持仓；7-撤单；5-未托管单；3-成交持仓
    private int childType;

    /**
     * Header groups for child types 100, 7/5 and 3 in that order; initViews shows the matching one
     * and hides the other two, and leaves all three untouched for any other type.
     */
    private LinearLayout allGroup;
    private LinearLayout gdGroup;
    private LinearLayout dlGroup;
    private ListView listView;

    /**
     * Replaced by a new adapter on every showPositions call, so row listeners always index the
     * current positionList.
     */
    private TypedListAdapter<LoginInfo> positionAdapter;
    /**
     * Holds whichever adapter showOrders built last; the cancel buttons and checkboxes act on its
     * items.
     */
    private TypedListAdapter<QueryRow> orderAdapter;
    /**
     * Display rows built from StockItem values and refilled in place by showPositions; a row's
     * list index is the position that PositionItemClickListener looks up.
     */
    private List<LoginInfo> positionList = new ArrayList<LoginInfo>();
    /**
     * Cleared at the start of every showOrders call; cancelAll sends one cancel per entry.
     */
    private List<QueryRow> orderList = new ArrayList<QueryRow>();

    /**
     * Only looked up when childType is 7; its label doubles as the batch-cancel mode flag read by
     * buttonClickListener.
     */
    private Button confirmButton;
    /**
     * Created on the first checkbox click, grown and shrunk as boxes change, and emptied once the
     * confirm button has sent the cancels.
     */
    private List<QueryRow> selectedOrders;

    /**
     * Shared by all instances; newInstance stores the caller's value, onResume sets it to 0 for
     * the positions view, and queryPositions sends it as the account level.
     */
    private static int positionType = 1;
    private IniFile tradeCfg;
    /**
     * Record field number for each configured column of the positions table; processMessage reads
     * entries 0 to 7 when parsing positions.
     */
    private int[] columnIndexes;
    /**
     * Index of the highlighted position row, or -1 when no row is highlighted.
     */
    private int selectedPosition = -1;

    private String hyName;
    private String hyCode;
    /**
     * initData overwrites this with the MMLB argument, defaulting to an empty string, so the
     * initial value lasts only until then.
     */
    private String entrustType = "买入";

    /**
     * Static, so it belongs to whichever caller ran newInstance last; row clicks ask it to request
     * stock data.
     */
    private static SubjectFragment subjectFragment;

    /**
     * The bundle must hold sub_child_type, which getLayoutId reads. Every call overwrites both
     * static fields, so earlier instances then see the newest SubjectFragment and type as well.
     */
    public static SubPositionFragment newInstance(SubjectFragment previousFragment, Bundle bundle, int type) {
        SubPositionFragment listFragment = new SubPositionFragment();
        listFragment.setArguments(bundle);
        subjectFragment = previousFragment;
        positionType = type;
        return listFragment;
    }

    /**
     * childType is read here, before initViews, so both the layout and the header setup follow it;
     * type 7 gets the cancel layout and every other type shares the position layout.
     */
    @Override
    public int getLayoutId() {
        childType = getArguments().getInt("sub_child_type");
        if (childType == 7) {
            return R.layout.ql_fragment_sub_chedan;
        } else {
            return R.layout.ql_fragment_sub_position;
        }
    }

    @Override
    public void initViews() {
        listView = (ListView) rootView.findViewById(R.id.lv_sub_grid);
        allGroup = (LinearLayout) rootView.findViewById(R.id.ll_group);
        gdGroup = (LinearLayout) rootView.findViewById(R.id.ll_sub_gd_group);
        dlGroup = (LinearLayout) rootView.findViewById(R.id.ll_sub_dl_group);

        // Only type 7 wires the cancel-all and batch-confirm buttons; types 5 and 3 only switch
        // header groups.
        if (childType == 100) {
            allGroup.setVisibility(View.VISIBLE);
            gdGroup.setVisibility(View.GONE);
            dlGroup.setVisibility(View.GONE);
        } else if (childType == 7 || childType == 5) {
            gdGroup.setVisibility(View.VISIBLE);
            allGroup.setVisibility(View.GONE);
            dlGroup.setVisibility(View.GONE);
            if (childType == 7) {
                Button cancelButton = (Button) rootView.findViewById(R.id.btn_all_chedan);
                confirmButton = (Button) rootView.findViewById(R.id.btn_confirm_chedan);
                cancelButton.setOnClickListener(buttonClickListener);
                confirmButton.setOnClickListener(buttonClickListener);
            }
        } else if (childType == 3) {
            dlGroup.setVisibility(View.VISIBLE);
            gdGroup.setVisibility(View.GONE);
            allGroup.setVisibility(View.GONE);
        }
        // The indexes are built once per fragment, so recreating the views does not reread the
        // trade config.
        if (columnIndexes == null) {
            columnIndexes = buildColumnIndexes();
        }
    }

    // 从交易配置读取持仓列表各列对应的字段编号
    private int[] buildColumnIndexes() {
        // The config is fetched from the app only on first use and then kept.
        if (tradeCfg == null) {
            tradeCfg = QlMobileApp.getInstance().getTradeCfg();
        }
        String tableName = "tra_股票持仓列表";
        // Column count comes from the cn key and falls back to 8 when the key is missing.
        int size = tradeCfg.getInt(tableName, "cn", 8);
        int[] listIndexes = new int[size];

        for (int i = 0; i < size; i++) {
            String key = "c" + (i + 1);
            String defaultValue = "";
            // Each column entry is the string stored under c1, c2 and so on, defaulting to empty.
            String info = tradeCfg.getString(tableName, key, defaultValue);
            // The field number is the comma-separated part at index 3 of the entry, then the
            // colon-separated part at index 1 within it, as split by QuoteUtils.
            String value = QuoteUtils.getField(info, 3, ',');
            int index = QuoteUtils.getIntField(value, 1, ':');
            listIndexes[i] = index;
        }
        return listIndexes;
    }

    /**
     * Bundle.getString with a default is used, so a missing key yields an empty string instead of
     * null.
     */
    @SuppressLint("NewApi")
    @Override
    public void initData() {
        hyName = getArguments().getString("hyname", "");
        hyCode = getArguments().getString("HYDM", "");
        entrustType = getArguments().getString("MMLB", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queries are sent only while the fragment is visible; a hidden instance does not refresh
        // on resume.
        if (!isHidden()) {
            //当前页面类型为持仓
            if (childType == 100) {
                positionType = 0;
                queryPositions();
            } else {
                // The child type doubles as the command type, and the same values 7, 5 and 3 are
                // the arg1 cases that processMessage routes to showOrders.
                queryOrders(childType);
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // what 100 carries query and trade results, with arg1 naming the kind of result; what 102
        // carries text replies such as the empty-result message.
        switch (msg.what) {
            case 100://交易网络返回的查询信息及交易结果信息
                switch (msg.arg1) {
                    case 10:
                        if (msg.obj instanceof RecordTable) {
                            RecordTable record = (RecordTable) msg.obj;

                            // Results that arrive after the fragment has left its activity are
                            // dropped without touching the shared stock list.
                            if (getActivity() == null) {
                                return;
                            }
                            if (record != null) {
                                int rowNum = record.size();
                                List<StockItem> lstStock = new ArrayList<StockItem>();
                                for (int i = 0; i < rowNum; i++) {
                                    // The getters below take only a field number, so this call,
                                    // made before them, selects row i.
                                    record.getTailInt(i);
                                    StockItem item = new StockItem();
                                    item.fundAccount = record.getString(1);
                                    // Name, counts and profits use the configured column indexes,
                                    // while fund account, holder account, type and code use fixed
                                    // field numbers.
                                    item.name = record.getString(columnIndexes[0]);
                                    item.useCount = record.getInt(columnIndexes[4]);
                                    item.subProfit = record.getString(columnIndexes[7]);
                                    item.holderAccount = record.getString(23);
                                    item.type = record.getInt(7);
                                    item.code = record.getString(8);
                                    item.subName = record.getString(columnIndexes[1]);
                                    item.market = record.getString(columnIndexes[2]);
                                    item.subType = record.getString(columnIndexes[3]);
                                    item.profit = record.getString(columnIndexes[6]);
                                    item.subUseCount = record.getInt(columnIndexes[5]);
                                    lstStock.add(item);
                                }
                                // The app-wide list is replaced rather than appended to, so it
                                // always matches the latest reply.
                                app.lstStock = lstStock;
                            }
                            // The list view is rebuilt on every result, so an empty result clears
                            // the previously shown positions.
                            if (app.lstStock != null) {
                                showPositions(app.lstStock);
                            }
                        }
                        break;
                    case 7:
                    case 5:
                    case 3:
                        if (msg.obj instanceof RecordTable) {
                            RecordTable record = (RecordTable) msg.obj;
                            showOrders(record);
                        }
                        break;
                    case 28://撤单成功后刷新可撤列表
                        if (msg.obj instanceof RecordTable) {
                            RecordTable record = (RecordTable) msg.obj;
                        }
                        Toast.makeText(context, "撤单成功", Toast.LENGTH_LONG).show();
                        // The Handler binds to the calling thread's looper, which is the main
                        // thread because onEvent runs in MAIN mode; the cancellable list of type 7
                        // is requested again one second later.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                queryOrders(7);
                            }
                        }, 1000);
                        break;
                }
                break;
            case 102:
                // The server answers a positions query with no rows with this text, so the list is
                // emptied.
                if (msg.arg1 == 10 && msg.obj instanceof String && ((String) msg.obj).contains("结果集没有记录")) {
                    app.lstStock = new ArrayList<StockItem>();
                    showPositions(app.lstStock);
                }
                break;
        }
    }

    /**
     * 请求 股票持仓信息 146,10
     */
    private void queryPositions() {
        try {
            Logger.info(TAG, "[146,10] 查询股票持仓");
            // Points the trade network's replies at this fragment's handler before the request
            // goes out.
            app.mTradegpNet.setHandler(handler);
            AccountEntry account = new AccountEntry();
            account.fundAccount = app.gpAccountInfo.basicInfo.accountId;
            account.token = app.gpAccountInfo.basicInfo.tradePassword;
            account.type = 0;
            // level carries positionType, which onResume has set to 0 before calling here.
            account.level = positionType;
            account.flag = 50;
            app.mTradegpNet.sendCapitalQuery(account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求委托列表
     *
     * @param type 子页面类型
     */
    private void queryOrders(int type) {
        app.mTradegpNet.setHandler(handler);
        // Only the account and password are filled; the type argument tells sendStockCommand which
        // list to fetch.
        StockItem stockItem = new StockItem();
        stockItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        stockItem.token = app.gpAccountInfo.basicInfo.tradePassword;
        app.mTradegpNet.sendStockCommand(stockItem, type);
    }

    /**
     * Copies each StockItem into a LoginInfo used as a plain row holder: accountName keeps the
     * stock code and version keeps the type, which a row click later sends to SubjectFragment. The
     * adapter is rebuilt each time, so an empty list shows no rows.
     */
    public void showPositions(List<StockItem> stockItems) {
        try {
            positionList.clear();
            for (int i = 0; i < stockItems.size(); i++) {
                LoginInfo info = new LoginInfo();
                info.nonce = stockItems.get(i).name;
                info.clientId = stockItems.get(i).subName;
                info.signature = stockItems.get(i).market;
                info.extra = stockItems.get(i).subType;
                info.timeout = stockItems.get(i).useCount;
                info.heartbeat = stockItems.get(i).subUseCount;
                info.clientNames = stockItems.get(i).subProfit;
                info.note = stockItems.get(i).profit;
                info.accountName = stockItems.get(i).code;
                info.version = stockItems.get(i).type;
                positionList.add(info);
            }
            positionAdapter = new TypedListAdapter<LoginInfo>(getActivity(), R.layout.ql_item_listview_sub_position, positionList) {
                @Override
                public void bindViewHolder(AdapterViewHolder holder, LoginInfo t) {
                    holder.setText(R.id.tv_name, t.nonce);
                    holder.setText(R.id.tv_name1, t.clientId);
                    holder.setText(R.id.tv_type, t.signature);
                    holder.setText(R.id.tv_type1, t.extra);
                    holder.setText(R.id.tv_use, t.timeout + "");
                    holder.setText(R.id.tv_use1, t.heartbeat + "");
                    holder.setText(R.id.tv_fdyk, t.note);
                    holder.setText(R.id.tv_fdyk1, t.clientNames);
                    // A row whose connected flag is set, meaning the one last tapped, gets a red
                    // background; the others use the skin's page colour.
                    holder.findView(R.id.ll_group).setBackgroundColor(t.connected ? Color.RED : cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_page_bg));
                    // The listener keeps the holder's position, which indexes positionList when
                    // the row is tapped.
                    holder.findView(R.id.ll_group).setOnClickListener(new PositionItemClickListener(holder.getPosition()));
                }
            };
            listView.setAdapter(positionAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * orderList is cleared before the activity check, so a reply arriving after detaching leaves
     * the list empty and the view unchanged.
     */
    public void showOrders(RecordTable result) {
        orderList.clear();
        if (getActivity() == null)
            return;
        // Every order field is read by a fixed field number; orderNo and entrustCode both come
        // from field 35.
        int rowNum = result.size();
        for (int i = 0; i < rowNum; i++) {
            result.getTailInt(i);
            QueryRow row = new QueryRow();
            row.positionQty = result.getString(26);
            row.quoteCode = result.getString(33);
            row.latestPrice = result.getString(39);
            row.marketValue = result.getString(38);
            row.stockName = result.getString(36);
            row.orderState = result.getString(46);
            row.entrustNo = result.getString(43);
            row.costPrice = result.getString(42);
            row.holderAccount = result.getString(69);
            row.availableQty = result.getString(25);
            row.positionProfit = result.getString(23);
            row.positionRatio = result.getString(24);
            row.orderNo = result.getString(35);
            row.refProfit = result.getString(41);
            row.availableFunds = result.getString(22);
            row.floatProfit = result.getString(21);
            row.fundAccount = result.getString(5);
            row.market = result.getInt(7);
            row.status = result.getString(10);
            row.entrustType = result.getString(8);
            row.operation = result.getString(9);
            row.entrustCode = result.getString(35);
            orderList.add(row);
        }
        // Each order view type has its own row layout; any other childType leaves the previous
        // adapter in place.
        switch (childType) {
            case 7:
                orderAdapter = new TypedListAdapter<QueryRow>(getActivity(), R.layout.ql_item_listview_sub_position_chedan, orderList) {
                    @Override
                    public void bindViewHolder(AdapterViewHolder holder, QueryRow t) {
                        holder.setText(R.id.tv_gd_name, t.operation);
                        holder.setText(R.id.tv_gd_name1, t.stockName);
                        holder.setText(R.id.tv_gd_type, t.latestPrice);
                        holder.setText(R.id.tv_gd_type1, "");
                        holder.setText(R.id.tv_gd_use, t.marketValue);
                        holder.setText(R.id.tv_gd_use1, t.availableFunds);
                        holder.setText(R.id.tv_gd_fdyk, t.floatProfit);
                        holder.setText(R.id.tv_gd_fdyk1, t.refProfit);
                        // The box shows only while batch mode has made the row selectable, and it
                        // restores the row's checked flag on every rebind.
                        CheckBox box = (CheckBox) holder.findView(R.id.checkbox);
                        box.setChecked(t.checked);
                        box.setVisibility(t.selectable ? View.VISIBLE : View.GONE);
                        box.setOnClickListener(new CheckBoxClickListener(holder.getPosition(), t));
                    }
                };
                listView.setAdapter(orderAdapter);
                break;
            case 5:
                orderAdapter = new TypedListAdapter<QueryRow>(getActivity(), R.layout.ql_item_listview_sub_position_wutuo, orderList) {
                    @Override
                    public void bindViewHolder(AdapterViewHolder holder, QueryRow t) {
                        holder.setText(R.id.tv_gd_name, t.operation);
                        holder.setText(R.id.tv_gd_name1, t.stockName);
                        holder.setText(R.id.tv_gd_type, t.latestPrice);
                        holder.setText(R.id.tv_gd_type1, "");
                        holder.setText(R.id.tv_gd_use, t.marketValue);
                        holder.setText(R.id.tv_gd_use1, t.availableFunds);
                        holder.setText(R.id.tv_gd_fdyk, t.floatProfit);
                        holder.setText(R.id.tv_gd_fdyk1, t.refProfit);
                    }
                };
                listView.setAdapter(orderAdapter);
                break;
            case 3:
                // The deal view shows quantity, profit and ratio fields in place of the price and
                // value fields of the other two layouts.
                orderAdapter = new TypedListAdapter<QueryRow>(getActivity(), R.layout.ql_item_listview_sub_position_deal_cc, orderList) {
                    @Override
                    public void bindViewHolder(AdapterViewHolder holder, QueryRow t) {
                        holder.setText(R.id.tv_dl_name, t.operation);
                        holder.setText(R.id.tv_dl_name1, t.availableQty);
                        holder.setText(R.id.tv_dl_type, t.positionProfit);
                        holder.setText(R.id.tv_dl_type1, "");
                        holder.setText(R.id.tv_dl_use, t.availableFunds);
                        holder.setText(R.id.tv_dl_use1, "");
                        holder.setText(R.id.tv_dl_fdyk, t.floatProfit);
                        holder.setText(R.id.tv_dl_fdyk1, t.positionRatio);
                    }
                };
                listView.setAdapter(orderAdapter);
                break;
        }
    }

    /**
     * With no loaded orders it only shows a message. After confirmation it sends one cancel per
     * row in orderList and reports that all were sent, without waiting for any reply.
     */
    public void cancelAll() {
        if (orderList == null || orderList.size() == 0) {
            showMessage("无单可撤!");
            return;
        }
        showDialog("提示", "您确定撤销所有?", false);
        dialog.setonClick(new IClickCallBack() {

            @Override
            public void onClickOk() {
                for (QueryRow order : orderList) {
                    cancelOrder(order);
                }
                showMessage("全部撤单已发送!");
            }

            @Override
            public void onClickCancel() {
                dialog.dismiss();
            }

        });
    }

    /**
     * Combines the logged-in account's id and password with the row's own fund account, market,
     * status and order number; each call sends one cancel request.
     */
    private void cancelOrder(QueryRow order) {
        Logger.info(TAG, "[146,10] 查询股票持仓");
        app.mTradegpNet.setHandler(handler);
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        orderRequest.password = app.gpAccountInfo.basicInfo.tradePassword;
        orderRequest.account = order.fundAccount;
        orderRequest.market = order.market;
        orderRequest.status = order.status;
        orderRequest.orderNo = order.orderNo;
        Logger.info(TAG, "下单bean：" + orderRequest.account + "," + orderRequest.market + ","
                + orderRequest.status + "," + orderRequest.orderNo);
        app.mTradegpNet.sendOrderQuery(orderRequest);
    }

    /**
     * Rebuilds a Message from the event: what becomes the event's arg1 and arg1 becomes its arg3.
     * Only type 0 with arg2 145 and type 1 with arg2 146 reach processMessage. For example, an
     * event with what 1, arg2 146, arg1 100 and arg3 10 becomes message 100 with arg1 10 and is
     * parsed as positions.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageEvent event) {
        int type = event.getWhat();
        int what = event.getArg1();
        int arg = event.getArg3();
        Object obj = event.getObj();
        Message msg = new Message();
        msg.arg1 = arg;
        msg.arg2 = event.getArg3();
        msg.obj = obj;
        msg.what = what;
        Logger.info(TAG, "onEvent--->type:" + type + "--->[" + what + "," + arg + "]");
        switch (type) {
            case 0:
                switch (event.getArg2()) {
                    case 145:
                        processMessage(msg);
                        break;
                }
                break;
            case 1:
                switch (event.getArg2()) {
                    case 146:
                        processMessage(msg);
                        break;
                }
                break;
        }
    }

    /**
     * Keeps a reference to the row object so that selectedOrders and the row's checked flag track
     * the same order.
     */
    private class CheckBoxClickListener implements View.OnClickListener {

        private int position;
        private QueryRow order;

        public CheckBoxClickListener(int position, QueryRow order) {
            super();
            this.position = position;
            this.order = order;
        }

        @Override
        public void onClick(View v) {
            if (selectedOrders == null) {
                selectedOrders = new ArrayList<QueryRow>();
            }
            CheckBox mCheckBox = (CheckBox) v;
            if (mCheckBox.isChecked()) {
                selectedOrders.add(order);
            } else {
                // Removal uses equals on QueryRow, so an unchecked box drops the matching entry.
                selectedOrders.remove(order);
            }
            // Storing the state on the row lets rebinding after notifyDataSetChanged show the same
            // tick.
            order.checked = mCheckBox.isChecked();
            orderAdapter.notifyDataSetChanged();
        }
    }

    private class PositionItemClickListener implements View.OnClickListener {

        private int position;

        public PositionItemClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Tapping the row that is already highlighted does nothing, so the same stock is not
            // requested again.
            if (selectedPosition == position)
                return;
            boolean isSelected = false;
            final LoginInfo curInfo = positionList.get(position);
            //判断当前股票是否已在自选列表中
            for (StockOrder stockInfo : app.mZxStockInfos) {
                if (TextUtils.equals(stockInfo.code, curInfo.accountName)) {
                    isSelected = true;
                    break;
                }
            }
            // The right menu's favourite state is updated only when the host is SubMainActivity
            // and that menu exists.
            if (getActivity() instanceof SubMainActivity) {
                SubMainActivity activity = (SubMainActivity) getActivity();
                if (activity != null && activity.menuRightFragment != null) {
                    activity.menuRightFragment.setFavorite(isSelected);
                }
            }
            Logger.debug("curinfo:", curInfo.accountName + "," + curInfo.version);
            // needRequest is cleared before requestStockData and forceRefresh after the highlight
            // is moved, in that order.
            subjectFragment.needRequest = false;
            // The type is narrowed to a byte, so values above 127 wrap; for example 300 becomes
            // 44.
            byte version = (byte) curInfo.version;
            subjectFragment.requestStockData(curInfo.accountName, version);
            curInfo.connected = true;
            hyName = curInfo.clientId;
            // Only the previously highlighted row is cleared, so at most one row keeps connected
            // set.
            if (selectedPosition != -1) {
                positionList.get(selectedPosition).connected = false;
            }
            selectedPosition = position;
            // The same list is handed back to the adapter so that the changed connected flags
            // redraw.
            positionAdapter.replaceItems(positionList);
            subjectFragment.forceRefresh = false;
        }
    }

    /**
     * Cancel-all goes through cancelAll. The confirm button's label switches it between two modes;
     * any other label does nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_all_chedan:
                    SubPositionFragment.this.cancelAll();
                    break;
                case R.id.btn_confirm_chedan:
                    String showTitle = confirmButton.getText().toString();
                    List<QueryRow> orders = SubPositionFragment.this.orderAdapter.getItems();
                    // Entering batch mode makes every row's box visible and unticked, then
                    // relabels the button as the confirm action.
                    if (showTitle.equals("批量撤单")) {
                        if (orders.size() > 0) {
                            for (QueryRow temp : orders) {
                                temp.selectable = true;
                                temp.checked = false;
                            }
                        }
                        SubPositionFragment.this.orderAdapter.notifyDataSetChanged();
                        confirmButton.setText("确定撤单");
                    } else if (showTitle.equals("确定撤单")) {
                        if (orders.size() > 0) {
                            for (QueryRow temp : orders) {
                                temp.selectable = false;
                                temp.checked = false;
                            }
                        }
                        SubPositionFragment.this.orderAdapter.notifyDataSetChanged();
                        confirmButton.setText("批量撤单");
                        if (selectedOrders != null) {
                            for (QueryRow order : selectedOrders) {
                                cancelOrder(order);
                            }
                            // 清除已选委托
                            selectedOrders.clear();
                        }
                    }
                    break;
            }
        }
    };
}
