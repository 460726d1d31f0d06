/*
 * Shows a two-pane query table: the first configured column sits in a fixed left list, and the
 * remaining columns sit in a right list that scrolls sideways together with the header row.
 * initData reads the query type and dates from the arguments and builds the columns from the trade
 * configuration section for that type. It then sends a request through the app's trade network
 * object with this fragment's handler. Replies reach processMessage, which replaces or extends
 * dataList depending on loadingMore, and both ColumnAdapters render from that one shared list,
 * keyed by column id. Pull gestures set loadingMore and re-request using the offset kept in
 * dataOffset.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.text.TextUtils;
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

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.ScrollListView;
import com.sellalia.common.view.internal.LoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询界面
 * （共用界面 左边是满列表 右边是满列表滑动）
 */
public class QueryNewFragment extends BaseFragment {

    protected TextView titleTextView;
    protected LinearLayout titleLayout;
    protected RelativeLayout bufferLayout;

    protected PullToRefreshScrollView refreshScrollView;
    protected ScrollListView leftListView, rightListView;
    protected ColumnAdapter leftAdapter, rightAdapter;

    protected MLinkageHScrollView titleScrollView, contentLinkageScrollView; //表头滚动
    /**
     * Column ids in configuration order: index 0 feeds the left pane and titleTextView, and every
     * later index feeds one right-pane cell and one header view; initColumns appends to this list
     * without clearing it.
     */
    protected List<Integer> columnIds = new ArrayList<>();
    /**
     * Column id to header text, rebuilt in initColumns; a duplicate id keeps only its last title
     * while columnIds keeps both entries.
     */
    private SparseArray<String> columnTitles;
    /**
     * Rows shared by both adapters: fillData clears and refills this list, and appendData adds to
     * its end.
     */
    protected List<QueryRow> dataList = new ArrayList<QueryRow>(); //数据
    /**
     * funcId and subFuncId are fields 1 and 2 of the section's comma-separated "func" entry;
     * subFuncId is also compared with msg.arg1 to accept replies.
     */
    private int funcId = 0; //一级功能号
    private int subFuncId = 0; //二级功能号
    private String queryType = ""; // 查询类型(发送请求需要的参数之一)
    private String startDate;
    private String endDate;
    /**
     * No assignment in this class changes pageCount from 0, so the first request in initData asks
     * for count 0.
     */
    private int pageCount = 0; //刷新数据的每页个数
    /**
     * Grows only in appendData, by the number of rows each appended reply carries.
     */
    private int dataOffset = 0; //数据偏移量
    /**
     * Set by the refresh listener so that processMessage knows whether a reply replaces rows
     * (false) or appends them (true).
     */
    private boolean loadingMore = false;
    private int dividerColor;
    /**
     * Source of names looked up by code when a row's first column is blank; it may be null, which
     * getView checks.
     */
    private StockList menuConfig = null;

    @Override
    public int getLayoutId() {
        return R.layout.ql_item_mlistview_base_orderquery2;
    }

