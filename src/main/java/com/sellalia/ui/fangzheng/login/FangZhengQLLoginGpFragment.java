/*
 * Runs the stock-trading login screen. It reads broker, account-type, security-mode and branch
 * settings from INI files and preferences, checks the user's input and a locally drawn captcha,
 * then connects to a trade server and sends a login request through the app-wide trade network
 * object. Server replies arrive as Messages in processMessage. A failure redraws the captcha and
 * shows an error. A success caches the credentials and runs risk-notice dialogs, an optional
 * password change or a questionnaire fetch, and then enterTrade. State is shared through the
 * QlMobileApp singleton and preference keys, and each send re-binds the network handler to this
 * fragment.
 */
package com.sellalia.ui.fangzheng.login;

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
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 交易登录界面
 */
public class FangZhengQLLoginGpFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "FangZhengQLLoginGpFragment";
    /**
     * Branch entries as "name,code" strings built by loadBranchConfig. The field is static, so
     * every instance of this fragment shares it. BranchAdapter reads it for both the count and the
     * row text.
     */
    private static String[] depItems;
    //输入账户 密码
    private EditText userInput, pwdInput;
    //交易 登陆 按钮
    private Button loginButton;
    //登录账户类型
    private TextView accountTypeText;
    //自动登录
    private LinearLayout timeLayout;
    /**
     * Shows the auto-login minutes. The value comes from the "ProgressTimeGP_progress" preference,
     * or from app.ProgressTimeGP when nothing is saved.
     */
    private TextView minuteText;
    //提示框
    private DialogUtils tipDialog;
    //服务器选择框是否正在显示
    private boolean addressDialogShowing;
    private QlMobileApp app;
    /**
     * Serializer handed to AccountStore when saved account records are loaded and stored.
     */
    public Gson gson = new Gson();
    /**
     * Preference wrapper set in initViews and used only as the storage behind the "GP_Account"+n
     * records.
     */
    public SpUtils accountStore;
    //自动登陆minutes
    LoginSeekBarPopup timePopup;
    //登录  输入账户
    private String account, password, authCode, authCodeValue;
    //营业部
    private BranchAdapter branchAdapter = null;
    //营业部配置文件
    protected IniFile branchConfig;
    //账户类型
    private int accountType;
    //是否需要选营业部
    private int needBusiness = -1;
    private Spinner yybSpinner;
    private TextView yybText;
    /**
     * Together with branchIndex, this is written only as a side effect of BranchAdapter.getView
     * drawing the spinner's selected row. Until that row is drawn, both keep their initial values
     * ("" and -1).
     */
    private String currentBranch = "";
    private int branchIndex = -1;
    //地址列表
    private List<String> addressList;
    //是否需要验证码
    private int authCodeEnabled = -1;
    /**
     * Produces the digits held in authCode and the drawable painted onto authCodeImage. authCode
     * is the value checkAuthCode compares against.
     */
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Loaded lazily from app.getTradeCfg(). setBrokerInfo replaces it after resetting the
     * configuration, so a broker change reloads every option.
     */
    private IniFile tradeCfg = null;
    //可选账号类型
    private SparseArray<AccountTypeOption> accountTypes = new SparseArray<>();
    //验证方式
    private int authType;
    private SparseArray<AccountTypeOption> authTypes = new SparseArray<>();
    //头部
    private TextView titleText, backText, qsName;
    private ImageView userIcon, yybArrow, authCodeImage, qsIcon;
    private EditText authCodeInput;
    private Button checkButton;
    private TextView clearButton;
    private RelativeLayout yybLayout;
    private RelativeLayout authCodeLayout;
    /**
     * The single character cut from riskUrl in showRiskInfo. It is passed unchanged through the
     * question, answer and paper queries and then to RiskCheckActivity.
     */
    private String protocolIndex;
    /**
     * Attached only to userInput. It keeps the clear button visible exactly while the account
     * field has text.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        //输入框有内容时  叉出现
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Question list for the risk questionnaire. It is rebuilt on arg1 36, gets answer labels on
     * arg1 37, and is handed to RiskCheckActivity on arg1 39.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    //选择券商
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Besides returning the layout, this sets app and iniConfig, which initViews and initData both
     * read, so they depend on it running first. When the SmsSwitch flag is 1 and no phone is
     * stored, it starts AuthCodeActivity with request code 1. onActivityResult closes the host
     * activity if that returns result 0.
     */
    @Override
    public int getLayoutId() {
        app = QlMobileApp.getInstance();
        iniConfig = app.getMIniFile();
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message msg) {
        // Replies posted by the trade network object, dispatched on msg.what. Every path that ends
        // in an error redraws the captcha, so a retry always needs a fresh code.
        switch (msg.what) {
            case 205:
                dismissLoading();
                // The same failure is reported two ways: a dialog that can open the server chooser
                // when the device has network, and a plain toast when it has none.
                if (DeviceUtils.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                //设置验证码
                refreshCaptcha();
                break;
            case 107:
                // Clears the logged-in flag first. arg1 1 gets the connection dialog, and any
                // other arg1 shows msg.obj as a toast when it is a String.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                //设置验证码
                refreshCaptcha();
                break;
            case 102: {
                if (msg.obj instanceof String) {
                    String errMsg = (String) msg.obj;
                    // For broker code 34, a machine-binding reply is retried at once with authType
                    // 1. The loading indicator stays up and the early return skips the captcha
                    // refresh, because the user takes no action.
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errMsg.contains("您的账户已做过机器绑定")) {
                        Logger.info("您的账户已做过机器绑定");
                        authType = 1; // 机器绑定，重新登录
                        requestLogin(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (errMsg.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // Skips the message when a connection dialog is already visible, so two
                        // prompts never stack.
                        if (tipDialog == null || !tipDialog.isShowing()) {
                            showMessage((String) msg.obj);
                        }
                    }

                }
                //设置验证码
                refreshCaptcha();
            }
            break;
            case 100: {
                // arg1 selects the step. For 0 the inputs are re-read from the fields rather than
                // taken from onClick, and the login request is sent.
                if (msg.arg1 == 0) {
                    account = userInput.getText().toString().trim();
                    password = pwdInput.getText().toString().trim();
                    authCodeValue = authCodeInput.getText().toString().trim();
                    requestLogin(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    // Caches the mode, account type, password and auth code in gpAccountInfo. The
                    // send* methods later read tradePassword from there for the confirmation,
                    // questionnaire and password-change requests.
                    dismissLoading();
                    // 缓存登录类型
                    app.gpAccountInfo.basicInfo.authType = authType;
                    // 缓存已选账号类型
                    app.gpAccountInfo.basicInfo.accountType = accountType;
                    // 缓存已选账号密码
                    app.gpAccountInfo.basicInfo.tradePassword = password;
                    app.gpAccountInfo.basicInfo.authCode = authCodeValue;
                    // 保存
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With gpSdxEnable on, any sdxContent notice is shown first and its button
                    // leads on to showRiskInfo. Otherwise the risk flow is skipped and login goes
                    // straight to the password check.
                    if (app.gpSdxEnable) {
                        String riskContent = app.gpAccountInfo.basicInfo.sdxContent;
                        if (!TextUtils.isEmpty(riskContent)) {
                            Bundle arguments = new Bundle();
                            arguments.putString("dialog_content", riskContent);
                            arguments.putString("dialog_button", getString(R.string.ql_ok));
                            SDXFragmentDialog riskDialog = SDXFragmentDialog.newInstance(arguments);
                            riskDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    riskDialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            riskDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        checkPwdThenLogin();
                    }
                } else if (msg.arg1 == 25) {
                    // Reached after sendModifyPwd. authCodeValue already holds the new password
                    // set in modfiyPwd, so the cached auth code becomes the new one before
                    // entering trade.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.gpAccountInfo.basicInfo.authCode = authCodeValue;
                    enterTrade();
                    saveLoginTime();
                    saveBranchCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    // 取试题信息成功
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Each row is selected with getTailInt(i) before its fields are read.
                    // sortOrder is 1-based, so row 0 titled "X" becomes "1、X". Field 682 is kept
                    // as the key that answers are matched on, and the answer query follows.
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    paperItems.clear();
                    int count = recordTable2.size();

                    for (int i = 0; i < count; ++i) {
                        recordTable2.getTailInt(i);
                        int code = recordTable2.getInt(682);
                        String title = recordTable2.getString(685);
                        ServerInfo item = new ServerInfo();
                        item.code = code;
                        item.sortOrder = i + 1;
                        item.title = item.sortOrder + "、" + title;
                        paperItems.add(item);
                    }
                    sendAnswerQuery(protocolIndex);
                } else if (msg.arg1 == 37) {
                    // 取答案信息成功
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    // Each answer label is appended to the question whose code matches field 682.
                    // Rows with no matching question are dropped. The paper query then completes
                    // the chain.
                    int count = recordTable2.size();
                    for (int i = 0; i < count; ++i) {
                        recordTable2.getTailInt(i);
                        String label = recordTable2.getString(687);
                        int code = recordTable2.getInt(682);
                        ServerInfo item = ServerInfo.findByCode(code, paperItems);
                        if (item != null) {
                            item.labels.add(label);
                        }
                    }
                    sendPaperQuery(protocolIndex);
                } else if (msg.arg1 == 39) {
                    // 取试卷信息成功
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    // Launches the questionnaire with the paper title, protocol index and
                    // collected questions. The cast works because paperItems is an ArrayList,
                    // which is Serializable. Any launch failure is only printed.
                    final RecordTable2 recordTable2 = (RecordTable2) msg.obj;
                    String title = recordTable2.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", title);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }

    /**
     * Shows the riskInfo notice, or goes straight to the password check when it is empty. riskMode
     * and the button's value decide what follows. Modes empty or "0" log in for any button except
     * "0". Mode "1" logs in for "1" or "2" and opens the risk link for "3" or "4". Mode "2" also
     * sends a confirmation when riskFlag is "1".
     */
    private void showRiskInfo() {
        String riskTmp = app.gpAccountInfo.basicInfo.riskInfo;
        if (!TextUtils.isEmpty(riskTmp)) {
            Bundle arguments = new Bundle();
            arguments.putString("dialog_content", riskTmp);
            arguments.putString("dialog_button", app.gpAccountInfo.basicInfo.dialogButton);
            SDXFragmentDialog riskDialog = SDXFragmentDialog.newInstance(arguments);
            String riskMode = app.gpAccountInfo.basicInfo.riskMode;
            riskDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    riskDialog.dismiss();
                    // A button value of "0" returns here, which leaves the user on this screen
                    // without logging in.
                    if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        }
                        checkPwdThenLogin();
                    }
                    if ("1".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            return;
                        } else {
                            if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                                checkPwdThenLogin();
                            } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                                //访问网页
                                String riskTmp = app.gpAccountInfo.basicInfo.riskUrl;
                                if (!TextUtils.isEmpty(riskTmp)) {
                                    // A riskUrl not starting with http is treated as a comma list.
                                    // The first character of its second element becomes
                                    // protocolIndex, so "a,2x" gives "2", and the three-step
                                    // questionnaire query starts. A web address is opened with
                                    // ACTION_VIEW instead.
                                    if (!riskTmp.toLowerCase().startsWith("http")
                                            && !riskTmp.toLowerCase().startsWith("https")) {
                                        String[] split = riskTmp.split(",");
                                        protocolIndex = split[1].substring(0, 1);
                                        Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                        sendRiskQuery(protocolIndex);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(riskTmp));
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                    String riskFlag = app.gpAccountInfo.basicInfo.riskFlag;
                    // In mode "2", button "0" only sends the confirmation, and only when riskFlag
                    // is "1", without logging in. "1" or "2" send the confirmation under the same
                    // flag and then continue to the password check.
                    if ("2".equals(riskMode)) {
                        if ("0".equals(buttonItem.value)) {
                            //勾选  去风险评测
                            if ("1".equals(riskFlag)) {
                                sendRiskAnswer(buttonItem.value);
                            }
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(riskFlag)) {
                                //勾选  去风险评测
                                sendRiskAnswer(buttonItem.value);
                                //登录交易
                                checkPwdThenLogin();
                            } else {
                                checkPwdThenLogin();
                            }
                        } else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                            //访问网页
                            String riskTmp = app.gpAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(riskTmp)) {
                                if (!riskTmp.toLowerCase().startsWith("http")
                                        && !riskTmp.toLowerCase().startsWith("https")) {
                                    String[] split = riskTmp.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Log.d(TAG, "mutualInfoClick: " + protocolIndex);
                                    sendRiskQuery(protocolIndex);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(riskTmp));
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
            riskDialog.show(getFragmentManager(), "riskInfo");
        } else {
            checkPwdThenLogin();
        }
    }

    /**
     * A needModifyPwd value of "1" holds login back until the password change reply (arg1 25)
     * calls enterTrade. Any other value enters trade directly.
     */
    private void checkPwdThenLogin() {
        final String pwdFlag = app.gpAccountInfo.basicInfo.needModifyPwd;
        if ("1".equals(pwdFlag)) {
            showModifyPwdDialog();
        } else {
            enterTrade();
        }
    }

    //登录成功  修改密码
    private void showModifyPwdDialog() {
        // Inflated without a parent. The three password fields are read back from this view by
        // modfiyPwd when the dialog reports a choice.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setTitle("修改口令");
        dialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }

    /**
     * Checks run in order: old, new, confirmation, then equality. The first failure shows a toast
     * and sends nothing. On success the new password is kept in authCodeValue so the arg1 25 reply
     * can cache it, and the change is sent with kind 4.
     */
    public void modfiyPwd(View dialogView) {
        EditText etOldPwd = (EditText) dialogView.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) dialogView.findViewById(R.id.et_newPwd);
        EditText etNewPwd2 = (EditText) dialogView.findViewById(R.id.et_confirmPwd);
        String oldPwd = etOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etNewPwd2.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        authCodeValue = newPwd;
        sendModifyPwd(oldPwd, newPwd, 4);
    }

    /**
     * Confirmation request. The account id goes in code, the cached trade password in name, and
     * the pressed button's value in market.
     */
    private void sendRiskAnswer(String type) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = app.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.market = type;
        app.mTradegpNet.sendConfirmation(fieldSet);
    }

    /**
     * First of three chained queries. Its reply (arg1 36) triggers sendAnswerQuery, whose reply
     * (arg1 37) triggers sendPaperQuery. All three carry the same protocol index in value.
     */
    private void sendRiskQuery(String type) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = app.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = type;
        app.mTradegpNet.queryQuestions(fieldSet);
    }

    private void sendAnswerQuery(String type) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = app.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = type;
        app.mTradegpNet.queryAnswers(fieldSet);
    }

    private void sendPaperQuery(String type) {
        app.mTradegpNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.gpAccountInfo.basicInfo.accountId;
        fieldSet.name = app.gpAccountInfo.basicInfo.tradePassword;
        fieldSet.value = type;
        app.mTradegpNet.queryPaper(fieldSet);
    }

    /**
     * name carries the old password, value the new one, and kind the mode passed in. The account
     * id and cached trade password identify the session.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int authType) {
        app.mTradegpNet.setHandler(handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        paramItem.password = app.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = authType;
        app.mTradegpNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        // The shared title bar is hidden for this embedded screen.
        View tvTitle = rootView.findViewById(R.id.rl_title);
        tvTitle.setVisibility(View.GONE);

        // Read here so that initData, which runs later, already knows whether to show and draw the
        // captcha.
        authCodeEnabled = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        backText = (TextView) rootView.findViewById(R.id.tv_back);
        qsName = (TextView) rootView.findViewById(R.id.tv_qs);
        qsIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        userInput = (EditText) rootView.findViewById(R.id.et_user);
        pwdInput = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);

        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteText = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeInput = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);

        clearButton = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        // COUNTGP is the highest slot number used by the "GP_Account"+n records. saveGpAccount
        // scans up to it and writes past it.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        userInput.addTextChangedListener(textWatcher);
        initListeners();
    }

    //监听，
    protected void initListeners() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // setupBroker may already call loadTradeConfig through setBrokerInfo, so the trade config
        // can be parsed twice during startup. Both passes give the same result for the same
        // config.
        setupBroker();
        loadTradeConfig();
        titleText.setText(R.string.ql_gp_trade_login);
        String account = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(account)) {
            userInput.setText(account);
            userInput.setSelection(userInput.getText().toString().trim().length());
        }
        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            // 验证码
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved minute count overrides app.ProgressTimeGP, and the app value is updated so other
        // screens see the saved choice.
        final String ProgressTimeGP = app.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(ProgressTimeGP)) {
            minuteText.setText(ProgressTimeGP + "分钟");
            app.ProgressTimeGP = ProgressTimeGP;
        } else {
            minuteText.setText(app.ProgressTimeGP + "分钟");
        }
        //获取服务器地址列表
        List<String> addressList = app.spUtils.getList("addr_trade_gp");
        String savedAddress = app.spUtils.getString("select_addr_trade_gp");
        addressList = filterAddresses(addressList, savedAddress);
        this.addressList = addressList;
    }

    /**
     * Lays out the auth-code row. The preselected mode comes from the "auth_code_gp" preference,
     * or the first option's code when none is saved. With one option the layout follows that
     * option's code. With several, the button shows the label of the selected code. Nothing
     * changes when no modes are configured.
     */
    private void updateAuthCodeView() {
        if (authTypes.size() > 0) {
            int selectedAuthType = app.spUtils.getInt("auth_code_gp", -1);
            if (selectedAuthType == -1) {
                AccountTypeOption option = authTypes.get(0);
                selectedAuthType = option.code;
            }
            if (authTypes.size() == 1) {
                // 只有一种验证方式
                if (authTypes.get(0).code == 0) {
                    // 验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    // 口令
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    checkButton.setText(authTypes.get(0).label);
                }
            } else {
                // The first option whose code equals the selection supplies the button text. When
                // none matches, the text is left unchanged.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).code == selectedAuthType) {
                        checkButton.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (selectedAuthType == 0) {
                    // 验证码
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeImage.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    // 口令
                    authCodeImage.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
            }
            // authType changes only here when options exist, so with an empty option list it keeps
            // its previous value.
            authType = selectedAuthType;
        }
    }

    /**
     * Parses "|"-separated entries whose ","-separated fields 1, 2 and 3 hold label, code and
     * mode. For security modes, fields 3 and 2 supply code and mode instead. It then restores the
     * saved account type, sets the account label, and refreshes the auth-code row and branch
     * settings.
     */
    private void loadTradeConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authTypeStr = tradeCfg.getString("login", "安全方式", "");
        app.fileVersion = tradeCfg.getString("base", "ver", "");
        // The pipe is escaped because split takes a regex. An empty config string still splits
        // into one empty entry, so option 0 always exists for the default lookup below.
        String[] accountTypeItems = accountTypeStr.split("\\|");
        accountTypes.clear();

        if (accountTypeItems.length > 0) {
            for (int i = 0; i < accountTypeItems.length; i++) {
                AccountTypeOption option = new AccountTypeOption();
                option.label = QuoteUtils.getField(accountTypeItems[i], 1, ',');
                option.code = QuoteUtils.getIntField(accountTypeItems[i], 2, ',');
                option.mode = QuoteUtils.getIntField(accountTypeItems[i],3,',');
                accountTypes.put(i, option);
            }
        }

        // 缓存保存的账号类型
        accountType = app.spUtils.getInt("account_type_gp", -1);
        // -1 means nothing saved, so the first configured option's code is used.
        if (accountType == -1) {
            AccountTypeOption option = accountTypes.get(0);
            accountType = option.code;
        }
        // Code 7 is labelled as a customer number, and every other code as a fund account.
        if (accountType == 7) {
            accountTypeText.setText("账户类型(客户号)");
        } else {
            accountTypeText.setText("账户类型(资金账号)");
        }

        String[] authTypeItems = authTypeStr.split("\\|");
        authTypes.clear();
        if (accountTypeItems.length > 0) {
            for (int i = 0; i < authTypeItems.length; i++) {
                AccountTypeOption option = new AccountTypeOption();
                option.label = QuoteUtils.getField(authTypeItems[i], 1, ',');
                option.code = QuoteUtils.getIntField(authTypeItems[i], 3, ',');
                option.mode = QuoteUtils.getIntField(authTypeItems[i],2,',');
                authTypes.put(i, option);
            }
        }
        updateAuthCodeView();
        loadBranchConfig();
    }

    /**
     * Branch entries come from keys dep1..depN under trade_zhongtai, where N is DepAccount. Empty
     * keys are skipped, and fields 1 and 3 are kept as "name,code". The spinner position is then
     * restored from the saved branch index.
     */
    private void loadBranchConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String isChooseHeadquarters = tradeCfg.getString("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(isChooseHeadquarters, "yes")) {
            needBusiness = 1;
        } else {
            needBusiness = -1;
        }

        if (needBusiness == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            branchConfig = app.getTradZtMIniFile();

            int all = branchConfig.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depList = new ArrayList<>();
            for (int i = 0; i < all; i++) {
                String str = branchConfig.getString("trade_zhongtai", "dep" + (i + 1), "");
                if (str.length() > 0) {
                    String brokers = QuoteUtils.getField(str, 1, ',');
                    int code = QuoteUtils.getIntField(str, 3, ',');
                    depList.add(brokers + "," + code);
                }
            }
            depItems = depList.toArray(new String[0]);
            branchAdapter = new BranchAdapter();
            yybSpinner.setAdapter(branchAdapter);
            int savedBranch = getSavedBranch();
            yybSpinner.setSelection(savedBranch);
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }

    //监听点击事件
    @Override
    public void onClick(final View v) {
        // Login runs its checks in order: account, password, captcha, then the READ_PHONE_STATE
        // permission. Without that permission it requests it with code 122 and continues in
        // onRequestPermissionsResult, which connects whether or not it is granted.
        int viewId = v.getId();
        if (viewId == R.id.btn_login_trade) {
            account = userInput.getText().toString().trim();
            password = pwdInput.getText().toString().trim();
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
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(addressList);
            }
        } else if (viewId == R.id.layout_logingp_on) {
            // A fresh popup is built on each tap. The chosen minutes go to the label, the
            // preference and app.ProgressTimeGP.
            timePopup = new LoginSeekBarPopup(getActivity(), 1);
            timePopup.setAnimationStyle(R.style.PopupAnimation);
            if (timePopup.isShowing()) {
                timePopup.dismiss();
            } else {
                timePopup.showAtLocation(timeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                timePopup.isShowing();
                timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String progress) {
                        minuteText.setText(progress + "分钟");
                        app.spUtils.putString("ProgressTimeGP_progress", progress);
                        app.ProgressTimeGP = progress;
                    }
                });
            }
        } else if (viewId == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (viewId == R.id.iv_user) {
            // Request code 2. A returned result of 0x241 puts the chosen account into the account
            // field.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (viewId == R.id.iv_authCode) {
            refreshCaptcha();
        } else if (viewId == R.id.iv_accType) {
            // The picker opens only when there is more than one choice, and a single option is
            // never offered.
            if (accountTypes.size() > 1) {
                //多种类型
                showAccountTypePicker(accountTypes);
            }
        } else if (viewId == R.id.bt_check) {
            if (authTypes.size() > 1) {
                showAuthTypePicker(authTypes);
            }
        } else if (viewId == R.id.tv_clear) {
            userInput.setText("");
        }
    }

    /**
     * Preselects the option whose code equals accountType, or index 0 when none matches. A choice
     * saves the code to "account_type_gp" and updates the label, with code 7 again meaning
     * customer number.
     */
    private void showAccountTypePicker(final SparseArray<AccountTypeOption> options) {
        int selectedIndex = 0;
        String[] accounts = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            AccountTypeOption option = options.get(i);
            if (option.code == accountType) {
                selectedIndex = i;
            }
            accounts[i] = option.label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(accounts, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                app.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Same pattern for security modes. Choosing code 0 shows and redraws the captcha. Any other
     * code hides the image, masks the field as a numeric password and clears it. The button takes
     * the chosen label.
     */
    private void showAuthTypePicker(final SparseArray<AccountTypeOption> options) {
        int selectedIndex = 0;
        String[] authTypeArrays = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            AccountTypeOption option = options.get(i);
            if (option.code == authType) {
                selectedIndex = i;
            }
            authTypeArrays[i] = option.label;
        }

        MultiChoiceDialog dialog = new MultiChoiceDialog(getActivity());
        dialog.setItems(authTypeArrays, selectedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                app.spUtils.putInt("auth_code_gp", options.get(position).code);
                authType = options.get(position).code;
                if (options.get(position).code == 0) {
                    // 验证码
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    // 口令
                    authCodeImage.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");
                }
                checkButton.setText(choiceText);
            }
        });
        dialog.show();
    }


    //连接交易
    private void connectTrade(List<String> serverAddrList) {
        // Reset so that failure dialogs raised by this attempt are not suppressed by an earlier
        // server choice.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(serverAddrList);

        // initGpTradeNet builds the network object from the list. A null result means no usable
        // address, so the loading indicator is dropped and nothing is sent.
        if (app.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
        // When not connected, it connects with the default address. When already connected, it
        // sends the connectTrade handshake directly. Either way the reply comes back through
        // processMessage.
        if (!app.mTradegpNet.isNetConnected()) {
            app.mTradegpNet.connectDefault();  //连接服务器
        } else {
            app.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Resolves the device id asynchronously and then sends the login. If resolution fails, the
     * locally derived DeviceUtils.getDeviceId() is used, so a login is sent in both cases.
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
     * Builds the request from the arguments and from app state. fundAccount is app.yybCode, the
     * code of the branch row the spinner last drew as selected. The whole request, password
     * included, is also kept as JSON in app.gpLoginInfo.
     */
    private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
        app.mTradegpNet.setHandler(handler);
        LoginRequest quest = new LoginRequest();
        quest.accountType = accountType;
        quest.clientType = 0;
        quest.flag = 0;
        quest.account = account;
        quest.password = password;
        quest.phone = app.spUtils.getString("phone");
        quest.deviceId = deviceId;
        quest.macAddress = DeviceUtils.getDeviceId(getActivity());
        quest.imei = app.IMEI;
        quest.imsi = app.IMSI;
        quest.version = "V5.2.0.217(20191223-1)";
        quest.fundAccount = app.yybCode;
        quest.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
        // 验证码登录方式
        if (this.authType == 4) {
            //验证码登录了，上传口令
            quest.authType = this.authType;
            quest.authCode = authCodeInput.getText().toString().trim();
        } else {
            //口令登录 上传验证码为空串
            quest.authType = this.authType;
            quest.authCode = "";
        }
        quest.fileVersion = app.fileVersion;
        app.mTradegpNet.sendLoginRequest(quest);
        app.gpLoginInfo = new Gson().toJson(quest);
    }

    private void enterTrade() {
        // Marks the session logged in, remembers the account for the next launch, updates the
        // saved-account list, posts a sticky IntPair event, stores time and branch, and starts the
        // heartbeat on its own thread so the main thread is not blocked. It then closes the host
        // activity.
        app.isGpLogin = true;
        app.spUtils.putString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().postSticky(new IntPair(2, 3));
        saveLoginTime();
        saveBranchCode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        getActivity().finish();
    }

    /**
     * Removes the first stored record whose name equals the account, scanning slots 0..COUNTGP,
     * and appends a new one in the next slot. With COUNTGP 3 and the account in GP_Account2, slot
     * 2 is removed, GP_Account4 is written and 4 is saved. Freed slots are not reused.
     */
    private void saveGpAccount() {
        for (int i = 0; i < app.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, account)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
    }

    //保存股票账号
    private void saveAccountRecord() {
        // The counter goes up before saving, so each new record takes a slot number one past the
        // previous highest.
        app.COUNTGP += 1;
        GroupInfo groupBean = new GroupInfo();
        groupBean.name = account;
        groupBean.code = "";
        // Only shareholder names are copied into the record's items. The record's code is left
        // empty.
        for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
            GroupItem item = new GroupItem();
            item.name = shareholder.name;
            groupBean.items.add(item);
        }
        AccountStore.save(groupBean, gson, accountStore, "GP_Account" + app.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String time = dateFormat.format(date);
        Logger.info("当前时间：" + time);
        app.spUtils.putString("login_time_gp", "" + time);
    }

    //返回 选择账号， 选择券商
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on resultCode. 0 closes the host only for request 1, the SMS verification
        // screen. 0x241 fills in the account returned by the account manager and expects data to
        // be present.
        switch (resultCode) {
            case 0:
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case 0x241: {
                String account = data.getStringExtra("account_gp_zjzh");
                userInput.setText(account);
            }
            break;
        }
    }

    /**
     * Writes branchIndex only when branches are in use. That index is whatever BranchAdapter last
     * recorded for the selected row.
     */
    private void saveBranchCode() {
        if (needBusiness == 1) {
            app.spUtils.putInt("Busines_Code", branchIndex);
        }
    }

    /**
     * Returns the saved branch index, which loadBranchConfig uses as the spinner position.
     */
    private int getSavedBranch() {
        int result = 0;
        String code = "" + app.spUtils.getInt("Busines_Code");
        if (!TextUtils.isEmpty(code)) {
            result = app.spUtils.getInt("Busines_Code");
        }
        return result;
    }

    /**
     * Draws four new random digits into authCode and paints them onto the captcha image. Debug
     * builds in captcha mode pre-fill the input. Non-debug builds clear it, so an old entry never
     * matches a new code.
     */
    private void refreshCaptcha() {
        authCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(authCode));
        captchaGenerator.createCaptcha(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authType == 0) {
                authCodeInput.setText(authCode);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    //点击登录时，判断验证码是否正确
    private boolean checkAuthCode() {
        // Only captcha mode (authType 0) with the LoginAuthCode switch on is checked. Every other
        // combination passes.
        if (authType != 0) {
            return true;
        }
        String auth = authCodeInput.getText().toString().trim();
        if (authCodeEnabled == 1) {
            //可获取验证码
            if (auth.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            } else if (!authCode.equals(auth)) {
                showMessage("验证码不正确!");
                refreshCaptcha();
                return false;
            }
            return true;
        }
        return true;
    }

    //获取IMEI权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122: {
                // Both outcomes connect. A denial stores fixed placeholder strings in place of
                // IMEI and IMSI, so the login request still carries values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(getActivity());
                    app.IMSI = DeviceUtils.getImsi(getActivity());
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
            }
        }
    }

    /**
     * Active only when the qsdm setting is exactly 0. The default of -1 for a missing setting
     * returns at once. A non-zero saved broker code restores that broker and its addresses.
     * Otherwise the name prompts the user to pick one.
     */
    public void setupBroker() {
        int brokerCode = iniConfig.getInt("login", "qsdm", -1);
        if (brokerCode != 0) {
            return;
        }

        int savedBrokersCode = app.spUtils.getInt("brokers_code");
        if (savedBrokersCode != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            setBrokerInfo(app.mBrokersInfo);
        } else {
            qsName.setText("请选择券商");
        }

        // 账户类型
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);

        // The broker row opens the broker picker only while no broker is set or trading is not
        // logged in.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    /**
     * Receives the broker chosen in QLSelectBrokersActivity on the main thread. It applies the
     * broker and persists its code and name, so setupBroker restores it on the next launch. A null
     * broker is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean bean) {
        PairBean brokersInfo = bean.getInfo();
        if (brokersInfo == null) return;

        setBrokerInfo(brokersInfo);
        app.spUtils.putInt("brokers_code", brokersInfo.code);
        app.spUtils.putString("brokers_name", brokersInfo.name);
    }

    /**
     * Sets the broker name and its "appicon_"+code mipmap, falling back to the default icon when
     * that id is 0. It then collects trade addresses for this broker from the "addr_list"
     * preference and from brokers.cfg, saves them, narrows them to the saved server, and reloads
     * the broker's trade config.
     */
    private void setBrokerInfo(PairBean info) {
        qsName.setText(info.name);
        app.mBrokersInfo = info;
        String imgName = "appicon_" + info.code;
        int readId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + readId);
        if (readId == 0) {
            readId = R.mipmap.login_icon;
        }
        qsIcon.setImageResource(readId);

        //获取地址列表
        HashSet<String> tempTradeAddrList = new HashSet<String>();
        String serverAddrList = app.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of "|" characters gives how many addrN keys to try. The loop stops at the
            // first missing key. Entries must mention the broker name but not 期权 (options), and
            // only the part before the first "|" is kept.
            int addrCount = countSubstring(serverAddrList, "|");
            for (int i = 1; i <= addrCount; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(info.name) && !addr.contains("期权")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    tempTradeAddrList.add(addr.split("\\|")[0]);
                }
            }
        }

        IniFile iniFile = new IniFile();
        String ini = iniFile.readText(context, "brokers.cfg");
        iniFile.parse(ini);
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int addrCount = countSubstring(addrList, "|");
        for (int i = 1; i <= addrCount; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.name) && !addr.contains("期权")) {
                Logger.debug(TAG, "localaddr:" + addr);
                tempTradeAddrList.add(addr.split("\\|")[0]);
            }
        }

        ArrayList<String> list = new ArrayList<>();
        list.addAll(tempTradeAddrList);
        for (String address : list) {
            Logger.debug(TAG, "Final addr--->" + address);
        }
        app.spUtils.putList(list, "addr_trade_gp");
        addressList = filterAddresses(list, app.spUtils.getString("select_addr_trade_gp"));
        Logger.debug(TAG, "读取配置文件:" + "trade_server" + info.code + ".ini");
        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadTradeConfig();
    }

    /**
     * Counts occurrences of substr. The -2 sentinel makes the first search start at 0, and each
     * later search starts one past the last hit. "a|b|c" gives 2, and an empty string gives 0.
     */
    private int countSubstring(String str, String substr) {
        int position = -2;
        int count = 0;
        while (position != -1) {
            if (position == -2) {
                position = -1;
            }
            position = str.indexOf(substr, position + 1);
            if (position != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 显示连接提示框
     *
     * @param message
     */
    private void showErrorDialog(String message) {
        // Suppressed while the server chooser is open. Any dialog already showing is replaced. OK
        // opens the server chooser and cancel just closes. Exceptions while showing are only
        // logged.
        if (addressDialogShowing) {
            return;
        }
        try {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.cancel();
                tipDialog.dismiss();
                tipDialog = null;
            }
            tipDialog = new DialogUtils(context, "提示", message, null, true);
            tipDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressChooser();
                    tipDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    tipDialog.dismiss();
                }
            });
            tipDialog.show();
        } catch (Exception e) {
            Logger.info(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the saved servers using field 2 of each "|"-separated entry as the label. The one
     * equal to the current gpAddress is marked and preselected. With no saved servers it returns
     * without setting addressDialogShowing.
     */
    private void showAddressChooser() {
        final List<String> addresses = app.spUtils.getList("addr_trade_gp");
        final String currentAddress = app.mConnectAddress.gpAddress;
        int selectedIndex = 0;
        if (addresses == null || addresses.size() < 1) {
            return;
        }
        List<String> labels = new ArrayList<>();
        int i = 0;
        for (String address : addresses) {
            String label = QuoteUtils.getField(address, 2, '|');
            if (TextUtils.equals(address, currentAddress)) {
                label += " (当前连接服务器)";
                selectedIndex = i;
            }
            labels.add(label);
            i++;
        }

        addressDialogShowing = true;
        SingleChoiceDialog dialog = new SingleChoiceDialog(context);
        dialog.setTitle("选择交易服务器");
        dialog.setItems(labels, selectedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String itemText, int position) {
                // Connects using only the chosen address. connectTrade also clears
                // addressDialogShowing, so error dialogs can appear again.
                final List<String> selected = new ArrayList<>();
                selected.add(addresses.get(position));
                Logger.debug("address==选择==>" + selected.get(0));
                connectTrade(selected);
                addressDialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Returns a one-element list with the first address containing savedAddress. When savedAddress
     * is empty or nothing matches, the input list itself is returned. With ["A1","B2","B3"] and
     * "B" the result is ["B2"].
     */
    private List<String> filterAddresses(List<String> addresses, String savedAddress) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(savedAddress)) {
            for (String address : addresses) {
                if (address.contains(savedAddress)) {
                    result.add(address);
                    break;
                }
            }
        }
        if (result.size() == 0) {
            return addresses;
        }
        return result;
    }

    /**
     * label is shown in the pickers and the auth button. code is what gets saved in preferences
     * and sent as accountType or authType.
     */
    private class AccountTypeOption {
        public String label = "";
        public int code;
        public int mode;
    }

    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A zero count before loadBranchConfig fills depItems keeps the spinner empty.
            return depItems == null ? 0 : depItems.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through ViewHolder. Drawing the spinner's selected position also records
         * that branch, its index and app.yybCode from the part after the comma, which is how the
         * login request and saveBranchCode learn the current branch.
         */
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
            String[] str = depItems[position].split(",");
            if (position == yybSpinner.getSelectedItemPosition()) {
                currentBranch = depItems[position];
                branchIndex = position;
                app.yybCode = str[1];
            }
            holder.textView.setText(str[0] + "");
            return convertView;
        }

        public final class ViewHolder {
            public TextView textView;
        }
    }
}
