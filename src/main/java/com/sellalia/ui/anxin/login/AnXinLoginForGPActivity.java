/*
 * Runs the stock-trading login screen. It reads account-type and security-mode options from the
 * trade config and restores the last account, branch index and session length from shared
 * preferences. It can also draw and check a local captcha. A login click checks the input and the
 * phone-state permission, then connectTrade opens the connection with the shared handler. Replies
 * arrive in processMessage, which sends the login request, stores the session details and then
 * runs proceedLogin. That path ends in onLoginSuccess, which saves the account record, starts the
 * heartbeat and routes by fromWhichPage. Picking a broker rebuilds the candidate trade address
 * list and reloads the config. The click handler and the later message callbacks share account,
 * password, authCode, authCodeType and accountType.
 */
package com.sellalia.ui.anxin.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录页面(股票)
 */
public class AnXinLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String logTag = AnXinLoginForGPActivity.class.getSimpleName();
    private TextView tvTitle;
    private TextView tvBack;
    private ImageView ivBranch, ivUser, ivAuthCode;
    private Button btnLogin, btnCheck;
    private Spinner spinnerBranch;
    private EditText etAccount, etPassword, etAuthCode;
    private TextView tvClear, tvAccountType, tvBranch, tvBrokerName;
    private LinearLayout layoutProgressTime;
    private RelativeLayout layoutBranch, layoutAuthCode;
    private TextView tvProgressMinute;
    private QlMobileApp mobileApp;
    /**
     * Stays -1 until the branch spinner reports a selection. saveBusinessCode persists it.
     */
    private int branchIndex = -1;

    /**
     * Rebuilt on every click of the session-length row.
     */
    LoginSeekBarPopup popupWindow;
    /**
     * Taken from the input fields when login is clicked. Reused when the login is resent and when
     * the account record is saved.
     */
    private String account, password;
    /**
     * 安全模式
     */
    private int authCodeType;
    /**
     * 账号类型
     */
    private int accountType;
    /**
     * Holds the question list built from the arg1 36 reply. The arg1 37 reply adds answers to it,
     * and the arg1 39 reply passes it to RiskCheckActivity as a Serializable extra, which works
     * because it is an ArrayList.
     */
    private List<ServerInfo> paperQuestions = new ArrayList<>();


    /**
     * The candidate server list handed to connectTrade. filterAddresses narrows it to the user's
     * chosen address when that address matches an entry.
     */
    private List<String> tradeAddrList;

    /**
     * Sent as the value of the answer and paper requests and passed on to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Holds either the code typed at login or, after modfiyPwd, the new password. Success handling
     * copies it into the shared account info.
     */
    private String authCode;
    /**
     * Read from the "from_which_page" extra, with -1 when the extra is absent. onLoginSuccess and
     * setBackResult choose their result or next screen from it.
     */
    private int fromWhichPage = -1;
    /**
     * Preference store that AccountStore uses for the numbered "GP_Account" slots.
     */
    public SpUtils storage;
    public Gson gson = new Gson();
    private ImageView ivBrokerIcon;
    protected IniFile tradeZtIniFile;
    private ProgressDialog progressDialog = null;

    /**
     * Static, so it is shared by the spinner listener and BranchAdapter. Each entry has the form
     * "name,code".
     */
    private static String[] branchNames;
    private BranchAdapter branchAdapter = null;
    /**
     * Set to 1 only when the config asks for a branch; otherwise it is -1. Only when it is 1 are
     * the branch row shown and its index saved.
     */
    private int branchState = -1;
    private String selectedBranch = "";
    /**
     * When this is 1, the captcha row is shown and checkAuthCode enforces the typed code.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * The text of the captcha image currently shown. checkAuthCode compares the typed code against
     * it.
     */
    private String generatedAuthCode;
    /**
     * Loaded lazily from app.getTradeCfg(). applyBroker replaces it after the config files are
     * reset.
     */
    private IniFile tradeCfg = null;

    /**
     * Keys run 0 to n-1 in config order, so get(i) can be used as a list index by the dialogs and
     * updateAuthCodeView.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();

    private DialogUtils dialogUtils;
    /**
     * True while the server-address chooser is open, so that new failure replies do not open the
     * error dialog on top of it.
     */
    private boolean dialogBlocked;

    /**
     * Sets FLAG_SECURE when the config disables screens on password pages. This keeps the window
     * out of screenshots and non-secure displays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * If the SMS switch is on and no phone number is stored, this first opens AuthCodeActivity
     * with request code 1. A cancel from that screen finishes this one through onActivityResult.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app
                .spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);

        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * isHidden, taken from the "go_sy" extra, later decides whether onBackPressed finishes this
     * screen or goes to the main screen.
     */
    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        if (intent != null) {
            isInteractive = intent.getBooleanExtra("dbsx_flag", true);
            isHidden = intent.getBooleanExtra("go_sy", false);
        }
    }

    /**
     * Handles every reply the trade connection posts to the shared handler. what selects success
     * (100), failure (107, 205) or an error text (102), and arg1 and arg2 pick the step within
     * success.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Reads all three fields again and sends the login request with the current
                // account type. The device id is resolved first.
                if (msg.arg1 == 0) {
                    account = etAccount.getText().toString().trim();
                    password = etPassword.getText().toString().trim();
                    authCode = etAuthCode.getText().toString().trim();
                    loginWithDeviceId(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.authType = authCodeType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authCode;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    app.isGpLogin = true;
                    queryMessages();
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = authCode;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg1 == 36) {
                    Log.e(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 recordSet = (RecordTable2) msg.obj;
                    paperQuestions.clear();
                    int nCurRecordCnt = recordSet.size();
                    for (int i = 0; i < nCurRecordCnt; i++) {
                        // Called once per row before the getInt and getString reads, which take no
                        // row index of their own.
                        recordSet.getTailInt(i);
                        int mQuestionId = recordSet.getInt(682);
                        String mQuestion = recordSet.getString(685);
                        ServerInfo mQuestionResult = new ServerInfo();
                        mQuestionResult.code = mQuestionId;
                        mQuestionResult.sortOrder = (i + 1);
                        mQuestionResult.title = mQuestionResult.sortOrder + "、" + mQuestion;
                        paperQuestions.add(mQuestionResult);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 recordSet = (RecordTable2) msg.obj;
                    int nCurRecordCnt = recordSet.size();
                    for (int i = 0; i < nCurRecordCnt; i++) {
                        recordSet.getTailInt(i);
                        String mAnswer = recordSet.getString(687);
                        int mQuestionId = recordSet.getInt(682);
                        ServerInfo mQuestionResult = ServerInfo.findByCode(mQuestionId, paperQuestions);
                        if (mQuestionResult != null) {
                            mQuestionResult.labels.add(mAnswer);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 recordSet = (RecordTable2) msg.obj;
                    String paper_name = recordSet.getString(693);
                    try {
                        Intent intent = new Intent(AnXinLoginForGPActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paper_name);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) paperQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.arg2 == 108 && msg.arg1 == 153 && msg.obj instanceof RecordTable2) {
                    if (((RecordTable2) msg.obj).size() > 0) {
                        Intent intent = new Intent(this, AnXinAgencyActivity.class);
                        intent.putExtra("from_where", "from_gp");
                        intent.putExtra("token_flag", "1");
                        intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
                        startActivityForResult(intent, 103);
                    } else {
                        proceedLogin();
                    }
                }
                break;
            // A failure clears the logged-in flag. arg1 1 shows the connection error dialog, from
            // which the user can pick another server. A text payload is only toasted. The captcha
            // is redrawn so a retry needs a fresh code.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) //连接失败
                {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            // Uses the network state to choose between the server error dialog and a plain network
            // toast.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                // Text errors are ignored while isSubHandError is set, but the 153/108
                // continuation and the captcha refresh below still run.
                if (msg.obj instanceof String && !isSubHandError) {
                    String error = (String) msg.obj;
                    // Under qsdm 34 a device-binding error switches the security mode to 1 and
                    // resends the login. Loading stays visible, and the break skips the captcha
                    // refresh.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && error.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithDeviceId(account, password, accountType);
                        break;
                    }
                    dismissLoading();
                    // Opens the server error dialog and breaks, so the captcha is not refreshed in
                    // this case.
                    if (error.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                    // Keeps a plain message from stacking over an error dialog that is already
                    // showing.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                // An error reply to the message query still lets the login continue.
                if (msg.arg2 == 108 && msg.arg1 == 153) {
                    proceedLogin();
                }
                refreshAuthCode();
                break;

        }
    }

    /**
     * 需要修改口令时弹出修改框，否则完成登录
     */
    private void proceedLogin() {
        // loginFlag "1" means the code must be changed first. Login finishes only after the arg1
        // 25 reply.
        if ("1".equals(app.gpAccountInfo.basicInfo.loginFlag)) {//判断是否需要修改密码
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    //请求答案
    private void requestAnswers(String protocolIndex) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest queryTask = new AccountRequest();
        queryTask.code = mobileApp.gpAccountInfo.basicInfo.accountId;//  账号
        queryTask.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;//  密码
        queryTask.value = protocolIndex;
        mobileApp.mTradegpNet.queryAnswers(queryTask);
    }

    //请求试卷
    private void requestPaper(String protocolIndex) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest queryTask = new AccountRequest();
        queryTask.code = mobileApp.gpAccountInfo.basicInfo.accountId;//  账号
        queryTask.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;//  密码
        queryTask.value = protocolIndex;
        mobileApp.mTradegpNet.queryPaper(queryTask);
    }

    /**
     * 展示密码修改的Dialog
     */
    private void showModifyPwdDialog() {
        // The inflated view is captured by the listener so that modfiyPwd can read its three
        // fields when the user confirms.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    //修改密码
    public void modfiyPwd(View convertView) {
        EditText et_pwd = convertView.findViewById(R.id.et_pwd);
        EditText et_newPwd = convertView.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = convertView.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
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
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCode = newPwd;
        requestModifyPwd(pwd, newPwd, 4);
    }


    /**
     * 修改密码请求
     */
    private void requestModifyPwd(String oldPwd, String newPwd, int kind) {
        // Identifies the session with the stored account id and trade password. name and value
        // carry the old and new codes, and kind selects what is changed (4 from modfiyPwd).
        app.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        paramItem.password = app.gpAccountInfo.basicInfo.tradePassword;

        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = kind;
        app.mTradegpNet.changePassword(paramItem);
    }

    @Override
    protected void initView() {
        // fromWhichPage is read here and then used by initLogic and every exit path.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        // 是否启用验证码登录
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvBrokerName = findViewById(R.id.tv_qs);
        ivBrokerIcon = findViewById(R.id.iv_qsicon);
        etAccount = findViewById(R.id.et_user);
        etPassword = findViewById(R.id.et_pwd);
        tvAccountType = findViewById(R.id.tv_type);
        btnLogin = findViewById(R.id.btn_login_trade);
        layoutProgressTime = findViewById(R.id.layout_logingp_on);
        tvProgressMinute = findViewById(R.id.tv_logingp_minute);
        spinnerBranch = findViewById(R.id.spinner_yyb);
        tvBranch = findViewById(R.id.tv_yyb);
        layoutBranch = findViewById(R.id.rl_yyb_code);
        ivBranch = findViewById(R.id.iv_yyb2);
        ivUser = findViewById(R.id.iv_user);
        etAuthCode = findViewById(R.id.et_authCode);
        ivAuthCode = findViewById(R.id.iv_authCode);
        layoutAuthCode = findViewById(R.id.rl_login_authcode);
        tvClear = findViewById(R.id.tv_clear);
        storage = SpUtils.getInstance(this);
        // Restores the count of saved account slots. saveGpAccount scans and extends them using
        // this count.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        btnCheck = findViewById(R.id.bt_check);
        // 添加监听文本的输入
        etAccount.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutProgressTime.setOnClickListener(this);
        layoutBranch.setOnClickListener(this);
        ivBranch.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        // iv_accType gets the same listener again in initBrokerInfo.
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * initBrokerInfo runs first because applyBroker can replace tradeCfg and tradeAddrList and
     * reload the config itself.
     */
    @Override
    protected void initLogic() {
        //获取用戶信息（如果有）
        initBrokerInfo();
        loadLoginConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);

        // Prefill order: the intent's account extra, then an empty field when coming from page 3,
        // then the last saved "account_gp".
        String account = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_gp");
            }
        }
        etAccount.setText(account);
        // Puts the cursor after the prefilled account.
        etAccount.setSelection(etAccount.getText().toString().trim().length());
        if (authCodeSwitch == 1) {
            layoutAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            layoutAuthCode.setVisibility(View.GONE);
        }
        // The saved session length overrides the app default and is also copied into
        // app.ProgressTimeGP.
        String progressValue = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressValue)) {
            tvProgressMinute.setText(progressValue + "分钟");
            app.ProgressTimeGP = progressValue;
        } else {
            tvProgressMinute.setText(app.ProgressTimeGP + "分钟");
        }

        // Uses the saved address list. If the saved selection string appears in one of its
        // entries, only the first such entry is kept.
        tradeAddrList = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Does nothing when no security modes are configured, so authCodeType keeps its old value. The
     * default is the "auth_code_gp" preference, or the first option's code. For example, options
     * with codes 0 and 4 and no preference give 0: the captcha image is shown, the input is
     * numeric, and the switch button is labelled with the code-0 option.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int defaultCode = app.spUtils.getInt("auth_code_gp", -1);
            defaultCode = defaultCode == -1 ? authCodeTypes.get(0).code : defaultCode;
            // With a single option the switch button is hidden for a captcha (code 0). For any
            // other code it is shown as a label.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnCheck.setText(authCodeTypes.get(0).name);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == defaultCode) {
                        btnCheck.setText(authCodeTypes.get(i).name);
                        break;
                    }
                }
                if (defaultCode == 0) {     //验证码
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {                    //登陆口令
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }
            authCodeType = defaultCode;
        }
    }

    /**
     * Parses "|"-separated entries of comma fields. Account types read name, code and flag from
     * fields 1, 2 and 3. Security modes read the code from field 3 and the flag from field 2, so
     * "B,1,4" gives code 4 and flag 1.
     */
    private void loadLoginConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountString = tradeCfg.getString("login", "账号类型", "");
        String authCodeString = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        // The pipe is escaped because split takes a regex. An empty config value still yields one
        // empty entry.
        String[] accountStrings = accountString.split("\\|");
        accountTypes.clear();
        if (accountStrings.length > 0) {
            for (int i = 0; i < accountStrings.length; i++) {
                AccountOption option = new AccountOption();
                option.name = QuoteUtils.getField(accountStrings[i], 1, ',');
                option.code = QuoteUtils.getIntField(accountStrings[i], 2, ',');
                option.flag = QuoteUtils.getIntField(accountStrings[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // The saved "account_type_gp" wins over the first configured type. Code 7 is labelled
        // customer number; every other code is labelled fund account.
        int defaultAccountType = app.spUtils.getInt("account_type_gp", -1);
        defaultAccountType = defaultAccountType == -1 ? accountTypes.get(0).code : defaultAccountType;
        if (defaultAccountType == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType = defaultAccountType;
        String[] authCodeStrings = authCodeString.split("\\|");
        authCodeTypes.clear();
        if (accountStrings.length > 0) {
            for (int i = 0; i < authCodeStrings.length; i++) {
                AccountOption option = new AccountOption();
                option.name = QuoteUtils.getField(authCodeStrings[i], 1, ',');
                option.code = QuoteUtils.getIntField(authCodeStrings[i], 3, ',');
                option.flag = QuoteUtils.getIntField(authCodeStrings[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }
        // The security-mode view and branch spinner are rebuilt each time the config is reloaded.
        updateAuthCodeView();
        initBranchSpinner();
    }

    private void initBranchSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Only a "yes" value enables the branch row, which is filled from dep1 to depN in the
        // trade_zhongtai section. N comes from DepAccount, and empty entries are skipped.
        if (TextUtils.equals(tradeCfg.getString("login", "是否需要设置营业部", "no"), "yes")) {
            branchState = 1;
        } else {
            branchState = -1;
        }
        if (branchState == 1) {
            layoutBranch.setVisibility(View.VISIBLE);
            tradeZtIniFile = app.getTradZtMIniFile();
            int count = tradeZtIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> branchList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String section = "dep" + (i + 1);
                String dep = tradeZtIniFile.getString("trade_zhongtai", section, "");
                if (dep.length() > 0) {
                    String name = QuoteUtils.getField(dep, 1, ',');
                    int code = QuoteUtils.getIntField(dep, 3, ',');
                    branchList.add(name + "," + code);
                }
            }
            branchNames = branchList.toArray(new String[0]);

            branchAdapter = new BranchAdapter();
            spinnerBranch.setAdapter(branchAdapter);
            spinnerBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Entries are built as "name,code", so index 1 is the branch code. It is
                    // stored in app.yybCode and sent as fundAccount with the login.
                    selectedBranch = branchNames[position];
                    branchIndex = position;
                    String[] codes = selectedBranch.split(",");
                    app.yybCode = codes[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index saved by saveBusinessCode from the last successful login.
            int price = getSavedBusinessCode();
            spinnerBranch.setSelection(price);
        } else {
            layoutBranch.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Empty account or password stops here, and so does a failed captcha check. Without the
        // phone-state permission, the connection is deferred to onRequestPermissionsResult,
        // request 122, which connects whether or not it is granted.
        if (id == R.id.btn_login_trade) {
            account = etAccount.getText().toString().trim();
            password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkAuthCode())
                return;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(logTag, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(logTag, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);

                connectTrade(tradeAddrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            popupWindow = new LoginSeekBarPopup(this, 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(layoutProgressTime, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                // The chosen minutes are saved under "ProgressTimeGP_progress", the same key
                // initLogic reads on the next launch.
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String value) {
                        tvProgressMinute.setText(value + "分钟");
                        app.spUtils.putString("ProgressTimeGP_" + "progress", value);
                        app.ProgressTimeGP = value;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            // setBackResult must run before finish so that page 2 receives the cancel result.
            setBackResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            spinnerBranch.performClick();
        } else if (id == R.id.iv_user) {
            Intent accountComingIntent = new Intent(this, AccountManageActivity.class);
            accountComingIntent.putExtra("from_which_page_account", 14);
            // Request code 2 is exempt from the cancel-finishes rule in onActivityResult. A 577
            // result fills in the chosen account.
            startActivityForResult(accountComingIntent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The type dialogs open only when there is something to choose.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            etAccount.setText("");
        }
    }


    /**
     * One parsed config entry. code is the value compared, saved and sent; name is the label
     * shown.
     */
    private class AccountOption {
        public String name = "";
        public int code;
        public int flag;
    }

    /**
     * Preselects the option whose code equals the current accountType, or index 0 if none match.
     * The choice is saved under "account_type_gp" and changes the label as loadLoginConfig does.
     */
    private void showAccountTypeDialog(SparseArray<AccountOption> optionSparseArray) {
        String[] items = new String[optionSparseArray.size()];
        int position = 0;
        for (int i = 0; i < optionSparseArray.size(); i++) {
            if (optionSparseArray.get(i).code == accountType) {
                position = i;
            }
            items[i] = optionSparseArray.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, position, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int which) {
                app.spUtils.putInt("account_type_gp", optionSparseArray.get(which).code);
                accountType = optionSparseArray.get(which).code;
                if (optionSparseArray.get(which).code == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Works like the account-type dialog but saves under "auth_code_gp". Code 0 brings back the
     * captcha image with a new code. Any other code hides the image and clears the field for a
     * password-style entry.
     */
    private void showAuthCodeTypeDialog(SparseArray<AccountOption> optionSparseArray) {
        String[] items = new String[optionSparseArray.size()];
        int position = 0;
        for (int i = 0; i < optionSparseArray.size(); i++) {
            if (optionSparseArray.get(i).code == authCodeType) {
                position = i;
            }
            items[i] = optionSparseArray.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, position, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int which) {
                app.spUtils.putInt("auth_code_gp", optionSparseArray.get(which).code);
                authCodeType = optionSparseArray.get(which).code;
                if (optionSparseArray.get(which).code == 0) {     //验证码
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {                    //登陆口令
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
                btnCheck.setText(choice);
            }
        });
        dialog.show();
    }


    /**
     * 连接交易服务器
     */
    private void connectTrade(List<String> list) {
        // Reset so that failures on this new attempt can show the error dialog again.
        dialogBlocked = false;

        showLoading("登录中，请稍侯...");
        // Builds the connection from the given addresses. A null result means there is no usable
        // address, so loading is cleared and nothing is sent.
        app.initGpTradeNet(list);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(logTag, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // Replies arrive through the handler set above: connectDefault when disconnected,
        // otherwise connectTrade with the fixed string.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Resolves a device id before sending. On failure it falls back to DeviceUtils.getDeviceId(),
     * so the request is always sent with some id.
     */
    public void loginWithDeviceId(String account, String password, int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendGpLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                String deviceId = DeviceUtils.getDeviceId();
                sendGpLoginRequest(account, password, accountType, deviceId);
            }
        });
    }

    /**
     * Only security mode 4 sends the typed code. Other modes send an empty code, and a captcha
     * (mode 0) is checked only on the device. The finished request is also kept as JSON in
     * app.gpLoginInfo.
     */
    private void sendGpLoginRequest(String account, String password, int accountType, String macIp) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = macIp;
        loginRequest.macAddress = DeviceUtils.getIpAddress(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        // A fixed client version string is sent with every login.
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = etAuthCode.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(loginRequest);
        app.gpLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * 登录成功
     */
    private void onLoginSuccess() {
        // When opened from page 18, the option and stock account ids must match. Otherwise the
        // session is closed, the flag cleared, and the screen stays open.
        if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            showToast("期权与股票账户不一致");
            app.isGpLogin = false;
            app.mTradegpNet.closeSession();
            return;
        }
        app.isGpLogin = true;

        Logger.debug(logTag, "fromWhere:" + fromWhichPage);

        app.spUtils.putString("account_gp", account);
        saveGpAccount();
        // The heartbeat is started on its own thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();

            }
        }).start();
        // from which page
        if (fromWhichPage == 2) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 10) {
            setResult(988);
        } else if (fromWhichPage == 9) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 14) {
            Intent intent = new Intent(AnXinLoginForGPActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhichPage == 18) {
            // Reusing getIntent passes every extra this screen received on to
            // QLPolicyTradeActivity.
            Intent intent = getIntent();
            intent.setClass(AnXinLoginForGPActivity.this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * Only page 2 gets an explicit cancel; other callers get the default result.
     */
    private void setBackResult() {
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 保存股票账号
     */
    private void saveGpAccount() {
        // Scans slots 0 to COUNTGP and removes the first one whose name equals the account, then
        // appends a fresh record. For example, with COUNTGP 3 and the account in slot 1, slot 1 is
        // removed, the record goes to slot 4, and the count becomes 4. Removed slots leave gaps,
        // so load can return null.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, storage, "GP_Account" + i) != null && TextUtils.equals(AccountStore.load(gson, storage, "GP_Account" + i).name, account)) {
                AccountStore.remove(storage, "GP_Account" + i);
                break;
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * 保存股票账号记录
     */
    private void saveAccountRecord() {
        // The count rises before saving, so a first save with a count of 0 writes slot 1.
        ++app.COUNTGP;
        GroupInfo groupInfo = new GroupInfo();
        String name = account;
        String code = "";
        groupInfo.name = name;
        groupInfo.code = code;
        // Each shareholder name becomes one group item. The group code is left empty.
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String shareholderCode = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = shareholderCode;
            groupInfo.items.add(groupItem);
        }

        AccountStore.save(groupInfo, gson, storage, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the current local time under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        //获取当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String currentTime = format.format(curDate);
        Logger.info("当前时间：" + currentTime);
        app.spUtils.putString("login_time_gp", currentTime + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancel except from the account manager (request 2) closes this screen too, for
        // example from the SMS screen or the agency screen. Result 577 expects data to carry the
        // account.
        if (resultCode == RESULT_CANCELED && requestCode != 2) {
            finish();
        } else if (resultCode == 577) {
            String account = data.getStringExtra("account_gp_zjzh");
            etAccount.setText(account);
        }

        // An OK result from the agency screen (request 103) continues the login where the
        // empty-result case would.
        if (requestCode == 103 && resultCode == RESULT_OK) {
            //判断是否需要修改密码
            proceedLogin();
        }
    }

    /**
     * 保存营业部索引
     */
    private void saveBusinessCode() {

        // Only saved when the branch row is in use.
        if (branchState == 1) {
            app.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    /**
     * Reports zero items until branchNames is set, and shows only the name part of each
     * "name,code" entry.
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

        public final class ViewHolder {
            public TextView tvText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //This is where you setText for every item in your Spinner
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered, and keeps its TextView in the
            // tag for reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder.tvText = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String[] codes = branchNames[position].split(",");
            holder.tvText.setText(codes[0] + "");
            return convertView;
        }
    }

    /**
     * 获取已存储的营业部索引
     */
    private int getSavedBusinessCode() {

        // Turning the stored int into a string never gives an empty result, so the saved
        // "Busines_Code" value is what gets returned.
        return TextUtils.isEmpty(app.spUtils.getInt("Busines_Code") + "") ? 0 : app.spUtils.getInt("Busines_Code");
    }

    private void refreshAuthCode() {
        // Draws four random digits as the captcha background. In debug builds with mode 0 the
        // field is prefilled with the answer; outside debug it is cleared.
        generatedAuthCode = codeGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(codeGenerator.createCaptcha(generatedAuthCode));
        codeGenerator.createCaptcha(generatedAuthCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()){
            if (authCodeType == 0){
                etAuthCode.setText(generatedAuthCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    // 监听输入框输入的文字为账户输入
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Shows the clear button only while the account field has text.
            if (editable.length() > 0) {// 显示清除按钮
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 校验输入的数字验证码
     */
    private boolean checkAuthCode() {
        // Passes at once unless the mode is captcha (0) and the captcha switch is on. Then the
        // code must be non-empty and match exactly. For example, generated "4821" and typed "4812"
        // fails and draws a new code.
        if (authCodeType != 0) {
            return true;
        }
        String authCode = etAuthCode.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }
        if (authCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!generatedAuthCode.equals(authCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in onClick. A denial stores placeholder IMEI and IMSI
            // strings, and the connection still starts.
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                }
                connectTrade(tradeAddrList);
            }
            break;
        }
    }


    //------------------------获取交易登录信息，切换券商功能------------------
    public void initBrokerInfo() {
        // Runs only when the qsdm config is 0. Otherwise the broker row, saved broker and address
        // rebuild are left alone.
        if (iniConfig.getInt("login", "qsdm", -1) != 0)
        {
            return;
        }
        // A saved broker code other than 0 is restored and applied. Otherwise the name label asks
        // the user to choose.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");//券商的名字
            applyBroker(app.mBrokersInfo);
        } else {
            tvBrokerName.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens the broker chooser only when no broker is set or isTradeLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    //监听选择的券商
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean info = bean.getInfo();
        if (info == null) {
            return;
        }
        applyBroker(info);
        app.spUtils.putInt("brokers_code", info.code);//券商编号
        app.spUtils.putString("brokers_name", info.name);//券商的名字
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
     * Loads the icon by the resource name "appicon_" plus the code, falling back to the default
     * icon. It collects addresses from the server list in preferences and then the bundled
     * brokers.cfg. It then saves and filters the list and reloads the trade config for this
     * broker.
     */
    private void applyBroker(PairBean pairBean) {
        tvBrokerName.setText(pairBean.name);
        app.mBrokersInfo = pairBean;
        String imgStr = "appicon_" + pairBean.code;
        int imgId = getResources().getIdentifier(imgStr, "mipmap", context.getPackageName());
        Logger.debug(logTag, "imgId:" + imgId);
        if (imgId != 0) {
            ivBrokerIcon.setImageResource(imgId);
        } else {
            ivBrokerIcon.setImageResource(R.mipmap.login_icon);
        }
        //过滤地址,优先级：服务器>config
        Set<String> set = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(logTag, "serverAddrList=" + serverAddrList);
            // The number of "|" characters sets how many keys are tried, addr1 to addrN. The loop
            // stops at the first missing key.
            int addrNum = countOccurrences(serverAddrList, "|");//分割地址数量
            for (int i = 1; i <= addrNum; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                // An entry is kept if it contains the broker name and does not contain "期权". Only
                // the text before its first "|" is kept.
                if (serveraddr.contains(pairBean.name) && !serveraddr.contains("期权")/*屏蔽期权*/) {
                    Logger.debug(logTag, "serveraddr:" + serveraddr);
                    String[] addrList = serveraddr.split("\\|");
                    set.add(addrList[0]);
                }
            }
        }
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(logTag, "addrList=" + addrList);
        int addrNum = countOccurrences(addrList, "|");//分割地址数量
        for (int i = 1; i <= addrNum; i++) {
            String localaddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) {
                break;
            }
            if (localaddr.contains(pairBean.name) && !localaddr.contains("期权")) {
                Logger.debug(logTag, "localaddr:" + localaddr);
                String[] addrParts = localaddr.split("\\|");
                set.add(addrParts[0]);
            }
        }
        //除去重复地址后的集合
        List<String> serveraddrList = new ArrayList<>();
        serveraddrList.addAll(set);
        for (String addrs : serveraddrList) {
            Logger.debug(logTag, "Final addr--->" + addrs);
        }
        //保存最终匹配的地址
        app.spUtils.putList(serveraddrList, "addr_trade_gp");
        tradeAddrList = filterAddresses(serveraddrList, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(logTag, "读取配置文件:trade_server" + pairBean.code + ".ini");
        //更新配置文件
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadLoginConfig();
    }

    // 统计字符包含数量的方法
    private int countOccurrences(String str, String subStr) {
        // -2 marks the first pass so the search starts at index 0. Each later search starts one
        // past the last match. For example, "a|b|c" with "|" gives 2.
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2)
                index = -1;//第一次执行
            index++;
            index = str.indexOf(subStr, index);//目标字符串在大字符串中的下标
            if (index != -1)
                count++;
        }
        return count;
    }

    private void showErrorDialog(String title) {
        // Does nothing while the address chooser is open. Otherwise it closes any dialog already
        // showing before opening a new one.
        if (dialogBlocked) {
            return;
        }
        try {
            // 1.先关闭提示框
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            // 2.显示弹框提示
            dialogUtils = new DialogUtils(this, "提示", title, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK offers the saved server list so the user can retry on another address.
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.info(logTag + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Labels each saved address with its second "|" field and marks and preselects the one
     * currently connected. Confirming connects to that single address. dialogBlocked stays true
     * until a confirm or the next connectTrade.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> addressList = new ArrayList<>();
        int selectIndex = 0;
        int i = 0;
        for (String address : addresses) {
            String describe = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, currentAddr)) {
                describe += " (当前连接服务器)";
                selectIndex = i;
            }
            addressList.add(describe);
            i++;
        }
        dialogBlocked = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this);
        singleChoiceDialog.setTitle("选择交易服务器");
        singleChoiceDialog.setItems(addressList, selectIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String choice, int which) {
                List<String> list = new ArrayList<>();
                list.add(addresses.get(which));
                Logger.debug("address==选择==>" + list.get(0));
                connectTrade(list);
                dialogBlocked = false;
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * Returns a one-item list with the first address containing the selection. With an empty
     * selection or no match it returns the source list itself. For example, the selection "b"
     * against ["a|x", "b|y"] gives ["b|y"].
     */
    private List<String> filterAddresses(List<String> sourceAddrList, String bdzwAddrStr) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(bdzwAddrStr)) {
            for (String serverAddr : sourceAddrList) {
                if (serverAddr.contains(bdzwAddrStr)) {
                    result.add(serverAddr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return sourceAddrList;
        } else {
            return result;
        }
    }

    @Override
    public void onBackPressed() {
        // With "go_sy" set, back opens the main screen and posts IntPair(0, 0) instead of
        // finishing.
        if (!isHidden) {
            setBackResult();
            finish();
        } else {
            startActivity(new Intent(this, QLMainActivityNew.class));
            EventBus.getDefault().post(new IntPair(0, 0));
        }
    }

    //查询消息列表
    private void queryMessages() {
        // Sends the stored account id and trade password with "0" as the last argument. The reply
        // is handled in processMessage where arg1 is 153 and arg2 is 108.
        mobileApp.mTradegpNet.setHandler(handler);
        String jys_zh = mobileApp.gpAccountInfo.basicInfo.accountId;
        String jys_pwd = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        TradeRequests.queryMessages(mobileApp.mTradegpNet, jys_zh, jys_pwd, "0");
    }
}
