/*
 * Collects a phone number, gets an SMS code for it over one of two app-wide trade connections,
 * checks what the user types and, once it is accepted, saves the number, sets the result, binds
 * the number to that connection and closes. The "from_which_page" extra, read in getvercode, picks
 * the connection (9 uses mTradeqqNet, any other value uses mTradegpNet), and messageHandler,
 * AuthSmsCode and bindPhoneToTrade reuse that choice. getvercode also sets phoneNumber, so it must
 * run before a code is verified. Replies arrive on messageHandler, which stores verifyCode and
 * verCodeId and ends the flow on a success reply. The broker code from the ini file decides
 * back-button visibility, server-side verification and where success leads.
 */
package com.sellalia.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ContractItem;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.login.IntPair;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import com.sellalia.main._new.activity.QLMainActivityNew;

public class AuthCodeActivity extends Activity {

    private EditText phoneInput;
    private Button getCodeButton;
    private EditText smsCodeInput;

    private IniFile iniFile;
    private QlMobileApp app;

    /**
     * Set by getvercode from the trimmed input; this is the number saved under "phone" and bound
     * to the trade connection, not whatever the field holds later.
     */
    private String phoneNumber;
    /**
     * Filled from field 21 of the arg1 253 reply; AuthSmsCode accepts input locally only when it
     * equals this value.
     */
    private String verifyCode = "";
    /**
     * Filled from field 22 of the arg1 70 reply and sent back as ContractItem.market when brokers
     * 34 or 52 verify on the server.
     */
    private String verCodeId = "";
    /**
     * Read from the intent only in getvercode; until then it holds 0, which routes every call to
     * the mTradegpNet branch.
     */
    private int fromWhichPage;
    /**
     * Read from the "login" / "qsdm" ini entry in initViews, with 0 as the default.
     */
    private int brokerCode;
    private CodeCountDownTimer countDownTimer;
    /**
     * Each request below first hands this handler to its connection through setHandler, and the
     * replies are dispatched here by what and arg1.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Logger.debug("AuthCodeActivity", "what:" + msg.what + " arg1:" + msg.arg1);
            // what 100 carries a reply whose kind is in arg1; what 102 carries text in obj, which
            // is shown as a toast.
            switch (msg.what) {
                case 100:
                    if (msg.arg1 == 253) {
                        if (msg.obj instanceof RecordTable) {
                            RecordTable bean = (RecordTable) msg.obj;
                            verifyCode = bean.getString(21);
                            Logger.info("AuthCodeActivity", "验证码已获取");
                        }
                    } else if (msg.arg1 == 0) {
                        if (fromWhichPage == 9) {
                            app.mTradeqqNet.setHandler(messageHandler);
                            app.mTradeqqNet.sendCodeRequest(phoneInput.getText().toString().trim(), brokerCode);
                        } else {
                            app.mTradegpNet.setHandler(messageHandler);
                            app.mTradegpNet.sendSmsCode(phoneInput.getText().toString().trim(), brokerCode);
                        }
                    } else if (msg.arg1 == 121) {
                        if (msg.obj instanceof RecordTable) {
                            RecordTable bean = (RecordTable) msg.obj;
                            String errInfo = bean.getString(23);
                            Logger.debug("121====" + errInfo);
                        }
                    } else if (msg.arg1 == 122) {
                        if (msg.obj instanceof RecordTable) {
                            RecordTable bean = (RecordTable) msg.obj;
                            int state = bean.getInt(26);
                            showLoginResult(state);
                        }
                    } else if (msg.arg1 == 70) {// 返回短信验证信息
                        if (msg.obj instanceof RecordTable) {
                            RecordTable bean = (RecordTable) msg.obj;
                            verCodeId = bean.getString(22);
                            Logger.debug("verCodeID====" + verCodeId);
                        }
                    } else if (msg.arg1 == 71) {
                        if (msg.obj instanceof RecordTable) {
                            RecordTable bean = (RecordTable) msg.obj;
                            int code = bean.getInt(23);
                            Logger.debug("codeNum====" + code);
                            if (1 == code) {
                                app.spUtils.putString("phone", phoneNumber);
                                setResult(RESULT_OK);

                                bindPhoneToTrade();
                                finish();
                            } else {
                                Toast.makeText(AuthCodeActivity.this, "验证码失效", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case 102:
                    Toast.makeText(AuthCodeActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_activity_auth_code);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.ql_title_bg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews();
    }

    private void initViews() {
        app = QlMobileApp.getInstance();
        iniFile = app.getMIniFile();

        // 券商代码为11时不能返回
        brokerCode = iniFile.getInt("login", "qsdm", 0);
        if (11 == brokerCode) {
            findViewById(R.id.tv_back).setVisibility(View.GONE);
        }

        // 60 000 ms in 1 000 ms steps: the first tick shows about 59 seconds, and onFinish unlocks
        // the inputs after the full minute.
        countDownTimer = new CodeCountDownTimer(60 * 1000, 1000);
        ((TextView) findViewById(R.id.tv_title)).setText("手机号码激活");
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sets RESULT_CANCELED and posts a two-value IntPair before closing.
                EventBus.getDefault().post(new IntPair(0, 0));
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        phoneInput = (EditText) findViewById(R.id.et_phone);
        getCodeButton = (Button) findViewById(R.id.btn_getVerCode);
        smsCodeInput = (EditText) findViewById(R.id.et_smsCode);
    }

    private boolean isValidPhone(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return false;
        // Matches exactly 11 digits starting with 1: a 1 followed by ten digits passes, while ten
        // digits in all or a leading 2 fail. The caller trims the input, but inner spaces still
        // fail.
        return phoneNumber.matches("^(1)\\d{10}$");
    }

    // 获取验证码
    public void getvercode(View v) {

        phoneNumber = phoneInput.getText().toString().trim();
        if (!isValidPhone(phoneNumber)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Started before the connection checks below, so the lock runs for the full minute even
        // when a check returns early.
        countDownTimer.start();
        // Defaults to 9 when the extra is missing, so the mTradeqqNet path is the default.
        fromWhichPage = getIntent().getIntExtra("from_which_page", 9);
        if (fromWhichPage == 9) {
            // Builds the connection from the stored "addr_trade_qq" list; mTradeqqNet is checked
            // right after because it can still be null.
            app.initQqTradeNet(app.spUtils.getList("addr_trade_qq"));
            if (app.mTradeqqNet == null) {
                Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
                return;
            }
            app.mTradeqqNet.setHandler(messageHandler);
            // connect is called when offline and loginTrade when already connected; messageHandler
            // sends the code request once an arg1 0 reply arrives.
            if (!app.mTradeqqNet.isConnected()) {
                app.mTradeqqNet.connect();
            } else {
                app.mTradeqqNet.loginTrade("20090514.01");
            }
        } else {
            app.initGpTradeNet(app.spUtils.getList("addr_trade_gp"));
            if (app.mTradegpNet == null) {
                Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
                return;
            }
            app.mTradegpNet.setHandler(messageHandler);


            // Same pattern using this connection's own methods: connectDefault when offline,
            // connectTrade when online.
            if (!app.mTradegpNet.isNetConnected()) {
                app.mTradegpNet.connectDefault();
            } else {
                app.mTradegpNet.connectTrade("20090514.01");
            }
        }
    }

    /**
     * Maps the arg1 122 state: 0 saves the number, returns RESULT_OK, binds and closes; 1 to 3
     * each show a toast; other values do nothing.
     */
    private void showLoginResult(int state) {
        switch (state) {
            case 0:
                app.spUtils.putString("phone", phoneNumber);
                setResult(RESULT_OK);

                bindPhoneToTrade();
                finish();
                break;
            case 1:
                Toast.makeText(this, "手机号不存在", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, "验证码不存在", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, "验证码失效", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    // 验证短信验证码
    public void AuthSmsCode(View v) {
        String smsCode = smsCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(smsCode)) {
            Toast.makeText(this, "请输入收到的短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // A local match needs no network call. A mismatch is final for most brokers, but for
        // brokers 34 and 52 the server checks the typed code instead.
        if (!TextUtils.equals(smsCode, verifyCode)) {
            if (34 == brokerCode || 52 == brokerCode) {
                // ContractItem fields are reused as carriers: name holds the phone, code holds the
                // typed SMS code and market holds verCodeId.
                ContractItem item = new ContractItem();
                item.name = phoneInput.getText().toString().trim();
                item.code = smsCode;
                item.market = verCodeId;
                if (fromWhichPage == 9) {
                    if (app.mTradeqqNet == null) {
                        Toast.makeText(this, "您输入短信验证码有误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    app.mTradeqqNet.setHandler(messageHandler);
                    app.mTradeqqNet.sendAuthCode(item, brokerCode);
                } else {
                    if (app.mTradegpNet == null) {
                        Toast.makeText(this, "您输入短信验证码有误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    app.mTradegpNet.setHandler(messageHandler);
                    app.mTradegpNet.sendPhoneAuth(item, brokerCode);
                }
                // The outcome arrives later on messageHandler, so nothing is saved here.
                return;
            }
            Toast.makeText(this, "您输入短信验证码有误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Local success path: the number is saved and a toast is shown, then broker 11 opens the
        // main screen while other brokers return RESULT_OK.
        app.spUtils.putString("phone", phoneNumber);
        Toast.makeText(this, "手机号码已激活", Toast.LENGTH_SHORT).show();

        if (11 == brokerCode) {  //激活成功后跳转到主界面
            startActivity(new Intent(AuthCodeActivity.this, QLMainActivityNew.class));
        } else {
            setResult(RESULT_OK);
        }
        bindPhoneToTrade();
        finish();
    }

    /**
     * Sends the saved phoneNumber over the connection matching fromWhichPage; every success path
     * calls this just before finish.
     */
    private void bindPhoneToTrade() {
        if (fromWhichPage == 9) {
            app.mTradeqqNet.setHandler(messageHandler);
            app.mTradeqqNet.sendRequest72(phoneNumber);
        } else {
            app.mTradegpNet.setHandler(messageHandler);
            app.mTradegpNet.sendStatusQuery(phoneNumber);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back key posts a one-value IntPair after the default back handling.
        EventBus.getDefault().post(new IntPair(0));
        finish();
    }

    /**
     * While running, it locks the phone field and the code button so no new code can be requested,
     * and shows the whole seconds left; onFinish unlocks both and relabels the button for a retry.
     */
    private class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            phoneInput.setEnabled(false);
            getCodeButton.setEnabled(false);
            // Integer division drops the fraction, so 59 999 ms shows 59.
            getCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            phoneInput.setEnabled(true);
            getCodeButton.setText("重新获取");
            getCodeButton.setEnabled(true);
        }
    }
}
