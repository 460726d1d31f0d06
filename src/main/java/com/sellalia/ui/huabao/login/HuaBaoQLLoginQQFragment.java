/*
 * Drives a trading login screen. It reads an account, a password and an optional captcha or token,
 * connects app.mTradeqqNet to a server list and sends a login request. The connection's replies
 * are handled in processMessage. Account types and security methods come from the trade config,
 * and server addresses come from stored and bundled lists filtered by the selected broker. A
 * successful login may pass through hint and risk dialogs or a forced password change, then starts
 * heartbeats, caches the account and login time, and finishes the activity. Risk-link choices
 * chain question, answer and paper queries before opening the risk check screen.
 */
package com.sellalia.ui.huabao.login;

import android.content.Intent;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every view tap goes through the single onClick switch below. Before each request the inherited
 * handler is handed to app.mTradeqqNet, and the replies are handled in processMessage.
 */
public class HuaBaoQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "HuaBaoQLLoginQQFragment";
    /**
     * Set in initViews and passed to AccountStore, which reads and writes the numbered
     * account-cache entries under this store.
     */
    public SpUtils store;
    /**
     * Shared by AccountStore calls to turn cached GroupInfo records to and from JSON.
     */
    public Gson gson = new Gson();
    private TextView tvBroker;
    private ImageView ivBroker;
    private EditText etAccount, etPassword, etAuthCode;
    private TextView tvAccountType, tvClear;
    private Button btnLogin, btCheck;
    /**
     * Both are captured when the login button is tapped and read again when the server asks for
     * login data. They are later copied into the shared account info and the account cache.
     */
    private String account, password;
    private LinearLayout layoutMinute;
    private TextView tvMinute;
    private LoginSeekBarPopup minutePopup;
    private RelativeLayout authCodeLayout;
    private ImageView userIcon;
    /**
     * Loaded lazily by loadTradeConfig. updateBrokerView replaces it after a broker change so that
     * the new broker's config is parsed.
     */
    private IniFile tradeConfig = null;
    /**
     * Holds the code of the chosen accountTypes entry. Code 7 shows the 客户号 label, and any other
     * code shows 资金账号. It is sent as LoginRequest.accountType.
     */
    private int accountType;//账户类型 7-客户号
    /**
     * Holds the code of the chosen security method. In the UI branches, 0 means the graphic
     * captcha. Only 4 makes sendLoginInfo send the typed code.
     */
    private int authCodeType;//安全方式
    /**
     * Read from LoginAuthCode/authcode in initViews. Only the value 1 shows the captcha row and
     * makes validateAuthCode check it.
     */
    private int authCodeMode = -1;// 1-使用验证码认证登录
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Keyed by position 0..n-1, so get(i) can be used like a list index in the loops and dialogs.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();//账户类型
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();//安全类型
    /**
     * Filled with questions on reply 36 and given answers on reply 37. On reply 39 it is passed as
     * a Serializable extra to RiskCheckActivity.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    /**
     * Holds the last four generated digits. validateAuthCode compares the trimmed input against
     * it.
     */
    private String captchaCode;
    private ImageView ivAuthCode;
    /**
     * Taken from riskUrl in the risk dialog and reused for the answer and paper queries that
     * follow the question query.
     */
    private String protocolIndex;
    private String authCode;
    /**
     * The server list handed to connectTradeServer. It holds only the previously selected address
     * when one matches, otherwise the whole stored list.
     */
    private List<String> addresses;
    private DialogUtils messageDialog;
    /**
     * True while the server picker is open, so that showErrorDialog does nothing.
     * connectTradeServer clears it.
     */
    private boolean addressDialogShowing;

    @Override
    public int getLayoutId() {
        // Side effect of supplying the layout: when the SMS switch is 1 and no phone is stored,
        // the auth code screen is started with request code 1. onActivityResult closes this screen
        // if that screen returns result 0.
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void processMessage(Message msg) {
        // Dispatches on msg.what, then for 100 on msg.arg1. Most failure paths regenerate the
        // captcha so that an already-seen code cannot be submitted again.
        switch (msg.what) {
            case 204://连接失败
                dismissLoading();
                // An offline device gets a short toast. Otherwise the error dialog is shown, whose
                // OK button opens the server picker.
                if (!DeviceUtils.isNetworkAvailable(context))
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                else
                    showErrorDialog("连接交易服务器失败!");
                refreshCaptcha();
                break;
            case 106:
                dismissLoading();
                // arg1 == 1 is treated like a connection failure. Any other arg1 shows the String
                // payload, if there is one, as a toast.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String)
                        showToast((String) msg.obj);
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            case 102:
                // Without a String payload this branch only regenerates the captcha and returns.
                if (!(msg.obj instanceof String)) {
                    refreshCaptcha();
                    return;
                }
                String err = (String) msg.obj;
                // When the configured login/qsdm value is 34 and the error text reports a machine
                // binding, login is retried at once with authCodeType forced to 1. The loading
                // dialog is still showing at that point.
                if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && err.contains("您的账户已做过机器绑定")) {
                    Logger.error("您的账户已做过机器绑定");
                    authCodeType = 1;
                    performLogin(account, password, accountType);
                    return;
                }
                dismissLoading();
                // Connection-failure text goes to the address-choice dialog and returns before the
                // captcha refresh below.
                if (err.contains("连接交易服务器失败")) {
                    showErrorDialog("连接交易服务器失败!");
                    return;
                }
                if (messageDialog != null) {
                    messageDialog.isShowing();
                }
                refreshCaptcha();
                break;
            case 100://登录信息交互完成后触发
                if (msg.arg1 == 0) {//登录证书请求
                    // The server is ready for credentials, so the fields are read fresh. authCode
                    // is kept so the success branch can store it.
                    account = etAccount.getText().toString().trim();
                    password = etPassword.getText().toString().trim();
                    authCode = etAuthCode.getText().toString().trim();
                    performLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {//交易登录成功
                    dismissLoading();
                    // Copies the entered choices into the shared account info. Later risk,
                    // question and password requests read accountId and tradePassword from there.
                    app.qqAccountInfo.basicInfo.authType = this.authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = this.accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With qqSdxEnable, a non-empty hint is shown first and its button leads to
                    // the risk dialog. Without the flag the risk step is skipped and enterTrade
                    // runs directly.
                    if (app.qqSdxEnable) {
                        final String hintContent = app.qqAccountInfo.basicInfo.hintContent;
                        if (!TextUtils.isEmpty(hintContent)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hintContent);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog hintDialog = SDXFragmentDialog.newInstance(bundle);
                            hintDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    hintDialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            hintDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    // 进入交易
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    //记录登录时间
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {//取试题信息成功
                    Logger.error(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    paperItems.clear();
                    int size = table.size();
                    // The field reads take only a field id, so each is done after getTailInt(i)
                    // for row i. Row 0 gets sortOrder 1 and the title "1、" followed by the
                    // question text.
                    for (int i = 0; i < size; i++) {
                        table.getTailInt(i);// 取行尾标志
                        int questionCode = table.getInt(682);// 值为问题索引号
                        String questionName = table.getString(685);// 值为问题内容
                        ServerInfo questionItem = new ServerInfo();
                        questionItem.code = questionCode;
                        questionItem.sortOrder = i + 1;
                        questionItem.title = questionItem.sortOrder + "、" + questionName;
                        paperItems.add(questionItem);
                    }
                    // The question list is complete, so the answers for the same protocolIndex are
                    // requested next. Their reply arrives as arg1 37.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {// 取答案信息成功
                    Logger.error(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    int size = table.size();
                    for (int i = 0; i < size; i++) {
                        table.getTailInt(i);// 取行尾标志
                        String answerName = table.getString(687);// 值为答案内容
                        int questionCode = table.getInt(682);// 值为问题索引号
                        // Each answer is matched to its question by code. Answers whose code
                        // matches no loaded question are dropped.
                        ServerInfo question = ServerInfo.findByCode(questionCode, paperItems);
                        if (question != null) {
                            question.labels.add(answerName);
                        }
                    }
                    // The last step of the chain is the paper request, whose reply (arg1 39) opens
                    // the test screen with the assembled questions.
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {// 取风险测评卷信息成功
                    Logger.error(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String paperName = table.getString(693);// 值为试卷标题
                    // Failures while building or starting the activity are only printed. The login
                    // screen stays open.
                    try {
                        Intent it = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperName);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        it.putExtras(bundle);
                        getActivity().startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Shows riskInfo and acts on the tapped button's value. If riskType is empty or "0", any value
     * but "0" enters trading. If riskType is "1", "0" stays, "1" or "2" enters, and "3" or "4"
     * follows riskUrl. Type "2" acts like "1", but when riskCheckMode is "1" the choice is also
     * reported, including "0". If there is no riskInfo, trading is entered at once.
     */
    private void showRiskDialog() {

        final String riskContent = app.qqAccountInfo.basicInfo.riskInfo;//风险提示
        if (!TextUtils.isEmpty(riskContent)) { // 弹出框
            Bundle riskBundle = new Bundle();
            riskBundle.putString("dialog_content", riskContent);
            riskBundle.putString("dialog_button", app.qqAccountInfo.basicInfo.dialogButton);//按钮设置
            final SDXFragmentDialog riskDialog = SDXFragmentDialog.newInstance(riskBundle);
            final String riskType = app.qqAccountInfo.basicInfo.riskType;//风险提示类型
            riskDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    riskDialog.dismiss();
                    // After this block the checks below still run, but they only match riskType
                    // "1" or "2", so this case does nothing more.
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(item.value)) return;
                        enterTrade();
                    }

                    if ("1".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            return;
                        }
                        if ("1".equals(item.value) || "2".equals(item.value)) {
                            enterTrade();
                        }
                        if ("3".equals(item.value) || "4".equals(item.value)) {
                            //进入链接

                            String riskUrl = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                // A URL that begins with http opens in the system browser. Any
                                // other value is read as a comma list: for example "a,3x" gives
                                // protocolIndex "3", which starts the question, answer and paper
                                // chain.
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    //跳转系统浏览器
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(riskUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = riskUrl.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }

                            }

                        }
                    }
                    String riskCheckMode = app.qqAccountInfo.basicInfo.riskCheckMode;
                    if ("2".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            // In report mode a "0" choice is sent to the server but the user stays
                            // on the login screen.
                            if ("1".equals(riskCheckMode)) {
                                submitRiskResult(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(riskCheckMode)) {
                                // The confirmation is only queued with the connection before
                                // enterTrade runs. This method does not wait for a reply.
                                submitRiskResult(item.value);
                                enterTrade();
                            } else {
                                enterTrade();
                            }
                        }
                        if ("3".equals(item.value) || "4".equals(item.value)) {
                            String riskUrl = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    //跳转系统浏览器
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(riskUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = riskUrl.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }

                            }
                        }
                    }
                }
            });
            riskDialog.show(getFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }//风险提示
    }

    /**
     * The server flag needModifyPwd "1" forces a password change first. Its success reply (arg1
     * 25) runs the same finish steps.
     */
    private void enterTrade() {
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {//0 不需要 1 需要
            showModifyPwdDialog();
        } else {
            // 进入交易
            app.isTradeLogin = true;
            onLoginSuccess();
            //记录登录时间
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * The dialog only collects input. Validation and sending happen in modfiyPwd when a choice is
     * confirmed.
     */
    private void showModifyPwdDialog() {//认证口令
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);

        MultiChoiceDialog modityDialog = new MultiChoiceDialog(context);
        modityDialog.setTitle("修改口令");
        modityDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                modfiyPwd(view);
            }
        });
        modityDialog.show();
    }

    /**
     * Checks the fields in order: original password, new password, confirmation, then whether the
     * two match. Only the first failing check is reported.
     */
    public void modfiyPwd(View view) {
        EditText etPwd, etNewPwd, etConfirmPwd;
        etPwd = (EditText) view.findViewById(R.id.et_pwd);
        etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        etConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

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
        // The new value is stored before sending so that the arg1 25 success branch can copy it
        // into the account info.
        authCode = newPwd;
        sendPasswordRequest(pwd, newPwd, 4);
    }

    /**
     * The login account id and password go with the request, and the tapped button value is
     * carried in the market field.
     */
    private void submitRiskResult(String riskResult) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest bundle = new AccountRequest();
        bundle.code = app.qqAccountInfo.basicInfo.accountId;//用户名
        bundle.name = app.qqAccountInfo.basicInfo.tradePassword;//密码
        bundle.market = riskResult;
        app.mTradeqqNet.sendConfirmation(bundle);
    }

    /**
     * Each of the three query builders sends the same credentials with the protocol index in
     * value. Only the connection method differs.
     */
    private void requestQuestions(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest bundle = new AccountRequest();
        bundle.code = app.qqAccountInfo.basicInfo.accountId;
        bundle.name = app.qqAccountInfo.basicInfo.tradePassword;
        bundle.value = index;
        app.mTradeqqNet.queryQuestions(bundle);
    }

    private void requestAnswers(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest bundle = new AccountRequest();
        bundle.code = app.qqAccountInfo.basicInfo.accountId;
        bundle.name = app.qqAccountInfo.basicInfo.tradePassword;
        bundle.value = index;
        app.mTradeqqNet.queryAnswers(bundle);
    }

    private void requestPaper(String index) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest bundle = new AccountRequest();
        bundle.code = app.qqAccountInfo.basicInfo.accountId;
        bundle.name = app.qqAccountInfo.basicInfo.tradePassword;
        bundle.value = index;
        app.mTradeqqNet.queryPaper(bundle);
    }

    /**
     * modfiyPwd passes kind 4. The old password goes in name and the new one in value, next to the
     * login credentials.
     */
    private void sendPasswordRequest(String pwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem bundle = new ParamItem();
        bundle.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        bundle.password = app.qqAccountInfo.basicInfo.tradePassword;
        bundle.name = pwd;
        bundle.value = newPwd;
        bundle.kind = type;
        app.mTradeqqNet.changePassword(bundle);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        tvBroker = (TextView) rootView.findViewById(R.id.tv_qs);
        ivBroker = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        etAccount = (EditText) rootView.findViewById(R.id.et_user);
        etPassword = (EditText) rootView.findViewById(R.id.et_pwd);
        tvAccountType = (TextView) rootView.findViewById(R.id.tv_type);
        btnLogin = (Button) rootView.findViewById(R.id.btn_login_trade);
        layoutMinute = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        tvMinute = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        etAuthCode = (EditText) rootView.findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) rootView.findViewById(R.id.tv_clear);
        store = SpUtils.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        btCheck = (Button) rootView.findViewById(R.id.bt_check);
        etAccount.addTextChangedListener(accountWatcher);
        initListeners();
    }

    @Override
    public void initData() {
        initBrokerSelection();
        loadTradeConfig();
        String accountValue = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(accountValue)) {
            etAccount.setText(accountValue);
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
        String ProgressTime = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved minutes value also overwrites app.ProgressTimeQQ. Otherwise the app's current
        // value is only displayed.
        if (!TextUtils.isEmpty(ProgressTime)) {
            tvMinute.setText(ProgressTime + "分钟");
            app.ProgressTimeQQ = ProgressTime;
        } else {
            tvMinute.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        List<String> serverAddrList = app.spUtils.getList("addr_trade_qq");
        String lastAddrKey = app.spUtils.getString("select_addr_trade_qq");
        // The stored list is narrowed to the server the user picked last time, if that server is
        // still listed.
        addresses = filterAddresses(serverAddrList, lastAddrKey);
    }

    /**
     * 根据配置文件更新验证码视图
     */
    private void updateAuthCodeView() {
        // Returns early when no security methods are configured. A saved choice from auth_code_qq
        // wins, and without one the first entry's code is used.
        if (authCodeTypes.size() <= 0) return;
        int authCode = app.spUtils.getInt("auth_code_qq", -1);
        if (authCode == -1) {
            authCode = authCodeTypes.get(0).code;
        }

        // With a single method there is nothing to choose. That entry's code decides between
        // showing the captcha image and showing a password-style numeric token field.
        if (authCodeTypes.size() == 1) {
            if (authCodeTypes.get(0).code == 0) {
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
            // With several methods, the button shows the label of the entry whose code matches the
            // chosen code. It stays unchanged if no entry matches.
            for (int i = 0; i < authCodeTypes.size(); i++) {
                if (authCodeTypes.get(i).code == authCode) {
                    btCheck.setText(authCodeTypes.get(i).label);
                    break;
                }
            }
            //authcode :0-图形验证码
            if (authCode == 0) {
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
        authCodeType = authCode;
    }

    /**
     * 初始化监听事件
     */
    protected void initListeners() {
        // All of these views share onClick, which tells them apart by view id.
        btnLogin.setOnClickListener(this);
        layoutMinute.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Stores the current local time as yyyy-MM-dd HH:mm:ss under login_time_qq.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String time = df.format(new Date());// new Date()为获取当前系统时间
        Logger.error("当前时间：" + time);

        app.spUtils.putString("login_time_qq", "" + time + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Checks run in order: account, password, captcha, then the phone-state
                // permission. Only after all of them pass does a connection start.
                account = etAccount.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!validateAuthCode()) {
                    return;
                }
                //判断READ_PHONE_STATE权限
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_PHONE_STATE") != 0) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 122);
                    return;
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(addresses);
                }
                break;
            case R.id.layout_loginqq_on:
                // A new popup is built on each tap. A confirmed value is shown, stored under
                // ProgressTimeQQ_progress and copied to app.ProgressTimeQQ.
                minutePopup = new LoginSeekBarPopup(getActivity(), 0);
                minutePopup.setAnimationStyle(R.style.PopupAnimation);
                if (minutePopup.isShowing()) {
                    minutePopup.dismiss();
                } else {
                    minutePopup.showAtLocation(layoutMinute, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    minutePopup.isShowing();
                    minutePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String path) {
                            tvMinute.setText(path + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", path);
                            app.ProgressTimeQQ = path;
                        }
                    });
                }
                break;
            case R.id.iv_user:
                // Request code 0. A result of 577 from that screen brings back an account number
                // to fill in.
                Intent it = new Intent(getActivity(), AccountManageActivity.class);
                it.putExtra("from_which_page_account", 13);
                startActivityForResult(it, 0);
                break;
            case R.id.iv_authCode: //刷新验证码
                refreshCaptcha();
                break;
            case R.id.iv_accType://账户类型选择事件
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // The type picker opens only when there is more than one option.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check://安全方式选择事件
                if (authCodeTypes.size() <= 1) return;
                showAuthTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear://清空按钮内容
                etAccount.setText("");
                break;
        }
    }

    /**
     * Reads account types and security methods from the "login" section of the trade config.
     * Entries are separated by '|' and fields by ','. Account entries take label, code and flag
     * from fields 1, 2 and 3, while security entries take the code from field 3 and the flag from
     * field 2.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null)
            tradeConfig = app.getTradeCfg();
        String accTypes = tradeConfig.getString("login", "账号类型", "");
        String sendTypes = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accTypes);
        Logger.debug(TAG, "安全方式:" + sendTypes);
        // 加载账号类型
        String[] accArr = accTypes.split("\\|");
        accountTypes.clear();
        if (accArr.length > 0) {
            for (int i = 0; i < accArr.length; i++) {
                AccountOption option = new AccountOption();
                option.label = QuoteUtils.getField(accArr[i], 1, ',');
                option.code = QuoteUtils.getIntField(accArr[i], 2, ',');
                option.flag = QuoteUtils.getIntField(accArr[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        int acc_type = app.spUtils.getInt("account_type_qq", -1);//账号类型
        // With no saved type, the first configured entry's code is used.
        if (acc_type == -1) {
            acc_type = accountTypes.get(0).code;
        }
        if (acc_type == 7) {
            tvAccountType.setText("账户类型(客户号)");
        } else {
            tvAccountType.setText("账户类型(资金账号)");
        }
        accountType = acc_type;

        String[] sendArr = sendTypes.split("\\|");
        authCodeTypes.clear();
        if (accArr.length > 0) {
            for (int i = 0; i < sendArr.length; i++) {
                AccountOption option = new AccountOption();
                option.label = QuoteUtils.getField(sendArr[i], 1, ',');
                option.code = QuoteUtils.getIntField(sendArr[i], 3, ',');
                option.flag = QuoteUtils.getIntField(sendArr[i], 2, ',');
                authCodeTypes.put(i, option);
            }
        }
        // Rebuilds the captcha and token row to match the reloaded methods.
        updateAuthCodeView();
    }

    /**
     * One parsed config entry: a display label, the code sent to the server, and a flag that is
     * stored but not read in this class.
     */
    private class AccountOption {
        public String label = "";
        public int code;
        public int flag;
    }

    /**
     * Preselects the row whose code matches accountType, or row 0 if none matches. The chosen code
     * is saved under account_type_qq, so loadTradeConfig restores it next time.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> items) {
        String[] arr = new String[items.size()];
        int select = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                select = i;
            }
            arr[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(arr, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                app.spUtils.putInt("account_type_qq", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    tvAccountType.setText("账户类型(客户号)");
                } else {
                    tvAccountType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();

    }

    /**
     * Works like the account-type picker. The chosen code is saved under auth_code_qq. Code 0
     * shows a fresh captcha, and any other code clears the input for a typed token.
     */
    private void showAuthTypeDialog(final SparseArray<AccountOption> items) {//安全方式选择
        String[] arr = new String[items.size()];
        int select = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) {
                select = i;
            }
            arr[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(arr, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).code);
                authCodeType = items.get(position).code;

                if (items.get(position).code == 0) {// 图形验证码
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
                btCheck.setText(choiceText);
            }
        });
        dialog.show();
    }

    /**
     * Clears the picker flag so that later failures can show the error dialog again. It then
     * builds the connection from the given list. A connected link is sent loginTrade directly, and
     * a disconnected one is told to connect.
     */
    private void connectTradeServer(List<String> addrList) {
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);

        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * 发送数据登录
     */
    public void performLogin(String account, String tradePwd, int loginMode) {
        final String acc = account;
        final String pwd = tradePwd;
        final int mode = loginMode;
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginInfo(acc, pwd, mode, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginInfo(acc, pwd, mode, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the request from the arguments, stored phone, device data, fixed client values and the
     * branch code. authType is always the chosen method, but only method 4 carries the typed code.
     * A JSON copy of the request is kept on app.qqLoginInfo.
     */
    private void sendLoginInfo(String account, String tradePwd, int loginMode, String hdSn) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = loginMode;// 账户类型 7客户号
        loginRequest.clientType = 6;// 市场类型
        loginRequest.flag = 0;// 资金类型
        loginRequest.account = account;// 账户
        loginRequest.password = tradePwd;// 交易密码
        loginRequest.phone = app.spUtils.getString("phone");// 电话号码
        loginRequest.deviceId = hdSn;
        loginRequest.macAddress = DeviceUtils.getMacAddress(context);// Mac地址
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;//营业部代码
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//终端类型
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = etAuthCode.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = ""; // 验证码
        }
        loginRequest.fileVersion = app.fileVersion;//版本号
        app.mTradeqqNet.sendAccountRequest(loginRequest);
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * 登录成功后启动心跳并保存账号
     */
    private void onLoginSuccess() {
        // 启动心跳线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Logger.info(TAG, "run: 开始发送心跳");
            }
        }).start();

        app.spUtils.putString("account_qq", account);
        saveAccountCache();
        EventBus.getDefault().post(new IntPair(1, 3));
    }

    //记录账号
    private void saveAccountCache() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, store, "QQ_" + "Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, store, "QQ_" + "Account" + i).name, account)) {
                AccountStore.remove(store, "QQ_" + "Account" + i);
                break;
            }
        }
        appendAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void appendAccountRecord() {
        // The counter is incremented before saving, so the first record ever saved goes to slot 1.
        app.COUNTQQ++;
        GroupInfo accountInfo = new GroupInfo();// 存储账户信息 用于下次登陆
        String account = this.account;
        String password = this.password;
        accountInfo.name = account;
        accountInfo.code = "";
        // Stores one item per shareholder entry, holding only its name.
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String s = shareholder.name;// 账户类型名称
            GroupItem item = new GroupItem();
            item.name = s;
            accountInfo.items.add(item);
        }
        AccountStore.save(accountInfo, gson, store, "QQ_" + "Account" + app.COUNTQQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == 1 && resultCode == 0) {
            EventBus.getDefault().post(new IntPair(0));
            getActivity().finish();
        } else if (resultCode == 577) {
            String account_qq = data.getStringExtra("account_qq_zjzh");
            etAccount.setText(account_qq);
            etAccount.setSelection(etAccount.getText().toString().trim().length());
        }
    }

    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher accountWatcher = new TextWatcher() {//账号的清空按钮的监听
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

    /**
     * 获取图形验证码
     */
    private void refreshCaptcha() {
        // Generates four random digits and draws them as the captcha image. In debug mode with the
        // graphic method, the input is prefilled. Outside debug mode it is cleared, and in debug
        // mode with other methods it is left as is.
        captchaCode = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaCode));
        captchaGenerator.createCaptcha(captchaCode).getBitmap().recycle();

        // 测试设置验证码
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {//验证码
                etAuthCode.setText(captchaCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * 验证授权码是否正确
     */
    private boolean validateAuthCode() {
        // Only the graphic method is checked, and only when authCodeMode is 1. An empty input or a
        // mismatch blocks login, and a mismatch also draws a new code. The comparison is exact
        // against the trimmed input.
        if (authCodeType != 0) return true;
        String code = etAuthCode.getText().toString().trim();
        if (authCodeMode != 1) {//判断是否使用验证码认证登录
            return true;
        } else if (code.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        } else if (!captchaCode.equals(code)) {
            showMessage("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTradeServer(addresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addresses);
                }
                break;
        }
    }

    /**
     * Runs only when login/qsdm is 0; a missing key reads as -1 and returns. A saved non-zero
     * broker code restores the broker and rebuilds its addresses through updateBrokerView.
     * Otherwise a prompt to choose is shown.
     */
    public void initBrokerSelection() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) return;
        int mCode = app.spUtils.getInt("brokers_code");
        if (mCode != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerView(app.mBrokersInfo);
        } else {
            tvBroker.setText("请选择券商");
        }

        // 设置点击事件
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection when no broker is set or when app.isGpLogin is
        // false.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * Delivered on the main thread. A payload without broker info is ignored. Otherwise the view
     * and addresses are updated and the code and name are saved so that initBrokerSelection
     * restores them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean info) {
        PairBean serverInfo = info.getInfo();
        if (serverInfo == null) {
            return;
        }
        updateBrokerView(serverInfo);
        // 保存选择的券商
        app.spUtils.putInt("brokers_code", serverInfo.code);
        app.spUtils.putString("brokers_name", serverInfo.name);
    }

    /**
     * Shows the broker and its mipmap icon "appicon_<code>", falling back to login_icon when no
     * such resource exists. It then gathers addresses for this broker from the saved addr_list and
     * the bundled brokers.cfg. Finally it stores and filters them and reloads the trade config.
     */
    private void updateBrokerView(PairBean serverInfo) {
        tvBroker.setText(serverInfo.name);
        app.mBrokersInfo = serverInfo;
        String imgName = "appicon_" + serverInfo.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        ivBroker.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        Set<String> addrs = new HashSet<String>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1..addrN are tried, where N is the number of '|' characters in the whole
            // string. The loop stops at the first missing key. An entry is kept when it contains
            // the broker name and does not contain 股票, and only the part before its first '|' is
            // kept.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                if (addr.contains(serverInfo.name) && !addr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    addrs.add(addr.split("\\|")[0]);
                }
            }
        }

        IniFile mIniFile = new IniFile();
        final String path = mIniFile.readText(context, "brokers.cfg");
        mIniFile.parse(path);
        String addrList = mIniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int addrCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(serverInfo.name) && !addr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addr);
                addrs.add(addr.split("\\|")[0]);
            }
        }

        // The HashSet removes duplicates across both sources, so the list order follows the set,
        // not the source files.
        List<String> addrlist = new ArrayList<>();
        addrlist.addAll(addrs);
        for (String s : addrlist) {
            Logger.debug(TAG, "Final addr--->" + s);
        }

        app.spUtils.putList(addrlist, "addr_trade_qq");
        addresses = filterAddresses(addrlist, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts occurrences by repeated indexOf. The -2 sentinel makes the first search start at -1,
     * which indexOf treats as 0, and each later search starts one past the last hit. For example,
     * "a|b|c" finds indices 1 and 3 and returns 2.
     */
    private int countOccurrences(String src, String find) {
        int count = 0;
        for (int startIndex = -2; startIndex != -1; ) {
            startIndex = src.indexOf(find, startIndex == -2 ? -1 : (startIndex + 1));
            if (startIndex != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 显示错误信息并提供地址选择
     */
    private void showErrorDialog(String message) {
        if (addressDialogShowing) return;
        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new DialogUtils(context, "提示", message, null, true);
            messageDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressSelector();
                    messageDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (Exception e) {
            Logger.error(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the stored server entries by their second '|' field. The entry equal to the current
     * connection address is marked and preselected. Confirming reconnects using only that entry.
     * An empty or missing list returns without opening anything.
     */
    private void showAddressSelector() {
        final List<String> addressList = app.spUtils.getList("addr_trade_qq");
        String currentAddr = app.mConnectAddress.qqAddress;

        if (addressList == null || addressList.size() < 1) return;

        List<String> options = new ArrayList<>();
        int index = 0;
        int select = 0;
        for (String address : addressList) {
            String addr = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, currentAddr)) {
                addr = addr + " (当前连接服务器)";
                select = index;
            }
            options.add(addr);
            index++;
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(options, select, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String text, int position) {
                List<String> newAddresses = new ArrayList<>();
                newAddresses.add(addressList.get(position));
                Logger.debug("address==选择==>" + newAddresses.get(0));
                connectTradeServer(newAddresses);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns a one-entry list with the first address that contains lastAddrKey as a substring.
     * With an empty key or no match, the input list itself is returned. For example, key "A" over
     * ["xA1", "yA2"] gives ["xA1"].
     */
    private List<String> filterAddresses(List<String> serverAddrList, String lastAddrKey) {
        List<String> filteredAddrList = new ArrayList<>();
        if (!TextUtils.isEmpty(lastAddrKey)) {
            for (String addr : serverAddrList) {
                if (addr.contains(lastAddrKey)) {
                    filteredAddrList.add(addr);
                    break;
                }
            }
        }
        if (filteredAddrList.size() == 0) {
            filteredAddrList = serverAddrList;
        }
        return filteredAddrList;
    }
}
