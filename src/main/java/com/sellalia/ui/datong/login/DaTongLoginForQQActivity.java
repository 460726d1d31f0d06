/*
 * Runs a trade login screen from start to finish. initView binds the widgets, and initLogic reads
 * the broker and trade config into lists of account-type and auth-code options. onClick checks the
 * input and the phone-state permission, then connectTradeServer passes the address list to
 * app.mTradeqqNet along with this activity's handler. Replies come back in processMessage, keyed
 * on msg.what, arg1 and arg2. One reply starts startLogin, which sends a LoginRequest; a later one
 * runs the optional hint, risk and password dialogs before onLoginSuccess saves history and moves
 * on according to fromWhat. State is shared through fields and the app object, and app.spUtils
 * keeps the user's choices between launches.
 */
package com.sellalia.ui.datong.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.View;
import android.view.Window;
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
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles clicks for most of its views itself; the broker row uses the separate
 * accountClickListener, which is attached only in initBrokerInfo.
 */
public class DaTongLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DaTongLoginForQQActivity.class.getSimpleName();
    private TextView titleText, backText;
    protected QlMobileApp mobileApp;
    private Button loginButton, checkButton;
    private TextView accountTypeText, brokerText, minuteText, clearButton;
    private LinearLayout loginOnLayout;
    private EditText accountInput, passwordInput, authCodeInput;
    private ImageView brokerIcon, userIcon, authCodeIcon;
    private RelativeLayout authCodeLayout;

    private int fromWhat = -1;      // 指令跳转标志

    private String account, password;
    /**
     * Preference store for the QQ_Account history entries, read and written through AccountStore
     * together with gson.
     */
    public SpUtils dataStore;
    /**
     * Used to serialise and deserialise the history entries in saveQqAccount and
     * addAccountToHistory.
     */
    public Gson gson = new Gson();
    private LoginSeekBarPopup popupPicker;
    private int accountType; // 账号类型
    /**
     * Loaded lazily by loadTradeConfig. applyBrokerInfo replaces it after resetting the
     * configuration file, so the option lists follow the broker that is currently selected.
     */
    private IniFile tradeConfig = null;
    private String authCodeValue;//认证口令文本

    /**
     * The list handed to connectTradeServer by the login button and by the permission result.
     * applyBrokerInfo and initLogic both rebuild it through filterAddresses.
     */
    private List<String> tradeAddresses;//交易服务器地址

    private int authCodeMode = -1;//0不启用验证码，1启用

    /**
     * The value 0 selects the local captcha that checkAuthCode verifies. Only the value 4 makes
     * sendLoginRequest include the typed code. Any other value sends an empty code.
     */
    private int authCodeType;        //认证口令类型
    /**
     * Kept so that processMessage can avoid showing a message box on top of a visible server-error
     * dialog, and so that showErrorDialog can replace an existing one.
     */
    private DialogUtils errorDialog;
    /**
     * Written only by refreshCaptcha. checkAuthCode compares the trimmed input against it when
     * authCodeMode is 1 and the type is 0.
     */
    private String captchaText;//验证码

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * One entry parsed from a config list. label is shown in the chooser dialogs. code is what
     * gets persisted and compared with accountType or authCodeType. kind is filled from a
     * different field depending on which list the entry belongs to.
     */
    private class AccountOption{
        public String label= "";
        public int code;
        public int kind;
    }

    /**
     * Keys are the positions 0 to n-1 in config order, so get(i) works like a list index.
     * loadTradeConfig clears and refills both arrays on every call.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();

    /**
     * 设置全屏显示
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window content from appearing in screenshots or screen recordings,
        // and is applied only when the app config asks for it.
        if ( QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()){
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
            getWindow().setAttributes(layoutParams);
        }
    }
    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle bundle) {
        // When the SMS switch is on and no phone number is stored, AuthCodeActivity opens first
        // with request code 1. If the user cancels it, onActivityResult closes this screen.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(DaTongLoginForQQActivity.this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        // initLayout is empty, so the content view is inflated here instead.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Handles events from the trade connection through the handler set in connectTradeServer and
     * the request senders. The branches are tested in order. Because of that, the arg2 == 146 test
     * matches only when arg1 is 0, and arg1 == 1 or 25 take priority over the arg2 == 18 check.
     */
    @Override
    public void processMessage(Message msg) {
        if (msg.what == 100) {
            if (msg.arg2 == 146 && msg.arg1 == 0) {
                // Reads the three inputs again so the request carries what is on screen now,
                // including the auth code text that is later stored as authCodeValue.
                account = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                authCodeValue = authCodeInput.getText().toString().trim();
                startLogin(account, password, accountType);
            } else if (msg.arg1 == 1) {
                dismissLoading();
                // Copies the user's values into app.qqAccountInfo.basicInfo. The risk, evaluation
                // and password requests later read tradePassword from there. The ACCOUNT-prefixed
                // preference for this account is set to an empty string.
                app.qqAccountInfo.basicInfo.authType = authCodeType;
                app.qqAccountInfo.basicInfo.accountType = accountType;
                app.qqAccountInfo.basicInfo.tradePassword = password;
                app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                app.spUtils.putString("ACCOUNT" + account, "");
                // When qqSdxEnable is on, an optional accountHint dialog comes first and its
                // button leads to showRiskDialog. With no hint, the risk dialog opens directly.
                // When the flag is off, login continues through proceedAfterLogin.
                if (mobileApp.qqSdxEnable) {
                    String accountHint = mobileApp.qqAccountInfo.basicInfo.accountHint;
                    if (!TextUtils.isEmpty(accountHint)) {
                        Bundle args = new Bundle();
                        args.putString("dialog_content", accountHint);
                        args.putString("dialog_button", getString(R.string.ql_ok));
                        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
                        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                dialog.dismiss();
                                showRiskDialog();
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "accounthint");
                    } else {
                        showRiskDialog();
                    }
                } else {
                    proceedAfterLogin();
                }
            } else if (msg.arg1 == 25) {
                // Stores authCodeValue, which modfiyPwd sets to the new password, as the auth
                // code. It then marks the trade login as done, routes onward and closes the
                // screen, the same way proceedAfterLogin does.
                showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                app.isTradeLogin = true;
                onLoginSuccess();
                saveLoginTime();
                finish();
            } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordTable2) {
                // Opens the dynamic evaluation dialog with text already held in basicInfo; the
                // RecordTable2 payload itself is not read.
                showDynamicEvaluationDialog(mobileApp.qqAccountInfo.basicInfo.dynamicEvaluation);
            }
        } else if (msg.what == 102) {
            // The error text travels in msg.obj. isSubHandError, from the base class, suppresses
            // it. Unless one of the early returns is taken, the captcha is redrawn at the end so
            // the old one cannot be used again.
            if (msg.obj instanceof String && !isSubHandError) {
                String errMsg = (String) msg.obj;
                // For login/qsdm equal to 34, a machine-binding error leads to another login with
                // authCodeType set to 1. No message appears and the loading indicator stays up.
                if (iniConfig.getInt("login", "qsdm", 0) == 34 && errMsg.contains("您的账户已做过机器绑定")) {
                    Logger.info("您的账户已做过机器绑定");
                    authCodeType = 1;
                    startLogin(account, password, accountType);
                    return;
                }
                dismissLoading();
                if (errMsg.contains("连接交易服务器失败")) {
                    showErrorDialog("连接交易服务器失败!");
                    return;
                }
                // Shows a plain message only when no server-error dialog is visible, so the two do
                // not stack.
                if (errorDialog == null || !errorDialog.isShowing()) {
                    showMessage(errMsg);
                }
            }
            refreshCaptcha();
        } else if (msg.what == 106) {
            // Clears the trade login flag. arg1 == 1 opens the server-error dialog, which offers
            // the server chooser. Otherwise any String payload is shown as a toast.
            app.isTradeLogin = false;
            if (msg.arg1 == 1) {
                showErrorDialog("连接交易服务器失败!");
            } else if (msg.obj instanceof String) {
                showToast((String) msg.obj);
            }
            refreshCaptcha();
        } else if (msg.what == 204) {
            dismissLoading();
            // Uses DeviceUtils.isNetworkAvailable to tell a lost network apart from a server that
            // cannot be reached. Only the server case offers the chooser dialog.
            if (DeviceUtils.isNetworkAvailable(context)) {
                showErrorDialog("连接交易服务器失败!");
            } else {
                Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
            }
            refreshCaptcha();
        }
    }

    /**
     * Shows the clear button only while the account field has text. initView attaches this
     * watcher, and tapping tv_clear empties the field, which hides the button again.
     */
    TextWatcher clearTextWatcher =new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length()>0){
                clearButton.setVisibility(View.VISIBLE);
            }else{
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    @Override
    protected void initView() {
        // fromWhat comes from the launching intent and selects the route in onLoginSuccess and
        // handleBackResult. When it is absent the value is -1, which matches no branch in either
        // method.
        fromWhat = getIntent().getIntExtra("from_which_page", -1);
        // Defaults to 0, so the captcha row stays hidden unless LoginAuthCode/authcode is set to 1
        // in the config.
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        brokerText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton =  findViewById(R.id.btn_login_trade);
        loginOnLayout =  findViewById(R.id.layout_loginqq_on);
        minuteText =  findViewById(R.id.tv_loginqq_minute);
        userIcon =  findViewById(R.id.iv_user);
        authCodeInput =  findViewById(R.id.et_authCode);
        authCodeIcon =  findViewById(R.id.iv_authCode);
        authCodeLayout =  findViewById(R.id.rl_login_authcode);
        clearButton =  findViewById(R.id.tv_clear);
        dataStore = SpUtils.getInstance(DaTongLoginForQQActivity.this);
        // COUNTQQ is the highest history index written so far. saveQqAccount scans 0 to COUNTQQ,
        // and addAccountToHistory increments it before writing.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(clearTextWatcher);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may call applyBrokerInfo, which already reloads the config and rebuilds
        // tradeAddresses. The steps below run anyway and re-read tradeAddresses from preferences
        // at the end.
        initBrokerInfo();
        loadTradeConfig();
        titleText.setText(R.string.ql_option_trade_login);
        String account = getIntent().getStringExtra("account_qq_zjzh");
        // An account passed in the intent wins. Otherwise fromWhat 3 starts with an empty field,
        // and every other caller gets the account saved by the last onLoginSuccess.
        if (TextUtils.isEmpty(account)) {
            if (fromWhat == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_qq");
            }
        }
        accountInput.setText(account);
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        // A stored duration wins and is copied into app.ProgressTimeQQ so the two values agree.
        // Without one, the app's current value is shown.
        String progressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteText.setText(progressTime + "分钟");
            app.ProgressTimeQQ = progressTime;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        //是否打开验证码功能
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // The addresses saved by applyBrokerInfo, narrowed to the stored selection when one
        // exists. filterAddresses falls back to the full list.
        tradeAddresses = app.spUtils.getList("addr_trade_qq");
        String filter = app.spUtils.getString("select_addr_trade_qq");
        tradeAddresses = filterAddresses(tradeAddresses,filter);
    }
    /**
     * Sets up the auth input for the current type. Type 0 is a numeric captcha with its image
     * shown; any other code is a masked numeric entry. A saved auth_code_qq wins over the first
     * option's code. With one option, the chooser button is hidden for a captcha or shows that
     * option's label. With several options, the button shows the matching label. When no options
     * are configured, nothing changes, including authCodeType.
     */
    private void refreshAuthCodeView(){
        if (authCodeTypes.size()> 0){
            int currentType = app.spUtils.getInt("auth_code_qq",-1);
            if (currentType == -1){
                currentType = authCodeTypes.get(0).code;
            }
            if (authCodeTypes.size()==1) {
                if (authCodeTypes.get(0).code== 0){
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                }else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            }else {//多个选择
                // Finds the label by code. If the saved code matches no option, the button keeps
                // its earlier text.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == currentType){
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (currentType==0){
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                }else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            this.authCodeType = currentType;
        }
    }

    /**
     * Every target here goes to onClick. The broker row gets its own listener in initBrokerInfo.
     */
    @Override
    protected void initListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Stores the local time as text in the yyyy-MM-dd HH:mm:ss pattern under login_time_qq, once
     * per completed login.
     */
    private void saveLoginTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currentTime = new Date();
        String time = format.format(currentTime);
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_qq", "" + time);
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login_trade) {//登录
            // Clears the flag that showServerSelectDialog sets, so a new attempt can show the
            // server-error dialog again.
            dialogShowing = false;
            account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            // The checks run in order: network, account, password, then captcha. The first failure
            // shows a message and stops the attempt before any connection is made.
            if (!DeviceUtils.isNetworkAvailable(this)) {
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkAuthCode()){
                return;
            }
            // IMEI and IMSI need READ_PHONE_STATE. If it is not granted, request code 122 is sent,
            // and onRequestPermissionsResult continues the connection whether or not it is
            // granted.
            String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
            int state = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (state != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, permissions, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTradeServer(tradeAddresses);

            }
        } else if (v.getId() == R.id.layout_loginqq_on) {//滑动条弹窗
            // The popup picks the login duration. A confirmed value updates the label,
            // ProgressTimeQQ_progress and app.ProgressTimeQQ together, so initLogic shows it on
            // later launches.
            popupPicker = new LoginSeekBarPopup(this, 0);
            popupPicker.setAnimationStyle(R.style.PopupAnimation);
            if (popupPicker.isShowing()) {
                popupPicker.dismiss();
            } else {
                popupPicker.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupPicker.isShowing();

                popupPicker.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String value) {
                        minuteText.setText(value + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", value);
                        app.ProgressTimeQQ = value;
                    }
                });
            }
        } else if (v.getId() == R.id.tv_back) {//返回
            // handleBackResult sets a cancelled result for the callers that read one, before the
            // screen closes.
            handleBackResult();
            finish();
        } else if (v.getId() == R.id.iv_user) {//选择账号
            // Opens the account picker. A reply with result code 577 and account_qq_zjzh fills the
            // account field in onActivityResult.
            Intent intent = new Intent(DaTongLoginForQQActivity.this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (v.getId() == R.id.iv_authCode) {//（点击验证码）刷新验证码
            refreshCaptcha();
        }else if (v.getId() == R.id.iv_accType){
            Logger.debug(TAG,"点击选择账号类型"+accountTypes.size());
            if (accountTypes.size() <= 1){   //只有1个则不弹出多选对话框
                return;
            }
            showAccountTypeDialog(accountTypes);

        }else if (v.getId() == R.id.bt_check){
            // Like the account-type row, the auth chooser opens only when at least two options are
            // configured.
            if (authCodeTypes.size()<= 1){
                return;
            }
            showAuthCodeTypeDialog(authCodeTypes);
        }else if (v.getId() == R.id.tv_clear){
            accountInput.setText("");
        }
    }
    /**
     * Reads the login section of the trade config. 账号类型 and 安全方式 are lists of entries separated by
     * '|', with fields separated by ','. For account types, fields 1, 2 and 3 become label, code
     * and kind. For auth types, code is field 3 and kind is field 2. The method then picks the
     * current account type and refreshes the auth view.
     */
    private void loadTradeConfig() {
        // Loaded only when unset. applyBrokerInfo assigns a fresh config before calling this
        // method, so the lists follow the broker.
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypeStr= tradeConfig.getString("login", "账号类型", "");
        String authCodeStr =  tradeConfig.getString("login", "安全方式", "");

        app.fileVersion = tradeConfig.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accountTypeStr);
        Logger.debug(TAG,"安全方式:"+authCodeStr);
        // Splitting an empty string still yields one empty entry, so the array is never empty and
        // accountTypes.get(0) below finds an entry.
        String[] accountTypeArrays = accountTypeStr.split("\\|");
        authCodeTypes.clear();
        accountTypes.clear();
        if (accountTypeArrays.length>0){
            for (int i = 0; i < accountTypeArrays.length; i++){
                AccountOption option =new AccountOption();
                option.label = QuoteUtils.getField(accountTypeArrays[i],1,',');
                option.code = QuoteUtils.getIntField(accountTypeArrays[i],2,',');
                option.kind = QuoteUtils.getIntField(accountTypeArrays[i],3,',');
                accountTypes.put(i,option);
            }
        }
        // A saved account_type_qq wins, otherwise the first option's code is used. Code 7 labels
        // the field as a customer number and any other code as a fund account, matching
        // showAccountTypeDialog.
        int currentAccountTypeCode = app.spUtils.getInt("account_type_qq",-1);
        if (currentAccountTypeCode ==-1){
            currentAccountTypeCode = accountTypes.get(0).code;
        }
        if (currentAccountTypeCode == 7){
            accountTypeText.setText("账户类型(客户号)");
        }else{
            accountTypeText.setText("账户类型(资金账号)");
        }
        this.accountType = currentAccountTypeCode;

        String[] authTypeArrays = authCodeStr.split("\\|");

        if (accountTypeArrays.length>0){
            for (int i = 0; i < authTypeArrays.length; i++){
                AccountOption option =new AccountOption();
                option.label = QuoteUtils.getField(authTypeArrays[i],1,',');
                option.code = QuoteUtils.getIntField(authTypeArrays[i],3,',');
                option.kind = QuoteUtils.getIntField(authTypeArrays[i],2,',');
                authCodeTypes.put(i,option);
            }
        }
        refreshAuthCodeView();
    }
    /**
     * Preselects the option whose code equals accountType. If codes repeat, the last match wins;
     * if none matches, position 0 is used. Choosing an option persists its code to account_type_qq
     * and updates the label the same way loadTradeConfig does.
     */
    private void showAccountTypeDialog(SparseArray<AccountOption> options){
        String[] items = new String[options.size()];
        int position = 0;
        for (int i=0;  i < options.size(); i++){
            if (options.get(i).code == this.accountType){
                position = i;
            }
            items[i] = options.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items,position,new MultiChoiceDialog.OnChoiceListener(){
            @Override
            public void onChoice(String item, int position) {
                app.spUtils.putInt("account_type_qq",options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7){
                    accountTypeText.setText("账户类型(客户号)");
                }else{
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }
    /**
     * Preselects the current authCodeType the same way. Choosing 0 shows the captcha image and
     * draws a new captcha. Any other choice switches to masked input and clears it. The choice is
     * saved to auth_code_qq so refreshAuthCodeView restores it.
     */
    private void showAuthCodeTypeDialog(SparseArray<AccountOption> options){
        String[] items = new String[options.size()];
        int position = 0;
        for (int i=0;  i < options.size(); i++){
            if (options.get(i).code == this.authCodeType){
                position = i;
            }
            items[i] = options.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items,position,new MultiChoiceDialog.OnChoiceListener(){
            @Override
            public void onChoice(String item, int position) {
                app.spUtils.putInt("auth_code_qq",options.get(position).code);
                authCodeType = options.get(position).code;
                if (options.get(position).code== 0){
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                }else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Shows the loading indicator and builds the connection from the address list. If mTradeqqNet
     * is still null afterwards, the indicator is removed and a toast appears. A connection that is
     * not yet open is opened with connect(); an open one gets loginTrade right away. Replies reach
     * processMessage through the handler set here.
     */
    private void connectTradeServer(List<String> addresses) {
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            Toast.makeText(DaTongLoginForQQActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");

        }
    }

    /**
     * 上传用户信息bean
     */
    public void startLogin(final String userName, final String pwd, final int type) {
        // Gets a device id from AddressResolver. On failure it uses DeviceUtils.getDeviceId
        // instead, so sendLoginRequest runs in both cases. The parameters are final so the
        // anonymous callback can capture them.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(userName, pwd, type, deviceId);
            }
            @Override
            public void onFailure() {
                String deviceId = DeviceUtils.getDeviceId();
                sendLoginRequest(userName, pwd, type, deviceId);
            }
        });
    }
    /**
     * Builds a LoginRequest from the arguments, the stored phone, device identifiers and app
     * state. The handler is set again first so replies reach this screen. The request is also kept
     * as JSON in app.qqLoginInfo.
     */
    private void sendLoginRequest(String userName, String pwd, int type, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = type;
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = userName;
        loginRequest.password = pwd;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getMacAddress(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only auth type 4 sends the typed code. Every other type, including the captcha type 0
        // that is checked locally, sends an empty string.
        if (this.authCodeType == 4){
            loginRequest.authType = authCodeType;
            loginRequest.authCode = authCodeInput.getText().toString().trim();
        }else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(loginRequest);
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }

    private void onLoginSuccess() {
        // Saves the account for the next prefill and records it in the history. Heartbeats then
        // start on a new thread.
        app.spUtils.putString("account_qq", account);
        saveQqAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();
        // Routes by fromWhat. Codes 2, 9 and 21 return RESULT_OK, 12 returns 986 and 15 returns
        // 985. Codes 7, 5, 8, 6 and 13 open the next screen, and 19 and 10 reuse this intent so
        // its extras carry over. Both callers finish the activity after this method returns.
        if (fromWhat == 2) {
            setResult(RESULT_OK);
        } else if (fromWhat == 3) {
            finish();
        } else if (fromWhat == 7) {
            Intent intent = new Intent(DaTongLoginForQQActivity.this, QueryHistoryOrderActivity.class);
            startActivity(intent);
        } else if (fromWhat == 5) {
            Intent intent = new Intent(DaTongLoginForQQActivity.this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromWhat == 8) {
            Intent intent = new Intent(DaTongLoginForQQActivity.this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromWhat == 6) {
            Intent intent = new Intent(DaTongLoginForQQActivity.this, BankTransferActivity.class);
            startActivity(intent);
        } else if (fromWhat == 9) {
            setResult(RESULT_OK);
        } else if (fromWhat == 12) {
            setResult(986);
        } else if (fromWhat == 13) {
            Intent intent = new Intent(DaTongLoginForQQActivity.this,TradeActivity.class);
            intent.putExtra("trade_index",0);
            startActivity(intent);
        }else if (fromWhat == 15) {
            setResult(985);
        }else if (fromWhat== 19){
            Intent intent = this.getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        }else if (fromWhat== 10) {
            Intent intent = this.getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        } else if (fromWhat == 21){
            setResult(RESULT_OK);
            finish();
        }

    }

    private void handleBackResult() {
        // Only fromWhat 2 and 9 set RESULT_CANCELED. Other callers receive the default result.
        if (fromWhat == 2) {
            setResult(RESULT_CANCELED);
        }else if (fromWhat == 9){
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Shows sdxContent with buttons supplied by the server. Value 0 submits the security type when
     * isOpen is "1" and stays here. Values 1 and 2 submit it under the same condition and always
     * continue the login. Values 3 and 4 open riskUrl in a browser or RiskCheckActivity. Value 99
     * shows the risk table, whose button reopens this dialog. Value 8 sends sendRequest18. Empty
     * content skips straight to proceedAfterLogin.
     */
    private void showRiskDialog() {
        final String dialogContent = mobileApp.qqAccountInfo.basicInfo.sdxContent;

        if (!TextUtils.isEmpty(dialogContent)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", dialogContent);
            args.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.dialogButton);

            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            final String digTitle = mobileApp.qqAccountInfo.basicInfo.riskType;
            final String auth = "1";
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    refreshCaptcha();
                    dialog.dismiss();
                    String isOpen = mobileApp.qqAccountInfo.basicInfo.isOpen;
                    if ("0".equals(item.value)){
                        if(auth.equals(isOpen)){
                            submitSecurityType(item.value);
                        }
                    }else if ("1".equals(item.value) || "2".equals(item.value)){
                        if (auth.equals(isOpen)){
                            submitSecurityType(item.value);
                            proceedAfterLogin();
                        }else {
                            proceedAfterLogin();
                        }
                    }else if ("3".equals(item.value) || "4".equals(item.value)) {
                        String url = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(url)) {
                            // A riskUrl that starts with http is opened in an external viewer with
                            // ACTION_VIEW. Any other non-empty value opens RiskCheckActivity with
                            // from_where set to 1. An empty url does nothing.
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(DaTongLoginForQQActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where" , 1) ;
                                    intent.putExtras(bundle) ;
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }else if ("99".equals(item.value)){
                        showRiskTableDialog();
                    }else if ("8".equals(item.value)){
                        TradeRecordBase re =  new TradeRecordBase();
                        re.fundAccount =mobileApp.qqAccountInfo.basicInfo.accountId;
                        re.password =mobileApp.qqAccountInfo.basicInfo.tradePassword;
                        mobileApp.mTradeqqNet.sendRequest18(re);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedAfterLogin();
        }
    }

    /**
     * Loads the table from the feng_xian_url resource. Button specs are value,label pairs
     * separated by '|', the same form the item.value checks read. Its single button reopens
     * showRiskDialog.
     */
    private void showRiskTableDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    showRiskDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Confirm, value 0, sends sendRequest182 with the account id and trade password and then
     * continues the login. Cancel only closes the dialog and leaves the user on this screen.
     */
    private void showDynamicEvaluationDialog(String dialogContent) {
        Bundle args = new Bundle();
        args.putString("dialog_title", "动态测评");
        args.putString("dialog_content", dialogContent);
        args.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    String click = "0";
                    if (click.equals(item.value)){
                        TradeRecordBase re =  new TradeRecordBase();
                        re.fundAccount =mobileApp.qqAccountInfo.basicInfo.accountId;
                        re.password =mobileApp.qqAccountInfo.basicInfo.tradePassword;
                        mobileApp.mTradeqqNet.sendRequest182(re);
                        proceedAfterLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }
    /**
     * 登录后续授权步骤
     */
    private void proceedAfterLogin(){
        // A needModifyPwd of "1" leads to the password dialog instead of finishing. Otherwise the
        // login is marked done and routed, the time is saved and the screen closes.
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showChangePasswordDialog();
        }else {
            mobileApp.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime();
            finish();
        }
    }
    /**
     * Inflates the old, new and confirm fields into a MultiChoiceDialog. Its confirm action passes
     * the inflated view to modfiyPwd.
     */
    private void showChangePasswordDialog(){
        //弹出修改密码
        final View inputView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd,null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(inputView,new MultiChoiceDialog.OnChoiceListener(){
            @Override
            public void onChoice(String item, int position) {
                modfiyPwd(inputView);
            }
        });
        dialog.show();
    }

    public void modfiyPwd(final View popView){
        EditText etPwd = popView.findViewById(R.id.et_pwd);
        EditText etNewPwd = popView.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = popView.findViewById(R.id.et_confirmPwd);

        // Checks the fields in order: old, new and confirm must each be non-empty, then new must
        // equal confirm. The first failure shows a toast and sends nothing.
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)){
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)){
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)){
            showToast("请输入确认密码");
            return;
        }

        if(!TextUtils.equals(newPwd,confirmPwd)){
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        //修改密码
        authCodeValue = newPwd;
        requestPasswordChange(pwd,newPwd,4);

    }
    //提交安全方式
    private void submitSecurityType(String type){
        // Sends the chosen button value as AccountRequest.market. The account id goes in code and
        // the stored trade password in name.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        fs.market = type;
        mobileApp.mTradeqqNet.sendConfirmation(fs);
    }
    /**
     * 修改密码
     */
    private void requestPasswordChange(String pwd, String newPwd,int authCode){
        // The account id and current trade password identify the account. The old value goes in
        // name, the new one in value, and the kind argument in kind.
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = pwd;
        paramItem.value = newPwd;
        paramItem.kind = authCode;
        app.mTradeqqNet.changePassword(paramItem);
    }
    /**
     * 保存账号进历史登陆记录
     */
    private void saveQqAccount() {
        // Removes the first history entry whose name equals the account by scanning QQ_Account0 to
        // QQ_AccountCOUNTQQ, then appends a new one and saves the counter. Indices are not
        // compacted. Example: with COUNTQQ 3 and the account at index 1, index 1 is removed, the
        // new entry goes to index 4 and QQACCOUNTVELUE becomes 4.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, dataStore, "QQ_Account" + i) != null) {//遍历存储对象中账号相同的账户
                if (TextUtils.equals(AccountStore.load(gson, dataStore, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(dataStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        addAccountToHistory();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }
    /**
     * The counter is raised before writing, so with COUNTQQ at 0 the first entry is stored as
     * QQ_Account1. The entry's name is the account and each shareholder name becomes an item.
     */
    private void addAccountToHistory(){
        app.COUNTQQ = app.COUNTQQ + 1;
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = this.account;
        groupInfo.code = "";

        for (AccountInfo.Shareholder shareholder: app.qqAccountInfo.shareholders){
            GroupItem groupItem = new GroupItem();
            groupItem.name = shareholder.name;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo,gson,dataStore,"QQ_Account" + app.COUNTQQ);
    }
    /**
     * 上一个页面调转回来的数据
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1, the AuthCodeActivity opened in initData, closes this screen when cancelled.
        // Result 577 from the account picker fills the account field and moves the cursor to its
        // end.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountInput.setText(data.getStringExtra("account_qq_zjzh"));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }
    /**
     * Draws a new 4-digit captcha into authCodeIcon's background. Non-debug builds clear the input
     * field, which also clears a typed password code. Debug builds pre-fill the digits only for
     * type 0 and otherwise leave the field alone. Error branches call this after a failed attempt.
     */
    private void refreshCaptcha(){
        captchaText = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaText));
        Drawable drawable = captchaGenerator.createCaptcha(captchaText);
        BitmapDrawable bd = (BitmapDrawable) drawable;
        // 回收并且置为null
        bd.getBitmap().recycle();
        bd = null;
        if(QlMobileApp.getInstance().getIsDebug()){
            if (this.authCodeType==0){
                authCodeInput.setText(captchaText);
            }
        }else{
            authCodeInput.setText("");
        }
    }
    /**
     * 验证码校验
     */
    private boolean checkAuthCode(){
        // Checks only captcha type 0, and only when authCodeMode is 1. Empty input, or input that
        // does not exactly equal captchaText after trimming, shows a message and returns false. A
        // mismatch also draws a new captcha.
        if (this.authCodeType!= 0){
            return true;
        }
        String authCode = authCodeInput.getText().toString().trim();
        if(authCodeMode == 1){
            if(authCode.length() < 1){
                showMessage("请输入验证码!");
                return false;
            }
            if(!captchaText.equals(authCode)){
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }
    /**
     * For request 122 the connection goes ahead whether or not permission was granted. When it is
     * denied, fixed placeholder strings are sent instead of IMEI and IMSI.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == (PackageManager.PERMISSION_GRANTED)) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddresses);
                } else {
                    // 没有获取到权限，做特殊处理
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when login/qsdm is 0; the default of -1 skips it. A non-zero saved brokers_code
     * restores the broker and its addresses through applyBrokerInfo, otherwise a selection prompt
     * is shown. The account row opens QLSelectBrokersActivity when no broker is set or isGpLogin
     * is false.
     */
    public void initBrokerInfo(){
        int brokersLoginFlag = iniConfig.getInt("login", "qsdm", -1);
        if (brokersLoginFlag != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            brokerText.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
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

    /**
     * Delivered on the main thread for a WrapperBean on the event bus, and ignored when it carries
     * no info. The broker is applied and then saved so initBrokerInfo can restore it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean obj) {
        PairBean value = obj.getInfo();
        if (value == null)
            return;
        applyBrokerInfo(value);
        app.spUtils.putInt("brokers_code", value.code);
        app.spUtils.putString("brokers_name", value.name);
    }


    /**
     * Shows the broker's name and its mipmap appicon_<code>, falling back to login_icon when the
     * lookup returns 0. It then collects trade addresses, saves them to addr_trade_qq, filters
     * them, and reloads the trade config so the option lists match this broker.
     */
    private void applyBrokerInfo(PairBean value) {
        brokerText.setText(value.name);
        app.mBrokersInfo = value;
        String imgName = "appicon_"+value.code;
        int imgId = getResources().getIdentifier(imgName,"mipmap",this.context.getPackageName());
        Logger.debug(TAG, "imgId:"+imgId);
        if(imgId == 0){
            brokerIcon.setImageResource(R.mipmap.login_icon);
        }else{
            brokerIcon.setImageResource(imgId);
        }

        // A HashSet merges the two address sources and removes duplicates. Insertion order is not
        // kept, so the saved list order may differ between runs.
        Set<String> tradeAddrList = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) { //连接服务地址
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Looks up addr1, addr2 and so on, up to the number of '|' characters; for example, a
            // string with 2 of them checks addr1 and addr2. The loop stops at the first missing
            // key. An entry is kept only if it names the broker and does not contain 股票. Only its
            // text before the first '|' is used.
            int serverAddrCount = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= serverAddrCount; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (!TextUtils.isEmpty(serveraddr)) {//connect server
                    if(serveraddr.contains(value.name) && !serveraddr.contains("股票")) {
                        Logger.debug(TAG, "serveraddr:"+serveraddr);
                        String tradeaddr = serveraddr.split("\\|")[0];
                        tradeAddrList.add(tradeaddr);
                    }
                } else {
                    break;
                }
            }
        }

        IniFile brokersFile = new IniFile();
        String cfgPath = brokersFile.readText(context, "brokers.cfg");
        brokersFile.parse(cfgPath);
        // The same selection as above, applied to the add key of the bundled brokers.cfg.
        String addrList = brokersFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int addrCount = countSubstring(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String localaddr = QuoteUtils.getKeyValue(addrList, "addr"+i, '=', ',');
            if (!TextUtils.isEmpty(localaddr)) {
                if(localaddr.contains(value.name) && !localaddr.contains("股票")) {
                    Logger.debug(TAG, "localaddr:"+localaddr);
                    String tradeaddr = localaddr.split("\\|")[0];
                    tradeAddrList.add(tradeaddr);
                }
            } else {
                break;
            }
        }
        List<String> addressList = new ArrayList<>();
        addressList.addAll(tradeAddrList);
        for (String addr : addressList) {
            Logger.debug(TAG, "Final addr--->"+addr);
        }
        app.spUtils.putList(addressList, "addr_trade_qq");
        tradeAddresses = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts hits with repeated indexOf, each search starting one past the last hit. The -2 marks
     * the first pass so that search starts at index 0. Example: "a|b|c" finds 1, then 3, then -1,
     * giving 2.
     */
    private int countSubstring(String str, String substring) {
        int count = 0;
        int startIndex = -2;

        while (startIndex != -1) {
            if (startIndex == -2) {
                startIndex = -1;
            }

            startIndex = str.indexOf(substring, startIndex + 1);

            if (startIndex != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * True while the server chooser is open, so showErrorDialog returns early. The login button
     * and a confirmed server choice set it back to false.
     */
    private boolean dialogShowing;

    /**
     * Replaces any visible error dialog with a new one. OK opens the server chooser and cancel
     * just closes it. Errors while showing it are logged instead of propagated.
     */
    private void showErrorDialog(String errMsg) {
        if (dialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", errMsg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerSelectDialog();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception ex) {
            Logger.info(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Lists every saved address, not the filtered tradeAddresses, by its second '|' field. The
     * entry equal to app.mConnectAddress.qqAddress is tagged and preselected. Confirming connects
     * to that single address. A null or empty list returns before the flag is set.
     */
    private void showServerSelectDialog(){
        final List<String> all = app.spUtils.getList("addr_trade_qq");
        String current = app.mConnectAddress.qqAddress;
        if (all==null ||all.size()<1){
            return;
        }
        List<String> names = new ArrayList<>();
        int currentPos = 0;
        for (String address: all) {
            String name = QuoteUtils.getField(address,2,'|');
            if(TextUtils.equals(address,current)){
                name += " (当前连接服务器)";
                currentPos = names.size();
            }
            names.add(name);
        }


        dialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(names, currentPos, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String name, int position) {
                List<String> selectedAddress = new ArrayList<>();

                selectedAddress.add(all.get(position));
                Logger.debug("address==选择=>"+ selectedAddress.get(0));
                connectTradeServer(selectedAddress);
                dialogShowing = false;
            }
        });
        dialog.show();
    }
    /**
     * Returns a one-element list holding the first address that contains addr. When addr is empty
     * or nothing matches, the input list itself is returned. Example: addr "b" against
     * ["a1","b2","b3"] gives ["b2"]; addr "z" gives the full list.
     */
    private List<String> filterAddresses(List<String> addresses, String addr){
        List<String> filterAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)){
            for (String as : addresses) {
                if (as.contains(addr)){
                    filterAddresses.add(as);
                    break;
                }
            }
        }
        if (filterAddresses.size()==0){
            return addresses;
        }
        return filterAddresses;
    }
}
