/*
 * Drives the stock-trading login screen. It reads the app and broker trade config to build the
 * account-type, authentication-method and branch choices, checks the entered account, password and
 * local captcha, then connects to a trade server and sends a login request. Server replies reach
 * processMessage by msg.what and msg.arg1 and lead to an account hint, a risk-disclosure dialog,
 * an optional forced password change, the risk-questionnaire fetch chain, or error dialogs with a
 * server picker. State is shared through the application object (mTradegpNet, gpAccountInfo,
 * yybCode, IMEI/IMSI) and preference keys. A successful login stores the account history, login
 * time and branch index, then finishes the host activity.
 */
package com.sellalia.ui.caifu.login;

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
 * The fragment is its own click listener, so one onClick dispatches on view id for every control
 * registered in initListeners and checkBrokerSettings.
 */
public class CaiFuQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private final static String LOG_TAG = "CaiFuQLLoginGpFragment";

    /**
     * Static, so it is shared by every instance; loadBranchConfig fills it with "name,code"
     * strings, and BranchAdapter and the spinner listener index into it by position.
     */
    private static String[] depAccounts;                    //营业部列表
    /**
     * Per-activity preferences used as the store for the "GP_Account" history records; other
     * settings go through mobileApp.spUtils.
     */
    public SpUtils spUtils;
    public Gson gson = new Gson();
    private TextView tvTitle;
    private TextView tvBack;                                //标题返回键
    private EditText etUser;                                //用户账户
    private EditText etPwd;                                 //登录密码
    private TextView tvAccountType;                         //账户类型
    private Button btLogin;                                 //登录
    private LinearLayout layoutLoginOn;                     //股票登录时长选择
    private TextView tvLoginMinute;                         //股票登录分钟数
    /**
     * A new popup is built on each tap of the login-duration row rather than reused.
     */
    LoginSeekBarPopup popupWindow;

    private Spinner spinnerBranch;
    private BranchAdapter branchAdapter = null;
    private TextView tvBranch;
    private RelativeLayout rlBranchCode;                    //营业部选择

    /**
     * 1 when the trade config requires a branch, otherwise -1; saveBusinessCode writes the branch
     * index only in mode 1.
     */
    private int branchMode = -1;
    private String selectedBranch = "";
    /**
     * Position of the selected spinner entry; stays -1 until the spinner reports a selection.
     */
    private int branchIndex = -1;
    private ImageView ivBranchArrow;
    private ImageView ivUser;

    private EditText etAuthCode;                             //验证码
    private ImageView ivAuthCode;                            //验证图片
    private RelativeLayout rlLoginAuthCode;                 //验证码布局
    /**
     * Read from the "LoginAuthCode" section in initViews; only the value 1 shows the captcha row
     * and makes checkAuthCode compare input.
     */
    private int authCodeSwitch = -1;
    /**
     * The four digits last drawn into the captcha image; checkAuthCode compares typed input
     * against it.
     */
    private String authCodeValue;                            //验证图片编码
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    private Button btCheck;                                 //认证口令
    private IniFile tradeCfg = null;
    protected IniFile tradZtIniFile;
    /**
     * typeCode of the chosen account type; the value 7 switches the label to the customer-number
     * wording, and the value is sent in the login request.
     */
    private int accountType;
    /**
     * typeCode of the chosen auth method: 0 means the local captcha, 4 makes sendLoginRequest send
     * the typed code, and the machine-binding retry forces it to 1.
     */
    private int authCodeType;
    /**
     * Keys are the 0-based positions in the config list, so get(i) for i from 0 to size()-1 walks
     * the entries in config order.
     */
    private SparseArray<AccountTypeEntry> accountTypes = new SparseArray<>();     //账户类型
    private SparseArray<AccountTypeEntry> authCodeTypes = new SparseArray<>();    //认证方式
    private String account;                                   //账户
    private String password;                                  //密码
    /**
     * Captured when the connect reply arrives, or set to the new code in modfiyPwd, and later
     * copied into gpAccountInfo.basicInfo.authCode.
     */
    private String authCodeInput;                             //验证码

    /**
     * Shows the clear button only while the account field holds text; attached to etUser in
     * initViews.
     */
    TextWatcher clearVisibilityWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE); // 显示清除按钮
            } else {
                tvClear.setVisibility(View.GONE); // 隐藏清除按钮
            }
        }
    };
    private TextView tvClear;
    /**
     * Candidate trade-server addresses handed to connectTradeServer; set in initData and replaced
     * in applyBrokerInfo, both times narrowed by filterAddresses.
     */
    private List<String> addrList;

    @Override
    public int getLayoutId() {
        // mobileApp and iniConfig are assigned here, and initViews and every later method read
        // them, so they depend on this call having run first.
        mobileApp = app;
        iniConfig = app.getMIniFile();
        // With the SMS switch on and no saved phone, AuthCodeActivity is opened with request code
        // 1; onActivityResult finishes the host if it comes back with result 0. The same layout is
        // returned on every branch.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
                return R.layout.ql_activity_login_gp;
            } else {
                return R.layout.ql_activity_login_gp;
            }
        } else {
            return R.layout.ql_activity_login_gp;
        }
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Any value other than 1, including the default 0, hides the captcha row.
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);//1或者其他或者默认为0，0是不显示验证码
        tvTitle = rootView.findViewById(R.id.tv_title);
        tvBack = rootView.findViewById(R.id.tv_back);
        tvBrokerName = rootView.findViewById(R.id.tv_qs);           //券商名称
        ivBrokerIcon = rootView.findViewById(R.id.iv_qsicon);       //券商图标
        etUser = rootView.findViewById(R.id.et_user);               //账号
        etPwd = rootView.findViewById(R.id.et_pwd);                 //密码
        tvAccountType = rootView.findViewById(R.id.tv_type);        //账户类型
        btLogin = rootView.findViewById(R.id.btn_login_trade);      //登录
        layoutLoginOn = rootView.findViewById(R.id.layout_logingp_on);
        tvLoginMinute = rootView.findViewById(R.id.tv_logingp_minute);
        spinnerBranch = rootView.findViewById(R.id.spinner_yyb);     //营业部
        tvBranch = rootView.findViewById(R.id.tv_yyb);              //下拉默认营业部的值
        rlBranchCode = rootView.findViewById(R.id.rl_yyb_code);         //营业部组件
        ivBranchArrow = rootView.findViewById(R.id.iv_yyb2);        //营业部下拉
        ivUser = rootView.findViewById(R.id.iv_user);               //账户

        etAuthCode = rootView.findViewById(R.id.et_authCode);       //验证码
        ivAuthCode = rootView.findViewById(R.id.iv_authCode);       //验证图片
        rlLoginAuthCode = rootView.findViewById(R.id.rl_login_authcode);
        tvClear = rootView.findViewById(R.id.tv_clear);// 清除按钮

        spUtils = SpUtils.getInstance(getActivity());
        // Restores the history counter so saveAccountRecord continues numbering the "GP_Account"
        // keys after the last stored record.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        btCheck = rootView.findViewById(R.id.bt_check);
        etUser.addTextChangedListener(clearVisibilityWatcher);
        initListeners();
    }

    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btLogin.setOnClickListener(this);
        layoutLoginOn.setOnClickListener(this);
        rlBranchCode.setOnClickListener(this);
        ivBranchArrow.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);// 清除按钮
    }

    @Override
    public void initData() {
        // checkBrokerSettings may apply a saved broker, which itself reloads tradeCfg and runs
        // loadAccountConfig; the next call then rebuilds the lists from whichever tradeCfg is
        // current.
        checkBrokerSettings();
        loadAccountConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        // Prefills the last logged-in account and puts the caret after its trimmed text.
        String string = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(string)) {
            etUser.setText(string);
            String text = etUser.getText().toString().trim();
            etUser.setSelection(text.length());
        }
        if (authCodeSwitch == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            // A fresh captcha is drawn only when the row is shown.
            refreshAuthCode();
        } else {
            rlLoginAuthCode.setVisibility(View.GONE);
        }

        // A saved duration wins and is copied into mobileApp.ProgressTimeGP so both agree;
        // otherwise the label shows the app's current value.
        String progress = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)) {
            tvLoginMinute.setText(progress + "分钟");
            mobileApp.ProgressTimeGP = progress;
        } else {
            tvLoginMinute.setText(mobileApp.ProgressTimeGP + "分钟");
        }

        // Server list saved by applyBrokerInfo, narrowed to the one entry matching the user's
        // chosen address when such an entry exists.
        addrList = addrList = filterAddresses(mobileApp.spUtils.getList("addr_trade_gp"), mobileApp.spUtils.getString("select_addr_trade_gp"));

    }

    /**
     * Picks the active auth method, either the one saved under "auth_code_gp" or else the first
     * entry, and sets up the captcha image, input type and button. With several methods the button
     * shows the saved method's name; for example, entries with codes 0 and 4 and a saved 4 label
     * the button with entry 4's name, hide the image and clear the field as a numeric password.
     * With an empty list nothing changes and authCodeType keeps its old value.
     */
    private void setupAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int authCodeTypeCache = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (authCodeTypeCache == -1) {
                authCodeTypeCache = authCodeTypes.get(0).typeCode;
            }

            // With a single method the button either hides (captcha) or just shows the method
            // name; onClick ignores taps on it because there is nothing to switch to.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).typeCode == 0) {    //验证码
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {                         //密码验证
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");

                    btCheck.setText(authCodeTypes.get(0).typeName);
                }


            } else {
                // If the saved code is no longer in the list, the button keeps its previous text
                // while the saved code is still used.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeCode == authCodeTypeCache) {
                        btCheck.setText(authCodeTypes.get(i).typeName);
                        break;
                    }
                }

                // The view follows the saved code, not the button label, so code 0 always gets the
                // numeric field and captcha image.
                if (authCodeTypeCache == 0) {    //验证码
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {                         //密码验证
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }
            authCodeType = authCodeTypeCache;
        }
    }

    /**
     * Rebuilds accountTypes and authCodeTypes from the "login" section of tradeCfg, sets the
     * account-type label and accountType, then sets up the auth view and branch spinner. Entries
     * are separated by '|' with comma fields; account types take name, code and flag from fields
     * 1, 2 and 3, while auth methods take the code from field 3 and the flag from field 2. For
     * example, the entry "Name,5,7" gives an account type with code 5 and flag 7, but an auth
     * method with code 7 and flag 5.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");  //账号类型
        String authCodeTypeStr = tradeCfg.getString("login", "安全方式", "");  //界面选择安全模式
        // The trade-config version is stored on the app and later sent as fileVersion in the login
        // request.
        mobileApp.fileVersion = tradeCfg.getString("base", "ver", "");  //版本号码

        // String.split on an empty setting returns a one-element array holding "", so at least one
        // entry is always created.
        String[] accountTypeList = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountTypeList.length > 0) {
            for (int i = 0; i < accountTypeList.length; i++) {
                AccountTypeEntry accountTypeEntry = new AccountTypeEntry();
                String item = accountTypeList[i];
                accountTypeEntry.typeName = QuoteUtils.getField(item, 1, ',');
                accountTypeEntry.typeCode = QuoteUtils.getIntField(item, 2, ',');
                accountTypeEntry.typeFlag = QuoteUtils.getIntField(item, 3, ',');
                accountTypes.put(i, accountTypeEntry);
            }
        }
        // -1 marks no saved choice; the first configured entry is then used.
        int accountTypeCache = mobileApp.spUtils.getInt("account_type_gp", -1);
        if (accountTypeCache == -1) {
            accountTypeCache = accountTypes.get(0).typeCode;
        }
        if (accountTypeCache == 7) {
            tvAccountType.setText("账户类型(客户号)");

        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType = accountTypeCache;

        // Same '|' splitting as the account types; authCodeTypes is cleared first so a broker
        // switch does not keep stale methods.
        String[] authCodeTypeList = authCodeTypeStr.split("\\|");
        authCodeTypes.clear();
        if (accountTypeList.length > 0) {
            for (int i = 0; i < authCodeTypeList.length; i++) {
                AccountTypeEntry accountTypeEntry = new AccountTypeEntry();
                String item = authCodeTypeList[i].toString();
                accountTypeEntry.typeName = QuoteUtils.getField(item, 1, ',');
                accountTypeEntry.typeCode = QuoteUtils.getIntField(item, 3, ',');
                accountTypeEntry.typeFlag = QuoteUtils.getIntField(item, 2, ',');
                authCodeTypes.put(i, accountTypeEntry);
            }
        }

        // Runs after authCodeTypes is filled because setupAuthCodeView reads it; loadBranchConfig
        // follows.
        setupAuthCodeView();
        loadBranchConfig();
    }

    /**
     * Shows the branch spinner only when the config value is exactly "yes". It then reads the
     * "DepAccount" count from the "trade_zhongtai" section and the keys dep1 to depN, skipping
     * empty ones, and keeps field 1 as the name and field 3 as the code. For example, DepAccount=2
     * with dep2 empty yields one spinner entry.
     */
    private void loadBranchConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String branchRequired = tradeCfg.getString("login", "是否需要设置营业部", "no");
        boolean needsBranch = TextUtils.equals(branchRequired, "yes");
        branchMode = needsBranch ? 1 : -1;

        if (branchMode == 1) {
            rlBranchCode.setVisibility(View.VISIBLE);
            tradZtIniFile = mobileApp.getTradZtMIniFile();
            int depAccountCount = tradZtIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();

            for (int i = 0; i < depAccountCount; i++) {
                String depKey = "dep" + (i + 1);
                String depValue = tradZtIniFile.getString("trade_zhongtai", depKey, "");
                if (depValue.length() > 0) {
                    String depName = QuoteUtils.getField(depValue, 1, ',');
                    int depCode = QuoteUtils.getIntField(depValue, 3, ',');
                    depList.add(depName + "," + depCode);
                }
            }
            depAccounts = depList.toArray(new String[0]);

            branchAdapter = new BranchAdapter();
            spinnerBranch.setAdapter(branchAdapter);
            // The selected entry's code, the part after the comma, becomes mobileApp.yybCode,
            // which sendLoginRequest sends as fundAccount.
            spinnerBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedBranch = depAccounts[position];
                    branchIndex = position;
                    mobileApp.yybCode = selectedBranch.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Restores the branch position saved by saveBusinessCode on the last successful login.
            int defaultIndex = getSavedBusinessCode();
            spinnerBranch.setSelection(defaultIndex);
        } else {
            rlBranchCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) { //登录
            account = etUser.getText().toString().trim();
            password = etPwd.getText().toString().trim();

            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            } else if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            } else if (!checkAuthCode()) {
                return;
            }

            // When the permission is missing, it is requested with code 122 and the connection
            // continues in onRequestPermissionsResult, whether it is granted or not.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                connectTradeServer(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // The popup reports the chosen minute count, which is shown, saved under
            // "ProgressTimeGP_progress" and copied to mobileApp.ProgressTimeGP.
            popupWindow = new LoginSeekBarPopup(getActivity(), 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(layoutLoginOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String progress) {
                        tvLoginMinute.setText(progress + "分钟");
                        mobileApp.spUtils.putString("ProgressTimeGP_progress", progress);
                        mobileApp.ProgressTimeGP = progress;
                    }
                });

            }
        } else if (id == R.id.iv_yyb2) { //选择营业部
            // The arrow only opens the spinner's own dropdown.
            spinnerBranch.performClick();
        } else if (id == R.id.iv_user) { //账户
            // Request code 2; the account manager answers with result 577 and the account in
            // "account_gp_zjzh", handled in onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) { //刷新验证码图片
            refreshAuthCode();
        } else if (id == R.id.iv_accType) { //账户类型
            // With one type or none there is nothing to choose, so the tap is ignored.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) { //认证信息
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            etUser.setText("");
        }
    }

    /**
     * Lists the type names, preselecting the entry whose code equals accountType (position 0 if
     * none matches). A choice saves its code under "account_type_gp", updates accountType and sets
     * the label; code 7 gives the customer-number wording.
     */
    private void showAccountTypeDialog(SparseArray<AccountTypeEntry> accountTypes) {
        String[] strings = new String[accountTypes.size()];
        int selectedIndex = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).typeCode == accountType) {
                selectedIndex = i;
            }
            strings[i] = accountTypes.get(i).typeName;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(strings, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                mobileApp.spUtils.putInt("account_type_gp", accountTypes.get(position).typeCode);
                accountType = accountTypes.get(position).typeCode;
                if (accountTypes.get(position).typeCode == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 密码或验证码
     */
    private void showAuthCodeTypeDialog(SparseArray<AccountTypeEntry> authCodeTypes) {
        String[] strings = new String[authCodeTypes.size()];
        int selectedIndex = 0;
        for (int i = 0; i < authCodeTypes.size(); i++) {
            if (authCodeTypes.get(i).typeCode == authCodeType) {
                selectedIndex = i;
            }
            strings[i] = authCodeTypes.get(i).typeName;
        }

        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(strings, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", authCodeTypes.get(position).typeCode);
                authCodeType = authCodeTypes.get(position).typeCode;
                if (authCodeTypes.get(position).typeCode == 0) {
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
                btCheck.setText(choiceText);
            }
        });
        dialog.show();
    }

    /**
     * Resets dialogShowing so failures can show the error dialog again, then builds mTradegpNet
     * from the given addresses. A null network object means there was no usable address. The
     * handler is set before connecting so replies reach processMessage; a disconnected link uses
     * connectDefault and a live one goes straight to connectTrade. The connect reply, what 100
     * with arg1 0, then starts requestLogin.
     */
    private void connectTradeServer(final List<String> addrList) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addrList);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        Logger.debug(LOG_TAG, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());
        if (!mobileApp.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * @param account        账户
     * @param password       密码
     * @param accountTypeCode 账户类型
     */
    public void requestLogin(final String account, final String password, final int accountTypeCode) {

        // The client address is resolved asynchronously; on failure the device id is sent in its
        // place, so a login request goes out either way.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String clientAddress) {
                sendLoginRequest(account, password, accountTypeCode, clientAddress);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accountTypeCode, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * @param account     账户
     * @param password    密码
     * @param accountType 账户类型
     * @param ipAddr      ip地址
     */
    private void sendLoginRequest(String account, String password, int accountType, String ipAddr) {
        // The handler is set again because this runs from the resolver callback, possibly after
        // other requests changed it.
        mobileApp.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = mobileApp.spUtils.getString("phone");
        loginRequest.deviceId = ipAddr;
        loginRequest.macAddress = DeviceUtils.getDeviceInfo(getActivity());
        loginRequest.imei = mobileApp.IMEI;
        loginRequest.imsi = mobileApp.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        // Carries the branch code picked in the spinner; it stays whatever yybCode already held
        // when no branch is required.
        loginRequest.fundAccount = mobileApp.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;

        // Only method 4 sends the typed code; every other method sends an empty code, and the
        // method-0 captcha is checked only locally in checkAuthCode.
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = etAuthCode.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.sendLoginRequest(loginRequest);
        // A JSON copy of the request is kept on the app object after sending.
        mobileApp.gpLoginInfo = new Gson().toJson(loginRequest);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    // The fields are read again because the connect reply arrives later;
                    // authCodeInput is captured only at this point.
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    authCodeInput = etAuthCode.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Login accepted: the method, type, password and typed code are stored in
                    // basicInfo, where the risk and password-change requests later read them.
                    mobileApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCodeInput;
                    mobileApp.spUtils.putString("ACCOUNT" + account, "");
                    // A non-empty account hint is shown first and the risk dialog opens only after
                    // its button is pressed, so the two dialogs appear one after the other.
                    String hint = app.gpAccountInfo.basicInfo.accountHint;
                    if (!TextUtils.isEmpty(hint)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_content", hint);
                        bundle.putString("dialog_button", getString(R.string.ql_ok));
                        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                dialog.dismiss();
                                showRiskInfoDialog();
                            }
                        });
                        dialog.show(getFragmentManager(), "accounthint");
                    } else {
                        showRiskInfoDialog();
                    }
                } else if (msg.arg1 == 25) {
                    // arg1 25 follows a password change from modfiyPwd; the new code replaces the
                    // stored one and doLogin completes the login and closes the activity.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCodeInput;
                    mobileApp.isGpLogin = true;
                    doLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    Log.e(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    // arg1 36 is the first step of the questionnaire chain started by
                    // requestRiskQuestions: each row is selected with getTailInt, and fields 682
                    // and 685 give the question code and title. paperItems is rebuilt, then the
                    // answers are requested.
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    paperItems.clear();
                    int nSize = recordTable2.size();
                    for (int nLoop = 0; nLoop < nSize; nLoop++) {
                        recordTable2.getTailInt(nLoop);
                        int code = recordTable2.getInt(682);
                        String title = recordTable2.getString(685);
                        ServerInfo myItem = new ServerInfo();
                        myItem.code = code;
                        myItem.title = code + "、" + title;
                        paperItems.add(myItem);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    int nSize = recordTable2.size();
                    for (int nLoop = 0; nLoop < nSize; nLoop++) {
                        recordTable2.getTailInt(nLoop);
                        String str = recordTable2.getString(687);

                        // Answer rows are grouped four per question in order, so rows 0 to 3 go to
                        // question 0 and rows 4 to 7 to question 1; this needs exactly four
                        // answers per question, in question order.
                        int idx = nLoop / 4;
                        paperItems.get(idx).labels.add(str);
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    // The last step, arg1 39: the paper title, protocol index and collected
                    // questions are passed to RiskCheckActivity with from_where 2; paperItems is
                    // an ArrayList, so the Serializable cast holds.
                    String strTitle = recordTable2.getString(693);

                    try {
                        Intent homeActivityIntent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", strTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        homeActivityIntent.putExtras(bundle);
                        getActivity().startActivity(homeActivityIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 107:
                // The login flag is cleared; arg1 1 opens the error dialog that can lead to the
                // server picker, otherwise a String payload is shown as a toast.
                mobileApp.isGpLogin = false;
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
            case 205:
                dismissLoading();
                // Tells a device without network apart from a server that cannot be reached.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // For broker code 34 with the machine-binding message, the login is resent at
                    // once with method 1; the loading indicator stays up and no new captcha is
                    // drawn because the method returns here.
                    int iniFileQsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (iniFileQsdm == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.debug("您的账户已做过机器绑定");
                        authCodeType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();

                    // Connection-failure text is sent to the server-picker dialog instead of a
                    // plain message.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }

                    // Other errors are shown only when no error dialog is visible, so two prompts
                    // do not stack.
                    if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {
                        showMessage((String) msg.obj);
                    }
                }

                refreshAuthCode();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case 577:
                etUser.setText(data.getStringExtra("account_gp_zjzh"));
                break;
        }
    }

    /**
     * Marks the app logged in, saves the account and its history record, and starts the heartbeat
     * on a new thread. It then posts IntPair(2, 3) on EventBus, saves the login time and branch,
     * and finishes the activity.
     */
    private void doLogin() {
        mobileApp.isGpLogin = true;
        mobileApp.spUtils.putString("account_gp", account);
        saveAccountInfo();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();
        saveBusinessCode(); //保存营业部
        getActivity().finish();
    }

    /**
     * Scans keys GP_Account0 through GP_Account<COUNTGP> and removes the first record with the
     * same name, then appends a new one and saves the counter. For example, with COUNTGP 3 and the
     * account in slot 2, slot 2 is removed, the new record goes to GP_Account4 and the counter
     * becomes 4. Slot numbers are not reused.
     */
    private void saveAccountInfo() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            GroupInfo groupInfo = AccountStore.load(gson, spUtils, "GP_Account" + i);
            if (groupInfo != null) {
                if (TextUtils.equals(groupInfo.name, account)) {
                    AccountStore.remove(spUtils, "GP_Account" + i);
                    break;
                }
            }
        }

        saveAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    private void saveAccountRecord() {
        // The counter is raised before saving, so from a starting count of 0 the first record goes
        // to GP_Account1.
        mobileApp.COUNTGP++;
        final GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = account;
        groupInfo.code = "";
        // The record keeps only shareholder names, copied from the account info filled by the
        // login reply.
        for (AccountInfo.Shareholder temp : mobileApp.gpAccountInfo.shareholders) {
            GroupItem groupItem = new GroupItem();
            groupItem.name = temp.name;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, spUtils, "GP_Account" + mobileApp.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat Sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = Sdf.format(new Date());
        Logger.debug("当前时间：" + time);
        // Local time in yyyy-MM-dd HH:mm:ss, saved under "login_time_gp".
        mobileApp.spUtils.putString("login_time_gp", time + "");
    }

    /**
     * 保存营业部
     */
    private void saveBusinessCode() {
        // Saves the spinner position, not the branch code, so getSavedBusinessCode can restore it
        // with setSelection.
        if (branchMode == 1) {
            mobileApp.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    /**
     * 获取营业部
     */
    private int getSavedBusinessCode() {
        // Appending "" turns the stored int into its decimal text, so the parsed result equals the
        // stored value.
        String storedCode = mobileApp.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(storedCode)) {
            String string = mobileApp.spUtils.getInt("Busines_Code") + "";
            return Integer.parseInt(string);
        }
        return 0;
    }

    /**
     * 刷新验证码图片
     */
    private void refreshAuthCode() {
        // Draws four random digits into a new captcha image set as the view background. In debug
        // builds a method-0 field is filled with the answer; outside debug the field is cleared.
        authCodeValue = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeValue));
        captchaGenerator.createCaptcha(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(authCodeValue);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * 验证码校验
     */
    private boolean checkAuthCode() {
        // Blocks the login only for method 0 with the captcha switch at 1. Empty input asks for a
        // code; a wrong one shows a message and draws a new captcha, so the next try faces a new
        // code. For example, a drawn "4821" and typed "4812" fails.
        if (authCodeType != 0) {
            return true;
        }
        String inputValue = etAuthCode.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }
        if (inputValue.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!authCodeValue.equals(inputValue)) {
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
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(addrList);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addrList);
                }
                break;
        }
    }

    /**
     * Used for both account types and auth methods; the meaning of typeCode and typeFlag depends
     * on which config list filled it.
     */
    private class AccountTypeEntry {
        public String typeName = "";
        public int typeCode;
        public int typeFlag;
    }

    /**
     * Backs the branch spinner straight from the static depAccounts; the count is 0 until
     * loadBranchConfig builds it.
     */
    private class BranchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depAccounts == null ? 0 : depAccounts.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the selection listener indexes depAccounts directly
            // instead of calling getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflates a row only when no recycled view is given and caches its text view in a
                // ViewHolder tag.
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Shows only the name part before the comma; the code part is used by the selection
            // listener.
            String[] branchInfo = CaiFuQLLoginGpFragment.depAccounts[position].split(",");
            viewHolder.textView.setText("" + branchInfo[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * 读取已保存的券商信息
     */
    public void checkBrokerSettings() {

        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");
            applyBrokerInfo(mobileApp.mBrokersInfo);
        } else {
            tvBrokerName.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // 登录成功后，不可改变券商
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {

            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean brokersInfo = wrapperBean.getInfo();
        if (brokersInfo == null) {
            return;
        }
        applyBrokerInfo(brokersInfo);

        mobileApp.spUtils.putInt("brokers_code", brokersInfo.code);
        mobileApp.spUtils.putString("brokers_name", brokersInfo.name);
    }

    /**
     * Opens the broker selection screen from the broker row.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {//选择券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    private ImageView ivBrokerIcon;
    private TextView tvBrokerName;
    private QlMobileApp mobileApp;
    /**
     * The current system-prompt dialog; showErrorDialog replaces it and processMessage checks it
     * before showing other errors.
     */
    private DialogUtils errorDialog;              //系统提示信息
    /**
     * True while the server picker is open, which makes showErrorDialog return at once; reset by
     * connectTradeServer and after a server is chosen.
     */
    private boolean dialogShowing;            //服务器选择框是否显示中
    /**
     * Shows the broker name and icon (mipmap "appicon_"+code, or the default icon when no such
     * resource exists). It gathers addresses for this broker from the saved "addr_list" and from
     * the bundled brokers.cfg, saves them under "addr_trade_gp" and narrows this.addrList. It then
     * reloads the trade config and rebuilds the account settings. The HashSet removes duplicates
     * between the two sources, so the order of the final list is not fixed.
     */
    private void applyBrokerInfo(PairBean brokersInfo) {
        tvBrokerName.setText(brokersInfo.name);
        mobileApp.mBrokersInfo = brokersInfo;
        String iconResId = "appicon_" + brokersInfo.code;
        int imgId = getResources().getIdentifier(iconResId, "mipmap", context.getPackageName());
        Logger.debug(LOG_TAG, "imgId:" + imgId);
        ivBrokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        Set<String> addrList = new HashSet<>();
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(LOG_TAG, "serverAddrList=" + serverAddrList);
            // The loop bound is the number of '|' characters; entries are looked up under keys
            // addr1, addr2 and so on, and the loop stops at the first missing key.
            int number = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= number; i++) {
                String item = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(item)) {
                    break;
                }
                // An entry is kept only when it contains the broker name and not the "期权" marker;
                // only the text before its first '|' is stored.
                if (item.contains(brokersInfo.name) && !item.contains("期权")) {
                    Logger.debug(LOG_TAG, "serveraddr:" + item);
                    addrList.add(item.split("\\|")[0]);
                }
            }
        }

        // The bundled brokers.cfg is read the same way, using the "add" key of its "addr_list"
        // section.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrToLogin = iniFile.getString("addr_list", "add", "");
        Logger.debug(LOG_TAG, "addrList=" + addrToLogin);
        int number = countOccurrences(addrToLogin, "|");

        for (int i = 1; i <= number; i++) {
            String item = QuoteUtils.getKeyValue(addrToLogin, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(item)) {
                break;
            }
            if (item.contains(brokersInfo.name) && !item.contains("期权")) {
                Logger.debug(LOG_TAG, "localaddr:" + item);
                addrList.add(item.split("\\|")[0]);
            }
        }

        List<String> addrListFinal = new ArrayList<>();
        addrListFinal.addAll(addrList);
        for (String item : addrListFinal) {
            Logger.debug(LOG_TAG, "Final addr--->" + item);
        }
        mobileApp.spUtils.putList(addrListFinal, "addr_trade_gp");
        this.addrList = filterAddresses(addrListFinal, mobileApp.spUtils.getString("select_addr_trade_gp"));

        Logger.debug(LOG_TAG, "读取配置文件:trade_server" + brokersInfo.code + ".ini");
        // The configuration is reset so getTradeCfg returns the config for the newly chosen broker
        // before loadAccountConfig rebuilds the types from it.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Counts matches of target in text. The -2 start value lets the first search begin at index 0,
     * and each later search starts one past the last hit. For example, "a|b|c" finds '|' at 1 and
     * 3 and returns 2; with a multi-character target, overlapping matches also count, so "aa" in
     * "aaa" gives 2.
     */
    private int countOccurrences(String text, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = text.indexOf(target, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does nothing while the server picker is open, and replaces a dialog that is already showing.
     * OK opens the server picker and cancel only closes the dialog. Any exception while showing is
     * logged instead of thrown.
     */
    private void showErrorDialog(String value) {
        if (dialogShowing) {
            return;
        }
        try {
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.cancel();
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }

            errorDialog = new DialogUtils(context, "提示", value, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showBrokerAddressDialog();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.debug(LOG_TAG + "--->" + "DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the saved addresses by their second '|' field, marks the one equal to the current
     * connection and preselects it. Confirming reconnects using only the chosen address. With no
     * saved addresses it returns without opening the picker.
     */
    private void showBrokerAddressDialog() {
        List<String> addresses = mobileApp.spUtils.getList("addr_trade_gp");
        String currentServerAdd = mobileApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> infos = new ArrayList<>();
        int selectedIndex = 0;
        int index = 0;
        for (String address : addresses) {
            String nameWithAddress = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, currentServerAdd)) {
                nameWithAddress += " (当前连接服务器)";
                selectedIndex = index;
            }
            infos.add(nameWithAddress);
            index++;
        }
        dialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(infos, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String selectedText, int callbackIndex) {
                List<String> tempAddr = new ArrayList<>();
                tempAddr.add(addresses.get(callbackIndex));
                Logger.debug("address==选择==>" + tempAddr.get(0));
                connectTradeServer(tempAddr);
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns a one-element list holding the first address that contains selectedAddress as a
     * substring. When the selection is empty or matches nothing, the input list itself is
     * returned. For example, ["A|x", "B|y"] with "B" gives ["B|y"], while "C" gives the full list.
     */
    private List<String> filterAddresses(List<String> allAddresses, String selectedAddress) {
        List<String> filteredAddresses = new ArrayList<>();
        // 过滤包含 selectaddress 子串的地址
        if (!TextUtils.isEmpty(selectedAddress)) {
            for (String address : allAddresses) {
                if (address.contains(selectedAddress)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }
        // 如果过滤后地址列表为空，则使用原 allAddress
        if (filteredAddresses.size() == 0) {
            return allAddresses;
        }
        return filteredAddresses;
    }

    /**
     * 认证方式修改口令信息弹窗
     */
    private void showModifyPwdDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * Checks in order for old, new and confirm values, then that new and confirm match.
     * authCodeInput takes the new code so the success reply (arg1 25) can store it, and the change
     * is sent with kind 4.
     */
    public void modfiyPwd(View dialogView) {
        EditText etPwd = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) dialogView.findViewById(R.id.et_confirmPwd);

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
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCodeInput = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * The request reuses the account id and trade password saved at login; name carries the old
     * code and value the new one.
     */
    private void sendModifyPwd(String pwd, String newPwd, int authType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();

        paramItem.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
        paramItem.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = pwd;
        paramItem.value = newPwd;
        paramItem.kind = authType;
        mobileApp.mTradegpNet.changePassword(paramItem);
    }

    /**
     * With no risk text the login goes ahead. Otherwise the button value decides, by riskType.
     * Empty or "0": any value but "0" proceeds. "1": "1" or "2" proceed, "3" or "4" open riskUrl.
     * "2": like "1", but when riskAnswerFlag is "1" the answer is also sent, even for "0", which
     * does not proceed. A riskUrl starting with http opens in a viewer; otherwise the first
     * character of its second comma field, such as "5" from "x,5abc", starts the questionnaire.
     */
    private void showRiskInfoDialog() {
        final String riskType = app.gpAccountInfo.basicInfo.riskType;
        String content = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(item.value)) {

                        } else {
                            proceedLogin();
                        }
                    }

                    if ("1".equals(riskType)) {
                        if ("0".equals(item.value)) {

                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            proceedLogin();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String address = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(address)) {
                                if (address.toLowerCase().startsWith("http") || address.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(address));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = address.split(",")[1].substring(0, 1);
                                    Log.d(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                    String flag = app.gpAccountInfo.basicInfo.riskAnswerFlag;
                    if ("2".equals(riskType)) {
                        if ("0".equals(item.value)) {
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
                            String address = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(address)) {
                                if (address.toLowerCase().startsWith("http") || address.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(address));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = address.split(",")[1].substring(0, 1);
                                    Log.d(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskQuestions(protocolIndex);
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
     * A required password change takes priority; in that case the login is completed by the arg1
     * 25 reply instead of here.
     */
    private void proceedLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            doLogin();
        }
    }

    /**
     * The AccountRequest fields carry the account id, trade password and the chosen button value
     * as the answer.
     */
    private void sendRiskAnswer(String answer) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest entity = new AccountRequest();
        entity.code = app.gpAccountInfo.basicInfo.accountId;
        entity.name = app.gpAccountInfo.basicInfo.tradePassword;
        entity.market = answer;
        app.mTradegpNet.sendConfirmation(entity);
    }

    /**
     * Filled by the arg1 36 reply and completed by arg1 37 before being passed to
     * RiskCheckActivity.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    private String protocolIndex;

    /**
     * Starts the questionnaire chain: questions (reply arg1 36), then answers (37), then the paper
     * (39), each reply sending the next request.
     */
    private void requestRiskQuestions(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest entity = new AccountRequest();
        entity.code = app.gpAccountInfo.basicInfo.accountId;
        entity.name = app.gpAccountInfo.basicInfo.tradePassword;
        entity.value = protocolIndex;
        app.mTradegpNet.queryQuestions(entity);
    }

    /**
     * Second step of the chain; the reply adds answer labels to paperItems.
     */
    private void requestAnswers(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest entity = new AccountRequest();
        entity.code = app.gpAccountInfo.basicInfo.accountId;
        entity.name = app.gpAccountInfo.basicInfo.tradePassword;
        entity.value = protocolIndex;
        app.mTradegpNet.queryAnswers(entity);
    }

    /**
     * Final step; the reply with arg1 39 opens RiskCheckActivity.
     */
    private void requestPaper(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest entity = new AccountRequest();
        entity.code = app.gpAccountInfo.basicInfo.accountId;
        entity.name = app.gpAccountInfo.basicInfo.tradePassword;
        entity.value = protocolIndex;
        app.mTradegpNet.queryPaper(entity);
    }
}
