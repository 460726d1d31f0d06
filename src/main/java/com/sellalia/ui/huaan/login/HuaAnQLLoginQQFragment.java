/*
 * Drives a trading login screen: it reads account-type and authentication options from the trade
 * configuration, checks a locally drawn captcha, connects to a trade server chosen from an address
 * list, and sends a login request. Server replies arrive as Messages in processMessage, which
 * dispatches on what and arg1 to log in once connected, finish login, chain the risk-questionnaire
 * queries, or report errors with a server picker. After success it may show account-hint, risk and
 * agreement dialogs or force a password change, then starts a heartbeat, records the account in
 * preferences and finishes the host activity. State is shared through app, and each request method
 * first points app.mTradeqqNet's handler at this fragment.
 */
package com.sellalia.ui.huaan.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.sellalia.ui.huaan.sdx.HuaAnAgreementSignActivity;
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

public class HuaAnQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tagged with QLLoginQQFragment's simple name, so this fragment's log lines carry that class
     * name, not its own.
     */
    private static final String TAG = QLLoginQQFragment.class.getSimpleName();
    private LoginSeekBarPopup progressPopup;
    private EditText etUser;
    private EditText etPwd;
    private TextView tvType;
    private EditText etAuthCode;
    private Button btnLoginTrade;
    private ImageView ivUser;
    private ImageView ivAuthCode;
    private ImageView ivBroker;
    private TextView tvClear;
    private TextView tvBroker;
    private TextView tvMinute;
    private LinearLayout layoutLoginqqOn;
    private RelativeLayout rlLoginAuthCode;

    public Gson gson = new Gson();
    private String account;
    private String password;
    private IniFile tradeCfg = null;
    private List<String> addressList;
    /**
     * Stays -1 until initViews reads it from the main ini file; a value of 1 shows the captcha row
     * and turns on the comparison in checkAuthCode.
     */
    private int authCodeMode = -1;
    /**
     * The digits drawn into the current captcha image; refreshAuthCode replaces them and
     * checkAuthCode compares the typed input against them.
     */
    private String authCodeText;//验证码
    /**
     * Passed unchanged to the answer, paper and risk-check requests.
     */
    private String protocolIndex;
    /**
     * Type sent in the login request; 7 makes the label read as a customer number, any other value
     * as a fund account.
     */
    private int accountType;
    /**
     * Chosen authentication mode: 0 means the local image captcha, 4 means the typed code is sent
     * with the login; a login reply can force it to 1.
     */
    private int authCodeType;
    /**
     * Holds the code or new password that the success branches copy into basicInfo.authCode.
     */
    private String newPassword;
    public SpUtils accountStore;

    private Button btnCheck;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

    /**
     * Keyed by position 0..n-1 in loadTradeConfig, so get(i) reads as a list index throughout.
     */
    private SparseArray<AccountTypeItem> accountTypeItems = new SparseArray();
    private SparseArray<AccountTypeItem> authCodeItems = new SparseArray();
    private List<ServerInfo> questionList = new ArrayList<>();
    private DialogUtils dialogUtils;
    /**
     * True while the server-selection dialog is open; it blocks showErrorDialog so a connection
     * failure does not cover the picker.
     */
    private boolean dialogShowing;

    /**
     * Returns the layout but, when the SMS switch in the main ini is 1 and no phone is stored,
     * first starts AuthCodeActivity with request code 1; a cancelled result there finishes the
     * host in onActivityResult.
     */
    @Override
    public int getLayoutId() {
        //是否开启短信验证码绑定手机号功能
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this.getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg1 0 re-reads the fields and sends the login request; the password-change
                // input is captured too, for use by the later success branches.
                if (msg.arg1 == 0) {
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    newPassword = etAuthCode.getText().toString().trim();
                    loginWithAccount(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Login succeeded: the auth and account types, password and code are copied
                    // into the shared account info, and then either the hint and risk dialogs or
                    // enterTrade runs.
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;//交易密码
                    app.qqAccountInfo.basicInfo.authCode = newPassword;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // The account hint comes first and showRiskInfoDialog runs only after its
                    // button is pressed; with no hint the risk dialog is shown directly.
                    if (app.qqSdxEnable) {
                        String brokerMsg = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(brokerMsg)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", brokerMsg);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(
                                    item -> {
                                        dialog.dismiss();
                                        showRiskInfoDialog();
                                    });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {
                    // Password change confirmed: the new code is saved and the full success path
                    // runs at once, without going back through enterTrade.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = newPassword;
                    app.isTradeLogin = true;
                    onLoginSucceed();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {// 接收风险测评问题
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 rt = (RecordTable2) msg.obj;
                    questionList.clear();
                    int count = rt.size();
                    for (int i = 0; i < count; i++) {
                        rt.getTailInt(i);

                        int nCode = rt.getInt(682);// 问题代码
                        String strAnswerType = rt.getString(685);
                        int nLevel = rt.getInt(683);// 问题权重

                        ServerInfo info = new ServerInfo();
                        info.code = nCode;
                        int n = i + 1;
                        info.sortOrder = n;
                        info.level = nLevel;
                        info.title = info.sortOrder + "、" + strAnswerType;
                        questionList.add(info);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {// 接收风险测评选项
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 rt = (RecordTable2) msg.obj;
                    int count = rt.size();
                    for (int i = 0; i < count; i++) {
                        // Selects row i so that the getInt and getString calls below read that
                        // row's fields.
                        rt.getTailInt(i);
                        String strAnswer = rt.getString(687);// 答案内容

                        int nCode = rt.getInt(682);// 问题代码

                        // Attaches each answer to the question with the same code; answers for
                        // unknown codes are dropped. The paper request follows.
                        ServerInfo info = ServerInfo.findByCode(nCode, questionList);
                        if (info != null) {
                            info.labels.add(strAnswer);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) {//风险测评
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 rt = (RecordTable2) msg.obj;
                    // The last step of the chain: the paper title and the filled questionList are
                    // handed to RiskCheckActivity with from_where 1.
                    String pager = rt.getString(693);// 试卷名称
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", pager);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) questionList);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 204://连接服务器失败
                dismissLoading();
                // A connection failure shows the server picker only when the network is up; with
                // no network a short toast is shown instead.
                if (DeviceUtils.isNetworkAvailable(this.context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this.context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;

            case 106:
                dismissLoading();
                int err = msg.arg1;
                // arg1 1 is treated as a connection failure; any other arg1 shows the String
                // payload, if one is present, as a toast.
                if (err == 1) {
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
                    String result = (String) msg.obj;
                    // When the ini qsdm value is 34 and the reply reports machine binding, auth
                    // type is forced to 1 and login is retried at once. The loading indicator
                    // stays up and no captcha is drawn, because of the early return.
                    int secondAccountCode = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (secondAccountCode == 34 && result.contains("您的账户已做过机器绑定")) {
                        Logger.error("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithAccount(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (result.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    //dialog已经显示了就不要影响
                    if (null == dialogUtils || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows the risk-evaluation text with buttons taken from basicInfo.riskButtons. A button value
     * of "6" leads to the agreement dialog, and every other value enters trading; an empty text
     * enters trading directly.
     */
    private void showRiskInfoDialog() {
        String msg = app.qqAccountInfo.basicInfo.riskInfo;/// 风险评测提示信息
        if (!TextUtils.isEmpty(msg)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", msg);
            bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(
                    item -> {
                        dialog.dismiss();
                        if ("6".equals(item.value)) {
                            showAgreementDialog();
                        } else if ("2".equals(item.value)) {
                            enterTrade();
                        } else {
                            enterTrade();
                        }
                    });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    /**
     * Confirming with value "0" opens the agreement-signing screen under request code 100, whose
     * RESULT_OK calls enterTrade again from onActivityResult; any other button only dismisses.
     */
    private void showAgreementDialog() {
        String msg = app.qqAccountInfo.basicInfo.agreementHint;
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", msg);
        bundle.putString("dialog_button", "1,取消|0,确定|");
        SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(
                item -> {
                    dialog.dismiss();
                    if ("0".equals(item.value)) {//确定
                        //签署协议
                        Bundle args = new Bundle();
                        args.putInt("from_where", 1);
                        args.putString("title_name", "协议签署");
                        Intent intent = new Intent(getActivity(), HuaAnAgreementSignActivity.class);
                        intent.putExtras(args);
                        startActivityForResult(intent, 100);
                    }
                });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * A defaultPwdFlag of "1" forces a password change first, and the finish then comes from arg1
     * 25. Otherwise login completes here: flag set, heartbeat and saves, then the host activity
     * finishes.
     */
    private void enterTrade() {
        //是否初始默认密码 0否 1是
        if ("1".equals(app.qqAccountInfo.basicInfo.defaultPwdFlag)) {//是
            //修改密码
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            onLoginSucceed();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * The dialog's choice callback runs modfiyPwd on the inflated view, so validation reads that
     * view's three fields.
     */
    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String content, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks in order: old, new and confirmation must be non-empty and new must equal
     * confirmation; the first failure toasts and stops. On success the new value is kept for the
     * arg1 25 branch and sent with kind 4.
     */
    public void modfiyPwd(View view) {
        EditText etPas = view.findViewById(R.id.et_pwd);
        EditText etNewPas = view.findViewById(R.id.et_newPwd);
        EditText etNewPasCon = view.findViewById(R.id.et_confirmPwd);

        String curPwd = etPas.getText().toString().trim();
        if (TextUtils.isEmpty(curPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPas.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String newConfPwd = etNewPasCon.getText().toString().trim();
        if (TextUtils.isEmpty(newConfPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, newConfPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        newPassword = newPwd;
        sendModifyPwd(curPwd, newPwd, 4);
    }

    /**
     * 请求答案
     */
    private void requestAnswers(String protocolIndex) {
        // The handler is set before querying so that the arg1 37 reply reaches processMessage
        // here.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest risk = new AccountRequest();
        risk.code = app.qqAccountInfo.basicInfo.accountId;//账号
        risk.name = app.qqAccountInfo.basicInfo.tradePassword;//交易密码
        risk.value = protocolIndex;
        app.mTradeqqNet.queryAnswers(risk);
    }

    /**
     * 请求试卷
     */
    private void requestPaper(String protocolIndex) {
        // Its reply comes back as arg1 39, which opens the risk-check screen.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest risk = new AccountRequest();
        risk.code = app.qqAccountInfo.basicInfo.accountId;//账号
        risk.name = app.qqAccountInfo.basicInfo.tradePassword;//交易密码
        risk.value = protocolIndex;
        app.mTradeqqNet.queryPaper(risk);
    }

    /**
     * 发送修改密码
     */
    private void sendModifyPwd(String oldPsw, String newPas, int type) {
        // Authenticates with the stored account and trade password; the old and new values travel
        // in name and value.
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPsw;
        paramItem.value = newPas;
        paramItem.kind = type;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        // Reads authCodeMode before initData runs, since initData uses it to decide whether the
        // captcha row is visible.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        //获取验证码
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        tvBroker = rootView.findViewById(R.id.tv_qs);
        ivBroker = rootView.findViewById(R.id.iv_qsicon);
        etUser = rootView.findViewById(R.id.et_user);
        etPwd = rootView.findViewById(R.id.et_pwd);
        tvType = rootView.findViewById(R.id.tv_type);
        btnLoginTrade = rootView.findViewById(R.id.btn_login_trade);
        layoutLoginqqOn = rootView.findViewById(R.id.layout_loginqq_on);
        tvMinute = rootView.findViewById(R.id.tv_loginqq_minute);
        ivUser = rootView.findViewById(R.id.iv_user);
        etAuthCode = rootView.findViewById(R.id.et_authCode);
        ivAuthCode = rootView.findViewById(R.id.iv_authCode);
        rlLoginAuthCode = rootView.findViewById(R.id.rl_login_authcode);
        tvClear = rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(context);
        // Loads the saved-account count that saveQqAccount uses as the upper bound of its slot
        // scan.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");//账号管理个数
        btnCheck = rootView.findViewById(R.id.bt_check);
        etUser.addTextChangedListener(accountTextWatcher);
        initListeners();
    }

    @Override
    public void initData() {
        initBroker();//初始券商
        loadTradeConfig();
        String userName = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(userName)) {
            etUser.setText(userName);
            etUser.setSelection(etUser.getText().toString().trim().length());
        }
        // 获取进度条数字
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            tvMinute.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        } else {
            tvMinute.setText(app.ProgressTimeQQ + "分钟");
        }
        if (authCodeMode == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rlLoginAuthCode.setVisibility(View.GONE);
        }
        //备用地址
        addressList = filterByKeyword(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    // 更新验证方式显示
    private void updateAuthCodeView() {
        if (authCodeItems.size() > 0) {
            // This local shadows the field until the assignment at the end of the method.
            int authCodeType = app.spUtils.getInt("auth_code_qq", -1);
            if (authCodeType == -1) {
                authCodeType = authCodeItems.get(0).type;
            }
            if (authCodeItems.size() != 1) {
                for (int i = 0; i < authCodeItems.size(); i++) {
                    if (authCodeItems.get(i).type == authCodeType) {
                        btnCheck.setText(authCodeItems.get(i).label);
                        break;
                    }
                }
                // Type 0 shows the captcha image and plain digits; any other type hides the image
                // and masks the digits as a numeric password.
                if (authCodeType == 0) {
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("请输入验证码");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btnCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("请输入口令验证码");
                    etAuthCode.setText("");
                }
            } else if (authCodeItems.get(0).type == 0) {
                //验证码
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                btnCheck.setVisibility(View.GONE);
                ivAuthCode.setVisibility(View.VISIBLE);
                etAuthCode.setHint("请输入验证码");
            } else {
                //口令验证码
                ivAuthCode.setVisibility(View.GONE);
                btnCheck.setVisibility(View.VISIBLE);
                etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                etAuthCode.setHint("请口令验证码");
                etAuthCode.setText("");
                btnCheck.setText(authCodeItems.get(0).label);
            }
            this.authCodeType = authCodeType;
        }
    }

    protected void initListeners() {
        btnLoginTrade.setOnClickListener(this);
        layoutLoginqqOn.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    private void saveLoginTime() {
        // Stores the login moment as text, e.g. "2020-01-05 09:30:00" in the pattern shown, under
        // login_time_qq.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 获取当前时间
        Date curDate = new Date(System.currentTimeMillis());
        String LoginTime = sdf.format(curDate);
        Logger.error("当前时间：" + LoginTime);
        app.spUtils.putString("login_time_qq", "" + LoginTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Validation order is account, password, captcha, then the READ_PHONE_STATE check.
            // Only when all pass is the server contacted, either here or from
            // onRequestPermissionsResult after the prompt.
            case R.id.btn_login_trade: {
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

                if (!checkAuthCode())
                    return;
                //登录
                //加入动态权限申请
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(this.getActivity());
                    app.IMSI = DeviceUtils.getImsi(this.getActivity());
                    connectTrade(addressList);
                }
            }
            break;

            case R.id.layout_loginqq_on:
                // A new popup is built on each tap, so the dismiss branch cannot be reached and
                // the popup is always shown.
                progressPopup = new LoginSeekBarPopup(this.getActivity(), 0);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(this.layoutLoginqqOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String data) {
                            tvMinute.setText(data + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", data);
                            app.ProgressTimeQQ = data;
                        }
                    });
                }
                break;

            case R.id.iv_user:
                Intent intent = new Intent(this.getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                // A row picked in AccountManageActivity returns resultCode 577, which fills the
                // account field in onActivityResult.
                startActivityForResult(intent, 0);
                break;

            case R.id.iv_authCode:
                refreshAuthCode();
                break;

            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型" + accountTypeItems.size());
                // With zero or one configured account type there is nothing to switch, so the tap
                // is ignored; the auth-mode button below follows the same rule.
                if (accountTypeItems.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypeItems);
                break;

            case R.id.bt_check:
                if (authCodeItems.size() <= 1)
                    return;
                showAuthCodeTypeDialog(authCodeItems);
                break;

            case R.id.tv_clear:
                etUser.setText("");
                break;
        }
    }

    // 加载初始化信息
    private void loadTradeConfig() {
        // The config is fetched once and cached; updateBrokerInfo reassigns it after resetting the
        // configuration file so that this method reads the new one.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accType = tradeCfg.getString("login", "账号类型", "");
        String authCode = tradeCfg.getString("login", "安全方式", "");

        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accType);
        Logger.debug(TAG, "安全方式:" + authCode);

        String strtypes[] = accType.split("\\|");
        accountTypeItems.clear();
        if (strtypes.length > 0) {
            for (int i = 0; i < strtypes.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(strtypes[i], 1, ',');
                item.type = QuoteUtils.getIntField(strtypes[i], 2, ',');
                item.value = QuoteUtils.getIntField(strtypes[i], 3, ',');
                accountTypeItems.put(i, item);
            }
        }
        int type = app.spUtils.getInt("account_type_qq", -1);
        if (type == -1) {
            // The first entry is the default when no choice has been saved.
            type = accountTypeItems.get(0).type;
        }
        if (type == 7) {
            tvType.setText("账户类型(客户号)");
        } else {
            tvType.setText("账户类型(资金账号)");
        }
        this.accountType = type;

        String strcodes[] = authCode.split("\\|");
        authCodeItems.clear();
        if (strtypes.length > 0) {
            for (int i = 0; i < strcodes.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(strcodes[i], 1, ',');
                item.type = QuoteUtils.getIntField(strcodes[i], 3, ',');
                item.value = QuoteUtils.getIntField(strcodes[i], 2, ',');
                authCodeItems.put(i, item);
            }
        }
        updateAuthCodeView();
    }

    /**
     * Preselects the row whose type equals the current accountType, or row 0 when none matches. A
     * choice is saved under account_type_qq and updates the label using the same type-7 rule as
     * loadTradeConfig.
     */
    private void showAccountTypeDialog(SparseArray<AccountTypeItem> items) {
        int select = 0;
        String[] types = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                select = i;
            }
            types[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(types, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String data, int position) {
                app.spUtils.putInt("account_type_qq", items.get(position).type);
                accountType = items.get(position).type;
                if (items.get(position).type == 7) {
                    tvType.setText("账户类型(客户号)");
                } else {
                    tvType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same selection pattern for auth modes; a choice of type 0 redraws the captcha and any other
     * type clears and masks the input, with the button showing the chosen label.
     */
    private void showAuthCodeTypeDialog(SparseArray<AccountTypeItem> items) {
        int select = 0;
        String[] types = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == authCodeType) {
                select = i;
            }
            types[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(types, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String data, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).type);
                authCodeType = items.get(position).type;
                if (items.get(position).type == 0) {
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
                btnCheck.setText(data);
            }
        });
        dialog.show();
    }

    /**
     * Shows loading and builds the net object from the given addresses. A fresh connection sends
     * loginTrade, and its reply ends in processMessage. An existing connection skips connecting
     * and calls loginTrade directly. A null net object means no address was available.
     */
    private void connectTrade(List<String> addresses) {
        // Cleared so that errors from this attempt may open a new error dialog.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        // 连接交易服务器
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
        } else {
            app.mTradeqqNet.setHandler(handler);

            Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
            if (!app.mTradeqqNet.isConnected())
                app.mTradeqqNet.connect();
            else app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * Resolves a device id asynchronously; on failure DeviceUtils.getDeviceId() is used instead,
     * so the request is sent in either case.
     */
    public void loginWithAccount(String account, String password, int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accountType,
                        DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Builds the login request from the fields and app state. The typed code goes out only in mode
     * 4; other modes send an empty code with the mode number. The serialized request is kept in
     * app.qqLoginInfo.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;//账号类型
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;//账号
        loginRequest.password = password;//交易密码
        loginRequest.phone = app.spUtils.getString("phone");//手机号
        loginRequest.deviceId = deviceId;//设备唯一标识
        loginRequest.macAddress = DeviceUtils.getMacAddress(context);//mac地址
        loginRequest.imei = app.IMEI;//设备imei号
        loginRequest.imsi = app.IMSI;//设备imsi号
        loginRequest.version = "V5.2.0.217(20191223-1)";//app版本
        loginRequest.fundAccount = app.yybCode;//营业部代码
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//操作系统类型
        if (authCodeType == 4) {//口令验证码
            loginRequest.authType = authCodeType;
            loginRequest.authCode = etAuthCode.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;//配置版本号
        app.mTradeqqNet.sendAccountRequest(loginRequest);
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }

    private void onLoginSucceed() {
        // The heartbeat is started on a new thread rather than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.sendHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();
        app.spUtils.putString("account_qq", account);

        saveQqAccount();

        // Posts IntPair(1, 3) through EventBus so that subscribers elsewhere learn that this login
        // has completed.
        EventBus.getDefault().post(new IntPair(1, 3));
    }

    /**
     * Scans slots QQ_Account0 through QQ_Account{COUNTQQ} and removes the first record whose name
     * equals the account, then appends it anew. E.g. with COUNTQQ 2 and the account in slot 1,
     * slot 1 is removed, the record goes to slot 3 and 3 is saved as the count.
     */
    private void saveQqAccount() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, accountStore, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        addQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Increments the count before saving, so the new record always takes the next slot number. It
     * stores the account name, an empty code and one item per shareholder name.
     */
    private void addQqAccount() {
        app.COUNTQQ++;
        GroupInfo accountInfo = new GroupInfo();
        String name = this.account;
        String psw = "";
        accountInfo.name = name;
        accountInfo.code = psw;
        for (AccountInfo.Shareholder b : app.qqAccountInfo.shareholders) {
            String shareholderName = b.name;
            GroupItem item = new GroupItem();
            item.name = shareholderName;
            accountInfo.items.add(item);
        }
        AccountStore.save(accountInfo, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED, 0, from any request other than 0 finishes the host, e.g. leaving the
        // SMS binding or agreement screen. Request 0, the account manager, never finishes it.
        if (resultCode == 0 && requestCode != 0) {
            getActivity().finish();
        } else if (resultCode == 577) {
            etUser.setText(data.getStringExtra("account_qq_zjzh"));
            etUser.setSelection(etUser.getText().toString().trim().length());
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            enterTrade();
        }
    }

    /**
     * Shows the clear button only while the account field holds text.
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
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Draws four random digits into a new captcha image. In debug builds with mode 0 the
        // digits are pre-filled; in release builds the input is cleared.
        authCodeText = captchaGenerator.randomDigits(4);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));
        captchaGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(authCodeText);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    //验证验证码是否有效
    private boolean checkAuthCode() {
        // Only mode 0 with authCodeMode 1 is checked locally; every other combination passes and
        // leaves checking to the server. A mismatch draws a new captcha, so each wrong guess faces
        // fresh digits.
        if (authCodeType != 0) return true;
        String authCode = etAuthCode.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCodeText.equals(authCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the broker selector; initBroker attaches it unless a broker is set and app.isGpLogin
     * is true.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
                break;
            }
        }
    }

    /**
     * Runs only when the ini qsdm is exactly 0; a missing key reads as -1 and returns. It restores
     * the broker saved in preferences, or prompts for one, and enables switching brokers.
     */
    public void initBroker() {
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }

        // A saved code of 0 counts as no broker, so the prompt text is shown instead.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        } else {
            tvBroker.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        //已选券商且为gp登录时不允许切换
        if (app.mBrokersInfo != null && app.isGpLogin)
            return;
        rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        PairBean value = wrapper.getInfo();
        if (value == null) return;
        updateBrokerInfo(value);
        app.spUtils.putInt("brokers_code", value.code);
        app.spUtils.putString("brokers_name", value.name);
    }

    /**
     * Sets the broker name and its icon, falling back to login_icon when no appicon_<code> mipmap
     * exists. It then rebuilds the trade address list and reloads the trade config for this
     * broker.
     */
    private void updateBrokerInfo(PairBean value) {
        tvBroker.setText(value.name);
        app.mBrokersInfo = value;
        String imgName = "appicon_" + value.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        ivBroker.setImageResource(imgId != 0 ? imgId : R.mipmap.login_icon);

        HashSet<String> addrSet = new HashSet<String>();

        String serverAddr = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddr)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddr);
            // Entries are looked up as addr1..addrN, where N is the number of '|' characters, and
            // the scan stops at the first missing key.
            int count = countOccurrences(serverAddr, "|");
            for (int i = 1; i <= count; i++) {
                String serviceAddrResult = QuoteUtils.getKeyValue(serverAddr, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serviceAddrResult)) {
                    break;
                }
                // Keeps entries that mention the broker name and do not contain "股票", storing only
                // the part before the first '|'.
                if (serviceAddrResult.contains(value.name) && !serviceAddrResult.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serviceAddrResult);
                    String[] addres = serviceAddrResult.split("\\|");
                    addrSet.add(addres[0]);
                }
            }
        }

        // Addresses from the bundled brokers.cfg are merged with the stored ones; the HashSet
        // drops duplicates but does not keep their order.
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String localAddr = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddr);
        int count = countOccurrences(localAddr, "|");
        for (int i = 1; i <= count; i++) {
            String serviceAddrResult = QuoteUtils.getKeyValue(localAddr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serviceAddrResult)) {
                break;
            }
            if (serviceAddrResult.contains(value.name) && !serviceAddrResult.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + serviceAddrResult);
                String[] addres = serviceAddrResult.split("\\|");
                addrSet.add(addres[0]);
            }
        }
        List<String> addrFinalList = new ArrayList();
        addrFinalList.addAll(addrSet);

        for (String a : addrFinalList) {
            Logger.debug(TAG, "Final addr--->" + a);
        }
        app.spUtils.putList(addrFinalList, "addr_trade_qq");
        // The merged list is saved first, then narrowed by the saved selection, and the config is
        // reset and parsed again for the new broker.
        addressList = filterByKeyword(addrFinalList, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts non-overlapping matches by searching again from one past each hit. E.g. "a|b|" with
     * "|": hits at 1 and 3, then -1, giving 2. An empty source gives 0.
     */
    private int countOccurrences(String sourceString, String searchString) {
        int count = 0;
        int lastIndex = -2;

        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex++;
            lastIndex = sourceString.indexOf(searchString, lastIndex);

            if (lastIndex != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * One parsed config entry: display label, type code and a secondary value.
     */
    private class AccountTypeItem {
        public String label = "";
        public int type;
        public int value;
    }

    /**
     * Replaces any open error dialog with a new one. OK opens the server picker and cancel only
     * closes. Exceptions while showing are logged and swallowed.
     */
    private void showErrorDialog(String message) {
        if (dialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", message, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerSelectDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.error(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the stored addresses by their second '|' field and marks and preselects the one
     * currently connected. Confirming reconnects with only the chosen address and clears
     * dialogShowing. With an empty or missing list nothing is shown.
     */
    private void showServerSelectDialog() {
        List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String currentAddr = app.mConnectAddress.qqAddress;
        if (addresses != null && addresses.size() >= 1) {
            int currentIdx = 0;
            List<String> array = new ArrayList<>();
            for (int i = 0; i < addresses.size(); i++) {
                String address = addresses.get(i);
                String addr = QuoteUtils.getField(address, 2, '|');
                if (TextUtils.equals(address, currentAddr)) {
                    addr = addr + " (当前连接服务器)";
                    currentIdx = i;
                }
                array.add(addr);
            }
            dialogShowing = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setTitle("选择交易服务器");
            dialog.setItems(array, currentIdx, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String text, int which) {
                    List<String> addrList = new ArrayList<>();
                    addrList.add(addresses.get(which));
                    Logger.debug("address==选择==>" + addrList.get(0));
                    connectTrade(addrList);
                    dialogShowing = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns a one-element list holding the first address that contains the keyword. An empty
     * keyword or no match returns the input list itself. E.g. ["x|A","y|B"] with "B" gives
     * ["y|B"].
     */
    private List<String> filterByKeyword(List<String> addresses, String keyword) {
        List<String> addr = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            for (String str : addresses) {
                if (str.contains(keyword)) {
                    addr.add(str);
                    break;
                }
            }
        }
        if (addr.size() == 0) {
            return addresses;
        }
        return addr;
    }
}
