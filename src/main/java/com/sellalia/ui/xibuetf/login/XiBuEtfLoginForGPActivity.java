/*
 * Runs the stock-trading login screen. It reads account-type, security-mode and branch settings
 * from the trade config, builds the trade-server address list for the chosen broker, checks the
 * typed fields and a locally drawn captcha, then connects and sends a login packet. All
 * trade-network replies come back through the shared handler into processMessage. A connect reply
 * (arg1 0) sends the login packet; a login reply (arg1 1) runs the optional dual-recording and
 * risk dialogs, then either a password-change dialog or onLoginSuccess. onLoginSuccess caches the
 * account, login time and branch index, then routes by fromPage. Failures show a toast, or an
 * error dialog that offers a server chooser.
 */
package com.sellalia.ui.xibuetf.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Most fields are written by click handlers and read later by processMessage, so they carry the
 * values between the connect step, the login reply and the post-login dialogs.
 */
public class XiBuEtfLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginForGPActivity.class.getSimpleName();

    /**
     * Preference helper obtained in initView. It is used only with AccountStore for the GP_Account
     * slots; every other preference goes through app.spUtils.
     */
    public SpUtils spUtils;
    private ProgressDialog mProDialog = null;
    private TextView mTitleTxt;

    private TextView mBackTxt;

    private EditText mUserEdit;
    private EditText mPwdEdit;
    private TextView mTypeTxt;
    /**
     * Captured when the login button is pressed and read again when the connect reply arrives. It
     * is reused as the cached account name and stored as the trade password on success.
     */
    private String account;
    private String password;

    private Button login_account_password;

    private LinearLayout loginbutton_on;

    private TextView login_progress_minute;


    private Spinner mSpnYyb;
    private TextView mTxtYyb;
    private ImageView mImgYyb2;
    private RelativeLayout mRl_yyb_code;

    private ImageView mImgUser;
    /**
     * Read from the "from_which_page" extra, with -1 when absent. onLoginSuccess and
     * setCancelResult branch on it to decide the result code or the next screen.
     */
    private int fromPage = -1;
    public Gson gson = new Gson();

    private YybAdapter mYybAdapter = null;
    /**
     * Static, so the spinner adapter and the selection listener read the same "name,code" entries
     * built in loadBranchConfig.
     */
    private static String[] yybItems = null;
    /**
     * Set to 1 only when the config value for branch selection equals "yes", otherwise -1. It
     * gates the branch row and whether saveBusinessCode persists anything.
     */
    private int bIs_need_yingyebu = -1;

    private String strYingyebu = "";
    /**
     * Holds the spinner position, not the branch code. It is persisted as "Busines_Code" and
     * restored as a spinner index by getBusinessCodeIndex.
     */
    private int busiCode = -1;

    private EditText mEditAuthCode;
    private ImageView mImgAuthCode;
    private RelativeLayout mRlAutuhCode;
    /**
     * Overwritten in initView from the LoginAuthCode section with a default of 0, so only an
     * explicit 1 shows the captcha row and turns on the captcha check.
     */
    private int modeAuthCode = -1;//是否显示验证码 默认传-1 需显示传1
    /**
     * Set from the auth field on the connect reply and copied into basicInfo.authCode on login.
     * modfiyPwd overwrites it with the new password so the change-success branch stores that
     * instead.
     */
    private String authCode;
    private CaptchaGenerator objAuto = new CaptchaGenerator();

    private IniFile mIniFile = null;

    private int accountType;
    /**
     * Keys are the 0-based positions of the config entries, so get(i) acts like a list index. The
     * same item class serves both lists, but the meaning of typeCode and authCode differs per
     * list.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    /**
     * Current security mode. 0 means the local captcha is checked, 4 means the typed code is sent
     * in the login packet, and any other value sends an empty code.
     */
    private int authType;
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();
    private Button next_button_sure;
    private TextView clear_icon_user;
    private TextView login_trade_bank;
    private ImageView account_icon6;
    private List<String> tradeAddrs;
    private DialogUtils msgDialog;
    /**
     * True while the server chooser is open. It suppresses showErrorDialog so a second failure
     * cannot stack a dialog over the chooser, and it is cleared by connectTrade and by the
     * chooser's confirm.
     */
    private boolean dialogShowing;
    private QlMobileApp mobileApp;
    /**
     * One character taken from mutualInfo. It is passed unchanged through the question, answer and
     * paper queries and finally to RiskCheckActivity.
     */
    private String protocolIndex;
    LoginSeekBarPopup seekBarPopup;

    protected IniFile zhongtaiIni;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window content from appearing in screenshots or screen recordings
        // while passwords are typed.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // When the SMS switch is 1 and no phone is stored, phone verification is opened with
        // request code 1. A cancelled result finishes this screen in onActivityResult, but the
        // layout is set regardless.
        int smsSwitch = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (smsSwitch == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);

        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg1 0 is the reply to connectTrade. The fields are read again here so the
                // packet carries whatever is in the inputs at connect time, including the auth
                // field.
                if (msg.arg1 == 0) {
                    account = mUserEdit.getText().toString().trim();
                    password = mPwdEdit.getText().toString().trim();
                    authCode = mEditAuthCode.getText().toString().trim();
                    sendLoginRequest(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Login accepted. The chosen types, password and code are stored in the shared
                    // account info, which sendRiskAnswer, the question queries and sendModifyPwd
                    // later read.
                    dismissLoading();
                    app.gpAccountInfo.basicInfo.authType = authType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authCode;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With dual recording enabled, a non-empty sdxContent is shown first and its
                    // button leads on to showRiskInfoDialog. An empty one goes straight to the
                    // risk step. When disabled, both dialogs are skipped.
                    if(mobileApp.gpSdxEnable){//开启双录
                        final String sdxContent = mobileApp.gpAccountInfo.basicInfo.sdxContent;
                        if(!TextUtils.isEmpty(sdxContent)){
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content",sdxContent);
                            bundle.putString("dialog_button",getString(R.string.ql_ok));
                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(),"accounthint");
                        }else {
                            showRiskInfoDialog();
                        }
                    }else {
                        loginOrModify();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = authCode;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    finish();
                } else if(msg.arg1 == 36){//取题目信息
                    Logger.warn(TAG,"handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    questions.clear();
                    int count = table.size();
                    for (int i = 0; i < count; i++) {
                        table.getTailInt(i);
                        int code = table.getInt(682);
                        String title = table.getString(685);
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = code;
                        serverInfo.sortOrder = i+1;
                        serverInfo.title = serverInfo.sortOrder+"、"+title;
                        questions.add(serverInfo);

                    }
                    requestQuestionAnswers(protocolIndex);
                }else if (msg.arg1 == 37){//取取答案信息成功
                    Logger.warn(TAG,"handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    int count = table.size();
                    for (int i = 0; i < count; i++) {
                        table.getTailInt(i);
                        String answer = table.getString(687);
                        int code = table.getInt(682);
                        ServerInfo serverInfo = ServerInfo.findByCode(code,questions);
                        if(serverInfo != null){
                            serverInfo.labels.add(answer);
                        }
                    }
                    requestPaperInfo(protocolIndex);
                }else if (msg.arg1 == 39){//取试卷信息成功
                    Logger.warn(TAG,"handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String paperTitle = table.getString(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title",paperTitle);
                        bundle.putString("protical_index",protocolIndex);
                        bundle.putInt("from_where",2);
                        bundle.putSerializable("paper_item",(Serializable)questions);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            // Error text from the trade server. With qsdm 34, a machine-binding message switches
            // authType to 1 and resends the login while the loading dialog stays up. The binding
            // and server-failure paths break before refreshAuthCode; every other 102 message gets
            // a fresh captcha.
            case 102:
                if (msg.obj instanceof String && !isSubHandError) {
                    String content = (String) msg.obj;
                    if (iniConfig.getInt("login", "qsdm", 0) == 34) {
                        if (content.contains("您的账户已做过机器绑定")) {
                            Logger.warn("您的账户已做过机器绑定");
                            authType = 1;
                            sendLoginRequest(account, password, accountType);
                            break;
                        }
                    }
                    dismissLoading();
                    if (content.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    } else if (msgDialog == null || !msgDialog.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            // arg1 1 is reported as a server connection failure with the chooser dialog; any other
            // string is only toasted. The captcha is renewed in both cases.
            case 107:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshAuthCode();
                break;
            // Checks the device network so an offline phone gets a toast, while a reachable
            // network with no server answer offers the server chooser.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows riskInfo with buttons from riskButtons and acts on the pressed value by riskMode.
     * Empty or "0": "0" aborts, anything else logs in. "1": "0" aborts, "1"/"2" log in, "3"/"4"
     * open mutualInfo. "2": like "1", but with autoLogin "1" the answer is sent first. An empty
     * riskInfo logs in directly.
     */
    private void showRiskInfoDialog(){
        final String riskContent = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if(!TextUtils.isEmpty(riskContent)){
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content",riskContent);
            bundle.putString("dialog_button",mobileApp.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskMode = mobileApp.gpAccountInfo.basicInfo.riskMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    if(TextUtils.isEmpty(riskMode) || "0".equals(riskMode)){
                        if("0".equals(item.value)){
                            return;
                        }else {
                            loginOrModify();
                        }
                    }

                    if("1".equals(riskMode)){
                        if("0".equals(item.value)){
                            return;
                        }else if ("1".equals(item.value) || "2".equals(item.value)){
                            loginOrModify();
                        }else if ("3".equals(item.value) || "4".equals(item.value)){

                            String mutualInfo = mobileApp.gpAccountInfo.basicInfo.mutualInfo;
                            if(!TextUtils.isEmpty(mutualInfo)){
                                // The case-insensitive "http" prefix test also covers "https".
                                // Such values open in a browser through ACTION_VIEW; anything else
                                // is treated as a comma-separated value holding the protocol
                                // index.
                                if(mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(mutualInfo));
                                    startActivity(intent);
                                }else {
                                    // Takes the first character of the second comma field; for
                                    // example "a,3xy" splits into "a" and "3xy", giving "3". That
                                    // starts the question-title query, and the return skips the
                                    // mode-2 block.
                                    protocolIndex = mutualInfo.split(",")[1].substring(0,1);
                                    Logger.info(TAG,"mutualInfoClick: "+protocolIndex);
                                    requestQuestionTitles(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    final String autoLogin = mobileApp.gpAccountInfo.basicInfo.autoLogin;
                    if("2".equals(riskMode)){
                        if("0".equals(item.value)){
                            // In mode 2, value "0" with autoLogin "1" reports the answer but does
                            // not log in, so the user stays on this screen.
                            if("1".equals(autoLogin)){//发送风险答案
                                sendRiskAnswer(item.value);
                            }
                        }else if ("1".equals(item.value) || "2".equals(item.value)){
                            if("1".equals(autoLogin)){//发送风险答案
                                sendRiskAnswer(item.value);
                                loginOrModify();
                            }else {
                                loginOrModify();
                            }
                        }else if ("3".equals(item.value) || "4".equals(item.value)){
                            String mutualInfo = mobileApp.gpAccountInfo.basicInfo.mutualInfo;
                            if(!TextUtils.isEmpty(mutualInfo)){
                                if(mutualInfo.toLowerCase().startsWith("http") || mutualInfo.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(mutualInfo));
                                    startActivity(intent);
                                }else {
                                    protocolIndex = mutualInfo.split(",")[1].substring(0,1);
                                    Logger.info(TAG,"mutualInfoClick: "+protocolIndex);
                                    requestQuestionTitles(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(),"riskInfo");
        }else {
            loginOrModify();
        }
    }

    /**
     * Either forces the password-change dialog when needModifyPwd is "1", or completes the login.
     * onLoginSuccess may still reset isGpLogin to false on a branch mismatch.
     */
    private void loginOrModify(){
        if("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)){//修改口令
            showModifyPwdDialog();
        }else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**发送风险答案*/
    private void sendRiskAnswer(String value){
        // The handler is set again before each request so replies reach this activity's
        // processMessage. The account id goes in code, the trade password in name, and the pressed
        // button value in market.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.market = value;
        mobileApp.mTradegpNet.sendConfirmation(fieldSet);
    }

    /**取提体信息*/
    private void requestQuestionTitles(String protocolIndex){
        // The reply arrives as case 100 with arg1 36, which fills questions and triggers
        // requestQuestionAnswers.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = protocolIndex;
        mobileApp.mTradegpNet.queryQuestions(fieldSet);
    }

    /**
     * Filled by the arg1 36 reply, annotated with answers by arg1 37, and handed to
     * RiskCheckActivity on arg1 39. A new title reply clears it.
     */
    private  List<ServerInfo> questions = new ArrayList<>();
    /**取取答案*/
    private void requestQuestionAnswers(String protocolIndex){
        // The reply arrives as case 100 with arg1 37; it must follow the titles so answers have
        // questions to attach to.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = protocolIndex;
        mobileApp.mTradegpNet.queryAnswers(fieldSet);
    }

    /**取试卷信息*/
    private void requestPaperInfo(String protocolIndex){
        // The reply arrives as case 100 with arg1 39, which opens the risk check screen.
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = protocolIndex;
        mobileApp.mTradegpNet.queryPaper(fieldSet);

    }



    /**
     * The dialog hosts the three-field password layout; confirming passes that same view to
     * modfiyPwd, which reads the fields from it.
     */
    private void showModifyPwdDialog(){
        View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String which, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }


    /**
     * Checks old, new and confirm passwords in that order, stopping at the first failure with a
     * toast. The new password must equal the confirmation exactly after trimming. Only then is the
     * request sent with kind 4.
     */
    public void modfiyPwd(View view) {

        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        authCode = newPwd;
        sendModifyPwd(pwd, newPwd, 4);

    }

    /**
     * 发送修改密码请求
     */
    private void sendModifyPwd(String oldpwd, String newpwd, int modifyType) {
        // The session is identified by account id and current trade password; old and new values
        // travel in name and value. Any reply comes back through this activity's handler.
        app.mTradegpNet.setHandler(handler);
        ParamItem fieldSet = new ParamItem();
        fieldSet.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        fieldSet.password = app.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.name = oldpwd;
        fieldSet.value = newpwd;
        fieldSet.kind = modifyType;
        app.mTradegpNet.changePassword(fieldSet);

    }

    @Override
    protected void initView() {
        // fromPage must be known before initLogic, which blanks the account field for page 3.
        fromPage = getIntent().getIntExtra("from_which_page", -1);

        modeAuthCode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        mTitleTxt = (TextView) findViewById(R.id.tv_title);
        mBackTxt = (TextView) findViewById(R.id.tv_back);

        login_trade_bank = (TextView) findViewById(R.id.tv_qs);
        account_icon6 = (ImageView) findViewById(R.id.iv_qsicon);

        mUserEdit = (EditText) findViewById(R.id.et_user);

        mPwdEdit = (EditText) findViewById(R.id.et_pwd);

        mTypeTxt = (TextView) findViewById(R.id.tv_type);

        login_account_password = (Button) findViewById(R.id.btn_login_trade);

        loginbutton_on = (LinearLayout) findViewById(R.id.layout_logingp_on);

        login_progress_minute = (TextView) findViewById(R.id.tv_logingp_minute);


        mSpnYyb = (Spinner) findViewById(R.id.spinner_yyb);

        mTxtYyb = (TextView) findViewById(R.id.tv_yyb);

        mRl_yyb_code = (RelativeLayout) findViewById(R.id.rl_yyb_code);

        mImgYyb2 = (ImageView) findViewById(R.id.iv_yyb2);

        mImgUser = (ImageView) findViewById(R.id.iv_user);

        mEditAuthCode = (EditText) findViewById(R.id.et_authCode);
        mImgAuthCode = (ImageView) findViewById(R.id.iv_authCode);
        mRlAutuhCode = (RelativeLayout) findViewById(R.id.rl_login_authcode);

        clear_icon_user = (TextView) findViewById(R.id.tv_clear);
        spUtils = SpUtils.getInstance(this);

        // COUNTGP is the highest GP_Account slot used so far; saveAccountCache scans slots 0 to
        // COUNTGP and appends after it.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        next_button_sure = (Button) findViewById(R.id.bt_check);

        mUserEdit.addTextChangedListener(mUserListener);
    }


    @Override
    protected void initListeners() {
        mBackTxt.setOnClickListener(this);
        login_account_password.setOnClickListener(this);
        loginbutton_on.setOnClickListener(this);
        mRl_yyb_code.setOnClickListener(this);
        mImgYyb2.setOnClickListener(this);
        mImgUser.setOnClickListener(this);
        mImgUser.setOnClickListener(this);
        mImgAuthCode.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        next_button_sure.setOnClickListener(this);
        clear_icon_user.setOnClickListener(this);
    }

    @Override
    protected void initLogic() {
        // initBrokerInfo may already reload the trade config through showBrokerInfo;
        // loadAccountConfig then runs again. The account text comes from the intent extra, else
        // blank for page 3, else the last saved "account_gp".
        initBrokerInfo();
        loadAccountConfig();
        mTitleTxt.setText(R.string.ql_gp_trade_login);
        String zhiJinZhangHao = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(zhiJinZhangHao)) {
            if (fromPage == 3) {
                zhiJinZhangHao = "";
            } else {
                zhiJinZhangHao = app.spUtils.getString("account_gp");
            }
        }
        mUserEdit.setText(zhiJinZhangHao);
        mUserEdit.setSelection(mUserEdit.getText().toString().trim().length());

        // Only mode 1 shows the captcha row and draws the first image, which sets authCodeText for
        // checkAuthCode.
        if (modeAuthCode == 1) {
            mRlAutuhCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            mRlAutuhCode.setVisibility(View.GONE);
        }

        // A stored minute choice overrides the app default and is copied back into
        // app.ProgressTimeGP so both agree.
        String ProgressTimeGP = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(ProgressTimeGP)) {
            login_progress_minute.setText(ProgressTimeGP + "分钟");
            app.ProgressTimeGP = ProgressTimeGP;
        } else
            login_progress_minute.setText(app.ProgressTimeGP + "分钟");

        // Starts from the saved address list, narrowed to the user's saved server when one
        // matches.
        tradeAddrs = filterAddrs(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
    }

    TextWatcher mUserListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is shown only while the account field has text.
            if (s.length() > 0) {
                clear_icon_user.setVisibility(View.VISIBLE);
            } else {
                clear_icon_user.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Does nothing when no auth types were parsed. Otherwise uses the saved "auth_code_gp", else
     * the first type's code. With one type, type 0 shows the captcha image and hides the picker;
     * another type shows a masked numeric field and a button with its name. With several, the
     * button takes the matching name.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int accountAuthCode = app.spUtils.getInt("auth_code_gp", -1);
            if (accountAuthCode == -1)
                accountAuthCode = authTypes.get(0).typeCode;
            if (authTypes.size() == 1) {
                if (authTypes.get(0).typeCode == 0) {
                    mEditAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);//数字
                    next_button_sure.setVisibility(View.GONE);
                    mImgAuthCode.setVisibility(View.VISIBLE);
                    mEditAuthCode.setHint("请输入验证码");
                } else {
                    mImgAuthCode.setVisibility(View.GONE);
                    next_button_sure.setVisibility(View.VISIBLE);
                    mEditAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//不可见密码
                    mEditAuthCode.setHint("请口令验证码");
                    mEditAuthCode.setText("");
                    next_button_sure.setText(authTypes.get(0).typeName);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).typeCode == accountAuthCode) {
                        next_button_sure.setText(authTypes.get(i).typeName);
                        break;
                    }
                }
                if (accountAuthCode == 0) {
                    mEditAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);//数字
                    next_button_sure.setVisibility(View.VISIBLE);
                    mImgAuthCode.setVisibility(View.VISIBLE);
                    mEditAuthCode.setHint("请输入验证码");
                } else {
                    mImgAuthCode.setVisibility(View.GONE);
                    next_button_sure.setVisibility(View.VISIBLE);
                    mEditAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//不可见密码
                    mEditAuthCode.setHint("请输入口令验证码");
                    mEditAuthCode.setText("");
                }
            }
            // The resolved code becomes the active authType used by checkAuthCode and
            // sendLoginPacket.
            authType = accountAuthCode;
        }
    }

    /**
     * Both settings are '|'-separated lists whose entries are comma fields. Account entries read
     * name, type code and auth code from positions 1, 2 and 3; auth entries read positions 1, 3
     * and 2. An empty value still splits into one empty entry, so each list gets at least one
     * item.
     */
    private void loadAccountConfig() {
        if (mIniFile == null) {
            mIniFile = app.getTradeCfg();
        }
        String strAccountType = mIniFile.getString("login", "账号类型", "");
        String strAuthType = mIniFile.getString("login", "安全方式", "");
        app.fileVersion = mIniFile.getString("base", "ver", "");

        String[] accountTypeArr = strAccountType.split("\\|");
        accountTypes.clear();
        if (accountTypeArr.length > 0) {
            AccountTypeItem item;
            for (int i = 0; i < accountTypeArr.length; i++) {
                item = new AccountTypeItem();
                item.typeName = QuoteUtils.getField(accountTypeArr[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(accountTypeArr[i], 2, ',');
                item.authCode = QuoteUtils.getIntField(accountTypeArr[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // The saved "account_type_gp" wins, otherwise the first configured code. Code 7 is
        // labelled as customer number, and any other code as fund account.
        int accountType = app.spUtils.getInt("account_type_gp", -1);
        if (accountType == -1)
            accountType = accountTypes.get(0).typeCode;

        if (accountType == 7) {            //客户号
            mTypeTxt.setText("账户类型(客户号)");
        } else {//资金账号
            mTypeTxt.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;

        String[] authTypeArr = strAuthType.split("\\|");
        authTypes.clear();
        if (accountTypeArr.length > 0) {
            AccountTypeItem item;
            for (int i = 0; i < authTypeArr.length; i++) {
                item = new AccountTypeItem();
                item.typeName = QuoteUtils.getField(authTypeArr[i], 1, ',');
                item.typeCode = QuoteUtils.getIntField(authTypeArr[i], 3, ',');
                item.authCode = QuoteUtils.getIntField(authTypeArr[i], 2, ',');
                authTypes.put(i, item);
            }
        }

        updateAuthCodeView();
        loadBranchConfig();
    }

    /**
     * Entries dep1 to depN of the trade_zhongtai section become "name,code" strings, using comma
     * fields 1 and 3; for example "X,a,12" gives "X,12". Empty entries are skipped, so spinner
     * positions need not match dep numbers.
     */
    private void loadBranchConfig() {
        if (mIniFile == null) {
            mIniFile = app.getTradeCfg();
        }
        String strNeedYingyebu = mIniFile.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(strNeedYingyebu, "yes")) {
            bIs_need_yingyebu = 1;
        } else {
            bIs_need_yingyebu = -1;
        }

        if (bIs_need_yingyebu == 1) {//需要营业部选择
            mRl_yyb_code.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int depSize = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> yybList = new ArrayList<>();
            for (int i = 0; i < depSize; i++) {
                String deps = "dep" + (i + 1);
                String depAccount = zhongtaiIni.getString("trade_zhongtai", deps, "");
                if (depAccount.length() > 0) {
                    String depName = QuoteUtils.getField(depAccount, 1, ',');
                    int depCode = QuoteUtils.getIntField(depAccount, 3, ',');
                    yybList.add(depName + "," + depCode);
                }
            }
            yybItems = yybList.toArray(new String[0]);
            mYybAdapter = new YybAdapter();
            mSpnYyb.setAdapter(mYybAdapter);
            mSpnYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the whole entry, its spinner index, and the code after the comma in
                    // app.yybCode, which sendLoginPacket sends as fundAccount.
                    strYingyebu = yybItems[position];
                    busiCode = position;
                    app.yybCode = strYingyebu.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the last saved spinner index, which also fires the listener and sets
            // app.yybCode.
            mSpnYyb.setSelection(getBusinessCodeIndex());
        } else {
            mRl_yyb_code.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Account and password must be non-empty and the captcha must pass before any
                // connection is tried.
                account = mUserEdit.getText().toString().trim();
                password = mPwdEdit.getText().toString().trim();

                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!checkAuthCode()) {
                    return;
                }
                // Without READ_PHONE_STATE the permission is requested with code 122, and
                // onRequestPermissionsResult connects either way. When already granted, IMEI and
                // IMSI are read before connecting.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);

                    connectTrade(tradeAddrs);
                }
                break;
            case R.id.layout_logingp_on:
                // A new popup is built on each click. The chosen value is shown in minutes and
                // saved both to "ProgressTimeGP_progress" and app.ProgressTimeGP.
                seekBarPopup = new LoginSeekBarPopup(this, 1);

                seekBarPopup.setAnimationStyle(R.style.PopupAnimation);
                if (seekBarPopup.isShowing()) {
                    seekBarPopup.dismiss();
                } else {
                    seekBarPopup.showAtLocation(loginbutton_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    seekBarPopup.isShowing();

                    seekBarPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String selectedValue) {
                            login_progress_minute.setText(selectedValue + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", selectedValue);
                            app.ProgressTimeGP = selectedValue;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                setCancelResult();
                finish();
                break;
            case R.id.iv_yyb2:
                mSpnYyb.performClick();
                break;
            // Opens the account manager with request code 2. A result code of 577 fills the
            // account field from its extra.
            case R.id.iv_user:
                Intent accountIntent = new Intent(this, AccountManageActivity.class);
                accountIntent.putExtra("from_which_page_account", 14);
                startActivityForResult(accountIntent, 2);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The type pickers open only when there is more than one option to choose from.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) {
                    return;
                }
                showAuthTypePicker(authTypes);
                break;
            case R.id.tv_clear:
                mUserEdit.setText("");
                break;
        }
    }

    /**
     * Preselects the entry whose code equals the current accountType, falling back to index 0. A
     * choice is persisted as "account_type_gp", becomes the active type, and relabels the field,
     * with code 7 as customer number.
     */
    private void showAccountTypePicker(SparseArray<AccountTypeItem> items) {
        final SparseArray<AccountTypeItem> accountTypeRecords = items;
        int select = 0;
        String[] accountTypeItems = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == accountType) {
                select = i;
            }
            accountTypeItems[i] = items.get(i).typeName;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(accountTypeItems, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String which, int position) {
                app.spUtils.putInt("account_type_gp", accountTypeRecords.get(position).typeCode);
                accountType = accountTypeRecords.get(position).typeCode;

                if (accountTypeRecords.get(position).typeCode == 7) {
                    mTypeTxt.setText("账户类型(客户号)");
                } else {
                    mTypeTxt.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same pattern for security modes, persisted as "auth_code_gp". Choosing code 0 shows the
     * captcha image and draws a new one; any other code hides it, masks the field and clears its
     * text.
     */
    private void showAuthTypePicker(SparseArray<AccountTypeItem> items) {
        final SparseArray<AccountTypeItem> accountTypeRecords = items;
        int select = 0;
        String[] accountTypeItems = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).typeCode == authType) {
                select = i;
            }
            accountTypeItems[i] = items.get(i).typeName;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(accountTypeItems, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String which, int position) {
                app.spUtils.putInt("auth_code_gp", accountTypeRecords.get(position).typeCode);
                authType = accountTypeRecords.get(position).typeCode;
                if (accountTypeRecords.get(position).typeCode == 0) {
                    mImgAuthCode.setVisibility(View.VISIBLE);
                    mEditAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);//数字
                    mEditAuthCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    mImgAuthCode.setVisibility(View.GONE);
                    mEditAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//不可见密码
                    mEditAuthCode.setHint("请输入口令验证码");
                    mEditAuthCode.setText("");
                }
                next_button_sure.setText(which);
            }
        });
        dialog.show();
    }


    /**
     * Resets the chooser flag, shows loading and builds the trade connection from the given
     * addresses; a null connection means there was no usable address. Once the handler is set, the
     * connect reply arrives as case 100 arg1 0, or as an error case.
     */
    private void connectTrade(List<String> addrs) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrs);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);

        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Resolves a device id asynchronously. On failure it falls back to DeviceUtils.getDeviceId(),
     * so exactly one login packet is sent per call.
     */
    public void sendLoginRequest(final String account, final String password, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginPacket(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginPacket(account, password, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the login request from the arguments, the stored phone, device identifiers and the
     * selected branch code. Only authType 4 sends the typed code; every other type sends an empty
     * string. A JSON copy of the request is kept in app.gpLoginInfo.
     */
    private void sendLoginPacket(String account, String password, int accountType, String deviceId) {
        app.mTradegpNet.setHandler(handler);

        LoginRequest fieldSet = new LoginRequest();
        fieldSet.accountType = accountType;
        fieldSet.clientType = 0;
        fieldSet.flag = 0;
        fieldSet.account = account;
        fieldSet.password = password;

        String phone = app.spUtils.getString("phone");
        fieldSet.phone = phone;

        fieldSet.deviceId = deviceId;
        fieldSet.macAddress = DeviceUtils.getDeviceId(this);
        fieldSet.imei = app.IMEI;
        fieldSet.imsi = app.IMSI;
        fieldSet.version = "V5.2.0.217(20191223-1)";

        fieldSet.fundAccount = app.yybCode;
        fieldSet.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {
            fieldSet.authType = authType;
            fieldSet.authCode = mEditAuthCode.getText().toString().trim();
        } else {
            fieldSet.authType = authType;
            fieldSet.authCode = "";
        }

        fieldSet.fileVersion = app.fileVersion;

        app.mTradegpNet.sendLoginRequest(fieldSet);
        app.gpLoginInfo = new Gson().toJson(fieldSet);
    }

    /**
     * Shared by the account-type and security-mode lists. loadAccountConfig fills typeCode and
     * authCode from swapped positions for the two lists.
     */
    private class AccountTypeItem {
        public String typeName = "";
        public int typeCode;
        public int authCode;
    }

    /**
     * Coming from page 18, the option and stock accounts must share a branch code; a mismatch
     * closes the session and keeps the screen open. Otherwise the heartbeat starts on a background
     * thread, the account is cached, and fromPage picks the next step before the time and branch
     * index are saved and the screen finishes.
     */
    private void onLoginSuccess() {
        if (fromPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.branchCode, app.gpAccountInfo.basicInfo.branchCode)) {
            app.isGpLogin = false;
            showToast("期权与股票账户不一致");
            app.mTradegpNet.closeSession();
            return;
        }
        app.isGpLogin = true;

        Logger.debug(TAG, "fromWhere:" + fromPage);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mobileApp != null && mobileApp.mTradegpNet != null) {
                    mobileApp.mTradegpNet.startHeartbeat();
                }
            }
        }).start();
        app.spUtils.putString("account_gp", account);
        saveAccountCache();
        // Pages 2 and 9 return RESULT_OK, page 10 returns 988, page 5 opens unlock, page 14 opens
        // trade tab 1, and page 18 forwards the original intent to the policy trade screen. Page
        // 20 needs the option login first if it is not active.
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 5) {//解锁
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromPage == 10) {
            setResult(988);
        } else if (fromPage == 9)
        {
            setResult(RESULT_OK);
        } else if (fromPage == 14)
        {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromPage == 18) {
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        } else if (fromPage == 20) {//直接到动态组合
            if (!mobileApp.isTradeLogin) {
                Intent intent = new Intent(this, LoginForQQActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        }

        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * Only page 2 gets an explicit RESULT_CANCELED when the user backs out.
     */
    private void setCancelResult() {
        if (fromPage == 2) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 保存登录账户
     */
    private void saveAccountCache() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, spUtils, "GP_Account" + i) == null) {
                continue;
            }
            if (TextUtils.equals(AccountStore.load(gson, spUtils, "GP_Account" + i).name, account)) {
                AccountStore.remove(spUtils, "GP_Account" + i);
                break;
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }


    private void saveAccountRecord() {
        // The counter is incremented first, so the new record lands in the slot numbered by the
        // new counter value.
        app.COUNTGP = app.COUNTGP + 1;
        GroupInfo info = new GroupInfo();
        info.name = account;
        info.code = "";
        // Only shareholder names are kept as the record's items; its code is left empty.
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            GroupItem item = new GroupItem();
            item.name = shareholder.name;
            info.items.add(item);
        }
        AccountStore.save(info, gson, spUtils, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Saved as local time in "yyyy-MM-dd HH:mm:ss" under "login_time_gp".
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = dateformat.format(new Date());
        Logger.warn("当前时间：" + time);
        app.spUtils.putString("login_time_gp", "" + time);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int restCode = 577;
        // Cancelling phone verification (request 1) closes this screen. A result code of 577 from
        // any request puts the returned account into the field.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == restCode) {
            mUserEdit.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * Reads the static yybItems, showing only the part before the comma. getItem returns the
     * position rather than the entry.
     */
    private class YybAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return null == yybItems ? 0 : yybItems.length;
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
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String[] valueList = yybItems[position].split(",");
            holder.textView.setText("" + valueList[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }

    }

    /**
     * The spinner index is persisted only when branch selection is enabled, so
     * getBusinessCodeIndex restores the same position next time.
     */
    private void saveBusinessCode() {
        if (bIs_need_yingyebu == 1)
            app.spUtils.putInt("Busines_Code", busiCode);
    }

    /**
     * Returns the stored "Busines_Code" value, used as the spinner index in loadBranchConfig.
     */
    private int getBusinessCodeIndex() {
        int code = 0;
        String strCode = app.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(strCode)) {
            code = app.spUtils.getInt("Busines_Code");
        }
        return code;
    }

    /**
     * The four digits drawn in the current captcha image; checkAuthCode compares the typed text
     * against it.
     */
    private String authCodeText;

    /**
     * Draws four random digits as the image background. Debug builds prefill them into the field
     * when authType is 0; release builds clear the field.
     */
    private void refreshAuthCode() {
        authCodeText = objAuto.randomDigits(4);
        mImgAuthCode.setBackgroundDrawable(objAuto.createCaptcha(authCodeText));
        objAuto.createCaptcha(authCodeText).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                mEditAuthCode.setText(authCodeText);
            }
        } else {
            mEditAuthCode.setText("");
        }
    }

    /**
     * Only security mode 0 with captcha mode 1 is checked. An empty field or any mismatch against
     * authCodeText blocks the login, and a mismatch also draws a new captcha.
     */
    private boolean checkAuthCode() {
        if (authType != 0)//不是验证码
            return true;
        String authCode = mEditAuthCode.getText().toString().trim();
        if (modeAuthCode == 1) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The connection proceeds whether or not the permission was granted; on denial fixed
        // placeholder strings replace IMEI and IMSI.
        switch (requestCode) {
            case 122: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddrs);
                }
                return;
            }
        }
    }

    /**
     * Runs only when the qsdm config is 0; a missing key gives -1 and skips everything. A saved
     * nonzero broker code is restored and shown, which rebuilds addresses and reloads the config;
     * otherwise the user is prompted.
     */
    public void initBrokerInfo() {
        int qsdm = iniConfig.getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }

        int popup_brokers_code = app.spUtils.getInt("brokers_code");
        if (popup_brokers_code != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = popup_brokers_code;
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            showBrokerInfo(app.mBrokersInfo);
        } else {
            login_trade_bank.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);

        // The account row opens broker selection while no broker is set or the trade login is
        // inactive.
        if (app.mBrokersInfo == null || !app.isTradeLogin)
            findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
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
     * Receives a broker chosen on the selection screen on the main thread, applies it and persists
     * its code and name for initBrokerInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
        PairBean item = event.getInfo();
        if (item == null)
            return;
        showBrokerInfo(item);

        app.spUtils.putInt("brokers_code", item.code);
        app.spUtils.putString("brokers_name", item.name);

    }

    /**
     * Picks the icon "appicon_"+code from mipmap resources, falling back to login_icon when
     * getIdentifier returns 0. It then collects addresses from the saved "addr_list" and the
     * bundled brokers.cfg that mention the broker's name but not "期权", keeping the part before the
     * first '|'.
     */
    private void showBrokerInfo(PairBean mBrokersInfo) {
        login_trade_bank.setText(mBrokersInfo.name);
        app.mBrokersInfo = mBrokersInfo;
        String imgName = "appicon_" + mBrokersInfo.code;
        String packageName = context.getPackageName();
        int imgId = getResources().getIdentifier(imgName, "mipmap", packageName);
        Logger.debug(TAG, "imgId:" + imgId);
        account_icon6.setImageResource(0 == imgId ? R.mipmap.login_icon : imgId);

        // A HashSet removes duplicates across the two sources, so the saved list has no guaranteed
        // order.
        Set<String> allAddress = new HashSet<>();

        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // Keys addr1 to addrN are tried, where N is the number of '|' characters; three '|'
            // give addr1 to addr3. The loop stops at the first missing key.
            int count = countSegments(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String field = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(field)) {
                    break;
                }
                if (field.contains(mBrokersInfo.name) && !field.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + field);
                    allAddress.add(field.split("\\|")[0]);
                }
            }
        }
        IniFile brokersIni = new IniFile();
        brokersIni.parse(brokersIni.readText(context, "brokers.cfg"));
        String addrList = brokersIni.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countSegments(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String field = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(field)) {
                break;
            }
            if (field.contains(mBrokersInfo.name) && !field.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + field);
                allAddress.add(field.split("\\|")[0]);
            }
        }
        List<String> tempList = new ArrayList<>();
        tempList.addAll(allAddress);
        for (String item : tempList) {
            Logger.debug(TAG, "Final addr--->" + item);
        }
        // The merged list replaces "addr_trade_gp" before filtering, so the server chooser later
        // offers every address for this broker.
        app.spUtils.putList(tempList, "addr_trade_gp");
        tradeAddrs = filterAddrs(tempList, app.spUtils.getString("select_addr_trade_gp"));

        Logger.debug(TAG, "读取配置文件:trade_server" + mBrokersInfo.code + ".ini");
        // The trade config is reset and reread so loadAccountConfig parses the selected broker's
        // settings.
        app.resetConfigurationFile();
        mIniFile = app.getTradeCfg();
        loadAccountConfig();

    }

    /**
     * Counts occurrences of patternStr, starting at index 0 through the -2 sentinel and resuming
     * one past each hit. For "a|b|c" with "|", hits at 1 and 3 give 2, and an empty source gives
     * 0.
     */
    private int countSegments(String source, String patternStr) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = source.indexOf(patternStr, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Skipped while the server chooser is open. Any dialog already showing is closed and replaced,
     * and OK opens the chooser.
     */
    private void showErrorDialog(String des) {
        if (dialogShowing)
            return;
        try {
            if (msgDialog != null && msgDialog.isShowing()) {
                msgDialog.cancel();
                msgDialog.dismiss();
                msgDialog = null;
            }
            msgDialog = new DialogUtils(this, "提示", des, null, true);
            msgDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showAddressChooser();
                    msgDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    msgDialog.dismiss();
                }
            });
            msgDialog.show();
        } catch (Exception k) {
            Logger.warn(TAG + "--->DialogShow:" + k.toString());
        }
    }

    /**
     * Labels are the second '|' field of each saved address. The connected address is marked and
     * preselected. Confirming connects to that one address only. With no saved addresses nothing
     * opens and dialogShowing stays false.
     */
    private void showAddressChooser() {
        List<String> addrs = app.spUtils.getList("addr_trade_gp");
        String connectedAddr = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> addrList = new ArrayList<>();
        int selIndex = 0;
        for (int i = 0; i < addrs.size(); i++) {
            String addr = addrs.get(i);
            String addrName = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, connectedAddr)) {
                addrName += " (当前连接服务器)";
                selIndex = i;
            }
            addrList.add(addrName);
        }
        dialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrList, selIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String selItem, int selIndex) {
                List<String> list = new ArrayList<>();
                list.add(addrs.get(selIndex));
                Logger.debug("address==选择==>" + list.get(0));
                connectTrade(list);
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns a one-element list with the first address containing connAddr. With an empty
     * connAddr or no match it returns the input list itself; for example ["a|x","b|y"] with "b"
     * gives ["b|y"].
     */
    private List<String> filterAddrs(List<String> allAddress, String connAddr) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(connAddr)) {
            for (String addr : allAddress) {
                if (addr.contains(connAddr)) {
                    list.add(addr);
                    break;
                }
            }
        }
        if (list.size() == 0)
            return allAddress;
        return list;
    }

    /**
     * The layout is set in initData, so nothing is needed here.
     */
    @Override
    protected void initLayout() {
    }

}
