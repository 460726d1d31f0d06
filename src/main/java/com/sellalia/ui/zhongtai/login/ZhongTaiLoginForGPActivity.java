/*
 * Runs the stock trading login screen. It fills the account, account-type, verification and branch
 * controls from saved preferences and the broker's trade configuration, validates input, connects
 * to the trade server and sends a login request built with device identifiers. Server replies
 * arrive as handler messages in processMessage. There, message 100 with arg1 0 sends the request,
 * arg1 1 starts the post-login chain of notice, risk and password-change dialogs, and arg1 36, 37
 * and 39 walk a questionnaire fetch that ends in RiskCheckActivity. The fields account, password,
 * authCodeValue, accountType and authCodeType are set by clicks and pickers and read later by
 * these callbacks, so they must hold the values of the attempt in progress.
 */
package com.sellalia.ui.zhongtai.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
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
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 股票交易登录
 */
public class ZhongTaiLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ZhongTaiLoginForGPActivity.class.getSimpleName();
    /**
     * Branch entries in the form "name,code", rebuilt by loadYybSpinner. It is static, so every
     * instance of this activity shares the last list built, and both the spinner adapter and the
     * selection listener index into it by position.
     */
    private static String[] yybOptions;
    /**
     * Preference store handed to AccountStore for the saved-account records keyed "GP_Account"
     * plus a slot number.
     */
    public SpUtils accountStore;
    LoginSeekBarPopup progressPopup;
    protected IniFile iniFile;
    private TextView titleView;
    private TextView backView;
    private EditText userInput;
    private EditText pwdInput;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout progressLayout;
    private TextView progressTimeView;
    private ImageView yybArrowView;
    /***
     * 登陆
     */
    private String account;
    private String password;
    private RelativeLayout yybLayout;
    private Spinner yybSpinner;
    private TextView yybView;
    private ImageView userIcon;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * Digits of the captcha currently drawn; checkAuthCode compares the typed code against it, and
     * refreshAuthCode replaces it.
     */
    private String generatedCode;
    private Button checkButton;
    private ProgressDialog progressDialog = null;
    /**
     * Caller code from the "from_which_page" extra, -1 when absent. It decides the prefill in
     * initLogic, the result set by cancelLogin and the route taken in finishLogin.
     */
    private int fromWhichPage = -1;
    /**
     * Shared with AccountStore to turn GroupInfo account records into text and back.
     */
    public Gson gson = new Gson();
    private YybSpinnerAdapter yybAdapter = null;
    /**
     * Set to 1 only when the trade configuration asks for a branch; any other value hides the
     * branch row and stops saveYybCode from saving.
     */
    private int yybEnabled = -1;
    private String yybCurrent = "";
    /**
     * Spinner position of the chosen branch, saved as "Busines_Code" after login and restored
     * through getSavedYybIndex.
     */
    private int yybIndex = -1;
    private int accountType;//登录类型
    private int authCodeType;//安全验证方式
    /**
     * 1 shows the captcha row and turns on the captcha check; read from the LoginAuthCode section
     * with 0 as default.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator(); // 验证码生成
    private TextView mClearView;
    private TextView brokerNameView;
    /**
     * Verification code of the attempt in progress. Captured when the login is sent, replaced by
     * the new password in modfiyPwd, and copied into the account info on success.
     */
    private String authCodeValue;
    /**
     * 券商选择
     */
    private ImageView brokerIconView;
    /**
     * Server addresses passed to connectTradeServer, either the one matching the user's saved
     * choice or the full broker list.
     */
    private List<String> addressList;
    private DialogUtils alertDialog;
    /**
     * True while the server-choice dialog is open; showErrorDialog stays silent so a second dialog
     * does not stack on it.
     */
    private boolean addressDialogShowing;
    /**
     * Trade configuration of the current broker, loaded lazily and replaced by showBrokerInfo
     * after a broker change.
     */
    private IniFile tradeCfg = null;
    private QlMobileApp mobileApp;
    /**
     * Account types in configuration order, keyed 0..n-1 so get(i) works as a list index; typeId
     * is the value saved and sent.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    /**
     * Verification methods keyed the same way; typeId 0 means the on-device captcha image, and any
     * other id means a code typed by the user.
     */
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();
    /**
     * Questionnaire rows: filled when arg1 36 arrives, given answer labels on arg1 37, and passed
     * whole to RiskCheckActivity on arg1 39.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    /**
     * Questionnaire index taken from the first character of the second comma field of the mutual
     * URL; the same value is reused by all three question requests.
     */
    private String protocolIndex;
    /**
     * Shows the clear button only while the account field holds text, so it disappears once the
     * field is emptied.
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
                mClearView.setVisibility(View.VISIBLE);
            } else {
                mClearView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Opens broker selection; the chosen broker comes back through the EventBus handler onEvent,
     * not through an activity result.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and screen recordings whenever the app
        // configuration turns them off on password pages.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone number saved, phone verification opens first under
        // request code 1. A cancelled result there closes this screen in onActivityResult, and the
        // saved phone is later sent in the login request.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here so the views looked up in initView exist.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        // Read before initLogic, which uses it to show or hide the captcha row.
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        brokerNameView = (TextView) findViewById(R.id.tv_qs);
        brokerIconView = (ImageView) findViewById(R.id.iv_qsicon);
        userInput = (EditText) findViewById(R.id.et_user);
        pwdInput = (EditText) findViewById(R.id.et_pwd);
        accountTypeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) findViewById(R.id.layout_logingp_on);
        progressTimeView = (TextView) findViewById(R.id.tv_logingp_minute);

        yybSpinner = (Spinner) findViewById(R.id.spinner_yyb);
        yybView = (TextView) findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) findViewById(R.id.rl_yyb_code);
        yybArrowView = (ImageView) findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeInput = (EditText) findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        mClearView = (TextView) findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(this);
        // COUNTGP is the highest account-history slot number used so far; saveGpAccount scans up
        // to it and AddRecord writes one past it.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) findViewById(R.id.bt_check);
        userInput.addTextChangedListener(accountWatcher);
    }





    @Override
    protected void initLayout() {

    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrowView.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        mClearView.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // When a broker is restored, initBrokerInfo already reloads the types through
        // showBrokerInfo. The call below covers the case where no broker is set.
        initBrokerInfo();
        loadAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        // Prefill precedence: an account passed in the intent, then an empty field when called
        // from page 3, else the last account saved as "account_gp".
        String savedAccount = getIntent().getStringExtra("account_gp_zjzh");
        if (!TextUtils.isEmpty(savedAccount)) {
            userInput.setText(savedAccount);
        } else if (fromWhichPage == 3) {
            userInput.setText("");
        } else {
            userInput.setText(app.spUtils.getString("account_gp"));
        }
        // Puts the cursor after the trimmed text so the user can keep typing at the end of the
        // account number.
        userInput.setSelection(userInput.getText().toString().trim().length());

        // The captcha is drawn only when the row is shown, so generatedCode stays unset while the
        // switch is off; checkAuthCode returns before reading it in that case.
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved duration wins and also overwrites the app default; with none saved the default
        // is shown. For example "30" is shown as "30分钟".
        String timeStr = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timeStr)) {
            progressTimeView.setText(timeStr + "分钟");
            app.ProgressTimeGP = timeStr;
        } else {
            progressTimeView.setText(app.ProgressTimeGP + "分钟");
        }

        // Narrows the saved broker addresses to the one the user last picked, when that one is
        // still in the list.
        addressList = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * 更新安全验证部分UI
     */
    private void updateAuthCodeUi() {
        // Nothing changes when no verification method is configured; authCodeType then keeps its
        // previous value.
        if (authCodeTypes.size() <= 0) {
            return;
        }
        // Prefers the method saved by the picker; without one, the first configured method is
        // used.
        int authCodeKind = app.spUtils.getInt("auth_code_gp", -1);
        if (authCodeKind == -1) {
            authCodeKind = authCodeTypes.get(0).typeId;
        }
        // With a single method the saved kind does not choose the layout, only the one configured
        // type does. The picker button is hidden for the captcha and shows the label otherwise,
        // although onClick ignores it when only one method exists.
        if (authCodeTypes.size() == 1) {
            if (authCodeTypes.get(0).typeId == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请口令验证码");
                authCodeInput.setText("");
                checkButton.setText(authCodeTypes.get(0).label);
            }
        } else {
            // Puts the label of the matching method on the picker button. If the saved kind is not
            // in the list, the button keeps its previous text.
            for (int i = 0; i < authCodeTypes.size(); i++) {
                if (authCodeTypes.get(i).typeId == authCodeKind) {
                    checkButton.setText(authCodeTypes.get(i).label);
                    break;
                }
            }
            // Kind 0 shows the captcha image with plain digits; any other kind hides the image,
            // masks the digits and clears earlier input.
            if (authCodeKind == 0) {
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                authCodeImage.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                authCodeInput.setHint("请输入口令验证码");
                authCodeInput.setText("");
            }
        }
        // Stored even when the single-method branch ignored the saved kind, so a stale saved kind
        // can still be sent at login.
        authCodeType = authCodeKind;
    }

    /**
     * 读取账号类型与安全方式配置
     */
    private void loadAccountTypes() {
        // tradeCfg is loaded on first use; showBrokerInfo sets it beforehand so the new broker's
        // file is used.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeCfg = tradeCfg.getString("login", "账号类型", "");
        String authCfg = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        // Entries are split on '|', escaped because String.split takes a regex. An empty setting
        // still yields one empty entry, so one item is always created.
        String[] accountItems = accountTypeCfg.split("\\|");
        accountTypes.clear();
        if (accountItems.length > 0) {
            for (int i = 0; i < accountItems.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                // In account-type entries field 1 is the label, field 2 the type id and field 3
                // the flag.
                item.label = QuoteUtils.getField(accountItems[i], 1, ',');
                item.typeId = QuoteUtils.getIntField(accountItems[i], 2, ',');
                item.flag = QuoteUtils.getIntField(accountItems[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // Without a saved type the first configured one is used; type 7 gets the customer-number
        // label and every other type the fund-account label.
        int savedType = app.spUtils.getInt("account_type_gp", -1);
        if (savedType == -1) {
            savedType = accountTypes.get(0).typeId;
        }
        if (savedType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = savedType;
        // Verification entries use a different order from account types: field 3 is the type id
        // and field 2 the flag.
        String[] authItems = authCfg.split("\\|");
        authCodeTypes.clear();
        if (accountItems.length > 0) {
            for (int i = 0; i < authItems.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(authItems[i], 1, ',');
                item.typeId = QuoteUtils.getIntField(authItems[i], 3, ',');
                item.flag = QuoteUtils.getIntField(authItems[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // Both steps need data loaded above: the UI update reads authCodeTypes, and the spinner
        // reads tradeCfg.
        updateAuthCodeUi();
        loadYybSpinner();
    }

    @Override
    public void processMessage(Message message) {
        // message.what picks the family. 100 carries success steps chosen by arg1, while 107, 205
        // and 102 report failures. Most failure paths draw a new captcha, so a code already typed
        // cannot be reused.
        switch (message.what) {
            case 100:
                // Account, password and code are read again here rather than reused from the
                // click, so they match the fields at the moment the request goes out.
                if (message.arg1 == 0) {// 发送登录请求
                    account = userInput.getText().toString().trim();
                    password = pwdInput.getText().toString().trim();
                    authCodeValue = authCodeInput.getText().toString().trim();
                    sendLoginRequest(account, password, accountType);
                } else if (message.arg1 == 1) {// 交易登录成功
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.authType = authCodeType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authCodeValue;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With this option on, the notice text is shown first and the risk dialog
                    // follows when it closes; without any notice text the risk dialog opens at
                    // once. With the option off, the login completes directly.
                    if (mobileApp.gpSdxEnable) {
                        final String msgContent = mobileApp.gpAccountInfo.basicInfo.sdxContent;
                        if (!TextUtils.isEmpty(msgContent)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", msgContent);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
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
                } else if (message.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = authCodeValue;
                    app.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();// 登陆成功后，存储当前登陆时间
                    saveYybCode(); // 保存营业部
                    finish();
                } else if (message.arg1 == 36) { //取试题信息成功
                    Logger.debug(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) message.obj;
                    questions.clear();
                    int nRecord = table.size();
                    for (int i = 0; i < nRecord; i++) {
                        table.getTailInt(i);
                        int questionCode = table.getInt(682);
                        String questionTitle = table.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = questionCode;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + questionTitle;
                        questions.add(info);
                    }
                    requestAnswers(protocolIndex);
                } else if (message.arg1 == 37) { //取答案信息成功
                    Logger.debug(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) message.obj;
                    int nRecord = table.size();
                    for (int i = 0; i < nRecord; i++) {
                        table.getTailInt(i);
                        String label = table.getString(687);
                        int parentId = table.getInt(682);
                        ServerInfo info = ServerInfo.findByCode(parentId, questions);
                        if (info != null) info.labels.add(label);
                    }
                    requestPaper(protocolIndex);
                } else if (message.arg1 == 39) { //取试卷信息成功
                    Logger.debug(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) message.obj;
                    String title = table.getString(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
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
            // arg1 1 means the connection failed and offers the server-choice dialog; any other
            // arg1 shows the text in message.obj when it is a String.
            case 107:
                dismissLoading();
                if (message.arg1 != 1) {
                    if (message.obj instanceof String) {
                        showToast((String) message.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            // The error dialog with its server-choice option appears only when the device is
            // online; offline, a short toast asks the user to check the network.
            case 205:// 交易服务器连接失败
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // Errors are ignored while the inherited isSubHandError flag is set. For broker code
            // 34, a device-binding error switches authCodeType to 1 and sends the request again at
            // once. Loading stays visible, and the return skips the captcha refresh.
            case 102:// 发生错误

                if (message.obj instanceof String && !isSubHandError) {
                    String temp = message.obj + "";
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && temp.contains("您的账户已做过机器绑定")) {
                        Logger.debug("您的账户已做过机器绑定");
                        authCodeType = 1;
                        sendLoginRequest(account, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                        // A connection failure shows the server-choice dialog and returns early,
                        // so the captcha is not redrawn in this path.
                        if (temp.contains("连接交易服务器失败")) {
                            String title = "连接交易服务器失败!";
                            showErrorDialog(title);
                            return;
                        } else {
                            // Other errors are shown only when no error dialog is visible, so
                            // messages do not stack.
                            if (alertDialog == null || !alertDialog.isShowing()) {
                                showMessage((String) message.obj);
                            }
                        }
                    }

                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows the risk text with the server's button set; with no text the login simply continues.
     * riskType decides what each button value means, and value "0" never completes the login.
     */
    private void showRiskInfoDialog() {
        final String msgContent = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(msgContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", msgContent);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskType = mobileApp.gpAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // For an empty or "0" risk type, any button other than "0" completes the
                    // login.
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            return;
                        }
                        proceedLogin();
                    }
                    // For type "1", values 1 and 2 continue. Values 3 and 4 open the mutual URL in
                    // a browser when it starts with http, and otherwise start the questionnaire
                    // fetch.
                    if ("1".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            proceedLogin();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = mobileApp.gpAccountInfo.basicInfo.mutualUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    // A non-web URL is split on commas, and the first character of
                                    // its second part becomes the index; for "a,3b" the index is
                                    // "3".
                                    String[] urls = url.split(",");
                                    protocolIndex = urls[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                    final String riskFlag = mobileApp.gpAccountInfo.basicInfo.riskFlag;
                    // Type "2" works like "1", but when riskFlag is "1" the chosen value is also
                    // sent to the server before, or instead of, continuing; value "0" sends it and
                    // stays on the screen.
                    if ("2".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(riskFlag)) {
                                sendRiskAnswer(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(riskFlag)) {
                                sendRiskAnswer(item.value);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = mobileApp.gpAccountInfo.basicInfo.mutualUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    String[] urls = url.split(",");
                                    protocolIndex = urls[1].substring(0, 1);
                                    Logger.debug(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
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
     * When the server requires a new password, the login completes only after the change reply
     * (arg1 25); otherwise the session is marked logged in right away.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * 提交风险调查答案
     */
    private void sendRiskAnswer(String value) {
        // Each request resets the handler so its reply comes back to processMessage. The account
        // id goes in code, the trade password in name, and the button value in market.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;  // 交易密码
        fs.market = value;
        mobileApp.mTradegpNet.sendConfirmation(fs);
    }

    /**
     * 取试题信息
     */
    private void requestQuestions(String param) {
        // First step of the questionnaire; processMessage calls requestAnswers after handling arg1
        // 36.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;  // 交易密码
        fs.value = param;
        mobileApp.mTradegpNet.queryQuestions(fs);
    }

    /**
     * 取答案信息
     */
    private void requestAnswers(String param) {
        // Second step; its results are matched to the questions by code, and the paper request
        // follows.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;  // 交易密码
        fs.value = param;
        mobileApp.mTradegpNet.queryAnswers(fs);
    }

    /**
     * 取试卷信息
     */
    private void requestPaper(String param) {
        // Last step; the paper title it returns opens RiskCheckActivity.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;  // 交易密码
        fs.value = param;
        mobileApp.mTradegpNet.queryPaper(fs);
    }

    private void showModifyPwdDialog() {
        // The dialog hosts a custom form, and its confirm callback hands the inflated view to
        // modfiyPwd to read the three fields.
        final View contentView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(contentView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String id, int position) {
                modfiyPwd(contentView);
            }
        });
        dialog.show();
    }

    /**
     * Checks run in order: old, new, confirm, then match. The first failure shows a toast and
     * stops without sending. The new password is kept in authCodeValue so the success reply can
     * store it.
     */
    public void modfiyPwd(View view) {
        EditText pwdOld = (EditText) view.findViewById(R.id.et_pwd);
        EditText pwdNew = (EditText) view.findViewById(R.id.et_newPwd);
        EditText pwdConfirm = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPwd = pwdOld.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = pwdNew.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirm = pwdConfirm.getText().toString().trim();
        if (TextUtils.isEmpty(confirm)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirm)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCodeValue = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * The old password goes in name and the new one in value, together with the account id and the
     * trade password from the current login.
     */
    private void sendModifyPwd(String pwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        paramItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = pwd;
        paramItem.value = newPwd;
        paramItem.kind = type;
        app.mTradegpNet.changePassword(paramItem);
    }

    /**
     * 账号类型
     */
    private class AccountTypeItem {
        public String label = "";
        public int typeId;
        public int flag;
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Login requires, in order, a network, an account, a password and a passing captcha. A
        // missing phone-state permission is requested with code 122, and
        // onRequestPermissionsResult then continues the connection.
        switch (v.getId()) {
            case R.id.btn_login_trade:// 登录交易服务器
                account = userInput.getText().toString().trim();
                password = pwdInput.getText().toString().trim();
                if (!DeviceUtils.isNetworkAvailable(this)) {
                    showMessage("请检查网络是否连接!");
                    break;
                }
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!checkAuthCode()) {
                    break;
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    // Device identifiers are read before connecting because buildLoginRequest puts
                    // app.IMEI and app.IMSI into the request.
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(addressList);
                }
                break;
            // The duration the user picks is shown, saved as "ProgressTimeGP_progress" and kept in
            // app.ProgressTimeGP for the rest of the session.
            case R.id.layout_logingp_on:
                progressPopup = new LoginSeekBarPopup(this, 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String value) {
                            progressTimeView.setText(value + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", value);
                            app.ProgressTimeGP = value;
                        }
                    });
                }
                break;
            // cancelLogin sets a cancelled result only for caller page 2; the screen closes for
            // every caller.
            case (R.id.tv_back):
                cancelLogin();
                finish();
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            // Saved-account picker under request code 2; a chosen account returns with result code
            // 577 and fills the field in onActivityResult.
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            // With one type or none there is nothing to choose, so the picker does not open.
            case R.id.iv_accType:
                if (accountTypes.size() <= 1) return;
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1) return;
                showAuthCodePicker(authCodeTypes);
                break;
            case R.id.tv_clear:
                userInput.setText("");
                break;
        }
    }

    /**
     * The current type is preselected, defaulting to row 0 when none matches; a choice updates the
     * field, the saved preference and the label.
     */
    private void showAccountTypePicker(final SparseArray<AccountTypeItem> accountTypes) {
        String[] types = new String[accountTypes.size()];
        int checkItem = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).typeId == accountType) checkItem = i;
            types[i] = accountTypes.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(types, checkItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String id, int position) {
                app.spUtils.putInt("account_type_gp", accountTypes.get(position).typeId);
                accountType = accountTypes.get(position).typeId;
                if (accountTypes.get(position).typeId == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Choosing the captcha (typeId 0) draws a fresh image; any other method masks and clears the
     * field. The button then shows the label passed back by the dialog.
     */
    private void showAuthCodePicker(final SparseArray<AccountTypeItem> authCodeTypes) {
        String[] types = new String[authCodeTypes.size()];
        int checkItem = 0;
        for (int i = 0; i < authCodeTypes.size(); i++) {
            if (authCodeTypes.get(i).typeId == authCodeType) checkItem = i;
            types[i] = authCodeTypes.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(types, checkItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String id, int position) {
                app.spUtils.putInt("auth_code_gp", authCodeTypes.get(position).typeId);
                authCodeType = authCodeTypes.get(position).typeId;
                if (authCodeTypes.get(position).typeId == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(id);
            }
        });
        dialog.show();
    }


    /**
     * Clears the dialog guard so later errors can show again. The loading indicator stays up until
     * a handler message dismisses it. A null network object after initialisation means no address
     * was available.
     */
    private void connectTradeServer(List<String> addressList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A disconnected link uses the default connection; an open link goes straight to the trade
        // connection with a fixed identifier.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 发送登录请求
     *
     * @param account
     * @param password
     * @param loginType 账号类型
     */
    public void sendLoginRequest(final String account, final String password, final int loginType) {
        // The device id is resolved asynchronously; on failure the local device id is used, so the
        // request is sent either way.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                buildLoginRequest(account, password, loginType, deviceId);
            }

            @Override
            public void onFailure() {
                buildLoginRequest(account, password, loginType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * The handler is set again so the login reply reaches this activity even after another screen
     * took it over.
     */
    private void buildLoginRequest(String account, String password, int loginType, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest data = new LoginRequest();
        data.accountType = loginType;
        data.clientType = 0;
        data.flag = 0;
        data.account = account;
        data.password = password;
        data.phone = app.spUtils.getString("phone");
        data.deviceId = deviceId;
        data.macAddress = DeviceUtils.getMacAddress(this);
        data.imei = app.IMEI;
        data.imsi = app.IMSI;
        data.version = "V5.2.0.217(20191223-1)";
        // app.yybCode is the branch code chosen in the spinner; it stays unset, or keeps an older
        // value, when branches are not configured.
        data.fundAccount = app.yybCode;

        data.deviceModel = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // The typed code is sent only for method 4; the captcha (0) is checked on the device
        // alone, and other methods send an empty code.
        if (authCodeType == 4) {
            data.authType = authCodeType;
            data.authCode = authCodeInput.getText().toString().trim();

        } else {
            data.authType = authCodeType;
            data.authCode = "";
        }
        data.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(data); // 登录
        // The JSON form of the request is kept on the application object after sending.
        app.gpLoginInfo = new Gson().toJson(data);
    }

    /**
     * 交易登录完成
     */
    private void finishLogin() {
        // Saves the account, starts the heartbeat on its own thread and records account history,
        // then routes by caller page. Pages 2 and 9 get RESULT_OK, 10 gets 988, 5 opens
        // lock/unlock, and 14 opens trading on tab 1.
        Logger.debug(TAG, "fromWhere:" + fromWhichPage);
        //保存账号
        app.spUtils.putString("account_gp", account);
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        saveGpAccount();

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
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhichPage == 18) {
            if (!TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
                showToast("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.closeSession();
                return;
            } else {
                Intent intent = getIntent();
                intent.setClass(this, QLPolicyTradeActivity.class);
                startActivity(intent);
            }
        }
        saveLoginTime();// 登陆成功后，存储当前登陆时间
        saveYybCode(); // 保存营业部
        finish();
    }

    /**
     * Only caller page 2 receives an explicit cancelled result; other callers get the default.
     */
    private void cancelLogin() {
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 保存登陆信息
     */
    private void saveGpAccount() {
        // Slots 0..COUNTGP are scanned and the first one holding this account is removed; empty
        // slots left by earlier removals load as null. For example, with COUNTGP 3 and the account
        // in slot 2, slot 2 is deleted, the new record goes to slot 4, and 4 is saved.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                GroupInfo accountInfo = AccountStore.load(gson, accountStore, "GP_Account" + i);
                if (TextUtils.equals(accountInfo.name, account)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        AddRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }


    /**
     * Raises COUNTGP first, so the new record always takes a slot number no earlier record used.
     */
    private void AddRecord() {
        app.COUNTGP = app.COUNTGP + 1;
        GroupInfo groupInfo = new GroupInfo();
        String name = account;
        String tokenId = "";

        groupInfo.name = name;
        groupInfo.code = tokenId;
        // One item per shareholder name, so the history entry can list the holder names under the
        // account.
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String cnname = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = cnname;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存登陆时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Saved as text in yyyy-MM-dd HH:mm:ss form on the 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(new Date());
        Logger.debug("当前时间：" + time);
        app.spUtils.putString("login_time_gp", "" + time);
    }

    /**
     * 恢复设置的信息
     */
    public void initBrokerInfo() {
        // Runs only when broker code "qsdm" is 0; the default of -1 skips it when the key is
        // absent. A saved broker code of 0 counts as no broker.
        if (iniConfig.getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                showBrokerInfo(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row opens selection only when no broker is set or the trade login flag is
            // off.
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
            }
        }
    }

    /**
     * EventBus delivers the broker choice on the main thread. A null pair is ignored; otherwise
     * the broker is shown, its addresses are rebuilt, and its code and name are saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean pb = bean.getInfo();
        if (pb == null) return;
        showBrokerInfo(pb);
        app.spUtils.putInt("brokers_code", pb.code);
        app.spUtils.putString("brokers_name", pb.name);
    }

    /**
     * The icon is looked up as "appicon_" plus the broker code in mipmap. getIdentifier returns 0
     * when it is absent, which selects the default login icon.
     */
    private void showBrokerInfo(PairBean pb) {
        brokerNameView.setText(pb.name);
        app.mBrokersInfo = pb;
        String iconName = "appicon_" + pb.code;
        Resources resources = getResources();
        int imgId = resources.getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

            /*获取券商配置信息*/
        Set<String> addrSet = new HashSet<>();
        // Addresses come from two places, the saved "addr_list" and the bundled brokers.cfg. Only
        // entries naming this broker and not containing "期权" are kept, cut at their first '|'.
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            int num = countSubstring(serverAddrList, "|");
            // Keys addr1, addr2 and so on are tried up to the count of '|' characters in the whole
            // list, stopping at the first empty value.
            for (int i = 1; i <= num; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                if (addr.contains(pb.name) && !addr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    addrSet.add(addr.split("\\|")[0]);
                }
            }
        }

            /*获取本地配置加入地址*/
        IniFile brokersIni = new IniFile();
        brokersIni.parse(brokersIni.readText(context, "brokers.cfg"));
        String addrList = brokersIni.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int num = countSubstring(addrList, "|");
        for (int i = 1; i <= num; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(pb.name) && !addr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addr);
                addrSet.add(addr.split("\\|")[0]);
            }
        }

        // The HashSet removes duplicates between the two sources, but its iteration order is not
        // defined, so the list order can vary.
        List<String> tempList = new ArrayList<>();

        tempList.addAll(addrSet);
        for (String address : tempList) {
            Logger.debug(TAG, "Final addr--->" + address);
        }
        app.spUtils.putList(tempList, "addr_trade_gp");
        addressList = filterAddresses(tempList, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:trade_server" + pb.code + ".ini");
        // The configuration is reset and reloaded so the account types, verification methods and
        // branches below come from the new broker's file.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * Counts matches moving forward one character after each hit, so overlapping matches count;
     * "a|b|c" with "|" finds index 1, then 3, then -1, giving 2.
     */
    private int countSubstring(String str, String substring) {
        int counter = 0;// 这里使用自定义的计数器
        int fromIndex = -2;// 初始位置这里设成负数，是为了下面fromIndex兼容第一次查找
        while (fromIndex != -1) {// indexOf() 在查不到的时候会返回 -1
            if (fromIndex == -2)// 使用循环时，第一次循环则把这个负数数字改成‘没找到’
                fromIndex = -1;
            fromIndex += 1;// 计算开始位置，每次循环都往后挪一位
            fromIndex = str.indexOf(substring, fromIndex);// 获取子串位置
            if (fromIndex != -1)// 如果存在指定的子串
                counter++;// 计数器自增
        }
        return counter;// 返回计数结果
    }

    private void showErrorDialog(String errorMessage) {
        // Suppressed while the server-choice dialog is open. A visible earlier dialog is closed
        // and replaced, and pressing OK opens the server list.
        if (addressDialogShowing) return;
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.cancel();
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
            alertDialog = new DialogUtils(this,
                    "提示",
                    errorMessage,
                    null, true);
            alertDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerChoiceDialog();
                    alertDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            Logger.debug(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showServerChoiceDialog() {
        // Uses the full saved list rather than the filtered one. The label is field 2 of each
        // '|'-split entry, and the current server is marked and preselected; an empty list shows
        // nothing.
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String current = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;
        List<String> options = new ArrayList<>();
        int checkItem = 0;
        int j = 0;
        for (String str : addresses) {
            String option = QuoteUtils.getField(str, 2, '|');
            if (TextUtils.equals(str, current)) {
                option += " (当前连接服务器)";
                checkItem = j;
            }
            options.add(option);
            j++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(options, checkItem, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String s, int index) {
                // Reconnects to just the chosen server; the choice is not saved as the preferred
                // address.
                List<String> addr = new ArrayList<>();
                addr.add(addresses.get(index));
                Logger.debug("address==选择==>" + addr.get(0));
                connectTradeServer(addr);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns a one-entry list holding the first entry that contains the selected text, or the
     * input list itself when the selection is empty or matches nothing. With selection "B", the
     * list ["AB","BC"] gives ["AB"].
     */
    private List<String> filterAddresses(List<String> addresses, String address) {
        List<String> addrList = new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            for (String addr : addresses) {
                if (addr.contains(address)) {
                    addrList.add(addr);
                    break;
                }
            }
        }
        if (addrList.size() == 0) return addresses;
        return addrList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key cancels and closes the screen, and the event still goes on to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            cancelLogin();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is phone verification, and cancelling it closes this screen. Result 577, from
        // any request, fills the account field from the returned extra.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            userInput.setText(data.getStringExtra("account_gp_zjzh"));
            return;
        }
    }

    /**
     * 营业部的spinner adapter
     */
    private class YybSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return yybOptions == null ? 0 : yybOptions.length;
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
            YybItemHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybItemHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybItemHolder) convertView.getTag();
            }

            // Entries are built as "name,code" in loadYybSpinner, so index 0 after the split is
            // the display name.
            String[] yybs = yybOptions[position].split(",");
            holder.textView.setText("" + yybs[0]);

            return convertView;
        }

        private final class YybItemHolder {
            public TextView textView;
        }

    }

    /**
     * Returns the spinner position saved by saveYybCode, which loadYybSpinner passes to
     * setSelection.
     */
    private int getSavedYybIndex() {
        if (!TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Four random digits are drawn as the image background. Debug builds fill the field for
        // captcha mode; other builds clear it.
        generatedCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(generatedCode));
        captchaGenerator.createCaptcha(generatedCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(generatedCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 验证码检查
     */
    private boolean checkAuthCode() {
        // Passes at once for non-captcha methods or when the captcha switch is off. Otherwise the
        // trimmed input must equal the drawn digits. For example, drawn "4821" and typed "4812"
        // fail, and a new image is drawn.
        if (authCodeType != 0) {
            return true;
        }
        String authCode = authCodeInput.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }
        if (authCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!generatedCode.equals(authCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 权限请求回调处理
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 122 comes from the login click. The connection goes ahead either way; a denial
        // stores fixed placeholder strings in place of the device identifiers.
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addressList);
                }
            }
            break;
        }
    }

    private void saveYybCode() {
        // Only saved when branch selection is enabled, so an unused spinner never overwrites a
        // stored index.
        if (yybEnabled != 1) {
            return;
        }
        app.spUtils.putInt("Busines_Code", yybIndex);
    }

    private void loadYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Enabled only when the setting is exactly "yes"; otherwise the row is hidden and nothing
        // else is read.
        if (TextUtils.equals(tradeCfg.getString("login", "是否需要设置营业部", "no"), "yes")) {
            yybEnabled = 1;
        } else {
            yybEnabled = -1;
        }
        if (yybEnabled != 1) {
            yybLayout.setVisibility(android.view.View.GONE);
            return;
        }
        yybLayout.setVisibility(android.view.View.VISIBLE);
        iniFile = app.getTradZtMIniFile();
        // 读取营业部信息
        int nYybCount = iniFile.getInt("trade_zhongtai", "DepAccount", 0);  // 营业部个数
        List<String> yybList = new ArrayList<>();

        // Reads keys dep1..depN from the "trade_zhongtai" section, taking field 1 as the name and
        // field 3 as the numeric code. Empty entries are skipped, so spinner positions can differ
        // from N.
        for (int i = 0; i < nYybCount; i++) {
            String key = "dep" + (i + 1);
            String section = "trade_zhongtai";
            String strTemp = iniFile.getString(section, key, "");

            String name = "";
            String code = "";
            int nTempValue;

            if (strTemp.length() > 0) {
                name = QuoteUtils.getField(strTemp, 1, ',');
                nTempValue = QuoteUtils.getIntField(strTemp, 3, ',');
                code = "" + nTempValue;
                yybList.add(name + "," + code);
            }
        }
        yybOptions = yybList.toArray(new String[0]);

        yybAdapter = new YybSpinnerAdapter();
        yybSpinner.setAdapter(yybAdapter);
        yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                yybCurrent = yybOptions[position];
                yybIndex = position;
                // The code after the comma becomes app.yybCode, which buildLoginRequest sends as
                // fundAccount.
                app.yybCode = yybCurrent.split(",")[1];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the saved branch position, which also fires the listener above and sets
        // app.yybCode.
        yybSpinner.setSelection(getSavedYybIndex());
    }
}
