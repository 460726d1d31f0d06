/*
 * Drives the stock-trading login screen. It reads the account-type, auth-code and branch options
 * from the trade config files, checks what the user typed, opens the trade connection and sends
 * the login request. It then takes the server's reply through optional hint, risk and
 * password-change dialogs before saving the account and closing the activity. Control runs from
 * the login button through connectTrade to the trade connection, whose replies come back as
 * Messages to processMessage, which calls login, showRiskInfo, proceedLogin and finishLogin in
 * turn. State is shared through the application object (trade connection, server-filled account
 * info, yybCode, IMEI/IMSI) and its SpUtils store, which keeps the last account, chosen types,
 * broker, branch index and saved-account slots between runs.
 */
package com.sellalia.ui.datong.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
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
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.login.IntPair;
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

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DaTongQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String logTag = "DaTongQLLoginGpFragment";
    /**
     * Shared Gson instance that AccountStore uses to load and save the GP_Account slots.
     */
    public Gson gson = new Gson();
    private TextView titleText;
    private TextView backText;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView accountTypeText;
    private Button loginButton;
    private QlMobileApp mobileApp;
    private LinearLayout progressLayout;
    private TextView minuteText;
    /**
     * Rebuilt on every tap of the progress layout; its confirmed value becomes the ProgressTimeGP
     * minutes.
     */
    LoginSeekBarPopup popupWindow;
    /**
     * SpUtils instance from SpUtils.getInstance, passed to AccountStore for the saved-account
     * slots; all other preferences go through mobileApp.spUtils.
     */
    public SpUtils dialogHelper;
    private BranchAdapter branchAdapter = null;
    /**
     * 1 when the trade config asks for a branch, -1 otherwise; saveBusinessCode persists the
     * branch index only when this is 1.
     */
    private int needBranchSelect = -1;
    /**
     * The spinner's last choice as its raw "name,value" string and its position; the position
     * stays -1 until the spinner reports a selection.
     */
    private String selectedBranch = "";
    private int selectedBranchIndex = -1;
    /**
     * Branch entries in "name,value" form built by loadBranchConfig. The field is static, so every
     * instance of this fragment shares the last list built, and BranchAdapter reads it directly.
     */
    private static String[] branchItems;
    /**
     * Value of LoginAuthCode/authcode from the main config; 1 shows the auth-code row and makes
     * checkAuthCode verify the image code.
     */
    private int authCodeSwitch = -1;
    private Spinner yybSpinner;
    private TextView yybText;
    private RelativeLayout yybCodeLayout;
    private ImageView yybIcon;
    private ImageView userIcon;
    private EditText authCodeInput;
    private ImageView authCodeIcon;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Auth code copied into the account info after a successful login; modfiyPwd replaces it with
     * the new password before sending the change.
     */
    private String authCodeValue;
    /**
     * Current auth-code type id. 0 is the local image captcha, and sendLoginRequest sends the
     * typed code only when this is 4.
     */
    private int authCodeType;
    /**
     * The digits drawn on the current captcha, compared with the input by checkAuthCode.
     */
    private String authCodeText;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Trade config fetched lazily from mobileApp.getTradeCfg and replaced by applyBrokerInfo after
     * a broker change.
     */
    private IniFile tradeCfg = null;
    private Button checkButton;
    /**
     * Options parsed from the trade config, keyed by their position in the config string (0, 1,
     * 2...). That key is also the position a choice dialog reports.
     */
    private SparseArray<DaTongQLLoginGpFragment.AccountType> accountTypes = new SparseArray<>();
    private SparseArray<DaTongQLLoginGpFragment.AccountType> authCodeTypes = new SparseArray<>();
    /**
     * Captured on the login tap and used again when the connection reports ready, and once more
     * when a machine-binding reply forces a retry.
     */
    private String account;
    private String password;
    private int accountType;
    private TextView clearButton;
    private DialogUtils dialogUtils;
    /**
     * True while the server chooser is open; showErrorDialog returns early so that a second error
     * does not stack a dialog on top of the chooser.
     */
    private boolean addressDialogShowing;
    protected IniFile ztIniFile;
    /**
     * Addresses passed to initGpTradeNet; filterAddresses narrows them to the user's saved server
     * when one matches.
     */
    private List<String> tradeAddresses;

    /**
     * Besides returning the layout, assigns mobileApp and iniConfig, which initViews and initData
     * read. When the main config's SmsSwitch/switch is 1 and no phone number is stored,
     * AuthCodeActivity starts with request code 1. If that screen returns result code 0,
     * onActivityResult closes the host activity.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniConfig = mobileApp.getMIniFile();
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * Handles messages from the trade connection. For what 100: arg2 146 with arg1 0 sends the
     * login request, arg1 1 accepts the login, arg1 25 completes it after an auth-password change,
     * and arg2 18 with a RecordTable2 shows the dynamic evaluation. 205 and 107 report connection
     * or login failures, and 102 carries error text. Paths that show an error end with
     * refreshAuthCode, so a retry needs a fresh captcha.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    // The fields are read again here rather than taken from the tap, so the
                    // request carries what the inputs hold now; the auth code read here is the one
                    // the success branch stores.
                    account = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    authCodeValue = authCodeInput.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // The session's types, password and auth code are copied into the shared
                    // account info before any dialog opens, so later screens see the values used.
                    // The ACCOUNT+account preference is set to an empty string.
                    dismissLoading();
                    mobileApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCodeValue;
                    mobileApp.spUtils.putString("ACCOUNT" + account, "");
                    // With gpSdxEnable on, the account hint is shown first when there is one, and
                    // its button leads into showRiskInfo. Otherwise the risk step is skipped and
                    // proceedLogin runs directly.
                    if (app.gpSdxEnable) {
                        final String hintContent = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(hintContent)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hintContent);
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
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // The new password that modfiyPwd put in authCodeValue becomes the stored auth
                    // code, and the login completes and the activity closes.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCodeValue;
                    mobileApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg2 == 18
                        && msg.arg1 == 0
                        && msg.obj instanceof RecordTable2) {
                    // A record reply shows the dynamic-evaluation text the server put in the
                    // account info.
                    showDynamicEvaluation(app.gpAccountInfo.basicInfo.dynamicEvaluation);
                }
                break;
            case 205:
                // Separates a device with no network (a short toast) from one whose network is up
                // but cannot reach the trade server (a dialog that offers another server).
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    String errInfo = "连接交易服务器失败!";
                    showErrorDialog(errInfo);
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 107:
                // Clears the logged-in flag. arg1 1 gets the connection dialog; a String payload
                // is shown as a toast.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    String errInfo = "连接交易服务器失败!";
                    showErrorDialog(errInfo);
                } else if (msg.obj instanceof String) {
                    String str = (String) msg.obj;
                    showToast(str);
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String result = (String) msg.obj;
                    // When the main config's login/qsdm is 34 and the reply says the account is
                    // already bound to a machine, the login is sent again with auth type 1.
                    // Returning here keeps the loading indicator up because the retry is still
                    // running.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (result.contains("您的账户已做过机器绑定")) {
                            Logger.info("您的账户已做过机器绑定");
                            authCodeType = 1;
                            login(account, password, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // Connection-failure text gets the dialog with the server choice instead of a
                    // plain message, and returns before refreshAuthCode.
                    if (result.contains("连接交易服务器失败")) {
                        String errInfo = "连接交易服务器失败!";
                        showErrorDialog(errInfo);
                        return;
                    }
                    // The message is skipped while the error dialog is up, so the user sees one
                    // dialog at a time.
                    if (dialogUtils == null || !dialogUtils.isShowing())
                        showMessage((String) msg.obj);
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows the server's risk text with buttons the server supplies, and acts on the value of the
     * pressed button; with no risk text it goes straight to proceedLogin. Each press draws a new
     * captcha. Only values 1 and 2 continue the login. Value 0 only confirms reading when sdxMode
     * is 1, leaving the login unfinished. 99 opens the level table, which returns here, and 8
     * calls sendFundTransfer with the account id and trade password.
     */
    private void showRiskInfo() {
        String riskContent = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskContent);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);

            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskFlag = app.gpAccountInfo.basicInfo.riskFlag;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    refreshAuthCode();
                    dialog.dismiss();
                    String sdxMode = app.gpAccountInfo.basicInfo.sdxMode;
                    if ("0".equals(item.value)) {//我已阅读
                        // With sdxMode 1 the choice is reported through sendRiskConfirm before the
                        // login continues; other modes continue without reporting.
                        if ("1".equals(sdxMode)) {
                            sendRiskConfirm(item.value);
                        }
                    } else if ("1".equals(item.value) || "2".equals(item.value)) {//同意登录
                        if ("1".equals(sdxMode)) {
                            sendRiskConfirm(item.value);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {//风险测评
                        // A value that starts with http (so either scheme) opens in an external
                        // viewer through ACTION_VIEW. Any other non-empty value opens
                        // RiskCheckActivity with from_where 2. An empty value does nothing, and
                        // the login waits.
                        String evaluation = app.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(evaluation)) {
                            if (evaluation.toLowerCase().startsWith("http") || evaluation.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(evaluation);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intentEvaluation = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundleEvaluation = new Bundle();
                                    bundleEvaluation.putInt("from_where", 2);
                                    intentEvaluation.putExtras(bundleEvaluation);
                                    getActivity().startActivity(intentEvaluation);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(item.value)) {//风险等级对照表
                        showRiskLevelTable();
                    } else if ("8".equals(item.value)) {
                        TradeRecordBase objTradeRecordBase = new TradeRecordBase();
                        objTradeRecordBase.fundAccount = app.gpAccountInfo.basicInfo.accountId;
                        objTradeRecordBase.password = app.gpAccountInfo.basicInfo.tradePassword;
                        mobileApp.mTradegpNet.sendFundTransfer(objTradeRecordBase);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * Shows the risk-level table page from the feng_xian_url string resource with one button of
     * value 5. Pressing it reopens showRiskInfo, so the user returns to the risk choice. Button
     * specs are "value,label" pairs joined by "|".
     */
    private void showRiskLevelTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    showRiskInfo();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show(getFragmentManager(), "");

    }

    /**
     * Asks the user to confirm a dynamic evaluation. Button 0 calls sendFundTransferAlt with the
     * account id and trade password, then continues with proceedLogin. Button 1 only closes the
     * dialog, leaving the login unfinished.
     */
    private void showDynamicEvaluation(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", msg);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    if ("0".equals(item.value)) {
                        TradeRecordBase objTradeRecordBase = new TradeRecordBase();
                        objTradeRecordBase.fundAccount = app.gpAccountInfo.basicInfo.accountId;
                        objTradeRecordBase.password = app.gpAccountInfo.basicInfo.tradePassword;
                        app.mTradegpNet.sendFundTransferAlt(objTradeRecordBase);
                        proceedLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show(getFragmentManager(), "");
    }

    /**
     * Last gate before the session counts as logged in. When needModifyPwd in the account info is
     * "1", the password-change dialog opens and isGpLogin stays false until the change reply
     * arrives in processMessage; otherwise the login finishes at once.
     */
    private void proceedLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd)) {//证券交易密码修改标志
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * Inflates the three-field password form and submits it through modfiyPwd whenever the dialog
     * reports a choice, whatever the choice text or state.
     */
    private void showModifyPwdDialog() {
        final View content = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog objMultiChoiceDialog_Cmd = new MultiChoiceDialog(getActivity());
        objMultiChoiceDialog_Cmd.setTitle("修改口令");
        objMultiChoiceDialog_Cmd.setCustomView(content, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int state) {
                modfiyPwd(content);
            }
        });
        objMultiChoiceDialog_Cmd.show();
    }

    /**
     * Checks the current, new and confirmation fields in that order, stopping at the first empty
     * one or when new and confirmation differ. It then keeps the new password as authCodeValue and
     * sends the change with kind 4. Example: old "111", new "222", confirm "223" stops with the
     * mismatch toast and sends nothing.
     */
    public void modfiyPwd(View view) {

        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String curPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(curPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confirm = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirm)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirm)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCodeValue = newPwd;
        sendPwdModify(curPwd, newPwd, 4);
    }

    /**
     * Reports the risk-dialog choice. The AccountRequest fields act as carriers: code holds the
     * account id, name holds the trade password, and market holds the button value.
     */
    private void sendRiskConfirm(String type) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest spotStrackSet = new AccountRequest();
        spotStrackSet.code = app.gpAccountInfo.basicInfo.accountId;
        spotStrackSet.name = app.gpAccountInfo.basicInfo.tradePassword;
        spotStrackSet.market = type;
        app.mTradegpNet.sendConfirmation(spotStrackSet);
    }

    /**
     * Fills ParamItem with the account id and current trade password, the old and new passwords as
     * name and value, and the change kind, then sends it after pointing the connection at this
     * fragment's handler.
     */
    private void sendPwdModify(String curPwd, String newPwd, int pwdFlag) {
        mobileApp.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
        paramItem.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = curPwd;
        paramItem.value = newPwd;
        paramItem.kind = pwdFlag;
        mobileApp.mTradegpNet.changePassword(paramItem);
    }

    /**
     * Binds the views and reads the auth-code switch. It also restores COUNTGP from
     * GPACCOUNTVELUE; saveGpAccount uses COUNTGP as the highest slot number to scan. The text
     * watcher is attached here so the clear button follows text set later, such as the account
     * restored in initData.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountInput = (EditText) rootView.findViewById(R.id.et_user);
        passwordInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);//登陆开始交易按钮
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);//进度条点击布局
        minuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);//营业部下拉框
        yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);//营业部
        yybIcon = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        dialogHelper = SpUtils.getInstance(getActivity());
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(clearWatcher);
        initListeners();
    }

    /**
     * Sends the tappable views to onClick; the rl_account row gets its own listener in
     * checkBrokerSelection.
     */
    protected void initListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybCodeLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }


    /**
     * Order matters here. checkBrokerSelection may apply a saved broker, which itself reloads the
     * trade config, runs loadAccountConfig and sets tradeAddresses. loadAccountConfig then runs
     * again, and at the end tradeAddresses is rebuilt from the saved list that applyBrokerInfo
     * stored. The last account and the chosen minutes come back from preferences, and the captcha
     * is drawn only when the auth-code row is shown.
     */
    @Override
    public void initData() {
        checkBrokerSelection();
        loadAccountConfig();
        titleText.setText(R.string.ql_gp_trade_login);
        String simpleTrust = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(simpleTrust)) {
            accountInput.setText(simpleTrust);
            accountInput.setSelection(accountInput.getText().toString().trim().length());//设置光标到EditText文字的后面
        }
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        String mpTime = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        // A saved minutes value wins over the app default and is copied back into ProgressTimeGP
        // so the two agree.
        if (!TextUtils.isEmpty(mpTime)) {
            minuteText.setText(mpTime + "分钟");
            mobileApp.ProgressTimeGP = mpTime;
        } else {
            minuteText.setText(mobileApp.ProgressTimeGP + "分钟");
        }
        tradeAddresses = filterAddresses(mobileApp.spUtils.getList("addr_trade_gp"), mobileApp.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Sets up the auth-code row from the parsed types and the saved auth_code_gp, falling back to
     * the first type's id. With one type, the UI follows that type and the type button never opens
     * a chooser, because onClick needs more than one; authCodeType still takes the saved id if one
     * exists. With several types, the button shows the saved type's name. Type 0 gets the captcha
     * and a number field; other ids get a numeric password field. Example: saved -1 and types [0,
     * 4] gives type 0 with the captcha. With no parsed types nothing changes.
     */
    private void refreshAuthCodeType() {
        if (authCodeTypes.size() > 0) {
            int typeId = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (typeId == -1) {
                typeId = authCodeTypes.get(0).typeId;
            }
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).typeId == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authCodeTypes.get(0).typeName);
                }
            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).typeId == typeId) {
                        checkButton.setText(authCodeTypes.get(i).typeName);
                        break;
                    }
                }
                if (typeId == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            authCodeType = typeId;
        }
    }

    /**
     * Parses the trade config's login entries. Account types are "|"-separated entries whose comma
     * fields 1, 2 and 3, as QuoteUtils numbers them, give name, id and flag. Security modes take
     * the id from field 3 and the flag from field 2. String.split returns the whole string when
     * there is no "|", so an empty setting still yields one option with an empty name. A saved
     * account_type_gp wins, otherwise the first type's id is used. The method ends by refreshing
     * the auth-code and branch rows.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String type = tradeCfg.getString("login", "账号类型", "");
        String code = tradeCfg.getString("login", "安全方式", "");
        // Config version, sent later as fileVersion in the login request.
        mobileApp.fileVersion = tradeCfg.getString("base", "ver", "");
        String[] types = type.split("\\|");
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountType accountType = new AccountType();
                accountType.typeName = QuoteUtils.getField(types[i], 1, ',');
                accountType.typeId = QuoteUtils.getIntField(types[i], 2, ',');
                accountType.typeFlag = QuoteUtils.getIntField(types[i], 3, ',');
                accountTypes.put(i, accountType);
            }
        }
        int typeId = mobileApp.spUtils.getInt("account_type_gp", -1);
        if (typeId == -1) {
            typeId = accountTypes.get(0).typeId;
        }
        // Id 7 switches the label to the customer-number wording; every other id shows the
        // fund-account wording.
        if (typeId == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = typeId;
        String[] codes = code.split("\\|");
        authCodeTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < codes.length; i++) {
                AccountType authCodeType = new AccountType();
                authCodeType.typeName = QuoteUtils.getField(codes[i], 1, ',');
                authCodeType.typeId = QuoteUtils.getIntField(codes[i], 3, ',');
                authCodeType.typeFlag = QuoteUtils.getIntField(codes[i], 2, ',');
                authCodeTypes.put(i, authCodeType);
            }
        }
        refreshAuthCodeType();
        loadBranchConfig();
    }

    /**
     * Shows the branch row only when the trade config's login entry says "yes". Branches come from
     * the trade_zhongtai section: DepAccount gives the count, and dep1 to depN give the entries.
     * Empty entries are skipped, and each kept one is stored as its first comma field plus its
     * third parsed as an int. The spinner then selects the index from getSavedBusinessCode.
     */
    private void loadBranchConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String branchFlag = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(branchFlag, "yes")) {//判断是否需要选择营业部
            needBranchSelect = 1;
        } else {
            needBranchSelect = -1;
        }
        if (needBranchSelect == 1) {
            yybCodeLayout.setVisibility(View.VISIBLE);
            ztIniFile = mobileApp.getTradZtMIniFile();
            int branchCount = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);// 交易部数量
            List<String> branchList = new ArrayList<>();
            for (int i = 0; i < branchCount; i++) {
                String key = "dep" + (i + 1);
                String item = ztIniFile.getString("trade_zhongtai", key, "");
                if (item.length() > 0) {
                    String name = QuoteUtils.getField(item, 1, ',');
                    int value = QuoteUtils.getIntField(item, 3, ',');
                    branchList.add(name + "," + value);
                }
            }
            branchItems = branchList.toArray(new String[0]);
            branchAdapter = new DaTongQLLoginGpFragment.BranchAdapter();
            yybSpinner.setAdapter(branchAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each item is "name,value". The value goes to mobileApp.yybCode, which
                    // sendLoginRequest sends as fundAccount. Example: "East,12" sets yybCode to
                    // "12".
                    selectedBranch = branchItems[position];
                    selectedBranchIndex = position;
                    mobileApp.yybCode = selectedBranch.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            yybSpinner.setSelection(getSavedBusinessCode());
        } else {
            yybCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Login tap: checks the network, a non-empty account, a non-empty password and the captcha,
     * stopping at the first failure. It then needs READ_PHONE_STATE for IMEI/IMSI. Without it, the
     * permission is requested with code 122, and onRequestPermissionsResult continues the
     * connection whether or not the user grants it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade://登陆开始交易按钮
                // Resets the flag so that a connection error on this attempt can show its dialog
                // again.
                addressDialogShowing = false;
                account = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                if (!DeviceUtils.isNetworkAvailable(getActivity())) {
                    showMessage("请检查网络是否连接!");
                    return;
                }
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
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(logTag, "READ_PHONE_STATE Permission 已授权");
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(tradeAddresses);
                }
                break;
            case R.id.layout_logingp_on://mp滚动条布局点击事件
                // The minutes the popup confirms are shown, saved under ProgressTimeGP_progress
                // and put into ProgressTimeGP; initData restores them on the next visit.
                popupWindow = new LoginSeekBarPopup(getActivity(), 1);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(progressLayout,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String mProgress) {
                            minuteText.setText(mProgress + "分钟");
                            mobileApp.spUtils.putString("ProgressTimeGP_progress", mProgress);
                            mobileApp.ProgressTimeGP = mProgress;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2://营业部布局
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // Picks an account from the manager screen. onActivityResult fills the account
                // field when the result code is 577.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The type choosers open only when there is more than one option.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1) {
                    return;
                }
                showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                accountInput.setText("");
                break;
        }
    }

    /**
     * Preselects the entry whose id equals the current accountType, or index 0 if none matches. A
     * choice saves the id under account_type_gp, which loadAccountConfig reads next time, and
     * switches the label between customer number (id 7) and fund account. The dialog reports the
     * chosen position, which equals the SparseArray key because the keys run 0 to n-1.
     */
    private void showAccountTypeDialog(final SparseArray<DaTongQLLoginGpFragment.AccountType> accountTypes) {
        String[] items = new String[accountTypes.size()];
        int selectedIndex = 0;
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).typeId == accountType) {
                selectedIndex = i;
            }
            items[i] = accountTypes.get(i).typeName;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int state) {
                mobileApp.spUtils.putInt("account_type_gp", accountTypes.get(state).typeId);
                accountType = accountTypes.get(state).typeId;
                if (accountTypes.get(state).typeId == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same pattern as the account-type chooser, for auth-code types saved under auth_code_gp.
     * Choosing type 0 brings back the captcha and draws a fresh one. Any other type hides the
     * captcha, switches to a numeric password field and clears the input. The button then shows
     * the chosen name.
     */
    private void showAuthCodeTypeDialog(final SparseArray<DaTongQLLoginGpFragment.AccountType> authCodeTypes) {
        String[] items = new String[authCodeTypes.size()];
        int checkedItem = 0;
        for (int i = 0; i < authCodeTypes.size(); i++) {
            if (authCodeTypes.get(i).typeId == authCodeType) {
                checkedItem = i;
            }
            items[i] = authCodeTypes.get(i).typeName;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, checkedItem, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String text, int state) {
                mobileApp.spUtils.putInt("auth_code_gp", authCodeTypes.get(state).typeId);
                authCodeType = authCodeTypes.get(state).typeId;
                if (authCodeTypes.get(state).typeId == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * Shows the loading indicator, builds the trade connection for the given addresses and gives
     * it this fragment's handler. A null connection is reported with the no-address toast and the
     * indicator is closed. A link that is not connected is opened with connectDefault; a connected
     * one is reused through connectTrade with a fixed string argument.
     */
    private void connectTrade(final List<String> tradeAddresses) {
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(tradeAddresses);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        Logger.debug(logTag, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());
        if (!mobileApp.mTradegpNet.isNetConnected()) {
            mobileApp.mTradegpNet.connectDefault();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Resolves a device id asynchronously before sending. If resolution fails,
     * DeviceUtils.getDeviceId is used instead, so the request goes out either way. The credentials
     * are passed in rather than read from the fields, because the machine-binding retry in
     * processMessage reuses the stored ones.
     */
    public void login(final String accountName, final String pwd, final int type) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(accountName, pwd, type, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(accountName, pwd, type, DeviceUtils.getDeviceId());
            }
        });
    }

    // LoginRequest is serialized with Gson, so its fields keep their short names
    private void sendLoginRequest(final String accountName, final String pwd, final int type, final String deviceId) {
        // The request is built from the arguments, the stored phone, device data, the branch code
        // in yybCode and the config version. Only auth type 4 carries the typed code; every other
        // type sends an empty code, and type 0's captcha has already been checked locally. After
        // sending, the request is also kept as JSON in gpLoginInfo.
        mobileApp.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = type;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = accountName;// 账户
        loginRequest.password = pwd;
        loginRequest.phone = mobileApp.spUtils.getString("phone");
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getDeviceInfo(getActivity());
        loginRequest.imei = mobileApp.IMEI;
        loginRequest.imsi = mobileApp.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";// 登录请求里的版本信息
        loginRequest.fundAccount = mobileApp.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = authCodeInput.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.sendLoginRequest(loginRequest);
        mobileApp.gpLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * Saves the session for next time (last account, saved-account slot, login time, branch
     * index). It posts a sticky IntPair(2, 3) event, so EventBus also delivers it to subscribers
     * that register later, then closes the host activity.
     */
    private void finishLogin() {
        mobileApp.spUtils.putString("account_gp", account);
        saveGpAccount();
        saveLoginTime();
        saveBusinessCode();
        EventBus.getDefault().postSticky(new IntPair(2, 3));
        getActivity().finish();
    }

    /**
     * Moves the account to the newest slot. It scans GP_Account0 through GP_Account{COUNTGP} and
     * removes the first slot whose stored name equals the account. addAccountRecord then writes a
     * fresh record one slot higher, and the new count is saved. Example: COUNTGP 3 with the
     * account in slot 1 removes slot 1, writes slot 4 and saves 4. Removed slots are not reused,
     * so the count only grows.
     */
    private void saveGpAccount() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, dialogHelper, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, dialogHelper, "GP_Account" + i).name, account)) {
                    AccountStore.remove(dialogHelper, "GP_Account" + i);
                    break;
                }
            }
        }
        addAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    // GroupInfo and GroupItem are stored with Gson, so their fields keep their short names
    private void addAccountRecord() {
        // Incremented before saving, so the new record takes the next slot number.
        mobileApp.COUNTGP++;
        GroupInfo gpgroupInfo = new GroupInfo();// 组
        String escapeUsername = account;
        String value = "";
        gpgroupInfo.name = escapeUsername;
        gpgroupInfo.code = value;
        // Each shareholder name from the server's account info becomes a child item under the
        // account's group.
        for (AccountInfo.Shareholder account : mobileApp.gpAccountInfo.shareholders) {
            String childStr = account.name;

            GroupItem groupItem = new GroupItem();
            groupItem.name = childStr;
            gpgroupInfo.items.add(groupItem);
        }
        AccountStore.save(gpgroupInfo, gson, dialogHelper,
                "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * Stores the local time of this login, formatted as "yyyy-MM-dd HH:mm:ss", under
     * login_time_gp.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String date = df.format(new Date());
        Logger.info("当前时间：" + date);
        mobileApp.spUtils.putString("login_time_gp", date + "");
    }

    /**
     * Request 1 is the phone-verification screen started from getLayoutId. Its result code 0,
     * which is Activity.RESULT_CANCELED, closes the login as well. Result 577 from any request
     * fills the account field from the account_gp_zjzh extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == 577) {
            accountInput.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * Stores the spinner position only when branch selection is on; the position is -1 if the
     * spinner never reported a selection.
     */
    private void saveBusinessCode() {
        if (needBranchSelect == 1) {
            mobileApp.spUtils.putInt("Busines_Code", selectedBranchIndex);
        }
    }

    /**
     * Returns the stored Busines_Code position, used for the spinner's first selection.
     */
    private int getSavedBusinessCode() {
        int value = 0;
        String code = mobileApp.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(code)) {
            value = mobileApp.spUtils.getInt("Busines_Code");
        }
        return value;
    }

    /**
     * Draws four random digits as the captcha image and keeps them for checkAuthCode. In debug
     * mode with auth type 0, the input is pre-filled with those digits. In debug mode with another
     * type, the field keeps its text. Outside debug mode, the field is cleared.
     */
    private void refreshAuthCode() {
        authCodeText = captchaGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));
        captchaGenerator.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(authCodeText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Only type 0 with the switch on is checked here: an empty field or a mismatch stops the
     * login, and a mismatch also draws a new captcha. Example: captcha "4821" with input "4812"
     * fails and refreshes. Every other combination passes, leaving any code to the server.
     */
    private boolean checkAuthCode() {
        if (authCodeType == 0) {
            String code = authCodeInput.getText().toString().trim();
            if (authCodeSwitch == 1) {
                if (code.length() < 1) {
                    showMessage("请输入验证码!");
                    return false;
                }
                if (!authCodeText.equals(code)) {
                    showMessage("验证码不正确!");
                    refreshAuthCode();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Continues the login started by the tap once the READ_PHONE_STATE request (code 122) is
     * answered. When granted, the real IMEI/IMSI are read. When denied or cancelled (empty
     * results), fixed marker strings are sent instead, so the login still goes ahead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(tradeAddresses);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddresses);
                }
                break;
        }
    }

    /**
     * Runs only when the main config's login/qsdm is 0; a missing key reads as -1 and skips it. A
     * saved non-zero brokers_code restores that broker, which rebuilds the addresses and config;
     * otherwise the label asks the user to choose. The account row opens the broker picker only
     * when no broker is set or isTradeLogin is false.
     */
    public void checkBrokerSelection() {
        if (iniConfig.getInt("login", "qsdm", -1) == 0) {
            if (mobileApp.spUtils.getInt("brokers_code") != 0) {// 券商户登录一次未退出
                mobileApp.mBrokersInfo = new PairBean();
                mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
                mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");
                applyBrokerInfo(mobileApp.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
                rootView.findViewById(R.id.rl_account).setOnClickListener(
                        brokerClickListener);
            }
        }
    }

    /**
     * Opens the broker picker from the account row.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };

    /**
     * Receives a broker choice on the main thread and ignores a null info. The broker is applied
     * first, then its code and name are saved, which checkBrokerSelection reads on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final WrapperBean wrapperBean) {
        PairBean info = wrapperBean.getInfo();
        if (info == null) return;
        applyBrokerInfo(info);
        mobileApp.spUtils.putInt("brokers_code", info.code);
        mobileApp.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Shows the broker's name and its appicon_<code> mipmap icon, falling back to login_icon when
     * getIdentifier returns 0. Addresses are gathered from the saved addr_list and from the
     * addr_list/add entry of brokers.cfg. Keys addr1, addr2 and so on are tried up to the number
     * of "|" characters, stopping at the first empty one. Entries are kept only if they name the
     * broker and lack 期权, and are cut before their first "|". A HashSet drops duplicates, so the
     * list order is not defined.
     */
    private void applyBrokerInfo(PairBean infoPair) {
        brokerNameText.setText(infoPair.name);
        mobileApp.mBrokersInfo = infoPair;
        Set<String> addrsSet = new HashSet<>();
        String imgName = "appicon_" + infoPair.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(logTag, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(logTag, "serverAddrList=" + serverAddrList);
            // The "|" count bounds how many addrN keys are tried; for "x|y|z" the count is 2, so
            // addr1 and addr2 are read.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(infoPair.name)) {
                    if (!addr.contains("期权")) {
                        Logger.debug(logTag, "serveraddr:" + addr);
                        addrsSet.add(addr.split("\\|")[0]);
                    }
                }
            }
        }

        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(logTag, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(infoPair.name)) {
                if (!addr.contains("期权")) {
                    Logger.debug(logTag, "localaddr:" + addr);
                    addrsSet.add(addr.split("\\|")[0]);
                }
            }
        }
        List<String> list = new ArrayList<String>();
        list.addAll(addrsSet);
        for (String serverAddr : list) {
            Logger.debug(logTag, "Final addr--->" + serverAddr);
        }
        // The merged list is saved for the server chooser and initData, then narrowed to the
        // user's saved server for the next connection.
        mobileApp.spUtils.putList(list, "addr_trade_gp");
        tradeAddresses = filterAddresses(list, mobileApp.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(logTag, "读取配置文件:trade_server" + infoPair.code + ".ini");
        // The broker's trade config is reloaded and loadAccountConfig runs again, so types, auth
        // codes and branches match the new broker.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Starting at -2 makes the first search use fromIndex -1, which indexOf treats as 0. Each
     * later search starts one past the previous match's start. Example: "a|b|c" finds 1 and then
     * 3, then gets -1, returning 2. Matches of longer needles may overlap: "aaa" with "aa" counts
     * 2.
     */
    private int countOccurrences(String haystack, String needle) {
        int count = 0;
        for (int index = -2; (index = haystack.indexOf(needle, index == -2 ? -1 : ++index)) != -1; ) {
            count++;
        }
        return count;
    }

    /**
     * Skipped while the server chooser is open. An error dialog that is already showing is closed
     * and replaced, so only the latest message is visible. OK opens the server chooser; cancel
     * only closes. Exceptions while showing are logged instead of thrown.
     */
    private void showErrorDialog(String errInfo) {
        if (addressDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", errInfo, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressSelectDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception ex) {
            Logger.info(logTag + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Lists the saved addresses, each labelled by its second "|" field as QuoteUtils numbers it.
     * The entry equal to the current connection address is preselected and marked as the current
     * server. Nothing opens when no addresses are saved. The flag is set before showing, so
     * showErrorDialog stays quiet; confirming reconnects with a one-element list holding the
     * chosen entry and clears the flag.
     */
    private void showAddressSelectDialog() {
        final List<String> addresses = mobileApp.spUtils.getList("addr_trade_gp");
        String addressText = mobileApp.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) return;
        List<String> stringList = new ArrayList<>();
        int defaultIndex = 0;
        for (int index = 0, size = addresses.size(); index < size; index++) {
            String addr = QuoteUtils.getField(addresses.get(index), 2, '|');
            if (TextUtils.equals(addresses.get(index), addressText)) {
                defaultIndex = index;
                addr += " (当前连接服务器)";
            }
            stringList.add(addr);
        }
        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(stringList, defaultIndex, new SingleChoiceDialog.OnConfirmListener() {

            @Override
            public void onItemConfirmed(String choice, int which) {
                List<String> templist = new ArrayList<String>();//重新选择地址
                templist.add(addresses.get(which));
                Logger.debug("address==选择==>" + templist.get(0));
                connectTrade(templist);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Narrows the list to the first address that contains the saved selection; with no selection
     * or no match, the input list itself is returned. Example: ["A|1", "B|2"] with "B" gives
     * ["B|2"], and with "C" gives both.
     */
    private List<String> filterAddresses(List<String> addrs, String addr) {
        List<String> lists = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)) {
            for (String address : addrs) {
                if (address.contains(addr)) {
                    lists.add(address);
                    break;
                }
            }
        }
        if (lists.size() == 0) {
            return addrs;
        }
        return lists;
    }

    private TextWatcher clearWatcher = new TextWatcher() {//清空按钮读取账号监听器
        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        // The clear button is shown only while the account field holds text, including text set in
        // code.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Spinner adapter over the static branchItems. A list that hasn't been built reports zero
     * rows, and each position serves as both item and id.
     */
    private class BranchAdapter extends BaseAdapter {

        private BranchAdapter() {
        }

        @Override
        public int getCount() {
            return null == branchItems ? 0 : branchItems.length;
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
            // Recycled rows keep their ViewHolder in the view tag, so the text view isn't looked
            // up again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.branchText = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows only the name before the first comma; the value after it is read in the
            // spinner's selection listener.
            String[] depItem = branchItems[position].split(",");
            holder.branchText.setText("" + depItem[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView branchText;
        }
    }

    /**
     * One option parsed from the trade config, used for both account types and auth-code types;
     * the name is shown in the choosers and the id is stored and sent.
     */
    private class AccountType {
        public String typeName = "";
        public int typeId;
        public int typeFlag;
    }

}
