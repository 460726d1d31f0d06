/*
 * Runs the futures trading login screen as the view side of a presenter pair. It finds the account
 * and password fields and hands itself as the LoginView to a LoginPresenter. Through that view,
 * the presenter can get a filled LoginRequest from getLoginInfo and report progress, errors and
 * success. The presenter is registered in onResume and unregistered in onPause, so it is attached
 * only while the screen is in the foreground. On success the screen opens QLFuturesMainActivity
 * and closes itself.
 */
package com.sellalia.futures.trade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.futures.trade.presenter.LoginPresenter;
import com.sellalia.futures.trade.request.LoginRequest;
import com.sellalia.futures.trade.view.LoginView;
import com.sellalia.utils.DeviceUtils;

public class QLFuturesLoginActivity extends BaseActivity implements LoginView {

    private TextView titleView;

    private EditText userInput;
    private EditText pwdInput;

    /**
     * Stays null until initLogic runs, but onResume, onPause and LoginFutures all call it, so
     * initLogic must have run before any of them.
     */
    private LoginPresenter presenter = null;

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_login_qh);
    }

    @Override
    protected void initView() {
        // These lookups return null unless the layout from initData has already been set.
        titleView = (TextView) findViewById(R.id.tv_title);
        userInput = (EditText) findViewById(R.id.et_user);
        pwdInput = (EditText) findViewById(R.id.et_pwd);
    }

    @Override
    protected void initLogic() {
        titleView.setText("期货交易登陆");
        presenter = new LoginPresenter(this);
        if (app.getIsDebug()) {
            userInput.setText("100001");
            pwdInput.setText("PASSWORD");
        }
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void processMessage(Message msg) {
    }

    public void LoginFutures(View view) {
        presenter.login();
    }

    @Override
    public LoginRequest getLoginInfo() {
        LoginRequest request = new LoginRequest();
        // Both inputs are trimmed, so leading or trailing spaces never reach the request. A new
        // LoginRequest is built on each call, with branchNo left at its BaseRequest default.
        request.accountNo = userInput.getText().toString().trim();
        request.password = pwdInput.getText().toString().trim();
        request.macAddress = DeviceUtils.getDeviceId();
        request.ipAddress = DeviceUtils.getIpAddress(this);
        request.clientVersion = "V5.2.0.217(20191223-1)";
        return request;
    }

    @Override
    public void onLoginSuccess() {
        Intent intent = new Intent(context, QLFuturesMainActivity.class);
        intent.putExtra("sub_index", 4);
        startActivity(intent);
        // finish removes the login screen, so going back from the main screen does not return
        // here.
        finish();
    }

    @Override
    public void showError(String error) {
        showMessage(error);
    }

    @Override
    public void showLoginProgress() {
        showLoading("登录中，请稍侯...");
    }

    @Override
    public void hideLoginProgress() {
        dismissLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.unregister();
    }
}
