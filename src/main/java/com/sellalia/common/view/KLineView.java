/*
 * Renders a scrollable candlestick chart in the upper area with up to six moving-average lines.
 * The lower area shows one indicator picked by chartType: volume, MACD, KDJ or RSI. Both use the
 * frame geometry inherited from KLineBgView. handleKLineJson parses incoming bars, caches the raw
 * list in SharedPreferences under "k_linedata", optionally folds the bars into weekly, monthly or
 * yearly bars, and calls updateVisibleData. updateVisibleData fixes the visible window and price
 * labels and then calls refreshCrosshair, which recomputes the indicator and invalidates. A drag
 * scrolls the window one bar per move event, a long press turns on the crosshair, and lifting the
 * finger requests older history; the reply reaches dispatchMessage through the lazily built
 * handler, mergeHistoryData merges it on a worker thread, and message 111 then rebuilds the
 * window.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.feng.skin.manager.loader.SkinManager;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.StatusEvent;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AdjustItem;
import com.sellalia.common.bean.FlagItem;
import com.sellalia.common.bean.IndicatorConfig;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.PageResult;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.TradeSettings;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.LoadingHelper;
import com.sellalia.utils.Logger;
import com.sellalia.utils.MovingAverageUtils;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.ProgressMessageDialog;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * k线 主体视图
 */

public class KLineView extends KLineBgView {

    private static final String TAG = "KLineView";
    /**
     * Receives the selected bar and crosshair position from refreshCrosshair, which calls it
     * without a null check. It must therefore be set through setOnMoveListener before bars are
     * loaded, because every refresh with data calls it.
     */
    private OnMoveListener moveListener;

    /**
     * Set by the long-click handler only when the press lands inside plotRect, and cleared on
     * ACTION_UP. While it is set, ACTION_MOVE moves the crosshair instead of scrolling.
     */
    private boolean isLongPressed;

    /**
     * Holds seven price strings from top to bottom: six evenly stepped down from maxPrice, then
     * the exact minPrice. drawGridLines draws nothing unless the size is exactly seven.
     */
    private List<String> yLabels = new ArrayList<>();// Y坐标label
    private List<String> unusedLabels = new ArrayList<>();

    /**
     * Indices into this list are zero-based while crossIndex is one-based, so the selected bar is
     * klines.get(crossIndex - 1). Each load or merge replaces the whole list instead of editing
     * it.
     */
    private List<KLineData> klines = new ArrayList<KLineData>();//用来画图的k线数据（按周期合并后）
    /**
     * Raw bars before any weekly, monthly or yearly folding. Its first element supplies the date
     * for the next history request, and each fetched batch is checked against its dates to drop
     * repeats.
     */
    private List<KLineData> originKlines = new ArrayList<KLineData>();//用来缓存的k线数据
    private List<AdjustItem> unusedBoards = new ArrayList<>();

    private List<AdjustItem> boardsCopy = new ArrayList<>();
    /**
     * The slice of klines from startPos to startPos + visibleCount - 1. updateVisibleData replaces
     * it, and the volume branch of updateIndicatorData clears and refills the same list in place.
     */
    private List<KLineData> visibleKlines = new ArrayList<KLineData>();//可视区域K线

    /**
     * Shared wrapper reused by wrapKLines, which overwrites items on each call, so only the
     * returned JSON string reflects a given call.
     */
    private ListResult klineData = new ListResult(); // 序列化用的数据包装

    // 可视区域K线支数
    private int visibleCount = 27;

    //可视区域中的最高最低价
    private int maxPrice = 0;
    private int minPrice = 0;
    private long maxVolume = 0;
    /**
     * Unlike maxVolume, this is not reseeded from the visible bars. It only moves down through
     * Math.min from its earlier value, which starts at 0.
     */
    private long minVolume = 0;

    // K线的宽度、间隙
    public float candleWidth = 20;
    /**
     * initDimens overwrites both defaults from dimension resources. One bar slot is candleWidth +
     * candleGap wide: with width 20 and gap 2 a slot is 22 px, so a 660 px chartWidth holds 30
     * bars.
     */
    private float candleGap = 2;

    private double offsetValue = 0;
    /**
     * When true, the indicator values, MA labels and listener use the touched bar (crossIndex,
     * crossOffset). When false they use the newest visible bar.
     */
    public boolean crosshairOn = false;
    private boolean pendingFlag = false;
    /**
     * Limits a swipe outside the plot area to one StatusEvent per gesture. It is reset on
     * ACTION_DOWN and ACTION_UP.
     */
    boolean swipeFired = false;

    private boolean unusedFlag = false;

    /**
     * Position of the last ACTION_DOWN. The long-click callback gets no coordinates, so it reads
     * these. touchX also follows the finger while the crosshair is dragged and is the reference
     * point for scroll distance.
     */
    public float touchX;
    public float touchY;

    // 向左滑动的K线数
    private int moveNum = 0;
    /**
     * Each list holds one FlagItem per computed point. drawMaLine places the n-th point at the
     * n-th visible candle, reads status as a price in the same units as highPrice, and skips
     * points whose enabled is false.
     */
    private List<FlagItem> ma1Points = new ArrayList<FlagItem>();//ma1线点集合
    private List<FlagItem> ma2Points = new ArrayList<FlagItem>();//ma2线点集合
    private List<FlagItem> ma3Points = new ArrayList<FlagItem>();//ma3线点集合
    private List<FlagItem> ma4Points = new ArrayList<FlagItem>();//ma4线点集合
    private List<FlagItem> ma5Points = new ArrayList<FlagItem>();//ma5线点集合
    private List<FlagItem> ma6Points = new ArrayList<FlagItem>();//ma6线点集合

    /**
     * Selects 0 volume, 1 MACD, 2 KDJ or 3 RSI in both updateIndicatorData and drawIndicatorChart.
     * Any other value leaves the indicator data untouched and draws no lower chart lines.
     */
    public int chartType = 0;// 指标类型
    /**
     * Colored label and value pairs drawn in one row under the main chart. Every branch of
     * updateIndicatorData rebuilds them.
     */
    List<InfoItem> infoItems = new ArrayList<>();
    private Resources resources;

    public int indexC = 0;
    public int indexD = 0;

    /**
     * MACD M line (9-period EMA of difLine) and D line (difference of the 12- and 26-period EMAs).
     * Both are sized totalCount and indexed like klines.
     */
    private float[] signalLine;
    private float[] difLine;

    /**
     * KDJ series for every bar, scaled so that 1000000 stands for 100, and indexed like klines.
     */
    private long[] rsvValues;
    private long[] kValues;
    private long[] dValues;
    private long[] jValues;

    /**
     * Value range of the two visible RSI lines, on the same scale as rsiValues.
     * updateIndicatorData widens it to cover at least 200000 through 800000.
     */
    public double rsiMax = 0;
    public double rsiMin = 0;
    /**
     * Row 0 is the 6-period RSI and row 1 the 12-period RSI for every bar. Each value is smoothed
     * rise over smoothed total movement times 1000000, so a ratio of 1 is 1000000.
     */
    private double[][] rsiValues;

    /**
     * Set through setPirceTimes. priceScale is the scale argument passed to
     * NumberUtils.formatPrice for every price label and MA value.
     */
    public int priceScale;
    public byte priceUnit;

    /**
     * Value range of the lower chart for volume, MACD and KDJ. drawIndicatorChart maps it onto
     * threeStepHeight.
     */
    public float maxValue = 0;
    public float minValue = 0;

    /**
     * The lower chart's axis text. Each branch of updateIndicatorData writes exactly one label,
     * the midpoint of the value range.
     */
    protected List<String> infoLabels = new ArrayList<>();
    /**
     * 当前K线的最后一根
     */
    protected int lastIndex = 0;

    /**
     * 全部K线数量
     */
    public int totalCount = 0;

    /**
     * K线滚到开始位置
     */
    private int startPos;
    /**
     * 当前选中的K线在全部K线中的序号,从1开始
     */
    private int crossIndex = -1;
    /**
     * 画面中的第几根K线,从1开始(注意是画面中,不是所有k线中的)
     */
    private int crossOffset = 0;

    private long refreshTime;

    /**
     * Static, so one dialog is shared by every KLineView. showDialog closes any dialog that is
     * showing before opening the next.
     */
    public static DialogUtils dialog;
    protected QlMobileApp app = QlMobileApp.getInstance();
    public ProgressMessageDialog loadingDialog;
    /**
     * initMessageHandler builds this once, the first time a history request gets as far as
     * sending. mergeHistoryData also uses it to post message 111.
     */
    protected LoadingHelper handler = null;

    /**
     * Set at the start of requestHistory. It is cleared when there is no stock, when sending
     * throws, when a fetched batch is empty or repeats cached dates, and when message 111 arrives
     * after a merge. ACTION_UP only requests history while it is false.
     */
    public boolean isRequesting = false;

    /**
     * Last IndicatorConfig parsed from the "k_setingdata" preference. startIndex picks the MA
     * period list and the request parameters, endIndex picks the period folding, and mode "1"
     * turns on the high and low price marks.
     */
    private IndicatorConfig klineSetting;

    /**
     * Each of the three constructors ends in initDimens, so the sizes and the long-click handler
     * are set however the view is created.
     */
    public KLineView(Context context) {
        super(context);
        initDimens(context);
    }

