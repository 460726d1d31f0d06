/*
 * Drives a stock-trading login screen. It reads the app's trade configuration to build the
 * account-type, security-method and branch choices, collects an account, a password and an
 * optional captcha or token code, then connects and logs in through the app's shared trade
 * connection. Network replies reach processMessage as handler messages, and their what/arg1 codes
 * move the flow from connection to login request, through optional notice, risk and
 * password-change dialogs, and on to doLogin, which saves the account and finishes the host
 * activity. A risk-questionnaire path chains three server queries (questions, answers, paper)
 * before opening RiskCheckActivity. State is shared through the QlMobileApp singleton and
 * preferences, and broker changes arrive as EventBus events that rebuild the addresses and
 * configuration.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
import com.sellalia.login.QLLoginGpFragment;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment handles clicks on its own views itself. initViews reads iniConfig and mobileApp,
 * and both are assigned in getLayoutId, so getLayoutId has to run before initViews. Fields such as
 * account, password and authCodeType are filled at click time and read again later by the
 * asynchronous handler branches.
 */
public class DongFangCaiFuZhengQuanQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = QLLoginGpFragment.class.getSimpleName();
    /**
     * Static, so every instance of this fragment shares it. loadBranchConfig replaces it with
     * entries shaped "name,code". BranchAdapter and the spinner listener index into it by
     * position.
     */
    private static String[] branchNames = null;
    public Gson gson = new Gson();
    /**
     * The preferences object that AccountStore uses to load, save and remove the saved
     * "GP_Account" records.
     */
    public SpUtils progress;
    /**
     * A new popup is built on every tap of the session-time row, and the previous instance is
     * dropped.
     */
    LoginSeekBarPopup timePopup;
    /**
     * Holds the branch list, read in loadBranchConfig from section trade_zhongtai, key DepAccount
     * and entries dep1..depN.
     */
    protected IniFile zhongtaiIni;
    private QlMobileApp mobileApp;
    private ImageView userIcon;
    private TextView titleText;
    private TextView backText;
    private ImageView brokerIcon;
    private TextView brokerNameText;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout timeLayout;
    private TextView timeText;
    private Spinner branchSpinner;
    private TextView branchText;
    private RelativeLayout branchLayout;
    private ImageView branchIcon;
    private ImageView authCodeIcon;
    private EditText authCodeInput;
    private RelativeLayout authCodeLayout;
    private TextView clearButton;
    private Button checkButton;
    private DialogUtils errorDialog;
    /**
     * The server addresses handed to connectTrade from the login button and the permission
     * callback. initData and updateBroker set it, in both cases after narrowing it with
     * filterAddresses.
     */
    private List<String> tradeAddresses;
    /**
     * account, password and authCode hold the values trimmed from the inputs. They are captured at
     * click time and read again when the connection succeeds, so doLogin and the account-info copy
     * use the latest text.
     */
    private String account;
    private String password;
    private String authCode;
    /**
     * The account-type code taken from the trade config or from the saved choice. Type 7 switches
     * the label to the customer-number wording and every other type uses the fund-account wording.
     */
    private int accountType;
    /**
     * Type 0 means the local digit captcha, which only checkAuthCode verifies. Type 4 sends the
     * typed code with the login. Every other type sends an empty code. The machine-binding reply
     * in processMessage can also force this to 1.
     */
    private int authCodeType;
    /**
     * The four digits currently drawn in the captcha image. checkAuthCode compares user input
     * against it.
     */
    private String currentAuthCode;
    /**
     * While true, showErrorDialog does nothing, so a failure dialog cannot open over the address
     * picker. showAddressDialog sets it. connectTrade and the picker's confirm clear it.
     */
    private boolean dialogShowing;

    private BranchAdapter branchAdapter = null;
    /**
     * Set to 1 when the trade config answers "yes" to needing a branch, and -1 otherwise. Only at
     * 1 is the branch row shown and the index saved.
     */
    private int needBranch = -1;
    private String currentBranch = "";
    /**
     * The spinner position of the selected branch. saveBranchCode stores it and getSavedBranch
     * restores it as a position, not as a code.
     */
    private int branchIndex = -1;
    /**
     * Read from LoginAuthCode/authcode in initViews. At 1 the captcha row is shown and
     * checkAuthCode enforces the digits. Any other value hides the row and skips the check.
     */
    private int authCodeSwitch = -1;//默认为没有验证码

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Fetched lazily from the app the first time it is needed. updateBroker replaces it after
     * resetting the configuration, so it always matches the current broker.
     */
    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed 0..n-1 in config order, so the loops can use get(i) as a list index
     * and get(0) as the first entry.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();
    /**
     * A single character cut from the risk URL. It is passed unchanged through the question,
     * answer and paper requests and into RiskCheckActivity as "protical_index".
     */
    private String protocolIndex;
    /**
     * Filled by the arg1 36 reply. The arg1 37 reply attaches answer labels to it, and the arg1 39
     * reply passes it to RiskCheckActivity as a Serializable extra.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    /**
     * 添加账号输入框监听
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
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

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this sets mobileApp and iniConfig, which initViews and
        // initData rely on.
        mobileApp = app;
        iniConfig = app.getMIniFile();

        // When SmsSwitch/switch is 1 and no phone number has been stored yet, phone verification
        // opens first with request code 1. onActivityResult finishes the host activity if that
        // screen returns cancelled. The stored phone is later sent in the login request.
        int smsSwitch = iniConfig.getInt("SmsSwitch", "switch", 0);
        if(smsSwitch == 1){
            if(TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))){
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return com.lz.zs.R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // Replies from mTradegpNet arrive here once setHandler(handler) has been called. Code 100
        // carries success stages that arg1 selects. 205, 107 and 102 report connection or login
        // failures.
        switch (msg.what) {
            //连接交易结果
            case 100:
                // arg1 0 means the connection is ready. The inputs are read again, not reused from
                // the click, and then the login request is sent with the current accountType.
                if (msg.arg1 == 0) {
                    account = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    authCode = authCodeInput.getText().toString().trim();
                    loginTrade(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    mobileApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCode;
                    mobileApp.spUtils.putString("ACCOUNT" + account, "");
                    // With gpSdxEnable set, a non-empty notice is shown first and its button leads
                    // on to showRiskDialog. Without a notice the flow goes straight to the risk
                    // dialog. With the flag off, the dialogs are skipped and goLogin runs.
                    if (app.gpSdxEnable) {
                        String noticeText = app.gpAccountInfo.basicInfo.noticeText;
                        if (!TextUtils.isEmpty(noticeText)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", noticeText);
                            bundle.putString("dialog_button", getString(com.lz.zs.R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        goLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCode;
                    mobileApp.isGpLogin = true;
                    doLogin();
                    saveLoginTime();
                    saveBranchCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    Logger.debug(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 record = (RecordTable2) msg.obj;
                    questions.clear();
                    int scount= record.size();
                    for(int i=0;i<scount;i++){
                        // The return value is unused. The reads below pass no row index, so this
                        // call is what ties them to row i.
                        record.getTailInt(i);
                        int quesCode = record.getInt(682);
                        String quesContent = record.getString(685);

                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = quesCode;
                        serverInfo.sortOrder = i+1;
                        serverInfo.title = (i+1) + "、" + quesContent;
                        questions.add(serverInfo);
                    }
                    requestAnswers(protocolIndex);
                }else if(msg.arg1 == 37){
                    Logger.debug(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 record = (RecordTable2) msg.obj;
                    int scount= record.size();
                    for(int i=0;i<scount;i++){
                        record.getTailInt(i);
                        String quesAnswer = record.getString(687);
                        int quesCode = record.getInt(682);
                        ServerInfo serverInfo = ServerInfo.findByCode(quesCode, questions);
                        if(serverInfo != null)
                            serverInfo.labels.add(quesAnswer);
                    }
                     requestPaper(protocolIndex);
                }else if(msg.arg1 == 39){
                    Logger.debug(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 record = (RecordTable2) msg.obj;
                    String paper = record.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paper);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // The cast works because questions is an ArrayList, which implements
                        // Serializable.
                        bundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                break;

            // 205 is a connection failure. With a network available, the error dialog offers a
            // server choice on OK. Without one, only a toast is shown. In both cases a fresh
            // captcha is drawn so the old digits cannot be reused.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            // 107 is a failure reply. arg1 1 opens the server-failure dialog, and otherwise a
            // String payload is shown as a toast. The captcha is refreshed afterwards.
            case 107:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            // 102 carries a login error text. When login/qsdm is 34 and the text reports a machine
            // binding, the login is sent again with authCodeType 1 while the loading indicator
            // stays up. The early return skips the captcha refresh.
            case 102:
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 &&
                            errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.debug("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginTrade(account, password, accountType);
                        return;
                    }

                    // For every other text the loading indicator is dismissed. A
                    // connection-failure text opens the error dialog and returns before the
                    // captcha refresh. Any other text, or a non-String payload, only refreshes the
                    // captcha.
                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * An empty riskInfo goes straight to goLogin. Otherwise the dialog's button value, read
     * together with riskMode and mutualFlag from the account info, decides whether to stay, log in
     * or start the risk questionnaire.
     */
    private void showRiskDialog(){
        String content = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.dialogButton);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskMode = app.gpAccountInfo.basicInfo.riskMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // Mode empty or "0": button value "0" stays on this screen and any other value
                    // logs in. The later mode checks cannot match in this case, so nothing more
                    // runs.
                    if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else {
                            goLogin();
                        }
                    }
                    // Mode "1": value "0" stays, "1" or "2" logs in, and "3" or "4" opens riskUrl.
                    // Other values do nothing.
                    if ("1".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            goLogin();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                // A URL starting with http opens in a browser. Any other form is
                                // read as comma-separated, and the first character of its second
                                // part becomes the protocol index. For example, "a,5x" gives "5",
                                // which then starts the question, answer and paper chain.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.info(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskInfo(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    String mutualFlag = app.gpAccountInfo.basicInfo.mutualFlag;
                    // Mode "2" behaves like mode "1", except that with mutualFlag "1" the chosen
                    // value is first reported through sendVerifyResult. Value "0" is reported but
                    // does not log in.
                    if ("2".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(mutualFlag))
                                sendVerifyResult(item.value);
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(mutualFlag)) {
                                sendVerifyResult(item.value);
                                goLogin();
                            } else {
                                goLogin();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.info(LOG_TAG, "mutualInfoClick: "+ protocolIndex);
                                    requestRiskInfo(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            goLogin();
        }
    }
    /**
     * When the account info asks for a password change, the change dialog is shown and its arg1 25
     * reply completes the login. Otherwise the app is marked as logged in and doLogin runs.
     */
    private void goLogin(){
        if("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd)){
            showModifyPwdDialog();
        }else{
            mobileApp.isGpLogin = true;
            doLogin();
        }
    }
    /**
     * The custom view contains the old, new and confirm fields. The dialog's choice callback
     * validates them and sends the change through modfiyPwd.
     */
    private void showModifyPwdDialog(){
        final View view = LayoutInflater.from(context).inflate(com.lz.zs.R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setTitle("修改口令");
        multiChoiceDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                modfiyPwd(view);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Every field must be non-empty after trimming and the two new values must match. For example,
     * "1234" and "1243" only show the mismatch toast and nothing is sent.
     */
    public void modfiyPwd(View view) {
        EditText addPwd = (EditText) view.findViewById(com.lz.zs.R.id.et_pwd);
        EditText addPwdNew = (EditText) view.findViewById(com.lz.zs.R.id.et_newPwd);
        EditText commandPwdNew = (EditText) view.findViewById(com.lz.zs.R.id.et_confirmPwd);
        String pwd = addPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String pwdNew = addPwdNew.getText().toString().trim();
        if (TextUtils.isEmpty(pwdNew)) {
            showToast("请输入新密码");
            return;
        }
        String confirmNew = commandPwdNew.getText().toString().trim();
        if (TextUtils.isEmpty(confirmNew)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(pwdNew, confirmNew)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Stored before sending so that the arg1 25 reply can copy the new code into the account
        // info.
        authCode = pwdNew;
        sendModifyPassword(pwd, pwdNew, 4);
    }
    /**
     * Reports the risk-dialog choice. The request reuses AccountRequest: code carries the account
     * id, name carries the stored trade password and market carries the button value. The handler
     * is rebound so any reply lands in processMessage.
     */
    private void sendVerifyResult(String result){
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = result;
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * First of the three questionnaire queries. Each one sends the account id, the trade password
     * and the protocol index. The replies come back as 100 with arg1 36, 37 and 39, and each
     * handler branch starts the next query.
     */
    private void requestRiskInfo(String index){
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryQuestions(accountRequest);
    }
    /**
     * Second query. Its reply (arg1 37) attaches answers to the questions already collected, so it
     * must follow the question reply.
     */
    private void requestAnswers(String index){
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryAnswers(accountRequest);
    }
    /**
     * Last query. Its reply (arg1 39) opens RiskCheckActivity with the assembled questions.
     */
    private void requestPaper(String index){
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryPaper(accountRequest);
    }
    /**
     * ParamItem carries the account id and trade password for identification, the old value in
     * name, the new value in value and the change kind. The reply arrives as 100 with arg1 25.
     */
    private void sendModifyPassword(String oldPassword, String newPassword, int type){
        mobileApp.mTradegpNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
        item.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        item.name = oldPassword;
        item.value = newPassword;
        item.kind = type;
        mobileApp.mTradegpNet.changePassword(item);
    }

    @Override
    public void initViews() {
        // The title bar is hidden here. The auth-code switch is read before initData uses it to
        // show or hide the captcha row.
        rootView.findViewById(com.lz.zs.R.id.rl_title).setVisibility(View.GONE);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        titleText = (TextView) rootView.findViewById(com.lz.zs.R.id.tv_title);
        backText = (TextView) rootView.findViewById(com.lz.zs.R.id.tv_back);
        brokerNameText = (TextView) rootView.findViewById(com.lz.zs.R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(com.lz.zs.R.id.iv_qsicon);

        accountInput = (EditText) rootView.findViewById(com.lz.zs.R.id.et_user);
        passwordInput = (EditText) rootView.findViewById(com.lz.zs.R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(com.lz.zs.R.id.tv_type);
        loginButton = (Button) rootView.findViewById(com.lz.zs.R.id.btn_login_trade);
        timeLayout = (LinearLayout) rootView.findViewById(com.lz.zs.R.id.layout_logingp_on);
        timeText = (TextView) rootView.findViewById(com.lz.zs.R.id.tv_logingp_minute);
        branchSpinner = (Spinner) rootView.findViewById(com.lz.zs.R.id.spinner_yyb);
        branchText = (TextView) rootView.findViewById(com.lz.zs.R.id.tv_yyb);
        branchLayout = (RelativeLayout) rootView.findViewById(com.lz.zs.R.id.rl_yyb_code);
        branchIcon = (ImageView) rootView.findViewById(com.lz.zs.R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(com.lz.zs.R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(com.lz.zs.R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(com.lz.zs.R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(com.lz.zs.R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(com.lz.zs.R.id.tv_clear);
        progress = SpUtils.getInstance(getActivity());
        // The number of saved account slots. saveAccountInfo scans slots 0..COUNTGP, and
        // addAccountRecord increments it before saving, so new records take the next number.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(com.lz.zs.R.id.bt_check);
        accountInput.addTextChangedListener(accountWatcher);
        initListeners();
    }

    protected void initListeners() {
        // The fragment handles all of these clicks in onClick. iv_accType gets its listener here
        // and again in initBroker.
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(com.lz.zs.R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

    }

    @Override
    public void initData() {
        // Order matters here. initBroker may call updateBroker, which already runs loadTradeConfig
        // and sets tradeAddresses. The trade config is then loaded again, and at the end
        // tradeAddresses is rebuilt from the stored list.
        initBroker();
        loadTradeConfig();
        titleText.setText(com.lz.zs.R.string.ql_gp_trade_login);
        // Prefills the last account saved by doLogin and places the cursor after it.
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        // The captcha row appears only when the switch is 1, and refreshAuthCode draws the first
        // digits for it.
        if(authCodeSwitch == 1){
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A stored session-time choice (in minutes) wins and is copied into the app field. Without
        // one, the app's current value is displayed.
        String progressTime = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            timeText.setText(progressTime + "分钟");
            mobileApp.ProgressTimeGP = progressTime;
        } else {
            timeText.setText(mobileApp.ProgressTimeGP + "分钟");
        }
        // Loads the addresses that updateBroker saved and narrows them to the previously selected
        // server when one matches.
        tradeAddresses = mobileApp.spUtils.getList("addr_trade_gp");
        tradeAddresses = filterAddresses(tradeAddresses, mobileApp.spUtils.getString("select_addr_trade_gp"));
    }

    private void refreshAuthCodeUi() {
        // Does nothing when no security method is configured, which leaves authCodeType unchanged.
        // Otherwise the saved method is used, falling back to the first configured one. For
        // example, nothing saved with a first type of 4 gives a masked numeric input and
        // authCodeType 4.
        if (authCodeTypes.size() > 0) {
            int authCodeType = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (authCodeType == -1) {
                authCodeType = authCodeTypes.get(0).type;
            }

            // With a single method there is nothing to switch to. Type 0 shows the captcha image
            // and hides the switch button. Any other type hides the image and labels the button
            // with the method's name.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authCodeTypes.get(0).name);
                }
            } else {
                // With several methods, the button is labelled with the name of the method whose
                // type matches, and it stays visible so the user can switch.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == authCodeType) {
                        checkButton.setText(authCodeTypes.get(i).name);
                        break;
                    }
                }
                if (authCodeType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            this.authCodeType = authCodeType;
        }
    }


    /**
     * Account types come from login/账号类型 and security methods from login/安全方式. Both are
     * '|'-separated entries of comma fields. The file version read here is sent later with each
     * login request.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }

        String typeValue = tradeCfg.getString("login", "账号类型", "");
        String codeType = tradeCfg.getString("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getString("base", "ver", "");

        // Splitting an empty string yields one empty element, so the array always has at least one
        // entry and get(0) below finds an option.
        String[] accountArray = typeValue.split("\\|");
        accountTypes.clear();
        if (accountArray.length > 0) {
            for (int i = 0; i < accountArray.length; i++) {
                AccountOption option = new AccountOption();
                // Account entries use field 1 as the name, field 2 as the type and field 3 as the
                // extra value. For example, "N,7,1" gives name N, type 7 and extra 1.
                option.name = QuoteUtils.getField(accountArray[i], 1, ',');
                option.type = QuoteUtils.getIntField(accountArray[i], 2, ',');
                option.extra = QuoteUtils.getIntField(accountArray[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        // A saved choice from showAccountTypeDialog wins, and otherwise the first configured type
        // is used. The label only distinguishes type 7 from all other types.
        int selectAccountType = mobileApp.spUtils.getInt("account_type_gp", -1);
        if (selectAccountType == -1) {
            selectAccountType = accountTypes.get(0).type;
        }
        if (selectAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        this.accountType = selectAccountType;

        String[] authCodeArray = codeType.split("\\|");
        authCodeTypes.clear();
        if (accountArray.length > 0) {
            for (int i = 0; i < authCodeArray.length; i++) {
                AccountOption option = new AccountOption();
                // Security entries take the type from field 3 and the extra value from field 2,
                // the opposite order to the account entries above.
                option.name = QuoteUtils.getField(authCodeArray[i], 1, ',');
                option.type = QuoteUtils.getIntField(authCodeArray[i], 3, ',');
                option.extra = QuoteUtils.getIntField(authCodeArray[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }
        // The auth-code UI depends on the list just built. Branch setup also depends on tradeCfg
        // and is reloaded on each call.
        refreshAuthCodeUi();
        loadBranchConfig();
    }


    private void loadBranchConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        // Only the exact text "yes" turns branch selection on. A missing key defaults to "no".
        String yybNeed = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybNeed, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }

        if (needBranch == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = mobileApp.getTradZtMIniFile();
            // Reads DepAccount entries named dep1..depN and skips empty ones. Each entry keeps
            // field 1 and the integer field 3. For example, "A,x,12" becomes "A,12".
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> branchList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String itemKey = "dep" + (i + 1);
                String itemValue = zhongtaiIni.getString("trade_zhongtai", itemKey, "");
                if (itemValue.length() > 0) {
                    String name = QuoteUtils.getField(itemValue, 1, ',');
                    int code = QuoteUtils.getIntField(itemValue, 3, ',');
                    branchList.add(name + "," + code);
                }
            }
            // Replaces the shared static list before the adapter is created, because the adapter
            // reads it directly.
            branchNames = branchList.toArray(new String[0]);
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected branch's code, the part after the comma, becomes
                    // mobileApp.yybCode, which sendLoginInfo sends as fundAccount.
                    currentBranch = branchNames[position];
                    branchIndex = position;
                    mobileApp.yybCode = currentBranch.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the stored index as the spinner position. This only picks the same branch
            // while the configured list keeps its order.
            branchSpinner.setSelection(getSavedBranch());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置点击监听事件
     */
    @Override
    public void onClick(View v) {
        // Dispatches on view id. Only the login button starts network work, and the other branches
        // open pickers, dialogs or other screens.
        int viewId = v.getId();
        if (viewId == com.lz.zs.R.id.btn_login_trade) //登录连接交易服务器 点击某个登录按钮
        {
            // Checks run in order: network, account, password, then captcha, each stopping with
            // its own message. When they pass, device identifiers are gathered and connectTrade
            // starts. The connection-ready message later triggers loginTrade.
            account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            if (!DeviceUtils.isNetworkAvailable(getActivity())) {
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }

            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // Without phone-state permission, the request (code 122) is answered in
            // onRequestPermissionsResult, which connects whether or not the permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                mobileApp.IMSI = DeviceUtils.getImsi(getActivity());

                connectTrade(tradeAddresses);
            }

        } else if (viewId == com.lz.zs.R.id.layout_logingp_on)
        {
            timePopup = new LoginSeekBarPopup(getActivity(), 1);
            // 设置动画
            timePopup.setAnimationStyle(com.lz.zs.R.style.PopupAnimation);
            if (timePopup.isShowing())
            {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                // The chosen minutes are stored in preferences and in the app field, so initData
                // shows them again on the next visit.
                timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String data) {
                        timeText.setText(data + "分钟");
                        mobileApp.spUtils.putString("ProgressTimeGP_progress", data);
                        mobileApp.ProgressTimeGP = data;
                    }
                });
            }
        } else if (viewId == com.lz.zs.R.id.iv_yyb2) {
            // The arrow icon opens the branch spinner's own drop-down.
            branchSpinner.performClick();
        } else if (viewId == com.lz.zs.R.id.iv_user) {
            // The account manager opens with request code 2. A result code of 577 puts the chosen
            // account into the input in onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (viewId == com.lz.zs.R.id.iv_authCode) {
            refreshAuthCode();
        } else if (viewId == com.lz.zs.R.id.iv_accType) {
            // The picker only opens when there are at least two options to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (viewId == com.lz.zs.R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeTypes);
        } else if (viewId == com.lz.zs.R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Preselects the option whose type equals the current accountType, or the first option if none
     * matches. The choice is persisted under account_type_gp, which loadTradeConfig reads back on
     * the next load.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        String[] accountTypeValues = new String[options.size()];
        int checkedItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) {
                checkedItem = i;
            }
            accountTypeValues[i] = options.get(i).name;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setItems(accountTypeValues, checkedItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                mobileApp.spUtils.putInt("account_type_gp", options.get(position).type);
                accountType = options.get(position).type;
                if (options.get(position).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Same pattern for security methods, persisted under auth_code_gp. Choosing type 0 brings back
     * the captcha image and draws new digits. Any other type clears the input and masks it. The
     * button then shows the chosen name.
     */
    private void showAuthCodeDialog(final SparseArray<AccountOption> options) {
        String[] accountTypeValues = new String[options.size()];
        int checkedItem = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == authCodeType) {
                checkedItem = i;
            }
            accountTypeValues[i] = options.get(i).name;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setItems(accountTypeValues, checkedItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", options.get(position).type);
                authCodeType = options.get(position).type;
                if (options.get(position).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(result);
            }
        });
        multiChoiceDialog.show();
    }


    private void connectTrade(List<String> addresses) {
        // Clearing the flag lets a failure in this attempt open the error dialog again.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        // The trade connection is rebuilt from the given addresses. A null connection afterwards
        // means none could be used, so the loading indicator is removed and the flow stops.
        mobileApp.initGpTradeNet(addresses);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        // The handler must be bound before connecting so that replies reach processMessage. An
        // unconnected link connects to its default address. An existing link only sends the
        // version handshake.
        mobileApp.mTradegpNet.setHandler(handler);//绑定登录handler
        Logger.debug(LOG_TAG, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());
        if (!mobileApp.mTradegpNet.isNetConnected()) {
            mobileApp.mTradegpNet.connectDefault();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");//发送版本号
        }
    }

    /**
     * The device id is resolved asynchronously. On failure, DeviceUtils.getDeviceId is used
     * instead, so the login request is sent either way.
     */
    public void loginTrade(final String account, final String password, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(final String deviceId) {
                sendLoginInfo(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginInfo(account, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Builds the login request from the arguments, the stored phone, device details, the IMEI/IMSI
     * gathered before connecting, the selected branch code and the config file version. It is then
     * sent, and the same request is kept in the app as JSON.
     */
    private void sendLoginInfo(String accountNo, String password, int accountType, String macAddr) {
        mobileApp.mTradegpNet.setHandler(handler);
        LoginRequest loginData = new LoginRequest();
        loginData.accountType = accountType;//账号类型
        loginData.clientType = 0;
        loginData.flag = 0;
        loginData.account = accountNo;//登录账号
        loginData.password = password;//登录密码
        loginData.phone = mobileApp.spUtils.getString("phone");
        loginData.deviceId = macAddr;
        loginData.macAddress = DeviceUtils.getDeviceInfo(getActivity());
        loginData.imei = mobileApp.IMEI;//设备识别码
        loginData.imsi = mobileApp.IMSI;//用户识别码
        loginData.version = "V5.2.0.217(20191223-1)";
        loginData.fundAccount = mobileApp.yybCode;
        loginData.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only type 4 sends the typed code. For example, type 0 sends an empty code because the
        // captcha was already checked locally in checkAuthCode.
        if (authCodeType == 4) {
            loginData.authType = authCodeType;
            loginData.authCode = authCodeInput.getText().toString().trim();
        } else {
            loginData.authType = authCodeType;
            loginData.authCode = "";
        }

        loginData.fileVersion = mobileApp.fileVersion;//文件版本号
        mobileApp.mTradegpNet.sendLoginRequest(loginData);
        mobileApp.gpLoginInfo = new Gson().toJson(loginData);
    }

    private void doLogin(){
        // Remembers the account for prefill and updates the saved account records before the host
        // activity closes.
        mobileApp.spUtils.putString("account_gp", account);
        saveAccountInfo();


        // The heartbeat is started on a new thread rather than on the calling one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        // IntPair(2, 3) is posted on the default EventBus for subscribers elsewhere in the app.
        // After that, the login time and branch are saved and the host activity finishes.
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();
        saveBranchCode();
        getActivity().finish();
    }

    /**
     * 保存新添加账户的信息
     */
    private void saveAccountInfo() {
        //local find item , if exist remove it
        for (int i = 0; i < mobileApp.COUNTGP+1; i++) {
            // Scans slots 0..COUNTGP and removes the first record whose name equals the account,
            // then appends a fresh record. For example, with COUNTGP 2 and the account in slot 1,
            // slot 1 is removed and the new record becomes slot 3 with a count of 3. Slots are not
            // compacted.
            if (AccountStore.load(gson, progress, "GP_Account" + i) != null &&
                    TextUtils.equals(AccountStore.load(gson, progress, "GP_Account" + i).name, account)) {

                AccountStore.remove(progress, "GP_Account" + i);
                break;
            }
        }
        addAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    private void addAccountRecord() {
        // Incremented first, so the new record's key number equals the new count.
        mobileApp.COUNTGP = mobileApp.COUNTGP + 1;
        final String name = account;
        final String code = "";
        GroupInfo gInfo = new GroupInfo();
        gInfo.name = name;
        gInfo.code = code;
        // Each shareholder from the login reply becomes a named item under the account, and the
        // group's code is left empty.
        for (AccountInfo.Shareholder shareholder : mobileApp.gpAccountInfo.shareholders) {
            final String shareName = shareholder.name;
            GroupItem iItem = new GroupItem();
            iItem.name = shareName;
            gInfo.items.add(iItem);
        }
        AccountStore.save(gInfo, gson, progress, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the local time as text, such as "2000-01-31 09:05:00" (pattern yyyy-MM-dd
        // HH:mm:ss), under login_time_gp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = sdf.format(new Date());
        Logger.debug("当前时间："+currentTime);
        mobileApp.spUtils.putString("login_time_gp", "" + currentTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the phone verification started from getLayoutId (request code 1) closes the
        // whole login screen. Result 577 carries the account chosen in the account manager, and
        // setting it also triggers the clear-button watcher.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577)
        {
            accountInput.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    private void saveBranchCode() {
        // Saves the spinner index only when branches are in use. getSavedBranch returns it as a
        // position later.
        if (needBranch == 1) {
            mobileApp.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    private int getSavedBranch() {
        // The stored index is returned as a spinner position, without any check against the
        // current list size.
        String yyb_code = "" + mobileApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(yyb_code)) {
            return mobileApp.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    private void refreshAuthCode() {
        // Draws four new random digits as the captcha image's background.
        currentAuthCode = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(currentAuthCode));
        captchaGenerator.createCaptcha(currentAuthCode).getBitmap().recycle();

        // In debug builds using the captcha type, the digits are pre-typed into the input. Outside
        // debug builds the input is cleared. In debug builds with other types, the input is left
        // as it is.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(currentAuthCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    private boolean checkAuthCode() {
        // Any type other than 0 is checked only by the server, so it passes here.
        if (authCodeType != 0) {
            return true;
        }
        String userInputAuthCode = authCodeInput.getText().toString().trim();
        // With the switch at 1, an empty input asks for the code, and a mismatch shows an error
        // and draws new digits. For example, digits "0427" with input "427" fail because the
        // trimmed text must match exactly. With the switch off, the check always passes.
        if (authCodeSwitch == 1) {
            if (userInputAuthCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }

            if (!currentAuthCode.equals(userInputAuthCode)) {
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
                // Either outcome continues the login. A denial stores fixed placeholder texts for
                // IMEI and IMSI, and these are then sent with the login request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(tradeAddresses);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddresses);
                }
            }
        }
    }

    public void initBroker() {
        // Broker selection only applies when login/qsdm is 0. A fixed broker code, or a missing
        // key (-1), returns at once.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {//获取券商代码
            return;
        }
        // A saved non-zero broker code is restored and applied through updateBroker. Without one,
        // the name area prompts the user to pick a broker.
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");
            updateBroker(mobileApp.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(com.lz.zs.R.id.iv_accType).setOnClickListener(this);
        // The account row opens the broker list while no broker is known or trade login is not
        // set. Otherwise it gets no listener here.
        if( mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(com.lz.zs.R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }
    /**
     * Opens the broker list screen. The chosen broker comes back as a WrapperBean event handled in
     * onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //点击打开券商列表
            if (v.getId() == com.lz.zs.R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        // Runs on the main thread. A wrapper without broker info is ignored, and otherwise the
        // broker is applied and its code and name are persisted for initBroker on later visits.
        PairBean pair = wrapper.getInfo();
        if(pair == null)
            return;
        updateBroker(pair);
        mobileApp.spUtils.putInt("brokers_code", pair.code);
        mobileApp.spUtils.putString("brokers_name", pair.name);
    }

    private void updateBroker(PairBean pair) {
        brokerNameText.setText(pair.name);
        mobileApp.mBrokersInfo = pair;
        // The logo is looked up as mipmap "appicon_" plus the broker code. For example, code 12
        // looks for appicon_12, and a missing resource (id 0) falls back to the default login
        // icon.
        String logoId = "appicon_" + pair.code;
        int imgId = getResources().getIdentifier(logoId, "mipmap", context.getPackageName());
        Logger.debug(LOG_TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? com.lz.zs.R.mipmap.login_icon : imgId);
        Set<String> uniqueAddrList = new HashSet<>();
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(LOG_TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters caps how many addrN keys are read, and the loop stops
            // at the first missing key. For example, text with three '|' tries addr1 to addr3.
            int num = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= num; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }
                // Keeps entries that mention the broker's name and do not contain the options
                // marker "期权". Only the part before the first '|' is kept.
                if (serveraddr.contains(pair.name) && !serveraddr.contains("期权")) {
                    Logger.debug(LOG_TAG, "serveraddr:" + serveraddr);
                    String[] serveraddrArray = serveraddr.split("\\|");
                    uniqueAddrList.add(serveraddrArray[0]);
                }
            }
        }
        // Addresses bundled in brokers.cfg are merged using the same rules. The HashSet removes
        // any address found in both sources.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(LOG_TAG, "addrList=" + addrList);
        int numAddr = countOccurrences(addrList, "|");
        for (int i = 1; i <= numAddr; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(pair.name) && !addr.contains("期权")) {
                Logger.debug(LOG_TAG, "localaddr:" + addr);
                String[] addrArray = addr.split("\\|");
                uniqueAddrList.add(addrArray[0]);
            }
        }
        List<String> tempList = new ArrayList<>();
        // The set has no stable order, so the saved list and the server dialog may not follow the
        // source order.
        tempList.addAll(uniqueAddrList);
        for (String addr : tempList) {
            Logger.debug(LOG_TAG, "Final addr--->" + addr);
        }
        // The full list is saved for initData and showAddressDialog. The working list is narrowed
        // to the previously selected server when one matches.
        mobileApp.spUtils.putList(tempList,"addr_trade_gp");
        tradeAddresses = filterAddresses(tempList, mobileApp.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(LOG_TAG, "读取配置文件:" + "trade_server" + pair.code + ".ini");
        // After the reset, getTradeCfg returns the new broker's file. loadTradeConfig then
        // rebuilds the account types, security methods and branches from it.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadTradeConfig();
    }
    private int countOccurrences(String text, String sub) {
        // The -2 start value makes the first search begin at index 0. Each later search starts one
        // past the previous hit. For example, "a|b|c" with "|" gives 2, and empty text gives 0.
        int lastIndex = -2;
        int count = 0;

        while(lastIndex != -1){
            if(lastIndex==-2){
                lastIndex = -1;
            }
            lastIndex = text.indexOf(sub,lastIndex+1);

            if(lastIndex != -1){
                count++;
            }
        }

        return count;
    }
    private void showErrorDialog(String tips) {
        // Suppressed while the address picker is open. A dialog that is already showing is closed
        // and replaced. OK opens the server picker. Any exception while showing is only logged.
        if (dialogShowing) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", tips, null, true);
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
            Logger.debug(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }
    private void showAddressDialog() {

        // Uses the full saved list, not the filtered one, so every known server can be chosen.
        // With no saved addresses the picker is not shown.
        final List<String> addresses = mobileApp.spUtils.getList("addr_trade_gp");
        String currentAddr = mobileApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }

        List<String> viewAddresses = new ArrayList<>();
        int index = 0;
        int selectedIndex = 0;
        for (String item : addresses) {
            // Each row shows the entry's second '|'-separated field. The entry equal to the
            // current connection address is marked and preselected.
            String viewItem = QuoteUtils.getField(item, 2, '|');
            // 篩選出當前地址選中
            if (TextUtils.equals(item, currentAddr)) {
                viewItem = viewItem + " (当前连接服务器)";
                selectedIndex = index;
            }
            viewAddresses.add(viewItem);
            index ++;
        }

        dialogShowing = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
        singleChoiceDialog.setTitle("选择交易服务器");
        singleChoiceDialog.setItems(viewAddresses, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String selected, int position) {
                List<String> selectedList = new ArrayList<>();
                selectedList.add(addresses.get(position));
                Logger.debug("address==选择==>" + selectedList.get(0));
                connectTrade(selectedList);
                dialogShowing = false;
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * With a non-empty selection, only the first address containing that text is kept. No
     * selection or no match returns the input list itself. For example, "7708" with
     * ["h:7708","h:9000"] gives ["h:7708"].
     */
    private List<String> filterAddresses(List<String> allAddrs, String port) {
        List<String> groupAddrs = new ArrayList<>();
        if (!TextUtils.isEmpty(port)) {
            // 只取第一个匹配的地址
            for (String item : allAddrs) {
                if (item.contains(port)) {
                    groupAddrs.add(item);
                    break;
                }
            }
        }

        if (groupAddrs.size() == 0) {
            return allAddrs;
        } else {
            return groupAddrs;
        }
    }

    /**
     * 数据模型
     */
    private class AccountOption {
        /**
         * For security methods, extra comes from field 2 and type from field 3, the opposite of
         * the account entries.
         */
        public String name = "";//账号名称
        public int type;//账号类型
        public int extra;//账号类型号码
    }

    /**
     * 适配器
     */
    private class BranchAdapter extends BaseAdapter {

        /**
         * Reads the static branchNames each time it is called, so it reflects the latest
         * loadBranchConfig. Items and ids are simply their positions.
         */
        @Override
        public int getCount() {
            return branchNames == null ? 0 : branchNames.length;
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
            // Reuses recycled rows through the ViewHolder tag so that only new rows inflate the
            // layout.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(com.lz.zs.R.layout.ql_spinner_yyb_item,
                        parent, false);
                holder = new ViewHolder();

                holder.textView = (TextView) convertView.findViewById(com.lz.zs.R.id.tv_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Shows only the name before the comma. For example, "A,12" displays as "A".
            holder.textView.setText("" + branchNames[position].split(",")[0]);

            return convertView;
        }

        /**
         * item组件
         */
        public final class ViewHolder {
            public TextView textView;
        }
    }
}
