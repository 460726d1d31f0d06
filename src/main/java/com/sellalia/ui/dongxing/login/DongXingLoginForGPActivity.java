/*
 * Runs the stock-trading login screen: it builds account-type, security-mode and optional
 * department choices from the trade configuration, checks the inputs and the on-screen captcha,
 * connects to a trade server and sends a login request with device identifiers. Server replies
 * come back through the handler into processMessage, which moves the flow on: account hint, risk
 * notice, a questionnaire fetch in three chained requests, or a forced password change, and then
 * routing by the caller's page code. Fields such as account, password, authCodeType, tradeAddrs
 * and protocolIndex carry state between clicks, dialogs and those replies. Picking a broker
 * rebuilds the server address list and reloads the configuration.
 */
package com.sellalia.ui.dongxing.login;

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
import android.support.annotation.NonNull;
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
import com.sellalia.login.LoginForGPActivity;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses the inherited members app, iniConfig, handler, activity, context and isSubHandError, which
 * are not declared in this class; every network request here points the shared trade connection at
 * the inherited handler first.
 */
public class DongXingLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginForGPActivity.class.getSimpleName();
    private ProgressDialog progressDialog = null;
    private TextView titleView;
    private TextView backView;
    private EditText userEdit;// 帐号输入框
    private EditText pwdEdit;// 密码输入框
    private TextView accTypeView;// 账户类型
    private Button loginButton;// 登陆按钮
    private LinearLayout layoutLoginOn;// 时长选择布局
    private TextView minuteView;// 时长分钟
    // 以下是选择营业部UI
    private RelativeLayout yybCodeLayout;// 营业部选择layout
    private Spinner yybSpinner;// 营业部选择框
    private TextView yybView;// 营业部textview
    private ImageView yybHelpIcon;// 营业部下拉图标

    private ImageView userIcon;
    // 以下是验证码UI
    private EditText authCodeEdit;// 验证码文本框
    private ImageView authCodeIcon;// 验证码
    private RelativeLayout authCodeLayout;// 验证码所在布局
    /**
     * Caller code read from the from_which_page extra, -1 when absent. onLoginSuccess routes on 2,
     * 3, 5, 9, 10, 14 and 18, cancelResult looks only at 2, and initLogic leaves the account box
     * blank for 3.
     */
    private int fromWhichPage = -1;
    public Gson gson = new Gson();
    /**
     * Captured from the inputs on the login click and again in the arg1 0 branch; later saved as
     * the last account and written into the account history.
     */
    private String account;
    private String password;
    /**
     * Holds the captcha or token text at login time, then the new password once modfiyPwd accepts
     * it, so the arg1 25 branch can store it as the auth code.
     */
    private String newPassword;

    public SpUtils cacheStore;
    private DepartmentAdapter depAdapter = null;
    /**
     * Static, so one list is shared by every instance of this activity and kept across them; each
     * entry has the form "name,code" as built in setupDepartment.
     */
    private static String[] depNames = null;
    /**
     * 1 when the trade configuration asks for a department and -1 otherwise; saveBusinessCode
     * writes only when it is 1.
     */
    private int depFlag = -1;
    private String selectedDep = "";
    /**
     * Stays -1 until the spinner reports a selection, and is the value persisted as
     * "Busines_Code".
     */
    private int selectedDepIndex = -1;

    /**
     * Read from the LoginAuthCode section; only 1 shows the captcha row and turns on the local
     * captcha check in checkAuthCode.
     */
    private int authCodeMode = -1;// 认证口令模式
    /**
     * The digits last drawn by refreshAuthCode; checkAuthCode compares the typed text against this
     * exact string.
     */
    private String authCodeText;// 验证码的内容
    private CaptchaGenerator authCodeGen = new CaptchaGenerator();// 验证码生成器

    /**
     * Code sent as LoginRequest.accountType; code 7 switches the label to the customer-number
     * wording.
     */
    private int accountType;// 账户类型
    /**
     * Security-mode code: 0 means the local image captcha checked on the device, 4 sends the typed
     * code with the login request, any other code sends an empty code.
     */
    private int authCodeType;// 安全方式

    protected IniFile ztIniFile;// 营业部配置文件
    private IniFile tradeCfg = null;

    /**
     * Both arrays are keyed by position 0..n-1, so get(i) walks the entries in the order they
     * appear in the configuration.
     */
    private SparseArray<AccountType> accountTypes = new SparseArray<>();
    private SparseArray<AccountType> authCodeTypes = new SparseArray<>();
    /**
     * Filled by the arg1 36 branch, given answer labels by the arg1 37 branch and passed to
     * RiskCheckActivity by the arg1 39 branch.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    private TextView clearView;//清空账户信息
    private TextView brokerNameView;  //券商名称
    private ImageView brokerIconView;
    /**
     * Addresses handed to connectTradeServer; either the stored list or the single entry matching
     * the saved server selection.
     */
    private List<String> tradeAddrs;
    private DialogUtils dialogUtils;
    /**
     * True while the server picker is open, which keeps showErrorDialog silent; cleared when a new
     * connection starts and after a pick.
     */
    private boolean addrDialogShowing;
    private QlMobileApp appInstance;//全局变量
    /**
     * Questionnaire code taken from the interactive-page value in showRiskInfo and reused by all
     * three questionnaire requests and the RiskCheckActivity extras.
     */
    private String protocolIndex;
    private Button checkButton;


    /**
     * 屏蔽截屏和多屏显示
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and showing the window on non-secure displays while
        // passwords are typed here.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is on and no phone number is stored, phone verification is launched
        // first; onActivityResult closes this screen if that request (code 1) returns result 0.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        // The layout is set here, and the view lookups in initView need it in place.
        setContentView(R.layout.ql_activity_login_gp);
        appInstance = QlMobileApp.getInstance();

    }

    @Override
    public void processMessage(Message msg) {
        // Replies from the trade connection; what 100 carries progress, with the step chosen by
        // arg1, while 107, 102 and 205 report failures.
        switch (msg.what) {
            case 100:
                // Re-reads the three inputs at this point, so edits made since the click are what
                // get sent.
                if (msg.arg1 == 0) {
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    newPassword = authCodeEdit.getText().toString().trim();
                    loginWithDeviceInfo(account, password, accountType);
                } else if (msg.arg1 == 1) {// 登录成功
                    // Copies the chosen modes and credentials into the shared account info;
                    // sendRiskAnswer, the questionnaire requests and sendModifyPwd later
                    // authenticate with this stored password.
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.authType = authCodeType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With this feature on, an account hint dialog (if the server sent one) comes
                    // before the risk notice; otherwise login goes straight to proceedLogin.
                    if (appInstance.gpSdxEnable) {
                        String accountHint = appInstance.gpAccountInfo.basicInfo.accountHint;// 账号提示
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 mRecordSet = (RecordTable2) msg.obj;
                    questions.clear();
                    int realCount = mRecordSet.size();
                    for (int index = 0; index < realCount; index++) {
                        // Called with the row index before that row's field reads, so each getInt
                        // and getString below reads row index.
                        mRecordSet.getTailInt(index);
                        int papercode = mRecordSet.getInt(682);
                        String question = mRecordSet.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = papercode;
                        // Numbering starts at 1 and prefixes the title, e.g. the third row gets
                        // sortOrder 3 and a title like "3、" followed by the question.
                        info.sortOrder = index + 1;
                        info.title = info.sortOrder + "、" + question;
                        questions.add(info);
                    }
                    // Chains the next request with the same protocolIndex; answers can only attach
                    // once questions is filled.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 mRecordSet = (RecordTable2) msg.obj;
                    int realCount = mRecordSet.size();
                    for (int index = 0; index < realCount; index++) {
                        mRecordSet.getTailInt(index);
                        String answer = mRecordSet.getString(687);
                        // Answers whose question code is not in questions are dropped; several
                        // answers for one code are appended in row order.
                        ServerInfo info = ServerInfo.findByCode(mRecordSet.getInt(682), questions);
                        if (info != null) {
                            info.labels.add(answer);
                        }
                    }
                    requestPaperDetail(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 mRecordSet = (RecordTable2) msg.obj;
                    String paperTitle = mRecordSet.getString(693);
                    try {
                        Intent intent = new Intent(DongXingLoginForGPActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // Passed as Serializable so the whole list travels in the bundle;
                        // ArrayList supports this.
                        bundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Login failed: the logged-in flag is cleared and the captcha redrawn so a retry needs
            // fresh digits. arg1 1 means a connection failure and offers the server picker,
            // otherwise a String obj is shown as a toast.
            case 107:// 交易登陆失败
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    // Messages flagged as sub-account errors by the base class are ignored here
                    // except for the captcha refresh at the end.
                    if (!isSubHandError) {// 非子帐号错误
                        String message = (String) msg.obj;
                        // When the login section's qsdm is 34 and the message reports a device
                        // binding, the login is retried at once with security mode 1 and the
                        // loading dialog kept up.
                        if (iniConfig.getInt("login", "qsdm", 0) == 34) {
                            if (message.contains("您的账户已做过机器绑定")) {
                                Logger.info("您的账户已做过机器绑定");
                                authCodeType = 1;
                                loginWithDeviceInfo(account, password, accountType);
                                return;
                            }
                        }
                        dismissLoading();
                        if (message.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else {
                            // No extra message is stacked while the connection-error dialog is
                            // still showing.
                            if (dialogUtils == null || !dialogUtils.isShowing()) {
                                showMessage((String) msg.obj);
                            }
                        }
                    }
                }
                refreshAuthCode();

                break;
            case 205:
                dismissLoading();
                // Tells a missing network apart from an unreachable server; only the latter offers
                // the server picker.
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows the server's risk text with its buttons. Button value "0" stops. With an empty or "0"
     * risk type any other value proceeds. With type "1" or "2", values 1 and 2 proceed and 3 and 4
     * open the interactive page. With type "2" and create type "1" the choice is also sent back.
     */
    private void showRiskInfo() {
        final String riskInfo = appInstance.gpAccountInfo.basicInfo.riskInfo;// 风险问题
        if (!TextUtils.isEmpty(riskInfo)) {// 判断是否有风险信息
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", appInstance.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskType = appInstance.gpAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                    dialog.dismiss();
                    // The "0" branch does not return, so the checks below also run, though they
                    // only act for types "1" and "2".
                    if (TextUtils.isEmpty(riskType)||"0".equals(riskType)) {
                        if("0".equals(button.value)){
                            return;
                        }
                        proceedLogin();
                    }
                    if("1".equals(riskType)){
                        if("0".equals(button.value)){
                            return;
                        }else if("1".equals(button.value)||"2".equals(button.value)){
                            proceedLogin();
                        } else if("3".equals(button.value) || "4".equals(button.value)){
                            String mutualInfoPage = appInstance.gpAccountInfo.basicInfo.mutualUrl;//互动页面
                            if (!TextUtils.isEmpty(mutualInfoPage)) {
                                // Any value starting with http, which includes https, opens in an
                                // external viewer; anything else is treated as a comma-separated
                                // questionnaire reference.
                                if (mutualInfoPage.toLowerCase().startsWith("http") || mutualInfoPage.toLowerCase().startsWith("https")) {// 网页
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(mutualInfoPage));
                                    startActivity(intent);
                                } else {// 互动页面
                                    String[] mutualInfoPages = mutualInfoPage.split(",");
                                    // Takes the first character of the second comma-separated
                                    // part, e.g. "a,3b" gives "3"; the value needs at least one
                                    // comma and a non-empty second part.
                                    protocolIndex = mutualInfoPages[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                        // Read for every risk type but used only for type "2", where "1" means the
                        // chosen value is reported with sendRiskAnswer.
                        String riskCreateType = appInstance.gpAccountInfo.basicInfo.riskCreateType;
                        if("2".equals(riskType)){
                            if("0".equals(button.value)){
                                if("1".equals(riskCreateType)){
                                    sendRiskAnswer(button.value);
                                }
                            }else if("1".equals(button.value)||"2".equals(button.value)){
                                if("1".equals(riskCreateType)){
                                    sendRiskAnswer(button.value);
                                    proceedLogin();
                                }else {
                                    proceedLogin();
                                }
                            } else if("3".equals(button.value) || "4".equals(button.value)){
                                String mutualInfoPage = appInstance.gpAccountInfo.basicInfo.mutualUrl;//互动页面
                                if (!TextUtils.isEmpty(mutualInfoPage)) {
                                    if (mutualInfoPage.toLowerCase().startsWith("http") || mutualInfoPage.toLowerCase().startsWith("https")) {// 网页
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(mutualInfoPage));
                                        startActivity(intent);
                                    } else {// 互动页面
                                        String[] mutualInfoPages = mutualInfoPage.split(",");
                                        protocolIndex = mutualInfoPages[1].substring(0, 1);
                                        Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                        requestQuestions(protocolIndex);
                                    }
                                }
                            }
                    }

                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {// 无风险信息
            proceedLogin();
        }
    }
    /**
     * A server flag of "1" forces the password-change dialog before login counts as done; the arg1
     * 25 reply then completes it.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }
    /**
     * 风险调查
     */
    private void sendRiskAnswer(String value) {
        // Reports the chosen button value in the market field, authenticated with the stored
        // account id and trade password.
        appInstance.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = appInstance.gpAccountInfo.basicInfo.accountId;// 资金账号
        accountRequest.name = appInstance.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = value;
        appInstance.mTradegpNet.sendConfirmation(accountRequest);
    }
    /**
     * 取风险调查试题信息
     */
    private void requestQuestions(String value) {
        // First of three chained requests; the arg1 36 branch fills questions and then calls
        // requestAnswers.
        appInstance.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = appInstance.gpAccountInfo.basicInfo.accountId;// 资金账号
        fieldSet.name = appInstance.gpAccountInfo.basicInfo.tradePassword;// 密码
        fieldSet.value = value;// 对应的风险信息code
        appInstance.mTradegpNet.queryQuestions(fieldSet);
    }

    /**
     * Second step, called from the arg1 36 branch once questions is rebuilt.
     */
    private void requestAnswers(String value) {
        appInstance.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = appInstance.gpAccountInfo.basicInfo.accountId;// 资金账号
        accountRequest.name = appInstance.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = value;
        appInstance.mTradegpNet.queryAnswers(accountRequest);
    }

    /**
     * Last step, called from the arg1 37 branch; the arg1 39 branch then opens the questionnaire
     * screen.
     */
    private void requestPaperDetail(String value) {
        appInstance.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = appInstance.gpAccountInfo.basicInfo.accountId;// 资金账号
        accountRequest.name = appInstance.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = value;
        appInstance.mTradegpNet.queryPaper(accountRequest);
    }


    /**
     * 弹出修改口令对话框
     */
    private void showModifyPwdDialog() {
        View dialogView = getLayoutInflater().inflate(
                R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        // Confirming the dialog runs the checks in modfiyPwd; a failed check shows a toast and
        // sends nothing.
        dialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * 修改股票交易口令
     */
    public void modfiyPwd(View dialogView) {
        // Checks run in order (old, new, confirm not empty, then new equals confirm) and stop at
        // the first failure; all three values are trimmed.
        EditText pwdEdit = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText newPwdEdit = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = (EditText) dialogView.findViewById(R.id.et_confirmPwd);
        String oldPwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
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
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Set before sending so the arg1 25 reply can store it.
        newPassword = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * 请求修改密码
     * @param oldPwd 原密码
     * @param newPwd 新密码
     * @param kind 类别
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int kind) {
        // Authenticates with the stored account id and trade password, carrying the old and new
        // passwords in name and value and the kind code in kind.
        app.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        paramItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = kind;
        app.mTradegpNet.changePassword(paramItem);
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initView() {
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        // Read once here; refreshAuthCodeUi and checkAuthCode depend on it from then on.
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);// 认证口令模式
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIconView = findViewById(R.id.iv_qsicon);
        userEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        accTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        layoutLoginOn = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        yybView = findViewById(R.id.tv_yyb);
        yybCodeLayout = findViewById(R.id.rl_yyb_code);
        yybHelpIcon = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        cacheStore = SpUtils.getInstance(this);
        // Restores the account-history counter so saveAccountHistory keeps numbering slots from
        // the last saved value.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);//验证码
        userEdit.addTextChangedListener(accountWatcher);
    }
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear link shows only when the account box has text, so clearing hides it again.
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }

        }
    };

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        layoutLoginOn.setOnClickListener(this);
        yybCodeLayout.setOnClickListener(this);
        yybHelpIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo can already reload the configuration through showBrokerInfo;
        // loadTradeConfig runs again here either way.
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        //根据业务传入参数设置账户Edit
        String codeex = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(codeex)) {
            if (fromWhichPage == 3) {
                codeex = "";
            } else {
                codeex = app.spUtils.getString("account_gp");
            }
        }
        userEdit.setText(codeex);
        userEdit.setSelection(userEdit.getText().toString().trim().length());
        // Only mode 1 shows the captcha row and draws the first digits.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();// 刷新验证码
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved duration overrides the app default and is copied back into it, so both hold the
        // same minutes.
        String ProgressTimeGPSp = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(ProgressTimeGPSp)) {
            minuteView.setText(ProgressTimeGPSp + "分钟");
            app.ProgressTimeGP = ProgressTimeGPSp;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // Replaces any list set during initBrokerInfo with the stored one, narrowed to the saved
        // server selection if it matches.
        tradeAddrs = filterAddrs(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Picks the saved mode or the first configured one and adjusts the input: code 0 uses a plain
     * numeric field with the captcha image, other codes use a hidden numeric field with the image
     * hidden. With one mode and code 0 the selector button is hidden; with several it is labelled
     * with the saved mode.
     */
    private void refreshAuthCodeUi() {
        if (authCodeTypes.size() > 0) {
            int authCode = app.spUtils.getInt("auth_code_gp", -1);
            // A saved code that is not configured still becomes authCodeType, and then no label
            // matches in the loop below.
            if (authCode == -1) {
                authCode = authCodeTypes.get(0).code;
            }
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
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authCode) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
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
            // Only set when at least one mode is configured; otherwise authCodeType keeps its
            // previous value.
            authCodeType = authCode;
        }
    }

    /**
     * 加载配置文件
     */
    private void loadTradeConfig() {
        // Loaded once; showBrokerInfo sets tradeCfg again after resetting the configuration file.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String access = tradeCfg.getString("login", "账号类型", "");
        String authStr = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");// 获取交易版本
        // 账户类型
        String[] accessList = access.split("\\|");
        accountTypes.clear();
        if (accessList.length > 0) {
            for (int i = 0; i < accessList.length; i++) {
                AccountType accountType = new AccountType();
                // Account types take the label from field 1, the code from field 2 and the flag
                // from field 3.
                accountType.label = QuoteUtils.getField(accessList[i], 1, ',');
                accountType.code = QuoteUtils.getIntField(accessList[i], 2, ',');
                accountType.flag = QuoteUtils.getIntField(accessList[i], 3, ',');
                accountTypes.put(i, accountType);
            }
        }
        // A code saved by showAccountTypePicker wins over the first configured entry.
        int accountCode = app.spUtils.getInt("account_type_gp", -1);// 获取保存的记录和和配置文件中的默认记录
        if (accountCode == -1) {
            accountCode = accountTypes.get(0).code;
        }
        if (accountCode == 7) {
            accTypeView.setText("账户类型(客户号)");
        } else {
            accTypeView.setText("账户类型(资金帐号)");
        }
        accountType = accountCode;

        // 安全方式
        String[] authCodeList = authStr.split("\\|");
        authCodeTypes.clear();
        if (accessList.length > 0) {
            for (int i = 0; i < authCodeList.length; i++) {
                AccountType accountType = new AccountType();
                accountType.label = QuoteUtils.getField(authCodeList[i], 1, ',');
                accountType.code = QuoteUtils.getIntField(authCodeList[i], 3, ',');
                accountType.flag = QuoteUtils.getIntField(authCodeList[i], 2, ',');
                authCodeTypes.put(i, accountType);
            }
        }
        // Runs after both arrays are filled, since refreshAuthCodeUi reads authCodeTypes and
        // setupDepartment reads the same tradeCfg.
        refreshAuthCodeUi();
        setupDepartment();
    }

    /**
     * 加载配置文件---加载营业部
     */
    private void setupDepartment() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Only the exact value "yes" turns on department selection; a missing key defaults to
        // "no".
        String strDepNames = tradeCfg.getString("login", "是否需要设置营业部", "no");// 默认不设置营业部
        if (TextUtils.equals(strDepNames, "yes")) {
            depFlag = 1;
        } else {
            depFlag = -1;
        }
        if (depFlag == 1) {
            yybCodeLayout.setVisibility(View.VISIBLE);
            ztIniFile = app.getTradZtMIniFile();
            // Entries dep1 to depN are read, N being DepAccount; empty entries are skipped, so a
            // spinner position can differ from the number in the key.
            int count = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int index = i + 1;
                String key = "dep" + index;
                String depValue = ztIniFile
                        .getString("trade_zhongtai", key, "");
                if (depValue.length() > 0) {
                    String strNames = QuoteUtils.getField(depValue, 1, ',');
                    int depCode = QuoteUtils.getIntField(depValue, 3, ',');
                    // Keeps fields 1 and 3 of each entry and joins them as "name,code", which the
                    // spinner and the selection listener split again.
                    depList.add(strNames + "," + depCode);
                }
            }
            depNames = depList.toArray(new String[0]);
            depAdapter = new DepartmentAdapter();
            yybSpinner.setAdapter(depAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDep = depNames[position];
                    selectedDepIndex = position;
                    // The code part becomes app.yybCode, sent as fundAccount in sendLoginRequest.
                    app.yybCode = selectedDep.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved spinner position; this index refers to the list as it was built
            // when it was saved.
            int code = getSavedBusinessCode();
            yybSpinner.setSelection(code);
        } else {
            yybCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Draws only the name part of each "name,code" entry; item and id are just the position.
     */
    private class DepartmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depNames == null ? 0 : depNames.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DepartmentAdapter.ViewHolder holder = null;
            // Reuses recycled rows through the tag holder so each row is inflated once.
            if (view == null) {
                holder = new DepartmentAdapter.ViewHolder();
                view = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, viewGroup, false);
                holder.textView = view.findViewById(R.id.tv_text);
                view.setTag(holder);

            } else {
                holder = (DepartmentAdapter.ViewHolder) view.getTag();
            }
            String[] name = depNames[i].split(",");
            holder.textView.setText("" + name[0]);
            return view;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    LoginSeekBarPopup progressPopup;

    @Override
    public void onClick(View v) {
        // Dispatches every click listener set in initListeners.
        int id = v.getId();
        if (id == R.id.btn_login_trade) {// 登录按钮
            account = userEdit.getText().toString().trim();// 账号
            password = pwdEdit.getText().toString().trim();// 密码
            // Account and password are trimmed and must be non-empty; the captcha check comes only
            // after both pass.
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "输入账户不能为空！",
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "输入密码不能为空！",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkAuthCode()) {// 检测认证口令
                return;
            }
            // 判断是否授予权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTradeServer(tradeAddrs);
            }
        } else if (id == R.id.layout_logingp_on) {
            // The chosen minutes are saved under "ProgressTimeGP_progress", which initLogic reads
            // on the next start.
            progressPopup = new LoginSeekBarPopup(this, 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(layoutLoginOn,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String obj) {
                        minuteView.setText(obj + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", obj);
                        app.ProgressTimeGP = obj;
                    }
                });
            }

        } else if (id == R.id.tv_back) {// 返回按钮
            // Reports RESULT_CANCELED to page 2 callers before closing.
            cancelResult();
            finish();
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {// 账号输入框右侧图片
            // The account manager hands a chosen account back with result code 577, which
            // onActivityResult puts in the account box.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {// 刷新验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // With one account type there is nothing to switch, so the picker is not shown; the
            // security-mode button follows the same rule.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodePicker(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            userEdit.setText("");
        }
    }

    /**
     * Preselects the entry whose code equals the current accountType, falling back to 0; the
     * choice is saved under "account_type_gp", which loadTradeConfig reads next time.
     */
    private void showAccountTypePicker(final SparseArray<AccountType> items) {
        int select = 0;
        String[] singleTypes = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                select = i;
            }
            singleTypes[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(singleTypes, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                app.spUtils.putInt("account_type_gp", items.get(which).code);
                accountType = items.get(which).code;
                if (items.get(which).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金帐号)");
                }

            }
        });
        dialog.show();
    }

    /**
     * Same pattern for security modes, saved under "auth_code_gp" for refreshAuthCodeUi; switching
     * to code 0 draws fresh digits, any other code clears the typed text.
     */
    private void showAuthCodePicker(final SparseArray<AccountType> items) {
        int select = 0;
        String[] singleTypes = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) {
                select = i;
            }
            singleTypes[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(singleTypes, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                app.spUtils.putInt("auth_code_gp", items.get(which).code);
                authCodeType = items.get(which).code;
                if (items.get(which).code == 0) {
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
        dialog.show();
    }

    /**
     * Shows loading, builds the shared trade connection for the given addresses and points it at
     * this screen's handler; replies arrive in processMessage.
     */
    private void connectTradeServer(List<String> tradeAddrs) {
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(tradeAddrs);
        // A null connection after init is reported as having no stock trading address, and the
        // loading dialog is closed.
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A connection that is not up uses the default connect; one already up goes straight to
        // the trade handshake.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Device id lookup is asynchronous; the login request is sent from its callback, and a failed
     * lookup falls back to DeviceUtils.getDeviceId().
     */
    public void loginWithDeviceInfo(String account, String password, int  accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                String defaultDeviceId = DeviceUtils.getDeviceId(); // 默认值
                sendLoginRequest(account, password, accountType, defaultDeviceId);
            }
        });
    }

    /**
     * Builds the login request from the arguments, stored device identifiers, the selected
     * department code and the app's file version, then keeps a JSON copy of it in app.gpLoginInfo.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = accountType;
        request.clientType = 0;
        request.flag = 0;
        request.account = account;
        request.password = password;
        request.phone = app.spUtils.getString("phone");
        request.deviceId = deviceId;
        request.macAddress = DeviceUtils.getDeviceId(this);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;// 营业部
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;// 型号,系统版本
        // Only mode 4 sends the typed code; mode 0 was already checked on the device and other
        // modes send an empty code.
        if (authCodeType == 4) {
            request.authType = authCodeType;
            request.authCode = authCodeEdit.getText().toString().trim();
        } else {
            request.authType = authCodeType;
            request.authCode = "";
        }
        request.fileVersion = app.fileVersion;

        app.mTradegpNet.sendLoginRequest(request);
        app.gpLoginInfo = new Gson().toJson(request);

    }
    // 登陆成功
    private void onLoginSuccess() {
        // Page 18 callers need the stock account id to equal the options account id; on a mismatch
        // the session is closed and the screen stays open.
        if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            showToast("期权与股票账户不一致");
            app.isGpLogin = false;
            app.mTradegpNet.closeSession();
            return;
        }
        Logger.debug(TAG, "fromWhere:" + fromWhichPage);
        app.spUtils.putString("account_gp", account);
        saveAccountHistory();
        // Page 2, 9 and 10 callers get a result (988 for page 10), while 5, 14 and 18 open the
        // next screen; page 3 calls finish early, and the saves below still run.
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 10) {
            setResult(988);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromWhichPage == 18) {
            // Reuses the incoming intent with its extras and only changes the target class.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    private void cancelResult() {
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Removes the first stored slot holding this account, then saves it under a new higher slot.
     * E.g. with COUNTGP 2 and the account in slot 1: slot 1 is removed, the entry goes to slot 3
     * and 3 is persisted.
     */
    private void saveAccountHistory() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            String tempName = "GP_Account" + i;
            if (AccountStore.load(gson, cacheStore, tempName) != null
                    && TextUtils.equals(AccountStore.load(gson, cacheStore, tempName).name, this.account)) {
                AccountStore.remove(cacheStore, tempName);
                break;
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);// 保存保存账号储存index值，用来获取
    }

    private void saveAccountInfo() {
        // Incremented before saving, so each save writes to a new slot number; shareholder names
        // become the group items.
        app.COUNTGP++;
        GroupInfo info = new GroupInfo();
        info.name = this.account;
        info.code = "";
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String gddm = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = gddm;
            info.items.add(item);
        }
        AccountStore.save(info, gson, cacheStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the local time as "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_gp", time + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 0 is RESULT_CANCELED, so leaving the phone verification launched in initData
        // closes this screen too.
        if (requestCode == 1 && resultCode == 0) {
            finish();
        } else if (resultCode == 577) {
            userEdit.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * 保存账号对应的营业部代码的下标
     */
    private void saveBusinessCode() {
        // Saves the spinner position for setupDepartment to restore; nothing is written when
        // departments are off.
        if (depFlag == 1) {
            app.spUtils.putInt("Busines_Code", selectedDepIndex);
        }
    }

    /**
     * Returns the stored "Busines_Code" index used as the spinner's starting position.
     */
    private int getSavedBusinessCode() {
        String BusinCode = app.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(BusinCode)) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    private void refreshAuthCode() {
        // Draws four new random digits into the captcha image; checkAuthCode compares against
        // these digits.
        authCodeText = authCodeGen.randomDigits(4);// 获取随机数字验证码
        authCodeIcon.setBackgroundDrawable(authCodeGen.createCaptcha(authCodeText));// 设置验证码图片
        authCodeGen.createCaptcha(authCodeText).getBitmap().recycle();
        // Debug builds prefill the digits for mode 0; release builds always clear the field, so a
        // retry needs typing again.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeText);// 设置验证码
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 检测认证口令
     *
     */
    private boolean checkAuthCode() {
        // Only mode 0 is checked here, and only when the captcha row is on (mode 1); a wrong entry
        // draws new digits before returning false.
        if (authCodeType != 0) {
            return true;
        }
        String checkCodeDefault = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (checkCodeDefault.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCodeText.equals(checkCodeDefault)) {// 判断是否相等
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both outcomes connect; without the permission fixed placeholder strings are sent in
        // place of IMEI and IMSI.
        switch (requestCode) {
            case 122:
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
     * 获取券商信息
     */
    public void initBrokerInfo() {
        // Broker selection applies only when qsdm is 0; any other value keeps the built-in broker
        // and skips this setup.
        int sdxCode = iniConfig.getInt("login", "qsdm", -1);
        if (sdxCode != 0) {
            return;
        }
        // A nonzero saved broker code restores name and code and shows them, which also rebuilds
        // addresses and reloads the configuration.
        int spCode = app.spUtils.getInt("brokers_code");
        if (spCode != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row becomes clickable unless a broker is already set and a trade login is
        // active.
        if (app.mBrokersInfo != null && app.isTradeLogin) {
            return;
        }
        findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);

    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = view.getId();
            if (i == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Receives a broker pick on the main thread; a null pair is ignored, otherwise it is shown and
     * saved for initBrokerInfo to restore.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if (info == null) {
            return;
        }
        showBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);

    }


    /**
     * Shows the broker, then gathers its trade addresses from the stored update list and the
     * brokers.cfg settings, stores them and reloads the configuration for this broker.
     */
    private void showBrokerInfo(PairBean info) {
        brokerNameView.setText(info.name);
        app.mBrokersInfo = info;
        String iconName = "appicon_" + info.code;

        // Looks up an icon named "appicon_" plus the broker code; a missing resource gives id 0
        // and falls back to the default login icon.
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);
        Set<String> set = new HashSet<>();
        //从自动更新地址中取
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Reads keys addr1..addrN, N being the number of "|" in the whole string, and stops at
            // the first missing key.
            int findTime = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= findTime; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Keeps entries that mention the broker name and not "期权", and stores only the
                // part before the first "|"; the set removes duplicates across both sources.
                if (addr.contains(info.name) && !addr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    String[] addrs = addr.split("\\|");
                    set.add(addrs[0]);
                }
            }
        }
        //从工程配置中取
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String appAddrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + appAddrList);
        int findTime = countOccurrences(appAddrList, "|");
        for (int i = 1; i <= findTime; i++) {
            String addr = QuoteUtils.getKeyValue(appAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.name) && !addr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addr);
                String[] addrs = addr.split("\\|");
                set.add(addrs[0]);
            }
        }
        // Built from a HashSet, so the list order is not defined.
        List<String> allAddrList = new ArrayList<>();
        allAddrList.addAll(set);
        Iterator iterator = allAddrList.iterator();
        while (iterator.hasNext()) {
            String addr = (String) iterator.next();
            Logger.debug(TAG, "Final addr" + "--->" + addr);
        }
        // Saved for showAddrPicker and initLogic, then narrowed by the saved server choice for
        // this session.
        app.spUtils.putList(allAddrList, "addr_trade_gp");
        tradeAddrs = filterAddrs(allAddrList, app.spUtils.getString("select_addr_trade_gp"));


        Logger.debug(TAG, "读取配置文件:" + "trade_server" + info.code + ".ini");
        // Resetting lets getTradeCfg return this broker's configuration, and loadTradeConfig
        // rebuilds the account types, security modes and departments from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches by searching again from one past each hit. E.g. "a|b|c" with "|" gives hits
     * at 1 and 3, so 2; a string with none gives 0.
     */
    private int countOccurrences(String s, String sub) {
        int count = 0;
        int index = -2;

        while (index != -1) {
            // 从上一次找到的位置 + 1 开始继续搜索
            index = (index == -2) ? -1 : index;
            index = s.indexOf(sub, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void showErrorDialog(String title) {//"连接交易服务器失败!"

        // Silent while the server picker is open; otherwise any dialog still showing is closed and
        // replaced, and OK opens the server picker.
        if (addrDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(this, "提示", title, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddrPicker();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            // A failure to show the dialog is only logged, so the flow continues without a prompt.
            Logger.info(TAG + "--->" + "DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the stored addresses using field 2 of each "|"-separated entry and marks the one equal
     * to the current connection; picking an entry reconnects using only that address.
     */
    private void showAddrPicker() {
        List<String> addrList = app.spUtils.getList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        // Nothing to pick from an empty or missing list, and addrDialogShowing stays false.
        if (addrList == null || addrList.size() < 1) {
            return;
        }
        List<String> addrs = new ArrayList<>();
        int select = 0;
        for (int i = 0; i < addrList.size(); i++) {
            String addr = addrList.get(i);
            String item = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddr)) {
                item = item + " (当前连接服务器)";
                select = i;
            }
            addrs.add(item);
        }
        addrDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrs, select, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int position) {
                List<String> filterAddrs = new ArrayList<>();
                filterAddrs.add(addrList.get(position));
                Logger.debug("address==选择==>" + filterAddrs.get(0));
                connectTradeServer(filterAddrs);
                addrDialogShowing = false;
            }
        });
        dialog.show();
    }

    // 取第一个包含指定名称的地址，没有则返回原列表
    private List<String> filterAddrs(List<String> addrList, String namePattern) {
        List<String> addrs = new ArrayList<>();
        if (!TextUtils.isEmpty(namePattern)) {
            for (String addr : addrList) {
                if (addr.contains(namePattern)) {
                    addrs.add(addr);
                    break;
                }
            }
        }
        if (addrs.size() == 0) {
            return addrList;
        }
        return addrs;

    }
    /**
     * One configured choice: label for display, code for matching and sending, flag parsed but not
     * read in this class.
     */
    private class AccountType {
        public String label = "";
        public int code;
        public int flag;
    }


}
