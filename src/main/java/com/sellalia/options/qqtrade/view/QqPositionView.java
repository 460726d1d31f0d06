package com.sellalia.options.qqtrade.view;

import com.sellalia.common.bean.LoginInfo;

import java.util.List;

/**
 * The position view also gets the start and stop loading calls; showLoading2 returns the selected
 * row for an order.
 */
public interface QqPositionView extends QqLoadingView {
    void setQuoteFields(List<Integer> quotesColNames);

    void showCodes(List<String> codes);

    void showHoldings(List<LoginInfo> records);

    void showCode(String code);

    LoginInfo showLoading2();

    void showWarning(String warning);

    String getCodeInput();

    void beginQuery();

    void endQuery();
}
