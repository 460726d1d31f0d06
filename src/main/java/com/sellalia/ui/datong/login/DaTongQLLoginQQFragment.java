/*
 * Login screen for options trading: initViews binds the widgets and click handlers, and initData
 * restores the saved account, session length and broker, then reads the trade config into the
 * account-type and second-factor option lists. Pressing login checks the inputs, the image code
 * and the phone-state permission, then connectTrade opens the trade connection. Replies arrive in
 * processMessage, which sends the login request for one reply and, after a successful login, walks
 * through the tip, risk and password-change dialogs before enterTrade saves state and finishes the
 * host activity. The fields account, password, accountType, authCodeType and authCodeValue carry
 * values between these steps. Connection failures lead to an error dialog whose OK button opens a
 * server-address picker.
 */
package com.sellalia.ui.datong.login;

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
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 期权交易登录界面
 */
public class DaTongQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "DaTongQLLoginQQFragment";
    /**
     * Shared with AccountStore to read and write the saved account-history records.
     */
    public Gson gson = new Gson();
    /**
     * The SpUtils instance handed to AccountStore for the history slots; it is set in initViews
     * and must exist before saveAccountHistory runs.
     */
    public SpUtils loginHelper;
    /**
     * 交易配置文件
     */
    private IniFile tradeCfg = null;
    /**
     * True while the server-address picker is open, so showErrorDialog stays silent instead of
     * stacking another error; connectTrade and the picker's confirm both set it back to false.
     */
    private boolean addressSelecting;
    private DialogUtils dialogUtils;
    private TextView brokerNameView;//券商名称
    private ImageView brokerIcon;//券商图标
    private EditText accountInput;//登录名称
    private EditText passwordInput;//登录密码
    private TextView accountTypeView;//账户类型
    private Button loginButton;//登录
    private LinearLayout brokerLayout;//交易登录后时间滑块
    private TextView progressTimeView;//登录后交易时间分钟
    private ImageView userIcon;//用户图标，弹出账号历史记录
    private EditText authCodeInput;//双重验证码输入
    private ImageView authCodeIcon;//双重验证码显示
    private Button checkButton;//双重验证码/口令切换
    private RelativeLayout authCodeLayout;//双重验证码模块
    private TextView clearView;//清空登录账号数据按钮
    private LoginSeekBarPopup popupWindow;
    /**
     * Addresses passed to connectTrade, produced by filterAddresses from the stored address list
     * and the preferred address; it is rebuilt whenever the broker changes.
     */
    private List<String> addressList;
    /* 验证码 */
    private int authCodeMode = -1;
    /**
     * The digits drawn in the current image code; checkAuthCode compares the typed text against
     * it.
     */
    private String authCodeText;
    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    private int accountType;//账户类型，7 代表客户号
    private String authCodeValue;//口令或验证码的值
    /**
     * Second-factor type: 0 means the on-screen image code, and only 4 sends the typed code with
     * the login request. It stays 0 if the config lists no options, and case 102 can force it to
     * 1.
     */
    private int authCodeType;
    /**
     * Keyed by position 0..n-1, so get(i) works like a list index in the pickers and in the config
     * parsing.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<>();
    private SparseArray<AccountOption> authCodeTypes = new SparseArray<>();
    /**
     * Captured when the login button is pressed; it is reused for a retried login and saved to
     * history after success.
     */
    private String account;
    private String password;


    /**
     * Besides returning the layout, this starts AuthCodeActivity with request code 1 when the SMS
     * switch is on and no phone number is saved; onActivityResult finishes the host if that
     * activity returns result 0.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq;
    }


    /**
     * Shows the clear button only while the account field holds text and hides it when the field
     * is emptied.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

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
     * 选择券商
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is registered on the broker row by initBroker only when no broker is
            // set or isGpLogin is false, so the broker list is otherwise unreachable from this
            // screen.
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Handles the messages posted by mTradeqqNet to this fragment's handler; each send path calls
     * setHandler first so its replies reach this method. Code 100 carries further outcomes in arg1
     * and arg2, including the arg2 18 reply with a RecordTable2 that opens the assessment dialog.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The inputs are read again here because this reply can arrive after a connect
                // started from the button or from the address picker; the code typed now is kept
                // in authCodeValue for saving after success.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    account = accountInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    authCodeValue = authCodeInput.getText().toString().trim();
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Login accepted: the auth type, account type, password and code are copied
                    // into app.qqAccountInfo.basicInfo so that later risk and password requests
                    // can read them from there.
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    // 保存账户类型
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    // 保存密码
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    // 保存口令
                    app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                    // Stores an empty value under a key made from "ACCOUNT" plus the account name.
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // 验证风险
                    if (app.qqSdxEnable) {// 开通新风险提示
                        String content = app.qqAccountInfo.basicInfo.tip;
                        if (!TextUtils.isEmpty(content)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", content);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));

                            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    dialog.dismiss();
                                    showRiskDialog();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskDialog();
                        }
                    } else {
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {
                    // This reply follows the password change sent from modfiyPwd; the new code
                    // saved there becomes the stored one, then the same finish steps as enterTrade
                    // run without checking needModifyPwd again.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // 保存新口令
                    app.qqAccountInfo.basicInfo.authCode = authCodeValue;
                    app.isTradeLogin = true;
                    saveLoginState();
                    recordLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18 && msg.arg1 == 0 && msg.obj instanceof RecordTable2) {
                    // 需要动态测评
                    showAssessmentDialog(app.qqAccountInfo.basicInfo.assessmentText);
                }
                break;
            case 106:
                // Any failure here clears the logged-in flag. arg1 1 opens the error dialog that
                // leads to the server picker, any other arg1 only toasts a String message, and the
                // image code is renewed in both cases so it must be typed again.
                app.isTradeLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    // 账户已做过机器绑定时，改用新的验证方式重新登录
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && message.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        // With broker code 34 in the ini file and a "machine bound" message, the
                        // login is retried at once with auth type 1; loading stays visible and the
                        // method returns before the code is refreshed.
                        authCodeType = 1;
                        login(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (message.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }

                    // The server message is skipped while a connection-error dialog is already up,
                    // so two dialogs don't pile on each other.
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 204:
                //网络连接异常
                dismissLoading();
                // Distinguishes no network at all (short toast) from a reachable network whose
                // server failed (error dialog with server picker).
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
     * 显示是否需要风险提示
     */
    private void showRiskDialog() {
        // An empty riskInfo goes straight to enterTrade. Otherwise the buttons come from
        // confirmText and are handled by their value, and the riskFlag of "1" decides whether a
        // confirmation is sent to the server.
        String content = app.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(content)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", content);
            bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.confirmText);
            SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskTitle = app.qqAccountInfo.basicInfo.riskTitle;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    refreshAuthCode();
                    dialog.dismiss();
                    String riskFlag = app.qqAccountInfo.basicInfo.riskFlag;
                    // Value 0 only sends the confirmation (when the flag is "1") and stays on this
                    // screen; 1 or 2 also enter trading; 3 or 4 open riskUrl; 99 shows the risk
                    // table; 8 sends request 18.
                    if ("0".equals(buttonItem.value)) {
                        if ("1".equals(riskFlag)) {
                            sendRiskConfirm(buttonItem.value);
                        }
                    } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                        if ("1".equals(riskFlag)) {
                            sendRiskConfirm(buttonItem.value);
                            enterTrade();
                        } else {
                            enterTrade();
                        }
                    } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                        String url = app.qqAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(url)) {
                            // The "http" prefix test alone already matches https links; these open
                            // in a browser intent, while any other non-empty value opens
                            // RiskCheckActivity with from_where 1.
                            if (url.toLowerCase().startsWith("http")
                                    || url.toLowerCase().startsWith("https")) {// URL形式
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.parse(url);
                                intent.setData(uri);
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
                    } else if ("99".equals(buttonItem.value)) { // 风险等级对照表
                        // The table dialog's confirm button reopens this risk dialog, so the user
                        // still has to pick a risk option afterwards.
                        showRiskInfoDialog();
                    } else if ("8".equals(buttonItem.value)) {
                        // The risk dialog is already dismissed, and this branch neither enters
                        // trading nor changes the screen; it only sends the account id and trade
                        // password.
                        TradeRecordBase record = new TradeRecordBase();
                        record.fundAccount = app.qqAccountInfo.basicInfo.accountId;
                        record.password = app.qqAccountInfo.basicInfo.tradePassword;
                        app.mTradeqqNet.sendRequest18(record);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    /**
     * 展示风险等级对照表
     */
    private void showRiskInfoDialog() {
        // The button spec uses the "value,label|" form seen in the other dialogs; its single
        // button goes back to showRiskDialog and then dismisses this dialog.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        bundle.putString("dialog_button", "5,确认|");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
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
     * 显示动态测评提示
     */
    private void showAssessmentDialog(String info) {
        // Button 0 sends request 182 with the account id and trade password and enters trading;
        // button 1 only closes the dialog and leaves the user on the login screen.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", info);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                try {
                    if ("0".equals(buttonItem.value)) {
                        TradeRecordBase record = new TradeRecordBase();
                        record.fundAccount = app.qqAccountInfo.basicInfo.accountId;
                        record.password = app.qqAccountInfo.basicInfo.tradePassword;
                        app.mTradeqqNet.sendRequest182(record);
                        enterTrade();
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
     * 进入交易
     */
    private void enterTrade() {
        // needModifyPwd "1" diverts to the change dialog and trading is entered only after the
        // arg1 25 reply; otherwise the logged-in flag is set, state and login time are saved, and
        // the host activity is finished.
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {// 需要修改口令
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            saveLoginState();
            recordLoginTime();
            getActivity().finish();
        }
    }

    /**
     * 显示修改口令对话框
     */
    @SuppressLint("InflateParams")
    private void showModifyPwdDialog() {
        // The inflated layout holds the old, new and confirm fields; the dialog's choice callback
        // passes this view to modfiyPwd, which reads them.
        final View v = LayoutInflater.from(context).inflate(
                R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(v, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                modfiyPwd(v);
            }
        });
        dialog.show();
    }

    /**
     * Checks run in order old, new, confirm, then equality, and the first failure toasts and
     * stops. authCodeValue is set before the send so the arg1 25 reply can store the new code;
     * kind 4 is passed through to the request.
     */
    public void modfiyPwd(View v) {
        EditText pwdText = (EditText) v.findViewById(R.id.et_pwd);
        EditText newPwdText = (EditText) v.findViewById(R.id.et_newPwd);
        EditText confirmPwdText = (EditText) v.findViewById(R.id.et_confirmPwd);
        String pwd = pwdText.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdText.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdText.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        //保存新口令
        authCodeValue = newPwd;
        sendModifyPassword(pwd, newPwd, 4);
    }


    /**
     * 发送风险确认
     *
     * @param type 所选按钮的值
     */
    private void sendRiskConfirm(String type) {
        // AccountRequest fields are reused: code carries the account id, name the trade password
        // and market the chosen button value.
        app.mTradeqqNet.setHandler(handler);
        AccountRequest ps = new AccountRequest();
        ps.code = app.qqAccountInfo.basicInfo.accountId;
        ps.name = app.qqAccountInfo.basicInfo.tradePassword;
        ps.market = type;
        app.mTradeqqNet.sendConfirmation(ps);
    }

    /**
     * 发送修改密码请求
     */
    private void sendModifyPassword(String userPwd, String newPwd, int kind) {
        // ParamItem carries the account and current trade password, with name holding the old code
        // and value the new one.
        app.mTradeqqNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        paramItem.password = app.qqAccountInfo.basicInfo.tradePassword;
        paramItem.name = userPwd;
        paramItem.value = newPwd;
        paramItem.kind = kind;
        app.mTradeqqNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        // The title bar is hidden, and authCodeMode is read from the ini file before initData uses
        // it to decide whether the image-code block appears. COUNTQQ is loaded here because the
        // history slots depend on it, and listeners are bound last, once every view is found.
        View include_title = rootView.findViewById(R.id.rl_title);
        include_title.setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);//显示券商名称
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);//券商图标
        accountInput = (EditText) rootView.findViewById(R.id.et_user);//登录账号
        passwordInput = (EditText) rootView.findViewById(R.id.et_pwd);//登录密码
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);//账号类型
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);//交易登录
        brokerLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);//交易登录后时间滑块
        progressTimeView = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);//交易登录后时间分钟
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);//用户图标，弹出账号历史记录
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);//双重验证码
        authCodeIcon = (ImageView) rootView.findViewById(R.id.iv_authCode);//双重验证码
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);//双重验证码模块
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        loginHelper = SpUtils.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");// 获取账号个数
        checkButton = (Button) rootView.findViewById(R.id.bt_check);// 双重验证码切换

        accountInput.addTextChangedListener(accountWatcher);// 用户名编辑监听

        initListeners();
    }

    @Override
    public void initData() {
        // 初始化券商
        initBroker();
        // 读取交易配置文件
        loadTradeConfig();
        String account = app.spUtils.getString("account_qq");
        // The cursor is put at the end of the restored account so typing continues after it.
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            accountInput.setSelection(accountInput.getText().toString().trim()
                    .length());
        }
        //交易登录时长，分钟
        String ProgressTimeQQ = app.spUtils.getString("ProgressTimeQQ_progress");
        // A saved session length overrides app.ProgressTimeQQ; without one, the label shows the
        // app's current value.
        if (!TextUtils.isEmpty(ProgressTimeQQ)) {
            progressTimeView.setText(ProgressTimeQQ + "分钟");
            app.ProgressTimeQQ = ProgressTimeQQ;
        } else {
            progressTimeView.setText(app.ProgressTimeQQ + "分钟");
        }

        // 1:启用图片验证码
        if (authCodeMode == 1) {
            // Mode 1 shows the image-code block and draws its first code; any other mode hides the
            // block, but checkAuthCode then lets type 0 pass unchecked.
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        addressList = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * One config entry: the label shown in pickers, the numeric code that is persisted and sent,
     * and a flag parsed but not read in this class.
     */
    private class AccountOption {
        public String label = "";
        public int code;
        public int flag;
    }


    /**
     * Uses the stored type, or the first option's code when none is stored. With several options
     * the switch button shows the matching label and stays visible, so type 0 shows the image and
     * other types take a hidden numeric code. With a single option, type 0 hides the switch
     * button. An empty list changes nothing.
     */
    private void refreshAuthCodeView() {
        if (authCodeTypes.size() > 0) {
            int type = app.spUtils.getInt("auth_code_qq", -1);
            if (type == -1) {
                type = authCodeTypes.get(0).code;
            }

            if (authCodeTypes.size() != 1) {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == type) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (type == 0) {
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
            } else {
                if (authCodeTypes.get(0).code == 0) {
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
                    checkButton.setText(authCodeTypes.get(0).label);
                }
            }
            authCodeType = type;
        }
    }

    protected void initListeners() {
        // Binds every tappable control to onClick, which dispatches on view id.
        loginButton.setOnClickListener(this);
        brokerLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    /**
     * 记录登陆时间
     */
    private void recordLoginTime() {
        // Stores the local time as "yyyy-MM-dd HH:mm:ss" under login_time_qq after each successful
        // login.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String time = simpleDateFormat.format(date);
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_qq", time + "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run as network, account, password, then image code; the first failure stops the
        // login. Only then is the phone-state permission checked, because connectTrade needs IMEI
        // and IMSI filled in.
        if (id == R.id.btn_login_trade) {// 登陆交易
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
            final String permission = "android.permission.READ_PHONE_STATE";
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                //需要获取设备信息权限
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                //申请权限成功后的回调方法为onRequestPermissionsResult
                requestPermissions(new String[]{permission}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                //已经授权
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {// 弹出交易登录时长滑动条
            // A new popup is built on every tap, so the isShowing branch always shows it; the
            // chosen minutes go to the label, the preferences and app.ProgressTimeQQ.
            popupWindow = new LoginSeekBarPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(brokerLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String minute) {
                        progressTimeView.setText(minute + "分钟");
                        //存储登录交易时间
                        app.spUtils.putString("ProgressTimeQQ_progress", minute);
                        app.ProgressTimeQQ = minute;
                    }
                });
            }
        } else if (id == R.id.iv_user) {// 选择记住过的账号
            // Request code 0; the account picked there comes back with result 577 in
            // onActivityResult.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {// 验证码刷新
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {// 账户类型
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // With one type or none there is nothing to switch, so the picker is not shown.
            if (accountTypes.size() <= 1) {
                return;
            }
            showAccountTypePicker(accountTypes);
        } else if (id == R.id.bt_check) {// 切换双重验证方式
            if (authCodeTypes.size() <= 1) {
                return;
            }
            showAuthCodePicker(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    /**
     * 加载交易配置文件
     */
    private void loadTradeConfig() {
        // Entries in both config keys are split on '|' and read by comma-separated field. Account
        // types take label, code and flag from fields 1, 2 and 3; security methods take the code
        // from field 3 and the flag from field 2. A stored type of -1 falls back to the first
        // entry's code.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeString = tradeCfg.getString("login", "账号类型", "");
        String authCodeString = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accountTypeString);
        Logger.debug(TAG, "安全方式:" + authCodeString);
        String et[] = accountTypeString.split("\\|");
        accountTypes.clear();
        if (et.length > 0) {
            for (int i = 0; i < et.length; ++i) {
                AccountOption item = new AccountOption();
                item.label = QuoteUtils.getField(et[i], 1, ',');
                item.code = QuoteUtils.getIntField(et[i], 2, ',');
                item.flag = QuoteUtils.getIntField(et[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        int type = app.spUtils.getInt("account_type_qq", -1);
        if (type == -1) {
            type = accountTypes.get(0).code;
        }

        // Code 7 shows the customer-number label; every other code shows the fund-account label.
        if (type == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }

        accountType = type;

        String au[] = authCodeString.split("\\|");
        authCodeTypes.clear();
        if (et.length > 0) {
            for (int i = 0; i < au.length; ++i) {
                AccountOption item = new AccountOption();
                item.label = QuoteUtils.getField(au[i], 1, ',');
                item.code = QuoteUtils.getIntField(au[i], 3, ',');
                item.flag = QuoteUtils.getIntField(au[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }

        // Applies the freshly parsed security methods to the second-factor widgets and sets
        // authCodeType.
        refreshAuthCodeView();
    }

    /**
     * @param options 账号类型列表
     */
    private void showAccountTypePicker(final SparseArray<AccountOption> options) {
        // The preselected index is the last option whose code matches accountType, or 0 if none
        // does; a choice is persisted under account_type_qq and updates the label the same way
        // loadTradeConfig does.
        int currentIndex = 0;
        final String[] items = new String[options.size()];
        AccountOption item;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).code == accountType) {
                currentIndex = i;
            }
            item = options.get(i);
            items[i] = item.label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, currentIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                app.spUtils.putInt("account_type_qq", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * @param options 安全方式列表
     */
    private void showAuthCodePicker(final SparseArray<AccountOption> options) {
        // Choosing code 0 shows the image and draws a new code; any other code hides the image and
        // switches the field to a hidden numeric entry. Either choice is persisted under
        // auth_code_qq, and the button takes the chosen label.
        int currentIndex = 0;
        final String[] items = new String[options.size()];
        AccountOption item;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).code == authCodeType) {
                currentIndex = i;
            }
            item = options.get(i);
            items[i] = item.label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(items, currentIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                app.spUtils.putInt("auth_code_qq", options.get(position).code);
                authCodeType = options.get(position).code;
                if (options.get(position).code == 0) {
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
                checkButton.setText(choiceText);
            }
        });
        dialog.show();
    }

    /**
     * 连接地址列表里的地址
     */
    private void connectTrade(List<String> addrList) {
        // The picker flag is cleared so later errors can show again. The trade connection is built
        // from the given list; when already connected it goes straight to loginTrade, otherwise
        // connect is started and the result comes back through processMessage.
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);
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

    /**
     * 登录操作
     *
     * @param account  登录名
     * @param password 密码
     */
    public void login(final String account, final String password, final int accountType) {
        // The device id is resolved asynchronously; on failure DeviceUtils.getDeviceId() is used
        // instead, so the request is sent in both cases.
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
     * 发送登录请求，发送到后台返回结果去跳转对应得逻辑页面
     *
     * @param name     资金账号
     * @param password 密码
     * @param kind     登录账户类型
     */
    private void sendLoginRequest(String name, String password, int kind, String deviceId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        // Replies to the login request are routed to this fragment's handler.
        app.mTradeqqNet.setHandler(handler);

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = kind;//账户类型
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = name;//资金账号
        loginRequest.password = password;//密码
        loginRequest.phone = app.spUtils.getString("phone");//手机号
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getMacAddress(context);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";//客户端版本
        loginRequest.fundAccount = app.yybCode;//营业部代码
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;//手机型号
        // Only type 4 sends the typed code; every other type sends its type with an empty code.
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = authCodeInput.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;

        app.mTradeqqNet.sendAccountRequest(loginRequest);
        //保存最近一次的登录请求信息
        app.qqLoginInfo = new Gson().toJson(loginRequest);
    }


    /**
     * 登录成功保存信息
     */
    private void saveLoginState() {
        // Saves the last account, updates history, starts the heartbeat off the main thread, and
        // posts a sticky IntPair(1, 3) so subscribers that register later still receive it.
        app.spUtils.putString("account_qq", account);

        saveAccountHistory();

        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Log.d(TAG, "run: 开始发送心跳");
            }
        }).start();

        EventBus.getDefault().postSticky(new IntPair(1, 3));

    }

    /**
     * 保存历史 登录记录
     */
    private void saveAccountHistory() {
        // 删除同名的旧账户记录，再保存新账户
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            // Scans slots 0..COUNTQQ and removes only the first record with the same name; slots
            // are not compacted. Example: COUNTQQ 2 and the account in slot 1, so slot 1 is
            // removed, the new record goes to slot 3, and 3 is saved as the count.
            if (AccountStore.load(gson, loginHelper, "QQ_Account" + i) != null
                    && TextUtils.equals(AccountStore.load(gson, loginHelper, "QQ_Account" + i).name, account)) {
                AccountStore.remove(loginHelper, "QQ_Account" + i);
                break;
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 新增一个账号记录
     */
    private void addAccountRecord() {
        // The count is raised first, so the new record takes the next free slot number; it holds
        // the account name with one child per shareholder name.
        app.COUNTQQ++;
        GroupInfo itemGroup = new GroupInfo();
        itemGroup.name = account;
        itemGroup.code = "";

        for (AccountInfo.Shareholder holder : app.qqAccountInfo.shareholders) {
            String string = holder.name;
            GroupItem itemChild = new GroupItem();
            itemChild.name = string;
            itemGroup.items.add(itemChild);
        }

        AccountStore.save(itemGroup, gson, loginHelper, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * 获取账号回调（返回值）：账号历史记录
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 with result 0 (the SMS check returned cancelled) closes the host activity;
        // result 577 fills in the account picked from history and moves the cursor to the end.
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (requestCode == 1 && resultCode == 0) {
            activity.finish();
        } else if (resultCode == 577) {
            accountInput.setText(data.getStringExtra("account_qq_zjzh"));

            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

    }

    /**
     * 刷新验证码
     */
    private void refreshAuthCode() {
        // Draws four random digits as the icon background. Debug builds prefill the field when
        // type 0 is active; release builds clear it so the user must type the digits.
        authCodeText = codeGenerator.randomDigits(4);
        authCodeIcon.setBackgroundDrawable(codeGenerator.createCaptcha(authCodeText));
        Bitmap bitmap = codeGenerator.createCaptcha(authCodeText).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                authCodeInput.setText(authCodeText);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Only type 0 under mode 1 is checked. Example: shown "1234", typed "1243" gives "验证码不正确" and
     * a new code; an empty field gives "请输入验证码".
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String strAuthCode;
        strAuthCode = authCodeInput.getText().toString().trim();
        if (authCodeMode == 1) {
            if (strAuthCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCodeText.equals(strAuthCode)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    //申请ReadPhone权限后的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both outcomes connect; when access is denied, fixed marker strings take the place of
        // IMEI and IMSI so the login request still carries values.
        switch (requestCode) {
            case 122:
                //读取手机权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
                break;
            default:
                break;
        }
    }

    public void initBroker() {
        // Runs only when the ini broker code is exactly 0; a missing key reads as -1 and skips the
        // setup.
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm != 0) {
            return;
        }

        // A saved broker code other than 0 restores the broker and its addresses; otherwise the
        // name shows a prompt to choose one.
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            showBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    /**
     * 切换券商
     *
     * @param info 查找到的券商信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean info) {
        // Runs on the main thread; null info is ignored. showBroker rebuilds the stored address
        // list, so filterAddresses is called after it, and the broker is then saved for the next
        // start.
        PairBean brokersInfo = info.getInfo();
        if (brokersInfo == null) {
            return;
        }

        showBroker(brokersInfo);
        addressList = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));

        app.spUtils.putInt("brokers_code", brokersInfo.code);
        app.spUtils.putString("brokers_name", brokersInfo.name);
    }

    /**
     * 展示券商信息
     *
     * @param brokersInfo 券商信息
     */
    private void showBroker(PairBean brokersInfo) {
        // The icon is looked up as mipmap "appicon_" plus the broker code, with login_icon when no
        // such resource exists.
        brokerNameView.setText(brokersInfo.name);
        app.mBrokersInfo = brokersInfo;
        //更新 图标
        String iconName = "appicon_" + brokersInfo.code;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        // Candidates come first from the server list in preferences, then from the bundled
        // brokers.cfg. Keys addr1..addrN are read, where N counts '|' in the text, and reading
        // stops at the first empty value. Entries naming this broker and lacking "股票" are kept,
        // cut at their first '|'; the HashSet drops duplicates and does not keep their order.
        int j = 0;
        HashSet<String> addrListTemp = new HashSet<String>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            j = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= j; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=',
                        ',');
                // 排除股票地址
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                } else if (serveraddr.contains(brokersInfo.name)
                        && !serveraddr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serveraddr);
                    addrListTemp.add(serveraddr.split("\\|")[0]);
                }
            }
        }

        IniFile tempIni = new IniFile();
        String data = tempIni.readText(context, "brokers.cfg");
        tempIni.parse(data);
        String addrList = tempIni.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        j = countSubstring(addrList, "|");
        for (int i = 1; i <= j; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=',
                    ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            } else if (addr.contains(brokersInfo.name)
                    && !addr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addr);
                addrListTemp.add(addr.split("\\|")[0]);
            }
        }

        List<String> addresses = new ArrayList<>();
        addresses.addAll(addrListTemp);
        for (String addr : addresses) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }

        // The stored list is replaced, then the config is reset and reparsed so the option lists
        // match the new broker.
        app.spUtils.putList(addresses, "addr_trade_qq");

        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    // 统计子串在字符串中出现的次数
    private int countSubstring(String s, String str) {
        // The -2 start makes the first search begin at index 0. Example: "a|b|c" finds '|' at 1,
        // then at 3, then -1, so it returns 2.
        int counter = 0;
        for (int start = -2; start != -1; ) {
            if (start == -2) {
                start = -1;
            }
            start = s.indexOf(str, start + 1);
            if (start != -1) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * 显示连接失败提示，确定后选择交易服务器
     */
    private void showErrorDialog(final String msg) {
        // Skipped while the picker is open. Any dialog already showing is closed and replaced; OK
        // opens the server picker, and a failure to show is only logged.
        if (addressSelecting) {
            return;
        }
        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", msg, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressPicker();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();// 显示对话框
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * 选择要连接的交易服务器地址
     */
    private void showAddressPicker() {
        // Shows field 2 of each stored entry; the entry equal to the current connection address is
        // marked and preselected. With no entries, nothing is shown.
        final List<String> fulladds = app.spUtils.getList("addr_trade_qq");
        String connectedAddress = app.mConnectAddress.qqAddress;
        if (fulladds == null || fulladds.size() < 1) {
            return;
        }
        List<String> addrNames = new ArrayList<>();
        int selectedItem = 0;
        int i = 0;
        for (String add : fulladds) {
            String addr = QuoteUtils.getField(add, 2, '|');
            if (TextUtils.equals(add, connectedAddress)) {
                addr += " (当前连接服务器)";
                selectedItem = i;
            }
            addrNames.add(addr);
            ++i;
        }
        addressSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrNames, selectedItem, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String label, int position) {
                // Only the chosen address is passed to connectTrade, so this attempt doesn't fall
                // back to the others.
                List<String> addrList = new ArrayList<>();
                addrList.add(fulladds.get(position));
                Logger.debug("address==选择==>" + addrList.get(0));
                connectTrade(addrList);
                addressSelecting = false;
            }
        });
        dialog.show();
    }

    /**
     * 只保留第一个包含首选地址的地址，没有时使用全部地址
     *
     * @param addressList 地址列表
     * @param preferred   首选地址
     */
    private List<String> filterAddresses(List<String> addressList, String preferred) {
        // Example: list [A, B, C] with a preferred value contained in B and C gives [B]. An empty
        // preferred value, or no match, returns the input list object itself, not a copy.
        List<String> results = new ArrayList<>();
        if (!TextUtils.isEmpty(preferred)) {
            for (String address : addressList) {
                if (address.contains(preferred)) {
                    results.add(address);
                    break;
                }
            }
        }

        if (results.size() == 0) {
            return addressList;
        }

        return results;
    }
}
