/*
 * Gives QqLoginPresenter a context, the app and the filled-in LoginRequest. It receives loading,
 * error and completion signals; sendLogin modifies getLoginInfo's result in place.
 */
package com.sellalia.login;

import android.content.Context;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.LoginRequest;

/**
 * Login screen callbacks used by QqLoginPresenter.
 */
public interface LoginView {

    void showError(String message);

    LoginRequest getLoginInfo();

    QlMobileApp getApp();

    Context getContext();

    void showLoading();

    void hideLoading();

    void onLoginComplete();
}
