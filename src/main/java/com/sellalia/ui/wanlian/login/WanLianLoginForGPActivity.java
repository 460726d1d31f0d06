/*
 * Drives the stock-trading login screen: it loads account-type, security-method and branch options
 * from the trade config, collects account, password and verification code, connects to a trade
 * server and sends a login request. Server replies arrive in processMessage, keyed by msg.what and
 * msg.arg1, and each reply triggers the next step. An accepted login can lead to hint and risk
 * dialogs, a forced password change, or a questionnaire fetched as questions, then answers, then
 * paper. Choosing a broker rebuilds the trade address list and reloads the config-driven options.
 * After success it starts a heartbeat, saves the account history and routes by the from_which_page
 * extra before finishing.
 */
package com.sellalia.ui.wanlian.login;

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
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WanLianLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = WanLianLoginForGPActivity.class.getSimpleName();
    /**
     * Static, so the branch list is shared by every instance of this screen; loadBranchSpinner
     * fills it with "name,code" strings that DepartmentAdapter and the spinner listener read by
     * position.
     */
    private static String[] departments;
    public SpUtils storage;
    LoginSeekBarPopup gpPopup;
    protected IniFile zhongtaiIni;
    private TextView titleText;
    private TextView backText;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteText;
    private ImageView branchIcon;
    private String account;
    private String password;
    private RelativeLayout branchLayout;
    private Spinner branchSpinner;
    private TextView branchText;
    private ImageView userIcon;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private String captchaText;
    private Button checkAuthButton;
    /**
     * Account-type code sent in the login request; 7 switches the label to the customer-number
     * wording, any other code uses the fund-account wording.
     */
    private int accountType;
    /**
     * Selected security method; 0 means the local picture captcha checked by validateCaptcha, 4 is
     * the only value whose typed code is sent to the server, and a qsdm 34 binding error forces it
     * to 1 before retrying.
     */
    private int authCodeType;
    /**
     * Holds the typed auth code after a login attempt, or the new password after a change request,
     * so the reply handler can store it in the account info.
     */
    private String newPassword;
    private TextView clearButton;
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private List<String> tradeAddresses;
    private DialogUtils errorDialog;
    /**
     * True while the trade-server picker is open; showErrorDialog returns early while it is set,
     * so a second failure cannot stack a dialog on top of the picker.
     */
    private boolean dialogShowing;
    private QlMobileApp mobileApp;
    /**
     * One-character protocol index taken from protocolInfo; the questions, answers and paper
     * requests all reuse it while the questionnaire chain runs.
     */
    private String selectedProtocol;
    /**
     * Questionnaire items built by the arg1 36 reply, given labels by the 37 reply and passed
     * whole to RiskCheckActivity by the 39 reply.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    private ProgressDialog progressDialog = null;
    /**
     * Caller id from the from_which_page extra; it picks the blank-account case in initLogic, the
     * account match check, and the routing done in onLoginSuccess.
     */
    private int fromWhichPage = -1;
    public Gson gson = new Gson();
    private DepartmentAdapter departmentAdapter = null;
    /**
     * 1 when the config asks for a branch, otherwise -1; saveBusinessCode only stores the spinner
     * index in the 1 case.
     */
    private int branchMode = -1;
    private String selectedDepartment = "";
    private int selectedDepartmentIndex = -1;
    /**
     * Read from the LoginAuthCode/authcode config key; only 1 shows the captcha row and makes
     * validateCaptcha check input.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeConfig = null;
    /**
     * Keyed 0..n-1 in config order, so get(i) works as a positional index in the pickers;
     * authTypes follows the same scheme.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();
    TextWatcher accountTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Shows the clear button only while the account field has text, and hides it again when
        // the field is emptied.
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁止截屏
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is on and no phone is saved, a phone check runs first; a result code
        // of 0 for request 1 in onActivityResult closes this screen.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // The content view is set here, so every findViewById in initView depends on this line
        // having run.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        // msg.what 100 carries successful replies told apart by arg1; 102, 107 and 205 are failure
        // paths, and each of them refreshes the captcha where it does not return early.
        switch (msg.what) {
            case 100:
                // arg1 0 re-reads all three inputs before logging in, so the auth code typed since
                // the click is the one kept in newPassword.
                if (msg.arg1 == 0) {
                    account = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    newPassword = authCodeInput.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Login accepted: the credentials and selected methods are copied into the
                    // shared account info, which later requests such as the password change and
                    // the questionnaire reuse.
                    app.gpAccountInfo.basicInfo.authType = authCodeType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With the gpSdxEnable flag on, a non-empty account hint is shown first and
                    // the risk dialog follows only after its button is pressed; without the flag
                    // the risk step is skipped.
                    if (mobileApp.gpSdxEnable) {
                        String data = mobileApp.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(data)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", data);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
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
                    // Reply to the password change sent from modfiyPwd; the new password stored in
                    // newPassword becomes the saved auth code.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    recordLoginTime();
                    saveBusinessCode();
                    finish();
                } else if (msg.arg1 == 36) {
                    Logger.verbose(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    questions.clear();
                    // Each row gives a question code and text; sortOrder is 1-based, so the third
                    // row is titled "3、" followed by its text.
                    int size = table.size();
                    for (int i = 0; i < size; i++) {
                        // Called with the row index before the field reads of that row; those
                        // reads take no row argument, so the order matters.
                        table.getTailInt(i);
                        int code = table.getInt(682);
                        String question = table.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = code;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + question;
                        questions.add(info);
                    }
                    // Answers are requested only after the question list is built, because the 37
                    // reply attaches labels to these objects by code.
                    requestAnswers(selectedProtocol);
                } else if (msg.arg1 == 37) {
                    Logger.verbose(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    int size = table.size();
                    for (int i = 0; i < size; i++) {
                        table.getTailInt(i);
                        String title = table.getString(687);
                        int questionCode = table.getInt(682);
                        // findByCode matches the answer to its question by code; answers whose
                        // code matches no question are dropped.
                        ServerInfo question = ServerInfo.findByCode(questionCode, questions);
                        if (null != question) {
                            question.labels.add(title);
                        }
                    }
                    // The paper request comes last, and its reply launches the questionnaire
                    // screen with the completed list.
                    requestPaper(selectedProtocol);
                } else if (msg.arg1 == 39) {
                    Logger.verbose(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String paperTitle = table.getString(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle titleBundle = new Bundle();
                        titleBundle.putString("paper_title", paperTitle);
                        titleBundle.putString("protical_index", selectedProtocol);
                        titleBundle.putInt("from_where", 2);
                        // The list is an ArrayList, which is Serializable, so the cast succeeds;
                        // the try block only logs a failure to start the activity.
                        titleBundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(titleBundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    if (!isSubHandError) {
                        String errorMsg = (String) msg.obj;
                        int qsdm = iniConfig.getInt("login", "qsdm", 0);
                        // For qsdm 34, a machine-binding error is answered by retrying once with
                        // security method 1; the return skips the loading dismissal and the
                        // captcha refresh, because the retry is still running.
                        if (qsdm == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                            Logger.verbose("您的账户已做过机器绑定");
                            authCodeType = 1;
                            requestLogin(account, password, accountType);
                            return;
                        }
                        dismissLoading();
                        // A connection failure opens the error dialog, whose OK button offers the
                        // server picker; the return here skips the captcha refresh.
                        if (errorMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else if (this.errorDialog == null || !this.errorDialog.isShowing()) {
                            showMessage((String) msg.obj);
                        }

                    }
                }
                refreshCaptcha();
                break;
            case 107:
                dismissLoading();
                // arg1 1 is treated as a connection failure; any other arg1 shows the reply text
                // as a toast.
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
                // If the network is up, the server is treated as unreachable and the picker dialog
                // is offered; if it is down, only a toast asks the user to check the network.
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
     * Shows the server's risk text, if any, and acts on the pressed button's value according to
     * riskType: with an empty or "0" type, any button except "0" continues the login.
     */
    private void showRiskDialog() {
        String data = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(data)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", data);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.dialogButton);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String type = mobileApp.gpAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                    dialog.dismiss();
                    // A type of "1" or "2" matches neither of the checks that follow, so only one
                    // branch below runs for each type.
                    if (TextUtils.isEmpty(type) || "0".equals(type)) {
                        if ("0".equals(button.value)) {
                            return;
                        }
                        proceedLogin();
                    }
                    if ("1".equals(type)) {
                        if ("0".equals(button.value)) {
                            return;
                        }
                        // Values 1 and 2 continue the login, while 3 and 4 open the protocol:
                        // either as an http(s) link in a browser intent, or by starting the
                        // questionnaire chain.
                        if ("1".equals(button.value) || "2".equals(button.value)) {
                            proceedLogin();
                        }
                        if ("3".equals(button.value) || "4".equals(button.value)) {
                            String protical = mobileApp.gpAccountInfo.basicInfo.protocolInfo;
                            if (!TextUtils.isEmpty(protical)) {
                                if (protical.toLowerCase().startsWith("http") || protical.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(protical));
                                    startActivity(intent);
                                } else {
                                    // For a non-link value such as "a,7b", the part after the
                                    // first comma is "7b" and its first character "7" becomes the
                                    // protocol index.
                                    String tmp = protical.split(",")[1];
                                    selectedProtocol = tmp.substring(0, 1);
                                    Logger.info(logTag , "mutualInfoClick: " + selectedProtocol);
                                    requestQuestions(selectedProtocol);
                                }
                            }
                            return;
                        }
                    }

                    String hint = mobileApp.gpAccountInfo.basicInfo.riskConfirm;
                    // Type "2" also reports the pressed button to the server, but only when
                    // riskConfirm is "1"; a "0" button is reported and nothing else happens.
                    if ("2".equals(type)) {
                        if ("0".equals(button.value)) {
                            if ("1".equals(hint)) {
                                sendRiskChoice(button.value);
                            }
                        }
                        if ("1".equals(button.value) || "2".equals(button.value)) {
                            if ("1".equals(hint)) {
                                sendRiskChoice(button.value);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        }
                        if ("3".equals(button.value) || "4".equals(button.value)) {
                            String protical = mobileApp.gpAccountInfo.basicInfo.protocolInfo;
                            if (!TextUtils.isEmpty(protical)) {
                                if (protical.toLowerCase().startsWith("http") || protical.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(protical));
                                    startActivity(intent);
                                } else {
                                    String tmp = protical.split(",")[1];
                                    selectedProtocol = tmp.substring(0, 1);
                                    Logger.info(logTag , "mutualInfoClick: " + selectedProtocol);
                                    requestQuestions(selectedProtocol);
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
     * Forces the password-change dialog when needModifyPwd is "1"; otherwise login completes at
     * once.
     */
    private void proceedLogin() {
        String priPwd = app.gpAccountInfo.basicInfo.needModifyPwd;
        if ("1".equals(priPwd)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * The account id and trade password fields of AccountRequest carry the identity, and market
     * carries the pressed button value; the handler is set again so the reply reaches
     * processMessage.
     */
    private void sendRiskChoice(String value) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest data = new AccountRequest();
        data.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        data.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        data.market = value;
        mobileApp.mTradegpNet.sendConfirmation(data);
    }

    /**
     * First of the three questionnaire requests, and each one carries the same identity fields and
     * protocol index; the reply is arg1 36.
     */
    private void requestQuestions(String protical) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest data =new AccountRequest();
        data.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        data.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        data.value = protical;
        mobileApp.mTradegpNet.queryQuestions(data);
    }

    private void requestAnswers(String protical) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest data =new AccountRequest();
        data.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        data.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        data.value = protical;
        mobileApp.mTradegpNet.queryAnswers(data);
    }

    private void requestPaper(String protical) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest data =new AccountRequest();
        data.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        data.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        data.value = protical;
        mobileApp.mTradegpNet.queryPaper(data);
    }

    /**
     * The dialog's confirm callback passes the inflated view to modfiyPwd, which reads the three
     * password fields out of it.
     */
    private void showModifyPwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks in order: old password, new password and confirmation must be non-empty, and the last
     * two must match; the first failure shows a toast and nothing is sent.
     */
    public void modfiyPwd(View view) {
        final EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        final EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        final EditText et_confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // newPassword is stored before sending, so the arg1 25 success reply can save it as the
        // auth code.
        newPassword = newPwd;
        sendPwdChange(pwd, newPwd, 4);
    }

    /**
     * The current account id and trade password identify the user, and name and value carry the
     * old and new password; modfiyPwd passes kind 4.
     */
    private void sendPwdChange(String pwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(handler);
        ParamItem data = new ParamItem();
        data.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        data.password = app.gpAccountInfo.basicInfo.tradePassword;
        data.name = pwd;
        data.value = newPwd;
        data.kind = type;
        app.mTradegpNet.changePassword(data);
    }

    protected void initView() {
        Intent intent = getIntent();
        // fromWhichPage and authCodeSwitch are set here and read later by initLogic, so both must
        // be in place before it runs.
        fromWhichPage = intent.getIntExtra("from_which_page", -1);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleText = (TextView) findViewById(R.id.tv_title);
        backText = (TextView) findViewById(R.id.tv_back);
        brokerNameView = (TextView) findViewById(R.id.tv_qs);
        brokerIconView = (ImageView) findViewById(R.id.iv_qsicon);
        accountInput = (EditText) findViewById(R.id.et_user);
        passwordInput = (EditText) findViewById(R.id.et_pwd);
        accountTypeText = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        loginLayout = (LinearLayout) findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) findViewById(R.id.tv_logingp_minute);
        branchSpinner = (Spinner) findViewById(R.id.spinner_yyb);
        branchText = (TextView) findViewById(R.id.tv_yyb);
        branchLayout = (RelativeLayout) findViewById(R.id.rl_yyb_code);
        branchIcon = (ImageView) findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeInput = (EditText) findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) findViewById(R.id.tv_clear);
        storage = SpUtils.getInstance(this);
        // Restores the count of saved account slots used by updateSavedAccounts and
        // saveNewAccount.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkAuthButton = (Button) findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountTextWatcher);
    }

    protected void initListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkAuthButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may already reload the account types through applyBrokerInfo; the call
        // after it loads them again from the current trade config.
        initBrokerInfo();
        loadAccountTypes();
        titleText.setText(R.string.ql_gp_trade_login);

        Intent intent = getIntent();
        String account = intent.getStringExtra("account_gp_zjzh");

        // Account priority: the explicit extra first; then empty for page 3; then the last
        // successful account saved by onLoginSuccess.
        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_gp");
            }
        }
        accountInput.setText(account);
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        //是否需要验证码
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved duration wins and is copied into app.ProgressTimeGP; without one, the app's
        // current value is only displayed.
        if (!TextUtils.isEmpty(app.spUtils.getString("ProgressTimeGP_progress"))) {
            minuteText.setText(app.spUtils.getString("ProgressTimeGP_progress") + "分钟");
            app.ProgressTimeGP = app.spUtils.getString("ProgressTimeGP_progress");
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }
        // Starts from the saved address list, narrowed to the user's chosen server when that
        // choice matches an entry.
        tradeAddresses = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Picks the saved security method, or the first configured one when none is saved, and sets
     * the input type, hint and visible controls to suit it.
     */
    private void updateAuthCodeUi() {
        if (authTypes.size() > 0) {
            int lastSelected = app.spUtils.getInt("auth_code_gp", -1);
            if (lastSelected == -1) {
                lastSelected = authTypes.get(0).code;
            }
            // With a single method the button is not a picker (onClick returns when the size is 1
            // or less), so it shows the label only for non-zero methods.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkAuthButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkAuthButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkAuthButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several methods the button shows the label of the saved code; if no entry
                // matches, the label is left unchanged.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == lastSelected) {
                        checkAuthButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (lastSelected == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkAuthButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkAuthButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            authCodeType = lastSelected;
        }
    }

    /**
     * Parses "|"-separated entries from the login section of the trade config; each entry's comma
     * fields give label, code and mode.
     */
    private void loadAccountTypes() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String logins = tradeConfig.getString("login", "账号类型", "");
        String authStr = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");
        // Splitting always yields at least one element, even for an empty string, so
        // accountTypes.get(0) below has an entry.
        String result[] = logins.split("\\|");
        accountTypes.clear();
        if (result.length > 0) {
            for (int i = 0; i < result.length; i++) {
                AccountTypeItem serverInfo = new AccountTypeItem();
                serverInfo.label = QuoteUtils.getField(result[i], 1, ',');
                serverInfo.code = QuoteUtils.getIntField(result[i], 2, ',');
                serverInfo.mode = QuoteUtils.getIntField(result[i], 3, ',');
                accountTypes.put(i, serverInfo);
            }
        }
        // A saved choice from showAccountTypePicker wins; -1 means nothing was saved, so the first
        // configured type is used.
        int selectedCode = app.spUtils.getInt("account_type_gp", -1);
        if (selectedCode == -1) {
            selectedCode = accountTypes.get(0).code;
        }
        if (selectedCode == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = selectedCode;
        String secResult[] = authStr.split("\\|");
        authTypes.clear();
        if (result.length > 0) {
            for (int i = 0; i < secResult.length; i++) {
                AccountTypeItem serverInfo = new AccountTypeItem();
                // For security methods the code comes from field 3 and the mode from field 2, the
                // reverse of the account-type entries.
                serverInfo.label = QuoteUtils.getField(secResult[i], 1, ',');//安全方式
                serverInfo.code = QuoteUtils.getIntField(secResult[i], 3, ',');//预设值
                serverInfo.mode = QuoteUtils.getIntField(secResult[i], 2, ',');
                authTypes.put(i, serverInfo);
            }
        }
        updateAuthCodeUi();
        loadBranchSpinner();
    }

    /**
     * Shows the branch row only when the config value is exactly "yes", then fills the spinner
     * from entries dep1 to depN of the trade_zhongtai section.
     */
    private void loadBranchSpinner () {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }
        String isNeed = tradeConfig.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(isNeed, "yes")) {
            branchMode = 1;
        } else {
            branchMode = -1;
        }
        if (branchMode == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            //初始化ZongTai相关操作
            zhongtaiIni = app.getTradZtMIniFile();
            int depAccount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> departmentList = new ArrayList<>();
            // Example: a DepAccount of 3 reads dep1, dep2 and dep3; empty entries are skipped, so
            // positions may not match the dep numbers.
            for (int i = 0; i < depAccount; i++) {
                String dep = "dep" + (i + 1);
                String tmp = zhongtaiIni.getString("trade_zhongtai", dep, "");
                if (tmp.length() > 0) {
                    String name = QuoteUtils.getField(tmp, 1, ',');
                    int code = QuoteUtils.getIntField(tmp, 3, ',');
                    departmentList.add(name + "," + code);
                }
            }
            departments = departmentList.toArray(new String[0]);
            departmentAdapter = new DepartmentAdapter();
            branchSpinner.setAdapter(departmentAdapter);
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // app.yybCode takes the code part of "name,code"; sendLoginRequest sends it as
                    // fundAccount.
                    selectedDepartment = departments[position];
                    selectedDepartmentIndex = position;
                    app.yybCode = selectedDepartment.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the branch index saved by saveBusinessCode after the last successful login.
            branchSpinner.setSelection(loadBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_trade:
                // Empty account or password and a failed captcha all stop here; only then is the
                // phone-state permission checked.
                account = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();

                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(WanLianLoginForGPActivity.this, "输入账户不能为空！",
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(WanLianLoginForGPActivity.this, "输入密码不能为空！",
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (!validateCaptcha()) {
                    return;
                }

                // Without the permission a request with code 122 is made, and
                // onRequestPermissionsResult continues the connect whether or not it is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddresses);
                }
                break;
            case R.id.layout_logingp_on:
                // A new popup is built on each tap; its confirm callback saves the chosen minutes
                // both in preferences and in app.ProgressTimeGP.
                gpPopup = new LoginSeekBarPopup(WanLianLoginForGPActivity.this, 1);
                gpPopup.setAnimationStyle(R.style.PopupAnimation);
                if (gpPopup.isShowing()) {
                    gpPopup.dismiss();
                } else {
                    gpPopup.showAtLocation(loginLayout, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 10);
                    gpPopup.isShowing();
                    gpPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progress) {
                            minuteText.setText(progress + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", progress);
                            app.ProgressTimeGP = progress;//保存股票托管时间;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                cancelLogin();
                finish();
                break;
            case R.id.iv_yyb2:
                branchSpinner.performClick();
                break;
            case R.id.iv_user:
                // Request 2 opens the saved-account list; a result code of 577 puts the chosen
                // account into the input.
                Intent intent = new Intent(WanLianLoginForGPActivity.this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            case R.id.iv_accType:
                // The pickers open only when there is more than one choice.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthCodePicker(authTypes);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }

    /**
     * Preselects the row whose code equals the current accountType (row 0 if none); the choice is
     * saved under account_type_gp and updates the label.
     */
    private void showAccountTypePicker(final SparseArray<AccountTypeItem> accountTypes) {
        String[] items = new String[accountTypes.size()];
        int selectedIdx = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).code == accountType) {
                selectedIdx = i;
            }
            items[i] = accountTypes.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, selectedIdx, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int position) {
                app.spUtils.putInt("account_type_gp", accountTypes.get(position).code);
                accountType = accountTypes.get(position).code;
                if (accountTypes.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same pattern for security methods; choosing code 0 shows a fresh captcha image, while any
     * other code hides it and clears the input for a typed code.
     */
    private void showAuthCodePicker(SparseArray<AccountTypeItem> authTypeList) {
        String[] items = new String[authTypeList.size()];
        int selectedIdx = 0;
        for (int i = 0; i < authTypeList.size(); i++) {
            if (authTypeList.get(i).code == authCodeType) {
                selectedIdx = i;
            }
            items[i] = authTypeList.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, selectedIdx, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int position) {
                app.spUtils.putInt("auth_code_gp", authTypeList.get(position).code);
                authCodeType = authTypeList.get(position).code;
                if (authTypeList.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkAuthButton.setText(choice);
            }
        });
        dialog.show();
    }

    /**
     * Resets dialogShowing, so the error dialog can appear again, then builds the trade connection
     * for the given addresses; a null connection means no address was usable.
     */
    private void connectTradeServer(List<String> tradeAddresses) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(tradeAddresses);
        if (app.mTradegpNet == null) {
            Toast.makeText(WanLianLoginForGPActivity.this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(logTag, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A fresh connection uses connectDefault; an existing one goes straight to connectTrade
        // with a fixed version string. The reply comes back through the handler.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 登录请求
     */
    public void requestLogin(final String account, final String password, final int accountType) {
        //获取设备唯一Id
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
     * Builds the login packet from the inputs, device data, app.yybCode and fileVersion, which
     * loadAccountTypes reads from the config.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest data = new LoginRequest();
        data.accountType = accountType;//账户类型
        data.clientType = 0;
        data.flag = 0;
        data.account = account;//交易账户
        data.password = password;//交易密码
        data.phone = app.spUtils.getString("phone");
        data.deviceId = deviceId;//设备唯一标识
        data.macAddress = DeviceUtils.getDeviceInfo(this);
        data.imei = app.IMEI;
        data.imsi = app.IMSI;
        data.version = "V5.2.0.217(20191223-1)";
        data.fundAccount = app.yybCode;
        data.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//设备型号+版本号
        // Only security method 4 sends the typed code; the others send an empty code, and the
        // picture captcha is checked locally beforehand.
        if (authCodeType == 4) {
            data.authType = authCodeType;
            data.authCode = authCodeInput.getText().toString().trim();
        } else {
            data.authType = authCodeType;
            data.authCode = "";
        }
        data.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(data);
        // The request as sent is kept as JSON in app.gpLoginInfo.
        String str = new Gson().toJson(data);
        app.gpLoginInfo = str;
    }

    private void onLoginSuccess() {
        // When called from page 18 (options trade), the stock account must equal the options
        // account; if not, the session is closed and the screen stays open.
        if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            app.isGpLogin = false;
            showToast("期权与股票账户不一致");
            app.mTradegpNet.closeSession();
            return;
        }
        app.isGpLogin = true;
        Logger.debug(logTag, "fromWhere:" + fromWhichPage);

        // The heartbeat is started on a separate thread; mobileApp and its connection are
        // null-checked inside the thread.
        Thread heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != mobileApp && null != mobileApp.mTradegpNet) {
                    mobileApp.mTradegpNet.startHeartbeat();
                }
            }
        });
        heartbeatThread.start();

        app.spUtils.putString("account_gp", account);
        updateSavedAccounts();
        // Page 2, 9 and 10 callers get a result code (988 for page 10); pages 5, 14, 18 and 20
        // open the next screen; page 3 and other values just finish.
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
            Intent mIntent = new Intent(this, TradeActivity.class);
            mIntent.putExtra("trade_index", 1);
            startActivity(mIntent);
        } else if (fromWhichPage == 18) {
            // Page 18 reuses this screen's own intent, extras included, retargeted at the policy
            // trade screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        } else if(fromWhichPage == 20) {
            // Page 20 goes to the options login first if that login has not been done, otherwise
            // straight to the combination screen.
            if (!mobileApp.isTradeLogin) {
                Intent intent = new Intent(this, LoginForQQActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ZhdcStructureZuHeActivity.class);
                startActivity(intent);
            }
        }
        recordLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * 取消登录
     */
    private void cancelLogin() {
        // Only page 2 callers get an explicit cancel result.
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Removes the first slot from 0 to COUNTGP whose saved name equals the account, then appends
     * it as a new slot; e.g. with COUNTGP 2 and the account in slot 1, slot 1 is cleared, the
     * account is written to slot 3, and 3 is persisted. Slots are not renumbered.
     */
    private void updateSavedAccounts() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, storage, "GP_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.load(gson, storage, "GP_Account" + i).name, account)) {
                AccountStore.remove(storage, "GP_Account" + i);
                break;
            }
        }
        saveNewAccount();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Increments the count before writing, so the newest login always takes the highest slot
     * index; the entry keeps the account name, an empty code and the shareholder names.
     */
    private void saveNewAccount() {
        app.COUNTGP += 1;

        GroupInfo accounts = new GroupInfo();
        String accountName = account;
        String accountPwd = "";
        accounts.name = accountName;
        accounts.code = accountPwd;
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String stockAccount = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = stockAccount;
            accounts.items.add(item);
        }
        AccountStore.save(accounts, gson, storage, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void recordLoginTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String Accounttime = sdf.format(date);
        Logger.verbose("当前时间："+Accounttime);
        // Stored as "yyyy-MM-dd HH:mm:ss" in local time under login_time_gp.
        app.spUtils.putString("login_time_gp", Accounttime + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code: 0 (RESULT_CANCELED) closes this screen only for the request
        // 1 phone check; 577 fills the account from the account list.
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    finish();
                }
                break;
            case 577:
                String account = data.getStringExtra("account_gp_zjzh");
                accountInput.setText(account);
                break;
        }
    }

    private void saveBusinessCode () {
        if (branchMode == 1) {
            app.spUtils.putInt("Busines_Code", selectedDepartmentIndex);
        }
    }

    /**
     * An int turned into a string is never empty, so this always returns the stored Busines_Code
     * value.
     */
    private int loadBusinessCode () {
        return !TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code")) ? app.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * 刷新图片验证码
     */
    private void refreshCaptcha() {
        // A new four-digit code is drawn and drawn into the image each time; validateCaptcha
        // compares the input against this captchaText.
        captchaText = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaText));
        captchaGenerator.createCaptcha(captchaText).getBitmap().recycle();
        // In debug builds the code is pre-filled for the picture method; in release builds the
        // input is cleared, which also wipes a typed code for other methods.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(captchaText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 校验图片验证码
     */
    private boolean validateCaptcha() {
        // Passes when the method is not the picture captcha or the captcha switch is off;
        // otherwise the input must be non-empty and exactly equal the current code, and a wrong
        // value draws a new code.
        if (authCodeType != 0) {
            return true;
        }
        String captchaText = authCodeInput.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }
        if (captchaText.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        } else if (!this.captchaText.equals(captchaText)) {
            showMessage("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both outcomes connect; when the permission is denied, fixed marker strings
                // replace the IMEI and IMSI sent in the login request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddresses);
                }
                break;
        }
    }


    public void initBrokerInfo() {
        // Broker selection applies only when qsdm is 0: a saved broker is restored, otherwise the
        // prompt text is shown.
        if (iniConfig.getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                applyBrokerInfo(app.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row opens the broker list only when no broker is set or the other trade
            // login is not active.
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Receives the broker chosen in the broker list on the main thread through EventBus; a null
     * pair is ignored, otherwise it is applied and saved for initBrokerInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if (info == null) {
            return;
        }
        applyBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Sets the name and the icon (appicon_ plus the code, or the default icon), rebuilds the trade
     * address list for this broker, and reloads the broker's trade config and options.
     */
    private void applyBrokerInfo (PairBean info) {
        brokerNameView.setText(info.name);
        app.mBrokersInfo = info;
        String poc = "appicon_" + info.code;
        int imgId = getResources().getIdentifier(poc, "mipmap", context.getPackageName());
        Logger.debug(logTag, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);
        HashSet<String> addrs = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(logTag, "serverAddrList=" + serverAddrList);
            // Counting "|" bounds the loop, so keys addr1 up to addrN are read; the first missing
            // key ends the scan early.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (!TextUtils.isEmpty(addr)) {
                    // Keeps entries that name this broker but do not contain 期权, storing the part
                    // before the first "|"; the HashSet removes duplicates between the saved and
                    // bundled lists.
                    if (addr.contains(info.name) && !addr.contains("期权")) {
                        Logger.debug(logTag, "serveraddr:" + addr);
                        String[] split = addr.split("\\|");
                        addrs.add(split[0]);
                    }
                } else {
                    break;
                }
            }
        }
        // The bundled brokers.cfg is scanned the same way, so its addresses are added to any saved
        // ones.
        IniFile ini = new IniFile();
        ini.parse(ini.readText(context, "brokers.cfg"));
        String addrList = ini.getString("addr_list", "add", "");
        Logger.debug(logTag, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (!TextUtils.isEmpty(addr)) {
                if (addr.contains(info.name) && !addr.contains("期权")) {
                    Logger.debug(logTag, "localaddr:" + addr);
                    addrs.add(addr.split("\\|")[0]);
                }
            } else {
                break;
            }
        }
        List<String> servers = new ArrayList<>();
        // Built from a HashSet, so the list order is not the order in either source.
        servers.addAll(addrs);
        for (String server : servers) {
            Logger.debug(logTag, "Final addr--->" + server);
        }
        app.spUtils.putList(servers, "addr_trade_gp");
        tradeAddresses = filterAddresses(servers, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(logTag, "读取配置文件:" + "trade_server" + info.code + ".ini");
        // The config is reset before it is read again, so loadAccountTypes sees the new broker's
        // login types, security methods and branch settings.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadAccountTypes();
    }

    //计算子串出现的次数
    private int countOccurrences(String str, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = str.indexOf(target, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces any visible error dialog with a new one; its OK button opens the server picker, and
     * any exception while showing it is only logged.
     */
    private void showErrorDialog(String content) {
        if (dialogShowing) {
            return;
        }
        try {
            if (null != errorDialog && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", content, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showTradeServerPicker();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.verbose(logTag + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Shows only the name part of each "name,code" entry; getItem returns the position because the
     * spinner listener reads departments directly.
     */
    private class DepartmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return departments == null ? 0 : departments.length;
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
            DepartmentHolder holder;
            // Rows are reused through the holder tag, so each row is inflated only once.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new DepartmentHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (DepartmentHolder) convertView.getTag();
            }
            String[] split = departments[position].split(",");
            holder.nameView.setText("" + split[0]);
            return convertView;
        }

        public final class DepartmentHolder {
            public TextView nameView;
        }
    }

    /**
     * One parsed config entry, used for both account types and security methods; the meaning of
     * code differs between the two lists as set in loadAccountTypes.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code;
        public int mode;
    }

    /**
     * Lists the saved addresses by their second "|" field, marks and preselects the one matching
     * the current connection, and on confirm reconnects using only the chosen address.
     */
    private void showTradeServerPicker() {
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String addrString = app.mConnectAddress.gpAddress;
        if (addresses != null && addresses.size() >= 1) {
            ArrayList<String> connectList = new ArrayList<>();
            // 设置默认选中的项
            int checkItem = 0;
            int i = 0;
            for (String s : addresses) {
                String name = QuoteUtils.getField(s, 2, '|');
                if (TextUtils.equals(s, addrString)) {
                    checkItem = i;
                    name += " (当前连接服务器)";
                }
                connectList.add(name);
                i += 1;
            }
            final ArrayList<String> finalConnectList = connectList;
            // Set before showing, so repeated failure dialogs stay suppressed until a server is
            // chosen and connectTradeServer resets the flag.
            dialogShowing = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this);
            dialog.setTitle("选择交易服务器");
            dialog.setItems(finalConnectList, checkItem, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String item, int position) {
                    ArrayList<String> stringList = new ArrayList<>();
                    stringList.add(addresses.get(position));
                    Logger.debug("address==选择==>" + stringList.get(0));
                    connectTradeServer(stringList);
                    dialogShowing = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns the first address containing the selected text as a one-item list; e.g.
     * ["A|x","B|y"] with "B" gives ["B|y"]. An empty choice or no match returns the input list
     * itself.
     */
    private List<String> filterAddresses(List<String> addresses, String seledAddress) {
        List<String> filteredAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(seledAddress)) {
            for (String address : addresses) {
                if (address.contains(seledAddress)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }
        if (filteredAddresses.size() == 0) {
            return addresses;
        } else {
            return filteredAddresses;
        }
    }
}
