/*
 * Shows a live quote for the first underlying in the app's menu and three order cells (rise, fall,
 * breach), and sends buy-to-open orders from them. onResume points the shared quote and trade
 * connections at this activity's handler and sends board, page and status requests. Replies come
 * back through processMessage: a filtered contract list is subscribed, quotes fill the header, and
 * contract data fills the cells and their NormalCurvePlot rates. A cell tap runs onPlaceOrder,
 * then showOrderConfirm, then placeOrder, which can split the quantity into timed batches.
 * accountType and splitNumber are fields written by one step and read by a later one, and
 * updateRates parses the price text that showQuoteInfo has displayed.
 */
package com.sellalia.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.TradeConnection;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.RiseFallCellView;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NormalCurvePlot;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.QuoteUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RiseFallActivity extends BaseActivity implements RiseFallCellView.OnPlaceOrderListener {

    private String TAG = RiseFallActivity.class.getSimpleName();

    /**
     * First item of the app's menu, reset on every requestMenuQuote; its market, code and first
     * extra code drive requestQuoteData, and its name is shown as the header title.
     */
    private UnderlyingItem selectedMenu;
    /**
     * Last quote received with arg1 10; the entry area opens a sub page for it only once it is
     * non-null.
     */
    private StockInfo selectedStock;

    /**
     * 行情涨跌幅
     */
    private TextView tvNowPrice;
    private TextView tvChange;
    private TextView tvChangePercent;
    private TextView tvStockName;

    private TextView tvExpertOption;
    private TextView tvDivided;


    private RiseFallCellView riseCell;
    private RiseFallCellView fallCell;
    private RiseFallCellView breachCell;


    /**
     * Contracts from the arg1 27 reply whose typeFlag is 1. It is used for the quote subscription,
     * the exact-two check in initRiseFallBreachCells, the rise/fall order there, and name lookup
     * for the confirm text.
     */
    private List<StockInfo> stockList = new ArrayList<>();
    /**
     * 涨cell数据
     */
    private RiseFallCellView.CellData riseCellData = new RiseFallCellView.CellData();
    /**
     * 跌cell数据
     */
    private RiseFallCellView.CellData fallCellData = new RiseFallCellView.CellData();
    /**
     * 破cell数据
     */
    private RiseFallCellView.CellData breachCellData = new RiseFallCellView.CellData();

    /**
     * Written in showOrderConfirm (1 when the cell's bail is 18, otherwise 2) and read by
     * placeOrder for both the account lookup and order.market, so a confirm must run before any
     * order is sent.
     */
    private int accountType;

    /**
     * 价格换算系数
     */
    private double unitRatio = 0.0001;


    /**
     * underlyingPrice of the first contract in the latest arg1 36 reply, fed to the rate
     * calculator as the fall asset price.
     */
    private double basePrice;

    /**
     * Batch size for split orders, overwritten by loadSplitNumber; it stays 0 until a bail type of
     * 1, 2, 18 or 19 has been seen.
     */
    private int splitNumber;


    private NormalCurvePlot rateCalculator = new NormalCurvePlot();


    @Override
    protected void initLayout() {

    }


    /**
     * The findViewById calls in initView depend on this layout having been set.
     */
    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.activity_rise_fall);
    }

    @Override
    protected void initView() {
        // 设置Header
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.txt_rise_fall));


        // Each cell reports order taps to onPlaceOrder through its public listener field.
        riseCell = (RiseFallCellView) findViewById(R.id.cell_rise);
        riseCell.listener = this;

        fallCell = (RiseFallCellView) findViewById(R.id.cell_fall);
        fallCell.listener = this;

        // The rise cell keeps its default look; fall and breach are restyled with their own
        // border, colour and icon resources and a pair of boolean flags.
        fallCell.updateState(R.drawable.bg_dash_border_green, R.color.bg_fall_green, R.mipmap.image_fall, false, true);

        breachCell = (RiseFallCellView) findViewById(R.id.line_breach);
        breachCell.updateState(R.drawable.bg_dash_border_orange, R.color.bg_breach_orange, R.mipmap.image_rise, true, false);
        breachCell.listener = this;

        tvNowPrice = (TextView) findViewById(R.id.tv_nowPrice);
        tvChange = (TextView) findViewById(R.id.tv_zd);
        tvChangePercent = (TextView) findViewById(R.id.tv_fd);
        tvStockName = (TextView) findViewById(R.id.tv_name);


        tvExpertOption = (TextView) findViewById(R.id.txt_expert_option);
        tvDivided = (TextView) findViewById(R.id.txt_divided);

        // A tap opens the sub page with index 2 and a long press with index 4, both for the last
        // quote received; before any quote arrives, neither does anything.
        findViewById(R.id.rl_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedStock != null) {
                    openSubPage(false, 2, selectedStock);
                }
            }
        });
        // Returning true consumes the long press, so the click listener does not also fire.
        findViewById(R.id.rl_entry).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                if (selectedStock != null) {
                    openSubPage(false, 4, selectedStock);
                }
                return true;
            }
        });
    }

    /**
     * Both branches store the contract as JSON under "hyinfo" in SpUtils, then start
     * SubMainActivity with sub_index set to businessType. Only the showRAC branch also sets
     * remark, "C" when optionType is 0 and "P" otherwise; the other branch leaves remark unset.
     */
    private void openSubPage(boolean showRAC, int businessType, StockInfo mHeadStock) {
        if(showRAC) {
            StockOrder mHStock = new StockOrder();
            mHStock.name = mHeadStock.name;
            mHStock.market = mHeadStock.market;
            mHStock.code = mHeadStock.code;
            mHStock.remark = (mHeadStock.optionType == 0) ? "C" : "P";
            mHStock.decimals = mHeadStock.decimals;

            SpUtils.getInstance(context).putString("hyinfo",new Gson().toJson(mHStock));

            Intent intent = new Intent(context, SubMainActivity.class);
            intent.putExtra("sub_index", businessType);
            startActivity(intent);
        }
        else {
            StockOrder mHStock = new StockOrder();
            mHStock.name = mHeadStock.name;
            mHStock.market = mHeadStock.market;
            mHStock.code = mHeadStock.code;
            mHStock.decimals = mHeadStock.decimals;

            SpUtils.getInstance(context).putString("hyinfo",new Gson().toJson(mHStock));

            Intent intent = new Intent(this, SubMainActivity.class);
            intent.putExtra("sub_index", businessType);
            startActivity(intent);
        }
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initLogic() {

    }

    /**
     * Every resume re-sends all requests and rebinds the handler. This is needed because other
     * screens may have redirected the shared connections to their own handlers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestMenuQuote();

        // requestMenuQuote has just set selectedMenu on this pass, so the page request goes out
        // whenever the menu had an item.
        if (selectedMenu != null) {
            requestQuoteData(true);
        }
        requestTradeStatus();
    }

    private void requestMenuQuote() {
        try {
            // Throws if the menu is empty. The exception is caught here, and onResume skips
            // requestQuoteData while selectedMenu is null.
            selectedMenu = QlMobileApp.getInstance().mTMenu.items.get(0);

            if (selectedMenu != null) {
                byte market = selectedMenu.market;
                String code = selectedMenu.code;

                // The handler is rebound before sending, so the board reply reaches processMessage
                // here.
                QlMobileApp.getInstance().mHqNet.setHandler(this.handler);
                QuoteRequests.sendBoardRequest(QlMobileApp.getInstance().mHqNet, market, code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests contracts of the selected underlying for the first extra code, starting at position
     * 0 with requestCount -1, using the field ids stored by spUtils.getTxbjFields. Unlike
     * requestMenuQuote this has no try/catch, so an empty extraCodes list throws out of onResume.
     */
    private void requestQuoteData( boolean bForward) {
        UnderlyingItem stockinfo2req = new UnderlyingItem();
        stockinfo2req.market = selectedMenu.market;
        stockinfo2req.code = selectedMenu.code;
        stockinfo2req.contractDate = selectedMenu.extraCodes.get(0).intValue();
        stockinfo2req.startPos = 0;
        stockinfo2req.requestCount = -1;

        QlMobileApp.getInstance().mHqNet.setHandler(this.handler);
        List<Integer> requestList = app.spUtils.getTxbjFields();
        QuoteRequests.sendPageRequest(QlMobileApp.getInstance().mHqNet, stockinfo2req, requestList,bForward);
    }


    /**
     * Only binds and queries when the trade connection exists; without a trade login nothing is
     * sent, and exceptions are only printed.
     */
    private void requestTradeStatus() {
        try {
            TradeConnection tradeNet = app.mTradeqqNet;
            if (tradeNet != null) {
                tradeNet.setHandler(this.handler);

                tradeNet.requestStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 订阅合约行情
     */
    private void subscribeStockQuotes(List<StockInfo> stockInfos) {
        // Sends the fixed list of seven field ids for every given contract; the replies come back
        // to processMessage with arg1 10 or 36.
        app.mHqNet.setHandler(this.handler);

        List<Integer> requestList = new ArrayList<>();
        requestList.add(9);
        requestList.add(10);
        requestList.add(19);
        requestList.add(170);
        requestList.add(188);
        requestList.add(23);
        requestList.add(5);
        QuoteRequests.sendCodeList(QlMobileApp.getInstance().mHqNet, stockInfos, requestList);
    }


    /**
     * Dispatches on msg.what and then on msg.arg1. For what 100, arg1 10 shows a quote and 27
     * rebuilds stockList and subscribes it. Arg1 36 fills the cells, 73 sets the two info texts
     * from record fields 20 and 21, and 213 shows the returned id in a toast. What 101 handles
     * only 10 and 27, the same way; what 102 just logs the error text for 73 and 213.
     */
    @Override
    public void processMessage(Message msg) {
        List<StockInfo> dataList;
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        selectedStock = (StockInfo) msg.obj;

                        Log.d(TAG, "handlerRecvMsg: ");
                        showQuoteInfo(selectedStock);
                    }
                } else if (msg.arg1 == 27) {
                    if (msg.obj instanceof SelectionState) {
                        SelectionState data = (SelectionState) msg.obj;
                        dataList = data.items;
                        // The list is refilled in place so a later reply replaces rather than
                        // appends. When the reply is not a SelectionState, the previous list stays
                        // and is re-subscribed below.
                        if (stockList != null) {
                            stockList.clear();
                        } else {
                            stockList = new ArrayList<>();
                        }
                        for (int i = 0; i < dataList.size(); ++i) {
                            StockInfo _stockInfo = dataList.get(i);
                            // Only entries flagged for the bet (typeFlag, bit 7 of the type
                            // field) are kept and subscribed.
                            if (_stockInfo.typeFlag == 1) {
                                stockList.add(_stockInfo);
                            }
                        }
                    }
                    if (stockList.size() > 0) {
                        subscribeStockQuotes(stockList);
                    }
                } else if (msg.arg1 == 36) /* 涨跌破数据 */ {
                    try {
                        // The unchecked cast relies on the reply carrying a list; any other object
                        // type is caught and printed.
                        List<StockInfo> stockInfoList = (List<StockInfo>) msg.obj;
                        if (stockInfoList != null) {
                            initRiseFallBreachCells(stockInfoList);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (msg.arg1 == 73) {
                    try {
                        RecordTable recordTable = (RecordTable) msg.obj;

                        if (recordTable != null) {
                            // Record fields 20 and 21 fill the two text views. A missing view
                            // reference would throw and be caught below.
                            String expertOptionText = recordTable.getString(20);
                            String dividedText = recordTable.getString(21);
                            Log.d(TAG, "handlerRecvMsg: " + expertOptionText + dividedText);

                            tvExpertOption.setText(expertOptionText);
                            tvDivided.setText(dividedText);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (msg.arg1 == 213) /* 委托返回消息 */ {
                    if (msg.obj instanceof String) {
                        String orderId = (String) msg.obj;
                        Toast.makeText(context, "委托成功" + orderId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 101:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        selectedStock = (StockInfo) msg.obj;
                        showQuoteInfo(selectedStock);
                    }
                } else if (msg.arg1 == 27) {
                    if (msg.obj instanceof SelectionState) {
                        SelectionState data = (SelectionState) msg.obj;
                        dataList = data.items;
                        if (stockList != null) {
                            stockList.clear();
                        } else {
                            stockList = new ArrayList<>();
                        }
                        for (int i = 0; i < dataList.size(); ++i) {
                            StockInfo _stockInfo = dataList.get(i);
                            if (_stockInfo.typeFlag == 1) {
                                stockList.add(_stockInfo);
                            }
                        }
                    }
                    if (stockList.size() > 0) {
                        subscribeStockQuotes(stockList);
                    }
                }
                break;
            // Only the 73 and 213 errors are logged. Other error replies are ignored, and no
            // loading indicator is dismissed here.
            case 102:
                if (msg.arg1 == 73 || msg.arg1 == 213) {
                    String error = msg.obj.toString();
                    Log.d(TAG, "handlerRecvMsg: " + error);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化涨跌破数据
     */
    private void initRiseFallBreachCells(List<StockInfo> stockInfoList) {
        try {
            // The guard checks the subscribed stockList, not the reply. With two subscribed
            // contracts it goes on and reads two reply entries; a shorter reply throws and is
            // logged by the catch.
            if (stockList.size() != 2) {
                return;
            }
            StockInfo stockInfo1 = stockInfoList.get(0);
            StockInfo stockInfo2 = stockInfoList.get(1);

            // All three cells take the first reply entry's market as their bail. That value later
            // selects the account type and the split size.
            byte market = stockInfo1.market;
            //如果第一个data是涨
            if (stockList.get(0).optionType == 0) {
                riseCellData.setPrice(stockInfo1.lastPrice);
                riseCellData.setHoldNum(stockInfo1.lastPrice);
                riseCellData.setBail(market);
                riseCellData.setCode(stockInfo1.code);
                // Strike is stored already scaled by unitRatio. Readers of getRatio use it as
                // stored.
                riseCellData.setRatio(stockInfo1.strikePrice * unitRatio);

                fallCellData.setPrice(stockInfo2.lastPrice);
                fallCellData.setHoldNum(stockInfo2.lastPrice);
                fallCellData.setBail(market);
                fallCellData.setCode(stockInfo2.code);
                fallCellData.setRatio(stockInfo2.strikePrice * unitRatio);

            } else {
                fallCellData.setPrice(stockInfo1.lastPrice);
                fallCellData.setHoldNum(stockInfo1.lastPrice);
                fallCellData.setBail(market);
                fallCellData.setCode(stockInfo1.code);
                fallCellData.setRatio(stockInfo1.strikePrice * unitRatio);

                riseCellData.setPrice(stockInfo2.lastPrice);
                riseCellData.setHoldNum(stockInfo2.lastPrice);
                riseCellData.setBail(market);
                riseCellData.setCode(stockInfo2.code);
                riseCellData.setRatio(stockInfo2.strikePrice * unitRatio);

            }


            // maxNum is used as the cell kind: 1 rise, 2 fall, 3 breach. onPlaceOrder and
            // showOrderConfirm switch on it, and updateRates uses the same numbers as calculator
            // modes.
            riseCellData.setMaxNum(1);
            fallCellData.setMaxNum(2);

            // Breach combines both legs, so its price is the sum: last prices 120 and 95 give 215.
            // Its code and ratio are not set here, and its orders go out as the rise and fall
            // legs.
            breachCellData.setPrice(stockInfo1.lastPrice + stockInfo2.lastPrice);
            breachCellData.setHoldNum(stockInfo1.lastPrice + stockInfo2.lastPrice);
            breachCellData.setMaxNum(3);
            breachCellData.setBail(market);

            this.basePrice = stockInfo1.underlyingPrice;


            // Rates are computed before the cells are bound, so each cell receives its data with
            // its percentage name already set.
            updateRates();


            riseCell.setCell(riseCellData);
            fallCell.setCell(fallCellData);
            breachCell.setCell(breachCellData);
        } catch (Exception e) {
            Log.d(TAG, "initRiseFallBreachViewData: 初始化涨跌宝cell数据异常" + e.getLocalizedMessage());
        }
    }

    /**
     * 计算并更新涨、跌、破三个cell的百分比
     */
    private void updateRates() {
        // Runs the calculator three times, in modes 1, 2 and 3, on the same inputs and writes each
        // result into the name of the rise, fall and breach data. A NumberFormatException keeps
        // the old names; other exceptions reach the caller's catch.
        try {
            // The asset price is the header text that showQuoteInfo displayed. A quote must arrive
            // before the cells for this to parse; empty or non-numeric text throws
            // NumberFormatException.
            double assetPrice = Double.valueOf(this.tvNowPrice.getText().toString()).doubleValue();
            double assetPrice_rise = riseCellData.getPrice();
            // The stored strike is already scaled by unitRatio.
            double strikePrice_rise = riseCellData.getRatio();
            int time2Maturity_rise = riseCellData.getCount();
            // The fall inputs mix sources: basePrice, the rise cell's price, and the fall cell's
            // stored ratio and count.
            double assetPrice_fall = basePrice;
            double strikePrice_fall = riseCellData.getPrice();
            double strikePrice2_fall = fallCellData.getRatio();
            int time2Maturity_fall = fallCellData.getCount();

            rateCalculator.setInput(1, assetPrice, assetPrice_rise, strikePrice_rise, time2Maturity_rise, assetPrice_fall, strikePrice_fall, strikePrice2_fall, time2Maturity_fall);
            rateCalculator.calculate();
            double rate = rateCalculator.getResult();

            // The fraction becomes a percent rounded to three places with mode 4 (ROUND_HALF_UP).
            // For example, 0.123456 becomes 12.3456, then "12.346", and the name is "12.346%".
            rate *= 100.0D;
            BigDecimal rateB = new BigDecimal(rate);
            String result = rateB.setScale(3, 4).toString();
            String ratempl = "%";
            ratempl = result + ratempl;
            riseCellData.setName(ratempl);

            rateCalculator.setInput(2, assetPrice, assetPrice_rise, strikePrice_rise, time2Maturity_rise, assetPrice_fall, strikePrice_fall, strikePrice2_fall, time2Maturity_fall);
            rateCalculator.calculate();
            rate = rateCalculator.getResult();

            rate *= 100.0D;
            rateB = new BigDecimal(rate);
            result = rateB.setScale(3, 4).toString();
            ratempl = "%";
            ratempl = result + ratempl;
            fallCellData.setName(ratempl);

            rateCalculator.setInput(3, assetPrice, assetPrice_rise, strikePrice_rise, time2Maturity_rise, assetPrice_fall, strikePrice_fall, strikePrice2_fall, time2Maturity_fall);
            rateCalculator.calculate();
            rate = rateCalculator.getResult();
            rate *= 100.0D;
            rateB = new BigDecimal(rate);
            result = rateB.setScale(3, 4).toString();
            ratempl = "%";
            ratempl = result + ratempl;

            breachCellData.setName(ratempl);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /***
     * 显示行情数据
     */
    private void showQuoteInfo(StockInfo infoStk) {
        // Price and change use the contract's decimals, and the percent uses two. Each PriceData
        // supplies both the text and the colour value. Any exception, including a null
        // selectedMenu, is logged and leaves the remaining views unchanged.
        try {
            PriceData data = QuoteUtils.buildPriceItem(context, infoStk.lastPrice, infoStk.preClose, infoStk.decimals, infoStk.decimals);
            tvNowPrice.setText(data.text);
            tvNowPrice.setTextColor(data.value);

            data = QuoteUtils.buildSignedItem(context, infoStk.change, infoStk.decimals, infoStk.decimals, true);
            tvChange.setText(data.text);
            tvChange.setTextColor(data.value);

            data = QuoteUtils.buildSignedItem(context, infoStk.changePercent, 2, 2, true);
            tvChangePercent.setText(data.text + "%");
            tvChangePercent.setTextColor(data.value);

            tvStockName.setText(selectedMenu.name);

        } catch (Exception e) {
            Logger.error(TAG, "loadMidData--->" + e.toString());
        }
    }

    /**
     * The switch only logs the cell kind. Every tap, including one with an unknown maxNum, goes on
     * to the confirm step.
     */
    @Override
    public void onPlaceOrder(RiseFallCellView.CellData item) {
        switch (item.getMaxNum()) {
            case 1: {
                Log.d(TAG, "placeOrderButtonClick:  rise item");
                break;
            }
            case 2: {
                Log.d(TAG, "placeOrderButtonClick:  fall item");
                break;
            }
            case 3: {
                Log.d(TAG, "placeOrderButtonClick:  breach item");

                break;
            }
        }
        showOrderConfirm(item);
    }

    /**
     * 显示委托确认 Dialog
     */
    private void showOrderConfirm(final RiseFallCellView.CellData item) {
        // Builds the confirm text from the account lines plus each leg's details, and sets
        // accountType as a side effect. The order itself is placed on confirm, or right away when
        // "is_order_confirm" is false.
        ArrayList<String> descList = new ArrayList<String>();
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "买入开仓");
        bundle.putInt("order_color", getResources().getColor(R.color.ql_price_up));
        accountType = (item.getBail() == 18) ? 1 : 2;
        String accountID = app.qqAccountInfo.findUniqueName(accountType);

        descList.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
        descList.add("股东账号：" + accountID);
        // A breach tap describes and later orders both the rise and fall legs, each with the count
        // from the breach cell.
        if (item.getMaxNum() == 3) {
            appendOrderContent(riseCellData, descList, item.getCount());
            appendOrderContent(fallCellData, descList, item.getCount());
        } else {
            appendOrderContent(item, descList, item.getCount());
        }
        bundle.putStringArrayList("order_content", descList);

        // new出dialog对象
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(new OrderConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The listener captures item, so confirming sends the same legs and count that
                // were shown.
                if (item.getMaxNum() == 3) {
                    placeOrder(riseCellData, item.getCount());
                    placeOrder(fallCellData, item.getCount());
                } else {
                    placeOrder(item, item.getCount());
                }
            }
        });
        //判断是否需要弹出委托确认，标记名为is_order_confirm，默认为true
        boolean isConfirm = app.spUtils.getBoolean("is_order_confirm", true);
        if (isConfirm) {
            dialog.show(getSupportFragmentManager(), "orderConfirmDialog");
        } else {
            if (item.getMaxNum() == 3) {
                placeOrder(riseCellData, item.getCount());
                placeOrder(fallCellData, item.getCount());
            } else {
                placeOrder(item, item.getCount());
            }
        }
    }

    /**
     * Appends code and name, side, open type, price and count for one leg. When splitting is on
     * and count exceeds splitNumber, it adds the batch hint that placeOrder will follow.
     */
    private void appendOrderContent(final RiseFallCellView.CellData item, ArrayList<String> descList, int count) {
        String stockCode = item.getCode();
        // The price is the contract's last price, which the cell holds in units of unitRatio (its
        // stake per contract). This must match the price placeOrder sends.
        String price = String.format(Locale.CHINA, "%.4f", item.getPrice() * unitRatio);

        //合约代码
        descList.add("合约代码：" + stockCode + "(" + getStockNameByCode(stockCode) + ")");

        //买卖类型
        descList.add("买卖类型：买入");
        //开平类型
        descList.add("开平类型：开仓");

        //委托价格
        descList.add("委托价格：" + price);
        //委托数量
        descList.add("委托数量：" + count);


        //如果开启拆单，判断拆单剩余数
        loadSplitNumber(item.getBail());
        // loadSplitNumber has just refreshed splitNumber for this leg's bail, so the hint and the
        // later order use the same size unless settings change in between.
        boolean isXjDivide = app.spUtils.getBoolean("dp_is_xj_divide", false);
        if (isXjDivide) {
            if (count > splitNumber) {
                int totalCount;
                // Batch count rounded up. For example, count 25 with splitNumber 10 gives 3
                // batches and a remainder of 5: "将分成3笔委托,前2笔每笔10张,最后1笔5张". Count 20 gives 2
                // batches of 10.
                if (count % splitNumber > 0) {
                    totalCount = count / splitNumber + 1;
                } else {
                    totalCount = count / splitNumber;
                }
                int remaining = count % splitNumber;
                String hint;
                if (remaining == 0) {
                    hint = "将分成" + totalCount + "笔委托,每笔" + splitNumber + "张";
                } else {
                    hint = "将分成" + totalCount + "笔委托,前" + (totalCount - 1) + "笔每笔" + splitNumber + "张,最后1笔" + remaining + "张";
                }
                descList.add(hint);
            }
        }
    }

    /**
     * 根据code返回对应的合约名称
     */
    private String getStockNameByCode(String code) {
        // Linear search of the subscribed contracts, and the first code match wins. An empty code
        // or no match returns null, which string concatenation prints as "null" in the confirm
        // line.
        if (!TextUtils.isEmpty(code)) {
            for (StockInfo stockInfo : stockList) {
                if (stockInfo.code.equals(code)) {
                    return stockInfo.name;
                }
            }
        }
        return null;
    }

    /**
     * 委托
     */
    private void placeOrder(final RiseFallCellView.CellData item, final int count) {
        // Shows a loading message and sends one leg as a buy-to-open order (offsetFlag 1,
        // direction 1, priceType 1) on the trade connection, whose replies reach processMessage
        // with arg1 213.
        showLoading("委托中，请稍后...");
        app.mTradeqqNet.setHandler(this.handler);
        final OrderRequest order = new OrderRequest();
        // The account comes from the accountType set by the latest showOrderConfirm, not from this
        // leg's own bail.
        String accountID = app.qqAccountInfo.findUniqueName(accountType);
        order.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        order.password = app.qqAccountInfo.basicInfo.tradePassword;
        order.account = accountID;
        String stkCode = item.getCode();

        order.contractCode = stkCode;
        order.market = accountType;
        order.offsetFlag = 1;
        order.direction = 1;
        // Same price as the confirm text, so the confirmed price and the sent price agree.
        order.price = String.format(Locale.CHINA, "%.4f", item.getPrice() * unitRatio); //设置委托价格
        order.priceType = 1;
        order.extra1 = 0;

        //判断是否拆单
        loadSplitNumber(item.getBail());
        boolean isXjDivide = app.spUtils.getBoolean("dp_is_xj_divide", false);
        // Splitting happens only when "dp_is_xj_divide" is on, as in the hint text of
        // appendOrderContent. splitNumber is whatever loadSplitNumber last
        // stored, and if it is 0 the division and modulo below throw ArithmeticException.
        if (isXjDivide && count > splitNumber) {
            int totalCount;
            if (count % splitNumber > 0) {
                totalCount = count / splitNumber + 1;
            } else {
                totalCount = count / splitNumber;
            }
            // The batch interval comes from the "dp_time" setting, with a string resource as
            // default. Integer.valueOf throws on a non-numeric resource.
            int defaultIntervalTime = Integer.valueOf(getString(R.string.txt_split_interval_time));
            int intervalTime = app.spUtils.getInt("dp_time", defaultIntervalTime);
            // Runs one tick immediately on start, then one per interval, so the total span is
            // (totalCount + 1) × interval. Each tick sends one batch with the same order object
            // until totalCount batches are sent; any further tick sends nothing.
            new CountDownTimer(intervalTime + totalCount * intervalTime, intervalTime) {
                private int sentCount = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    // Extra ticks after the last batch return without sending, so the timer can
                    // never exceed totalCount orders.
                    if (sentCount >= totalCount) {
                        return;
                    }
                    // Every batch is reset to the full split size first. Only the final batch
                    // overrides this with the remainder, and only when the remainder is non-zero.
                    order.quantity = splitNumber;
                    //剩余数
                    if (sentCount == totalCount - 1) {
                        // With count 25 and splitNumber 10, ticks send 10, 10 and then 5. With
                        // count 20, both batches keep 10 because the remainder is 0.
                        int remaining = count % splitNumber;
                        if (remaining != 0) {
                            order.quantity = count % splitNumber;
                        }
                    }
                    // The counter is incremented before sending, so a throwing send still counts
                    // the batch and no batch is retried.
                    sentCount++;
                    app.mTradeqqNet.sendOrderBean(order);
                }

                @Override
                public void onFinish() {
                }
            }.start();
        } else {
            // Without splitting, the whole count goes out as one order right away.
            order.quantity = count;
            app.mTradeqqNet.sendOrderBean(order);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stockList is cleared, not set to null, so it stays iterable, while the cell data, views
        // and calculator references are dropped.
        stockList.clear();
        riseCellData = null;
        fallCellData = null;
        breachCellData = null;
        riseCell = null;
        fallCell = null;
        breachCell = null;
        rateCalculator = null;
    }

    /**
     * 加载拆单数
     *
     * @param type 1或18为沪市，2或19为深市
     */
    private void loadSplitNumber(int type) {
        // Reads the per-market split size from settings and falls back to the market's default
        // resource when the stored text does not parse. Any other type leaves splitNumber
        // unchanged.
        String number;
        // Types 1 and 18 use the "hushi" setting; types 2 and 19 use the "shi" setting.
        if (type == 1 || type == 18) {
            number = app.spUtils.getString("dp_xj_divide_number_hushi");
            try {
                splitNumber = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                splitNumber = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
            }
        } else if (type == 2 || type == 19) {
            number = app.spUtils.getString("dp_xj_divide_number_shi");
            try {
                splitNumber = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                splitNumber = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
            }
        }
    }
}
