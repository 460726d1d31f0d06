/*
 * Computes an option margin amount for a contract saved in preferences and shows it through
 * setBzjText on the view. requestCalculate asks Hq10Presenter for the contract quote (type 4).
 * onStockUpdate stores that quote and, on a non-streamed reply, asks Hq27Presenter for the
 * underlying's contract list (type 5), which onMinuteUpdate stores. calculate needs both stored
 * results: it derives a target price from the input, lets buildPriceRows find the nearest strike,
 * then fills CalcParams through fillPriceRow or clears it through resetParams. It then passes
 * CalcParams to OptionMarginCalculator.marginAmount. CalcParams is shared state that persists
 * between calls.
 */
package com.sellalia.moni.bzj;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.BasePresenterNew;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.hq.callback.MinuteView;
import com.sellalia.common.hq.callback.StockListView;
import com.sellalia.common.hq.presenter.Hq10Presenter;
import com.sellalia.common.hq.presenter.Hq27Presenter;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BzjCalculatorPresenter extends BasePresenterNew<ResultDisplay> implements StockListView, MinuteView {
    /**
     * Underlying entries from app.mTMenu; onStockUpdate searches them by name to find the
     * underlying of the quoted contract.
     */
    private final List<UnderlyingItem> menuList;
    private CalcParams params;
    private Hq27Presenter hq27Presenter;
    private StockInfo selectedStock; //保存querystock的结果
    private SelectionState stockData;//当日分时线股票数据
    private Hq10Presenter hq10Presenter;
    private StockOrder tradeInfo;//点查到的股票代码等信息

    /**
     * Mutable inputs for marginAmount, written by calculate, fillPriceRow and resetParams; a field
     * keeps its old value whenever the step that sets it fails or is skipped.
     */
    public class CalcParams {
        public int marketType;
        public int category;
        public double marginRatio;
        public double commissionRate;
        public double inputPrice;
        public double bidPrice;
        public double basePrice;
        public double marketPrice;
        double lowLimit;
        double highLimit;
        public int dayCount;
        public double limitPrice;
    }

    public BzjCalculatorPresenter(ResultDisplay view) {
        // The view is attached through setView after the base constructor instead of being passed
        // to it.
        super(null);
        setView(view);
        params = new CalcParams();
        hq10Presenter = new Hq10Presenter(this, null);
        hq27Presenter = new Hq27Presenter(this, null);
        menuList = app.mTMenu.items;
    }

    //请求报价
    public void requestCalculate() {
        tradeInfo = loadTradeInfo();
        // Without a saved contract, nothing is registered or requested.
        if (tradeInfo == null) {
            return;
        }
        // Both presenters are registered before the request, so the later type 5 reply from
        // Hq27Presenter can also reach onMinuteUpdate.
        hq10Presenter.registerEventBus();
        hq27Presenter.registerEventBus();
        hq10Presenter.sendRequest(tradeInfo.market, tradeInfo.code, 4);
    }

    @Override
    public void onStockUpdate(StockInfo stockInfo, int requestType, boolean streamed) {
        // Streamed updates refresh selectedStock only; the contract list is requested again only
        // when a non-streamed type 4 reply arrives.
        if (requestType == 4) {
            try {
                selectedStock = stockInfo;
                if (!streamed) {
                    UnderlyingItem underlying = null;
                    // Takes the first menu entry whose trimmed name occurs inside the stock's
                    // trimmed name, so the list order decides between entries such as "A" and "AB"
                    // for a stock named "AB x".
                    for (UnderlyingItem stock2 : menuList) {
                        if (stockInfo.name.trim().contains(stock2.name.trim())) {
                            underlying = stock2;
                            break;
                        }
                    }
                    underlying.contractDate = stockInfo.expireDate;
                    underlying.startPos = 0;
                    underlying.requestCount = -1;
                    hq27Presenter.requestMinute(underlying, 5);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMinuteUpdate(SelectionState selectionState, int requestType, boolean success) {
        if (requestType == 5) {
            // Type 5 replies replace the list that calculate and buildPriceRows read.
            stockData = selectionState;
        }
    }

    //根据输入的价格计算保证金
    public void calculate(String str) {
        try {
            // The saved contract is re-read on every call, so a change in preferences is seen
            // without another requestCalculate.
            tradeInfo = loadTradeInfo();
            if (selectedStock != null) {
                try {
                    // A parse failure, or no quote received yet, leaves the previous inputPrice in
                    // place.
                    params.inputPrice = Double.valueOf(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Until the type 5 list has arrived nothing is computed or shown.
            if (stockData != null) {
                List<StockInfo> stockInfoList = stockData.items;
                for (StockInfo stockInfo : stockInfoList) {
                    // The traded contract is found by code; if it is absent, marketType, bidPrice
                    // and marketPrice keep their previous values.
                    if (stockInfo.code.equals(tradeInfo.code)) {
                        params.marketType = stockInfo.optionType;
                        try {
                            //标的现价
                            params.bidPrice = Double.valueOf(NumberUtils.formatPrice((float) stockInfo.underlyingPrice, stockInfo.decimals, stockInfo.decimals));
                            // marketPrice holds the strike. Formatting to the contract's decimals
                            // and parsing back limits both prices to the shown precision.
                            params.marketPrice = Double.valueOf(NumberUtils.formatPrice((float) stockInfo.strikePrice, stockInfo.decimals, stockInfo.decimals));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                params.category = selectedStock.type;
                // Example: underlying 2.60, input 0.12 and strike 2.50 give 2.60 - 0.12 + 2.50 =
                // 4.98 as the target for buildPriceRows.
                float temp = (float) (params.bidPrice - params.inputPrice + params.marketPrice);
                // This call must run before marginAmount, because it sets limitPrice, basePrice,
                // commissionRate, the two limits and dayCount in params.
                buildPriceRows(app.getContext(), stockInfoList, temp);
                double result = OptionMarginCalculator.marginAmount(params.commissionRate, params.basePrice, params.bidPrice, params.inputPrice,
                        params.limitPrice, params.marketPrice, params.dayCount, 1, params.marketType, selectedStock.contractUnit, params.highLimit, params.lowLimit);
                try {
                    // The amount is rounded away from zero to two places, so 12.341 is shown as
                    // 12.35.
                    BigDecimal b = new BigDecimal(result).setScale(2, RoundingMode.UP);
                    getView().setBzjText(String.valueOf(b));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //读取已保存的代码信息，没有时返回null
    public StockOrder loadTradeInfo() {
        // Reads the JSON stored under "hyinfo" and maps it to StockOrder with a new Gson instance
        // per call.
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        String hyinfo = qlMobileApp.spUtils.getString("hyinfo");
        if (!TextUtils.isEmpty(hyinfo)) {
            return new Gson().fromJson(hyinfo, StockOrder.class);
        } else {
            return null;
        }
    }

    /**
     * Searches a strike ladder for the row nearest to temp and fills params from it through
     * fillPriceRow. If temp lies too far outside the ladder, or is not positive, it calls
     * resetParams instead. columns is local and is used only to pass the previous row to
     * fillPriceRow.
     */
    public void buildPriceRows(Context cxt, List<StockInfo> stockInfoList, float temp) {
        // A target of zero or below clears params but still keeps temp as limitPrice.
        if(temp <= 0){
            resetParams(temp);
            return;
        }
        CopyOnWriteArrayList<PriceData> columns = new CopyOnWriteArrayList<PriceData>();
        List<StockInfo> itemsStd = new ArrayList<>();
        //认沽
        List<StockInfo> itemsShi = new ArrayList<>();
        List<StockInfo> itemPrice = null;
        for (StockInfo stockInfo : stockInfoList) {
            if (stockInfo.optionType == 0) {
                itemsStd.add(stockInfo);
            } else {
                itemsShi.add(stockInfo);
            }
        }
        // The longer of the two lists serves as the strike ladder; with equal sizes, such as 10
        // and 10, itemsShi is used.
        if (itemsStd.size() > itemsShi.size()) {
            itemPrice = itemsStd;
        } else {
            itemPrice = itemsShi;
        }
        float j = 0;
        boolean isFind = false;
        // The neighbour comparisons below treat the ladder as strikes that rise with i.
        for (int i = 0; i < itemPrice.size(); i++) {
            StockInfo stockInfo = itemPrice.get(i);
            PriceData col = new PriceData();
            float alast = stockInfo.strikePrice;
            byte okey = stockInfo.decimals;
            // Clears flags left by an earlier call, so only this call's match carries 'H'.
            stockInfo.flag = '\0';
            String cjValue = NumberUtils.formatPrice(alast, okey, okey);
            col.text = cjValue;
            String tempValue = NumberUtils.formatPrice(alast, okey, okey);
            // Scales prices to whole units: decimals 1 to 4 give 10 to 10000, and any other value
            // is used as the factor itself. With decimals 3, strike 2.5 becomes res 2500.
            int index = okey;
            if (okey == 1) {
                index = 10;
            } else if (okey == 2) {
                index = 100;
            } else if (okey == 3) {
                index = 1000;
            } else if (okey == 4) {
                index = 10000;
            }
            float res = 0;
            try {
                res = index * Float.valueOf(tempValue);
            } catch (NumberFormatException e) {
            }
            // The cast truncates: temp 2.4996 times 1000 gives 2499, which does not equal a res of
            // 2500.
            int param = (int) (temp * index);
            try {
                if (!isFind) {
                    if (i == 0 && res == param) {
                        stockInfo.flag = 'H';
                    } else if (i == itemPrice.size() - 1 && param == res) {
                        stockInfo.flag = 'H';
                    } else if (res == param) {
                        stockInfo.flag = 'H';
                    } else if (i == itemPrice.size() - 1 && param > res) {
                        StockInfo stockInfo2 = itemPrice.get(itemPrice.size() - 2);
                        StockInfo stockInfo1 = itemPrice.get(itemPrice.size() - 1);
                        String t_cjValue = NumberUtils.formatPrice(stockInfo2.strikePrice, stockInfo2.decimals, stockInfo2.decimals);
                        String c_cjValue = NumberUtils.formatPrice(stockInfo1.strikePrice, stockInfo1.decimals, stockInfo1.decimals);
                        float t = Float.valueOf(t_cjValue) * index;
                        float c = Float.valueOf(c_cjValue) * index;
                        if (param - c > c - t) {
                            resetParams(temp);
                            return;
                        } else if (param > c + ((c - t) / 2)) {
                            resetParams(temp);
                            return;
                        } else {
                            stockInfo1.flag = 'H';
                        }
                    } else if (i == 0 && res > param) {
                        StockInfo stockInfo1 = itemPrice.get(0);
                        StockInfo stockInfo2 = itemPrice.get(1);
                        String t_cjValue = NumberUtils.formatPrice(stockInfo1.strikePrice, stockInfo1.decimals, stockInfo1.decimals);
                        String c_cjValue = NumberUtils.formatPrice(stockInfo2.strikePrice, stockInfo2.decimals, stockInfo2.decimals);
                        float t = Float.valueOf(t_cjValue) * index;
                        float c = Float.valueOf(c_cjValue) * index;
                        if (t - param > c - t) {
                            resetParams(temp);
                            return;
                        } else if (param > t - ((c - t) / 2)) {
                            stockInfo1.flag = 'H';
                        } else {
                            resetParams(temp);
                            return;
                        }
                    } else {
                        //价格落在上一档与本档之间时，取较近的一档
                        if (res > param) {
                            // j is the last strike below the target. With j=2400 and res=2500,
                            // param 2460 lies past the midpoint 2450 and marks this row. Param
                            // 2430 takes the previous row, whose column was appended on the
                            // earlier pass.
                            if (param > res - (res - j) / 2) {
                                stockInfo.flag = 'H';
                            } else {
                                if (itemPrice.size() <= i - 1) {
                                    return;
                                }
                                // Setting isFind keeps the check after the try from filling the
                                // current row as well.
                                isFind = true;
                                fillPriceRow(itemsStd, itemsShi, i - 1, columns.get(i - 1));
                                return;
                            }
                        } else {
                            // Remembers this strike as the nearest one below the target for the
                            // midpoint test on the next row.
                            j = res;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while matching leaves this row unmarked, and the loop goes on to the
                // next strike.
                e.printStackTrace();
            }
            // The first marked row fills params, and the loop stops, so later rows get no column.
            if (stockInfo.flag == 'H' && !isFind) {
                fillPriceRow(itemsStd, itemsShi, i, col);
                break;
            }
            col.selected = false;
            // Unmarked rows get the default colours and are appended, which keeps columns.get(i -
            // 1) aligned with the ladder.
            col.value = cxt.getResources().getColor(R.color.ql_txbj_zxj_filed_text);
            col.bgColor = cxt.getResources().getColor(R.color.ql_txbj_zxj_default_bg);
            col.selected = false;
            columns.add(col);
        }
    }

    private void resetParams(float limitPrice) {
        // Keeps the target as limitPrice but zeroes every value that would come from a strike row.
        params.limitPrice = limitPrice;
        params.basePrice = 0f;
        params.commissionRate = 0f;
        params.highLimit = 0;
        params.lowLimit = 0;
        params.dayCount = 0;
        //日数
        if (params.dayCount > 0) {
            if (params.dayCount <= 2) {
                params.marginRatio = 1.6;
            } else {
                params.marginRatio = 1.2;
            }
        } else {
            params.marginRatio = 1.2;
        }
    }

    private void fillPriceRow(List<StockInfo> items, List<StockInfo> shenItems, int index, PriceData maiMItem) {
        try {
            // limitPrice takes the strike as shown in the row text.
            params.limitPrice = Double.valueOf(maiMItem.text);
            StockInfo info = null;

            // The list is picked by the traded contract's marketType, while index comes from the
            // ladder built in buildPriceRows.
            if (params.marketType == 0) {
                info = items.get(index);
            } else {
                info = shenItems.get(index);
            }
            // basePrice comes from the contract's preSettle, formatted with that contract's
            // decimals and the selected stock's decimals.
            params.basePrice = Double.valueOf(NumberUtils.formatPrice((float) info.preSettle, info.decimals, selectedStock.decimals));
            PriceData priceData = QuoteUtils.buildSignedItem(app.getContext(), info.impliedVolatility, 2, 2, false);
            // The built text is read as a percentage, so "25.30" gives 0.253.
            params.commissionRate = Double.valueOf(priceData.text) / 100;
            // Each limit has its own try, so a failure leaves only that limit at its previous
            // value.
            try {
                params.highLimit = Double.valueOf(NumberUtils.formatPrice((float) info.upLimit, info.decimals, info.decimals));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                params.lowLimit = Double.valueOf(NumberUtils.formatPrice((float) info.downLimit, info.decimals, info.decimals));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The day count runs until the contract's expireDate; two days or fewer, including 0
            // or a negative count, gives the 1.6 ratio.
            params.dayCount = DateUtils.daysFromToday(String.valueOf(info.expireDate));
            if (params.dayCount <= 2) {
                params.marginRatio = 1.6;
            } else {
                params.marginRatio = 1.2;
            }
        } catch (Exception e) {
            // If the row text or the chosen list entry fails, params keeps whatever was set up to
            // that point.
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
