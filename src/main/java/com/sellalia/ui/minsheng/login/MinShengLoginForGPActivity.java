/*
 * Runs the stock-trading login screen. It builds the account-type, auth-method and branch pickers
 * from the trade config, checks the typed credentials and local captcha, and connects through
 * app.mTradegpNet with handler set so server replies arrive in processMessage. A message with what
 * 100 and arg1 0 sends the login request, and arg1 1 reports acceptance. An accepted login can
 * pass through an account notice, a risk dialog and a forced password change before onLoginSuccess
 * saves the account history, starts the heartbeat and routes by fromWhichPage. The account,
 * password, accountType and authCodeType fields carry state between the click, the async device-id
 * lookup and the handler callbacks.
 */
package com.sellalia.ui.minsheng.login;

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
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MinShengLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The tag is taken from LoginForGPActivity, so this class logs under that class's simple name.
     */
    private static final String TAG = LoginForGPActivity.class.getSimpleName();
    private QlMobileApp mobileApp;
    /**
     * Read from the "from_which_page" extra, and -1 when it is absent. It picks the destination
     * and result code in onLoginSuccess; 3 also leaves the account field empty in initLogic.
     */
    private int fromWhichPage = -1;
    private TextView tvClear;
    public Gson gson = new Gson();
    /**
     * SpUtils instance that AccountStore reads and writes for the numbered "GP_Account" history
     * slots.
     */
    public SpUtils accountStore;

    private TextView tvTitle;
    private TextView tvBack, tvBroker;
    private ImageView ivBroker;
    private EditText etUser;
    private EditText etPwd;
    private TextView tvAccountType;
    private Button btnLogin;
    private LinearLayout layoutMinute;
    private TextView tvMinute;
    private ProgressDialog progressDialog = null;
    LoginSeekBarPopup progressPopup;
    protected IniFile zhongtaiIni;
    private BranchAdapter yybAdapter = null;

    /**
     * Each entry is "label,code" as built by loadBranchConfig; the spinner listener and
     * BranchAdapter index it by spinner position. Being static, it is shared by every instance of
     * this activity.
     */
    private static String[] branchOptions = null;
    /**
     * 1 when the config asks for a branch, otherwise -1; saveBusinessCode persists the spinner
     * index only when it is 1.
     */
    private int yybEnabled = -1;
    private String selectedYyb = "";
    /**
     * Stays -1 until the spinner reports a selection, and that value is what gets stored under
     * "Busines_Code" then.
     */
    private int selectedYybIndex = -1;
    private RelativeLayout rlYybCode;
    private Spinner spinnerYyb;
    private TextView tvYyb;
    private ImageView ivYyb;
    private ImageView ivUser;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    /**
     * Loaded from iniConfig; 1 shows the captcha row and turns on the local check in
     * validateAuthCode.
     */
    private int authCodeSwitch = -1;
    private RelativeLayout rlAuthCode;
    /**
     * The four digits last drawn by refreshCaptcha; validateAuthCode compares the typed text with
     * exactly this value.
     */
    private String captchaText;
    private Button btCheck;
    /**
     * Both hold a ChoiceItem.code, not a list position; they are sent in LoginRequest and copied
     * into gpAccountInfo after acceptance.
     */
    private int accountType, authCodeType;
    /**
     * Captured from the fields at login time. newPassword first holds the auth-code text, and
     * modfiyPwd later overwrites it with the new password.
     */
    private String account, password, newPassword;
    /**
     * Server addresses handed to connectTrade: one entry when the saved selected address matches,
     * otherwise the whole stored list.
     */
    private List<String> addressList;
    private String riskIndex;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * One option parsed from a comma-separated config item; label is what the pickers show, and
     * code is what gets persisted and sent.
     */
    private class ChoiceItem {
        public String label = "";
        public int code;
        public int flag;
    };
    /**
     * Keys are the positions 0..n-1 from parsing, so get(i) works as a list index in the dialogs.
     */
    private SparseArray<ChoiceItem> accountTypes = new SparseArray<>();
    private SparseArray<ChoiceItem> authCodeTypes = new SparseArray<>();
    private DialogUtils alertDialog;
    /**
     * True while the server picker is open. showErrorDialog returns early then, so a further
     * connection failure does not put a dialog over the picker; connectTrade clears it.
     */
    private boolean addressDialogShowing;

    /**
     * Shows the clear button only while the account field has text; typing or clearing it keeps
     * the two in step.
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
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取是否保护模式(是否允许截屏)
        boolean isProtect = QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled();
        // FLAG_SECURE keeps the window out of screenshots when the app config disables screen
        // capture on password pages.
        if (isProtect) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // With the SMS switch on and no stored phone, AuthCodeActivity opens first with request
        // code 1; cancelling it finishes this screen through onActivityResult, because only
        // request code 2 is spared.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(MinShengLoginForGPActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // The layout has to be set before any findViewById call on this activity can find the
        // login views.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        // Dispatches messages posted by mTradegpNet through the handler registered in
        // connectTrade, sendLoginRequest and the other request senders.
        switch (msg.what) {
            // Connection failure: with a network up it offers the error dialog, whose OK opens the
            // server picker; otherwise it only toasts. A fresh captcha is drawn so the retry needs
            // a new code.
            case 205: {
                dismissLoading();
                if(DeviceUtils.isNetworkAvailable(activity)){
                    showErrorDialog("连接交易服务器失败!");
                }else{
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
            }
            break;
            case 100: {
                // arg1 0 re-reads the fields and sends the login; arg1 1 means the login was
                // accepted; arg1 25 answers the kind-4 password change sent from modfiyPwd.
                if (msg.arg1 == 0) {
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    newPassword = etAuthCode.getText().toString().trim();
                    loginWithCaptcha(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // The chosen auth and account types, the password and the auth text are stored
                    // on the session info so later trade requests can read them.
                    app.gpAccountInfo.basicInfo.authType = authCodeType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    // Overwrites the per-account "ACCOUNT" preference with an empty string once a
                    // login is accepted.
                    app.spUtils.putString("ACCOUNT" + account, "");

                    // When gpSdxEnable is set, a non-empty account notice is shown first and the
                    // risk dialog follows its OK; otherwise doLogin runs directly.
                    if (mobileApp.gpSdxEnable) {//风险提示
                        String accountNotice = mobileApp.gpAccountInfo.basicInfo.accountNotice;
                        if (!TextUtils.isEmpty(accountNotice)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountNotice);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem data) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        doLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // After a forced password change, the new password becomes the stored auth
                    // code and the session counts as logged in.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();//保存登录时间
                    saveBusinessCode();//股票保存营业部
                    finish();
                }
            }
            break;
            case 102: {
                // Server error text is handled only when isSubHandError is false. With qsdm 34 and
                // the machine-binding text, it re-sends the login with authCodeType 1 and keeps
                // the loading indicator up instead of showing the error.
                if ((msg.obj instanceof String) && !isSubHandError) {
                    String content = (String) msg.obj;
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && content.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithCaptcha(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (content.contains("连接交易服务器失败"))
                    {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Skips the plain message while an alert dialog is already showing, so the
                    // connection-error dialog stays on top.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                // Runs for every 102 message, including non-string ones, so each rejected attempt
                // needs a new captcha.
                refreshCaptcha();

            }
            break;
            // Session failure: the login flag is cleared first; arg1 1 is shown as a connection
            // failure with the server picker, and any other text is only toasted.
            case 107: {
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshCaptcha();
            }
            break;
        }
    }

    /**
     * Shows riskInfo with the server's riskButtons, then riskType decides what each button value
     * does. Empty or "0": value "0" stays, and any other value logs in. "1" and "2": value "0"
     * stays; "1" or "2" log in; "3" or "4" open riskUrl. Under "2", when riskReportFlag is "1",
     * choices "0", "1" and "2" are also reported through reportRiskChoice. With no risk text it
     * goes straight to doLogin.
     */
    private void showRiskInfo() {
        String sessionKey = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(sessionKey)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", sessionKey);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String token = mobileApp.gpAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem data) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(token) || "0".equals(token)) {
                        if ("0".equals(data.value)) {
                            return;
                        }
                        doLogin();
                    }
                    if ("1".equals(token)) {
                        if ("0".equals(data.value)) {
                            return;
                        } else if ("1".equals(data.value) || "2".equals(data.value)) {
                            doLogin();
                        } else if ("3".equals(data.value) || "4".equals(data.value)){
                            String riskUrl = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                // Any URL whose lower-case form starts with "http" opens in a
                                // browser; the login does not continue here.
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(riskUrl));
                                    startActivity(intent);
                                } else {
                                    // A non-web riskUrl must hold a comma with a non-empty second
                                    // field. The first character of that field is the index passed
                                    // to RiskCheckActivity, so "x,3y" gives "3". A RESULT_OK with
                                    // request code 0x66 resumes doLogin in onActivityResult.
                                    String[] split = riskUrl.split(",");
                                    riskIndex = split[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + riskIndex);
                                    try {
                                        Intent intent = new Intent(MinShengLoginForGPActivity.this, RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", riskIndex);
                                        bundle.putInt("from_where", 2);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 0X66);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // riskReportFlag only matters when riskType is "2"; "1" makes the user's
                    // choice get reported to the server.
                    String riskMode = mobileApp.gpAccountInfo.basicInfo.riskReportFlag;
                    if ("2".equals(token)) {
                        if ("0".equals(data.value)) {
                            if ("1".equals(riskMode)){
                                //调用接口，上送风险等级
                                reportRiskChoice(data.value);
                            }
                        } else if ("1".equals(data.value) || "2".equals(data.value)) {
                            if ("1".equals(riskMode)) {
                                //调用接口，上送风险等级
                                reportRiskChoice(data.value);
                                doLogin();
                            } else {
                                doLogin();
                            }
                        } else if ("3".equals(data.value) || "4".equals(data.value)){
                            String riskUrl = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(riskUrl));
                                    startActivity(intent);
                                } else {
                                    String[] split = riskUrl.split(",");
                                    riskIndex = split[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + riskIndex);
                                    try {
                                        Intent intent = new Intent(MinShengLoginForGPActivity.this, RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", riskIndex);
                                        bundle.putInt("from_where", 2);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent, 0X66);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }

    /**
     * needModifyPwd "1" holds back the login until a password change succeeds, which is reported
     * as message 100 with arg1 25; otherwise the session is marked logged in now.
     */
    private void doLogin() {
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Sends the risk choice on the AccountRequest fields: accountId goes in code, tradePassword in
     * name and the button value in market. The handler is set again so any reply lands in
     * processMessage.
     */
    private void reportRiskChoice(String data) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest statementCollectionReportReq = new AccountRequest();
        statementCollectionReportReq.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        statementCollectionReportReq.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        statementCollectionReportReq.market = data;
        mobileApp.mTradegpNet.sendConfirmation(statementCollectionReportReq);
    }

    /**
     * The dialog's confirm passes the inflated view to modfiyPwd, which reads the three password
     * fields from it.
     */
    private void showModifyPwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String data, int poistion) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks old, new and confirm fields in that order and stops at the first problem with a
     * toast, so no request is sent unless all are filled and new equals confirm. Kind 4 is what
     * processMessage answers with arg1 25.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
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
        this.newPassword = newPwd;
        sendPasswordRequest(pwd, newPwd, 4);

    }

    /**
     * The logged-in account id and trade password identify the session; name and value carry the
     * old and new passwords, and kind selects the change.
     */
    private void sendPasswordRequest(String oldPwd, String newPwd, int kind) {
        app.mTradegpNet.setHandler(handler);
        String userAccount = app.gpAccountInfo.basicInfo.accountId;
        String userPwd = app.gpAccountInfo.basicInfo.tradePassword;
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = userAccount;
        paramItem.password = userPwd;
        paramItem.name = oldPwd;  //原密码
        paramItem.value = newPwd;  //新密码
        paramItem.kind = kind;
        app.mTradegpNet.changePassword(paramItem);
    }

    @Override
    protected void initView() {
        // Read here because initLogic's prefill and onLoginSuccess's routing both depend on it.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvBroker = (TextView) findViewById(R.id.tv_qs);
        ivBroker = (ImageView) findViewById(R.id.iv_qsicon);
        etUser = (EditText) findViewById(R.id.et_user);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        tvAccountType = (TextView) findViewById(R.id.tv_type);
        btnLogin = (Button) findViewById(R.id.btn_login_trade);
        layoutMinute = (LinearLayout) findViewById(R.id.layout_logingp_on);
        tvMinute = (TextView) findViewById(R.id.tv_logingp_minute);
        spinnerYyb = findViewById(R.id.spinner_yyb);
        tvYyb = findViewById(R.id.tv_yyb);
        rlYybCode = findViewById(R.id.rl_yyb_code);
        ivYyb = findViewById(R.id.iv_yyb2);
        ivUser = findViewById(R.id.iv_user);
        etAuthCode = findViewById(R.id.et_authCode);
        ivAuthCode = findViewById(R.id.iv_authCode);
        rlAuthCode = findViewById(R.id.rl_login_authcode);
        tvClear = findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(this);
        // COUNTGP is the highest history slot number used so far; saveGpAccount scans 0..COUNTGP
        // and appends after it.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        btCheck = findViewById(R.id.bt_check);
        etUser.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutMinute.setOnClickListener(this);
        rlYybCode.setOnClickListener(this);
        ivYyb.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo can call applyBroker, which itself reloads the account config and
        // addressList; loadAccountConfig still runs afterwards so the pickers fill when no broker
        // is applied.
        initBrokerInfo();
        loadAccountConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        String intentUser;
        intentUser = getIntent().getStringExtra("account_gp_zjzh");

        // Prefill order: the extra from the caller, then empty for page 3, otherwise the last
        // successful stock account.
        if (TextUtils.isEmpty(intentUser)) {
            if (fromWhichPage == 3) {
                intentUser = "";
            } else {
                intentUser = app.spUtils.getString("account_gp");
            }
        }
        etUser.setText(intentUser);
        etUser.setSelection(etUser.getText().toString().trim().length());

        // refreshCaptcha runs whenever the switch is 1, so captchaText is set before
        // validateAuthCode can compare against it.
        if (authCodeSwitch == 1) {
            rlAuthCode.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            rlAuthCode.setVisibility(View.GONE);
        }
        // A minute count saved from the popup takes precedence and becomes the app-wide value;
        // otherwise the app's current value is shown.
        String timeStr = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timeStr)) {
            tvMinute.setText(timeStr + "分钟");
            app.ProgressTimeGP = timeStr;
        } else {
            tvMinute.setText(app.ProgressTimeGP + "分钟");
        }
        //股票
        List<String> allAddrs = app.spUtils.getList("addr_trade_gp");
        String selectAddr = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddrs(allAddrs, selectAddr);
    }

    /**
     * With no auth options nothing changes and authCodeType keeps its value. The code comes from
     * "auth_code_gp", or the first option when unset. One option decides the UI by its own code
     * and hides nothing but the unused control; with several, code 0 shows the captcha image and
     * any other code a masked digit field. Example: codes [0,4] with nothing saved gives code 0,
     * captcha visible, authCodeType 0.
     */
    private void refreshAuthCodeView() {
        int code = -1;
        if (authCodeTypes.size() <= 0) {
            return;
        }
        code = app.spUtils.getInt("auth_code_gp", -1);
        if (code == -1) {
            code = authCodeTypes.get(0).code;
        }
        if (authCodeTypes.size() == 1) {
            if (authCodeTypes.get(0).code == 0) {
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                btCheck.setVisibility(View.GONE);
                ivAuthCode.setVisibility(View.VISIBLE);
                etAuthCode.setHint("请输入验证码");
            } else {
                ivAuthCode.setVisibility(View.GONE);
                btCheck.setVisibility(View.VISIBLE);
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                etAuthCode.setHint("请口令验证码");
                etAuthCode.setText("");
                btCheck.setText(authCodeTypes.get(0).label);
            }
        } else {
            for (int i = 0; i < authCodeTypes.size(); i++) {
                if (authCodeTypes.get(i).code == code) {
                    btCheck.setText(authCodeTypes.get(i).label);
                    break;
                }
            }
            if (code == 0) {
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                ivAuthCode.setVisibility(View.VISIBLE);
                btCheck.setVisibility(View.VISIBLE);
                etAuthCode.setHint("请输入验证码");
            } else {
                ivAuthCode.setVisibility(View.GONE);
                btCheck.setVisibility(View.VISIBLE);
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                etAuthCode.setHint("请输入口令验证码");
                etAuthCode.setText("");
            }
        }
        this.authCodeType = code;
    }

    /**
     * Both settings are '|'-separated lists of comma-separated items. Account types use field 1
     * for label, field 2 for code and field 3 for flag, as numbered by QuoteUtils; auth methods
     * use field 3 for code and field 2 for flag.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accTypesText = tradeCfg.getString("login", "账号类型", "");
        String authCodesText = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        String[] cfgItems = accTypesText.split("\\|");
        accountTypes.clear();
        // String.split always returns at least one element, so accountTypes gets at least one
        // entry even for an empty setting, and get(0) below finds it.
        if (cfgItems.length > 0) {
            for (int i = 0; i < cfgItems.length; i++) {
                ChoiceItem item = new ChoiceItem();
                item.label = QuoteUtils.getField(cfgItems[i], 1, ',');
                item.code = QuoteUtils.getIntField(cfgItems[i], 2, ',');
                item.flag = QuoteUtils.getIntField(cfgItems[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A saved choice wins; otherwise the first configured type is used. Code 7 labels the
        // field as customer number, and every other code as fund account.
        int code = app.spUtils.getInt("account_type_gp", -1);
        if (code == -1) {
            code = accountTypes.get(0).code;
        }
        if(code == 7){
            tvAccountType.setText("账户类型(客户号)");
        }else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType = code;

        String[] cfgAuthCodes = authCodesText.split("\\|");
        authCodeTypes.clear();
        if (cfgItems.length > 0) {
            for (int i = 0; i < cfgAuthCodes.length; i++) {
                ChoiceItem item = new ChoiceItem();
                item.label = QuoteUtils.getField(cfgAuthCodes[i], 1, ',');
                item.code = QuoteUtils.getIntField(cfgAuthCodes[i], 3, ',');
                item.flag = QuoteUtils.getIntField(cfgAuthCodes[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // Must follow the parsing above, since it reads authCodeTypes to pick the code and set up
        // the auth row.
        refreshAuthCodeView();

        loadBranchConfig();
    }

    private void loadBranchConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Only the exact value "yes" enables branch selection; any other value, or none, hides the
        // row.
        String enableBranch = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(enableBranch, "yes")) {
            yybEnabled = 1;
        } else {
            yybEnabled = -1;
        }
        if (yybEnabled == 1) {
            rlYybCode.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            // DepAccount gives the count N, and keys dep1..depN are read. Empty entries are
            // skipped, so spinner positions can differ from dep numbers: with N 2 and dep1 empty,
            // dep2 becomes position 0.
            int depNum = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> branchList = new ArrayList<>();
            for (int i = 0; i < depNum; i++) {
                String key = "dep" + (i + 1);
                String json = zhongtaiIni.getString("trade_zhongtai", key, "");
                if (json.length() > 0) {
                    String text = QuoteUtils.getField(json, 1, ',');
                    int code = QuoteUtils.getIntField(json, 3, ',');
                    branchList.add(text + "," + code);
                }
            }
            branchOptions = branchList.toArray(new String[0]);
            yybAdapter = new BranchAdapter();
            spinnerYyb.setAdapter(yybAdapter);
            spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Keeps the index for saveBusinessCode and puts the code part of "label,code"
                    // in app.yybCode, which sendLoginRequest sends as fundAccount.
                    selectedYyb = branchOptions[position];
                    selectedYybIndex = position;
                    app.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the last saved branch index on the spinner.
            int savedYyb = getSavedBusinessCode();
            spinnerYyb.setSelection(savedYyb);
        } else {
            rlYybCode.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the first slot among GP_Account0..COUNTGP whose name equals the account, then
     * appends a fresh entry and saves the counter. The counter is never lowered, so it grows on
     * every login: with COUNTGP 3 and the account in slot 2, slot 2 is removed and GP_Account4
     * written.
     */
    private void saveGpAccount() {
        for (int j = 0; j < app.COUNTGP + 1; j++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + j) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + j).name, account)) {
                    AccountStore.remove(accountStore, "GP_Account" + j);
                    break;
                }
            }
        }
        saveAccountCache();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }
    private void saveAccountCache() {
        // The counter is raised before saving, so the new entry's slot number equals the new
        // COUNTGP.
        app.COUNTGP = app.COUNTGP + 1;
        final String name = account;
        final String code = "";
        GroupInfo info = new GroupInfo();
        info.name = name;
        info.code = code;
        // The cached entry lists one item per shareholder name from the login reply, under the
        // account name with an empty code.
        for (AccountInfo.Shareholder e : app.gpAccountInfo.shareholders) {
            final String GDXM = e.name;
            GroupItem item = new GroupItem();
            item.name = GDXM;
            info.items.add(item);
        }
        AccountStore.save(info, gson, accountStore, "GP_Account" + app.COUNTGP);
    }
    private void onLoginSuccess() {
        // When called from page 18, the stock account must match the logged-in options account;
        // otherwise the stock session is closed and the screen stays open.
        if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            app.isGpLogin = false;
            showToast("期权与股票账户不一致");
            app.mTradegpNet.closeSession();
            return;
        }
        Logger.debug(TAG, "fromWhere:" + fromWhichPage);
        //记录本次的登录信息
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", account);

        saveGpAccount();

        // The heartbeat is started on a separate thread, and only when the app and its stock
        // connection exist.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mobileApp != null && mobileApp.mTradegpNet != null) {
                    mobileApp.mTradegpNet.startHeartbeat();
                    Log.d(TAG, "run: 开始发送心跳");
                }
            }
        }).start();

        // Pages 2 and 9 get RESULT_OK and page 10 gets 988, read by the caller after the finish
        // below; pages 5, 14, 18 and 20 start a follow-up screen first.
        if (fromWhichPage == 2) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 10) {
            setResult(988);
        }else if(fromWhichPage == 9){
            setResult(RESULT_OK);
        }else if(fromWhichPage == 14){
            //回到交易界面
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index",1);
            startActivity(intent);
        }else if (fromWhichPage == 18){
            // The incoming intent is reused so its extras reach the policy trade screen.
            Intent intent = getIntent();
            intent.setClass(this,QLPolicyTradeActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 20) {//组合对冲: 期权登录后进入构建组合
            // For page 20 an options login is required first, opened with the same page number;
            // otherwise the combination builder opens directly.
            if (!app.isTradeLogin) {
                Intent intent = new Intent(this, LoginForQQActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        }

        saveLoginTime();//保存登录时间
        saveBusinessCode();//股票保存营业部
        finish();
    }

    /**
     * Only page 2 expects an explicit cancel result; the caller still has to finish the activity
     * itself.
     */
    private void finishWithCancel() {
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 保存最后一次登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // 最后一次登录时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stored as text in "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
        String nowTime = formatter.format(new Date());
        Logger.info("当前时间：" + nowTime);
        app.spUtils.putString("login_time_gp", "" + nowTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancel except from the account manager (request 2) closes this screen, including SMS
        // verification and the risk check. Result 577 carries an account picked in the manager, so
        // data must be non-null then.
        if (resultCode == RESULT_CANCELED && requestCode != 2) {
            finish();
        } else if (resultCode == 577) {
            etUser.setText(data.getStringExtra("account_gp_zjzh"));
        }
        // A completed risk check resumes the login where showRiskInfo left it.
        if (requestCode == 0X66 && resultCode == RESULT_OK) {
            doLogin();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // The login path checks account, password and then the captcha, and stops at the first
            // failure before any network work.
            account = etUser.getText().toString().trim();
            password = etPwd.getText().toString().trim();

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
            // Without phone-state permission it asks with request code 122;
            // onRequestPermissionsResult continues the connection whether or not it is granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // A chosen minute value updates the label, the saved preference and app.ProgressTimeGP
            // together.
            progressPopup = new LoginSeekBarPopup(this, 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(layoutMinute, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String data) {
                        tvMinute.setText(data + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", data);
                        app.ProgressTimeGP = data;
                    }
                });
            }
        } else if (id == R.id.tv_back) {//关闭
            finishWithCancel();
            finish();
        } else if (id == R.id.iv_yyb2) {
            spinnerYyb.performClick();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshCaptcha();
        } else if (id == R.id.iv_accType) {
            // With at most one configured type there is nothing to pick, so the tap is ignored.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            // With at most one auth method the tap is ignored, just as for account types.
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            etUser.setText("");
        }
    }

    /**
     * The preselected row is the last position whose code matches accountType, or 0 when none
     * does. The pick is persisted as a code under "account_type_gp".
     */
    private void showAccountTypeDialog(final SparseArray<ChoiceItem> items) {
        String[] arrays = new String[items.size()];
        int checked = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                checked = i;
            }
            arrays[i] = items.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(arrays, checked, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String data, int position) {
                app.spUtils.putInt("account_type_gp", items.get(position).code);
                accountType = items.get(position).code;
                if(items.get(position).code == 7){
                    tvAccountType.setText("账户类型(客户号)");
                }else{
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Persists the picked code under "auth_code_gp". Code 0 shows and redraws the captcha; any
     * other code switches to a cleared, masked digit field.
     */
    private void showAuthCodeDialog(final SparseArray<ChoiceItem> items) {
        String[] arrays = new String[items.size()];
        int checked = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) {
                checked = i;
            }
            arrays[i] = items.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(arrays, checked, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String data, int position) {
                app.spUtils.putInt("auth_code_gp", items.get(position).code);
                authCodeType = items.get(position).code;
                if (items.get(position).code == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
                btCheck.setText(data);
            }
        });
        dialog.show();
    }

    /**
     * Clears addressDialogShowing so failures of this attempt can show the error dialog again. A
     * null connection after initGpTradeNet means no usable address. A disconnected link uses
     * connectDefault; a live one goes straight to connectTrade. Later handler messages drive the
     * login.
     */
    private void connectTrade(List<String> addresses) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addresses);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Looks up a device id asynchronously and sends the login from the callback. On failure it
     * falls back to DeviceUtils.getDeviceId(), so a request is sent either way.
     */
    public void loginWithCaptcha(final String account, final String password, final int accountType) {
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

    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getDeviceId(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        // The branch code chosen in the spinner travels in fundAccount; it stays at whatever
        // app.yybCode held when branches are disabled.
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only type 4 sends the typed auth text. Other types send an empty code, and the captcha
        // (type 0) is checked locally in validateAuthCode.
        if (authCodeType == 4) {
            loginRequest.authType = this.authCodeType;
            loginRequest.authCode = etAuthCode.getText().toString().trim();
        } else {
            loginRequest.authType = this.authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(loginRequest);
        // The request is also kept as JSON in app.gpLoginInfo.
        app.gpLoginInfo = new Gson().toJson(loginRequest);

    }

    /**
     * Nothing is saved when branch selection is off, and -1 is saved if the spinner never reported
     * a choice.
     */
    private void saveBusinessCode() {
        if (yybEnabled == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /**
     * The string built from an int is never empty, so this returns whatever SpUtils.getInt gives
     * for "Busines_Code", and that value goes straight to spinner.setSelection.
     */
    private int getSavedBusinessCode() {
        if (!TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    /**
     * Draws four new random digits into the captcha image. Debug builds prefill them when the
     * method is captcha; other builds clear the field so the old code cannot be resubmitted.
     */
    private void refreshCaptcha() {
        this.captchaText = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaText));
        captchaGenerator.createCaptcha(captchaText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(captchaText);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Only captcha mode (type 0) with the switch on is checked here; other methods always pass. An
     * empty input or a mismatch shows a message and fails, and a mismatch also draws a new
     * captcha.
     */
    private boolean validateAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String inputValue = etAuthCode.getText().toString().trim();
        if (authCodeSwitch == 1) {
            if (inputValue.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!captchaText.equals(inputValue)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 122 comes from the login click. When permission is denied, fixed placeholder
        // strings replace IMEI and IMSI and the connection still goes ahead.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
                break;
        }
    }

    /**
     * Shows the static branchOptions in the spinner. The count is 0 before loadBranchConfig runs,
     * and each row shows the label before the comma.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (branchOptions == null) {
                return 0;
            }
            return branchOptions.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the selection listener reads branchOptions directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows through the tag-held ViewHolder so the inflation and lookup
            // happen once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String[] branchDetails = branchOptions[position].split(",");
            holder.textView.setText("" + branchDetails[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    @Override
    protected void initLayout() {

    }

    /**
     * Runs only when qsdm is 0. A stored nonzero broker code is rebuilt into app.mBrokersInfo and
     * applied; otherwise the user is prompted to choose. The broker row opens the picker when no
     * broker is set or no trade login is active.
     */
    public void initBrokerInfo() {
        int tradeServer = iniConfig.getInt("login", "qsdm", -1);
        if (tradeServer != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            tvBroker.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {//券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }

        }
    };

    /**
     * The broker picker delivers its choice as a WrapperBean on the main thread; a null info is
     * ignored, and anything else is applied and persisted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if (info == null) {
            return;
        }
        applyBroker(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Shows the broker name and icon "appicon_<code>", falling back to the default icon when no
     * such resource exists. It then gathers stock addresses for this broker, saves them, filters
     * them, reloads the trade config and rebuilds the account pickers.
     */
    private void applyBroker(PairBean info) {
        tvBroker.setText(info.name);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        ivBroker.setImageResource(imgId);

        Set<String> brokersList = new HashSet<>();//使用Set集合
        //获取所有服務器地址
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Entries are read as addr1..addrN, where N is the number of '|' in the list; a list
            // with 3 bars checks addr1 to addr3 and stops at the first empty one. Items naming the
            // broker and not marked options keep the text before their first '|'.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addrItem = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrItem)) {
                    break;
                }
                if (addrItem.contains(info.name)) {
                    if (!addrItem.contains("期权")) {
                        Logger.debug(TAG, "serveraddr:" + addrItem);
                        String[] split = addrItem.split("\\|");
                        brokersList.add(split[0]);
                    }
                }
            }
        }
        //获取配置文件里的服务器地址
        IniFile brokersFile = new IniFile();
        brokersFile.parse(brokersFile.readText(context, "brokers.cfg"));
        String localAddrList = brokersFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);
        int count = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String addrItem = QuoteUtils.getKeyValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrItem)) {
                break;
            }
            if (addrItem.contains(info.name)) {
                if (!addrItem.contains("期权")) {
                    Logger.debug(TAG, "localaddr:" + addrItem);
                    String[] split = addrItem.split("\\|");
                    brokersList.add(split[0]);
                }
            }
        }
        List<String> hosts = new ArrayList<>();
        hosts.addAll(brokersList);
        for (String aa : hosts) {
            Logger.debug(TAG, "Final addr--->" + aa);
        }
        // The merged list replaces "addr_trade_gp" and becomes the candidates for the next
        // connect.
        app.spUtils.putList(hosts, "addr_trade_gp");
        addressList = filterAddrs(hosts, app.spUtils.getString("select_addr_trade_gp"));

        Logger.debug(TAG, "读取配置文件:trade_server" + info.code + ".ini");
        // The trade config depends on the broker, so it is reset and reread before
        // loadAccountConfig rebuilds the pickers from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Counts matches by searching again one position after each hit. Example: "a|b|c" finds index
     * 1, then 3, then -1, giving 2. The -2 start only marks the first pass.
     */
    private int countOccurrences(String input, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = input.indexOf(target, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does nothing while the server picker is open, and replaces any dialog already showing. OK
     * opens the server picker; any exception while building or showing the dialog is only logged.
     */
    private void showErrorDialog(String msg) {
        if (addressDialogShowing) {
            return;
        }
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.cancel();
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = new DialogUtils(this, "提示", msg, null, true);
            alertDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {

                    showServerSelect();
                    alertDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            Logger.info(TAG + "--->" + "DialogShow:" + ex.toString());
        }
    }

    private void showServerSelect() {
        // This local list shadows the field, so the picker offers every saved address, not the
        // filtered list.
        List<String> addressList = app.spUtils.getList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1) {
            return;
        }
        List<String> picked = new ArrayList<>();
        int selectedIdx = 0;
        int i = 0;
        // Each label is field 2 of the '|'-separated entry, and the live address is tagged and
        // preselected. With three entries and the second live, selectedIdx is 1.
        for (String addr : addressList) {
            String name = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddr)) {
                name = name + " (当前连接服务器)";
                selectedIdx = i;
            }
            picked.add(name);
            i = i + 1;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(picked, selectedIdx, new SingleChoiceDialog.OnConfirmListener() {

            // Reconnects to the chosen address only and clears the open-picker flag.
            @Override
            public void onItemConfirmed(String option, int position) {
                List<String> addressNoBroker = new ArrayList<>();
                addressNoBroker.add(addressList.get(position));
                Logger.debug("address==选择==>" + addressNoBroker.get(0));
                connectTrade(addressNoBroker);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Keeps only the first address containing selectIp as a substring. When the selection is empty
     * or nothing matches, the given list itself is returned. Example: ["hostA|X","hostB|Y"] with
     * "hostB" gives ["hostB|Y"].
     */
    private List<String> filterAddrs(List<String> addresseList, String selectIp) {
        List<String> IpList = new ArrayList<>();
        if (!TextUtils.isEmpty(selectIp)) {
            for (String addressAll : addresseList) {
                if (addressAll.contains(selectIp)) {
                    IpList.add(addressAll);
                    break;
                }
            }
        }
        if (IpList.size() == 0) {
            return addresseList;
        }
        return IpList;
    }

    @Override
    public void onBackPressed() {
        // The cancel result has to be set before the base class finishes the activity.
        finishWithCancel();
        super.onBackPressed();
    }
}
