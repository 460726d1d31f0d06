/*
 * Runs the trade-account login screen: it collects the account, password and a captcha or
 * passphrase, connects the trade connection held in `app.mTradeqqNet` and logs in. Each request
 * first points that connection at this activity's handler, and `processMessage` reacts to the
 * replies. One reply chain runs connect, then account login, then an optional account hint and
 * risk dialog, then an optional forced passphrase change, and finally the routing done by
 * `onLoginSuccess`. A second chain, started from the risk dialog, fetches questions, then answers,
 * then a paper, and opens `RiskCheckActivity`. Broker selection rebuilds the server address list
 * and reloads the account-type and auth-type options from the trade config.
 */
package com.sellalia.ui.luzheng.login;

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
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.ServerInfo;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LuZhengLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LuZhengLoginForQQActivity.class.getSimpleName();
    /**
     * Read from the "from_which_page" extra in `initView`; -1 means no caller was given.
     * `onLoginSuccess` and `handleBack` use it to choose the next screen or the result code.
     */
    private int fromPage = -1;


    private TextView titleView;
    private TextView backView;
    private TextView qsView;
    private ImageView qsIcon;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView typeView;
    private Button loginButton;
    private LinearLayout loginOnLayout;
    private TextView minuteView;
    private LoginSeekBarPopup progressPopup;
    private ImageView userIcon;
    private ImageView authCodeIcon;
    private EditText authCodeEdit;
    private RelativeLayout authCodeLayout;
    private TextView clearView;

    private List<String> addrList;
    private Button checkButton;

    /**
     * Loaded lazily by `loadConfig`. `updateBroker` re-fetches it after resetting the
     * configuration, so later reads see the new broker's file.
     */
    private IniFile tradeCfg = null;
    /**
     * Set from the inputs on each login click and on the arg1 == 0 reply; later reused to retry
     * login and as the key for the saved account record.
     */
    private String account;
    private String password;
    private String authInput;  //认证口令
    /**
     * The four digits drawn into the current captcha image. `checkAuthCode` compares input against
     * it, and every `refreshAuthCode` call replaces it.
     */
    private String captchaText;
    /**
     * Copied from the LoginAuthCode/authcode config entry; only the value 1 shows the captcha row
     * and enables the local captcha check.
     */
    private int authCodeSwitch = -1;
    private int accountType;//账号类型
    /**
     * Selected auth option code: 0 means the locally drawn captcha is checked before login, 4
     * sends the typed code in the login request, and 1 is forced by the machine-binding retry.
     */
    private int authCodeType;//认证类型

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();


    /**
     * One parsed option from the trade config, made of a display label, a code that is sent or
     * stored, and a flag read from the config but not used on this screen.
     */
    private class Option {
        public String label = "";
        public int code;
        public int flag;
    }

    /**
     * Keyed 0..n-1 in parse order, so `get(i)` and a dialog's `position` refer to the same option.
     */
    private SparseArray<Option> accountTypes = new SparseArray<Option>();
    private SparseArray<Option> authTypes = new SparseArray<Option>();

    private DialogUtils tipDialog;

    protected QlMobileApp qlApp;
    /**
     * A single character taken from the mutual-info value in the risk dialog, then passed to each
     * of the three question, answer and paper requests.
     */
    private String protocolIndex;//互动资讯的协议序号

    public SpUtils dataCache;
    public Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QlMobileApp app = QlMobileApp.getInstance();
        // FLAG_SECURE stops screenshots and screen recording of this window when the app config
        // asks for that on password pages.
        if (app.mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When SmsSwitch is on and no phone number is stored yet, phone verification is started
        // first with request code 1. `onActivityResult` closes this screen if that step comes back
        // with result code 0 (RESULT_CANCELED).
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        qlApp = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            // Message 204: the connection attempt failed. The text shown depends on whether the
            // device has a network at all, and the captcha is refreshed so a used code is not
            // resubmitted.
            case 204:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 100:
                // arg1 == 0 re-reads all three inputs just before sending the account login, so
                // the request uses the values on screen at that moment.
                if (msg.arg1 == 0) {
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authInput = authCodeEdit.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;//交易密码
                    app.qqAccountInfo.basicInfo.authCode = authInput;//认证口令
                    //记录账号(不记录交易密码)
                    app.spUtils.putString("ACCOUNT" + account, "");

                    if (qlApp.qqSdxEnable) {
                        String hintContent = qlApp.qqAccountInfo.basicInfo.accountHint;
                        if (TextUtils.isEmpty(hintContent)) {
                            showRiskDialog();
                        } else {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", hintContent);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        }
                    } else {
                        loginAfterRisk();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authInput;
                    app.isTradeLogin = true;
                    onLoginSuccess();

                    // 记录登录时间戳
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {
                    Logger.debug(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    questionList.clear();
                    int rowCount = recordTable2.size();
                    for (int i = 0; i < rowCount; i++) {
                        recordTable2.getTailInt(i);
                        int index = recordTable2.getInt(682);
                        String title = recordTable2.getString(685);
                        ServerInfo item = new ServerInfo();
                        item.code = index;
                        item.sortOrder = i + 1;
                        item.title = item.sortOrder + "、" + title;
                        questionList.add(item);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Logger.debug(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 answerTable = (RecordTable2) msg.obj;
                    int count = answerTable.size();
                    for (int i = 0; i < count; i++) {
                        answerTable.getTailInt(i);
                        String answer = answerTable.getString(687);
                        int answerID = answerTable.getInt(682);
                        ServerInfo item = ServerInfo.findByCode(answerID, questionList);
                        if (item != null) {
                            item.labels.add(answer);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Logger.debug(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 paperTable = (RecordTable2) msg.obj;
                    String title = paperTable.getString(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle args = new Bundle();
                        args.putString("paper_title", title);
                        args.putString("protical_index", protocolIndex);
                        args.putInt("from_where", 1);
                        args.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(args);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // Message 102 carries a server error text. It is ignored when it is not a String
                // or when isSubHandError is set, but the captcha is still refreshed below.
                if (msg.obj instanceof String && !isSubHandError) {
                    String errMsg = (String) msg.obj;
                    // Under the qsdm == 34 config, a machine-binding error is retried at once with
                    // auth type 1. The early return skips the captcha refresh and leaves the
                    // loading indicator up.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && errMsg
                            .contains("您的账户已做过机器绑定")) {
                        Logger.debug("您的账户已做过机器绑定");
                        authCodeType = 1;
                        login(account, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                        if (errMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else if (tipDialog == null || !tipDialog.isShowing()) {
                            showMessage((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                // Message 106: arg1 == 1 is treated as a connection failure and offers the server
                // picker; any other arg1 only toasts the text it carries.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;

            default:
                break;
        }
    }

    /**
     * 显示风险提示
     */
    private void showRiskDialog() {
        // With no risk text the dialog is skipped and login continues directly. Otherwise
        // `riskType` decides how each button value is handled.
        String content = qlApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", content);
            args.putString("dialog_button", qlApp.qqAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            String switchType = qlApp.qqAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // Empty or "0" switch type: button value "0" leaves the user on this screen,
                    // and any other value continues the login.
                    if (TextUtils.isEmpty(switchType) || "0".equals(switchType)) {
                        if ("0".equals(item.value)) {

                        } else {
                            loginAfterRisk();
                        }
                    }
                    // Switch type "1": "1" and "2" continue, and "3" and "4" open the mutual-info
                    // content instead of logging in.
                    if ("1".equals(switchType)) {
                        if ("0".equals(item.value)) {

                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            loginAfterRisk();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String value = qlApp.qqAccountInfo.basicInfo.mutualInfo;//互动资讯信息
                            if (!TextUtils.isEmpty(value)) {
                                // A value starting with http is opened in a browser view.
                                // Otherwise the first character of the second comma field is used
                                // as the protocol index; for example "a,3x" gives "3", which
                                // starts the question request chain.
                                if (value.toLowerCase().startsWith("http") || value.toLowerCase().startsWith("https")) {
                                    Intent mIntent = new Intent();
                                    mIntent.setAction("android.intent.action.VIEW");
                                    Uri mUri = Uri.parse(value);
                                    mIntent.setData(mUri);
                                    startActivity(mIntent);
                                } else {
                                    String[] split = value.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestMutualInfo(protocolIndex);
                                }
                            }
                        }
                    }
                    String xzflag = qlApp.qqAccountInfo.basicInfo.riskConfirmFlag;
                    // Switch type "2" works like "1", but when riskConfirmFlag is "1" the pressed
                    // value is reported to the server first. This includes "0", which reports the
                    // choice without logging in.
                    if ("2".equals(switchType)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(xzflag)) {
                                sendRiskConfirm(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(xzflag)) {
                                sendRiskConfirm(item.value);//风险结果确认
                                loginAfterRisk();
                            } else {
                                loginAfterRisk();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String value = qlApp.qqAccountInfo.basicInfo.mutualInfo;//互动资讯信息
                            if (!TextUtils.isEmpty(value)) {
                                if (value.toLowerCase().startsWith("http") || value.toLowerCase().startsWith("https")) {
                                    Intent mIntent = new Intent();
                                    mIntent.setAction("android.intent.action.VIEW");
                                    Uri mUri = Uri.parse(value);
                                    mIntent.setData(mUri);
                                    startActivity(mIntent);
                                } else {
                                    String[] split = value.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestMutualInfo(protocolIndex);
                                }
                            }
                        }
                    }

                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            loginAfterRisk();
        }
    }

    /**
     * 登录成功后，处理
     */
    private void loginAfterRisk() {
        // A server flag of "1" forces a passphrase change before the screen may close. Success
        // then arrives as the arg1 == 25 reply instead of here.
        if ("1".equals(qlApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            qlApp.isTradeLogin = true;
            onLoginSuccess();
            // 记录登录时间戳
            saveLoginTime();
            finish();
        }
    }


    /**
     * 显示修改密码对话框
     */
    private void showModifyPwdDialog() {
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");

        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                // The dialog's choice callback is used only as a confirm trigger: the item and
                // position are ignored and the fields are read from the inflated view.
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * 修改密码的处理方法
     */
    public void modfiyPwd(View view) {
        EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        // Checks run in order (old, new, confirm, then match), and the first failure toasts and
        // stops, so nothing is sent until all four pass.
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
        // Stored before sending so the arg1 == 25 reply can save the new passphrase as the
        // account's auth code.
        authInput = newPwd;
        //发送修改密码
        sendPasswordChange(pwd, newPwd, 4);
    }

    /**
     * 发送风险提示的结果
     */
    private void sendRiskConfirm(String code) {
        // The pressed button value goes in the market field, with the account id and trade
        // password as the other fields.
        qlApp.mTradeqqNet.setHandler(handler);
        AccountRequest args = new AccountRequest();
        args.code = qlApp.qqAccountInfo.basicInfo.accountId;
        args.name = qlApp.qqAccountInfo.basicInfo.tradePassword;
        args.market = code;
        qlApp.mTradeqqNet.sendConfirmation(args);
    }

    /**
     * 请求播放互动资讯
     */
    private void requestMutualInfo(String index) {
        // First of three requests that share the same argument shape; the reply arrives as arg1 ==
        // 36.
        qlApp.mTradeqqNet.setHandler(handler);
        AccountRequest args = new AccountRequest();
        args.code = qlApp.qqAccountInfo.basicInfo.accountId;
        args.name = qlApp.qqAccountInfo.basicInfo.tradePassword;//交易密码
        args.value = index;
        qlApp.mTradeqqNet.queryQuestions(args);
    }

    private void requestAnswers(String index) {
        qlApp.mTradeqqNet.setHandler(handler);
        AccountRequest args = new AccountRequest();
        args.code = qlApp.qqAccountInfo.basicInfo.accountId;
        args.name = qlApp.qqAccountInfo.basicInfo.tradePassword;//交易密码
        args.value = index;
        qlApp.mTradeqqNet.queryAnswers(args);
    }

    private void requestPaper(String index) {
        qlApp.mTradeqqNet.setHandler(handler);
        AccountRequest args = new AccountRequest();
        args.code = qlApp.qqAccountInfo.basicInfo.accountId;
        args.name = qlApp.qqAccountInfo.basicInfo.tradePassword;//交易密码
        args.value = index;
        qlApp.mTradeqqNet.queryPaper(args);
    }

    private List<ServerInfo> questionList = new ArrayList<ServerInfo>();


    /**
     * 发送修改密码
     */
    private void sendPasswordChange(String pwd, String newPwd, int type) {
        // Kind 4 is the only value passed by `modfiyPwd`. The account id and stored trade password
        // go along with the old and new values.
        app.mTradeqqNet.setHandler(handler);
        ParamItem param = new ParamItem();
        param.name = pwd;//旧密码
        param.value = newPwd;//新密码
        param.kind = type;//密码类型
        param.fundAccount = app.qqAccountInfo.basicInfo.accountId;//资金账户
        param.password = app.qqAccountInfo.basicInfo.tradePassword;//原交易密码
        app.mTradeqqNet.changePassword(param);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        // Must be read before `initLogic`, which uses fromPage == 3 to leave the account field
        // empty.
        fromPage = getIntent().getIntExtra("from_which_page", -1);

        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        qsView = (TextView) findViewById(R.id.tv_qs);
        qsIcon = (ImageView) findViewById(R.id.iv_qsicon);
        userEdit = (EditText) findViewById(R.id.et_user);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        typeView = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        minuteView = (TextView) findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearView = (TextView) findViewById(R.id.tv_clear);

        dataCache = SpUtils.getInstance(this);
        // `COUNTQQ` is the highest slot number used for saved account records; `saveAccount` scans
        // slots 0..`COUNTQQ`.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initLogic() {
        // Broker setup runs first because `updateBroker` reloads config and rebuilds `addrList`;
        // `loadConfig` then parses the account and auth types.
        initBrokerInfo();
        loadConfig();

        titleView.setText(R.string.ql_option_trade_login);

        String account = getIntent().getStringExtra("account_qq_zjzh");

        // Account precedence: the intent extra, then empty when fromPage is 3, then the last
        // account that logged in successfully.
        if (TextUtils.isEmpty(account)) {
            if (fromPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_qq");
            }
        }
        userEdit.setText(account);
        userEdit.setSelection(userEdit.getText().toString().trim().length());

        //读取保存进度条时间值
        String progressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        //设置进度条分钟
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeQQ = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeQQ + "分钟");
        }

        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //过滤地址列表
        List<String> list = app.spUtils.getList("addr_trade_qq");
        // Limits the connection to the address the user last picked, if it is still in the saved
        // list.
        addrList = filterAddrs(list, app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * 根据设置值刷新验证码View显示
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            // The stored choice wins; -1 means nothing is stored, so the first configured option
            // is used.
            int value = app.spUtils.getInt("auth_code_qq", -1);
            if (value == -1) {
                value = authTypes.get(0).code;
            }
            // With a single option the chooser button is only visible for non-captcha types, where
            // it acts as a label. Code 0 shows the captcha image instead.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several options the button shows the label of the option whose code
                // matches. If none matches, the button keeps its previous text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == value) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (value == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Runs on every path with at least one option, so `authCodeType` always reflects what
            // the view now shows.
            authCodeType = value;
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    private void saveLoginTime() {
        String time = null;
        // 登录成功后，保存当前时间戳
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        time = sdf.format(date);
        Logger.debug("当前时间：" + time);
        app.spUtils.putString("login_time_qq", time + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:// 登录
                account = userEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();

                // Checks run in order (network, account, password, captcha), and each failure
                // returns before any connection is made.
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

                if (!checkAuthCode()) return;

                // The IMEI and IMSI are only read once READ_PHONE_STATE is held. Otherwise
                // permission is requested with code 122, and `onRequestPermissionsResult` resumes
                // the connection either way.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager
                        .PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addrList);
                }
                break;
            case R.id.layout_loginqq_on:
                // A new popup is built on each tap. Its listener stores the chosen minutes under
                // ProgressTimeQQ_progress, which `initLogic` reads on the next open.
                progressPopup = new LoginSeekBarPopup(this, 0);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    // 显示窗口
                    progressPopup.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    boolean showing = progressPopup.isShowing();

                    LoginSeekBarPopup.OnLoginConfirmListener l = new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String arg) {
                            minuteView.setText(arg + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", arg);
                            app.ProgressTimeQQ = arg;
                        }
                    };
                    progressPopup.setListener(l);
                }
                break;
            case R.id.tv_back:
                handleBack();
                finish();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(LuZhengLoginForQQActivity.this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                // Request code 0; an account picked there comes back with result code 577 and
                // fills the account field.
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                // 刷新验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // 选择账号类型
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // The chooser opens only when there are at least two options to pick from.
                if (!(accountTypes.size() > 1)) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                // 选择验证类型
                if (!(authTypes.size() > 1)) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                userEdit.setText("");
                break;
        }
    }

    // 加载交易配置
    private void loadConfig() {
        // Only fetched when no config is held yet; `updateBroker` assigns a fresh one before
        // calling here again.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String types = tradeCfg.getString("login", "账号类型", "");
        String authTypeValue = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + types);
        Logger.debug(TAG, "安全方式:" + authTypeValue);

        // Each '|'-separated entry is a comma list. For account types, fields 1, 2 and 3 become
        // label, code and flag.
        String[] tt = types.split("\\|");
        accountTypes.clear();
        authTypes.clear();
        if (tt.length > 0) {
            for (int i = 0; i < tt.length; i++) {
                Option t = new Option();
                t.label = QuoteUtils.getField(tt[i], 1, ',');
                t.code = QuoteUtils.getIntField(tt[i], 2, ',');
                t.flag = QuoteUtils.getIntField(tt[i], 3, ',');
                accountTypes.put(i, t);
            }
        }
        // Same precedence as the auth type: the stored choice, otherwise the first parsed option.
        // Code 7 switches the type label to the customer-number wording.
        int code = app.spUtils.getInt("account_type_qq", -1);
        if (code == -1) {
            code = accountTypes.get(0).code;
        }
        if (code == 7) {
            typeView.setText("账户类型(客户号)");
        } else {
            typeView.setText("账户类型(资金账号)");
        }

        accountType = code;

        String[] au = authTypeValue.split("\\|");
        if (tt.length > 0) {
            for (int i = 0; i < au.length; i++) {
                Option t = new Option();
                t.label = QuoteUtils.getField(au[i], 1, ',');
                // For auth types the field order differs from account types: field 3 is the code
                // and field 2 the flag.
                t.code = QuoteUtils.getIntField(au[i], 3, ',');
                t.flag = QuoteUtils.getIntField(au[i], 2, ',');
                authTypes.put(i, t);
            }
        }
        updateAuthCodeView();
    }

    private void showAccountTypeDialog(final SparseArray<Option> options) {

        int checked = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            Option item = options.get(i);
            // The option whose code equals the current account type is preselected; with no match
            // the first item is.
            if (item.code == accountType) {
                checked = i;
            }
            items[i] = item.label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(LuZhengLoginForQQActivity.this);
        dialog.setItems(items, checked, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                // 保存账号类型
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    typeView.setText("账户类型(客户号)");
                } else {
                    typeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showAuthTypeDialog(final SparseArray<Option> options) {
        int checked = 0;
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            Option item = options.get(i);
            if (item.code == authCodeType) {
                checked = i;
            }
            items[i] = item.label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(LuZhengLoginForQQActivity.this);
        dialog.setItems(items, checked, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                // 保存认证方式
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                authCodeType = options.get(position).code;
                // Choosing code 0 draws a fresh captcha. Other codes hide the image and clear the
                // field for a passphrase entry.
                if (options.get(position).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    // 连接交易服务器
    private void connectTrade(List<String> addrList) {
        // Clearing this flag lets connection-error dialogs appear again after the server picker
        // has been used.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");

        // Rebuilds the trade connection for the given addresses; a null connection afterwards
        // means there was no usable address.
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A new connection must connect first, and the arg1 == 0 reply later triggers `login`. An
        // existing connection goes straight to the trade login call.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    public void login(final String account, final String password, final int accountType) {
        // The login is sent in both outcomes; if resolving fails, the device id from `DeviceUtils`
        // is used instead.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);

        app.mTradeqqNet.setHandler(handler);

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;//账号类型
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;//资金账号
        loginRequest.password = password;//交易密码
        loginRequest.phone = app.spUtils.getString("phone");//手机号码
        loginRequest.deviceId = deviceId;//mac地址
        loginRequest.macAddress = DeviceUtils.getIpAddress(this);//ip地址
        loginRequest.imei = app.IMEI;//手机串号或者序列号
        loginRequest.imsi = app.IMSI;//sim卡串号
        loginRequest.version = "V5.2.0.217(20191223-1)";//客户版本
        loginRequest.fundAccount = app.yybCode;//营业部代码
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//设备类型,操作系统类型
        // Only auth type 4 sends the typed code. The local captcha (type 0) is checked on the
        // device and never sent, so other types send an empty code.
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;//认证方式，0：验证码，4：口令(认证口令)
            loginRequest.authCode = authCodeEdit.getText().toString().trim();//认证码
        } else {
            loginRequest.authType = authCodeType;//认证方式，0：验证码，4：口令(认证口令)
            loginRequest.authCode = "";//认证码
        }
        loginRequest.fileVersion = app.fileVersion;//配置文件版本号
        app.mTradeqqNet.sendAccountRequest(loginRequest);

        // The whole request is kept as JSON in `app.qqLoginInfo` after it is sent.
        String loginFile = new Gson().toJson(loginRequest);
        app.qqLoginInfo = loginFile;
    }

    // 登录成功后操作
    private void onLoginSuccess() {
        // 保存账号
        app.spUtils.putString("account_qq", account);

        saveAccount();

        // The heartbeat is started on its own thread so this UI callback is not held up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                qlApp.mTradeqqNet.startHeartbeat();
            }
        }).start();
        // 根据来源页面决定后续跳转或返回结果
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) {
            startActivity(new Intent(LuZhengLoginForQQActivity.this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) {
            startActivity(new Intent(LuZhengLoginForQQActivity.this, LockUnlockActivity.class));
        } else if (fromPage == 8) {
            startActivity(new Intent(LuZhengLoginForQQActivity.this, ExerciseActivity.class));
        } else if (fromPage == 6) {
            startActivity(new Intent(LuZhengLoginForQQActivity.this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) {
            Intent intent = new Intent(LuZhengLoginForQQActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if (fromPage == 19) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Only callers 2 and 9 expect an explicit cancelled result; other back presses just close the
     * screen.
     */
    private void handleBack() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Removes the first stored record whose name matches this account, then appends a fresh one,
     * so the account moves to the newest slot. For example, with `COUNTQQ` at 2 and the account in
     * slot 1, slot 1 is removed and the record is saved in slot 3.
     */
    private void saveAccount() {
        for (int a = 0; a < app.COUNTQQ + 1; a++) {
            // Slots can be empty after earlier removals, hence the null check before comparing
            // names.
            if (AccountStore.load(gson, dataCache, "QQ_Account" + a) != null) {
                if (TextUtils.equals(AccountStore.load(gson, dataCache, "QQ_Account" + a).name, account)) {
                    AccountStore.remove(dataCache, "QQ_Account" + a);
                    break;
                }
            }
        }
        addAccountRecord();
        // The new highest slot number is persisted so the next `initView` scans far enough.
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void addAccountRecord() {
        // 账号缓存+1
        app.COUNTQQ++;
        // 将账号信息加入缓存
        GroupInfo itemBean = new GroupInfo();
        itemBean.name = account;
        itemBean.code = "";
        // Each shareholder name from the login reply becomes a child item of the saved account
        // group.
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String sh = shareholder.name;
            GroupItem childBean = new GroupItem();
            childBean.name = sh;
            itemBean.items.add(childBean);
        }
        // 保存账号信息
        AccountStore.save(itemBean, gson, dataCache, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED (0) from the phone-verification step closes the login too, because login
        // is not offered without a verified phone.
        if (requestCode == 1 && resultCode == 0) {
            finish();
        } else if (resultCode == 577) {
            userEdit.setText(data.getStringExtra("account_qq_zjzh"));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }

    /**
     * 初始化验证码
     */
    private void refreshAuthCode() {
        // A new four-digit code is drawn each time, so after any failure the old captcha can no
        // longer be reused.
        captchaText = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaText));
        captchaGenerator.createCaptcha(captchaText).getBitmap().recycle();
        // In debug builds the captcha field is pre-filled only for auth type 0; in other builds
        // the field is always cleared.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(captchaText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 检查认证码是否正确
     */
    private boolean checkAuthCode() {
        // Only auth type 0 is checked locally, and only when the captcha row is enabled. For
        // example, with captcha "4821" and input "4812", the user is warned, a new captcha is
        // drawn and false is returned.
        if (authCodeType != 0) return true;
        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeSwitch == 1) {

            if (authCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }

            if (!captchaText.equals(authCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    // 过滤地址列表，只保留第一条包含configAddr的地址，没有匹配时返回原列表
    private List<String> filterAddrs(List<String> tempAddr, String configAddr) {
        List<String> result = new ArrayList<>();
        // An empty configured address skips matching, so the full list is returned.
        if (!TextUtils.isEmpty(configAddr)) {
            for (String addr : tempAddr) {
                if (addr.contains(configAddr)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return tempAddr;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // The connection proceeds whether or not permission was granted; denial puts fixed
                // marker strings in place of the IMEI and IMSI.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addrList);
                }
                break;
            }
            default:
                return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back gives the caller its cancelled result before the screen closes.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            handleBack();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void initBrokerInfo() {
        // Broker selection is only active under the qsdm == 0 config. A stored brokers_code of 0
        // means no broker has been chosen yet.
        if (iniConfig.getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") == 0) {
                qsView.setText("请选择券商");
            } else {
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                updateBroker(app.mBrokersInfo);
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);

            // The broker row opens the broker picker unless a broker is already set and the app
            // reports an isGpLogin session.
            if (app.mBrokersInfo != null && app.isGpLogin) {
            } else {
                findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
            }
        }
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
            // The clear button is shown only while the account field has text.
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Receives the picked broker on the main thread and persists its code and name so
     * `initBrokerInfo` restores it on the next open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean packageBean) {
        PairBean myBrokersInfo = packageBean.getInfo();
        if (myBrokersInfo == null) return;
        updateBroker(myBrokersInfo);
        app.spUtils.putInt("brokers_code", myBrokersInfo.code);
        app.spUtils.putString("brokers_name", myBrokersInfo.name);
    }

    /**
     * 更新选择券商导致的相关信息变更
     */
    private void updateBroker(PairBean myBrokersInfo) {
        qsView.setText(myBrokersInfo.name);
        app.mBrokersInfo = myBrokersInfo;
        /**
         * 设置券商Logo
         */
        String imgName = "appicon_" + myBrokersInfo.code;
        // `getIdentifier` returns 0 when no drawable named appicon_<code> exists, which falls back
        // to the default login icon.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        qsIcon.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);

        /**
         * 获取服务器地址
         */
        Set<String> addrSet = new HashSet<>();

        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            int count = countSubstring(serverAddrList, "|");
            // Entries are read as addr1, addr2, and so on up to the number of '|' characters. The
            // first missing key stops the scan, so the numbering must not have gaps.
            for (int i = 1; i <= count; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (!TextUtils.isEmpty(addr)) {
                    // Only entries naming this broker and not containing "股票" are kept, and only
                    // the text before the first '|' is stored.
                    if (addr.contains(myBrokersInfo.name) && !addr.contains("股票")) {
                        Logger.debug(TAG, "serveraddr:" + addr);
                        addrSet.add(addr.split("\\|")[0]);
                    }
                } else {
                    break;
                }
            }
        }

        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countSubstring(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (!TextUtils.isEmpty(addr)) {
                if (addr.contains(myBrokersInfo.name) && !addr.contains("股票")) {
                    Logger.debug(TAG, "localaddr:" + addr);
                    addrSet.add(addr.split("\\|")[0]);
                }
            } else {
                break;
            }
        }

        List<String> addrs = new ArrayList<>();
        addrs.addAll(addrSet);

        for (String addr : addrs) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(addrs, "addr_trade_qq");
        // Both the saved list and this screen's working list are replaced, and the working list is
        // narrowed to the user's chosen address when it is present.
        this.addrList = filterAddrs(addrs, app.spUtils.getString("select_addr_trade_qq"));

        app.resetConfigurationFile();
        // Re-fetched because `loadConfig` only loads `tradeCfg` when it is null and would
        // otherwise reuse the previous broker's config.
        tradeCfg = app.getTradeCfg();
        loadConfig();

    }

    // 查询子串出现次数
    private int countSubstring(String originalString, String substring) {
        // Counts non-overlapping matches by restarting the search one past each hit; the -2 start
        // marks the first pass so the search begins at index 0. For "x|y|z": hits at 1 and 3, then
        // none from 4, so the result is 2. An empty string gives 0.
        int count = 0;
        int startIndex = -2;
        while (startIndex != -1) {
            if (startIndex == -2) {
                startIndex = -1;
            }
            startIndex += 1;
            startIndex = originalString.indexOf(substring, startIndex);
            if (startIndex != -1) {
                count++;
            }
        }
        return count;
    }


    /**
     * True while the server picker is open. It blocks further error dialogs until `connectTrade`
     * clears it.
     */
    private boolean addrDialogShowing;

    private void showErrorDialog(String content) {
        if (addrDialogShowing) return;
        try {
            // Any dialog already showing is closed and replaced, so at most one error dialog is
            // held in `tipDialog`.
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.cancel();
                tipDialog.dismiss();
                tipDialog = null;
            }
            tipDialog = new DialogUtils(this, "提示", content, null, true);
            tipDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // OK offers the server picker so the user can retry on another address; Cancel
                    // only closes the dialog.
                    showBrokerDialog();
                    tipDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    tipDialog.dismiss();
                }
            });
            tipDialog.show();
        } catch (Exception e) {
            Logger.debug(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showBrokerDialog() {
        final List<String> addrs = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        } else {
            int index = 0;
            List<String> items = new ArrayList<>();
            int defItem = 0;
            for (String item : addrs) {
                // Each list item is labelled by its second '|' field, and the address equal to the
                // current connection is marked and preselected.
                String title = QuoteUtils.getField(item, 2, '|');
                if (TextUtils.equals(item, currentAddress)) {
                    title += " (当前连接服务器)";
                    defItem = index;
                }
                items.add(title);
                index++;
            }
            addrDialogShowing = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(LuZhengLoginForQQActivity.this);

            dialog.setTitle("选择交易服务器");
            dialog.setItems(items, defItem, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String text, int position) {
                    List<String> arg = new ArrayList<>();
                    // The retry connects to only the chosen address rather than the whole list.
                    arg.add(addrs.get(position));
                    Logger.debug("address==选择==>" + arg.get(0));
                    connectTrade(arg);
                    addrDialogShowing = false;
                }
            });
            dialog.show();
        }
    }
}
