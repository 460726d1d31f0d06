/*
 * Shows a quote ranking table for the markets listed in the app's hq config. A top tab bar lists
 * market types, an optional second bar lists sub-sections, a fixed left column shows names, and a
 * horizontally scrolling data table has a header that scrolls in step with it. Picking a market
 * rebuilds the second bar from the config and sends a first request through StockMarketRequester;
 * picking a section, tapping a column header or pulling up sends further requests through
 * requestData. Replies arrive in processMessage, which feeds the same rows and column ids to both
 * adapters so the left and right rows line up. headerDirty decides whether a reply rebuilds the
 * column header, so sort arrows survive later loads.
 */
package com.sellalia.stockmarket;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.view.MLinkageHScrollView;
import com.sellalia.common.view.ScrollListView;
import com.sellalia.common.view.internal.LoadingLayout;
import com.sellalia.common.view.internal.PullToRefreshBase;
import com.sellalia.common.view.internal.PullToRefreshScrollView;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 股市行情
 */
public class StockMarketActivity extends BaseActivity {
    public static final String LOG_TAG = "StockMarketActivity";
    /**
     * The number of market entries the config declares under hq_market_type. Entries with an empty
     * value are skipped, so marketList can be shorter than this.
     */
    private int marketTypeCount;

    private TextView backButton;
    private RecyclerView firstSubtitleView;
    /**
     * 行情主页头部二级菜单，子项为股市类型(例：上海Ａ股，深圳Ｂ股)
     */
    private RecyclerView secondSubtitleView;
    protected ScrollListView leftListView;
    protected MLinkageHScrollView headerScrollView;
    /**
     * 行情数据表
     */
    protected ScrollListView rightListView;
    protected MLinkageHScrollView dataScrollView;
    private int sectionCount;
    private LinearLayoutManager firstLayoutManager;
    private LinearLayoutManager secondLayoutManager;

    private TextView nameTitleView;
    private LinearLayout titleContainer;
    StockMarketRequester dataRequester;
    /**
     * Set to 1004 when a type "2" market is first requested and to 1001 for type "4". No other
     * branch here changes it.
     */
    public int currentRequestCode = 1001;
    ArrayList<StockItem> marketList = new ArrayList<StockItem>();
    ArrayList<StockItem> sectionList = new ArrayList<StockItem>();
    /**
     * The number of rows each pull-up adds. First loads and sort requests ask for 10 rows
     * directly.
     */
    int pageSize = 10;
    /**
     * The sort key sent with requests: the code from HqConfig.getStockType, with bit 0x80 set when
     * sortAscending is false. It is 0 for the name column.
     */
    int sortType = 0;
    /**
     * The sortType of the last header click. Only the name-column branch compares against it, to
     * skip a repeat request.
     */
    int lastSortType = 0;
    /**
     * When false, the next reply rebuilds the column header from HqConfig.names. A header click
     * sets it to true, so later replies keep the arrow that click drew.
     */
    boolean headerDirty = false;
    StockItem currentSection = new StockItem();
    /**
     * The config position of the chosen market tab; requestData dispatches on it.
     */
    private int selectedMarketIndex = 0;
    IniFile hqConfig;
    StockSubtitleAdapter firstSubtitleAdapter;
    StockSubtitleAdapter secondSubtitleAdapter;
    StockNameAdapter nameAdapter;
    StockDataAdapter dataAdapter;
    PullToRefreshScrollView pullToRefreshView;
    SortHeaderClickListener sortClickListener;
    int loadedCount;
    int unusedCount;

