/*
 * Login screen for the options trading account. It loads the account-type and security-mode
 * choices from the trade config, checks the form and a locally drawn captcha, connects the shared
 * trade connection and sends the account request. Replies arrive as Messages in processMessage,
 * which drives what follows: an optional account hint and risk dialog, a forced passphrase change,
 * or a question, answer and paper request chain that ends in RiskCheckActivity. On success the
 * account is saved into numbered preference slots, a heartbeat starts and the screen routes by the
 * caller's from_which_page value. A chosen broker rebuilds the trade address list and reloads the
 * login config.
 */
package com.sellalia.ui.fangzheng.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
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
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录页
 *
 */
public class FangZhengLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "FangZhengLoginForQQActivity";
    private TextView titleView;
    private TextView backView;
    private TextView clearButton;
    private EditText accountEdit;  //账号
    private EditText passwordEdit;  //密码
    private EditText authCodeEdit;

    private TextView accountTypeView;
    private Button loginButton;
    private Button authTypeButton;
    private RelativeLayout authCodeLayout;
    private LinearLayout progressLayout;
    private TextView progressTimeView;
    private TextView brokerNameView;
    private ImageView userIcon;
    private ImageView brokerIcon;
    private ImageView authCodeImage;

    /**
     * Account type sent in the login request. It comes from the stored "account_type_qq" value or
     * else the first configured entry, and the account-type dialog changes it. Type 7 switches the
     * label to the customer-number wording.
     */
    private int accountType;

    /**
     * Security mode. Mode 0 is the captcha mode that checkAuthCode verifies and refreshAuthCode
     * fills in debug builds. Mode 4 is the only mode whose typed code doLogin sends. A
     * machine-binding error can force it to 1 before a retry.
     */
    private int authType;

    private String account;
    private String password;
    /**
     * Shared by two paths. Result 0 of message 100 fills it with the auth-code field text, and
     * modfiyPwd overwrites it with the new passphrase. Results 1 and 25 both copy it into
     * basicInfo.authCode, so the last writer wins.
     */
    private String newPassword;
    /**
     * The digits of the current captcha. Each refreshAuthCode replaces them, and checkAuthCode
     * compares them exactly with the trimmed typed text.
     */
    private String authCode;
    /**
     * One-character paper index cut from a non-http risk URL. All three steps of the question,
     * answer and paper chain reuse it, and it is passed on to RiskCheckActivity.
     */
    private String protocolIndex;

    /**
     * The caller's from_which_page value, or -1 when absent. -1 matches no branch in
     * navigateAfterLogin or setCancelResult, so the screen just finishes after login.
     */
    private int fromPage = -1;
    /**
     * LoginAuthCode switch from the ini config. Only the value 1 shows the captcha row and makes
     * checkAuthCode enforce it.
     */
    private int authCodeSwitch = -1;

    private LoginSeekBarPopup progressPopup;
    private DialogUtils errorDialog;
    /**
     * True while the server chooser is open, and showErrorDialog does nothing while it is set.
     * Only connectTradeServer clears it, including the run started by confirming a server.
     */
    private boolean isSelectingServer;
    /**
     * Addresses handed to connectTradeServer on a normal login. filterAddress builds them from the
     * stored "addr_trade_qq" list, and updateBroker rebuilds them after a broker change.
     */
    private List<String> tradeAddressList;

    public Gson gson = new Gson();
    public SpUtils cacheManager;
    protected QlMobileApp mobileApp;

    /**
     * Loaded lazily by loadLoginConfig and replaced by updateBroker after the app reloads its
     * configuration file.
     */
    private IniFile tradeConfig = null;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Both arrays are filled with keys 0..n-1 in config order, so get(i) works as a positional
     * index in every loop below.
     */
    private SparseArray<TypeItem> accountTypes = new SparseArray<>();
    private SparseArray<TypeItem> authTypes = new SparseArray<>();
    /**
     * Risk questions for the current paper. Result 36 rebuilds them, result 37 adds answer labels
     * to them, and result 39 passes the whole list to RiskCheckActivity.
     */
    private List<ServerInfo> questionList = new ArrayList<>();

    // 账号有内容时显示清除按钮
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    };

    /**
     * Registered on rl_account only by initBrokerInfo, and only when no broker is set or stock
     * login is off; it opens the broker list.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);//防止截屏
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // When the SMS switch is on and no phone number is stored yet, phone verification starts
        // first with request code 1. If that screen returns RESULT_CANCELED (0), onActivityResult
        // closes this one too.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(FangZhengLoginForQQActivity.this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        // Every findViewById in this class needs this layout set first.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        brokerNameView = (TextView) findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) findViewById(R.id.et_user);
        passwordEdit = (EditText) findViewById(R.id.et_pwd);
        accountTypeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        progressTimeView = (TextView) findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) findViewById(R.id.tv_clear);
        cacheManager = SpUtils.getInstance(this);
        // Restores the saved-account counter, so saveAccount and addAccount continue numbering
        // after the last slot used.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        authTypeButton = (Button) findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    public void processMessage(Message msg) {
        // Message 100 carries success results told apart by arg1. Messages 106 and 102 carry
        // failures with optional text. Message 204 shows either the server dialog or a network
        // toast, depending on DeviceUtils.isNetworkAvailable.
        switch (msg.what) {
            case 100:
                // Result 0 reads the form again, so edits made while connecting are the ones sent.
                // It also takes the auth-code field into newPassword, then resolves an address and
                // sends the account request through startLogin.
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    newPassword = authCodeEdit.getText().toString().trim();
                    startLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    //接收成功
                    dismissLoading();
                    // Result 1 copies the typed credentials and chosen modes into the shared
                    // account info before any dialog opens. The later risk requests and
                    // sendLoginRequest read accountId and tradePassword from basicInfo.
                    app.qqAccountInfo.basicInfo.authType = authType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;

                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = newPassword;

                    // Stores the account key with an empty value, so only its presence is
                    // recorded.
                    app.spUtils.putString("ACCOUNT" + account, "");    //记录账户
                    // With qqSdxEnable on, the account hint shows first, and its button leads on
                    // to showRiskDialog; an empty hint goes straight there. With it off, the risk
                    // step is skipped.
                    if (mobileApp.qqSdxEnable) {
                        String msgHint = mobileApp.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(msgHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", msgHint);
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
                } else if (msg.arg1 == 25) {
                    // Result 25 ends the passphrase-change path started by modfiyPwd. newPassword
                    // holds the new passphrase here, and the screen is marked logged in, routed,
                    // timestamped and closed, as proceedLogin does.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = newPassword;
                    app.isTradeLogin = true;

                    navigateAfterLogin();
                    saveLoginTime();

                    finish();
                } else if (msg.arg1 == 36) {
                    // Result 36 starts the paper chain. Questions are rebuilt from the table and
                    // numbered from 1 in row order; for example, row 0 with text "Q" gets
                    // sortOrder 1 and title "1、Q". Answers are requested only afterwards, since
                    // result 37 attaches them to these entries by code.
                    Log.e(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    questionList.clear();
                    for (int j = 0, k = table.size(); j < k; j++) {
                        table.getTailInt(j);
                        int nQuestionIndex = table.getInt(682);
                        String szQuestion = table.getString(685);
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = nQuestionIndex;
                        serverInfo.sortOrder = j + 1;
                        serverInfo.title = serverInfo.sortOrder + "、" + szQuestion;
                        questionList.add(serverInfo);
                    }
                    requestRiskAnswers(protocolIndex);

                } else if (msg.arg1 == 37) {
                    // Result 37 adds each answer row as a label on the question with the same
                    // code. Rows whose code matches no question are dropped. The paper is
                    // requested last.
                    Log.e(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    for (int j = 0, k = table.size(); j < k; j++) {
                        table.getTailInt(j);
                        String szAnswer = table.getString(687);
                        int nQuestionIndex = table.getInt(682);
                        ServerInfo serverInfo = ServerInfo.findByCode(nQuestionIndex, questionList);
                        if (serverInfo != null) {
                            serverInfo.labels.add(szAnswer);
                        }
                    }
                    requestRiskPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    // Result 39 opens the risk check with the paper title, the index and the
                    // question list. The cast relies on questionList being an ArrayList, which is
                    // Serializable. Failures while starting it are only printed.
                    Log.e(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String szPaperName = table.getString(693);

                    try {
                        Intent intent = new Intent(FangZhengLoginForQQActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", szPaperName);
                        bundle.putString("protical_index", this.protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 106:
                // Every 106 clears the trade-login state. arg1 1 offers the server chooser through
                // showErrorDialog, and other codes toast the text when there is one. The captcha
                // is always redrawn, so a spent code cannot be reused.
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;

            case 102:

                // isSubHandError comes from the base class. While it is set, the error text is
                // ignored and only the captcha is redrawn.
                if (msg.obj instanceof String && !isSubHandError) {

                    String errorMsg = (String) msg.obj;
                    // When the qsdm config is 34, a machine-binding reply is retried at once with
                    // security mode 1. The loading indicator and the current captcha both stay,
                    // because this path returns before dismissLoading and refreshAuthCode.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        startLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();

                    // Connection-failure text opens the server chooser dialog and returns early,
                    // so the captcha is not redrawn on this path. Any other text is shown only
                    // when no error dialog is already visible.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if (null == errorDialog || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the risk notice with buttons defined by the server and acts on the pressed button's
     * value, per riskType. Empty or "0": button "0" stays on the login page and any other button
     * proceeds. "1": "0" stays, "1" or "2" proceed, "3" or "4" open riskUrl. "2": like "1", but
     * when riskAnswerFlag is "1", buttons "0", "1" and "2" send the answer first. Other riskType
     * values, and unlisted buttons under "1" or "2", just close the dialog. With no notice, login
     * proceeds at once.
     */
    private void showRiskDialog() {
        final String msgHint = mobileApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(msgHint)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", msgHint);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskType = mobileApp.qqAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    // After proceedLogin in this branch, control falls through to the checks
                    // below, which match nothing because riskType is empty or "0".
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            //留在登录页
                            return;
                        } else {
                            proceedLogin();
                        }
                    }
                    if ("1".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            proceedLogin();
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String msgUrl = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(msgUrl)) {
                                // An address starting with http opens through ACTION_VIEW. Any
                                // other text is split on commas, and the first character of its
                                // second field becomes protocolIndex. For example, "x,7,1" splits
                                // into "x", "7" and "1", giving "7", which starts the question
                                // request.
                                if (msgUrl.toLowerCase().startsWith("http") || msgUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri uri = Uri.parse(msgUrl);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    //打开试卷模块
                                    protocolIndex = msgUrl.split(",")[1].substring(0, 1) + "";
                                    Log.d(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(FangZhengLoginForQQActivity.this.protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // When riskAnswerFlag is "1", sendRiskAnswer reports the pressed button value
                    // before any navigation.
                    final String qsdm = mobileApp.qqAccountInfo.basicInfo.riskAnswerFlag;
                    if ("2".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            if ("1".equals(qsdm)) {
                                sendRiskAnswer(buttonItem.value);
                            }

                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(qsdm)) {
                                sendRiskAnswer(buttonItem.value);
                            }
                            proceedLogin();
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String msgUrl = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(msgUrl)) {
                                if (msgUrl.toLowerCase().startsWith("http") || msgUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri uri = Uri.parse(msgUrl);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    //打开试卷模块
                                    protocolIndex = msgUrl.split(",")[1].substring(0, 1) + "";
                                    Log.d(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(FangZhengLoginForQQActivity.this.protocolIndex);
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
     * A required passphrase change ("1") keeps the screen open until modfiyPwd's request returns
     * result 25. Otherwise the login is marked done, routed, timestamped and the screen closed.
     */
    private void proceedLogin() {
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) { //需要强制更改认证口令
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            navigateAfterLogin();
            saveLoginTime();

            finish();
        }
    }

    /**
     * The dialog's choice callback hands the inflated view to modfiyPwd, which reads the three
     * fields from it.
     */
    private void showModifyPwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final View finalView = view;
        MultiChoiceDialog dialog = new MultiChoiceDialog(FangZhengLoginForQQActivity.this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int pos) {
                modfiyPwd(finalView);
            }
        });
        dialog.show();
    }

    /**
     * Checks that the trimmed old, new and confirm fields are all filled and that new equals
     * confirm. A failed check only toasts and sends nothing. newPassword is set before sending, so
     * result 25 can store it as the auth code; the change is sent as kind 4.
     */
    public void modfiyPwd(View view) {
        EditText oldPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPwdStr = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwdStr)) {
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

        sendLoginRequest(oldPwdStr, newPwdStr, 4);

    }

    /**
     * Each request below first points the trade connection's handler at this activity, so its
     * reply reaches processMessage. AccountRequest is reused here: code carries the account id,
     * name the trade password, and market the pressed risk button value.
     */
    private void sendRiskAnswer(String a) {
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = a;
        mobileApp.mTradeqqNet.sendConfirmation(accountRequest);

    }

    /**
     * value carries the paper index cut from riskUrl.
     */
    private void requestRiskQuestions(String a) {
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = a;
        mobileApp.mTradeqqNet.queryQuestions(accountRequest);
    }

    /**
     * processMessage calls this from result 36 and calls requestRiskPaper from result 37, so the
     * order of the three requests is fixed.
     */
    private void requestRiskAnswers(String b) {
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = b;
        mobileApp.mTradeqqNet.queryAnswers(accountRequest);
    }

    private void requestRiskPaper(String c) {
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = c;
        mobileApp.mTradeqqNet.queryPaper(accountRequest);
    }

    /**
     * Builds the change request from the logged-in account id and trade password. name and value
     * carry the old and new entries, and kind carries the change type (4 from modfiyPwd).
     */
    private void sendLoginRequest(String name, String value, int kind) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = name;
        paramItem.value = value;
        paramItem.kind = kind;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may call updateBroker, which already runs loadLoginConfig, so the config
        // can be parsed twice here. Each call clears and rebuilds the type arrays, so no entries
        // pile up.
        initBrokerInfo();
        loadLoginConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // The account is prefilled in this order: the account passed in the intent, else empty
        // when opened from page 3, else the last logged-in account that navigateAfterLogin saved
        // under "account_qq".
        String stringExtra = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(stringExtra)) {
            if (fromPage == 3) {
                stringExtra = "";
            } else {
                stringExtra = app.spUtils.getString("account_qq");
            }
        }
        accountEdit.setText(stringExtra);
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // A stored minute value wins over the app default and is copied back into
        // app.ProgressTimeQQ. The popup in onClick writes the same key.
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            progressTimeView.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            progressTimeView.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        tradeAddressList = filterAddress(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Picks the security mode from the stored "auth_code_qq" value, falling back to the first
     * configured entry, and sets up the code field. With several modes, the chooser button shows
     * the stored mode's name and mode 0 shows the captcha image. With one mode, the UI follows
     * that entry, and the chooser is hidden only when it is mode 0. Nothing changes when no modes
     * are configured.
     */
    private void initAuthType() {
        if (authTypes.size() > 0) {
            int type = app.spUtils.getInt("auth_code_qq", -1);
            if (type == -1) {
                type = authTypes.get(0).type;
            }
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == type) {
                        authTypeButton.setText(authTypes.get(i).name);
                        break;
                    }
                }
                if (type == 0) {
                    authCodeEdit.setInputType(2);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else if (authTypes.get(0).type == 0) {
                authCodeEdit.setInputType(2);
                authTypeButton.setVisibility(View.GONE);
                authCodeImage.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                authTypeButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(18);
                authCodeEdit.setHint("请口令验证码");
                authCodeEdit.setText("");
                authTypeButton.setText(authTypes.get(0).name);
            }
            authType = type;
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Written after every successful login, in "yyyy-MM-dd HH:mm:ss" form and the default time
     * zone.
     */
    private void saveLoginTime() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_qq", "" + time);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Login stops with a toast on an empty account or password, then on a failed captcha
        // check. Phone-state permission is requested with code 122 when not granted (0 is
        // PERMISSION_GRANTED), and onRequestPermissionsResult connects whatever the answer.
        if (id == R.id.btn_login_trade) {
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
            if (!checkAuthCode()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != 0) {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 122);
            } else {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTradeServer(tradeAddressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // A new popup is built on every tap. The chosen minutes are shown, saved under
            // "ProgressTimeQQ_progress" and copied into app.ProgressTimeQQ, which initLogic reads
            // back.
            progressPopup = new LoginSeekBarPopup(this, 0);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(progressLayout, 81, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String minutes) {
                        progressTimeView.setText(minutes + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", minutes);
                        app.ProgressTimeQQ = minutes;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            // Only callers from pages 2 and 9 get an explicit RESULT_CANCELED before the screen
            // closes.
            setCancelResult();
            finish();
        } else if (id == R.id.iv_user) {
            // The account manager is started with request code 0. A returned result of 577 fills
            // the account field in onActivityResult.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            Logger.debug(LOG_TAG, "点击选择账号类型" + accountTypes.size());
            // With one account type or none, the chooser does nothing; the security-mode button
            // below follows the same rule.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Parses two '|'-separated lists from the login section of the trade config. Account types
     * read name, type and flag from comma fields 1, 2 and 3. Security modes read name from field 1
     * but flag from 2 and type from 3. Both arrays are cleared first, so calls repeated after a
     * broker change do not pile up entries. The method ends by applying the saved or first
     * security mode.
     */
    private void loadLoginConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String accountTypeConfig = tradeConfig.getString("login", "账号类型", "");
        String authTypeConfig = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");
        Logger.debug(LOG_TAG, "账号类型:" + accountTypeConfig);
        Logger.debug(LOG_TAG, "安全方式:" + authTypeConfig);
        String[] accountTypeItems = accountTypeConfig.split("\\|");
        accountTypes.clear();
        authTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < accountTypeItems.length; i++) {
                TypeItem item = new TypeItem();
                item.name = QuoteUtils.getField(accountTypeItems[i], 1, ',');
                item.type = QuoteUtils.getIntField(accountTypeItems[i], 2, ',');
                item.flag = QuoteUtils.getIntField(accountTypeItems[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A stored "account_type_qq" value overrides the first configured type; -1 is the default
        // when nothing is stored.
        int type = app.spUtils.getInt("account_type_qq", -1);
        if (type == -1) {
            type = accountTypes.get(0).type;
        }
        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = type;
        String[] authTypeItems = authTypeConfig.split("\\|");
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < authTypeItems.length; i++) {
                TypeItem item = new TypeItem();
                item.name = QuoteUtils.getField(authTypeItems[i], 1, ',');
                item.type = QuoteUtils.getIntField(authTypeItems[i], 3, ',');
                item.flag = QuoteUtils.getIntField(authTypeItems[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        initAuthType();
    }

    /**
     * The current accountType preselects its entry, taking the last match if types repeat. The
     * choice is stored, so loadLoginConfig restores it on the next run.
     */
    private void showAccountTypeDialog(final SparseArray<TypeItem> items) {
        String[] names = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                selected = i;
            }
            names[i] = items.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(names, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int pos) {
                app.spUtils.putInt("account_type_qq", items.get(pos).type);
                accountType = items.get(pos).type;
                if (items.get(pos).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Works like the account-type chooser, but for security modes. Choosing mode 0 shows the
     * captcha and draws a fresh code; other modes hide it and clear the field. The button shows
     * the chosen name.
     */
    private void showAuthTypeDialog(final SparseArray<TypeItem> items) {
        String[] names = new String[items.size()];
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == authType) {
                selected = i;
            }
            names[i] = items.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(names, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int pos) {
                app.spUtils.putInt("auth_code_qq", items.get(pos).type);
                authType = items.get(pos).type;
                if (items.get(pos).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(2);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authTypeButton.setText(choice);
            }
        });
        dialog.show();
    }

    /**
     * Clears the chooser flag and shows loading, then rebuilds the trade connection from the given
     * addresses. If the connection is still null, the toast reports no address and loading is
     * dropped. Otherwise replies are routed here: a disconnected link connects first, and a live
     * one sends loginTrade at once.
     */
    private void connectTradeServer(List<String> list) {
        isSelectingServer = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(list);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(LOG_TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * The resolved value goes into the request's deviceId. If resolution fails, the device id from
     * DeviceUtils is sent instead, so both outcomes reach doLogin.
     */
    public void startLogin(final String userAccount, final String userPassword, final int type) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String ip) {
                doLogin(userAccount, userPassword, type, ip);
            }

            @Override
            public void onFailure() {
                doLogin(userAccount, userPassword, type, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Builds and sends the account request. Only security mode 4 sends the typed code, and every
     * other mode sends an empty one; the mode-0 captcha is checked only locally in checkAuthCode.
     * The request is also kept as JSON in app.qqLoginInfo.
     */
    private void doLogin(String userAccount, String userPassword, int type, String ip) {
        Logger.debug(LOG_TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = type;
        request.clientType = 6;
        request.flag = 0;
        request.account = userAccount;
        request.password = userPassword;
        request.phone = app.spUtils.getString("phone");
        request.deviceId = ip;
        request.macAddress = DeviceUtils.getDeviceId(this);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {
            request.authType = authType;
            request.authCode = authCodeEdit.getText().toString().trim();
        } else {
            request.authType = authType;
            request.authCode = "";
        }
        request.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(request);
        app.qqLoginInfo = new Gson().toJson(request);
    }

    /**
     * Saves the account for the next prefill and in the saved-account slots, and starts the
     * heartbeat on a new thread. It then routes by fromPage: 2 and 9 return RESULT_OK (-1); 12 and
     * 15 return 986 and 985; 3 finishes; 5, 6, 7, 8 and 13 open their screens. 19 and 10 retarget
     * this activity's own intent, so its extras travel on. Both callers finish right after this.
     */
    private void navigateAfterLogin() {
        app.spUtils.putString("account_qq", account);
        saveAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        int from = fromPage;
        if (from == 2) {
            setResult(-1);
        } else if (from == 3) {
            finish();
        } else if (from == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (from == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (from == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (from == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (from == 9) {
            setResult(-1);
        } else if (from == 12) {
            setResult(986);
        } else if (from == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (from == 15) {
            setResult(985);
        } else if (from == 19) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (from == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    private void setCancelResult() {
        int from = fromPage;
        if (from == 2) {
            setResult(0);
        } else if (from == 9) {
            setResult(0);
        }
    }

    // 先移除已保存的同名账户，再追加到末尾
    private void saveAccount() {
        // Scans slots 0 through COUNTQQ and removes only the first slot whose saved name equals
        // the account. The counter then grows in addAccount and is persisted, so freed slots are
        // never reused. Example: with COUNTQQ 3 and the account in slot 2, slot 2 is removed, slot
        // 4 is written and 4 is stored.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, cacheManager, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, cacheManager, "QQ_Account" + i).name, account)) {
                AccountStore.remove(cacheManager, "QQ_Account" + i);
                break;
            }
        }
        addAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Increments before saving, so from a counter of 0 the first account goes to "QQ_Account1".
     * The group keeps the account name and one item per shareholder name.
     */
    private void addAccount() {
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = account;
        groupInfo.code = "";
        for (AccountInfo.Shareholder stockAccount : app.qqAccountInfo.shareholders) {
            GroupItem item = new GroupItem();
            item.name = stockAccount.name;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, cacheManager, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 (phone verification) returning RESULT_CANCELED closes the login as well. Any
        // request returning 577 must carry "account_qq_zjzh", which fills the account field.
        if (requestCode == 1 && resultCode == 0) {
            finish();
        } else if (resultCode == 577) {
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * Draws four random digits into the captcha image. In debug builds with mode 0, the digits are
     * filled in automatically. In other builds the field is cleared, so the user retypes after
     * every failure. Debug builds with other modes leave the field as it is.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(authCode));
        captchaGenerator.createCaptcha(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Checks only mode 0 with the captcha switch on. An empty entry or a mismatch blocks login,
     * and a mismatch also draws a new code. Example: code "4821" typed as " 4821 " passes after
     * trimming.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }
        String input = authCodeEdit.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }
        if (input.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!authCode.equals(input)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 122 from the login button is handled. A denial still connects, with
        // placeholder IMEI and IMSI strings, so this permission never stops the login.
        if (requestCode != 122) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == 0) {
            app.IMEI = DeviceUtils.getImei(activity);
            app.IMSI = DeviceUtils.getImsi(activity);
            connectTradeServer(tradeAddressList);
        } else {
            app.IMEI = "NoPermissionGetIMEI";
            app.IMSI = "NoPermissionGetIMSI";
            connectTradeServer(tradeAddressList);
        }
    }

    /**
     * Runs only when the qsdm config is 0. A stored non-zero broker code restores the broker and
     * its addresses through updateBroker; otherwise the name field shows a prompt. The broker row
     * stays clickable unless a broker is set and stock login is active.
     */
    public void initBrokerInfo() {
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    /**
     * EventBus delivers on the main thread, so the views can be updated directly. A null broker is
     * ignored; a valid one is applied and stored for initBrokerInfo on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean brokersInfo = event.getInfo();
        if (brokersInfo == null) {
            return;
        }
        updateBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.code);
        app.spUtils.putString("brokers_name", brokersInfo.name);
    }

    // 合并缓存与本地配置中该券商的交易地址
    private void updateBroker(PairBean brokersInfo) {
        // Looks up the icon by the name "appicon_<code>", so code 12 looks for the mipmap
        // appicon_12. getIdentifier returns 0 when the icon is missing, and the default icon is
        // used.
        brokerNameView.setText(brokersInfo.name);
        app.mBrokersInfo = brokersInfo;
        String iconName = "appicon_" + brokersInfo.code;
        int identifier = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(LOG_TAG, "imgId:" + identifier);
        brokerIcon.setImageResource(identifier == 0 ? R.mipmap.login_icon : identifier);
        // Addresses come from two sources: the cached "addr_list" string and the bundled
        // brokers.cfg. Entries addr1, addr2 and so on are read until one is empty. An entry is
        // kept when it names this broker and lacks "股票", and only the part before its first '|' is
        // stored. The HashSet removes duplicates across both sources, so the saved order is not
        // defined.
        HashSet<String> addressSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(LOG_TAG, "serverAddrList=" + serverAddrList);
            // The '|' count only bounds the loop; the break on an empty value ends it at the first
            // missing entry.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(brokersInfo.name) && !addr.contains("股票")) {
                    Logger.debug(LOG_TAG, "serveraddr:" + addr);
                    addressSet.add(addr.split("\\|")[0]);
                }
            }
        }
        IniFile brokersConfig = new IniFile();
        brokersConfig.parse(brokersConfig.readText(context, "brokers.cfg"));
        String localAddrList = brokersConfig.getString("addr_list", "add", "");
        Logger.debug(LOG_TAG, "addrList=" + localAddrList);
        int count = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokersInfo.name) && !addr.contains("股票")) {
                Logger.debug(LOG_TAG, "localaddr:" + addr);
                addressSet.add(addr.split("\\|")[0]);
            }
        }
        List<String> list = new ArrayList<>();
        list.addAll(addressSet);
        for (String addr : list) {
            Logger.debug(LOG_TAG, "Final addr--->" + addr);
        }
        // The merged list is saved and filtered. The app's configuration file is then reloaded,
        // and loadLoginConfig parses the fresh trade config.
        app.spUtils.putList(list, "addr_trade_qq");
        tradeAddressList = filterAddress(list, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * Counts every match of sub in text, starting each search one past the previous match.
     * Example: "a|b|c" with "|" finds index 1, then 3, then -1, and returns 2. An empty text
     * returns 0.
     */
    private int countOccurrences(String text, String sub) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = text.indexOf(sub, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does nothing while the server chooser is open. A dialog still showing is closed and
     * replaced. OK opens the server chooser, cancel only closes, and exceptions while showing are
     * only logged.
     */
    private void showErrorDialog(String message) {
        if (isSelectingServer) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerSelectDialog();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the stored trade addresses by their second '|' field, marking and preselecting the one
     * equal to the current connection address. Confirming connects to that single address only.
     * With no stored addresses, nothing is shown and the flag stays false.
     */
    private void showServerSelectDialog() {
        final List<String> addressList = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addressList != null && addressList.size() >= 1) {
            List<String> names = new ArrayList<>();
            int selected = 0;
            int index = 0;
            for (String address : addressList) {
                String name = QuoteUtils.getField(address, 2, '|');
                if (TextUtils.equals(address, currentAddress)) {
                    name = name + " (当前连接服务器)";
                    selected = index;
                }
                names.add(name);
                index++;
            }
            isSelectingServer = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this);
            dialog.setTitle("选择交易服务器");
            dialog.setItems(names, selected, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String item, int position) {
                    List<String> list = new ArrayList<>();
                    list.add(addressList.get(position));
                    Logger.debug("address==选择==>" + list.get(0));
                    connectTradeServer(list);
                    isSelectingServer = false;
                }
            });
            dialog.show();
            return;
        }
    }

    // 优先使用包含已选地址的第一项，否则返回全部地址
    private List<String> filterAddress(List<String> list, String selectedAddress) {
        // The match is a substring test. Example: selected "s2" against ["s1|A", "s2|B"] returns
        // ["s2|B"], while "s9" matches nothing and returns the input list object itself. An empty
        // selection skips the search.
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddress)) {
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String address = iterator.next();
                if (address.contains(selectedAddress)) {
                    result.add(address);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return list;
        }
        return result;
    }

    @Override
    protected void initLayout() {}

    private class TypeItem {
        public int type;
        public int flag;
        public String name = "";
    }
}
