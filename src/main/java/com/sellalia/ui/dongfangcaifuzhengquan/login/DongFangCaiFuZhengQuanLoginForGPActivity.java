/*
 * Drives the stock-trading login screen. It reads the broker's trade config to build the
 * account-type, security-method and branch choices, checks the typed account, password and
 * on-screen captcha, then connects to a trading server and sends a login request. Server replies
 * come back as Message objects through processMessage. On success that method may show an account
 * hint and a risk notice, may force a passphrase change, and then stores the account and routes to
 * the page named by the from_which_page extra. Login state lives on the shared app object
 * (app.mTradegpNet, app.gpAccountInfo, app.yybCode and others), and most settings go through
 * app.spUtils. The server address list is rebuilt each time a broker is shown, and a connection
 * failure offers a dialog to pick one address and retry.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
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
 * Each network call first points app.mTradegpNet at this activity's handler, so replies reach
 * processMessage here rather than whichever screen set the handler last.
 */
public class DongFangCaiFuZhengQuanLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DongFangCaiFuZhengQuanLoginForGPActivity";
    private TextView minuteView;//分钟
    private TextView backView;
    private EditText accountInput;
    private EditText passwordInput;
    private ProgressDialog progressDialog = null;

    private EditText authCodeInput;
    private Button loginButton;
    /**
     * Preference store in which AccountStore reads and writes the GP_Account<n> history records.
     */
    public SpUtils cacheStore;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private ImageView authCodeImage;
    /**
     * The trimmed account is captured on the login tap and again when the connection reply
     * arrives; onLoginSuccess saves it as the last used stock account.
     */
    private String accountNo;
    private String password;
    /**
     * Holds the auth-code field text when login is sent, or the new passphrase after a change
     * request, and is copied into gpAccountInfo.basicInfo.authCode once the server confirms.
     */
    private String tempPassword;
    /**
     * The four digits drawn on the current captcha image; checkAuthCode compares the typed value
     * against it.
     */
    private String authCodeText;
    private TextView titleView;
    private RelativeLayout authCodeLayout;
    public Gson gson = new Gson();
    /**
     * Caller id from the from_which_page extra, -1 when absent; it decides the initial account
     * text, the option/stock account check and where onLoginSuccess routes.
     */
    private int fromWhichPage = -1;
    private TextView branchLabel;
    private RelativeLayout branchLayout;
    private Spinner branchSpinner;
    private BranchAdapter branchAdapter = null;
    /**
     * Entries of the form name,code built by loadBranchList; because the field is static, every
     * instance of this activity shares it, and BranchAdapter reads it directly.
     */
    private static String[] branchNames;
    /**
     * 1 when the trade config asks for a branch, -1 otherwise; saveBusinessCode only writes when
     * it is 1.
     */
    private int branchEnabled = -1;
    private LinearLayout gpLayout;

    private String selectedBranch = "";
    /**
     * Spinner position of the chosen branch, saved as Busines_Code and restored as the next
     * initial selection.
     */
    private int selectedBranchIndex = -1;
    private ImageView brokerIconButton;
    private ImageView userIconButton;
    /**
     * LoginAuthCode/authcode from the main config: 1 shows the captcha row and makes checkAuthCode
     * enforce it, 0 hides the row.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();

    protected IniFile tradeIniFile;
    private IniFile tradeCfg = null;
    LoginSeekBarPopup popupWindow;

    /**
     * Keyed by position 0..n-1 in config order, so get(i) walks the entries in the order they were
     * configured.
     */
    private SparseArray<AccountType> accountTypes = new SparseArray<>();
    /**
     * Code of the selected account type sent in the login request; code 7 switches the label to
     * the client-number wording.
     */
    private int accountType;

    private SparseArray<AccountType> authTypes = new SparseArray<>();
    /**
     * Code of the selected security method: 0 is the local captcha, 4 is the only value whose
     * typed code is sent to the server, and the device-binding retry in processMessage sets it to
     * 1.
     */
    private int authType;
    private TextView accountTypeLabel;
    private Button authCodeButton;
    private TextView clearButton;
    /**
     * Questionnaire items built from the question reply, given their answers from the answer
     * reply, then passed to RiskCheckActivity.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    /**
     * One-character questionnaire index cut from the risk URL, reused for the question, answer and
     * paper queries in turn.
     */
    private String protocolIndex;

    /**
     * Addresses the login tap connects with; filterAddresses narrows it to the user's selected
     * entry when that entry is found.
     */
    private List<String> addressList;
    /**
     * True while the server picker is open, which makes showErrorDialog return without showing
     * anything; connectTradeServer and a confirmed pick reset it to false.
     */
    private boolean dialogShowing;
    private DialogUtils dialogUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while the
        // password page is shown.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no bound phone, the phone binding screen opens first with
        // request code 1; onActivityResult closes this screen if that returns result 0.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {//未绑定手机号
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is still set below, so the login screen exists behind the binding screen and
        // initView's findViewById calls find their views.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    private QlMobileApp mobileApp;

    @Override
    protected void initView() {
        // Defaults to -1 when the caller passes no page id.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);//0不显示1显示
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeLabel = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        gpLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        branchSpinner = findViewById(R.id.spinner_yyb);
        branchLabel = findViewById(R.id.tv_yyb);
        branchLayout = findViewById(R.id.rl_yyb_code);
        brokerIconButton = findViewById(R.id.iv_yyb2);
        userIconButton = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearButton = findViewById(R.id.tv_clear);
        cacheStore = SpUtils.getInstance(this);
        // Number of saved stock account records; saveAccountRecord scans GP_Account0 through
        // GP_Account<count> and raises the count by one on each successful login.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        authCodeButton = findViewById(R.id.bt_check);

        // Shows or hides the clear button as the account text becomes non-empty or empty.
        accountInput.addTextChangedListener(textWatcher);
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        gpLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        brokerIconButton.setOnClickListener(this);
        userIconButton.setOnClickListener(this);
        userIconButton.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCodeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // showBroker, reached from here, may itself reload the config and run loadAccountTypes;
        // the call after it then parses whichever config is current.
        initBrokerInfo();
        loadAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        // Account text priority: the account_gp_zjzh extra, then empty when opened from page 3,
        // then the last saved stock account.
        String account = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_gp");
            }
        }
        accountInput.setText(account);
        accountInput.setSelection(accountInput.getText().toString().trim().length());//光标设置到尾部

        if (authCodeMode == 1) {//显示验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //记录滑动选项
        String progress = app.spUtils.getString("ProgressTimeGP_progress");
        // The session duration picked in the slider popup is saved as minutes text; when none is
        // saved, the default already in app.ProgressTimeGP is shown unchanged.
        if (!TextUtils.isEmpty(progress)){
            minuteView.setText(progress + "分钟");
            app.ProgressTimeGP = progress;
        }else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // Restores the saved stock server addresses, keeping only the user's earlier pick when it
        // is still present.
        addressList = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    //根据列表控制显示安全方式/切换默认安全方式
    private void refreshAuthCodeType() {
        if (authTypes.size() > 0) {
            // Default method: the saved auth_code_gp, else the first configured code.
            int def = app.spUtils.getInt("auth_code_gp", -1);
            if (def == -1){
                def = authTypes.get(0).code;
            }

            // With a single method there is nothing to switch to, so captcha mode hides the switch
            // button, while a single non-captcha method shows the button with its label.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {//验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeButton.setVisibility(View.GONE);//不显示左边换图标
                    authCodeImage.setVisibility(View.VISIBLE);//右边显示
                    authCodeInput.setHint("请输入验证码");
                } else {//动态密码
                    authCodeImage.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authCodeButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several methods the button shows the label whose code matches the default;
                // if none matches, the button keeps its previous text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == def) {
                        authCodeButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (def == 0) {//验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);//右边显示
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {//动态密码
                    authCodeImage.setVisibility(View.GONE);
                    authCodeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // Stored last so checkAuthCode, refreshAuthCode and sendLoginRequest see the chosen
            // method.
            authType = def;
        }
    }

    //初始化账号类型，加载数据
    private void loadAccountTypes() {
        // Reuses the cached trade config; showBroker replaces tradeCfg after reloading the
        // configuration files.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Both settings are '|'-separated lists whose items are comma-separated fields.
        String acctypes = tradeCfg.getString("login", "账号类型", "");
        String authtype = tradeCfg.getString("login", "安全方式", "");
        // The config's base/ver value is sent later as the login request's fileVersion.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        // Splitting an empty setting still gives one empty item, so at least one entry is always
        // created and get(0) below has an entry to read, even if its label is empty.
        String[] items = acctypes.split("\\|");
        accountTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                AccountType type = new AccountType();
                // Account type items take the label from field 1, the code from field 2 and the
                // extra code from field 3, as QuoteUtils numbers the fields.
                type.label = QuoteUtils.getField(items[i], 1, ',');
                type.code = QuoteUtils.getIntField(items[i], 2, ',');
                type.extraCode = QuoteUtils.getIntField(items[i], 3, ',');
                accountTypes.put(i, type);
            }
        }

        // The saved choice wins; with nothing saved (-1) the first configured type is used.
        int def = app.spUtils.getInt("account_type_gp", -1);
        if (def == -1){
            def = accountTypes.get(0).code;
        }

        if (def == 7) {
            accountTypeLabel.setText("账户类型(客户号)");
        } else {
            accountTypeLabel.setText("账户类型(资金账号)");
        }
        accountType = def;

        // Security methods read code and extra code from the opposite positions to account types:
        // code from field 3, extra code from field 2.
        items = authtype.split("\\|");
        authTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                AccountType type = new AccountType();
                type.label = QuoteUtils.getField(items[i], 1, ',');
                type.code = QuoteUtils.getIntField(items[i], 3, ',');
                type.extraCode = QuoteUtils.getIntField(items[i], 2, ',');
                authTypes.put(i, type);
            }
        }
        // Because these run here, every config reload through this method also rebuilds the
        // security-method UI and the branch list.
        refreshAuthCodeType();
        loadBranchList();
    }


    // 初始化 营业部
    private void loadBranchList() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // Any value other than exactly "yes", including a missing key, hides the branch row.
        String yybEanbled = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybEanbled, "yes")) {
            branchEnabled = 1;
        } else {
            branchEnabled = -1;
        }

        if (branchEnabled == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            tradeIniFile = app.getTradZtMIniFile();
            // Branches come from keys dep1..depN in the trade_zhongtai section, N being
            // DepAccount; empty entries are skipped, so with DepAccount 3 and dep2 empty the
            // spinner shows dep1 and dep3 at positions 0 and 1.
            int count = tradeIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> branchList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String key = "dep" + (i + 1);
                String text = tradeIniFile.getString("trade_zhongtai", key, "");

                if (text.length() > 0) {
                    String name = QuoteUtils.getField(text, 1, ',');
                    int code = QuoteUtils.getIntField(text, 3, ',');
                    // Each kept entry becomes "name,code" from fields 1 and 3, so a later split on
                    // ',' yields the display name at index 0 and the branch code at index 1.
                    branchList.add(name + "," + code);
                }
            }
            branchNames = branchList.toArray(new String[0]);
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedBranch = branchNames[position];
                    selectedBranchIndex = position;
                    // The branch code goes into app.yybCode, which sendLoginRequest sends as the
                    // request's fundAccount; an entry "Main,102" gives "102".
                    app.yybCode = selectedBranch.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index saved by saveBusinessCode after the last successful login.
            branchSpinner.setSelection(getSavedBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        if (id == R.id.btn_login_trade) {// 登陆
            // Inputs are read on each tap; processMessage reads them again when the connection
            // reply arrives.
            accountNo = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            if (!DeviceUtils.isNetworkAvailable(this)) {
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(accountNo)) {
                Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            // checkAuthCode passes for any non-captcha method and when the captcha row is hidden;
            // a wrong captcha also redraws the image.
            if (!checkAuthCode()) return;

            // Without READ_PHONE_STATE the permission is requested with code 122 and connecting
            // continues in onRequestPermissionsResult; with it, IMEI and IMSI are read now and the
            // connection starts at once.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);

                connectTradeServer(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            popupWindow = new LoginSeekBarPopup(this, 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);

            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(gpLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                // The picked duration is shown, saved under ProgressTimeGP_progress and copied to
                // app.ProgressTimeGP, which initLogic restores on the next launch.
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String data) {
                        minuteView.setText(data + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", data);
                        app.ProgressTimeGP = data;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            // cancelLogin only reports RESULT_CANCELED when opened from page 2; the screen closes
            // either way.
            cancelLogin();
            finish();
        } else if (id == R.id.iv_yyb2) {// 显示营业部
            branchSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // 跳转用户选择
            intent = new Intent(this, AccountManageActivity.class);
            // AccountManageActivity returns the picked account with result code 577, handled in
            // onActivityResult.
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {//账号类型切换
            // The switch dialogs open only when there is more than one choice.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {//验证码类型变更
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {//清除账号
            accountInput.setText("");
        }
    }

    /**
     * 选择账号类型
     *
     * @param types
     */
    private void showAccountTypeDialog(final SparseArray<AccountType> types) {
        // Preselects the row whose code equals the current accountType, or row 0 if none matches;
        // the pick is saved as account_type_gp so the next launch starts with it.
        int selected = 0;

        final String[] items = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {
                selected = i;
            }
            items[i] = types.get(i).label;
        }

        MultiChoiceDialog mActionSheetDialog = new MultiChoiceDialog(this);//将所有选项存在items[] 数组中
        mActionSheetDialog.setItems(items, selected, new MultiChoiceDialog.OnChoiceListener() {//数组，下标，选项变化监听
            @Override
            public void onChoice(String curItem, int position) {
                //缓存选择的股票账号类型
                app.spUtils.putInt("account_type_gp", types.get(position).code);
                accountType = types.get(position).code;
                if (types.get(position).code == 7) {
                    accountTypeLabel.setText("账户类型(客户号)");
                } else {
                    accountTypeLabel.setText("账户类型(资金账号)");
                }
            }
        });
        mActionSheetDialog.show();
    }

    /**
     * 选择验证方式
     *
     * @param types
     */
    private void showAuthTypeDialog(final SparseArray<AccountType> types) {
        // Preselects the row matching authType. Picking the captcha (code 0) draws a fresh one,
        // while any other method hides the image and clears the field; the pick is saved as
        // auth_code_gp.
        int selected = 0;

        final String[] items = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == authType) {
                selected = i;
            }
            items[i] = types.get(i).label;
        }

        MultiChoiceDialog mActionSheetDialog = new MultiChoiceDialog(this);//将所有选项存在items[] 数组中
        mActionSheetDialog.setItems(items, selected, new MultiChoiceDialog.OnChoiceListener() {//数组，下标，选项变化监听
            @Override
            public void onChoice(String curItem, int position) {
                app.spUtils.putInt("auth_code_gp", types.get(position).code);
                authType = types.get(position).code;
                if (types.get(position).code == 0) {//验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");

                    refreshAuthCode();
                } else {//口令
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                authCodeButton.setText(curItem);
            }
        });
        mActionSheetDialog.show();
    }

    /**
     * Only opens the connection; the login itself is sent from processMessage when what 100
     * arrives with arg1 0.
     */
    private void connectTradeServer(List<String> serverAddr) {
        // Clearing the flag lets a failure from this attempt show the error dialog again.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");

        app.initGpTradeNet(serverAddr);

        // A null connection object after init is reported as having no stock trading address, and
        // the loading dialog is closed.
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A link that is not yet connected is opened with connectDefault; an open one goes
        // straight to connectTrade with a fixed tag.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Resolves a device id asynchronously and sends the login either way, using
     * DeviceUtils.getDeviceId() when resolution fails.
     */
    public void loginWithDeviceInfo(final String accountId, final String password, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(accountId, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(accountId, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the request from the arguments, the bound phone, device data, the selected branch code
     * and the config version, then sends it.
     */
    private void sendLoginRequest(String accountId, String password, int accountType, String deviceId) {
        app.mTradegpNet.setHandler(handler);

        LoginRequest request = new LoginRequest();

        request.accountType = accountType;
        request.clientType = 0;
        request.flag = 0;
        request.account = accountId;
        request.password = password;
        request.phone = app.spUtils.getString("phone");

        request.deviceId = deviceId;
        request.macAddress = DeviceUtils.getDeviceInfo(this);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";


        request.fundAccount = app.yybCode;

        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only method 4 sends the typed code; every other method, including the local captcha 0,
        // sends an empty code while still reporting its authType.
        if (authType == 4) {
            request.authType = authType;
            request.authCode = authCodeInput.getText().toString().trim();
        } else {
            request.authType = authType;
            request.authCode = "";
        }
        request.fileVersion = app.fileVersion;

        app.mTradegpNet.sendLoginRequest(request);
        // A JSON copy of the request, password included, stays in app.gpLoginInfo after sending.
        app.gpLoginInfo = new Gson().toJson(request);
    }

    @Override
    public void processMessage(Message msg) {
        // what 100 carries stage results in arg1; 205, 107 and 102 are failure paths that close
        // the loading dialog (102 except on the device-binding retry) and redraw the captcha.
        switch (msg.what) {
            case 100:
                // arg1 0 follows a successful connection: the fields are read again so edits made
                // while connecting are used, and the auth-code text is kept in tempPassword.
                if (msg.arg1 == 0) {
                    accountNo = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    tempPassword = authCodeInput.getText().toString().trim();
                    loginWithDeviceInfo(accountNo, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.authType = authType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = tempPassword;
                    app.spUtils.putString("ACCOUNT" + accountNo, "");
                    // With gpSdxEnable the account hint is shown first when there is one, and its
                    // button leads on to the risk notice; otherwise login goes straight to
                    // proceedLogin.
                    if (mobileApp.gpSdxEnable) {
                        String str = mobileApp.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(str)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", str);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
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
                } else if (msg.arg1 == 25) {// 表示修改密码成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = tempPassword;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg1 == 36) {
                    Logger.verbose(TAG, "handlerRecvMsg: " + "取试题信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    paperItems.clear();
                    int count = recordTable2.size();
                    for (int i = 0; i < count; i++) {
                        recordTable2.getTailInt(i);
                        int value = recordTable2.getInt(682);
                        String labelText = recordTable2.getString(685);
                        ServerInfo item = new ServerInfo();
                        item.code = value;
                        // Each row becomes a ServerInfo numbered from 1, so the third row gets
                        // sortOrder 3 and a title starting with "3、".
                        item.sortOrder = i + 1;
                        item.title = item.sortOrder + "、" + labelText;
                        paperItems.add(item);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Logger.verbose(TAG, "handlerRecvMsg: " + "取取答案信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    int count = recordTable2.size();
                    for (int i = 0; i < count; i++) {
                        recordTable2.getTailInt(i);
                        //题号
                        int k682 = recordTable2.getInt(682);
                        //答案
                        String answer = recordTable2.getString(687);
                        // Answers are matched to questions by the question number; an answer with
                        // no matching question is dropped.
                        ServerInfo item = ServerInfo.findByCode(k682, paperItems);
                        if (item != null) {
                            item.labels.add(answer);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Logger.verbose(TAG, "handlerRecvMsg: " + "取试卷信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    String PaperTitle = recordTable2.getString(693);// 试卷标题
                    try {
                        // The collected items go to RiskCheckActivity as a Serializable extra with
                        // from_where 2; an exception while starting it is only printed.
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", PaperTitle);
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
            case 205:
                // With the network up, the failure offers the server picker through
                // showErrorDialog; with no network only a toast appears.
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107:
                dismissLoading();
                // arg1 1 is treated as a connection failure; otherwise a String payload is shown
                // as a toast.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102:
                // Errors are ignored while isSubHandError is set, but the captcha is still
                // redrawn.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorMsg = (String) msg.obj;
                    // For broker setting qsdm 34, the device-binding error makes the login resend
                    // with authType 1, keeping the loading dialog up and skipping the captcha
                    // redraw.
                    int broker = iniConfig.getInt("login", "qsdm", 0);
                    if (broker == 34 && errorMsg.contains("您的账户已做过机器绑定")) {// 切换安全方式后重新登录
                        Logger.debug("您的账户已做过机器绑定");
                        authType = 1;
                        loginWithDeviceInfo(accountNo, password, accountType);
                        return;
                    }

                    dismissLoading();

                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // Other errors show as a message unless an error dialog is already open.
                        if (dialogUtils == null || !dialogUtils.isShowing()) {
                            showMessage((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * An empty riskInfo skips the notice. Otherwise riskMode decides what each button value does:
     * with mode empty or "0" any button but "0" continues login; with "1" buttons 1 and 2 continue
     * and 3 and 4 open riskUrl; "2" acts like "1" but, when riskFlag is "1", first reports the
     * pressed value with sendRiskChoice, value 0 included.
     */
    private void showRiskInfoDialog() {
        String info = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(info)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", info);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String mode = mobileApp.gpAccountInfo.basicInfo.riskMode; //提示风险方式
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(mode) || "0".equals(mode)) {
                        if ("0".equals(item.value)) {
                            return;
                        }
                        proceedLogin();
                    }
                    if ("1".equals(mode)) {
                        if ("0".equals(item.value)) {
                            return;
                        }
                        if ("1".equals(item.value) || "2".equals(item.value)) {
                            proceedLogin();
                        }
                        if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    // A non-web risk URL names a questionnaire: the first
                                    // character of its second comma field becomes protocolIndex,
                                    // so "x,2y" gives "2".
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // Reaching here with mode "0" or "1" does nothing more, because the remaining
                    // branch runs only for mode "2".
                    String flag = mobileApp.gpAccountInfo.basicInfo.riskFlag;
                    if ("2".equals(mode)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(flag)) {
                                sendRiskChoice(item.value);
                            }
                            return;
                        }
                        if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(flag)) {
                                sendRiskChoice(item.value);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        }
                        if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {//启动web
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * 发送风险提示的选择结果
     *
     * @param riskId
     */
    private void sendRiskChoice(String riskId) {
        // AccountRequest fields carry the report: code holds the account id, name the trade
        // password and market the pressed button value; the reply goes to processMessage.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = riskId;
        mobileApp.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * Starts the questionnaire chain; processMessage continues it, its arg1 36 branch calling
     * requestAnswers and its arg1 37 branch calling requestPaper.
     */
    private void requestQuestions(String protocolIndex) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;
        mobileApp.mTradegpNet.queryQuestions(accountRequest);
    }

    /**
     * Same account id and password fields as requestQuestions, with the protocol index in value.
     */
    private void requestAnswers(String protocol) {
        mobileApp.mTradegpNet.setHandler(handler);

        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocol;
        mobileApp.mTradegpNet.queryAnswers(accountRequest);
    }

    /**
     * Last query of the chain; its reply (arg1 39) opens RiskCheckActivity.
     */
    private void requestPaper(String protocol) {
        mobileApp.mTradegpNet.setHandler(handler);

        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocol;
        mobileApp.mTradegpNet.queryPaper(accountRequest);
    }

    private void proceedLogin(){
        // needModifyPwd "1" forces a passphrase change first, and login then completes only when
        // the server confirms the change with arg1 25.
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    private void showModifyPwdDialog() {
        // The dialog's confirm callback runs modfiyPwd on this inflated view; a failed check only
        // shows a toast.
        View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String curItem, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * All three fields must be non-empty and the two new entries must match; the new value waits
     * in tempPassword for the reply, and the change is sent with kind 4.
     */
    public void modfiyPwd(View dialogView) {
        EditText etPwd = dialogView.findViewById(R.id.et_pwd);
        EditText et_newPwd = dialogView.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = dialogView.findViewById(R.id.et_confirmPwd);
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        } else if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        tempPassword = newPwd;
        sendPwdChange(pwd, newPwd, 4);
    }

    /**
     * The request names the account by id and stored trade password; name and value carry the old
     * and new passphrase.
     */
    private void sendPwdChange(String oldPwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        paramItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = type;
        app.mTradegpNet.changePassword(paramItem);
    }

    private void onLoginSuccess() {
        // From page 18 the stock account must equal the logged-in option account; on a mismatch
        // the session closes and the screen stays open.
        if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            showToast("期权与股票账户不一致");
            app.isGpLogin = false;
            app.mTradegpNet.closeSession();
            return;
        }
        Logger.debug(TAG, "fromWhere:" + fromWhichPage);
        // Saved as the default account for the next launch; see initLogic.
        app.spUtils.putString("account_gp", accountNo);
        // startHeartbeat runs on a new thread, not on the UI thread that delivers this call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        saveAccountRecord();
        // Routing by caller: 2 and 9 return RESULT_OK, 10 returns 988, 5 opens LockUnlockActivity,
        // 14 opens TradeActivity on tab 1, 18 forwards the original intent to
        // QLPolicyTradeActivity and 3 finishes; any other value only finishes below.
        switch (fromWhichPage) {
            case 2:
                setResult(RESULT_OK);
                break;
            case 3:
                finish();
                break;
            case 5:
                startActivity(new Intent(this, LockUnlockActivity.class));
                break;
            case 10:
                setResult(988);
                break;
            case 9:
                setResult(RESULT_OK);
                break;
            case 14:
                Intent tradeIntent = new Intent(this, TradeActivity.class);
                tradeIntent.putExtra("trade_index", 1);
                startActivity(tradeIntent);
                break;
            case 18:
                Intent intent = this.getIntent();
                intent.setClass(this, QLPolicyTradeActivity.class);
                startActivity(intent);
                break;
        }
        // Login time and branch are saved and the screen finishes for every caller.
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    private void cancelLogin() {
        // Only the page-2 caller expects a result, so only it hears of a cancel.
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    private void saveAccountRecord() {
        // Removes the first older record for the same account, then saveAccountCache writes it
        // under a new key: with COUNTGP 3 and the account at GP_Account1, that key is removed, the
        // record goes to GP_Account4 and the saved count becomes 4.
        for (int i = 0; i < app.COUNTGP + 1; i++) {// 缓存过了就不保存了
            if (AccountStore.load(gson, cacheStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, cacheStore, "GP_Account" + i).name, accountNo)) {// 有的话就删除

                AccountStore.remove(cacheStore, "GP_Account" + i);
                break;
            }
        }
        saveAccountCache();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void saveAccountCache() {
        // The count is raised before saving, so each record takes the next unused GP_Account
        // number.
        app.COUNTGP = app.COUNTGP + 1;

        // The record keeps the account as name, an empty code, and one item per shareholder name
        // from gpAccountInfo.
        GroupInfo item = new GroupInfo();
        String account = accountNo;
        String pwd = "";
        item.name = account;
        item.code = pwd;
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String dep = shareholder.name;
            GroupItem t = new GroupItem();
            t.name = dep;
            item.items.add(t);
        }
        AccountStore.save(item, gson, cacheStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Local time in the form year-month-day hour:minute:second with a 24-hour clock, stored as
        // login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String time = formatter.format(curDate);
        Logger.debug("当前时间：" + time);
        app.spUtils.putString("login_time_gp", "" + time);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone binding screen, and result 0 (RESULT_CANCELED) from it closes
        // login too; 577 comes from account management with the picked account.
        if (requestCode == 1 && resultCode == 0) {
            finish();
        } else if (resultCode == 577) {// 选择完用户进行返回
            accountInput.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    private void saveBusinessCode() {
        // Nothing is saved when the branch row is disabled, so the last saved index stays.
        if (branchEnabled == 1) {
            app.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    private int getSavedBusinessCode() {
        // Returns the stored Busines_Code index, used as the spinner's initial selection.
        String businessCode = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(businessCode)) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    private void refreshAuthCode() {
        // Draws a new four-digit captcha into the image background and keeps the digits for
        // checkAuthCode. In debug builds captcha mode prefills the answer; otherwise the field is
        // cleared, which also clears a typed dynamic code.
        authCodeText = codeGenerator.randomDigits(4);
        authCodeImage
                .setBackgroundDrawable(codeGenerator.createCaptcha(authCodeText));
        codeGenerator.createCaptcha(authCodeText).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(authCodeText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    private boolean checkAuthCode() {
        // Only the local captcha (authType 0) is checked, and only while the captcha row is on:
        // empty input fails, and a mismatch fails and redraws; the comparison is exact after
        // trimming.
        if (authType != 0) {
            return true;
        }
        String value = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {// 表示显示验证码
            if (value.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCodeText.equals(value)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // The connection goes ahead either way; on denial app.IMEI and app.IMSI get fixed
                // texts instead of device values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(addressList);
                } else {
                    // Permission Denied
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addressList);
                }
                break;
            }
            default:
                break;
        }
    }

    public void initBrokerInfo() {
        // Runs only when the main config's login/qsdm is 0; a missing key reads -1 and skips the
        // whole method.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) return;
        int code = app.spUtils.getInt("brokers_code");
        // A saved brokers_code of 0, as when none was saved, shows the prompt to pick a broker.
        if (code != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // While no broker is set or trade login is inactive, tapping the account row opens the
        // broker picker, whose choice comes back through onEvent.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean info = bean.getInfo();
        if (info == null) return;
        showBroker(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    private void showBroker(PairBean brokerInfo) {
        brokerNameView.setText(brokerInfo.name);
        app.mBrokersInfo = brokerInfo;
        String imgName = "appicon_" + brokerInfo.code;
        // The icon is looked up as mipmap appicon_<code>, so code 12 looks for appicon_12, and
        // login_icon is used when no such resource exists.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        //读取券商信息
        HashSet<String> allAddresses = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters bounds the addr1..addrN keys tried; the scan stops at
            // the first key with no value.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String serverAddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) break;
                // Only entries that mention the broker's name and do not mention options (期权) are
                // kept, each cut at its first '|'.
                if (serverAddr.contains(brokerInfo.name) && !serverAddr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + serverAddr);
                    allAddresses.add(serverAddr.split("\\|")[0]);
                }
            }
        }
        IniFile addressIni = new IniFile();
        addressIni.parse(addressIni.readText(context, "brokers.cfg"));
        String localAddrs = addressIni.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrs);
        int addrCounnt = countOccurrences(localAddrs, "|");
        for (int i = 1; i <= addrCounnt; i++) {
            String serverAddr = QuoteUtils.getKeyValue(localAddrs, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serverAddr)) break;
            if (serverAddr.contains(brokerInfo.name) && !serverAddr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + serverAddr);
                allAddresses.add(serverAddr.split("\\|")[0]);
            }
        }
        List<String> mAddressList = new ArrayList<>();
        mAddressList.addAll(allAddresses);
        for (String s : mAddressList) {
            Logger.debug(TAG, "Final addr--->" + s);
        }
        // Saving then filtering again keeps addressList in step with the newly shown broker.
        app.spUtils.putList(mAddressList, "addr_trade_gp");
        addressList = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:trade_server" + brokerInfo.code + ".ini");
        // Configuration files are reloaded for the new broker before account types, security
        // methods and branches are rebuilt from them.
        app.resetConfigurationFile();//载入配置文件
        tradeCfg = app.getTradeCfg();
        loadAccountTypes();
    }

    private int countOccurrences(String source, String target) {
        // Counts matches by searching again from one past each hit, with -2 marking the first pass
        // so the search starts at 0; "a|b|c" with "|" finds hits at 1 and 3 and returns 2.
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = source.indexOf(target, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void showErrorDialog(String errorMsg) {
        // Nothing shows while the server picker is open. An earlier error dialog is closed first,
        // OK opens the server picker, and an exception while showing is only logged.
        if (dialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(DongFangCaiFuZhengQuanLoginForGPActivity.this, "提示",
                    errorMsg, null, true);
            //确定后选择服务器重新登录
            dialogUtils.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showServerSelectDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.debug(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showServerSelectDialog() {
        // Lists each saved address by its second '|' field, marking and preselecting the one equal
        // to app.mConnectAddress.gpAddress; confirming reconnects with only that address, and an
        // empty list shows nothing.
        List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String connectingAddr = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;
        List<String> items = new ArrayList<>();
        int selected = 0;
        int index = 0;
        for (String address : addresses) {
            String item = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, connectingAddr)) {
                item += " (当前连接服务器)";
                selected = index;
            }
            items.add(item);
            index++;
        }
        dialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(items, selected, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int position) {
                List<String> addrs = new ArrayList<>();
                addrs.add(addresses.get(position));
                Logger.debug("address==选择==>" + addrs.get(0));
                connectTradeServer(addrs);
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * With a non-empty filter, the first address containing it is returned alone; with no filter
     * or no match, the full list comes back, so addresses ["a|x", "b|y"] and filter "y" give
     * ["b|y"].
     */
    private List<String> filterAddresses(List<String> addresses, String filterText) {
        List<String> addrs = new ArrayList<>();
        if (!TextUtils.isEmpty(filterText)) {
            for (String address : addresses) {
                if (address.contains(filterText)) {
                    addrs.add(address);
                    break;
                }
            }
        }
        if (addrs.size() == 0) {
            return addresses;
        } else {
            return addrs;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the back label, reporting a cancel to page 2 and finishing before the
        // default key handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            cancelLogin();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initLayout() {
    }

    /**
     * One parsed config item, used both for account types and for security methods.
     */
    private class AccountType {
        public int code;
        public int extraCode;
        public String label = "";
    }

    /**
     * Spinner adapter over the static branchNames; each row shows the text before the first comma,
     * and getItem returns the position itself.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return branchNames == null ? 0 : branchNames.length;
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
            ViewHolder viewHolder;
            // 选中的view
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = convertView
                        .findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String[] sItems = branchNames[position].split(",");
            viewHolder.nameView.setText("" + sItems[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView nameView;
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear button shows only while the account field has text.
            if (editable.length() > 0){
                clearButton.setVisibility(View.VISIBLE);
            }else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
}
