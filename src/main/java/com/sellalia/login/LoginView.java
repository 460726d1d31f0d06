package com.sellalia.login;

import android.content.Context;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.LoginRequest;

/**
 * Login screen callbacks used by QqLoginPresenter; despite their names, onLoginSuccess returns the
 * app and showLoginProgress returns a Context.
 */
public interface LoginView {

    void showError(String message);

    LoginRequest getLoginInfo();

    QlMobileApp onLoginSuccess();

    Context showLoginProgress();

    void showLoading();

    void hideLoading();

    void onLoginComplete();
}
