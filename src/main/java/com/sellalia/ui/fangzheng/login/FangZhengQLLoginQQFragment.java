/*
 * Drives a trading-account login screen: it loads account-type and security-mode options from the
 * trade config, checks the inputs and a locally drawn captcha, connects through app.mTradeqqNet
 * and sends a login request. Server replies come back as Messages to processMessage; a successful
 * login stores the credentials on app.qqAccountInfo, may show hint and risk dialogs or a
 * questionnaire, and then either forces an auth-code change or records the account and finishes
 * the activity. Picking a broker (via EventBus) rebuilds the trade address list and reloads the
 * config. The fields account, password, authCodeType and accountType, set on the login click, are
 * reused by later reply handlers, and every request first points the network handler back at this
 * fragment.
 */
package com.sellalia.ui.fangzheng.login;

import android.Manifest;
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
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FangZhengQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "FangZhengQLLoginQQFragment";

    /**
     * One parsed option from a '|'-separated config list. For account types, code is field 2 and
     * flag is field 3; for security modes the two are read the other way round.
     */
    private class AuthItem {
        public String label = "";
        public int code;
        public int   flag;
    }


    /**
     * Shows the server-supplied risk notice when sdxContent is non-empty, otherwise goes straight
     * to onLoginOk. dialogMode picks how button values are handled: empty or "0" means any button
     * but "0" logs in; "1" adds values "3"/"4" opening riskUrl; "2" also reports the choice to the
     * server when riskType is "1".
     */
    private void showRiskInfo() {
        String dialogContent = app.qqAccountInfo.basicInfo.sdxContent;
        if (!TextUtils.isEmpty(dialogContent)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", dialogContent);
            args.putString("dialog_button", app.qqAccountInfo.basicInfo.dialogButton);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            String dialogMode = app.qqAccountInfo.basicInfo.dialogMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // Mode empty or "0": after onLoginOk runs, the "1" and "2" checks below do not
                    // match, so nothing else fires.
                    if (TextUtils.isEmpty(dialogMode) || "0".equals(dialogMode)) {
                        if ("0".equals(item.value)) {
                            return;
                        }
                        onLoginOk();
                    }
                    if("1".equals(dialogMode)){
                        if("0".equals(item.value)){
                            return;
                        }
                        // Values "1" and "2" complete the login; "3" and "4" open the risk link
                        // and return without logging in.
                        if("1".equals(item.value) || "2".equals(item.value)) {
                            onLoginOk();
                        } else if ("3".equals(item.value)||"4".equals(item.value)) {
                            String url = app.qqAccountInfo.basicInfo.riskUrl;
                            if(!TextUtils.isEmpty(url)){
                                // A value starting with "http" (which also covers "https") opens
                                // in a browser; anything else is read as a comma list.
                                if(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // The first character of the second comma field becomes
                                    // protocolIndex, e.g. "a,3xyz" gives "3". It starts the
                                    // question, answer, paper request chain handled by arg1 36, 37
                                    // and 39.
                                    protocolIndex = url.split(",")[1].substring(0,1);
                                    Log.d(TAG, "mutualInfoClick: "+protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    String riskType = app.qqAccountInfo.basicInfo.riskType;
                    if ("2".equals(dialogMode)) {
                        // In mode "2", value "0" does not log in; it only reports the choice when
                        // riskType is "1".
                        if ("0".equals(item.value)) {
                            if ("1".equals(riskType)) {
                                sendRiskChoice(item.value);
                            }
                        } else {
                            if ("1".equals(item.value)||"2".equals(item.value)) {
                                if ("1".equals(riskType)) {
                                    sendRiskChoice(item.value);
                                    onLoginOk();
                                } else {
                                    onLoginOk();
                                }
                            }else if ("3".equals(item.value)||"4".equals(item.value)) {
                                String url = app.qqAccountInfo.basicInfo.riskUrl;
                                if(!TextUtils.isEmpty(url)){
                                    if(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri content_url = Uri.parse(url);
                                        intent.setData(content_url);
                                        startActivity(intent);
                                    } else {
                                        protocolIndex = url.split(",")[1].substring(0,1);
                                        Log.d(TAG, "mutualInfoClick: "+protocolIndex);
                                        requestQuestions(protocolIndex);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            onLoginOk();
        }
    }

    /**
     * When the server sets needModifyPwd to "1", login is not finished here; it completes only
     * after the change reply with arg1 25. Otherwise it marks the trade login, records the account
     * and login time, and closes the activity.
     */
    private void onLoginOk(){
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            onLoginComplete();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * The inflated view is handed to modfiyPwd on confirm, so the three input fields are read from
     * this same view.
     */
    private void showModifyPwdDialog(){
        View dialog = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog hintDialog = new MultiChoiceDialog(context);
        hintDialog.setTitle("修改口令");
        hintDialog.setCustomView(dialog, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                modfiyPwd(dialog);
            }
        });
        hintDialog.show();
    }

    /**
     * Each field is trimmed, so whitespace-only input counts as empty. The new value is kept in
     * authCodeValue so the arg1 25 reply can copy it into basicInfo.authCode; the request is sent
     * with kind 4.
     */
    public void modfiyPwd(View dialog){
        EditText etPwd = dialog.findViewById(R.id.et_pwd);
        EditText etNewPwd = dialog.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = dialog.findViewById(R.id.et_confirmPwd);
        String pwd = etPwd.getText().toString().trim();
        if(TextUtils.isEmpty(pwd)){
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if(TextUtils.isEmpty(newPwd)){
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if(TextUtils.isEmpty(confirmPwd)){
            showToast("请输入确认密码");
            return;
        }
        if(!TextUtils.equals(newPwd,confirmPwd)){
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCodeValue = newPwd;
        sendLoginRequest(pwd, newPwd, 4);
    }


    /**
     * Sends the pressed button value in the market field, along with the account id and trade
     * password already stored at login.
     */
    private void sendRiskChoice(String value) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest send = new AccountRequest();
        send.code = app.qqAccountInfo.basicInfo.accountId;
        send.name = app.qqAccountInfo.basicInfo.tradePassword;
        send.market = value;
        app.mTradeqqNet.sendConfirmation(send);
    }

    /**
     * First step of the questionnaire chain; the reply with arg1 36 fills questions and calls
     * requestAnswers.
     */
    private void requestQuestions(String value) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest send = new AccountRequest();
        send.code = app.qqAccountInfo.basicInfo.accountId;
        send.name = app.qqAccountInfo.basicInfo.tradePassword;
        send.value = value;
        app.mTradeqqNet.queryQuestions(send);
    }

    /**
     * Second step; the reply with arg1 37 attaches answer labels to questions, then calls
     * requestPaper.
     */
    private void requestAnswers(String value) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest send = new AccountRequest();
        send.code = app.qqAccountInfo.basicInfo.accountId;
        send.name = app.qqAccountInfo.basicInfo.tradePassword;
        send.value = value;
        app.mTradeqqNet.queryAnswers(send);
    }

    /**
     * Last step; the reply with arg1 39 opens RiskCheckActivity with the collected questions.
     */
    private void requestPaper(String value) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest send = new AccountRequest();
        send.code = app.qqAccountInfo.basicInfo.accountId;
        send.name = app.qqAccountInfo.basicInfo.tradePassword;
        send.value = value;
        app.mTradeqqNet.queryPaper(send);
    }

    /**
     * Goes to changePassword, not a login call: name carries the old value, value the new one,
     * kind the change type.
     */
    private void sendLoginRequest(String pwd,String phoneCode,int loginType) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem ParamItem = new ParamItem();
        ParamItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        ParamItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        ParamItem.name = pwd;
        ParamItem.value = phoneCode;
        ParamItem.kind = loginType;
        app.mTradeqqNet.changePassword(ParamItem);
    }

    /**
     * Besides returning the layout, this opens AuthCodeActivity with request code 1 when SmsSwitch
     * is on and no phone is saved; a cancelled result there finishes the activity in
     * onActivityResult.
     */
    @Override
    public int getLayoutId() {
        // 短信验证开启且未保存手机号时，先跳转验证页面
        int switchFlag = app.getMIniFile().getInt("SmsSwitch", "switch", 0);
        if (switchFlag == 1) {
            String phoneNum = app.spUtils.getString("phone");
            if (TextUtils.isEmpty(phoneNum)) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // authCodeMode is read here, before initData, which relies on it to show or hide the
        // captcha row.
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        userEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        typeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginQqLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearView = rootView.findViewById(R.id.tv_clear);
        spHelper = SpUtils.getInstance(context);
        // COUNTQQ is the highest used account slot index, which saveAccountRecord walks and
        // extends.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(textWatcher);
        initListeners();

    }

    /**
     * initBrokerInfo may already call setBrokerInfo, which reloads the config and sets tradeAddrs;
     * loadTradeConfig and the address filter below then run again from saved values.
     */
    @Override
    public void initData() {
        // 初始化经纪信息
        initBrokerInfo();
        loadTradeConfig();
        String account = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(account)) {
            userEdit.setText(account);
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
        // A saved minute value overrides app.ProgressTimeQQ; without one, the app's current value
        // is only shown.
        String minute = app.spUtils.getString("ProgressTimeQQ_progress");
        if(!TextUtils.isEmpty(minute)){
            minuteText.setText(minute+"分钟");
            app.ProgressTimeQQ = minute;
        }else {
            minuteText.setText(app.ProgressTimeQQ+"分钟");
        }

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        List<String> addrs = app.spUtils.getList("addr_trade_qq");
        String lastAddr = app.spUtils.getString("select_addr_trade_qq");
        // Narrows the saved address list to the last selected address when one of them contains
        // it.
        tradeAddrs = filterAddrs(addrs, lastAddr);
    }

    /**
     * Applies the security-mode UI. The saved mode from "auth_code_qq" wins, else the first
     * option's code; authCodeType takes that value even if no option has that code. Code 0 shows
     * the captcha image with numeric input; any other code hides it and uses a numeric password
     * field.
     */
    private void updateAuthCodeUi() {
        if (authCodeOptions.size() > 0) {
            //最新的认证口令类型
            int savedType = app.spUtils.getInt("auth_code_qq", -1);
            if (savedType == -1) {
                savedType = authCodeOptions.get(0).code;
            }
            // With a single option the selector button is hidden for the captcha mode and shows
            // that option's label otherwise; it cannot open a list since onClick needs two or
            // more.
            if (authCodeOptions.size() == 1) {
                int type = authCodeOptions.get(0).code;
                if (type == 0) {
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
                    checkButton.setText(authCodeOptions.get(0).label);
                }
            } else {
                // With several options the button label follows the option whose code matches
                // savedType; without a match it keeps its previous text.
                for (int i = 0; i < authCodeOptions.size(); i++) {
                    if (authCodeOptions.get(i).code == savedType) {
                        checkButton.setText(authCodeOptions.get(i).label);
                        break;
                    }
                }
                if (savedType == 0) {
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
            authCodeType = savedType;
        }
    }

    protected void initListeners() {
        loginButton.setOnClickListener(this);
        loginQqLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 保存交易最后一次登录时间
     */
    private void saveLoginTime() {
        // 时间格式：yyyy-MM-dd HH:mm:ss
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(new Date());
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_qq", "" + time);
    }

    /**
     * Handles replies posted by app.mTradeqqNet to the handler set before each request; what
     * selects the branch, arg1 selects the sub-case.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            // Shows the connection-failure dialog (which offers a server picker) when the network
            // is up, else a network toast; the captcha is renewed after a failure.
            case 204: {
                dismissLoading();

                if (DeviceUtils.isNetworkAvailable(context))
                    showDialog("连接交易服务器失败!");
                else
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();


                refreshAuthCode();
            }
            break;
            case 100:
                // arg1 0 re-reads the three inputs into the fields and sends the login request, so
                // edits made while connecting are used.
                if (msg.arg1 == 0) {
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authCodeValue = authCodeEdit.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();

                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                    app.spUtils.putString("ACCOUNT"+account,"");
                    // With qqSdxEnable, a non-empty accountHint is shown first and its button
                    // leads to showRiskInfo; without it the risk step runs directly.
                    if (app.qqSdxEnable) {
                        String accountHint = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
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
                        onLoginOk();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                    app.isTradeLogin = true;
                    onLoginComplete();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36){
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    questions.clear();
                    int rowCount = table.size();
                    for (int i = 0; i < rowCount; i++) {
                        table.getTailInt(i);
                        int code = table.getInt(682);
                        String questionHeader = table.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = code;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + questionHeader;
                        questions.add(info);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    int rowCount = table.size();
                    for (int i = 0; i < rowCount; i++) {
                        table.getTailInt(i);
                        String answerSummary = table.getString(687);
                        int questionCode = table.getInt(682);
                        ServerInfo q = ServerInfo.findByCode(questionCode, questions);
                        if (q != null) {
                            q.labels.add(answerSummary);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if(msg.arg1 == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String title = table.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle args = new Bundle();
                        args.putString("paper_title", title);
                        args.putString("protical_index", protocolIndex);
                        args.putInt("from_where",1);
                        args.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(args);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            break;
            // arg1 1 shows the connection-failure dialog; otherwise a String payload is toasted.
            // The captcha is renewed either way.
            case 106: {
                dismissLoading();
                if (msg.arg1 == 1) {
                    showDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
            }
            break;
            // For broker code 34 with the machine-binding message, login is retried with
            // authCodeType 1 and the loading view stays up; the early return skips the captcha
            // refresh.
            case 102: {
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showDialog("连接交易服务器失败!");
                        return;
                    }
                    // The server message is not shown while a tip dialog is already on screen.
                    if (tipDialog == null || !(tipDialog.isShowing())) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
            }
            break;

        }
    }

    /**
     * Login needs non-empty trimmed account and password and a passing captcha check. Without
     * READ_PHONE_STATE, permission is requested with code 0x7A and onRequestPermissionsResult
     * connects whatever the result.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login_trade) {
            account = userEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();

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

            //动态申请权限 READ_PHONE_STATE
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0x7A);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(tradeAddrs);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // A new popup is built on every click; a confirmed minute value is saved to prefs and
            // to app.ProgressTimeQQ.
            popup = new LoginSeekBarPopup(getActivity(), 0);
            // 设置动画
            popup.setAnimationStyle(R.style.PopupAnimation);
            // 设置好参数之后再show
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                popup.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                boolean showing = popup.isShowing();
                popup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String minute) {
                        minuteText.setText(minute+"分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ = minute;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            // Request code 0; a result code of 577 fills the account field in onActivityResult.
            Intent in = new Intent(getActivity(), AccountManageActivity.class);
            in.putExtra("from_which_page_account", 13);
            startActivityForResult(in, 0);
        } else if (id == R.id.iv_authCode) {//刷新验证码
            refreshAuthCode();

        } else if (id == R.id.iv_accType) {//账户类型选择
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // The type chooser opens only when there are at least two account types.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);

        } else if (id == R.id.bt_check) {//点击选择认证口令
            if (authCodeOptions.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeOptions);

        } else if (id == R.id.tv_clear) {
            userEdit.setText("");

        }
    }


    /**
     * Reads the '|'-separated "账号类型" and "安全方式" lists, each entry "label,code,flag" by comma
     * field. String.split on an empty value returns one empty element, so accountTypes always has
     * an entry at index 0 for the fallback below.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // 取账号类型
        String accountType = tradeCfg.getString("login", "账号类型", "");
        //取安全方式
        String authCodeType = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accountType);
        Logger.debug(TAG, "安全方式:" + authCodeType);

        String[] accountTypeArray = accountType.split("\\|");
        accountTypes.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < accountTypeArray.length; i++) {
                AuthItem item = new AuthItem();
                item.label = QuoteUtils.getField(accountTypeArray[i], 1, ',');
                item.code = QuoteUtils.getIntField(accountTypeArray[i], 2, ',');
                item.flag = QuoteUtils.getIntField(accountTypeArray[i], 3, ',');

                accountTypes.put(i, item);
            }
        }
        // The saved type is used when present, otherwise the first entry's code; code 7 is
        // labelled as customer number, any other code as fund account.
        int accountTypeCode = app.spUtils.getInt("account_type_qq", -1);
        if (accountTypeCode == -1) {
            accountTypeCode = accountTypes.get(0).code;
        }
        if (accountTypeCode == 7) {
            typeText.setText("账户类型(客户号)");
        } else {
            typeText.setText("账户类型(资金账号)");
        }

        this.accountType = accountTypeCode;

        // Security modes keep field 2 as flag and field 3 as code, e.g. "验证码,1,0" gives code 0,
        // which updateAuthCodeUi treats as the captcha mode.
        String[] infos = authCodeType.split("\\|");
        authCodeOptions.clear();
        if (accountTypeArray.length > 0) {
            for (int i = 0; i < infos.length; i++) {
                AuthItem item = new AuthItem();
                item.label = QuoteUtils.getField(infos[i], 1, ',');
                item.code = QuoteUtils.getIntField(infos[i], 3, ',');
                item.flag = QuoteUtils.getIntField(infos[i], 2, ',');

                authCodeOptions.put(i, item);
            }
        }

        updateAuthCodeUi();

    }

    /**
     * Preselects the option whose code equals the current accountType (the last match if codes
     * repeat). The choice is saved to "account_type_qq" and becomes accountType for the next
     * login.
     */
    private void showAccountTypeDialog(final SparseArray<AuthItem> accountTypeOptions) {
        int index = 0;
        String arrays[] = new String[accountTypeOptions.size()];
        for (int i = 0; i < accountTypeOptions.size(); i++) {
            if (accountTypeOptions.get(i).code == accountType) {
                index = i;
            }
            arrays[i] = accountTypeOptions.get(i).label;
        }
        //弹出选择框
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(arrays, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                app.spUtils.putInt("account_type_qq", accountTypeOptions.get(position).code);
                accountType = accountTypeOptions.get(position).code;

                if (accountTypeOptions.get(position).code == 7) {
                    typeText.setText("账户类型(客户号)");
                } else {
                    typeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }


    /**
     * The parameter shadows the field of the same name. Choosing code 0 shows the captcha and
     * draws a fresh one; any other code hides it and clears the input. The choice persists under
     * "auth_code_qq".
     */
    private void showAuthCodeDialog(final SparseArray<AuthItem> authCodeOptions) {
        int index = 0;
        String items[] = new String[authCodeOptions.size()];
        for (int i = 0; i < authCodeOptions.size(); i++) {
            if (authCodeOptions.get(i).code == authCodeType) {
                index = i;
            }
            items[i] = authCodeOptions.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                // 保存最新的安全模式选择
                app.spUtils.putInt("auth_code_qq", authCodeOptions.get(position).code);

                authCodeType = authCodeOptions.get(position).code;
                if (authCodeOptions.get(position).code == 0) {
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
        dialog.show();
    }


    /**
     * Clears addrSelecting so later failure dialogs can show again. A null network object after
     * initQqTradeNet means no address was usable. When already connected it logs in at once;
     * otherwise connect() and the login request follows from the reply with arg1 0.
     */
    private void connectTrade(List<String> addrs) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrs);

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
     * 登录
     */
    public void requestLogin(final String account, final String password, final int accountType) {

        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                doLogin(account, password, accountType, deviceId);
            }
            @Override
            public void onFailure() {
                doLogin(account, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * The auth code is sent only for authType 4; every other type sends an empty code, so the
     * captcha is checked locally only. The request is kept as JSON in app.qqLoginInfo after it is
     * sent.
     */
    private void doLogin(String account, String password, int accountType, String mac) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginInfo = new LoginRequest();
        loginInfo.accountType = accountType;// 账号类型
        loginInfo.clientType = 6;// 终端类型
        loginInfo.flag = 0;
        loginInfo.account = account;// 账号
        loginInfo.password = password;// 密码
        loginInfo.phone = app.spUtils.getString("phone");// 手机号
        loginInfo.deviceId = mac;
        loginInfo.macAddress = DeviceUtils.getDeviceId(context);// 硬件设备号
        loginInfo.imei = app.IMEI;//手机IMEI
        loginInfo.imsi = app.IMSI;//手机IMSI
        loginInfo.version = "V5.2.0.217(20191223-1)";
        loginInfo.fundAccount = app.yybCode;
        loginInfo.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authCodeType == 4) {
            loginInfo.authType = authCodeType;
            loginInfo.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginInfo.authType = authCodeType;
            loginInfo.authCode = "";
        }
        loginInfo.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(loginInfo);
        app.qqLoginInfo = new Gson().toJson(loginInfo);
    }

    /**
     * 登录完成后的处理
     */
    private void onLoginComplete() {
        // 记录账户号
        app.spUtils.putString("account_qq", account);
        saveAccountRecord();

        EventBus.getDefault().postSticky(new IntPair(1, 3));

        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
    }

    public Gson gson = new Gson();
    public SpUtils spHelper;
    private String authCodeText;// 图形验证码

    /**
     * 记录最近登录的账户
     */
    private void saveAccountRecord() {
        // 遍历所有账户，存在则删除后再添加到最后
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, spHelper, "QQ_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.load(gson, spHelper, "QQ_Account" + i).name, account)) {
                AccountStore.remove(spHelper, "QQ_Account" + i);
                break;
            }
        }
        addAccountRecord();
        //保存最新的账户数量
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Increments COUNTQQ before saving, so the record always lands in a fresh slot; its items are
     * the shareholder names from app.qqAccountInfo.
     */
    private void addAccountRecord() {
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        String name = account;
        String code = "";
        groupInfo.name = name;
        groupInfo.code = code;

        List<AccountInfo.Shareholder> shareholders = app.qqAccountInfo.shareholders;
        for (AccountInfo.Shareholder si : shareholders) {
            String shareCode = si.name;// 股东代码

            GroupItem groupItem = new GroupItem();
            groupItem.name = shareCode;
            groupInfo.items.add(groupItem);
        }

        AccountStore.save(groupInfo, gson, spHelper, "QQ_Account" + app.COUNTQQ);

    }

    private String account;
    private String password;
    private String authCodeValue;

    // 账户获取完成后的处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            userEdit.setText(data.getStringExtra("account_qq_zjzh"));
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
    }

    /**
     * Draws four random digits as the captcha and keeps them in authCodeText for checkAuthCode. In
     * debug builds the field is prefilled for mode 0 and left as is for other modes; otherwise it
     * is cleared.
     */
    private void refreshAuthCode() {
        // 刷新验证码时，使用生成 4 位字符串的方式
        authCodeText = codeGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptcha(authCodeText));
        codeGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Only mode 0 with authCodeMode 1 is checked, by exact match after trimming; a wrong entry
     * draws a new captcha, so the user must read the new image.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String authCode = authCodeEdit.getText().toString().trim();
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
     * Code 0x7A matches the request in onClick. When denied, fixed placeholder strings replace
     * IMEI and IMSI and the connection still proceeds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0x7A:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTrade(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddrs);
                }
                break;
            default:
                break;
        }
    }


    private IniFile tradeCfg = null;// 交易配置文件
    private LoginSeekBarPopup popup;
    private int authCodeType;// 认证口令类型
    private int accountType;// 账号类型
    /**
     * Stays -1 until initViews reads "LoginAuthCode"; only 1 enables the captcha row and check.
     */
    private int authCodeMode = -1;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();

    private TextView brokerText;
    private ImageView brokerIcon;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView typeText;
    private Button loginButton;
    private LinearLayout loginQqLayout;
    private TextView minuteText;
    private ImageView userIcon;
    private ImageView authCodeImage;

    private RelativeLayout authCodeLayout;
    private TextView clearView;//清除用户输入框视图
    private EditText authCodeEdit;
    private Button checkButton;
    /**
     * Both arrays are keyed by list position 0 to n-1, which the choice dialogs use as the item
     * index.
     */
    private SparseArray<AuthItem> accountTypes = new SparseArray<>();
    private SparseArray<AuthItem> authCodeOptions = new SparseArray<>();

    /**
     * Addresses handed to connectTrade on login; either the whole broker list or just the last
     * selected one.
     */
    private List<String> tradeAddrs;

    /**
     * 初始化经纪信息
     */
    public void initBrokerInfo() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            setBrokerInfo(app.mBrokersInfo);
        } else {
            brokerText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens broker selection when no broker is set or isGpLogin is false.
        if(app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread; applies the picked broker first, then saves its code and name so
     * initBrokerInfo restores it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        PairBean pair = wrapper.getInfo();
        if (pair == null) {
            return;
        }
        // 匹配券商信息
        setBrokerInfo(pair);
        app.spUtils.putInt("brokers_code",pair.code);
        app.spUtils.putString("brokers_name",pair.name);
    }


    /**
     * The icon comes from mipmap "appicon_" plus the broker code, with login_icon when no such
     * resource exists.
     */
    private void setBrokerInfo(PairBean mBrokersInfo) {
        brokerText.setText(mBrokersInfo.name);
        app.mBrokersInfo = mBrokersInfo;

        // 设置图标
        String imgName = "appicon_" + mBrokersInfo.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);
        // 合并服务器地址，生成新的列表
        Set<String> newAddrs = new HashSet<>();
        String addrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(addrList)) {
            Logger.debug(TAG, "serverAddrList=" + addrList);
            // The '|' count bounds the entry number, and the loop stops at the first empty entry.
            int listSize = countOccurrences(addrList, "|");
            for (int i = 1; i <= listSize; i++) {
                String value = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(value)) break;
                if (value.contains(mBrokersInfo.name) && !value.contains("股票"))  {
                    Logger.debug(TAG, "serveraddr:" + value);
                    newAddrs.add(value.split(Pattern.quote("|"))[0]);
                }
            }
        }
        IniFile mIniFile = new IniFile();
        mIniFile.parse(mIniFile.readText(context,"brokers.cfg"));
        String addrs = mIniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrs);
        int listSize = countOccurrences(addrs, "|");
        for (int i = 1; i <= listSize; i++) {
            String value = QuoteUtils.getKeyValue(addrs, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(value)) break;
            if (value.contains(mBrokersInfo.name) && !value.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + value);
                newAddrs.add(value.split(Pattern.quote("|"))[0]);
            }
        }
        List<String> filterAddrs = new ArrayList<>();
        filterAddrs.addAll(newAddrs);
        for (String address : filterAddrs) {
            Logger.debug(TAG, "Final addr--->" + address);
        }
        // The merged list is saved for showAddressDialog and initData, then narrowed to the last
        // chosen address before the config is reset and reloaded.
        app.spUtils.putList(filterAddrs, "addr_trade_qq");
        tradeAddrs = filterAddrs(filterAddrs, app.spUtils.getString("select_addr_trade_qq"));

        // 重新初始化配置
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * 计算一个字符串中某个字串出现的次数
     *
     * @param str   字符串源
     * @param token 字符串子串
     * @return 出现的次数
     */
    private int countOccurrences(String str, String token) {
        int count = 0;
        for (int index = -2; index != -1; ) {
            if (index == -2) index = -1;
            index = str.indexOf(token, index + 1);
            if (index != -1) count++;
        }
        return count;
    }


    /**
     * 地址列表筛选
     */
    private List<String> filterAddrs(List<String> addrs, String value) {
        List<String> filterQSTYPE = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            for (String addr : addrs) {
                if (addr.contains(value)) {
                    filterQSTYPE.add(addr);
                    break;
                }
            }
        }
        if (filterQSTYPE.size() == 0) {
            filterQSTYPE = addrs;
        }
        return filterQSTYPE;
    }

    /**
     * The clear button is visible only while the account field has text.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(editable.length() > 0){
                clearView.setVisibility(View.VISIBLE);
            }else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * protocolIndex and questions are shared across the questionnaire reply handlers and passed on
     * to RiskCheckActivity.
     */
    private String protocolIndex;
    private List<ServerInfo> questions = new ArrayList<>();

    /**
     * Suppressed while the server picker is open. Any open tip dialog is replaced; OK opens the
     * server picker.
     */
    private void showDialog(String msg) {
        if (addrSelecting) return;
        try {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.cancel();
                tipDialog.dismiss();
                tipDialog = null;
            }
            tipDialog = new DialogUtils(context, "提示",
                    msg, null, true);

            tipDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
                    tipDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    tipDialog.dismiss();
                }
            });

            tipDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Labels are field 2 of each '|'-separated address, and the one equal to the current
     * connection address is marked and preselected. Picking one connects to that address alone.
     */
    private void showAddressDialog() {
        final List<String> addrs = app.spUtils.getList("addr_trade_qq");
        String addrString = app.mConnectAddress.qqAddress;

        if (addrs == null || addrs.size() < 1)
            return;
        int index = 0;
        List<String> arrays = new ArrayList<>();
        for (int i = 0; i < addrs.size(); i++) {
            String label = QuoteUtils.getField(addrs.get(i),2,'|');
            if (TextUtils.equals(addrs.get(i), addrString)) {
                label = label + " (当前连接服务器)";
                index = i;
            }
            arrays.add(label);
        }
        addrSelecting = true;
        //弹出选择框
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(arrays, index, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int position) {
                List<String> addrArray = new ArrayList<>();
                addrArray.add(addrs.get(position));
                Logger.debug("address==选择==>" + addrArray.get(0));
                connectTrade(addrArray);
                addrSelecting = false;
            }
        });
        dialog.show();
    }
    private DialogUtils tipDialog;

    /**
     * True while the server picker is open; connectTrade and a confirmed choice set it back to
     * false.
     */
    private boolean addrSelecting;
}
