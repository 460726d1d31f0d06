/*
 * Runs the option-trading login screen. It builds the account-type and security-method choices
 * from the trade configuration and restores the last broker, account and online time from
 * preferences. It checks the typed fields and a locally drawn captcha before opening the trade
 * connection in connectTradeServer. The connection reports back through processMessage; from there
 * startLogin sends the login request, and later replies lead to a confirmation dialog, a forced
 * password change or completeLogin. The fragment shares its state with the app object
 * (app.mTradeqqNet, app.qqAccountInfo, app.spUtils), and finishLogin saves the account there and
 * starts the heartbeat.
 */
package com.sellalia.ui.zhongshan.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.MultipleContentDialogFragment;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.QLLoginQQFragment;
import com.sellalia.login.IntPair;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZhongShanQLLoginQQFragment extends BaseFragment implements View.OnClickListener {


    private static final String TAG = QLLoginQQFragment.class.getSimpleName();
    private ImageView userIcon;
    private Button checkButton;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private TextView minuteText;
    private LoginSeekBarPopup popupWindow;
    private LinearLayout loginQqLayout;
    private TextView clearView;
    private TextView accountTypeText;
    private EditText accountEdit;
    private Button loginButton;
    private ImageView qsIcon;
    private TextView qsNameText;
    private EditText pwdEdit;
    public Gson gson = new Gson();
    public SpUtils fileStore;
    private int authCodeType;

    /**
     * One parsed choice from the trade configuration: a display label plus two integer fields read
     * from a comma-separated item. For account types, code holds field 2 and extra holds field 3;
     * auth-method items fill the two the other way round.
     */
    private class ChoiceItem {
        public String label = "";
        public int code;
        public int extra;
    }

    /**
     * Read from the LoginAuthCode/authcode key in initViews. A value of 1 shows the captcha row
     * and makes checkAuthCode compare the typed digits; any other value skips both.
     */
    private int authCodeMode = -1;
    /**
     * Code of the selected account type. It is sent as LoginRequest.accountType and stored back
     * into basicInfo on completeLogin; 7 switches the label to the customer-number wording.
     */
    private int accountType;

    /**
     * Keyed by position 0..n-1, so get(i) works as an index lookup. loadTradeConfig clears and
     * refills both arrays, and the dialogs and updateAuthCodeView rely on the dense keys.
     */
    private SparseArray<ChoiceItem> authCodeTypes = new SparseArray<ChoiceItem>();
    private SparseArray<ChoiceItem> accountTypes = new SparseArray<ChoiceItem>();
    private IniFile tradeCfg = null;
    private String authCodeValue;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    private String account;
    private String password;
    private List<String> tradeAddrs;
    private DialogUtils errorDialog;
    /**
     * Set while the server address selector is open, so showErrorDialog does not stack a second
     * error on top of it; connectTradeServer and a confirmed selection clear it again.
     */
    private boolean dialogShowing;
    /**
     * Holds the text of the auth-code field when login starts, or the new password typed in the
     * change dialog. On a reply with arg1 25 it is written into basicInfo.authCode.
     */
    private String newPassword;
    private List<ServerInfo> serverInfos = new ArrayList<>();

    @Override
    public int getLayoutId() {
        // Side effect before the layout is inflated: when the SMS switch is on and no phone number
        // is saved, AuthCodeActivity opens with request code 1. Cancelling it ends this screen in
        // onActivityResult.
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_qq;

    }

    @Override
    public void processMessage(Message msg) {
        // Dispatches the trade connection's handler messages on msg.what. Branches that end in
        // failure dismiss the loading dialog and draw a new captcha, so a used code cannot be
        // submitted twice.
        switch (msg.what) {
            case 106:
                dismissLoading();
                // arg1 of 1 means the connection could not be made and opens the error dialog,
                // whose OK button leads to the server picker. Any other arg1 only toasts a String
                // obj.
                if (msg.arg1 == 1) { // 连接服务器失败
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        String connectResult = (String) msg.obj;
                        showToast(connectResult);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                // arg1 0 re-reads all three fields from the screen before logging in, because the
                // login request takes its values from the fields, not from what onClick saved.
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    newPassword = authCodeEdit.getText().toString().trim();
                    startLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    if (!TextUtils.isEmpty(app.qqAccountInfo.basicInfo.bindInfo) && app.qqAccountInfo.basicInfo.bindInfo.contains("0x3024")) {
                        app.mTradeqqNet.sendPacket2(account, password);
                    } else {
                        completeLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = newPassword;
                    app.isTradeLogin = true;
                    finishLogin();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 2 && msg.obj instanceof RecordTable2) {
                    showConfirmContent((RecordTable2) msg.obj);
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String content = (String) msg.obj;
                    // Only when the configured qsdm is 34: if the error text reports a machine
                    // binding, authCodeType is forced to 1 and the login is sent again at once.
                    // The early return keeps the loading dialog up and skips the captcha refresh.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (content.contains("您的账户已做过机器绑定")) {
                            Logger.info("您的账户已做过机器绑定");
                            authCodeType = 1;
                            startLogin(account, password, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    if (content.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // Shows the server text only when no error dialog is up, so a connection error
                    // dialog is not covered by a second message.
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                // An arg1 of 36 still completes the login after the message has been shown; on the
                // paths that return early above, this check is never reached.
                if (msg.arg1 == 36) {
                    completeLogin();
                }
                break;
            case 204:
                dismissLoading();
                // Tells a dead local network apart from an unreachable server; only the server
                // case offers the address picker through the error dialog.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    private void showConfirmContent(RecordTable2 record) {
        // Builds one line per record row, reading column 559 after moving to row i. With zero rows
        // the builder stays empty and the flow goes straight to showTradeDialog.
        int count = record.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            record.getTailInt(i);
            String msgtype = record.getString(559);
            record.getInt(1820);

            builder.append(msgtype).append("\n");
        }
        if (TextUtils.isEmpty(builder.toString())) {
            showTradeDialog();
        } else {
            // OK sends confirmation type "1" and moves on to the trade dialog. Cancel only shows a
            // toast, so the user stays on this screen without logging in.
            MultipleContentDialogFragment.newInstance("确认书", builder.toString(), new IClickCallBack() {
                @Override
                public void onClickOk() {
                    sendConfirm("1");
                    showTradeDialog();
                }

                @Override
                public void onClickCancel() {
                    Toast.makeText(context, "用户取消登录", Toast.LENGTH_SHORT).show();
                }
            }).show(getFragmentManager(), "");
        }
    }

    private void showTradeDialog() {
        // Uses text and button data delivered in the account info. When the text is empty the
        // dialog is skipped and the login completes at once.
        String dialogContent = app.qqAccountInfo.basicInfo.sdxContent;
        String dialogButtons = app.qqAccountInfo.basicInfo.dialogButton;

        if (!TextUtils.isEmpty(dialogContent)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", dialogContent);
            args.putString("dialog_button", dialogButtons);
            SDXFragmentDialog wmDialog = SDXFragmentDialog.newInstance(args);
            wmDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    // Only the button whose value is "2" continues the login; any other button
                    // closes without finishing.
                    if ("2".equals(buttonItem.value)) {
                        completeLogin();
                    }
                }
            });
            wmDialog.show(getFragmentManager(), "");
        } else {
            completeLogin();
        }
    }

    private void completeLogin() {
        // Copies the chosen auth type, account type, password and auth code into the shared
        // account info before any branch, so the password-change path also has the current
        // password available for sendModifyPwdRequest.
        app.qqAccountInfo.basicInfo.authType = authCodeType;
        app.qqAccountInfo.basicInfo.accountType = accountType;
        app.qqAccountInfo.basicInfo.tradePassword = password; //保存密码
        app.qqAccountInfo.basicInfo.authCode = newPassword;
        app.spUtils.putString("ACCOUNT" + account, "");
        // A needModifyPwd flag of "1" holds the login open until the change succeeds (the arg1 25
        // reply); otherwise the login is marked done, saved, timestamped and the activity closes.
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            finishLogin();
            saveLoginTime();
            getActivity().finish();
        }
    }


    private void showModifyPwdDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog alertDialog = new MultiChoiceDialog(context);
        alertDialog.setTitle("修改口令");
        // Every choice in the dialog runs the field checks. An invalid entry only toasts, and no
        // request is sent.
        alertDialog.setCustomView(contentView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int index) {
                modfiyPwd(contentView);
            }
        });
        alertDialog.show();
    }

    /**
     * 修改密码
     */
    public void modfiyPwd(View contentView) {
        EditText oldPwdEdit = (EditText) contentView.findViewById(R.id.et_pwd);
        EditText newPwdEdit = (EditText) contentView.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = (EditText) contentView.findViewById(R.id.et_confirmPwd);

        String oldPwd = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        this.newPassword = newPwd;
        sendModifyPwdRequest(oldPwd, newPwd, 4);
    }

    private void sendConfirm(String type) {
        // Points the connection's replies at this fragment's handler again before sending, because
        // other senders replace the handler the connection reports to.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = type;
        app.mTradeqqNet.sendConfirmation(accountRequest);
    }

    /**
     * 修改密码
     */
    private void sendModifyPwdRequest(String oldIdCard, String newIdCard, int valueType) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldIdCard;
        paramItem.value = newIdCard;
        paramItem.kind = valueType;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Must be read before initData, which uses authCodeMode to decide whether the captcha row
        // is shown.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        qsNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        qsIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        fileStore = SpUtils.getInstance(context);
        // Loads the slot counter for saved accounts, which updateSavedAccounts uses as the highest
        // slot to scan.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);

        // Keeps the clear button in step with the account field's content.
        accountEdit.addTextChangedListener(accountWatcher);

        initListeners();
    }

    @Override
    public void initData() {
        // The broker comes first because applyBroker can reload tradeCfg and rebuild the choices
        // before loadTradeConfig runs here.
        initBroker();   //选择券商
        loadTradeConfig();

        String accountCode = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(accountCode)) {
            accountEdit.setText(accountCode);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // A saved online duration overrides the app default and is copied into app.ProgressTimeQQ;
        // otherwise the current app value is shown unchanged.
        String timecode = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(timecode)) {
            minuteText.setText(timecode + "分钟");
            app.ProgressTimeQQ = timecode;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }


        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {  //0 不需要验证码
            authCodeLayout.setVisibility(View.GONE);
        }
        // Replaces any list set by applyBroker with the saved list narrowed to the chosen server,
        // so the connection uses the user's saved choice.
        tradeAddrs = filterByKeyword(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Picks the saved auth method (auth_code_qq), or the first configured one when none is saved,
     * and fits the input to it. Code 0 means the drawn captcha with plain numeric input; any other
     * code uses masked numeric input and clears the field. Does nothing when no methods are
     * configured.
     */
    private void updateAuthCodeView() {  //修改验证码显示
        if (authCodeTypes.size() > 0) {
            int authCode = app.spUtils.getInt("auth_code_qq", -1);
            if (authCode == -1) {
                authCode = authCodeTypes.get(0).code;
            }
            // With more than one method the button stays visible as a picker and shows the
            // matching label. If the saved code matches none of them, the label is left as it was,
            // but authCodeType still takes the saved code.
            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authCode) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (authCode == 0) {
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
                // With a single method there is nothing to pick: a captcha-only setup hides the
                // button, and any other setup shows it as a label only (onClick ignores it because
                // the size is 1).
                if (authCodeTypes.get(0).code == 0) {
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
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            }
            authCodeType = authCode;
        }
    }


    protected void initListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 保持当前的登录时间
     */

    private void saveLoginTime() {
        // Stored as text such as 2024-01-31 09:05:00 (yyyy-MM-dd HH:mm:ss, device time zone) under
        // login_time_qq.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String str = sdf.format(date);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_qq", "" + str);
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        if (vId == R.id.btn_login_trade) { //登录
            account = accountEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }
            // Continues only if checkAuthCode passes; it returns false after showing its own
            // message.
            if (!checkAuthCode()) {
                return;
            }
            // Both outcomes reach connectTradeServer. The granted path runs here; the request path
            // continues in onRequestPermissionsResult with code 122.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTradeServer(tradeAddrs);
            }

        } else if (vId == R.id.layout_loginqq_on) {   //滑动框
            // A new popup is built on every tap, and its listener saves the chosen minutes to
            // preferences and to app.ProgressTimeQQ.
            popupWindow = new LoginSeekBarPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);

            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String forceOnline) {
                        minuteText.setText(forceOnline + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", forceOnline);
                        app.ProgressTimeQQ = forceOnline;
                    }
                });
            }
        } else if (vId == R.id.iv_user) { //进入账户管理
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (vId == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (vId == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // With one account type or none, the picker is skipped.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (vId == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (vId == R.id.tv_clear) {   //清除一键清除edit框中的内容
            accountEdit.setText("");
        }
    }

    /**
     * Reads the account types and security methods as '|'-separated lists of comma-separated
     * fields. Splitting an empty string still gives one empty item, so accountTypes always holds
     * at least index 0 and get(0) below returns an entry. Example: "A,1,0|B,7,0" gives codes 1 and
     * 7.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String typeList, authList;
        typeList = tradeCfg.getString("login", "账号类型", "");
        authList = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + typeList);
        Logger.debug(TAG, "安全方式:" + authList);

        String[] items = typeList.split("\\|");
        accountTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                ChoiceItem choiceItem = new ChoiceItem();
                choiceItem.label = QuoteUtils.getField(items[i], 1, ',');
                choiceItem.code = QuoteUtils.getIntField(items[i], 2, ',');
                choiceItem.extra = QuoteUtils.getIntField(items[i], 3, ',');
                accountTypes.put(i, choiceItem);
            }
        }
        // -1 means no type has been saved yet, so the first configured code is used. That code,
        // saved or default, becomes accountType and sets the label.
        int localAccountCode = app.spUtils.getInt("account_type_qq", -1); //读取上次保存的账号类型
        if (localAccountCode == -1) {
            localAccountCode = accountTypes.get(0).code;
        }
        if (localAccountCode == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = localAccountCode;
        String[] authItems = authList.split("\\|");
        authCodeTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < authItems.length; i++) {
                ChoiceItem choiceItem = new ChoiceItem();
                choiceItem.label = QuoteUtils.getField(authItems[i], 1, ',');
                // Auth items use field 3 for code and field 2 for extra, the reverse of
                // account-type items; updateAuthCodeView and the dialogs compare code only.
                choiceItem.code = QuoteUtils.getIntField(authItems[i], 3, ',');
                choiceItem.extra = QuoteUtils.getIntField(authItems[i], 2, ',');
                authCodeTypes.put(i, choiceItem);
            }
        }
        // Applies the rebuilt auth methods to the input at once, which also resets authCodeType to
        // the saved or first method.
        updateAuthCodeView();
    }

    private void showAccountTypeDialog(final SparseArray<ChoiceItem> items) {
        // Preselects the entry whose code equals the current accountType, falling back to index 0;
        // the choice is saved under account_type_qq so the next loadTradeConfig restores it.
        String[] choices = new String[items.size()];
        int currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                currentIndex = i;
            }
            choices[i] = items.get(i).label;
        }
        final MultiChoiceDialog alertDialog = new MultiChoiceDialog(getActivity());
        alertDialog.setItems(choices, currentIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int index) {
                app.spUtils.putInt("account_type_qq", items.get(index).code);
                accountType = items.get(index).code;
                if (items.get(index).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Same shape as the account-type picker, saving under auth_code_qq. Choosing code 0 redraws
     * the captcha at once so the image and the expected value match again.
     */
    private void showAuthCodeTypeDialog(final SparseArray<ChoiceItem> items) {
        String[] choices = new String[items.size()];
        int currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) {
                currentIndex = i;
            }
            choices[i] = items.get(i).label;
        }
        final MultiChoiceDialog alertDialog = new MultiChoiceDialog(getActivity());
        alertDialog.setItems(choices, currentIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int index) {
                app.spUtils.putInt("auth_code_qq", items.get(index).code);
                authCodeType = items.get(index).code;

                if (items.get(index).code == 0) { //验证码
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
                checkButton.setText(value);
            }
        });
        alertDialog.show();
    }

    /**
     * Resets the picker guard, builds the trade connection from the given addresses and either
     * connects (the result comes back through the handler) or logs in directly on an open
     * connection. A null connection means no usable address, and the loading dialog is closed.
     */
    private void connectTradeServer(List<String> addrList) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * Resolves a device id asynchronously. On failure it falls back to DeviceUtils.getDeviceId(),
     * so a request is sent either way; the parameters are captured by the callbacks.
     */
    public void startLogin(String account, String password, int accoutType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accoutType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accoutType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * 交易登录请求
     */
    private void sendLoginRequest(String account, String password, int accoutType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accoutType;
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;


        String i6phone = app.spUtils.getString("phone");
        loginRequest.phone = i6phone;
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getMacAddress(context);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;

        app.mTradeqqNet.sendAccountRequest(loginRequest);

        String loginGson = new Gson().toJson(loginRequest);
        app.qqLoginInfo = loginGson;
    }

    /**
     * Saves the account as the default for next time, refreshes the saved-account slots and posts
     * IntPair(1, 3) on EventBus. The heartbeat starts on a separate thread, and any exception from
     * it is only printed.
     */
    private void finishLogin() {
        app.spUtils.putString("account_qq", account);
        updateSavedAccounts();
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

    /**
     * Scans slots QQ_Account0 through QQ_Account<COUNTQQ>, removes the first one holding this
     * account, then appends the account in a new slot and saves the counter. Example: COUNTQQ 2
     * with the account in slot 1 removes slot 1, writes slot 3 and stores 3; slot numbers only
     * grow.
     */
    private void updateSavedAccounts() {
        for (int index = 0; index < app.COUNTQQ + 1; index++) {
            GroupInfo groupInfo = AccountStore.load(gson, fileStore, "QQ_Account" + index);
            if (groupInfo == null) continue;
            if (TextUtils.equals(groupInfo.name, account)) {
                AccountStore.remove(fileStore, "QQ_Account" + index);
                break;
            }
        }
        addSavedAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void addSavedAccount() {
        // Increments before saving, so the new record goes into the slot one past the old counter;
        // each shareholder name becomes one group item.
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        String name = account;
        String code = "";
        groupInfo.name = name;
        groupInfo.code = code;
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String item = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = item;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, fileStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Request code 1 is the SMS verification opened from getLayoutId; cancelling it posts
        // IntPair(0, 0) and closes the screen. Result 0X241 fills the account field with the
        // account_qq_zjzh extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new IntPair(0, 0));
            getActivity().finish();
        } else if (resultCode == 0X241) {
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        authCodeValue = authCodeGenerator.randomDigits(4);
        Drawable drawable = authCodeGenerator.createCaptcha(authCodeValue);
        authCodeImage.setBackgroundDrawable(drawable); //图片显示
        authCodeGenerator.createCaptcha(authCodeValue).getBitmap().recycle();  //释放内存

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeValue); //验证码填值
            }
        } else {
            authCodeEdit.setText(""); //验证码验证
        }
    }

    /**
     * 检查验证码是否正确。
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) { // 需要验证码
            if (code.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCodeValue.equals(code)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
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
                    connectTradeServer(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddrs);
                }
                return;
            }
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 初始化
     */
    public void initBroker() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        int brokerCode = app.spUtils.getInt("brokers_code");
        if (brokerCode != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            qsNameText.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list unless a broker is already set and isGpLogin is
        // true.
        if (app.mBrokersInfo != null) {
            if (app.isGpLogin) {
                return;
            }
        }
        rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
    }

    /**
     * Handles the broker chosen elsewhere on the main thread: it applies the broker to the screen
     * first, then saves its code and name for initBroker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean brokersInfo = wrapperBean.getInfo();
        if (brokersInfo == null) return;
        applyBroker(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.code);
        app.spUtils.putString("brokers_name", brokersInfo.name);
    }

    /**
     * Shows the broker's name and its appicon_<code> mipmap, falling back to the default icon when
     * no such resource exists. It then collects trade addresses from the saved addr_list and the
     * bundled brokers.cfg, stores them, and reloads the trade configuration so the choices fit
     * this broker.
     */
    private void applyBroker(PairBean broker) {
        qsNameText.setText(broker.name);
        app.mBrokersInfo = broker;
        String iconName = "appicon_" + broker.code;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        qsIcon.setImageResource(imgId);
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets how many keys addr1, addr2, ... are looked up; the
            // loop stops at the first empty value.
            int serverCount = countOccurrences(serverAddrList, "|");
            for (int index = 1; index <= serverCount; index++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + index, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                // Keeps entries that mention the broker's name and do not contain 股票. Only the
                // part before the first '|' is stored, and the set drops duplicates across both
                // sources.
                if (addr.contains(broker.name) && !addr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    String[] addrs = addr.split("\\|");
                    addrSet.add(addrs[0]);
                }
            }
        }
        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readText(context, "brokers.cfg"));
        String addrList = brokersCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(broker.name) && !addr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addr);
                String[] addrs = addr.split("\\|");
                addrSet.add(addrs[0]);
            }
        }
        // Copied from a HashSet, so the saved order is not the order read from the sources.
        List<String> addrs2Save = new ArrayList<>();
        addrs2Save.addAll(addrSet);
        for (String addr : addrs2Save) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(addrs2Save, "addr_trade_qq");
        tradeAddrs = filterByKeyword(addrs2Save, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches by searching again from one past each hit. Example: "a|b|c" with "|" finds 1
     * and 3, returns 2; an empty string returns 0.
     */
    private int countOccurrences(String str, String find) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = str.indexOf(find, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does nothing while the server picker is open. An error dialog that is already showing is
     * replaced; OK opens the picker, and any exception while showing is only logged.
     */
    private void showErrorDialog(String content) {
        if (this.dialogShowing) {
            return;
        }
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
                    showAddressSelector();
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
     * Lists the saved addresses by their second '|' field, marking the current connection and
     * preselecting it. Confirming reconnects to just that one address; with no saved addresses
     * nothing opens.
     */
    private void showAddressSelector() {
        final List<String> items = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (items == null || items.size() < 1) {
            return;
        }
        List<String> names = new ArrayList<>();
        int index = 0;
        int currentIndex = 0;
        for (String address : items) {
            if (TextUtils.equals(address, currentAddress)) {
                currentIndex = index;
                address = QuoteUtils.getField(address, 2, '|');
                address += " (当前连接服务器)";
            } else {
                address = QuoteUtils.getField(address, 2, '|');
            }
            names.add(address);
            index++;
        }

        dialogShowing = true;
        SingleChoiceDialog alertDialog = new SingleChoiceDialog(context);
        alertDialog.setTitle("选择交易服务器");
        alertDialog.setItems(names, currentIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String value, int index) {
                List<String> selectedList = new ArrayList<>();
                selectedList.add(items.get(index));
                Logger.debug("address==选择==>" + selectedList.get(0));
                connectTradeServer(selectedList);
                dialogShowing = false;
            }
        });
        alertDialog.show();

    }

    /**
     * Returns a one-item list holding the first entry that contains the keyword. When the keyword
     * is empty or nothing matches, it returns the input list itself. Example: ["x|A", "y|B"] with
     * "B" gives ["y|B"].
     */
    private List<String> filterByKeyword(List<String> list, String keyword) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            for (String string : list) {
                if (string.contains(keyword)) {
                    result.add(string);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return list;
        }
        return result;
    }

    /**
     * 清楚文本一键删除
     */
    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Shows the clear button only while the account field has text.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }

        }
    };

}
