/*
 * Runs the options trading login screen: it collects account, password and an optional captcha or
 * auth code, connects the trade network object held by the app, and sends a login request. Server
 * replies come back through processMessage, keyed by msg.what and, for 100, by msg.arg1. A success
 * can lead to a risk dialog, a forced password change or a three-step risk questionnaire
 * (questions, answers, paper) before the login is recorded and the screen routes onward by
 * fromWhichPage. Choosing a broker, either restored from preferences or received as an EventBus
 * event, rebuilds the server address list and reloads the account-type and auth-type options from
 * the trade config. Fields such as accountType, authCodeType, tradeAddrs, protocolIndex and
 * questionList carry state between these steps.
 */
package com.sellalia.ui.zhongtai.login;

import android.Manifest;
import android.app.Activity;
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
import android.view.View.OnClickListener;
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

/**
 * 期权交易登录
 */
public class ZhongTaiLoginForQQActivity extends BaseActivity implements OnClickListener {

    /**
     * One selectable option parsed from a '|'-separated config list. label comes from comma
     * position 1; for account types typeCode is position 2 and extraCode position 3, while
     * loadTradeConfig fills auth types with those two positions swapped.
     */
    private class AccountTypeEntry {
        public String label = "";
        public int typeCode;
        public int extraCode;
    }
    private static final String TAG = ZhongTaiLoginForQQActivity.class.getSimpleName();
    private TextView titleText;
    private TextView backText;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout onlineLayout;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private ImageView userIcon;
    private RelativeLayout authCodeLayout;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private TextView clearText;
    private Button checkButton;
    private LoginSeekBarPopup timePopup;
    private TextView minuteText;
    /**
     * Preference store that AccountStore uses for the saved account records under keys
     * "QQ_Account" plus a slot number; assigned in initView.
     */
    public SpUtils accountStore;
    private String account;
    private String password;
    /**
     * Read from the intent extra "from_which_page" in initView and -1 when absent; finishLoginFlow
     * and handleBackNavigation use it to pick the result code or the next screen.
     */
    private int fromWhichPage = -1;

    protected QlMobileApp qlApp;
    public Gson gson = new Gson();

