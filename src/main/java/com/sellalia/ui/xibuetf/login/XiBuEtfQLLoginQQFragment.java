/*
 * Runs the options-trade login screen. It builds account-type and security-method choices from the
 * trade config, connects to a trade server from a broker-specific address list, sends the login
 * request and reacts to the numbered replies delivered to processMessage. A tap on login checks
 * the form and the phone-state permission and calls startTradeConnect; a what-100 reply with arg1
 * 0 then triggers requestLogin, and arg1 1 leads through optional hint and risk dialogs to
 * onLoginSuccess or a forced password change. The risk path chains requestQuestions,
 * requestAnswers and requestPaper through replies 36, 37 and 39. The steps share the fields
 * account, pwd, authType, accountType, protocolIndex and newPassword, plus app-wide objects such
 * as app.mTradeqqNet and app.qqAccountInfo.
 */
package com.sellalia.ui.xibuetf.login;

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
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
import com.sellalia.login.QLLoginQQFragment;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XiBuEtfQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Takes the simple name of QLLoginQQFragment, not of this class, so log lines from here carry
     * that name.
     */
    private static final String TAG = QLLoginQQFragment.class.getSimpleName();

    private TextView clearButton;
    private ImageView userIcon;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private EditText accountEdit, authCodeEdit, passwordEdit;
    private TextView accountTypeText;
    private LoginSeekBarPopup timePopup;
    private TextView minuteText;
    private Button loginButton;
    private String account, pwd, captchaCode;
    private LinearLayout loginLayout;
    private ImageView authCodeImage;
    private RelativeLayout authCodeLayout;
    public Gson gson = new Gson();
    public SpUtils accountStore;
    private DialogUtils dialogUtils;
    /**
     * Read from the "LoginAuthCode" section in initViews. Only the value 1 shows the captcha area
     * and makes checkAuthCode compare input against the drawn captcha.
     */
    private int authCodeMode = -1;//验证码是否可用
    private Button checkButton;
    private IniFile tradeCfg = null;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Keyed by position 0..n-1 by loadAccountConfig, so get(i) works as a list index in the
     * dialogs and loops below.
     */
    private SparseArray<AccountOption> accountTypes = new SparseArray<AccountOption>();
    private SparseArray<AccountOption> authTypes = new SparseArray<AccountOption>();

    /**
     * The address list that a login tap hands to startTradeConnect. It is set in initData and
     * again by applyBrokersInfo, in both cases after filterAddresses.
     */
    private List<String> tradeAddresses;
    /**
     * Filled row by row on reply 36, given answer labels on reply 37 and passed whole to the
     * risk-check screen on reply 39.
     */
    private List<ServerInfo> questions = new ArrayList<ServerInfo>();
    /**
     * Code of the selected security method. 0 means the local captcha checked by checkAuthCode,
     * and 4 makes sendLoginRequest send the typed code.
     */
    private int authType;//验证方式
    private int accountType;//账号类型

    /**
     * True while the server selection dialog is open, so showErrorDialog stays silent. It is
     * cleared by startTradeConnect and after a server is chosen.
     */
    private boolean dialogShowing;

    /**
     * The first character of the second comma field of mutualInfo, shared by the three question,
     * answer and paper requests.
     */
    private String protocolIndex;
    /**
     * Holds the auth-code input when the login is sent, or the new password from modfiyPwd. It is
     * stored as basicInfo.authCode on reply 1 or 25.
     */
    private String newPassword;

    @Override
    public int getLayoutId() {
        // Side effect of asking for the layout. When the SMS switch is 1 and no phone number is
        // stored, the verification screen starts with request code 1, and onActivityResult closes
        // this screen if it returns result code 0.
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty((app.spUtils.getString("phone")))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 9);
            startActivityForResult(intent, 1);
        }

        return R.layout.ql_activity_login_qq;
    }

    @Override
    public void processMessage(Message msg) {
        // Dispatch on msg.what: 204 is a failed connection, 100 is a success whose step is chosen
        // by arg1, 102 carries error text and 106 is a further failure reply.
        switch (msg.what) {
            case 204:
                dismissLoading();
                // Tells a device with no network (toast) apart from a reachable network whose
                // trade server failed (dialog that offers another server).
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                // Draws a fresh captcha and, outside debug builds, clears the input, so the next
                // try needs the new code.
                refreshCaptcha();
                break;
            case 100:
                // Fields are re-read here because this step runs asynchronously after connect() or
                // loginTrade(). The auth-code text is kept in newPassword so it can be stored on
                // success.
                if (msg.arg1 == 0) {
                    account = accountEdit.getText().toString().trim();
                    pwd = passwordEdit.getText().toString().trim();
                    newPassword = authCodeEdit.getText().toString().trim();
                    requestLogin(account, pwd, accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    dismissLoading();
                    // Copies the chosen login settings into the shared account info. The trade
                    // password stored here is what sendRiskAnswer, the question requests and
                    // sendModifyPasswordRequest send later.
                    app.qqAccountInfo.basicInfo.authType = authType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = pwd;
                    app.qqAccountInfo.basicInfo.authCode = newPassword;
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With qqSdxEnable set, a non-empty account hint is shown first and its button
                    // leads to showRiskInfo; without a hint showRiskInfo runs at once. Otherwise
                    // login finishes directly.
                    if (app.qqSdxEnable) {
                        String hintText = app.qqAccountInfo.basicInfo.accountHint;
                        if (!TextUtils.isEmpty(hintText)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hintText);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    dialog.dismiss();

                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        onLoginSuccess();
                    }

                } else if (msg.arg1 == 25) {
                    // Reply 25 follows a password change: the new code replaces authCode and the
                    // login is completed the same way as the normal branch of onLoginSuccess.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = newPassword;
                    app.isTradeLogin = true;
                    finishLogin();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) { // 取试题信息
                    Logger.verbose(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Rebuilds the question list. Each row gets a 1-based sortOrder and a numbered
                    // title, so the second row becomes "2、" plus its name. The list then feeds
                    // requestAnswers.
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    questions.clear();
                    int rows = recordTable.size();
                    for (int i = 0; i < rows; i++) {
                        // The return value is unused; the reads below take no row index.
                        recordTable.getTailInt(i);

                        int quesID = recordTable.getInt(682);
                        String quesName = recordTable.getString(685);

                        ServerInfo entity = new ServerInfo();
                        entity.code = quesID;
                        entity.sortOrder = i + 1;
                        entity.title = entity.sortOrder + "、" + quesName;
                        questions.add(entity);
                    }
                    // Chains the answer query with the same protocolIndex, so questions must exist
                    // before answers are attached.
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) { // 取试题答案
                    Logger.verbose(TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer row is matched to its question by field 682. Answers whose
                    // question id is not in the list are dropped, and the paper query follows.
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    int rows = recordTable.size();
                    for (int i = 0; i < rows; i++) {
                        recordTable.getTailInt(i);

                        String answerName = recordTable.getString(687);

                        int questionID = recordTable.getInt(682);
                        ServerInfo findEntity = ServerInfo.findByCode(questionID, questions);
                        if (findEntity != null) {
                            findEntity.labels.add(answerName);
                        }
                    }
                    requestPaper(protocolIndex);
                } else if (msg.arg1 == 39) { // 取试卷信息
                    Logger.verbose(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // The last step of the chain: the paper title, protocol index, a from_where of
                    // 1 and the question list go to RiskCheckActivity. Any exception while
                    // launching is only printed.
                    RecordTable2 recordTable = (RecordTable2) msg.obj;
                    String quesTitle = recordTable.getString(693);

                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", quesTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);
                        bundle.putSerializable("paper_item", (Serializable) questions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // Only String payloads are examined; other payloads fall through to the captcha
                // refresh.
                if (msg.obj instanceof String) {
                    String errorMsg = (String) msg.obj;
                    // With login qsdm equal to 34, a machine-binding error makes the code switch
                    // authType to 1 and resend the login at once. The loading indicator stays up
                    // and the captcha is not refreshed because of the early return.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34) {
                        if(errorMsg.contains("您的账户已做过机器绑定")) {
                            Logger.verbose("您的账户已做过机器绑定");
                            authType = 1;
                            requestLogin(account, pwd, accountType);
                            return;
                        }
                    }
                    dismissLoading();
                    // A server connection error opens the dialog that lets the user pick another
                    // server. This path also returns before the captcha refresh.
                    if (errorMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialogUtils != null) {
                        dialogUtils.isShowing();
                    }
                }
                refreshCaptcha();
                break;
            case 106:
                dismissLoading();
                // arg1 1 is handled as a connection failure; any other value shows the reply text
                // as a toast when it is a String.
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * @desc: 风险提示信息
     */
    private void showRiskInfo() {
        // Shows the risk notice with buttons taken from riskButtons; with no notice, login
        // completes at once. The tapped button's value and riskType decide the outcome. With
        // riskType empty or "0", any value other than "0" logs in. With "1", values 1 or 2 log in
        // and 3 or 4 open mutualInfo. With "2" the same holds, but a new account also sends its
        // answer first. Value "0" never logs in, and other riskType values do nothing.
        String riskInfo = app.qqAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String riskType = app.qqAccountInfo.basicInfo.riskType;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    if (TextUtils.isEmpty(riskType) || "0".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        } else {
                            onLoginSuccess();
                        }
                    }
                    if ("1".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            onLoginSuccess();
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String mutualInfoParams = app.qqAccountInfo.basicInfo.mutualInfo;
                            if (!TextUtils.isEmpty(mutualInfoParams)) {
                                // A value starting with "http" is opened with ACTION_VIEW.
                                // Anything else must hold at least two comma fields, because the
                                // protocol index is read from the second one.
                                if (mutualInfoParams.toLowerCase().startsWith("http") || mutualInfoParams.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualInfoParams);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // For example mutualInfo "q,5" splits into "q" and "5", and
                                    // the first character gives protocolIndex "5", which starts
                                    // the question chain.
                                    protocolIndex = mutualInfoParams.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    // A flag of "1" marks a new account; only then is the chosen button value
                    // reported through sendRiskAnswer.
                    String accNewFlag = app.qqAccountInfo.basicInfo.newAccountFlag;
                    if ("2".equals(riskType)) {
                        if ("0".equals(buttonItem.value)) {
                            if ("1".equals(accNewFlag)) {
                                sendRiskAnswer(buttonItem.value);
                            }
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(accNewFlag)) {
                                sendRiskAnswer(buttonItem.value);
                                onLoginSuccess();
                            } else {
                                onLoginSuccess();
                            }
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            String mutualInfoParams = app.qqAccountInfo.basicInfo.mutualInfo;
                            if (!TextUtils.isEmpty(mutualInfoParams)) {
                                if (mutualInfoParams.toLowerCase().startsWith("http") || mutualInfoParams.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(mutualInfoParams);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = mutualInfoParams.split(",")[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            onLoginSuccess();
        }
    }

    /**
     * @desc: 登录成功
     */
    private void onLoginSuccess() {
        // When the server asks for a password change, the trade login is not marked done here;
        // that happens on reply 25 after modfiyPwd succeeds.
        if ("1".equals(app.qqAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPasswordDialog();
        } else {
            //设置是否交易状态
            app.isTradeLogin = true;
            //登录成功后HeartBeat
            finishLogin();
            //保存登录时间
            saveLoginTime();
            // Closes the hosting activity once the heartbeat, account history and login time are
            // saved.
            getActivity().finish();
        }
    }

    private void showModifyPasswordDialog() {
        // The dialog's confirm callback passes the inflated view to modfiyPwd, which reads the
        // three password fields from it.
        View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String items, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Requires old, new and confirmation values to be non-empty and the last two to match,
     * stopping with a toast at the first failure. The new value is kept in newPassword so reply 25
     * can store it.
     */
    public void modfiyPwd(View view) {
        EditText oldPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText againPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String oldPwdStr = oldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwdStr)) {
            showToast("请输入原密码");
            return;
        }

        String newPwdStr = newPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwdStr)) {
            showToast("请输入新密码");
            return;
        }

        String againPwdStr = againPwd.getText().toString().trim();
        if (TextUtils.isEmpty(againPwdStr)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(newPwdStr, againPwdStr)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }

        newPassword = newPwdStr;
        // The kind is passed as 4; the reply comes back as what 100 with arg1 25.
        sendModifyPasswordRequest(oldPwdStr, newPwdStr, 4);
    }

    private void sendRiskAnswer(String riskValue) {
        // Rebinds the shared connection's handler so the reply reaches processMessage. Every
        // request method below does the same because other screens may use the same connection.
        app.mTradeqqNet.setHandler(handler);

        AccountRequest fieldSet = new AccountRequest();
        // The account id goes in code, the trade password saved at login in name and the button
        // value in market.
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.market = riskValue;
        app.mTradeqqNet.sendConfirmation(fieldSet);
    }

    /**
     * First step of the risk-questionnaire chain. Its reply 36 triggers requestAnswers, whose
     * reply 37 triggers requestPaper.
     */
    private void requestQuestions(String protolType) {
        app.mTradeqqNet.setHandler(handler);

        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.value = protolType;
        app.mTradeqqNet.queryQuestions(fieldSet);
    }

    private void requestAnswers(String typeID) {
        app.mTradeqqNet.setHandler(handler);

        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.value = typeID;
        app.mTradeqqNet.queryAnswers(fieldSet);
    }

    private void requestPaper(String typeID) {
        app.mTradeqqNet.setHandler(handler);

        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;
        fieldSet.value = typeID;
        app.mTradeqqNet.queryPaper(fieldSet);
    }

    /**
     * The account id and saved trade password identify the user; the old and new values travel in
     * name and value.
     */
    private void sendModifyPasswordRequest(String oldPwd, String newPwd, int pwdType) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.name = oldPwd;
        item.value = newPwd;
        item.kind = pwdType;
        app.mTradeqqNet.changePassword(item);
    }

    @Override
    public void initViews() {
        // authCodeMode is read here because initData and checkAuthCode both consult it.
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        brokerNameText = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountEdit = (EditText) rootView.findViewById(R.id.et_user);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        loginLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(context);
        // Restores the stored count of saved account records; updateAccountHistory scans indices
        // 0..COUNTQQ and appends at COUNTQQ+1.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(textWatcher);
        initListeners();
    }

    @Override
    public void initData() {
        // initBrokers may already call loadAccountConfig through applyBrokersInfo; the second call
        // here makes sure the options are built even when no broker is set.
        initBrokers();
        loadAccountConfig();

        // Prefills the last successful account and puts the cursor at its end.
        String account = app.spUtils.getString("account_qq");
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }

        // A saved session length wins over the app default and is copied back into
        // app.ProgressTimeQQ.
        String progressTimeQQ = app.spUtils.getString("ProgressTimeQQ_progress");
        if (!TextUtils.isEmpty(progressTimeQQ)) {
            minuteText.setText(progressTimeQQ + "分钟");
            app.ProgressTimeQQ = progressTimeQQ;
        } else {
            minuteText.setText(app.ProgressTimeQQ + "分钟");
        }
        // 是否开启验证码
        if (authCodeMode == 1) {
            // Only mode 1 shows the captcha area and draws a first captcha, so captchaCode is set
            // before checkAuthCode compares against it.
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // Starts with the stored address list narrowed to the previously selected address, if any.
        tradeAddresses = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Works out authType and the layout of the code input. It uses the saved choice, or the first
     * option's code when none is saved. With one option, that option's code picks the layout and
     * the picker button only shows its label. With several, the saved code picks the layout and
     * the matching label. With no options nothing changes.
     */
    private void refreshAuthCodeInput() {
        if (authTypes.size() > 0) {
            int authCode = app.spUtils.getInt("auth_code_qq", -1);
            if (authCode == -1) {
                authCode = authTypes.get(0).code;
            }

            if (authTypes.size() == 1) {
                if (authTypes.get(0).code == 0) {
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

                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == authCode) {
                        checkButton.setText(authTypes.get(i).label);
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
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            // The saved code wins here even when a single option with a different code decided the
            // layout above.
            authType = authCode;
        }
    }

    protected void initListeners() {
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    private void saveLoginTime() {
        // 保存登录时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String time = formatter.format(curDate);
        Logger.verbose("当前时间：" + time);
        app.spUtils.putString("login_time_qq", "" + time);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Login requires a non-empty account and password and a passing captcha check. Without the
        // phone-state permission, request 122 is made and onRequestPermissionsResult starts the
        // connection whether or not it is granted.
        if (id == R.id.btn_login_trade) {
            account = accountEdit.getText().toString().trim();
            pwd = passwordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            } else if (TextUtils.isEmpty(pwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (!checkAuthCode()) {
                return;
            }

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");

                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                startTradeConnect(tradeAddresses);
            }
        } else if (id == R.id.layout_loginqq_on) {
            // The popup's confirmed minute value is shown and saved both in preferences and in
            // app.ProgressTimeQQ.
            timePopup = new LoginSeekBarPopup(getActivity(), 0);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String progress) {
                        minuteText.setText(progress + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", progress);
                        app.ProgressTimeQQ = progress;
                    }
                });
            }
        } else if (id == R.id.iv_user) {
            // The account manager is opened with request code 0; a chosen account comes back as
            // result code 577.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {
            refreshCaptcha();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountTypes.size());
            // The picker opens only with two or more options; a single option cannot be changed.
            if (accountTypes.size() <= 1) {
                return;
            }

            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }

            showAuthTypeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * One option parsed from a comma-separated config entry; which field goes to code or extra
     * differs between account types and auth types.
     */
    private class AccountOption {
        public String label = "";
        public int code;
        public int extra;
    }

    /**
     * @desc: 加载账号配置信息
     */
    private void loadAccountConfig() {
        // Parses the config entries, separated by "|", into the two option arrays. For account
        // types, comma field 1 is the label, 2 the code and 3 the extra. For auth types, field 3
        // is the code and field 2 the extra. For example "A,7,0|B,0,0" gives account options with
        // codes 7 and 0.
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authCodeStr = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accountTypeStr);
        Logger.debug(TAG, "安全方式:" + authCodeStr);

        // Splitting an empty string still yields one element, so accountTypes always gets an entry
        // at index 0 for the fallback below.
        String[] accountStr = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountStr.length > 0) {
            for (int i = 0; i < accountStr.length; i++) {
                AccountOption typeEntity = new AccountOption();
                typeEntity.label = QuoteUtils.getField(accountStr[i], 1, ',');
                typeEntity.code = QuoteUtils.getIntField(accountStr[i], 2, ',');
                typeEntity.extra = QuoteUtils.getIntField(accountStr[i], 3, ',');

                accountTypes.put(i, typeEntity);
            }
        }

        // Uses the saved choice or, when none is saved, the first option's code. Code 7 labels the
        // field as a customer number, anything else as a fund account.
        int accountType = app.spUtils.getInt("account_type_qq", -1);
        if (accountType == -1) {
            accountType = accountTypes.get(0).code;
        }

        if (accountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }

        this.accountType = accountType;

        String[] authStr = authCodeStr.split("\\|");

        authTypes.clear();
        if (accountStr.length > 0) {
            for (int i = 0; i < authStr.length; i++) {
                AccountOption typeEntity = new AccountOption();
                typeEntity.label = QuoteUtils.getField(authStr[i], 1, ',');
                typeEntity.code = QuoteUtils.getIntField(authStr[i], 3, ',');
                typeEntity.extra = QuoteUtils.getIntField(authStr[i], 2, ',');

                authTypes.put(i, typeEntity);
            }
        }

        // Must run after authTypes is rebuilt, since it reads the options and sets authType.
        refreshAuthCodeInput();
    }

    /**
     * Preselects the last option whose code equals the current accountType, or the first when none
     * match. A choice is saved under account_type_qq and updates the field label.
     */
    private void showAccountTypeDialog(SparseArray<AccountOption> accountTypes) {
        final SparseArray<AccountOption> types = accountTypes;

        String[] items = new String[types.size()];
        int checkedItem = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == accountType) {
                checkedItem = i;
            }

            items[i] = types.get(i).label;
        }

        MultiChoiceDialog choice = new MultiChoiceDialog(getActivity());
        choice.setItems(items, checkedItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String items, int position) {
                app.spUtils.putInt("account_type_qq", types.get(position).code);
                accountType = types.get(position).code;

                if (types.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        choice.show();
    }

    /**
     * Like the account-type picker but for the security method. Choosing code 0 shows the captcha
     * image and draws a new one; other codes switch to a masked numeric input and clear it.
     */
    private void showAuthTypeDialog(SparseArray<AccountOption> authTypes) {
        final SparseArray<AccountOption> types = authTypes;

        String[] items = new String[types.size()];
        int checkedItem = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).code == authType) {
                checkedItem = i;
            }

            items[i] = types.get(i).label;
        }

        MultiChoiceDialog choice = new MultiChoiceDialog(getActivity());
        choice.setItems(items, checkedItem, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String items, int position) {
                app.spUtils.putInt("auth_code_qq", types.get(position).code);
                authType = types.get(position).code;

                if (types.get(position).code == 0) {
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

                checkButton.setText(items);
            }
        });
        choice.show();
    }

    /**
     * @desc: 连接交易服务器-切换地址
     */
    private void startTradeConnect(List<String> qqTradeAddress) {
        // Clears dialogShowing so a failure on this attempt can show the error dialog. The
        // connection is built from the given addresses; a null result means none could be used.
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(qqTradeAddress);
        if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        // An already open connection goes straight to the trade login call; otherwise connect() is
        // made first. Either reply comes back through processMessage.
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * Gets a device token asynchronously and falls back to the local device id on failure, so
     * sendLoginRequest runs on both paths.
     */
    public void requestLogin(final String account, final String pwd, final int accountType) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String token) {
                sendLoginRequest(account, pwd, accountType, token);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, pwd, accountType, DeviceUtils.getDeviceId());
            }
        });
    }

    /**
     * Fills the login request from the arguments, stored phone, device details, IMEI and IMSI
     * gathered before connecting, and the config file version. A JSON copy of the request is kept
     * in app.qqLoginInfo after sending.
     */
    private void sendLoginRequest(String account, String pwd, int accountType, String callId) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);
        LoginRequest loginCmd = new LoginRequest();
        //登录者标识
        loginCmd.accountType = accountType;
        //验证方式
        loginCmd.clientType = 6;
        //交易类型
        loginCmd.flag = 0;
        //资金帐号
        loginCmd.account = account;
        //密码
        loginCmd.password = pwd;
        //手机
        loginCmd.phone = app.spUtils.getString("phone");
        loginCmd.deviceId = callId;
        //设置Mac地址
        loginCmd.macAddress = DeviceUtils.getMacAddress(context);
        //IMEI
        loginCmd.imei = app.IMEI;
        //IMSI
        loginCmd.imsi = app.IMSI;
        //version
        loginCmd.version = "V5.2.0.217(20191223-1)";
        loginCmd.fundAccount = app.yybCode;
        //Phone Model
        loginCmd.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        //验证类型
        if (authType == 4) {
            // Only method 4 sends the typed code; every other method sends an empty code, and the
            // captcha of method 0 is checked locally.
            loginCmd.authType = authType;
            loginCmd.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginCmd.authType = authType;
            loginCmd.authCode = "";
        }

        loginCmd.fileVersion = app.fileVersion;

        app.mTradeqqNet.sendAccountRequest(loginCmd);
        app.qqLoginInfo = new Gson().toJson(loginCmd);
    }

    private void finishLogin() {
        //登录成功后发心跳（保持连接）
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();
                Logger.info(TAG, "run: 开始发送心跳");
            }
        }).start();

        app.spUtils.putString("account_qq", account);
        updateAccountHistory();

        // Subscribers get an IntPair of 1 for a finished login; onActivityResult posts 0 when the
        // SMS screen is cancelled.
        EventBus.getDefault().post(new IntPair(1));
    }

    /**
     * @desc: 添加QQ登录历史
     */
    private void updateAccountHistory() {
        // Removes the first saved record whose name equals the account, then appends a fresh
        // record and stores the new count. For example, with COUNTQQ 3 and the account at index 2,
        // QQ_Account2 is removed, QQ_Account4 is written and 4 is saved, leaving a gap at index 2.
        for (int i = 0; i < app.COUNTQQ + 1; i++) {
            GroupInfo info = AccountStore.load(gson, accountStore, "QQ_Account" + i);
            if (info != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "QQ_Account" + i).name, account)) {
                    AccountStore.remove(accountStore, "QQ_Account" + i);
                    break;
                }
            }
        }
        addAccountRecord();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
    }

    /**
     * Raises the count first, so the record goes to the next unused index. The password slot is
     * left empty, and the items list the shareholder names from the login reply.
     */
    private void addAccountRecord() {
        app.COUNTQQ++;
        GroupInfo groupInfo = new GroupInfo();
        String account = this.account;
        String pwd = "";
        groupInfo.name = account;
        groupInfo.code = pwd;

        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String exchange = shareholder.name;
            GroupItem item = new GroupItem();
            item.name = exchange;
            groupInfo.items.add(item);
        }
        AccountStore.save(groupInfo, gson, accountStore, "QQ_Account" + app.COUNTQQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode. Code 0 only matters for request 1, the SMS verification
        // screen, which then closes this screen; 577 brings back an account chosen in the account
        // manager.
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    EventBus.getDefault().post(new IntPair(0));
                    getActivity().finish();
                }
                break;
            case 577:
                // Result 577 assumes data is present and carries the account extra.
                accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;
        }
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
            if (s.length() > 0) {//有字
                clearButton.setVisibility(View.VISIBLE);
            } else {//没字
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    private void refreshCaptcha() {
        // Draws four random digits as the captcha image. In debug builds with method 0 the code is
        // prefilled; outside debug builds the input is cleared.
        captchaCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaCode));
        captchaGenerator.createCaptcha(captchaCode).getBitmap().recycle();

        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeEdit.setText(captchaCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Only method 0 with authCodeMode 1 is checked. Empty input or a mismatch fails; for example,
     * drawn "4821" against typed "4812" shows an error and draws a new captcha.
     */
    private boolean checkAuthCode() {
        if (authType != 0) {
            return true;
        }

        String authCode = authCodeEdit.getText().toString().trim();
        if (authCodeMode == 1) {
            if (authCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!captchaCode.equals(authCode)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
        } else {
            return true;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 122 comes from the login tap. Placeholder strings stand in for the device ids
        // when permission is denied, and the connection starts either way.
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);

                    startTradeConnect(tradeAddresses);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";

                    startTradeConnect(tradeAddresses);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Active only when login qsdm is 0; a missing key yields -1 and skips it. A saved non-zero
     * broker code restores and applies that broker, otherwise the user is prompted. The broker row
     * opens the broker list only when no broker is set or the stock login is inactive.
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) == 0) {
            if (app.spUtils.getInt("brokers_code") != 0) {//设置过
                app.mBrokersInfo = new PairBean();
                app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
                app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
                applyBrokersInfo(app.mBrokersInfo);
            } else {
                brokerNameText.setText("请选择券商");
            }

            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            if (app.mBrokersInfo == null || !app.isGpLogin) {//现货没登录才显示
                rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
            }
        }
    }

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Receives the broker chosen on the broker list screen, on the main thread, then applies and
     * saves it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean info = bean.getInfo();
        if (info != null) {
            applyBrokersInfo(info);
            app.spUtils.putInt("brokers_code", info.code);
            app.spUtils.putString("brokers_name", info.name);
        }
    }

    /**
     * Switches the screen to a broker. The icon is looked up by resource name "appicon_" plus the
     * code, falling back to login_icon when none exists. Trade addresses are collected, the config
     * is reset and account options are reloaded for the new broker.
     */
    private void applyBrokersInfo(PairBean entity) {
        brokerNameText.setText(entity.name);
        app.mBrokersInfo = entity;

        String iconName = "appicon_" + entity.code;
        int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + imgId);
        if (imgId == 0) {
            imgId = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(imgId);

        //设置地址列表
        HashSet<String> addr = new HashSet<>();

        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters bounds the keys addr1..addrN tried; the scan stops at
            // the first missing key.
            int strCount = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= strCount; i++) {
                String serverAN = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');

                if (TextUtils.isEmpty(serverAN)) {
                    break;
                }

                // Keeps entries mentioning the broker name but not "股票", storing the text before
                // the first "|". The HashSet removes duplicates between the saved and bundled
                // lists.
                if (serverAN.contains(entity.name) && !serverAN.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + serverAN);
                    addr.add(serverAN.split("\\|")[0]);
                }
            }
        }

        IniFile localFile = new IniFile();
        // The bundled brokers.cfg is read and filtered the same way as the saved list.
        localFile.parse(localFile.readText(context, "brokers.cfg"));
        String addrList = localFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int strCount = countOccurrences(addrList, "|");
        for (int i = 1; i <= strCount; i++) {
            String localAN = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(localAN)) {
                break;
            }

            if (localAN.contains(entity.name) && !localAN.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + localAN);
                addr.add(localAN.split("\\|")[0]);
            }
        }

        // Order comes from the HashSet and is unspecified. The list is saved for the server dialog
        // and then narrowed by the saved selection.
        List<String> aa = new ArrayList<>();
        aa.addAll(addr);
        for (String str : aa) {
            Logger.debug(TAG, "Final addr--->" + str);
        }
        app.spUtils.putList(aa, "addr_trade_qq");
        tradeAddresses = filterAddresses(aa, app.spUtils.getString("select_addr_trade_qq"));

        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Counts matches of the substring, with -2 marking the first pass so the search starts at
     * index 0. For example "a|b|c" finds "|" at 1 and 3 and returns 2.
     */
    private int countOccurrences(String string, String substring) {
        int count = 0;
        int idx = -2;
        while (idx != -1) {
            if (idx == -2) {
                idx = -1;
            }
            idx = string.indexOf(substring, ++idx);
            if (idx != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * @desc: 错误提示对话框
     */
    private void showErrorDialog(String message) {
        // Stays silent while the server dialog is open. Any visible dialog is closed and replaced,
        // and OK opens the server list. Exceptions while showing are only logged.
        if (dialogShowing) {
            return;
        }

        try {
            if (dialogUtils != null && dialogUtils.isShowing()) {
                dialogUtils.cancel();
                dialogUtils.dismiss();
                dialogUtils = null;
            }
            dialogUtils = new DialogUtils(context, "提示", message, null, true);
            dialogUtils.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showServerSelectDialog();
                    dialogUtils.dismiss();
                }

                @Override
                public void onClickCancel() {
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception ex) {
            Logger.verbose(TAG + "--->DialogShow:" + ex.toString());
        }
    }

    /**
     * Does nothing without saved addresses. Each entry is labelled by its second "|" field, and
     * the entry equal to the current connection address is marked and preselected. Choosing one
     * reconnects with a list holding only that address.
     */
    private void showServerSelectDialog() {
        List<String> addresses = app.spUtils.getList("addr_trade_qq");
        String currentAddress = app.mConnectAddress.qqAddress;
        if (addresses == null || addresses.size() < 1) {
            return;
        }

        final List<String> addrList = addresses;
        List<String> names = new ArrayList<>();
        int checkItem = 0;
        int index = 0;
        for (String addr : addrList) {
            String name = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddress)) {
                name += " (当前连接服务器)";
                checkItem = index;
            }
            names.add(name);
            index++;
        }

        dialogShowing = true;
        SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
        choiceDialog.setTitle("选择交易服务器");
        choiceDialog.setItems(names, checkItem, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String item, int index) {
                List<String> addresses = new ArrayList<>();
                addresses.add(addrList.get(index));
                Logger.debug("address==选择==>" + addresses.get(0));
                startTradeConnect(addresses);

                dialogShowing = false;
            }
        });
        choiceDialog.show();
    }

    /**
     * Returns a one-element list with the first address containing the filter text. With no filter
     * text or no match, the given list itself is returned. For example ["x1","y2"] with "y" gives
     * ["y2"], and with "" gives the input list.
     */
    private List<String> filterAddresses(List<String> addresses, String feeMode) {
        List<String> list = new ArrayList<>();
        do {
            if (!TextUtils.isEmpty(feeMode)) {
                Iterator<String> iterator = addresses.iterator();
                while (iterator.hasNext()) {
                    String address = iterator.next();
                    if (address.contains(feeMode)) {
                        list.add(address);
                        break;
                    }
                }
            }
        } while (false);

        if (list.size() == 0) {
            return addresses;
        }
        return list;
    }
}
