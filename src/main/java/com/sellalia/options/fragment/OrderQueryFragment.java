/*
 * Shows one of three options trade queries as a table with a fixed name column and horizontally
 * scrolling value columns. initData reads the child type from the arguments, and initColumns loads
 * the function id, request id and column layout from the trade config. onResume, onHiddenChanged
 * and a reconnect event send the request. processMessage takes the reply, either directly or
 * repackaged by onEvent, and showResult turns a RecordTable2 into rows. Every LinkageHScrollView
 * registered through bindScrollView follows the one being scrolled.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.OrderQueryAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.NameCodeItem;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 委托查询，成交记录，历史成交
 */
public class OrderQueryFragment extends BaseFragment implements LinkageHScrollView.OnScrollViewListener {

    private static final String TAG = OrderQueryFragment.class.getSimpleName();
    private TextView nameText;
    private LinearLayout groupLayout;
    private RelativeLayout bufferLayout;
    protected ProgressBar progressBar;
    protected TextView resultText;
    private ListView queryListView;
    private LinkageHScrollView headerScrollView;

    /**
     * Used to fill in blank names by code. It comes from the live menu when that has items,
     * otherwise from the saved JSON; if nothing is saved Gson yields null, which showResult checks
     * for.
     */
    private StockList menuConfig;
    /**
     * Record field key of the first configured column; its value becomes each row's name in the
     * fixed left column.
     */
    private int keyColumn;
    private int dividerColor;

    /**
     * 10:当日委托
     * 12:当日成交
     * 14:历史成交
     */
    private int queryChildType;

    /**
     * Fields 1 and 2 of the comma-separated func1 entry. processMessage accepts a result only when
     * funcId is 16 and the reply's arg1 equals requestId, and refreshQuery also passes requestId
     * as the query type.
     */
    private int funcId;
    private int requestId;
    /**
     * Field keys of the scrolling columns in header order, without the first config column;
     * showResult reads exactly these, and the adapter receives the same list.
     */
    private List<Integer> columnKeys = new ArrayList<>();
    /**
     * Every horizontally linked scroller; the header is added in initViews, and onScrolled keeps
     * all of them aligned.
     */
    protected List<LinkageHScrollView> scrollViews = new ArrayList<>();

    public static OrderQueryFragment newInstance(Bundle bundle) {
        OrderQueryFragment orderFragment = new OrderQueryFragment();
        orderFragment.setArguments(bundle);
        return orderFragment;
    }
    
    @Override
    public void initViews() {
        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        nameText.setBackgroundColor(dividerColor);
        headerScrollView = (LinkageHScrollView) rootView.findViewById(R.id.lhsv);
        bindScrollView(headerScrollView);
        groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
        queryListView = (ListView) rootView.findViewById(R.id.lv_query);
        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
        resultText = (TextView) rootView.findViewById(R.id.tv_result);

        if (app.mTMenu.items.size() <= 0) {
            Gson gson = new Gson();
            menuConfig = gson.fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
        } else {
            menuConfig = app.mTMenu;
        }
    }

    @Override
    public void initData() {
        queryChildType = getArguments().getInt("query_child_type");
        // Only types 10, 12 and 14 configure columns. Any other value leaves funcId at 0, so no
        // reply is ever shown.
        switch (queryChildType){
            case 10:
                initColumns("opt_期权当日委托");
                break;
            case 12:
                initColumns("opt_期权当日成交");
                break;
            case 14:
                initColumns("opt_期权历史成交");
                break;
        }
    }

