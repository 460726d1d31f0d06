/*
 * Runs the trade login screen for the mTradeqqNet connection. Broker choice and the trade config
 * decide the list of trade addresses, the account types and the security methods offered. A login
 * click checks the inputs and the phone-state permission, then builds and connects the trade net;
 * replies come back to processMessage through the shared handler. After a successful login the
 * screen may show an account hint, a risk dialog and a password-change dialog, in that order. It
 * then saves the account history, starts the heartbeat and routes on fromPage before finishing.
 * The fields account, password, accountType and authCodeType carry the user's choices between
 * these asynchronous steps.
 */
package com.sellalia.ui.dongxing.login;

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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * initData calls setContentView, so it has to run before initView, which looks up every view by
 * id.
 */
public class DongXingLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginForQQActivity.class.getSimpleName();
    /**
     * Preference store that AccountStore reads and writes the history slots "QQ_Account<n>"
     * through; it is set in initView.
     */
    public SpUtils fileCache;
    protected QlMobileApp mobileApp;
    /**
     * Risk questions for the questionnaire. Message 36 clears and refills the list, message 37
     * adds answer labels to it, and message 39 passes it to RiskCheckActivity.
     */
    private List<ServerInfo> questionList = new ArrayList<>();//试题信息
    /**
     * Keeps the clear button visible only while the account field holds at least one character;
     * initView registers this watcher.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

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
     * 选择券商的点击事件
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
                return;
            }
        }
    };
    private TextView backView;
    private TextView titleView;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView typeView;
    private Button loginButton;
    private LinearLayout loginqqLayout;
    private TextView minuteView;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * A new popup is built on every click of the timeout row.
     */
    private LoginSeekBarPopup progressPopup;
    /**
     * Account, password and security code as read at login time. The success branch copies them
     * into app.qqAccountInfo, and saveAccountHistory uses account.
     */
    private String account;
    private String password;
    private String authCodeValue;
    /**
     * Addresses passed to connectTrade, already narrowed by filterAddresses to the saved selection
     * when it matches one of them.
     */
    private List<String> tradeAddresses;

    /**
     * Answer of the current on-screen four-digit captcha; checkAuthCode compares the typed code
     * against it.
     */
    private String authCodeText;
    /**
     * Single-character index taken from mutualUrl and reused for the question, answer and paper
     * requests of one questionnaire.
     */
    private String protocolIndex;
    /**
     * Selected account type value; it comes from "account_type_qq", or from the first configured
     * option when nothing is saved.
     */
    private int accountType;
    /**
     * Code of the calling page, read from "from_which_page". jumpAfterLogin and handleBackResult
     * branch on it, and -1 means no routing.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();

    /**
     * Loaded on first use by loadTradeConfig; showBrokers replaces it after resetting the
     * configuration file.
     */
    private IniFile tradeConfig = null;
    /**
     * Value of LoginAuthCode/authcode. Only 1 shows the captcha row and makes checkAuthCode
     * compare codes.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator verifyCodeGenerator = new CaptchaGenerator();

    private TextView qsView;
    private ImageView qsIcon;
    private TextView clearView;

    /**
     * One option parsed from a trade-config entry. The class holds both account types and security
     * methods; value is what gets stored and sent.
     */
    private class AccountTypeOption {
        public String label = "";//显示标题
        public int value;//类型
        public int order;//顺序位置
    }

    /**
     * Keys are the 0-based positions from the parse, so get(i) walks the options in config order.
     * Splitting an empty config string still gives one element, so each array holds at least one
     * entry after loadTradeConfig.
     */
    private SparseArray<AccountTypeOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeOption> authCodeTypes = new SparseArray<>();

    private Button checkButton;
    /**
     * Selected security method. 0 means the local captcha is checked, 4 sends the typed code in
     * the login request, and the machine-binding retry sets it to 1.
     */
    private int authCodeType;

    /**
     * When the config disables screenshots on password pages, FLAG_SECURE is added before any
     * content is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 按配置禁止截屏
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * When the SMS switch is 1 and no phone is saved, the phone verification page opens with
     * request code 1. The layout is still set afterwards, and onActivityResult closes this page if
     * that verification returns result 0.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        //判断是否进入到发送验证码页面
        int flag_phone = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (flag_phone == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(DongXingLoginForQQActivity.this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Handles replies from the trade net. what 100 carries success sub-codes in arg1, 102 carries
     * an error text, 106 a connection-level failure and 204 an unreachable server.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg1 0 is the step that sends the account login; the fields are re-read here so
                // the request uses the current input.
                if (msg.arg1 == 0) {
                    //获取登录信息
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authCodeValue = authCodeEdit.getText().toString().trim();
                    //发送登录请求
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Login accepted: the credentials and the chosen types are stored on the
                    // shared account info for later trade requests.
                    dismissLoading();
                    //用于保存登录的信息
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With qqSdxEnable on, a non-empty account hint is shown first and its button
                    // leads to the risk dialog. Without a hint the risk dialog opens directly, and
                    // with the flag off login completes at once.
                    if (mobileApp.qqSdxEnable) {

                        String accountHint = mobileApp.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem btn) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            //展示风险提示信息
                            showRiskDialog();
                        }
                    } else {
                        //继续登录
                        onLoginSucceed();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                    //保存登录信息
                    app.isTradeLogin = true;
                    jumpAfterLogin();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 mRecordTable2 = (RecordTable2) msg.obj;
                    questionList.clear();
                    // getTailInt(i) picks row i before its fields are read. Each question gets a
                    // 1-based order used as a title prefix: the third row gets "3、" followed by
                    // its text. The answers request goes out only after the whole list is built.
                    for (int i = 0; i < mRecordTable2.size(); ++i) {
                        mRecordTable2.getTailInt(i);
                        int uint = mRecordTable2.getInt(682);
                        String str = mRecordTable2.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = uint;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + str;
                        questionList.add(info);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 mRecordTable2 = (RecordTable2) msg.obj;
                    // Each answer row is attached to the question with the same code; rows whose
                    // code matches no question are dropped. The paper request follows.
                    for (int i = 0; i < mRecordTable2.size(); ++i) {
                        mRecordTable2.getTailInt(i);
                        String answer = mRecordTable2.getString(687);
                        int uint = mRecordTable2.getInt(682);
                        ServerInfo info = ServerInfo.findByCode(uint, questionList);
                        if (info != null) {
                            info.labels.add(answer);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 mRecordTable2 = (RecordTable2) msg.obj;
                    String title = mRecordTable2.getString(693);
                    // The paper title, the protocol index and the question list go to
                    // RiskCheckActivity with from_where 1. Any exception raised while building or
                    // starting the intent is only printed.
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // Errors are shown only when the message is a String and isSubHandError is false;
                // refreshAuthCode still runs afterwards in every other case.
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    if (!isSubHandError) {
                        // With broker code 34 and the machine-binding error, login is resent once
                        // with security method 1. The loading indicator stays up, and the return
                        // skips the captcha refresh.
                        if (iniConfig.getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                            Logger.info("您的账户已做过机器绑定");
                            authCodeType = 1;
                            login(account, password, accountType);
                            return;
                        } else {
                            dismissLoading();
                            // A connection failure shows the dialog that offers another server.
                            // Returning here keeps the current captcha.
                            if (errorMsg.contains("连接交易服务器失败")) {
                                showErrorDialog("连接交易服务器失败!");
                                return;
                            }
                            // A plain message is not stacked over an error dialog that is already
                            // showing.
                            if (errorDialog == null || !errorDialog.isShowing()) {
                                showMessage((String) msg.obj);
                            }
                        }
                    }
                }
                // A new captcha follows each handled error, so the next attempt needs a fresh
                // code.
                refreshAuthCode();
                break;
            case 106:
                // Marks the trade session as not logged in. arg1 1 is treated as a connection
                // failure; otherwise any text is shown as a toast.
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Connectivity decides the text: with a network the server is blamed and a server
                // choice is offered; without one the user is asked to check the network.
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
     * Acts on the button the user presses according to riskType. With no risk text, login
     * continues at once.
     */
    private void showRiskDialog() {
        //风险信息提示
        final String riskInfo = mobileApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskType = mobileApp.qqAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem btn) {
                    dialog.dismiss();
                    //风险类型为空或者风险类型为0,仅仅提示风险
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(btn.value)) {
                            return;
                        } else {
                            onLoginSucceed();
                        }
                    }
                    //类型为1的处理方式
                    if ("1".equals(riskType)) {
                        if ("0".equals(btn.value)) {
                            return;
                        } else if ("1".equals(btn.value) || "2".equals(btn.value)) {
                            onLoginSucceed();
                        } else if ("3".equals(btn.value) || "4".equals(btn.value)) {
                            String addr = mobileApp.qqAccountInfo.basicInfo.mutualUrl;
                            if (!TextUtils.isEmpty(addr)) {
                                if (addr.toLowerCase().startsWith("http") || addr.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(addr));
                                    startActivity(intent);
                                } else {
                                    String[] tags = addr.split(",");
                                    protocolIndex = tags[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolSelect(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    //类型为2的处理
                    final String isForce = mobileApp.qqAccountInfo.basicInfo.riskForce;
                    if ("2".equals(riskType)) {
                        if ("0".equals(btn.value)) {
                            if ("1".equals(isForce)) {
                                sendRiskType(btn.value);
                            }
                        } else if ("1".equals(btn.value) || "2".equals(btn.value)) {
                            if ("1".equals(isForce)) {
                                //发送风险类型
                                sendRiskType(btn.value);
                                onLoginSucceed();
                            } else {
                                //直接登录系统
                                onLoginSucceed();
                            }
                        } else if ("3".equals(btn.value) || "4".equals(btn.value)) {
                            String addr = mobileApp.qqAccountInfo.basicInfo.mutualUrl;
                            if (!TextUtils.isEmpty(addr)) {
                                if (addr.toLowerCase().startsWith("http") || addr.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(addr));
                                    startActivity(intent);
                                } else {
                                    String[] tags = addr.split(",");
                                    protocolIndex = tags[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendProtocolSelect(protocolIndex);
                                }
                            }
                        }
                    }

                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            onLoginSucceed();
        }
    }

    /**
     * When needChangeCommand is "1", the password-change dialog opens and login finishes later
     * through message 25. Otherwise routing runs before finish so that setResult and startActivity
     * take effect.
     */
    private void onLoginSucceed() {
        //需要修改认证口令
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needChangeCommand)) {
            showModifyPwdDialog();
        } else {
            //保存登录信息,并且退出登录页面
            mobileApp.isTradeLogin = true;
            jumpAfterLogin();
            saveLoginTime();
            finish();
        }
    }

    /**
     * 修改认证口令提示框
     */
    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog mDialog = new MultiChoiceDialog(this);
        mDialog.setTitle("修改口令");
        mDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int pos) {
                modfiyPwd(view);
            }
        });
        mDialog.show();
    }

    /**
     * 修改认证口令
     */
    public void modfiyPwd(View mView) {
        EditText mCurrentPwd = (EditText) mView.findViewById(R.id.et_pwd);
        EditText mNewPwd = (EditText) mView.findViewById(R.id.et_newPwd);
        EditText mPwdConfirm = (EditText) mView.findViewById(R.id.et_confirmPwd);

        String mCurrentPwdPlain = mCurrentPwd.getText().toString().trim();
        if (TextUtils.isEmpty(mCurrentPwdPlain)) {
            showToast("请输入原密码");
            return;
        }

        String mNewPwdPlain = mNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(mNewPwdPlain)) {
            showToast("请输入新密码");
            return;
        }

        String mPwdConfirmPlain = mPwdConfirm.getText().toString().trim();
        if (TextUtils.isEmpty(mPwdConfirmPlain)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(mNewPwdPlain, mPwdConfirmPlain)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        authCodeValue = mNewPwdPlain;
        sendPwdModify(mCurrentPwdPlain, mNewPwdPlain, 4);

    }


    /**
     * 发送风险信息
     */
    private void sendRiskType(String type) {
        //注册回调函数
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = type;
        //发送消息
        mobileApp.mTradeqqNet.sendConfirmation(accountRequest);
    }

    /**
     * 查看互动协议
     */
    private void sendProtocolSelect(String index) {
        //注册回调函数
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        //发送消息
        mobileApp.mTradeqqNet.queryQuestions(accountRequest);
    }

    /**
     * 取答案信息
     */
    private void requestAnswers(String index) {
        //注册回调函数
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        //发送消息
        mobileApp.mTradeqqNet.queryAnswers(accountRequest);
    }

    /**
     * 取试卷信息
     */
    private void requestPaper(String index) {
        //注册回调函数
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        //发送消息
        mobileApp.mTradeqqNet.queryPaper(accountRequest);
    }

    /**
     * 修改口令
     */
    private void sendPwdModify(String oldPwd, String newPwd, int authCodeType) {
        //注册回调函数
        app.mTradeqqNet.setHandler(handler);
        //发送消息
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = authCodeType;
        app.mTradeqqNet.changePassword(paramItem);

    }

    @Override
    protected void initView() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);

        qsView = (TextView) findViewById(R.id.tv_qs);
        qsIcon = (ImageView) findViewById(R.id.iv_qsicon);

        userEdit = (EditText) findViewById(R.id.et_user);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        typeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        loginqqLayout = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        minuteView = (TextView) findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearView = (TextView) findViewById(R.id.tv_clear);

        fileCache = SpUtils.getInstance(this);
        // Used as the upper bound when saveAccountHistory scans the slots.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initLogic() {
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        String account_qq_zjzh = getIntent().getStringExtra("account_qq_zjzh");
        // Account prefill order: the intent extra, then empty for fromPage 3, then the last
        // account that logged in.
        if (TextUtils.isEmpty(account_qq_zjzh)) {
            if (fromPage == 3) {
                account_qq_zjzh = "";
            } else {
                account_qq_zjzh = app.spUtils.getString("account_qq");
            }
        }
        userEdit.setText(account_qq_zjzh);
        // Places the cursor after the trimmed text.
        userEdit.setSelection(userEdit.getText().toString().trim().length());

        //登录超时
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved timeout value wins; otherwise the shared default is shown.
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //所有的交易服务器地址
        List<String> addrList = app.spUtils.getList("addr_trade_qq");
        //选择的服务器地址
        String select_addr = app.spUtils.getString("select_addr_trade_qq");
        tradeAddresses = filterAddresses(addrList, select_addr);
    }

    /**
     * Does nothing when no security methods are configured. The saved type is used, or the first
     * option's value when none is saved. With several options the selector button shows the
     * matching label. With a single captcha option (value 0) the selector is hidden. authCodeType
     * is set last.
     */
    private void updateAuthCodeType() {
        if (authCodeTypes.size() > 0) {
            int type = app.spUtils.getInt("auth_code_qq", -1);
            if (type == -1) {
                type = authCodeTypes.get(0).value;
            }
            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); ++i) {
                    if (authCodeTypes.get(i).value == type) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                // Type 0 is a visible numeric captcha; any other type is a masked numeric code
                // with the captcha image hidden and the field cleared.
                if (type == 0) {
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
                if (authCodeTypes.get(0).value == 0) {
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
            }
            authCodeType = type;
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginqqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {

    }

    /**
     * Stores the current local time, formatted "yyyy-MM-dd HH:mm:ss", under "login_time_qq".
     */
    private void saveLoginTime() {
        /**当前时间*/
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = dateFormat.format(curDate);
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_qq", time + "");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                //获取账户代码和交易密码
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
                // checkAuthCode only blocks when the captcha type and mode are active.
                if (!checkAuthCode()) return;
                //连接服务器
                if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    //申请READ_PHONE_STATE权限
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(tradeAddresses);
                }
                break;
            case R.id.layout_loginqq_on:
                // The chosen timeout in minutes is saved to preferences and to app.ProgressTimeQQ
                // so later trade sessions use it.
                progressPopup = new LoginSeekBarPopup(this, 0);
                //设置动画
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(loginqqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progress_qq) {
                            minuteView.setText(progress_qq + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", progress_qq);
                            app.ProgressTimeQQ = progress_qq;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // The cancel result is set before finish so a waiting caller (pages 2 and 9)
                // receives it.
                handleBackResult();
                finish();
                break;
            case R.id.iv_user:
                // Request code 0; the account chosen there comes back with result 577 and fills
                // the account field.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // Both selectors open only when more than one option exists.
                if (accountTypes.size() <= 1) break;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1) break;
                showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                userEdit.setText("");
                break;
        }
    }

    /**
     * Reads the '|'-separated entries under "login" and clears both arrays before parsing. Account
     * types take value and order from positions 2 and 3; security methods take them from positions
     * 3 and 2, the reverse. It ends by applying the security selection.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypeFields = tradeConfig.getString("login", "账号类型", "");
        String authCodeFields = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accountTypeFields);
        Logger.debug(TAG, "安全方式:" + authCodeFields);
        String[] tmps = accountTypeFields.split("\\|");
        accountTypes.clear();
        authCodeTypes.clear();
        if (tmps.length > 0) {
            for (int i = 0; i < tmps.length; ++i) {
                AccountTypeOption option = new AccountTypeOption();
                option.label = QuoteUtils.getField(tmps[i], 1, ',');
                option.value = QuoteUtils.getIntField(tmps[i], 2, ',');
                option.order = QuoteUtils.getIntField(tmps[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        //设置账号类型
        int selectedAccountType = app.spUtils.getInt("account_type_qq", -1);
        // get(0) always exists because split returns at least one element. Type 7 gets the
        // customer-number label; every other type gets the fund-account label.
        if (selectedAccountType == -1)
            selectedAccountType = accountTypes.get(0).value;
        if (selectedAccountType == 7) {
            typeView.setText("账户类型(客户号)");
        } else {
            typeView.setText("账户类型(资金帐号)");
        }
        accountType = selectedAccountType;
        tmps = authCodeFields.split("\\|");
        if (tmps.length > 0) {
            for (int i = 0; i < tmps.length; ++i) {
                AccountTypeOption option = new AccountTypeOption();
                option.label = QuoteUtils.getField(tmps[i], 1, ',');
                option.value = QuoteUtils.getIntField(tmps[i], 3, ',');
                option.order = QuoteUtils.getIntField(tmps[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }

        //选择验证码显示
        updateAuthCodeType();

    }

    /**
     * The preselected row is the option whose value equals the current type; if values repeat, the
     * last match wins. The choice is saved and the type label updated.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeOption> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == accountType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).label;
        }

        MultiChoiceDialog choiceDialog = new MultiChoiceDialog(this);
        choiceDialog.setItems(items, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int pos) {
                app.spUtils.putInt("account_type_qq", options.get(pos).value);
                accountType = options.get(pos).value;
                if (options.get(pos).value == 7) {
                    typeView.setText("账户类型(客户号)");
                } else {
                    typeView.setText("账户类型(资金帐号)");
                }
            }
        });
        choiceDialog.show();
    }

    /**
     * Choosing type 0 brings back the captcha image and draws a new code; other types switch to a
     * masked input and clear it. The button shows the chosen label.
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeOption> options) {
        String[] items = new String[options.size()];
        int selectedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).value == authCodeType) {
                selectedIndex = i;
            }
            items[i] = options.get(i).label;
        }

        MultiChoiceDialog choiceDialog = new MultiChoiceDialog(this);
        choiceDialog.setItems(items, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int pos) {
                app.spUtils.putInt("auth_code_qq", options.get(pos).value);
                authCodeType = options.get(pos).value;
                if (options.get(pos).value == 0) {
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

    /**
     * Clears the address-picker flag and shows loading, then builds a new trade net for these
     * addresses. If the net is null a toast shows and loading ends. An unconnected net is
     * connected; an already connected one gets the trade-channel login at once. The reply that
     * later reaches processMessage as 100 with arg1 0 sends the account login.
     */
    private void connectTrade(List<String> tradeAddresses) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");

        //创建新的交易连接，并且连接服务器
        app.initQqTradeNet(tradeAddresses);

        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {//连接未建立
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");// 发送给交易通道
        }
    }

    /**
     * 登录
     */
    public void login(final String account, final String password, final int accountType) {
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
     * Builds the login request from the arguments, the saved phone, the device ids and the fields
     * set elsewhere (IMEI, IMSI, yybCode, fileVersion).
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);

        //注册回调函数
        app.mTradeqqNet.setHandler(handler);

        //发送登陆请求
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getDeviceId(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        //安全方式
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;
        //登录
        app.mTradeqqNet.sendAccountRequest(loginRequest);
        // The request is serialized to JSON after sending and kept in app.qqLoginInfo.
        Gson gson = new Gson();
        String loginRequestJson = gson.toJson(loginRequest);
        app.qqLoginInfo = loginRequestJson;


    }

    /**
     * 登陆成功之后跳转
     */
    private void jumpAfterLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
            }
        }).start();

        app.spUtils.putString("account_qq", account);
        saveAccountHistory();
        // Pages 2 and 9 get RESULT_OK, 12 gets 986 and 15 gets 985; 3 only finishes. Pages 5–8 and
        // 13 start their target page, and 19 and 10 forward this page's own intent with its
        // extras. Any other code only saves.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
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
        }
    }

    /**
     * Only pages 2 and 9 are told that login was cancelled; other callers get the default result.
     */
    private void handleBackResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 保存历史账户
     */
    private void saveAccountHistory() {
        //如果历史账户存在，则移除
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, fileCache, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, fileCache, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(fileCache, "QQ_Account" + i);
                    break;
                }
            }
        }
        //账户绑定下各证券账号，并保存到缓存
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 账户绑定下各证券账号
     */
    private void saveAccountInfo() {
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        String account = this.account; //用户名
        String password = this.password;//交易密码
        groupInfo.name = account;
        groupInfo.code = "";
        List<AccountInfo.Shareholder> list = app.qqAccountInfo.shareholders;
        //保存账户下所以账户
        for (AccountInfo.Shareholder sh : list) {
            String name = sh.name;
            GroupItem item = new GroupItem();
            item.name = name;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, fileCache, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 0) {
            finish();
        } else if (resultCode == 577) {
            userEdit.setText(data.getStringExtra("account_qq_zjzh"));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }

    /**
     * Draws four random digits as a new captcha image. In debug builds the code is typed in for
     * method 0; in release builds the input is cleared.
     */
    private void refreshAuthCode() {
        authCodeText = verifyCodeGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(verifyCodeGenerator.createCaptcha(authCodeText));
        verifyCodeGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeText);//测试时自动输入正确的验证码
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Passes for any method other than 0, or when the captcha mode is not 1. Otherwise the input
     * must be non-empty and equal the current code, and a mismatch draws a new captcha.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) return true;
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCodeText.equals(code)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddresses);
                }
                return;
        }
    }

    /**
     * Runs only when the broker code config is 0; a missing key reads as -1 and returns. A saved
     * non-zero broker code is restored and shown, otherwise the user is prompted to choose one.
     */
    public void initBrokerInfo() {

        //券商代码配置为0时才需要选择券商
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            showBrokers(app.mBrokersInfo);
        } else {
            qsView.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row can be clicked only when no broker is set or the stock login flag is off.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if (info == null) return;
        showBrokers(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Shows the broker and its icon, "appicon_" plus the code from the mipmap resources, with a
     * fallback when it is not found. Addresses are gathered from the saved server list and from
     * brokers.cfg. The merged list is saved and filtered, and the config is reloaded.
     */
    private void showBrokers(PairBean info) {
        qsView.setText(info.name);

        app.mBrokersInfo = info;
        //按名字动态获取券商图标
        String icon = "appicon_" + info.code;
        int imgIcon = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgIcon);
        qsIcon.setImageResource(imgIcon != 0 ? imgIcon : R.mipmap.login_icon);

        HashSet<String> serverAddrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' limits how many keys addr1, addr2 and so on are read; the loop
            // stops at the first key that is missing.
            int length = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= length; i++) {
                String serverAddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) break;

                // Keeps entries that name this broker and do not contain the stock marker, storing
                // only the part before the first '|'. The HashSet drops duplicates across both
                // sources but loses their order.
                if (serverAddr.contains(info.name) && !serverAddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serverAddr);
                    serverAddrSet.add(serverAddr.split("\\|")[0]);
                }
            }
        }
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int length = countOccurrences(addrList, "|");
        for (int i = 1; i <= length; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;

            if (addr.contains(info.name) && !addr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addr);
                serverAddrSet.add(addr.split("\\|")[0]);
            }
        }
        List<String> tradeAddrs = new ArrayList<>();
        tradeAddrs.addAll(serverAddrSet);
        for (String s : tradeAddrs) {
            Logger.debug(TAG, "Final addr--->" + s);
        }
        app.spUtils.putList(tradeAddrs, "addr_trade_qq");
        tradeAddresses = filterAddresses(tradeAddrs, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * The -2 start is a sentinel that turns into a search from 0; each later search starts one
     * past the previous hit. Example: "a|b|c" with "|" finds 1 and then 3, then gets -1, so the
     * result is 2. Overlapping matches count too.
     */
    private int countOccurrences(String str, String sub) {
        int occurrences = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index++;
            index = str.indexOf(sub, index);
            if (index != -1) occurrences++;
        }
        return occurrences;
    }

    /**
     * Nothing is shown while the address picker is active. A visible error dialog is replaced, and
     * OK opens the address picker. Exceptions raised while showing are logged.
     */
    private void showErrorDialog(String errorMsg) {
        if (dialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(DongXingLoginForQQActivity.this, "提示", errorMsg, null, true);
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
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * True from the moment the address picker opens until a server is confirmed; connectTrade also
     * resets it.
     */
    private boolean dialogShowing;
    private DialogUtils errorDialog;

    /**
     * Labels each stored address by its second '|' field and marks and preselects the one in use.
     * Only the confirmed address is passed to connectTrade.
     */
    private void showAddressDialog() {
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addresses != null && addresses.size() >= 1) {
            List<String> addressDescs = new ArrayList<>();
            int selectedIndex = 0;
            int p = 0;
            for (String address : addresses) {
                String brokers = QuoteUtils.getField(address, 2, '|');
                if (TextUtils.equals(address, currentAddress)) {
                    brokers = brokers + " (当前连接服务器)";
                    selectedIndex = p;
                }
                addressDescs.add(brokers);
                p++;
            }
            dialogShowing = true;
            SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
            choiceDialog.setTitle("选择交易服务器");
            choiceDialog.setItems(addressDescs, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String item, int pos) {
                    List<String> newAddrs = new ArrayList<>();
                    newAddrs.add(addresses.get(pos));
                    Logger.debug("address==选择==>" + newAddrs.get(0));
                    connectTrade(newAddrs);
                    dialogShowing = false;
                }
            });
            choiceDialog.show();
        }
    }

    /**
     * Returns a one-element list with the first address containing the saved selection, or the
     * whole list when the selection is empty or matches nothing. Example: with ["A:1","B:2"] and
     * "B", the result is ["B:2"].
     */
    private List<String> filterAddresses(List<String> addrList, String select_addr) {
        List<String> tmp = new ArrayList<>();
        if (!TextUtils.isEmpty(select_addr)) {
            for (String addr : addrList) {
                if (addr.contains(select_addr)) {
                    tmp.add(addr);
                    break;
                }
            }
        }
        if (tmp.size() == 0) {
            return addrList;
        } else {
            return tmp;
        }

    }
}
