/*
 * Signs the user in to an options trading connection and then opens the screen the caller asked
 * for. Account types and security methods are read from the trade config, and a picture captcha is
 * built when the login switch turns it on. Inputs and the phone-state permission are checked
 * before the shared app network object is connected. The login request goes out once
 * processMessage sees the connect-success message. Later replies may show a confirmation document,
 * a risk notice or a forced password change before enterTrade stores the session, and a broker
 * pick rebuilds the address list and reloads the config.
 */
package com.sellalia.ui.guangzhou.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.MultipleContentDialogFragment;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.AddressResolver;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.SpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 期权交易登录页面
 */
public class GuangZhouLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginForQQActivity.class.getSimpleName();

    /**
     * One parsed entry of a '|'-separated config list, shared by account types and security
     * methods; label is what the pickers show and code is the value stored in prefs and sent in
     * the login request.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code = 0;
        public int extra = 0;
    }

    protected QlMobileApp mobileApp;
    private TextView titleView;
    private TextView backView;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeLabel;
    private Button loginButton;
    private LinearLayout popupAnchorLayout;
    private TextView progressTimeText;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private String account;
    private String password;
    private String goSyExtra;
    private LoginSeekBarPopup progressPopup;
    private ImageView accountManageIcon;
    private EditText authCodeInput;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    private String authCodeText;
    private Button checkButton;
    /**
     * Code of the chosen account type; code 7 switches the label to the customer-number wording,
     * any other code to the fund-account wording.
     */
    private int accountType;
    /**
     * Code 0 means the local picture captcha that checkAuthCode compares, and code 4 makes
     * sendLoginRequest send the typed code; the default 0 stays in force when the config lists no
     * methods.
     */
    private int authType;     // 验证码类型
    private String newPassword;
    private TextView clearAccountView;
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open, so showErrorDialog does not stack another error dialog
     * over it; connectTrade and a picker choice reset it.
     */
    private boolean addressDialogShowing;
    private int fromWhichPage = -1;//上一个页面
    public SpUtils dataStore;


    public Gson gson = new Gson();
    private IniFile tradeConfig = null;

    /**
     * Read from the LoginAuthCode ini section in initView; only the value 1 shows the captcha row
     * and enables the local captcha check.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Keyed by position 0..n-1 as entries are parsed, so get(i) works as a list index in the
     * pickers and in initAuthType.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            // 禁止截屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initLayout() {

    }

    /**
     * The SMS-verification page is started with request code 1 when the SMS switch is 1 and no
     * phone is saved; onActivityResult finishes this screen if that page is cancelled.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

        // 短信验证开关打开且还没有获取过短信验证码时，先去获取短信验证码
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(GuangZhouLoginForQQActivity.this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {
        // -1 matches no branch in navigateAfterLogin or setBackResult, so a caller that passes
        // nothing just sees this screen finish after login.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        goSyExtra = getIntent().getStringExtra("go_sy");
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeLabel = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        popupAnchorLayout = findViewById(R.id.layout_loginqq_on);
        progressTimeText = findViewById(R.id.tv_loginqq_minute);
        accountManageIcon = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearAccountView = findViewById(R.id.tv_clear);
        dataStore = SpUtils.getInstance(this);
        // Restores the counter of saved account records that removeOldAccountRecord scans and
        // saveAccountRecord increments.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountTextWatcher);
    }

    /**
     * Uses the views found in initView, so initView has to have run first.
     */
    @Override
    protected void initLogic() {
        // When a saved broker is applied, applyBrokerInfo already reloads the config, so the
        // loadTradeConfig call below runs a second time on the current tradeConfig.
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // Prefill order: the account extra from the caller, else empty for page 3, else the last
        // account saved by navigateAfterLogin.
        String account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_qq");
            }
        }
        accountInput.setText(account);
        // Places the cursor at the end of the trimmed text.
        accountInput.setSelection(accountInput.getText().toString().trim().length());

        // Minutes chosen earlier in the progress popup override the app-wide value; with nothing
        // saved, the current app value is shown unchanged.
        String ProgressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(ProgressTime)) {
            progressTimeText.setText(ProgressTime + "分钟");
            app.ProgressTimeQQ = ProgressTime;
        } else {
            progressTimeText.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Starts from the saved trade addresses and narrows them to the single entry containing
        // the selected address, if one matches.
        addressList = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Chooses the saved security method or, without one, the first config entry's code, then sets
     * up the captcha field. With more than one method the check button stays visible so the picker
     * can open. With exactly one, the button is hidden for code 0. Nothing happens when the config
     * lists no methods. A saved code that matches no entry still becomes authType, but the button
     * label is then left unchanged.
     */
    private void initAuthType() {
        if (authTypes.size() > 0) {
            int authtype = app.spUtils.getInt("auth_code_qq", -1);
            if (authtype == -1) {
                authtype = authTypes.get(0).code;
            }

            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == authtype) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                // Code 0 is the picture captcha: plain numeric input with the image visible; other
                // codes mask the input and clear it.
                if (authtype == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            } else {
                if (authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            }

            authType = authtype;
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        popupAnchorLayout.setOnClickListener(this);
        accountManageIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearAccountView.setOnClickListener(this);
    }

    // 保存当前登录时间
    private void saveLoginTime() {
        // A formatter is built on each call with the default locale; the stored string is compared
        // nowhere in this class.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Logger.error("当前时间：" + time);
        app.spUtils.putString("login_time_qq", "" + time);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Validation runs in order: account, password, then the captcha. Connecting waits on
            // the phone-state permission, and when it is missing onRequestPermissionsResult
            // (request 122) continues the connect.
            case R.id.btn_login_trade: {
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

                if (!checkAuthCode()) {
                    return;
                }
                //android6.0 获取imei
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addressList);
                }

            }
            break;
            case R.id.layout_loginqq_on: {
                progressPopup = new LoginSeekBarPopup(this, 0);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(popupAnchorLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    // The chosen minutes go both to the pref that initLogic reads on the next
                    // start and to the app field used for this session.
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String timeMinutes) {

                            progressTimeText.setText(timeMinutes + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", timeMinutes);
                            app.ProgressTimeQQ = timeMinutes;
                        }
                    });
                }
            }
            break;
            case R.id.tv_back: {// 返回
                setBackResult();
                finish();
            }
            break;
            // Request code 0; a result code 577 carrying account_qq_zjzh fills the account field
            // in onActivityResult.
            case R.id.iv_user: {
                Intent in = new Intent(GuangZhouLoginForQQActivity.this, AccountManageActivity.class);
                in.putExtra("from_which_page_account", 13);
                startActivityForResult(in, 0);
            }
            break;
            case R.id.iv_authCode: {//验证码点击刷新
                refreshAuthCode();
            }
            break;
            case R.id.iv_accType: {//账号类型
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // With one account type or none there is nothing to pick, so the click is ignored.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypePicker(accountTypes);
            }
            break;
            case R.id.bt_check: {//身份验证方式
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypePicker(authTypes);
            }
            break;
            case R.id.tv_clear: {
                accountInput.setText("");
            }
            break;
        }
    }

    /**
     * The trade config is fetched lazily and replaced by applyBrokerInfo after a broker change.
     * Both picker lists are cleared and rebuilt on each call, and the security methods are set up
     * only after their list is filled.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        String account = tradeConfig.getString("login", "账号类型", "");
        String authType = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + account);
        Logger.debug(TAG, "安全方式:" + authType);

        // In Java an empty config string still splits into one empty element, so accountTypes
        // always gets an entry 0 and the lookup of its code below has something to read.
        String[] netTypes = account.split("\\|");
        // 账号类型
        accountTypes.clear();
        authTypes.clear();
        if (netTypes.length > 0) {
            for (int i = 0; i < netTypes.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(netTypes[i], 1, ',');
                item.code = QuoteUtils.getIntField(netTypes[i], 2, ',');
                item.extra = QuoteUtils.getIntField(netTypes[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // The type saved by the account picker wins; -1 (nothing saved) falls back to the first
        // configured code.
        int lastType = app.spUtils.getInt("account_type_qq", -1);
        if (lastType == -1) {
            lastType = accountTypes.get(0).code;
        }
        if (lastType == 7) {
            accountTypeLabel.setText("账户类型(客户号)");
        } else {
            accountTypeLabel.setText("账户类型(资金账号)");
        }
        accountType = lastType;

        // 安全方式
        String[] authTypes = authType.split("\\|");
        // Security-method entries put the code in the third comma field and the extra value in the
        // second, the reverse of account-type entries.
        if (netTypes.length > 0) {
            for (int i = 0; i < authTypes.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(authTypes[i], 1, ',');
                item.code = QuoteUtils.getIntField(authTypes[i], 3, ',');
                item.extra = QuoteUtils.getIntField(authTypes[i], 2, ',');
                this.authTypes.put(i, item);
            }
        }
        initAuthType();
    }

    // 账户类型选择
    private void showAccountTypePicker(final SparseArray<AccountTypeItem> items) {
        int defaultSelect = 0;
        String[] typeItem = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                defaultSelect = i;
            }
            typeItem[i] = items.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(typeItem, defaultSelect, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int pos) {
                app.spUtils.putInt("account_type_qq", items.get(pos).code);
                accountType = items.get(pos).code;

                if (items.get(pos).code == 7) {
                    accountTypeLabel.setText("账户类型(客户号)");
                } else {
                    accountTypeLabel.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    // 帐户验证方式选择
    private void showAuthTypePicker(final SparseArray<AccountTypeItem> items) {
        int defaultSelect = 0;
        String[] typeItem = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authType) {
                defaultSelect = i;
            }
            typeItem[i] = items.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(typeItem, defaultSelect, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int pos) {
                app.spUtils.putInt("auth_code_qq", items.get(pos).code);
                authType = items.get(pos).code;

                if (items.get(pos).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(text);
            }
        });
        dialog.show();
    }


    /**
     * Builds the shared trade connection from the given addresses. A null connection means no
     * address was usable, so loading is cancelled. When already connected it logs in directly;
     * otherwise it connects, and the connect-success message in processMessage starts login.
     */
    private void connectTrade(List<String> list) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(list);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        } else {
            app.mTradeqqNet.setHandler(handler);
        }
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    // 发送登陆请求
    public void login(final String account, final String password, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * clientType and flag are fixed. The phone comes from the SMS verification step. The typed
     * auth code is only sent for authType 4; every other method sends an empty code. The request
     * is serialized to JSON into app.qqLoginInfo after it has been sent.
     */
    private void sendLoginRequest(String account, String password, int accountType, String token) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest req = new LoginRequest();
        req.accountType = accountType;
        req.clientType = 6;
        req.flag = 0;
        req.account = account;
        req.password = password;
        req.phone = app.spUtils.getString("phone");//手机号短信验证登录
        req.deviceId = token;
        req.macAddress = DeviceUtils.getMacAddress(this);
        req.imei = app.IMEI;
        req.imsi = app.IMSI;
        req.version = "V5.2.0.217(20191223-1)";
        req.fundAccount = app.yybCode;
        req.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {
            req.authType = authType;
            req.authCode = authCodeInput.getText().toString().trim();
        } else {
            req.authType = authType;
            req.authCode = "";
        }
        req.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(req);//发送登录信息到服务
        app.qqLoginInfo = new Gson().toJson(req);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 102:// 失败应答
                // Only string payloads are shown, and only when isSubHandError is false; the
                // captcha is refreshed whatever the payload.
                if (msg.obj instanceof String && !isSubHandError) {
                    String obj = (String) msg.obj;
                    // With qsdm 34, a machine-binding rejection switches the method to 1 and
                    // resends the login with the same account and password, keeping the loading
                    // indicator up.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34) {
                        if (obj.contains("您的账户已做过机器绑定")) {
                            Logger.error("您的账户已做过机器绑定");
                            authType = 1;
                            login(account, password, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    if (obj.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Skips the message while an error dialog is already on screen, so the two
                    // don't overlap.
                    if (errorDialog == null || !errorDialog.isShowing()) showMessage((String) msg.obj);
                }
                refreshAuthCode();

                // A failure reply with arg2 48 and arg1 36 still enters trading.
                if (msg.arg2 == 48 && msg.arg1 == 36) {
                    enterTrade();
                }
                break;
            case 204:// 网络异常
                dismissLoading();
                // Tells a server-side failure (network present) from a missing network; only the
                // first offers the server picker through the error dialog.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106://服务器网络断开
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 100:
                if (msg.arg1 == 0) {// 连接成功
                    // Fields are reread at connect time, and the captcha/auth field text is kept
                    // in newPassword, which enterTrade later stores as the auth code.
                    account = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    newPassword = authCodeInput.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {// 登录成功
                    dismissLoading();
                    // An error text containing 0x3024 sends sendPacket2 with the account and
                    // password instead of entering trading.
                    if (!TextUtils.isEmpty(mobileApp.qqAccountInfo.basicInfo.errorMessage)
                            && mobileApp.qqAccountInfo.basicInfo.errorMessage.contains("0x3024")) {
                        mobileApp.mTradeqqNet.sendPacket2(account, password);
                    } else {
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.qqAccountInfo.basicInfo.authCode = newPassword;
                    mobileApp.isTradeLogin = true;
                    navigateAfterLogin();
                    //保存当前登陆时间
                    saveLoginTime();
                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 2 && msg.obj instanceof RecordTable2) {
                    // 需要显示确认书
                    showAccountInfoDialog((RecordTable2) msg.obj);
                }
                break;
        }
    }

    /**
     * For each row, table.getTailInt(i) is called and the string field 559 is then appended as one
     * line. No rows give empty text and go straight to the risk notice. Confirming sends state "1"
     * and then shows the risk notice; cancelling only shows a toast.
     */
    private void showAccountInfoDialog(RecordTable2 table) {
        int count = table.size();

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < count; i++) {
            table.getTailInt(i);
            String id = table.getString(559);
            table.getInt(1820);
            builder.append(id);
            builder.append("\n");
        }
        if (TextUtils.isEmpty(builder.toString())) {
            showRiskDialog();
        } else {
            MultipleContentDialogFragment.newInstance("确认书", builder.toString(), new IClickCallBack() {
                @Override
                public void onClickOk() {
                    sendConfirmation("1");

                    showRiskDialog();
                }

                @Override
                public void onClickCancel() {
                    Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                }
            }).show(getSupportFragmentManager(), "");
        }
    }

    // 风险提示
    private void showRiskDialog() {
        String content = mobileApp.qqAccountInfo.basicInfo.sdxContent;
        String button = mobileApp.qqAccountInfo.basicInfo.dialogButton;

        if (!TextUtils.isEmpty(content)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", content);
            args.putString("dialog_button", button);

            SDXFragmentDialog df = SDXFragmentDialog.newInstance(args);
            df.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    if ("2".equals(item.value)) {
                        enterTrade();
                    }
                }
            });
            df.show(getSupportFragmentManager(), "");
        } else {
            enterTrade();
        }
    }

    /**
     * Copies the login choices into the shared account info and writes an empty value under
     * ACCOUNT plus the account. When needModifyPwd is "1", a password change comes first, and its
     * success reply (100 with arg1 25) completes the login.
     */
    private void enterTrade() {
        mobileApp.qqAccountInfo.basicInfo.authType = authType;
        mobileApp.qqAccountInfo.basicInfo.accountType = accountType;
        mobileApp.qqAccountInfo.basicInfo.tradePassword = password;
        mobileApp.qqAccountInfo.basicInfo.authCode = newPassword;
        mobileApp.spUtils.putString("ACCOUNT" + account, "");

        // 判断强制修改密码
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            navigateAfterLogin();
            //保存当前登陆时间
            saveLoginTime();
            finish();
        }
    }

    /**
     * The dialog's choice callback passes the inflated view on for validation; the password fields
     * are read from that view, not from the activity layout.
     */
    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int pos) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Fields are trimmed and checked in order, stopping at the first empty one or at a new/confirm
     * mismatch with a toast. newPassword is set before sending, so the success reply can store it
     * as the auth code.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        newPassword = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    // 确认书确认
    private void sendConfirmation(String state) {
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest dataSet = new AccountRequest();
        dataSet.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        dataSet.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        dataSet.market = state;
        mobileApp.mTradeqqNet.sendConfirmation(dataSet);
    }

    // 发送修改密码命令
    private void sendModifyPwd(String password, String newPassword, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = password;// old password;
        item.value = newPassword;// new password;
        item.kind = pwdType;
        app.mTradeqqNet.changePassword(item);
    }

    // 页面跳转
    private void navigateAfterLogin() {
        app.spUtils.putString("account_qq", account);
        removeOldAccountRecord();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mobileApp.mTradeqqNet.startHeartbeat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 7) {
            startActivity(new Intent(GuangZhouLoginForQQActivity.this, QueryHistoryOrderActivity.class));
        } else if (fromWhichPage == 5) {
            startActivity(new Intent(GuangZhouLoginForQQActivity.this, LockUnlockActivity.class));
        } else if (fromWhichPage == 8) {//行权
            startActivity(new Intent(GuangZhouLoginForQQActivity.this, ExerciseActivity.class));
        } else if (fromWhichPage == 6) {//银期转账
            startActivity(new Intent(GuangZhouLoginForQQActivity.this, BankTransferActivity.class));
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 12) {
            setResult(986);
        } else if (fromWhichPage == 13) {
            // 跳转到交易页面
            Intent intent = new Intent(GuangZhouLoginForQQActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromWhichPage == 15) {
            setResult(985);
        } else if (fromWhichPage == 19) {
            Intent intent = getIntent();
            intent.setClass(GuangZhouLoginForQQActivity.this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 10) {
            //涨跌分布
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    // 设置回退结果
    private void setBackResult() {
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    // 移除旧的账号记录
    private void removeOldAccountRecord() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            GroupInfo info = AccountStore.load(gson, dataStore, "QQ_Account" + i);
            if (info != null) {
                if (TextUtils.equals(AccountStore.load(gson, dataStore, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(dataStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    // 保存账号记录
    private void saveAccountRecord() {
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = account;
        groupInfo.code = "";
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String name = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = name;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, dataStore, "QQ_Account" + app.COUNTQQ);
    }

    // 账号输入框有内容时显示清除按钮
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button shows for any non-empty text, including spaces only.
            if (s.length() > 0) {
                clearAccountView.setVisibility(View.VISIBLE);
            } else {
                clearAccountView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Request 1 is the SMS-verification page, and cancelling it closes this screen. Result 577
     * comes from the account manager and is expected to carry data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountInput.setText(data.getStringExtra("account_qq_zjzh"));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    // 刷新验证码
    private void refreshAuthCode() {
        authCodeText = captchaGenerator.randomDigits(4);
        Drawable drawable = captchaGenerator.createCaptcha(authCodeText);
        authCodeIcon.setBackgroundDrawable(drawable);
        BitmapDrawable bd = captchaGenerator.createCaptcha(authCodeText);
        Bitmap bm = bd.getBitmap();
        bm.recycle();// 销毁bitmap
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(authCodeText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    // 检查验证码
    private boolean checkAuthCode() {
        if (authType != 0) {// 非图形验证码方式无需校验
            return true;
        }
        String inputCode = authCodeInput.getText().toString().trim();
        if (authCodeSwitch == 1) {
            if (inputCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCodeText.equals(inputCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addressList);
                } else {
                    // 没有获得授权
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
            }
            return;
        }
    }

    /**
     * Only acts when qsdm is 0: a saved nonzero broker code is applied, otherwise a prompt is
     * shown. Tapping the account row opens the broker selector while no broker is set or isGpLogin
     * is false.
     */
    public void initBrokerInfo() {
        if (iniConfig.getInt("login", "qsdm", -1) == 0) {
            // 获取已选择的券商信息
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                applyBrokerInfo(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            // 添加点击事件
            findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
            }
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread. The broker is applied first and then saved, so initBrokerInfo
     * restores it on the next start; a null broker is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if (info == null) return;

        applyBrokerInfo(info);// 切换券商信息

        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    // 应用券商配置信息
    private void applyBrokerInfo(PairBean info) {
        brokerNameText.setText(info.name);
        app.mBrokersInfo = info;// 更新全局变量;
        String idName = "appicon_" + info.code;
        int imgid = getResources().getIdentifier(idName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgid);
        if (imgid == 0) {
            imgid = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgid);
        List<String> addrList = new ArrayList<>();
        Set<String> hashSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' characters bounds the addr1..addrN keys tried, and the loop stops
            // at the first empty key. An entry is kept when it contains the broker name but not
            // the stock marker, and the text before its first '|' is the address.
            int countAddrList = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= countAddrList; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {// 空行
                    break;
                }
                if ((serveraddr.contains(info.name)) && (!serveraddr.contains("股票"))) {
                    Logger.debug(TAG, "serveraddr:" + serveraddr);
                    String addr = serveraddr.split("\\|")[0];
                    hashSet.add(addr);
                }
            }
        }

        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String localAddrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);

        int countLocalAddrList = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= countLocalAddrList; i++) {
            String serveraddr = QuoteUtils.getKeyValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serveraddr)) {// 空行
                break;
            }
            if ((serveraddr.contains(info.name)) && (!serveraddr.contains("股票"))) {
                Logger.debug(TAG, "localaddr:" + serveraddr);
                String addr = serveraddr.split("\\|")[0];
                hashSet.add(addr);
            }
        }

        // The HashSet removes duplicates across both sources, but its iteration order is not the
        // order the addresses were read in.
        addrList.addAll(hashSet);
        for (String string : addrList) {
            Logger.debug(TAG, "Final addr--->" + string);
        }
        app.spUtils.putList(addrList, "addr_trade_qq");
        addressList = filterAddresses(addrList, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * The -2 sentinel makes the first search start at index 0. Example: "a|b|c" with "|" finds
     * indexes 1 and 3, then -1, and returns 2.
     */
    private int countOccurrences(String str, String search) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(search, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    // 错误提示对话框
    private void showErrorDialog(String info) {
        if (addressDialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(this, "提示", info, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressPicker();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.error(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Each entry is labelled by its second '|' field, and the one equal to the current connection
     * address is marked and preselected. An empty saved list returns before the flag is set.
     * Picking an entry reconnects using that one address only.
     */
    private void showAddressPicker() {
        List<String> addrList = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addrList == null || addrList.size() < 1) return;
        List<String> addrArray = new ArrayList<>();
        int selectIndex = 0;
        int i = 0;
        for (String addr : addrList) {
            String tips = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddress)) {
                tips += " (当前连接服务器)";
                selectIndex = i;
            }
            addrArray.add(tips);
            i++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this);
        singleChoiceDialog.setTitle("选择交易服务器");
        singleChoiceDialog.setItems(addrArray, selectIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String text, int pos) {
                List<String> addr = new ArrayList<>();
                addr.add(addrList.get(pos));
                Logger.debug("address==选择==>" + addr.get(0));
                connectTrade(addr);
                addressDialogShowing = false;
            }
        });
        singleChoiceDialog.show();
    }

    // 取第一个包含指定内容的地址，没有时返回全部地址
    private List<String> filterAddresses(List<String> addrList, String filterStr) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(filterStr)) {
            for (String addr : addrList) {
                if (addr.contains(filterStr)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) return addrList;
        else return result;
    }
}
