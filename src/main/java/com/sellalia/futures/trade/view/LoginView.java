/*
 * Callbacks LoginPresenter uses to read credentials, toggle progress, and report errors or
 * success.
 */
package com.sellalia.futures.trade.view;

import com.sellalia.futures.trade.request.LoginRequest;

public interface LoginView {
    LoginRequest getLoginInfo();

    void showLoginProgress();

    void hideLoginProgress();

    void showError(String error);

    void onLoginSuccess();
}
