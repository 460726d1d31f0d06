/*
 * Runs a login screen for an option-trading account. It builds the account-type and
 * security-method choices from the trade config, fills the form from saved preferences, checks the
 * input and an on-screen four-character code, then connects through app.mTradeqqNet and sends a
 * LoginRequest. processMessage reacts to the Message codes that come back: on success it walks
 * through optional hint, risk and password-change dialogs before goAfterLogin marks the app logged
 * in, records the account and login time, and routes on by fromPage. Picking a broker rebuilds the
 * server address list and reloads the config. The click handler, message handler and dialogs share
 * account, password, accountType and authCodeType.
 */
package com.sellalia.ui.qlmoni.login;

import android.Manifest;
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
import android.view.View;
import android.view.WindowManager;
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
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 期权交易登录
 *
 */
public class QlMoNiLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "QlMoNiLoginForQQActivity";
    private TextView tvTitle, tvBack;
    /**
     * Read from the "from_which_page" extra in initView; -1 when absent. onLoginSuccess and
     * onBackAction choose their result code or next screen from it.
     */
    private int fromPage = -1;
    protected QlMobileApp mobileApp;
    private TextView tvQs; //券商名称
    private ImageView ivQsIcon; //券商图标
    private EditText etUser; //用户账号
    private EditText etPwd; //密码
    private TextView tvType; //账户类型
    private Button btnLogin; //登录按钮
    public Gson gson = new Gson();
    private LinearLayout layoutLoginQqOn; //登录时长选择
    private TextView tvLoginMinute; //多少分钟
    /**
     * Fetched from app.getTradeCfg() the first time loadTradeConfig runs, and replaced in
     * updateBrokers after the app resets its configuration file for a new broker.
     */
    private IniFile tradeCfg = null;
    private LoginSeekBarPopup popupMinute;
    private ImageView ivUser;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private RelativeLayout rlLoginAuthCode;
    /**
     * The code most recently drawn by refreshAuthCode; checkAuthCode compares the typed text
     * against it exactly.
     */
    private String authCodeValue;

    /**
     * Snapshot of the account field, taken when login is pressed and again when the server reply
     * arrives; saveQqAccountLocal and the retry in the 102 branch reuse it.
     */
    private String account;
    /**
     * Stored into app.qqAccountInfo.basicInfo.tradePassword once the login reply succeeds.
     */
    private String password;
    /**
     * Holds the security code that is copied into basicInfo; modfiyPwd overwrites it with the new
     * value before the change request is sent.
     */
    private String authCode;
    // 是否启用验证码
    private int authCodeMode = -1;
    /**
     * Both draws the image and produces the random value in refreshAuthCode.
     */
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    /**
     * Holds the numeric type of the chosen account-type entry, not its position in accountTypes;
     * it is sent as LoginRequest.accountType and persisted as "account_type_qq".
     */
    private int accountType;

    /**
     * One parsed entry of a pipe-separated config list. For account types, fields 1, 2 and 3 of
     * the comma-separated entry become label, type and extra; for security methods, type comes
     * from field 3 and extra from field 2.
     */
    private class AccountTypeItem {
        /**
         * 标签
         */
        public String label = "";
        /**
         * 数值
         */
        public int type;
        public int extra;
    }

    /**
     * Keys run 0..n-1 in config order, so get(i) works like a list index in the dialogs.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<AccountTypeItem>();
    /**
     * Filled in loadTradeConfig and read by updateAuthCodeView and showAuthTypeDialog.
     */
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<AccountTypeItem>();
    /**
     * Type 0 means the on-screen code is checked locally (checkAuthCode); only type 4 sends the
     * typed code with the login request; every other type sends an empty code.
     */
    private int authCodeType;
    private TextView tvClear;
    private Button btnCheck;
    /**
     * Addresses handed to connectTrade; filterAddrList narrows it to the user's selected server
     * when one matches.
     */
    private List<String> addrList;
    private DialogUtils dialogUtils;
    /**
     * True while the server-picker dialog is open. showErrorDialog returns early while it is set,
     * so a failed attempt does not pop an error over the picker; connectTrade clears it.
     */
    private boolean addrDialogShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁止截屏
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview, applied
            // only when the app config asks for it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone number saved, phone verification is started first
        // under request code 1; onActivityResult closes this screen if it comes back
        // RESULT_CANCELED. The layout is still set below, so the form exists when the user
        // returns.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * Assigned in initView; the AccountStore calls in saveQqAccountLocal read and write the
     * "QQ_Account" + n records through it.
     */
    public SpUtils accountStore;

    @Override
    public void processMessage(Message msg) {
        // Each case ends by calling refreshAuthCode where it fails, so a new attempt needs a
        // freshly drawn code.
        switch (msg.what) {
            case 100:
                // arg2 146 with arg1 0 triggers the actual login: the form is read again here
                // because the user may have edited it while the connection was opening, then login
                // resolves a device id and sends the request.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    // 登录服务器成功
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    authCode = etAuthCode.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.spUtils.putString("ACCOUNT" + account, "");//保存账号(不保存密码)
                    // With qqSdxEnable the account hint (if any) is shown first and its button
                    // leads to showRiskDialog; without it the flow goes straight to goAfterLogin.
                    if (mobileApp.qqSdxEnable) {
                        String str = mobileApp.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(str)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", str);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        goAfterLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // 认证口令修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // authCode was set to the new value by modfiyPwd. This branch finishes the
                    // login itself without passing through goAfterLogin, so the needModifyPwd
                    // check is not repeated.
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    //登录成功,保存登录时间
                    saveLoginTime();
                    finish();
                }
                // 请求动态评测成功返回
                else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordTable2) {
                    // Reached only after the arg1 1 and 25 branches fail; it shows the evaluation
                    // text already held in basicInfo rather than reading msg.obj.
                    showDynamicEvaluationDialog(mobileApp.qqAccountInfo.basicInfo.dynamicEvaluation);
                }
                break;
            case 106:
                // Any 106 message clears the logged-in flag, even when it only carries a text to
                // show.
                app.isTradeLogin = false;
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102:
                // isSubHandError comes from the base class; while it is set the text is not shown
                // but the code is still regenerated.
                if (msg.obj instanceof String && !isSubHandError) {
                    String str = (String) msg.obj;
                    // For broker code 34 a "machine binding" reply triggers one automatic retry
                    // with authCodeType forced to 1. The loading indicator stays up and the return
                    // skips refreshAuthCode, so the retry uses the same session.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34) {
                        if (str.contains("您的账户已做过机器绑定")) {
                            Logger.info("您的账户已做过机器绑定");
                            authCodeType = 1;
                            login(account, password, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    // A plain message is shown only when no error dialog is on screen, so it does
                    // not cover the server-retry prompt.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // Separates a server that cannot be reached (network present: offer the server
                // picker) from a device with no network (toast only).
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows the risk notice built from basicInfo.riskInfo, with buttons parsed from riskButtons,
     * and finishes the login only for some buttons; an empty notice goes straight to goAfterLogin.
     */
    private void showRiskDialog() {
        String content = mobileApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String hint = mobileApp.qqAccountInfo.basicInfo.riskInfo;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                    refreshAuthCode();
                    dialog.dismiss();
                    // riskResultFlag "1" means the chosen button value is also reported back
                    // through sendRiskResult.
                    String value = mobileApp.qqAccountInfo.basicInfo.riskResultFlag;

                    // Button "0" only reports the choice; the dialog closes and the user stays on
                    // this screen without being logged in.
                    if ("0".equals(button.value)) {
                        if ("1".equals(value)) {
                            sendRiskResult(button.value);
                        }
                    } else if ("1".equals(button.value) || "2".equals(button.value)) {
                        if ("1".equals(value)) {
                            sendRiskResult(button.value);
                            goAfterLogin();
                        } else {
                            goAfterLogin();
                        }
                    } else if ("3".equals(button.value) || "4".equals(button.value)) {
                        String url = mobileApp.qqAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(url)) {
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(QlMoNiLoginForQQActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("8".equals(button.value)) {
                        // 动态评测
                        TradeRecordBase base = new TradeRecordBase();
                        // The reply to request 18 is turned into the dynamic-evaluation dialog by
                        // the arg2 18 branch of processMessage.
                        base.fundAccount = mobileApp.qqAccountInfo.basicInfo.accountId;
                        base.password = mobileApp.qqAccountInfo.basicInfo.tradePassword;
                        mobileApp.mTradeqqNet.sendRequest18(base);
                    } else if ("99".equals(button.value)) {
                        // 显示风险等级对照表
                        showRiskTableDialog();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            goAfterLogin();
        }
    }

    /**
     * Shows the risk-level table loaded from the feng_xian_url resource with a single button;
     * pressing it reopens showRiskDialog, so the user returns to the same choice.
     */
    private void showRiskTableDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        // Buttons use the "value,label|" format that SDXFragmentDialog parses, the same form as
        // "0,确认|1,取消" below.
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                try {
                    showRiskDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Shows the evaluation text with confirm ("0") and cancel ("1") buttons. Only confirm sends
     * request 182 with the account id and trade password and goes on to goAfterLogin; any other
     * button just closes the dialog and the screen stays open.
     */
    private void showDynamicEvaluationDialog(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                try {
                    String value = "0";
                    if (value.equals(button.value)) {
                        TradeRecordBase base = new TradeRecordBase();
                        base.fundAccount = mobileApp.qqAccountInfo.basicInfo.accountId;
                        base.password = mobileApp.qqAccountInfo.basicInfo.tradePassword;
                        mobileApp.mTradeqqNet.sendRequest182(base);
                        goAfterLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * When basicInfo.needModifyPwd is "1" the login is held until the password change succeeds,
     * which processMessage completes in its arg1 25 branch. Otherwise the logged-in flag is set
     * before onLoginSuccess, which may start the next screen, and then this activity closes.
     */
    private void goAfterLogin() {
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            onLoginSuccess();
            //登录成功,保存登录时间
            saveLoginTime();
            finish();
        }
    }

    /**
     * The dialog's choice and index are ignored: any confirmation runs modfiyPwd against the
     * inflated view, and a failed check only toasts, so the user can correct the fields and
     * confirm again.
     */
    private void showModifyPwdDialog() {
        final View contentView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(contentView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(final String choice, final int which) {
                // 修改口令
                modfiyPwd(contentView);
            }
        });
        dialog.show();
    }

    /**
     * Reads the three fields from the dialog view, trims them and stops at the first empty one;
     * the new and confirm values must then match exactly after trimming, e.g. "1234" and "1234 "
     * pass while "1234" and "1235" do not. The request goes out with kind 4.
     */
    public void modfiyPwd(View viewPwd) {
        EditText oldPwd = (EditText) viewPwd.findViewById(R.id.et_pwd);
        EditText newPwd = (EditText) viewPwd.findViewById(R.id.et_newPwd);
        EditText confirmPwd = (EditText) viewPwd.findViewById(R.id.et_confirmPwd);
        String oldPwdStr = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwdStr)) {
            showToast("请输入原密码");
            return;
        }
        String newPwdStr = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwdStr = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwdStr)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwdStr, confirmPwdStr)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        authCode = newPwdStr;

        // 发送修改密码请求
        sendModifyPwdRequest(oldPwdStr, newPwdStr, 4);
    }

    //发送风险等级结果
    private void sendRiskResult(String mValue) {
        // Setting the handler first makes the server's answer reach this activity's
        // processMessage.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        // AccountRequest fields are reused: code carries the account id, name the trade password,
        // and market the pressed button value.
        fieldSet.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.market = mValue;

        mobileApp.mTradeqqNet.sendConfirmation(fieldSet);
    }

    /**
     * Old and new secrets travel in the name and value fields of the ParamItem, and authCodeType
     * goes into kind; the only caller passes 4.
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int authCodeType) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = oldPwd;
        item.value = newPwd;
        item.kind = authCodeType;
        app.mTradeqqNet.changePassword(item);
    }

    @Override
    protected void initView() {
        // Unknown callers get -1, which matches no branch in onLoginSuccess or onBackAction.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        // Only mode 1 shows the code row and enforces the local check in checkAuthCode; a missing
        // key reads as 0.
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvQs = (TextView) findViewById(R.id.tv_qs);
        ivQsIcon = (ImageView) findViewById(R.id.iv_qsicon);
        etUser = (EditText) findViewById(R.id.et_user);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        tvType = (TextView) findViewById(R.id.tv_type);
        btnLogin = (Button) findViewById(R.id.btn_login_trade);
        layoutLoginQqOn = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        tvLoginMinute = (TextView) findViewById(R.id.tv_loginqq_minute);
        ivUser = (ImageView) findViewById(R.id.iv_user);
        etAuthCode = (EditText) findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) findViewById(R.id.iv_authCode);
        rlLoginAuthCode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(this);
        // Restores the highest slot number used for saved QQ_Account records, which
        // saveQqAccountLocal scans and then increases.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btnCheck = (Button) findViewById(R.id.bt_check);
        // The watcher shows the clear link only while the account field has text.
        etUser.addTextChangedListener(textWatcher);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {
        // Relies on the views found in initView. initBrokerInfo can already call updateBrokers,
        // which reloads the config; loadTradeConfig then runs again for the current broker.
        initBrokerInfo();
        loadTradeConfig();
        tvTitle.setText(R.string.ql_option_trade_login);

        // Account source in order: the incoming extra, then empty when opened from page 3,
        // otherwise the last account saved under "account_qq".
        String account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_qq");
            }
        }
        etUser.setText(account);
        // The cursor goes to the trimmed length, e.g. "1234 " puts it after "4" rather than after
        // the space.
        etUser.setSelection(etUser.getText().toString().trim().length());

        // The saved session length, when present, overrides the app default and is copied back
        // into app.ProgressTimeQQ.
        String ProgressTimeQQ_progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(ProgressTimeQQ_progress)) {
            tvLoginMinute.setText(ProgressTimeQQ_progress + "分钟");
            app.ProgressTimeQQ = ProgressTimeQQ_progress;
        } else {
            tvLoginMinute.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeMode == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            // Draws the first code as soon as the row becomes visible.
            refreshAuthCode();
        } else {
            rlLoginAuthCode.setVisibility(View.GONE);
        }

        // Uses the address list stored by updateBrokers, narrowed to the server the user last
        // selected.
        addrList = filterAddrList(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Configures the code field and switch button from authTypes and sets authCodeType; with no
     * entries nothing changes and authCodeType keeps its previous value.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            // The saved choice wins; -1 (nothing saved) falls back to the first configured method.
            int auth_type = app.spUtils.getInt("auth_code_qq", -1);
            if (auth_type == -1) {
                auth_type = authTypes.get(0).type;
            }

            // With one method there is nothing to switch to: the view follows item 0's type, the
            // image shows only for type 0, and the button doubles as a label for other types.
            // authCodeType still takes auth_type below.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).type == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                            .TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnCheck.setText(authTypes.get(0).label);
                }
            } else {
                // Labels the switch button with the entry whose type matches; if none matches, the
                // label stays as it was.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == auth_type) {
                        btnCheck.setText(authTypes.get(i).label);
                        break;
                    }
                }

                // With several methods the button stays visible for switching; only type 0 shows
                // the image, while the others use a hidden numeric field that is cleared.
                if (auth_type == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                            .TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }
            authCodeType = auth_type;
        }
    }

    @Override
    protected void initListeners() {
        // The account-type icon is also registered in initBrokerInfo; registering the same
        // listener again has no further effect.
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLoginQqOn.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Stores device-local time in the "yyyy-MM-dd HH:mm:ss" pattern under "login_time_qq".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_qq", "" + str);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Checks run in order network, account, password, then the on-screen code, and
                // each failure stops before any connection is opened.
                account = etUser.getText().toString().trim();
                password = etPwd.getText().toString().trim();
                if (!DeviceUtils.isNetworkAvailable(this)) {
                    showMessage("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!checkAuthCode()) {
                    return;
                }

                // Without READ_PHONE_STATE the request goes out under code 122 and
                // onRequestPermissionsResult connects afterwards whether it is granted or not.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission
                        .READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // 没有获取到权限，重新请求
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest
                            .permission.READ_PHONE_STATE},
                            122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");

                    // IMEI and IMSI are stored on the app so sendLoginRequest can put them into
                    // the request.
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    // 连接交易服务器
                    connectTrade(addrList);
                }
                break;
            case R.id.layout_loginqq_on:
                // The chosen minutes are saved under "ProgressTimeQQ_progress" and in
                // app.ProgressTimeQQ, which initLogic reads back the next time this screen opens.
                popupMinute = new LoginSeekBarPopup(this, 0);
                popupMinute.setAnimationStyle(R.style.PopupAnimation);
                if (popupMinute.isShowing()) {
                    popupMinute.dismiss();
                } else {
                    popupMinute.showAtLocation(layoutLoginQqOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    boolean showing = popupMinute.isShowing();
                    popupMinute.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String min) {
                            tvLoginMinute.setText(min + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", min);
                            app.ProgressTimeQQ = min;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // Sets the canceled result for callers that wait for one before closing.
                onBackAction();
                finish();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                // onActivityResult copies the chosen account back when the result code is 577.
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // With one or no account type there is nothing to choose, so no dialog opens.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check: {
                // Same rule for security methods: the picker opens only when there are at least
                // two.
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            }
            case R.id.tv_clear:
                etUser.setText("");
                break;
        }
    }

    /**
     * Rebuilds accountTypes and authTypes from the login section's account-type and
     * security-method entries, picks the current account type and refreshes the code view. An
     * empty config value splits into one empty element, so each list gets at least an entry 0 and
     * the get(0) lookups below find an item.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountType = tradeCfg.getString("login", "账号类型", "");
        String authType = tradeCfg.getString("login", "安全方式", "");

        // Kept on the app and sent as fileVersion in every login request.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accountType);
        Logger.debug(TAG, "安全方式:" + authType);

        String[] accountTypeArray = accountType.split("\\|");
        // Both lists are cleared because this runs again after every broker change.
        authTypes.clear();
        accountTypes.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < accountTypeArray.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(accountTypeArray[i], 1, ',');
                item.type = QuoteUtils.getIntField(accountTypeArray[i], 2, ',');
                item.extra = QuoteUtils.getIntField(accountTypeArray[i], 3, ',');

                accountTypes.put(i, item);
            }
        }

        // The saved account type wins; otherwise the first configured type is used.
        int account_type = app.spUtils.getInt("account_type_qq", -1);
        if (account_type == -1) {
            account_type = accountTypes.get(0).type;
        }

        // Type 7 labels the field as a customer number, any other type as a fund account.
        if (account_type == 7) {
            tvType.setText("账户类型(客户号)");
        } else {
            tvType.setText("账户类型(资金账号)");
        }
        this.accountType = account_type;

        // Entries are stored by position, so authTypes keys match the order in the config.
        String[] authTypeArray = authType.split("\\|");
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < authTypeArray.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(authTypeArray[i], 1, ',');
                item.type = QuoteUtils.getIntField(authTypeArray[i], 3, ',');
                item.extra = QuoteUtils.getIntField(authTypeArray[i], 2, ',');

                authTypes.put(i, item);
            }
        }

        // Must run after authTypes is filled, since it reads the saved method against this list.
        updateAuthCodeView();
    }

    /**
     * Preselects the entry whose type equals accountType (the last match if several, position 0 if
     * none) and lists the labels in config order.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {

        String[] array = new String[items.size()];
        int checkedItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                checkedItem = i;
            }
            array[i] = items.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(array, checkedItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int which) {
                // The choice is persisted so loadTradeConfig starts from it next time, and the
                // field label switches between customer number (7) and fund account.
                app.spUtils.putInt("account_type_qq", items.get(which).type);
                accountType = items.get(which).type;
                if (items.get(which).type == 7) {
                    tvType.setText("账户类型(客户号)");
                } else {
                    tvType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Mirrors showAccountTypeDialog for security methods, preselecting the entry matching
     * authCodeType.
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] array = new String[items.size()];
        int checkedItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == authCodeType) {
                checkedItem = i;
            }
            array[i] = items.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(array, checkedItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int which) {
                // Persisted under "auth_code_qq", which updateAuthCodeView reads back. Type 0
                // redraws the code image; other types hide it and clear the field for a typed
                // numeric code.
                app.spUtils.putInt("auth_code_qq", items.get(which).type);
                authCodeType = items.get(which).type;
                if (items.get(which).type == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                            .TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }

                btnCheck.setText(choice);
            }
        });
        dialog.show();
    }

    /**
     * Opens the trade connection for the given addresses behind a loading indicator. The handler
     * is set before connect or loginTrade so every reply reaches processMessage; a null connection
     * after initQqTradeNet means no address could be used.
     */
    private void connectTrade(List<String> addrList) {
        // Cleared here so a failure on this new attempt can show the error dialog again.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            // 如果连接断开,重新连接,登录接口会在连接成功后调用
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");// 直接登录
        }
    }

    /**
     * Resolves a device id asynchronously and then sends the request; when resolution fails,
     * DeviceUtils.getDeviceId() is used instead, so either callback sends the login.
     */
    public void login(final String account, final String password, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                String deviceId = DeviceUtils.getDeviceId();
                sendLoginRequest(account, password, accountType, deviceId);
            }
        });
    }

    /**
     * Builds the LoginRequest from the arguments, stored phone number, device identifiers, branch
     * code (app.yybCode) and config file version, and sends it over the current connection.
     */
    private void sendLoginRequest(String account, String password, int accountType, String udId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);

        app.mTradeqqNet.setHandler(handler);
        LoginRequest requestBean = new LoginRequest();
        requestBean.accountType = accountType;
        // clientType 6 and flag 0 are fixed values for every request from this screen.
        requestBean.clientType = 6;
        requestBean.flag = 0;
        requestBean.account = account;
        requestBean.password = password;
        requestBean.phone = app.spUtils.getString("phone");
        requestBean.deviceId = udId;
        requestBean.macAddress = DeviceUtils.getDeviceInfo(this);
        requestBean.imei = app.IMEI;
        requestBean.imsi = app.IMSI;
        requestBean.version = "V5.2.0.217(20191223-1)";
        requestBean.fundAccount = app.yybCode;
        // Combines device model and OS release, separated by a comma.
        requestBean.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only type 4 carries the typed code; type 0 was already checked on the device, so other
        // types send an empty code.
        if (authCodeType == 4) {
            requestBean.authType = authCodeType;
            requestBean.authCode = etAuthCode.getText().toString().trim();
        } else {
            requestBean.authType = authCodeType;
            requestBean.authCode = "";
        }
        requestBean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(requestBean);

        // A JSON copy of the request just sent is kept on the app.
        app.qqLoginInfo = new Gson().toJson(requestBean);
    }

    /**
     * 登录成功后,保存账号信息到本地并按来源页面跳转
     */
    private void onLoginSuccess() {
        app.spUtils.putString("account_qq", account);
        saveQqAccountLocal();
        //发送心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);

        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {//涨跌比
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        } else if (fromPage == 21) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Only callers 2 and 9 get an explicit RESULT_CANCELED; all others keep the default result.
     */
    private void onBackAction() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Keeps each account in the saved list once. Slots 0..COUNTQQ are scanned and the first record
     * with the same name is removed, then a fresh record is added in a new slot. For example, with
     * COUNTQQ 3 and the account in slot 2, slot 2 is removed and the new record goes to slot 4.
     * Slots are never renumbered, so the counter grows with each login.
     */
    private void saveQqAccountLocal() {
        // 先删除
        for (int i = 0; i < app.COUNTQQ + 1; i++) {

            GroupInfo groupInfo = AccountStore.load(gson, accountStore, "QQ_Account" + i);
            if (groupInfo != null) {
                if (TextUtils.equals(groupInfo.name, account)) {
                    AccountStore.remove(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        addQqAccountRecord();

        // The counter is persisted after addQqAccountRecord has raised it, so the next initView
        // resumes from the new highest slot.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void addQqAccountRecord() {
        // Incremented before saving, so the new record takes slot COUNTQQ + 1 of the old value.
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        String groupName = account;
        String userName = "";
        groupInfo.name = groupName;
        groupInfo.code = userName;

        // One GroupItem per shareholder name from the login reply; code stays empty.
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String name = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = name;
            groupInfo.items.add(item);
        }

        AccountStore.save(groupInfo, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone verification started in initData; declining it closes the login
        // screen.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            etUser.setText(data.getStringExtra("account_qq_zjzh"));
            etUser.setSelection(etUser.getText().toString().trim().length());
        }
    }

    /**
     * Draws a new four-character code into the image. Debug builds prefill it only for type 0;
     * release builds clear the field, and in debug builds other types keep whatever text is there.
     */
    private void refreshAuthCode() {
        authCodeValue = authCodeGenerator.randomDigits(4);

        ivAuthCode.setBackgroundDrawable(authCodeGenerator.createCaptcha(authCodeValue));
        authCodeGenerator.createCaptcha(authCodeValue).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(authCodeValue);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Returns false only for type 0 with code mode 1 when the field is empty or differs from
     * authCodeValue; the comparison is exact and case-sensitive. A wrong entry redraws the code,
     * so the next try must match the new image.
     */
    private boolean checkAuthCode() {
        if (authCodeType == 0) {
            final String authCode = etAuthCode.getText().toString().trim();
            if (authCodeMode == 1) {
                if (authCode.length() < 1) {
                    showMessage("请输入验证码!");
                    return false;
                }
                if (!authCodeValue.equals(authCode)) {
                    showMessage("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 122:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Login goes ahead either way; when the permission is refused, fixed
                    // placeholder strings take the place of IMEI and IMSI in the request.
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    // 连接交易服务器
                    connectTrade(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    // 连接交易服务器
                    connectTrade(addrList);
                }
                // Other request codes fall through unhandled.
                return;
        }
    }

    /**
     * 恢复上次选择的券商
     */
    public void initBrokerInfo() {
        // Runs only when the config's broker code is 0; a missing key reads as -1 and returns at
        // once.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A stored non-zero broker code restores the last broker, which also rebuilds its server
        // list and config.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokers(app.mBrokersInfo);
        } else {
            tvQs.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker picker only when no broker is set or the stock login
        // flag is off.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    // The chosen broker comes back as a WrapperBean event handled by onEvent.
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * Runs on the main thread because it changes views. It applies the broker first, then persists
     * its code and name so initBrokerInfo restores it next time; a null payload is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean info) {
        final PairBean pairInfo = info.getInfo();
        if (pairInfo == null) return;
        updateBrokers(pairInfo);
        app.spUtils.putInt("brokers_code", pairInfo.code);
        app.spUtils.putString("brokers_name", pairInfo.name);
    }

    /**
     * Shows the broker and its icon, then rebuilds the trade server list from the downloaded
     * "addr_list" and the bundled brokers.cfg, saves it as "addr_trade_qq", and reloads the trade
     * config for this broker.
     */
    private void updateBrokers(PairBean brokers) {
        tvQs.setText(brokers.name);
        app.mBrokersInfo = brokers;
        String imgName = "appicon_" + brokers.code;
        // Icons are looked up as mipmap "appicon_" + code; getIdentifier returns 0 when none
        // exists, which falls back to login_icon.
        int imgId = getResources().getIdentifier(imgName, "mipmap",
                context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            ivQsIcon.setImageResource(R.mipmap.login_icon);
        } else {
            ivQsIcon.setImageResource(imgId);
        }

        // 更新地址
        Set<String> sortedSet = new HashSet<String>();

        // 加载
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters sets how many keys addr1..addrN are tried; the loop
            // stops at the first key with no value.
            int addrCount = countSeparator(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                // Keeps entries that name this broker and do not contain "股票" (stock), storing
                // only the text before the first "|".
                if (addr.contains(brokers.name) && !addr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    String[] addrs = addr.split("\\|");
                    sortedSet.add(addrs[0]);
                }
            }
        }

        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readText(context,
                "brokers.cfg"));
        String addr_list = brokersCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addr_list);

        int addrCount = countSeparator(addr_list, "|");
        for (int i = 1; i <= addrCount; i++) {
            String addr = QuoteUtils.getKeyValue(addr_list, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(brokers.name) && !addr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addr);
                String[] addrs = addr.split("\\|");
                sortedSet.add(addrs[0]);
            }
        }
        List<String> sortedList = new ArrayList<String>();
        sortedList.addAll(sortedSet);
        for (String addr : sortedList) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(sortedList, "addr_trade_qq");
        // Narrows the new list to the user's selected server when one matches, as initLogic does.
        addrList = filterAddrList(sortedList, app.spUtils.getString("select_addr_trade_qq"));
        // The app reloads its configuration file so getTradeCfg returns the new broker's config
        // before the type lists are rebuilt.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts occurrences of sep by repeated indexOf; the -2 sentinel makes the first search start
     * at index 0. For example "a|b|c" with "|" gives 2, and an empty string gives 0.
     */
    private int countSeparator(String str, String sep) {
        int count = 0, last = -2;
        while (last != -1) {
            if (last == -2) {
                last = -1;
            }
            last = str.indexOf(sep, last + 1);
            if (last != -1)
                count++;
        }
        return count;
    }

    /**
     * Shows an error whose OK button opens the server picker. An error dialog already on screen is
     * replaced rather than stacked, and any exception while showing it is only logged.
     */
    private void showErrorDialog(String msg) {
        if (addrDialogShowing) {
            return;
        }

        try {
            if (dialogUtils != null) {
                if (dialogUtils.isShowing()) {
                    dialogUtils.cancel();
                    dialogUtils.dismiss();
                    dialogUtils = null;
                }
            }

            dialogUtils = new DialogUtils(this, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception ex) {
            Logger.info(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Lists the saved servers using field 2 of each "|"-separated entry, marks and preselects the
     * server in use, and on confirm reconnects with a one-element list holding only the picked
     * address. An empty or missing list shows nothing.
     */
    private void showAddressDialog() {
        // 显示地址选择对话框
        final List<String> addrs = app.spUtils.getList("addr_trade_qq");
        int itemChecked = 0;
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }

        List<String> temp = new ArrayList<String>();
        int j = 0;
        for (String address : addrs) {
            String addrItem = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, currentAddress)) {
                addrItem = addrItem + " (当前连接服务器)";
                itemChecked = j;
            }
            temp.add(addrItem);
            j++;
        }
        addrDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(temp, itemChecked, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String conent, int which) {
                List<String> temp = new ArrayList<String>();
                temp.add(addrs.get(which));
                Logger.debug("address==选择==>" + temp.get(0));
                connectTrade(temp);
                // connectTrade already clears this flag; clearing it again after the call keeps it
                // false once the picker is confirmed.
                addrDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * When qs is non-empty, returns a new list with only the first address containing it;
     * otherwise, or when nothing matches, it returns the given list itself. For example, ["A1",
     * "B2"] with qs "B" gives ["B2"], and with qs "C" gives the original list.
     */
    private List<String> filterAddrList(List<String> addrList, String qs) {
        List<String> addrs = new ArrayList<String>();
        if (!TextUtils.isEmpty(qs)) {
            for (String addr : addrList) {
                if (addr.contains(qs)) {
                    addrs.add(addr);
                    break;
                }
            }
        }
        if (addrs.size() == 0) {
            return addrList;
        } else {
            return addrs;
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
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
}
