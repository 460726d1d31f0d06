/*
 * Draws an intraday chart from a ResultContainer of per-minute TrendInfo points and a StockInfo
 * quote. setTrendData and setRealStock store their inputs and rebuild the label lists. onDraw
 * reads those lists as text and also parses them back as the scale ends for the price line and the
 * volume and open-interest plots, so nothing is plotted until both the series and a stock have
 * arrived. setRealStock also merges live quotes into the series by time. Touch handling records
 * the finger position, and the long-click and move paths map it to an item index, store that item
 * in selectedPoint and report it to the OnMoveListener.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.feng.skin.manager.loader.SkinManager;

import com.lz.zs.R;
import com.sellalia.common.bean.ResultContainer;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Intraday chart: a price line and average line across seven price rows, with volume bars and an
 * open-interest line beneath. The 241 minutes of the session are spaced chartWidth / 240 apart, and
 * a long press followed by a drag shows a crosshair.
 */
public class TrendView extends TrendGridChart {

    private Resources resources;

    private int period;
    private ResultContainer trendData;
    private StockInfo realStock;

    /**
     * Seven formatted price labels, from top to bottom, with the base price at index 3.
     * rightLabels holds each label's percent change against index 3.
     */
    private List<String> priceLabels;
    private List<String> rightLabels;
    private int priceDecimals;

    /**
     * amountLabels holds the volume axis (max, half of max, empty). volumeRangeLabels holds open
     * interest (max, midpoint, min), already divided by volumeScale.
     */
    private List<String> amountLabels;
    private List<String> volumeRangeLabels;
    /**
     * Copied from the stock's volumeUnit in updateLabels. It starts at 1, so the divisions in
     * updateVolumeLabels and drawVolumeBars are defined before any stock arrives.
     */
    private int volumeScale = 1;

    private float touchX = 0;// 图上，线被触摸的时候的x坐标，或者最新一个柱子的x坐标。
    private float touchY = 0;
    private boolean showCrosshair = false;// 显示十字丝
    /**
     * Set by the long-click listener and cleared on ACTION_UP, and drags move the crosshair only
     * while it is true.
     */
    private boolean longPressed;
    /**
     * Rewritten by drawPriceLine on every draw, so touches are clamped to where the line ended in
     * the last frame.
     */
    public float lastPointX;// 最后一个点的x坐标
    public TrendInfo selectedPoint = null;
    /**
     * The index into trendData.items that getCurrentKLine picks, and drawCrosshair places its dot
     * at this index's x.
     */
    private int selectedIndex = 0;

