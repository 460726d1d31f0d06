/*
 * Runs the login screen for one kind of trading account: it builds the account-type and
 * authentication choices from the trade config, checks the typed account, password and local
 * captcha, connects to the trade server through app.mTradeqqNet and sends the login request. Every
 * request installs this fragment's handler, so replies come back to processMessage, which branches
 * on msg.what and msg.arg1. After a successful login it may show an account hint, a risk notice, a
 * risk questionnaire fetched in three steps, or a forced password change, before it starts the
 * heartbeat, saves the account and finishes the activity. The fields account, password, authInput,
 * accountType and authCodeType carry the user's input between these steps.
 */
package com.sellalia.ui.wanlian.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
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
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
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
 * Every clickable view in the layout goes to onClick through this listener, except the broker row,
 * which uses accountClickListener.
 */
public class WanLianQLLoginQQFragment extends BaseFragment implements View.OnClickListener {

    private static final String logTag = "WanLianQLLoginQQFragment";

    /**
     * Shared by every AccountStore.load and AccountStore.save call to convert the saved account
     * records.
     */
    public Gson gson = new Gson();
    /**
     * Assigned in initViews and passed to AccountStore for the slots keyed "QQ_Account" plus a
     * number. It is separate from app.spUtils, which holds the counter of those slots.
     */
    public SpUtils accountStore;//本地SharedPreferences账户库

    private LinearLayout loginLayout;
    private ImageView brokerIcon;
    private TextView brokerNameView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeImage;
    private TextView accountTypeText;
    private EditText authCodeEdit;
    private TextView minuteText;
    private ImageView userIcon;
    private Button authCheckButton;
    private TextView clearView;

    /**
     * A new popup is built on each tap of the duration row. Only the minutes it reports are kept,
     * in prefs and in app.ProgressTimeQQ.
     */
    private LoginSeekBarPopup popupWindow;

    /**
     * Read from the input fields on the login tap and again when the connection is reported.
     * onLoginComplete and the saved account list use this value, so it must still hold the account
     * that logged in.
     */
    private String account;
    private String password;
    /**
     * Holds the typed auth code until login succeeds. modfiyPwd replaces it with the new password
     * so that reply 25 stores the new value.
     */
    private String authInput;

    // 帐号类型，7为客户号
    private int accountType;
    // 认证方式，0为验证码，4为口令
    private int authCodeType;

    /**
     * The error dialog currently built by showErrorDialog. A showing instance is cancelled and
     * replaced before a new one is made.
     */
    private DialogUtils dialogUtils;

    /**
     * Fetched lazily by loadTradeConfig. updateBroker reloads it after the config file is reset.
     */
    private IniFile tradeCfg = null;

    /**
     * Keys are the 0-based positions of the entries in the config string. The dialogs therefore
     * treat get(i) and the list index "which" as the same option.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    /**
     * Filled the same way as accountTypes, from the security-mode setting. updateAuthCodeUI and
     * showAuthCodeDialog read it.
     */
    private SparseArray<AccountOption> authCodeOptions = new SparseArray<>();
    /**
     * Built from reply 36, given answers on reply 37, then passed to RiskCheckActivity on reply
     * 39. The list is cleared only when a new question table arrives.
     */
    private List<ServerInfo> questionList = new ArrayList<>();
    /**
     * One character cut from the second comma field of mutualUrl in showRiskInfo. The same value
     * is reused for the question, answer and paper requests.
     */
    private String protocolIndex;
    /**
     * The candidate servers for connectTradeServer. filterAddresses reduces it to the single saved
     * server when that server is found, and leaves the full list otherwise.
     */
    private List<String> tradeAddresses;

    /**
     * Set to true while the server picker is open so that showErrorDialog does nothing. It is set
     * back to false when a server is chosen or a connection starts.
     */
    private boolean dialogShowing;

    //为1时显示验证码输入
    private int authCodeMode = -1;
    /**
     * Produces the random digits and the captcha image drawn from them.
     */
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * The last digits drawn by refreshAuthCode, which checkAuthCode compares against. It stays
     * null until refreshAuthCode has run once.
     */
    private String generatedCode;

