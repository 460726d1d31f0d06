/*
 * Runs the option-trading login screen. It loads account-type and security-mode choices from the
 * trade config, builds the trade-server address list for the chosen broker, and checks the user's
 * input and a local four-digit captcha. It then connects through app.mTradeqqNet and sends the
 * login request. Network replies arrive as Messages in processMessage. There a connect success
 * leads to loginWithDevice, and a verified login passes through the optional hint, risk and
 * password-change dialogs before finishLogin closes the host activity. The steps share state
 * through the account, password, authCode, accountType and authType fields and through the app
 * object and its SpUtils preferences, and initData relies on the views that initViews looks up.
 */
package com.sellalia.ui.minsheng.login;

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
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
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
 * Besides being a fragment, it is the click listener for its own controls, and it passes the
 * inherited handler to mTradeqqNet so that every network reply reaches processMessage.
 */
public class MinShengQLLoginQQFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MinShengQLLoginQQFragment";

    private TextView brokerText;
    private ImageView brokerIcon;
    private EditText accountEdit, passwordEdit;
    private TextView accountTypeText;
    private Button loginButton, authCheckButton;
    private LinearLayout loginLayout;
    private TextView minuteText;
    private LoginSeekBarPopup progressPopup;
    /**
     * Fetched lazily in loadAccountConfig; showBroker replaces it after asking the app to reset
     * its configuration file.
     */
    private IniFile tradeCfg = null;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeIcon;

    /**
     * Passed to AccountStore, which keeps the saved-account list under keys made of QQ_Account
     * plus an index.
     */
    public SpUtils accountStore;
    public Gson gson = new Gson();

    /**
     * First character of the second comma-separated field of riskUrl when riskUrl is not a web
     * link; it is passed on to RiskCheckActivity.
     */
    private String riskProtocolIndex;

    private TextView clearView;
    /**
     * Captcha switch read in initViews from LoginAuthCode/authcode (default 0); only the value 1
     * shows the captcha row and turns on the local check.
     */
    private int authCodeMode = -1;

    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();//验证码图片生成
    /**
     * The four digits last drawn into authCodeIcon; checkCaptcha compares the typed code with this
     * value.
     */
    private String captchaText;

    /**
     * Addresses handed to connectTrade: either the single entry matching the saved
     * select_addr_trade_qq, or the whole stored list.
     */
    private List<String> addressList;

    /**
     * Filled by loadAccountConfig with keys 0..n-1 in config order, so get(i) lines up with
     * positions in the choice dialogs.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();
    /**
     * These hold type codes (an item's type field), not list positions; they go into the login
     * request and are saved under account_type_qq and auth_code_qq.
     */
    private int accountType, authType;

    /**
     * Captured when login is tapped or the connection comes up; later messages, the device-binding
     * retry and saveAccount reuse them.
     */
    private String account;
    private String password;
    private String authCode;

    /**
     * errorDialog keeps at most one connection-error dialog. addressDialogShowing blocks new error
     * dialogs while the server list is open; connectTrade clears it.
     */
    private DialogUtils errorDialog;
    private boolean addressDialogShowing;

    /**
     * Besides returning the layout, it opens AuthCodeActivity with request code 1 when the
     * SmsSwitch/switch setting is 1 and no phone number is saved; onActivityResult closes the host
     * activity if that screen returns result code 0.
     */
    @Override
    public int getLayoutId() {//首次进入登录之前检测手机号
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))){
               Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent,1);
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initViews() {
        // The title bar from the shared layout is hidden in this fragment.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);

        brokerText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);

        clearView = (TextView) rootView.findViewById(R.id.tv_clear);

        accountStore = SpUtils.getInstance(context);
        // app.COUNTQQ is the highest saved-account index so far; saveAccount scans 0..COUNTQQ, and
        // addAccountRecord raises it before each save.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

        authCheckButton = (Button) rootView.findViewById(R.id.bt_check);

        // The watcher shows the clear button only while the account box has text.
        accountEdit.addTextChangedListener(accountWatcher);

        initListener();
    }

    /**
     * checkBrokerSelection may call showBroker, which rebuilds addr_trade_qq and already runs
     * loadAccountConfig; loadAccountConfig runs again here, and addressList is taken last from
     * whatever is stored by then.
     */
    @Override
    public void initData() {
        checkBrokerSelection();
        loadAccountConfig();

        String cacheAccount = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(cacheAccount)) {
            accountEdit.setText(cacheAccount);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // A duration saved by the minutes popup takes priority over app.ProgressTimeQQ and is
        // copied into it; for example, a saved "30" is shown as 30 followed by the minute unit.
        String st = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(st)) {
            minuteText.setText(st + "分钟");
            app.ProgressTimeQQ = st;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // With the captcha row hidden, checkCaptcha skips the local check because authCodeMode is
        // not 1.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        List<String> allAddrs = app.spUtils.getList("addr_trade_qq");

        String preAddr = app.spUtils.getString("select_addr_trade_qq");

        // If the saved selection occurs in the list, only that one address is tried; otherwise
        // every stored address is passed on.
        addressList = filterAddresses(allAddrs, preAddr);
    }

    /**
     * Handles replies on the handler: 204 is a connect failure, 100 is a success step chosen by
     * arg1, and 106 and 102 carry errors. Failure paths draw a new captcha, except when a 102
     * message turns into the device-binding retry or the connect-failure dialog.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 204:
                dismissLoading();
                // With network available the failure is put on the server, and the dialog's OK
                // opens the server list; without network only a toast is shown.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                // 连接失败
                refreshCaptcha();
                break;
            case 100:
                // arg1 0 means the connection is up. The fields are read from the inputs again
                // because this runs after the permission step and the asynchronous connect.
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    authCode = authCodeEdit.getText().toString().trim();
                    loginWithDevice(account, password, accountType);
                } else if (msg.arg1 == 1) {//验证登录
                    dismissLoading();

                    app.qqAccountInfo.basicInfo.authType = authType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // When qqSdxEnable is true, a non-empty accountHint is shown first and its
                    // button leads on to showRiskDialog; otherwise login completes at once through
                    // finishLogin.
                    if (app.qqSdxEnable == true) {
                        final String qgtzrhint = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(qgtzrhint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", qgtzrhint);
                            args.putString("dialog_button", getString(R.string.ql_ok));

                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);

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
                    } else {
                        finishLogin();
                    }
                } else if (msg.arg1 == 25) {//修改认证口令
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    getActivity().finish();
                }
                break;
            // arg1 1 is treated as a connection problem and gets the dialog with server selection;
            // other arg1 values show msg.obj as a toast when it is a String.
            case 106:
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    final String errorMsg = (String) msg.obj;
                    // When the login/qsdm setting is 34 and the message reports a device binding,
                    // the login is sent again with authType 1 instead of showing an error; the
                    // loading view stays up and no new captcha is drawn.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.debug("您的账户已做过机器绑定");
                        authType = 1;
                        loginWithDevice(account, password, accountType);
                        break;
                    }
                    dismissLoading();
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    } else {
                        // The message is skipped while a connection-error dialog is showing, so
                        // two dialogs don't stack.
                        if (errorDialog == null || !errorDialog.isShowing()) {
                            showMessage((String) msg.obj);
                        }
                    }
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * Shows sdxContent with the button layout taken from dialogButton, then acts on the pressed
     * item's value according to riskType. Values 1 and 2 generally complete the login, 0 leaves
     * the user on this screen, and 3 and 4 open riskUrl. When sdxContent is empty, login completes
     * at once.
     */
    private void showRiskDialog() {
        final String qgtzrTip = app.qqAccountInfo.basicInfo.sdxContent;
        if(!TextUtils.isEmpty(qgtzrTip)){

            Bundle args = new Bundle();
            args.putString("dialog_content", qgtzrTip);
            args.putString("dialog_button", app.qqAccountInfo.basicInfo.dialogButton);

            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);

            final String riskType = app.qqAccountInfo.basicInfo.riskType;
            
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {

                    dialog.dismiss();
                    // riskType empty or "0": any value other than "0" completes the login,
                    // including 3 and 4, since the later riskType checks don't match.
                    if(TextUtils.isEmpty(riskType)||"0".equals(riskType)){
                        if("0".equals(item.value)){
                            return;
                        }else{
                            
                            finishLogin();
                        }
                    }

                    // riskType "1": values 1 and 2 complete the login, while 3 and 4 only open
                    // riskUrl and leave the user on this screen.
                    if("1".equals(riskType)){
                        if("1".equals(item.value)||"2".equals(item.value)){
                            
                            finishLogin();
                        }

                        if("0".equals(item.value)){
                            return;
                        }

                        if("3".equals(item.value)||"4".equals(item.value)){

                                String infoUrl = app.qqAccountInfo.basicInfo.riskUrl;
                                if(!TextUtils.isEmpty(infoUrl)){

                                    // A URL beginning with http also covers https, and it is
                                    // opened by ACTION_VIEW in whatever app handles web links.
                                    if (infoUrl.toLowerCase().startsWith("http")||infoUrl.toLowerCase().startsWith("https")) {
                                        Intent client = new Intent();
                                        client.setAction("android.intent.action.VIEW");
                                        client.setData(Uri.parse(infoUrl));
                                        startActivity(client);
                                    } else {
                                        // Otherwise riskUrl is treated as comma-separated text,
                                        // and the first character of its second field becomes the
                                        // protocol index; for example, "a,3x" gives "3".
                                        riskProtocolIndex  = infoUrl.split(",")[1].substring(0,1);
                                        Log.d(TAG,"mutualInfoClick: "+riskProtocolIndex);

                                        try {
                                            Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                            Bundle args = new Bundle();
                                            args.putString("protical_index",riskProtocolIndex);
                                            args.putInt("from_where",1);
                                            intent.putExtras(args);
                                            getActivity().startActivity(intent);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }

                            
                        }
                    }

                    // When isOpen is "1", the pressed value is reported to the server through
                    // sendRiskResult before anything else happens.
                    String yjhTie = app.qqAccountInfo.basicInfo.isOpen;
                    // riskType "2": value 0 only reports (when isOpen is "1") and stays here;
                    // values 1 and 2 complete the login, after reporting when isOpen is "1"; 3 and
                    // 4 open riskUrl as for riskType "1".
                    if("2".equals(riskType)){
                        if("0".equals(item.value)){
                            if("1".equals(yjhTie)){
                                sendRiskResult(item.value);
                            }
                        }

                        if("1".equals(item.value)||"2".equals(item.value)){
                            if("1".equals(yjhTie)){
                                sendRiskResult(item.value);
                                
                                finishLogin();
                            }else{
                                
                                finishLogin();
                            }
                        }
                        if("3".equals(item.value)||"4".equals(item.value)){

                            String infoUrl = app.qqAccountInfo.basicInfo.riskUrl;
                            if(!TextUtils.isEmpty(infoUrl)){

                                if (infoUrl.toLowerCase().startsWith("http")||infoUrl.toLowerCase().startsWith("https")) {
                                    Intent client = new Intent();
                                    client.setAction("android.intent.action.VIEW");
                                    client.setData(Uri.parse(infoUrl));
                                    startActivity(client);
                                } else {
                                    riskProtocolIndex  = infoUrl.split(",")[1].substring(0,1);
                                    Log.d(TAG,"mutualInfoClick: "+riskProtocolIndex);

                                    try {
                                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                        Bundle args = new Bundle();
                                        args.putString("protical_index",riskProtocolIndex);
                                        args.putInt("from_where",1);
                                        intent.putExtras(args);
                                        getActivity().startActivity(intent);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }


                        }
                    }


                }
            });
            dialog.show(getFragmentManager(), "riskInfo");

        }else{
            
            finishLogin();
        }
    }

    /**
     * Completion step for the hint and risk flows. If needModifyPwd is "1", the change dialog
     * takes over and completion waits for the arg1 25 reply; otherwise it marks the trade login,
     * saves the account, records the time and closes the host activity.
     */
    private void finishLogin(){
        String showPwd = app.qqAccountInfo.basicInfo.needModifyPwd;
        if("1".equals(showPwd)){

            showModifyPwdDialog();
        }else{
            app.isTradeLogin = true;
            
            onLoginSuccess();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * The dialog's choice callback serves as the confirm action; modfiyPwd reads the typed values
     * straight from the inflated layout.
     */
    private void showModifyPwdDialog(){

        final View layout = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(layout, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                modfiyPwd(layout);
            }
        });

        dialog.show();
    }
    /**
     * Checks the old, new and confirm fields in that order and stops at the first failure with a
     * toast. authCode takes the new value before the request goes out, so the arg1 25 reply
     * handler can store it.
     */
    public void modfiyPwd(View root) {

        EditText oldPwdET = (EditText) root.findViewById(R.id.et_pwd);
        EditText newPwdET = (EditText) root.findViewById(R.id.et_newPwd);
        EditText conPwdET = (EditText) root.findViewById(R.id.et_confirmPwd);

        String oldPwd = oldPwdET.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }

        String newPwd = newPwdET.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String conPwd = conPwdET.getText().toString().trim();
        if (TextUtils.isEmpty(conPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, conPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCode = newPwd;
        sendLoginRequest(oldPwd, newPwd, 4);
    }

    /**
     * Reports the risk choice by reusing AccountRequest fields: accountId in code, tradePassword
     * in name and the pressed value in market. The handler is set again so the reply reaches
     * processMessage.
     */
    private void sendRiskResult(String flag){
        app.mTradeqqNet.setHandler(handler);

        AccountRequest cs = new AccountRequest();
        cs.code = app.qqAccountInfo.basicInfo.accountId;
        cs.name = app.qqAccountInfo.basicInfo.tradePassword;
        cs.market = flag;
        app.mTradeqqNet.sendConfirmation(cs);
    }

    /**
     * The request carries the logged-in account's id and password, plus the given name/value pair
     * and kind; modfiyPwd uses kind 4.
     */
    private void sendLoginRequest(String loginName, String password, int kind) {
        app.mTradeqqNet.setHandler(handler);

        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = loginName;
        item.value = password;
        item.kind = kind;
        app.mTradeqqNet.changePassword(item);
    }

    /**
     * Reads the 账号类型 and 安全方式 entries from the login section; each is a list of |-separated
     * entries with comma-separated fields. For account types, field positions 1, 2 and 3 give
     * label, type and mode; for security modes, positions 2 and 3 are swapped, so position 3 gives
     * the type.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountValue = tradeCfg.getString("login", "账号类型", "");
        String authMode = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accountValue);
        Logger.debug(TAG, "安全方式:" + authMode);

        // split always returns at least one element, even for an empty string, so accountTypes
        // gets at least one item and get(0) below is never null.
        String[] accountValueArr = accountValue.split("\\|");
        accountTypes.clear();
        if (accountValueArr.length > 0) {
            for (int i = 0; i < accountValueArr.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(accountValueArr[i], 1, ',');
                item.type = QuoteUtils.getIntField(accountValueArr[i], 2, ',');
                item.mode = QuoteUtils.getIntField(accountValueArr[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A type chosen earlier in showAccountTypeDialog wins over the first configured type and
        // is used as it stands.
        final int cachedAccountType = app.spUtils.getInt("account_type_qq", -1);

        int defaultType;

        if (cachedAccountType == -1) {
            defaultType = accountTypes.get(0).type;
        } else {
            defaultType = cachedAccountType;
        }

        //账号类型设置
        if(defaultType == 7){
            accountTypeText.setText("账户类型(客户号)");
        }else{
            accountTypeText.setText("账户类型(资金账号)");
        }

        accountType = defaultType;

        String[] authMoudeArr = authMode.split("\\|");
        authTypes.clear();
        if (accountValueArr.length > 0) {
            for (int i = 0; i < authMoudeArr.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(authMoudeArr[i], 1, ',');
                item.type = QuoteUtils.getIntField(authMoudeArr[i], 3, ',');
                item.mode = QuoteUtils.getIntField(authMoudeArr[i], 2, ',');
                authTypes.put(i, item);
            }
        }
        // Runs after authTypes is rebuilt, because it reads that list to set up the code field.
        updateAuthCodeView();
    }

    /**
     * Takes the saved auth type, or the first configured one, and sets up the code field for it.
     * Type 0 is the local numeric captcha with its image shown; any other type is a hidden numeric
     * code with the image hidden. authType is assigned last.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int cacheAuthType = app.spUtils.getInt("auth_code_qq", -1);

            int defaultType;

            if (cacheAuthType == -1) {
                defaultType = authTypes.get(0).type;
            } else {
                defaultType = cacheAuthType;
            }


            // With a single mode the field follows that mode's own type rather than the saved one,
            // though authType still takes defaultType below. For type 0 the mode button is hidden;
            // otherwise it shows the mode's label.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCheckButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    authCheckButton.setText(authTypes.get(0).label);

                }
            } else {

                // The button shows the label of the first item whose type equals defaultType; if
                // none matches, it keeps its earlier text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).type == defaultType) {
                        authCheckButton.setText(authTypes.get(i).label);
                        break;
                    }
                }

                if (defaultType == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authType = defaultType;
        }
    }

    //刷新验证码
    private void refreshCaptcha() {
        // Draws four new random digits into the image. When QlMobileApp reports debug and authType
        // is 0, the field is prefilled with them; outside debug the field is always cleared.
        captchaText = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaText));
        captchaGenerator.createCaptcha(captchaText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0)
                authCodeEdit.setText(captchaText);
        } else {
            authCodeEdit.setText("");
        }
    }

    //判断验证码是否正确
    private boolean checkCaptcha() {
        // Only auth type 0 together with authCodeMode 1 is checked here; every other combination
        // passes without looking at the field.
        if (authType != 0) {
            return true;
        }
        String code = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (code.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        } else if (!captchaText.equals(code)) {
            showMessage("验证码不正确!");
            // 验证码错误
            refreshCaptcha();
            return false;
        }
        return true;
    }

    /**
     * iv_accType also gets this listener again in checkBrokerSelection; setting it twice only
     * replaces the same listener.
     */
    protected void initListener() {
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }
    /**
     * Stores the current local time as yyyy-MM-dd HH:mm:ss under login_time_qq once a login
     * completes.
     */
    private void saveLoginTime(){

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date = new Date();

        String loginTime = simpleDateFormat.format(date);
        Logger.debug("当前时间：" + loginTime);
        app.spUtils.putString("login_time_qq",""+loginTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Login needs a non-empty account and password and a passing checkCaptcha. The
            // connection starts here when READ_PHONE_STATE is already granted; otherwise
            // onRequestPermissionsResult starts it with request code 122.
            case R.id.btn_login_trade://登录
                account = accountEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast("输入密码不能为空！");
                    return;
                }
                if (!checkCaptcha()) {
                    // 验证码密码不正确
                    return;
                }
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    // 获得读取手机文件的权限
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(addressList);
                }
                break;
            // The popup's confirmed value is shown, saved under ProgressTimeQQ_progress and put on
            // app.ProgressTimeQQ, the same keys initData reads back.
            case R.id.layout_loginqq_on:
                progressPopup = new LoginSeekBarPopup(getActivity(), 0);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);    //设置加载动画
                //这里是位置显示方式,在屏幕的底部
                if (!progressPopup.isShowing()) {
                    progressPopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String str) {
                            minuteText.setText(str + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", str);
                            app.ProgressTimeQQ = str;
                        }
                    });
                } else {
                    progressPopup.dismiss();
                }
                break;
            // The saved-account screen returns result code 577 with the chosen account, which
            // onActivityResult puts into the account box.
            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
                // With one or no configured account type there is nothing to choose, so the tap is
                // ignored; bt_check follows the same rule for security modes.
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
                accountEdit.setText("");
                break;
        }
    }

    /**
     * Preselects the position whose type equals accountType (the last match, or 0 if none). A
     * choice saves that type under account_type_qq, makes it current and updates the label with
     * the type-7 rule.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        int currentType = 0;

        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                currentType = i;
            }
            labels[i] = items.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());

        dialog.setItems(labels, currentType, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                app.spUtils.putInt("account_type_qq", items.get(position).type);

                accountType = items.get(position).type;

                if(items.get(position).type == 7){
                    accountTypeText.setText("账户类型(客户号)");
                }else{
                    accountTypeText.setText("账户类型(资金账号)");
                }

            }
        });

        dialog.show();
    }

    /**
     * Works like showAccountTypeDialog for security modes. A choice also reconfigures the code
     * field the way updateAuthCodeView does, and for type 0 it draws a fresh captcha.
     */
    private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
        int currentType = 0;

        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == authType) {
                currentType = i;
            }
            labels[i] = items.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());

        dialog.setItems(labels, currentType, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).type);

                authType = items.get(position).type;
                if (items.get(position).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(result);
            }
        });

        dialog.show();
    }

    /**
     * 申请IMEI权限回调
     *
     * @param requestCode  requestCode
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 122 comes from the login tap. The login goes on either way: with the device's
        // IMEI and IMSI when granted, or with fixed marker strings when refused.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 获得读取手机文件的权限
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTrade(addressList);
                } else {
                    // 没有权限的处理 任务其继续执行
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
                break;
        }
    }

    /**
     * Rebuilds the trade connection for the given addresses. If the link is not yet connected it
     * calls connect, and processMessage handles the reply; if it is already connected it calls
     * loginTrade directly. When no connection object results, it stops with a toast.
     */
    private void connectTrade(List<String> addresses) {
        // Cleared so that a failure on this new attempt can show the error dialog again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addresses);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        // 处理连接
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * The request is sent only from the callback: with the resolved device id on success, or with
     * DeviceUtils.getDeviceId() on failure.
     */
    public void loginWithDevice(final String loginName, final String password, final int kind) {
        // 发送登录请求
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginInfo(loginName, password, kind, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginInfo(loginName, password, kind, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills a LoginRequest from the arguments, the saved phone number, the device identifiers and
     * app fields, and sends it. A JSON copy of the request is kept on app.qqLoginInfo.
     */
    private void sendLoginInfo(String loginName, String password, int kind, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        // 登录验证
        LoginRequest item = new LoginRequest();
        item.accountType = kind;
        item.clientType = 6;
        item.flag = 0;
        item.account = loginName;
        item.password = password;
        item.phone = app.spUtils.getString("phone");
        item.deviceId = deviceId;
        item.macAddress = DeviceUtils.getMacAddress(context);
        item.imei = app.IMEI;
        item.imsi = app.IMSI;
        item.version = "V5.2.0.217(20191223-1)";
        item.fundAccount = app.yybCode;
        //设备信息
        item.deviceModel = android.os.Build.MODEL+","+android.os.Build.VERSION.RELEASE;
        
        // Only auth type 4 sends the typed code; every other type, including the local captcha
        // type 0, sends an empty code.
        if (authType == 4) {
            item.authType = authType;
            item.authCode = authCodeEdit.getText().toString().trim();
        } else {
            item.authType = authType;
            item.authCode = "";
        }
        item.fileVersion = app.fileVersion;

        app.mTradeqqNet.sendAccountRequest(item);

        Gson gson = new Gson();
        app.qqLoginInfo = gson.toJson(item);

    }

    /**
     * Saves the account name for the next start, adds it to the saved-account list and posts
     * IntPair(1, 3) on EventBus. The heartbeat is started on a new thread only if the connection
     * object still exists.
     */
    private void onLoginSuccess() {
        app.spUtils.putString("account_qq", account);

        saveAccount();

        EventBus.getDefault().post(new IntPair(1, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(app!=null){
                    if(app.mTradeqqNet !=null){
                        app.mTradeqqNet.startHeartbeat();
                        android.util.Log.d(TAG,"run: 开始发送心跳");
                    }
                }
            }
        }).start();
    }

    //保存账号(不保存密码)
    private void saveAccount() {
        // Removes the first saved entry among QQ_Account0..QQ_AccountCOUNTQQ whose name matches,
        // so logging in again moves the account to a new, higher index instead of duplicating it.
        // For example, with COUNTQQ 2 and a match at index 1, QQ_Account1 is removed and the
        // record is saved as QQ_Account3.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, accountStore, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, accountStore, "QQ_Account" + i).name, account)) {
                AccountStore.remove(accountStore, "QQ_Account" + i);
                break;
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * The record holds only the account name, with an empty code, and one GroupItem per
     * shareholder name from qqAccountInfo; COUNTQQ is raised first, so the new key is the next
     * index.
     */
    private void addAccountRecord() {
        app.COUNTQQ = app.COUNTQQ + 1;
        GroupInfo info = new GroupInfo();

        String name = account;
        String pwd = "";
        info.name = name;
        info.code = pwd;
        for (AccountInfo.Shareholder holder : app.qqAccountInfo.shareholders) {
            GroupItem item = new GroupItem();
            item.name = holder.name;
            info.items.add(item);
        }

        AccountStore.save(info, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Request 1 is the phone check started in getLayoutId, and result 0 from it closes the host
     * activity. Result 577 carries the chosen account in account_qq_zjzh and may come from the
     * saved-account screen opened with request 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == 1 && resultCode == 0) {//结束界面
            getActivity().finish();
        } else if (resultCode == 577) {//选择保存的账户
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

    }

    /**
     * Keeps the clear button in step with the account box: visible for any text, hidden when it is
     * empty.
     */
    TextWatcher accountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens broker selection on taps of rl_account; checkBrokerSelection attaches it.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Does anything only when the login/qsdm setting is 0. It restores a saved broker through
     * showBroker or asks the user to pick one. The broker row stays clickable unless a broker is
     * set and app.isGpLogin is true.
     */
    public void checkBrokerSelection() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }
        // 取券商
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");

            showBroker(app.mBrokersInfo);
        } else {
            brokerText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * A broker picked elsewhere arrives as a WrapperBean on the main thread. showBroker applies
     * it, and it is saved so that checkBrokerSelection restores it on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean info = wrapperBean.getInfo();
        if (info == null) {
            return;
        }
        showBroker(info);

        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * One parsed config entry: label is shown in the dialogs, and type is the code compared with
     * accountType and authType and sent in the login request.
     */
    private class AccountTypeItem {
        public String label = "";
        public int type;
        public int mode;
    }

    /**
     * Shows the broker name and icon (mipmap appicon_ plus the broker code, falling back to
     * login_icon). It then gathers trade addresses for this broker from both the stored addr_list
     * and the bundled brokers.cfg, stores them as addr_trade_qq, filters addressList again and
     * reloads the trade config.
     */
    private void showBroker(PairBean info) {
        brokerText.setText(info.name);

        app.mBrokersInfo = info;

        String imageId = "appicon_" + info.code;

        int drawableId = this.getResources().getIdentifier(imageId, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + drawableId);
        if (drawableId == 0) {
            drawableId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(drawableId);

        Set<String> serverAddrs = new HashSet<String>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Entries are looked up as addr1, addr2 and so on, as many as there are | characters,
            // and the scan stops at the first missing key; for example, "addr1=a|x,addr2=b|y" has
            // two | characters, so addr1 and addr2 are read.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String serverAddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');

                if (TextUtils.isEmpty(serverAddr)) {
                    break;
                }

                // An entry is kept when it contains the broker name and not the 股票 marker; only
                // the part before its first | is kept, and the set removes entries that appear in
                // both sources.
                if (serverAddr.contains(info.name) && !serverAddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serverAddr);
                    serverAddrs.add(serverAddr.split("\\|")[0]);
                }
            }
        }
        IniFile iniFile = new IniFile();
        String tmpFilePath = iniFile.readText(context, "brokers.cfg");
        iniFile.parse(tmpFilePath);
        String addrList = iniFile.getString("addr_list", "add", "");

        Logger.debug(TAG, "addrList=" + addrList);

        int count = countOccurrences(addrList, "|");

        for (int i = 1; i <= count; i++) {
            String serverAddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(serverAddr)) {
                break;
            }
            if (serverAddr.contains(info.name) && !serverAddr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + serverAddr);
                serverAddrs.add(serverAddr.split("\\|")[0]);
            }
        }

        // Taken from a HashSet, so the list order does not follow the order of either source.
        List<String> list = new ArrayList<>();
        list.addAll(serverAddrs);

        for (String add : list) {
            Logger.debug(TAG, "Final addr--->" + add);
        }

        app.spUtils.putList(list, "addr_trade_qq");
        addressList = filterAddresses(list, app.spUtils.getString("select_addr_trade_qq"));
        // The configuration is reset and fetched again before loadAccountConfig rereads the
        // account types and security modes.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Counts matches, restarting one character past each hit, so overlapping matches are counted
     * too. -2 is only a start marker, turned into -1 so the first search begins at 0. For example,
     * "a|b|c" with "|" gives 2, and "aaa" with "aa" also gives 2.
     */
    private int countOccurrences(String source, String key) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }

            index++;
            index = source.indexOf(key, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Suppressed while the server list is open. Otherwise it replaces a visible error dialog with
     * a new one whose OK opens showServerSelect; an exception while showing is only logged.
     */
    private void showErrorDialog(String info) {

        if (addressDialogShowing) {
            return;
        }
        try {
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.cancel();
                    errorDialog.dismiss();
                    errorDialog = null;
                }
            }
            errorDialog = new DialogUtils(context, "提示", info, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerSelect();
                    errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            Logger.debug(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the stored addresses by their second |-separated field, marking and preselecting the
     * one equal to the current connection. The confirmed address alone is passed to connectTrade.
     * With no stored addresses nothing is shown.
     */
    private void showServerSelect() {
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String current = app.mConnectAddress.qqAddress;
        // 重新登陆
        if (addresses != null && addresses.size() >= 1) {
            final List<String> items = new ArrayList<String>();
            int index = 0;
            int checkedIndex = 0;
            for (String address : addresses) {
                String str = QuoteUtils.getField(address, 2, '|');
                if (TextUtils.equals(address, current)) {
                    str = str + " (当前连接服务器)";
                    checkedIndex = index;
                }
                items.add(str);
                ++index;
            }
            // Set before showing, so connection errors arriving during the choice don't open the
            // error dialog.
            addressDialogShowing = true;

            SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setTitle("选择交易服务器");

            dialog.setItems(items, checkedIndex, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String result, int position) {
                    List<String> list = new ArrayList<String>();
                    list.add(addresses.get(position));
                    Logger.debug("address==选择==>" + list.get(0));
                    connectTrade(list);
                    addressDialogShowing = false;
                }
            });

            dialog.show();
        }
    }

    /**
     * Returns a one-element list with the first address containing matchAddress, or the input list
     * itself when matchAddress is empty or nothing matches; for example, ["x1|A", "x2|B"] with
     * "x2" gives ["x2|B"].
     */
    private List<String> filterAddresses(List<String> addresses, String matchAddress) {
        List<String> result = new ArrayList<String>();
        if (!TextUtils.isEmpty(matchAddress)) {
            for (String address : addresses) {
                if (address.contains(matchAddress)) {
                    result.add(address);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addresses;
        } else {
            return result;
        }
    }
}