    @Override
    public void initViews() {
        leftListView = (ScrollListView) rootView.findViewById(R.id.lv_Left);
        rightListView = (ScrollListView) rootView.findViewById(R.id.lv_right);

        titleScrollView = (MLinkageHScrollView) rootView.findViewById(R.id.lhsv_title);
        contentLinkageScrollView = (MLinkageHScrollView) rootView.findViewById(R.id.lhsv_Content);
        refreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.contentScrollView);
        titleTextView = (TextView) rootView.findViewById(R.id.tv_title);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.ll_title);
        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);

        // Linking both ways makes a horizontal scroll of either the header or the content move the
        // other, so the header cells stay over their data columns.
        titleScrollView.setLinkageScrollView(contentLinkageScrollView);
        contentLinkageScrollView.setLinkageScrollView(titleScrollView);

        refreshScrollView.setOnRefreshListener(refreshListener);
        // Used as the background of every header cell built in initColumns.
        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
    }
    @Override
    public void initData() {
        readArguments();
        // initColumns reads queryType, so readArguments must run first to load it from the
        // arguments.
        initColumns(queryType);
        // Argument 1 builds the single full-width cell of the left pane, and argument 0 builds the
        // right pane's cells; see getView.
        leftAdapter = new ColumnAdapter(1);
        rightAdapter = new ColumnAdapter(0);
        leftListView.setAdapter(leftAdapter);
        rightListView.setAdapter(rightAdapter);
        // The in-memory menu is used when it has items; otherwise the copy stored as JSON under
        // "txbj_menu" is parsed.
        if(app.mTMenu.items.size()<=0){
            menuConfig = new Gson().fromJson(app.spUtils.getString("txbj_menu"),StockList.class);
        }else{
            menuConfig = app.mTMenu;
        }
        // The first load always starts at offset 0 and replaces the list, because loadingMore is
        // still false.
        requestData(0, pageCount);
        setupRefresh();
    }

    private void initColumns(String category) {
        iniConfig = app.getTradeCfg();
        columnTitles = new SparseArray<>();
        String func1 = iniConfig.getString(category, "func1", "");
        // When the section has a "func1" entry, the columns come from another section instead. Its
        // name is "f_" followed by the integer in field 1 (space-separated) of field 2
        // (comma-separated) of func1.
        category = TextUtils.isEmpty(func1) ? category : "f_" + QuoteUtils.getIntField(QuoteUtils.getField(func1, 2, ','), 1, ' ');
        // "cn" gives the number of column keys to read, c1 through c<cn>; a missing or zero cn
        // leaves no columns, and the header stays empty.
        int columnCount = iniConfig.getInt(category, "cn", 0);
        String func = iniConfig.getString(category, "func", "");
        String c_title = iniConfig.getString(category, "c_title", "");
        funcId = QuoteUtils.getIntField(func, 1, ',');
        subFuncId = QuoteUtils.getIntField(func, 2, ',');
        // The section's c_title becomes the page title only when the host is
        // OptionsQueryManageActivity.
        if (getActivity() instanceof OptionsQueryManageActivity) {
            OptionsQueryManageActivity activity = (OptionsQueryManageActivity) getActivity();
            activity.titleView.setText(c_title);
        }
        LinearLayout.LayoutParams params;
        for (int i = 0; i < columnCount; i++) {
            String columnKey = "c" + (i + 1);
            // In each column entry, field 1 (comma-separated) is the header text, and the first
            // colon-separated integer of field 3 is the column id used to key row values.
            String column = iniConfig.getString(category, columnKey, "");
            String titleStr = QuoteUtils.getField(column, 1, ',');
            int columnId = QuoteUtils.getIntField(QuoteUtils.getField(column, 3, ','), 1, ':');
            columnIds.add(columnId);
            columnTitles.put(columnId, titleStr);
        }
        for (int i = 0; i < columnIds.size(); i++) {
            // Column 0 is written into the fixed titleTextView. Each later column gets a new
            // header view screenWidth/5 wide, the same width getView gives right-pane cells, so
            // headers line up with the data (e.g. screenWidth 1080 gives 216 px per column).
            if (i == 0) {
                titleTextView.setText(columnTitles.get(columnIds.get(i)));
                titleTextView.setTextColor(getResources().getColor(R.color.text_gray));
                titleTextView.setBackgroundColor(dividerColor);
                titleTextView.setTextSize(14);
            } else {
                TextView tv = new TextView(context);
                params = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER);
                tv.setText(columnTitles.get(columnIds.get(i)));
                tv.setTextColor(getResources().getColor(R.color.text_gray));
                tv.setPadding(0,15,0,15);
                tv.setTextSize(14);
                tv.setBackgroundColor(dividerColor);
                titleLayout.addView(tv);
            }
        }
    }

    protected void requestData(int start, int count) {
        // The handler is set before sending so that the reply is delivered to this fragment's
        // processMessage.
        app.mTradeqqNet.setHandler(handler);

        TradeRecordBase base = new TradeRecordBase();
        base.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        base.password = app.qqAccountInfo.basicInfo.tradePassword;
        // The request carries its paging and filter values in reused fields: the start offset in
        // orderId, the count in errorCode, the dates in message and requestId, and the query type
        // in timeText.
        base.orderId = start;
        base.errorCode = count;
        base.message = startDate;
        base.requestId = endDate;

        Logger.info("dataStart==" + startDate + ",dataStop==" + endDate);
        base.timeText = queryType;

        app.mTradeqqNet.sendRequest(funcId, subFuncId, base);
    }

    protected void readArguments() {
        // Without arguments, queryType stays "" and both dates stay null, and the request is still
        // sent with those values.
        if (getArguments() != null) {
            queryType = getArguments().getString("query_type");
            startDate = getArguments().getString("startdate");
            endDate = getArguments().getString("enddate");
        }
    }

    PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // Pulling from the top clears loadingMore, so the reply replaces the list, and
            // re-requests from offset 0 with count dataOffset. Pulling from the bottom sets
            // loadingMore, so the reply is appended, and requests from dataOffset; e.g. dataOffset
            // 20 and pageCount 0 call requestData(20, 20).
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                loadingMore = false;
                requestData(0, dataOffset);
            } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                loadingMore = true;
                requestData(dataOffset, dataOffset + pageCount);
            }
        }
    };

    private void setupRefresh() {
        // Only the top pull is enabled here; the footer labels take effect only if the mode is
        // later changed to include the bottom.
        refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        LoadingLayout headLoadingLayout = refreshScrollView.getLoadingLayoutProxy(true, false);
        headLoadingLayout.setPullLabel("下拉刷新");
        headLoadingLayout.setRefreshingLabel("正在刷新...");
        headLoadingLayout.setReleaseLabel("松开刷新");
        headLoadingLayout.setLoadingDrawable(null);

        LoadingLayout footLoadingLayout = refreshScrollView.getLoadingLayoutProxy(false, true);
        footLoadingLayout.setPullLabel("上拉加载");
        footLoadingLayout.setRefreshingLabel("好嘞! 正在加载...");
        footLoadingLayout.setReleaseLabel("松开加载");
        footLoadingLayout.setLoadingDrawable(null);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            // Only a what-100 reply whose arg1 matches subFuncId and whose object is a
            // RecordTable2 changes the data; after that the loading overlay is hidden, both panes
            // redraw and the pull animation ends.
            case 100:
                if (msg.arg1 == subFuncId) {
                    if (msg.obj instanceof RecordTable2) {
                        if (loadingMore) {
                            appendData((RecordTable2) msg.obj);
                        } else {
                            fillData((RecordTable2) msg.obj);
                        }
                        bufferLayout.setVisibility(View.GONE);
                        leftAdapter.notifyDataSetChanged();
                        rightAdapter.notifyDataSetChanged();
                        refreshScrollView.onRefreshComplete();
                    }
                }
                break;
            case 102:
            // For what 102 or 106, the overlay is hidden and the refresh ends without touching
            // dataList, so the previous rows stay on screen.
            case 106:
                bufferLayout.setVisibility(View.GONE);
                leftAdapter.notifyDataSetChanged();
                rightAdapter.notifyDataSetChanged();
                refreshScrollView.onRefreshComplete();
                break;
        }
    }

    private void fillData(RecordTable2 result) {
        // A reply arriving after the fragment is detached is dropped, and the existing rows are
        // kept.
        if (getActivity() == null) return;
        dataList.clear();
        int count = result.size();
        for (int i = 0; i < count; i++) {
            // getTailInt is called with each row index before any getString, and its return value
            // is not used; the getString calls take only a column id.
            result.getTailInt(i);
            QueryRow bean = new QueryRow();
            bean.values.clear();
            for (int j = 0; j < columnIds.size(); j++) {
                int columnId = columnIds.get(j);
                // Column 30 has column 33's string appended to it unless queryType contains "行权";
                // every other column is copied as is.
                if (columnId == 30 && !queryType.contains("行权")) {
                    bean.values.put(columnId, result.getString(columnId) + result.getString(33));
                } else {
                    bean.values.put(columnId, result.getString(columnId));
                }
            }
            // Column 27 is kept as the row code, which the left pane uses to look up a name when
            // column 0 is blank.
            bean.code = result.getString(27);

            dataList.add(bean);
        }
    }

    private void appendData(RecordTable2 result) {
        if (getActivity() == null) return;
        int count = result.size();
        // An empty page shows a toast and sets the mode back to top-only, so no further bottom
        // loads can start. Otherwise dataOffset grows by the page size, e.g. 20 then 15 gives 35.
        if (count == 0) {
            Toast.makeText(context, "没有更多数据", Toast.LENGTH_LONG).show();
            refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            dataOffset += count;
            for (int i = 0; i < count; i++) {
                result.getTailInt(i);
                QueryRow bean = new QueryRow();
                bean.values.clear();
                for (int j = 0; j < columnIds.size(); j++) {
                    int columnId = columnIds.get(j);
                    if (columnId == 30 && !queryType.contains("行权")) {
                        bean.values.put(columnId, result.getString(columnId) + result.getString(33));
                    } else {
                        bean.values.put(columnId, result.getString(columnId));
                    }
                }
                bean.code = result.getString(27);

                dataList.add(bean);
            }
        }
    }

    /**
     * 满列表适配器
     */
    class ColumnAdapter extends BaseAdapter {
        /**
         * Selects the pane: 0 is the right pane with columns 1 and up, 1 is the left pane with
         * column 0 only.
         */
        int viewType;

        /**
         * @param type 0:右表 1:左表
         */
        public ColumnAdapter(int type) {
            viewType = type;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_itme);
                // Cell views are built only when a row view is first inflated: the right pane gets
                // columnIds.size() - 1 cells of width screenWidth/5, and the left pane gets one
                // full-width cell. Recycled rows reuse these children by index.
                switch (viewType) {
                    case 0:
                        for (int i = 0; i < columnIds.size() - 1; i++) {
                            TextView textView = new TextView(context);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                            textView.setLayoutParams(params);
                            textView.setGravity(Gravity.CENTER);
                            textView.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                            holder.itemLayout.addView(textView);
                        }
                        break;
                    case 1: {
                        TextView textView = new TextView(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        textView.setLayoutParams(params);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main));
                        holder.itemLayout.addView(textView);
                        break;
                    }
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            switch (viewType) {
                case 0:
                    // Right-pane child i-1 shows column i, because column 0 lives in the left
                    // pane.
                    for (int i = 1; i < columnIds.size(); i++) {
                        TextView textView = (TextView) holder.itemLayout.getChildAt(i - 1);
                        int columnId = columnIds.get(i);
                        textView.setText(dataList.get(position).values.get(columnId));
                    }
                    break;
                case 1: {
                    TextView textView = (TextView) holder.itemLayout.getChildAt(0);
                    int columnId = columnIds.get(0);
                    // 名称为空时，按代码从菜单中查找名称
                    if (menuConfig != null && TextUtils.isEmpty(dataList.get(position).values.get(columnId).trim())) {
                        // When no menu item matches the code, no text is set, so a recycled cell
                        // keeps the text from its previous row.
                        for (UnderlyingItem stockOrder : menuConfig.items) {
                            if (stockOrder.code.equals(dataList.get(position).code)) {
                                textView.setText(stockOrder.name);
                                break;
                            }
                        }
                    } else {
                        textView.setText(dataList.get(position).values.get(columnId));
                    }
                    break;
                }
            }
            return convertView;
        }

        class ViewHolder {
            LinearLayout itemLayout;
        }
    }
}
