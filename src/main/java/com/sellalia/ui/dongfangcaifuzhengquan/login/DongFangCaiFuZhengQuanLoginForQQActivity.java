/*
 * Runs the login screen for a trading account: it collects an account, password and optional
 * verification code, picks server addresses, connects through app.mTradeqqNet and sends a login
 * request. Replies from the network arrive as messages in processMessage, which drives the next
 * step: retrying, sending the login after a connect, storing account details, showing hint and
 * risk dialogs, a password change, or a chain of question, answer and paper queries that ends in
 * RiskCheckActivity. Account and verification types come from the trade config file, with the
 * user's last choices kept in preferences. The app singleton, its preferences and its network
 * object are shared state that many methods read and write. After a successful login,
 * onLoginSuccess saves the account and routes to a screen or sets a result based on the caller's
 * from_which_page extra.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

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

public class DongFangCaiFuZhengQuanLoginForQQActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DongFangCaiFuZhengQuanLoginForQQActivity.class.getSimpleName();
    protected QlMobileApp app;
    /**
     * Caller's from_which_page extra, read in initView; stays -1 when absent. It selects the
     * branch taken in onLoginSuccess and setResultOnBack, and the value 3 also suppresses the
     * account prefill in initLogic.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();
    /**
     * Preferences handle given to AccountStore for the saved account list, whose keys are
     * "QQ_Account" plus an index; assigned in initView.
     */
    public SpUtils storage;
    /**
     * Loaded lazily by loadTradeConfig on first use and replaced in updateBroker after
     * app.resetConfigurationFile, so the account and verification types follow the chosen broker.
     */
    private IniFile tradeConfig = null;

    private TextView title;
    private TextView tv_back;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView tv_exchange_type;
    private Button login_trade;
    private TextView tv_exchange_name;
    private ImageView iv_exchange_icon;
    /**
     * Captured from the input when the login button is tapped and read again on message 100 with
     * arg1 0; it is written to preferences and the saved account list only after login succeeds.
     */
    private String loginAccount;
    private String password;
    private RelativeLayout rl_login_authcode;
    /**
     * Text of the last generated four-digit picture code; validateAuthCode compares the user's
     * input against it, so refreshAuthCode must have run before a check in code mode 1.
     */
    private String authorBuilder;
    private Button bt_check;
    /**
     * Holds the code typed at login, or the new password set in modfiyPwd; it is copied into
     * basicInfo.authCode once the server accepts the login or the change.
     */
    private String authCodeValue;
    private TextView tv_clear;
    /**
     * Server addresses passed to connectTrade on the login tap, set in initLogic and updateBroker
     * and narrowed by filterList to the user's selected address when one matches.
     */
    private List<String> addressList;
    private DialogUtils errorDialog;
    /**
     * True while the server choice dialog is open, so showErrorDialog does not stack another
     * dialog on top; cleared in connectTrade and after a server is picked.
     */
    private boolean dialogShowing;
    /**
     * Single character taken from mutualUrl in the risk dialog; the same value is sent with the
     * question, answer and paper queries and passed on to RiskCheckActivity.
     */
    private String protical_index;

    private TextView tv_loginqq_minute;
    private LinearLayout layout_loginqq_on;
    private LoginSeekBarPopup popup;

    private ImageView iv_user;
    private ImageView iv_authCode;
    private EditText et_author;
    /**
     * Read from the LoginAuthCode section of the ini config; 1 shows the code row and turns on the
     * picture code check, any other value hides the row.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator authCodeBuilder = new CaptchaGenerator();

    /**
     * Account type code sent in the login request; comes from preference account_type_qq or the
     * first config entry, and 7 switches the label to the customer number text.
     */
    private int accountType;
    /**
     * Verification type code: 0 means a generated picture code checked on the device, 4 sends the
     * typed code with the login, other values send an empty code.
     */
    private int authCodeType;

    /**
     * Both arrays are keyed 0 to n-1 in config order, so get(index) is used like a list index in
     * the loops and dialogs.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();
    /**
     * Questions filled on arg1 36, given answer labels on arg1 37 and passed whole to
     * RiskCheckActivity on arg1 39.
     */
    private List<ServerInfo> questionList = new ArrayList<>();

    /**
     * Shows the clear button only while the account field holds text.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                tv_clear.setVisibility(View.VISIBLE);
            } else {
                tv_clear.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window content from appearing in screenshots or screen recordings
        // when the config asks for it on password pages.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initData(Bundle args) {
        // When the SMS switch is on and no phone is saved, AuthCodeActivity is opened with request
        // code 1; onActivityResult closes this screen if that step is cancelled.
        int iPhoneSwitch = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (iPhoneSwitch == 1) {
            String phone = QlMobileApp.getInstance().spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(this, AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        setContentView(R.layout.ql_activity_login_qq);
        // The app field is first set here, and initView and later methods read it, so this must
        // run before them.
        app = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        // Handles replies posted by app.mTradeqqNet to the handler set in connectTrade and the
        // send methods; each branch ends by refreshing the picture code or moving the login
        // forward.
        switch (msg.what) {
            // Message 204 ends the loading state and tells a lost network apart from a failure to
            // reach the trade server, which gets the error dialog with server choice.
            case 204:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(DongFangCaiFuZhengQuanLoginForQQActivity.this,
                            "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                // A new picture code is drawn after each failure so the previous code cannot be
                // submitted again.
                refreshAuthCode();
                break;

            case 106:
            case 102: {
                if (106 == msg.what) {
                    // For 106, arg1 1 shows the server failure dialog; otherwise a string payload
                    // is shown as a toast.
                    if (msg.arg1 == 1) {
                        showErrorDialog("连接交易服务器失败!");
                    } else {
                        if (msg.obj instanceof String) {
                            showToast((String) msg.obj);
                        }
                    }
                    refreshAuthCode();
                } else if (102 == msg.what) {
                    // A 102 string payload is only handled when isSubHandError is false; the
                    // picture code is refreshed either way.
                    if (msg.obj instanceof String && !isSubHandError) {
                        String errorMsg = (String) msg.obj;
                        // With broker code 34 and a machine-binding error, the login is retried at
                        // once with verification type 1; returning here skips dismissLoading so
                        // the loading state stays for the retry.
                        if (iniConfig.getInt("login", "qsdm", 0) == 34) {
                            // 账户已做过机器绑定时，切换验证方式后重新登录
                            if (errorMsg.contains("您的账户已做过机器绑定")) {
                                Logger.error("您的账户已做过机器绑定");
                                authCodeType = 1;
                                doLogin(loginAccount, password, accountType);
                                return;
                            }
                        }
                        dismissLoading();
                        if (errorMsg.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        } else {
                            // The server text is shown only when no error dialog is open, so two
                            // dialogs do not pile up.
                            if (errorDialog == null || !errorDialog.isShowing()) {
                                showMessage((String) msg.obj);
                            }
                        }
                    }
                    refreshAuthCode();
                }
                break;
            }
            case 100: {
                // arg1 0 on message 100 sends the login itself: fields are read again from the
                // inputs and passed to doLogin, which resolves a device id first.
                if (msg.arg1 == 0) {
                    loginAccount = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    authCodeValue = et_author.getText().toString().trim();
                    doLogin(loginAccount, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // arg1 1 on message 100 means the login was accepted; the chosen types,
                    // password and code are stored in the shared account info that later requests
                    // read, and the preference for this account is set to an empty string.
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                    app.spUtils.putString("ACCOUNT" + loginAccount, "");
                    // With qqSdxEnable, a non-empty account hint is shown first and its button
                    // leads to showRiskDialog; an empty hint goes straight to the risk dialog.
                    // Without the flag, loginTrade runs at once.
                    if (app.qqSdxEnable) {
                        String hint = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle hintArgs = new Bundle();
                            hintArgs.putString("dialog_content", hint);
                            hintArgs.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog riskInfoDialog = SDXFragmentDialog.newInstance(hintArgs);
                            riskInfoDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    riskInfoDialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            riskInfoDialog.show(this.getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        loginTrade();
                    }

                } else if (msg.arg1 == 25) {
                    // arg1 25 answers the password change from modfiyPwd; the new value stored
                    // earlier in authCodeValue becomes the saved code and the login completes the
                    // same way as in loginTrade.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    recordLoginTime();
                    finish();
                } else if (msg.arg1 == 36) {
                    // arg1 36 carries the question records; the list is cleared first so a
                    // repeated query does not add duplicates.
                    Logger.error(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 r36 = (RecordTable2) msg.obj;
                    questionList.clear();

                    int sCount = r36.size();
                    for (int row = 0; row < sCount; row++) {
                        // Each row is passed to getTailInt before its fields are read with getInt
                        // and getString.
                        r36.getTailInt(row);
                        int ylblb = r36.getInt(682);
                        String sytmc = r36.getString(685);

                        ServerInfo item = new ServerInfo();
                        item.code = ylblb;
                        // Order numbers start at 1, so row 0 with text X gets the title "1、X".
                        item.sortOrder = (row + 1);
                        item.title = item.sortOrder + "、" + sytmc;

                        questionList.add(item);
                    }
                    // Questions, answers and paper are fetched one after another: each reply sends
                    // the next request with the same protical_index.
                    sendAnswerRequest(protical_index);
                } else if (msg.arg1 == 37) {
                    Logger.error(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 r37 = (RecordTable2) msg.obj;
                    int sCount = r37.size();
                    for (int row = 0; row < sCount; row++) {
                        r37.getTailInt(row);
                        String sytbh = r37.getString(687);

                        int ylblb = r37.getInt(682);
                        // Answers are attached to the question with the same code; an answer whose
                        // code matches no question is dropped.
                        ServerInfo info = ServerInfo.findByCode(ylblb, questionList);
                        if(info != null) {
                            info.labels.add(sytbh);
                        }
                    }
                    sendPaperRequest(protical_index);
                } else if (msg.arg1 == 39) {
                    Logger.error(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 r39 = (RecordTable2) msg.obj;
                    // arg1 39 carries the paper; its title, the index and the filled question list
                    // go to RiskCheckActivity with from_where 1, and questionList is an ArrayList
                    // so the Serializable cast holds.
                    String title = r39.getString(693);

                    try {
                        Intent intent = new Intent(DongFangCaiFuZhengQuanLoginForQQActivity.this, RiskCheckActivity.class);
                        Bundle extra = new Bundle();
                        extra.putString("paper_title", title);
                        extra.putString("protical_index", protical_index);
                        extra.putInt("from_where", 1);
                        extra.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(extra);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the risk text with buttons from riskButtons; an empty risk text skips the dialog and
     * completes the login. The tapped button value and riskMode together decide what happens next.
     */
    private void showRiskDialog() {
        String riskInfo = app.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog riskInfoDialog = SDXFragmentDialog.newInstance(args);
            final String riskMode = app.qqAccountInfo.basicInfo.riskMode;
            riskInfoDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    riskInfoDialog.dismiss();
                    // An empty riskMode or "0": button value "0" just closes the dialog, any other
                    // value completes the login.
                    if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else {
                            loginTrade();
                        }
                    }
                    // riskMode "1": "0" closes, "1" or "2" complete the login, "3" or "4" open the
                    // mutual information, and other values do nothing.
                    if ("1".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            loginTrade();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String mutualInfoUrl = app.qqAccountInfo.basicInfo.mutualUrl;
                            if (TextUtils.isEmpty(mutualInfoUrl)) {
                                return;
                            }
                            // A mutualUrl starting with http is opened in a browser. Any other
                            // value is read as comma-separated: for "x,5abc" the second field is
                            // "5abc", its first character "5" becomes protical_index, and
                            // sendMutualInfo starts the question chain.
                            if (mutualInfoUrl.toLowerCase().startsWith("http") || mutualInfoUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(mutualInfoUrl));
                                DongFangCaiFuZhengQuanLoginForQQActivity.this.startActivity(intent);
                            } else {
                                mutualInfoUrl = mutualInfoUrl.split(",")[1];
                                protical_index = mutualInfoUrl.substring(0,1);
                                Logger.debug(TAG, "mutualInfoClick: " + protical_index);
                                sendMutualInfo(protical_index);
                            }
                        }
                    }
                    // riskMode "2" differs in that, when riskFlag is "1", the chosen value is sent
                    // to the server with sendRiskChoice before going on; value "0" reports the
                    // choice but does not log in.
                    String riskFlag = app.qqAccountInfo.basicInfo.riskFlag;
                    if ("2".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(riskFlag)) {
                                sendRiskChoice(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(riskFlag)) {
                                sendRiskChoice(item.value);
                                loginTrade();
                            } else {
                                loginTrade();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String mutualInfoUrl = app.qqAccountInfo.basicInfo.mutualUrl;
                            if (TextUtils.isEmpty(mutualInfoUrl)) {
                                return;
                            }
                            if (mutualInfoUrl.toLowerCase().startsWith("http") || mutualInfoUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(mutualInfoUrl));
                                DongFangCaiFuZhengQuanLoginForQQActivity.this.startActivity(intent);
                            } else {
                                mutualInfoUrl = mutualInfoUrl.split(",")[1];
                                protical_index = mutualInfoUrl.substring(0,1);
                                Logger.debug(TAG, "mutualInfoClick: " + protical_index);
                                sendMutualInfo(protical_index);
                            }
                        }
                    }
                }
            });
            riskInfoDialog.show(this.getSupportFragmentManager(), "riskInfo");
        } else {
            loginTrade();
        }
    }

    /**
     * A needModifyPwd of "1" forces a password change first, and the login is completed only when
     * the server confirms it with arg1 25; otherwise the login is marked done, saved and timed
     * here and the screen closes.
     */
    private void loginTrade() {
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) { // 需要修改密码
            showModifyPwdDialog();
        } else { // 不需要修改密码
            app.isTradeLogin = true;
            onLoginSuccess();
            recordLoginTime();
            finish();
        }
    }

    private void showModifyPwdDialog() {
        // The dialog view is inflated once and captured, so modfiyPwd reads the same fields the
        // user typed into.
        final View view = this.getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog commandPwdDialog = new MultiChoiceDialog(this);
        commandPwdDialog.setTitle("修改口令");
        commandPwdDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String s, int position) {
                modfiyPwd(view);
            }
        });
        commandPwdDialog.show();
    }

    /**
     * Checks old, new and confirm fields in that order and stops at the first empty one or a
     * mismatch with a toast. The new value is stored in authCodeValue before sending so the arg1
     * 25 reply can save it, and kind 4 goes to changePassword.
     */
    public void modfiyPwd(View v) {
        EditText et_pwd = (EditText) v.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) v.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) v.findViewById(R.id.et_confirmPwd);
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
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
        authCodeValue = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    private void sendRiskChoice(String mode) {
        // Each send method first points the network object at this activity's handler so its reply
        // reaches processMessage. Here the account id and trade password travel in code and name,
        // and the button value in market.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest riskRequest = new AccountRequest();
        riskRequest.code = app.qqAccountInfo.basicInfo.accountId;
        riskRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        riskRequest.market = mode;
        app.mTradeqqNet.sendConfirmation(riskRequest);
    }

    private void sendMutualInfo(String index) {
        // Starts the question, answer and paper chain; the reply comes back as arg1 36.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest riskRequest = new AccountRequest();
        riskRequest.code = app.qqAccountInfo.basicInfo.accountId;
        riskRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        riskRequest.value = index;
        app.mTradeqqNet.queryQuestions(riskRequest);
    }

    private void sendAnswerRequest(String code) {
        // Sent from the arg1 36 branch with the same index; its reply is arg1 37.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest riskRequest = new AccountRequest();
        riskRequest.code = app.qqAccountInfo.basicInfo.accountId;
        riskRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        riskRequest.value = code;
        app.mTradeqqNet.queryAnswers(riskRequest);
    }

    private void sendPaperRequest(String code) {
        // Sent from the arg1 37 branch; its reply is arg1 39, which opens RiskCheckActivity.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest riskRequest = new AccountRequest();
        riskRequest.code = app.qqAccountInfo.basicInfo.accountId;
        riskRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        riskRequest.value = code;
        app.mTradeqqNet.queryPaper(riskRequest);
    }

    private void sendModifyPwd(String name, String pwd, int kind) {
        // Old and new values travel in name and value, with the account id and current trade
        // password for the account.
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = name;
        paramItem.value = pwd;
        paramItem.kind = kind;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    protected void initView() {
        // Reads the caller page and the code mode before finding views; app must already be set by
        // initData.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        title = (TextView) findViewById(R.id.tv_title);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_exchange_name = (TextView) findViewById(R.id.tv_qs);
        iv_exchange_icon = (ImageView) findViewById(R.id.iv_qsicon);
        accountInput = (EditText) findViewById(R.id.et_user);
        passwordInput = (EditText) findViewById(R.id.et_pwd);
        tv_exchange_type = (TextView) findViewById(R.id.tv_type);
        login_trade = (Button) findViewById(R.id.btn_login_trade);
        layout_loginqq_on = (LinearLayout) findViewById(R.id.layout_loginqq_on);
        tv_loginqq_minute = (TextView) findViewById(R.id.tv_loginqq_minute);
        iv_user = (ImageView) findViewById(R.id.iv_user);
        et_author = (EditText) findViewById(R.id.et_authCode);
        iv_authCode = (ImageView) findViewById(R.id.iv_authCode);
        rl_login_authcode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        tv_clear = (TextView) findViewById(R.id.tv_clear);
        storage = SpUtils.getInstance(this);
        // Restores the saved account counter that saveAccount uses to scan and write the
        // QQ_Account keys.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        accountInput.addTextChangedListener(watcher);
        bt_check = (Button) findViewById(R.id.bt_check);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may call updateBroker, which itself calls loadTradeConfig, so the config
        // can be parsed twice here; both runs clear the type arrays first.
        initBrokerInfo();
        loadTradeConfig();
        title.setText(R.string.ql_option_trade_login);
        //上一个步传递过来的account
        String accountStr = getIntent().getStringExtra("account_qq_zjzh");
        // The account comes from the intent extra; without it, page 3 starts empty and other pages
        // fall back to the last saved account_qq.
        if (TextUtils.isEmpty(accountStr)) {
            if (fromPage == 3) {
                accountStr = "";
            } else {
                accountStr = app.spUtils.getString("account_qq");
            }
        }
        accountInput.setText(accountStr);
        // Places the cursor after the trimmed text.
        accountInput.setSelection(accountInput.getText().toString().trim().length());
        String tv_loginqq_minute = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved minute value overrides app.ProgressTimeQQ; otherwise the app's current value is
        // shown.
        if(! TextUtils.isEmpty(tv_loginqq_minute)) {
            this.tv_loginqq_minute.setText(tv_loginqq_minute + "分钟");
            app.ProgressTimeQQ = tv_loginqq_minute;
        } else {
            this.tv_loginqq_minute.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            rl_login_authcode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rl_login_authcode.setVisibility(View.GONE);
        }

        // Restores the saved server list and narrows it to the entry containing the saved
        // selection, if any.
        List<String> list = app.spUtils.getList("addr_trade_qq");
        String select_addr_trade = app.spUtils.getString("select_addr_trade_qq");
        List<String> selectList = filterList(list, select_addr_trade);
        this.addressList = selectList;
    }

    /**
     * Does nothing when no verification types were parsed. With more than one type, the switch
     * button shows the saved type's label; with one type, its code alone decides the view, e.g. a
     * single entry with code 0 hides the switch button and shows the picture code.
     */
    private void updateAuthCodeView() {
        if(authCodeTypes.size() > 0) {
            // -1 means no saved choice, so the first config entry's code is used.
            int prevAuthCodeType = app.spUtils.getInt("auth_code_qq", -1);
            if(prevAuthCodeType == -1) {
                prevAuthCodeType = authCodeTypes.get(0).typeCode;
            }
            if(authCodeTypes.size() != 1) {
                for (int index = 0; index < authCodeTypes.size(); index++) {
                    if (authCodeTypes.get(index).typeCode == prevAuthCodeType) {
                        bt_check.setText(authCodeTypes.get(index).typeLabel);
                        break;
                    }
                }
                // The input style follows the saved or default code: 0 gets a plain number field
                // with the picture code, any other code a hidden number field that is cleared.
                if (prevAuthCodeType == 0) {
                    et_author.setInputType(InputType.TYPE_CLASS_NUMBER);
                    iv_authCode.setVisibility(View.VISIBLE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_author.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_author.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_author.setHint("请输入口令验证码");
                    et_author.setText("");
                }
            } else {
                if(authCodeTypes.get(0).typeCode == 0) {
                    et_author.setInputType(InputType.TYPE_CLASS_NUMBER);
                    bt_check.setVisibility(View.GONE);
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_author.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_author.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_author.setHint("请口令验证码");
                    et_author.setText("");
                    bt_check.setText(authCodeTypes.get(0).typeLabel);
                }
            }
            // The chosen code is kept for validateAuthCode and the login request.
            this.authCodeType = prevAuthCodeType;
        }
    }


    @Override
    protected void initListeners() {
        tv_back.setOnClickListener(this);
        login_trade.setOnClickListener(this);
        layout_loginqq_on.setOnClickListener(this);
        iv_user.setOnClickListener(this);
        iv_authCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        bt_check.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }



    /**
     * Stores the local time of the last login under login_time_qq, formatted like 2000-01-31
     * 09:05:00.
     */
    private void recordLoginTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(new Date());
        Logger.error("当前时间：" + time);
        app.spUtils.putString("login_time_qq", "" + time);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The login tap checks network, account, password and picture code in that order, stopping
        // at the first failure before any connection is made.
        if (id == R.id.btn_login_trade) {
            loginAccount = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();

            if (!DeviceUtils.isNetworkAvailable(this)) {
                showMessage("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(loginAccount)) {
                Toast.makeText(DongFangCaiFuZhengQuanLoginForQQActivity.this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(DongFangCaiFuZhengQuanLoginForQQActivity.this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!validateAuthCode())
                return;
            // Without phone state permission the connection waits for onRequestPermissionsResult
            // with request code 122; with it, IMEI and IMSI are read before connecting.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "READ_PHONE_STATE Permission Denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.info(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(activity);
                app.IMSI = DeviceUtils.getImsi(activity);
                connectTrade(this.addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // The popup's confirm callback saves the chosen minutes to ProgressTimeQQ_progress and
            // app.ProgressTimeQQ and updates the label.
            popup = new LoginSeekBarPopup(this, 0);
            popup.setAnimationStyle(R.style.PopupAnimation);
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                popup.showAtLocation(layout_loginqq_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popup.isShowing();
                popup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String minute) {
                        tv_loginqq_minute.setText(minute + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ = minute;
                    }
                });
            }
        } else if (id == R.id.tv_back) {
            setResultOnBack();
            finish();
        } else if (id == R.id.iv_user) {
            // Account manager opens with request code 0; a 577 result fills the account field in
            // onActivityResult.
            Intent intent = new Intent(this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            Logger.info(TAG, "点击选择账号类型" + accountTypes.size());
            // The chooser opens only when there is more than one entry; the same rule applies to
            // the verification type button below.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if(id == R.id.bt_check) {
            if(authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * Reads the account types and verification modes from the login section as "|"-separated
     * entries of comma-separated fields, fills both arrays and picks the current types.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null)
            tradeConfig = app.getTradeCfg();
        String accTypes = tradeConfig.getString("login", "账号类型", "");

        String modes = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");

        Logger.info(TAG, "账号类型:" + accTypes);
        Logger.info(TAG, "安全方式:" + modes);

        //账号类型
        String[] strings = accTypes.split("\\|");
        authCodeTypes.clear();
        accountTypes.clear();
        if (strings.length > 0) {
            for (int i = 0; i < strings.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.typeLabel = QuoteUtils.getField(strings[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(strings[i], 2, ',');
                item.typeMode = QuoteUtils.getIntField(strings[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A saved account_type_qq wins; -1 means none saved, so the first entry's code is used.
        int prevAccountType = app.spUtils.getInt("account_type_qq", -1);
        if(prevAccountType == -1) {
            prevAccountType = accountTypes.get(0).typeCode;
        }

        if (prevAccountType == 7) {
            tv_exchange_type.setText("账户类型(客户号)");
        } else {
            tv_exchange_type.setText("账户类型(资金账号)");
        }
        this.accountType = prevAccountType;

        //安全方式
        strings = modes.split("\\|");

        if (strings.length > 0) {
            for (int i = 0; i < strings.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.typeLabel = QuoteUtils.getField(strings[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(strings[i], 3, ',');
                item.typeMode = QuoteUtils.getIntField(strings[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        updateAuthCodeView();


    }

    /**
     * Preselects the entry whose code matches the current type, else index 0; the pick is saved to
     * account_type_qq and updates the label, with 7 showing the customer number text.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> types) {
        String[] items = new String[types.size()];
        int curIndex = 0;
        for(int index = 0; index < types.size(); index++) {
            if(types.get(index).typeCode == this.accountType) {
                curIndex = index;
            }
            items[index] = types.get(index).typeLabel;
        }
        MultiChoiceDialog MultiChoiceDialog = new MultiChoiceDialog(this);
        MultiChoiceDialog.setItems(items, curIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String s, int which) {
                app.spUtils.putInt("account_type_qq", types.get(which).typeCode);
                accountType = types.get(which).typeCode;
                if (types.get(which).typeCode == 7) {
                    tv_exchange_type.setText("账户类型(客户号)");
                } else {
                    tv_exchange_type.setText("账户类型(资金账号)");
                }

            }
        });
        MultiChoiceDialog.show();
    }

    /**
     * Preselects the current verification type. Picking code 0 shows and redraws the picture code;
     * any other code hides it and clears the field for a typed code. The pick is saved to
     * auth_code_qq.
     */
    private void showAuthCodeDialog(final SparseArray<AccountTypeItem> types) {
        String[] items = new String[types.size()];
       int curIndex = 0;
        for(int index = 0; index < types.size(); index++) {
            if(types.get(index).typeCode == this.authCodeType) {
                curIndex = index;
            }
            items[index] = types.get(index).typeLabel;
        }
        MultiChoiceDialog MultiChoiceDialog = new MultiChoiceDialog(this);
        MultiChoiceDialog.setItems(items, curIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String s, int which) {
                app.spUtils.putInt("auth_code_qq", types.get(which).typeCode);
                authCodeType = types.get(which).typeCode;
                if (types.get(which).typeCode == 0) {
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_author.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_author.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    et_author.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_author.setHint("请输入口令验证码");
                    et_author.setText("");
                }
                bt_check.setText(s);
            }
        });
        MultiChoiceDialog.show();
    }

    /**
     * Builds the network object from the given addresses; null means there was no usable address.
     * An open connection gets the login command at once, while a new connection is started and the
     * login follows from the handler reply.
     */
    private void connectTrade(List<String> addressList) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        if (app.mTradeqqNet == null) {
            Toast.makeText(DongFangCaiFuZhengQuanLoginForQQActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradeqqNet.setHandler(handler);
        Logger.info(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * The device id is resolved asynchronously; on failure DeviceUtils.getDeviceId is used
     * instead, so the request is sent on both paths with the same account fields.
     */
    public void doLogin(String account, String password, int loginType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, loginType, deviceId);
            }
            @Override
            public void onFailure() {
                sendLoginRequest(account, password, loginType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the login request from the inputs, saved phone, device data and app fields, sends it
     * through the network object, then keeps its JSON form in app.qqLoginInfo.
     */
    private void sendLoginRequest(String account, String password, int loginType, String deviceID) {
        Logger.info(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = loginType;
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = deviceID;
        loginRequest.macAddress = DeviceUtils.getMacAddress(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;

        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only type 4 sends the typed code; other types send an empty code, as a picture code is
        // checked on the device only.
        if(authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = et_author.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }

        loginRequest.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(loginRequest);
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * Saves the account, starts the heartbeat on a new thread, then routes by fromPage: 2 and 9
     * set RESULT_OK, 12 sets 986, 15 sets 985, 3 finishes, 5, 6, 7, 8 and 13 open their screens,
     * and 10 and 19 reuse this intent so its extras reach the next screen. Other values add
     * nothing; callers finish the screen afterwards.
     */
    private void onLoginSuccess() {
        app.spUtils.putString("account_qq", loginAccount);
        saveAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 7) { // 历史成交记录查询
            startActivity(new Intent(this, QueryHistoryOrderActivity.class));
        } else if (fromPage == 5) { // 证券锁定解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 8) { // 履约操作
            startActivity(new Intent(this, ExerciseActivity.class));
        } else if (fromPage == 6) { // 银证转帐
            startActivity(new Intent(this, BankTransferActivity.class));
        } else if (fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 12) {
            setResult(986);
        } else if (fromPage == 13) { // 交易
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 0);
            startActivity(intent);
        } else if (fromPage == 15) {
            setResult(985);
        } else if(fromPage == 10) {
            Intent intent = getIntent();
            intent.setClass(this, RiseFallActivity.class);
            startActivity(intent);
        } else if(fromPage == 19) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicySelectActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Only pages 2 and 9 get RESULT_CANCELED; other callers get no explicit result.
     */
    private void setResultOnBack() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        } else if (fromPage == 9) {
            setResult(RESULT_CANCELED);
        }
    }


    /**
     * Removes the first stored entry for the same account, then appends a fresh one. With COUNTQQ
     * at 3, keys QQ_Account0 to QQ_Account3 are scanned, the record is saved as QQ_Account4, and 4
     * is persisted.
     */
    private void saveAccount() {
        // 删除原来账号信息项（如果存在）
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            GroupInfo account = AccountStore.load(gson, storage, "QQ_Account" + i);
            if (null != account) {
                if (TextUtils.equals(account.name, loginAccount)) {
                    // 删除原来的账号信息
                    AccountStore.remove(storage, "QQ_Account" + i);
                    break;
                }
            }
        }

        saveAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    // 保存账号记录
    private void saveAccountRecord() {

        // The counter is raised before saving, so the new key index is one past the old count.
        app.COUNTQQ++;
        GroupInfo pair = new GroupInfo();
        String name = loginAccount;
        String code = "";
        pair.name = name;
        pair.code = code;
        // One group item is stored per shareholder, holding only the shareholder name.
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            GroupItem groupItem = new GroupItem();
            groupItem.name = shareholder.name;
            pair.items.add(groupItem);
        }
        AccountStore.save(pair, gson, storage, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone step from initData; cancelling it closes this screen. A 577
        // result from any request fills in the returned account.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        }else if(resultCode == 577) {
            accountInput.setText(data.getStringExtra("account_qq_zjzh"));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    /**
     * Draws four random digits as the picture code. In debug builds the field is filled with them
     * when the type is 0; otherwise the field is cleared.
     */
    private void refreshAuthCode() {
        authorBuilder = authCodeBuilder.randomDigits(4);
        iv_authCode.setBackgroundDrawable(authCodeBuilder.createCaptcha(authorBuilder));
        authCodeBuilder.createCaptcha(authorBuilder).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0)
                et_author.setText(authorBuilder);
        } else {
            et_author.setText("");
        }
    }

    /**
     * The check applies only when the verification type is 0 and code mode is 1; any other
     * combination passes. A wrong code fails and draws a new one.
     */
    private boolean validateAuthCode() {
        if (authCodeType != 0)
            return true;
        String authCodeInputStr = et_author.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCodeInputStr.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authorBuilder.equals(authCodeInputStr)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Both branches connect; a denied or cancelled request uses fixed placeholder strings
            // for IMEI and IMSI.
            case 122: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(addressList);
                } else {
                    // permission denied
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
                break;
            }
        }
    }

    public void initBrokerInfo() {
        // Broker setup runs only when the config's qsdm is 0; a missing key gives -1 and returns.
        int qsdm = iniConfig.getInt("login", "qsdm", -1);
        if (qsdm != 0)
            return;
        int code = app.spUtils.getInt("brokers_code");
        // A saved non-zero brokers_code restores the broker and its addresses; 0 means none was
        // chosen, so a prompt is shown.
        if (code != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBroker(app.mBrokersInfo);
        } else {
            tv_exchange_name.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row only opens the broker list when no broker is set or isGpLogin is false.
        if (app.mBrokersInfo != null && app.isGpLogin) {
            return;
        }
        View view = findViewById(R.id.rl_account);
        view.setOnClickListener(this.brokerClickListener);
    }

    /**
     * Shows the broker's name and icon, rebuilds the option server list for it and reloads the
     * trade config.
     */
    private void updateBroker(PairBean pair) {
        tv_exchange_name.setText(pair.name);
        app.mBrokersInfo = pair;
        String icon = "appicon_" + pair.code;
        // The icon is looked up by the resource name "appicon_" plus the code; 0 means no such
        // resource, so the default login icon is used.
        int imgId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        Logger.info(TAG, "imgId:" + imgId);
        iv_exchange_icon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        //遍历地址服务器下发地址
        Set<String> nameSet = new HashSet();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            String serveraddr;
            String add;
            Logger.info(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1 to addrN are read, where N is the number of "|" in the string, and the
            // scan stops at the first missing key. Entries naming the broker and not containing
            // "股票" add their part before the first "|" to the set.
            int num = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= num; i++) {
                add = "addr" + i;
                serveraddr = QuoteUtils.getKeyValue(serverAddrList, add, '=', ',');
                if (!TextUtils.isEmpty(serveraddr)) {
                    if (serveraddr.contains(pair.name)) {
                        if (!serveraddr.contains("股票")) {//期权数据
                            Logger.info(TAG, "serveraddr:" + serveraddr);
                            String name = serveraddr.split("\\|")[0];
                            nameSet.add(name);
                        }
                    }
                } else {
                    break;
                }
            }
        }

        //遍历brokers.cfg文件中的ip
        IniFile mIniFile = new IniFile();
        // The bundled brokers.cfg adds its entries under the same rules; the set drops names found
        // in both sources.
        mIniFile.parse(mIniFile.readText(context, "brokers.cfg"));
        String ac = "addr_list";
        String add = "add";
        String localaddr;
        String addrList = mIniFile.getString(ac, add, "");
        Logger.info(TAG, "addrList=" + addrList);
        int num = countOccurrences(addrList, "|");
        for (int i = 1; i <= num; i++) {
            add = "addr" + i;
            localaddr = QuoteUtils.getKeyValue(addrList, add, '=', ',');
            if (!TextUtils.isEmpty(localaddr)) {
                if (localaddr.contains(pair.name)) {
                    if (!localaddr.contains("股票")) {//期权数据
                        Logger.info(TAG, "localaddr:" + localaddr);
                        String name = localaddr.split("\\|")[0];
                        nameSet.add(name);
                    }
                }
            } else {
                break;
            }
        }
        List<String> allAddresses = new ArrayList<>();
        allAddresses.addAll(nameSet);

        for (String address : allAddresses) {
            Logger.info(TAG, "Final addr--->" + address);
        }


        // The merged list is saved for later use and narrowed to the saved selection for the next
        // connect.
        app.spUtils.putList(allAddresses, "addr_trade_qq");
        this.addressList = filterList(allAddresses, app.spUtils.getString("select_addr_trade_qq"));

        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts non-overlapping-start matches by searching from one past each hit. For "a|b|c" and
     * "|": hits at 1 and 3, then none from 4, so 2 is returned; an empty string returns 0.
     */
    private int countOccurrences(String str, String word) {
        int a = 0;
        int b = -2;

        while (b != -1) {
            if (b == -2) {
                b = -1;
            }
            b = str.indexOf(word, b + 1);

            if (b != -1) {
                a++;
            }
        }
        return a;
    }


    /**
     * Receives a broker picked elsewhere on the main thread; a null broker is ignored, otherwise
     * it is applied and saved to brokers_code and brokers_name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean brokers) {
        PairBean brokersInfo = brokers.getInfo();
        if (brokersInfo == null)
            return;
        updateBroker(brokersInfo);

        app.spUtils.putInt("brokers_code", brokersInfo.code);
        app.spUtils.putString("brokers_name", brokersInfo.name);

    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {

                Intent intent = new Intent(DongFangCaiFuZhengQuanLoginForQQActivity.this.context, QLSelectBrokersActivity.class);
                DongFangCaiFuZhengQuanLoginForQQActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Ignored while the server choice is open. Any showing error dialog is replaced; OK opens the
     * server choice, and exceptions while showing are logged.
     */
    private void showErrorDialog(String msg) {
        if (dialogShowing) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    showBrokerChoice();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.error(DongFangCaiFuZhengQuanLoginForQQActivity.TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists saved servers by field 2 of each "|"-separated address, marking and preselecting the
     * one in use; picking one connects to that address alone. Returns early when no addresses are
     * saved.
     */
    private void showBrokerChoice() {
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String connectAddr = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1)
            return;
        List<String> items = new ArrayList<>();
        int checkedItem = 0;
        for (int i = 0; i < addresses.size(); i++) {
            String address = addresses.get(i);
            String item = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, connectAddr)) {
                item = item + " (当前连接服务器)";
                checkedItem = i;
            }
            items.add(item);
        }
        dialogShowing = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this);
        singleChoiceDialog.setTitle("选择交易服务器");
        singleChoiceDialog.setItems(items, checkedItem, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String s, int which) {
                List<String> selectedAddresses = new ArrayList<>();
                selectedAddresses.add(addresses.get(which));
                Logger.info("address==选择==>" + selectedAddresses.get(0));
                DongFangCaiFuZhengQuanLoginForQQActivity.this.connectTrade(selectedAddresses);
                dialogShowing = false;
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * Returns a list with the first entry containing sub, e.g. ["a|x","b|y"] with sub "b" gives
     * ["b|y"]. An empty sub or no match returns src itself.
     */
    private List<String> filterList(List<String> src, String sub) {
        List<String> list = new ArrayList<>();
        if (! TextUtils.isEmpty(sub)) {
            for(String item : src) {
                if(item.contains(sub)) {
                    list.add(item);
                    break;
                }
            }
        }
        if(list.size() == 0) {
            return src;
        }
        return list;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the result and finishes, then the key still goes to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setResultOnBack();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One entry parsed from the trade config, used for both account types and verification types.
     */
    private class AccountTypeItem {
        public int typeCode;
        public int typeMode;
        public String typeLabel = "";
    }
}
