/*
 * Shows a paged, two-pane table of trade history records whose columns, titles and request
 * function ids come from the trade config section named by the "query_type" argument. initData
 * reads the arguments, builds the column list and header, attaches both adapters and sends the
 * first request; responses return through processMessage, which refills the shared rows list that
 * both adapters read. The page buttons, a date query from the host activity and pull-to-refresh
 * all change startIndex and currentPage before re-requesting. The first column sits in a fixed
 * left list and the rest scroll horizontally together with the header.
 */
package com.sellalia.options.fragment;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.ScrollListView;
import com.sellalia.common.view.internal.LoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.stock.activity.StockHistoryQueryActivity;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史查询Fragment
 */

public class HistoryQueryFragment extends BaseFragment implements StockHistoryQueryActivity.QueryListener {

    protected ScrollListView leftList;
    protected ScrollListView rightList;
    protected ResultAdapter leftAdapter;
    protected ResultAdapter rightAdapter;
    protected MLinkageHScrollView titleScroll;
    protected MLinkageHScrollView contentScroll;
    protected PullToRefreshScrollView pullRefreshScrollView;
    protected LinearLayout titleLayout;
    protected TextView titleView;
    protected RelativeLayout bufferLayout;
    private TextView lastPageText;
    private TextView nextPageText;

    /**
     * Shared by both adapters, so the left and right lists always have the same row count and stay
     * aligned row by row; each response replaces its contents.
     */
    protected List<QueryRow> rows = new ArrayList<>();
    /**
     * Column ids in config order; index 0 feeds the left list and title, the rest feed the right
     * list and extra header cells.
     */
    protected List<Integer> columnIds = new ArrayList<>();
    private SparseArray<String> titleMap;
    private int leftFuncId = 0;
    private int rightFuncId = 0;
    private String queryType = "";
    private int pageSize = 10;
    /**
     * One-based index of the first record requested; page n starts at (n - 1) * pageSize + 1, so
     * page 3 with size 10 starts at 21.
     */
    private int startIndex = 1;
    private boolean loadingMore = false;
    private int currentPage = 1; //当前页
    private int totalPages; //总页数
    private int totalRecords;   //总记录数

    private String beginDate;
    private String endDate;

    private int dividerColor;
    private int textColor;

    public static HistoryQueryFragment newInstance(Bundle bundle) {
        HistoryQueryFragment fragment = new HistoryQueryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_item_mlistview_base_orderquery2;
    }

