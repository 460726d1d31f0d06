/*
 * Turns either per-strike history records or live option quotes into chart data for one embedded
 * StatisticsView, according to the selected statistic mode. Each source is split into a call
 * series and a put series, both also gathered into allValue for the y range, with strike prices as
 * the x values. setData then sets up the axes and updateSeries hands over the series. Only one
 * source is current at a time: loading one clears the other, and setMode reloads whichever is
 * held. Modes 0 to 6 select volume, amount, net buy, open interest, its change, implied volatility
 * and pain or profit value.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.statistics.model.StatisticsRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class StatisticsLinearLayout extends LinearLayout {
    private static final String TAG = "StatisticsLinearLayout";
    /**
     * The only child view; it receives every chart update.
     */
    private BaseStatisticsView chartView;

    /**
     * 当前传入行情数据类型
     */
    private List<StockInfo> quotes;
    /**
     * 当前传入历史成交数据类型
     */
    private List<StatisticsRecord> items;
    /**
     * 图表y坐标值集合
     */
    private List<Double> allValue = new ArrayList<>();
    /**
     * 图表x坐标值集合
     */
    public List<Double> xListValue = new ArrayList<>();
    /**
     * 图表走势线一点值集合
     */
    private List<Double> aListValue = new ArrayList<>();
    /**
     * 图表走势线二点值集合
     */
    private List<Double> bListValue = new ArrayList<>();

    /**
     * Scaled strikes of quotes with optionType 0; rightXValues holds those of every other quote.
     */
    private List<Double> leftXValues = new ArrayList<>();

    private List<Double> rightXValues = new ArrayList<>();

    /**
     * 当前选中的项目
     */
    public int mode = 0;

    public StatisticsLinearLayout(Context context) {
        super(context);
        initChart(context);
    }

    public StatisticsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart(context);
    }

    public StatisticsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChart(context);
    }

    private void initChart(Context context) {
        chartView = new StatisticsView(context);
        addView(chartView);
    }

    /**
     * Runs both loaders; the one whose list is null returns at once, and each loader nulls the
     * other, so only the last-loaded source is redrawn.
     */
    public void setMode(int mode) {
        this.mode = mode;
        setQuotes(quotes);
        setItems(items);
    }

    /**
     * 设置历史成交数据折线图
     */
    public void setItems(List<StatisticsRecord> items) {
        if (items == null) {
            return;
        }
        try {
            quotes = null;
            this.items = items;
            allValue.clear();
            xListValue.clear();
            aListValue.clear();
            bListValue.clear();
            for (StatisticsRecord record : items) {
                // The exercise price is scaled down by 10^4 and rounded half-up to four places;
                // e.g. 25000 becomes 2.5.
                BigDecimal xDecimal = new BigDecimal(record.exercisePrice);
                double pow = Math.pow(10, 4);
                xDecimal = xDecimal.divide(new BigDecimal(pow),4,BigDecimal.ROUND_HALF_UP);
                xListValue.add(xDecimal.doubleValue());

                addLeftItemValue(record,mode);
                addRightItemValue(record,mode);
            }
            Log.i(TAG, "xListValue = " + xListValue.toString());
            Log.i(TAG, "yListValue = " + allValue.toString());
            // setData sorts xListValue and allValue in place, so updateSeries receives the sorted
            // x list while the two series keep record order.
            if (allValue.size() > 0 && xListValue.size() > 0) {
                chartView.setData(xListValue, allValue, mode);
            }
            if (aListValue.size() > 0 && aListValue.size() > 0 && xListValue.size() > 0) {
                chartView.updateSeries(aListValue, bListValue, xListValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置行情数据折线图数据
     */
    public void setQuotes(List<StockInfo> quotes) {
        if (quotes == null) {
            return;
        }
        try {
            this.quotes = quotes;
            items = null;
            allValue.clear();
            xListValue.clear();
            aListValue.clear();
            bListValue.clear();
            leftXValues.clear();
            rightXValues.clear();
            for (StockInfo stockInfo : quotes) {
                double xDecimal = 0;
                try {
                    // The strike is scaled by 10^decimals; e.g. 27500 with 4 decimals gives 2.75.
                    // If scaling throws, the x value stays 0.
                    xDecimal = new BigDecimal(stockInfo.strikePrice).divide(new BigDecimal(Math.pow(10, stockInfo.decimals)),stockInfo.decimals,BigDecimal.ROUND_HALF_UP).doubleValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (stockInfo.optionType == 0) {
                    leftXValues.add(xDecimal);
                } else {
                    rightXValues.add(xDecimal);
                }
            }

            // The side with more quotes supplies the x axis, so index lookups below stay within
            // range for both sides.
            if (leftXValues.size() >= rightXValues.size()) {
                xListValue.addAll(leftXValues);
            } else {
                xListValue.addAll(rightXValues);
            }
            // The n-th call quote and the n-th put quote are each paired with the n-th x value,
            // counted separately per side.
            int aI = 0;
            int bI = 0;
            for (StockInfo stock : quotes) {
                if (stock.optionType == 0) {
                    addLeftQuoteValue(stock,xListValue.get(aI),mode);
                    aI++;
                } else {
                    addRightQuoteValue(stock,xListValue.get(bI),mode);
                    bI++;
                }
            }
            Log.i(TAG, "xListValue = " + xListValue.toString());
            Log.i(TAG, "yListValue = " + allValue.toString());

            if (allValue.size() > 0 && xListValue.size() > 0) {
                chartView.setData(xListValue, allValue, mode);
            }
            if (aListValue.size() > 0 && aListValue.size() > 0 && xListValue.size() > 0) {
                chartView.updateSeries(aListValue, bListValue, xListValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addLeftItemValue(StatisticsRecord record, int mode) {
        if (mode == 0) {
            addLeftValue(record.callVolume);
        } else if (mode == 1) {
            addLeftValue(record.callAmount);
        } else if (mode == 2) {
            addLeftValue(record.callNetBuy);
        } else if (mode == 3) {
            addLeftValue(record.callOpenInterest);
        } else if (mode == 4) {
            addLeftValue(record.callOpenInterestChange);
        } else if (mode == 5) {
            addLeftValue(record.callImpliedVolatility*100);
        } else if (mode == 6) {
            addLeftValue(record.callPainValue);
        }
    }

    private void addRightItemValue(StatisticsRecord record, int mode) {
        if (mode == 0) {
            addRightValue(record.putVolume);
        } else if (mode == 1) {
            addRightValue(record.putAmount);
        } else if (mode == 2) {
            addRightValue(record.putNetBuy);
        } else if (mode == 3) {
            addRightValue(record.putOpenInterest);
        } else if (mode == 4) {
            addRightValue(record.putOpenInterestChange);
        } else if (mode == 5) {
            addRightValue(record.putImpliedVolatility*100);
        } else if (mode == 6) {
            addRightValue(record.putPainValue);
        }
    }

    private void addLeftQuoteValue(StockInfo stock,double xValue, int mode) {
        if (mode == 0) {
            addLeftValue(stock.volume / stock.volumeUnit);
        } else if (mode == 1) {
            // Quote amounts are divided by 100 before charting.
            addLeftValue(stock.amount / 100f);
        } else if (mode == 2) {
            addLeftValue(calcNetDifference(stock.bidVolumes, stock.askVolumes, stock.volumeUnit));
        } else if (mode == 3) {
            addLeftValue(stock.openInterest / stock.volumeUnit);
        } else if (mode == 4) {
            addLeftValue( (stock.openInterest / stock.volumeUnit) - (stock.preOpenInterest / stock.volumeUnit));
        } else if (mode == 5) {
            // Quote volatility is divided by 100, while record volatility is multiplied by 100, so
            // the two sources arrive on different scales.
            addLeftValue(stock.impliedVolatility / 100f);
        } else if (mode == 6) {
            // Mode 6 sums the payoff of every quote at this x value rather than using a field of
            // this quote.
            addLeftValue(calcProfit(stock.optionType, xValue));
        }
    }

    private void addRightQuoteValue(StockInfo stock,double xValue, int mode) {
        if (mode == 0) {
            addRightValue(stock.volume / stock.volumeUnit);
        } else if (mode == 1) {
            addRightValue(stock.amount / 100f);
        } else if (mode == 2) {
            addRightValue(calcNetDifference(stock.bidVolumes, stock.askVolumes, stock.volumeUnit));
        } else if (mode == 3) {
            addRightValue(stock.openInterest / stock.volumeUnit);
        } else if (mode == 4) {
            addRightValue((stock.openInterest / stock.volumeUnit) - (stock.preOpenInterest / stock.volumeUnit));
        } else if (mode == 5) {
            addRightValue(stock.impliedVolatility / 100f);
        } else if (mode == 6) {
            addRightValue(calcProfit(stock.optionType, xValue));
        }
    }

    /**
     * Every value also goes into allValue so the y range covers both series.
     */
    private void addRightValue(double value) {
        bListValue.add(value);
        allValue.add(value);
    }

    private void addLeftValue(double value) {
        aListValue.add(value);
        allValue.add(value);
    }

    /**
     * Sums the bid volumes minus the ask volumes, each divided by the lot size using integer
     * division, with a null array counting as 0; e.g. bids {300, 150}, asks {100} and lot 100 give
     * (3 + 1) - 1 = 3.
     */
    private double calcNetDifference(long[] mc, long[] mo, Short digitof1Hand) {
        double pz = 0;
        double cc = 0;
        if (mc != null) {
            for (long mD : mc) {
                pz += mD / digitof1Hand;
            }
        }
        if (mo != null) {
            for (long mD : mo) {
                cc += mD / digitof1Hand;
            }
        }
        return pz - cc;
    }

    // 按指定点位计算全部合约的盈利
    private double calcProfit(int optionType, double xValue) {
        double profitSell = 0.0;
        double profitBuy = 0.0;

        for (StockInfo info : quotes) {
            final double execPrice = info.strikePrice;
            final double micunit = info.volumeUnit;

            if (info.optionType == 0) {
                profitBuy += Math.max((xValue - execPrice / micunit), 0) * info.openInterest;
            } else {
                profitSell += Math.max((execPrice / micunit - xValue), 0) * info.openInterest;
            }
        }

        // Both totals are computed on every call; only the one matching the given quote's type is
        // returned.
        return (optionType == 0) ? profitBuy : profitSell;
    }

}
