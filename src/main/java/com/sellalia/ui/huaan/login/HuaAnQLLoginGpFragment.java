/*
 * Drives the stock-trading login screen. initViews binds the widgets and initData fills them: it
 * loads the chosen broker's server addresses and reads the trade config, which builds the
 * account-type and security-mode choices, the optional branch spinner and the local captcha. A
 * login click checks the inputs, settles phone-state permission and connects mobileApp.mTradegpNet
 * with this fragment's handler. Replies come back through processMessage: a connect stage sends
 * the login, and a successful login may pass through notice, risk and password-change dialogs
 * before onLoginSuccess saves the account, time and branch and finishes the activity. Fields such
 * as account, password, authCodeType, protocolIndex and addrList carry state between these
 * asynchronous steps.
 */
package com.sellalia.ui.huaan.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.sellalia.login.QLLoginGpFragment;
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

public class HuaAnQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Takes the simple name of QLLoginGpFragment rather than this class, so log lines from here
     * appear under that other class's tag.
     */
    private static final String TAG = QLLoginGpFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. Each entry is "name,code", built by
     * loadYybConfig. YybAdapter reports zero rows while it is null.
     */
    private static String[] depNames = null;
    /**
     * Loaded by loadYybConfig only when branch selection is on. It supplies the DepAccount count
     * and the dep1..depN entries.
     */
    protected IniFile zhongtaiIni;
    private TextView tvTitle;
    private TextView tvBack, tvQs;
    private ImageView ivQsIcon;

    private EditText etUser;
    private EditText etPwd;
    private EditText etAuthCode;
    private TextView tvType;
    private Button btnLogin;
    private LinearLayout layoutLoginGpOn;
    private TextView tvMinute;
    private Spinner spinnerYyb;
    private TextView tvYyb;
    private RelativeLayout rlYybCode;
    private ImageView ivYyb;
    private ImageView ivUser;
    private ImageView ivAuthCode;
    private RelativeLayout rlLoginAuthCode;

    /**
     * SpUtils instance that AccountStore uses to load, remove and save the numbered GP_Account
     * records.
     */
    public SpUtils accountStore;
    public Gson gson = new Gson();
    private YybAdapter yybAdapter = null;
    /**
     * Set to 1 when the trade config asks for a branch, otherwise -1. saveBusinessCode persists
     * the spinner index only in mode 1.
     */
    private int yybMode = -1;
    private String selectedYyb = "";
    /**
     * Spinner position of the chosen branch. It stays -1 until the spinner reports a selection.
     */
    private int yybIndex = -1;
    /**
     * Read from LoginAuthCode/authcode. A value of 1 shows the captcha row and makes checkAuthCode
     * enforce it.
     */
    private int authCodeEnabled = -1;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Digits most recently drawn by refreshAuthCode. checkAuthCode compares typed input against
     * this exact string.
     */
    private String currentAuthCode;
    private IniFile tradeCfg = null;
    /**
     * Keyed by config position 0..n-1, so get(i) works as a list index in the loops and pickers.
     */
    private SparseArray<AccountItem> accountTypes = new SparseArray<>();
    /**
     * Security modes in config order. typeCode 0 means the locally drawn captcha; typeCode 4 sends
     * the typed code with the login request.
     */
    private SparseArray<AccountItem> authCodeTypes = new SparseArray<>();
    private TextView tvClear;
    private Button btCheck;
    private int accountType;//账户类型
    private int authCodeType;//安全方式
    private String account;
    private String password;
    private String authCode;
    /**
     * Recreated on each click of the timeout row; it lets the user pick the order-timeout minutes.
     */
    LoginSeekBarPopup riskPopup;
    /**
     * Filled in three stages: questions (arg1 36), their answer texts (37), and then the paper
     * reply (39). It is then sent to RiskCheckActivity as a Serializable; ArrayList implements
     * that interface.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    private QlMobileApp mobileApp;

    /**
     * Candidate trade-server addresses, narrowed to the saved selection by filterAddrList.
     * initData and applyBrokerInfo set it; connectTrade receives it.
     */
    private List<String> addrList;//连接地址
    private DialogUtils errorDialog;
    /**
     * True while the server chooser is open, so showErrorDialog stays silent. connectTrade and a
     * chooser confirmation reset it.
     */
    private boolean dialogShowing;

    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniConfig = app.getMIniFile();
        int isshow = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (isshow == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }


    @Override
    public void processMessage(Message msg) {

        switch (msg.what) {
            case 100:
                // Stage 0 re-reads the three inputs, so the request carries what is on screen at
                // this moment. It then starts the device-id lookup and login with the current
                // accountType.
                if (msg.arg1 == 0) {
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    authCode = etAuthCode.getText().toString().trim();
                    loginTrade(account, password, accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    // On login success the chosen auth type, account type, password and auth code
                    // are copied into gpAccountInfo.basicInfo. Later requests, such as the risk
                    // queries and the password change, read the id and password from there.
                    dismissLoading();
                    mobileApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCode;
                    mobileApp.spUtils.putString("ACCOUNT" + account, "");

                    // With gpSdxEnable, a non-empty loginNotice is shown first and its button
                    // leads to showRiskInfo. Without a notice, showRiskInfo runs at once. When the
                    // flag is off, the notice and risk dialogs are skipped entirely.
                    if (app.gpSdxEnable) {
                        String dialogContent = app.gpAccountInfo.basicInfo.loginNotice;//登录弹出信息
                        if (!TextUtils.isEmpty(dialogContent)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", dialogContent);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                                    dialog.dismiss();

                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }

                    } else
                        proceedLogin();
                }
                //认证口令修改成功
                else if (msg.arg1 == 25) {
                    // Reply to the password change sent from modfiyPwd. authCode already holds the
                    // new value that modfiyPwd set, so it is stored and the login completes
                    // through onLoginSuccess.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = authCode;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    // Question list of the risk survey. For each row, getTailInt is called with
                    // the row index before that row's fields are read. Each question gets a
                    // 1-based sortOrder, and its title is prefixed with it, so the third row
                    // becomes "3、" followed by the title. The chain then asks for answers with the
                    // same protocolIndex.
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    paperItems.clear();
                    int count = recordTable.size();
                    for (int i = 0; i < count; i++) {
                        recordTable.getTailInt(i);
                        int paperCode = recordTable.getInt(682);
                        String title = recordTable.getString(685);
                        int score = recordTable.getInt(683);

                        ServerInfo info = new ServerInfo();
                        info.code = paperCode;
                        info.sortOrder = i + 1;//排序
                        info.level = score;
                        info.title = info.sortOrder + "、" + title;

                        paperItems.add(info);
                    }

                    requestAnswers(protocolIndex);

                } else if (msg.arg1 == 37) {
                    // Each answer text is appended to the labels of the question whose code
                    // matches. An answer with no matching question is dropped. The chain then asks
                    // for the paper, again using protocolIndex.
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    int count = recordTable.size();
                    for (int i = 0; i < count; i++) {
                        recordTable.getTailInt(i);
                        String answerDesc = recordTable.getString(687);
                        ServerInfo info = ServerInfo.findByCode(recordTable.getInt(682), paperItems);
                        if (info != null)
                            info.labels.add(answerDesc);
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    // The last step of the chain opens RiskCheckActivity with the paper title, the
                    // protocol index under the key "protical_index", from_where 2 and the gathered
                    // questions. Any exception while starting it is only printed.
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    String title = ((RecordTable2) msg.obj).getString(693);

                    try {
                        Intent riskIntent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("paper_title", title);
                        extras.putString("protical_index", protocolIndex);
                        extras.putInt("from_where", 2);
                        extras.putSerializable("paper_item", (Serializable) paperItems);
                        riskIntent.putExtras(extras);
                        getActivity().startActivity(riskIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Error text. When login/qsdm is 34 and the text reports the machine-binding message,
            // authCodeType is forced to 1 and the login is retried at once; that early return
            // leaves the loading dialog up and skips the captcha refresh. A connection-failure
            // text opens the error dialog with the server chooser. Other texts are shown only
            // while no error dialog is visible.
            case 102://错误信息
                if (msg.obj instanceof String) {
                    String rsp = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && rsp.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginTrade(account, password, accountType);
                        return;
                    }

                    dismissLoading();
                    if (rsp.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                // Every failed attempt draws a new captcha, so a retry cannot reuse the old code.
                refreshAuthCode();
                break;
            case 107:
                // Clears the stock-login flag. arg1 1 is handled as a connection failure with the
                // server chooser; any other arg1 shows the text as a toast.
                mobileApp.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 205://连接失败
                // The chooser dialog is offered only when the device has a network; without one, a
                // plain toast asks the user to check it.
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Shows riskInfo with the buttons from riskButtons; without riskInfo, proceedLogin runs
     * directly. The click result depends on riskMode and the button value. With an empty or "0"
     * mode, button "0" leaves the user on this screen and any other button continues the login.
     * Values that no branch below lists do nothing.
     */
    private void showRiskInfo() {
        String dialogContent = app.gpAccountInfo.basicInfo.riskInfo;//测评后，登录弹出消息
        if (!TextUtils.isEmpty(dialogContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", dialogContent);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            String riskMode = app.gpAccountInfo.basicInfo.riskMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                    dialog.dismiss();

                    if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if ("0".equals(button.value)) {
                            return;
                        } else {
                            proceedLogin();
                        }
                    }

                    // In mode "1", buttons "1" and "2" continue the login, while "3" and "4" open
                    // the risk survey taken from riskUrl.
                    if ("1".equals(riskMode)) {
                        if ("0".equals(button.value)) {
                            return;
                        } else if ("1".equals(button.value) || "2".equals(button.value)) {
                            proceedLogin();
                        } else if ("3".equals(button.value) || "4".equals(button.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                // A URL starting with http opens in a browser through ACTION_VIEW.
                                // Any other text carries a protocol index: the first character
                                // after the first comma, so "x,3a" gives "3".
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent viewIntent = new Intent();
                                    viewIntent.setAction("android.intent.action.VIEW");
                                    viewIntent.setData(Uri.parse(url));
                                    startActivity(viewIntent);
                                } else {
                                    try {
                                        protocolIndex = url.split(",")[1].substring(0, 1);
                                        Log.d(TAG, "mutualInfoClick: " + protocolIndex);

                                        requestRiskInfo(protocolIndex);
                                    } catch (Exception e) {
                                        protocolIndex = "1";
                                        Log.d(TAG, "mutualInfoClick: " + protocolIndex);

                                        requestRiskInfo(protocolIndex);
                                    }
                                }
                            }
                        }
                    }

                    String riskAnswerFlag = app.gpAccountInfo.basicInfo.riskAnswerFlag;
                    // In mode "2", the chosen button is reported through sendRiskAnswer only when
                    // riskAnswerFlag is "1". Button "0" never continues the login, buttons "1" and
                    // "2" always do, and "3" and "4" open the survey the same way as in mode "1".
                    if ("2".equals(riskMode)) {
                        if ("0".equals(button.value)) {
                            if ("1".equals(riskAnswerFlag)) {
                                sendRiskAnswer(button.value);
                            }
                        } else if ("1".equals(button.value) || "2".equals(button.value)) {
                            if ("1".equals(riskAnswerFlag)) {
                                sendRiskAnswer(button.value);
                                proceedLogin();
                            } else {
                                proceedLogin();
                            }
                        } else if ("3".equals(button.value) || "4".equals(button.value)) {

                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent viewIntent = new Intent();
                                    viewIntent.setAction("android.intent.action.VIEW");
                                    viewIntent.setData(Uri.parse(url));
                                    startActivity(viewIntent);
                                } else {
                                    try {
                                        protocolIndex = url.split(",")[1].substring(0, 1);
                                        Log.d(TAG, "mutualInfoClick: " + protocolIndex);

                                        requestRiskInfo(protocolIndex);
                                    } catch (Exception e) {
                                        protocolIndex = "1";
                                        Log.d(TAG, "mutualInfoClick: " + protocolIndex);

                                        requestRiskInfo(protocolIndex);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * A needModifyPwd of "1" holds the login until the password change succeeds, which arrives as
     * arg1 25. Otherwise the stock-login flag is set and the success steps run.
     */
    private void proceedLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd))//需要修改口令
            showChangePwdDialog();
        else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    private void showChangePwdDialog() {
        // Inflates the old/new/confirm password form. Confirming the dialog hands the inflated
        // view to modfiyPwd for checking.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String selectedText, int position) {//密码修改
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * All three fields must be non-empty and the new value must equal the confirmation; any
     * failure shows a toast and sends nothing. authCode takes the new value before sending, so the
     * arg1 25 reply stores it.
     */
    public void modfiyPwd(View dialogView) {
        EditText oldet = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText newet = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText ensureet = (EditText) dialogView.findViewById(R.id.et_confirmPwd);

        final String oldPwd = oldet.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        final String newPwd = newet.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = ensureet.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        authCode = newPwd;
        sendPasswordChange(oldPwd, newPwd, 4);
    }

    //风险测评回答
    private void sendRiskAnswer(String answer) {
        // The handler is reset first so the reply reaches this fragment. The answer index travels
        // in the market field, and code and name carry the account id and trade password.
        app.mTradegpNet.setHandler(handler);
        AccountRequest userInfo = new AccountRequest();
        userInfo.code = app.gpAccountInfo.basicInfo.accountId;
        userInfo.name = app.gpAccountInfo.basicInfo.tradePassword;
        userInfo.market = answer;//答案序号
        app.mTradegpNet.sendConfirmation(userInfo);
    }

    //协议编号
    private String protocolIndex;

    /**
     * First step of the survey chain. The protocol index travels in the value field, and the reply
     * arrives as arg1 36.
     */
    private void requestRiskInfo(String protolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest info = new AccountRequest();
        info.code = app.gpAccountInfo.basicInfo.accountId;
        info.name = app.gpAccountInfo.basicInfo.tradePassword;
        info.value = protolIndex;//协议编号
        app.mTradegpNet.queryQuestions(info);
    }

    /**
     * Second step, triggered by the question reply; its reply arrives as arg1 37.
     */
    private void requestAnswers(String protolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest info = new AccountRequest();
        info.code = app.gpAccountInfo.basicInfo.accountId;
        info.name = app.gpAccountInfo.basicInfo.tradePassword;
        info.value = protolIndex;//协议编号
        app.mTradegpNet.queryAnswers(info);
    }

    /**
     * Third step, triggered by the answer reply; its reply arrives as arg1 39 and opens the survey
     * screen.
     */
    private void requestPaper(String protolIndex) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest info = new AccountRequest();
        info.code = app.gpAccountInfo.basicInfo.accountId;
        info.name = app.gpAccountInfo.basicInfo.tradePassword;
        info.value = protolIndex;//协议编号
        app.mTradegpNet.queryPaper(info);
    }

    /**
     * The current account id and trade password identify the session. The old and new values
     * travel in name and value, and passwdType goes in kind; modfiyPwd passes 4.
     */
    private void sendPasswordChange(String oldPwd, String newPwd, int passwdType) {
        app.mTradegpNet.setHandler(handler);
        ParamItem userInfo = new ParamItem();
        userInfo.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        userInfo.password = app.gpAccountInfo.basicInfo.tradePassword;
        userInfo.name = oldPwd;
        userInfo.value = newPwd;
        userInfo.kind = passwdType;
        app.mTradegpNet.changePassword(userInfo);
    }

    @Override
    public void initViews() {
        // Hides the shared title bar and reads whether the captcha is enabled before the views
        // that depend on it are bound.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeEnabled = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvBack = (TextView) rootView.findViewById(R.id.tv_back);
        tvQs = (TextView) rootView.findViewById(R.id.tv_qs);
        ivQsIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        etUser = (EditText) rootView.findViewById(R.id.et_user);
        etPwd = (EditText) rootView.findViewById(R.id.et_pwd);
        tvType = (TextView) rootView.findViewById(R.id.tv_type);
        btnLogin = (Button) rootView.findViewById(R.id.btn_login_trade);
        layoutLoginGpOn = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        tvMinute = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        spinnerYyb = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        tvYyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        rlYybCode = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        ivYyb = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        ivUser = (ImageView) rootView.findViewById(R.id.iv_user);
        etAuthCode = (EditText) rootView.findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        rlLoginAuthCode = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) rootView.findViewById(R.id.tv_clear);

        accountStore = SpUtils.getInstance(getActivity());
        // Restores the count of saved stock accounts. saveGpAccount treats it as the highest
        // GP_Account index in use.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        btCheck = (Button) rootView.findViewById(R.id.bt_check);
        // Shows or hides the clear button as the account text changes.
        etUser.addTextChangedListener(clearWatcher);

        initListeners();
    }

    /**
     * Every listener points at this fragment's onClick, which tells the views apart by id.
     */
    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLoginGpOn.setOnClickListener(this);
        rlYybCode.setOnClickListener(this);
        ivYyb.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Runs first because a saved broker rebuilds the address list and reloads the trade config
        // through applyBrokerInfo; loadTradeConfig then runs again for the default config.
        initBrokerInfo();

        loadTradeConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        // Restores the last account that logged in and puts the cursor after it.
        String lastAccount = app.spUtils.getString("account_gp");

        if (!TextUtils.isEmpty(lastAccount)) {
            etUser.setText(lastAccount);
            etUser.setSelection(etUser.getText().toString().trim().length());
        }

        if (authCodeEnabled == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else
            rlLoginAuthCode.setVisibility(View.GONE);

        //设置委托超时的时间
        String timeo = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        // A saved timeout choice overrides the app's default ProgressTimeGP, so the label and the
        // app state agree.
        if (!TextUtils.isEmpty(timeo)) {
            tvMinute.setText(timeo + "分钟");
            mobileApp.ProgressTimeGP = timeo;
        } else
            tvMinute.setText(mobileApp.ProgressTimeGP + "分钟");


        // Starts from the addresses saved for the current broker, narrowed to the user's earlier
        // server choice when it matches one of them.
        addrList = mobileApp.spUtils.getList("addr_trade_gp");
        String selectedAddr = mobileApp.spUtils.getString("select_addr_trade_gp");
        addrList = filterAddrList(addrList, selectedAddr);
    }

    /**
     * Does nothing when no security modes exist, and authCodeType keeps its value. The saved
     * "auth_code_gp" wins; otherwise the first mode's typeCode is used. For example, modes 0 and 4
     * with nothing saved choose 0, which shows both the captcha image and the mode button.
     */
    private void refreshAuthCodeUi() {
        if (authCodeTypes.size() > 0) {
            int defaultCode = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (defaultCode == -1) defaultCode = authCodeTypes.get(0).typeCode;

            if (authCodeTypes.size() == 1)//只有一种安全方式
            {
                // With a single mode, the chooser button is needed only for a non-captcha mode,
                // where it just shows that mode's label.
                if (authCodeTypes.get(0).typeCode == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btCheck.setText(authCodeTypes.get(0).label);
                }
            } else {
                // The button label changes only when a mode matches the default; if none matches,
                // the old label stays.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeCode == defaultCode) {
                        btCheck.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (defaultCode == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }

            authCodeType = defaultCode;
        }
    }

    private void loadTradeConfig() {
        // tradeCfg is fetched lazily. applyBrokerInfo replaces it after the broker's config is
        // reset.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String safeModeStr = tradeCfg.getString("login", "安全方式", "");
        // Stored on the app and sent in every login request as fileVersion.
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        // Splitting an empty string on "|" yields one empty element, so at least one account type
        // is always created and get(0) below has an entry.
        String[] types = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountItem item = new AccountItem();
                item.label = QuoteUtils.getField(types[i], 1, ',');
                // Account types read typeCode from field 2 and subType from field 3, while
                // security modes below read them the other way round.
                item.typeCode = QuoteUtils.getIntField(types[i], 2, ',');
                item.subType = QuoteUtils.getIntField(types[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // A saved choice wins over the first config entry. typeCode 7 labels the input as a
        // customer number and any other code labels it as a fund account.
        int defaultType = app.spUtils.getInt("account_type_gp", -1);
        if (defaultType == -1)
            defaultType = accountTypes.get(0).typeCode;
        if (defaultType == 7) {
            tvType.setText("账户类型(客户号)");
        } else {
            tvType.setText("账户类型(资金账号)");
        }
        accountType = defaultType;

        String[] safes = safeModeStr.split("\\|");
        authCodeTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < safes.length; i++) {
                AccountItem item = new AccountItem();
                item.label = QuoteUtils.getField(safes[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(safes[i], 3, ',');
                item.subType = QuoteUtils.getIntField(safes[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // Refreshes the security-mode widgets from the list just rebuilt, then loads the branch
        // settings.
        refreshAuthCodeUi();

        loadYybConfig();
    }

    private void loadYybConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Branch selection is on only when the value is exactly "yes"; a missing key defaults to
        // "no".
        String yyb = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yyb, "yes")) {
            yybMode = 1;
        } else {
            yybMode = -1;
        }

        if (yybMode == 1) {
            rlYybCode.setVisibility(View.VISIBLE);

            zhongtaiIni = app.getTradZtMIniFile();
            int num = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            //显示名称
            for (int i = 0; i < num; i++) {
                String key = "dep" + (i + 1);
                String dep = zhongtaiIni.getString("trade_zhongtai", key, "");
                if (dep.length() > 0) {
                    String names = QuoteUtils.getField(dep, 1, ',');
                    int code = QuoteUtils.getIntField(dep, 3, ',');
                    depList.add(names + "," + code);
                }
            }
            depNames = depList.toArray(new String[0]);
            yybAdapter = new YybAdapter();
            spinnerYyb.setAdapter(yybAdapter);
            spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The part after the comma becomes mobileApp.yybCode, which sendLoginRequest
                    // sends as fundAccount.
                    selectedYyb = depNames[position];
                    yybIndex = position;
                    mobileApp.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the branch index saved on the last successful login.
            int position = getSavedBusinessCode();
            spinnerYyb.setSelection(position);
        } else {
            rlYybCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Stock login is refused until the options login has set isTradeLogin. Empty account or
        // password, or a failed captcha check, stops before any network work.
        if (id == R.id.btn_login_trade) {
            if (!app.isTradeLogin) {
                showDialog("提示", "请先登录期权，然后才可以登录股票。", true);
                return;
            }

            account = etUser.getText().toString().trim();
            password = etPwd.getText().toString().trim();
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

            // The phone identifiers are read only with READ_PHONE_STATE. Otherwise a request with
            // code 122 is made, and onRequestPermissionsResult connects whether or not it is
            // granted.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // A confirmed choice updates the label, the saved ProgressTimeGP_progress value and
            // the app-wide timeout string.
            riskPopup = new LoginSeekBarPopup(getActivity(), 1);
            riskPopup.setAnimationStyle(R.style.PopupAnimation);

            if (riskPopup.isShowing()) {
                riskPopup.dismiss();
            } else {
                riskPopup.showAtLocation(layoutLoginGpOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                riskPopup.isShowing();
                riskPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String time) {
                        String s = time;
                        tvMinute.setText(s + "分钟");
                        mobileApp.spUtils.putString("ProgressTimeGP_progress", s);
                        mobileApp.ProgressTimeGP = s;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            spinnerYyb.performClick();
        } else if (id == R.id.iv_user) {
            // Request code 2 opens account management. A result code of 577 fills the account
            // field in onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The pickers open only when there is more than one choice.
            if (accountTypes.size() <= 1) return;
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) return;
            showAuthCodePicker(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            etUser.setText("");
        }
    }

    /**
     * Preselects the entry whose typeCode equals accountType, or index 0 when none does. The
     * choice is saved as "account_type_gp" and updates the input label.
     */
    private void showAccountTypePicker(final SparseArray<AccountItem> items) {
        String[] labels = new String[items.size()];
        int selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == accountType)
                selectedIndex = i;
            labels[i] = items.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(labels, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String selectedText, int position) {
                mobileApp.spUtils.putInt("account_type_gp", items.get(position).typeCode);
                accountType = items.get(position).typeCode;
                if (items.get(position).typeCode == 7) {
                    tvType.setText("账户类型(客户号)");
                } else {
                    tvType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current mode the same way. The choice is saved as "auth_code_gp"; mode 0
     * draws a fresh captcha, and any other mode clears the input for a typed code.
     */
    private void showAuthCodePicker(final SparseArray<AccountItem> items) {
        String[] labels = new String[items.size()];
        int selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == authCodeType)
                selectedIndex = i;
            labels[i] = items.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(labels, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String selectedText, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", items.get(position).typeCode);
                authCodeType = items.get(position).typeCode;
                if (items.get(position).typeCode == 0) {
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
                btCheck.setText(selectedText);
            }
        });
        dialog.show();
    }

    /**
     * 连接股票交易服务器
     */
    private void connectTrade(List<String> addrList) {
        // Clearing dialogShowing lets a failure of this attempt show the error dialog again.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addrList);
        // initGpTradeNet builds the connection from the given addresses; a null result means there
        // is nothing to connect to.
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }

        // The handler must be set before connecting, or the replies would not reach
        // processMessage. An existing connection goes straight to the trade handshake; otherwise
        // connectDefault opens one.
        mobileApp.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());
        if (!mobileApp.mTradegpNet.isNetConnected()) {
            mobileApp.mTradegpNet.connectDefault();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }

    }

    /**
     * 登录交易
     */
    public void loginTrade(final String account, final String password, final int accountType) {
        // The device id is resolved asynchronously. If resolution fails, DeviceUtils.getDeviceId()
        // is used instead, so a login request is sent in both cases.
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

    private void sendLoginRequest(String account, String password, int accountType,
                                  String deviceId) {
        // Re-attached so the login reply comes here even if another screen took over the handler.
        mobileApp.mTradegpNet.setHandler(handler);
        LoginRequest info =
                new LoginRequest();

        info.accountType = accountType;//账号类型
        info.clientType = 0;
        info.flag = 0;
        info.account = account;//输入账号
        info.password = password;//输入密码

        info.phone = mobileApp.spUtils.getString("phone");
        info.deviceId = deviceId;
        info.macAddress = DeviceUtils.getDeviceId(getActivity());
        info.imei = mobileApp.IMEI;
        info.imsi = mobileApp.IMSI;
        info.version = "V5.2.0.217(20191223-1)";//应用版本号
        // Empty unless branch selection set yybCode through the spinner.
        info.fundAccount = mobileApp.yybCode;//营业部编号
        info.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//设备信息,类型，版本号

        // Only mode 4 sends the typed code. The captcha of mode 0 was already checked locally
        // before connecting, so other modes send an empty code.
        if (authCodeType == 4) {
            info.authType = authCodeType;//安全方式
            info.authCode = etAuthCode.getText().toString().trim();// 验证信息
        } else
        {
            info.authType = authCodeType;//安全方式
            info.authCode = "";
        }
        info.fileVersion = mobileApp.fileVersion;//配置文件版本号
        mobileApp.mTradegpNet.sendLoginRequest(info);
        // Keeps a JSON copy of the request on the app after sending it.
        mobileApp.gpLoginInfo = new Gson().toJson(info);
    }

    /**
     * 登录成功
     */
    private void onLoginSuccess() {
        // Saves the last account, moves its record to the newest slot and posts IntPair(2, 3) on
        // EventBus. It then records the login time and branch and closes the host activity.
        mobileApp.spUtils.putString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Scans GP_Account0..COUNTGP and removes the first record whose name equals the account, then
     * appends a new record. For example, with COUNTGP 2 and the account in GP_Account1, slot 1 is
     * removed, GP_Account3 is written and the saved count becomes 3.
     */
    private void saveGpAccount() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, account)) {
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        addGpAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    private void addGpAccountRecord() {
        // The count grows before saving, so the new record takes the next unused index.
        mobileApp.COUNTGP = mobileApp.COUNTGP + 1;
        GroupInfo atInfo = new GroupInfo();
        String name = account;
        String pwd = "";
        atInfo.name = name;
        atInfo.code = pwd;
        // Stores one item per shareholder name from the logged-in account info; code is left
        // empty.
        for (AccountInfo.Shareholder shareholder : mobileApp.gpAccountInfo.shareholders) {
            String atName = shareholder.name;
            GroupItem atItem = new GroupItem();
            atItem.name = atName;
            atInfo.items.add(atItem);
        }
        AccountStore.save(atInfo, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Local time as "yyyy-MM-dd HH:mm:ss", for example "2000-01-02 03:04:05".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        Logger.info("当前时间：" + date);
        mobileApp.spUtils.putString("login_time_gp", "" + date);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        getActivity();
        // Request 1 is the phone-verification screen opened by getLayoutId; canceling it closes
        // the host. Result 577 fills the account field from the extra account_gp_zjzh.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            etUser.setText(intent.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * Spinner adapter over the static depNames. The position is used as both item and id.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depNames == null ? 0 : depNames.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            YybViewHolder holder = null;
            // Inflates a row only when none is recycled and keeps its TextView in the tag for
            // reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(HuaAnQLLoginGpFragment.this.context).inflate(R.layout.ql_spinner_yyb_item, viewGroup, false);
                holder = new YybViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else
                holder = (YybViewHolder) convertView.getTag();

            // Shows only the name before the comma; the code after it is used by the selection
            // listener.
            String[] temp = depNames[position].split(",");
            holder.textView.setText("" + temp[0]);
            return convertView;
        }

        public final class YybViewHolder {
            public TextView textView;
        }
    }

    /**
     * One parsed config entry, used for both account types and security modes.
     */
    private class AccountItem {
        public String label = "";
        public int typeCode;
        public int subType;
    }

    /**
     * Saves the spinner index, -1 if nothing was ever selected, and only in branch mode.
     */
    private void saveBusinessCode() {
        if (yybMode == 1)
            mobileApp.spUtils.putInt("Busines_Code", yybIndex);
    }

    /**
     * Returns the index saved by saveBusinessCode for restoring the spinner.
     */
    private int getSavedBusinessCode() {
        return !TextUtils.isEmpty("" + mobileApp.spUtils.getInt("Busines_Code"))
                ? mobileApp.spUtils.getInt("Busines_Code") : 0;
    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Draws a new four-digit code as the image background. In debug builds with captcha mode,
        // the input is prefilled with it; otherwise the input is cleared.
        currentAuthCode = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(currentAuthCode));
        captchaGenerator.createCaptcha(currentAuthCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                this.etAuthCode.setText(currentAuthCode);
            }
        } else
            this.etAuthCode.setText("");

    }

    private boolean checkAuthCode() {
        // Passes at once for non-captcha modes or when the captcha is disabled. Otherwise the
        // trimmed input must equal the drawn digits exactly, and a mismatch draws a new code.
        if (authCodeType != 0) return true;

        String code = etAuthCode.getText().toString().trim();
        if (authCodeEnabled != 1) return true;
        if (code.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!currentAuthCode.equals(code)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // On denial, the connection still goes ahead with fixed placeholder identifiers in
                // place of IMEI and IMSI.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(addrList);

                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addrList);
                }
                return;
            }
        }
    }


    /**
     * 过滤地址：取第一个包含所选地址的项，没有则返回原列表
     */
    private List<String> filterAddrList(List<String> addrList, String selectedAddr) {
        // Substring matching: with ["a|x", "ab|y"] and selection "ab", the result is ["ab|y"]. A
        // selection of "a" would keep only the first entry that contains it.
        List<String> v = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String addr : addrList) {
                if (addr.contains(selectedAddr)) {
                    v.add(addr);
                    break;
                }
            }
        }
        // With no selection or no match, the input list itself is returned.
        if (v.size() == 0)
            return addrList;
        return v;
    }

    public void initBrokerInfo() {
        // Broker handling runs only when login/qsdm is 0; a missing key reads -1 and returns.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) return;

        // A saved non-zero broker code rebuilds the broker and reloads its addresses and config.
        // Otherwise the label asks the user to choose a broker.
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");
            applyBrokerInfo(mobileApp.mBrokersInfo);
        } else
            tvQs.setText("请选择券商");

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection only while no broker is known or the trade login
        // is not done.
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean info = bean.getInfo();
        if (info == null) return;

        applyBrokerInfo(info);
        mobileApp.spUtils.putInt("brokers_code", info.code);
        mobileApp.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0)
                tvClear.setVisibility(View.VISIBLE);
            else
                tvClear.setVisibility(View.GONE);
        }
    };

    private void applyBrokerInfo(PairBean bean) {
        tvQs.setText(bean.name);
        mobileApp.mBrokersInfo = bean;
        // Looks up the mipmap named "appicon_" plus the broker code; a missing resource returns 0,
        // so the default icon is used.
        String iconName = "appicon_" + bean.code;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        ivQsIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        // 根据券商读取对应的地址，刷新地址
        HashSet<String> addrTradeList = new HashSet<>();
        // Server-sent addresses come first and the bundled brokers.cfg list second. Both keep
        // entries that mention the broker name and not "期权", and take the part before the first
        // "|".
        String serverAddrList = mobileApp.spUtils.getString("addr_list");

        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters bounds the addr1, addr2 ... keys read, and the loop
            // stops at the first missing key.
            int num = countAddrSeparators(serverAddrList, "|");
            for (int i = 1; i <= num; i++) {
                String addrInfo = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrInfo)) {
                    break;
                }
                if (addrInfo.contains(bean.name) && !addrInfo.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + addrInfo);
                    String[] split = addrInfo.split("\\|");
                    addrTradeList.add(split[0]);
                }
            }
        }

        //本地地址本
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int num = countAddrSeparators(addrList, "|");
        for (int i = 1; i <= num; i++) {
            String addrInfo = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrInfo)) {
                break;
            }
            if (addrInfo.contains(bean.name) && !addrInfo.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addrInfo);
                String[] split = addrInfo.split("\\|");
                addrTradeList.add(split[0]);
            }
        }
        // The HashSet removes duplicates across both sources, but the resulting list order is not
        // the insertion order.
        List<String> addr_Trade = new ArrayList<>();
        addr_Trade.addAll(addrTradeList);
        for (String key : addr_Trade)
            Logger.debug(TAG, "Final addr--->" + key);

        // Saves the list for showAddrChooser, narrows it to the saved server choice, resets the
        // broker config file and reloads the trade settings.
        mobileApp.spUtils.putList(addr_Trade, "addr_trade_gp");
        this.addrList = filterAddrList(addr_Trade, mobileApp.spUtils.getString("select_addr_trade_gp"));

        Logger.debug(TAG, "读取配置文件:trade_server" + bean.code + ".ini");
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadTradeConfig();

    }

    /**
     * Counts occurrences of separator, using -2 as a start marker: "a|b|c" gives 2, and an empty
     * string gives 0.
     */
    private int countAddrSeparators(String str, String separator) {
        int pos = -2;
        int count = 0;
        while (pos != -1) {
            pos = (pos == -2) ? 0 : pos + 1;
            pos = str.indexOf(separator, pos);
            if (pos != -1) count++;
        }
        return count;
    }

    /**
     * Opens the broker list; the choice comes back through onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));

            }
        }
    };

    private void showErrorDialog(String message) {
        // Stays silent while the server chooser is open. Otherwise it replaces any visible error
        // dialog with one whose OK button opens the chooser; exceptions are only logged.
        if (dialogShowing) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(context, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddrChooser();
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

    private void showAddrChooser() {
        // Each row shows the second "|" field of a saved address, and the current connection is
        // marked and preselected. Confirming reconnects with only that address. dialogShowing is
        // reset only on confirmation or by connectTrade.
        final List<String> addrList = mobileApp.spUtils.getList("addr_trade_gp");
        String currentAddr = mobileApp.mConnectAddress.gpAddress;
        if (addrList != null && addrList.size() >= 1) {
            List<String> items = new ArrayList<String>();
            int selectedItem = 0;
            for (int i = 0; i < addrList.size(); i++) {
                String tempAddr = addrList.get(i);
                String text = QuoteUtils.getField(tempAddr, 2, '|');

                if (TextUtils.equals(tempAddr, currentAddr)) {
                    text += " (当前连接服务器)";
                    selectedItem = i;
                }
                items.add(text);
            }

            dialogShowing = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this.context);
            dialog.setTitle("选择交易服务器");
            dialog.setItems(items, selectedItem, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String name, int position) {
                    List<String> tempList = new ArrayList<String>();
                    tempList.add(addrList.get(position));
                    Logger.debug("address==选择==>" + tempList.get(0));
                    connectTrade(tempList);
                    dialogShowing = false;
                }
            });
            dialog.show();
        }
    }


}