    @Override
    public void initViews() {
        leftList = (ScrollListView) rootView.findViewById(R.id.lv_Left);
        rightList = (ScrollListView) rootView.findViewById(R.id.lv_right);
        titleScroll = (MLinkageHScrollView) rootView.findViewById(R.id.lhsv_title);
        contentScroll = (MLinkageHScrollView) rootView.findViewById(R.id.lhsv_Content);
        pullRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.contentScrollView);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.ll_title);
        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);
        lastPageText = (TextView) rootView.findViewById(R.id.tv_last_page);
        nextPageText = (TextView) rootView.findViewById(R.id.tv_next_page);
        // Linking the two scroll views both ways keeps header cells and data cells horizontally in
        // step whichever one the user drags.
        titleScroll.setLinkageScrollView(contentScroll);
        contentScroll.setLinkageScrollView(titleScroll);
        pullRefreshScrollView.setOnRefreshListener(refreshListener);

        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
        textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);

        bindPageButtons();
    }

    @Override
    public void initData() {
        // Registering here lets the host activity call onQuery when the user picks a date range.
        if (getActivity() instanceof StockHistoryQueryActivity) {
            ((StockHistoryQueryActivity) getActivity()).setQueryListener(this);
        }
        // Must run before loadColumns and loadPage, which read queryType and the dates set here.
        readArguments();
        loadColumns(queryType);

        // Type 1 renders only the first column, type 0 renders the others.
        leftAdapter = new ResultAdapter(1);
        rightAdapter = new ResultAdapter(0);
        leftList.setAdapter(leftAdapter);
        rightList.setAdapter(rightAdapter);

        // Adapters are attached before the first request so the response handler can notify them.
        loadPage();
        initRefresh();
    }

    /**
     * Each config entry "c1" to "cN" is comma-separated: field 1 is the title and field 3 holds
     * the column id before its first ':'. For cn = 3 the keys c1, c2, c3 are read. columnIds is
     * appended to, not cleared, so this runs once per initData; a repeated id overwrites its title
     * in titleMap but is listed twice in columnIds.
     */
    private void loadColumns(String type) {
        iniConfig = app.getTradeCfg();
        titleMap = new SparseArray<>();
        //标题
        int cn = iniConfig.getInt(type, "cn", 0);
        // func1 holds two comma-separated function ids used for the request; processMessage
        // accepts a result only when its arg1 equals the second.
        String func1 = iniConfig.getString(type, "func1", "");
        leftFuncId = QuoteUtils.getIntField(func1, 1, ',');
        rightFuncId = QuoteUtils.getIntField(func1, 2, ',');
        for (int i = 0; i < cn; i++) {
            String colKey = "c" + (i + 1);
            String colCfgStr = iniConfig.getString(type, colKey, "");
            String colTitle = QuoteUtils.getField(colCfgStr, 1, ',');
            String colType = QuoteUtils.getField(colCfgStr, 3, ',');
            int columnId = QuoteUtils.getIntField(colType, 1, ':');
            columnIds.add(columnId);
            titleMap.put(columnId, colTitle);
        }
        // The first title goes into the fixed title view above the left list; each later title
        // becomes a third-of-screen cell so it lines up with the data cells built by the type 0
        // adapter.
        for (int i = 0; i < columnIds.size(); i++) {
            if (i == 0) {
                titleView.setText(titleMap.get(columnIds.get(i)));
                titleView.setTextColor(textColor);
                titleView.setBackgroundColor(dividerColor);
                titleView.setTextSize(14);
            } else {
                TextView textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(titleMap.get(columnIds.get(i)));
                textView.setPadding(0, 15, 0, 15);
                textView.setTextSize(14);
                textView.setTextColor(textColor);
                textView.setBackgroundColor(dividerColor);
                titleLayout.addView(textView);
            }
        }
    }

    /**
     * Points the shared trade connection's handler at this fragment so the reply arrives in
     * processMessage, then asks for pageSize records from startIndex within the stored dates.
     */
    protected void loadPage() {
        app.mTradegpNet.setHandler(handler);
        StockItem stockItem = new StockItem();
        stockItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        stockItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        stockItem.startIndex = startIndex;
        stockItem.count = pageSize;
        stockItem.startDate = beginDate;
        stockItem.endDate = endDate;
        stockItem.queryType = queryType;
        TradeRequests.queryHistory(app.mTradegpNet, stockItem, leftFuncId, rightFuncId);
    }

    /**
     * Stores the dates first so later page and refresh requests reuse this range.
     */
    protected void requestByDate(String beginDate, String endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        app.mTradegpNet.setHandler(handler);
        StockItem stockItem = new StockItem();
        stockItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        stockItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        stockItem.startIndex = startIndex; //开始下标
        stockItem.count = pageSize;  //查询条数
        stockItem.startDate = beginDate;
        stockItem.endDate = endDate;
        stockItem.queryType = queryType;
        TradeRequests.queryHistory(app.mTradegpNet, stockItem, leftFuncId, rightFuncId);
    }

    protected void readArguments() {
        if (getArguments() != null) {
            queryType = getArguments().getString("query_type");
            beginDate = getArguments().getString("startdate");
            endDate = getArguments().getString("enddate");
        }
    }

    private void initRefresh() {
        // Starts disabled; the pull modes are set only inside the refresh listener.
        pullRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
        LoadingLayout startLabels = pullRefreshScrollView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("松开刷新");
        startLabels.setLoadingDrawable(null);

        LoadingLayout endLabels = pullRefreshScrollView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载");
        endLabels.setRefreshingLabel("好嘞! 正在加载...");
        endLabels.setReleaseLabel("松开加载");
        endLabels.setLoadingDrawable(null);
    }

    /**
     * Pulling from the start reloads from the first record and enables both directions. Pulling
     * from the end advances startIndex by one page while fewer rows are held than totalRecords;
     * otherwise it shows a toast and limits pulling to the start.
     */
    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                pullRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
                loadingMore = false;
                startIndex = 1;
                loadPage();
            } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                if (rows.size() < totalRecords) {
                    loadingMore = true;
                    startIndex += pageSize;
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
        // Any reply ends the loading indicator, including ones ignored below.
        dismissLoading();
        switch (msg.what) {
            case 100:
                // Only the reply for rightFuncId carrying a RecordTable2 is shown.
                if (msg.arg1 == rightFuncId && msg.obj instanceof RecordTable2) {
                    fillRows(((RecordTable2) msg.obj));
                    //总记录数
                    totalRecords = ((RecordTable2) msg.obj).getInt(1831);
                    // totalPages rounds up: 23 records at size 10 give 23 % 10 = 3 > 0, so 2 + 1 =
                    // 3 pages; 20 records give exactly 2. With 0 records the old page count and
                    // button text stay.
                    if (totalRecords != 0) {
                        //设置总页数
                        totalPages = totalRecords % pageSize > 0 ? totalRecords / pageSize + 1 : totalRecords / pageSize;
                        //设置分页按钮文字
                        nextPageText.setText(String.format("下一页(共%d页)", totalPages));
                        lastPageText.setText(String.format("上一页(第%d页)", currentPage));
                    }
                    bufferLayout.setVisibility(View.GONE);
                    leftAdapter.notifyDataSetChanged();
                    rightAdapter.notifyDataSetChanged();
                    pullRefreshScrollView.onRefreshComplete();
                }
                break;
            // These replies just clear the buffer view and end the refresh, leaving rows as they
            // are.
            case 102:
            case 106:
                bufferLayout.setVisibility(View.GONE);
                leftAdapter.notifyDataSetChanged();
                rightAdapter.notifyDataSetChanged();
                pullRefreshScrollView.onRefreshComplete();
                break;
        }
    }

    private void fillRows(RecordTable2 recordTable) {
        // Skips filling once the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        rows.clear();
        int size = recordTable.size();
        for (int i = 0; i < size; i++) {
            // The row index is passed only to getTailInt; getString below receives just the column
            // id.
            recordTable.getTailInt(i);
            QueryRow row = new QueryRow();
            row.values.clear();
            for (int k = 0; k < columnIds.size(); k++) {
                int colId = columnIds.get(k);
                // Values are keyed by column id, so the adapters look them up with the same ids
                // from columnIds.
                row.values.put(colId, recordTable.getString(colId));
            }
            rows.add(row);
        }
    }

    /**
     * 查询
     *
     * @param beginDate 查询开始日期
     * @param endDate   查询结束日期
     */
    @Override
    public void onQuery(String beginDate, String endDate) {
        // Clearing rows and notifying both adapters empties the table while the new date range
        // loads.
        bufferLayout.setVisibility(View.VISIBLE);
        rows.clear();
        startIndex = 1; //点击查询后开始下标重置为1
        currentPage = 1;//设置当前页为1
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
        requestByDate(beginDate, endDate);
    }

    /**
     * 分页按钮事件监听
     */
    protected void bindPageButtons() {
        rootView.findViewById(R.id.tv_last_page).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On page 1 prevPage is 0, so the else branch reloads page 1 from index 1.
                        int prevPage = currentPage - 1;
                        if (prevPage >= 1) {
                            // Start index of prevPage, e.g. page 2 with page size 10 gives 11.
                            startIndex = prevPage * pageSize + 1 - pageSize; //前一页查询起始下标
                            currentPage = prevPage;
                            showLoading(getString(R.string.loading_query));
                            loadPage();
                        } else if (currentPage == 1) {
                            startIndex = 1;
                            showLoading(getString(R.string.loading_query));
                            loadPage();
                        }
                    }
                });

        rootView.findViewById(R.id.tv_next_page).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Moves forward only while another page exists; before any reply with
                        // records totalPages is 0, so this does nothing. Page 1 at size 10 sets
                        // startIndex to 1 * 10 + 1 = 11.
                        int nextPage = currentPage + 1;
                        if (nextPage <= totalPages) {
                            startIndex = currentPage * pageSize + 1; //下一页查询起始下标
                            currentPage = nextPage;
                            showLoading(getString(R.string.loading_query));
                            loadPage();

                        }
                    }
                });
    }

    /**
     * One adapter class serves both panes: type 1 shows column 0 at full width, type 0 shows
     * columns 1 onward as third-of-screen cells.
     */
    class ResultAdapter extends BaseAdapter {

        int type = 0;

        public ResultAdapter(int type) {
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
            // Child TextViews are created only when a new row view is inflated; recycled views
            // keep theirs, so the child count depends on columnIds staying fixed.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_item_mlistview_query, parent, false);
                holder.container = (LinearLayout) convertView
                        .findViewById(R.id.ll_itme);

                switch (type) {
                    case 0:
                        // One cell per column except the first, which belongs to the left list.
                        for (int i = 0; i < columnIds.size() - 1; i++) {
                            TextView textView = new TextView(context);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(
                                    screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT));
                            textView.setGravity(Gravity.CENTER);
                            textView.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                            textView.setTextSize(11);
                            holder.container.addView(textView);
                        }
                        break;
                    case 1:
                        TextView tv = new TextView(context);
                        tv.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                        tv.setTextSize(11);
                        holder.container.addView(tv);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            switch (type) {
                case 0:
                    // Child i - 1 holds column i, because column 0 has no cell in this pane.
                    for (int i = 1; i < columnIds.size(); i++) {
                        TextView textView = (TextView) holder.container.getChildAt(i - 1);
                        int colId = columnIds.get(i);
                        textView.setText(rows.get(position).values.get(colId));
                    }
                    break;

                case 1:
                    TextView textView = (TextView) holder.container.getChildAt(0);
                    int colId = columnIds.get(0);
                    textView.setText(rows.get(position).values.get(colId));
                    break;
            }

            return convertView;
        }

        class ViewHolder {
            LinearLayout container;
        }
    }

}
