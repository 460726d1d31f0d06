/*
 * Runs the option-trading login screen, from reading the choices in the trade config to sending
 * the login and handling the server's replies. It builds the account-type and verification-method
 * choices from the trade config, fills in the remembered account, checks a locally drawn captcha,
 * and then connects the shared trade network object on app and sends a login request. Server
 * replies come back through processMessage. On success it copies the login values into
 * app.qqAccountInfo, may show an account hint and a risk dialog, may force a password change, and
 * then saves history, starts the heartbeat and routes on by the from_which_page extra. A broker
 * chosen through an EventBus event rebuilds the server address list and reloads the trade config.
 * initView and initLogic read app, which initData assigns, so initData has to run before them.
 */
package com.sellalia.ui.xibuetf.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.AddressResolver;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述: 期权交易登录页面
 */
public class XiBuEtfLoginForQQActivity extends BaseActivity implements View.OnClickListener {



    /**
     * Store that AccountStore reads and writes the saved account history through, under the keys
     * "QQ_Account" plus a slot number; other settings go through app.spUtils.
     */
    public SpUtils storage;
    /**
     * Serializer handed to AccountStore for each history entry; this class only uses it for that
     * purpose.
     */
    public Gson gson = new Gson();
    protected QlMobileApp app;

    /**
     * account and password are read from the inputs on the login tap and read again when the
     * connect reply arrives. credential holds the typed verification code, or the new password
     * after a change, and is copied into basicInfo.authCode.
     */
    private String account, password, credential;
    /**
     * Stays -1 when the launching intent has no from_which_page extra. jumpAfterLogin and
     * cancelResult then match no branch, so no result is set and no next screen opens.
     */
    private int fromPage = -1;
    private TextView titleView;
    private TextView backView;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteView;
    private ImageView brokerIconView;
    private TextView brokerNameView;
    /**
     * The error dialog currently open. showErrorDialog keeps it so it can replace an older one,
     * and case 102 of processMessage checks it before showing another message.
     */
    private DialogUtils dialog;
    /**
     * Loaded lazily in loadTradeConfig and replaced by setBroker after app.resetConfigurationFile,
     * so a broker change brings in that broker's login options.
     */
    private IniFile tradeConfig = null;
    private ImageView userIconView;
    private EditText authCodeInput;
    private ImageView authCodeIconView;
    private RelativeLayout authCodeLayout;
    /**
     * The four digits drawn by refreshCaptcha. checkAuthCode compares the typed code against them
     * exactly, so every redraw makes the previous code invalid.
     */
    private String captchaText;
    /**
     * Stays -1 until initView reads LoginAuthCode/authcode. Only the value 1 shows the captcha row
     * and turns on the captcha check.
     */
    private int authCodeEnabled = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private TextView clearView;
    private LoginSeekBarPopup popup;

    /**
     * Account-type options keyed 0 to n-1 by their position in the config's 账号类型 list. Dialogs and
     * defaults look them up by that position, not by code.
     */
    private SparseArray<AccountTypeOption> accountTypes = new SparseArray<AccountTypeOption>();

    /**
     * Verification-method options from the 安全方式 list, keyed the same way. Throughout this class,
     * code 0 means the locally drawn captcha and any other code means a typed token.
     */
    private SparseArray<AccountTypeOption> authCodeTypes = new SparseArray<AccountTypeOption>();
    private Button authCodeTypeButton;
    private List<String> addressList;
    /**
     * The codes currently in force. They go into the login request and are copied into basicInfo
     * once the login is accepted.
     */
    private int accountType;
    private int authCodeType;

    /**
     * Filled by reply 36 and extended by reply 37. It is then passed whole to RiskCheckActivity,
     * so it must be complete before reply 39 arrives.
     */
    private List<ServerInfo> questionList = new ArrayList<ServerInfo>();
    /**
     * One character taken from riskUrl. It is reused for all three chained questionnaire requests
     * and passed on to RiskCheckActivity.
     */
    private String protocolIndex;

    private static final String TAG = XiBuEtfLoginForQQActivity.class.getSimpleName();
    /**
     * True while the server picker is open, which makes showErrorDialog do nothing.
     * connectTradeServer and the picker's confirm set it back to false.
     */
    private boolean mDialogIsShow;

