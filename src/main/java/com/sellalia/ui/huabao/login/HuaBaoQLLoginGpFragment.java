/*
 * Runs the stock-trading login screen. It reads account types, security modes and an optional
 * branch list from the trade configuration, checks the input and a locally drawn captcha, then
 * connects to a trade server and sends a login request. Server replies come back as Messages to
 * processMessage, which moves the flow on: a connect result starts the login, and a login success
 * passes through optional hint and risk dialogs to either a password change or finishLogin. The
 * risk path fetches questions, answers and a paper in turn, then opens a risk check screen. Broker
 * choice, server addresses and saved account records are kept in SpUtils preferences, while the
 * shared app object holds the trade connection and account info that these steps read and write.
 */
package com.sellalia.ui.huabao.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HuaBaoQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String logTag = HuaBaoQLLoginGpFragment.class.getSimpleName();

    private ImageView ivQsIcon;
    private TextView tvBack;
    private TextView tvTitle;
    private TextView tvQs;
    private EditText etUser;
    private EditText etPwd;
    private TextView tvAccountType;
    private Button btnLogin;
    private LinearLayout layoutMinute;
    private TextView tvMinute;
    private Spinner spinnerYyb;
    private TextView tvYyb;
    private RelativeLayout rlYybCode;
    private ImageView ivYybArrow;
    private ImageView ivUser;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private Button btCheck;
    private RelativeLayout rlLoginAuthCode;
    private TextView tvClear;

    /**
     * Serializes the per-account GroupInfo records that saveAccountInfo and addAccountRecord store
     * in accountStore.
     */
    public Gson gson = new Gson();
    LoginSeekBarPopup popupMinute;
    private QlMobileApp mobileApp;
    /**
     * Static, so the branch list built by initBranchSpinner is shared by every instance of this
     * fragment. Each entry has the form "name,code", and YybAdapter and the spinner listener split
     * it on the comma.
     */
    private static String[] depNames;
    protected IniFile zhongtaiIni;
    private YybAdapter yybAdapter = null;
    /**
     * Holds 1 when the trade config asks for a branch and -1 otherwise. saveBusinessCode only
     * persists the spinner position when this is 1.
     */
    private int needYyb = -1;
    private String currentYyb = "";
    /**
     * Stays -1 until the branch spinner reports a selection. saveBusinessCode writes this value,
     * and getSavedBusinessCode reads it back on the next visit.
     */
    private int yybIndex = -1;
    private String account;
    private String password;
    /**
     * Read from the ini in initViews. A value of 1 shows the captcha row and makes checkAuthCode
     * compare the input with authCodeValue.
     */
    private int authCodeMode = -1;
    /**
     * Holds the four digits most recently drawn by refreshAuthCode. checkAuthCode compares the
     * typed text with it, so it must be generated before the first check; initData does this when
     * authCodeMode is 1.
     */
    private String authCodeValue;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Type code of the selected account type, sent as LoginRequest.accountType. It comes from the
     * saved "account_type_gp" preference or the first configured type.
     */
    private int accountType;
    private String authCode;
    /**
     * Selected security-mode code. 0 means the local image captcha; 4 sends the typed code in the
     * login request; other values send an empty code.
     */
    private int authCodeType;
    /**
     * Keyed by position 0..n-1 in the order the entries appear in the configuration string, so
     * get(i) in the dialogs and get(0) as the default line up with that order.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();
    /**
     * Candidate trade server addresses passed to connectTradeServer. They come from the saved
     * "addr_trade_gp" list, narrowed by filterAddrs.
     */
    private List<String> addrList;
    private DialogUtils errorDialog;
    public SpUtils accountStore;
    /**
     * One-character protocol index taken from the risk URL. It is reused by the question, answer
     * and paper requests that follow one another.
     */
    private String protocolIndex;
    /**
     * Question list built from the question reply, filled in with answers from the answer reply,
     * then passed to RiskCheckActivity as a Serializable extra.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    /**
     * Set while the server picker is open, so that further connection errors do not stack another
     * error dialog on top of it. It is cleared when the user confirms a server or when a new
     * connection starts.
     */
    private boolean selectingAddr;


    /**
     * Besides returning the layout, this sets mobileApp and iniConfig, which initViews and
     * initData use later. It must therefore run before them. When the SMS switch is 1 and no phone
     * number is stored, it first opens the SMS verification screen with request code 1.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniConfig = app.getMIniFile();
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Receives trade connection replies on the handler that each request method installs. Every
     * failure branch redraws the captcha, because the code that was just checked cannot be reused.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            // 205 is handled as a connection failure. If the device has a network, the error
            // dialog offers a server change; otherwise only a network toast is shown.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String str=(String)msg.obj;
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    // For the broker with qsdm 34, a reply containing the machine-binding text
                    // leads to a silent retry with security mode 1. Loading stays up and the
                    // captcha is not redrawn, because the flow returns before reaching those
                    // steps.
                    if (qsdm == 34 && str.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        login(account,password,accountType);
                        return;
                    }
                    dismissLoading();
                    if (((String) msg.obj).contains("连接交易服务器失败")) {
                        // 网络连接错误提示
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        if (errorDialog != null) {
                            errorDialog.isShowing();
                        }

                    }
                }
                refreshAuthCode();
                break;
            // 107 shows the error dialog when arg1 is 1; otherwise it shows the message text as a
            // toast when the payload is a String.
            case 107:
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
            case 100:
                // arg1 0 is the step after the connection attempt. The fields are read again here,
                // so any edits made while connecting are sent, and then the device-id lookup and
                // login request begin.
                if (msg.arg1 == 0) {
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    authCode = etAuthCode.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    mobileApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCode;

                    mobileApp.spUtils.putString("ACCOUNT" + account, "");
                    // With gpSdxEnable set, the account hint is shown first, if present, and
                    // closing it leads to the risk dialog. Without the flag, both dialogs are
                    // skipped.
                    if (app.gpSdxEnable) {
                        String accounthint = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accounthint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accounthint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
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
                        loginOrModifyPwd();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCode;
                    mobileApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    Logger.info(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 retable2 = (RecordTable2) msg.obj;
                    paperItems.clear();
                    for (int i = 0, len = retable2.size(); i < len; i++) {
                        retable2.getTailInt(i);
                        int contentId = retable2.getInt(682);
                        String content = retable2.getString(685);

                        ServerInfo rangeItem = new ServerInfo();
                        rangeItem.code = contentId;
                        // Numbers questions from 1. For example, row 0 with content "X" gets
                        // sortOrder 1 and title "1、X".
                        rangeItem.sortOrder = i + 1;
                        rangeItem.title = rangeItem.sortOrder + "、" + content;
                        paperItems.add(rangeItem);
                    }
                    // The risk replies arrive one after another: questions (36) ask for answers,
                    // answers (37) ask for the paper, and the paper (39) opens the check screen.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Logger.info(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 retable2 = (RecordTable2) msg.obj;
                    String answer;
                    int contentId;
                    for (int i = 0, len = retable2.size(); i < len; i++) {
                        retable2.getTailInt(i);
                        answer = retable2.getString(687);
                        contentId = retable2.getInt(682);
                        // Answers are attached to the question with the same code. An answer whose
                        // code matches no question is dropped.
                        ServerInfo rangeItem = ServerInfo.findByCode(contentId, paperItems);
                        if (rangeItem != null) {
                            rangeItem.labels.add(answer);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Logger.info(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 rsp = (RecordTable2) msg.obj;
                    String vtitle = rsp.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", vtitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        (getActivity()).startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Shows the risk notice from the account info and routes the pressed button by riskType. With
     * no notice, it goes straight to loginOrModifyPwd.
     */
    private void showRiskDialog() {
        final String riskinfo = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskinfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskinfo);
            args.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            final String risktype = app.gpAccountInfo.basicInfo.riskType;

            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // An empty riskType or "0": button "0" stops, and any other button continues
                    // the login. The later "1" and "2" checks then fail, so nothing more happens.
                    if (TextUtils.isEmpty(risktype) || "0".equals(risktype)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else {
                            loginOrModifyPwd();
                        }
                    }

                    // riskType "1": buttons "1" and "2" continue the login. Buttons "3" and "4"
                    // open riskUrl in a browser when it starts with "http"; otherwise they start
                    // the question request flow.
                    if ("1".equals(risktype)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            loginOrModifyPwd();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // A non-web URL must contain a comma with a non-empty part
                                    // after it. For example, "x,5abc" gives protocolIndex "5".
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.verbose(logTag, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    String pendingflag = app.gpAccountInfo.basicInfo.pendingFlag;
                    // riskType "2" works like "1", except that when pendingFlag is "1" the choice
                    // is first reported with sendRiskChoice. Button "0" then only reports and does
                    // not log in.
                    if ("2".equals(risktype)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(pendingflag)) {
                                sendRiskChoice(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(pendingflag)) {
                                sendRiskChoice(item.value);
                                loginOrModifyPwd();
                            } else {
                                loginOrModifyPwd();
                            }

                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Logger.verbose(logTag, "mutualInfoClick: " + protocolIndex);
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
            loginOrModifyPwd();
        }
    }

    /**
     * Forces a password change when the account info marks one as needed. Otherwise the login is
     * final.
     */
    private void loginOrModifyPwd() {
        if ("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * The MultiChoiceDialog only hosts the inflated form. Its confirm callback reads the three
     * fields from that same view through modfiyPwd.
     */
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd,null);

        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks in order that the old, new and confirm fields are not empty, then that the new and
     * confirm values match. It stops at the first failure with a toast.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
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
        String surePwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(surePwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, surePwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Stored before sending, so the arg1 25 success branch can save it as the account's new
        // auth code.
        authCode = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * 发送风险测评结果
     *
     * @param reply 用户的选择
     */
    private void sendRiskChoice(String reply) {
        // Reports the user's risk button value. Account id and trade password come from the shared
        // account info, and the reply goes to this fragment's handler.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fiel = new AccountRequest();
        fiel.code = app.gpAccountInfo.basicInfo.accountId;
        fiel.name = app.gpAccountInfo.basicInfo.tradePassword;
        fiel.market = reply;
        app.mTradegpNet.sendConfirmation(fiel);
    }

    /**
     * 请求可以参与互动的问题
     *
     * @param index 协议的索引
     */
    private void requestQuestions(String index) {
        // First step of the risk question flow. Its reply is arg1 36 in processMessage.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fiel = new AccountRequest();
        fiel.code = app.gpAccountInfo.basicInfo.accountId;
        fiel.name = app.gpAccountInfo.basicInfo.tradePassword;
        fiel.value = index;
        app.mTradegpNet.queryQuestions(fiel);
    }

    /**
     * 请求可以参与互动的问题的答案
     *
     * @param index 协议的索引
     */
    private void requestAnswers(String index) {
        // Second step, sent from the question reply. Its reply is arg1 37.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fiel = new AccountRequest();
        fiel.code = app.gpAccountInfo.basicInfo.accountId;
        fiel.name = app.gpAccountInfo.basicInfo.tradePassword;
        fiel.value = index;
        app.mTradegpNet.queryAnswers(fiel);
    }

    /**
     * 请求试卷信息
     *
     * @param index 协议的索引
     */
    private void requestPaper(String index) {
        // Last step, sent from the answer reply. Its reply is arg1 39, which opens
        // RiskCheckActivity.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fiel = new AccountRequest();
        fiel.code = app.gpAccountInfo.basicInfo.accountId;
        fiel.name = app.gpAccountInfo.basicInfo.tradePassword;
        fiel.value = index;
        app.mTradegpNet.queryPaper(fiel);
    }

    /**
     * The old and new passwords travel in name and value. modfiyPwd passes kind 4, and the current
     * account id and trade password identify the account.
     */
    private void sendModifyPwd(String pwd, String newPwd, int kind) {
        mobileApp.mTradegpNet.setHandler(handler);
        ParamItem pi = new ParamItem();
        pi.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
        pi.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        pi.name = pwd;
        pi.value = newPwd;
        pi.kind = kind;
        mobileApp.mTradegpNet.changePassword(pi);
    }

    /**
     * Binds the views and reads the captcha mode. The account-record counter is also loaded here
     * so that saveAccountInfo continues numbering from the stored value.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvBack = (TextView) rootView.findViewById(R.id.tv_back);
        tvQs = (TextView) rootView.findViewById(R.id.tv_qs);
        ivQsIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        etUser = (EditText) rootView.findViewById(R.id.et_user);
        etPwd = (EditText) rootView.findViewById(R.id.et_pwd);
        tvAccountType = (TextView) rootView.findViewById(R.id.tv_type);
        btnLogin = (Button) rootView.findViewById(R.id.btn_login_trade);
        layoutMinute = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        tvMinute = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        spinnerYyb = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        tvYyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        rlYybCode = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        ivYybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        ivUser = (ImageView) rootView.findViewById(R.id.iv_user);
        etAuthCode = (EditText) rootView.findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        rlLoginAuthCode = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) rootView.findViewById(R.id.tv_clear);
        // 登陆完成后账户信息的存储
        accountStore = SpUtils.getInstance(getActivity());
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        btCheck = (Button) rootView.findViewById(R.id.bt_check);
        etUser.addTextChangedListener(clearWatcher);

        initListeners();
    }

    /**
     * Every clickable view uses this fragment's onClick, which tells them apart by view id.
     */
    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutMinute.setOnClickListener(this);
        rlYybCode.setOnClickListener(this);
        ivYybArrow.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * initBrokerSelection runs before initAccountConfig. When a saved broker is restored,
     * applyBroker reloads the config and runs initAccountConfig itself, so the account setup may
     * run twice.
     */
    @Override
    public void initData() {
        initBrokerSelection();

        initAccountConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        // Pre-fills the account saved by the last finishLogin and places the cursor at its end.
        String lastValue = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(lastValue)) {
            etUser.setText(lastValue);
            etUser.setSelection(etUser.getText().toString().trim().length());
        }

        if (authCodeMode == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rlLoginAuthCode.setVisibility(View.GONE);
        }

        // The saved session length takes priority. Otherwise the label shows the app's current
        // value.
        String progressTime = mobileApp.spUtils.getString("ProgressTimeGP" + "_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            tvMinute.setText(progressTime + "分钟");
            mobileApp.ProgressTimeGP = progressTime;
        } else {
            tvMinute.setText(mobileApp.ProgressTimeGP + "分钟");
        }

        // Starts from the addresses applyBroker saved. filterAddrs keeps only the first one
        // matching the chosen server, if any.
        addrList = filterAddrs(mobileApp.spUtils.getList("addr_trade_gp"), mobileApp.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Applies the current security-mode list to the code field and button. It does nothing when no
     * mode is configured, so authCodeType keeps its last value.
     */
    private void updateAuthCodeView() {
        int authCodeTypeTemp = 0;
        if (authCodeTypes.size() > 0) {
            // -1 means nothing is saved, and the first configured mode is used instead.
            authCodeTypeTemp = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (authCodeTypeTemp == -1) {
                authCodeTypeTemp = authCodeTypes.get(0).typeCode;
            }

            // With a single mode there is nothing to switch. The image is shown for mode 0, and
            // the password-style input with a label button for any other mode.
            if (authCodeTypes.size() == 1) {
                int authCode = authCodeTypes.get(0).typeCode;
                if (authCode == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btCheck.setText(authCodeTypes.get(0).typeName);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeCode == authCodeTypeTemp) {
                        btCheck.setText(authCodeTypes.get(i).typeName);
                        break;
                    }
                }

                // With several modes, the button label shows the selected mode and remains visible
                // so the user can switch, as onClick allows only when more than one mode exists.
                if (authCodeTypeTemp == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btCheck.setVisibility(View.VISIBLE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }
            authCodeType = authCodeTypeTemp;
        }
    }

    /**
     * Builds accountTypes and authCodeTypes from '|'-separated entries in the trade config's login
     * section, then refreshes the code view and the branch spinner. For example, "A,0,1|B,7,0"
     * gives two account types with codes 0 and 7.
     */
    private void initAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String section = "login";
        String values = tradeCfg.getString(section, "账号类型", "");
        String values2 = tradeCfg.getString(section, "安全方式", "");

        String fileVer = tradeCfg.getString("base", "ver", "");
        mobileApp.fileVersion = fileVer;

        String[] val = values.split("\\|");
        accountTypes.clear();
        if (val.length > 0) {
            for (int i = 0; i < val.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.typeName = QuoteUtils.getField(val[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(val[i], 2, ',');
                item.typeFlag = QuoteUtils.getIntField(val[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // get(0) assumes at least one account type entry exists in the configuration.
        int tempType = mobileApp.spUtils.getInt("account_type_gp", -1);
        //若未记住账号类型，就使用默认第一个
        if (tempType == -1) {
            tempType = accountTypes.get(0).typeCode;
        }
        // 账号类型7对应客户号,其余为资金账号
        if (tempType == 7) {

            tvAccountType.setText("账户类型(客户号)");
        } else {

            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType = tempType;

        // Security-mode entries keep the code in field 3 and the flag in field 2, the reverse of
        // the account-type entries.
        String[] val2 = values2.split("\\|");
        authCodeTypes.clear();
        if (val.length > 0) {
            for (int i = 0; i < val2.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.typeName = QuoteUtils.getField(val2[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(val2[i], 3, ',');
                item.typeFlag = QuoteUtils.getIntField(val2[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        updateAuthCodeView();

        initBranchSpinner();
    }

    /**
     * Shows the branch row only when the config says "yes". It then reads DepAccount entries
     * dep1..depN from the zhongtai ini, skipping empty ones, and keeps "name,field-3 number" for
     * each.
     */
    private void initBranchSpinner() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String yyb = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yyb, "yes")) {
            needYyb = 1;
        } else {
            needYyb = -1;
        }
        if (needYyb == 1) {
            rlYybCode.setVisibility(View.VISIBLE);
            zhongtaiIni = mobileApp.getTradZtMIniFile();
            int accountType = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < accountType; i++) {
                String name = "dep" + (i + 1);
                String values = zhongtaiIni.getString("trade_zhongtai", name, "");
                if (values.length() > 0) {

                    String depname = QuoteUtils.getField(values, 1, ',');
                    int szDep = QuoteUtils.getIntField(values, 3, ',');
                    depList.add(depname + "," + szDep);
                }
            }
            depNames = depList.toArray(new String[0]);
            yybAdapter = new YybAdapter();
            spinnerYyb.setAdapter(yybAdapter);
            spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The code half of the entry becomes mobileApp.yybCode, which sendLoginRequest
                    // sends as fundAccount. For example, "Branch,12" gives "12".
                    currentYyb = depNames[position];
                    yybIndex = position;
                    mobileApp.yybCode = currentYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position saved after the last successful login.
            spinnerYyb.setSelection(getSavedBusinessCode());
        } else {
            rlYybCode.setVisibility(View.GONE);
        }
    }

    /**
     * The login button checks the account, password and captcha in that order. It then makes sure
     * IMEI and IMSI are set, or asks for the phone-state permission first, before connecting.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            account = etUser.getText().toString().trim();
            password = etPwd.getText().toString().trim();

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

            // Without permission the connection is deferred to onRequestPermissionsResult (request
            // 122), which connects whether or not permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission
                    .READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(logTag, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest
                        .permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(logTag, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                mobileApp.IMSI = DeviceUtils.getImsi(getActivity());

                connectTradeServer(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // A new popup is created on every tap. The chosen minutes are saved both to
            // preferences and to the app, which initData reads back.
            popupMinute = new LoginSeekBarPopup(getActivity(), 1);
            popupMinute.setAnimationStyle(R.style.PopupAnimation);
            if (popupMinute.isShowing()) {
                popupMinute.dismiss();
            } else {
                popupMinute.showAtLocation(layoutMinute, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupMinute.isShowing();
                popupMinute.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String minute) {
                        tvMinute.setText(minute + "分钟");
                        mobileApp.spUtils.putString("ProgressTimeGP" + "_progress", minute);
                        mobileApp.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            spinnerYyb.performClick();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The type pickers open only when there is more than one option to choose from.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            etUser.setText("");
        }
    }

    /**
     * Preselects the entry whose code matches the current accountType, or position 0 if none does.
     * The choice is saved to "account_type_gp" and read by initAccountConfig on the next visit.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        int selectedPos = 0;
        String[] accountTypeNames = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == accountType) {
                selectedPos = i;
            }
            accountTypeNames[i] = items.get(i).typeName;
        }

        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(accountTypeNames, selectedPos, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                mobileApp.spUtils.putInt("account_type_gp", items.get(position).typeCode);
                accountType = items.get(position).typeCode;
                if (items.get(position).typeCode == 7) {

                    tvAccountType.setText("账户类型(客户号)");
                } else {

                    tvAccountType.setText("账户类型(资金账号)");
                }

            }
        });
        dialog.show();
    }

    /**
     * Same pattern as the account type picker, saved under "auth_code_gp". Choosing mode 0 redraws
     * the captcha so a fresh code is ready.
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeItem> items) {
        int selectedPos = 0;
        String[] authCodeTypeNames = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == authCodeType) {
                selectedPos = i;
            }
            authCodeTypeNames[i] = items.get(i).typeName;
        }

        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(authCodeTypeNames, selectedPos, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", items.get(position).typeCode);
                authCodeType = items.get(position).typeCode;
                if (items.get(position).typeCode == 0) {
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
                btCheck.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * One parsed configuration entry: the display name, the code sent to the server or compared
     * against, and a flag that is parsed but not read in this class.
     */
    private class AccountTypeItem {
        public String typeName = "";
        public int typeCode;
        public int typeFlag;
    }

    /**
     * 连接交易服务器
     */
    private void connectTradeServer(List<String> list) {
        // Opens the address list and shows loading until processMessage answers. A null connection
        // after initGpTradeNet means no usable address, so the flow stops with a toast.
        selectingAddr = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(list);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        Logger.debug(logTag, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());

        // A disconnected link uses connectDefault; an existing one is reused through connectTrade.
        if (!mobileApp.mTradegpNet.isNetConnected()) {
            mobileApp.mTradegpNet.connectDefault();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Resolves a device id asynchronously and sends the login with it. On failure it falls back to
     * DeviceUtils.getDeviceId, so a request is sent either way.
     */
    public void login(final String account, final String password, final int mAccountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account,password,mAccountType,deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account,password,mAccountType,DeviceUtils.getDeviceId());
            }
        });
    }
    /**
     * Assembles the request from the form, the stored phone number, device identifiers, the
     * selected branch code and the config file version. The reply comes back as message 100 with
     * arg1 1, or as an error message.
     */
    private void sendLoginRequest(String account, String password, int mAccountType,String deviceId){
        mobileApp.mTradegpNet.setHandler(handler);

        LoginRequest lrt = new LoginRequest();
        lrt.accountType = mAccountType;
        lrt.clientType = 0;
        lrt.flag = 0;
        lrt.account = account;
        lrt.password = password;
        //获取手机号码
        lrt.phone = mobileApp.spUtils.getString("phone");
        //获取手机唯一识别标识
        lrt.deviceId = deviceId;
        lrt.macAddress = DeviceUtils.getMacAddress(getActivity());
        lrt.imei = mobileApp.IMEI;
        lrt.imsi = mobileApp.IMSI;
        lrt.version = "V5.2.0.217(20191223-1)";//客户端版本
        lrt.fundAccount = mobileApp.yybCode;
        lrt.deviceModel = android.os.Build.MODEL + "," + android.os.Build.VERSION
                .RELEASE;
        // Only mode 4 sends the typed code. For mode 0 the captcha was already checked locally, so
        // it is not sent.
        if (authCodeType == 4) {
            lrt.authType = authCodeType;
            lrt.authCode = etAuthCode.getText().toString().trim();
        } else {
            lrt.authType = authCodeType;
            lrt.authCode = "";
        }
        lrt.fileVersion = mobileApp.fileVersion;

        mobileApp.mTradegpNet.sendLoginRequest(lrt);

        // Keeps a JSON copy of the request on the app object for other screens to read.
        mobileApp.gpLoginInfo = new Gson().toJson(lrt);
    }
    /**
     * Marks the stock login as done, starts the heartbeat off the UI thread, records the account
     * and time, and closes the host activity.
     */
    private void finishLogin() {
        mobileApp.isGpLogin = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (app!=null&&app.mTradegpNet!=null) {
                    app.mTradegpNet.startHeartbeat();
                }

            }
        }).start();
        mobileApp.spUtils.putString("account_gp", account);
        saveAccountInfo();
        // Posts IntPair(2, 3) on the default EventBus so that subscribers can react to this login.
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }
    /**
     * 保存账户信息 (不含密码)
     */
    private void saveAccountInfo() {
        // Scans slots GP_Account0..COUNTGP and removes the first one stored for this account. It
        // then appends a new record and saves the counter. For example, with COUNTGP 2 and the
        // account in slot 1, slot 1 is cleared and the record goes to slot 3, making the counter
        // 3.
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name,
                    account)) {
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        addAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * 添加账户信息
     */
    private void addAccountRecord() {
        // 存储登陆用户的信息
        mobileApp.COUNTGP = mobileApp.COUNTGP + 1;
        // The counter is raised before saving, so each record takes the next unused slot and the
        // count only grows. The record holds the account name and one item per shareholder name.
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = account;
        groupInfo.code = "";
        for (AccountInfo.Shareholder shareholder : mobileApp.gpAccountInfo.shareholders) {
            String gdmc = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = gdmc;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * 保存当前的登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Uses the default locale and time zone. The result is stored under "login_time_gp".
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curTime = sdf.format(new Date());
        Logger.info("当前时间：" + curTime);
        mobileApp.spUtils.putString("login_time_gp", "" + curTime);
    }

    /**
     * Request 1 is the SMS verification screen opened by getLayoutId; result 0 from it closes the
     * host activity. Result 577 from any request fills the account field from the
     * "account_gp_zjzh" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == 577) {
            etUser.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * Feeds the branch spinner from the static depNames. A null array shows zero items, and each
     * row shows only the name before the comma.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depNames == null ? 0 : depNames.length;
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
                holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String[] broker = depNames[position].split(",");
            holder.tvText.setText("" + broker[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView tvText;
        }
    }

    /**
     * Skipped when no branch is required, so the saved position belongs only to the branch
     * spinner.
     */
    private void saveBusinessCode() {
        if (needYyb == 1) {
            mobileApp.spUtils.putInt("Busines_Code", yybIndex);   //保存选择的营业部的位置
        }
    }

    /**
     * Returns the branch position stored by saveBusinessCode and uses it directly as the spinner
     * selection.
     */
    private int getSavedBusinessCode() {
        int val = 0;
        if (!TextUtils.isEmpty("" + mobileApp.spUtils.getInt("Busines_Code"))) {
            val = mobileApp.spUtils.getInt("Busines_Code");
        }
        return val;
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Draws four new random digits into the captcha image. In debug builds, mode 0 pre-fills the
     * code; otherwise the field is cleared so the old input cannot be reused.
     */
    private void refreshAuthCode() {
        authCodeValue = captchaGenerator.randomDigits(4);
        // 获取验证码的图片
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeValue));
        Bitmap bitmap = captchaGenerator.createCaptcha(authCodeValue).getBitmap();
        bitmap.recycle();
        bitmap=null;
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(authCodeValue);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Only mode 0 is checked on the device, and only when the captcha row is enabled. Other modes,
     * or a disabled row, always pass.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }

        String authCodeInput = etAuthCode.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCodeInput.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else {
                // An exact match is required. For example, drawn "0427" against typed "427" fails
                // and a new code is drawn.
                if (authCodeValue.equals(authCodeInput)) {
                    return true;
                } else {
                    showMessage("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(addrList);
                } else {
                    // These fixed values are sent as IMEI and IMSI in the login request when
                    // permission is denied.
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addrList);//没有权限也继续登录流程
                }
                break;
        }
    }


    /**
     * Runs only when qsdm is 0. It restores a saved broker, or prompts for one, and makes the
     * account row open the broker chooser until a broker is set or the trade login is active.
     */
    public void initBrokerSelection() {

        if (iniConfig.getInt("login", "qsdm", -1) != 0) {//不需要选券商
            return;
        }
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");
            applyBroker(mobileApp.mBrokersInfo);
        } else {
            tvQs.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Receives the chosen broker on the main thread, applies it and saves its code and name for
     * initBrokerSelection to restore. A null pair is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean pair) {

        PairBean mBrokersInfo = pair.getInfo();
        if (mBrokersInfo == null) return;

        applyBroker(mBrokersInfo);

        mobileApp.spUtils.putInt("brokers_code", mBrokersInfo.code);
        mobileApp.spUtils.putString("brokers_name", mBrokersInfo.name);
    }

    /**
     * Switches the screen to a broker. It sets the name and icon, rebuilds the stock server
     * address list, saves it, reloads the trade config for the broker and rebuilds the account and
     * security options.
     */
    private void applyBroker(PairBean mBrokersInfo) {
        tvQs.setText(mBrokersInfo.name);
        mobileApp.mBrokersInfo = mBrokersInfo;
        String imgStr = "appicon_" + mBrokersInfo.code;
        // The icon is looked up by the resource name "appicon_<code>"; 0 means no such mipmap
        // exists, and the default login icon is used.
        int imgId = getResources().getIdentifier(imgStr, "mipmap", context.getPackageName());
        Logger.debug(logTag, "imgId:" + imgId);
        if (imgId == 0) {
            ivQsIcon.setImageResource(R.mipmap.login_icon);
        } else {
            ivQsIcon.setImageResource(imgId);
        }

        /**
         * 获取对相应券商的所有地址
         */
        Set<String> addrSet = new HashSet<>();
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(logTag, "serverAddrList=" + serverAddrList);
            // The number of '|' characters is an upper bound for the keys addr1..addrN. The loop
            // stops at the first missing key.
            int maxNum = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= maxNum; i++) {
                String key = "addr" + i;
                String serverAddr = QuoteUtils.getKeyValue(serverAddrList, key, '=', ',');
                if (TextUtils.isEmpty(serverAddr)) break;
                //只添加股票服务器地址
                if (serverAddr.contains(mBrokersInfo.name) && !serverAddr.contains("期权")) {
                    Logger.debug(logTag, "serveraddr:" + serverAddr);
                    // Only the part before the first '|' is kept as the address. Duplicates from
                    // the two sources collapse in the set.
                    serverAddr = serverAddr.split("\\|")[0];
                    addrSet.add(serverAddr);
                }
            }
        }

        // Adds addresses from the bundled brokers.cfg under the same rules, so addresses from both
        // the saved list and the file are included.
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(context, "brokers.cfg"));
        String addrList = mIniFile.getString("addr_list", "add", "");
        Logger.debug(logTag, "addrList=" + addrList);
        int maxNum = countOccurrences(addrList, "|");
        for (int i = 1; i <= maxNum; i++) {
            String key = "addr" + i;
            String addr = QuoteUtils.getKeyValue(addrList, key, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            //只添加股票服务器地址
            if (addr.contains(mBrokersInfo.name) && !addr.contains("期权")) {
                Logger.debug(logTag, "localaddr:" + addr);
                addr = addr.split("\\|")[0];
                addrSet.add(addr);
            }
        }
        // A HashSet does not keep insertion order, so the saved address order can differ from the
        // configuration order.
        List<String> addrs = new ArrayList<>();
        addrs.addAll(addrSet);

        // 写入默认地址到Sp,供登录前使用
        for (String s : addrs) {
            Logger.debug(logTag, "Final addr--->" + s);
        }

        mobileApp.spUtils.putList(addrs, "addr_trade_gp");
        this.addrList = filterAddrs(addrs, mobileApp.spUtils.getString("select_addr_trade_gp"));

        Logger.debug(logTag, "读取配置文件:trade_server" + mBrokersInfo.code + ".ini");

        /*切换券商后，重新configurationFile替换对应券商的初始化配置文件*/
        mobileApp.resetConfigurationFile();

        // Reloaded after resetConfigurationFile so that initAccountConfig reads the new broker's
        // types and branch settings.
        tradeCfg = mobileApp.getTradeCfg();

        initAccountConfig();

    }


    /**
     * 获取某个字符串在另一个字符串中出现的次数
     *
     * @param srcText   源字符串
     * @param findText   目标字符串
     * @return 出现的次数
     */
    private int countOccurrences(String srcText, String findText) {
        // Counts non-overlapping matches by repeated indexOf. For example, "a|b|c" with "|" gives
        // 2.
        int count = 0;
        int index = -2;
        while (index != -1) {
            // -2 marks the first pass, and becomes -1 so that the first search starts at index 0.
            if (index == -2) {
                index = -1;
            }
            index = srcText.indexOf(findText, index + 1);
            if (index != -1)
                count++;
        }
        return count;
    }
    /**
     * 展示错误提示框，确认后可重新选择交易服务器
     */
    private void showErrorDialog(String msg) {
        // Shows one error dialog at a time: a dialog already on screen is closed and replaced. OK
        // leads to the server picker, and failures to show the dialog are only logged.
        if (selectingAddr) return;//若已经在处理重新选择服务器的提示，就不再提示了
        try {
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.cancel();
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
            errorDialog = new DialogUtils(context, "提示", msg, null, true);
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
            Logger.info(logTag + "--->DialogShow:" + e.toString());
        }
    }
    /**
     * 选择交易服务器地址
     */
    private void showServerSelectDialog() {
        // Lists the saved stock addresses and marks the one currently connected, which also
        // becomes the preselected entry. It does nothing when no addresses are saved.
        final List<String> addrs = mobileApp.spUtils.getList("addr_trade_gp");
        String currentAddress = mobileApp.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) return;

        final List<String> items = new ArrayList<>();
        int selectIndex = 0;

        for (int i = 0; i < addrs.size(); i++) {
            String addr = addrs.get(i);
            // The label is field 2 of the '|'-separated entry.
            String item = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddress)) {
                item = item + " (当前连接服务器)";
                selectIndex = i;
            }
            items.add(item);
        }
         selectingAddr=true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(items, selectIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String pos, int position) {
                List<String> list = new ArrayList<String>();
                // Connects to only the chosen address instead of the whole list.
                list.add(addrs.get(position));
                Logger.debug("address==选择==>"+list.get(0));
                connectTradeServer(list);

                selectingAddr=false;
            }
        });
        dialog.show();
    }

    // 只保留第一个包含 filterName 的地址，没有则返回原列表
    private List<String> filterAddrs(List<String> list, String filterName) {
        // Returns a new one-element list holding the first address that contains filterName. For
        // example, ["A|1", "B|2"] with "B" gives ["B|2"].
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(filterName)) {
            for (String addr : list) {
                if (!addr.contains(filterName)) continue;
                result.add(addr);
                break;
            }
        }

        // An empty filter or no match returns the list passed in unchanged, not a copy.
        if (result.size() == 0) return list;

        return result;
    }

}
