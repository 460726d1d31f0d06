/*
 * Runs a trading-account login screen inside a fragment. It loads account-type and security-method
 * choices from the trade config, shows the chosen broker and its candidate server addresses, and
 * checks typed input, including a locally drawn four-digit captcha. It then connects to the trade
 * server and sends a login request. Replies come back as Messages to processMessage: a connection
 * reply triggers the login request, a login reply stores credentials on the shared app object and
 * queries messages, and later replies lead either to an extra screen or to enterTrade. Each
 * request re-points the shared trade connection's handler at this fragment first, so replies reach
 * processMessage. Choices are saved to preferences and restored on the next visit.
 */
package com.sellalia.ui.anxin.login;

import android.Manifest;
import android.app.Activity;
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
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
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

public class AnXinQLLoginQQFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AnXinQLLoginQQFragment.class.getSimpleName();

    /**
     * Shared with AccountStore to serialize and read the saved account groups in saveAccount and
     * saveAccountInfo.
     */
    public Gson gson = new Gson();
    /**
     * Fetched from the app on first use in loadAccountConfig, and replaced in showBrokerInfo after
     * the app resets its configuration, so a new broker's account and security types get loaded.
     */
    private IniFile tradeCfg = null;

    private TextView brokerNameView;
    private ImageView brokerIcon;

    private EditText accountEdit;
    private TextView clearView;
    private EditText passwordEdit;
    private TextView accountTypeView;
    private Button checkButton;
    private Button loginButton;
    private LinearLayout progressLayout;//加钟布局
    private TextView minuteView;
    private ImageView userIcon;
    //验证码
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Built anew on every tap of the progress layout, so the dismiss branch in onClick only sees a
     * popup that was just created.
     */
    private LoginSeekBarPopup popupWindow;
    private String protocolIndex;//协议号
    private DialogUtils dialog;

    /**
     * Read from the input fields when login is tapped and read again when the connection reply
     * arrives. The password is later copied into the shared account info and used to authenticate
     * the follow-up queries.
     */
    private String account, password, authCodeInput;
    /**
     * Filled by the question reply, which adds one entry per row. Each answer reply then adds
     * labels to the matching entry, and the finished list travels to RiskCheckActivity as a
     * Serializable extra.
     */
    private List<ServerInfo> questionList = new ArrayList<>();
    /**
     * The address list handed to connectTradeServer. It comes from filterAddresses, so it holds
     * either the single saved server or every stored address.
     */
    private List<String> tradeAddresses;

    //验证码相关
    private int authCodeMode = -1;  // 0：没有验证码, 1：普通验证码
    /**
     * The digits last drawn by refreshAuthCode; checkAuthCode compares the typed code against this
     * value.
     */
    private String authCode;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    public SpUtils dataHelper;
    /**
     * The chosen security method. Value 0 selects the local captcha path in checkAuthCode and
     * refreshAuthCode, and value 4 makes sendLoginRequest send the typed code; the binding retry
     * in processMessage sets it to 1.
     */
    private int authType;
    /**
     * True while the server choice dialog is open, so showErrorDialog stacks no new error dialogs
     * on top of it. It is cleared again by connectTradeServer and after a server is picked.
     */
    private boolean selectingServer;
    /**
     * The chosen account type. Value 7 shows the customer-number label and any other value shows
     * the fund-account label.
     */
    private int accountType;


    /**
     * Besides returning the layout, it starts AuthCodeActivity (request code 1) when the ini
     * SmsSwitch flag is 1 and no phone is stored. If that screen returns result code 0,
     * onActivityResult finishes the host activity.
     */
    @Override
    public int getLayoutId() {
        //验证开户手机号是否为空，为空跳转手机验证页面
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            //获取的是开户手机号
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Keyed by position 0..n-1 by loadAccountConfig, so get(i) works like a list index in the
     * loops and dialogs below.
     */
    private SparseArray<AccountItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountItem> authTypes = new SparseArray<>();

    /**
     * One parsed config entry: the text shown in the dialogs, the numeric value sent with the
     * login, and a third parsed field.
     */
    private class AccountItem {
        public String label = "";
        public int value;
        public int flag;
    }


    @Override
    public void processMessage(Message msg) {
        // Dispatches on msg.what, and within code 100 on msg.arg1, to handle the stages of the
        // login chain; codes 102, 106 and 204 are failure paths that end by drawing a new captcha.
        switch (msg.what) {
            case 100:
                // The fields are read again here because the connection reply arrives
                // asynchronously after the tap, and requestLogin sends whatever is on screen now.
                if (msg.arg1 == 0) {//连接交易服连接成功
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    authCodeInput = authCodeEdit.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {//交易服登录成功后，会平台登录
                    // Stores the selected method, type, password and typed code in the shared
                    // account info so later requests and screens can reuse them. The preference
                    // key is "ACCOUNT" plus the account, so account 12345 writes "ACCOUNT12345"
                    // with an empty value.
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCodeInput;
                    //保存账户(不保存密码)
                    app.spUtils.putString("ACCOUNT" + account, "");
                    app.isTradeLogin = true;
                    queryMessages();
                } else if (msg.arg1 == 25) {//修改密码之后登录
                    // This branch runs after the modify-password dialog. There authCodeInput was
                    // set to the new password, so that value is what gets stored as the account's
                    // auth code.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCodeInput;
                    app.isTradeLogin = true;
                    finishLogin();
                    //当前时间
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Rebuilds the question list from scratch. For each row it numbers the
                    // question from 1 and prefixes the title: a row with content "Q" becomes
                    // sortOrder 2 and title "2、Q" when it is the second row. It then chains to the
                    // answer query.
                    RecordTable2 recordSet = (RecordTable2) msg.obj;
                    questionList.clear();
                    int recordCount = recordSet.size();
                    for (int i = 0; i < recordCount; i++) {
                        recordSet.getTailInt(i);
                        int qName = recordSet.getInt(682);// 卷名
                        String qContent = recordSet.getString(685);// 题目内容

                        ServerInfo info = new ServerInfo();
                        info.code = qName;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + qContent;
                        questionList.add(info);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row is attached to the question whose code matches its paper
                    // field. Rows that match no question are skipped, and several answers for one
                    // question accumulate in reply order. The chain then continues with the paper
                    // query.
                    RecordTable2 recordSet = (RecordTable2) msg.obj;
                    int recordCount = recordSet.size();
                    for (int i = 0; i < recordCount; i++) {
                        recordSet.getTailInt(i);
                        String qAnswer = recordSet.getString(687);
                        int qName = recordSet.getInt(682);// 卷名

                        ServerInfo info = ServerInfo.findByCode(qName, questionList);
                        if (info == null) {
                            continue;
                        }
                        info.labels.add(qAnswer);
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // Last step of the questionnaire chain: opens the risk check screen with the
                    // paper title, the protocol index and the collected questions. A failure to
                    // launch is caught so it cannot break message handling.
                    RecordTable2 recordSet = (RecordTable2) msg.obj;
                    String qConName = recordSet.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", qConName);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.arg1 == 153 && msg.obj instanceof RecordTable2) {
                    RecordTable2 data = (RecordTable2) msg.obj;
                    if (data.size() > 0) {
                        Intent intent = new Intent(getActivity(), AnXinAgencyActivity.class);
                        intent.putExtra("from_where", "from_qq");
                        intent.putExtra("token_flag", "1");
                        intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
                        startActivityForResult(intent, 103);
                    } else {
                        enterTrade();
                    }
                }
                break;
            //提示错误消息
            case 102:
                // When the login section's qsdm value is 34 and the error text matches the
                // machine-binding message, the login is retried once with authType 1. The loading
                // indicator stays up during the retry, and the captcha is not refreshed.
                if (msg.obj instanceof String) {
                    String errMsg = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (errMsg.contains("您的账户已做过机器绑定")) {
                            Logger.warn("您的账户已做过机器绑定");
                            authType = 1;
                            requestLogin(account, password, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // A connection failure shows the error dialog and returns early, so the
                    // captcha is not refreshed in this case.
                    if (errMsg.contains("连接交易服务器失败")) {
                        //显示服务器选择消息
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                // With arg2 108 and arg1 153, trading is entered even though this came through the
                // error code.
                if (msg.arg2 == 108) {
                    if (msg.arg1 == 153) {
                        enterTrade();
                    }
                }
                // A new captcha is drawn so the failed code cannot be resubmitted unchanged.
                refreshAuthCode();
                break;
            case 106:
                dismissLoading();
                // arg1 1 is treated as a connection failure and shows the dialog that offers
                // server selection; any other arg1 just toasts the text it carries.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 204:
                // 连接交易服务器失败
                dismissLoading();
                // The device's network state decides between the server-selection dialog and a
                // plain network toast.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    //显示服务器选择消息
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * When needModifyPwd is "1", the user must change the password first, and that reply arrives
     * as arg1 25. Otherwise login is saved, the heartbeat starts, the time is stored and the host
     * activity closes.
     */
    private void enterTrade() {
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            finishLogin();
            //当前时间
            saveLoginTime();
            getActivity().finish();
        }
    }

    private void showModifyPwdDialog() {
        // The confirm callback hands the inflated view to modfiyPwd. Failed checks there only show
        // a toast, and no request is sent.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog choiceDialog = new MultiChoiceDialog(context);
        choiceDialog.setTitle("修改口令");
        choiceDialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int which) {
                //修改密码
                modfiyPwd(dialogView);
            }
        });
        choiceDialog.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View dialogView) {
        // These local edits hide the fragment's passwordEdit field; they read the dialog's old,
        // new and confirm fields.
        EditText passwordEdit = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText newPasswordEdit = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText cfnewPasswordEdit = (EditText) dialogView.findViewById(R.id.et_confirmPwd);
        String pwd = passwordEdit.getText().toString().trim();
        // Checks run in order: old, new, confirm not empty, then new equals confirm. The first
        // failure shows a toast and returns without sending anything.
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String cNewPwd = cfnewPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(cNewPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, cNewPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // The new password is stored before the request so the arg1 25 handler can store it as the
        // account's auth code.
        authCodeInput = newPwd;
        requestModifyPassword(pwd, newPwd, 4);
    }

    /**
     * Sends the account id, the stored trade password and the protocol index; processMessage
     * handles the reply under arg1 37.
     */
    private void requestAnswers(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.value = protocolIndex;

        app.mTradeqqNet.queryAnswers(fieldSet);

    }

    /**
     * Same three values as requestAnswers; processMessage handles the reply under arg1 39, which
     * opens the risk check screen.
     */
    private void requestPaper(String protocolIndex) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.value = protocolIndex;

        app.mTradeqqNet.queryPaper(fieldSet);

    }


    /**
     * Authenticates with the stored trade password and carries the old and new values in name and
     * value; modfiyPwd passes kind 4.
     */
    private void requestModifyPassword(String pwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = pwd;
        paramItem.value = newPwd;
        paramItem.kind = type;

        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        //验证码
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        //验证码
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        dataHelper = SpUtils.getInstance(context);
        // Restores the count of saved account slots so saveAccount knows how many "QQ_Account"
        // keys to scan.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountTextWatcher);

        initListeners();
    }

    /**
     * Runs in this order: broker info (which may reload the config and addresses), account and
     * security types, the last account, the progress minutes, the captcha row, and finally the
     * server addresses.
     */
    @Override
    public void initData() {

        // 券商信息
        initBrokerInfo();

        loadAccountConfig();

        String account = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        //初始化进度时间
        String ProgressTimeQQ_Progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(ProgressTimeQQ_Progress)) {
            minuteView.setText(ProgressTimeQQ_Progress + "分钟");
            app.ProgressTimeQQ = ProgressTimeQQ_Progress;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Narrows the stored server list to the one saved address when it is present, so the login
        // tries that server first.
        tradeAddresses = app.spUtils.getList("addr_trade_qq");
        String selectAddress = app.spUtils.getString("select_addr_trade_qq");
        tradeAddresses = filterAddresses(tradeAddresses, selectAddress);

    }

    /**
     * Chooses the stored security method, or the first configured one when none is stored, and
     * shapes the code field for it. With several methods the button shows the matching label, for
     * example entries (A,0) and (B,4) with nothing stored give authType 0, label A and the captcha
     * image shown. With a single method the button is hidden only when its value is 0. Nothing
     * happens when no methods are configured.
     */
    private void updateAuthCodeView() {

        if (authTypes.size() > 0) {

            int authType = app.spUtils.getInt("auth_code_qq", -1);

            if (authType == -1) {
                authType = authTypes.get(0).value;
            }

            if (authTypes.size() != 1) {

                for (int i = 0; i < authTypes.size(); i++) {
                    AccountItem item = authTypes.get(i);
                    if (item.value == authType) {
                        checkButton.setText(item.label);
                        break;
                    }
                }

                if (authType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    // Any other method is entered as a hidden numeric password, and its field is
                    // cleared so a stale captcha is not sent.
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }

            } else {

                AccountItem item = authTypes.get(0);

                if (item.value == 0) {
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
                    checkButton.setText(item.label);
                }

            }
            // Assigned at the end because the local authType hides the field inside this method.
            this.authType = authType;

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

    protected void initListeners() {
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }



    /**
     * 保存当前时间
     */
    private void saveLoginTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String login_time = df.format(new Date());// new Date()为获取当前系统时间
        Logger.warn("当前时间：" + login_time);
        app.spUtils.putString("login_time_qq", "" + login_time);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Checks run in order: empty account, empty password, captcha. Without the phone-state
        // permission, the connection starts later from onRequestPermissionsResult with request
        // code 122; otherwise the device ids are read and the connection starts now.
        if (i == R.id.btn_login_trade) {
            account = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {// 检验验证码
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTradeServer(tradeAddresses);// 连接交易服
            }
        } else if (i == R.id.layout_loginqq_on) {
            popupWindow = new LoginSeekBarPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                // When the user confirms a value, it is saved to preferences and to
                // app.ProgressTimeQQ, and initData restores it on the next visit.
                popupWindow.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String progress) {
                        minuteView.setText(progress + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", progress);
                        app.ProgressTimeQQ = progress;
                    }
                });
            }

        } else if (i == R.id.iv_user) {
            // Request code 0 keeps this screen open on a result of 0. A result of 577 puts the
            // returned account into the account field.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (i == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (i == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // With one type or fewer there is nothing to choose, so the tap is ignored; the
            // security-method button below follows the same rule.
            if (accountTypes.size() <= 1)
                return;
            showAccountTypeDialog(accountTypes);
        } else if (i == R.id.bt_check) {
            if (authTypes.size() <= 1)
                return;
            showAuthCodeDialog(authTypes);
        } else if (i == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }


    /**
     * Parses the '|'-separated entries of the login section. For account types, comma fields 1, 2
     * and 3 become label, value and flag; for security methods, field 3 is the value and field 2
     * the flag. An empty config string splits into one empty entry, so accountTypes.get(0) exists
     * for the default lookup.
     */
    private void loadAccountConfig() {

        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // 初始化账号类型列表
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authTypeStr = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accountTypeStr);
        Logger.debug(TAG, "安全方式:" + authTypeStr);

        String[] accountTypeList = accountTypeStr.split("\\|");
        String[] authTypeList = authTypeStr.split("\\|");

        accountTypes.clear();
        if (accountTypeList.length > 0) {
            for (int i = 0; i < accountTypeList.length; i++) {
                AccountItem item = new AccountItem();
                item.label = QuoteUtils.getField(accountTypeList[i], 1, ',');
                item.value = QuoteUtils.getIntField(accountTypeList[i], 2, ',');
                item.flag = QuoteUtils.getIntField(accountTypeList[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // Uses the stored type, or the first entry's value when none is stored; the label is then
        // chosen from it.
        int accountType = app.spUtils.getInt("account_type_qq", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).value;
        }
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;


        authTypes.clear();
        // Security methods are parsed only when the account-type split produced entries; the list
        // then drives updateAuthCodeView.
        if (accountTypeList.length > 0) {
            for (int i = 0; i < authTypeList.length; i++) {
                AccountItem item = new AccountItem();
                item.label = QuoteUtils.getField(authTypeList[i], 1, ',');
                item.value = QuoteUtils.getIntField(authTypeList[i], 3, ',');
                item.flag = QuoteUtils.getIntField(authTypeList[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        updateAuthCodeView();
    }

    //PopupMenu
    private void showAccountTypeDialog(SparseArray<AccountItem> accountTypes) {

        String[] items = new String[accountTypes.size()];

        int index = 0;
        for (int i = 0; i < accountTypes.size(); i++) {

            if (accountTypes.get(i).value == accountType) {
                index = i;
            }

            items[i] = accountTypes.get(i).label;
        }

        final MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());
        choiceDialog.setItems(items, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String items, int which) {
                app.spUtils.putInt("account_type_qq", accountTypes.get(which).value);
                accountType = accountTypes.get(which).value;
                if (accountTypes.get(which).value == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        choiceDialog.show();

    }

    //PopupMenu
    private void showAuthCodeDialog(SparseArray<AccountItem> authTypes) {

        String[] items = new String[authTypes.size()];

        int index = 0;
        for (int i = 0; i < authTypes.size(); i++) {

            if (authTypes.get(i).value == authType) {
                index = i;
            }

            items[i] = authTypes.get(i).label;
        }

        final MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());
        choiceDialog.setItems(items, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String items, int which) {
                app.spUtils.putInt("auth_code_qq", authTypes.get(which).value);
                authType = authTypes.get(which).value;
                if (authTypes.get(which).value == 0) {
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
                checkButton.setText(items);
            }
        });
        choiceDialog.show();

    }


    /**
     * 连接交易服
     */
    private void connectTradeServer(List<String> addresses) {
        selectingServer = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            // 未连接
            app.mTradeqqNet.connect();
        } else {
            // 登录
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 登录
     */
    public void requestLogin(final String name, final String pwd, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String imei) {
                sendLoginRequest(name, pwd, accountType, imei);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(name, pwd, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the login request from the arguments, the stored phone, the MAC address, app.IMEI/IMSI
     * and the device model. The typed code is sent only for authType 4 and otherwise left empty.
     * The whole request is also kept as JSON in app.qqLoginInfo.
     */
    private void sendLoginRequest(String name, String pwd, int accountType, String imei) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = accountType;//账户类型
        request.clientType = 6;//系统代码
        request.flag = 0;//网络类型
        request.account = name;//账号
        request.password = pwd;//密码
        request.phone = app.spUtils.getString("phone");//手机号码
        request.deviceId = imei;//IMEI号
        request.macAddress = DeviceUtils.getMacAddress(context);//MAC地址
        request.imei = app.IMEI;//软件序列号
        request.imsi = app.IMSI;//硬件序列号,设备识别号
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;
        request.deviceModel = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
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
     * 登录成功
     */
    private void finishLogin() {
        app.spUtils.putString("account_qq", account);
        saveAccount();
        EventBus.getDefault().postSticky(new IntPair(1, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();// 账号登录成功后发送
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();
    }


    /**
     * 保存账户信息
     */
    private void saveAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, dataHelper, "QQ_Account" + i) != null) {
                GroupInfo oldInfo = AccountStore.load(gson, dataHelper, "QQ_Account" + i);
                if (TextUtils.equals(oldInfo.name, account)) {
                    AccountStore.remove(dataHelper, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }


    /**
     * 保存多账户信息
     */
    private void saveAccountInfo() {
        app.COUNTQQ++;
        String cash_account = account;
        String fund_account = "";
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = cash_account;
        groupInfo.code = fund_account;
        for (AccountInfo.Shareholder item : app.qqAccountInfo.shareholders) {
            String name = item.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = name;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, dataHelper, "QQ_Account" + app.COUNTQQ);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // A result of 0 from any request other than 0 (account manager) broadcasts IntPair(0) and
        // closes the host. The account manager's 577 result fills the account field. RESULT_OK
        // from the pending-items screen (103) continues into enterTrade.
        if (resultCode == 0 && requestCode != 0) {
            EventBus.getDefault().post(new IntPair(0));
            getActivity().finish();
        } else if (resultCode == 577) {//账号切换，重新获取新的账号，并把新账号赋值到界面上
            String newQQAccount = data.getStringExtra("account_qq_zjzh");
            accountEdit.setText(newQQAccount);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            enterTrade();
        }
    }


    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(authCode));
        captchaGenerator.createCaptcha(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);// 开发环境自动填写验证码
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 检查验证码
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }
        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 0) {// 0：没有验证码, 1：普通验证码
            return true;
        } else if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCode.equals(inputCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
            return true;
        }
        return true;
    }


    /**
     * Either way the connection goes ahead. When the permission is denied, fixed text replaces
     * IMEI and IMSI so the login request still carries values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTradeServer(tradeAddresses);// 连接交易服
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddresses);// 连接交易服
                }
                break;
            }
        }
    }


    /**
     * Returns early unless the login section's qsdm value is 0, and a missing key reads as -1. A
     * stored non-zero broker code restores the broker display; otherwise a prompt is shown. The
     * broker row opens broker selection unless a broker is already set and isGpLogin is true.
     */
    public void initBrokerInfo() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        if (app.mBrokersInfo != null && app.isGpLogin) {
            // do nothing
        } else {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens the broker selection screen when the broker row is tapped.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.rl_account) {
                // 选择券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));

            }
        }
    };

    /**
     * Runs on the main thread. It ignores events without a broker pair, shows the new broker,
     * which also rebuilds its addresses and account config, and saves its code and name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        final PairBean value = wrapper.getInfo();
        if (value == null) {
            return;
        }

        showBrokerInfo(value);

        // 券商信息
        app.spUtils.putInt("brokers_code", value.code);
        app.spUtils.putString("brokers_name", value.name);
    }

    /**
     * Shows the broker icon "appicon_" plus its code, or the default icon when no such resource
     * exists. It gathers server addresses from the stored "addr_list" and from brokers.cfg, saves
     * them, narrows them to the saved selection, and reloads the account config for this broker.
     */
    private void showBrokerInfo(PairBean value) {
        brokerNameView.setText(value.name);
        app.mBrokersInfo = value;

        String icoName = "appicon_" + value.code;
        int appicon = getResources().getIdentifier(icoName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + appicon);
        brokerIcon.setImageResource((appicon == 0 ? R.mipmap.login_icon : appicon));

        Set<String> addrList = new HashSet<>();
        // 这里做过一次过滤
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Looks up keys addr1 to addrN, where N is the number of '|' in the string, so a
            // string with three '|' tries addr1..addr3. It stops at the first missing key and
            // keeps entries that contain the broker name and not "股票", taking the text before the
            // first '|'.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1, size = addrCount; i < size + 1; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (!TextUtils.isEmpty(addr)) {
                    if (addr.contains(value.name) && !addr.contains("股票")) {
                        Logger.debug(TAG, "serveraddr:" + addr);
                        addrList.add(addr.split("\\|")[0]);
                    }
                } else {
                    break;
                }
            }
        }

        // 本地文件brokers.cfg中
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrs = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrs);

        int addrCount = countOccurrences(addrs, "|");
        for (int i = 1, size = addrCount; i < size + 1; i++) {
            String addr = QuoteUtils.getKeyValue(addrs, "addr" + i, '=', ',');
            if (!TextUtils.isEmpty(addr)) {
                if (addr.contains(value.name) && !addr.contains("股票")) {
                    Logger.debug(TAG, "localaddr:" + addr);
                    addrList.add(addr.split("\\|")[0]);
                }
            } else {
                break;
            }
        }
        List<String> list = new ArrayList<>();
        list.addAll(addrList);
        for (String addr : list) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(list, "addr_trade_qq");
        tradeAddresses = filterAddresses(list, app.spUtils.getString("select_addr_trade_qq"));

        // 读取账户配置，刷新账号类型
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * 计算needle在haystack中出现的次数
     */
    private int countOccurrences(String haystack, String needle) {
        int count = 0;
        int lastIndex = -2;
        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = haystack.indexOf(needle, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 连接/登录失败的对话框
     */
    private void showErrorDialog(final String message) {
        if (selectingServer) return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", message, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    //连接失败的对话框点击确定
                    showServerSelectDialog();
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    //连接失败的对话框点击取消
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Logger.warn(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * 弹出服务器选择框
     */
    private void showServerSelectDialog() {
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String lastAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        final List<String> vals = new ArrayList<>();

        int defaultIndex = 0;
        int outIndex = 0;
        for (String address : addresses) {
            String label = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, lastAddress)) {
                defaultIndex = outIndex;
                label += " (当前连接服务器)";
            }
            outIndex++;
            vals.add(label);
        }

        selectingServer = true;

        final SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setTitle("选择交易服务器");
        choiceDialog.setItems(vals, defaultIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String label, int index) {
                List<String> mAdress = new ArrayList<>();
                mAdress.add(addresses.get(index));
                Logger.info("address==选择==>" + mAdress.get(0));
                connectTradeServer(mAdress);
                selectingServer = false;
            }
        });
        choiceDialog.show();

    }

    /**
     * 优先使用第一个包含已选地址的服务器，没有则返回全部
     */
    private List<String> filterAddresses(List<String> addresses, String securityCode) {
        List<String> filteredList = new ArrayList<>();
        if (!TextUtils.isEmpty(securityCode)) {
            for (String addr : addresses) {
                if (addr.contains(securityCode)) {
                    filteredList.add(addr);
                    break;
                }
            }
        }
        if (filteredList.size() == 0)
            return addresses;
        return filteredList;
    }

    /**
     * 查询消息列表
     */
    private void queryMessages() {
        app.mTradeqqNet.setHandler(handler);
        String accountId = app.qqAccountInfo.basicInfo.accountId;
        String password = app.qqAccountInfo.basicInfo.tradePassword;
        TradeRequests.queryMessages(app.mTradeqqNet, accountId, password, "0");
    }

}