    /**
     * Before returning the layout, this opens AuthCodeActivity with request code 1 when
     * SmsSwitch/switch is 1 and no phone number is saved. onActivityResult finishes the screen if
     * that page returns result 0.
     */
    @Override
    public int getLayoutId() {
        if(app.getMIniFile().getInt("SmsSwitch","switch",0)==1 && TextUtils.isEmpty(app.spUtils.getString("phone"))){
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page",9);
            startActivityForResult(intent,1);
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * what 100 carries the steps of the success path, selected by arg1. what 102 and 106 carry
     * server errors and what 204 a connection failure. Apart from the early returns inside what
     * 102, every failure branch ends by drawing a new captcha, because the old one cannot be
     * reused.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg1 0 means the connection is up. The fields are read again here because the
                // connection is reported asynchronously after the login tap.
                if (msg.arg1 == 0) {
                    // 连接成功，发起登录
                    account = accountEdit.getText().toString().trim();
                    // The password is trimmed, so leading or trailing spaces typed in the field
                    // are never sent.
                    password = passwordEdit.getText().toString().trim();
                    authInput = authCodeEdit.getText().toString().trim();
                    // The login request is sent only after doLogin has obtained a device id.
                    doLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // 登录成功
                    dismissLoading();
                    //保存授权码类型和授权码
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    // These basicInfo values are used later: tradePassword is sent as the name
                    // field of the confirmation, question, answer, paper and password-change
                    // requests, and authCode is kept for the session.
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authInput;

                    //获取账号之后保存本地数据库
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With qqSdxEnable set, the order is: the account hint dialog if there is a
                    // hint text, then showRiskInfo, which may call enterTrade. Otherwise the trade
                    // screen opens at once.
                    if(app.qqSdxEnable){
                        String dialogContent = app.qqAccountInfo.basicInfo.accountHint;
                        if(!TextUtils.isEmpty(dialogContent)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content",dialogContent);
                            bundle.putString("dialog_button",getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    }else {
                        enterTrade();
                    }

                } else if(msg.arg1 == 25){
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authInput;
                    app.isTradeLogin = true;
                    onLoginComplete();
                    //保存登录时间
                    saveLoginTime();
                    getActivity().finish();
                }else if (msg.arg1 == 36) {
                    Logger.debug(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 temTable = (RecordTable2) msg.obj;
                    questionList.clear();
                    // getTailInt(i) is called before the getInt and getString reads. Its result is
                    // not kept; the reads that follow take their values from the table after the
                    // call.
                    for (int i = 0; i < temTable.size(); i++) {
                        temTable.getTailInt(i);
                        int code = temTable.getInt(682);
                        String question = temTable.getString(685);

                        ServerInfo info = new ServerInfo();
                        info.code = code;
                        // sortOrder is 1-based, so the first question is titled "1、" followed by
                        // its text.
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + question;
                        questionList.add(info);
                    }
                    // The answers are requested only after all questions are in the list, because
                    // the answer reply attaches labels to these entries.
                    requestAnswers(protocolIndex);
                }else if (msg.arg1 == 37) {
                    Logger.debug(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 temTable = (RecordTable2) msg.obj;
                    for (int i = 0; i < temTable.size(); i++) {
                        temTable.getTailInt(i);
                        String answer = temTable.getString(687);
                        int qCode = temTable.getInt(682);
                        ServerInfo info = ServerInfo.findByCode(qCode, questionList);
                        if (info != null) {
                            info.labels.add(answer);
                        }
                    }
                    // The paper request follows only after the answers have been attached.
                    requestPaper(protocolIndex);
                }else if (msg.arg1 == 39) {
                    Logger.debug(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 temTable = (RecordTable2) msg.obj;
                    String title = temTable.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // ArrayList implements Serializable, so this cast succeeds for the list
                        // built above.
                        bundle.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // An error text may trigger a retry. When login/qsdm is 34 and the text reports a
            // machine binding, the auth type becomes 1 and login is tried again at once. The
            // loading view stays up, and the early return skips the captcha refresh.
            case 102:
                if (msg.obj instanceof String) {
                    String temp = (String) msg.obj;
                    if(app.getMIniFile().getInt("login","qsdm",0)==34 && temp.contains("您的账户已做过机器绑定")){
                        Logger.debug("您的账户已做过机器绑定");
                        authCodeType=1;
                        doLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A failure to reach the trade server opens the error dialog, whose OK button
                    // leads to the server picker. This branch also returns before the captcha
                    // refresh.
                    if(temp.contains("连接交易服务器失败")){
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if(null!=dialogUtils){
                        dialogUtils.isShowing();
                    }
                }
                //刷新验证码
                refreshAuthCode();
                // The captcha refresh above this line also runs when msg.obj is not a String.
                break;
            // When arg1 is 1, the server connection failed and the picker dialog is offered. Any
            // other arg1 shows the server's message text as a toast.
            case 106:
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        String temp = (String) msg.obj;
                        showToast(temp);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                //刷新验证码
                refreshAuthCode();
                break;
            // The network check decides the message: a working network suggests that the server is
            // at fault and opens the picker dialog, while no network shows only a toast.
            case 204:
                dismissLoading();
                if(DeviceUtils.isNetworkAvailable(context)){
                    showErrorDialog("连接交易服务器失败!");
                }else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                //刷新验证码
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows riskInfo with the buttons described by riskButtons. Each button's value, together with
     * riskFlag, decides what happens. When riskInfo is empty, the trade screen opens directly.
     */
    private void showRiskInfo() {
        String dialogContent = app.qqAccountInfo.basicInfo.riskInfo;
        if(!TextUtils.isEmpty(dialogContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", dialogContent);
            bundle.putString("dialog_button",app.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskFlag = app.qqAccountInfo.basicInfo.riskFlag;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // When riskFlag is empty or "0", value "0" only closes the dialog and any
                    // other value opens trade. The "1" and "2" branches below cannot match in this
                    // case.
                    if(TextUtils.isEmpty(riskFlag)||"0".equals(riskFlag)) {
                        if("0".equals(item.value)){
                            return;
                        }else {
                            enterTrade();
                        }
                    }

                    // When riskFlag is "1", value "0" closes the dialog, "1" or "2" opens trade,
                    // and "3" or "4" opens the link in mutualUrl. Other values do nothing.
                    if("1".equals(riskFlag)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            enterTrade();
                        } else if ("3".equals(item.value) || "4".equals(item.value)){
                            String mutualUrl = app.qqAccountInfo.basicInfo.mutualUrl;//互动地址链接
                            if (!TextUtils.isEmpty(mutualUrl)) {
                                // A link starting with "http" (which includes "https") is opened
                                // by ACTION_VIEW in an external app.
                                if (mutualUrl.toLowerCase().startsWith("http")||(mutualUrl.toLowerCase().startsWith("https"))){
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }else{
                                    // Any other link must have at least one comma and a non-empty
                                    // second field, or split and substring throw. For "x,3abc" the
                                    // index is "3", and the three-step questionnaire fetch starts.
                                    protocolIndex = mutualUrl.split(",")[1].substring(0,1);
                                    Logger.info(logTag, "mutualInfoClick: "+ protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }else if ("2".equals(riskFlag)) {
                        String riskMode = app.qqAccountInfo.basicInfo.riskMode;
                        if ("0".equals(item.value)) {
                            if("1".equals(riskMode)) {
                                submitRiskOption(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if("1".equals(riskMode)) {
                                submitRiskOption(item.value);
                                enterTrade();
                            }else {
                                enterTrade();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)){
                            // Same handling of the link as in the riskFlag "1" branch above.
                            String mutualUrl = app.qqAccountInfo.basicInfo.mutualUrl;//互动地址链接
                            if (!TextUtils.isEmpty(mutualUrl)) {
                                if (mutualUrl.toLowerCase().startsWith("http")||(mutualUrl.toLowerCase().startsWith("https"))){
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }else{
                                    protocolIndex = mutualUrl.split(",")[1].substring(0,1);
                                    Logger.info(logTag, "mutualInfoClick: "+ protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        }else {
            enterTrade();
        }
    }

    /**
     * A needModifyPwd of "1" blocks entry until the auth password is changed. Login then completes
     * through reply 25 instead of here.
     */
    private void enterTrade() {
        //跳转至交易页面
        String flag = app.qqAccountInfo.basicInfo.needModifyPwd;//1为强制修改密码
        if("1".equals(flag)) {
            showModifyPwdDialog();
        }else {
            // isTradeLogin must be set before the activity finishes so that other screens see the
            // session as logged in.
            app.isTradeLogin = true;
            onLoginComplete();
            //保存登录时间
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * 显示修改密码dialog
     */
    private void showModifyPwdDialog() {
        // Inflated without a parent because the dialog hosts the view. modfiyPwd later reads the
        // three fields from this same view.
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog modifyPwdDlg = new MultiChoiceDialog(context);
        modifyPwdDlg.setTitle("修改口令");
        // Each choice event runs the validation and the change request on the fields of the custom
        // view.
        modifyPwdDlg.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                modfiyPwd(view);
            }
        });
        modifyPwdDlg.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View v) {
        // The checks run in order (old password present, new present, confirmation present, new
        // equals confirmation). The first failure shows a toast and sends nothing.
        EditText et_pwd = v.findViewById(R.id.et_pwd);
        EditText et_newPwd = v.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = v.findViewById(R.id.et_confirmPwd);
        String oldpwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldpwd)) {
            showToast("请输入原密码");
            return;
        }
        String newpwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newpwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmpwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmpwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newpwd, confirmpwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Set before sending so that reply 25 can copy the new value into basicInfo.authCode.
        authInput = newpwd;

        //发送改密请求。4为修改认证口令
        sendModifyPassword(oldpwd, newpwd, 4);
    }

    /**
     * The generic AccountRequest is reused: code carries the account id, name carries the trade
     * password and market carries the chosen button value.
     */
    private void submitRiskOption(String option){
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = option;
        app.mTradeqqNet.sendConfirmation(accountRequest);
    }

    /**
     * First step of the questionnaire fetch. processMessage's arg1 36 branch then calls
     * requestAnswers with the same protocolIndex.
     */
    private void requestQuestions(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradeqqNet.queryQuestions(accountRequest);
    }

    /**
     * Second step. processMessage's arg1 37 branch then calls requestPaper.
     */
    private void requestAnswers(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradeqqNet.queryAnswers(accountRequest);
    }

    /**
     * Last step. processMessage's arg1 39 branch opens RiskCheckActivity with the collected
     * questions.
     */
    private void requestPaper(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradeqqNet.queryPaper(accountRequest);
    }

    /**
     * 发送改密请求
     */
    private void sendModifyPassword(String oldpwd, String newpwd, int modifyPwdCode) {
        // The request carries the account id and trade password from the login, the old and new
        // values from the dialog, and kind 4 for the auth password.
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = oldpwd;//原密码
        item.value = newpwd;//新密码
        item.kind = modifyPwdCode;//4为修改认证口令
        app.mTradeqqNet.changePassword(item);
    }

    /**
     * authCodeMode comes from LoginAuthCode/authcode and defaults to 0. Only the value 1 shows the
     * captcha row and turns on the captcha check.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        passwordEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);

        //本地SharedPreferences账户库
        accountStore = SpUtils.getInstance(context);
        //获取账户库中账户数
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        // The account-slot counter is restored above, before any login, because updateAccountList
        // scans slots 0 through COUNTQQ.
        authCheckButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountTextWatcher);

        // Runs last so that every view it uses has already been found.
        initListeners();

    }

    /**
     * loadBrokerConfig may call updateBroker, which already runs loadTradeConfig and sets
     * tradeAddresses. Both are then run or set again here, so the values written last in this
     * method win.
     */
    @Override
    public void initData() {

        loadBrokerConfig();
        loadTradeConfig();

        // 自动填充最后使用的账户
        String lastAccount = app.spUtils.getString("account_qq");
        // The cursor is placed at the length of the trimmed text, which is the end of the text
        // unless it has trailing spaces.
        if (!TextUtils.isEmpty(lastAccount)) {
            accountEdit.setText(lastAccount);
            Editable text = accountEdit.getText();
            int len = text.toString().trim().length();
            Selection.setSelection(text, len);
        }

        //加载进度条时间
        String timeStr = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(timeStr)) {
            minuteText.setText(timeStr + "分钟");
            app.ProgressTimeQQ = timeStr;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }

        // The captcha is drawn only when its row is visible, so generatedCode stays null while
        // authCodeMode is not 1.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        //加载交易地址
        List<String> localTradeAddrList = app.spUtils.getList("addr_trade_qq");
        String addr = app.spUtils.getString("select_addr_trade_qq");
        tradeAddresses = filterAddresses(localTradeAddrList, addr);
    }

    /**
     * The default auth code is the saved auth_code_qq, or the first option's code when none is
     * saved. With one option the choice button is hidden for the captcha type and shown with the
     * option's label for a password type. With several options the button shows the label of the
     * option matching the default, if any. With no options nothing changes, including
     * authCodeType.
     */
    private void updateAuthCodeUI() {
        if (authCodeOptions.size() > 0) {
            int defaultAuthCode = app.spUtils.getInt("auth_code_qq", -1);
            if (defaultAuthCode == -1) {
                defaultAuthCode = authCodeOptions.get(0).code;
            }
            if (authCodeOptions.size() == 1) {
                //0为验证码，其他为口令
                if (authCodeOptions.get(0).code == 0) {
                    //输入验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The button is hidden because a single option leaves nothing to choose.
                    authCheckButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    //输入口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authCodeOptions.get(0).label);
                }
            } else {
                // The first option whose code equals the default supplies the label. If none
                // matches, the button keeps its earlier text.
                for (int i = 0; i < authCodeOptions.size(); i++) {
                    if (authCodeOptions.get(i).code == defaultAuthCode) {
                        authCheckButton.setText(authCodeOptions.get(i).label);
                        break;
                    }
                }
                // Code 0 is the captcha mode. Any other code is a typed password with masked
                // digits, and the field is cleared so that no captcha digits stay behind.
                if (defaultAuthCode == 0) {
                    //输入验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    //输入口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Login requests take the selected type from here.
            authCodeType = defaultAuthCode;
        }

    }

    // 设置各控件的点击监听
    protected void initListeners() {
        // The account-type icon gets this listener here and again in loadBrokerConfig. The second
        // call sets the same listener.
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    // 保存登录时间
    private void saveLoginTime(){
        // Uses the device's default time zone and the pattern year-month-day hour:minute:second,
        // and stores the result under login_time_qq.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String timeStr = formatter.format(curDate);
        Logger.debug("当前时间："+timeStr);
        app.spUtils.putString("login_time_qq",timeStr+"");
    }

    /**
     * The clear button is shown only while the account field has text.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The login branch checks account, password and captcha in that order, each failure stopping
     * with a message, and only then handles the phone-state permission. The other branches open
     * the duration popup, account manager, captcha refresh and the two choice dialogs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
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
                //校验验证码
                if(!checkAuthCode()){
                    return;
                }

                // Without the permission, the connection is started from
                // onRequestPermissionsResult (code 122) instead of here. It is started there
                // whether the permission is granted or not.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},122);
                }else {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(tradeAddresses);
                }
                break;
            // The duration chosen in the popup is saved to ProgressTimeQQ_progress, copied to
            // app.ProgressTimeQQ and shown in minuteText.
            case R.id.layout_loginqq_on:
                int popupType = 0;
                popupWindow = new LoginSeekBarPopup(getActivity(), popupType);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String min) {
                            minuteText.setText(min + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress",min);
                            app.ProgressTimeQQ = min;
                        }
                    });
                }
                break;
            // Request code 0. A result code 577 from that screen fills the account field in
            // onActivityResult.
            case R.id.iv_user:
                //跳转账户管理界面
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account",13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            // The dialog only opens when there is more than one account type to choose from.
            case R.id.iv_accType:
                Logger.debug(logTag, "点击选择账号类型" + accountTypes.size());
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeOptions.size() <= 1) return;
                showAuthCodeDialog(authCodeOptions);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    /**
     * 读取交易配置信息，并将登录界面中的账户类型、认证方式初始化
     */
    private void loadTradeConfig() {
        // Each "|"-separated entry is split on commas by QuoteUtils. Account types take label,
        // code and extra from field positions 1, 2 and 3, while auth modes take code from position
        // 3 and extra from position 2. An empty setting still gives one entry, because splitting
        // an empty string returns one empty element.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authCodeTypeStr = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(logTag, "账号类型:" + accountTypeStr);
        Logger.debug(logTag, "安全方式:" + authCodeTypeStr);

        String[] accountTypeArr = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountTypeArr.length > 0) {
            for (int i = 0; i < accountTypeArr.length; i++) {
                AccountOption option = new AccountOption();
                option.label = QuoteUtils.getField(accountTypeArr[i], 1, ',');
                option.code = QuoteUtils.getIntField(accountTypeArr[i], 2, ',');
                option.extra = QuoteUtils.getIntField(accountTypeArr[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        int defaultAccountType = app.spUtils.getInt("account_type_qq", -1);
        //如果没有缓存账户类型，则选用第一种
        if (defaultAccountType == -1) {
            defaultAccountType = accountTypes.get(0).code;
        }
        //客户号：7
        if(defaultAccountType == 7){
            // Code 7 is labelled as the customer-number type. Every other code is labelled as the
            // fund-account type.
            accountTypeText.setText("账户类型(客户号)");
        }else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = defaultAccountType;

        // Rebuilt from scratch on each load so that options from a previous broker's config do not
        // remain.
        String[] authCodeTypeArr = authCodeTypeStr.split("\\|");
        authCodeOptions.clear();
        if (accountTypeArr.length > 0) {
            for (int i = 0; i < authCodeTypeArr.length; i++) {
                AccountOption option = new AccountOption();
                option.label = QuoteUtils.getField(authCodeTypeArr[i], 1, ',');
                option.code = QuoteUtils.getIntField(authCodeTypeArr[i], 3, ',');
                option.extra = QuoteUtils.getIntField(authCodeTypeArr[i], 2, ',');
                authCodeOptions.put(i, option);
            }
        }
        updateAuthCodeUI();
    }

    /**
     * The preselected row is the last option whose code equals the current accountType, or row 0
     * if none does. A choice updates both the field and the saved account_type_qq.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        int selIndex = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                selIndex = i;
            }
            items[i] = options.get(i).label;
        }
        MultiChoiceDialog mutualDialog = new MultiChoiceDialog(getActivity());
        mutualDialog.setItems(items, selIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                app.spUtils.putInt("account_type_qq", options.get(which).code);
                accountType = options.get(which).code;
                //此处是客户号模式
                if(options.get(which).code == 7){
                    accountTypeText.setText("账户类型(客户号)");
                }else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        mutualDialog.show();
    }

    /**
     * Same selection rule as the account-type dialog. Choosing the captcha mode (code 0) draws new
     * digits at once, while a password mode masks and clears the field.
     */
    private void showAuthCodeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int selBrokerIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authCodeType) {
                selBrokerIndex = i;
            }
            items[i] = options.get(i).label;
        }
        MultiChoiceDialog mutualDialog = new MultiChoiceDialog(getActivity());
        mutualDialog.setItems(items, selBrokerIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                app.spUtils.putInt("auth_code_qq", options.get(which).code);
                // Saved and applied at once, so the next login request uses the new mode.
                authCodeType = options.get(which).code;
                //0为验证码，其他为口令
                if (options.get(which).code == 0) {
                    //输入验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    //输入口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(item);
            }
        });
        mutualDialog.show();
    }

    /**
     * 连接交易服务器
     */
    private void connectTradeServer(final List<String> serverAddrs) {
        // Clearing the flag lets showErrorDialog report a failure of this attempt.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(serverAddrs);
        // initQqTradeNet leaves mTradeqqNet null when it cannot build a connection from the given
        // addresses, and the attempt ends here.
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(logTag, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A new connection reports back on processMessage's what 100 / arg1 0 branch, which then
        // logs in. An existing connection sends loginTrade directly.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 获取设备标识后登录交易
     */
    public void doLogin(final String strUser , final String strPwd,final int strType) {
        // Either callback sends the login. On failure the device id from DeviceUtils is used, so
        // the login is never blocked by the lookup.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(strUser, strPwd, strType, deviceId);
            }
            @Override
            public void onFailure() {
                sendLoginRequest(strUser, strPwd, strType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * 登录期权交易
     */
    private void sendLoginRequest(String strUser, String strPwd, int strType, String deviceId) {
        // app.IMEI and app.IMSI hold either the device values or the fixed texts set when the
        // permission was refused.
        Logger.debug(logTag, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest fieldSet_default = new LoginRequest();
        fieldSet_default.accountType = strType;//账户类型 7：客户号
        // The client type, flag and version are fixed values sent with every login.
        fieldSet_default.clientType = 6;
        fieldSet_default.flag = 0;
        fieldSet_default.account = strUser;//登录账户
        fieldSet_default.password = strPwd;// 登录密码
        fieldSet_default.phone = app.spUtils.getString("phone");
        fieldSet_default.deviceId = deviceId;
        fieldSet_default.macAddress = DeviceUtils.getDeviceId(context);
        fieldSet_default.imei = app.IMEI;//IMEI信息
        fieldSet_default.imsi = app.IMSI;//IMSI信息
        fieldSet_default.version = "V5.2.0.217(20191223-1)";//版本信息
        fieldSet_default.fundAccount = app.yybCode;//营业部代码
        fieldSet_default.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//设备信息:android
        // Only mode 4 sends the typed code to the server. The captcha mode (0) is checked locally
        // in checkAuthCode, and any other mode sends an empty code.
        if(authCodeType == 4){
            fieldSet_default.authType = authCodeType;//4为口令；验证码为0
            fieldSet_default.authCode = authCodeEdit.getText().toString().trim();
        }else {
            fieldSet_default.authType = authCodeType;
            fieldSet_default.authCode = "";
        }
        fieldSet_default.fileVersion = app.fileVersion;//配置文件版本
        app.mTradeqqNet.sendAccountRequest(fieldSet_default);
        // A JSON copy of the whole request, made with Gson, is kept on app.qqLoginInfo.
        app.qqLoginInfo = new Gson().toJson(fieldSet_default);
    }

    /**
     * 登录成功后的处理
     */
    private void onLoginComplete() {
        //发送心跳包
        new Thread(new Runnable() {
            // startHeartbeat runs on a new thread so that the login path continues without waiting
            // for it.
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Logger.info(logTag, "run: 开始发送心跳");
            }
        }).start();
        // 记录最后使用的账户
        app.spUtils.putString("account_qq", account);

        //存储账户
        updateAccountList();

        // Posts IntPair(1, 3) on the default EventBus for any subscribers to the completed login.
        EventBus.getDefault().post(new IntPair(1, 3));
    }

    /**
     * 存储账户到本地，同时更新本地账户库账户数量COUNTQQ
     */
    private void updateAccountList(){
        // 检查是否已经记录过(去重处理)
        for (int i = 0; i < (app.COUNTQQ + 1); i++) {
            // Slots 0 through COUNTQQ are scanned and empty ones are skipped. Only the first slot
            // holding this account name is removed, before a new record is saved.
            if (AccountStore.load(gson, accountStore, "QQ_Account" + i) == null){
                continue;
            }
            // 已记录过
            if (TextUtils.equals(AccountStore.load(gson, accountStore, "QQ_Account" + i).name, account)){
                //已记录过,即accountStore数据库中的name==account，那么就删除accountStore中的数据
                AccountStore.remove(accountStore, "QQ_Account" + i);
                // Example: with COUNTQQ 2, slot 1 holding A and slot 2 holding B, logging in as A
                // empties slot 1, raises COUNTQQ to 3 and saves A in slot 3. The counter only
                // grows and freed slots stay empty.
                break;
            }
        }
        // 保存登录成功的账户
        addAccountRecord();
        // 持久化账户的数量
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * The counter is raised first, so the new record always goes into a slot number one higher
     * than any slot used before.
     */
    private void addAccountRecord(){
        //将COUNT加1
        app.COUNTQQ++;
        //保存到Account库
        GroupInfo groupInfo = new GroupInfo();
        // The record keeps the account name and an empty password.
        String name = account;//账户名
        String pwd = "";//不保存密码
        groupInfo.name = name;
        groupInfo.code = pwd;

        // Each shareholder of the logged-in account adds one item carrying that shareholder's
        // name.
        for (AccountInfo.Shareholder info : app.qqAccountInfo.shareholders) {
            String stokeCode = info.name;//股东代码
            GroupItem item = new GroupItem();
            item.name = stokeCode;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Request 1 is the SMS page opened from getLayoutId. Its result 0 posts IntPair(0, 0) and
     * closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if(requestCode==1&&resultCode==0){
            EventBus.getDefault().post(new IntPair(0,0));
            getActivity().finish();
        }else if(resultCode==577){
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            Editable text = accountEdit.getText();
            int len = text.toString().trim().length();
            Selection.setSelection(text, len);
        }
    }

    //刷新验证码
    private void refreshAuthCode() {
        // Draws four random digits and sets the image of those digits as the captcha view's
        // background.
        generatedCode = codeGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(this.codeGenerator.createCaptcha(generatedCode));
        Bitmap bitmap = codeGenerator.createCaptcha(generatedCode).getBitmap();
        bitmap.recycle();
        // In debug builds the captcha mode pre-fills the digits. In other builds the field is
        // cleared so that the user types the new code.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0)
                authCodeEdit.setText(generatedCode);
        } else
            authCodeEdit.setText("");
    }

    //验证验证码是否输入正确
    private boolean checkAuthCode(){
        // Every mode other than the captcha (0) passes here and is left to the server.
        if (authCodeType != 0) {
            return true;
        }
        String inputAuthCode = authCodeEdit.getText().toString().trim();
        // Without captcha mode 1 any input passes. With it, an empty field fails, and a wrong
        // entry fails and draws new digits.
        if (authCodeMode == 1) {
            if (inputAuthCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            // The comparison is exact text, so "0123" must be typed with its leading zero.
            if (!generatedCode.equals(inputAuthCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Request 122 comes from the login tap. Either result leads to a connection attempt: with the
     * permission the device values are read, without it fixed texts are sent instead.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        switch (code) {
            case 122:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTradeServer(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddresses);
                }
                break;
        }
    }

    //读取已选券商信息
    public void loadBrokerConfig(){
        // Runs only when login/qsdm is exactly 0. A missing key gives -1 and leaves the broker row
        // untouched.
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A saved broker code other than 0 restores the broker and its server list. Otherwise the
        // row asks the user to choose a broker.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list only when no broker is set or isGpLogin is false.
        if(app.mBrokersInfo == null || !app.isGpLogin){
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }
    /**
     * Opens QLSelectBrokersActivity. A broker chosen there can reach onEvent as a WrapperBean.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.rl_account){
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };
    /**
     * Runs on the main thread because it updates views. Events without broker info are ignored,
     * and any other broker is applied and saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if (info == null) return;
        updateBroker(info);
        app.spUtils.putInt("brokers_code",info.code);
        app.spUtils.putString("brokers_name",info.name);
    }
    /**
     * Shows the broker's name and icon, builds its server list from the saved addr_list setting
     * and from the bundled brokers.cfg, then resets the config file and reloads the login options.
     */
    private void updateBroker(PairBean info) {
        brokerNameView.setText(info.name);
        app.mBrokersInfo = info;
        // An icon named "appicon_" plus the broker code is used when one exists. Otherwise
        // getIdentifier returns 0 and the default login icon is shown.
        String resName = "appicon_" + info.code;
        int resId = getResources().getIdentifier(resName, "mipmap", context.getPackageName());
        Logger.debug(logTag,"imgId:"+resId);
        brokerIcon.setImageResource(resId == 0 ? R.mipmap.login_icon : resId);
        //更改券商，重置配置文件
        Set<String> addrList = new HashSet<>();

        //先读已保存的地址列表
        String serverAddrList = app.spUtils.getString("addr_list");
        // Entries are read as keys addr1 through addrN, where N is the number of "|" characters in
        // the string. Reading stops at the first missing key.
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(logTag,"serverAddrList="+serverAddrList);
            int addrCount = countOccurrences(serverAddrList,"|");
            for (int j=1;j<=addrCount;j++){
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr"+j, '=', ',');
                if (!TextUtils.isEmpty(serveraddr)) {
                    // Only entries that contain the broker's name and do not contain "股票" are
                    // kept. The part before the first "|" is stored.
                    if(serveraddr.contains(info.name)) {
                        if(!serveraddr.contains("股票")) {
                            Logger.debug(logTag,"serveraddr:"+serveraddr);
                            String addr = serveraddr.split("\\|")[0];
                            addrList.add(addr);
                        }
                    }
                } else break;
            }
        }

        //再从brokers.cfg配置文件中读取
        IniFile iniFile =new IniFile();
        // The bundled file is read with the same rules. The set removes duplicates between the two
        // sources but does not keep their order.
        iniFile.parse(iniFile.readText(context,"brokers.cfg"));
        String localAddrList = iniFile.getString("addr_list","add","");
        Logger.debug(logTag,"addrList="+localAddrList);
        int addrCount = countOccurrences(localAddrList,"|");
        for (int j = 1; j <= addrCount; j++) {
            String serveraddr = QuoteUtils.getKeyValue(localAddrList, "addr"+j, '=', ',');
            if (!TextUtils.isEmpty(serveraddr)) {
                if(serveraddr.contains(info.name)) {
                    if(!serveraddr.contains("股票")) {
                        Logger.debug(logTag,"localaddr:"+serveraddr);
                        String addr = serveraddr.split("\\|")[0];
                        addrList.add(addr);
                    }
                }
            } else break;
        }
        // The merged list is saved as addr_trade_qq, and the selection is filtered against it in
        // the same way as in initData.
        List<String> listAddr = new ArrayList<>();
        listAddr.addAll(addrList);
        for (String addr : listAddr) {
            Logger.debug(logTag, "Final addr--->"+addr);
        }
        app.spUtils.putList(listAddr, "addr_trade_qq");
        tradeAddresses = filterAddresses(listAddr, app.spUtils.getString("select_addr_trade_qq"));

        //重置配置文件
        app.resetConfigurationFile();
        // The config is fetched again after the reset so that loadTradeConfig reads the options of
        // the new broker.
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }
    /**
     * Counts occurrences of sub that do not overlap. Example: for "a|b|c" the searches find
     * positions 1 and 3 and then -1, so the result is 2. The value -2 marks the first pass, so the
     * search starts at index 0.
     */
    private int countOccurrences(String s, String sub) {
        int count=0, start=-2;
        while (start != -1) {
            if (start == -2) start = -1;
            start = s.indexOf(sub, start+1);
            if (start != -1) ++count;
        }
        return count;
    }

    //选择服务器，重连
    private void showErrorDialog(final String str) {
        // Does nothing while the server picker is open. A dialog already showing is cancelled, and
        // a new one whose OK button opens the picker takes its place.
        if (dialogShowing)
            return;
        try {
            if (dialogUtils != null) {
                if (dialogUtils.isShowing()) {
                    dialogUtils.cancel();
                    dialogUtils.dismiss();
                    dialogUtils = null;
                }
            }
            // Any exception while building or showing the dialog is only logged.
            dialogUtils = new DialogUtils(context, "提示", str, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialogUtils.dismiss();
                }
                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.debug(logTag+"--->DialogShow:" + e.toString());
        }
    }
    /**
     * Offers the saved server list and connects to the chosen entry alone. An empty or missing
     * list returns without opening anything, and dialogShowing stays false.
     */
    private void showAddressPicker() {
        final List<String> addrList = app.spUtils.getList("addr_trade_qq");
        String checkedAddr = app.mConnectAddress.qqAddress;
        if (addrList == null || addrList.size() < 1) {
            return;
        }
        List<String> uiList = new ArrayList<>();
        int selIndex = 0;
        for (int i = 0, l = addrList.size(); i < l; i++) {
            String uiItem = addrList.get(i);
            // Each row shows the second "|"-separated field of its entry. The entry equal to the
            // current connection address is marked and preselected.
            String alias = QuoteUtils.getField(uiItem, 2, '|');
            if (TextUtils.equals(uiItem, checkedAddr)) {
                alias += " (当前连接服务器)";
                selIndex = i;
            }
            uiList.add(alias);
        }
        // Blocks further error dialogs while the user chooses. connectTradeServer also clears this
        // flag.
        dialogShowing=true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        // The chosen entry is wrapped in a one-element list so that the connection tries only that
        // server.
        dialog.setItems(uiList, selIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String str, int index) {
                List<String> list = new ArrayList<>();
                list.add(addrList.get(index));
                Logger.debug("address==选择==>" + list.get(0));
                connectTradeServer(list);
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns a new one-element list holding the first address that contains servAddr. Otherwise
     * it returns addrList itself. Example: for ["h1|A", "h2|B"] and "h2" the result is ["h2|B"].
     * With an empty servAddr the input list comes back unchanged, even if it is null.
     */
    private List<String> filterAddresses(List<String> addrList, String servAddr) {
        List<String> filtered = new ArrayList<String>();
        if (!TextUtils.isEmpty(servAddr)) {
            for (String address : addrList) {
                if (address.contains(servAddr)) {
                    filtered.add(address);
                    break;
                }
            }
        }
        if (filtered.size() == 0) {
            return addrList;
        }
        return filtered;
    }

    /**
     * One parsed config entry. It holds the code sent to the server or tested by the UI, the label
     * shown in dialogs, and the extra value read from the other field.
     */
    private class AccountOption {
        public int code;
        public String label = "";
        public int extra;
    }

}