    /**
     * Loaded lazily by loadTradeConfig and replaced by applyBrokerInfo after the app resets its
     * configuration file, so it always matches the current broker.
     */
    private IniFile tradeCfg = null;
    private DialogUtils errorDialog;
    /**
     * Set while the address picker is open so showErrorDialog shows nothing; cleared by
     * connectTrade and after an address is picked.
     */
    private boolean dialogBlocked;
    /**
     * Four-digit code drawn by refreshAuthCode; validateAuthCode compares the typed text against
     * it.
     */
    private String expectedAuthCode;
    /**
     * Read from section "LoginAuthCode", key "authcode" with default 0; only the value 1 shows the
     * captcha row and turns on the local captcha check.
     */
    private int authCodeMode = -1; // 验证码模式
    private int accountType; // 当前选中的账号类型
    /**
     * A value of 0 selects the locally drawn captcha; any other value switches the field to
     * numeric password entry. The bind-error retry in processMessage forces it to 1.
     */
    private int authCodeType; // 当前选中的认证码类型
    /**
     * Captured when the login request is built; overwritten with the new password in modfiyPwd so
     * the arg1 25 reply can store it as the auth code.
     */
    private String authValue;
    private List<String> tradeAddrs; // 当前使用的服务器地址
    /**
     * Taken in showRiskDialog as the first character of the second comma field of mutualUrl, then
     * passed to each questionnaire request and on to RiskCheckActivity.
     */
    private String protocolIndex; // 当前风险框内容协议指引类型
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private SparseArray<AccountTypeEntry> accountTypes = new SparseArray<>(); // 当前可用的账号类型
    private SparseArray<AccountTypeEntry> authCodeTypes = new SparseArray<>(); // 当前可用的认证类型
    /**
     * Cleared and refilled on every questions reply, receives answer labels on the answers reply
     * and is handed over whole when the paper reply arrives.
     */
    private List<ServerInfo> questionList = new ArrayList<ServerInfo>(); // 产品风险问题列表
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the app config disables screenshots on password pages, FLAG_SECURE keeps the window
        // out of screenshots and non-secure displays.
        super.onCreate(savedInstanceState);
        if(QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        // 短信验证切换判断
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {

            // With the SMS switch on and no phone stored yet, the SMS verification screen opens
            // with request code 1; onActivityResult finishes this screen if that result is
            // canceled.
            String phone = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(ZhongTaiLoginForQQActivity.this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        // The layout is set even when the verification screen was launched, so the later init
        // steps still find their views.
        setContentView(R.layout.ql_activity_login_qq);
        qlApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initLayout() {

    }

    @Override
    public void processMessage(Message msg) {
        // Dispatches server replies. For what 100, arg1 0 sends the login, 1 means login accepted,
        // 25 means password changed, and 36, 37 and 39 carry the questionnaire steps; 204 and 106
        // report connection problems and 102 a login failure.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {
                    // Fields are read again at this point so the request uses what is on screen
                    // when the reply arrives; authValue is kept for storing on success.
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    authValue = authCodeEdit.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) { // 提交成功
                    dismissLoading();

                    // 存储账户信息
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authValue;

                    // 记录账号(不记录密码)
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With the feature on and content present, the content is first shown with a
                    // plain OK button, and closing it opens showRiskDialog; without content
                    // showRiskDialog runs at once. With the feature off the risk step is skipped.
                    if (qlApp.qqSdxEnable) {
                        String sdxContent = qlApp.qqAccountInfo.basicInfo.sdxContent;
                        if (!TextUtils.isEmpty(sdxContent)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", sdxContent);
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
                        continueAfterRiskCheck();
                    }
                } else if (msg.arg1 == 25) { // 修改口令成功
                    // Completes the login the same way as the no-change branch of
                    // continueAfterRiskCheck, but first stores the new password as the auth code.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authValue;
                    app.isTradeLogin = true;
                    finishLoginFlow();
                    saveLoginTime();
                    finish();
                } else if (msg.arg1 == 36) { // 获取信息 -- 问题
                    // 获取试题
                    Logger.verbose(TAG, "handlerRecvMsg: " + "取试题信息成功");
                    // Each row index is passed to getTailInt before the fields are read. Row i
                    // becomes a question with sortOrder i+1 and a numbered title; for example the
                    // first row named X gets the title "1、X".
                    RecordTable2 hqzh = (RecordTable2) msg.obj;

                    questionList.clear();
                    int recordCount = hqzh.size();
                    for (int i = 0; i < recordCount; ++i) {
                        hqzh.getTailInt(i);

                        int quesCode;
                        String quesName;
                        quesCode = hqzh.getInt(682);
                        quesName = hqzh.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = quesCode;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + quesName;
                        questionList.add(info);
                    }
                    // 继续获取问题下的答案
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) { // 获取信息 -- 答案
                    Logger.verbose(TAG, "handlerRecvMsg: " + "取取答案信息成功");
                    RecordTable2 hqzh = (RecordTable2) msg.obj;

                    int i, nCount;
                    int quesCode;
                    String ansName;
                    nCount = hqzh.size();
                    for (i = 0; i < nCount; ++i) {
                        hqzh.getTailInt(i);
                        ansName = hqzh.getString(687);
                        quesCode = hqzh.getInt(682);

                        // Answers are attached to the question with the matching code; an answer
                        // whose code matches no question is dropped.
                        ServerInfo info = ServerInfo.findByCode(quesCode, questionList);
                        if (info != null) {
                            info.labels.add(ansName);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Logger.verbose(TAG, "handlerRecvMsg: " + "取试卷信息成功");
                    RecordTable2 hqzh = (RecordTable2) msg.obj;

                    String paperName;
                    // The paper title, protocolIndex, from_where 1 and the question list (an
                    // ArrayList, so Serializable) go to RiskCheckActivity; any exception here is
                    // only printed.
                    paperName = hqzh.getString(693);
                    Intent intent;

                    try {
                        intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperName);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 204:
                // If the network is up the failure is blamed on the server and the switch-server
                // dialog is offered; otherwise a network toast is shown. Both paths draw a new
                // captcha.
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                // arg1 1 offers the server switch dialog; otherwise a String payload is shown as a
                // toast.
                if(msg.arg1 == 1){
                    showErrorDialog("连接交易服务器失败!");
                }else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            case 102: // 登录失败
                // Only String payloads are handled, and nothing is shown when the inherited
                // isSubHandError flag is set. Any other payload just leads to a new captcha.
                if ((msg.obj instanceof String)) {
                    if (!isSubHandError) {
                        // 返回的错误信息类型为String， Object需要进行转型
                        String tempErrMsg = (String) msg.obj;
                        // For broker code 34 and the machine-binding message, the login is resent
                        // with authCodeType 1 while the loading view stays up; the return skips
                        // the captcha refresh.
                        if (iniConfig.getInt("login", "qsdm", 0) == 34 && tempErrMsg.contains("您的账户已做过机器绑定")) {
                            Logger.verbose("您的账户已做过机器绑定");
                            authCodeType = 1;
                            requestLogin(account, password, accountType);
                            return;
                        } else {
                            dismissLoading();
                            // A connection failure text opens the switch-server dialog instead of
                            // a message box, and also returns before the captcha refresh.
                            if (tempErrMsg.contains("连接交易服务器失败")) {
                                showErrorDialog("连接交易服务器失败!");
                                return;
                            }
                            if (errorDialog == null || !errorDialog.isShowing()) { // 服务器错误框显示时不再弹出信息框
                                showMessage((String) msg.obj);
                            }
                        }
                    }
                }
                refreshAuthCode(); // 刷新验证码
                break;
        }
    }

    /**
     * 登录成功后显示风险提示框
     */
    private void showRiskDialog() {
        // Empty content skips the dialog and continues. Otherwise the button labels come from
        // dialogButton and dialogMode decides what each button value does.
        final String dialogContent = qlApp.qqAccountInfo.basicInfo.sdxContent;// 风险提示信息内容
        if (!TextUtils.isEmpty(dialogContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", dialogContent);
            bundle.putString("dialog_button", qlApp.qqAccountInfo.basicInfo.dialogButton);
            // 需要判断按钮类型
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);

            final String mode = qlApp.qqAccountInfo.basicInfo.dialogMode;// 按钮类型
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // Mode empty or "0": value "0" only closes the dialog and every other value
                    // continues the login. The mode "1" and "2" checks below do not match in this
                    // case.
                    if (TextUtils.isEmpty(mode) || "0".equals(mode)) {
                        if ("0".equals(item.value)) {
                            return;
                        }
                        continueAfterRiskCheck();
                    }
                    // Mode "1": "0" closes, "1" or "2" continue, "3" or "4" show the risk notice
                    // without continuing.
                    if ("1".equals(mode)) {
                        if ("0".equals(item.value)) {
                            return;
                        }
                        if ("1".equals(item.value) || "2".equals(item.value)) {
                            continueAfterRiskCheck();
                        }
                        if ("3".equals(item.value) || "4".equals(item.value)) {// 查看风险须知
                            String mutualUrl = qlApp.qqAccountInfo.basicInfo.mutualUrl;// 风险须知内容
                            if (!TextUtils.isEmpty(mutualUrl)) {
                                // A value starting with http is opened in a browser; any other
                                // value is split on commas, the first character of its second
                                // field becomes protocolIndex, and the questionnaire chain starts.
                                // For "a,3x" protocolIndex is "3".
                                if (mutualUrl.toLowerCase().startsWith("http") || mutualUrl.toLowerCase().startsWith("https")) {
                                    Intent viewIntent = new Intent();
                                    viewIntent.setAction(Intent.ACTION_VIEW);
                                    viewIntent.setData(Uri.parse(mutualUrl));
                                    startActivity(viewIntent);
                                } else {
                                    String[] items = mutualUrl.split(",");
                                    protocolIndex = items[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex); // 启动界面展示相关内容
                                }
                            }
                        }
                    }
                    // Mode "2": when mutualFlag is "1" the pressed value is also reported with
                    // submitRiskChoice. "0" only reports, "1" or "2" report if needed and then
                    // continue, "3" or "4" show the notice as in mode "1".
                    String mutualFlag = qlApp.qqAccountInfo.basicInfo.mutualFlag;
                    if ("2".equals(mode)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(mutualFlag)) {
                                submitRiskChoice(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(mutualFlag)) {
                                submitRiskChoice(item.value);
                                continueAfterRiskCheck();
                            } else {
                                continueAfterRiskCheck();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {// 查看风险须知
                            String mutualUrl = qlApp.qqAccountInfo.basicInfo.mutualUrl;// 风险须知内容
                            if (!TextUtils.isEmpty(mutualUrl)) {
                                if (mutualUrl.toLowerCase().startsWith("http") || mutualUrl.toLowerCase().startsWith("https")) {
                                    Intent viewIntent = new Intent();
                                    viewIntent.setAction(Intent.ACTION_VIEW);
                                    viewIntent.setData(Uri.parse(mutualUrl));
                                    startActivity(viewIntent);
                                } else {
                                    String[] items = mutualUrl.split(",");
                                    protocolIndex = items[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex); // 启动界面展示相关内容
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            continueAfterRiskCheck();
        }
    }

    /**
     * 通过风险检查后继续后续操作
     */
    private void continueAfterRiskCheck() {
        // When a password change is required the login finishes only after the arg1 25 reply.
        // Otherwise the login is marked, records are saved and routing runs before this screen
        // finishes; finishLoginFlow may already have started the next screen.
        if ("1".equals(qlApp.qqAccountInfo.basicInfo.needModifyPwd)) {
            showChangePwdDialog();
        } else {
            qlApp.isTradeLogin = true;
            finishLoginFlow();
            saveLoginTime();
            finish();
        }
    }

    /**
     * 需要修改口令的时候弹出修改框
     */
    private void showChangePwdDialog() {
        // Confirming the custom view hands it to modfiyPwd, which reads the three fields from it.
        View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String selectedText, int selectedIdx) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * 校验修改框中的原密码、新密码和确认密码并提交修改
     *
     * @param dialogView 修改口令框的视图
     */
    public void modfiyPwd(View dialogView) {
        // Checks run in order (old, new, confirm not empty, then new equals confirm); the first
        // one that fails shows a toast and nothing is sent.
        EditText etPwd = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) dialogView.findViewById(R.id.et_confirmPwd);
        String pwd = etPwd.getText().toString().trim();
        if(TextUtils.isEmpty(pwd)){
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if(TextUtils.isEmpty(newPwd)){
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if(TextUtils.isEmpty(confirmPwd)){
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Stored before sending so the arg1 25 reply saves the new password as the auth code; kind
        // 4 is passed through as given.
        authValue = newPwd;
        sendModifyPwdRequest(pwd, newPwd, 4);
    }

    /**
     * 提交风险选择动作(风险同意通知)
     *
     * @param value 选择的按钮值
     */
    private void submitRiskChoice(String value) {
        // The handler is attached again so the reply reaches processMessage. AccountRequest fields
        // are reused: code holds the account id, name the trade password and market the pressed
        // button value.
        qlApp.mTradeqqNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = qlApp.qqAccountInfo.basicInfo.accountId;
        fs.name = qlApp.qqAccountInfo.basicInfo.tradePassword;
        fs.market = value;
        qlApp.mTradeqqNet.sendConfirmation(fs);
    }

    /**
     * 获取风险问卷问题
     *
     * @param value 协议指引类型
     */
    private void requestQuestions(String value) {
        // First questionnaire step; its reply arrives as arg1 36. value carries protocolIndex.
        qlApp.mTradeqqNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = qlApp.qqAccountInfo.basicInfo.accountId;
        fs.name = qlApp.qqAccountInfo.basicInfo.tradePassword;
        fs.value = value;

        qlApp.mTradeqqNet.queryQuestions(fs);
    }

    /**
     * 获取风险问卷问题答案
     *
     * @param value 协议指引类型
     */
    private void requestAnswers(String value) {
        // Second step; its reply arrives as arg1 37 and is merged into questionList.
        qlApp.mTradeqqNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = qlApp.qqAccountInfo.basicInfo.accountId;
        fs.name = qlApp.qqAccountInfo.basicInfo.tradePassword;
        fs.value = value;

        qlApp.mTradeqqNet.queryAnswers(fs);
    }

    /**
     * 获取风险问卷试卷
     *
     * @param value 协议指引类型
     */
    private void requestPaper(String value) {
        // Last step; its reply arrives as arg1 39 and opens RiskCheckActivity.
        qlApp.mTradeqqNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = qlApp.qqAccountInfo.basicInfo.accountId;
        fs.name = qlApp.qqAccountInfo.basicInfo.tradePassword;
        fs.value = value;

        qlApp.mTradeqqNet.queryPaper(fs);
    }

    /**
     * 修改口令
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int kindPin) {

        // The request carries the account id and the stored trade password along with the old and
        // new values and the kind code; a success arrives as arg1 25.
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = kindPin;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    protected void initView() {
        // Binds views and reads the launch page and captcha mode; initLogic relies on these views.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleText = findViewById(R.id.tv_title);
        backText = findViewById(R.id.tv_back);
        brokerNameText = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeText = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        onlineLayout = findViewById(R.id.layout_loginqq_on);
        minuteText = findViewById(R.id.tv_loginqq_minute);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearText = findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(this);

        // Number of saved account slots, used by saveQqAccount as the highest slot index to scan.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");// 记录存储的个数
        checkButton = findViewById(R.id.bt_check);

        // The watcher shows the clear button only while the account field has text.
        accountEdit.addTextChangedListener(this.accountTextWatcher);
    }

    @Override
    protected void initLogic() {
        // 读取登录相关信息
        initBrokerInfo();

        // initBrokerInfo may already have run loadTradeConfig through applyBrokerInfo; this second
        // call rebuilds the options from the current tradeCfg. At the end of this method
        // tradeAddrs is set from the stored list, filtered by the saved address choice.
        loadTradeConfig();
        titleText.setText(R.string.ql_option_trade_login);
        // 如果不为空 保存账号
        String account = getIntent().getStringExtra("account_qq_zjzh");
        // Prefill order: the intent extra, then the last account stored as "account_qq"; launch
        // page 3 starts with an empty field instead.
        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage != 3) {
                account = app.spUtils.getString("account_qq");
            } else {
                account = "";
            }
        }
        accountEdit.setText(account);
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());

        // A saved auto-offline value wins and also updates the app-wide value; otherwise the app
        // default is shown.
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteText.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // The captcha row appears only in mode 1, and a first code is drawn right away.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // 查看是否存在自选服务器地址
        tradeAddrs = filterAddrList(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * 更新认证方式显示
     */
    private void updateAuthCodeView() {
        // With no auth options nothing changes and authCodeType keeps its value. The saved choice
        // "auth_code_qq" is used, or the first option's typeCode when nothing is saved.
        if (authCodeTypes.size() > 0) {
            int savedAuthCode = app.spUtils.getInt("auth_code_qq", -1);
            if (savedAuthCode == -1) {
                savedAuthCode = authCodeTypes.get(0).typeCode;
            }
            // With a single option the display follows option 0. Type 0 shows the captcha image
            // and hides the switch button; any other type shows a numeric password field and the
            // option's label on the button, which opens no dialog because onClick needs more than
            // one option.
            if (authCodeTypes.size() == 1) {

                // 这里使用第一个选项，不允许选择
                if (authCodeTypes.get(0).typeCode == 0) {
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
                    checkButton.setText(authCodeTypes.get(0).label);
                }

            } else { // 遍历后才允许选择
                // With several options the button shows the label of the saved type; if no option
                // matches, the button text is left as it was.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    AccountTypeEntry entry = authCodeTypes.get(i);
                    if (entry.typeCode == savedAuthCode) {
                        checkButton.setText(entry.label);
                        break;
                    }
                }
                if (savedAuthCode == 0) {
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
            authCodeType = savedAuthCode;
        }
    }

    @Override
    protected void initListeners() {
        // The account-type icon gets this listener again in initBrokerInfo; setting it twice keeps
        // one listener.
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        onlineLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    /**
     * 登录时间存储
     */
    private void saveLoginTime() {
        // Stores the current local time, for example as 2024-01-31 09:05:00, under
        // "login_time_qq".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currentTime = new Date();
        String time = sdf.format(currentTime);
        Logger.verbose("当前时间：" + time);
        app.spUtils.putString("login_time_qq", "" + time);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:// 登录
                // Checks run in order: network, non-empty account, non-empty password, captcha.
                // The first failure stops the login with a message.
                account = accountEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();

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
                if (!validateAuthCode()) {
                    return;
                }

                //Android 6.0 判断是否有读取手机状态的权限
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    //Android6.0以前或者已经有读取手机状态的权限,则直接连接交易
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    //获取手机信息
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(tradeAddrs);// 连接交易
                }
                break;

            case R.id.layout_loginqq_on://自动掉线
                // A new popup is built on each click before isShowing is checked. The chosen
                // minutes are saved as "ProgressTimeQQ_progress", which initLogic restores on the
                // next launch.
                timePopup = new LoginSeekBarPopup(ZhongTaiLoginForQQActivity.this, 0);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(onlineLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String data) {
                            minuteText.setText(data + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", data);
                            app.ProgressTimeQQ = data;
                        }
                    });
                }
                break;

            case R.id.tv_back:
                // Sets the result for launch pages 2 and 9 before closing.
                handleBackNavigation();
                finish();
                break;

            case R.id.iv_user: // 账号管理
                // Account management opens with request code 0; it returns result code 577 with
                // "account_qq_zjzh", which onActivityResult puts in the account field.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:// 点击登录的验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType: // 选择账号类型
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // The chooser opens only when there is more than one option; with one option the
                // click does nothing.
                if (accountTypes.size() > 1)
                    showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() > 1)
                    showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear: // 清理账号输入框
                accountEdit.setText("");
                break;
        }
    }

    /**
     * 加载交易相关数据
     */
    private void loadTradeConfig() {
        // Both option lists come from the "login" section of the trade config as '|'-separated
        // entries of comma fields. For an entry whose positions 1, 2 and 3 hold L, 7 and 2, an
        // account option gets label L, typeCode 7 and extraCode 2, while the same text as an auth
        // option gets typeCode 2 and extraCode 7.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypesCfg = tradeCfg.getString("login", "账号类型", "");
        String authCodesCfg = tradeCfg.getString("login", "安全方式", "");

        app.fileVersion = tradeCfg.getString("base", "ver", ""); // 交易文件版本
        Logger.debug(TAG, "账号类型:" + accountTypesCfg);
        Logger.debug(TAG, "安全方式:" + authCodesCfg);
        // 创建账号类型配置
        String[] accountTypeLabels = accountTypesCfg.split("\\|");
        // Both lists are cleared so a broker change replaces the options; keys run 0..n-1, so
        // get(i) works like a list index.
        authCodeTypes.clear();
        accountTypes.clear();
        // String.split on an empty config still returns one empty entry, so this test is always
        // true and index 0 always exists.
        if (accountTypeLabels.length > 0) {
            for (int i = 0; i < accountTypeLabels.length; i++) {
                AccountTypeEntry entry = new AccountTypeEntry();
                entry.label = QuoteUtils.getField(accountTypeLabels[i], 1, ',');
                entry.typeCode = QuoteUtils.getIntField(accountTypeLabels[i], 2, ',');
                entry.extraCode = QuoteUtils.getIntField(accountTypeLabels[i], 3, ',');
                accountTypes.put(i, entry);
            }
        }

        // 更新显示账号类型

        int currentAccountType = app.spUtils.getInt("account_type_qq",-1);
        if(currentAccountType==-1){
            currentAccountType = accountTypes.get(0).typeCode;
        }

        if (currentAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = currentAccountType;


        // 创建安全方式配置
        String[] authCodeLabels = authCodesCfg.split("\\|");
        // The loop runs over authCodeLabels; the guard uses accountTypeLabels, whose length is
        // always at least one.
        if (accountTypeLabels.length > 0) {
            for (int i = 0; i < authCodeLabels.length; i++) {
                AccountTypeEntry entry = new AccountTypeEntry();
                entry.label = QuoteUtils.getField(authCodeLabels[i], 1, ',');
                entry.typeCode = QuoteUtils.getIntField(authCodeLabels[i], 3, ',');
                entry.extraCode = QuoteUtils.getIntField(authCodeLabels[i], 2, ',');
                authCodeTypes.put(i, entry);
            }
        }

        // Redraws the auth controls from the rebuilt auth options and resets authCodeType.
        updateAuthCodeView();
    }

    /**
     * 显示账号类型弹窗
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeEntry> entries) {

        // Preselects the option whose typeCode equals accountType; if several match the last wins,
        // and with no match index 0 is used. The choice is saved as "account_type_qq" and sets the
        // same label rule as loadTradeConfig.
        String[] items = new String[entries.size()];
        int defaultIndex = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).typeCode == accountType) {
                defaultIndex = i;
            }
            items[i] = entries.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, defaultIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String selectedText, int selectedIdx) {
                app.spUtils.putInt("account_type_qq", entries.get(selectedIdx).typeCode);
                accountType = entries.get(selectedIdx).typeCode;
                if (entries.get(selectedIdx).typeCode == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 显示认证类型
     *
     * @param entries 可选的认证类型
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeEntry> entries) {

        // Preselection works as in showAccountTypeDialog but against authCodeType. Choosing 0
        // shows the captcha image and draws a new code; any other choice switches to numeric
        // password entry and clears the field.
        String[] items = new String[entries.size()];
        int defaultIndex = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).typeCode == authCodeType) {
                defaultIndex = i;
            }
            items[i] = entries.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(items, defaultIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String selectedText, int selectedIdx) {
                app.spUtils.putInt("auth_code_qq", entries.get(selectedIdx).typeCode);
                authCodeType = entries.get(selectedIdx).typeCode;
                if (entries.get(selectedIdx).typeCode == 0) {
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
                checkButton.setText(selectedText);
            }
        });
        dialog.show();
    }

    /**
     * 连接交易服务器 获取相关信息
     */
    private void connectTrade(List<String> tradeAddrs) {
        // Reopens the error dialog path, shows the loading view and rebuilds the trade network
        // object from the given addresses; a null result means no address, so the loading view is
        // removed.
        dialogBlocked = false;
        showLoading("登录中，请稍侯...");

        //初始化与服务器的信息
        app.initQqTradeNet(tradeAddrs);
        if (null == app.mTradeqqNet) {
            Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setHandler(handler);

        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // A disconnected link is opened with connect() and the next step comes back through
        // processMessage; an existing link goes straight to loginTrade.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 发送登录请求
     *
     * @param account  账号
     * @param password 密码
     * @param accType  账号类型
     */
    public void requestLogin(final String account, final String password, final int accType) {
        //ANDROID_ID获取
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(final String deviceId) {
                sendLoginPacket(account, password, accType, deviceId);
            }

            @Override
            public void onFailure() {
                final String token = DeviceUtils.getDeviceId();
                sendLoginPacket(account, password, accType, token);
            }
        });
    }
    
    private void sendLoginPacket(String account, String password, int accType, String token){
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        // The handler is attached before sending so the login reply reaches processMessage.
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginInfo = new LoginRequest();
        loginInfo.accountType = accType; // 设置登陆的类型
        loginInfo.clientType = 6; // 登录模式
        loginInfo.flag = 0;
        loginInfo.account = account;
        loginInfo.phone = app.spUtils.getString("phone");
        loginInfo.password = password;
        loginInfo.deviceId = token;
        loginInfo.macAddress = DeviceUtils.getDeviceId(this);
        loginInfo.imei = app.IMEI;
        loginInfo.imsi = app.IMSI;
        loginInfo.version = "V5.2.0.217(20191223-1)";
        loginInfo.fundAccount = app.yybCode;
        // Sent as model and release joined by a comma, for example "M,10".
        loginInfo.deviceModel= Build.MODEL + "," + Build.VERSION.RELEASE;
        // The entered code is sent only for auth type 4; every other type sends an empty code, so
        // type 0 is checked only locally by validateAuthCode.
        if (authCodeType == 4) {
            loginInfo.authType = authCodeType;
            loginInfo.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginInfo.authType = authCodeType;
            loginInfo.authCode = "";
        }
        loginInfo.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(loginInfo);
        // The request is serialized with Gson after sending and kept on the app object.
        app.qqLoginInfo = new Gson().toJson(loginInfo);
    }


    private void finishLoginFlow() {
        // Stores the last account and the account history, then starts the heartbeat on a new
        // thread.
        app.spUtils.putString("account_qq", account);
        saveQqAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                qlApp.mTradeqqNet.startHeartbeat();
            }
        }).start();

        // Routing by launch page: 2 and 9 return RESULT_OK, 12 returns 986, 15 returns 985, 3
        // finishes, and 5, 6, 7, 8 and 13 open their screens. 19 and 10 forward the launching
        // intent with its extras to the new target. Any other value, including -1, only finishes.
        if (fromWhichPage == 2) { // 账户信息跳转
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 3) { // 信息查询跳转
            finish();
        } else if (fromWhichPage == 7) { // 历史委托查询
            Intent intent = new Intent(this, QueryHistoryOrderActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 5) { // 证券锁定解锁
            Intent intent = new Intent(this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 8) { // 行权处理
            Intent intent = new Intent(this, ExerciseActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 6) { // 资金帐户转帐
            Intent intent = new Intent(this, BankTransferActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 12) {
            setResult(986);
        } else if (fromWhichPage == 13) { // 点选交易进入交易主界面
            Intent giftIntent = new Intent(this, TradeActivity.class);
            giftIntent.putExtra("trade_index", 0);
            startActivity(giftIntent);
        } else if (fromWhichPage == 15) {
            setResult(985);
        } else if (fromWhichPage == 19) {//登录成功跳转到策略页面
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 10) {//登录成功跳转到涨跌幅排行页面
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        }
    }

    private void handleBackNavigation() {
        // Only launch pages 2 and 9 get an explicit RESULT_CANCELED; every other page keeps the
        // default result.
        if (fromWhichPage == 2) { // 账户信息
            setResult(Activity.RESULT_CANCELED);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    private void saveQqAccount() {
        // Scans slots 0..COUNTQQ inclusive and removes the first record whose name equals the
        // account, then appends a new record and saves the new count. For example with COUNTQQ 3
        // and the account in slot 2, slot 2 is removed, the record goes to slot 4 and the count
        // becomes 4. Emptied slots remain, hence the null check.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            GroupInfo gp = AccountStore.load(gson, accountStore, "QQ_Account" + i);
            // 若已存在相同账户，则先删掉
            if (gp != null && TextUtils.equals(gp.name, account)) {
                AccountStore.remove(accountStore, "QQ_Account" + i);
                break;
            }
        }
        addQqAccountRecord();
        // 账户的个数
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 添加QQ账户登录记录
     */
    private void addQqAccountRecord() {
        // The count is raised first, so the record goes into the next slot. It stores the account
        // name, an empty code and one item per shareholder name from the current account info.
        app.COUNTQQ = app.COUNTQQ + 1;
        GroupInfo groupInfo = new GroupInfo();
        String sccount = account;
        String password = this.password;
        groupInfo.name = sccount;
        groupInfo.code = "";

        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String shareholderName = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = shareholderName;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the SMS verification from initData; canceling it closes this screen. Result
        // 577 from any request fills in the returned account and moves the cursor to its end.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    private void refreshAuthCode() {
        // Draws a new four-digit code as the image background.
        expectedAuthCode = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(expectedAuthCode));
        captchaGenerator.createCaptcha(expectedAuthCode).getBitmap().recycle();

        // Debug builds prefill the code when the captcha type is active; other builds clear the
        // field. In debug with another auth type the field is left as it is.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0)
                authCodeEdit.setText(expectedAuthCode);
        } else {
            authCodeEdit.setText("");
        }
    }

    private boolean validateAuthCode() {
        // Passes without checks when another auth type is chosen or the captcha row is off.
        // Otherwise the text must be non-empty and equal the drawn code; for example with 4821
        // drawn and 4812 typed a message appears and a new code is drawn.
        if (authCodeType != 0) {
            return true;
        }
        String actualAuthCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (actualAuthCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!expectedAuthCode.equals(actualAuthCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }


    //Android6.0申请权限的回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 122 comes from the login click. grantResults can be empty when the prompt is
        // dismissed; denied or empty results send placeholder strings instead of IMEI and IMSI,
        // and the login connects either way.
        switch (requestCode) {
            case 122:
                //如果用户取消，grantResults可能为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //获取手机信息
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(tradeAddrs);// 连接交易
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddrs);// 连接交易
                }
                break;
        }
    }

    public void initBrokerInfo() {
        // Runs only when broker code qsdm is exactly 0; the default -1 skips it. A saved non-zero
        // broker code is rebuilt and applied, which reloads addresses and config; otherwise a
        // prompt to pick a broker is shown.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        int loginCode = app.spUtils.getInt("brokers_code");
        if(loginCode!=0){
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        }else{
            brokerNameText.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // 未选券商或非模拟登录时允许选择券商
        if (app.mBrokersInfo == null || app.isGpLogin != true) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Opens the broker list; the choice comes back as a WrapperBean event handled by onEvent.
     */
    private OnClickListener brokerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account: // 选择券商
                    Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * 选择券商之后返回，返回时候获取了券商信息
     *
     * @param event 券商选择事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final WrapperBean event) {
        // Runs on the main thread; an event without info is ignored. The applied broker is saved
        // so initBrokerInfo restores it on the next launch.
        PairBean info = event.getInfo();
        if (info == null)
            return;
        // 更新券商信息
        applyBrokerInfo(info);
        // 保存这一次数据
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    private void applyBrokerInfo(final PairBean info) {
        // The icon resource is "appicon_" plus the broker code in mipmap, for example code 12
        // gives appicon_12; an id of 0, meaning no such resource, falls back to login_icon.
        brokerNameText.setText(info.name);
        // 更新全局变量中的券商信息
        app.mBrokersInfo = info;
        //根据券商代码获取图片
        String strImgName = "appicon_"+info.code;
        int imgId = getResources().getIdentifier(strImgName,"mipmap",context.getPackageName());
        Logger.debug(TAG,"imgId:"+imgId);
        brokerIcon.setImageResource(imgId==0?R.mipmap.login_icon:imgId);
        // 根据券商名查找服务器地址
        IniFile iniFile;
        // Addresses come from two sources, the stored "addr_list" and the bundled brokers.cfg; the
        // HashSet drops duplicates across both, so the final order is not the order read.
        Set<String> addrSet = new HashSet<>();
        String addrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            Logger.debug(TAG, "serverAddrList=" + addrList);
            // The number of '|' characters bounds the key numbers tried, addr1..addrN, read with
            // '=' and ',' as separators; the scan stops at the first empty value. An entry is kept
            // when it contains the broker name and not 股票, and only its part before the first '|'
            // is stored.
            int itemCount = countOccurrences(addrList,"|");
            for (int i = 1; i <= itemCount; i++) {
                String strAddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(strAddr))
                    break;
                if(strAddr.contains(info.name)&&!strAddr.contains("股票")){
                    Logger.debug(TAG,"serveraddr:"+strAddr);
                    addrSet.add(strAddr.split("\\|")[0]);
                }
            }
        }
        iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context,"brokers.cfg"));
        String localAddrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG,"addrList="+localAddrList);
        int itemCount = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= itemCount; i++) {
            String strAddr = QuoteUtils.getKeyValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(strAddr))
                break;
            if(strAddr.contains(info.name)&&!strAddr.contains("股票")){
                Logger.debug(TAG,"localaddr:"+strAddr);
                addrSet.add(strAddr.split("\\|")[0]);
            }
        }
        List<String> resultList = new ArrayList<String>();
        resultList.addAll(addrSet);
        for (String address : resultList ) {
            Logger.debug(TAG,"Final addr--->"+address);
        }
        // 专门备份提前获取的地址信息
        app.spUtils.putList(resultList, "addr_trade_qq");
        tradeAddrs = filterAddrList(resultList, app.spUtils.getString("select_addr_trade_qq"));
        // The config is reset and reloaded so loadTradeConfig builds the options for the new
        // broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig(); // 根据选择的券商改变对应的配置文件
    }

    /**
     * Counts matches of targetStr. -2 marks the first pass so the search starts at 0, and each
     * later search starts one past the last match. For example "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String originalStr, String targetStr) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2)
                index = -1;
            int fromIndex = index + 1;
            index = originalStr.indexOf(targetStr, fromIndex);
            if (index != -1)
                count++;
        }
        return count;
    }

    //交易服务器切换
    private void showErrorDialog(String message) {
        // Shows nothing while the address picker is open. A dialog already showing is closed and
        // replaced; OK opens the address picker. Any exception while building or showing is only
        // logged.
        if (dialogBlocked) {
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
            errorDialog = null;
            errorDialog = new DialogUtils(this, "提示", message, null, true);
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
            Logger.verbose(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 弹出地址列表，允许用户重新选择
     */
    private void showAddressPicker() {

        // Uses the stored address list; a null or empty list shows nothing. Each label is field 2
        // of the '|'-split entry, and the address currently connected is marked and preselected.
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String address = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> labels = new ArrayList<>();
        int j = 0;
        int idx = 0;
        for (String item : addresses) {
            String addrLabel = QuoteUtils.getField(item, 2, '|');

            if (TextUtils.equals(item, address)) {
                addrLabel += " (当前连接服务器)";
                idx = j;
            }
            labels.add(addrLabel);
            j++;
        }
        // The block stays on until an address is picked or connectTrade runs, so connection errors
        // raised meanwhile do not stack a dialog over the picker.
        dialogBlocked = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");

        dialog.setItems(labels,idx,new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String data, int selIndex) {
                // Connects using only the picked address.
                List<String> address = new ArrayList<>();
                address.add(addresses.get(selIndex));
                Logger.debug("address=="+"选择"+"==>" + address.get(0));
                connectTrade(address);
                dialogBlocked = false;
            }
        });

        dialog.show();
    }

    /**
     * 从地址列表中选出包含目标的地址，没有则返回原列表
     */
    private List<String> filterAddrList(List<String> addrList, String target) {

        // Returns a one-element list holding the first address that contains target. With an empty
        // target or no match the input list itself is returned. For example ["h1|A","h2|B"] with
        // target "h2" gives ["h2|B"].
        List<String> yellowList = new ArrayList<>();
        if (!TextUtils.isEmpty(target)) {
            for (String addr : addrList) {
                if (addr.contains(target)) {
                    yellowList.add(addr);
                    break;
                }
            }
        }
        if (yellowList.size() == 0) {
            return addrList;
        }
        return yellowList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets the same results as the back text and finishes; the key is still
        // passed to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            handleBackNavigation();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    TextWatcher accountTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account field is not empty.
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };
}
