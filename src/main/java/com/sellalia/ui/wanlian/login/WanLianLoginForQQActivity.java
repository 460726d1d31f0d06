/*
 * Drives a trade-login screen: it checks the entered account, password and optional captcha,
 * connects to a trade server picked from broker address lists, and sends a login request that
 * carries device identifiers. Server replies arrive as Messages in processMessage, which moves the
 * flow on. A successful connection triggers the login request. A successful login may pass through
 * account-hint and risk dialogs, a forced passcode change or a question, answer and paper query
 * chain before navigateAfterLogin picks the next screen from from_which_page. Choosing a broker
 * rebuilds the address list and reloads the trade config that defines the account-type and
 * verification-type options. Fields and the application singleton app carry the state between
 * these steps.
 */
package com.sellalia.ui.wanlian.login;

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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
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
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * QQ接口交易登录
 */
public class WanLianLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WanLianLoginForQQActivity";
    /**
     * Preference store passed to AccountStore when the numbered account records are loaded,
     * removed and saved.
     */
    public SpUtils accountStore;
    protected QlMobileApp app;
    private TextView tv_title;
    private TextView tv_back;
    private EditText et_user;
    private EditText et_pwd;
    private TextView tv_type;
    private Button btn_login;
    private LinearLayout layout_loginQq_on;
    private TextView tv_loginqq_minute;
    private TextView tv_qs;
    private ImageView iv_qsicon;
    private String account;
    private String password;
    private LoginSeekBarPopup popup;
    /**
     * Caller code read from the from_which_page extra in initView. navigateAfterLogin and
     * handleBack branch on it, and -1 means no extra was given.
     */
    private int fromWhichPage = -1;
    private ImageView iv_user;
    private EditText et_authCode;
    private ImageView iv_authCode;
    private RelativeLayout rl_login_authcode;
    /**
     * Four random digits from the last refreshAuthCodeImage call. checkAuthCode compares the typed
     * value against this exact string.
     */
    private String authCode;
    private Button btn_check;
    /**
     * Code of the selected account-type option. It is taken from preferences or the first config
     * entry, and sendLoginRequest sends it unchanged.
     */
    private int accountType;
    /**
     * Code of the selected verification type. 0 means the locally drawn image captcha checked by
     * checkAuthCode, and 4 means the typed code is sent in the login request. processMessage
     * forces it to 1 on a machine-binding error.
     */
    private int auth_code_type;
    private IniFile tradeCfg = null;
    /**
     * Addresses handed to connectTradeServer on login. They are already narrowed by filterAddrList
     * to the saved selection when one matches.
     */
    private List<String> tradeAddrList;
    /**
     * Set from the LoginAuthCode/authcode config key. Only the value 1 shows the captcha row and
     * turns on the local captcha check.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * Options parsed from the trade config, keyed by position 0..n-1. This lets the dialogs map a
     * chosen list index straight back to an option.
     */
    private SparseArray<AccountTypeOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeOption> authCodeTypes = new SparseArray<>();
    private DialogUtils errorDialog;
    /**
     * True while the server-address chooser is open. showErrorDialog returns early during that
     * time so a failure dialog does not stack on the chooser.
     */
    private boolean addrSelecting;
    /**
     * Questions from the reply handled at arg1 36. Answers from the next reply are attached to
     * them by code, and the list is then passed to RiskCheckActivity.
     */
    private List<ServerInfo> questionList = new ArrayList<>();
    /**
     * Single-character paper index cut from the risk URL. It is reused for each of the three
     * queries in the question chain.
     */
    private String protocolIndex;
    private TextView tv_clear;
    /**
     * Verification value kept so it can be copied into the account info once the login succeeds.
     * After a passcode change it holds the new passcode instead.
     */
    private String authCodeInput;
    public Gson gson = new Gson();

    /**
     * Sets FLAG_SECURE on the window when the app config says screenshots must be blocked on
     * password pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        // When SMS verification is on but no phone number has been saved, AuthCodeActivity is
        // opened with request code 1. If it is cancelled, onActivityResult closes this screen.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(QlMobileApp.getInstance().spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }

        // The layout is set here because initLayout is empty. app is assigned here, and initView
        // reads app.spUtils, so it depends on this assignment.
        setContentView(R.layout.ql_activity_login_qq);
        app = QlMobileApp.getInstance();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        // Reads the caller code and the captcha switch before any views are used. initLogic and
        // the click handlers rely on both.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_back = (TextView) findViewById(R.id.tv_back);

        tv_qs = (TextView) findViewById(R.id.tv_qs);
        iv_qsicon = (ImageView) findViewById(R.id.iv_qsicon);
        et_user = (EditText) findViewById(R.id.et_user);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        tv_type = (TextView) findViewById(R.id.tv_type);
        btn_login = (Button) findViewById(R.id.btn_login_trade);
        layout_loginQq_on = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        tv_loginqq_minute = (TextView) findViewById(R.id.tv_loginqq_minute);
        iv_user = (ImageView) findViewById(R.id.iv_user);
        et_authCode = (EditText) findViewById(R.id.et_authCode);
        iv_authCode = (ImageView) findViewById(R.id.iv_authCode);
        rl_login_authcode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        tv_clear = (TextView) findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(this);
        // Restores the count of saved account records. deleteOldAccountRecord scans slots 0
        // through this count.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btn_check = (Button) findViewById(R.id.bt_check);
        et_user.addTextChangedListener(userTextWatcher);
    }

    @Override
    protected void initLogic() {
        // The broker is applied first because applyBroker resets and reloads the trade config.
        // loadTradeConfig then builds the option lists from the current config.
        initBrokerInfo();
        loadTradeConfig();
        tv_title.setText(R.string.ql_option_trade_login);
        // Prefill order is the explicit extra, then an empty field when the caller code is 3, then
        // the last account saved under account_qq.
        String defaultUser = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(defaultUser)) {
            if (fromWhichPage == 3) {
                defaultUser = "";
            } else {
                defaultUser = app.spUtils.getString("account_qq");
            }
        }
        et_user.setText(defaultUser);
        et_user.setSelection(et_user.getText().toString().trim().length());
        // The saved minute value wins over the in-memory default and is copied back to
        // app.ProgressTimeQQ, so both stay in step.
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            tv_loginqq_minute.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            tv_loginqq_minute.setText(app.ProgressTimeQQ + "分钟");
        }
        //判断是否需要显示验证码
        if (authCodeSwitch == 1) {
            rl_login_authcode.setVisibility(View.VISIBLE);
            refreshAuthCodeImage();
        } else {
            rl_login_authcode.setVisibility(View.GONE);
        }

        // If the saved server selection is a substring of one stored address, login uses only that
        // address. Otherwise all stored addresses are used.
        tradeAddrList = filterAddrList(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Sets up the verification widgets from authCodeTypes and stores the chosen code in
     * auth_code_type. The saved auth_code_qq value is used, falling back to the first option. With
     * one option, code 0 shows the image captcha and any other code shows the type button. With
     * several options, the button shows the label whose code matches, and the code picks image or
     * passcode input. Nothing happens when no options were parsed.
     */
    private void refreshAuthCodeType() {
        if (authCodeTypes.size() > 0) {
            int codeType = app.spUtils.getInt("auth_code_qq", -1);
            if (codeType == -1) {
                codeType = authCodeTypes.get(0).code;
            }
            // With a single option the saved preference is ignored for the widgets, which follow
            // only that option's code. auth_code_type still gets the value chosen above.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btn_check.setVisibility(View.GONE);
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    btn_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请口令验证码");
                    et_authCode.setText("");
                    btn_check.setText(authCodeTypes.get(0).label);
                }
            } else {
                // If no option matches the saved code, the button keeps its old text, but the
                // widgets below still follow the saved code.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == codeType) {
                        btn_check.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (codeType == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    iv_authCode.setVisibility(View.VISIBLE);
                    btn_check.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    btn_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
            }
            auth_code_type = codeType;
        }
    }

    @Override
    protected void initListeners() {
        tv_back.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        layout_loginQq_on.setOnClickListener(this);
        iv_user.setOnClickListener(this);
        iv_authCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btn_check.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    /**
     * Saves the current local time as yyyy-MM-dd HH:mm:ss under login_time_qq. It is called only
     * once a login has been completed.
     */
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String sDateTime = formatter.format(curDate);
        Logger.warn("当前时间：" + sDateTime);
        //保存登录时间
        app.spUtils.putString("login_time_qq", sDateTime + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Login starts only after non-empty account and password and a passing captcha
                // check. Each failed check shows a message and stops without any network call.
                account = et_user.getText().toString().trim();
                password = et_pwd.getText().toString().trim();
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
                // Without READ_PHONE_STATE, permission is requested with code 122.
                // onRequestPermissionsResult then connects whether or not it is granted. With the
                // permission, IMEI and IMSI are read before connecting.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddrList);
                }
                break;
            case R.id.layout_loginqq_on:         //设置分钟数弹出框
                // A new popup is built on every click. The confirm callback saves the chosen
                // minutes to ProgressTimeQQ_progress and app.ProgressTimeQQ, which initLogic
                // restores on the next launch.
                popup = new LoginSeekBarPopup(this, 0);
                popup.setAnimationStyle(R.style.PopupAnimation);
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    popup.showAtLocation(layout_loginQq_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popup.isShowing();
                    popup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String text) {
                            tv_loginqq_minute.setText(text + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress",
                                    text);
                            app.ProgressTimeQQ = text;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // handleBack sets the cancel result for callers that wait for one before the
                // screen closes.
                handleBack();
                finish();
                break;
            case R.id.iv_user:    //点击用户头像，跳账户管理页面，选择
                // Opens account management with request code 0. A result code of 577 brings back a
                // chosen account name that fills the account field.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCodeImage();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // With zero or one option there is nothing to choose, so the dialogs are skipped.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:   //切换验证码类型
                if (authCodeTypes.size() <= 1) return;
                showAuthCodeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                et_user.setText("");
                break;
        }
    }

    /**
     * Shows the clear button only while the account field has text, so it is hidden again after
     * tv_clear empties the field.
     */
    TextWatcher userTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                tv_clear.setVisibility(View.VISIBLE);
            } else {
                tv_clear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Reads the login section of the trade config and rebuilds both option lists. Entries are
     * separated by '|' and each holds comma-separated fields. Account types take label, code and
     * subCode from field positions 1, 2 and 3, while verification types take the code from
     * position 3 and subCode from position 2. The config is fetched only if none is cached, so
     * applyBroker assigns a fresh one before calling this. The config version is also copied to
     * app.fileVersion for the login request.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        String accountTypeCode = tradeCfg.getString("login", "账号类型", "");
        String authCode = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accountTypeCode);
        Logger.debug(TAG, "安全方式:" + authCode);

        //生成账号类型下拉框
        String[] types = accountTypeCode.split("\\|");
        authCodeTypes.clear();
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountTypeOption option = new AccountTypeOption();
                option.label = QuoteUtils.getField(types[i], 1, ',');
                option.code = QuoteUtils.getIntField(types[i], 2, ',');
                option.subCode = QuoteUtils.getIntField(types[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // Code 7 gets the customer-number label and any other code gets the fund-account label.
        // showAccountTypeDialog uses the same rule.
        int tp = app.spUtils.getInt("account_type_qq", -1);
        if (tp == -1) {
            tp = accountTypes.get(0).code;
        }
        if (tp == 7) {
            tv_type.setText("账户类型(客户号)");
        } else {
            tv_type.setText("账户类型(资金账号)");
        }
        accountType = tp;

        //生成验证码类型下拉框
        String[] auths = authCode.split("\\|");
        if (types.length > 0) {
            for (int i = 0; i < auths.length; i++) {
                AccountTypeOption option = new AccountTypeOption();
                option.label = QuoteUtils.getField(auths[i], 1, ',');
                option.code = QuoteUtils.getIntField(auths[i], 3, ',');
                option.subCode = QuoteUtils.getIntField(auths[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }
        // The verification widgets can only be set up after authCodeTypes has been refilled, so
        // this call comes last.
        refreshAuthCodeType();
    }

    /**
     * Preselects the option whose code equals accountType, or the last such option if codes
     * repeat, or index 0 if none match. The choice is saved to account_type_qq so the next load of
     * the config starts from it.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeOption> options) {
        final String[] types = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                selected = i;
            }
            types[i] = options.get(i).label;
        }
        MultiChoiceDialog mcd = new MultiChoiceDialog(this);

        mcd.setItems(types, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String selectItem, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    tv_type.setText("账户类型(客户号)");
                } else {
                    tv_type.setText("账户类型(资金账号)");
                }
            }
        });
        mcd.show();
    }

    /**
     * Works like showAccountTypeDialog for verification types and saves the choice to
     * auth_code_qq. Choosing code 0 draws a new captcha image, and any other code clears the field
     * and masks it as a numeric password.
     */
    private void showAuthCodeDialog(final SparseArray<AccountTypeOption> options) {
        final String[] types = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == auth_code_type) {
                selected = i;
            }
            types[i] = options.get(i).label;
        }
        MultiChoiceDialog mcd = new MultiChoiceDialog(this);

        mcd.setItems(types, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String selectItem, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                auth_code_type = options.get(position).code;
                if (options.get(position).code == 0) {
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_authCode.setHint("请输入验证码");
                    refreshAuthCodeImage();
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
                btn_check.setText(selectItem);
            }
        });
        mcd.show();
    }

    /**
     * 链接交易服务器
     *
     * @param addrList
     */
    private void connectTradeServer(List<String> addrList) {
        // Clears addrSelecting so a later failure can show the error dialog again. Builds the
        // connection from addrList and stops with a toast if none could be made. The handler is
        // set before connecting so that replies reach processMessage. When not connected,
        // connect() is called and the reply handled at code 100 with arg1 0 sends the login. When
        // already connected, the net object's own loginTrade is called with a fixed string.
        addrSelecting = false;
        showLoading("登录中，请稍侯...");

        app.initQqTradeNet(addrList);

        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        //设置回调
        app.mTradeqqNet.setHandler(handler);

        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());

        if (!app.mTradeqqNet.isConnected()) { //先连接服务器
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 登录交易
     *
     */
    public void loginTrade(final String account, final String password, final int accountType) {
        //解析设备号
        AddressResolver.DeviceIdCallback callback = new AddressResolver.DeviceIdCallback() {
            // The device id comes from an async resolve. If it fails, the local DeviceUtils id is
            // used, so the request is sent in both cases.
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accountType, DeviceUtils.getDeviceId());
            }
        };
        AddressResolver.resolve(callback);
    }

    /**
     * Builds the login request from the arguments, stored preferences and device data, then sends
     * it. Only verification type 4 sends the typed code, and every other type sends an empty code
     * but still sends the type. The finished request is saved as JSON in app.qqLoginInfo after
     * sending.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = accountType;
        request.clientType = 6;
        request.flag = 0;
        request.account = account;
        request.password = password;
        request.phone = app.spUtils.getString("phone");
        request.deviceId = deviceId;
        request.macAddress = DeviceUtils.getMacAddress(this);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        //带authCodeType
        if (auth_code_type == 4) {
            request.authType = auth_code_type;
            request.authCode = et_authCode.getText().toString().trim();
        } else {
            request.authType = auth_code_type;
            request.authCode = "";
        }

        request.fileVersion = app.fileVersion;

        app.mTradeqqNet.sendAccountRequest(request);

        app.qqLoginInfo = new Gson().toJson(request);
    }

    /**
     * Handles network replies by what and arg1. Code 100 carries the steps of a successful
     * exchange. Codes 102, 106 and 204 are error paths, and each ends by drawing a new captcha
     * unless it returns early.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {// 连接成功
                    // Fields are read again at connect time, so a reconnect from the address
                    // chooser uses what is in the form at that moment.
                    account = et_user.getText().toString().trim();
                    password = et_pwd.getText().toString().trim();
                    authCodeInput = et_authCode.getText().toString().trim();
                    loginTrade(account, password, accountType);
                } else if (msg.arg1 == 1) {// 登陆交易
                    dismissLoading();
                    // Copies the login choices and entered secrets into the shared account info.
                    // The risk and question requests below read tradePassword from there.
                    app.qqAccountInfo.basicInfo.authType = auth_code_type;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCodeInput;
                    app.spUtils.putString("ACCOUNT" + account, "");

                    // When this feature is on, a non-empty account hint is shown first and its
                    // button leads to the risk dialog. Otherwise the login completes at once.
                    if (app.qqSdxEnable) {
                        String accounthint = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accounthint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accounthint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dlg = SDXFragmentDialog.newInstance(args);
                            dlg.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    dlg.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dlg.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        onLoginSucceeded();
                    }
                } else if (msg.arg1 == 36) {//-----------------取得试题信息成功
                    Logger.warn(TAG, "handlerRecvMsg: 取得试题信息成功");
                    // Rebuilds questionList from the table, numbering titles from 1 in row order.
                    // It then asks for the answers for the same paper index.
                    RecordTable2 m_recordTable = (RecordTable2) msg.obj;
                    questionList.clear();
                    int count = m_recordTable.size();
                    int record;
                    for (record = 0; record < count; record++) {
                        m_recordTable.getTailInt(record);
                        int no = m_recordTable.getInt(682);
                        String info = m_recordTable.getString(685);
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = no;
                        serverInfo.sortOrder = record + 1;
                        serverInfo.title = serverInfo.sortOrder + "、" + info;
                        questionList.add(serverInfo);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {//------------------------取得答案成功
                    Logger.warn(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 m_recordTable = (RecordTable2) msg.obj;
                    int count = m_recordTable.size();
                    for (int i = 0; i < count; i++) {
                        m_recordTable.getTailInt(i);
                        String title = m_recordTable.getString(687);
                        int code = m_recordTable.getInt(682);
                        // Answer rows whose code matches no question are dropped. The paper
                        // request follows once every row has been handled.
                        ServerInfo serverInfo = ServerInfo.findByCode(code, questionList);
                        if (serverInfo != null) {
                            serverInfo.labels.add(title);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {//--------------------取卷成功
                    Logger.warn(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 m_recordTable = (RecordTable2) msg.obj;
                    String m_paperTitle = m_recordTable.getString(693);
                    try {
                        //--开始答题
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", m_paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCodeInput;
                    app.isTradeLogin = true;
                    navigateAfterLogin();
                    saveLoginTime();
                    finish();
                }
                break;
            case 102:
                // Error text is handled only when it is a String and isSubHandError is not set.
                // The captcha is still refreshed afterwards.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorMsg = (String) msg.obj;
                    // With broker code 34 in the ini and a machine-binding message, the login is
                    // retried once more with verification type 1. Loading stays visible and the
                    // captcha is not refreshed because of the early return.
                    if ((iniConfig.getInt("login", "qsdm", 0) == 34)
                            && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.warn("您的账户已做过机器绑定");
                        auth_code_type = 1;
                        loginTrade(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A plain message is not shown while the server-failure dialog is up, so the
                    // two do not overlap.
                    if (errorDialog == null || !errorDialog.isShowing())
                        showMessage((String) msg.obj);
                }
                refreshAuthCodeImage();
                break;
            case 106:
                // Any reply with this code marks the user as not logged in. arg1 1 opens the
                // failure dialog with server switching, and other values show the String payload
                // as a toast.
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCodeImage();
                break;
            case 204://交易服务器连不上
                dismissLoading();
                // The failure dialog, which lets the user switch servers, is shown only when the
                // device has a network. Without one a network toast is shown instead.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(WanLianLoginForQQActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCodeImage();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the server's risk text with its buttons, or completes the login when there is no text.
     * The result depends on riskMode and the pressed button's value. In mode empty or 0, value 0
     * stays on the screen and anything else completes. In mode 1, 0 stays, 1 or 2 completes, and 3
     * or 4 opens the risk URL. In mode 2, 0 or 1 or 2 sends the choice when signResult is 1, 1 or
     * 2 completes, and 3 or 4 opens the URL.
     */
    private void showRiskDialog() {
        String riskHint = app.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskHint)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskHint);
            args.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dlg = SDXFragmentDialog.newInstance(args);
            String riskMode = app.qqAccountInfo.basicInfo.riskMode;
            dlg.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dlg.dismiss();
                    if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        }
                        onLoginSucceeded();
                    }
                    if ("1".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        }
                        if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            onLoginSucceeded();
                        }
                        if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String riskUrl = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                // A URL starting with http opens in the system viewer. Any other
                                // value must have at least two comma-separated fields, and the
                                // first character of the second field becomes protocolIndex, so
                                // "a,5x" gives "5". That index starts the question, answer and
                                // paper chain.
                                if (riskUrl.toLowerCase().startsWith("http") ||
                                        riskUrl.toLowerCase().startsWith("https")) {//网页链接
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri contentUrl = Uri.parse(riskUrl);
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                } else {
                                    String[] strArray = riskUrl.split(",");
                                    protocolIndex = strArray[1].substring(0, 1);//[1]代表试卷编号
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // After completing in mode empty or 0, execution reaches here, but neither
                    // mode check below matches, so no second action runs.
                    String signResult = app.qqAccountInfo.basicInfo.signResult;
                    if ("2".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            if ("1".equals(signResult)) {
                                sendRiskChoice(buttonItem.value);
                            }
                        }
                        if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(signResult)) {
                                sendRiskChoice(buttonItem.value);
                                onLoginSucceeded();
                            } else {
                                onLoginSucceeded();
                            }
                        }
                        if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String riskUrl = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") ||
                                        riskUrl.toLowerCase().startsWith("https")) {//网页链接
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri contentUrl = Uri.parse(riskUrl);
                                    intent.setData(contentUrl);
                                    startActivity(intent);
                                } else {
                                    String[] strArray = riskUrl.split(",");
                                    protocolIndex = strArray[1].substring(0, 1);//[1]代表试卷编号
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dlg.show(getSupportFragmentManager(), "riskInfo");
        } else {
            onLoginSucceeded();
        }
    }

    /**
     * A server flag of "1" forces a passcode change first, and the login then completes through
     * the arg1 25 reply. Otherwise the user is marked logged in, routed, the time is saved and the
     * screen closes.
     */
    private void onLoginSucceeded() {
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            navigateAfterLogin();
            saveLoginTime();
            finish();
        }
    }

    /**
     * The dialog's confirm callback runs the validation in modfiyPwd against the inflated view.
     * Nothing is sent until that validation passes.
     */
    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dlg = new MultiChoiceDialog(this);
        dlg.setTitle("修改口令");
        dlg.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int index) {
                modfiyPwd(view);
            }
        });
        dlg.show();
    }

    //修改初始密码
    public void modfiyPwd(View view) {
        // Requires non-empty old, new and confirm values and new equal to confirm, showing a toast
        // and stopping at the first failure. The new value is kept in authCodeInput so the arg1 25
        // reply can store it, then it is sent with kind 4.
        final EditText etOldPwd = view.findViewById(R.id.et_pwd);
        final EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        final EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);

        String oldPwd = etOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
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
        authCodeInput = newPwd;
        sendPasswordChange(oldPwd, newPwd, 4);
    }

    /**
     * 发送风险级别及信息
     *
     * @param choice
     */
    private void sendRiskChoice(String choice) {
        // Sends the pressed risk button value in the market field, with the account id and trade
        // password from the shared account info. The handler is re-registered so that replies
        // reach this screen.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = app.qqAccountInfo.basicInfo.accountId;
        item.name = app.qqAccountInfo.basicInfo.tradePassword;
        item.market = choice;
        app.mTradeqqNet.sendConfirmation(item);
    }

    /**
     * 取试题信息
     *
     * @param protocolIndex
     */
    private void requestQuestions(String protocolIndex) {
        // First step of the chain. Its reply at arg1 36 fills questionList and calls
        // requestAnswers with the same index.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = app.qqAccountInfo.basicInfo.accountId;
        item.name = app.qqAccountInfo.basicInfo.tradePassword;
        item.value = protocolIndex;
        app.mTradeqqNet.queryQuestions(item);
    }

    /**
     * 取答案
     */
    private void requestAnswers(String index) {
        // Second step. Its reply at arg1 37 attaches answer labels and calls requestPaper.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = app.qqAccountInfo.basicInfo.accountId;
        item.name = app.qqAccountInfo.basicInfo.tradePassword;
        item.value = index;
        app.mTradeqqNet.queryAnswers(item);
    }

    /**
     * 取试卷
     */
    private void requestPaper(String index) {
        // Last step. Its reply at arg1 39 opens RiskCheckActivity with the paper title, the index
        // and questionList.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = app.qqAccountInfo.basicInfo.accountId;
        item.name = app.qqAccountInfo.basicInfo.tradePassword;
        item.value = index;
        app.mTradeqqNet.queryPaper(item);
    }

    /**
     * Sends the old and new values plus the auth kind, using the logged-in account id and trade
     * password. A successful change comes back as arg1 25.
     */
    private void sendPasswordChange(String oldPwd, String newPwd, int authType) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = oldPwd;
        item.value = newPwd;
        item.kind = authType;
        app.mTradeqqNet.changePassword(item);
    }

    /**
     * The heartbeat is started on its own thread. Then the account is saved as the last used one,
     * its stored record is refreshed, and the caller code decides the next step. Codes 2 and 9
     * return RESULT_OK, 12 and 15 return the custom codes 986 and 985, and 19 and 10 forward the
     * incoming intent with its extras to a new screen. The other listed codes open their screen,
     * and code 3 only closes this one.
     */
    private void navigateAfterLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Logger.info(TAG, "run: 开始发送心跳");
            }
        }).start();

        app.spUtils.putString("account_qq", account);

        deleteOldAccountRecord();
        if (fromWhichPage == 2) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromWhichPage == 5) {//锁定解锁
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 8) {//行权
            Intent intent = new Intent(this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 6) {//银期转账
            Intent intent = new Intent(this, BankTransferActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 9) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 12) {
            setResult(986);
        } else if (fromWhichPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromWhichPage == 15) {
            setResult(985);
        } else if (fromWhichPage == 19) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 20) {
            // Code 20 opens this same login screen again with the same caller code until isGpLogin
            // is set, and only then the combination screen.
            if (!app.isGpLogin) {
                Intent intent = new Intent(this, WanLianLoginForQQActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        }
    }

    /**
     * Only callers 2 and 9 expect a result, so only they get RESULT_CANCELED. Other callers get no
     * result set here.
     */
    private void handleBack() {
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Scans slots QQ_Account0 to QQ_Account{COUNTQQ} and removes the first record whose name
     * equals the account. saveAccountRecord then writes a new record at the next slot, and the
     * raised count is saved. For example, with count 2 and the account in slot 1, slot 1 is
     * removed, the record goes to slot 3 and 3 is stored.
     */
    private void deleteOldAccountRecord() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(
                        AccountStore.load(gson, accountStore, "QQ_Account" + i).name,
                        account)) {
                    AccountStore
                            .remove(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountRecord();
        app.spUtils.putInt(
                "QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Increments COUNTQQ before saving, so the new record takes the slot after the previous
     * highest. It stores the account name and one item per shareholder name.
     */
    private void saveAccountRecord() {
        app.COUNTQQ++;
        GroupInfo group = new GroupInfo();
        String name = account;
        String code = "";
        group.name = name;
        group.code = code;

        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String category = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = category;
            group.items.add(item);
        }
        AccountStore.save(group, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone verification from initData, so cancelling it closes this screen.
        // Result code 577 is checked for any request and fills the account field with the returned
        // name.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            String name = data.getStringExtra("account_qq_zjzh");
            et_user.setText(name);
            et_user.setSelection(et_user.getText().toString().trim().length());
        }
    }

    //刷新验证码
    private void refreshAuthCodeImage() {
        // Draws new digits for the captcha image. In debug builds the field is filled only for
        // type 0, and in release builds it is always cleared.
        authCode = authCodeGenerator.randomDigits(4);
        iv_authCode.setBackgroundDrawable(authCodeGenerator.createCaptcha(authCode));
        authCodeGenerator.createCaptcha(authCode).getBitmap().recycle();
        //调试版本本地填充验证码
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (auth_code_type == 0)
                et_authCode.setText(authCode);
        } else {
            et_authCode.setText("");
        }
    }

    /**
     * Only type 0 is checked locally, and only when the captcha switch is 1. Empty input fails
     * with a prompt. A mismatch fails and draws a new image, so the user has to read new digits.
     */
    private boolean checkAuthCode() {
        if (auth_code_type != 0)
            return true;
        String inputAuthCode = et_authCode.getText().toString().trim();
        //判断验证码
        if (authCodeSwitch == 1) {
            if (inputAuthCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCode.equals(inputAuthCode)) {
                showMessage("验证码不正确!");
                refreshAuthCodeImage();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // The login continues either way. When permission is denied, fixed placeholder
                // strings replace IMEI and IMSI in the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddrList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when the ini broker code is 0. A stored broker code other than 0 is restored and
     * applied, loading its addresses and config, and otherwise the label asks the user to pick a
     * broker. The broker row opens the broker list only when no broker is set or isGpLogin is
     * false.
     */
    public void initBrokerInfo() {
        if (iniConfig.getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                applyBroker(app.mBrokersInfo);
            } else {
                tv_qs.setText("请选择券商");
            }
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
     * Receives the chosen broker on the main thread, applies it and saves its code and name, so
     * initBrokerInfo restores it next time. Events without a broker are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        PairBean brokersSelected = wrapper.getInfo();
        if (brokersSelected == null) {
            return;
        }
        applyBroker(brokersSelected);
        app.spUtils.putInt("brokers_code", brokersSelected.code);
        app.spUtils.putString("brokers_name", brokersSelected.name);
    }


    /**
     * Shows the broker name and its logo, found as mipmap "appicon_" plus the code, with a default
     * logo when none exists. Server addresses are gathered from the saved addr_list and from
     * brokers.cfg. Only entries that contain the broker name and not the text for stock are kept,
     * each cut at its first '|'. A HashSet removes duplicates, so the list order is not kept. The
     * list is saved, tradeAddrList is recomputed, and the config is reset and parsed again.
     */
    private void applyBroker(PairBean brokersSelected) {
        tv_qs.setText(brokersSelected.name);
        app.mBrokersInfo = brokersSelected;
        String brokersLogoId = "appicon_" + brokersSelected.code;
        //获取券商logo
        int imgId = getResources().getIdentifier(brokersLogoId, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId != 0) {//如果加载到了券商logo
            iv_qsicon.setImageResource(imgId);
        } else {
            iv_qsicon.setImageResource(R.mipmap.login_icon);
        }

        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {//先从配置文件读取
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' sets how many addrN keys are tried. The loop stops at the first
            // missing or empty key.
            int count = countOccurrences(serverAddrList, "|");//addr1=...|addr2=...
            for (int i = 1; i <= count; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr))
                    break;
                if (serveraddr.contains(brokersSelected.name) && !serveraddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serveraddr);
                    addrSet.add(serveraddr.split("\\|")[0]);
                }
            }
        }
        //再从本地读取
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");//addr1=...|addr2=...
        for (int i = 1; i <= count; i++) {
            String localaddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr))
                break;
            if (localaddr.contains(brokersSelected.name) && !localaddr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + localaddr);
                addrSet.add(localaddr.split("\\|")[0]);
            }
        }
        List<String> addrs = new ArrayList<>();
        addrs.addAll(addrSet);
        for (String addr : addrs) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(addrs, "addr_trade_qq");
        tradeAddrList = filterAddrList(addrs, app.spUtils.getString("select_addr_trade_qq"));

        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches by searching again from one past each hit, starting from the beginning. For
     * "a|b|c" and "|" it finds index 1, then 3, then none, and returns 2. An empty source returns
     * 0.
     */
    private int countOccurrences(String source, String search) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            index = (index == -2) ? -1 : index + 1;
            index = source.indexOf(search, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    //连接失败，提示并可切换交易服务器
    private void showErrorDialog(String msg) {
        // Any dialog still showing is closed and replaced, so there is only one. Pressing OK opens
        // the address chooser. Errors raised while showing are only logged.
        if (addrSelecting) return;//避免重复现实
        try {
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.cancel();
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressChooser();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.warn(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the stored addresses labelled by their second '|' field and marks and preselects the
     * one currently connected. Confirming reconnects with a one-item list holding only the chosen
     * address. Nothing opens when no addresses are stored.
     */
    private void showAddressChooser() {
        List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String initialAddr = app.mConnectAddress.qqAddress;

        if (addresses == null || addresses.size() < 1) {
            return;
        }

        List<String> labels = new ArrayList<>();
        int preferredIndex = 0;
        for (int i = 0; i < addresses.size(); i++) {
            String addr = addresses.get(i);
            String port = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, initialAddr)) {
                port = port + " (当前连接服务器)";
                preferredIndex = i;
            }
            labels.add(port);
        }

        addrSelecting = true;
        SingleChoiceDialog scDilaog = new SingleChoiceDialog(this);
        scDilaog.setTitle("选择交易服务器");
        scDilaog.setItems(labels, preferredIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String text, int index) {

                List<String> updatedList = new ArrayList<>();
                updatedList.add(addresses.get(index));
                Logger.debug("address==选择==>" + updatedList.get(0));
                connectTradeServer(updatedList);
                addrSelecting = false;
            }
        });
        scDilaog.show();
    }

    /**
     * Returns a new list holding the first address that contains selected, so ["A|1", "B|2"] with
     * "B" gives ["B|2"]. When selected is empty or nothing matches, the input list itself is
     * returned rather than a copy.
     */
    private List<String> filterAddrList(List<String> addrList, String selected) {
        List<String> selectedList = new ArrayList<>();
        if (!TextUtils.isEmpty(selected)) {
            //过滤
            for (String text : addrList) {
                if (text.contains(selected)) {
                    selectedList.add(text);
                    break;
                }
            }
        }

        if (selectedList.size() == 0) {
            selectedList = addrList;
        }

        return selectedList;
    }

    /**
     * One parsed config entry. code drives the preselection, the saved preference and the widget
     * setup, and label is the text shown in the list.
     */
    private class AccountTypeOption {
        public String label = "";
        public int code;
        public int subCode;
    }
}
