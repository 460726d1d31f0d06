/*
 * Drives the stock-trading login screen from first display to a finished session. Setup reads the
 * trade config for account and verification types, restores the saved account, broker, branch and
 * server addresses, and draws a local captcha when enabled. The login button checks the inputs and
 * asks for phone-state permission, then connectTradeServer opens qlApp.mTradegpNet with this
 * fragment's handler. processMessage moves the flow on: a 100 message with arg1 0 sends the login
 * request, arg1 1 runs the hint, risk and password-expiry dialogs before finishLogin, and the
 * failure codes show errors and can lead to picking another server. The account, password,
 * accountType and authCodeType fields carry state between these asynchronous steps.
 */
package com.sellalia.ui.minsheng.login;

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
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MinShengQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MinShengQLLoginGpFragment";
    private TextView titleText, backText, accountTypeText, yybText;
    private TextView clearButton, progressMinuteText, brokerNameText;
    private EditText userEdit, pwdEdit, authCodeEdit;
    private Button loginButton, checkButton;
    private ImageView userIcon, yybArrowIcon, authCodeIcon, brokerIcon;
    private RelativeLayout authCodeLayout, yybCodeLayout;
    private LinearLayout progressLayout;
    private Spinner yybSpinner;//营业部Spinner
    /**
     * Preference store assigned in initViews; AccountStore reads and writes the login history
     * records ("GP_Account" + n) through it.
     */
    public SpUtils accountStore;
    public Gson gson = new Gson();
    /**
     * Four-digit code last drawn by refreshAuthCode; checkAuthCode compares the typed code with
     * it, so every redraw makes the previous code invalid.
     */
    private String currentAuthCode;   // 当前验证码
    private QlMobileApp qlApp;
    /**
     * Type codes chosen from the config lists. authCodeType 0 means the locally drawn captcha is
     * checked on the device, 4 means the typed code is sent with the login request, and 1 is
     * forced when the server reports a machine binding.
     */
    private int accountType, authCodeType;
    /**
     * Captured when login is clicked or when the connect message arrives, and read again by the
     * later asynchronous steps (finishLogin, the in-memory account record, the password change).
     */
    private String account, password, authCodeInput;
    /**
     * Server addresses handed to connectTradeServer, already narrowed by filterAddresses to the
     * saved choice when one matches.
     */
    private List<String> addrList;
    /**
     * First character of the second comma field of riskUrl, passed to RiskCheckActivity as
     * "protical_index".
     */
    private String protocolIndex;

    /**
     * Fetched lazily from qlApp and replaced in updateBrokerInfo after the config file is reset
     * for a new broker.
     */
    private IniFile tradeCfg = null;
    /**
     * Keys run 0..n-1 in the order the items appear in the config string, so get(i) in loops
     * returns the i-th configured option.
     */
    private SparseArray<ConfigItem> accountTypes = new SparseArray<>();
    private SparseArray<ConfigItem> authCodeTypes = new SparseArray<>();
    /**
     * Created anew on every click of the duration row.
     */
    LoginSeekBarPopup progressPopup;

    /**
     * Runs before initViews, so qlApp and iniConfig are set here for the later setup methods. When
     * SMS verification is switched on and no phone number is saved, AuthCodeActivity is started
     * first with request code 1; onActivityResult finishes the host activity if that screen is
     * cancelled.
     */
    @Override
    public int getLayoutId() {
        //初始化的时候，获取M.ini
        qlApp = app;
        iniConfig = app.getMIniFile();
        int smsSwitch = iniConfig.getInt("SmsSwitch", "switch", 0);//M.ini 短信验证开关
        //开启短信验证且没有保存手机号时，先进行短信验证
        if (smsSwitch == 1 && TextUtils.isEmpty(qlApp.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            // Connection failure. The network check picks the message: a plain toast when offline,
            // otherwise the error dialog that offers another server. The captcha is redrawn so the
            // old code cannot be reused.
            case 205:
                dismissLoading();
                if (!DeviceUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 107:
                // Clears the login flag. arg1 1 means a connection error and opens the server
                // dialog; otherwise any String in obj is shown as a toast.
                app.isGpLogin = false;
                dismissLoading();
                //连接失败的时候,1为连接错误信息
                if (msg.arg1 == 1) {
                    //连接交易服务器失败,显示对话框
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 102:
                if ((msg.obj instanceof String)) {
                    String retStr = (String) msg.obj;
                    // With qsdm 34 in M.ini, a machine-binding reply is retried at once with
                    // authCodeType 1 and the same credentials. Loading stays up, and the early
                    // return skips the captcha redraw because the attempt is still in progress.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && retStr.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        loginWithDeviceInfo(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A reply containing the connection-failure text gets the dialog instead of a
                    // plain message, so the user can choose another server.
                    if (retStr.contains("连接交易服务器失败")) {//连接交易服务器失败
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    //没有对话框显示时才提示
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                // Re-reads all three inputs before sending. authCodeInput is only captured here,
                // and the connect message can also arrive after a reconnect started from the
                // server dialog rather than from onClick.
                if (msg.arg1 == 0) {
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authCodeInput = authCodeEdit.getText().toString().trim();
                    loginWithDeviceInfo(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Login accepted. The credentials and chosen types are kept in memory on
                    // gpAccountInfo for later trade requests.
                    dismissLoading();
                    //讲帐户记录保存到内存中
                    qlApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    qlApp.gpAccountInfo.basicInfo.accountType = accountType;
                    qlApp.gpAccountInfo.basicInfo.tradePassword = password;
                    qlApp.gpAccountInfo.basicInfo.authCode = authCodeInput;

                    //保存用户的账号(不保存密码)
                    qlApp.spUtils.putString("ACCOUNT" + account, "");
                    //风险提示,判断是否需要风险测评,
                    if (app.gpSdxEnable) {//安全提示提示
                        String content = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(content)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", content);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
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
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    qlApp.gpAccountInfo.basicInfo.authCode = authCodeInput;
                    qlApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
        }
    }


    /**
     * 股票的风险提示信息
     */
    private void showRiskInfoDialog() {
        // Empty riskInfo goes straight to proceedLogin. Otherwise riskButtons from the server
        // defines the dialog buttons, and the pressed button's value together with riskType
        // decides what happens next.
        String content = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskType = app.gpAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {

                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // riskType empty or "0": value "0" stops the login and any other value
                    // continues it. The later riskType checks then match nothing, so no second
                    // action follows.
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else {// 继续登录
                            proceedLogin();
                        }
                    }
                    // riskType "1": "0" cancels, "1" or "2" continues, and "3" or "4" opens
                    // riskUrl without continuing the login.
                    if ("1".equals(riskType)) {
                        if ("0".equals(item.value)) {//取消
                            return;//禁止登录
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            proceedLogin();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                // Any URL starting with "http" (which also covers "https") is
                                // opened by a VIEW intent; the login is not continued from here.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {// 相互了解内容
                                    // A non-web riskUrl is read as comma-separated text and the
                                    // first character of its second field becomes the index. For
                                    // example "x,3ab" gives "3". Request code 102 makes
                                    // onActivityResult continue the login on RESULT_OK.
                                    String reStr = url;
                                    protocolIndex = reStr.split(",")[1];
                                    protocolIndex = protocolIndex.substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                        Bundle bundles = new Bundle();
                                        bundles.putString("protical_index", protocolIndex);
                                        bundles.putInt("from_where", 2);
                                        intent.putExtras(bundles);
                                        startActivityForResult(intent, 102);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Ends the click handling after a URL choice so the riskType "2"
                            // branch below is never reached.
                            return;
                        }
                    }

                    String autoRisk = app.gpAccountInfo.basicInfo.autoRisk; // 自助风测，为1时上送风险测评结果
                    // riskType "2": the same buttons as "1", except the choice is also reported
                    // via sendRiskResult when autoRisk is "1". On "0" the choice is reported but
                    // the login does not continue.
                    if ("2".equals(riskType)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(autoRisk)) {// 需要自助风测
                                sendRiskResult(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(autoRisk)) {// 需要自助风测
                                // 发风险测评
                                sendRiskResult(item.value);
                                // 继续登录
                                proceedLogin();
                            } else {// 继续登录
                                proceedLogin();
                            }

                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            // Same URL handling as the riskType "1" branch: web links go to a
                            // browser, any other text starts RiskCheckActivity with request code
                            // 102.
                            String url = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    String reStr = url;
                                    protocolIndex = reStr.split(",")[1];
                                    protocolIndex = protocolIndex.substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    try {
                                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                        Bundle bundles = new Bundle();
                                        bundles.putString("protical_index", protocolIndex);
                                        bundles.putInt("from_where", 2);
                                        intent.putExtras(bundles);
                                        startActivityForResult(intent, 102);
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
        } else {
            proceedLogin();
        }
    }

    /**
     * login的时候判断是否密码过期，如果过期弹框修改密码
     */
    private void proceedLogin() {
        //判断是否密码过期
        if ("1".equals(qlApp.gpAccountInfo.basicInfo.pwdExpired)) {
            // An expired password ("1") blocks completion. The login finishes only after the
            // change reply arrives as message 100 with arg1 25.
            showModifyPwdDialog();
        } else {//继续登录
            // Sets the flag here as well as inside finishLogin, so it is already true before
            // finishLogin runs.
            qlApp.isGpLogin = true;
            finishLogin();
        }
    }

    private void showModifyPwdDialog() {
        // The inflated view is captured by the listener so modfiyPwd can read the three fields
        // when the dialog is confirmed.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int type) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks the inputs in order (old, new, confirm, then new equal to confirm) and stops at the
     * first failure with a toast. For example old "123", new "456", confirm "465" stops at the
     * mismatch and sends nothing. authCodeInput is set to the new code before the request so the
     * arg1 25 reply can store it.
     */
    public void modfiyPwd(View view) {
        EditText pwdEdit = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = (EditText) view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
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
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCodeInput = newPwd;//发修改口令请求
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * 发送股票的风险测评结果
     */
    private void sendRiskResult(String result) {
        // Resets the handler so the confirmation reply reaches this fragment. The AccountRequest
        // fields carry the account id in code, the trade password in name and the pressed button
        // value in market.
        app.mTradegpNet.setHandler(handler);
        AccountRequest field = new AccountRequest();
        field.code = app.gpAccountInfo.basicInfo.accountId;
        field.name = app.gpAccountInfo.basicInfo.tradePassword;
        field.market = result;
        app.mTradegpNet.sendConfirmation(field);
    }

    /**
     * 股票的修改口令
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int pwdKind) {
        // ParamItem carries the account and current trade password, the old code in name, the new
        // code in value, and the kind passed in (4 from modfiyPwd).
        qlApp.mTradegpNet.setHandler(handler);
        ParamItem field = new ParamItem();
        field.fundAccount = qlApp.gpAccountInfo.basicInfo.accountId;
        field.password = qlApp.gpAccountInfo.basicInfo.tradePassword;
        field.name = oldPwd;
        field.value = newPwd;
        field.kind = pwdKind;
        qlApp.mTradegpNet.changePassword(field);
    }

    @Override
    public void initViews() {
        // Hides the layout's own title bar.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // authCodeMode 1 enables the captcha row; initData and checkAuthCode both read it.
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);//登录是否需要验证码
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        //券商名字,图标
        brokerNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        userEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);

        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        //登录时长设置
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        //登录时长
        progressMinuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        //营业部Spinner
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        //提示营业部
        yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrowIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);//是否选择营业部
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        //清除账号输入
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        // Restores the history counter that saveAccountRecord uses as the highest "GP_Account"
        // index.
        qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);//验证方式切换
        //userEdit为输入的时候, 布局就出现清除xx
        userEdit.addTextChangedListener(clearVisibilityWatcher);
        initListeners();
    }

    protected void initListeners() {
        backText.setOnClickListener(this);//左上退出
        loginButton.setOnClickListener(this);//登录
        progressLayout.setOnClickListener(this);//Progress settimg
        yybCodeLayout.setOnClickListener(this);//营业部点击
        yybArrowIcon.setOnClickListener(this);//营业部
        userIcon.setOnClickListener(this);//账号右边的下拉图标
        userIcon.setOnClickListener(this);//账号右边的下拉图标
        authCodeIcon.setOnClickListener(this);//验证码
        // The account-type arrow opens the type chooser; initBrokerInfo may register the same
        // listener again.
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // initBrokerInfo can call updateBrokerInfo, which already reloads the config and sets
        // addrList. loadAccountConfig and the address filter below then run again with the current
        // state.
        initBrokerInfo();
        //更新可账户类型列表
        loadAccountConfig();
        titleText.setText(R.string.ql_gp_trade_login);
        // A local variable that shadows the account field, so the field stays unset until login is
        // clicked.
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            userEdit.setText(account);//上一次账号
            // Puts the cursor after the restored text.
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
        //控制验证码图标 了是否显示
        if (authCodeMode == 1) {
            // The captcha is drawn only when the row is enabled; otherwise no code exists and
            // checkAuthCode passes.
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }


        String ProgressTimeGP = qlApp.spUtils.getString("ProgressTimeGP_progress");
        // A saved duration overrides the default held in qlApp.ProgressTimeGP; otherwise the label
        // shows that default.
        if (!TextUtils.isEmpty(ProgressTimeGP)) {
            progressMinuteText.setText(ProgressTimeGP + "分钟");
            qlApp.ProgressTimeGP = ProgressTimeGP;
        } else {
            progressMinuteText.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // 按已选地址过滤交易地址列表
        addrList = filterAddresses(qlApp.spUtils.getList("addr_trade_gp"),
                qlApp.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * 更新验证方式
     */
    private void refreshAuthCodeType() {
        // Does nothing when no verification types are configured, so authCodeType keeps its
        // previous value.
        if (authCodeTypes.size() > 0) {
            // Saved choice first, else the first configured type. For example, types with codes
            // [0, 4] and nothing saved give 0: the captcha is shown and the button keeps its
            // visibility and the matching label.
            int authCode = qlApp.spUtils.getInt("auth_code_gp", -1);
            if (authCode == -1) {
                authCode = authCodeTypes.get(0).typeCode;
            }
            if (authCodeTypes.size() == 1) {
                // With a single type there is nothing to switch. Code 0 hides the switch button
                // and shows the captcha image; any other code shows a password-style number field
                // and the type's label on the button.
                if (authCodeTypes.get(0).typeCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // With several types, the button takes the label of the type whose code equals the
                // chosen one. If none matches, the label is left unchanged but authCodeType is
                // still set below.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeCode == authCode) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                // Code 0 keeps the captcha image and a plain number field. Other codes hide the
                // image and clear any earlier input.
                if (authCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            authCodeType = authCode;
        }
    }

    //读取账号类型与安全方式配置
    private void loadAccountConfig() {
        // Keeps the config fetched earlier unless updateBrokerInfo has replaced it.
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // 加载账户类型信息
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authTypeStr = tradeCfg.getString("login", "安全方式", "");
        // Stored on qlApp and sent as fileVersion in the login request.
        qlApp.fileVersion = tradeCfg.getString("base", "ver", "");

        // Items are separated by "|" and each holds comma fields: label in field 1, type code in
        // field 2, extra flag in field 3. For example "A,1,0|B,7,0" gives two entries with codes 1
        // and 7. split never returns an empty array, so at least one entry is always created.
        String[] accountTypeItems = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < accountTypeItems.length; i++) {
                ConfigItem item = new ConfigItem();
                item.label = QuoteUtils.getField(accountTypeItems[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(accountTypeItems[i], 2, ',');
                item.extraFlag = QuoteUtils.getIntField(accountTypeItems[i], 3, ',');
                accountTypes.put(i, item);
            }
        }

        // 读取本地存储信息
        int tAuthCode = qlApp.spUtils.getInt("account_type_gp", -1);
        if (tAuthCode == -1) {
            tAuthCode = accountTypes.get(0).typeCode;
        }
        // Code 7 is labelled as the customer-number type and every other code as the fund-account
        // type.
        if (tAuthCode == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = tAuthCode;

        // Verification items use the same layout but with the fields swapped: the code is field 3
        // and the flag field 2.
        String[] authTypeItems = authTypeStr.split("\\|");
        authCodeTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < authTypeItems.length; i++) {
                ConfigItem item = new ConfigItem();
                item.label = QuoteUtils.getField(authTypeItems[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(authTypeItems[i], 3, ',');
                item.extraFlag = QuoteUtils.getIntField(authTypeItems[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // Runs after both lists are rebuilt, because refreshAuthCodeType reads authCodeTypes and
        // the spinner depends on the reloaded trade config.
        refreshAuthCodeType();
        initBranchSpinner();
    }

    //营业部支持
    private class DepAccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depAccounts == null ? 0 : depAccounts.length;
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.labelView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only the part before the first comma is shown. For example "Branch,101" shows
            // "Branch".
            String[] brokerInfo = depAccounts[position].split(",");
            holder.labelView.setText(brokerInfo[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView labelView;
        }
    }

    //营业部列表
    private int branchEnabled = -1;
    private String selectedDep = "";//营业部
    protected IniFile zhongtaiIniFile;//营业部配置
    /**
     * Stays -1 until the spinner reports a selection.
     */
    private int selectedDepIndex = -1;
    private DepAccountAdapter depAdapter = null;
    /**
     * Static, so it is shared by every instance of this fragment and replaced whenever
     * initBranchSpinner rebuilds it.
     */
    private static String[] depAccounts;

    /**
     * 初始化营业部选择Spinner
     */
    private void initBranchSpinner() {
        if (tradeCfg == null) {
            tradeCfg = qlApp.getTradeCfg();
        }
        // Only the exact value "yes" enables branch selection; a missing key defaults to "no".
        if (TextUtils.equals(tradeCfg.getString("login", "是否需要设置营业部", "no"), "yes")) {
            branchEnabled = 1;//是否需要设置营业部,是 yes 否no
        } else {
            branchEnabled = -1;
        }
        if (branchEnabled == 1) {
            yybCodeLayout.setVisibility(View.VISIBLE);
            zhongtaiIniFile = qlApp.getTradZtMIniFile();
            // Entries are read from keys dep1..depN, N being the DepAccount count. Each keeps its
            // field 1 name and field 3 code as "name,code". Empty entries are skipped, so spinner
            // positions can be fewer than N and shifted.
            int count = zhongtaiIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String key = "dep" + (i + 1);
                String items = zhongtaiIniFile.getString("trade_zhongtai", key, "");
                if (items.length() > 0) {
                    String depAccount = QuoteUtils.getField(items, 1, ',');//营业部名字
                    int yybCode = QuoteUtils.getIntField(items, 3, ',');//营业部code
                    depList.add(depAccount + "," + yybCode);
                }
            }
            depAccounts = depList.toArray(new String[0]);
            depAdapter = new DepAccountAdapter();
            yybSpinner.setAdapter(depAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDep = depAccounts[position];
                    selectedDepIndex = position;
                    // The code part becomes qlApp.yybCode, which sendLoginRequest sends as
                    // fundAccount.
                    qlApp.yybCode = selectedDep.split(",")[1];//营业部Code
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved index from the last successful login, or 0.
            yybSpinner.setSelection(getSavedBusinessCode());//存储营业部
        } else {
            yybCodeLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Login path: empty account or password and a failed captcha stop here. Otherwise the
        // connection starts now, or after the permission answer in onRequestPermissionsResult
        // (request code 122).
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
            //判断是否已获取读取手机状态的权限
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                //没有申请该Permission还要继续申请
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                //根据权限获取手机的IMEI--唯一ID----手机IMSI
                qlApp.IMEI = DeviceUtils.getImei(getActivity());//获取手机编号
                qlApp.IMSI = DeviceUtils.getImsi(getActivity());
                // Only connects; the login request itself is sent when the handler receives
                // message 100 with arg1 0.
                connectTradeServer(addrList);//连接交易服务器
            }
        } else if (id == R.id.layout_logingp_on) {
            progressPopup = new LoginSeekBarPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String ProgressTimeGP) {
                        // The chosen duration is shown, saved to preferences and put on qlApp in
                        // one step, so the next launch restores it in initData.
                        progressMinuteText.setText(ProgressTimeGP + "分钟");
                        qlApp.spUtils.putString("ProgressTimeGP_progress", ProgressTimeGP);//存储登录时长
                        qlApp.ProgressTimeGP = ProgressTimeGP;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();//营业部选择列表
        } else if (id == R.id.iv_user) {
            //账号管理
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {//刷新验证码
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The chooser opens only when there is more than one option to pick from.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {//验证方式
            // Same rule for verification types: a single type leaves the button inactive.
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {//Clear text
            userEdit.setText("");
        }
    }

    /**
     * Preselects the entry whose code equals the current accountType; if several match, the last
     * one wins. A choice is saved to "account_type_gp" and changes the label the same way as
     * loadAccountConfig (7 means customer number).
     */
    private void showAccountTypeDialog(final SparseArray<ConfigItem> accountTypes) {
        int index = 0;
        String[] items = new String[accountTypes.size()];
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).typeCode == accountType) {
                index = i;
            }
            items[i] = accountTypes.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                qlApp.spUtils.putInt("account_type_gp", accountTypes.get(position).typeCode);
                accountType = accountTypes.get(position).typeCode;
                if (accountTypes.get(position).typeCode == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Preselects the current authCodeType. Picking code 0 restores the captcha and draws a new
     * code. Any other code switches to a hidden number field and clears it. The choice is saved to
     * "auth_code_gp" and its label goes on the button.
     */
    private void showAuthCodeDialog(final SparseArray<ConfigItem> authCodeTypes) {
        int index = 0;
        String[] items = new String[authCodeTypes.size()];
        for (int i = 0; i < authCodeTypes.size(); i++) {
            if (authCodeTypes.get(i).typeCode == authCodeType) {
                index = i;
            }
            items[i] = authCodeTypes.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String result, int position) {
                qlApp.spUtils.putInt("auth_code_gp", authCodeTypes.get(position).typeCode);
                authCodeType = authCodeTypes.get(position).typeCode;
                if (authCodeTypes.get(position).typeCode == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(result);
            }
        });
        dialog.show();
    }


    /**
     * 连接交易服务器
     */
    private void connectTradeServer(List<String> addrList) {
        // Clears the flag so failures on this attempt can open the error dialog again, even one
        // started from the server chooser.
        addrDialogShowing = false;
        showLoading("登录中，请稍侯...");
        // 生成对应的NET
        qlApp.initGpTradeNet(addrList);
        if (qlApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        //每次重新设置handler
        qlApp.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + qlApp.mTradegpNet.isNetConnected());
        // Without a live connection, connectDefault opens one. With one already open, connectTrade
        // is called on it with the fixed argument.
        if (!qlApp.mTradegpNet.isNetConnected())  // 是否已经连接
        {
            qlApp.mTradegpNet.connectDefault();
        } else {
            qlApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 获取设备信息后发起登录请求
     */
    public void loginWithDeviceInfo(String account, String password, int accountType) {
        // Resolves the device id asynchronously and sends the request from the callback. On
        // failure, DeviceUtils.getDeviceId is used instead, so a request is sent in both cases.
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

    //发送登陆请求
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        // Resets the handler so the login reply reaches processMessage as message 100 with arg1 1,
        // 25 or an error.
        qlApp.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = password;
        loginRequest.phone = qlApp.spUtils.getString("phone");
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getIpAddress(getActivity());//IP
        loginRequest.imei = qlApp.IMEI;//IMEI
        loginRequest.imsi = qlApp.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";//版本号
        // Carries the branch code chosen in the spinner; it stays at whatever qlApp already holds
        // when branch selection is disabled.
        loginRequest.fundAccount = qlApp.yybCode;//营业部代码
        //系统硬件型号,系统版本号
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only type 4 sends the typed code. Type 0 is a local captcha already checked by
        // checkAuthCode, so it and every other type send an empty code.
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = qlApp.fileVersion;//交易配置
        qlApp.mTradegpNet.sendLoginRequest(loginRequest);//发送登录请求
        // A JSON copy of the request is kept on qlApp.
        qlApp.gpLoginInfo = new Gson().toJson(loginRequest);//存储登陆信息
    }

    /**
     * Persists the account and history, starts the heartbeat, posts the login event, saves the
     * time and branch, and finishes the activity last so every save runs before the screen closes.
     */
    private void finishLogin() {
        //登陆完成保存trader登陆的账号
        qlApp.isGpLogin = true;
        qlApp.spUtils.putString("account_gp", account);
        saveAccountRecord();//到本地历史记录
        //登陆后开启一个线程，负责发送心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips the heartbeat when there is no app or no connection.
                if (app == null || app.mTradegpNet == null) {
                    return;
                }
                app.mTradegpNet.startHeartbeat();//发送心跳
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();
        //发送登录事件
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();  //获取当前时间
        saveBusinessCode();//存储营业部
        getActivity().finish();
    }


    /**
     * 保存账号到本地历史记录
     */
    private void saveAccountRecord() {
        for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {//如果存在这样的key
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, account)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);//删掉
                    break;
                }
            }
        }
        saveNewAccount();
        //当前计数
        qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
    }

    //保存当前账户信息
    private void saveNewAccount() {
        // Incremented before saving, so each new record gets the next unused index.
        qlApp.COUNTGP = qlApp.COUNTGP + 1;
        GroupInfo newItem = new GroupInfo();
        String accountName = account;
        String accountValue = "";
        newItem.name = accountName;
        newItem.code = accountValue;
        //多个股东代码
        for (AccountInfo.Shareholder shareholder : qlApp.gpAccountInfo.shareholders) {
            String name = shareholder.name;
            GroupItem accItem = new GroupItem();
            accItem.name = name;
            newItem.items.add(accItem);
        }
        //保存到本地
        AccountStore.save(newItem, gson, accountStore, "GP_Account" + qlApp.COUNTGP);
    }

    /**
     * 存储当前的登录的时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Saved as text in "yyyy-MM-dd HH:mm:ss" form under "login_time_gp".
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sDateFormat.format(new java.util.Date());
        Logger.info("当前时间：" + time);
        qlApp.spUtils.putString("login_time_gp", "" + time);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // A cancel from any request except 2 (the account manager) closes the host activity,
        // including the SMS check (1) and the risk check (102). Result 577 fills the account field
        // from the returned extra.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                if (requestCode != 2) {
                    getActivity().finish();
                }
                break;
            case 577:
                userEdit.setText(data.getStringExtra("account_gp_zjzh"));
                break;
        }
        switch (requestCode) {
            // A completed risk check continues the login; any other result leaves it stopped.
            case 102://风险测评返回
                if (resultCode == Activity.RESULT_OK) {// 继续登录
                    proceedLogin();
                }
                break;
        }
    }

    //只保存营业部下标
    private void saveBusinessCode() {
        // Stores the spinner index, which can still be -1 if no selection was ever reported.
        if (branchEnabled == 1) {
            qlApp.spUtils.putInt("Busines_Code", selectedDepIndex);
        }
    }

    private int getSavedBusinessCode() {
        // The string made from the int is never empty, so this returns whatever int SpUtils yields
        // for the key.
        if (!TextUtils.isEmpty("" + qlApp.spUtils.getInt("Busines_Code"))) {
            return qlApp.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * 账号输入框有内容时显示清除按钮
     */
    TextWatcher clearVisibilityWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the account field has text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 是否需要验证码
     */
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * -1 until initViews reads the config; only 1 turns the captcha on.
     */
    private int authCodeMode = -1;

    private void refreshAuthCode() {
        // Draws a new four-digit code and shows it as the icon background.
        currentAuthCode = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(currentAuthCode));
        captchaGenerator.createCaptcha(currentAuthCode).getBitmap().recycle();

        // In debug builds the code is filled in automatically for type 0. In other builds the
        // field is cleared so the user retypes it; debug builds with other types leave the field
        // as is.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(currentAuthCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Passes at once unless the type is 0 and the captcha is enabled. An empty field or a wrong
     * code fails, and a wrong code also redraws the captcha. For example code "4821" and input
     * "4812" shows the error, draws a new code and returns false.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String editText = authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (editText.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!currentAuthCode.equals(editText)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /**
     * 读取手机状态权限的申请结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // The login goes ahead either way. When denied, fixed placeholder strings replace
                // the IMEI and IMSI sent with the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //根据权限获取手机的IMEI--唯一ID----手机IMSI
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

    //配置对象
    private class ConfigItem {
        public String label = "";
        public int typeCode;
        public int extraFlag;
    }

    /**
     * 券商信息
     */
    public void initBrokerInfo() {
        // Only runs when qsdm is 0; a missing key gives -1 and skips everything.
        int qsdm = iniConfig.getInt("login", "qsdm", -1); //获取M.ini下的券商信息
        if (qsdm != 0) return;
        // A saved broker code other than 0 is restored and applied, which also reloads addresses
        // and config.
        if (qlApp.spUtils.getInt("brokers_code") != 0) {
            qlApp.mBrokersInfo = new PairBean();
            qlApp.mBrokersInfo.code = qlApp.spUtils.getInt("brokers_code");
            qlApp.mBrokersInfo.name = qlApp.spUtils.getString("brokers_name");
            // 更新券商
            updateBrokerInfo(qlApp.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        // 更多切换帐号
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker picker only when no broker is set or the trade login is
        // not active.
        if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {//未登陆进行登陆
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }


    //选择登陆券商
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens QLSelectBrokersActivity.
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);

            }
        }
    };


    /**
     * Applies a broker delivered as a WrapperBean on the main thread and saves its code and name,
     * which initBrokerInfo restores next time. A null info is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        PairBean info = wrapper.getInfo();
        if (info == null) return;
        // 更新
        updateBrokerInfo(info);
        qlApp.spUtils.putInt("brokers_code", info.code);
        qlApp.spUtils.putString("brokers_name", info.name);
    }

    private void updateBrokerInfo(PairBean item) {
        brokerNameText.setText(item.name);
        qlApp.mBrokersInfo = item;
        // Looks up the mipmap "appicon_" + code and falls back to the default login icon when it
        // is not found (id 0).
        String iconName = "appicon_" + item.code;//获取图标
        int IconId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());//获取图标
        Logger.debug(TAG, "imgId:" + IconId);
        if (IconId == 0) {
            IconId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(IconId);
        //先从已保存的地址列表读取
        Set<String> addrList = new HashSet<>();
        // Saved list entries are keyed addr1..addrN, where N is the number of "|" characters in
        // the string, and scanning stops at the first missing key. An entry is kept when it
        // contains the broker name and not the options text, and only its part before the first
        // "|" is collected.
        String serverAddrList = qlApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                } else {
                    if (serveraddr.contains(item.name) && !serveraddr.contains("期权")) {
                        Logger.debug(TAG, "serveraddr:" + serveraddr);
                        String hexPort = serveraddr.split("\\|")[0];
                        addrList.add(hexPort);
                    }
                }
            }
        }
        //读取brokers.cfg中的地址配置
        IniFile brokerCfg = new IniFile();
        // brokers.cfg is read with the same rules, and the HashSet drops addresses found in both
        // sources.
        brokerCfg.parse(brokerCfg.readText(context, "brokers.cfg"));
        String addrListStr = brokerCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrListStr);
        int count = countOccurrences(addrListStr, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(addrListStr, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            } else {
                if (addr.contains(item.name) && !addr.contains("期权")) {
                    Logger.debug(TAG, "localaddr:" + addr);
                    String hexPort = addr.split("\\|")[0];
                    addrList.add(hexPort);
                }
            }
        }
        //合并
        List<String> TheaddrList = new ArrayList<>();
        // The set is copied into a list, so its order follows the HashSet and not the sources.
        TheaddrList.addAll(addrList);
        for (String retAddr : TheaddrList) {
            Logger.debug(TAG, "Final addr--->" + retAddr);
        }
        // 地址项
        qlApp.spUtils.putList(TheaddrList, "addr_trade_gp");
        this.addrList = filterAddresses(TheaddrList, qlApp.spUtils.getString("select_addr_trade_gp"));
        //更新配置文件
        Logger.debug(TAG, "读取配置文件:trade_server" + item.code + ".ini");
        // The broker's own trade config is loaded, then the account and verification types are
        // rebuilt from it.
        qlApp.resetConfigurationFile();
        tradeCfg = qlApp.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * 找到字符串里包含形参字符串的个数
     */

    private int countOccurrences(String str, String searchStr) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(searchStr, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    //地址选择对话框是否显示中
    private boolean addrDialogShowing = false;
    private DialogUtils errorDialog;

    /**
     * 连接失败对话框，确定后可选择交易服务器
     */

    private void showErrorDialog(String retStr) {
        String tips = "提示";
        if (addrDialogShowing) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, tips, retStr, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressSelectDialog();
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
     * 地址选择对话框
     */
    private void showAddressSelectDialog() {
        int defaultIndex = 0;//默认当前索引
        // Offers the full saved list, not the filtered one, and does nothing when it is empty.
        List<String> addresses = qlApp.spUtils.getList("addr_trade_gp");
        String currentAddr = qlApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> hints = new ArrayList<>();
        int i = 0;
        for (String s : addresses) {
            // Each row shows field 2 of the '|' split. The entry equal to the current connection
            // address is preselected and marked.
            String hint = QuoteUtils.getField(s, 2, '|');
            // 当前连接的地址
            if (TextUtils.equals(s, currentAddr)) {
                defaultIndex = i;
                hint = hint + " (当前连接服务器)";
            }
            hints.add(hint);
            i++;
        }
        // 选择期间不再弹出错误对话框
        addrDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(hints, defaultIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String result, int selected) {
                // The connection is retried with just the chosen address.
                List<String> address = new ArrayList<>();
                address.add(addresses.get(selected));
                Logger.debug("address==选择==>" + address.get(0));
                connectTradeServer(address);
                addrDialogShowing = false;
            }
        });
        dialog.show();
    }


    /**
     * 取第一个包含当前选中地址的地址，没有则返回全部地址
     */

    private List<String> filterAddresses(List<String> addresses, String currentChoice) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(currentChoice))
            for (String address : addresses) {
                if (address.contains(currentChoice)) {
                    result.add(address);
                    break;
                }
            }
        if (result.size() == 0) return addresses;
        return result;
    }

}
