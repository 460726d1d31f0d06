/*
 * Runs the stock-trading login screen: it builds the account-type, security-mode and branch
 * choices from the broker's trade config, checks the form, connects to a trade server and sends a
 * login request with device identifiers. Replies from the trading connection come back through
 * processMessage, keyed by message.what and arg1. A successful login can go through a notice
 * dialog, a risk dialog with an optional questionnaire, and a forced password change. Only then
 * does onLoginSuccess save the account history, start the heartbeat and route by the
 * from_which_page extra. Broker selection rebuilds the server address list and reloads the config.
 * Fields such as account, password, authType and paperIndex hold state across these asynchronous
 * steps.
 */
package com.sellalia.ui.caifu.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.view.WindowManager;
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
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CaiFuLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Preference store passed to AccountStore when the login history is read and written under the
     * "GP_Account" + index keys.
     */
    public SpUtils accountStore;
    LoginSeekBarPopup progressPopup;
    protected IniFile tradeIni;
    private TextView titleView;
    private TextView backView;
    private EditText accountEdit, passwordEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private LinearLayout onlineLayout;
    private TextView minuteText;
    private Spinner yybSpinner;
    private YybAdapter yybAdapterInstance = null;
    private TextView yybText;
    private RelativeLayout yybLayout;
    private ImageView yybIcon, userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    private Button checkButton;
    private TextView clearView;
    private ProgressDialog progressDialog = null;
    /**
     * Caller code from the from_which_page extra, or -1 when absent. It decides where
     * onLoginSuccess goes (2, 3, 5, 9, 10, 14, 18) and whether the account field is prefilled.
     */
    private int fromPage = -1;
    private static final String TAG = "CaiFuLoginForGPActivity";
    public Gson gson = new Gson();

    //营业部代码对应
    private int yybEnabled = -1;
    /**
     * Selected branch entry in "name,id" form, and below it the spinner position that
     * persistYybCode saves.
     */
    private String yybCurrent = "";
    private int yybIndex = -1;
    /**
     * Static "name,id" branch entries filled by loadYybOptions and read by YybAdapter and the
     * spinner listener. Being static, the last built list is shared by every instance of this
     * screen.
     */
    private static String[] yybOptions = null;

    //验证码对应
    private int authCodeMode = -1;
    /**
     * The four digits drawn on the current captcha image; checkAuthCode compares the typed code
     * with it.
     */
    private String authCodeText;

    /**
     * Makes both the random digits and the drawable for the captcha image.
     */
    private CaptchaGenerator captchaGen = new CaptchaGenerator();

    private IniFile tradeCfg = null;
    /**
     * Account type id chosen from the trade config or the stored preference, sent as
     * LoginRequest.accountType.
     */
    private int accountType;
    /**
     * Security mode id. 0 means an image captcha checked locally, and only 4 sends the typed code
     * to the server. The machine-binding reply switches it to 1.
     */
    private int authType;
    /**
     * Account-type and security-mode entries, keyed 0..n-1 in config order so that index i matches
     * picker position i.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<AccountTypeItem>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<AccountTypeItem>();
    /**
     * Captured when login is pressed, or when the connect step reports back, and reused by the
     * async callbacks that finish the login.
     */
    private String account, password, authCode;

    /**
     * One entry parsed from a '|'-separated config list. The same holder serves account types and
     * security modes, but the two lists fill typeId and authType from different comma fields.
     */
    private class AccountTypeItem {
        public int typeId;
        public int authType;
        public String label = "";
    }
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open, so that connection errors do not stack a second error
     * dialog on top of it.
     */
    private boolean addressDialogShowing;
    private QlMobileApp appInstance;
    /**
     * Questionnaire index taken from the mutual URL and passed to each of the three question,
     * answer and paper requests in turn.
     */
    private String paperIndex;
    /**
     * Questions gathered by the question reply and filled with four answers each by the answer
     * reply, then handed to RiskCheckActivity.
     */
    private List<ServerInfo> questionList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 防录屏
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings while the
            // password page is shown, when the app config turns that on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle data) {
        // When SMS verification is switched on and no phone number is stored, opens
        // AuthCodeActivity with request code 1. A cancelled result from it closes this screen in
        // onActivityResult.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent activity = new Intent(this, AuthCodeActivity.class);
                activity.putExtra("from_which_page", 10);
                startActivityForResult(activity, 1);
            }
        }
        // The layout is set here, so every later findViewById call depends on this step having
        // run.
        setContentView(R.layout.ql_activity_login_gp);

        appInstance = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message message) {
        // Dispatches replies from the trading connection. Most failure branches end by drawing a
        // new captcha, so a used or stale code is never reused.
        switch (message.what) {
            // Connection or registration failure. arg1 == 1 opens the error dialog whose OK button
            // offers the server picker; otherwise any String in obj is only shown as a toast.
            case 107: {
                app.isGpLogin = false;
                dismissLoading();
                if (message.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (message.obj instanceof String) {
                        String regMsg = (String) message.obj;
                        showToast(regMsg);
                    }
                }
                refreshCaptcha();
                break;
            }
            // Server error text. Nothing is shown when isSubHandError is set, but the captcha is
            // still refreshed at the end of the case.
            case 102: {
                if (message.obj instanceof String) {
                    String errMsg = (String) message.obj;
                    if (!isSubHandError) {
                        // For broker code 34 only, a machine-binding message is not an error: the
                        // login is re-sent with security mode 1, and the early return skips the
                        // captcha refresh.
                        if (iniConfig.getInt("login", "qsdm", 0) == 34 && errMsg.contains("您的账户已做过机器绑定")) {
                            Logger.info("您的账户已做过机器绑定");
                            authType = 1;
                            loginWithDevice(account, password, accountType);
                            return;
                        } else {
                            dismissLoading();
                            if (errMsg.contains("连接交易服务器失败")) {
                                showErrorDialog("连接交易服务器失败!");
                                return;
                            } else {
                                // Skips the message when the connection error dialog is already on
                                // screen, so two dialogs do not overlap.
                                if (errorDialog == null || !errorDialog.isShowing()) {
                                    showMessage((String) message.obj);
                                }
                            }
                        }
                    }
                }
                refreshCaptcha();
                break;
            }
            // Success replies; arg1 picks the step that completed.
            case 100: {
                switch (message.arg1) {
                    // Reads the form again and sends the login request through the device-id
                    // lookup. The captcha field is read here as well because it is stored into the
                    // account info on success.
                    case 0: {
                        account = accountEdit.getText().toString().trim();
                        password = passwordEdit.getText().toString().trim();
                        authCode = authCodeEdit.getText().toString().trim();
                        loginWithDevice(account, password, accountType);
                        break;
                    }
                    // Login accepted: the values just used are copied into the shared account info
                    // before any dialog, because the risk and password steps read tradePassword
                    // and accountId from it.
                    case 1: {
                        dismissLoading();//登录返回隐藏加载框
                        app.gpAccountInfo.basicInfo.authType = authType;
                        app.gpAccountInfo.basicInfo.accountType = accountType;
                        app.gpAccountInfo.basicInfo.tradePassword = password;
                        app.gpAccountInfo.basicInfo.authCode = authCode;
                        // Clears the per-account value stored under "ACCOUNT" + account.
                        app.spUtils.putString("ACCOUNT" + account, "");
                        String loginNotice = appInstance.gpAccountInfo.basicInfo.notice;
                        // A non-empty login notice is shown first, and the risk dialog only opens
                        // after it is confirmed; with no notice the risk step starts at once.
                        if (!TextUtils.isEmpty(loginNotice)) {
                            Bundle noticeBundle = new Bundle();
                            noticeBundle.putString("dialog_content", loginNotice);
                            noticeBundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog noticeDialog = SDXFragmentDialog.newInstance(noticeBundle);
                            noticeDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem btn) {
                                    noticeDialog.dismiss();

                                    showRiskInfoDialog();//提示框
                                }
                            });
                            noticeDialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                        break;
                    }
                    // Password change accepted. authCode already holds the new value from
                    // modfiyPwd, so it is written into the account info before the success path
                    // runs.
                    case 25: {
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        app.gpAccountInfo.basicInfo.authCode = authCode;
                        app.isGpLogin = true;
                        onLoginSuccess();

                        saveLoginTime();//保存登录时间

                        persistYybCode();

                        finish();//finish当前页面

                        break;
                    }
                    // Question list reply: each row becomes a ServerInfo whose title is
                    // "code、name" (for example 3 and "Age" give "3、Age"), then the answers are
                    // requested.
                    case 36: {
                        Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                        RecordTable2 recordTable = (RecordTable2) message.obj;
                        questionList.clear();
                        int recordCount = recordTable.size();
                        for (int i = 0; i < recordCount; i++) {
                            // The field reads that follow take no row index, so each row's values
                            // depend on the getTailInt(i) call made for row i just before them.
                            recordTable.getTailInt(i);
                            int questionCode = recordTable.getInt(682);
                            String questionName = recordTable.getString(685);
                            ServerInfo questionInfo = new ServerInfo();
                            questionInfo.code = questionCode;
                            questionInfo.title = questionCode + "、" + questionName;
                            questionList.add(questionInfo);


                        }
                        // Second request of the chain: questions, then answers, then paper.
                        requestAnswers(paperIndex);//取答案
                        break;
                    }
                    case 37: {
                        Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                        RecordTable2 recordTable = (RecordTable2) message.obj;
                        int recordCount = recordTable.size();
                        for (int i = 0; i < recordCount; i++) {
                            recordTable.getTailInt(i);
                            String answerName = recordTable.getString(687);
                            //每四条答案为一组
                            int labelIndex = i / 4;
                            // Answers arrive as one flat list, four per question in question
                            // order. Row i goes to question i / 4, so rows 4 to 7 fill question 1,
                            // and the reply needs at least recordCount / 4 questions already
                            // collected.
                            questionList.get(labelIndex).labels.add(answerName);


                        }
                        // Third request of the chain; its reply opens the questionnaire screen.
                        requestPaper(paperIndex);//取试卷
                        break;
                    }
                    // Paper reply: its title, the paper index and the collected questions are
                    // passed to RiskCheckActivity with from_where 2.
                    case 39: {
                        Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                        RecordTable2 recordTable = (RecordTable2) message.obj;
                        String examTitle = recordTable.getString(693);
                        try {
                            Intent intent = new Intent(this, RiskCheckActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("paper_title", examTitle);
                            bundle.putString("protical_index",paperIndex);
                            bundle.putInt("from_where", 2);

                            // The question list travels as a Serializable extra, so its element
                            // type has to serialize for the start to succeed. Any exception here
                            // is only printed.
                            bundle.putSerializable("paper_item", (Serializable) questionList);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        break;
                    }
                }
                break;
            }
            // Network-level failure: with a network present the server picker dialog is offered;
            // otherwise only a toast asks the user to check the network.
            case 205: {
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
            }
        }
    }

    /**
     * Shows the server risk text, if any, and maps the pressed button value to an action by
     * riskType. With no risk text the login goes straight on.
     */
    private void showRiskInfoDialog() {
        String riskInfo = appInstance.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", appInstance.gpAccountInfo.basicInfo.dialogButton );
            SDXFragmentDialog riskDialog = SDXFragmentDialog.newInstance(bundle);
            String riskType = appInstance.gpAccountInfo.basicInfo.riskType;
            riskDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem btn) {
                    riskDialog.dismiss();
                    // Empty or "0" riskType: button "0" stops here and any other button continues
                    // the login. Control then reaches the riskType "2" check, which does not
                    // match, so nothing more happens.
                    if (TextUtils.isEmpty(riskType)||"0".equals(riskType)) {
                        if("0".equals(btn.value)){
                            return;
                        }else {
                            proceedLogin();
                        }
                    }
                    // riskType "1": "0" stops, "1" or "2" continue the login, and "3" or "4" open
                    // the mutual link without continuing.
                    if ("1".equals(riskType)) {
                        if("0".equals(btn.value)){
                            return;
                        }
                        else if("1".equals(btn.value)||"2".equals(btn.value)){
                            proceedLogin();
                        }else if("3".equals(btn.value)||"4".equals(btn.value)){
                            String url = appInstance.gpAccountInfo.basicInfo.mutualUrl;
                            if(!TextUtils.isEmpty(url)){
                                // A link starting with http is opened in the system browser
                                // through ACTION_VIEW. Any other value is treated as a
                                // questionnaire reference.
                                if (url.toLowerCase().startsWith("http")||url.toLowerCase().startsWith("https")){
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }else{
                                    // The questionnaire index is the first character after the
                                    // first comma, so "x,3y" gives "3". The value must contain a
                                    // comma.
                                    paperIndex = url.split(",")[1].substring(0,1);
                                    Log.d(TAG, "mutualInfoClick: "+paperIndex);
                                    requestMutualInfo(paperIndex);//互动信息
                                }


                            }
                            // After opening the link or questionnaire the dialog handler returns
                            // without completing the login.
                            return;
                        }

                    }

                    String riskFlag = appInstance.gpAccountInfo.basicInfo.riskFlag;
                    // riskType "2": a "0" press reports the answer when riskFlag is "1" and does
                    // not continue. "1" or "2" report it under the same flag and then continue,
                    // and "3" or "4" behave as for riskType "1". Any other riskType does nothing
                    // after the dialog closes.
                    if ("2".equals(riskType)) {
                        if("0".equals(btn.value)){
                            if("1".equals(riskFlag)){
                                sendRiskAnswer(btn.value);
                            }
                        }else if("1".equals(btn.value)||"2".equals(btn.value)){
                            if("1".equals(riskFlag)){
                                sendRiskAnswer(btn.value);
                                proceedLogin();
                            }else{
                                proceedLogin();
                            }

                        }else if("3".equals(btn.value)||"4".equals(btn.value)){
                            String url = appInstance.gpAccountInfo.basicInfo.mutualUrl;
                            if(!TextUtils.isEmpty(url)){
                                if (url.toLowerCase().startsWith("http")||url.toLowerCase().startsWith("https")){
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }else{
                                    paperIndex = url.split(",")[1].substring(0,1);
                                    Log.d(TAG, "mutualInfoClick: "+paperIndex);
                                    requestMutualInfo(paperIndex);

                                }


                            }
                        }
                    }
                }
            });
            riskDialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            // No risk text means the risk step is skipped.
            proceedLogin();
        }
    }

    /**
     * Last gate before success: when needModifyPwd is "1", the user must change the security
     * password, and success then comes from the password-change reply instead.
     */
    private void proceedLogin() {
        String pwdChangeFlag = app.gpAccountInfo.basicInfo.needModifyPwd;
        if ("1".equals(pwdChangeFlag)) {
            showChangePwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Reports the risk-dialog button value to the server. AccountRequest fields are reused: code
     * holds the account id, name the trade password, and market the button value.
     */
    private void sendRiskAnswer(String data) {
        appInstance.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = appInstance.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = appInstance.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.market = data;
        appInstance.mTradegpNet.sendConfirmation(fieldSet);
    }


    /**
     * Starts the questionnaire chain with the question list request. Each request method sets the
     * handler first so that its reply comes back to this screen.
     */
    private void requestMutualInfo(String param) {
        appInstance.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = appInstance.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = appInstance.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = param;
        appInstance.mTradegpNet.queryQuestions(fieldSet);
    }
    private void requestAnswers(String param) {
        appInstance.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = appInstance.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = appInstance.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = param;
        appInstance.mTradegpNet.queryAnswers(fieldSet);
    }
    private void requestPaper(String param) {
        appInstance.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = appInstance.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = appInstance.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = param;
        appInstance.mTradegpNet.queryPaper(fieldSet);
    }


    /**
     * Opens the change-password dialog, and its confirm button hands the inflated view to
     * modfiyPwd.
     */
    private void showChangePwdDialog() {
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view,
                new MultiChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(String choiceText, int position) {
                        modfiyPwd((view));
                    }
                });
        dialog.show();
    }

    /**
     * Checks the three fields in order: old, new, then a matching confirmation. It stops at the
     * first empty or mismatched field with a toast and leaves the dialog's fields as typed.
     */
    public void modfiyPwd(View view) {
        final EditText oldPwdEdit = view.findViewById(R.id.et_pwd);
        final EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        final EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);

        String oldPwdStr = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwdStr)) {
            showToast("请输入原密码");
            return;
        }

        String newPwdStr = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwdStr = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwdStr)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwdStr, confirmPwdStr)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // The new value is kept so that the change-accepted reply can store it as the account's
        // authCode.
        authCode = newPwdStr;
        sendChangePwd(oldPwdStr, newPwdStr, 4);
    }

    /**
     * Sends the change through ParamItem: name holds the old value, value the new one and kind the
     * change type. modfiyPwd always uses kind 4.
     */
    private void sendChangePwd(String oldPwd, String newPwd, int kind) {
        app.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        paramItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = kind;
        app.mTradegpNet.changePassword(paramItem);
    }

    @Override
    protected void initView() {

        // A missing extra leaves -1, which matches none of the routing cases in onLoginSuccess.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        brokerNameView = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);
        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accountTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        onlineLayout = findViewById(R.id.layout_logingp_on);
        minuteText = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        yybText = findViewById(R.id.tv_yyb);
        yybLayout = findViewById(R.id.rl_yyb_code);
        yybIcon = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeImage = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);

        accountStore = SpUtils.getInstance(this);
        // Loads the count of saved history slots that saveAccountRecord scans and extends.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = findViewById(R.id.bt_check);
        // The watcher shows the clear button only while the account field has text.
        accountEdit.addTextChangedListener(accountTextWatcher);
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initListeners() {
        // Every view here shares onClick, which dispatches on the view id.
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        onlineLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        final View iv_accType = findViewById(R.id.iv_accType);
        iv_accType.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);


    }

    @Override
    protected void initLogic() {

        // Broker info runs first because applying a broker replaces the address list and reloads
        // the trade config that the account types come from.
        initBrokerInfo();
        loadAccountConfig();

        titleView.setText(R.string.ql_gp_trade_login);//登录界面
        // 记住用户名处理
        String tempAccount_GP_ZJZH = getIntent().getStringExtra("account_gp_zjzh");
        // Account prefill order: the account_gp_zjzh extra, then blank when opened from page 3,
        // then the last stored account.
        if (TextUtils.isEmpty(tempAccount_GP_ZJZH)) {
            tempAccount_GP_ZJZH = (fromPage == 3) ? "" : app.spUtils.getString("account_gp");
        }
        accountEdit.setText(tempAccount_GP_ZJZH);
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        // 验证码处理
        if (authCodeMode == 1) {
            // The captcha row and image exist only when LoginAuthCode/authcode is 1. checkAuthCode
            // skips the check otherwise.
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        //查存储的值
        String ProgressTimeGP_progress = app.spUtils.getString("ProgressTimeGP_progress");
        // A stored online-time choice overrides the app default and is copied back into it.
        if (!TextUtils.isEmpty(ProgressTimeGP_progress)) {
            minuteText.setText(ProgressTimeGP_progress + "分钟");
            app.ProgressTimeGP = ProgressTimeGP_progress;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }

        // The stored server list is narrowed to the user's chosen server when that choice still
        // matches an entry.
        List<String> addrs = app.spUtils.getList("addr_trade_gp");
        String select_addr_trade_gp = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(addrs, select_addr_trade_gp);

    }

    /**
     * Sets up the security-code field for the chosen mode. Mode 0 shows the captcha image with a
     * plain numeric field; any other mode hides the image and masks the numeric input.
     */
    private void refreshAuthCodeMode() {
        if (authTypes.size() > 0) {
            int authCodeType = app.spUtils.getInt("auth_code_gp", -1);
            // Without a stored choice the first configured mode is used.
            if (authCodeType == -1) {
                authCodeType = authTypes.get(0).typeId;
            }

            // With a single mode there is nothing to pick. For mode 0 the mode button is hidden;
            // otherwise it stays visible and shows that mode's label.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).typeId == 0) {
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
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // With several modes the button shows the label of the current mode and opens the
                // picker when pressed.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).typeId == authCodeType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (authCodeType == 0) {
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

            }
            // Only reached when at least one mode is configured; otherwise authType keeps its
            // earlier value.
            authType = authCodeType;
        }
    }

    /**
     * Parses the login section of the trade config into account types and security modes, then
     * refreshes the code field and the branch list. The config is fetched once and reused while
     * tradeCfg is set.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String account_type_gp =
                tradeCfg.getString("login", "账号类型", "");
        String auth_type_gp =
                tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base","ver","");

        // Entries are '|'-separated with comma fields label, typeId, authType. Splitting an empty
        // setting still yields one empty entry, so key 0 always exists below.
        String[] typeStr = account_type_gp.split("\\|");
        accountTypes.clear();

        if (typeStr.length > 0) {
            for (int i = 0; i < typeStr.length; i++) {
                AccountTypeItem it = new AccountTypeItem();
                it.label = QuoteUtils.getField(typeStr[i], 1, ',');
                it.typeId = QuoteUtils.getIntField(typeStr[i], 2, ',');
                it.authType = QuoteUtils.getIntField(typeStr[i], 3, ',');

                accountTypes.put(i, it);
            }
        }
        int account_tpye_pref = app.spUtils.getInt("account_type_gp", -1);
        // Without a saved preference the first configured type is used. Type 7 labels the field as
        // customer number and any other as fund account.
        if (account_tpye_pref == -1) {
            account_tpye_pref = accountTypes.get(0).typeId;
        }
        if (account_tpye_pref == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = account_tpye_pref;

        // Security-mode entries put the id in the third comma field and the second field into
        // authType, the reverse of the account-type order.
        String[] authStr = auth_type_gp.split("\\|");
        authTypes.clear();
        if (typeStr.length > 0) {
            for (int i = 0; i < authStr.length; i++) {
                AccountTypeItem it = new AccountTypeItem();
                it.label = QuoteUtils.getField(authStr[i], 1, ',');
                it.typeId = QuoteUtils.getIntField(authStr[i], 3, ',');
                it.authType = QuoteUtils.getIntField(authStr[i], 2, ',');

                authTypes.put(i, it);
            }
        }

        // Runs after both lists are rebuilt so that the code field matches the new config.
        refreshAuthCodeMode();

        loadYybOptions();


    }

    /**
     * Shows the branch selector only when the config sets "是否需要设置营业部" to "yes". The entries come
     * from the trade_zhongtai section of a second config.
     */
    private void loadYybOptions() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String needYybCode = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needYybCode, "yes")) {
            yybEnabled = 1;
        } else {
            yybEnabled = -1;
        }
        if (yybEnabled == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeIni = app.getTradZtMIniFile();
            // DepAccount gives the count, and entries are read from keys dep1..depN. Empty entries
            // are skipped, so the list can be shorter than the count.
            int count = tradeIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> yybList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String key = "dep" + (i + 1);
                String yingyebu = tradeIni.getString("trade_zhongtai", key, "");
                if (yingyebu.length() > 0) {
                    String yybName = QuoteUtils.getField(yingyebu, 1, ',');
                    int yybid = QuoteUtils.getIntField(yingyebu, 3, ',');
                    // Keeps the name (field 1) and id (field 3) as "name,id"; for example
                    // "North,x,1023" becomes "North,1023".
                    yybList.add(yybName + "," + yybid);
                }
            }
            CaiFuLoginForGPActivity.yybOptions = yybList.toArray(new String[0]);
            yybAdapterInstance = new YybAdapter();
            yybSpinner.setAdapter(yybAdapterInstance);
            // Choosing a branch puts its id part into app.yybCode, which sendLoginRequest sends as
            // fundAccount.
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    yybCurrent = CaiFuLoginForGPActivity.yybOptions[position];
                    yybIndex = position;
                    app.yybCode = yybCurrent.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // 上次的营业部代码
            yybSpinner.setSelection(getYybIndex());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // The login press validates account and password, then the captcha, and connects only
        // after the phone-state permission has been resolved.
        int i = v.getId();
        if (i == R.id.btn_login_trade) {
            account = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(CaiFuLoginForGPActivity.this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(CaiFuLoginForGPActivity.this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }

            // checkAuthCode shows its own message, so this only stops the click.
            if (!checkAuthCode()) {
                return;
            }

            // Without the permission the request goes out under code 122, and
            // onRequestPermissionsResult carries on with the connection whatever the user answers.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);//获取IMEI
                app.IMSI = DeviceUtils.getImsi(activity);//获取IMSI
                // The login itself is not sent here; it is sent once the connection reports back
                // through processMessage.
                connectTradeServer(addressList);
            }

        } else if (i == R.id.layout_logingp_on) {
            // The popup lets the user pick the online time. The chosen minutes are shown, saved
            // under "ProgressTimeGP_progress" and copied into the app state.
            progressPopup = new LoginSeekBarPopup(CaiFuLoginForGPActivity.this, 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(onlineLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();

                // 设置回调
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String str) {
                        minuteText.setText(str + "分钟");

                        app.spUtils.putString("ProgressTimeGP_progress", str);
                        app.ProgressTimeGP = str;
                    }
                });
            }

        } else if (i == R.id.tv_back) {
            // Sets the cancelled result for callers that wait on it before closing.
            finishWithCancel();
            finish();

        } else if (i == R.id.iv_yyb2) {
            yybSpinner.performClick();

        } else if (i == R.id.iv_user) {

            // Account history picker; a result code of 577 brings back an account to fill in.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);

        } else if (i == R.id.iv_authCode) {
            refreshCaptcha();

        } else if (i == R.id.iv_accType) {
            // The pickers open only when there is more than one option to choose.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);

        } else if (i == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthTypePicker(authTypes);

        } else if(i == R.id.tv_clear){

            accountEdit.setText("");
        }
    }

    /**
     * Lists the type labels with the current type pre-selected. A choice is saved as the
     * "account_type_gp" preference and relabels the account field.
     */
    private void showAccountTypePicker(final SparseArray<AccountTypeItem> types) {

        String[] tv_types = new String[types.size()];
        int selected = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).typeId == accountType) {
                selected = i;
            }
            tv_types[i] = types.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(tv_types, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                // Stored as an id, not a position, so the choice survives a change in config
                // order.
                app.spUtils.putInt("account_type_gp", types.get(position).typeId);
                accountType = types.get(position).typeId;
                if (types.get(position).typeId == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }

            }
        });

        dialog.show();

    }

    /**
     * Lists the security modes with the current one pre-selected. A choice is saved as
     * "auth_code_gp" and switches the code field between captcha and masked-code input.
     */
    private void showAuthTypePicker(final SparseArray<AccountTypeItem> types) {

        String[] tv_types = new String[types.size()];
        int selected = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).typeId == authType) {
                selected = i;
            }
            tv_types[i] = types.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(tv_types, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                app.spUtils.putInt("auth_code_gp", types.get(position).typeId);
                authType = types.get(position).typeId;
                // Switching to mode 0 also draws a fresh captcha, because the old digits may no
                // longer match.
                if (types.get(position).typeId == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(choiceText);
            }
        });
        dialog.show();

    }

    /**
     * Builds the trading connection from the given addresses. If the connection is already open it
     * goes straight to the trade step; otherwise it connects first.
     */
    private void connectTradeServer(List<String> mList) {
        // A new connection attempt closes the picker state, so a later failure can show the error
        // dialog again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");

        app.initGpTradeNet(mList);
        // A null connection means there were no usable addresses, so the loading dialog is closed
        // at once.
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Looks up a device id asynchronously; when the lookup fails, the local device id is sent
     * instead, so the login is sent in either case.
     */
    public void loginWithDevice(final String account, final String pwd, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, pwd, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, pwd, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Builds the login request from the form state, the device identifiers, the branch id and the
     * config version, then sends it on the existing connection.
     */
    private void sendLoginRequest(String account, String pwd, int accountType, String deviceId) {

        app.mTradegpNet.setHandler(handler);
        LoginRequest loginReq = new LoginRequest();
        loginReq.accountType = accountType;
        loginReq.clientType = 0;
        loginReq.flag = 0;
        loginReq.account = account;
        loginReq.phone = app.spUtils.getString("phone");
        loginReq.password = pwd;
        loginReq.deviceId = deviceId;
        loginReq.macAddress = DeviceUtils.getMacAddress(CaiFuLoginForGPActivity.this);
        loginReq.imei = app.IMEI;
        loginReq.imsi = app.IMSI;
        loginReq.version = "V5.2.0.217(20191223-1)";
        // Holds the selected branch id, or whatever app.yybCode already contains when no branch is
        // selected.
        loginReq.fundAccount = app.yybCode;
        loginReq.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the typed code. A captcha (mode 0) is checked locally and never leaves
        // the device.
        if (authType == 4) {
            loginReq.authType = authType;
            loginReq.authCode = authCodeEdit.getText().toString().trim();

        } else {
            loginReq.authType = authType;
            loginReq.authCode = "";
        }
        loginReq.fileVersion = app.fileVersion;

        app.mTradegpNet.sendLoginRequest(loginReq);
        // A JSON copy of the full request is kept in app.gpLoginInfo after sending.
        app.gpLoginInfo = new Gson().toJson(loginReq);
    }

    /**
     * Finishes a login. The account is saved into the history, the heartbeat is started, the
     * screen routes by fromPage, and it always closes unless the page-18 account check fails.
     */
    private void onLoginSuccess() {
        // From page 18 the stock account must match the logged-in options account. On a mismatch
        // the session is closed and the screen stays open.
        if (fromPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            showToast("期权与股票账户不一致");
            app.isGpLogin = false;
            app.mTradegpNet.closeSession();
            return;
        }

        Logger.debug(TAG, "fromWhere:" + fromPage);
        app.isGpLogin = true;

        app.spUtils.putString("account_gp", account);
        // 保存成功登录的股票账号到存储中
        saveAccountRecord();

        // The heartbeat is started on a separate thread, away from the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();

        // Pages 2, 9 and 10 only set a result for the caller. Pages 5, 14 and 18 open their next
        // screens, and 18 forwards its own intent to the policy trade screen.
        if (fromPage == 2) {
            setResult(RESULT_OK);

        } else if (fromPage == 3) {
            finish();

        } else if (fromPage == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));

        } else if (fromPage == 10){
            setResult(988);

        } else if (fromPage == 9) {
            setResult(RESULT_OK);

        } else if(fromPage == 14){

            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);

        } else if (fromPage == 18) {

            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);

        }
        // Runs for every page after the routing above, including page 3, which has already called
        // finish.
        saveLoginTime();//保存登录时间

        persistYybCode();

        finish();//finish当前页面

    }


    // 保存登录时间
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stored as local time in "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date());//时间格式转化
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_gp", "" + time);
    }


    /**
     * Request code 1 (SMS verification) returning result 0, RESULT_CANCELED, closes the login.
     * Result 577 from any request fills the account field from the returned data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == 0){
            finish();
        }else if(resultCode == 577){
            String tempAccount_GP_ZJZH = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(tempAccount_GP_ZJZH);
        }

    }

    /**
     * Only callers from page 2 get an explicit cancelled result.
     */
    private void finishWithCancel() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Moves the account to the newest history slot. The first slot from 0 to COUNTGP holding this
     * name is removed, then a new slot is appended. For example, with COUNTGP 3 and a match in
     * slot 2, slot 2 is removed, slot 4 is written and 4 is stored.
     */
    private void saveAccountRecord() {
        for (int index = 0; index < app.COUNTGP + 1; index++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + index) != null
                    && TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + index).name, account)) {
                AccountStore.remove(accountStore, "GP_Account" + index);
                break;
            }
        }
        saveAccountToStore();//保存当前账号

        // The count only grows, so slot numbers keep rising with every login and removed slots
        // leave gaps.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * Saves the account name with its shareholder names as items and an empty code.
     */
    private void saveAccountToStore() {
        // Incremented before saving, so the new slot is always one past the previous highest.
        app.COUNTGP++;
        GroupInfo groupInfo = new GroupInfo();
        String groupName = account;
        String groupCode = "";
        groupInfo.name = groupName;
        groupInfo.code = groupCode;
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String itemName = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = itemName;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * Both outcomes connect. Without the permission, fixed placeholder strings are sent in place
     * of IMEI and IMSI.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    app.IMEI = DeviceUtils.getImei(activity);//获取IMEI
                    app.IMSI = DeviceUtils.getImsi(activity);//获取IMSI
                    connectTradeServer(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addressList);
                }
                break;
            }
        }
    }

    /**
     * The branch position is saved only when branch selection is in use. The spinner restores it
     * on the next visit.
     */
    private void persistYybCode() {
        if (yybEnabled == 1) {
            app.spUtils.putInt("Busines_Code", yybIndex);
        }
    }


    /**
     * Returns the spinner position stored under "Busines_Code", which persistYybCode writes.
     */
    private int getYybIndex() {
        String tempYybCode = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(tempYybCode)) {
            return app.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }

    }

    /**
     * Spinner adapter over the static branch list. It shows only the name before the comma, and
     * item and id are both the position.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (CaiFuLoginForGPActivity.yybOptions == null) {
                return 0;
            } else {
                return CaiFuLoginForGPActivity.yybOptions.length;
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            YybViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (YybViewHolder) convertView.getTag();
            }
            // Splits "name,id" and shows only the name.
            String[] tempCode = CaiFuLoginForGPActivity.yybOptions[position].split(",");
            holder.textView.setText("" + tempCode[0]);
            return convertView;
        }

        public final class YybViewHolder {
            public TextView textView;
        }
    }

    /**
     * Draws four new random digits into the captcha image. Debug builds fill the field with the
     * answer in mode 0; release builds clear it.
     */
    private void refreshCaptcha() {
        authCodeText = captchaGen.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGen.createCaptcha(authCodeText));
        captchaGen.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Returns true when no local check applies: a mode other than 0, or captchas turned off.
     * Otherwise the typed code must equal the drawn digits exactly.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }

        String authCode = authCodeEdit.getText().toString().trim();

        // 如果没有启用验证码，就不需要再验证了
        if (authCodeMode != 1) {
            return true;
        }

        if (authCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }

        // A wrong code also redraws the captcha, so each wrong guess faces new digits.
        if (!authCodeText.equals(authCode)) {
            showMessage("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    /**
     * Only afterTextChanged acts, toggling the clear button on whether the field is empty.
     */
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Broker selection applies only when login/qsdm is 0; a missing key reads as -1 and skips it.
     * A stored broker code is applied at once, and otherwise the name asks the user to choose.
     */
    public void initBrokerInfo(){
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        if(app.spUtils.getInt("brokers_code") != 0){

            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);

        }else{
            brokerNameView.setText("请选择券商");
        }
        final View iv_accType = findViewById(R.id.iv_accType);
        iv_accType.setOnClickListener(this);
        // The account row becomes a broker chooser unless a broker is set and a trade login is
        // already active.
        if(app.mBrokersInfo != null) {
            if(app.isTradeLogin){
                return;
            }
        }
        final View rl_account = findViewById(R.id.rl_account);
        rl_account.setOnClickListener(brokerClickListener);

    }
    /**
     * Opens the broker list; the choice returns through onEvent.
     */
    private  View.OnClickListener brokerClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };
    /**
     * Receives the broker choice on the main thread. It applies the broker, then saves its code
     * and name so that initBrokerInfo restores it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean info = wrapperBean.getInfo();
        if (info == null) {
            return;
        }
        applyBrokerInfo(info);
        app.spUtils.putInt("brokers_code",info.code);
        app.spUtils.putString("brokers_name",info.name);

    }
    /**
     * Shows the broker's name and icon, then rebuilds the stock trade server list from two
     * sources: the stored "addr_list" and the bundled brokers.cfg. Last, it reloads the trade
     * config for the broker.
     */
    private void applyBrokerInfo(PairBean broker) {
        brokerNameView.setText(broker.name);
        app.mBrokersInfo = broker;

        // Looks for a mipmap named "appicon_" + code, for example appicon_12; a missing resource
        // returns 0 and falls back to the default icon.
        String iconName = "appicon_"+broker.code;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);

        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        String addrs = "" ;
        HashSet<String> items = new HashSet<>();
        String list = app.spUtils.getString("addr_list");
        if(!TextUtils.isEmpty(list)){
            Logger.debug(TAG, "serverAddrList=" +list);
            // The '|' count is only an upper bound for the addr1..addrN keys, and the loop stops
            // at the first empty key.
            int count = countOccurrences(list, "|");
            for (int i = 1; i <= count; i++) {
                String addr = QuoteUtils.getKeyValue(list, "addr" + i, '=', ',');
                if(TextUtils.isEmpty(addr)){
                    break;
                }
                // Keeps entries that mention the broker name and do not contain "期权" (options),
                // taking the text before the first '|'. The HashSet drops duplicates between the
                // two sources.
                if (addr.contains(broker.name)) {
                    if(!addr.contains("期权")){
                        Logger.debug(TAG, "serveraddr:" +addr);
                        addrs = addr.split("\\|")[0];
                        items.add(addrs);
                    }
                }
            }
        }

        // Bundled addresses are added to the same set, so the saved list does not keep the order
        // of either source.
        IniFile iniFile =  new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList="+addList);

        int count = countOccurrences(addList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(addList, "addr" + i, '=', ',');
            if(TextUtils.isEmpty(addr)){
                break;
            }
            if (addr.contains(broker.name)) {
                if(!addr.contains("期权")){
                    Logger.debug(TAG, "localaddr:" +addr);
                    addrs = addr.split("\\|")[0];
                    items.add(addrs);

                }
            }
        }
        List<String> tempAddrs = new ArrayList<>();
        tempAddrs.addAll(items);
        for (String temp:tempAddrs
                ) {
            Logger.debug(TAG, "Final addr--->" +temp);
        }
        // Saved as "addr_trade_gp", which initLogic and the server picker read.
        app.spUtils.putList(tempAddrs,"addr_trade_gp");
        addressList = filterAddresses(tempAddrs, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:trade_server"+broker.code+".ini");
        // The config is reset and read again so that the account types and modes follow the new
        // broker.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();

    }
    /**
     * Counts the matches of keyword in str by searching again from one past each hit. For example,
     * "a|b|c" with "|" gives 2, and an empty str gives 0.
     */
    private int countOccurrences(String str, String keyword) {
        int index = -2;   //模式匹配字符串出现的位置的下标位置
        int count = 0;   //模式匹配字符串出现的次数
        while(index != -1){
            // -2 only marks the first pass, which turns it into -1 so that the first search starts
            // at 0.
            if (index == -2){
                index = -1;
            }
            index = str.indexOf(keyword, index + 1);
            if(index != -1){
                count++;
            }
        }
        return count;
    }

    /**
     * Shows a single error dialog whose OK button opens the server picker. It does nothing while
     * the picker is open and replaces any error dialog already on screen.
     */
    private void showErrorDialog(String msg) {
        if (addressDialogShowing) {
            return;
        }
        try {
            // Any older dialog is closed first, so only one error dialog is ever shown.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(this, "提示", msg, null, true);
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

    /**
     * Lists the saved servers by the second '|' field and marks the one currently connected.
     * Picking one reconnects using only that address.
     */
    private void showAddressPicker() {
        List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String connectedIp = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> data = new ArrayList<>();

        int sIndex = 0;
        for (int index = 0, size = addresses.size(); index < size; index++) {
            String item = addresses.get(index);
            String addrName = QuoteUtils.getField(item, 2, '|');
            // The current server is pre-selected; with no match the first entry is.
            if (TextUtils.equals(item, connectedIp)) {
                addrName += " (当前连接服务器)";
                sIndex = index;
            }
            data.add(addrName);
        }
        addressDialogShowing = true;
        final SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(data, sIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String choiceText, int position) {

                // Reconnects with a one-entry list, so the connection tries only the chosen
                // server.
                List<String> addrBuff = new ArrayList<>();
                addrBuff.add(addresses.get(position));
                Logger.debug("address==选择==>" + addrBuff.get(0));
                connectTradeServer(addrBuff);
                addressDialogShowing = false;
            }
        });
        dialog.show();

    }

    /**
     * Narrows the list to the first address containing bind. With an empty bind or no match, the
     * input list itself is returned. For example, bind "b" over ["a1","b2","b3"] gives ["b2"].
     */
    private List<String> filterAddresses(List<String> addrs, String bind) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(bind)) {
            for (String addr : addrs) {
                if (addr.contains(bind)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addrs;
        } else {
            return result;
        }
    }



}
