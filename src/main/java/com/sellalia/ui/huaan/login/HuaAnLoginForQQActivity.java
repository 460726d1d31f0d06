/*
 * Runs the option-trading login screen. It reads account-type and security-mode options from the
 * trade config, checks the input and a captcha drawn on the device, connects the trade network and
 * sends a login request, then sends the user on to the next screen. Most steps are asynchronous:
 * connectTradeServer either connects or asks to log in, and processMessage handles each reply from
 * the handler given to mTradeqqNet. That handler calls login once the connection is up and runs
 * the post-login chain (account hint, risk dialog, agreement signing, forced password change)
 * before goToTrade. Account type, auth-code type, server list and account history are kept in
 * SpUtils preferences, and a broker chosen through EventBus rebuilds the server list and reloads
 * the trade config.
 */
package com.sellalia.ui.huaan.login;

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
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.ui.huaan.sdx.HuaAnAgreementSignActivity;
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

/**
 * The activity is the click listener for every control registered in initListeners and
 * initBrokerInfo; only the broker row uses the separate rlAccountClickListener.
 */
public class HuaAnLoginForQQActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginForQQActivity.class.getSimpleName();
    /**
     * Stays -1 when the launching intent has no "from_which_page" extra. initLogic, onLoginSuccess
     * and handleBack branch on values such as 2, 3, 9 and 13 to choose the prefilled account, the
     * result code or the next screen.
     */
    private int fromWhichPage = -1;//从哪个页面进入该页面
    private TextView titleView;//页面标题
    private TextView backView;//返回
    private TextView brokersNameText;//券商名称
    private ImageView brokersIcon;//券商图标
    private TextView accountTypeText;//账户类型

    private EditText accountEdit;//账号输入框
    private EditText pwdEdit;//密码输入框
    private TextView clearButton;//清除输入框
    private Button loginButton;//登录按钮
    private LinearLayout loginOnLayout;//自动登录布局
    private TextView progressTimeText;//登录持续时间
    private ImageView userIcon;//账号历史记录按钮

    private EditText authCodeEdit;//认证码输入框
    private ImageView authCodeImage;//认证码图片
    private RelativeLayout authCodeLayout;//认证码布局

    /**
     * Shared with AccountStore to serialize and read the account-history entries.
     */
    public Gson gson = new Gson();

    public SpUtils cacheUtils;//本地缓存

    protected QlMobileApp mobileApp;

    /**
     * Passed as the stage code to requestAnswers and requestPaper and forwarded to
     * RiskCheckActivity as "protical_index".
     */
    private String protocolIndex;
    private String authCode;//进行登录时的认证码
    /**
     * account, password and accountType hold the values of the current attempt. They are set on
     * the login click and read again when the connection reply arrives. The retry in the 102
     * branch and onLoginSuccess reuse them.
     */
    private String account;//进行登录时的账号
    private String password;//进行登录时的密码
    private int accountType;//进行登录时的账号类型
    /**
     * A new popup is built on each tap of the auto-login row.
     */
    private LoginSeekBarPopup popupProgressTime;


    /**
     * Loaded lazily by loadTradeConfig and reloaded by updateBrokers after the app configuration
     * is reset.
     */
    private IniFile tradeCfg = null;
    /**********************账号类型************************/
    private int authCodeSwitch = -1; //1:需要输入验证码登录 , 0:不需要输入验证码登录
    /**
     * The four-digit value last drawn by refreshAuthCode. checkAuthCode compares it only when
     * authCodeSwitch is 1, and initLogic draws one in that case, so it is set before any
     * comparison.
     */
    private String authCodeValue;//系统生成的验证码
    /**
     * Type 0 means the device-drawn captcha is checked locally. Type 4 sends the typed code in the
     * login request. The value comes from refreshAuthCodeView or the type dialog, or is forced to
     * 1 in the 102 branch.
     */
    private int authCodeType;//进行登录时的认证码的类型
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();//认证码生成器

    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) works like a list index.
     * loadTradeConfig always stores index 0, because splitting an empty string still gives one
     * element.
     */
    private SparseArray<AccountType> accountTypes = new SparseArray<>();//账号类型列表
    private SparseArray<AccountType> authCodeTypes = new SparseArray<>();//认证码类型列表

    /**
     * Shows the current auth-code type's name and opens the type selector when there is more than
     * one type.
     */
    private Button checkButton;
    /**
     * Filled by reply 36, given answer labels by reply 37, and passed whole to RiskCheckActivity
     * on reply 39.
     */
    private List<ServerInfo> questionList = new ArrayList<>();//题卷

    //账号输入框有内容时显示清除按钮
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit, including setText from initLogic and onActivityResult, so the
            // clear button follows prefilled accounts too.
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE keeps the window content out of screenshots and screen recordings; the
        // config flag decides whether it is applied.
        super.onCreate(savedInstanceState);
        //防止截屏功能添加
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        // When the SMS switch is on and no phone number is saved, the auth-code screen opens with
        // request code 1 before the layout is set. A cancelled result finishes this page in
        // onActivityResult, because only request code 0 is exempt.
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

    @Override
    public void processMessage(Message message) {
        // message.what picks the kind of reply. For 100, arg1 then picks the step of the login and
        // question flow.
        switch (message.what) {
            case 100:
                if (message.arg1 == 0) {//连接交易服务器成功
                    // The fields are read again here, so whatever they hold when the connection
                    // reply arrives is what gets sent.
                    account = accountEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authCode = authCodeEdit.getText().toString().trim();
                    login(account, password, accountType);//请求登录
                } else if (message.arg1 == 1) {//登录成功
                    dismissLoading();
                    // These four fields are written only on a successful reply, so a failed
                    // attempt leaves the shared account info as it was.
                    app.qqAccountInfo.basicInfo.authType = authCodeType;//登录成功后将选择的的认证码类型存入账户信息
                    app.qqAccountInfo.basicInfo.accountType = accountType;//登录成功后将选择的账号类型存入账户信息
                    app.qqAccountInfo.basicInfo.tradePassword = password;//登录成功后将密码存入账户信息
                    app.qqAccountInfo.basicInfo.authCode = authCode;//登录成功后将认证码存入账户信息

                    // An empty string is stored under "ACCOUNT" plus the account number on each
                    // successful login.
                    app.spUtils.putString("ACCOUNT" + account, "");

                    // With qqSdxEnable the user passes through the account hint (only when it is
                    // non-empty), then showRiskDialog, which can lead to agreement signing, before
                    // goToTrade. Without it, goToTrade runs at once.
                    if (mobileApp.qqSdxEnable) {
                        String hint = mobileApp.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        goToTrade();
                    }
                } else if (message.arg1 == 25) {//认证口令修改成功
                    showToast("\u8ba4\u8bc1\u53e3\u4ee4\u4fee\u6539\u6210\u529f\uff0c\u8bf7\u4e0b\u6b21\u4f7f\u7528\u4fee\u6539\u540e\u7684\u65b0\u8ba4\u8bc1\u53e3\u4ee4\u767b\u5f55\u4ea4\u6613");
                    // authCode holds the new password set in modfiyPwd, so the stored auth code
                    // becomes the changed one.
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    // Ends the same way as goToTrade's success branch, but skips the needModifyPwd
                    // check that led here.
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    finish();
                } else if (message.arg1 == 36) {//取试题信息
                    Log.e(TAG, "handlerRecvMsg: \u53d6\u8bd5\u9898\u4fe1\u606f\u6210\u529f");
                    RecordTable2 listTb2 = (RecordTable2) message.obj;
                    questionList.clear();
                    // Each row is selected with getTailInt(i) before its fields are read.
                    // sortOrder is 1-based, so the third row gets sortOrder 3 and a title starting
                    // with 3 and the separator.
                    for (int i = 0, cnt = listTb2.size(); i < cnt; i++) {
                        listTb2.getTailInt(i);
                        int questionCode = listTb2.getInt(682);//题目代码
                        String questionTitle = listTb2.getString(685);//题目标题
                        int questionLevel = listTb2.getInt(683);//题目等级

                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = questionCode;
                        serverInfo.sortOrder = i + 1;
                        serverInfo.level = questionLevel;
                        serverInfo.title = serverInfo.sortOrder + "\u3001" + questionTitle;

                        questionList.add(serverInfo);
                    }

                    // Questions must be in the list before answers arrive, because reply 37
                    // attaches answers by looking up each question's code.
                    requestAnswers(protocolIndex);

                } else if (message.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: \u53d6\u53d6\u7b54\u6848\u4fe1\u606f\u6210\u529f");
                    RecordTable2 lisQueryTb2 = (RecordTable2) message.obj;
                    // Answer rows are matched to questions by code field 682. A row whose code
                    // matches no question is dropped, and one question can collect several labels.
                    for (int j = 0, cnt = lisQueryTb2.size(); j < cnt; j++) {
                        lisQueryTb2.getTailInt(j);
                        String questionResult = lisQueryTb2.getString(687);//题目答案
                        ServerInfo serverInfo = ServerInfo.findByCode(lisQueryTb2.getInt(682), questionList);
                        if (null != serverInfo) {
                            serverInfo.labels.add(questionResult);
                        }
                    }
                    // The paper request comes last; its reply (39) opens the risk check with the
                    // finished list.
                    requestPaper(protocolIndex);

                } else if (message.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: \u53d6\u8bd5\u5377\u4fe1\u606f\u6210\u529f");
                    RecordTable2 lisQueryTb2 = (RecordTable2) message.obj;
                    String questionResultCode = lisQueryTb2.getString(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", questionResultCode);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        // The cast works because questionList is an ArrayList, which is
                        // Serializable. Any failure while building or starting the intent is only
                        // printed.
                        bundle.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 106:
                // Any 106 reply clears the trade-login flag. arg1 1 shows the connection-failure
                // dialog; other arg1 values toast the text when obj is a String.
                app.isTradeLogin = false;
                if (message.arg1 != 1) {
                    if (message.obj instanceof String) {
                        showToast((String) message.obj);
                    }
                } else {
                    showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                }
                // The captcha is redrawn after every failure, and outside debug the field is
                // cleared, so a retry needs the new code.
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // The network check decides whether the user sees the server-choice dialog or only
                // a toast about connectivity.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                } else {
                    Toast.makeText(this, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38,\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                // Nothing is shown when obj is not a String or the base class has set
                // isSubHandError, but the captcha is still redrawn.
                if (message.obj instanceof String && !isSubHandError) {
                    String info = (String) message.obj;
                    // When the broker code qsdm is 34 and the reply contains that text, login is
                    // sent again with authCodeType forced to 1. The return keeps the loading
                    // indicator up and skips refreshAuthCode.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 && info.contains("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a")) {
                        Logger.info("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a");
                        authCodeType = 1;
                        login(account, password, accountType);//请求登录
                        return;
                    }
                    dismissLoading();
                    // Replies containing the connection-failure text get the dialog that lets the
                    // user pick another server, and then return early.
                    if (info.contains("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25")) {
                        showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                        return;
                    }
                    // The server message is not shown while an error dialog is already up.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) message.obj);
                    }
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    private void showRiskDialog() {
        // riskButtons is passed as-is as the dialog's button spec. A button value of "6" opens
        // agreement signing; every other value goes on to goToTrade. With no risk text, the dialog
        // is skipped.
        String riskContent = mobileApp.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskContent);
            bundle.putString("dialog_button", mobileApp.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if ("6".equals(item.value)) {
                        showAgreementSignDialog();
                    } else if ("2".equals(item.value)) {
                        goToTrade();
                    } else {
                        goToTrade();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            goToTrade();
        }
    }

    private void showAgreementSignDialog() {
        // The button spec lists value,label pairs ending in "|": value 1 only dismisses, and value
        // 0 opens the signing screen.
        String content = mobileApp.qqAccountInfo.basicInfo.agreementHint;
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "1,\u53d6\u6d88" + "|" + "0,\u786e\u5b9a" + "|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                dialog.dismiss();
                if ("0".equals(item.value)) {//确定
                    Bundle bundle = new Bundle();
                    bundle.putInt("from_where", 1);
                    bundle.putString("title_name", "\u534f\u8bae\u7b7e\u7f72");
                    Intent intent = new Intent(HuaAnLoginForQQActivity.this, HuaAnAgreementSignActivity.class);
                    intent.putExtras(bundle);
                    // Request code 100 brings the result back to onActivityResult, which calls
                    // goToTrade on RESULT_OK and finishes this page on RESULT_CANCELED.
                    startActivityForResult(intent, 100);
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    private void goToTrade() {
        // When needModifyPwd is "1", the session is not finished here. Success comes later through
        // reply 25 after the password change.
        if ("1".equals(mobileApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime();
            finish();
        }
    }

    private void showModifyPwdDialog() {
        // The inflated view is captured by the listener, so modfiyPwd reads the same three fields
        // the user filled in.
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
        multiChoiceDialog.setTitle("\u4fee\u6539\u53e3\u4ee4");
        multiChoiceDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String key, int pos) {
                modfiyPwd(view);
            }
        });
        multiChoiceDialog.show();
    }

    public void modfiyPwd(View view) {
        // The checks run in order (old, new, confirm, match), and each failure toasts and returns
        // before anything is sent. All inputs are trimmed, so "1234" and "1234 " count as
        // matching.
        EditText etOldPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etRePwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPwd = etOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("\u8bf7\u8f93\u5165\u539f\u5bc6\u7801");
            return;
        }
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
            return;
        }
        String rePwd = etRePwd.getText().toString().trim();
        if (TextUtils.isEmpty(rePwd)) {
            showToast("\u8bf7\u8f93\u5165\u786e\u8ba4\u5bc6\u7801");
            return;
        }
        if (!TextUtils.equals(pwd, rePwd)) {
            showToast("\u65b0\u5bc6\u7801\u4e0e\u786e\u8ba4\u5bc6\u7801\u4e0d\u4e00\u81f4,\u8bf7\u91cd\u65b0\u8f93\u5165");
            return;
        }
        // authCode is set before sending so reply 25 can store it as the new auth code. It is kept
        // even if the change later fails.
        authCode = pwd;
        changePassword(oldPwd, pwd, 4);
    }

    /**
     * @param licenceStageCode 阶段编码
     */
    private void requestAnswers(String licenceStageCode) {
        // Sends the account id and stored trade password with the stage code. Resetting the
        // handler makes reply 37 reach processMessage here.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.value = licenceStageCode;//阶段编码
        mobileApp.mTradeqqNet.queryAnswers(fieldSet);
    }

    /**
     * @param licenceStageCode 阶段编码
     */
    private void requestPaper(String licenceStageCode) {
        // Same request shape as requestAnswers; the reply comes back as arg1 39.
        mobileApp.mTradeqqNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = mobileApp.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = mobileApp.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.value = licenceStageCode;//阶段编码
        mobileApp.mTradeqqNet.queryPaper(fieldSet);
    }

    private void changePassword(String oldPwd, String newPwd, int authCodeType) {
        // The old password goes in name, the new one in value, and the type in kind; modfiyPwd
        // passes kind 4. Success arrives as arg1 25.
        app.mTradeqqNet.setHandler(this.handler);
        ParamItem pi = new ParamItem();
        pi.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        pi.password = app.qqAccountInfo.basicInfo.tradePassword;
        pi.name = oldPwd;
        pi.value = newPwd;
        pi.kind = authCodeType;
        app.mTradeqqNet.changePassword(pi);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        // Reads the launch page and the captcha switch (default 0, hidden) before initLogic uses
        // them.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (TextView) findViewById(R.id.tv_back);
        brokersNameText = (TextView) findViewById(R.id.tv_qs);
        brokersIcon = (ImageView) findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) findViewById(R.id.et_user);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        accountTypeText = (TextView) findViewById(R.id.tv_type);

        loginButton = (Button) findViewById(R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        progressTimeText = (TextView) findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) findViewById(R.id.iv_user);

        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) findViewById(R.id.tv_clear);

        cacheUtils = SpUtils.getInstance(this);
        // COUNTQQ is restored from preferences so saveAccountHistory scans every existing history
        // slot.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        checkButton = (Button) findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);

        // The account-type icon gets this listener here and again in initBrokerInfo; onClick opens
        // the selector only when there is more than one type.
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // Needs the views bound in initView. initBrokerInfo may already call loadTradeConfig
        // through updateBrokers, and loadTradeConfig then runs again here.
        initBrokerInfo();
        loadTradeConfig();
        titleView.setText(R.string.ql_option_trade_login);
        // An explicit extra wins. Otherwise page 3 starts empty and every other page prefills the
        // last account saved by onLoginSuccess.
        String account = getIntent().getStringExtra("account_qq_zjzh");
        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_qq");
            }
        }
        accountEdit.setText(account);
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // A saved duration overrides the app default, and the label shows it with a minutes
        // suffix.
        String progressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            progressTimeText.setText(progressTime + "\u5206\u949f");
            app.ProgressTimeQQ = progressTime;
        } else {
            progressTimeText.setText(app.ProgressTimeQQ + "\u5206\u949f");
        }
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Computed last, so it uses the latest saved list even when updateBrokers has just built
        // one.
        addressList = filterList(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    private void refreshAuthCodeView() {
        // Nothing changes when the config lists no auth types. The saved choice "auth_code_qq"
        // wins, otherwise the first entry's type is used; with saved -1 and entries of types 0 and
        // 4, type 0 is chosen, the image is shown and the button stays visible.
        if (authCodeTypes.size() > 0) {
            int authCodeType = app.spUtils.getInt("auth_code_qq", -1);
            if (authCodeType == -1) {
                authCodeType = authCodeTypes.get(0).type;
            }

            // With a single entry, the controls follow that entry's type, but the saved value is
            // still the one stored in authCodeType below.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("\u8bf7\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).name);
                }
            } else {
                // The button label comes from the first entry whose type matches. If none matches,
                // the label is left unchanged.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    AccountType item = authCodeTypes.get(i);
                    if (item.type == authCodeType) {
                        checkButton.setText(authCodeTypes.get(i).name);
                        break;
                    }
                }

                if (authCodeType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");

                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    authCodeEdit.setText("");
                }
            }
            this.authCodeType = authCodeType;
        }
    }

    /**
     * 保存用户登陆日期时间
     */
    private void saveLoginTime() {//保存登录日期的方法
        // Stores local time to the second, ordered year, month, day, hour, minute, second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = formatter.format(new Date());
        Logger.info("\u5f53\u524d\u65f6\u95f4\uff1a" + now);
        app.spUtils.putString("login_time_qq", "" + now);
    }

    //市场选择使用
    private View.OnClickListener rlAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Attached only in initBrokerInfo, and only handles the broker row.
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade: // 交易登陆
                // Clearing the flag lets this attempt show the connection-error dialog again after
                // an earlier server choice.
                isErrorShowing = false;
                account = accountEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "\u8f93\u5165\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "\u8f93\u5165\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 检查校验码
                if (!checkAuthCode()) {
                    return;
                }

                // Without the phone-state permission, the request goes out with code 122 and login
                // continues in onRequestPermissionsResult, which connects whether or not it is
                // granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission \u5df2\u6388\u6743");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(addressList);
                }

                break;
            case R.id.layout_loginqq_on: // 自动登陆
                popupProgressTime = new LoginSeekBarPopup(this, 0);
                popupProgressTime.setAnimationStyle(R.style.PopupAnimation);
                if (popupProgressTime.isShowing()) {
                    popupProgressTime.dismiss();
                } else {
                    popupProgressTime.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupProgressTime.isShowing();
                    // The chosen minutes are saved in preferences and on the app object, so the
                    // next launch shows the same value.
                    popupProgressTime.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progress) {
                            progressTimeText.setText(progress + "\u5206\u949f");
                            app.spUtils.putString("ProgressTimeQQ_progress", progress);
                            app.ProgressTimeQQ = progress;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // handleBack sets a cancel result only for pages 2 and 9 before the page closes.
                handleBack();
                finish();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                // Request code 0 is exempt from the cancel-finishes rule; result 577 brings a
                // chosen account back into the field.
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "\u70b9\u51fb\u9009\u62e9\u8d26\u53f7\u7c7b\u578b" + accountTypes.size());
                // The selector opens only when there is a real choice, meaning at least two types.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1) return;
                showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
        }
    }

    private void loadTradeConfig() {
        // Entries are split on "|". For account types, fields 1, 2 and 3 become name, type and
        // extra. Auth types read type from field 3 and extra from field 2.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String subcontent = tradeCfg.getString("login", "\u8d26\u53f7\u7c7b\u578b", "");
        String titlecontent = tradeCfg.getString("login", "\u5b89\u5168\u65b9\u5f0f", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "\u8d26\u53f7\u7c7b\u578b:" + subcontent);
        Logger.debug(TAG, "\u5b89\u5168\u65b9\u5f0f:" + titlecontent);

        String[] subvalues = subcontent.split("\\|");
        // Both arrays are cleared so a reload after a broker change does not keep stale entries.
        accountTypes.clear();
        authCodeTypes.clear();

        if (subvalues.length > 0) {
            for (int i = 0; i < subvalues.length; i++) {
                AccountType accountType = new AccountType();
                accountType.name = QuoteUtils.getField(subvalues[i], 1, ',');
                accountType.type = QuoteUtils.getIntField(subvalues[i], 2, ',');
                accountType.extra = QuoteUtils.getIntField(subvalues[i], 3, ',');
                accountTypes.put(i, accountType);
            }
        }
        // Uses the saved account type, otherwise the first entry's type. Type 7 gets one label and
        // every other type gets the other.
        int accType = app.spUtils.getInt("account_type_qq", -1);
        if (accType == -1) {
            accType = accountTypes.get(0).type;
        }
        if (accType == 7) {
            accountTypeText.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
        } else {
            accountTypeText.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u8d26\u53f7)");
        }
        accountType = accType;


        String[] titlevalues = titlecontent.split("\\|");
        if (subvalues.length > 0) {
            for (int i = 0; i < titlevalues.length; i++) {
                AccountType accountType = new AccountType();
                accountType.name = QuoteUtils.getField(titlevalues[i], 1, ',');
                accountType.type = QuoteUtils.getIntField(titlevalues[i], 3, ',');
                accountType.extra = QuoteUtils.getIntField(titlevalues[i], 2, ',');
                authCodeTypes.put(i, accountType);
            }
        }
        // Runs after authCodeTypes is filled, so the auth-code controls reflect the new config.
        refreshAuthCodeView();
    }

    private void showAccountTypeDialog(SparseArray<AccountType> types) {
        // The preselected row is the last index whose type equals the current accountType, or 0 if
        // none does. Choosing a row saves its type under "account_type_qq" and updates the label.
        int defaultValue = 0;
        String[] items = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == accountType) {
                defaultValue = i;
            }
            items[i] = types.get(i).name;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(HuaAnLoginForQQActivity.this);
        multiChoiceDialog.setItems(items, defaultValue, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String key, int pos) {
                app.spUtils.putInt("account_type_qq", types.get(pos).type);
                accountType = types.get(pos).type;
                if (types.get(pos).type == 7) {
                    accountTypeText.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
                } else {
                    accountTypeText.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u8d26\u53f7)");
                }
            }
        });
        multiChoiceDialog.show();
    }


    private void showAuthCodeTypeDialog(SparseArray<AccountType> types) {
        // Same preselection rule as the account-type dialog. Choosing type 0 shows the captcha and
        // draws a new one; any other type hides it and clears the field.
        int defaultValue = 0;
        String[] items = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == authCodeType) {
                defaultValue = i;
            }
            items[i] = types.get(i).name;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
        multiChoiceDialog.setItems(items, defaultValue, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String key, int pos) {
                app.spUtils.putInt("auth_code_qq", types.get(pos).type);
                authCodeType = types.get(pos).type;

                if (types.get(pos).type == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    authCodeEdit.setText("");
                }

                checkButton.setText(key);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Candidate servers for connectTradeServer: either the full saved list or the one entry that
     * matches the saved selection.
     */
    private List<String> addressList;

    private void connectTradeServer(List<String> addr) {
        // The loading indicator stays up until a reply or a failure dismisses it. If
        // initQqTradeNet leaves no network object, the user gets a toast and nothing is sent.
        showLoading("\u767b\u5f55\u4e2d\uff0c\u8bf7\u7a0d\u4faf...");

        app.initQqTradeNet(addr);
        if (null == app.mTradeqqNet) {
            Toast.makeText(this, "\u65e0\u671f\u6743\u4ea4\u6613\u8fde\u63a5\u5730\u5740", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setHandler(this.handler);

        Logger.debug(TAG, "\u662f\u5426\u65ad\u5f00\u8fde\u63a5\uff1a" + app.mTradeqqNet.isConnected());
        // When not yet connected, connect() runs and login follows on reply 100 with arg1 0. An
        // existing connection goes straight to loginTrade.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 登陆
     */
    public void login(String accountNo, String pwd, int
            accType) {
        // Device-id resolution is asynchronous. On failure, DeviceUtils.getDeviceId() is used
        // instead, so a request is sent in both cases.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String onlyId) {
                sendLoginRequest(accountNo, pwd, accType, onlyId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(accountNo, pwd, accType, DeviceUtils.getDeviceId());
            }
        });
    }

    private void sendLoginRequest(String accountNo, String pwd, int accType, String onlyId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        // Resetting the handler sends the login reply back to this activity even if another screen
        // replaced it.
        app.mTradeqqNet.setHandler(this.handler);

        LoginRequest lr = new LoginRequest();
        lr.accountType = accType;// 账户类型
        lr.clientType = 6;
        lr.flag = 0;
        lr.account = accountNo;// 账户
        lr.password = pwd;// 密码
        lr.phone = app.spUtils.getString("phone");// 手机号
        lr.deviceId = onlyId;
        lr.macAddress = DeviceUtils.getIpAddress(this);
        lr.imei = app.IMEI;
        lr.imsi = app.IMSI;
        lr.version = "V5.2.0.217(20191223-1)";// 客户端版本信息
        lr.fundAccount = app.yybCode;// 营业部代码
        lr.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//操作系统信息
        //塞入认证码
        if (authCodeType == 4) {
            lr.authType = authCodeType;
            lr.authCode = authCodeEdit.getText().toString().trim();
        } else {
            lr.authType = authCodeType;
            lr.authCode = "";
        }

        lr.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(lr);
        // The serialized request is kept on the app object as qqLoginInfo.
        mobileApp.qqLoginInfo = new Gson().toJson(lr);
    }

    /**
     * 登录成功
     */
    private void onLoginSuccess() {
        // The heartbeat starts on a separate thread, so this method returns before it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradeqqNet.startHeartbeat();
                Log.d(TAG, "run: \u5f00\u59cb\u53d1\u9001\u5fc3\u8df3");
            }
        }).start();

        // Saves the account for the prefill in initLogic and records it in the history list.
        app.spUtils.putString("account_qq", account);

        saveAccountHistory();

        // Callers finish this page afterwards. Pages 2, 9, 12 and 15 only set a result code, and
        // the others open the next screen.
        if (fromWhichPage == 2) {
            setResult(RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 7) {
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromWhichPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 8) {
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromWhichPage == 6) {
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
            // Reuses the launching intent with a new target class, so all its extras go to the
            // next screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The cancel check comes first, so any cancelled child except the account manager (request
        // 0) closes this page, including the SMS screen and agreement signing.
        if (resultCode == Activity.RESULT_CANCELED && requestCode != 0) {
            finish();
        } else if (resultCode == 577) {
            String account = intent.getStringExtra("account_qq_zjzh");
            accountEdit.setText(account);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            goToTrade();
        }
    }

    private void handleBack() {
        // Other pages close without setting a result.
        if (fromWhichPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }

    private void saveAccountHistory() {
        // Scans slots 0..COUNTQQ, skips empty ones and removes the first slot whose name equals
        // the account. Then it adds a fresh entry. With COUNTQQ 2 and the account in slot 1, slot
        // 1 is removed, the entry goes to slot 3 and 3 is saved.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, cacheUtils, "QQ_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.load(gson, cacheUtils, "QQ_Account" + i).name, account)) {
                AccountStore.remove(cacheUtils, "QQ_Account" + i);
                break;
            }
        }
        addQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void addQqAccount() {
        // The counter is raised before saving, so each new entry gets a slot number never used
        // before. Its items hold the shareholder names.
        app.COUNTQQ = app.COUNTQQ + 1;
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = account;
        groupInfo.code = "";
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String code = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = code;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, cacheUtils, "QQ_Account" + app.COUNTQQ);
    }

    private void refreshAuthCode() {
        // Draws four random digits and shows them as the captcha image. In debug builds a type-0
        // captcha is filled in; otherwise the field is cleared, and other types keep their text in
        // debug.
        authCodeValue = authCodeGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptcha(authCodeValue));
        authCodeGenerator.createCaptcha(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    private boolean checkAuthCode() {
        // Returns true at once for non-captcha types and when authCodeSwitch is not 1. Otherwise
        // an empty field or a mismatch fails, and a mismatch also draws a new captcha.
        if (authCodeType != 0) return true;

        String authstr = authCodeEdit.getText().toString().trim();
        if (authCodeSwitch == 1) {
            if (authstr.length() < 1) {
                showMessage("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801!");
                return false;
            } else if (!authCodeValue.equals(authstr)) {
                showMessage("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Either way login goes ahead. A denial stores fixed marker strings instead of the
            // device identifiers.
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTradeServer(addressList);

                } else {

                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addressList);
                }
                break;
        }
    }

    public void initBrokerInfo() {
        // Runs only when the configured broker code is 0. A saved nonzero broker code is restored
        // through updateBrokers; otherwise the label asks for a choice.
        String qsdm = "" + iniConfig.getInt("login", "qsdm", -1);
        if (qsdm.equals("0")) {
            if (app.spUtils.getInt("brokers_code") != 0) {
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                updateBrokers(app.mBrokersInfo);
            } else {
                brokersNameText.setText("\u8bf7\u9009\u62e9\u5238\u5546");
            }
            findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row can be tapped only while no broker is set or the stock login is not
            // active.
            if (null == app.mBrokersInfo || !app.isGpLogin) {
                findViewById(R.id.rl_account).setOnClickListener(rlAccountClickListener);
            }
        }
    }

    /**
     * Runs on the main thread because it touches views. A null broker is ignored; otherwise the
     * choice is applied and saved for the next launch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean info = wrapperBean.getInfo();
        if (info == null) return;
        updateBrokers(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    private void updateBrokers(PairBean pairBean) {
        brokersNameText.setText(pairBean.name);

        app.mBrokersInfo = pairBean;

        // The icon is looked up by name from the broker code; an unknown code gives id 0 and falls
        // back to the default login icon.
        String imgName = "appicon_" + pairBean.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokersIcon.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);

        Set<String> addrList = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");

        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);

            // The loop runs once per "|" in the string, reading keys addr1, addr2 and so on, and
            // stops at the first missing key.
            int accCount = countSeparator(serverAddrList, "|");
            for (int i = 1; i <= accCount; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                } else {
                    // Keeps entries that contain the broker name and not the excluded text, and
                    // keeps only the part before the first "|".
                    if (addr.contains(pairBean.name) && (!addr.contains("\u80a1\u7968"))) {
                        Logger.debug(TAG, "serveraddr:" + addr);
                        addrList.add(addr.split("\\|")[0]);
                    }
                }
            }
        }

        // The bundled brokers.cfg is merged in the same way, so saved and bundled addresses both
        // count.
        IniFile iniServerFile = new IniFile();
        iniServerFile.parse(iniServerFile.readText(context, "brokers.cfg"));
        String localServerFileAddr = iniServerFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localServerFileAddr);
        int accCount = countSeparator(localServerFileAddr, "|");
        for (int i = 1; i <= accCount; i++) {
            String addr = QuoteUtils.getKeyValue(localServerFileAddr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            } else {
                if (addr.contains(pairBean.name) && (!addr.contains("\u80a1\u7968"))) {
                    Logger.debug(TAG, "localaddr:" + addr);
                    addrList.add(addr.split("\\|")[0]);
                }
            }
        }

        // The HashSet removes duplicates but has no fixed order, so the saved list order can vary.
        List<String> temp = new ArrayList<>();
        temp.addAll(addrList);
        for (String addr : temp) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(temp, "addr_trade_qq");
        addressList = filterList(temp, app.spUtils.getString("select_addr_trade_qq"));
        //刷新交易服务器连接信息
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }


    /**
     * One selectable option from the trade config, used for both account types and auth-code
     * types; type is the value sent and saved.
     */
    private class AccountType {
        public String name = "";
        public int type;
        public int extra;
    }


    /**
     * 统计分隔符在字符串中出现的次数
     */
    private int countSeparator(String sourceString, String separator) {
        int count = 0;
        // -2 marks the first pass so the search starts at index 0. For "a|b|c" it finds "|" at 1
        // and 3, then gets -1 and returns 2; an empty string returns 0.
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = sourceString.indexOf(separator, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * True from when the server-choice dialog opens until a server is confirmed or login is
     * tapped; while true, showErrorDialog does nothing.
     */
    private boolean isErrorShowing;
    private DialogUtils dialogUtils;

    private void showErrorDialog(String message) {
        if (isErrorShowing) {
            return;
        }
        try {
            // An error dialog already showing is closed and replaced, so only one is up at a time.
            if (dialogUtils != null) {
                if (dialogUtils.isShowing()) {
                    dialogUtils.cancel();
                    dialogUtils.dismiss();
                    dialogUtils = null;
                }
            }
            dialogUtils = new DialogUtils(HuaAnLoginForQQActivity.this, "\u63d0\u793a", message, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // Confirming opens the server list so the user can retry against another
                    // address.
                    showAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            // Any exception while building or showing the dialog is logged and swallowed.
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressDialog() {
        // Returns before the flag is set when no servers are saved. The entry equal to the current
        // connection address is marked and preselected, and each row shows field 2 of its
        // "|"-separated entry.
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        int defaultValue = 0;
        String addr = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) return;
        List<String> dataAdds = new ArrayList<>();
        for (int i = 0, cnt = addresses.size(); i < cnt; i++) {
            String address = addresses.get(i);
            String displayName = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, addr)) {
                displayName += " (\u5f53\u524d\u8fde\u63a5\u670d\u52a1\u5668)";
                defaultValue = i;
            }
            dataAdds.add(displayName);
        }
        isErrorShowing = true;
        SingleChoiceDialog multiChoiceDialog = new SingleChoiceDialog(HuaAnLoginForQQActivity.this);
        multiChoiceDialog.setTitle("\u9009\u62e9\u4ea4\u6613\u670d\u52a1\u5668");
        multiChoiceDialog.setItems(dataAdds, defaultValue, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String key, int pos) {
                List<String> list = new ArrayList<>();
                list.add(addresses.get(pos));
                Logger.debug("address==\u9009\u62e9==>" + list.get(0));
                // Connects to the chosen server alone and clears the flag so later failures can
                // show the error dialog.
                connectTradeServer(list);
                isErrorShowing = false;
            }
        });
        multiChoiceDialog.show();
    }

    private List<String> filterList(List<String> list, String key) {

        List<String> listNew = new ArrayList<>();

        // Returns a one-element list with the first entry containing key. With an empty key or no
        // match, the input list itself is returned. For ["A|x", "B|y"] and key "B", the result is
        // ["B|y"]. The list must not be null when key is non-empty.
        if (!TextUtils.isEmpty(key)) {
            for (String string : list) {
                if (string.contains(key)) {
                    listNew.add(string);
                    break;
                }
            }
        }
        if (listNew.size() == 0) {
            return list;
        } else {
            return listNew;
        }
    }
}
