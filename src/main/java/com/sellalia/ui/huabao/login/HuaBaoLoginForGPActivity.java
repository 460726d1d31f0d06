/*
 * Runs the stock-account trading login screen: it builds account-type, verification-method and
 * branch choices from INI configuration, checks the typed account, password and a locally drawn
 * captcha, then connects through app.mTradegpNet and sends a login request. Server replies come
 * back as messages to processMessage, which either issues the login once the connection step
 * reports arg1 0, or stores the credentials and walks through the account-hint, risk and
 * password-change dialogs before onLoginSuccess routes to the next screen chosen by
 * from_which_page. Picking a broker (EventBus WrapperBean) rebuilds the trade address list and
 * reloads the configuration, which refills the account and verification choices. The fields
 * account, password, authType, accountType and protocalIndex are shared between click handlers,
 * network callbacks and dialog listeners, so they must be set before the request that reads them.
 */
package com.sellalia.ui.huabao.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses BaseActivity members such as app, iniConfig, handler, activity, context and the
 * showLoading/showMessage/showToast helpers; every outgoing request first sets handler on the
 * trade connection so its reply is delivered back to this activity.
 */
public class HuaBaoLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "HuaBaoLoginForGPActivity";
    private TextView clearText;
    private EditText userEdit, pwdEdit,authCodeEdit;
    private TextView titleText, backText;
    private Button loginButton;
    // 进度条对话框
    private ProgressDialog progressDialog = null;
    /**
     * Read from the edit boxes on the login click and again when message 100 arrives with arg1 0;
     * onLoginSuccess stores account as the last used stock account and in the history slots.
     */
    private String account, password;
    private TextView typeText, minuteText;
    private LinearLayout onLayout;
    public SpUtils localStore;
    LoginSeekBarPopup timePopup;
    private RelativeLayout yybLayout;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private TextView yybText;
    private Spinner yybSpinner;
    private ImageView yybImage, userImage, authCodeImage;
    //标识该Activity来自哪个页面
    private int fromWhichPage = -1;
    public Gson gson = new Gson();
    private List<String> tradeAddrList;
    /**
     * Only one error dialog is kept: showErrorDialog replaces it, and message 102 skips its own
     * message while this dialog is visible so the two do not stack.
     */
    private DialogUtils errorDialog;
    /**
     * True while the trade-server picker is open; showErrorDialog does nothing in that state, and
     * connectTrade or the picker's confirm clears it.
     */
    private boolean addrSelecting;


    /** 营业部下拉列表适配器 */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Before loadYybConfig fills yybItems the spinner sees an empty list instead of a null
            // dereference.
            return yybItems == null ? 0 : yybItems.length;
        }


        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the branch string; callers read yybItems
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item,
                        parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each entry is "name,code" as built in loadYybConfig, so only the part before the
            // first comma is shown; "North,12" displays "North".
            final String yybItem = yybItems[position];
            final String[] yyb = yybItem.split(",");
            holder.textView.setText("" + yyb[0]);
            return convertView;

        }

        public final class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Created only when the trade config enables branch mode; stays null otherwise.
     */
    private HuaBaoLoginForGPActivity.YybAdapter yybAdapter = null;
    /**
     * 营业部模式 =1：显示营业部 =-1：不显示营业部
     */
    private int yybMode = -1;
    /**
     * Set by the spinner listener; selectedYybIndex is what saveYybCode persists and
     * getSavedYybIndex restores on the next visit.
     */
    private String yybSelected = "";
    private int selectedYybIndex = -1;
    /**
     * Shows the clear button only while the account box holds text; the clear button empties the
     * box, which hides it again.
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
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };
    /**
     * The four-digit string last drawn by refreshCaptcha; checkAuthCode compares the typed value
     * to it exactly.
     */
    private String captchaValue;
    /**
     * 验证码类型 =0：不需要验证码 =1：需要验证码
     */
    private int authCodeMode = -1;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    private Button checkButton;
    /**
     * Code sent as LoginRequest.accountType; the value 7 switches the label to the customer-number
     * wording, anything else uses the fund-account wording.
     */
    private int accountType;
    private IniFile tradeCfg = null;
    /**
     * Keys run 0..n-1 in config order, so get(i) works as a list index in the pickers; the same
     * holds for authTypes.
     */
    private SparseArray<HuaBaoLoginForGPActivity.AccountTypeItem> accountTypes = new SparseArray<>();
    /**
     * Selected verification code: 0 means the local captcha is checked before connecting, 4 sends
     * the typed code in the login request, and any other value sends an empty code. Message 102
     * may force it to 1 before retrying.
     */
    private int authType;
    private SparseArray<HuaBaoLoginForGPActivity.AccountTypeItem> authTypes = new SparseArray<>();
    /**
     * Verification code stored into app.gpAccountInfo after login; modfiyPwd overwrites it with
     * the new code so the password-change reply saves the new one.
     */
    private String authPassword;


    /**
     * Holds one entry of either config list; the field order differs between them, since account
     * types take typeCode from field 2 and authType from field 3, while verification types take
     * typeCode from field 3 and authType from field 2.
     */
    private class AccountTypeItem {
        public int typeCode;
        public int authType;
        public String typeName = "";
    }

    private QlMobileApp mobileApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the password page out of screenshots and screen recordings when the
        // app configuration asks for it.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            // 禁止截屏
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With SmsSwitch switch set to 1 and no phone saved, the phone check screen opens first
        // under request code 1; onActivityResult closes this screen if that check returns result
        // 0. The layout is still set so the screen exists behind it.
        int i = iniConfig.getInt("SmsSwitch", "switch", 0);
        String phone = app.spUtils.getString("phone");
        if (i ==1&&TextUtils.isEmpty(phone)) {//需要手机验证
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    @Override
    public void processMessage(Message msg) {
        // Dispatches on msg.what and, for code 100, on msg.arg1; each failure path ends by
        // redrawing the captcha so a used code is never accepted twice.
        switch (msg.what) {
            // Code 205: with the network up the user gets the error dialog whose OK opens the
            // server picker; with no network only a toast is shown.
            case 205:
                dismissLoading();
                if (DeviceUtils.isNetworkAvailable(activity)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
            // Code 107: arg1 1 leads to the server-choice error dialog; otherwise a String payload
            // is shown as a toast and other payloads are ignored.
            case 107:
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshCaptcha();
                break;
            // Code 100 branches on arg1: 0 sends the login request, 1 completes login, 25 confirms
            // the changed verification code, and 36, 37 and 39 are the three steps of the
            // questionnaire download started from the risk dialog.
            case 100:
                if (msg.arg1 == 0) {
                    // The boxes are read again here because this message can follow a retry or a
                    // server change after the original click.
                    account = userEdit.getText().toString().trim();
                    password = pwdEdit.getText().toString().trim();
                    authPassword = authCodeEdit.getText().toString().trim();
                    // Through login and doLogin the second argument becomes LoginRequest.password
                    // and the third becomes LoginRequest.accountType.
                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // Copies what the user entered into the shared account info so later screens
                    // and sendRiskChoice, requestQuestions and sendModifyPwdRequest can reuse the
                    // password.
                    app.gpAccountInfo.basicInfo.authType = authType;
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authPassword;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With gpSdxEnable on, a non-empty hint text is shown first and its button
                    // leads to showRiskInfoDialog; with it off the risk steps are skipped and
                    // enterTrade runs at once.
                    if (mobileApp.gpSdxEnable) {
                        String accHintContent = mobileApp.gpAccountInfo.basicInfo.hintContent;
                        if (!TextUtils.isEmpty(accHintContent)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accHintContent);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                                    dialog.dismiss();
                                    showRiskInfoDialog();
                                }
                            });
                            dialog.show(getSupportFragmentManager(), "accounthint");
                        } else {
                            showRiskInfoDialog();
                        }
                    } else {
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {
                    // The new code saved by modfiyPwd becomes the stored authCode; onLoginSuccess
                    // itself also saves the time and branch and finishes, so the three calls after
                    // it repeat those steps.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = authPassword;
                    app.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveYybCode();
                    finish();
                } else if (msg.arg1 == 36) {
                    Logger.info(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Rebuilds paperList from scratch: each row gives a question code (field 682)
                    // and text (field 685), numbered from 1, so the first row with text "Q" gets
                    // the title "1、Q".
                    RecordTable2 recTable = (RecordTable2) msg.obj;
                    String content = "";
                    paperList.clear();
                    for (int i = 0; i < recTable.size(); i++) {
                        recTable.getTailInt(i);
                        int code = recTable.getInt(682);
                        content = recTable.getString(685);
                        ServerInfo info = new ServerInfo();
                        info.code = code;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + content;
                        paperList.add(info);
                    }
                    // The chain continues with the answers for the same protocalIndex; each step's
                    // reply triggers the next request.
                    requestAnswers(protocalIndex);
                } else if (msg.arg1 == 37) {
                    Logger.info(TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row carries the question code (field 682) and label text (field
                    // 687); the label is appended to the question with the same code, and rows
                    // whose code matches no question are dropped.
                    RecordTable2 recTable = (RecordTable2) msg.obj;
                    int code = 0;
                    String content = "";
                    for (int i = 0; i < recTable.size(); i++) {
                        recTable.getTailInt(i);
                        code = recTable.getInt(682);
                        content = recTable.getString(687);

                        ServerInfo info = ServerInfo.findByCode(code, paperList);
                        if (info != null) info.labels.add(content);
                    }
                    requestPaperTitle(protocalIndex);
                } else if (msg.arg1 == 39) {
                    Logger.info(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 recTable = (RecordTable2) msg.obj;
                    // Last step: the paper title (field 693) plus the filled paperList are handed
                    // to RiskCheckActivity with from_where 2; any failure while building or
                    // starting the intent is only printed.
                    String title = recTable.getString(693);
                    try {
                        Intent intent = new Intent(this, RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocalIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) paperList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 102:
                // Only String payloads are handled, and nothing is shown while the base class
                // reports isSubHandError; the captcha is still redrawn in every case that reaches
                // the end.
                if (msg.obj instanceof String && !isSubHandError) {
                    String content = (String) msg.obj;
                    // For broker code 34 a machine-binding message does not end the attempt:
                    // authType becomes 1 and login is retried with the same values, keeping the
                    // loading dialog and the current captcha.
                    if (iniConfig.getInt("login", "qsdm", 0) == 34 &&
                            content.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1;
                        login(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text is turned into the server-choice dialog rather
                    // than a plain message.
                    if (content.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (errorDialog == null) {
                        showMessage((String) msg.obj);
                    } else {
                        if (!errorDialog.isShowing()) {
                            showMessage((String) msg.obj);
                        }
                    }
                }
                refreshCaptcha();
                break;
        }
    }


    /**
     * With no riskInfo text the user goes straight to enterTrade. Otherwise the dialog's button
     * value is routed by riskMode: empty or "0" stays on "0" and enters on anything else; "1"
     * stays on "0", enters on "1" or "2" and opens riskUrl on "3" or "4"; "2" behaves like "1"
     * but, when riskOption is "1", first reports the chosen value to the server, and on "0" only
     * reports it.
     */
    private void showRiskInfoDialog() {
        final String riskInfo = mobileApp.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.dialogButton);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskMode = mobileApp.gpAccountInfo.basicInfo.riskMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                    dialog.dismiss();
                    // After enterTrade here the later riskMode checks cannot match, so this mode
                    // never enters twice.
                    if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else {
                            enterTrade();
                        }
                    }

                    if ("1".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            return;
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            enterTrade();
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String linkUrl = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(linkUrl)) {
                                // A web link opens in an external viewer; any other riskUrl is
                                // treated as a questionnaire reference.
                                if (linkUrl.toLowerCase().startsWith("http") || linkUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(linkUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // The reference must have at least two comma fields; the first
                                    // character of the second field becomes protocalIndex, so
                                    // "x,3abc" gives "3", which starts the question, answer and
                                    // paper-title chain.
                                    protocalIndex = linkUrl.split(",")[1].substring(0, 1);
                                    Logger.warn(TAG, "mutualInfoClick: " + protocalIndex);
                                    requestQuestions(protocalIndex);
                                }
                            }
                        }
                    }
                    String riskOption = mobileApp.gpAccountInfo.basicInfo.riskOption;
                    if ("2".equals(riskMode)) {
                        if ("0".equals(item.value)) {
                            if ("1".equals(riskOption)) {
                                sendRiskChoice(item.value);
                            }
                        } else if ("1".equals(item.value) || "2".equals(item.value)) {
                            if ("1".equals(riskOption)) {
                                sendRiskChoice(item.value);
                                enterTrade();
                            } else {
                                enterTrade();
                            }
                        } else if ("3".equals(item.value) || "4".equals(item.value)) {
                            String linkUrl = mobileApp.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(linkUrl)) {
                                if (linkUrl.toLowerCase().startsWith("http") || linkUrl.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(linkUrl);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // Same questionnaire handling as in mode "1".
                                    protocalIndex = linkUrl.split(",")[1].substring(0, 1);
                                    Logger.warn(TAG, "mutualInfoClick: " + protocalIndex);
                                    requestQuestions(protocalIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            enterTrade();
        }

    }

    /**
     * A password-reset flag of "1" forces the change-code dialog; login is only marked complete
     * when the change reply (arg1 25) arrives.
     */
    private void enterTrade() {
        if ("1".equals(app.gpAccountInfo.basicInfo.pwdResetFlag)) {
            showModifyPwdDialog();
        } else {
            app.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * 发送风险选择
     *
     * @param content
     */
    private void sendRiskChoice(String content) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fs.market = content;
        mobileApp.mTradegpNet.sendConfirmation(fs);
    }

    /**
     * Single-character questionnaire index taken from riskUrl; the three request methods and the
     * RiskCheckActivity bundle all read this same value.
     */
    private String protocalIndex;
    /**
     * Filled across two replies (questions, then answer labels) and passed whole to
     * RiskCheckActivity; it is cleared only when a new question list arrives.
     */
    private List<ServerInfo> paperList = new ArrayList<>();

    /**
     * 向服务器请求试题索引
     *
     * @param value
     */
    private void requestQuestions(String value) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fs.value = value;
        mobileApp.mTradegpNet.queryQuestions(fs);
    }

    /**
     * 向服务器请求试题对照索引
     *
     * @param value
     */
    private void requestAnswers(String value) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fs.value = value;
        mobileApp.mTradegpNet.queryAnswers(fs);
    }

    /**
     * 向服务器请求试卷标题
     *
     * @param value
     */
    private void requestPaperTitle(String value) {
        mobileApp.mTradegpNet.setHandler(handler);
        AccountRequest fs = new AccountRequest();
        fs.code = mobileApp.gpAccountInfo.basicInfo.accountId;
        fs.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
        fs.value = value;
        mobileApp.mTradegpNet.queryPaper(fs);
    }

    // 弹出修改密码的窗口
    private void showModifyPwdDialog() {
        // The inflated view is kept so the dialog's confirm can read the three password boxes from
        // it in modfiyPwd.
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String content, int which) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Checks that old, new and confirm values are non-empty after trimming and that new equals
     * confirm, stopping at the first failure with a toast; authPassword is set before sending so
     * the success reply can store the new code.
     */
    public void modfiyPwd(View item) {
        EditText et_modify_pwd = (EditText) item.findViewById(R.id.et_pwd);
        EditText et_modify_newPwd = (EditText) item.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd = (EditText) item.findViewById(R.id.et_confirmPwd);

        String cmdPwd = et_modify_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(cmdPwd)) {
            showToast("请输入原密码");
            return;
        }
        String modifyCmdPwd = et_modify_newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(modifyCmdPwd)) {
            showToast("请输入新密码");
            return;
        }

        String confirmPwd = et_confirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(modifyCmdPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authPassword = modifyCmdPwd;
        sendModifyPwdRequest(cmdPwd, modifyCmdPwd, 4);
    }

    /**
     * 发送修改口令请求，type=4 修改交易认证码
     */
    private void sendModifyPwdRequest(String oldPwd, String newPwd, int type) {
        app.mTradegpNet.setHandler(handler);
        ParamItem bean = new ParamItem();
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.password = app.gpAccountInfo.basicInfo.tradePassword;
        bean.name = oldPwd;
        bean.value = newPwd;
        bean.kind = type;
        app.mTradegpNet.changePassword(bean);
    }

    @Override
    protected void initView() {
        // Defaults to -1 when the caller sets nothing; onLoginSuccess and setCancelResultIfNeeded
        // decide routing and result codes from this value.
        fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
        // 1 shows the captcha row and makes checkAuthCode enforce it; any other value hides the
        // row and skips the check.
        authCodeMode = iniConfig.getInt("LoginAuthCode","authcode",0);

        titleText = (TextView) findViewById(R.id.tv_title);
        backText = (TextView) findViewById(R.id.tv_back);
        brokerNameText = (TextView) findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) findViewById(R.id.iv_qsicon);
        userEdit = (EditText) findViewById(R.id.et_user);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        typeText = (TextView) findViewById(R.id.tv_type);
        loginButton = (Button) findViewById(R.id.btn_login_trade);
        onLayout = (LinearLayout) findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) findViewById(R.id.spinner_yyb);
        yybText = (TextView) findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) findViewById(R.id.rl_yyb_code);
        yybImage = (ImageView) findViewById(R.id.iv_yyb2);
        userImage = (ImageView) findViewById(R.id.iv_user);
        authCodeEdit = (EditText) findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) findViewById(R.id.rl_login_authcode);
        clearText = (TextView) findViewById(R.id.tv_clear);
        localStore = SpUtils.getInstance(this);
        // Highest used history slot number, restored so saveGpAccount continues from where the
        // last login stopped.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(accountWatcher);
    }

    @Override
    protected void initListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        onLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybImage.setOnClickListener(this);
        userImage.setOnClickListener(this);
        userImage.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {
    }

    @Override
    protected void initLogic() {
        // Broker info runs first because updateBrokerInfo reloads tradeCfg and itself calls
        // loadAccountTypes, so the account choices follow the selected broker.
        initBrokerInfo();
        loadAccountTypes();

        titleText.setText(R.string.ql_gp_trade_login);
        // The account prefill prefers the intent extra; without it, page 3 starts blank and every
        // other caller gets the last logged-in stock account.
        String account = getIntent().getStringExtra("account_gp_zjzh");

        if (TextUtils.isEmpty(account)) {
            if (fromWhichPage == 3) {
                account = "";
            } else {
                account = app.spUtils.getString("account_gp");
            }
        }

        userEdit.setText(account);
        // Places the cursor after the prefilled account so typing appends to it.
        userEdit.setSelection(userEdit.getText().toString().trim().length());

        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // The chosen session length in minutes is restored from prefs; without a saved value the
        // current app.ProgressTimeGP is shown unchanged.
        String minuteStr = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minuteStr)) {
            minuteText.setText(minuteStr + "分钟");
            app.ProgressTimeGP = minuteStr;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }

        // Starts from the saved address list and narrows it to the last chosen server when one
        // matches.
        List<String> preAddr = app.spUtils.getList("addr_trade_gp");
        String selectAddr = app.spUtils.getString("select_addr_trade_gp");
        tradeAddrList = filterAddrList(preAddr, selectAddr);
    }

    /**
     * Picks the saved verification code, or the first configured one when none is saved, and sets
     * up the code box: 0 shows the captcha image with plain numeric input, anything else uses
     * hidden numeric input. With one configured method the picker button is hidden for captcha and
     * labelled otherwise. Example: methods [0, 4] and nothing saved give authCode 0, a visible
     * captcha and a visible picker. With no methods configured authType is left untouched.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int authCode = app.spUtils.getInt("auth_code_gp", -1);
            if (authCode == -1) {
                authCode = authTypes.get(0).typeCode;
            }
            // With several methods the button shows the name matching authCode; a saved code not
            // in the list leaves the label as it was but still becomes authType.
            if (authTypes.size() != 1) {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).typeCode == authCode) {
                        checkButton.setText(authTypes.get(i).typeName);
                        break;
                    }
                }
                if (authCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            } else {
                if (authTypes.get(0).typeCode == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authTypes.get(0).typeName);
                }
            }
            authType = authCode;
        }
    }

    /**
     * 加载账户类型的选择项
     */
    private void loadAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeCfg =
                tradeCfg.getString("login", "账号类型", "");
        String authTypeCfg =
                tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        String[] items = accountTypeCfg.split("\\|");
        accountTypes.clear();
        int len = items.length;
        if (len > 0) {
            for (int i = 0; i < items.length; i++) {
                AccountTypeItem bean = new AccountTypeItem();
                bean.typeName = QuoteUtils.getField(items[i], 1, ',');
                bean.typeCode = QuoteUtils.getIntField(items[i], 2, ',');
                bean.authType = QuoteUtils.getIntField(items[i], 3, ',');
                accountTypes.put(i, bean);
            }
        }
        // A saved choice wins; otherwise the first configured type becomes the default.
        int accountCode = app.spUtils.getInt("account_type_gp", -1);
        if (accountCode == -1) {
            accountCode = accountTypes.get(0).typeCode;
        }
        if (accountCode == 7) {
            typeText.setText("账户类型(客户号)");
        } else {
            typeText.setText("账户类型(资金账号)");
        }

        accountType = accountCode;
        // Verification entries swap fields 2 and 3 compared with account types: field 3 is the
        // code matched against authType.
        String[] items2 = authTypeCfg.split("\\|");
        authTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items2.length; i++) {
                AccountTypeItem bean = new AccountTypeItem();
                bean.typeName = QuoteUtils.getField(items2[i], 1, ',');
                bean.typeCode = QuoteUtils.getIntField(items2[i], 3, ',');
                bean.authType = QuoteUtils.getIntField(items2[i], 2, ',');
                authTypes.put(i, bean);
            }
        }
        updateAuthCodeView();
        loadYybConfig();
    }

    /**
     * 加载营业部配置
     */
    private void loadYybConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountMode = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(accountMode, "yes")) {
            yybMode = 1;
        } else {
            yybMode = -1;
        }
        // 显示营业部
        if (yybMode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeIniFile = app.getTradZtMIniFile();
            int count = tradeIniFile.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> yybList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String key = "dep" + (i + 1);
                String value = tradeIniFile.getString("trade_zhongtai", key, "");
                if (value.length() > 0) {
                    String name = QuoteUtils.getField(value, 1, ',');
                    int cnt = QuoteUtils.getIntField(value, 3, ',');
                    yybList.add(name + "," + cnt);
                }
            }
            yybItems = yybList.toArray(new String[0]);

            yybAdapter = new HuaBaoLoginForGPActivity.YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            yybSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The code after the comma becomes app.yybCode, which doLogin sends as
                    // LoginRequest.fundAccount.
                    yybSelected = yybItems[position];
                    selectedYybIndex = position;
                    app.yybCode = yybSelected.split(",")[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Restores the branch index saved at the last successful login; selecting it also
            // fires the listener, which sets app.yybCode.
            yybSpinner.setSelection(getSavedYybIndex());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    protected IniFile tradeIniFile;
    private static String[] yybItems;

    private RelativeLayout authCodeLayout;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Validation order is account, password, captcha, then phone-state permission;
                // each failure returns before any connection attempt.
                account = userEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();
                // 判断账号、密码不能为空
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                //请查看验证码是否正确
                if (!checkAuthCode()) {
                    return;
                }

                // Without READ_PHONE_STATE the connection is deferred to
                // onRequestPermissionsResult (request 122), which connects whether or not the
                // permission is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(tradeAddrList);
                }
                break;
            case R.id.layout_logingp_on:
                // The popup's confirm saves the chosen minutes both to prefs and to
                // app.ProgressTimeGP, which initLogic reads back on the next visit.
                timePopup = new LoginSeekBarPopup(this, 1);
                timePopup.setAnimationStyle(R.style.PopupAnimation);
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                } else {
                    timePopup.showAtLocation(onLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    timePopup.isShowing();
                    timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                        @Override
                        public void onLoginConfirmed(String inputText) {
                            minuteText.setText(inputText + "分钟");
                            app.spUtils.putString("ProgressTimeGP_progress", inputText);
                            app.ProgressTimeGP = inputText;
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // Callers using page 2 receive RESULT_CANCELED; other callers get no result.
                setCancelResultIfNeeded();
                finish();
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // The account list returns result code 577 with the chosen account, which
                // onActivityResult writes into the account box.
                Intent intent = new Intent(this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 2);
                break;
            case R.id.iv_authCode:
                refreshCaptcha();
                break;
            case R.id.iv_accType:
                // The pickers open only when there is a real choice, more than one configured
                // entry.
                if (accountTypes.size() <= 1) return;
                showAccountTypePicker(accountTypes);
                break;
            case R.id.bt_check:
                if (authTypes.size() <= 1) return;
                showAuthTypePicker(authTypes);
                break;
            case R.id.tv_clear:
                userEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Preselects the entry whose code equals accountType, the last match winning and index 0 when
     * none match; the choice is saved as account_type_gp so loadAccountTypes picks it up next
     * time.
     */
    private void showAccountTypePicker(final SparseArray<HuaBaoLoginForGPActivity.AccountTypeItem> types) {
        int selectedIndex = 0;
        final String[] names = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).typeCode == accountType) {
                selectedIndex = i;
            }
            names[i] = types.get(i).typeName;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(names, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String content, int which) {
                app.spUtils.putInt("account_type_gp", types.get(which).typeCode);// 记录账户类型的选择
                accountType = types.get(which).typeCode;// 登录账户
                if (types.get(which).typeCode == 7) {
                    typeText.setText("账户类型(客户号)");
                } else {
                    typeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same selection logic for verification methods; choosing code 0 shows and redraws the
     * captcha, any other code switches to hidden numeric input and clears the box, and the choice
     * is saved as auth_code_gp for updateAuthCodeView.
     */
    private void showAuthTypePicker(final SparseArray<HuaBaoLoginForGPActivity.AccountTypeItem> types) {
        int selectedIndex = 0;
        final String[] names = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).typeCode == authType) {
                selectedIndex = i;
            }
            names[i] = types.get(i).typeName;
        }
        MultiChoiceDialog dialog = new MultiChoiceDialog(this);
        dialog.setItems(names, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String content, int which) {
                app.spUtils.putInt("auth_code_gp", types.get(which).typeCode);// 记录验证方式的选择
                authType = types.get(which).typeCode;
                if (types.get(which).typeCode == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(content);
            }
        });
        dialog.show();
    }

    /**
     * 连接服务器
     */
    private void connectTrade(List<String> addrList) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addrList);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradegpNet.setHandler(handler);
        // 判断是否需要新建连接
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        if (!app.mTradegpNet.isNetConnected()) {
            // 连接服务器
            app.mTradegpNet.connectDefault();
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 获取设备标识后发送登录请求
     */
    public void login(String account, String accountType, int qsId) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                doLogin(account, accountType, qsId, deviceId);
            }


            @Override
            public void onFailure() {
                // 失败时仍然使用本地获取的设备信息登录
                doLogin(account, accountType, qsId, DeviceUtils.getDeviceId());
            }
        });
    }


    /**
     * When opened from page 18 the option account and stock account ids must match; otherwise the
     * session is closed, login is marked false and the screen stays open. On success the heartbeat
     * is started off the UI thread, the account is saved to prefs and history, the next screen is
     * chosen by fromWhichPage, and the screen finishes after saving the login time and branch.
     */
    private void onLoginSuccess() {
        if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
            app.isGpLogin = false;
            showToast("期权与股票账户不一致");
            app.mTradegpNet.closeSession();
            return;
        }
        app.isGpLogin = true;
        Logger.debug(TAG, "fromWhere:" + fromWhichPage);
        //开启线程，启动股票交易心跳
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The null checks keep the heartbeat thread from failing if the connection is gone
                // by the time it runs.
                if (mobileApp == null) {
                    return;
                }
                if (mobileApp.mTradegpNet == null) {
                    return;
                }
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();

        app.spUtils.putString("account_gp", account);// 记录上次登录的股票账号
        saveGpAccount();
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 3) {
            finish();
        } else if (fromWhichPage == 5) {
            // 锁定解锁界面
            startActivity(new Intent(this, LockUnlockActivity.class));
        } else if (fromWhichPage == 10) {
            // Page 10 callers receive result code 988 instead of RESULT_OK.
            setResult(988);
        } else if (fromWhichPage == 9) {
            setResult(Activity.RESULT_OK);
        } else if (fromWhichPage == 14) {
            Intent i = new Intent(this, TradeActivity.class);
            i.putExtra("trade_index", 1);
            startActivity(i);
        } else if (fromWhichPage == 18) {//跳转期权策略
            // Reuses the incoming intent so the caller's extras reach the policy trade screen.
            Intent intent = getIntent();
            intent.setClass(this, QLPolicyTradeActivity.class);
            startActivity(intent);
        } else if (fromWhichPage == 20) {

            // Page 20 needs both logins: when the option trading login is missing it opens that
            // login with the same page code, otherwise the combination screen.
            if (!mobileApp.isTradeLogin) {
                Intent intent = new Intent(this, LoginForQQActivity.class);
                intent.putExtra("from_which_page", 20);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
            }
        }
        // 记录登录的时间
        saveLoginTime();
        saveYybCode();// 保存所选营业部序号
        finish();
    }


    /**
     * Fills the request from the arguments, the saved phone, device identifiers, the branch code
     * and the config file version; only authType 4 sends the typed code, every other type sends an
     * empty one. A JSON copy of the request is kept in app.gpLoginInfo after sending.
     */
    private void doLogin(String account, String accountType, int qsId, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = qsId;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = accountType;
        loginRequest.phone = app.spUtils.getString("phone");
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getIpAddress(this);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;
        loginRequest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (authType == 4) {
            loginRequest.authType = authType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginRequest.authType = authType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(loginRequest);
        String longinInfoStr=new Gson().toJson(loginRequest);
        app.gpLoginInfo = longinInfoStr;
    }


    /**
     * Only page 2 callers wait for a result, so only they are told about the cancel.
     */
    private void setCancelResultIfNeeded() {
        // 如果启动Activity需要结果码，则设置用户取消结果码
        if (fromWhichPage == 2) {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * 描述：保存股票账号至缓存
     */
    private void saveGpAccount() {
        // 删除历史中相同的
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            GroupInfo groupInfo = AccountStore.load(gson, localStore, "GP_Account" + i);
            if (groupInfo != null && TextUtils.equals(groupInfo.name, account)) {
                AccountStore.remove(localStore, "GP_Account" + i);
                break;
            }
        }
        addGpAccountToHistory();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    /**
     * 描述：将股票账号保存至历史记录
     */
    private void addGpAccountToHistory() {
        // 计数器加一
        app.COUNTGP++;
        // 保存新的登录账号到历史记录
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = account;
        groupInfo.code = "";
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            GroupItem item = new GroupItem();
            item.name = shareholder.name;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, localStore, "GP_Account" + app.COUNTGP);

    }

    /**
     * 描述：保存登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_gp", "" + time);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 0) {
            finish();
        } else if (resultCode == 577) {
            String account_gp_zjzh = data.getStringExtra("account_gp_zjzh");
            userEdit.setText(account_gp_zjzh);
        }
    }

    /**
     * 描述：保存所选营业部序号
     */
    private void saveYybCode() {
        if (yybMode == 1) {
            app.spUtils.putInt("Busines_Code", selectedYybIndex);
        }
    }

    /** 返回保存的营业部序号 */
    private int getSavedYybIndex() {
        int index = 0;
        if (!TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
            index = app.spUtils.getInt("Busines_Code");
        }
        return index;
    }

    /**
     * 生成新的验证码
     */
    private void refreshCaptcha() {
        captchaValue = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaValue));
        Bitmap bitmap = captchaGenerator.createCaptcha(captchaValue).getBitmap();
        bitmap.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if ((authType == 0)) {
                authCodeEdit.setText(captchaValue);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * 描述：判断验证码，若不正确，则不能建立交易服务器连接
     */
    private boolean checkAuthCode() {

        //只处理验证码，口令验证码直接通过
        if (authType != 0) return true;
        String inputCaptcha = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {// 需要验证
            if (inputCaptcha.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!captchaValue.equals(inputCaptcha)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(activity);
                    app.IMSI = DeviceUtils.getImsi(activity);
                    connectTrade(tradeAddrList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(tradeAddrList);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs only when the login config's qsdm is 0. A saved broker code other than 0 is restored
     * and applied; otherwise the name shows a prompt. The broker row opens the broker selector
     * while no broker is set or option trading is not logged in.
     */
    public void initBrokerInfo() {

        if (iniConfig.getInt("login", "qsdm", -1) != 0) return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            updateBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameText.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }

    }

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
     * Receives the broker chosen in the selector on the main thread; a payload without broker info
     * is ignored, otherwise it is applied and saved so initBrokerInfo restores it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean brokersInfo = wrapperBean.getInfo();
        if (brokersInfo == null) {
            return;
        }
        updateBrokerInfo(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.code);
        app.spUtils.putString("brokers_name", brokersInfo.name);
    }

    /**
     * Sets the broker name and icon (appicon_ plus the code, falling back to login_icon), then
     * collects trade addresses from the server-sent list and from brokers.cfg. Entries
     * addr1..addrN are read, N being the count of "|" characters; those containing the broker name
     * but not "期权" are kept up to the first "|". The HashSet drops duplicates without keeping
     * order. The list is saved, narrowed to the last chosen server, and the broker's config is
     * reloaded to refresh account types.
     */
    private void updateBrokerInfo(PairBean brokersInfo) {
        brokerNameText.setText(brokersInfo.name);
        app.mBrokersInfo = brokersInfo;
        String mImageAddr = "appicon_" + brokersInfo.code;
        int imgId = getResources().getIdentifier(mImageAddr, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) imgId = R.mipmap.login_icon;
        brokerIcon.setImageResource(imgId);
        final HashSet<String> addrList = new HashSet<>();
        String serverAddrList = app.spUtils.getString("addr_list");//服务器下发的地址
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The loop stops at the first missing key, so numbering gaps hide later entries.
            int totalAddr = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= totalAddr; i++) {
                String serveraddr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(serveraddr)) {
                    break;
                } else {
                    if (serveraddr.contains(brokersInfo.name) && (!serveraddr.contains("期权"))) {
                        Logger.debug(TAG, "serveraddr:" + serveraddr);
                        serveraddr = serveraddr.split("\\|")[0];
                        addrList.add(serveraddr);
                    }
                }
            }
        }
        // 本地地址--->brokers.cfg
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String localAddrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);
        int total = countOccurrences(localAddrList, "|");
        for (int i = 1; i <= total; i++) {
            String localaddr = QuoteUtils.getKeyValue(localAddrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localaddr)) {
                break;
            } else {
                if (localaddr.contains(brokersInfo.name) && (!localaddr.contains("期权"))) {
                    Logger.debug(TAG, "localaddr:" + localaddr);
                    localaddr = localaddr.split("\\|")[0];
                    addrList.add(localaddr);
                }
            }
        }
        final List<String> addrarray = new ArrayList<>();
        addrarray.addAll(addrList);
        for (String s : addrarray) {
            Logger.debug(TAG, "Final addr--->" + s);
        }
        app.spUtils.putList(addrarray, "addr_trade_gp");
        tradeAddrList = filterAddrList(addrarray, app.spUtils.getString("select_addr_trade_gp"));
        //重新解析
        Logger.debug(TAG, "读取配置文件:trade_server" + brokersInfo.code + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountTypes();// 更新支持的账户类型
    }

    /**
     * Counts non-overlapping matches by searching from one past each hit; -2 marks the first pass
     * so the search starts at 0. Example: "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String str, String target) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) {
                index = -1;
            }
            index = str.indexOf(target, index + 1);
            if (index != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Skipped while the server picker is open; an earlier dialog is closed first. OK opens the
     * server picker, and a failure to show (for example after the window is gone) is only logged.
     */
    private void showErrorDialog(final String msg) {
        if (addrSelecting) {
            return;
        }
        try {
            if ((errorDialog != null) && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(this, "提示", msg, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    chooseTradeServer();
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
     * Lists the saved addresses by their second "|" field, marking and preselecting the one
     * currently connected; confirming reconnects with just that address. Nothing opens when no
     * addresses are saved.
     */
    private void chooseTradeServer() {
        List<String> addrs = app.spUtils.getList("addr_trade_gp");
        String selectedAddr = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        List<String> addrDescs = new ArrayList<>();
        int index = 0;
        int selectedIndex = 0;
        for (String a : addrs) {
            String desc = QuoteUtils.getField(a, 2, '|');
            if (TextUtils.equals(a, selectedAddr)) {
                desc += " (当前连接服务器)";
                selectedIndex = index;
            }
            addrDescs.add(desc);
            index++;
        }
        addrSelecting = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(this);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(addrDescs, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String text, int which) {
                List<String> selectedAddrList = new ArrayList<>();
                selectedAddrList.add(addrs.get(which));
                Logger.debug("address==选择==>" + selectedAddrList.get(0));
                connectTrade(selectedAddrList);
                addrSelecting = false;
            }
        });
        dialog.show();
    }

    /**
     * With ["x|A", "y|B"] and selection "y" the result is ["y|B"]; an empty selection or no match
     * returns the same list object that was passed in.
     */
    private List<String> filterAddrList(List<String> addrList, String selectedAddr) {
        List<String> selectedAddrList = new ArrayList<>();
        // 取第一个匹配上次所选地址的项，没有匹配时返回全部地址
        if (!TextUtils.isEmpty(selectedAddr)) {
            for (String a : addrList) {
                if (a.contains(selectedAddr)) {
                    selectedAddrList.add(a);
                    break;
                }
            }
        }
        if (selectedAddrList.size() == 0) {
            return addrList;
        }

        return selectedAddrList;
    }
}
