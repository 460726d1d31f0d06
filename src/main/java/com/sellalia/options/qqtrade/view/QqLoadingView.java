package com.sellalia.options.qqtrade.view;

/**
 * Views that show a busy state; every showLoading should be matched by a hideLoading.
 */
public interface QqLoadingView {
    void showLoading();

    void hideLoading();
}
