/*
 * Drives the stock trading login screen: it reads the broker's trade configuration to build the
 * account-type, verification-type and branch choices, checks the input, connects to the trade
 * server and sends the login request. Replies come back as handler messages into processMessage,
 * which moves the flow on through optional notice and risk dialogs, an optional forced password
 * change, and finally onLoginSuccess, which saves the account and closes the host activity. Most
 * state is shared through the application object (connection, account info, preferences), so
 * accountNo, password and authInput, set when the button is tapped, are reused when later messages
 * arrive. A broker change comes either from checkBroker at start or from an EventBus event, and
 * both rebuild the server address list and reload the configuration.
 */
package com.sellalia.ui.guangzhou.login;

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
import android.util.Log;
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
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuangZhouQLLoginGpFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QLLoginGpFragment.class.getSimpleName();

    private TextView titleText;
    private TextView backText;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeText;
    private Button loginButton;

    private LinearLayout timeLayout;
    private TextView minuteText;
    /**
     * Popup for choosing the minutes value shown in minuteText; a new one is built on each tap of
     * timeLayout.
     */
    LoginSeekBarPopup minutePopup;

    // 营业部
    private Spinner yybSpinner;
    private TextView yybText;
    private RelativeLayout yybLayout;

    private ImageView yybIcon;
    private ImageView userIcon;

    private ImageView authCodeImage;
    private EditText  authCodeInput;
    private RelativeLayout authCodeLayout;
    /**
     * Digits of the current locally drawn captcha; each refreshAuthCode call replaces them, so any
     * earlier answer stops matching.
     */
    private String    authCode;

    /**
     * Shared Gson used by saveAccountRecord and saveGpAccount to read and write the stored account
     * groups through AccountStore.
     */
    public Gson gson = new Gson();
    private DepartmentAdapter departmentAdapter = null;
    /**
     * 1 when the trade config asks for a branch ("yes"), otherwise -1; it controls both the branch
     * row and saveDepartmentCode.
     */
    private int               needDepartment    = -1;
    /**
     * Holds the selected "label,code" entry from departments; the part after the comma becomes
     * app.yybCode.
     */
    private String selectedDepartment    = ""; // 记录选中的营业部
    /**
     * Spinner position of the chosen branch, saved under "Busines_Code" after login; stays -1
     * until the spinner reports a selection.
     */
    private int    selectedDepartmentIndex= -1; // 选中营业部序号
    private        Button   checkButton;        // 认证类型
    private String accountNo;
    private String password;
    private String authInput;
    /**
     * Verification type code taken from authTypes or preferences; 0 means the local captcha is
     * checked, 4 means the typed code is sent with the login request, and 1 is set when the server
     * reports a device binding.
     */
    private int authCodeType;
    /**
     * Account type code sent in the login request; 7 is labelled as customer number, any other
     * value as fund account.
     */
    private int    accountType;
    /**
     * Read from iniConfig in initViews; checkAuthCode compares the typed captcha only when this is
     * 1.
     */
    private int  authCodeMode    = -1; // 0 不输入验证码 1 输入验证码

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private IniFile tradeCfg = null;
    /**
     * Candidate server addresses passed to connectTrade: either the full saved list or, after
     * filterAddresses, the single entry that matches the user's chosen server.
     */
    private List<String> tradeAddresses;
    /**
     * "label,code" branch entries built by initDepartment and read by the adapter and the spinner
     * listener; because the field is static, the latest build is shared by every instance of this
     * fragment.
     */
    private static String[] departments = null;
    /**
     * Options parsed from the trade config, keyed by position 0..n-1, so get(i) in the loops below
     * walks them in config order; authTypes holds the verification options in the same shape.
     */
    private SparseArray<AccountTypeOption> accountTypes  = new SparseArray<>();
    private SparseArray<AccountTypeOption> authTypes  = new SparseArray<>();
    /**
     * Opens broker selection; checkBroker attaches it to the broker row, and a chosen broker comes
     * back through onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account: {
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
                }
            }
        }
    };

    private TextView brokerNameText;
    private ImageView brokerIcon;
    private TextView clearView;
    /**
     * True while the server address picker is open, so showErrorDialog does not stack an error
     * dialog on top of it; connectTrade and a confirmed pick clear it.
     */
    private boolean dialogShowing;

    private QlMobileApp app;
    /**
     * Preferences handle given to AccountStore for the saved GP_Account entries; set in initViews.
     */
    public SpUtils accountStore;
    private DialogUtils dialog;
    protected IniFile zhongtaiConfig;

    /**
     * Besides returning the layout, this assigns app and iniConfig, which initViews, initData and
     * checkBroker read without setting them. When the SMS switch is on and no phone number is
     * stored, it starts the phone verification screen; if the user cancels that screen,
     * onActivityResult ends the host activity.
     */
    @Override
    public int getLayoutId() {
        app = QlMobileApp.getInstance();
        iniConfig = app.getMIniFile();
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);// 10 为股票
                // Request code 1 ties the cancel handling in onActivityResult to this launch.
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Receives messages sent by the trade connection to the inherited handler, which connectTrade,
     * sendLoginRequest and sendModifyPwdRequest pass to it. Code 100 reports progress through
     * arg1, 102 carries a server error text, 107 a disconnect and 205 a network failure; most
     * failure paths end by drawing a fresh captcha.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100: { // 连接成功
                // arg1 0: the connection is up, so the values are read again from the inputs and
                // the login request is sent.
                if (msg.arg1 == 0) { // 连接上交易服务器后登录
                    accountNo=accountInput.getText().toString().trim();
                    password=passwordInput.getText().toString().trim();
                    authInput=authCodeInput.getText().toString().trim();
                    loginWithDeviceInfo(accountNo, password, accountType);
                }
                else if (msg.arg1 == 1) {
                    // arg1 1: login accepted. The chosen types, the password and the typed code
                    // are kept on the account info, and sendModifyPwdRequest later reads
                    // tradePassword from there.
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.authType = authCodeType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authInput;
                    app.spUtils.putString("ACCOUNT" + accountNo, "");// 存账号(不存密码)
                    // With gpSdxEnable, a non-empty notice is shown first and its button leads to
                    // the risk dialog; without it the risk step is skipped and proceedLogin runs
                    // at once.
                    if (app.gpSdxEnable) {
                        String notice = app.gpAccountInfo.basicInfo.notice;
                        if (!TextUtils.isEmpty(notice)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", notice);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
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
                    } else {
                        proceedLogin();
                    }
                }else if(msg.arg1==25){
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    //修改密码成功以后
                    app.gpAccountInfo.basicInfo.authCode = authInput;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveDepartmentCode();
                    getActivity().finish();
                }
                break;
            }
            case 102: {
                if (msg.obj instanceof String) {
                    String  result = (String) msg.obj;
                    // Only when qsdm in the main config's login section is 34 and the error text
                    // reports an existing machine binding is the login sent again with
                    // verification type 1 instead of showing the error; the loading view stays up
                    // because a new reply is expected.
                    boolean sameDevice = this.app.getMIniFile().getInt("login", "qsdm",  0) == 34 && result.contains("您的账户已做过机器绑定");
                    if (sameDevice) {
                        Logger.debug("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithDeviceInfo(accountNo, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (result.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // The plain message is held back while an error dialog from showErrorDialog is
                    // still open.
                    if (dialog == null || !dialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            }
            case 107: // 断开连接
                app.isGpLogin = false;
                dismissLoading();
                // arg1 1 means the connection could not be made, which offers the server picker
                // through showErrorDialog; otherwise any text in obj is toasted.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 205: // 网络异常
                dismissLoading();
                // The failure is reported as a server problem, with the picker, when the device
                // has network, and as a network problem otherwise.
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
     * Last step before success. It is reached directly, after the risk dialog, or when the risk
     * check screen returns OK for request 101.
     */
    private void proceedLogin() {
        // 是否需要修改登录密码 0不需要修改  1需要修改
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }
    /**
     * Shows the server's risk text with its confirm label; with no risk text, login goes straight
     * on. Button value 1 or 2 continues the login, 3 or 4 opens the risk assessment, and any other
     * value only closes the dialog, leaving the user on this screen.
     */
    private void showRiskInfo() {
        String riskInfo = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.confirmText);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if ("1".equals(item.value) || "2".equals(item.value)) {
                        proceedLogin();
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {
                        String riskUrl = app.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(riskUrl)) {
                            // A web address opens in an external viewer and the login does not
                            // continue here. Other values are expected to hold a comma followed by
                            // at least one character, and that first character goes to
                            // RiskCheckActivity: "x,3ab" passes "3". A RESULT_OK for request 101
                            // resumes the login.
                            if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                // 跳转到风险评测网址
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(riskUrl);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                String urlVal = riskUrl.split(",")[1];
                                String proticalIndex = urlVal.substring(0, 1);
                                Log.d(TAG, "mutualInfoClick: " + proticalIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("protical_index", proticalIndex);
                                    extras.putInt("from_where", 2);
                                    intent.putExtras(extras);
                                    startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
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
     * Inflates the three password fields into a dialog; the confirm callback hands the inflated
     * view to modfiyPwd, which reads the fields from it.
     */
    private void showModifyPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog modifyDialog = new MultiChoiceDialog(getActivity());
        modifyDialog.setTitle("修改口令");
        modifyDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result,int index) {
                modfiyPwd(view);
            }
        });
        modifyDialog.show();
    }

    /**
     * Checks old, new and confirmation in that order and stops at the first empty field or a
     * mismatch; values are trimmed first, so leading or trailing spaces never reach the server.
     * Change type 4 is sent, and the new password is kept in authInput for the arg1 25 reply.
     */
    public void modfiyPwd(View view) {
        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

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
        authInput=newPwd;
        sendModifyPwdRequest(oldPwd, newPwd, 4);
    }

    /**
     * Reuses the account id and trade password saved when login was accepted. The handler is set
     * again first so the reply reaches processMessage.
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int changeType) {
        app.mTradegpNet.setHandler(handler);

        ParamItem paramItem = new ParamItem();
        // 账号
        paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        // 密码
        paramItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        // 原密码
        paramItem.name = oldPwd;
        // 新密码
        paramItem.value = newPwd;
        // 密码类型
        paramItem.kind = changeType;
        app.mTradegpNet.changePassword(paramItem);
    }

    /**
     * Hides the title row, reads authCodeMode, binds the views and restores COUNTGP, which
     * saveAccountRecord uses as the highest GP_Account slot number.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);//不显示标题

        authCodeMode=iniConfig.getInt("LoginAuthCode",  "authcode",  0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountInput = (EditText) rootView.findViewById(R.id.et_user);
        passwordInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        // 验证码
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);

        accountStore = SpUtils.getInstance(getActivity());
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountTextWatcher);

        initListeners();

    }

    /**
     * Sends all taps to onClick; the broker row gets its own listener in checkBroker instead.
     */
    protected void initListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        // 验证码刷新
        authCodeImage.setOnClickListener(this);
        //账号类型
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // 验证方式
        checkButton.setOnClickListener(this);
        // 清除账号
        clearView.setOnClickListener(this);
    }

    /**
     * Order matters. checkBroker may switch the broker and reload the config and addresses,
     * loadTradeConfig then rebuilds the type choices from the active config, and only after that
     * are the saved account, captcha row, minutes and filtered address list restored.
     */
    @Override
    public void initData() {
        checkBroker();
        loadTradeConfig();
        titleText.setText(R.string.ql_gp_trade_login);
        String qlAccount = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(qlAccount)) {
            accountInput.setText(qlAccount);
            // Puts the cursor after the restored account.
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        //有验证码则加载刷新，否则不加载
        if(authCodeMode==1){
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        }else{
            authCodeLayout.setVisibility(View.GONE);
        }

        // The saved minutes preference wins over the app default and is copied into
        // app.ProgressTimeGP.
        String progress = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress+"分钟");
            app.ProgressTimeGP = progress;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }

        tradeAddresses = app.spUtils.getList("addr_trade_gp");
        // Narrows the list to the server the user picked before, if one still matches.
        tradeAddresses = filterAddresses(tradeAddresses, app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Applies the verification choice to the input row. The choice stored under auth_code_gp wins,
     * with the first option's code as fallback. With one option the UI follows that option; with
     * several, the button shows the label of the first option whose code matches. Code 0 gives a
     * numeric captcha with its image, any other code a masked numeric field without the image.
     * Example: options 0 and 4 with a stored 4 show the label for 4 and hide the image.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            //第一次登陆时一般交易传值为 -1
            int authType = app.spUtils.getInt("auth_code_gp", -1);
            //如果第一次登陆直接先取第一个验证方式
            if (authType == -1) {
                authType = authTypes.get(0).typeCode;
            }
            if (authTypes.size() == 1) {
                // 单验证方式直接显示
                // 0 验证码 非0 口令验证码
                if (authTypes.get(0).typeCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    //口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).typeCode == authType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (authType == 0) { // 验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else { // 口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            authCodeType = authType;
        }
    }

    /**
     * Parses two '|'-separated lists from the login section. Account types take field 1 as label,
     * 2 as code and 3 as sub-code, while verification types take field 3 as code and 2 as
     * sub-code. String.split returns at least one element, so even an empty setting yields one
     * option and get(0) below finds an entry. It then refreshes the verification row and the
     * branch row.
     */
    private void loadTradeConfig() {
        // The config is fetched only when missing, so updateBrokerInfo assigns tradeCfg itself
        // after switching configuration files.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeValue = tradeCfg.getString("login", "账号类型", "");
        String authCodeTypeValue = tradeCfg.getString("login", "安全方式", "");

        // This version is sent later as fileVersion in the login request.
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        //解析账户类型
        String[] sp1 = accountTypeValue.split("\\|");
        accountTypes.clear();
        if (sp1.length > 0) {
            for (int i = 0, len = sp1.length; i < len; i++) {
                AccountTypeOption accountTypeOption = new AccountTypeOption();
                accountTypeOption.label = QuoteUtils.getField(sp1[i], 1, ',');
                accountTypeOption.typeCode = QuoteUtils.getIntField(sp1[i], 2, ',');
                accountTypeOption.subCode = QuoteUtils.getIntField(sp1[i], 3, ',');
                accountTypes.put(i, accountTypeOption);
            }
        }
        //从缓存中读取账号类型
        int savedType = app.spUtils.getInt("account_type_gp", -1);
        if (savedType == -1) {
            savedType = accountTypes.get(0).typeCode;
        }
        if (savedType == 7) {//若为客户账号类型
            accountTypeText.setText("账户类型(客户号)");
        } else {//非客户账号类型
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = savedType;

        //解析安全级别
        String[] sp2 = authCodeTypeValue.split("\\|");
        authTypes.clear();

        if (sp1.length > 0) {
            for (int i = 0, len = sp2.length; i < len; i++) {
                AccountTypeOption accountTypeOption = new AccountTypeOption();
                accountTypeOption.label = QuoteUtils.getField(sp2[i], 1, ',');
                accountTypeOption.typeCode = QuoteUtils.getIntField(sp2[i], 3, ',');
                accountTypeOption.subCode = QuoteUtils.getIntField(sp2[i], 2, ',');
                authTypes.put(i, accountTypeOption);
            }
        }

        updateAuthCodeView();

        initDepartment();
    }

    /**
     * 营业部
     */
    private void initDepartment() {
        // When branch selection is on, reads entries dep1..depN (N from DepAccount) from the
        // separate zhongtai config, skips empty ones and stores each as "field 1,field 3". An
        // entry whose fields give "Central" and 12 becomes "Central,12", and selecting it sets
        // app.yybCode to "12", which the login request sends as fundAccount.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String busine = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(busine, "yes")) {
            needDepartment = 1;
        } else {
            needDepartment = -1;
        }
        if (needDepartment == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiConfig = app.getTradZtMIniFile();
            int dep = zhongtaiConfig.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < dep; i++) {
                String dep_key = "dep" + (i + 1);
                String dep_value = zhongtaiConfig.getString("trade_zhongtai", dep_key, "");
                if (dep_value.length() > 0) {
                    String value = QuoteUtils.getField(dep_value, 1, ',');
                    int key = QuoteUtils.getIntField(dep_value, 3, ',');
                    depList.add(value + "," + key);
                }
            }
            departments = depList.toArray(new String[0]);
            departmentAdapter = new DepartmentAdapter();
            yybSpinner.setAdapter(departmentAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The global branch code is updated on selection, before login, so it is
                    // already set when the request is built.
                    selectedDepartment = departments[position];
                    selectedDepartmentIndex = position;
                    app.yybCode = selectedDepartment.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index written by saveDepartmentCode after an earlier login.
            yybSpinner.setSelection(getSavedDepartmentIndex());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Login path: the trimmed account and password must be non-empty and the captcha must pass. If
     * READ_PHONE_STATE is granted, the device identifiers are read and the connection starts here;
     * otherwise the permission is requested with code 122 and onRequestPermissionsResult continues
     * the flow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //  登录交易
             case R.id.btn_login_trade: {

                 //交易账户
                 accountNo = accountInput.getText().toString().trim();
                 password = passwordInput.getText().toString().trim();

                 if (TextUtils.isEmpty(accountNo)) {
                     showToast("输入账户不能为空！");
                     return;
                 }
                 if (TextUtils.isEmpty(password)) {
                     showToast("输入密码不能为空！");
                     return;
                 }
                 //验证码判断
                 if (!checkAuthCode()) {
                     return;
                 }

                 int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                 if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                     Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                     requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                 } else {
                     Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                     app.IMEI = DeviceUtils.getImei(getActivity());
                     app.IMSI = DeviceUtils.getImsi(getActivity());
                     connectTrade(tradeAddresses);
                 }
                 break;
             }
            case R.id.layout_logingp_on: {
                // The chosen value is shown with the minutes suffix and saved both as a preference
                // and on app.ProgressTimeGP.
                minutePopup = new LoginSeekBarPopup(getActivity(), 1);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    //弹出框位置
                    minutePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    minutePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String content) {
                            minuteText.setText(content + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", content);
                            app.ProgressTimeGP = content;
                        }
                    });
                }
                break;
            }
            //选择营业部
            case R.id.iv_yyb2:
                yybSpinner.performClick();//营业部;
                break;

            //弹出账户列表
            case R.id.iv_user:
                // Request 2 opens the saved accounts list; an account picked there comes back with
                // result code 577.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            //点击刷新验证码
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            //选择账户类型
            case R.id.iv_accType:
                // With one option or none there is nothing to choose, so the tap is ignored.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            //选择验证方式
            case R.id.bt_check:
                // The same rule applies to verification types.
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            //一键清空账号框
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }

    /**
     * Preselects the last option whose code equals accountType, or 0 when none does. A choice
     * saves its code under account_type_gp, becomes the accountType for the next login and updates
     * the label.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeOption> accountTypes) {
        String[] items = new String[accountTypes.size()];
        int savedIndex = 0;

        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).typeCode == accountType) {
                savedIndex = i;
            }
            items[i] = accountTypes.get(i).label;
        }
        MultiChoiceDialog accountTypeDialog = new MultiChoiceDialog(getActivity());
        accountTypeDialog.setItems(items, savedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int index) {
                // update persisted value and UI

                app.spUtils.putInt("account_type_gp", accountTypes.get(index).typeCode);
                accountType = accountTypes.get(index).typeCode;
                //7表示客户号
                if (accountTypes.get(index).typeCode==7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }

            }
        });

        accountTypeDialog.show();
    }
    /**
     * Works like the account type dialog but for verification types, saving auth_code_gp. Choosing
     * code 0 shows the image and draws a new captcha so there is a code to type; any other choice
     * clears the field and hides the image. The button text becomes the chosen label.
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeOption> authTypes) {
        // build items array
        String[] items = new String[authTypes.size()];
        int savedIndex = 0;

        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).typeCode == authCodeType) {
                savedIndex = i;
            }
            items[i] = authTypes.get(i).label;
        }
        MultiChoiceDialog authTypeDialog = new MultiChoiceDialog(getActivity());
        authTypeDialog.setItems(items, savedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int index) {
                // update persisted value and UI
                app.spUtils.putInt("auth_code_gp", authTypes.get(index).typeCode);
                authCodeType = authTypes.get(index).typeCode;
                // update auth input UI
                if (authTypes.get(index).typeCode == 0) {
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
                checkButton.setText(result);
            }
        });

        authTypeDialog.show();
    }

    // connect to trade server
    private void connectTrade(List<String> addrs) {
        // Clears dialogShowing, shows the loading view and builds the connection for the given
        // addresses; if that leaves no connection, it reports that no address is available. If the
        // socket is down it connects from scratch, otherwise it asks the live connection to go on
        // with a fixed version string; replies arrive in processMessage.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrs);

        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }

        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());

        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Sends the login once a device id is resolved and falls back to DeviceUtils.getDeviceId when
     * resolution fails, so a request is sent in both cases.
     */
    public void loginWithDeviceInfo(final String account, final String password, final int type) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, type, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, type, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the request from the arguments, the saved phone, the device identifiers, app.yybCode
     * and the config version. The typed code is sent only for verification type 4; every other
     * type sends its type with an empty code, including 0, whose captcha was already checked
     * locally. After sending, the request, password included, is kept as JSON in app.gpLoginInfo.
     */
    private void sendLoginRequest(String account, String password, int type, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = type;
        request.clientType = 0;

        request.flag = 0;

        request.account = account;
        request.password = password;
        request.phone = app.spUtils.getString("phone");
        request.deviceId = deviceId;
        request.macAddress = DeviceUtils.getMacAddress(getActivity());
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;
        request.deviceModel = android.os.Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authCodeType == 4) {
            request.authType = authCodeType;
            request.authCode = authCodeInput.getText().toString().trim();
        } else {
            request.authType = authCodeType;
            request.authCode = "";
        }

        request.fileVersion = app.fileVersion;

        app.mTradegpNet.sendLoginRequest(request);

        app.gpLoginInfo = new Gson().toJson(request);
    }

    /**
     * Saves the account as the default for next time, records it in the saved list, posts an
     * IntPair(2, 3) event, starts the heartbeat, stores the login time and branch index, and
     * closes the host activity.
     */
    private void onLoginSuccess() {
        app.isGpLogin = true;

        app.spUtils.putString("account_gp", accountNo);
        saveAccountRecord();
        EventBus.getDefault().post(new IntPair(2, 3));
        // The heartbeat starts on its own thread; finish() below does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳" );
            }
        }).start();
        saveLoginTime();
        saveDepartmentCode();

        getActivity().finish();
    }
