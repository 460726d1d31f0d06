/*
 * Drives a trading login screen from start to finish. It loads account types and verification
 * modes from a trade config and builds the server address list for the chosen broker. After a
 * local captcha check it connects app.mTradeqqNet and sends the login request, then steps through
 * notice, risk, assessment and password-change dialogs before saving the account and closing the
 * activity. Requests go out through app.mTradeqqNet, whose handler connectTrade and the send
 * methods point at this fragment, and replies return to processMessage by message code. The fields
 * account, password, authCode, accountType and authCodeType are filled by clicks, choice dialogs
 * and loadTradeConfig, and the success path reads them later.
 */
package com.sellalia.ui.guojin.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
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
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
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
import com.sellalia.login.IntPair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick handles every tap that initListeners and initBroker register on this fragment; the
 * broker row uses accountClickListener instead.
 */
public class GuoJinQLLoginQQFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "GuoJinQLLoginQQFragment";
    private EditText accountEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private LinearLayout minuteLayout;
    private TextView minuteText;
    private LoginSeekBarPopup popupWindow;
    /**
     * Loaded lazily by loadTradeConfig and replaced by updateBroker after the broker's
     * configuration is reset.
     */
    private IniFile tradeCfg = null;

    private RelativeLayout authCodeLayout;
    private ImageView authCodeImage;
    /**
     * True while the server chooser from reconnectTrade is open. showErrorDialog returns early
     * while it is set, and connectTrade clears it again.
     */
    private boolean dialogShowing;
    private DialogUtils dialogUtils;

    private CaptchaGenerator codeGenerator = new CaptchaGenerator();
    /**
     * The four digits drawn on the current captcha image; checkAuthCode compares the typed text
     * against this value.
     */
    private String authCodeValue;
    /**
     * Stays -1 until initViews reads LoginAuthCode/authcode. A value of 1 shows the captcha row
     * and turns on the captcha comparison in checkAuthCode.
     */
    private int authCodeMode = -1;

    /**
     * Holds the configured code of the chosen account type, not its row index; it is sent in
     * LoginRequest and copied into basicInfo on success.
     */
    private int accountType;
    /**
     * Holds the code of the chosen verification mode. Code 0 is the image captcha, checked on the
     * device; code 4 sends the typed code to the server; any other code sends an empty authCode.
     */
    private int authCodeType;

    /**
     * Snapshot of the inputs taken on the login click and again on message 100/146. The success
     * handlers and saveAccountRecord read them later.
     */
    private String account;
    private String password;
    private String authCode;

    /**
     * The addresses handed to connectTrade. filterAddrs narrows it to the last successful address
     * when that address is still in the list.
     */
    private List<String> addrList;
    public Gson gson = new Gson();
    public SpUtils fileManager;

    private TextView brokerNameText, accountTypeText;
    private ImageView brokerIcon, userIcon;
    private EditText authCodeEdit;
    private TextView clearButton;
    private Button checkButton;

    /**
     * Keys run 0..n-1 in config order, so the get(i) loops elsewhere use them like list indexes
     * and get(0) is the first configured entry.
     */
    private SparseArray<AccountTypeItem> accountTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authCodeTypes = new SparseArray<>();

    /**
     * One parsed config entry. For account types, code and mode come from fields 2 and 3; for
     * verification modes the two fields are read the other way round.
     */
    private class AccountTypeItem {
        public int code;
        public String label = "";
        public int mode;
    }

    /**
     * Besides returning the layout, reads the SMS switch from the main ini file. When the switch
     * is 1 and no phone is stored, it starts AuthCodeActivity with request code 1 and page marker
     * 9; onActivityResult closes the host activity if that screen ends with result code 0.
     */
    @Override
    public int getLayoutId() {
        //SMS短信认证
        int authMode = app.getMIniFile().getInt("SmsSwitch", "switch", 0);
        String mobile = app.spUtils.getString("phone");

        if (authMode == 1 && TextUtils.isEmpty(mobile)) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_qq;
    }

    /**
     * Handles the messages posted to this fragment's handler. Code 100 carries progress in
     * arg1/arg2, 204 and 106 report failures, and 102 carries an error text. Codes 204 and 106,
     * and 102 unless it returns early, end by drawing a new captcha.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // arg2 146 with arg1 0 triggers the actual login request. The inputs are read
                // again here so the request, and the authCode that the success path stores, match
                // what is on screen at this moment.
                if (msg.arg2 == 146 && msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    password = passwordEdit.getText().toString().trim();
                    authCode = authCodeEdit.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    //风险接口调用
                    if (app.qqSdxEnable) {
                        final String notice = app.qqAccountInfo.basicInfo.notice;
                        if (!TextUtils.isEmpty(notice)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", notice);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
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
                } else if (msg.arg1 == 25) {//"认证口令修改成功，请下次使用修改后的新认证口令登录交易"
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authCode;
                    app.isTradeLogin = true;
                    onLoginSuccessSave();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg2 == 18) {
                    if (msg.arg1 == 0 && msg.obj instanceof RecordTable2) {
                        showAssessmentDialog(app.qqAccountInfo.basicInfo.dynamicComment);
                    }
                }
                break;
            case 204:
                //连接服务器失败
                dismissLoading();
                // The network state picks the feedback. With a network, the user gets the retry
                // dialog that leads to reconnectTrade; without one, only a short toast is shown.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshAuthCode();
                break;
            case 106:
                // isTradeLogin is cleared before anything else. arg1 1 opens the server failure
                // dialog; any other value toasts the payload, but only when it is a String.
                app.isTradeLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshAuthCode();
                break;
            case 102: //登录请求错误响应
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // When qsdm is 34 and the text reports a machine binding, the login is sent
                    // again with authCodeType forced to 1. It returns before dismissing the
                    // loading dialog or refreshing the captcha, so the retry keeps the spinner up.
                    int authMode = app.getMIniFile().getInt("login", "qsdm", 0);
                    if (authMode == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                        Logger.error("您的账户已做过机器绑定");
                        authCodeType = 1;
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text opens the retry dialog and returns without a
                    // captcha refresh. Other texts are shown only when no error dialog is visible,
                    // so two dialogs never stack.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessage((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Shows riskInfo with the buttons described by riskButtons and acts on the value of the
     * pressed button; when riskInfo is empty it goes straight to enterTrade. When riskType is "1",
     * the choice is sent through sendRiskResult before moving on.
     */
    private void showRiskDialog() {
        String thisRiskTip = app.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(thisRiskTip)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", thisRiskTip);
            bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskCode = app.qqAccountInfo.basicInfo.riskCode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    // Every button first draws a fresh captcha and closes the dialog, so a user
                    // who stays on the login screen faces a new code.
                    refreshAuthCode();
                    dialog.dismiss();
                    String value = app.qqAccountInfo.basicInfo.riskType;
                    // Button 0 never enters trade; it only reports the choice when riskType is "1"
                    // and leaves the user on the login screen. Buttons 1 and 2 report under the
                    // same rule and then call enterTrade.
                    if ("0".equals(item.value)) {
                        if ("1".equals(value)) {
                            sendRiskResult(item.value);
                        }
                    } else if ("1".equals(item.value) || "2".equals(item.value)) {
                        if ("1".equals(value)) {
                            sendRiskResult(item.value);
                            enterTrade();
                        } else {
                            enterTrade();
                        }
                    } else if ("3".equals(item.value) || "4".equals(item.value)) {
                        String myrisk = app.qqAccountInfo.basicInfo.riskUrl;
                        if (!TextUtils.isEmpty(myrisk)) {
                            if (myrisk.toLowerCase().startsWith("http") || myrisk.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(myrisk));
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
                    } else if ("99".equals(item.value)) {
                        showRiskTable();
                    } else if ("8".equals(item.value)) {
                        TradeRecordBase sendMsg = new TradeRecordBase();
                        sendMsg.fundAccount = app.qqAccountInfo.basicInfo.accountId;
                        sendMsg.password = app.qqAccountInfo.basicInfo.tradePassword;
                        app.mTradeqqNet.sendRequest18(sendMsg);
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }
    }

    /**
     * Shows a table loaded from feng_xian_url with a single button. Any click calls showRiskDialog
     * before dismissing, so the user returns to the pending risk choice.
     */
    private void showRiskTable() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", getString(R.string.feng_xian_url));
        // Uses the same value,label pairs joined by | as showAssessmentDialog. Its only button has
        // value 5, which the listener never checks.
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
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Offers value 0 (confirm) and 1 (cancel) on the assessment text. Only 0 sends request 182
     * with the account id and trade password and then calls enterTrade; 1 just closes the dialog
     * and leaves the user on the login screen.
     */
    private void showAssessmentDialog(String data) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "动态测评");
        bundle.putString("dialog_content", data);
        bundle.putString("dialog_button", "0,确认|1,取消");
        final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
        dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                try {
                    if ("0".equals(item.value)) {
                        TradeRecordBase sendMsg = new TradeRecordBase();
                        sendMsg.fundAccount = app.qqAccountInfo.basicInfo.accountId;
                        sendMsg.password = app.qqAccountInfo.basicInfo.tradePassword;
                        app.mTradeqqNet.sendRequest182(sendMsg);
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
     * Last step of a login. When needModifyPwd is "1", it opens the change-password dialog
     * instead, and the arg1 25 reply finishes with the same save steps. Otherwise it marks the
     * session logged in, saves history and starts the heartbeat, stores the time and closes the
     * host activity.
     */
    private void enterTrade() {
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            onLoginSuccessSave();
            saveLoginTime();
            getActivity().finish();
        }
    }

    private void showModifyPwdDialog() {
        // The form is inflated on its own, and the choice callback hands this same view to
        // modfiyPwd, so the field lookups there search the dialog and not rootView.
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks the old, new and confirm fields in that order and stops at the first problem with a
     * toast. Only when new and confirm match is authCode set to the new value and a kind-4 change
     * sent. Setting authCode before the request lets the arg1 25 reply store it.
     */
    public void modfiyPwd(View view) {
        EditText oldPwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText enterPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String oldPwd = oldPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String enterPwd = enterPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(enterPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, enterPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCode = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * 发送风险确认信息
     */
    private void sendRiskResult(String riskValue) {
        // Replies reach processMessage only because the handler is set before the request goes
        // out.
        app.mTradeqqNet.setHandler(handler);

        // Packs the account id, the trade password and the pressed button value into the code,
        // name and market fields of a general AccountRequest.
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.qqAccountInfo.basicInfo.accountId;
        accountRequest.name = app.qqAccountInfo.basicInfo.tradePassword;
        accountRequest.market = riskValue;
        app.mTradeqqNet.sendConfirmation(accountRequest);
    }

    /**
     * Current credentials go in fundAccount/password, the old and new values in name/value, and
     * the change kind in kind; modfiyPwd passes kind 4.
     */
    private void sendModifyPwd(String pwd, String newPwd, int modifyPwdType) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem info = new ParamItem();
        info.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        info.password = app.qqAccountInfo.basicInfo.tradePassword;
        info.name = pwd;
        info.value = newPwd;
        info.kind = modifyPwdType;
        app.mTradeqqNet.changePassword(info);
    }

    /**
     * Binds every view the later steps use, including initData, loadTradeConfig, the dialogs and
     * the message handlers. authCodeMode is read once here, and COUNTQQ is restored so
     * saveAccountRecord knows how many history slots exist.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        passwordEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeImage = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        fileManager = SpUtils.getInstance(context);
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);

        // The clear button is shown only while the account field holds text.
        accountEdit.addTextChangedListener(clearWatcher);
        initListeners();
    }

    /**
     * initBroker may rebuild the address list and call loadTradeConfig itself. The second
     * loadTradeConfig fills the type lists even when initBroker returned early. The saved account,
     * session length and captcha row are then restored, and addrList is rebuilt from storage.
     */
    @Override
    public void initData() {
        initBroker();
        loadTradeConfig();
        String account = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            // Places the cursor at the end of the restored account.
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        String progressMinuteText = app.spUtils.getString("ProgressTimeQQ_progress");
        // A stored session length wins and is copied into app.ProgressTimeQQ, so "30" shows as
        // 30分钟. With nothing stored, the app's current value is displayed unchanged.
        if (!TextUtils.isEmpty(progressMinuteText)) {
            minuteText.setText(progressMinuteText + "分钟");
            app.ProgressTimeQQ = progressMinuteText;
        }else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // authCodeMode 1 shows the captcha row and draws the first code. Any other mode hides the
        // row, and checkAuthCode then skips the comparison.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        //取出地址列表
        List<String> addrs = app.spUtils.getList("addr_trade_qq");
        //取出上次选择的成功连接地址
        String lastSelectAddr = app.spUtils.getString("select_addr_trade_qq");
        //进行过滤
        addrList = filterAddrs(addrs, lastSelectAddr);
    }

    // 刷新验证方式
    private void refreshAuthCodeView() {
        // Uses the stored auth_code_qq value, or the first configured code when none is stored.
        // With one mode, the chooser button is hidden only for code 0. With several, the button
        // shows the matching label and stays visible. For modes 0 and 4 with stored 4, the captcha
        // is hidden and the field becomes masked numeric.
        if (authCodeTypes.size() > 0) {
            int type = app.spUtils.getInt("auth_code_qq", -1);
            if (type == -1) type = authCodeTypes.get(0).code;
            // Single mode: code 0 shows the captcha image and a plain numeric field. Any other
            // code shows the button labelled with that mode and clears a masked numeric field.
            if (authCodeTypes.size() == 1) {
                if (authCodeTypes.get(0).code == 0) {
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
                // Several modes: only the label is looked up here, and a code that matches no
                // entry leaves the button text unchanged. The layout depends only on whether the
                // chosen code is 0.
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).code == type) {
                        checkButton.setText(authCodeTypes.get(i).label);
                        break;
                    }
                }
                if (type == 0) {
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
            // authCodeType is set even when the stored code matches no configured entry.
            // sendLoginRequest, checkAuthCode and refreshAuthCode all read it.
            authCodeType = type;
        }
    }

    /**
     * Sends each tap to onClick, which tells the targets apart by view id.
     */
    protected void initListeners() {
        loginButton.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /*
     * 保存登录时间
     */
    private void saveLoginTime() {
        //存储当前登录时间
        String currentTime = "";
        // Writes the current local time under login_time_qq in yyyy-MM-dd HH:mm:ss form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        currentTime = sdf.format(date);
        Logger.error("当前时间：" + currentTime);
        app.spUtils.putString("login_time_qq", currentTime + "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            //登录
            account = accountEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();

            // The checks run in this order: network, account, password, captcha. Each stops with
            // its own message, and only after all of them is the phone-state permission checked.
            if (!DeviceUtils.isNetworkAvailable(getActivity())) {
                showMessage("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            } else if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
                return;
            }

            if (!checkAuthCode()) return;

            //1.判断是否授权读取手机信息的权限
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                //2.申请权限
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                // Without READ_PHONE_STATE, the connection waits for onRequestPermissionsResult
                // under code 122, which connects whether or not access is granted.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                //获取imei
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(addrList);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // A new popup is built on every tap and shown near the bottom. The confirmed value is
            // saved under ProgressTimeQQ_progress and copied into app.ProgressTimeQQ, as initData
            // expects.
            popupWindow = new LoginSeekBarPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String time) {
                        minuteText.setText(time + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", time);
                        app.ProgressTimeQQ = time;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            // onActivityResult fills the account field when the result code is 577, whatever the
            // request code.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            //验证码刷新
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // The chooser opens only with more than one option; with one, the type set by
            // loadTradeConfig stays fixed.
            if (accountTypes.size() <= 1) return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            // Same rule for verification modes: a single configured mode cannot be changed here.
            if (authCodeTypes.size() <= 1) return;
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Reads two |-separated lists from the login section of the trade config, each entry made of
     * comma fields, plus the file version that sendLoginRequest sends. The parsed entries fill the
     * two SparseArrays, and accountType and authCodeType are set from stored choices or the first
     * entry.
     */
    private void loadTradeConfig() {
        // Loaded once; updateBroker replaces it after resetting the configuration.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        //基本信息
        String accountTypes = tradeCfg.getString("login", "账号类型", "");//登录账户类型
        String authCodeTypes = tradeCfg.getString("login", "安全方式", "");//认证方式
        app.fileVersion = tradeCfg.getString("base", "ver", "");//文件版本

        Logger.debug(TAG, "账号类型:" + accountTypes);
        Logger.debug(TAG, "安全方式:" + authCodeTypes);

        //处理账号类型
        String[] types = accountTypes.split("\\|");
        // Cleared because put(i) only overwrites existing keys; a shorter list read after a broker
        // change would otherwise keep stale entries at higher indexes.
        this.accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(types[i], 1, ',');
                item.code = QuoteUtils.getIntField(types[i], 2, ',');
                item.mode = QuoteUtils.getIntField(types[i], 3, ',');
                this.accountTypes.put(i, item);
            }
        }
        //取出上次登录类型
        int latestAccountType = app.spUtils.getInt("account_type_qq", -1);

        // With no saved choice, the first configured code is used. Code 7 labels the field 客户号 and
        // any other code 资金账号, the same rule showAccountTypeDialog applies.
        if (latestAccountType == -1) latestAccountType = this.accountTypes.get(0).code;
        if (latestAccountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }
        //设置默认tag
        accountType = latestAccountType;
        //处理验证方式
        types = authCodeTypes.split("\\|");
        this.authCodeTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                AccountTypeItem item = new AccountTypeItem();
                item.label = QuoteUtils.getField(types[i], 1, ',');
                // Verification modes take the code from field 3 and the mode from field 2, the
                // reverse of account types.
                item.code = QuoteUtils.getIntField(types[i], 3, ',');
                item.mode = QuoteUtils.getIntField(types[i], 2, ',');
                this.authCodeTypes.put(i, item);
            }
        }
        // Must follow the parse above, because refreshAuthCodeView reads authCodeTypes and sets
        // authCodeType from it.
        refreshAuthCodeView();
    }

    /**
     * Preselects the row whose code equals accountType; if several rows share the code the last
     * one wins, and row 0 is used when none matches. A choice stores the code under
     * account_type_qq, updates accountType and sets the label by the code-7 rule.
     */
    private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] dataList = new String[items.size()];
        int select = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == accountType) {
                select = i;
            }
            dataList[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(dataList, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                app.spUtils.putInt("account_type_qq", items.get(position).code);
                accountType = items.get(position).code;
                if (items.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Uses the same preselection rule, based on authCodeType. Choosing code 0 shows the captcha
     * and draws a new code; any other code hides it and clears a masked numeric field. The chosen
     * row's text becomes the button label.
     */
    private void showAuthCodeTypeDialog(final SparseArray<AccountTypeItem> items) {
        String[] dataList = new String[items.size()];
        int select = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).code == authCodeType) {
                select = i;
            }
            dataList[i] = items.get(i).label;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(dataList, select, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String value, int position) {
                app.spUtils.putInt("auth_code_qq", items.get(position).code);
                authCodeType = items.get(position).code;
                if (items.get(position).code == 0) {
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

    /* 连接交易服务器 */
    private void connectTrade(List<String> addrList) {
        // dialogShowing is cleared so a failure after a server chosen from the list can open the
        // retry dialog again. initQqTradeNet builds app.mTradeqqNet from the list, and a null
        // result is reported as having no address.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addrList);

        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG,"是否断开连接："+app.mTradeqqNet.isConnected());
        // When not connected, only connect() is called here; the login request itself is sent from
        // processMessage under code 100 with arg2 146. When already connected, loginTrade is
        // called at once with a fixed version string.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /* 发送登录请求 */
    public void requestLogin(final String account, final String password, final int accountType) {

        // Resolves a device id asynchronously. If that fails, DeviceUtils supplies an id instead,
        // so the login request is sent either way.
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                // 降级：使用本地生成的 ID 作为 deviceId
                String fallbackId = DeviceUtils.getDeviceId();
                sendLoginRequest(account, password, accountType, fallbackId);
            }
        });
    }

    /**
     * Builds the LoginRequest from the arguments, the stored phone, device data, client type 6, a
     * fixed version string and app.fileVersion, which loadTradeConfig sets.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        Logger.debug(TAG,"IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
    
        LoginRequest request = new LoginRequest();
        request.accountType = accountType;
        request.clientType = 6;
        request.flag = 0;
        request.account = account;
        request.password = password;
        request.phone = app.spUtils.getString("phone");
        request.deviceId = deviceId;
        request.macAddress = DeviceUtils.getDeviceInfo(context);
        request.imei = app.IMEI;
        request.imsi = app.IMSI;
        request.version = "V5.2.0.217(20191223-1)";
        request.fundAccount = app.yybCode;
        request.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
    
        // Only mode 4 sends what the user typed. Every other mode sends an empty authCode,
        // including captcha mode 0, which checkAuthCode already checked on the device.
        if (authCodeType == 4) {
            request.authType = authCodeType;
            request.authCode = authCodeEdit.getText().toString().trim();
        } else {
            request.authType = authCodeType;
            request.authCode = "";
        }
        request.fileVersion = app.fileVersion;
    
        app.mTradeqqNet.sendAccountRequest(request);
    
        // 登录信息留在内存里, 供断线重登
        app.qqLoginInfo = new Gson().toJson(request);
    }

    /**
     * Saves the account name, records it in history, starts the heartbeat on a new thread and
     * posts a sticky IntPair(1, 3), which subscribers registered later still receive.
     */
    private void onLoginSuccessSave() {
        app.spUtils.putString("account_qq", account);
        saveAccountRecord();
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
     * 保存历史登录账户
     */
    private void saveAccountRecord() {
        // Scans slots QQ_Account0..QQ_Account<COUNTQQ>, removes the first one holding this account
        // name, then appends in a new slot and stores the count. With COUNTQQ 2 and the account in
        // slot 1, slot 1 is removed and slot 3 written, so the count becomes 3 and freed slots are
        // never reused.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            if (AccountStore.load(gson, fileManager, "QQ_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, fileManager, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(fileManager, "QQ_Account" + i);
                    break;
                }
            }
        }
        appendQqAccount();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * 追加历史登录账户
     */
    private void appendQqAccount() {
        // COUNTQQ is incremented before saving, so starting from 0 the first account lands in
        // QQ_Account1. The code field is stored empty, and one GroupItem is added per shareholder
        // name.
        app.COUNTQQ = app.COUNTQQ + 1;

        GroupInfo item = new GroupInfo();
        String tmpAccount = account;
        String tmpPsw = "";

        item.name = tmpAccount;
        item.code = tmpPsw;

        List<AccountInfo.Shareholder> info = app.qqAccountInfo.shareholders;
        for (AccountInfo.Shareholder value : info) {
            String market = value.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = market;
            item.items.add(groupItem);
        }
        AccountStore.save(item, gson, fileManager, "QQ_Account" + app.COUNTQQ);
    }


    /**
     * Acts on the result code. Result 0 for request 1, the SMS check started in getLayoutId,
     * closes the host activity. Result 577 for any request fills the account field from
     * account_qq_zjzh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final FragmentActivity activity = getActivity();
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    activity.finish();
                }
                break;
            case 577:
                accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;
        }
    }

    /**
     * 登陆验证界面部分
     */
    private void refreshAuthCode() {
        // Draws four new random digits as the captcha image. In debug builds the digits are
        // prefilled only for mode 0 and other modes leave the input alone; outside debug the input
        // is always cleared.
        authCodeValue = codeGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(codeGenerator.createCaptcha(authCodeValue));
        codeGenerator.createCaptcha(authCodeValue).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()){
            if (authCodeType == 0) {
                authCodeEdit.setText(authCodeValue);
            }
        }else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Only mode 0 with authCodeMode 1 is checked; other combinations pass. An empty input or a
     * mismatch stops the login, and a mismatch also replaces the code: shown 4821, typed 4812
     * gives 验证码不正确 and a new image.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) return true;
        String input = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (input.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCodeValue.equals(input)) {
                showMessage("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    /**
     * For request 122 the connection goes ahead either way. A denial stores fixed marker strings
     * in app.IMEI and app.IMSI, so the login request still carries values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTrade(addrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addrList);
                }
                break;
        }
    }

    /**
     * 券商选择部分
     */
    public void initBroker() {
        // Runs only when qsdm is exactly 0; a missing key reads as -1 and returns. A stored
        // brokers_code restores the broker and its addresses through updateBroker; otherwise the
        // name field asks the user to choose.
        int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
        if (qsdm != 0) return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBroker(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens QLSelectBrokersActivity only when no broker is set or isGpLogin is
        // false. onEvent applies any WrapperBean that carries a PairBean.
        if (app.mBrokersInfo == null || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Runs on the main thread for each WrapperBean posted through EventBus. A null PairBean is
     * ignored; otherwise the broker is applied and saved under brokers_code and brokers_name so
     * initBroker can restore it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapper) {
        PairBean brokers = wrapper.getInfo();
        if (brokers == null) return;
        updateBroker(brokers);
        app.spUtils.putInt("brokers_code", brokers.code);
        app.spUtils.putString("brokers_name", brokers.name);
    }

    /**
     * Sets the broker name and icon, using appicon_<code> from mipmap or login_icon when none is
     * found. It then gathers this broker's addresses from the stored addr_list string and from
     * brokers.cfg into one set, so duplicates merge.
     */
    private void updateBroker(PairBean brokers) {
        brokerNameText.setText(brokers.name);
        app.mBrokersInfo = brokers;
        String imgName = "appicon_" + brokers.code;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) imgId = R.mipmap.login_icon;
        brokerIcon.setImageResource(imgId);

        HashSet<String> hashSet = new HashSet<>();

        // 从配置中获取地址列表
        String serverAddrList = app.spUtils.getString("addr_list");
        // 打印配置文件内容，便于调试
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // 匹配地址。基于券商名称进行过滤
            int addrCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String addrByIndex = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addrByIndex)) break;
                if (addrByIndex.contains(brokers.name) && !addrByIndex.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + addrByIndex);
                    hashSet.add(addrByIndex.split("\\|")[0]);
                }
            }
        }

        // 从本地配置文件读取地址列表
        IniFile localAddrList = new IniFile();
        String addrData = localAddrList.readText(context, "brokers.cfg");
        localAddrList.parse(addrData);
        String addrList = localAddrList.getString("addr_list", "add", "");
        // 打印配置文件内容，便于调试
        Logger.debug(TAG, "addrList=" + addrList);
        // 匹配地址。基于券商名称进行过滤
        int addrCount = countOccurrences(addrList, "|");
        // The file list is scanned by the same rules as the stored string.
        for (int i = 1; i <= addrCount; i++) {
            String addrByIndex = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addrByIndex)) break;
            if (addrByIndex.contains(brokers.name) && !addrByIndex.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addrByIndex);
                hashSet.add(addrByIndex.split("\\|")[0]);
            }
        }
        // HashSet keeps no order, so the saved list can differ in order from either source.
        List<String> currentBrokerAddrs = new ArrayList<>();
        currentBrokerAddrs.addAll(hashSet);
        for (String item : currentBrokerAddrs) {
            Logger.debug(TAG, "Final addr--->" + item);
        }
        // The merged list replaces addr_trade_qq, and addrList is narrowed to the last successful
        // address when it is still present.
        app.spUtils.putList(currentBrokerAddrs, "addr_trade_qq");
        this.addrList = filterAddrs(currentBrokerAddrs, app.spUtils.getString("select_addr_trade_qq"));
        // The configuration is reset before it is read again, so loadTradeConfig rebuilds both
        // type lists from the new broker's trade config.
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts matches of target in source. The value -2 marks the first pass, so the search starts
     * at index 0. For "a|b|c" and "|", matches are found at 1 and 3 and the result is 2; an empty
     * source gives 0.
     */
    private int countOccurrences(String source, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index = source.indexOf(target, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }


    /**
     * Only afterTextChanged does work, toggling the clear button on the field's length.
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
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Does nothing while the server chooser is open. Otherwise a visible dialog is closed and
     * replaced. OK opens the chooser through reconnectTrade and cancel just closes; any exception
     * while showing is only logged.
     */
    private void showErrorDialog(String error) {
        if (dialogShowing) return;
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
                    reconnectTrade();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            Logger.error(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the stored addresses using field 2 of each |-separated entry as the label. The entry
     * equal to app.mConnectAddress.qqAddress is marked and preselected, with row 0 when none
     * matches. Confirming connects to that one address; a null or empty list shows nothing.
     */
    private void reconnectTrade() {
        final List<String> addrs = app.spUtils.getList("addr_trade_qq");//取出地址列表
        String currentAddress = app.mConnectAddress.qqAddress;

        if (addrs != null) {
            if (addrs.size() >= 1) {
                List<String> notes = new ArrayList<>();
                int index = 0;
                int position = 0;
                for (String addr : addrs) {//添加标注当前连接的服务器
                    String note = QuoteUtils.getField(addr, 2, '|');
                    if (TextUtils.equals(addr, currentAddress)) {
                        note += " (当前连接服务器)";
                        index = position;
                    }
                    notes.add(note);
                    position++;
                }

                dialogShowing = true;
                SingleChoiceDialog dialog = new SingleChoiceDialog(context);
                dialog.setTitle("选择交易服务器");
                dialog.setItems(notes, index, new SingleChoiceDialog.OnConfirmListener() {
                    @Override
                    public void onItemConfirmed(String value, int which) {
                        List<String> selectedAddrs = new ArrayList<>();
                        selectedAddrs.add(addrs.get(which));
                        Logger.debug("address==选择==>" + selectedAddrs.get(0));
                        connectTrade(selectedAddrs);
                        dialogShowing = false;
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * 过滤地址列表
     */
    private List<String> filterAddrs(List<String> addrs, String lastAddr) {
        // Returns a one-element list with the first address containing lastAddr. When lastAddr is
        // empty or nothing matches, the input list itself is returned, not a copy; [A, B] with
        // lastAddr B gives [B].
        List<String> filteredAddrs = new ArrayList<>();
        if (!TextUtils.isEmpty(lastAddr)) {
            for (String item : addrs) {
                if (item.contains(lastAddr)) {
                    filteredAddrs.add(item);
                    break;
                }
            }
        }
        if (filteredAddrs.size() == 0) {
            filteredAddrs = addrs;
        }
        return filteredAddrs;
    }
}
