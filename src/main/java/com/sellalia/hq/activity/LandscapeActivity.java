/*
 * Runs a full-screen landscape quote page for one security: a header quote, a block of eight
 * labelled values, an order book, and either an intraday trend chart with a tick list or a K-line
 * chart. initLayout reads the market, code, period position and indicator id from the intent, and
 * onResume sends the requests, each tagged with requestId after registering the activity's handler
 * with app.mHqNet. Replies and pushes arrive through onEvent, which repacks them into a Message
 * for processMessage. processMessage dispatches on reply or push and on a subtype, and most
 * branches drop results whose echoed id is not requestId. kLineType and kLinePeriodId are shared
 * state, translated by toKLineType, toTabIndex and toKLinePeriodCode, and the chosen period is
 * saved as JSON in shared preferences under "k_setingdata".
 */
package com.sellalia.hq.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.feng.skin.manager.loader.SkinManager;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.TradeSettings;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.IndicatorConfig;
import com.sellalia.common.bean.ShortItem;
import com.sellalia.common.bean.ResultList;
import com.sellalia.common.bean.TickData;
import com.sellalia.common.bean.StockParams;
import com.sellalia.common.bean.PageResult;
import com.sellalia.common.bean.PriceEntry;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.SymbolItem;
import com.sellalia.common.bean.ResultContainer;
import com.sellalia.common.bean.VersionInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.view.KLineFrameLayout;
import com.sellalia.common.view.TrendLayout;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description:全屏(横屏)界面
 */
public class LandscapeActivity extends BaseActivity {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = LandscapeActivity.class.getSimpleName();

    /**
     * Header views plus eight name/value pairs; updateQuote relabels all eight names according to
     * which of its three market branches applies.
     */
    private TextView tv_zqmc, tv_zqdm, tv_nowPrice, tv_zd, tv_zf, tv_value1, tv_value2, tv_value3, tv_value4,
            tv_value5, tv_value6, tv_value7, tv_value8, tv_name1, tv_name2, tv_name3, tv_name4,
            tv_name5, tv_name6, tv_name7, tv_name8;
    /**
     * Shown by requestKLine, requestTrend and toggleSelfSelect, and hidden by the K-line, trend
     * and watchlist replies in processMessage.
     */
    private ProgressBar progressBar;
    private KLineFrameLayout kLineView;
    private TrendLayout trendLineView;
    private RadioGroup rg_details;
    /**
     * lv_bs holds the order book rows and lv_detail holds the tick rows; rg_details switches which
     * of the two is visible.
     */
    private ListView lv_bs, lv_detail;
    private TypedListAdapter<TickData> detailListAdapter;
    /**
     * ll_rigth is made visible only by updateOrderBook; fl_content's height is split up to size
     * the rows of both lists.
     */
    private LinearLayout ll_rigth, ll_trendView;
    private FrameLayout fl_content;

    /**
     * Also sent as the period type of K-line requests for day and minute lines; week, month and
     * year send 1 plus a larger count (see requestKLine).
     */
    private int kLineType = 1; //-1-分时，1-日线，2-周线，3-月线，12-年线，4/6/7/5-分钟线
    /**
     * Period position, which is -1 for the trend view, 0-3 for the 5/15/30/60-minute lines, and 4,
     * 5, 6 and 7 for day, week, month and year, as used by toTabIndex.
     */
    private int kLinePeriodId = -1; //K线周期id
    private int kLineTargetId = 0; //指标类型
    /**
     * Replaced on every K-line list reply; a push of one bar swaps that bar in for the last item
     * of this series.
     */
    private ListResult kLineData = new ListResult(); //K线数据（多条）
    /**
     * Paging info from subtype 16, passed along with every K-line redraw.
     */
    private PageResult kLineInfo; //K线分页数据

    /**
     * Latest quote, which the tick adapter reads when binding rows to pick the price baseline.
     */
    private StockInfo stockQuote;
    /**
     * Code and market come from the intent and go into every request and every watchlist entry.
     */
    private String stockCode;
    private byte market;
    /**
     * True while the code is in app.mZxStockInfos; it decides whether the tv_zx button adds or
     * removes.
     */
    private boolean zxState = false; //是否加入自选的状态
    private long lastUpdateTime = 0L;
    /**
     * Config last loaded from "k_setingdata"; endIndex receives kLineType and startIndex the
     * period position before it is saved back.
     */
    private IndicatorConfig kSetingBean;
    /**
     * Set from stockQuote.decimals on a quote reply and used to format tick prices.
     */
    private int dotSize = 2; //小数点位数(根据实际返回值来修改)

    //分时、各种K线的tab
    private TextView tv_trend, tv_kline_day, tv_kline_week, tv_kline_month, tv_kline_year, tv_kline_minute, tv_vertical, tv_zx;
    /**
     * Tabs in the fixed order trend, day, week, month, year, minute; the index into this list is
     * what toTabIndex returns, so the order must match it.
     */
    private List<View> listTab = new ArrayList<>();
    /**
     * Skin main text colour, used as the neutral colour for unchanged prices and for labels.
     */
    private int csValue; //当前文字颜色
    private Rect rect;
    /**
     * Markets 1 and 2 are treated as indices: preClose is their baseline and their tick direction
     * column keeps one colour.
     */
    private boolean isIndex = false; //是否是指数
    /**
     * Sent with every request and compared against the echoed pageId, count or size field, so
     * replies meant for other pages are ignored.
     */
    int requestId = 102;

    /**
     * Sets the layout, which initView needs in place before its findViewById calls can return
     * views.
     */
    @Override
    protected void initData(Bundle intentBundle) {
        //设置布局
        setContentView(R.layout.ql_activity_landscape);
    }

