/*
 * Runs the trading login screen: it builds account-type and security-mode choices from the trade
 * config, fills the form from saved preferences, checks input locally, then talks to a trade
 * server through app.mTradeqqNet and reacts to its replies in processMessage. A login click checks
 * the form and the phone-state permission, then connectTrade either connects or sends the
 * handshake. A reply with what 100 and arg1 0 leads to loginWithImei and the account request, and
 * a later arg1 1 reply leads to completeLogin, sometimes by way of a confirmation document or a
 * notice dialog. Success stores the session on app.qqAccountInfo, records the account in numbered
 * history slots, starts a heartbeat and routes by from_which_page. Broker events rebuild the
 * server address list and reload the config.
 */
package com.sellalia.ui.zhongshan.login;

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
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.MultipleContentDialogFragment;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForQQActivity;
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
 * QQ交易登录界面
 */
public class ZhongShanLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag passed to every Logger.debug call in this screen.
     */
    private static final String TAG = LoginForQQActivity.class.getSimpleName();
    private TextView backView;
    private TextView titleView;
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    /**
     * Assigned in initData, so initView and everything after it can use app.
     */
    protected QlMobileApp app;
    private LinearLayout loginQqLayout;
    private TextView minuteView;
    private LoginSeekBarPopup minutePopup;
    private TextView accountTypeView;
    private ImageView userIconView;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button checkButton;
    private TextView clearView;
    private TextView brokerNameView;
    private ImageView brokerIconView;

    /**
     * Read from the inputs on a login click and read again when the connection reply arrives;
     * completeLogin, history saving and the password-change request reuse them.
     */
    private String account, password;
    /**
     * Taken from the from_which_page extra; -1 matches no branch in handleLoginNavigation or
     * onBackResult.
     */
    private int fromWhichPage = -1;
    /**
     * Storage passed to AccountStore for the numbered account history slots.
     */
    public SpUtils storageHelper;
    public Gson gson = new Gson();
    private int accountType;
    /**
     * Holds the auth input text captured at login, or the new password from the change dialog;
     * completeLogin and the flag 25 reply copy it into basicInfo.authCode.
     */
    private String newPassword;
    private String goSy;
    /**
     * Loaded on first use in loadTradeConfig; updateBrokerInfo replaces it after resetting the
     * configuration file.
     */
    private IniFile tradeConfig = null;
    private int authCodeSwitch = -1;// 验证码设置开关 0关闭 1开启
    /**
     * Set by updateAuthCodeType and showAuthTypeDialog; processMessage also forces it to 1 before
     * a retry. checkAuthCode and sendLoginRequest branch on it.
     */
    private int authCodeType;//验证码类型，0图形验证码，其他为口令等类型
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * The four digits last drawn by refreshAuthCode; checkAuthCode compares the typed code against
     * this exact string.
     */
    private String authCodeText;

    /**
     * Keyed by position 0..n-1 in config order, so get(i) and get(0) work like list access.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authTypes = new SparseArray<>();
    /**
     * Kept so a new error replaces the old one instead of stacking, and so processMessage skips
     * server messages while it is showing.
     */
    private DialogUtils errorDialog;
    /**
     * Server addresses handed to connectTrade; filterAddresses cuts it to the last chosen server
     * when that server is still in the list.
     */
    private List<String> addressList;
    /**
     * True while the server chooser is open; showErrorDialog returns early during that time so no
     * error dialog covers the chooser.
     */
    private boolean addressSelecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            //设置不可截屏截视频
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * If the SMS switch is on and no phone number is stored, the verification screen opens with
     * request code 1; onActivityResult finishes this screen if that request comes back cancelled.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        //短信登录校验
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(QlMobileApp.getInstance().spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }

        setContentView(R.layout.ql_activity_login_qq);
        app = QlMobileApp.getInstance();
    }

    /**
     * 消息响应
     */
    @Override
    public void processMessage(Message msg) {
        // Replies from the trade connection reach this method through the handler that every send
        // path registers with setHandler.
        switch (msg.what) {
            case 100://连接服务器反馈信息
                int flag = msg.arg1;
                if (flag == 0) {
                    // The form is read again when the connection is ready, so the account request
                    // carries what the inputs hold now; the auth input is kept in newPassword for
                    // completeLogin.
                    account = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    newPassword = authCodeInput.getText().toString().trim();
                    loginWithImei(account, password, accountType);
                } else if (flag == 1) {
                    dismissLoading();
                    // When basicInfo.flags contains the 0x3024 marker, a second packet goes out
                    // with the same credentials and login finishes only on a later reply;
                    // otherwise login finishes now.
                    if (!TextUtils.isEmpty(app.qqAccountInfo.basicInfo.flags) && app.qqAccountInfo.basicInfo.flags.contains("0x3024")) {
                        app.mTradeqqNet.sendPacket2(account, password);
                    } else {
                        completeLogin();
                    }
                } else if (flag == 25) {
                    // Reply to the password change sent from modfiyPwd: the new password becomes
                    // the stored auth code and the screen finishes here without going back through
                    // completeLogin.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = newPassword;
                    app.isTradeLogin = true;
                    handleLoginNavigation();
                    recordLoginTime();
                    finish();
                } else if (msg.arg2 == 18 && flag == 2 && msg.obj instanceof RecordTable) {
                    showConfirmInfo((RecordTable) msg.obj);
                }
                break;
            case 106:
                // arg1 1 gives the failure dialog, which offers a choice of server; any other
                // value only toasts a string payload.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                // The captcha is redrawn after every failure, so the old code cannot be sent
                // again.
                refreshAuthCode();
                break;
            case 102:
                //交易连接出错
                if (msg.obj instanceof String && !isSubHandError) {
                    String message = (String) msg.obj;
                    // With broker code 34 and a machine-binding message, the mode switches to 1
                    // and the login is sent again at once; the return keeps the loading indicator
                    // and skips the captcha refresh.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && message.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithImei(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (message.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // Server text is shown only when no error dialog is up, so a reconnect
                        // prompt is not covered.
                        if (errorDialog == null || !errorDialog.isShowing()) {
                            showMessage((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                // The pair arg2 48 and arg1 36 still goes on to completeLogin after the message is
                // shown.
                if (msg.arg2 == 48 && msg.arg1 == 36) {
                    completeLogin();
                }
                break;
            case 204:
                dismissLoading();
                // With a network present the failure dialog appears, offering another server;
                // without one only a toast appears.
                if (DeviceUtils.isNetworkAvailable(context))
                    showErrorDialog("连接交易服务器失败!");
                else
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                refreshAuthCode();
                break;
        }
    }

    /**
     * For each of the table's rows, table.getTailInt(i) is called and field 559 is then appended
     * with a newline; two rows give "A\nB\n". The text is empty only when there are zero rows,
     * which goes straight to the notice step.
     */
    private void showConfirmInfo(RecordTable table) {
        int rows = table.size();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < rows; i++) {
            table.getTailInt(i);
            String content = table.getString(559);
            table.getString(1820);
            buf.append(content).append("\n");
        }

        String content = buf.toString();
        if (TextUtils.isEmpty(content)) {
            showTradeDialog();
        } else {
            // OK sends confirmation "1" and goes on to the notice; Cancel only shows a toast, so
            // login stops at this point.
            MultipleContentDialogFragment dialog = MultipleContentDialogFragment.newInstance("确认书", content, new IClickCallBack() {
                @Override
                public void onClickOk() {
                    sendConfirm("1");
                    showTradeDialog();
                }

                @Override
                public void onClickCancel() {
                    Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * A non-empty notice is shown first, and only a button whose value is "2" goes on to
     * completeLogin; any other button leaves the screen open. With no notice, login completes at
     * once.
     */
    private void showTradeDialog() {
        String notice = app.qqAccountInfo.basicInfo.notice;
        String dialogBtn = app.qqAccountInfo.basicInfo.noticeButton;
        if (!TextUtils.isEmpty(notice)) {
            //交易公告对话框
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", notice);
            bundle.putString("dialog_button", dialogBtn);
            SDXFragmentDialog noticeDialog = SDXFragmentDialog.newInstance(bundle);
            noticeDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    if ("2".equals(item.value))
                        completeLogin();
                }
            });
            noticeDialog.show(ZhongShanLoginForQQActivity.this.getSupportFragmentManager(), "");
        } else {
            completeLogin();
        }
    }


    /**
     * Copies the mode, account type, password and auth code into the shared basicInfo that later
     * requests read. It clears the "ACCOUNT"+account preference, then either asks for a password
     * change when needModifyPwd is "1" (finished later by the flag 25 reply) or marks trading as
     * logged in, routes, records the time and closes.
     */
    private void completeLogin() {
        app.qqAccountInfo.basicInfo.authType = authCodeType;
        app.qqAccountInfo.basicInfo.accountType = accountType;
        app.qqAccountInfo.basicInfo.tradePassword = password;
        app.qqAccountInfo.basicInfo.authCode = newPassword;
        app.spUtils.putString("ACCOUNT" + account, "");
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            handleLoginNavigation();
            recordLoginTime();
            finish();

        }
    }

    private void showModifyPwdDialog() {
        //修改密码
        View passwordView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog dialog = new MultiChoiceDialog(ZhongShanLoginForQQActivity.this);
        dialog.setTitle("修改口令");
        // The dialog's confirm callback checks and sends the values typed in the inflated password
        // view.
        dialog.setCustomView(passwordView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String itemString, int position) {
                modfiyPwd(passwordView);
            }
        });
        dialog.show();
    }

    /**
     * Checks that old, new and confirm are all non-empty and that new equals confirm; each failure
     * shows a toast and returns. On success the new password is kept in newPassword and a kind 4
     * change request is sent; the reply arrives as flag 25 in processMessage.
     */
    public void modfiyPwd(View view) {

        EditText pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String pwdStr = pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwdStr)) {
            showToast("请输入原密码");
            return;
        }

        String newPwdStr = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToast("请输入新密码");
            return;
        }

        String confirmPwdStr = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwdStr)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwdStr, confirmPwdStr)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        newPassword = newPwdStr;
        sendPasswordRequest(pwdStr, newPwdStr, 4);
    }

    /**
     * 发送确认书
     */
    private void sendConfirm(String result) {
        // The handler is registered again so the reply comes back to this activity.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest body = new AccountRequest();
        // The body carries accountId in code, basicInfo.tradePassword in name and the result ("1"
        // from the confirm button) in market.
        body.code = app.qqAccountInfo.basicInfo.accountId;
        body.name = app.qqAccountInfo.basicInfo.tradePassword;
        body.market = result;
        app.mTradeqqNet.sendConfirmation(body);
    }

    /**
     * fundAccount and password come from basicInfo, which completeLogin fills just before this
     * dialog can open; name and value carry the old and new passwords.
     */
    private void sendPasswordRequest(String oldPas, String newPas, int type) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem body = new ParamItem();
        body.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        body.password = app.qqAccountInfo.basicInfo.tradePassword;
        body.name = oldPas; // 旧密码
        body.value = newPas; // 新密码
        body.kind = type;
        app.mTradeqqNet.changePassword(body);
    }

    @Override
    protected void initView() {
        // Reads the from-page and go_sy extras and the captcha switch before the views that depend
        // on them are set up.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        goSy = getIntent().getStringExtra("go_sy");
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginQqLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIconView = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        storageHelper = SpUtils.getInstance(this);
        // The history counter is restored here, so saveAccountHistory continues numbering slots
        // from the highest one saved.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        // The watcher shows the clear button only while the account field has text.
        accountInput.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may already rebuild addresses and load the config through
        // updateBrokerInfo; loadTradeConfig then runs again with the current tradeConfig.
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        String zjzh = getIntent().getStringExtra("account_qq_zjzh");
        // The account comes from the intent extra first. If that is empty, page 3 leaves the field
        // blank and every other page uses the last logged-in account.
        if (TextUtils.isEmpty(zjzh)) {
            if (fromWhichPage == 3) {
                zjzh = "";
            } else {
                zjzh = app.spUtils.getString("account_qq");
            }
        }
        accountInput.setText(zjzh);
        // Puts the cursor after the last character of the prefilled account.
        accountInput.setSelection(accountInput.getText().toString().trim().length());// 方法setSelection(int index)的作用是将焦点移到指定位置。
        String progressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved minute value overrides and updates app.ProgressTimeQQ; otherwise the app's
        // current value is shown as it is.
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeQQ = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        // The captcha row appears only when the switch is 1, and then with a fresh code.
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        List<String> allAddressList = app.spUtils.getList("addr_trade_qq");
        String saveSelectAddr = app.spUtils.getString("select_addr_trade_qq");

        // The address list is cut to the last selected server when it matches an entry; otherwise
        // every stored address is kept.
        addressList = filterAddresses(allAddressList, saveSelectAddr);
    }

    /**
     * Does nothing when the config lists no security modes. The saved choice under auth_code_qq is
     * used, or else the first option's code. With one option the layout follows that option and
     * the mode button is hidden for image captcha; with several, the button shows the label whose
     * code matches.
     */
    private void updateAuthCodeType() {
        if (authTypes.size() > 0) {
            // -1 means no saved choice, which falls back to the first configured mode below.
            int type = app.spUtils.getInt("auth_code_qq", -1);
            if (type == -1) {
                type = authTypes.get(0).code;
            }

            if (authTypes.size() == 1) {
                int loginType = authTypes.get(0).code;
                if (loginType == 0) {//图形验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER); //默认数字键盘
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {// 口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }

            } else {
                // Labels the button with the first option whose code equals the chosen type; with
                // no match the label stays unchanged.
                for (int i = 0; i < authTypes.size(); i++) {
                    int loginType = authTypes.get(i).code;
                    if (loginType == type) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                // Type 0 shows the captcha image; any other type hides it, clears the input and
                // switches to a numeric password keyboard.
                if (type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER); //默认数字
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

            // authCodeType takes the saved or first code, and checkAuthCode and sendLoginRequest
            // use it.
            authCodeType = type;// 给 authCodeType 赋值
        }
    }


    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        // The account-type icon is bound here, and initBrokerInfo binds it again when it runs.
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    private void recordLoginTime() {
        // Stores the local time as yyyy-MM-dd HH:mm:ss under login_time_qq after each successful
        // login.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String str = formatter.format(date);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_qq", "" + str);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // Empty account, empty password or a failed captcha check stops here with a message. Past
        // that, login goes on only after the phone-state permission is settled: it connects at
        // once if the permission is granted, or else after onRequestPermissionsResult (code 122),
        // which connects even when the permission is denied.
        if (i == R.id.btn_login_trade) {
            account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();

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

            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTrade(addressList);
            }
        } else if (i == R.id.layout_loginqq_on) {
            // The minute popup's confirm saves the value to preferences, copies it into
            // app.ProgressTimeQQ and shows it in minuteView.
            minutePopup = new LoginSeekBarPopup(this, 0);
            minutePopup.setAnimationStyle(R.style.PopupAnimation);
            if (minutePopup.isShowing()) {
                minutePopup.dismiss();
            } else {
                minutePopup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                minutePopup.isShowing();
                minutePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String progressValue) {
                        minuteView.setText(progressValue + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", progressValue);
                        app.ProgressTimeQQ = progressValue;
                    }
                });
            }
        } else if (i == R.id.tv_back) {
            // Sets a cancelled result for callers on pages 2 and 9 before closing.
            onBackResult();//exit Activity
            finish();

        } else if (i == R.id.iv_user) {
            // Opens the account manager with request code 0; a chosen account returns through
            // result code 577 in onActivityResult.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // The type selector opens only when at least two types are configured; likewise the
            // mode selector below.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);

        } else if (i == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);

        } else if (i == R.id.tv_clear) {
            accountInput.setText("");

        }
    }


    /**
     * Reads the login section's account types and security modes as '|'-separated entries with
     * ','-separated fields. Account types take label, code and flag from fields 1, 2 and 3;
     * security modes take code from field 3 and flag from field 2. Both arrays are rebuilt from
     * scratch on each call.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        //账号类型设置
        String accountTypeStr = tradeConfig.getString("login", "账号类型", "");
        //安全方式设置(验证码)
        String authTypeStr = tradeConfig.getString("login", "安全方式", "");

        app.fileVersion = tradeConfig.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accountTypeStr);
        Logger.debug(TAG, "安全方式:" + authTypeStr);

        // An empty config string still splits into one empty entry, so accountTypes always holds
        // at least one option for get(0) below.
        String[] accountTypeArr = accountTypeStr.split("\\|");
        authTypes.clear();
        accountTypes.clear();
        if (accountTypeArr.length > 0) {
            for (int i = 0; i < accountTypeArr.length; i++) {
                AccountOption item = new AccountOption();
                item.label = QuoteUtils.getField(accountTypeArr[i], 1, ',');
                item.code = QuoteUtils.getIntField(accountTypeArr[i], 2, ',');
                item.flag = QuoteUtils.getIntField(accountTypeArr[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // The saved account type is used, or else the first configured code. Code 7 is labelled
        // 客户号 and every other code 资金账号.
        int authCode = app.spUtils.getInt("account_type_qq", -1);
        if (authCode == -1) {
            authCode = accountTypes.get(0).code;
        }

        if (authCode == 7) {//客户号
            accountTypeView.setText("账户类型(客户号)");
        } else {//资金账号
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = authCode;

        String[] authTypeArr = authTypeStr.split("\\|");
        if (accountTypeArr.length > 0) {
            for (int i = 0; i < authTypeArr.length; i++) {
                AccountOption item = new AccountOption();
                item.label = QuoteUtils.getField(authTypeArr[i], 1, ',');
                item.code = QuoteUtils.getIntField(authTypeArr[i], 3, ',');
                item.flag = QuoteUtils.getIntField(authTypeArr[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Brings the auth widgets and authCodeType in line with the modes just loaded.
        updateAuthCodeType();
    }

    /**
     * Preselects the last option whose code equals the current accountType, defaulting to index 0.
     * A pick saves the code under account_type_qq, updates accountType and relabels the view with
     * the same code-7 rule as loadTradeConfig.
     */
    private void showAccountTypeDialog(SparseArray<AccountOption> accountOptions) {
        String[] items = new String[accountOptions.size()];
        int defaultValues = 0;
        for (int i = 0; i < accountOptions.size(); i++) {
            if (accountOptions.get(i).code == accountType) {
                defaultValues = i;
            }
            items[i] = accountOptions.get(i).label;
        }
        MultiChoiceDialog choiceDialog = new MultiChoiceDialog(this);
        choiceDialog.setItems(items, defaultValues, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String itemString, int position) {
                app.spUtils.putInt("account_type_qq", accountOptions.get(position).code);
                accountType = accountOptions.get(position).code;
                if (accountOptions.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }

            }
        });
        choiceDialog.show();
    }


    /**
     * Works like the account-type dialog but for the security mode. Picking code 0 shows the image
     * and draws a new captcha; other codes hide it, clear the input and use a numeric password
     * keyboard. The button then shows the picked label.
     */
    private void showAuthTypeDialog(SparseArray<AccountOption> accountOptions) {
        String[] items = new String[accountOptions.size()];
        int defaultValues = 0;
        for (int i = 0; i < accountOptions.size(); i++) {
            if (accountOptions.get(i).code == authCodeType) {
                defaultValues = i;
            }
            items[i] = accountOptions.get(i).label;
        }
        MultiChoiceDialog choiceDialog = new MultiChoiceDialog(this);
        choiceDialog.setItems(items, defaultValues, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String itemString, int position) {
                app.spUtils.putInt("auth_code_qq", accountOptions.get(position).code);
                authCodeType = accountOptions.get(position).code;
                if (accountOptions.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER); //默认数字键盘
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();

                } else {// 非验证码的类型
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(itemString);
            }
        });
        choiceDialog.show();
    }

    private void connectTrade(List<String> addsressList) {
        // Clears the chooser flag so failures from this attempt can raise the error dialog again.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        // The connection object is built from the given addresses; a null result means no address
        // was usable, so loading stops with a toast.
        app.initQqTradeNet(addsressList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // Without a live connection, connect() is called; with one, the handshake is sent right
        // away. Either way the replies come back to processMessage through the handler set above.
        if (!app.mTradeqqNet.isConnected()) {
            // 与服务器建立连接
            app.mTradeqqNet.connect();
        } else {// 发送连接验证命令
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 获取设备标识并登录
     */
    public void loginWithImei(final String account, final String password, final int accountType) {
        // Exactly one account request is sent either way: with the resolved address as the device
        // token on success, or with DeviceUtils.getDeviceId() on failure.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String address) {
                sendLoginRequest(account, password, accountType, address);
            }
            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Builds the account request from the form values, the stored phone number, device
     * identifiers, the branch code and the config file version, then sends it.
     */
    private void sendLoginRequest(String account, String password, int accountType, String token) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        // 发送账户登录信息
        app.mTradeqqNet.setHandler(handler);

        LoginRequest body = new LoginRequest();
        body.accountType = accountType;// 登陆帐号类型
        body.clientType = 6;// 版本信息固定这样写
        body.flag = 0;
        body.account = account;// 交易账号
        body.password = password;// 登录密码
        body.phone = app.spUtils.getString("phone");
        body.deviceId = token;
        body.macAddress = DeviceUtils.getMacAddress(this);
        body.imei = app.IMEI;
        body.imsi = app.IMSI;
        body.version = "V5.2.0.217(20191223-1)";// 软件版本固定这样写
        body.fundAccount = app.yybCode;// 营业部代码

        body.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only mode 4 sends the typed code; every other mode, image captcha included, sends an
        // empty code because the image captcha is checked locally.
        if (authCodeType == 4) {//口令验证码
            body.authType = authCodeType;
            body.authCode = authCodeInput.getText().toString().trim();
        } else {
            body.authType = authCodeType;
            body.authCode = "";// 默认验证码为空
        }

        body.fileVersion = app.fileVersion;// 固定传配置的版本号
        app.mTradeqqNet.sendAccountRequest(body);

        // The serialized request is kept in app.qqLoginInfo after sending.
        String objString = new Gson().toJson(body);
        app.qqLoginInfo = objString;

    }

    /**
     * Saves the account as the last used one and in the history, starts the heartbeat on a
     * separate thread with any exception printed, then routes. Pages 2 and 9 return RESULT_OK, 12
     * returns 986 and 15 returns 985, while pages 7, 5, 8, 6 and 13 open their target screens.
     * Pages 19 and 10 reuse this intent with a new class, so its extras carry over. Unknown pages
     * only close.
     */
    private void handleLoginNavigation() {
        //登录成功，保存账号到历史记录
        app.spUtils.putString("account_qq", account);
        saveAccountHistory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    app.mTradeqqNet.startHeartbeat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        if (fromWhichPage == 2) {
            setResult(RESULT_OK);

        } else if (fromWhichPage == 3) {
            finish();

        } else if (fromWhichPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));

        } else if (fromWhichPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));

        } else if (fromWhichPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));

        } else if (fromWhichPage == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));

        } else if (fromWhichPage == 9) {//短信校验
            setResult(RESULT_OK);

        } else if (fromWhichPage == 12) {//组合策略历史查询
            setResult(986);

        } else if (fromWhichPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);

        } else if (fromWhichPage == 15) {
            //组合策略当日查询
            setResult(985);

        } else if (fromWhichPage == 19) {//波动率跳转
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);

        } else if (fromWhichPage == 10) {//涨跌停跳转
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled SMS check (request 1) closes the login screen. Result 577 fills the account
        // field from the returned extra, which requires non-null data.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountInput.setText(data.getStringExtra("account_qq_zjzh"));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    //保存账号到历史记录
    private void saveAccountHistory() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, storageHelper, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, storageHelper, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(storageHelper, "QQ_Account" + i);
                    break;
                }
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    //记录账号历史
    private void addAccountRecord() {

        // Incrementing first puts the new record one past the highest slot used so far.
        app.COUNTQQ++;

        GroupInfo info = new GroupInfo();

        String zlzh = account;
        String password = this.password;

        info.name = zlzh;
        info.code = "";

        // Each shareholder name from the login reply becomes one item, with the account as the
        // group name and an empty code.
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String gdzh = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = gdzh;
            info.items.add(item);
        }

        AccountStore.save(info, gson, storageHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Only pages 2 and 9 get a cancelled result; other callers get whatever result was set before.
     */
    private void onBackResult() {
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromWhichPage == 9) {//短信校验
            setResult(RESULT_CANCELED);
        }
    }

    TextWatcher accountTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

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
     * Draws four random digits into the image and keeps them in authCodeText. Debug builds prefill
     * the input only in captcha mode; other builds clear it.
     */
    private void refreshAuthCode() {
        authCodeText = captchaGenerator.randomDigits(4);
        //将验证码用图片的形式显示出来
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));
        captchaGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0)
                authCodeInput.setText(authCodeText);
        } else {
            authCodeInput.setText("");
        }

    }

    /**
     * Passes any mode other than 0, and also passes mode 0 when the captcha switch is off. With
     * the switch on, an empty input or one that differs from authCodeText fails; a mismatch also
     * draws a new code.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) //非验证码登录方式，无需验证码
            return true;
        String authCode = authCodeInput.getText().toString().trim();
        if (authCodeSwitch == 1) {
            if (authCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCodeText.equals(authCode)) {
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
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
    }

    /**
     * One config option: its display label, its numeric code (sent or saved as the choice) and its
     * flag field.
     */
    private class AccountOption {
        public String label = "";
        public int flag;
        public int code;
    }

    @Override
    protected void initLayout() {

    }

    /**
     * Runs only when the config's qsdm is 0; a missing key gives -1 and returns. A saved nonzero
     * broker code is restored and its addresses rebuilt; otherwise the view asks for a broker. The
     * account row opens the broker chooser when no broker is set or isGpLogin is false.
     */
    public void initBrokerInfo() {
        int brokersCode = iniConfig.getInt("login", "qsdm", -1);
        if (brokersCode != 0) return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }

    }

    /**
     * Called on the main thread for broker choice events; a null pair is ignored. The choice is
     * applied at once and saved so initBrokerInfo restores it on the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean pair = wrapperBean.getInfo();
        if (pair == null) return;
        updateBrokerInfo(pair);
        app.spUtils.putInt("brokers_code", pair.code);
        app.spUtils.putString("brokers_name", pair.name);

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
     * The icon is looked up by name as appicon_<code>, falling back to login_icon when the id is
     * 0. Addresses come from the saved addr_list and the bundled brokers.cfg. The number of '|'
     * bounds the keys addr1..addrN, and the scan stops at the first missing key. An entry counts
     * when it contains the broker name and not 股票, and its text before the first '|' is kept.
     */
    private void updateBrokerInfo(PairBean pair) {
        brokerNameView.setText(pair.name);
        app.mBrokersInfo = pair;
        String imgName = "appicon_" + pair.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        // The HashSet drops duplicates between the two sources, and its iteration order sets the
        // list order, not the source order.
        Set<String> qqAddressList = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            int serverAddrCount = countOccurrences(serverAddrList, "|");
            for (int j = 1; j <= serverAddrCount; j++) {
                String serverAddress = QuoteUtils.getKeyValue(serverAddrList, "addr" + j, '=', ',');
                if (TextUtils.isEmpty(serverAddress)) {
                    break;
                }
                if (serverAddress.contains(pair.name) && !serverAddress.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serverAddress);
                    qqAddressList.add(serverAddress.split("\\|")[0]);
                }
            }
        }
        IniFile brokersConfig = new IniFile();
        brokersConfig.parse(brokersConfig.readText(context, "brokers.cfg"));
        String addrList = brokersConfig.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String entry = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(entry)) {
                break;
            }
            if (entry.contains(pair.name) && !entry.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + entry);
                qqAddressList.add(entry.split("\\|")[0]);
            }
        }

        List<String> addressList = new ArrayList<>();
        addressList.addAll(qqAddressList);

        for (String s : addressList) {
            Logger.debug(TAG, "Final addr--->" + s);
        }

        // The merged list is saved, cut to the last chosen server, and then the trade config is
        // reset and reloaded for the new broker.
        app.spUtils.putList(addressList, "addr_trade_qq");
        this.addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches, searching again from one past each hit. "a|b|c" with "|": the first search
     * finds index 1 (count 1), the next from 2 finds 3 (count 2), and the next from 4 finds none,
     * giving 2. Empty text gives 0.
     */
    private int countOccurrences(String text, String pattern) {
        int index = -2, count = 0;
        while (index != -1) {
            if (index == -2) index = -1;
            index += 1;
            index = text.indexOf(pattern, index);
            if (index != -1) count++;
        }
        return count;
    }

    private void showErrorDialog(String content) {
        // While the server chooser is open, errors are dropped.
        if (addressSelecting) {
            return;
        }
        String dialogTitle = "提示";
        String dialogContent = content;
        try {
            // An existing error dialog is closed first, so at most one is held and shown.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, dialogTitle, dialogContent,
                    null, true);

            errorDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    // OK opens the server chooser so the user can try another address.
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
            // Any exception while showing the dialog is only logged.
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the stored addresses by their second '|' field, marking and preselecting the one
     * currently connected. Nothing opens when the list is empty. Confirming reconnects to the
     * chosen address alone and clears the chooser flag.
     */
    private void showAddressDialog() {
        final List<String> tradeAddressList = app.spUtils.getList("addr_trade_qq");
        String selectAddr = app.mConnectAddress.qqAddress;

        if (tradeAddressList == null || tradeAddressList.size() < 1) {
            return;
        }

        List<String> itemValues = new ArrayList<>();
        int defaultValues = 0;
        int i = 0;
        for (String address : tradeAddressList) {
            String value = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, selectAddr)) {
                defaultValues = i;
                value += " (当前连接服务器)";
            }
            itemValues.add(value);
            i++;
        }
        addressSelecting = true;

        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
        choiceDialog.setTitle("选择交易服务器");
        choiceDialog.setItems(itemValues, defaultValues, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String itemString, final int position) {
                List<String> list = new ArrayList<>();
                list.add(tradeAddressList.get(position));
                Logger.debug("address==选择==>" + list.get(0));
                connectTrade(list);
                addressSelecting = false;
            }
        });
        choiceDialog.show();
    }

    /**
     * Returns a one-element list with the first address that contains the last selection, or the
     * whole input list when the selection is empty or unmatched. ["A:1","B:2"] with "B" gives
     * ["B:2"]; with "C" it gives both entries.
     */
    private List<String> filterAddresses(List<String> allAddressList, String lastTradeAddress) {
        List<String> mergerAddressList = new ArrayList<>();
        if (!TextUtils.isEmpty(lastTradeAddress)) {
            for (String addr : allAddressList) {
                if (addr.contains(lastTradeAddress)) {
                    mergerAddressList.add(addr);
                    break;
                }
            }
        }
        if (mergerAddressList.size() == 0) {
            return allAddressList;
        } else {
            return mergerAddressList;
        }
    }

}
