/*
 * Runs a trading-account login screen. It reads broker and trade config to build the account-type
 * and auth-code choices, checks the account, password and an optional local captcha, then connects
 * to a trade server and sends a login request. Replies arrive as Message objects that
 * processMessage dispatches to advance the flow. A reply can pass through a confirmation dialog, a
 * notice dialog and a password change before completeLogin stores the login on the app object,
 * updates the saved account list and finishes the activity. State is shared mainly through
 * app.mTradeqqNet, app.qqAccountInfo and app.spUtils, and the handler is set on the net object
 * before each send so that replies come back here.
 */
package com.sellalia.ui.guangzhou.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.MultipleContentDialogFragment;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
import com.sellalia.login.QLLoginQQFragment;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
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
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录QQ交易的界面
 */
public class GuangZhouQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag taken from QLLoginQQFragment, so log lines from this screen carry that class's
     * simple name.
     */
    private static final String TAG = QLLoginQQFragment.class.getSimpleName();

    /**
     * Timeout popup, built anew on each click of the timeout row.
     */
    private LoginSeekBarPopup configStore;
    //GSON
    public Gson gson = new Gson();
    //UI
    public SpUtils accountPrefs;
    private RelativeLayout authCodeLayout;
    private IniFile tradeCfg = null;
    private ImageView brokerIconView;
    private EditText accountInput;
    private EditText authCodeInput;
    private EditText passwordInput;
    private TextView accountTypeView;
    private Button checkButton;
    private Button loginButton;
    private LinearLayout progressLayout;
    private TextView minuteView;
    private ImageView userIconView;
    private ImageView authCodeImageView;
    private TextView brokerNameView;
    private TextView clearView;
    private DialogUtils errorDialog;
    /**
     * The account and password are read from the inputs when login is pressed, and read again on
     * message 100 with arg1 0, so the values sent match what is on screen at that moment.
     */
    private String account;
    private String password;
    /**
     * Holds the auth-code input text, or the new password after modfiyPwd. On password-change
     * success it is saved as basicInfo.authCode.
     */
    private String newPassword;
    /**
     * The last generated four-digit captcha, which checkAuthCode compares against the input.
     */
    private String captchaCode;
    private int accountType;
    /**
     * Stays -1 until initViews reads LoginAuthCode/authcode. Only the value 1 shows the captcha
     * row and turns on the comparison in checkAuthCode.
     */
    private int authCodeMode = -1;
    /**
     * Selected auth-code type code. 0 means the local image captcha, and only 4 sends the typed
     * code in the login request.
     */
    private int authCodeType;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Both arrays are keyed by position 0..n-1 as parsed in loadTradeConfig, so get(i) in the
     * loops returns the i-th config entry.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();
    /**
     * Address list handed to connectTradeServer: either the single entry matching the user's saved
     * choice, or the whole stored list.
     */
    private List<String> tradeAddresses;
    /**
     * While true, showErrorDialog does nothing, so a new error cannot cover the server picker.
     * connectTradeServer resets it.
     */
    private boolean addressDialogShowing;
    private List<ServerInfo> loginItems = new ArrayList<>();


    /**
     * One parsed config entry. For account types the fields are label, code, mode; for auth-code
     * entries the code and mode come from fields 3 and 2.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code;
        public int mode;
    }

    /**
     * Besides returning the layout, this method launches AuthCodeActivity with request code 1 when
     * SmsSwitch/switch is 1 and no phone is saved. onActivityResult finishes the activity if that
     * page returns result 0.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Routes trade-net replies by msg.what. Code 100 carries progress selected by arg1, while 106,
     * 102 and 204 are failure paths, most of which regenerate the captcha at the end.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    // Inputs are re-read here before the login request is sent. The auth-code box
                    // text is kept in newPassword.
                    account = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    newPassword = authCodeInput.getText().toString().trim();
                    loginWithDeviceInfo(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // When extendInfo contains the marker, sendPacket2 is called with the same
                    // credentials instead of finishing. Completion then depends on a later reply.
                    dismissLoading();
                    if (!TextUtils.isEmpty(app.qqAccountInfo.basicInfo.extendInfo) && app.qqAccountInfo.basicInfo.extendInfo.contains("0x3024")) {
                        app.mTradeqqNet.sendPacket2(account, password);
                    } else {
                        completeLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // Password change accepted: the new password becomes the stored auth code, and
                    // the screen closes like the plain branch of completeLogin, without checking
                    // needModifyPwd again.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = newPassword; //保存新认证口令
                    app.isTradeLogin = true;
                    finishTradeLogin();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 2 && msg.obj instanceof RecordTable2) {//确认信息返回
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    showConfirmContent(recordTable2);
                }
                break;
            // With arg1 1 the error dialog is shown, which offers the server picker. Otherwise a
            // String payload is toasted.
            case 106://连接失败
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
            case 102://登陆失败
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // For broker code 34, a machine-binding message does not end the attempt.
                    // authCodeType becomes 1 and the login is re-sent at once, with the loading
                    // state kept and no captcha refresh.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithDeviceInfo(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text returns right after the dialog, so the captcha is
                    // not refreshed on this path.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }

                }
                refreshCaptcha();
                // arg1 36 still completes the login after any error text above has been shown.
                if (msg.arg1 == 36) {
                    completeLogin();
                }
                break;
            case 204:
                dismissLoading();
                // Decides between the server-failure dialog, when the network is up, and a network
                // toast, when it is not.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
            default:
                break;
        }
    }

    /**
     * 显示确认书内容
     *
     * @param recordTable2
     */
    private void showConfirmContent(RecordTable2 recordTable2) {
        // Each row adds its field 559 text plus a newline. So content is empty only when the table
        // has no rows, and then the notice step follows directly.
        int count = recordTable2.size();
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < count; i++) {
            recordTable2.getTailInt(i);
            String confirmContent = recordTable2.getString(559);
            recordTable2.getInt(1820);
            content.append(confirmContent).append("\n");
        }
        if (TextUtils.isEmpty(content.toString())) {
            showNoticeDialog();
            return;
        }
        MultipleContentDialogFragment
                .newInstance("确认书", content.toString(), new IClickCallBack() {
                    @Override
                    public void onClickOk() {
                        // OK sends the confirmation with market "1" and goes on to the notice
                        // dialog without waiting for a reply. Cancel only shows a toast and leaves
                        // the login unfinished.
                        sendConfirmRequest("1");
                        showNoticeDialog();
                    }

                    @Override
                    public void onClickCancel() {
                        Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                    }
                })
                .show(getFragmentManager(), "");
    }

    /**
     * 登陆选择对话框
     */
    private void showNoticeDialog() {
        // The notice text and buttons come from the login reply. Only a button whose value is "2"
        // completes the login, and with no notice text the login completes at once.
        String content = app.qqAccountInfo.basicInfo.noticeContent;
        String button = app.qqAccountInfo.basicInfo.noticeButtons;
        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", button);
            SDXFragmentDialog fragmentDialog = SDXFragmentDialog.newInstance(bundle);
            fragmentDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    String value = buttonItem.value;
                    if ("2".equals(value)) {
                        completeLogin();
                    }
                }
            });
            fragmentDialog.show(getFragmentManager(), "");
        } else {
            completeLogin();
        }
    }

    /**
     * 完成登陆
     */
    private void completeLogin() {
        // Copies the choices made on this screen into basicInfo, which sendModifyPasswordRequest
        // later reads. The preference entry "ACCOUNT"+account is set to an empty string.
        app.qqAccountInfo.basicInfo.authType = authCodeType;
        app.qqAccountInfo.basicInfo.accountType = accountType;
        app.qqAccountInfo.basicInfo.tradePassword = password;
        app.qqAccountInfo.basicInfo.authCode = newPassword;
        app.spUtils.putString("ACCOUNT" + account, "");
        // When the server flags "1", the login is held until the password change succeeds; message
        // 100 with arg1 25 then finishes it.
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPasswordDialog();
        } else {
            app.isTradeLogin = true;
            finishTradeLogin();
            saveLoginTime();
            getActivity().finish();
        }
    }

    //修改密码DIALOG
    private void showModifyPasswordDialog() {
        // Every choice in the dialog triggers modfiyPwd. Validation failures there only toast, so
        // the user can edit and try again.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(context);
        multiChoiceDialog.setTitle("修改口令");
        multiChoiceDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                modfiyPwd(view);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * 修改密码
     *
     * @param view dialog
     */
    public void modfiyPwd(View view) {
        // Checks run in order: old, new and confirm must each be non-empty, and new must equal
        // confirm. Only the first failure is reported.
        EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String pwdStr = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwdStr)) {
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
        // Stored before sending, so the arg1 25 handler can save the same value as the auth code.
        this.newPassword = newPwd;
        sendModifyPasswordRequest(pwdStr, newPwd, 4);
    }

    //发送确认请求
    private void sendConfirmRequest(String market) {
        // The handler is re-set so the reply reaches processMessage. AccountRequest fields are
        // reused: code carries the account id, name carries basicInfo.tradePassword, and market
        // carries the flag passed in.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest confirmationReq = new AccountRequest();
        confirmationReq.code = app.qqAccountInfo.basicInfo.accountId;
        confirmationReq.name = app.qqAccountInfo.basicInfo.tradePassword;
        confirmationReq.market = market;
        app.mTradeqqNet.sendConfirmation(confirmationReq);
    }

    //发送修改密码请求
    private void sendModifyPasswordRequest(String oldPassword, String newPassword, int cmdType) {
        // ParamItem carries the account id and trade password, with name as the old value, value
        // as the new one, and kind as the command type (4 from modfiyPwd).
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPassword;//原口令
        paramItem.value = newPassword;//新口令
        paramItem.kind = cmdType;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here because initData, which runs after, uses it to decide whether to show the
        // captcha row.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIconView = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountInput = (EditText) rootView.findViewById(R.id.et_user);
        passwordInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        userIconView = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImageView = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        accountPrefs = SpUtils.getInstance(context);
        // COUNTQQ is the highest index used in the QQ_Account preference keys.
        // removeDuplicateAccount scans up to it and saveNewAccount writes one past it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountWatcher);
        initListeners();
    }

    @Override
    public void initData() {
        // loadBrokerInfo may rebuild addresses and config for the saved broker before
        // loadTradeConfig reads the config. tradeAddresses is then recomputed at the end from the
        // stored list.
        loadBrokerInfo();
        loadTradeConfig();
        //获取上次登录的账号
        String trade_acc = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(trade_acc)) {
            accountInput.setText(trade_acc);
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        //登录超时时间设置
        String minuteSelect = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(minuteSelect)) {
            minuteView.setText(minuteSelect + "分钟");
            app.ProgressTimeQQ = minuteSelect;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }
        //验证码相关
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // 地址
        tradeAddresses = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    //刷新单一验证码输入模式的控件输入类型
    private void updateAuthCodeView() {
        // The preferred type comes from auth_code_qq, or else the first config entry. Example:
        // codes [0,4] with nothing saved gives type 0, so the captcha image shows and the button
        // carries the first label so the user can switch.
        if (authCodeTypes.size() > 0) {
            int authType = app.spUtils.getInt("auth_code_qq", -1);
            if (authType == -1) {
                authType = authCodeTypes.get(0).code;
            }
            // With several types the button stays visible to open the picker. With one type the
            // button is hidden only for the captcha type, and otherwise shows that type's label.
            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authType) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (authType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImageView.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImageView.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            } else {
                if (authCodeTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImageView.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImageView.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            }
            // Stored even when the saved code is not among the config entries.
            authCodeType = authType;
        }

    }

    protected void initListeners() {
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        authCodeImageView.setOnClickListener(this);
        // The account-type icon listener is also set in loadBrokerInfo. Setting it twice just
        // replaces the same listener.
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Records the local time as yyyy-MM-dd HH:mm:ss under login_time_qq.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new java.util.Date());
        Logger.info("当前时间：" + date);
        app.spUtils.putString("login_time_qq", "" + date);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: account, password, captcha, then the phone-state permission. If the
        // permission is missing, onRequestPermissionsResult goes on to connect whether it is
        // granted or not.
        if (id == R.id.btn_login_trade) {
            account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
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
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                //连接交易服务器
                connectTradeServer(tradeAddresses);
            }
        } else if (id == R.id.layout_loginqq_on) {//调出seekbar弹出框，设置登录超时
            // The chosen minutes are shown, saved under ProgressTimeQQ_progress for initData to
            // restore, and copied to app.ProgressTimeQQ.
            configStore = new LoginSeekBarPopup(getActivity(), 0);
            configStore.setAnimationStyle(R.style.PopupAnimation);
            if (configStore.isShowing()) {

                configStore.dismiss();
            } else {

                configStore.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                configStore.isShowing();

                configStore.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String selectedMinute) {
                        minuteView.setText(selectedMinute + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", selectedMinute);
                        app.ProgressTimeQQ = selectedMinute;
                    }
                });
            }
        } else if (id == R.id.iv_user) {//account manage
            // Request code 0; a result of 577 from that page fills the account box in
            // onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshCaptcha();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // Either picker opens only when there is more than one option to choose from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    //加载配置
    private void loadTradeConfig() {
        // The config is loaded lazily; applyBrokerInfo swaps in a fresh one before calling this
        // method.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accounTypeCfg = tradeCfg.getString("login", "账号类型", "");
        String authCodeTypeCfg = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accounTypeCfg);
        Logger.debug(TAG, "安全方式:" + authCodeTypeCfg);
        // Entries are split on a literal '|'. Java's split returns one element even for an empty
        // string, so at least one item is always put, and get(0) below finds an entry.
        String[] accontTypeItems = accounTypeCfg.split("\\|");
        accountTypes.clear();
        if (accontTypeItems.length > 0) {
            for (int i = 0; i < accontTypeItems.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                // Account entries use the fields label,code,mode. The auth-code loop reads fields
                // 3 and 2 instead, so the same text "X,7,2" gives an account code of 7 but an auth
                // code of 2.
                item.label = QuoteUtils.getField(accontTypeItems[i], 1, ',');
                item.code = QuoteUtils.getIntField(accontTypeItems[i], 2, ',');
                item.mode = QuoteUtils.getIntField(accontTypeItems[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A saved choice overrides the first config entry. Code 7 is labelled as a customer number
        // and every other code as a fund account.
        int accountType = app.spUtils.getInt("account_type_qq", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).code;
        }
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;
        String[] authCodeItems = authCodeTypeCfg.split("\\|");
        authCodeTypes.clear();
        if (accontTypeItems.length > 0) {
            for (int i = 0; i < authCodeItems.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(authCodeItems[i], 1, ',');
                item.code = QuoteUtils.getIntField(authCodeItems[i], 3, ',');
                item.mode = QuoteUtils.getIntField(authCodeItems[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // Run after both lists are rebuilt, so the input type and button label match the current
        // broker's config.
        updateAuthCodeView();
    }

    /**
     * The current type is preselected; if several entries share its code, the last one wins. A
     * choice is stored both in prefs and in the field used by the next login.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] perms = new String[items.size()];
        int defaultIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                defaultIndex = i;
            }
            perms[i] = items.get(i).label;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        //选中的qq类型
        multiChoiceDialog.setItems(perms, defaultIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                app.spUtils.putInt("account_type_qq", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Picking code 0 shows the image and makes a new captcha. Other codes hide it and clear the
     * box for a typed numeric password code.
     */
    private void showAuthCodeDialog(final SparseArray<AccountTypeItem> items) {
        String[] perms = new String[items.size()];
        int defaultIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) {
                defaultIndex = i;
            }
            perms[i] = items.get(i).label;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        //选中的qq类型
        multiChoiceDialog.setItems(perms, defaultIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).code);
                authCodeType = items.get(position).code;
                if (items.get(position).code == 0) {
                    authCodeImageView.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImageView.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");

                }
                checkButton.setText(value);

            }
        });
        multiChoiceDialog.show();
    }

    /**
     * 连接交易服务器
     *
     * @param addrs 券商服务器和用户设置过滤后的地址
     */
    private void connectTradeServer(List<String> addrs) {
        // Clearing the flag lets error dialogs show again for this attempt. The loading view stays
        // up until a reply or failure dismisses it.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // Builds the net object from the given addresses. A null result means nothing could be
        // built, so the attempt stops here.
        app.initQqTradeNet(addrs);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A fresh connection replies through the handler, which then drives the login. An existing
        // connection goes straight to loginTrade.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 获取到cid|或者安卓IMEI 传入LOGIN
     *
     * @param account  账号
     * @param password 密码
     * @param type     登录类型
     */
    public void loginWithDeviceInfo(final String account, final String password, final int type) {
        // The device id is resolved asynchronously, and DeviceUtils.getDeviceId is used when that
        // fails. Either callback leads to the same sendTradeLogin.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendTradeLogin(account, password, type, deviceId);
            }

            @Override
            public void onFailure() {
                sendTradeLogin(account, password, type, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * 发起登陆
     *
     * @param account  账号
     * @param password 密码
     * @param type     账号类型
     * @param cid      cid|或者安卓imei
     */
    private void sendTradeLogin(String account, String password, int type, String cid) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        // The handler is re-set so the login reply reaches processMessage even if another screen
        // changed it.
        app.mTradeqqNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = type;//账号类型
        request.clientType = 6;
        request.flag = 0;
        request.account = account;//账号
        request.password = password;//密码
        request.phone = app.spUtils.getString("phone");//手机号
        request.deviceId = cid;
        request.macAddress = DeviceUtils.getDeviceInfo(context);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;
        request.deviceModel = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;//客户端系统平台
        // Only type 4 sends the typed code. For every other type authCode is empty, and the
        // captcha (type 0) was already checked locally.
        if (authCodeType == 4) {
            request.authType = authCodeType;
            request.authCode = authCodeInput.getText().toString().trim();
        } else {
            request.authType = authCodeType;
            request.authCode = "";
        }
        request.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(request);
        // The request as sent is also kept as JSON on the app object.
        app.qqLoginInfo = new Gson().toJson(request);
    }

    /**
     * 完成登陆
     */
    private void finishTradeLogin() {
        // Saves the last account for initData to prefill and updates the stored account list. It
        // also posts IntPair(1, 3) on EventBus and starts the heartbeat off the main thread, where
        // failures are only printed.
        app.spUtils.putString("account_qq", account);
        removeDuplicateAccount();

        EventBus.getDefault().post(new IntPair(1, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    app.mTradeqqNet.startHeartbeat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void removeDuplicateAccount() {
        // Scans indices 0..COUNTQQ, since removed entries leave gaps that load as null. It drops
        // the first entry whose name equals the account, then always appends a new one. Example:
        // COUNTQQ 2 with a match at 1 removes QQ_Account1, saves QQ_Account3 and persists 3.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, accountPrefs, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore
                        .load(gson, accountPrefs, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(accountPrefs, "QQ_Account" + i);
                    break;
                }
            }
        }
        saveNewAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void saveNewAccount() {
        // The counter is raised before saving, so the key uses the new index. The code field
        // stores an empty string, and the items hold the shareholder names.
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        String loginAcc = account;
        String pwd = "";
        groupInfo.name = loginAcc;
        groupInfo.code = pwd;
        for (AccountInfo.Shareholder holder : app.qqAccountInfo.shareholders) {
            String accountName = holder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = accountName;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, accountPrefs, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode. Result 0 matters only for request 1, the SMS page, and
        // closes the screen; 577 puts the chosen account in the box with the cursor at its end.
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    EventBus.getDefault().post(new IntPair(0, 0));
                    getActivity().finish();
                }
                break;
            case 577:
                String getAccount = data.getStringExtra("account_qq_zjzh");
                //回显选中的账号
                accountInput.setText(getAccount);
                accountInput.setSelection(accountInput.getText().toString().trim().length());
                break;

            default:
                break;
        }
    }

    /**
     * 刷新验证码
     */
    private void refreshCaptcha() {
        // Each call makes a new four-digit code and image, so an earlier code no longer matches.
        // In debug builds a captcha-type input is prefilled; otherwise the box is cleared for
        // every type.
        captchaCode = captchaGenerator.randomDigits(4);
        authCodeImageView.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaCode));
        captchaGenerator.createCaptcha(captchaCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(captchaCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 验证码校验
     *
     * @return
     */
    private boolean checkAuthCode() {
        // Only type 0 with authCodeMode 1 is compared. Example: captcha "4821" with input "4812"
        // shows an error, makes a new captcha and returns false.
        if (authCodeType != 0) return true;//只检验验证码类型
        String inputCode = authCodeInput.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;//不进行对比检验
        } else {
            if (inputCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!captchaCode.equals(inputCode)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    //连接交易服务器
                    connectTradeServer(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    //连接交易服务器
                    connectTradeServer(tradeAddresses);
                }
                return;
            }
        }
    }

    /**
     * 获取券商信息
     */
    public void loadBrokerInfo() {
        // Runs only when login/qsdm is 0; a missing key counts as -1 and returns early.
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }

        //初始化
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays without a click handler when a broker is set and isGpLogin is true.
        if (app.mBrokersInfo != null && app.isGpLogin) return;
        rootView.findViewById(R.id.rl_account).setOnClickListener(rowClickListener);
    }

    /**
     * 选择不同券商, 重新获取配置
     *
     * @param event 具体事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        // Receives WrapperBean events on the main thread. Null info is ignored, and a selected
        // broker is applied and then saved for loadBrokerInfo to restore.
        PairBean info = event.getInfo();
        if (info == null) return;
        applyBrokerInfo(info);

        // 保存用户选择的信息
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * 更新券商信息
     *
     * @param event 券商信息
     */
    private void applyBrokerInfo(PairBean event) {
        brokerNameView.setText(event.name);
        app.mBrokersInfo = event;

        // Looks up a mipmap named appicon_<code>; getIdentifier returns 0 when none exists, so the
        // default icon is used instead.
        String iconName = "appicon_" + event.code;
        int imgId = this.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);

        // The set merges addresses from prefs and from the bundled brokers.cfg, dropping
        // duplicates but not keeping their order.
        HashSet<String> urlSet = new HashSet<>();

        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' characters bounds the addrN keys tried, and the loop stops at the
            // first missing key. A value is kept only when it contains the broker name and not
            // "股票", and only its part before the first '|' is stored.
            int strSize = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= strSize; i++) {
                String configValue = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(configValue)) {
                    break;
                }
                if (configValue.contains(event.name) && !configValue.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + configValue);
                    urlSet.add(configValue.split("\\|")[0]);
                }
            }
        }

        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int addrSize = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrSize; i++) {
            String configValue = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(configValue)) break;
            if (configValue.contains(event.name) && !configValue.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + configValue);
                urlSet.add(configValue.split("\\|")[0]);
            }
        }

        List<String> newList = new ArrayList<>();
        newList.addAll(urlSet);
        for (String addr : newList) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }

        // 保存到本地，用于切换服务器使用
        app.spUtils.putList(newList, "addr_trade_qq");
        tradeAddresses = filterAddresses(newList, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    //统计子串出现的次数
    private int countOccurrences(String str, String sub) {
        // The -2 sentinel makes the first search start at index 0, and each hit resumes one
        // character later. Example: "a|b|c" with "|" finds indices 1 and 3, giving 2.
        int count = 0, fromIndex = -2;
        while (fromIndex != -1) {
            if (fromIndex == -2) {
                fromIndex = -1;
            }
            fromIndex = str.indexOf(sub, fromIndex + 1);
            if (fromIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 点击了选择交易/行情地址
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the broker picker for the account row.
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    //交易连接错误提示框按钮
    private void showErrorDialog(String msg) {
        // Any dialog already showing is closed and replaced. OK opens the server picker, and
        // exceptions from showing the dialog are only logged.
        if (addressDialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerAddressDialog();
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

    /**
     * 选择服务器地址
     */
    private void showServerAddressDialog() {
        // Returns quietly when no trade addresses are stored, so the error dialog's OK then does
        // nothing.
        List<String> addrs = this.app.spUtils.getList("addr_trade_qq");
        String currentConnected = this.app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }

        List<String> lstText = new ArrayList<>();
        int currentIndex = 0;
        int len = addrs.size();
        // Each label is the second '|'-separated field of the address. The address equal to the
        // current connection is marked and preselected.
        for (int index = 0; index < len; index++) {
            String url = addrs.get(index);
            String text = QuoteUtils.getField(url, 2, '|');
            if (TextUtils.equals(url, currentConnected)) {
                text += " (当前连接服务器)";
                currentIndex = index;
            }
            lstText.add(text);
        }

        addressDialogShowing = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
        singleChoiceDialog.setTitle("选择交易服务器");
        // Reconnects using only the chosen address. connectTradeServer already clears the flag,
        // and it is cleared again afterwards.
        singleChoiceDialog.setItems(lstText, currentIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String text, int position) {
                List<String> lstTradeUrl = new ArrayList<>();
                lstTradeUrl.add(addrs.get(position));
                Logger.debug("address==选择==>" + lstTradeUrl.get(0));
                connectTradeServer(lstTradeUrl);
                addressDialogShowing = false;
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * 地址合法性判定
     *
     * @param urls   所有地址
     * @param selUrl 用户选择的
     * @return 符合规则的地址
     */
    private List<String> filterAddresses(List<String> urls, String selUrl) {
        // With a non-empty selection, only the first address containing it is returned. Otherwise,
        // or when nothing matches, the input list itself is returned. Example: [a1, a2] with a
        // selection found in a2 gives [a2]; with no match it gives [a1, a2].
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(selUrl)) {
            for (String url : urls) {
                if (url.contains(selUrl)) {
                    // 只取第一个匹配的地址
                    result.add(url);
                    break;
                }
            }
        }

        if (result.size() == 0) {
            return urls;
        }

        return result;
    }

    //账户输入框事件监听
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the account box has text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

}