    /**
     * Binds all views, fills listTab, selects the first detail radio button and reads the skin
     * text colour.
     */
    @Override
    protected void initView() {
        //查找控件
        //header
        tv_zqmc = (TextView) findViewById(R.id.tv_zqmc);
        tv_zqdm = (TextView) findViewById(R.id.tv_zqdm);
        tv_nowPrice = (TextView) findViewById(R.id.tv_nowPrice);
        tv_zd = (TextView) findViewById(R.id.tv_zd);
        tv_zf = (TextView) findViewById(R.id.tv_zf);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        tv_value1 = (TextView) findViewById(R.id.tv_value1);
        tv_value2 = (TextView) findViewById(R.id.tv_value2);
        tv_value3 = (TextView) findViewById(R.id.tv_value3);
        tv_value4 = (TextView) findViewById(R.id.tv_value4);
        tv_value5 = (TextView) findViewById(R.id.tv_value5);
        tv_value6 = (TextView) findViewById(R.id.tv_value6);
        tv_value7 = (TextView) findViewById(R.id.tv_value7);
        tv_value8 = (TextView) findViewById(R.id.tv_value8);
        tv_name1 = (TextView) findViewById(R.id.tv_name1);
        tv_name2 = (TextView) findViewById(R.id.tv_name2);
        tv_name3 = (TextView) findViewById(R.id.tv_name3);
        tv_name4 = (TextView) findViewById(R.id.tv_name4);
        tv_name5 = (TextView) findViewById(R.id.tv_name5);
        tv_name6 = (TextView) findViewById(R.id.tv_name6);
        tv_name7 = (TextView) findViewById(R.id.tv_name7);
        tv_name8 = (TextView) findViewById(R.id.tv_name8);

        //kLineView
        kLineView = (KLineFrameLayout) findViewById(R.id.klineView);
        // Hides the chart's own settings control on this screen.
        kLineView.setSetingInvisible(); //横屏时不显示设置

        //tab
        tv_trend = (TextView) findViewById(R.id.tv_trend);
        tv_kline_day = (TextView) findViewById(R.id.tv_kline_day);
        tv_kline_week = (TextView) findViewById(R.id.tv_kline_week);
        tv_kline_month = (TextView) findViewById(R.id.tv_kline_month);
        tv_kline_year = (TextView) findViewById(R.id.tv_kline_year);
        tv_kline_minute = (TextView) findViewById(R.id.tv_kline_minute);
        tv_vertical = (TextView) findViewById(R.id.tv_vertical);
        tv_zx = (TextView) findViewById(R.id.tv_zx);
        // The add order fixes each tab's index, and toTabIndex and initLogic depend on it.
        listTab.add(tv_trend);
        listTab.add(tv_kline_day);
        listTab.add(tv_kline_week);
        listTab.add(tv_kline_month);
        listTab.add(tv_kline_year);
        listTab.add(tv_kline_minute);

        //trendLayout
        trendLineView = (TrendLayout) findViewById(R.id.trendView);
        rg_details = (RadioGroup) findViewById(R.id.rg_details);
        lv_bs = (ListView) findViewById(R.id.lv_bs);
        lv_detail = (ListView) findViewById(R.id.lv_detail);
        ll_rigth = (LinearLayout) findViewById(R.id.ll_rigth);
        ll_trendView = (LinearLayout) findViewById(R.id.ll_trendView);
        fl_content = (FrameLayout) findViewById(R.id.fl_content);

        //默认选中第一个选项
        RadioButton childAt = (RadioButton) rg_details.getChildAt(0);
        childAt.setChecked(true);
        rg_details.setOnCheckedChangeListener(listener);

        //颜色
        csValue = SkinManager.getInstance().getColor(R.color.ql_text_main);
        rect = new Rect();
    }

    /**
     * Runs on every resume, so each return to the page re-registers the handler and requests the
     * quote, then either K-line data or trend plus tick data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //请求实时行情
        requestQuote();
        requestStockParams();

        //如果是K线数据，加载K线
        if (kLinePeriodId >= 0) {
            // The stored indicator and period are pushed to the chart before the request so the
            // returned data is drawn for the right period.
            kLineView.setTargetId(kLineTargetId);
            kLineView.setPeriodId(kLinePeriodId);
            requestKLine();
        } else {
            //请求初始化的分时
            requestTrend();
            //请求分笔
            requestTickDetail();
        }
    }

    /**
     * Selects the tab for the incoming period; for example position 2 (30-minute) selects tab 5,
     * the minute tab, and -1 selects tab 0, the trend tab.
     */
    @Override
    protected void initLogic() {
        listTab.get(toTabIndex(kLinePeriodId)).setSelected(true); //选中当前周期对应的tab

        //隐藏右边的五档
        ll_rigth.setVisibility(View.GONE);

        //横屏显示K线
        if (kLinePeriodId >= 0) {
            kLineView.setVisibility(View.VISIBLE);
            ll_trendView.setVisibility(View.GONE);
        }

        //是否已加入自选
        for (StockOrder stockOrder : app.mZxStockInfos) {
            if (TextUtils.equals(stockOrder.name, stockCode)) {
                zxState = true;
                tv_zx.setText("删除自选");
                break;
            }
        }
    }

    /**
     * The intent must carry a Bundle under "bundle" with keys "market", "zqdm", optionally
     * "periodId" (default -1, trend) and "targetId".
     */
    @Override
    protected void initLayout() {
        //获取上个页面传过来的数据
        Bundle bundle = getIntent().getBundleExtra("bundle");
        market = bundle.getByte("market");
        stockCode = bundle.getString("zqdm");

        isIndex = market == 1 || market == 2;

        //如果是K线数据，则打开相对应的K线数据
        int requestKLineId = bundle.getInt("periodId", -1);
        kLinePeriodId = requestKLineId;
        kLineTargetId = bundle.getInt("targetId");

        // Position 5 gives kLineType 2 (week); position -1 reaches the default case and gives 1,
        // so trend mode starts with kLineType 1 rather than the -1 set by the trend tab.
        kLineType = toKLineType(kLinePeriodId); //切换K线类型
    }

    @Override
    protected void initListeners() {
        //K线设置监听
        kLineView.setOnPeriodClickListerner(new KLineFrameLayout.PeriodClickListener() {
            // pos is a period position from the chart; for example pos 1 gives kLineType 6 and
            // selects tab 5, then the data is requested and the choice is saved.
            @Override
            public void onPeriodSelected(int pos) {
                kLineType = toKLineType(pos);

                kLinePeriodId = pos;
                //点击不同周期时，更新对应的tab
                selectTab(listTab.get(toTabIndex(kLinePeriodId)));
                requestKLine();

                //记住K线图状态（切换周期）
                kSetingBean = loadKLineSettings();
                kSetingBean.endIndex = kLineType;
                kSetingBean.startIndex = kLinePeriodId;
                saveKLineSettings(kSetingBean); //保存K线配置
            }

            @Override
            public void onIndicatorSelected(int pos) {
                kLineTargetId = kLineTargetId;
            }
        });


        //分时，k线选项卡
        tv_trend.setOnClickListener(tabClickListener);
        tv_kline_day.setOnClickListener(tabClickListener);
        tv_kline_week.setOnClickListener(tabClickListener);
        tv_kline_month.setOnClickListener(tabClickListener);
        tv_kline_year.setOnClickListener(tabClickListener);
        tv_kline_minute.setOnClickListener(tabClickListener);
        //切换横竖屏
        tv_vertical.setOnClickListener(tabClickListener);
        //加入/删除自选
        tv_zx.setOnClickListener(tabClickListener);
    }