    /**
     * Opens broker selection from the account row. initBrokerInfo attaches it only when there is
     * no broker yet or app.isGpLogin is false.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this password page whenever the
        // app config asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone number saved, a phone check is started with request
        // code 1; onActivityResult closes this screen if the user cancels it.
        // startActivityForResult returns at once, so the layout and app are still set up below.
        if (iniConfig.getInt("SmsSwitch","switch",0) == 1) {
            if (TextUtils.isEmpty(QlMobileApp.getInstance().spUtils.getString("phone"))) {
                Intent intentPhone = new Intent(this, AuthCodeActivity.class);
                intentPhone.putExtra("from_which_page", 9);
                startActivityForResult(intentPhone, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        app = QlMobileApp.getInstance();
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initView() {
        // Read before any click or reply can happen, because routing after login and the account
        // prefill in initLogic both branch on it.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeEnabled = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        brokerNameView = (TextView) findViewById(R.id.tv_qs);
        brokerIconView = (ImageView) findViewById(R.id.iv_qsicon);
        accountInput = (EditText) findViewById(R.id.et_user);
        passwordInput = (EditText) findViewById(R.id.et_pwd);
        accountTypeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        loginLayout = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        minuteView = (TextView) findViewById(R.id.tv_loginqq_minute);
        userIconView = (ImageView) findViewById(R.id.iv_user);
        authCodeInput = (EditText) findViewById(R.id.et_authCode);
        authCodeIconView = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearView = (TextView) findViewById(R.id.tv_clear);

        storage = SpUtils.getInstance(this);

        // Number of history slots used so far, read back from preferences. updateAccountHistory
        // scans slots 0 to this value and saveAccount adds one above it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        //根据验证类型显示验证码栏
        authCodeTypeButton = (Button) findViewById(R.id.bt_check);


        //添加输入框监听者，本质就是观察者模式
        accountInput.addTextChangedListener(inputWatcher);

    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeIconView.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeTypeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * initBrokerInfo can reach setBroker, which already loads the config and sets addressList.
     * loadTradeConfig then runs again for the no-broker case, and addressList is rebuilt at the
     * end from the stored list.
     */
    @Override
    protected void initLogic() {
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // An account passed in by the caller takes precedence. Page 3 starts empty; every other
        // page falls back to the last account that logged in, which jumpAfterLogin saves.
        String account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                //界面一打开，便自动填上上次登录的账号
                account = app.spUtils.getString("account_qq");
            }
        }
        accountInput.setText(account);
        accountInput.setSelection(accountInput.getText().toString().trim().length());//将光标移至文字末尾
        // The session length picked in the popup is kept under ProgressTimeQQ_progress; when
        // nothing is saved, the current app.ProgressTimeQQ is shown as is.
        String progressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeQQ = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            // Draws the first code so captchaText is set before checkAuthCode can compare against
            // it.
            refreshCaptcha();
        }else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Narrows the stored addresses to the one matching the previously selected server, if
        // there is one, otherwise keeps them all.
        addressList =  filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Picks the saved method code, or the first option's code, and shapes the verification row to
     * fit. With one option, code 0 shows the captcha image and hides the type button; any other
     * code hides the image and labels the button. With several options the button always shows;
     * for example, codes 0 and 4 with 4 saved give the label of code 4, no image, and a cleared
     * input that masks digits.
     */
    private void refreshAuthCodeType(){

        // An empty list leaves authCodeType and the widgets as they were.
        if (authCodeTypes.size() > 0) {

            // -1 is the default returned when nothing was saved, which is taken to mean no choice
            // has been made yet.
            int type = app.spUtils.getInt("auth_code_qq",-1);
            if (type==-1){
                type=authCodeTypes.get(0).code;
            }
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeTypeButton.setVisibility(View.GONE);
                    authCodeIconView.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIconView.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCodeTypeButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // When no option has the saved code, the button keeps whatever label it had
                // before.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == type) {
                        authCodeTypeButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIconView.setVisibility(View.VISIBLE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIconView.setVisibility(View.GONE);
                    authCodeTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            authCodeType = type;
        }
    }


    /**
     * One parsed config entry, used for both lists. For account types, code is field 2 and extra
     * field 3; for verification methods, loadTradeConfig reads those two fields in the opposite
     * order.
     */
    private class AccountTypeOption {
        public String label = "";
        public int code;
        public int extra;
    }

    /**
     * Writes the moment of a completed login to login_time_qq as yyyy-MM-dd HH:mm:ss text. It is
     * called only after the login has been marked done.
     */
    private void saveLoginTime() {
        String date = "";
        // 登陆的时间
        // Format转化一下日期格式
        SimpleDateFormat sim = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // 获取现在操作的当前的时间
        date = sim.format((new Date()));
        Logger.debug("当前时间：" + date);
        app.spUtils.putString("login_time_qq", "" + date);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // Values are trimmed, so an entry made only of spaces is rejected as empty.
            account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();

            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            // checkAuthCode shows its own message and may redraw the captcha, so this simply stops
            // here.
            if (!checkAuthCode()) return;


            // The connection starts either here, when the permission is already granted, or in
            // onRequestPermissionsResult under the same request code 122. There a denial still
            // connects, with placeholder IMEI and IMSI values.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTradeServer(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // A new popup is built on every tap. The value it confirms is shown, saved under
            // ProgressTimeQQ_progress and copied into app.ProgressTimeQQ, where initLogic reads it
            // back next time.
            popup = new LoginSeekBarPopup(this, 0);

            // 设置动画
            popup.setAnimationStyle(R.style.PopupAnimation);
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                popup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popup.isShowing();
                popup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String value) {
                        minuteView.setText(value + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", value);
                        app.ProgressTimeQQ = value;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            // cancelResult sets RESULT_CANCELED for pages 2 and 9 before the screen closes, so
            // those callers see the back press as a cancel.
            cancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            // The account manager is opened with request code 0; a result code of 577 comes back
            // through onActivityResult and fills in the chosen account.
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshCaptcha();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // With one option or none there is nothing to choose, so the tap is ignored.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            // Same rule for verification methods: the chooser opens only when there are at least
            // two.
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            // Clearing the text also hides this clear button, through inputWatcher.
            accountInput.setText("");
        }
    }

    /**
     * Parses the login section of the trade config into accountTypes and authCodeTypes. Each list
     * is a |-separated set of items, and each item holds comma-separated fields read by
     * QuoteUtils. It also records the config file version, which the login request sends as
     * fileVersion.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String account = tradeConfig.getString("login", "账号类型", "");
        String auth = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + account);
        Logger.debug(TAG, "安全方式:" + auth);

        // split takes a regex, so the bar is escaped. An empty config string still splits into one
        // empty item, which means accountTypes always gets at least one entry and the get(0) below
        // finds something.
        String accountTypeItems[] = account.split("\\|");
        // Both lists are cleared first so that a reload after a broker change keeps none of the
        // old options.
        authCodeTypes.clear();
        accountTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < accountTypeItems.length; i++) {
                AccountTypeOption accountTypeOption = new AccountTypeOption();

                accountTypeOption.label = QuoteUtils.getField(accountTypeItems[i],1,',');
                accountTypeOption.code = QuoteUtils.getIntField(accountTypeItems[i],2,',');
                accountTypeOption.extra = QuoteUtils.getIntField(accountTypeItems[i],3,',');

                accountTypes.put(i, accountTypeOption);
            }
        }

        // Uses the saved account type, or the first option's code when nothing is saved. Code 7
        // selects the 客户号 label; every other code shows 资金账号.
        int type = app.spUtils.getInt("account_type_qq",-1);
        if (type == -1) {
            type = accountTypes.get(0).code;
        }
        if(type == 7){
            accountTypeView.setText("账户类型(客户号)");
        }else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = type;

        // Verification items take their code from field 3 and extra from field 2, the reverse of
        // the account-type items above.
        String authCodeTypeItems[] = auth.split("\\|");
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < authCodeTypeItems.length; i++) {
                AccountTypeOption accountTypeOption = new AccountTypeOption();

                accountTypeOption.label = QuoteUtils.getField(authCodeTypeItems[i],1,',');
                accountTypeOption.code = QuoteUtils.getIntField(authCodeTypeItems[i],3,',');
                accountTypeOption.extra = QuoteUtils.getIntField(authCodeTypeItems[i],2,',');

                authCodeTypes.put(i, accountTypeOption);
            }
        }
        // Called last so the verification widgets and authCodeType match the list that was just
        // rebuilt.
        refreshAuthCodeType();
    }

    /**
     * Preselects the option whose code equals accountType; if several match the last one wins, and
     * if none match the first is used. The choice is saved under account_type_qq, which
     * loadTradeConfig reads on the next visit, and the label is switched for code 7.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeOption> accountOptions) {
        int currentIndex = 0;
        String[] accountTypes = new String[accountOptions.size()];
        for (int i = 0; i < accountOptions.size(); i++) {
            if (accountOptions.get(i).code == accountType ) {
                currentIndex = i;
            }
            accountTypes[i] = accountOptions.get(i).label;
        }

        MultiChoiceDialog cDialog = new MultiChoiceDialog(this);
        cDialog.setItems(accountTypes, currentIndex, new MultiChoiceDialog.OnChoiceListener(){
            @Override
            public void onChoice(String value, int index) {
                app.spUtils.putInt("account_type_qq",accountOptions.get(index).code);
                accountType = accountOptions.get(index).code;
                if(accountOptions.get(index).code == 7){
                    accountTypeView.setText("账户类型(客户号)");
                }else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        cDialog.show();
    }

    /**
     * Preselects the current method, then saves and applies the choice. Code 0 shows the captcha
     * image with plain numeric input and draws a fresh code; any other code hides the image, masks
     * the digits and clears the input.
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeOption> authCodeOptions) {
        int currentIndex = 0;
        String[] authCodeTypes = new String[authCodeOptions.size()];
        for (int i = 0; i < authCodeOptions.size(); i++) {
            if (authCodeOptions.get(i).code == authCodeType) {
                currentIndex = i;
            }
            authCodeTypes[i] = authCodeOptions.get(i).label;
        }

        MultiChoiceDialog cDialog = new MultiChoiceDialog(this);
        cDialog.setItems(authCodeTypes, currentIndex, new MultiChoiceDialog.OnChoiceListener(){
            @Override
            public void onChoice(String value, int index) {

                app.spUtils.putInt("auth_code_qq",authCodeOptions.get(index).code);
                authCodeType = authCodeOptions.get(index).code;

                if (authCodeOptions.get(index).code == 0) {
                    authCodeIconView.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeIconView.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCodeTypeButton.setText(value);
            }
        });

        cDialog.show();
    }
    /**
     *
     * 连接交易服务器
     */
    private void connectTradeServer(List<String> tradeAddrList) {
        // Cleared at the start of each attempt so errors from this attempt can show a dialog again
        // after the picker has closed.
        mDialogIsShow = false;
        showLoading("登录中，请稍侯...");
        // Builds app.mTradeqqNet from the given addresses; a null result is taken to mean there
        // was no address to use.
        app.initQqTradeNet(tradeAddrList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // Sends this network object's replies to this screen's handler, which hands them to
        // processMessage.
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // When not yet connected it only connects; the login request itself goes out from
        // processMessage once message 100 arrives with arg1 0.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 先获取设备标识，再发送登录请求
     */
    public void loginWithDeviceInfo(final String account, final String password,final int accountType) {
        // The device id is fetched asynchronously. On failure DeviceUtils.getDeviceId is used in
        // its place, so either way exactly one login request is sent.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deivceId) {
                sendLoginRequest(account, password,accountType, deivceId);
            }
            @Override
            public void onFailure() {
                sendLoginRequest(account, password,accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Copies the form values, device identifiers and config version into one request and sends it
     * on app.mTradeqqNet.
     */
    private void sendLoginRequest(String account, String password,int accountType,String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        // The handler is set again because this can run from the device-id callback, after other
        // screens may have taken over the network object.
        app.mTradeqqNet.setHandler(handler);
        LoginRequest allLoginMsg = new LoginRequest();
        allLoginMsg.accountType = accountType;
        allLoginMsg.clientType = 6;
        allLoginMsg.flag = 0;
        allLoginMsg.account = account;
        allLoginMsg.password = password;
        allLoginMsg.phone = app.spUtils.getString("phone");
        allLoginMsg.deviceId = deviceId;
        allLoginMsg.macAddress = DeviceUtils.getMacAddress(this);
        allLoginMsg.imei = app.IMEI;
        allLoginMsg.imsi = app.IMSI;
        allLoginMsg.version = "V5.2.0.217(20191223-1)";
        allLoginMsg.fundAccount = app.yybCode;
        // Device model and OS release, joined by a comma.
        allLoginMsg.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only method 4 sends the typed code. The captcha (method 0) was already checked locally
        // in checkAuthCode, so it and every other method send an empty code.
        if (authCodeType == 4) {
            allLoginMsg.authType = authCodeType;
            allLoginMsg.authCode = authCodeInput.getText().toString().trim();
        }else {
            allLoginMsg.authType = authCodeType;
            allLoginMsg.authCode = "";
        }
        allLoginMsg.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(allLoginMsg);

        // A JSON copy of the request that was just sent is kept on app.qqLoginInfo.
        app.qqLoginInfo = new Gson().toJson(allLoginMsg);
    }

    /**
     * 跳转界面
     */
    private void jumpAfterLogin() {

        // The heartbeat starts on its own thread so this call returns at once, before the screen
        // is finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Logger.info(TAG, "run: 开始发送心跳");
            }
        }).start();


        // Saved before routing so the next visit can prefill it in initLogic.
        app.spUtils.putString("account_qq", account);
        updateAccountHistory();

        // Routing by caller. Pages 2 and 9 return RESULT_OK, 12 returns 986 and 15 returns 985;
        // page 3 only finishes. Pages 5 to 8 and 13 open a fixed screen, and 19 and 10 reuse the
        // incoming intent so its extras carry over. Any other value does nothing here, and the
        // caller still finishes the screen.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {//历史委托查询
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {//合约锁定
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) {//行权
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) {//银期转账
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        }else if(fromPage == 13){
            Intent intentTrade = new Intent(this, TradeActivity.class);
            intentTrade.putExtra("trade_index", 0);
            startActivity(intentTrade);
        }else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intentPolicy = getIntent();
            intentPolicy.setClass(this, QLPolicySelectActivity.class);
            startActivity(intentPolicy);
        } else if (fromPage == 10) {
            Intent intentPolicy = getIntent();
            intentPolicy.setClass(this, RiseFallActivity.class);
            startActivity(intentPolicy);
        } else if (fromPage == 20) {
            // Without app.isGpLogin, page 20 opens this same login screen again with page 20;
            // otherwise it goes on to the structured portfolio screen.
            if (!app.isGpLogin) {
                Intent intent = new Intent(this, XiBuEtfLoginForQQActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }

        }
    }

    /**
     * Only pages 2 and 9 get an explicit cancel result; every other caller gets whatever result
     * was already set.
     */
    private void cancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);

        }

    }

    /**
     * 更新历史
     */
    private void updateAccountHistory() {
        // Removes the first slot from 0 to COUNTQQ whose saved name equals the account, then saves
        // a new slot above the rest, so the latest login always sits in the highest slot. For
        // example, with COUNTQQ 2 and slots 1 and 2 holding A and B, logging in as A removes slot
        // 1, writes slot 3 and persists 3. The count never goes down.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, storage, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, storage, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(storage, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 保存账户信息
     */
    private void saveAccount() {
        // The counter goes up before saving, so the new entry's slot number equals the updated
        // COUNTQQ.
        app.COUNTQQ = app.COUNTQQ + 1;
        GroupInfo accountInfo = new GroupInfo();
        String name = account;
        String password = this.password;
        accountInfo.name = name;
        accountInfo.code = "";
        // Each shareholder name from the login reply becomes one item under the account; code is
        // left empty.
        for (AccountInfo.Shareholder ph : app.qqAccountInfo.shareholders) {
            String ds = ph.name;
            GroupItem item = new GroupItem();
            item.name = ds;
            accountInfo.items.add(item);
        }
        AccountStore.save(accountInfo, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone check started in initData; cancelling it closes the login screen.
        // A result code of 577 from any request fills the account field, and in that case data is
        // expected to be present.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            String account = data.getStringExtra("account_qq_zjzh");
            accountInput.setText(account);
            accountInput.setSelection(accountInput.getText().toString().trim().length());//将光标移至文字末尾
        }
    }

    /**
     * An empty riskInfo completes the login at once. Otherwise a dialog shows the server's text
     * and buttons, and riskMode decides what each button value does. With mode empty or 0, any
     * value other than 0 completes the login. Modes 1 and 2 treat 0 as staying, 1 or 2 as
     * completing, and 3 or 4 as opening the questionnaire; mode 2 also reports the choice to the
     * server first when riskConfirm is 1.
     */
    private void showRiskDialog() {
        String riskInfo = app.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            // 创建SDXFragmentDialog对象并传入参数
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            final String rn = app.qqAccountInfo.basicInfo.riskMode;
            // 通过setListener设置回调
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(rn) || "0".equals(rn)) {
                        if ("0".equals(button.value)) {
                        }else {
                            finishLogin();
                        }
                    }

                    //风险是模式一
                    if ("1".equals(rn)) {
                        // In mode 1, button 0 only closes the dialog, which leaves the login
                        // unfinished.
                        if("0".equals(button.value)) return;

                        if ("1".equals(button.value) || "2".equals(button.value)) {
                            finishLogin();
                        } else if ("3".equals(button.value) || "4".equals(button.value)) {
                            //点击查看问卷，服务器返回的地址
                            String url = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                // An address that does not start with http is read as a code list:
                                // the first character of its second comma field becomes
                                // protocolIndex. For example, "a,3x" gives "3", which starts the
                                // question, answer and paper requests. Web addresses open in the
                                // browser instead.
                                if (!url.toLowerCase().startsWith("http")
                                        && !url.toLowerCase().startsWith("https")) {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                            // Opening the questionnaire does not complete the login; the risk
                            // check it leads to happens on RiskCheckActivity.
                            return;
                        }
                    }

                    // When riskConfirm is "1", every mode-2 button value except 3 and 4 is sent to
                    // the server through sendRiskOption.
                    String ry = app.qqAccountInfo.basicInfo.riskConfirm;
                    if ("2".equals(rn)) {//如果是模式2的情况
                        if ("0".equals(button.value)) {
                            // Button 0 sends the refusal when confirmation is required but still
                            // does not complete the login.
                            if ("1".equals(ry)){
                                sendRiskOption(button.value);
                            }
                        } else if ("1".equals(button.value) || "2".equals(button.value)) {
                            if ("1".equals(ry)) {
                                sendRiskOption(button.value);
                                finishLogin();
                            }else {
                                finishLogin();
                            }
                        } else if ("3".equals(button.value) || "4".equals(button.value)) {
                            //点击查看问卷，服务器返回的地址
                            String url = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (!url.toLowerCase().startsWith("http")
                                        && !url.toLowerCase().startsWith("https")) {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            finishLogin();
        }
    }

    /**
     * When the server asks for a password change, completion is deferred until reply 25 arrives.
     * Otherwise the login is marked done, routed and timed, and then the screen is finished;
     * jumpAfterLogin runs before finish so any setResult is in place by then.
     */
    private void finishLogin() {
        // 给与密码提示
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            jumpAfterLogin();
            saveLoginTime();
            finish();
        }


    }

    private void showModifyPwdDialog() {
        // The inflated view is handed to modfiyPwd when the user confirms, so the three password
        // fields are read from this dialog.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * 第一次登陆修改密码
     *
     * @param view
     */
    public void modfiyPwd(View view) {
        EditText pwdEdt = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwdEdt = (EditText) view.findViewById(R.id.et_newPwd);
        EditText qPwdEdt = (EditText) view.findViewById(R.id.et_confirmPwd);

        // Each field must be non-empty after trimming, and the new and confirm entries must match
        // exactly. The first failure shows a toast and sends nothing.
        String oldPwd = pwdEdt.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }

        String newPwd = newPwdEdt.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String qPwd = qPwdEdt.getText().toString().trim();
        if (TextUtils.isEmpty(qPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, qPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Kept so the reply-25 handler can store the new value as basicInfo.authCode.
        credential = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);

    }

    /**
     * Sends the chosen risk button value in the market field, identified by the account id and
     * trade password the login reply stored in basicInfo.
     */
    private void sendRiskOption(String zdfs) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest reqLogin = new AccountRequest();
        reqLogin.code = app.qqAccountInfo.basicInfo.accountId;
        reqLogin.name = app.qqAccountInfo.basicInfo.tradePassword;
        reqLogin.market = zdfs;
        app.mTradeqqNet.sendConfirmation(reqLogin);
    }

    /**
     * First of three chained requests. Reply 36 calls requestAnswers and reply 37 calls
     * requestPaperInfo, all with the same protocolIndex.
     */
    private void requestQuestions(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest reqLogin = new AccountRequest();
        reqLogin.code = app.qqAccountInfo.basicInfo.accountId;
        reqLogin.name = app.qqAccountInfo.basicInfo.tradePassword;
        reqLogin.value = protocolIndex;
        app.mTradeqqNet.queryQuestions(reqLogin);
    }

    private void requestAnswers(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest reqLogin = new AccountRequest();
        reqLogin.code = app.qqAccountInfo.basicInfo.accountId;
        reqLogin.name = app.qqAccountInfo.basicInfo.tradePassword;
        reqLogin.value = protocolIndex;
        app.mTradeqqNet.queryAnswers(reqLogin);
    }

    private void requestPaperInfo(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest reqLogin = new AccountRequest();
        reqLogin.code = app.qqAccountInfo.basicInfo.accountId;
        reqLogin.name = app.qqAccountInfo.basicInfo.tradePassword;
        reqLogin.value = protocolIndex;
        app.mTradeqqNet.queryPaper(reqLogin);
    }

    /**
     * The old value travels in name and the new one in value, under the fund account and trade
     * password recorded at login.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem request = new ParamItem();
        request.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        request.password = app.qqAccountInfo.basicInfo.tradePassword;
        request.name = oldPwd;
        request.value = newPwd;
        request.kind = type;
        app.mTradeqqNet.changePassword(request);
    }


    @Override
    public void processMessage(Message msg) {
        // Replies are told apart by what and then arg1. Every branch except the successful ones
        // and the binding retry redraws the captcha, so a retry needs a fresh code.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    // The connection is up at this point, so the fields are read once more and the
                    // login request is sent.
                    account = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    credential = authCodeInput.getText().toString().trim();

                    loginWithDeviceInfo(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // The login was accepted. The values this screen holds are copied into
                    // basicInfo, which the risk, questionnaire and password requests read from
                    // there.
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = credential;
                    app.spUtils.putString("ACCOUNT" + account, "");

                    // With qqSdxEnable off, the account hint and risk dialogs are skipped and the
                    // login completes at once.
                    if (!app.qqSdxEnable) {
                        finishLogin();
                    }else {
                        final String content = app.qqAccountInfo.basicInfo.accountHint;
                        // A non-empty hint is shown first, and its button leads on to the risk
                        // dialog; without a hint the risk dialog comes up directly.
                        if (!TextUtils.isEmpty(content)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", content);
                            args.putString("dialog_button",getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {

                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                                    dialog.dismiss();
                                    showRiskDialog();

                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    }
                } else if (msg.arg1 == 25) {
                    // The password change was accepted. This completes the login the same way as
                    // the plain branch of finishLogin.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = credential;
                    app.isTradeLogin = true;
                    jumpAfterLogin();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {
                    //取试题回包
                    Logger.debug(TAG, "handlerRecvMsg: 取试题信息成功");
                    // getTailInt is called with each row index before that row's fields are read
                    // by number. Each row becomes a question numbered from 1, so the first row's
                    // title reads "1、" followed by its text.
                    final RecordTable2 record = (RecordTable2) msg.obj;
                    questionList.clear();
                    int recordSize = record.size();
                    for (int i = 0; i < recordSize; i++) {
                        record.getTailInt(i);
                        int code = record.getInt(682);
                        String title = record.getString(685);
                        ServerInfo questionItem = new ServerInfo();
                        questionItem.code = code;
                        questionItem.sortOrder = i + 1;
                        questionItem.title = (questionItem.sortOrder) + "、" + title;
                        questionList.add(questionItem);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    //取答案信息
                    Logger.debug(TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row is attached to the question with the same code read from
                    // field 682; rows whose code matches no question are dropped.
                    RecordTable2 record = (RecordTable2) msg.obj;
                    int recordSize = record.size();
                    for (int i = 0; i < recordSize; i++) {
                        record.getTailInt(i);
                        String optName = record.getString(687);
                        ServerInfo selected = ServerInfo.findByCode(record.getInt(682), questionList);
                        if (selected != null) {
                            selected.labels.add(optName);
                        }
                    }
                    requestPaperInfo(protocolIndex);
                } else if (msg.arg1 == 39) {
                    //取试卷信息，跳转到问卷测评
                    Logger.debug(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // Opens the questionnaire with the paper title, protocolIndex and the
                    // collected questions. questionList is an ArrayList, so the Serializable cast
                    // works; any failure to start the screen is only printed.
                    String shjtss = ((RecordTable2) msg.obj).getString(693);
                    try {
                        Intent intent = new Intent(XiBuEtfLoginForQQActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title",shjtss);
                        bundle.putString("protical_index",protocolIndex);
                        bundle.putInt("from_where",1);
                        bundle.putSerializable("paper_item",(Serializable)questionList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 204:
                dismissLoading();
                // A live network shows the error dialog, which offers the server picker; without a
                // network only a toast is shown.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshCaptcha();
                break;
            case 106:
                // Marks the trade login as not done. arg1 1 shows the connection-failure dialog,
                // and any other value toasts the message text when there is one.
                app.isTradeLogin = false;
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {

                    String message = ((String) msg.obj);


                    // With qsdm set to 34 and this binding message, the login is sent again with
                    // authCodeType 1. Loading stays on and the return skips the captcha redraw.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && message.contains("您的账户已做过机器绑定")) {
                        Logger.debug("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithDeviceInfo(account, password,accountType);
                        return;
                    }

                    dismissLoading();
                    if (message.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // A message shows only when no error dialog is open, so repeated failures
                        // do not stack dialogs.
                        if (dialog == null || !dialog.isShowing()) showMessage((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
        }
    }

    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account field has text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Draws four random digits into the captcha image and stores them for checkAuthCode. In debug
     * builds the digits are filled in automatically, but only for method 0; otherwise the input is
     * cleared on each redraw, even when a token method is selected.
     */
    private void refreshCaptcha() {
        captchaText = captchaGenerator.randomDigits(4);
        authCodeIconView.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaText));

        // 回收内存
        captchaGenerator.createCaptcha(captchaText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(captchaText);
            }
        }else{
            authCodeInput.setText("");
        }


    }

    private boolean checkAuthCode() {
        // Only the captcha method is checked here, and only when the captcha row is turned on;
        // every other case passes.
        if (authCodeType != 0) return true;
        String code = authCodeInput.getText().toString().trim();
        if (authCodeEnabled == 1) {
            if (code.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!captchaText.equals(code)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // Request code 122 matches the one used in onClick. A denial still connects,
                // sending fixed placeholder strings as IMEI and IMSI.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addressList);
                }
                break;
            }
        }
    }

    //由登陆请求发出的错误提示弹窗
    private void showErrorDialog(String message) {
        // Does nothing while the server picker is open, so a failed attempt started from the
        // picker does not stack a second dialog.
        if (mDialogIsShow) return;
        try {
            // Any previous dialog is closed first, so at most one of these dialogs is open at a
            // time. Its OK button opens the server picker.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(this, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerPicker();
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.debug(TAG + "--->" + "DialogShow:" + e.toString());
        }

    }


    private void showServerPicker() {
        // The list comes from addr_trade_qq, which setBroker writes. When it is missing or empty,
        // the picker is not shown.
        List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;

        if (addresses == null || addresses.size() < 1) {
            return;
        }

        int selectedIndex = 0;
        List<String> options = new ArrayList<>();
        for (int i = 0; i < addresses.size(); i++) {
            String addr = addresses.get(i);
            // Each entry is labelled with its second |-separated field, and the address currently
            // connected is marked and preselected.
            String name = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddress)) {
                selectedIndex = i;
                name = name + " (当前连接服务器)";
            }
            options.add(name);
        }
        mDialogIsShow = true;

        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(options, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String value, int index) {
                // Connecting with a one-item list forces the attempt onto the chosen server alone.
                List<String> list = new ArrayList<>();
                list.add(addresses.get(index));
                Logger.debug("address==选择==>" + list.get(0));
                connectTradeServer(list);
                mDialogIsShow = false;
            }
        });
        dialog.show();
    }

    /**
     * With a non-empty name, returns a one-item list holding the first address that contains it.
     * With no name, or no match, the full list comes back unchanged. For example, ["a|x","b|y"]
     * with "y" gives ["b|y"], while "z" gives both.
     */
    private List<String> filterAddresses(List<String> addresses, String qsName) {
        List<String> results = new ArrayList<>();
        if (!TextUtils.isEmpty(qsName)){
            for (String address : addresses){
                if (address.contains(qsName)){
                    results.add(address);
                    break;
                }
            }
        }

        if (results.size() == 0) {
            return addresses;
        }

        return results;
    }

    public void initBrokerInfo() {
        // Runs only when the config's qsdm is 0; when it is missing, the default of -1 skips
        // broker setup altogether.
        if (iniConfig.getInt("login", "qsdm", -1) == 0) {
            // A broker code of 0 is treated as no saved broker, and the prompt to choose one is
            // shown instead.
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                setBroker(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);

            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Receives the broker chosen in QLSelectBrokersActivity on the main thread. An event with no
     * info is ignored; a valid one is applied and saved so initBrokerInfo restores it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean data = wrapperBean.getInfo();
        if (data == null) return;
        setBroker(data);
        app.spUtils.putInt("brokers_code", data.code);
        app.spUtils.putString("brokers_name", data.name);
    }

    /**
     * Shows the broker's icon and name, then gathers that broker's option-trade addresses from the
     * downloaded addr_list and the bundled brokers.cfg. Entries whose text contains the broker
     * name and not 股票 are kept, cut at the first |. The HashSet drops duplicates but keeps no
     * order. The result is saved, narrowed, and the trade config is reloaded.
     */
    private void setBroker(PairBean data) {
        brokerNameView.setText(data.name);
        app.mBrokersInfo = data;
        String imgName = "appicon_" + data.code;
        //获取图标的资源id
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> tradeAddresses = new HashSet<>();
        String addresses = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addresses)) {
            Logger.debug(TAG, "serverAddrList=" + addresses);
            // The number of bars is taken as the highest addrN key to try; the loop stops at the
            // first key with no value.
            int matches = countOccurrences(addresses, "|");

            for (int i = 1; i <= matches; i++) {
                String foreAddr = QuoteUtils.getKeyValue(addresses, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(foreAddr)) break;
                if (foreAddr.contains(data.name) && !foreAddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + foreAddr);
                    tradeAddresses.add(foreAddr.split("\\|")[0]);
                }
            }
        }

        IniFile configFile = new IniFile();
        String content = configFile.readText(context, "brokers.cfg");
        configFile.parse(content);
        String localAddr = configFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddr);
        int addrMatches = countOccurrences(localAddr, "|");
        for (int i = 1; i <= addrMatches; i++) {
            String add = QuoteUtils.getKeyValue(localAddr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(add)) break;
            if (add.contains(data.name) && !add.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + add);
                tradeAddresses.add(add.split("\\|")[0]);
            }
        }

        List<String> show = new ArrayList<>();
        show.addAll(tradeAddresses);
        for (String address : show) {
            Logger.debug(TAG, "Final addr--->" + address);
        }
        //将期权的完整地址缓存起来，便于加载到网络连接池中
        app.spUtils.putList(show,"addr_trade_qq");
        addressList = filterAddresses(show, app.spUtils.getString("select_addr_trade_qq"));

        //重新获取一次配置文件
        app.resetConfigurationFile();
        // The config is fetched again after the reset so loadTradeConfig parses this broker's
        // login options, not the old ones.
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }

    private int countOccurrences(String str, String subStr) {
        // start begins at the sentinel -2 so the first search starts at index 0. After that each
        // search begins one past the last hit. For example, "a|b|c" with "|" finds index 1 and
        // index 3, then -1, giving a count of 2.
        int count = 0, start = -2;
        while (start != -1) {
            if (start == -2) start = -1;
            start = str.indexOf(subStr, start + 1);
            if (start != -1) count++;
        }
        return count;
    }
}
