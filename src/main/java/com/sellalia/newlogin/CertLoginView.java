package com.sellalia.newlogin;

/**
 * 认证服务器登录的界面回调
 */
public interface CertLoginView {

    /**
     * msg is either fixed text or the reply's error object turned into text with String.valueOf.
     */
    void showCertError(String msg);

    /**
     * Called once per success, after the passport and addresses are saved.
     */
    void onCertLoginSuccess();
}
