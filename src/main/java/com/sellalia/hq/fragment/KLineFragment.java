/*
 * Shows a candlestick chart and a quote panel for the contract stored as JSON under "hyinfo" in
 * the app's preferences. Outgoing quote, bar and subscription calls all go through app.mHqNet with
 * this fragment's handler attached, and replies come back into processMessage, either from that
 * handler or from onEvent. Each request is tagged with requestType, and a reply is used only when
 * its pageId, size or count field equals that tag. The period selection is read from the
 * "k_setingdata" preference in initData and onResume, and redrawing always sends the chart view
 * the bar list as JSON together with the latest chartData.
 */
package com.sellalia.hq.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.ListResult;
import com.sellalia.common.bean.IndicatorConfig;
import com.sellalia.common.bean.StockParams;
import com.sellalia.common.bean.PageResult;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.TradeSettings;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.view.KLineFrameLayout;
import com.sellalia.hq.activity.LandscapeActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KLineFragment extends BaseFragment {

    private static final String TAG = "KLineFragment";
    private TextView nowPriceText, changeText, rangeText;
    private TextView label1, label2, label3, label4, label5, label6;
    private TextView value1, value2, value3, value4, value5, value6;
    private KLineFrameLayout klineView;
    private TextView landscapeButton;
    private int defaultTextColor;
    /**
     * Bar list currently drawn; a what-100/arg1-32 reply replaces it outright, while other paths
     * reload only its items from the "k_linedata" preference before redrawing.
     */
    private ListResult kLineData = new ListResult();
    /**
     * Code sent as flag2 in bar requests; it comes from klineSettings.startIndex or from
     * toPeriodType when a period button is clicked.
     */
    private int periodType;
    /**
     * Index of the selected period button; it is sent to the landscape screen and pushed into the
     * chart view on resume.
     */
    private int periodId;
    /**
     * Indicator chosen in the chart view; it is read only when opening the landscape screen.
     */
    private int targetId = 0;
    /**
     * Last PageResult received with arg1 16; it is passed on every chart redraw and stays null
     * until the first one arrives.
     */
    private PageResult chartData;
    private IndicatorConfig klineSettings;
    /**
     * Tag attached to every outgoing request in this fragment; incoming results are matched
     * against it to ignore replies meant for other screens.
     */
    int requestType = 102;

    public static KLineFragment newInstance() {
        KLineFragment fragment = new KLineFragment();
        return fragment;
    }


    @Override
    public void initViews() {
        nowPriceText = rootView.findViewById(R.id.tv_nowPrice);
        changeText = rootView.findViewById(R.id.tv_zd);
        rangeText = rootView.findViewById(R.id.tv_zf);
        label1 = rootView.findViewById(R.id.tv_name1);
        value1 = rootView.findViewById(R.id.tv_value1);
        label2 = rootView.findViewById(R.id.tv_name2);
        value2 = rootView.findViewById(R.id.tv_value2);
        label3 = rootView.findViewById(R.id.tv_name3);
        value3 = rootView.findViewById(R.id.tv_value3);
        label4 = rootView.findViewById(R.id.tv_name4);
        value4 = rootView.findViewById(R.id.tv_value4);
        label5 = rootView.findViewById(R.id.tv_name5);
        value5 = rootView.findViewById(R.id.tv_value5);
        label6 = rootView.findViewById(R.id.tv_name6);
        value6 = rootView.findViewById(R.id.tv_value6);
        klineView = rootView.findViewById(R.id.klineView);
        landscapeButton = rootView.findViewById(R.id.tv_Landscape);
        // Neutral colour taken from the skin manager, used for zero or uncoloured values in the
        // fallback branch of updateQuoteViews.
        defaultTextColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
    }

    @Override
    public void initData() {
        // The stored indicator config supplies both period fields: startIndex is taken as the
        // request period type and endIndex as the button index.
        String indictorConfig = SpUtils.getInstance(context).getString("k_setingdata");
        klineSettings = new Gson().fromJson(indictorConfig, IndicatorConfig.class);
        periodType = klineSettings.startIndex;
        periodId = klineSettings.endIndex;

        landscapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The landscape screen receives market, contract code, button index and indicator,
                // all packed in one Bundle under the extra key "bundle".
                Intent intent = new Intent(context, LandscapeActivity.class);
                Bundle bundle = new Bundle();

                StockOrder stock = getCurrentStock();
                bundle.putByte("market", stock.market);
                bundle.putString("zqdm", stock.name);
                bundle.putInt("periodId", periodId);
                bundle.putInt("targetId", targetId);
                intent.putExtra("bundle", bundle);
                context.startActivity(intent);
            }
        });

        requestStockSubscribe();

        // Clicking a period maps the button index to a request type, records both, and requests
        // bars again; picking an indicator only records it.
        klineView.setOnPeriodClickListerner(new KLineFrameLayout.PeriodClickListener() {
            @Override
            public void onPeriodSelected(int periodId) {
                periodType = toPeriodType(periodId);
                // The qualified name is needed because the callback parameter shadows the field of
                // the same name.
                KLineFragment.this.periodId = periodId;
               StockOrder stock = getCurrentStock();
                requestKLine(stock);
            }

            @Override
            public void onIndicatorSelected(int indicatorId) {
                targetId = indicatorId;
            }
        });
    }

    // 将周期按钮序号转换为请求使用的周期类型
    private int toPeriodType(int periodId) {
        // Maps a button index to the period code used in bar requests, e.g. button 2 gives 7 and
        // button 6 gives 3; index 4, negative values and anything above 7 fall to the default of
        // 1.
        switch (periodId) {
            case 0:
                return 4;
            case 1:
                return 6;
            case 2:
                return 7;
            case 3:
                return 5;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 12;
            default:
                return 1;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_kline;
    }

    @Override
    public void onResume() {
        super.onResume();
        String indictorConfig = SpUtils.getInstance(context).getString("k_setingdata");
        klineSettings = new Gson().fromJson(indictorConfig, IndicatorConfig.class);
        klineView.setPeriodId(klineSettings.endIndex);
        periodType = klineSettings.startIndex;
        periodId = klineSettings.endIndex;
        StockOrder stock = getCurrentStock();
        SubMainActivity activity = (SubMainActivity) getActivity();
        Logger.debug(TAG, "checkId:" + activity.checkedId);
        if (activity.checkedId == 3 && !activity.drawerOpen && !isHidden()) {
            Logger.info(TAG, "期权合约代码：" + stock.name + "市场：" + stock.market);
            requestKLineData(stock.name, stock.market);
            requestStockSubscribe();
            requestKLine(stock);
        }

    }

    @Override
    public void processMessage(Message msg) {
        Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        StockInfo stockInfo = (StockInfo) msg.obj;
                        // Quotes tagged for another page are dropped so that replies to other
                        // screens sharing the handler do not overwrite this panel.
                        if (stockInfo.pageId == requestType) {
                            updateQuoteViews(stockInfo);
                            klineView.setStockInfo(stockInfo);
                        }
                    }
                } else if (msg.arg1 == 32) {
                    if (msg.obj instanceof ListResult) {
                        ListResult bars = (ListResult) msg.obj;
                        if (bars.size == requestType) {
                            kLineData = bars;
                            klineView.updateStockData(new Gson().toJson(kLineData), chartData);
                        }
                    }
                } else if (msg.arg1 == 16) {
                    if (msg.obj instanceof PageResult) {
                        chartData = (PageResult) msg.obj;
                        if (chartData.count == requestType) {
                            if (SpUtils.getInstance(getContext()).contains("k_linedata")) {
                                // Bars come from the "k_linedata" preference when that key exists;
                                // otherwise the items already held are redrawn with the new
                                // chartData.
                                kLineData.items = new Gson().fromJson(SpUtils.getInstance(getContext()).getString("k_linedata"), ListResult.class).items;
                            }

                            klineView.updateStockData(new Gson().toJson(kLineData), chartData);

                        }
                    }
                }
                break;
            case 101:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        StockInfo stockInfo = (StockInfo) msg.obj;
                        if (stockInfo.pageId == requestType) {
                            updateQuoteViews(stockInfo);
                        }
                    }
                } else if (msg.arg1 == 32) {
                    if (msg.obj instanceof ListResult) {
                        ListResult result = (ListResult) msg.obj;
                        if (result.size == requestType) {
                            // An incremental bar update needs the stored full list as its base;
                            // when nothing is stored, the whole message is dropped before any
                            // redraw.
                            ListResult stored = new Gson().fromJson(SpUtils.getInstance(getContext()).getString("k_linedata"), ListResult.class);
                            if (stored == null) {
                                return;
                            }
                            kLineData.items = stored.items;
                            Logger.info(TAG, "推送获取K线的最后一条数据并更新K线数据,size:" + result.items.size());
                            // Only a single-bar push is merged. The last stored bar's preClose is
                            // copied into the incoming bar, which then replaces that last bar,
                            // e.g. 50 stored bars with a last preClose of 1234 stay 50 bars, the
                            // final one new with preClose 1234. Pushes with several bars change
                            // kLineData's items but trigger no redraw.
                            if (result != null && result.items.size() == 1) {
                                if (kLineData != null && kLineData.items.size() > 0) {
                                    int k = kLineData.items.get(kLineData.items.size() - 1).preClose;
                                    KLineData data = result.items.get(0);
                                    data.preClose = k;
                                    kLineData.items.remove(kLineData.items.size() - 1);
                                    kLineData.items.add(data);
                                    klineView.updateStockData(new Gson().toJson(kLineData), chartData);
                                }
                            }
                        }
                    }
                } else if (msg.arg1 == 16) {
                    // Stored without a type or tag check; it takes effect on the next redraw
                    // triggered by a bar message.
                    chartData = (PageResult) msg.obj;
                }

                break;
        }
    }


    /**
     * @param market 市场
     * @param zqdm   证券代码
     */
    private void requestKLineData(String zqdm, byte market) {
        // The handler is set before sending so the board reply for market and code comes back to
        // this fragment's processMessage.
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendBoardRequest(app.mHqNet, market, zqdm, requestType);
    }

    /**
     * 请求K线数据
     */
    private void requestKLine(StockOrder csf) {
        // Default bar count of 240 for periods sent directly as flag2. Types 2, 3 and 12 are sent
        // with flag2 1 and their own counts: 600, 2500 and 30000, the largest still within the
        // short range. Example: button 6 maps to type 3, giving flag2 1 and 2500 bars, while
        // button 0 maps to type 4, giving flag2 4 and 240 bars.
        short maxDuration = 60 * 4;
        TradeSettings Req = new TradeSettings();
        Req.account = csf.name;
        Req.type = csf.market;

        if (periodType == 2 || periodType == 3 || periodType == 12) {
            if (periodType == 12) {
                maxDuration = 30000;
            } else if (periodType == 2) {
                maxDuration = 600;
            } else if (periodType == 3) {
                maxDuration = 2500;
            }
            Req.maxDuration = maxDuration;
            Req.flag2 = 1;
        } else {
            Req.flag2 = (byte) periodType;
            Req.maxDuration = maxDuration;
        }

        app.mHqNet.setHandler(handler);
        QuoteRequests.sendRequest(app.mHqNet, Req, requestType);
    }

    /**
     * 构造当前合约的订阅参数并设置回调
     */
    private void requestStockSubscribe() {
        // Without a current contract nothing is prepared and the handler is left unchanged.
        StockOrder stock = getCurrentStock();
        if (stock == null) {
            return;
        }

        StockParams subRequest = new StockParams();
        subRequest.code = stock.name;
        subRequest.type = stock.market;
        subRequest.flag = 1;
        subRequest.level = 1;
        app.mHqNet.setHandler(handler);
    }


    /**
     * 更新报价界面数据
     */
    private void updateQuoteViews(StockInfo quote) {
        // Returns when the fragment is detached or there is no quote, since the colour and
        // resource lookups below need an attached context.
        if (getActivity() == null || quote == null) return;

        StockOrder stock = getCurrentStock();
        // With no stored contract the market defaults to 1, so the stock-style layout is shown.
        byte market = 1;
        if (stock != null) {
            market = stock.market;
        }
        // Markets 1 and 2, and type 3 in market 18, measure change against the previous close. All
        // others use the previous settlement. The same base sets the colour of the now, high and
        // low prices.
        int basePrice = (market == 1 || market == 2
                || (market == 18 && quote.type == 3))
                ? quote.preClose
                : quote.preSettle;
        // buildPriceItem supplies the text, the colour in value and a direction in count; count -2
        // sets the down arrow, 0 sets the up arrow, and any other count leaves the current
        // drawable.
        PriceData nowPrice = QuoteUtils.buildPriceItem(context, quote.lastPrice, basePrice, quote.decimals, quote.decimals);
        nowPriceText.setText(nowPrice.text);
        nowPriceText.setTextColor(nowPrice.value);
        switch (nowPrice.count) {
            case -2:
                nowPriceText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
                break;
            case 0:
                nowPriceText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
                break;
        }
        PriceData change = QuoteUtils.buildSignedItem(context, quote.change, quote.decimals, quote.decimals, true);
        changeText.setText(change.text);
        changeText.setTextColor(change.value);
        // The change percentage is always shown with two decimals and a trailing percent sign,
        // coloured by the same helper as the absolute change.
        PriceData rate = QuoteUtils.buildSignedItem(context, quote.changePercent, 2, 2, true);
        rangeText.setText(rate.text + "%");
        rangeText.setTextColor(rate.value);

        // Markets 1 and 2 get volume, volume ratio, high, amount, turnover and low, with high and
        // low coloured against the chosen base price.
        if (market == 1 || market == 2) {
            label1.setText("总量");
            String amount = NumberFormatUtils.formatWithUnit(quote.volume, quote.volumeUnit.shortValue());
            value1.setText(amount);
            value1.setTextColor(getResources().getColor(R.color.ql_yellow));
            label2.setText("量比");
            value2.setText(NumberUtils.formatPrice(quote.volumeRatio, 4, 4));
            label3.setText("最高");
            value3.setText(NumberUtils.formatPrice(quote.high, quote.decimals, quote.decimals));

            PriceData highPrice = QuoteUtils.buildPriceItem(context, quote.high, basePrice, quote.decimals, quote.decimals);
            value3.setText(highPrice.text);
            value3.setTextColor(highPrice.value);

            label4.setText("金额");
            // Amount is formatted with a fixed unit of 100, unlike volume, which uses the quote's
            // own volumeUnit.
            String atext = NumberFormatUtils.formatWithUnit(quote.amount, 100);
            value4.setText(atext);
            label5.setText("换手");
            // A zero turnover rate is replaced by one computed from volume and total shares;
            // otherwise the supplied rate is formatted with the quote's decimals.
            if (quote.turnoverRate == 0) {
                value5.setText(QuoteUtils.percentString(quote.volume, quote.totalShares));
            } else {
                value5.setText(NumberUtils.formatPrice(quote.turnoverRate, quote.decimals, quote.decimals) + "%");
            }
            label6.setText("最低");
            PriceData lowPrice = QuoteUtils.buildPriceItem(context, quote.low, basePrice, quote.decimals, quote.decimals);
            value6.setText(lowPrice.text);
            value6.setTextColor(lowPrice.value);
        } else if ((market == 18 && quote.type == 3)) {
            label1.setText("金额");
            String atext = NumberFormatUtils.formatWithUnit(quote.amount, 100);
            value1.setText(atext);
            label2.setText("持仓");
            value2.setText(String.valueOf(quote.openInterest / quote.volumeUnit.shortValue()));
            value2.setTextColor(getResources().getColor(R.color.ql_yellow));
            label3.setText("最高");
            value3.setText(NumberUtils.formatPrice(quote.high, quote.decimals, quote.decimals));
            label4.setText("仓差");
            value4.setText(String.valueOf((quote.openInterest - quote.preOpenInterest) / quote.volumeUnit.shortValue()));
            value4.setTextColor(getResources().getColor(R.color.ql_text_main));
            label5.setText("总量");
            String amount = NumberFormatUtils.formatWithUnit(quote.volume, quote.volumeUnit.shortValue());
            value5.setText(amount);
            value5.setTextColor(getResources().getColor(R.color.ql_yellow));
            label6.setText("最低");
            PriceData lowPrice = QuoteUtils.buildPriceItem(context, quote.low, basePrice, quote.decimals, quote.decimals);
            value6.setText(lowPrice.text);
            value6.setTextColor(getResources().getColor(R.color.ql_text_main));

        } else {
            value1.setText(NumberUtils.formatPrice(quote.netValue, 2, 2));
            value1.setTextColor(defaultTextColor);
            value2.setText(String.valueOf(quote.openInterest / quote.volumeUnit.shortValue()));
            value2.setTextColor(getResources().getColor(R.color.ql_yellow));
            value3.setText(NumberUtils.formatPrice(quote.openPrice, quote.decimals, quote.decimals));
            value3.setTextColor(defaultTextColor);
            value4.setText(NumberUtils.formatPrice(quote.change, 2, 2));

            if (quote.change > 0) {
                value4.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (quote.change < 0) {
                value4.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                value4.setTextColor(defaultTextColor);
            }

            value5.setText(String.valueOf(quote.volume / quote.volumeUnit.shortValue()));
            value5.setTextColor(getResources().getColor(R.color.ql_yellow));
            value6.setText(NumberUtils.formatPrice(quote.changePercent, 2, 2) + "%");
            if (quote.changePercent > 0) {
                value6.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (quote.changePercent < 0) {
                value6.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                value6.setTextColor(defaultTextColor);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            StockOrder stock = getCurrentStock();
            requestKLineData(stock.name, stock.market);
            requestKLine(stock);
        }
    }

    /**
     * 获取当前股票
     */
    public StockOrder getCurrentStock() {
        // Each call parses a fresh object from the preference, so changes made to a returned
        // StockOrder are not kept; an empty or missing entry gives null.
        String stockData = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(stockData)) {
            return null;
        } else {
            return new Gson().fromJson(stockData, StockOrder.class);
        }
    }

    /**
     * Sets both period fields as given, without the toPeriodType mapping, and requests fresh data
     * under the same tab, drawer and hidden checks as onResume.
     */
    public void switchStock(int periodType, int periodId) {
        this.periodType = periodType;
        this.periodId = periodId;
        StockOrder stock = getCurrentStock();
        SubMainActivity activity = (SubMainActivity) getActivity();
        Logger.debug(TAG, "checkId:" + activity.checkedId);
        if (activity.checkedId == 3 && !activity.drawerOpen && !isHidden()) {
            Logger.info(TAG, "期权合约代码：" + stock.name + "市场：" + stock.market);
            requestKLineData(stock.name, stock.market);
            requestKLine(stock);
        }

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Requests are made before the superclass is told of the change, and a detached fragment
        // returns early without calling super at all.
        if (isVisibleToUser) {
            if (getActivity() == null) return;
            SubMainActivity activity = (SubMainActivity) getActivity();
            Logger.debug(TAG, "checkId:" + activity.checkedId);
            if (activity.checkedId == 3 && !activity.drawerOpen && !isHidden()) {
                StockOrder stock = getCurrentStock();
                Logger.info(TAG, "期权合约代码：" + stock.name + "市场：" + stock.market);
                requestKLineData(stock.name, stock.market);
                requestKLine(stock);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onAppEvent(AppEvent event) {
        super.onAppEvent(event);
        onResume();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(com.sellalia.common.base.MessageEvent e) {
        int what = e.getWhat();
        int arg1 = e.getArg1();
        int arg3 = e.getArg3();
        int arg2 = e.getArg2();
        if (arg3 == 10 || arg3 == 16 || arg3 == 32) {
            Message msg = new Message();
            msg.arg1 = arg3;
            msg.arg2 = arg2;
            msg.obj = e.getObj();
            msg.what = arg1;
            processMessage(msg);
        }

    }
}
