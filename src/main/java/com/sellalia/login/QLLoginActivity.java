/*
 * Drives a trade login screen: it builds account-type and verification-method choices from the
 * trade config, checks the typed account, password and captcha, and hands the login to a
 * QqLoginPresenter that reads the request back through getLoginInfo. initLogic reads the views
 * that initView looks up, so initView must run first. A tap on the login button goes through
 * ClickLogin to presenter.start, and asks for the phone-state permission first when it is missing.
 * On success, onLoginComplete stores the account name and its shareholder list under numbered
 * preference keys and closes with RESULT_OK.
 */
package com.sellalia.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * QQ登录界面
 */
public class QLLoginActivity extends BaseActivity implements LoginView {

    private static final String TAG = "QLLoginActivity";
    /**
     * Account-type options parsed from the trade config, keyed by their position in the
     * '|'-separated list, so key 0 is the first entry and serves as the default.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    /**
     * Verification-method options, keyed the same way; an option's type picks the captcha UI,
     * where 0 shows the image captcha and 4 makes getLoginInfo send the typed code.
     */
    private SparseArray<LoginOption> authTypes = new SparseArray<>();
    private TextView accountTypeView;
    public SpUtils diskCache;
    public Gson gson = new Gson();
    private TextView minuteView;
    private ImageView userIcon;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private TextView clearView;
    private LinearLayout qqLoginLayout;
    private Button checkButton;
    private Button loginButton;
    private EditText userInput;
    private EditText pwdInput;
    private EditText authCodeInput;
    /**
     * Digits currently drawn in the captcha image; replaced on each refreshCaptcha and compared
     * with the input in checkAuthCode.
     */
    private String verifyCode;
    private String account;
    private String password;
    /**
     * Set once in initAccountTypes, from the saved preference or else from the first configured
     * entry.
     */
    private int accountType;
    /**
     * Set in updateAuthCodeView; keeps its default 0 when no method was parsed.
     */
    private int authType;
    /**
     * Only the value 1 turns on the local captcha comparison in checkAuthCode.
     */
    private int captchaMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private QqLoginPresenter presenter = null;
    private ImageView brokerIcon;
    private QLDropDownListView dropDownList;
    private TextView titleView;
    private TextView brokerNameView;

    @Override public Context getContext() {
        return this;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app config disables screenshots on password pages, FLAG_SECURE keeps the window
        // content out of screenshots and the recent-apps preview.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override protected void initData(Bundle bundle) {
        setContentView(R.layout.ql_activity_login);
    }

    @Override protected void initLayout() {

    }

    @Override protected void initView() {
        titleView = findViewById(R.id.tv_title);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        dropDownList = findViewById(R.id.ddListview);
        userInput = findViewById(R.id.et_user);
        pwdInput = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        qqLoginLayout = findViewById(R.id.layout_loginqq_on);
        minuteView = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeInput = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        checkButton = findViewById(R.id.bt_check);
        clearView = findViewById(R.id.tv_clear);
    }

