/*
 * Shows a paged trade query as a two-pane table: the first configured column sits in a fixed left
 * list, and the other columns sit in a right list that scrolls sideways together with its header
 * row. initData reads the query type and date range, builds the headers from that type's
 * trade-config section, and sends the first page request. processMessage takes the reply, replaces
 * dataList with the parsed rows, works out the page count from the reported total, and redraws
 * both adapters. The page buttons, the pull-to-refresh listener and resetAndLoad all move
 * requestPage and currentPage and then resend with the same function codes. So dataList, columnIds
 * and the page counters are state shared between the request side and both adapters.
 */
package com.sellalia.options.fragment;

import android.graphics.drawable.Drawable;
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
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.ScrollListView;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PagedQueryFragment extends BaseFragment {

    protected ScrollListView leftListView;
    protected ScrollListView rightListView;
    protected QueryListAdapter leftAdapter;
    protected QueryListAdapter rightAdapter;
    protected MLinkageHScrollView titleScrollView;
    protected MLinkageHScrollView contentScrollView;
    protected PullToRefreshScrollView pullRefreshScrollView;
    protected LinearLayout titleLayout;
    protected TextView titleView;
    protected RelativeLayout bufferLayout;
    /**
     * Skin-resolved colour used as the background of every header cell.
     */
    private int dividerColor;
    /**
     * Maps each column's field id to its header text; filled together with columnIds in
     * initColumns.
     */
    private SparseArray<String> columnTitles;
    /**
     * Total record count from the last applied reply; the pull-up handler compares it with
     * dataList.size().
     */
    private int totalCount;
    /**
     * Shared by both adapters and the detail dialog, so a row position means the same record in
     * either pane; each applied reply replaces its contents.
     */
    protected List<QueryRow> dataList = new ArrayList<>();
    /**
     * Column field ids in display order: index 0 goes to the left pane, the rest to the right
     * pane, one cell each.
     */
    protected List<Integer> columnIds = new ArrayList<>();
    private String startDate;
    private String endDate;
    /**
     * Both codes come from the first and second comma fields of the section's "func1" entry;
     * subFuncCode is also used to pick which replies to apply.
     */
    private int funcCode = 0;
    private int subFuncCode = 0;

    /**
     * Names the trade-config section to read and is also sent as the request's timeText.
     */
    private String queryType = "";
    //每页加载的条数
    private int pageSize = 20;
    //上拉或者下拉后控制器的返回的条数
    private int requestPage = 1;
    private boolean loadingMore = false;
    private StockList menuConfig = null;//字典文件

    private int totalPages;//总共页数
    private int currentPage = 1;//当前页数
    private TextView lastPageView;
    private TextView nextPageView;

    /**
     * The args should carry "query_type", plus "startdate" and "enddate" unless readArguments
     * takes the fixed-range branch.
     */
    public static PagedQueryFragment newInstance(Bundle args) {
        PagedQueryFragment fragment = new PagedQueryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_item_mlistview_base_orderquery2;
    }

    @Override
    public void initViews() {
        leftListView = rootView.findViewById(R.id.lv_Left);
        rightListView = rootView.findViewById(R.id.lv_right);
        titleScrollView = rootView.findViewById(R.id.lhsv_title);
        contentScrollView = rootView.findViewById(R.id.lhsv_Content);
        pullRefreshScrollView = rootView.findViewById(R.id.contentScrollView);
        titleView = rootView.findViewById(R.id.tv_title);
        titleLayout = rootView.findViewById(R.id.ll_title);
        bufferLayout = rootView.findViewById(R.id.rl_buffer);
        lastPageView = rootView.findViewById(R.id.tv_last_page);
        nextPageView = rootView.findViewById(R.id.tv_next_page);

        // The link is set both ways, so scrolling either the header or the body scrolls the other
        // and keeps the headers over their columns.
        titleScrollView.setLinkageScrollView(contentScrollView);
        contentScrollView.setLinkageScrollView(titleScrollView);

        // One listener serves both panes; the position indexes the shared dataList either way.
        leftListView.setOnItemClickListener(itemClickListener);
        rightListView.setOnItemClickListener(itemClickListener);

        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);

        //绑定底部的查询按钮
        bindPageButtons();
    }

    @Override
    public void initData() {
        // Order matters: readArguments sets queryType, which initColumns needs to pick its
        // section, and the adapters need columnIds filled before any row is drawn.
        readArguments();
        initColumns(queryType);
        // Type 1 draws only the first column (left pane); type 0 draws the remaining columns
        // (right pane).
        leftAdapter = new QueryListAdapter(1);
        rightAdapter = new QueryListAdapter(0);
        leftListView.setAdapter(leftAdapter);
        rightListView.setAdapter(rightAdapter);

        // When the in-memory menu is empty, the JSON saved under "txbj_menu" is parsed instead;
        // menuConfig only supplies names for blank security-name cells.
        if (app.mTMenu.items.size() <= 0) {
            String txbj_path = app.spUtils.getString("txbj_menu");
            Gson gson = new Gson();
            menuConfig = gson.fromJson(txbj_path, StockList.class);
        } else {
            menuConfig = app.mTMenu;
        }
        // First request uses requestPage 1 and the date range set by readArguments.
        loadPage();

        initRefreshLabels();
    }

    /**
     * Reads from the section: "cn" (column count), "func1" (function codes) and "c_title" (screen
     * title); each "cN" entry is comma-separated, with field 1 the header and field 3 an id:...
     * pair whose first part is the field id, e.g. "A,B,737:C" gives title A and id 737.
     */
    private void initColumns(String type) {
        iniConfig = app.getTradeCfg();
        columnTitles = new SparseArray<>();
        int cn = iniConfig.getInt(type, "cn", 0);
        String func1 = iniConfig.getString(type, "func1", "");
        String queryTitle = iniConfig.getString(type, "c_title", "");
        funcCode = QuoteUtils.getIntField(func1, 1, ',');
        subFuncCode = QuoteUtils.getIntField(func1, 2, ',');
        // The title is shown in the host's title view only when the host is
        // OptionsQueryManageActivity.
        if (getActivity() instanceof OptionsQueryManageActivity) {
            OptionsQueryManageActivity mActivity = ((OptionsQueryManageActivity) getActivity());
            mActivity.titleView.setText(queryTitle);
        }

        for (int i = 0; i < cn; i++) {
            String key = "c" + (i + 1);
            String value = iniConfig.getString(type, key, "");

            String title = QuoteUtils.getField(value, 1, ',');
            int fieldId = QuoteUtils.getIntField(QuoteUtils.getField(value, 3, ','), 1, ':');
            // A repeated id is added to columnIds twice, while columnTitles keeps only the last
            // title for it.
            columnIds.add(fieldId);
            columnTitles.put(fieldId, title);//将该列的id标识和title对应存储起来
        }

        // The first header goes into the fixed titleView; each later header is a new TextView one
        // fifth of the screen wide, the same width the right adapter gives its cells, so headers
        // line up with the data.
        for (int i = 0; i < columnIds.size(); i++) {
            if (i == 0) {
                titleView.setText(columnTitles.get(columnIds.get(i)));
                titleView.setTextColor(getResources().getColor(R.color.text_gray));
                titleView.setBackgroundColor(dividerColor);
                titleView.setTextSize(14);
            } else {
                TextView textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(columnTitles.get(columnIds.get(i)));
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setPadding(0, 15, 0, 15);
                textView.setTextSize(14);
                textView.setBackgroundColor(dividerColor);
                titleLayout.addView(textView);
            }

        }
    }

    /**
     * Packs account id, password, requestPage, pageSize, the date range and queryType into the
     * orderId, errorCode, message, requestId and timeText fields of TradeRecordBase, then sends it
     * with the configured function codes.
     */
    protected void loadPage() {
        if (handler == null) {
            initHandler();
        }
        // The network object lives on the app, so the handler is set again before each send to
        // route the reply to this fragment; the handler is created lazily on first use.
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase tradeRecordBase = new TradeRecordBase();
        tradeRecordBase.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        tradeRecordBase.password = app.qqAccountInfo.basicInfo.tradePassword;
        tradeRecordBase.orderId = requestPage;
        tradeRecordBase.errorCode = pageSize;
        tradeRecordBase.message = startDate;
        tradeRecordBase.requestId = endDate;
        Logger.debug("dataStart==" + startDate + ",dataStop==" + endDate);
        tradeRecordBase.timeText = queryType;
        app.mTradeqqNet.sendRequest(funcCode, subFuncCode, tradeRecordBase);
    }

    //通过查询日期加载数据
    protected void loadByDateRange(String start, String end) {
        startDate = start;
        endDate = end;
        if (handler == null) {
            initHandler();
        }
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase tradeRecordBase = new TradeRecordBase();
        tradeRecordBase.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        tradeRecordBase.password = app.qqAccountInfo.basicInfo.tradePassword;
        tradeRecordBase.orderId = requestPage;
        tradeRecordBase.errorCode = pageSize;
        tradeRecordBase.message = start;
        tradeRecordBase.requestId = end;
        Logger.debug("dataStart==" + start + ",dataStop==" + end);
        tradeRecordBase.timeText = queryType;
        app.mTradeqqNet.sendRequest(funcCode, subFuncCode, tradeRecordBase);
    }


    /**
     * When the broker id from the ini file is 11 and the host is OptionsQueryManageActivity, the
     * range is yesterday to today, shown as yyyy年MM月dd日 but sent as yyyyMMdd; if the id is 11
     * under another host, the dates stay unset. Otherwise the dates come from the arguments.
     */
    protected void readArguments() {
        if (null != getArguments()) {
            queryType = getArguments().getString("query_type");
            if (app.getQSIDFromMIniFile() == 11) {
                if (getActivity() instanceof OptionsQueryManageActivity) {
                    OptionsQueryManageActivity mActivity = ((OptionsQueryManageActivity) getActivity());
                    mActivity.startView.setText(DateUtils.convertDateFormat(DateUtils.formatDaysAgo(1, "yyyyMMdd"), "yyyyMMdd", "yyyy年MM月dd日"));
                    mActivity.endView.setText(DateUtils.convertDateFormat(DateUtils.getTodayDate(), "yyyyMMdd", "yyyy年MM月dd日"));
                    startDate = DateUtils.formatDaysAgo(1, "yyyyMMdd");
                    endDate = DateUtils.getTodayDate();
                }
            } else {
                startDate = getArguments().getString("startdate");
                endDate = getArguments().getString("enddate");
            }
        }
    }

    private void initRefreshLabels() {
        // Pull gestures start disabled; the labels below only affect how the start and end
        // indicators read once a mode is enabled.
        pullRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
        com.sellalia.common.view.internal.LoadingLayout startLabels = pullRefreshScrollView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("松开刷新");
        startLabels.setLoadingDrawable(null);

        com.sellalia.common.view.internal.LoadingLayout endLabels = pullRefreshScrollView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载");
        endLabels.setRefreshingLabel("好嘞! 正在加载...");
        endLabels.setReleaseLabel("松开加载");
        endLabels.setLoadingDrawable(null);
    }

    /**
     * Pulling from the start restarts at record 1 and enables both directions; pulling from the
     * end advances requestPage by pageSize (1 to 21) while fewer rows are held than totalCount,
     * otherwise it shows a toast and allows only pull-from-start.
     */
    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                pullRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
                loadingMore = false;
                requestPage = 1;
                loadPage();
            } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                if (dataList.size() < totalCount) {
                    loadingMore = true;
                    requestPage = requestPage + pageSize;
                    loadPage();
                } else {
                    Toast.makeText(context, "没有更多数据", Toast.LENGTH_LONG).show();
                    pullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    pullRefreshScrollView.onRefreshComplete();
                }
            }
        }
    };

    @Override
    public void processMessage(Message msg) {
        // The loading dialog is closed for every message, whatever its code.
        dismissLoading();
        switch (msg.what) {
            // For codes 102 and 106 the table is shown and refreshed with whatever rows it already
            // holds, and any pull refresh is ended.
            case 102:
            case 106:
                bufferLayout.setVisibility(View.GONE);
                leftAdapter.notifyDataSetChanged();
                rightAdapter.notifyDataSetChanged();
                pullRefreshScrollView.onRefreshComplete();
                break;
            case 100:
                // Only replies whose arg1 equals subFuncCode and that carry a RecordTable2 are
                // applied; any other code-100 message is ignored.
                if (msg.arg1 == subFuncCode && msg.obj instanceof RecordTable2) {
                    applyResult((RecordTable2) msg.obj);
                    // 字段1831为记录总数
                    totalCount = ((RecordTable2) msg.obj).getInt(1831);
                    // Pages are the ceiling of total/pageSize, e.g. 45 records at 20 per page
                    // gives 45/20 = 2 plus 1 for the remainder of 5, so 3 pages. A total of 0
                    // leaves totalPages and both labels at their old values.
                    if (totalCount != 0) {
                        totalPages = totalCount / pageSize;
                        if (totalCount % pageSize > 0) {
                            totalPages += 1;
                        }

                        nextPageView.setText(String.format("下一页(共%d页)", totalPages));
                        lastPageView.setText(String.format("上一页(第%d页)", currentPage));
                    }
                    bufferLayout.setVisibility(View.GONE);
                    leftAdapter.notifyDataSetChanged();
                    rightAdapter.notifyDataSetChanged();
                    pullRefreshScrollView.onRefreshComplete();
                }
                break;
        }
    }

    /**
     * Does nothing once the fragment is detached; otherwise it clears the list before parsing, so
     * each reply replaces the rows rather than appending to them.
     */
    private void applyResult(RecordTable2 recorder) {
        if (getActivity() == null) {
            return;
        }
        dataList.clear();

        parseRows(recorder);
    }

    //更新ui，重置pageCount
    public void resetAndLoad(String startDate, String endDate) {
        bufferLayout.setVisibility(View.VISIBLE);
        dataList.clear();
        requestPage = 1;
        currentPage = 1;
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();

        loadByDateRange(startDate, endDate);
    }

    /**
     * Builds one QueryRow per record, taking the market from field 22 and one string per
     * configured column keyed by its field id; columns 220 and 737 then overwrite the stored
     * value.
     */
    private void parseRows(RecordTable2 recorder) {
        for (int i = 0, size = recorder.size(); i < size; i++) {
            recorder.getTailInt(i);

            QueryRow queryRow = new QueryRow();
            queryRow.market = recorder.getInt(22);
            queryRow.values.clear();
            for (int col = 0; col < columnIds.size(); col++) {
                int columnId = columnIds.get(col);
                String data = recorder.getString(columnId);

                queryRow.values.put(columnId, data);

                //操作标识
                if (columnId == 220) {
                    // Text that already names 开仓 or 平仓 is kept. Otherwise field 1998 is appended,
                    // or, when that is empty, a label chosen from field 1750: "1" gives 开仓, "2"
                    // gives 平仓, and "G" gives 合约持仓调整 with the original text dropped.
                    if (data.contains("开仓") || data.contains("平仓")) {
                        queryRow.values.put(columnId, data);
                    } else {
                        String ctrl_action = recorder.getString(1998);
                        if (TextUtils.isEmpty(ctrl_action)) {
                            String offset = recorder.getString(1750);
                            if ("1".equals(offset)) {
                                ctrl_action = "开仓";
                            } else if ("2".equals(offset)) {
                                ctrl_action = "平仓";
                            } else if ("G".equals(offset)) {
                                ctrl_action = "合约持仓调整";
                                data = "";
                            }
                        }
                        queryRow.values.put(columnId, data + ctrl_action);
                    }
                }

                //证券名称为空时
                if (columnId == 737 && (TextUtils.isEmpty(data) || TextUtils.isEmpty(data.trim()))) {
                    if (menuConfig != null && menuConfig.items.size() > 0) {
                        Iterator iterator = menuConfig.items.iterator();
                        while (iterator.hasNext()) {
                            UnderlyingItem stockInfo = (UnderlyingItem) iterator.next();
                            if (stockInfo.code.equals(recorder.getString(183))) {
                                queryRow.stockName = stockInfo.name;
                                queryRow.values.put(737, stockInfo.name);
                            }
                        }
                    }
                }
            }
            dataList.add(queryRow);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showOrderDetail(position);
        }
    };

    /**
     * Builds one "title:value" line per column and shows them in an OrderConfirmDialog titled 详情;
     * taking the row from rightAdapter works for clicks in either pane because both adapters share
     * dataList.
     */
    private void showOrderDetail(int position) {
        Bundle args = new Bundle();
        ArrayList<String> details = new ArrayList<>();
        QueryRow item = (QueryRow) rightAdapter.getItem(position);
        Map<Integer, String> rowData = item.values;
        for (int i = 0; i < columnTitles.size(); i++) {
            Integer columnKey = columnIds.get(i);
            details.add(String.format("%s:%s",columnTitles.get(columnKey),rowData.get(columnKey)));
        }

        args.putString("order_name", "详情");
        args.putStringArrayList("order_content", details);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);
        dialog.show(getFragmentManager(), QueryFragment.class.getSimpleName());
    }

    /**
     * Both buttons show the loading dialog, which processMessage closes when a reply arrives.
     */
    protected void bindPageButtons() {
        //上一页
        rootView.findViewById(R.id.tv_last_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //回到上一页
                int lastPage = currentPage - 1;
                if (lastPage >= 1) {
                    requestPage = pageSize * lastPage + 1 - 20;
                    currentPage = lastPage;
                    showLoading(getString(R.string.loading_query));
                    loadPage();
                } else if (currentPage == 1) {
                    requestPage = 1;
                    showLoading(getString(R.string.loading_query));
                    loadPage();
                }
            }
        });

        //下一页
        rootView.findViewById(R.id.tv_next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextPage = currentPage + 1;
                // Moves only while the next page is within totalPages, which stays 0 until a reply
                // reports a nonzero total; from page 2 this gives requestPage 2*20+1 = 41.
                if (nextPage <= totalPages) {
                    requestPage = currentPage * pageSize + 1;
                    currentPage = nextPage;
                    showLoading(getString(R.string.loading_query));
                    loadPage();
                }
            }
        });
    }

    /**
     * Both instances read the fragment's dataList and columnIds directly; adapterType decides
     * which columns one instance draws.
     */
    class QueryListAdapter extends BaseAdapter {
        int adapterType = 0;// 0:右 1:左

        public QueryListAdapter(int type) {
            adapterType = type;
        }

        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList == null ? null : dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Cell views are built once per recycled row (one for the left pane, columnIds.size()-1
         * for the right) and kept through the ViewHolder; right-pane cell i-1 shows column i.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            QueryRow queryRow = dataList.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
                holder.rowLayout = convertView.findViewById(R.id.ll_itme);
                switch (adapterType) {
                    case 1:
                        TextView textView1 = new TextView(context);
                        textView1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        textView1.setGravity(Gravity.CENTER);
                        textView1.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                        textView1.setTextSize(11);
                        holder.rowLayout.addView(textView1);
                        break;
                    case 0:
                        for (int i = 0; i < columnIds.size() - 1; i++) {
                            TextView textView = new TextView(context);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
                            textView.setGravity(Gravity.CENTER);
                            textView.setMaxLines(3);
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                            textView.setTextSize(11);
                            holder.rowLayout.addView(textView);
                        }
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            switch (adapterType) {
                case 1:
                    TextView textView1 = (TextView) holder.rowLayout.getChildAt(0);
                    int columnId1 = columnIds.get(0);
                    //证券名称为空时
                    if (menuConfig != null && TextUtils.isEmpty(dataList.get(position).values.get(columnId1).trim())) {
                        Iterator iterator = menuConfig.items.iterator();
                        while (iterator.hasNext()) {
                            UnderlyingItem stockInfo = (UnderlyingItem) iterator.next();
                            if (stockInfo.code.equals(dataList.get(position).stockCode)) {
                                textView1.setText(stockInfo.name);
                                break;
                            }
                        }
                    } else {
                        textView1.setText(dataList.get(position).values.get(columnId1));
                    }
                    // An icon is added only when the column is 22 or 737: market 1 or 18 gets the
                    // hu icon, 2 or 19 the sheng icon, each drawn from x = 5.
                    if (columnIds.get(0) == 22 || columnIds.get(0) == 737) {
                        if (queryRow.market == 1 || queryRow.market == 18) {
                            Drawable mBuyDrawable = getResources().getDrawable(R.mipmap.hu);
                            mBuyDrawable.setBounds(5, 0, mBuyDrawable.getMinimumWidth(), mBuyDrawable.getMinimumHeight());
                            textView1.setCompoundDrawables(mBuyDrawable, null, null, null);
                            textView1.setPadding(10, 0, 0, 0);
                        } else if (queryRow.market == 2 || queryRow.market == 19) {
                            Drawable mSellDrawable = getResources().getDrawable(R.mipmap.sheng);
                            mSellDrawable.setBounds(5, 0, mSellDrawable.getMinimumWidth(), mSellDrawable.getMinimumHeight());
                            textView1.setCompoundDrawables(mSellDrawable, null, null, null);
                            textView1.setPadding(10, 0, 0, 0);
                        }
                    }
                    break;
                case 0:
                    for (int i = 1; i < columnIds.size(); i++) {
                        TextView textView = (TextView) holder.rowLayout.getChildAt(i - 1);
                        int columnId = columnIds.get(i);
                        textView.setText(dataList.get(position).values.get(columnId));
                        if (columnIds.get(i) == 22 || columnIds.get(i) == 737) {
                            if (queryRow.market == 1 || queryRow.market == 18) {
                                Drawable mBuyDrawable = getResources().getDrawable(R.mipmap.hu);
                                mBuyDrawable.setBounds(5, 0, mBuyDrawable.getMinimumWidth(), mBuyDrawable.getMinimumHeight());
                                textView.setCompoundDrawables(mBuyDrawable, null, null, null);
                            } else if (queryRow.market == 2 || queryRow.market == 19) {
                                Drawable mSellDrawable = getResources().getDrawable(R.mipmap.sheng);
                                mSellDrawable.setBounds(5, 0, mSellDrawable.getMinimumWidth(), mSellDrawable.getMinimumHeight());
                                textView.setCompoundDrawables(mSellDrawable, null, null, null);
                            }
                        }
                    }
                    break;
            }
            return convertView;
        }

        /**
         * rowLayout is the row container whose children are the cell TextViews in column order.
         */
        class ViewHolder {
            LinearLayout rowLayout;
        }
    }

}
