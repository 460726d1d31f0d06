/*
 * Runs the stock-trading login screen. It reads account types and security (auth) types from the
 * trade config, and can show a branch spinner and a locally drawn numeric captcha. On login it
 * connects to a trade server and sends a login request. Server replies come back through
 * processMessage on the shared handler. A connect success triggers requestLogin. A login success
 * passes through optional account-hint and risk dialogs to proceedLogin, which either forces a
 * password change or calls onLoginSuccess. A risk link can start a chained questions→answers→paper
 * query whose results open RiskCheckActivity. Connection errors can open a server picker that
 * calls connectTrade again. The fields account, password, accountType, authType and addrList are
 * shared by click handlers and message callbacks.
 */
package com.sellalia.ui.luzheng.login;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import android.view.KeyEvent;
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
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.AccountRequest;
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
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 类描述：股票登录界面
 */
public class LuZhengLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag passed to Logger for every log line this screen writes.
     */
    private static final String logTag = "LuZhengLoginForGPActivity";

    private ProgressDialog progressDialog = null;
    /**
     * Read from the "from_which_page" extra in initView, and -1 when absent. initLogic,
     * onLoginSuccess and onBackResult branch on it: 2, 3, 5, 9, 10, 14 and 18 each lead somewhere
     * different after login.
     */
    private int fromWhere = -1;
    private TextView tvTitle;
    private TextView tvBack;
    private EditText etUser;
    /**
     * Preference store handed to AccountStore when login history is saved under the keys
     * "GP_Account" + n.
     */
    public SpUtils dataStore;
    private EditText etPwd;
    private TextView tvAccountType;
    private Button btnLogin;

    //Seekbar
    private LinearLayout layoutProgress;
    private TextView tvProgressMinute;
    /**
     * A new popup is built on every tap of the login-duration row; the chosen minutes are written
     * back through its listener.
     */
    LoginSeekBarPopup progressPopup;
    /**
     * Loaded only when branch selection is enabled. It supplies the DepAccount count and the
     * dep1..depN entries.
     */
    protected IniFile tradeZtIni;

    private BranchAdapter branchAdapter = null;
    private ImageView ivBranch;
    private RelativeLayout rlBranchCode;
    /**
     * 1 when the trade config asks for a branch, otherwise -1. It also decides whether
     * saveBranchCode persists the selected index.
     */
    private int hasBranch = -1;
    public Gson gson = new Gson();

    /**
     * Copied from the input fields on the login tap and again when the connection succeeds. After
     * login it is used as the saved account and as the history entry name.
     */
    private String account;
    private String password;
    private Spinner spinnerBranch;

    /**
     * Static, so it is shared by every instance of this screen. Each slot holds "name,id" built
     * from a depN entry, or null when that entry was empty.
     */
    private static String[] branchOptions = null;
    private String selectedBranch = "";
    /**
     * Spinner position of the last non-null branch chosen, and -1 until one is chosen.
     * saveBranchCode stores it under "Busines_Code" after login.
     */
    private int branchIndex = -1;
    private TextView tvBranch;
    private ImageView ivUser;

    private EditText etAuthCode;
    private ImageView ivAuthCode;
    /**
     * Read from LoginAuthCode/authcode with default 0. Besides showing the row, checkAuthCode only
     * validates the captcha when this is 1.
     */
    private int authCodeEnabled = -1;//1 显示验证码
    /**
     * The four random digits currently drawn by refreshAuthCode; checkAuthCode compares the typed
     * text with it.
     */
    private String authCodeText;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Keyed by parse position 0..n-1, so get(i) works like a list index. Each value holds the
     * name, code and flag of one account type from the config.
     */
    private SparseArray<AccountType> accountTypes = new SparseArray<>();
    /**
     * Same position-keyed layout as accountTypes, filled from the config's security-method list.
     */
    private SparseArray<AccountType> authTypes = new SparseArray<>();
    private RelativeLayout rlAuthCode;
    private Button btnCheck; //认证口令
    /**
     * Holds the chosen type's code, not its position. A code of 7 switches the label to the
     * customer-number wording.
     */
    private int accountType;  //账户类型
    /**
     * Code 0 selects the local captcha. Code 4 makes sendLoginRequest send the text typed into
     * etAuthCode.
     */
    private int authType;    //认证类型
    /**
     * On connect it holds the auth-code field text; after the change-password dialog it holds the
     * new password. A login or change success copies it into basicInfo.authCode.
     */
    private String newPassword;
    private TextView tvClear;

    private TextView tvQs; //券商名称
    private ImageView ivQsIcon; //券商图片
    /**
     * Current server-error dialog. showErrorDialog replaces it when one is already on screen.
     */
    private DialogUtils errorDialog;
    /**
     * True while the server picker is waiting for a choice; showErrorDialog returns early during
     * that time. connectTrade and a picker choice reset it.
     */
    private boolean dialogShowing;
    /**
     * Built by reply 36, given answer labels by reply 37, and passed whole to RiskCheckActivity by
     * reply 39.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    /**
     * Single character cut from the risk link. The same value is sent with each of the three
     * chained queries and passed on to RiskCheckActivity.
     */
    private String protocolIndex;

    /**
     * 账户输入框有内容时显示清除按钮
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // tvClear is looked up in initView before this watcher is attached, so it is already
            // set when text changes.
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Singleton obtained in initData. The risk-flow code reads account info and the trade
     * connection through this reference.
     */
    private QlMobileApp mobileApp;

    @Override
    protected void initLayout() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //禁止截屏
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 短信验证开关
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            // With the switch on and no saved phone, AuthCodeActivity opens with request code 1.
            // onActivityResult closes this screen if that page comes back cancelled.
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(LuZhengLoginForGPActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        // Provides the views that initView looks up by id.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            // Every arg1 sub-code of case 100 reports a successful step; failures arrive as 102,
            // 107 or 205.
            case 100:
                if (msg.arg1 == 0) {// 连接成功，发起登录
                    // The fields are read again because the connection finishes asynchronously.
                    // accountType goes in the third argument: sendLoginRequest writes it to
                    // request.accountType and reads the authType field itself.
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    newPassword = etAuthCode.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {// 登录成功
                    dismissLoading();

                    // Stores the choices made on this screen in the shared account info. The risk
                    // replies and password change later send tradePassword from there.
                    app.gpAccountInfo.basicInfo.authType = authType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.spUtils.putString("ACCOUNT" + account, "");

                    //是否开启顶部风险提示
                    if (mobileApp.gpSdxEnable) {
                        String accountHint = mobileApp.gpAccountInfo.basicInfo.accountHint;

                        if (!TextUtils.isEmpty(accountHint)) {
                            //有风险提示的情况
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                            // Returning here keeps showRiskInfo from running now; the hint
                            // dialog's button runs it after dismissal.
                            return;
                        }

                        showRiskInfo();
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {// 修改口令成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // Reached after the forced password change. The new password is kept as the
                    // auth code, and login completes through onLoginSuccess, which also saves time
                    // and branch and finishes.
                    app.gpAccountInfo.basicInfo.authCode = newPassword;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBranchCode();
                    finish();
                } else if (msg.arg1 == 36) {
                    Logger.warn(logTag, "handlerRecvMsg: 取试题信息成功");
                    // Each row i becomes one question. Its code comes from field 682, sortOrder is
                    // i+1, and the title is numbered, so row 0 named "X" gives "1、X".
                    // getTailInt(i) is called with the row index before that row's fields are
                    // read.
                    RecordTable2 table = (RecordTable2) msg.obj;
                    questions.clear();
                    int id;
                    String name;
                    int count = table.size();
                    for (int i = 0; i < count; i++) {
                        table.getTailInt(i);
                        id = table.getInt(682);
                        name = table.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = id;
                        info.sortOrder = (i + 1);
                        info.title = info.sortOrder + "、" + name;
                        questions.add(info);
                    }
                    // The answers query is sent only after the question list is complete, because
                    // reply 37 looks questions up by code.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Logger.warn(logTag, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row is added as a label to the question whose code matches field
                    // 682. Rows with no matching question are dropped.
                    RecordTable2 table = (RecordTable2) msg.obj;

                    int count = table.size();
                    for (int i = 0; i < count; i++) {
                        table.getTailInt(i);
                        String answer = table.getString(687);
                        ServerInfo info = ServerInfo.findByCode(table.getInt(682), questions);
                        if (info != null) {
                            info.labels.add(answer);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Logger.warn(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    // Field 693 is the paper title. The question list goes along as a Serializable
                    // extra with from_where 2; any exception is only printed.
                    String paperTitle = table.getString(693);
                    try {
                        Intent intent = new Intent(LuZhengLoginForGPActivity.this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:// 出错事件
                // Only String payloads are shown, and only while the base class's isSubHandError
                // is false. The captcha below is regenerated either way.
                if (msg.obj instanceof String && !isSubHandError) {
                    String str = (String) msg.obj;
                    // When qsdm is 34 and the error reports a machine binding, login is retried
                    // once with authType 1 and the stored credentials. The loading dialog stays up
                    // during the retry.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && str.contains("您的账户已做过机器绑定")) {
                        Logger.warn("您的账户已做过机器绑定");
                        authType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure goes to the error dialog, whose OK button offers the
                    // server list instead of a plain message.
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }

                    // Other errors are shown as a plain message unless a server-error dialog is
                    // still on screen.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        //非切换地址，直接弹框提示登录错误。
                        showMessage((String) msg.obj);
                    }
                }
                // A fresh captcha is drawn after each error, so the next attempt needs the new
                // digits.
                refreshAuthCode();
                break;
            case 107:
                dismissLoading();

                // arg1 1 reports a connection failure and opens the server-error dialog; any other
                // arg1 only toasts a String payload.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }

                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // With a network present the failure is treated as a server problem and the server
                // picker is offered; without one, only a toast appears.
                if (DeviceUtils.isNetworkAvailable(activity)) {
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

    // 展示风险信息对话框
    private void showRiskInfo() {
        // Shows the risk text with the server-supplied buttons when present. With no risk text,
        // login continues without sending any risk reply.
        String accountHint = mobileApp.gpAccountInfo.basicInfo.riskInfo;

        if (!TextUtils.isEmpty(accountHint)) {
            //有风险提示的情况
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", accountHint);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            // Mode empty or "0": button "0" stops and any other button logs in. Mode "1": "0"
            // stops, "1"/"2" log in, "3"/"4" follow the risk link. Mode "2" behaves like "1" but,
            // when riskAnswerFlag is "1", first sends the button value back.
            final String mode = mobileApp.gpAccountInfo.basicInfo.riskMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(mode) || "0".equals(mode)) {
                        //不判断，显示就继续登录
                        if ("0".equals(item.value)) {
                            return;
                        } else {
                            proceedLogin();
                        }
                    }

                    //如果是显示提示，并且点击以后直接登录，这么处理
                    if ("1".equals(mode)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            proceedLogin();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String link = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(link)) {
                                // A link starting with http opens in a viewer through ACTION_VIEW.
                                // Any other link supplies protocolIndex from the first character
                                // of its second comma field, so "a,2x" gives "2", and the question
                                // chain starts.
                                if (link.toLowerCase().startsWith("http") || link.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(link));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = link.split(",")[1].substring(0, 1);
                                    Logger.info(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }

                    }


                    // Read only by the mode "2" branch below. "1" means the pressed button's value
                    // must be reported through sendRiskAnswer.
                    String flag = mobileApp.gpAccountInfo.basicInfo.riskAnswerFlag;

                    //如果是弹出对话框提示，走这个逻辑
                    if ("2".equals(mode)) {

                        //第一个按钮为取消回话，不登录了
                        if ("0".equals(item.value)) {
                            // In mode "2" the cancel button still reports its "0" when the flag
                            // asks for it, but login does not continue.
                            if ("1".equals(flag)) {
                                sendRiskAnswer(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(flag)) {
                                sendRiskAnswer(item.value);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String link = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(link)) {
                                if (link.toLowerCase().startsWith("http") || link.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(link));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = link.split(",")[1].substring(0, 1);
                                    Logger.info(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            //登录过程里捕获风险，但是没弹提示框的，直接走登录，不发送风险回复
            proceedLogin();
        }
    }

    //登录成功，走修改密码或者直接进入首页
    private void proceedLogin() {
        // A default password forces the change dialog. In that case login is only completed once
        // reply 25 arrives.
        if ("1".equals(app.gpAccountInfo.basicInfo.isDefaultPwd)) {
            //默认密码登录的情况，弹出密码修改框
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }


    //发送风险回复
    private void sendRiskAnswer(String flag) {
        // Re-registers this screen's handler so the reply reaches processMessage. The button value
        // travels in the request's market field alongside account id and trade password.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest request = new AccountRequest();
        request.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        request.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        request.market = flag;
        mobileApp.mTradegpNet.sendConfirmation(request);
    }

    /**
     * First query of the risk chain; its reply arrives as case 100 with arg1 36.
     */
    private void requestQuestions(String protocol) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest request = new AccountRequest();
        request.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        request.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        request.value = protocol;
        mobileApp.mTradegpNet.queryQuestions(request);
    }

    /**
     * Second query of the chain, sent from the reply-36 branch; its reply arrives with arg1 37.
     */
    private void requestAnswers(String protocol) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest request = new AccountRequest();
        request.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        request.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        request.value = protocol;
        mobileApp.mTradegpNet.queryAnswers(request);
    }

    /**
     * Last query of the chain, sent from the reply-37 branch; its reply arrives with arg1 39 and
     * opens RiskCheckActivity.
     */
    private void requestPaper(String protocol) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest request = new AccountRequest();
        request.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        request.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        request.value = protocol;
        mobileApp.mTradegpNet.queryPaper(request);
    }

    /**
     * 弹出修改口令对话框
     */
    private void showModifyPwdDialog() {

        // Layout holding the old, new and confirm password fields. The dialog's choice callback
        // reads them from this view.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);

        MultiChoiceDialog dialog = new MultiChoiceDialog(LuZhengLoginForGPActivity.this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String name, int value) {
                modfiyPwd(view);
            }
        });

        dialog.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View view) {
        // Checks run in order (old, new, confirm non-empty, then new equals confirm), and the
        // first failure toasts and stops. On success newPassword is set so reply 25 can store it,
        // and the change is sent with kind 4.
        EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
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
        if (!newPwd.equals(confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        newPassword = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * The old password goes in name and the new one in value. The account id and stored trade
     * password identify the session; the reply comes back as arg1 25 or an error.
     */
    private void sendModifyPwd(String pwd, String newPwd, int authType) {
        app.mTradegpNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        item.password = app.gpAccountInfo.basicInfo.tradePassword;
        item.name = pwd;
        item.value = newPwd;
        item.kind = authType;

        app.mTradegpNet.changePassword(item);
    }

    @Override
    protected void initView() {
        // -1 when the caller passed no page extra.
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        //是否启用登录验证码
        authCodeEnabled = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvQs = (TextView) findViewById(R.id.tv_qs);
        ivQsIcon = (ImageView) findViewById(R.id.iv_qsicon);
        etUser = (EditText) findViewById(R.id.et_user);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        tvAccountType = (TextView) findViewById(R.id.tv_type);
        btnLogin = (Button) findViewById(R.id.btn_login_trade);

        layoutProgress = (LinearLayout) findViewById(R.id.layout_logingp_on);
        tvProgressMinute = (TextView) findViewById(R.id.tv_logingp_minute);
        spinnerBranch = (Spinner) findViewById(R.id.spinner_yyb);
        tvBranch = (TextView) findViewById(R.id.tv_yyb);
        rlBranchCode = (RelativeLayout) findViewById(R.id.rl_yyb_code);
        ivBranch = (ImageView) findViewById(R.id.iv_yyb2);
        ivUser = (ImageView) findViewById(R.id.iv_user);
        etAuthCode = (EditText) findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) findViewById(R.id.iv_authCode);
        rlAuthCode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) findViewById(R.id.tv_clear);

        dataStore = SpUtils.getInstance(this);
        // Number of history slots used so far, which saveAccountHistory reads and increments.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        btnCheck = (Button) findViewById(R.id.bt_check);

        // Attached after tvClear is found, so the watcher can toggle the clear button.
        etUser.addTextChangedListener(textWatcher);
    }

    @Override
    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutProgress.setOnClickListener(this);
        rlBranchCode.setOnClickListener(this);
        ivBranch.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // applyBroker, reached from here when a saved broker exists, reloads the config and
        // account types. loadAccountConfig then runs again on the current config.
        initBrokerInfo();//设置券商数据
        loadAccountConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        // Prefill order: the caller's extra first, then an empty field when fromWhere is 3,
        // otherwise the last account saved after a login.
        String gpZjzh = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(gpZjzh)) {
            if (fromWhere == 3) {
                gpZjzh = "";
            } else {
                gpZjzh = app.spUtils.getString("account_gp");
            }
        }

        etUser.setText(gpZjzh);
        // Puts the cursor at the end of the prefilled text.
        etUser.setSelection(etUser.getText().toString().trim().length());
        //认证码设置

        if (authCodeEnabled == 1) {
            rlAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rlAuthCode.setVisibility(View.GONE);
        }

        // A saved duration wins and is copied into app.ProgressTimeGP. Without one, the app's
        // current value is displayed.
        String progress = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            tvProgressMinute.setText(progress + "分钟");
            app.ProgressTimeGP = progress;
        } else {
            tvProgressMinute.setText(app.ProgressTimeGP + "分钟");
        }

        List<String> sAddrList = app.spUtils.getList("addr_trade_gp");
        // The saved server list, narrowed by filterAddrs to the address the user last picked, if
        // any.
        addrList = filterAddrs(sAddrList, app.spUtils.getString("select_addr_trade_gp"));
    }

    //设置认证类型
    private void refreshAuthType() {
        // Uses the saved auth code, or else the first entry's code. One entry gives a fixed
        // layout: code 0 shows the captcha and hides the button, otherwise a password-style number
        // field with the button labelled. Several entries label the button with the matching name.
        // Nothing changes when the list is empty.
        if (authTypes.size() > 0) {
            int defaultAuthCode = app.spUtils.getInt("auth_code_gp", -1);
            if (defaultAuthCode == -1) {
                defaultAuthCode = authTypes.get(0).code;
            }
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnCheck.setText(authTypes.get(0).name);
                }

            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == defaultAuthCode) {
                        btnCheck.setText(authTypes.get(i).name);
                        break;
                    }
                }

                if (defaultAuthCode == 0) {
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
            }
            // Set even when no entry's code matches the saved value; the button text then keeps
            // its earlier label.
            authType = defaultAuthCode;
        }
    }

    //账户类型和认证类型
    private void loadAccountConfig() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        // Both settings are "|"-separated lists of comma fields. Account types read name, code and
        // flag from fields 1, 2 and 3. Security types read code from field 3 and flag from field
        // 2.
        String accTypes = tradeCfg.getString("login", "账号类型", "");
        String authTypess = tradeCfg.getString("login", "安全方式", "");
        //记录配置文件的版本号
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        //读取账户类型
        String[] arr1 = accTypes.split("\\|");
        // An empty setting still splits into one empty entry, so position 0 always exists and
        // get(0) below is non-null.
        accountTypes.clear();
        if (arr1.length > 0) {
            AccountType t;
            for (int i = 0; i < arr1.length; i++) {
                t = new AccountType();
                t.name = QuoteUtils.getField(arr1[i], 1, ',');
                t.code = QuoteUtils.getIntField(arr1[i], 2, ',');
                t.flag = QuoteUtils.getIntField(arr1[i], 3, ',');
                accountTypes.put(i, t);
            }
        }
        //设置默认账户类型
        int defaultAccountType = app.spUtils.getInt("account_type_gp", -1);
        if (defaultAccountType == -1) {
            defaultAccountType = accountTypes.get(0).code;
        }

        if (defaultAccountType == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType = defaultAccountType;

        String[] arr2 = authTypess.split("\\|");
        authTypes.clear();
        if (arr1.length > 0) {
            AccountType t;
            for (int i = 0; i < arr2.length; i++) {
                t = new AccountType();
                t.name = QuoteUtils.getField(arr2[i], 1, ',');
                t.code = QuoteUtils.getIntField(arr2[i], 3, ',');
                t.flag = QuoteUtils.getIntField(arr2[i], 2, ',');
                authTypes.put(i, t);
            }
        }
        // Applies the new auth list to the input row, then rebuilds the branch spinner from the
        // same config.
        refreshAuthType();
        //设置能否显示营业部
        initBranchSpinner();
    }

    //设置营业部代码
    private void initBranchSpinner() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();
        // Branch selection is on only when the login setting equals "yes" exactly. The spinner's
        // row is hidden otherwise.
        if (TextUtils.equals(tradeCfg.getString("login", "是否需要设置营业部", "no"), "yes")) {
            hasBranch = 1;
        } else {
            hasBranch = -1;
        }

        if (hasBranch == 1) {
            rlBranchCode.setVisibility(View.VISIBLE);
            tradeZtIni = app.getTradZtMIniFile();
            int depAccout = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            // Sized by DepAccount. Slot i reads key "dep"+(i+1) and stores field 1 and field 3
            // joined by a comma. An empty entry leaves its slot null.
            branchOptions = new String[depAccout];

            for (int i = 0; i < depAccout; i++) {
                int index = i + 1;
                String key = "dep" + index;
                String dep = tradeZtIni.getString("trade_zhongtai", key, "");
                if (dep.length() > 0) {
                    String zlbz = QuoteUtils.getField(dep, 1, ',');
                    int mbid = QuoteUtils.getIntField(dep, 3, ',');
                    branchOptions[i] = zlbz + "," + mbid;
                }
            }

            branchAdapter = new BranchAdapter();
            spinnerBranch.setAdapter(branchAdapter);
            spinnerBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Null slots are ignored, so the previous selection and yybCode remain.
                    if (branchOptions[position] == null) {
                        return;
                    }
                    selectedBranch = branchOptions[position];
                    branchIndex = position;
                    // The second part (field 3 of the dep entry) becomes yybCode, which
                    // sendLoginRequest sends as fundAccount.
                    app.yybCode = selectedBranch.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index saved after the last successful login.
            int savedBranchIndex = getSavedBranchIndex();
            spinnerBranch.setSelection(savedBranchIndex);

        } else {
            rlBranchCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Checks network, then non-empty account and password, then the captcha. Each
                // failure shows a message and stops before any connection.
                account = etUser.getText().toString().trim();
                password = etPwd.getText().toString().trim();
                if (!DeviceUtils.isNetworkAvailable(this)) {
                    showMessage("请检查网络是否连接!");
                    return;
                }

                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(LuZhengLoginForGPActivity.this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(LuZhengLoginForGPActivity.this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }

                // Request code 122 is answered in onRequestPermissionsResult, which connects
                // whether or not the permission is granted.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addrList);
                }

                break;
            // The chosen minutes are shown, saved under "ProgressTimeGP_progress" and copied to
            // app.ProgressTimeGP, the same key initLogic reads back.
            case R.id.layout_logingp_on:
                //弹出Seekbar
                progressPopup = new LoginSeekBarPopup(this, 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    //开启Seekbar
                    progressPopup.showAtLocation(layoutProgress, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progress) {
                            tvProgressMinute.setText(progress + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", progress);
                            app.ProgressTimeGP = progress;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // onBackResult sets RESULT_CANCELED only for caller 2 before the screen closes.
                onBackResult();
                finish();
                break;
            case R.id.iv_yyb2:
                spinnerBranch.performClick();
                break;
            case R.id.iv_user:
                // Opened with request code 2. A result of 577 fills the account field in
                // onActivityResult.
                Intent intent = new Intent(LuZhengLoginForGPActivity.this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The picker only opens when there is more than one configured account type.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                // The picker only opens when there is more than one configured security type.
                if (authTypes.size() <= 1) return;
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                etUser.setText("");
                break;
            default:
                break;
        }
    }


    /**
     * Preselects the entry whose code equals accountType; the last match wins and position 0 is
     * the fallback. The chosen position is turned back into a code, saved under "account_type_gp",
     * and the label is updated.
     */
    private void showAccountTypeDialog(final SparseArray<AccountType> types) {
        int checkedIndex = 0;
        String[] itemNames = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {
                checkedIndex = i;
            }
            itemNames[i] = types.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(itemNames, checkedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String name, int value) {
                app.spUtils.putInt("account_type_gp", types.get(value).code);
                accountType = types.get(value).code;
                //设置账户类型显示
                if (types.get(value).code == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Like the account picker, but it saves under "auth_code_gp". Code 0 redraws the captcha and
     * uses a plain number field; other codes hide the image and clear a password-style field.
     */
    private void showAuthTypeDialog(final SparseArray<AccountType> types) {
        int checkedIndex = 0;
        String[] itemNames = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == authType) {
                checkedIndex = i;
            }
            itemNames[i] = types.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(itemNames, checkedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String name, int value) {
                app.spUtils.putInt("auth_code_gp", types.get(value).code);
                authType = types.get(value).code;
                if (types.get(value).code == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
                //设置按钮文字
                btnCheck.setText(name);
            }
        });
        dialog.show();
    }


    /**
     * Candidate server addresses for connectTrade, set by initLogic and applyBroker. A
     * server-picker choice bypasses it with a one-item list.
     */
    private List<String> addrList;

    /**
     * Resets dialogShowing so later errors can show their dialog again. A null trade net after
     * init means no usable address. Otherwise an idle connection connects by default and a live
     * one is asked to connect with a fixed string; the result arrives in processMessage.
     */
    private void connectTrade(List<String> list) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(list);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(logTag, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }


    /**
     * 获取设备标识后发送登录请求
     *
     * @param accountId
     * @param accountPwd
     * @param authType
     */
    public void requestLogin(final String accountId, final String accountPwd, final int authType) {
        // Resolves a device id asynchronously and falls back to DeviceUtils.getDeviceId on
        // failure. Either path sends the login request exactly once.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {

            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(accountId, accountPwd, authType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(accountId, accountPwd, authType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * authType here is the caller's argument and goes to request.accountType. The request's own
     * authType comes from the field. fundAccount carries the selected branch code.
     */
    private void sendLoginRequest(String accountId, String accountPwd, int authType, String hardwareKey) {
        app.mTradegpNet.setHandler(handler);

        LoginRequest request = new LoginRequest();

        request.accountType = authType;
        request.clientType = 0;
        request.flag = 0;
        request.account = accountId;    //可能是资金账户，客户号等
        request.password = accountPwd;

        request.phone = app.spUtils.getString("phone");
        request.deviceId = hardwareKey;
        request.macAddress = DeviceUtils.getDeviceInfo(this);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;

        //手机型号、手机版本
        request.deviceModel = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only auth code type 4 sends the typed code; every other type sends an empty string.
        if (this.authType == 4) {
            request.authType = this.authType;
            request.authCode = etAuthCode.getText().toString().trim();
        } else {
            request.authType = this.authType;
            request.authCode = "";
        }
        request.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(request);
        // A JSON copy of the whole request is kept on app after sending.
        app.gpLoginInfo = new Gson().toJson(request);
    }


    /**
     * 类描述：股票登录成功处理
     */
    private void onLoginSuccess() {
        // Caller 18 requires the stock account to match the already logged-in option account. On
        // mismatch the session is closed and the screen stays open.
        if (fromWhere == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            app.isGpLogin = false;
            showToast("期权与股票账户不一致");
            app.mTradegpNet.closeSession(); // 退出
            return;
        }
        Logger.debug(logTag, "fromWhere:" + fromWhere);
        // 账户保存
        app.spUtils.putString("account_gp", account);
        // 启动业务分发线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();

        // 保存历史账户
        saveAccountHistory();
        // 2 and 9 return RESULT_OK, 10 returns 988, 5 opens LockUnlockActivity, and 14 opens
        // TradeActivity at index 1. 18 reuses the incoming intent, extras included, for
        // QLPolicyTradeActivity. Every path then saves time and branch and finishes.
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            this.setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent tintent = new Intent(this, TradeActivity.class);
            tintent.putExtra("trade_index", 1);
            startActivity(tintent);
        } else if (fromWhere == 18) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBranchCode();
        finish();
    }

    private void onBackResult() {
        if (fromWhere == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 类描述：保存历史账户
     */
    private void saveAccountHistory() {
        // Scans slots 0..COUNTGP and removes the first entry whose name equals the account, then
        // appends a new slot. Example: COUNTGP 3 with the account in slot 2 removes slot 2, saves
        // slot 4 and persists 4. Slot numbers only grow.
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, dataStore, "GP_Account" + i) != null && TextUtils.equals(AccountStore.load(gson, dataStore, "GP_Account" + i).name, account)) {
                AccountStore.remove(dataStore, "GP_Account" + i);
                break;
            }
        }
        saveAccountToStore();

        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * 类描述：保存历史账户
     */
    private void saveAccountToStore() {
        // Increments first, so the entry is saved under the new count. The group name is the
        // account, its code is empty, and its items are the shareholder names.
        app.COUNTGP++; // 保存一次, 每次保存累加一次
        GroupInfo mGroup = new GroupInfo();
        String usid = account;
        String token = "";
        mGroup.name = usid;
        mGroup.code = token;
        for (AccountInfo.Shareholder item : app.gpAccountInfo.shareholders) {
            String gpAccount = item.name;
            GroupItem gItem = new GroupItem();
            gItem.name = gpAccount;
            mGroup.items.add(gItem);
        }
        AccountStore.save(mGroup, gson, dataStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 类描述：保存最后登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Saved as text under "login_time_gp", replacing the previous login time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new Date());
        Logger.warn("当前时间：" + date);
        app.spUtils.putString("login_time_gp", date + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the SMS check started in initData; cancelling it closes login. Result 577
        // from any request copies the returned account into the field.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            etUser.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    // 股票登录成功之后，保存营业部信息
    private void saveBranchCode() {
        // Saved only when branch selection is on. It stays -1 if no non-null branch was ever
        // chosen.
        if (hasBranch == 1) {
            app.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    //获取要显示的营业部代码索引
    private int getSavedBranchIndex() {
        // The stored int is turned into a string, then read again and returned as the spinner
        // position.
        String zla = "" + app.spUtils.getInt("Busines_Code");

        if (!TextUtils.isEmpty(zla)) {
            int index = app.spUtils.getInt("Busines_Code");
            return index;
        }

        return 0;
    }

    /**
     * Feeds the branch spinner straight from the static branchOptions. Each row shows the part
     * before the first comma, and a null slot shows an empty row.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until initBranchSpinner has built the array.
            return branchOptions == null ? 0 : branchOptions.length;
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (branchOptions[position] == null) {
                holder.text.setText("");
                return convertView;
            }
            String[] strs = branchOptions[position].split(",");
            holder.text.setText(strs[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets the cancel result and finishes, and the event is still passed to the
        // base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 122:
                // A grant reads the device ids. A denial stores fixed marker strings instead. Both
                // paths then connect with the current address list.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addrList);
                }
                break;
            default:
                break;
        }
    }

    //----------------- 动态生成的认证码逻辑 ------------------------//
    //刷新认证码
    private void refreshAuthCode() {
        // Draws four random digits as the captcha image. In debug builds with auth type 0 the
        // field is prefilled with the digits; otherwise it is cleared.
        authCodeText = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));
        captchaGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                etAuthCode.setText(authCodeText);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    //校验认证码
    private boolean checkAuthCode() {
        // Passes when the auth type is not 0 or the captcha is disabled. Empty input shows a
        // message. A mismatch shows a message and draws new digits, so a failed guess cannot be
        // retried.
        if (authType != 0) {
            return true;
        }

        String inputCode = etAuthCode.getText().toString().trim();

        if (authCodeEnabled != 1) {
            return true;
        }

        if (inputCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        } else if (!authCodeText.equals(inputCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }

        return true;
    }

    //------------------------默认数据处理--------------------------//
    public void initBrokerInfo() {
        // Runs only when qsdm is 0; a missing key reads as -1 and returns.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        // A saved non-zero broker code restores that broker and its addresses; otherwise a prompt
        // asks the user to pick one.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            tvQs.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection only when no broker is set or app.isTradeLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    /**
     * Opens QLSelectBrokersActivity; the choice comes back through onEvent.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Delivered on the main thread through EventBus. A null payload is ignored; otherwise the
     * broker is applied and its code and name are saved for initBrokerInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        PairBean data = wrapper.getInfo();
        if (data == null) {
            return;
        }
        applyBroker(data);
        app.spUtils.putInt("brokers_code", data.code);
        app.spUtils.putString("brokers_name", data.name);
    }

    /**
     * The icon is looked up as mipmap "appicon_"+code, with login_icon when none exists. Addresses
     * are gathered from the saved "addr_list" and from brokers.cfg. The server list is rebuilt,
     * the config is reset, and the account and auth types are reloaded.
     */
    private void applyBroker(PairBean mData) {
        tvQs.setText(mData.name);
        app.mBrokersInfo = mData;
        String PACKAGE_NAME = context.getPackageName();
        String imgIcon = "appicon_" + mData.code;
        int imgId = getResources().getIdentifier(imgIcon, "mipmap", PACKAGE_NAME);
        Logger.debug(logTag, "imgId:" + imgId);
        ivQsIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> mAddrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(logTag, "serverAddrList=" + serverAddrList);
            // Keys addr1..addrN are read, where N is the number of "|" in the text, and the loop
            // stops at the first empty key. An entry is kept when it names the broker and lacks
            // "期权", and only its part before the first "|" is stored.
            int addrNum = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrNum; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(mData.name) && !addr.contains("期权")) {
                    Logger.debug(logTag, "serveraddr:" + addr);
                    mAddrSet.add(addr.split("\\|")[0]);
                }
            }
        }
        IniFile ini = new IniFile();
        ini.parse(ini.readText(context, "brokers.cfg"));
        String addrList = ini.getString("addr_list", "add", "");
        Logger.debug(logTag, "addrList=" + addrList);
        int addrNum = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrNum; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(mData.name) && !addr.contains("期权")) {
                Logger.debug(logTag, "localaddr:" + addr);
                mAddrSet.add(addr.split("\\|")[0]);
            }
        }
        // Both sources feed one HashSet, so duplicates collapse and the list order is not tied to
        // the source order.
        List<String> mAddrList = new ArrayList<>();
        mAddrList.addAll(mAddrSet);
        for (String str : mAddrList) {
            Logger.debug(logTag, "Final addr--->" + str);
        }
        app.spUtils.putList(mAddrList, "addr_trade_gp");
        this.addrList = filterAddrs(mAddrList, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(logTag, "读取配置文件:trade_server" + mData.code + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Counts matches by restarting one character past each hit, e.g. "a|b|c" with "|" gives 2. An
     * empty text gives 0.
     */
    private int countOccurrences(String str1, String str2) {
        int count = 0, fromIndex = -2;
        while ((fromIndex = str1.indexOf(str2, (fromIndex == -2) ? 0 : fromIndex + 1)) != -1) {
            count++;
        }
        return count;
    }

    /**
     * Does nothing while the server picker is pending. Otherwise any dialog already on screen is
     * replaced; OK opens the server picker and cancel just closes. Exceptions while showing are
     * logged.
     */
    private void showErrorDialog(String message) {
        if (dialogShowing) {
            return;
        }

        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(LuZhengLoginForGPActivity.this, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    //开启对话框
                    showBrokerAddrDialog();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.warn(logTag + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Each address is labelled with its second "|" field. The one equal to the current connection
     * is preselected and marked; with none saved, nothing is shown.
     */
    private void showBrokerAddrDialog() {
        final List<String> addrs = app.spUtils.getList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;

        if (addrs == null || addrs.size() < 1) {
            return;
        }

        List<String> items = new ArrayList<>();
        int selectIndex = 0;

        for (int i = 0, size = addrs.size(); i < size; i++) {
            String item = QuoteUtils.getField(addrs.get(i), 2, '|');

            if (TextUtils.equals(addrs.get(i), currentAddr)) {
                selectIndex = i;
                item += " (当前连接服务器)";
            }

            items.add(item);
        }
        dialogShowing = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
        choiceDialog.setTitle("选择交易服务器");
        choiceDialog.setItems(items, selectIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String name, int value) {
                // Reconnects using only the chosen address and clears dialogShowing so later
                // errors can show again.
                List<String> list = new ArrayList<>();
                list.add(addrs.get(value));
                Logger.debug("address==选择==>" + list.get(0));
                connectTrade(list);
                dialogShowing = false;
            }
        });
        choiceDialog.show();
    }

    /**
     * An empty selection returns the input list. Otherwise it returns a one-item list holding the
     * first address that contains the selection, or the input list when none does. Example:
     * ["A1","B2","B3"] with "B" gives ["B2"].
     */
    private List<String> filterAddrs(List<String> addrs, String selectedAddr) {
        List<String> filterAddrs = new ArrayList<>();
        if (TextUtils.isEmpty(selectedAddr)) {
            return addrs;
        }
        for (String addr : addrs) {
            if (addr.contains(selectedAddr)) {
                filterAddrs.add(addr);
                break;
            }
        }
        if (filterAddrs.size() == 0)
            return addrs;
        return filterAddrs;
    }

    /**
     * Shared holder for both account types and security types. The meaning of code and flag
     * depends on which config list filled it.
     */
    private class AccountType {
        public String name = "";
        public int code;
        public int flag;
    }
}
