/*
 * Drives a trading-account login screen, from configuration and saved preferences to a finished
 * login. On start it loads broker and login configuration to build the account-type and
 * security-type choices, and restores the saved account and online time. It also shows a locally
 * generated captcha when configured. Pressing login checks the input, gets the phone-state
 * permission, and connects the app-wide trade network object with this fragment's handler. From
 * then on, processMessage moves the flow forward: it sends the login request, then runs the hint,
 * mutual-info and confirmation dialogs, and finally completeLogin saves state and finishes the
 * activity. Failures offer a server picker that reconnects to one chosen address, and a broker
 * picked elsewhere arrives through EventBus and rebuilds the address list and the type options.
 */
package com.sellalia.ui.lianxun.login;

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
import com.sellalia.common.bean.StringRecord;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleButtonDialogFragment;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shared state lives both here and on the app object. Fields such as account, tradePassword,
 * accountType and authType are captured at login time and reused by later retries and confirmation
 * requests.
 */
public class LianXunQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LianXunQLLoginQQFragment";
    /**
     * Serializer handed to AccountStore for reading and writing the saved account records.
     */
    public Gson gson = new Gson();

    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout timeLayout;
    private TextView timeText;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private Button checkButton;
    private RelativeLayout authCodeLayout;
    private TextView clearButton;
    private LoginSeekBarPopup popupWindow;

    /**
     * Loaded lazily by loadAccountConfig and replaced in updateBrokerInfo after the app rebuilds
     * its configuration for a new broker.
     */
    private IniFile tradeConfig = null;
    /**
     * Holds the security-code text captured when the login message arrives, and is later
     * overwritten with the new password in modfiyPwd. It is copied into the shared account info on
     * success.
     */
    private String inputCode;
    public SpUtils fileHelper;
    /**
     * Stays -1 until initViews reads the config; only the value 1 shows the captcha row and makes
     * validateAuthCode check the captcha.
     */
    private int authCodeSwitch = -1;
    /**
     * Digits of the captcha currently drawn; validateAuthCode compares the typed text against this
     * value.
     */
    private String authCodeText;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * Code of the selected account type, taken from the saved preference or the first configured
     * option.
     */
    private int accountType;
    /**
     * Code of the selected security method. Code 0 means the local captcha and code 4 sends the
     * typed code with the login request.
     */
    private int authType;
    /**
     * Keyed 0..n-1 in the order the entries appear in the config, so get(i) works like list
     * indexing.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authTypes = new SparseArray<>();
    /**
     * Kept so a second failure can replace a dialog that is still showing, and so processMessage
     * can avoid stacking a message on top of it.
     */
    private DialogUtils errorDialog;
    /**
     * True while the server picker is open; showErrorDialog returns early so no error dialog
     * covers the picker.
     */
    private boolean selectingAddress;
    /**
     * Addresses handed to connectTradeServer: either the single saved preferred address or every
     * address for the current broker.
     */
    private List<String> addressList;
    /**
     * Captured on the login click and reused by retries in processMessage and by saveLoginState.
     */
    private String account;
    private String tradePassword;
    /**
     * Single character taken from the risk URL in showMutualInfoDialog and passed to
     * RiskCheckActivity.
     */
    private String protocolIndex;

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this opens the phone verification screen with request code
        // 1 when the SMS switch is on and no phone is stored; onActivityResult finishes the
        // activity if that screen is cancelled.
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString(("phone")))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void initViews() {
        //隐藏标题栏
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);


        // Must be read here, because initData, which runs after this, uses it to decide whether
        // the captcha row is shown.
        authCodeSwitch = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        timeText = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        // COUNTQQ is the highest index of the saved account records; saveAccountRecord scans up to
        // it and appends after it.
        fileHelper = SpUtils.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);

        // Keeps the clear button's visibility in step with whether the account field has text.
        accountEdit.addTextChangedListener(textWatcher);
        setListeners();
    }

    @Override
    public void initData() {
        // initBroker can already call loadAccountConfig through updateBrokerInfo, so the
        // configuration may be parsed twice here; the second parse reads the same config again.
        initBroker();//初始化券商信息
        loadAccountConfig();//加载账号类型等配置信息
//        通过sharedpreferences读取账号并进行显示
        String accountCode = app.spUtils.getString("account_qq");
        // Places the cursor at the end of the restored account text.
        if (!TextUtils.isEmpty(accountCode)) {
            accountEdit.setText(accountCode);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
//        时间
        String time = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved online time wins; otherwise the app's current default is shown.
        if (!TextUtils.isEmpty(time)) {
            timeText.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            timeText.setText(app.ProgressTimeQQ + "分钟");
        }
        //开启验证码
        if (authCodeSwitch == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        //筛选交易地址
        addressList = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Sets up the security-code widgets from authTypes. The chosen code is the saved preference,
     * or else the first option's code. With one option, the widgets follow that option alone. With
     * several options, the button shows the label of the chosen code. For example, with options 0
     * and 4 and a saved 4, the button reads option 4's label, the captcha image is hidden and
     * authType becomes 4. Nothing changes when authTypes is empty.
     */
    private void updateAuthCodeUi() {
        if (authTypes.size() > 0) {
            int code = app.spUtils.getInt("auth_code_qq", -1);
            if (code == -1) {
                code = authTypes.get(0).code;
            }
            // A single option needs no switching, so the switch button appears only for a
            // non-captcha method, where it just shows that option's label.
            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(2);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }

            } else {
                // Finds the label for the chosen code; if no option matches, the button keeps its
                // previous text.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == code) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
//                此处安全认证为验证码时对按钮进行处理，且隐藏显示验证码按钮和口令验证按钮
                if (code == 0) {
                    authCodeEdit.setInputType(2);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }
            // Stored even when it comes from a saved preference that none of the current options
            // match.
            authType = code;
        }
    }

    //用户登录界面的个别控件的按钮赋予监听事件
    protected void setListeners() {

        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void processMessage(Message msg) {
        // Receives the handler messages sent by the trade network object and by this fragment's
        // own requests. Each branch that ends in failure redraws the captcha so a used code cannot
        // be resubmitted.
        switch (msg.what) {
            case 100: {
                // This is the step after connectTradeServer: the login request is built only when
                // this message arrives, so the fields are read again here.
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    tradePassword = passwordEdit.getText().toString().trim();
                    inputCode = authCodeEdit.getText().toString().trim();
                    startLogin(account, tradePassword, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copies the login parameters into the shared account info, because later
                    // confirmation, agreement and password requests read the password and account
                    // from there.
                    app.qqAccountInfo.basicInfo.authType = authType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = tradePassword;
                    app.qqAccountInfo.basicInfo.authCode = inputCode;
                    //账号记录(不记录交易密码)
                    app.spUtils.putString("ACCOUNT"+account, "");
                    //提示账号信息
                    if (app.qqSdxEnable) {
                        String accountHint = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showMutualInfoDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showMutualInfoDialog();
                        }
                    } else {
                        completeLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = inputCode;
                    app.isTradeLogin = true;
                    this.saveLoginState();
                    saveLoginTime();
                    getActivity().finish();
                }
                break;
            }
            case 106: {
                dismissLoading();
                if (msg.arg1 == 1) {
                    // arg1 1 gets the server-selection error dialog; any other arg1 shows the text
                    // carried in obj, if there is any.
                    showErrorDialog("连接交易服务器失败!");//尝试连接备单地址
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            }
            case 102: {
                if (msg.obj instanceof String) {
                    String info = (String) msg.obj;
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    // When the broker code is 34 and the server reports a machine binding, the
                    // login is retried at once with authType 1. The loading indicator stays up,
                    // and the fields captured earlier are reused.
                    if (qsdm == 34 && info.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        startLogin(account, tradePassword, accountType);
                        return;
                    }
                    dismissLoading();
                    // Connection failures get the dialog that offers another server, instead of a
                    // plain message.
                    if (info.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        showMessage(((String) msg.obj));
                    }
                }
                refreshAuthCode();
                break;
            }
            case 204: {
                dismissLoading();
                // Tells a failure with the network available apart from having no network; only
                // the first offers a server change.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            }
        }
    }


    /**
     * Shows the server's mutual-info text with the buttons the server supplied, then acts on the
     * value of the button pressed. Values 1 and 2 complete the login, 3 and 4 open the risk page,
     * and 5 opens the confirmation dialog; other values only close the dialog. With no mutual-info
     * text, login completes at once.
     */
    private void showMutualInfoDialog() {
        String mutualInfo = app.qqAccountInfo.basicInfo.mutualInfo;
        if (!TextUtils.isEmpty(mutualInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", mutualInfo);
            String button = app.qqAccountInfo.basicInfo.mutualButtons;
            String title = app.qqAccountInfo.basicInfo.mutualTitle;
            bundle.putString("dialog_title", title);
            bundle.putString("dialog_button", button);
            Log.d(TAG, "mutualInfoClick: mutualInfo = "+button);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    refreshAuthCode();
                    dialog.dismiss();
                    if ("1".equals(item.value) || "2".equals(item.value)) {
                        completeLogin();
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {
                        String url = app.qqAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(url)) {
                            // The https test is covered by the http test; URLs with neither prefix
                            // are treated as an internal reference. For example, "a,2b" gives
                            // protocolIndex "2". A URL without a comma throws and falls back to
                            // "1".
                            if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https")) {
                                try {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: "+protocolIndex);
                                } catch (Exception e) {
                                    protocolIndex = "1";
                                }
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    // Uses request code 1, the same code as the phone verification
                                    // screen, so a cancelled risk check also finishes the activity
                                    // in onActivityResult.
                                    startActivityForResult(intent, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(url);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    } else if ("5".equals(item.value)) {
                        showConfirmDialog(item.value);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            completeLogin();
        }
    }

    /**
     * The market argument is the button value, 5, and it is forwarded to sendRiskAnswer. When the
     * two confirmation texts join to an empty string, login completes without a dialog.
     */
    private void showConfirmDialog(final String market) {
        Bundle bundle = new Bundle();
        String infoContent = app.qqAccountInfo.basicInfo.confirmContent + app.qqAccountInfo.basicInfo.confirmContentExtra;
        if (TextUtils.isEmpty(infoContent)) {
            completeLogin();
        } else {
            bundle.putString("dialog_title", getString(R.string.lianxun_txt_confirm_title));
            bundle.putString("dialog_content", infoContent);
            bundle.putString("dialog_button", "5,确认|");

            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    // Sends the signed agreement and then the risk answer. An exception in either
                    // one is only printed, and the login still completes below.
                    try {
                        StringRecord stringRecord = new StringRecord();
                        stringRecord.code = "y";
                        // Line breaks are removed from the agreement text before it is sent in the
                        // record.
                        stringRecord.name = app.qqAccountInfo.basicInfo.agreementContent.replace("\r", "").replace("\n", "");
                        stringRecord.market = "1";
                        stringRecord.value = app.qqAccountInfo.basicInfo.accountId;
                        stringRecord.remark = app.qqAccountInfo.basicInfo.tradePassword;
                        sendAgreement(stringRecord);

                        sendRiskAnswer(market);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshAuthCode();
                    dialog.dismiss();
                    completeLogin();
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    }

    /**
     * Sets this fragment's handler so replies come back to processMessage, then sends the account
     * id, the stored password and the market code as a confirmation.
     */
    private void sendRiskAnswer(String market) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = market;
        app.mTradeqqNet.sendConfirmation(accountRequest);
    }

    /**
     * The handler is set first so the reply to the risk signing reaches processMessage.
     */
    private void sendAgreement(StringRecord stringRecord) {
        app.mTradeqqNet.setHandler(handler);
        TradeRequests.sendRiskSign(app.mTradeqqNet, stringRecord);
    }

    /**
     * When the server asks for a password change, finishing is postponed: the change dialog runs,
     * and the reply with arg1 25 in processMessage finishes instead.
     */
    private void completeLogin() {
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPasswordDialog();
        } else {
            app.isTradeLogin = true;
            // Posted sticky, so subscribers that register later still receive the login state.
            EventBus.getDefault().postSticky(new IntPair(0, 0));
            saveLoginState();
            saveLoginTime();
            getActivity().finish();//结束当前子Activity
        }
    }

    //    修改密码
    private void showModifyPasswordDialog() {
        // The dialog's choice callback is its confirm action; modfiyPwd reads the three fields
        // from the inflated view.
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks the old, new and confirm fields in that order and stops at the first empty or
     * mismatched one with a toast. Only then does it send a change of kind 4.
     */
    public void modfiyPwd(View dialogView) {
        EditText oldPwd = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText newPwd = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText confirmPwd = (EditText) dialogView.findViewById(R.id.et_confirmPwd);
        String pwd = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newpwd = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newpwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmpwd = confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmpwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newpwd, confirmpwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Saved before sending so the reply with arg1 25 can store the new value as the auth code.
        inputCode = newpwd;
        sendPasswordChange(pwd, newpwd, 4);
    }

    /**
     * The old and new values travel in name and value, and the account id and stored password
     * identify the account.
     */
    private void sendPasswordChange(String oldValue, String newValue, int type) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldValue;
        paramItem.value = newValue;
        paramItem.kind = type;
        app.mTradeqqNet.changePassword(paramItem);
    }

    private void saveLoginTime() {//记录登录时间
        // Time is stored as text in year-month-day hour:minute:second format under the login time
        // key.
        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date =new Date();
        String str = sdf.format(date);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_qq", "" + str);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            //点击登录 根据输入框的输入开始账户登录
            account = accountEdit.getText().toString().trim();
            tradePassword = passwordEdit.getText().toString().trim();
            // 获取编辑框中的账号信息
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            if (TextUtils.isEmpty(tradePassword)) {
                showToast("输入密码不能为空！");
                return;
            }
            // Captcha check only; the other security codes are checked by the server.
            if (!validateAuthCode()) {
                return;
            }
            // 动态权限配置
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTradeServer(addressList);//去连接对应的交易服务器地址
            }
        } else if (id == R.id.layout_loginqq_on) {
            //上线时间
            popupWindow = new LoginSeekBarPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String progressTime) {
                        timeText.setText(progressTime + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", progressTime);
                        app.ProgressTimeQQ = progressTime;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            // Request code 0; the result code 577 handled in onActivityResult fills the account
            // field from the chosen record.
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型"+accountTypes.size());
            // A single account type has nothing to choose, so the picker opens only for two or
            // more.
            if (accountTypes.size() > 1) {
                showAccountTypeDialog(accountTypes);
            } else {
                return;
            }
        } else if (id == R.id.bt_check) {
            // The switch dialog opens only when more than one security method is configured.
            if (authTypes.size() > 1) {//两种安全认证方式之间进行动态切换
                showAuthTypeDialog(authTypes);
            } else {
                return;
            }
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Parses the login section of the trade config. Each '|'-separated entry is split on commas
     * into a label, a code and a flag. Account entries take the code from field 2, while security
     * entries take it from field 3 and the flag from field 2. It then picks the current account
     * type and refreshes the security widgets.
     */
    private void loadAccountConfig() {
        if (tradeConfig == null) {
            tradeConfig = app.getTradeCfg();
        }

        String account = tradeConfig.getString("login", "账号类型", "");
        String authcode = tradeConfig.getString("login", "安全方式", "");
        app.fileVersion = tradeConfig.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + account);
        Logger.debug(TAG, "安全方式:" + authcode);

        // Splitting an empty string still yields one empty entry, so accountTypes always has an
        // index 0 for the fallback below.
        String[] types = account.split("\\|");
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountOption option = new AccountOption();
                option.label = QuoteUtils.getField(types[i], 1, ',');
                option.code = QuoteUtils.getIntField(types[i], 2, ',');
                option.flag = QuoteUtils.getIntField(types[i], 3, ',');
                accountTypes.put(i, option);
            }
        }
        //弹出账号类型选框的时候，该值默认是-1，随意需要变成具体的值才能进行显示
        int id = app.spUtils.getInt("account_type_qq", -1);
        if (id == -1) {
            id = accountTypes.get(0).code;
        }
        //账号类型设定，7是客户号，其余都是资金账户
        if (id == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        accountType = id;
        //解析安全认证方式的字段项，authTypes存储安全认证方式的各种指
        String[] authCodes = authcode.split("\\|");
        authTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < authCodes.length; i++) {
                AccountOption option = new AccountOption();
                option.label = QuoteUtils.getField(authCodes[i], 1, ',');
                option.code = QuoteUtils.getIntField(authCodes[i], 3, ',');
                option.flag = QuoteUtils.getIntField(authCodes[i], 2, ',');
                authTypes.put(i, option);
            }
        }
        //用来处理安全种类的各种变换，动态进行配置
        updateAuthCodeUi();
    }

    /**
     * One configured choice: the label shown in pickers, the code sent or compared, and a flag
     * that is parsed but not read in this class.
     */
    private class AccountOption {
        public String label = "";
        public int code;
        public int flag;
    }

    /**
     * Builds the picker labels in index order and preselects the entry whose code matches
     * accountType; with no match, the first entry is preselected. The choice is saved and the
     * label is updated at once.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                selected = i;
            }
            items[i] = options.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same picker for the security method. Choosing code 0 shows and redraws the captcha, and any
     * other code hides it and clears the field. The choice is saved under auth_code_qq for
     * updateAuthCodeUi.
     */
    private void showAuthTypeDialog(final SparseArray<AccountOption> options) {
        String[] items = new String[options.size()];
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == authType) {
                selected = i;
            }
            items[i] = options.get(i).label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, selected, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String item, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                authType = options.get(position).code;
                if (options.get(position).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(2);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Clears the picker flag and asks the app to build the trade connection for the given
     * addresses. A null connection means no address was available. An existing connection goes
     * straight to the pre-login handshake, while a new one connects first. Either way, the next
     * step arrives as a handler message.
     */
    private void connectTradeServer(List<String> addressList) {
        selectingAddress = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        //根据连接状态选择建立连接或直接发送登录前的握手
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * Device id lookup is asynchronous; the login is sent from its callback, with a locally
     * generated id if the lookup fails.
     */
    public void startLogin(final String account, final String tradePassword, final int accountType) {
        //获取设备Id，失败时使用本地生成的Id
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                doLogin(account, tradePassword, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                doLogin(account, tradePassword, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the login request from the arguments, the saved phone, the device ids and the broker's
     * branch code.
     */
    private void doLogin(String account, String tradePassword, int accountType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;//登录的账户类型
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = tradePassword;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getDeviceId(context);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // Only method 4 carries the typed code to the server. The local captcha, code 0, was
        // already checked in validateAuthCode and is sent as an empty string.
        if (authType == 4) {//登录安全认证方式
            loginRequest.authType = authType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginRequest.authType = authType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(loginRequest);

        // A JSON copy of the request is kept on the app object, password included.
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * Saves the account for the next start and updates the saved account records. It then starts
     * the heartbeat on its own thread and announces the login with an IntPair event.
     */
    private void saveLoginState() {
        app.spUtils.putString("account_qq", account);
        saveAccountRecord();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new IntPair(1, 3));
    }

    /**
     * Scans records 0..COUNTQQ and removes the first one whose name equals the account, then
     * appends a fresh record and saves the new count. For example, with COUNTQQ at 2 and the
     * account in record 1, record 1 is removed and the new record is saved as QQ_Account3. Index
     * gaps can appear, which is why a null load is skipped.
     */
    private void saveAccountRecord() {
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, fileHelper, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, fileHelper, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(fileHelper, "QQ_Account" + i);
                    break;
                }
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    private void addAccountRecord() {
        // The count is raised first, so the new record takes the next unused index.
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        String code = account;
        String name = "";
        groupInfo.name = code;
        groupInfo.code = name;
        // Each shareholder name of the logged-in account becomes one item in the record.
        for (AccountInfo.Shareholder item : app.qqAccountInfo.shareholders) {
            name = item.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = name;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, fileHelper, "QQ_Account" + app.COUNTQQ);//保存账号记录
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Request code 1 is shared by the phone verification screen and the risk check. A cancel
        // from either one closes the screen, and result 273 from either one shows the test
        // confirmation.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            activity.finish();
        } else if (resultCode == 577) {
            // Result 577 comes from the account manager and carries the chosen account under
            // account_qq_zjzh.
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        if (requestCode == 1 && resultCode == 273) {
            showTestConfirmDialog();
        }
    }

    private void showTestConfirmDialog() {
        SingleButtonDialogFragment.newInstance(getString(R.string.txt_tip),
                getString(R.string.lianxun_txt_test_confirm), new SingleButtonDialogFragment.OnButtonOkListener() {
                    @Override
                    public void onOkClick(SingleButtonDialogFragment dialog) {
                        dialog.dismiss();
                    }
                }).show(getFragmentManager(), "");
    }

    /**
     * Draws a new 4-digit captcha and keeps its text for validateAuthCode. In debug builds the
     * field is filled with the answer when the captcha method is active. In other builds the field
     * is always cleared, which also wipes any typed password-style code.
     */
    private void refreshAuthCode() {

        authCodeText = authCodeGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptcha(authCodeText));
        authCodeGenerator.createCaptcha(authCodeText).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(authCodeText);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Passes at once when the method is not the captcha, or when the captcha switch is off.
     * Otherwise it rejects an empty field, and it rejects a wrong code and draws a new captcha so
     * the same guess cannot be retried.
     */
    private boolean validateAuthCode() {
        if (authType != 0) {
            return true;
        }

        String code = authCodeEdit.getText().toString().trim();
        if (authCodeSwitch != 1) {
            return true;
        }

        if (code.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!authCodeText.equals(code)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }


    /**
     * Handles request code 122 from the login click. The connection is made either way; without
     * the permission, fixed placeholder texts replace the phone identifiers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                //有权限添加
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTradeServer(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addressList);
                }
                break;
            }
        }
    }

    //    设置券商信息和选择服务器
    private TextView brokerText;
    /**
     * The broker name text above and this icon are set by updateBrokerInfo.
     */
    private ImageView brokerIcon;
    /**
     * A click on the account row opens the broker selection screen; the choice comes back as a
     * WrapperBean event in onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * 初始化券商信息
     */
    public void initBroker() {
        //仅券商代码为0时处理券商选择
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        // Broker selection applies only when the login config gives broker code 0; a missing key
        // reads as -1 and skips it.
        if (qsdm != 0) return;
        // A saved broker restores its name, icon, addresses and type options through
        // updateBrokerInfo.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        } else {
            brokerText.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens the broker selection screen only when no broker is set or
        // isGpLogin is false.
        if (app.mBrokersInfo == null || (!app.isGpLogin)) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Receives the broker picked on the selection screen, on the main thread. A null payload is
     * ignored; otherwise the broker is applied and then saved for the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean message) {
        PairBean bean = message.getInfo();
        if (bean == null) {
            return;
        }
        updateBrokerInfo(bean);
        app.spUtils.putInt("brokers_code", bean.code);
        app.spUtils.putString("brokers_name", bean.name);
    }

    /**
     * Shows the broker's name and icon, using the default icon when no appicon_<code> resource
     * exists. It gathers the broker's trade addresses from the saved server list and from the
     * bundled brokers.cfg, skipping entries that contain the stock marker. It keeps the part
     * before the first '|' of each entry and removes duplicates through a set, so order is not
     * kept. Finally it saves the list, reapplies the preferred address, and reloads the config and
     * type options.
     */
    private void updateBrokerInfo(PairBean bean) {
        brokerText.setText(bean.name);
        app.mBrokersInfo = bean;
        String imageName = "appicon_" + bean.code;
        int imgId = getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        HashSet<String> addressSet = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");//获取交易服务器的全部地址
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters sets the upper limit for the keys addr1, addr2 and so
            // on, and the scan stops at the first missing key.
            int counts = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= counts; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) break;
                if (serveraddr.contains(bean.name) && !serveraddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serveraddr);
                    addressSet.add(serveraddr.split("\\|")[0]);
                }
            }
        }
        //读取本地配置中的券商地址
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);

        // The same scan runs over the bundled list, so an address found in both sources is kept
        // only once.
        int counts = countOccurrences(addrList, "|");
        for (int i = 1; i <= counts; i++) {
            String localaddr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) break;
            if (localaddr.contains(bean.name) && !localaddr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + localaddr);
                addressSet.add(localaddr.split("\\|")[0]);
            }
        }

        List<String> addressList = new ArrayList<>();
        addressList.addAll(addressSet);
        for (String address : addressList) {
            Logger.debug(TAG, "Final addr--->" + address);
        }
        // The full list is saved, not the filtered one, so the server picker can still offer every
        // address.
        app.spUtils.putList(addressList, "addr_trade_qq");//存储当前用户选择券商的全部交易地址
        this.addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_qq"));
        // The trade config is rebuilt for the new broker before it is parsed again, so the account
        // and security types match that broker.
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();

        loadAccountConfig();
    }

    /**
     * Counts matches by searching again from one past each hit; the first pass starts at index 0.
     * For example, "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String source, String target) {
        int count = 0;
        for (int index = -2; ; ) {
            if (index == -2) {
                index = -1;
            }
            index = source.indexOf(target, index + 1);
            if (index != -1) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Does nothing while the server picker is open. A dialog already showing is closed and
     * replaced. Pressing OK opens the server picker, and pressing cancel only closes the dialog.
     */
    private void showErrorDialog(String content) {
        if (selectingAddress) {//正在选择备单地址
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
            errorDialog = new DialogUtils(context, "提示", content, null, true);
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

    /**
     * Lists every saved address for the broker, labelled by field 2 of its '|' parts, and marks
     * and preselects the address currently connected. Confirming reconnects using only the chosen
     * address. Nothing is shown when no addresses are saved.
     */
    private void showServerSelectDialog() {
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        int position = 0;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> items = new ArrayList<>();
        int counts = 0;
        for (String address : addresses) {
            String desc = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, currentAddress)) {
                position = counts;
                desc += " (当前连接服务器)";
            }
            items.add(desc);
            counts++;
        }

        selectingAddress = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(items, position, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int position) {
                List<String> addressList = new ArrayList<>();
                addressList.add(addresses.get(position));
                Logger.debug("address==选择==>" + addressList.get(0));
                connectTradeServer(addressList);
                // connectTradeServer already clears this flag; it is cleared again after the call
                // returns.
                selectingAddress = false;
            }
        });
        dialog.show();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the account field has text.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns a one-element list with the first address containing the selected text. It falls
     * back to the full input list when nothing is selected or nothing matches. For example, with
     * ["a|A","b|B"], "B" gives ["b|B"] and "C" gives the full list.
     */
    private List<String> filterAddresses(List<String> addresses, String selected) {
        List<String> resultList = new ArrayList<>();
        if (!TextUtils.isEmpty(selected)) {
            for (String address : addresses) {
                if (address.contains(selected)) {
                    resultList.add(address);
                    break;
                }
            }
        }
        if (resultList.size() == 0) {
            return addresses;
        }
        return resultList;
    }
}
