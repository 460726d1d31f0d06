package com.sellalia.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;

/**
 * 电子签名约定书: shows the agreement of the logged-in options account (extra is_stock false) or
 * stock account (true) and signs it on that account's trade connection.
 */
public class OptElectronicSignatureAgreementActivity extends BaseActivity implements View.OnClickListener {

    private boolean isStock;

    @Override
    protected void initLayout() {
        // Without the extra this is the options account.
        isStock = getIntent().getBooleanExtra("is_stock", false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_agreement_sign);
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("电子签名约定书");
        ((TextView) findViewById(R.id.tv_agreement_content)).setText(getAccount().basicInfo.agreementContent);
        // Signing needs no SMS code here.
        findViewById(R.id.ll_sms_parent_view).setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
    }

    private AccountInfo getAccount() {
        return isStock ? app.gpAccountInfo : app.qqAccountInfo;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            AccountInfo account = getAccount();
            AccountRequest fs = new AccountRequest();
            // The request's fields are reused: code carries the account id, name the trade
            // password, market the agreement code.
            fs.code = account.basicInfo.accountId;
            fs.name = account.basicInfo.tradePassword;
            fs.market = account.basicInfo.agreementCode;
            showLoading("请求数据,请稍后...");
            if (isStock) {
                // The handler is set on the connection before sending so that its reply reaches
                // processMessage.
                app.mTradegpNet.setHandler(handler);
                app.mTradegpNet.sendConfirmation(fs);
            } else {
                app.mTradeqqNet.setHandler(handler);
                app.mTradeqqNet.sendConfirmation(fs);
            }
        } else {
            // Back and cancel close without a result, so the caller gets RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void processMessage(Message msg) {
        // A reply of 100 is the signed agreement; errors are shown by the base handler.
        if (msg.what == 100) {
            Toast.makeText(this, "签署成功", Toast.LENGTH_SHORT).show();
            // Tells the caller that the agreement is now signed.
            setResult(RESULT_OK);
            finish();
        }
    }
}