    private void initColumns(String key) {
        iniConfig = app.getTradeCfg();
        String func = iniConfig.getString(key, "func1", "");
        funcId = QuoteUtils.getIntField(func, 1, ',');
        requestId = QuoteUtils.getIntField(func, 2, ',');

        //初始化界面表头和字段
        String c;
        // Columns are read from keys c1 through cN, where N is the cn entry, and the key is the
        // part before the colon in each entry's third comma field. For example, with cn = 4, c1
        // fills the fixed name header and keyColumn, while c2 to c4 become three scrolling headers
        // and three columnKeys entries.
        int columnCount = iniConfig.getInt(key, "cn", 0);
        for (int i = 0; i < columnCount; i++) {
            c = "c";
            c += (i+1);
            String column = iniConfig.getString(key, c, "");
            String columnName = QuoteUtils.getField(column, 1, ',');
            String keyField = QuoteUtils.getField(column, 3, ',');
            int filedKey = QuoteUtils.getIntField(keyField, 1, ':');
            Logger.info(TAG, "filedKey:"+filedKey);
            if(i != 0){
                TextView textView = new TextView(context);
                // Each scrolling header is a fifth of the screen width.
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth/5, LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(columnName);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14);
                textView.setBackgroundColor(dividerColor);
                groupLayout.addView(textView);
                columnKeys.add(filedKey);
            }else {
                keyColumn = filedKey;
                nameText.setText(columnName);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_order_query;
    }

    @Override
    public void processMessage(Message msg) {
        Logger.info(TAG, "what:"+msg.what+" arg1:"+msg.arg1);
        // A what of 100 carries a query result and 102 ends the wait. Both swap the loading area
        // for the list, but only 102 also hides the progress bar.
        switch (msg.what) {
            case 100:
                // Replies for other functions or requests still clear the loading area but leave
                // the current list unchanged.
                if (16 == funcId && msg.arg1 == requestId) {// 查询
                    if (null != msg.obj && msg.obj instanceof RecordTable2) {
                        RecordTable2 recordTable = (RecordTable2) msg.obj;
                        showResult(recordTable);
                    }
                }
                bufferLayout.setVisibility(View.GONE);
                queryListView.setVisibility(View.VISIBLE);
                break;
            case 102:
                bufferLayout.setVisibility(View.GONE);
                queryListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * 绑定其它横滚动组件
     */
    public void bindScrollView(LinkageHScrollView scrollView) {
        scrollView.setOnScrollViewListener(this);
        scrollViews.add(scrollView);
    }


    /**
     * 当某一个组件滚动时
     */
    @Override
    public void onScrolled(LinkageHScrollView scrollView, int x, int y, int oldX, int oldY) {
        // The view that triggered the scroll is skipped, and every other bound view is moved to
        // the same x and y.
        for (LinkageHScrollView linkageHScrollView : scrollViews) {
            if (scrollView != linkageHScrollView) {
                linkageHScrollView.scrollTo(x, y);
            }
        }
    }

    /**
     * Puts the loading area over the list and points the trade connection at this fragment's
     * handler before sending, so the reply comes back here.
     */
    public void queryOrders(final int type) {
        bufferLayout.setVisibility(View.VISIBLE);
        queryListView.setVisibility(View.GONE);

        app.mTradeqqNet.setHandler(handler);

        QueryFlagItem flag = new QueryFlagItem();
        flag.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        flag.password = app.qqAccountInfo.basicInfo.tradePassword;

        TradeRequests.requestQuery(app.mTradeqqNet, flag, funcId, type);
    }


    /**
     * The start and end dates travel in the name and code fields of a NameCodeItem, which is sent
     * with funcId and requestId.
     */
    public void queryByDate(String startDate, String endDate) {
        bufferLayout.setVisibility(View.VISIBLE);
        queryListView.setVisibility(View.GONE);
        Logger.info(TAG, "startDate:"+startDate+" endDate:"+endDate);
        app.mTradeqqNet.setHandler(handler);
        NameCodeItem item = new NameCodeItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = startDate;
        item.code = endDate;
        TradeRequests.sendDateQuery(app.mTradeqqNet, item, funcId, requestId);
    }

    private void showResult(RecordTable2 table){
        // Returns without touching views when the fragment is no longer attached to an activity.
        if(null == getActivity()) return;
        List<QueryRow> list = new ArrayList<QueryRow>();
        int size = table.size();
        for (int i = 0; i < size; i++) {

            // The getters below take no row index, so this call is the only per-row step tied to
            // i.
            table.getTailInt(i);
            QueryRow order = new QueryRow();
            order.name = table.getString(keyColumn);
            order.flag = table.getInt(22);
            // When the name column is field 737 and blank, the name comes from the menu item whose
            // code equals field 183. The loop does not break, so with duplicate codes the last
            // match wins.
            if(keyColumn == 737 && TextUtils.isEmpty(order.name.trim())){
                if (menuConfig != null && menuConfig.items.size() > 0) {
                    for (UnderlyingItem tmfs : menuConfig.items) {
                        if (tmfs.code.equals(table.getString(183))) {
                            order.name = tmfs.name;
                            order.values.put(737, tmfs.name);
                        }
                    }
                }
            }
            for(int c:columnKeys){
                String value = table.getString(c).trim();
                order.values.put(c, value);
                // Field 220 is kept as it is when it already says 开仓 or 平仓. Otherwise the word
                // from field 1998 is appended, or, if that is empty, one derived from field 1750.
                // For example, 买入 with an empty 1998 and 1750 equal to "1" becomes 买入开仓, while
                // code G replaces the whole value with 合约持仓调整.
                if(c == 220){
                    String val = table.getString(220).trim();
                    if(val.contains("开仓") || val.contains("平仓")){
                        order.values.put(c, val);
                    }else {
                        String opeName = table.getString(1998);
                        if(TextUtils.isEmpty(opeName)){
                            String opeCode = table.getString(1750);
                            if("1".equals(opeCode)){
                                opeName = "开仓";
                            }else if("2".equals(opeCode)){
                                opeName = "平仓";
                            }else if("G".equals(opeCode)){
                                val = "";
                                opeName = "合约持仓调整";
                            }
                        }
                        order.values.put(c, val+opeName);
                    }
                }
                // Same name fallback as above, for when 737 is one of the scrolling columns rather
                // than the name column.
                if(c == 737 && TextUtils.isEmpty(value.trim())){// 名称为空时按代码从菜单补全
                    if (menuConfig != null && menuConfig.items.size() > 0) {
                        for (UnderlyingItem tmfs : menuConfig.items) {
                            if (tmfs.code.equals(table.getString(183))) {
                                order.name = tmfs.name;
                                order.values.put(737, tmfs.name);
                            }
                        }
                    }
                }
            }
            list.add(order);
        }

        // A new adapter is built and attached for every result, using the same columnKeys list as
        // the headers.
        OrderQueryAdapter adapter = new OrderQueryAdapter(getActivity(), screenWidth, columnKeys, this);
        queryListView.setAdapter(adapter);
        adapter.setOrders(list);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {// 不隐藏
            refreshQuery();
        }
    }


    /**
     * Does nothing unless the trade account is logged in. Type 14 queries by the date range in the
     * arguments, and the other types query by requestId.
     */
    public void refreshQuery() {
        if (app.isTradeLogin) {
            if (queryChildType == 14 ) {
                queryByDate(getArguments().getString("startdate"),
                        getArguments().getString("enddate"));
            } else {
                queryOrders(requestId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageEvent messageEvent) {

        // The event is copied into a Message, with what taken from arg1 and arg1 from arg3, so bus
        // deliveries go through the same processMessage path as handler messages.
        int type = messageEvent.getWhat();
        int arg1 = messageEvent.getArg1();
        int arg2 = messageEvent.getArg3();
        Object obj = messageEvent.getObj();

        Message msg = new Message();
        msg.arg1 = arg2;
        msg.arg2 = messageEvent.getArg3();

        msg.obj = obj;
        msg.what = arg1;

        processMessage(msg);
        if (type == 1) {
            processMessage(msg);
        }
        Logger.info(TAG, "onEvent--->type:" + type + "--->[" + arg1 + "," + arg2 + "]");
    }

    @Override
    public void onEvent(com.sellalia.common.app.AppEvent event) {
        super.onEvent(event);
        int code = event.getCode();
        // Code 3 with the DisconnectQQSucceed payload re-sends the current query, but only while
        // logged in, visible and resumed.
        if (code == 3) {
            if (event.getPayload() instanceof String && TextUtils.equals("DisconnectQQSucceed", ((String) event.getPayload()))) {
                if (app.isTradeLogin && !isHidden() && isResumed) {
                    if (queryChildType == 14) {
                        queryByDate(getArguments().getString("startdate"),
                                getArguments().getString("enddate"));
                    } else {
                        queryOrders(requestId);
                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Queries on every resume while the fragment is visible; a hidden fragment waits for
        // onHiddenChanged instead.
        if (app.isTradeLogin && !isHidden()) {
            if (queryChildType == 14) {
                queryByDate(getArguments().getString("startdate"),
                        getArguments().getString("enddate"));
            } else {
                queryOrders(requestId);
            }
        }
    }
}
