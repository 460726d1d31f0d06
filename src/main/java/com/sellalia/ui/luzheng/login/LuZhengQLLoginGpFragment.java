/*
 * Runs the stock trade login screen: it loads account types, security modes and branch entries
 * from the trade configuration, checks the typed account, password and local captcha, then
 * connects to a trade server and sends a login request. Replies come back as Messages through
 * processMessage, and each one starts the next step. A connection reply sends the login. A success
 * reply stores the credentials in the shared mobileApp object, then walks through an optional
 * account hint, a risk dialog or questionnaire and a forced password change before the host
 * activity is closed. Broker choice, server addresses, saved accounts and UI choices are kept in
 * the spUtils store. Every outgoing request first points mTradegpNet's handler at this fragment so
 * that its reply reaches processMessage.
 */
package com.sellalia.ui.luzheng.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.sellalia.login.QLLoginGpFragment;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LuZhengQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String logTag = QLLoginGpFragment.class.getSimpleName();
    private TextView backText;
    private TextView titleText;
    private EditText userInput;
    private EditText pwdInput;
    private TextView accountTypeText;
    private ImageView authCodeImage;
    private EditText authCodeInput;
    private Button loginButton;
    private LinearLayout progressLayout;
    private TextView minuteText;
    private Spinner yybSpinner;
    private TextView yybText;
    private ImageView yybIcon;
    private ImageView userIcon;
    private QlMobileApp mobileApp;
    private RelativeLayout yybCodeLayout;
    private RelativeLayout authCodeLayout;
    /**
     * Store passed to AccountStore when saved login accounts are read, removed and written under
     * the keys GP_Account0, GP_Account1 and so on.
     */
    public SpUtils fileStore;
    private YybAdapter yybAdapter = null;
    public Gson gson = new Gson();
    /**
     * loadBusinessCodeSpinner sets this to 1 only when the trade config answers "yes", and to -1
     * otherwise. saveBusinessCode stores the branch index only when it is 1.
     */
    private int needYyb = -1;// 是否有营业部选项
    /**
     * Branch entries in the form "name,code", built by loadBusinessCodeSpinner. Being static, the
     * array is shared by every instance of this fragment, and YybAdapter reports zero rows while
     * it is null.
     */
    private static String[] depCodes = null;
    private String yybItem = "";
    /**
     * Position of the branch last chosen in the spinner, or -1 before any selection.
     * saveBusinessCode persists it as "Busines_Code".
     */
    private int yybIndex = -1;
    /** 是否显示验证码 */
    private int authCodeMode = -1;
    /**
     * Text of the captcha currently drawn. checkAuthCode compares the typed input against it
     * exactly.
     */
    private String authCodeText;
    private CaptchaGenerator captcha = new CaptchaGenerator();
    private TextView qsText;
    private ImageView qsIcon;

    protected IniFile zhongtaiIni;
    /**
     * Trade configuration, fetched lazily from mobileApp. updateBrokerInfo replaces it after
     * switching the configuration file.
     */
    private IniFile tradeCfg = null;

    /**
     * Keyed by position 0..n-1 in config order, so get(i) in loops works like list access. Each
     * item's code is what gets stored and sent.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<AccountTypeItem>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<AccountTypeItem>();

    /**
     * Code of the chosen account type, taken from the saved "account_type_gp" or else the first
     * config entry. It is passed to login as the request's accountType.
     */
    private int accountType;
    /**
     * Code of the chosen security mode. 0 means the local captcha, only 4 sends the typed code
     * with the login, and the qsdm 34 retry in processMessage forces it to 1.
     */
    private int authType;

    private TextView clearView;
    private Button checkButton;

    /**
     * True while the server chooser is open. showErrorDialog shows nothing in that state, and
     * connectTrade clears the flag.
     */
    private boolean selectingAddress;
    /**
     * Addresses used by the login button: either the single saved choice or the whole broker list,
     * as returned by filterAddresses.
     */
    private List<String> addressList;

    /**
     * Risk questionnaire built from replies 36 and 37. It is rebuilt from scratch each time
     * questions arrive.
     */
    private List<ServerInfo> paperItems = new ArrayList<ServerInfo>();
    /**
     * Single-character index cut from the risk URL in showRiskInfo. The question, answer and paper
     * requests all reuse it.
     */
    private String protocolIndex;
    LoginSeekBarPopup popupWindow;
    /** 验证码 */
    private String authCodeValue;
    private String account;
    private String password;
    /**
     * Shows the clear button only while the account field holds text.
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
            // Called after every edit, including setText from autofill and the clear button, so
            // the button stays in step with the field.
            if(s.length()>0){
                clearView.setVisibility(View.VISIBLE);
            }else{
                clearView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Besides returning the layout, this assigns mobileApp and iniConfig. initViews, initData and
     * checkBrokers all read these fields, so this must run before them.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniConfig=app.getMIniFile();
        // When the SMS switch is on and no phone number is stored, phone verification is started
        // with request code 1. onActivityResult closes the host if that screen is cancelled.
        if(iniConfig.getInt("SmsSwitch","switch",0)==1){
            if(TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))){
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }

        return com.lz.zs.R.layout.ql_activity_login_gp;
    }

    /**
     * Central reply handler for mTradegpNet. msg.what picks the reply group and, for 100, msg.arg1
     * picks the step. A code not listed here is ignored.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:

                // arg1 0 reads the fields again, including the auth code, and starts login with
                // the current account type. This reply follows connectTrade.
                if (msg.arg1 == 0) {
                    account = userInput.getText().toString().trim();
                    password = pwdInput.getText().toString().trim();
                    authCodeValue=authCodeInput.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    mobileApp.gpAccountInfo.basicInfo.authType = authType;
                    mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCodeValue;
                    mobileApp.spUtils.putString("ACCOUNT"+account,"");
                    // When gpSdxEnable is set, a non-empty account hint is shown first and its
                    // button leads to showRiskInfo. Otherwise the hint and risk steps are skipped.
                    if (app.gpSdxEnable) {
                        String accounthint = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accounthint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accounthint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCodeValue;
                    mobileApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    Logger.verbose(logTag, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 tableData = (RecordTable2) msg.obj;
                    paperItems.clear();
                    for (int i = 0, sz = tableData.size(); i < sz; i++) {
                        // For each row, getTailInt(i) is called before fields 682 and 685 are
                        // read. Those values become the question's code and text.
                        tableData.getTailInt(i);
                        int headerQuestionCode = tableData.getInt(682);
                        String headerQuestionText = tableData.getString(685);
                        ServerInfo item = new ServerInfo();
                        item.code = headerQuestionCode;
                        // Numbering starts at 1, so the first row with text "Q" gets sortOrder 1
                        // and the title "1、Q".
                        item.sortOrder = i + 1;
                        item.title = item.sortOrder + "、" + headerQuestionText;
                        paperItems.add(item);
                    }

                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Logger.verbose(logTag, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 tableData = (RecordTable2) msg.obj;
                    for (int i = 0, sz = tableData.size(); i < sz; i++) {
                        tableData.getTailInt(i);
                        String labelText = tableData.getString(687);
                        int labelHeaderId = tableData.getInt(682);

                        // Answers are matched to questions by code through field 682. An answer
                        // whose code matches no question is dropped.
                        ServerInfo headerItem = ServerInfo.findByCode(labelHeaderId, paperItems);
                        if (headerItem != null) {
                            headerItem.labels.add(labelText);
                        }
                    }

                    // arg1 39 follows. Its field 693 supplies the paper title used to open
                    // RiskCheckActivity.
                    requestExamPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Logger.verbose(logTag, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 tableData = (RecordTable2) msg.obj;
                    String title = tableData.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // paperItems is an ArrayList, so the cast to Serializable succeeds.
                        // from_where 2 and protical_index travel with the list to
                        // RiskCheckActivity.
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // what 102 carries an error text. When obj is not a String, only the captcha is
            // refreshed and the loading view stays up.
            case 102:
                if (msg.obj instanceof String) {
                    String content = (String) msg.obj;

                    // For the broker with qsdm 34, a machine-binding message triggers one retry
                    // with authType set to 1. The return keeps the loading view shown during that
                    // retry.
                    if (this.app.getMIniFile().getInt("login","qsdm", 0) == 34
                            && content.contains("您的账户已做过机器绑定")) {
                        Logger.verbose("您的账户已做过机器绑定");
                        authType = 1;
                        login(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A server-connection failure opens the error dialog with the server chooser
                    // and returns before the captcha is refreshed.
                    if (content.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                // Any other error draws a new captcha, so the next attempt needs a fresh code.
                refreshAuthCode();
                break;
            // what 107: arg1 1 offers the server chooser, and otherwise a String obj is shown as a
            // toast. Either way a new captcha follows.
            case 107:

                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // what 205: the device's network state decides between the server chooser (network up)
            // and a network toast (network down).
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows the account's risk text with buttons from riskButtons. An empty text goes straight on
     * to proceedLogin.
     */
    private void showRiskInfo() {
        String content = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", content);
            args.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            // riskFlag and the button value decide what happens next. Value "0" never continues
            // the login. With riskFlag "1" or "2", values "1"/"2" continue and "3"/"4" open the
            // risk URL or questionnaire. Any other value, or a riskFlag outside empty, "0", "1"
            // and "2", leaves the screen where it is.
            String riskFlag = app.gpAccountInfo.basicInfo.riskFlag;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    // With no flag or flag "0", any button other than "0" continues the login.
                    if (TextUtils.isEmpty(riskFlag) || "0".equals(riskFlag)) {
                        if ("0".equals(buttonItem.value)) {

                        } else {
                            proceedLogin();
                        }
                    }

                    if ("1".equals(riskFlag)) {
                        if ("0".equals(buttonItem.value)) {

                        } else {
                            if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                                proceedLogin();
                            } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {

                                String addr = app.gpAccountInfo.basicInfo.riskUrl;
                                if (!TextUtils.isEmpty(addr)) {
                                    // Values starting with "http" open in an external viewer.
                                    // Anything else is read as a comma list whose second item
                                    // starts with the protocol index.
                                    if (addr.toLowerCase().startsWith("http") || addr.toLowerCase().startsWith("https")) {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri content_url = Uri.parse(addr);
                                        intent.setData(content_url);
                                        startActivity(intent);
                                    } else {
                                        // Example: riskUrl "x,3abc" splits to ["x","3abc"], and
                                        // substring(0,1) gives protocolIndex "3", which starts the
                                        // question request.
                                        protocolIndex = addr.split(",")[1].substring(0, 1);
                                        Logger.info(logTag, "mutualInfoClick: " + protocolIndex);
                                        requestQuestions(protocolIndex);
                                    }
                                }
                            }
                        }
                    }

                    String yybFlag = app.gpAccountInfo.basicInfo.reportFlag;
                    // Flag "2" behaves like "1", but when reportFlag is "1" the pressed value is
                    // also reported through sendRiskResult before anything else happens.
                    if ("2".equals(riskFlag)) {
                        if ("0".equals(buttonItem.value)) {
                            // Button "0" only reports the choice and does not continue the login.
                            if ("1".equals(yybFlag)) {
                                sendRiskResult(buttonItem.value);
                            }
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(yybFlag)) {
                                sendRiskResult(buttonItem.value);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String addr = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(addr)) {
                                if (addr.toLowerCase().startsWith("http") || addr.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(addr);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = addr.split(",")[1].substring(0, 1);
                                    Logger.info(logTag, "mutualInfoClick: " + protocolIndex);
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
     * A needModifyPwd value of "1" makes a password change come before marking the login done. The
     * 25 reply then completes the login.
     */
    private void proceedLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Inflates a form with old, new and confirm fields. The dialog's choice callback hands that
     * view to modfiyPwd.
     */
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(com.lz.zs.R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks are made in order: old, new and confirm must be non-empty and new must equal confirm.
     * The first failure shows a toast and sends nothing. Values are trimmed first, so spaces alone
     * count as empty.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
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
        String confirmPwd = et_confirPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept before sending so that the 25 reply can store the new code as the account's
        // authCode.
        authCodeValue=newPwd;
        sendModifyPwdRequest(oldPwd, newPwd, 4);
    }
    /**
     * Reports the risk button value in the market field, identified by the account id and the
     * password stored at login.
     */
    private void sendRiskResult(String buttonValue) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = buttonValue;
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * Starts the questionnaire chain. The reply arrives as what 100 with arg1 36.
     */
    private void requestQuestions(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;
        app.mTradegpNet.queryQuestions(accountRequest);
    }

    private void requestAnswers(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;
        app.mTradegpNet.queryAnswers(accountRequest);
    }

    private void requestExamPaper(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;
        app.mTradegpNet.queryPaper(accountRequest);
    }
    /**
     * Sends a password change of the given kind (modfiyPwd uses 4). It is authenticated with the
     * account id and the password stored by the 100/1 reply.
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int type) {
        mobileApp.mTradegpNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
        item.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        item.name = oldPwd;
        item.value = newPwd;
        item.kind = type;
        mobileApp.mTradegpNet.changePassword(item);
    }

    /**
     * Binds the views, reads the captcha mode and the saved-account count, and hooks up the
     * listeners. It relies on iniConfig and mobileApp having been set in getLayoutId.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // A value of 1 enables the local captcha row. Any other value, including a missing key
        // (default 0), hides it and makes checkAuthCode pass.
        authCodeMode = iniConfig.getInt("LoginAuthCode","authcode", 0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        qsText = (TextView) rootView.findViewById(R.id.tv_qs);
        qsIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        userInput = (EditText) rootView.findViewById(R.id.et_user);
        pwdInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
         yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
         yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        fileStore = SpUtils.getInstance(getActivity());
        // Restores the number of saved accounts that saveAccountRecord persisted, which decides
        // the slot keys scanned and written later.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        userInput.addTextChangedListener(textWatcher);
        initListeners();
    }

    /**
     * Every click is routed to onClick, which switches on the view id.
     */
    protected void initListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybCodeLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // checkBrokers runs first. A restored broker writes its addresses under addr_trade_gp, and
        // those are read back at the end of this method.
        checkBrokers();
        loadTradeConfig();
        titleText.setText(R.string.ql_gp_trade_login);
        String acc_gp = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(acc_gp)) {
            userInput.setText(acc_gp);
            userInput.setSelection(userInput.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
       // A stored minute value overrides the app's default and is copied back into ProgressTimeGP.
       String gpMinute=mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if(!TextUtils.isEmpty(gpMinute)){
            minuteText.setText(gpMinute+"分钟");
            mobileApp.ProgressTimeGP=gpMinute;
        }else{
            minuteText.setText(mobileApp.ProgressTimeGP+"分钟");
        }
        // The saved server choice narrows the broker's list to one address when it matches.
        // Otherwise all addresses are used.
        List<String> addresses = mobileApp.spUtils.getList("addr_trade_gp");
        String selectAddress=mobileApp.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(addresses, selectAddress);
    }

    /**
     * Chooses between the image captcha and the typed-code mode for the auth field. It also sets
     * authType, which login and checkAuthCode read.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int defaultAuthCode = mobileApp.spUtils.getInt("auth_code_gp", -1);
            // -1 means the user never picked a mode in showAuthTypeDialog, so the first configured
            // mode is used.
            if (defaultAuthCode == -1) {
                defaultAuthCode = authTypes.get(0).code;
            }
            // With a single mode the switch button is hidden for the captcha and used as a label
            // otherwise. With several modes it stays visible for switching.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {//验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {//动态口令
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).name);
                }
            } else {
                // The button shows the name of the entry whose code equals the default. When none
                // matches, it keeps its current text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == defaultAuthCode) {
                        checkButton.setText(authTypes.get(i).name);
                        break;
                    }
                }

                if (defaultAuthCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // authType becomes the default code in both branches, even when only one mode is
            // configured.
            authType = defaultAuthCode;
        }
    }
    /**
     * Parses the "账号类型" and "安全方式" strings from the trade config into accountTypes and authTypes,
     * picks the default account type, then refreshes the auth view and the branch spinner.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }

        String actType = tradeCfg.getString("login", "账号类型", "");
        String authType = tradeCfg.getString("login", "安全方式", "");
        String ver = tradeCfg.getString("base", "ver", "");
        mobileApp.fileVersion = ver;

        /**账号类型*/
        String[] accountTypeItems = actType.split("\\|");
        // Java's split always returns at least one element, even for an empty string, so
        // accountTypes.get(0) below is never null.
        accountTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < accountTypeItems.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                // Each "|" entry is a comma list: field 1 is the name, field 2 the code and field
                // 3 the extra value, counted as QuoteUtils numbers fields.
                item.name = QuoteUtils.getField(accountTypeItems[i], 1, ',');
                item.code = QuoteUtils.getIntField(accountTypeItems[i], 2, ',');
                item.extra = QuoteUtils.getIntField(accountTypeItems[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A saved choice wins. Otherwise the first configured code is used.
        int default_type = mobileApp.spUtils.getInt( "account_type_gp", -1);
        if (default_type == -1) {
            default_type = accountTypes.get(0).code;
        }
        // Code 7 labels the account field as a customer number. Every other code labels it as a
        // fund account.
        if(default_type==7){
            accountTypeText.setText("账户类型(客户号)");
        }else{
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = default_type;
        /**安全方式**/
        String[] authTypeItems = authType.split("\\|");
        this.authTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < authTypeItems.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.name = QuoteUtils.getField(authTypeItems[i], 1, ',');
                // In security-mode entries the code is field 3 and the extra value field 2, the
                // reverse of the account-type entries.
                item.code = QuoteUtils.getIntField(authTypeItems[i], 3, ',');
                item.extra = QuoteUtils.getIntField(authTypeItems[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // The auth view is refreshed only after authTypes has been refilled, because it reads the
        // new entries and resets authType.
        updateAuthCodeView();
        loadBusinessCodeSpinner();
    }
    /**
     * Builds the branch spinner when the config asks for branches, from the count DepAccount and
     * the keys dep1..depN in the trade_zhongtai section.
     */
    private void loadBusinessCodeSpinner() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String yybStr = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yybStr, "yes")) {
            needYyb = 1;
        } else {
            needYyb = -1;
        }

        if (needYyb == 1) {
            yybCodeLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = mobileApp.getTradZtMIniFile();
            // For example, a DepAccount of 3 reads dep1, dep2 and dep3. Empty entries are skipped,
            // so the spinner may hold fewer rows than the count.
            int accountCount = zhongtaiIni.getInt("trade_zhongtai","DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < accountCount; i++) {
                String itemKey = "dep" + (i + 1);
                String accountItem = zhongtaiIni.getString("trade_zhongtai", itemKey, "");
                if (accountItem.length() > 0) {
                    String depName = QuoteUtils.getField(accountItem, 1, ',');
                    int depCode = QuoteUtils.getIntField(accountItem, 3, ',');
                    // An entry whose first field is N and third field is 12 becomes "N,12".
                    depList.add(depName + "," + depCode);
                }
            }
            depCodes = depList.toArray(new String[0]);
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting that "N,12" entry sets yybCode to "12". sendLoginRequest later
                    // sends it as fundAccount.
                    yybItem = depCodes[position];
                    yybIndex = position;
                    mobileApp.yybCode = yybItem.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The spinner is preset to the index saved by saveBusinessCode.
            int sel=loadSavedBusinessCode();
            yybSpinner.setSelection(sel);
        } else {
            yybCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches all clicks registered in initListeners and checkBrokers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login_trade:
                account = userInput.getText().toString().trim();
                password = pwdInput.getText().toString().trim();
                // Checks run in order: network, account, password, captcha, then the phone-state
                // permission. The first failure stops the login.
                if (DeviceUtils.isNetworkAvailable(getActivity()) == false) { // 判断网络连接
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
                if(!checkAuthCode()){
                    return;
                }
                // Without the permission, the connection is made later in
                // onRequestPermissionsResult. With it, the device ids are read here and the
                // connection starts at once.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission 已授权");
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(addressList);
                }
                break;
            // Opens a slider popup for the minute value. A confirmed value is shown and saved both
            // to the store and to ProgressTimeGP.
            case R.id.layout_logingp_on:
                popupWindow = new LoginSeekBarPopup(getActivity(), 1);
                popupWindow.setAnimationStyle(R.style.PopupAnimation); // 动画效果
                if (popupWindow.isShowing()) { // 隐藏
                    popupWindow.dismiss();
                } else { // 显示
                    popupWindow.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String result) {
                            minuteText.setText(result + "分钟");
                            mobileApp.spUtils.putString("ProgressTimeGP_progress", result);
                            mobileApp.ProgressTimeGP =result;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            // Opens account management with request code 2. A picked account comes back through
            // onActivityResult as result code 577.
            case R.id.iv_user:
                Intent mIntent = new Intent(getActivity(), AccountManageActivity.class);
                mIntent.putExtra("from_which_page_account", 14);
                startActivityForResult(mIntent, 2);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            // With one account type or none there is nothing to choose, so the dialog is skipped.
            // The same applies to security modes below.
            case R.id.iv_accType:
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                userInput.setText("");
                break;
        }
    }

    /**
     * Preselects the entry whose code equals accountType, or index 0 when none matches. The choice
     * is saved as "account_type_gp", which loadTradeConfig reads as the default.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> types) {
        String[] accountNames = new String[types.size()];
        int selectedIndex = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {
                selectedIndex = i;
            }
            accountNames[i] = types.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(accountNames, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                // The choice takes effect for the next login at once and updates the field label
                // with the same code-7 rule as loadTradeConfig.
                mobileApp.spUtils.putInt("account_type_gp", types.get(which).code);
                accountType = types.get(which).code;
                if(types.get(which).code==7){
                    accountTypeText.setText("账户类型(客户号)");
                }else{
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }
    /**
     * Same pattern as the account-type dialog, for security modes saved as "auth_code_gp". The
     * button text then shows the chosen name.
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> types) {
        String[] accountNames = new String[types.size()];
        int selectedIndex = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == authType) {
                selectedIndex = i;
            }
            accountNames[i] = types.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(accountNames, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int which) {
                mobileApp.spUtils.putInt("auth_code_gp",types.get(which).code);
                authType = types.get(which).code;
                // Switching to the captcha draws a new code at once. Other modes clear the field
                // for a typed code.
                if (types.get(which).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Builds the trade connection for the given addresses and starts connecting. Results arrive as
     * Messages in processMessage.
     */
    private void connectTrade(List<String> addrList) {
        // Cleared so that connection errors from this attempt can show the chooser again.
        selectingAddress = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addrList);
        // initGpTradeNet leaves mTradegpNet null when it cannot build a connection, and then only
        // a toast is shown.
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        Logger.debug(logTag, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());
        // A dropped link reconnects through connectDefault, while a live link goes straight to
        // connectTrade with the fixed string.
        if (mobileApp.mTradegpNet.isNetConnected() == false) {
            mobileApp.mTradegpNet.connectDefault();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 发送登陆请求
     */
    public void login(final String account, final String password, final int authMode) {
        // The device id is resolved asynchronously. On failure DeviceUtils.getDeviceId() is sent
        // instead, so the login request is always sent either way.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String result) {
                sendLoginRequest(account, password, authMode, result);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, authMode, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills a LoginRequest from the arguments, the stored phone, the device ids, the branch code
     * and the config file version, then sends it.
     */
    private void sendLoginRequest(final String account, final String password, final int authMode, final String mac) {
        mobileApp.mTradegpNet.setHandler(handler);
        /**账户登录信息*/
        LoginRequest LoginInfo = new LoginRequest();
        // Callers pass accountType here, so this field carries the account type and not the
        // security mode.
        LoginInfo.accountType = authMode;
        LoginInfo.clientType = 0;
        LoginInfo.flag = 0;
        LoginInfo.account = account;
        LoginInfo.password = password;
        LoginInfo.phone = mobileApp.spUtils.getString("phone");
        LoginInfo.deviceId = mac;
        LoginInfo.macAddress = DeviceUtils.getDeviceInfo(getActivity());
        LoginInfo.imei = mobileApp.IMEI;
        LoginInfo.imsi = mobileApp.IMSI;
        LoginInfo.version = "V5.2.0.217(20191223-1)";
        LoginInfo.fundAccount = mobileApp.yybCode;
        LoginInfo.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the typed code. Every other mode sends an empty code, and a captcha
        // (mode 0) is only checked locally.
        if (authType == 4) {
            LoginInfo.authType = authType;
            LoginInfo.authCode = authCodeInput.getText().toString().trim();//验证码
        } else {
            LoginInfo.authType = authType;
            LoginInfo.authCode="";
        }

        LoginInfo.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.sendLoginRequest(LoginInfo);
        // The request is also kept as JSON in gpLoginInfo after sending.
        mobileApp.gpLoginInfo = new Gson().toJson(LoginInfo);
    }


    /**
     * Finishes a successful login: it saves the account for autofill and history, starts the
     * heartbeat off the UI thread, posts IntPair(2, 3) on EventBus, saves the time and branch, and
     * closes the host activity.
     */
    private void onLoginSuccess(){
        mobileApp.spUtils.putString("account_gp", account);//用于下次自动填写
        saveAccountRecord();
        // startHeartbeat runs on its own new thread, so the UI thread is not held while it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        // Subscribers receive IntPair(2, 3) after login, before the host closes.
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();
        saveBusinessCode();//保存上一次填写的营业部代码
        getActivity().finish();
    }


    /**
     * 保存登录账号信息
     */
    private void saveAccountRecord() {
        // Scans slots GP_Account0..GP_Account{COUNTGP} and removes the first one whose name equals
        // the account. For example, with COUNTGP 2 and the account in slot 1, slot 1 is removed
        // and the new record goes to slot 3.
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, fileStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, fileStore, "GP_Account" + i).name, account)) {
                    AccountStore.remove(fileStore, "GP_Account" + i);
                    break;
                }
            }
        }
        // The count is persisted only after addAccountRecord has raised it, so the next launch
        // scans the new slot too.
        addAccountRecord();
        mobileApp.spUtils.putInt( "GPACCOUNTVELUE", mobileApp.COUNTGP);
    }


    /**
     * Saves the account as a group record with an empty code and one item per shareholder name in
     * gpAccountInfo.
     */
    private void addAccountRecord() {
        // Incremented before saving, so each record takes the next unused slot number and the
        // count only grows.
        mobileApp.COUNTGP++;
        GroupInfo gpa = new GroupInfo();
        String zjzh = this.account;
        String name = "";
        gpa.name = zjzh;
        gpa.code = name;
        for (AccountInfo.Shareholder obj : mobileApp.gpAccountInfo.shareholders) {
            String gdzh = obj.name;
            GroupItem ga = new GroupItem();
            ga.name = gdzh;
            gpa.items.add(ga);
        }
        AccountStore.save(gpa, gson, fileStore, "GP_Account" + mobileApp.COUNTGP);
    }


    /**
     * 保持登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the current local time as "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
        String time;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        time = format.format(date).toString();
        Logger.verbose("当前时间：" + time);
        mobileApp.spUtils.putString("login_time_gp", ""+time);
    }
    /**
     * Handles the two screens started here: phone verification (request 1) and account management
     * (result 577).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling phone verification closes the host, so login cannot go on without a phone
        // number when SmsSwitch is on.
        if (requestCode == 1 && resultCode == getActivity().RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            userInput.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }


    /**
     * Spinner adapter over the static depCodes. Each row shows the branch name, the part before
     * the first comma.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until loadBusinessCodeSpinner has filled depCodes.
            return depCodes == null ? 0 : depCodes.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder tag so that recycled rows skip inflation and id
         * lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(com.lz.zs.R.layout.ql_spinner_yyb_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) convertView.findViewById(com.lz.zs.R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Example: "N,12" splits to ["N","12"] and shows "N".
            String[] yybs = depCodes[position].split(",");
            viewHolder.label.setText("" + yybs[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView label;
        }

    }
    /*保存营业部代码信息*/
    private void saveBusinessCode() {
        // Persists the spinner position, not the branch code. loadSavedBusinessCode returns it for
        // setSelection.
        if (needYyb == 1) {
            mobileApp.spUtils.putInt("Busines_Code", yybIndex);//营业部
        }
    }
    /**
     * Returns the stored "Busines_Code" position, which loadBusinessCodeSpinner passes to
     * setSelection.
     */
    private int loadSavedBusinessCode() {
        String yybChose = "" + mobileApp.spUtils.getInt( "Busines_Code");
        if (!TextUtils.isEmpty(yybChose)) {
            return mobileApp.spUtils.getInt("Busines_Code");
        }
        return 0;//默认为0
    }

    /**
     * Draws a new code from captcha.randomDigits(4) as the auth image background. Any typed code
     * is then stale.
     */
    private void refreshAuthCode() {
        authCodeText = captcha.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captcha.createCaptcha(authCodeText));
        captcha.createCaptcha(authCodeText).getBitmap().recycle();
        // In debug builds with captcha mode 0 the answer is filled in. In debug with other modes
        // the field is left unchanged, and release builds always clear it.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if(authType==0){
                authCodeInput.setText(authCodeText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Returns true when no check applies: a mode other than 0, or the captcha row disabled
     * (authCodeMode not 1).
     */
    private boolean checkAuthCode() {
        if(authType!=0){
            return true;
        }
        String inputCode = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            // The comparison is exact on the trimmed input. A wrong code also draws a new captcha,
            // so the next try must match the new image.
            if (!authCodeText.equals(inputCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }



    /**
     * Continues the login click once the request with code 122 is answered. The connection starts
     * whether or not the permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(addressList);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }

                break;
        }
    }
    /**
     * Restores the saved broker and wires the broker row. Only a qsdm of 0 uses broker selection,
     * and a missing key (default -1) skips it.
     */
    public void checkBrokers() {
        int qsdm = iniConfig.getInt("login","qsdm", -1);
        if (qsdm != 0) return;

        int code = mobileApp.spUtils.getInt("brokers_code");
        // A non-zero saved code restores the broker and loads its addresses and config through
        // updateBrokerInfo. Zero shows the selection prompt.
        if (code != 0) {
            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");
            updateBrokerInfo(mobileApp.mBrokersInfo);

        } else {
            qsText.setText("请选择券商");
        }
        /**选择券商*/
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list only when no broker is set or isTradeLogin is
        // false.
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens broker selection. The choice comes back as a WrapperBean event in onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * EventBus delivers this on the main thread because it updates views. An event without a
     * PairBean is ignored, and the broker is saved only after the screen has been updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean p = wrapperBean.getInfo();
        if (p == null) return;

        updateBrokerInfo(p);
        mobileApp.spUtils.putInt("brokers_code", p.code);
        mobileApp.spUtils.putString("brokers_name", p.name);
    }

    /**
     * Shows the broker, then rebuilds its trade address list and reloads the trade config for it.
     */
    private void updateBrokerInfo(PairBean brokersInfo) {
        qsText.setText(brokersInfo.name);
        mobileApp.mBrokersInfo = brokersInfo;
        String name = "appicon_" + brokersInfo.code;
        // The icon is looked up by resource name, e.g. code 5 gives "appicon_5". A lookup result
        // of 0 (not found) falls back to login_icon.
        int imgId = getResources().getIdentifier(name, "mipmap", context.getPackageName());
        Logger.debug(logTag, "imgId:" + imgId);
        qsIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        // A HashSet removes addresses found in both sources. As a result, the order of the final
        // list is not defined.
        Set<String> addr = new HashSet<>();
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(logTag, "serverAddrList=" + serverAddrList);
            // The number of "|" characters bounds the keys addr1..addrN that are tried. The loop
            // stops at the first empty key.
            int count = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }

                // Keeps entries that mention the broker name but not "期权", and stores the part
                // before the first "|".
                if (serveraddr.contains(brokersInfo.name)) {
                    if (!serveraddr.contains("期权")) {
                        Logger.debug(logTag, "serveraddr:" + serveraddr);
                        addr.add(serveraddr.split("\\|")[0]);
                    }
                }
            }
        }
        // The same filter is then applied to the addr_list/add value of the bundled brokers.cfg
        // asset.
        IniFile brokersfile = new IniFile();
        String s = brokersfile.readText(context, "brokers.cfg");
        brokersfile.parse(s);
        String addrList = brokersfile.getString("addr_list", "add", "");
        Logger.debug(logTag, "addrList=" + addrList);
        int count = countSubstring(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String serveraddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serveraddr)) {
                break;
            }

            if (serveraddr.contains(brokersInfo.name)) {
                if (!serveraddr.contains("期权")) {
                    Logger.debug(logTag, "localaddr:" + serveraddr);
                    addr.add(serveraddr.split("\\|")[0]);
                }
            }
        }
        List<String> laddr = new ArrayList<>();
        laddr.addAll(addr);
        for (String address : laddr) {
            Logger.debug(logTag, "Final addr--->" + address);
        }
        // The list is saved for showAddressDialog and initData, and narrowed to the saved choice
        // for the next login.
        mobileApp.spUtils.putList(laddr, "addr_trade_gp");
        addressList = filterAddresses(laddr, mobileApp.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(logTag, "读取配置文件:" + "trade_server" + brokersInfo.code + ".ini");
        // The configuration file is reset before tradeCfg is fetched again, so that
        // loadTradeConfig reads the new broker's account and auth settings.
        mobileApp.resetConfigurationFile();

        tradeCfg = mobileApp.getTradeCfg();
        loadTradeConfig();

    }

    /**
     * Counts matches by starting each search one character past the last match, so overlapping
     * matches count too. Example "a|b|c" with "|": matches at 1 and 3, then -1, giving 2. An empty
     * string gives 0.
     */
    private int countSubstring(String string, String substring) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index += 1;
            index = string.indexOf(substring, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only one error dialog is kept. A new error replaces a dialog that is still showing.
     */
    private DialogUtils errorDialog;
    /**
     * OK opens the server chooser and cancel just closes the dialog. Nothing is shown while the
     * chooser is open.
     */
    private void showErrorDialog(String msg) {
        if (selectingAddress) return;//如果在选择地址，没必要重试连接

        try {
            // The old dialog is closed before a new one is built, so two dialogs never stack.
            if ((errorDialog != null) && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(context, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // The chooser is opened before this dialog is dismissed.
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
            Logger.verbose(logTag + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the broker's saved addresses, labelling each with field 2 of its "|" form and marking
     * the current gpAddress. The chosen single address is used for a new connection.
     */
    private void showAddressDialog() {
        final List<String> addresses = mobileApp.spUtils.getList("addr_trade_gp");
        String addr = mobileApp.mConnectAddress.gpAddress;
        if ((addresses == null) || (addresses.size() < 1)){
            return;
        }

        List<String> list = new ArrayList<String>();
        int selectedIndex = 0;
        int i = 0;

        for (String a : addresses) {
            // Example: "host|Main" is shown as "Main", with " (当前连接服务器)" added when it equals the
            // current address.
            String addrDesc = QuoteUtils.getField(a, 2, '|');
            if (TextUtils.equals(a, addr)) {
                addrDesc += " (当前连接服务器)";
                selectedIndex = i;
            }
            list.add(addrDesc);
            i++;
        }

        // Set before showing, so errors are suppressed while the list is open. It stays true until
        // connectTrade runs again.
        selectingAddress = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(list , selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int index) {
                // Only the chosen address is passed on, so this attempt tries no fallback
                // addresses.
                List<String> newAddr = new ArrayList<>();
                newAddr.add(addresses.get(index));
                Logger.debug("address==选择==>" + newAddr.get(0));
                connectTrade(newAddr);
                selectingAddress = false;
            }
        });
        dialog.show();
    }

    /**
     * 过滤address
     * @param addresses 需要过滤的address
     * @param selectServerAddr 已选择的address
     */
    private List<String> filterAddresses(List<String> addresses, String selectServerAddr) {
        // Finds the first address containing the saved choice and returns it as a one-element
        // list. Otherwise the input list itself is returned. Example: ["hostA|A","hostB|B"] with
        // "hostB" gives ["hostB|B"].
        List<String> selectAddressList=new ArrayList<>();
        if(!TextUtils.isEmpty(selectServerAddr)){
           Iterator<String> iterator = addresses.iterator();
           while (iterator.hasNext()){
               String address = iterator.next();
               if(address.contains(selectServerAddr)){
                   selectAddressList.add(address);
                   break;
               }
           }
        }
        // An empty saved choice, or one that matches nothing, falls back to every address.
        if(selectAddressList.size()==0){
            return addresses;
        }else{
            return selectAddressList;
        }
    }

    /**
     * One config entry: display name, code sent and stored, and the extra numeric field.
     */
    private class AccountTypeItem {
        public String name = "";
        public int code;
        public int extra;
    }
}
