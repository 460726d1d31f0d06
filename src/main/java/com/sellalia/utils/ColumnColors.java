/*
 * Turns one quote record into per-column display entries, each holding text and a colour, in a
 * SparseArray keyed by column id. One method serves a quote list row and the other a detail
 * header. Both first derive one comparison price from the market and product type, then walk the
 * requested ids. Each id is handed to QuoteUtils price or signed formatting, to NumberFormatUtils
 * unit formatting, or given a fixed colour. Each column is formatted inside its own try block, so
 * a failure in one column leaves the rest of the row intact, and every call builds and returns a
 * new array with no state kept between calls.
 */
package com.sellalia.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;

import com.lz.zs.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.PriceData;

import java.util.List;

public class ColumnColors {
    
    /**
     * 
     * 构建代码列表行情的颜色
     *
     * @param context       上下文
     * @param stockInfo     股票信息
     * @param columns       要构建的绑定数据
     * @return map集合   colId，[内容，颜色]
     */
    public static SparseArray<PriceData> buildColumnColors(Context context, StockInfo stockInfo, List<Integer> columns) {
        // Keys are column ids, and a repeated id in columns simply overwrites its earlier entry
        // with the same result. Every id in columns gets an entry on every path below, including a
        // null record, unknown ids and failures.
        SparseArray<PriceData> array = new SparseArray<>();
        
        // Resolved once before the loop because the plain-number columns all share it.
        int yellow = context.getResources().getColor(R.color.ql_yellow);

        int comparePrice;
        //计算对比价
        if (stockInfo != null) {
            // Markets 1 and 2, and market 18 when type is 3, compare against the previous close;
            // every other market compares against settlePrice. For example, a market 2 record with
            // preClose 1050 has open, high, low, last, bid and ask judged against 1050, while a
            // market 5 record uses its settlePrice.
            if (stockInfo.market == 1 ||
                    stockInfo.market == 2 ||
                    (stockInfo.market == 18 && stockInfo.type == 3)) {
                comparePrice = stockInfo.preClose;
            } else {
                comparePrice = stockInfo.settlePrice;
            }
        } else {
            // With no record the comparison stays 0, but it is never read then, because the loop
            // handles a null record before any formatting.
            comparePrice = 0;
        }

        for (int columnId : columns) {
            // Without a record each column still gets a placeholder carrying only the main text
            // colour, so the caller finds a key for every requested id.
            if (stockInfo == null) {
                array.put(columnId, new PriceData(context.getResources().getColor(R.color.ql_text_main)));
                continue;
            }

            // The try wraps one column only. An exception from formatting, such as unboxing a null
            // volumeUnit through shortValue(), is caught below and the loop moves on to the next
            // id.
            try {
                switch (columnId) {
                    case 2:  //开盘
                        // Price columns pass the value, the comparison price and the stock's
                        // decimals twice to buildPriceItem, which derives text and colour from
                        // that pair.
                        array.put(columnId, QuoteUtils.buildPriceItem(context, stockInfo.openPrice, comparePrice, stockInfo.decimals, stockInfo.decimals));
                        break;
                    case 3:  //最高
                        array.put(columnId, QuoteUtils.buildPriceItem(context, stockInfo.high, comparePrice, stockInfo.decimals, stockInfo.decimals));
                        break;
                    case 4:  //最低
                        array.put(columnId, QuoteUtils.buildPriceItem(context, stockInfo.low, comparePrice, stockInfo.decimals, stockInfo.decimals));
                        break;
                    case 5:    //最新
                        array.put(columnId, QuoteUtils.buildPriceItem(context, stockInfo.lastPrice, comparePrice, stockInfo.decimals, stockInfo.decimals));
                        break;
                    case 17:  //涨跌
                        // Change and change-percent go through buildSignedItem with no comparison
                        // price; change uses the stock's decimals and change-percent a fixed 2.
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.change, stockInfo.decimals, stockInfo.decimals, true));
                        break;
                    case 23:  //涨幅
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.changePercent, 2, 2, true));
                        break;
                    case 1: //昨收
                        // Previous close is the one price column not judged against comparePrice:
                        // it is set against lastPrice instead.
                        array.put(columnId, QuoteUtils.buildPriceItem(context, stockInfo.preClose, stockInfo.lastPrice, stockInfo.decimals, stockInfo.decimals));
                        break;
                    case 6:  //总量
                        // Volume and open interest are scaled by the record's volumeUnit and
                        // always shown in the shared yellow, whatever their value.
                        array.put(columnId, new PriceData(NumberFormatUtils.formatWithUnit(stockInfo.volume, stockInfo.volumeUnit.shortValue()), yellow));
                        break;
                    case 160:  //持仓
                        array.put(columnId, new PriceData(NumberFormatUtils.formatWithUnit(stockInfo.openInterest, stockInfo.volumeUnit.shortValue()), yellow));
                        break;
                    case 24:  //振幅
                        // Amplitude is narrowed to float, formatted with 2 and 2 as the digit
                        // arguments, and also takes the fixed yellow.
                        array.put(columnId, new PriceData(NumberUtils.formatPrice((float) stockInfo.amplitude, 2, 2), yellow));
                        break;
                    case 73: //卖出
                        array.put(columnId, QuoteUtils.buildPriceItem(context, stockInfo.askPrice, comparePrice, stockInfo.decimals, stockInfo.decimals));
                        break;
                    case 72: //买入
                        array.put(columnId, QuoteUtils.buildPriceItem(context, stockInfo.bidPrice, comparePrice, stockInfo.decimals, stockInfo.decimals));
                        break;

