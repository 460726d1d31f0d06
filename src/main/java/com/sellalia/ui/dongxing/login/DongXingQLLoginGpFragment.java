/*
 * Runs the stock-trading login screen, from reading the trade configuration through sending the
 * login request and handling the post-login prompts. The trade configuration fills the
 * account-type and security-mode choices and, when enabled, a department spinner. A login click
 * validates the input and the local captcha, then connects through qlApp.mTradegpNet, whose
 * replies arrive in processMessage because every request first rebinds the handler. In
 * processMessage, message 100 with arg1 0 sends the login. A successful login (arg1 1) can pass
 * through an account hint, a risk notice and a forced password change before onLoginSuccess saves
 * the history and finishes the activity. The fields account, password, authType, protocolIndex and
 * examQuestions carry state between these asynchronous steps. Broker events rebuild the server
 * address list and reload the configuration.
 */
package com.sellalia.ui.dongxing.login;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 股票交易登录页面
 */
public class DongXingQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Logging tag. It is the simple name of QLLoginGpFragment, so this screen's log lines appear
     * under that name.
     */
    private static final String TAG = QLLoginGpFragment.class.getSimpleName();

    private QlMobileApp qlApp;
    private TextView tvTitle;
    private TextView tvBack;
    private EditText etUser;
    private EditText etPwd;
    private TextView tvType;
    private Button btnLogin;
    private LinearLayout layoutLoginGpOn;
    private TextView tvLoginMinute;
    private Spinner spinnerYyb;
    private TextView tvYyb;
    private RelativeLayout rlYybCode;
    private ImageView ivYybArrow;
    private ImageView ivUser;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private RelativeLayout rlLoginAuthCode;
    /**
     * Digits last drawn by refreshCaptcha. checkAuthCode compares the typed code against this
     * string.
     */
    private String captchaText;
    private Button btCheck;
    /**
     * Value of the chosen account-type item. It is sent as LoginRequest.accountType, and a value
     * of 7 switches the label to the customer-number wording.
     */
    private int accountType;
    /**
     * Value of the chosen security mode. A value of 0 means a local picture captcha that is
     * checked on the device. A value of 4 sends the typed code in the login request. The
     * machine-binding retry in processMessage sets it to 1.
     */
    private int authType;
    /**
     * Auth code captured when message 100 starts the login, or the new password from the change
     * dialog. It is written to basicInfo.authCode once the server accepts.
     */
    private String authInput;
    private TextView tvClear;

    private TextView tvQs;
    private ImageView ivQsIcon;

    private DongXingQLLoginGpFragment.DepartmentAdapter depAdapter = null;
    /**
     * Set to 1 when the trade config asks for a department and -1 otherwise. saveBusinessCode only
     * writes when it is 1.
     */
    private int yybMode = -1;
    /**
     * Spinner entry in the form "name,code". Its code part is copied into qlApp.yybCode.
     */
    private String selectedDep = "";
    /**
     * Spinner position, persisted as Busines_Code after a successful login.
     */
    private int selectedDepIndex = -1;
    /**
     * Static array, so it is shared across instances. It is filled by initDepartments and read by
     * DepartmentAdapter; each entry is "name,code".
     */
    private static String[] depNames = null;
    protected IniFile zhongtaiIni;

    /**
     * Keyed 0..n-1 in configuration order, so get(i) works as a list index in the loops and
     * dialogs below.
     */
    private SparseArray<DongXingQLLoginGpFragment.SelectItem> accountTypes = new SparseArray<>();
    private SparseArray<DongXingQLLoginGpFragment.SelectItem> authTypes = new SparseArray<>();
    /**
     * Addresses handed to connectTradeServer. It comes from filterAddresses, so it is either one
     * preferred address or the whole saved list.
     */
    private List<String> addrList;
    private DialogUtils errorDialog;
    /**
     * True while the server-choice dialog is open. showErrorDialog returns early so that a failure
     * reported meanwhile does not stack another dialog.
     */
    private boolean dialogShowing;
    /**
     * Captured from the input fields on click or on message 100. Later asynchronous steps (retry,
     * success, history) reuse these values rather than rereading the views.
     */
    private String account;
    private String password;
    LoginSeekBarPopup progressPopup;
    public Gson gson = new Gson();
    /**
     * Read from LoginAuthCode/authcode in initViews. When it is 1, the captcha row is shown and
     * checkAuthCode enforces a match; -1 only lasts until initViews runs.
     */
    private int authCodeEnabled = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Loaded lazily from qlApp and replaced after a broker change, when updateBrokerInfo resets
     * the configuration file.
     */
    private IniFile tradeCfg = null;
    public SpUtils accountStore;
    /**
     * One character cut from protocolInfo. It is passed unchanged through the question, answer and
     * paper requests and then into RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Rebuilt on the question reply, extended with answers on the answer reply, then passed whole
     * as a Serializable to RiskCheckActivity.
     */
    private List<ServerInfo> examQuestions = new ArrayList<>();

    /**
     * 账号输入框有内容时显示清除按钮
     */
    TextWatcher clearButtonWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // GONE rather than INVISIBLE, so the clear button takes no room while the account
            // field is empty.
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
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
    public int getLayoutId() {
        // Besides returning the layout, this assigns qlApp and iniConfig, which initViews and
        // initData then read. If SMS verification is switched on and no phone number is stored,
        // AuthCodeActivity opens with request code 1. onActivityResult finishes the host when that
        // activity returns result code 0.
        qlApp = app;
        iniConfig = app.getMIniFile();
        int sms_switch = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (sms_switch == 1) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // Dispatches replies from mTradegpNet. Every failure branch ends with refreshCaptcha, so a
        // rejected attempt always needs a new captcha.
        switch (msg.what) {
            // Clears the logged-in flag. When arg1 is 1, it shows the error dialog whose OK button
            // offers a server choice; otherwise it toasts any String payload.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
            case 100:
                // The input is reread here, including the auth code, because this step can run
                // long after the click that started the connection.
                if (msg.arg1 == 0) {
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    authInput = etAuthCode.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    qlApp.gpAccountInfo.basicInfo.authType = authType;
                    qlApp.gpAccountInfo.basicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.basicInfo.tradePassword = password;
                    qlApp.gpAccountInfo.basicInfo.authCode = authInput;
                    qlApp.spUtils.putString("ACCOUNT" + account, "");
                    if (app.gpSdxEnable) {
                        String hint = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", hint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        checkPasswordThenLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.basicInfo.authCode = authInput;
                    qlApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 result = (RecordTable2) msg.obj;
                    examQuestions.clear();
                    int size = result.size();
                    for (int i = 0; i < size; i++) {
                        result.getTailInt(i);
                        int topicID = result.getInt(682);
                        String topicContent = result.getString(685);
                        ServerInfo exam = new ServerInfo();
                        exam.code = topicID;
                        exam.sortOrder = i + 1;
                        exam.title = exam.sortOrder + "、" + topicContent;
                        examQuestions.add(exam);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 result = (RecordTable2) msg.obj;
                    int size = result.size();
                    for (int i = 0; i < size; i++) {
                        result.getTailInt(i);
                        String topicAnother = result.getString(687);
                        int topicID = result.getInt(682);
                        ServerInfo exam = ServerInfo.findByCode(topicID, examQuestions);
                        if (exam != null) {
                            exam.labels.add(topicAnother);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 result = (RecordTable2) msg.obj;
                    String content = result.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", content);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) examQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String errorInfo = (String) msg.obj;
                    // When qsdm is 34 and the server says the account is already bound to a
                    // machine, the login is resent at once with authType 1. The loading view stays
                    // up and the captcha is kept, because the return skips both.
                    int qsdmGP = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (qsdmGP == 34 && errorInfo.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        login(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure gets the dialog that offers a server choice and returns
                    // before refreshCaptcha. Other errors are shown only if no error dialog is
                    // currently visible.
                    if (errorInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        if (errorDialog == null || (!errorDialog.isShowing())) {
                            showMessage((String) msg.obj);
                        }
                    }
                }
                refreshCaptcha();
                break;
            // Tells a device with no network (toast) apart from an unreachable server (dialog
            // offering another server).
            case 205: // 联网失败
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * 特殊风险告知
     */
    private void showRiskInfoDialog() {
        // With no risk text, the flow goes straight to the password check. Otherwise riskType
        // picks how the buttons are read: for empty or "0", button "0" cancels and any other
        // continues. For "1" and "2", values "1"/"2" continue and "3"/"4" open the protocol. Type
        // "2" also reports the choice through sendRiskChoice when riskConfirm is "1".
        String rms = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(rms)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", rms);
            args.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            String riskType = app.gpAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else {
                            checkPasswordThenLogin();
                        }
                    }
                    if ("1".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            //取消
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            //继续登录
                            checkPasswordThenLogin();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            //查看协议
                            String mutualInfo = app.gpAccountInfo.basicInfo.protocolInfo;
                            if (!TextUtils.isEmpty(mutualInfo)) {
                                // A protocolInfo that starts with http opens in a viewer. Any
                                // other value must have a second comma field with at least one
                                // character, and that first character becomes protocolIndex; for
                                // example "x,5y" gives "5". It then starts the question, answer
                                // and paper chain.
                                if (mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(mutualInfo));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = mutualInfo.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskInfo(protocolIndex);
                                }
                            }
                        }
                    }
                    // Read only for riskType "2". A cancel is still reported to the server when
                    // confirmation is required, but no login follows.
                    String extraFlag = app.gpAccountInfo.basicInfo.riskConfirm;
                    if ("2".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            //取消
                            if ("1".equals(extraFlag)) {
                                sendRiskChoice(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            //继续登录
                            if ("1".equals(extraFlag)) {
                                sendRiskChoice(item.value);
                                checkPasswordThenLogin();
                            } else {
                                checkPasswordThenLogin();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            //查看协议
                            String mutualInfo = app.gpAccountInfo.basicInfo.protocolInfo;
                            if (!TextUtils.isEmpty(mutualInfo)) {
                                if (mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(mutualInfo));
                                    startActivity(intent);
                                } else {
                                    protocolIndex = mutualInfo.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestRiskInfo(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            checkPasswordThenLogin();
        }
    }

    private void checkPasswordThenLogin() {
        // With needModifyPwd "1", login completion waits for the reply with arg1 25 to the
        // password change. Otherwise the session is marked logged in at once.
        if ("1".equals(qlApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            qlApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * 修改口令对话框
     */
    private void showModifyPwdDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setTitle("修改口令");
        multiChoiceDialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                modfiyPwd(dialogView);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Checks in order: old, new and confirmation must be non-empty, and new must equal
     * confirmation. The first failure toasts and stops. The new value is kept in authInput so that
     * the arg1 25 reply can store it, then it is sent as change kind 4.
     */
    public void modfiyPwd(View dialogView) {
        EditText et_pwd = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) dialogView.findViewById(R.id.et_confirmPwd);
        String oldpwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldpwd)) {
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
        authInput = newPwd;
        sendModifyPassword(oldpwd, newPwd, 4);
    }

    /**
     * 发送风险选择
     */
    private void sendRiskChoice(String type) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = type;
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * Starts the protocol chain; the arg1 36 reply triggers requestAnswers.
     */
    private void requestRiskInfo(String index) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryQuestions(accountRequest);
    }

    /**
     * The arg1 37 reply to this triggers requestPaper.
     */
    private void requestAnswers(String index) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryAnswers(accountRequest);
    }

    /**
     * The arg1 39 reply to this opens RiskCheckActivity.
     */
    private void requestPaper(String index) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryPaper(accountRequest);
    }

    /**
     * The old password goes in name and the new one in value; the reply arrives as arg1 25.
     */
    private void sendModifyPassword(String oldpwd, String newPwd, int type) {
        qlApp.mTradegpNet.setHandler(handler);
        ParamItem pi = new ParamItem();
        pi.fundAccount = qlApp.gpAccountInfo.basicInfo.accountId;
        pi.password = qlApp.gpAccountInfo.basicInfo.tradePassword;
        pi.name = oldpwd;
        pi.value = newPwd;
        pi.kind = type;
        qlApp.mTradegpNet.changePassword(pi);
    }

    @Override
    public void initViews() {
        // The fragment's own title bar is hidden. The captcha switch is read here because initData
        // uses authCodeEnabled right afterwards.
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
        tvLoginMinute = (TextView) rootView.findViewById(R.id.tv_logingp_minute);

        spinnerYyb = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        tvYyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        rlYybCode = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        ivYybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        ivUser = (ImageView) rootView.findViewById(R.id.iv_user);
        etAuthCode = (EditText) rootView.findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        rlLoginAuthCode = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        // COUNTGP is the highest GP_Account slot written so far; saveGpAccount scans up to it.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        btCheck = (Button) rootView.findViewById(R.id.bt_check);
        etUser.addTextChangedListener(clearButtonWatcher);
        initListeners();
    }

    protected void initListeners() {
        // One OnClickListener (this) serves all these views; onClick tells them apart by view id.
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLoginGpOn.setOnClickListener(this);
        rlYybCode.setOnClickListener(this);
        ivYybArrow.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Broker data goes first: when a broker is cached, updateBrokerInfo already reloads the
        // trade configuration and addrList. The calls after it then reload the configuration and
        // recompute addrList from the saved preferences.
        loadBrokerFromCache();
        loadTradeConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);
        String gpAccount = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(gpAccount)) {
            etUser.setText(gpAccount);
            etUser.setSelection(etUser.getText().toString().trim().length());
        }
        if (authCodeEnabled == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            rlLoginAuthCode.setVisibility(View.GONE);
        }
        // A stored session length overrides the app default and is copied into
        // qlApp.ProgressTimeGP. Otherwise the label shows the existing app value.
        String gpProgressTime = qlApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(gpProgressTime)) {
            tvLoginMinute.setText(gpProgressTime + "分钟");
            qlApp.ProgressTimeGP = gpProgressTime;
        } else {
            tvLoginMinute.setText(qlApp.ProgressTimeGP + "分钟");
        }
        List<String> addrs = qlApp.spUtils.getList("addr_trade_gp");
        String select = qlApp.spUtils.getString("select_addr_trade_gp");
        // A stored preferred server narrows the list to its first matching address.
        addrList = filterAddresses(addrs, select);
    }

    private void refreshAuthCodeView() {
        // Does nothing when no security modes are configured. A saved choice of -1 falls back to
        // the first mode. With several modes, the switch button shows the saved mode's label, and
        // mode 0 gets a numeric captcha field with the image. Other modes get a hidden numeric
        // code field and no image. With one mode, mode 0 hides the switch button, since there is
        // nothing to switch to.
        if (authTypes.size() > 0) {
            int selectType = qlApp.spUtils.getInt("auth_code_gp", -1);
            if (selectType == -1) {
                selectType = authTypes.get(0).value;
            }
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).value == selectType) {
                        btCheck.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (selectType == 0) {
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
            } else {
                if (authTypes.get(0).value == 0) {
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
                    btCheck.setText(authTypes.get(0).label);
                }
            }
            // authType follows the saved or default choice even if that value matches no
            // configured item.
            authType = selectType;
        }
    }

    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // Both lists come from the login section of the trade configuration, with "|" between
        // entries and "," between fields.
        String lt = tradeCfg.getString("login", "账号类型", "");
        String rt = tradeCfg.getString("login", "安全方式", "");
        qlApp.fileVersion = tradeCfg.getString("base", "ver", "");

        // Account-type entries read field 1 as label, field 2 as value and field 3 as kind; for
        // example "X,7,0" gives value 7. Splitting an empty string still yields one empty entry,
        // so get(0) below exists.
        String[] ts = lt.split("\\|");
        accountTypes.clear();
        if (ts.length > 0) {
            for (int i = 0; i < ts.length; i++) {
                DongXingQLLoginGpFragment.SelectItem item = new DongXingQLLoginGpFragment.SelectItem();
                item.label = QuoteUtils.getField(ts[i], 1, ',');
                item.value = QuoteUtils.getIntField(ts[i], 2, ',');
                item.kind = QuoteUtils.getIntField(ts[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // -1 means nothing saved, so the first configured type is used.
        int selectType = qlApp.spUtils.getInt("account_type_gp", -1);
        if (selectType == -1) {
            selectType = accountTypes.get(0).value;
        }
        if (selectType == 7) {
            tvType.setText("账户类型(客户号)");
        } else {
            tvType.setText("账户类型(资金帐号)");
        }
        accountType = selectType;

        // Security-mode entries put the value in field 3 and the kind in field 2, the reverse of
        // account types.
        String[] ss = rt.split("\\|");
        authTypes.clear();
        if (ts.length > 0) {
            for (int i = 0; i < ss.length; i++) {
                DongXingQLLoginGpFragment.SelectItem item = new DongXingQLLoginGpFragment.SelectItem();
                item.label = QuoteUtils.getField(ss[i], 1, ',');
                item.value = QuoteUtils.getIntField(ss[i], 3, ',');
                item.kind = QuoteUtils.getIntField(ss[i], 2, ',');
                authTypes.put(i, item);
            }
        }

        // The view refresh runs after both lists are rebuilt, because refreshAuthCodeView reads
        // authTypes.
        refreshAuthCodeView();
        initDepartments();
    }

    /**
     * Only the configuration value "yes" enables the department row. The list is read from the
     * zhongtai configuration: DepAccount gives the count, and keys dep1..depN each hold
     * "name,?,code". Empty keys are skipped. For example "Main,a,12" becomes "Main,12".
     */
    private void initDepartments() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        //获取营业部信息
        String mode = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(mode, "yes")) {
            yybMode = 1;
        } else {
            yybMode = -1;
        }
        if (yybMode == 1) {
            rlYybCode.setVisibility(View.VISIBLE);
            zhongtaiIni = qlApp.getTradZtMIniFile();
            int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String keyGp = "dep" + (i + 1);
                String depGp = zhongtaiIni.getString("trade_zhongtai", keyGp, "");
                if (depGp.length() > 0) {
                    String dep = QuoteUtils.getField(depGp, 1, ',');
                    int yybCode = QuoteUtils.getIntField(depGp, 3, ',');
                    depList.add(dep + "," + yybCode);
                }
            }
            depNames = depList.toArray(new String[0]);
            depAdapter = new DongXingQLLoginGpFragment.DepartmentAdapter();
            spinnerYyb.setAdapter(depAdapter);
            spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a department publishes its code in qlApp.yybCode, which
                    // sendLoginRequest sends as fundAccount.
                    selectedDep = depNames[position];
                    selectedDepIndex = position;
                    qlApp.yybCode = selectedDep.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index saved by saveBusinessCode at the last successful login.
            spinnerYyb.setSelection(getSavedBusinessCode());
        } else {
            rlYybCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Account and password must be non-empty, and the captcha must pass, before anything
        // connects. The phone-state permission request uses code 122. onRequestPermissionsResult
        // connects whether or not it is granted, so the login can proceed either way.
        if (id == R.id.btn_login_trade) {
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
            if (!checkAuthCode()) return;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceUtils.getImei(getActivity());
                qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                connectTradeServer(addrList);
            }
        } else if (id == R.id.layout_logingp_on) {
            // A new popup is built on every tap. The chosen minutes go to the label, to
            // preferences under ProgressTimeGP_progress, and to qlApp.ProgressTimeGP.
            progressPopup = new LoginSeekBarPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(layoutLoginGpOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String minute) {
                        tvLoginMinute.setText(minute + "分钟");
                        qlApp.spUtils.putString("ProgressTimeGP_progress", minute);
                        qlApp.ProgressTimeGP = minute;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            spinnerYyb.performClick();
        } else if (id == R.id.iv_user) {
            // Request code 2. A result code of 577 from the account manager fills the account
            // field in onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshCaptcha();
        } else if (id == R.id.iv_accType) {
            // The chooser opens only when there is more than one option to choose from.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) return;
            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            etUser.setText("");
        }
    }

    /**
     * The preselected row is the last item whose value equals accountType, or row 0 if none does.
     * A choice is saved under account_type_gp, so loadTradeConfig restores it next time.
     */
    private void showAccountTypeDialog(final SparseArray<DongXingQLLoginGpFragment.SelectItem> items) {
        // 获取选项条目文字数组
        String[] choiceItems = new String[items.size()];
        // 获取默认选项
        int defItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == accountType) {
                defItem = i;
            }
            choiceItems[i] = items.get(i).label;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setItems(choiceItems, defItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                qlApp.spUtils.putInt("account_type_gp", items.get(position).value);
                accountType = items.get(position).value;
                if (items.get(position).value == 7) {
                    tvType.setText("账户类型(客户号)");
                } else {
                    tvType.setText("账户类型(资金帐号)");
                }
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Works like the account-type dialog but saves under auth_code_gp. It also switches the code
     * field: mode 0 shows a new captcha image with numeric input, and other modes hide the image
     * and mask the input.
     */
    private void showAuthTypeDialog(final SparseArray<DongXingQLLoginGpFragment.SelectItem> items) {
        // 获取选项条目文字数组
        String[] choiceItems = new String[items.size()];
        // 获取默认选项
        int defItem = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == authType) {
                defItem = i;
            }
            choiceItems[i] = items.get(i).label;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setItems(choiceItems, defItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                qlApp.spUtils.putInt("auth_code_gp", items.get(position).value);
                authType = items.get(position).value;
                if (items.get(position).value == 0) {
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
                btCheck.setText(item);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Resets the dialog flag and shows loading before building the network object from the given
     * addresses. A null network means no usable address and ends the attempt. The handler is bound
     * before connecting. A fresh connection uses connectDefault, and an existing one goes straight
     * to connectTrade. In both cases the outcome comes back to processMessage.
     */
    private void connectTradeServer(List<String> addrs) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(addrs);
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
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 登录
     */
    public void login(final String account, final String password, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String ip) {
                sendLoginRequest(account, password, accountType, ip);
            }

            @Override
            public void onFailure() {
                String ip = DeviceUtils.getDeviceId();
                sendLoginRequest(account, password, accountType, ip);
            }
        });
    }

    /**
     * The captcha text is sent only for mode 4. For other modes the code is empty, and mode 0 was
     * already checked on the device by checkAuthCode. After sending, the request is kept as JSON
     * in qlApp.gpLoginInfo.
     */
    private void sendLoginRequest(String account, String password, int accountType, String ip) {
        qlApp.mTradegpNet.setHandler(handler);
        LoginRequest info = new LoginRequest();
        info.accountType = accountType;
        info.clientType = 0;
        info.flag = 0;
        info.account = account;
        info.password = password;
        info.phone = qlApp.spUtils.getString("phone");
        info.deviceId = ip;
        info.macAddress = DeviceUtils.getDeviceId(getActivity());
        info.imei = qlApp.IMEI;
        info.imsi = qlApp.IMSI;
        info.version = "V5.2.0.217(20191223-1)";
        info.fundAccount = qlApp.yybCode;//营业部代码
        info.deviceModel = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        if (authType == 4) {
            info.authType = authType;
            info.authCode = etAuthCode.getText().toString().trim();
        } else {
            info.authType = authType;
            info.authCode = "";
        }
        info.fileVersion = qlApp.fileVersion;//配置文件版本
        qlApp.mTradegpNet.sendLoginRequest(info);
        qlApp.gpLoginInfo = new Gson().toJson(info);
    }

    /**
     * Saves the last account, updates the account history and posts IntPair(2, 3) on the EventBus
     * for other screens. It then saves the time and department and closes the host activity, so
     * nothing should run on this fragment afterwards.
     */
    private void onLoginSuccess() {
        // 保存最后一次登录的股票账号
        qlApp.spUtils.putString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Scans slots 0..COUNTGP and removes the first one whose name equals the account, then appends
     * the account in a new slot. For example, with COUNTGP 3 and a match in slot 2, slot 2 is
     * removed, slot 4 is written and 4 is saved as GPACCOUNTVELUE. Slots are not compacted, so the
     * counter grows on every login.
     */
    private void saveGpAccount() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                String name = AccountStore.load(gson, accountStore, "GP_Account" + i).name;
                if (TextUtils.equals(name, account)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        appendAccount();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    /**
     * The group's items are the shareholder names from gpAccountInfo, and the group code is left
     * empty.
     */
    private void appendAccount() {
        qlApp.COUNTGP += 1;
        GroupInfo info = new GroupInfo();
        String name = account;
        String code = "";
        info.name = name;
        info.code = code;
        List<AccountInfo.Shareholder> shareholders = qlApp.gpAccountInfo.shareholders;
        for (AccountInfo.Shareholder holder : shareholders) {
            String itemName = holder.name;
            GroupItem item = new GroupItem();
            item.name = itemName;
            info.items.add(item);
        }
        AccountStore.save(info, gson, accountStore, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * 保存最后一次登录的时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(new Date());
        Logger.info("当前时间：" + date);
        qlApp.spUtils.putString("login_time_gp", "" + date);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Request 1 is the SMS verification opened by getLayoutId: result code 0 leaves the login
        // screen. Result code 577 carries an account picked in the account manager.
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == 577) {
            etUser.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * Nothing is saved when departments are off, so an index stored earlier stays in place.
     */
    private void saveBusinessCode() {
        if (yybMode == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedDepIndex);
        }
    }

    /**
     * A string built from an int is never empty, so the stored value is returned. What getInt
     * gives when nothing was saved depends on SpUtils.
     */
    private int getSavedBusinessCode() {
        int targetAccount;
        //营业部默认显示用户上一次登录时的位置
        String businesCode = "" + qlApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(businesCode)) {
            targetAccount = qlApp.spUtils.getInt("Busines_Code");
        } else {
            targetAccount = 0;
        }
        return targetAccount;
    }

    /**
     * 显示验证码图像
     */
    private void refreshCaptcha() {
        // Draws four random digits into the image. In debug builds, mode 0 prefills the field with
        // the answer; release builds clear the field.
        captchaText = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaText));
        captchaGenerator.createCaptcha(captchaText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                etAuthCode.setText(captchaText);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    private boolean checkAuthCode() {
        // Only mode 0 with the captcha switch on is checked. Empty input shows a message; a
        // mismatch shows a message and draws a new captcha. The comparison is an exact string
        // match.
        if (authType != 0) {
            return true;
        }
        String name = etAuthCode.getText().toString().trim();
        if (authCodeEnabled == 1) {
            if (name.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else {
                if (!captchaText.equals(name)) {
                    showMessage("验证码不正确!");
                    refreshCaptcha();
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // When denied, fixed placeholder strings go into IMEI and IMSI and the connection
                // still starts.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    qlApp.IMEI = DeviceUtils.getImei(getActivity());
                    qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(addrList);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addrList);
                }
                break;
        }
    }

    // 加载券商信息
    public void loadBrokerFromCache() {
        // Runs only when qsdm is configured as 0; a missing key reads -1 and returns. A non-zero
        // cached broker code rebuilds the broker and applies it. The broker picker opens from
        // rl_account only when no broker is set or the trade session is not logged in.
        int qsdm = iniConfig.getInt("login", "qsdm", -1);
        if (qsdm != 0) return;
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new PairBean();
            qlApp.mBrokersInfo.code = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.name = qlApp.spUtils.getString("brokers_name");
            updateBrokerInfo(qlApp.mBrokersInfo);
        } else {
            tvQs.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    /**
     * 券商选择入口
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if (info == null) return;
        updateBrokerInfo(info);
        qlApp.spUtils.putInt("brokers_code", info.code);
        qlApp.spUtils.putString("brokers_name", info.name);
    }

    private void updateBrokerInfo(PairBean info) {
        tvQs.setText(info.name);
        qlApp.mBrokersInfo = info;
        String iconName = "appicon_" + info.code;
        // The icon resource is looked up by name, "appicon_" plus the broker code. An id of 0
        // means no such resource, and the default login icon is used.
        int iconId = this.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + iconId);
        if (0 == iconId) {
            iconId = R.mipmap.login_icon;
        }
        ivQsIcon.setImageResource(iconId);
        HashSet<String> userAddrs = new HashSet<>();
        // Address lists are read from the saved addr_list and from the bundled brokers.cfg. In
        // each, the count of "|" bounds how many keys addr1..addrN are tried, and the loop stops
        // at the first empty one. Entries that contain the broker name but not "期权" keep only the
        // text before their first "|". The HashSet drops duplicates, so the order of the final
        // list is not defined.
        String strServerInfo = qlApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(strServerInfo)) {
            Logger.debug(TAG, "serverAddrList=" + strServerInfo);
            int count = countSubstring(strServerInfo, "|");//通过符号“|”的数量定义最多有多少个地址
            for (int i = 1; i <= count; i++) {
                String addr = QuoteUtils.getKeyValue(strServerInfo, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(info.name) && !addr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    userAddrs.add(addr.split("\\|")[0]);
                }
            }
        }
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String localAddr = iniFile.getString("addr_list", "add", "");
        //通过符号“|”的数量定义最多有多少个地址
        Logger.debug(TAG, "addrList=" + localAddr);
        int countLocal = countSubstring(localAddr, "|");
        for (int i = 1; i <= countLocal; i++) {
            String addrBro = QuoteUtils.getKeyValue(localAddr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrBro)) {
                break;
            }
            if (addrBro.contains(info.name) && !addrBro.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addrBro);
                userAddrs.add(addrBro.split("\\|")[0]);
            }
        }
        List<String> addrs = new ArrayList<>();
        addrs.addAll(userAddrs);
        for (String s : addrs) {
            Logger.debug(TAG, "Final addr--->" + s);
        }
        // The merged list is saved, narrowed to the preferred server, and the trade configuration
        // is reset and reloaded for the new broker.
        qlApp.spUtils.putList(addrs, "addr_trade_gp");
        addrList = filterAddresses(addrs, qlApp.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:trade_server" + info.code + ".ini");
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts occurrences by resuming the search one past each hit; -2 marks the first pass, so the
     * search starts at index 0. For example "a|b|c" with "|" gives 2.
     */
    private int countSubstring(String str, String subStr) {//计算子字符串在母字符串中出现的次数
        int count = 0, index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(subStr, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void showErrorDialog(String message) {
        // Returns while the server chooser is open. An already visible dialog is replaced. OK
        // opens the server chooser, and failures while showing are only logged.
        if (dialogShowing) return;
        try {
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.cancel();
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
            errorDialog = new DialogUtils(context, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerSelectDialog();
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

    private void showServerSelectDialog() {
        // Does nothing without saved addresses. Each row shows field 2 of the "|"-separated entry.
        // The entry equal to the current connection is marked and preselected. Confirming
        // reconnects with only the chosen address.
        final List<String> addrs = qlApp.spUtils.getList("addr_trade_gp");
        final String currentServer = qlApp.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) return;
        List<String> addrList = new ArrayList<>();
        int label = 0;
        int i = 0;
        for (String s : addrs) {
            String temp = QuoteUtils.getField(s, 2, '|');
            if (TextUtils.equals(s, currentServer)) {
                temp += " (当前连接服务器)";
                label = i;
            }
            addrList.add(temp);
            i++;
        }
        dialogShowing = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this.context);
        singleChoiceDialog.setTitle("选择交易服务器");
        singleChoiceDialog.setItems(addrList, label, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int index) {
                List<String> listAddr = new ArrayList<>();
                listAddr.add(addrs.get(index));
                Logger.debug("address==选择==>" + listAddr.get(0));
                connectTradeServer(listAddr);
                dialogShowing = false;
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * 优先使用包含已选地址的第一个地址，没有则使用全部地址
     */
    private List<String> filterAddresses(List<String> addrs, String select) {
        // For example, with select "abc", ["x abc", "y abc"] gives ["x abc"]. An empty select or
        // no match returns the given list object itself.
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(select)) {
            for (String addr : addrs) {
                if (addr.contains(select)) {
                    result.add(addr);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addrs;
        }
        return result;
    }

    /**
     * One option of a configured list: value is sent or saved, kind is parsed but not read here,
     * and label is shown.
     */
    private class SelectItem {
        public int value;
        @SuppressWarnings("unused")
        public int kind;
        public String label = "";
    }

    /**
     * Serves the static depNames; getItem and getItemId both return the position.
     */
    private class DepartmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depNames == null ? 0 : depNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused through the tag holder, so the layout is inflated only for new
            // rows.
            DepartmentViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new DepartmentViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (DepartmentViewHolder) convertView.getTag();
            }
            // Shows only the name part of "name,code"; the code is read by the spinner's selection
            // listener instead.
            String[] splitDepNames = depNames[position].split(",");
            holder.text.setText("" + splitDepNames[0]);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public final class DepartmentViewHolder {
            public TextView text;
        }
    }

}
