/*
 * Runs the stock-trading login screen: it reads broker, account-type, authentication and branch
 * settings from INI files and saved preferences, checks the form, connects to a trade server and
 * sends the login request. Replies come back as handler messages in processMessage, which moves
 * the flow along: once the connection is ready the login request is sent, and once login succeeds
 * the result is stored and optional hint and risk dialogs are shown. After that the user either
 * changes the authentication password or goes straight to finishLogin. The account, password,
 * accountType, authCodeType and inputCode fields are filled before each request and read again
 * when its reply arrives, so they link the asynchronous steps together. A risk prompt can also
 * start a chain of three requests (questions, then answers, then paper) that ends by opening
 * RiskCheckActivity. finishLogin starts the heartbeat, saves the account and login time, announces
 * success on EventBus and closes the host activity.
 */
package com.sellalia.ui.xinan.login;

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
 * Acts as the click listener for every form control bound in initListeners, and receives
 * trade-network replies through processMessage, which it overrides.
 */
public class XiNanQLLoginGpFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Filled from the form when login is clicked, read again when the connection-ready message
     * arrives, and reused as-is for the automatic retry in the login-failure case.
     */
    private String account;
    private String password;
    /**
     * Account type code sent with the login request; it comes from the saved account_type_gp
     * preference or the first configured type, and the account-type dialog changes it.
     */
    private int accountType;
    private QlMobileApp qlApp;
    /**
     * Authentication type. Type 0 means the on-screen captcha, checked only on the device in
     * checkAuthCode. Type 4 is the only type whose typed code goes into the login request. The
     * value comes from the auth_code_gp preference or the first configured type, and the
     * login-failure branch can force it to 1.
     */
    private int authCodeType;
    /**
     * Addresses passed to connectTradeServer. initData and setBrokerInfo fill it by narrowing the
     * saved list with filterAddresses.
     */
    private List<String> tradeAddrs;
    /**
     * True while the server-choice dialog is open; showErrorDialog returns early during that time.
     * showServerDialog sets it, and connectTradeServer or confirming a server clears it.
     */
    private boolean selectingServer;
    /**
     * Taken from the form when the connection is ready; modfiyPwd replaces it with the new value.
     * Whichever value it holds when the matching reply arrives is written to basicInfo.authCode.
     */
    private String inputCode;  // 认证口令
    /**
     * One-character index taken from riskUrl in showRiskDialog. It is passed along the question,
     * answer and paper requests and finally to RiskCheckActivity as protical_index.
     */
    private String protocolIndex;
    private RelativeLayout yybLayout;
    private RelativeLayout authCodeLayout;
    private LinearLayout timeLayout;
    private Spinner yybSpinner;
    private ImageView yybArrowIcon;
    private TextView yybText;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private TextView clearText;
    private Button loginButton;
    /**
     * Preference store that AccountStore uses for the numbered GP_Account entries written by
     * saveAccount.
     */
    public SpUtils accountStore;//存本地库实例化
    public Gson gson = new Gson();
    /**
     * Duration picker; onClick builds a new one on each tap of the time row.
     */
    LoginSeekBarPopup timePopup;
    private TextView minuteText;
    /**
     * INI file read by initBranchSpinner for the DepAccount count and the dep1..depN entries.
     */
    protected IniFile ztIniFile;

    /**
     * The log tag takes its name from QLLoginGpFragment, so this class's log lines appear under
     * that name.
     */
    private static final String TAG = QLLoginGpFragment.class.getSimpleName();

    /**
     * Kept so that only one error dialog exists at a time. The login-failure case does not show a
     * message while this dialog is on screen.
     */
    private DialogUtils errorDialog;//对话框工具
    /**
     * Static, so the array is shared by every instance of this fragment. Each entry has the form
     * "name,code" and initBranchSpinner rebuilds the array; both the adapter and the selection
     * listener index into it.
     */
    private static String[] branchItems = null;
    private BranchAdapter branchAdapter = null;
    /**
     * 1 when the trade config answers "yes" to the branch question, otherwise -1. Only 1 lets
     * saveBusinessCode persist the spinner index.
     */
    private int branchRequired = -1;//是否需要设置营业部
    private String selectedBranch = "";//选中的营业部
    /**
     * Stays -1 until the spinner reports a selection; saveBusinessCode stores this value as it is.
     */
    private int selectedBranchIndex = -1;
    /**
     * The four digits currently drawn in the captcha image; checkAuthCode compares the user's
     * input with it.
     */
    private String authCodeText;
    /**
     * Read from LoginAuthCode/authcode in initViews. A value of 1 shows the captcha row and turns
     * on the local captcha check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    private TextView titleText;
    private TextView backText;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView accountTypeText;
    private ImageView brokerIcon;
    private TextView brokerNameText;
    private Button checkButton;
    private IniFile tradeCfg = null;

    /**
     * Keyed 0..n-1 in the order the entries appear in the config string, so get(i) works like a
     * list index in the loops and dialogs.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<AccountTypeItem>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<AccountTypeItem>();
    /**
     * Filled by the reply with arg1 36 (questions), given labels by arg1 37 (answers), and sent as
     * a Serializable extra when arg1 39 (paper) arrives.
     */
    private List<ServerInfo> questions = new ArrayList<ServerInfo>();

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this stores the app and its INI config, which the rest of
        // the class uses through qlApp and iniConfig.
        this.qlApp = this.app;
        iniConfig = this.app.getMIniFile();
        int smsSwitch = iniConfig.getInt("SmsSwitch", "switch", 0);
        // 开启短信验证且未保存手机号时进入验证码界面
        if (smsSwitch==1){
            // An empty saved phone number while the SMS switch is on opens the verification page
            // with request code 1. If that page returns result 0, onActivityResult closes the host
            // activity.
            String strPhone = qlApp.spUtils.getString("phone");
            if (TextUtils.isEmpty(strPhone)) {
                Intent i = new Intent(getActivity(), AuthCodeActivity.class);
                i.putExtra("from_which_page", 10);// 是从登录页面到达验证码界面的
                startActivityForResult(i, 1);
            }
        }

        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // Top-level dispatch on msg.what; the sub-steps of a successful exchange are told apart by
        // msg.arg1 inside case 100.
        switch (msg.what) {
            case 205: // 连接失败
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", 0).show();
                }
                // Every failure path draws a new captcha, so a code that has already been used
                // cannot be submitted again.
                refreshAuthCode();
                break;
            case 100:
                if (msg.arg1 == 0) { // 连接就绪
                    // The fields are re-read here because connecting is asynchronous and the form
                    // may have changed since the click. inputCode is captured now so the success
                    // branch can store it later.
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    inputCode = authCodeEdit.getText().toString().trim();
                    // 登录请求
                    loginTrade(account, password, accountType);
                } else if (msg.arg1 == 1) { // 登录成功，请求结果
                    // The values stored here are the ones this fragment used for the request;
                    // sendRiskResult and the question, answer and paper requests later read
                    // basicInfo.tradePassword.
                    dismissLoading();
                    qlApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    qlApp.gpAccountInfo.basicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.basicInfo.tradePassword = password;
                    qlApp.gpAccountInfo.basicInfo.authCode = inputCode;  // 在登录成功请求结果里面保存认证口令
                    qlApp.spUtils.putString("ACCOUNT" + account, "");

                    // With the extra prompts enabled, the account hint (if any) comes first and
                    // leads to showRiskDialog. With them disabled, the flow goes straight to the
                    // password check in loginOrModifyPwd.
                    if (app.mConfigInfo.isGpSdxEnabled()) {
                        String content = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(content)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", content);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    //处理点击“确定”按钮后的逻辑
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                            return;
                        } else {
                            // 没有提示窗就直接弹出风险提示
                            showRiskDialog();
                        }

                    }else{
                        loginOrModifyPwd();
                    }
                } else if (msg.arg1 == 25) { // 更改口令成功，请求结果
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // 修改时候的认证口令
                    qlApp.gpAccountInfo.basicInfo.authCode = inputCode;
                    qlApp.isGpLogin = true;
                    finishLogin();

                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    // getTailInt(i) is called for each row before that row's fields are read. Each
                    // question gets a 1-based sort order and a numbered title, so the second row
                    // gets the title "2、" followed by its text.
                    RecordTable2 record = (RecordTable2) msg.obj;
                    questions.clear();
                    int count = record.size();
                    for (int i = 0; i < count; i++) {
                        record.getTailInt(i);
                        int quest_id = record.getInt(682);
                        String quest_title = record.getString(685);
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = quest_id;
                        serverInfo.sortOrder = i + 1;
                        serverInfo.title = serverInfo.sortOrder + "、" + quest_title;
                        questions.add(serverInfo);
                    }
                    // Answers are requested only after the question list is complete, because the
                    // answer reply attaches labels to the entries built here.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 record = (RecordTable2) msg.obj;
                    int count = record.size();
                    for (int i = 0; i < count; i++) {
                        record.getTailInt(i);
                        String name = record.getString(687);
                        int quest_id = record.getInt(682);
                        // Each answer is matched to its question by code; an answer whose question
                        // id is not in the list is dropped.
                        ServerInfo serverInfo = ServerInfo.findByCode(quest_id, questions);
                        if (serverInfo != null) {
                            serverInfo.labels.add(name);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 record = (RecordTable2) msg.obj;
                    // The last step of the chain: the paper title, the protocol index, from_where
                    // 2 and the built question list are passed to RiskCheckActivity. Any exception
                    // while starting it is only printed.
                    String paperTitle = record.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable)questions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 107: // 连接异常
                // The login flag is cleared first. arg1 == 1 gets the error dialog, which offers a
                // choice of server; any other arg1 shows msg.obj as a toast, but only when it is a
                // String.
                app.isGpLogin = false;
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
            case 102: // 登录失败
                if (msg.obj instanceof String) {
                    String str = (String) msg.obj;
                    // For broker code 34, the device-binding message triggers one automatic retry:
                    // authCodeType is set to 1 and the same account fields are sent again over the
                    // existing connection. The loading indicator stays on screen.
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (qsdm == 34 && str.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        // 切换认证方式后重新登录
                        authCodeType = 1;
                        loginTrade(this.account, this.password, this.accountType);
                        return;
                    }
                    dismissLoading();
                    // Connection-failure text is sent to the error dialog so the user can pick
                    // another server. Other text is shown only when no error dialog is already
                    // open.
                    if (str.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;

            default:
                break;
        }
    }

    /**
     * Shows the risk text from basicInfo; the buttons come from riskButtons, and each click is
     * handled according to riskFlag and the clicked item.value. With an empty risk text the flow
     * goes straight to loginOrModifyPwd. Example: flag "1" with value "3" opens riskUrl, or starts
     * the question chain when the URL does not begin with "http".
     */
    private void showRiskDialog() {
        String content = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            String flag = app.gpAccountInfo.basicInfo.riskFlag;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // An empty flag or flag "0": button value "0" stops here, and any other value
                    // continues the login.
                    if (TextUtils.isEmpty(flag) || "0".equals(flag)) {
                        // 如果item.value为"0"，直接返回
                        if ("0".equals(item.value)) {
                            return;
                        }
                        loginOrModifyPwd();
                    }
                    if ("1".equals(flag)) {
                        if ("0".equals(item.value)) {
                            return;
                        }
                        else if ("1".equals(item.value) || "2".equals(item.value)) {
                            loginOrModifyPwd();
                        }
                        // 3或4：打开网址或请求风险信息
                        else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                // Any URL starting with "http", which includes "https", is opened
                                // in an ACTION_VIEW activity.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    // 打开网址
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(url);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    // 取逗号后第一个字符作为协议序号
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                    // flag为2时按mode决定是否回传按钮结果
                    String mode = app.gpAccountInfo.basicInfo.riskMode;
                    // Flag "2" handles the buttons the same way as flag "1", except that mode "1"
                    // also reports the clicked value through sendRiskResult. For value "0" it
                    // reports and stops; for values 1 and 2 it reports and then continues the
                    // login.
                    if ("2".equals(flag)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(mode)) {
                                sendRiskResult(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(mode)) {
                                sendRiskResult(item.value);
                                loginOrModifyPwd();
                            } else {
                                loginOrModifyPwd();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    // 打开网址
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(url);
                                    intent.setData(uri);
                                    startActivity(intent);
                                } else {
                                    // 取逗号后第一个字符作为协议序号
                                    protocolIndex = url.split(",")[1].substring(0, 1);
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
            loginOrModifyPwd();
        }
    }

    /**
     * needModifyPwd "1" keeps the user on this screen until the change succeeds (reply arg1 25).
     * Any other value completes the login at once.
     */
    private void loginOrModifyPwd() {
        if ("1".equals(qlApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            qlApp.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * The inflated view is handed to modfiyPwd so it can read its three password fields when the
     * dialog's choice callback fires.
     */
    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd,null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                // 发送修改认证口令请求
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    // 确定修改密码
    public void modfiyPwd(View view) {
        EditText pwdEdit= (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwdEdit= (EditText) view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit= (EditText) view.findViewById(R.id.et_confirmPwd);

        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd,confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        inputCode = newPwd;
        sendModifyPwd(pwd, newPwd, 4);
    }

    /**
     * Reports which risk button was pressed: the account id goes in code, the trade password in
     * name and the button value in market. The handler is set again so the reply comes back to
     * this fragment.
     */
    private void sendRiskResult(String whichButton) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;// 密码
        accountRequest.market = whichButton;
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * 取试题信息
     *
     * @param which
     */
    private void requestQuestions(String which) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;// 密码
        accountRequest.value = which;
        app.mTradegpNet.queryQuestions(accountRequest);
    }

    /**
     * 取答案信息
     *
     * @param which 试题类型
     */
    private void requestAnswers(String which) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;// 密码
        accountRequest.value = which;//试题类别
        app.mTradegpNet.queryAnswers(accountRequest);
    }

    /**
     * 取试卷信息
     *
     * @param which 试题类别
     */
    private void requestPaper(String which) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;// 密码
        accountRequest.value = which;//试题类别
        app.mTradegpNet.queryPaper(accountRequest);
    }

    /**
     * 修改口令
     *
     * @param oldpwd 原密码
     * @param newpwd 新密码
     * @param type 密码类型
     */
    private void sendModifyPwd(String oldpwd, String newpwd, int type) {
        qlApp.mTradegpNet.setHandler(handler); // 网络回调
        ParamItem param = new ParamItem();
        param.fundAccount = qlApp.gpAccountInfo.basicInfo.accountId;
        param.password = qlApp.gpAccountInfo.basicInfo.tradePassword;// 交易密码

        param.name = oldpwd;// 原密码
        param.value = newpwd;// 新密码
        param.kind = type;
        qlApp.mTradegpNet.changePassword(param);
    }


    @Override
    public void initViews() {

        // authCodeMode is read here rather than in initData because initData uses it to decide
        // whether the captcha row is shown.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameText= (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon= (ImageView) rootView.findViewById(R.id.iv_qsicon);
        userEdit= (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit= (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrowIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearText = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        // Loads the saved slot counter so that saveAccount knows how many GP_Account entries to
        // scan.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(clearWatcher);// 账号输入
        initListeners();
    }

    /**
     * The fragment itself handles every control bound here. The broker row uses
     * brokerClickListener instead, and loadBrokerInfo wires that only in some cases.
     */
    protected void initListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrowIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // loadBrokerInfo may call setBrokerInfo, which reloads the config and calls
        // loadAccountTypes itself. The explicit call on the next line then builds the lists again
        // from the current config.
        loadBrokerInfo();//加载券商信息
        loadAccountTypes(); //加载账户类型
        titleText.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString("account_gp");
        // Pre-fills the last successful account saved by finishLogin and puts the cursor at its
        // end.
        if (!TextUtils.isEmpty(account)) {
            userEdit.setText(account);
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A saved session length wins over the app default, and is copied into qlApp so the rest
        // of the app sees the same value.
        String ProgressTimeGP = qlApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(ProgressTimeGP)) {
            minuteText.setText(ProgressTimeGP + "分钟");
            qlApp.ProgressTimeGP = ProgressTimeGP;
        } else {
            minuteText.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // The saved address list is narrowed to the first entry that contains the chosen address
        // text; when there is no choice or no match, the full list is kept.
        tradeAddrs = filterAddresses(qlApp.spUtils.getList("addr_trade_gp"), qlApp.spUtils.getString("select_addr_trade_gp"));//按已选地址取交易连接地址

    }

    /**
     * Sets up the authentication input for the configured types. With one type, type 0 shows the
     * captcha and hides the type button, and any other type shows a masked numeric field and
     * labels the button. With several types, the saved or first type chooses the label and the
     * input mode. The chosen value is stored in authCodeType.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            // A missing preference reads as -1, so the first configured type is used.
            int t = qlApp.spUtils.getInt("auth_code_gp",-1);
            if (t == -1) {
                t = authCodeTypes.get(0).type;
            }
            if (authCodeTypes.size() == 1) {
                int type = authCodeTypes.get(0).type;
                if (type == 0) { // 验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);//输入验证码状态
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//输入密码状态
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).name);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == t) {
                        checkButton.setText(authCodeTypes.get(i).name);
                        break;
                    }
                }
                if (t == 0) { // 验证码
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authCodeType = t;
        }
    }
    /**
     * Both config strings hold entries separated by '|'. An account entry gives name, type and
     * flag as fields 1, 2 and 3, while an auth entry gives name, flag and type as fields 1, 2 and
     * 3. An empty string still splits into one empty entry, so get(0) below finds an item.
     */
    private void loadAccountTypes() {  //加载账户类型
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String types = tradeCfg.getString("login", "账号类型", "");
        String authCode = tradeCfg.getString("login", "安全方式", "");
        String ver = tradeCfg.getString("base","ver","");
        qlApp.fileVersion = ver;

        String[] typeStrArr = types.split("\\|");
        accountTypes.clear();
        if (typeStrArr.length > 0) {
            for (int i = 0; i < typeStrArr.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.name = QuoteUtils.getField(typeStrArr[i], 1, ',');
                item.type = QuoteUtils.getIntField(typeStrArr[i], 2, ',');
                item.flag = QuoteUtils.getIntField(typeStrArr[i], 3, ',');
                accountTypes.put(i, item);

            }
        }
        // The saved account_type_gp choice takes priority; without it, the first configured type
        // is used.
        int accountTypeSp = qlApp.spUtils.getInt("account_type_gp",-1);
        if (accountTypeSp == -1) {
            accountTypeSp = accountTypes.get(0).type;
        }


        // Type 7 is shown as the customer-number label, and every other type as the fund-account
        // label; showAccountTypeDialog applies the same rule.
        if (accountTypeSp == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }

        accountType = accountTypeSp;


        String[] authCodeArr = authCode.split("\\|");

        authCodeTypes.clear();
        if(typeStrArr.length > 0) {
            for(int i = 0; i < authCodeArr.length; i++) {
                AccountTypeItem atItem = new AccountTypeItem();
                atItem.name = QuoteUtils.getField(authCodeArr[i], 1, ',');
                atItem.type = QuoteUtils.getIntField(authCodeArr[i], 3, ',');
                atItem.flag = QuoteUtils.getIntField(authCodeArr[i], 2, ',');
                authCodeTypes.put(i, atItem);
            }
        }
        updateAuthCodeView();
        initBranchSpinner();
    }

    /**
     * When branches are required, reads DepAccount and the keys dep1..depN, keeping field 1 and
     * the integer field 3 of each as "name,code". Empty entries are skipped, so spinner positions
     * can differ from the dep numbers.
     */
    private void initBranchSpinner() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String needBranch = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needBranch, "yes")) {
            branchRequired = 1;
        } else {
            branchRequired = -1;
        }
        if (branchRequired == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            ztIniFile = qlApp.getTradZtMIniFile();
            int depNum = ztIniFile.getInt("trade_zhongtai","DepAccount",0);
            int i = 0;
            List<String> branchList = new ArrayList<>();
            while (i < depNum) {
                String nkey = "dep" + (i + 1);
                String branchStrs = ztIniFile.getString("trade_zhongtai",nkey,"");
                if (branchStrs.length() > 0) {
                    String code = QuoteUtils.getField(branchStrs, 1, ',');
                    int yybCode = QuoteUtils.getIntField(branchStrs, 3, ',');
                    branchList.add(code + "," + yybCode);
                }
                i++;
            }
            branchItems = branchList.toArray(new String[0]);
            branchAdapter = new BranchAdapter();
            yybSpinner.setAdapter(branchAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selecting a branch stores the part after the comma as qlApp.yybCode, which
                    // sendLoginRequest sends as fundAccount.
                    selectedBranch = branchItems[position];
                    selectedBranchIndex = position;
                    qlApp.yybCode = selectedBranch.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the index that saveBusinessCode saved after a successful login.
            yybSpinner.setSelection(getSavedBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Account, password and captcha are checked in that order. The phone-state permission
            // is then requested with code 122, and onRequestPermissionsResult connects whether it
            // is granted or not; if it is already granted, the connection starts here.
            case R.id.btn_login_trade: //登录按钮
                account = userEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();

                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                } else if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                } else if (checkAuthCode()) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                        Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");

                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);

                    } else {
                        Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                        qlApp.IMEI = DeviceUtils.getImei(getActivity());
                        qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                        //登录交易请求
                        connectTradeServer(tradeAddrs);
                    }
                }
                break;

            case R.id.layout_logingp_on://选择时长

                // A confirmed duration is shown, saved under ProgressTimeGP_progress and copied
                // into qlApp, the same way initData restores it.
                timePopup = new LoginSeekBarPopup(getActivity(),1);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if(timePopup.isShowing()){
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String minute) {
                            minuteText.setText(minute+"分钟");
                            qlApp.spUtils.putString("ProgressTimeGP_progress", minute);
                            qlApp.ProgressTimeGP = minute;
                        }
                    });
                }
                break;

            case R.id.iv_yyb2: //触发营业部spinner的点击事件
                yybSpinner.performClick();
                break;

            case R.id.iv_user:
                // Opens account management with request code 2. A result of 577 comes back in
                // onActivityResult and fills the account field.
                Intent i = new Intent(getActivity(), AccountManageActivity.class);
                i.putExtra("from_which_page_account",14);// 是从登录页面到达账号管理界面的
                this.startActivityForResult(i,2);
                break;

            case R.id.iv_authCode: // 刷新验证码
                refreshAuthCode();
                break;

            case R.id.iv_accType:
                // With only one account type there is nothing to choose, so no dialog is shown.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;

            case R.id.bt_check:
                // The auth-type dialog opens only when more than one type is configured.
                if (authCodeTypes.size() <= 1) {
                    return;
                }
                showAuthCodeTypeDialog(authCodeTypes);
                break;

            case R.id.tv_clear: // 清除账号
                userEdit.setText("");
                break;
        }
    }
    /**
     *
     * 账户类型选择弹出框
     * @param items 账户类型
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        int selectedIndex = 0;
        final String[] multiChoiceItems = new String[items.size()];
        for(int i = 0;i < items.size();i++){
            if (items.get(i).type == accountType) {
                selectedIndex = i;
            }
            multiChoiceItems[i] = items.get(i).name;
        }
        MultiChoiceDialog accountTypeDialog = new MultiChoiceDialog(getActivity());
        accountTypeDialog.setItems(multiChoiceItems,selectedIndex,new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String resultStrs, int position) {

                qlApp.spUtils.putInt("account_type_gp", items.get(position).type);
                accountType = items.get(position).type;

                if (items.get(position).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });

        accountTypeDialog.show();
    }
    /**
     * 认证类型选择弹出框
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeItem> items) {
        int selected = 0;
        final String[] multiChoiceItems = new String[items.size()];
        for(int i = 0;i < items.size();i++){
            if (items.get(i).type == authCodeType) {
                selected = i;
            }
            multiChoiceItems[i] = items.get(i).name;
        }

        MultiChoiceDialog authCodeDialog = new MultiChoiceDialog(getActivity());
        authCodeDialog.setItems(multiChoiceItems,selected,new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String resultStrs, int position) {

                qlApp.spUtils.putInt("auth_code_gp", items.get(position).type);
                authCodeType = items.get(position).type;

                if (items.get(position).type == 0 ) { // 验证码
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
                checkButton.setText(resultStrs);
            }
        });

        authCodeDialog.show();
    }

    // 请求交易服务器
    private void connectTradeServer(List<String> tradeAddrs) {   //连接交易服务器
        // Clearing the flag lets failure messages open the error dialog again during this attempt.
        selectingServer = false;
        showLoading("登录中，请稍侯...");

        qlApp.initGpTradeNet(tradeAddrs);
        // initGpTradeNet builds the connection from the given addresses; when it leaves
        // mTradegpNet null, the loading indicator is removed and nothing is sent.
        if( qlApp.mTradegpNet==null ){
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        qlApp.mTradegpNet.setHandler(handler);

        Logger.debug(TAG,"是否断开连接：" + qlApp.mTradegpNet.isNetConnected());
        // A disconnected net uses connectDefault, while an open one calls connectTrade with a
        // fixed string. The outcome of either path arrives through the handler set just above.
        if (!qlApp.mTradegpNet.isNetConnected()) { // 未连接
            qlApp.mTradegpNet.connectDefault();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     *
     * 登录请求
     * @param account
     * @param password
     */
    public void loginTrade(final String account, final String password, final int accountType) {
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

    /**
     * The resolved id goes into deviceId, while macAddress receives DeviceUtils.getDeviceInfo. The
     * selected branch code goes into fundAccount.
     */
    private void sendLoginRequest(String account, String password, int accountType, String macAddress) {
        qlApp.mTradegpNet.setHandler(handler); // 网络回调
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType; // 账户类型
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account; // 账号
        loginRequest.password = password;
        loginRequest.phone = qlApp.spUtils.getString("phone");
        loginRequest.deviceId = macAddress;
        loginRequest.macAddress = DeviceUtils.getDeviceInfo(getActivity());
        loginRequest.imei = qlApp.IMEI;
        loginRequest.imsi = qlApp.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = qlApp.yybCode; // 营业部代码
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;// 手机型号
        // Only type 4 sends the typed code. Every other type sends an empty code, which means the
        // type-0 captcha is checked only on the device.
        if(authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }

        loginRequest.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.sendLoginRequest(loginRequest);
        // The request is serialized with Gson after being sent and kept in qlApp.gpLoginInfo.
        qlApp.gpLoginInfo = new com.google.gson.Gson().toJson(loginRequest);
    }

    /**
     * The heartbeat starts on a separate thread and checks for a null app or net first. The
     * account is saved as account_gp for pre-filling next time, the slot history is updated,
     * IntPair(2, 3) is posted to EventBus subscribers, and the host activity is closed.
     */
    private void finishLogin() {
        qlApp.isGpLogin = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (app != null && app.mTradegpNet != null) {
                    app.mTradegpNet.startHeartbeat(); // 发送心跳
                    Log.d(TAG, "run: 开始发送心跳");
                }
            }
        }).start();
        qlApp.spUtils.putString("account_gp", account);
        saveAccount();
        // 通知登录成功
        EventBus.getDefault().post(new IntPair(2, 3));

        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Scans slots GP_Account0 to GP_Account{COUNTGP} and removes the first one whose name equals
     * the account, then appends a new entry. Example: with COUNTGP 2 and the account in slot 1,
     * slot 1 is removed, the entry is saved as GP_Account3, and 3 is stored. The counter only
     * grows, so removed slots leave gaps, which is why the loop checks for null.
     */
    private void saveAccount() {
        for (int i = 0; i < qlApp.COUNTGP+1; i++) {
            GroupInfo info = AccountStore.load(gson, accountStore, "GP_Account" + i);
            if (info != null) {
                if (TextUtils.equals(info.name, account)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    private void saveAccountInfo() {
        // Incrementing first makes the new entry go into slot COUNTGP+1; saveAccount stores the
        // new counter afterwards.
        qlApp.COUNTGP++;
        GroupInfo info = new GroupInfo();
        String account = this.account;
        String password = this.password;
        info.name = account;
        info.code = "";
        // Each shareholder name becomes one item under the saved account entry.
        for (AccountInfo.Shareholder shareholder: qlApp.gpAccountInfo.shareholders) {
            String zhdm = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = zhdm;
            info.items.add(item);
        }

        AccountStore.save(info, gson, accountStore, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stored as text like "yyyy-MM-dd HH:mm:ss" in the device's local time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String time = df.format(new Date());// new Date()为获取当前系统时间
        Logger.info("当前时间：" + time);
        qlApp.spUtils.putString("login_time_gp", "" + time);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode. Result 0 closes the host activity only for request 1, the
        // SMS page opened in getLayoutId. Result 577 carries the account chosen in account
        // management.
        switch (resultCode)
        {
            case 0:  //返回
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;

            case 577:  //选择账号返回
                userEdit.setText(data.getStringExtra("account_gp_zjzh"));
                break;
        }
    }

    /**
     * 保存点击的营业部代码
     */
    private void saveBusinessCode() {
        // Only screens that show the branch spinner save its index.
        if (branchRequired == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * Returns the spinner index that saveBusinessCode stored under Busines_Code.
     */
    private int getSavedBusinessCode() {
        String yybCode = "" + qlApp.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(yybCode)) {
            return qlApp.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }
    /**
     * Draws four new random digits into the captcha image. A debug build pre-fills them into the
     * field when the auth type is 0; in other builds the field is cleared.
     */
    private void refreshAuthCode() {
        authCodeText = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));
        captchaGenerator.createCaptcha(authCodeText).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Only type 0 is checked, and only when authCodeMode is 1; every other case passes. Example:
     * if "4821" is drawn and "4812" is typed, a message is shown, a new captcha is drawn and false
     * is returned.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String inputCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (inputCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCodeText.equals(inputCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 122 is the request made by the login button. The connection goes ahead either
            // way; when permission is denied, fixed strings go into IMEI and IMSI.
            case 122: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceUtils.getImei(getActivity());
                    qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(tradeAddrs);
                } else {
                    // 未授权时使用占位值继续登录
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(tradeAddrs);

                }
                return;
            }
        }
    }

    public void loadBrokerInfo() {
        // Broker selection applies only when the config's qsdm is 0. A saved non-zero brokers_code
        // restores the broker; otherwise a prompt is shown.
        int qsdm = iniConfig.getInt("login", "qsdm", -1);
        if (qsdm == 0) {
            if (qlApp.spUtils.getInt("brokers_code")!= 0) {
                qlApp.mBrokersInfo = new PairBean();
                qlApp.mBrokersInfo.code = qlApp.spUtils.getInt("brokers_code");
                qlApp.mBrokersInfo.name = qlApp.spUtils.getString("brokers_name");
                setBrokerInfo(qlApp.mBrokersInfo);
            }  else {
                brokerNameText.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row opens the broker picker only when no broker is set or
            // qlApp.isTradeLogin is false.
            if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {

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
     * 选择券商后回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper){
        PairBean info = wrapper.getInfo();
        if (info == null) {
            return;
        }

        setBrokerInfo(info);

        qlApp.spUtils.putInt("brokers_code", info.code);
        qlApp.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Sets the name and the icon "appicon_<code>", using the default icon when no such resource
     * exists. It then rebuilds the trade address list from the saved addr_list and the bundled
     * brokers.cfg, reloads the trade config and refreshes the account types.
     */
    private void setBrokerInfo(PairBean brokerBean) {
        brokerNameText.setText(brokerBean.name);
        qlApp.mBrokersInfo = brokerBean;
        String imgName = "appicon_"+brokerBean.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG,"imgId:"+imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // The HashSet removes addresses found in both sources, so the stored list has no
        // duplicates, though its order is not fixed.
        HashSet set = new HashSet();
        String addrList = qlApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            Logger.debug(TAG, "serverAddrList=" + addrList);
            // The number of '|' characters limits which keys are tried. For example, three '|'
            // means addr1 to addr3, and the loop stops at the first key with no value. Kept
            // entries contain the broker name but not 期权, and only the text before their first '|'
            // is added.
            int num = countOccurrences(addrList, "|");
            for (int i = 1; i <= num; i++) {
                String addrKey = "addr" + i;
                String server = QuoteUtils.getKeyValue(addrList, addrKey, '=', ',');
                if (TextUtils.isEmpty(server)) {
                    break;
                }
                if(server.contains(brokerBean.name)&&!server.contains("期权")) {
                    Logger.debug(TAG,"serveraddr:"+server);
                    String addr = server.split("\\|")[0];
                    set.add(addr);
                }
            }
        }

        // 读取本地brokers.cfg中的地址
        IniFile localFileManager = new IniFile();
        localFileManager.parse(localFileManager.readText(context,"brokers.cfg"));
        String localAddr = localFileManager.getString("addr_list", "add", "");
        Logger.debug(TAG,"addrList="+localAddr);
        int num = countOccurrences(localAddr, "|");
        for (int i = 1; i <= num; i++) {
            String addrKey = "addr" + i;
            String server = QuoteUtils.getKeyValue(localAddr, addrKey, '=', ',');
            if (TextUtils.isEmpty(server)) {
                break;
            }
            if(server.contains(brokerBean.name)&&!server.contains("期权")) {
                Logger.debug(TAG,"localaddr:"+server);
                String addr = server.split("\\|")[0];
                set.add(addr);
            }
        }

        List listJson = new ArrayList();
        listJson.addAll(set);
        for (String addr : (List<String>)listJson) {
            Logger.debug(TAG,"Final addr--->"+addr);
        }
        // The combined list is saved as addr_trade_gp, which both initData and showServerDialog
        // read.
        qlApp.spUtils.putList(listJson,"addr_trade_gp");
        tradeAddrs = filterAddresses(listJson, qlApp.spUtils.getString("select_addr_trade_gp"));
        String configName = "trade_server"+brokerBean.code+".ini";
        Logger.debug(TAG,"读取配置文件:"+configName);
        qlApp.resetConfigurationFile();//重新加载配置文件
        tradeCfg = qlApp.getTradeCfg();
        loadAccountTypes(); // 再次加载账户类型

    }

    // 统计子串出现次数
    private int countOccurrences(String str, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index++;
            index = str.indexOf(target, index);
            if (index != -1) {
                count++;
            }
        }

        return count;
    }

    // 错误提示，确定后可选择交易服务器
    private void showErrorDialog(String message) {
        if (selectingServer) {
            return;
        }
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
                    showServerDialog();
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
     * Lists every saved address by its second '|' field and marks the one currently connected,
     * which is also pre-selected. Confirming reconnects using only the chosen address.
     */
    private void showServerDialog() {
        final List<String> addrs = qlApp.spUtils.getList("addr_trade_gp");
        String connectAddress = qlApp.mConnectAddress.gpAddress;
        if(addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> addresses = new ArrayList<String>();
        int selected = 0;
        int i = 0;
        for (String s : addrs) {
            String text = QuoteUtils.getField(s, 2, '|');
            if (TextUtils.equals(s,connectAddress)) {
                selected = i;
                text = text + " (当前连接服务器)";
            }
            addresses.add(text);
            i++;
        }
        selectingServer = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
        singleChoiceDialog.setTitle("选择交易服务器");
        singleChoiceDialog.setItems(addresses,selected,new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String selectedText, int selectIndex) {
                List<String> temp = new ArrayList<>();
                temp.add(addrs.get(selectIndex));
                Logger.debug("address==选择==>"+temp.get(0));
                connectTradeServer(temp);
                selectingServer = false;
            }
        });
        singleChoiceDialog.show();

    }

    // 取第一个包含指定内容的地址，没有则返回全部地址
    private List<String> filterAddresses(List<String> addressList, String addressType) {
        List<String> filteredList = new ArrayList<>();

        if (!TextUtils.isEmpty(addressType)) {
            for (String address : addressList) {
                if (address.contains(addressType)) {
                    filteredList.add(address);
                    break;
                }
            }
        }

        if (filteredList.size() == 0) {
            return addressList;
        } else {
            return filteredList;
        }
    }
    /**
     * Shows the clear button only while the account field has text.
     */
    TextWatcher clearWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            if (arg0.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Backs the branch spinner from the static branchItems array; getItem and getItemId both
     * return the position.
     */
    private class BranchAdapter extends BaseAdapter {
        public BranchAdapter() {
        }
        @Override
        public int getCount() {
            return branchItems == null ? 0 : branchItems.length;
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
            ViewHolder vh;
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.ql_spinner_yyb_item, parent, false);
                vh = new ViewHolder();
                vh.text = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Only the part before the comma is shown; the code after it is read in the selection
            // listener.
            String[] str = branchItems[position].split(",");
            vh.text.setText("" + str[0]);

            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

    /**
     * Holds one parsed config entry for either list; see loadAccountTypes for which fields fill
     * name, type and flag.
     */
    private class AccountTypeItem {
        public String name = "";
        public int type;
        public int flag;
    }
}
