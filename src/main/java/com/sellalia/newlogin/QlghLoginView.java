package com.sellalia.newlogin;

/**
 * 行情服务器登录的界面回调
 */
public interface QlghLoginView {

    /**
     * Receives either fixed text or the reply's error object as text.
     */
    void showQuoteError(String msg);

    /**
     * Called at most once per presenter, guarded by entered.
     */
    void enterMainPage();
}
