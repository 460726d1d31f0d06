/*
 * Callbacks that OrderPlacePresenter uses to toggle loading, list fund strings and show messages.
 */
package com.sellalia.futures.trade.view;

import java.util.List;

public interface FundQueryView {
    void showLoading();

    void hideLoading();

    void showFundList(List<String> fundList);

    void showError(String error);
}
