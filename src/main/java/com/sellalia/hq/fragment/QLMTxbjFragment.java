/*
 * Shows a T-shaped option quote table for one underlying: call contracts on the left, a shared
 * middle column and put contracts on the right, for the expiry month picked from a popup.
 * initViews and initData build the views, the field column headers and the three adapters from the
 * subscribed field ids. onResume then requests the underlying's quote, the current month's
 * contract list and a one-minute menu refresh, and onPause stops the timer and sends the same list
 * request with isReq false. Replies arrive in processMessage, which refills quoteList and rebuilds
 * the adapters in loadTData; when net-position tips are on and the trade side is logged in, it
 * also asks for holdings, which parseHoldings turns into colored marks in the middle column.
 * Vertical scrolling of the three lists and horizontal scrolling of the field columns stay in
 * step, and taps either open a contract detail screen or, in the strategy modes chosen by
 * visible_index, report one or two contracts to a listener set by the host.
 */
package com.sellalia.hq.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.LeftAlignRowAdapter;
import com.sellalia.common.adapter.PolicyListAdapter;
import com.sellalia.common.adapter.RightAlignRowAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.CustomListView;
import com.sellalia.common.view.TxbjHsclView;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.ParseUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SortTypeMapper;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class QLMTxbjFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener {
    private static final String TAG = "QLMTxbjFragment";

    private TextView tvTitle;//股票名称
    private TextView tvCode;//股票代码
    private TextView tvMonth;//月份
    private LinearLayout entryLayout;

    private TextView tvNowPrice;//最新价
    private TextView tvChange;//涨跌
    private TextView tvRangePercent;//涨幅
    private TextView tvName;//名称

    private LinearLayout contentLayout;//主体内容布局
    private ProgressBar progressBar;
    private ScrollView scrollView;

    private TxbjHsclView titleLeftScroll;//购期权滚动条title
    private TxbjHsclView leftScroll;//购期权滚动条内容
    /**
     * Title and body scrollers of the call side, filled in initViews and handed to every scroller
     * in setupSyncScroll, so the header columns move together with the rows.
     */
    protected List<TxbjHsclView> leftScrollViews = new ArrayList<TxbjHsclView>();

    private TxbjHsclView titleRightScroll;//沽期权滚动条title
    private TxbjHsclView rightScroll;//沽期权滚动条内容
    /**
     * Put-side counterpart of leftScrollViews; showBothPanels and the other panel switches walk
     * both lists by the same index, so the two lists must stay the same size.
     */
    protected List<TxbjHsclView> rightScrollViews = new ArrayList<TxbjHsclView>();

    /**
     * True until the first non-push list reply after start or after a month pick; that reply
     * scrolls the call columns to their right end, scrolls to the selected row and schedules
     * message 1234, which hides the progress bar.
     */
    private boolean firstLoad = true;

    private LinearLayout titleLeftLayout;//购期权的title
    private LinearLayout titleRightLayout;//沽期权的title

    private PopupWindow monthPopup;//月份弹框
    private int defaultIndex = 0;
    /**
     * Index into subIndex.extraCodes for the expiry shown; the month label, the popup and
     * requestStockInfo all read extraCodes at this index, so it must stay below that list's size.
     */
    private int monthIndex = 0;//月份下标
    private UnderlyingItem subIndex;//指数信息
    /**
     * Read from settings in initData; its order sets the field column order on both sides,
     * mirrored on the call side.
     */
    private List<Integer> subscribeIds;//订阅字段的id集合

    private LinearLayout latestPriceLayout;//最新价
    private LinearLayout midGroupLayout;//中间的布局

    private CustomListView leftListView;//左边list
    private CustomListView midListView;//中间的list
    private CustomListView rightListView;//右边的list
    /**
     * Only scroll events from the list held here are copied to the other two in onScroll; events
     * from any other list are ignored.
     */
    private CustomListView scrollSourceList;//同步滚动的源list

    private RightAlignRowAdapter leftAdapter;
    private PolicyListAdapter midAdapter;
    private LeftAlignRowAdapter rightAdapter;

    private StockInfo selectedItem;
    /**
     * Contracts of the current month from the latest list reply, replaced as a whole on each
     * reply. The strategy callbacks read it in pairs, taking row p from index 2p or 2p + 1.
     */
    public CopyOnWriteArrayList<StockInfo> quoteList = new CopyOnWriteArrayList<StockInfo>();

    private int columnWidth;
    private int subscribeCount;//订阅的字段数量（主要用来适配横竖屏 并作为条数计算）
    private int scrollRange = 0;//滚动范围（最左边到最右边）

    /**
     * One row per call contract for leftAdapter, filled by QuoteUtils.buildDepthItems in
     * loadTData.
     */
    private CopyOnWriteArrayList<SparseArray<PriceData>> leftDataList = new CopyOnWriteArrayList<SparseArray<PriceData>>();
    /**
     * Keyed by contract name; loadTData adds one blank PriceData per call contract when holding
     * tips apply, and parseHoldings sets its status color. Iteration follows insertion order, so
     * the marks come out in quoteList order.
     */
    private LinkedHashMap<String, PriceData> holdingBuyMap = new LinkedHashMap<>();
    private List<PriceData> holdingBuyList = new ArrayList<>();
    //右边
    private CopyOnWriteArrayList<SparseArray<PriceData>> rightDataList = new CopyOnWriteArrayList<SparseArray<PriceData>>();
    /**
     * Put-side counterpart of holdingBuyMap, filled with every contract whose optionType is not 0.
     */
    private LinkedHashMap<String, PriceData> holdingSellMap = new LinkedHashMap<>();
    private List<PriceData> holdingSellList = new ArrayList<>();
    //中间
    private CopyOnWriteArrayList<PriceData> midDataList = new CopyOnWriteArrayList<PriceData>();

    private CopyOnWriteArrayList<ListView> listViews = new CopyOnWriteArrayList<ListView>();
    private RadioGroup tabGroup;// RadioGroup 容器
    private ImageView cursorImage;// 动画图片
    private String[] tabTitles = {"T型报价", "认购期权", "认沽期权"};
    private int currentTab = 0;// 当前Tab页面索引
    private int tabWidth;
    private int cursorOffset;
    /**
     * Set by a month pick so that the next non-push list reply scrolls to the selected middle row
     * exactly once, then cleared.
     */
    private boolean needScrollToSelected = false;
    /**
     * Set in onPause and cleared in onResume; list replies with arg1 27 are dropped while it is
     * true.
     */
    private boolean paused = false;
    private Timer refreshTimer;
    //对应策略表参数
    private int visibleIndex = -1;
    private SingleClickListener singleClickListener = null;
    private PairClickListener pairClickListener = null;
    /**
     * True when the last list reply came as what 101 and false for what 100; loadTData passes it
     * to midAdapter.setMode.
     */
    private boolean isPush = false;
    private TextView tvTabUp;
    private TextView tvTabDown;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_txbj;
    }

    @Override
    public void initViews() {
        ((TextView) rootView.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvCode = (TextView) rootView.findViewById(R.id.tv_code);
        tvMonth = (TextView) rootView.findViewById(R.id.tv_month);
        entryLayout = (LinearLayout) rootView.findViewById(R.id.rl_entry);
        tvNowPrice = (TextView) rootView.findViewById(R.id.tv_nowPrice);
        tvChange = (TextView) rootView.findViewById(R.id.tv_zd);
        tvRangePercent = (TextView) rootView.findViewById(R.id.tv_fd);
        tvName = (TextView) rootView.findViewById(R.id.tv_name);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        titleLeftScroll = (TxbjHsclView) rootView.findViewById(R.id.hscl_title_left);
        leftScroll = (TxbjHsclView) rootView.findViewById(R.id.hscl_left);
        leftScrollViews.add(titleLeftScroll);
        leftScrollViews.add(leftScroll);

        titleRightScroll = (TxbjHsclView) rootView.findViewById(R.id.hscl_title_right);
        rightScroll = (TxbjHsclView) rootView.findViewById(R.id.hscl_right);
        rightScrollViews.add(titleRightScroll);
        rightScrollViews.add(rightScroll);

        leftListView = (CustomListView) rootView.findViewById(R.id.lv_left);
        midListView = (CustomListView) rootView.findViewById(R.id.lv_mid);
        rightListView = (CustomListView) rootView.findViewById(R.id.lv_right);
        leftListView.setOnScrollListener(this);
        midListView.setOnScrollListener(this);
        rightListView.setOnScrollListener(this);

        titleLeftLayout = (LinearLayout) rootView.findViewById(R.id.ll_title_left);
        titleRightLayout = (LinearLayout) rootView.findViewById(R.id.ll_title_right);

        latestPriceLayout = (LinearLayout) rootView.findViewById(R.id.ll_zxj);
        midGroupLayout = (LinearLayout) rootView.findViewById(R.id.ll_mid_group);

        tvMonth.setOnClickListener(this);
        entryLayout.setOnClickListener(this);
        // The header long press is registered only when the ini value HaveStock/isHave is not 1.
        if (app.getMIniFile().getInt("HaveStock", "isHave", 0) != 1) {
            entryLayout.setOnLongClickListener(headerLongClickListener);
        }

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_qqbd);
        cursorImage = (ImageView) rootView.findViewById(R.id.cursor);
        tvTabUp = (TextView) rootView.findViewById(R.id.tv_rgu);
        tvTabDown = (TextView) rootView.findViewById(R.id.tv_rgou);
        // initTabs runs before the change listener is attached, so checking the default tab there
        // does not call showBothPanels.
        initTabs();
        tabGroup.setOnCheckedChangeListener(tabCheckListener);
    }

    /**
     * Leaves 100 dp for the middle column and splits the rest into 4 columns in portrait or 8 in
     * landscape; the scrollRange formulas leave two columns per side in view in portrait and four
     * in landscape. Example: portrait, screenWidth 1080 and 100 dp = 300 px give (1080 - 300) / 4
     * = 195 px per column, and 6 fields give (6 - 2) * 195 = 780 px. For any other orientation
     * both values stay as they were.
     */
    private void updateColumnWidths() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnWidth = (screenWidth - DensityUtils.dp2px(context, 100)) / 8;
            scrollRange = (subscribeCount - 4) * columnWidth;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnWidth = (screenWidth - DensityUtils.dp2px(context, 100)) / 4;
            scrollRange = (subscribeCount - 2) * columnWidth;
        }
    }

    @Override
    public void initData() {

        if (getActivity().getIntent() != null) {
            visibleIndex = getActivity().getIntent().getIntExtra("visible_index", -1);
            // Any strategy mode hides the tab bar, so the user cannot switch sides away from the
            // panel chosen below.
            if (visibleIndex >= 0) {
                rootView.findViewById(R.id.rl_tab).setVisibility(View.GONE);
            }
            // Modes 0, 3, 4, 9 and 10 show only the put side and 1, 2, 5, 8 and 11 only the call
            // side; every other value keeps both sides.
            switch (visibleIndex) {
                case 0:
                case 3:
                case 4:
                case 9:
                case 10:
                    showRightPanel();
                    break;
                case 1:
                case 2:
                case 5:
                case 8:
                case 11:
                    showLeftPanel();
                    break;
                default:
                    break;
            }
        }
        subscribeIds = app.spUtils.getTxbjFields();
        // subscribeCount must be set before updateColumnWidths, which derives scrollRange from it.
        subscribeCount = subscribeIds.size();
        // When no sub_index extra is given, the header keeps its layout text and refreshData and
        // the onPause request are skipped.
        subIndex = (UnderlyingItem) getActivity().getIntent().getSerializableExtra("sub_index");
        if (subIndex != null) {
            tvTitle.setText(subIndex.name.trim());
            tvCode.setText(subIndex.code.trim());
            tvName.setText(subIndex.name);
        }

        // Widths must exist before the header cells and adapters take columnWidth and before
        // setupSyncScroll copies scrollRange.
        updateColumnWidths();
        // Call headers are added in reverse so both sides mirror around the middle: fields [a, b,
        // c] give call titles c, b, a and put titles a, b, c, putting the first field next to the
        // middle column on each side.
        for (int i = subscribeCount - 1; i >= 0; i--) {
            TextView item = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            item.setLayoutParams(params);
            item.setGravity(Gravity.CENTER);
            item.setText(SortTypeMapper.getColumnName(subscribeIds.get(i)));
            item.setTextColor(getResources().getColor(R.color.ql_txbj_subscribe_text));
            item.setBackgroundColor(getResources().getColor(R.color.ql_txbj_subscribe_filed_bg));
            titleLeftLayout.addView(item);
        }
        for (Integer subscribeId : subscribeIds) {
            TextView item = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            item.setLayoutParams(params);
            item.setGravity(Gravity.CENTER);
            item.setText(SortTypeMapper.getColumnName(subscribeId));
            item.setTextColor(getResources().getColor(R.color.ql_txbj_put_text));
            item.setBackgroundColor(getResources().getColor(R.color.ql_txbj_put_filed_bg));
            titleRightLayout.addView(item);
        }

        // initAdapters reads subscribeIds, columnWidth and visibleIndex, so it must follow the
        // steps above.
        initAdapters();

        leftListView.setAdapter(leftAdapter);
        midListView.setAdapter(midAdapter);
        rightListView.setAdapter(rightAdapter);

        // Both side lists share one click and one long-click listener, which tell the sides apart
        // by adapter type.
        leftListView.setOnItemClickListener(leftItemClickListener);
        rightListView.setOnItemClickListener(leftItemClickListener);

        leftListView.setOnItemLongClickListener(leftItemLongClickListener);
        rightListView.setOnItemLongClickListener(leftItemLongClickListener);

        setupSyncScroll();
        initCursor();
    }

    private void initTabs() {
        ColorStateList textColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int tabCount = tabTitles.length;

        // 动态创建 TabItem
        for (int i = 0; i < tabCount; i++) {
            RadioButton radioButton = new RadioButton(context);
            // The button id equals its tab index, which lets tabCheckListener use checkedId
            // directly as the index for the cursor animation and the panel switch.
            radioButton.setId(i); // 设置 ID 为 Tab 索引
            radioButton.setButtonDrawable(android.R.color.transparent); // 取消默认样式
            radioButton.setGravity(Gravity.CENTER); // 内容居中
            radioButton.setText(tabTitles[i]); // 设置标题
            radioButton.setTextColor(textColor); // 设置初始字体颜色
            radioButton.setTextSize(16); // 设置字体大小
            // Each tab gets an equal share of the screen width; -1 is the MATCH_PARENT height.
            tabGroup.addView(radioButton, screenWidth / tabCount, -1); // 添加到 RadioGroup
        }

        // 默认选择 currentTab
        View child = tabGroup.getChildAt(currentTab);
        if (child instanceof RadioButton) {
            ((RadioButton) child).setChecked(true);
        }
    }

    /**
     * The call side aligns its cells to the right and the put side to the left. Modes 0 to 5 get
     * the single-selection callback and 6 to 13 the pair callback; any other value, including -1,
     * installs neither.
     */
    private void initAdapters() {
        leftAdapter = new RightAlignRowAdapter(context, subscribeIds, columnWidth);
        rightAdapter = new LeftAlignRowAdapter(context, subscribeIds, columnWidth);
        midAdapter = new PolicyListAdapter(context);
        switch (visibleIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                midAdapter.setSelectionListener(midItemClickCallback);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                midAdapter.setRangeListener(midItemPairCallback);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 刷新购、中间、沽三栏的数据，交易登录后再请求持仓
     **/
    public void loadTData() {
        try {
            // buildDepthItems fills the three row lists from quoteList using the subscribed
            // fields; the middle list then has the level items appended.
            QuoteUtils.buildDepthItems(getActivity(), quoteList, leftDataList, rightDataList, midDataList, subscribeIds);
            midDataList.addAll(QuoteUtils.buildLevelItems(context, quoteList));
            // leftItems holds the side-0 (call) and rightItems the side-1 (put) contracts in row
            // order, so the item listeners can map a list position back to a contract.
            leftItems = QuoteUtils.splitDepthSide(quoteList, 0);
            rightItems = QuoteUtils.splitDepthSide(quoteList, 1);
            leftAdapter.setRows(leftDataList);
            rightAdapter.setRows(rightDataList);
            midAdapter.setItems(midDataList);
            midAdapter.setMode(visibleIndex, isPush);
            // The maps are emptied on every load, so a later holdings reply marks the fresh
            // PriceData objects made here.
            holdingBuyMap.clear();
            holdingSellMap.clear();
            // optionType 0 goes to the call map and any other value to the put map; a repeated
            // name overwrites, leaving one entry per name.
            if (app.mConfigInfo.isTQuoteNetPositionTipEnabled() && app.isTradeLogin) {
                for (StockInfo o : quoteList) {
                    if (o.optionType == 0) {
                        holdingBuyMap.put(o.name, new PriceData());
                    } else {
                        holdingSellMap.put(o.name, new PriceData());
                    }
                }
                requestHoldingQuery();
            }
        } catch (Exception e) {
            Logger.error(TAG, "loadTdata--->" + e.toString());
        }
    }

    /**
     * Rebuilt by loadTData and read by the item listeners; a tap before the first reply finds them
     * empty and the lookup exception is logged.
     */
    List<StockInfo> leftItems = new ArrayList<>();
    List<StockInfo> rightItems = new ArrayList<>();

    @Override
    public void processMessage(Message msg) {
        UnderlyingItem underlying;
        // what 100 and what 101 carry the same reply kinds; for list replies 101 only sets isPush
        // and skips the scrolling and first-load steps.
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                // The underlying's quote, from requestDetail; it feeds the header and becomes the
                // contract opened by a header tap or long press.
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        selectedItem = (StockInfo) msg.obj;
                        updateQuote(selectedItem);
                    }
                } else if (msg.arg1 == 26) {//所有合约对应的日期
                    // Only the first expiry of the stored and incoming lists is compared; when it
                    // differs, the whole list is replaced, the label is redrawn at monthIndex and
                    // the popup is rebuilt. The loop stops at the first item whose code matches.
                    if (msg.obj instanceof StockList) {
                        StockList stockList = (StockList) msg.obj;
                        for (UnderlyingItem item : stockList.items) {
                            if (TextUtils.equals(item.code, subIndex.code)) {
                                underlying = item;
                                // Concatenating with an empty string turns each Integer, null
                                // included, into text so TextUtils.equals can compare the two
                                // values.
                                String s1 = "" + subIndex.extraCodes.get(0);
                                String s2 = "" + underlying.extraCodes.get(0);
                                if (!TextUtils.equals(s1, s2)) {
                                    subIndex.extraCodes.clear();
                                    subIndex.extraCodes.addAll(underlying.extraCodes);
                                    String chineseMonth = DateUtils.getChineseMonth(subIndex.extraCodes.get(monthIndex));
                                    tvMonth.setText(chineseMonth);
                                    showMonthPopup();
                                    Logger.error("===T型报价到期日更新");
                                }
                                break;
                            }
                        }
                    }
                } else if (msg.arg1 == 27) {
                    if (this.paused) {
                        return;
                    }
                    //按日期请求返回
                    if (msg.obj instanceof SelectionState) {
                        isPush = false;
                        SelectionState stockList = (SelectionState) msg.obj;
                        quoteList.clear();
                        quoteList.addAll(stockList.items);
                        loadTData();
                        if (needScrollToSelected) {
                            // Posted rather than run here so the scroll happens on a later pass of
                            // the main queue; scrollToSelected reads child views of midListView.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollToSelected(quoteList);
                                }
                            });
                            needScrollToSelected = false;
                        }
                        // Scrolling the call columns to their right end shows the fields next to
                        // the middle column, matching the reversed call headers. Message 1234
                        // reveals the content one second later.
                        if (firstLoad) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    //初始化表数据的时候显示右边的数据
                                    titleLeftScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                    leftScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

                                    scrollToSelected(quoteList);
                                }
                            });
                            firstLoad = false;
                            handler.sendEmptyMessageDelayed(1234, 1000);
                        }
                    }
                }
                // Checked apart from the arg1 chain above; the holdings reply is only handled
                // under what 100.
                if (msg.arg1 == 218) {
                    if (msg.obj instanceof RecordTable) {
                        parseHoldings((RecordTable) (msg.obj));
                    }
                }
                break;
            case 101:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        selectedItem = (StockInfo) msg.obj;
                        updateQuote(selectedItem);
                    }
                } else if (msg.arg1 == 27) {
                    if (this.paused) {
                        return;
                    }
                    //按日期请求返回
                    if (msg.obj instanceof SelectionState) {
                        // Push replies refill quoteList and rebuild the adapters but leave the
                        // scroll position and first-load state alone.
                        isPush = true;
                        SelectionState stockList = (SelectionState) msg.obj;
                        quoteList.clear();
                        quoteList.addAll(stockList.items);
                        loadTData();
                    }
                }
                break;
            // Sent one second after a first load; reveals the table and hides the progress bar.
            case 1234:
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the top, then for a selected middle row scrolls by how far that row sits below
     * the scroll view's height. Example: a row at screen y 1500 with a 1200 px tall scroll view
     * gives a scroll to 300; a row at 900 leaves the view at the top.
     */
    private void scrollToSelected(List<StockInfo> list) {
        scrollView.scrollTo(0, 0);
        int indexItem = 0;
        for (PriceData stockInfo : midDataList) {
            if (stockInfo.selected) {
                // Uses the row's index in midDataList as a child index of midListView; rows with
                // no child view are skipped, and when several rows are selected the last one
                // decides.
                View view = midListView.getChildAt(indexItem);
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int yTranform = location[1] - scrollView.getMeasuredHeight();
                    if (yTranform > 0) {
                        scrollView.scrollTo(0, yTranform);
                    }
                }
            }
            indexItem++;
        }
    }

    /**
     * Only runs with an underlying set; it needs at least monthIndex + 1 expiry codes to build the
     * label.
     */
    private void refreshData() {
        if (subIndex != null) {
            String chineseMonth = DateUtils.getChineseMonth(subIndex.extraCodes.get(monthIndex));
            tvMonth.setText(chineseMonth);

            showMonthPopup();

            requestDetail();
            requestStockInfo(true);
            startRefreshTimer();
        }
    }

    /**
     * Runs requestMenuData on the Timer's own thread one second after start and then every 60
     * seconds until onPause cancels it; each resume creates a new Timer.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestMenuData();
            }
        }, 1000, 60000);
    }

    private void requestMenuData() {
        Logger.debug(TAG, "开始请求T型菜单数据");
        // The flag is set before the null checks, so it is raised even when no request goes out.
        app.isForTxbj = true;
        if (handler == null || app == null || app.mHqNet == null) {
            return;
        }
        app.mHqNet.setHandler(handler);
        // The market value comes from the ini entry market/bd, defaulting to 0.
        QuoteRequests.sendPageRequest(app.mHqNet, app.getMIniFile().getInt("market", "bd", 0), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // A hidden fragment makes no requests on resume.
        if (!isHidden()) {
            refreshData();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Toggles the popup built by showMonthPopup; showing it dims the window to 0.7 alpha, and
        // the popup's dismiss listener restores full alpha.
        if (id == R.id.tv_month) {//弹框月份
            if (monthPopup.isShowing()) {
                monthPopup.dismiss();
            } else {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 0.7f;
                getActivity().getWindow().setAttributes(params);
                monthPopup.showAtLocation(tabGroup, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
            }
        } else if (id == R.id.rl_entry) {
            // A header tap opens the detail with sub_index 2, without the C or P remark.
            if (selectedItem != null) {
                openDetail(false, 2, selectedItem);
            }
        }
    }

    private void updateQuote(StockInfo stockInfo) {
        try {
            // The price color comes from comparing lastPrice with preClose; each built item's
            // value field is used as the text color.
            PriceData priceItemHead = QuoteUtils.buildPriceItem(context, stockInfo.lastPrice, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
            tvNowPrice.setText(priceItemHead.text);
            tvNowPrice.setTextColor(priceItemHead.value);

            PriceData changeItemHead = QuoteUtils.buildSignedItem(context, stockInfo.change, stockInfo.decimals, stockInfo.decimals, true);
            tvChange.setText(changeItemHead.text);
            tvChange.setTextColor(changeItemHead.value);

            // The percent change is always shown with two decimals and a trailing percent sign.
            PriceData changePercentItem = QuoteUtils.buildSignedItem(context, stockInfo.changePercent, 2, 2, true);
            tvRangePercent.setText(changePercentItem.text + "%");
            tvRangePercent.setTextColor(changePercentItem.value);
        } catch (Exception e) {
            Logger.error(TAG, "loadMidData--->" + e.toString());
        }
    }

    /**
     * 显示月份弹窗
     */
    private void showMonthPopup() {
        // The popup is rebuilt from scratch on every call so it reflects the current expiry list;
        // an open one is dismissed first.
        if (monthPopup != null && monthPopup.isShowing()) {
            monthPopup.dismiss();
        }

        LinearLayout popLayout = new LinearLayout(context);
        popLayout.setOrientation(LinearLayout.VERTICAL);
        popLayout.setBackgroundResource(R.drawable.bg_popwindow);

        int index = 0;
        for (Integer extraCode : subIndex.extraCodes) {
            TextView item = new TextView(context);
            item.setPadding(0, 20, 0, 20);

            item.setGravity(Gravity.CENTER);
            // Each entry shows the expiry's year and month, followed by the days between that date
            // and today in parentheses.
            item.setText(DateUtils.getChineseYearMonth(extraCode)
                    + "(" + DateUtils.daysBetween(String.valueOf(extraCode), DateUtils.getTodayDate()) + "天)");
            item.setTextSize(20);
            item.setTextColor(getResources().getColor(android.R.color.black));
            item.setOnClickListener(new PositionClickListener(index));
            popLayout.addView(item);

            // Dividers go only between entries: three expiries give three entries and two
            // dividers.
            if (index < subIndex.extraCodes.size() - 1) {
                LinearLayout lineLayout = new LinearLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 1));
                params.setMargins(10, 0, 10, 0);
                lineLayout.setLayoutParams(params);
                lineLayout.setBackgroundColor(getResources().getColor(R.color.ql_divider));
                popLayout.addView(lineLayout);
            }
            index++;
        }

        // The popup spans the screen width less 40 dp and wraps its height.
        monthPopup = new PopupWindow(popLayout, screenWidth - DensityUtils.dp2px(context, 40), LinearLayout.LayoutParams.WRAP_CONTENT);
        monthPopup.setOutsideTouchable(true);
        monthPopup.setFocusable(true);
        monthPopup.setAnimationStyle(R.style.PopupAnimation);
        // A background drawable together with outside touchable lets a touch outside close the
        // popup on platform versions that need a background for that.
        monthPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        monthPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });
    }

    /**
     * 日期选择点击事件
     */
    private class PositionClickListener implements View.OnClickListener {
        private int position;

        public PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Clears the middle selection, switches month and sets needScrollToSelected and
            // firstLoad, so the next non-push list reply repeats the first-load scrolling and
            // hides the progress bar again after one second.
            if (midAdapter != null) {
                midAdapter.clearSelection();
            }
            monthIndex = position;
            String chineseMonth = DateUtils.getChineseMonth(subIndex.extraCodes.get(monthIndex));
            tvMonth.setText(chineseMonth);
            if (monthPopup != null && monthPopup.isShowing()) {
                monthPopup.dismiss();
            }
            needScrollToSelected = true;
            firstLoad = true;
            progressBar.setVisibility(View.VISIBLE);
            requestStockInfo(true);
        }
    }

    /**
     * position indexes the call or put contracts split in loadTData; out-of-range taps are
     * caught and logged.
     */
    AdapterView.OnItemClickListener leftItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // RightAlignRowAdapter marks the call list and LeftAlignRowAdapter the put list; a
                // tap opens the contract detail with sub_index 2 and a C or P remark.
                if (parent.getAdapter() instanceof RightAlignRowAdapter) {
                    StockInfo stockInfo = leftItems.get(position);
                    openDetail(true, 2, stockInfo);
                } else if (parent.getAdapter() instanceof LeftAlignRowAdapter) {
                    StockInfo stockInfo = rightItems.get(position);
                    openDetail(true, 2, stockInfo);
                }
            } catch (Exception e) {
                Log.d(TAG, "onItemClick: 索引越界异常" + e.getLocalizedMessage());
            }
        }
    };
    /**
     * 长按打开合约详情
     */
    AdapterView.OnItemLongClickListener leftItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (parent.getAdapter() instanceof RightAlignRowAdapter) {//购
                    StockInfo stockInfo = leftItems.get(position);
                    // A long press opens the detail with sub_index 4; returning true consumes the
                    // event, so no click follows it.
                    openDetail(true, 4, stockInfo);
                } else if (parent.getAdapter() instanceof LeftAlignRowAdapter) {//沽
                    StockInfo stockInfo = rightItems.get(position);
                    openDetail(true, 4, stockInfo);
                }
            } catch (Exception e) {
                Log.d(TAG, "onItemClick: 索引越界异常" + e.getLocalizedMessage());
            }
            return true;
        }
    };
    /**
     * Header counterpart of the row long press: opens the underlying's detail with sub_index 4
     * once a quote has arrived.
     */
    private View.OnLongClickListener headerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (selectedItem != null) {
                openDetail(false, 4, selectedItem);
            }
            return true;
        }
    };
    /**
     * Row p maps to quoteList index 2p + 1 in modes 0, 3 and 4 and to 2p in modes 1, 2 and 5, so
     * row 3 gives index 7 or 6. Nothing is reported in other modes or when no listener is set.
     */
    private PolicyListAdapter.SelectionListener midItemClickCallback = new PolicyListAdapter.SelectionListener() {
        @Override
        public void onSelectionChanged(int position) {
            Logger.debug(TAG, "策略index=" + position);
            StockInfo stockInfo = null;
            switch (visibleIndex) {
                case 0:
                case 3:
                case 4:
                    stockInfo = quoteList.get(2 * position + 1);
                    break;
                case 1:
                case 2:
                case 5:
                    stockInfo = quoteList.get(2 * position);
                    break;
                default:
                    break;
            }

            if (singleClickListener != null && stockInfo != null) {
                singleClickListener.onSingleClick(stockInfo);
            }
        }
    };
    /**
     * Maps the two selected rows to contracts: modes 6, 7, 12 and 13 take 2p then 2n + 1, modes 9
     * and 10 take 2p + 1 and 2n + 1, and modes 8 and 11 take 2p and 2n. Example: rows 1 and 3 in
     * mode 6 give indexes 2 and 7. Other modes pass two nulls, and any exception is logged.
     */
    private PolicyListAdapter.RangeListener midItemPairCallback = new PolicyListAdapter.RangeListener() {
        @Override
        public void onRangeChanged(int previousIndex, int nextIndex) {
            try {
                StockInfo stockInfo1 = null;
                StockInfo stockInfo2 = null;
                switch (visibleIndex) {
                    case 6:
                    case 7:
                    case 12:
                    case 13:
                        stockInfo1 = quoteList.get(2 * previousIndex);
                        stockInfo2 = quoteList.get(2 * nextIndex + 1);
                        break;
                    case 9:
                    case 10:
                        stockInfo1 = quoteList.get(2 * previousIndex + 1);
                        stockInfo2 = quoteList.get(2 * nextIndex + 1);
                        break;
                    case 8:
                    case 11:
                        stockInfo1 = quoteList.get(2 * previousIndex);
                        stockInfo2 = quoteList.get(2 * nextIndex);
                        break;
                    default:
                        break;
                }
                if (pairClickListener != null) {
                    pairClickListener.onPairClick(stockInfo1, stockInfo2);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the list held in scrollSourceList drives the others; this keeps the
        // setSelectionFromTop calls below from echoing back as new scroll events.
        if (view != scrollSourceList) {
            return;
        }
        final int firstPosition = scrollSourceList.getFirstVisiblePosition();
        // The first child's top offset, 0 when no child is laid out, is copied to the other lists:
        // first position 5 with top -20 puts both at row 5, shifted up by 20 px.
        final int top = (scrollSourceList.getChildAt(0) == null) ? 0 : scrollSourceList.getChildAt(0).getTop();

        if (view == leftListView) {
            midListView.setSelectionFromTop(firstPosition, top);
            rightListView.setSelectionFromTop(firstPosition, top);
        }
        if (view == midListView) {
            leftListView.setSelectionFromTop(firstPosition, top);
            rightListView.setSelectionFromTop(firstPosition, top);
        }
        if (view == rightListView) {
            // API 17 上通过 handler 延后同步
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        leftListView.setSelectionFromTop(firstPosition, top);
                        midListView.setSelectionFromTop(firstPosition, top);
                    }
                });
            } else {
                leftListView.setSelectionFromTop(firstPosition, top);
                midListView.setSelectionFromTop(firstPosition, top);
            }
        }
    }

    /**
     * 请求指数详情
     */
    private void requestDetail() {
        // Asks for the underlying's quote; the reply arrives with arg1 10 and fills the header.
        byte market = subIndex.market;
        String code = subIndex.code;
        if (handler == null || app == null || app.mHqNet == null) {
            return;
        }
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendBoardRequest(app.mHqNet, market, code);
    }

    /**
     * 请求当前月份的合约数据
     */
    private void requestStockInfo(boolean isReq) {
        // Builds a separate request item so the field subIndex stays unchanged; the local variable
        // shadows it, hence the explicit this. references.
        app.mStockInfos.clear();
        UnderlyingItem subIndex = new UnderlyingItem();
        subIndex.market = this.subIndex.market;
        subIndex.code = this.subIndex.code;
        // Needs extraCodes to hold an entry at monthIndex, or the lookup throws.
        subIndex.contractDate = this.subIndex.extraCodes.get(monthIndex);//当前月份的期权数据
        subIndex.startPos = 0;
        subIndex.requestCount = -1;
        if (handler == null || app == null || app.mHqNet == null) {
            return;
        }
        app.mHqNet.setHandler(handler);
        // the cells 持仓, 买入 and 卖出 read the open interest (field 8), bid (70) and ask (71)
        List<Integer> fields = new ArrayList<>(subscribeIds);
        fields.add(8);
        fields.add(70);
        fields.add(71);
        QuoteRequests.sendPageRequest(app.mHqNet, subIndex, fields, isReq);
    }

    /**
     * Left-side scrollers get true and right-side ones false; scrollRange is copied as an int, so
     * a later change to it does not reach these views.
     */
    public void setupSyncScroll() {
        titleLeftScroll.setSyncScrollViews(leftScrollViews, rightScrollViews, scrollRange, true);
        leftScroll.setSyncScrollViews(leftScrollViews, rightScrollViews, scrollRange, true);
        titleRightScroll.setSyncScrollViews(leftScrollViews, rightScrollViews, scrollRange, false);
        rightScroll.setSyncScrollViews(leftScrollViews, rightScrollViews, scrollRange, false);
    }

    /**
     * 初始化动画
     */
    private void initCursor() {
        // Centers a 60 dp cursor in each tab. Example: 1080 px over 3 tabs gives 360 px tabs; with
        // 60 dp = 180 px the offset is (360 - 180) / 2 = 90 px.
        tabWidth = screenWidth / tabTitles.length;// 每个Tab的宽度
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, 60)) / 2f);// 计算初始偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorImage.setImageMatrix(matrix);// 设置初始位置
    }

    /**
     * Call columns scroll to scrollRange and put columns to 0, so on both sides the fields next to
     * the middle show; the scroll is posted 5 ms after the visibility change.
     */
    private void showBothPanels() {
        tvTabDown.setVisibility(View.VISIBLE);
        tvTabUp.setVisibility(View.VISIBLE);
        for (int i = 0; i < rightScrollViews.size(); i++) {
            rightScrollViews.get(i).setVisibility(View.VISIBLE);
            leftScrollViews.get(i).setVisibility(View.VISIBLE);
            int finalI = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    leftScrollViews.get(finalI).smoothScrollTo(scrollRange, 0);
                    rightScrollViews.get(finalI).smoothScrollTo(0, 0);
                }
            }, 5);
        }
    }

    /**
     * Shows only the call side and hides the put scrollers, with the call columns at their right
     * end.
     */
    private void showLeftPanel() {
        tvTabUp.setVisibility(View.GONE);
        tvTabDown.setVisibility(View.VISIBLE);
        for (int i = 0; i < rightScrollViews.size(); i++) {
            rightScrollViews.get(i).setVisibility(View.GONE);
            leftScrollViews.get(i).setVisibility(View.VISIBLE);
            leftScrollViews.get(i).smoothScrollTo(scrollRange, 0);
        }
    }

    /**
     * Shows only the put side and hides the call scrollers, with the put columns at their left
     * end.
     */
    private void showRightPanel() {
        tvTabUp.setVisibility(View.VISIBLE);
        tvTabDown.setVisibility(View.GONE);
        for (int i = 0; i < rightScrollViews.size(); i++) {
            rightScrollViews.get(i).setVisibility(View.VISIBLE);
            leftScrollViews.get(i).setVisibility(View.GONE);
            rightScrollViews.get(i).smoothScrollTo(0, 0);
        }
    }

    private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // 移动动画
            Animation animation = new TranslateAnimation(currentTab * tabWidth, checkedId * tabWidth, 0, 0);
            // fillAfter keeps the cursor at the end position, since the animation does not change
            // its layout.
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorImage.startAnimation(animation);
            currentTab = checkedId;

            // 处理页面切换逻辑
            switch (checkedId) {
                case 0://显示购和沽
                    showBothPanels();
                    break;
                case 1://显示购
                    showLeftPanel();
                    break;
                case 2://显示沽
                    showRightPanel();
                    break;
            }
        }
    };

    private void openDetail(boolean flag, int index, StockInfo stockInfo) {
        // A missing contract or an empty name shows a message and opens nothing.
        if (stockInfo == null || TextUtils.isEmpty(stockInfo.name)) {
            showMessage("无合约信息");
            return;
        }
        if (flag) {
            StockOrder hyinfo = new StockOrder();
            hyinfo.code = stockInfo.code;
            hyinfo.market = stockInfo.market;
            // The order's name is set to the contract code, not its display name.
            hyinfo.name = stockInfo.code;
            if (stockInfo.optionType == 0) {
                //购
                hyinfo.remark = "C";
            } else {
                //沽
                hyinfo.remark = "P";
            }
            hyinfo.type = stockInfo.decimals;
            // The contract reaches the detail screen through the hyinfo preference as JSON; the
            // intent carries only sub_index.
            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(hyinfo));
            Intent intent = new Intent(context, SubMainActivity.class);
            intent.putExtra("sub_index", index);
            startActivity(intent);
        } else {
            // The header path builds the same order without the C or P remark.
            StockOrder hyinfo = new StockOrder();
            hyinfo.code = stockInfo.code;
            hyinfo.market = stockInfo.market;
            hyinfo.name = stockInfo.code;
            hyinfo.type = stockInfo.decimals;
            SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(hyinfo));

            Intent intent = new Intent(getActivity(), SubMainActivity.class);
            intent.putExtra("sub_index", index);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // The timer is cancelled here and recreated on the next resume, so menu requests stop
        // while paused.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        Logger.debug(TAG, "onPause:取消[145,27]推送");
        if (subIndex != null) {
            // Sends the list request with isReq false; the log line above calls this cancelling
            // the push.
            requestStockInfo(false);
        }
    }

    public void setSingleClickListener(SingleClickListener listener) {
        this.singleClickListener = listener;
    }

    public void setPairClickListener(PairClickListener listener) {
        this.pairClickListener = listener;
    }

    public void parseHoldings(RecordTable recordTable) {
        int i;
        int total;
        // Rebuilds both mark lists on each reply from the holding maps that loadTData filled.
        holdingBuyList.clear();
        holdingSellList.clear();
        total = recordTable.size();
        LoginInfo clientIds;
        HashMap<String, LoginInfo> sellClientIdHashMap = new HashMap<String, LoginInfo>();
        HashMap<String, LoginInfo> buyClientIdHashMap = new HashMap<String, LoginInfo>();
        List<LoginInfo> clientIdList = new ArrayList<>();
        for (i = 0; i < total; i++) {
            recordTable.getTailInt(i);
            clientIds = new LoginInfo();
            clientIds.clientId = recordTable.getString(22);
            clientIds.accountName = recordTable.getString(20);
            clientIds.retryCount = recordTable.getInt(26);
            clientIds.channel = recordTable.getString(31);
            // Field 26 sorts rows: 0 into the buy map and 1 into the sell map, keyed by field 20;
            // other values only stay in clientIdList. A later row with the same name replaces an
            // earlier one.
            if (clientIds.retryCount == 0) {
                buyClientIdHashMap.put(clientIds.accountName, clientIds);
            } else if (clientIds.retryCount == 1) {
                sellClientIdHashMap.put(clientIds.accountName, clientIds);
            }
            clientIdList.add(clientIds);
        }
        for (LoginInfo loginInfo : clientIdList) {
            //沽
            PriceData holdItem = null;
            int sellHolding = 0;
            LoginInfo sellEntry = sellClientIdHashMap.get(loginInfo.accountName);
            //购
            int buyHolding = 0;
            LoginInfo buyEntry = buyClientIdHashMap.get(loginInfo.accountName);
            int status = -1;
            // Field 31 of the matching buy and sell rows is parsed as the held quantity; a missing
            // side counts as 0.
            if (sellEntry != null) {
                sellHolding = ParseUtils.parseInt(sellEntry.channel);
            }
            if (buyEntry != null) {
                buyHolding = ParseUtils.parseInt(buyEntry.channel);
            }
            if (sellEntry != null || buyEntry != null) {
                // Net color: equal quantities give gray, more bought than sold red, fewer green.
                // Example: buy 5 and sell 2 give red; buy 2 and sell 2 give gray.
                int value = sellHolding - buyHolding;
                if (value == 0) {
                    status = getResources().getColor(R.color.gray_2);
                } else if (buyHolding - sellHolding > 0) {
                    status = getResources().getColor(R.color.bg_rise_red);
                } else if (buyHolding - sellHolding < 0) {
                    status = getResources().getColor(R.color.bg_fall_green);
                }
                // The marker goes into the sell or buy holding map depending on whether clientId
                // contains the put or call character. Names that are not in the map built by
                // loadTData are ignored.
                if (loginInfo.clientId.contains("沽")) {
                    holdItem = holdingSellMap.get(loginInfo.accountName);
                } else if (loginInfo.clientId.contains("购")) {
                    holdItem = holdingBuyMap.get(loginInfo.accountName);
                }
                if (holdItem != null) {
                    holdItem.status = status;
                }
            }
            // Removing the name after it is handled means a second row with the same name finds
            // both entries null and is skipped, so each name is marked once.
            sellClientIdHashMap.remove(loginInfo.accountName);
            buyClientIdHashMap.remove(loginInfo.accountName);
        }
        // The lists follow the maps' insertion order, which is the order loadTData met the
        // contracts in quoteList.
        for (Map.Entry entry : holdingBuyMap.entrySet()) {
            holdingBuyList.add((PriceData) entry.getValue());
        }
        for (Map.Entry entry : holdingSellMap.entrySet()) {
            holdingSellList.add((PriceData) entry.getValue());
        }
        // Marks are shown only for sides whose body scroller is visible; a hidden side gets null.
        if (leftScroll.getVisibility() == View.VISIBLE) {
            midAdapter.setLowerMarks(holdingBuyList);
        } else {
            midAdapter.setLowerMarks(null);
        }

        if (rightScroll.getVisibility() == View.VISIBLE) {
            midAdapter.setUpperMarks(holdingSellList);
        } else {
            midAdapter.setUpperMarks(null);
        }
    }

    /**
     * Set by the host through setSingleClickListener; called from the middle column in modes 0 to
     * 5 with the matching call or put contract.
     */
    public interface SingleClickListener {
        void onSingleClick(StockInfo model);
    }

    /**
     * Set by the host through setPairClickListener; called in modes 6 to 13 with the two contracts
     * of the chosen rows, which may be null.
     */
    public interface PairClickListener {
        void onPairClick(StockInfo model1, StockInfo model2);
    }

    public void requestHoldingQuery() {
        // Without a trade connection nothing is sent, and the marks keep their earlier state.
        if (app.mTradeqqNet == null) {
            return;
        }
        Logger.debug(TAG, "[146,218] 个股持仓查询");
        // The reply comes back to this fragment's handler and is handled in processMessage under
        // arg1 218, which passes it to parseHoldings.
        app.mTradeqqNet.setHandler(handler);
        QueryFlagItem flagItem = new QueryFlagItem();
        // The query carries the account id and trade password from app.qqAccountInfo.
        flagItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        flagItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest218(flagItem);
    }
}