    /**
     * what 100 is a request reply and 101 is a push; arg1 is the subtype: 10 quote, 14 ticks, 32
     * K-line list, 33 trend, 53 watchlist, 16 K-line paging.
     */
    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100: //请求回应
                if (msg.arg1 == 10) {//获取行情实时报价
                    if (msg.obj instanceof StockInfo) {
                        StockInfo reStockInfo = (StockInfo) msg.obj;
                        // The quote echoes requestId in pageId; only a match refreshes the header,
                        // trend, order book and chart.
                        if (reStockInfo.pageId == requestId) {
                            stockQuote = reStockInfo;
                            //刷新头部数据
                            updateQuote(stockQuote);
                            //刷新分时
                            trendLineView.setRealStock(stockQuote);
                            //刷新五档
                            updateOrderBook(stockQuote);
                            //刷新k线数据
                            kLineView.setStockInfo(stockQuote);

                            //获取数据的小数点位数
                            dotSize = stockQuote.decimals;
                            //刷新分笔
                            requestTickDetail();
                        }
                    }
                } else if (msg.arg1 == 14) {//分笔数据
                    if (msg.obj instanceof ResultList) {
                        // This local shadows the kLineData field, which is left untouched in this
                        // branch.
                        ResultList kLineData = (ResultList) msg.obj;
                        if (kLineData.count == requestId) {
                            //显示分笔数据
                            showDetailList(kLineData.items);
                        }
                    }
                } else if (msg.arg1 == 32) {//k线多条数据
                    if (msg.obj instanceof ListResult) {
                        // The field is replaced before the size/requestId comparison; only the
                        // progress bar and the redraw depend on the match.
                        kLineData = (ListResult) msg.obj;

                        //判断请求与回应对应
                        if (kLineData.size == requestId) {
                            progressBar.setVisibility(View.GONE); //隐藏进度条
                            //刷新K线图
                            kLineView.updateStockData(new Gson().toJson(kLineData), kLineInfo);
                        }
                    }
                } else if (msg.arg1 == 33) {//分时数据
                    if (msg.obj instanceof ResultContainer) {
                        // Hidden before the count check, so any trend reply ends the loading
                        // state.
                        progressBar.setVisibility(View.GONE); //隐藏进度条

                        ResultContainer resultContainer = (ResultContainer) msg.obj;
                        if (resultContainer.count == requestId) {
                            //更新分时图
                            trendLineView.setTrendData(resultContainer, market);
                        }

                    }
                } else if (msg.arg1 == 53) {//自定义板块
                    // Reply to toggleSelfSelect's request: the in-memory watchlist is saved as
                    // JSON under "zx_data" only once this reply arrives.
                    progressBar.setVisibility(View.GONE); //关闭进度条
                    //保存自选股数据到本地
                    app.spUtils.putString("zx_data", new Gson().toJson(app.mZxStockInfos));

                } else if (msg.arg1 == 16) {//K线分页信息
                    if (msg.obj instanceof PageResult) {
                        kLineInfo = (PageResult) msg.obj;

                        // When bars are cached under "k_linedata", their items replace the current
                        // list's items before the redraw with the new paging info.
                        if (kLineInfo.count == requestId) {
                            //使用本地缓存的K线数据
                            if (SpUtils.getInstance(this).contains("k_linedata")) {
                                Gson gson = new Gson();
                                ListResult savedKLineData = gson.fromJson(SpUtils.getInstance(this).getString("k_linedata"), ListResult.class);
                                kLineData.items = savedKLineData.items;
                            }
                            kLineView.updateStockData(new Gson().toJson(kLineData), kLineInfo);
                        }
                    }
                }
                break;
            case 101: //推送
                if (msg.arg1 == 10) {//获取行情实时报价
                    if (msg.obj instanceof StockInfo) {
                        StockInfo reStockInfo = (StockInfo) msg.obj;
                        // Unlike the reply path, the quote is stored before the id check, and a
                        // push updates neither the chart's quote nor dotSize.
                        stockQuote = reStockInfo;
                        if (reStockInfo.pageId == requestId) {
                            //刷新头部数据
                            updateQuote(stockQuote);
                            //刷新分时
                            trendLineView.setRealStock(stockQuote);
                            //刷新五档
                            updateOrderBook(stockQuote);
                            //刷新分笔
                            requestTickDetail();
                        }
                    }
                } else if (msg.arg1 == 32) {//k线数据（最后一条）
                    // A push carries only the newest bar. Items cached under "k_linedata" are
                    // loaded first if present; then a one-item push replaces the last stored bar,
                    // so with 240 stored bars there are still 240, and the last one is new.
                    if (msg.obj instanceof ListResult) {
                        ListResult kLineData = (ListResult) msg.obj;
                        if (kLineData.size == requestId) {

                            Gson gson = new Gson();
                            ListResult savedKLineData = gson.fromJson(SpUtils.getInstance(this).getString("k_linedata"), ListResult.class);
                            if (savedKLineData != null) {
                                this.kLineData.items = savedKLineData.items;
                            }
                            Logger.debug(TAG, "推送获取K线的最后一条数据并更新K线数据,size:" + kLineData.items.size());

                            // Only a push of exactly one bar is merged, and only into a non-empty
                            // stored list.
                            if (kLineData != null && kLineData.items.size() == 1) {
                                if (this.kLineData != null && this.kLineData.items != null && this.kLineData.items.size() > 0) {
                                    this.kLineData.items.remove(this.kLineData.items.size() - 1);
                                    this.kLineData.items.add(kLineData.items.get(0));

                                    //刷新数据
                                    kLineView.updateStockData(new Gson().toJson(this.kLineData), kLineInfo);
                                }
                            }
                        }
                    }
                } else if (msg.arg1 == 16) {//K线分页信息
                    // Push paging is stored without an id check or redraw; the next redraw picks
                    // it up.
                    if (msg.obj instanceof PageResult) {
                        kLineInfo = (PageResult) msg.obj;
                    }
                }
                break;
        }
    }

    /**
     * tab点击事件
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_trend) { //分时
                selectTab(v);
                // Both the type and the period are reset, so a later resume reloads the trend.
                kLineType = -1; //分时
                kLinePeriodId = -1;
                kLineView.setVisibility(View.GONE);
                ll_trendView.setVisibility(View.VISIBLE);
                //请求初始化的分时
                requestTrend();
                requestTickDetail(); //显示分时时，也要获取逐笔成交数据
            } else if (v.getId() == R.id.tv_kline_day) { //日线
                selectTab(v);
                kLineType = 1;
                requestKLine(); //请求K线数据
                // toKLinePeriodCode(1) is 4, the chart's position for the day line.
                kLineView.setPeriodId(toKLinePeriodCode(kLineType));
                kLineView.setVisibility(View.VISIBLE);
                ll_trendView.setVisibility(View.GONE);

                //记住K线图状态
                kSetingBean = loadKLineSettings();
                kSetingBean.endIndex = kLineType;
                // Saved as type 1 in endIndex and position 4 in startIndex, the same pair
                // onPeriodSelected stores.
                kSetingBean.startIndex = toKLinePeriodCode(kLineType);
                saveKLineSettings(kSetingBean);


            } else if (v.getId() == R.id.tv_kline_week) { //周线
                selectTab(v);
                // Week is type 2 and position 5; requestKLine sends it as flag2 1 with maxDuration
                // 600.
                kLineType = 2;
                requestKLine(); //请求K线数据
                kLineView.setPeriodId(toKLinePeriodCode(kLineType));
                kLineView.setVisibility(View.VISIBLE);
                ll_trendView.setVisibility(View.GONE);

                //记住K线图状态
                kSetingBean = loadKLineSettings();
                kSetingBean.endIndex = kLineType;
                kSetingBean.startIndex = toKLinePeriodCode(kLineType);
                saveKLineSettings(kSetingBean);
            } else if (v.getId() == R.id.tv_kline_month) { //月线
                selectTab(v);
                // Month is type 3 and position 6, requested with maxDuration 2500.
                kLineType = 3;
                requestKLine(); //请求K线数据
                kLineView.setPeriodId(toKLinePeriodCode(kLineType));
                kLineView.setVisibility(View.VISIBLE);
                ll_trendView.setVisibility(View.GONE);

                //记住K线图状态
                kSetingBean = loadKLineSettings();
                kSetingBean.endIndex = kLineType;
                kSetingBean.startIndex = toKLinePeriodCode(kLineType);
                saveKLineSettings(kSetingBean);
            } else if (v.getId() == R.id.tv_kline_year) { //年线
                selectTab(v);
                // Year is type 12 and position 7, requested with maxDuration 30000.
                kLineType = 12;
                requestKLine(); //请求K线数据
                kLineView.setPeriodId(toKLinePeriodCode(kLineType));
                kLineView.setVisibility(View.VISIBLE);
                ll_trendView.setVisibility(View.GONE);

                //记住K线图状态
                kSetingBean = loadKLineSettings();
                kSetingBean.endIndex = kLineType;
                kSetingBean.startIndex = toKLinePeriodCode(kLineType);
                saveKLineSettings(kSetingBean);
            } else if (v.getId() == R.id.tv_kline_minute) { //分钟线
                // Only the tab is selected here; the request, chart period and saved config happen
                // in the dialog callback once a length is picked.
                selectTab(v);
                String[] strings = new String[]{"5分钟", "15分钟", "30分钟", "60分钟"};
                showPeriodDialog(strings);
            } else if (v.getId() == R.id.tv_vertical) {//切换横竖屏
                // The activity finishes and then asks for portrait orientation.
                finish();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (v.getId() == R.id.tv_zx) { //加入或删除自选
                toggleSelfSelect();
            }
        }
    };

    /**
     * rb_buysell shows the order book list and rb_detail shows the tick list; exactly one of the
     * two is visible after a change.
     */
    private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rb_buysell) {
                lv_bs.setVisibility(View.VISIBLE);
                lv_detail.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_detail) {
                lv_bs.setVisibility(View.GONE);
                lv_detail.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * 显示分笔数据
     *
     * @param ticks 分笔数据
     */
    private void showDetailList(final List<TickData> ticks) {
        // An empty or null list returns early and leaves the previous adapter showing.
        if (ticks == null || ticks.size() == 0) {
            return;
        }
        int numSum = 0, priceSum = 0;

        //分笔数据为差值，逐条累加还原
        ArrayList<TickData> items = new ArrayList<>();
        // The running sums are written into copies so the list carried by the message keeps its
        // delta values.
        for (TickData tick : ticks) items.add(tick.copy());
        for (TickData item : items) {
            numSum += item.id;
            priceSum += item.index;
            item.id = numSum;
            item.index = priceSum;
        }

        detailListAdapter = new TypedListAdapter<TickData>(context, R.layout.ql_trend_list_item, items) {
            @Override
            public void bindViewHolder(AdapterViewHolder holder, TickData data) {
                // Row height is fl_content's height divided by the tick count; 600 px over 10
                // ticks gives 60, (int)(59.5) is 59, minus 2 gives 57.
                float da = (fl_content.getHeight()) * 1.0f / ticks.size();
                AbsListView.LayoutParams para = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (da - 0.5) - 2);
                holder.getItemView().setLayoutParams(para);

                // When valid is set, id is shown through formatTimeWithColons; otherwise it is
                // shown through formatDuration.
                holder.setText(R.id.tv_item_sub_sell, data.valid ? DateUtils.formatTimeWithColons(data.id) : DateUtils.formatDuration(data.id));

                holder.setText(R.id.tv_item_sub_num, NumberUtils.formatPrice((float) (data.index), dotSize, dotSize));

                holder.setText(R.id.tv_item_sub_dj, data.timestamp + "");
                // Index markets use one title colour; otherwise flag 0 is up-coloured, flag 1
                // down-coloured, and any other flag neutral.
                if (isIndex) {
                    holder.setTextColor(R.id.tv_item_sub_dj, LandscapeActivity.this.getResources().getColor(R.color.ql_detail_title_text));
                } else if (data.flag == 0) {
                    holder.setTextColor(R.id.tv_item_sub_dj, LandscapeActivity.this.getResources().getColor(R.color.ql_price_up));
                } else if (data.flag == 1) {
                    holder.setTextColor(R.id.tv_item_sub_dj, LandscapeActivity.this.getResources().getColor(R.color.ql_price_down));
                } else {
                    holder.setTextColor(R.id.tv_item_sub_dj, csValue);
                }

                //分笔颜色
                int preCloseValue;
                // The price is compared with preClose for index markets and preSettle otherwise,
                // so stockQuote must already be set when rows bind.
                if (isIndex) {
                    preCloseValue = stockQuote.preClose;
                } else {
                    preCloseValue = stockQuote.preSettle;
                }

                if (data.index > preCloseValue) {
                    holder.setTextColor(R.id.tv_item_sub_num, LandscapeActivity.this.getResources().getColor(R.color.ql_price_up));
                } else if (data.index < preCloseValue) {
                    holder.setTextColor(R.id.tv_item_sub_num, LandscapeActivity.this.getResources().getColor(R.color.ql_price_down));
                } else {
                    holder.setTextColor(R.id.tv_item_sub_num, csValue);
                }
                holder.setTextColor(R.id.tv_item_sub_sell, csValue);
            }
        };

        lv_detail.setAdapter(detailListAdapter);
    }

    /**
     * 向行情服务器添加监听，并请求实时行情
     */
    private void requestQuote() {
        //向行情服务器添加监听
        app.mHqNet.setHandler(handler);

        //手动请求第一次行情数据
        QuoteRequests.sendBoardRequest(app.mHqNet, market, stockCode, requestId);
    }

    /**
     * 向行情服务器添加监听，并发送证券参数请求
     */
    private void requestStockParams() {
        // Security parameter request with flag and level both set to 1, tagged with requestId like
        // the others.
        StockParams stockParamBean = new StockParams();
        stockParamBean.code = stockCode;
        stockParamBean.type = market;
        stockParamBean.flag = 1;
        stockParamBean.level = 1;

        //向行情服务器添加监听
        app.mHqNet.setHandler(handler);

        QuoteRequests.sendRequest(app.mHqNet, stockParamBean, requestId);
    }

    /**
     * 显示进度条并请求K线数据
     */
    private void requestKLine() {
        progressBar.setVisibility(View.VISIBLE); /*显示进度条*/
        //（分页查询多条）
        TradeSettings tradeSettingBean = new TradeSettings();
        tradeSettingBean.account = stockCode;
        tradeSettingBean.type = market;
        if (kLineType == 2 || kLineType == 3 || kLineType == 12) { /*周K，月K，年K*/
            if (kLineType == 2) {//周线
                tradeSettingBean.maxDuration = 600;
            } else if (kLineType == 3) {//月线
                tradeSettingBean.maxDuration = 2500;
            } else if (kLineType == 12) {//年线
                tradeSettingBean.maxDuration = 30000;
            }
            tradeSettingBean.flag2 = (byte) 1;
        } else { //日线、分钟线
            tradeSettingBean.flag2 = (byte) kLineType;
            tradeSettingBean.maxDuration = 240;
        }

        //向行情服务器添加监听
        app.mHqNet.setHandler(handler);

        //获取全部K线数据
        QuoteRequests.sendRequest(app.mHqNet, tradeSettingBean, requestId);
    }

    /**
     * 请求分时数据
     */
    private void requestTrend() {
        //显示加载条
        progressBar.setVisibility(View.VISIBLE);

        // Trend request with shortValue 0; its reply arrives as subtype 33 with requestId echoed
        // in count.
        SymbolItem strinfo = new SymbolItem();
        strinfo.code = stockCode;
        strinfo.type = market;
        strinfo.shortValue = 0;
        Logger.debug(TAG, "zqdm:" + stockCode + ",market:" + market);

        //向行情服务器添加监听
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendRequest(app.mHqNet, strinfo, requestId); //请求分时
    }

    /**
     * 请求分笔数据
     */
    private void requestTickDetail() {
        app.mHqNet.setHandler(handler); //向行情服务器添加监听

        //分笔
        ShortItem shortStockInfo = new ShortItem();
        shortStockInfo.code = stockCode;
        shortStockInfo.type = market;
        shortStockInfo.shortValue = 10;

        QuoteRequests.sendRequest(app.mHqNet, shortStockInfo, requestId);
    }

    /**
     * 更新详情数据（头部），没有五档
     *
     * @param stockInfo 股票详情数据
     */
    private void updateQuote(StockInfo stockInfo) {
        //股票名称，股票代码
        tv_zqmc.setText(stockInfo.name);
        tv_zqdm.setText(stockInfo.code);

        //比较基准价
        int price;
        // preSettle is the baseline unless the market is 1 or 2, or the market is 18 with quote
        // type 3; those cases use preClose.
        if (market != 1 && market != 2 && (market != 18 || stockInfo.type != 3)) {
            price = stockInfo.preSettle;
        } else {
            price = stockInfo.preClose;
        }

        //现价
        PriceData nowPriceBean = QuoteUtils.buildPriceItem(context, stockInfo.lastPrice, price,
                stockInfo.decimals, stockInfo.decimals);

        tv_nowPrice.setText(nowPriceBean.text);
        tv_nowPrice.setTextColor(nowPriceBean.value);
        // count -2 sets the down arrow and 0 the up arrow; any other value leaves the previous
        // drawable in place.
        switch (nowPriceBean.count) {
            case -2://下跌
                tv_nowPrice.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
                break;
            case 0://上涨
                tv_nowPrice.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
                break;
        }

        //涨跌
        PriceData data = QuoteUtils.buildSignedItem(context, stockInfo.change, stockInfo.decimals, stockInfo.decimals, true);
        tv_zd.setText(data.text);
        tv_zd.setTextColor(data.value);

        //涨幅
        PriceData percentData = QuoteUtils.buildSignedItem(context, stockInfo.changePercent, 2, 2, true);//涨幅保留2位小数
        tv_zf.setText(percentData.text + "%");
        tv_zf.setTextColor(percentData.value); /*更新颜色*/

        //更新商品属性
        if (market == 1 || market == 2) { /*指数*/
            //最高
            tv_name1.setText("最高");
            PriceData cjlPriceData = QuoteUtils.buildPriceItem(context, stockInfo.high, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
            tv_value1.setText(cjlPriceData.text);
            tv_value1.setTextColor(cjlPriceData.value);

            //最低
            tv_name2.setText("最低");
            PriceData newPriceData = QuoteUtils.buildPriceItem(context, stockInfo.low, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
            tv_value2.setText(newPriceData.text);
            tv_value2.setTextColor(newPriceData.value);

            //开盘
            tv_name3.setText("开盘");
            tv_value3.setText(NumberUtils.formatPrice((float) (stockInfo.openPrice), stockInfo.decimals, stockInfo.decimals));
            tv_value3.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));


            tv_name4.setText("换手");
            // A non-zero turnoverRate is shown directly; otherwise a percentage of volume over
            // floatShares is computed by QuoteUtils.
            if (stockInfo.turnoverRate != 0) {
                tv_value4.setText(NumberUtils.formatPrice((float) (stockInfo.turnoverRate), stockInfo.decimals, stockInfo.decimals) + "%");
            } else {
                long totalVol = stockInfo.volume;
                tv_value4.setText(QuoteUtils.percentString(totalVol, stockInfo.floatShares));
            }
            tv_value4.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));

            //总量
            tv_name5.setText("总量");
            // Volume is shown in lots by integer division by volumeUnit; for example 12000 with a
            // unit of 100 shows 120, so volumeUnit must be non-zero.
            tv_value5.setText(String.valueOf(stockInfo.volume / (stockInfo.volumeUnit.shortValue())));
            tv_value5.setTextColor(getResources().getColor(R.color.ql_yellow));

            //总金额
            tv_name6.setText("总金额");
            // The amount is formatted to a plain number first and then scaled into a unit string
            // by formatWithUnit.
            String strValue = NumberUtils.formatPrice(stockInfo.amount, 2, 0);
            strValue = NumberFormatUtils.formatWithUnit(strValue, 1);
            tv_value6.setText(strValue);
            tv_value6.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));

            tv_name7.setText("总市值");
            strValue = NumberUtils.formatPrice(stockInfo.marketValue, 2, 0);
            strValue = NumberFormatUtils.formatWithUnit(strValue, 1);
            tv_value7.setText(strValue);

            tv_name8.setText("流通市值");
            strValue = NumberUtils.formatPrice(stockInfo.floatMarketValue, 2, 0);
            strValue = NumberFormatUtils.formatWithUnit(strValue, 1);
            tv_value8.setText(strValue);
            tv_value7.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));
            tv_value8.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));

        } else if ((market == 18 && stockInfo.type == 3)) {
            // Market 18 type 3 layout: amount, open interest, volume, open interest change, high,
            // low, open and average.
            tv_name1.setText("金额");
            String strValue = NumberFormatUtils.formatWithUnit(stockInfo.amount, 100);//单位：百元
            tv_value1.setText(strValue);

            //持仓
            tv_name2.setText("持仓");
            tv_value2.setText((stockInfo.openInterest / ((stockInfo.volumeUnit).shortValue())) + "");
            tv_value2.setTextColor(getResources().getColor(R.color.ql_yellow));

            //总量
            tv_name3.setText("总量");
            strValue = NumberFormatUtils.formatWithUnit(stockInfo.volume, (stockInfo.volumeUnit).shortValue());
            tv_value3.setText(strValue);
            tv_value3.setTextColor(getResources().getColor(R.color.ql_yellow));

            //仓差
            tv_name4.setText("仓差");
            // Change in open interest: current minus previous, in lots as 持仓.
            tv_value4.setText((stockInfo.openInterest - stockInfo.preOpenInterest) / stockInfo.volumeUnit.shortValue() + "");

            //最高
            tv_name5.setText("最高");
            tv_value5.setText(NumberUtils.formatPrice((float) (stockInfo.high), stockInfo.decimals, stockInfo.decimals));

            //最低
            tv_name6.setText("最低");
            PriceData lowBean = QuoteUtils.buildPriceItem(context, stockInfo.low, price, stockInfo.decimals, stockInfo.decimals);
            tv_value6.setText(lowBean.text);

            //开盘
            PriceData openBean = QuoteUtils.buildPriceItemAlt(context, stockInfo.openPrice, stockInfo.preSettle,
                    stockInfo.decimals, stockInfo.decimals);
            tv_name7.setText("开盘");
            tv_value7.setText(openBean.text);
            tv_value7.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));

            //均价
            PriceData averageBean = QuoteUtils.buildPriceItemAlt(context, stockInfo.averagePrice, stockInfo.preClose, 4, 2);
            tv_name8.setText("均价");
            tv_value8.setText(averageBean.text);
            tv_value8.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));
        } else {

            //隐波
            tv_name1.setText("隐波");
            tv_value1.setText(NumberUtils.formatPrice((float) (stockInfo.impliedVolatility), 2, 2));
            tv_value1.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));

            //持仓
            tv_name2.setText("持仓");
            tv_value2.setText((stockInfo.openInterest / ((stockInfo.volumeUnit).shortValue())) + "");
            tv_value2.setTextColor(getResources().getColor(R.color.ql_yellow));

            //总量
            tv_name5.setText("总量");
            String strValue = stockInfo.volume / (stockInfo.volumeUnit.shortValue()) + "";
            tv_value5.setText(strValue);
            tv_value5.setTextColor(getResources().getColor(R.color.ql_yellow));

            //理论
            tv_name3.setText("理论");
            tv_value3.setText(NumberUtils.formatPrice((float) (stockInfo.theoreticalPrice), stockInfo.decimals, stockInfo.decimals));
            tv_value3.setTextColor(SkinManager.getInstance().getColor(R.color.ql_text_main));

            //溢价
            tv_name4.setText("溢价");
            tv_value4.setText(NumberUtils.formatPrice((float) (stockInfo.premiumRate), 2, 2));
            // Premium and the value shown as a percentage below are coloured by sign: above zero
            // up, below zero down, zero neutral.
            if (stockInfo.premiumRate > 0) {
                tv_value4.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (stockInfo.premiumRate < 0) {
                tv_value4.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                tv_value4.setTextColor(csValue);
            }

            //虚实
            tv_name6.setText("虚实");
            tv_value6.setText(NumberUtils.formatPrice((float) (stockInfo.moneyness), 2, 2) + "%");
            if (stockInfo.moneyness > 0) {
                tv_value6.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (stockInfo.moneyness < 0) {
                tv_value6.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                tv_value6.setTextColor(csValue);
            }


            //内在
            PriceData atPriceVal = QuoteUtils.buildSignedItem(context, stockInfo.intrinsicValue, stockInfo.decimals, stockInfo.decimals, false);
            tv_name7.setText("内在");
            tv_value7.setText(atPriceVal.text);
            tv_value7.setTextColor(atPriceVal.value);

            //杠杆
            PriceData leverageBean = QuoteUtils.buildSignedItem(context, stockInfo.leverage, 4, 3, false);
            tv_name8.setText("杠杆");
            tv_value8.setText(leverageBean.text);
            tv_value8.setTextColor(leverageBean.value);
        }
    }

    /**
     * 选中tab
     *
     * @param view tab控件
     */
    private void selectTab(View view) {
        for (View v : listTab) {
            if (v == view) {
                v.setSelected(true);
            } else {
                v.setSelected(false);
            }
        }
    }

    /**
     * 添加或删除自选
     */
    private void toggleSelfSelect() {
        Logger.info(TAG, "是否已加入自选:" + zxState);
        //显示加载条
        progressBar.setVisibility(View.VISIBLE);

        if (zxState) {//删除自选
            zxState = false;
            tv_zx.setText("加入自选");
            // Removes the first entry whose name equals stockCode; the loop breaks right after
            // removing through the list, so the iterator is not advanced after the change.
            Iterator iterator = app.mZxStockInfos.iterator();
            while (iterator.hasNext()) {
                StockOrder stockOrder = (StockOrder) iterator.next();

                if (TextUtils.equals(stockOrder.name, stockCode)) {
                    app.mZxStockInfos.remove(stockOrder);
                    break;
                }
            }
        } else { //加入自选
            zxState = true;
            tv_zx.setText("删除自选");
            // New entries store the market and use the code as name, which is the field the
            // lookups compare.
            StockOrder stockOrder = new StockOrder();
            stockOrder.market = market;
            stockOrder.name = stockCode;
            app.mZxStockInfos.add(stockOrder);
        }

        //请求自定义板块
        //向行情服务器添加监听
        app.mHqNet.setHandler(handler);

        // The whole watchlist, as built by app.getZxCodeList, is sent in appName, not just the
        // changed code.
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.appName = app.getZxCodeList(); //自选代码列表
        if (TextUtils.isEmpty(versionInfo.appName)) { /*删除全部自选后也要能发出请求*/
            versionInfo.appName = "";
        }

        QuoteRequests.sendStatusRequest(app.mHqNet, versionInfo);
    }

    /**
     * 加载K线配置
     */
    private IndicatorConfig loadKLineSettings() {
        String klineData = SpUtils.getInstance(context).getString("k_setingdata");
        Gson gson = new Gson();
        IndicatorConfig kSetingBean = gson.fromJson(klineData, IndicatorConfig.class);
        return kSetingBean;
    }

    private void saveKLineSettings(IndicatorConfig kSetingBean) {
        SpUtils.getInstance(context).putString("k_setingdata",
                new Gson().toJson(kSetingBean));
    }

    /**
     * 分钟线弹窗
     *
     * @param choiceStrings 数据
     */
    private void showPeriodDialog(String[] choiceStrings) {
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("设置K线周期");
        dialog.setItemsSimple(choiceStrings, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String content, int index) { /*点击分钟线弹窗的位置*/
                kLineType = toKLineType(index);

                requestKLine();

                // The dialog index is passed directly as the chart period, matching positions 0-3;
                // kLinePeriodId is not updated here.
                kLineView.setPeriodId(index);
                kLineView.setVisibility(View.VISIBLE);
                ll_trendView.setVisibility(View.GONE);

                //设置分钟线标题
                tv_kline_minute.setText(content);

                //记住K线图状态
                kSetingBean = loadKLineSettings();
                kSetingBean.endIndex = kLineType;
                kSetingBean.startIndex = index;
                saveKLineSettings(kSetingBean);
            }
        });
        dialog.show();
    }

    /**
     * 更新五档行情
     *
     * @param stockInfo 股票信息
     */
    private void updateOrderBook(StockInfo stockInfo) {
        if (stockInfo.type == 1) {
            return;
        }

        ll_rigth.setVisibility(View.VISIBLE);

        // The baseline uses the quote's own market field, not the activity's market: preClose for
        // 1 and 2, preSettle otherwise.
        int code = stockInfo.market;
        int preCloseValue;

        if (code == 1 || code == 2) {
            preCloseValue = stockInfo.preClose;
        } else {
            preCloseValue = stockInfo.preSettle;
        }

        // Asks run from level 5 down to level 1, then a blank divider row at index 5, then bids
        // from level 1 to 5; each price and volume array needs at least five entries.
        final List<PriceEntry> orderBook = new ArrayList<>();
        orderBook.add(new PriceEntry("卖5",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.askPrices[4], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.askVolumes[4], (stockInfo.volumeUnit).shortValue())));
        orderBook.add(new PriceEntry("卖4",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.askPrices[3], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.askVolumes[3], (stockInfo.volumeUnit).shortValue())));

        orderBook.add(new PriceEntry("卖3",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.askPrices[2], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.askVolumes[2], (stockInfo.volumeUnit).shortValue())));

        orderBook.add(new PriceEntry("卖2",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.askPrices[1], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.askVolumes[1], (stockInfo.volumeUnit).shortValue())));

        orderBook.add(new PriceEntry("卖1",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.askPrices[0], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.askVolumes[0], (stockInfo.volumeUnit).shortValue())));

        // Divider row with a null price and an empty volume string; the adapter handles it by
        // position.
        orderBook.add(new PriceEntry("", null, ""));

        orderBook.add(new PriceEntry("买1",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.bidPrices[0], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.bidVolumes[0], (stockInfo.volumeUnit).shortValue())));

        orderBook.add(new PriceEntry("买2",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.bidPrices[1], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.bidVolumes[1], (stockInfo.volumeUnit).shortValue())));

        orderBook.add(new PriceEntry("买3",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.bidPrices[2], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.bidVolumes[2], (stockInfo.volumeUnit).shortValue())));

        orderBook.add(new PriceEntry("买4",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.bidPrices[3], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.bidVolumes[3], (stockInfo.volumeUnit).shortValue())));

        orderBook.add(new PriceEntry("买5",
                QuoteUtils.buildPriceItemAlt(context, stockInfo.bidPrices[4], preCloseValue, stockInfo.decimals, stockInfo.decimals),
                NumberFormatUtils.formatWithUnit(stockInfo.bidVolumes[4], (stockInfo.volumeUnit).shortValue())));

        TypedListAdapter<PriceEntry> listAdapter = new TypedListAdapter<PriceEntry>(context, R.layout.ql_trend_list_item, orderBook) {

            @Override
            public void bindViewHolder(AdapterViewHolder holder, PriceEntry item) {
                float dividerHeight = DensityUtils.dp2px(LandscapeActivity.this, 4.0F);
                // The ten price rows share the height left after the divider; 640 px minus an 8 px
                // divider over 10 rows gives 63.2, then (int)(62.7) minus 2 gives 60.
                float rowHeight = (fl_content.getHeight() - dividerHeight) * 1.0f / (orderBook.size() - 1);
                int height = (int) (rowHeight - 0.5) - 2;

                //第6行为买卖分割线
                if (holder.getPosition() == 5) {
                    AbsListView.LayoutParams para = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) dividerHeight);
                    holder.getItemView().setLayoutParams(para); /*重新设置高度*/

                    holder.setVisible(R.id.divider, true);
                    holder.setVisible(R.id.tv_item_sub_sell, false);
                    holder.setVisible(R.id.tv_item_sub_num, false);
                    holder.setVisible(R.id.tv_item_sub_dj, false);
                } else {
                    AbsListView.LayoutParams para = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
                    holder.getItemView().setLayoutParams(para);

                    //买一，卖一
                    holder.setText(R.id.tv_item_sub_sell, item.name);
                    TextView tv_item_sub_num = (TextView) holder.findView(R.id.tv_item_sub_num);
                    // A level with no price shows "---" and keeps the cell's current colour.
                    tv_item_sub_num.setText(item.bidPrice == null ? "---" : item.bidPrice.text);
                    if (item.bidPrice != null) {
                        tv_item_sub_num.setTextColor(item.bidPrice.value);
                    }

                    //手数
                    TextView tv_item_sub_dj = (TextView) holder.findView(R.id.tv_item_sub_dj);
                    // code holds the volume text: "0" shows grey dashes, other non-empty text is
                    // shown in orange, and an empty string leaves the cell unchanged.
                    if (item.code.equals("0")) {//没有委托
                        holder.setText(R.id.tv_item_sub_dj, "----");
                        tv_item_sub_dj.setTextColor(Color.GRAY); //灰色
                    } else if (!TextUtils.isEmpty(item.code)) {//有委托
                        holder.setText(R.id.tv_item_sub_dj, item.code);
                        tv_item_sub_dj.setTextColor(Color.rgb(200, 152, 53)); //橙色
                    }

                    holder.setTextColor(R.id.tv_item_sub_sell, csValue);
                }
            }
        };
        lv_bs.setAdapter(listAdapter);
    }

    /**
     * 确定已订阅的股票被更新时候调用
     *
     * @param messageEvent messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageEvent messageEvent) {
        int type = messageEvent.getWhat();
        int subType = messageEvent.getArg1();
        int connectId = messageEvent.getArg3();
        Object object = messageEvent.getObj();
        Message message = new Message();
        message.arg1 = connectId;
        message.arg2 = messageEvent.getArg3();
        message.obj = object;
        message.what = subType;

        Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + subType + "," + connectId + "]");
        // Type 0 with arg2 145 is treated as a reply and type 1 with arg2 146 as a push; every
        // other combination is dropped.
        switch (type) {
            case 0:
                if (messageEvent.getArg2() == 145) { /*请求行情回应*/
                    processMessage(message);
                }
                break;
            case 1:
                if (messageEvent.getArg2() == 146) { /*推送*/
                    processMessage(message);
                }
                break;
        }
    }

    /**
     * 由周期位置返回k线的类型
     *
     * @param pos 周期位置
     */
    private int toKLineType(int pos) {
        int kLineType = 0;
        switch (pos) {
            case 0: //5分钟线
                kLineType = 4;
                break;
            case 1: //15分钟线
                kLineType = 6;
                break;
            case 2: //30分钟线
                kLineType = 7;
                break;
            case 3: //60分钟线
                kLineType = 5;
                break;
            case 5: //周线
                kLineType = 2;
                break;
            case 6: //月线
                kLineType = 3;
                break;
            case 7: //年线
                kLineType = 12;
                break;
            default:
                kLineType = 1;
                break;
        }
        return kLineType;
    }

    /**
     * 返回周期对应的tab位置
     */
    private int toTabIndex(int kLinePeriodId) {
        int tabId = 0;
        switch (kLinePeriodId) {
            case 0: //5分钟线
            case 1: //15分钟线
            case 2: //30分钟线
            case 3: //60分钟线
                tabId = 5;
                break;
            case 4: //日线
                tabId = 1;
                break;
            case 5: //周线
                tabId = 2;
                break;
            case 6: //月线
                tabId = 3;
                break;
            case 7: //年线
                tabId = 4;
                break;
            default:
                tabId = 0;
                break;
        }
        return tabId;
    }

    /**
     * 由k线类型返回周期位置
     *
     * @param kLineType k线类型
     */
    private int toKLinePeriodCode(int kLineType) {
        int pos = 0;
        switch (kLineType) {
            case 1: //日线
                pos = 4;
                break;
            case 2: //周线
                pos = 5;
                break;
            case 3: //月线
                pos = 6;
                break;
            case 5: //60分钟线
                pos = 3;
                break;
            case 6: //15分钟线
                pos = 1;
                break;
            case 7: //30分钟线
                pos = 2;
                break;
            case 12: //年线
                pos = 7;
                break;
        }
        return pos;
    }
}
