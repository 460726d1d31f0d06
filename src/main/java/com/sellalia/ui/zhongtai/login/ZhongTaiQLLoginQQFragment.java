/*
 * Runs the login screen for an options trading account. It reads the account-type and
 * verification-method choices from the trade configuration, lets the user pick a broker and a
 * server, checks a captcha drawn on the device, then connects and logs in through app.mTradeqqNet.
 * Replies come back as Messages to processMessage, which moves the flow on: a connect reply leads
 * to sendLogin, a login success can lead to an account-hint dialog and a risk dialog, and then
 * proceedLogin either forces a password change or finishes the activity. State is shared through
 * fields such as account, pwd, accountType, authCodeType, protocolIndex and paperItems, and
 * through the app object and its spUtils preferences. Each outgoing request first registers this
 * fragment's handler on the network object, so its reply is delivered here.
 */
package com.sellalia.ui.zhongtai.login;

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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseFragment;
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
import com.sellalia.login.QLLoginQQFragment;
import com.sellalia.login.IntPair;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 期权交易登录页面
 */
public class ZhongTaiQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Preferences instance set in initViews. It is the store that AccountStore reads and writes
     * for the saved account history, under keys "QQ_Account" plus a slot number.
     */
    public SpUtils accountStore;
    private static final String TAG = QLLoginQQFragment.class.getSimpleName();
    private EditText accountEdit;//账号
    private EditText pwdEdit;//密码
    private TextView accountTypeView;//选择账号类型
    private Button loginButton;//登录按钮
    private LinearLayout progressLayout;
    private TextView minuteView;
    private LoginSeekBarPopup popupWindow;
    private ImageView ivUser;
    private ImageView ivAuthCode;
    private EditText authCodeEdit;
    private String authCodeText;
    private TextView clearView;
    private Button checkButton;
    private RelativeLayout authCodeLayout;
    private String authInput;
    /**
     * Server addresses that the login button connects to. filterAddresses builds this list in
     * initData and again in updateBrokerInfo, so it holds either the single address matching the
     * saved selection or the whole saved list.
     */
    private List<String> tradeAddrs;


    private ImageView brokerIcon;

    public Gson gson = new Gson();

    /**
     * True while the server picker is open, so showMessageDialog does not stack a failure dialog
     * on top of it. connectTradeServer clears it, and so does picking a server.
     */
    private boolean dialogShowing;

    private TextView brokerNameView;

    /**
     * The first character of the second comma-separated part of mutualInfo. It is sent with all
     * three risk-assessment requests and passed on to RiskCheckActivity.
     */
    private String protocolIndex;

    /**
     * 账号
     */
    private String account;
    /**
     * 密码
     */
    private String pwd;

    /**
     * 配置文件
     */
    private IniFile tradeCfg = null;
    /**
     * 验证码开关
     */
    private int authCodeMode = -1;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * 账户类型代码，是资金账户还是客户账号
     */
    private int accountType;

    /**
     * 验证方式,0:图片验证码
     */
    private int authCodeType;

    /**
     * Both arrays are keyed by position 0..n-1 in the config string. Because of that, get(i) and
     * get(index) in the dialogs are simple positional lookups.
     */
    private SparseArray<AccountItem> accountTypes = new SparseArray<AccountItem>();
    private SparseArray<AccountItem> authCodeTypes = new SparseArray<AccountItem>();

    /**
     * The assessment question list. Reply 36 rebuilds it, reply 37 appends answer labels to its
     * entries, and reply 39 hands it to RiskCheckActivity.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this has a side effect. When the SmsSwitch flag is 1 and
        // no phone number is saved, it opens AuthCodeActivity with request code 1. If that
        // activity is cancelled, onActivityResult finishes the host activity.
        int value = app.getMIniFile().getInt("SmsSwitch", "switch", 0);
        if(value == 1){
            if(TextUtils.isEmpty(app.spUtils.getString("phone"))){
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void processMessage(Message msg) {
        // msg.what picks the reply group: 100 holds the arg1-coded results, and 102, 106 and 204
        // are the prompt, error and connection-failure paths.
        switch (msg.what) {
            case 100:
                // arg1 0 starts the login request. The fields are read fresh from the inputs here
                // because the user may have edited them after pressing login. authInput is kept so
                // that a later success can store it.
                if (msg.arg1 == 0) {
                    //请求登录
                    account = accountEdit.getText().toString().trim();
                    pwd = pwdEdit.getText().toString().trim();
                    authInput = authCodeEdit.getText().toString().trim();
                    sendLogin(account, pwd, accountType);
                } else if (msg.arg1 == 1) {
                    //关闭对话框
                    dismissLoading();
                    // 登录成功, 保存登录信息
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    // Copies the values used for this login into the shared account info.
                    // sendRiskAnswer, the assessment requests and sendChangePwdRequest later read
                    // accountId and tradePassword from there.
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = pwd;
                    app.qqAccountInfo.basicInfo.authCode = authInput;
                    // Records only the account name, as the key "ACCOUNT" plus the account, with
                    // an empty value.
                    app.spUtils.putString("ACCOUNT" + account, "");//保存用户名(账户名为key，不保存密码)
                    // With qqSdxEnable on, login passes through the optional account-hint dialog
                    // and then showRiskDialog before proceedLogin runs. With it off, login goes
                    // straight to proceedLogin.
                    if (app.qqSdxEnable) {
                        //显示账号特定信息对话框
                        String content = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(content)) {
                            Bundle arguments = new Bundle();
                            arguments.putString("dialog_content", content);
                            arguments.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(arguments);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem btn) {
                                    // The hint dialog is dismissed before the risk dialog opens,
                                    // so the two appear one after the other.
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {//认证口令修改成功
                    // Reply to the forced password change. authInput already holds the new
                    // password, set in modfiyPwd, so the stored authCode becomes the new value.
                    // The same completion steps as proceedLogin follow.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authInput;
                    app.isTradeLogin = true;
                    onLoginSucceeded();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {//取试题信息成功
                    // For each row, getTailInt(i) is called before the field reads, because the
                    // reads that follow take no row index. The numeric arguments are the column
                    // codes as the table uses them.
                    Logger.verbose(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 title = (RecordTable2) msg.obj;
                    paperItems.clear();
                    int count = title.size();
                    for (int i = 0; i < count; i++) {
                        title.getTailInt(i);
                        int paperNumber = title.getInt(682);
                        String paperTitle = title.getString(685);
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = paperNumber;
                        // The numbering is 1-based and is prefixed to the text. For row i = 2 with
                        // title "X", sortOrder is 3 and the title becomes "3、X".
                        serverInfo.sortOrder = i + 1;
                        serverInfo.title = serverInfo.sortOrder + "、" + paperTitle;
                        paperItems.add(serverInfo);
                    }
                    // Second step of the chain: once the questions are loaded, the answers are
                    // requested with the same protocolIndex.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {//取答案信息成功
                    // Each answer is attached to the question with the same code through
                    // ServerInfo.findByCode. An answer whose code matches no question is dropped.
                    Logger.verbose(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 answers = (RecordTable2) msg.obj;
                    int count = answers.size();
                    for (int i = 0; i < count; i++) {
                        answers.getTailInt(i);
                        String answer = answers.getString(687);
                        ServerInfo serverInfo = ServerInfo.findByCode(answers.getInt(682), paperItems);
                        if (serverInfo != null) {
                            serverInfo.labels.add(answer);
                        }
                    }
                    // Third step: the paper itself is requested, and its reply (39) opens the
                    // assessment screen.
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {//取试卷信息成功
                    // paperItems is an ArrayList, so the cast to Serializable holds for the list.
                    // Any failure while building or starting the intent is caught and only
                    // printed.
                    Logger.verbose(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 paper = (RecordTable2) msg.obj;
                    String paperTitle = paper.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // A prompt from the server. Most texts end in the captcha being refreshed below.
            case 102://提示信息

                if (msg.obj instanceof String) {
                    String compulsoryMsg = (String) msg.obj;
                    // For this qsdm value, a machine-binding prompt is answered by switching
                    // authCodeType to 1 and sending the login again. The early return keeps the
                    // loading dialog up and skips the captcha refresh.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 &&
                            compulsoryMsg.contains("您的账户已做过机器绑定")) {
                        Logger.verbose("您的账户已做过机器绑定");
                        authCodeType = 1;
                        sendLogin(account, pwd, accountType);
                        return;
                    }

                    dismissLoading();
                    // A connection-failure text gets the dialog that offers the server picker,
                    // instead of the generic path.
                    if (compulsoryMsg.contains("连接交易服务器失败")) {
                        showMessageDialog("连接交易服务器失败!");
                        return;
                    }
                }

                // Any other prompt, or a non-String obj, regenerates the captcha so the user has
                // to retype it.
                refreshAuthCode();
                break;
            case 106://错误信息
                // arg1 1 means a server connection failure and shows the dialog with the server
                // picker. Other errors just toast their text.
                dismissLoading();
                if (msg.arg1 == 1) {
                    showMessageDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 204://连接失败
                dismissLoading();
                // Tells a missing network apart from an unreachable server. Only the second case
                // offers the server picker through showMessageDialog.
                if (DeviceUtils.isNetworkAvailable(this.context)) {
                    showMessageDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this.context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * 风险等级评定
     */
    private void showRiskDialog() {
        //组织投资者信息弹出提示框
        String content = app.qqAccountInfo.basicInfo.riskInfo;//投资者信息提示内容
        // An empty riskInfo skips the dialog and continues the login at once. The button set comes
        // from riskButtons.
        if (!TextUtils.isEmpty(content)) {
            Bundle arguments = new Bundle();
            arguments.putString("dialog_content", content);
            arguments.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(arguments);
            String mode = app.qqAccountInfo.basicInfo.riskMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem btn) {
                    dialog.dismiss();
                    // Mode empty or "0": button value "0" leaves the user on the login screen, and
                    // any other value continues. The mode "1" and "2" checks below cannot match in
                    // this case.
                    if (TextUtils.isEmpty(mode) || "0".equals(mode)) {
                        if ("0".equals(btn.value)) return;//0-不做处理
                        proceedLogin();//继续登录
                    }
                    // Mode "1": value "0" does nothing, "1" or "2" continues the login, and "3" or
                    // "4" shows the linked information.
                    if ("1".equals(mode)) {
                        if ("0".equals(btn.value)) return;
                        if ("1".equals(btn.value) || "2".equals(btn.value)) {//继续登录
                            proceedLogin();
                        } else if ("3".equals(btn.value) || "4".equals(btn.value)) {//查看互动信息
                            String otherInfo = app.qqAccountInfo.basicInfo.mutualInfo;//互动信息网址或参数
                            if (!TextUtils.isEmpty(otherInfo)) {
                                //网址直接打开，否则请求互动信息
                                if (otherInfo.toLowerCase().startsWith("http") || otherInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(otherInfo);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String[] split = otherInfo.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }

                    // Mode "2" works like mode "1", with one difference: when openAccountFlag is
                    // "1" the chosen value is also sent with sendRiskAnswer. Value "0" sends that
                    // answer but does not continue the login.
                    String openAcc = app.qqAccountInfo.basicInfo.openAccountFlag;
                    if ("2".equals(mode)) {
                        if ("0".equals(btn.value)) {
                            if ("1".equals(openAcc)) {
                                sendRiskAnswer(btn.value);
                            }
                        } else if ("1".equals(btn.value) || "2".equals(btn.value)) {//继续登录
                            if ("1".equals(openAcc)) {
                                sendRiskAnswer(btn.value);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(btn.value) || "4".equals(btn.value)) {//查看互动信息
                            String otherInfo = app.qqAccountInfo.basicInfo.mutualInfo;//互动信息网址或参数
                            if (!TextUtils.isEmpty(otherInfo)) {
                                //网址直接打开，否则请求互动信息
                                if (otherInfo.toLowerCase().startsWith("http") || otherInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(otherInfo);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String[] split = otherInfo.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * 处理登录后的逻辑
     * 是否强制改密码
     */
    private void proceedLogin() {
        //密码强制修改的处理
        String passwd = app.qqAccountInfo.basicInfo.needModifyPwd;
        // needModifyPwd "1" holds back completion until the password change succeeds, which is
        // handled by reply arg1 25. Any other value completes the login now.
        if ("1".equals(passwd)) {//强制修改密码
            showModifyPwdDialog();
        } else {
            // 登录成功
            app.isTradeLogin = true;
            // Completion order: mark trade login, save the account and start the heartbeat, record
            // the time, then close the activity.
            onLoginSucceeded();
            saveLoginTime();
            getActivity().finish();
        }
    }

    private void showModifyPwdDialog() {//修改密码
        // The inflated view holds the old, new and confirm password fields. The dialog's confirm
        // callback hands this same view to modfiyPwd.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Each check fails with a toast and returns without sending, so the dialog input is checked in
     * order: old password filled, new filled, confirm filled, and new equal to confirm.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String pwd = etPwd.getText().toString().trim();//原密码
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();//新密码
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();//确认密码
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // The new password is stored in authInput before the request, so the arg1 25 success
        // handler can save it as the auth code.
        authInput = newPwd;
        sendChangePwdRequest(pwd, newPwd, 4);
    }

    private void sendRiskAnswer(String value) {
        // Sends the risk-dialog button value as the market field, along with the account id and
        // the current trade password.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = value;
        app.mTradeqqNet.sendConfirmation(accountRequest);
    }

    /**
     * 风险测评，请求试题信息
     */
    private void requestQuestions(String value) {
        // The first request of the assessment chain. Its reply (36) fills paperItems.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = value;
        app.mTradeqqNet.queryQuestions(accountRequest);
    }

    /**
     * 风险测评，取得试题后请求答案信息
     */
    private void requestAnswers(String value) {
        // Sent from the reply to the questions request. Its reply (37) attaches answers to the
        // loaded questions.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = value;
        app.mTradeqqNet.queryAnswers(accountRequest);
    }

    /**
     * 风险测评，取得答案后请求试卷信息
     */
    private void requestPaper(String value) {
        // Sent from the reply to the answers request. Its reply (39) starts RiskCheckActivity.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = value;
        app.mTradeqqNet.queryPaper(accountRequest);
    }

    private void sendChangePwdRequest(String oldPwd, String newPwd, int type) {
        // The login credentials go in fundAccount and password, and the old and new passwords go
        // in name and value. The type argument is passed through as kind.
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = oldPwd;
        item.value = newPwd;
        item.kind = type;
        app.mTradeqqNet.changePassword(item);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // authCodeMode 1 turns on the captcha row. Any other value hides it, and checkAuthCode
        // then accepts any input.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        ivUser = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(context);
        // COUNTQQ is the highest slot number used for saved accounts. It is restored here so
        // saveAccountHistory keeps numbering from where it left off.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        // Shows or hides the clear button as the account text changes.
        accountEdit.addTextChangedListener(accountWatcher);
        initListeners();
    }

    @Override
    public void initData() {
        // initBrokers may already call loadTradeConfig through updateBrokerInfo. The call that
        // follows loads it again in every case, so the type lists are always filled.
        initBrokers();
        loadTradeConfig();
        String account = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // A saved duration overrides app.ProgressTimeQQ. Without one, the app's current value is
        // shown.
        String progressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeQQ = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Builds the addresses from the saved list, narrowed to the saved selection when it
        // matches one.
        tradeAddrs = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * 根据选择刷新验证码view
     */
    private void updateAuthCodeView() {
        // With no configured verification methods, nothing changes and authCodeType keeps its
        // value.
        int size = authCodeTypes.size();
        if (size > 0) {
            // The saved choice comes first. Without one, the code of the first configured method
            // is used.
            int authCode = app.spUtils.getInt("auth_code_qq", -1);
            if (authCode == -1) {
                authCode = authCodeTypes.get(0).code;
            }
            // With several methods, the check button stays visible so the user can switch, and it
            // shows the label of the current choice. Code 0 shows the image captcha with plain
            // digit input. Any other code hides the image and masks the digits.
            if (size != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authCode) {//重新选择了
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }

                if (authCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                // With a single method, code 0 hides the switch button. Other codes show the
                // button with that method's label, but onClick ignores it when there is only one
                // method.
                if (authCodeTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            }
            authCodeType = authCode;
        }
    }

    /**
     * iv_accType also gets a listener again in initBrokers when a broker is fixed.
     */
    protected void initListeners() {
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * Stores the current time as "yyyy-MM-dd HH:mm:ss" under login_time_qq.
     */
    private void saveLoginTime()//保存登录时间
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String time = sdf.format(date);
        Logger.verbose("当前时间：" + time);
        app.spUtils.putString("login_time_qq", time + "");
    }

    @Override
    public void onClick(View v) {
        // The login checks run in order: network, account, password, then captcha. Each failure
        // shows a message and stops before any connection.
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            account = accountEdit.getText().toString().trim();
            pwd = pwdEdit.getText().toString().trim();
            if (!DeviceUtils.isNetworkAvailable(this.getActivity())) {//判读网络是否连接
                showMessage("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(account))// 用户名类型检测
            {
                showToast("输入账户不能为空！");
                return;
            }

            if (TextUtils.isEmpty(pwd))// 密码类型检测
            {
                //密码不能为空
                showToast("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) {
                return;
            }

            // Without READ_PHONE_STATE, a request is made with code 122, and
            // onRequestPermissionsResult connects whether it is granted or not. With the
            // permission, the device identifiers are read and the connection starts here.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                //申请READ_PHONE_STATE权限
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                //获取IMEI,IMSI
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTradeServer(tradeAddrs);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // Shows the duration picker. A confirmed value updates the label, the preference and
            // app.ProgressTimeQQ.
            popupWindow = new LoginSeekBarPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing())
                popupWindow.dismiss();
            else {
                popupWindow.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String value) {
                        minuteView.setText(value + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", value);
                        app.ProgressTimeQQ = value;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            // Opens the account manager with request code 0. A result code of 577 puts the chosen
            // account into the field.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // The picker opens only when there is more than one account type to choose from. The
            // verification-method picker below follows the same rule.
            if (accountTypes.size() <= 1)
                return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * 账户名改变监听
     */
    TextWatcher accountWatcher = new TextWatcher() {

        // Shows the clear button only while the account field has text.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * The config is fetched only when none is held yet. updateBrokerInfo replaces it before
     * calling this method again.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null)
            tradeCfg = app.getTradeCfg();

        // Entries are separated by "|", and each entry's fields by commas. Account types read the
        // label, code and mode from fields 1, 2 and 3. Verification methods read mode from field 2
        // and code from field 3.
        String types = tradeCfg.getString("login", "账号类型", "");
        String codes = tradeCfg.getString("login", "安全方式", "");
        // Kept so that doLogin can report the config version to the server.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + types);
        Logger.debug(TAG, "安全方式:" + codes);

        // The pipe is escaped because split takes a regex. An empty setting still yields one empty
        // entry, so get(0) below always finds an item.
        String[] arrs = types.split("\\|");
        accountTypes.clear();
        int size = 0;
        if (arrs.length > size) {
            for (int i = 0; i < arrs.length; i++) {
                AccountItem item = new AccountItem();
                item.label = QuoteUtils.getField(arrs[i], 1, ',');
                item.code = QuoteUtils.getIntField(arrs[i], 2, ',');
                item.mode = QuoteUtils.getIntField(arrs[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // 1.优先选择用户保存的账户类型
        int accountType = app.spUtils.getInt("account_type_qq", -1);
        // A saved type wins. Without one, the first configured code is used. Code 7 gets the
        // customer-number label, and every other code gets the fund-account label.
        if (accountType == -1) {
            // 2.否则选择配置文件中的第一个
            accountType = accountTypes.get(0).code;
        }
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        // The local copy shadows the field, so it is written back here explicitly.
        this.accountType = accountType;

        String[] codeArr = codes.split("\\|");
        authCodeTypes.clear();
        if (arrs.length > size) {
            for (int i = size; i < codeArr.length; i++) {
                AccountItem item = new AccountItem();
                item.label = QuoteUtils.getField(codeArr[i], 1, ',');
                item.code = QuoteUtils.getIntField(codeArr[i], 3, ',');
                item.mode = QuoteUtils.getIntField(codeArr[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // Runs after both arrays are rebuilt, so the verification controls match the current
        // config.
        updateAuthCodeView();
    }

    /**
     * 弹出账号类型选择框
     */
    private void showAccountTypeDialog(final SparseArray<AccountItem> items) {
        // Preselects the entry whose code equals the current type, falling back to position 0 when
        // none matches.
        String[] types = new String[items.size()];
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                position = i;
            }
            types[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(types, position, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int index) {
                // The chosen code is saved under account_type_qq, so loadTradeConfig picks it
                // again next time.
                app.spUtils.putInt("account_type_qq", items.get(index).code);
                accountType = items.get(index).code;
                if (items.get(index).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 弹出验证方式选择框
     */
    private void showAuthCodeDialog(final SparseArray<AccountItem> items) {
        // Preselects the current verification method, falling back to position 0.
        String[] types = new String[items.size()];
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) {
                position = i;
            }
            types[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(types, position, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int index) {
                // The choice is saved under auth_code_qq and applied at once. Picking code 0 also
                // draws a fresh captcha.
                app.spUtils.putInt("auth_code_qq", items.get(index).code);
                authCodeType = items.get(index).code;
                if (items.get(index).code == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * 连接交易服务器
     */
    private void connectTradeServer(List<String> tradeAddrs) {
        // Clears dialogShowing so a failure on this attempt can show its dialog again.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        // A null network object after setup means there was no usable address, so the attempt ends
        // here.
        app.initQqTradeNet(tradeAddrs);

        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // When not connected, this only connects, and the reply comes back to processMessage. When
        // already connected, it logs in to trade directly with a fixed argument.
        if (!app.mTradeqqNet.isConnected())
            app.mTradeqqNet.connect();
        else
            app.mTradeqqNet.loginTrade("20090514.01");
    }

    /**
     * The device id arrives asynchronously from AddressResolver. If that fails,
     * DeviceUtils.getDeviceId is used instead. Either way, the same doLogin runs with the
     * arguments captured here.
     */
    public void sendLogin(final String account, final String pwd, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                doLogin(account, pwd, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                String deviceId = DeviceUtils.getDeviceId();
                doLogin(account, pwd, accountType, deviceId);
            }
        });
    }

    /**
     * 向服务器发送登录请求
     *
     * @param account     账户名
     * @param pwd         密码
     * @param accountType 账户类型
     * @param deviceId    设备标识
     */
    private void doLogin(String account, String pwd, int accountType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginReq = new LoginRequest();

        loginReq.accountType = accountType;
        loginReq.clientType = 6;
        loginReq.flag = 0;
        loginReq.account = account;
        loginReq.password = pwd;
        // The phone number saved by the SMS verification step is read from preferences.
        loginReq.phone = app.spUtils.getString("phone");//交易手机号,从本地查询
        loginReq.deviceId = deviceId;
        loginReq.macAddress = DeviceUtils.getDeviceInfo(context);
        loginReq.imei = app.IMEI;
        loginReq.imsi = app.IMSI;
        loginReq.version = "V5.2.0.217(20191223-1)";//版本号
        loginReq.fundAccount = app.yybCode;
        loginReq.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;// 设备名称,系统版本号

        // Only method 4 sends the typed code to the server. Every other method sends an empty
        // code, so the image captcha is checked only on the device by checkAuthCode.
        if (authCodeType == 4) {// 口令登录
            loginReq.authType = authCodeType;
            loginReq.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginReq.authType = authCodeType;
            loginReq.authCode = "";// 验证串
        }
        loginReq.fileVersion = app.fileVersion;// 配置文件版本信息
        app.mTradeqqNet.sendAccountRequest(loginReq);
        // The request just sent is also kept in app.qqLoginInfo as JSON.
        app.qqLoginInfo = new Gson().toJson(loginReq);
    }

    /**
     * 成功登录
     */
    private void onLoginSucceeded() {
        // 登录成功,保存用户名，提交查询请求
        app.spUtils.putString("account_qq", account);
        // Saves the account as the default and in the history list. The heartbeat starts on a
        // separate thread, and an IntPair(1, 3) event goes out on EventBus.
        saveAccountHistory();
        // 提交查询请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();

        EventBus.getDefault().post(new IntPair(1, 3));
    }

    private void saveAccountHistory() {
        // Scans slots 0 to COUNTQQ and removes the first slot whose name equals the account, then
        // saves the account again in a new slot. For example, with COUNTQQ 2 and the account in
        // slot 1, slot 1 is removed, the account goes to slot 3, and COUNTQQ becomes 3. Slots can
        // therefore be left empty.
        for (int j = 0; j < app.COUNTQQ + 1; j++) {//去重
            GroupInfo groupInfo = AccountStore.load(gson, accountStore, "QQ_Account" + j);
            if (groupInfo != null) {
                String name = groupInfo.name;
                if (TextUtils.equals(name, account)) {
                    AccountStore.remove(accountStore, "QQ_Account" + j);
                    break;
                }
            }
        }
        saveNewAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void saveNewAccount() {
        // The counter is raised first, so the new entry goes in slot old count + 1. The
        // shareholder names from the login reply are stored as the group's items.
        app.COUNTQQ++;
        GroupInfo info = new GroupInfo();
        String qh = account;
        String password = pwd;
        info.name = qh;
        info.code = "";
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String yybh = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = yybh;
            info.items.add(item);
        }

        AccountStore.save(info, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 选择账号返回的时候显示
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // The switch is on resultCode. Cancelling the SMS verification (request 1) closes the
        // activity. Result 577 fills the account field and moves the cursor to its end.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case 577:
                accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Draws four random digits as the captcha image. authCodeText keeps the expected value for
        // checkAuthCode.
        authCodeText = captchaGenerator.randomDigits(4);//生成随机数
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));//创建验证码
        captchaGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        // 调试模式下自动填入验证码
        if (QlMobileApp.getInstance().getIsDebug()) {//是否调试模式
            if (authCodeType == 0) {//验证码登录
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 检查验证码是否正确
     */
    private boolean checkAuthCode() {
        // The captcha is checked only when the method is 0 and authCodeMode is 1. Every other
        // combination passes.
        if (authCodeType != 0) {//验证方式不是验证码登录，返回合法
            return true;
        }
        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (authCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        // Needs an exact match with the digits drawn. A wrong entry draws a new captcha, so the
        // user cannot retry the old one.
        if (!authCodeText.equals(authCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both outcomes connect. A denial sends placeholder strings in place of the device
                // identifiers.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //获取IMEI,IMSI
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTradeServer(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddrs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化券商选择
     */
    public void initBrokers() {
        // Only a qsdm of 0 enables broker choice. A missing key reads as -1 and returns at once.
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) //不是指定券商，不显示切换券商
        {
            return;
        }

        // A saved nonzero broker code is restored and applied, which also loads its addresses and
        // config. Otherwise the label asks the user to choose.
        if (app.spUtils.getInt("brokers_code") != 0) {//保存过了
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list when no broker is set yet or when isGpLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {//选择券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 事件接收
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        // A broker picked on another screen arrives here on the main thread. A null info is
        // ignored. Otherwise the broker is applied and saved so initBrokers can restore it.
        PairBean clickCallBack = wrapperBean.getInfo();
        if (clickCallBack == null) return;
        updateBrokerInfo(clickCallBack);
        app.spUtils.putInt("brokers_code", clickCallBack.code);
        app.spUtils.putString("brokers_name", clickCallBack.name);
    }

    /**
     * 券商信息变化时，更新界面和获取相关联的信息
     *
     * @param clickCallBack 券商信息
     */
    private void updateBrokerInfo(PairBean clickCallBack) {
        brokerNameView.setText(clickCallBack.name);
        app.mBrokersInfo = clickCallBack;

        // The icon is looked up as the mipmap "appicon_" plus the code. getIdentifier returns 0
        // when there is none, and the default icon is used then.
        String imgName = "appicon_" + clickCallBack.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // The set removes addresses that appear in both sources. Its iteration order is not
        // insertion order, so the final list order is not fixed.
        Set<String> addrSet = new HashSet<>();
        // 0、添加已保存的交易地址
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The count of "|" is the upper bound for keys addr1, addr2 and so on, and the scan
            // stops at the first empty value. Entries are kept when they contain the broker name
            // and do not contain 股票, and the text before their first "|" is added.
            int occurrences = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= occurrences; i++) {
                String serverAddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr))
                    break;
                if (serverAddr.contains(clickCallBack.name)) {
                    if (!serverAddr.contains("股票")) { // 过滤股票地址
                        Logger.debug(TAG, "serveraddr:" + serverAddr);
                        String[] addrArr = serverAddr.split("\\|");
                        addrSet.add(addrArr[0]);
                    }
                }
            }
        }


        // 1、添加券商配置文件brokers.cfg中的交易地址
        IniFile brokersInfo = new IniFile();
        // The second source is brokers.cfg, key "add" in section addr_list. Its entries are
        // filtered the same way as the saved list.
        String brokersCfgStr = brokersInfo.readText(context, "brokers.cfg"); // 券商配置文件
        brokersInfo.parse(brokersCfgStr);

        String addrList = brokersInfo.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int occurrences = countOccurrences(addrList, "|");
        for (int i = 1; i <= occurrences; i++) {
            String localAddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localAddr)) break;
            if (localAddr.contains(clickCallBack.name)) {
                if (!localAddr.contains("股票")) { // 过滤股票地址
                    Logger.debug(TAG, "localaddr:" + localAddr);
                    String[] addrArr = localAddr.split("\\|");
                    addrSet.add(addrArr[0]);
                }
            }
        }

        // 添加到listTradeAddr
        List<String> listTradeAddr = new ArrayList<>();
        listTradeAddr.addAll(addrSet);

        for (String str : listTradeAddr) {
            Logger.debug(TAG, "Final addr--->" + str);
        }
        // The full list is saved for the server picker. The list used to log in is narrowed to the
        // saved selection.
        app.spUtils.putList(listTradeAddr, "addr_trade_qq");
        tradeAddrs = filterAddresses(listTradeAddr, app.spUtils.getString("select_addr_trade_qq"));

        // The config is reset and reloaded so the account types and verification methods follow
        // the new broker.
        app.resetConfigurationFile(); //默认券商配置文件重置
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * 统计某一符号出现的次数
     *
     * @param str 字符串
     * @param gap 符号
     * @return 次数
     */
    private int countOccurrences(String str, String gap) {
        // -2 marks the first pass so the search starts at 0. After each hit, it resumes one
        // character later. For "a|b|c" the hits are at 1 and 3, giving 2. An empty string gives 0.
        int count = 0, index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = str.indexOf(gap, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private DialogUtils messageDialog;

    /**
     * Suppressed while the server picker is open. Otherwise any dialog still showing is closed and
     * replaced, so only one is visible.
     */
    private void showMessageDialog(String content) {
        if (dialogShowing) {
            return;
        }
        //显示dialog;
        try {
            if (messageDialog != null) {
                if (messageDialog.isShowing()) {
                    messageDialog.cancel();
                    messageDialog.dismiss();
                    messageDialog = null;
                }
            }
            messageDialog = new DialogUtils(context, "提示", content, null, true);
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK offers the server picker so the user can retry on another address.
                    showAddressPicker(); // 选择服务器
                    messageDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception ex) {
            Logger.verbose(TAG + "--->DialogShow:" + ex.toString());
        }

    }

    /**
     * 选择服务器
     */
    private void showAddressPicker() {
        // With no saved addresses, nothing is shown.
        final List<String> addrs = app.spUtils.getList("addr_trade_qq");
        String curTradeAddrStr = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
        } else {
            List<String> addrNames = new ArrayList<>();
            int selected = 0;
            int i = 0;
            for (String addr : addrs) {
                // The display name is field 2 of the "|"-separated address. The address equal to
                // the current connection is marked and preselected.
                String addrName = QuoteUtils.getField(addr, 2, '|');
                if (TextUtils.equals(addr, curTradeAddrStr)) {
                    addrName = addrName + " (当前连接服务器)";
                    selected = i;
                }
                addrNames.add(addrName);
                i++;
            }
            // Blocks failure dialogs while the picker is open. A pick connects to that single
            // address only.
            dialogShowing = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setTitle("选择交易服务器");
            dialog.setItems(addrNames, selected, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String addrName, int index) {
                    List<String> selAddr = new ArrayList<>();
                    selAddr.add(addrs.get(index));
                    Logger.debug("address==选择==>" + selAddr.get(0));
                    connectTradeServer(selAddr);
                    dialogShowing = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * 过滤当前选择的服务器地址
     *
     * @param addrs           服务器地址列表
     * @param selTradeAddrStr 选择服务器地址字符串
     * @return 过滤之后的服务器list
     */
    private List<String> filterAddresses(List<String> addrs, String selTradeAddrStr) {
        // A non-empty selection returns a one-item list with the first address that contains it.
        // For ["a|x", "b|y"] and selection "b", the result is ["b|y"]. Without a selection or a
        // match, the input list itself is returned.
        List<String> listAddr = new ArrayList<>();
        if (!TextUtils.isEmpty(selTradeAddrStr)) {
            for (String addr : addrs) {
                if (addr.contains(selTradeAddrStr)) {
                    listAddr.add(addr);
                    break;
                }
            }
        }
        // 没有匹配的地址时返回全部地址
        if (listAddr.size() == 0) return addrs;
        return listAddr;
    }

    /**
     * One config entry: the label shown in the pickers, the code sent to the server, and the mode
     * read alongside them.
     */
    private class AccountItem {
        public String label = "";
        public int code;
        public int mode;
    }

}
