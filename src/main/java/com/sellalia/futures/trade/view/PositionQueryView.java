/*
 * Callbacks for PositionQueryPresenter: getQueryType picks 0, 1 or 2, getPositionInfo supplies the
 * request, and the others receive the column headers, parsed records, errors and the end of
 * loading.
 */
package com.sellalia.futures.trade.view;

import com.sellalia.futures.trade.bean.FuturesRecord;
import com.sellalia.futures.trade.request.OrderQueryRequest;

import java.util.List;

public interface PositionQueryView {
    int getQueryType();

    void hideLoading();

    void showPositionDetail(String title, List<String> positionNames);

    void showPositions(List<FuturesRecord> positions);

    OrderQueryRequest getPositionInfo();

    void showError(String error);
}
