/*
 * Shows an agreement text taken from the shared account info and lets the user sign it or cancel,
 * returning a result code to the caller. Signing sends a confirmation request only when the
 * launching intent carried from_where 1, then finishes with RESULT_OK at once without waiting for
 * a reply. The title back arrow, the cancel button and the system back key all go through
 * cancelSign, which finishes with 0x026D.
 */
package com.sellalia.ui.huaan.sdx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountRequest;

public class HuaAnAgreementSignActivity extends BaseActivity implements OnClickListener {

    private Button obtainCodeButton, okButton, cancelButton;
    private LinearLayout smsParentView;
    /**
     * Read from the from_where extra in initLayout and stays 0 when there is no intent;
     * sendSignRecord sends nothing unless it is 1.
     */
    private int fromWhere;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_agreement_sign);
    }

    @Override
    public void processMessage(Message msg) {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                cancelSign();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        Intent intent = getIntent();
        if (intent != null) {
            titleView.setText(intent.getExtras().getString("title_name"));
        }
        TextView contentTextView = (TextView) findViewById(R.id.tv_agreement_content);
        contentTextView.setText(app.qqAccountInfo.basicInfo.agreementContent);

        obtainCodeButton = (Button) findViewById(R.id.btn_obtain_code);
        obtainCodeButton.setOnClickListener(this);

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        smsParentView = (LinearLayout) findViewById(R.id.ll_sms_parent_view);
        // Comparing against the literal "1" first means a null flag simply hides the SMS row
        // instead of throwing.
        if ("1".equals(app.qqAccountInfo.basicInfo.smsVerifyFlag)) {
            smsParentView.setVisibility(View.VISIBLE);
        } else {
            smsParentView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        if (intent != null) {
            fromWhere = intent.getExtras().getInt("from_where");
        }
    }

    @Override
    protected void initLogic() {

    }

    /**
     * The result is set to RESULT_OK whatever fromWhere is and without any server reply, since
     * processMessage ignores incoming messages.
     */
    private void signAgreement() {
        sendSignRecord(app.qqAccountInfo.basicInfo.agreementCode);
        setResult(RESULT_OK);
        finish();
    }

    private void cancelSign() {
        Toast.makeText(activity, "取消协议签署", Toast.LENGTH_SHORT).show();
        // The caller tells a cancel apart from a signature by this code versus RESULT_OK.
        setResult(0x026D);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_obtain_code:
                break;
            case R.id.btn_ok:
                signAgreement();
                break;
            case R.id.btn_cancel:
                cancelSign();
                break;
        }
    }

    //协议签署
    private void sendSignRecord(String agreementCode) {
        // AccountRequest fields are reused: code carries the account id, name the trade password
        // and market the agreement code.
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            AccountRequest fs = new AccountRequest();
            fs.code = app.qqAccountInfo.basicInfo.accountId;
            fs.name = app.qqAccountInfo.basicInfo.tradePassword;
            fs.market = agreementCode;
            app.mTradeqqNet.sendConfirmation(fs);
        }
    }


    /**
     * Routed to cancelSign so leaving by the back key also reports 0x026D rather than the default
     * canceled result.
     */
    @Override
    public void onBackPressed() {
        cancelSign();
    }
}
