/*
 * Drives a trading login screen. It reads account-type and security-method options from the trade
 * config, checks the typed input and a locally drawn captcha, connects through app.mTradeqqNet,
 * and reacts to replies that arrive as Handler messages in processMessage. A login runs from
 * onClick, through an optional READ_PHONE_STATE request, into connectTrade; message 100 with arg2
 * 146 then triggers login and sendLoginRequest. A success message passes through optional hint,
 * risk and password-reset dialogs before continueLogin closes the activity. Choosing a broker,
 * whether restored from preferences or delivered as an EventBus WrapperBean, rebuilds the server
 * address list and reloads the config, and the steps share fields plus state in app and
 * app.spUtils.
 */
package com.sellalia.ui.qlmoni.login;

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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.AddressResolver;
import com.sellalia.utils.SpUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.login.IntPair;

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
 * 功能:模拟QQ登录界面
 */
public class QlMoNiQLLoginQQFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG= QlMoNiQLLoginQQFragment.class.getSimpleName();
    private TextView brokerNameView;
    private ImageView brokerIconView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private TextView clearView;

    private LinearLayout loginQqLayout;
    private TextView minuteView;

    private ImageView userIconView;
    /**
     * Shared by saveAccountRecord and addAccountRecord to load and save GroupInfo account records
     * through AccountStore.
     */
    public Gson gson = new Gson();
    /**
     * Assigned in initViews from SpUtils.getInstance; saved account records live here under keys
     * "QQ_Account" plus an index (see saveAccountRecord).
     */
    public SpUtils accountStore;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;

    private Button checkButton;
    private DialogUtils dialogUtils;
    private LoginSeekBarPopup popupWindow;
    /**
     * These three inputs are kept in fields because later callbacks read them: processMessage
     * copies them into app.qqAccountInfo, and onLoginSuccess and addAccountRecord save the
     * account.
     */
    private String account;
    private String password;
    private String authCode;

    /**
     * Addresses handed to connectTrade: the stored addr_trade_qq list, narrowed by filterList to
     * the preferred address when one matches.
     */
    private List<String> addressList;

    /**
     * Fetched lazily from app.getTradeCfg in loadTradeConfig, and fetched again in updateBroker
     * after the config file is reset.
     */
    private IniFile tradeCfg = null;
    /**
     * Account type code sent in the login request; 7 is labelled as customer number in the UI and
     * any other value as fund account.
     */
    private int accountType;
    /**
     * Security method code: 0 makes checkAuthCode compare against the local captcha, 4 makes
     * sendLoginRequest send the typed code, and a machine-binding error in message 102 can force
     * it to 1.
     */
    private int authCodeType;

    /**
     * Set from the LoginAuthCode/authcode ini entry in initViews; only 1 shows the captcha row and
     * turns on captcha checking.
     */
    private int authCodeMode=-1;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * The four digits last drawn by refreshAuthCode, which checkAuthCode compares with the typed
     * code; it stays null until refreshAuthCode first runs.
     */
    private String generatedAuthCode;

    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) lines up with the positions used by
     * the choice dialogs.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();

    /**
     * One option parsed from a comma-separated config entry. label is field 1; for account types,
     * type and flag are fields 2 and 3, while for security methods that order is swapped.
     */
    private class AccountTypeItem {
        public int type;
        public String label = "";
        public int flag;
    }

    /**
     * Besides returning the layout, this has a side effect: when the SmsSwitch ini value is 1 and
     * no phone is stored, it starts AuthCodeActivity with request code 1. onActivityResult closes
     * the host activity if that screen returns result 0.
     */
    @Override
    public int getLayoutId() {
        int SmsSwitch = app.getMIniFile().getInt("SmsSwitch", "switch", 0);

        String s = app.spUtils.getString("phone");
        if (SmsSwitch == 1) {
            if (TextUtils.isEmpty(s)) {
                //如果手机号码为空,先登录手机,然后输入验证码
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);//返回
            }
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Dispatches on msg.what. 100 carries login progress, told apart by arg1 and arg2. 102 carries
     * a server error string. 106 clears isTradeLogin and reports. 204 is reported according to
     * whether the network is up. Paths of 102, 106 and 204 that reach the end redraw the captcha,
     * so a retry needs a new code.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg2 146 with arg1 0 starts the account login. The fields are read again here so
                // that authCode, which onClick does not read, is captured before login sends the
                // request.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    authCode = authCodeEdit.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With qqSdxEnable set, the account hint dialog is shown first when a hint
                    // exists, and its button leads to showRiskDialog. Without the flag, the hint
                    // and risk steps are skipped and continueLogin runs directly.
                    if (app.qqSdxEnable) {
                        String tips = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(tips)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", tips);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else{
                            showRiskDialog();
                        }
                    }else{
                        continueLogin();
                    }
                } else if (msg.arg1 == 25) {
                    //认证口令修改成功
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // Keeps the new code that modfiyPwd stored in authCode, then completes the
                    // login with the same steps as continueLogin's non-reset branch.
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    getActivity().finish();

                } else if (msg.arg2 == 18) {
                    if (msg.arg1 == 0) {
                        if (msg.obj instanceof RecordTable2) {
                            //动态测评
                            showEvaluationDialog(app.qqAccountInfo.basicInfo.evaluationTip);

                        }
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // For the broker whose qsdm is 34, a machine-binding error is not shown.
                    // Instead authCodeType becomes 1 and the login is sent again, returning before
                    // the loading dismissal and the captcha refresh.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        login(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection failure gets the dialog that offers another server. Other
                    // errors use showMessage only when no DialogUtils dialog is already open, so
                    // alerts do not stack.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);//弹出警告对话框
                    }
                }
                refreshAuthCode();
                break;
            case 106:
                app.isTradeLogin = false;
                dismissLoading();
                // arg1 1 gets the server-choice dialog; any other arg1 only toasts the text, when
                // there is one.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 204:
                dismissLoading();
                // The network is checked at this moment: if it is up, the server is blamed and the
                // server-choice dialog is offered; if it is down, only a toast appears.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * 用户风险调查*/
    private void showRiskDialog() {
        // An empty riskInfo skips straight to continueLogin. Button values come from the
        // riskButtons string. 0 reports the answer when sendRiskResultFlag is 1 and does not
        // continue. 1 and 2 report under the same flag and then continue. 3 and 4 open riskUrl. 99
        // shows the level table. 8 sends request 18.
        String tips = app.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(tips)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", tips);
            bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            String title = app.qqAccountInfo.basicInfo.riskTitle;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    // The captcha is redrawn on every button press, before the value is acted on.
                    refreshAuthCode();
                    dialog.dismiss();
                    String sendriskresult = app.qqAccountInfo.basicInfo.sendRiskResultFlag;
                    if ("0".equals(buttonItem.value)) {
                        if("1".equals(sendriskresult)) {
                            sendRiskResult(buttonItem.value);
                        }
                    } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                        if("1".equals(sendriskresult)) {
                            sendRiskResult(buttonItem.value);
                            continueLogin();
                        }else{
                            continueLogin();
                        }
                    } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                        //风险评测
                        String url = app.qqAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(url)) {
                            // An http(s) URL opens through an ACTION_VIEW intent; any other
                            // non-empty URL launches RiskCheckActivity with from_where 1 instead.
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("from_where", 1);
                                    intent.putExtras(bundle);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if ("99".equals(buttonItem.value)) {
                        showRiskLevelTable();
                    } else if("8".equals(buttonItem.value)){
                        // Sends the account id and trade password with request 18. The login is
                        // not continued here, so what follows depends on the reply handled in
                        // processMessage.
                        TradeRecordBase datbean = new TradeRecordBase();
                        datbean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
                        datbean.password = app.qqAccountInfo.basicInfo.tradePassword;
                        app.mTradeqqNet.sendRequest18(datbean);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else{
            continueLogin();
        }
    }

    private void showRiskLevelTable() {
        // The table content is loaded from the feng_xian_url string and has a single confirm
        // button. Any press reopens the risk dialog, so the user comes back to make a choice.
        final Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                try{
                    showRiskDialog();
                    dialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        dialog.show(getFragmentManager(), "");
    }

    private void showEvaluationDialog(String tip) {
        // Confirm (value 0) sends request 182 with the account id and trade password and continues
        // the login. Cancel (value 1) only closes the dialog, leaving the user on the login
        // screen.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", tip);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                try {
                    if ("0".equals(buttonItem.value)) {
                        TradeRecordBase datbean = new TradeRecordBase();
                        datbean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
                        datbean.password = app.qqAccountInfo.basicInfo.tradePassword;
                        app.mTradeqqNet.sendRequest182(datbean);
                        continueLogin();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getFragmentManager(), "");
    }


    private void continueLogin() {
        // A resetPwdFlag of 1 forces the password-change dialog, and message 100 with arg1 25
        // later finishes the same steps. Otherwise this sets isTradeLogin, saves the account,
        // starts the heartbeat, records the time and closes the host activity.
        String inireset = app.qqAccountInfo.basicInfo.resetPwdFlag;
        if("1".equals(inireset)) {
            showModifyPwdDialog();
        }else{
            app.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime();
            getActivity().finish();
        }
    }

    private void showModifyPwdDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        // Any choice in the dialog runs modfiyPwd against the inflated view, which holds the three
        // password fields.
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }


    /**
     * Checks the old, new and confirm fields in that order and stops at the first empty one. The
     * request is sent with kind 4 only when new and confirm match, and authCode is set to the new
     * value first so the arg1 25 handler can store it.
     */
    public void modfiyPwd(View view){
        EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText et_newpwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText et_confirmpwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String pwd = et_pwd.getText().toString().trim();
        if(TextUtils.isEmpty(pwd)){
            showToast("请输入原密码");
            return;
        }
        String newpwd = et_newpwd.getText().toString().trim();
        if(TextUtils.isEmpty(newpwd)){
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = et_confirmpwd.getText().toString().trim();
        if(TextUtils.isEmpty(confirmPwd)){
            showToast("请输入确认密码");
            return;
        }
        if(TextUtils.equals(newpwd,confirmPwd)){
            authCode = newpwd;
            sendModifyPwd(pwd, newpwd, 4);
        }else {
            showToast("新密码与确认密码不一致,请重新输入");
        }
    }


    /**
     * Reuses AccountRequest fields to carry the answer: code holds the account id, name the trade
     * password and market the pressed button value.
     */
    private void sendRiskResult(String riskStr ) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest datbean = new AccountRequest();
        datbean.code = app.qqAccountInfo.basicInfo.accountId;
        datbean.name = app.qqAccountInfo.basicInfo.tradePassword;
        datbean.market = riskStr;
        app.mTradeqqNet.sendConfirmation(datbean);
    }

    /**
     * Reuses ParamItem fields the same way: name holds the old password, value the new one, and
     * kind the caller's type.
     */
    private void sendModifyPwd(String oldpwd,String newpwd, int type ) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem datbean = new ParamItem();
        datbean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        datbean.password =app.qqAccountInfo.basicInfo.tradePassword;
        datbean.name=oldpwd;
        datbean.value=newpwd;
        datbean.kind = type;
        app.mTradeqqNet.changePassword(datbean);
    }


    /** View初始化 */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here because both initData (to show the captcha row) and checkAuthCode depend on
        // it.
        authCodeMode=app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView= (TextView) rootView.findViewById(R.id.tv_qs);//券商名称
        brokerIconView= (ImageView) rootView.findViewById(R.id.iv_qsicon);//券商logo

        accountEdit = (EditText) rootView.findViewById(R.id.et_user);//用户账号
        passwordEdit= (EditText) rootView.findViewById(R.id.et_pwd);//用户密码
        accountTypeView= (TextView) rootView.findViewById(R.id.tv_type);//账号类型:客户号或资金账号

        loginButton= (Button) rootView.findViewById(R.id.btn_login_trade);//登录的button

        loginQqLayout= (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        minuteView=(TextView) rootView.findViewById(R.id.tv_loginqq_minute);

        userIconView = (ImageView)rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText)rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView)rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout)rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        //登录界面账号信息
        accountStore = SpUtils.getInstance(context);
        // Restores the saved-account counter; saveAccountRecord scans keys 0..COUNTQQ and writes
        // the new total back under the same preference key.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button)rootView.findViewById(R.id.bt_check);
        // The watcher shows the clear button while the account field has text and hides it when
        // the field is empty.
        accountEdit.addTextChangedListener(accountTextWatcher);
        initListeners();
    }

    /** 数据初始化 */
    @Override
    public void initData() {
        // When a saved broker exists, initBrokerSelector already reloads the config through
        // updateBroker, so loadTradeConfig can run twice; each pass clears and refills the option
        // arrays.
        initBrokerSelector();
        loadTradeConfig();
        String account = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // Restores the session length chosen in the popup; when nothing is saved, the current
        // app.ProgressTimeQQ is displayed instead.
        String progress = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progress)) {
            minuteView.setText(progress + "分钟");
            app.ProgressTimeQQ = progress;
        }else{
            minuteView.setText(app.ProgressTimeQQ+"分钟");
        }

        if (authCodeMode == 1) {//配置文件authcode设置为1时,显示验证码
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {//配置文件authcode设置为0时或无值时,不显示验证码
            authCodeLayout.setVisibility(View.GONE);
        }

        // Starts from the saved address list; filterList narrows it to the entry matching
        // select_addr_trade_qq when there is one.
        addressList = filterList(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));

    }

    private void updateAuthCodeView() {
        // Does nothing when no security methods are configured. Otherwise it uses the saved
        // auth_code_qq type, or the first configured type when none is saved. Type 0 shows the
        // captcha image with a numeric field; other types hide the image and use a numeric
        // password field that is cleared.
        if (authCodeTypes.size() > 0) {
            int authCodeType = app.spUtils.getInt("auth_code_qq", -1);
            if (authCodeType == -1) {
                authCodeType = authCodeTypes.get(0).type;
            }
            // With a single option, the input is shaped by that option's type rather than the
            // saved one, and the choose button is hidden for type 0.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).type == 0) {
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
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            } else {
                // Shows the label of the option matching the chosen type; if none matches, the
                // button keeps its earlier text.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == authCodeType) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (authCodeType == 0) {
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
            // The local variable above shadows the field, so the field is only assigned here, at
            // the end.
            this.authCodeType = authCodeType;
        }
    }

    protected void initListeners() {
        // Every clickable view routes to onClick; the account-type icon is registered again in
        // initBrokerSelector.
        loginButton.setOnClickListener(this);

        loginQqLayout.setOnClickListener(this);

        userIconView.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    private void saveLoginTime() {
        // Stored under login_time_qq in yyyy-MM-dd HH:mm:ss form, using the device's default time
        // zone.
        String DateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());//获取系统当前时间
        Logger.info("当前时间：" + DateTime);
        app.spUtils.putString("login_time_qq", DateTime + "");//保存本次登录时间
    }

    /** 按键事件监听 */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade://普通登录框登录
                // Checks run in the order network, account, password, captcha, so only the first
                // problem is reported.
                account = accountEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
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
                // Without READ_PHONE_STATE, the request (code 122) hands connecting over to
                // onRequestPermissionsResult. With the permission, IMEI and IMSI are read before
                // connecting.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    //无权限，申请权限
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);

                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(addressList);
                }
                break;

            case R.id.layout_loginqq_on://自定义linearLayout
                popupWindow = new LoginSeekBarPopup(getActivity(), 0);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);//设置动画
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    // 监听弹出框的确定值
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String value) {
                            // The chosen minutes are shown, saved under ProgressTimeQQ_progress
                            // and copied to app.ProgressTimeQQ, the same keys initData restores
                            // from.
                            minuteView.setText(value + "分钟");
                            app.spUtils.putString("ProgressTimeQQ_progress", value);
                            app.ProgressTimeQQ = value;
                        }
                    });
                }
                break;
            case R.id.iv_user:
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 13);
                // The picked account comes back with result code 0x241, and onActivityResult
                // writes it into the account field.
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                Logger.debug(TAG, "点击选择账号类型"+accountTypes.size());
                // The chooser only opens with two or more types, since with one there is nothing
                // to pick.
                if (accountTypes.size() <= 1) return;
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check:
                // As with account types, the security-method chooser needs at least two options.
                if (authCodeTypes.size() <= 1) return;
                showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
            default:
                break;
        }
    }


    private void loadTradeConfig() {
        // Reads the login section's account types and security methods as |-separated entries of
        // comma fields and rebuilds both arrays. It then restores the saved or first account type
        // and refreshes the auth-code view. The base/ver value is kept as app.fileVersion for the
        // login request.
        if(tradeCfg == null){
            tradeCfg = app.getTradeCfg();
        }
        String accType = tradeCfg.getString("login", "账号类型", "");
        String authtype =  tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + accType);
        Logger.debug(TAG, "安全方式:" + authtype);

        // Example: "x|y" splits into two entries stored at keys 0 and 1. An empty setting still
        // splits into one empty entry, so index 0 exists for the fallback below.
        String[] accountTypeItems = accType.split("\\|");
        accountTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < accountTypeItems.length; i++) {
                AccountTypeItem accountTypeItem = new AccountTypeItem();
                accountTypeItem.label = QuoteUtils.getField(accountTypeItems[i], 1, ',');
                accountTypeItem.type = QuoteUtils.getIntField(accountTypeItems[i], 2, ',');
                accountTypeItem.flag = QuoteUtils.getIntField(accountTypeItems[i], 3, ',');
                accountTypes.put(i, accountTypeItem);
            }
        }
        // A saved account_type_qq takes priority; -1 means nothing was saved, so the first
        // configured type is used.
        int accountType = app.spUtils.getInt("account_type_qq", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).type;
        }
        if (accountType == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        this.accountType = accountType;

        //安全方式
        String[] authTypeItems = authtype.split("\\|");
        authCodeTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < authTypeItems.length; i++) {
                AccountTypeItem accountTypeItem = new AccountTypeItem();
                accountTypeItem.label = QuoteUtils.getField(authTypeItems[i], 1, ',');
                accountTypeItem.type = QuoteUtils.getIntField(authTypeItems[i], 3, ',');
                accountTypeItem.flag = QuoteUtils.getIntField(authTypeItems[i], 2, ',');
                authCodeTypes.put(i, accountTypeItem);
            }
        }

        updateAuthCodeView();
    }

    /**
     * 账号类型  多项选择框
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> types) {
        // Preselects the entry whose type matches accountType: the last match if several match,
        // position 0 if none do. A choice saves the type to account_type_qq and updates the label.
        String[] items = new String[types.size()];
        int defChoice = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == accountType) {
                defChoice = i;
            }
            items[i] = types.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, defChoice, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                app.spUtils.putInt("account_type_qq", types.get(position).type);
                accountType = types.get(position).type;
                if (types.get(position).type == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * 安全方式  多项选择框
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeItem> types) {
        // Preselects like showAccountTypeDialog. Choosing type 0 also shows and redraws the
        // captcha; other types hide it and clear the field. The button then shows the chosen
        // label.
        String[] items = new String[types.size()];
        int defAuthCodeType = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type == authCodeType) {
                defAuthCodeType = i;
            }
            items[i] = types.get(i).label;
        }
        final MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, defAuthCodeType, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                app.spUtils.putInt("auth_code_qq", types.get(position).type);
                authCodeType = types.get(position).type;
                if (types.get(position).type == 0) {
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
                checkButton.setText(value);
            }
        });
        dialog.show();
    }



    private void connectTrade(final List<String> addressesList) {
        // Clearing the flag lets later errors offer the server list again. If no connection object
        // could be built, this stops with a toast. An existing connection goes straight to
        // loginTrade; otherwise connect is called, and the account login itself is sent from
        // processMessage on message 100 with arg2 146 and arg1 0.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressesList);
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

    public void login(final String account, final String password, final int accType) {
        // The request is only sent from the resolver callback. On failure, the id from
        // DeviceUtils.getDeviceId is used instead, so the login is sent in both outcomes.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accType, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, password, accType, DeviceUtils.getDeviceId());
            }
        });
    }

    private void sendLoginRequest(String account, String password, int accType, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest datbean = new LoginRequest();
        datbean.accountType = accType;
        datbean.clientType = 6;
        datbean.flag = 0;
        datbean.account = account;
        datbean.password = password;
        datbean.phone = app.spUtils.getString("phone");
        datbean.deviceId = deviceId;
        datbean.macAddress = DeviceUtils.getDeviceInfo(context);
        datbean.imei = app.IMEI;
        datbean.imsi = app.IMSI;
        datbean.version = "V5.2.0.217(20191223-1)";
        datbean.fundAccount = app.yybCode;
        String model = Build.MODEL;
        String versionNo = Build.VERSION.RELEASE;
        datbean.deviceModel = model + "," + versionNo;
        // Only security method 4 sends the typed code; every other method sends its type with an
        // empty authCode.
        if (authCodeType == 4) {
            datbean.authType = authCodeType;
            datbean.authCode = authCodeEdit.getText().toString().trim();
        } else {
            datbean.authType = authCodeType;
            datbean.authCode = "";
        }
        datbean.fileVersion = app.fileVersion;
        app.mTradeqqNet.sendAccountRequest(datbean);
        // After sending, the same request object is also kept as JSON in app.qqLoginInfo.
        app.qqLoginInfo = new Gson().toJson(datbean);
    }

    private void onLoginSuccess() {
        // Saves the account as the default for the next visit and updates the saved-account list.
        // The heartbeat starts on a new thread. IntPair(1, 3) is posted sticky so EventBus
        // subscribers that register later still receive it.
        app.spUtils.putString("account_qq", account);
        //保存本次登录的用户账号
        saveAccountRecord();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        });
        thread.start();
        EventBus.getDefault().postSticky(new IntPair(1, 3));
    }

    private void saveAccountRecord() {
        // Removes the first stored record whose name equals the account so it is not listed twice,
        // then appends a new one; the null check skips gaps left by earlier removals. Example:
        // with COUNTQQ 2, keys 0..2 are scanned. If QQ_Account1 holds the account it is removed,
        // the new record goes to QQ_Account3, and 3 is saved as the count.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            //循环获取用户登录信息
            if (AccountStore.load(gson, accountStore, "QQ_Account" + i) != null){

                if (TextUtils.equals(AccountStore.load(gson, accountStore, "QQ_Account" + i).name,account)){
                    AccountStore.remove(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);//保存期权登录条目的总数目
    }

    private void addAccountRecord() {
        // The counter is raised first, so the new record's key is always one past the highest
        // index scanned. It stores the account name, an empty code and one GroupItem per
        // shareholder name.
        app.COUNTQQ = app.COUNTQQ + 1;
        GroupInfo GroupInfo = new GroupInfo();
        String A = account;
        String B = "";//不保存资金密码
        GroupInfo.name = A;
        GroupInfo.code = B;
        for (AccountInfo.Shareholder datum : app.qqAccountInfo.shareholders) {
            String Key = datum.name;
            GroupItem bsItem = new GroupItem();
            bsItem.name = Key;
            GroupInfo.items.add(bsItem);
        }
        AccountStore.save(GroupInfo, gson, accountStore, "QQ_Account" + app.COUNTQQ);

    }

    /** 从账号选择页面返回后处理 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Request 1 (the phone check started in getLayoutId) returning result 0 closes the host
        // activity. Result 0x241 is checked whatever the request code and carries the account in
        // account_qq_zjzh.
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == 0x241) {
            accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /** 获取验证码 */
    private void refreshAuthCode() {
        // Draws four random digits into the captcha image and keeps them for checkAuthCode. In
        // debug builds with type 0 the field is pre-filled. In other builds it is cleared, and in
        // debug builds with other types it is left as is.
        generatedAuthCode = authCodeGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(authCodeGenerator.createCaptcha(generatedAuthCode));
        authCodeGenerator.createCaptcha(generatedAuthCode).getBitmap().recycle();
        //调试模式下，自动填写验证码
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeEdit.setText(generatedAuthCode);
            }
        }else{
            authCodeEdit.setText("");
        }
    }

    /** 校验验证码 */
    private boolean checkAuthCode() {
        // 非图片验证码方式不需要校验
        if (authCodeType != 0)
            return true;
        // 获取输入的验证码
        String authCode = authCodeEdit.getText().toString().trim();
        // 检查验证码
        if (authCodeMode != 1)
            return true;
        // Only reached for type 0 with authCodeMode 1. An empty entry and a mismatch both block
        // the login, and a mismatch also draws a new code.
        if (authCode.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        if (!generatedAuthCode.equals(authCode)) {
            showMessage("验证码不正确!");
            refreshAuthCode();
            return false;
        }
        return true;
    }

    /** 监听输入账号 */
    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        // 监听输入账号
        @Override
        public void afterTextChanged(Editable arg0) {
            if (arg0.length() > 0) {// 输入内容时，显示删除键
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }

    };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // Both outcomes connect. A refusal sends fixed strings in place of the device IMEI
                // and IMSI.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //同意了READ_PHONE_STATE权限
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTrade(addressList);//连接登录
                } else {
                    // 用户拒绝了READ_PHONE_STATE权限
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);//连接登录
                }
                break;
            default:
                break;
        }
    }

    /**
     * 券商选择器
     */
    public void initBrokerSelector() {
        // A missing qsdm key reads as -1 and returns early, like any value other than 0. A
        // non-zero brokers_code restores the saved broker, which also rebuilds the addresses and
        // config through updateBroker.
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm != 0) return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row becomes tappable unless a broker is set and isGpLogin is true.
        if ((app.mBrokersInfo == null || !app.isGpLogin)) {//普通交易的登录不能点击选择券商
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));//点击选择券商
                    break;
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        // Runs on the main thread. It ignores events without info; otherwise it applies the broker
        // and saves its code and name, which initBrokerSelector restores on the next start.
        PairBean data = wrapperBean.getInfo();
        if (data == null) {
            return;
        }
        updateBroker(data);
        app.spUtils.putInt("brokers_code", data.code);
        app.spUtils.putString("brokers_name", data.name);
    }

    private void updateBroker(PairBean data) {
        brokerNameView.setText(data.name);//券商名称
        app.mBrokersInfo = data;

        // Example: code 12 looks up the mipmap appicon_12. getIdentifier returns 0 when no such
        // resource exists, and login_icon is used instead.
        String icon = "appicon_" + data.code;//券商代码
        int imgId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIconView.setImageResource(imgId);

        // Collects addresses from the stored addr_list and the bundled brokers.cfg, keeping
        // entries that contain the broker name and not 股票. The HashSet removes duplicates, so the
        // final order does not follow the source order.
        Set<String> addressSet = new HashSet<>();
        String tipAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(tipAddrList)) {

            Logger.debug(TAG, "serverAddrList=" + tipAddrList);
            // Reads keys addr1..addrN, where N is the number of | characters, and stops at the
            // first missing key; only the text before the first | is kept. Example: a string with
            // 3 pipes allows addr1 to addr3.
            int s = countOccurrences(tipAddrList, "|");//返回出现|的个数
            for (int i = 1; i <= s; i++) {
                String addr = QuoteUtils.getKeyValue(tipAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) break;
                if (addr.contains(data.name))
                {
                    if (!addr.contains("股票"))
                    {
                        Logger.debug(TAG, "serveraddr:" + addr);
                        addressSet.add(addr.split("\\|")[0]);
                    }
                }
            }
        }
        // 本地对应券商的地址添加
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        // Same scan for the local file's addr_list/add entry.
        int c = countOccurrences(addrList, "|");
        for (int i = 1; i <= c; i++) {
            String add = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(add)) break;
            if (add.contains(data.name))
            {
                if (!add.contains("股票"))
                {
                    Logger.debug(TAG, "localaddr:" + add);
                    addressSet.add(add.split("\\|")[0]);
                }
            }
        }



        List<String> addressList = new ArrayList<>();
        addressList.addAll(addressSet);
        for (String address : addressList) {
            Logger.debug(TAG, "Final addr--->" + address);
        }

        // The merged list is saved as addr_trade_qq, which showServerAddressDialog reads. The
        // config is then reset and reloaded for the new broker.
        app.spUtils.putList(addressList, "addr_trade_qq");
        this.addressList = filterList(addressList, app.spUtils.getString("select_addr_trade_qq"));
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches by restarting the search one past each hit, so overlapping matches are
     * counted too. The -2 start value makes the first search begin at -1, which indexOf treats as
     * 0. Example: "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String inputString, String substring) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            index = index == -2 ? -1 : index + 1;
            index = inputString.indexOf(substring, index);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    private void showErrorDialog(String error) {
        // Skipped while the server list is open. Any dialog already showing is replaced, and OK
        // opens the server list. Exceptions from showing are only logged.
        if (addressDialogShowing) return;
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", error, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerAddressDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * True from opening the server list until an address is confirmed; connectTrade also clears
     * it.
     */
    private boolean addressDialogShowing;

    private void showServerAddressDialog() {
        // Returns silently when there is no stored list or it is empty. Each address is listed by
        // its second |-field. The one equal to app.mConnectAddress.qqAddress is marked and
        // preselected, and confirming reconnects using only the picked address.
        final List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String address = app.mConnectAddress.qqAddress;
        if (addresses == null) return;
        if (addresses.size() < 1) return;

        List<String> list = new ArrayList<>();
        int index = 0;
        int currentIndex = 0;
        for (String a : addresses) {
            String item = QuoteUtils.getField(a, 2, '|');
            if (TextUtils.equals(a, address)) {
                item += " (当前连接服务器)";
                currentIndex = index;
            }
            list.add(item);
            index++;
        }
        addressDialogShowing = true;
        final SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(list, currentIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String value, int position) {
                List<String> myaddressList = new ArrayList<>();
                myaddressList.add(addresses.get(position));
                Logger.debug("address==选择==>" + myaddressList.get(0));
                connectTrade(myaddressList);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * 根据地址的保存顺紊，调整地址优先被使用
     */
    private List<String> filterList(List<String> befFilterList, String addr) {
        // Returns a one-element list holding the first entry that contains addr. When addr is
        // empty or nothing matches, the input list itself is returned. Example: ["h1|a", "h2|b"]
        // with addr "h2" gives ["h2|b"]; with addr "h9" the input list comes back unchanged.
        List<String> afterFilterList = new ArrayList<>();
        if (!TextUtils.isEmpty(addr)) {
            for (String bef : befFilterList) {
                if (bef.contains(addr)) {
                    afterFilterList.add(bef);
                    break;
                }
            }
        }

        if (afterFilterList.size() == 0) return befFilterList;
        return afterFilterList;
    }
}
