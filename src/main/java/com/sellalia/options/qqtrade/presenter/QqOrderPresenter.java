/*
 * Presenter for the option order screen: it sends quote subscriptions and trade requests through
 * the app-wide network objects of QlMobileApp and routes the replies to QqOrderView. loadData
 * fills the code list from a RiskIndicatorLoader callback. handleEvent dispatches on what, arg1
 * and arg2, and each branch checks the payload type, so a mismatched payload is dropped silently.
 */
package com.sellalia.options.qqtrade.presenter;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BasePresenter;
import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.constant.TradeCodes;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.options.qqtrade.logic.RiskIndicatorLoader;
import com.sellalia.options.qqtrade.view.QqOrderView;
import com.sellalia.utils.Logger;

import java.util.List;

public class QqOrderPresenter extends BasePresenter {
    private static final String TAG = "b";

    private QqOrderView mView;
    private RiskIndicatorLoader mModel;

    public QqOrderPresenter(QqOrderView v) {
        this.mView = v;
        this.mModel = new RiskIndicatorLoader();
    }

    public void loadData() {
        // The view is updated from this callback, not from the return of loadData.
        this.mModel.loadLabels(new RiskIndicatorLoader.LabelsCallback() {
            @Override
            public void onLabelsLoaded(List<String> labels) {
                QqOrderPresenter.this.mView.showQuoteCodes(labels);
            }
        });
    }

    public void subscribeCode(String code) {
        QlMobileApp app = QlMobileApp.getInstance();
        // Sets the app-wide static queryCodeType to 2 before sending; it stays set for any later
        // reader.
        QlMobileApp.queryCodeType = 2;
        QuoteRequests.sendCodeRequest(app.mHqNet, code, TradeCodes.cancelCodes);
    }

    public void subscribeQuote(int marketId, String stockCode) {
        QlMobileApp app = QlMobileApp.getInstance();
        QuoteRequests.sendBoardRequest(app.mHqNet, marketId, stockCode);
    }

    /**
     * funcNo, accountCode and stockCode pass straight through to sendRequest252, with the account
     * id put in front of them.
     */
    public void sendTradeRequest(int funcNo, String accountCode, String stockCode) {
        QlMobileApp app = QlMobileApp.getInstance();
        // Requires qqAccountInfo and its basicInfo to be populated; otherwise this dereference
        // throws.
        String qsid = app.qqAccountInfo.basicInfo.accountId;
        app.mTradeqqNet.sendRequest252(qsid, funcNo, accountCode, stockCode);
    }

    public void queryMaxOpenQty(boolean isCall) {
        QlMobileApp app = QlMobileApp.getInstance();
        EntrustInfo maxQtyInfo = this.mView.getMaxOpenQty(isCall);
        // A null from the view means no request is sent.
        if (maxQtyInfo == null) {
            return;
        }

        Logger.info(TAG, "最大可开权利仓/义务仓--->" + maxQtyInfo.toString());
        app.mTradeqqNet.sendTrade(maxQtyInfo);
    }

    public void submitOrder(OrderRequest info) {
        QlMobileApp app = QlMobileApp.getInstance();
        // The request object goes to the trade connection as given, with no check here.
        app.mTradeqqNet.sendOrderBean(info);
    }

    @Override
    public void handleEvent(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case 0:
                // arg1 100 shows the detail with isQuotePush false and arg1 101 with true; both
                // need a StockInfo payload.
                if (arg1 == 100) {
                    if (arg2 == 10 && obj instanceof StockInfo) {
                        this.mView.showOrderDetail(false, (StockInfo) obj);
                    } else if (arg2 == 11 && obj instanceof SelectionState) {
                        this.mView.showQuotes(((SelectionState) obj).items);
                    }
                } else if (arg1 == 101 && arg2 == 10 && obj instanceof StockInfo) {
                    this.mView.showOrderDetail(true, (StockInfo) obj);
                }
                break;
            case 1:
                if (arg1 == 100) {
                    if (arg2 == 217) {
                        if (obj instanceof RecordTable) {
                            // Parsed risk values are shown through the same showQuoteCodes path
                            // that loadData uses.
                            this.mView.showQuoteCodes(this.mModel.parseRiskValues((RecordTable) obj));
                        }
                    } else if (arg2 == 213 && obj instanceof String) {
                        this.mView.showCodeName((String) obj);
                    } else if (arg2 == 252 && obj instanceof RecordTable) {
                        this.mView.showOrderResult((RecordTable) obj);
                    } else if (arg2 == 212 && obj instanceof RecordTable) {
                        String notice = ((RecordTable) obj).getString(27);
                        this.mView.showNotice(notice);
                    }
                } else if (arg1 == 102 && arg2 == 213 && obj instanceof String) {
                    this.mView.showWarning((String) obj);
                }
        }

    }
}
