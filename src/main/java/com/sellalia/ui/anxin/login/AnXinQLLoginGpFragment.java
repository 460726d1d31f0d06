/*
 * Drives the stock-trading login screen: it reads broker and login options from INI configuration,
 * shows the account, password, captcha or token fields and an optional branch spinner, and carries
 * the user through connection, login and the follow-up steps. A tap on the login button checks the
 * input and phone-state permission, then calls connectTrade. Server replies come back as Messages
 * to processMessage, which sends the login request, runs the pending-items query, the optional
 * password change and the risk-questionnaire chain, and ends in onLoginSuccess. State is held in
 * fields here and in the shared QlMobileApp object (connection, account info, preferences).
 */
package com.sellalia.ui.anxin.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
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
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.IntPair;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AnXinQLLoginGpFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag used for the Logger and Log calls.
     */
    static final String TAG = "AnXinQLLoginGpFragment";
    public Gson gson;
    /**
     * Minutes-setting popup, rebuilt on each tap of the progress row.
     */
    LoginSeekBarPopup progressPopup;
    /**
     * Shows the clear button while the account field has text and hides it when the field is
     * empty.
     */
    TextWatcher clearWatcher;

    private TextView titleView;
    private TextView backView;
    private RelativeLayout yybLayout;
    private ImageView yybArrow;
    private EditText userEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private EditText authCodeEdit;
    private ImageView authCodeImage;
    private Spinner yybSpinner;
    private DeptAdapter deptAdapter;
    private TextView yybText;
    private Button loginButton;
    private Button checkButton;
    private LinearLayout progressLayout;
    private TextView minuteView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    /**
     * INI file that lists the branch entries, loaded only when branch selection is enabled.
     */
    protected IniFile tradeZtIni;
    /**
     * Static array of "name,code" entries, so it is shared by every instance of the fragment;
     * DeptAdapter reads it for the spinner rows.
     */
    private static String[] deptList;
    private String selectedDept;
    /**
     * Position of the branch the spinner shows as selected, set as a side effect in
     * DeptAdapter.getView; stays -1 until then.
     */
    private int selectedDeptIndex;
    /**
     * 1 when the trade config asks for branch selection, otherwise -1; saveBusinessCode stores a
     * branch only in mode 1.
     */
    private int yybMode;
    private IniFile tradeCfg;
    /**
     * Code of the chosen account type; 7 shows the customer-number label, any other value the
     * fund-account label.
     */
    private int accountType;
    /**
     * Account-type options keyed by their position in the config string, so index 0 is the first
     * entry.
     */
    private SparseArray<OptionItem> accountTypes;
    /**
     * Chosen security method: 0 means the local picture captcha, 4 sends the typed code with the
     * login, and the config may list other codes.
     */
    private int authCodeType;
    private SparseArray<OptionItem> authCodeTypes;
    private RelativeLayout authCodeLayout;
    public SpUtils accountStore;
    /**
     * Value of LoginAuthCode/authcode; only 1 shows the code row and makes checkAuthCode compare
     * the captcha.
     */
    private int authCodeMode;
    private ImageView userIcon;
    private TextView clearView;
    private CaptchaGenerator captchaGenerator;
    /**
     * Digits drawn on the current captcha image; checkAuthCode compares the typed text against it.
     */
    private String captchaCode;
    /**
     * Questionnaire entries built from the replies with arg1 36 and 37 and passed to
     * RiskCheckActivity.
     */
    private List<ServerInfo> questions;
    private QlMobileApp mobileApp;
    private String accountNo;
    private String password;
    private String authCode;
    /**
     * Addresses that connectTrade uses, narrowed by filterAddresses to the saved preferred address
     * when one matches.
     */
    private List<String> tradeAddrs;
    private DialogUtils errorDialog;
    /**
     * Set while the server chooser is open, so showErrorDialog does not open another dialog over
     * it; connectTrade clears it.
     */
    private boolean dialogShowing;
    /**
     * Index passed to the question, answer and paper requests and to RiskCheckActivity.
     */
    String protocolIndex;

    public AnXinQLLoginGpFragment() {
        gson = new Gson();
        deptAdapter = null;
        yybMode = -1;
        selectedDept = "";
        selectedDeptIndex = -1;
        tradeCfg = null;
        accountTypes = new SparseArray<>();
        authCodeTypes = new SparseArray<>();
        authCodeMode = -1;
        captchaGenerator = new CaptchaGenerator();
        questions = new ArrayList<>();
        clearWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the text length after every edit, so clearing the field in any way also
                // hides the button.
                if (editable.length() > 0) {
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    clearView.setVisibility(View.GONE);
                }
            }
        };
    }

    @Override
    public int getLayoutId() {
        // mobileApp and iniConfig are assigned here and read later by initViews and initData, so
        // this method has to run before them.
        mobileApp = app;
        iniConfig = app.getMIniFile();
        // When the SMS switch is 1 and no phone number is saved, the SMS check screen opens first;
        // onActivityResult closes this screen if that request is cancelled.
        if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void processMessage(Message message) {
        // Set only when the pending-items query returns at least one row.
        boolean hasPendingItems = false;
        // The outer branches test message.what and the inner ones message.arg1, and each pair
        // selects the next step of the login sequence.
        if (message.what == 100) {
            // Reads the fields again before logging in, because the server reply can arrive after
            // the user has edited them.
            if (message.arg1 == 0) {
                accountNo = userEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();
                authCode = authCodeEdit.getText().toString().trim();
                loginTrade(accountNo, password, accountType);
            } else if (message.arg1 == 1) {
                dismissLoading();
                mobileApp.gpAccountInfo.basicInfo.authType = authCodeType;
                mobileApp.gpAccountInfo.basicInfo.accountType = accountType;
                mobileApp.gpAccountInfo.basicInfo.tradePassword = password;
                mobileApp.gpAccountInfo.basicInfo.authCode = authCode;
                mobileApp.spUtils.putString("ACCOUNT" + accountNo, "");
                mobileApp.isGpLogin = true;
                queryMessages();
            } else if (message.arg1 == 25) {
                showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                mobileApp.gpAccountInfo.basicInfo.authCode = authCode;
                mobileApp.isGpLogin = true;
                onLoginSuccess();
                saveLoginTime();
                saveBusinessCode();
                getActivity().finish();
            } else if (message.arg1 == 36) {
                Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                RecordTable2 recordTable2 = (RecordTable2) message.obj;
                this.questions.clear();
                int size = recordTable2.size();
                // getTailInt(i) is called for each row before that row's fields are read.
                for (int i = 0; i < size; i++) {
                    recordTable2.getTailInt(i);
                    int code = recordTable2.getInt(682);
                    String string = recordTable2.getString(685);
                    ServerInfo serverInfo = new ServerInfo();
                    serverInfo.code = code;
                    serverInfo.sortOrder = i + 1;
                    serverInfo.title = serverInfo.sortOrder + "、" + string;
                    this.questions.add(serverInfo);
                }
                requestAnswers(this.protocolIndex);
            } else if (message.arg1 == 37) {
                Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                RecordTable2 recordTable22 = (RecordTable2) message.obj;
                int size = recordTable22.size();
                for (int i = 0; i < size; i++) {
                    recordTable22.getTailInt(i);
                    String answer = recordTable22.getString(687);
                    ServerInfo findByCode = ServerInfo.findByCode(recordTable22.getInt(682), this.questions);
                    if (findByCode != null) {
                        findByCode.labels.add(answer);
                    }
                }
                requestPaper(this.protocolIndex);
            } else if (message.arg1 == 39) {
                Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                String paperTitle = ((RecordTable2) message.obj).getString(693);
                try {
                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("paper_title", paperTitle);
                    bundle.putString("protical_index", this.protocolIndex);
                    bundle.putInt("from_where", 2);
                    // The list is cast to Serializable for the Bundle, so the list type has to
                    // support that.
                    bundle.putSerializable("paper_item", (Serializable) this.questions);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (message.arg1 == 153) {
                if (message.obj instanceof RecordTable2) {
                    if (((RecordTable2) message.obj).size() > 0) {
                        hasPendingItems = true;
                    }
                    if (hasPendingItems) {
                        Intent intent = new Intent(getActivity(), AnXinAgencyActivity.class);
                        intent.putExtra("from_where", "from_gp");
                        intent.putExtra("token_flag", "1");
                        intent.putExtra("title", getString(R.string.txt_sdx_dbsx));
                        startActivityForResult(intent, 103);
                    } else {
                        enterTrade();
                    }
                }
            }
        } else if (message.what == 107) {
            app.isGpLogin = false;
            dismissLoading();
            if (message.arg1 == 1) {
                showErrorDialog("连接交易服务器失败!");
            } else if (message.obj instanceof String) {
                showToast((String) message.obj);
            }
            refreshAuthCode();
        } else if (message.what == 102) {
            if (message.obj instanceof String) {
                String errorMsg = (String) message.obj;
                // With broker code 34 and a machine-binding error, it switches the security method
                // to 1 and sends the login again while the loading dialog stays open.
                if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
                    Logger.info("您的账户已做过机器绑定");
                    authCodeType = 1;
                    loginTrade(accountNo, password, accountType);
                    return;
                }
                dismissLoading();
                if (errorMsg.contains("连接交易服务器失败")) {
                    showErrorDialog("连接交易服务器失败!");
                    return;
                }
            }
            // With this pair of arg values the error does not stop the user, who still enters
            // trading.
            if (message.arg2 == 108 && message.arg1 == 153) {
                enterTrade();
            }
            refreshAuthCode();
        } else if (message.what == 205) {
            dismissLoading();
            if (DeviceUtils.isNetworkAvailable(context)) {
                showErrorDialog("连接交易服务器失败!");
            } else {
                Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
            }
            refreshAuthCode();
        }
    }

    /**
     * Enters trading unless the account info marks a required password change ("1"), in which case
     * the change dialog opens first.
     */
    final void enterTrade() {
        if ("1".equals(mobileApp.gpAccountInfo.basicInfo.needModifyPwd)) {
            showModifyPwdDialog();
            return;
        }
        mobileApp.isGpLogin = true;
        onLoginSuccess();
    }

    private void showModifyPwdDialog() {
        // Inflated once, so the listener reads its fields when the user confirms.
        final View inflate = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setTitle("修改口令");
        multiChoiceDialog.setCustomView(inflate, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String str, int i) {
                modfiyPwd(inflate);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Checks the old, new and confirm fields in that order and stops at the first empty or
     * mismatched one. The new value is kept in authCode, and the reply with arg1 25 saves it.
     */
    public void modfiyPwd(View view) {
        EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        EditText etNewPwd = (EditText) view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);
        String oldPwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            showToast("请输入原密码");
            return;
        }
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
        } else if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
        } else {
            // Stored before the request is sent, so the success branch in processMessage can save
            // it.
            authCode = newPwd;
            sendModifyPwd(oldPwd, newPwd, 4);
        }
    }

    /**
     * Sends the user's answer together with the account id and trade password; setting the handler
     * first makes the reply come to processMessage.
     */
    final void sendRiskAnswer(String answer) {
        app.mTradegpNet.setHandler(this.handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = answer;
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * First step of the questionnaire chain: the reply with arg1 36 leads to requestAnswers and
     * then to requestPaper.
     */
    final void requestExamInfo(String index) {
        app.mTradegpNet.setHandler(this.handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryQuestions(accountRequest);
    }

    private void requestAnswers(String index) {
        app.mTradegpNet.setHandler(this.handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryAnswers(accountRequest);
    }

    private void requestPaper(String index) {
        app.mTradegpNet.setHandler(this.handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = index;
        app.mTradegpNet.queryPaper(accountRequest);
    }

    /**
     * Change request that sends both the old and new value with the account credentials; kind 4
     * comes from modfiyPwd.
     */
    private void sendModifyPwd(String oldPwd, String newPwd, int kind) {
        mobileApp.mTradegpNet.setHandler(this.handler);
        ParamItem paramItem = new ParamItem();
        paramItem.fundAccount = this.mobileApp.gpAccountInfo.basicInfo.accountId;
        paramItem.password = this.mobileApp.gpAccountInfo.basicInfo.tradePassword;
        paramItem.name = oldPwd;
        paramItem.value = newPwd;
        paramItem.kind = kind;
        this.mobileApp.mTradegpNet.changePassword(paramItem);
    }

    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read before initData, where it decides whether the code row is shown.
        authCodeMode = iniConfig.getInt("LoginAuthCode", "authcode", 0);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backView = (TextView) rootView.findViewById(R.id.tv_back);
        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        userEdit = (EditText) rootView.findViewById(R.id.et_user);
        pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
        accountTypeView = (TextView) rootView.findViewById(R.id.tv_type);
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_logingp_on);
        minuteView = (TextView) rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = (Spinner) rootView.findViewById(R.id.spinner_yyb);
        yybText = (TextView) rootView.findViewById(R.id.tv_yyb);
        yybLayout = (RelativeLayout) rootView.findViewById(R.id.rl_yyb_code);
        yybArrow = (ImageView) rootView.findViewById(R.id.iv_yyb2);
        userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
        authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
        authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
        clearView = (TextView) rootView.findViewById(R.id.tv_clear);
        accountStore = SpUtils.getInstance(getActivity());
        // Restores the saved-account counter that saveGpAccount uses to number its storage slots.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = (Button) rootView.findViewById(R.id.bt_check);
        userEdit.addTextChangedListener(clearWatcher);
        initListeners();
    }

    protected void initListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        // The same listener is registered on userIcon twice.
        userIcon.setOnClickListener(this);
        authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The broker is set up first, because applyBrokerInfo can reload the trade config and the
        // address list that the later steps use.
        initBrokerInfo();
        loadAccountConfig();
        titleView.setText(R.string.ql_gp_trade_login);
        String savedAccount = app.spUtils.getString("account_gp");
        if (!TextUtils.isEmpty(savedAccount)) {
            userEdit.setText(savedAccount);
            // Puts the cursor at the end of the restored account number.
            userEdit.setSelection(userEdit.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved minutes value takes priority and is copied into the app; otherwise the app's
        // current value is shown.
        String progressTime = mobileApp.spUtils.getString("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            mobileApp.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(mobileApp.ProgressTimeGP + "分钟");
        }
        // Only the first saved address that contains the preferred text is used; with no
        // preference or no match, the whole list is used.
        tradeAddrs = this.tradeAddrs = filterAddresses(mobileApp.spUtils.getList("addr_trade_gp"), mobileApp.spUtils.getString("select_addr_trade_gp"));
    }

    /**
     * Sets up the code row from the saved security method, or from the first configured one when
     * none is saved. With several options the button shows the saved label and opens a chooser;
     * with one option the button is hidden for the captcha case. The saved code is always adopted,
     * even if no option carries it.
     */
    private void updateAuthCodeView() {
        if (authCodeTypes.size() <= 0) {
            return;
        }
        int authCodeTypeCache = mobileApp.spUtils.getInt("auth_code_gp", -1);
        if (authCodeTypeCache == -1)
            authCodeTypeCache = authCodeTypes.get(0).code;
        if (authCodeTypes.size() != 1) {
            for (int i = 0; i < authCodeTypes.size(); i++) {
                if (authCodeTypes.get(i).code == authCodeTypeCache) {
                    checkButton.setText(authCodeTypes.get(i).label);
                    break;
                }
            }
            if (authCodeTypeCache == 0) {
                // Input types 2 and 18 are Android's number class and number-password variation,
                // so a captcha is typed as visible digits and a token is masked.
                authCodeEdit.setInputType(2);
                authCodeImage.setVisibility(View.VISIBLE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setHint("请输入验证码");
            } else {
                authCodeImage.setVisibility(View.GONE);
                checkButton.setVisibility(View.VISIBLE);
                authCodeEdit.setInputType(18);
                authCodeEdit.setHint("请输入口令验证码");
                authCodeEdit.setText("");
            }
        } else if (authCodeTypes.get(0).code == 0) {
            authCodeEdit.setInputType(2);
            checkButton.setVisibility(View.GONE);
            authCodeImage.setVisibility(View.VISIBLE);
            authCodeEdit.setHint("请输入验证码");
        } else {
            authCodeImage.setVisibility(View.GONE);
            checkButton.setVisibility(View.VISIBLE);
            authCodeEdit.setInputType(18);
            authCodeEdit.setHint("请口令验证码");
            authCodeEdit.setText("");
            checkButton.setText(authCodeTypes.get(0).label);
        }
        authCodeType = authCodeTypeCache;
    }

    /**
     * Parses the account-type and security-method lists from the trade config, picks the saved or
     * first account type and then updates the code row and branch settings. Because String.split
     * on an empty string still returns one element, both lists always hold at least one entry, so
     * get(0) does not return null.
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String accountTypeStr = tradeCfg.getString("login", "账号类型", "");
        String authCodeTypeStr = tradeCfg.getString("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getString("base", "ver", "");
        // Each '|' part is a comma list; for account types, field 1 is the label, field 2 the code
        // and field 3 the extra value, in the way QuoteUtils numbers them.
        String[] accountTypeList = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (accountTypeList.length > 0) {
            for (int i = 0; i < accountTypeList.length; i++) {
                OptionItem optionItem = new OptionItem();
                optionItem.label = QuoteUtils.getField(accountTypeList[i], 1, ',');
                optionItem.code = QuoteUtils.getIntField(accountTypeList[i], 2, ',');
                optionItem.extra = QuoteUtils.getIntField(accountTypeList[i], 3, ',');
                accountTypes.put(i, optionItem);
            }
        }
        int accountTypeCache = mobileApp.spUtils.getInt("account_type_gp", -1);
        if (accountTypeCache == -1) {
            accountTypeCache = accountTypes.get(0).code;
        }
        if (accountTypeCache == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = accountTypeCache;

        authCodeTypes.clear();
        String[] authCodeTypeList = authCodeTypeStr.split("\\|");
        if (accountTypeList.length > 0) {
            for (int i = 0; i < authCodeTypeList.length; i++) {
                OptionItem optionItem = new OptionItem();
                optionItem.label = QuoteUtils.getField(authCodeTypeList[i], 1, ',');
                // Security-method entries keep the code in field 3 and the extra value in field 2,
                // the reverse of the account-type layout.
                optionItem.code = QuoteUtils.getIntField(authCodeTypeList[i], 3, ',');
                optionItem.extra = QuoteUtils.getIntField(authCodeTypeList[i], 2, ',');
                authCodeTypes.put(i, optionItem);
            }
        }
        // Runs after both lists are rebuilt, so the code row reflects the current broker's config.
        updateAuthCodeView();
        loadDeptConfig();
    }

    private void loadDeptConfig() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        // Branch selection is on only when the config value is exactly "yes"; a missing key counts
        // as "no".
        if (TextUtils.equals(tradeCfg.getString("login", "是否需要设置营业部", "no"), "yes")) {
            yybMode = 1;
        } else {
            yybMode = -1;
        }
        if (yybMode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            tradeZtIni = mobileApp.getTradZtMIniFile();
            // DepAccount gives how many depN keys to read; blank entries are skipped, so deptList
            // can be shorter than the count.
            int parseInt = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
            List<String> depts = new ArrayList<>();
            for (int i = 0; i < parseInt; i++) {
                String string = tradeZtIni.getString("trade_zhongtai", "dep" + (i + 1), "");
                if (string.length() > 0) {
                    String field = QuoteUtils.getField(string, 1, ',');
                    int intField = QuoteUtils.getIntField(string, 3, ',');
                    // Keeps the name and the numeric code as "name,code"; DeptAdapter later splits
                    // this on the comma.
                    depts.add(field + "," + intField);
                }
            }
            deptList = depts.toArray(new String[0]);
            deptAdapter = new DeptAdapter();
            yybSpinner.setAdapter(deptAdapter);
            // Restores the last saved spinner position; the adapter then records the matching
            // branch when it draws that row.
            yybSpinner.setSelection(getSavedBusinessCode());
            return;
        }
        yybLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login_trade) {
            // Validation order: account, then password, then captcha; a failed captcha check shows
            // its own message.
            accountNo = userEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(accountNo)) {
                showToast("输入账户不能为空！");
            } else if (TextUtils.isEmpty(password)) {
                showToast("输入密码不能为空！");
            } else if (!checkAuthCode()) {
            } else {
                // 0 is PackageManager.PERMISSION_GRANTED. Without the permission, the request goes
                // out with code 122 and the connection is started later from
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != 0) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                    return;
                }
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(tradeAddrs);
            }
        } else if (id == R.id.layout_logingp_on) {
            progressPopup = new LoginSeekBarPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
                return;
            }
            // Gravity 81 is bottom plus horizontal centre, so the popup sits at the bottom of the
            // screen, 10 pixels up.
            progressPopup.showAtLocation(progressLayout, 81, 0, 10);
            progressPopup.isShowing();
            progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                @Override
                public void onLoginConfirmed(String str) {
                    minuteView.setText(str + "分钟");
                    // Keeps the chosen minutes in preferences and in the app, so initData shows
                    // them on the next visit.
                    mobileApp.spUtils.putString("ProgressTimeGP_progress", str);
                    mobileApp.ProgressTimeGP = str;
                }
            });
        } else if (id == R.id.iv_yyb2) {
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 2);
        } else if (id == R.id.iv_authCode) {
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // The chooser opens only when there is more than one option, because a single option
            // cannot be changed.
            if (accountTypes.size() > 1) {
                showAccountTypeDialog(accountTypes);
            }
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() > 1) {
                showAuthCodeDialog(authCodeTypes);
            }
        } else if (id == R.id.tv_clear) {
            userEdit.setText("");
        }
    }

    /**
     * Opens a single-pick list of the configured account types with the current one checked; a
     * pick saves the code, applies it and updates the label.
     */
    private void showAccountTypeDialog(final SparseArray<OptionItem> sparseArray) {
        int checkedIndex = 0;
        String[] strArr = new String[sparseArray.size()];
        for (int i = 0; i < sparseArray.size(); i++) {
            if (sparseArray.get(i).code == accountType) {
                checkedIndex = i;
            }
            strArr[i] = sparseArray.get(i).label;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setItems(strArr, checkedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String str, int i) {
                mobileApp.spUtils.putInt("account_type_gp", sparseArray.get(i).code);
                accountType = sparseArray.get(i).code;
                if (sparseArray.get(i).code == 7) {
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Works like the account-type chooser, but for the security method. Picking the captcha (code
     * 0) draws a new image; any other method hides the image and clears the field.
     */
    private void showAuthCodeDialog(final SparseArray<OptionItem> sparseArray) {
        int checkedIndex = 0;
        String[] strArr = new String[sparseArray.size()];
        for (int i = 0; i < sparseArray.size(); i++) {
            if (sparseArray.get(i).code == authCodeType) {
                checkedIndex = i;
            }
            strArr[i] = sparseArray.get(i).label;
        }
        MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(getActivity());
        multiChoiceDialog.setItems(strArr, checkedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String str, int i) {
                mobileApp.spUtils.putInt("auth_code_gp", sparseArray.get(i).code);
                authCodeType = sparseArray.get(i).code;
                if (sparseArray.get(i).code == 0) {
                    authCodeImage.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(2);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeImage.setVisibility(View.GONE);
                    authCodeEdit.setInputType(18);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(str);
            }
        });
        multiChoiceDialog.show();
    }

    /**
     * Starts a connection using the given address list. A null net object after initGpTradeNet
     * means there is no address, and the attempt stops. The reply comes to processMessage, where
     * arg1 0 leads to loginTrade.
     */
    private void connectTrade(List<String> list) {
        dialogShowing = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(list);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(this.handler);
        Logger.debug(TAG, "是否断开连接：" + mobileApp.mTradegpNet.isNetConnected());
        // A live connection is reused with a version string, while a closed one goes through
        // connectDefault.
        if (mobileApp.mTradegpNet.isNetConnected()) {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        } else {
            mobileApp.mTradegpNet.connectDefault();
        }
    }

    /**
     * Resolves a device id first and sends the login in either callback, using the id from
     * DeviceUtils when resolution fails, so a login request is sent either way.
     */
    public void loginTrade(final String account, final String pwd, final int type) {
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginRequest(account, pwd, type, deviceId);
            }

            @Override
            public void onFailure() {
                sendLoginRequest(account, pwd, type, DeviceUtils.getDeviceId());
            }
        });
    }

    private void sendLoginRequest(String account, String pwd, int type, String deviceId) {
        mobileApp.mTradegpNet.setHandler(this.handler);
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = type;
        loginRequest.clientType = 0;
        loginRequest.flag = 0;
        loginRequest.account = account;
        loginRequest.password = pwd;
        loginRequest.phone = mobileApp.spUtils.getString("phone");
        loginRequest.deviceId = deviceId;
        loginRequest.macAddress = DeviceUtils.getDeviceId(getActivity());
        loginRequest.imei = mobileApp.IMEI;
        loginRequest.imsi = mobileApp.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        // The branch code chosen in the spinner is sent in this field.
        loginRequest.fundAccount = mobileApp.yybCode;
        loginRequest.deviceModel = "" + Build.MODEL + "," + Build.VERSION.RELEASE;
        // The typed code is sent only for security method 4; every other method sends an empty
        // code.
        if (authCodeType == 4) {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = authCodeEdit.getText().toString().trim();
        } else {
            loginRequest.authType = authCodeType;
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.sendLoginRequest(loginRequest);
        // Keeps the request as JSON in the app object.
        mobileApp.gpLoginInfo = new Gson().toJson(loginRequest);
    }

    /**
     * Final success step: it saves the account, starts the heartbeat on a background thread, posts
     * a sticky IntPair(2, 3) event, saves the time and branch, and closes the activity.
     */
    private void onLoginSuccess() {
        mobileApp.isGpLogin = true;
        mobileApp.spUtils.putString("account_gp", accountNo);
        saveGpAccount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().postSticky(new IntPair(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Accounts live in slots "GP_Account0" to "GP_Account"+COUNTGP. The first slot that holds this
     * account number is removed, and the account is then added in a new top slot. For example,
     * with COUNTGP 2 and the account in slot 1, slot 1 is removed, slot 3 is written and 3 is
     * saved as the counter.
     */
    private void saveGpAccount() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            if (AccountStore.load(gson, accountStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(AccountStore.load(gson, accountStore, "GP_Account" + i).name, accountNo)) {
                    AccountStore.remove(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        addGpAccount();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    private void addGpAccount() {
        mobileApp.COUNTGP++;
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.name = accountNo;
        groupInfo.code = "";
        // Records each shareholder name of the logged-in account under the group.
        for (AccountInfo.Shareholder shareholder : mobileApp.gpAccountInfo.shareholders) {
            GroupItem groupItem = new GroupItem();
            groupItem.name = shareholder.name;
            groupInfo.items.add(groupItem);
        }
        AccountStore.save(groupInfo, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Stores the local time as text with second precision.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Logger.info("当前时间：" + time);
        mobileApp.spUtils.putString("login_time_gp", "" + time);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // 0 is RESULT_CANCELED: cancelling any child screen except the account manager (request 2)
        // also closes this screen.
        if (resultCode == 0 && requestCode != 2) {
            getActivity().finish();
        } else if (resultCode == 577) {
            userEdit.setText(data.getStringExtra("account_gp_zjzh"));
        }
        // -1 is RESULT_OK, which means the pending-items screen was finished, so login continues.
        if (requestCode == 103 && resultCode == -1) {
            enterTrade();
        }
    }

    private void saveBusinessCode() {
        if (yybMode == 1) {
            mobileApp.spUtils.putInt("Busines_Code", selectedDeptIndex);
        }
    }

    /**
     * The int is turned into text before the emptiness check, so the check always passes and the
     * stored value is returned.
     */
    private int getSavedBusinessCode() {
        return !TextUtils.isEmpty("" + mobileApp.spUtils.getInt("Busines_Code")) ? mobileApp.spUtils.getInt("Busines_Code") : 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                // When the permission is refused or the result is empty, placeholder texts replace
                // the IDs, and the connection proceeds in both cases.
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    this.mobileApp.IMEI = "NoPermissionGetIMEI";
                    this.mobileApp.IMSI = "NoPermissionGetIMSI";
                } else {
                    this.mobileApp.IMEI = DeviceUtils.getImei(getActivity());
                    this.mobileApp.IMSI = DeviceUtils.getImsi(getActivity());
                }
                connectTrade(this.tradeAddrs);
                return;
            default:
                return;
        }
    }

    /**
     * One parsed config option: the code is what gets stored and sent, and the label is what the
     * chooser shows.
     */
    private class OptionItem {
        public int code;
        public int extra;
        public String label;

        private OptionItem() {
            this.label = "";
        }
    }

    private void refreshAuthCode() {
        // Four random digits; in debug builds the captcha field is filled in for method 0, and
        // otherwise the field is cleared.
        captchaCode = captchaGenerator.randomDigits(4);
        authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptcha(captchaCode));
        captchaGenerator.createCaptcha(captchaCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (this.authCodeType == 0) {
                this.authCodeEdit.setText(captchaCode);
            }
        } else {
            this.authCodeEdit.setText("");
        }
    }

    /**
     * Checks the typed captcha only when the picture method (0) is active and the code row is
     * enabled (mode 1); in every other case it passes.
     */
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }
        String trim = this.authCodeEdit.getText().toString().trim();
        if (authCodeMode != 1) {
            return true;
        }
        if (trim.length() < 1) {
            showMessage("请输入验证码!");
            return false;
        } else if (captchaCode.equals(trim)) {
            return true;
        } else {
            showMessage("验证码不正确!");
            // A wrong entry replaces the captcha, so each code gets one try.
            refreshAuthCode();
            return false;
        }
    }

    /**
     * Spinner adapter over the static deptList. getItem returns the position itself and not the
     * entry.
     */
    private class DeptAdapter extends BaseAdapter {
        private DeptAdapter() {
        }

        public final class ViewHolder {
            public TextView nameView;

            public ViewHolder() {
            }
        }

        @Override
        public int getCount() {
            return deptList == null ? 0 : deptList.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_text);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            String[] split = deptList[i].split(",");
            // Drawing the selected row records it as the chosen branch and sets yybCode from its
            // code part; for example, "A,12" gives yybCode "12".
            if (i == yybSpinner.getSelectedItemPosition()) {
                selectedDept = deptList[i];
                selectedDeptIndex = i;
                mobileApp.yybCode = split[1];
            }
            viewHolder.nameView.setText("" + split[0]);
            return view;
        }
    }

    /**
     * Runs only when the broker code in the config is 0 (the default -1 skips it), so that the
     * user picks a broker. A saved broker is restored through applyBrokerInfo.
     */
    public void initBrokerInfo() {
        if (iniConfig.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new PairBean();
            mobileApp.mBrokersInfo.code = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.name = mobileApp.spUtils.getString("brokers_name");
            applyBrokerInfo(mobileApp.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row can be tapped only while no broker is set or the trade login flag is off.
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    /**
     * Receives the chosen broker on the main thread, applies it and saves its code and name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean info = wrapperBean.getInfo();
        if (info == null) {
            return;
        }
        applyBrokerInfo(info);
        mobileApp.spUtils.putInt("brokers_code", info.code);
        mobileApp.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Shows the broker's name and icon, then builds the trade address list from the saved
     * "addr_list" and the bundled brokers.cfg.
     */
    private void applyBrokerInfo(PairBean pairBean) {
        brokerNameView.setText(pairBean.name);
        mobileApp.mBrokersInfo = pairBean;
        // The icon is looked up by the name "appicon_" plus the broker code, and the default login
        // icon is used when it is missing.
        int identifier = getResources().getIdentifier("appicon_" + pairBean.code, "mipmap", context.getPackageName());
        Logger.debug(TAG, "imgId:" + identifier);
        if (identifier == 0) {
            identifier = R.mipmap.login_icon;
        }
        brokerIcon.setImageResource(identifier);
        // A set, so an address found in both sources is kept once.
        Set<String> hashSet = new HashSet<>();
        String serverAddrList = mobileApp.spUtils.getString("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The number of '|' characters is used as the upper bound for the addrN keys; the loop
            // stops at the first empty key.
            int count = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= count; i++) {
                String addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                } else if (addr.contains(pairBean.name)) {
                    if (!addr.contains("期权")) {
                        Logger.debug(TAG, "serveraddr:" + addr);
                        String[] split = addr.split("\\|");
                        hashSet.add(split[0]);
                    }
                }
            }
        }
        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String addrList = iniFile.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + addrList);
        int count = countOccurrences(addrList, "|");
        for (int i = 1; i <= count; i++) {
            String addr = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            } else if (addr.contains(pairBean.name)) {
                if (!addr.contains("期权")) {
                    Logger.debug(TAG, "localaddr:" + addr);
                    String[] split = addr.split("\\|");
                    hashSet.add(split[0]);
                }
            }
        }
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(hashSet);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Logger.debug(TAG, "Final addr--->" + ((String) it.next()));
        }
        // Saves the merged list, reloads the config for the new broker, narrows the addresses
        // again and rebuilds the account and security options.
        mobileApp.spUtils.putList(arrayList, "addr_trade_gp");
        Logger.debug(TAG, "读取配置文件:trade_server" + pairBean.code + ".ini");
        mobileApp.resetConfigurationFile();
        tradeAddrs = filterAddresses(mobileApp.spUtils.getList("addr_trade_gp"), mobileApp.spUtils.getString("select_addr_trade_gp"));
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountConfig();
    }

    /**
     * Counts non-overlapping matches by searching again from just after each hit. For example,
     * "a|b|c" with "|" finds positions 1 and 3, then -1, and returns 2. The -2 start value makes
     * the first search begin at index 0.
     */
    private int countOccurrences(String text, String sub) {
        int i = -2;
        int count = 0;
        while (i != -1) {
            if (i == -2) {
                i = -1;
            }
            i = text.indexOf(sub, i + 1);
            if (i != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces any error dialog that is still open with a new one. OK opens the server chooser;
     * nothing happens while that chooser is open.
     */
    private void showErrorDialog(String str) {
        if (dialogShowing) {
            return;
        }
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }
            errorDialog = new DialogUtils(context, "提示", str, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    showAddressDialog();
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
     * Lists the saved trade addresses by their second '|' field, marks and checks the one
     * currently connected, and reconnects using only the picked address. The call returns without
     * a dialog when no addresses are saved.
     */
    private void showAddressDialog() {
        final List<String> list = mobileApp.spUtils.getList("addr_trade_gp");
        String currentAddr = mobileApp.mConnectAddress.gpAddress;
        if (list == null || list.size() < 1) {
            return;
        }
        List<String> arrayList = new ArrayList<>();
        int checkedIndex = 0;
        int index = 0;
        for (String addr : list) {
            String field = QuoteUtils.getField(addr, 2, '|');
            if (TextUtils.equals(addr, currentAddr)) {
                field = field + " (当前连接服务器)";
                checkedIndex = index;
            }
            arrayList.add(field);
            index++;
        }
        dialogShowing = true;
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
        singleChoiceDialog.setTitle("选择交易服务器");
        singleChoiceDialog.setItems(arrayList, checkedIndex, new SingleChoiceDialog.OnConfirmListener() {
            @Override
            public void onItemConfirmed(String text, int i) {
                List<String> s = new ArrayList<>();
                s.add(list.get(i));
                Logger.debug("address==选择==>" + s.get(0));
                connectTrade(s);
                dialogShowing = false;
            }
        });
        singleChoiceDialog.show();
    }

    // Keeps only the first address containing the given text; falls back to the full list.
    private List<String> filterAddresses(List<String> list, String prefix) {
        List<String> filterAddr = new ArrayList<>();
        // With an empty preference, the input list itself is returned.
        boolean b = TextUtils.isEmpty(prefix);
        if (!b) {
            for (String addr : list) {
                if (addr.contains(prefix)) {
                    filterAddr.add(addr);
                    break;
                }
            }
        }
        if (filterAddr.size() == 0) {
            return list;
        }
        return filterAddr;
    }

    /**
     * Asks for pending items after login; the reply arrives with arg1 153.
     */
    private void queryMessages() {
        app.mTradegpNet.setHandler(handler);
        String account = app.gpAccountInfo.basicInfo.accountId;
        String pwd = app.gpAccountInfo.basicInfo.tradePassword;
        TradeRequests.queryMessages(app.mTradegpNet, account, pwd, "0");
    }
}
