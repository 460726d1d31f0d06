/*
 * Shows the agreement text held in the shared account info and lets the user confirm it,
 * optionally after entering an SMS code. All button taps go through onClick. The code button
 * starts a 61-second countdown and, when from_where is 1, sends a confirmation request. The OK
 * button sends either the typed code or a confirmation with market "6". Each request first points
 * the shared trade connection at this screen's handler, so replies arrive in processMessage, which
 * closes with RESULT_OK on arg1 43 or 4; back and cancel close with result code 101.
 */
package com.sellalia.ui.xinan.sdx;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.protocol.TradeRequests;

import java.util.Locale;

/**
 * 描述:用户协议界面
 */
public class XiNanAgreementSignActivity extends BaseActivity implements View.OnClickListener {

    private Button btnObtainCode;
    private Button btnOk;
    private Button btnCancel;
    private EditText etxtInputCode;
    /**
     * Read from the from_where extra in initLayout and left at 0 when there is no intent;
     * submitCode and requestSmsCode use it to decide whether the typed code is sent.
     */
    private int fromWhere;
    /**
     * Its visibility, set in initView from smsFlag, is what submitCode checks to decide whether an
     * empty code field may be submitted.
     */
    private LinearLayout smsParentView;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.xinan_activity_agreement_sign);
    }

    @Override
    protected void initView() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        TextView textTitle = (TextView) findViewById(R.id.tv_title);
        Intent intent = getIntent();
        if(intent!=null)
        {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString("title_name");
            textTitle.setText(title);
        }
        TextView textAgreementContent = (TextView) findViewById(R.id.tv_agreement_content);
        // XiNanSDXManageActivity stores this text in the shared account info just before starting
        // this screen, so it must be set before initView runs.
        textAgreementContent.setText(QlMobileApp.getInstance().qqAccountInfo.basicInfo.agreementText);

        btnObtainCode = (Button) findViewById(R.id.btn_obtain_code);
        btnObtainCode.setOnClickListener(this);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        etxtInputCode = (EditText) findViewById(R.id.etxt_input_code);
        smsParentView = (LinearLayout) findViewById(R.id.ll_sms_parent_view);
        TextView textSMSName = (TextView) findViewById(R.id.tv_smsname);
        // Any other value, including null, hides the code row, and submitCode then accepts an
        // empty field.
        if("1".equals(app.qqAccountInfo.basicInfo.smsFlag)){// "1" 表示需要短信认证
            smsParentView.setVisibility(View.VISIBLE);
            textSMSName.setVisibility(View.VISIBLE);
        } else {
            smsParentView.setVisibility(View.GONE);
            textSMSName.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        if(intent!=null)
        {
            Bundle b = intent.getExtras();
            fromWhere = b.getInt("from_where");
        }
    }

    @Override
    protected void initLogic() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void processMessage(Message msg) {
        // These messages come from the shared trade connection after one of the request methods
        // below has set this activity's handler on it; what 102 carries text that is shown as a
        // toast.
        switch (msg.what) {
            case 100:
            {
                // arg1 42 leaves the screen open. arg1 43 confirms again with "6" and then closes
                // with RESULT_OK. arg1 4 only closes with RESULT_OK.
                if(msg.arg1==42)
                {
                    // 不做处理
                }
                else if(msg.arg1==43)
                {
                    sendSignRecord("6");
                    finishWithSuccess();
                } else if(msg.arg1==4){
                    finishWithSuccess();
                }
            }
            break;
            case 102:
            {
                // Concatenating with "" turns a null obj into the text "null" instead of failing.
                Toast.makeText(activity,msg.obj+"",Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }
    /**
     * 描述:返回成功结果并关闭界面
     */
    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 返回结果码101并关闭界面
     */
    private void goBack() {
        // 101 is not RESULT_OK, so XiNanSDXManageActivity's onActivityResult keeps its menu open.
        setResult(101);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_obtain_code:    //获取短信认证码
            {
                requestSmsCode();
            }
            break;
            case R.id.btn_ok:
            {
                submitCode();
            }
            break;
            case R.id.btn_cancel:
            {
                goBack();
            }
            break;
        }
    }
    /**
     * 提交验证码
     */
    private void submitCode() {
        // An empty field only matters while the SMS row is shown; with the row hidden, OK goes
        // straight to sending.
        if(TextUtils.isEmpty(etxtInputCode.getText())&&smsParentView.getVisibility()==View.VISIBLE)
        {
            Toast.makeText(activity,"请输入验证码",Toast.LENGTH_SHORT).show();
        } else{
            // When from_where is 1, the signature is submitted with the typed code in market. Any
            // other value, including 0 when the extra is absent, sends a confirmation with
            // market "6".
            if(fromWhere==1)
            {
                AccountRequest accountRequest = new AccountRequest();
                // The handler is set before sending so that the reply reaches processMessage.
                app.mTradeqqNet.setHandler(handler);
                accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
                accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
                // The typed code travels in the market field of the request.
                accountRequest.market = etxtInputCode.getText().toString();
                app.mTradeqqNet.sendConfirmation(accountRequest);
            } else{
                sendSignRecord("6");
            }
        }
    }
    /**
     * 倒计时类
     */
    CountDownTimer countDownTimer = new CountDownTimer(61000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59999 ms left shows as 59秒.
            btnObtainCode.setText(String.format(Locale.getDefault(),"%d秒",millisUntilFinished/1000));
        }

        @Override
        public void onFinish() {
            btnObtainCode.setEnabled(true);
            btnObtainCode.setText(getString(R.string.button_obtain_code));
        }
    };
    /**
     * 获取短信认证码
     */
    private void requestSmsCode() {
        // The countdown starts whatever fromWhere is, but a request is sent only when it is 1, and
        // that request sets no market value.
        btnObtainCode.setEnabled(false);
        countDownTimer.start();
        AccountRequest accountRequest = new AccountRequest();
        if(fromWhere==1)
        {
            app.mTradeqqNet.setHandler(handler);
            accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
            accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendConfirmation(accountRequest);
        }

    }

    /**
     * 描述:发送请求
     * @param  market 请求参数
     */
    private void sendSignRecord(String market) {
        // Both submitCode (with market "6") and processMessage on arg1 43 call this, so one
        // confirmation reply can trigger a second one.
        showLoading("正在加载");
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = market;
        app.mTradeqqNet.sendConfirmation(accountRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching the button after the screen is gone.
        countDownTimer.cancel();
    }
}
