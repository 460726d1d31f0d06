/*
 * Shows an underlying's price header above a list whose rows each hold a left and a right
 * horizontally scrolling column block, with three tabs choosing both blocks or only one of them.
 * initLogic waits for the first layout pass to measure the fixed column, then builds the header
 * cells and the adapter, picks the menu item saved under "TXbj_title_zqdm" and calls loadMenu.
 * loadMenu fills the title and month, builds the month popup and sends the board and page requests
 * through app.mHqNet with this screen's handler, and the replies are handled in processMessage.
 * Scroll views collected in leftScrolls and rightScrolls are kept in step by syncScrollPosition,
 * which gives the moving side x and the other side scrollRange minus x.
 */
package com.sellalia.hq.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.feng.skin.manager.loader.SkinManager;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.TxbjAdapter;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.MCHScrollView;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.SortTypeMapper;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

//报价
public class MTxbjActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private final static String TAG = MTxbjActivity.class.getSimpleName();

    private boolean isLandscape;
    /**
     * Stays true until the first page reply carrying a SelectionState is handled, so the row
     * centring and the delayed reveal run once, and onResume reloads only after that.
     */
    private boolean firstLoad = true;

    private TextView tv_back;
    /**
     * Stays null until loadMenu first succeeds, so a month click before then does nothing;
     * showMonthPopup replaces it on each successful load.
     */
    private android.widget.PopupWindow monthPopup;
    private int layoutMode;//0横屏 1竖屏
    private TxbjAdapter adapter;
    /**
     * Index into app.mTMenu.items. It starts from the "sub_index" extra and is overwritten by
     * selectMenuByCode when the saved code matches an item.
     */
    private int selectedMenuIndex;

    private ListView gridListView;
    /**
     * Column ids from getTxbjFields. The right header follows this order and the left header uses
     * it reversed.
     */
    private List<Integer> dataList;//列表内容
    private int contentWidth;//列区域宽度
    /**
     * Set in initLogic to 8 when the screen is wider than tall and to 4 otherwise; every header
     * cell is contentWidth / visibleColumns wide.
     */
    private int visibleColumns;//可见的列数

    /**
     * syncScrollPosition compares this by identity against leftScrolls to tell which side moved,
     * and skips it when scrolling the others.
     */
    public HorizontalScrollView activeScrollView;
    private TextView txbj_tv_title;
    private TextView txbj_tv_month;
    private LinearLayout ll_entry;
    private TextView txbj_tv_nowPrice;
    private TextView txbj_tv_zd;
    private TextView txbj_tv_fd;
    private TextView txbj_tv_name;
    private TextView txbj_tv_zxj;

    /**
     * Cleared the first time onScroll finds enough rows and scroll views, so its catch-up block
     * runs only once.
     */
    private boolean canSyncScroll = true;    //同步活动


    private ProgressBar progressBar;

    private LinearLayout ll_content;
    private MCHScrollView item_scroll_left;
    private MCHScrollView item_scroll_right;
    private boolean syncEnabled = true;
    /**
     * Set when tab 0 is picked while rows exist; onScroll clears it after scrolling every left
     * view to scrollRange.
     */
    private boolean pendingScrollSync = false;//等待滚动同步的标志

    /**
     * Records whether the last sync came from a left view, so onScroll knows which side takes
     * scrollX directly and which takes its mirror.
     */
    private boolean leftActive = false;
    private RadioGroup rg_qqbd;
    private ImageView cursor;//游标
    private TextView ll_rgu;
    private TextView ll_rgou;

    private int currentTab = 0;//当前TAB编号
    private int tabWidth;//每个TAB的宽度
    private int cursorOffset;//游标水平偏移量
    /**
     * The length of 3 fixes the tab width (screenWidth / 3) and the radio ids 0 to 2 that
     * onCheckedChanged relies on.
     */
    private String[] tabTitles = {"T型报价", "认购期权", "认沽期权"};

    private LinearLayout txbj_ll_left;
    private LinearLayout txbj_ll_right;
    /**
     * Last position passed to syncScrollPosition, replayed onto newly shown rows in onScroll and
     * on tab switches.
     */
    private int scrollX, scrollY;//当前横纵滚动条位置
    private int pendingIndex = 0;
    /**
     * onResume sets it so a reload keeps the chosen tab; processMessage clears it after the next
     * SelectionState.
     */
    private boolean skipNextUpdate = false;//为true时不重置到第一个TAB

    /**
     * The tab and scroll loops read rightScrolls with leftScrolls' indices, so the right list must
     * be at least as long as the left one for those get calls to succeed.
     */
    public List<MCHScrollView> leftScrolls = new ArrayList<>();
    public List<MCHScrollView> rightScrolls = new ArrayList<>();
    protected List<TextView> titleViews = new ArrayList<>();
    public List<StockInfo> itemList = new ArrayList<>();//股票数据清单
    /**
     * Latest StockInfo from a reply; while it is null, clicks and long presses on ll_entry do
     * nothing.
     */
    private StockInfo hsinfo;
    /**
     * Mirror bound between the two sides. With 10 columns, 4 visible and contentWidth 800 it is
     * (10 - 2) * 800 / 4 = 1600, so a left view at 1600 maps to a right view at 0.
     */
    public int scrollRange = 0;//滚动范围
    /**
     * Rows that fit in the list, computed on the first load; stays 0 until then, so onScroll's
     * checks pass as soon as any row is visible.
     */
    private int visibleCount;//列表可见行数

    /**
     * Index into the selected item's extraCodes; onResume resets it to 0 when the underlying
     * changes.
     */
    private int selectedMonthIndex;

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initView's findViewById lookups can only find views once this layout is set.
        this.setContentView(R.layout.ql_activity_mtxbj);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void initView() {
        tv_back = (TextView) findViewById(R.id.tv_back);
        gridListView = (ListView) findViewById(R.id.lv_grid);
        txbj_tv_title = (TextView) findViewById(R.id.tv_title);
        txbj_tv_month = (TextView) findViewById(R.id.tv_month);
        ll_entry = (LinearLayout) findViewById(R.id.ll_entry);
        txbj_tv_nowPrice = (TextView) findViewById(R.id.tv_nowPrice);
        txbj_tv_zd = (TextView) findViewById(R.id.tv_zd);
        txbj_tv_fd = (TextView) findViewById(R.id.tv_fd);
        txbj_tv_name = (TextView) findViewById(R.id.tv_name);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ll_content = (LinearLayout) findViewById(R.id.ll_content);
        item_scroll_left = (MCHScrollView) findViewById(R.id.item_scroll_left);
        item_scroll_right = (MCHScrollView) findViewById(R.id.item_scroll_right);
        txbj_tv_zxj = (TextView) findViewById(R.id.tv_zxj);
        txbj_ll_left = (LinearLayout) findViewById(R.id.ll_left);
        txbj_ll_right = (LinearLayout) findViewById(R.id.ll_right);
        rg_qqbd = (RadioGroup) findViewById(R.id.rg_qqbd);
        cursor = (ImageView) findViewById(R.id.cursor);
        ll_rgu = (TextView) findViewById(R.id.tv_rgu);
        ll_rgou = (TextView) findViewById(R.id.tv_rgou);
        // Needs rg_qqbd, which is bound on the line above.
        initTabs();
    }

    @SuppressLint("NewApi")
    @Override
    protected void initLogic() {
        // Only the column count depends on orientation; everything else is derived from
        // screenWidth.
        if (screenWidth > screenHeight) {//横屏
            layoutMode = 0;
            visibleColumns = 8;
            isLandscape = false;
        } else {//竖屏
            layoutMode = 1;
            visibleColumns = 4;
            isLandscape = true;
        }
        // The header's right scroll view goes in at once, while the left header view joins
        // leftScrolls only after a 5 ms delay.
        rightScrolls.add(item_scroll_right);
        registerTitleView(txbj_tv_zxj);
        selectedMenuIndex = getIntent().getIntExtra("sub_index", 0);

        // n is captured as a final local so the layout listener below can use it.
        dataList = app.spUtils.getTxbjFields();
        final int n = dataList.size();
        // The fixed column's width is only known after layout, so all width-dependent setup waits
        // for the first global layout pass.
        txbj_tv_zxj.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first keeps later layout passes from adding a
                        // second set of header cells.
                        txbj_tv_zxj.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        //加载完成时获取加载后的TextView尺寸
                        contentWidth = screenWidth - txbj_tv_zxj.getWidth();
                        scrollRange = (n - visibleColumns / 2) * contentWidth / visibleColumns;
                        // Built in reverse, so the first field sits at the right edge of the left
                        // block, next to the fixed column, mirroring the right header.
                        for (int i = n - 1; i >= 0; i--) {
                            TextView rb = new TextView(context);
                            rb.setLayoutParams(new LayoutParams(contentWidth / visibleColumns, LayoutParams.MATCH_PARENT));
                            rb.setGravity(Gravity.CENTER);
                            rb.setText(SortTypeMapper.getColumnName(dataList.get(i)));
                            rb.setTextColor(getResources()
                                    .getColor(R.color.ql_txbj_subscribe_text));
                            rb.setBackgroundColor(getResources()
                                    .getColor(R.color.ql_txbj_subscribe_filed_bg));
                            txbj_ll_left.addView(rb);
                        }
                        // Posted so the left header scrolls to its right end after its children
                        // are measured; it joins leftScrolls only then, so syncs before that pass
                        // it by.
                        new Handler().postDelayed(new Runnable() { // 延迟滚动到最右端，等待布局生效
                            @Override
                            public void run() {
                                item_scroll_left.fullScroll(View.FOCUS_RIGHT);
                                leftScrolls.add(item_scroll_left);
                            }
                        }, 5);
                        // The right header keeps dataList order, with the first field next to the
                        // fixed column.
                        for (int i : dataList) {
                            TextView rb = new TextView(context);
                            rb.setLayoutParams(new LayoutParams(contentWidth / visibleColumns, LayoutParams.MATCH_PARENT));
                            rb.setGravity(Gravity.CENTER);
                            rb.setText(SortTypeMapper.getColumnName(i));
                            rb.setTextColor(getResources().getColor(R.color.ql_txbj_put_text));
                            rb.setBackgroundColor(getResources().getColor(R.color.ql_txbj_put_filed_bg));
                            txbj_ll_right.addView(rb);
                        }
                        // The adapter gets the same width and column count, so row cells line up
                        // with the header cells.
                        adapter = new TxbjAdapter(MTxbjActivity.this, contentWidth, visibleColumns, dataList);
                        gridListView.setAdapter(adapter);
                        gridListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                        gridListView.setOnScrollListener(scrollListener);
                        // Places the cursor image under currentTab before any tab change animates
                        // it.
                        updateCursor();
                        String newCode = app.spUtils.getString("TXbj_title_zqdm");
                        // Runs before loadMenu so the title, month and requests use the saved
                        // underlying when one matches.
                        selectMenuByCode(newCode);
                        loadMenu();
                    }
                });
    }

    private void initTabs() {
        ColorStateList txtColors = SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        // Each radio id is set to its index so checkedId can double as the tab number.
        for (int i = 0, length = tabTitles.length; i < length; i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(tabTitles[i]);
            radioButton.setTextColor(txtColors);
            radioButton.setTextSize(16);
            // Every tab gets an equal share, e.g. 1080 / 3 = 360 pixels.
            rg_qqbd.addView(radioButton, screenWidth / length, LayoutParams.MATCH_PARENT);
        }
        // Checks the tab at currentTab, which is 0 at this point.
        View view = rg_qqbd.getChildAt(currentTab);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    protected void initListeners() {
        tv_back.setOnClickListener(this);
        txbj_tv_month.setOnClickListener(this);
        ll_entry.setOnClickListener(this);
        ll_entry.setOnLongClickListener(longClickListener);
        rg_qqbd.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:"
                + msg.arg1);
        // Both 100 and 101 refresh the header from a StockInfo and pass rows from a SelectionState
        // to the adapter; only 100 also resets the tab and runs the first-load steps.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        hsinfo = (StockInfo) msg.obj;
                        updatePriceViews(hsinfo);
                    }
                } else if (msg.arg1 == 27) {
                    if (msg.obj instanceof SelectionState) {
                        SelectionState data = (SelectionState) msg.obj;
                        // Unless the reload came from onResume, checking the first tab fires
                        // onCheckedChanged and shows both sides.
                        if (!skipNextUpdate) {
                            View firstTab = rg_qqbd.getChildAt(0);
                            if (firstTab instanceof RadioButton) {
                                ((RadioButton) firstTab).setChecked(true);
                            }
                        }
                        // Cleared each time, so only the one reply after onResume keeps the tab.
                        skipNextUpdate = false;
                        adapter.updateData(data.items);
                        // On the first load this looks for a row with rowType 0 and flag 'H' and
                        // scrolls the list to it; for example i = 40 with visibleCount 10 selects
                        // row 40 / 2 - 10 / 2 = 15.
                        if (firstLoad) {
                            for (int i = 0; i < data.items.size(); i++) {
                                if (data.items.get(i).rowType == 0 && data.items.get(i).flag == 'H') {
                                    // A fresh row view is measured with unspecified limits to get
                                    // its natural height.
                                    View itemView = adapter.getView(0, null, gridListView);
                                    itemView.measure(0, 0);
                                    // Rounded up, so a 1000 pixel list with 90 pixel rows gives
                                    // ceil(11.1) = 12.
                                    visibleCount = (int) Math.ceil(gridListView.getHeight() * 1.0 / itemView.getMeasuredHeight());
                                    gridListView.setSelection(i / 2 - visibleCount / 2);
                                }
                            }
                            firstLoad = false;
                            // Queues message 1234 a second later; case 1234 below reveals
                            // ll_content and hides the progress bar.
                            handler.sendEmptyMessageDelayed(1234, 1000);//延迟1秒显示内容
                        }
                    }
                }
                break;
            case 101:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        hsinfo = (StockInfo) msg.obj;
                        updatePriceViews(hsinfo);
                    }
                } else if (msg.arg1 == 27) {
                    if (msg.obj instanceof SelectionState) {
                        SelectionState data = (SelectionState) msg.obj;
                        adapter.updateData(data.items);
                    }
                }
                break;
            case 1234:
                ll_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }


    @SuppressLint("StaticFieldLeak")
    private void loadMenu() {
        // The menu may not be ready yet, so it is awaited off the UI thread, and the views are
        // filled in onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    StockList dataMenu;
                    // 等待菜单数据可用
                    do {
                        // Returns at once when app.mTMenu already has a named item at
                        // selectedMenuIndex.
                        if (app.mTMenu.items.size() > 0 && !TextUtils.isEmpty(app.mTMenu.items.get(selectedMenuIndex).name)) {
                            return true;
                        }
                        // Otherwise parses the JSON cached under "txbj_menu", repeating until a
                        // non-empty list comes out.
                        dataMenu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
                    } while (dataMenu == null || dataMenu.items.size() <= 0);
                    // The cached menu replaces app.mTMenu, so later index lookups use it.
                    app.mTMenu = dataMenu;
                    return true;
                } catch (Exception e) {
                    // Any exception, such as an index past the end of the items, yields false, and
                    // onPostExecute then changes nothing.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On success this fills the title and month from the selected item, rebuilds the
                // popup, then sends the board request followed by the page request.
                if (success) {
                    txbj_tv_title.setText(app.mTMenu.items.get(selectedMenuIndex).name);
                    txbj_tv_month.setText(formatMonth(app.mTMenu.items.get(selectedMenuIndex).extraCodes.get(selectedMonthIndex)));
                    showMonthPopup(selectedMenuIndex);
                    subscribeQuote();
                    requestStockData();
                }
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first start is loaded by initLogic; later resumes re-read the saved code and reload
        // while keeping the current tab.
        if (!firstLoad) {
            skipNextUpdate = true;
            int previousMenuIndex = selectedMenuIndex;
            selectMenuByCode(app.spUtils.getString("TXbj_title_zqdm"));
            // A different underlying resets the month to its first contract month, because the old
            // index may not exist in the new list.
            if (selectedMenuIndex != previousMenuIndex) {
                selectedMonthIndex = 0;
            }
            loadMenu();
        }
    }

    private void selectMenuByCode(String code) {
        // A linear scan in which the last matching code wins; a null or unmatched code leaves
        // selectedMenuIndex unchanged.
        int index = 0;
        for (UnderlyingItem stockInfo : app.mTMenu.items) {
            if (TextUtils.equals(code, stockInfo.code)) {
                selectedMenuIndex = index;
            }
            index++;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_month:
                // Toggles the popup below the month label.
                if (monthPopup != null && monthPopup.isShowing()) {
                    monthPopup.dismiss();
                } else if (monthPopup != null) {
                    monthPopup.showAsDropDown(txbj_tv_month);
                }
                break;
            case R.id.ll_entry:
                // The header area opens sub page 2 for the current StockInfo.
                if (hsinfo != null)
                    openSubPage(2, hsinfo);
                break;
            default:
                break;
        }
    }

    /**
     * Each popup row holds its own month index; a click stores it, updates the label, closes the
     * popup and requests the page again.
     */
    private class MonthOptionListener implements View.OnClickListener {
        public MonthOptionListener(int index) {
            this.index = index;
        }

        private int index;

        @Override
        public void onClick(View v) {
            selectedMonthIndex = index;
            txbj_tv_month.setText(formatMonth(app.mTMenu.items.get(selectedMenuIndex).extraCodes.get(selectedMonthIndex)));
            if (monthPopup != null && monthPopup.isShowing()) {
                monthPopup.dismiss();
            }
            // Only the page is re-requested; the board subscription is not sent again.
            requestStockData();
        }
    }

    private void updatePriceViews(StockInfo item) {
        // 当前价
        PriceData data = QuoteUtils.buildPriceItem(context, item.lastPrice, item.preClose, item.decimals, item.decimals);
        txbj_tv_nowPrice.setText(data.text);
        txbj_tv_nowPrice.setTextColor(data.value);
        // 涨跌
        data = QuoteUtils.buildSignedItem(context, item.change, item.decimals, item.decimals, true);
        txbj_tv_zd.setText(data.text);
        txbj_tv_zd.setTextColor(data.value);
        // 涨跌幅度
        data = QuoteUtils.buildSignedItem(context, item.changePercent, 2, 2, true);
        txbj_tv_fd.setText(data.text + "%");
        txbj_tv_fd.setTextColor(data.value);
        // 股票简称
        txbj_tv_name.setText(app.mTMenu.items.get(selectedMenuIndex).name);
    }

    private void showMonthPopup(int index) {
        // Any open popup is dismissed before its reference is replaced.
        if (monthPopup != null && monthPopup.isShowing()) {
            monthPopup.dismiss();
        }
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.color.bg_red);
        int i = 0;
        // One row per contract month, with a 1 dp white divider between rows and none after the
        // last.
        for (int month : app.mTMenu.items.get(index).extraCodes) {
            TextView tv = new TextView(this);
            tv.setPadding(0, 15, 0, 15);
            tv.setGravity(Gravity.CENTER);
            tv.setText(formatMonth(month));
            tv.setTextSize(16);
            tv.setTextColor(getResources().getColor(android.R.color.white));
            tv.setOnClickListener(new MonthOptionListener(i));
            container.addView(tv);
            if (i < app.mTMenu.items.get(index).extraCodes.size() - 1) {
                LinearLayout line = new LinearLayout(this);
                LayoutParams par = new LayoutParams(LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(context, 1.0F));
                par.setMargins(10, 0, 10, 0);
                line.setLayoutParams(par);
                line.setBackgroundColor(Color.WHITE);
                container.addView(line);
            }
            i++;
        }
        // 80 dp wide, with height wrapping its rows.
        monthPopup = new PopupWindow(container,
                DensityUtils.dp2px(context, 80.0F), LayoutParams.WRAP_CONTENT);
        monthPopup.setOutsideTouchable(true);
        monthPopup.setFocusable(true);
        // Fully transparent background drawable.
        ColorDrawable cd = new ColorDrawable(0x0000000);
        monthPopup.setBackgroundDrawable(cd);
    }

    private void subscribeQuote() {
        byte market = app.mTMenu.items.get(selectedMenuIndex).market;
        String code = app.mTMenu.items.get(selectedMenuIndex).code;
        // The handler is set before each send so the reply reaches this screen's processMessage.
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendBoardRequest(app.mHqNet, market, code);

    }

    private void requestStockData() {
        // Earlier stock infos are cleared before the new page request.
        app.mStockInfos.clear();
        UnderlyingItem info = new UnderlyingItem();
        UnderlyingItem item = app.mTMenu.items.get(selectedMenuIndex);
        info.market = item.market;
        info.code = item.code;
        // The request targets the selected month of the selected underlying, from position 0, for
        // the columns in dataList.
        info.contractDate = item.extraCodes.get(selectedMonthIndex);
        info.startPos = 0;
        info.requestCount = -1;
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendPageRequest(app.mHqNet, info, dataList, true);
    }

    /**
     * Scroll views are appended, so each one's index is its registration order.
     */
    public void registerScrollView(MCHScrollView scrollView, boolean isLeft) {
        if (isLeft) {
            leftScrolls.add(scrollView);
        } else {
            rightScrolls.add(scrollView);
        }
        Logger.info(TAG, "left size:" + leftScrolls.size() + "  right size:"
                + rightScrolls.size());
    }

    public void registerTitleView(TextView titleView) {
        titleViews.add(titleView);
    }

    //将当前滚动位置同步到其余滚动视图
    public void syncScrollPosition(int posX, int posY, int dY, int maxY) {
        // Saved so rows that appear later can be moved to the same place.
        scrollX = posX;
        scrollY = posY;
        syncEnabled = false;
        // A view not found in leftScrolls, including a null activeScrollView, is treated as the
        // right side.
        boolean isLeft = false;
        for (MCHScrollView scrollView : leftScrolls) {
            if (activeScrollView == scrollView) {
                isLeft = true;
                break;
            }
        }
        leftActive = isLeft;
        // The moving side gets posX and the other side its mirror; with scrollRange 1600 and posX
        // 400 the other side goes to 1200.
        if (isLeft) {
            for (MCHScrollView scrollView : leftScrolls) {
                if (activeScrollView != scrollView) {
                    scrollView.smoothScrollTo(posX, posY);
                }
            }

            for (MCHScrollView scrollView : rightScrolls) {
                if (activeScrollView != scrollView) {
                    scrollView.smoothScrollTo(scrollRange - posX, posY);
                }
            }
        } else {
            for (MCHScrollView scrollView : rightScrolls) {
                if (activeScrollView != scrollView) {
                    scrollView.smoothScrollTo(posX, posY);
                }
            }
            for (MCHScrollView scrollView : leftScrolls) {
                if (activeScrollView != scrollView) {
                    scrollView.smoothScrollTo(scrollRange - posX, posY);
                }
            }
        }
    }

    private String formatMonth(int ym) {
        // Months are read from the fifth and sixth decimal digits: a value whose digits there are
        // "07" gives "7月". Fewer than six digits throws StringIndexOutOfBoundsException, and other
        // digit pairs give "".
        String head = String.valueOf(ym);
        String month = head.substring(4, 6);
        if (month.equals("01")) {
            return "1月";
        } else if (month.equals("02")) {
            return "2月";
        } else if (month.equals("03")) {
            return "3月";
        } else if (month.equals("04")) {
            return "4月";
        } else if (month.equals("05")) {
            return "5月";
        } else if (month.equals("06")) {
            return "6月";
        } else if (month.equals("07")) {
            return "7月";
        } else if (month.equals("08")) {
            return "8月";
        } else if (month.equals("09")) {
            return "9月";
        } else if (month.equals("10")) {
            return "10月";
        } else if (month.equals("11")) {
            return "11月";
        } else if (month.equals("12")) {
            return "12月";
        }
        return "";
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (hsinfo != null) {
                // A long press opens sub page 4 instead of the 2 that a click opens.
                openSubPage(4, hsinfo);
            }
            // Returning true consumes the long press, so the click on ll_entry does not follow.
            return true;
        }
    };


    private void openSubPage(int key, StockInfo info) {
        StockOrder orderData = new StockOrder();
        orderData.code = info.code;
        orderData.market = info.market;
        orderData.name = info.name;
        orderData.type = info.decimals;
        // The order is written to preferences under "hyinfo" before the activity starts; the
        // decimals go into the type field.
        SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(orderData));
        Intent intent = new Intent(MTxbjActivity.this, SubMainActivity.class);
        // The key becomes the "sub_index" extra of SubMainActivity.
        intent.putExtra("sub_index", key);
        startActivity(intent);
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Acts only once the list shows more rows than visibleCount.
            if (visibleItemCount >= visibleCount + 1) {
                // The one-time catch-up needs at least visibleItemCount + 2 left views; i is the
                // most recently registered pair.
                if (canSyncScroll && leftScrolls.size() >= visibleItemCount + 2) {
                    canSyncScroll = false;
                    int i = leftScrolls.size() - 1;
                    Logger.verbose(TAG, i + "");
                    // The side that led the last sync gets scrollX and the other gets scrollRange
                    // - scrollX, with visibility and weights matching the current tab.
                    if (leftActive) {//左侧为当前滚动视图
                        if (currentTab == 0) {
                            leftScrolls.get(i).smoothScrollTo(scrollX, scrollY);
                            rightScrolls.get(i).smoothScrollTo(scrollRange - scrollX, scrollY);
                            rightScrolls.get(i).setVisibility(View.VISIBLE);
                            leftScrolls.get(i).setVisibility(View.VISIBLE);
                            leftScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                            rightScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        } else if (currentTab == 1) {
                            rightScrolls.get(i).setVisibility(View.GONE);
                            leftScrolls.get(i).setVisibility(View.VISIBLE);
                            leftScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                            leftScrolls.get(i).smoothScrollTo(scrollX, scrollY);
                            rightScrolls.get(i).smoothScrollTo(scrollRange - scrollX, scrollY);
                        } else if (currentTab == 2) {
                            rightScrolls.get(i).setVisibility(View.VISIBLE);
                            leftScrolls.get(i).setVisibility(View.GONE);
                            rightScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                            rightScrolls.get(i).smoothScrollTo(scrollRange - scrollX, scrollY);
                            leftScrolls.get(i).smoothScrollTo(scrollX, scrollY);
                        }
                    } else {
                        if (currentTab == 0) {
                            leftScrolls.get(i).smoothScrollTo(scrollRange - scrollX, scrollY);
                            rightScrolls.get(i).smoothScrollTo(scrollX, scrollY);
                            rightScrolls.get(i).setVisibility(View.VISIBLE);
                            leftScrolls.get(i).setVisibility(View.VISIBLE);
                            leftScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                            rightScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        } else if (currentTab == 1) {
                            leftScrolls.get(i).smoothScrollTo(scrollRange - scrollX, scrollY);
                            rightScrolls.get(i).smoothScrollTo(scrollX, scrollY);
                            rightScrolls.get(i).setVisibility(View.GONE);
                            leftScrolls.get(i).setVisibility(View.VISIBLE);
                            leftScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        } else if (currentTab == 2) {
                            rightScrolls.get(i).smoothScrollTo(scrollX, scrollY);
                            rightScrolls.get(i).setVisibility(View.VISIBLE);
                            leftScrolls.get(i).setVisibility(View.GONE);
                            rightScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        }
                    }
                }
            }
            // Consumes the flag set on tab 0, moving every left view back to scrollRange.
            if (visibleItemCount >= visibleCount + 1) {
                if (currentTab == 0 && pendingScrollSync) {
                    pendingScrollSync = false;
                    for (int i = 0; i < leftScrolls.size(); i++) {
                        leftScrolls.get(i).smoothScrollTo(scrollRange, scrollY);
                    }
                }
            }
        }
    };

    //T型报价,认购 认沽
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The checked id equals the tab index, because initTabs sets each id to i, so
            // multiplying by tabWidth gives the cursor x.
            Animation animation = new TranslateAnimation(currentTab * tabWidth, checkedId * tabWidth, 0, 0);
            // Keeps the cursor at its end position after the animation.
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);
            // Updated after the animation is built, so the start position still uses the old tab.
            currentTab = checkedId;
            switch (checkedId) {
                case 0:
                    ll_rgou.setVisibility(View.VISIBLE);
                    ll_rgu.setVisibility(View.VISIBLE);
                    if (leftScrolls.size() > 0) {
                        // Rows registered later get their reset in onScroll through this flag.
                        pendingScrollSync = true;// 设置同步标志
                    }
                    for (int i = 0; i < leftScrolls.size(); i++) {//左右两边都显示出来，并分布为四份
                        final int row = i;
                        rightScrolls.get(i).setVisibility(View.VISIBLE);
                        leftScrolls.get(i).setVisibility(View.VISIBLE);
                        // Both sides get weight 4, sharing the row equally.
                        leftScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        rightScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 4));
                        // Posted so the scroll runs after the new layout params take effect; left
                        // goes to scrollRange and right to 0, each side's starting edge.
                        new Handler().postDelayed(new Runnable() { // 延迟滚动，等待布局生效
                            @Override
                            public void run() {
                                leftScrolls.get(row).smoothScrollTo(scrollRange, scrollY);
                                rightScrolls.get(row).smoothScrollTo(0, scrollY);
                            }
                        }, 5);
                    }
                    break;
                case 1:
                    ll_rgu.setVisibility(View.GONE);
                    ll_rgou.setVisibility(View.VISIBLE);
                    for (int i = 0; i < leftScrolls.size(); i++) {//只显示左侧
                        rightScrolls.get(i).setVisibility(View.GONE);
                        leftScrolls.get(i).setVisibility(View.VISIBLE);
                        // The left side alone takes weight 8, the whole row.
                        leftScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 8));
                        leftScrolls.get(i).smoothScrollTo(scrollRange, scrollY);
                    }
                    break;
                case 2:
                    ll_rgu.setVisibility(View.VISIBLE);
                    ll_rgou.setVisibility(View.GONE);
                    for (int i = 0; i < leftScrolls.size(); i++) {//只显示右侧
                        leftScrolls.get(i).setVisibility(View.GONE);
                        rightScrolls.get(i).setVisibility(View.VISIBLE);
                        rightScrolls.get(i).smoothScrollTo(0, scrollY);
                        // The right side alone takes weight 8 and starts at 0.
                        rightScrolls.get(i).setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 8));
                    }
                    break;
            }
        }
    };

    private void updateCursor() {
        tabWidth = screenWidth / tabTitles.length;
        // Centres a 60 dp cursor in its tab; with 360 pixel tabs and 180 pixels for 60 dp it gives
        // (360 - 180) / 2 + currentTab * 360, so 90 for tab 0.
        cursorOffset = (tabWidth - DensityUtils.dp2px(context, 60.0F)) / 2 + currentTab * tabWidth;
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursor.setImageMatrix(matrix);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the orientation and defers to the base class.
        Logger.verbose("横竖屏切换", this.getResources().getConfiguration().orientation + "");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.verbose("", "销毁了");
    }
}