    PullToRefreshBase.OnRefreshListener loadMoreListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // Pull-from-start is accepted but does nothing; initPullToRefresh only enables
            // PULL_FROM_END anyway.
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {

            } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                // Pull-from-end reloads from position 0 with a larger page, so each load-more asks
                // for everything already shown plus pageSize more rows. loadedCount is the size of
                // the last request, which StockMarketRequester.saveSelection records.
                requestData(currentSection, sortType, 0, loadedCount + pageSize);
            }
        }
    };
    ImageView searchButton;
    private boolean sortAscending = true;

    public interface ItemClickListener {
        void onItemClick(View view, Object data);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_mystock);
    }

    @Override
    protected void initView() {

        backButton = (TextView) this.findViewById(R.id.tv_back);
        firstSubtitleView = (RecyclerView) this.findViewById(R.id.first_subtitle);
        secondSubtitleView = (RecyclerView) this.findViewById(R.id.second_subtitle);
        firstLayoutManager = new LinearLayoutManager(this);
        firstLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        firstSubtitleView.setHasFixedSize(true);
        firstSubtitleView.setLayoutManager(firstLayoutManager);
        firstSubtitleAdapter = new StockSubtitleAdapter(this, screenWidth);
        firstSubtitleView.setAdapter(firstSubtitleAdapter);
        secondLayoutManager = new LinearLayoutManager(this);
        secondLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        secondSubtitleView.setHasFixedSize(true);
        secondSubtitleView.setLayoutManager(secondLayoutManager);
        secondSubtitleAdapter = new StockSubtitleAdapter(this, screenWidth);
        secondSubtitleView.setAdapter(secondSubtitleAdapter);
        leftListView = (ScrollListView) this.findViewById(R.id.content_Left);
        rightListView = (ScrollListView) this.findViewById(R.id.content_right);
        headerScrollView = (MLinkageHScrollView) this.findViewById(R.id.lhsv_title);
        dataScrollView = (MLinkageHScrollView) this.findViewById(R.id.lhsv_Content);
        // The two horizontal scrollers are linked both ways, so scrolling the data table scrolls
        // the header and the reverse, keeping each header cell over its column.
        headerScrollView.setLinkageScrollView(dataScrollView);
        dataScrollView.setLinkageScrollView(headerScrollView);
        // updateQuoteList gives these two adapters the same data together, so row n in the left
        // list belongs with row n in the right list.
        nameAdapter = new StockNameAdapter(this, screenWidth);
        dataAdapter = new StockDataAdapter(this, screenWidth);
        leftListView.setAdapter(nameAdapter);
        rightListView.setAdapter(dataAdapter);
        nameTitleView = (TextView) this.findViewById(R.id.title_left);
        nameTitleView.setText("名称");
        titleContainer = (LinearLayout) this.findViewById(R.id.title_right);
        pullToRefreshView = (PullToRefreshScrollView) this.findViewById(R.id.contentScrollView);
        // loadMoreListener fires on a pull. initPullToRefresh, run later from initLogic, limits
        // pulls to the end of the list.
        pullToRefreshView.setOnRefreshListener(loadMoreListener);
        searchButton = (ImageView) this.findViewById(R.id.search_btn);
    }

    @Override
    protected void initLogic() {
        loadMarketTypes();
        // Assumes loadMarketTypes found at least one market entry; with an empty marketList, get(0)
        // throws before loadSection's own empty check can run.
        loadSection(marketList.get(0));
        initPullToRefresh();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The quote link is pointed at this screen's handler before the search window is
                // built with that handler.
                app.mHqNet.setHandler(handler);
                Handler requestHandler = app.mHqNet.getHandler();
                StockSearchWindow stockSearchWindow = StockSearchWindow.getInstance(app, context, requestHandler, pullToRefreshView);
                stockSearchWindow.show();
            }
        });

        firstSubtitleAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, Object data) {
                // Marks only the tab whose type matches the clicked one and records its index. It
                // then refreshes the bar and reloads the section bar and first request for that
                // market.
                StockItem item = (StockItem) data;
                for (int i = 0; i < marketList.size(); i++) {
                    if (item.getType().equals(marketList.get(i).getType())) {
                        marketList.get(i).selected = 1;
                        // selectedMarketIndex takes the item's type, which loadMarketTypes sets to
                        // the item's zero-based config index, so requestData's branches are keyed
                        // by config position.
                        selectedMarketIndex = Integer.parseInt(marketList.get(i).getType());
                    } else {
                        marketList.get(i).selected = 0;
                    }
                }
                firstSubtitleAdapter.setItems(marketList);
                firstSubtitleAdapter.notifyDataSetChanged();
                loadSection(item);
            }
        });
        secondSubtitleAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, Object data) {
                // Section tabs are matched by their config type string, so two sections sharing a
                // type would both show as selected.
                StockItem item = (StockItem) data;
                for (int i = 0; i < sectionList.size(); i++) {
                    if (item.getType().equals(sectionList.get(i).getType())) {
                        sectionList.get(i).selected = 1;
                    } else {
                        sectionList.get(i).selected = 0;
                    }
                }
                secondSubtitleAdapter.setItems(sectionList);
                secondSubtitleAdapter.notifyDataSetChanged();
                // Clearing headerDirty makes the reply rebuild the header, dropping any sort
                // arrow. The request restarts unsorted, asking for 10 rows from position 0.
                headerDirty = false;
                requestData(data, 0, 0, 10);
            }
        });
        sortClickListener = new SortHeaderClickListener();
        // The left name title shares the header listener. The data header cells get it when
        // updateQuoteList builds them.
        nameTitleView.setOnClickListener(sortClickListener);

    }

    @Override
    protected void initLayout() {
        // hqConfig must be set here before loadMarketTypes and loadSection read it in initLogic.
        hqConfig = app.getStockHqCfg();
        dataRequester = new StockMarketRequester(this, handler, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // on top again: the pushes of its requests come to it again
        app.mHqNet.setHandler(handler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the quote link outlives the screen: the next screen's replies must not reach this one
        app.mHqNet.setHandler(null);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(LOG_TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Messages 100 and 101 both update the table; 101 only adds a push log line.
        switch (msg.what) {
            case 100:
            case 101:
                if (msg.what == 101) {
                    Logger.debug(LOG_TAG, "handleMessage--->MSG_PUSH_DATA");
                }
                // the quote link is shared: only its own ranking ([145,17]) is taken
                if (msg.arg1 == 17 && msg.obj instanceof SelectionState) {
                    updateQuoteList(((SelectionState) msg.obj).items);
                }
                // The pull-up spinner is stopped for every 100 or 101 message, even when the reply
                // belonged to another request.
                pullToRefreshView.onRefreshComplete();
                break;
            default:
                break;
        }
    }

    private void updateQuoteList(List<StockInfo> data) {
        // Header cells start at index 2 of HqConfig.names, since the name list shows the first two
        // columns. Each cell is screenWidth / 5 wide to match StockDataAdapter's cells.
        if (!headerDirty) {
            titleContainer.removeAllViews();
            for (int i = 2; i < HqConfig.names.length; i++) {
                TextView row = new TextView(this);
                row.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.MATCH_PARENT));
                row.setGravity(Gravity.CENTER);
                row.setText(HqConfig.names[i]);
                row.setOnClickListener(sortClickListener);
                row.setTextColor(Color.GRAY);
                titleContainer.addView(row);
            }
        }
        // Column ids come from HqConfig.codes in order. Indexes 0 and 1 feed StockNameAdapter and
        // the rest feed StockDataAdapter, in the same order as the header names from index 2.
        List<Integer> sets = new ArrayList<Integer>();
        for (int i = 0; i < HqConfig.codes.length; i++) {
            sets.add(Integer.valueOf(HqConfig.codes[i]));
        }
        nameAdapter.setData(data, sets);
        dataAdapter.setData(data, sets);
        nameAdapter.notifyDataSetChanged();
        dataAdapter.notifyDataSetChanged();
    }

    public void loadMarketTypes() {

        // Reads config entries c1 to cN, where N is the cn count. An empty entry is skipped but
        // still uses up an index, so types keep their config positions. For example, with c1 set,
        // c2 empty and c3 set, the items get types "0" and "2", and only the first is selected.
        int index = 0;
        marketTypeCount = hqConfig.getInt("hq_market_type", "cn", 0);
        String section = "";
        String type;
        String value;
        marketList.clear();
        while (index < marketTypeCount) {
            index++;
            section = "c" + String.valueOf(index);
            value = hqConfig.getString("hq_market_type", section, "");
            if (!value.equals("")) {
                String name = QuoteUtils.getField(value, 1, ',');
                type = QuoteUtils.getField(value, 2, ',');
                StockItem item = new StockItem();
                // Only the entry at config position 0 starts selected, so if c1 is empty, no tab
                // is marked.
                if (index - 1 == 0) {
                    item.setSelected(1);
                    selectedMarketIndex = index - 1;
                }
                item.setName(name);
                // Field 2 becomes the section, which loadSection uses as the config section name
                // for this market's sub-entries.
                item.setSection(type);
                item.setType(String.valueOf(index - 1));
                marketList.add(item);
            }
        }
        firstSubtitleAdapter.setItems(marketList);
        firstSubtitleAdapter.notifyDataSetChanged();
    }

    public void loadSection(StockItem item) {
        if (marketList == null || marketList.size() == 0) {
            return;
        }
        // Clearing headerDirty lets the next reply rebuild the header for this market's columns.
        headerDirty = false;
        String section = item.getSection();
        // The market's section names a config group whose cn key counts its sub-entries.
        sectionCount = hqConfig.getInt(section, "cn", 0);
        int index = 0;
        String value;
        String type;

        // With no sub-sections the secondary bar is hidden and sectionList is emptied.
        if (sectionCount == 0) {
            secondSubtitleView.setVisibility(View.GONE);
            sectionList.clear();
        } else {
            secondSubtitleView.setVisibility(View.VISIBLE);
            sectionList.clear();
            while (index < sectionCount) {
                index++;
                String sec = "c" + String.valueOf(index);
                // Unlike loadMarketTypes, empty section entries are not skipped and become items
                // with whatever getField returns for an empty value.
                value = hqConfig.getString(section, sec, "");
                String name = QuoteUtils.getField(value, 1, ',');
                type = QuoteUtils.getField(value, 2, ',');
                StockItem sec_item = new StockItem();
                // The first section starts selected, matching the first-section request that
                // requestByType sends.
                if (index - 1 == 0) {
                    sec_item.setSelected(1);
                }
                sec_item.setName(name);
                sec_item.setType(type);
                sectionList.add(sec_item);
            }

            secondSubtitleAdapter.setItems(sectionList);
            secondSubtitleAdapter.notifyDataSetChanged();
        }
        // requestByType runs even when the section bar was emptied. For every type except "1", its
        // branch returns early when sectionList is empty.
        requestByType(item);
    }

    /**
     * Sends the first request for a market, chosen by its type, which is the config index string
     * that loadMarketTypes assigned. Type "1" requests with the market item itself; the others use
     * the first section entry. Each asks for 10 rows from position 0 with sort 0, and a type with
     * no branch sends nothing.
     */
    private void requestByType(StockItem item) {
        if (item.getType().equals("0")) {
            if (sectionList == null || sectionList.size() <= 0) {
                return;
            }
            dataRequester.requestStockInfo(sectionList.get(0), 0, 0, 10);
        } else if (item.getType().equals("1")) {
            dataRequester.requestIndex(item, 0, 0, 10);
        } else if (item.getType().equals("2")) {
            currentRequestCode = 1004;
            if (sectionList == null || sectionList.size() <= 0) {
                return;
            }
            dataRequester.requestBlock(sectionList.get(0), 0, 0, 10);
        } else if (item.getType().equals("3")) {
            if (sectionList == null || sectionList.size() <= 0) {
                return;
            }
            dataRequester.requestHK(sectionList.get(0), 0, 0, 10);
        } else if (item.getType().equals("4")) {
            currentRequestCode = 1001;
            if (sectionList == null || sectionList.size() <= 0) {
                return;
            }
            dataRequester.requestUS(sectionList.get(0), 0, 0, 10);
        } else if (item.getType().equals("5")) {
            if (sectionList == null || sectionList.size() <= 0) {
                return;
            }
            dataRequester.requestFutures(sectionList.get(0), 0, 0, 10);
        } else if (item.getType().equals("6")) {
            if (sectionList == null || sectionList.size() <= 0) {
                return;
            }
            dataRequester.requestGlobalMarket(sectionList.get(0), 0, 0, 10);
        }
    }

    /**
     * Sends a follow-up request for the current market, choosing the StockMarketRequester call by
     * selectedMarketIndex. Data, sort key, start position and row count are passed through
     * unchanged.
     */
    private void requestData(Object data, int sortType, int startPos, int pageSize) {
        if (selectedMarketIndex == 0) {
            dataRequester.requestStockInfo(data, sortType, startPos, pageSize);
        } else if (selectedMarketIndex == 1) {
            dataRequester.requestIndex(data, sortType, startPos, pageSize);
        } else if (selectedMarketIndex == 2) {
            dataRequester.requestBlock(data, sortType, startPos, pageSize);
        }
        if (selectedMarketIndex == 3) {
            dataRequester.requestHK(data, sortType, startPos, pageSize);
        } else if (selectedMarketIndex == 4) {
            dataRequester.requestUS(data, sortType, startPos, pageSize);
        } else if (selectedMarketIndex == 5) {
            dataRequester.requestFutures(data, sortType, startPos, pageSize);
        } else if (selectedMarketIndex == 6) {
            dataRequester.requestGlobalMarket(data, sortType, startPos, pageSize);
        } else {
            Logger.warn(LOG_TAG, "no request");
        }
    }

    private class SortHeaderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TextView clickView = (TextView) v;
            String headText = new String();
            headText = clickView.getText().toString();
            // A trailing arrow is stripped so the header text can be matched against
            // HqConfig.names.
            if (headText.endsWith("↓") || headText.endsWith("↑")) {
                headText = headText.substring(0, headText.length() - 1);
            }

            CharSequence[] heads = HqConfig.names;
            int i = 0;
            for (i = 0; i < heads.length; i++) {
                if (headText.compareToIgnoreCase(heads[i].toString()) == 0) {
                    Logger.debug(LOG_TAG, "headText = " + headText + ", heads = " + heads[i]);
                    break;
                }
            }
            // A header that matches no name falls back to index 0 and its sort key.
            if (i == heads.length) {
                i = 0;
            }
            sortType = HqConfig.getStockType(HqConfig.sortKeys[i]);
            //股票名称
            if (headText.compareToIgnoreCase(heads[1].toString()) == 0) {
                if (lastSortType == sortType) {
                    Logger.warn(LOG_TAG, "Sort not! mSortTypeLast==mSortType");
                    return;
                }
                sortAscending = true;
                sortType = 0;
            }

            // The arrow on the clicked header picks the direction: no arrow or ↑ clears bit 0x80,
            // and ↓ sets it. With a key of 5, the first click sends 5 and draws ↓, the second
            // sends 0x85 (133) and draws ↑, and the third sends 5 again.
            if (clickView.getText().toString().endsWith("↓")) {
                sortAscending = false;
                sortType |= 0x80;
            } else if (clickView.getText().toString().endsWith("↑")) {
                sortAscending = true;
                sortType &= 0x7f;
            } else {
                sortAscending = true;
                sortType &= 0x7f;
            }
            updateSortArrow(clickView);
            // Sends currentSection with the new key, asking for 10 rows from position 0.
            // headerDirty is then set so the reply keeps the drawn arrow.
            requestData(currentSection, sortType, 0, 10);
            lastSortType = sortType;
            headerDirty = true;
        }
    }

    /**
     * Removes the arrow from the first header cell that has one and greys it. It then appends ↓ in
     * red when sortAscending is true and ↑ otherwise; a target whose text matches the name column
     * gets no arrow.
     */
    private void updateSortArrow(TextView target) {
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            TextView temp = (TextView) titleContainer.getChildAt(i);
            String text = temp.getText().toString();
            if (text.endsWith("↓") || text.endsWith("↑")) {
                temp.setText(text.substring(0, text.length() - 1));
                temp.setTextColor(Color.GRAY);
                break;
            }
        }
        if (target.getText().toString().compareToIgnoreCase(HqConfig.names[1].toString()) == 0) {
            return;
        }
        if (sortAscending) {
            target.setText(target.getText() + "↓");
            target.setTextColor(Color.RED);
        } else {
            target.setText(target.getText() + "↑");
            target.setTextColor(Color.RED);
        }
    }

    private void initPullToRefresh() {
        pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // getLoadingLayoutProxy(false, true) returns the proxy for the end loading view only,
        // matching the end-only mode set above.
        LoadingLayout proxy = pullToRefreshView.getLoadingLayoutProxy(false, true);
        proxy.setPullLabel("上拉加载");
        proxy.setRefreshingLabel("好嘞! 正在加载...");
        proxy.setReleaseLabel("松开加载");
        proxy.setLoadingDrawable(null);
        proxy.setLastUpdatedLabel("----");
    }

}
