/*
 * Drives the trading-account login screen from first display to a finished session. The flow
 * starts with form setup: configuration decides which account types, verification methods and
 * branch list are shown, and saved preferences pre-fill the form. A login tap validates the form,
 * then obtains phone-state identifiers and connects the shared trade network object on the app.
 * After that, handler messages routed to processMessage sequence the steps: login request, notice
 * and risk dialogs, an optional password change, and finishLogin. Most state is shared through the
 * app object (network client, account info, preference storage), so the order of these calls
 * matters.
 */
package com.sellalia.ui.lianxun.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import com.sellalia.common.protocol.TradeRequests;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that owns the login form and reacts to trade-network replies. It rebinds the network
 * handler to itself before each request so that replies arrive in processMessage.
 */
public class LianXunQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "LianXunQLLoginGpFragment";
    private ImageView ivYybSelect;
    private ImageView ivUser;
    private RelativeLayout rlYybCode;
    private EditText etAuthCode;
    private ImageView ivAuthCode;
    private RelativeLayout rlLoginAuthCode;
    private Button btCheck;
    public Gson gson = new Gson();
    private Spinner spinnerYyb;
    private YybAdapter yybAdapter = null;
    /**
     * Set to 1 by refreshYybView when the trade config asks for a branch, otherwise -1.
     * saveYybCode persists the branch only when this is 1.
     */
    private int yybRequired = -1;
    /**
     * Static, so every instance of this fragment shares it. Each entry has the form "name,code",
     * built by refreshYybView and read by the spinner adapter and its selection listener.
     */
    private static String[] depAccounts;
    private String selectedYyb = "";
    /**
     * Spinner position of the chosen branch. It stays -1 until the spinner reports a selection.
     */
    private int yybIndex = -1;


    /**
     * Read from the LoginAuthCode section. When it is 1, the verification row is shown and
     * checkAuthCode compares the typed text with the generated captcha.
     */
    private int authCodeEnabled = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Four-digit code most recently drawn by refreshCaptcha. checkAuthCode compares user input
     * against it.
     */
    private String captchaCode;
    private IniFile tradeCfg = null;
    /**
     * Keys run 0..n-1 in config order, so get(i) is used as a plain list index by the dialogs and
     * by the default-selection code.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<AccountTypeItem>();
    /**
     * Filled the same way as accountTypes, but from the verification-method config line, where
     * code and subType sit in swapped field positions.
     */
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<AccountTypeItem>();


    private TextView tvTitle, tvBack, tvAccountType;
    private EditText etUser, etPwd;
    private Button btnLogin;
    private TextView tvLoginMinute;

    /**
     * Addresses handed to connectTrade on a login tap. filterAddresses narrows them to the user's
     * selected server when one matches.
     */
    private List<String> tradeAddrs;
    private String account, password;
    private LinearLayout layoutLoginOn;
    LoginSeekBarPopup progressPopup;


    private TextView tvYyb;
    /**
     * Verification text kept for the account info after login. modfiyPwd overwrites it with the
     * new value, so the arg1 25 branch stores the changed one.
     */
    private String authInput;
    public SpUtils storage;

    private int accountType;//账号类型
    /**
     * The code only checks the captcha locally when this is 0, and only sends the typed code in
     * the login request when it is 4. The 102 error path may force it to 1 before retrying.
     */
    private int authCodeType;//认证方式，0图片认证码，4交易口令

    private List<ServerInfo> loginItems = new ArrayList<>();
    private String protocolIndex;
    private DialogUtils alertDialog;
    /**
     * True while the server list dialog is open. showErrorDialog returns early in that state, and
     * connectTrade clears the flag.
     */
    private boolean serverSelecting;
    private TextView tvClear;

    private QlMobileApp mobileApp;
    protected IniFile zhongtaiConfig;

    /**
     * Besides returning the layout, this binds mobileApp and iniConfig, which initViews and
     * initBrokerView read later. When SmsSwitch/switch is 1 and no phone is stored, it launches
     * AuthCodeActivity with request code 1. onActivityResult closes the host activity if that
     * screen comes back cancelled.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniConfig = app.getMIniFile();//读取配置文件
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
     * Every trade-network reply for this screen lands here, because each request first calls
     * setHandler(handler). The value of what picks the stage and arg1 picks the outcome within it.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // With arg1 0 the current form text is re-read and the login request is started.
                // authInput is captured now so that a later success branch stores the same value.
                if (msg.arg1 == 0) {
                    account = etUser.getText().toString().trim();
                    password = etPwd.getText().toString().trim();
                    authInput = etAuthCode.getText().toString().trim();
                    startLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    mobileApp.gpAccountInfo.basicInfo.authType = authCodeType;
                    mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authInput;
                    mobileApp.spUtils.putString("ACCOUNT" + account, "");
                    if (app.gpSdxEnable) {
                        String disableLogin = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(disableLogin)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", disableLogin);
                            bundle.putString("dialog_button",
                                    getString(R.string.ql_ok));
                            final SDXFragmentDialog sdxFragmentDialog = SDXFragmentDialog.newInstance(bundle);
                            sdxFragmentDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    sdxFragmentDialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            sdxFragmentDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        checkPasswordThenLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("\u8ba4\u8bc1\u53e3\u4ee4\u4fee\u6539\u6210\u529f\uff0c\u8bf7\u4e0b\u6b21\u4f7f\u7528\u4fee\u6539\u540e\u7684\u65b0\u8ba4\u8bc1\u53e3\u4ee4\u767b\u5f55\u4ea4\u6613");
                    mobileApp.gpAccountInfo.basicInfo.authCode = authInput;
                    mobileApp.isGpLogin = true;
                    finishLogin();
                    saveLoginTime();
                    saveYybCode();
                    getActivity().finish();
                }

                break;
            // When the connection fails, a network check chooses between an error dialog (which
            // offers server selection) and a plain toast. The captcha is always regenerated so the
            // old code cannot be reused.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                } else {
                    Toast.makeText(context, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38,\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
            // The logged-in flag is cleared first, so nothing downstream treats the session as
            // live. arg1 1 shows the connection error dialog; otherwise a String payload is shown
            // as a toast.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
            // For broker code 34, an error containing one specific text switches authCodeType to 1
            // and resends the login with the same credentials. That path returns before
            // dismissLoading and refreshCaptcha, so the loading indicator stays up across the
            // retry.
            case 102: {
                if (msg.obj instanceof String) {
                    String errorStr = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if (errorStr.contains("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a")) {
                            Logger.info("\u60a8\u7684\u8d26\u6237\u5df2\u505a\u8fc7\u673a\u5668\u7ed1\u5b9a");
                            {
                                authCodeType = 1;
                                startLogin(account, password, accountType);
                            }
                            return;
                        }

                    }
                    dismissLoading();
                    // A payload containing the connection-failure text goes to the
                    // server-selection error dialog instead of a plain message. An open
                    // alertDialog also suppresses the plain message, so two prompts never stack.
                    if (errorStr.contains("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25")) {
                        showErrorDialog("\u8fde\u63a5\u4ea4\u6613\u670d\u52a1\u5668\u5931\u8d25!");
                        return;
                    }
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
            }
        }
    }

    /**
     * 是否弹出风险揭示书等对话框
     */
    private void showRiskDialog() {
        String mutualInfo = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(mutualInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", mutualInfo);
            String safeTitle = app.gpAccountInfo.basicInfo.riskButtons;
            bundle.putString("dialog_title", app.gpAccountInfo.basicInfo.riskTitle);
            bundle.putString("dialog_button", safeTitle);
            Log.d(TAG, "mutualInfoClick: mutualInfo = " + safeTitle);
            final SDXFragmentDialog sdxFragmentDialog = SDXFragmentDialog.newInstance(bundle);
            sdxFragmentDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    refreshCaptcha();
                    sdxFragmentDialog.dismiss();
                    if ("1".equals(item.value) || "2".equals(item.value)) {
                        checkPasswordThenLogin();
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {
                        String nXConfirmUrl = app.gpAccountInfo.basicInfo.confirmUrl;
                        if (!TextUtils.isEmpty(nXConfirmUrl)) {
                            // A value starting with "http" is opened by the system VIEW intent, so
                            // the browser or a matching app handles it.
                            if (nXConfirmUrl.toLowerCase().startsWith("http") ||
                                    nXConfirmUrl.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.setData(Uri.parse(nXConfirmUrl));
                                startActivity(intent);
                            } else {
                                // Any other value is treated as a comma list, and the first
                                // character of its second field becomes the protocol index. For
                                // example, "a,2b" gives "2". If there is no second field, or it is
                                // empty, an exception is thrown and the index falls back to "1".
                                try {
                                    String[] rUrl = nXConfirmUrl.split(",");
                                    String content = rUrl[1];
                                    protocolIndex =content.substring(0,1);
                                    Log.d(TAG, "mutualInfoClick: "+protocolIndex);
                                } catch (Exception e) {
                                    protocolIndex= "1";
                                }
                                try {
                                    // Uses request code 1, the same code as the SMS screen, so a
                                    // cancelled result also finishes the host activity in
                                    // onActivityResult.
                                    Intent it = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index",protocolIndex);
                                    bundle.putInt("from_where", 2);
                                    it.putExtras(bundle);
                                    startActivityForResult(it, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } else if ("5".equals(item.value)) {
                        showConfirmDialog(item.value);
                    }
                }
            });
            sdxFragmentDialog.show(getFragmentManager(), "riskInfo");
        } else {
            checkPasswordThenLogin();
        }
    }

    /**
     * The body is confirmContent followed by confirmContentExtra. If that text is empty, the login
     * proceeds without a dialog. The button spec has the form "<value>,<label>|" with value 5.
     */
    private void showConfirmDialog(final String answer) {
        Bundle bundle = new Bundle();
        String confirmContent = app.gpAccountInfo.basicInfo.confirmContent + app.gpAccountInfo.basicInfo.confirmContentExtra;
        if (TextUtils.isEmpty(confirmContent)) {
            checkPasswordThenLogin();
        } else {
            bundle.putString("dialog_title", getString(R.string.lianxun_txt_confirm_title));
            bundle.putString("dialog_content", confirmContent);
            bundle.putString("dialog_button", "5,\u786e\u8ba4|");
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    // The risk signature and the answer are sent inside one try block, so a
                    // failure in either is only printed. refreshCaptcha and checkPasswordThenLogin
                    // still run, so the login continues whether or not the requests succeeded.
                    try {
                        StringRecord record = new StringRecord();
                        record.code = "y";
                        // Carriage returns and line feeds are removed from confirmCode before it
                        // is sent in the name field.
                        record.name = app.gpAccountInfo.basicInfo.confirmCode.replace("\r", "").replace("\n", "");
                        record.market = "1";
                        record.value = app.gpAccountInfo.basicInfo.accountId;
                        record.remark = app.gpAccountInfo.basicInfo.tradePassword;
                        sendConfirmRequest(record);
                        sendRiskAnswer(answer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshCaptcha();
                    checkPasswordThenLogin();
                    dialog.dismiss();

                }
            });
            dialog.show(getFragmentManager(), "");
        }
    }

    /**
     * When needModifyPwd is "1", the session is not marked logged in here. Completion waits for
     * the arg1 25 reply to the password change. Otherwise the session is marked logged in and
     * finished at once.
     */
    private void checkPasswordThenLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showCommandPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            finishLogin();
        }
    }

    /**
     * The inflated view is captured by the listener so that modfiyPwd can read the three password
     * fields from it when the user confirms.
     */
    private void showCommandPwdDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog singleChoiceDialog = new MultiChoiceDialog(getActivity());
        singleChoiceDialog.setTitle("\u4fee\u6539\u53e3\u4ee4");
        singleChoiceDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                modfiyPwd(view);
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * Checks run in order: old value, new value, confirmation, then equality of new and
     * confirmation. The first failure shows a toast and stops without sending anything. On success
     * the new value goes to authInput before the request, because the arg1 25 handler stores
     * authInput.
     */
    public void modfiyPwd(View view) {
        EditText newPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText edNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText edConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String name = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("\u8bf7\u8f93\u5165\u539f\u5bc6\u7801");
            return;
        }
        String value = edNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            showToast("\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801");
            return;
        }
        String confirmPsssWord = edConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPsssWord)) {
            showToast("\u8bf7\u8f93\u5165\u786e\u8ba4\u5bc6\u7801");
            return;
        }
        if (!TextUtils.equals(value, confirmPsssWord)) {
            showToast("\u65b0\u5bc6\u7801\u4e0e\u786e\u8ba4\u5bc6\u7801\u4e0d\u4e00\u81f4,\u8bf7\u91cd\u65b0\u8f93\u5165");
            return;
        }
        authInput = value;
        sendChangePwdRequest(name, value, 4);
    }

    /**
     * The parameter carries the chosen button value ("5" from showConfirmDialog) in the market
     * field. The account id goes in code and the stored trade password in name.
     */
    private void sendRiskAnswer(String market) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest=new AccountRequest();
        accountRequest.code=app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name=app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market=market;
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * The handler is rebound before sending, so the reply to the risk signature reaches
     * processMessage.
     */
    private void sendConfirmRequest(StringRecord record) {
        app.mTradegpNet.setHandler(handler);
        TradeRequests.sendRiskSign(app.mTradegpNet, record);
    }

    /**
     * The old value travels in name and the new value in value. The account id and stored password
     * identify the account, and kind is passed through unchanged (4 from modfiyPwd).
     */
    private void sendChangePwdRequest(String name, String value, int kind) {
        mobileApp.mTradegpNet.setHandler(handler);
       ParamItem paramItem=new ParamItem();
       paramItem.fundAccount=mobileApp.gpAccountInfo.basicInfo.accountId;
        paramItem.password=mobileApp.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name=name;
        paramItem.value=value;
        paramItem.kind=kind;
        mobileApp.mTradegpNet.changePassword(paramItem);

    }

    /**
     * Binds the views and reads authCodeEnabled before initData runs, because initData uses that
     * flag to decide whether to show the verification row.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeEnabled = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvBack = (TextView) rootView.findViewById(R.id.tv_back);
        tvBrokerName = (TextView) rootView.findViewById(R.id.tv_qs);
        ivBrokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        etUser = (EditText) rootView.findViewById(R.id.et_user);
        etPwd = (EditText) rootView.findViewById(R.id.et_pwd);
        tvAccountType = (TextView) rootView.findViewById(R.id.tv_type);
        btnLogin = (Button) rootView.findViewById(R.id.btn_login_trade);
        layoutLoginOn = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        tvLoginMinute = (TextView) rootView.findViewById(R.id.tv_logingp_minute);

        spinnerYyb = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        tvYyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        rlYybCode = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        ivYybSelect = (ImageView) rootView.findViewById(R.id.iv_yyb2);

        ivUser = (ImageView) rootView.findViewById(R.id.iv_user);
        etAuthCode = (EditText) rootView.findViewById(R.id.et_authCode);
        ivAuthCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        rlLoginAuthCode = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        tvClear = (TextView) rootView.findViewById(R.id.tv_clear);
        storage = SpUtils.getInstance(getActivity());
        // COUNTGP is the highest saved account slot number. saveGpAccount scans slots 0..COUNTGP
        // and addGpAccountRecord writes the next one.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        btCheck = (Button) rootView.findViewById(R.id.bt_check);
        etUser.addTextChangedListener(clearWatcher);
        initListeners();
    }

    /**
     * iv_accType gets this listener here and again in initBrokerView. rl_account gets
     * brokerClickListener only in initBrokerView.
     */
    protected void initListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutLoginOn.setOnClickListener(this);
        rlYybCode.setOnClickListener(this);
        ivYybSelect.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * initBrokerView runs first because choosing a broker may rewrite the stored trade address
     * list and reload the trade config. The address list is only read back from storage
     * afterwards, so tradeAddrs reflects any change made there.
     */
    @Override
    public void initData() {
        initBrokerView();
        loadTradeConfig();
        tvTitle.setText(R.string.ql_gp_trade_login);

        //加载账号记录
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            etUser.setText(account);
            etUser.setSelection(etUser.getText().toString().trim().length());
        }

        if (authCodeEnabled == 1) {
            rlLoginAuthCode.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            rlLoginAuthCode.setVisibility(View.GONE);
        }
        // A saved duration overrides the app's default ProgressTimeGP and is written back to it.
        // Without a saved value, the app default is shown as it is.
        String progressTime = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            tvLoginMinute.setText(progressTime + "\u5206\u949f");
            mobileApp.ProgressTimeGP = progressTime;
        } else {
            tvLoginMinute.setText(mobileApp.ProgressTimeGP + "\u5206\u949f");
        }

        List<String> allAddr = mobileApp.spUtils.getList("addr_trade_gp");
        String selectAddr = mobileApp.spUtils.getString("select_addr_trade_gp");
        tradeAddrs = filterAddresses(allAddr, selectAddr);
    }

    /**
     * The method does nothing when no verification methods are configured, so authCodeType keeps
     * its earlier value. Otherwise the type comes from the saved "auth_code_gp" preference or,
     * failing that, from the first entry's code.
     */
    private void refreshAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int type = 0;
            type = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (type == -1) {
                type = authCodeTypes.get(0).code;
            }
            // With a single method there is nothing to switch, so for code 0 the switch button is
            // hidden and only the captcha image shows. For any other code the button shows that
            // method's label.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {//验证码方式
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    btCheck.setVisibility(View.GONE);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("\u8bf7\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    etAuthCode.setText("");
                    btCheck.setText(authCodeTypes.get(0).label);
                }
            } else {
                // With several methods, the button label is taken from the entry whose code
                // matches the chosen type, and the button stays visible so showAuthCodeDialog can
                // switch methods.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == type) {
                        btCheck.setText(authCodeTypes.get(i).label);
                        break;

                    }
                }
                if (type == 0) {//验证码方式
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ivAuthCode.setVisibility(View.VISIBLE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    btCheck.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    etAuthCode.setText("");
                }
            }
            authCodeType = type;
        }
    }

    /**
     * Both config lines are "|"-separated entries of comma fields. For account types, field 1 is
     * the label, field 2 the code and field 3 the subType. For verification methods, field 1 is
     * the label, field 3 the code and field 2 the subType. For example, the account entry
     * "Name,7,0" gives label "Name" and code 7.
     */
    private void loadTradeConfig() {
        String accountTypeSet;
        String authCodeTypeSet;
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        // Reads two login-section keys by their configured names; a missing key gives "". The
        // base/ver value is kept on the app as the file version sent in the login request.
        accountTypeSet = tradeCfg.getString("login", "\u8d26\u53f7\u7c7b\u578b", "");
        authCodeTypeSet = tradeCfg.getString("login", "\u5b89\u5168\u65b9\u5f0f", "");
        mobileApp.fileVersion = tradeCfg.getString("base", "ver", "");//交易配置文件版本
        // Splitting "" still yields one empty element, so accountTypes always holds at least entry
        // 0, which the fallback below reads.
        String type[] = accountTypeSet.split("\\|");
        accountTypes.clear();
        if (type.length > 0) {
            for (int i = 0; i < type.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(type[i], 1, ',');
                item.code = QuoteUtils.getIntField(type[i], 2, ',');
                item.subType = QuoteUtils.getIntField(type[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // The saved "account_type_gp" preference (written by showAccountTypeDialog) takes
        // priority; -1 means nothing is saved, so the first configured code is used. Code 7
        // selects one of the two label texts.
        int accountType = 0;
        accountType = mobileApp.spUtils.getInt("account_type_gp", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).code;
        }
        if (accountType == 7) {
            tvAccountType.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
        } else {
            tvAccountType.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u8d26\u53f7)");
        }
        this.accountType = accountType;
        String type2[] = authCodeTypeSet.split("\\|");
        authCodeTypes.clear();
        if (type.length > 0) {
            for (int i = 0; i < type2.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(type2[i], 1, ',');
                item.code = QuoteUtils.getIntField(type2[i], 3, ',');
                item.subType = QuoteUtils.getIntField(type2[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        refreshAuthCodeView();
        refreshYybView();
    }

    /**
     * Only a flag value of exactly "yes" enables the branch row. With the row enabled, branches
     * are read from the trade_zhongtai section of a separate config and the spinner is rebuilt.
     */
    private void refreshYybView() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String check = tradeCfg.getString("login", "\u662f\u5426\u9700\u8981\u8bbe\u7f6e\u8425\u4e1a\u90e8", "no");
        if (TextUtils.equals(check, "yes")) {
            yybRequired = 1;
        } else {
            yybRequired = -1;
        }
        if (yybRequired == 1) {
            rlYybCode.setVisibility(View.VISIBLE);
            zhongtaiConfig = mobileApp.getTradZtMIniFile();
            //营业部
            int depAccountCount = zhongtaiConfig.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            // The counter is incremented inside the key expression, so the keys read are
            // dep1..depN. With DepAccount 2, the keys are dep1 and dep2.
            for (int i = 0; i < depAccountCount; ) {
                String name = "dep" + ++i;
                String depAccount = zhongtaiConfig.getString("trade_zhongtai", name, "");
                if (depAccount.length() > 0) {
                    // Each non-empty entry keeps field 1 as the shown name and field 3 as an
                    // integer code. For example, "Branch,x,12" becomes "Branch,12"; a non-numeric
                    // field 3 is left to getIntField's handling.
                    String yyb = QuoteUtils.getField(depAccount, 1, ',');
                    int depCode = QuoteUtils.getIntField(depAccount, 3, ',');
                    depList.add(yyb + "," + depCode);
                }
            }
            depAccounts = depList.toArray(new String[0]);
            yybAdapter = new YybAdapter();
            spinnerYyb.setAdapter(yybAdapter);
            spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The code part of the selection goes to mobileApp.yybCode, which
                    // sendLoginRequest sends as fundAccount.
                    selectedYyb = depAccounts[position];
                    yybIndex = position;
                    mobileApp.yybCode = selectedYyb.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved position. The spinner then reports that selection, which sets
            // yybCode even if the user does not touch it.
            spinnerYyb.setSelection(getSavedYybIndex());
        } else {
            rlYybCode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Account and password are trimmed and must be non-empty, and the captcha must pass,
            // before anything touches the network. Without phone-state permission the connection
            // is deferred to onRequestPermissionsResult with request code 122.
            case R.id.btn_login_trade://登录交易
                account = etUser.getText().toString().trim();
                password = etPwd.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    showToast("\u8f93\u5165\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast("\u8f93\u5165\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01");
                    return;
                }
                if (!checkAuthCode()) return;
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    //没有授权权限
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission \u5df2\u6388\u6743");
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(tradeAddrs);
                }
                break;
            // A confirmed choice updates the label, the saved "ProgressTimeGP_progress" preference
            // and the app field together, so initData shows the same value next time.
            case R.id.layout_logingp_on://登录验证时长
                progressPopup = new LoginSeekBarPopup(getActivity(), 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(layoutLoginOn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progress) {
                            tvLoginMinute.setText(progress + "\u5206\u949f");
                            mobileApp.spUtils.putString("ProgressTimeGP_progress", progress);
                            mobileApp.ProgressTimeGP = progress;
                        }
                    });
                }
                break;

            case R.id.iv_yyb2:
                spinnerYyb.performClick();
                break;
            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            // With one account type or fewer there is nothing to choose, so no dialog opens. The
            // same rule applies to the verification-method button below.
            case R.id.iv_accType:
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                if (authCodeTypes.size() <= 1) return;
                showAuthCodeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                etUser.setText("");
                break;
        }
    }

    /**
     * The preselected row is the last item whose code equals the current accountType, or 0 if none
     * match. A choice saves the code to "account_type_gp", which loadTradeConfig reads on the next
     * start.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] accountTypes = new String[items.size()];
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                index = i;
            }
            accountTypes[i] = items.get(i).label;
        }
        MultiChoiceDialog singleChoiceDialog = new MultiChoiceDialog(getActivity());
        singleChoiceDialog.setItems(accountTypes, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                mobileApp.spUtils.putInt("account_type_gp", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    tvAccountType.setText("\u8d26\u6237\u7c7b\u578b(\u5ba2\u6237\u53f7)");
                } else {
                    tvAccountType.setText("\u8d26\u6237\u7c7b\u578b(\u8d44\u91d1\u8d26\u53f7)");
                }
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * Works the same way as the account-type dialog but for verification methods. Switching to
     * code 0 draws a new captcha; any other code hides the image and clears the field.
     */
    private void showAuthCodeDialog(final SparseArray<AccountTypeItem> items) {
        String[] authCodeTypes = new String[items.size()];
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) {
                index = i;
            }
            authCodeTypes[i] = items.get(i).label;
        }
        MultiChoiceDialog singleChoiceDialog = new MultiChoiceDialog(getActivity());
        singleChoiceDialog.setItems(authCodeTypes, index, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", items.get(position).code);
                authCodeType = items.get(position).code;
                if (items.get(position).code == 0) {//验证码方式
                    ivAuthCode.setVisibility(View.VISIBLE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etAuthCode.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
                    refreshCaptcha();
                } else {
                    ivAuthCode.setVisibility(View.GONE);
                    etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    etAuthCode.setHint("\u8bf7\u8f93\u5165\u53e3\u4ee4\u9a8c\u8bc1\u7801");
                    etAuthCode.setText("");
                }
                btCheck.setText(text);
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * The network object is rebuilt from the given addresses, and a null result means there is
     * nothing to connect to. A new connection uses connectDefault, while an already connected
     * client calls connectTrade with a fixed identifier string. Replies come back to
     * processMessage.
     */
    private void connectTrade(List<String> addrs) {
        serverSelecting = false;
        showLoading("\u767b\u5f55\u4e2d\uff0c\u8bf7\u7a0d\u4faf...");
        mobileApp.initGpTradeNet(addrs);
        if (mobileApp.mTradegpNet == null) {
            showToast("\u65e0\u80a1\u7968\u4ea4\u6613\u8fde\u63a5\u5730\u5740");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "\u662f\u5426\u65ad\u5f00\u8fde\u63a5\uff1a" + mobileApp.mTradegpNet.isNetConnected());
        if (!mobileApp.mTradegpNet.isNetConnected()) {
            mobileApp.mTradegpNet.connectDefault();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Device-id resolution is asynchronous and the request is sent from its callback. If
     * resolution fails, DeviceUtils.getDeviceId is used instead, so a request is sent in both
     * cases.
     */
    public void startLogin(final String account, final String pwd, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String mac) {
                sendLoginRequest(account, pwd, accountType, mac);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, pwd, accountType, DeviceUtils.getDeviceId());
            }
        });

    }

    /**
     * The typed code is sent only for auth type 4. For other types, including the captcha checked
     * locally by checkAuthCode, an empty code is sent. fundAccount carries the branch code chosen
     * in the spinner. The request is serialized to gpLoginInfo after sending.
     */
    private void sendLoginRequest(String account, String password, int type, String mac) {
        mobileApp.mTradegpNet.setHandler(handler);
        LoginRequest info = new LoginRequest();
        info.accountType = type;
        info.clientType = 0;
        info.flag = 0;
        info.account = account;
        info.password = password;
        info.phone = mobileApp.spUtils.getString("phone");
        info.deviceId = mac;
        info.macAddress = DeviceUtils.getDeviceInfo(getActivity());
        info.imei = mobileApp.IMEI;
        info.imsi = mobileApp.IMSI;
        info.version = "V5.2.0.217(20191223-1)";
        info.fundAccount = mobileApp.yybCode;
        info.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authCodeType == 4) {
            info.authType = authCodeType;
            info.authCode = etAuthCode.getText().toString().trim();

        } else {
            info.authType = authCodeType;
            info.authCode = "";
        }
        info.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.sendLoginRequest(info);
        mobileApp.gpLoginInfo = new Gson().toJson(info);
    }

    /**
     * The heartbeat starts on a new thread so this method can go on. The account is saved as
     * "account_gp", which initData uses to pre-fill the field next time. The account is also added
     * to the history, an IntPair(2, 3) event is posted, the login time and branch are saved, and
     * the host activity is closed.
     */
    private void finishLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();

        mobileApp.spUtils.putString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new IntPair(2, 3));
        saveLoginTime();
        saveYybCode();
        getActivity().finish();
    }


    /**
     * Removes the first slot among 0..COUNTGP whose saved name equals the account, then appends a
     * fresh record and persists the new count. For example, with COUNTGP 2 and the account stored
     * in slot 1, slot 1 is removed, the record goes to GP_Account3 and the stored count becomes 3.
     * Removal leaves a gap, and the counter is never lowered.
     */
    private void saveGpAccount() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, storage, "GP_Account" + i) != null) {
                if ((TextUtils.equals(AccountStore.load(gson, storage, "GP_Account" + i).name, account))) {
                    AccountStore.remove(storage, "GP_Account" + i);
                    break;
                }
            }
        }
        addGpAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * Increments COUNTGP before saving, so the new record always takes a slot number above every
     * scanned one. Each shareholder name becomes one item of the group.
     */
    private void addGpAccountRecord() {
        mobileApp.COUNTGP++;
        GroupInfo mGroupInfo = new GroupInfo();
        mGroupInfo.name = account;
        mGroupInfo.code = "";
        for (AccountInfo.Shareholder item : mobileApp.gpAccountInfo.shareholders) {
            String shareholderCode = item.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = shareholderCode;
            mGroupInfo.items.add(groupItem);
        }
        AccountStore.save(mGroupInfo, gson, storage, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * Saves the current local time as "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        Logger.info("\u5f53\u524d\u65f6\u95f4\uff1a" + str);
        mobileApp.spUtils.putString("login_time_gp", "" + str);
    }

    /**
     * Request code 1 is used by both the SMS screen and the risk screen, so cancelling either one
     * closes the host activity. Result code 577, from the account picker started with request 2,
     * fills the account field from the "account_gp_zjzh" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            etUser.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }


    /**
     * One parsed config entry. It serves both the account-type list and the verification-method
     * list, with label shown to the user and code compared against accountType or authCodeType.
     */
    private class AccountTypeItem {
        public int subType;
        public String label = "";
        public int code;


    }

    /**
     * Stores the spinner position, not the branch code, so getSavedYybIndex can restore the same
     * row. That only works while the branch list keeps its order.
     */
    private void saveYybCode() {
        if (yybRequired == 1) {
            mobileApp.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * Returns the stored "Busines_Code" integer, which is used directly as the spinner position in
     * refreshYybView.
     */
    private int getSavedYybIndex() {
        int yybCode = 0;
        String path = "" + mobileApp.spUtils.getInt("Busines_Code");
        if (TextUtils.isEmpty(path)) {
            yybCode = 0;
        } else {
            yybCode = mobileApp.spUtils.getInt("Busines_Code");
        }
        return yybCode;
    }

    /**
     * Caches the row's text view in the tag so that recycled spinner rows skip findViewById.
     */
    private final class YybViewHolder {
        public TextView tvText;
    }

    /**
     * Draws four random digits as the image background. In a debug build with auth type 0 the
     * field is pre-filled with the code; otherwise the field is cleared, including any code typed
     * for other methods.
     */
    private void refreshCaptcha() {
        int length = 4;
        captchaCode = captchaGenerator.randomDigits(length);
        ivAuthCode.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaCode));
        Bitmap bitmap = captchaGenerator.createCaptcha(captchaCode).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                etAuthCode.setText(captchaCode);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Only auth type 0 with authCodeEnabled 1 is checked; every other case passes. An empty entry
     * is rejected first. A wrong entry is rejected and a new captcha is drawn, so retrying the
     * same digits fails. For example, captcha "4821" with input "4812" returns false.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) return true;
        String authCode = etAuthCode.getText().toString().trim();
        if (authCodeEnabled == 1) {
            int length = 1;
            if (authCode.length() < length) {
                showMessage("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801!");
                return false;
            }

            if (!captchaCode.equals(authCode)) {
                showMessage("\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    /**
     * Both outcomes go on to connect. A denial stores fixed placeholder strings as IMEI and IMSI
     * instead of real values, so the login request can still be built.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(tradeAddrs);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddrs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Broker name and icon views, filled by updateBrokerInfo.
     */
    private TextView tvBrokerName;
    private ImageView ivBrokerIcon;

    /**
     * Acts only when broker code qsdm is 0. A nonzero saved "brokers_code" is restored and
     * applied, which also rebuilds the addresses and trade config. The broker picker is attached
     * to rl_account when no broker is set or no trade login is active; its choice comes back
     * through onEvent.
     */
    public void initBrokerView() {
        int brokerId = iniConfig.getInt("login", "qsdm", -1);
        if (brokerId != 0) return;
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");
            updateBrokerInfo(mobileApp.mBrokersInfo);
        } else {
            tvBrokerName.setText("\u8bf7\u9009\u62e9\u5238\u5546");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_account) {//选择券商
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };


    /**
     * Runs on the main thread because it updates views. A bean without info is ignored. The broker
     * is applied before it is saved, so a failure while applying it leaves the previous saved
     * broker in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean info = bean.getInfo();
        if (info == null) return;

        updateBrokerInfo(info);

        mobileApp.spUtils.putInt("brokers_code", info.code);
        mobileApp.spUtils.putString("brokers_name", info.name);
    }

    /**
     * The icon is looked up as mipmap "appicon_<code>", and a missing resource (id 0) falls back
     * to login_icon. Addresses come from the stored server list and the bundled brokers.cfg. The
     * set is then saved, filtered into tradeAddrs, and the trade config is reset and reloaded for
     * this broker.
     */
    private void updateBrokerInfo(PairBean info) {
        tvBrokerName.setText(info.name);
        mobileApp.mBrokersInfo = info;
        String iconName = "appicon_" + info.code;
        int imgId = getResources().getIdentifier(iconName, "mipmap",
                context.getPackageName()); // getResources().getIdentifier（p1:图片名，p2:图片路径(含资源名)，p3:包名）
        Logger.debug(TAG, "imgId:" + imgId);
        ivBrokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
        HashSet<String> tempAddrs = new HashSet<>();
        //find net_trade address list then store it into SP
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters bounds the keys tried (addr1..addrN). The loop stops at
            // the first missing key.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');//获取addr1=与下一个,之间的字符串
                if (TextUtils.isEmpty(addr)) break;
                // An entry is kept when it contains the broker name and does not contain one fixed
                // excluded text. Only the part before its first "|" is kept.
                if (addr.contains(info.name) && !addr.contains("\u671f\u6743")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    tempAddrs.add(addr.split("\\|")[0]);
                }
            }
        }
        //find local configfile addresslist
        IniFile localBrokersCfg = new IniFile();
        // Bundled addresses are merged into the same set, so duplicates of stored addresses
        // collapse into one.
        localBrokersCfg.parse(localBrokersCfg.readText(context, "brokers.cfg"));
        String localAddrList = localBrokersCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);
        int addrCount = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String addr = QuoteUtils.getKeyValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(info.name) && !addr.contains("\u671f\u6743")) {
                Logger.debug(TAG, "localaddr:" + addr);
                tempAddrs.add(addr.split("\\|")[0]);
            }
        }

        // Copying from a HashSet leaves the order of addresses unspecified, and that order is what
        // gets saved and shown in the server list.
        List<String> addrs = new ArrayList<>();
        addrs.addAll(tempAddrs);
        for (String addr : addrs) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }
        mobileApp.spUtils.putList(addrs, "addr_trade_gp");
        tradeAddrs = filterAddresses(addrs, mobileApp.spUtils.getString("select_addr_trade_gp"));
        //再次读取交易配置文件
        Logger.debug(TAG, "\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6:trade_server" + info.code + ".ini");
        // The trade config depends on the broker, so it is reset and reloaded. loadTradeConfig
        // then rebuilds the account types, verification methods and branch list.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadTradeConfig();
    }

    //计算子字符串“|”在整个字符串中出现的个数
    private int countOccurrences(String s, String sub) {
        int count = 0;
        int lastIndex = -2;
        while (lastIndex != -1) {
            if (lastIndex == -2) {
                lastIndex = -1;
            }
            lastIndex = s.indexOf(sub, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }
        return count;
    }


    /**
     * 显示错误信息
     */
    private void showErrorDialog(String str) {
        if (serverSelecting) {
            return;
        }
        try {
            if (null != alertDialog && alertDialog.isShowing()) {
                alertDialog.cancel();
                alertDialog.dismiss();
                alertDialog = null;
            }
            alertDialog = new DialogUtils(context, "\u63d0\u793a", str, null, true);
            alertDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerSelectDialog();
                    alertDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            Logger.info(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Entries come from the stored "addr_trade_gp" list, and field 2 of each "|"-split entry is
     * shown, so "X|Y" displays "Y". The entry equal to the current gpAddress is preselected and
     * marked. A null or empty list opens nothing and leaves serverSelecting false.
     */
    private void showServerSelectDialog() {
        final List<String> servers = mobileApp.spUtils.getList("addr_trade_gp");//当前券商交易地址
        String currentAddr = mobileApp.mConnectAddress.gpAddress;
        if (servers != null && servers.size() >= 1) {
            List<String> showServers = new ArrayList<>();
            int selectedIndex = 0;
            int index = 0;
            for (String s : servers) {
                String item = QuoteUtils.getField(s, 2, '|');
                if (TextUtils.equals(s, currentAddr)) {
                    selectedIndex = index;
                    item += " (\u5f53\u524d\u8fde\u63a5\u670d\u52a1\u5668)";
                }
                showServers.add(item);
                index++;
            }
            serverSelecting = true;
            final SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
            singleChoiceDialog.setTitle("\u9009\u62e9\u4ea4\u6613\u670d\u52a1\u5668");
            singleChoiceDialog.setItems(showServers, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String itemText, int position) {
                    List<String> addresses = new ArrayList<>();
                    addresses.add(servers.get(position));
                    Logger.debug("address==\u9009\u62e9==>" + addresses.get(0));
                    // Connects to the chosen address alone instead of the whole list. connectTrade
                    // also clears serverSelecting, so the next error can show a dialog again.
                    connectTrade(addresses);
                    serverSelecting = false;
                }
            });
            singleChoiceDialog.show();
        }
    }

    /**
     * Returns a new list holding only the first entry that contains text. If text is empty or
     * nothing matches, the same input list is returned as it is. For example, ["A|x","B|y"] with
     * "B" gives ["B|y"].
     */
    private List<String> filterAddresses(List<String> list, String text) {
        List<String> results = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            for (String s : list) {
                if (s.contains(text)) {
                    results.add(s);
                    break;
                }
            }
        }
        if (results.size() == 0) return list;
        return results;
    }


    /**
     * Spinner adapter over the static depAccounts. A null array counts as zero rows, and each row
     * shows only the name part before the comma.
     */
    private class YybAdapter extends BaseAdapter {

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
        public View getView(int position, View contentView, ViewGroup parent) {
            YybViewHolder holder;
            if (contentView == null) {
                contentView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new YybViewHolder();
                holder.tvText = (TextView) contentView.findViewById(R.id.tv_text);
                contentView.setTag(holder);
            } else {
                holder = (YybViewHolder) contentView.getTag();
            }
            String[] items = depAccounts[position].split(",");
            holder.tvText.setText("" + items[0]);
            return contentView;
        }
    }

    /**
     * Shows the clear button only while the account field has text, so an empty field offers
     * nothing to clear.
     */
    TextWatcher clearWatcher = new TextWatcher() {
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


}
