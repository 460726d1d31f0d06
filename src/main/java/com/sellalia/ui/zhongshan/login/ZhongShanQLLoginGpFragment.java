/*
 * Runs the stock-trading login screen. It loads account-type, security-method and branch options
 * from the trade configuration, checks the input, connects to a trade server and sends a login
 * request. Server replies arrive in processMessage, which chains connect, login, then an optional
 * account hint, risk notice and password-change dialog before onLoginSuccess saves the account,
 * time and branch and finishes the activity. In free-login mode, choosing a broker rebuilds the
 * trade address list and reloads the trade configuration through applyBrokerInfo. Most shared
 * state lives on the application object (qlApp and app) and its SpUtils store.
 */
package com.sellalia.ui.zhongshan.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles clicks on its own views through onClick. Replies from the trade connection come through
 * processMessage, and broker choices come through the EventBus subscriber onEvent.
 */
public class ZhongShanQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = QLLoginGpFragment.class.getSimpleName();


    private RelativeLayout layoutAuthCode, layoutBranchCode;
    private String account, password;
    private String authCodeInput; //验证码输入框内容或口令
    private int authType; //当前验证码类型
    private int accountType; //当前账号类型

    private QlMobileApp qlApp;
    private List<String> tradeAddresses;
    public Gson gson = new Gson();
    /**
     * Read from LoginAuthCode/authcode in initViews. Only the value 1 shows the captcha row and
     * lets checkAuthCode verify input; -1 means it has not been read yet.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Digits last drawn by refreshAuthCode; checkAuthCode compares the typed code against this
     * exact string.
     */
    private String authCodeText;

    /**
     * Loaded lazily by loadTradeConfig or loadBranchConfig, and replaced in applyBrokerInfo after
     * the configuration is reset for a new broker.
     */
    private IniFile tradeCfg = null; //交易服务器配置文件

    public SpUtils accountStore;//本地配置文件帮助类，用来存储账号

    /**
     * Keyed by position 0..n-1 in the config string, so the choice dialogs can turn a list
     * position straight into an option.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    private SparseArray<LoginOption> authTypes = new SparseArray<>();

    private TextView tvTitle, tvBack, tvQs, tvAccountType, tvProgressMinute, tvClear;
    private ImageView ivQsIcon, ivUser, ivAuthCode, ivBranchArrow;
    private EditText etUser, etPassword, etAuthCode;
    private Button btCheck, btnLogin;
    private LinearLayout layoutProgressTime;

    LoginSeekBarPopup timePopup;

    private Spinner spinnerBranch; //营业部
    private TextView tvBranch; //营业部名称

    /**
     * Static, so every instance shares it. Holds the "name,code" strings built by
     * loadBranchConfig, which BranchAdapter and the spinner listener split on the comma.
     */
    private static String[] branchItems = null;

    private BranchAdapter branchAdapter = null;

    /**
     * 1 when the trade config says "yes", otherwise -1. It decides whether the branch row is shown
     * and whether saveBranchSelection writes anything.
     */
    private int needBranch = -1; //是否需要营业部

    private String selectedBranch = "";//营业部
    /**
     * Stays -1 until the spinner reports a selection; saveBranchSelection stores it under
     * Busines_Code.
     */
    private int selectedBranchIndex = -1; //选择营业部的索引
    private DialogUtils errorDialog;
    /**
     * True while the server chooser from showAddressDialog is open, which keeps showErrorDialog
     * from stacking another dialog. connectTradeServer and the chooser's confirm both reset it to
     * false.
     */
    private boolean dialogLocked; //是否显示dialog的标识
    protected IniFile zhongtaiIniFile;

    @Override
    public int getLayoutId() {
        qlApp = app;
        iniConfig = app.getMIniFile();
        int sdxIsOn = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (sdxIsOn == 1 && TextUtils.isEmpty(qlApp.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // Replies posted by mTradegpNet to this fragment's handler. For what 100, arg1 0 continues
        // to requestLogin, arg1 1 completes login and arg1 25 follows a password change; 107, 102
        // and 205 report failures, and each failure case redraws the captcha.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {//连接交易成功
                    // Connecting is asynchronous, so the fields are read again here. onClick
                    // already rejected empty account and password before it connected.
                    account = etUser.getText().toString().trim();//校验过了
                    password = etPassword.getText().toString().trim();
                    authCodeInput = etAuthCode.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    dismissLoading();
                    // Keeps the options and password used for this session; requestModifyPwd later
                    // sends tradePassword from here.
                    qlApp.gpAccountInfo.basicInfo.authType = authType;
                    qlApp.gpAccountInfo.basicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.basicInfo.tradePassword = password;
                    qlApp.gpAccountInfo.basicInfo.authCode = authCodeInput;
                    qlApp.spUtils.putString("ACCOUNT" + account, "");
                    if (app.gpSdxEnable) { //如果需要显示风险信息，那就在验证码验证通过后显示风险信息窗口
                        // A non-empty account hint is shown first and showRiskInfo runs once its
                        // button is pressed. Without a hint, the risk info follows at once.
                        String tips = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(tips)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", tips);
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
                        checkAndLogin();
                    }
                } else if (msg.arg1 == 25) //认证口令变更
                {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // modfiyPwd set authCodeInput to the new password, so the changed value is the
                    // one stored here.
                    qlApp.gpAccountInfo.basicInfo.authCode = authCodeInput;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBranchSelection();
                    getActivity().finish();
                }
                break;
            case 107:
                app.isGpLogin = false;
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
            case 102:
                if (msg.obj instanceof String) {
                    String failText = (String) msg.obj;
                    // Only when the configured qsdm is 34, a machine-binding failure is not shown.
                    // Login is sent again with authType forced to 1, and the loading indicator
                    // stays up.
                    int qsIndex = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (qsIndex == 34 && failText.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (failText.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Skips the message while an error dialog is already on screen, so the two
                    // never overlap.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // With a working network, the failure is treated as a server problem, and the
                // error dialog offers the server chooser; without a network, only a toast appears.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }

    }

    private void showRiskInfo() {
        // Shows the risk notice with buttons built from riskButtons. With no notice, login goes
        // straight on to checkAndLogin.
        String guide = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(guide)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", guide);
            args.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // Button values "1" and "2" continue the login. "3" and "4" open riskUrl
                    // instead, and login does not finish from this dialog.
                    if ("1".equals(item.value) || "2".equals(item.value)) {
                        checkAndLogin();
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {
                        final String url = app.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(url)) {
                            // Web addresses open in an external viewer through ACTION_VIEW.
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                // Any other riskUrl is read as comma-separated, and only the first
                                // character of its second field is passed on; for example "x,2y"
                                // gives "2". RiskCheckActivity replies with request code 101, and
                                // onActivityResult continues login on RESULT_OK.
                                String para = url.split(",")[1];
                                String protical_index = para.substring(0, 1);
                                Log.d(TAG, "mutualInfoClick: " + protical_index);
                                try {
                                    Intent intentyhxy = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protical_index);
                                    bundle.putInt("from_where", 2);
                                    intentyhxy.putExtras(bundle);
                                    startActivityForResult(intentyhxy, 101);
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
            checkAndLogin();
        }
    }

    /**
     * Last step before success. Login completes at once only when needModifyPwd is not "1";
     * otherwise it completes later through the arg1 25 reply to the password change.
     */
    private void checkAndLogin() {
        if ("1".equals(qlApp.gpAccountInfo.basicInfo.needModifyPwd)) { //需要修改口令
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess(); //非必须修改口令直接登录成功
        }
    }

    private void showModifyPwdDialog() {
        // The inflated view is handed to modfiyPwd when the dialog button is chosen, so the three
        // password fields are read from it.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    public void modfiyPwd(View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);
        //原密码
        String pwd = etPwd.getText().toString().trim();
        // Each field must be non-empty, and new and confirm must match; the first failed check
        // shows a toast and sends nothing.
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        //新密码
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
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        // Set before the request so that the arg1 25 handler saves the new value as authCode.
        authCodeInput = newPwd;

        // The old input goes to ParamItem.name, the new one to value, with kind 4.
        requestModifyPwd(pwd, newPwd, 4);
    }

    private void requestModifyPwd(String account, String pwd, int type) {
        // Rebinds the handler so that the reply reaches processMessage as what 100, arg1 25.
        qlApp.mTradegpNet.setHandler(handler);
        ParamItem param = new ParamItem();
        param.fundAccount = qlApp.gpAccountInfo.basicInfo.accountId;
        // Uses the account id and trade password saved when the arg1 1 reply arrived.
        param.password = qlApp.gpAccountInfo.basicInfo.tradePassword;
        param.name = account;
        param.value = pwd;
        param.kind = type;
        qlApp.mTradegpNet.changePassword(param);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Must be read before initData, which uses it to show or hide the captcha row.
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        tvTitle = rootView.findViewById(R.id.tv_title);
        tvBack = rootView.findViewById(R.id.tv_back);
        tvQs = rootView.findViewById(R.id.tv_qs);
        ivQsIcon = rootView.findViewById(R.id.iv_qsicon);
        etUser = rootView.findViewById(R.id.et_user);
        etPassword = rootView.findViewById(R.id.et_pwd);
        tvAccountType = rootView.findViewById(R.id.tv_type);
        btnLogin = rootView.findViewById(R.id.btn_login_trade);
        layoutProgressTime = rootView.findViewById(R.id.layout_logingp_on);
        tvProgressMinute = rootView.findViewById(R.id.tv_logingp_minute);
        spinnerBranch = rootView.findViewById(R.id.spinner_yyb);
        tvBranch = rootView.findViewById(R.id.tv_yyb);
        layoutBranchCode = rootView.findViewById(R.id.rl_yyb_code);
        ivBranchArrow = rootView.findViewById(R.id.iv_yyb2);
        ivUser = rootView.findViewById(R.id.iv_user);
        etAuthCode = rootView.findViewById(R.id.et_authCode);
        ivAuthCode = rootView.findViewById(R.id.iv_authCode);
        layoutAuthCode = rootView.findViewById(R.id.rl_login_authcode);
        tvClear = rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        // COUNTGP is the highest account slot index in use; saveAccountRecord scans slots
        // 0..COUNTGP and then appends after it.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        btCheck = rootView.findViewById(R.id.bt_check);
        // The watcher only toggles the clear button; it does not change account state.
        etUser.addTextChangedListener(accountTextWatcher);
        initListeners();

    }

    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutProgressTime.setOnClickListener(this);
        layoutBranchCode.setOnClickListener(this);
        ivBranchArrow.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void initData() {
        // When a saved broker exists, initBrokerInfo already resets the configuration and loads
        // the options through applyBrokerInfo; loadTradeConfig then reads the current tradeCfg
        // once more.
        initBrokerInfo();
        loadTradeConfig();

        tvTitle.setText(R.string.ql_gp_trade_login);
        //读取账号信息
        String accountString = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(accountString)) {
            etUser.setText(accountString);
            etUser.setSelection(etUser.getText().toString().trim().length());
        }
        //验证码
        if (authCodeSwitch == 1) {
            layoutAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            layoutAuthCode.setVisibility(View.GONE);
        }
        //运行进度
        String time = qlApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(time)) {
            tvProgressMinute.setText(time + "分钟");
            qlApp.ProgressTimeGP = time;
        } else {
            tvProgressMinute.setText(qlApp.ProgressTimeGP + "分钟");
        }

        //查询出之前有选过的地址
        tradeAddresses = tradeAddresses = filterAddresses(qlApp.spUtils.getList("addr_trade_gp"), qlApp.spUtils.getString("select_addr_trade_gp"));

    }

    /**
     * Sets up the security input from authTypes. The saved auth_code_gp wins; when nothing is
     * saved (-1), the first option's code is used. Code 0 means a drawn captcha, and other codes
     * mean a numeric password-style code.
     */
    private void refreshAuthCodeInput() {
        //刷新验证码
        if (authTypes.size() > 0) {
            int authTye = qlApp.spUtils.getInt("auth_code_gp", -1);
            if (authTye == -1) {
                authTye = authTypes.get(0).code;
            }
            // With several options, the choice button stays visible to allow switching and shows
            // the matching option's name. With exactly one option, the button is hidden for
            // captcha and shown only as a label otherwise.
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i ++) {
                    if (authTypes.get(i).code == authTye) {
                        btCheck.setText(authTypes.get(i).name);
                        break;
                    }
                }
                if (authTye == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }

            } else {
                if (authTypes.get(0).code == 0) { //验证码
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
                    btCheck.setText(authTypes.get(0).name);
                }
            }
            // authType takes the chosen code even when no option matched it, in which case the
            // button text is left as it was.
            authType = authTye;
        }
    }

    //账号类型，安全方式
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String accStr = tradeCfg.getString("login", "账号类型", "");
        String authStr = tradeCfg.getString("login", "安全方式", "");
        qlApp.fileVersion = tradeCfg.getString("base", "ver", "");

        // Entries are separated by '|' and fields by ','. Account types take the name from field
        // 1, the code from field 2 and extra from field 3.
        String[] accs = accStr.split("\\|");
        accountTypes.clear();
        if (accs.length > 0) {
            for (int i = 0; i < accs.length; i++) {
                LoginOption option = new LoginOption();
                option.name = QuoteUtils.getField(accs[i], 1, ',');
                option.code = QuoteUtils.getIntField(accs[i], 2, ',');
                option.extra = QuoteUtils.getIntField(accs[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        // The saved account_type_gp wins, else the first option's code. Code 7 gets the
        // customer-number label and every other code gets the fund-account label.
        int accT = qlApp.spUtils.getInt("account_type_gp", -1);
        if (accT == -1) {
            accT = accountTypes.get(0).code;
        }

        if (accT == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }

        accountType = accT;
        // Security methods put the code in field 3 and extra in field 2, the reverse of account
        // types.
        String[] auths = authStr.split("\\|");
        authTypes.clear();
        if (accs.length > 0) {
            for (int i = 0; i < auths.length; i++) {
                LoginOption option = new LoginOption();
                option.name = QuoteUtils.getField(auths[i], 1, ',');
                option.code = QuoteUtils.getIntField(auths[i], 3, ',');
                option.extra = QuoteUtils.getIntField(auths[i], 2, ',');
                authTypes.put(i, option);
            }
        }

        // authTypes must be filled before this call, because refreshAuthCodeInput reads its size
        // and codes.
        refreshAuthCodeInput();

        loadBranchConfig();
    }


    //读取营业部配置文件
    private void loadBranchConfig(){
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }

        // Only the exact string "yes" turns on the branch row; a missing key defaults to "no".
        String bb = tradeCfg.getString("login", "是否需要设置营业部", "no");//是否需要营业部
        if (TextUtils.equals(bb, "yes")) {
            needBranch = 1;
        } else {
            needBranch = -1;
        }

        if (needBranch == 1) {
           layoutBranchCode.setVisibility(View.VISIBLE);

             zhongtaiIniFile = qlApp.getTradZtMIniFile();

            //读取配置文件
            int count = zhongtaiIniFile.getInt("trade_zhongtai", "DepAccount", 0);

            List<String> branchList = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                String keyStr = "dep" + (i + 1);
                String depStr = zhongtaiIniFile.getString("trade_zhongtai", keyStr, "");
                // Empty entries are skipped, so spinner positions count only the non-empty dep
                // keys.
                if (depStr.length() > 0) {
                    String name = QuoteUtils.getField(depStr, 1, ',');
                    int code = QuoteUtils.getIntField(depStr, 3, ',');
                    // Each item keeps the name from field 1 and the code from field 3 as
                    // "name,code".
                    branchList.add(name + "," + code);
                }
            }
            branchItems = branchList.toArray(new String[0]);

            branchAdapter = new BranchAdapter();
            spinnerBranch.setAdapter(branchAdapter);
            spinnerBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The code after the comma becomes yybCode, which sendLoginRequest sends as
                    // fundAccount.
                    selectedBranch = branchItems[position];
                    selectedBranchIndex = position;
                    qlApp.yybCode = selectedBranch.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Restores the index saved by saveBranchSelection after a successful login.
            int index = getSavedBranchIndex();
            spinnerBranch.setSelection(index);

        } else {
           layoutBranchCode.setVisibility(View.GONE);
        }
    }



    @Override
    public void onClick(View v) {
        // One handler serves every view registered in initListeners and initBrokerInfo, and
        // dispatches on the view id.
        int id = v.getId();

        if (id == R.id.btn_login_trade) {
            account = etUser.getText().toString().trim();
            password = etPassword.getText().toString().trim();

            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            // Returns false after showing its own message, so nothing more is needed here.
            if (!checkAuthCode()) {
                return;
            }

            // Without READ_PHONE_STATE, the connection waits for the permission reply under
            // request code 122, which then connects whether or not access was granted.
            int noPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
            if (noPermission != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceUtils.getImei(getActivity());
                qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                // Connecting leads to a what 100, arg1 0 reply, which sends the actual login.
                connectTradeServer(tradeAddresses);
            }

        }

        else if(id == R.id.layout_logingp_on) {//选择运行时间,进度
            // The confirmed minutes are written to ProgressTimeGP_progress and to
            // qlApp.ProgressTimeGP, and initData reads them back.
            timePopup = new LoginSeekBarPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(layoutProgressTime, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String progress) {
                        tvProgressMinute.setText(progress + "分钟");
                        qlApp.spUtils.putString("ProgressTimeGP_progress", progress);
                        qlApp.ProgressTimeGP = progress;
                    }
                });
            }
        }

        else if(id == R.id.iv_yyb2) {//营业部
            // The arrow opens the same dropdown as tapping the spinner.
            spinnerBranch.performClick();
        }
        else if(id == R.id.iv_user) {//用户
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            // The account list returns with result code 0x241 and the account in the
            // account_gp_zjzh extra; onActivityResult puts it in the user field.
            startActivityForResult(intent, 2);
        }
        else if (id == R.id.iv_authCode){
            refreshAuthCode();
        }
        else if (id == R.id.iv_accType) {
            // With a single option there is nothing to choose, so the tap is ignored.
            if (accountTypes.size() > 1) {
                showAccountTypeDialog(accountTypes);
            } else {
                return;
            }
        }
        else if (id == R.id.bt_check) {
            if (authTypes.size() > 1) {
                showAuthTypeDialog(authTypes);
            } else {
                return;
            }
        }
        else if (id == R.id.tv_clear) {
            etUser.setText("");
        }
    }

    private void showAccountTypeDialog(final SparseArray<ZhongShanQLLoginGpFragment.LoginOption> options) {
        // Preselects the option whose code equals the current accountType, else position 0.
        int index = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i ++) {
            if (options.get(i).code == accountType) {
                index = i;
            }
            items[i] = options.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                // Persisting the code makes loadTradeConfig pick it again next time.
                qlApp.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showAuthTypeDialog(final SparseArray<ZhongShanQLLoginGpFragment.LoginOption> options) {
        int index = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i ++) {
            // Preselects the current authType; position 0 when none matches.
            if (options.get(i).code == authType) {
                index = i;
            }
            items[i] = options.get(i).name;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                qlApp.spUtils.putInt("auth_code_gp", options.get(position).code);
                authType = options.get(position).code;

                // Choosing code 0 shows the image and draws a fresh captcha. Any other code hides
                // it and clears the field for a numeric password-style code.
                if (options.get(position).code == 0) {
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
                btCheck.setText(result);
            }
        });
        dialog.show();
    }
    
    //连接交易服务器
    private void connectTradeServer(List<String> strings) {
        // Clearing dialogLocked lets failures of this attempt show the error dialog again.
        showLoading("登录中，请稍侯...");
        dialogLocked = false;
        // initGpTradeNet builds mTradegpNet from the given addresses; if it is still null, there
        // is no server to try.
        qlApp.initGpTradeNet(strings);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        qlApp.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + qlApp.mTradegpNet.isNetConnected());
        // A dropped connection reconnects through connectDefault; a live one only repeats the
        // trade handshake.
        if (!qlApp.mTradegpNet.isNetConnected()) {
            qlApp.mTradegpNet.connectDefault();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }

    }
    public void requestLogin(final String userName, final String pwd, final int accountType) {
        // Sends the login with the resolved device id, or with DeviceUtils.getDeviceId() if
        // resolving fails.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(userName, pwd, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(userName, pwd, accountType, DeviceUtils.getDeviceId()); // 降级处理
            }
        });
    }

    private void sendLoginRequest(String userName, String pwd, int accountType, String deviceId) {
        // Rebinds the handler because the password change and chooser paths may have set it too.
        qlApp.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = userName;
        loginRequest.password = pwd;
        loginRequest.phone = qlApp.spUtils.getString("phone");//手机号
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getMacAddress(getActivity());
        loginRequest.imei = qlApp.IMEI;
        loginRequest.imsi = qlApp.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        // Branch code from the spinner; it holds whatever yybCode the app object has when no
        // branch row is used.
        loginRequest.fundAccount = qlApp.yybCode; //所选择的营业部编号
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // The typed code is sent only for authType 4; every other type sends an empty authCode.
        if (authType == 4) {
            loginRequest.authType = this.authType;
            loginRequest.authCode = etAuthCode.getText().toString().trim();
        } else {
            loginRequest.authType = authType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = qlApp.fileVersion; //配置文件版本
        qlApp.mTradegpNet.sendLoginRequest(loginRequest);//发送登录

        // A JSON copy of the sent request is kept on qlApp.gpLoginInfo.
        String jsonStr = new Gson().toJson(loginRequest);
        qlApp.gpLoginInfo = jsonStr;
    }

    //登录成功的处理，保存账号、发送心跳等
    private void onLoginSuccess() {
        // Saves the account, records history, notifies subscribers with IntPair(2, 3), starts the
        // heartbeat, then saves the time and branch. finish() comes last, after the fields are
        // read.
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", account);//保存账号
        saveAccountRecord();//保存账号记录

        EventBus.getDefault().post(new IntPair(2, 3));
        // The heartbeat is sent off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.sendHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();
        saveLoginTime();
        saveBranchSelection(); //保存营业部
        getActivity().finish();
    }

    /**
     * code is what the stored and selected types are compared against; name is what the dialogs
     * and buttons display.
     */
    private class LoginOption {
        public int code;
        public int extra;
        public String name = "";
    }

    private void saveAccountRecord() {
        //判断是不历史记录中是否已经存在该账号，存在则删除
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, account)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveGpAccount();//保存账号
        // The counter already includes the slot added by saveGpAccount. For example, with COUNTGP
        // 3 and the account in slot 2, slot 2 is removed, slot 4 is written and 4 is saved.
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    //创建新的账户并保存
    private void saveGpAccount() {
        // Increments first, so the new record always goes to a slot above every existing one.
        qlApp.COUNTGP = qlApp.COUNTGP + 1;

        GroupInfo groupInfo = new GroupInfo();
        String account = ZhongShanQLLoginGpFragment.this.account;
        // The record's code is left empty; its items are the shareholder names from the login
        // reply.
        String pwd = "";
        groupInfo.name = account;
        groupInfo.code = pwd;
        for (AccountInfo.Shareholder shareholder : qlApp.gpAccountInfo.shareholders) {
            String effect = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = effect;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, accountStore, "GP_Account" + qlApp.COUNTGP);
    }

    //记录登录的时间
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Saved as text, for example "2024-01-31 09:30:00" in this pattern, under login_time_gp.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = dateFormat.format(new Date());
        Logger.info("当前时间：" + now);
        qlApp.spUtils.putString("login_time_gp", now + "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Activity activity = getActivity();

        // The phone-verification screen from getLayoutId returned result 0, so this screen
        // finishes after posting IntPair(0, 0).
        if (requestCode == 1 && resultCode == 0) {
            EventBus.getDefault().post(new IntPair(0, 0));
            getActivity().finish();
        } else if (resultCode == 0x241) {
            etUser.setText(data.getStringExtra("account_gp_zjzh"));
        } else if (requestCode == 101 && -1 == resultCode) {
            checkAndLogin();
        }
    }

    private void saveBranchSelection() {
        if (needBranch == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * Gives the spinner the index that saveBranchSelection stored under Busines_Code.
     */
    private int getSavedBranchIndex() {
        if (!TextUtils.isEmpty(qlApp.spUtils.getInt("Busines_Code") + "")) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    private void refreshAuthCode() {
        // Draws a new 4-digit code and sets its image as the captcha view's background.
        authCodeText = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));
        Bitmap bitmap = captchaGenerator.createCaptcha(authCodeText).getBitmap();
        bitmap.recycle();
        // Debug builds prefill the field only for captcha type 0; other builds clear it.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                etAuthCode.setText(authCodeText);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    private boolean checkAuthCode() {
        // Only captcha type 0 with the switch set to 1 is checked; every other combination passes.
        if (authType != 0) {
            return true;
        }
        String code = etAuthCode.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }
        if (code.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        } else if (!authCodeText.equals(code)) {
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
                // Both branches connect; without permission, fixed marker strings replace the IMEI
                // and IMSI.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceUtils.getImei(getActivity());
                    qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(tradeAddresses);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddresses);
                }
                break;
        }
    }

    public void initBrokerInfo() {
        // Only qsdm 0 (free login) restores a broker and allows choosing one; any other value
        // leaves the broker row as it is.
        int currentQsdm = iniConfig.getInt("login", "qsdm", -1);

        if (currentQsdm == 0) {//自由登录

            // A nonzero brokers_code means onEvent saved a broker earlier, so the same PairBean is
            // rebuilt and applied.
            int code = qlApp.spUtils.getInt("brokers_code");
            if (code != 0) { //之前选择过券商并保存在share里了 然后将券商的信息显示在界面上
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");

                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");

                applyBrokerInfo(app.mBrokersInfo);//模拟选择了券商信息，更新界面上的
            } else {
                tvQs.setText("请选择券商");
            }
            //如果是自由选则券商的话，设置账户类型为可选模式
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

            //如果没有选择券商则允许进入选择界面 或者 有选择了券商但还没有登录也允许进入选择界面
            if (app.mBrokersInfo == null || !app.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
            }
        }

    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread because applyBrokerInfo updates views; the choice is persisted for
     * initBrokerInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean pair = wrapperBean.getInfo();
        if (pair == null)
            return;
        applyBrokerInfo(pair);
        app.spUtils.putInt("brokers_code", pair.code);
        app.spUtils.putString("brokers_name", pair.name);

    }

    private void applyBrokerInfo(PairBean pair) {
        tvQs.setText(pair.name);//设置界面上显示的券商名字
        app.mBrokersInfo = pair;

        // Looks up the mipmap "appicon_" plus the broker code, and falls back to login_icon when
        // none exists.
        String imgName = "appicon_" + pair.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());//加载icon
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {//没图标
            imgId = R.mipmap.login_icon;
        }
        ivQsIcon.setImageResource(imgId);

        //设置交易地址列表 先从保存的地址列表中获取，再从brokers.cfg中取
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");

        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' bounds the addrN keys tried. For example, "addr1=a|x,addr2=b|y"
            // has 2, so addr1 and addr2 are read.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String key = "addr" + i;
                String address = QuoteUtils.getKeyValue(serverAddrList, key, '=', ',');
                // Stops at the first missing key, so later keys after a gap are not read.
                if (TextUtils.isEmpty(address)) {
                    break;
                } else {
                    // Keeps addresses that contain the broker name and not "期权", and stores only
                    // the part before the first '|'.
                    if (address.contains(pair.name) && !address.contains("期权")) {
                        Logger.debug(TAG, "serveraddr:" + address);
                        addrSet.add(address.split("\\|")[0]);
                    }
                }
            }
        }

        IniFile ini = new IniFile();
        ini.parse(ini.readText(context, "brokers.cfg"));
        String addrList = ini.getString("addr_list", "add", "");//读取地址列表
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String key = "addr" + i;
            String address = QuoteUtils.getKeyValue(addrList, key, '=', ',');
            if (TextUtils.isEmpty(address)) {
                break;
            } else {
                if (address.contains(pair.name) && !address.contains("期权")) {
                    Logger.debug(TAG, "localaddr:" + address);
                    addrSet.add(address.split("\\|")[0]);
                }
            }
        }

        // The list follows HashSet iteration order, not the order in either source.
        List<String> addrs = new ArrayList<>();
        addrs.addAll(addrSet);
        for (String addr : addrs) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }

        app.spUtils.putList(addrs, "addr_trade_gp");
        // The full list is persisted for showAddressDialog, while tradeAddresses keeps only the
        // previously selected address when one matches.
        tradeAddresses = filterAddresses(addrs, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:trade_server" + pair.code +  ".ini");

        //动态切换
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();

        //读取账号类型和安全方式
        loadTradeConfig();

    }

    // 计算子串在字符串中出现的次数
    private int countOccurrences(String string, String substring) {
        int count = 0;
        // -2 marks the first pass, so the search starts at index 0. For "a|b|c", '|' is found at 1
        // and 3, then -1 ends the loop with count 2.
        int lastIndex = -2;

        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = string.indexOf(substring, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Lists branchItems for the spinner and reuses row views through a tag holder.
     */
    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return branchItems == null ? 0 : branchItems.length;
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
            BranchViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new BranchViewHolder();
                holder.tvBranchName = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (BranchViewHolder) convertView.getTag();
            }

            // Only the name before the comma is shown; the code stays in branchItems for the
            // selection listener.
            String[] branchArray = branchItems[position].split(",");

            holder.tvBranchName.setText("" + branchArray[0]);//营业部名字

            return convertView;
        }

        public final class BranchViewHolder {
            public TextView tvBranchName;
        }
    }


    private void showErrorDialog(String msg) {
        // Stays silent while the server chooser is open.
        if (dialogLocked){
            return;
        }
        try {
                // Any dialog still showing is closed and replaced, so only one error dialog exists
                // at a time.
                if (null != errorDialog && errorDialog.isShowing()) {
                    errorDialog.cancel();
                    errorDialog.dismiss();
                    errorDialog = null;
                }
                errorDialog = new DialogUtils(context, "提示", msg, null, true);
                errorDialog.setonClick(new IClickCallBack() {
                    @Override
                    public void onClickOk() {
                        // OK offers the server chooser; cancel only closes.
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
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressDialog() {
        // Lists the addresses saved by applyBrokerInfo, labelled by '|' field 2, and marks the one
        // equal to the current gpAddress. With no saved address, nothing is shown.
        final List<String> list = qlApp.spUtils.getList("addr_trade_gp");
        String curAddr = qlApp.mConnectAddress.gpAddress;
        if (null != list && list.size() >= 1) {
            List<String> items = new ArrayList<>();
            int index = 0, chooseIndex = 0;
            for (String addr : list) {
                String name = QuoteUtils.getField(addr, 2, '|');
                if (TextUtils.equals(addr, curAddr)) {
                    name = name + " (当前连接服务器)";
                    chooseIndex = index;
                }
                items.add(name);
                index++;
            }

            dialogLocked = true;

            SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setTitle("选择交易服务器");
            dialog.setItems(items, chooseIndex, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String result, int position) {
                    //选择服务器
                    List<String> address = new ArrayList<>();
                    // Reconnects using only the chosen address.
                    address.add(list.get(position));
                    Logger.debug("address==选择==>" + address.get(0));
                    connectTradeServer(address);

                    dialogLocked = false;
                }
            });
            dialog.show();
        } else {
            return;
        }


    }

    //筛选之前选择过的地址
    private List<String> filterAddresses(List<String> addrList, String predicate) {
        // For example, the list ["A|1", "B|2"] with "B" gives ["B|2"]; an empty predicate or no
        // match returns addrList itself.
        List<String> items = new ArrayList<>();
        if (!TextUtils.isEmpty(predicate)){
            for (String item : addrList) {
                if (item.contains(predicate)){
                    items.add(item);
                    break;
                }
            }
        }

        if (items.size() == 0){
            return addrList;
        }

        return items;
    }
}