                    // 期权
                    case 171: //理论价格
                        // The last flag is true for the Greeks, premium rate, real leverage and
                        // moneyness, and false for theoretical price, intrinsic value, time value,
                        // leverage and implied volatility.
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.theoreticalPrice, stockInfo.decimals, stockInfo.decimals, false));
                        break;
                    case 172:   //Delta
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.delta, 4, 4, true));
                        break;
                    case 173:   //Gamma
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.gamma, 4, 4, true));
                        break;
                    case 174:    //Vega
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.vega, 4, 4, true));
                        break;
                    case 175:   //Theta
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.theta, 4, 4, true));
                        break;
                    case 176:     //Rho
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.rho, 4, 4, true));
                        break;
                    case 177:    //溢价率%
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.premiumRate, 2, 2, true));
                        break;
                    case 178: //内在价值
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.intrinsicValue, stockInfo.decimals, stockInfo.decimals, false));
                        break;
                    case 179:      //时间价值
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.timeValue, stockInfo.decimals, stockInfo.decimals, false));
                        break;
                    case 180:        //杠杆
                        // Leverage and real leverage are the only columns in this method that pass
                        // two different digit arguments, 4 and 3.
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.leverage, 4, 3, false));
                        break;
                    case 181: //真实杠杆
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.realLeverage, 4, 3, true));
                        break;
                    case 182:    //虚实度
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.moneyness, 2, 2, true));
                        break;
                    case 183: //隐波
                        array.put(columnId, QuoteUtils.buildSignedItem(context, stockInfo.impliedVolatility, 2, 2, false));
                        break;

                    default:
                        // Ids without a case get the same placeholder as a missing record: no
                        // content, main text colour.
                        array.put(columnId, new PriceData(context.getResources().getColor(R.color.ql_text_main)));
                        break;
                }
            } catch (Exception ex) {
                // This is the same placeholder as the default case, so a column that throws looks
                // like an unknown column while its stack trace is printed.
                array.put(columnId, new PriceData(context.getResources().getColor(R.color.ql_text_main)));
                ex.printStackTrace();
            }
        }

        return array;
    }



    /**
     * 构建详情表头的颜色
     * @param context   上下文
     * @param stock     股票数据
     * @param columns   id列表
     */
    public static SparseArray<PriceData> buildDetailColors(Context context, StockInfo stock, List<Integer> columns) {
        // Unlike buildColumnColors, stock must not be null, because it is read on the next lines
        // outside any try. Also, not every id gets an entry here.
        SparseArray<PriceData> array = new SparseArray<>();
        // Markets 1 and 2, and market 18 with product type 3, use the previous close, as in the
        // list.
        int comparePrice = (stock.market == 1 || stock.market == 2 || (stock.market == 18 && stock.type == 3)) ? stock.preClose : stock.settlePrice;
        // Most plain-number and text columns below use this resource blue where the list method
        // uses yellow.
        int blue = context.getResources().getColor(R.color.text_blue);

        for (int colId : columns) {
            try {
            switch (colId) {
                // Ids 9, 11, 13 and 19, like 507 and 508 further down, add no entry at all.
                // SparseArray.get returns null for them, so callers must allow for that.
                case 9:
                case 11:
                case 13:
                case 19:
                    break;
                case 1: //昨收
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.preClose, stock.lastPrice, stock.decimals, stock.decimals));
                    break;
                case 2:  //开盘
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.openPrice, comparePrice, stock.decimals, stock.decimals));
                    break;
                case 3:  //最高
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.high, comparePrice, stock.decimals, stock.decimals));
                    break;
                case 4:  //最低
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.low, comparePrice, stock.decimals, stock.decimals));
                    break;
                case 5:    //最新
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.lastPrice, comparePrice, stock.decimals, stock.decimals));
                    break;
                case 6:     //总量
                    // Volume and turnover amount use a fixed unit of 100 rather than volumeUnit,
                    // and volume takes the platform constant Color.BLUE instead of the resource
                    // blue.
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.volume, 100), Color.BLUE));
                    break;
                case 7:
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.amount, 100), blue));
                    break;
                case 8:
                    // Column 8 passes volumeUnit as it stands, while 160, 62 and 80 below pass
                    // volumeUnit.shortValue().
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.openInterest, stock.volumeUnit), blue));
                    break;
                case 10:
                    // Code and name are shown verbatim in blue; column 30 below shows the name the
                    // same way.
                    array.put(colId, new PriceData(stock.code, blue));
                    break;
                case 12:
                    array.put(colId, new PriceData(stock.name, blue));
                    break;
                case 14:
                    array.put(colId, new PriceData(NumberUtils.formatPrice((float) stock.ratio, 4, 2), blue));
                    break;
                case 15:
                    // changePercent feeds three columns. Column 15 uses digits 2 and 2 and column
                    // 46 uses 4 and 2, both through buildSignedItem, while 23 goes through
                    // buildPriceItem.
                    array.put(colId, QuoteUtils.buildSignedItem(context, stock.changePercent, 2, 2, true));
                    break;
                case 17:  //涨跌
                    array.put(colId, QuoteUtils.buildSignedItem(context, stock.change, stock.decimals, stock.decimals, true));
                    break;
                case 16:
                    array.put(colId, QuoteUtils.buildSignedItem(context, stock.speed, 4, 2, true));
                    break;
                case 18:
                    array.put(colId, new PriceData(NumberUtils.formatPrice((float) stock.turnoverRate, 4, 2), blue));
                    break;
                case 23:  //涨幅%
                    // Passing 0 as the comparison makes buildPriceItem judge changePercent against
                    // zero rather than against a price.
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.changePercent, 0, 2, 2));
                    break;
                case 24:  //振幅%
                    array.put(colId, new PriceData(NumberUtils.formatPrice((float) stock.amplitude, 2, 2), blue));
                    break;
                case 25:
                    // rightNum uses digits 4 and 2 with the flag false, while the warrant
                    // difference in 26 uses 2 and 2 with true.
                    array.put(colId, QuoteUtils.buildSignedItem(context, stock.rightNum, 4, 2, false));
                    break;
                case 26:
                    array.put(colId, QuoteUtils.buildSignedItem(context, stock.warrantDiff, 2, 2, true));
                    break;
                case 163:
                    // Settle price is formatted with the stock's decimals but takes fixed blue and
                    // is not compared with anything.
                    array.put(colId, new PriceData(NumberUtils.formatPrice((float) stock.settlePrice, stock.decimals, stock.decimals), blue));
                    break;
                case 40:
                    // Weight ratio is the only column built through buildPercentSignItem.
                    array.put(colId, QuoteUtils.buildPercentSignItem(context, stock.weightRatio, 2, 2));
                    break;
                case 46:
                    array.put(colId, QuoteUtils.buildSignedItem(context, stock.changePercent, 4, 2, true));
                    break;
                case 30:
                    array.put(colId, new PriceData(stock.name, blue));
                    break;
                case 72: //买入
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.bidPrice, comparePrice, stock.decimals, stock.decimals));
                    break;
                case 73: //卖出
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.askPrice, comparePrice, stock.decimals, stock.decimals));
                    break;
                case 42:
                    // The first three bid volumes use a unit of 1, while the ask volumes in 84, 85
                    // and 75 are scaled by volumeUnit.
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.bidVol1, 1), blue));
                    break;
                case 43:
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.bidVol2, 1), blue));
                    break;
                case 44:
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.bidVol3, 1), blue));
                    break;

                case 84:
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.askVol1, stock.volumeUnit.shortValue()), blue));
                    break;
                case 85:
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.askVol2, stock.volumeUnit.shortValue()), blue));
                    break;
                case 75:
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.askVol3, stock.volumeUnit.shortValue()), blue));
                    break;

                case 62:
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.openInterestChange, stock.volumeUnit.shortValue()), blue));
                    break;
                case 160:  //持仓
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.openInterest, stock.volumeUnit.shortValue()), blue));
                    break;
                case 80:
                    array.put(colId, new PriceData(NumberFormatUtils.formatWithUnit(stock.postChange, stock.volumeUnit.shortValue()), blue));
                    break;

                case 502:
                    // Net position is openInterest minus signOut, cast to int and judged against
                    // 0. For example, 5000 and 1200 give 3800, compared with zero.
                    array.put(colId, QuoteUtils.buildPriceItem(context, (int)(stock.openInterest - stock.signOut), 0, stock.decimals, stock.decimals));
                    break;
                case 501:
                    // Columns 501, 504, 505 and 506 show raw counts through String.valueOf, with
                    // no unit scaling.
                    array.put(colId, new PriceData(String.valueOf(stock.openInterest), blue));
                    break;
                case 505:
                    array.put(colId, new PriceData(String.valueOf(stock.signGross), blue));
                    break;
                case 506:
                    array.put(colId, new PriceData(String.valueOf(stock.signIn), blue));
                    break;
                case 504:
                    array.put(colId, new PriceData(String.valueOf(stock.signOut), blue));
                    break;
                case 503:
                    // Underlying price is compared with this stock's lastPrice and uses the
                    // stock's decimals and 2 as its two digit arguments.
                    array.put(colId, QuoteUtils.buildPriceItem(context, stock.underlyingPrice, stock.lastPrice, stock.decimals, 2));
                    break;
                case 507:
                case 508:
                    break;

                default:
                    // Unknown ids here get a PriceData built with no arguments, not the main-text
                    // placeholder used by the list method.
                    array.put(colId, new PriceData());
                    break;
            }
            } catch (Exception ex) {
                // A column that throws falls back to the main-text placeholder, and the loop
                // continues with the next id.
                array.put(colId, new PriceData(context.getResources().getColor(R.color.ql_text_main)));
                ex.printStackTrace();
            }
        }

        return array;
    }
}
