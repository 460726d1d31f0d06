/*
 * Runs the stock-account login screen. It loads account-type, auth-type and yyb options from the
 * trade configuration and collects an account, a password and an optional code. It then opens the
 * stock trade connection held by the app object and sends the login request once the connection
 * reports ready. Server replies arrive as Message objects in processMessage, which retries,
 * reports errors, or on success walks the optional account-hint, risk and questionnaire dialogs
 * before proceedLogin and navigateAfterLogin close the screen. State is shared with other screens
 * through QlMobileApp fields and SpUtils keys such as account_gp, auth_code_gp, addr_trade_gp and
 * GPACCOUNTVELUE. Broker changes arrive through an EventBus subscriber and rebuild the address
 * list and the trade configuration.
 */
package com.sellalia.ui.huaan.login;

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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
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
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 股票交易登录界面
 */
public class HuaAnLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag taken from LoginForGPActivity's simple name, so log lines from this screen appear
     * under that class's tag.
     */
    private static final String TAG = LoginForGPActivity.class.getSimpleName();

    private TextView backView;
    private TextView titleView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private ImageView userIcon;
    private Button loginButton;
    private LinearLayout progressLayout;
    private TextView minuteView;
    private RelativeLayout yybLayout;
    private ImageView yybIcon;
    private Spinner yybSpinner;
    private TextView yybView;
    private ProgressDialog progressDialog = null;
    /**
     * Page code passed by the caller in the from_which_page extra, -1 when absent;
     * navigateAfterLogin and setCancelResult branch on it, and the value 3 also blanks the
     * prefilled account in initLogic.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();
    private YybSpinnerAdapter yybAdapter = null;
    /**
     * Static, so it is shared by all instances; each entry is a "name,code" string built in
     * initYybSpinner, of which the adapter shows the part before the comma and the selection
     * listener copies the part after it into app.yybCode.
     */
    private static String[] yybItems = null;
    /**
     * Set to 1 when the trade configuration asks for a yyb choice and to -1 otherwise; it gates
     * both the spinner row and saveBusinessCode.
     */
    private int needYyb = -1;
    private String currentYyb = "";
    /**
     * Position last selected in the yyb spinner, persisted under Busines_Code after a successful
     * login; it stays -1 if no item was ever selected.
     */
    private int yybIndex = -1;
    private RelativeLayout authCodeLayout;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    /**
     * LoginAuthCode/authcode value from iniConfig; only 1 shows the captcha row and makes
     * validateAuthCode compare the typed code.
     */
    private int authCodeEnabled = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Digits of the captcha currently drawn; refreshAuthCode replaces them after each failure
     * reply, so an old code does not pass a later check.
     */
    private String authCode;
    private IniFile tradeCfg = null;
    protected IniFile tradeZtIniFile;
    /**
     * Keys are the list positions 0..n-1 written by loadTradeConfig, so get(i) inside the loops
     * behaves like list access; each item pairs a display label with a code.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();
    private TextView accountTypeView;
    private Button checkButton;
    /**
     * Questionnaire entries, rebuilt by the arg1 36 reply and filled with answer labels by the
     * arg1 37 reply before they are passed to RiskCheckActivity.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    /**
     * Selected account-type code; it and authType go into the login request and are copied into
     * gpAccountInfo when the login succeeds.
     */
    private int accountType;
    private int authType;
    private String account;
    private String password;//保存用户输入的账号和密码以及认证口令
    /**
     * Code captured when the connection reports ready, or the new code set by modfiyPwd; the
     * success branches store it as basicInfo.authCode.
     */
    private String authInput;
    LoginSeekBarPopup timePopup;
    public SpUtils secureStore;
    /**
     * Application singleton, assigned in initData and dereferenced from initView onward.
     */
    private QlMobileApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is added before any content is shown, which blocks screenshots and screen
        // recording of the password page when the configuration asks for that.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone number saved yet, the phone verification screen is
        // opened first with request code 1; onActivityResult closes this screen if that step is
        // cancelled.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(QlMobileApp.getInstance().spUtils.getString("phone"))){
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_gp);
        // initView reads app right away, so this hook has to run before initView.
        app = QlMobileApp.getInstance();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        // fromPage and authCodeEnabled are read here, before initLogic uses them to prefill the
        // account and decide whether to draw a captcha.
        fromPage = getIntent().getIntExtra("from_which_page",-1);
        authCodeEnabled = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        yybSpinner = findViewById(R.id.spinner_yyb);
        loginButton = findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) findViewById(R.id.tv_logingp_minute);
        yybView = findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        secureStore = SpUtils.getInstance(this);
        // COUNTGP is the highest GP_Account slot index used so far; saveAccount scans up to it,
        // increments it and writes it back under this same key.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    /**
     * Shows the clear button only while the account field holds text; the other two callbacks do
     * nothing.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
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
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo runs first because, with a saved broker, updateBrokerInfo reloads the
        // trade configuration and the address list; loadTradeConfig then parses the current
        // configuration and sets up the auth and yyb rows.
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String account = getIntent().getStringExtra("account_gp_zjzh");
        // Prefill order for the account: the intent extra, else an empty field when fromPage is 3,
        // else the account saved after the last successful login.
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            }else{
                account = app.spUtils.getString("account_gp");
            }
        }
        accountEdit.setText(account);
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());//设置光标位于账号最后位置
        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        }else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Minutes saved by the time popup override the app default and are copied into
        // app.ProgressTimeGP, so later code reads one value.
        String ProgressTime = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(ProgressTime)) {
            minuteView.setText(ProgressTime + "分钟");
            app.ProgressTimeGP = ProgressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // The saved stock address list is narrowed to the server picked earlier, if any; see
        // filterAddresses.
        tradeAddresses = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Sets up the code row from authTypes. The saved auth_code_gp value is used, or the first
     * configured code when nothing is saved. Code 0 means a typed numeric captcha with the refresh
     * icon; any other code hides the icon, masks the input as a numeric password and clears it.
     * With one type the check button is hidden for code 0 and labelled otherwise; with several
     * types it stays visible. Nothing changes when authTypes is empty.
     */
    private void initAuthCodeView() {
        if (authTypes.size() > 0) {
            int savedAuthType = app.spUtils.getInt("auth_code_gp", -1);
            if (savedAuthType == -1) {
                savedAuthType = authTypes.get(0).code;
            }
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code==0){
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }
                else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            }
            else {
                // When no configured code matches the saved one, the check button keeps its
                // previous label.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == savedAuthType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (savedAuthType==0){
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                }else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authType = savedAuthType;
        }
    }

    /**
     * Parses the login section of the trade configuration. The 账号类型 and 安全方式 settings are
     * '|'-separated entries of comma fields; account types take the label, code and extra from
     * fields 1, 2 and 3, while auth types take the code from field 3 and the extra from field 2.
     * An empty setting still gives one blank entry, because splitting an empty string returns one
     * element. The base/ver value is kept for the login request's fileVersion.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountStr = tradeCfg.getString("login", "账号类型", "");
        String authStr = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        String[] arr = accountStr.split("\\|");
        accountTypes.clear();
        if (arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(arr[i], 1, ',');
                item.code = QuoteUtils.getIntField(arr[i], 2, ',');
                item.extra = QuoteUtils.getIntField(arr[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A saved choice wins, and -1 means none was saved, so the first configured code is used.
        // Code 7 switches the label to the customer-number wording; every other code gets the
        // fund-account wording.
        int savedAccountType = app.spUtils.getInt("account_type_gp", -1);
        if (savedAccountType == -1) {
            savedAccountType = accountTypes.get(0).code;
        }
        if (savedAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = savedAccountType;

        String[] arr2 = authStr.split("\\|");
        authTypes.clear();
        if (arr.length > 0) {
            for (int i = 0; i < arr2.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(arr2[i], 1, ',');
                item.code = QuoteUtils.getIntField(arr2[i], 3, ',');
                item.extra = QuoteUtils.getIntField(arr2[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Both helpers depend on the lists and tradeCfg filled above, so they run last.
        initAuthCodeView();
        initYybSpinner();
    }

    /**
     * Shows the yyb row only when 是否需要设置营业部 is yes. The entries come from the trade_zhongtai
     * section of a separate file: DepAccount gives the count N, and keys dep1..depN hold comma
     * fields, of which fields 1 and 3 are kept as "name,code". Blank keys are skipped, so
     * DepAccount=2 with an empty dep2 yields one spinner item.
     */
    private void initYybSpinner() {
        if(tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String yybStr = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybStr, "yes")) {
            needYyb = 1;
        }else {
            needYyb = -1;
        }
        if (needYyb == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeZtIniFile = app.getTradZtMIniFile();
            int depNum = tradeZtIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> yybList = new ArrayList<>();
            for (int i = 0; i < depNum; i++) {
                String key = "dep" + (i + 1);
                String yybText = tradeZtIniFile.getString("trade_zhongtai", key, "");
                if (yybText.length() > 0) {
                    String yybTextName = QuoteUtils.getField(yybText, 1, ',');// 营业部名称
                    int yybCode = QuoteUtils.getIntField(yybText, 3, ',');// 营业部代码
                    yybList.add(yybTextName + "," + yybCode);
                }
            }
            yybItems = yybList.toArray(new String[0]);
            yybAdapter = new YybSpinnerAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // app.yybCode receives the code half of the entry and is later sent as the
                    // login request's fundAccount.
                    currentYyb = yybItems[position];
                    yybIndex = position;
                    app.yybCode = currentYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index saved after the last successful login.
            yybSpinner.setSelection(getSavedBusinessCode());
        }else{
            yybLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // The stock login is refused until app.isTradeLogin is set by the other login, as the
            // dialog text says; after that the account and the password must be non-empty and the
            // captcha must pass.
            if (!app.isTradeLogin) {
                // 未登录
                showDialog("提示", "请先登录期权，然后才可以登录股票。", true);
                return;
            }
            //保存输入的账号密码
            account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!validateAuthCode()) {
                return;
            }
            // IMEI and IMSI need the phone-state permission; without it the permission is
            // requested and the connection starts from onRequestPermissionsResult instead of here.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                // 没获得权限的情况下就弹出申请权限命令让用户选择
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTrade(tradeAddresses);
            }
        } else if (id == R.id.layout_logingp_on) {
            // The confirm callback persists the chosen minutes under ProgressTimeGP_progress, the
            // key that initLogic reads back on the next visit.
            timePopup = new LoginSeekBarPopup(this, 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String loadingTime) {
                        minuteView.setText(loadingTime + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", loadingTime);
                        app.ProgressTimeGP = loadingTime;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setCancelResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            // Request code 2; the account picked there comes back with result code 577 and fills
            // the account field in onActivityResult.
            intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // With zero or one account type there is nothing to choose, so the tap is ignored; the
            // auth button below follows the same rule.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }


    /**
     * Builds the label list and preselects the item whose code equals the current accountType
     * (index 0 when none matches, the last match when several do). A choice is persisted under
     * account_type_gp, the key loadTradeConfig reads, and relabels the row by the same rule: code
     * 7 gives the customer-number wording.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        int checkedIndex = 0;
        String[] accountTypes = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            AccountTypeItem item = items.get(i);
            if (item.code == accountType) {
                checkedIndex = i;
            }
            accountTypes[i] = item.label;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
        multiChoiceDialog.setItems(accountTypes, checkedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int indexs) {
                app.spUtils.putInt("account_type_gp", items.get(indexs).code);
                accountType = items.get(indexs).code;
                if (items.get(indexs).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Same flow for auth types, persisted under auth_code_gp. Choosing code 0 switches to the
     * visible captcha and draws a new one; any other code masks the input and clears it. The check
     * button then shows the chosen label.
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
        int checkedIndex = 0;
        String[] accountTypes = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            AccountTypeItem item = items.get(i);
            if (item.code == authType) {
                checkedIndex = i;
            }
            accountTypes[i] = item.label;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
        multiChoiceDialog.setItems(accountTypes, checkedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int indexs) {
                app.spUtils.putInt("auth_code_gp", items.get(indexs).code);
                authType = items.get(indexs).code;
                if (items.get(indexs).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });
        multiChoiceDialog.show();
    }


    /**
     * 登录操作
     */
    private void connectTrade(List<String> addressList) {
        // Clearing dialogShowing lets showErrorDialog report failures of this attempt even after
        // the server picker has set the flag.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        // initGpTradeNet builds the connection object from the address list; a null result means
        // there is no address to use, so the loading dialog is removed and nothing is sent.
        app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // The handler is set before connecting so that connection replies reach this screen's
        // processMessage.
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A closed connection is opened with connectDefault and an open one is reused through
        // connectTrade; in both cases the login itself is sent later, from the arg1 0 branch of
        // message 100.
        if(!app.mTradegpNet.isNetConnected()){
            app.mTradegpNet.connectDefault();
        }else{
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 开始登录请求
     */
    public void login(final String account, final String password, final int accountType) {
        // Asks AddressResolver for a device id; the failure path still sends the request, with
        // DeviceUtils.getDeviceId in place of the resolved id.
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
     * Sets the handler again before sending so that the login reply reaches this screen. The yyb
     * code travels as fundAccount.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = deviceId; // 物理机的编号
        loginRequest.macAddress = DeviceUtils.getIpAddress(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only auth type 4 carries the typed code; every other type sends an empty code, including
        // the captcha type 0, which validateAuthCode checks on the device.
        if (authType == 4){
            loginRequest.authType = authType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        }
        else {
            loginRequest.authType = authType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(loginRequest);
        // 保存最后一次登录请求内容
        app.gpLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * Questionnaire index taken from riskUrl in showRiskDialog; it is reused by the question,
     * answer and paper requests and passed on to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Addresses handed to connectTrade by the login button and by the permission callback; set by
     * initLogic and updateBrokerInfo.
     */
    private List<String> tradeAddresses;

    /**
     * Dispatches server replies by msg.what, and inside message 100 by arg1. Each branch either
     * continues a request chain, completes the login, or reports an error and draws a new captcha.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The fields are read again here rather than reusing onClick's values, and
                // authInput is captured now so that the success branch can store it.
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authInput = authCodeEdit.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.authType = authType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authInput;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With gpSdxEnable set, an account hint, if present, is shown first and the
                    // risk dialog follows its button; without it the flow goes straight to
                    // proceedLogin and skips the risk handling.
                    if (app.gpSdxEnable) {
                        String hint = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", hint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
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
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = authInput;
                    app.isGpLogin = true;
                    navigateAfterLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                }else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    questions.clear();
                    for (int i = 0, count = recordTable.size(); i < count; i++) {
                        // getTailInt is called with the row index before that row's fields are
                        // read by their numeric ids.
                        recordTable.getTailInt(i);
                        int questionIndex = recordTable.getInt(682);
                        String questionTitle = recordTable.getString(685);
                        int answerCount = recordTable.getInt(683);
                        ServerInfo info = new ServerInfo();
                        info.code = questionIndex;
                        info.sortOrder = i + 1;
                        info.level = answerCount;
                        info.title = info.sortOrder + "、" + questionTitle;
                        questions.add(info);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    for (int i = 0, count = recordTable.size(); i < count; i++) {
                        recordTable.getTailInt(i);
                        int questionIndex = recordTable.getInt(682);
                        String questionTitle = recordTable.getString(687);
                        ServerInfo info = ServerInfo.findByCode(questionIndex, questions);
                        if (info != null)
                            info.labels.add(questionTitle);
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 recordObj = (RecordTable2) msg.obj;
                    String paperTitle = recordObj.getString(693);
                    try {
                        //跳转到问卷的融合界面
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Clears the stock login flag. arg1 1 opens the connection error dialog with its
            // server picker; any other value shows the message if it is a String. A new captcha is
            // drawn for the next try.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String)
                        showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102://登录错误
                // For the qsdm 34 configuration, a reply containing the machine-binding text is
                // retried at once with authType 1 while the loading dialog stays up; that authType
                // remains until the user picks another type. Other errors dismiss the loading
                // dialog; connection-failure text opens the error dialog and returns before the
                // captcha refresh, and any other text is shown unless the error dialog is already
                // visible.
                if (msg.obj instanceof String && !isSubHandError) {
                    String res = (String) msg.obj;
                    if (iniConfig.getInt("login", "qsdm", 0) == 34
                            && res.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        login(account, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                        if (res.contains("连接交易服务器失败")){
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        }else if (errorDialog==null||!errorDialog.isShowing()){
                            showMessage((String)msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Network availability decides between the server error dialog, which offers the
                // picker, and a toast about the device's network.
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else{
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows riskInfo with button text supplied in dialogButton and acts on the pressed button's
     * value according to riskType; with no riskInfo the login continues at once through
     * proceedLogin.
     */
    private void showRiskDialog() {
        String OutputText = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(OutputText)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", OutputText);
            args.putString("dialog_button", app.gpAccountInfo.basicInfo.dialogButton);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            String riskType = app.gpAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                    dialog.dismiss();
                    // riskType empty or 0: the value 0 keeps the user on this screen, and any
                    // other value continues the login.
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(button.value)) {
                            return;
                        }
                        proceedLogin();
                    }
                    // riskType 1: 0 stays, 1 or 2 continue, 3 or 4 open riskUrl; other values do
                    // nothing.
                    if ("1".equals(riskType)){
                        if ("0".equals(button.value)) {
                            return;
                        } else if ("1".equals(button.value)||"2".equals(button.value)) {
                            proceedLogin();
                        } else if ("3".equals(button.value) || "4".equals(button.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)){
                                // Web URLs open in a browser. Anything else is read as comma
                                // fields, and the first character of field two becomes
                                // protocolIndex, so "paper,2x" gives "2". A missing or empty
                                // second field throws, and the catch falls back to index 1; either
                                // way the questionnaire chain starts.
                                if (url.toLowerCase().startsWith("http")||url.toLowerCase().startsWith("https")){
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                }else {
                                    try {
                                        protocolIndex = url.split(",")[1].substring(0,1);
                                        Log.d(TAG, "mutualInfoClick: "+protocolIndex);
                                        requestMutualInfo(protocolIndex);
                                    }catch (Exception e){
                                        protocolIndex = "1";
                                        Log.d(TAG, "mutualInfoClick: "+protocolIndex);
                                        requestMutualInfo(protocolIndex);
                                    }
                                }
                            }
                        }
                    }
                    // sendFlag decides whether riskType 2 reports the pressed button value to the
                    // server.
                    String SendSel = app.gpAccountInfo.basicInfo.sendFlag;

                    // riskType 2: the value 0 only sends the answer when sendFlag is 1 and stays
                    // here; 1 or 2 send it under the same condition and then continue; 3 or 4
                    // behave as they do for riskType 1.
                    if ("2".equals(riskType)) {
                        if ("0".equals(button.value)) {
                            if ("1".equals(SendSel)) {
                                sendRiskAnswer(button.value);
                            }
                        } else if ("1".equals(button.value)||"2".equals(button.value)) {
                            if ("1".equals(SendSel)) {
                                sendRiskAnswer(button.value);
                                proceedLogin();
                            }else{
                                proceedLogin();
                            }
                        } else if ("3".equals(button.value) || "4".equals(button.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http")||url.toLowerCase().startsWith("https")){
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                }else {
                                    try {
                                        protocolIndex = url.split(",")[1].substring(0,1);
                                        Log.d(TAG, "mutualInfoClick: "+protocolIndex);
                                        requestMutualInfo(protocolIndex);
                                    }catch (Exception e){
                                        protocolIndex = "1";
                                        Log.d(TAG, "mutualInfoClick: "+protocolIndex);
                                        requestMutualInfo(protocolIndex);
                                    }
                                }
                            }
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
     * initPwdFlag 1 forces a code change before the login counts, and the arg1 25 reply completes
     * it later; otherwise the stock login is marked done and navigation follows.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.basicInfo.initPwdFlag)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            navigateAfterLogin();
        }
    }

    /**
     * Sends the confirmation with accountId in code, the trade password in name and the pressed
     * button value in market.
     */
    private void sendRiskAnswer(String SendInDiv) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = SendInDiv;
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * Starts the questionnaire chain. This request and the two below carry the same accountId,
     * trade password and paper index, and the replies with arg1 36, 37 and 39 each trigger the
     * next step in processMessage.
     */
    private void requestMutualInfo(String paperIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = paperIndex;
        app.mTradegpNet.queryQuestions(accountRequest);
    }

    private void requestAnswers(String paperIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = paperIndex;
        app.mTradegpNet.queryAnswers(accountRequest);
    }

    private void requestPaper(String paperIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = paperIndex;
        app.mTradegpNet.queryPaper(accountRequest);
    }

    /**
     * 修改密码
     **/
    private void showModifyPwdDialog() {
        // The confirm callback receives this inflated view so that modfiyPwd can read its three
        // fields.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int indexs) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Requires the old, new and confirm fields to be non-empty and the last two to match, showing
     * a toast and stopping at the first failure. The new value goes into authInput before the
     * request so that the arg1 25 reply can store it; 4 is passed as the change kind.
     */
    public void modfiyPwd(View view) {
        EditText pwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authInput=newPwd;
        requestModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Packs accountId as fundAccount, the current trade password as password, and the old and new
     * codes as name and value.
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        paramItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = type;
        app.mTradegpNet.changePassword(paramItem);
    }

    /**
     * 登录成功后跳转到相应的逻辑
     */
    private void navigateAfterLogin() {
        // For fromPage 18 the branch codes of qqAccountInfo and gpAccountInfo must match;
        // otherwise the new stock session is closed, the login flag is cleared and the screen
        // stays open.
        if (fromPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.branchCode, app.gpAccountInfo.basicInfo.branchCode)) {
            app.isGpLogin = false;
            showToast("期权与股票账户不一致");
            app.mTradegpNet.closeSession();
            return;
        }
        Logger.debug(TAG, "fromWhere:" + fromPage);
        // The account is saved only after a successful login, so initLogic prefills the last
        // account that got through.
        app.spUtils.putString("account_gp", account);
        saveAccount();
        // fromPage picks the exit: 2 and 9 return RESULT_OK, 10 returns 988, 5 opens
        // LockUnlockActivity, 14 opens TradeActivity with trade_index 1, and 18 forwards this
        // intent to QLPolicyTradeActivity; other values just close the screen.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 5) {//股票锁定解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 10) {
            setResult(988);
        } else if(fromPage == 9) {
            setResult(RESULT_OK);
        }else if (fromPage == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        }else if (fromPage == 18){
            // Reusing getIntent keeps the caller's extras for the policy screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    private void setCancelResult() {
        // Only callers that passed fromPage 2 receive an explicit cancel result.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 敲入过的账号保存起来
     */
    private void saveAccount() {
        // Scans slots GP_Account0 through GP_Account<COUNTGP> and deletes the first one whose name
        // equals the account, then appends a fresh record. Example: with COUNTGP 2 and the account
        // in slot 1, slot 1 is removed and slot 3 is written, leaving a gap, because the counter
        // only grows.
        for (int i = 0; i < app.COUNTGP + 1; i++) {//遍历查看是否保存过
            GroupInfo group = AccountStore
                    .load(gson, secureStore, "GP_Account" + i);
            if (group != null && TextUtils.equals(group.name, account)) {//如果保存过则移除
                AccountStore.remove(secureStore, "GP_Account" + i);
                break;
            }
        }
        removeSavedAccount();//并且新建一个
        // Persists the counter so that initView starts from it next time.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void removeSavedAccount() {
        // Builds and stores the record for the current account: COUNTGP is incremented first so
        // that the record takes the next unused slot, code stays empty, and each shareholder name
        // in gpAccountInfo becomes one item.
        app.COUNTGP++;
        GroupInfo group = new GroupInfo();
        String account = this.account;//获取输入的账号
        String password = this.password;//获取输入的密码
        group.name = account;
        group.code = "";
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String temp = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = temp;
            group.items.add(item);
        }
        AccountStore.save(group, gson,
                        secureStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the current local time, in the format shown, under login_time_gp.
        String formatStr = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
        String date = formatter.format(new Date());
        Logger.info("当前时间：" + date);
        app.spUtils.putString("login_time_gp", date + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone verification started in initData, and cancelling it closes this
        // screen; result 577 carries the account picked in AccountManageActivity.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {//从账号管理那里回来的
            accountEdit.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * 保存营业部选项成功索引
     */
    private void saveBusinessCode() {
        // Saved only when the yyb row is in use, so an unused spinner leaves the stored index
        // untouched.
        if (needYyb == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * 获取营业部成功保存索引
     */
    private int getSavedBusinessCode() {
        // Returns the stored Busines_Code value that initYybSpinner uses to restore the spinner
        // selection.
        return TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "") ? 0 : app.spUtils.getInt("Busines_Code");
    }

    /**
     * Lists yybItems; getItem and getItemId return the position itself. Rows are reused through a
     * holder kept in the view tag, and each row shows the text before the first comma, so
     * "Name,101" shows "Name".
     */
    private class YybSpinnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return yybItems == null ? 0 : yybItems.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            View v = view;
            YybViewHolder holder = null;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, viewgroup, false);
                holder = new YybViewHolder();
                holder.textView = (TextView) v.findViewById(R.id.tv_text);
                v.setTag(holder);
            } else {
                holder = (YybViewHolder) v.getTag();
            }
            String[] yybs = yybItems[i].split(",");
            holder.textView.setText("" + yybs[0]);
            return v;
        }

        public final class YybViewHolder {
            public TextView textView;
        }
    }

    /**
     * Clear button beside the account field, shown and hidden by accountTextWatcher.
     */
    private TextView clearView;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        // 122 matches the request made by the login button. When permission is refused, fixed IMEI
        // and IMSI strings are used instead, so the login still proceeds; both paths connect to
        // tradeAddresses.
        switch (requestCode) {
            case 122:
                //如果用户允许了权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                } else {//如果用户拒绝了权限的话，把IMEI和IMSI写成固定值，否则会获取不到
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                }
                connectTrade(tradeAddresses);//开始连接操作
                break;
        }
    }

    /**
     * 检查输入的验证码是否正确
     */
    private boolean validateAuthCode() {
        // Only the captcha type 0 is checked here, and only when authCodeEnabled is 1, the same
        // case in which initLogic drew a captcha, so authCode has been set by the time it is
        // compared.
        if (authType != 0) {
            return true;
        }
        String yourAuthCode = authCodeEdit.getText().toString().trim();
        if (authCodeEnabled != 1) {
            return true;
        }
        if (yourAuthCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        // A wrong code draws a new captcha, so the next attempt must match new digits.
        if (!authCode.equals(yourAuthCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    private void refreshAuthCode() {
        // Draws four random digits onto the captcha icon. In debug builds the field is prefilled
        // with them when type 0 is active; in other builds the field is cleared, which also wipes
        // a masked code typed for another type.
        authCode = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(authCode));
        //释放内存
        captchaGenerator.createCaptcha(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * One configured option: the label is displayed and the code is stored and sent.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code;
        public int extra;
    }

    public void initBrokerInfo() {
        // Does nothing unless qsdm in iniConfig is 0. A saved non-zero brokers_code restores that
        // broker and its addresses; otherwise the name view asks the user to pick one.
        int qsdm = iniConfig.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection only while no broker is set or app.isTradeLogin
        // is false.
        if(app.mBrokersInfo == null||!app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Receives a WrapperBean on the main thread; a null info is ignored, otherwise the broker is
     * applied and saved under brokers_code and brokers_name, the keys initBrokerInfo reads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean info = wrapperBean.getInfo();
        if (info == null) return;
        updateBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Shows the broker's name and its mipmap icon appicon_<code>, falling back to login_icon when
     * no such resource exists; it then rebuilds the stock address list and reloads the trade
     * configuration.
     */
    private void updateBrokerInfo(PairBean info) {
        brokerNameView.setText(info.name);
        app.mBrokersInfo = info;
        //券商图标
        String imgName = "appicon_" + info.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);
        Set<String> serverList = new HashSet<>();
        // Two sources feed the set: the saved addr_list and the packaged brokers.cfg. In each,
        // keys addr1 up to the count of '|' characters are read, stopping at the first missing
        // key; entries that name this broker and do not contain 期权 are kept, cut at their first
        // '|'. The HashSet removes duplicates but does not keep their order.
        String addrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            Logger.debug(TAG, "serverAddrList=" + addrList);
            int addrCount =countOccurrences(addrList,"|");
            for (int i = 1; i <= addrCount; i++) {
                String key = "addr" + i;
                String addr = QuoteUtils.getKeyValue(addrList, key, '=', ',');
                if (TextUtils.isEmpty(addr)) break; //出现第一个断号，直接退出循环
                if (addr.contains(info.name) && !addr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    serverList.add(addr.split("\\|")[0]);
                }
            }
        }
        //获取brokers配置文件
        IniFile brokersConfig = new IniFile();
        String brokersFile = brokersConfig.readText(context, "brokers.cfg");
        brokersConfig.parse(brokersFile);
        String addrListLocal = brokersConfig.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrListLocal);
        int addrCount = countOccurrences(addrListLocal,"|");
        for (int i = 1; i <= addrCount; i++) {
            String key = "addr" + i;
            String addr = QuoteUtils.getKeyValue(addrListLocal, key, '=', ',');
            if (TextUtils.isEmpty(addr)) break; //出现第一个断号，直接退出循环
            if (addr.contains(info.name) && !addr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addr);
                serverList.add(addr.split("\\|")[0]);
            }
        }
        List<String> datas = new ArrayList<>();
        datas.addAll(serverList);
        for (String data : datas) {
            Logger.debug(TAG, "Final addr--->" + data);
        }
        //保存股票连接的所有地址
        app.spUtils.putList(datas, "addr_trade_gp");
        // The new list is narrowed again to the previously chosen server, if it is still present.
        tradeAddresses = filterAddresses(datas, app.spUtils.getString("select_addr_trade_gp"));
        //加载服务器配置文件
        String configFile = "trade_server" + info.code + ".ini";
        Logger.debug(TAG, "读取配置文件:" + configFile);
        // resetConfigurationFile runs before getTradeCfg so that tradeCfg reflects the new broker,
        // and loadTradeConfig then rebuilds the option lists from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches by restarting each search one character past the last hit; the -2 start value
     * makes the first search begin at 0. Example: "a|b|c" with "|" finds index 1, then 3, then
     * none, and returns 2. An empty main string returns 0.
     */
    private int countOccurrences(String mainString, String targetString) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if(index == -2){
                index = -1;
            }
            index += 1;
            index = mainString.indexOf(targetString, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private DialogUtils errorDialog;
    /**
     * Set while the server picker is open, and still set if the picker closes without a confirm,
     * until connectTrade clears it; while it is true, showErrorDialog does nothing.
     */
    private boolean dialogShowing;
    /**
     * Replaces any visible error dialog with a new one; OK opens the server picker and cancel just
     * closes it. Exceptions thrown while showing the dialog are logged, not rethrown.
     */
    private void showErrorDialog(String msg) {
        if(dialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", msg,null,true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerDialog();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the saved stock addresses by their second '|' field, marking and preselecting the one
     * equal to app.mConnectAddress.gpAddress (index 0 when none is). Confirming reconnects with a
     * list holding only the chosen address. Returns early when no addresses are saved.
     */
    private void showServerDialog(){
        List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String curr = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;
        List<String> items = new ArrayList<>();
        int checkedItem = 0, i = 0;
        for (String address : addresses) {
            String organ = QuoteUtils.getField(address, 2, '|');
            if(TextUtils.equals(address,curr)){
                organ = organ+ " (当前连接服务器)";
                checkedItem = i;
            }
            items.add(organ);
            i++;
        }
        dialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(items, checkedItem, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String str, int position) {
                List<String> address = new ArrayList<>();
                address.add(addresses.get(position));
                Logger.debug("address==选择==>"+address.get(0));
                connectTrade(address);
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns the whole list when nothing was selected or no address contains the selection;
     * otherwise it returns a one-element list with the first match, so selecting "B" over
     * ["A|x","B|y","B|z"] gives ["B|y"]. The full list is returned as the same object, not a copy.
     */
    private List<String> filterAddresses(List<String> allAddrs, String selected) {
        List<String> addrs = new ArrayList<>();
        if(TextUtils.isEmpty(selected))  return allAddrs;
        for (String addr : allAddrs) {
            if(addr.contains(selected)){
                addrs.add(addr);
                break;
            }
        }
        if(addrs.size() == 0){
            return allAddrs;
        }else {
            return addrs;
        }
    }
}
