/*
 * Position query presenter that drives a PositionQueryView through an OrderQueryNet model, with
 * the view's query type (0, 1 or 2) choosing what is done. refresh loads the column config for
 * that type and pushes the title and column names to the view. dispatchQuery reads the type again
 * and sends the matching request, built from the view's request data. handleEvent treats replies
 * 52, 53 and 56 the same way: it ends the loading, then shows either the parsed records or the
 * error text.
 */
package com.sellalia.futures.trade.presenter;

import com.sellalia.common.base.BasePresenter;
import com.sellalia.futures.trade.net.OrderQueryNet;
import com.sellalia.futures.trade.request.OrderQueryRequest;
import com.sellalia.futures.trade.view.PositionQueryView;

public class PositionQueryPresenter extends BasePresenter {
    private PositionQueryView view;
    private OrderQueryNet model;

    public PositionQueryPresenter(PositionQueryView view) {
        this.view = view;
        model = new OrderQueryNet();
    }

    /**
     * 刷新界面
     */
    public void refresh() {
        // The type is read from the view on each call, so switching type and calling refresh loads
        // that type's columns.
        int type = view.getQueryType();

        model.loadColumnConfig(type);

        // The title and column names are taken from the model right after loadColumnConfig, so
        // they match the type just loaded.
        view.showPositionDetail(model.getTitle(), model.getColumnNames());
    }

    /**
     * 根据查询类型分发查询事件
     */
    public void dispatchQuery() {
        // A type other than 0, 1 or 2 sends no request.
        switch (view.getQueryType()) {
            case 0://全部持仓
                queryAllPositions();
                break;
            case 1://可用持仓
                queryAvailablePositions();
                break;
            case 2://已结算持仓
                querySettledPositions();
                break;
        }
    }

    /**
     * 全部持仓
     */
    private void queryAllPositions() {
        OrderQueryRequest position = view.getPositionInfo();
        // Type 0 sends the view's request through queryCancelableOrders; the reply comes back
        // later in handleEvent.
        model.queryCancelableOrders(position);
    }

    /**
     * 可用持仓
     */
    private void queryAvailablePositions() {
        OrderQueryRequest position = view.getPositionInfo();
        // Type 1 uses queryEntrustList with the same request built by the view.
        model.queryEntrustList(position);
    }

    /**
     * 已结算持仓
     */
    private void querySettledPositions() {
        OrderQueryRequest position = view.getPositionInfo();
        // Type 2 uses queryDealList.
        model.queryDealList(position);
    }


    @Override
    public void handleEvent(int type, int what, int code, Object object) {
        if (type == 2) {
            // 100: success, 102: failure with message
            if (what == 100) {
                // The three reply codes are handled alike, so the view cannot tell which query a
                // set of records came from; parsing is left to the model.
                switch (code) {
                    case 52:
                    case 53:
                    case 56:
                        view.hideLoading();
                        view.showPositions(model.parseRecords(object));
                        break;
                }
            } else if (what == 102) {
                switch (code) {
                    case 52:
                    case 53:
                    case 56:
                        view.hideLoading();
                        // The failure payload is cast to String and shown as the message.
                        view.showError((String) object);
                        break;
                }
            }
        }
    }
}
