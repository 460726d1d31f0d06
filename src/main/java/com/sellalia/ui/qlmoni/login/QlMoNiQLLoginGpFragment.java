/*
 * Runs the stock-trading login screen. It builds the account-type, verification-method and branch
 * choices from the trade config files, checks the typed account, password and image captcha, then
 * connects to a trade server and sends a login request. Control runs from the login button, or the
 * phone-state permission callback, through connectTradeServer to the shared app.mTradegpNet, whose
 * replies come back into processMessage through this fragment's handler. processMessage sends the
 * login once the connection reply arrives, then steps through the post-login dialogs (account
 * hint, risk notice, evaluation, forced password change) before onLoginSuccess stores the account
 * and finishes the host activity. Most state sits on the shared QlMobileApp instance and in
 * SpUtils preferences, and both app and iniConfig are assigned in getLayoutId, which the other
 * setup methods rely on.
 */
package com.sellalia.ui.qlmoni.login;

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
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.login.IntPair;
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
 * 登录
 */
public class QlMoNiQLLoginGpFragment extends BaseFragment implements OnClickListener {
    private static final String TAG = "QlMoNiQLLoginGpFragment";

    private ImageView iv_yyb,iv_user,iv_authCode;
    private Button btn_check;
    private EditText et_user, et_pwd,et_authCode;
    private TextView tv_accType;
    private Spinner sp_yyb;
    private TextView tv_yyb;
    /**
     * rl_yybCode is visible only when the trade config asks for a branch (see loadBranchConfig),
     * and rl_authCode only when openYZMFlag is 1 (see initData).
     */
    private RelativeLayout rl_yybCode,rl_authCode;

    //用户输入的账号、密码
    private String account;     //用户输入的账号

    private String password;    //用户输入的密码
    /**
     * The chosen method's code. 0 means the image captcha is checked locally in checkAuthCode, 4
     * sends the typed et_authCode text in the login request, and any other value sends an empty
     * auth code. It comes from the auth_code_gp preference or the first configured entry, and it
     * is forced to 1 when a machine-binding error triggers a retry.
     */
    private int authCodeType;   //验证码类型

    /**
     * Set from et_authCode when the login is sent, or to the new password in modfiyPwd. The reply
     * branches of processMessage copy it into gpAccountInfo.basicInfo.authCode.
     */
    private String authCode;    //验证码或新口令

    /**
     * The selected account-type code, sent as LoginRequest.accountType. Code 7 switches the label
     * to the customer-number wording, and every other code uses the fund-account wording.
     */
    private int type;           //账户类型

    /**
     * Handed to app.initGpTradeNet. Because it comes from filterAddresses, it is either the one
     * saved address that matches select_addr_trade_gp or the whole saved list.
     */
    private List<String> tradeAddrs;//交易服务器地址列表
    private Button btn_login;

    private TextView tv_title;
    private TextView tv_back;

    /**
     * Holds the selected spinner entry as "name,code". The part after the comma is copied to
     * app.yybCode, which the login request sends as fundAccount.
     */
    private String busines_code = "";//营业部

    private TextView tv_qs;

    private QlMobileApp app;

    //登陆成功----存储账号
    public Gson gson = new Gson();

    //弹框提示
    private DialogUtils dialog;

