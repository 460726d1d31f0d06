/*
 * Runs a trading login screen. It builds account-type and security-method choices from the trade
 * config, and optionally a yyb spinner and a local image captcha. The login button connects
 * app.mTradegpNet, and the login request itself goes out from processMessage once the
 * connection-success message arrives. The shared handler routes every network reply back into
 * processMessage. A successful reply can pass through hint, risk, evaluation and password-change
 * dialogs before continueAfterHint sets app.isGpLogin and onLoginSuccess stores the account, login
 * time and yyb index, then routes by fromWhichPage. Choosing a broker rebuilds the server address
 * list and reloads the config-driven choices.
 */
package com.sellalia.ui.qlmoni.login;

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
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.AddressResolver;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述:股票登陆页
 */

public class QlMoNiLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "QlMoNiLoginForGPActivity";
    /**
     * A new popup is created on every tap of the login-progress layout.
     */
    LoginSeekBarPopup progressPopup;

    private TextView titleView;
    private TextView backView;//返回
    private EditText accountEdit;//交易账号
    private EditText passwordEdit;//交易密码
    private TextView accountTypeView;//账户类型
    private Button loginButton;//交易登陆
    private LinearLayout loginOnLayout;// 登录进度
    private TextView progressMinuteView;// 登录进度时间
    private Spinner yybSpinner;// 营业部
    private TextView yybView;// 营业部
    private RelativeLayout yybLayout;// 营业部
    private ImageView yybHelpIcon;// 营业部帮助图标
    private ImageView userIcon;// 用户帮助图标
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private TextView clearView;
    private TextView brokerNameView;//券商名称
    private ImageView brokerIcon;//券商logo
    private Button checkButton;

    /**
     * SpUtils store that AccountStore reads and writes for the numbered GP_Account slots; it is
     * assigned in initView.
     */
    public SpUtils accountStore;
    private ProgressDialog progressDialog = null;

    /**
     * Taken from the "from_which_page" extra and -1 when the extra is absent; onLoginSuccess and
     * setCancelResult choose their result or next screen by this value.
     */
    private int fromWhichPage = -1;
    public Gson gson = new Gson();
    /**
     * Each entry is "name,code" and is built in loadYybConfig; a dep key with an empty value
     * leaves its slot null. Being static, the array is shared by every instance of this activity.
     */
    private static String[] yybItems;
    protected IniFile iniFile;
    /**
     * account and password are read from the inputs on the login click and again on connection
     * success; the retry in the error branch and the account-saving code reuse them.
     */
    private String account;// 账号
    private String password;// 密码

    private YybAdapter yybAdapter = null;

    /**
     * 1 when the config value is exactly "yes", otherwise -1; it gates the spinner setup and
     * saveBusinessCode.
     */
    private int yybEnabled = -1;//营业部按钮是否显示
    private String selectedYyb = "";
    /**
     * Stays -1 until the spinner reports a selection, and is persisted by saveBusinessCode.
     */
    private int selectedYybIndex = -1;

    /**
     * When 1, the captcha row is shown and checkAuthCode enforces the typed code.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * The four digits from the latest refreshCaptcha; checkAuthCode compares the input against it.
     */
    private String captchaText;
    /**
     * Loaded lazily from app.getTradeCfg(), and replaced after setBrokerInfo resets the
     * configuration file.
     */
    private IniFile tradeCfg = null;
    /**
     * Code of the chosen security method. 0 uses the local image captcha, and only 4 sends the
     * typed code with the login request; the machine-binding retry sets it to 1.
     */
    private int authType;
    /**
     * Holds the auth-code field text captured at connection time, or the new password from the
     * modify dialog; the arg1 25 reply stores it as authCode.
     */
    private String newPassword;
    /**
     * Code 7 is labelled 客户号 and any other code 资金账号.
     */
    private int accountType;//账户类型
    /**
     * Both arrays are keyed by config position 0..n-1, so get(i) works like a list index.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();
    private DialogUtils tipDialog;
    /**
     * True while the server-choice dialog is open, so showErrorDialog stays silent during that
     * time.
     */
    private boolean addressChoosing;
    /**
     * Candidate server addresses for the next login, narrowed by filterAddresses to the saved
     * selection when one matches.
     */
    private List<String> addressList;
    private QlMobileApp mobileApp;

    @Override
    protected void initLayout() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and screen recording when the config
        // asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is 1 and no phone is stored, phone verification opens first with
        // request code 1; cancelling it finishes this activity in onActivityResult.
        int smsType = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (smsType == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent sureIntent = new Intent(this, AuthCodeActivity.class);
            sureIntent.putExtra("from_which_page", 10);
            startActivityForResult(sureIntent, 1);
        }

        // The layout is set here because initLayout is empty.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        // The handler passed to setHandler before each send delivers replies here. msg.what picks
        // the outcome group, and arg1/arg2 pick the case inside it.
        switch (msg.what) {
            case 100:
                // The inputs are re-read at this point, so edits made during the connection are
                // what gets sent. The auth-code text is also kept in newPassword.
                if (msg.arg2 == 146 && msg.arg1 == 0) {//连接服务器成功
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    newPassword = authCodeEdit.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.authType = authType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    if (mobileApp.gpSdxEnable) {
                        final String accountHint = mobileApp.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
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
                        continueAfterHint();
                    }
                } else if (msg.arg1 == 25) {//修改认证口令
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordTable) {
                    showDynamicEvalDialog(mobileApp.gpAccountInfo.basicInfo.dynamicEvalText);
                }
                break;
            case 102:
                // Error text is ignored when the base class flags isSubHandError. With config qsdm
                // 34 and the machine-binding message, the login is resent with authType 1 and the
                // loading indicator stays up.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorMsg = (String) msg.obj;
                    if (iniConfig.getInt("login", "qsdm", 0) == 34
                            && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // Connection-failure text gets the dialog that offers a server choice. Other
                    // texts are shown only when no tip dialog is already visible.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (tipDialog == null || !tipDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                // The captcha is redrawn after every error, so the next attempt needs the new
                // code.
                refreshCaptcha();
                break;
            case 107:
                // Clears the login flag. arg1 1 leads to the server-choice dialog; any other value
                // toasts the string payload, if there is one.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            case 205:
                dismissLoading();
                // With the network up the failure is treated as a server problem and the
                // server-choice dialog is offered; otherwise only a toast appears.
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * If riskInfo is empty, login continues at once. Otherwise the buttons come from riskButtons
     * and each click acts on item.value. "0" only reports the result when riskAction is "1" and
     * does not continue the login. "1"/"2" report when riskAction is "1" and then continue.
     * "3"/"4" open riskUrl. "99" shows the rating table. "8" sends a record through
     * sendFundTransfer.
     */
    private void showRiskDialog() {
        final String riskContent = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskContent)) {//第一步:展示风险提示对话框
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskContent);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskTip = mobileApp.gpAccountInfo.basicInfo.riskInfo;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    // Runs on every button, including ones that leave the login unfinished.
                    refreshCaptcha();
                    dialog.dismiss();
                    String riskAction = mobileApp.gpAccountInfo.basicInfo.riskAction;
                    if ("0".equals(item.value)) {
                        if ("1".equals(riskAction)) {
                            sendRiskResult(item.value);//第二步：发送风险测评提示结果
                        }
                    } else if ("1".equals(item.value) || "2".equals(item.value)) {//确认,继续登录
                        if ("1".equals(riskAction)) {
                            sendRiskResult(item.value);//第二步：发送风险测评提示结果
                            continueAfterHint();
                        } else {
                            continueAfterHint();
                        }
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {
                        String riskUrl = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(riskUrl)) {
                            // A riskUrl that starts with "http" in any letter case opens through
                            // an ACTION_VIEW intent. Any other non-empty value opens
                            // RiskCheckActivity with from_where 2, and an empty value does
                            // nothing.
                            if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(riskUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(QlMoNiLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } else if ("99".equals(item.value)) {//查看风险等级对照表
                        showRiskTable();
                    } else if ("8".equals(item.value)) {
                        // The record carries the account id and trade password taken from the
                        // stored account info.
                        TradeRecordBase msg = new TradeRecordBase();
                        msg.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
                        msg.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
                        app.mTradegpNet.sendFundTransfer(msg);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            continueAfterHint();
        }
    }

    //风险等级对照表
    private void showRiskTable() {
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

    //动态测评
    private void showDynamicEvalDialog(String content) {
        // Only "0" sends the record through sendFundTransferAlt and continues the login. Any other
        // button just closes the dialog and leaves isGpLogin unchanged.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    if ("0".equals(item.value)) {//确认
                        TradeRecordBase msg = new TradeRecordBase();
                        msg.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
                        msg.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
                        mobileApp.mTradegpNet.sendFundTransferAlt(msg);
                        continueAfterHint();//发送动态测评后，继续登录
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
     * When needModifyPwd is "1", the login is not completed here; it completes when the
     * password-change reply (arg1 25) arrives. In every other case the login flag is set and
     * onLoginSuccess runs.
     */
    private void continueAfterHint() {
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {//需要修改密码
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    //风险测评提示发送
    private void sendRiskResult(String value) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest riskTip = new AccountRequest();
        riskTip.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        riskTip.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        riskTip.market = value;
        mobileApp.mTradegpNet.sendConfirmation(riskTip);
    }

    /**
     * The custom view is inflated once and passed to modfiyPwd, which reads its three fields when
     * a choice is made.
     */
    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Trimmed inputs are checked in order: old, new and confirm must be non-empty, and new must
     * equal confirm. The first failure toasts and stops. newPassword is set before sending so the
     * arg1 25 branch can store it.
     */
    public void modfiyPwd(View view) {
        EditText pwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmEdit = view.findViewById(R.id.et_confirmPwd);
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
        String confirmPwd = confirmEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        newPassword = newPwd;
        requestModifyPwd(pwd, newPwd, 4);
    }

    //修改密码
    private void requestModifyPwd(String oldPwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(handler);
        ParamItem msg = new ParamItem();
        msg.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        msg.password = app.gpAccountInfo.basicInfo.tradePassword;
        msg.name = oldPwd;
        msg.value = newPwd;
        msg.kind = type;
        app.mTradegpNet.changePassword(msg);
    }

    @Override
    protected void initView() {
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);

        // Reads the LoginAuthCode switch; defaults to 0, which hides the captcha.
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        //初始化view

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        //初始化账号，密码框
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        //初始化交易登录按钮
        loginButton = findViewById(R.id.btn_login_trade);
        // 初始化登录进度条
        loginOnLayout = findViewById(R.id.layout_logingp_on);
        // 初始化登录进度时间
        progressMinuteView = findViewById(R.id.tv_logingp_minute);
        //初始化营业部
        yybSpinner = findViewById(R.id.spinner_yyb);
        yybView = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybHelpIcon = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);

        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(this);
        // COUNTGP is the highest GP_Account slot index used so far; it is restored from its saved
        // preference.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        // The watcher shows the clear button only while the account field has text.
        accountEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        // 完成交易登陆
        loginButton.setOnClickListener(this);
        // 登录进度条
        loginOnLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybHelpIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }


    @Override
    protected void initLogic() {
        // initBrokerInfo runs first, so a saved broker can reset the trade config before
        // loadAccountTypes reads it.
        initBrokerInfo();
        loadAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        // The account comes from the intent extra. If that is empty, it is blank when coming from
        // page 3, and otherwise the last saved account_gp.
        String account = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account)) {//第一次都是重第一个获取
            if (fromWhichPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_gp");

            }
        }
        accountEdit.setText(account);
        // Puts the cursor after the prefilled account.
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);

        }
        // A saved progress time overrides app.ProgressTimeGP and is also copied into it.
        String timeStr = app.spUtils.getString("ProgressTimeGP_progress");  //初始化登录进度
        if (!TextUtils.isEmpty(timeStr)) {
            progressMinuteView.setText(timeStr + "分钟");
            app.ProgressTimeGP = timeStr;
        } else {
            progressMinuteView.setText(app.ProgressTimeGP + "分钟");
        }
        addressList = filterAddresses(app.spUtils.getList("addr_trade_gp"),app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Does nothing when no security methods are configured, so authType keeps its previous value.
     * The saved auth_code_gp is used, or the first entry's code when none is saved. With one entry
     * the widgets follow that entry's code while authType still takes the saved value. Example:
     * entries with codes 0 and 4 and nothing saved give spaType 0, so the captcha image shows and
     * authType becomes 0.
     */
    private void refreshAuthType() {
        if (authTypes.size() > 0) {
            int spaType = app.spUtils.getInt("auth_code_gp", -1);

            if (spaType == -1) {
                spaType = authTypes.get(0).code;
            }
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == spaType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                // Code 0 means the image captcha; any other code hides the image and switches to a
                // masked numeric field that is cleared.
                if (spaType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");

                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }

            }
            authType = spaType;
        }
    }

    /**
     * Both config strings are '|'-separated lists of comma fields. Account-type entries take
     * label, code and authFlag from fields 1, 2 and 3. Security-method entries take the code from
     * field 3 and the flag from field 2. An empty string still yields one empty entry, because
     * split returns the whole input when the separator never matches.
     */
    private void loadAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String typeStrings = tradeCfg.getString("login", "账号类型", "");
        String codeStrings = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        String[] typeArray = typeStrings.split("\\|");
        accountTypes.clear();
        if (typeArray.length > 0) {
            for (int i = 0; i < typeArray.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(typeArray[i], 1, ',');
                item.code = QuoteUtils.getIntField(typeArray[i], 2, ',');
                item.authFlag = QuoteUtils.getIntField(typeArray[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // The saved account_type_gp is used; -1 means nothing is saved yet, so the first
        // configured entry's code is the default.
        int spType = app.spUtils.getInt("account_type_gp", -1);
        if (spType == -1) { //如果SharePreferences还未保存过账户类型,就取配置文件中第一个为默认方式.
            spType = accountTypes.get(0).code;
        }
        if (spType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = spType;

        String[] codeArray = codeStrings.split("\\|");
        authTypes.clear();
        if (typeArray.length > 0) {
            for (int i = 0; i < codeArray.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(codeArray[i], 1, ',');
                item.code = QuoteUtils.getIntField(codeArray[i], 3, ',');
                item.authFlag = QuoteUtils.getIntField(codeArray[i], 2, ',');
                authTypes.put(i, item);
            }
        }

        // Security-method widgets are refreshed before the yyb section is loaded.
        refreshAuthType();
        loadYybConfig();
    }


    /**
     * The yyb row appears only when the config value is exactly "yes". DepAccount gives the count
     * N, and keys dep1..depN each become "name,code" taken from fields 1 and 3.
     */
    private void loadYybConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String val = tradeCfg.getString("login", "是否需要设置营业部", "no");//获取是否需要设置营业部,有就配置.没有就不设置
        if (TextUtils.equals(val, "yes")) {
            yybEnabled = 1;
        } else {
            yybEnabled = -1;
        }

        if (yybEnabled == 1) {
            yybLayout.setVisibility(View.VISIBLE);

            iniFile = app.getTradZtMIniFile();
            int num = iniFile.getInt("trade_zhongtai", "DepAccount", 0);
            yybItems = new String[num];
            for (int i = 0; i < num; i++) {
                String key = "dep" + (i + 1);
                String section = iniFile.getString("trade_zhongtai", key, "");
                if (section.length() > 0) {
                    String name = QuoteUtils.getField(section, 1, ',');
                    int code = QuoteUtils.getIntField(section, 3, ',');
                    String temp = name + "," + code;
                    yybItems[i] = temp;
                }
            }

            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Selecting an entry stores its text and index and sets app.yybCode to the part after
            // the comma; a null slot leaves yybCode unchanged.
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedYyb = yybItems[position];
                    selectedYybIndex = position;
                    if (selectedYyb != null) {
                        app.yybCode = selectedYyb.split(",")[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index saved after the last successful login.
            int lastSeletedIndex = getSavedBusinessIndex();
            yybSpinner.setSelection(lastSeletedIndex);
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_trade: // 完成登陆
                // The login is gated in order: network, non-empty account, non-empty password,
                // then the captcha check; each failure shows a message and returns.
                account = accountEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                if (!DeviceUtils.isNetworkAvailable(this)) {
                    showMessage("请检查网络是否连接!");
                    return;
                } else if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!checkAuthCode()) {
                    return;
                }
                int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
                // Without READ_PHONE_STATE, permission is requested with code 122.
                // onRequestPermissionsResult then starts the login whether or not it is granted.
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    loginWithAddresses(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                progressPopup = new LoginSeekBarPopup(QlMoNiLoginForGPActivity.this, 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    // A confirmed time is shown, saved to ProgressTimeGP_progress and copied into
                    // app.ProgressTimeGP.
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progresstime) {
                            progressMinuteView.setText(progresstime + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", progresstime);
                            app.ProgressTimeGP = progresstime;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // A cancel result is set only for page 2; other callers get no explicit result.
                setCancelResult();
                finish();
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user://  选择账户
                // The picked account comes back with result code 577 and is written into the
                // account field in onActivityResult.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            case R.id.iv_accType:
                // Both pickers open only when there is more than one option.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }


    /**
     * Preselects the entry whose code equals accountType, where the last match wins and the
     * default is 0. The choice is persisted as account_type_gp and updates the label (7 shows
     * 客户号).
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] itemStrings = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                selected = i;
            }
            itemStrings[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(itemStrings, selected, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String item, int which) {
                app.spUtils.putInt("account_type_gp", items.get(which).code);
                accountType = items.get(which).code;
                if (items.get(which).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current authType's entry. Choosing code 0 shows a new captcha image and
     * numeric input; any other code hides the image and clears a masked numeric field. The chosen
     * label goes on the button and the code is saved as auth_code_gp.
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] itemStrings = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authType) {
                selected = i;
            }
            itemStrings[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(itemStrings, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                app.spUtils.putInt("auth_code_gp", items.get(which).code);
                authType = items.get(which).code;
                if (items.get(which).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }


    /**
     * One parsed config entry; code is the value that gets compared with the current selection and
     * persisted.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code;
        public int authFlag;
    }

    /**
     * 使用传入的地址列表登录交易
     *
     * @param addrList
     */
    private void loginWithAddresses(List<String> addrList) {
        addressChoosing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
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
     * The device id is resolved asynchronously; on failure DeviceUtils.getDeviceId() is used
     * instead, so the request is sent on both paths.
     */
    public void requestLogin(final String acc, final String pwd, final int loginType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(acc, pwd, loginType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(acc, pwd, loginType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the request from the inputs, stored phone, device identifiers and app.yybCode (carried
     * in fundAccount). Only authType 4 includes the typed auth code; other types send an empty
     * code, since the image captcha is only checked locally.
     */
    private void sendLoginRequest(String account, String password, int loginType, String sign) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = loginType;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = sign;
        loginRequest.macAddress = DeviceUtils.getMacAddress(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {
            loginRequest.authType = authType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginRequest.authType = authType;
            loginRequest.authCode = "";
        }

        loginRequest.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(loginRequest);
        // A JSON copy of the request, password included, is kept in app.gpLoginInfo.
        Gson gson = new Gson();
        app.gpLoginInfo = gson.toJson(loginRequest);
    }

    /**
     * 登录成功
     */
    private void onLoginSuccess() {
        Logger.debug(TAG, "fromWhere:" + fromWhichPage);
        app.spUtils.putString("account_gp", account);
        saveGpAccount();
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 5) { // 锁屏界面
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 10) {
            setResult(988);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 14) {
            Intent toIntent = new Intent(this, TradeActivity.class);// 跳转交易首页
            toIntent.putExtra("trade_index", 1);
            startActivity(toIntent);
        } else if (fromWhichPage == 18) {
            // Page 18 requires qqAccountInfo and gpAccountInfo to share an account id. On a
            // mismatch the login flag is cleared, the session closed, and the method returns
            // before the time and index are saved and before finish; on a match the original
            // intent is forwarded to QLPolicyTradeActivity.
            if (!TextUtils.equals(app.qqAccountInfo.basicInfo.accountId,app.gpAccountInfo.basicInfo.accountId)){
                showToast("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.closeSession();
                return;
            }else {
                Intent intent = getIntent();
                intent.setClass(this, QLPolicyTradeActivity.class);
                startActivity(intent);
            }
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    private void setCancelResult() {
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * 保存股票账号
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, account)) {
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * The saved record keeps an empty password and lists the shareholder names from the current
     * account info as its items.
     */
    private void saveAccountRecord() {
        app.COUNTGP++;
        GroupInfo item = new GroupInfo();
        String accountAccount = account;
        String accountPassword = "";
        item.name = accountAccount;
        item.code = accountPassword;
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String s_account = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = s_account;
            item.items.add(groupItem);
        }
        AccountStore.save(item, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存最后的登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // The time is saved in "yyyy-MM-dd HH:mm:ss" form under login_time_gp.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        Logger.info("当前时间：" + date);
        app.spUtils.putString("login_time_gp", "" + date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the phone verification (request 1) closes this screen. Result 577 from any
        // request supplies an account in "account_gp_zjzh".
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            String account = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(account);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // A denial still logs in, with placeholder IMEI/IMSI strings in place of the device
            // values.
            case 122:    //同意授权获取手机状态
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    loginWithAddresses(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    loginWithAddresses(addressList);
                }
                break;
        }
    }

    /**
     * 营业部适配器
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return yybItems == null ? 0 : yybItems.length;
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
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                mHolder = new ViewHolder();
                mHolder.textView = convertView
                        .findViewById(R.id.tv_text);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            String yyb = yybItems[position];
            String[] item = yyb == null ? new String[]{""} : yyb.split(",");
            mHolder.textView.setText(item[0] + "");


            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() <= 0) {
                clearView.setVisibility(View.GONE);
            } else {
                clearView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Saves only when the yyb row is enabled; if nothing was ever selected the stored value is -1.
     */
    private void saveBusinessCode() {
        if (yybEnabled == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }

    }

    /**
     * An int concatenated with "" is never empty, so this always returns the stored Busines_Code
     * value.
     */
    private int getSavedBusinessIndex() {
        String yybIndex = app.spUtils.getInt("Busines_Code") + "";
        int index = TextUtils.isEmpty(yybIndex) ? 0 : app.spUtils.getInt("Busines_Code");
        return index;
    }

    /**
     * 刷新验证码
     */
    private void refreshCaptcha() {
        captchaText = captchaGenerator.randomDigits(4); // 获取验证码文字
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaText));
        captchaGenerator.createCaptcha(captchaText).getBitmap().recycle();        // 回收位图对象 防止内存不足
        /* 调试模式下自动填入验证码 */
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(captchaText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 检查验证码
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }
        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!captchaText.equals(authCode)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    /**
     * Applies only when qsdm is exactly 0; the -1 default skips everything. A non-zero saved
     * brokers_code restores the broker, otherwise the prompt text shows. The account row opens the
     * broker picker when no broker is set or app.isTradeLogin is false.
     */
    public void initBrokerInfo() {
        int qsdm = iniConfig.getInt("login", "qsdm", -1);
        if (qsdm != 0) return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            setBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * Runs on the main thread. A null broker is ignored; otherwise it is applied and its code and
     * name are saved for the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean brokers = wrapperBean.getInfo();
        if (brokers == null) return;
        setBrokerInfo(brokers);
        app.spUtils.putInt("brokers_code", brokers.code);
        app.spUtils.putString("brokers_name", brokers.name);
    }

    /**
     * The icon resource is "appicon_" plus the broker code, falling back to login_icon. Addresses
     * come from two sources, the saved addr_list and the bundled brokers.cfg. In each, the count
     * of '|' bounds how many addrN keys are tried, and the loop stops at the first missing one.
     * Entries naming the broker and not containing 期权 contribute the text before their first '|'.
     */
    private void setBrokerInfo(PairBean brokers) {
        brokerNameView.setText(brokers.name);
        app.mBrokersInfo = brokers;
        int imgId = 0;
        String brokerIconName = "appicon_" + brokers.code;
        imgId = getResources().getIdentifier(brokerIconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        int c = 0;
        // The HashSet removes duplicates found in both sources, but the final list order is not
        // the order they were read in.
        Set<String> addressSet = new HashSet<>();
        String serverAddr = app.spUtils.getString("addr_list");  //行情服务器列表
        if (!TextUtils.isEmpty(serverAddr)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddr);
            c = countOccurrences(serverAddr, "|");

            for (int i = 1; i <= c; i++) {
                String qiQuan = "addr" + i;
                String section = QuoteUtils.getKeyValue(serverAddr, qiQuan, '=', ',');
                if (TextUtils.isEmpty(section)) {
                    break;
                }
                if (section.contains(brokers.name) && !section.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + section);
                    String[] ipPortTrans = section.split("\\|");
                    String ipPort = ipPortTrans[0];
                    addressSet.add(ipPort);
                }
            }
        }

        IniFile brokerFile = new IniFile();
        brokerFile.parse(brokerFile.readText(context, "brokers.cfg"));
        String addrList = brokerFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        c = countOccurrences(addrList, "|");
        for (int i = 1; i <= c; i++) {
            String qiQuan = "addr" + i;
            String section = QuoteUtils.getKeyValue(addrList, qiQuan, '=', ',');
            if (TextUtils.isEmpty(section)) {
                break;
            }
            if (section.contains(brokers.name) && !section.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + section);
                String[] ipPortTrans = section.split("\\|");
                String ipPort = ipPortTrans[0];
                addressSet.add(ipPort);
            }
        }

        List<String> addressList = new ArrayList<>();
        addressList.addAll(addressSet);
        for (String address : addressList) {
            Logger.debug(TAG, "Final addr--->" + address);
        }

        // The merged list is saved, the working list is narrowed to the saved selection, and then
        // the config is reset and the account and security types are reloaded for the new broker.
        app.spUtils.putList(addressList, "addr_trade_gp");
        this.addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_gp"));

        Logger.debug(TAG, "读取配置文件:trade_server" + brokers.code + ".ini");
        // 重置配置文件
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * 字符串s中指定内容的数量
     *
     * @param s      字符串
     * @param regex  指定的内容
     */
    private int countOccurrences(String s, String regex) {
        int start = -2;
        int count = 0;
        do {
            if (start == -2) {
                start = -1;
            }
            //从start+1开始查找regex，找到返回下标，找不到返回-1
            start = s.indexOf(regex, start+1);
            if (start != -1) {
                count++;
            }
        } while (start != -1);
        return count;
    }

    /**
     * Stays silent while the server chooser is open. Any visible tip dialog is replaced, and OK on
     * the new one opens the server chooser.
     */
    private void showErrorDialog(String msg) {
        if (addressChoosing) {
            return;
        }
        try {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.cancel();
                tipDialog.dismiss();
                tipDialog = null;
            }
            tipDialog = new DialogUtils(this, "提示", msg, null, true);
            tipDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    chooseTradeAddress();
                    tipDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    tipDialog.dismiss();
                }
            });
            tipDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 选择交易地址
     */
    private void chooseTradeAddress() {
        final List<String> addrList = app.spUtils.getList("addr_trade_gp");
        int selectIndex = 0;
        String currAddr = app.mConnectAddress.gpAddress;
        if (addrList == null || addrList.size() < 1) {
            return;
        }
        List<String> mList = new ArrayList<>();
        int i = 0;
        for (String addr : addrList) {
            String name = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currAddr)) {
                name = name + " (当前连接服务器)";
                selectIndex = i;
            }
            mList.add(name);
            i++;
        }
        addressChoosing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(mList, selectIndex,new SingleChoiceDialog.OnConfirmListener(){
            @Override
            public void onItemConfirmed(String item, int which) {
                List<String> list = new ArrayList<>();
                list.add(addrList.get(which));
                Logger.debug("address==选择==>" + list.get(0));
                loginWithAddresses(list);
                addressChoosing = false;
            }
        });
        dialog.show();
    }

    /***
     * @param originAllIps 配置文件中所有IP地址
     * @param string 选择的IP地址
     */
    private List<String> filterAddresses(List<String> originAllIps, String string) {
        List<String> addressList = new ArrayList<>();
        if (!TextUtils.isEmpty(string)) {
            for (String address : originAllIps) {
                if (address.contains(string)) {
                    addressList.add(address);
                    break;
                }
            }
        }

        if (addressList.size() == 0)
            return originAllIps;
        else
            return addressList;
    }
}
