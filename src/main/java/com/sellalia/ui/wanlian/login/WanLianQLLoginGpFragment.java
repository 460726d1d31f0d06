/*
 * Drives a stock-trading login screen: it loads account-type, authentication-type and department
 * options from trade configuration files, checks the account, password and a locally drawn
 * captcha, then connects to a trade server and sends a login request. Server replies arrive as
 * Messages in processMessage, which on success may show a hint and a risk dialog, force a password
 * change, or fetch a questionnaire (questions, then answers, then paper) for RiskCheckActivity
 * before recording the login. Connection, account info and login flags live on the shared app
 * object (app/qlApp), and SpUtils preferences persist the last account, chosen types, department
 * index, broker and server addresses. Choosing a broker rebuilds the address list and reloads the
 * trade configuration, and a connection-error dialog lets the user pick one server address and
 * retry.
 */
package com.sellalia.ui.wanlian.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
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
import java.text.DateFormat;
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
 *股票登入
 */
public class WanLianQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "WanLianQLLoginGpFragment";
    protected IniFile zhongtaiIni;
    LoginSeekBarPopup progressPopup;
    private Button btnLogin;
    private EditText etUser;
    private EditText etPwd;
    private TextView tvYyb;
    private TextView tvMinute;
    private TextView tvAccountType;
    private Spinner spinnerYyb;
    private TextView tvTitle;
    private TextView tvBack;
    private RelativeLayout layoutYybCode;
    private ImageView ivYybArrow;
    private ImageView ivAccountIcon;
    private ImageView ivAuthCode;
    private EditText etAuthCode;
    private RelativeLayout authCodeLayout;
    /**
     * Trade configuration read by loadAccountTypes and loadDepartments; loaded lazily and replaced
     * by applyBrokerInfo after the configuration file is reset.
     */
    private IniFile tradeCfg = null;
    /**
     * Spinner entry in "name,code" form; the code part is what reaches qlApp.yybCode.
     */
    private String selectedDepartment = "";
    /**
     * Spinner position of the chosen department, saved under "Busines_Code"; stays -1 until the
     * spinner reports a selection.
     */
    private int departmentIndex = -1;
    private LinearLayout layoutProgress;
    /**
     * Read from "LoginAuthCode"/"authcode"; 1 shows the auth-code row and turns on the captcha
     * comparison in checkCaptcha.
     */
    private int authCodeSwitch = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * The four digits currently drawn in ivAuthCode, compared with the user's input in
     * checkCaptcha.
     */
    private String captchaCode;
    private DepartmentAdapter departmentAdapter;
    /**
     * 1 when the trade configuration answers "yes" to the department setting, else -1; gates the
     * department row and saveBusinessCode.
     */
    private int needDepartment = -1;
    /**
     * Static "name,code" strings shared by DepartmentAdapter and the spinner listener, rebuilt on
     * each loadDepartments call.
     */
    private static String[] departments;
    public SpUtils accountStore;
    public Gson gson = new Gson();
    private Button btnCheckAuthCode;
    private TextView tvClear;
    /**
     * Captured when the login button is pressed and reused by the retry in case 102, by
     * finishLogin and by the account history.
     */
    private String account;
    private String password;
    /**
     * Codes of the selected LoginOption entries; both are sent in the login request and stored in
     * the shared account info on success.
     */
    private int authCodeType, accountType;
    /**
     * Keyed by position 0..n-1 in configuration order, so get(i) in a loop walks the options in
     * file order.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();// 账户类型
    private SparseArray<LoginOption> authTypes = new SparseArray<LoginOption>();// 认证类型
    /**
     * Auth code entered at login, or the new password from modfiyPwd, stored into the account info
     * once the server accepts it.
     */
    private String inputAuthCode;
    private TextView tvBrokerName;
    private ImageView ivBrokerIcon;

    private QlMobileApp qlApp;
    /**
     * Addresses passed to connectTradeServer: either every saved address or just the one matching
     * the saved selection (see filterAddresses).
     */
    private List<String> tradeAddresses;
    private DialogUtils alertDialog;
    /**
     * True while the server-address picker is open; showErrorDialog returns early while it is set.
     */
    private boolean addressSelecting;

    /**
     * Single-character protocol number taken from mutualUrl; carried through the question, answer
     * and paper requests.
     */
    private String protocolIndex;
    /**
     * Questionnaire built from the arg1 36 reply, filled with answers on arg1 37 and passed to
     * RiskCheckActivity on arg1 39.
     */
    private List<ServerInfo> questions = new ArrayList<ServerInfo>();

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this caches the app references that later methods use;
        // when SmsSwitch is 1 and no phone is saved it opens AuthCodeActivity with request code 1,
        // and onActivityResult finishes the host activity if that screen returns result code 0.
        qlApp = app;
        iniConfig = app.getMIniFile();
        /**登录前短信验证判断*/
        if(1 == iniConfig.getInt("SmsSwitch", "switch", 0)) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 0x0A);
                startActivityForResult(intent, 0x01);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // what 100 carries the stepwise replies selected by arg1; what 102, 205 and 107 are error
        // paths that clear the loading indicator and refresh the captcha, except the automatic
        // retry inside 102.
        switch (msg.what) {
            case 100:
                // arg1 0 re-reads all three fields, the auth code included, before sending the
                // login request; arg1 1 is handled as an accepted login.
                if (msg.arg1 == 0) {
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    inputAuthCode = etAuthCode.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copies the credentials just used into the shared account info;
                    // sendRiskChoice, the question queries and sendPasswordChange later send
                    // accountId and tradePassword from there.
                    qlApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    qlApp.gpAccountInfo.basicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.basicInfo.tradePassword = password;
                    qlApp.gpAccountInfo.basicInfo.authCode = inputAuthCode;
                    qlApp.spUtils.putString("ACCOUNT" + account, "");
                    // With gpSdxEnable the account hint (if any) is shown first and the risk
                    // information only after its button is pressed; without it the flow goes
                    // straight to loginOrChangePwd.
                    if (app.gpSdxEnable) {
                        String hint = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                   dialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        loginOrChangePwd();
                    }
                } else if (msg.arg1 == 25) {
                    // arg1 25 answers the password change sent by modfiyPwd; inputAuthCode then
                    // holds the new password, which becomes the stored auth code before the login
                    // is completed.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.basicInfo.authCode = inputAuthCode;
                    qlApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {//获取题目信息成功 应答
                    Logger.debug(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    questions.clear();

                    for (int i = 0, count = recordTable2.size(); i < count; i++) {
                        // Called with each row index before fields 682 and 685 are read; its
                        // return value is not kept.
                        recordTable2.getTailInt(i);
                        int questionCode = recordTable2.getInt(682);
                        String questionTitle = recordTable2.getString(685);
                        ServerInfo question = new ServerInfo();
                        question.code = questionCode;
                        question.sortOrder = i + 1;
                        question.title = question.sortOrder + "、" + questionTitle;
                        questions.add(question);
                    }
                    // The three questionnaire requests are chained: answers are requested only
                    // after questions are stored, and the paper only after answers are attached.
                    requestQuestionAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {//取题目答案应答
                    Logger.debug(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    for (int i = 0, count = recordTable2.size(); i < count; i++) {
                        recordTable2.getTailInt(i);
                        String answer = recordTable2.getString(687);
                        ServerInfo question = ServerInfo.findByCode(recordTable2.getInt(682), questions);
                        if (question != null) {
                            question.labels.add(answer);
                        }
                    }
                    requestPaperInfo(protocolIndex);
                } else if (msg.arg1 == 39) {//获取试卷信息成功 应答
                    Logger.debug(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    String paperTitle = recordTable2.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // For broker code 34 (login/qsdm) a machine-binding message triggers an immediate
                // retry with authCodeType forced to 1, leaving the loading indicator up; a
                // connection-failure message shows the server-picker dialog and returns before the
                // captcha refresh.
                if(msg.obj instanceof String) {
                    String info = (String) msg.obj;
                    if(app.getMIniFile().getInt("login", "qsdm", 0) == 34 && info.contains("您的账户已做过机器绑定")) {
                        Logger.debug("您的账户已做过机器绑定");
                        authCodeType = 1;
                        login(account, password, accountType);
                        return;
                    } else {
                        dismissLoading();
                        if (info.contains("连接交易服务器失败")) {
                            showErrorDialog("连接交易服务器失败!");
                            return;
                        }
                        if (null != alertDialog) {
                            alertDialog.isShowing();
                        }
                    }
                }
                refreshCaptcha();
                break;
            // Checks whether the device has a network at all to choose between the server-picker
            // dialog and a plain network toast.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
            // arg1 1 is treated as a connection failure and opens the server-picker dialog; any
            // other arg1 shows the server's text, if present, as a toast.
            case 107:
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();;
                break;
        }
    }

    /**
     * Without risk text the login proceeds directly. Otherwise the dialog buttons come from
     * riskButtons, and the listener combines riskFlag with the pressed button's value to decide
     * whether to stay, continue, report the choice or open the questionnaire.
     */
    private void showRiskInfo() {//风险提示
        String info = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(info)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", info);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String flag = app.gpAccountInfo.basicInfo.riskFlag;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // Empty or "0" flag: button "0" leaves the user on the page and any other
                    // button continues; the flag cannot match the later "1" or "2" checks, so
                    // nothing else runs.
                    if (TextUtils.isEmpty(flag) || "0".equals(flag)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else {
                            loginOrChangePwd();
                        }
                    }

                    // Flag "1": buttons "1" and "2" continue the login; "3" and "4" open mutualUrl
                    // instead and return so the flag "2" block is not reached.
                    if ("1".equals(flag)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            loginOrChangePwd();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String mutualInfoUrl = app.gpAccountInfo.basicInfo.mutualUrl;
                            if (!TextUtils.isEmpty(mutualInfoUrl)) {
                                // A value starting with http opens in a browser through
                                // ACTION_VIEW; any other value is read as a comma list whose
                                // second item starts with the protocol number.
                                if (mutualInfoUrl.toLowerCase().startsWith("http") || mutualInfoUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualInfoUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma field, e.g.
                                    // "abc,7x" gives "7"; the value must contain a comma followed
                                    // by at least one character, or split or substring throws.
                                    protocolIndex = mutualInfoUrl.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestionInfo(protocolIndex);
                                }
                            }
                            return;//返回里不走下面函数
                        }
                    }
                    // This "1" test decides whether the pressed button is reported to the server
                    // before continuing.
                    String isSenMsg = app.gpAccountInfo.basicInfo.riskInfo;//1--通知
                    // Flag "2" behaves like flag "1" except that buttons "0", "1" and "2" are also
                    // sent through sendRiskChoice when isSenMsg is "1".
                    if ("2".equals(flag)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(isSenMsg)) {
                                sendRiskChoice(item.value);//告知登录后的选择
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(isSenMsg)) {
                                sendRiskChoice(item.value);
                                loginOrChangePwd();
                            } else {
                                loginOrChangePwd();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String mutualInfoUrl = app.gpAccountInfo.basicInfo.mutualUrl;
                            if (!TextUtils.isEmpty(mutualInfoUrl)) {
                                if (mutualInfoUrl.toLowerCase().startsWith("http") || mutualInfoUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualInfoUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = mutualInfoUrl.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestionInfo(protocolIndex);
                                }
                            }
                            return;//返回里不走下面函数
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            loginOrChangePwd();
        }
    }

    /**
     * needModifyPwd "1" holds back completion until the password change succeeds (arg1 25);
     * otherwise the login is finished at once.
     */
    private void loginOrChangePwd() {
        if("1".equals(qlApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showChangePwdDialog();
        } else {
            qlApp.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * The inflated view is passed to the confirm callback so modfiyPwd can read its three password
     * fields.
     */
    private void showChangePwdDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog changePwdDialog = new MultiChoiceDialog(getActivity());
        changePwdDialog.setTitle("修改口令");
        changePwdDialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                modfiyPwd(dialogView);
            }
        });
        changePwdDialog.show();
    }

    /**
     * Validates in order: old, new and confirmation must be non-empty after trimming, and new must
     * equal confirmation; the first failure shows a toast and sends nothing. The new value is kept
     * in inputAuthCode so the arg1 25 handler can store it, and the change is sent with kind 4.
     */
    public void modfiyPwd(View dialogView) {
        EditText et_oldPassword = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText et_newPassword = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText et_confirmPassword = (EditText) dialogView.findViewById(R.id.et_confirmPwd);

        String oldPassword = et_oldPassword.getText().toString().trim();
        if (TextUtils.isEmpty(oldPassword)) {
            showToast("请输入原密码");
            return;
        }
        String newPassword = et_newPassword.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPassword = et_confirmPassword.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPassword, confirmPassword)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        inputAuthCode = newPassword;
        sendPasswordChange(oldPassword, newPassword, 4);
    }

    /**
     * Reports the pressed risk-dialog button: account id in code, trade password in name and the
     * button value in market; the handler is set first so the reply reaches processMessage.
     */
    private void sendRiskChoice(String position) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = position;//选择
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * Sends the protocol number in value; like the answer and paper requests below, it sets this
     * fragment's handler first so the reply is handled by processMessage.
     */
    private void requestQuestionInfo(String protocolIndex) {//取问卷信息
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;//协议号
        app.mTradegpNet.queryQuestions(accountRequest);
    }

    private void requestQuestionAnswers(String protocolIndex) {//取答案信息
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;//协议号
        app.mTradegpNet.queryAnswers(accountRequest);
    }

    private void requestPaperInfo(String protocolIndex) {//取试卷信息
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;//协议号
        app.mTradegpNet.queryPaper(accountRequest);
    }

    /**
     * The caller-supplied type goes out as kind, the old password as name and the new one as
     * value, alongside the stored account id and trade password.
     */
    private void sendPasswordChange(String oldPassword, String newPassword, int type) {
        qlApp.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = qlApp.gpAccountInfo.basicInfo.accountId;
        paramItem.password = qlApp.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPassword;
        paramItem.value = newPassword;
        paramItem.kind = type;
        qlApp.mTradegpNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvBack = (TextView) rootView.findViewById(R.id.tv_back);
        tvBrokerName = (TextView) rootView.findViewById(R.id.tv_qs);
        ivBrokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        etUser = (EditText) rootView.findViewById(R.id.et_user);
        etPwd = (EditText) rootView.findViewById(R.id.et_pwd);
        tvAccountType = (TextView) rootView.findViewById(R.id.tv_type);
        btnLogin = (Button) rootView.findViewById(R.id.btn_login_trade);
        layoutProgress = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        tvMinute = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        spinnerYyb = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        tvYyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        layoutYybCode = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        ivYybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        ivAccountIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        etAuthCode = (EditText) rootView.findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        btnCheckAuthCode = (Button) rootView.findViewById(R.id.bt_check);

        // Shows or hides the clear button while the account field is edited, including when
        // initData fills in the saved account.
        etUser.addTextChangedListener(textWatcher);
        initListeners();
    }

    /**
     * All buttons on the form share onClick, which tells them apart by view id.
     */
    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutProgress.setOnClickListener(this);
        layoutYybCode.setOnClickListener(this);
        ivYybArrow.setOnClickListener(this);
        ivAccountIcon.setOnClickListener(this);
        ivAccountIcon.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheckAuthCode.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * 账号清空按钮
     */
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

    @Override
    public void initData() {
        checkBrokerSelection();
        loadAccountTypes();

        tvTitle.setText(R.string.ql_gp_trade_login);
        // Restores the last account that logged in successfully and puts the cursor at its end.
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            etUser.setText(account);
            etUser.setSelection(etUser.getText().toString().trim().length());
        }

        // The captcha image is generated only when the auth-code row is shown.
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //初始化滑动时间，如果上次有选择记录，就改成那次记录
        String progressTimeGP = qlApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTimeGP)) {
            tvMinute.setText(progressTimeGP + "分钟");
            qlApp.ProgressTimeGP = progressTimeGP;
        } else {
            tvMinute.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // Narrows the saved address list to the saved server selection, if one matches.
        tradeAddresses = filterAddresses(qlApp.spUtils.getList("addr_trade_gp"), qlApp.spUtils.getString("select_addr_trade_gp"));

    }

    /**
     * Does nothing when no auth types were configured. The saved type or the first option's code
     * decides the input: code 0 is a numeric captcha with its image shown, any other code is a
     * numeric password field cleared of old text. With a single option the type button appears
     * only for non-zero codes; with several it is always shown, labelled with the matching option.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int selectType =  qlApp.spUtils.getInt("auth_code_gp", -1);// 当前认证方式
            if(selectType == -1) {
                selectType = authTypes.get(0).code;
            }

            if(authTypes.size() == 1) {
                //只有一个选项
                if(authTypes.get(0).code == 0) {//验证码
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btnCheckAuthCode.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheckAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请口令验证码");
                    etAuthCode.setText("");
                    btnCheckAuthCode.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == selectType) {
                        btnCheckAuthCode.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (selectType == 0) {//验证码
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheckAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheckAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            }
            authCodeType = selectType;
        }
    }

    /**
     * Reads the account types and auth types from the "login" section as '|'-separated entries of
     * comma fields: fields 1, 2 and 3 give label, code and flag for account types, while auth
     * types take their code from field 3 and flag from field 2. Also records the configuration
     * file version that sendLoginRequest sends.
     */
    private void loadAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }

        String accountTypeConfig = tradeCfg.getString("login", "账号类型", ""); // 预置账户类型
        String accountCards = tradeCfg.getString("login", "安全方式", ""); // 预置认证类型
        qlApp.fileVersion = tradeCfg.getString("base", "ver", "");

        // Splitting an empty setting still yields one empty entry, so at least one option is
        // always created and accountTypes.get(0) below is not null.
        String[] vecStr = accountTypeConfig.split("\\|");

        accountTypes.clear();
        if(vecStr.length > 0) {
            for (int i = 0; i < vecStr.length; i++) {
                LoginOption type = new LoginOption();
                type.label = QuoteUtils.getField(vecStr[i], 1, ',');
                type.code = QuoteUtils.getIntField(vecStr[i], 2, ',');
                type.flag = QuoteUtils.getIntField(vecStr[i], 3, ',');

                accountTypes.put(i, type);
            }
        }

        // The saved code wins, else the first option's code; code 7 labels the field as a customer
        // number and any other code as a fund account.
        int selectCategory = qlApp.spUtils.getInt("account_type_gp", -1);// 当前账户类型
        if(selectCategory == -1) {
            selectCategory = accountTypes.get(0).code;
        }
        if(selectCategory == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType =  selectCategory;

        vecStr = accountCards.split("\\|");

        authTypes.clear();
        if(vecStr.length > 0) {
            for (int i = 0; i < vecStr.length; i++) {
                LoginOption authType = new LoginOption();

                authType.label = QuoteUtils.getField(vecStr[i], 1, ',');
                authType.code = QuoteUtils.getIntField(vecStr[i], 3, ',');
                authType.flag = QuoteUtils.getIntField(vecStr[i], 2, ',');
                authTypes.put(i, authType);
            }
        }

        // The auth input and then the department row are refreshed from the options just loaded.
        updateAuthCodeView();

        loadDepartments();
    }

    /**
     * When the setting is "yes", DepAccount gives the count N and keys dep1..depN are read from
     * the "trade_zhongtai" section; each non-empty value becomes "name,code" from its fields 1 and
     * 3. For example DepAccount=2 reads dep1 and dep2, and an empty dep2 is skipped.
     */
    private void loadDepartments() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String needDep = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needDep, "yes")) {
            needDepartment = 1;
        } else {
            needDepartment = -1;
        }

        if (needDepartment == 1) {
            layoutYybCode.setVisibility(View.VISIBLE);
            zhongtaiIni = qlApp.getTradZtMIniFile();
            int len = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> departmentList = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                String key = "dep" + (i + 1);

                String value = zhongtaiIni.getString("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String name = QuoteUtils.getField(value, 1, ',');
                    int code = QuoteUtils.getIntField(value, 3, ',');
                    departmentList.add(name + "," + code);
                }
            }
            departments = departmentList.toArray(new String[0]);
            departmentAdapter = new DepartmentAdapter();
            spinnerYyb.setAdapter(departmentAdapter);
            // Each selection updates the chosen entry, its index and qlApp.yybCode, which
            // sendLoginRequest sends as fundAccount.
            spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDepartment = departments[position];
                    departmentIndex = position;
                    qlApp.yybCode = selectedDepartment.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved department position; this also fires the listener, so
            // qlApp.yybCode is set without user input.
            spinnerYyb.setSelection(loadBusinessCode());
        } else {
            layoutYybCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Account and password must be non-empty after trimming and the captcha must pass
            // before connecting. Without READ_PHONE_STATE, permission request 122 is made and
            // onRequestPermissionsResult connects whether or not it is granted.
            case R.id.btn_login_trade:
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
                if (!checkCaptcha()) {
                    return;
                }

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    //获取手机设备IMEI号和IMSI号
                    qlApp.IMEI = DeviceUtils.getImei(getActivity());
                    qlApp.IMSI = DeviceUtils.getImsi(getActivity());

                    connectTradeServer(tradeAddresses);
                }


                break;
            // The minutes confirmed in the popup are shown, saved under "ProgressTimeGP_progress"
            // and copied to qlApp.ProgressTimeGP, which initData restores next time.
            case R.id.layout_logingp_on:
                progressPopup = new LoginSeekBarPopup(getActivity(), 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();//关闭弹框
                } else {
                    progressPopup.showAtLocation(layoutProgress, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);//弹框出现位置
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {


                        @Override
                        public void onLoginConfirmed(String progresstimeGP) {
                            tvMinute.setText(progresstimeGP + "分钟");
                            qlApp.spUtils.putString("ProgressTimeGP_progress", progresstimeGP);
                            qlApp.ProgressTimeGP = progresstimeGP;
                        }
                    });
                }
                break;
            // The arrow opens the department spinner's list directly.
            case R.id.iv_yyb2:
                spinnerYyb.performClick();
                break;
            // The account manager returns result 0x241 with the chosen account in
            // "account_gp_zjzh", handled in onActivityResult.
            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 0x0E);
                startActivityForResult(intent, 0x02);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            // The type pickers open only when there is more than one option to choose from.
            case R.id.iv_accType:
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypeDialog(authTypes);
                break;
            case R.id.tv_clear:
                etUser.setText("");
                break;
        }
    }

    /**
     * Preselects the position whose code equals the current accountType; when codes repeat, the
     * last match wins. A choice persists the code under "account_type_gp" and relabels the field
     * as customer number for code 7, fund account otherwise.
     */
    private void showAccountTypeDialog(final SparseArray<LoginOption> types) {
        String[] items = new String[types.size()];

        int defaultPos = 0;
        for (int i = 0; i < types.size(); i++) {
            if(types.get(i).code == accountType) {
                defaultPos = i;
            }
            items[i] = types.get(i).label;
        }

        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, defaultPos, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                qlApp.spUtils.putInt("account_type_gp", types.get(position).code);
                accountType = types.get(position).code;
                if(types.get(position).code == 7) {
                    tvAccountType.setText("账户类型(客户号)");

                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same selection scheme for auth types, persisted under "auth_code_gp"; choosing code 0 shows
     * the image and draws a new captcha, any other code hides it and clears the field.
     */
    private void showAuthTypeDialog(final SparseArray<LoginOption> types) {
        String[] items = new String[types.size()];

        int defaultPos = 0;
        for (int i = 0; i < types.size(); i++) {
            if(types.get(i).code == authCodeType) {
                defaultPos = i;
            }
            items[i] = types.get(i).label;
        }

        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, defaultPos, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                qlApp.spUtils.putInt("auth_code_gp", types.get(position).code);
                authCodeType = types.get(position).code;

                if(types.get(position).code == 0) {
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
                btnCheckAuthCode.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * 连接交易服务器
     */
    private void connectTradeServer(List<String> addresses) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(addresses);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        qlApp.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + qlApp.mTradegpNet.isNetConnected());
        if (!qlApp.mTradegpNet.isNetConnected()) {
            qlApp.mTradegpNet.connectDefault();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");//版本号 创建连接后调用
        }

    }


    /**
     * 登录
     *
     * @param account
     * @param pwd
     * @param accountType
     */
    public void login(final String account, final String pwd, final int accountType) {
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
     * Builds and sends the login request. The auth code is filled only for auth type 4; other
     * types send an empty code, since the captcha is checked locally. qlApp.yybCode from the
     * department spinner goes out as fundAccount, and the request is also stored as JSON in
     * qlApp.gpLoginInfo.
     */
    private void sendLoginRequest(String account, String pwd, int accountType, String deviceId) {
        qlApp.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;//账号类型
        loginRequest.clientType = 0;//登录类型
        loginRequest.flag = 0;//登录标志
        loginRequest.account = account;//账号
        loginRequest.password = pwd;//密码
        loginRequest.phone = qlApp.spUtils.getString("phone");//手机号
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getDeviceId(getActivity());
        loginRequest.imei = qlApp.IMEI;//IMEI号
        loginRequest.imsi = qlApp.IMSI;//IMSI号
        loginRequest.version = "V5.2.0.217(20191223-1)";//App版本号
        loginRequest.fundAccount = qlApp.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//系统型号+系统版本号
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = etAuthCode.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        //配置文件版本号随登录请求发送
        loginRequest.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.sendLoginRequest(loginRequest);
        qlApp.gpLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * 登录成功，做相关操作
     */
    private void finishLogin() {
        qlApp.isGpLogin = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat();
                }
            }
        }).start();
        qlApp.spUtils.putString("account_gp", account);
        saveAccountHistory();
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * 如果账号已存在就删除，再保存当前账号
     */
    private void saveAccountHistory() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {

            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null &&
                    TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, account)) {
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        saveGpAccount();

        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * Increments COUNTGP before saving, so the new entry always takes the next slot number; its
     * items are the shareholder names from the current account info.
     */
    private void saveGpAccount() {

        qlApp.COUNTGP = qlApp.COUNTGP + 1;
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = account;
        groupInfo.code = "";

        for (AccountInfo.Shareholder shareholder : qlApp.gpAccountInfo.shareholders) {
            String code = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = code;
            groupInfo.items.add(groupItem);
        }

        AccountStore.save(groupInfo, gson, accountStore, "GP_Account" + (qlApp.COUNTGP));
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        Date dt = new Date(); //如果不需要格式,可直接用dt,dt就是当前系统时间
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置显示格式
        String nowTime = df.format(dt);
        Logger.debug("当前时间：" + nowTime);
        qlApp.spUtils.putString("login_time_gp", nowTime + "");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case 0x241:
                etUser.setText(data.getStringExtra("account_gp_zjzh"));

                break;

            default:
                break;
        }
    }

    /**
     * Runs only when the department row is used; stores -1 if the spinner never reported a
     * selection.
     */
    private void saveBusinessCode() {
        if (needDepartment == 1) {
            qlApp.spUtils.putInt("Busines_Code", departmentIndex);
        }
    }

    /**
     * Returns the stored spinner position that loadDepartments preselects.
     */
    private int loadBusinessCode() {
        if (TextUtils.isEmpty("" + qlApp.spUtils.getInt("Busines_Code"))) {
            return 0;
        } else {
            return qlApp.spUtils.getInt("Busines_Code");
        }
    }

    /**
     * Draws four fresh random digits as the image background. In debug builds with auth type 0 the
     * digits are prefilled into the input; otherwise the input is cleared so an old entry cannot
     * be reused.
     */
    private void refreshCaptcha() {
        captchaCode = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaCode));
        captchaGenerator.createCaptcha(captchaCode).getBitmap().recycle();


        if(QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(captchaCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Non-captcha auth types always pass, and so does everything when authCodeSwitch is not 1.
     * Otherwise the input must be non-empty and match exactly; a mismatch such as "4812" against
     * image "4821" shows a message and draws a new captcha.
     */
    private boolean checkCaptcha() {
        if(authCodeType != 0) {
            return true;
        }

        String captchaInput = etAuthCode.getText().toString().trim();
        if (authCodeSwitch == 1) {
            if (captchaInput.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!captchaCode.equals(captchaInput)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //给手机设备的IMEI号和SIM号赋值
                    qlApp.IMEI = DeviceUtils.getImei(getActivity());
                    qlApp.IMSI = DeviceUtils.getImsi(getActivity());

                    connectTradeServer(tradeAddresses);

                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddresses);
                }
                break;
            default:
                break;
        }
    }

    /**
     * One configured option: a display label plus the code and flag parsed from the configuration
     * entry.
     */
    private class LoginOption {
        public String label = "";
        public int code;
        public int flag;
    }


    /**
     * Acts only when login/qsdm is 0 (the comment on that check calls this the all-brokers
     * setting). A saved non-zero broker code is restored and applied; otherwise a prompt is shown.
     * The account row opens broker selection when no broker is set or isTradeLogin is false.
     */
    public void checkBrokerSelection() {
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {//不为全部是不需要显示其他券商
            return;
        }

        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new com.sellalia.common.bean.PairBean();
            qlApp.mBrokersInfo.code = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.name = qlApp.spUtils.getString("brokers_name");
            applyBrokerInfo(qlApp.mBrokersInfo);
        } else {
            tvBrokerName.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }


    /**
     * Sends the account row to QLSelectBrokersActivity.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Receives a broker chosen elsewhere on the main thread; null info is ignored, otherwise the
     * broker is applied and saved for checkBrokerSelection next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean broker = bean.getInfo();
        if (broker == null) {
            return;
        }
        applyBrokerInfo(broker);
        qlApp.spUtils.putInt("brokers_code", broker.code);
        qlApp.spUtils.putString("brokers_name", broker.name);
    }

    /**
     * Shows the broker name and the icon named appicon_<code>, falling back to login_icon when no
     * such resource exists. Then collects trade addresses from the server list and the bundled
     * brokers.cfg, saves them, reapplies the saved selection and reloads the trade configuration
     * and its login options.
     */
    private void applyBrokerInfo(PairBean broker) {
        tvBrokerName.setText(broker.name);
        qlApp.mBrokersInfo = broker;
        String mipmap = "appicon_" + broker.code;
        int imgId = getResources().getIdentifier(mipmap, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        ivBrokerIcon.setImageResource(imgId);

        // Same-broker entries from both sources collapse here; HashSet order is unspecified, so
        // the saved list order can differ between runs.
        Set<String> addrSet = new HashSet<>();//用Set是为了排除重复的地址
        //从服务器配置中查找
        String serverAddrList = qlApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The '|' count bounds keys addr1..addrN; the loop stops at the first missing key. An
            // entry is kept when it names the broker and does not contain "期权" (options), and only
            // its part before the first '|' is stored.
            int brokerCounter = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= brokerCounter; i++) {
                String serverValue = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serverValue)) {
                    break;
                }

                if (serverValue.contains(broker.name) && !serverValue.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + serverValue);
                    addrSet.add(serverValue.split("\\|")[0]);
                }
            }
        }
        //从配置文件中查找是否包含预置信息
        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readText(context, "brokers.cfg"));
        String localAddrList = brokersCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);
        int localBrokerCounter = countOccurrences(localAddrList, "|");
        // Bundled entries use the same key scheme and filters as the server list above.
        for (int i = 1; i <= localBrokerCounter; i++) {
            String localServerValue = QuoteUtils.getKeyValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localServerValue)) {
                break;
            }

            if (localServerValue.contains(broker.name) && !localServerValue.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + localServerValue);
                addrSet.add(localServerValue.split("\\|")[0]);
            }
        }
        //保存最终可用的地址,地址已经排除相同的
        List<String> list = new ArrayList<>();
        list.addAll(addrSet);
        for (String address : list) {
            Logger.debug(TAG, "Final addr--->" + address);
        }
        // The saved list also feeds showAddressPicker.
        qlApp.spUtils.putList(list, "addr_trade_gp");
        tradeAddresses = filterAddresses(list, qlApp.spUtils.getString("select_addr_trade_gp"));

        Logger.debug(TAG, "读取配置文件:trade_server" + broker.code + ".ini");
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadAccountTypes();
    }

    /**
     * Counts matches by restarting the search one character after each hit, e.g. "a|b|c" with "|"
     * gives 2. The -2 start value only makes the first search begin at index 0.
     */
    private int countOccurrences(String longString, String sub) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = longString.indexOf(sub, ++index);
            if (index != -1) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Suppressed while the address picker is open. Any dialog still showing is closed and
     * replaced; OK opens the address picker and Cancel just closes the dialog. Errors while
     * showing are only logged.
     */
    private void showErrorDialog(String message) {
        if (addressSelecting) {
            return;
        }
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.cancel();
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
            alertDialog = new DialogUtils(context, "提示", message, null, true);
            alertDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressPicker();
                    alertDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            Logger.debug(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Does nothing without saved addresses. Labels use field 2 of each '|'-separated entry; the
     * entry equal to the current connection address is preselected and marked. Confirming
     * reconnects with a one-item list holding just that entry.
     */
    private void showAddressPicker() {
        final List<String> addresses = qlApp.spUtils.getList("addr_trade_gp");
        String selectedAddress = qlApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> labels = new ArrayList<>();
        int selectIndex = 0;
        int index = 0;
        for (String item : addresses) {
            String address = QuoteUtils.getField(item, 2, '|');
            if (TextUtils.equals(item, selectedAddress)) {
                selectIndex = index;
                address += " (当前连接服务器)";
            }
            labels.add(address);
            index++;
        }
        addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(labels, selectIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String label, int position) {
                List<String> cutList = new ArrayList<>();
                cutList.add(addresses.get(position));
                Logger.debug("address==选择==>" + cutList.get(0));
                connectTradeServer(cutList);
                addressSelecting = false;
            }
        });
        dialog.show();

    }

    private List<String> filterAddresses(List<String> addresses, String selectedAddr) {
        List<String> pairs = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String item : addresses) {
                if (item.contains(selectedAddr)) {
                    pairs.add(item);
                    break;
                }
            }
        }
        if (pairs.size() == 0) {
            return addresses;
        }
        return pairs;
    }

    /**
     * 营业部选择框
     */
    private class DepartmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows before loadDepartments has built the array.
            return departments == null ? 0 : departments.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through ViewHolder and shows the text before the first comma.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String v[] = departments[position].split(",");

            holder.text.setText("" + v[0]);

            return convertView;
        }

        /**
         * Caches the row's TextView so reused rows skip findViewById.
         */
        public final class ViewHolder {
            public TextView text;
        }
    }

}
