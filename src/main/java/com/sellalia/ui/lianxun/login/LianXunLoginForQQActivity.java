/*
 * Runs a trade login screen whose account types and security modes come from the trade config and
 * whose account field is pre-filled from the intent or saved preferences. The Login button checks
 * the input, then calls connectTradeServer, which connects app.mTradeqqNet or logs in on it
 * directly; replies come back as Messages in processMessage. Those replies drive a chain: the
 * login request carrying a device id, then an optional account hint, risk and confirmation
 * dialogs, and finally enterTrade, which may first demand a password change. On success the
 * account, login time and history are written to shared preferences, a heartbeat starts on a
 * background thread, and fromPage decides the result or the next screen. Picking a broker
 * (EventBus onEvent) rebuilds the trade address list and reloads the config.
 */
package com.sellalia.ui.lianxun.login;

import android.Manifest;
import android.app.Activity;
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
import com.sellalia.common.bean.StringRecord;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleButtonDialogFragment;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 交易登录
 *
 */
public class LianXunLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag used for both Log and Logger output from this screen.
     */
    private static final String TAG = "LianXunLoginForQQActivity";

    /**
     * Set in initData from QlMobileApp.getInstance(); the dialog and request code reads login
     * details through it, while other methods use the inherited app field.
     */
    protected QlMobileApp mApp;
    /**
     * Read from the "from_which_page" extra in initView, with -1 when the extra is absent.
     * onLoginSuccess uses it to choose a result code or next screen, and handleBack uses it to
     * choose a cancel result; value 3 also leaves the account field empty in initLogic.
     */
    private int fromPage = -1;

    /**
     * Shared serializer that AccountStore uses to load and save the "QQ_Account" history entries.
     */
    public Gson gson = new Gson();
    /**
     * Assigned in initView through SpUtils.getInstance and used only as the store for login
     * history entries.
     */
    public SpUtils fileCache;

    /**
     * Loaded lazily by loadTradeConfig and replaced in updateBrokerInfo after a broker change, so
     * the next loadTradeConfig reads the new file.
     */
    private IniFile tradeCfg = null;

    /**
     * A new popup is built on every tap of qqOnLayout rather than reused.
     */
    private LoginSeekBarPopup mPopWin;      //选择分钟数的弹窗
    private TextView titleView;       //标题view
    private TextView backView;         //返回btn的按钮
    private EditText userEdit;         //输入用户名
    private EditText pwdEdit;          //输入用户密码
    private TextView accountTypeView;  //账户类型显示
    private Button loginButton;        //登录Btn
    private LinearLayout qqOnLayout;   //qq组件整个布局
    private TextView minuteView;       //显示分钟数
    private ImageView userIcon;        //选择输入账号图片箭头
    private EditText authCodeEdit;        //输入验证码Edit
    private ImageView authCodeIcon;       //验证码显示的图片
    private RelativeLayout authCodeLayout;//验证码显示的layout
    /**
     * Read from LoginAuthCode/authcode with a default of 0. Only the value 1 shows the captcha
     * layout and makes checkAuthCode compare the picture code.
     */
    private int authCodeSwitch = -1;  //验证码开关,1为开
    /**
     * Four random digits made by refreshAuthCode, which initLogic calls whenever authCodeSwitch is
     * 1, so the value is set before checkAuthCode compares against it.
     */
    private String authCodeValue;         //验证码显示图片上的值
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();//验证码生成器
    /**
     * Set by updateAuthCodeType, the mode dialog, or case 102 of processMessage (forced to 1).
     * sendLoginRequest sends it as authType and attaches the typed code only when it is 4.
     */
    private int authCodeType;             // 0-图形验证码 4-口令验证码
    /**
     * Keyed by position 0..n-1 so that get(i) works like a list index; rebuilt on every
     * loadTradeConfig call.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    /**
     * Same position-keyed layout as accountTypes, but filled from the security-mode setting.
     */
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();

    /**
     * Taken from the "account_type_qq" preference, or from the first config entry when no
     * preference exists, and sent as LoginRequest.accountType.
     */
    private int accountType;//账户类型，7为客户号
    /**
     * account and password are captured on the Login click and again in case 100; after a
     * successful login they are copied into qqAccountInfo.
     */
    private String account;
    private String password;
    /**
     * Read only in case 100, not on the click. After a successful change, modfiyPwd swaps it for
     * the new password so that case 25 stores the new value.
     */
    private String authCodeInput;
    private TextView clearButton;//清空账户输入框 btn
    /**
     * Taken from the first character of the second comma field of riskUrl; for example "a,2b"
     * gives "2". It falls back to "1" when that field is missing.
     */
    private String protocolIndex;

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher userTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    private Button checkButton;//验证码类型选择

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // When the config flag is on, FLAG_SECURE keeps this window's content out of screenshots
        // and off non-secure displays.
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone number saved, AuthCodeActivity opens first with
        // request code 1. A canceled result for that code makes onActivityResult close this
        // screen.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here instead of in the empty initLayout, so every later findViewById
        // depends on this call.
        setContentView(R.layout.ql_activity_login_qq);
        mApp = QlMobileApp.getInstance();


    }

    /**
     * The candidate addresses handed to connectTradeServer. They come from the "addr_trade_qq"
     * preference, narrowed by filterList to the saved selection when one matches.
     */
    private List<String> tradeAddrList;
    /**
     * The error dialog currently shown. Case 102 skips its own message while this dialog is up,
     * and showErrorDialog replaces it.
     */
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open, which makes showErrorDialog do nothing. It is cleared
     * when a server is picked and at the start of each connect.
     */
    private boolean addrSelecting;

    @Override
    public void processMessage(Message msg) {
        // The message codes are fixed numbers sent by the trade connection; arg1 picks the
        // sub-case within code 100.
        switch (msg.what) {
            case 100:
                // arg1 0 starts the login request. The fields are read again here because the
                // click handler does not capture authCodeInput.
                if (msg.arg1 == 0) {
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authCodeInput = authCodeEdit.getText().toString().trim();
                    loginWithDeviceInfo(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Accepted login: the credentials and modes are copied into basicInfo, because
                    // sendRiskConfirm, showConfirmDialog and sendModifyPwdRequest later read
                    // tradePassword and accountId from there.
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCodeInput;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // When qqSdxEnable is set, a non-empty accountHint is shown first and its
                    // button leads to showRiskDialog; otherwise the flow goes straight to
                    // enterTrade.
                    if (mApp.qqSdxEnable) {
                        String message = mApp.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(message)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", message);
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
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {
                    // Reply to the password change sent from modfiyPwd. authCodeInput already
                    // holds the new password, and the steps that follow match the success branch
                    // of enterTrade.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCodeInput;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    finish();
                }
                break;
            case 106:
                // Any 106 marks the trade session as logged out. arg1 1 offers the server picker
                // through showErrorDialog; other values show the String payload, if there is one,
                // as a toast.
                app.isTradeLogin = false;
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                // The captcha is renewed after every failure so that a code already typed cannot
                // be reused.
                refreshAuthCode();
                break;
            case 102:
                // isSubHandError is an inherited flag; while it is set, error text is ignored and
                // only the captcha is refreshed.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errorString = (String) msg.obj;
                    // With broker code 34 and this exact error text, the login is retried at once
                    // with authCodeType 1. The return leaves the loading indicator up and skips
                    // refreshAuthCode.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && errorString.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithDeviceInfo(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure reported as text gets the same dialog, with the server
                    // picker, as code 106 with arg1 1.
                    if (errorString.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // While an error dialog is showing, a second message is dropped so that
                    // prompts do not stack.
                    if (errorDialog != null && errorDialog.isShowing()) {
                        //不处理
                    } else {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                // Code 204 tells "device offline" apart from "server unreachable"; only the second
                // case offers the server picker.
                dismissLoading();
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
     * 发送协议请求
     *
     * @param r
     */
    private void sendAgreement(StringRecord r) {
        // The handler is rebound before each send so that the reply reaches this screen's
        // processMessage.
        mApp.mTradeqqNet.setHandler(handler);
        TradeRequests.sendRiskSign(mApp.mTradeqqNet, r);
    }

    /**
     * 显示风险提示
     */
    private void showRiskDialog() {
        // An empty riskInfo skips the dialog and goes to enterTrade. Otherwise riskButtons defines
        // the buttons, and each button's value picks the action below.
        String message = mApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(message)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", message);
            String buttonInfo = mApp.qqAccountInfo.basicInfo.riskButtons;
            bundle.putString("dialog_title", mApp.qqAccountInfo.basicInfo.riskTitle);
            bundle.putString("dialog_button", buttonInfo);
            Log.d(TAG, "mutualInfoClick: mutualInfo = " + buttonInfo);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    refreshAuthCode();
                    dialog.dismiss();
                    // Values 1 and 2 continue into trade, values 3 and 4 open riskUrl and stay on
                    // this screen, value 5 opens the agreement confirmation, and any other value
                    // only closes the dialog.
                    if ("1".equals(item.value) || "2".equals(item.value)) {
                        enterTrade();
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {
                        String urlStr = mApp.qqAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(urlStr)) {
                            // A URL with an http prefix opens through ACTION_VIEW; any other text
                            // is read as a comma list holding a protocol index for
                            // RiskCheckActivity.
                            if (urlStr.toLowerCase().startsWith("http") || urlStr.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(urlStr);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    // For "x,3y" the split gives "3y" and substring gives "3".
                                    // Fewer than two fields, or an empty second field, throws, and
                                    // the index becomes "1".
                                    protocolIndex = urlStr.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                } catch (Exception e) {
                                    protocolIndex = "1";
                                }
                                try {
                                    Intent intent = new Intent(LianXunLoginForQQActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    // Request code 1 is shared with the SMS screen: a canceled
                                    // result closes this screen, and result 273 shows the test
                                    // confirmation dialog.
                                    startActivityForResult(intent, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("5".equals(item.value)) {
                        showConfirmDialog(item.value);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    /**
     * 协议风险弹窗
     */
    private void showConfirmDialog(final String confimType) {
        Bundle bundle = new Bundle();
        // Both texts are joined; if the result is empty, the dialog is skipped and login goes on
        // directly.
        String content = mApp.qqAccountInfo.basicInfo.confirmText + mApp.qqAccountInfo.basicInfo.confirmTextExtra;
        if (TextUtils.isEmpty(content)) {
            enterTrade();    //直接登录
        } else {
            bundle.putString("dialog_title", getString(R.string.lianxun_txt_confirm_title));
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", "5,确认|");
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    // The agreement record and the risk confirmation are sent first. An exception,
                    // such as agreementContent being null when replace runs, is only printed, and
                    // the flow still goes on to enterTrade.
                    try {
                        StringRecord r = new StringRecord();
                        r.code = "y";
                        r.name = mApp.qqAccountInfo.basicInfo.agreementContent.replace("\r", "").replace("\n", "");
                        r.market = "1";
                        r.value = mApp.qqAccountInfo.basicInfo.accountId;
                        r.remark = mApp.qqAccountInfo.basicInfo.tradePassword;
                        sendAgreement(r);
                        sendRiskConfirm(confimType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshAuthCode();//更新验证码
                    dialog.dismiss();
                    enterTrade();
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        }
    }

    private void enterTrade() {
        // needModifyPwd "1" holds the user on this screen until the change reply (case 25)
        // completes the login; any other value completes it now.
        if ("1".equals(mApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mApp.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime();
            finish();
        }
    }

    /**
     * 修改密码提示用户修改
     */
    private void showModifyPwdDialog() {
        // The inflated view is kept final so the choice callback can read its three password
        // fields.
        final View v = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(v, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String value, int position) {
                modfiyPwd(v);
            }
        });
        dialog.show();
    }

    /**
     * Checks, in order, that old, new and confirmation are non-empty and that the last two match;
     * the first failure shows a toast and stops. Kind 4 is sent as the change type.
     */
    public void modfiyPwd(View v) {
        EditText etPwd = (EditText) v.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) v.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) v.findViewById(R.id.et_confirmPwd);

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
        // Stored ahead of the reply so that case 25 of processMessage can save the new password as
        // the auth code.
        authCodeInput = newPwd;
        sendModifyPwdRequest(pwd, newPwd, 4);
    }

    /**
     * 风险确认
     */
    private void sendRiskConfirm(String confimType) {
        mApp.mTradeqqNet.setHandler(handler);
        AccountRequest r = new AccountRequest();
        // The account id and trade password saved at login identify the user; market carries the
        // confirmation type, which is "5" when called from the risk dialog.
        r.code = mApp.qqAccountInfo.basicInfo.accountId;
        r.name = mApp.qqAccountInfo.basicInfo.tradePassword;
        r.market = confimType;
        mApp.mTradeqqNet.sendConfirmation(r);
    }

    /**
     * The old and new passwords go in name and value, and the account credentials come from
     * basicInfo set at login; the reply arrives as message 100 with arg1 25.
     */
    private void sendModifyPwdRequest(String pwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem r = new ParamItem();
        r.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        r.password = app.qqAccountInfo.basicInfo.tradePassword;
        r.name = pwd;
        r.value = newPwd;
        r.kind = type;
        app.mTradeqqNet.changePassword(r);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        // fromPage and authCodeSwitch are read before initLogic, which needs both.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        // brokerView and brokerIcon are bound here because initBrokerInfo, called from initLogic,
        // writes to them.
        brokerView = (TextView) findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) findViewById(R.id.iv_qsicon);
        userEdit = (EditText) findViewById(R.id.et_user);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        accountTypeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        qqOnLayout = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        minuteView = (TextView) findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) findViewById(R.id.tv_clear);
        //初始化存取类
        fileCache = SpUtils.getInstance(this);
        //读取存取的数量
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(userTextWatcher);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may reset the config and call loadTradeConfig itself; the call that
        // follows rebuilds the types from whatever config is now current.
        initBrokerInfo();
        loadTradeConfig();

        titleView.setText(R.string.ql_option_trade_login);
        // Account source precedence: the intent extra, then an empty field when opened with
        // fromPage 3, then the saved "account_qq".
        String accountVelue = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(accountVelue)) {
            if (fromPage == 3) {                     //登录页面（自己）,不需要默认赋值
                accountVelue = "";
            } else {
                accountVelue = app.spUtils.getString("account_qq");
            }
        }
        userEdit.setText(accountVelue);
        // Puts the cursor after the pre-filled text.
        userEdit.setSelection(userEdit.getText().toString().trim().length());
        // The saved session length, stored by the minute popup, takes precedence; if absent, the
        // app's current ProgressTimeQQ is shown instead.
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // Example: saved list ["a:1","b:2"] with selection "b" gives ["b:2"]; with no match, or no
        // selection, the whole list is kept.
        tradeAddrList = filterList(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * 動態更新驗證碼類型
     */
    private void updateAuthCodeType() {
        // Does nothing when no security modes are configured, which leaves authCodeType as it was.
        if (authCodeTypes.size() > 0) {
            // The saved choice "auth_code_qq" wins; if absent, the first configured mode's code is
            // used.
            int authCodeTypePre = app.spUtils.getInt("auth_code_qq", -1);
            if (authCodeTypePre == -1) {
                authCodeTypePre = authCodeTypes.get(0).code;
            }
            // With a single mode there is nothing to pick, so the mode button stays hidden for the
            // picture captcha; for any other mode it only shows that mode's label.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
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
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // With several modes, the button shows the label of the entry whose code matches
                // the preferred one; when none matches, the label stays as it was.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authCodeTypePre) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                // Code 0 is the picture captcha, using plain digits and a visible image; other
                // codes hide the image, mask the input and clear any typed text.
                if (authCodeTypePre == 0) {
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
            // This value then drives both checkAuthCode and the authType sent by sendLoginRequest.
            authCodeType = authCodeTypePre;
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        qqOnLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // iv_accType opens the account type dialog and bt_check opens the security mode dialog;
        // both do nothing when there is one choice or none.
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }


    private void saveLoginTime() {
        // Saves the time in "yyyy-MM-dd HH:mm:ss" form, in the default time zone, under
        // "login_time_qq".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = format.format(new Date());
        Logger.info("当前时间：" + currentDate);
        app.spUtils.putString("login_time_qq", "" + currentDate);
    }

    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
        if (id == R.id.btn_login_trade) {
            // Checks run in order: account, password, captcha, then the phone-state permission. A
            // missing permission defers the connect to onRequestPermissionsResult with request
            // code 122.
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
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                // IMEI and IMSI are kept on the app object so that sendLoginRequest can put them
                // into the login request.
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTradeServer(tradeAddrList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // The chosen minutes are written to "ProgressTimeQQ_progress" and to
            // app.ProgressTimeQQ, which initLogic reads back next time.
            mPopWin = new LoginSeekBarPopup(this, 0);
            mPopWin.setAnimationStyle(R.style.PopupAnimation);
            if (mPopWin.isShowing()) {
                mPopWin.dismiss();
            } else {
                mPopWin.showAtLocation(qqOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                mPopWin.isShowing();
                mPopWin.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {

                    @Override
                    public void onLoginConfirmed(String PopData) {
                        minuteView.setText(PopData + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", PopData);
                        app.ProgressTimeQQ = PopData;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            // handleBack sets a canceled result for callers 2 and 9 before the screen closes.
            handleBack();
            finish();
        } else if (id == R.id.iv_user) {
            // Result 577 from this screen carries the chosen account in "account_qq_zjzh";
            // onActivityResult puts it into the account field.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // One entry or none means nothing to choose, so the dialog is skipped.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {//驗證碼選擇
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            userEdit.setText("");
        }
    }

    private void loadTradeConfig() {
        // Fetched only once; updateBrokerInfo assigns a fresh config before calling this again.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Both settings are lists of entries joined by "|", each entry holding comma-separated
        // fields.
        String accountType = tradeCfg.getString("login", "账号类型", "");
        String authCodeMode = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accountType);
        Logger.debug(TAG, "安全方式:" + authCodeMode);

        // split always returns at least one element, so even an empty setting produces one entry,
        // read from empty text.
        String[] types = accountType.split("\\|");//账号类型
        accountTypes.clear();
        authCodeTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(types[i], 1, ',');//显示名称
                // Account entries take the code from field 2 and the mode from field 3; the
                // security entries below swap these two fields.
                item.code = QuoteUtils.getIntField(types[i], 2, ',');//对应服务器账户类型
                item.mode = QuoteUtils.getIntField(types[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // The saved choice wins; otherwise the first entry's code is used. Code 7 shows the
        // customer-number label and any other code the fund-account label.
        int accountTypePre = app.spUtils.getInt("account_type_qq", -1);
        if (accountTypePre == -1) {
            accountTypePre = accountTypes.get(0).code;
        }
        if (accountTypePre == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountTypePre;

        // The same array is reused for the security modes; authCodeTypes was cleared above so no
        // stale entries remain.
        types = authCodeMode.split("\\|");//安全认证方式
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(types[i], 1, ',');
                item.code = QuoteUtils.getIntField(types[i], 3, ',');
                item.mode = QuoteUtils.getIntField(types[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }

        // Runs after the mode list is rebuilt so that the input field and button match the new
        // config.
        updateAuthCodeType();
    }

    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> mShowDatas) {
        // Preselects the entry whose code equals the current accountType, or the first entry when
        // none matches.
        int checked = 0;
        String[] items = new String[mShowDatas.size()];
        for (int i = 0; i < mShowDatas.size(); i++) {
            if (mShowDatas.get(i).code == accountType)
                checked = i;
            items[i] = mShowDatas.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, checked, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                // The choice is saved so that the next loadTradeConfig keeps it over the first
                // config entry.
                app.spUtils.putInt("account_type_qq", mShowDatas.get(position).code);
                accountType = mShowDatas.get(position).code;
                if (mShowDatas.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeItem> mShowDatas) {
        // Preselects the entry whose code equals the current authCodeType, or the first entry when
        // none matches.
        int checked = 0;
        String[] items = new String[mShowDatas.size()];
        for (int i = 0; i < mShowDatas.size(); i++) {
            if (mShowDatas.get(i).code == authCodeType)
                checked = i;
            items[i] = mShowDatas.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, checked, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                // The choice is saved so that updateAuthCodeType restores it next time.
                app.spUtils.putInt("auth_code_qq", mShowDatas.get(position).code);
                authCodeType = mShowDatas.get(position).code;
                // Switching to the picture captcha draws a fresh code at once, since the previous
                // value may be stale.
                if (mShowDatas.get(position).code == 0) {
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
                checkButton.setText(value);
            }
        });
        dialog.show();
    }

    /**
     * 连接交易服务器
     */
    private void connectTradeServer(List<String> tradeList) {
        // A new connect clears the picker flag so that error dialogs can show again.
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        // The connection is built from the given list: the filtered tradeAddrList, or a one-item
        // list from the server picker.
        app.initQqTradeNet(tradeList);

        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);

        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // An open connection skips connect and sends loginTrade right away; either way the reply
        // reaches processMessage through the handler set above.
        if (!app.mTradeqqNet.isConnected()) {
            //连接交易服务器
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 获取设备ID后发送登录请求
     */
    public void loginWithDeviceInfo(final String account, final String password, final int accountType) {
        // The device id arrives in a callback. On failure DeviceUtils.getDeviceId() is used, so
        // the login request is sent in both cases.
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
     * Each field is filled from the arguments, the saved phone, the app's IMEI, IMSI, branch code
     * and fileVersion, and device details.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        //进行登录帐号的设置
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;//资金账号
        loginRequest.password = password;//密码
        loginRequest.phone = app.spUtils.getString("phone");//手机号
        loginRequest.deviceId = deviceId;//设备ID
        loginRequest.macAddress = DeviceUtils.getDeviceInfo(this);
        loginRequest.imei = app.IMEI;// IMEI
        loginRequest.imsi = app.IMSI;//IMSI
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;  //设备型号 ,系统版本号;
        // Only the passphrase mode (4) sends the typed code; the picture code is checked on the
        // device by checkAuthCode, so it is sent empty.
        if (authCodeType == 4) {//判断口令验证
            loginRequest.authType = authCodeType;
            loginRequest.authCode = (authCodeEdit.getText().toString().trim());//验证码
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";//验证码
        }

        loginRequest.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(loginRequest);
        // A JSON copy of the request is kept on app.qqLoginInfo.
        app.qqLoginInfo = new Gson().toJson(loginRequest);

    }

    /**
     * 处理登录成功
     */
    private void onLoginSuccess() {
        // The account saved here pre-fills the field on the next visit.
        app.spUtils.putString("account_qq", account);
        saveAccountHistory();
        // startHeartbeat runs on a new thread, off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        // Codes 2 and 9 return RESULT_OK, while 12 and 15 return 986 and 985. Codes 5–8 and 13
        // open a screen; 19 and 10 forward this screen's own intent, extras included, to another
        // activity. Every caller closes this screen after the switch.
        switch (fromPage) {
            case 2:
                setResult(Activity.RESULT_OK);
                break;
            case 3:
                finish();
                break;
            case 7:
                startActivity(new Intent(this, QueryHistoryOrderActivity.class));
                break;
            case 5:
                startActivity(new Intent(this, LockUnlockActivity.class));
                break;
            case 8:
                startActivity(new Intent(this, ExerciseActivity.class));
                break;
            case 6:
                startActivity(new Intent(this, BankTransferActivity.class));
                break;
            case 9:
                setResult(Activity.RESULT_OK);
                break;
            case 12:
                setResult(986);
                break;
            case 13: {
                Intent intent = new Intent(this, TradeActivity.class);
                intent.putExtra("trade_index", 0);
                startActivity(intent);
            }
            break;
            case 15:
                setResult(985);
                break;
            case 19: {
                Intent intent = getIntent();
                intent.setClass(this, QLPolicySelectActivity.class);
                startActivity(intent);
            }
            break;
            case 10: {
                Intent intent = getIntent();
                intent.setClass(this, RiseFallActivity.class);
                startActivity(intent);
            }
            break;
        }
    }

    private void handleBack() {
        // Only callers 2 and 9 expect a canceled result; any other caller gets no explicit result.
        switch (fromPage) {
            case 2:
                setResult(Activity.RESULT_CANCELED);
                break;
            case 9:
                setResult(Activity.RESULT_CANCELED);
                break;
        }
    }

    /**
     * 保存历史登录账户
     */
    private void saveAccountHistory() {
        // Slots 0 to COUNTQQ are scanned, and the first slot whose stored name equals the account
        // is removed. Example: COUNTQQ 3 with the account in slot 2 removes slot 2 and saves the
        // new record in slot 4, then stores 4.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, fileCache, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, fileCache, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(fileCache, "QQ_Account" + i);
                    break;
                }
            }
        }
        addAccountRecord();
        // Written after addAccountRecord, which has already raised COUNTQQ, so the stored count
        // includes the new slot.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 添加账户记录
     */
    private void addAccountRecord() {
        // Raised before saving, so the new record goes into the next slot number.
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        String accountName = this.account;
        // Only the account name and the shareholder names are kept; code is stored as an empty
        // string.
        String pwd = "";
        groupInfo.name = accountName;
        groupInfo.code = pwd;
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String value = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = value;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, fileCache, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is shared by the SMS verification screen and RiskCheckActivity;
        // cancelling either closes this screen.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            // 577 is the account-picker result. data is read without a null check, so that screen
            // must always return an intent with this code.
            userEdit.setText(data.getStringExtra("account_qq_zjzh"));
            userEdit.setSelection(userEdit.getText().toString().trim().length());//设置光标位置
        }
        // Checked separately from the branches above, so result 273 for request 1 always shows the
        // test confirmation dialog.
        if (requestCode == 1 && resultCode == 273) {
            showTestConfirmDialog();
        }
    }

    /**
     * 检验信息确认
     */
    private void showTestConfirmDialog() {
        // A single OK button whose only action is to close the dialog.
        SingleButtonDialogFragment dialog = SingleButtonDialogFragment.newInstance(getString(R.string.txt_tip), getString(R.string.lianxun_txt_test_confirm),
                new SingleButtonDialogFragment.OnButtonOkListener() {
                    @Override
                    public void onOkClick(SingleButtonDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                    }
                });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 获取验证码
     */
    private void refreshAuthCode() {
        // Four random digits are drawn and the image is rebuilt from them; checkAuthCode later
        // compares the typed text with this value.
        authCodeValue = codeGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(codeGenerator.createCaptcha(authCodeValue));
        codeGenerator.createCaptcha(authCodeValue).getBitmap().recycle();

        // Debug builds fill in the code for the picture mode only; release builds clear the field
        // in every mode, passphrase included.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0)
                authCodeEdit.setText(authCodeValue);
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 检查验证码
     */
    private boolean checkAuthCode() {
        String authCode;
        // Only the picture mode (0) is checked here; other modes are checked by the server.
        if (authCodeType != 0) return true;
        authCode = authCodeEdit.getText().toString().trim();
        // With the switch off, the picture code is not compared at all. An empty entry shows a
        // prompt; a wrong entry shows a message and draws a new code.
        if (authCodeSwitch == 1) {
            if (authCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else {
                if (!authCodeValue.equals(authCode)) {
                    showMessage("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // The connect goes ahead in both cases; a denial puts fixed text into app.IMEI and
                // app.IMSI instead of device values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddrList);
                }
                break;
        }
    }

    private TextView brokerView;
    private ImageView brokerIcon;

    public void initBrokerInfo() {
        // Only broker code 0 (the default is -1) shows the broker picker on this screen; any other
        // code returns here.
        int broker = iniConfig.getInt("login", "qsdm", -1);
        if (broker != 0) {
            return;
        }
        // 已存过券商号
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);// 更新页面显示
        } else {
            brokerView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens the broker picker unless a broker is already set and isGpLogin is
        // true.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    /**
     * Opens the broker picker; its result comes back through the EventBus event handled in
     * onEvent, not through onActivityResult.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread because it updates views. An event with no info is ignored;
     * otherwise the display is updated first and the choice is then saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if (info == null)
            return;
        updateBrokerInfo(info);             // 更新页面显示
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    private void updateBrokerInfo(PairBean info) {
        brokerView.setText(info.name);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.code;
        // Looks up a mipmap named "appicon_" plus the broker code; getIdentifier returns 0 when
        // none exists, and the default icon is used then.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        // A HashSet drops duplicate addresses found in both sources, so the final order is not
        // defined.
        HashSet<String> addrList = new HashSet<String>();
        // 更新配置文件中的服务器地址
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters is the upper bound for keys addr1..addrN, and the loop
            // stops at the first empty value.
            int addr_qtyqq = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= addr_qtyqq; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr))
                    break;
                // Keeps only entries that mention the broker name and do not contain "股票"; the
                // text before the first "|" becomes the address.
                if (addr.contains(info.name) && !addr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    addrList.add(addr.split("\\|")[0]);
                }
            }
        }
        IniFile iniFile = new IniFile();
        // The same filter is applied to the addr_list/add value in the bundled brokers.cfg.
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String aa = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + aa);
        int addr_qty = countSubstring(aa, "|");
        for (int i = 1; i <= addr_qty; i++) {
            String addr = QuoteUtils.getKeyValue(aa, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr))
                break;
            if (addr.contains(info.name) && !addr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addr);
                addrList.add(addr.split("\\|")[0]);
            }
        }
        List<String> addrs = new ArrayList<String>();
        addrs.addAll(addrList);
        for (String s : addrs) {
            Logger.debug(TAG, "Final addr--->" + s);
        }
        // Saved so that initLogic and showAddressDialog can read it later, then narrowed to the
        // saved selection for the next connect.
        app.spUtils.putList(addrs, "addr_trade_qq");
        tradeAddrList = filterList(addrs, app.spUtils.getString("select_addr_trade_qq"));

        // 读取替换后的配置文件
        app.resetConfigurationFile();//重置当前的环境
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();//重新加载配置项
    }

    /**
     * Counts occurrences by calling indexOf again from one past each hit, with -2 as the starting
     * value. Example: "a|b|c" with "|" finds positions 1 and 3 and returns 2.
     */
    private int countSubstring(String str, String target) {
        int count = 0, cindex = -2;
        while (cindex != -1) {
            if (cindex == -2) {
                cindex = -1;
            }
            cindex = str.indexOf(target, cindex + 1);
            if (cindex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 显示错误信息
     *
     * @param msg
     */
    private void showErrorDialog(final String msg) {
        // Skipped while the server picker is open, so that a failure during a manual pick does not
        // cover the list.
        if (addrSelecting) return;
        try {
            // Any dialog still showing is closed before the new one is made, so only one is ever
            // on screen.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK opens the server picker so the user can retry on another address; Cancel
                    // only closes the dialog.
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
            // A failure to show the dialog, for example while the activity is closing, is only
            // logged.
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 显示交易服务器列表弹窗，便于用户重新选择连接的交易服务器
     */
    private void showAddressDialog() {
        final List<String> addrs = app.spUtils.getList("addr_trade_qq");
        String addrConnected = app.mConnectAddress.qqAddress;

        // Returns without a dialog when no address is saved.
        if (addrs == null || addrs.size() < 1) return;
        int selected = 0;
        List<String> addrTemp = new ArrayList<>();
        int index = 0;
        for (String addr : addrs) {
            // Each saved address is shown by its second "|" field. The one equal to
            // app.mConnectAddress.qqAddress is labelled as the current server and preselected.
            String addr0 = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, addrConnected)) {
                addr0 += " (当前连接服务器)";
                selected = index;
            }
            addrTemp.add(addr0);
            index++;
        }
        addrSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrTemp, selected, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String value, int position) {
                List<String> list = new ArrayList<>();
                // The pick becomes a one-item list, so the reconnect tries only that address.
                list.add(addrs.get(position));
                Logger.debug("address==选择==>" + list.get(0));
                connectTradeServer(list);
                addrSelecting = false;
            }
        });
        dialog.show();
    }

    /**
     * 筛选服务器集合
     */
    private List<String> filterList(List<String> org, String addrConnected) {
        // Returns a one-item list holding the first address that contains the saved selection. An
        // empty selection, or no match, returns the original list object itself.
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(addrConnected)) {
            for (String addr : org) {
                if (addr.contains(addrConnected)) {
                    list.add(addr);
                    break;
                }
            }
        }
        if (list.size() == 0) {
            return org;
        } else {
            return list;
        }
    }

    /**
     * Holds one entry of either list: for account types, code comes from field 2 and mode from
     * field 3; for security modes the two fields are swapped.
     */
    private class AccountTypeItem {
        public String label = "";//显示名称
        public int code;//对应服务器账户类型
        public int mode;
    }
}
