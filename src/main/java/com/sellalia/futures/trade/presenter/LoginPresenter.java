/*
 * Login presenter that signs in over a TradeLoginNet in two steps. login() checks that account and
 * password are filled, shows progress and asks the model to connect. In handleEvent, a type 2
 * reply with what 100 and code 0 sends the credentials, so the login goes out only after connect.
 * A code 2 reply carrying a RecordTable ends the progress, sends a post-login request and reports
 * success. Replies 102 and 206 end the progress and show an error.
 */
package com.sellalia.futures.trade.presenter;

import android.text.TextUtils;

import com.sellalia.common.base.BasePresenter;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.futures.trade.net.TradeLoginNet;
import com.sellalia.futures.trade.request.LoginRequest;
import com.sellalia.futures.trade.request.PostLoginRequest;
import com.sellalia.futures.trade.view.LoginView;
import com.sellalia.utils.Logger;

public class LoginPresenter extends BasePresenter {
    private static final String TAG = "a";

    private LoginView loginView;
    private TradeLoginNet loginModel;

    public LoginPresenter(LoginView loginView) {
        this.loginView = loginView;
        loginModel = new TradeLoginNet();
    }

    /**
     * 登录
     */
    public void login() {
        LoginRequest loginInfo = loginView.getLoginInfo();

        // An empty account stops here with a message before any call to the model; the password
        // check below works the same way.
        if (TextUtils.isEmpty(loginInfo.accountNo)) {
            loginView.showError("请输入用户名");
            return;
        }

        if (TextUtils.isEmpty(loginInfo.password)) {
            loginView.showError("请输入密码");
            return;
        }

        loginView.showLoginProgress();

        loginModel.connect(loginInfo.clientVersion);
    }


    @Override
    public void handleEvent(int type, int what, int code, Object object) {
        // Only type 2 events are handled; every other type is ignored.
        if (type != 2) return;

        // 100: success, 102: failure with message, 206: connection fault
        if (what == 100) {
            if (code != 0) {
                // Any success code other than 0 or 2 is ignored and the progress stays shown.
                if (code != 2) return;

                loginView.hideLoginProgress();

                // A reply that is not a RecordTable only hides the progress; neither success nor
                // an error reaches the view.
                if (object instanceof RecordTable) {
                    RecordTable table = (RecordTable) object;
                    table.seekFirst();
                    // The value at column index 3 is only logged; the post-login request below is
                    // sent without setting any field on it.
                    String jjgs = table.getString(3);
                    Logger.info(TAG, "经纪公司代码:" + jjgs);
                    PostLoginRequest request = new PostLoginRequest();
                    loginModel.sendPostLoginRequest(request);
                    loginView.onLoginSuccess();
                }
            } else {
                // The credentials are read from the view again at this point, so they are the
                // view's current values, not the ones checked in login().
                loginModel.login(loginView.getLoginInfo());
            }
        } else if (what == 102) {
            loginView.hideLoginProgress();
            loginView.showError((String) object);
        } else if (what == 206) {
            loginView.hideLoginProgress();
            loginView.showError("连接服务器失败,请稍后重试");
        }
    }
}
