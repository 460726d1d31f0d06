/*
 * Runs the option-trade login screen. The trade config supplies the account-type and auth-code
 * choices, a locally drawn captcha is checked, a trade address is connected and the login request
 * is sent. Every request first re-registers this activity's handler on app.mTradeqqNet, so replies
 * come back through processMessage, where msg.what and msg.arg1 pick the next step. A risk-paper
 * flow chains three replies: questions (arg1 36), then answers (37), then the paper title (39). A
 * successful login ends in navigateAfterLogin, which saves the account record, starts the
 * heartbeat and routes by fromWhichPage before the activity finishes.
 */
package com.sellalia.ui.anxin.login;

import android.Manifest;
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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.base.BaseActivity;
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
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main._new.activity.QLMainActivityNew;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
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
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own click listener, so most controls go through onClick by view id. app,
 * handler, iniConfig, context, activity, isInteractive and isHidden are not declared here and come
 * from BaseActivity or its ancestors.
 */
public class AnXinLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AnXinLoginForQQActivity";

    private TextView tvBack;
    private TextView tvTitle;
    private TextView tvBrokerName;
    private ImageView ivBrokerIcon;
    private EditText etAccount, etPassword, etAuthCode;
    private TextView tvAccountType;
    private TextView tvClear;
    private Button btnLogin;
    private LinearLayout layoutLoginMinute;
    private TextView tvLoginMinute;
    private Button btnCheckAuthType;
    private RelativeLayout rlAuthCode;
    private LoginSeekBarPopup minutePopup;

    private ImageView ivUser; //切换账号
    private ImageView ivAuthCode; //验证码刷新

    /**
     * SpUtils instance that holds the saved account records under keys "QQ_Account" plus a slot
     * number; it is set in initView and read and written by removeExistingAccount and
     * addAccountRecord.
     */
    public SpUtils accountStore;

    /**
     * Read from section LoginAuthCode, key authcode, in initView. Only the value 1 shows the
     * captcha row and makes validateAuthCode compare the typed code; -1 stays until initView runs.
     */
    private int authCodeSwitch  = -1;       //验证码开关
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    protected QlMobileApp mobileApp;
    /**
     * Used by AccountStore to turn account records to and from JSON.
     */
    public Gson gson = new Gson();
    /**
     * Comes from the "from_which_page" extra. navigateAfterLogin uses it to pick the result or
     * next screen, and setBackResult uses it to pick the cancel result; the default -1 matches
     * none of their branches.
     */
    private int fromWhichPage = -1;
    /**
     * Address list handed to connectTradeServer. filterBySubstring narrows it to the one entry
     * holding the saved selected address, or leaves the whole list when nothing matches.
     */
    private List<String> tradeAddresses;

    /**
     * The login inputs are copied in on the login click and again when the arg1 0 reply arrives.
     * They are later written to app.qqAccountInfo and to the saved account record.
     */
    private String account;
    private String password;
    private String authCode;
    /**
     * Code of the chosen account type. It defaults to the "account_type_qq" pref, or to the first
     * config entry when that pref is -1, and is sent as LoginRequest.accountType.
     */
    private int accountType;
    /**
     * Code of the chosen auth mode. 0 means the local captcha is checked. 4 means the typed code
     * travels in the login request. Any other value sends an empty auth code.
     */
    private int authCodeType;
    /**
     * At most one error dialog is kept: showErrorDialog replaces an open one, and processMessage
     * skips showMessage while one is showing.
     */
    private DialogUtils alertDialog;
    /**
     * Loaded on first use in loadLoginConfig; showBrokerInfo reloads it after resetting the config
     * file.
     */
    private IniFile loginConfig = null;
    /**
     * Both arrays are keyed by position 0..n-1 in the config string, so get(i) works like a list
     * index in the pickers and in updateAuthCodeView.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();

    private String protocolIndex;
    /**
     * Filled from the arg1 36 reply. The arg1 37 reply adds answer labels to it, and the arg1 39
     * reply passes it to RiskCheckActivity.
     */
    private List<ServerInfo> paperQuestions = new ArrayList<>();
    /**
     * True while the trade-address picker is open, which makes showErrorDialog return early.
     * connectTradeServer and a confirmed choice set it back to false.
     */
    private boolean addressDialogShowing;
    /**
     * 验证码
     */
    private String captchaCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window from being captured in screenshots or screen recordings
        // when the config turns this on for password pages.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When SmsSwitch/switch is 1 and no phone number is saved, AuthCodeActivity opens first
        // with request code 1. If it comes back RESULT_CANCELED, onActivityResult finishes this
        // screen, because only request code 0 is spared.
        boolean isPn = iniConfig.getInt("SmsSwitch", "switch", 0) == 1;
        if (isPn) {
            String phone = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(AnXinLoginForQQActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set here, and the findViewById calls in initView need it in place.
        setContentView(R.layout.ql_activity_login_qq);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initLayout() {
        Intent intent = getIntent();
        if (intent != null) {
            // isHidden comes from the "go_sy" extra. When true, onBackPressed opens the main
            // screen instead of finishing.
            isInteractive = intent.getBooleanExtra("dbsx_flag", true);
            isHidden = intent.getBooleanExtra("go_sy", false);
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Handles trade-net replies. 100 is the success family, split by arg1; 102 carries an
        // error text in obj; 204 is a connection failure checked against network state; 106 clears
        // the trade-login flag. Each failure path ends by drawing a new captcha.
        switch (msg.what) {
            case 100:
                // The inputs are read again here, just before the login packet, so this reply
                // sends what the fields hold now, not only what they held at the click.
                if (msg.arg1 == 0) {
                    account = etAccount.getText().toString().trim();
                    password = etPassword.getText().toString().trim();
                    authCode = etAuthCode.getText().toString().trim();
                    fetchDeviceInfoAndLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // On login success the chosen types, password and auth code are copied onto
                    // the shared account info, the "ACCOUNT"+account pref is emptied and
                    // isTradeLogin is set. queryMessages then asks for messages, and a later reply
                    // continues the flow.
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.qqAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.qqAccountInfo.basicInfo.authCode = authCode;
                    mobileApp.spUtils.putString("ACCOUNT" + account, "");
                    mobileApp.isTradeLogin = true;
                    queryMessages(); //登录成功
                } else if (msg.arg1 == 25) {
                    // This path follows a successful auth-code change. authCode already holds the
                    // new value set in modfiyPwd. navigateAfterLogin runs before finish so that
                    // any setResult it makes is delivered.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.isTradeLogin = true;
                    navigateAfterLogin();
                    saveLoginTime();//保存登录时间
                    finish();
                } else if (msg.arg1 == 36) { //取风险评估题目成功
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    paperQuestions.clear();
                    // Each row becomes a question. sortOrder is 1-based and prefixes the title:
                    // row 0 with text "T" gives code from field 682, sortOrder 1 and title "1、T".
                    // The list is cleared first, so a repeated reply does not add duplicates.
                    int tCount = table.size();
                    //获取风险测试试题
                    for (int i = 0; i < tCount; i++) {
                        table.getTailInt(i);
                        int zjbh = table.getInt(682);
                        String timu = table.getString(685);
                        ServerInfo item = new ServerInfo();
                        item.code = zjbh;
                        item.sortOrder = i + 1;
                        item.title = item.sortOrder + "、" + timu;
                        paperQuestions.add(item);
                    }
                    //获取所有对应的答案
                    requestAnswers(protocolIndex);

                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");

                    // Each answer row is matched to a question by its 682 code and appended to
                    // that question's labels. Rows whose code matches no question are dropped.
                    // Then the paper request is sent.
                    RecordTable2 customTable = (RecordTable2) msg.obj;

                    int resultCount = customTable.size();
                    for (int i = 0; i < resultCount; i++) {
                        customTable.getTailInt(i);
                        String selected = customTable.getString(687);
                        int timu = customTable.getInt(682);
                        ServerInfo item = ServerInfo.findByCode(timu, paperQuestions);
                        if (null != item) {
                            item.labels.add(selected);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // The paper title and the collected questions go to RiskCheckActivity.
                    // paperQuestions is an ArrayList, so the list cast to Serializable holds; any
                    // exception is only printed and the screen stays put.
                    RecordTable2 customTable = (RecordTable2) msg.obj;
                    String paperTitle = customTable.getString(693);

                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) paperQuestions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.arg1 == 153) {
                    // A non-empty table opens AnXinAgencyActivity with request code 100, and
                    // onActivityResult calls enterTrade when it returns RESULT_OK. An empty table
                    // calls enterTrade at once. An obj that is not a RecordTable2 does nothing.
                    if (msg.obj instanceof RecordTable2) {
                        RecordTable2 table = (RecordTable2) msg.obj;
                        if (table.size() > 0) {
                            Intent intent = new Intent(AnXinLoginForQQActivity.this, AnXinAgencyActivity.class);
                            intent.putExtra("from_where", "from_qq");
                            intent.putExtra("token_flag", "1");
                            intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
                            startActivityForResult(intent, 100);
                        } else {
                            enterTrade();
                        }
                    }

                }
                break;
            case 102:
                // isSubHandError, inherited, suppresses the error text. When login/qsdm is 34 and
                // the text contains the machine-binding message, login is retried at once with
                // authCodeType forced to 1, and the loading indicator stays up.
                if (msg.obj instanceof String && !isSubHandError) {
                    String error = (String) msg.obj;
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && error.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        fetchDeviceInfoAndLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure gets the dialog whose OK button opens the trade-address
                    // picker, instead of a plain message.
                    if (error.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showMessage(((String) msg.obj));
                    }
                }
                // An error with arg2 108 for the arg1 153 step still proceeds to enterTrade.
                if (msg.arg2 == 108) {
                    if (msg.arg1 == 153) {
                        enterTrade();
                    }
                }
                // A new captcha is drawn after each error. Outside debug builds the code field is
                // cleared too, so the old code must be replaced.
                refreshAuthCode();
                break;
            case 204:
                // The dialog offers another server when the network is up. With no network only a
                // toast is shown, since changing address would not help.
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                // The trade-login flag is cleared first. arg1 1 gets the connection dialog; any
                // other arg1 shows obj as a toast when it is a String.
                app.isTradeLogin = false;
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;

        }
    }

    private void enterTrade() {
        //判断账号是否设置过交易密码
        String status = mobileApp.qqAccountInfo.basicInfo.needModifyPwd;
        // needModifyPwd "1" forces the change-password dialog, and its success reply (arg1 25)
        // finishes the login. Otherwise the login completes here, with navigateAfterLogin before
        // finish so its setResult applies.
        if ("1".equals(status)) {
            showChangePwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            navigateAfterLogin();
            saveLoginTime();//保存登录时间
            finish();
        }
    }

    /**
     * The inflated view is kept final so the dialog callback can pass it to modfiyPwd, which reads
     * the three password fields from it.
     */
    private void showChangePwdDialog() {
        //修改口令布局
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }


    /**
     * Checks run in order: old, new, then confirm non-empty, then new equals confirm. The first
     * failure shows a toast and nothing is sent. All values are trimmed, so leading and trailing
     * spaces never count.
     */
    public void modfiyPwd(View mView) {
        EditText et_pwd = (EditText) mView.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) mView.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) mView.findViewById(R.id.et_confirmPwd);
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
        //新认证口令
        authCode = newPwd;
        // authCode holds the new value before the reply arrives, and the arg1 25 branch copies it
        // to the account info. Kind 4 is passed as ParamItem.kind.
        sendChangePwdRequest(oldPwd, newPwd, 4);

    }

    /**
     * 取答案
     */
    private void requestAnswers(String fileVer) {
        // AccountRequest fields are reused: code carries the account id, name the stored trade
        // password, and value the fileVer argument.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest field = new AccountRequest();
        field.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        field.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        field.value = fileVer;
        mobileApp.mTradeqqNet.queryAnswers(field);
    }

    /**
     * 取试卷
     */
    private void requestPaper(String fileVer) {
        // Same field layout as requestAnswers. It is called from the answers branch, so the paper
        // request is always sent after the answers have been attached.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest field = new AccountRequest();
        field.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        field.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        field.value = fileVer;
        mobileApp.mTradeqqNet.queryPaper(field);
    }

    /**
     * ParamItem authenticates with the stored account id and trade password. name carries the old
     * value, value the new one, and kind the type argument.
     */
    private void sendChangePwdRequest(String oldPwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = oldPwd;
        item.value = newPwd;
        item.kind = type;
        app.mTradeqqNet.changePassword(item);
    }

    @Override
    protected void initView() {
        // fromWhichPage and authCodeSwitch are read here, before initLogic uses them for the
        // account prefill and the captcha row.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvBrokerName = findViewById(R.id.tv_qs);
        ivBrokerIcon = findViewById(R.id.iv_qsicon);
        etAccount = findViewById(R.id.et_user);
        etPassword = findViewById(R.id.et_pwd);
        tvAccountType = findViewById(R.id.tv_type);
        btnLogin = findViewById(R.id.btn_login_trade);
        layoutLoginMinute = findViewById(R.id.layout_loginqq_on);
        tvLoginMinute = findViewById(R.id.tv_loginqq_minute);
        ivUser = findViewById(R.id.iv_user);
        etAuthCode = findViewById(R.id.et_authCode);
        ivAuthCode = findViewById(R.id.iv_authCode);
        rlAuthCode = findViewById(R.id.rl_login_authcode);
        tvClear = findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(this);
        // app.COUNTQQ is loaded from the "QQACCOUNTVELUE" pref. removeExistingAccount scans slots
        // up to it, and addAccountRecord writes one past it.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btnCheckAuthType = (Button) findViewById(R.id.bt_check);
        // The watcher also fires on the setText calls made in initLogic and onActivityResult, so
        // the clear button follows programmatic changes too.
        etAccount.addTextChangedListener(userNameWatcher);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may already call loadLoginConfig through showBrokerInfo. The second call
        // reloads the same config and sets the chosen types again.
        initBrokerInfo();
        loadLoginConfig();  //加载配置，设置认证口令
        tvTitle.setText(R.string.ql_option_trade_login);
        // 来源页为3时账号默认为空
        String zjzh = getIntent().getStringExtra("account_qq_zjzh");
        // Prefill order: the "account_qq_zjzh" extra; otherwise an empty field when fromWhichPage
        // is 3; otherwise the saved "account_qq". setSelection then puts the cursor at the end.
        if (TextUtils.isEmpty(zjzh)) {
            zjzh = fromWhichPage == 3 ? "" : app.spUtils.getString("account_qq");
        }
        etAccount.setText(zjzh);
        etAccount.setSelection(etAccount.getText().toString().trim().length());
        // A saved minutes value wins and is copied into app.ProgressTimeQQ. With none saved, the
        // app's current value is shown. Either way the label reads value plus "分钟" (minutes).
        String defPro = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(defPro)) {
            tvLoginMinute.setText(defPro + "分钟");
            app.ProgressTimeQQ = defPro;
        } else {
            tvLoginMinute.setText(app.ProgressTimeQQ + "分钟");
        }
        // 是否显示验证码
        if (authCodeSwitch == 1) {
            // The captcha row shows only when the switch is 1, and a first code is drawn at once.
            rlAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rlAuthCode.setVisibility(View.GONE);
        }
        // The saved address list, narrowed to the saved selected address when one entry contains
        // it.
        tradeAddresses = filterBySubstring(app.spUtils.getList("addr_trade_qq"),
                app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * 设置验证码控件状态
     */
    private void updateAuthCodeView() {
        // Nothing changes when no auth types are loaded. The default code is the "auth_code_qq"
        // pref, or the first entry's code when the pref is -1. authCodeType takes that value at
        // the end.
        if (authCodeTypes.size() > 0) {
            int defCode = app.spUtils.getInt("auth_code_qq", -1);
            if (defCode == -1) {
                defCode = authCodeTypes.get(0).code;
            }
            // With one entry the selector button hides only for code 0, where the captcha image
            // shows. Any other code shows the button with the entry label and a numeric password
            // field.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnCheckAuthType.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheckAuthType.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnCheckAuthType.setText(authCodeTypes.get(0).label);
                }
            } else {
                // With several entries the button is labelled with the entry matching defCode.
                // Example: entries with codes 0 and 4 and pref -1 give defCode 0, the captcha
                // image shows, the field is numeric and authCodeType becomes 0.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == defCode) {
                        btnCheckAuthType.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (defCode == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheckAuthType.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheckAuthType.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }
            authCodeType = defCode;
        }
    }

    @Override
    protected void initListeners() {
        // iv_accType is registered here and again in initBrokerInfo; both point to this same
        // onClick.
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLoginMinute.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheckAuthType.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * 保存成功登录时间
     */
    private void saveLoginTime() {
        // The time is formatted with the yyyy-MM-dd HH:mm:ss pattern in the device's default time
        // zone and stored under "login_time_qq".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = sdf.format(curDate);
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_qq", time + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Order of checks: non-empty account, non-empty password, then the captcha. Each
            // failure returns before any network work.
            case R.id.btn_login_trade:
                account = etAccount.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!validateAuthCode()) {
                    return;
                }
                // android 6.0权限处理
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Without READ_PHONE_STATE a request with code 122 is made, and
                    // onRequestPermissionsResult connects whether or not it is granted. With the
                    // permission, IMEI and IMSI are read before connecting, and sendLoginRequest
                    // later sends them.
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    //登录交易，获取手机IMEI
                    app.IMEI = DeviceUtils.getImei(activity);
                    //登录交易，获取手机IMSI
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(tradeAddresses);
                }
                break;
            case R.id.layout_loginqq_on:  // 切换时间
                // A new popup is built on each click. The confirm listener saves the chosen
                // minutes to the pref and to app.ProgressTimeQQ, so initLogic shows them on the
                // next visit.
                minutePopup = new LoginSeekBarPopup(AnXinLoginForQQActivity.this, 0);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(layoutLoginMinute, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    minutePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progress) {
                            tvLoginMinute.setText(progress + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", progress);
                            app.ProgressTimeQQ = progress;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // setBackResult must come before finish so that the cancel result is delivered to
                // the caller.
                setBackResult();
                finish();
                break;
            case R.id.iv_user:  // 切换账号
                // Request code 0 is the one code onActivityResult does not finish on after a
                // cancel. A 577 result from this screen fills in the chosen account.
                Intent intent = new Intent(AnXinLoginForQQActivity.this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:  // 验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // The pickers open only with at least two choices. With one or none the click is
                // ignored.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1) {
                    return;
                }
                showAuthCodeTypePicker(authCodeTypes);
                break;
            case R.id.tv_clear:
                etAccount.setText("");
                break;
        }
    }

    private void loadLoginConfig() {     // 动态加载配置文件
        // Loaded once, then reused; showBrokerInfo assigns a fresh one after a config reset.
        if (loginConfig == null) {
            loginConfig = app.getTradeCfg();
        }
        // Both values are pipe-separated lists of comma-separated entries. app.fileVersion is
        // taken from base/ver and later sent as LoginRequest.fileVersion.
        String accountType = loginConfig.getString("login", "账号类型", "");  //账号类型
        String authCode = loginConfig.getString("login", "安全方式", "");   //安全方式
        app.fileVersion = loginConfig.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accountType);
        Logger.debug(TAG, "安全方式:" + authCode);
        // Account entries read field 1 as label, field 2 as code and field 3 as flag. Auth entries
        // below read field 3 as code and field 2 as flag, so the two lists use different field
        // orders.
        String[] accountTypeArray = accountType.split("\\|");

        // Both arrays are cleared first, so a reload after a broker change does not keep entries
        // from the previous config.
        authCodeTypes.clear();
        accountTypes.clear();

        if (accountTypeArray.length > 0) {
            for (int i = 0; i < accountTypeArray.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(accountTypeArray[i], 1, ',');
                item.code = QuoteUtils.getIntField(accountTypeArray[i], 2, ',');
                item.flag = QuoteUtils.getIntField(accountTypeArray[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // The saved choice wins; otherwise the first entry's code is used. Code 7 is labelled
        // customer number (客户号) and every other code fund account (资金账号).
        int defaultType = app.spUtils.getInt("account_type_qq", -1);
        if (defaultType == -1) {
            defaultType = accountTypes.get(0).code;
        }
        if (defaultType == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        this.accountType = defaultType;

        final String[] authCodeArray = authCode.split("\\|");
        if (accountTypeArray.length > 0) {
            for (int j = 0; j < authCodeArray.length; j++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(authCodeArray[j], 1, ',');
                item.code = QuoteUtils.getIntField(authCodeArray[j], 3, ',');
                item.flag = QuoteUtils.getIntField(authCodeArray[j], 2, ',');
                authCodeTypes.put(j, item);
            }
        }
        // The auth-code view is set up only after authCodeTypes is refilled, so it uses the
        // current config.
        updateAuthCodeView();
    }

    private void showAccountTypePicker(final SparseArray<AccountTypeItem> types) {
        String[] items = new String[types.size()];
        // The preselected row is the last entry whose code matches the current accountType, or row
        // 0 when none matches.
        int checkedIdx = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {
                checkedIdx = i;
            }
            items[i] = types.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, checkedIdx, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {

                // The choice is saved to "account_type_qq", so loadLoginConfig takes it as the
                // default next time.
                app.spUtils.putInt("account_type_qq", types.get(position).code);
                accountType = types.get(position).code;
                if (types.get(position).code == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 展示验证码选择
     */
    private void showAuthCodeTypePicker(final SparseArray<AccountTypeItem> types) {
        String[] items = new String[types.size()];
        // Preselection works as in the account picker, matched against authCodeType.
        int checkedIdx = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == authCodeType) {
                checkedIdx = i;
            }
            items[i] = types.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, checkedIdx, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                // The choice is saved to "auth_code_qq" for updateAuthCodeView. Code 0 shows the
                // captcha and draws a new one. Other codes hide it, clear the field and switch it
                // to numeric password input.
                app.spUtils.putInt("auth_code_qq", types.get(position).code);
                authCodeType = types.get(position).code;
                if (types.get(position).code == 0) {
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
                btnCheckAuthType.setText(text);
            }
        });
        dialog.show();
    }

    private void connectTradeServer(List<String> addres) {
        // The flag is reset so errors from this attempt can open the error dialog again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // app.mTradeqqNet is built from the given addresses. When it stays null, a toast says
        // there is no connection address and the loading indicator closes.
        app.initQqTradeNet(addres);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A live connection sends loginTrade at once. Otherwise connect() is called, and the next
        // step comes back through the handler.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    public void fetchDeviceInfoAndLogin(final String account, final String password, final int type) {
        // Both callbacks end in sendLoginRequest. On failure the id comes from
        // DeviceUtils.getDeviceId instead of the resolver.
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

    private void sendLoginRequest(String account, String password, int type, String ip) {
        Logger.debug(TAG, "IMEI:" + mobileApp.IMEI);
        mobileApp.mTradeqqNet.setHandler(handler);
        // 字段名随 Gson 序列化保存，保持原名
        LoginRequest item = new LoginRequest();
        // The ip parameter carries the resolved device id. clientType 6 and flag 0 are fixed, and
        // deviceModel joins model and OS release with a comma.
        item.accountType = type; //账户类型
        item.clientType = 6;
        item.flag = 0;
        item.account = account;
        item.password = password;
        item.phone = mobileApp.spUtils.getString("phone");
        item.deviceId = ip;
        item.macAddress = DeviceUtils.getMacAddress(context);
        item.imei = mobileApp.IMEI;
        item.imsi = mobileApp.IMSI;
        item.version = "V5.2.0.217(20191223-1)";
        item.fundAccount = mobileApp.yybCode;

        String systemInfo = Build.MODEL;//型号
        String systemVer = Build.VERSION.RELEASE;// 版本
        item.deviceModel = systemInfo + "," + systemVer;
        // Only auth type 4 sends the typed code. Every other type sends an empty authCode, and the
        // captcha for type 0 has already been checked on the device.
        if (this.authCodeType == 4) {
            item.authType = 4;
            item.authCode = etAuthCode.getText().toString().trim();
        } else {
            item.authType = authCodeType;
            item.authCode = "";
        }
        item.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradeqqNet.sendAccountRequest(item);
        // A JSON copy of the request sent is kept on mobileApp.qqLoginInfo.
        String itemStr = new Gson().toJson(item);
        mobileApp.qqLoginInfo = itemStr;
    }

    private void queryMessages() {
        mobileApp.mTradeqqNet.setHandler(handler);
        String acc = mobileApp.qqAccountInfo.basicInfo.accountId;
        String pass = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        // Uses the stored account id and trade password, with "0" as the last argument.
        TradeRequests.queryMessages(mobileApp.mTradeqqNet, acc, pass, "0");
    }

    private void navigateAfterLogin() {
        // The account is saved as the next prefill before the record list is updated.
        app.spUtils.putString("account_qq", account);
        removeExistingAccount();

        // startHeartbeat runs on a separate thread, so this method does not wait on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();

        // Routing by fromWhichPage: 2 and 9 set RESULT_OK; 12 sets 986; 15 sets 985; 3 finishes;
        // 5, 6, 7, 8 and 13 open their pages; 19 and 10 reuse the incoming intent with a new
        // class, so its extras go along. Any other value does nothing here.
        if (fromWhichPage == 2) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 7) { //历史委托单
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromWhichPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromWhichPage == 6) {//出入金
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromWhichPage == 9) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 12) {
            setResult(986);
        } else if (fromWhichPage == 13) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromWhichPage == 15) {
            setResult(985);
        } else if (fromWhichPage == 19) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }

    }

    /**
     * 设置返回值
     */
    private void setBackResult() {
        // Only 2 and 9 get an explicit RESULT_CANCELED; other sources keep the default result.
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 移除原来同账号
     */
    private void removeExistingAccount() {
        // Slots 0..COUNTQQ are scanned, and only the first record whose name equals account is
        // removed. Example: COUNTQQ 3 with the account in slot 2 removes slot 2, writes the new
        // record to slot 4 and saves 4.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        // The counter is saved only after addAccountRecord has raised it, so the pref matches the
        // highest slot written.
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 添加账号
     */
    private void addAccountRecord() {
        // Incrementing first makes the new slot one past the highest used. Slot numbers are
        // therefore not reused after a removal.
        app.COUNTQQ++;
        // 字段名随 Gson 序列化保存，保持原名
        GroupInfo info = new GroupInfo();
        info.name = account;
        info.code = "";
        // Each shareholder's name becomes one item in the saved record, in the order of
        // app.qqAccountInfo.shareholders.
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String shareName = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = shareName;
            info.items.add(groupItem);
        }
        AccountStore.save(info, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancel with a non-zero request code closes this screen, which covers
        // AuthCodeActivity (1) and the agency page (100). Code 577 reads the chosen account from
        // data.
        if (resultCode == RESULT_CANCELED && requestCode != 0) {
            finish();
        } else if (resultCode == 577) {
            etAccount.setText(data.getStringExtra("account_qq_zjzh"));
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
        // The agency page returning RESULT_OK continues to enterTrade.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            enterTrade();
        }
    }

    /**
     * 生成验证码
     */
    private void refreshAuthCode() {
        // A 4-digit code is drawn into a bitmap and set as the image background. captchaCode keeps
        // the text for validateAuthCode.
        captchaCode = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaCode));
        captchaGenerator.createCaptcha(captchaCode).getBitmap().recycle();
        // In debug builds the code is filled in for auth type 0. Outside debug the field is
        // cleared.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(captchaCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * 验证验证码
     */
    private boolean validateAuthCode() {
        // Only auth type 0 is checked here, and only when the captcha switch is 1. Otherwise the
        // check passes.
        if (this.authCodeType != 0) {
            return true;
        }
        String checkCode = etAuthCode.getText().toString().trim();
        // An empty field shows a prompt. A mismatch shows an error and draws a new code, so each
        // try is against a fresh code.
        if (authCodeSwitch == 1) {
            if (checkCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!captchaCode.equals(checkCode)) {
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
            case 122:
                // Code 122 matches the request made in onClick. On denial login still proceeds,
                // with IMEI and IMSI set to the fixed strings below instead of values read from
                // the device.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);//登录交易，获取手机IMEI
                    app.IMSI = DeviceUtils.getImsi(activity);//登录交易，获取手机IMSI
                    connectTradeServer(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取选择券商
     */
    public void initBrokerInfo() {
        // Runs only when login/qsdm is 0; a missing key reads -1 and returns early.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // A saved non-zero broker code restores the broker and runs showBrokerInfo, which reloads
        // addresses and config. Without one, the label asks the user to choose a broker.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            tvBrokerName.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The rl_account click opens broker selection unless a broker is set and app.isGpLogin is
        // true.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            findViewById(R.id.rl_account).setOnClickListener(accountSelectListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        // The EventBus event delivers the chosen broker on the main thread. A null broker is
        // ignored; otherwise it is shown and saved for initBrokerInfo next time.
        PairBean brokersInfo = event.getInfo();
        if (brokersInfo == null) return;
        showBrokerInfo(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.code);
        app.spUtils.putString("brokers_name", brokersInfo.name);
    }

    /**
     * 切换不同券商显示不同地址
     */
    private void showBrokerInfo(PairBean brokersInfo) {
        tvBrokerName.setText(brokersInfo.name);
        app.mBrokersInfo = brokersInfo;

        // The icon is looked up by the name "appicon_" plus the broker code. getIdentifier returns
        // 0 when there is none, and the default login_icon is used then.
        String imgUrl = "appicon_" + brokersInfo.code;
        int imgId = getResources().getIdentifier(imgUrl, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        ivBrokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // The set merges addresses from the saved "addr_list" and from brokers.cfg without
        // duplicates. Its iteration order, not source order, decides the list order.
        Set<String> setAddr = new HashSet();
        final String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1..addrN are read, where N is the number of "|" in the string, stopping at
            // the first empty value. An entry is kept when it contains the broker name and does
            // not contain "股票" (stocks), and only its text before the first "|" is stored.
            int serverCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= serverCount; i++) {
                //取券商名成对应地址
                final String address = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(address)) {
                    break;
                }
                if (address.contains(brokersInfo.name) && !address.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + address);
                    setAddr.add(address.split("\\|")[0]);
                }
            }
        }

        String addrList = "";
        // The bundled brokers.cfg goes through the same name filter and adds to the same set.
        IniFile inif = new IniFile();
        inif.parse(inif.readText(context, "brokers.cfg"));
        addrList = inif.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            final String address = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(address)) {
                break;
            }
            if (address.contains(brokersInfo.name) && !address.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + address);
                setAddr.add(address.split("\\|")[0]);
            }
        }
        // The merged list is saved as "addr_trade_qq" for the address picker and narrowed for
        // connecting. The trade config is then reset and reloaded, so account and auth types
        // follow the broker.
        List<String> mlist = new ArrayList<String>();
        mlist.addAll(setAddr);
        for (String address : mlist) {
            Logger.debug(TAG, "Final addr--->" + address);
        }
        app.spUtils.putList(mlist, "addr_trade_qq");
        tradeAddresses = filterBySubstring(mlist, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        loginConfig = app.getTradeCfg();
        loadLoginConfig();
    }

    /**
     * 计算字符串出现的次数
     */
    private int countOccurrences(String s1, String s2) {
        // -2 marks the first pass, so the first search starts at index 0. Later searches start one
        // past the last hit. Example: "a|b|c" with "|" finds index 1, then 3, then -1, and returns
        // 2.
        int counter = 0;
        int location = -2;
        while (location != -1) {
            if (location == -2) {
                location = -1;
            }
            location = s1.indexOf(s2, location + 1);
            if (location != -1) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * 错误提示
     */
    private void showErrorDialog(String content) {
        // Skipped while the address picker is open. An open dialog is closed and replaced. OK
        // opens the address picker, and exceptions during build or show are only logged.
        if (addressDialogShowing) return;
        String title = "提示";
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.cancel();
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = new DialogUtils(this, title, content, null, true);
            alertDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showTradeAddressPicker();
                    alertDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception E) {
            Logger.info(TAG + "--->DialogShow:" + E.toString());
        }
    }

    private void showTradeAddressPicker() {
        // Uses the full saved address list, not the narrowed one, and returns when it is empty.
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        final String currentAddr = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) return;
        List<String> addrNames = new ArrayList<>();
        int idx = 0;
        int oriIdx = 0;
        // Each entry is labelled by its second '|' field. The entry equal to the current
        // connection address is preselected and marked "(当前连接服务器)" (current server); when none
        // matches, row 0 is preselected.
        for (String address : addresses) {
            String addrName = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, currentAddr)) {
                oriIdx = idx;
                addrName += " (当前连接服务器)";
            }
            addrNames.add(addrName);
            idx++;
        }
        // This flag is set before the dialog shows, so a failure reported meanwhile does not open
        // the error dialog over the picker.
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrNames, oriIdx, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String name, int position) {
                // Only the chosen address is passed on, so the new connection tries just that one.
                List<String> hasSelctAddres = new ArrayList<>();
                hasSelctAddres.add(addresses.get(position));
                Logger.debug("address==选择==>" + hasSelctAddres.get(0));
                connectTradeServer(hasSelctAddres);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * 查找第一个包含关键词的项，找不到时返回原列表
     */
    private List<String> filterBySubstring(List<String> list, String substr) {
        // Returns a one-item list with the first element containing substr. Example: ["x1","y2"]
        // with "y" gives ["y2"]. An empty substr or no match returns the same list instance that
        // was passed in.
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(substr)) {
            for (String str : list) {
                if (str.contains(substr)) {
                    result.add(str);
                    break;
                }
            }
        }
        if (result.size() == 0) return list;
        return result;
    }

    /**
     * One parsed config entry; label defaults to "" and code is what the pickers compare and
     * store.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code;
        public int flag;
    }

    /**
     * Registered on rl_account by initBrokerInfo; it opens the broker selection screen, whose
     * choice comes back as a WrapperBean event.
     */
    View.OnClickListener accountSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {//选择账户
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    TextWatcher userNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button shows only while the account field has text.
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Normally the back result is set before finishing. When isHidden is set, the activity
        // stays, the main screen opens and an IntPair(0, 0) is posted on EventBus.
        if (!isHidden) {
            setBackResult();
            finish();
        } else {
            startActivity(new Intent(this, QLMainActivityNew.class));
            EventBus.getDefault().post(new IntPair(0, 0));
        }
    }

}
