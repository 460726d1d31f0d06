/*
 * Runs the stock-trading login screen. It reads login options from the trade configuration, builds
 * the account-type, security-method and branch choices, checks a locally drawn captcha, then
 * connects to a trade server and sends a login request. Replies come back as handler messages in
 * processMessage. On success they pass through the optional account-hint and risk dialogs and a
 * forced password change, then reach onLoginSuccess, which stores history, login time and branch
 * position and routes by the "from_which_page" extra. A broker chosen elsewhere arrives as an
 * EventBus event, and applyBroker rebuilds the server address list and reloads the login options.
 */
package com.sellalia.ui.zhongshan.login;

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
import android.view.View.OnClickListener;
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
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZhongShanLoginForGPActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "ZhongShanLoginForGPActivity";
    private ProgressDialog progressDialog = null;
    /**
     * Caller code taken from the "from_which_page" extra, -1 when absent; onLoginSuccess branches
     * on 2, 3, 5, 9, 10, 14 and 18, and cancelResult only on 2.
     */
    private int fromWhichPage = -1;
    LoginSeekBarPopup popup;
    public Gson gson = new Gson();
    private DepAccountAdapter depAdapter = null;
    /**
     * Entries in the form "name,code" built by initYybSpinner; the adapter's item count and the
     * spinner's selection listener both index into this array by position.
     */
    private static String[] depAccounts;
    private int yybEnabled = -1;// -1:不显示营业部选择 1:显示营业部选择
    private String selectedDepAccount = "";// 记录当前选中的营业部的值
    /**
     * Set from the spinner position on selection and written to preferences by saveBusinessCode
     * only when the branch row is enabled.
     */
    private int yybIndex = -1;//营业部序号
    private int authCodeMode = -1;// 1:显示验证码
    /**
     * Produces both the random captcha digits and the drawable that shows them; refreshAuthCode
     * keeps the digits in authCodeValue for checkAuthCode to compare against.
     */
    private CaptchaGenerator sessionState = new CaptchaGenerator();
    public SpUtils storageHelper;// SharePreferce操作

    private TextView titleView, backView;// 中间标题,返回按钮
    private EditText accountEdit, passwordEdit;// 用户名,密码
    private TextView accountTypeView;// 用户账号类型
    private Button loginButton;// 登录按钮
    private LinearLayout timeLayout;// 设置保持登录时限
    private TextView timeView;// 显示保持登录时限
    private String goSyFlag;
    private RelativeLayout yybLayout;// 营业部布局
    private Spinner yybSpinner;
    private TextView yybText;// 营业部文字提示
    private ImageView yybIconView, userIconView;// 营业部图标,用户列表图标
    private EditText authCodeEdit;// 验证码
    private ImageView authCodeIcon;// 验证码图片
    private RelativeLayout authCodeLayout;// 验证码布局
    private String account, password, authCodeValue;// 保存用户名,密码,验证码正确值
    /**
     * In the shown code an authType of 0 means the picture captcha checked locally, 4 means the
     * typed code is sent with the login request, and an accountType of 7 switches the label to the
     * customer-number wording.
     */
    private int accountType, authType;// 保存账号类型和安全方式
    /**
     * Holds the text in the code field when the connection reply arrives, or the new passphrase
     * confirmed in the change dialog; either value is copied into basicInfo.authCode once the
     * server confirms.
     */
    private String newPassword;
    private TextView clearView;
    private TextView brokerNameView; // 券商名称
    private ImageView brokerIconView; // 券商图标
    /**
     * Server addresses handed to the next connectTradeServer call; filterAddresses narrows it to
     * the user's saved server when that server is still in the list.
     */
    private List<String> addressList; // 地址列表
    private DialogUtils errorDialog;
    /**
     * Set while the server chooser is open so that a further connection failure does not stack an
     * error dialog over it; each new connection attempt clears it.
     */
    private boolean addressDialogShowing;

    private QlMobileApp mobileApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window contents from being captured in screenshots or recordings
        // when the app configuration asks for that on password pages.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 开启短信验证且未保存手机号时,先进行短信验证
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_gp);
        this.mobileApp = QlMobileApp.getInstance();
    }


    @Override
    public void processMessage(Message msg) {
        // Message codes come from the trade connection through the handler that
        // connectTradeServer, sendLoginRequest and sendModifyPwd register.
        switch (msg.what) {
            case 205: // 连接交易服务器失败
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showConnectErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

            case 100: // 登录消息
                if (msg.arg1 == 0) { // 连接成功,发送登录请求
                    // The fields are read again here because the user may have edited them while
                    // connecting; the code field text is kept in newPassword so it can be saved
                    // after success.
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    newPassword = authCodeEdit.getText().toString().trim();
                    loginWithDeviceInfo(account, password, accountType);
                } else if (msg.arg1 == 1) {// 登录成功
                    dismissLoading();
                    // Copies the credentials that just worked into the shared account info;
                    // sendModifyPwd later sends tradePassword from here as the current password.
                    app.gpAccountInfo.basicInfo.authType = authType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.spUtils.putString("ACCOUNT" + account, "");

                    // With gpSdxEnable set, the account hint dialog (if any) is shown first and
                    // its button opens the risk dialog, so proceedLogin runs only at the end of
                    // that chain; without it login completes at once.
                    if (mobileApp.gpSdxEnable) {
                        String protocolInfo = mobileApp.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(protocolInfo)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", protocolInfo);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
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
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {// 修改口令成功
                    // A successful passphrase change finishes the login that proceedLogin held
                    // back, storing the new value as the auth code before onLoginSuccess runs.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode(); // 保存营业部序号
                    finish();
                }

                break;
            case 102: // 交易错误消息
                // isSubHandError comes from the base activity; only text errors are handled, and
                // only while it is false, but the captcha is still regenerated afterwards.
                if (msg.obj instanceof String && !isSubHandError) {
                    String msgStr = (String) msg.obj;
                    // For broker code 34 a machine-binding reply triggers an immediate second
                    // login with authType 1; loading stays visible and the method returns before
                    // the captcha is regenerated.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && msgStr.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        loginWithDeviceInfo(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (msgStr.contains("连接交易服务器失败")) {
                        showConnectErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Error messages with arg1 4 are dropped silently once loading is closed, and
                    // the early return also skips regenerating the captcha.
                    if (msg.arg1 == 4) {
                        return;
                    }
                    // Skips the message dialog while the connection error dialog is up, so the two
                    // never stack.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                // Each error path that reaches here draws a new captcha, so a retry after a failed
                // attempt needs a fresh code.
                refreshAuthCode();
                break;
            case 107:
                dismissLoading();
                // arg1 1 is handled as a connection failure that offers a choice of server; any
                // other value just shows its text, if it carries one.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) showToast((String) msg.obj);
                } else showConnectErrorDialog("连接交易服务器失败!");
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    private void showRiskDialog() {
        // riskButtons supplies the dialog's buttons; button values "1" and "2" finish the login,
        // "3" and "4" open riskUrl, and any other value only closes the dialog. An empty riskInfo
        // goes straight to proceedLogin.
        String riskInfo = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                        proceedLogin();
                    } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                        String s = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(s)) {
                            // A riskUrl that does not start with http is read as comma-separated,
                            // and the first character of its second field is sent to
                            // RiskCheckActivity as the protocol index; for "a,5x" that index is
                            // "5". Request code 101 with RESULT_OK later resumes proceedLogin.
                            if (!s.toLowerCase().startsWith("http") && !s.toLowerCase().startsWith("https")) {
                                String url = s.split(",")[1];
                                final String index = url.substring(0, 1);
                                Log.d(TAG, "mutualInfoClick: " + index);
                                try {
                                    Intent intent = new Intent(ZhongShanLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", index);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A web address opens in an external viewer through ACTION_VIEW;
                                // nothing here continues the login afterwards.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(s));
                                startActivity(intent);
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
     * 登录成功要走的方法
     */
    private void proceedLogin() {
        // 为"1"时需要先修改口令
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
            // isGpLogin is not set on this path; it becomes true only when the server confirms the
            // change with message 100 and arg1 25.
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    //显示修改密码dialog
    private void showModifyPwdDialog() {
        // The inflated layout is passed into the confirm callback so modfiyPwd can read the three
        // password fields from it.
        View layout = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
        multiChoiceDialog.setTitle("修改口令");
        multiChoiceDialog.setCustomView(layout, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int itemId) {
                modfiyPwd(layout);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View view) {
        // Checks the old, new and confirm fields in that order and stops at the first empty one
        // with a toast. Only a matching new and confirm pair is sent, and the new value is stored
        // in newPassword so the success message can save it.
        final EditText pwdEdit = (EditText) view.findViewById(R.id.et_pwd);
        final EditText newPwdEdit = (EditText) view.findViewById(R.id.et_newPwd);
        final EditText confirmPwdEdit = (EditText) view.findViewById(R.id.et_confirmPwd);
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
        if (TextUtils.equals(newPwd, confirmPwd)) {
            newPassword = newPwd;
            sendModifyPwd(pwd, newPwd, 4); // 修改交易密码
        } else {
            showToast("新密码与确认密码不一致,请重新输入");
        }
    }

    /**
     * 修改交易密码
     */
    private void sendModifyPwd(String pwd, String newPwd, int kind) {
        // Re-registers this handler so the reply reaches processMessage. The stored trade password
        // from login goes as the current credential, while name and value carry the old and new
        // passphrase typed in the dialog.
        app.mTradegpNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        item.password = app.gpAccountInfo.basicInfo.tradePassword;
        item.name = pwd; // password
        item.value = newPwd; //newPassword
        item.kind = kind; // 修改交易密码
        app.mTradegpNet.changePassword(item);
    }

    @Override
    protected void initView() {
        // A missing "from_which_page" extra leaves -1, which matches none of the routing cases in
        // onLoginSuccess, so that screen simply finishes.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        goSyFlag = getIntent().getStringExtra("go_sy");
        // authCodeMode 1 shows the captcha row; checkAuthCode also uses it to decide whether the
        // typed code is compared at all.
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) findViewById(R.id.et_user);
        passwordEdit = (EditText) findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        timeLayout = (LinearLayout) findViewById(R.id.layout_logingp_on);
        timeView = (TextView) findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);// 营业部选择下拉框
        yybText = (TextView) findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) findViewById(R.id.rl_yyb_code);
        yybIconView = (ImageView) findViewById(R.id.iv_yyb2);
        userIconView = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearView = (TextView) findViewById(R.id.tv_clear);
        storageHelper = SpUtils.getInstance(this);
        // Restores the highest account history slot number, which bounds the search loop in
        // saveAccountHistory.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        // The watcher keeps the clear control visible only while the account field has text.
        accountEdit.addTextChangedListener(textWatcher);
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIconView.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        // The account-type arrow only opens a chooser when the configuration offers more than one
        // account type.
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may call applyBroker, which stores a fresh address list and reloads the
        // login options; loadLoginConfig then runs again for the current configuration.
        initBrokerInfo();
        loadLoginConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        // The account is prefilled from the extra if present, otherwise left empty for caller 3,
        // otherwise taken from the account that onLoginSuccess last saved.
        String account = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage == 3) {
                account = "";
            } else {
                String count = app.spUtils.getString("account_gp");
                account = count;
            }
        }
        accountEdit.setText(account);
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // refreshAuthCode must run before any login so authCodeValue has a code for checkAuthCode
        // to compare against.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved keep-login duration takes precedence and is copied into app.ProgressTimeGP;
        // otherwise the app's current value is displayed.
        String timeProgress = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(timeProgress)) {
            timeView.setText(timeProgress + "分钟");
            app.ProgressTimeGP = timeProgress;
        } else {
            timeView.setText(app.ProgressTimeGP + "分钟");
        }
        // Reads back the list that applyBroker stored and narrows it to the saved server when one
        // matches.
        addressList = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    private Button checkButton;

    private void updateAuthCodeView() {
        // The saved choice in "auth_code_gp" wins; without one the first option's code is used.
        // For example, with options coded 0 and 4 and nothing saved, save becomes 0, the captcha
        // image shows and authType ends as 0. With no options at all, authType and the view are
        // left unchanged.
        if (authTypes.size() > 0) {
            int save = app.spUtils.getInt("auth_code_gp", -1);
            if (save == -1) save = authTypes.get(0).code;
            // With several options the chooser button shows the label of the option matching the
            // chosen code. With a single option only that option decides the layout, yet authType
            // is still set from save.
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == save) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (save == 0) {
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
            } else {
                if (authTypes.get(0).code == 0) {//图形验证码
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
            }
            authType = save;
        }
    }

    /**
     * tradeCfg is the branch file from getTradZtMIniFile; tradeConfig is the login configuration,
     * cached until applyBroker reloads it.
     */
    protected IniFile tradeCfg;
    private IniFile tradeConfig = null;
    /**
     * Both option maps are keyed by position 0 to n-1, so get(i) in the loops and dialogs returns
     * the i-th configured entry.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    private SparseArray<LoginOption> authTypes = new SparseArray<>();

    private void loadLoginConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        // Both option strings are "|"-separated entries of comma-separated fields; the shown code
        // reads three fields from each entry.
        String accountTypeStr = tradeConfig.getString("login", "账号类型", "");
        String authTypeStr = tradeConfig.getString("login", "安全方式", "");
        String ver = tradeConfig.getString("base", "ver", "");
        app.fileVersion = ver;

        // Splitting an empty string returns one empty element, so each loop builds at least one
        // option, and accountTypes.get(0) below has an entry.
        String[] accountTypeVal = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountTypeVal.length > 0) {
            for (int i = 0; i < accountTypeVal.length; i++) {
                LoginOption option = new LoginOption();
                option.label = QuoteUtils.getField(accountTypeVal[i], 1, ',');
                // For account types the second field is the code and the third the option; the
                // auth-type loop below reads those two fields in the opposite order.
                option.code = QuoteUtils.getIntField(accountTypeVal[i], 2, ',');
                option.option = QuoteUtils.getIntField(accountTypeVal[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        // A type saved by showAccountTypeDialog under "account_type_gp" is preferred over the
        // first configured code.
        int save = app.spUtils.getInt("account_type_gp", -1);
        if (save == -1) {
            save = accountTypes.get(0).code;
        }
        if (save == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = save;
        String[] authTypeVal = authTypeStr.split("\\|");
        authTypes.clear();
        if (accountTypeVal.length > 0) {
            for (int i = 0; i < authTypeVal.length; i++) {
                LoginOption option = new LoginOption();
                option.label = QuoteUtils.getField(authTypeVal[i], 1, ',');
                option.code = QuoteUtils.getIntField(authTypeVal[i], 3, ',');
                option.option = QuoteUtils.getIntField(authTypeVal[i], 2, ',');
                authTypes.put(i, option);
            }
        }
        // The auth row is refreshed only after both option lists are rebuilt, and the branch
        // spinner is set up last.
        updateAuthCodeView();

        initYybSpinner();
    }


    private void initYybSpinner() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        // The branch row appears only when the login configuration value equals "yes" exactly;
        // anything else, including a missing key, hides it.
        String businessCode = tradeConfig.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(businessCode, "yes")) {
            yybEnabled = 1;// 1:显示营业部选择
        } else {
            yybEnabled = -1;// -1:不显示营业部选择
        }
        if (yybEnabled == 1) {
            yybLayout.setVisibility(View.VISIBLE);

            tradeCfg = app.getTradZtMIniFile();
            // Entries dep1 to depN come from the "trade_zhongtai" section, with N taken from
            // DepAccount. Empty entries are skipped, so spinner positions can be fewer than N.
            // Each kept entry becomes its first field, a comma, and its third field as a number.
            int depAccountSize = tradeCfg.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < depAccountSize; i++) {
                int index = i + 1;
                String depAccount = "dep" + index;
                String strFmt = tradeCfg.getString("trade_zhongtai", depAccount, "");
                if (strFmt.length() > 0) {
                    String value = QuoteUtils.getField(strFmt, 1, ',');
                    int extern = QuoteUtils.getIntField(strFmt, 3, ',');
                    depList.add(value + "," + extern);
                }
            }
            depAccounts = depList.toArray(new String[0]);
            depAdapter = new DepAccountAdapter();
            yybSpinner.setAdapter(depAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The part after the comma becomes app.yybCode, which sendLoginRequest sends
                    // as fundAccount.
                    selectedDepAccount = depAccounts[position];
                    yybIndex = position;
                    app.yybCode = selectedDepAccount.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the branch position saved by saveBusinessCode; app.yybCode is filled once
            // the spinner reports that selection to the listener.
            yybSpinner.setSelection(getSavedBusinessIndex());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:// 登陆
                // Account, password and captcha are checked in that order, stopping at the first
                // failure; the values kept here are also used by onLoginSuccess and
                // saveAccountHistory.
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

                // 校验验证码
                if (!checkAuthCode()) {
                    return;
                }
                // The connection starts either here or in onRequestPermissionsResult under request
                // code 122, so a refused permission still leads to a login attempt with
                // placeholder device numbers.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    //不具有获取权限，需要进行权限申请
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(addressList);
                }
                break;
            // The chosen minutes go to "ProgressTimeGP_progress" and app.ProgressTimeGP, which are
            // the same values initLogic reads back on the next visit.
            case R.id.layout_logingp_on:// 保持登陆时间设置
                // 显示窗口
                popup = new LoginSeekBarPopup(this, 1);
                // 加载动画
                popup.setAnimationStyle(R.style.PopupAnimation);
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    // 显示窗口
                    popup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10); // 设置layout在PopupWindow中显示的位置
                    popup.isShowing();

                    popup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progress) {
                            timeView.setText(progress + "分钟");
                            // 保存保持登录时限设置
                            app.spUtils.putString("ProgressTimeGP_progress", progress);
                            app.ProgressTimeGP = progress;
                        }
                    });
                }
                break;
            // Only caller 2 gets an explicit RESULT_CANCELED before the screen closes.
            case R.id.tv_back:
                cancelResult();
                finish();
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user: // 用户列表
                // The account list is opened with request code 2; a result code 577 carrying
                // "account_gp_zjzh" fills the account field in onActivityResult.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                this.startActivityForResult(intent, 2);
                break;

            case R.id.iv_authCode:// 验证码图片
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // Each chooser opens only when there is more than one option to pick from.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) return;
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear: // 清空账户号码
                accountEdit.setText("");
                break;
        }
    }

    private void showAccountTypeDialog(final SparseArray<LoginOption> accountTypes) {
        // Preselects the entry whose code matches the current accountType, defaulting to the
        // first. The choice is persisted under "account_type_gp" so loadLoginConfig picks it next
        // time, and code 7 switches the label.
        String[] items = new String[accountTypes.size()];
        int select = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) {
                select = i;
            }
            items[i] = accountTypes.get(i).label;
        }
        MultiChoiceDialog choiceDialog = new MultiChoiceDialog(this);
        choiceDialog.setItems(items, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int itemId) {
                app.spUtils.putInt("account_type_gp", accountTypes.get(itemId).code);
                accountType = accountTypes.get(itemId).code;
                if (accountTypes.get(itemId).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        choiceDialog.show();
    }

    private void showAuthTypeDialog(final SparseArray<LoginOption> authTypes) {
        // Same pattern for security methods, persisted under "auth_code_gp". Picking code 0 draws
        // a new captcha; any other code hides the image and clears the field for a typed
        // passphrase.
        String[] items = new String[authTypes.size()];
        int select = 0;
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).code == authType) {
                select = i;
            }
            items[i] = authTypes.get(i).label;
        }
        MultiChoiceDialog choiceDialog = new MultiChoiceDialog(this);
        choiceDialog.setItems(items, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int itemId) {
                app.spUtils.putInt("auth_code_gp", authTypes.get(itemId).code);
                authType = authTypes.get(itemId).code;
                if (authTypes.get(itemId).code == 0) {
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
                checkButton.setText(item);
            }
        });
        choiceDialog.show();
    }

    private void connectTradeServer(List<String> addrList) {
        // Clearing the guard lets a failure during this attempt show the error dialog again, even
        // when the attempt started from the server chooser.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        // initGpTradeNet builds the trade connection from the address list; a null result is
        // treated as having no address to connect to.
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A new connection uses connectDefault, while an open one goes straight to connectTrade;
        // in both cases a reply of message 100 with arg1 0 then triggers the login request.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    public void loginWithDeviceInfo(final String userAccount, final String userPassword, final int type) {
        // The device identifier is resolved through a callback; if resolving fails,
        // DeviceUtils.getDeviceId is used, so a login request is sent in both cases.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(userAccount, userPassword, type, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(userAccount, userPassword, type, DeviceUtils.getDeviceId());
            }
        });
    }

    private void sendLoginRequest(String account, String password, int accountType, String clientIp) {
        // The handler is registered again so the login reply reaches processMessage even if
        // another screen took over the connection's handler.
        app.mTradegpNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = accountType; // 账户类型
        request.clientType = 0; // 用户类型
        request.flag = 0; // 证书类型
        request.account = account; // 用户名
        request.password = password; // 用户密码

        request.phone = app.spUtils.getString("phone"); // 手机号
        request.deviceId = clientIp; // 上网IP
        request.macAddress = DeviceUtils.getMacAddress(this); // 上网MAC
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";// 客户端版本
        // Carries the branch code chosen in the spinner; it is whatever app.yybCode holds, even
        // when the branch row is hidden.
        request.fundAccount = app.yybCode;
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//设备信息;
        // Only security method 4 sends the typed code. Every other method, including the picture
        // captcha 0 that checkAuthCode verifies locally, sends an empty code.
        if (authType == 4) {
            request.authType = authType;
            request.authCode = authCodeEdit.getText().toString().trim();
        } else {
            request.authType = authType;
            request.authCode = ""; // 口令验证码
        }
        request.fileVersion = app.fileVersion; // 配置文件版本号
        app.mTradegpNet.sendLoginRequest(request);
        // A JSON copy of the request is kept in app.gpLoginInfo after it has been sent.
        app.gpLoginInfo = new Gson().toJson(request);
    }

    /**
     * 登录成功后操作
     */
    private void onLoginSuccess() {
        // Saves the account for prefilling, records it in history and starts the heartbeat on a
        // separate thread. It then routes by caller and, except in the mismatch case, saves time
        // and branch and closes.
        Logger.debug(TAG, "fromWhere:" + fromWhichPage);
        app.spUtils.putString("account_gp", account);
        app.isGpLogin = true;

        saveAccountHistory();

        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();

        // Callers 2 and 9 get RESULT_OK, caller 10 gets 988, 5 opens the lock screen, 14 opens the
        // trade screen on tab 1, and 18 forwards the original intent to the policy trade screen.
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
            Intent selectIntent = new Intent(this, TradeActivity.class);
            selectIntent.putExtra("trade_index", 1);
            startActivity(selectIntent);
        } else if (fromWhichPage == 18) {
            // For caller 18 the option and stock accounts must share an account id; otherwise the
            // session is closed, the login flag is cleared, and the method returns without saving
            // or finishing.
            if (!TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
                showToast("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.closeSession();
                return;
            }
            Intent qqExerciseIntent = getIntent();
            qqExerciseIntent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(qqExerciseIntent);
        }
        saveLoginTime(); // 保存登录时间记录
        saveBusinessCode(); // 保存营业部序号
        finish();
    }

    private void cancelResult() { // 取消登录
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
            return;
        }
    }

    private void saveAccountHistory() { // 记录用户名
        // History slots run from GP_Account0 to GP_AccountN, where N is COUNTGP. The first slot
        // holding this account is removed so it is not listed twice, then a new slot is appended.
        // For example, with COUNTGP 2 and the account in slot 1, slot 1 is removed, slot 3 is
        // written and 3 is persisted.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            GroupInfo oldInfo = AccountStore.load(gson, storageHelper, "GP_Account" + i);
            if (oldInfo != null) {
                String oldAccount = oldInfo.name;
                if (TextUtils.equals(oldAccount, this.account)) {
                    AccountStore.remove(storageHelper, "GP_Account" + i);
                    break;
                }
            }
        }
        addGpAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void addGpAccount() {
        // The counter is raised before saving, so each new entry gets a slot number never used
        // before; earlier slots emptied by removal are not reused.
        app.COUNTGP++;
        GroupInfo groupInfo = new GroupInfo();
        String accountValue = account;
        String passwordValue = "";
        groupInfo.name = accountValue;
        groupInfo.code = passwordValue;
        // An empty code is stored, along with one item per shareholder name from the login reply.
        for (AccountInfo.Shareholder item : app.gpAccountInfo.shareholders) {
            String code = item.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = code;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, storageHelper, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // 保存登录时间记录
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stored as text in the form yyyy-MM-dd HH:mm:ss under "login_time_gp".
        String currDate = dateFormat.format(new Date());
        Logger.info("当前时间：" + currDate);
        app.spUtils.putString("login_time_gp", currDate + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from any request except the account list (2) closes this screen. That covers
        // the phone verification (1) and risk check (101) screens, so backing out of either
        // abandons the login.
        if (resultCode == RESULT_CANCELED && requestCode != 2) {
            finish();
        } else if (resultCode == 577) {
            // Result code 577 comes with the chosen account under "account_gp_zjzh".
            accountEdit.setText(data.getStringExtra("account_gp_zjzh"));
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            // The risk check approved, so the login resumes where showRiskDialog stopped.
            proceedLogin();
        }
    }

    private void saveBusinessCode() {
        // 保存营业部序号
        if (yybEnabled == 1) {
            // Stored only when the branch row is in use; initYybSpinner reads it back through
            // getSavedBusinessIndex.
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    private int getSavedBusinessIndex() {
        // 获取保存的营业部序号
        String index = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(index)) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    private void refreshAuthCode() {// 刷新验证码
        // A new four-digit code is drawn for every refresh. Debug builds prefill it when the
        // picture captcha is active, while other builds clear the field so the old entry cannot be
        // reused.
        authCodeValue = sessionState.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(sessionState.createCaptcha(authCodeValue));
        sessionState.createCaptcha(authCodeValue).getBitmap().recycle();
        //debug模式下自动输入，初始验证码置空
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0)
                authCodeEdit.setText(authCodeValue);
        } else {
            authCodeEdit.setText("");
        }
    }

    private boolean checkAuthCode() {// 检查验证码是否输入正确
        // Only the picture captcha (authType 0) is checked here, and only when the captcha row is
        // enabled; every other case passes.
        if (authType != 0) {
            return true;
        }
        String authCodeInput = authCodeEdit.getText().toString().trim();

        //验证码登录
        if (authCodeMode == 1) {
            // The typed text is trimmed and compared exactly; for a shown code of 4821, typing "
            // 4821 " passes, while a wrong code draws a new one so the next try needs fresh
            // digits.
            if (authCodeInput.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCodeValue.equals(authCodeInput)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                //结果在 grantResults 数组中
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //获取权限，则获取IMEI,IMSI号
                    app.IMEI = DeviceUtils.getImei(activity);
                    // Whether or not the permission is granted, the login goes ahead; a refusal
                    // sends fixed placeholder strings instead of the device numbers.
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addressList);
                }
                break;
        }
    }

    /**
     * Feeds the branch spinner from the depAccounts array; each row shows only the name before the
     * comma, and getItem returns the position itself.
     */
    private class DepAccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depAccounts == null ? 0 : depAccounts.length;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup group) {
            ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated once and reused, with the holder saving the lookup of the text
                // view on each redraw.
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, group, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String[] split = depAccounts[pos].split(",");
            holder.textView.setText("" + split[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    public void initBrokerInfo() {
        // Broker selection on this screen is active only when the login configuration's qsdm is 0;
        // every other value, including a missing key read as -1, leaves it untouched.
        int qsdm = iniConfig.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }

        int savedCode = app.spUtils.getInt("brokers_code");
        // A nonzero saved code means a broker was chosen before, so its name and code are restored
        // from preferences and applied.
        if (savedCode != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The account row opens broker selection only while no broker is set or the trade login
        // flag is off.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private OnClickListener brokerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the account row uses this listener; it opens the broker list screen.
            switch (v.getId()) {
                case R.id.rl_account: // 选择券商
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        // Runs on the main thread; an event without broker info is ignored. Otherwise the broker
        // is applied, then saved under the keys that initBrokerInfo reads.
        PairBean info = event.getInfo();
        if (info == null) return;
        applyBroker(info);

        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }


    private void applyBroker(PairBean brokers) {
        brokerNameView.setText(brokers.name);
        app.mBrokersInfo = brokers;

        //动态查询图标
        String icon_name = "appicon_" + brokers.code;
        // The icon resource is looked up by the name "appicon_" plus the broker code;
        // getIdentifier returns 0 when it is missing, and the generic login icon is used instead.
        int imgId = getResources().getIdentifier(icon_name, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) imgId = R.mipmap.login_icon;
        brokerIconView.setImageResource(imgId);

        // Addresses are merged from the saved "addr_list" text and the bundled brokers.cfg into a
        // set, which removes duplicates but not their order.
        Set<String> serverAddrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters bounds the loop over keys addr1, addr2 and so on, and
            // the loop stops at the first missing key. Entries must contain the broker name; those
            // also marked as options trading are skipped, and each kept entry is cut at its first
            // "|".
            int num = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= num; i++) {
                String serverAddrMinuteMin = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddrMinuteMin)) break;
                if (serverAddrMinuteMin.contains(brokers.name)) {
                    if (serverAddrMinuteMin.contains("期权")) continue;
                    Logger.debug(TAG, "serveraddr:" + serverAddrMinuteMin);
                    serverAddrMinuteMin = serverAddrMinuteMin.split("\\|")[0];
                    serverAddrSet.add(serverAddrMinuteMin);
                }
            }
        }


        //读取本地配置文件的服务器配置
        IniFile config = new IniFile();
        config.parse(config.readText(context, "brokers.cfg"));
        String addrList = config.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int num = countOccurrences(addrList, "|");
        for (int i = 1; i <= num; i++) {
            String serverAddrMinuteMin = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serverAddrMinuteMin)) break;
            if (serverAddrMinuteMin.contains(brokers.name)) {
                if (serverAddrMinuteMin.contains("期权")) continue;
                Logger.debug(TAG, "localaddr:" + serverAddrMinuteMin);
                serverAddrMinuteMin = serverAddrMinuteMin.split("\\|")[0];

                serverAddrSet.add(serverAddrMinuteMin);
            }
        }

        List<String> addrArr = new ArrayList<>();
        addrArr.addAll(serverAddrSet);
        for (String f : addrArr) {
            Logger.debug(TAG, "Final addr--->" + f);
        }
        // The merged list is saved under "addr_trade_gp", where initLogic and the server chooser
        // read it.
        app.spUtils.putList(addrArr, "addr_trade_gp");
        addressList = filterAddresses(addrArr, app.spUtils.getString("select_addr_trade_gp"));

        //重新加载交易配置文件
        Logger.debug(TAG, "读取配置文件:trade_server" + brokers.code + ".ini");
        // The configuration is reset and re-read so the account types, security methods and branch
        // row match the new broker.
        app.resetConfigurationFile();
        tradeConfig = this.app.getTradeCfg();
        loadLoginConfig();
    }

    private int countOccurrences(String str, String fms) {
        // The -2 start lets the first search begin at index 0, and each later search starts one
        // past the previous match. For "a|b|c" it finds positions 1 and 3 and returns 2; an empty
        // string returns 0.
        int idx = -2, num = 0;
        while (idx != -1) {
            if (idx == -2) idx = -1;
            idx++;
            idx = str.indexOf(fms, idx);
            if (idx != -1) num++;
        }
        return num;
    }

    private void showConnectErrorDialog(String msg) {
        // Does nothing while the server chooser is open. An older dialog still on screen is closed
        // before a new one is built. OK opens the chooser and cancel just closes it; an exception
        // while showing is logged.
        if (addressDialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示",
                    msg,
                    null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception exception) {
            Logger.info(TAG + "--->DialogShow:" + exception.toString());
        }
    }

    private void showAddressDialog() {
        // Each line in the chooser is the second "|"-separated field of a stored address, with the
        // connected address preselected and marked. An empty or missing list shows nothing and
        // leaves the guard off.
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        final String currAddr = app.mConnectAddress.gpAddress;

        if (addresses == null || addresses.size() < 1) return;

        List<String> addrList = new ArrayList<>();
        int pos = 0;
        for (int i = 0; i < addresses.size(); i++) {
            String name = QuoteUtils.getField(addresses.get(i), 2, '|');
            if (TextUtils.equals(addresses.get(i), currAddr)) {
                pos = i;
                name += " (当前连接服务器)";
            }
            addrList.add(name);
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrList, pos, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int index) {
                // Only the chosen address is handed to connectTradeServer, so that attempt does
                // not fall back to other servers.
                List<String> addressList = new ArrayList<>();
                addressList.add(addresses.get(index)); // 选中的地址
                Logger.debug("address==选择==>" + addressList.get(0));
                connectTradeServer(addressList);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    private List<String> filterAddresses(List<String> items, String addr) {
        // Returns a one-element list holding the first entry that contains the saved server text;
        // with no saved text or no match it returns the original list. For example, a saved server
        // found only in the second of three entries yields just that entry.
        List<String> addrList = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)) {
            for (String i : items) {
                if (i.contains(addr)) {
                    addrList.add(i);
                    break;
                }
            }
        }

        if (addrList.size() == 0) return items;
        return addrList;
    }

    /**
     * One entry parsed from the login configuration: label is shown in the chooser, and code is
     * what gets saved and compared.
     */
    private class LoginOption {
        public String label = "";
        public int code;
        public int option;
    }


    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear control only while the account field holds text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };
}