    @Override protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override protected void initLogic() {
        presenter = new QqLoginPresenter(this);
        titleView.setText("登陆");
        diskCache = SpUtils.getInstance(this);
        //恢复账户历史(qq)
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        String account = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(account)) {
            userInput.setText(account);
            // Puts the cursor after the restored name so typing continues at its end.
            userInput.setSelection(account.length());
        }
        List<String> list = new ArrayList<>();
        list.add("期权交易登陆");
        list.add("股票交易登陆");
        dropDownList.setDataList(list);
        // initAccountTypes sets authType before refreshCaptcha reads it to decide whether to
        // prefill the input in debug builds, so this order matters.
        initAccountTypes();
        refreshCaptcha();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            //请求读取手机信息权限
            case 0x7A:
                // Both outcomes still start the login; when permission is refused, a fixed
                // placeholder is used in place of the device IMEI, so a refusal never stops the
                // request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    presenter.start();
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    presenter.start();
                }
                break;
        }
    }

    /**
     * Built from the account and password captured in ClickLogin rather than from the text boxes;
     * only the auth code is read live. Only authType 4 sends the typed code; for the image captcha
     * (0) the code was already checked in checkAuthCode, and an empty string is sent.
     */
    @Override public LoginRequest getLoginInfo() {
        LoginRequest mLoginInfo = new LoginRequest();
        mLoginInfo.accountType = accountType; //账号类型
        mLoginInfo.account = account;         //用户账号
        mLoginInfo.password = password;       //用户密码
        if (authType == 4) { //携带输入的验证码
            mLoginInfo.authType = authType;
            mLoginInfo.authCode = authCodeInput.getText().toString().trim();
        } else {
            mLoginInfo.authType = authType;
            mLoginInfo.authCode = "";
        }
        return mLoginInfo;
    }

    /**
     * 获取全局应用
     */
    @Override public QlMobileApp getApp() {
        return app;
    }

    @Override public void showLoading() {
        showLoading("登录中，请稍侯...");
    }

    @Override public void hideLoading() {
        dismissLoading();
    }

    @Override public void showError(String msg) {

    }

    @Override public void onLoginComplete() {
        //保存用户名(不保存密码)
        app.spUtils.putString("ACCOUNT" + account, "");
        app.spUtils.putString("account_qq", account);
        // Must run before finish: it removes any duplicate and appends this account to the
        // history, reading account and app.qqAccountInfo.
        removeOldAccount();
        app.isTradeLogin = true;
        setResult(RESULT_OK);
        finish();
    }

    //初始化账号类型
    private void initAccountTypes() {
        // Config values are entries of name,type,subType joined by '|'. Example: 'A,7,0|B,1,0'
        // gives key 0 {A,7,0} and key 1 {B,1,0}; with no saved choice the default type is 7, which
        // labels the field as a customer number.
        IniFile configInfo = app.getTradeCfg();
        String accountTypeTemp = configInfo.getString("login", "账号类型", "");
        String authTypeTemp = configInfo.getString("login", "安全方式", "");
        Logger.debug(TAG, "账号类型:" + accountTypeTemp);
        Logger.debug(TAG, "安全方式:" + authTypeTemp);
        // Splitting an empty string still yields one empty entry, so key 0 exists for the default
        // lookup below even when the config value is blank.
        String[] accountStrs = accountTypeTemp.split("\\|");
        if (accountStrs.length > 0) {
            for (int i = 0; i < accountStrs.length; i++) {
                LoginOption capacity = new LoginOption();
                capacity.name = QuoteUtils.getField(accountStrs[i], 1, ',');
                capacity.type = QuoteUtils.getIntField(accountStrs[i], 2, ',');
                capacity.subType = QuoteUtils.getIntField(accountStrs[i], 3, ',');
                accountTypes.put(i, capacity);
            }
        }
        // -1 means no stored preference, so the first configured type is used.
        int type = app.spUtils.getInt("account_type_qq", -1);
        if (type == -1) {
            type = accountTypes.get(0).type;
        }
        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = type;

        String[] authStrs = authTypeTemp.split("\\|");
        if (accountStrs.length > 0) {
            for (int i = 0; i < authStrs.length; i++) {
                LoginOption capacity = new LoginOption();
                capacity.name = QuoteUtils.getField(authStrs[i], 1, ',');
                // Field order differs from account entries: here the third field is the type and
                // the second is the subType.
                capacity.type = QuoteUtils.getIntField(authStrs[i], 3, ',');
                capacity.subType = QuoteUtils.getIntField(authStrs[i], 2, ',');
                authTypes.put(i, capacity);
            }
        }
        updateAuthCodeView();
    }

    //更新验证码视图
    private void updateAuthCodeView() {
        // Example: options of types 0 and 4 with no saved choice give auth 0, so the button shows
        // the first option's name, the image is shown and input is plain digits; a saved 4 hides
        // the image and masks the digits like a password.
        if (authTypes.size() > 0) {
            int auth = app.spUtils.getInt("auth_code_qq", -1);
            if (auth == -1) {
                auth = authTypes.get(0).type;
            }
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == auth) {
                        checkButton.setText(authTypes.get(i).name);
                        break;
                    }
                }
                // Any type other than 0 is treated as a typed passcode, not only 4.
                if (auth == 0) {
                    //图片验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    //口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            } else {
                // With a single image-captcha option there is nothing to switch to, so the button
                // is hidden.
                if (authTypes.get(0).type == 0) {
                    //只有一种方式且为图片验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    //只有一种方式且为口令验证码
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).name);
                }
            }
            // Set only when at least one option exists.
            authType = auth;
        }
    }

    //登陆
    public void ClickLogin(View view) {
        // Captured here and read later by getLoginInfo; leading and trailing spaces are dropped.
        account = userInput.getText().toString().trim();
        password = pwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            showToast("输入账户不能为空！");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast("输入密码不能为空！");
            return;
        }
        // Checks run in the order account, password, captcha, and each stops at the first failure
        // with its own message.
        if (!checkAuthCode()) {
            return;
        }
        // Both branches reach presenter.start: directly when the permission is granted, or through
        // onRequestPermissionsResult after the system dialog.
        if ((ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE)) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, 0x7A);
        } else {
            Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
            app.IMEI = DeviceUtils.getImei(activity);
            presenter.start();
        }
    }

    //验证码认证
    private boolean checkAuthCode() {
        // Only the image captcha is compared on the device; other methods return true here
        // unchanged.
        if (authType == 0) {
            String code = authCodeInput.getText().toString().trim();
            if (captchaMode == 1) {
                if (code.length() < 1) {
                    showMessage("请输入验证码!");
                    return false;
                } else if (!verifyCode.equals(code)) {
                    showMessage("验证码不正确!");
                    // A wrong entry draws new digits, so the same code can't be tried again.
                    refreshCaptcha();
                    return false;
                }
            }
        }
        return true;
    }

    //刷新验证码
    private void refreshCaptcha() {
        // New four-digit code; the same string is drawn into the image and kept for the
        // comparison.
        verifyCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(verifyCode));
        captchaGenerator.createCaptcha(verifyCode).getBitmap().recycle();
        // Debug builds prefill the digits for the image method so the check passes without reading
        // the image; release builds clear the box.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(verifyCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    //移除已保存的同名账户
    private void removeOldAccount() {
        // Scans slots 0 through COUNTQQ and removes only the first slot whose saved name equals
        // account. Example: COUNTQQ 2 with a match in slot 1 removes QQ_Account1, and
        // saveAccountInfo then writes slot 3.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, diskCache, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, diskCache, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(diskCache, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        // Saved after saveAccountInfo has raised the count, so the next start restores the new
        // highest slot.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    //保存账户信息到本地
    private void saveAccountInfo() {
        // Incremented first, so the new group goes into a slot beyond every slot just scanned.
        app.COUNTQQ++;
        GroupInfo mGroup = new GroupInfo();
        String title = account;
        String code = "";
        mGroup.name = title;
        mGroup.code = code;
        // Each shareholder from the completed login becomes one item under this account's group;
        // the group code is left empty.
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String gdzh = shareholder.name;
            GroupItem mItem = new GroupItem();
            mItem.name = gdzh;
            mGroup.items.add(mItem);
        }
        AccountStore.save(mGroup, gson, diskCache, "QQ_Account" + app.COUNTQQ);
    }

    @Override public void processMessage(Message msg) {

    }

    /**
     * One option parsed from the trade config; name starts empty so an entry without text still
     * has a non-null label.
     */
    private class LoginOption {
        public int type;
        public int subType;
        public String name = "";
    }
}
