/*
 * Drives a trade login screen from start to finish. Login options come from a trade config, the
 * inputs and an optional local captcha are checked, a connection is opened through
 * app.mTradeqqNet, and a LoginRequest is sent. Every request first calls setHandler(handler), so
 * replies come back as Messages to processMessage, which steps the flow forward. After a
 * successful login it can show an account hint, a risk dialog, a password-change dialog, or a
 * chain of three questionnaire queries that ends in RiskCheckActivity. It then starts the
 * heartbeat, saves the account record and posts an IntPair event. The fields account, password,
 * authType, accountType and authValue carry state between these asynchronous steps, together with
 * app.qqAccountInfo.basicInfo.
 */
package com.sellalia.ui.caifu.login;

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
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
import com.sellalia.login.QLLoginQQFragment;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * description: 交易登录
 */
public class CaiFuQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The tag is taken from QLLoginQQFragment's simple name, so this fragment's log lines appear
     * under that class's tag rather than its own.
     */
    private static final String TAG = QLLoginQQFragment.class.getSimpleName();
    public Gson gson = new Gson();
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private TextView clearButton; // 刪除按鈕
    private EditText accountInput; // 賬號
    private EditText passwordInput;
    private TextView accountTypeText;
    /**
     * Code of the selected account-type option. It is sent as LoginRequest.accountType and copied
     * into basicInfo on success. Code 7 switches the label to the customer-number wording.
     */
    private int accountType;
    /**
     * Code of the selected security option. Code 0 means the captcha is checked locally, and 4
     * means the auth-code text is sent in the login request. Case 102 can force it to 1 before
     * retrying.
     */
    private int authType;
    private Button loginButton;
    private LinearLayout loginOnLayout; // 打开登录提示框
    private TextView minuteText;
    private ImageView userIcon;
    private EditText authCodeInput;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout; // 验证码布局
    private String account;
    private String password;
    /**
     * Stored as basicInfo.authCode after a login or a password change. modfiyPwd overwrites it
     * with the new password so that the arg1 25 reply saves that value.
     */
    private String authValue;
    /**
     * Digits last produced by refreshAuthCode. checkAuthCode compares the trimmed user input
     * against this value exactly.
     */
    private String authCodeText;
    /**
     * Address list handed to connectTradeServer by the login button. It holds either every saved
     * address or only the first one that contains the selected-address string (see filterAddrs).
     */
    private List<String> tradeAddrs;
    private IniFile tradeConfig = null;
    private DialogUtils messageDialog;
    /**
     * Set to true when the server chooser opens, and reset in connectTradeServer and when an
     * address is confirmed. While it is true, showErrorDialog returns at once.
     */
    private boolean dialogShowing; // 防止地址选择框多次重复弹出
    public SpUtils configManager;
    /**
     * One-character index cut from mutualInfo. It is reused by all three questionnaire requests
     * and passed to RiskCheckActivity as "protical_index".
     */
    private String protocolIndex;
    /**
     * Holds -1 until initViews reads the LoginAuthCode setting. Only the value 1 shows the captcha
     * row and makes checkAuthCode enforce it.
     */
    private int authCodeMode = -1; // 登录验证码模式 1启用 其他禁用
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Keyed by position 0..n-1 in the config string, so get(i) acts as an index lookup, and the
     * dialogs map a chosen position back to an option here.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    /**
     * Security options, filled the same positional way as accountTypes but with the code and flag
     * fields read in swapped order.
     */
    private SparseArray<LoginOption> authCodeTypes = new SparseArray<>();
    private LoginSeekBarPopup popupWindow;
    /**
     * Built from the questions reply (arg1 36); each entry then receives its answer labels from
     * the answers reply (arg1 37). The finished list goes to RiskCheckActivity as a Serializable
     * extra.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    /**
     * Shows the clear button only while the account box holds at least one character, and hides it
     * once the box is empty.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString();
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }

        }
    };
    private Button checkButton;
    /**
     * Opens broker selection when the account row is tapped. loadBrokerInfo attaches it only when
     * no broker is set or app.isGpLogin is false.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Besides returning the layout, this may launch phone verification. When the SmsSwitch setting
     * is 1 and no phone is saved, AuthCodeActivity starts with request code 1, and
     * onActivityResult finishes the host if it comes back with result 0.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            String phone = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phone)) { // 没有绑定手机号，需要验证手机
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }

        return R.layout.ql_activity_login_qq;
    }

    /**
     * Dispatches on msg.what. Code 100 carries step results in arg1, while codes 106, 204 and 102
     * report failures; those paths dismiss the loader and draw a fresh captcha, except where case
     * 102 returns early.
     */
    @Override
    public void processMessage(Message msg) {

        switch (msg.what) {
            case 100: {
                // arg1 0 re-reads all three inputs at this moment, so the login uses whatever the
                // boxes hold now rather than the values checked when the button was clicked.
                if (msg.arg1 == 0) {
                    account = accountInput.getText().toString().trim(); // 账号
                    password = passwordInput.getText().toString().trim(); // 交易密码
                    authValue = authCodeInput.getText().toString().trim(); // 验证码
                    loginWithDevice(account, password, accountType);
                } else if (msg.arg1 == 1) { // 登录成功
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password; // 交易密码
                    app.qqAccountInfo.basicInfo.authCode = authValue;
                    app.spUtils.putString("ACCOUNT" + account, ""); // 保存交易账号(不保存密码)
                    app.echoInfo = app.qqAccountInfo.basicInfo.toDisplayString();

                    // A non-empty accountHint is shown first and its OK button leads on to
                    // showRiskDialog; with no hint the risk step runs directly. Either way the
                    // risk step always follows.
                    String content = app.qqAccountInfo.basicInfo.accountHint;
                    if (!TextUtils.isEmpty(content)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_content", content);
                        bundle.putString("dialog_button", getString(R.string.ql_ok));
                        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                dialog.dismiss();
                                showRiskDialog();
                            }
                        });
                        dialog.show(getFragmentManager(), "accounthint");
                    } else {
                        showRiskDialog();
                    }


                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authValue;
                    app.isTradeLogin = true;
                    finishLoginFlow();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Questions reply. For each row the code calls getTailInt(i) and then reads
                    // int field 682 as the code and string field 685 as the title. For example,
                    // code 3 with title "X" becomes the display title "3、X".
                    RecordTable2 table = ((RecordTable2) msg.obj);
                    // Cleared so that opening the questionnaire a second time does not append to
                    // the earlier list.
                    paperItems.clear();
                    int rows = table.size();
                    for (int i = 0; i < rows; i++) {
                        table.getTailInt(i);
                        int code = table.getInt(682);
                        String title = table.getString(685);
                        ServerInfo server = new ServerInfo();
                        server.code = code;
                        server.title = code + "、" + title;
                        paperItems.add(server);
                    }
                    // Keeps the fixed order questions, then answers (arg1 37), then paper (arg1
                    // 39); each reply triggers the next request with the same protocolIndex.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = ((RecordTable2) msg.obj);
                    int rows = table.size();
                    for (int i = 0; i < rows; i++) {
                        table.getTailInt(i);
                        String content = table.getString(687);
                        // Answers are assigned four per question by row position: rows 0–3 go to
                        // item 0 and rows 4–7 to item 1, so row 9 lands on item 2. The reply must
                        // therefore list exactly four answers per question, in question order, or
                        // get() goes out of range.
                        paperItems.get(i / 4).labels.add(content);
                    }
                    requestPaperInfo(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // Paper reply. Its title from field 693 is bundled with protocolIndex,
                    // from_where 1 and the filled paperItems to start the risk check screen; any
                    // exception while starting it is only printed.
                    RecordTable2 table = ((RecordTable2) msg.obj);

                    String paperTitle = table.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                break;
            }
            // arg1 1 means a connection failure and opens the error dialog, which leads to the
            // server chooser. Otherwise a String obj is shown as a toast, and any other payload
            // shows nothing.
            case 106:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast(msg.obj.toString());
                    }
                }
                refreshAuthCode();
                break;
            // Picks the server-error dialog when the device reports a network, and a network-error
            // toast when it does not.
            case 204:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

            case 102:
                if (msg.obj instanceof String) {
                    String msgInfo = msg.obj.toString();
                    // Special case: when the ini login/qsdm value is exactly 34 and the message
                    // contains the machine-binding text, authType becomes 1 and the login is
                    // re-sent with the stored account and password. The early return keeps the
                    // loader up and the captcha unchanged.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && msgInfo.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        loginWithDevice(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (msgInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // Shows the message only when no messageDialog is open, so a burst of 102
                        // replies does not stack dialogs.
                        if ((messageDialog == null) || !(messageDialog.isShowing())) {
                            showMessage((String) msg.obj);
                        }
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Empty riskInfo goes straight to finishLogin. Otherwise the dialog buttons come from
     * riskButtons, and the tapped item's value is interpreted by riskType. For riskType empty or
     * "0", value "0" does nothing and any other value finishes the login. For "1", value "0" does
     * nothing, "1" or "2" finish, and "3" or "4" open mutualInfo. Any other riskType only closes
     * the dialog.
     */
    private void showRiskDialog() {
        final String riskType = app.qqAccountInfo.basicInfo.riskType;
        final String riskContent = app.qqAccountInfo.basicInfo.riskInfo;


        if (!TextUtils.isEmpty(riskContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskContent);
            bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(item.value)) {

                        } else {
                            finishLogin();
                        }
                    }

                    if ("1".equals(riskType)) {

                        if ("0".equals(item.value)) {

                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            finishLogin();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) { // 互动资料
                            String mutualInfo = app.qqAccountInfo.basicInfo.mutualInfo;
                            if (!TextUtils.isEmpty(mutualInfo)) {
                                if (mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(mutualInfo));
                                    startActivity(intent);
                                } else {
                                    String[] keyValue = mutualInfo.split(",");
                                    protocolIndex = keyValue[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }

                    // riskType "2" follows the same button mapping as "1", but first sends a risk
                    // confirmation carrying the button value whenever accountRisk is "1".
                    String accountRisk = app.qqAccountInfo.basicInfo.accountRisk;
                    if ("2".equals(riskType)) {
                        if ("0".equals(item.value)) {

                            // Value "0" only sends the confirmation (when accountRisk is "1"); the
                            // login is not finished, so the user stays on this screen.
                            if ("1".equals(accountRisk)) {
                                sendRiskConfirm(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(accountRisk)) {
                                sendRiskConfirm(item.value);
                                finishLogin();//登录
                            } else {
                                finishLogin(); //登录
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) { // 互动资料
                            String mutualInfo = app.qqAccountInfo.basicInfo.mutualInfo;
                            if (!TextUtils.isEmpty(mutualInfo)) {
                                if (mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(mutualInfo));
                                    startActivity(intent);
                                } else {
                                    String[] keyValue = mutualInfo.split(",");
                                    protocolIndex = keyValue[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }

                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            finishLogin();
        }

    }

    /**
     * When needModifyPwd is "1", completion is deferred: the password dialog's request must
     * succeed and its arg1 25 reply runs the final steps. finishLoginFlow runs before finish()
     * because it reads the account field and posts the login event.
     */
    private void finishLogin() {
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            finishLoginFlow();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * Every confirmation from the custom view runs modfiyPwd again, so invalid input can be
     * corrected and resubmitted through the same dialog.
     */
    private void showModifyPwdDialog() {
        final View contentView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog choiceDialog = new MultiChoiceDialog(context);
        choiceDialog.setTitle("修改口令");
        choiceDialog.setCustomView(contentView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String content, int position) {
                modfiyPwd(contentView);
            }
        });
        choiceDialog.show();
    }

    /**
     * Checks run in order (old, new, confirm, match), and the first failure shows a toast and
     * returns without sending. A match sends kind 4 with the old and new values after saving the
     * new value as authValue.
     */
    public void modfiyPwd(View view) {
        EditText pwd_EditText = (EditText) view.findViewById(R.id.et_pwd); // 原密码
        EditText newPwd_EditText = (EditText) view.findViewById(R.id.et_newPwd); // 新密码
        EditText confirmPwd_EditText = (EditText) view.findViewById(R.id.et_confirmPwd); // 确认密码
        String pwd = pwd_EditText.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwd_EditText.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwd_EditText.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authValue = newPwd; //认证口令
        sendChangePwd(pwd, newPwd, 4);
    }

    /**
     * The request reuses the logged-in account id and trade password from basicInfo; the old value
     * goes in name and the new one in value. setHandler comes first so the reply reaches
     * processMessage.
     */
    private void sendChangePwd(String okpwd, String npwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem pItem = new ParamItem();
        pItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        pItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        pItem.name = okpwd;
        pItem.value = npwd;
        pItem.kind = pwdType;
        app.mTradeqqNet.changePassword(pItem);
    }

    /**
     * Sends the risk button value in the market field, together with the account id and trade
     * password. Its reply is not handled by a case in processMessage.
     */
    private void sendRiskConfirm(String confirmType) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest bean = new AccountRequest();
        bean.code = app.qqAccountInfo.basicInfo.accountId;
        bean.name = app.qqAccountInfo.basicInfo.tradePassword;
        bean.market = confirmType;
        app.mTradeqqNet.sendConfirmation(bean);
    }

    /**
     * First link of the questionnaire chain; its reply arrives as what 100 with arg1 36.
     */
    private void requestQuestions(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest bean = new AccountRequest();
        bean.code = app.qqAccountInfo.basicInfo.accountId;
        bean.name = app.qqAccountInfo.basicInfo.tradePassword;
        bean.value = index;
        app.mTradeqqNet.queryQuestions(bean);
    }

    /**
     * Second link; its reply arrives as arg1 37 and fills the labels of the items already built
     * from the questions.
     */
    private void requestAnswers(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest bean = new AccountRequest();
        bean.code = app.qqAccountInfo.basicInfo.accountId;
        bean.name = app.qqAccountInfo.basicInfo.tradePassword;
        bean.value = index;
        app.mTradeqqNet.queryAnswers(bean);
    }

    /**
     * Last link; its reply arrives as arg1 39 and launches RiskCheckActivity.
     */
    private void requestPaperInfo(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest bean = new AccountRequest();
        bean.code = app.qqAccountInfo.basicInfo.accountId;
        bean.name = app.qqAccountInfo.basicInfo.tradePassword;
        bean.value = index;
        app.mTradeqqNet.queryPaper(bean);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // initData decides whether to show the captcha row from this value, and checkAuthCode
        // reads it on every login click.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0); // 登录模式控制 1启用 其他禁用
        brokerNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView)rootView.findViewById(R.id.iv_qsicon);
        accountInput = (EditText) rootView.findViewById(R.id.et_user);
        passwordInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginOnLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        configManager = SpUtils.getInstance(context);
        // Number of saved account slots, loaded here so that saveAccountRecord knows how many
        // QQ_Account keys to scan.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        // The watcher starts updating the clear button only from the first edit; the prefilled
        // account in initData triggers it as well.
        accountInput.addTextChangedListener(accountWatcher);

        initListeners();
    }

    /**
     * Broker info loads first, and updateBrokerInfo itself reloads the trade config.
     * loadTradeConfig then runs again for the current config. The last account, the auto-login
     * minutes and the address list are restored afterwards.
     */
    @Override
    public void initData() {
        loadBrokerInfo();
        loadTradeConfig();

        String account = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        // The saved minutes choice wins; without one the label shows app.ProgressTimeQQ as it
        // stands.
        String minutes = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(minutes)) {
            minuteText.setText(minutes + "分钟");
            app.ProgressTimeQQ = minutes;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        } // 登录模式控制显示与隐藏

        // Only mode 1 shows the captcha row and generates the first code. In any other mode the
        // row is hidden and checkAuthCode skips the check.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        //保存查询出来的交易IP地址
        tradeAddrs = filterAddrs(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Does nothing when there are no options, so authType keeps its previous value. Otherwise it
     * uses the saved code, or the first option's code if none is saved, and sets authType to it at
     * the end.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int currCode = app.spUtils.getInt("auth_code_qq", -1);;
            if (currCode == -1) {
                currCode = authCodeTypes.get(0).code;
            }

            // With a single option there is nothing to switch. Code 0 shows the captcha image and
            // hides the switch button; any other code hides the image and shows the button
            // labelled with that option.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                   checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                   checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }

            } else {

                // Labels the switch button with the option matching the current code. If the saved
                // code matches no option, the label is left unchanged but authType still takes
                // that code.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == currCode) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }

                // Code 0 uses plain numeric input next to the captcha image. Any other code uses
                // hidden numeric input with the image hidden, and clears any text already typed.
                if (currCode == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                   checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");

                } else {
                    authCodeImage.setVisibility(View.GONE);
                   checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            authType = currCode;
        }
    }

    /**
     * All of these go to onClick; the iv_accType listener is also set again in loadBrokerInfo,
     * which replaces it with the same listener.
     */
    protected void initListeners() {
        loginButton.setOnClickListener(this);
        loginOnLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // The pattern gives local date and time down to seconds, using the default locale and time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String loginTime = format.format(new Date());
        Logger.info("当前时间：" + loginTime);
        app.spUtils.putString("login_time_qq", loginTime + "");
    }


    //视图的点击事件
    @Override
    //View v 根据id判断是哪个控件被点击
    public void onClick(View v) {
        switch (v.getId()) {
            // The login click checks in order: an empty account, then an empty password, then the
            // captcha. Each failure returns before any network work starts.
            case R.id.btn_login_trade: //登录交易按钮
                //获取输入信息
                account = accountInput.getText().toString().trim(); //账号
                password = passwordInput.getText().toString().trim(); //交易密码
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！"); //toast消息提示
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!checkAuthCode()) {
                    return;
                }
                //解决安卓6.0以上版本不能读取IMEI的问题

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");//没有已授权，则调用系统授权对话框
                    // Request code 122 is matched in onRequestPermissionsResult, which continues
                    // the login there, so this branch does not connect by itself.
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");//已经授权


                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(tradeAddrs);
                }
                break;
            case R.id.layout_loginqq_on:
                // A new popup is built on every click. The minutes chosen in it are saved under
                // ProgressTimeQQ_progress and in app.ProgressTimeQQ, and initData restores them.
                popupWindow = new LoginSeekBarPopup(getActivity(), 0);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(loginOnLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {

                        @Override
                        public void onLoginConfirmed(String result) {
                            minuteText.setText(result + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", result);
                            app.ProgressTimeQQ = result;
                        }
                    });
                }
                break;
            case R.id.iv_user: // 账号
                // AccountManageActivity is opened for a result. onActivityResult fills the account
                // box from "account_qq_zjzh" whenever the result code is 577.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size() );
                // With one option or none there is nothing to choose, so the dialog is not opened.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;

            case R.id.bt_check:

                // The same rule applies to security options: the switch dialog opens only when
                // there are at least two.
                if (authCodeTypes.size() <= 1) {
                    return;
                }

                showAuthCodeDialog(authCodeTypes);

                break;
            case R.id.tv_clear: // 清除账号
                accountInput.setText("");
                break;

        }
    }

    /**
     * Login continues whether or not the permission is granted. A denial sends fixed marker
     * strings in place of the IMEI and IMSI.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTradeServer(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI"; // 没有IMEI值
                    app.IMSI = "NoPermissionGetIMSI"; // 没有IMSI值
                    connectTradeServer(tradeAddrs);
                }
                break;
            }
        }
    }

    /**
     * Builds both option lists from the trade config's login section. Items are separated by '|'
     * and fields within an item by ','. Account types read field 1 as the label, field 2 as the
     * code and field 3 as the flag; security types read field 3 as the code and field 2 as the
     * flag.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        String typeAccount = tradeConfig.getString("login", "账号类型", "");
        String typeAuth = tradeConfig.getString("login", "安全方式", "");
        //获取交易配置文件的版本号
        app.fileVersion = tradeConfig.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + typeAccount);
        Logger.debug(TAG, "安全方式:" + typeAuth);

        //分离账号类型字符串
        String[] accTypeArray = typeAccount.split("\\|");
        accountTypes.clear();
        if (accTypeArray.length > 0) {
            for (int i = 0; i < accTypeArray.length; i++) {
                LoginOption loginOption = new LoginOption();
                loginOption.label = QuoteUtils.getField(accTypeArray[i], 1, ','); // 标题
                loginOption.code = QuoteUtils.getIntField(accTypeArray[i], 2, ','); // 代码
                loginOption.flag = QuoteUtils.getIntField(accTypeArray[i], 3, ','); // 标识
                accountTypes.put(i, loginOption);
            }

        }

        // -1 marks "nothing saved". In that case the first option's code is used; code 7 picks the
        // customer-number label and every other code the fund-account label.
        int savedType = app.spUtils.getInt("account_type_qq", -1);;
        if (savedType == -1) { // 默认选择第一项
            savedType = accountTypes.get(0).code;
        }
        if (savedType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = savedType;

        //分离安全方式字符串
        String[] authTypeArray = typeAuth.split("\\|");
        authCodeTypes.clear();
        if (accTypeArray.length > 0) {
            for (int i = 0; i < authTypeArray.length; i++) {
                LoginOption loginOption = new LoginOption();
                loginOption.label = QuoteUtils.getField(authTypeArray[i], 1, ','); // 标题
                loginOption.code = QuoteUtils.getIntField(authTypeArray[i], 3, ','); // 代码
                loginOption.flag = QuoteUtils.getIntField(authTypeArray[i], 2, ','); // 标识
                authCodeTypes.put(i, loginOption);
            }
        }

        // Applies the freshly parsed security options to the inputs and sets authType.
        updateAuthCodeView();
    }

    /**
     * 根据配置文件中拿到的数据生成自定义单项选择的弹框
     */
    private void showAccountTypeDialog(final SparseArray<LoginOption> typeArray) {

        // Preselects the option whose code equals accountType; if several match, the last one
        // wins, and with no match the first option is preselected.
        int checkedId = 0;
        String[] accTypes = new String[typeArray.size()];
        for (int i = 0; i < typeArray.size(); i++) {
            if (typeArray.get(i).code == accountType) {
                checkedId = i;
            }
            accTypes[i] = typeArray.get(i).label;
        }

        final MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());
        choiceDialog.setItems(accTypes, checkedId, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String content, int position) {
                // The choice is saved to preferences so that the next loadTradeConfig restores it
                // in place of the first option.
                app.spUtils.putInt("account_type_qq", typeArray.get(position).code);
                accountType = typeArray.get(position).code;

                if (typeArray.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        choiceDialog.show();

    }

    /**
     * 根据配置文件中拿到的数据生成自定义单项选择的弹框
     */
    private void showAuthCodeDialog(final SparseArray<LoginOption> typeArray) {
        // Preselection follows authType in the same way the account-type dialog follows
        // accountType.
        int checkedId = 0;
        String[] accTypes = new String[typeArray.size()];
        for (int i = 0; i < typeArray.size(); i++) {
            if (typeArray.get(i).code == authType) {
                checkedId = i;
            }

            accTypes[i] = typeArray.get(i).label;
        }

        final MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());


        choiceDialog.setItems(accTypes, checkedId, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String content, int position) {
                app.spUtils.putInt("auth_code_qq", typeArray.get(position).code);
                authType = typeArray.get(position).code;

                // Choosing code 0 switches to the captcha with a newly drawn code. Any other code
                // hides the image, masks the numeric input and clears it.
                if (typeArray.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(content);
            }
        });
        choiceDialog.show();
    }

    //根据拿到的交易服务器地址去连接交易服务器
    private void connectTradeServer(List<String> addrs) {
        // Reset here so that an error from this attempt can open the error dialog again.
        // app.initQqTradeNet builds the connection from the given list, and a null result means no
        // address was usable.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrs);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + (app.mTradeqqNet.isConnected()));
        // An existing connection goes straight to loginTrade; otherwise connect() is called and
        // the rest of the flow waits for handler messages.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else { // 已连接
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * Uses the device id from AddressResolver when it resolves and falls back to
     * DeviceUtils.getDeviceId() on failure. Both paths send the same request.
     */
    public void loginWithDevice(final String userName, final String pwd, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String result) {
                sendLoginRequest(userName, pwd, accountType, result);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(userName, pwd, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * clientType 6 and flag 0 are fixed for every request. The phone number, MAC address, IMEI and
     * IMSI come from preferences, the device and the app.
     */
    private void sendLoginRequest(String userName, String pwd, int accountType, String result) {
        //执行登录请求
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType; // 登录账号类型
        loginRequest.clientType = 6; // 通信方式
        loginRequest.flag = 0; // 加密方式
        loginRequest.account = userName; // 账号
        loginRequest.password = pwd; // 交易密码
        loginRequest.phone = app.spUtils.getString("phone"); // 手机号码
        loginRequest.deviceId = result; // 终端硬件信息
        loginRequest.macAddress = DeviceUtils.getMacAddress(context); // 物理网卡地址
        loginRequest.imei = app.IMEI; // IMEI号

        //获取IMSI值
        loginRequest.imsi = app.IMSI; // IMSI号
        loginRequest.version = "V5.2.0.217(20191223-1)"; // 版本号
        loginRequest.fundAccount = app.yybCode; // 营业部代码

        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;// 操作系统信息

        // 认证方式为4时需要传认证口令
        if (authType == 4) {
            loginRequest.authType = authType;
            loginRequest.authCode = authCodeInput.getText().toString().trim(); // 认证口令
        } else {
            loginRequest.authType = authType;
            loginRequest.authCode = ""; // 认证口令
        }
        //传递交易配置文件的版本号
        loginRequest.fileVersion = app.fileVersion;
        // The request is serialized to JSON after sending and kept in app.qqLoginInfo, password
        // included.
        app.mTradeqqNet.sendAccountRequest(loginRequest);
        // 缓存登录信息
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * The heartbeat starts on a new thread. The account is saved so that initData prefills it next
     * time, and IntPair(1, 3) is posted to EventBus subscribers.
     */
    private void finishLoginFlow() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();

        app.spUtils.putString("account_qq", account);
        saveAccountRecord();
        EventBus.getDefault().post(new IntPair(1, 3));
    }

    /**
     * 保存账号记录
     */
    private void saveAccountRecord() {
        // Scans slots 0 to COUNTQQ, removes the first slot whose stored name equals the account,
        // then appends a new slot. For example, with COUNTQQ 2 it scans slots 0, 1 and 2, writes
        // the record to slot 3 and saves 3. A removed slot's index is not reused.
        for (int i = 0; i < app.COUNTQQ + 1; i++) { //+1是为了保存新增账号
            if (AccountStore.load(gson, configManager, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, configManager, "QQ_Account" + i).name, account)) {
                AccountStore.remove(configManager, "QQ_Account" + i);
                break;// 有相同账号就删除
            }
        }
        saveAccountToStore();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 账号保存
     */
    private void saveAccountToStore() {
        // The counter is incremented before the key is built, so the new record always lands in
        // the slot numbered by the new count.
        app.COUNTQQ = app.COUNTQQ + 1; // 标记账号保存数量
        GroupInfo sessionGroup = new GroupInfo();
        String sessionName = account;
        String sessionCode = "";
        sessionGroup.name = sessionName;
        sessionGroup.code = sessionCode; // 账号(不保存密码)
        // Each shareholder becomes one item that stores only its name; the group's code is left
        // empty.
        for (AccountInfo.Shareholder richInfo : app.qqAccountInfo.shareholders) {
            String richText = richInfo.name;
            GroupItem item = new GroupItem();
            item.name = richText;
            sessionGroup.items.add(item);
        }
        AccountStore.save(sessionGroup, gson, configManager, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Request 1 is the phone check started in getLayoutId. Backing out of it (result 0) posts
        // IntPair(0) and closes the host activity.
        if (requestCode == 1 && resultCode == 0) { // 验证手机号回退
            EventBus.getDefault().post(new IntPair(0));
            getActivity().finish();
        } else if (resultCode == 577) { // 选择账号
            accountInput.setText(data.getStringExtra("account_qq_zjzh"));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // 生成验证码
        authCodeText = captchaGenerator.randomDigits(4);
        // Generates four random digits and draws them as the image background. The bitmap recycled
        // on the next line comes from a second createCaptcha call, not from the drawable that was
        // set. Debug builds with authType 0 prefill the input; release builds clear it.
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));
        captchaGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(authCodeText); // 显示验证码
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * 验证码检测
     */
    private boolean checkAuthCode() {
        // Returns true at once for any authType other than 0, or when authCodeMode is not 1.
        // Otherwise the trimmed input must be non-empty and equal authCodeText exactly; for
        // example, generated "0472" with typed " 0472 " passes.
        if (authType != 0) return true; // 验证码为0的时候才判断验证码
        String authCode = authCodeInput.getText().toString().trim();
        boolean isOpenAuthCode = true;
        if (authCodeMode == 1) { // 登录模式开启
            isOpenAuthCode = true;
        } else {
            isOpenAuthCode = false;
        }
        if (!isOpenAuthCode) {
            return true;
        }
        if (authCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!authCodeText.equals(authCode)) {
            showMessage("验证码不正确!");
            // A wrong entry replaces the code, so the next attempt must match the new image.
            refreshAuthCode(); // 刷新验证码
            return false;
        }
        return true;
    }

    public void loadBrokerInfo() {
        // Runs only when the ini login/qsdm value is exactly 0; the default -1 also returns here.
        // A saved non-zero broker code restores the broker and its addresses.
        int brokersCode = app.getMIniFile().getInt("login", "qsdm", -1);
        if (brokersCode != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection only when no broker is set or app.isGpLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }

    }

    /**
     * Runs on the main thread and ignores events that carry no broker. The broker is saved so that
     * loadBrokerInfo restores it on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean brokerInfo = wrapperBean.getInfo();
        if (brokerInfo == null) return;
        updateBrokerInfo(brokerInfo);
        app.spUtils.putInt("brokers_code", brokerInfo.code);
        app.spUtils.putString("brokers_name", brokerInfo.name);
    }

    /**
     * Sets the broker name and icon, collects the trade addresses for this broker from two
     * sources, saves them, resets the trade config and reloads the login options. The order
     * matters because loadTradeConfig reads the newly reset config.
     */
    private void updateBrokerInfo(PairBean brokerInfo) {
        brokerNameText.setText(brokerInfo.name);
        app.mBrokersInfo = brokerInfo;
        //更新标题图标

        String fileName = "appicon_" + brokerInfo.code;
        int imgId = getResources().getIdentifier(fileName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);

        // getIdentifier returns 0 when no "appicon_"+code mipmap exists, so the default login icon
        // is shown in that case.
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);//根据券商id动态加载logo

        //更新服务器地址
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1..addrN are read, where N is the number of '|' characters. For
            // "addr1=a|x,addr2=b|y" N is 2, so addr1 and addr2 are read; the loop stops early at
            // the first empty value.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                }

                // Keeps an entry only if it contains the broker name and not the string "股票", and
                // stores only the part before its first '|'.
                if (serveraddr.contains(brokerInfo.name) && !serveraddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serveraddr);
                    String[] sd = serveraddr.split("\\|");
                    addrSet.add(sd[0]);
                }

            }
        }

        // The bundled brokers.cfg is scanned with the same rules; the HashSet drops duplicates of
        // addresses already taken from preferences.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String serveraddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serveraddr)) {
                break;
            }

            if (serveraddr.contains(brokerInfo.name) && !serveraddr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + serveraddr);
                String[] sd = serveraddr.split("\\|");
                addrSet.add(sd[0]);
            }
        }

        List<String> addrs = new ArrayList<>();
        // Copying from the HashSet does not keep insertion order, so the saved address order can
        // differ between calls.
        addrs.addAll(addrSet);
        for (String addr : addrs) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        app.spUtils.putList(addrs, "addr_trade_qq");
        tradeAddrs = filterAddrs(addrs, app.spUtils.getString("select_addr_trade_qq"));

        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        //重新加载需要的信息，账号类型，验证码等
        loadTradeConfig();

    }

    //计算某个字符串中含有另一个关键字的数目
    private int countOccurrences(String src, String find) {
        // -2 marks the first pass so that the search starts at index 0. Every later search starts
        // one past the last hit, so overlapping matches count: "a|b|c" with "|" gives 2, and a
        // string with no match gives 0.
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) { // 第一次查找
                index = -1;
            }
            index = src.indexOf(find, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void showErrorDialog(String text) {
        // Suppressed while the server chooser is open. Any dialog already showing is closed and
        // replaced, and OK opens the chooser.
        if (dialogShowing) {
            return;
        }
        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new DialogUtils(context, "提示", text, null, true);
            messageDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    messageDialog.dismiss();
                }

                @Override
                public void onClickCancel() {//点击取消只是关闭弹框。
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showAddressDialog() {
        // Lists every saved address using the second '|' field as display text. The address
        // matching app.mConnectAddress.qqAddress is preselected and marked as current; an empty
        // list shows nothing.
        final List<String> addrs = app.spUtils.getList("addr_trade_qq");
        final String addr = app.mConnectAddress.qqAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> select = new ArrayList<>();
        int checkIndex = 0;
        int i = 0;
        for (String strAddr : addrs) {
            String showAddr = QuoteUtils.getField(strAddr, 2, '|');
            if (TextUtils.equals(strAddr, addr)) {
                checkIndex = i;
                showAddr += " (当前连接服务器)";
            }
            select.add(showAddr);
            i++;
        }
        dialogShowing = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setTitle("选择交易服务器");
        choiceDialog.setItems(select, checkIndex, new SingleChoiceDialog.OnConfirmListener() {

            @Override
            public void onItemConfirmed(String content, int position) {
                // Reconnects with only the confirmed address, instead of the full list held in
                // tradeAddrs.
                List<String> addrList = new ArrayList<>();
                addrList.add(addrs.get(position));
                Logger.debug("address==选择==>" + addrList.get(0));
                connectTradeServer(addrList);
                dialogShowing = false;
            }
        });
        choiceDialog.show();
    }

    // 取第一个包含指定值的地址，没有则返回原列表
    private List<String> filterAddrs(List<String> list, String filterValue) {
        // Example: with filter "b", ["a","bc","bd"] gives ["bc"]. With an empty filter or no
        // match, the same list object passed in is returned, not a copy.
        List<String> resultList = new ArrayList<>();
        if (!TextUtils.isEmpty(filterValue)) {
            for (String str : list) {
                if (str.contains(filterValue)) {
                    resultList.add(str);
                    break;
                }
            }
        }
        if (resultList.size() == 0) {
            return list;
        }
        return resultList;
    }

    /**
     * One option parsed from the trade config. code is the value persisted and sent, and label is
     * the text shown in the dialogs and on the switch button.
     */
    private class LoginOption {
        public String label = "";
        public int code;
        public int flag;
    }

}