//注册登录列表
    private void saveAccountRecord() {
        // remove the existing record of this account
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            // Scans slots GP_Account0 through GP_Account{COUNTGP} and deletes only the first entry
            // for this account, so the entry saved next lands in the newest slot. Example: with
            // COUNTGP 3 and the account in slot 2, slot 2 is removed and saveGpAccount writes slot
            // 4.
            if ((AccountStore.load(gson, accountStore, "GP_Account" + i) != null) && TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, accountNo)) {
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        saveGpAccount(); // save the account
        // The counter is saved after saveGpAccount has raised it, so slot numbers keep growing and
        // removed slots are not filled again.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }
    /**
     * 保存账户信息
     */
    private void saveGpAccount() {
        // Takes the next slot number and stores the account with an empty code field and one child
        // per shareholder name from the login reply.
        app.COUNTGP += 1;
        String ql_gp_account = accountNo;
        String qlGpPassword = "";
        //股票登录
        // 构建用户list
        GroupInfo option = new GroupInfo();
        option.name = ql_gp_account;
        option.code = qlGpPassword;
        for (AccountInfo.Shareholder cost : app.gpAccountInfo.shareholders) {
            GroupItem child = new GroupItem();
            child.name = cost.name;
            option.items.add(child);
        }
        AccountStore.save(option, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Stores the current local time as yyyy-MM-dd HH:mm:ss under login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = simpleDateFormat.format(new Date());
        Logger.debug("当前时间：" + currentDate);
        app.spUtils.putString("login_time_gp", "" + currentDate);
    }

    /**
     * Branches on the result code first. OK resumes the login only for the risk check (101), 577
     * fills in the account picked in the accounts list, and a cancel of the phone verification
     * (request 1) posts IntPair(0, 0) and closes the host activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        switch (resultCode) {
            case Activity.RESULT_OK://通过
                if (requestCode == 101) {
                    proceedLogin();
                }
                break;
            case 577:
                //股票账户选择
                String mAccountGp = data.getStringExtra("account_gp_zjzh");
                accountInput.setText(mAccountGp);
                break;
            case Activity.RESULT_CANCELED://退出
                if (requestCode == 1) {
                    EventBus.getDefault().post(new IntPair(0, 0));
                    getActivity().finish();
                }
                break;

            default:
                break;
        }
    }
    /**
     * Saves the spinner index, not the branch code, and only when a branch is required.
     */
    private void saveDepartmentCode() {
        if (needDepartment == 1) {
            app.spUtils.putInt("Busines_Code", selectedDepartmentIndex); // 营业部index
        }
    }

    /**
     * Reads back the index written by saveDepartmentCode.
     */
    private int getSavedDepartmentIndex() {
        String department = app.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(department)) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }
    /**
     * Draws four random digits into the captcha image and keeps them in authCode for
     * checkAuthCode. In debug builds the digits are filled in when the captcha type is active;
     * otherwise the input is cleared, so an old answer is not submitted against the new code.
     */
    private void refreshAuthCode() {
        authCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(authCode));
        captchaGenerator.createCaptcha(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Only the local captcha (type 0) with authCodeMode 1 is checked; every other combination
     * passes. Empty input and a mismatch both fail, and a mismatch also draws a new code: code
     * "4821" with input "4812" shows the error and replaces the code.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String input = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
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
        return true;
    }

    /**
     * Continues the login after request 122 either way. If granted, it reads IMEI and IMSI; if
     * denied, it stores fixed marker strings. Both branches then connect to the current addresses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 122) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(tradeAddresses);
            } else {
                app.IMEI = "NoPermissionGetIMEI";
                app.IMSI = "NoPermissionGetIMSI";
                connectTrade(tradeAddresses);
            }
        }
    }
    /**
     * Runs only when qsdm in the main config's login section is 0; a missing key reads as -1 and
     * returns. A saved broker code other than 0 restores that broker with its addresses and
     * config; otherwise the prompt to pick a broker is shown. The broker row opens selection when
     * no broker is set or the app is not logged into trading.
     */
    public void checkBroker() {
        if (iniConfig.getInt("login","qsdm", -1) != 0) {
            return;
        }

        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");

            updateBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }

        // 点击切换账户
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }
    /**
     * EventBus callback on the main thread. Events without broker info are ignored; any other
     * event switches the broker and saves its code and name so checkBroker restores them next
     * time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean brokerInfo = wrapperBean.getInfo();
        if (brokerInfo == null) {
            return;
        }

        updateBrokerInfo(brokerInfo);
        app.spUtils.putInt("brokers_code", brokerInfo.code);
        app.spUtils.putString("brokers_name", brokerInfo.name);
    }
    /**
     * Shows the broker's name and icon (appicon_<code> from mipmap, else the default icon), then
     * rebuilds its trade server list, saves it as addr_trade_gp, narrows it to the user's chosen
     * server and reloads the configuration.
     */
    private void updateBrokerInfo(PairBean brokerInfo) {
        brokerNameText.setText(brokerInfo.name);
        app.mBrokersInfo = brokerInfo;

        String text = "appicon_" + brokerInfo.code;
        int imgId = this.getResources().getIdentifier(text, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId != 0) {
            brokerIcon.setImageResource(imgId);
        } else {
            brokerIcon.setImageResource(R.mipmap.login_icon);
        }

        // A HashSet merges the cached and bundled addresses without duplicates, so the order of
        // the saved list is not fixed.
        Set<String> set = new HashSet<>();

        String cfgInfo = "addr_list";
        String ss = app.spUtils.getString(cfgInfo);
        if (!TextUtils.isEmpty(ss)) {
            Logger.debug(TAG, "serverAddrList=" + ss);
            // The number of '|' characters sets how many addrN keys are tried, starting at addr1;
            // the first key with no value ends the scan.
            int count = countOccurrences(ss, "|");
            for (int i = 1; i <= count; i++) {
                String addrString = QuoteUtils.getKeyValue(ss, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrString)) {
                    break;
                }

                if (addrString.contains(brokerInfo.name)) {
                    // Entries that name the broker are kept unless they mention options (期权), and
                    // only the text before the first '|' is stored.
                    if (!addrString.contains("期权")) {
                        Logger.debug(TAG, "serveraddr:" + addrString);
                        String[] s = addrString.split("\\|");
                        set.add(s[0]);
                    }
                }
            }
        }

        IniFile brokersCfg = new IniFile();
        // The bundled brokers.cfg list is merged the same way, so a broker still gets addresses
        // when nothing is cached.
        brokersCfg.parse(brokersCfg.readText(context, "brokers.cfg"));
        String addrList = brokersCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);

        int j = countOccurrences(addrList, "|");
        for (int m = 1; m <= j; m++) {
            String addrString = QuoteUtils.getKeyValue(addrList, "addr" + m, '=', ',');
            if (TextUtils.isEmpty(addrString)) {
                break;
            }

            if (addrString.contains(brokerInfo.name)) {
                if (!addrString.contains("期权")) {
                    Logger.debug(TAG, "localaddr:" + addrString);
                    String[] s = addrString.split("\\|");
                    set.add(s[0]);
                }
            }
        }

        List<String> addrs = new ArrayList<>();
        addrs.addAll(set);

        for (String addr : addrs) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }

        app.spUtils.putList(addrs, "addr_trade_gp");
        tradeAddresses = filterAddresses(addrs, app.spUtils.getString("select_addr_trade_gp"));

        String serverCfg = "trade_server" + brokerInfo.code + ".ini";
        Logger.debug(TAG, "读取配置文件:" + serverCfg);

        // tradeCfg is assigned before loadTradeConfig because that method fetches the config only
        // when the field is null.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }
    /**
     * Counts matches of sub by searching again one character past each previous hit. For "a|b|c"
     * with "|", hits at 1 and 3 give 2; empty text gives 0. With longer substrings, overlapping
     * matches count, so "aaa" with "aa" gives 2.
     */
    private int countOccurrences(String text, String sub){
        int indx=-2;
        int quan=0;
        while(indx != -1){
            if (indx == -2) {
                indx++;
            }
            indx=text.indexOf(sub,indx+1);
            if(indx!=-1){
                quan++;
            }
        }
        return quan;
    }
    /**
     * Shows the clear button only while the account field has text, including text restored in
     * initData or picked from the accounts list.
     */
    TextWatcher accountTextWatcher  = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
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
    /**
     * 错误提示框
     */
    private void showErrorDialog(String msg) {
        // Skipped while the address picker is open. Any open dialog is closed and replaced, so
        // only one is shown. OK opens the server picker so the user can retry on another address,
        // and cancel just closes the dialog. Errors while showing are logged and go no further.
        if (dialogShowing) return;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", msg, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    GuangZhouQLLoginGpFragment.this.showAddressDialog();
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.debug(TAG + "--->DialogShow:" + e.toString());
        }
    }
    /**
     * 地址列表
     */
    private void showAddressDialog() {
        // Lists the saved addresses by their second '|' field, marking and preselecting the one
        // that app.mConnectAddress reports as current; nothing is shown when the list is empty.
        // Confirming connects to that single address only.
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> displayAddresses = new ArrayList<>();
        int selectedIndex = 0;
        int i = 0;
        for (String s : addresses) {
            String addrName = QuoteUtils.getField(s, 2, '|');
            if (TextUtils.equals(s, currentAddr)) {
                addrName += " (当前连接服务器)";
                selectedIndex = i;
            }
            displayAddresses.add(addrName);
            i++;
        }
        dialogShowing = true;
        String title = "选择交易服务器";
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this.context);
        singleChoiceDialog.setTitle(title);
        singleChoiceDialog.setItems(displayAddresses, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String text, int index) {
                List<String> addrs = new ArrayList<>();
                addrs.add(addresses.get(index));
                Logger.debug("address==选择==>" + addrs.get(0));
                connectTrade(addrs);
                dialogShowing = false;
            }
        });
        singleChoiceDialog.show();
    }
    /**
     * 地址列表过滤
     */
    private List<String> filterAddresses(List<String> src, String selected) {
        // Returns a new list holding only the first entry that contains the selected text, or the
        // original list unchanged when the selection is empty or nothing matches. Example: ["a|x",
        // "b|y"] with "b" gives ["b|y"]; with "c" it gives the original list.
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selected)) {
            for (String s : src) {
                if (s.contains(selected)) {
                    result.add(s);
                    break;
                }
            }
        }

        if (result.size() == 0) {
            return src;
        }
        return result;
    }
    /**
     * Parsed option shared by account types and verification types; typeCode is the value saved
     * and sent, and label is the text shown.
     */
    private class AccountTypeOption {
        public String label = "";
        public int typeCode;
        public int subCode;
    }

    /**
     * Spinner adapter over the static departments array; getItem returns the position itself.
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
            DepartmentViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new DepartmentViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (DepartmentViewHolder) convertView.getTag();
            }

            // Only the label before the comma is shown; the selection listener uses the code after
            // it.
            String[] sp = departments[position].split(",");
            holder.textView.setText("" + sp[0]);
            return convertView;
        }

        public final class DepartmentViewHolder {
            public TextView textView;
        }
    }
}