    public KLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimens(context);
    }

    public KLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimens(context);
    }

    // 初始化默认值
    private void initDimens(Context context) {
        // Cached for the color lookups made on every draw.
        resources = context.getResources();
        candleWidth = context.getResources().getDimension(R.dimen.SPACE_10);
        candleGap = context.getResources().getDimension(R.dimen.SPACE_1);

        // A long press inside plotRect turns on the crosshair at touchX, unless QlMobileApp.isMove
        // is set. onTouchEvent then handles the drag while isLongPressed stays true.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //K线长按事件
                int currentX = (int) touchX;
                int currentY = (int) touchY;
                if (plotRect.contains(currentX, currentY)) {
                    if (!QlMobileApp.isMove) {
                        isLongPressed = true;
                        crosshairOn = true;
                        refreshCrosshair();
                    }
                }
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制坐标线、时间、价格标识
        drawGridLines(canvas);
        // Labels and frames go first, then candles, so the MA lines, indicator and crosshair drawn
        // afterwards sit on top.
        drawFirstChartFrame(canvas);
        drawSecondChartFrame(canvas);
        // 绘制k线
        drawOverlay(canvas);

        // The MA lists are rebuilt on every frame from the current startPos and visibleCount. This
        // also re-reads the period list from preferences, so a stored change shows on the next
        // draw.
        computeMaLines();

        // 绘制指标线
        drawIndicatorChart(canvas);

        drawMaLine(canvas, ma1Points, resources.getColor(R.color.ql_kline_1));
        drawMaLine(canvas, ma2Points, resources.getColor(R.color.ql_kline_2));
        drawMaLine(canvas, ma3Points, resources.getColor(R.color.ql_kline_3));
        drawMaLine(canvas, ma4Points, resources.getColor(R.color.ql_kline_4));
        drawMaLine(canvas, ma5Points, resources.getColor(R.color.ql_kline_5));
        drawMaLine(canvas, ma6Points, resources.getColor(R.color.ql_kline_6));

        drawMaLabels(canvas);

        // Drawn last so the dashed line and date tag overlay the candles and MA lines.
        if (crosshairOn) {
            // 绘制十字线和浮框
            drawCrosshairLabel(canvas);
        }
    }

    /**
     * yLabels are formatted in updateVisibleData, so a new scale reaches the price axis only on
     * the next updateVisibleData. MA values pick it up on the next draw.
     */
    public void setPirceTimes(int priceScale, byte priceunit) {//价格倍数
        this.priceScale = priceScale;
        this.priceUnit = priceunit;
    }

    /**
     * 推送刷新时间
     */
    public void setRefreshTime(long time) {
        // postInvalidate queues a redraw on the UI thread, so this may be called from any thread.
        this.refreshTime = time;
        postInvalidate();//刷新
    }

    // 解析json 源数据
    public void handleKLineJson(String json, PageResult result) {
        // The JSON is parsed three times: once to check for bars, once for originKlines and once
        // for klines. The raw cache and the drawn list therefore hold separate objects, and
        // folding or merging one does not alter the other. An empty item list leaves all state as
        // it was.
        ListResult mKLinesResult = new Gson().fromJson(json, ListResult.class);
        if (mKLinesResult != null) {
            if (mKLinesResult.items.size() != 0) {
                originKlines = new Gson().fromJson(json, ListResult.class).items;//用来缓存的k线数据

                ListResult cache = new ListResult();
                cache.items = originKlines;

                // Persists the raw bars; mergeHistoryData rewrites this key after each merge.
                SpUtils.getInstance(getContext()).putString("k_linedata", new Gson().toJson(cache));
                klines = new Gson().fromJson(json, ListResult.class).items;
                //为了从右边开始显示
                lastIndex = klines.size() - 1;

                // `endIndex` values 5, 6 and 7 replace the raw bars with weekly, monthly or yearly
                // aggregates. Any other value draws the bars as delivered.
                klineSetting = getKlineSetingInfor();
                if (klineSetting.endIndex == 5) {
                    // The folding helpers return JSON, and parseKLines turns it back into a list
                    // of fresh objects.
                    klines = parseKLines(toWeeklyKLines(klines)).items;
                } else if (klineSetting.endIndex == 6) {
                    klines = parseKLines(toMonthlyKLines(klines)).items;
                } else if (klineSetting.endIndex == 7) {
                    klines = parseKLines(toYearlyKLines(klines)).items;
                }

                // moveNum is not reset here, so a reload keeps the current scroll offset unless it
                // no longer fits the new bar count.
                updateVisibleData();
            }
        }
    }

    //给定的是按天K线 -》年K线
    private String toYearlyKLines(List<KLineData> originKLineData) {
        // Groups consecutive bars: each group starts at bar i and takes the following bars while
        // DateUtils.isSameYear holds against the group's first bar. Input is taken in time order,
        // so bars of one year separated by another year's bar land in separate groups. Example:
        // bars A and B in one year and C in the next give groups [A, B] and [C]. Empty input
        // yields an empty list.
        List<List<KLineData>> items = new ArrayList<>();
        for (int i = 0; i < originKLineData.size(); i++) {
            KLineData nowAdayKlineData = originKLineData.get(i);
            List<KLineData> yearKLineDataList = new ArrayList<>();
            yearKLineDataList.add(nowAdayKlineData);
            for (int j = i + 1; j < originKLineData.size(); j++) {
                KLineData nextDayKLineData = originKLineData.get(j);
                if (DateUtils.isSameYear(String.valueOf(nowAdayKlineData.date), String.valueOf(nextDayKLineData.date))) {
                    yearKLineDataList.add(nextDayKLineData);
                    if (j == originKLineData.size() - 1) {
                        // Every remaining bar joined this group, so setting i to the last index
                        // makes the outer i++ end the loop.
                        i = j;
                        break;
                    }
                } else {
                    // Setting i to j - 1 lets the outer i++ start the next group exactly at bar j,
                    // the first bar that failed the year test.
                    i = j - 1;
                    break;
                }
            }
            items.add(yearKLineDataList);
        }

        // 合并成一根K线
        List<KLineData> kLinesList = new ArrayList<>();
        // Each group becomes one bar. Groups are never empty, since each starts with its own first
        // bar.
        for (int i = 0; i < items.size(); i++) {
            List<KLineData> itemGroup = items.get(i);
            // A merged bar takes `openPrice` from the first bar of its group, and `closePrice`, `date` and `time` from
            // the last. `highPrice` is the group maximum and `lowPrice` the group minimum. `amount`, `volume` and `openInterest` are
            // summed as longs, and `totalVolume` is the value from the last bar.
            int mOpenItem = itemGroup.get(0).openPrice;
            int mCloseItem = itemGroup.get(itemGroup.size() - 1).closePrice;

            int cMaxPrice = itemGroup.get(0).highPrice;
            int cMinPrice = itemGroup.get(0).lowPrice;
            int cDate = itemGroup.get(itemGroup.size() - 1).date;
            int cJ = itemGroup.get(itemGroup.size() - 1).time;

            // lfSumTradeCount accumulates amount and lTotalAmount accumulates volume, matching the
            // fields they are written to below.
            long lfSumTradeCount = 0;
            long lTotalAmount = 0;
            long lHoldCount = 0;
            long mRiseAndFall = 0;

            for (KLineData kline : itemGroup) {
                cMaxPrice = Math.max(cMaxPrice, kline.highPrice);
                cMinPrice = Math.min(cMinPrice, kline.lowPrice);
                lfSumTradeCount += kline.amount;
                lTotalAmount += kline.volume;
                mRiseAndFall = kline.totalVolume;
                lHoldCount += kline.openInterest;
            }
            // A new KLineData is built instead of editing a bar of the group, so originKLineData
            // is left unchanged. preClose is filled in by the next loop.
            KLineData template = new KLineData();
            template.openPrice = mOpenItem;
            template.closePrice = mCloseItem;
            template.highPrice = cMaxPrice;
            template.lowPrice = cMinPrice;
            template.date = cDate;
            template.amount = lfSumTradeCount;
            template.volume = lTotalAmount;
            template.totalVolume = mRiseAndFall;
            template.time = cJ;
            template.openInterest = lHoldCount;
            kLinesList.add(template);
        }

        // Each merged bar's `preClose` is the previous merged bar's `closePrice`. The first bar has no predecessor
        // and uses its own `closePrice`.
        for (int i = 0; i < kLinesList.size(); i++) {
            if (i >= 1) {
                kLinesList.get(i).preClose = kLinesList.get(i - 1).closePrice;
            } else {
                kLinesList.get(i).preClose = kLinesList.get(i).closePrice;
            }
        }


        // Returns JSON rather than a list; callers pass it through parseKLines.
        return wrapKLines(kLinesList);
    }

    //给定的是按天K线 -》月K线
    private String toMonthlyKLines(List<KLineData> originKLineData) {
        // Same grouping as toYearlyKLines, with DateUtils.isSameMonth comparing each later bar to
        // the group's first bar.
        List<List<KLineData>> items = new ArrayList<>();
        for (int i = 0; i < originKLineData.size(); i++) {
            KLineData nowAdayKlineData = originKLineData.get(i);
            List<KLineData> weekKLineDataList = new ArrayList<>();
            weekKLineDataList.add(nowAdayKlineData);
            for (int j = i + 1; j < originKLineData.size(); j++) {
                KLineData nextDayKLineData = originKLineData.get(j);
                if (DateUtils.isSameMonth(String.valueOf(nowAdayKlineData.date), String.valueOf(nextDayKLineData.date))) {
                    weekKLineDataList.add(nextDayKLineData);
                    if (j == originKLineData.size() - 1) {
                        i = j;
                        break;
                    }
                } else {
                    i = j - 1;
                    break;
                }
            }
            items.add(weekKLineDataList);
        }
        // Serializes every group to JSON for the debug log on each call.
        Log.d("月线数据", "月线数据：" + new Gson().toJson(items));

        // 合并成一根K线
        List<KLineData> kLinesList = new ArrayList<>();
        // Each group is merged with the same field rules as toYearlyKLines.
        for (int i = 0; i < items.size(); i++) {
            List<KLineData> itemGroup = items.get(i);
            int mOpenItem = itemGroup.get(0).openPrice;
            int mCloseItem = itemGroup.get(itemGroup.size() - 1).closePrice;

            int cMaxPrice = itemGroup.get(0).highPrice;
            int cMinPrice = itemGroup.get(0).lowPrice;
            int cDate = itemGroup.get(itemGroup.size() - 1).date;
            int cJ = itemGroup.get(itemGroup.size() - 1).time;

            long lfSumTradeCount = 0;
            long lTotalAmount = 0;
            long lHoldCount = 0;
            long mRiseAndFall = 0;

            for (KLineData kline : itemGroup) {
                cMaxPrice = Math.max(cMaxPrice, kline.highPrice);
                cMinPrice = Math.min(cMinPrice, kline.lowPrice);
                lfSumTradeCount += kline.amount;
                lTotalAmount += kline.volume;
                mRiseAndFall = kline.totalVolume;
                lHoldCount += kline.openInterest;
            }
            KLineData template = new KLineData();
            template.openPrice = mOpenItem;
            template.closePrice = mCloseItem;
            template.highPrice = cMaxPrice;
            template.lowPrice = cMinPrice;
            template.date = cDate;
            template.amount = lfSumTradeCount;
            template.volume = lTotalAmount;
            template.totalVolume = mRiseAndFall;
            template.time = cJ;
            template.openInterest = lHoldCount;
            kLinesList.add(template);
        }

        // preClose is chained as in toYearlyKLines; the first monthly bar uses its own close.
        for (int i = 0; i < kLinesList.size(); i++) {
            if (i >= 1) {
                kLinesList.get(i).preClose = kLinesList.get(i - 1).closePrice;
            } else {
                kLinesList.get(i).preClose = kLinesList.get(i).closePrice;
            }
        }


        return wrapKLines(kLinesList);
    }

    //给定的是按天K线 -》周K线
    private String toWeeklyKLines(List<KLineData> originKLineData) {
        // Same grouping as toYearlyKLines, with DateUtils.isSameWeek deciding against the group's
        // first bar. Where a week begins and ends is up to that helper.
        List<List<KLineData>> items = new ArrayList<>();
        for (int i = 0; i < originKLineData.size(); i++) {
            KLineData nowAdayKlineData = originKLineData.get(i);
            List<KLineData> weekKLineDataList = new ArrayList<>();
            weekKLineDataList.add(nowAdayKlineData);
            for (int j = i + 1; j < originKLineData.size(); j++) {
                KLineData nextDayKLineData = originKLineData.get(j);
                if (DateUtils.isSameWeek(String.valueOf(nowAdayKlineData.date), String.valueOf(nextDayKLineData.date))) {
                    weekKLineDataList.add(nextDayKLineData);
                    if (j == originKLineData.size() - 1) {
                        i = j;
                        break;
                    }
                } else {
                    i = j - 1;
                    break;
                }
            }
            items.add(weekKLineDataList);
        }

        Log.d("周线数据", "周线数据：" + new Gson().toJson(items));

        // 合并成一根K线
        List<KLineData> kLinesList = new ArrayList<>();
        // Field merging matches toYearlyKLines.
        for (int i = 0; i < items.size(); i++) {
            List<KLineData> itemGroup = items.get(i);
            int mOpenItem = itemGroup.get(0).openPrice;
            int mCloseItem = itemGroup.get(itemGroup.size() - 1).closePrice;

            int cMaxPrice = itemGroup.get(0).highPrice;
            int cMinPrice = itemGroup.get(0).lowPrice;
            int cDate = itemGroup.get(itemGroup.size() - 1).date;
            int cJ = itemGroup.get(itemGroup.size() - 1).time;

            long lfSumTradeCount = 0;
            long lTotalAmount = 0;
            long lHoldCount = 0;
            long mRiseAndFall = 0;

            for (KLineData kline : itemGroup) {
                cMaxPrice = Math.max(cMaxPrice, kline.highPrice);
                cMinPrice = Math.min(cMinPrice, kline.lowPrice);
                lfSumTradeCount += kline.amount;
                lTotalAmount += kline.volume;
                mRiseAndFall = kline.totalVolume;
                lHoldCount += kline.openInterest;
            }
            KLineData template = new KLineData();
            template.openPrice = mOpenItem;
            template.closePrice = mCloseItem;
            template.highPrice = cMaxPrice;
            template.lowPrice = cMinPrice;
            template.date = cDate;
            template.amount = lfSumTradeCount;
            template.volume = lTotalAmount;
            template.totalVolume = mRiseAndFall;
            template.time = cJ;
            template.openInterest = lHoldCount;
            kLinesList.add(template);
        }

        for (int i = 0; i < kLinesList.size(); i++) {
            if (i >= 1) {
                kLinesList.get(i).preClose = kLinesList.get(i - 1).closePrice;
            } else {
                kLinesList.get(i).preClose = kLinesList.get(i).closePrice;
            }
        }


        return wrapKLines(kLinesList);
    }

    /**
     * Points klineData.items at the given list and serializes it. Paired with parseKLines, this
     * yields a copy of the list made of new objects.
     */
    public String wrapKLines(List<KLineData> klines) {
        klineData.items = klines;
        return new Gson().toJson(klineData);
    }

    /**
     * A null or empty string gives a new ListResult without parsing; any other string goes to
     * Gson.
     */
    public ListResult parseKLines(String json) {
        if (json != null && !json.isEmpty()) {
            ListResult mKLinesResult = new Gson().fromJson(json, ListResult.class);
            return mKLinesResult;
        } else return new ListResult();
    }

    /**
     * 根据当前参数 更新绘图体的 klines...
     * 拖动时调用
     */
    public void updateVisibleData() {
        // Without bars, the window, labels and crosshair keep whatever they held before.
        if (klines.size() == 0) return;

        // The int cast truncates: chartWidth 650 with a 22 px slot gives 29 bars. While chartWidth
        // is still 0, visibleCount is 0 and the slice below stays empty, so the method returns
        // before touching the price range.
        visibleCount = (int) (chartWidth / (candleWidth + candleGap));
        totalCount = klines.size();
        // With fewer bars than slots, every bar is shown. Zeroing moveNum also stops scrollByDelta
        // from moving older, because its limit klines.size() - visibleCount is then 0.
        if (visibleCount > totalCount) {
            moveNum = 0;
            visibleCount = totalCount;
        }

        // This runs before startPos is recomputed below, so these lists use the previous window.
        // onDraw recomputes them with the new startPos before drawing.
        computeMaLines();

        // Counts back from the newest bar: 100 bars, 30 visible and moveNum 5 give startPos 65,
        // showing bars 65 to 94.
        startPos = totalCount - visibleCount - moveNum;
        if (startPos < 0) {//防止K线向布局外滚动
            // Scrolling past the oldest bar jumps back to the newest ones. Example: 40 bars, 30
            // visible and moveNum 15 give -5, so moveNum becomes 0 and startPos 10.
            moveNum = 0;
            startPos = totalCount - visibleCount - moveNum;
        }

        // Index of the newest visible bar, capped at the last bar. refreshCrosshair uses it when
        // no crosshair is shown.
        lastIndex = startPos + visibleCount - 1;
        if (lastIndex >= totalCount - 1) {
            lastIndex = totalCount - 1;
        }

        Logger.debug(TAG, "mTotalKLines.size():" + totalCount + "startPos:" + startPos + " mshowKLineNum:" + visibleCount + " moveNum:" + moveNum);

        List<KLineData> list = new ArrayList<>();
        // The loop is bounded by both the window end and the last bar.
        for (int i = startPos; i < startPos + visibleCount && i <= totalCount - 1; i++) {
            list.add(klines.get(i));
        }

        Logger.debug(TAG, "一屏展示的K线数：" + visibleCount);
        if (list.size() == 0) return;

        // The window's price range is the highest `highPrice` and lowest `lowPrice`. It is seeded from the first
        // visible bar, so it never includes values from outside the window.
        maxPrice = list.get(0).highPrice;
        minPrice = list.get(0).lowPrice;
        maxVolume = list.get(0).volume;

        for (KLineData kLines : list) {
            maxPrice = Math.max(maxPrice, kLines.highPrice);
            minPrice = Math.min(minPrice, kLines.lowPrice);
            maxVolume = Math.max(maxVolume, kLines.volume);
            minVolume = Math.min(minVolume, kLines.volume);
        }
        visibleKlines = list;

        // 计算y坐标轴的价格标签
        int step = NumberUtils.divide(maxPrice - minPrice, (6));
        // Seven labels split the range into six steps. Example: maxPrice 1060 and minPrice 1000
        // give a step of 10 and labels 1060, 1050, 1040, 1030, 1020, 1010. The seventh label is
        // minPrice itself, not maxPrice minus six steps.
        yLabels.clear();
        for (int i = 0; i <= 5; i++) {
            float temp = (maxPrice - step * i);
            yLabels.add(NumberUtils.formatPrice(temp, priceScale, priceScale));
        }
        yLabels.add(NumberUtils.formatPrice(minPrice, priceScale, priceScale));

        // Also recomputes the indicator and labels for the new window and schedules a redraw, so
        // each scroll step repaints.
        refreshCrosshair();
    }


    /**
     * 计算可视区域的均线数据
     */
    private void computeMaLines() {
        // Clears all six lists, then fills one per period returned by getOpenItemList, in order,
        // up to six. Periods past the sixth are ignored, and lists without a period stay empty so
        // drawMaLine skips them. Each period goes through Integer.parseInt, which throws
        // NumberFormatException on a non-numeric entry. The whole klines list is passed along with
        // startPos and visibleCount.
        ma1Points.clear();
        ma2Points.clear();
        ma3Points.clear();
        ma4Points.clear();
        ma5Points.clear();
        ma6Points.clear();
        List<String> openItemList = getOpenItemList();
        if (openItemList != null && openItemList.size() > 0) {
            for (int i = 0; i < openItemList.size(); i++) {
                switch (i) {
                    case 0:
                        ma1Points = MovingAverageUtils.calculateMovingAverage(klines, Integer.parseInt(openItemList.get(0)), startPos, visibleCount);
                        break;
                    case 1:
                        ma2Points = MovingAverageUtils.calculateMovingAverage(klines, Integer.parseInt(openItemList.get(1)), startPos, visibleCount);
                        break;
                    case 2:
                        ma3Points = MovingAverageUtils.calculateMovingAverage(klines, Integer.parseInt(openItemList.get(2)), startPos, visibleCount);
                        break;
                    case 3:
                        ma4Points = MovingAverageUtils.calculateMovingAverage(klines, Integer.parseInt(openItemList.get(3)), startPos, visibleCount);
                        break;
                    case 4:
                        ma5Points = MovingAverageUtils.calculateMovingAverage(klines, Integer.parseInt(openItemList.get(4)), startPos, visibleCount);
                        break;
                    case 5:
                        ma6Points = MovingAverageUtils.calculateMovingAverage(klines, Integer.parseInt(openItemList.get(5)), startPos, visibleCount);
                        break;
                }
            }
        }
    }

    /**
     * Returns the chosen list from a freshly parsed config, so editing the result changes nothing
     * stored. drawMaLabels calls this many times per frame, and each call parses the preference
     * JSON again.
     */
    private List<String> getOpenItemList() {
        klineSetting = getKlineSetingInfor();
        List<String> openItemList = new ArrayList<>();
        // Setting `startIndex` selects which list of periods applies. An unlisted value leaves the list
        // empty, so no moving averages are drawn.
        switch (klineSetting.startIndex) {
            case 1:
                openItemList = klineSetting.slowPeriods;
                break;
            case 2:
                openItemList = klineSetting.signalPeriods;
                break;
            case 3:
                openItemList = klineSetting.volumePeriods;
                break;
            case 4:
                openItemList = klineSetting.shortPeriods;
                break;
            case 5:
                openItemList = klineSetting.fastPeriods;
                break;
            case 6:
                openItemList = klineSetting.midPeriods;
                break;
            case 7:
                openItemList = klineSetting.longPeriods;
                break;
            case 12:
                openItemList = klineSetting.extraPeriods;
                break;
        }
        return openItemList;
    }

    /**
     * Builds a new IndicatorConfig from the "k_setingdata" preference on every call; nothing is
     * cached between calls.
     */
    private IndicatorConfig getKlineSetingInfor() {
        return new Gson().fromJson(SpUtils.getInstance(getContext()).getString("k_setingdata"), IndicatorConfig.class);
    }

    /**
     * 更新指标绘制数据
     */
    private void updateIndicatorData() {
        // Each branch recomputes the lower chart's range and rebuilds infoItems and infoLabels.
        // The value shown is read at lastIndex when no crosshair is on, or at crossIndex - 1
        // because crossIndex is one-based. MACD, KDJ and RSI are computed over all totalCount
        // bars, so their values at the window's left edge already include earlier bars.
        switch (chartType) {
            case 0:
                // Refills the window from klines so the volume bars follow the same startPos and
                // visibleCount as the candles.
                visibleKlines.clear();
                for (int i = startPos; i < startPos + visibleCount && i <= totalCount - 1; i++) {
                    visibleKlines.add(klines.get(i));
                }

                // minValue starts at 0, so the volume axis runs from zero unless a negative volume
                // lowers it.
                minValue = 0;
                maxValue = visibleKlines.get(0).volume;
                for (KLineData kLines : visibleKlines) {
                    maxValue = Math.max(maxValue, kLines.volume);
                    minValue = Math.min(minValue, kLines.volume);
                }
                infoItems.clear();
                int color = SkinManager.getInstance().getColor(R.color.ql_text_main);
                InfoItem infoItem = new InfoItem(color, "成交量", NumberFormatUtils.formatWithUnit(klines.get(!crosshairOn ? lastIndex : crossIndex - 1).volume, 1));
                infoItems.add(infoItem);
                infoLabels.clear();
                // Midpoint label: maxValue 5000 and minValue 0 give 2500. drawFirstChartFrame
                // draws it 1.5 steps below secondChartTop.
                infoLabels.add(NumberFormatUtils.formatWithUnit((long) (maxValue / 2 + minValue / 2), 1));
                break;
            case 1:
                // Always 26, the longer of the two MACD periods.
                int long_ = Math.max(12, 26);

                // MACD runs over every bar, not only the visible ones. The scaled EMAs of `closePrice` with
                // periods 12 and 26 are smoothed in place, their difference is the D line, and a
                // 9-period EMA of D is the M line. The scaling divides by 10000, so the labels
                // multiply by 10000 before reading the price's decimals.
                float[] ema_short = new float[totalCount];
                float[] ema_long = new float[totalCount];
                signalLine = new float[totalCount];
                difLine = new float[totalCount];
                // Both arrays start as copies of closePrice because the smoothing helpers
                // overwrite their input in place.
                for (int i = 0; i < totalCount; i++) {
                    ema_short[i] = klines.get(i).closePrice;
                    ema_long[i] = klines.get(i).closePrice;
                }

                MovingAverageUtils.smoothScaledEma(ema_short, totalCount, 12);
                MovingAverageUtils.smoothScaledEma(ema_long, totalCount, 26);
                for (int i = 0; i < totalCount; i++) {
                    difLine[i] = ema_short[i] - ema_long[i];
                }
                // M starts as a copy of D and is smoothed in place with period 9 by smoothEma, not
                // smoothScaledEma.
                System.arraycopy(difLine, 0, signalLine, 0, totalCount);
                MovingAverageUtils.smoothEma(signalLine, totalCount, 9);

                int lpos = Math.max(long_ - startPos, 0);
                // Starting the range at 0 keeps zero inside it, so the zero line and the histogram
                // baseline fall within the lower chart.
                maxValue = minValue = 0.0f;
                // Reads startPos + i for i below visibleCount, which stays within totalCount after
                // updateVisibleData.
                for (int i = 0; i < visibleCount; i++) {
                    float val = difLine[startPos + i];
                    maxValue = Math.max(maxValue, val);
                    minValue = Math.min(minValue, val);
                }
                lpos = Math.max((long_ + 9) - startPos, 0);
                for (int i = 0; i < visibleCount; i++) {
                    float val = signalLine[startPos + i];
                    maxValue = Math.max(maxValue, val);
                    minValue = Math.min(minValue, val);
                    // The histogram value is twice D - M. It is included in the range so the bars
                    // fit the chart.
                    val = (difLine[startPos + i] - signalLine[startPos + i]) * 2.0f;
                    maxValue = Math.max(maxValue, val);
                    minValue = Math.min(minValue, val);
                }
                // If every visible value is 0, the range is widened by 100 so later divisions by
                // maxValue - minValue stay finite.
                if (maxValue <= minValue) maxValue = minValue + 100.0f;
                infoItems.clear();
                InfoItem difItem = new InfoItem(Color.BLACK, "MACD(12,26,9)  D", NumberUtils.formatPrice(difLine[!crosshairOn ? lastIndex : crossIndex - 1] * 10000, priceScale, priceScale));
                InfoItem signalItem = new InfoItem(Color.BLUE, "M", NumberUtils.formatPrice(signalLine[!crosshairOn ? lastIndex : crossIndex - 1] * 10000, priceScale, priceScale));
                InfoItem macdItem = new InfoItem(Color.MAGENTA, "D-M", NumberUtils.formatPrice((difLine[!crosshairOn ? lastIndex : crossIndex - 1] - signalLine[!crosshairOn ? lastIndex : crossIndex - 1]) * 2 * 10000, priceScale, priceScale));
                infoItems.add(difItem);
                infoItems.add(signalItem);
                infoItems.add(macdItem);
                infoLabels.clear();
                infoLabels.add(NumberUtils.formatPrice((maxValue / 2 + minValue / 2) * 10000, priceScale, priceScale));
                break;
            case 3:
                // The two RSI periods; the name label is built from them.
                int rsiDays[] = {6, 12};

                rsiValues = new double[2][totalCount];
                long[] ups = new long[totalCount];
                long[] downs = new long[totalCount];
                long[][] lc = new long[2][totalCount];
                // Every change from the previous `closePrice` is scaled by 10000. `ups` keeps only rises,
                // while `downs` keeps the absolute value of every change. RSI is therefore the
                // average rise over the average total movement.
                int rsta = klines.get(0).closePrice;
                // rsta starts at the first close, so the first bar has a change of 0.
                for (int i = 0; i < totalCount; i++) {
                    int price = klines.get(i).closePrice;
                    long dif = (price - rsta) * 10000L;
                    ups[i] = Math.max(dif, 0);
                    // Example: closes 100, 103, 101 give ups 0, 30000, 0 and downs 0, 30000,
                    // 20000.
                    downs[i] = dif < 0 ? -dif : dif;
                    rsta = price;
                }
                // Fresh copies are made for each period, since smoothLongEma overwrites its input.
                for (int p = 0; p < 2; p++) {
                    System.arraycopy(ups, 0, lc[0], 0, totalCount);
                    System.arraycopy(downs, 0, lc[1], 0, totalCount);
                    MovingAverageUtils.smoothLongEma(lc[0], totalCount, rsiDays[p], 1);
                    MovingAverageUtils.smoothLongEma(lc[1], totalCount, rsiDays[p], 1);
                    // Index 0 has no earlier close to compare with, so it is set to 0.
                    rsiValues[p][0] = 0.0;
                    for (int i = 1; i < totalCount; i++) {
                        if (lc[1][i] > 0) {
                            // Adding half the divisor before the integer division rounds to
                            // nearest: a smoothed rise of 3 over a smoothed movement of 8 gives
                            // (3000000 + 4) / 8 = 375000. When the movement is 0, the previous
                            // value is carried forward.
                            rsiValues[p][i] = (int) ((lc[0][i] * 1000000L + lc[1][i] / 2) / lc[1][i]);
                        } else {
                            rsiValues[p][i] = rsiValues[p][i - 1];
                        }
                    }
                }
                // Seeded from the second visible bar of row 0. With fewer than startPos + 2 bars
                // the index is out of range, the exception is printed, and the range keeps its
                // earlier value.
                try {
                    rsiMax = (rsiMin = rsiValues[0][startPos + 1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both rows are scanned from the second visible bar, so the first visible value
                // does not affect the range.
                for (int p = 0; p < 2; p++) {
                    for (int i = 1; i < visibleCount; i++) {
                        double val = rsiValues[p][startPos + i];
                        rsiMax = Math.max(rsiMax, val);
                        rsiMin = Math.min(rsiMin, val);
                    }
                }
                // A flat range is widened by 10000. After the two clamps, the range covers at
                // least 200000 to 800000, so small swings are not stretched over the whole chart.
                if (rsiMax <= rsiMin) rsiMax = rsiMin + 10000;
                if (rsiMax < 800000) rsiMax = 800000;
                if (rsiMin > 200000) rsiMin = 200000;


                infoItems.clear();
                InfoItem rsi1Item = new InfoItem(Color.BLACK, "RSI(" + rsiDays[0] + "," + rsiDays[1] + ")  RSI1", NumberUtils.formatPrice((int) rsiValues[0][!crosshairOn ? lastIndex : crossIndex - 1], 4, 0));
                InfoItem rsi2Item = new InfoItem(Color.BLUE, "RSI2", NumberUtils.formatPrice((int) rsiValues[1][!crosshairOn ? lastIndex : crossIndex - 1], 4, 0));
                infoItems.add(rsi1Item);
                infoItems.add(rsi2Item);
                infoLabels.clear();
                infoLabels.add(NumberUtils.formatPrice((int) (rsiMax / 2 + rsiMin / 2), 4, 0));
                break;
            case 2://kdj
                //RSV (当日收盘价-最小价)÷(最大价-最小价)×100

                rsvValues = new long[totalCount];
                // All four series use the same scale as RSV, where 1000000 stands for 100.
                kValues = new long[totalCount];
                dValues = new long[totalCount];
                jValues = new long[totalCount];

                // For each bar, high and low run over that bar and up to 8 bars before it. This is
                // a 9-bar window, shorter for the first 8 bars.
                for (int i = 0; i < totalCount; i++) {
                    int max = klines.get(i).highPrice;
                    int min = klines.get(i).lowPrice;
                    for (int j = 0; j < Math.min(i, 8); j++) {//9日最大最小
                        max = Math.max(max, klines.get(i - j - 1).highPrice);
                        min = Math.min(min, klines.get(i - j - 1).lowPrice);
                    }


                    int diff = max - min;
                    // Example: close 105 with window low 100 and high 110 gives (5 × 1000000) / 10
                    // = 500000, which is 50 on this scale.
                    if (diff > 0) {
                        rsvValues[i] = (klines.get(i).closePrice - min) * 100L * 10000L / diff;
                    } else {
                        // A window with no range counts as full scale, 1000000.
                        rsvValues[i] = 100 * 10000;//满刻度
                    }
                }
                kValues[0] = rsvValues[0];
                for (int i = 1; i < totalCount; i++) {
                    // K is two thirds of the previous K plus one third of RSV, with a +1 added
                    // before the integer division. Example: previous K 500000 and RSV 800000 give
                    // 1800001 / 3 = 600000.
                    kValues[i] = (kValues[i - 1] * 2 + (rsvValues[i] + 1)) / 3;
                }
                dValues[0] = kValues[0];
                for (int i = 1; i < totalCount; i++) {
                    // D smooths K with the same 2:1 weighting and +1.
                    dValues[i] = (dValues[i - 1] * 2 + (kValues[i] + 1)) / 3;
                }
                for (int i = 0; i < totalCount; i++) {
                    // J = 3K - 2D can leave the 0 to 1000000 band, which is why the range below
                    // covers all three series.
                    jValues[i] = kValues[i] * 3 - dValues[i] * 2;
                }
                // maxValue starts at 0 while minValue starts at the first visible K, so the top of
                // the range is never below 0.
                maxValue = 0;
                Logger.info(TAG, "startPos = " + startPos + ", K.length = " + kValues.length);
                minValue = kValues[startPos];
                for (int i = 0; i < visibleCount; i++) {
                    maxValue = Math.max(maxValue, kValues[startPos + i]);
                    maxValue = Math.max(maxValue, dValues[startPos + i]);
                    maxValue = Math.max(maxValue, jValues[startPos + i]);
                    minValue = Math.min(minValue, kValues[startPos + i]);
                    minValue = Math.min(minValue, dValues[startPos + i]);
                    minValue = Math.min(minValue, jValues[startPos + i]);
                }

                infoItems.clear();
                InfoItem kItem = new InfoItem(Color.BLACK, "KDJ(9,3,3)  K", NumberUtils.formatPrice((int) kValues[!crosshairOn ? lastIndex : crossIndex - 1], 4, 2));
                InfoItem dItem = new InfoItem(Color.BLUE, "D", NumberUtils.formatPrice((int) dValues[!crosshairOn ? lastIndex : crossIndex - 1], 4, 2));
                InfoItem jItem = new InfoItem(Color.MAGENTA, "J", NumberUtils.formatPrice((int) jValues[!crosshairOn ? lastIndex : crossIndex - 1], 4, 2));
                infoItems.add(kItem);
                infoItems.add(dItem);
                infoItems.add(jItem);
                infoLabels.clear();
                infoLabels.add(NumberUtils.formatPrice((int) (maxValue / 2 + minValue / 2), 4, 2));
                break;
        }
    }

    // 刷新十字线和浮框
    public void refreshCrosshair() {
        // Without bars, neither the listener nor the indicator is updated.
        if (klines.size() == 0) {
            return;
        }

        KLineData kline;
        if (crosshairOn) {
            // Maps touchX to a one-based slot. The int cast truncates xOffset / slot, and
            // crossOffset moves up by one when the remainder is at least half the gap.
            float xOffset = touchX - leftPadding;
            crossOffset = (int) (xOffset / (candleGap + candleWidth));

            // Example: leftPadding 10, width 20, gap 2 and touchX 60 give xOffset 50, crossOffset
            // 2 and remainder 6. Since 6 ≥ 1, crossOffset becomes 3, the third visible candle (x
            // 56 to 76), and crossIndex is startPos + 3.
            float leaveXValue = touchX - (crossOffset * (candleGap + candleWidth) + leftPadding);

            if (crossOffset < 0) {
                crossOffset = 0;
            }
            if (leaveXValue >= candleGap / 2) {
                crossOffset++;
                crossIndex = startPos + crossOffset;
            } else {
                crossIndex = startPos + crossOffset;
            }

            // These clamps keep crossIndex within 1 to totalCount and crossOffset within 1 to
            // visibleCount, so the index stays valid for getCurrentKLine and the MA label lookups.
            if (crossIndex >= totalCount) {
                crossIndex = totalCount;
            }
            if (crossOffset >= visibleCount) {
                crossOffset = visibleCount;
            }
            if (crossIndex < 1) {
                crossIndex = 1;
            }
            if (crossOffset <= 1) {
                crossOffset = 1;
            }

            // Center of the selected candle, 3 × 22 - 10 + 10 = 66 in the example above.
            // drawCrosshairLabel uses the same formula for the dashed line.
            float mdownX = crossOffset * (candleGap + candleWidth) - candleWidth / 2 + leftPadding;
            kline = getCurrentKLine();
            // The first bar of the data is flagged through `useOpenAsBase` before it is handed to the
            // listener.
            if (crossIndex <= 1) {
                // The flag is written to the bar object stored in klines itself, and this view
                // does not clear it.
                kline.useOpenAsBase = true;
            }
            // The listener receives the crosshair x, then centerX and chartTop as its last two
            // arguments.
            moveListener.onMoveChanged(crosshairOn, kline, mdownX, centerX, chartTop);

            Logger.debug(TAG, "显示悬浮框mdownX=" + mdownX);
        } else {
            // With the crosshair off, crossIndex points at the newest visible bar (lastIndex + 1
            // in one-based form), and 0 is passed as x. updateIndicatorData runs after this
            // branch, so the labels match the bar just chosen.
            crossOffset = 0;
            crossIndex = lastIndex + 1;
            kline = getCurrentKLine();
            moveListener.onMoveChanged(crosshairOn, kline, 0, centerX, chartTop);
        }
        // 更新成交量、当前坐标对应的K线信息
        updateIndicatorData();
        postInvalidate();
    }

    // 绘制价格y轴标签
    private void drawGridLines(Canvas canvas) {
        // Draws only after updateVisibleData has produced the seven labels.
        if (yLabels == null || yLabels.size() != 7) return;

        Paint gridPaint = new Paint();
        gridPaint.setTextSize(textSize);
        gridPaint.setAntiAlias(true);
        // y标签
        for (int i = 0; i < 7; i++) {
            float xLabel = leftPadding;
            // Label i sits on grid line i, stepHeight × i below topPadding, lowered by half the
            // text height and raised 6 px.
            float yLabel = topPadding + stepHeight * i + getTextHeight(gridPaint) / 2 - 6;

            gridPaint.setColor(Color.GRAY);
            canvas.drawText(yLabels.get(i), xLabel, yLabel, gridPaint);

        }
    }

    /**
     * 绘制指标图y轴标签
     */
    private void drawFirstChartFrame(Canvas canvas) {
        // Each label is placed half a step past (i + 1) steps below secondChartTop, so a single
        // label sits 1.5 steps down.
        if (infoLabels == null) return;
        Paint frame1Paint = new Paint();
        frame1Paint.setTextSize(textSize);
        frame1Paint.setAntiAlias(true);
        for (int i = 0; i < infoLabels.size(); i++) {
            float xLabel = leftPadding;
            float yLabel = secondChartTop + stepHeight * (i + 1) + stepHeight / 2 + getTextHeight(frame1Paint) / 2 - 6;
            frame1Paint.setColor(Color.GRAY);
            canvas.drawText(infoLabels.get(i), xLabel, yLabel, frame1Paint);
        }
    }

    /**
     * 绘制第二个图形的时间label和信息
     */
    private void drawSecondChartFrame(Canvas canvas) {
        if (infoItems == null || infoItems.size() == 0) return;
        Paint frame2Paint = new Paint();
        frame2Paint.setTextSize(textSize);
        frame2Paint.setAntiAlias(true);
        frame2Paint.setColor(Color.GRAY);

        // 左侧时间
        float xLabel = leftPadding;
        float yLabel = firstChartBottom + getTextHeight(frame2Paint) + 2;
        canvas.drawText(DateUtils.formatDateTime(visibleKlines.get(0).date), xLabel, yLabel, frame2Paint);

        // 右侧时间
        String timeStr = DateUtils.formatDateTime(visibleKlines.get(visibleKlines.size() - 1).date);
        float time_label_width = frame2Paint.measureText(timeStr);
        // The position is measured on the untrimmed string, while the trimmed one is drawn.
        xLabel = viewWidth - rightPadding - time_label_width;

        canvas.drawText(timeStr.trim(), xLabel, yLabel, frame2Paint);

        xLabel = leftPadding + 1 + CHART_EXTRA_PADDING;
        // Each item starts after the previous text plus i × 10 px, so the gaps grow: 10 px before
        // the second item, 20 px before the third.
        for (int i = 0; i < infoItems.size(); i++) {
            frame2Paint.setColor(infoItems.get(i).color);
            float textX = xLabel + i * 10;
            canvas.drawText(infoItems.get(i).label + ":" + infoItems.get(i).value, textX, (float) (firstChartBottom + (bottomPadding + 1.5 * getTextHeight(frame2Paint)) / 2) + 2, frame2Paint);
            xLabel = textX + measureTextWidth(frame2Paint, infoItems.get(i).label + ":" + infoItems.get(i).value);
        }
    }

    /**
     * Draws a leader line to (stopX, stopY) and places the text at its end. Type 1 starts the text
     * there below the point, 2 ends it there below, 3 starts it there above, and 4 ends it there
     * above. Other types draw only the line. Text size is a fixed 30 px, independent of textSize.
     */
    private void drawPriceMark(Canvas canvas, float startx, float startY, float stopX, float stopY, String str, int type) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resources.getColor(R.color.notice_black));
        canvas.drawLine(startx, startY, stopX, stopY, paint);
        paint.setTextSize(30);

        Rect rect = new Rect();
        char[] cs = str.toCharArray();
        // The bounds height moves the baseline down so types 1 and 2 sit below the line end. The
        // bounds width lets types 2 and 4 end at stopX.
        paint.getTextBounds(str + "", 0, cs.length, rect);
        int x = rect.right - rect.left;
        int y = rect.bottom - rect.top;
        if (type == 1) {
            canvas.drawText(str, stopX, stopY + y, paint);
        }
        if (type == 2) {
            canvas.drawText(str, stopX - x, stopY + y, paint);
        }
        if (type == 3) {
            canvas.drawText(str, stopX, stopY, paint);
        }
        if (type == 4) {
            canvas.drawText(str, stopX - x, stopY, paint);
        }
    }

    private void drawOverlay(Canvas canvas) {
        // Nothing is drawn until updateVisibleData has filled the window.
        if (visibleKlines.size() == 0) return;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        // 值域
        int diff = maxPrice - minPrice;
        float topX;
        float topY;
        float bottomX;
        float bottomY;
        int index = 0;
        int maxIndex = 0;
        int minIndex = 0;
        // Finds the candles holding the window's high and low. On ties the later candle wins,
        // because the loop keeps overwriting the index.
        for (int i = 0; i < visibleKlines.size(); i++) {
            if (maxPrice == visibleKlines.get(i).highPrice) {
                maxIndex = i;
            }
            if (minPrice == visibleKlines.get(i).lowPrice) {
                minIndex = i;
            }
        }
        // Re-read on every frame to check mode for the high and low marks.
        klineSetting = new Gson().fromJson(SpUtils.getInstance(getContext()).getString("k_setingdata"), IndicatorConfig.class);

        for (KLineData ks : visibleKlines) {
            // Open equal to close counts as rising.
            if (ks.openPrice <= ks.closePrice) {// 开盘<=收盘 上涨
                paint.setColor(resources.getColor(R.color.ql_price_up));
                // Prices map linearly onto sixStepHeight, from maxPrice at topPadding down to
                // minPrice. Example: sixStepHeight 600 with maxPrice 1060 and minPrice 1000 gives
                // 10 px per unit, so a close of 1030 lands 300 px below topPadding.
                topY = topPadding + sixStepHeight / diff * (maxPrice - ks.closePrice);
                bottomY = topPadding + sixStepHeight / diff * (maxPrice - ks.openPrice);
            } else {// 下跌
                paint.setColor(resources.getColor(R.color.ql_price_down));
                topY = topPadding + sixStepHeight / diff * (maxPrice - ks.openPrice);
                bottomY = topPadding + sixStepHeight / diff * (maxPrice - ks.closePrice);
            }

            // Candle k spans from leftPadding + k·slot + gap to leftPadding + (k + 1)·slot. With
            // leftPadding 10, width 20 and gap 2, candle 0 spans 12 to 32.
            topX = (leftPadding + candleWidth * index + candleGap * (index + 1));
            bottomX = (leftPadding + candleWidth * (index + 1) + candleGap * (index + 1));
            // When `openPrice` and `closePrice` are equal, or a falling body is under about 1/100 of the window
            // range, it is drawn as a single line so it stays visible.
            if (ks.openPrice != ks.closePrice && diff / (ks.openPrice - ks.closePrice) <= 100) {
                // Integer division decides the shape. With a range of 600, a falling body of 6
                // gives 100 and is drawn as a rectangle, while 5 gives 120 and becomes a line. A
                // rising body gives a quotient of 0 or less, so it is always a rectangle.
                canvas.drawRect(topX, topY, bottomX, bottomY, paint);
            } else {//平或者比较小的情况下 绘制线
                canvas.drawLine(topX, topY, bottomX, topY, paint);
            }

            // 上下影线
            topX = bottomX - candleWidth / 2;
            // The wick runs through the candle's center from highPrice to lowPrice.
            topY = topPadding + sixStepHeight / diff * (maxPrice - ks.highPrice);
            bottomY = topPadding + sixStepHeight / diff * (maxPrice - ks.lowPrice);

            canvas.drawLine(topX, topY, bottomX - candleWidth / 2, bottomY, paint);
            // 标注可视区域的最高价和最低价
            if (klineSetting.mode.equals("1")) {
                if (maxIndex == index) {
                    // When the candle is in the right half of a window of at least 10 candles, the
                    // label goes to the left (types 2 and 4); otherwise it goes to the right. The
                    // leader runs 40 px sideways, 10 px down for the high and 10 px up for the
                    // low.
                    if (index >= visibleKlines.size() / 2 && visibleKlines.size() >= 10) {
                        drawPriceMark(canvas, topX, topY, topX - 40, topY + 10, NumberUtils.formatPrice(visibleKlines.get(maxIndex).highPrice, priceScale, priceScale), 2);
                    } else {
                        drawPriceMark(canvas, topX, topY, topX + 40, topY + 10, NumberUtils.formatPrice(visibleKlines.get(maxIndex).highPrice, priceScale, priceScale), 1);
                    }
                }
                if (minIndex == index) {
                    if (index >= visibleKlines.size() / 2 && visibleKlines.size() >= 10) {
                        drawPriceMark(canvas, bottomX - candleWidth / 2, bottomY, bottomX - candleWidth / 2 - 40, bottomY - 10, NumberUtils.formatPrice(visibleKlines.get(minIndex).lowPrice, priceScale, priceScale), 4);
                    } else {
                        drawPriceMark(canvas, bottomX - candleWidth / 2, bottomY, bottomX - candleWidth / 2 + 40, bottomY - 10, NumberUtils.formatPrice(visibleKlines.get(minIndex).lowPrice, priceScale, priceScale), 3);
                    }
                }
            }

            // Visible position, used both for x and for matching maxIndex and minIndex.
            index++;
        }
    }

    // 绘制均线
    private void drawMaLine(Canvas canvas, List<FlagItem> points, int color) {
        // Empty when the period list has fewer entries than this line's slot.
        if (points == null || points.size() == 0) return;
        Paint paint = new Paint();

        // 设置平滑角度
        paint.setPathEffect(new CornerPathEffect(2));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(color);
        Path path = new Path();
        // Stays 1 until the first point is placed, so the path starts with moveTo.
        int index = 1;
        float mx;
        float my;
        // 值域
        int diff = maxPrice - minPrice;
        int i = 0;
        for (FlagItem p : points) {
            i++;
            // i is one-based, so the point sits at the center of the i-th visible candle, matching
            // the crosshair formula.
            mx = (leftPadding + candleWidth * i + candleGap * i - candleWidth / 2);
            my = (topPadding + sixStepHeight / diff * (maxPrice - p.status));
            // Disabled points and points outside the visible price range are skipped. lineTo then
            // joins the previous kept point straight to the next one.
            if (p.enabled && p.status >= minPrice && p.status <= maxPrice) {
                if (index == 1) {
                    path.moveTo(mx, my);
                    index = 0;
                } else {
                    path.lineTo(mx, my);
                }
            }
        }
        canvas.drawPath(path, paint);

    }

    private void drawMaLabels(Canvas canvas) {
        // No labels are drawn until the first MA list has points and a period list exists.
        if (ma1Points == null || ma1Points.size() == 0 || getOpenItemList().size() == 0)
            return;

        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.ql_kline_1));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        // Up to three periods fit on one row; four to six use two rows of three.
        if (getOpenItemList().size() < 4) {//MA 数字少 一行展示
            float x = leftPadding + CHART_EXTRA_PADDING;
            float y = (topPadding - getTextHeight(paint)) / 2 + textSize;
            //看当前是否有足够的数据
            String valueString;
            // Shows "--" when there are fewer bars than the period.
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(0))) {
                // Normally reads the last point. Under the crosshair it reads point crossOffset -
                // 1, since crossOffset is the one-based visible position.
                valueString = "MA" + getOpenItemList().get(0) + ": " + NumberUtils.formatPrice(ma1Points.get((!crosshairOn ? ma1Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString = "MA" + getOpenItemList().get(0) + ": --";
            }
            canvas.drawText(valueString, x, y, paint);

            // ma2 label
            if (ma2Points == null || ma2Points.size() == 0 || getOpenItemList().size() < 2)
                return;

            paint.setColor(resources.getColor(R.color.ql_kline_2));
            // Each label starts after the measured width of the labels before it, plus 10 px per
            // gap.
            x = leftPadding + 1 + CHART_EXTRA_PADDING + measureTextWidth(paint, valueString) + 10;
            String valueString2;
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(1))) {
                valueString2 = "MA" + getOpenItemList().get(1) + ": " + NumberUtils.formatPrice(ma2Points.get((!crosshairOn ? ma2Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString2 = "MA" + getOpenItemList().get(1) + ": --";
            }
            canvas.drawText(valueString2, x, y, paint);

            // ma3 label
            if (ma3Points == null || ma3Points.size() == 0 || getOpenItemList().size() < 3)
                return;

            paint.setColor(resources.getColor(R.color.ql_kline_3));
            x = leftPadding + 1 + CHART_EXTRA_PADDING + measureTextWidth(paint, valueString) + measureTextWidth(paint, valueString2) + 20;
            String valueString3;
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(2))) {
                valueString3 = "MA" + getOpenItemList().get(2) + ": " + NumberUtils.formatPrice(ma3Points.get((!crosshairOn ? ma3Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString3 = "MA" + getOpenItemList().get(2) + ": --";
            }
            canvas.drawText(valueString3, x, y, paint);
        } else {//两行
            //First Row:
            float x = leftPadding + CHART_EXTRA_PADDING;
            // The two-row layout raises the first row to leave room for the second below it.
            float y = (topPadding - getTextHeight(paint)) / 2 + 5;
            //看当前是否有足够的数据
            String valueString;
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(0))) {
                valueString = "MA" + getOpenItemList().get(0) + ": " + NumberUtils.formatPrice(ma1Points.get((!crosshairOn ? ma1Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString = "MA" + getOpenItemList().get(0) + ": --";
            }
            canvas.drawText(valueString, x, y, paint);

            // ma2 label
            if (ma2Points == null || ma2Points.size() == 0 || getOpenItemList().size() < 2)
                return;

            paint.setColor(resources.getColor(R.color.ql_kline_2));
            x = leftPadding + 1 + CHART_EXTRA_PADDING + measureTextWidth(paint, valueString) + 10;
            String valueString2;
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(1))) {
                valueString2 = "MA" + getOpenItemList().get(1) + ": " + NumberUtils.formatPrice(ma2Points.get((!crosshairOn ? ma2Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString2 = "MA" + getOpenItemList().get(1) + ": --";
            }
            canvas.drawText(valueString2, x, y, paint);

            // ma3 label
            if (ma3Points == null || ma3Points.size() == 0 || getOpenItemList().size() < 3)
                return;

            paint.setColor(resources.getColor(R.color.ql_kline_3));
            x = leftPadding + 1 + CHART_EXTRA_PADDING + measureTextWidth(paint, valueString) + measureTextWidth(paint, valueString2) + 20;
            String valueString3;
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(2))) {
                valueString3 = "MA" + getOpenItemList().get(2) + ": " + NumberUtils.formatPrice(ma3Points.get((!crosshairOn ? ma3Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString3 = "MA" + getOpenItemList().get(2) + ": --";
            }
            canvas.drawText(valueString3, x, y, paint);


            //Second Row :
            y = (topPadding - getTextHeight(paint)) / 2 + getTextHeight(paint) + 5;

            // ma4 label
            if (ma4Points == null || ma4Points.size() == 0 || getOpenItemList().size() < 4)
                return;

            // Row two restarts at the left edge with the fourth period.
            paint.setColor(resources.getColor(R.color.ql_kline_4));
            x = leftPadding + CHART_EXTRA_PADDING;
            String valueString4;
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(3))) {
                valueString4 = "MA" + getOpenItemList().get(3) + ": " + NumberUtils.formatPrice(ma4Points.get((!crosshairOn ? ma4Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString4 = "MA" + getOpenItemList().get(3) + ": --";
            }
            canvas.drawText(valueString4, x, y, paint);

            // ma5 label
            if (ma5Points == null || ma5Points.size() == 0 || getOpenItemList().size() < 5)
                return;

            paint.setColor(resources.getColor(R.color.ql_kline_5));
            x = leftPadding + 1 + CHART_EXTRA_PADDING + measureTextWidth(paint, valueString4) + 10;
            String valueString5;
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(4))) {
                valueString5 = "MA" + getOpenItemList().get(4) + ": " + NumberUtils.formatPrice(ma5Points.get((!crosshairOn ? ma5Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString5 = "MA" + getOpenItemList().get(4) + ": --";
            }
            canvas.drawText(valueString5, x, y, paint);

            // ma6 label
            if (ma6Points == null || ma6Points.size() == 0 || getOpenItemList().size() < 6)
                return;

            paint.setColor(resources.getColor(R.color.ql_kline_6));
            x = leftPadding + 1 + CHART_EXTRA_PADDING + measureTextWidth(paint, valueString4) + measureTextWidth(paint, valueString5) + 20;
            String valueString6;
            if (klines.size() >= Integer.parseInt(getOpenItemList().get(5))) {
                valueString6 = "MA" + getOpenItemList().get(5) + ": " + NumberUtils.formatPrice(ma6Points.get((!crosshairOn ? ma6Points.size() : crossOffset) - 1).status, priceScale, priceScale);
            } else {
                valueString6 = "MA" + getOpenItemList().get(5) + ": --";
            }
            canvas.drawText(valueString6, x, y, paint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.debug(TAG, "ACTION_DOWN");
            // Recorded for the long-click callback and as the reference point for drag distance.
            touchX = event.getX();
            touchY = event.getY();

            swipeFired = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Logger.debug(TAG, "ACTION_MOVE");

            // Moves inside the plot are consumed here and do not reach super.
            if (this.plotRect.contains((int) event.getX(), (int) event.getY())) {
                float cx = event.getX();
                float cy = event.getY();
                // While the long press holds, horizontal movement moves the crosshair instead of
                // scrolling.
                if (this.isLongPressed) {
                    this.touchX = cx;
                    this.crosshairOn = true;
                    this.refreshCrosshair();
                    // Stops a scrolling parent from taking over the gesture while the crosshair is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else if (Math.abs(cx - this.touchX) > 20) {
                    // Moves one bar per event once the finger is more than 20 px from the down
                    // point. touchX is not updated, so every further event past that distance
                    // moves another bar. A rightward drag shows older bars.
                    scrollByDelta(cx - touchX);
                }
                return true;
            }

            // 图表区外横向滑动时发送事件
            float touchX = event.getX();
            // Outside the plot, the first horizontal move of more than 30 px posts StatusEvent 0
            // for rightwards or 1 for leftwards, once per gesture.
            if (!swipeFired) {
                if (touchX - this.touchX > 30) {
                    swipeFired = true;
                    EventBus.getDefault().post(new StatusEvent(0));
                }
                if (touchX - this.touchX < -30) {
                    swipeFired = true;
                    EventBus.getDefault().post(new StatusEvent(1));
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Logger.debug(TAG, "ACTION_UP");

            // Lifting the finger hides the crosshair and returns the labels to the newest visible
            // bar.
            isLongPressed = false;
            crosshairOn = false;
            refreshCrosshair();
            // Every lift, including a plain tap, asks for older history unless a request is still
            // pending.
            if (!isRequesting) requestHistory();

            swipeFired = false;
        }

        // ACTION_DOWN, ACTION_UP and moves outside the plot reach View.onTouchEvent, which runs
        // the long-press detection that fires the listener set in initDimens.
        return super.onTouchEvent(event);
    }

    /**
     * refreshCrosshair passes, in order, crosshairOn, the selected bar, the crosshair x (0 when
     * off), centerX and chartTop.
     */
    public interface OnMoveListener {
        void onMoveChanged(boolean touching, KLineData line, float posx, float posy, float posz);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    /**
     * 滑动视图
     */
    private void scrollByDelta(float delta) {
        // A positive delta shows older bars, up to moveNum = klines.size() - visibleCount, where
        // the oldest bar reaches the left edge; with 100 bars and 30 visible that is 70. A
        // negative delta moves toward the newest bars and stops at 0.
        if (delta >= 0) {
            Logger.debug("moveNum:" + moveNum + " total len:" + klines.size() + " show len:" + visibleCount);
            if (moveNum < klines.size() - visibleCount) {
                moveNum++;
            }
        } else {
            //防止滑过了没数据的区间
            if (moveNum <= 0) return;
            moveNum--;
        }

        if (moveNum >= 0) {
            updateVisibleData();
        }
    }


    // 绘制指标线
    private void drawIndicatorChart(Canvas canvas) {
        if (visibleKlines.size() == 0) return;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float diff = maxValue - minValue;

        // Pixels per unit of indicator value. Example: threeStepHeight 300 over a volume range of
        // 5000 gives 0.06 px per unit.
        float stepValue = threeStepHeight / diff;

        float topY = 0;
        float bottomY = 0;

        switch (chartType) {
            case 0://绘制成交量图表
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.FILL);
                int index = 0;
                for (KLineData ks : visibleKlines) {
                    if (ks.openPrice <= ks.closePrice) {
                        paint.setColor(resources.getColor(R.color.ql_price_up));
                    } else {
                        paint.setColor(resources.getColor(R.color.ql_price_down));
                    }

                    // Volume bars share the candles' x spans and rise from secondChartBottom.
                    topY = secondChartTop + (maxValue - ks.volume) * stepValue;
                    bottomY = secondChartBottom;

                    canvas.drawRect(leftPadding + candleWidth * index + candleGap * (index + 1), topY, leftPadding + candleWidth * (index + 1) + candleGap * (index + 1), bottomY, paint);
                    index++;
                }
                break;

            case 1:// MACD 的绘制

                // MACD points start at the first visible bar's center and advance one slot per
                // bar.
                int i = 0 + startPos;
                float centerX = leftPadding + candleWidth / 2 + (candleWidth + candleGap) * 0;
                float centerY;
                // Maps a value onto the chart with minValue at secondChartBottom, rounding by
                // adding 0.5 before the int cast.
                centerY = secondChartBottom - (int) ((difLine[i] - minValue) * threeStepHeight / diff + 0.5);
                // The MACD range always contains 0, so this zero line lies within the chart and
                // the histogram bars grow up or down from it.
                float zero = secondChartBottom - (int) ((0.0f - minValue) * threeStepHeight / diff + 0.5);

                Path mPath = new Path();
                // The dashed zero line is skipped when it falls exactly on the chart's top or
                // bottom edge.
                if (zero > secondChartTop && zero < secondChartBottom) {
                    paint.setAntiAlias(false);
                    paint.setColor(Color.GRAY);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setPathEffect(new DashPathEffect(new float[]{4, 4, 4, 4}, 0));
                    mPath.moveTo(leftPadding, zero);
                    mPath.lineTo(leftPadding + chartWidth, zero);
                    canvas.drawPath(mPath, paint);
                }

                Path difPath = new Path();
                paint.setAntiAlias(true);
                difPath.moveTo(centerX, centerY);
                for (int j = 1; j < visibleCount - 0; j++) {
                    centerX += candleWidth + candleGap;
                    centerY = secondChartBottom - (int) ((difLine[i + j] - minValue) * threeStepHeight / diff + 0.5);
                    difPath.lineTo(centerX, centerY);
                }
                paint.setColor(Color.BLUE);
                paint.setPathEffect(new CornerPathEffect(3));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawPath(difPath, paint);

                centerX = leftPadding + candleWidth / 2 + (candleWidth + candleGap) * 0;

                centerY = secondChartBottom - (int) ((signalLine[i] - minValue) * threeStepHeight / diff + 0.5);
                Path linePath = new Path();
                linePath.moveTo(centerX, centerY);

                for (int j = 1; j < visibleCount - 0; j++) {
                    centerX += candleWidth + candleGap;
                    centerY = secondChartBottom - (int) ((signalLine[i + j] - minValue) * threeStepHeight / diff + 0.5);
                    linePath.lineTo(centerX, centerY);
                }

                paint.setColor(Color.MAGENTA);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawPath(linePath, paint);

                paint.setAntiAlias(false);


                centerX = leftPadding + candleWidth / 2 + (candleWidth + candleGap) * 0;
                // Histogram bars run from the zero line to twice D - M, colored up or down by
                // sign.
                for (int j = 0; j < visibleCount - 0; j++) {
                    float value = (difLine[i + j] - signalLine[i + j]) * 2;
                    float y = secondChartBottom - (int) ((value - minValue) * threeStepHeight / diff + 0.5);
                    if (value > 0) {
                        paint.setColor(resources.getColor(R.color.ql_price_up));
                        paint.setStrokeWidth(2);
                    } else {
                        paint.setColor(resources.getColor(R.color.ql_price_down));
                        paint.setStrokeWidth(2);
                    }
                    canvas.drawLine(centerX, zero, centerX, y, paint);
                    centerX += candleWidth + candleGap;

                }


                break;


            case 3:// RSI
                // Each RSI row becomes one path. Points outside the chart band are skipped, and
                // the path joins the kept points.
                for (int p = 0; p < 2; p++) {
                    centerX = leftPadding + candleWidth / 2;
                    linePath = new Path();
                    boolean isFirst = true;
                    for (int j = 0; j < visibleCount; j++) {
                        centerY = secondChartBottom - (int) ((rsiValues[p][startPos + j] - rsiMin) * threeStepHeight / (rsiMax - rsiMin) + 0.5);
                        if (centerY >= secondChartTop && centerY <= secondChartBottom) {
                            if (isFirst) {
                                linePath.moveTo(centerX, centerY);
                                isFirst = false;
                            } else
                                linePath.lineTo(centerX, centerY);
                        }
                        centerX += candleWidth + candleGap;
                    }
                    paint.setAntiAlias(true);
                    paint.setColor(p == 0 ? Color.BLUE : Color.MAGENTA);
                    paint.setPathEffect(new CornerPathEffect(3));
                    paint.setStrokeWidth(2);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(linePath, paint);
                }
                break;

            case 2://KDJ

                // Draws three paths in turn, K, D and J, each scaled with stepValue from the KDJ
                // range.
                centerX = leftPadding;
                centerY = secondChartBottom - (int) ((kValues[startPos] - minValue) * stepValue + 0.5);
                linePath = new Path();
                linePath.moveTo(centerX, centerY);

                for (int j = 1; j < visibleCount; j++) {
                    centerX += candleWidth + candleGap;
                    centerY = secondChartBottom - (int) ((kValues[startPos + j] - minValue) * stepValue + 0.5);
                    linePath.lineTo(centerX, centerY);
                }

                paint.setAntiAlias(true);
                paint.setStrokeWidth(2);
                paint.setColor(Color.BLACK);
                paint.setPathEffect(new CornerPathEffect(3));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(linePath, paint);

                centerX = leftPadding + candleWidth / 2;
                centerY = secondChartBottom - (int) ((dValues[startPos] - minValue) * stepValue + 0.5);
                linePath = new Path();
                linePath.moveTo(centerX, centerY);

                for (int j = 1; j < visibleCount; j++) {
                    centerX += candleWidth + candleGap;
                    centerY = secondChartBottom - 1 - (int) ((dValues[startPos + j] - minValue) * stepValue + 0.5);
                    linePath.lineTo(centerX, centerY);
                }

                paint.setColor(Color.BLUE);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(linePath, paint);

                centerX = leftPadding + candleWidth / 2;
                centerY = secondChartBottom - (int) ((jValues[startPos] - minValue) * stepValue + 0.5);
                linePath = new Path();
                linePath.moveTo(centerX, centerY);

                for (int j = 1; j < visibleCount; j++) {
                    centerX += candleWidth + candleGap;
                    centerY = secondChartBottom - (int) ((jValues[startPos + j] - minValue) * stepValue + 0.5);
                    linePath.lineTo(centerX, centerY);
                }

                paint.setColor(Color.MAGENTA);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(linePath, paint);
                break;
        }


    }

    /**
     * 根据当前位置绘制十字线和浮框
     */
    private void drawCrosshairLabel(Canvas canvas) {

        Paint linePaint = new Paint();
        // Switches the view to a software layer each time the crosshair is drawn; setLayerType
        // exists from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(LAYER_TYPE_SOFTWARE, linePaint);
        }
        // 绘制十字线
        linePaint.setColor(Color.GRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setPathEffect(dashEffect);
        // Uses the same x that refreshCrosshair computed, so the line runs through the selected
        // candle's center.
        float mdownX = crossOffset * (candleGap + candleWidth) - candleWidth / 2 + leftPadding;
        // The vertical line spans only the main chart, from topPadding to firstChartBottom.
        canvas.drawLine(mdownX, topPadding, mdownX, firstChartBottom, linePaint);
        String timeStr = DateUtils.formatDateTime(getCurrentKLine().date);
        /**
         * 绘制时间浮标
         */
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(getResources().getColor(R.color.sub_text_orange));
        linePaint.setAntiAlias(true);
        linePaint.setTextSize(getResources().getDimension(R.dimen.text_coordinate));
        float labelWidth = linePaint.measureText(timeStr);
        // Both conditions must hold: crossOffset at least half the visible count and at least 10.
        if (crossOffset >= visibleKlines.size() / 2 && crossOffset >= 10) {//时间标签在十字线左边显示
            float left = mdownX - labelWidth;
            RectF rectF = new RectF(left - 10, firstChartBottom, mdownX, firstChartBottom + getTextHeight(linePaint) + 10);
            canvas.drawRoundRect(rectF, 10, 10, linePaint);
            linePaint.setColor(getResources().getColor(R.color.ql_txbj_lable));
            canvas.drawText(timeStr, left - 5, firstChartBottom + getTextHeight(linePaint), linePaint);
        } else { //时间标签在十字线右边显示
            float left = mdownX + labelWidth + 10;
            RectF rectF = new RectF(mdownX, firstChartBottom, left, firstChartBottom + getTextHeight(linePaint) + 10);
            canvas.drawRoundRect(rectF, 10, 10, linePaint);
            linePaint.setColor(getResources().getColor(R.color.ql_txbj_lable));
            canvas.drawText(timeStr, mdownX + 5, firstChartBottom + getTextHeight(linePaint), linePaint);
        }
    }

    // 获取当前坐标对应的K线数据
    public KLineData getCurrentKLine() {
        // Returns null when there are no bars.
        if (klines.size() < 1) return null;

        // crossIndex is raised to at least 1 and written back. The upper bound comes from
        // refreshCrosshair's clamp to totalCount.
        if (crossIndex < 1) crossIndex = 1;

        KLineData data = klines.get(crossIndex - 1);
        return data;
    }

    /**
     * A colored label and value that drawSecondChartFrame draws as "label:value".
     */
    class InfoItem {
        public int color;
        public String label;
        public String value;

        public InfoItem(int color, String label, String value) {
            this.color = color;
            this.label = label;
            this.value = value;
        }
    }

    private void requestHistory() {
        // Set first so that a second lift cannot start another request while this one runs.
        isRequesting = true;
        StockOrder curStockInfo = getCurStockInfo();
        // Without stored stock info there is nothing to ask for.
        if (curStockInfo == null) {
            isRequesting = false;
            return;
        }
        TradeSettings settings = new TradeSettings();
        // The request carries the stock's code as account and its market as type.
        settings.account = curStockInfo.code;
        settings.type = curStockInfo.market;
        klineSetting = getKlineSetingInfor();

        // Setting 12 sends nothing. Settings 2 and 3 send flag2 1, with maxDuration 600 and 900
        // respectively. Every other setting sends its own startIndex as flag2, with maxDuration
        // 900.
        if (klineSetting.startIndex == 12) {
            return;
        } else if (klineSetting.startIndex == 2 || klineSetting.startIndex == 3) {
            if (klineSetting.startIndex == 2) {
                settings.maxDuration = 600;
            } else if (klineSetting.startIndex == 3) {
                settings.maxDuration = 900;
            }
            settings.flag2 = 1;
        } else {
            settings.flag2 = (byte) (klineSetting.startIndex);
            settings.maxDuration = 900;
        }

        try {
            //取原始数据中的前一天
            String firstDate = DateUtils.normalizeDateTime(originKlines.get(0).date);
            Log.d("时间1", "时间1:" + firstDate);
            String dayBefore = DateUtils.subtractDays(1, firstDate);
            Log.d("时间2", "时间2:" + dayBefore);
            settings.expiryDate = Integer.parseInt(dayBefore);

            // The handler is set on app.mHqNet, while the request goes out through app.mHqNet1.
            if (handler == null) {
                initMessageHandler();
            }
            app.mHqNet.setHandler(handler);
            QuoteRequests.sendRequest(app.mHqNet1, settings);

        } catch (Exception e) {
            e.printStackTrace();
            isRequesting = false;
        }
    }

    /**
     * Reads the "hyinfo" string from app.spUtils. Empty or missing gives null; anything else is
     * parsed as a StockOrder.
     */
    public StockOrder getCurStockInfo() {
        String hyInfo = app.spUtils.getString("hyinfo");

        if (TextUtils.isEmpty(hyInfo)) {
            return null;
        }

        return new Gson().fromJson(hyInfo, StockOrder.class);
    }

    /**
     * 初始化handler
     */
    protected void initMessageHandler() {
        // The context is cast to BaseActivity, so the view must be hosted in one.
        if (handler == null) {
            handler = new LoadingHelper((BaseActivity) getContext()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (KLineView.this.getContext() == null) return;
                    String message;
                    switch (msg.what) {
                        // -100 shows msg.obj as text.
                        case -100:
                            KLineView.this.dismissLoading();
                            KLineView.this.showMessage(((String) msg.obj));
                            break;
                        case 102:
                            KLineView.this.dismissLoading();
                            // 102 shows its text unless arg1 is 232 or 26, the text is empty, or
                            // it contains either listed phrase. arg1 4 returns before
                            // dispatchMessage is reached.
                            if (msg.arg1 != 232 && msg.arg1 != 26) {
                                if (msg.arg1 == 4) {
                                    return;
                                }
                                if (msg.obj instanceof String) {
                                    message = (String) msg.obj;
                                    if (!TextUtils.isEmpty(message)
                                            && !message.contains("结果集没有记录")
                                            && !((String) msg.obj).contains("接收委托服务器应答数据超时")) {
                                        KLineView.this.showMessage(message);
                                    }
                                }
                            }
                            break;
                        case 106:
                            message = ((String) msg.obj);
                            message.contains("接收委托服务器应答数据超时");
                            break;
                        case 107:
                            message = ((String) msg.obj);
                            message.contains("接收委托服务器应答数据超时");
                            break;
                    }
                    // Every message that gets this far, including 100 and 111, goes on to
                    // dispatchMessage.
                    KLineView.this.dispatchMessage(msg);
                    // arg1 243 with a RecordTable shows a risk tip, which requires the context to
                    // be an Activity.
                    if (msg.arg1 == 243 && msg.obj != null && msg.obj instanceof RecordTable) {
                        RiskTipHelper.getInstance().showRiskTip(((Activity) KLineView.this.getContext()), ((RecordTable) msg.obj));
                    }
                }
            };
        }
    }

    /**
     * 关闭loading框
     */
    public void dismissLoading() {
        // The reference is dropped after closing, so a second call does nothing.
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对话框提示
     */
    public void showMessage(String message) {
        // Empty text is ignored. Other text is shown as the dialog title with empty content and a
        // single button.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        showDialog(message, "", true);
    }

    /**
     * @param mand 显示标题
     * @param mshow 显示内容
     * @param isSingle 是否单按钮对话框
     */
    public void showDialog(String mand, String mshow, boolean isSingle) {
        try {
            // Closes the shared dialog if one is showing, before a new one replaces it.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dialog = new DialogUtils(getContext(), mand, mshow, null, isSingle);
            // Both buttons only dismiss the dialog.
            dialog.show();
            //处理弹出框的确定和取消按钮
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });

        } catch (Exception e) {
            Logger.error(TAG, "DialogShow--->" + e.toString());
        }
    }

    /**
     * Treats 100 with arg1 32 as a history reply and 111 as the end of a merge; every other
     * message is ignored.
     */
    public void dispatchMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 32 && msg.obj instanceof ListResult) {
                    ListResult listResult = (ListResult) msg.obj;
                    // Only lists whose `size` equals 99 are accepted. Anything else returns early and
                    // leaves isRequesting unchanged.
                    if (listResult.size != 99) {
                        return;
                    }
                    // An empty batch ends the request.
                    if (listResult == null || listResult.items == null || listResult.items.size() == 0) {
                        isRequesting = false;
                        return;
                    }
                    //用来和以前的缓存数据进行重复性判断
                    String json = new Gson().toJson(listResult);
                    // If any fetched `date` equals any cached raw `date`, the whole batch is dropped and
                    // isRequesting is cleared. This keeps an already merged range from being
                    // prepended twice.
                    for (int j = 0; j < originKlines.size(); j++) {
                        // Compares every cached date with every fetched date, so 300 cached and
                        // 100 fetched bars mean 30000 comparisons. Null fetched items are passed
                        // over.
                        for (int n = 0; n < listResult.items.size(); n++) {

                            if (listResult.items.get(n) != null) {
                                if (listResult.items.get(n).date == originKlines.get(j).date) {
                                    isRequesting = false;
                                    return;
                                }
                            }
                        }
                    }

                    // The merge runs on a new thread and ends by sending 111 through handler.
                    // handleMessage passes that to dispatchMessage, which rebuilds the window and
                    // clears isRequesting.
                    new Thread() {
                        @Override
                        public void run() {
                            mergeHistoryData(json);
                        }
                    }.start();
                }
                break;
            // Posted by mergeHistoryData once klines and originKlines have been replaced.
            case 111:
                updateVisibleData();
                isRequesting = false;
                break;
            default:
                break;
        }
    }

    /**
     * 合并历史数据
     * @param json
     */
    public void mergeHistoryData(String json) {

        // The current first drawn bar is read before anything is merged. For the minute-type
        // settings its `date` is the anchor searched for in the cached raw bars.
        KLineData firstBar = klines.get(0);
        // A separate list, so cached bars can be appended without touching the parsed result.
        List<KLineData> fetchedBars = new ArrayList<>();
        fetchedBars.addAll(new Gson().fromJson(json, ListResult.class).items);

        // Read once here; the branches below depend on both startIndex and endIndex.
        klineSetting = getKlineSetingInfor();
        //将原有的分钟数据拼接起来, 找不到相同时间时只拼接第一根
        if (klineSetting.startIndex == 2 ||
                klineSetting.startIndex == 3 ||
                klineSetting.startIndex == 12) {
            // For settings 2, 3 and 12, the fetched bars get the cached raw bars up to and
            // including the one whose `date` equals the first drawn bar. If no cached bar matches,
            // matchIndex stays 0 and only the first cached bar is appended.
            int matchIndex = 0;
            for (int i = 0; i < originKlines.size(); i++) {
                KLineData element = originKlines.get(i);
                if (firstBar.date == element.date) {
                    matchIndex = i;
                    break;
                }
            }
            // Example: if the first drawn bar's date matches cached index 3, cached bars 0 to 3
            // are appended after the fetched ones.
            for (int n = 0; n <= matchIndex; n++) {
                Log.d("数据mTotalKLinesOfBefor", "数据mTotalKLinesOfBefor:" + new Gson().toJson(originKlines));
                fetchedBars.add(originKlines.get(n));
            }
        }

        // The JSON round trip makes result a list of new objects.
        List<KLineData> result = parseKLines(wrapKLines(fetchedBars)).items;
        if (klineSetting.endIndex == 5 ||
                klineSetting.endIndex == 6 ||
                klineSetting.endIndex == 7) {
            // A copy of the drawn bars without the oldest one, which is left out of the rebuilt
            // list.
            List<KLineData> drawnBars = parseKLines(wrapKLines(klines)).items;
            drawnBars.remove(0);
            if (klineSetting.endIndex == 5) {
                // The fetched bars are aggregated, the remaining old aggregated bars are appended,
                // and the whole list is aggregated again. Adjacent groups that share a week or
                // month then collapse into one bar. Setting 7 does the same by year.
                List<KLineData> periodBars = parseKLines(toWeeklyKLines(result)).items;
                // The folded fetched bars come first, then the remaining old bars, before the
                // second fold.
                periodBars.addAll(drawnBars);

                klines = parseKLines(toWeeklyKLines(periodBars)).items;
            } else if (klineSetting.endIndex == 6) {
                List<KLineData> periodBars = parseKLines(toMonthlyKLines(result)).items;
                periodBars.addAll(drawnBars);

                klines = parseKLines(toMonthlyKLines(periodBars)).items;

            } else if (klineSetting.endIndex == 7) {
                List<KLineData> periodBars = parseKLines(toYearlyKLines(result)).items;
                periodBars.addAll(drawnBars);

                klines = parseKLines(toYearlyKLines(periodBars)).items;
            }
        } else {
            // Without folding, the fetched bars go before the current klines, and the JSON round
            // trip builds a new list.
            result.addAll(klines);
            klines = parseKLines(wrapKLines(result)).items;
        }
        //更新原有分钟数据
        ListResult originFens = new Gson().fromJson(json, ListResult.class);
        // The new raw cache lists the fetched bars first, then the previous raw bars. It does not
        // include the cached bars that were appended to fetchedBars.
        originFens.items.addAll(originKlines);
        originKlines = parseKLines(new Gson().toJson(originFens)).items;

        //将合并数据重新保存在sp中
        ListResult cache = new ListResult();
        cache.items = originKlines;
        // Overwrites "k_linedata" with the merged raw bars.
        SpUtils.getInstance(getContext()).putString("k_linedata", new Gson().toJson(cache));
        // handler is set here, because requestHistory creates it before sending the request that
        // this reply answers.
        handler.sendEmptyMessage(111);
    }
}
