/*
 * Order screen presenter that drives a FundQueryView through a FundsNet model. initOrder loads the
 * field config and then asks for the funds of a fixed account. placeOrder checks the order and
 * sends it. handleEvent sends a code 51 reply to the fund list, and for code 30 it ends the
 * loading and shows either the parsed order number or the failure text.
 */
package com.sellalia.futures.trade.presenter;

import android.text.TextUtils;

import com.sellalia.common.base.BasePresenter;
import com.sellalia.futures.trade.net.FundsNet;
import com.sellalia.futures.trade.request.BaseRequest;
import com.sellalia.futures.trade.request.OrderRequest;
import com.sellalia.futures.trade.view.FundQueryView;

public class OrderPlacePresenter extends BasePresenter {
    private FundQueryView view;
    private FundsNet model;

    public OrderPlacePresenter(FundQueryView view) {
        this.view = view;
        model = new FundsNet();
    }

    public void initOrder() {
        // The field config is loaded before the funds request is sent.
        model.loadFieldConfig();
        BaseRequest request = new BaseRequest();
        request.accountNo = "000001";
        model.queryFunds(request);
    }

    //下单
    public void placeOrder(OrderRequest order) {
        // Checks stop at the first empty field or zero quantity and never reach the model.
        if (TextUtils.isEmpty(order.contractCode)) {
            view.showError("请选择期货");
            return;
        }

        if (TextUtils.isEmpty(order.entrustPrice)) {
            view.showError("请输入价格");
            return;
        }

        // Zero or negative volumes, for example 0 or -1, are rejected along with empty code and
        // price.
        if (order.volume <= 0) {
            view.showError("请输入数量");
            return;
        }

        view.showLoading();

        model.placeOrder(order);
    }

    @Override
    public void handleEvent(int type, int what, int code, Object object) {
        if (type != 2) return;

        // 100: success, 102: failure with message
        if (what == 100) {
            switch (code) {
                case 51:
                    // The fund reply does not hide loading, because initOrder never shows it.
                    view.showFundList(model.parseFunds(object));
                    break;
                case 30://下单
                    view.hideLoading();
                    // The parsed order number goes through showError, the view's only
                    // single-string output, so success text uses the same channel as errors.
                    view.showError(model.parseOrderNo(object));
                    break;
            }
        } else if (what == 102) {
            switch (code) {
                case 30:
                    view.hideLoading();
                    // Failure payloads are cast to String and shown as they are.
                    view.showError((String) object);
                    break;
            }
        }
    }
}
