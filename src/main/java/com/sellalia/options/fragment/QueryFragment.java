/*
 * Shows a paged options trade query as a two-part table: a fixed first column on the left and the
 * remaining columns in a horizontally scrolling area whose header and body are linked. initData
 * reads the query type and date range from the arguments, builds the column list and headers from
 * the trade config section for that type, and sends the first page request. Replies reach
 * processMessage, which either replaces or appends rows in the rows list that both adapters render
 * by position. Pull-down reloads from the start, pull-up requests the next block while fewer rows
 * than the reported total are held, and tapping a row opens a detail dialog of all its columns.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.ScrollListView;
import com.sellalia.common.view.internal.LoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.Logger;
import cn.feng.skin.manager.loader.SkinManager;
import cn.feng.skin.manager.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryFragment extends BaseFragment {
    protected ScrollListView leftListView;
    protected ScrollListView rightListView;
    protected QueryAdapter leftAdapter;
    protected QueryAdapter rightAdapter;
    protected MLinkageHScrollView titleScrollView;
    protected MLinkageHScrollView contentScrollView;
    protected PullToRefreshScrollView refreshLayout;
    protected LinearLayout titleContainer;
    protected TextView titleText;
    protected RelativeLayout loadingBuffer;

    /**
     * Both adapters read this one list, so a position means the same record on the left and right
     * sides; it is replaced or extended only from processMessage.
     */
    protected List<QueryRow> rows = new ArrayList<>();
    /**
     * Maps column id to header text; filled once in initTitleColumns and read again by
     * showOrderDetail.
     */
    private SparseArray<String> columnTitles;
    /**
     * Column ids in display order: index 0 is the fixed left column, indexes 1 and up are the
     * scrolling cells.
     */
    protected List<Integer> columnKeys = new ArrayList<>();
    /**
     * Both values come from the config's func1 entry; requestId is also matched against msg.arg1
     * to accept only replies to this query.
     */
    private int requestType = 0;
    private int requestId = 0;
    private String queryType = "";

    private String startDate;
    private String endDate;
    private int pageSize = 20;
    /**
     * Starts at 1 and advances by pageSize on each pull-up (1, 21, 41 with the default 20), and is
     * sent as the request's start position.
     */
    private int pageNumber = 1;
    /**
     * Taken from each reply and compared with rows.size() to decide whether pull-up may fetch
     * more.
     */
    private int totalCount;
    /**
     * Set before a request so the matching reply is appended (true) or replaces the list (false).
     */
    private boolean loadingMore = false;
    /**
     * Underlying list used to fill in contract names when a row's name column is blank.
     */
    private StockList menuConfig = null;
    private int dividerColor;

    public static QueryFragment newInstance(Bundle bundle) {
        QueryFragment fragment = new QueryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_item_mlistview_base_orderquery;
    }

    @Override
    public void initViews() {
        leftListView = (ScrollListView) rootView.findViewById(R.id.lv_Left);
        rightListView = (ScrollListView) rootView.findViewById(R.id.lv_right);
        titleScrollView = (MLinkageHScrollView) rootView.findViewById(R.id.lhsv_title);
        contentScrollView = (MLinkageHScrollView) rootView.findViewById(R.id.lhsv_Content);
        refreshLayout = (PullToRefreshScrollView) rootView.findViewById(R.id.contentScrollView);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        titleContainer = (LinearLayout) rootView.findViewById(R.id.ll_title);
        loadingBuffer = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);

        // Each horizontal scroll view is registered with the other, so the header row and the
        // content cells are given to each other as a pair.
        titleScrollView.setLinkageScrollView(contentScrollView);
        contentScrollView.setLinkageScrollView(titleScrollView);
        refreshLayout.setOnRefreshListener(refreshListener);
        // Both sides share one listener, so tapping a row in either list opens the same record's
        // detail.
        leftListView.setOnItemClickListener(itemClickListener);
        rightListView.setOnItemClickListener(itemClickListener);

        dividerColor = SkinManager.getInstance().getColor(R.color.ql_divider);
    }

    @Override
    public void initData() {
        // Order matters: queryType must be read before the columns are built, and the adapters are
        // created after columnKeys is filled because the right adapter sizes its cells from it.
        readArguments();
        initTitleColumns(queryType);
        leftAdapter = new QueryAdapter(QueryAdapter.LEFT_TYPE);
        rightAdapter = new QueryAdapter(QueryAdapter.RIGHT_TYPE);
        leftListView.setAdapter(leftAdapter);
        rightListView.setAdapter(rightAdapter);
        // Falls back to the menu cached as JSON under "txbj_menu" when the in-memory menu has no
        // items.
        if (app.mTMenu.items.size() <= 0) {
            menuConfig = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
        } else {
            menuConfig = app.mTMenu;
        }
        loadPage();

        initRefreshLabels();
    }

    private void initTitleColumns(String queryType) {
        // All settings come from the config section named by queryType: "cn" gives the column
        // count, "func1" a comma list whose fields 1 and 2 are the request type and id, and
        // "c_title" the page title.
        iniConfig = app.getTradeCfg();
        columnTitles = new SparseArray<>();
        int columnCount = iniConfig.getInt(queryType, "cn", 0);
        String func1 = iniConfig.getString(queryType, "func1", "");
        String queryTitle = iniConfig.getString(queryType, "c_title", "");
        requestType = QuoteUtils.getIntField(func1, 1, ',');
        requestId = QuoteUtils.getIntField(func1, 2, ',');
        if (getActivity() instanceof OptionsQueryManageActivity) {
            ((OptionsQueryManageActivity) getActivity()).titleView.setText(queryTitle);
        }

        // For cn = 3 this reads keys c1, c2, c3; each value's comma field 1 is the header text and
        // field 3 holds the column id as its first colon-separated part. It only appends to
        // columnKeys and never clears it.
        for (int i = 0; i < columnCount; i++) {
            String key = "c" + (i + 1);
            String value = iniConfig.getString(queryType, key, "");
            String title = QuoteUtils.getField(value, 1, ',');//列标题
            String txLineInfo = QuoteUtils.getField(value, 3, ',');
            //列id
            int columnId = QuoteUtils.getIntField(txLineInfo, 1, ':');
            columnKeys.add(columnId);
            columnTitles.put(columnId, title);
        }

        // The first column's header goes into the fixed title view; every later header is added to
        // the scrolling title row at a third of the screen width, the same width the right adapter
        // gives its cells so headers and cells line up.
        for (int i = 0; i < columnKeys.size(); i++) {
            if (i == 0) { //第一列放在固定的标题视图
                titleText.setText(columnTitles.get(columnKeys.get(i)));
                titleText.setTextColor(getResources().getColor(R.color.text_gray));
                titleText.setBackgroundColor(dividerColor);
                titleText.setTextSize(14);
            } else {
                //添加标题视图
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setText(columnTitles.get(columnKeys.get(i)));
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setPadding(0, 15, 0, 15);
                textView.setTextSize(14);
                textView.setBackgroundColor(dividerColor);
                titleContainer.addView(textView);
            }
        }
    }

    protected void loadPage() {
        // The handler is created lazily and installed on the trade connection before each send.
        if (handler == null) {
            initHandler();
        }
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase tradeRecordBase = new TradeRecordBase();
        tradeRecordBase.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        tradeRecordBase.password = app.qqAccountInfo.basicInfo.tradePassword;
        // The request record's fields are reused as carriers: start position, page size, start
        // date, end date and query type go into orderId, errorCode, message, requestId and
        // timeText.
        tradeRecordBase.orderId = pageNumber;
        tradeRecordBase.errorCode = pageSize;
        tradeRecordBase.message = startDate;
        tradeRecordBase.requestId = endDate;
        Logger.debug("dataStart==" + startDate + ",dataStop==" + endDate);
        tradeRecordBase.timeText = queryType;
        app.mTradeqqNet.sendRequest(requestType, requestId, tradeRecordBase);
    }

    protected void readArguments() {
        if (getArguments() != null) {
            // Keys read here are query_type, startdate and enddate; without arguments queryType
            // stays "" and both dates stay null.
            queryType = getArguments().getString("query_type");
            startDate = getArguments().getString("startdate");
            endDate = getArguments().getString("enddate");
        }
    }

    /**
     * 初始化上下拉刷新的提示文字
     */
    private void initRefreshLabels() {
        // BOTH enables pull-down refresh and pull-up loading; the refresh listener narrows this to
        // pull-down only once every row is loaded.
        refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
        LoadingLayout startLabel = refreshLayout.getLoadingLayoutProxy(true, false);
        startLabel.setPullLabel("下拉刷新");
        startLabel.setRefreshingLabel("正在刷新...");
        startLabel.setReleaseLabel("松开刷新");
        startLabel.setLoadingDrawable(null);
        LoadingLayout endLabel = refreshLayout.getLoadingLayoutProxy(false, true);
        endLabel.setPullLabel("上拉加载");
        endLabel.setRefreshingLabel("好嘞! 正在加载...");
        endLabel.setReleaseLabel("松开加载");
        endLabel.setLoadingDrawable(null);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            // Messages 102 and 106 change no rows; they hide the loading overlay, redraw and end
            // any running refresh so the pull indicator does not stay stuck.
            case 102:
            case 106:
                loadingBuffer.setVisibility(View.GONE);
                leftAdapter.notifyDataSetChanged();
                rightAdapter.notifyDataSetChanged();
                refreshLayout.onRefreshComplete();
                break;
            case 100:
                // Replies for other request ids or with a different payload type are ignored.
                if (msg.arg1 == requestId && msg.obj instanceof RecordTable2) {
                    if (loadingMore) {//加载更多
                        appendData((RecordTable2) msg.obj);
                    } else {
                        replaceData((RecordTable2) msg.obj);
                    }
                    // The total is refreshed from field 1831 on every accepted reply, both first
                    // page and later pages.
                    totalCount = ((RecordTable2) msg.obj).getInt(1831);
                    loadingBuffer.setVisibility(View.GONE);
                    leftAdapter.notifyDataSetChanged();
                    rightAdapter.notifyDataSetChanged();
                    refreshLayout.onRefreshComplete();
                }
                break;
        }
    }

    //替换数据
    private void replaceData(RecordTable2 subData) {
        // Skipped while the fragment is detached, so no rows change then.
        if (getActivity() != null) {
            rows.clear();
            fillRows(subData);
        }
    }

    //追加数据
    private void appendData(RecordTable2 subData) {
        // Empty pages leave the list untouched.
        if (getActivity() != null && subData.size() > 0) {
            fillRows(subData);
        }
    }

    //填充数据
    private void fillRows(RecordTable2 subData) {
        // Builds one QueryRow per record in the reply, reading each configured column id as a
        // field and storing the text under that id.
        for (int i = 0; i < subData.size(); i++) {
            subData.getTailInt(i);
            QueryRow queryRow = new QueryRow();
            queryRow.values.clear();
            for (int j = 0; j < columnKeys.size(); j++) {
                int columnKey = columnKeys.get(j);
                String value = subData.getString(columnKey);
                queryRow.values.put(columnKey, value);
                switch (columnKey) {
                    // Operation column: a value that already names opening or closing is kept;
                    // otherwise the name from field 1998 is appended, or, when that is empty, one
                    // derived from field 1750. Example: value "买入", 1998 empty, 1750 "2" gives
                    // "买入平仓"; 1750 "G" blanks the value so only "合约持仓调整" remains.
                    case 220:// 操作列，做特殊处理
                        if (value.contains("开仓") || value.contains("平仓")) {
                        } else {
                            String opeName = subData.getString(1998);
                            if (StringUtils.isEmpty(opeName)) {
                                String s = subData.getString(1750);
                                if ("1".equals(s)) {
                                    opeName = "开仓";
                                } else if ("2".equals(s)) {
                                    opeName = "平仓";
                                } else if ("G".equals(s)) {
                                    opeName = "合约持仓调整";
                                    value = "";
                                }
                            }
                            value += opeName;
                            queryRow.values.put(columnKey, value);
                        }
                        break;
                    // A blank contract name is filled from the menu entry whose code equals field
                    // 183; the loop does not stop at the first match, so the last matching entry
                    // wins.
                    case 737://合约名称
                        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                            if (menuConfig != null && menuConfig.items.size() > 0) {
                                for (UnderlyingItem stockInfo : menuConfig.items) {
                                    String code = subData.getString(183);
                                    if (stockInfo.code.equals(code)) {
                                        queryRow.contractName = stockInfo.name;
                                        queryRow.values.put(737, stockInfo.name);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            rows.add(queryRow);
        }
    }

    /**
     * LEFT_TYPE renders only column index 0; RIGHT_TYPE renders columns 1 to n-1. With four column
     * ids the left list shows id 0 and the right list three cells for ids 1 to 3.
     */
    class QueryAdapter extends BaseAdapter {
        static final int LEFT_TYPE = 1;
        static final int RIGHT_TYPE = 0;

        int type;

        public QueryAdapter(int type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            return rows == null ? 0 : rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows == null ? null : rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cells are built once per recycled view, and the cell count is fixed from
            // columnKeys.size() at that time.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_itme);
                TextView textView;
                switch (type) {
                    case LEFT_TYPE:
                        textView = new TextView(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        textView.setLayoutParams(params);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));
                        textView.setTextSize(11);
                        holder.itemLayout.addView(textView);
                        break;
                    case RIGHT_TYPE:
                        // One cell per non-first column, each a third of the screen wide, single
                        // line and ending in an ellipsis when too long.
                        for (int j = 0; j < columnKeys.size() - 1; j++) {
                            textView = new TextView(context);
                            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);
                            textView.setLayoutParams(cellParams);
                            textView.setGravity(Gravity.CENTER);
                            textView.setMaxLines(1);
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));
                            textView.setTextSize(11);
                            holder.itemLayout.addView(textView);
                        }
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int columnKey;
            TextView requsetView;
            switch (type) {
                case LEFT_TYPE:
                    requsetView = (TextView) holder.itemLayout.getChildAt(0);
                    columnKey = columnKeys.get(0);
                    // When the first column's text is blank and a menu is loaded, the name of the
                    // menu entry whose code equals the row's contractCode is shown instead.
                    if (TextUtils.isEmpty(rows.get(position).values.get(columnKey).trim()) && menuConfig != null) {
                        for (UnderlyingItem stockInfo : menuConfig.items) {
                            if (stockInfo.code.equals(rows.get(position).contractCode)) { //取得合约名称
                                requsetView.setText(stockInfo.name);
                                break;
                            }
                        }
                    } else {
                        requsetView.setText(rows.get(position).values.get(columnKey));
                    }
                    break;
                case RIGHT_TYPE:
                    for (int j = 1; j < columnKeys.size(); j++) {
                        // Cell j-1 holds column j because column 0 is drawn by the left list.
                        TextView childAt = (TextView) holder.itemLayout.getChildAt(j - 1);
                        columnKey = columnKeys.get(j);
                        childAt.setText(rows.get(position).values.get(columnKey));
                    }
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            LinearLayout itemLayout;
        }
    }

    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // Pull-down restores BOTH mode, clears the append flag and restarts at position 1 so
            // the reply replaces all rows.
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) { //下拉刷新
                refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
                loadingMore = false;
                pageNumber = 1;
                loadPage();
            } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) { //上拉加载
                // Pull-up fetches more only while fewer rows are held than the reported total;
                // otherwise it tells the user, switches to pull-down only, and ends the refresh
                // since no reply will arrive.
                if (rows.size() < totalCount) {
                    loadingMore = true;
                    pageNumber += pageSize;
                    loadPage();
                } else {
                    Toast.makeText(context, "没有更多数据", Toast.LENGTH_LONG).show();
                    refreshLayout.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    refreshLayout.onRefreshComplete();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showOrderDetail(position);
        }
    };

    /**
     * Builds one "title:value" line per column in display order and shows them in a confirmation
     * dialog titled "详情".
     */
    private void showOrderDetail(int position) {
        Bundle bundle = new Bundle();
        ArrayList<String> contentList = new ArrayList<>();
        // The row is taken from the right adapter, but both adapters read the same rows list, so
        // the record matches a tap on either side.
        Map<Integer, String> stringSparseArray = ((QueryRow) rightAdapter.getItem(position)).values;
        // The count comes from columnTitles, which equals columnKeys.size() when every column id
        // is distinct.
        for (int i = 0; i < columnTitles.size(); i++) {
            int key = columnKeys.get(i);
            contentList.add(String.format("%s:%s", columnTitles.get(key), stringSparseArray.get(key)));
        }
        bundle.putString("order_name", "详情");
        bundle.putStringArrayList("order_content", contentList);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.show(getFragmentManager(), QueryFragment.class.getSimpleName());
    }
}
