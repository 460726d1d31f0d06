/*
 * Runs a stock-trading login screen. It turns trade and broker configuration into account-type,
 * security-mode and branch choices, checks the typed account, password and local captcha, and then
 * connects through qlApp.mTradegpNet, whose replies arrive in processMessage. Login is a chain of
 * asynchronous steps: the connect reply starts requestLogin, and a successful login passes through
 * an optional notice dialog, the risk dialog and an optional forced password change before doLogin
 * saves the account history and finishes the activity. The risk questionnaire comes as three
 * replies in a row (questions, answers, paper) that share paperItems and protocolIndex. After a
 * connection failure the user can pick a server from the stored address list.
 */
package com.sellalia.ui.zhongtai.login;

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
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every network reply lands in processMessage through the fragment's handler. That is why each
 * request method calls setHandler(handler) on mTradegpNet again before it sends, so replies come
 * back to this fragment.
 */
public class ZhongTaiQLLoginGpFragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = QLLoginGpFragment.class.getSimpleName();

    private TextView titleView;
    private TextView backView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private Button loginButton;
    /**
     * Serializes account-history records through AccountStore in saveGpAccount and
     * saveAccountRecord.
     */
    public Gson gson = new Gson();

    private QlMobileApp qlApp;
    private TextView accountTypeView;//账户类型
    private LinearLayout timeLayout;
    private TextView timeView;


    //选择营业部
    private Spinner branchSpinner;
    private TextView branchText;
    private RelativeLayout branchLayout;//营业部
    private ImageView branchArrow;
    private ImageView accountIcon;
    private ImageView authCodeImage;
    private EditText authCodeEdit;
    private RelativeLayout authCodeLayout;
    private Button checkButton;
    private TextView clearButton;

    /**
     * Static, so it is shared by every instance. loadBranchConfig fills it with "name,flag"
     * strings, and both BranchAdapter and the spinner listener index into it by position.
     */
    private static String[] depAccounts = null;
    private BranchAdapter branchAdapter = null;
    /**
     * Set to 1 when the trade config asks for a branch and to -1 otherwise. saveBranch writes only
     * in mode 1.
     */
    private int branchMode = -1;
    private String currentBranch = "";
    private String loginAccount;
    private String loginPassword;
    /**
     * Spinner position of the chosen branch. It stays -1 until the spinner reports a selection,
     * and saveBranch stores it as Busines_Code.
     */
    private int branchIndex = -1;

    /**
     * Read from LoginAuthCode/authcode in initViews. Only the value 1 shows the captcha row and
     * makes checkAuthCode compare the input.
     */
    private int authCodeMode = -1;
    /**
     * Digits last drawn by refreshAuthCode. checkAuthCode compares the typed input against this
     * local value; it is never sent to the server.
     */
    private String authCode;
    /**
     * Code of the current security mode. 0 means the local captcha, 4 sends the typed code with
     * the login, and any other code sends an empty one. A case 102 reply can force it to 1.
     */
    private int authType;
    private int accountType;
    /**
     * Captured when the connection succeeds and again in modfiyPwd. It is copied into
     * basicInfo.authCode after login or after a password change.
     */
    private String authCodeInput;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed by position 0..n-1 in config order, so get(i) matches the position a
     * choice dialog reports.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();
    /**
     * Address list handed to connectGpTrade. initData and updateBrokerInfo both set it through
     * filterAddrs.
     */
    private List<String> tradeAddrs;
    private DialogUtils alertDialog;
    /**
     * True while the server picker is open. It blocks showErrorDialog so a second failure does not
     * stack a dialog over the picker, and connectGpTrade resets it.
     */
    private boolean addrDialogShowing;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    /**
     * Filled from scratch by the arg1 36 reply, extended with labels by arg1 37, and passed to
     * RiskCheckActivity on arg1 39.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    /**
     * One character taken from riskUrl. It is reused by all three questionnaire requests and sent
     * on to RiskCheckActivity.
     */
    private String protocolIndex;

    public SpUtils accountStore;
    LoginSeekBarPopup timePopup;

    protected IniFile iniFile; //中泰交易配置文件

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this sets qlApp and iniConfig, which initViews and
        // initData read, so it must run before them. When SmsSwitch/switch is 1 and no phone is
        // stored, it opens AuthCodeActivity with request code 1; if that screen is cancelled,
        // onActivityResult closes the host activity.
        qlApp = app;
        iniConfig = qlApp.getMIniFile();
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(qlApp.spUtils.getString("phone"))) {
                //启动验证手机页面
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
                // arg1 0 in case 100 leads to the login request. The fields are read again here
                // because authCodeInput is captured only at this point. requestLogin then resolves
                // a device id before it sends.
                if (msg.arg1 == 0) {
                    loginAccount = accountEdit.getText().toString().trim();
                    loginPassword = passwordEdit.getText().toString().trim();
                    authCodeInput = authCodeEdit.getText().toString().trim();
                    requestLogin(loginAccount, loginPassword, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1: the login was accepted. The mode, type, password and auth code are
                    // copied into basicInfo because sendRiskAnswer, the questionnaire requests and
                    // sendModifyPwdRequest read the password from there.
                    dismissLoading();
                    //登录成功，开启评测流程
                    qlApp.gpAccountInfo.basicInfo.authType = authType;
                    qlApp.gpAccountInfo.basicInfo.accountType = accountType;
                    //保存当前登录的密码
                    qlApp.gpAccountInfo.basicInfo.tradePassword = loginPassword;
                    qlApp.gpAccountInfo.basicInfo.authCode = authCodeInput;
                    qlApp.spUtils.putString("ACCOUNT" + loginAccount, "");
                    // With gpSdxEnable on, a non-empty notice is shown first and its button leads
                    // to showRiskInfo. With it off, risk handling is skipped and loginOrChangePwd
                    // runs directly.
                    if (app.gpSdxEnable) {
                        String notice = app.gpAccountInfo.basicInfo.notice;
                        if (!TextUtils.isEmpty(notice)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", notice);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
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
                    // arg1 25 answers changePassword. The new code that modfiyPwd stored in
                    // authCodeInput becomes the account's auth code, and the login is completed.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.basicInfo.authCode = authCodeInput;
                    qlApp.isGpLogin = true;
                    doLogin();
                    saveLoginTime();
                    saveBranch();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {//问题表
                    Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    // Cleared first so a repeated questionnaire request does not append to the
                    // previous paper.
                    paperItems.clear();
                    // For each row the loop calls getTailInt(i) and then reads fields 682 and 685.
                    // item.code keeps field 682 so the answer reply can find this question again.
                    // sortOrder counts from 1, so the third row's title becomes "3、" followed by
                    // its text.
                    for (int i = 0; i < recordTable2.size(); i++) {

                        recordTable2.getTailInt(i);
                        int schoolCode = recordTable2.getInt(682);
                        String questionTitle = recordTable2.getString(685);
                        ServerInfo item = new ServerInfo();
                        item.code = schoolCode;
                        item.sortOrder = i + 1;
                        item.title = item.sortOrder + "、" + questionTitle;
                        paperItems.add(item);
                    }
                    // Questions are in place, so the answers are requested next with the same
                    // protocolIndex. That reply arrives as arg1 37.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {//答案表
                    Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    for (int i = 0; i < recordTable2.size(); i++) {
                        recordTable2.getTailInt(i);
                        String answer = recordTable2.getString(687);
                        int schoolCode = recordTable2.getInt(682);
                        // Each answer is attached to the question whose code matches field 682.
                        // Rows with no matching question are dropped silently.
                        ServerInfo item = ServerInfo.findByCode(schoolCode, paperItems);
                        if (item != null) {
                            item.labels.add(answer);
                        }
                    }
                    // The last step of the chain asks for the paper itself, which arrives as arg1
                    // 39.
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {//卷表
                    Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    String paperTitle = recordTable2.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        // The cast works because paperItems is an ArrayList, which is
                        // Serializable. The activity receives the whole list built by the two
                        // earlier replies.
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Case 205 closes the loading view. With a network available it shows the error
            // dialog, which can lead to the server picker; without one it shows only a toast.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                // A fresh captcha is drawn after every failure, so a retry needs the new code.
                refreshAuthCode();
                break;
            case 107:
                dismissLoading();
                // arg1 1 shows the connection-failure dialog. Any other arg1 shows msg.obj as a
                // toast, but only when it is a String.
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String info = (String) msg.obj;
                    // When the login qsdm setting is 34 and the text carries the machine-binding
                    // message, authType switches to 1 and the login is re-sent at once. The
                    // loading view stays open, and no captcha is redrawn.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && info.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        requestLogin(loginAccount, loginPassword, accountType);
                        return;
                    }
                    dismissLoading();
                    // Text containing the connection-failure phrase opens the dialog and returns
                    // before the captcha refresh. Any other String only closes loading and redraws
                    // the captcha.
                    if (info.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    private void showRiskInfo() {
        // With no riskInfo the login goes straight on. Otherwise the dialog shows the content with
        // the buttons from riskButtons, and the reaction depends on riskMode together with the
        // pressed button's value.
        String content = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            String riskMode = app.gpAccountInfo.basicInfo.riskMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    // An empty riskMode or "0": value "0" stops, and any other value continues the
                    // login. The later "1" and "2" checks cannot match after this branch.
                    if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        } else {
                            loginOrChangePwd();
                        }
                    }
                    // riskMode "1": "0" stops, "1" or "2" continues the login, and "3" or "4"
                    // opens riskUrl. Other values do nothing.
                    if ("1".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            loginOrChangePwd();
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String riskUrl = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                // An http riskUrl opens in a viewer through ACTION_VIEW. Anything
                                // else is treated as a comma list: the first character of its
                                // second item becomes protocolIndex, so "x,7abc" gives "7", and
                                // the questionnaire chain starts.
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(riskUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String[] split = riskUrl.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.warn(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // riskMode "2" uses the same buttons. When riskFlag is "1", values 0, 1 and 2
                    // are also reported through sendRiskAnswer. Value "0" never continues the
                    // login, and 3 or 4 open riskUrl as above.
                    String riskFlag = app.gpAccountInfo.basicInfo.riskFlag;
                    if ("2".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            if ("1".equals(riskFlag)) {
                                sendRiskAnswer(buttonItem.value);
                            }
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(riskFlag)) {
                                sendRiskAnswer(buttonItem.value);
                                loginOrChangePwd();
                            } else {
                                loginOrChangePwd();
                            }
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String riskUrl = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskUrl)) {
                                if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(riskUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String[] split = riskUrl.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.warn(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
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
     * 登录或者修改密码
     */
    private void loginOrChangePwd() {
        // When needModifyPwd is "1", isGpLogin is not set here. The login is only completed once
        // the arg1 25 reply confirms the password change.
        if ("1".equals(qlApp.gpAccountInfo.basicInfo.needModifyPwd)) {//修改密码
            //引导用户修改认证口令
            showChangePwdDialog();
        } else {
            qlApp.isGpLogin = true;
            doLogin();
        }
    }

    private void showChangePwdDialog() {
        // Inflated once and held final so the choice listener reads the three password fields from
        // this same view.
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dlg = new MultiChoiceDialog(getActivity());
        dlg.setTitle("修改口令");
        dlg.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                // Every choice runs modfiyPwd. Input errors only show a toast and send nothing.
                modfiyPwd(view);
            }
        });
        dlg.show();
    }

    /**
     * Checks, in order, that the old, new and confirm fields are non-empty (after trimming) and
     * that new equals confirm, stopping at the first failure. The new password goes into
     * authCodeInput before the request so the arg1 25 reply can store it. Kind 4 is passed on to
     * changePassword.
     */
    public void modfiyPwd(View view) {
        final EditText oldPwd = (EditText) view.findViewById(R.id.et_pwd);
        final EditText newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        final EditText confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldTradePwd = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldTradePwd)) {
            showToast("请输入原密码");
            return;
        }
        String newTradePwd = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newTradePwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmTradePwd = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmTradePwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!newTradePwd.equals(confirmTradePwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCodeInput = newTradePwd;
        sendModifyPwdRequest(oldTradePwd, newTradePwd, 4);
    }

    private void sendRiskAnswer(String type) {
        //风险测评设置类型
        app.mTradegpNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = app.gpAccountInfo.basicInfo.accountId;
        item.name = app.gpAccountInfo.basicInfo.tradePassword;
        item.market = type;
        app.mTradegpNet.sendConfirmation(item);
    }

    private void requestQuestions(String index) {
        //请求试题
        app.mTradegpNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = app.gpAccountInfo.basicInfo.accountId;
        item.name = app.gpAccountInfo.basicInfo.tradePassword;
        item.value = index;
        app.mTradegpNet.queryQuestions(item);
    }

    private void requestAnswers(String index) {
        //请求答案
        app.mTradegpNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = app.gpAccountInfo.basicInfo.accountId;
        item.name = app.gpAccountInfo.basicInfo.tradePassword;
        item.value = index;
        app.mTradegpNet.queryAnswers(item);
    }

    private void requestPaper(String index) {
        //请求试卷
        app.mTradegpNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = app.gpAccountInfo.basicInfo.accountId;
        item.name = app.gpAccountInfo.basicInfo.tradePassword;
        item.value = index;
        app.mTradegpNet.queryPaper(item);
    }


    private void sendModifyPwdRequest(String oldPassword, String newPassword, int type) {
        // Authenticates with the current account id and trade password and carries the old and new
        // values in name and value. kind comes from the caller, which is 4 from modfiyPwd.
        qlApp.mTradegpNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = qlApp.gpAccountInfo.basicInfo.accountId;
        item.password = qlApp.gpAccountInfo.basicInfo.tradePassword;
        item.name = oldPassword;
        item.value = newPassword;
        item.kind = type;
        qlApp.mTradegpNet.changePassword(item);
    }

    @Override
    public void initViews() {
        // The shared title bar is hidden. authCodeMode is read here because initData and
        // checkAuthCode depend on it.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        timeView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        //选择营业部
        branchSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        branchText = rootView.findViewById(R.id.tv_yyb);
        branchLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        branchArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        accountIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);

        clearButton = rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        // Restores the history slot counter so saveGpAccount scans every saved slot.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        // Attaching the watcher here means any later setText, such as the saved account in
        // initData, also toggles the clear button.
        accountEdit.addTextChangedListener(accountWatcher);
        initListeners();
    }

    /**
     * Every control routes to onClick, which tells them apart by view id.
     */
    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        branchLayout.setOnClickListener(this);
        branchArrow.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    //账号有输入时显示清除按钮
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account field holds text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void initData() {
        // initBrokerInfo can reach loadTradeConfig through updateBrokerInfo, but it returns early
        // unless qsdm is 0. loadTradeConfig therefore runs again here so the type and branch views
        // are always set up.
        initBrokerInfo();


        loadTradeConfig();

        titleView.setText(R.string.ql_gp_trade_login);
        //获取保存的用户账号
        String account = qlApp.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        //显示验证码
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Minutes chosen in the time popup. Without a stored choice, the app's current
        // ProgressTimeGP value is shown instead.
        String timeProgress = qlApp.spUtils.getString("ProgressTimeGP_progress");

        if (!TextUtils.isEmpty(timeProgress)) {
            timeView.setText(timeProgress + "分钟");
            qlApp.ProgressTimeGP = timeProgress;
        } else {
            timeView.setText(qlApp.ProgressTimeGP + "分钟");
        }
        List<String> addrList = qlApp.spUtils.getList("addr_trade_gp");
        String filter = qlApp.spUtils.getString("select_addr_trade_gp");
        // A stored server choice narrows the list to its first match; see filterAddrs.
        this.tradeAddrs = filterAddrs(addrList, filter);
    }

    private void updateAuthCodeView() {
        // Does nothing when no security modes are configured. The current mode comes from the
        // auth_code_gp preference, or from the first config entry if none is stored, and it is
        // stored in authType at the end.
        if (authCodeTypes.size() > 0) {
            int type = qlApp.spUtils.getInt("auth_code_gp", -1);
            if (type == -1) {
                type = authCodeTypes.get(0).typeCode;
            }
            // With one mode the switch button is hidden for the captcha and shows the mode name
            // otherwise. With several modes the button shows the matching name and stays visible
            // so showAuthTypeDialog can switch.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).typeCode == 0) {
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
                    checkButton.setText(authCodeTypes.get(0).typeName);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeCode == type) {
                        checkButton.setText(authCodeTypes.get(i).typeName);
                        break;
                    }
                }
                if (type == 0) { //验证码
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
            authType = type;
        }
    }

    private void loadTradeConfig() {
        // tradeCfg is fetched lazily. updateBrokerInfo reloads it explicitly before calling this
        // method.
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String accountTypeSets = tradeCfg.getString("login", "账号类型", "");
        String authModeSets = tradeCfg.getString("login", "安全方式", "");
        // Kept on the app and later sent as the login request's fileVersion.
        qlApp.fileVersion = tradeCfg.getString("base", "ver", "");

        // Entries are separated by "|" and fields by ",". An empty setting still splits into one
        // empty entry, so index 0 always exists for the fallback below.
        String[] accountTypeSet = accountTypeSets.split("\\|");
        accountTypes.clear();
        if (accountTypeSet.length > 0) {
            for (int i = 0; i < accountTypeSet.length; i++) {
                AccountTypeItem typeItem = new AccountTypeItem();
                // Account types take name, code and flag from fields 1, 2 and 3. Security modes
                // swap the last two, so "A,7,0" read as a mode gives code 0 and flag 7.
                typeItem.typeName = QuoteUtils.getField(accountTypeSet[i], 1, ',');
                typeItem.typeCode = QuoteUtils.getIntField(accountTypeSet[i], 2, ',');
                typeItem.typeFlag = QuoteUtils.getIntField(accountTypeSet[i], 3, ',');
                accountTypes.put(i, typeItem);
            }
        }

        // A type saved by showAccountTypeDialog wins over the first configured one. Code 7 gets
        // the 客户号 label, and any other code gets 资金账号.
        int type = qlApp.spUtils.getInt("account_type_gp", -1);
        if (type == -1) {
            type = accountTypes.get(0).typeCode;
        }
        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = type;

        //登录方式
        String[] authModeTypes = authModeSets.split("\\|");
        authCodeTypes.clear();
        if (accountTypeSet.length > 0) {
            for (int i = 0; i < authModeTypes.length; i++) {
                AccountTypeItem typeItem = new AccountTypeItem();
                typeItem.typeName = QuoteUtils.getField(authModeTypes[i], 1, ',');
                typeItem.typeCode = QuoteUtils.getIntField(authModeTypes[i], 3, ',');
                typeItem.typeFlag = QuoteUtils.getIntField(authModeTypes[i], 2, ',');
                authCodeTypes.put(i, typeItem);
            }
        }
        // Both lists are rebuilt at this point, so the security-mode controls and the branch row
        // are refreshed last.
        updateAuthCodeView();
        loadBranchConfig();
    }

    private void loadBranchConfig() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        String branchSet = tradeCfg.getString("login", "是否需要设置营业部", "no");
        // Only the exact text "yes" enables branch selection.
        if (branchSet.equals("yes")) {
            branchMode = 1;
        } else {
            branchMode = -1;
        }
        if (branchMode == 1) {
            branchLayout.setVisibility(View.VISIBLE);

            iniFile = qlApp.getTradZtMIniFile();

            //读取DepAccount个数，逐个读入depAccounts中
            int depCount = iniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < depCount; i++) {
                String curDepAccount = "dep" + (i + 1);
                String curDep = iniFile.getString("trade_zhongtai", curDepAccount, "");
                if (curDep.length() > 0) {
                    String depCode = QuoteUtils.getField(curDep, 1, ',');
                    int depFlag = QuoteUtils.getIntField(curDep, 3, ',');

                    // Keeps field 1 and the integer of field 3, so "B01,x,3" is stored as "B01,3".
                    // The adapter shows "B01", and a selection sets yybCode to "3", which
                    // buildLoginRequest sends as fundAccount.
                    String name = depCode + "," + depFlag;
                    depList.add(name);
                }
            }
            depAccounts = depList.toArray(new String[0]);
            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    currentBranch = depAccounts[position];
                    branchIndex = position;
                    qlApp.yybCode = currentBranch.split(",")[1];//营业部
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position that saveBranch stored after the last successful login.
            branchSpinner.setSelection(getSavedBranch());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // Login checks run in order: network, account, password, captcha, then the phone-state
            // permission. If the permission is missing, the flow continues in
            // onRequestPermissionsResult under the same request code 0x007A.
            loginAccount = accountEdit.getText().toString().trim();
            loginPassword = passwordEdit.getText().toString().trim();
            if (!DeviceUtils.isNetworkAvailable(getActivity())) {
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(loginAccount)) {
                showToast("输入账户不能为空！");
                return;
            }
            if (TextUtils.isEmpty(loginPassword)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                //没有权限，进行请求授权
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0x007A);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                qlApp.IMEI = DeviceUtils.getImei(getActivity());
                qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                connectGpTrade(tradeAddrs);
            }


        } else if (id == R.id.layout_logingp_on) {
            // The confirmed minutes are shown, stored in ProgressTimeGP_progress for initData, and
            // set on qlApp.
            timePopup = new LoginSeekBarPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String timeProgress) {
                        timeView.setText(timeProgress + "分钟");
                        qlApp.spUtils.putString("ProgressTimeGP_progress", timeProgress);
                        qlApp.ProgressTimeGP = timeProgress;
                    }
                });
            }

        } else if (id == R.id.iv_yyb2) {//打开营业部选择列表
            // The arrow opens the same dropdown as tapping the spinner.
            branchSpinner.performClick();
        } else if (id == R.id.iv_user) {//选择已经登录过得历史账户
            // Opens the history account picker. Its result code 577 fills the account field in
            // onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {//刷新验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {//账户类型
            // The dialogs open only when there is more than one choice.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1) return;
            showAuthTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        // Preselects the entry whose code equals accountType, falling back to position 0. The
        // choice is stored as account_type_gp, which loadTradeConfig reads on the next load.
        String[] values = new String[items.size()];
        int selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == accountType) {
                selectedIndex = i;
            }
            values[i] = items.get(i).typeName;
        }
        MultiChoiceDialog dlg = new MultiChoiceDialog(getActivity());
        dlg.setItems(values, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                qlApp.spUtils.putInt("account_type_gp", items.get(position).typeCode);
                accountType = items.get(position).typeCode;
                if (items.get(position).typeCode == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dlg.show();
    }

    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
        // Preselects the current authType. The choice is stored as auth_code_gp for
        // updateAuthCodeView. Code 0 redraws the captcha, and any other code switches to numeric
        // password input and clears the field.
        String[] values = new String[items.size()];
        int selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == authType) {
                selectedIndex = i;
            }
            values[i] = items.get(i).typeName;
        }
        MultiChoiceDialog dlg = new MultiChoiceDialog(getActivity());
        dlg.setItems(values, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                qlApp.spUtils.putInt("auth_code_gp", items.get(position).typeCode);
                authType = items.get(position).typeCode;//保存安全方式
                if (items.get(position).typeCode == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });
        dlg.show();
    }

    //连接股票交易服务器
    private void connectGpTrade(List<String> list) {
        // Resets the picker flag so failure dialogs can show again. initGpTradeNet builds the
        // connection from the given list, and a null result means there was no usable address.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        qlApp.initGpTradeNet(list);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }

        qlApp.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + qlApp.mTradegpNet.isNetConnected());
        // A socket that is not connected goes through connectDefault, while a live one goes
        // straight to connectTrade. Either way the outcome arrives as a handler message.
        if (!qlApp.mTradegpNet.isNetConnected()) {
            qlApp.mTradegpNet.connectDefault();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    public void requestLogin(final String account, final String password, final int type) {
        // The device id comes from AddressResolver. On failure DeviceUtils.getDeviceId is used
        // instead, and both paths build the same request.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                buildLoginRequest(account, password, type, deviceId);
            }
            @Override
            public void onFailure() {
                buildLoginRequest(account, password, type, DeviceUtils.getDeviceId());
            }
        });
    }

    private void buildLoginRequest(String account, String password, int type, String deviceId) {
        qlApp.mTradegpNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = type;
        request.clientType = 0;
        request.flag = 0;
        request.account = account;
        request.password = password;
        request.phone = qlApp.spUtils.getString("phone");
        request.deviceId = deviceId;
        request.macAddress = DeviceUtils.getMacAddress(getActivity());
        request.imei = qlApp.IMEI;
        request.imsi = qlApp.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        // yybCode, set by the branch spinner, travels in fundAccount.
        request.fundAccount = qlApp.yybCode;
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only mode 4 sends the typed code. Every other mode sends an empty authCode while still
        // reporting its authType.
        if (authType == 4) {//口令校验
            request.authType = authType;
            request.authCode = authCodeEdit.getText().toString().trim();
        } else {
            request.authType = authType;
            request.authCode = "";
        }
        request.fileVersion = qlApp.fileVersion;
        qlApp.mTradegpNet.sendLoginRequest(request);
        //保存登录信息
        qlApp.gpLoginInfo = new Gson().toJson(request);
    }

    private void doLogin() {
        //保存用户名
        qlApp.spUtils.putString("account_gp", loginAccount);
        saveGpAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                qlApp.mTradegpNet.startHeartbeat();
            }
        }).start();

        EventBus.getDefault().post(new IntPair(2, 3));

        saveLoginTime();
        saveBranch();
        getActivity().finish();
    }

    private void saveGpAccount() {
        // Scans slots 0..COUNTGP and deletes only the first slot holding this account, then
        // appends a new record. For example, with COUNTGP 3 and the account in slot 2, slot 2 is
        // removed, the record goes to slot 4, and 4 is persisted.
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            GroupInfo info = AccountStore.load(gson, accountStore, "GP_Account" + i);
            if (info == null) continue;
            String name = info.name;
            if (TextUtils.equals(name, loginAccount)) {
                //移除之前账号
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }
        saveAccountRecord();
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    private void saveAccountRecord() {
        // Incremented before saving, so the newest record always takes the highest slot. The
        // record keeps the account name, an empty code, and one item per shareholder name.
        qlApp.COUNTGP++;
        GroupInfo groupInfo = new GroupInfo();
        String account = loginAccount;
        String pwd = "";
        groupInfo.name = account;
        groupInfo.code = pwd;

        for (AccountInfo.Shareholder shareholder : qlApp.gpAccountInfo.shareholders) {
            String number = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = number;
            groupInfo.items.add(groupItem);
        }


        AccountStore.save(groupInfo, gson, accountStore, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Formats year-month-day hour:minute:second in the device's default time zone and stores
        // it as login_time_gp.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatDate = simpleDateFormat.format(new Date());
        Logger.info("当前时间：" + formatDate);
        qlApp.spUtils.putString("login_time_gp", formatDate + "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Cancelling the phone check started in getLayoutId (request 1) closes the screen. Result
        // 577 from any request fills the account field from account_gp_zjzh.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {//选择账号
            accountEdit.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * 保存营业部
     */
    private void saveBranch() {
        // Stores the spinner position, not the branch code, so reordering the dep entries changes
        // which branch is restored.
        if (branchMode == 1) {
            qlApp.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    /**
     * 获取营业部记录
     */
    private int getSavedBranch() {
        // Returns the stored Busines_Code position for branchSpinner.setSelection.
        int index = 0;
        if (TextUtils.isEmpty(qlApp.spUtils.getInt("Busines_Code") + "")) {
        } else {
            index = qlApp.spUtils.getInt("Busines_Code");
        }
        return index;
    }

    private void refreshAuthCode() {
        // Draws four random digits into a drawable set as the image background. Debug builds
        // prefill the field when authType is 0, and release builds clear it so the user must
        // retype.
        authCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(authCode));
        captchaGenerator.createCaptcha(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {//调试版本自动填入验证码
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    private boolean checkAuthCode() {
        // Only authType 0 combined with authCodeMode 1 is checked; every other combination passes.
        // The trimmed input must be non-empty and match authCode exactly, and a wrong entry draws
        // a new code.
        if (authType != 0) {//数字验证码
            return true;
        }
        String inputAuthCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (inputAuthCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!authCode.equals(inputAuthCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 授权
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both outcomes connect. On denial, fixed marker strings replace the device identifiers so
        // the login request still has values to send.
        switch (requestCode) {
            case 0x007A:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qlApp.IMEI = DeviceUtils.getImei(getActivity());
                    qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectGpTrade(tradeAddrs);
                } else {
                    qlApp.IMEI = "NoPermissionGetIMEI";
                    qlApp.IMSI = "NoPermissionGetIMSI";
                    connectGpTrade(tradeAddrs);
                }
                break;
            default:
                break;
        }
    }


    /**
     * One configured choice. typeCode is what gets compared, stored and sent, and typeName is the
     * label shown in dialogs and on the switch button.
     */
    private class AccountTypeItem {
        public int typeCode;
        public String typeName = "";
        public int typeFlag;
    }

    private final class BranchViewHolder {
        public TextView nameView;
    }

    /**
     * Backed by the static depAccounts. The count is 0 while it is null, getItem returns the
     * position itself, and rows reuse their holder through the view tag.
     */
    private class BranchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (depAccounts == null) ? 0 : depAccounts.length;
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
        public View getView(int i, View view, ViewGroup parent) {
            BranchViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new BranchViewHolder();
                holder.nameView = view.findViewById(R.id.tv_text);
                view.setTag(holder);
            } else {
                holder = (BranchViewHolder) view.getTag();
            }
            String[] curbranch;
            // Shows only the text before the comma; the part after it is the value the spinner
            // listener puts in yybCode.
            curbranch = depAccounts[i].split(",");
            holder.nameView.setText("" + curbranch[0]);
            return view;
        }
    }


    //经纪商登录服务器相关
    public void initBrokerInfo() {
        // Runs only when the login qsdm setting is 0; the default -1 skips it. A non-zero
        // brokers_code restores the broker saved by onEvent.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new PairBean();
            qlApp.mBrokersInfo.code = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.name = qlApp.spUtils.getString("brokers_name");
            updateBrokerInfo(qlApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row stays clickable only while no broker is set or the trade login has not
        // happened.
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) { //登录一次后,不能切换经纪商
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean info = bean.getInfo();
        if (info == null) return;
        updateBrokerInfo(info);

        qlApp.spUtils.putInt("brokers_code", info.code);
        qlApp.spUtils.putString("brokers_name", info.name);
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    private void updateBrokerInfo(PairBean brokersInfo) {
        // The icon is looked up as "appicon_" plus the code, so code 5 looks for mipmap appicon_5.
        // getIdentifier returns 0 when it is missing, which falls back to login_icon.
        String defaultName = brokersInfo.name;
        brokerNameView.setText(brokersInfo.name);
        qlApp.mBrokersInfo = brokersInfo;
        String imgName = "appicon_" + brokersInfo.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        int defaultServerCode = brokersInfo.code;
        Set<String> all = new HashSet<>();

        //从缓存获取服务器列表
        String serverAddrList = qlApp.spUtils.getString("addr_list");
        // Addresses come from the cached addr_list and then from brokers.cfg, both parsed the same
        // way. Keys addr1, addr2 and so on are tried up to the number of "|" in the text, and
        // reading stops at the first missing key.
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            String start = "addr";
            String end = "|";
            int count = countOccurrences(serverAddrList, end);
            for (int ad = 1; ad <= count; ad++) {
                //获取地址
                String address = QuoteUtils.getKeyValue(serverAddrList, start + ad, '=', ',');
                if (TextUtils.isEmpty(address))
                    break;
                else {
                    // An entry is kept only if it contains the broker name and not 期权, and only
                    // its text before the first "|" is stored. The HashSet merges duplicates
                    // between the two sources but does not keep their order.
                    if (address.contains(defaultName)) {
                        if (address.contains("期权")) { //属于期权节点
                            continue;
                        }
                        Logger.debug(TAG, "serveraddr:" + address);
                        String[] valueArr = address.split("\\|");
                        all.add(valueArr[0]);
                    }
                }
            }
        }

        //从配置文件获取服务器列表
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        String start = "addr";
        String end = "|";
        int count = countOccurrences(addrList, end);
        for (int ad = 1; ad <= count; ad++) {
            //获取地址
            String address = QuoteUtils.getKeyValue(addrList, start + ad, '=', ',');
            if (TextUtils.isEmpty(address))
                break;
            else {
                if (address.contains(defaultName)) {
                    if (address.contains("期权")) { //属于期权节点
                        continue;
                    }
                    Logger.debug(TAG, "localaddr:" + address);
                    String[] valueArr = address.split("\\|");
                    all.add(valueArr[0]);
                }
            }
        }

        List<String> listAddr = new ArrayList<>();
        listAddr.addAll(all);
        for (String addr : listAddr) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        //保存股票地址
        qlApp.spUtils.putList(listAddr, "addr_trade_gp");
        tradeAddrs = filterAddrs(listAddr, qlApp.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:trade_server" + defaultServerCode + ".ini");
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadTradeConfig();
    }


    private int countOccurrences(String input, String substr) {
        // The -2 sentinel makes the first search start at index 0. Later searches resume one past
        // the last hit, so "a|b|c" with "|" gives 2, an empty input gives 0, and overlapping hits
        // count, as in "aaa" with "aa" giving 2.
        int start = -2;
        int count = 0;
        while (start != -1) {
            if (start == -2) {
                start = -1;
            }
            start = input.indexOf(substr, start + 1);
            if (start != -1) {
                count++;
            }
        }
        return count;
    }


    private void showErrorDialog(String msg) {
        // Skipped while the server picker is open. Any dialog already showing is closed first so
        // only one stays up. OK opens the server picker.
        if (addrDialogShowing) {
            return;
        }
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.cancel();
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = new DialogUtils(context, "提示", msg, null, true);
            alertDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerSelect();
                    alertDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    private void showServerSelect() {
        // Lists the stored addresses with their second "|" field as the label and marks and
        // preselects the one currently connected. Confirming a choice connects to that single
        // address and clears the picker flag.
        List<String> addressList = qlApp.spUtils.getList("addr_trade_gp");
        String currentAddr = qlApp.mConnectAddress.gpAddress;
        if (addressList == null || addressList.size() < 1) {
            return;
        }
        List<String> addrNameList = new ArrayList<>();
        int selectedIndex = 0;
        for (int i = 0; i < addressList.size(); i++) {
            String address = addressList.get(i);
            String serverName = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, currentAddr)) {
                serverName += " (当前连接服务器)";
                selectedIndex = i;
            }
            addrNameList.add(serverName);
        }
        addrDialogShowing = true;
        SingleChoiceDialog dlg = new SingleChoiceDialog(context);
        dlg.setTitle("选择交易服务器");
        dlg.setItems(addrNameList, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int position) {
                //选中开启连接
                List<String> stringList = new ArrayList<>();
                stringList.add(addressList.get(position));
                Logger.debug("address==选择==>" + stringList.get(0));
                connectGpTrade(stringList);
                addrDialogShowing = false;
            }
        });
        dlg.show();
    }

    // 只取第一个匹配的地址，没有匹配时返回原列表
    private List<String> filterAddrs(List<String> addrList, String filter) {
        // With ["A|x", "B|y"] and filter "B" the result is ["B|y"]. An empty filter, or one that
        // matches nothing, returns the same list object that was passed in.
        List<String> filterAddr = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            for (String value : addrList) {
                if (value.contains(filter)) {
                    filterAddr.add(value);
                    break;
                }
            }
        }
        if (filterAddr.size() == 0) return addrList;
        return filterAddr;
    }
}
