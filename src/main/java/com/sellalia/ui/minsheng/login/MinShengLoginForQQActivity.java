/*
 * Runs an options trading login screen. It reads the account-type and security-method choices from
 * the trade configuration and shows a locally generated captcha that is checked before any network
 * call. It then connects to a trade server and sends a login request; the server's replies come
 * back as handler messages in processMessage. An accepted login may pass through an account
 * notice, a risk-disclosure dialog and a forced password change. After that, navigateAfterLogin
 * records the account, starts a heartbeat and routes to the screen picked by the from_which_page
 * extra. Fields such as account, password, accountType, authCodeType and addrList are shared
 * state: the click handlers write them and the asynchronous replies read them later.
 */
package com.sellalia.ui.minsheng.login;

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
import android.util.Log;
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
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener so that one onClick method can route every tappable view by its
 * id. Server replies are handled in processMessage once connectTrade has attached this screen's
 * handler to the trade connection.
 */
public class MinShengLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MinShengLoginForQQActivity.class.getSimpleName();
    protected QlMobileApp mobileApp;

    /**
     * Stays -1 when no from_which_page extra is given. It decides whether the account field is
     * prefilled (page 3 leaves it blank), where navigateAfterLogin sends the user, and which
     * result code setBackResult reports.
     */
    private int fromPage = -1;

    private TextView brokerNameView, accountTypeView, clearView;
    private ImageView brokerIcon, userIcon, authCodeImage;
    private EditText accountEdit, passwordEdit, authCodeEdit;
    private Button loginButton, authCheckButton;
    private LinearLayout progressLayout;
    private RelativeLayout authCodeLayout;
    private TextView titleView;
    private TextView backView;
    private TextView progressTimeView;

    /**
     * Re-read from the edit fields on each login tap and again when the connection reply arrives,
     * so the request carries whatever the fields hold at that moment.
     */
    private String account;
    private String password;

    public Gson gson = new Gson();
    public SpUtils dataStore;
    private LoginSeekBarPopup progressPopup;
    /**
     * Loaded lazily by loadTradeConfig. showBrokerInfo replaces it after the configuration file is
     * reset for a newly chosen broker.
     */
    private IniFile tradeCfg = null;

    /**
     * The value of the selected security method. Value 0 is the local image captcha checked by
     * checkAuthCode, and value 4 is the only type whose typed code goes into the login request.
     * Reply 102 can force it to 1 for a device-binding retry.
     */
    private int authCodeType;
    private int accountType;
    /**
     * Read from LoginAuthCode/authcode in initView. Only the value 1 shows the captcha row and
     * makes checkAuthCode enforce it.
     */
    private int authCodeEnabled = -1;

    /**
     * currentAuthCode is the four-digit string drawn in the captcha image. authCodeInput is the
     * code text captured when the connection reply arrives, or the new password after modfiyPwd,
     * and it is later copied into the account info.
     */
    private String authCodeInput, currentAuthCode;
    /**
     * Kept so that only one error dialog exists at a time. It also lets reply 102 skip its plain
     * message while this dialog is on screen.
     */
    private DialogUtils errorDialog;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    private List<String> addrList;

    /**
     * Both arrays are keyed 0..n-1 by each entry's position in its configuration string, so get(i)
     * inside an index loop works like list access.
     */
    private SparseArray<OptionItem> authCodeTypes = new SparseArray<>();
    private SparseArray<OptionItem> accountTypes = new SparseArray<>();
    /**
     * True only while the server-address chooser is open. It blocks showErrorDialog from stacking
     * a second prompt, and connectTrade and the chooser's confirm handler reset it.
     */
    private boolean dialogShowing;
    /**
     * Holds the first character of the second comma field of a non-web risk link; it is passed to
     * RiskCheckActivity.
     */
    private String protocolIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the configuration disables screenshots on password pages, FLAG_SECURE keeps the
        // window out of screenshots and screen recordings.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is on and no phone number is stored, phone verification is started
        // first with request code 1. onActivityResult closes this screen if that step is
        // cancelled; the layout is still set below so the screen exists underneath.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent smsIntent = new Intent(this, AuthCodeActivity.class);
            smsIntent.putExtra("from_which_page", 9);
            startActivityForResult(smsIntent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {
        // The caller's page code is kept in fromPage for the routing described above.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeEnabled = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        brokerNameView = (TextView) findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) findViewById(R.id.et_user);
        passwordEdit = (EditText) findViewById(R.id.et_pwd);
        accountTypeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        progressTimeView = (TextView) findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearView = (TextView) findViewById(R.id.tv_clear);
        dataStore = SpUtils.getInstance(this);
        // Restores how many saved-account slots exist. updateSavedAccounts uses this count as the
        // upper bound of the QQ_Account slot keys.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authCheckButton = (Button) findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the account field has text, so an empty field
            // never offers a useless clear action.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {
        // When a saved broker is restored, showBrokerInfo already resets the trade configuration,
        // rebuilds the addresses and loads the options. The loadTradeConfig call after it then
        // fills the option lists from the current tradeCfg in every case.
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // The prefilled account is chosen in this order: the account_qq_zjzh extra, then blank for
        // page 3, then the last successful account saved under account_qq.
        String accountStr = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accountStr)) {
            if (fromPage == 3) {
                accountStr = "";
            } else {
                accountStr = app.spUtils.getString("account_qq");
            }
        }
        accountEdit.setText(accountStr);
        // Puts the cursor at the end of the prefilled account.
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // A session length the user chose earlier, in minutes, overrides the app default and is
        // copied into app.ProgressTimeQQ so the rest of the app sees the same value.
        String progressTimeSaved = this.app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTimeSaved)) {
            progressTimeView.setText(progressTimeSaved + "分钟");
            this.app.ProgressTimeQQ = progressTimeSaved;
        } else {
            progressTimeView.setText(app.ProgressTimeQQ + "分钟");
        }
        // A fresh code is drawn here so the image is ready before the first login attempt.
        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Starts from the stored address list and narrows it to the previously selected server if
        // one of the entries contains it.
        addrList = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Sets up the code field, the captcha image and the method button from authCodeTypes. The
     * stored auth_code_qq choice wins; without one, the first option's value is used. With a
     * single option the button is hidden for value 0, or shows that option's label otherwise. With
     * several options the button shows the label of the option whose value matches. For example,
     * options [0, 4] with 4 stored give the second label, a hidden image and masked numeric input.
     */
    private void updateAuthCodeView() {
        // With no options, every view and authCodeType are left exactly as they were.
        if (authCodeTypes.size() > 0) {
            int code = app.spUtils.getInt("auth_code_qq", -1);
            if (code == -1) {
                code = authCodeTypes.get(0).value;
            }
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).value == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    // Any nonzero method is typed as a masked numeric code and starts empty,
                    // because it is not drawn locally.
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).value == code) {
                        authCheckButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Records the shown method so that checkAuthCode and sendLoginRequest act on the same
            // choice.
            authCodeType = code;
        }
    }


    @Override
    protected void initListeners() {
        // Every listener here points at onClick, which tells the views apart by id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }


    /**
     * Stores the current local time in yyyy-MM-dd HH:mm:ss form under login_time_qq. It is called
     * only after a login or password change succeeds.
     */
    private void saveLoginTime() {
        SimpleDateFormat loginDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = loginDateFormat.format(new Date());
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_qq", "" + time);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; views without a branch are ignored.
        int i = v.getId();
        if (i == R.id.btn_login_trade) {//登录按钮
            // Both values are trimmed, so input made only of spaces counts as empty and is
            // rejected below.
            account = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The captcha is checked before any connection, so a wrong code never reaches the
            // server.
            if (!checkAuthCode()) {
                return;
            }
            // The phone-state permission is needed to read IMEI and IMSI. Without it the
            // permission is requested with code 122, and onRequestPermissionsResult continues by
            // connecting whether or not it is granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                this.app.IMEI = DeviceUtils.getImei(activity);
                this.app.IMSI = DeviceUtils.getImsi(activity);
                connectTrade(addrList);
            }
        } else if (i == R.id.layout_loginqq_on) {
            // Opens the session-length picker anchored at the bottom of the screen.
            progressPopup = new LoginSeekBarPopup(MinShengLoginForQQActivity.this, 0);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                // The chosen minutes are shown, saved under ProgressTimeQQ_progress and set on
                // app.ProgressTimeQQ. These are the same key and field that initLogic reads on the
                // next visit.
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String time) {
                        progressTimeView.setText(time + "分钟");
                        MinShengLoginForQQActivity.this.app.spUtils.putString("ProgressTimeQQ_progress", time);
                        MinShengLoginForQQActivity.this.app.ProgressTimeQQ = time;
                    }
                });
            }
        } else if (i == R.id.tv_back) {
            // Reports cancel to callers from pages 2 and 9 before closing.
            setBackResult();
            finish();
        } else if (i == R.id.iv_user) {//切换账号
            // The account manager is opened with request code 0. A chosen account comes back with
            // result code 577 and is put into the field by onActivityResult.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // With one account type or none, there is nothing to choose, so no dialog opens.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (i == R.id.bt_check) {
            // The same rule applies to security methods: the chooser opens only when at least two
            // exist.
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeDialog(authCodeTypes);
        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Builds both option lists from the login section of the trade configuration. Each is a
     * pipe-separated list of comma-separated entries, read with QuoteUtils field numbers. Account
     * types take label, value and extra from fields 1, 2 and 3. Security methods take value from
     * field 3 and extra from field 2. It also records base/ver as app.fileVersion, which later
     * goes into the login request.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authCodeStr = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accountTypeStr);
        Logger.debug(TAG, "安全方式:" + authCodeStr);
        // String.split never returns an empty array, even for an empty string, so at least one
        // account type is always put and get(0) below always finds an entry.
        String[] accountTypeArr = accountTypeStr.split("\\|");
        // Cleared first because showBrokerInfo reloads the configuration for each newly chosen
        // broker, and stale entries must not remain.
        authCodeTypes.clear();
        accountTypes.clear();
        if (accountTypeArr.length > 0) {
            for (int i = 0; i < accountTypeArr.length; i++) {
                OptionItem optionItem = new OptionItem();
                String label = QuoteUtils.getField(accountTypeArr[i], 1, ',');
                int value = QuoteUtils.getIntField(accountTypeArr[i], 2, ',');
                int extra = QuoteUtils.getIntField(accountTypeArr[i], 3, ',');
                optionItem.label = label;
                optionItem.value = value;
                optionItem.extra = extra;
                accountTypes.put(i, optionItem);
            }
        }
        // A stored account_type_qq wins, otherwise the first option's value is used. Value 7
        // labels the field as a customer number and any other value as a fund account.
        int defaultAccountType = app.spUtils.getInt("account_type_qq", -1);
        if (defaultAccountType == -1) {
            defaultAccountType = accountTypes.get(0).value;
        }
        if (defaultAccountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = defaultAccountType;


        // Security methods are parsed the same way, but with value and extra taken from swapped
        // field positions.
        String[] authCodeArr = authCodeStr.split("\\|");
        if (accountTypeArr.length > 0) {
            for (int i = 0; i < authCodeArr.length; i++) {
                OptionItem optionItem = new OptionItem();
                String label = QuoteUtils.getField(authCodeArr[i], 1, ',');
                int value = QuoteUtils.getIntField(authCodeArr[i], 3, ',');
                int extra = QuoteUtils.getIntField(authCodeArr[i], 2, ',');
                optionItem.label = label;
                optionItem.value = value;
                optionItem.extra = extra;
                authCodeTypes.put(i, optionItem);
            }
        }
        // The code views are refreshed only after the new security-method list is in place.
        updateAuthCodeView();
    }

    /**
     * Preselects the option whose value equals the current accountType, or index 0 if none
     * matches. A pick is saved under account_type_qq and relabels the field with the same value-7
     * rule as loadTradeConfig.
     */
    private void showAccountTypeDialog(SparseArray<OptionItem> options) {
        int defaultSelect = 0;
        String[] stringItems = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == accountType) {
                defaultSelect = i;
            }
            stringItems[i] = options.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(stringItems, defaultSelect, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String label, int index) {
                app.spUtils.putInt("account_type_qq", options.get(index).value);
                accountType = options.get(index).value;
                if (options.get(index).value == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current security method. A pick is saved under auth_code_qq. Value 0 shows
     * the image and draws a new code; any other value hides the image, masks the input and clears
     * it. The button always takes the picked label.
     */
    private void showAuthCodeDialog(SparseArray<OptionItem> options) {
        int defaultSelect = 0;
        String[] stringItems = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == authCodeType) {
                defaultSelect = i;
            }
            stringItems[i] = options.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(stringItems, defaultSelect, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String label, int index) {
                app.spUtils.putInt("auth_code_qq", options.get(index).value);
                authCodeType = options.get(index).value;
                if (options.get(index).value == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(label);
            }
        });
        dialog.show();
    }

    /**
     * 设置TradeNet
     */
    private void connectTrade(List<String> addrList) {
        // Resetting dialogShowing lets a failure from this attempt show its error dialog again.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        // The trade connection is built from the given address list. If none results, the user is
        // told there is no address and the loading indicator is removed.
        this.app.initQqTradeNet(addrList);
        if (this.app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // Attaching the handler routes every reply on this connection to processMessage.
        this.app.mTradeqqNet.setHandler(this.handler);
        Logger.debug(TAG, "是否断开连接：" + this.app.mTradeqqNet.isConnected());
        // An unconnected link is opened first; the login request itself is sent from
        // processMessage when reply 100 arrives with arg1 0. An already connected link gets
        // loginTrade right away.
        if (!this.app.mTradeqqNet.isConnected()) {
            this.app.mTradeqqNet.connect();
        } else {
            this.app.mTradeqqNet.loginTrade("20090514.01");
        }
    }


    @Override
    public void processMessage(Message msg) {
        // Handles replies from the trade connection by message code. Codes not listed here are
        // ignored.
        switch (msg.what) {
            case 100:
                // arg1 0 re-reads the fields and captures the typed code. loginWithDevice then
                // resolves a device id and sends the login request.
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    authCodeInput = authCodeEdit.getText().toString().trim();
                    loginWithDevice(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCodeInput;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // When the SDX flag is set, a non-empty account hint is shown first and its OK
                    // button leads to the risk dialog. Without the flag, login completes directly.
                    if (mobileApp.qqSdxEnable) {
                        String accountHint = mobileApp.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        finishLogin();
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
                // Only string errors are shown, and only when the inherited isSubHandError flag is
                // false.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errMsg = (String) msg.obj;
                    // For broker code 34, a device-binding error makes it retry at once with
                    // security method 1. The loading indicator stays up and the captcha is not
                    // redrawn, because of the early return.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && errMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithDevice(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A failed server connection opens the error dialog, whose OK button offers
                    // another address.
                    if (errMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The generic message is skipped while the error dialog is already on screen,
                    // so two prompts do not stack.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                // Each failed attempt draws a new captcha, so a code cannot be reused for the next
                // try.
                refreshAuthCode();
                break;
            case 106:
                // Reply 106 clears the logged-in flag. arg1 1 opens the error dialog; any other
                // arg1 only shows the string text, if there is one.
                app.isTradeLogin = false;
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Reply 204 tells a server failure, which opens the address dialog, apart from a
                // device with no network, which only gets a toast.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows the risk disclosure with buttons taken from riskButtons; an empty riskInfo completes
     * the login at once. The click behaviour depends on riskType. An empty type or 0 stays on
     * button 0 and finishes on any other button. Type 1 also stays on 0, finishes on 1 or 2, and
     * opens riskUrl on 3 or 4. Type 2 does the same, but when riskConfirm is 1 it first reports
     * buttons 0, 1 and 2 to the server.
     */
    private void showRiskDialog() {
        String riskMsg = mobileApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskMsg)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskMsg);
            args.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            final String riskType = mobileApp.qqAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        }
                        finishLogin();
                    }
                    if ("1".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        }
                        if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            finishLogin();
                        }
                        if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String riskInfoUrl = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskInfoUrl)) {
                                // A link that starts with http opens in a viewer through
                                // ACTION_VIEW. Any other link is split on commas, and the first
                                // character of its second field becomes the protocol index for
                                // RiskCheckActivity, opened with from_where 1. For example, "a,3b"
                                // gives "3".
                                if (riskInfoUrl.toLowerCase().startsWith("http") || riskInfoUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri url = Uri.parse(riskInfoUrl);
                                    intent.setData(url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = riskInfoUrl.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        Intent intent = new Intent(MinShengLoginForQQActivity.this, RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", protocolIndex);
                                        bundle.putInt("from_where", 1);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // riskConfirm set to 1 means the chosen button must be reported through
                    // sendRiskChoice before, or instead of, finishing.
                    String optionRiskType = mobileApp.qqAccountInfo.basicInfo.riskConfirm;
                    if ("2".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            if ("1".equals(optionRiskType)) {
                                sendRiskChoice(buttonItem.value);
                            }
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(optionRiskType)) {
                                sendRiskChoice(buttonItem.value);
                                finishLogin();
                            } else {
                                finishLogin();
                            }
                        }
                        if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String riskInfoUrl = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskInfoUrl)) {
                                if (riskInfoUrl.toLowerCase().startsWith("http") || riskInfoUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri url = Uri.parse(riskInfoUrl);
                                    intent.setData(url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = riskInfoUrl.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        Intent intent = new Intent(MinShengLoginForQQActivity.this, RiskCheckActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("protical_index", protocolIndex);
                                        bundle.putInt("from_where", 1);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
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
            finishLogin();
        }
    }

    /**
     * A needModifyPwd of 1 defers completion: the password dialog opens, and reply 25 finishes the
     * login after the change. Otherwise the login is marked done, the screen routes on, the time
     * is saved and this screen closes.
     */
    private void finishLogin() {
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            navigateAfterLogin();
            saveLoginTime();
            finish();
        }
    }

    /**
     * Inflates the password-change form into a choice dialog whose confirm passes the form view to
     * modfiyPwd.
     */
    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String str, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks that the old, new and confirmation fields are non-empty after trimming and that the
     * new password equals the confirmation. The new value is stored in authCodeInput so that reply
     * 25 can record it, and the change is sent with kind 4.
     */
    public void modfiyPwd(View view) {
        EditText oldPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText newPwdConfirm = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPassword = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPassword)) {
            showToast("请输入原密码");
            return;
        }
        String newPassword = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPassword = newPwdConfirm.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPassword, confirmPassword)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCodeInput = newPassword;
        sendChangePassword(oldPassword, newPassword, 4);
    }

    /**
     * Reports the user's risk button to the server. The handler is re-attached so the reply
     * reaches this screen. Account id, stored trade password and button value go in the request's
     * code, name and market fields.
     */
    private void sendRiskChoice(String operation) {
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = operation;
        mobileApp.mTradeqqNet.sendConfirmation(accountRequest);
    }

    /**
     * Sends the change request on the trade connection. fundAccount and password identify the
     * session's account, name and value carry the old and new secrets, and kind carries the given
     * code, which is 4 from modfiyPwd.
     */
    private void sendChangePassword(String oldPwd, String newPwd, int authCode) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = this.app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = authCode;
        this.app.mTradeqqNet.changePassword(paramItem);
    }

    /**
     * 获取设备标识后发送登录请求
     */
    public void loginWithDevice(final String account, final String password, final int accountType) {
        // Resolves a device id asynchronously. On failure it falls back to
        // DeviceUtils.getDeviceId, so a login request is sent on either path.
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
     * Builds the login request: client type 6, flag 0, and device model as MODEL,RELEASE. The
     * phone comes from the SMS step. IMEI and IMSI are the values read after the permission check,
     * or fixed markers when it was denied. fileVersion comes from loadTradeConfig.
     */
    private void sendLoginRequest(String accountNo, String pwd, int login_type, String deviceId) {
        Logger.debug(TAG, "IMEI:" + this.app.IMEI);
        this.app.mTradeqqNet.setHandler(this.handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = (login_type);
        loginRequest.clientType = (6);
        loginRequest.flag = (0);
        loginRequest.account = (accountNo);
        loginRequest.password = (pwd);
        loginRequest.phone = (app.spUtils.getString("phone"));
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = (DeviceUtils.getMacAddress(this));
        loginRequest.imei = (this.app.IMEI);
        loginRequest.imsi = (this.app.IMSI);
        loginRequest.version = ("V5.2.0.217(20191223-1)");
        loginRequest.fundAccount = (app.yybCode);
        loginRequest.deviceModel = (Build.MODEL + "," + Build.VERSION.RELEASE);
        // Only security method 4 sends the typed code; every other method sends the selected type
        // with an empty code. The image captcha of type 0 was already checked locally.
        if (authCodeType == 4) {
            loginRequest.authType = (authCodeType);
            loginRequest.authCode = (authCodeEdit.getText().toString().trim());
        } else {
            loginRequest.authType = (authCodeType);
            loginRequest.authCode = ("");
        }
        loginRequest.fileVersion = (app.fileVersion);
        this.app.mTradeqqNet.sendAccountRequest(loginRequest);
        // After sending, the request is also saved as JSON in app.qqLoginInfo so other parts of
        // the app can read what was sent.
        Gson gson = new Gson();
        app.qqLoginInfo = gson.toJson(loginRequest);
    }

    /**
     * 登录成功之后 页面跳转
     */
    private void navigateAfterLogin() {
        // Saves the account for the next visit's prefill, then moves it to the newest
        // saved-account slot.
        app.spUtils.putString("account_qq", account);

        //保存账号
        updateSavedAccounts();

        // The heartbeat starts on a background thread and is skipped when no trade connection
        // exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mobileApp == null) return;
                if (mobileApp.mTradeqqNet != null) {
                    mobileApp.mTradeqqNet.startHeartbeat();
                    Log.d(TAG, "run: 开始发送心跳");
                }
            }
        }).start();
        // Routes by fromPage. Pages 2, 9 and 21 return RESULT_OK, 12 returns 986 and 15 returns
        // 985. Pages 7, 5, 8, 6 and 13 open their screens, and 19 and 10 pass on the original
        // intent with its extras. Page 20 goes to stock login first unless that login is already
        // active. Callers finish this screen afterwards.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            Intent intent = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(intent);
        } else if (fromPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        } else if (fromPage == 20) {//组合对冲: 股票登录后进入构建组合
            if (!app.isGpLogin) {
                Intent intent = new Intent(this, LoginForGPActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        } else if (fromPage == 21) {//策略下单网页
            setResult(RESULT_OK);
        }
    }

    /**
     * Only pages 2 and 9 get an explicit cancel result; other callers get the default.
     */
    private void setBackResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 保存登录账号
     */
    private void updateSavedAccounts() {
        // Scans slots QQ_Account0 to QQ_Account(COUNTQQ) and removes the first one holding this
        // account name. The account is then saved in a new slot and the new count is stored. For
        // example, with COUNTQQ 3 and the account in slot 2, slot 2 is removed, the account lands
        // in slot 4 and 4 is saved.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            // Removed slots leave gaps, which this null check skips on later scans.
            if (AccountStore.load(gson, dataStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, dataStore, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(dataStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveCurrentAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", this.app.COUNTQQ);
    }

    /**
     * 保存用户当前输入的帐号到本地
     */
    private void saveCurrentAccount() {
        // The count goes up before saving, so the new slot number is one past every slot checked
        // in updateSavedAccounts.
        app.COUNTQQ++;
        GroupInfo gi = new GroupInfo();
        String ecode = account;
        String name = "";
        // The account number goes in the group's name and an empty string in its code. Each
        // shareholder's name becomes one item in the group.
        gi.name = ecode;
        gi.code = name;
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String shareholderCode = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = shareholderCode;
            gi.items.add(item);
        }
        AccountStore.save(gi, gson, dataStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled phone verification, request 1, closes the login screen. Result 577 from the
        // account manager fills the account field and puts the cursor at its end.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Draws four random digits into the captcha image. Debug builds prefill the code when method 0
     * is active; release builds always clear the field, so the user must type the code.
     */
    private void refreshAuthCode() {
        currentAuthCode = authCodeGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptcha(currentAuthCode));
        authCodeGenerator.createCaptcha(currentAuthCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(currentAuthCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Passes when the method is not the image captcha or the captcha is switched off. An empty
     * entry is rejected. A wrong entry is rejected and a new code is drawn, so each guess is made
     * against a fresh image.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) return true;
        String inputedCode = authCodeEdit.getText().toString().trim();
        if (authCodeEnabled != 1) return true;
        if (inputedCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        // An exact string match against the drawn digits is required.
        if (!currentAuthCode.equals(inputedCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request 122 from the login tap. A denied permission still connects, with fixed
        // marker strings in place of IMEI and IMSI, so login is not blocked.
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.app.IMEI = DeviceUtils.getImei(activity);
                    this.app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addrList);
                } else {
                    this.app.IMEI = "NoPermissionGetIMEI";
                    this.app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addrList);
                }
            }
            break;
        }
    }

    /**
     * 显示券商信息
     */
    public void initBrokerInfo() {
        // Runs only when login/qsdm is 0; the -1 default for a missing key also returns early. A
        // stored nonzero broker code restores that broker and its addresses; otherwise the label
        // asks the user to pick a broker.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        } else {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                showBrokerInfo(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection unless a broker is known and stock login is
        // already active.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.rl_account) {
                        Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

    }

    /**
     * Receives a broker picked on the selection screen, on the main thread. A missing broker is
     * ignored; otherwise the broker is shown and its code and name are saved for initBrokerInfo on
     * the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean info = wrapperBean.getInfo();
        if (info == null) return;
        showBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Shows the broker's name and the icon found by the resource name appicon_ followed by its
     * code, falling back to the default login icon when the lookup returns 0. It then rebuilds
     * this broker's trade addresses.
     */
    private void showBrokerInfo(PairBean info) {
        brokerNameView.setText(info.name);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        String serverAddr;
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1 up to addrN are read, where N is the number of pipes in the stored list.
            // The scan stops at the first missing key. Entries that name this broker and do not
            // contain the stock marker are kept, with only the part before the first pipe.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                serverAddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) break;
                if (serverAddr.contains(info.name) && !serverAddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serverAddr);
                    // The HashSet drops duplicates between the stored and bundled lists, so the
                    // final order is not the configuration order.
                    addrSet.add(serverAddr.split("\\|")[0]);//去重
                }
            }
        }
        // The addresses bundled in brokers.cfg are merged with the same rules as the stored list.
        IniFile troadCfg = new IniFile();
        troadCfg.parse(troadCfg.readText(context, "brokers.cfg"));
        String localAddrList = troadCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);
        int count = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String localAddr = QuoteUtils.getKeyValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localAddr)) break;
            if (localAddr.contains(info.name) && !localAddr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + localAddr);
                addrSet.add(localAddr.split("\\|")[0]);//去重
            }
        }
        List<String> address = new ArrayList<>();
        address.addAll(addrSet);
        for (String addr : address) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        // The combined list is saved, narrowed to any previously selected server, and the trade
        // configuration is reset and reloaded for this broker.
        app.spUtils.putList(address, "addr_trade_qq");
        addrList = filterAddresses(address, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches of sub in str, starting each search one character after the last match. The
     * -2 marker makes the first search start at index 0. For example, "a|b|c" gives 2 and an empty
     * string gives 0.
     */
    private int countOccurrences(String str, String sub) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index = str.indexOf(sub, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void showErrorDialog(String message) {
        // No error dialog is shown while the address chooser is open.
        if (dialogShowing) return;
        try {
            // An older error dialog is closed and replaced, so only the newest message stays on
            // screen.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK on the error dialog lets the user pick another trade server.
                    showAddressDialog();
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
     * Lists the saved addresses by the second pipe-separated field of each entry. The entry equal
     * to the current connection is marked and preselected. With no saved addresses nothing opens.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String connectedAddress = app.mConnectAddress.qqAddress;//当前连接服务器地址
        if (addresses == null || addresses.size() < 1) return;
        int defaultSelect = 0;
        List<String> displayAddresses = new ArrayList<>();
        int index = 0;
        for (String addr : addresses) {
            String label = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, connectedAddress)) {
                label += " (当前连接服务器)";
                defaultSelect = index;
            }
            displayAddresses.add(label);
            index++;
        }
        dialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        // Confirming connects to the chosen entry alone, without changing the stored list.
        dialog.setItems(displayAddresses, defaultSelect, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String address, int index) {
                List<String> selectedAddresses = new ArrayList<>();
                selectedAddresses.add(addresses.get(index));
                Logger.debug("address==选择==>" + selectedAddresses.get(0));
                connectTrade(selectedAddresses);
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns a one-entry list holding the first address that contains the selected server. When
     * nothing is selected or nothing matches, the given list itself is returned.
     */
    private List<String> filterAddresses(List<String> serverAddr, String connectedAddress) {
        List<String> tempServerAddr = new ArrayList<>();
        if (!TextUtils.isEmpty(connectedAddress)) {
            for (String s : serverAddr) {
                if (s.contains(connectedAddress)) {
                    tempServerAddr.add(s);
                    break;
                }
            }
        }
        if (tempServerAddr.size() == 0) {
            return serverAddr;
        } else {
            return tempServerAddr;
        }
    }

    /**
     * One parsed configuration option. label is shown in the choosers, value is compared with and
     * saved as the stored choice, and extra holds the remaining field.
     */
    private class OptionItem {
        public String label = "";
        public int value;
        public int extra;
    }
}
