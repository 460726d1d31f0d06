/*
 * Position query presenter that drives an OrderPlaceView through a PositionNet model. queryFunds
 * pushes the balance column names and widths straight from the model with no request. queryAccount
 * shows loading and sends a position query for a fixed account number. The reply arrives later in
 * handleEvent: for type 2 and code 54, success shows the parsed records and failure shows the
 * error text.
 */
package com.sellalia.futures.trade.presenter;

import com.sellalia.common.base.BasePresenter;
import com.sellalia.futures.trade.net.PositionNet;
import com.sellalia.futures.trade.request.BaseRequest;
import com.sellalia.futures.trade.view.OrderPlaceView;
import com.sellalia.utils.Logger;

public class FundQueryPresenter extends BasePresenter {
    private static final String TAG = "c";

    private OrderPlaceView view;
    private PositionNet model;

    public FundQueryPresenter(OrderPlaceView view) {
        this.view = view;
        model = new PositionNet();
    }

    //资金查询
    public void queryFunds() {
        // The names and widths come from the model at once, so the view gets them without waiting
        // on handleEvent.
        view.showBalances(model.loadColumnNames(), model.getColumnWidths());
    }

    //持仓查询
    public void queryAccount() {
        view.showLoading();

        BaseRequest request = new BaseRequest();
        request.accountNo = "000001";
        // Nothing is returned here; the outcome comes back through handleEvent with code 54.
        model.queryPositions(request);
    }

    @Override
    public void handleEvent(int type, int what, int code, Object object) {
        Logger.info(TAG, "ResponseListener--->type:" + type + "--->[" + what + "," + code + "]");

        if (type == 2) {
            // 100: success, 102: failure with message
            if (what == 100) {
                switch (code) {
                    case 54: {//持仓查询
                        view.hideLoading();
                        view.showOrders(model.parsePositions(object));
                    }
                    break;
                }
            } else if (what == 102) {
                switch (code) {
                    case 54: {//持仓查询
                        // On failure the payload is cast to String and shown as the message.
                        view.showError((String) object);
                    }
                    break;
                }
            }
        }
    }
}
