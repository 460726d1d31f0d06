/*
 * Runs the stock-trading login screen and the steps that follow a successful login. initData loads
 * the broker, trade config and server addresses. A login tap checks the input and captcha, gets
 * the phone-state permission, then connectTradeServer opens a connection whose replies all come
 * back through processMessage. On success, processMessage may pass through notice, risk,
 * evaluation and password-change dialogs before onLoginSuccess saves the account, login time and
 * branch position and closes the activity. The methods share user, pwd, passtype, auth_type,
 * authCodeStr and addressList, plus many fields on the mobileApp singleton.
 */
package com.sellalia.ui.guojin.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.sellalia.common.protocol.RecordTable2;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login form for the stock account. It is the click listener for the views wired in initListeners
 * and setupBrokerInfo. Every request that goes through mTradegpNet first sets the base-class
 * handler, so the reply reaches processMessage.
 */
public class GuoJinQLLoginGpFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "GuoJinQLLoginGpFragment";
    /**
     * Branch entries in the form "name,number", built by setupBranchSelector. The field is static,
     * so every instance of this fragment shares it; both YybAdapter and the spinner listener read
     * it.
     */
    private static String[] YYBList;
    private ImageView yybImg, userImg, authCodeImg;
    private Button btnLoginTrade,checkBtn;
    private RelativeLayout rlYybCode,  authCodeRL;
    private EditText et_user, et_pwd, et_authCode;
    private TextView tv_qsname,tv_yyb, tv_title, tv_back, tv_clear, tv_passtype;
    private LinearLayout layout_loginoff;
    private Spinner spinner_Yyb;
    /**
     * The account, password and auth code from the last login attempt. Case 102 reuses them to
     * resend a login, and the success branches copy them into gpAccountInfo.basicInfo and into the
     * saved account records.
     */
    private String user, pwd,authCodeStr;
    private String loginYyb = "";
    /**
     * Spinner index of the chosen branch. It stays -1 until the spinner reports a selection, and
     * saveBusinessCode stores it.
     */
    private int curPos = -1;
    /**
     * Account-type code taken from the trade config or from the "account_type_gp" preference.
     * sendLoginRequest sends it as accountType, and code 7 switches the label to the client-number
     * wording.
     */
    private int passtype;
    private YybAdapter adapter = null;
    /**
     * Set to 1 when the trade config asks for a branch, otherwise -1. It decides whether the
     * branch row is shown and whether saveBusinessCode writes anything.
     */
    private int YYB_MOD = -1;
    public SpUtils accountStore;

    protected IniFile zhongtaiIni;
    private QlMobileApp mobileApp;
    public Gson gson = new Gson();

    LoginSeekBarPopup moreTypePopup;

    private DialogUtils dialogError;
    /**
     * True while the server chooser is open, so showErrorDialog does nothing until a server is
     * picked. connectTradeServer and the chooser's confirm listener both reset it to false.
     */
    private boolean mIsShowingDialog;
    private TextView progressgp;
   /**
    * Code of the chosen authentication method. It comes from updateAuthCodeView, from the type
    * dialog or from case 102, which sets it to 1. Value 0 means the drawn captcha checked on the
    * device, and value 4 sends the typed code to the server.
    */
   private int auth_type;
    private CaptchaGenerator mCaptchaGenerator = new CaptchaGenerator();
    private String mCaptcha;
    private IniFile tradeCfg = null;

    /**
     * Account types parsed by loadTradeConfig, keyed by position 0..n-1, so get(i) lines up with
     * the dialog index.
     */
    private SparseArray<AccountTypeItem> typeBeanSparseArray = new SparseArray<>();

    /**
     * Authentication methods parsed by loadTradeConfig, keyed by position in the same way as
     * typeBeanSparseArray.
     */
    private SparseArray<AccountTypeItem> authCodeSparseArray = new SparseArray<>();

    /**
     * Read from the LoginAuthCode ini entry in initViews. It differs from auth_type: only the
     * value 1 shows the captcha row and makes checkAuthCode compare the code.
     */
    private int authType=-1;
    private ImageView iconimg;
    @Override
    public int getLayoutId() {

        // Besides returning the layout, this sets mobileApp and iniConfig, which initViews and
        // initData then read. When SmsSwitch is 1 and no phone number is stored, it starts
        // AuthCodeActivity with request code 1; a result code of 0 for that request closes the
        // host activity in onActivityResult.
        mobileApp = app;
        this.iniConfig = app.getMIniFile();
        int buttonSwitch = iniConfig.getInt("SmsSwitch", "switch", 0);
        if (buttonSwitch == 1) {
            //判断需不需要绑定手机号
            if (TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
                Intent setPhoneNumberIntent = new Intent(getActivity(), AuthCodeActivity.class);
                setPhoneNumberIntent.putExtra("from_which_page", 10);
                startActivityForResult(setPhoneNumberIntent, 1);

            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // Handles replies from the trade connection by msg.what. Every failure path hides the
        // loading view and draws a new captcha, so a retry needs a new code.
        switch (msg.what) {
            // Message 205 shows the server-error dialog only while the device reports a network;
            // without one it shows a network toast instead.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");

                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();

                }
                refreshCaptcha();
                break;

            // Message 107 clears isGpLogin. With arg1 equal to 1 it shows the server-error dialog;
            // with any other arg1 it toasts msg.obj when that is a String.
            case 107:
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if(msg.obj instanceof  String){
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");

                }
                refreshCaptcha();
                break;
            case 102:

                if (msg.obj instanceof String) {
                    String strInfo = (String) msg.obj;
                    // If qsdm is 34 and the text says the account is bound to a machine, auth_type
                    // becomes 1 and the login is sent again with the stored user, pwd and
                    // passtype. The early return keeps the loading view up and skips the captcha
                    // refresh.
                    int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (qsdm == 34 && strInfo.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        auth_type = 1;
                        login(user,pwd,passtype);
                        return;

                    }
                    dismissLoading();
                    if (strInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // The text is skipped while the error dialog is on screen, so a single
                        // failure does not stack a second dialog on top of it.
                        if (dialogError == null || !dialogError.isShowing()) {
                            showMessage((String) msg.obj);
                        }
                    }

                }
                refreshCaptcha();
                break;
            case 100: {
                // With arg2 146 and arg1 0, the fields are read again and login sends the request.
                // authCodeStr is captured here so the success branch can store it.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    user = et_user.getText().toString().trim();
                    pwd = et_pwd.getText().toString().trim();
                    authCodeStr = et_authCode.getText().toString().trim();
                    login(user, pwd, passtype);
                } else if (msg.arg1 == 1) {
                    // For arg1 1, the auth type, account type, password and auth code are copied
                    // into basicInfo before any dialog. onLoginReady, sendRiskLevel and the
                    // fund-transfer requests all read them from there.
                    dismissLoading();
                    mobileApp.gpAccountInfo.basicInfo.authType=auth_type;
                    mobileApp.gpAccountInfo.basicInfo.accountType = passtype;
                    mobileApp.gpAccountInfo.basicInfo.tradePassword = pwd;
                    mobileApp.gpAccountInfo.basicInfo.authCode = authCodeStr;

                    mobileApp.spUtils.putString("ACCOUNT" + user, "");
                    // With gpSdxEnable set, a non-empty accountNotice is shown first and its
                    // button leads on to showRiskDialog; with no notice it goes straight to the
                    // risk step. With gpSdxEnable off, the login goes straight to onLoginReady.
                    if (app.gpSdxEnable) {
                        String notice = app.gpAccountInfo.basicInfo.accountNotice;
                        if (!TextUtils.isEmpty(notice)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", notice);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        onLoginReady();
                    }
                }else if (msg.arg1==25){
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.basicInfo.authCode=authCodeStr;
                    mobileApp.isGpLogin=true;
                    onLoginSuccess();
                    saveLoginTime(); //保存登录时间
                    saveBusinessCode();
                    getActivity().finish();
                }else if (msg.arg2 == 18 && msg.arg1 == 0) {
                    if (msg.obj instanceof RecordTable2) {
                        showEvaluationDialog(app.gpAccountInfo.basicInfo.evaluationContent);
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows riskInfo with the buttons from riskButtons, or moves straight to onLoginReady when
     * riskInfo is empty. Button values decide the outcome. 0 only submits the level, and only when
     * riskSubmitFlag is "1", without moving on. 1 and 2 submit under the same rule and then
     * continue. 3 and 4 open riskUrl. 99 shows the table. 8 sends a fund transfer.
     */
    private void showRiskDialog() {
        final String notice = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(notice)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", notice);
            bundle.putString("dialog_button", app.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String detail = app.gpAccountInfo.basicInfo.riskInfo;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                    refreshCaptcha();
                    dialog.dismiss();
                    String SDXRisk = app.gpAccountInfo.basicInfo.riskSubmitFlag;
                    if ("0".equals(button.value)) {
                        if ("1".equals(SDXRisk)) {//提交风险等级信息
                            sendRiskLevel(button.value);
                        }
                    } else if ("1".equals(button.value) || "2".equals(button.value)) {
                        if ("1".equals(SDXRisk)) {//提交风险等级信息
                            sendRiskLevel(button.value);
                            //跳转交易
                            onLoginReady();
                        } else {
                            //跳转交易
                            onLoginReady();
                        }
                    } else if ("3".equals(button.value) || "4".equals(button.value)) {
                        String url = app.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(url)) {
                            // A URL starting with "http" (which also covers "https") opens through
                            // a VIEW intent. Any other non-empty value starts RiskCheckActivity
                            // with from_where 2, and the URL itself is not passed to it.
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    final Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(button.value)) {
                        showRiskTableDialog();
                    }else if ("8".equals(button.value)) {
                        // Button 8 sends a fund transfer built from the account id and trade
                        // password, and the dialog closes without calling onLoginReady.
                        TradeRecordBase base = new TradeRecordBase();
                        base.fundAccount = app.gpAccountInfo.basicInfo.accountId;
                        base.password = app.gpAccountInfo.basicInfo.tradePassword;
                        mobileApp.mTradegpNet.sendFundTransfer(base);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            //跳转交易
            onLoginReady();
        }
    }

    /**
     * Shows the risk-level table loaded from the feng_xian_url string resource, with one button
     * "5,确认" in the same "value,label|" form. Any press reopens showRiskDialog and then closes
     * this dialog.
     */
    private void showRiskTableDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                try {
                    showRiskDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Button 0 sends sendFundTransferAlt with the account id and trade password, then continues to
     * onLoginReady. Button 1 only closes the dialog, so the login is not completed from here.
     */
    private void showEvaluationDialog(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem button) {
                try {
                    if ("0".equals(button.value)) {
                        TradeRecordBase base = new TradeRecordBase();
                        base.fundAccount = app.gpAccountInfo.basicInfo.accountId;
                        base.password = app.gpAccountInfo.basicInfo.tradePassword;
                        app.mTradegpNet.sendFundTransferAlt(base);
                        onLoginReady();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");

    }


    /***
     * 登录成功
     */

    private void onLoginReady() {
        // When specialLogin is "1", the password must be changed before isGpLogin is set. In that
        // case the login finishes only when the arg1 25 reply arrives in processMessage.
        String specialLogin = mobileApp.gpAccountInfo.basicInfo.specialLogin;
        if ("1".equals(specialLogin)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin=true;
            onLoginSuccess();
        }
    }

    /**
     * Inflates the password-change layout. The dialog's choice callback passes that same view to
     * modfiyPwd, which reads the three fields from it.
     */
    private void showModifyPwdDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog_auth = new MultiChoiceDialog(getActivity());
        dialog_auth.setTitle("修改口令");
        dialog_auth.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String str, int pos) {

                modfiyPwd(view);
            }
        });
        dialog_auth.show();
    }

    /**
     * Checks the old, new and confirm fields in that order, stopping with a toast at the first
     * empty one or when new and confirm differ. For example, new "1234" with confirm "1243" stops
     * before any request is sent.
     */
    public void modfiyPwd(View v) {
        final EditText et_oldPwd = (EditText) v.findViewById(R.id.et_pwd);
        final EditText et_newPwd = (EditText) v.findViewById(R.id.et_newPwd);
        final EditText et_confirmPwd = (EditText) v.findViewById(R.id.et_confirmPwd);
        String oldPwd = et_oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast( "请输入新密码");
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
        // The new value is kept in authCodeStr so that processMessage's arg1 25 branch can write
        // it into basicInfo.authCode.
        authCodeStr = newPwd;
        sendPasswordChange(oldPwd, newPwd, 4);

    }



    /*
     * 发送风险等级
     */
    private void sendRiskLevel(String buttonValue) {
        // Sets the handler first so the reply comes back to processMessage. The request carries
        // the account id, the trade password and the pressed button value in its code, name and
        // market fields.
        app.mTradegpNet.setHandler(handler);
        AccountRequest set = new AccountRequest();
        set.code = app.gpAccountInfo.basicInfo.accountId;
        set.name = app.gpAccountInfo.basicInfo.tradePassword;
        set.market = buttonValue;
        app.mTradegpNet.sendConfirmation(set);
    }

    /*
     * 发送密码修改
     */
    private void sendPasswordChange(String oldPassword, String newPassword, int level) {
        // Sets the handler again so the arg1 25 reply reaches processMessage. Old and new values
        // go in name and value, and level 4 goes in kind.
        mobileApp.mTradegpNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
        item.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        item.name =oldPassword;
        item.value =newPassword;
        item.kind =level;
        mobileApp.mTradegpNet.changePassword(item);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Reads authType from the ini file here, before initData uses it to decide whether the
        // captcha row is shown.
        authType = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        tv_back = (TextView) rootView.findViewById(R.id.tv_back);
        tv_qsname = (TextView) rootView.findViewById(R.id.tv_qs);
        iconimg = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        et_user = (EditText) rootView.findViewById(R.id.et_user);
        et_pwd = (EditText) rootView.findViewById(R.id.et_pwd);
        tv_passtype = (TextView) rootView.findViewById(R.id.tv_type);
        btnLoginTrade = (Button) rootView.findViewById(R.id.btn_login_trade);
        layout_loginoff = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        progressgp = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        spinner_Yyb = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        tv_yyb = (TextView) rootView.findViewById(R.id.tv_yyb);

        rlYybCode = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);

        yybImg = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userImg = (ImageView) rootView.findViewById(R.id.iv_user);

        et_authCode = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImg = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeRL = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);

        tv_clear = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        // Loads the stored count of saved accounts. saveAccountInfo scans slots 0..COUNTGP and
        // then increments the count.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkBtn = (Button) rootView.findViewById(R.id.bt_check);
        // The clear button's visibility follows the account field's text through clearWatcher.
        et_user.addTextChangedListener(clearWatcher);
        initListeners();
    }
    protected void initListeners(){
        tv_back.setOnClickListener(this);
        btnLoginTrade.setOnClickListener(this);
        layout_loginoff.setOnClickListener(this);
        rlYybCode.setOnClickListener(this);
        yybImg.setOnClickListener(this);
        userImg.setOnClickListener(this);
        // userImg is given the same listener twice; the second call just replaces the first with
        // the same object.
        userImg.setOnClickListener(this);
        authCodeImg.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkBtn.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }


    @Override
    public void initData() {
        // setupBrokerInfo runs first. When a broker is stored it calls applyBrokerInfo, which runs
        // loadTradeConfig itself, so the config is parsed twice in that case.
        setupBrokerInfo();
        loadTradeConfig();
        tv_title.setText(R.string.ql_gp_trade_login);
        // Pre-fills the last account saved by onLoginSuccess and puts the cursor at the end of the
        // trimmed text.
        String text = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(text)){
            et_user.setText(text);
            et_user.setSelection(et_user.getText().toString().trim().length());
        }
        if (authType == 1) {
            authCodeRL.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeRL.setVisibility(View.GONE);
        }
        // A saved timeout from the popup takes priority and is copied into ProgressTimeGP. Without
        // one, the app default is shown.
        String progress = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progress)){
            progressgp.setText(progress+"分钟");
            mobileApp.ProgressTimeGP = progress;
        }else {
            progressgp.setText(mobileApp.ProgressTimeGP+"分钟");
        }
        // Builds the connect list from the saved server addresses, narrowed to the user's chosen
        // server when that server is still in the list.
        addressList = filterAddresses(mobileApp.spUtils.getList("addr_trade_gp"), mobileApp.spUtils.getString("select_addr_trade_gp"));
    }

    private void updateAuthCodeView() {
        // Does nothing while no authentication methods are parsed, which leaves auth_type as it
        // was.
        if (authCodeSparseArray.size() > 0) {
            // Uses the saved method code, or the first entry's code when nothing is saved. With
            // several entries the matching label goes on checkBtn, and the button stays visible so
            // the user can switch. For example, codes 0 and 4 with 4 saved give password-style
            // numeric input and an empty field, and auth_type becomes 4.
            int code = mobileApp.spUtils.getInt("auth_code_gp", -1);
            if (code == -1) {
                code = authCodeSparseArray.get(0).code;
            }
            if (authCodeSparseArray.size() != 1){
                for (int i=0;i<authCodeSparseArray.size();i++){
                    if (authCodeSparseArray.get(i).code == code){
                        checkBtn.setText(authCodeSparseArray.get(i).label);
                        break;
                    }
                }
                if (code == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImg.setVisibility(View.VISIBLE);
                    checkBtn.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    authCodeImg.setVisibility(View.GONE);
                    checkBtn.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
            } else {
                // With a single entry, code 0 hides checkBtn and shows the captcha image. Any
                // other code shows checkBtn with that entry's label.
                if (authCodeSparseArray.get(0).code == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkBtn.setVisibility(View.GONE);
                    authCodeImg.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    authCodeImg.setVisibility(View.GONE);
                    checkBtn.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请口令验证码");
                    et_authCode.setText("");
                    checkBtn.setText(authCodeSparseArray.get(0).label);

                }
            }
            auth_type=code;
        }
    }

    /**
     * Parses the login section of the trade config. Account types are "label,code,flag" entries
     * separated by "|", while security methods put the flag second and the code third. For
     * example, "A,0,1|B,7,0" gives positions 0 and 1 with codes 0 and 7.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String typeStr = tradeCfg.getString("login", "账号类型", "");
        String authCodeStr = tradeCfg.getString("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getString("base", "ver", "");
        // Splitting an empty string returns one empty element, so position 0 always exists when it
        // is read below.
        String[] values = typeStr.split("\\|");
        typeBeanSparseArray.clear();
        if (values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(values[i], 1, ',');
                item.code = QuoteUtils.getIntField(values[i], 2, ',');
                item.flag = QuoteUtils.getIntField(values[i], 3, ',');
                typeBeanSparseArray.put(i, item);
            }
        }
        // Uses the saved account type, or the first parsed code when none is saved. The label
        // shows the client-number wording only for code 7.
        int code = mobileApp.spUtils.getInt("account_type_gp", -1);
        if (code == -1) {
            code = typeBeanSparseArray.get(0).code;
        }
            if (code == 7) {
                tv_passtype.setText("账户类型(客户号)");
            } else {
                tv_passtype.setText("账户类型(资金账号)");
            }
        passtype=code;
        String[] authCodeValues = authCodeStr.split("\\|");
        authCodeSparseArray.clear();
        if (values.length > 0) {
            for (int i = 0; i < authCodeValues.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(authCodeValues[i], 1, ',');
                item.code = QuoteUtils.getIntField(authCodeValues[i], 3, ',');
                item.flag = QuoteUtils.getIntField(authCodeValues[i], 2, ',');
                authCodeSparseArray.put(i, item);
            }
        }
        // Redraws the auth-code controls and the branch row from the newly parsed config.
        updateAuthCodeView();
        setupBranchSelector();
    }
    private void setupBranchSelector() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        // Only the exact value "yes" turns branch mode on. Otherwise the row is hidden and no list
        // is built.
        String isNeedYYB = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(isNeedYYB, "yes")) {
            YYB_MOD = 1;
        } else {
            YYB_MOD = -1;
        }
        int val = 0;
        if (YYB_MOD == 1) {
            rlYybCode.setVisibility(View.VISIBLE);
            zhongtaiIni = mobileApp.getTradZtMIniFile();
            // DepAccount gives N, and the keys dep1..depN are read from the trade_zhongtai
            // section.
            val = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
        } else {
            rlYybCode.setVisibility(View.GONE);
            return;
        }

        List<String> yybItems = new ArrayList<>();
        for (int i = 0; i < val; i++) {
            String str = "";
            int num = i + 1;
            String strZhongtai = "dep" + num;
            str = zhongtaiIni.getString("trade_zhongtai", strZhongtai, "");
            // Empty entries are skipped. Field 1 and field 3 are kept as "name,number"; for
            // example "X,a,12" becomes "X,12".
            if (str.length() > 0) {
                String strname = QuoteUtils.getField(str, 1, ',');
                int strnum = QuoteUtils.getIntField(str, 3, ',');
                yybItems.add(strname + "," + strnum);
            }
        }
        YYBList = yybItems.toArray(new String[0]);

        adapter = new YybAdapter();
        spinner_Yyb.setAdapter(adapter);
        spinner_Yyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loginYyb = YYBList[position];
                curPos = position;
                // The number part becomes yybCode, which sendLoginRequest sends as fundAccount.
                mobileApp.yybCode = loginYyb.split(",")[1];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the branch position saved after the last successful login.
        int pos = loadBusinessCode();
        spinner_Yyb.setSelection(pos);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Checks run in order: network, account, password, then captcha. Only after all
                // pass is the phone-state permission checked.
                user = et_user.getText().toString().trim();
                pwd = et_pwd.getText().toString().trim();
                if (DeviceUtils.isNetworkAvailable(getActivity())) {
                    if (TextUtils.isEmpty(user)) {
                        showToast("输入账户不能为空！");
                    } else if (TextUtils.isEmpty(pwd)) {
                        showToast("输入密码不能为空！");
                    } else if (!checkAuthCode()) {
                        return;
                    } else {
                        // 动态获取权限：查询设备信息
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_PHONE_STATE
                        );
                        // Without the permission, a request is made with code 122, and
                        // onRequestPermissionsResult connects whether or not it is granted.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                        } else {
                            Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                            mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                            mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                            connectTradeServer(addressList);
                        }
                    }
                } else {
                    showMessage("请检查网络是否连接!");
                }
                break;
            // Opens the timeout slider popup above the bottom of the screen. Its listener shows
            // the chosen minutes and saves them to the preferences and to ProgressTimeGP.
            case R.id.layout_logingp_on:
                moreTypePopup = new LoginSeekBarPopup(getActivity(), 1);
                // 设置动画
                moreTypePopup.setAnimationStyle(R.style.PopupAnimation);

                if (moreTypePopup.isShowing()) {
                    moreTypePopup.dismiss();// 关闭
                } else {
                    moreTypePopup.showAtLocation(layout_loginoff, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);// 显示
                                                                                          // PopupWindow
                    moreTypePopup.isShowing();
                    moreTypePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String progress){
                            progressgp.setText(progress+"分钟");
                            mobileApp.spUtils.putString("ProgressTimeGP_progress",progress);
                            mobileApp.ProgressTimeGP = progress;
                        }
                    });
                }


                break;

            case R.id.iv_yyb2:
                spinner_Yyb.performClick();
                break;
            // Opens the account manager with request code 2. A result code of 577 puts the
            // returned account into et_user.
            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;

            case R.id.iv_authCode://更新验证码
                refreshCaptcha();
                break;
            case R.id.iv_accType://账号类型
                // The type dialog opens only when there is a choice, that is, more than one entry.
                if (typeBeanSparseArray.size() <= 1) return;
                showAccountTypeDialog(typeBeanSparseArray);
                break;
            case R.id.bt_check://认证类型选择
                if (authCodeSparseArray.size() <= 1) return;
                showAuthCodeTypeDialog(authCodeSparseArray);
                break;
            case R.id.tv_clear:
                et_user.setText("");
                break;
        }
    }

    /**
     * Pre-checks the last entry whose code equals passtype, or index 0 if none matches. The choice
     * is saved under account_type_gp, which loadTradeConfig reads next time.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] values = new String[items.size()];
        int checkIdx = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == passtype) {
                checkIdx = i;
            }
            values[i] = items.get(i).label;
        }
        MultiChoiceDialog typeDialog = new MultiChoiceDialog(getActivity());
        typeDialog.setItems(values, checkIdx, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String str, int pos) {
                mobileApp.spUtils.putInt("account_type_gp", items.get(pos).code);
                passtype = items.get(pos).code;
                if (items.get(pos).code == 7) {
                    tv_passtype.setText("账户类型(客户号)");
                } else {
                    tv_passtype.setText("账户类型(资金账号)");
                }
            }
        });
        typeDialog.show();
    }

    /**
     * Works like the account-type dialog but for auth_type. Choosing code 0 shows and redraws the
     * captcha; any other code hides the image, switches to password-style input and clears the
     * field.
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] values = new String[items.size()];
        int checkIdx = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == auth_type) {
                checkIdx = i;
            }
            values[i] = items.get(i).label;
        }
        MultiChoiceDialog typeDialog = new MultiChoiceDialog(getActivity());
        typeDialog.setItems(values, checkIdx, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String str, int pos) {
                mobileApp.spUtils.putInt("auth_code_gp", items.get(pos).code);
                auth_type = items.get(pos).code;
                if (items.get(pos).code == 0) {
                    authCodeImg.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_authCode.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImg.setVisibility(View.GONE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
                checkBtn.setText(str);
            }
        });
        typeDialog.show();

    }

    private void connectTradeServer(List<String> addresses) {
        // Resets the chooser flag so the next failure can show the error dialog again.
        mIsShowingDialog = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addresses);
        // A null connection after initGpTradeNet means no address could be used, so the loading
        // view is dropped at once.
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
        } else {

            mobileApp.mTradegpNet.setHandler(handler);
            Logger.debug(TAG, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());
            // A disconnected link calls connectDefault; a live link calls connectTrade directly.
            // Either way, replies arrive in processMessage through the handler set above.
            if (!mobileApp.mTradegpNet.isNetConnected()) {
                //登录服务器建立连接
                mobileApp.mTradegpNet.connectDefault();
            }else {
                mobileApp.mTradegpNet.connectTrade("20090514.01");
            }
        }
    }



    /**
     * Resolves an address asynchronously and sends the login from its callback. On failure it puts
     * the device id in the same clientIP slot instead.
     */
    public void login(final String user, final String pwd, final int passtype) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String ips) {

                sendLoginRequest(user, pwd, passtype, ips);
            }

            @Override
            public void onFailure() {

                sendLoginRequest(user, pwd, passtype, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Sets the handler again because the request may run in a callback after other requests have
     * changed it.
     */
    private void sendLoginRequest(final String user, final String pwd, final int passstype, String clientIP) {
        mobileApp.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = passstype;// 登录类型
        loginRequest.clientType = 0;
        loginRequest.flag = 0;// 通信密码类型
        loginRequest.account = user;// 交易账号
        loginRequest.password = pwd;// 交易密码

        loginRequest.phone = mobileApp.spUtils.getString("phone");// 本地手机号

        loginRequest.deviceId = clientIP;// IP地址
        loginRequest.macAddress = DeviceUtils.getMacAddress(getActivity());// Mac地址

        loginRequest.imei = mobileApp.IMEI;// 本地ime号
        loginRequest.imsi = mobileApp.IMSI;// 本地ism号
        loginRequest.version = "V5.2.0.217(20191223-1)";// 版本


        // Carries the branch number chosen in the spinner, or whatever yybCode already holds when
        // branch mode is off.
        loginRequest.fundAccount = mobileApp.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," // 机型及系统版本号
                + Build.VERSION.RELEASE;


        // Only auth_type 4 sends the typed code. Every other type sends an empty code, including
        // 0, whose captcha is only checked on the device by checkAuthCode.
        if (auth_type==4) {
            loginRequest.authType = auth_type;// 动态口令、短信密码、传统认证
            loginRequest.authCode = et_authCode.getText().toString().trim();
        } else {
            loginRequest.authType = auth_type;// 动态口令、短信密码、传统认证
            loginRequest.authCode = "";

        }

        loginRequest.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.sendLoginRequest(loginRequest);

        // Keeps the whole request as JSON in gpLoginInfo.
        String info = new Gson().toJson(loginRequest);
        mobileApp.gpLoginInfo = info;

    }

    /**
     * Saves the account name and records, the login time and the branch position, posts a sticky
     * IntPair(2, 3) on EventBus, and closes the activity.
     */
    private void onLoginSuccess() {
        // 保存登录的用户账号
        mobileApp.spUtils.putString("account_gp", user);
        saveAccountInfo();
        saveLoginTime(); //保存登录时间
        saveBusinessCode();
        EventBus.getDefault().postSticky(new IntPair(2, 3));
        getActivity().finish();
    }

    /**
     * 保存账号信息
     */
    private void saveAccountInfo() {
        // Scans slots GP_Account0 to GP_Account{COUNTGP} and removes the first one whose name
        // matches, so logging in again does not duplicate the account. For example, with COUNTGP 2
        // and the user in slot 1, slot 1 is removed, the new record goes in slot 3, and 3 is
        // stored as the count.
        for (int k = 0; k < mobileApp.COUNTGP + 1; k++) {
            GroupInfo groupInfo = AccountStore.load(gson, accountStore, "GP_Account" + k);
            if (groupInfo != null) {
                if (TextUtils.equals(groupInfo.name, user)) {
                    AccountStore.remove(accountStore, "GP_Account" + k);
                    break;
                }
            }
        }
        saveAccountRecord();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    // 保存账号(不保存密码)
    private void saveAccountRecord() {
        mobileApp.COUNTGP++;
        GroupInfo item = new GroupInfo();
        String account = user;
        String rate = "";
        item.name = account;
        item.code = rate;
        for (AccountInfo.Shareholder mShareholder : mobileApp.gpAccountInfo.shareholders) {
            String name = mShareholder.name;
            GroupItem shareholder = new GroupItem();
            shareholder.name = name;
            item.items.add(shareholder);
        }
        AccountStore.save(item, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * 保存当前登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the time as text such as "yyyy-MM-dd HH:mm:ss" under login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //设置时间显示格式
        String str = formatter.format(new Date());
        Logger.info("当前时间：" + str);
        mobileApp.spUtils.putString("login_time_gp", str + "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code. Result 0 for request 1, which means the phone binding was
        // cancelled, closes the screen. Result 577 fills the account field with the returned
        // account_gp_zjzh extra.
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case 577:
                String loginName = data.getStringExtra("account_gp_zjzh");
                et_user.setText(loginName);
                break;
            default:
                break;
        }
    }

    /**
     * 保存营业部选择框的位置
     */
    private void saveBusinessCode() {
        // Writes only in branch mode, so curPos is never stored while the branch row is hidden.
        if (YYB_MOD == 1) {
            mobileApp.spUtils.putInt("Busines_Code", curPos);
        }
    }

    /**
     * 加载营业部选择框的位置
     */
    private int loadBusinessCode() {
        int code;
        // Joining the int with "" never gives an empty string, so the test is false for every
        // value and the stored getInt result is returned.
        if (TextUtils.isEmpty("" + mobileApp.spUtils.getInt("Busines_Code"))) {
            code = 0;
        } else {
            code = mobileApp.spUtils.getInt("Busines_Code");

        }
        return code;
    }

    /**
     * Feeds YYBList to the branch spinner, showing only the name before the first comma. It
     * reports zero items while the list is null.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int size = (YYBList == null ? 0 : YYBList.length);
            return size;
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
            ViewHolder holding;
            if (convertView == null) {
                // Reuses recycled rows through the ViewHolder tag, so findViewById runs only when
                // a row is first inflated.
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holding = new ViewHolder();
                holding.name = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holding);
            } else {
                holding = (ViewHolder) convertView.getTag();
            }
            String yyb[] = YYBList[position].split(",");
            holding.name.setText(yyb[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView name;
        }
    }

    private void refreshCaptcha() {
        // Draws four random digits onto authCodeImg, and checkAuthCode compares the input against
        // mCaptcha.
        mCaptcha = mCaptchaGenerator.randomDigits(4);
        authCodeImg.setBackgroundDrawable(mCaptchaGenerator.createCaptcha(mCaptcha));
        mCaptchaGenerator.createCaptcha(mCaptcha).getBitmap().recycle();
        // Debug builds pre-fill the field when the captcha method is active, while release builds
        // clear it.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (auth_type== 0) {
                et_authCode.setText(mCaptcha);
            }
        } else {
            et_authCode.setText("");
        }
    }

    private boolean checkAuthCode() {
        // Only auth_type 0 with authType 1 is checked. For example, auth_type 4 returns true
        // immediately, and auth_type 0 with authType 0 returns true without reading the field.
        if (auth_type != 0){ return true;}

        String strCode = et_authCode.getText().toString().trim();

        if (authType != 1) {
            return true;
        }
        if (strCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }

        // A wrong code draws a new captcha, so the next attempt must match the new digits.
        if (!mCaptcha.equals(strCode)) {
            showMessage("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 122:

                // Request 122 comes from the login tap. Without a grant, fixed placeholder strings
                // stand in for IMEI and IMSI, and the login still connects.
                if (grantResults.length > 0
                        &&grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(addressList);
                }else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    connectTradeServer(addressList);
                }
                break;

            default:
                break;
        }
    }
    /**
     * 多券商配置信息
     */
    public void setupBrokerInfo() {

        // Runs only when qsdm is 0. A missing key reads as -1, so it returns early.
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        // A non-zero stored broker code rebuilds mBrokersInfo from the saved code and name and
        // applies it. Otherwise the name field prompts the user to pick a broker.
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {

            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");

            applyBrokerInfo(mobileApp.mBrokersInfo);

        } else {
            tv_qsname.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);//账号类型
        // The account row opens the broker picker only while no broker is set or no trade login is
        // active.
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs on the main thread for each WrapperBean event. Null info is ignored; otherwise the
     * broker is applied and its code and name are saved for setupBrokerInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean object = wrapperBean.getInfo();
        if (object == null) return;
        applyBrokerInfo(object);
        mobileApp.spUtils.putInt("brokers_code", object.code);
        mobileApp.spUtils.putString("brokers_name", object.name);
    }

    /**
     * Switches the screen to a broker. It loads the "appicon_<code>" mipmap, falling back to
     * login_icon when the id is 0. It collects that broker's server addresses from the saved list
     * and from brokers.cfg, stores and filters them, then reloads the broker's trade config.
     */
    private void applyBrokerInfo(PairBean object) {

        tv_qsname.setText(object.name);
        mobileApp.mBrokersInfo = object;
        String logoResName = "appicon_" + object.code;
        int imgId = getResources().getIdentifier(logoResName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        iconimg.setImageResource((imgId == 0) ? R.mipmap.login_icon : imgId);
        HashSet<String> addressSet = new HashSet<>();
        // 已保存的服务器地址
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG,  "serverAddrList=" + serverAddrList);
            String strAll = serverAddrList;
            // The number of "|" characters sets the upper bound for the keys addr1..addrN. The
            // loop stops at the first key with no value.
            int count = countOccurrences(strAll, "|");
            for (int i = 1; i <= count; i++) {
                String data = "addr" + i;
                String strNote = QuoteUtils.getKeyValue(strAll, data, '=', ',');
                if (TextUtils.isEmpty(strNote)) {
                    break;
                } else {
                    // Keeps entries that contain the broker name but not "期权". Only the part
                    // before the first "|" is kept, as the address.
                    if (strNote.contains(object.name)) {
                        if (!strNote.contains("期权")) {
                            Logger.debug(TAG, "serveraddr:" + strNote);
                            String[] adress = strNote.split("\\|");
                            String ipPort = adress[0];
                            addressSet.add(ipPort);
                        }
                    }
                }
            }

        }

        // Addresses found in both sources collapse into one entry in the HashSet. The list then
        // takes the set's iteration order, not the order of the sources.
        List<String> addressList = new ArrayList<>();
        // 加载本地服务器连接地址
        IniFile serverAddrIniFile = new IniFile();
        serverAddrIniFile.parse(serverAddrIniFile.readText(context,
                "brokers.cfg"));
        String addrList = serverAddrIniFile.getString("addr_list", "add", "");
        Logger.debug(TAG,  "addrList=" + addrList);

        // 加载券商的连接地址
        String strAll = addrList;
        int count = countOccurrences(strAll, "|");
        for (int i = 1; i <= count; i++) {
            String data = "addr" + i;
            String strNote = QuoteUtils.getKeyValue(strAll, data, '=', ',');
            if (TextUtils.isEmpty(strNote)) {
                break;
            } else {
                if (strNote.contains(object.name)) {
                    //股票期权
                    if (!strNote.contains("期权")) {
                        Logger.debug(TAG, "localaddr:" + strNote);
                        String[] adress = strNote.split("\\|");
                        String ipPort = adress[0];
                        addressSet.add(ipPort);
                    }
                }
            }

        }

        addressList.addAll(addressSet);
        for (String s : addressList) {
            Logger.debug(TAG, "Final addr--->" + s);
        }
        mobileApp.spUtils.putList(addressList, "addr_trade_gp");
        this.addressList = filterAddresses(addressList, mobileApp.spUtils.getString("select_addr_trade_gp"));

        //加载券商的配置信息
        Logger.debug(TAG, "读取配置文件:trade_server" + object.code + ".ini");
        // Reloads the config file for the new broker before loadTradeConfig parses it into the
        // type lists and branch row.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadTradeConfig();

    }

    /**
     * Counts matches by searching from one past the last hit. The -2 start turns into -1 on the
     * first pass, so the first search begins at index 0. For example, "a|b|c" with "|" gives 2,
     * and an empty haystack gives 0.
     */
    private int countOccurrences(String haystack, String needle) {
        int count = 0;
        int lastIndex = -2;
        while (lastIndex != -1) {
            if (lastIndex == -2) lastIndex = -1;
            lastIndex = haystack.indexOf(needle, lastIndex + 1);
            if (lastIndex != -1) {
                count++;
            }
        }

        return count;
    }

    TextWatcher clearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button shows only while the account field has text.
            if (s.length() > 0) {
                tv_clear.setVisibility(View.VISIBLE);
            } else {
                tv_clear.setVisibility(View.GONE);
            }
        }

    };

    /**
     * One parsed config entry: the label shown in dialogs, the code that is saved and sent, and
     * the flag value.
     */
    private class AccountTypeItem {
        public String label = "";
        public int code;
        public int flag;
    }

    /**
     * Candidate server addresses handed to connectTradeServer. It is set by filterAddresses in
     * initData and applyBrokerInfo.
     */
    private List<String> addressList;
    private void showErrorDialog(String message) {
        // Returns while the server chooser is open. Otherwise any dialog already showing is
        // replaced by the new one, and OK opens the chooser. Errors while showing the dialog are
        // only logged.
        if (mIsShowingDialog) {
            return;
        }
        try {
            if (dialogError != null && dialogError.isShowing()) {
                dialogError.cancel();
                dialogError.dismiss();
                dialogError = null;
            }

            dialogError = new DialogUtils(context, "提示", message,
                    null, true);
            dialogError.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressChooser();
                    dialogError.dismiss();

                }

                @Override
                public void onClickCancel() {
                    dialogError.dismiss();
                }
            });
            dialogError.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->" + "DialogShow:" + e.toString());
        }
    }


    private void showAddressChooser() {

        // Offers the saved addresses, each labelled by its second "|" field. The address equal to
        // the current connection is marked and pre-checked. With an empty list it does nothing.
        final List<String> addresses = mobileApp.spUtils.getList("addr_trade_gp");
        final String current = mobileApp.mConnectAddress.gpAddress;

        if (addresses == null || addresses.size() < 1) return;
        final List<String> lables = new ArrayList<>();
        int checkId = 0;
        for (int i = 0; i < addresses.size(); i++) {
            String lable = QuoteUtils.getField(addresses.get(i), 2, '|');
            if (TextUtils.equals(addresses.get(i), current)) {
                lable += " (当前连接服务器)";
                checkId = i;
            }
            lables.add(lable);
        }
        mIsShowingDialog = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setTitle("选择交易服务器");
        choiceDialog.setItems(lables, checkId, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String str, int pos) {
                // Connects to the single chosen address only, instead of the full list.
                List<String> temp = new ArrayList<>();
                temp.add(addresses.get(pos));
                Logger.debug("address==选择==>" + temp.get(0));
                connectTradeServer(temp);
                mIsShowingDialog = false;
            }
        });
        choiceDialog.show();
    }


    /**
     * With a non-empty selection it returns a new list holding the first address that contains the
     * selection. For example, ["h1|A","h2|B"] with "B" gives ["h2|B"]. With an empty selection or
     * no match it returns the input list object itself.
     */
    private List<String> filterAddresses(List<String> addressList, String selected) {
        List<String> filterList = new ArrayList<>();
        if (!TextUtils.isEmpty(selected)) {
            for (String address : addressList) {
                if (address.contains(selected)) {
                    filterList.add(address);
                    break;
                }
            }
        }

        if (filterList.size() == 0) return addressList;

        return filterList;
    }

}
