/*
 * Runs a trading login screen. Configuration supplies the account-type and authentication-type
 * choices, and an optional local four-digit captcha. A login press checks the input and gets
 * phone-state permission before connecting through app.mTradeqqNet. Replies come back to
 * processMessage, keyed by message.what and arg1, which sends the account packet, then runs the
 * hint, risk and password-change dialogs and a three-step question fetch that opens
 * RiskCheckActivity. Fields such as account, password, authInput, protocolIndex and paperItems
 * carry state between those callbacks. On success the screen starts the heartbeat, records the
 * account and routes onward by fromPage; choosing a broker rebuilds the server address list and
 * reloads the trade configuration.
 */
package com.sellalia.ui.huabao.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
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
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DeviceUtils;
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
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 交易登录功能
 */
public class HuaBaoLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = HuaBaoLoginForQQActivity.class.getSimpleName();

    private TextView backView;
    private RelativeLayout authCodeLayout;
    private TextView clearView;
    /**
     * Read from the edit fields when login is pressed and read again when the connection reports
     * ready. The password is later copied into basicInfo.tradePassword, and the account is used
     * for the saved account record.
     */
    private String account, password;
    /**
     * Holds the typed auth code at login. modfiyPwd replaces it with the new password, so the arg1
     * 25 reply stores the changed value in basicInfo.authCode.
     */
    private String authInput;
    private TextView titleView;
    private TextView qsView;
    private ImageView qsIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    /**
     * Stays -1 unless the launching intent supplies from_which_page. It decides where
     * onLoginSuccess goes and which result handleBackResult sets, and the value 3 also leaves the
     * account field blank.
     */
    private int fromPage = -1;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView typeView;
    private Button checkButton;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteView;
    private ImageView userIcon;
    protected QlMobileApp mobileApp;
    private LoginSeekBarPopup progressPopup;
    /**
     * SpUtils instance that AccountStore reads and writes for the numbered QQ_Account records.
     */
    public SpUtils cacheStore;

    public Gson gson = new Gson();

    /**
     * Fetched lazily by loadTradeConfig and fetched again by showBrokerInfo after
     * app.resetConfigurationFile, so a broker change is picked up.
     */
    private IniFile tradeCfg = null;
    /**
     * Code of the selected authentication type. 0 means the local captcha checked by
     * checkAuthCode, 4 sends the typed code in the login packet, and a device-binding reply forces
     * 1.
     */
    private int authCodeType;
    /**
     * Read from LoginAuthCode/authcode. Only when it equals 1 is the captcha row shown and the
     * captcha checked.
     */
    private int authCodeFlag = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * The four digits last drawn by refreshAuthCode, compared with the user's input in
     * checkAuthCode.
     */
    private String expectedAuthCode;
    /**
     * Keys run 0..n-1 in configuration order, so get(i) is used like a list index throughout.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    /**
     * Same keying as accountTypes. Its code and value are read from the opposite comma fields to
     * the account entries.
     */
    private SparseArray<AccountOption> authTypes = new SparseArray<>();
    /**
     * Code of the chosen account type. The value 7 switches the label to the 客户号 wording and
     * sendLoginPacket sends it as the account type.
     */
    private int accountType;
    /**
     * Server addresses handed to connectTrade, already narrowed by filterAddresses to the user's
     * selected server when one matches.
     */
    private List<String> addressList;

    /**
     * True while the server picker is open, which makes showErrorDialog return early. connectTrade
     * and a confirmed pick set it back to false.
     */
    private boolean dialogShowing;
    /**
     * Built row by row from the arg1 36 reply, filled with option labels by the arg1 37 reply, and
     * passed whole to RiskCheckActivity after the arg1 39 reply.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    /**
     * Set from riskUrl in the risk dialog and reused by all three question, answer and paper
     * requests and by the RiskCheckActivity extras.
     */
    private String protocolIndex;
    private DialogUtils tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the password screen out of screenshots and non-secure displays when
        // the app configuration asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle extras) {
        // With SmsSwitch set to 1 and no stored phone, AuthCodeActivity is started with request
        // code 1. onActivityResult finishes this screen if that step comes back cancelled.
        int showPhoneCheck = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (showPhoneCheck == 1) {//显示手机号验证
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent phoneIntent = new Intent(this, AuthCodeActivity.class);
                phoneIntent.putExtra("from_which_page", 9);
                startActivityForResult(phoneIntent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * EventBus delivers a broker choice on the main thread. A wrapper without info is ignored;
     * otherwise the broker is shown, its addresses and configuration are rebuilt, and its code and
     * name are saved so initBrokerInfo can restore them later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final WrapperBean wrapper) {
        PairBean rInfo = wrapper.getInfo();
        if (rInfo == null) {
            return;
        }
        showBrokerInfo(rInfo);
        app.spUtils.putInt("brokers_code", rInfo.code);
        app.spUtils.putString("brokers_name", rInfo.name);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        // -1 when no page is given, which matches none of the routing branches in onLoginSuccess.
        fromPage = getIntent().getIntExtra("from_which_page", -1);//当从主页面跳转时需要获取该键值
        authCodeFlag = iniConfig.getInt("LoginAuthCode", "authcode", 0);//验证码
        titleView = findViewById(R.id.tv_title);//设置标题
        backView = findViewById(R.id.tv_back);//设置返回按钮
        qsView = findViewById(R.id.tv_qs);
        qsIcon = findViewById(R.id.iv_qsicon);
        userEdit = findViewById(R.id.et_user);//设置输入账号
        pwdEdit = findViewById(R.id.et_pwd);//设置输入密码
        typeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);//设置登录按钮
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);//设置输入验证码
        authCodeIcon = findViewById(R.id.iv_authCode);//设置显示验证码
        authCodeLayout = findViewById(R.id.rl_login_authcode);//设置输入验证码
        clearView = findViewById(R.id.tv_clear);//清除按钮
        cacheStore = SpUtils.getInstance(this);
        // Restores the count of saved account records. saveQqAccount uses it as the upper slot
        // number to scan and as the base for the next slot.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);//验证方式
        // The watcher only shows the clear button while the account field holds text.
        userEdit.addTextChangedListener(userTextWatcher);
    }

    @Override
    protected void initLogic() {
        // When a stored broker exists, initBrokerInfo already calls loadTradeConfig through
        // showBrokerInfo. Calling loadTradeConfig again here makes sure the type lists are built
        // even when no broker is stored.
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        //登录账户
        String account = getIntent().getStringExtra("account_qq_zjzh");
        // Precedence for the account field: the intent extra, then an empty field when fromPage is
        // 3, otherwise the last account saved on success under account_qq.
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_qq");
            }
        }
        userEdit.setText(account);
        // Puts the cursor after the trimmed text.
        userEdit.setSelection(userEdit.getText().toString().trim().length());
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        // A duration saved from the popup overrides app.ProgressTimeQQ and is also copied into it,
        // so both stay the same.
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        /**显示验证码**/
        if (authCodeFlag == 1) {
            // With the captcha enabled, a first code is drawn at once so checkAuthCode always has
            // an expectedAuthCode to compare against.
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Starts from the address list saved under addr_trade_qq and keeps only the selected
        // server when one matches it.
        addressList = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 账号内容输入改变监听
     */
    TextWatcher userTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the setText calls made by this screen, so the clear
            // button follows the field's content.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void processMessage(Message message) {
        // Dispatches on message.what; the 100 case further dispatches on arg1. Each failure path
        // draws a new captcha, so a retried login never reuses the old one.
        switch (message.what) {
            case 204:
                // Loading is closed first. The error dialog lets the user pick another server,
                // while the plain toast is used when the device itself is offline.
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                // Clears the login flag. arg1 1 gets the server-picker dialog, and any other arg1
                // shows the message text when obj is a String.
                app.isTradeLogin = false;
                if (message.arg1 != 1) {
                    if (message.obj instanceof String) {
                        showToast((String) message.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 100:
                if (message.arg1 == 0) {
                    //拿到登录的账号与密码 用于后面的密码修改
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authInput = authCodeEdit.getText().toString().trim();
                    loginWithDeviceId(account, password, accountType);
                } else if (message.arg1 == 1) {
                    // arg1 1: the login settings are copied into basicInfo because the later
                    // confirmation, question and password requests send accountId and
                    // tradePassword from there. The ACCOUNT key stores an empty string, never the
                    // password.
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authInput;
                    app.spUtils.putString("ACCOUNT" + account, "");//缓存账号(不缓存交易密码)
                    // When the flag is set, a non-empty sdxContent is shown first and its button
                    // leads to showRiskDialog. An empty one goes straight to showRiskDialog, and
                    // with the flag off the risk step is skipped.
                    if (mobileApp.qqSdxEnable) {
                        String accountHint = mobileApp.qqAccountInfo.basicInfo.sdxContent;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog sdxDialog = SDXFragmentDialog.newInstance(bundle);
                            sdxDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    sdxDialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            sdxDialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        enterTrade();
                    }
                } else if (message.arg1 == 25) {
                    // arg1 25 answers the password change sent from modfiyPwd. authInput still
                    // holds the new password there, so it becomes the stored auth code before the
                    // login completes.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authInput;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    finish();
                } else if (message.arg1 == 36) { //得到试题信息
                    Logger.error(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 recordTable = (RecordTable2) message.obj;
                    paperItems.clear();
                    int count = recordTable.size();
                    for (int i = 0; i < count; i++) {
                        recordTable.getTailInt(i);
                        int score = recordTable.getInt(682);
                        String title = recordTable.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = score;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + title;
                        paperItems.add(info);
                    }
                    requestAnswers(protocolIndex);
                } else if (message.arg1 == 37) { //得到答案信息
                    Logger.error(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 recordTable = (RecordTable2) message.obj;
                    int count = recordTable.size();
                    for (int i = 0; i < count; i++) {
                        recordTable.getTailInt(i);
                        String optionValue = recordTable.getString(687);
                        int questionScore = recordTable.getInt(682);
                        ServerInfo info = ServerInfo.findByCode(questionScore, paperItems);
                        if (info != null) {
                            info.labels.add(optionValue);
                        }
                    }
                    requestPaperDetail(protocolIndex);
                } else if (message.arg1 == 39) { //得到试卷详情信息
                    Logger.error(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 recordTable = (RecordTable2) message.obj;
                    String paperTitle = recordTable.getString(693);
                    try {
                        Intent intent = new Intent(HuaBaoLoginForQQActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Only String payloads are handled, and only while isSubHandError is false. Other
            // payloads just get a new captcha.
            case 102:
                if (message.obj instanceof String && !isSubHandError) {
                    String strReturn = (String) message.obj;
                    int qslb = iniConfig.getInt("login", "qsdm", 0);
                    // For broker code 34, a device-binding reply retries at once with authCodeType
                    // 1. Loading stays open, and the break skips the captcha refresh.
                    if ((qslb == 34) && strReturn.contains("您的账户已做过机器绑定")) {
                        Logger.error("您的账户已做过机器绑定");
                        authCodeType = 1;//机器识别码验证
                        loginWithDeviceId(account, password, accountType);
                        break;
                    }
                    // A connection-failure text leads to the server-picker dialog and its break
                    // skips the captcha refresh. Any other text is shown only when no tip dialog
                    // is already visible.
                    dismissLoading();
                    if (strReturn.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    } else {
                        /**防止弹出多个窗口**/
                        if (tipDialog == null || !tipDialog.isShowing()) {
                            showMessage((String) message.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * With no riskInfo the user enters trading directly. Otherwise a dialog shows it with
     * riskButtons, and the chosen button's value is handled by riskType.
     */
    private void showRiskDialog() {
        String sdxContent = mobileApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(sdxContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", sdxContent);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog sdxDialog = SDXFragmentDialog.newInstance(bundle);
            String riskType = mobileApp.qqAccountInfo.basicInfo.riskType;
            sdxDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    sdxDialog.dismiss();
                    // riskType empty or "0": button "0" keeps the user on the login screen, and
                    // any other button enters trading.
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        }
                        enterTrade();
                    }
                    // riskType "1": "0" stays, "1" or "2" enter trading, and "3" or "4" open
                    // riskUrl and then return without entering.
                    if ("1".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            return;//退出回到登陆界面
                        }
                        if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            enterTrade();//进入交易界面
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String eOtherInfoUrl = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(eOtherInfoUrl)) {
                                // A riskUrl starting with http, which also covers https, is opened
                                // in a viewer through ACTION_VIEW.
                                if (eOtherInfoUrl.toLowerCase().startsWith("http") || eOtherInfoUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(eOtherInfoUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // Any other riskUrl supplies the first character of its second
                                    // comma field, so "a,7b" gives "7". That value starts the
                                    // question, answer and paper chain.
                                    protocolIndex = eOtherInfoUrl.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // A riskFlag of "1" means the button choice is also reported to the server
                    // through sendRiskChoice.
                    String choiceOption = mobileApp.qqAccountInfo.basicInfo.riskFlag;
                    // riskType "2": "0" only reports the choice and stays, "1" or "2" report it
                    // when the flag asks and then enter trading, and "3" or "4" follow the same
                    // URL handling as type "1".
                    if ("2".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            if ("1".equals(choiceOption)) sendRiskChoice(buttonItem.value);
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(choiceOption)) {
                                sendRiskChoice(buttonItem.value);//保存选择
                                enterTrade();
                            } else {
                                enterTrade();//进入交易界面
                            }
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String eOtherInfoUrl = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(eOtherInfoUrl)) {
                                if (eOtherInfoUrl.toLowerCase().startsWith("http") || eOtherInfoUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(eOtherInfoUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = eOtherInfoUrl.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            sdxDialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    private void enterTrade() {
        // When a password change is required, finishing the login is left to the arg1 25 reply.
        // Otherwise the login flag is set, routing runs, the time is saved and the screen closes.
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime();
            finish();
        }
    }

    private void showModifyPwdDialog() {
        // The inflated view holds the old, new and confirm fields. Any choice in the dialog hands
        // that view to modfiyPwd.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int flag) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks run in order and stop at the first failure: old, new and confirm must be non-empty
     * and the new and confirm passwords must match. The request then goes out as kind 4, with the
     * old password as name and the new one as value.
     */
    public void modfiyPwd(View view) {
        EditText etOldPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfrimPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String pwd = etOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confrimPwd = etConfrimPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confrimPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confrimPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so the arg1 25 reply can record the new value as the auth code.
        authInput = newPwd;
        sendLoginRequest(pwd, authInput, 4);
    }

    /**
     * 发送风险提示的选择结果
     *
     * @param s 选择值
     */
    private void sendRiskChoice(String s) {
        // Rebinds the handler so the reply reaches processMessage. It sends the account id, the
        // stored trade password and the chosen button value in the market field.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest request = new AccountRequest();
        request.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        request.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        request.market = s;
        mobileApp.mTradeqqNet.sendConfirmation(request);
    }

    /**
     * 向服务器申请获取问题
     */
    private void requestQuestions(String protocolIndex) {
        // First request of the question chain; its reply arrives as arg1 36.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest request = new AccountRequest();
        request.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        request.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        request.value = protocolIndex;
        mobileApp.mTradeqqNet.queryQuestions(request);
    }

    /**
     * 向服务器申请获取问题答案
     *
     * @param protocolIndex 协议编码
     */
    private void requestAnswers(String protocolIndex) {
        // Second request of the chain, sent from the arg1 36 branch; its reply arrives as arg1 37.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest request = new AccountRequest();
        request.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        request.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        request.value = protocolIndex;
        mobileApp.mTradeqqNet.queryAnswers(request);
    }

    /**
     * 向服务器申请获取试卷信息
     */
    private void requestPaperDetail(String protocolIndex) {
        // Last request of the chain, sent from the arg1 37 branch; its reply arrives as arg1 39.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest request = new AccountRequest();
        request.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        request.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        request.value = protocolIndex;
        mobileApp.mTradeqqNet.queryPaper(request);
    }

    /**
     * 发送修改认证口令请求
     * name  = 原口令
     * value = 新口令
     */
    private void sendLoginRequest(String name, String value, int type) {
        // Password-change request that carries the account id and the current trade password along
        // with the old and new values. kind is passed through unchanged; modfiyPwd uses 4.
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = name;
        item.value = value;
        item.kind = type;
        app.mTradeqqNet.changePassword(item);
    }

    @SuppressLint({"SimpleDateFormat", "DefaultLocale", "StringFormatMatches"})
    private void saveLoginTime() {
        // Stores the current local time as a "yyyy-MM-dd HH:mm:ss" string under login_time_qq.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long d = new Date().getTime();
        Date date = new Date(d);
        Logger.error("当前时间：" + simpleDateFormat.format(date));
        app.spUtils.putString("login_time_qq", "" + simpleDateFormat.format(date));//用来读取时间
    }

    @Override
    public void onClick(View v) {
        // Each view id has its own branch. The login branch stops at the first empty field or
        // failed captcha before any network work starts.
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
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
            if (!checkAuthCode()) return;
            // 拿到imei和imsi
            //电话权限是敏感权限，所以要检查一下是否被允许了
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, request code 122 is used. onRequestPermissionsResult
                // connects whether the user grants it or not.
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                //没有授权，申请权限
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                // The identifiers are read into app before connecting so sendLoginPacket can put
                // them in the request.
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                //已授权，获取imei和imsi后连接
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // On confirm, the chosen minutes are shown as text ending in 分钟 and saved to
            // preferences and app.ProgressTimeQQ. initLogic reads them back the next time the
            // screen opens.
            progressPopup = new LoginSeekBarPopup(this, 0);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) progressPopup.dismiss();
            else {
                progressPopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String confirm) {
                        minuteView.setText(confirm + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", confirm);
                        app.ProgressTimeQQ = confirm;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            // Sets the cancel result for callers that wait on one before the screen closes.
            handleBackResult();
            finish();
        } else if (id == R.id.iv_user) {
            // Request code 0; a returning result code of 577 puts the chosen account into the
            // field through onActivityResult.
            Intent intent = new Intent(HuaBaoLoginForQQActivity.this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // With one option or none there is nothing to choose, so the dialog is not shown.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) return;
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            // Emptying the field makes the text watcher hide the clear button.
            userEdit.setText("");
        }
    }


    /**
     * Rebuilds both option lists from the trade configuration. Each list is a string separated by
     * '|', and each entry is a comma-separated label, code and value read through QuoteUtils.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeValue = tradeCfg.getString("login", "账号类型", "");
        String authTypeValue = tradeCfg.getString("login", "安全方式", "");

        // Saved on app so sendLoginPacket can send it as fileVersion.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accountTypeValue);
        Logger.debug(TAG, "安全方式:" + authTypeValue);

        /*******账号类型********/
        String[] typeItems = accountTypeValue.split("\\|");
        // Both lists are cleared first because showBrokerInfo can call this method again after a
        // broker change.
        accountTypes.clear();
        authTypes.clear();
        // split always returns at least one element. An empty setting therefore still adds one
        // entry with whatever QuoteUtils gives for the empty text.
        if (typeItems.length > 0) {
            for (int i = 0; i < typeItems.length; i++) {
                AccountOption item = new AccountOption();
                item.label = QuoteUtils.getField(typeItems[i], 1, ',');
                item.code = QuoteUtils.getIntField(typeItems[i], 2, ',');
                item.value = QuoteUtils.getIntField(typeItems[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        /***********账号类型***********/
        int type = app.spUtils.getInt("account_type_qq", -1);
        // Without a saved type, the first configured entry's code is used.
        if (type == -1) {
            type = accountTypes.get(0).code;
        }
        if (type == 7) {
            typeView.setText("账户类型(客户号)");
        } else {
            typeView.setText("账户类型(资金账号)");
        }
        accountType = type;
        // authItems controls the loop; the check on typeItems.length passes for any setting.
        String[] authItems = authTypeValue.split("\\|");
        if (typeItems.length > 0) {
            for (int i = 0; i < authItems.length; i++) {
                AccountOption item = new AccountOption();
                item.label = QuoteUtils.getField(authItems[i], 1, ',');
                item.code = QuoteUtils.getIntField(authItems[i], 3, ',');
                item.value = QuoteUtils.getIntField(authItems[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Lays out the auth-code row for the lists just rebuilt and sets authCodeType.
        updateAuthCodeUi();//视图更新
    }

    /***********登录方式***********/
    private void updateAuthCodeUi() {
        // The saved auth_code_qq wins, else the first entry's code. Nothing changes when the list
        // is empty, so authCodeType then keeps its earlier value.
        if (authTypes.size() > 0) {
            int authCode = app.spUtils.getInt("auth_code_qq", -1);
            if (authCode == -1) {
                authCode = authTypes.get(0).code;
            }
            // With one option the choice button is hidden only for code 0 (captcha), and shows the
            // option's label otherwise. The saved code still becomes authCodeType.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // The first entry whose code matches labels the button. If none matches, the
                // button keeps its old text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == authCode) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                // Code 0 shows the captcha image and plain numeric input. Other codes hide the
                // image, mask the digits and clear any typed text.
                if (authCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authCodeType = authCode;
        }
    }

    /**
     * One parsed configuration entry: the label shown in dialogs and the code stored in
     * preferences and sent in requests.
     */
    private class AccountOption {
        public int code;
        public String label = "";
        public int value;
    }

    /**
     * Preselects the entry whose code equals accountType; when several match, the last one wins. A
     * choice saves the code under account_type_qq and updates the label, with 7 giving the 客户号
     * wording.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> accountTypes) {
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        String[] items = new String[accountTypes.size()];
        int defaultItem = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) {
                defaultItem = i;
            }
            items[i] = accountTypes.get(i).label;
        }

        dialog.setItems(items, defaultItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int flag) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(flag).code);
                accountType = accountTypes.get(flag).code;
                if (accountTypes.get(flag).code == 7) {
                    typeView.setText("账户类型(客户号)");
                } else {
                    typeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same pattern for authentication types, preselecting by authCodeType. A choice saves
     * auth_code_qq, and the parameter name is just the list passed in, here authTypes.
     */
    private void showAuthTypeDialog(final SparseArray<AccountOption> accountTypes) {
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        String[] items = new String[accountTypes.size()];
        int defaultItem = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == authCodeType) {
                defaultItem = i;
            }
            items[i] = accountTypes.get(i).label;
        }

        dialog.setItems(items, defaultItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int flag) {
                app.spUtils.putInt("auth_code_qq", accountTypes.get(flag).code);
                authCodeType = accountTypes.get(flag).code;
                // Choosing the captcha draws a new code so the image and expectedAuthCode agree.
                // Other types clear the field and mask the input.
                if (accountTypes.get(flag).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(choice);
            }
        });
        dialog.show();
    }

    /**
     * Resets the picker flag, shows loading and builds the connection for the given addresses.
     * With no connection, a toast appears and loading closes.
     */
    private void connectTrade(List<String> listDZ) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(listDZ);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // When the connection is already open, the login packet is sent at once. Otherwise
        // connect() is called, and the later replies reach processMessage through the handler set
        // just above.
        if (!app.mTradeqqNet.isConnected()) {
            /**开始连接网络***/
            app.mTradeqqNet.connect();
        } else {
            /**请求登录***/
            app.mTradeqqNet.loginTrade("20090514.01");//登录包
        }
    }

    /**
     * Sends the account packet once the device id lookup ends. On failure,
     * DeviceUtils.getDeviceId() is used instead, so a packet goes out either way.
     */
    public void loginWithDeviceId(final String account, final String password, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {//成功服务器返回
                sendLoginPacket(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginPacket(account, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the login request from the arguments, stored phone, MAC, IMEI, IMSI, app.yybCode and
     * the device model and release joined by a comma. The handler is rebound so the reply comes
     * back here.
     */
    private void sendLoginPacket(String account, String password, int accountType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        /***********发送交易登录*********/
        app.mTradeqqNet.setHandler(handler);
        LoginRequest reqItem = new LoginRequest();
        reqItem.accountType = accountType;
        reqItem.clientType = 6;
        reqItem.flag = 0;
        reqItem.account = account;
        reqItem.password = password;
        reqItem.phone = app.spUtils.getString("phone");
        reqItem.deviceId = deviceId;
        reqItem.macAddress = DeviceUtils.getMacAddress(this);
        reqItem.imei = app.IMEI;
        reqItem.imsi = app.IMSI;
        reqItem.version = "V5.2.0.217(20191223-1)";
        reqItem.fundAccount = app.yybCode;
        reqItem.deviceModel = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only type 4 sends the typed code. Every other type sends an empty code, since the
        // captcha of type 0 is checked on the device by checkAuthCode.
        if (authCodeType == 4) {
            reqItem.authType = authCodeType;
            reqItem.authCode = authCodeEdit.getText().toString().trim();//口令
        } else {
            reqItem.authType = authCodeType;
            reqItem.authCode = "";
        }
        reqItem.fileVersion = app.fileVersion;
        /******发送登录请求********/
        app.mTradeqqNet.sendAccountRequest(reqItem);
        // The request is also kept as JSON in app.qqLoginInfo after it is sent.
        Gson gson = new Gson();
        String data = gson.toJson(reqItem);
        app.qqLoginInfo = data;
    }

    private void onLoginSuccess() {
        // The heartbeat starts on a separate thread, so the routing below runs without waiting for
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
                Logger.info(TAG, "run: 开始发送心跳");
            }
        }).start();

        // The account is saved only here, after success, and initLogic prefills it next time.
        app.spUtils.putString("account_qq", account);           //账户登录成功的时候，保存账户
        saveQqAccount();
        // Routing by fromPage: 2 and 9 return RESULT_OK, 12 returns 986 and 15 returns 985, and 3
        // finishes. 5, 6, 7, 8 and 13 open their screens, 13 on trade tab 0. Any other value only
        // records the account.
        if (fromPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {  //从历史查询进入
            Intent intent = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(intent);
        } else if (fromPage == 5) {
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromPage == 8) {
            Intent intent = new Intent(this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromPage == 6) {
            Intent intent = new Intent(this, BankTransferActivity.class);
            startActivity(intent);
        } else if (fromPage == 9) {//手机号验证跳转过来成功的
            setResult(Activity.RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) { //跳转到策略交易
            // 19 and 10 reuse this screen's own intent with all its extras and send it on to the
            // next screen.
            Intent intent = getIntent();
            intent.setClass(HuaBaoLoginForQQActivity.this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(HuaBaoLoginForQQActivity.this, RiseFallActivity.class);
            startActivity(intent);
        } else if (fromPage == 20) {
            // 20 opens a new copy of this screen with page 20 while isGpLogin is false, and opens
            // the structure screen otherwise.
            if (!mobileApp.isGpLogin) {
                Intent intent = new Intent(this, HuaBaoLoginForQQActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ZhdcStructureZuHeActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * 回退页码数据传递
     */
    private void handleBackResult() {
        // Only pages 2 and 9 get RESULT_CANCELED. Other callers get whatever result is already
        // set.
        if (fromPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Scans slots 0 through COUNTQQ and removes the first one whose name equals the account. The
     * new record then takes slot COUNTQQ+1 and the new count is saved.
     */
    private void saveQqAccount() {

        int i;
        // Example: with COUNTQQ 2 and the account in slot 1, slot 1 is removed, the record is
        // written to slot 3 and the count becomes 3. Removed slots stay empty, and load returning
        // null skips them.
        for (i = 0; i < app.COUNTQQ + 1; i++) {
            GroupInfo info = null;
            info = AccountStore.load(gson, cacheStore, "QQ_Account" + i);
            if (info != null) {
                if (TextUtils.equals(info.name, account)) {
                    AccountStore.remove(cacheStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        // Runs even when no old record matched, so the account is always appended after the scan.
        addQqAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 保存账户到本地
     */

    private void addQqAccountRecord() {
        // Raises the count first, so the record goes to the new highest slot.
        app.COUNTQQ += 1;
        GroupInfo info = new GroupInfo();
        String stkUser = account;
        String stkPwd = "";
        info.name = stkUser;
        info.code = stkPwd;
        // The record keeps the account name, an empty code, and one item per shareholder name from
        // the login reply.
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String accid = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = accid;
            info.items.add(item);
        }
        AccountStore.save(info, gson, cacheStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone check from initData, and a cancel closes this screen. A 577
        // result from any request supplies the account to put in the field.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            String account = data.getStringExtra("account_qq_zjzh");
            userEdit.setText(account);
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }

    private void refreshAuthCode() {//生成验证码并显示
        // Draws four random digits and shows their image as the background of the captcha view.
        expectedAuthCode = codeGenerator.randomDigits(4);
        Drawable captcha = codeGenerator.createCaptcha(expectedAuthCode);
        authCodeIcon.setBackgroundDrawable(captcha);
        Bitmap drawable = codeGenerator.createCaptcha(expectedAuthCode).getBitmap();
        drawable.recycle();
        // In debug builds the captcha type fills the field with the answer. Otherwise the field is
        // cleared so old input is not sent again.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0)
                authCodeEdit.setText(expectedAuthCode);
        } else {
            authCodeEdit.setText("");
        }
    }

    private boolean checkAuthCode() {
        // Non-captcha types and a disabled captcha flag always pass.
        if (authCodeType != 0) {
            return true;
        }
        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeFlag != 1) {
            return true;
        }
        // Empty input and a wrong code fail. For example, expected 4821 and typed 4812 shows the
        // message and draws a new code.
        if (authCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        } else if (!expectedAuthCode.equals(authCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Only request code 122 is handled. A denial still connects, with fixed text in
                // place of the IMEI and IMSI.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addressList);
                } else {
                    //没有授权
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
                break;
        }
    }

    /**
     * Only broker mode 0 is handled. A stored non-zero brokers_code restores and shows the broker;
     * otherwise a prompt asks the user to pick one.
     */
    public void initBrokerInfo() {//加载券商信息
        int flag = iniConfig.getInt("login", "qsdm", -1);
        switch (flag) {
            case 0:
                if (app.spUtils.getInt("brokers_code") != 0) {
                    app.mBrokersInfo = new PairBean();
                    app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                    app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                    showBrokerInfo(app.mBrokersInfo);
                } else {
                    qsView.setText("请选择券商");
                }
                findViewById(R.id.iv_accType).setOnClickListener(this);
                // The broker row opens the broker list when no broker is set yet or when isGpLogin
                // is false.
                if (app.mBrokersInfo == null) {
                    findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
                } else if (!app.isGpLogin) {
                    findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
                }
                break;
        }
    }

    /**
     * 券商点击监听事件
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the broker row id starts QLSelectBrokersActivity; clicks from other views are
            // ignored.
            int id = v.getId();
            if (id == R.id.rl_account) {//更换券商
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Shows the broker, looks up the mipmap named appicon_ plus its code, and falls back to
     * login_icon when no such resource exists. It then rebuilds the trade address list.
     */
    private void showBrokerInfo(PairBean rInfo) {
        qsView.setText(rInfo.name);
        app.mBrokersInfo = rInfo;
        String icon = "appicon_" + rInfo.code;//券商图标
        int imgId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) imgId = R.mipmap.login_icon;
        qsIcon.setImageResource(imgId);//更换券商图标
        Set<String> addrSet = new HashSet<>();
        // Addresses come from two sources, the saved addr_list and brokers.cfg read through
        // IniFile. In each, keys addr1 to addrN are read, where N is the number of '|' characters,
        // stopping at the first missing key.
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            int provinceCount = countOccurrences(serverAddrList, "|");
            for (int index = 1; index <= provinceCount; index++) {
                String serverAddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + index, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }
                // An entry is kept when it names this broker and does not contain 股票. Only its
                // text before the first '|' is stored.
                if (serverAddr.contains(rInfo.name) && !serverAddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serverAddr);
                    addrSet.add(serverAddr.split("\\|")[0]);
                }
            }
        }
        /**读取本地券商配置**/
        IniFile iniFile = new IniFile();
        String content = iniFile.readText(context, "brokers.cfg");
        iniFile.parse(content);
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int provinceCount = countOccurrences(addrList, "|");
        for (int index = 1; index <= provinceCount; index++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + index, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(rInfo.name) && !addr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addr);
                addrSet.add(addr.split("\\|")[0]);
            }
        }
        // The HashSet removes addresses found in both sources; their order in the list is whatever
        // the set gives.
        List<String> addressList = new ArrayList<>();
        addressList.addAll(addrSet);
        for (String addr : addressList) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        // The full list is saved for the server picker, while the filtered list is kept for
        // connectTrade.
        app.spUtils.putList(addressList, "addr_trade_qq");//交易地址
        this.addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_qq"));
        // The configuration is reset and read again so the account and auth types match the new
        // broker.
        app.resetConfigurationFile();
        /**读取交易配置**/
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches by searching again one position after each hit. For example, "a|b|c" with "|"
     * gives 2, and a string with no match gives 0.
     */
    private int countOccurrences(String str, String sub) {
        int index = -2, count = 0;
        while (index != -1) {
            // -2 only marks the first pass; it turns into -1, so the first search starts at index
            // 0.
            if (index == -2) index = -1;
            index = str.indexOf(sub, ++index);
            if (index != -1) count++;
        }
        return count;
    }

    /**
     * 用户未登陆界面弹窗提示用户 选择服务器
     */
    private void showErrorDialog(String msg) {
        // Does nothing while the server picker is open. A tip dialog that is still visible is
        // closed and replaced, so only one is on screen.
        if (dialogShowing) return;/** 只弹出一个 **/
        try {
            if (tipDialog != null) {
                if (tipDialog.isShowing()) {
                    tipDialog.cancel();
                    tipDialog.dismiss();
                    tipDialog = null;
                }
            }
            /****启动一个对话框****/
            tipDialog = new DialogUtils(this, "提示", msg, null, true);
            // OK opens the server picker and Cancel only closes the dialog.
            tipDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressPicker();//地址选择对话框
                    tipDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    tipDialog.dismiss();
                }
            });
            tipDialog.show();
        } catch (Exception e) {
            Logger.error(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 地址选择对话框
     */
    private void showAddressPicker() {
        // Uses the saved full address list and does nothing when it is missing or empty.
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String connectAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        final List<String> labels = new ArrayList<>();
        int selected = 0, index = 0;
        for (String address : addresses) {//逐条解析地址
            // Each label is the second '|' field of its address. The address equal to the current
            // connection is preselected and marked 当前连接服务器.
            String label = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, connectAddress))//地址比对
            {
                selected = index;
                label += " (当前连接服务器)";
            }
            labels.add(label);
            index++;
        }
        // Set before showing so showErrorDialog stays quiet until a server is chosen.
        dialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(labels, selected, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String label, int flag) {
                // The chosen address alone is passed to connectTrade, which also sets
                // dialogShowing back to false.
                List<String> addressList = new ArrayList<>();
                addressList.add(addresses.get(flag));                               //直接进行连接
                Logger.debug("address==选择==>" + addressList.get(0));
                connectTrade(addressList);
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * With a non-empty selection, returns a one-item list holding the first address that contains
     * it. An empty selection or no match returns the given list itself.
     */
    private List<String> filterAddresses(List<String> addresses, String select) {
        List<String> tempAddresses = new ArrayList<String>();
        if (!TextUtils.isEmpty(select)) {
            for (String address : addresses) {
                if (address.contains(select)) {
                    tempAddresses.add(address);
                    break;
                }
            }
        }
        // For example, the selection "b" against ["a1","b2","b3"] gives ["b2"], and "z" gives the
        // input list back.
        if (tempAddresses.size() == 0) {
            return addresses;
        } else {
            return tempAddresses;
        }
    }
}