    /**
     * Visible only while et_user has text, because mTextWatcher toggles it; tapping it empties
     * et_user.
     */
    private TextView tv_clear;
    /**
     * 是否显示清除图标
     **/
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Uses the length after every edit, so programmatic setText calls in initData and
            // onActivityResult also show or hide the clear icon.
            if (s.length() > 0) {
                tv_clear.setVisibility(View.VISIBLE);
            } else {
                tv_clear.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The preference store passed to AccountStore load, save and remove for the GP_Account<n>
     * records written in saveAccountCredentials.
     */
    public SpUtils accountStore;

    private TextView tv_minute;
    /**
     * layout_progress opens the minutes popup, and tv_minute shows the value that is also kept in
     * app.ProgressTimeGP.
     */
    private LinearLayout layout_progress;

    private ImageView ivQsIcon;//券商的图标
    /**
     * Recreated on every tap of layout_progress.
     */
    LoginSeekBarPopup popupWindow;

    /**
     * Static, so it is shared by every instance of this fragment. loadBranchConfig fills it with
     * "name,code" strings, and both the adapter and the spinner's selection listener index into it
     * by position.
     */
    private static String[] depAccountList;
    protected IniFile ztIniFile;
    private BranchSpinnerAdapter mBranchAdapter = null;
    /**
     * 1 when the trade config requires a branch, otherwise -1. saveBranchCode writes the branch
     * index only when this is 1.
     */
    private int mMobileLoginType = -1;
    /**
     * Spinner position of the selected branch; it stays -1 until the selection listener fires.
     */
    private int iniIndex = -1;

    /*
    图片验证码开关，1开启，其他不开启
     */
    private int openYZMFlag = -1;
    /**
     * Produces the random digits and their drawable; cap keeps the last digits so checkAuthCode
     * can compare the user's input against them.
     */
    private CaptchaGenerator generator = new CaptchaGenerator();
    // 生成的验证码
    private String cap;

    /**
     * Loaded lazily by loadAccountConfig and loadBranchConfig, and replaced in applyBrokerInfo
     * after the app resets its configuration file.
     */
    private IniFile tradeCfg = null;

    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) in the dialog loops lines up with
     * list positions and with the pos values the dialogs return.
     */
    private SparseArray<AccountTypeEntry> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeEntry> authCodeTypes = new SparseArray<>();

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this assigns app and iniConfig. When SmsSwitch is 1 and no
        // phone number is saved, it also starts AuthCodeActivity with request code 1, and
        // onActivityResult finishes the host activity if that returns RESULT_CANCELED.
        app = QlMobileApp.getInstance();
        iniConfig = app.getMIniFile();
        int iSmsSwitch = iniConfig.getInt("SmsSwitch", "switch", 0);
        if(iSmsSwitch == 1){//普通登录界面的短信验证码开关
            boolean verifyStatus = TextUtils.isEmpty(app.spUtils.getString("phone"));
            if (verifyStatus) {
                //没有录入过手机号--------不能发送验证码
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);  //普通页面的手机认证
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // Messages arrive from app.mTradegpNet once connectTradeServer, sendLoginRequest,
        // sendRiskChoice or sendModifyPwd has pointed it at this fragment's handler; what, arg1,
        // arg2 and obj select the branch.
        switch (msg.what) {
            case 100:
                // This branch reads all three inputs again and starts the login request. authCode
                // is captured only here, while sendLoginRequest reads et_authCode directly when
                // the method is 4.
                if(msg.arg2 == 146 && msg.arg1 == 0){
                    account = et_user.getText().toString().trim();
                    password = et_pwd.getText().toString().trim();

                    authCode = et_authCode.getText().toString().trim();
                    requestLogin(account, password,type);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copies the choices into gpAccountInfo.basicInfo, because later requests
                    // (risk choice, password change, fund transfer) take the account id and trade
                    // password from there rather than from fields.
                    app.gpAccountInfo.basicInfo.authType = authCodeType;
                    app.gpAccountInfo.basicInfo.accountType = type;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authCode;

                    app.spUtils.putString("ACCOUNT"+ account,"");

                    // With gpSdxEnable on, a non-empty accountHint is shown first and its button
                    // leads to showRiskInfo; an empty hint goes straight to showRiskInfo. With it
                    // off, proceedLogin runs directly.
                    if (app.gpSdxEnable) {
                        final String accountHint = app.gpAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle args = new Bundle();
                            args.putString("dialog_content", accountHint);
                            args.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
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
                } else if (msg.arg1 == 25) {  //登录成功---更新认证口令
                    // Reached after the password-change request from modfiyPwd. authCode already
                    // holds the new password at that point, so it is the value stored here.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");

                    //存入最新的口令
                    app.gpAccountInfo.basicInfo.authCode = authCode;
                    // isGpLogin is set before onLoginSuccess, which saves the account and finishes
                    // the activity.
                    app.isGpLogin = true;
                    onLoginSuccess();

                    // 保存登录时间
                    saveLoginTime();

                    // 保存选择的营业部
                    saveBranchCode();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordTable2) {
                    // Opens the evaluation dialog with the text already held in
                    // basicInfo.evaluationInfo; the RecordTable2 payload itself is not read.
                    showEvaluationDialog(app.gpAccountInfo.basicInfo.evaluationInfo);
                }
                break;
            case 107:
                // On this failure the login flag is cleared. arg1 equal to 1 means a timeout and
                // opens the error dialog that offers server selection; otherwise any String in obj
                // is toasted.
                app.isGpLogin = false;
                dismissLoading();
                boolean isTimeOut = msg.arg1 == 1;//是否超时
                if (isTimeOut) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) showToast((String) msg.obj);
                }
                // Every failure path that reaches its end regenerates the captcha, so the code
                // already shown cannot be submitted again.
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String errorInfo = (String) msg.obj;
                    // When the broker code login/qsdm is 34 and the error says the account is
                    // already bound to a machine, the login is retried with method 1. The loading
                    // view stays up, and the return skips the captcha refresh.
                    int qs = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (qs == 34 && errorInfo.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authCodeType = 1;
                        requestLogin(account,password,type);
                        return;
                    }

                    dismissLoading();
                    // A connection-failure message opens the server-selection error dialog and
                    // returns without refreshing the captcha. Other errors are shown through
                    // showMessage only while no DialogUtils dialog is showing.
                    if (errorInfo.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if(dialog == null || !dialog.isShowing()){
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Network availability decides the message: with a network the server-selection
                // dialog opens, and without one only a short toast appears.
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

    private void showRiskInfo() {
        // An empty riskInfo skips the dialog and goes to proceedLogin. Otherwise the buttons come
        // from basicInfo.riskButtons, and each button's value decides what happens next.
        String riskInfo = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            // 风险提示信息
            Bundle args = new Bundle();
            args.putString("dialog_content", riskInfo);
            args.putString("dialog_button",app.gpAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
            String title = app.gpAccountInfo.basicInfo.riskTitle;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    //点击风险提示按钮的处理
                    refreshAuthCode();
                    dialog.dismiss();
                    String forceFlag = app.gpAccountInfo.basicInfo.riskForceFlag;
                    // Button values: "0" sends the choice only when riskForceFlag is "1" and does
                    // not continue the login. "1" or "2" continues through proceedLogin, sending
                    // the choice first when forced. "3" or "4" opens the evaluation, "99" shows
                    // the level table, and "8" requests a fund transfer.
                    if ("0".equals(item.value)) {
                        if ("1".equals(forceFlag)) {
                            sendRiskChoice(item.value);//强制风险提示时发送所选项
                        }
                    } else if ("1".equals(item.value) || "2".equals(item.value)) {
                        if ("1".equals(forceFlag)) {
                            sendRiskChoice(item.value);
                            proceedLogin();
                        } else {
                            proceedLogin();
                        }
                    } else if ("3".equals(item.value)|| "4".equals(item.value)) {
                        //风险测评
                        String testUrl = app.gpAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(testUrl)) {
                            // A riskUrl beginning with http (in any case) is opened with
                            // ACTION_VIEW in an external viewer, and any other non-empty value
                            // opens RiskCheckActivity in the app. An empty value does nothing, and
                            // the dialog is already dismissed.
                            if (testUrl.toLowerCase().startsWith("http") || testUrl.toLowerCase().startsWith("https")) {
                                //打开浏览器进行风险评测
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri url = Uri.parse(testUrl);
                                intent.setData(url);
                                startActivity(intent);
                            } else {
                                //应用内风险评测
                                try {
                                    // from_where 2 selects the risk-evaluation mode; any exception
                                    // while starting the activity is only printed, so the user
                                    // stays on this screen.
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle b = new Bundle();
                                    b.putInt("from_where", 2);//风险测评
                                    intent.putExtras(b);
                                    getActivity().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }else if ("99".equals(item.value)) {
                        //风险等级表点击
                        showRiskTable();
                    } else if ("8".equals(item.value)) {
                        // Sends the account id and trade password taken from basicInfo; this
                        // button does not continue the login.
                        TradeRecordBase rt = new TradeRecordBase();
                        rt.fundAccount = app.gpAccountInfo.basicInfo.accountId;
                        rt.password = app.gpAccountInfo.basicInfo.tradePassword;
                        app.mTradegpNet.sendFundTransfer(rt);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

    /**
     * 风险等级对照表
     */
    private void showRiskTable() {
        // The table is loaded from the feng_xian_url resource, and its single button carries value
        // 5.
        Bundle args = new Bundle();
        args.putString("dialog_title", "风险等级对照表");
        args.putString("data_url", getString(R.string.feng_xian_url));
        args.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    // Confirming calls showRiskInfo, which builds a fresh risk dialog from
                    // basicInfo, so the user returns to the risk choice after viewing the table.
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
     * 动态测评结果对话框
     *
     * @param info
     */
    private void showEvaluationDialog(String info) {
        // The buttons carry values 0 (confirm) and 1 (cancel), following the
        // "value,label|value,label" format used by the other SDX dialogs here.
        Bundle args = new Bundle();
        args.putString("dialog_title", "动态测评");
        args.putString("dialog_content", info);
        args.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    // Only confirm sends the alternate fund-transfer request and continues the
                    // login; cancel just closes the dialog and leaves the login unfinished.
                    if ("0".equals(item.value)) {
                        //确定
                        TradeRecordBase rt = new TradeRecordBase();
                        rt.fundAccount = app.gpAccountInfo.basicInfo.accountId;
                        rt.password = app.gpAccountInfo.basicInfo.tradePassword;
                        app.mTradegpNet.sendFundTransferAlt(rt);
                        //继续登录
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

    private void proceedLogin() {
        // When needModifyPwd is "1", the login finishes only after the password change succeeds
        // through the arg1 25 reply. For any other value the session is marked logged in and
        // closed at once.
        String needModify = app.gpAccountInfo.basicInfo.needModifyPwd;
        //需要修改密码
        if ("1".equals(needModify)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            //登录成功直接返回
            onLoginSuccess();
        }
    }

    private void showModifyPwdDialog() {
        // Inflated without a parent and handed to modfiyPwd, which reads the three password fields
        // from this view.
        final View content = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(content, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int id) {
                // Validation and sending happen in modfiyPwd whenever the dialog reports a choice.
                modfiyPwd(content);
            }
        });
        dialog.show();
    }

    public void modfiyPwd(View contentView) {
        // These are the dialog's own fields; the local et_pwd hides the fragment's field of the
        // same name.
        EditText et_pwd = (EditText) contentView.findViewById(R.id.et_pwd);
        EditText et_newPwd = (EditText) contentView.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) contentView.findViewById(R.id.et_confirmPwd);
        final String oldPwd = et_pwd.getText().toString().trim();
        // Inputs are trimmed, so a field of spaces counts as empty. The checks run in the order
        // old, new, confirm, then equality, and the first one that fails shows a toast and stops.
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        final String newPwd = et_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String conPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(conPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, conPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Set before the request is sent, so the arg1 25 reply branch can store the new password
        // as the auth code.
        authCode = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    private void sendRiskChoice(String option) {
        // Points replies back at this fragment. The request reuses AccountRequest fields: code
        // carries the account id, name the trade password, and market the button value.
        app.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = app.gpAccountInfo.basicInfo.accountId;//帐号
        fs.name = app.gpAccountInfo.basicInfo.tradePassword;//交易密码
        fs.market = option;
        app.mTradegpNet.sendConfirmation(fs);
    }

    private void sendModifyPwd(String oldPwd, String newPwd, int type) {
        // ParamItem carries the old password in name, the new one in value and the change kind in
        // kind; modfiyPwd always passes 4.
        app.mTradegpNet.setHandler(handler);
        ParamItem params = new ParamItem();
        params.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        params.password = app.gpAccountInfo.basicInfo.tradePassword;
        params.name = oldPwd;//原密码
        params.value = newPwd;//新密码
        params.kind = type;
        app.mTradegpNet.changePassword(params);
    }

    @Override
    public void initViews() {
        // The title bar inside the layout is hidden on this screen.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

        //验证码是否开启： 1表示开启
        openYZMFlag = iniConfig.getInt("LoginAuthCode", "authcode", 0);

        tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        tv_back = (TextView) rootView.findViewById(R.id.tv_back);
        tv_qs = (TextView) rootView.findViewById(R.id.tv_qs);
        ivQsIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);

        et_user = (EditText) rootView.findViewById(R.id.et_user);
        et_pwd = (EditText) rootView.findViewById(R.id.et_pwd);
        tv_accType = (TextView) rootView.findViewById(R.id.tv_type);
        btn_login = (Button) rootView.findViewById(R.id.btn_login_trade);
        layout_progress= (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        tv_minute= (TextView) rootView.findViewById(R.id.tv_logingp_minute);

        //营业部信息
        sp_yyb = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        tv_yyb = (TextView) rootView.findViewById(R.id.tv_yyb);
        rl_yybCode = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        iv_yyb = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        iv_user = (ImageView) rootView.findViewById(R.id.iv_user);

        //图片验证码
        et_authCode = (EditText) rootView.findViewById(R.id.et_authCode);
        iv_authCode = (ImageView) rootView.findViewById(R.id.iv_authCode);
        rl_authCode = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);

        //用户名--->一键清除
        tv_clear = (TextView) rootView.findViewById(R.id.tv_clear);

        accountStore = SpUtils.getInstance(getActivity());

        // COUNTGP is the highest index used in GP_Account<n> keys, restored from GPACCOUNTVELUE so
        // new saves continue after the last one.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        btn_check= (Button) rootView.findViewById(R.id.bt_check);

        // Attached before initData fills in the saved account, so the clear icon already matches
        // the prefilled text.
        et_user.addTextChangedListener(mTextWatcher);
        initListeners();
    }

    protected void initListeners() {
        // Every view here reports to this fragment's onClick; rl_account gets its own listener in
        // loadBrokerUi.
        tv_back.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        layout_progress.setOnClickListener(this);
        //营业部
        rl_yybCode.setOnClickListener(this);
        iv_yyb.setOnClickListener(this);

        iv_user.setOnClickListener(this);
        iv_user.setOnClickListener(this);
        //验证码
        iv_authCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btn_check.setOnClickListener(this);

        //用户清空
        tv_clear.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // loadBrokerUi may call applyBrokerInfo, which itself reloads the account config and
        // tradeAddrs. The explicit loadAccountConfig then runs again, and tradeAddrs is recomputed
        // at the end of this method from the saved lists.
        loadBrokerUi();
        loadAccountConfig();

        tv_title.setText(R.string.ql_gp_trade_login);

        //自动加载上次登录的账号
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            et_user.setText(account);
            // Places the cursor after the prefilled account.
            et_user.setSelection(et_user.getText().toString().trim().length());
        }

        if (openYZMFlag == 1) {
            // The first captcha is generated only when the row is shown, so cap is first filled
            // when openYZMFlag is 1.
            rl_authCode.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            rl_authCode.setVisibility(View.GONE);
        }

        //显示自定义时间
        String ProgressTimeGP = app.spUtils.getString("ProgressTimeGP_progress");
        // A saved ProgressTimeGP_progress value overrides the app's current minutes and is copied
        // into app.ProgressTimeGP; otherwise the app value is displayed unchanged.
        if (!TextUtils.isEmpty(ProgressTimeGP)) {
            tv_minute.setText(ProgressTimeGP + "分钟");
            app.ProgressTimeGP = ProgressTimeGP;
        } else {
            tv_minute.setText(app.ProgressTimeGP + "分钟");
        }

        List<String> addrTradeGp = app.spUtils.getList("addr_trade_gp");
        String filterAddr = app.spUtils.getString("select_addr_trade_gp");
        // Example: a saved list of ["a1","b2"] with select_addr_trade_gp "b" gives ["b2"]; an
        // empty or unmatched filter gives the whole list.
        tradeAddrs = filterAddresses(addrTradeGp, filterAddr);
    }

    private void updateAuthCodeView() {
        // With an empty list nothing changes. A saved auth_code_gp of -1 falls back to entry 0's
        // code. With one entry, the view follows that entry: code 0 gives a numeric captcha input
        // with the type button hidden, and any other code gives a numeric password input whose
        // button shows the label.
        if (authCodeTypes.size() > 0) {
            int authType = app.spUtils.getInt("auth_code_gp", -1);
            if (authType == -1) {
                authType = authCodeTypes.get(0).code;
            }
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);//输入类型为纯数字
                    btn_check.setVisibility(View.GONE);//隐藏验证码类型按钮
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    btn_check.setVisibility(View.VISIBLE);//只有一种方式---显示一种
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//数字密码
                    et_authCode.setHint("请口令验证码");
                    et_authCode.setText("");
                    btn_check.setText(authCodeTypes.get(0).label);
                }
            } else {
                // With several entries, the button shows the label of the entry matching authType;
                // if none matches, the previous label stays.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == authType) {
                        btn_check.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }

                if (authType == 0) {
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);//输入类型为纯数字
                    iv_authCode.setVisibility(View.VISIBLE);//可以变换验证码显示
                    btn_check.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {
                    iv_authCode.setVisibility(View.GONE);//图片验证码不可见
                    btn_check.setVisibility(View.VISIBLE);//验证码按钮可见
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//数字密码
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
            }
            // authCodeType takes authType in both branches, including the single-entry case, where
            // the saved preference can differ from entry 0.
            authCodeType = authType;
        }
    }

    /**
     * 查询账号类型并设置
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        // Both values are '|'-separated records of ','-separated fields. The version from base/ver
        // is sent later as LoginRequest.fileVersion.
        String newAccountType = tradeCfg.getString("login", "账号类型", "");
        String newAuthType = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");

        // String.split always returns at least one element, even for an empty string, so entry 0
        // always exists and the get(0) fallback below finds it.
        String[] acctTypes = newAccountType.split("\\|");
        accountTypes.clear();
        if (acctTypes.length > 0) {
            for (int i = 0; i < acctTypes.length; i++) {
                AccountTypeEntry entry = new AccountTypeEntry();
                // Account types take the label, code and alternate from fields 1, 2 and 3 as
                // QuoteUtils numbers them.
                entry.label = QuoteUtils.getField(acctTypes[i], 1, ',');
                entry.code = QuoteUtils.getIntField(acctTypes[i], 2, ',');
                entry.alternate = QuoteUtils.getIntField(acctTypes[i], 3, ',');
                accountTypes.put(i, entry);
            }
        }


        // A saved account_type_gp wins; -1, meaning nothing was saved, falls back to the first
        // configured code.
        int acctType = app.spUtils.getInt("account_type_gp", -1);
        if (acctType == -1) {
            acctType = accountTypes.get(0).code;
        }
        if (acctType == 7) {
            tv_accType.setText("账户类型(客户号)");
        } else {
            tv_accType.setText("账户类型(资金账号)");
        }
        type = acctType;

        String[] authTypes = newAuthType.split("\\|");

        authCodeTypes.clear();
        if (acctTypes.length > 0) {
            for (int i = 0; i < authTypes.length; i++) {
                AccountTypeEntry entry = new AccountTypeEntry();
                entry.label = QuoteUtils.getField(authTypes[i], 1, ',');
                // Auth types read the code from field 3 and the alternate from field 2, the
                // reverse of the account-type records.
                entry.code = QuoteUtils.getIntField(authTypes[i], 3, ',');
                entry.alternate = QuoteUtils.getIntField(authTypes[i], 2, ',');
                authCodeTypes.put(i, entry);
            }
        }
        // The auth view is rebuilt only after authCodeTypes is refilled, and the branch section is
        // set up last.
        updateAuthCodeView();

        loadBranchConfig();
    }

    /**
     * 查询营业部信息并设置界面
     */
    private void loadBranchConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        // Branch selection is on only when login/是否需要设置营业部 is exactly "yes"; a missing key
        // defaults to "no".
        if (TextUtils.equals(tradeCfg.getString("login", "是否需要设置营业部", "no"), "yes")) {
            mMobileLoginType = 1;
        } else {
            mMobileLoginType = -1;
        }
        if (mMobileLoginType == 1) {
            rl_yybCode.setVisibility(View.VISIBLE);
            ztIniFile = app.getTradZtMIniFile();
            // DepAccount gives the count N, and keys dep1..depN are read from trade_zhongtai.
            // Empty values are skipped, so with N = 3 and dep2 empty the list holds entries from
            // dep1 and dep3 only.
            int depCount = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < depCount; i++) {
                String key = "dep" + (i + 1);
                String depInfo = ztIniFile.getString("trade_zhongtai", key, "");
                if (depInfo.length() > 0) {
                    String depName = QuoteUtils.getField(depInfo, 1, ',');
                    int depCode = QuoteUtils.getIntField(depInfo, 3, ',');
                    depList.add(depName + "," + depCode);
                }
            }
            depAccountList = depList.toArray(new String[0]);
            mBranchAdapter = new BranchSpinnerAdapter();
            sp_yyb.setAdapter(mBranchAdapter);
            sp_yyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection updates the stored "name,code" string, the index saved later
                    // by saveBranchCode, and app.yybCode, which is the code after the comma.
                    busines_code = depAccountList[position];
                    iniIndex = position;
                    app.yybCode = busines_code.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the saved index; the selection listener above then sets yybCode from that
            // entry.
            sp_yyb.setSelection(getSavedBranchIndex());
            return;
        }
        // When no branch is required the row is hidden, and app.yybCode keeps whatever value it
        // already had.
        rl_yybCode.setVisibility(View.GONE);
    }

    /**
     * 营业部下拉列表
     */
    private class BranchSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 before loadBranchConfig has built the list.
            return depAccountList == null ? 0 : depAccountList.length;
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
            BranchViewHolder holder;
            if (convertView == null) {
                // Inflated against the parent without attaching; the holder is kept in the tag so
                // recycled rows skip findViewById.
                convertView = LayoutInflater.from(QlMoNiQLLoginGpFragment.this.context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new BranchViewHolder();
                holder.branchName = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (BranchViewHolder) convertView.getTag();
            }
            // Only the branch name before the comma is displayed.
            String[] depAccount = depAccountList[position].split(",");
            holder.branchName.setText("" + depAccount[0]);
            return convertView;
        }

        public final class BranchViewHolder {
            public TextView branchName;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade://登录
                // The login path reads the fields, then checks network, non-empty account,
                // non-empty password and the captcha, returning at the first failure.
                account = et_user.getText().toString().trim();
                password = et_pwd.getText().toString().trim();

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
                if (!checkAuthCode()) return;//检查验证码

                // Without READ_PHONE_STATE the permission is requested with code 122, and
                // onRequestPermissionsResult connects whether or not it is granted. With the
                // permission already held, IMEI and IMSI are read and the connection starts here.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    //第二个参数是需要申请的权限数组，最后一个参数是本次请求的标志
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                            122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTradeServer(tradeAddrs);
                }
                break;
            case R.id.layout_logingp_on://进度条布局
                // Each tap builds a new popup; its confirm callback saves the chosen minutes to
                // ProgressTimeGP_progress and to app.ProgressTimeGP.
                popupWindow = new LoginSeekBarPopup(getActivity(),1);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAtLocation(layout_progress, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    popupWindow.isShowing();
                    popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String str) {
                            tv_minute.setText(str + "分钟");
                            //自定义的进度条数据
                            app.spUtils.putString("ProgressTimeGP_progress",str);
                            app.ProgressTimeGP = str;
                        }
                    });
                }
                break;

