/*
 * Collects futures account credentials and logs in through LoginPresenter, reporting progress and
 * results through the LoginView callbacks. The presenter is created in initData and is registered
 * only between onResume and onPause. getLoginInfo packs the form plus device details into a
 * LoginRequest. On success, the app is flagged as logged in, a StockOrder preset is saved to
 * preferences, and SubMainActivity replaces the current activity.
 */
package com.sellalia.futures.trade.fragment;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.futures.trade.presenter.LoginPresenter;
import com.sellalia.futures.trade.request.LoginRequest;
import com.sellalia.futures.trade.view.LoginView;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.SpUtils;

/**
 * 期货交易--登录
 */
public class QLFuturesLoginFragment extends BaseFragment implements LoginView {
    private EditText userEdit;
    private EditText pwdEdit;
    private Button loginButton;

    private LoginPresenter presenter = null;

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_futures_login;
    }

    @Override
    public void initViews() {
        userEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);

        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // presenter is read when the button is tapped, so initData must have created it by
                // then.
                presenter.login();
            }
        });
    }

    @Override
    public void initData() {
        presenter = new LoginPresenter(this);

        // In debug builds, the form starts prefilled.
        if (app.getIsDebug()) {
            userEdit.setText("TEST_ACCOUNT");
            pwdEdit.setText("TEST_PASSWORD");
        }
    }

    @Override
    public void processMessage(Message message) {

    }

    @Override
    public LoginRequest getLoginInfo() {
        LoginRequest request = new LoginRequest();
        // Both inputs are trimmed, so leading and trailing spaces never reach the request.
        request.accountNo = userEdit.getText().toString().trim();
        request.password = pwdEdit.getText().toString().trim();
        request.macAddress = DeviceUtils.getDeviceId();
        request.ipAddress = DeviceUtils.getIpAddress(context);
        request.clientVersion = "V5.2.0.217(20191223-1)";

        return request;
    }

    @Override
    public void onLoginSuccess() {
        // The login flag is set on the shared app object before this screen is left.
        app.isFuturesLogin = true;

        StockOrder info = new StockOrder();
        info.market = 7;

        // The preset is saved as a JSON string under the hyinfo key.
        SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(info));

        Intent intent = new Intent(context, SubMainActivity.class);
        intent.putExtra("sub_index", 4);
        startActivity(intent);

        // Finishing the host activity takes the login screen off the back stack, so Back from
        // SubMainActivity does not return here.
        getActivity().finish();
    }

    @Override
    public void showError(String msg) {
        showMessage(msg);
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
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so presenter callbacks arrive only while the
        // fragment is resumed.
        presenter.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.unregister();
    }
}
