package com.sellalia.options.qqtrade.view;

import com.sellalia.common.bean.LoginInfo;

import java.util.List;

/**
 * The position view also gets the start and stop loading calls; getSelectedItem returns the selected
 * row for an order.
 */
public interface QqPositionView extends QqLoadingView {
    void setQuoteFields(List<Integer> quotesColNames);

    void showFieldTitles(List<String> titles);

    void showHoldings(List<LoginInfo> records);

    void onEntrustSuccess(String code);

    LoginInfo getSelectedItem();

    void onEntrustFailed(String warning);

    String getOrderPrice();

    void beginQuery();

    void endQuery();
}
