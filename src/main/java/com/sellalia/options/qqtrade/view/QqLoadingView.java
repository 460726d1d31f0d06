package com.sellalia.options.qqtrade.view;

/**
 * Views that show a busy state; every startLoading should be matched by a stopLoading.
 */
public interface QqLoadingView {
    void startLoading();

    void stopLoading();
}
