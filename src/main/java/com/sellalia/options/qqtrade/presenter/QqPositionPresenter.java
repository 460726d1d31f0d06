/*
 * Presenter for the holdings screen. queryHoldings shows loading and sends a holdings request; the
 * parsed holdings reply is then used to subscribe quotes, and a later event with what 0 and arg2
 * 36 hides loading and shows the rows. confirmOrder and confirmOrderWithCheck wrap an order
 * between beginQuery and the endQuery of the 213 reply, while previewOrder sends without
 * beginQuery.
 */
package com.sellalia.options.qqtrade.presenter;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BasePresenter;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.options.qqtrade.logic.HoldingListLoader;
import com.sellalia.options.qqtrade.logic.OrderSubmitter;
import com.sellalia.options.qqtrade.view.QqPositionView;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class QqPositionPresenter extends BasePresenter {
    private static final String TAG = "c";

    private QqPositionView mView;
    private HoldingListLoader mHoldingModel;
    private OrderSubmitter mOrderModel;

    public QqPositionPresenter(QqPositionView v) {
        this.mView = v;
        this.mHoldingModel = new HoldingListLoader();
        this.mOrderModel = new OrderSubmitter();
    }

    public void loadData() {
        // Fills the table header and the quote field keys from HoldingListLoader; no request is
        // sent.
        this.mView.showFieldTitles(this.mHoldingModel.loadColumnLabels());
        this.mView.setQuoteFields(this.mHoldingModel.getColumnKeys());
    }

    public void queryHoldings() {
        Logger.debug(TAG, "[146,218] 个股持仓查询");
        this.mView.showLoading();
        QlMobileApp app = QlMobileApp.getInstance();
        QueryFlagItem param = new QueryFlagItem();
        // Needs qqAccountInfo populated; the account id and trade password are sent as the query
        // parameters.
        param.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        param.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest218(param);
    }

    @Override
    public void handleEvent(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case 0:
                // Any of arg1 102, 106 or -100 shows the stored positions, and 100 merges the
                // pushed list into the price fields. Both branches hide loading, and these are the
                // only places where it is hidden.
                if ((arg1 == 102 || arg1 == 106 || arg1 == -100) && arg2 == 36) {
                    this.mView.hideLoading();
                    this.mView.showHoldings(this.mHoldingModel.getPositions());
                } else if (arg1 == 100 && arg2 == 36) {
                    this.mView.hideLoading();
                    this.mView.showHoldings(this.mHoldingModel.fillPriceFields((List) obj));
                }
                break;
            case 1:
                if (arg1 == 100) {
                    if (arg2 == 218 && obj instanceof RecordTable) {
                        // The holdings reply does not end loading; it only triggers the quote
                        // subscription.
                        this.subscribeQuotes(this.mHoldingModel.parseHoldings((RecordTable) obj));
                    } else if (arg2 == 213) {
                        // Both outcomes end with endQuery, matching the beginQuery of the confirm
                        // methods.
                        this.mView.onEntrustSuccess((String) obj);
                        this.mView.endQuery();
                    }
                } else if (arg1 == 102 && arg2 == 213) {
                    this.mView.onEntrustFailed((String) obj);
                    this.mView.endQuery();
                }
        }

    }

    private void subscribeQuotes(List<StockInfo> stockInfos) {
        QlMobileApp app = QlMobileApp.getInstance();
        List<Integer> fields = new ArrayList<>();
        // A fixed set of five quote field ids is requested for every holding.
        fields.add(19);
        fields.add(5);
        fields.add(72);
        fields.add(73);
        fields.add(163);
        QuoteRequests.sendCodeList(app.mHqNet, stockInfos, fields);
    }

    public void confirmOrder() {
        this.mView.beginQuery();
        LoginInfo info = this.mView.getSelectedItem();
        String stockCode = this.mView.getOrderPrice();
        // The view's order price string goes in as the second argument.
        this.mOrderModel.submitOrder(info, stockCode);
    }

    public void confirmOrderWithCheck() {
        this.mView.beginQuery();
        LoginInfo info = this.mView.getSelectedItem();
        String stockCode = this.mView.getOrderPrice();
        // Mode 2 is used here and mode 1 in previewOrder; the plain confirm calls submitOrder with
        // no mode.
        this.mOrderModel.submitOrderWithMode(info, stockCode, 2);
    }

    public void previewOrder() {
        LoginInfo info = this.mView.getSelectedItem();
        String stockCode = this.mView.getOrderPrice();
        this.mOrderModel.submitOrderWithMode(info, stockCode, 1);
    }
}
