/*
 * Runs the stock-trading login screen, reading account types, security methods and branch options
 * from the trade config and sending the login over app.mTradegpNet. A login click checks the
 * input, the local picture captcha and the phone-state permission, then connectTrade opens or
 * reuses the connection. Replies reach processMessage, which sends the login request and, once it
 * is accepted, runs notice, risk-disclosure, questionnaire or password-change steps before
 * doLogin. doLogin saves the account history, login time and branch position, then routes by the
 * from_which_page extra. Picking a broker through the EventBus event rebuilds the address list and
 * reloads the config-driven options, with most state shared through the app object and SpUtils
 * preferences.
 */
package com.sellalia.ui.xinan.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录界面
 *
 */
public class XiNanLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag taken from the LoginForGPActivity class name, so log lines from this screen appear
     * under that name.
     */
    private static final String TAG = LoginForGPActivity.class.getSimpleName();
    /**
     * Branch entries stored as "name,code" strings by loadYybConfig. Array positions match spinner
     * positions, so YybAdapter and the selection listener index into it directly. It is static, so
     * every instance of this screen shares it.
     */
    private static String[] depAccounts = null;
    /**
     * Preference store that holds the account history entries saved under the keys GP_Account0,
     * GP_Account1 and so on.
     */
    public SpUtils accountCache;
    /**
     * Popup for choosing how many minutes the session stays online; a new one is built on each
     * click of onlineLayout.
     */
    LoginSeekBarPopup timePopup;
    /**
     * Config read by loadYybConfig for the branch count and the dep1..depN entries.
     */
    protected IniFile tradeIniFile;
    /**
     * 进度对话框
     */
    private ProgressDialog progressDialog = null;
    /**
     * 从哪个页面跳转过来的
     */
    private int fromWhichPage = -1;
    public Gson gson = new Gson();
    private TextView titleView;//标题栏
    private TextView minuteView;
    private TextView backView;//返回按钮
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private ImageView yybIcon;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private YybAdapter yybAdapter = null; // 营业部的数组适配器
    private ImageView userIcon;
    /**
     * 1 when the trade config's "是否需要设置营业部" value is exactly "yes", otherwise -1. It decides
     * whether the branch spinner is shown and whether saveBusinessCode persists the spinner
     * position.
     */
    private int needYyb = -1;  // 是否要设置营业部
    private Spinner yybSpinner;
    private TextView yybView;
    private LinearLayout onlineLayout;
    private RelativeLayout yybLayout;//营业部列表
    //选择的营业部
    private String selectedDep = "";
    /**
     * Spinner position of the chosen branch, -1 until the spinner reports a selection;
     * saveBusinessCode stores it under Busines_Code.
     */
    private int selectedYybIndex = -1;
    //账号类型
    private int accountType;
    private QlMobileApp mobileApp;
    private String account;
    private String password;
    //验证码 需要开关
    private RelativeLayout authCodeLayout;
    private EditText authCodeEdit;
    private ImageView authCodeImage;

    /**
     * Code of the current security method. 0 means the locally drawn picture captcha that
     * checkAuthCode verifies. 4 makes sendLoginRequest send the typed code, and any other value
     * sends an empty code.
     */
    private int authCodeType;
    /**
     * Captcha or token text captured when the connection reply arrives, and replaced by the new
     * password after a password change; it is stored in gpAccountInfo once login succeeds.
     */
    private String authCode;
    /**
     * Single-character index taken from the risk URL value; it is reused by each questionnaire
     * request and passed on to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Value of LoginAuthCode/authcode in iniConfig. Only 1 shows the captcha row and makes
     * checkAuthCode compare the input.
     */
    private int authCodeSwitch = -1; // 是否启动验证码功能

    /**
     * The four-digit string currently drawn into authCodeImage; checkAuthCode compares the user's
     * input against it.
     */
    private String authCodeText;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();

    private Button checkButton;
    private TextView clearView;
    private IniFile tradeCfg = null;
    /**
     * Addresses that connectTrade passes to app.initGpTradeNet. This is either every stored
     * address or just the one that contains the saved select_addr_trade_gp text, as chosen by
     * filterAddrs.
     */
    private List<String> gpAddrList;
    private DialogUtils dialogUtils;
    /**
     * True while the server chooser from showAddressChooser is open, so showErrorDialog stays
     * silent; connectTrade and the chooser's confirm reset it to false.
     */
    private boolean dialogShowing;

    /**
     * Account-type options keyed 0..n-1 in config order, so get(i) works like list indexing in the
     * dialogs and loops.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    /**
     * Security-method options keyed 0..n-1 in config order. More than one entry lets the user
     * switch methods through checkButton.
     */
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();

    /**
     * Risk questionnaire items. They are rebuilt from the reply with arg1 36, given answer labels
     * from the reply with 37, and handed to RiskCheckActivity on the reply with 39.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings when the config
        // turns this on for password pages.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // 验证码模式下未填写手机号码时先进入验证页面
        boolean ifSmsSwitchOn = iniConfig.getInt("SmsSwitch", "switch", 0) == 1;
        if (ifSmsSwitchOn && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {
        // Source-page code that decides doLogin's route (2, 3, 5, 9, 10, 14 or 18) and whether
        // setCancelResult reports a cancel; -1 when the extra is absent.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        // 获取验证码配置信息
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        brokerNameView = (TextView) findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) findViewById(R.id.iv_qsicon);
        userEdit = (EditText) findViewById(R.id.et_user);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        accountTypeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        onlineLayout = (LinearLayout) findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) findViewById(R.id.spinner_yyb);
        yybView = (TextView) findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearView = (TextView) findViewById(R.id.tv_clear);
        accountCache = SpUtils.getInstance(this);
        // Restores the highest index used so far for GP_Account history entries; saveGpAccount
        // increments it before writing a new entry.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) findViewById(R.id.bt_check);
        // 设置账号编辑框文本改变监听
        userEdit.addTextChangedListener(accountWatcher);
    }

    /**
     * Shows the clear button only while the account field has text, including text set in code
     * such as the prefilled account.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        onlineLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initLogic() {
        // initBrokerInfo can reach updateBroker, which already reloads the config options;
        // loadAccountTypes then runs again so the options and labels are filled even when no
        // broker is restored.
        initBrokerInfo();
        loadAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);

        // An account passed in the intent wins. Without one, arriving from page 3 leaves the field
        // blank, and any other source restores the last saved account_gp.
        String accId = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(accId)) {
            if (fromWhichPage == 3) {
                accId = ""; // 则需要清空账号
            } else {
                accId = app.spUtils.getString("account_gp");
            }
        }
        userEdit.setText(accId);
        // Places the cursor at the length of the trimmed text, which is the end of the field when
        // the text has no surrounding spaces.
        userEdit.setSelection(userEdit.getText().toString().trim().length());

        // The captcha row and its first image exist only when authCodeSwitch is 1.
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // 为空不赋值
        String progressTime = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // Uses the addresses saved for this broker, narrowed to the previously selected server
        // when its text matches one of them.
        gpAddrList = filterAddrs(app.spUtils.getList("addr_trade_gp")
                , app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * 更新验证码相关UI
     */
    private void updateAuthCodeUi(){
        // Does nothing when no security method is configured. The saved auth_code_gp code is used,
        // or the first entry's code when nothing is saved. With one method the switch button shows
        // only for non-captcha codes; with several it stays visible, labeled with the matching
        // method. Example: methods with codes 0 and 4 and saved code 4 give the code-4 label, a
        // hidden image and hidden numeric input.
        if(authCodeTypes.size()>0){
            int authCode = app.spUtils.getInt("auth_code_gp", -1);
            if(authCode == -1){// 上次没有请求过
                authCode = authCodeTypes.get(0).code;
            }

            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // Loops until it finds the entry whose code equals the saved code; if none
                // matches, the button keeps its previous text.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authCode) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (authCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            // The displayed method becomes the one checkAuthCode and sendLoginRequest use.
            authCodeType = authCode;
        }
    }

    /**
     * 从config配置文件中读取账号类型以及安全方式
     */
    private void loadAccountTypes() {
        // The config is read once and reused, until updateBroker replaces it after a broker
        // change.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // 账号类型
        String accountTypeString = tradeCfg.getString("login", "账号类型", "");
        // 认证方式
        String authCodeTypeString = tradeCfg.getString("login", "安全方式", "");
        // 获取配置文件ini中更新字段
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        // Entries are separated by "|" and their fields by commas. For account types, field 1 is
        // the label, field 2 the code and field 3 the group. Example: "A,0,1|B,7,1" gives position
        // 0 with code 0 and position 1 with code 7.
        String[] accountTypeArray = accountTypeString.split("\\|");
        accountTypes.clear();

        if (accountTypeArray.length > 0) {
            for (int i = 0; i < accountTypeArray.length; i++) {
                AccountOption accountOption = new AccountOption();
                accountOption.label = QuoteUtils.getField(accountTypeArray[i], 1, ',');
                accountOption.code = QuoteUtils.getIntField(accountTypeArray[i], 2, ',');
                accountOption.group = QuoteUtils.getIntField(accountTypeArray[i], 3, ',');
                accountTypes.put(i, accountOption);
            }
        }
        // Uses the type chosen in showAccountTypeDialog (saved as account_type_gp), or the first
        // configured code when nothing has been saved.
        int accountType = app.spUtils.getInt("account_type_gp", -1);
        if (accountType == -1) {// 上次没有请求过
            accountType = accountTypes.get(0).code;
        }

        if (accountType == 7) {// 客户号
            accountTypeView.setText("账户类型(客户号)");
        } else {// 资金账号
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;

        // Security-method entries use the same separators, but code and group swap places: field 3
        // is the code and field 2 the group.
        String[] authCodeTypeArray = authCodeTypeString.split("\\|");
        authCodeTypes.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < authCodeTypeArray.length; i++) {
                AccountOption accountOption = new AccountOption();
                accountOption.label = QuoteUtils.getField(authCodeTypeArray[i], 1, ',');
                accountOption.code = QuoteUtils.getIntField(authCodeTypeArray[i], 3, ',');
                accountOption.group = QuoteUtils.getIntField(authCodeTypeArray[i], 2, ',');
                authCodeTypes.put(i, accountOption);
            }
        }

        // Rebuilding the method list first lets updateAuthCodeUi set the input mode and button
        // label from fresh data.
        updateAuthCodeUi();

        loadYybConfig();
    }

    /**
     * Shows the branch row and fills the spinner only when the trade config asks for a branch;
     * otherwise the row is hidden.
     */
    private void loadYybConfig() {

        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // 获取是否需要设置营业部
        String isSettingYyb = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(isSettingYyb, "yes")) {
            needYyb = 1;
        } else {
            needYyb = -1;
        }

        if (needYyb == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeIniFile = app.getTradZtMIniFile();
            // 获取营业部信息
            int countDep = tradeIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            // 获取站点列表
            for (int i = 0; i < countDep; i++) {
                String servId = "dep" + (i + 1);
                String depItem = tradeIniFile.getString("trade_zhongtai", servId, "");
                if (depItem.length() > 0) {
                    // 营业部名称
                    String serverName = QuoteUtils.getField(depItem, 1, ',');
                    // 营业部代码
                    int serverCode = QuoteUtils.getIntField(depItem, 3, ',');
                    depList.add(serverName + "," + serverCode);
                }
            }
            depAccounts = depList.toArray(new String[0]);
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Keeps selectedDep, the position and app.yybCode in step. app.yybCode is later sent
            // as LoginRequest.fundAccount.
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDep = depAccounts[position];
                    selectedYybIndex = position;
                    app.yybCode = selectedDep.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the branch position saved by saveBusinessCode after a previous successful
            // login.
            yybSpinner.setSelection(getSelectedBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initLayout() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: non-empty account, non-empty password, then the captcha. Only then
        // does the connection start, so a failed check leaves the network untouched.
        if (id == R.id.btn_login_trade) {        //交易登陆
            account = userEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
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

            // 动态获取获取手机信息权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat
                        .requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");

                // IMEI and IMSI are stored on app before connecting because sendLoginRequest
                // copies them into the request.
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTrade(gpAddrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            timePopup = new LoginSeekBarPopup(this, 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(onlineLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                // The chosen minutes go to the same preference key that initLogic reads, and to
                // app.ProgressTimeGP for the current run.
                timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {

                    @Override
                    public void onLoginConfirmed(String progressTimeGP) {
                        minuteView.setText(progressTimeGP + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", progressTimeGP);
                        app.ProgressTimeGP = progressTimeGP;
                    }
                });
            }
        } else if (id == R.id.tv_back) {//返回
            // Only arrival from page 2 reports RESULT_CANCELED before closing.
            setCancelResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {//进入账户管理页面
            // Opens account management with request code 2; a result code of 0x241 puts the chosen
            // account into the account field.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {//刷新验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The type dialog opens only when there is more than one account type to pick from.
            if (accountTypes.size() <= 1) {
                return;
            } else {
                showAccountTypeDialog(accountTypes);
            }

        } else if (id == R.id.bt_check) {
            // The method dialog opens only when there is more than one security method.
            if (authCodeTypes.size() <= 1) {
                return;
            } else {
                showAuthTypeDialog(authCodeTypes);
            }
        } else if (id == R.id.tv_clear) {
            userEdit.setText("");
        }
    }

    /**
     * Preselects the position whose code equals the current accountType (position 0 when none
     * matches). A choice persists the code as account_type_gp and relabels the type view with the
     * same code-7 rule as loadAccountTypes.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int currentPos = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                currentPos = i;
            }
            items[i] = options.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);

        dialog.setItems(items, currentPos, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String name, int position) {
                app.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code; // 根据条目设置 账号类型

                // 根据代码设置 账号类型 文本
                if (options.get(position).code == 7) {// 客户号
                    accountTypeView.setText("账户类型(客户号)");
                } else {// 资金账号
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current authCodeType. Choosing code 0 shows the image and draws a fresh
     * captcha; any other code hides the image and clears the field for token input. The choice is
     * saved as auth_code_gp.
     */
    private void showAuthTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int currentPos = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authCodeType) {
                currentPos = i;
            }
            items[i] = options.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);

        dialog.setItems(items, currentPos, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String name, int position) {
                app.spUtils.putInt("auth_code_gp", options.get(position).code);
                authCodeType = options.get(position).code; // 根据条目设置 认证方式

                // 根据代码设置 验证码输入框
                if (options.get(position).code == 0) {// 验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(name);
            }
        });
        dialog.show();
    }

    /**
     * 连接交易服务器
     */
    private void connectTrade(List<String> addrs) {
        // A new attempt lets later errors show dialogs again. If initGpTradeNet leaves no
        // connection object, the loading dialog closes with a toast. Otherwise the handler is
        // attached before connecting so that every reply, starting with what 100 and arg1 0,
        // reaches processMessage.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrs);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A closed connection uses connectDefault. An open one goes straight to connectTrade with
        // the fixed string, reusing the socket.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault(); //连接交易服务器
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 请求登录
     */
    public void requestLogin(final String account, final String password, final int accountType) {
        // Address resolution is asynchronous. On success the resolved address is sent as the
        // device identifier; on failure DeviceUtils.getDeviceId is used. Either way, exactly one
        // login request follows.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String address) {
                sendLoginRequest(account, password, accountType, address);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * 发送登录请求
     */
    private void sendLoginRequest(String account, String password, int accountType, String ipAddress) {
        // Re-attaches the handler, because the request may be sent from the resolver's callback
        // after other screens set their own.
        app.mTradegpNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = accountType;
        request.clientType = 0;
        request.flag = 0;
        request.account = account;
        request.password = password;
        request.phone = app.spUtils.getString("phone");
        request.deviceId = ipAddress;
        request.macAddress = DeviceUtils.getMacAddress(this);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        int authType = this.authCodeType;
        // Only authType 4 sends the typed code; every other method sends the type with an empty
        // code.
        if (authType == 4) {
            request.authType = authType;
            request.authCode = authCodeEdit.getText().toString().trim();
        } else {
            request.authType = authType;
            request.authCode = "";
        }
        request.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(request);
        // A JSON copy of the full request is kept on app as gpLoginInfo.
        app.gpLoginInfo = new Gson().toJson(request);
    }

    /**
     * 消息处理函数
     */
    @Override
    public void processMessage(Message msg) {
        // what 100 carries staged replies selected by arg1: 0 connected, 1 login accepted, 25
        // password changed, and 36, 37 and 39 the questionnaire chain. Cases 107, 102 and 205 are
        // failures that close the loading dialog and redraw the captcha. Case 102 skips both when
        // it retries the login.
        switch (msg.what) {
            case 100://连接成功
                if (msg.arg1 == 0) {
                    //请求登陆
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authCode = authCodeEdit.getText().toString().trim();
                    requestLogin(account, password, accountType); // 请求登录
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // The accepted login's method, type, password and code are copied into
                    // gpAccountInfo, where the risk, questionnaire and password requests read
                    // them.
                    app.gpAccountInfo.basicInfo.authType = authCodeType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;

                    // 记录登录信息
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authCode;

                    // 缓存账号(不缓存密码)
                    app.spUtils.putString("ACCOUNT" + account, "");

                    // With SDX enabled, a non-empty notice is shown first and its button leads to
                    // the risk dialog; without a notice the risk dialog shows at once. With SDX
                    // disabled, proceedLogin runs directly.
                    if (mobileApp.mConfigInfo.isGpSdxEnabled()) {
                        String accountHint = mobileApp.gpAccountInfo.basicInfo.noticeText;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {// 修改密码成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    /* 登陆 */
                    app.gpAccountInfo.basicInfo.authCode = authCode;
                    app.isGpLogin = true;
                    doLogin();
                    saveLoginTime(); // 保存登录时间
                    saveBusinessCode();
                    finish();
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table2 = (RecordTable2) msg.obj;
                    paperItems.clear();
                    int nCount = table2.size();
                    for (int i = 0; i < nCount; ++i) {
                        table2.getTailInt(i);
                        int nIndex = table2.getInt(682);
                        String strResult = table2.getString(685);
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = nIndex;
                        serverInfo.sortOrder = i + 1;
                        serverInfo.title = serverInfo.sortOrder + "、" + strResult;
                        paperItems.add(serverInfo);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table2 = (RecordTable2) msg.obj;
                    int nCount = table2.size();
                    for (int i = 0; i < nCount; ++i) {
                        table2.getTailInt(i);
                        String strName = table2.getString(687);
                        ServerInfo serverInfo = ServerInfo.findByCode(table2.getInt(682), paperItems);
                        if (serverInfo != null) {
                            serverInfo.labels.add(strName);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table2 = (RecordTable2) msg.obj;
                    String paperTitle = table2.getString(693);
                    try {
                        Intent intent = new Intent(XiNanLoginForGPActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Clears the login flag. arg1 1 opens the error dialog that leads to the server
            // chooser; otherwise a String payload is shown as a toast.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // Messages are skipped while isSubHandError is set. With qsdm 34 and a machine-binding
            // message, the login is resent with authCodeType 1 and the loading dialog stays open.
            // A connection-failure text opens the server-choice dialog, and other text is shown
            // unless a dialog is already visible.
            case 102://登陆失败
                // 不让推送的消息进入页面消息提示中
                if (msg.obj instanceof String && !isSubHandError) {
                    String obj = (String) msg.obj;
                    if (iniConfig.getInt("login", "qsdm", 0) == 34
                            && obj.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // 服务器关闭连接
                    if (obj.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }

                    // 若对话框正在显示则不再显示
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // Tells a reachable-network connection failure, which offers server choice, apart from
            // no network at all, which only shows a toast.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * 显示风险揭示书等信息
     */
    private void showRiskInfoDialog() {
        // An empty riskInfo skips straight to proceedLogin. Otherwise the buttons come from
        // riskButtons and each click is decided by riskFlag together with the button's value.
        // Branches that return or do nothing leave the user logged out on this screen.
        final String riskInfo = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);

            final String riskFlag = mobileApp.gpAccountInfo.basicInfo.riskFlag;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                    // 信息确认窗口确认按钮
                    dialog.dismiss();
                    // With an empty or "0" riskFlag, button "0" only closes the dialog and any
                    // other button logs in. The later checks for "1" and "2" then match nothing.
                    if (TextUtils.isEmpty(riskFlag) || "0".equals(riskFlag)) {
                        if ("0".equals(button.value)) {
                            // 信息确认
                            return;
                        }
                        // 登录
                        proceedLogin();
                    }

                    // With riskFlag "1", button "0" closes, "1" or "2" log in, and "3" or "4" open
                    // the risk URL value without logging in.
                    if ("1".equals(riskFlag)) {
                        if ("0".equals(button.value)) {
                            // 信息确认
                            return;
                        }
                        if ("1".equals(button.value) || "2".equals(button.value)) {
                            proceedLogin(); //登录
                        } else if ("3".equals(button.value) || "4".equals(button.value)) {
                            // 打开url处理
                            String extraUrl = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if(!TextUtils.isEmpty(extraUrl)) {
                                // A value starting with "http" opens through ACTION_VIEW. Any
                                // other value must hold a comma followed by a non-empty field, or
                                // the indexing throws. Example: "x,5ab" gives protocolIndex "5"
                                // and starts the question request.
                                if (extraUrl.toLowerCase().startsWith("http") || extraUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(extraUrl));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = extraUrl.split(",")[1].substring(0,1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    String mutualFlag = mobileApp.gpAccountInfo.basicInfo.mutualFlag;
                    // With riskFlag "2", button "0" only reports the choice when mutualFlag is
                    // "1". Buttons "1" and "2" also log in, reporting first under the same
                    // condition. Buttons "3" and "4" follow the URL rule above.
                    if ("2".equals(riskFlag)) {
                        if ("0".equals(button.value)) {
                            if ("1".equals(mutualFlag)) {
                                // 发送风险确认结果
                                sendRiskResult(button.value);
                            }
                        } else if ("1".equals(button.value) || "2".equals(button.value)) {
                            if ("1".equals(mutualFlag)) {
                                sendRiskResult(button.value);
                                proceedLogin(); // 登录
                            } else {
                                proceedLogin(); // 登录
                            }
                        } else if ("3".equals(button.value) || "4".equals(button.value)) {
                            // 打开url处理
                            String extraUrl = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if(!TextUtils.isEmpty(extraUrl)) {
                                if (extraUrl.toLowerCase().startsWith("http") || extraUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(extraUrl));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = extraUrl.split(",")[1].substring(0,1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin(); // 登录
        }
    }

    /**
     * 登录
     */
    private void proceedLogin() {
        // When the server marks the password as needing a change, the change dialog comes first
        // and login completes on the reply with arg1 25. Otherwise isGpLogin is set and doLogin
        // runs.
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {//1表示需要 0表示不需要
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            doLogin();
        }
    }

    /**
     * 发送风险确认结果
     */
    private void sendRiskResult(String index) {
        // Reuses AccountRequest fields: code carries the account id, name the trade password and
        // market the clicked button's value.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest param = new AccountRequest();
        param.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        param.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        param.market = index;
        mobileApp.mTradegpNet.sendConfirmation(param);
    }

    /**
     * 获取试题列表
     */
    private void requestQuestions(String index) {
        // Its reply arrives as arg1 36, which builds the question list and chains to
        // requestAnswers.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest param = new AccountRequest();
        param.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        param.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        param.value = index;
        mobileApp.mTradegpNet.queryQuestions(param);
    }

    /**
     * 请求答案
     */
    private void requestAnswers(String index) {
        // Its reply arrives as arg1 37, which attaches answers and chains to requestPaper.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest param = new AccountRequest();
        param.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        param.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        param.value = index;
        mobileApp.mTradegpNet.queryAnswers(param);
    }

    /**
     * 请求试卷
     */
    private void requestPaper(String index) {
        // Its reply arrives as arg1 39, which opens RiskCheckActivity.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest param = new AccountRequest();
        param.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        param.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        param.value = index;
        mobileApp.mTradegpNet.queryPaper(param);
    }

    /**
     * 显示修改密码对话框
     */
    private void showModifyPwdDialog() {
        // The layout is inflated without a parent because it becomes the dialog's custom view;
        // confirming reads its three fields in modfiyPwd.
        @SuppressLint("InflateParams") final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String name, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * 修改交易密码
     *
     * @param v v
     */
    public void modfiyPwd(View v) {
        // Checks run in order: old, new and confirmation must be non-empty, then new must equal
        // confirmation. Each failure shows one toast and stops.
        EditText passwordEdit = (EditText) v.findViewById(R.id.et_pwd);
        EditText newPasswordEdit = (EditText) v.findViewById(R.id.et_newPwd);
        EditText comfirmPasswordEdit = (EditText) v.findViewById(R.id.et_confirmPwd);

        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showToast("请输入原密码");
            return;
        }
        String newPassword = newPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            showToast("请输入新密码");
            return;
        }
        String comfirmPassword = comfirmPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(comfirmPassword)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPassword, comfirmPassword)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // The new password becomes authCode and is sent with kind 4; the reply with arg1 25 stores
        // it in gpAccountInfo.
        authCode = newPassword;
        sendModifyPwdRequest(password, newPassword, 4);
    }

    /**
     * 密码修改请求
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int pwdType) {
        // The account id and current trade password identify the session; name and value carry the
        // old and new passwords.
        app.mTradegpNet.setHandler(handler);
        ParamItem param = new ParamItem();
        param.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        param.password = app.gpAccountInfo.basicInfo.tradePassword;
        param.name = oldPwd;
        param.value = newPwd;
        param.kind = pwdType;
        app.mTradegpNet.changePassword(param);
    }

    /**
     * Saves the account and its history before routing, so the history is written even for page
     * 18, which may still fail the branch check and stay on this screen.
     */
    private void doLogin() {
        Logger.debug(TAG, "fromWhere:" + fromWhichPage);
        // 保存账号
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", account);
        saveAccountHistory();
        // 开启线程发送心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mobileApp != null && mobileApp.mTradegpNet != null) {
                    mobileApp.mTradegpNet.sendHeartbeat();
                    Log.d(TAG, "run: " + "开始发送心跳");
                }
            }
        }).start();
        // Page 2 and page 9 return RESULT_OK, page 10 returns result code 988, page 5 opens the
        // unlock screen and page 14 opens TradeActivity at tab 1. Page 3 and any other value
        // simply close.
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 5) { // 交易解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 10) {
            setResult(988);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhichPage == 18) {// 期权与股票账户需一致
            // For page 18 the option and stock accounts must share a branch code. On a mismatch
            // the session is closed and the login flag cleared, and the method returns before
            // saving the time and without closing.
            if (!TextUtils.equals(app.qqAccountInfo.basicInfo.branchCode, app.gpAccountInfo.basicInfo.branchCode)) {
                showToast("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.closeSession();
                return;
            }
            // The incoming intent is reused with its extras and retargeted to the policy trade
            // screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime(); // 保存登录时间
        saveBusinessCode();
        finish();
    }

    private void setCancelResult() {
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * 保存账号历史记录
     */
    private void saveAccountHistory() {
        // Scans GP_Account0 through GP_Account{COUNTGP} and removes the first entry with the same
        // name, then saves a fresh entry. Example: COUNTGP 3 with a match at index 1 removes index
        // 1, writes index 4 and stores 4. Removed slots stay empty.
        for (int i = 0; i < (app.COUNTGP + 1); i++) {
            if (AccountStore.load(gson, accountCache, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountCache, "GP_Account" + i).name, account)) {
                    AccountStore.remove(accountCache, "GP_Account" + i);
                    break;
                }
            }
        }
        saveGpAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void saveGpAccount() {
        // Incrementing first gives the new entry an index past every existing one.
        app.COUNTGP++;
        GroupInfo info = new GroupInfo();
        String name = account;
        String code = "";
        info.name = name;
        info.code = code;
        // Each shareholder name becomes one item under the account; the account's code is left
        // empty.
        for (AccountInfo.Shareholder items : app.gpAccountInfo.shareholders) {
            String itemsName = items.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = itemsName;
            info.items.add(groupItem);
        }
        AccountStore.save(info, gson, accountCache, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // 获取登录时间
        long nowTime = System.currentTimeMillis();
        // Login time is stored as text in the form yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = sdf.format(new Date(nowTime));
        Logger.info("当前时间：" + format);
        app.spUtils.putString("login_time_gp", format + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the SMS verification step; canceling it closes this screen as well.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 0x241) {// 切换股票交易登录账号
            userEdit.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    private void saveBusinessCode() {
        // A position is stored only when the branch spinner is in use.
        if (needYyb == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * Returns the saved Busines_Code value as read through SpUtils.getInt, used as the spinner's
     * starting position.
     */
    private int getSelectedBusinessCode() {
        int selectedBusinesCode = 0;
        String businesCode = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(businesCode)) {
            selectedBusinesCode = app.spUtils.getInt("Busines_Code");
        }
        return selectedBusinesCode;
    }

    /**
     * 刷新图形验证码
     */
    private void refreshAuthCode() {
        // Draws a new four-digit captcha into the image view. Debug builds prefill it when the
        // captcha method is active; other builds clear the field so that old input never matches a
        // new image.
        authCodeText = codeGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptcha(authCodeText));
        codeGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 校验图形验证码
     */
    private boolean checkAuthCode() {
        // Non-captcha methods and a switched-off captcha pass at once. Empty input fails, and a
        // mismatch fails and redraws. Example: image "4821" with input "4812" shows the error and
        // a new code.
        if (authCodeType != 0) {
            return true;
        }
        String input = authCodeEdit.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }
        if (input.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!authCodeText.equals(input)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 营业部选下拉的文本基本设置
     */
    private class YybAdapter extends BaseAdapter {
        /**
         * Lists the branches built into depAccounts and shows only the name part of each
         * "name,code" entry.
         */
        @Override
        public int getCount() {
            return depAccounts == null ? 0 : depAccounts.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the tag, so findViewById runs only when a row is
            // first inflated.
            YybViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybViewHolder) convertView.getTag();
            }
            String[] temp = depAccounts[position].split(",");
            holder.text.setText(temp[0] + "");
            return convertView;
        }

        public final class YybViewHolder {
            public TextView text;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request 122 connects either way. A denial stores fixed placeholder strings as IMEI and
        // IMSI so the login request still carries values.
        switch (requestCode) {
            case 122:
                // 若权限已允许
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(gpAddrList);
                } else {
                    // 若未允许相应权限
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(gpAddrList);
                }
                break;
        }
    }

    /**
     * Broker setup runs only when qsdm is 0; a missing key (-1) or any other value returns at
     * once. A saved non-zero broker code is restored through updateBroker; otherwise the name view
     * prompts for a broker.
     */
    public void initBrokerInfo() {

        int type = iniConfig.getInt("login", "qsdm", -1);

        if (type != 0) {
            return;
        }

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);

        // 选择券商回掉
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread when a broker is chosen; an event without a broker is ignored. The
     * broker is applied first and then saved so that initBrokerInfo restores it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean info) {

        PairBean broker = info.getInfo();
        if (broker == null) return;

        updateBroker(broker);

        app.spUtils.putInt("brokers_code", broker.code);
        app.spUtils.putString("brokers_name", broker.name);

    }

    /**
     * The icon is looked up as mipmap "appicon_" plus the code, with the default login icon when
     * none exists. Addresses come from the saved addr_list and the bundled brokers.cfg, keeping
     * entries that contain the broker name and not "期权". Only the part before the first "|" is
     * kept. The config then reloads and the options are rebuilt.
     */
    private void updateBroker(PairBean broker) {
        brokerNameView.setText(broker.name);
        app.mBrokersInfo = broker;
        String picName = "appicon_" + broker.code;
        int imgId = getResources().getIdentifier(picName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        HashSet<String> ipSet = new HashSet<>();
        String trade_gp = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(trade_gp)) {
            Logger.debug(TAG, "serverAddrList=" + trade_gp);
            // The count of "|" bounds the keys addr1..addrN, and the loop stops at the first key
            // with no value.
            int nItemCount = countOccurrences(trade_gp, "|");
            for (int i = 1; i <= nItemCount; ++i) {
                String strBaseKey = "addr" + i;
                String strServItem = QuoteUtils.getKeyValue(trade_gp, strBaseKey, '=', ',');
                if (TextUtils.isEmpty(strServItem)) break;

                if (strServItem.contains(broker.name) && !strServItem.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + strServItem);
                    ipSet.add(strServItem.split("\\|")[0]);
                }
            }
        }

        IniFile cacheIniFile = new IniFile();
        cacheIniFile.parse(cacheIniFile.readText(context, "brokers.cfg"));
        String cached_gp = cacheIniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + cached_gp);
        int cachedCount = countOccurrences(cached_gp, "|");
        for (int i = 1; i <= cachedCount; ++i) {
            String baseKey = "addr" + i;
            String item = QuoteUtils.getKeyValue(cached_gp, baseKey, '=', ',');
            if (TextUtils.isEmpty(item)) break;

            if (item.contains(broker.name) && !item.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + item);
                ipSet.add(item.split("\\|")[0]);
            }
        }

        // Duplicates from the two sources collapse in the HashSet, so the saved list's order
        // follows the set, not the sources.
        List<String> list = new ArrayList<>();
        list.addAll(ipSet);

        for (String ip : list) {
            Logger.debug(TAG, "Final addr--->" + ip);
        }
        app.spUtils.putList(list, "addr_trade_gp");
        gpAddrList = filterAddrs(list, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:" + "trade_server" + broker.code + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();

        loadAccountTypes();
    }

    /**
     * Counts matches of sub, starting each search one character after the previous match; -2 marks
     * the first search, which starts at 0. Example: "a|b|c" with "|" gives 2, and "aaa" with "aa"
     * gives 2 because matches may overlap.
     */
    private int countOccurrences(String text, String sub) {
        int count = 0, index = -2;
        while ((index = text.indexOf(sub, index == -2 ? 0 : index + 1)) != -1) {
            count++;
        }
        return count;
    }

    /**
     * 显示连接失败提示框
     */
    private void showErrorDialog(String msg) {
        // Stays silent while the server chooser is open. A dialog that is already showing is
        // closed and replaced. OK opens the chooser and cancel just closes. Exceptions, for
        // example from a closing window, are only logged.
        if (dialogShowing) return;

        try {
            if (dialogUtils != null) {
                // 若提示框显示则取消
                if (dialogUtils.isShowing()) {
                    dialogUtils.cancel();
                    dialogUtils.dismiss();
                    dialogUtils = null;
                }
            }
            dialogUtils = new DialogUtils(this, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressChooser();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressChooser() {

        // Shows field 2 of each "|"-separated address. The address equal to the current connection
        // is marked and preselected, or position 0 when none matches. Confirming reconnects to
        // only the chosen address.
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String curAddr = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;

        int checkedIndex = 0, index = 0;
        List<String> items = new ArrayList<>();
        for (String address : addresses) {
            String viewText = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, curAddr)) {
                checkedIndex = index;
                viewText += " (当前连接服务器)";
            }
            items.add(viewText);
            index++;
        }
        dialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(items, checkedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String name, int position) {
                List<String> address = new ArrayList<>();
                address.add(addresses.get(position));
                Logger.debug("address==选择==>" + address.get(0));
                connectTrade(address);
                dialogShowing = false;
            }
        });
        dialog.show();

    }

    /**
     * With a non-empty filter, returns a one-element list with the first address containing it.
     * Otherwise, or when nothing matches, the same list object comes back. Example: ["a1","b2"]
     * with "b" gives ["b2"]; with "c" it gives the original list.
     */
    private List<String> filterAddrs(List<String> addrs, String broker) {

        List<String> result = new ArrayList<>();

        if (!TextUtils.isEmpty(broker)) {
            for (String addr : addrs) {

                if (addr.contains(broker)) {
                    result.add(addr);
                    break;
                }

            }
        }

        if (result.size() == 0) return addrs;

        return result;
    }

    /**
     * One option parsed from a config entry: label shown in dialogs, code sent to the server, and
     * group read from the entry.
     */
    private class AccountOption {
        public String label = "";
        public int code;
        public int group;
    }
}
