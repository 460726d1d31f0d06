/*
 * Drives the option-trade login screen, from building the account-type and security-mode choices
 * to sending the login request and routing the caller once login succeeds. The broker's trade
 * config and a local address list feed the account-type and security-mode choices and the
 * candidate server addresses. The login button checks the inputs, gets the phone-state permission
 * and opens a connection through app.mTradeqqNet. The server answers as handler messages to
 * processMessage, which sends the login request once connected and then runs a chain of notice,
 * risk, agreement and password-change dialogs before enterTrade. The fields account, password,
 * authType, accountType and authInput are set from the UI and read later by the asynchronous
 * handler and dialog callbacks. initView must bind the views before initLogic, initBrokerInfo and
 * loadTradeConfig use them.
 */
package com.sellalia.ui.xinan.login;

import android.Manifest;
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
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.ui.xinan.sdx.XiNanAgreementSignActivity;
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
 * Acts as the click listener for each view registered in initListeners and initBrokerInfo,
 * dispatching on the view id in onClick.
 */
public class XiNanLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = LoginForQQActivity.class.getSimpleName();
    /**
     * SpUtils instance obtained in initView and passed to AccountStore to load, save and remove
     * the saved account records kept under keys QQ_Account0, QQ_Account1 and so on.
     */
    public SpUtils accountStore;
    protected QlMobileApp mobileApp;
    private TextView titleView;
    private TextView backView;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteView;
    private TextView brokerView;
    private ImageView brokerIcon;
    private String account;
    private String password;
    /**
     * Read from the from_which_page extra, -1 when absent; finishLogin and onBackResult branch on
     * it, and a value of 3 also stops the last used account from being prefilled.
     */
    private int fromPage = -1;
    /**
     * Read from the LoginAuthCode/authcode ini entry; only a value of 1 shows the captcha row and
     * makes checkAuthCode compare the input.
     */
    private int authCodeMode = -1;
    private LoginSeekBarPopup popupWindow;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    /**
     * The four-digit text currently drawn in authCodeImage; checkAuthCode compares the trimmed
     * input against it.
     */
    private String captchaText;
    private Button checkButton;
    /**
     * Code of the selected account type, as parsed by loadTradeConfig; code 7 is labelled as 客户号
     * and any other code as 资金账号.
     */
    private int accountType;
    /**
     * Code of the selected security mode: 0 means the local image captcha and 4 sends the typed
     * token with the login request; processMessage can force it to 1 before retrying.
     */
    private int authType;
    /**
     * Text that goes into basicInfo.authCode: the security input read when the connection
     * succeeds, or the new password set by modfiyPwd.
     */
    private String authInput;
    private TextView clearView;
    /**
     * Addresses handed to connectTradeServer, narrowed by filterByKeyword to the stored preferred
     * server when one matches.
     */
    private List<String> tradeAddrs;
    private DialogUtils errorDialog;
    /**
     * True while the server chooser is open; showErrorDialog returns at once while it is set, and
     * connectTradeServer clears it.
     */
    private boolean addrDialogShowing;
    public Gson gson = new Gson();
    /**
     * 券商配置文件ini
     */
    private IniFile tradeCfg = null;
    private CaptchaGenerator captchaHelper = new CaptchaGenerator();
    /**
     * Keys run 0..n-1 in config order, so get(i) is used like a list index in the dialog loops.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    /**
     * Same layout as accountTypes, holding the security modes.
     */
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();
    private List<ServerInfo> qqAccounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE covers the whole window, so screenshots are blocked for the entire login
        // screen whenever the config asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            //防止截屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no stored phone number, the phone check runs first under
        // request code 1; if it comes back cancelled, onActivityResult closes this screen as well.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent sendIntent = new Intent(this, AuthCodeActivity.class);
                sendIntent.putExtra("from_which_page", 9);
                startActivityForResult(sendIntent, 1);
            }
        }
        // The layout is set here, before initView looks up the views.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {//连接成功，发送登录请求
                    // Inputs are read again when the connection is reported, so the request
                    // carries the text present at that moment rather than at click time.
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authInput = authCodeEdit.getText().toString().trim();
                    loginWithDeviceInfo(account, password, accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    dismissLoading();
                    // Stores the choices and credentials used for this login in the shared account
                    // info, with authCode taken from authInput.
                    app.qqAccountInfo.basicInfo.authType = authType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authInput;
                    app.spUtils.putString("ACCOUNT" + account, "");

                    // With the option enabled, a non-empty notice is shown first and its button
                    // leads to showRiskDialog; an empty notice goes straight to it, and with the
                    // option off login ends in enterTrade.
                    if (mobileApp.mConfigInfo.isQqSdxEnabled()) {
                        String tzgg = mobileApp.qqAccountInfo.basicInfo.noticeContent;
                        if (!TextUtils.isEmpty(tzgg)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", tzgg);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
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
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {//修改认证口令成功
                    // Reached after sendPwdModify; authInput already holds the new password set in
                    // modfiyPwd, and this path ends login directly without going back through
                    // enterTrade.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authInput;
                    app.isTradeLogin = true;
                    finishLogin();
                    saveLoginTime();
                    finish();
                }
                break;
            case 106:
                app.isTradeLogin = false;
                // arg1 1 opens the error dialog that offers another server; any other failure with
                // a text shows it as a toast, and in every case a new captcha is drawn so a retry
                // needs a fresh code.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                }else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshCaptcha();
                break;
            case 102:
                // Server errors are ignored while the base class flag isSubHandError is set, but
                // the captcha is still refreshed.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorMsg = (String) msg.obj;
                    // When the qsdm value is 34 and the error reports a machine-bound account,
                    // login is resent with authType 1; the early return keeps the loading view and
                    // skips the captcha refresh.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        loginWithDeviceInfo(account, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                        // A connection failure returns before refreshCaptcha; other texts are
                        // shown only when no error dialog is open, so messages do not stack on it.
                        if (errorMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else if ((errorDialog == null) || !errorDialog.isShowing()) {
                            showMessage((String) msg.obj);
                        }
                    }
                }
                refreshCaptcha();
                break;
            case 204:
                dismissLoading();
                // Picks between the server error dialog, which offers another address, and a
                // network toast, depending on whether any network is available.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * Shows the risk notice whose buttons come from basicInfo.riskButtons; value 6 leads to the
     * agreement, 2 to enterTrade, 3 or 4 to the risk check screen, and any other value only closes
     * the dialog, leaving the login screen open.
     */
    private void showRiskDialog() {
        String fxgg = mobileApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(fxgg)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", fxgg);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if ("6".equals(item.value)) {
                        showAgreementDialog();
                    } else if ("2".equals(item.value)) {
                        enterTrade();
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {
                        try {
                            Intent intent = new Intent(XiNanLoginForQQActivity.this, RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("from_where", 1);
                            bundle.putString("title_name", item.text);
                            intent.putExtras(bundle);
                            // Request code 100 is shared with the agreement screen: RESULT_OK
                            // resumes with enterTrade and RESULT_CANCELED closes this screen in
                            // onActivityResult.
                            startActivityForResult(intent, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    private void showAgreementDialog() {
        // 协议
        String jyp = mobileApp.qqAccountInfo.basicInfo.agreementContent;
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", jyp);
        // The button string gives value 0 for confirm and 1 for cancel, which is what the listener
        // below matches on item.value.
        bundle.putString("dialog_button", "0,确定|1,取消|");
        SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                dialog.dismiss();
                String value = item.value;
                if ("0".equals(value)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("from_where", 1);
                    bundle.putString("title_name", "协议签署");
                    Intent intent = new Intent(XiNanLoginForQQActivity.this, XiNanAgreementSignActivity.class);
                    intent.putExtras(bundle);
                    // Signing continues under request code 100, so a successful result brings the
                    // flow back to enterTrade.
                    startActivityForResult(intent, 100);
                } else if ("1".equals(value)) {// 取消
                    enterTrade();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    private void enterTrade() {
        // When the server flags the default password, login is held until the change succeeds;
        // that success arrives as message 100 with arg1 25 and finishes the login there.
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) {//修改默认密码
            showModifyPwdDialog();
            return;
        }
        mobileApp.isTradeLogin = true;
        // finishLogin sets the result or starts the next screen before finish closes this one, so
        // the order matters.
        finishLogin();
        saveLoginTime();
        finish();
    }

    private void showModifyPwdDialog() {
        // The inflated view is kept final so the confirm callback can read its three fields in
        // modfiyPwd.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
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

    public void modfiyPwd(View view) {
        EditText et_old_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_new_pwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirm_pwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        // Validates in order old, new and confirm, all trimmed; the first empty field or a
        // mismatch shows a toast and nothing is sent.
        String old_pwd = et_old_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(old_pwd)) {
            showToast("请输入原密码");
            return;
        }
        String new_pwd = et_new_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(new_pwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirm_pwd = et_confirm_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirm_pwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(new_pwd, confirm_pwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // authInput is set before sending so the success message (arg1 25) records the new
        // password as basicInfo.authCode.
        authInput = new_pwd;
        sendPwdModify(old_pwd, new_pwd, 4);
    }

    /**
     * 修改密码
     *
     * @param oldPwd
     * @param newPwd
     */
    private void sendPwdModify(String oldPwd, String newPwd, int type) {
        // The handler is rebound so the reply reaches processMessage; the current trade password
        // goes in password, the old and new values travel in name and value, and kind carries the
        // change type (4 from modfiyPwd).
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = type;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    protected void initView() {
        // Both values are read before initLogic needs them: fromPage for the account prefill and
        // authCodeMode for the captcha row.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        brokerView = (TextView) findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) findViewById(R.id.iv_qsicon);
        userEdit = (EditText) findViewById(R.id.et_user);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        accountTypeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        loginQqLayout = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        minuteView = (TextView) findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearView = (TextView) findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(this);
        // Number of saved account records, used as the upper bound when saveAccount scans the
        // QQ_Account keys.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) findViewById(R.id.bt_check);
        // The watcher shows the clear button only while the account field has text.
        userEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may reload the addresses and the trade config through showBrokerInfo,
        // which itself calls loadTradeConfig; the account-type and security lists are therefore
        // parsed again on the next line.
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // Account prefill order: the account_qq_zjzh extra, then blank when opened from page 3,
        // otherwise the last account saved by finishLogin.
        String login_qq_account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(login_qq_account)) {
            if (fromPage == 3) {
                login_qq_account = "";
            } else {
                login_qq_account = app.spUtils.getString("account_qq");
            }
        }
        userEdit.setText(login_qq_account);
        userEdit.setSelection(userEdit.getText().toString().trim().length());
        // The saved session length is a string of minutes; when none is saved, the app-wide
        // default ProgressTimeQQ is shown unchanged.
        String progressTimeProgress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTimeProgress)) {
            minuteView.setText(progressTimeProgress + "分钟");
            app.ProgressTimeQQ = progressTimeProgress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Recomputed from the stored list, which showBrokerInfo may just have rewritten, keeping
        // only the entry containing the saved preferred server when one matches.
        tradeAddrs = filterByKeyword(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Sets up the security input from the parsed modes; with no modes nothing changes and authType
     * keeps its previous value.
     */
    private void refreshAuthCodeType() {
        if (authTypes.size() > 0) {
            // The saved choice wins; -1 means nothing is saved, and the first configured mode is
            // then used.
            int authTypeData = app.spUtils.getInt("auth_code_qq", -1);
            if (authTypeData == -1) {
                authTypeData = authTypes.get(0).code;
            }
            // With a single mode the chooser button is shown only for a token mode and the widgets
            // follow that mode's code; with several modes the button shows the label of the
            // selected code.
            if (authTypes.size() == 1) {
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
            } else {
                // Example: modes with codes 0 and 4 and a saved 4 give the button the label of
                // mode 4, a hidden captcha image, a numeric password input and authType 4.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == authTypeData) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (authTypeData == 0) {// 验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {// 口令
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authType = authTypeData;
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    private void saveLoginTime() {
        String loginTime = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        loginTime = simpleDateFormat.format(new Date());
        Logger.info("当前时间：" + loginTime);
        app.spUtils.putString("login_time_qq", "" + loginTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Checks run in order: account, password, captcha, then the phone-state
                // permission; any failure returns before a connection is attempted.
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
                if (!checkAuthCode()) {
                    return;
                }
                // Without the permission, request code 122 is used and onRequestPermissionsResult
                // connects either way, with placeholder identifiers when it is denied.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                    return;
                } else {
                    Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddrs);
                }
                break;
            case R.id.layout_loginqq_on:
                // The chosen minutes are stored both in preferences and in app.ProgressTimeQQ, so
                // initLogic shows them next time.
                popupWindow = new LoginSeekBarPopup(XiNanLoginForQQActivity.this, 0);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);//这里是弹窗的动画
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String timeData) {
                            minuteView.setText(timeData + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", timeData);
                            app.ProgressTimeQQ = timeData;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // The cancel result is set before finish so a caller that opened this screen from
                // page 2 or 9 receives it.
                onBackResult();
                finish();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);//进入账户管理页面
                intent.putExtra("from_which_page_account", 13);
                // Request code 0 is excluded from the cancel-closes-screen rule in
                // onActivityResult; a 577 result supplies the chosen account.
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            case R.id.iv_accType:
                Logger.debug(LOG_TAG, "点击选择账号类型" + accountTypes.size());
                // With zero or one account type there is nothing to choose, so the click is
                // ignored; bt_check follows the same rule for security modes.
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
                userEdit.setText("");
                break;
            default:
                break;
        }
    }

    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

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

    /**
     * 账号类型或安全方式的选项
     */
    private class AccountTypeItem {
        public String label = "";
        /**
         * For account types code is field 2 and extra field 3 of a comma-separated config entry;
         * for security modes the two are swapped and code is field 3, with fields numbered as
         * QuoteUtils counts them.
         */
        public int code;
        public int extra;
    }

    private void loadTradeConfig() {
        // The config is fetched only when none is held yet; showBrokerInfo assigns a freshly reset
        // one before calling this again.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String szAccountTypes = tradeCfg.getString("login", "账号类型", "");
        String szAuthCodes = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(LOG_TAG, "账号类型:" + szAccountTypes);
        Logger.debug(LOG_TAG, "安全方式:" + szAuthCodes);
        //解析账号类型
        String[] types = szAccountTypes.split("\\|");
        // Both lists are cleared first because this method runs again after each broker change,
        // and stale entries would otherwise remain.
        authTypes.clear();
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(types[i], 1, ',');
                item.code = QuoteUtils.getIntField(types[i], 2, ',');
                item.extra = QuoteUtils.getIntField(types[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // The saved account type wins; without one, the first configured code is used.
        int old_account_type = app.spUtils.getInt("account_type_qq",-1);
        if (old_account_type == -1) {
            old_account_type = accountTypes.get(0).code;
        }
        if(old_account_type ==7){
            accountTypeView.setText("账户类型(客户号)");
        }else{
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = old_account_type;
        //解析安全方式
        types = szAuthCodes.split("\\|");
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(types[i], 1, ',');
                item.code = QuoteUtils.getIntField(types[i], 3, ',');
                item.extra = QuoteUtils.getIntField(types[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Runs after authTypes is rebuilt so the security widgets match the current broker's
        // modes.
        refreshAuthCodeType();
    }

    private void showAccountTypeDialog(SparseArray<AccountTypeItem> accountTypes) {
        // Preselects the entry whose code equals the current accountType, or entry 0 when none
        // match; the chosen code is saved under account_type_qq.
        int select = 0;
        String[] items = new String[accountTypes.size()];
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) {
                select = i;
            }
            items[i] = accountTypes.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int which) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(which).code);
                accountType = accountTypes.get(which).code;
                if(accountTypes.get(which).code ==7){
                    accountTypeView.setText("账户类型(客户号)");
                }else{
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showAuthTypeDialog(SparseArray<AccountTypeItem> authTypes) {
        int select = 0;
        String[] items = new String[authTypes.size()];
        for (int i = 0; i < authTypes.size(); i++) {
            // Preselects the entry matching authType; choosing mode 0 draws a new captcha, and any
            // other mode clears the input for the token.
            if (authTypes.get(i).code == authType) {
                select = i;
            }
            items[i] = authTypes.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int which) {
                app.spUtils.putInt("auth_code_qq", authTypes.get(which).code);
                authType = authTypes.get(which).code;
                if (authTypes.get(which).code == 0) {// 验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {// 口令
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(choice);
            }
        });
        dialog.show();
    }

    private void connectTradeServer(List<String> addrs) {
        // Clearing the flag lets failures of this attempt open the error dialog again.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // initQqTradeNet builds the connection from the given addresses; a null connection
        // afterwards means there was no usable address.
        app.initQqTradeNet(addrs);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // The handler is bound before connecting so the result reaches processMessage, where arg1
        // 0 of message 100 triggers loginWithDeviceInfo; an already open connection instead calls
        // loginTrade directly.
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(LOG_TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }

    }

    // 先取磁盘标识，取不到时使用默认标识，再发送登录请求
    public void loginWithDeviceInfo(String account, String password, int type) {
        // Resolution is asynchronous: this method returns at once, and the request is sent from
        // whichever callback AddressResolver invokes, using the arguments captured here.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String diskId) {
                sendLoginRequest(account, password, type, diskId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, type, DeviceUtils.getDeviceId());
            }
        });
    }

    private void sendLoginRequest(String account, String password, int type, String authId) {
        Logger.debug(LOG_TAG, "IMEI:" + app.IMEI);
        // Rebinds the handler so the login reply lands in processMessage as message 100 or 102.
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = type;//账户类型
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = authId;
        loginRequest.macAddress = DeviceUtils.getDeviceId(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = android.os.Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the typed token; other modes send an empty authCode, since the image
        // captcha was already checked locally by checkAuthCode.
        if (authType == 4) {// 口令
            loginRequest.authType = authType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {// 验证码
            loginRequest.authType = authType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(loginRequest);//发送登录请求
        // The serialized request is kept in app.qqLoginInfo after it is sent.
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }


    private void finishLogin() {
        // The heartbeat is started on a new thread, so this method does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
            }
        }).start();
        // Records the last account for the prefill in initLogic and adds it to the saved account
        // list.
        app.spUtils.putString("account_qq", account);
        saveAccount();
        // Routing by caller: 2 and 9 return RESULT_OK, 12 returns 986 and 15 returns 985, while 7,
        // 5, 8, 6 and 13 open a screen; 19 and 10 forward this screen's own intent and extras to a
        // new class, and any other value only leaves the caller to finish.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {//历史委托
            startActivity(new Intent(XiNanLoginForQQActivity.this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(XiNanLoginForQQActivity.this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(XiNanLoginForQQActivity.this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(XiNanLoginForQQActivity.this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {//期权交易页交易登录
            // Example: fromPage 13 opens TradeActivity with trade_index 0.
            Intent intent = new Intent(XiNanLoginForQQActivity.this, TradeActivity.class);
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
        }
    }

    private void onBackResult() {
        // Only callers from pages 2 and 9 get an explicit cancel result; other callers receive
        // whatever result is already set.
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    private void saveAccount() {
        // Scans keys QQ_Account0 up to QQ_Account<COUNTQQ>, skips empty slots and removes the
        // first record with the same name, so the account appears only once after the new record
        // is added.
        for (int i = 0; i < (app.COUNTQQ + 1); i++) {
            if (AccountStore.load(gson, accountStore, "QQ_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.load(gson, accountStore, "QQ_Account" + i).name, account)) {
                AccountStore.remove(accountStore, "QQ_Account" + i);
                break;
            }
        }
        // Example: with COUNTQQ 3 and the account found in QQ_Account2, slot 2 is removed, the new
        // record goes to QQ_Account4 and 4 is stored; slots are not compacted, so the count grows
        // by one on each login.
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void addAccountRecord() {
        // The count is raised before saving, so the new record goes in the next unused slot
        // number.
        app.COUNTQQ += 1;
        GroupInfo model = new GroupInfo();
        String name = account;
        // The record's code is left empty, so only the account name and shareholder names are
        // stored.
        String pwd = "";
        model.name = name;
        model.code = pwd;
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String value = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = value;
            model.items.add(item);
        }
        AccountStore.save(model, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    //接受账户选择界面返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result except request 0 closes this screen, which covers the SMS check (1)
        // and the risk or agreement screens (100).
        if (resultCode == RESULT_CANCELED && requestCode != 0) {
            finish();
        } else if (resultCode == 577) {
            userEdit.setText(data.getStringExtra("account_qq_zjzh"));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            enterTrade();
        }
    }

    /**
     * 选择券商
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only rl_account is handled; initBrokerInfo attaches this listener only when no
            // broker is set or isGpLogin is false.
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * 图形验证码
     */
    private void refreshCaptcha() {
        // Each refresh draws four new random digits, so a previous code stops matching.
        captchaText = captchaHelper.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaHelper.createCaptcha(captchaText));
        captchaHelper.createCaptcha(captchaText).getBitmap().recycle();
        // In debug builds the captcha is prefilled when the mode is 0; in other builds the input
        // is cleared, so a stale entry never carries over.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(captchaText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 检测图形验证码是否正确
     *
     * @return
     */
    private boolean checkAuthCode() {
        // Only mode 0 with authCodeMode 1 is checked; every other combination passes and is left
        // to the server.
        if (authType != 0) {
            return true;
        }
        String userInput = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        } else {
            // The match is exact after trimming; for example, a code of 0427 typed as 427 fails
            // and draws a new captcha.
            if (userInput.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!captchaText.equals(userInput)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both branches connect; a denied permission sends placeholder identifiers in
                // place of IMEI and IMSI.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddrs);
                }
                break;
        }
    }

    /**
     * 券商例表
     */
    public void initBrokerInfo() {
        // 重设券商例表
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            // Runs only when the login/qsdm ini value is exactly 0; a missing key reads as -1 and
            // also returns here.
            return;
        }
        // A stored code of 0 means no broker has been chosen; otherwise the saved pair is rebuilt
        // and showBrokerInfo reloads the addresses and config for it.
        if (app.spUtils.getInt("brokers_code") == 0) {// 默认
            brokerView.setText("请选择券商");
        } else {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays selectable when no broker is set or isGpLogin is false.
        if ((app.mBrokersInfo == null) || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean pairBean = bean.getInfo();
        if (pairBean == null) {
            return;
        }
        showBrokerInfo(pairBean);
        app.spUtils.putInt("brokers_code", pairBean.code);
        app.spUtils.putString("brokers_name", pairBean.name);
    }

    private void showBrokerInfo(PairBean pairBean) {
        brokerView.setText(pairBean.name);
        app.mBrokersInfo = pairBean;
        String brokerIconName = "appicon_" + pairBean.code;
        // The icon is looked up by the name appicon_ plus the broker code; getIdentifier returns 0
        // when no such mipmap exists, and the default login icon is used instead.
        int imgId = getResources().getIdentifier(brokerIconName, "mipmap", context.getPackageName());
        Logger.debug(LOG_TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        List addrs = new ArrayList();
        // A HashSet drops addresses found in both sources, so the final list has no duplicates but
        // no fixed order.
        Set<String> addr_trade = new HashSet<>();

        /** 从注册消息中读取服务器地址*/
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(LOG_TAG, "serverAddrList=" + serverAddrList);
            // Entries are keyed addr1, addr2 and so on, with the count of '|' used as the upper
            // bound; the loop stops at the first empty key.
            int count = countSubstring(serverAddrList, "|");
            String naddr;
            for (int ii = 1; ii <= count; ii = ii + 1) {
                naddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + ii, '=', ',');
                if (TextUtils.isEmpty(naddr)) {
                    break;
                }
                // Keeps entries that mention the broker name and do not contain 股票, storing only
                // the text before the first '|'.
                if (naddr.indexOf(pairBean.name) != -1 && naddr.indexOf("股票") == -1) {
                    Logger.debug(LOG_TAG, "serveraddr:" + naddr);
                    addr_trade.add(naddr.split("\\|")[0]);
                }
            }
        }

        /** 从本地配置文件brokers.cfg中读取服务器地址*/
        IniFile iniFile = new IniFile();
        // The second source is the bundled brokers.cfg asset, read the same way from its
        // addr_list/add entry.
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(LOG_TAG, "addrList=" + addrList);
        int count = countSubstring(addrList, "|");
        String naddr;
        for (int i = 1; i <= count; i = i + 1) {
            naddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(naddr)) {
                break;
            }
            if (naddr.indexOf(pairBean.name) != -1 && naddr.indexOf("股票") == -1) {
                Logger.debug(LOG_TAG, "localaddr:" + naddr);
                addr_trade.add(naddr.split("\\|")[0]);
            }
        }
        addrs.addAll(addr_trade);
        for (String key : (List<String>) addrs) {
            Logger.debug(LOG_TAG, "Final addr--->" + key);
        }
        // The merged list is stored for initLogic and showAddressChooser, then filtered to the
        // preferred server for the next connection.
        app.spUtils.putList(addrs, "addr_trade_qq");
        tradeAddrs = filterByKeyword(addrs, app.spUtils.getString("select_addr_trade_qq"));

        // The config is reset and fetched again before loadTradeConfig, which only fetches when
        // none is held, so the account and security options follow the newly chosen broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * 统计子串出现的次数
     *
     * @param str
     * @param substring
     * @return
     */
    private int countSubstring(String str, String substring) {
        // -2 marks the first pass and turns into a search from index 0; each later search starts
        // one past the previous match.
        int pos = -2, count = 0;
        while (pos != -1) {
            if (pos == -2) {
                pos = -1;
            }
            pos++;
            pos = str.indexOf(substring, pos);
            if (pos == -1) {
                break;
            }
            // Example: "a|b|c" with "|" finds indexes 1 and 3 and returns 2.
            count++;
        }
        return count;
    }

    /**
     * @param msg
     */
    private void showErrorDialog(String msg) {
        // Ignored while the server chooser is open; an open dialog is closed and replaced, and OK
        // opens the chooser.
        if (addrDialogShowing) return;
        try {
            if ((errorDialog != null) && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                /**
                 * 确认
                 */
                @Override
                public void onClickOk() {
                    showAddressChooser();
                    errorDialog.dismiss();
                }

                /**
                 * 取消
                 */
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception ex) {
            // Any exception while building or showing the dialog is only logged, and no dialog
            // appears.
            Logger.info(LOG_TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * 选择服务器并重新连接
     */
    private void showAddressChooser() {
        // Lists the stored addresses; the one equal to the current connection address is marked
        // and preselected.
        List addrs = app.spUtils.getList("addr_trade_qq");
        String curAddr = app.mConnectAddress.qqAddress;
        if ((addrs == null) || (addrs.size() < 1)) {
            return;
        }
        List<String> items = new ArrayList<>();
        int select = 0;
        int i = 0;
        for (Object item : addrs) {
            // The label is field 2 of the entry split on '|', as QuoteUtils.getField numbers
            // fields.
            String value = QuoteUtils.getField((String) item, 2, '|');
            if (TextUtils.equals((String) item, curAddr)) {
                value += " (当前连接服务器)";
                select = i;
            }
            items.add(value);
            i = i + 1;
        }
        // Set before showing so showErrorDialog stays quiet while the user chooses;
        // connectTradeServer clears it again.
        addrDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(items, select, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String choice, int which) {
                List selected = new ArrayList();
                selected.add(addrs.get(which));
                Logger.debug("address==选择==>" + selected.get(0));
                // Reconnects using only the chosen address.
                connectTradeServer(selected);
                addrDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * 过滤地址
     *
     * @param tradeAddrs
     * @return
     */
    private List<String> filterByKeyword(List<String> tradeAddrs, String address) {
        List<String> listFiltered = new ArrayList<>();
        // Returns a one-element list holding the first address that contains the keyword; for
        // ["a:1", "b:2"] and "b" the result is ["b:2"].
        if (!TextUtils.isEmpty(address)) {
            for (String addr : tradeAddrs) {
                if (addr.contains(address)) {
                    listFiltered.add(addr);
                    break;
                }
            }
        }
        // With an empty keyword or no match, the input list itself is returned unchanged.
        if (listFiltered.size() == 0) {
            return tradeAddrs;
        }
        return listFiltered;
    }

}
