/*
 * Drives the stock-trading login screen: it builds account-type, security-method and branch
 * choices from the broker's trade config, checks a local picture captcha, connects to the trade
 * server and sends the login request. Replies arrive through the shared handler in processMessage.
 * A connect success triggers the login request, and a login success leads either through notice
 * and risk dialogs or through a password change before finishLogin saves history and closes the
 * screen. A non-web risk link instead starts a questions → answers → paper request chain that ends
 * in RiskCheckActivity. The account, password, authType, accountType, authInput, protocolIndex and
 * tradeAddresses fields are written by the UI steps and read by these asynchronous replies.
 * getLayoutId assigns mobileApp and iniConfig, which initViews and initData then use, so it has to
 * run first.
 */
package com.sellalia.ui.xibuetf.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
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
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.QLLoginGpFragment;
import com.sellalia.login.ServerInfo;
import com.sellalia.login.IntPair;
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

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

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
 * 现货登录
 */
public class XiBuEtfQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled when the question list arrives (arg1 36), given answer labels when answers arrive
     * (arg1 37), then handed as a Serializable extra to RiskCheckActivity (arg1 39). It is cleared
     * before each question load, so a repeated evaluation does not pile up old entries.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    private static final String logTag = QLLoginGpFragment.class.getSimpleName();
    /**
     * Taken from riskUrl when that link is not a web address. The same value is passed to the
     * question, answer and paper requests and goes to RiskCheckActivity under the "protical_index"
     * key.
     */
    private String protocolIndex;
    /**
     * Holds the security code typed at connect time, or the new password entered in modfiyPwd. It
     * is copied into basicInfo.authCode once the login (arg1 1) or the password change (arg1 25)
     * succeeds.
     */
    private String authInput;
    /**
     * Attached to the account field in initViews. The clear button shows only while the field has
     * text, and tapping it (tv_clear in onClick) empties the field, which hides the button again.
     */
    TextWatcher afterTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

    };
    private TextView clearButton;
    /**
     * Only wired to the broker row by checkBrokerSelect, and only when the broker is user-chosen
     * and either none is set or no trade login is active. The chosen broker comes back through the
     * EventBus onEvent subscriber.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };
    private ImageView brokerIcon;

    @Override
    public int getLayoutId() {
        // Runs for its side effects as well as the layout id: later setup reads mobileApp and
        // iniConfig, which are assigned here.
        mobileApp = app;
        iniConfig = app.getMIniFile();
        // With SMS checking on and no phone number stored yet, phone verification opens first
        // under request code 1. If it returns RESULT_CANCELED (0), onActivityResult closes the
        // host activity, so the login form is left only after a phone is verified.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(mobileApp.spUtils.getString( "phone"))) {//开启短信验证且判断校验电话号码
            Intent checkPhoneIntent = new Intent(getActivity(), AuthCodeActivity.class);
            checkPhoneIntent.putExtra("from_which_page", 10);
            startActivityForResult(checkPhoneIntent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // msg.what separates a normal server reply (100), connection failures (205, 107) and a
        // login error text (102). Within 100, msg.arg1 tells which request the reply belongs to.
        switch (msg.what) {
            case 100:// 连接交易服 SUCCESS
                if (msg.arg1 == 0) {
                    //尝试登录
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    authInput = authCodeEdit.getText().toString().trim();
                    requestLogin(account,password,accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    dismissLoading();

                    // Records the exact settings and secret used for this successful login in the
                    // shared account info before any dialog can move the user on.
                    mobileApp.gpAccountInfo.basicInfo.authType = authType;
                    mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authInput;

                    // Writes an empty string under "ACCOUNT" plus the account text in the shared
                    // preferences.
                    mobileApp.spUtils.putString("ACCOUNT" + (account), "");

                    //是否显示风险信息
                    if (app.gpSdxEnable) {
                        final String riskText = app.gpAccountInfo.basicInfo.noticeText;
                        if (!TextUtils.isEmpty(riskText)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", riskText);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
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
                    // Reached after the forced password change sent from modfiyPwd. The new value
                    // in authInput becomes the stored auth code, and the login is completed
                    // without a new server login.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.basicInfo.authCode = authInput;
                    mobileApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {//取题信息
                    Logger.info(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 questionResultTable = (RecordTable2) msg.obj;
                    questions.clear();
                    // The row reads take no row argument, so getTailInt(i) is called for each row
                    // before its two fields are read.
                    int rowCount = questionResultTable.size();
                    for (int i = 0; i < rowCount; i++) {
                        questionResultTable.getTailInt(i);
                        int question_index = questionResultTable.getInt(682);
                        String question_title = questionResultTable.getString(685);
                        ServerInfo item = new ServerInfo();
                        item.code = question_index;
                        // sortOrder is 1-based and prefixed to the title: row 0 titled "Q" becomes
                        // "1、Q".
                        item.sortOrder = (i+1);
                        item.title = item.sortOrder+"、"+question_title;
                        questions.add(item);
                    }
                    // The next step is only requested once all questions are stored, because
                    // answers are attached to them by code.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Logger.info(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 answerTable = (RecordTable2) msg.obj;
                    int rowCount = answerTable.size();
                    for (int i = 0; i < rowCount; i++) {
                        answerTable.getTailInt(i);
                        String answer_title = answerTable.getString(687);
                        int anwser_index = answerTable.getInt(682);
                        // An answer is linked to the question whose code equals the answer's value
                        // in the same field id used for question codes. Answers with no matching
                        // question are dropped.
                        ServerInfo target = ServerInfo.findByCode(anwser_index, questions);
                        if (target != null) target.labels.add(answer_title);
                    }
                    // The paper request follows the answers, and its reply (arg1 39) opens the
                    // evaluation screen.
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Logger.info(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 paperTable = (RecordTable2) msg.obj;
                    String paper_title = paperTable.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();                     //数据存放在bundle中
                        bundle.putString("paper_title", paper_title);
                        bundle.putString("protical_index", protocolIndex);
                        // from_where 2 tells RiskCheckActivity which screen opened it. The paper
                        // title and protocolIndex go along with the question list.
                        bundle.putInt("from_where", 2);//用于标记是由哪个界面跳转的
                        // The list is an ArrayList, so the cast to Serializable holds. Any failure
                        // while building or starting the intent is printed and the screen stays as
                        // it is.
                        bundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 205:
                dismissLoading();
                // The dialog only appears when the device has a network, because the server could
                // not be reached; with no network only a toast is shown.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                // A new captcha is drawn after every failure, so a retry needs the new code.
                refreshAuthCode();
                break;
            case 107:
                dismissLoading();
                // arg1 1 means the server could not be reached and offers the server chooser. Any
                // other arg1 only toasts the server's text, if there is one.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102:
                // Only String payloads are examined. The captcha is refreshed at the end unless
                // one of the early returns below is taken.
                if (msg.obj instanceof String) {
                    final String errorMsg = (String) msg.obj;
                    //账户已做过机器绑定时，改用认证方式1重新登录
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        requestLogin(account,password,accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text opens the server chooser and returns before the
                    // captcha refresh.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog != null && errorDialog.isShowing()) {

                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows the risk text from the login reply and routes its button value according to riskMode;
     * with no risk text the login simply continues. Button values: 0 cancels, 1 or 2 continue the
     * login, 3 or 4 open the risk evaluation.
     */
    private void showRiskDialog() {
        final String riskText = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskText)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskText);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.dialogButton);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskMode = app.gpAccountInfo.basicInfo.riskMode;
            //选项0取消，1、2继续登录，3、4进入风险测评
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    // With no mode or mode "0", every button except "0" continues. The later mode
                    // checks then match nothing, so no second action follows.
                    if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) return;
                        proceedLogin();
                    }
                    if ("1".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) return;
                        if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            proceedLogin();
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            // A link starting with http is opened in a viewer through ACTION_VIEW.
                            // Any other link is read as a protocol entry and starts the question
                            // request chain; in both cases the login is not finished here.
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma-separated
                                    // part: "x,5y" gives "5". A non-web riskUrl therefore needs a
                                    // comma followed by at least one character.
                                    protocolIndex = (url.split(","))[1].substring(0, 1);
                                    Logger.warn(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // riskFlag "1" means the server expects the user's choice to be sent back, and
                    // that is done in mode "2" only.
                    String riskFlag = app.gpAccountInfo.basicInfo.riskFlag;
                    if ("2".equals(riskMode)) {
                        // In mode "2", cancel still sends the answer when riskFlag is "1", but it
                        // does not log in.
                        if ("0".equals(buttonItem.value)) {
                            if ("1".equals(riskFlag)) {//风险提醒
                                sendRiskAnswer(buttonItem.value);
                            }
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(riskFlag)) {//风险提醒,先回复再登录
                                // The answer is sent before continuing, so the server gets the
                                // choice ahead of the state change made in finishLogin.
                                sendRiskAnswer(buttonItem.value);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {//评测查询
                            // Same link handling as in mode "1": open a web link, or parse
                            // protocolIndex and request the questions.
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = (url.split(","))[1].substring(0, 1);
                                    Logger.warn(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    private void proceedLogin() {
        // When the server demands a password change, the login is not completed here. It completes
        // on the arg1 25 reply once the change succeeds.
        if ("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            finishLogin();
        }
    }

    //自定义修改密码
    private void showModifyPwdDialog() {
        // The dialog's confirm callback hands this inflated view to modfiyPwd, which reads its
        // three fields.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());
        choiceDialog.setTitle("修改口令");
        choiceDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                modfiyPwd(view);
            }
        });
        choiceDialog.show();
    }

    /**
     * The checks run in order: old, new and confirmation must each be non-empty after trimming,
     * then new and confirmation must match. The first failure shows a toast and nothing is sent.
     */
    public void modfiyPwd(View v) {
        EditText et_pwd = (EditText) v.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) v.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) v.findViewById(R.id.et_confirmPwd);

        String oldPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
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
        // The new value is kept so the arg1 25 success handler can store it as the auth code. Kind
        // 4 is passed as the request kind.
        authInput = newPwd;
        sendModifyPassword(oldPwd, newPwd, 4);
    }

    //风险信息回复
    private void sendRiskAnswer(String riskValue) {
        // The trade connection's handler is set to this fragment before every request, so the
        // reply reaches processMessage here.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        // The request carries the account id and the stored trade password, and the chosen button
        // value goes in the market field.
        fs.code = app.gpAccountInfo.basicInfo.accountId;
        fs.name = app.gpAccountInfo.basicInfo.tradePassword;
        fs.market = riskValue;
        app.mTradegpNet.sendConfirmation(fs);
    }

    //请求考试题目
    private void requestQuestions(String index) {
        // Starts the evaluation chain. The reply arrives as arg1 36, which stores the questions
        // and calls requestAnswers with the same index.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = app.gpAccountInfo.basicInfo.accountId;
        fs.name = app.gpAccountInfo.basicInfo.tradePassword;
        fs.value = index;
        app.mTradegpNet.queryQuestions(fs);
    }

    //请求考试答案
    private void requestAnswers(String index) {
        // Sent from the arg1 36 branch after the questions are stored. Its reply, arg1 37,
        // attaches the answer labels.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = app.gpAccountInfo.basicInfo.accountId;
        fs.name = app.gpAccountInfo.basicInfo.tradePassword;
        fs.value = index;
        app.mTradegpNet.queryAnswers(fs);
    }

    //请求考试试卷
    private void requestPaper(String index) {
        // Last request of the chain. Its reply, arg1 39, opens RiskCheckActivity with the
        // collected questions.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = app.gpAccountInfo.basicInfo.accountId;
        fs.name = app.gpAccountInfo.basicInfo.tradePassword;
        fs.value = index;
        app.mTradegpNet.queryPaper(fs);
    }

    //modify请求
    private void sendModifyPassword(String oldPwd, String confirmPwd, final int msgId) {
        mobileApp.mTradegpNet.setHandler(handler);
        ParamItem fs = new ParamItem();
        fs.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fs.name = oldPwd;
        fs.value = confirmPwd;
        fs.kind = msgId;
        mobileApp.mTradegpNet.changePassword(fs);
    }

    @Override
    public void initViews() {
        // The embedded title bar is hidden, but titleText is still bound below and given text in
        // initData.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);//隐藏标题栏
        // authSwitch 1 makes the captcha row visible in initData and makes checkAuthCode require
        // the code.
        authSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        qsNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);

        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        timeText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);

        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);

        yybArrowIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);

        // Preference storage used with gson by AccountStore for the saved account records.
        accountStore = SpUtils.getInstance(getActivity());
        // COUNTGP is the highest account-record slot used so far, which saveAccountList scans and
        // extends.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt( "GPACCOUNTVELUE");

        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        // Wired here so that the prefilled account set in initData already shows the clear button.
        accountEdit.addTextChangedListener(afterTextWatcher);
        setListeners();
    }

    /**
     * 0 selects the local picture captcha, 4 sends the typed code with the login, and every other
     * value sends an empty code. It is set by refreshAuthType, the security-method chooser and the
     * machine-binding retry.
     */
    private int authType;
    /**
     * The digits drawn in the current captcha image, which checkAuthCode compares with the input.
     */
    private String authCode;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private EditText authCodeEdit;
    private ImageView userIcon;
    private Button checkButton;
    private RelativeLayout yybCodeLayout;
    private ImageView yybArrowIcon;
    private TextView yybText;
    private Spinner yybSpinner;
    private LinearLayout timeLayout;
    private TextView timeText;
    private Button loginButton;
    /**
     * A code from the trade config. 7 labels the field as a customer number; any other code labels
     * it as a fund account.
     */
    private int accountType;
    private EditText passwordEdit;
    private EditText accountEdit;
    private TextView qsNameText;
    private TextView backText;
    private TextView titleText;
    private QlMobileApp mobileApp;

    /**
     * All of these views route to this fragment's onClick. checkBrokerSelect attaches the
     * account-type icon again and may add the broker row.
     */
    protected void setListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybCodeLayout.setOnClickListener(this);
        yybArrowIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // This may call updateBrokerInfo, which already loads the trade config; the call below
        // then loads it again from the current config.
        checkBrokerSelect();//检查是否已选择券商
        loadTradeConfig();

        titleText.setText(R.string.ql_gp_trade_login);

        // Prefills the last successful account (saved by finishLogin) and puts the cursor after
        // its trimmed length.
        String lastAccount = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(lastAccount)) {
            accountEdit.setText(lastAccount);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (authSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved session-time choice wins and is copied into the shared value. Otherwise the
        // shared value's current text is shown.
        String ProgressTime = mobileApp.spUtils.getString( "ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(ProgressTime)) {
            timeText.setText(ProgressTime + "分钟");
            mobileApp.ProgressTimeGP = ProgressTime;
        } else {
            timeText.setText(mobileApp.ProgressTimeGP + "分钟");
        }

        // Loads the broker's address list saved by updateBrokerInfo, then narrows it to the user's
        // saved server choice if one matches.
        tradeAddresses = mobileApp.spUtils.getList( "addr_trade_gp");

        tradeAddresses = filterAddresses(tradeAddresses,mobileApp.spUtils.getString( "select_addr_trade_gp"));
    }

    /**
     * Applies the saved or first security method to the code field. With an empty method list,
     * nothing changes and authType keeps its value.
     */
    private void refreshAuthType() {
        if (authTypes.size() > 0) {
            // -1 means no method was saved, so the first configured method is used.
            int lastAuthTypeCode = mobileApp.spUtils.getInt( "auth_code_gp", -1);
            if (lastAuthTypeCode == -1) {
                lastAuthTypeCode = authTypes.get(0).code;
            }
            // With several methods the chooser button stays visible and is labelled with the
            // matching name. A saved code that is no longer configured leaves the label unchanged.
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    AccountOption authType = authTypes.get(i);
                    if (authType.code == lastAuthTypeCode) {
                        checkButton.setText(authType.name);
                        break;
                    }
                }
                // Code 0 is the picture captcha: plain digits with the image shown. Other codes
                // use a masked numeric field that is emptied.
                if (lastAuthTypeCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                // With a single method, the chooser button is hidden for the captcha and shown
                // with its name otherwise.
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).name);
                }
            }
            // The saved code is applied even in the single-method branch, so a code stored earlier
            // takes priority over the only configured entry.
            authType = lastAuthTypeCode;
        }
    }

    /**
     * Loaded lazily from the app. updateBrokerInfo replaces it after the configuration files are
     * reset.
     */
    private IniFile tradeCfg = null;
    /**
     * Reads account types and security methods from the [login] section, split on '|' and then on
     * ','. Account entries take name, code and flag from fields 1, 2 and 3, while method entries
     * take the flag from field 2 and the code from field 3.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) tradeCfg = mobileApp.getTradeCfg();
        String strAccountType = tradeCfg.getString("login", "账号类型", "");
        String strAuthType = tradeCfg.getString( "login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getString( "base", "ver", "");
        // split always returns at least one element, so even an empty setting yields one option,
        // with an empty name, at index 0.
        String[] strArrAccount = strAccountType.split("\\|");
        accountTypes.clear();
        if (strArrAccount.length > 0) {
            for (int i = 0; i < strArrAccount.length; i++) {
                AccountOption accountOption = new AccountOption();
                accountOption.name = QuoteUtils.getField(strArrAccount[i], 1, ',');
                accountOption.code = QuoteUtils.getIntField(strArrAccount[i], 2, ',');
                accountOption.flag = QuoteUtils.getIntField(strArrAccount[i], 3, ',');
                accountTypes.put(i, accountOption);
            }
        }

        // The account type saved by the chooser is restored; -1 falls back to the first configured
        // code.
        int lastType = mobileApp.spUtils.getInt( "account_type_gp", -1);
        if (lastType == -1) {
            lastType = accountTypes.get(0).code;
        }
        if (lastType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = lastType;

        String authTag[] = strAuthType.split("\\|");
        authTypes.clear();
        if (strArrAccount.length > 0) {
            for (int i = 0; i < authTag.length; i++) {
                AccountOption authItem = new AccountOption();// 认证类型
                authItem.name = QuoteUtils.getField(authTag[i], 1, ',');
                authItem.code = QuoteUtils.getIntField(authTag[i], 3, ',');
                authItem.flag = QuoteUtils.getIntField(authTag[i], 2, ',');
                authTypes.put(i, authItem);
            }
        }

        // Both of these depend on the option lists and config just loaded, so they must come after
        // them.
        refreshAuthType();
        initBranchSpinner();
    }

    /**
     * The address list that a login click connects to. It is filled in initData and by
     * updateBrokerInfo, and it may be narrowed by filterAddresses to one saved choice.
     */
    private List<String> tradeAddresses;
    /**
     * Shows the branch chooser only when the broker config says "yes". Branch entries come from
     * keys dep1 to depN of the trade_zhongtai section, where DepAccount gives N.
     */
    private void initBranchSpinner() {
        if (tradeCfg == null) tradeCfg = mobileApp.getTradeCfg();
        String strYybSites = tradeCfg.getString( "login", "是否需要设置营业部", "no");
        if (TextUtils.equals(strYybSites, "yes")) {
            this.yybType = 1;
        } else {
            this.yybType = -1;
        }

        if (this.yybType == 1) {
            yybCodeLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = mobileApp.getTradZtMIniFile();
            int DepAccount = zhongtaiIni.getInt( "trade_zhongtai", "DepAccount", 0);
            List<String> yybList = new ArrayList<>();
            // For DepAccount 3, keys dep1, dep2 and dep3 are read. Empty entries are skipped, so
            // the spinner can hold fewer rows than the count.
            for (int i = 0; i < DepAccount; i++) {
                int j = i + 1;
                String strSite = "dep" + j;
                String strSiteOption = zhongtaiIni.getString( "trade_zhongtai", strSite, "");
                if (strSiteOption.length() > 0) {
                    String strCompanyName = QuoteUtils.getField(strSiteOption, 1, ',');
                    int strSitCode = QuoteUtils.getIntField(strSiteOption, 3, ',');
                    // Each row is kept as "name,code", taking the name from field 1 and the code
                    // from field 3. The adapter shows the name, and the selection listener takes
                    // the code.
                    yybList.add(strCompanyName + "," + strSitCode);
                }
            }
            yybEntries = yybList.toArray(new String[0]);
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    yybCurrent = yybEntries[position];
                    yybIndex = position;
                    // The selected code goes to the shared yybCode, which sendLoginRequest sends
                    // as fundAccount.
                    mobileApp.yybCode = yybCurrent.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the branch position saved by saveBusinessCode after the last successful
            // login.
            yybSpinner.setSelection(loadBusinessCode());
        } else {
            yybCodeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        // Login runs in this order: required fields, captcha, then device-permission handling.
        // Each failure stops with a toast or message and no connection is made.
        if (vid == R.id.btn_login_trade) {//登录按钮
            // 获取输入框中的文字并消除空格
            account = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            // 检查用户输入的合法性，不合法报错
            if (TextUtils.isEmpty(account) ) {
                showToast("输入账户不能为空！");
                return;
            } else if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            //需要先检测是否有 READ_PHONE_STATE 权限，没有则申请
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(logTag, "READ_PHONE_STATE Permission Denied");
                // Request code 122 is handled in onRequestPermissionsResult, which connects
                // whether or not permission is granted.
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.debug(logTag, "READ_PHONE_STATE Permission 已授权");
                // Device identifiers are read before connecting because sendLoginRequest copies
                // them into the login message.
                mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(tradeAddresses);//连接交易
            }
        } else if (vid == R.id.layout_logingp_on) {

            // The minutes picked are shown, saved under "ProgressTimeGP_progress" and put in the
            // shared ProgressTimeGP, and initData restores them next time.
            timePopup = new LoginSeekBarPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String value) {
                        timeText.setText(value + "分钟");
                        mobileApp.spUtils.putString( "ProgressTimeGP_progress", value);
                        mobileApp.ProgressTimeGP = value;
                    }
                });

            }
        } else if (vid == R.id.iv_yyb2) {
            this.yybSpinner.performClick();
        } else if (vid == R.id.iv_user) {
            // Code 14 marks this screen as the caller. A returned result code of 577 fills the
            // account field in onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);//14表示来自股票登录页面
            startActivityForResult(intent, 2);
        } else if (vid == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (vid == R.id.iv_accType) {
            // The chooser only opens when there is a real choice, meaning more than one option.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (vid == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypeDialog(authTypes);
        } else if (vid == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Preselects the entry whose code equals the current accountType, defaulting to 0. A choice is
     * saved under "account_type_gp", which loadTradeConfig restores, and the field label is
     * updated.
     */
    private void showAccountTypeDialog(SparseArray<AccountOption> items) {
        String[] nameItems = new String[items.size()];
        int currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            AccountOption item = items.get(i);
            if (item.code == accountType) {
                currentIndex = i;
            }
            nameItems[i] = item.name;
        }
        final MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());
        choiceDialog.setItems(nameItems, currentIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                mobileApp.spUtils.putInt( "account_type_gp", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        choiceDialog.show();
    }

    /**
     * Same pattern for security methods. A choice is saved under "auth_code_gp", which
     * refreshAuthType restores, and the code field is switched to match.
     */
    private void showAuthTypeDialog(SparseArray<AccountOption> items) {
        String[] nameItems = new String[items.size()];
        int currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            AccountOption item = items.get(i);
            if (item.code == authType) {
                currentIndex = i;
            }
            nameItems[i] = item.name;
        }
        final MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());
        choiceDialog.setItems(nameItems, currentIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                mobileApp.spUtils.putInt( "auth_code_gp", items.get(position).code);

                authType = items.get(position).code;
                // Switching to the picture captcha draws a new code at once, because the image may
                // be stale or hidden.
                if (items.get(position).code == 0) {//图形验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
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
     * 连接交易服务器
     *
     * @param addresses 地址
     */
    private void connectTrade(List<String> addresses) {
        // A new attempt allows the failure dialog again; showErrorDialog does nothing while this
        // flag is set.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        // Builds the trade connection from the given addresses. A null connection afterwards means
        // there was nothing to connect to, and the attempt ends.
        mobileApp.initGpTradeNet(addresses);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        // The handler is set before connecting, so the connection result reaches processMessage.
        // Case 100 with arg1 0 then sends the login.
        mobileApp.mTradegpNet.setHandler(handler);
        Logger.debug(logTag, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());
        // An existing open connection is reused through connectTrade. Otherwise connectDefault
        // opens a new one.
        if (!mobileApp.mTradegpNet.isNetConnected()) {
            mobileApp.mTradegpNet.connectDefault();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * The parameters hide the fields with the same names. Both resolver outcomes send the login,
     * using DeviceUtils.getDeviceId() when resolving fails.
     */
    public void requestLogin(final String account,final String password, final int accountType) {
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

    private void sendLoginRequest(String account, String password,
                                         int accountType, String deviceId) {
        mobileApp.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        // The phone number is the one stored after the SMS check opened from getLayoutId.
        loginRequest.phone = mobileApp.spUtils.getString( "phone");
        loginRequest.password = password;

        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getMacAddress(getActivity());
        loginRequest.imei = mobileApp.IMEI;
        loginRequest.imsi = mobileApp.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        // Carries the branch code chosen in the spinner.
        loginRequest.fundAccount = mobileApp.yybCode;
        // The device model and OS release are joined with a comma.
        loginRequest.deviceModel = android.os.Build.MODEL+","+android.os.Build.VERSION.RELEASE;

        // Only method 4 sends the typed code. The picture captcha (0) is checked locally in
        // checkAuthCode, so it sends an empty code like every other method.
        if(authType == 4){
            loginRequest.authType = authType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        }else{
            loginRequest.authType = authType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = mobileApp.fileVersion;

        mobileApp.mTradegpNet.sendLoginRequest(loginRequest);

        // The whole request, including the password field, is kept as JSON in the shared
        // gpLoginInfo after sending.
        mobileApp.gpLoginInfo = new Gson().toJson(loginRequest);
    }


    //登录成功后保存信息并退出
    private void finishLogin() {
        // The trade heartbeat starts on its own thread and is skipped when the app or the
        // connection is gone.
        mobileApp.isGpLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();//启动交易心跳
                }
            }
        }).start();
        // Saves the last account for the next prefill, updates the account history and notifies
        // subscribers with IntPair(2) before closing the host activity.
        mobileApp.spUtils.putString( "account_gp", account);
        saveAccountList();
        EventBus.getDefault().post(new IntPair(2));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }


    /**
     * Keeps one history record per account name: the first matching slot is removed, then a new
     * record is appended. For example, with COUNTGP 3 and the account in slot 2, slot 2 is
     * removed, the record goes to slot 4 and the count becomes 4.
     */
    private void saveAccountList() {
        // 避免已经有了就存在了多个相同对象，这里加了此方法，历史登录的数据中如果有账号相同的则删除
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (null != AccountStore.load(gson, accountStore, "GP_Account" + i) && TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, this.account)) {
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        saveAccountRecord();
        // The raised count is stored so initViews can restore it on the next visit.
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * 保存这条登录信息到已登录列表
     */
    private void saveAccountRecord() {
        // The count rises before saving, so each record gets a new, higher slot number.
        mobileApp.COUNTGP = mobileApp.COUNTGP + 1;
        GroupInfo accountRecord = new GroupInfo();
        String account = this.account;
        String password = this.password;
        accountRecord.name = account;
        accountRecord.code = "";

        // One item per shareholder name from the login reply. The record holds the account name,
        // an empty code and these items, and no password.
        for (AccountInfo.Shareholder shareholder : mobileApp.gpAccountInfo.shareholders) {
            String branch = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = branch;
            accountRecord.items.add(item);
        }
        AccountStore.save(accountRecord, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    public SpUtils accountStore;
    public Gson gson = new Gson();

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // The time uses the device's default time zone, in the "yyyy-MM-dd HH:mm:ss" pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        Logger.info("当前时间：" + date);
        mobileApp.spUtils.putString( "login_time_gp", "" + date);// date

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Activity activity = getActivity();
        // The switch is on resultCode. 0 only closes the host when it answers the phone check
        // (request 1), 577 copies the returned account, and other codes are ignored.
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    activity.finish();
                }
                break;
            case 577:
                accountEdit.setText(intent.getStringExtra("account_gp_zjzh"));
                break;
            default:
        }
    }


    //营业部索引
    private String yybCurrent = "";
    /**
     * The spinner position saved by saveBusinessCode. It stays -1 until a selection event fires.
     */
    private int yybIndex = -1;
    private int authSwitch = -1;
    private int yybType = -1;
    /**
     * Makes the digits and image for the local picture captcha used by refreshAuthCode.
     */
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Only saved when the branch chooser is enabled, so the index restored by loadBusinessCode
     * always comes from a branch screen.
     */
    private void saveBusinessCode() {
        if (yybType == 1) {
            mobileApp.spUtils.putInt( "Busines_Code", yybIndex);
        }
    }

    private int loadBusinessCode() {
        // The int turned into text is never empty, so the value getInt returns for "Busines_Code"
        // is what comes back.
        return (!TextUtils.isEmpty(mobileApp.spUtils.getInt( "Busines_Code") + "")) ?
                mobileApp.spUtils.getInt( "Busines_Code") : 0;
    }


    private TextView accountTypeText;
    /**
     * Static, so it is shared by all instances and replaced whenever initBranchSpinner rebuilds
     * the list.
     */
    private static String[] yybEntries = null;

    /**
     * One option from the trade config: code is what is saved and sent, name is shown, and flag is
     * read from the config.
     */
    private class AccountOption {
        public int code;
        public String name = "";
        public int flag;
    }

    /**
     * Lists the branch rows; getItem and getItemId both return the position. Row views are reused
     * through a holder stored as the view tag.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (yybEntries == null) ? 0 : yybEntries.length;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        public final class YybItemHolder {
            public TextView textView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            YybItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybItemHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybItemHolder) convertView.getTag();
            }

            // Shows only the name part before the first comma of the "name,code" row.
            String[] strYybCode = yybEntries[position].split(",");
            holder.textView.setText("" + strYybCode[0]);
            return convertView;
        }
    }


    private String account;
    private String password;
    private YybAdapter yybAdapter = null;
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authTypes = new SparseArray<>();
    protected IniFile zhongtaiIni;
    LoginSeekBarPopup timePopup;

    private void refreshAuthCode() {
        // A new 4-digit code is drawn on every failure, on image taps and on switching to the
        // captcha method. checkAuthCode compares the input against it.
        authCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(authCode));
        // Builds a second image for the same code and recycles its bitmap; the drawable set above
        // is a separate object.
        captchaGenerator.createCaptcha(authCode).getBitmap().recycle();
        // Debug builds prefill the code when the captcha method is active. Release builds always
        // empty the field, which also clears any security code typed there.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Only the picture captcha (authType 0) is checked, and only when authSwitch is 1. Every other
     * case passes.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();
        if (authSwitch == 1) {
            if (code.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            // The comparison is exact on the trimmed text. A wrong entry draws a new code, so the
            // user cannot retry against the old one.
            if (!authCode.equals(code)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 122:
                // A denial does not block the login: fixed placeholder strings are sent instead of
                // the device identifiers.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(tradeAddresses);//连接交易
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddresses);//连接交易
                }
                break;
        }
    }

    /**
     * Only applies when the config's broker code is 0, meaning the user picks the broker. A
     * non-zero stored broker code is restored through updateBrokerInfo; otherwise a prompt is
     * shown.
     */
    public void checkBrokerSelect() {
        IniFile mIniFile = iniConfig;
        int curqs = mIniFile.getInt("login", "qsdm", -1);//券商代码
        if (curqs != 0) {
            return;
        }
        if (mobileApp.spUtils.getInt( "brokers_code") != 0) {
            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt( "brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString( "brokers_name");
            updateBrokerInfo(mobileApp.mBrokersInfo);
        } else {
            qsNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row only becomes tappable while no broker is set or no trade login is active.
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    //监听选择券商的结果
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean target) {
        PairBean broker = target.getInfo();
        if (broker == null) return;
        updateBrokerInfo(broker);
        mobileApp.spUtils.putInt("brokers_code", broker.code);
        mobileApp.spUtils.putString("brokers_name", broker.name);
    }

    private void updateBrokerInfo(PairBean info) {
        qsNameText.setText(info.name);
        mobileApp.mBrokersInfo = info;
        // The icon is looked up by name as a mipmap. An id of 0 means no such resource, and the
        // default login icon is used.
        String path = "appicon_" + info.code;
        //返回值是图片资源的ID
        int imgId = getResources().getIdentifier(path, "mipmap", context.getPackageName());
        Logger.debug(logTag, "imgId:" + imgId);
        if (imgId == 0) imgId = R.mipmap.login_icon;
        brokerIcon.setImageResource(imgId);

        // Addresses are gathered from the downloaded list and from the bundled brokers.cfg. The
        // set keeps each address once but does not keep their order.
        Set<String> serveraddrs = new HashSet<>();
        String serverAddrList = mobileApp.spUtils.getString( "addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(logTag, "serverAddrList=" + serverAddrList);
            // The count of '|' characters sets how many keys addr1, addr2 and so on are tried. The
            // loop stops at the first key with no value.
            int num = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= num; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) break;
                // An entry is kept when it mentions the broker's name and is not an options
                // server. Only the part before its first '|' is stored.
                if (serveraddr.contains(info.name) && !serveraddr.contains("期权")) {
                    Logger.debug(logTag, "serveraddr:" + serveraddr);
                    serveraddrs.add(serveraddr.split("\\|")[0]);
                }
            }
        }

        IniFile brokerCfg = new IniFile();
        String brokerCfgPath = brokerCfg.readText(context, "brokers.cfg");
        brokerCfg.parse(brokerCfgPath);
        String addrList = brokerCfg.getString("addr_list", "add", "");
        Logger.debug(logTag, "addrList=" + addrList);
        int num = countSubstring(addrList, "|");
        for (int i = 1; i <= num; i++) {
            String serveraddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serveraddr)) break;
            if (serveraddr.contains(info.name) && !serveraddr.contains("期权")) {
                Logger.debug(logTag, "localaddr:" + serveraddr);
                serveraddrs.add(serveraddr.split("\\|")[0]);
            }
        }

        List<String> addresses = new ArrayList<>();
        addresses.addAll(serveraddrs);
        for (String item : addresses) {
            Logger.debug(logTag, "Final addr--->" + item);
        }
        // The unfiltered list is saved for showServerDialog. The working list is narrowed to the
        // saved server choice when one matches.
        mobileApp.spUtils.putList(addresses, "addr_trade_gp");
        tradeAddresses = filterAddresses(addresses, mobileApp.spUtils.getString("select_addr_trade_gp"));

        //重新初始化配置文件
        Logger.debug(logTag, "读取配置文件:" + "trade_server" + info.code + ".ini");
        // The configuration files are reset and reread for the new broker, and the account types,
        // methods and branch list are rebuilt from them.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        //加载券商配置
        loadTradeConfig();
    }

    //子串出现的次数
    private int countSubstring(String str, String substr) {
        int count = 0;
        int fromIndex = -2;
        while (fromIndex != -1) {
            if (fromIndex == -2) fromIndex = -1;
            fromIndex += 1;
            fromIndex = str.indexOf(substr, fromIndex);
            if (fromIndex != -1) {
                count++;
            }
        }
        return count;
    }


    //连接失败提示
    private boolean dialogShowing;
    private DialogUtils errorDialog;

    /**
     * Any dialog still shown is replaced. OK opens the server chooser, cancel only closes it, and
     * any exception is logged instead of thrown.
     */
    private void showErrorDialog(String content) {
        if (dialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", content, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerDialog();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.info(logTag + "--->DialogShow:" + e.toString());
        }

    }

    private void showServerDialog() {
        // Uses the full saved list, not the filtered one, so every known server can be picked.
        // With no saved addresses nothing is shown.
        final List<String> addresses = mobileApp.spUtils.getList("addr_trade_gp");
        final String curStr = mobileApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> servers = new ArrayList<>();
        int index = 0;
        int current = 0;
        for (String item : addresses) {
            // Each entry is shown by its second '|' field. The entry equal to the current
            // connection address is marked and preselected.
            String server = QuoteUtils.getField(item, 2, '|');
            if (TextUtils.equals(item, curStr)) {
                server += " (当前连接服务器)";
                current = index;
            }
            servers.add(server);
            index++;
        }

        dialogShowing = true;
        final SingleChoiceDialog serverDialog = new SingleChoiceDialog(this.context);
        serverDialog.setTitle("选择交易服务器");
        serverDialog.setItems(servers, current, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int position) {
                List<String> selected = new ArrayList<String>();
                // Confirming reconnects using only the picked address, passed as a one-item list.
                selected.add(addresses.get(position));
                Logger.debug("address==选择==>" + selected.get(0));
                connectTrade(selected);
                dialogShowing = false;
            }
        });
        serverDialog.show();
    }

    /**
     * Returns just the first entry containing the saved selection, or the original list when the
     * selection is empty or nothing matches. For example, ["A|x","B|y"] with "B" gives ["B|y"],
     * and with "Z" it gives both entries.
     */
    private List<String> filterAddresses(List<String> list,String selectAddrList){
        List<String> temp = new ArrayList<>();
        if(!TextUtils.isEmpty(selectAddrList)){
            for (String address:list){
                if(address.contains(selectAddrList)){
                    temp.add(address);
                    break;
                }
            }
        }
        if(temp.size() == 0){
            return list;
        }

        return temp;
    }
}
