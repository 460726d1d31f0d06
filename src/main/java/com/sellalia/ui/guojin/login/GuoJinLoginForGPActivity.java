/*
 * Drives the stock-trading login screen: it fills the form from saved preferences and the trade
 * config, checks the input, connects to a trade server, sends the login request and routes the
 * user onward once the server accepts. The lifecycle hooks initData, initView, initListeners and
 * initLogic build the screen, and initLogic loads broker, account-type, auth-mode and branch
 * settings into the two option maps and the views. Tapping login runs the checks and the
 * READ_PHONE_STATE request, then connectTrade opens the link and registers this activity's
 * handler. Server replies are handled in processMessage by message code: a ready link triggers
 * requestLogin, and an accepted login passes through the optional hint, risk and password-change
 * dialogs into proceedLogin and navigateAfterLogin. Most state is shared through app fields and
 * app.spUtils keys, so later screens read what this one writes.
 */
package com.sellalia.ui.guojin.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.view.WindowManager;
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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.AddressResolver;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 股票交易登录
 */
public class GuoJinLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GuoJinLoginForGPActivity";
    private ProgressDialog progressDialog = null;
    /**
     * Page code from the "from_which_page" extra, or -1 when absent; navigateAfterLogin and
     * cancelResult choose their result or next screen by this value.
     */
    private int fromWhere = -1;

    public Gson gson = new Gson();
    /**
     * Branch entries, each held as "name,code" and built by loadBranchCode; the field is static,
     * so every instance of this activity shares one array, which BranchAdapter reads.
     */
    private static String[] arrayYyb;//营业部
    private BranchAdapter adapter = null;
    /**
     * 1 when the trade config asks for a branch, -1 otherwise; it decides whether the branch row
     * shows and whether saveNeedSetYybInfo stores the spinner position.
     */
    private int isNeedSetYyb = -1;
    private String item = "";
    /**
     * Stays -1 until the spinner reports a selection; saveNeedSetYybInfo writes it to
     * "Busines_Code" after a successful login.
     */
    private int yybPosition = -1;//下拉框的值
    /**
     * Read from the "LoginAuthCode" section; 1 shows the captcha row and makes checkAuthCode
     * compare the input with the generated code.
     */
    private int codeYZ = -1;//是否启用验证码
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * The last four-digit captcha made by refreshAuthCode, which checkAuthCode compares with the
     * input; it is only set by refreshAuthCode.
     */
    private String code;
    public SpUtils accountStore;
    protected IniFile tradeIniFile;
    private IniFile tradeCfg = null; //当前选中的配置文件
    private String user;
    private String pwd;
    /**
     * Holds the auth-code field text taken when the link is ready, or the new password from
     * modfiyPwd; processMessage copies it into basicInfo.authCode.
     */
    private String password;
    /**
     * Both maps use keys 0..n-1 in config order, so get(i) in the loops below reaches every entry;
     * the first holds account types, the second auth modes.
     */
    private SparseArray<LoginOption> dlzhMap = new SparseArray<>();
    private SparseArray<LoginOption> tzfsMap = new SparseArray<>();
    /**
     * The account type sent as accountType in the login request; 7 labels the field as customer
     * number, any other value as fund account.
     */
    private int dlzhZhlx;
    /**
     * The chosen auth mode: 0 means the local captcha checked by checkAuthCode, 4 sends the field
     * text as the auth code, and any other value sends an empty code.
     */
    private int tzfsAqfs;
    private QlMobileApp mobileApp;
    LoginSeekBarPopup popupWindow;

    private TextView mTvTitle;
    private TextView mTvBack;
    private EditText et_user;
    private EditText et_pwd;
    private TextView et_account_sx;
    private Button btn_login;
    private LinearLayout layout_logingp_on;
    private TextView tv_logingp_minute;
    private ImageView iv_yyb2;
    private RelativeLayout et_layout;
    private Spinner yybioText;
    private TextView m_tvbranch;
    private ImageView iv_user;
    private EditText et_authCode;
    private ImageView iv_authCode;
    private RelativeLayout rl_authCode;
    private Button bt_check;
    private TextView tv_clear;
    private TextView qs;
    private ImageView qsicon;
    /**
     * Candidate trade server addresses handed to connectTrade; refreshed by initLogic and
     * applyBrokerInfo through filterByKeyword.
     */
    private List<String> lsit_server;

    /**
     * Opens the broker picker; a broker chosen there is applied and saved by onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, so the password
        // page cannot be captured when the config asks for that.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()){ // 是否禁止截屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        //弹出是否短信提示
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(GuoJinLoginForGPActivity.this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    protected void initView() {
        // Must be read before initLogic, which uses fromWhere to decide whether to prefill the
        // saved account.
        fromWhere = getIntent().getIntExtra("from_which_page", -1);
        codeYZ = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvBack = (TextView) findViewById(R.id.tv_back);

        qs = (TextView) findViewById(R.id.tv_qs);
        qsicon = (ImageView) findViewById(R.id.iv_qsicon);
        et_user = (EditText) findViewById(R.id.et_user);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_account_sx = (TextView) findViewById(R.id.tv_type);
        btn_login = (Button) findViewById(R.id.btn_login_trade);
        layout_logingp_on = (LinearLayout) findViewById(R.id.layout_logingp_on);
        tv_logingp_minute = (TextView) findViewById(R.id.tv_logingp_minute);
        yybioText = (Spinner) findViewById(R.id.spinner_yyb);
        m_tvbranch = (TextView) findViewById(R.id.tv_yyb);
        et_layout = (RelativeLayout) findViewById(R.id.rl_yyb_code);
        iv_yyb2 = (ImageView) findViewById(R.id.iv_yyb2);
        iv_user = (ImageView) findViewById(R.id.iv_user);
        et_authCode = (EditText) findViewById(R.id.et_authCode);
        iv_authCode = (ImageView) findViewById(R.id.iv_authCode);
        rl_authCode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        tv_clear = (TextView) findViewById(R.id.tv_clear);

        accountStore = SpUtils.getInstance(this);

        // Count of saved account slots; saveAccountHistory scans GP_Account0 to
        // GP_Account{COUNTGP} and appends the new slot after it.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        bt_check = (Button) findViewById(R.id.bt_check);

        // Shows the clear button only while the account field has text.
        et_user.addTextChangedListener(aftTextWatcher);
    }

    @Override
    protected void initListeners() {
        mTvBack.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        layout_logingp_on.setOnClickListener(this);
        et_layout.setOnClickListener(this);
        iv_yyb2.setOnClickListener(this);
        iv_user.setOnClickListener(this);
        iv_user.setOnClickListener(this);
        iv_authCode.setOnClickListener(this);
        // initBrokerInfo sets this same listener again, so the account-type icon responds
        // whichever path runs.
        findViewById(R.id.iv_accType).setOnClickListener(this);
        bt_check.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initLogic() {
        // When a broker is saved, initBrokerInfo calls applyBrokerInfo, which reloads tradeCfg and
        // runs loadTypeConfig; the call below still loads the config when no broker is restored or
        // the broker step is skipped.
        initBrokerInfo();

        loadTypeConfig();

        mTvTitle.setText(R.string.ql_gp_trade_login);
        // Account prefill order: the intent extra first, then blank when opened from page 3,
        // otherwise the last account saved under "account_gp".
        String tempuser = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(tempuser)) {
            if (fromWhere == 3) {
                tempuser = "";
            } else {
                tempuser = app.spUtils.getString("account_gp");
            }
        }
        et_user.setText(tempuser);
        // Puts the cursor at the end of the prefilled account.
        et_user.setSelection(et_user.getText().toString().trim().length());
        // The captcha row only appears when codeYZ is 1, and a first code is generated at once so
        // checkAuthCode has something to compare with.
        if (codeYZ == 1) {
            rl_authCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rl_authCode.setVisibility(View.GONE);
        }
        // Session minutes come from the saved "ProgressTimeGP_progress" value, which also
        // overwrites app.ProgressTimeGP; otherwise the app default is shown.
        String smsSm = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(smsSm)) {
            tv_logingp_minute.setText(smsSm + "分钟");
            app.ProgressTimeGP = smsSm;
        } else {
            tv_logingp_minute.setText(app.ProgressTimeGP + "分钟");
        }
        // Narrows the stored stock-server list to the first entry that contains the saved server
        // choice, or keeps the whole list when there is no choice or no match.
        lsit_server = filterByKeyword(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Sets up the auth-code row from tzfsMap, so loadTypeConfig must fill tzfsMap first; with an
     * empty map nothing changes and tzfsAqfs keeps its value.
     */
    private void loadTradeInfo() {
        if (tzfsMap.size() > 0) {
            // The saved choice from showAuthType wins; -1 means none was saved, so the first
            // configured mode is used.
            int type = app.spUtils.getInt("auth_code_gp", -1);
            if (type == -1) type = tzfsMap.get(0).type;
            // With a single mode the views follow entry 0 and the mode button only shows its name,
            // since bt_check opens no dialog for one entry; tzfsAqfs still takes the value chosen
            // above.
            if (tzfsMap.size() == 1) {
                if (tzfsMap.get(0).type == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    bt_check.setVisibility(View.GONE);
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    bt_check.setVisibility(View.VISIBLE);
                    // Non-captcha modes mask the digits, hide the captcha image and clear any
                    // leftover text.
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请口令验证码");
                    et_authCode.setText("");
                    bt_check.setText(tzfsMap.get(0).name);
                }
            } else {
                // With several modes the button shows the name whose type matches; when none
                // matches, the button keeps its earlier text.
                for (int i = 0; i < tzfsMap.size(); i++) {
                    if (tzfsMap.get(i).type == type) {
                        bt_check.setText(tzfsMap.get(i).name);
                        break;
                    }
                }
                if (type == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    iv_authCode.setVisibility(View.VISIBLE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
            }
            // Stored for checkAuthCode, refreshAuthCode and sendLoginRequest.
            tzfsAqfs = type;
        }
    }

    /**
     * Parses the "login" section of the trade config into the two option maps and sets the
     * account-type label, then loads the auth row and the branch list, in that order, because
     * loadTradeInfo reads tzfsMap.
     */
    private void loadTypeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String dlzhZhlxStr = tradeCfg.getString("login", "账号类型", "");
        String tzfsAqfsStr = tradeCfg.getString("login", "安全方式", "");
        // The "ver" value from the base section is sent later as request.fileVersion.
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        // Account types are "|"-separated entries of "name,type,code"; for example an entry
        // "A,5,9" gives name A, type 5 and code 9.
        String[] dlzhZhlxs = dlzhZhlxStr.split("\\|");
        dlzhMap.clear();
        if (dlzhZhlxs.length > 0) {
            for (int i = 0; i < dlzhZhlxs.length; i++) {
                LoginOption info = new LoginOption();
                info.name = QuoteUtils.getField(dlzhZhlxs[i], 1, ',');
                info.type = QuoteUtils.getIntField(dlzhZhlxs[i], 2, ',');
                info.code = QuoteUtils.getIntField(dlzhZhlxs[i], 3, ',');
                dlzhMap.put(i, info);
            }
        }
        // A type saved by showAccountType wins; -1 means none was saved, so the first entry's type
        // is used.
        int type = app.spUtils.getInt("account_type_gp", -1);
        if (type == -1) type = dlzhMap.get(0).type;
        if (type == 7) {
            et_account_sx.setText("账户类型(客户号)");
        } else {
            et_account_sx.setText("账户类型(资金账号)");
        }
        dlzhZhlx = type;

        // Auth modes use the same layout but with the last two fields swapped: "A,9,5" gives type
        // 5 and code 9.
        String[] tzfsAqfsStrs = tzfsAqfsStr.split("\\|");
        tzfsMap.clear();
        if (dlzhZhlxs.length > 0) {
            for (int i = 0; i < tzfsAqfsStrs.length; i++) {
                LoginOption info = new LoginOption();
                info.name = QuoteUtils.getField(tzfsAqfsStrs[i], 1, ',');
                info.type = QuoteUtils.getIntField(tzfsAqfsStrs[i], 3, ',');
                info.code = QuoteUtils.getIntField(tzfsAqfsStrs[i], 2, ',');
                tzfsMap.put(i, info);
            }
        }

        // loadTradeInfo must follow the tzfsMap fill, and loadBranchCode reuses the tradeCfg set
        // above.
        loadTradeInfo();
        loadBranchCode();
    }

    /**
     * Builds the branch spinner only when the trade config says "yes"; otherwise the branch row is
     * hidden and app.yybCode is not changed here.
     */
    private void loadBranchCode() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String isSetBranchCode = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(isSetBranchCode, "yes")) {
            isNeedSetYyb = 1;
        } else {
            isNeedSetYyb = -1;
        }
        if (isNeedSetYyb == 1) {
            et_layout.setVisibility(View.VISIBLE);
            tradeIniFile = app.getTradZtMIniFile();
            // Reads DepAccount entries named dep1 to depN from the "trade_zhongtai" section; for
            // example a count of 2 reads dep1 and dep2, and empty entries are skipped, so the list
            // can be shorter than the count.
            int yybCount = tradeIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> yybList = new ArrayList<>();
            for (int i = 0; i < yybCount; ) {
                int yybIndex = i + 1;
                String yybName = "dep" + yybIndex;
                String depInfo = tradeIniFile.getString("trade_zhongtai", yybName, "");
                if (depInfo.length() > 0) {
                    String yybMc = QuoteUtils.getField(depInfo, 1, ',');
                    int yybDm = QuoteUtils.getIntField(depInfo, 3, ',');
                    // Keeps the name (field 1) and the code (field 3) joined by a comma so the
                    // spinner listener can split the code back out.
                    yybList.add(yybMc + "," + yybDm);
                }
                i = yybIndex;
            }
            arrayYyb = yybList.toArray(new String[0]);
            adapter = new BranchAdapter();
            yybioText.setAdapter(adapter);
            yybioText.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    item = arrayYyb[position];
                    yybPosition = position;
                    // The code after the comma becomes app.yybCode, which sendLoginRequest sends
                    // as fundAccount.
                    app.yybCode = item.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the position saved after the last successful login.
            yybioText.setSelection(getBusinessNo());
        } else {
            et_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Login path: network, empty account, empty password and captcha are checked in that
            // order, and the first failure stops the attempt.
            case R.id.btn_login_trade:
                user = et_user.getText().toString().trim();
                pwd = et_pwd.getText().toString().trim();
                if (!DeviceUtils.isNetworkAvailable(GuoJinLoginForGPActivity.this)) {
                    showMessage("请检查网络是否连接!");
                    return;
                } else if (TextUtils.isEmpty(user)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                } else if (!checkAuthCode()) {
                    return;
                } else {
                    // IMEI and IMSI are read only with READ_PHONE_STATE granted; otherwise the
                    // permission is requested with code 122 and onRequestPermissionsResult
                    // continues the connection.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                                122);
                    } else {
                        Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                        app.IMEI = DeviceUtils.getImei(activity);
                        app.IMSI = DeviceUtils.getImsi(activity);
                        // Connecting comes first; the login request itself is sent from
                        // processMessage once the server reports the link ready.
                        connectTrade(lsit_server);
                    }
                }
                break;
            case R.id.layout_logingp_on:
                // A new popup is built on each tap, so the isShowing test is made on that fresh
                // instance.
                popupWindow = new LoginSeekBarPopup(this, 1);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(layout_logingp_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String result) {
                            String er = result;
                            tv_logingp_minute.setText(er + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", er);
                            app.ProgressTimeGP = er;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // Lets page 2 receive RESULT_CANCELED before this screen closes.
                cancelResult();
                finish();
                break;
            case R.id.iv_yyb2:
                yybioText.performClick();
                break;
            // Opens the account history with request code 2; a pick returns result code 577, which
            // onActivityResult writes into the account field.
            case R.id.iv_user:
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);

                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // With one or no account types there is nothing to choose, so the tap is ignored.
                if (dlzhMap.size() <= 1) return;
                showAccountType(dlzhMap);
                break;
            case R.id.bt_check:
                // The same rule applies to auth modes.
                if (tzfsMap.size() <= 1) return;
                showAuthType(tzfsMap);
                break;
            case R.id.tv_clear:
                et_user.setText("");
                break;
        }
    }

    /**
     * One parsed config entry: name is shown in dialogs, type is sent to the server or drives the
     * UI, and code is read but not used in this class.
     */
    private class LoginOption {
        public int type;
        public int code;
        public String name = "";
    }

    /**
     * Preselects the entry whose type equals tzfsAqfs (the last match if several, row 0 if none)
     * and applies the choice to the auth row.
     */
    private void showAuthType(SparseArray<LoginOption> authTypes) {
        String[] datas = new String[authTypes.size()];
        int selectPosition = 0;
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).type == tzfsAqfs) {
                selectPosition = i;
            }
            datas[i] = authTypes.get(i).name;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
        multiChoiceDialog.setItems(datas, selectPosition, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String bttomContent, int pos) {
                // Saved under "auth_code_gp" so loadTradeInfo restores this mode next time.
                app.spUtils.putInt("auth_code_gp", authTypes.get(pos).type);
                tzfsAqfs = authTypes.get(pos).type;
                if (authTypes.get(pos).type == 0) {
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_authCode.setHint("请输入验证码");
                    // Switching to captcha mode needs a fresh code, because checkAuthCode compares
                    // against code.
                    refreshAuthCode();
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
                bt_check.setText(bttomContent);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Same pattern for account types: preselect the current dlzhZhlx, then save the choice under
     * "account_type_gp" and update the label.
     */
    private void showAccountType(SparseArray<LoginOption> dlzhZhlxs) {
        String[] datas = new String[dlzhZhlxs.size()];
        int pos = 0;
        for (int i = 0; i < dlzhZhlxs.size(); i++) {
            if (dlzhZhlxs.get(i).type == dlzhZhlx) {
                pos = i;
            }
            datas[i] = dlzhZhlxs.get(i).name;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
        multiChoiceDialog.setItems(datas, pos, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String bttomContent, int pos) {
                app.spUtils.putInt("account_type_gp", dlzhZhlxs.get(pos).type);
                dlzhZhlx = dlzhZhlxs.get(pos).type;
                if (dlzhZhlxs.get(pos).type == 7) {
                    et_account_sx.setText("账户类型(客户号)");
                } else {
                    et_account_sx.setText("账户类型(资金账号)");
                }
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * 连接交易服务器
     */
    private void connectTrade(List<String> strings) {
        // Clearing isSdxBox lets showErrorDialog show again for this attempt, including after a
        // server was picked in showServerChooser.
        isSdxBox = false;
        showLoading("登录中，请稍侯...");
        //connect to server
        app.initGpTradeNet(strings);
        // initGpTradeNet leaves mTradegpNet null when it gets no usable address, so the attempt
        // ends here with the loading dialog closed.
        if (app.mTradegpNet == null) {//无股票交易连接地址
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        // Routes the link's replies to this activity so processMessage receives them.
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A closed link is opened with its default settings; an open one goes straight to
        // connectTrade with the fixed argument.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            String pPwd = "20090514.01";
            app.mTradegpNet.connectTrade(pPwd);
        }
    }

    /**
     * Gets a device id asynchronously and sends the login with it; if resolving fails, the id from
     * DeviceUtils is used, so a request goes out in both cases.
     */
    public void requestLogin(final String account, final String password, final int accountType) {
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
     * Fills and sends the login request; the handler is set again because the request can be sent
     * after other screens have used the shared link.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest request = new LoginRequest();
        request.accountType = accountType; // 帐号类型
        request.clientType = 0;
        request.flag = 0;
        request.account = account; // 帐号
        request.password = password; //密码
        request.phone = app.spUtils.getString("phone"); //手机号码
        request.deviceId = deviceId;
        request.macAddress = DeviceUtils.getMacAddress(GuoJinLoginForGPActivity.this); // 默认网卡
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        // Carries the branch code set by the spinner, or whatever app.yybCode held before when no
        // branch is configured.
        request.fundAccount = app.yybCode;
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE; // 机型，OS版本
        // Only mode 4 sends the typed code; the other modes send an empty code, so the local
        // captcha of mode 0 never leaves the device.
        if (tzfsAqfs == 4) {
            request.authType = tzfsAqfs; // 安全方式
            request.authCode = et_authCode.getText().toString().trim(); // 动态口令值
        } else {
            request.authType = tzfsAqfs;
            request.authCode = "";
        }

        request.fileVersion = app.fileVersion;// 客户协议文件版本号
        app.mTradegpNet.sendLoginRequest(request);
        // Keeps the JSON of the whole request, password included, in app.gpLoginInfo.
        app.gpLoginInfo = new Gson().toJson(request);
    }

    /**
     * 登录成功后，选定跳转方向
     */
    private void navigateAfterLogin() {
        // Page 18 needs the options account and the stock account to share one account id; on
        // mismatch the session is closed and the screen stays open.
        if (fromWhere == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            showToast("期权与股票账户不一致");
            app.isGpLogin = false;
            app.mTradegpNet.closeSession();
            return;
        }
        Logger.debug(TAG, "fromWhere:" + fromWhere);
        // 保存选中的帐号
        app.spUtils.putString("account_gp", user);
        saveAccountHistory();
        // Routing by page code: 2 and 9 return RESULT_OK, 10 returns 988, 5 opens lock and unlock,
        // 14 opens the trade screen on tab 1, and 18 forwards the original intent with all its
        // extras to the policy trade screen.
        if (fromWhere == 2) {
            setResult(RESULT_OK);
        } else if (fromWhere == 3) {
            finish();
        } else if (fromWhere == 5) {
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhere == 10) {
            setResult(988);
        } else if (fromWhere == 9) {
            setResult(RESULT_OK);
        } else if (fromWhere == 14) {
            Intent intents = new Intent(this, TradeActivity.class);
            intents.putExtra("trade_index", 1);
            startActivity(intents);
        } else if (fromWhere == 18) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        // Every path that reaches here saves the login time and branch, then closes the screen.
        saveLoginTime();
        saveNeedSetYybInfo();
        finish();
    }

    private void cancelResult() {
        if (fromWhere == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Removes the first slot from 0 to COUNTGP whose name equals the user, then appends a new
     * slot; for example with COUNTGP 3 and the user in slot 2, slot 2 is removed, the account is
     * written to GP_Account4 and 4 is saved.
     */
    private void saveAccountHistory() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, user)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }

        }
        saveAccountInfo();
        // The count is saved only after saveAccountInfo has raised it, so initView reads the new
        // highest slot next time.
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void saveAccountInfo() {
        // Raised before the save, so the new record gets index COUNTGP+1 of the old count and
        // never overwrites the highest existing slot.
        app.COUNTGP++;

        GroupInfo accountInfo = new GroupInfo();
        String accountName = user;
        String password = this.pwd;
        accountInfo.name = accountName;
        accountInfo.code = "";
        // Each shareholder name from the logged-in account becomes one item in the saved record;
        // code stays empty.
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            String khmc = shareholder.name;

            GroupItem groupItem = new GroupItem();
            groupItem.name = khmc;
            accountInfo.items.add(groupItem);
        }
        AccountStore.save(accountInfo, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Saved as "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_gp", time + "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the phone-verification page opened in initData; cancelling it closes the
        // login screen.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 577) {//选择历史帐户
            et_user.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * Feeds arrayYyb to the branch spinner, showing only the name part before the comma; an empty
     * list is used while arrayYyb is null.
     */
    private class BranchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return arrayYyb == null ? 0 : arrayYyb.length;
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
                holder.text = (TextView) convertView.findViewById(R.id.tv_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Entries are built as "name,code" in loadBranchCode, so index 0 is the branch name.
            String[] tempStrings = arrayYyb[position].split(",");
            holder.text.setText(tempStrings[0] + "");
            return convertView;
        }

        /**
         * convertView重用时避免findViewId
         */
        public final class ViewHolder {
            public TextView text;

        }

    }

    /**
     * Stores the spinner position only when branches are in use, for getBusinessNo to restore.
     */
    private void saveNeedSetYybInfo() {
        if (isNeedSetYyb == 1) {
            app.spUtils.putInt("Busines_Code", yybPosition);
        }
    }

    /**
     * Returns the spinner position saved under "Busines_Code", which loadBranchCode passes to
     * setSelection.
     */
    private int getBusinessNo() {
        if (!TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
            int businessNo = app.spUtils.getInt("Busines_Code");
            return businessNo;
        } else {
            return 0;
        }
    }

    private void refreshAuthCode() {
        // Makes a new four-digit code and draws it as the captcha image; code must always match
        // the image, since checkAuthCode compares against it.
        code = captchaGenerator.randomDigits(4);
        String szCode = code;
        iv_authCode.setBackgroundDrawable(captchaGenerator.createCaptcha(szCode));
        captchaGenerator.createCaptcha(szCode).getBitmap().recycle();
        // Debug builds prefill the field in captcha mode only; other builds clear it so a stale
        // code is never left behind.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (tzfsAqfs == 0) {
                et_authCode.setText(code);
            }
        } else {
            et_authCode.setText("");
        }
    }

    /**
     * Only captcha mode with codeYZ 1 is checked here; every other mode passes, and its code is
     * checked by the server.
     */
    private boolean checkAuthCode() {
        if (tzfsAqfs != 0) return true;
        String szCode = et_authCode.getText().toString().trim();
        if (codeYZ == 1) {
            if (szCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!code.equals(szCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    TextWatcher aftTextWatcher = new TextWatcher() {


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                tv_clear.setVisibility(View.VISIBLE);
            } else {
                tv_clear.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Code 122 is the READ_PHONE_STATE request from the login button; the connection goes ahead
     * either way, with fixed placeholder strings for IMEI and IMSI when permission is refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122://读取设备信息权限
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //connect to server
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(lsit_server);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(lsit_server);
                }

                break;
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Dispatches server replies by what: 100 carries login-channel results, 107 a failed
        // login, 205 a connection error and 102 an error text.
        switch (msg.what) {
            case 100://登陆返回消息
                // arg2 146 with arg1 0 means the link is ready, so the fields are read again and
                // the login is sent.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    user = et_user.getText().toString().trim();
                    pwd = et_pwd.getText().toString().trim();
                    password = et_authCode.getText().toString().trim();
                    requestLogin(user, pwd, dlzhZhlx);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.authType = tzfsAqfs;
                    app.gpAccountInfo.basicInfo.accountType = dlzhZhlx;
                    app.gpAccountInfo.basicInfo.tradePassword = this.pwd;
                    app.gpAccountInfo.basicInfo.authCode = this.password;
                    app.spUtils.putString("ACCOUNT" + this.user, "");
                    // When the flag is on, an account hint (if any) is shown first and its button
                    // leads to the risk dialog; when it is off, the login completes at once.
                    if (mobileApp.gpSdxEnable) {
                        String mess =  mobileApp.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(mess)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", mess);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);//账号提示对话框
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = this.password;
                    app.isGpLogin = true;
                    navigateAfterLogin();
                    saveLoginTime();
                    saveNeedSetYybInfo();
                    finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordTable2) {
                    showDynamicRiskDialog(mobileApp.gpAccountInfo.basicInfo.dynamicRiskInfo);
                }
                break;
            // A failed login clears isGpLogin and closes the loading dialog; arg1 1 means the
            // connection failed and opens the server chooser prompt, and any other arg1 shows the
            // server text.
            case 107:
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
            case 205:
                dismissLoading();
                // The network is checked again to tell a server outage from a lost network.
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    // Error text is handled only while isSubHandError is not set.
                    if (!isSubHandError) {
                        String szMsg = (String) msg.obj;
                        // When the login config's qsdm is 34 and the server reports a machine
                        // binding, the login is sent again with auth mode 1 while the loading
                        // dialog stays open, and the return skips the captcha refresh.
                        if (iniConfig.getInt("login", "qsdm", 0) == 34 && szMsg.contains("您的账户已做过机器绑定")
                        ) {
                            Logger.info("您的账户已做过机器绑定");
                            tzfsAqfs = 1;
                            requestLogin(user, pwd, dlzhZhlx);
                            return;
                        } else {
                            dismissLoading();
                            if (szMsg.contains("连接交易服务器失败")) {
                                showErrorDialog("连接交易服务器失败!");
                                return;
                            }
                            // No message is shown over an error dialog that is already open.
                            if (errorDialog == null || !errorDialog.isShowing()) {
                                showMessage((String) msg.obj);
                            }
                        }
                    }
                }
                // Each error path that gets here makes a new captcha, since the old one may
                // already have been typed.
                refreshAuthCode();
                break;
        }
    }



    /**
     * Shows the account's risk text with server-supplied buttons; empty text completes the login
     * at once. Each button decides by its value whether the login goes on.
     */
    private void showRiskDialog() {
        String info = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(info)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", info);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.dialogButton);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            String buttons = mobileApp.gpAccountInfo.basicInfo.riskButtons;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    refreshAuthCode();
                    dialog.dismiss();
                    String value = mobileApp.gpAccountInfo.basicInfo.surveyFlag;
                    // Value 0 only reports the answer when surveyFlag is "1" and leaves the user
                    // on this screen without logging in.
                    if ("0".equals(item.value)) {
                        if ("1".equals(value)) {
                            sendRiskResult(item.value);
                        }

                    } else if ("1".equals(item.value) || "2".equals(item.value)) {
                        if ("1".equals(value)) {
                            sendRiskResult(item.value);
                            proceedLogin();
                        } else proceedLogin();
                    } else if ("3".equals(item.value)) {
                        String uri = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(uri)) {
                            if (uri.toLowerCase().startsWith("http") || uri.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(uri));
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(GuoJinLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else if ("4".equals(item.value)) {
                        String uri = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(uri)) {
                            if (uri.toLowerCase().startsWith("http") || uri.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(uri));
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(GuoJinLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else if ("99".equals(item.value)) {
                        showRiskTable();
                    } else if ("8".equals(item.value)) {
                        TradeRecordBase trb = new TradeRecordBase();
                        trb.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
                        trb.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
                        app.mTradegpNet.sendFundTransfer(trb);
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * Shows the risk table loaded from the feng_xian_url resource; buttons are given as
     * "value,label" pairs separated by "|", and its only button reopens showRiskDialog.
     */
    private void showRiskTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    showRiskDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Dynamic assessment: value 0 sends a request with the account id and trade password and
     * completes the login, while any other button just closes the dialog.
     */
    private void showDynamicRiskDialog(String content) {//动态测评
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    if ("0".equals(item.value)) {
                        TradeRecordBase trb = new TradeRecordBase();
                        trb.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
                        trb.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
                        mobileApp.mTradegpNet.sendFundTransferAlt(trb);
                        proceedLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }


    /**
     * A server flag of "1" for needModifyPwd forces the password-change dialog first; isGpLogin
     * stays false until that change succeeds through processMessage.
     */
    private void proceedLogin() {
        if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            navigateAfterLogin();//登录成功后的跳转
        }
    }

    /**
     * Reuses AccountRequest fields for the risk answer: code carries the account id, name the
     * trade password and market the chosen value.
     */
    private void sendRiskResult(String riskValue) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest item = new AccountRequest();
        item.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        item.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        item.market = riskValue;
        mobileApp.mTradegpNet.sendConfirmation(item);
    }

    /**
     * The dialog's confirm runs modfiyPwd on the inflated view; the dialog stays as
     * MultiChoiceDialog handles it, and a failed check only shows a toast.
     */
    private void showModifyPwdDialog() {
        final View rootView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
        multiChoiceDialog.setTitle("修改口令");
        multiChoiceDialog.setCustomView(rootView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String bttomContent, int pos) {
                modfiyPwd(rootView);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Checks in order that old, new and confirm fields are filled and that new equals confirm,
     * stopping at the first failure with a toast.
     */
    public void modfiyPwd(View rootView) {
        EditText text_old = (EditText) rootView.findViewById(R.id.et_pwd);
        EditText text_new = (EditText) rootView.findViewById(R.id.et_newPwd);
        EditText text_confirm = (EditText) rootView.findViewById(R.id.et_confirmPwd);
        //原密码
        String oldPwd = text_old.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        //新密码
        String newPwd = text_new.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        //确认密码
        String confirmPwd = text_confirm.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        //判断新密码和确认密码是否一致
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so that when processMessage gets arg1 25 it stores the new value as the auth code;
        // kind 4 marks the change.
        password = newPwd;
        sendModifyPwdRequest(oldPwd, newPwd, 4);
    }

    /**
     * 发送认证口令修改请求
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(handler);
        ParamItem pi = new ParamItem();
        pi.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        pi.password = app.gpAccountInfo.basicInfo.tradePassword;
        pi.name = oldPwd;
        pi.value = newPwd;
        pi.kind = type;
        app.mTradegpNet.changePassword(pi);
    }

    /**
     * 获取配置中上次登录的券商信息
     */
    public void initBrokerInfo() {
        // Runs only when the login config's qsdm is 0; otherwise the broker row keeps its layout
        // defaults.
        int systemType = iniConfig.getInt("login", "qsdm", -1);
        if (systemType != 0) return;
        //从配置文件获取上次登录的券商信息
        int brokerCode = app.spUtils.getInt("brokers_code");
        // A saved broker code of 0 means none was chosen, so the label asks the user to pick one.
        if (brokerCode != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            qs.setText("请选择券商");
        }

        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the picker only while no broker is set or the trade login flag is
        // false.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * Runs on the main thread because it updates views; a null broker is ignored, otherwise it is
     * applied and saved so initBrokerInfo restores it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean brokerInfo = event.getInfo();
        if (brokerInfo == null) return;
        applyBrokerInfo(brokerInfo);
        app.spUtils.putInt("brokers_code", brokerInfo.code);
        app.spUtils.putString("brokers_name", brokerInfo.name);
    }

    /**
     * Shows the broker name and icon, rebuilds the stock-server list for that broker and reloads
     * the trade config; the icon falls back to login_icon when no "appicon_<code>" mipmap exists.
     */
    private void applyBrokerInfo(PairBean brokerInfo) {
        qs.setText(brokerInfo.name);
        app.mBrokersInfo = brokerInfo;
        String imgName = "appicon_" + brokerInfo.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        qsicon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // A HashSet drops addresses found in both sources, so the saved list has no duplicates but
        // no set order either.
        HashSet<String> serversTrade = new HashSet<String>();
        String addr = "";
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The loop bound is the number of "|" in the stored list and keys addr1, addr2 and so
            // on are read in turn; the first missing key ends the scan.
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                // 只保留当前券商的非期权服务器
                if (addr.contains(brokerInfo.name) && !addr.contains("期权"))
                {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    String[] arrays = addr.split("\\|");
                    serversTrade.add(arrays[0]);
                }
            }
        }
        IniFile iniFile = new IniFile();
        // Addresses bundled in brokers.cfg are merged in by the same rules, so a broker still has
        // servers when nothing is stored.
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String result = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + result);
        int count = countOccurrences(result, "|");
        for (int i = 1; i <= count; i++) {
            addr = QuoteUtils.getKeyValue(result, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) break;
            if (addr.contains(brokerInfo.name) && !addr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addr);
                String[] arrays = addr.split("\\|");
                serversTrade.add(arrays[0]);
            }
        }
        List<String> list = new ArrayList<>();
        list.addAll(serversTrade);
        for (String str : list) {
            Logger.debug(TAG, "Final addr--->" + str);
        }

        // Saved under "addr_trade_gp", the key initLogic and showServerChooser read, then narrowed
        // by the saved server choice.
        app.spUtils.putList(list, "addr_trade_gp");
        lsit_server = filterByKeyword(list, app.spUtils.getString("select_addr_trade_gp"));

        String fileName = "trade_server" + brokerInfo.code + ".ini";
        Logger.debug(TAG, "读取配置文件:" + fileName);
        // The broker change needs a fresh trade config, so the cached one is reset and
        // loadTypeConfig refreshes the maps and views from it.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTypeConfig();
    }

    /**
     * Counts matches by scanning with indexOf from one past the last hit; the -2 start is turned
     * into -1 so the first search begins at 0. For example "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String str, String subStr) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(subStr, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Skipped while the server chooser is open; an open error dialog is replaced, and OK opens the
     * server chooser so the user can pick another server.
     */
    private void showErrorDialog(String message) {
        if (isSdxBox) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(this, "提示", message, null, true);
            errorDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showServerChooser();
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
     * The error dialog now open, or null; processMessage also reads it to avoid stacking messages.
     */
    private DialogUtils errorDialog;
    /**
     * True while the server chooser is open; connectTrade sets it back to false.
     */
    private boolean isSdxBox;

    /**
     * Lists the stored stock servers by field 2 of each "|"-separated entry and marks and
     * preselects the one matching the current connection; confirming connects to just that server.
     */
    private void showServerChooser() {
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String currentAddress = app.mConnectAddress.gpAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> address = new ArrayList<>();
        int index = 0, j = 0;
        String manageName;
        for (String s : addresses) {
            manageName = QuoteUtils.getField(s, 2, '|');
            if (TextUtils.equals(s, currentAddress)) {
                manageName = manageName + " (当前连接服务器)";
                index = j;
            }
            address.add(manageName);
            j++;
        }

        isSdxBox = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this);
        singleChoiceDialog.setTitle("选择交易服务器");
        singleChoiceDialog.setItems(address, index, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String bottomText, int pos) {
                List<String> selectedList = new ArrayList<>();
                // A one-item list makes connectTrade try only the chosen address.
                selectedList.add(addresses.get(pos));
                Logger.debug("address==选择==>" + selectedList.get(0));
                connectTrade(selectedList);
                isSdxBox = false;
            }
        });
        singleChoiceDialog.show();
    }

    /**
     * Returns a one-item list with the first entry that contains the keyword; an empty keyword or
     * no match returns sourceList itself. For example ["a-1","b-2"] with "b" gives ["b-2"].
     */
    private List<String> filterByKeyword(List<String> sourceList, String keyword) {
        List<String> filteredList = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            for (String item : sourceList) {
                if (item.contains(keyword)) {
                    filteredList.add(item);
                    break;
                }
            }
        }
        if(filteredList.size() == 0){
            return sourceList;
        }
        return filteredList;
    }

}