            case R.id.iv_yyb2://营业部下拉框
                sp_yyb.performClick();
                break;
            case R.id.iv_user://用户名列表
                // Request code 2; the account list answers with result code 577, which
                // onActivityResult uses to fill et_user.
                Intent intent = new Intent(getActivity(), AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);  //账号管理
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode://更换图片验证码
                refreshAuthCode();
                break;
            case R.id.iv_accType://改变账户类型
                // With one or no configured types there is nothing to switch, so the tap is
                // ignored; the same rule applies to the verification method below.
                if (accountTypes.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accountTypes);
                break;
            case R.id.bt_check://改变验证方式
                if (authCodeTypes.size() <= 1) {
                    return;
                }
                showAuthCodeTypeDialog(authCodeTypes);
                break;
            case R.id.tv_clear:
                et_user.setText("");//清空账号输入框
                break;
            default:
                break;
        }
    }

    private void showAccountTypeDialog(SparseArray<AccountTypeEntry> acctTypes) {
        // The entry whose code equals type is preselected. A choice saves account_type_gp, updates
        // type, and switches the label to the customer-number wording for code 7.
        final SparseArray<AccountTypeEntry> data = acctTypes;
        int checkItem = 0;
        String[] items = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).code == type) {
                checkItem = i;
            }
            items[i] = data.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, checkItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int pos) {
                app.spUtils.putInt("account_type_gp", data.get(pos).code);
                type = data.get(pos).code;
                if (data.get(pos).code == 7) {
                    tv_accType.setText("账户类型(客户号)");
                } else {
                    tv_accType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    private void showAuthCodeTypeDialog(SparseArray<AccountTypeEntry> authCodeTypes) {
        // The entry matching authCodeType is preselected. A choice saves auth_code_gp and updates
        // authCodeType: code 0 shows the image and draws a new captcha, while any other code hides
        // it and clears the input for a numeric password.
        final SparseArray<AccountTypeEntry> data = authCodeTypes;
        int checkItem = 0;
        String[] items = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).code == authCodeType) {
                checkItem = i;
            }
            items[i] = data.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, checkItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String text, int pos) {
                app.spUtils.putInt("auth_code_gp", data.get(pos).code);
                authCodeType = data.get(pos).code;

                if (data.get(pos).code == 0) {
                    //验证码
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);//输入类型为纯数字
                    et_authCode.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//数字密码
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
                // The button shows the chosen label, which is also what updateAuthCodeView sets on
                // the next load.
                btn_check.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * 连接交易服务器
     */
    private void connectTradeServer(List<String> tradeAddrs) {
        // Cleared so that errors from this attempt can open the error dialog again.
        addrDialogOpen = false;
        showLoading("登录中，请稍侯...");

        // initGpTradeNet builds app.mTradegpNet from the given list; a null result means there is
        // nothing to connect through, so the attempt ends here.
        app.initGpTradeNet(tradeAddrs);
        if(app.mTradegpNet == null){
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);

        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // A disconnected client runs its default connect, while a connected one goes straight to
        // connectTrade; either way the outcome comes back to processMessage.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    public void requestLogin(final String account, final String password, final int type) {
        // The device-id lookup completes through callbacks. Success sends the resolved value, and
        // failure falls back to DeviceUtils.getDeviceId, so a login request is sent on either
        // path.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String qladdr) {
                sendLoginRequest(account,password,type,qladdr);
            }

            @Override
            public void onFailure() {
                //失败用物理地址
                sendLoginRequest(account,password,type,DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * 发送登录请求
     */
    private void sendLoginRequest(String account, String password, int type, String device) {
        // Set again so the login reply reaches this fragment even if another screen has taken the
        // handler since connecting.
        app.mTradegpNet.setHandler(handler);

        LoginRequest lr = new LoginRequest();
        lr.accountType = type;//帐号类型
        lr.clientType = 0;
        lr.flag = 0;
        lr.account = account;//帐号
        lr.password = password;//交易密码
        lr.phone = app.spUtils.getString("phone");//手机号
        lr.deviceId = device;//qlid
        lr.macAddress = DeviceUtils.getDeviceInfo(getActivity());
        lr.imei = app.IMEI;//IMEI
        lr.imsi = app.IMSI;//IMSI
        lr.version = "V5.2.0.217(20191223-1)";//版本号
        // The selected branch code travels in the fundAccount field; it is whatever app.yybCode
        // holds, which may come from an earlier screen when no branch is required.
        lr.fundAccount = app.yybCode;//营业部代码
        lr.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//设备名
        // Only method 4 sends the typed code to the server. The captcha method 0 is checked
        // locally, and every other method sends an empty string.
        if (authCodeType == 4) {
            lr.authType = authCodeType;
            lr.authCode = et_authCode.getText().toString().trim();
        } else {
            lr.authType = authCodeType;
            lr.authCode = "";
        }
        lr.fileVersion = app.fileVersion;//配置文件版本号
        app.mTradegpNet.sendLoginRequest(lr);
        // The full request, password included, is kept as Gson JSON in app.gpLoginInfo after
        // sending.
        String loginInfoStr = new Gson().toJson(lr);
        app.gpLoginInfo = loginInfoStr;
    }

    /**
     * 登录成功时处理<br/>
     * 1.保存交易登录成功的账号为最近登录账号.<br/>
     * 2.保存已经登录过的账号<br/>
     * 3.退出界面
     */
    private void onLoginSuccess() {
        //登录成功保存最近登录的账号
        app.spUtils.putString("account_gp", account);

        // 保存账号(不保存密码)
        saveAccountCredentials();

        // 保存当前时间
        saveLoginTime();

        // 保存选择的营业部
        saveBranchCode();

        // Posted as sticky, so subscribers registered after this screen closes still receive the
        // IntPair(2, 3).
        EventBus.getDefault().postSticky(new IntPair(2, 3));
        //关闭页面
        getActivity().finish();
    }

    /**
     * 保存账号(不保存密码)
     */
    private void saveAccountCredentials() {
        // 删除已保存的同名账号
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            // Scans GP_Account0 through GP_Account<COUNTGP> and removes the first record whose
            // name equals the account, then appends a new record. Example: COUNTGP 2 with a match
            // at index 1 removes GP_Account1, writes GP_Account3 and stores 3, so freed indexes
            // are not reused.
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, account)) {
                AccountStore.remove(accountStore, "GP_Account" + i);
                break;
            }
        }

        // 保存股票账户配置信息
        addAccountRecord();

        //保存账户个数到本地
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    private void addAccountRecord() {
        // The counter is raised before saving, so with a starting count of 0 the first record goes
        // to GP_Account1.
        app.COUNTGP = (app.COUNTGP + 1);
        GroupInfo info = new GroupInfo();
        String name = account;
        String code = "";
        info.name = name;
        info.code = code;
        // Each shareholder name from the login reply becomes one item; the group code is left
        // empty.
        for (AccountInfo.Shareholder ss : app.gpAccountInfo.shareholders) {
            String shareName = ss.name;
            GroupItem item = new GroupItem();
            item.name = shareName;
            info.items.add(item);
        }
        AccountStore.save(info, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    /**
     * 保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the local time as "yyyy-MM-dd HH:mm:ss" under login_time_gp.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate);
        Logger.info("当前时间：" + str);
        app.spUtils.putString("login_time_gp", "" + str);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the phone verification started in getLayoutId closes the login screen. A 577
        // result from any request fills the account field from the account_gp_zjzh extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            //来源于账号列表
            et_user.setText(data.getStringExtra("account_gp_zjzh"));
        }
    }

    /**
     * 保存选择的营业部
     */
    private void saveBranchCode() {
        //保存选中的营业部索引
        if (mMobileLoginType == 1) {
            // Written only when branch selection is in use; it stores -1 if the spinner listener
            // never ran.
            app.spUtils.putInt("Busines_Code", iniIndex);
        }
    }

    /**
     * 取得保存的营业部信息
     */
    private int getSavedBranchIndex() {
        // Returns the index stored under Busines_Code, which loadBranchConfig passes to the
        // spinner's setSelection.
        String acctType = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(acctType)) {
            return app.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * 生成图片验证码并显示
     */
    private void refreshAuthCode() {
        // Draws four new random digits into the image and remembers them in cap. In debug builds
        // the captcha method prefills the answer; otherwise the input is cleared.
        cap = generator.randomDigits(4);
        iv_authCode.setBackgroundDrawable(generator.createCaptcha(cap));
        generator.createCaptcha(cap).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                et_authCode.setText(cap);
            }
        } else {
            et_authCode.setText("");
        }
    }

    /**
     * 验证
     */
    private boolean checkAuthCode() {
        // Passes at once for non-captcha methods or when the captcha switch is off. Otherwise
        // empty input fails, and a mismatch fails and draws a new code. Input is trimmed before
        // the exact compare, so "4821 " matches cap "4821".
        if (authCodeType != 0) return true;//验证类型不是0，不需要去验证
        String input = et_authCode.getText().toString().trim();
        if (openYZMFlag != 1) {
            return true;
        }
        if (input.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        }
        //校验生成的验证码是否正确
        if (!cap.equals(input)) {
            showMessage("验证码不正确!");
            refreshAuthCode();//刷新验证码
            return false;
        }
        return true;
    }

    // 请求授权的回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] paramArrayOfInt) {
        // Code 122 matches the request in onClick. A denial substitutes fixed IMEI and IMSI
        // strings and still connects, so the login never stops on this permission.
        switch (requestCode) {
            case 122:
                //判断是否获取权限
                if (paramArrayOfInt.length > 0
                        && paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    //登录请求
                    connectTradeServer(tradeAddrs);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    //登录请求
                    connectTradeServer(tradeAddrs);
                }
                break;
        }
    }

    /**
     * One parsed config record: label is the displayed text, code is the value saved and sent, and
     * alternate is the other numeric field of the record.
     */
    private class AccountTypeEntry {
        public String label = "";
        public int code;
        public int alternate;
    }

    public void loadBrokerUi() {
        // Runs only when login/qsdm is 0. A saved non-zero brokers_code restores that broker and
        // applies it; otherwise the prompt text is shown.
        int ql_qsdm = iniConfig.getInt("login", "qsdm", -1);
        if (ql_qsdm != 0) {
            return;
        }
        int isLogin = app.spUtils.getInt("brokers_code");
        if (isLogin != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            tv_qs.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens broker selection while no broker is set or the app is not logged in
        // to trading.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(mAccountClickListener);
        }
    }

    private OnClickListener mAccountClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        // Delivered on the main thread; an event without broker info is ignored, otherwise the
        // broker is applied and saved as brokers_code and brokers_name.
        PairBean brokers = wrapperBean.getInfo();
        if (brokers == null) {
            return;
        }
        applyBrokerInfo(brokers);
        app.spUtils.putInt("brokers_code", brokers.code);
        app.spUtils.putString("brokers_name", brokers.name);
    }

    /**
     * 显示所选券商并更新交易服务器地址
     */
    private void applyBrokerInfo(PairBean brokersInfo) {
        String name = brokersInfo.name;
        tv_qs.setText(name);
        app.mBrokersInfo = brokersInfo;
        int code = brokersInfo.code;
        // Looks up mipmap appicon_<code> by name; getIdentifier returns 0 when it is missing,
        // which falls back to login_icon.
        String imgNmae = "appicon_" + code;  //券商图标
        int id = getResources().getIdentifier(imgNmae,"mipmap",context.getPackageName());
        Logger.debug(TAG, "imgId:" + id);
        if (id == 0) id = R.mipmap.login_icon;
        ivQsIcon.setImageResource(id);
        HashSet<String> addrSet = new HashSet<>();

        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' separators caps how many addrN keys are tried, and the loop stops
            // at the first empty one. Entries naming the broker but not containing 期权 contribute
            // their text before the first '|'.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {//返回地址
                String addrInfo = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrInfo)) {
                    break;
                }
                if(addrInfo.contains(brokersInfo.name) && !addrInfo.contains("期权")){
                    Logger.debug(TAG, "serveraddr:" + addrInfo);
                    addrSet.add(addrInfo.split("\\|")[0]);
                }
            }
        }

        IniFile iniFile = new IniFile();
        // The bundled brokers.cfg list is merged with the same rules. The HashSet drops duplicates
        // from the two sources but does not keep their order.
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if(addr.contains(brokersInfo.name) && !addr.contains("期权")){
                Logger.debug(TAG, "localaddr:" + addr);
                addrSet.add(addr.split("\\|")[0]);
            }

        }

        List<String> resultList = new ArrayList<>();
        resultList.addAll(addrSet);

        for (String s : resultList) {
            Logger.debug(TAG, "Final addr--->" + s);
        }

        // Saves the merged list, refilters tradeAddrs by the saved selection, then reloads
        // tradeCfg after the app resets its configuration and rebuilds the account, auth and
        // branch views from it.
        app.spUtils.putList(resultList, "addr_trade_gp");
        tradeAddrs = filterAddresses(resultList, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:trade_server" + brokersInfo.code + ".ini");

        app.resetConfigurationFile();

        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    private int countOccurrences(String src, String flag) {
        // start begins at -2 so the first search starts at index 0, and each later search starts
        // one past the previous hit. Example: "a|b|c" finds 1, then 3, then -1, and returns 2.
        int count = 0;
        int start = -2;
        while (start != -1) {
            start = src.indexOf(flag, (start == -2 ? -1 : start) + 1);
            if (start != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 错误提示
     *
     * @param errorMessage
     */
    private void showErrorDialog(String errorMessage) {
        // Suppressed while the server selector is open. Any dialog still showing is replaced, OK
        // opens the server selector, and exceptions from showing are only logged.
        if (addrDialogOpen) return;
        try {
            if ((dialog != null) && (dialog.isShowing())) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", errorMessage, null, true);
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressSelector();
                    dialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Logger.info(TAG +"--->DialogShow:" + e.toString());
        }
    }

    private void showAddressSelector() {
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        String currentAddr = app.mConnectAddress.gpAddress;
        // Without saved addresses no selector appears.
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        int checkItem = 0, i = 0;
        List<String> addrFormattedList = new ArrayList<>();
        for (String a : addresses) {
            // The label is field 2 of the '|'-separated entry as QuoteUtils numbers it. The entry
            // equal to the current connection address is marked and preselected.
            String addr = QuoteUtils.getField(a, 2, '|');
            if (TextUtils.equals(a, currentAddr)) {
                addr += " (当前连接服务器)";
                checkItem = i;
            }
            addrFormattedList.add(addr);
            i++;
        }

        // Blocks further error dialogs until a server is chosen; connectTradeServer clears it
        // again when the chosen entry is tried alone.
        addrDialogOpen = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrFormattedList, checkItem, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int pos) {
                List<String> tradeAddr = new ArrayList<>();
                tradeAddr.add(addresses.get(pos));
                Logger.debug("address==选择==>" + tradeAddr.get(0));
                connectTradeServer(tradeAddr);
                addrDialogOpen = false;
            }
        });
        dialog.show();
    }

    /**
     * True only while the server selector is waiting for a choice; connectTradeServer and the
     * selector's confirm callback set it back to false.
     */
    private boolean addrDialogOpen;

    /**
     * 取第一个包含指定值的地址，没有则返回全部地址
     */
    private List<String> filterAddresses(List<String> addresses, String value) {
        // Returns a one-element list holding the first address that contains value. An empty value
        // or no match returns the given list object itself; for example, ["x1","y2"] with "y"
        // gives ["y2"], and with "z" gives the original list.
        List<String> result = new ArrayList<>();
        if(!TextUtils.isEmpty(value)){
            for (String address : addresses) {
                if(address.contains(value)){
                    result.add(address);
                    break;
                }
            }
        }
        if(result.size() == 0) return addresses;
        return result;
    }
}