    public TrendView(Context context) {
        super(context);
        initGestures(context);
    }

    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    public TrendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestures(context);
    }

    /**
     * The long click fires after ACTION_DOWN has stored touchX and touchY, so it tests where the
     * finger first went down.
     */
    private void initGestures(Context context) {
        resources = context.getResources();
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (chartRect.contains((int) touchX, (int) touchY)) {
                    longPressed = true;
                    // 触摸坐标不超过最后一个点
                    if (touchX > lastPointX) {
                        touchX = lastPointX;
                    }
                    showCrosshair = true;
                    getCurrentKLine();
                    // The listener is called without a null check, so it must be set before the
                    // first long press.
                    moveListener.onMove(showCrosshair, selectedPoint, touchX, touchOffsetX, priceTop);
                    invalidate();// redisplay
                }
                return false;
            }
        });
    }

    /**
     * The axes are drawn first so the lines and bars paint over their labels, and the crosshair is
     * drawn last so it lies on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPriceAxis(canvas);
        drawVolumeAxis(canvas);
        drawPriceLine(canvas);
        drawVolumeBars(canvas);
        if (showCrosshair) {
            drawCrosshair(canvas);
        }
    }

    /**
     * 绘制坐标轴（走势图价格均线）
     * 左边， 右边百分比
     */
    private void drawPriceAxis(Canvas canvas) {
        // Needs all seven labels. rightLabels is read at the same indexes, and updateLabels fills
        // both lists together.
        if (null == priceLabels || priceLabels.size() != 7) return;

        Paint gridText = new Paint();
        gridText.setTextSize(textSize);
        gridText.setAntiAlias(true);
        for (int i = 0; i < 7; i++) {
            float ltX = leftPadding + 6.0F;
            // Each label sits on its grid row, shifted to sit roughly centered on the line. The
            // first row is pushed down by a full text height so it stays inside the top edge, and
            // the last row is raised so it stays above the bottom.
            float lbY = priceTop + rowHeight * i + getTextHeight(gridText) / 2.0F - textSize / 4.0F;
            // Right labels end 6 px inside the right padding, so x is the right edge minus the
            // text width.
            float rtX = getWidth() - rightPadding - measureTextWidth(gridText, rightLabels.get(i)) - 6.0F;

            // Rows above the base use the up color, the base row uses the main text color, and
            // rows below use the down color.
            if (i >= 0 && i < 3) {
                if (i == 0) lbY = priceTop + rowHeight * i + getTextHeight(gridText);
                gridText.setColor(resources.getColor(R.color.ql_price_up));
            } else if (i == 3) {
                gridText.setColor(SkinManager.getInstance().getColor(R.color.ql_text_main));
            } else {
                if (i == 6) lbY = priceTop + rowHeight * i - getTextHeight(gridText) / 2.0F;
                gridText.setColor(resources.getColor(R.color.ql_price_down));
            }
            canvas.drawText(priceLabels.get(i), ltX, lbY, gridText);// 左边价格
            canvas.drawText(rightLabels.get(i), rtX, lbY, gridText);// 右边百分比
        }
    }

    /**
     * 绘制坐标轴（走势图成交额）
     * 左边，额度显示
     */
    private void drawVolumeAxis(Canvas canvas) {
        // Draws the three volume labels, one per grid row down from volumeTop. The third label is
        // always empty.
        if (null == amountLabels || amountLabels.size() != 3) return;

        Paint gridText = new Paint();
        gridText.setColor(resources.getColor(R.color.ql_trend_line_cc));
        gridText.setTextSize(textSize);
        gridText.setAntiAlias(true);
        for (int i = 0; i < 3; i++) {
            float ltX = leftPadding + 6.0F;
            float lbY = volumeTop + rowHeight * i + getTextHeight(gridText) + 6.0F;
            canvas.drawText(amountLabels.get(i), ltX, lbY, gridText);// 左边值
        }

        if (null == volumeRangeLabels || volumeRangeLabels.size() != 3 || TextUtils.equals(volumeRangeLabels.get(0), "0")) return;
        gridText.setColor(SkinManager.getInstance().getColor(R.color.ql_text_main));
    }

    /**
     * 生成数据
     */
    public void setTrendData(ResultContainer res, int reqId) {
        // The labels are rebuilt with the last stock, which takes effect only once setRealStock
        // has supplied one. setRealStock does the same in the other order, so either call can come
        // first.
        trendData = res;
        period = reqId;
        updateLabels(realStock);
        updateVolumeLabels(trendData);
        postInvalidate();
    }

    public void setRealStock(final StockInfo stock) {
        if (null == stock) {
            return;
        }
        // updateLabels runs before realStock is replaced but receives the new stock, so the axis
        // reflects the new quote.
        updateLabels(stock);
        realStock = stock;

        //收市时间不刷新走势
        if(stock.quoteTime>= 150000){
            return;
        }

        // 实时推送
        final TrendInfo data = new TrendInfo();
        // Builds a point from the quote, which then replaces or extends the last item depending on
        // its time.
        data.price = stock.lastPrice;// 最新价格

        data.averagePrice = stock.averagePrice; //均价
        data.totalVolume = stock.volume;
        data.openInterest = stock.openInterest;

        data.amount = 0;
        data.openInterest = stock.openInterest;

        Logger.debug("TrendView", "走势推送 行情时间:" + stock.quoteTime);
        if (null != trendData && null != trendData.items) {
            int size = trendData.items.size();
            // An empty series gets its first point, stamped 09:30, once the quote time reaches
            // 93000.
            if (size == 0 && stock.quoteTime >= 93000) {
                data.timeText = "09:30";
                trendData.items.add(data);
            } else if (size > 0 && ((stock.quoteTime > 93000 && stock.quoteTime < 113000) || (stock.quoteTime >= 130000 && stock.quoteTime <= 150000))) {
                String lastPrice = trendData.items.get(size - 1).timeText;
                Logger.debug("TrendView", "size：" + size + "历史走势最后一点的时间:" + lastPrice);
                // The last point's time text must contain a colon to be parsed.
                if (TextUtils.isEmpty(lastPrice) || !lastPrice.contains(":")) return;

                try {
                    // Turns the last point's HH:MM into HHMMSS. For example, 09:45 becomes 945
                    // after dropping the colon and the leading zero, then 94500.
                    lastPrice = lastPrice.replace(":", "");
                    if (lastPrice.startsWith("0")) {
                        lastPrice = lastPrice.substring(1);
                    }
                    Logger.debug("TrendView", "行情时间:" + lastPrice);
                    int time = Integer.parseInt(lastPrice) * 100;
                    Logger.debug("TrendView", "行情时间:" + time);
                    // A quote older than the last point is dropped.
                    if (stock.quoteTime - time < 0) return;

                    // Example: a last point of 10:31 gives 103100. A quote at 103145 differs by
                    // 45, so it replaces that point and keeps its volume. A quote at 103200
                    // differs by 100 and is appended as a new point.
                    if (stock.quoteTime - time < 60) {
                        Logger.debug("TrendView", "替换最后一点走势");
                        data.timeText = DateUtils.formatTimeWithColons(stock.quoteTime).substring(0,5);
                        data.volume = trendData.items.get(size - 1).volume;
                        trendData.items.remove(size - 1); //替换最后一个
                        trendData.items.add(data);
                    } else {
                        Logger.debug("TrendView", "新增一点走势");
                        data.timeText = DateUtils.formatTimeWithColons(stock.quoteTime).substring(0,5);
                        trendData.items.add(data); //新增一个
                    }

                } catch (Exception e) {
                    return;
                }
            }
            Logger.debug("TrendView", "更新走势");
            updateVolumeLabels(trendData);
            postInvalidate();
        }

    }

    /**
     * 绘制价格
     */
    private void drawPriceLine(Canvas canvas) {
        if (null == trendData || null == trendData.items || trendData.items.size() == 0) {
            return;
        }
        if (null == priceLabels || priceLabels.size() != 7) return;

        int index = 0;
        // The top and bottom labels are parsed back and scaled by 10^priceDecimals into the
        // integer units of item.price. For example, 10.60 with 2 decimals becomes 1060.
        float topPrice = (float) (Float.parseFloat(priceLabels.get(0)) * Math.pow(10, priceDecimals));
        float depthPrice = (float) (Float.parseFloat(priceLabels.get(6)) * Math.pow(10, priceDecimals));

        // 价格
        Path path = new Path();
        Path pricePath = new Path();
        Path averagePath = new Path();

        for (TrendInfo item : trendData.items) {
            // One point a minute, chartWidth / 240 apart, the same scale getCurrentKLine maps x
            // back with.
            float x = leftPadding + (chartWidth / 240.0F) * index;
            float y = priceToY(topPrice, depthPrice, item.price);
            // Dividing by 10^(4 - priceDecimals) brings the four-decimal average price to the
            // price's decimals before mapping.
            float averageY = priceToY(topPrice, depthPrice, item.averagePrice / Math.pow(10, 4 - priceDecimals));

            if (index == 0) {
                pricePath.moveTo(x, y);
                path.moveTo(x, y);
                averagePath.moveTo(x, averageY);
            } else {
                pricePath.lineTo(x, y);
                path.lineTo(x, y);
                averagePath.lineTo(x, averageY);
            }
            index++;
        }
        // Uses the final index, so with 30 points this is leftPadding plus 29 steps.
        lastPointX = leftPadding + (chartWidth / 240.0F) * (index - 1);

        Paint paint = new Paint();
        paint.setPathEffect(new CornerPathEffect(2));// 绘制圆角路径
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setColor(resources.getColor(R.color.ql_yellow));
        // path is built but never drawn. Only averagePath and pricePath are painted.
        canvas.drawPath(averagePath, paint);

        paint = new Paint();
        paint.setPathEffect(new CornerPathEffect(2));// 绘制圆角路径
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setColor(resources.getColor(R.color.ql_price_up));
        canvas.drawPath(pricePath, paint); // 实时

    }

    /**
     * Maps a price linearly, so topPrice lands on priceTop and depthPrice on priceTop +
     * priceHeight. Example: top 1060, bottom 940, height 300 and price 1000 give priceTop + 300 /
     * 120 * 60 = priceTop + 150. Equal ends would divide by zero, so a flat axis puts every price
     * in the middle.
     */
    private float priceToY(float topPrice, float depthPrice, double price) {
        if (topPrice == depthPrice) return priceTop + priceHeight / 2.0F;
        return (float) (priceTop + priceHeight / (topPrice - depthPrice) * (topPrice - price));
    }

    /**
     * 绘制成交量
     */
    private void drawVolumeBars(Canvas canvas) {
        if (null == trendData || null == trendData.items || trendData.items.size() == 0) {
            return;
        }
        if (null == amountLabels || amountLabels.size() != 3) return;

        int index = 0;
        // The first amount label is the largest volume, so a bar of that volume reaches volumeTop
        // and the others scale down toward volumeBottom.
        float topVolume = Float.parseFloat(amountLabels.get(0));

        if (null == volumeRangeLabels || volumeRangeLabels.size() != 3) return;
        float topRange = Float.parseFloat(volumeRangeLabels.get(0));
        float bottomRange = Float.parseFloat(volumeRangeLabels.get(2));

        Paint paint = new Paint();
        paint.setPathEffect(new CornerPathEffect(2));// 绘制圆角路径
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);

        // 持仓
        Path path = new Path();
        for (TrendInfo item : trendData.items) {
            // Each bar sits 2 px right of its matching price point.
            float ltX = leftPadding + (chartWidth / 240.0F) * index + 2;
            float ltY = volumeTop + volumeHeight / (topVolume - 0) * (topVolume - item.volume);

            // A bar takes the up color when its volume is higher than the previous bar's, and the
            // down color otherwise.
            if (index > 1) {
                if (trendData.items.get(index - 1).volume < item.volume) {
                    paint.setColor(resources.getColor(R.color.ql_price_up));
                } else {
                    paint.setColor(resources.getColor(R.color.ql_price_down));
                }
            }
            canvas.drawLine(ltX, ltY, ltX, volumeBottom, paint);// 实时
            // Open interest is divided by volumeScale to match the range labels, then mapped
            // between them. For example, a range of 5000 to 3000 and a value of 4000 puts the
            // point halfway down the volume area.
            float y = volumeTop + volumeHeight / (topRange - bottomRange) * (topRange - item.openInterest / volumeScale);
            if (index == 0) {
                path.moveTo(ltX, y);
            } else {
                path.lineTo(ltX, y);
            }
            index++;
        }

        // The open-interest line is stroked after all the bars, so it stays above them.
        paint = new Paint();
        paint.setPathEffect(new CornerPathEffect(2));// 绘制圆角路径
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(SkinManager.getInstance().getColor(R.color.ql_text_main));
        canvas.drawPath(path, paint);
    }

    /**
     * 生成走势图左目和右目的坐标值ITEM信息 同时获取走势列表中的最大最小值
     */
    private void updateLabels(final StockInfo stock) {
        // Needs both a stock and a series. An exception is only printed and can leave priceLabels
        // short of seven entries, which the draw methods then skip.
        try {
            if (null == stock || null == trendData) return;
            priceLabels = new ArrayList<>();
            priceDecimals = stock.decimals;
            volumeScale = stock.volumeUnit.shortValue();

            // max starts no lower than 0 and min starts at the day's low. The loop widens both
            // with each point's average price, scaled by 10^decimals / 10000 from four decimals
            // into price units.
            int max = Math.max(0, stock.high);
            int min = stock.low;
            for (TrendInfo item : trendData.items) {
                max = (int) Math.max(max, item.averagePrice * Math.pow(10, stock.decimals) / 10000);
                min = (int) Math.min(min, item.averagePrice * Math.pow(10, stock.decimals) / 10000);
            }

            // Same base rule as TrendLayout.setRealStock: preClose for markets 1 and 2 and for
            // market 18 with type 3, and preSettle otherwise.
            int y = (stock.market == 1 || stock.market == 2 ||
                    (stock.market == 18 && stock.type == 3)) ? stock.preClose : stock.preSettle;
            // The axis is built around the base price using whichever side moves further. That
            // side's extreme becomes the end label, and steps come from NumberUtils.divide(inc,
            // 3).
            int upInc = max - y;
            int downInc = y - min;
            // Example: base 1000, max 1060 and min 970 give upInc 60 and downInc 30, so the first
            // branch runs. The top label is 1060 and the bottom one is 1000 - 60 = 940, which
            // keeps the axis symmetric about the base.
            if (upInc >= downInc) {
                int incval = NumberUtils.divide(upInc, 3);
                priceLabels.add(NumberUtils.formatPrice(max, stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.subtractStep(max, incval), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.addStep(y, incval), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(y, stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.subtractStep(y, incval), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.addStep(NumberUtils.subtractStep(y, upInc), incval), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.subtractStep(y, upInc), stock.decimals, stock.decimals));
            } else {
                int dec = NumberUtils.divide(downInc, 3);
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.addStep(y, downInc), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.subtractStep(NumberUtils.addStep(y, downInc), dec), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.addStep(y, dec), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(y, stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.subtractStep(y, dec), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(NumberUtils.addStep(min, dec), stock.decimals, stock.decimals));
                priceLabels.add(NumberUtils.formatPrice(min, stock.decimals, stock.decimals));
            }

            // 走势图中右边的百分比值,走势图上面测的那些百分比值
            rightLabels = new ArrayList<>();
            // Index 3 is the base itself, so its percent is written as 0.00% rather than computed.
            rightLabels.add(formatChangePercent(0));
            rightLabels.add(formatChangePercent(1));
            rightLabels.add(formatChangePercent(2));
            rightLabels.add("0.00%");
            rightLabels.add(formatChangePercent(4));
            rightLabels.add(formatChangePercent(5));
            rightLabels.add(formatChangePercent(6));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 第offset个价格相对中间价格的百分比
     */
    private String formatChangePercent(int offset) {
        // Works on the formatted labels. A label of 10.60 against a base label of 10.00 gives 0.60
        // * 100 / 10.00, rounded half up to 2 places, which is 6.00%. A base of zero makes the
        // division throw, and the method then returns 0.0%.
        if (null == priceLabels || priceLabels.size() != 7) return "";
        double currentPrice = Float.valueOf(priceLabels.get(offset));
        double preClosePrice = Float.valueOf(priceLabels.get(3));
        BigDecimal change = new BigDecimal(currentPrice - preClosePrice);
        BigDecimal base = new BigDecimal(preClosePrice);
        try {
            return change.multiply(new BigDecimal(100)).divide(base, 2, BigDecimal.ROUND_HALF_UP).toString() + "%";
        } catch (Exception e) {
            return "0.0%";
        }
    }

    /**
     * 生成成交量左边的数值
     */
    private void updateVolumeLabels(final ResultContainer result) {
        // With no points, the previous labels are kept.
        if (null == result || result.items.size() == 0) {
            return;
        }

        TrendInfo first = result.items.get(0);

        // 最大量 总量
        long maxAmount = first.volume;
        // 最大量 持仓
        long maxVolume = first.openInterest;
        long minVolume = first.openInterest;

        // 最大总量
        for (TrendInfo item : result.items) {
            maxAmount = Math.max(maxAmount, item.volume);
        }
        // 持仓最大量 最小量
        for (TrendInfo item : result.items) {
            maxVolume = Math.max(maxVolume, item.openInterest);
            minVolume = Math.min(minVolume, item.openInterest);
        }

        amountLabels = new ArrayList<>();
        // The volume axis reads the maximum, half of it through NumberUtils.divide, and an empty
        // bottom label.
        amountLabels.add(String.valueOf(maxAmount));
        amountLabels.add(String.valueOf(NumberUtils.divide(maxAmount, 2)));
        amountLabels.add("");

        volumeRangeLabels = new ArrayList<>();
        volumeRangeLabels.add(String.valueOf(maxVolume / volumeScale));
        // The middle label is max minus NumberUtils.divide of the spread by 2. All three labels
        // are divided by volumeScale, as drawVolumeBars divides each point.
        volumeRangeLabels.add(String.valueOf((maxVolume - NumberUtils.divide(maxVolume - minVolume, 2)) / volumeScale));
        volumeRangeLabels.add(String.valueOf(minVolume / volumeScale));
    }

    /**
     * 绘制十字线
     */
    private void drawCrosshair(Canvas canvas) {
        // Needs a point already chosen by getCurrentKLine.
        if (null == selectedPoint) return;

        Paint paint = new Paint();
        paint.setStrokeWidth(2.0f);
        paint.setColor(SkinManager.getInstance().getColor(R.color.ql_text_main));
        // The vertical line follows the clamped touch x, while the dot below is placed from
        // selectedIndex, so the two positions are worked out separately.
        canvas.drawLine(touchX, priceTop, touchX, priceBottom, paint);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0f);
        paint.setColor(resources.getColor(R.color.ql_price_up));
        // Rescales the end labels into price units the same way drawPriceLine does, so the dot
        // lands on the drawn line.
        float topPrice = (float) (Float.parseFloat(priceLabels.get(0)) * Math.pow(10, priceDecimals));
        float depthPrice = (float) (Float.parseFloat(priceLabels.get(6)) * Math.pow(10, priceDecimals));
        float x = leftPadding + (chartWidth / 240.0F) * selectedIndex;
        float y = priceToY(topPrice, depthPrice, selectedPoint.price);
        canvas.drawCircle(x, y, 5.0f, paint);// 实时

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        // A filled 5 px dot inside a 10 px ring marks the selected price.
        canvas.drawCircle(x, y, 10.0f, paint);// 实时
    }

    /**
     * 手指左右移动时，显示移动到的位点。
     */
    public void setShowLine(boolean isShow, float currentX) {
        // Sets the crosshair state and x directly, without choosing a point or notifying the
        // listener.
        showCrosshair = isShow;
        this.touchX = currentX;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no points, touches are not passed to the base class, so long clicks never start.
        if (null == trendData || trendData.items.size() == 0) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN only records the position that the long-click listener tests.
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags move the crosshair only inside chartRect.
                if (chartRect.contains((int) event.getX(), (int) event.getY())) {
                    if (longPressed) {
                        touchX = event.getX();
                        // 触摸坐标不超过最后一个点
                        if (touchX > lastPointX) {
                            touchX = lastPointX;
                        }
                        showCrosshair = true;
                        getCurrentKLine();
                        moveListener.onMove(showCrosshair, selectedPoint, touchX, touchOffsetX, priceTop);
                        invalidate();
                        // Keeps a scrolling parent from taking over the drag once the crosshair is
                        // active.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release hides the crosshair and reports visible as false, which TrendLayout uses
                // to hide the popup.
                longPressed = false;
                showCrosshair = false;
                moveListener.onMove(showCrosshair, selectedPoint, touchX, touchOffsetX, priceTop);
                invalidate();// redisplay
                break;
        }
        // Passing every event to the base class lets it detect the long press that starts the
        // crosshair.
        return super.onTouchEvent(event);
    }

    /****************** +十字线 ****************/

    public interface OnMoveListener {
        /**
         * TrendView passes the visibility, the chosen point, the clamped crosshair x, the base
         * class's touchOffsetX and priceTop.
         */
        void onMove(boolean visible, TrendInfo selectedPoint, float touchRawX, float touchX, float touchY);
    }

    private OnMoveListener moveListener;

    public void setOnMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    /**
     * Expects touchX to be clamped already. The index scales the distance from leftPadding onto
     * 241 slots across the width between the paddings. Example: with 480 px between the paddings,
     * a touch 240 px in gives 241 * 240 / 480 = 120.5, truncated to 120.
     */
    public void getCurrentKLine() {
        if (trendData.items.size() <= 0) return;
        // 按照241分钟等分，根据触摸的x坐标获取对应的分钟
        selectedIndex = (int) ((240.0f * 1 + 1) * (touchX - leftPadding) / ((getWidth() - rightPadding) - leftPadding));

        if (selectedIndex <= 0) {
            selectedIndex = 0;
        }
        // An index past the last loaded point, such as 120 with 50 points, is cut to 49, so the
        // crosshair snaps to the latest minute.
        if (selectedIndex >= trendData.items.size() - 1) {
            selectedIndex = trendData.items.size() - 1;
        }

        //选中点的分钟
        Logger.info("TrendView", "当前按下241分钟的 第几分钟" + selectedIndex);
        selectedPoint = trendData.items.get(selectedIndex);
    }
}
