/*
 * Drives a trading-account login screen whose options come from INI configuration, connects
 * through app.mTradeqqNet, and reacts to the server's replies in processMessage. A login tap
 * validates the fields and the captcha, settles the phone-state permission and calls
 * connectTradeServer. The connect reply (what 100, arg1 0) triggers a device-id lookup and the
 * login request. The accepted reply (arg1 1) runs through an optional notice dialog and a possible
 * password change before finishLogin stores the account and closes the host activity. The fields
 * account, password, inputCode, accountType and authCodeType are written on the UI side and read
 * again inside these asynchronous handler callbacks. A broker chosen elsewhere arrives as an
 * EventBus WrapperBean, which rebuilds the address list and reloads the trade configuration.
 */
package com.sellalia.ui.xinan.login;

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
import com.sellalia.login.QLLoginQQFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.xinan.sdx.XiNanAgreementSignActivity;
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

public class XiNanQLLoginQQFragment extends BaseFragment implements View.OnClickListener{

    private static final String TAG = QLLoginQQFragment.class.getSimpleName();
    /**
     * Shared with AccountStore to serialise and deserialise the remembered account entries stored
     * under the keys QQ_Account<n>.
     */
    public Gson gson = new Gson();

    /**
     * Captured when login is tapped and again on the connect reply, then reused by later handler
     * messages and by the stored-account bookkeeping.
     */
    private String account;
    private String password;
    private String inputCode;
    /**
     * The four digits last drawn into ivAuthCode; checkAuthCodeInput compares the typed code
     * against it.
     */
    private String currentAuthCode;
    /**
     * Holds the typeCode of the chosen AccountOption entries; both are sent in the LoginRequest
     * and copied into basicInfo once login succeeds.
     */
    private int accountType;
    private int authCodeType;
    /**
     * Addresses handed to connectTradeServer; filterContaining narrows them to a single entry when
     * a remembered preferred address matches.
     */
    private List<String> tradeAddrs;
    private Button btnLogin;
    private Button btnCheck;
    private TextView checkAuthCode;
    private TextView tvMinute;
    private TextView tvClear;
    private TextView tvBrokerName;
    private EditText etAccount;
    private EditText etPassword;
    private EditText etAuthCode;
    private ImageView ivBrokerIcon;
    private ImageView ivUser;
    private ImageView ivAuthCode;
    private LinearLayout layoutLoginOn;
    private RelativeLayout rlLoginAuthCode;
    /**
     * Kept across failures so a new error replaces the old one, and so a login-failure message is
     * not shown on top of it.
     */
    private DialogUtils errorDialog;
    public SpUtils accountStore;
    private LoginSeekBarPopup popupWindow;
    /**
     * Filled lazily in loadTradeConfig and replaced after a broker change, because
     * app.resetConfigurationFile may change what app.getTradeCfg returns.
     */
    private IniFile tradeCfg = null;
    /**
     * Read from LoginAuthCode/authcode; only the value 1 shows the captcha row and turns on the
     * local captcha check. It stays -1 until initViews runs.
     */
    private int authCodeMode = -1;
    /**
     * Set while the server picker is open so that showErrorDialog does not open another error
     * dialog over it; connectTradeServer clears it again.
     */
    private boolean addrDialogShowing;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();


