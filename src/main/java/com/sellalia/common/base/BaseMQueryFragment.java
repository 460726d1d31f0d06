/*
 * Base for a query screen whose table layout comes from the trade config. The first column sits in
 * a fixed left list and the other columns in a right list, and the title and content horizontal
 * scroll views are linked to each other. initData lets the subclass run prepareConfig, then
 * follows the section named by tradeKey to an f_<n> section. It parses that section's column
 * entries into columnIds and columnNames, builds the header, attaches one ColumnAdapter per side
 * and calls sendQuery. A reply with what 100 and arg1 equal to the configured column count is
 * parsed into rows, both lists refresh and the pull-to-refresh spinner stops; pulling down calls
 * sendQuery again.
 */
package com.sellalia.common.base;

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

import com.lz.zs.R;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.RiskTipHelper;
import com.sellalia.common.view.ScrollListView;
import com.sellalia.common.view.internal.ILoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.options.activity.OptionsQueryManageActivity;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMQueryFragment extends BaseFragment {

    protected List<QueryRow> rows = new ArrayList<>();
    protected List<Integer> columnIds = new ArrayList<>();
    /**
     * Maps a column id to its header title; filled while the config is parsed.
     */
    private SparseArray<String> columnNames;//所有列名
    private int firstColumnWidth = 0;
    /**
     * Second number of the f_<n> func entry; processMessage parses a result table only when its
     * arg1 equals this.
     */
    private int columnCount = 0;
    /**
     * Static, so one value is shared by every instance of every subclass; initData reads it right
     * after prepareConfig.
     */
    protected static String tradeKey = "";

    protected ScrollListView leftList;
    protected ScrollListView rightList;
    protected MLinkageHScrollView leftScroll;
    protected MLinkageHScrollView rightScroll;
    protected PullToRefreshScrollView refreshScroll;
    protected TextView titleView;
    protected LinearLayout titleLayout;
    protected RelativeLayout bufferLayout;
    protected ColumnAdapter leftAdapter;
    protected ColumnAdapter rightAdapter;

    @Override
    public void initViews() {
        leftList = (ScrollListView) rootView.findViewById(R.id.lv_Left);
        rightList = (ScrollListView) rootView.findViewById(R.id.lv_right);
        leftScroll = (MLinkageHScrollView) rootView.findViewById(R.id.lhsv_title);
        rightScroll = (MLinkageHScrollView) rootView.findViewById(R.id.lhsv_Content);
        refreshScroll = (PullToRefreshScrollView) rootView.findViewById(R.id.contentScrollView);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.ll_title);
        bufferLayout = (RelativeLayout) rootView.findViewById(R.id.rl_buffer);
        // Each horizontal scroll view is given the other, so scrolling the header or the content
        // moves both.
        leftScroll.setLinkageScrollView(rightScroll);
        rightScroll.setLinkageScrollView(leftScroll);

        refreshScroll.setOnRefreshListener(refreshListener);
    }

    /**
     * 配置文件的处理
     */
    protected abstract void prepareConfig();

    @Override
    public void initData() {
        // Loaded before prepareConfig runs, so the subclass already has the trade config there.
        iniConfig = app.getTradeCfg();

        columnNames = new SparseArray<>();
        // Runs before tradeKey is read below, so a tradeKey set here decides which section is
        // used.
        prepareConfig();
        String funcNumStr = iniConfig.getString(tradeKey, "func1", "");
        String funcField = QuoteUtils.getField(funcNumStr, 2, ',');
        int funcNum = QuoteUtils.getIntField(funcField, 1, ' ');
        // The section name is built from an integer inside the func1 entry: take the field at
        // index 2 split on ',', then the integer at index 1 of that field split on ' '. An integer
        // of 7 gives f_7.
        String fKey = "f_" + funcNum;
        //有效列数
        int columnNum = iniConfig.getInt(fKey, "cn", 0);
        String fun = iniConfig.getString(fKey, "func", "");
        String titleName = iniConfig.getString(fKey, "c_title", "");
        firstColumnWidth = QuoteUtils.getIntField(fun, 1, ',');
        columnCount = QuoteUtils.getIntField(fun, 2, ',');
        if (getActivity() instanceof OptionsQueryManageActivity) {
            ((OptionsQueryManageActivity) getActivity()).titleView.setText(titleName);
        }
        //逐列解析
        for (int i = 0; i < columnNum; i++) {
            // Entries are named c1 up to c<cn>, so the default cn of 0 reads none.
            String cInfo = iniConfig.getString(fKey, "c" + (i + 1), "");
            String title = QuoteUtils.getField(cInfo, 1, ',');
            String rowIndexStr = QuoteUtils.getField(cInfo, 3, ',');
            // The column id is the integer at index 1 of field 3 split on ':'. Ids enter columnIds
            // in config order; if two entries share an id, both stay in columnIds but columnNames
            // keeps only the later title.
            int rowIndex = QuoteUtils.getIntField(rowIndexStr, 1, ':');
            columnIds.add(rowIndex);
            columnNames.put(rowIndex, title);
        }

        //设置表头
        for (int i = 0; i < columnIds.size(); i++) {
            // The first column's title fills the fixed left header, and every later column gets
            // its own header cell in titleLayout.
            if (i == 0) {
                titleView.setText(columnNames.get(columnIds.get(i)));
                titleView.setTextColor(getResources().getColor(R.color.text_gray));
                titleView.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                titleView.setTextSize(14);
            } else {
                TextView textView = new TextView(context);
                // A fifth of the screen width, the same width the right-side cells use, so headers
                // line up with their cells; e.g. 216 px on a 1080 px wide screen.
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(columnNames.get(columnIds.get(i)));
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setPadding(0, 15, 0, 15);
                textView.setTextSize(14);
                textView.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                titleLayout.addView(textView);
            }

        }

        // Mode 1 renders only the first column on the left; mode 0 renders every later column on
        // the right.
        leftAdapter = new ColumnAdapter(1);
        rightAdapter = new ColumnAdapter(0);
        leftList.setAdapter(leftAdapter);
        rightList.setAdapter(rightAdapter);

        // Sent after both adapters exist, because the reply handler notifies them.
        sendQuery();

        setupRefresh();
    }

    protected abstract void sendQuery();

    private void setupRefresh() {
        //设置下拉刷新
        refreshScroll.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        //刷新UI
        ILoadingLayout startLabels = refreshScroll.getLoadingLayoutProxy(true, false);
        // The proxy was requested for the start labels only, matching the pull-from-start mode set
        // above.
        startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("松开刷新");// 下来达到一定距离时，显示的提示
        startLabels.setLoadingDrawable(null);//隐藏刷新动画

    }

    @Override
    public void processMessage(Message msg) {
        // what 100 carries a result table; what 102 only ends the loading state and keeps the rows
        // already shown.
        switch (msg.what) {
            case 100:
                // A table whose arg1 differs from columnCount is not parsed, and the loading view
                // and spinner are left as they were.
                if (msg.arg1 == columnCount && msg.obj instanceof RecordTable) {
                    fillRows((RecordTable) msg.obj);
                    bufferLayout.setVisibility(View.GONE);
                    leftAdapter.notifyDataSetChanged();
                    rightAdapter.notifyDataSetChanged();
                    refreshScroll.onRefreshComplete();
                }
                break;
            case 102:
                bufferLayout.setVisibility(View.GONE);
                leftAdapter.notifyDataSetChanged();
                rightAdapter.notifyDataSetChanged();
                refreshScroll.onRefreshComplete();
                break;
        }
        // Checked after the switch whatever the what value, so a risk-tip RecordTable is handled
        // in any message.
        if (msg.arg1 == 243 && msg.obj != null) {
            if (msg.obj instanceof RecordTable) {
                RiskTipHelper.getInstance().showRiskTip(getActivity(), (RecordTable) msg.obj);
            }
        }
    }

    //解析查询结果，封装为行数据
    private void fillRows(RecordTable recordTable) {
        // When the fragment is detached the reply is dropped and rows keep their old contents.
        if (getActivity() == null) {
            return;
        }
        // Old rows are cleared first, so an empty table leaves both lists empty.
        rows.clear();
        int rowCount = recordTable.size();
        for (int i = 0; i < rowCount; i++) {
            // Called with each row index before that row's cells are read; getString below
            // receives only a column id.
            recordTable.getTailInt(i);
            QueryRow row = new QueryRow();
            //每次解析的数据体
            row.values.clear();
            // Only the configured column ids are read, and each value is stored under its id.
            for (int j = 0; j < columnIds.size(); j++) {
                int columnId = columnIds.get(j);
                String content = recordTable.getString(columnId);
                row.values.put(columnId, content);
            }
            rows.add(row);
        }
    }

    //下拉刷新监听
    PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // The spinner started by the pull is stopped in processMessage, on a matching what 100
            // reply or a what 102 message.
            sendQuery();
        }
    };

    /**
     * Adapter for one side of the split table; both sides read the same rows list, so the left and
     * right lists always report the same count.
     */
    class ColumnAdapter extends BaseAdapter {

        //模式 0右侧， 1左侧
        int mode;

        public ColumnAdapter(int mode) {
            this.mode = mode;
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

        /**
         * Kept on the row view's tag so the cell TextViews are built only once per inflated view.
         */
        class RowHolder {
            LinearLayout cells;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RowHolder rowHolder;
            if (null == view) {
                rowHolder = new RowHolder();
                view = LayoutInflater.from(context).inflate(R.layout.ql_item_mlistview_query, parent, false);
                rowHolder.cells = (LinearLayout) view.findViewById(R.id.ll_itme);
                switch (mode) {
                    case 0://右侧
                        // Right rows get one cell per column after the first, each a fifth of the
                        // screen wide like the header cells.
                        for (int i = 0; i < columnIds.size() - 1; i++) {
                            //生成每一个Item里边的cell（TV）
                            TextView textView = new TextView(context);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
                            textView.setGravity(Gravity.CENTER);
                            textView.setTextColor(getResources().getColor(R.color.ql_text_main));
                            rowHolder.cells.addView(textView);
                        }
                        break;
                    case 1://左侧
                        TextView leftCell = new TextView(context);
                        // The single left cell fills the whole row item.
                        leftCell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        leftCell.setGravity(Gravity.CENTER);
                        leftCell.setTextColor(getResources().getColor(R.color.ql_text_main));
                        rowHolder.cells.addView(leftCell);

                        break;
                }

                view.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder) view.getTag();
            }

            //填充数据
            switch (mode) {
                case 0://右侧
                    // Cell j-1 shows column j: with columnIds [10, 11, 12], the left list shows
                    // column 10 and the right cells show 11 and 12.
                    for (int j = 1; j < columnIds.size(); j++) {
                        TextView cellView = (TextView) rowHolder.cells.getChildAt(j - 1);
                        int id = columnIds.get(j);
                        cellView.setText(rows.get(position).values.get(id));
                    }
                    break;
                case 1://左侧
                    TextView cellView = (TextView) rowHolder.cells.getChildAt(0);
                    int id = columnIds.get(0);
                    cellView.setText(rows.get(position).values.get(id));
                    break;
            }
            return view;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_item_mlistview_base_orderquery2;
    }
}
