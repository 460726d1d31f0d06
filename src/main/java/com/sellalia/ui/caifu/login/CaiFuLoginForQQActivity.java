/*
 * Drives an option-trading login screen: it builds account-type and security-mode choices from the
 * trade config, collects the account, password and an optional captcha or token code, connects to
 * a trade server and sends a login request. After a successful login it walks the user through
 * server hint, risk and code-change dialogs, then routes onward by the caller's page code. Control
 * runs from onClick through the permission check to connectTrade, and server replies then arrive
 * in processMessage, which sends the login on a connect success and starts showRiskDialog,
 * enterTrade and onLoginSuccess on a login success. The account, password, authCode, accountType
 * and authCodeType fields are shared across these steps, so the click handler or config load must
 * set them before a reply comes back. Choosing a broker rebuilds the server address list and
 * reloads the trade config, and connection failures open a dialog for picking one specific
 * address.
 */
package com.sellalia.ui.caifu.login;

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
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 期权交易登录页面
public class CaiFuLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CaiFuLoginForQQActivity";
    private TextView tvTitle, tvBack,btnClear; // 标题tab
    private TextView tvBrokerName, tvAccountType;
    /**
     * Caller's page code from the "from_which_page" extra; -1 when absent. onLoginSuccess and
     * onCancelLogin choose the result code or the next screen from it, and initLogic leaves the
     * account field empty for page 3.
     */
    private int fromWhichPage = -1;
    private ImageView ivBrokerIcon,ivUser, ivAuthCode;// 资金账户选择按钮 //安全校验码
    private EditText etAccount, etPassword, etAuthCode; // 账号 // 密码 //安全校验码
    private Button btnLogin, btnCheck; // 登录按钮
    private LinearLayout layoutProgress; // 登录进度时间
    private TextView tvProgressMinute; // 登录进度滑动条算出来的时间
    private RelativeLayout layoutAuthCode;
    private LoginSeekBarPopup progressPopup;
    /**
     * Captured when login is pressed or when the connect reply arrives, and copied into the shared
     * account info on login success, so they must be set before any reply is handled.
     */
    private String account, password, authCode;
    public Gson gson = new Gson();
    public SpUtils storeHelper;
    protected QlMobileApp mobileApp;
    private IniFile tradeCfg = null;
    /**
     * Read from LoginAuthCode/authcode. Only 1 shows the captcha row and makes checkAuthCode
     * enforce the local captcha; any other value (default 0) hides the row and skips the check.
     */
    private int authCodeMode = -1;
    // 验证码帮助类
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Last locally generated four-digit code. It stays null until refreshCaptcha runs, and
     * checkAuthCode compares against it only when authCodeMode is 1, which is also the case in
     * which initLogic generates it.
     */
    private String captcha; // 验证码
    /**
     * Holds at most one connection-error dialog: showErrorDialog replaces any dialog that is
     * showing, and the reply handler skips its generic message popup while this one is up.
     */
    private DialogUtils errorDialog;

    // 账号类型项
    private class AccountTypeItem {
        public String label = "";
        public int code;
        public int flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this window when the app config
        // disables them on password pages.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Account type sent in the login request and saved as account_type_qq; code 7 relabels the
     * field as a customer number.
     */
    private int accountType;
    /**
     * Keyed 0..n-1 in config order, so get(i) in the loops below works as a plain index lookup.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray();

    /**
     * Risk-test questions built from one reply and filled with answers from the next, then handed
     * to RiskCheckActivity.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    /**
     * Single character taken from a non-web riskUrl; the same value goes into the question, answer
     * and paper requests.
     */
    private String protocolIndex;

    /**
     * Security mode used for login: 0 is the local captcha checked only on the device, 4 sends the
     * typed code with the request, and the machine-binding retry forces 1.
     */
    private int authCodeType;
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray();

    @Override
    protected void initData(Bundle bundle) {
        // 开启短信验证且未绑定手机号时，先进行手机验证
        if (1 == iniConfig.getInt("SmsSwitch", "switch", 0) && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1); // 页面跳转序号
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);// 验证码类型
        tvTitle = (TextView) findViewById(R.id.tv_title);// 头部标题栏
        tvBack = (TextView) findViewById(R.id.tv_back);// 头部标题栏
        tvBrokerName = (TextView) findViewById(R.id.tv_qs); // 选择券商右侧地址文本
        ivBrokerIcon = (ImageView) findViewById(R.id.iv_qsicon);// 选择券商的右侧图片
        etAccount = (EditText) findViewById(R.id.et_user);// 账号输入框
        etPassword = (EditText) findViewById(R.id.et_pwd);// 密码输入框
        tvAccountType = (TextView)findViewById(R.id.tv_type);
        btnLogin = (Button) findViewById(R.id.btn_login_trade);
        layoutProgress = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        tvProgressMinute = (TextView) findViewById(R.id.tv_loginqq_minute);

        ivUser = (ImageView) findViewById(R.id.iv_user);
        // 安全校验码选项
        etAuthCode = (EditText) findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) findViewById(R.id.iv_authCode);
        layoutAuthCode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        btnClear = (TextView) findViewById(R.id.tv_clear);
        storeHelper = SpUtils.getInstance(this);
        // Restores the number of saved history slots; saveAccountToHistory uses it as the upper
        // bound when scanning keys QQ_Account0..QQ_Account<count>.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btnCheck =  (Button)findViewById(R.id.bt_check);
        // Shows the clear button only while the account field has text.
        etAccount.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initLogic() {
        // Broker info comes first because applyBroker, when a broker is stored, resets the trade
        // config and rebuilds addrList; loadTradeConfig then fills the account types and
        // security-mode UI that the rest of this method and the login rely on.
        initBrokerInfo();
        loadTradeConfig();
        tvTitle.setText(R.string.ql_option_trade_login);
        // get login item info
        String accountQQZjzh = getIntent().getStringExtra("account_qq_zjzh");
        // Account prefill order: the intent extra, otherwise an empty field when opened from page
        // 3, otherwise the last successful account saved under account_qq.
        if (TextUtils.isEmpty(accountQQZjzh)) {
            if (fromWhichPage == 3) {
                accountQQZjzh = "";
            } else {
                accountQQZjzh = app.spUtils.getString("account_qq");
            }
        }
        etAccount.setText(accountQQZjzh);
        // Puts the cursor after the prefilled text.
        etAccount.setSelection(etAccount.getText().toString().trim().length());
        // A saved wait time wins and is copied into app.ProgressTimeQQ, so both places agree;
        // otherwise the app's current value is shown unchanged.
        String time = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(time)) {
            tvProgressMinute.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            tvProgressMinute.setText(app.ProgressTimeQQ + "分钟");
        }
        //设置才会验证
        if (authCodeMode == 1) {
            layoutAuthCode.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            layoutAuthCode.setVisibility(View.GONE);
        }
        // Candidate addresses for connectTrade: the stored broker address list, narrowed to the
        // first entry containing the previously selected address text, or the whole list when
        // nothing matches.
        addrList = filterByKeyword(app.spUtils.getList("addr_trade_qq"),
                app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Picks the active security mode from the saved auth_code_qq value, falling back to the first
     * configured mode, then sets up the code field, captcha image and chooser button. With several
     * modes the button shows the saved mode's label; with exactly one, the button is hidden only
     * if that mode is the captcha (code 0). For example, modes [captcha 0, token 1] with nothing
     * saved give mode 0: numeric input, captcha image visible. With no modes configured nothing
     * changes and authCodeType keeps its old value.
     */
    private void refreshAuthCodeUI() {
        if (authCodeTypes.size() > 0) {
            int authCode = app.spUtils.getInt("auth_code_qq", -1);
            if (authCode == -1) {
                authCode = authCodeTypes.get(0).code;
            }
            if (authCodeTypes.size() != 1) {
                // If the saved code matches no configured mode, the button keeps whatever label it
                // had.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authCode) {
                        btnCheck.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                // Code 0 is the locally drawn captcha. Any other code is a numeric token typed as
                // a password, so the image is hidden and the field is cleared.
                if (authCode == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            } else {
                // Single-mode case: there is nothing to choose between, so the visible controls
                // depend only on whether that mode is the captcha.
                if (authCodeTypes.get(0).code == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    //唯一且是验证码，隐藏
                    btnCheck.setVisibility(View.GONE);
                    //显示验证码
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    //唯一且非验证码，隐藏验证码图片，显示口令验证码
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnCheck.setText(authCodeTypes.get(0).label);
                }
            }
            // 影响下面匹配
            authCodeType = authCode;
        }
    }

    /**
     * 初始化监听
     */
    @Override
    protected void initListeners() {
        // iv_accType and bt_check open their choosers only when more than one option exists; see
        // onClick.
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutProgress.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        btnClear.setOnClickListener(this);
    }

    @Override
    public void processMessage(Message message) {
        // Handles replies that the trade network object posts to this activity's handler. The what
        // field selects the reply family and arg1 the step within it. Most failure paths
        // regenerate the captcha, so a code that was already used is never reused.
        switch (message.what) {
            case 106:
                // The trade-login flag is cleared first. arg1 1 shows the connection-failure
                // dialog with its address chooser; other values only toast a String payload.
                app.isTradeLogin = false;
                if (message.arg1 != 1) {
                    if (message.obj instanceof String) {
                        showToast((String) message.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            case 100:
                if (message.arg1 == 0) {
                    // 连接返回成功则调用登录
                    account = etAccount.getText().toString().trim();
                    password = etPassword.getText().toString().trim();
                    authCode = etAuthCode.getText().toString().trim();
                    loginWithAddress(account, password, accountType);
                } else if (message.arg1 == 1) {
                    // Login succeeded. The chosen modes, password and code are copied into the
                    // shared account info for later screens. Any server hint text is shown first,
                    // and the risk flow starts only after that dialog's button is pressed.
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType=authCodeType;
                    app.qqAccountInfo.basicInfo.accountType=accountType;
                    mobileApp.echoInfo = mobileApp.qqAccountInfo.basicInfo.toDisplayString();
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    // 保存账号(不保存密码)
                    app.spUtils.putString("ACCOUNT" + account, "");
                    String hint_msg = mobileApp.qqAccountInfo.basicInfo.hintText;
                    if (!TextUtils.isEmpty(hint_msg)) {
                        Bundle riskInfoBundle = new Bundle();
                        riskInfoBundle.putString("dialog_content", hint_msg);
                        riskInfoBundle.putString("dialog_button", getString(R.string.ql_ok));
                        SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(riskInfoBundle);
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
                } else if (message.arg1 == 25) {
                    // Completes login after a successful code change: the new code that modfiyPwd
                    // stored in authCode replaces the saved one, then the same finishing steps as
                    // enterTrade run.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    recordLoginTime();
                    finish();
                } else if (message.arg1 == 36) {
                    // 试题信息返回
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Each record becomes a ServerInfo titled "code、name". getTailInt(i) is called
                    // for each row before its fields are read, and the list is rebuilt from
                    // scratch on every reply.
                    RecordTable2 table = (RecordTable2) message.obj;
                    questions.clear();
                    // 记录数量
                    int count = table.size();
                    for (int i = 0; i < count; i++) {
                        table.getTailInt(i);
                        int code = table.getInt(682);
                        String name = table.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = code;
                        info.title = code + "、" + name;
                        questions.add(info);
                    }
                    //题目和答案一一对应。一个题目下有不同的答案。
                    requestAnswers(protocolIndex);
                } else if (message.arg1 == 37) {
                    // 答案信息返回
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) message.obj;
                    int count = table.size();
                    for (int i = 0; i < count; i++) {
                        table.getTailInt(i);
                        String title = table.getString(687);
                        // Answers are assigned by position in groups of four: rows 0–3 go to
                        // question 0, and row 5 goes to question 1 (5 / 4 = 1). More rows than
                        // four times the question count would index past the list.
                        int index = i / 4;
                        questions.get(index).labels.add(title);
                    }
                    requestPaper(protocolIndex);
                } else if (message.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) message.obj;
                    // The paper title and the filled question list are passed to
                    // RiskCheckActivity. The list is an ArrayList, so the Serializable cast holds;
                    // any exception while starting the screen is only printed.
                    String testInfo = table.getString(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", testInfo);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // If isSubHandError is set or the payload is not a String, only the captcha is
                // refreshed, and the loading indicator stays up.
                if (isSubHandError || !(message.obj instanceof String)) {
                    refreshCaptcha();
                    return;
                }
                String msg = (String) message.obj;
                // 账户已做过机器绑定时，以安全方式1重新登录
                if (iniConfig.getInt("login", "qsdm", 0) == 34 && msg.contains("您的账户已做过机器绑定")) {
                    Logger.info("您的账户已做过机器绑定");
                    authCodeType = 1;
                    loginWithAddress(account, password, accountType);
                    break;
                }
                dismissLoading();
                if (msg.contains("连接交易服务器失败")) {
                    showErrorDialog("连接交易服务器失败!");
                    break;
                }
                // A server message is shown only when no connection-error dialog is already up, so
                // the two don't stack.
                if (errorDialog == null || !errorDialog.isShowing()) {
                    showMessage((String) message.obj);
                }
                refreshCaptcha();
                break;
            case 204:
                // With a working network the server is treated as unreachable and the
                // address-choosing dialog is offered; otherwise only a network toast is shown.
                dismissLoading();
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
     * Shows the server's risk text with server-defined buttons and branches on riskFlag and the
     * pressed button's value; with no risk text it goes straight to enterTrade. Flag empty or "0":
     * value "0" stays here, any other value enters trading. Flags "1" and "2": "0" stays, "1"/"2"
     * enter trading, "3"/"4" open the risk assessment. Flag "2" additionally reports "0", "1" and
     * "2" through sendRiskResult when riskSubmit is "1". Other flags or values do nothing beyond
     * closing the dialog.
     */
    private void showRiskDialog() {
        String riskFlag;
        String hint_msg;
        final SDXFragmentDialog dialog;
        riskFlag = mobileApp.qqAccountInfo.basicInfo.riskFlag;
        hint_msg = mobileApp.qqAccountInfo.basicInfo.riskInfo;
        Bundle riskInfoBundle;
        if (!TextUtils.isEmpty(hint_msg)) {
            riskInfoBundle = new Bundle();
            riskInfoBundle.putString("dialog_content", hint_msg);
            riskInfoBundle.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.dialogButton);
            dialog = SDXFragmentDialog.newInstance(riskInfoBundle);
            // Copied into a final local so the click listener can read it.
            final String finalRiskFlag = riskFlag;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {

                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // 测评之前弹出风险提示
                    if (TextUtils.isEmpty(finalRiskFlag) || "0".equals(finalRiskFlag)) {
                        if ("0".equals(item.value)) {
                            // 用户选择退出登录
                            return;
                        } else {
                            enterTrade();
                        }
                    }
                    if ("1".equals(finalRiskFlag)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            enterTrade();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                // A riskUrl that is not a web address is read as a comma list: the
                                // first character of its second item becomes protocolIndex and
                                // starts the in-app question, answer and paper requests, so
                                // "x,2abc" gives "2". Such a value needs at least one comma.
                                if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https")) {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskItem(protocolIndex);
                                } else {
                                    //风险评测选项
                                    Intent intent = new Intent();
                                    // Web addresses are opened with ACTION_VIEW in whatever app
                                    // handles them.
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                            // Returning here skips the riskSubmit handling below, so flag "1"
                            // never reports a choice.
                            return;
                        }
                    }
                    // When riskSubmit is "1", the pressed value is sent with sendRiskResult before
                    // the user either stays or enters trading.
                    String riskSubmit = mobileApp.qqAccountInfo.basicInfo.riskSubmit;
                    if ("2".equals(finalRiskFlag)) {
                        if ("0".equals(item.value)) {
                            // 退出交易
                            if ("1".equals(riskSubmit)) {
                                sendRiskResult(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(riskSubmit)) {
                                sendRiskResult(item.value);//风险提示
                                enterTrade();
                            } else {
                                enterTrade();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https")) {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskItem(protocolIndex);
                                } else {
                                    //风险评测选项
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    /**
     * needModifyPwd "1" diverts to the code-change dialog, and login then completes only in the
     * reply handler after the change. Otherwise login completes now: the flag is set, history is
     * saved, the heartbeat starts, routing happens, the time is recorded and this screen finishes.
     */
    private void enterTrade() {
        // 检查需要修改密码
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            onLoginSuccess();
            recordLoginTime();
            finish();
        }
    }

    /**
     * 修改密码
     */
    private void showModifyPwdDialog() {
        // The inflated view holds the old, new and confirm fields read by modfiyPwd.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks the trimmed fields in order (old, new and confirm must be non-empty, and new must
     * equal confirm) and stops at the first failure with a toast, so whitespace-only input counts
     * as empty. On success the new value is kept in authCode for the reply handler to store, and a
     * change request of kind 4 is sent.
     */
    public void modfiyPwd(View view){
        EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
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
        // 保存
        authCode = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * 风险测评，提交风险评测结果到服务器
     */
    private void sendRiskResult(String selectValue) {
        // Like each request below, this rebinds the trade network handler to this activity first,
        // so the reply reaches processMessage. The account id and trade password saved on login
        // success go into code and name, and the pressed button value goes into market.
        mobileApp.mTradeqqNet.setHandler(this.handler);
        AccountRequest fieldset = new AccountRequest();
        fieldset.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        fieldset.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        fieldset.market = selectValue;
        mobileApp.mTradeqqNet.sendConfirmation(fieldset);
    }

    /**
     * Starts the risk-test chain; its reply is handled as step 36 and triggers requestAnswers.
     */
    private void requestRiskItem(String protocol) {
        mobileApp.mTradeqqNet.setHandler(this.handler);
        AccountRequest fieldset = new AccountRequest();
        fieldset.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        fieldset.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        fieldset.value = protocol;
        mobileApp.mTradeqqNet.queryQuestions(fieldset);
    }

    /**
     * Second step of the chain; its reply is handled as step 37, which maps answers onto questions
     * and then calls requestPaper.
     */
    private void requestAnswers(String protocol) {
        mobileApp.mTradeqqNet.setHandler(this.handler);
        AccountRequest fieldset = new AccountRequest();
        fieldset.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        fieldset.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        fieldset.value = protocol;
        mobileApp.mTradeqqNet.queryAnswers(fieldset);
    }

    /**
     * Last step of the chain; its reply is handled as step 39, which opens RiskCheckActivity.
     */
    private void requestPaper(String protocol) {
        mobileApp.mTradeqqNet.setHandler(this.handler);
        AccountRequest fieldset = new AccountRequest();
        fieldset.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        fieldset.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        fieldset.value = protocol;
        mobileApp.mTradeqqNet.queryPaper(fieldset);
    }

    /**
     * The old code goes in name and the new one in value, next to the account id and trade
     * password saved on login success. The step-25 branch of processMessage is the one that
     * finishes login after a code change.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int kind) {
        app.mTradeqqNet.setHandler(this.handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = kind;
        app.mTradeqqNet.changePassword(paramItem);
    }

    /**
     * 记录登录时间
     */
    private void recordLoginTime() {
        // 年月日 时分秒
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Local time with a 24-hour clock, stored as text under login_time_qq.
        String date = sDateFormat.format(new Date());
        Logger.info("当前时间：" + date);
        app.spUtils.putString("login_time_qq", "" + date);
    }

    /**
     * 统一点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Login click: the trimmed account and password must be non-empty and the captcha must
        // pass before anything connects. Without READ_PHONE_STATE the connect is deferred to
        // onRequestPermissionsResult under request code 122, which connects whether or not the
        // permission is granted.
        int resId = v.getId();
        if (resId == R.id.btn_login_trade) {
            account = etAccount.getText().toString().trim();
            password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            // 检验验证码
            if (!checkAuthCode()) return;
            // Clearing this lets connection-error dialogs show again after an earlier address
            // choice.
            addrSelecting = false;

            //获取设备id
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                //请求读取手机状态权限(动态申请，兼容android6.0)
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTrade(addrList);
            }
        } else if (resId == R.id.layout_loginqq_on) {
            // 设置登录等待时间
            progressPopup = new LoginSeekBarPopup(this, 0);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(layoutProgress, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                //设置监听
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String text) {
                        //展示最新的时间
                        tvProgressMinute.setText(text + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", text);
                        app.ProgressTimeQQ = text;
                    }
                });
            }
        } else if (resId == R.id.tv_back) {
            // Sets a cancel result for callers 2 and 9 before closing.
            onCancelLogin();
            finish();
        } else if (resId == R.id.iv_user) {
            // 跳转到账号管理
            Intent intent = new Intent(this, AccountManageActivity.class);
            // Started for request code 0; a result code of 577 brings back an account that
            // onActivityResult puts into the field.
            intent.putExtra("from_which_page_account", 13);
            // 启动采用让上面界面调用onActivityResult(requestCode, resultCode, data)
            startActivityForResult(intent, 0);
        } else if (resId == R.id.iv_authCode) {
            refreshCaptcha();
        } else if (resId == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // With one type or none there is nothing to choose, so the click is ignored.
            if (accountTypes.size() <= 1) return;
            showAccountTypeChooser(accountTypes);
        } else if (resId == R.id.bt_check) {
            // Same rule for security modes.
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeChooser(authCodeTypes);
        } else if (resId == R.id.tv_clear ){
            etAccount.setText("");
        }
    }

    /**
     * 读配置文件
     */
    private void loadTradeConfig() {
        // Reads the login section's account-type and security-mode settings, each a '|'-separated
        // list of comma-separated fields, rebuilds both SparseArrays and chooses the current
        // values. Account types take label, code and flag from fields 1, 2 and 3; security modes
        // take label from field 1, flag from field 2 and code from field 3. The config is loaded
        // once and kept, and applyBroker replaces it when the broker changes.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String strAccountType = tradeCfg.getString("login", "账号类型", "");
        String strAuthCode = tradeCfg.getString("login", "安全方式", "");
        // Stored app-wide and sent as fileVersion in every login request.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + strAccountType);
        Logger.debug(TAG, "安全方式:" + strAuthCode);

        // Splitting always yields at least one element, so an empty setting still produces one
        // entry built from an empty string.
        String[] accountTypeConfig = strAccountType.split("\\|");
        authCodeTypes.clear();
        accountTypes.clear();

        if (accountTypeConfig.length > 0) {
            for (int i = 0; i < accountTypeConfig.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(accountTypeConfig[i], 1, ',');
                item.code = QuoteUtils.getIntField(accountTypeConfig[i], 2, ',');
                item.flag = QuoteUtils.getIntField(accountTypeConfig[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // A saved account_type_qq wins; with none (-1) the first configured type is used. Code 7
        // labels the field as a customer number, and any other code as a fund account.
        int acctType = app.spUtils.getInt("account_type_qq", -1);
        if (acctType == -1) {
            acctType = accountTypes.get(0).code;
        }
        if (acctType == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType = acctType;

        String[] authCodeConfig = strAuthCode.split("\\|");
        if (accountTypeConfig.length > 0) {
            for (int i = 0; i < authCodeConfig.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(authCodeConfig[i], 1, ',');
                item.code = QuoteUtils.getIntField(authCodeConfig[i], 3, ',');
                item.flag = QuoteUtils.getIntField(authCodeConfig[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // Applies the rebuilt modes to the code field, captcha image and chooser button.
        refreshAuthCodeUI();

    }

    // 显示账号类型对话框函数
    private void showAccountTypeChooser(SparseArray<AccountTypeItem> items) {
        // Preselects the entry whose code equals the current accountType, falling back to the
        // first. A choice is saved, becomes the type for the next login, and updates the field
        // label by the same code-7 rule as loadTradeConfig.
        int selIndex = 0;
        //账号类型集合
        String[] selItems = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType)
                selIndex = i;
            selItems[i] = items.get(i).label;
        }

        // 使用builder
        MultiChoiceDialog builder = new MultiChoiceDialog(this);
        //显示账户类型名称集合，选中项,点击事件
        builder.setItems(selItems, selIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, final int index) {

                app.spUtils.putInt("account_type_qq", items.get(index).code);
                accountType = items.get(index).code;
                if (items.get(index).code == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        builder.show();
    }

    // 显示账号安全类型
    private void showAuthCodeChooser(SparseArray<AccountTypeItem> items) {
        // Preselects the current mode. Choosing code 0 shows a fresh captcha; any other code
        // switches to password-style numeric entry and clears the field. The button takes the
        // chosen label.
        int selIndex = 0;
        //账号安全类型集合
        String[] selItems = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) selIndex = i;
            selItems[i] = items.get(i).label;
        }
        // 使用builder
        MultiChoiceDialog builder = new MultiChoiceDialog(this);
        //显示安全类型名称集合，选中项,点击事件
        builder.setItems(selItems, selIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, final int index) {

                app.spUtils.putInt("auth_code_qq", items.get(index).code);
                authCodeType = items.get(index).code;
                if (items.get(index).code == 0) {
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
                btnCheck.setText(item);

            }
        });
        builder.show();
    }

    // 账号输入框有内容时显示清除按钮
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clear button appears only while the account field is non-empty.
            if (s.length() > 0) {
                btnClear.setVisibility(View.VISIBLE);
            } else {
                btnClear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Addresses passed to connectTrade on a normal login; set in initLogic and applyBroker. The
     * address chooser connects with its own one-item list and leaves this field unchanged.
     */
    private List<String> addrList;

    /**
     * True while the address chooser is open, which suppresses showErrorDialog. It is cleared when
     * an address is confirmed or on the next login click.
     */
    private boolean addrSelecting;

    /**
     * 连接交易服务器
     */
    private void connectTrade(List<String> addrList) {
        // The app builds the trade network object from the address list, and null means no usable
        // address. If a connection already exists, loginTrade is called right away; otherwise
        // connect() is called, and the reply handler sends the login once the connect succeeds.
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(this.handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 获取设备码后发送登录请求
     *
     * @param accountQQ_zjzh
     * @param AccountQQ_pwd
     * @param accountType
     */
    public void loginWithAddress(String accountQQ_zjzh, String AccountQQ_pwd, int accountType) {
        // Resolves a device id asynchronously and sends the login with it, falling back to
        // DeviceUtils.getDeviceId() on failure, so one login packet is sent either way.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginPacket(accountQQ_zjzh,AccountQQ_pwd,accountType,deviceId);
            }
            @Override
            public void onFailure() {
                String androidId = DeviceUtils.getDeviceId();
                sendLoginPacket(accountQQ_zjzh,AccountQQ_pwd,accountType,androidId);
            }
        });
    }

    /**
     * Builds the login request from the arguments plus app-wide state: stored phone, IMEI and IMSI
     * from the permission step, branch code and config file version. Only security mode 4 sends
     * the typed code; every other mode sends an empty code, so a captcha (mode 0) is checked only
     * on the device. The request is also kept as JSON in app.qqLoginInfo.
     */
    private void sendLoginPacket(String accountQQ_zjzh, String AccountQQ_pwd, int accountType, String deviceId){
        // 发送登录数据包
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        // 必须绑定
        app.mTradeqqNet.setHandler(this.handler);
        LoginRequest request = new LoginRequest();
        request.accountType = accountType;//资金账号
        request.clientType = 6;
        request.flag = 0;
        request.account = accountQQ_zjzh;
        request.phone = app.spUtils.getString("phone");
        request.password = AccountQQ_pwd;
        request.deviceId = deviceId;
        // Sent as "model,release" from the platform Build values.
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        request.version = "V5.2.0.217(20191223-1)";
        // 新增(安卓本地物理网卡地址)
        request.macAddress = DeviceUtils.getMacAddress(this);
        request.imei = app.IMEI; // 动态申请权限取的IMEI
        request.imsi = app.IMSI; // 动态申请权限取的IMSI
        request.fundAccount = app.yybCode; // 营业部代码
        if (authCodeType == 4) {
            //短信验证
            request.authType = authCodeType;
            request.authCode = etAuthCode.getText().toString().trim();
        } else {
            request.authType = authCodeType;
            request.authCode = "";
        }
        //配置文件版本
        request.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(request);
        app.qqLoginInfo = new Gson().toJson(request);
    }

    // 期权交易登录成功之后进行跳转
    private void onLoginSuccess() {
        app.spUtils.putString("account_qq", account);
        saveAccountToHistory();
        // 启动心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_OK);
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
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 12) {
            setResult(986);
        } else if (fromWhichPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromWhichPage == 15) {
            setResult(985);
        } else if (fromWhichPage == 19) {
            // Reuses the incoming intent, so every extra this screen received reaches the policy
            // screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        }
    }

    private void onCancelLogin() {
        // Only callers 2 and 9 get an explicit RESULT_CANCELED; the others get the default result.
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * 保存登录信息到记录
     */
    private void saveAccountToHistory() {
        // Scans slots QQ_Account0..QQ_Account<count> and removes the first slot whose saved name
        // equals the account. addAccountRecord then appends a new record, and the count is saved.
        // Example: count 2 with the account in slot 1 removes slot 1, writes slot 3 and saves 3,
        // so slot numbers keep growing and freed slots are not reused.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            // 移除重复账号
            if (AccountStore.load(gson, storeHelper, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, storeHelper, "QQ_Account" + i).name, account)) {
                AccountStore.remove(storeHelper, "QQ_Account" + i);
                break;
            }
        }
        // 重新保存
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);

    }

    private void addAccountRecord() {
        // The count is incremented first, so with a count of 0 the first record lands in
        // QQ_Account1. Each shareholder name from the login reply becomes one item of the record.
        app.COUNTQQ = app.COUNTQQ + 1;
        // 账号
        GroupInfo accountItem = new GroupInfo();
        accountItem.name = account;
        accountItem.code = "";
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            //获取名字
            String key = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = key;
            accountItem.items.add(groupItem);
        }
        // 存储 key统一带上QQ_Account
        AccountStore.save(accountItem, gson, this.storeHelper, "QQ_Account" + app.COUNTQQ);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone-verification screen; a 0 result (RESULT_CANCELED) closes login. A
        // 577 result from any request carries an account for the field.
        if (requestCode == 1 && resultCode == 0) {
            this.finish();
        } else if (resultCode == 577) {
            etAccount.setText(data.getStringExtra("account_qq_zjzh"));
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
    }

    /**
     * 刷新验证码
     */
    private void refreshCaptcha() {
        // 生成本地验证码
        captcha = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(captcha));
        captchaGenerator.createCaptcha(captcha).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(captcha);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * 检验输入框内验证码是否正确
     *
     * @return true正确，false错误
     */
    private boolean checkAuthCode() {
        // The check runs only when the captcha mode (0) is selected and authCodeMode is 1. The
        // trimmed input must equal the captcha exactly, so " 4821 " passes for 4821, while a
        // mismatch shows a message and draws a new code.
        if (authCodeType != 0) {
            return true;
        }
        String authCode = etAuthCode.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (authCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!captcha.equals(authCode)) {
            showMessage("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }


    // 用户交互响应函数
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 122 is the request code used by the login click. A denial still connects, with
        // placeholder IMEI and IMSI strings in the request.
        switch (requestCode) {
            case 122:
                // Status为PERMISSION_GRANTED，代表有权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addrList);
                } else {
                    // 权限被拒绝处理
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addrList);
                }
                break;
        }
    }

    /**
     * 根据文件名称来读取券商信息称以及id
     */
    public void initBrokerInfo() {

        //只有券商代码为0时才显示券商选择
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        int id = app.spUtils.getInt("brokers_code");
        //说明获取到了券商的名称以及id
        if (id != 0) {
            //存储内存信息
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code"); // 获取券商代码
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name"); // 获取券商名称
            applyBroker(app.mBrokersInfo);
        } else {
            tvBrokerName.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    //跳转券商选择页面
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * EventBus处理回调方法
     * 用户选择券商后调用
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        // Runs on the main thread; events without broker info are ignored. The broker is applied
        // before its code and name are saved for the next initBrokerInfo.
        PairBean brokersInfo = event.getInfo();
        if (brokersInfo == null) {
            return;
        }
        applyBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.code);
        app.spUtils.putString("brokers_name", brokersInfo.name);
    }

    /**
     * Shows the broker name and the icon found as mipmap appicon_<code>; getIdentifier returns 0
     * when there is none, and login_icon is used instead. It then collects this broker's addresses
     * from the saved addr_list and from the bundled brokers.cfg, keeping entries that contain the
     * broker name but not "股票", and only the part before an entry's first '|'.
     */
    private void applyBroker(PairBean brokersInfo) {
        tvBrokerName.setText(brokersInfo.name);
        app.mBrokersInfo = brokersInfo;
        String imgName = "appicon_" + brokersInfo.code;
        //动态图片icon获取
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        ivBrokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> tempAddrs = new HashSet<>();
        //已保存的服务器地址列表
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1..addrN are read, where N is the number of '|' characters in the whole
            // string. Reading stops at the first key that is missing or empty.
            int count = countOccurrences(serverAddrList, "|");
            int start = 1;
            while (start <= count) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + start, '=', ',');
                //读取的时候在这里可以做一些筛选
                if (!TextUtils.isEmpty(serveraddr)) {
                    if (serveraddr.contains(brokersInfo.name) && !serveraddr.contains("股票")) {
                        Logger.debug(TAG, "serveraddr:" + serveraddr);
                        tempAddrs.add(serveraddr.split("\\|")[0]);
                    }
                } else {
                    break;
                }
                start = start + 1;
            }
        }
        //本地的文件地址
        IniFile caifuqqCfg = new IniFile();
        // Addresses bundled in brokers.cfg are merged with the saved ones; the set drops
        // duplicates between the two sources.
        caifuqqCfg.parse(caifuqqCfg.readText(context, "brokers.cfg"));
        String addrList = caifuqqCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        //地址之间是用|拼接的
        int count = countOccurrences(addrList, "|");
        int start = 1;
        while (start <= count) {
            //获取地址加字符（addr1,addr2,addr3）
            String localaddr = QuoteUtils.getKeyValue(addrList, "addr" + start, '=', ',');
            if (!TextUtils.isEmpty(localaddr)) {
                //判断是该券商下的，不包含股票的地址
                if (localaddr.contains(brokersInfo.name) && !localaddr.contains("股票")) {
                    Logger.debug(TAG, "localaddr:" + localaddr);
                    tempAddrs.add(localaddr.split("\\|")[0]);
                }
            } else {
                break;
            }
            start = start + 1;
        }
        //合并后的地址存入交易地址列表
        List<String> exportAddrs = new ArrayList<>();
        // Copying from a HashSet loses the source order, so the stored list order is arbitrary.
        exportAddrs.addAll(tempAddrs);
        for (String addr : exportAddrs) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        // The full list is saved for the address chooser, while connectTrade gets the
        // keyword-filtered one.
        app.spUtils.putList(exportAddrs, "addr_trade_qq");
        this.addrList = filterByKeyword(exportAddrs, app.spUtils.getString("select_addr_trade_qq"));

        //券商切换后重新加载交易配置
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches by searching again from one past each hit; the -2 sentinel makes the first
     * search start at index 0. Example: "a|b|c" finds "|" at 1 and 3, then -1, giving 2. An empty
     * input returns 0.
     */
    private int countOccurrences(String input, String substring) {
        int count = 0;
        int index = -2; //初始化索引为-2
        // index等于-1的情况，不执行循环体
        while (index != -1) {
            //首次执行
            if (index == -2) {
                //设置为-1，循环执行
                index = -1;
            }
            //从上次匹配位置的下一个字符开始匹配
            index = input.indexOf(substring, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 连接交易服务器失败弹窗
     */
    private void showErrorDialog(String message) {
        // No error dialog while the address chooser is open, so a failed connect from the chooser
        // does not stack another dialog.
        if (addrSelecting) {
            return;
        }
        try {
            // Any dialog already showing is closed and replaced, so only the newest message stays
            // on screen.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(CaiFuLoginForQQActivity.this, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK offers the stored addresses so the user can pick a different server.
                    showAddressChooser();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            // Dialog failures, for example with the window already gone, are only logged.
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressChooser() {
        // Lists the stored addresses by their second '|' field and marks and preselects the one
        // equal to the current connection. Confirming connects to that address alone without
        // changing addrList. A missing or empty list does nothing.
        List<String> addrList = app.spUtils.getList("addr_trade_qq");
        String connectedAddress = app.mConnectAddress.qqAddress;
        if (addrList == null || addrList.size() < 1) {
            return;
        } else {
            List<String> values = new ArrayList<>();
            int index = 0;
            int selectedIndex = 0;
            for (String address : addrList) {
                String addr = QuoteUtils.getField(address, 2, '|');
                if (TextUtils.equals(address, connectedAddress)) {
                    addr += " (当前连接服务器)";
                    selectedIndex = index;
                }
                values.add(addr);
                index++;
            }
            // Stays true if the dialog is dismissed without a choice, until the next login click
            // clears it.
            addrSelecting = true;
            SingleChoiceDialog dlg = new SingleChoiceDialog(CaiFuLoginForQQActivity.this);
            dlg.setTitle("选择交易服务器");
            dlg.setItems(values, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String value, int index) {
                    //选择后建立这个连接
                    List<String> result = new ArrayList<>();
                    result.add(addrList.get(index));
                    Logger.debug("address==选择==>" + result.get(0));
                    connectTrade(result);
                    addrSelecting = false;
                }
            });
            dlg.show();
        }
    }

    // 返回第一个包含关键字的地址，没有则返回全部地址
    private List<String> filterByKeyword(List<String> addrs, String keyword) {
        // Returns a new one-element list holding the first address that contains keyword, or the
        // input list itself (the same object) when the keyword is empty or nothing matches.
        // Example: [A1, B2] with "B" gives [B2], and with "C" gives [A1, B2].
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            for (String addr : addrs) {
                if (addr.contains(keyword)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addrs;
        } else {
            return result;
        }
    }

}