    /**
     * Keyed by position in the configuration string, 0 to n-1, so get(0) is the first configured
     * entry and the index loops walk the entries in their configured order.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();

    /**
     * Besides returning the layout, this opens AuthCodeActivity with request code 1 when the
     * SmsSwitch flag is 1 and no phone number is saved. The phone read here is the same value that
     * sendLoginRequest later puts into the request.
     */
    @Override
    public int getLayoutId() {
        // 检验手机号是否启用且是否已填写
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1); // 强制进入验证手机界面,进行验证
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Receives replies from the trade connection, whose handler is pointed at this fragment before
     * each request. For what 100, arg1 selects the stage: 0 means connected and the login is sent,
     * 1 means the login was accepted, and 25 means the password change was accepted. Codes 106 and
     * 204 are connection failures and 102 is a rejected login. Every failure path except the
     * machine-binding retry and the connection-error text ends by drawing a new captcha, so a
     * stale code cannot be reused.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100://连接交易服务器成功
                // 注册验证
                if (msg.arg1 == 0) {
                    // The fields are read again at connect time, and inputCode is taken only here,
                    // so the values sent are whatever the user sees once the connection is up.
                    account = etAccount.getText().toString().trim();
                    password = etPassword.getText().toString().trim();
                    inputCode = etAuthCode.getText().toString().trim();
                    loginWithDeviceId(account, password, accountType);
                } else if (msg.arg1 == 1) {// 开始登录
                    dismissLoading();
                    // Copies the submitted choices and credentials into the shared account info
                    // for use after login, and stores an empty string under ACCOUNT plus the
                    // account id.
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = inputCode;
                    app.spUtils.putString("ACCOUNT" + account, "");

                    // The notice dialog appears only when the SDX option is on and the server sent
                    // notice text; its single button dismisses it and continues with finishLogin.
                    if (app.mConfigInfo.isQqSdxEnabled()) {
                        // 处理公告信息
                        String noticeText = app.qqAccountInfo.basicInfo.noticeText;
                        if (!TextUtils.isEmpty(noticeText)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", noticeText);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    finishLogin();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            finishLogin();
                        }
                    } else {
                        finishLogin();
                    }
                } else if (msg.arg1 == 25) {// 修改认证口令成功
                    // inputCode was set to the new password in modfiyPwd, so the stored authCode
                    // becomes the new one. This path skips finishLogin, so the change-password
                    // dialog is not offered a second time.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = inputCode;
                    app.isTradeLogin = true;
                    saveLoginAccount();
                    saveLoginTime();
                    getActivity().finish();
                }
                break;
            case 106: //连接交易服务器失败
                dismissLoading();
                // arg1 1 gets the error dialog, whose OK button opens the server picker; any other
                // arg1 shows the message text as a toast only when msg.obj is a String.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204: //连接交易连接异常
                dismissLoading();
                // Splits the two causes so that the user is offered a server switch only while the
                // device reports a working network.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:// 账号登录失败
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // When login/qsdm is 34 and the server reports the machine-binding text, the
                    // login is resent with authCodeType forced to 1 and the loading indicator is
                    // kept. The early return also skips the captcha refresh. For example, a first
                    // attempt with type 0 is answered with the binding message and is retried at
                    // once with type 1.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithDeviceId(account, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                    }
                    // A failure whose text mentions the connection goes to the error dialog, which
                    // offers another server, and returns before the captcha is redrawn.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }

    }

    // 显示风险提示框
    private void showRiskDialog() {
        // Empty riskInfo goes straight to finishLogin. Otherwise the buttons come from riskButtons
        // and are routed by value: "6" opens the agreement dialog, "2" finishes the login, "3" or
        // "4" opens the risk assessment, and any other value only closes the dialog.
        String riskNotice = app.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskNotice)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskNotice);
            bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if ("6".equals(item.value)) { // 协议签署
                        showAgreementDialog();
                    } else if ("2".equals(item.value)) { // 进入交易
                        finishLogin();
                    } else if ("3".equals(item.value) || "4".equals(item.value)) { // 风险评测
                        try {
                            // Request code 100 is the one onActivityResult treats as completed, so
                            // a RESULT_OK from the assessment resumes finishLogin.
                            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("from_where", 1);
                            bundle.putString("title_name", item.text);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            finishLogin();
        }
    }

    // 显示协议签署弹窗
    private void showAgreementDialog() {
        // The button spec gives value "0" to confirm and "1" to cancel. Confirm opens the signing
        // activity with request code 100, and cancel continues with finishLogin. A non-numeric
        // agreementType makes Integer.valueOf throw NumberFormatException inside the click
        // handler.
        String noticeText = app.qqAccountInfo.basicInfo.agreementNotice;
        final String agreementType = app.qqAccountInfo.basicInfo.agreementType;
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", noticeText);
        bundle.putString("dialog_button", "1,取消|0,确定|");
        SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                dialog.dismiss();
                String value = item.value;
                if ("0".equals(value)) { // 协议签署
                    Bundle bundle = new Bundle();
                    bundle.putInt("from_where", Integer.valueOf(agreementType));
                    bundle.putString("title_name", "协议签署");
                    Intent intent = new Intent(getActivity(), XiNanAgreementSignActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                } else if ("1".equals(value)) { // 进入交易
                    finishLogin();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * When the server marks a password change as needed ("1"), completion waits for the change
     * dialog, and message 25 then performs the same save-and-close steps. Otherwise the login flag
     * is set before the account and time are saved and the host activity is finished.
     */
    private void finishLogin() {
        // modifyPwdFlag为1表示要弹出改密码窗口
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            saveLoginAccount();
            saveLoginTime();
            getActivity().finish();
        }
    }

    // 修改密码对话框
    private void showModifyPwdDialog() {
        // The inflated view is captured by the listener so that modfiyPwd reads the three fields
        // from this same dialog instance.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    // 提交修改密码
    public void modfiyPwd(View view) {
        // Checks run in order: old, new and confirm must be non-empty, and new must equal confirm.
        // The first failure shows a toast and sends nothing. inputCode takes the new value before
        // the request so that the success reply can store it.
        EditText etOld = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNew = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirm = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPwd = etOld.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNew.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirm.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        inputCode = newPwd;// 传入重连登录
        requestModifyPwd(oldPwd, newPwd, 4);
    }

    // 请求修改密码
    private void requestModifyPwd(String oldPwd, String newPwd, int kind) {
        // The handler is reassigned first so the reply reaches processMessage as what 100 with
        // arg1 25. The current trade password is sent alongside the old and new values, and kind
        // comes from the caller, which passes 4.
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = kind;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        // authCodeMode is read here because initData and checkAuthCodeInput both depend on it.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        tvBrokerName = (TextView) rootView.findViewById(R.id.tv_qs);
        ivBrokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        etAccount = (EditText) rootView.findViewById(R.id.et_user);
        etPassword = (EditText) rootView.findViewById(R.id.et_pwd);
        checkAuthCode = (TextView) rootView.findViewById(R.id.tv_type);
        btnLogin = (Button) rootView.findViewById(R.id.btn_login_trade);
        layoutLoginOn = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        tvMinute = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        ivUser = (ImageView) rootView.findViewById(R.id.iv_user);

        etAuthCode = (EditText) rootView.findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        rlLoginAuthCode = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(context);
        // Restores the highest slot number of the remembered account list; removeDuplicateAccount
        // and addStoredAccount grow it and save it back.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btnCheck = (Button) rootView.findViewById(R.id.bt_check);
        etAccount.addTextChangedListener(accountTextWatcher);


        setClickListeners();
    }

    @Override
    public void initData() {
        // loadBrokerInfo may already call applyBrokerInfo, which reloads the trade config and sets
        // tradeAddrs; the calls that follow load the config again and rebuild tradeAddrs from the
        // stored list.
        loadBrokerInfo();
        loadTradeConfig();
        String accountSave = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(accountSave)) {
            etAccount.setText(accountSave);
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
        // A value chosen earlier in the minutes popup wins; without one, the application's current
        // ProgressTimeQQ is shown unchanged.
        String progressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            tvMinute.setText(progressTime + "分钟");
            app.ProgressTimeQQ = progressTime;
        } else {
            tvMinute.setText(app.ProgressTimeQQ + "分钟");
        }
        //认证码显示
        if (authCodeMode == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();//产生一个验证码
        } else {
            rlLoginAuthCode.setVisibility(View.GONE);
        }

        // For example, a stored list [A|x, B|y] with "B" selected gives [B|y]; no selection or no
        // match keeps the whole list.
        tradeAddrs = filterContaining(app.spUtils.getList("addr_trade_qq"),
                app.spUtils.getString("select_addr_trade_qq")); //获取交易地址
    }

    // 更新认证码界面
    private void updateAuthCodeView() {
        // The remembered auth_code_qq wins over the first option's code, and the result becomes
        // authCodeType. Type 0 is the local numeric captcha; any other type is a password-style
        // code the user types.
        if (authCodeTypes.size() > 0) {
            int authCodeQQ = app.spUtils.getInt("auth_code_qq", -1);// 记住用户选择
            if (authCodeQQ == -1) {// 用户没有保存过选择，取默认值
                authCodeQQ = authCodeTypes.get(0).typeCode;
            }
            if(authCodeTypes.size() == 1){
                // With a single captcha option the picker button is hidden. With a single other
                // option the button only shows its name, because onClick ignores bt_check when
                // there is at most one option.
                if (authCodeTypes.get(0).typeCode == 0) { // 验证码
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else { // 认证口令
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");// 清空输入框
                    btnCheck.setText(authCodeTypes.get(0).displayName);
                }
            }else if(authCodeTypes.size() > 1){
                // The label comes from the option that matches the remembered code; when none
                // matches, the button keeps its previous text.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeCode == authCodeQQ) {
                        btnCheck.setText(authCodeTypes.get(i).displayName);
                        break;
                    }
                }
                if (authCodeQQ == 0) { // 验证码
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else { // 认证口令
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");// 清空输入框
                }
            }
            authCodeType = authCodeQQ;
        }
    }

    protected void setClickListeners() {
        btnLogin.setOnClickListener(this);
        layoutLoginOn.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * Stores the local time as yyyy-MM-dd HH:mm:ss under login_time_qq when a login completes.
     */
    private void saveLoginTime() {
        //取当前时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //格式化当前系统日期
        Date dateTime = new Date();//得到当前系统时间
        String strnowtime = formatter.format(dateTime); //将日期时间格式化
        Logger.info("当前时间：" + strnowtime);
        app.spUtils.putString("login_time_qq", "" + strnowtime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade: // 登录
                // Account, password and captcha are validated before anything else, and each
                // failure returns without connecting. Without the phone-state permission the
                // request uses code 122, and onRequestPermissionsResult then connects whether or
                // not the permission is granted.
                account = etAccount.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCodeInput()) {
                    return;
                }
                // 连接前先检查手机状态权限
                int res = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(tradeAddrs);
                }
                break;
            case R.id.layout_loginqq_on:
                // The minutes chosen here are kept both in preferences and in app.ProgressTimeQQ,
                // and initData restores them on the next start.
                popupWindow = new LoginSeekBarPopup(getActivity(), 0);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(layoutLoginOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    if (popupWindow.isShowing()) ;
                    else ;
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String str) {
                            tvMinute.setText(str + "分钟");
                            //存储测进度条上的值
                            app.spUtils.putString("ProgressTimeQQ_progress", str);
                            app.ProgressTimeQQ = str;
                        }
                    });
                }
                break;
            case R.id.iv_user:
                // Request code 0; an account picked there comes back with resultCode 577 and is
                // written into the account field by onActivityResult.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode://点击验证码刷新
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // The pickers open only when more than one option is configured.
                if (accountTypes.size() <= 1) return;
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1)
                    return;
                showAuthCodePicker(authCodeTypes);
                break;
            case R.id.tv_clear:
                etAccount.setText("");
                break;
        }
    }

    /**
     * Each configuration value is split on '|' into entries of comma fields, as QuoteUtils numbers
     * them. For account types the fields are name, typeCode, extra, while for security modes the
     * typeCode and extra positions are swapped: field 3 is the code and field 2 is the extra.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accounts = tradeCfg.getString("login", "账号类型", "");
        String authKind = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accounts);
        Logger.debug(TAG, "安全方式:" + authKind);
        // String.split on an empty string yields one empty element, so accountTypes always holds
        // index 0 and get(0) below cannot return null.
        String[] oneAccounts = accounts.split("\\|");
        accountTypes.clear();
        if (oneAccounts.length > 0) {
            for (int i = 0; i < oneAccounts.length; i++) {
                AccountOption option = new AccountOption();
                option.displayName = QuoteUtils.getField(oneAccounts[i], 1, ',');
                option.typeCode = QuoteUtils.getIntField(oneAccounts[i], 2, ',');
                option.extra = QuoteUtils.getIntField(oneAccounts[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        // Falls back to the first configured type when nothing is remembered; type 7 labels the
        // field as a customer number and any other type as a fund account.
        int accountTypeQQ = app.spUtils.getInt("account_type_qq", -1);

        if (accountTypeQQ == -1) { // 用户没有保存过选择，取默认值
            accountTypeQQ = accountTypes.get(0).typeCode;
        }

        if(accountTypeQQ == 7){
            checkAuthCode.setText("账户类型(客户号)");
        }else {
            checkAuthCode.setText("账户类型(资金账号)");
        }
        accountType = accountTypeQQ;

        String[] authCodes = authKind.split("\\|");
        authCodeTypes.clear();
        // oneAccounts always has at least one element, so this loop runs once for each
        // security-mode entry.
        if (oneAccounts.length > 0) {
            for (int i = 0; i < authCodes.length; i++) {
                AccountOption option = new AccountOption();
                option.displayName = QuoteUtils.getField(authCodes[i], 1, ',');
                option.typeCode = QuoteUtils.getIntField(authCodes[i], 3, ',');
                option.extra = QuoteUtils.getIntField(authCodes[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }

        // Runs after authCodeTypes is rebuilt, so the auth-code row reflects the config that has
        // just been read.
        updateAuthCodeView();
    }

    private void showAccountTypePicker(final SparseArray<AccountOption> options) {
        // The preselected row is the last option whose typeCode equals the current accountType, or
        // row 0 when none does. The choice is remembered so that loadTradeConfig picks it up next
        // time.
        String[] items = new String[options.size()];
        int select = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).typeCode == accountType) {
                select = i;
            }
            items[i] = options.get(i).displayName;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                //记住用户选择
                app.spUtils.putInt("account_type_qq", options.get(position).typeCode);
                accountType = options.get(position).typeCode;
                if(options.get(position).typeCode == 7){
                    checkAuthCode.setText("账户类型(客户号)");
                } else {
                    checkAuthCode.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showAuthCodePicker(final SparseArray<AccountOption> options) {
        // Preselection works as in the account picker. Choosing the captcha type (0) draws a fresh
        // code, while any other type clears the field for a typed code.
        String[] items = new String[options.size()];
        int select = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).typeCode == authCodeType) {
                select = i;
            }
            items[i] = options.get(i).displayName;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                //记住用户选择
                app.spUtils.putInt("auth_code_qq", options.get(position).typeCode);
                authCodeType = options.get(position).typeCode;
                if (options.get(position).typeCode == 0) { // 验证码
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else { // 认证口令
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");// 清空输入框
                }
                btnCheck.setText(value);
            }
        });
        dialog.show();
    }


    // 连接交易服务器
    private void connectTradeServer(List<String> addrs) {
        // After initQqTradeNet, a null connection means no usable address. A fresh connection
        // answers with what 100 and arg1 0, which sends the login. An already open connection goes
        // straight to loginTrade instead.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // 连接交易服务器
        app.initQqTradeNet(addrs);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {// 如果已经连接成功，重连交易服务器
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    // 获取mac后登录
    public void loginWithDeviceId(final String account, final String password, final int accountType) {
        // The resolver answers asynchronously. On failure DeviceUtils.getDeviceId is used instead,
        // so a request is sent in both cases.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String device) {
                String deviceId = device;
                sendLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                String deviceId = DeviceUtils.getDeviceId();
                sendLoginRequest(account, password, accountType, deviceId);
            }
        });
    }

    // 拼装请求参数 发送登录请求
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        // Only auth type 4 sends the typed code; every other type sends an empty code, and the
        // captcha (type 0) is checked locally in checkAuthCodeInput. The macAddress field carries
        // DeviceUtils.getDeviceInfo output and fundAccount carries app.yybCode.
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest userLogin = new LoginRequest();
        userLogin.accountType = accountType;                             // 登录类型
        userLogin.clientType = 6;                                       // 设备类型
        userLogin.flag = 0;                                       // 证书注册字
        userLogin.account = account;                                 // 用户账号
        userLogin.password = password;                                 // 密码
        userLogin.phone = app.spUtils.getString("phone");         // 短信验证手机号
        userLogin.deviceId = deviceId;                                 // mac地址
        userLogin.macAddress = DeviceUtils.getDeviceInfo(context);                  // 手机系统版本
        userLogin.imei = app.IMEI;                                // IMEI
        userLogin.imsi = app.IMSI;                                // IMSI
        userLogin.version = "V5.2.0.217(20191223-1)";              // 交易系统版本
        userLogin.fundAccount = app.yybCode;                             // 营业部代码
        userLogin.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authCodeType == 4) {
            userLogin.authType = authCodeType;
            userLogin.authCode = etAuthCode.getText().toString().trim();
        } else {
            userLogin.authType = authCodeType;
            userLogin.authCode = "";
        }
        userLogin.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(userLogin);
        // The request as sent is kept as JSON in app.qqLoginInfo.
        app.qqLoginInfo = new Gson().toJson(userLogin);
    }

    private void saveLoginAccount() {
        // The heartbeat starts on its own thread. The account is saved as last used, which
        // initData pre-fills next time, the stored list is updated, and IntPair(1, 3) is posted on
        // the default EventBus.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        app.spUtils.putString("account_qq", account);
        removeDuplicateAccount();
        EventBus.getDefault().post(new IntPair(1, 3));
    }

    private void removeDuplicateAccount() {
        // Scans slots 0 to COUNTQQ and removes only the first entry with the same name, then
        // appends the account and saves the counter. For example, with COUNTQQ 2 and the account
        // in QQ_Account1, slot 1 is removed, QQ_Account3 is written and the saved count becomes 3.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, accountStore, "QQ_Account" + i) != null &&
                    TextUtils.equals(AccountStore.load(gson, accountStore, "QQ_Account" + i).name, account)) {
                AccountStore.remove(accountStore, "QQ_Account" + i);
                break;
            }
        }
        addStoredAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void addStoredAccount() {
        // The counter is raised first, so the new entry's key uses the new count. Its code is left
        // empty, and its items list the shareholder names from qqAccountInfo.
        app.COUNTQQ++;
        GroupInfo account = new GroupInfo();
        String accId = this.account;
        String pwd = "";
        account.name = accId;
        account.code = pwd;// 不保存密码
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String key = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = key;
            account.items.add(item);
        }
        AccountStore.save(account, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    // 跳转后需要回传值进行使用
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Dispatches on resultCode. 577 carries an account chosen in the account screen under
        // account_qq_zjzh. Request code 100 with RESULT_OK comes from the risk assessment or the
        // agreement signing and completes the login.
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        switch (resultCode) {
            case 577: // 资金账号
                etAccount.setText(data.getStringExtra("account_qq_zjzh"));
                etAccount.setSelection(etAccount.getText().toString().trim().length());
                break;
            default:
                if (requestCode == 100 && resultCode == Activity.RESULT_OK) {// 风险测评进来的时候就是 100
                    finishLogin();
                }
                break;
        }
    }

    //产生一个新的验证码
    private void refreshAuthCode() {
        // Draws four random digits and paints them as the captcha image. In debug builds with the
        // captcha type the field is filled automatically; in other builds it is cleared.
        currentAuthCode = authCodeGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(authCodeGenerator.createCaptcha(currentAuthCode));
        authCodeGenerator.createCaptcha(currentAuthCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(currentAuthCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    private boolean checkAuthCodeInput() {
        // Only the captcha type is checked, and only when authCodeMode is 1. For example, code
        // "4821" against input "4812" shows an error, draws a new code and blocks the login; an
        // empty input blocks the login without redrawing.
        if (authCodeType != 0)
            return true;
        String code = etAuthCode.getText().toString().trim();
        if (authCodeMode == 1) {
            if (code.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!currentAuthCode.equals(code)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * One parsed configuration entry: displayName is shown in the pickers and typeCode is the
     * value sent as the account or auth type.
     */
    private class AccountOption {
        public String displayName = "";
        public int typeCode;
        public int extra;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:// 手机权限统一使用
                // 如果请求被取消，结果数组为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 这样子认为获取权限成功
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTradeServer(tradeAddrs);
                } else {
                    // 这样子认为获取权限失败
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddrs);
                }
            default:
                break;
        }
    }

    public void loadBrokerInfo() {
        // Runs only when login/qsdm is 0. A remembered non-zero brokers_code is restored and
        // applied; otherwise the user is prompted to choose. The broker row opens the picker
        // unless a broker is set and isGpLogin is true.
        if (app.getMIniFile().getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) { // 获取用户记住的券商
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                applyBrokerInfo(app.mBrokersInfo);
            } else {
                tvBrokerName.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isGpLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the broker list; the choice comes back through onEvent rather than an activity
            // result.
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    //选择券商后的回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        // Runs on the main thread; a null info is ignored. The broker is applied and then saved so
        // that loadBrokerInfo restores it on the next start.
        PairBean info = wrapper.getInfo();
        if (info == null)
            return;
        applyBrokerInfo(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    private void applyBrokerInfo(PairBean info) {
        tvBrokerName.setText(info.name);
        app.mBrokersInfo = info; // 记住当前券商
        String imgId = "appicon_" + info.code;
        // The icon is looked up by the name appicon_<code> in mipmap, and getIdentifier returns 0
        // when no such resource exists, which selects the default login_icon.
        int iconId = getResources().getIdentifier(imgId, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + iconId);
        ivBrokerIcon.setImageResource(iconId == 0 ? R.mipmap.login_icon : iconId);
        HashSet<String> allAddr = new HashSet<>();

        /** 切换所需服务器地址 */
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1 to addrN are read, where N is the number of '|' characters in the whole
            // string. The scan stops at the first missing key. Only entries that contain the
            // broker name and do not contain the stock marker are kept, and only their first '|'
            // segment is added.
            int serverAddrSize = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= serverAddrSize; i++) {
                String serverAddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverAddr))
                    break;
                if (serverAddr.contains(info.name) && !serverAddr.contains("股票")) { // 只取含当前券商名称的非股票地址
                    Logger.debug(TAG, "serveraddr:" + serverAddr);
                    String[] addrInfo = serverAddr.split("\\|");
                    allAddr.add(addrInfo[0]);
                }
            }
        }

        /** 读取本地配置文件中的地址 */
        IniFile iniFile = new IniFile();
        // The bundled brokers.cfg gets the same filter, and the HashSet drops addresses that
        // appear in both sources.
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String tempLocalAddr = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + tempLocalAddr);
        int addrSize = countOccurrences(tempLocalAddr, "|");
        for (int i = 1; i <= addrSize; i++) {
            String strAddr = QuoteUtils.getKeyValue(tempLocalAddr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(strAddr)) {
                break;
            }
            if (strAddr.contains(info.name) && !strAddr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + strAddr);
                String[] addrInfo = strAddr.split("\\|");
                allAddr.add(addrInfo[0]);
            }
        }

        List<String> newAddr = new ArrayList<>();
        // The order comes from the HashSet and is not defined, so the saved list may be ordered
        // differently from one run to the next.
        newAddr.addAll(allAddr);

        for (String addr : newAddr) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        // After the list is saved, the preferred address narrows it, the configuration is reset
        // and the trade config is reloaded, so the account and security options follow the new
        // broker.
        app.spUtils.putList(newAddr, "addr_trade_qq");
        tradeAddrs = filterContaining(newAddr, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();

    }

    private int countOccurrences(String str, String flag) {
        // Counts non-overlapping matches by restarting indexOf one past each hit; the -2 start
        // makes the first search begin at 0. For example, "a|b|c" gives 2, and an empty string
        // gives 0.
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = str.indexOf(flag, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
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
            // The clear button is visible only while the account field has text.
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    private void showErrorDialog(String message) {
        // Nothing is shown while the server picker is open. Otherwise any open error dialog is
        // closed and replaced, OK opens the server picker, and any exception thrown while building
        // or showing is logged and swallowed.
        if (addrDialogShowing)
            return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressPicker();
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

    private void showAddressPicker() {
        // Returns quietly when no addresses are stored. Each row shows the second '|' field of its
        // address, and the current connection is preselected and marked. Confirming connects with
        // only the chosen address.
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String currentAddr = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1)
            return;
        List<String> addrStrs = new ArrayList<>();
        int i = 0, select = 0;
        for (String addr : addresses) {
            String desc = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddr)) {
                select = i;
                desc += " (当前连接服务器)";
            }
            i++;
            addrStrs.add(desc);
        }
        addrDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrStrs, select, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String value, int position) {
                List<String> newAddr = new ArrayList();
                newAddr.add(addresses.get(position));
                Logger.debug("address==选择==>" + newAddr.get(0));
                connectTradeServer(newAddr);
                addrDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * 取第一个含有指定字符串的服务器地址，没有则返回原列表
     *
     * @param list        列表
     * @param kind        指定的标志
     * @return 返回筛选后的列表
     */
    private List<String> filterContaining(List<String> list, String kind) {
        // Returns a list of at most one element; when kind is empty or nothing matches, the same
        // list instance that was passed in is returned.
        List<String> addressList = new ArrayList<>();
        if (!TextUtils.isEmpty(kind)) {
            for (String vAddress : list) {
                if (vAddress.contains(kind)) {
                    addressList.add(vAddress);
                    break;
                }
            }
        }
        if (addressList.size() == 0) {
            return list;
        }
        return addressList;
    }

}
