/*
 * Runs a trade-account login screen. It reads the account-type and security-mode choices from the
 * trade config and restores the form from stored preferences. On the login button it validates the
 * input, asks for phone-state permission, connects the shared trade network client and sends a
 * login packet. Server replies come back as Messages in processMessage, which sends the login
 * after a connect reply, runs optional hint and risk dialogs before enterTrade, and chains the
 * question, answer and paper queries that end in the risk-check screen. Every request first points
 * the network client's handler back at this fragment, and choosing a broker rebuilds the server
 * address list and reloads the account config.
 */
package com.sellalia.ui.luzheng.login;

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
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LuZhengQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = QLLoginQQFragment.class.getSimpleName();
    /**
     * Stays -1 until initViews reads the LoginAuthCode switch. Only the value 1 shows the captcha
     * row and makes checkAuthCode compare the typed text with authCodeText.
     */
    private int authCodeFlag = -1;

    private EditText accountWidget;//账号控件
    private EditText passwordWidget;
    private TextView brokerNameView;
    private ImageView brokerIconView;

    /**
     * Produces both the random digit text kept in authCodeText and the drawable shown in
     * iv_authCode, so the two always come from the same call in refreshCaptcha.
     */
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Keyed by the entry's position in the config string (0, 1, 2, ...), so the loops that call
     * get(i) walk the options in config order. loadAccountConfig fills it.
     */
    private SparseArray<AccountOption> accountOptions = new SparseArray<>();
    /**
     * Security modes, keyed by position like accountOptions. A typeCode of 0 means the locally
     * generated captcha, and 4 makes sendLoginPacket send the typed text as the auth code.
     */
    private SparseArray<AccountOption> authTypes = new SparseArray<>();


    /**
     * Holds the typeCode of the chosen account option; 7 shows the customer-number label and any
     * other value the fund-account label. It is sent as loginRequest.accountType.
     */
    private int accountType;//账号类型
    /**
     * typeCode of the chosen security mode. It is set by refreshAuthCodeView and the mode dialog,
     * and processMessage forces it to 1 before retrying after a machine-binding reply.
     */
    private int authCodeType;//安全方式

    /**
     * Captured from the inputs on the login click and again on the connect reply. It is reused by
     * the binding retry, the history save and the last-account preference.
     */
    private String account;
    private String password;
    private String authCodeText;//本地生成的验证码
    /**
     * Copied into the shared account info on login success. modfiyPwd replaces it with the new
     * value before sending, so the change-success reply stores the new one.
     */
    private String authPasswordText;//认证口令
    /**
     * Result of filterAddresses: either the whole stored list or just the single preferred
     * address. connectTrade receives it on login.
     */
    private List<String> addressList;//储存要连接的服务器地址

    private LoginSeekBarPopup popupWindow;
    private DialogUtils messageDialog;
    /**
     * Account history is kept here under the keys "QQ_Account" plus an index from 0 up to
     * app.COUNTQQ.
     */
    public SpUtils qqDataStore;//保存账号历史信息
    public Gson gson = new Gson();
    /**
     * Loaded lazily by loadAccountConfig and replaced in applyBroker after the configuration is
     * reset for a new broker.
     */
    private IniFile tradeCfg = null;

    private TextView accountType_tv;
    private ImageView iv_user, iv_authCode;
    private LinearLayout login_on;//跳转到拖动条
    private Button bt_check;
    private RelativeLayout rl_login_authcode;
    private TextView tv_loginqq_minute;
    private EditText et_authCode;
    private TextView tv_clear;

    /**
     * True while the server picker is open, so that further failure replies do not stack error
     * dialogs. connectTrade and a choice in the picker clear it.
     */
    private boolean showAddressSelectionDialog;//标记是否显示多个地址选择对话框
    /**
     * One character cut from riskUrl. The question, answer and paper requests all reuse it, and it
     * is passed on to the risk-check screen.
     */
    private String protocolIndex;

    /**
     * Built from the question reply; the answer reply then adds labels to these items. The list is
     * handed to the risk-check activity as a Serializable.
     */
    private List<ServerInfo> paperItems = new ArrayList<>();
    private Button loginButton;


    /**
     * Besides returning the layout, this has a side effect. When the SMS switch in the main ini is
     * 1 and no phone number is stored, it opens AuthCodeActivity with request code 1.
     * onActivityResult closes this screen if that returns result 0.
     */
    @Override
    public int getLayoutId() {
        if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {//1:开启 0：关闭
            if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {//如果是null，就跳转到填写手机号页面
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
            }
        }
        return com.lz.zs.R.layout.ql_activity_login_qq;
    }


    /**
     * Dispatches the network client's replies. what 100 carries arg1 sub-codes for connect, login,
     * password change and the three query steps; 102, 106 and 204 report failures. Each failure
     * branch ends by regenerating the captcha unless it returns early.
     */
    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // The connect reply arrives asynchronously after onClick, so the inputs are read
                // again here. The auth text is kept so it can be stored in the account info once
                // login succeeds.
                if (msg.arg1 == 0) {//连接服务器成功，发送登录
                    /*
                     * 保存密码
                     */
                    account = accountWidget.getText().toString().trim();
                    password = passwordWidget.getText().toString().trim();
                    authPasswordText = et_authCode.getText().toString().trim();//认证口令

                    login(account, password, accountType);
                } else if (msg.arg1 == 1) {//登录成功
                    // The chosen modes and the password go into the shared account info before any
                    // dialog. enterTrade, sendRiskFeedback and the query requests read the account
                    // id and trade password from there.
                    dismissLoading();
                    app.qqAccountInfo.basicInfo.authType = authCodeType;
                    app.qqAccountInfo.basicInfo.accountType = accountType;
                    app.qqAccountInfo.basicInfo.tradePassword = password;
                    app.qqAccountInfo.basicInfo.authCode = authPasswordText;

                    // Writes an empty string under "ACCOUNT" plus the account, on every successful
                    // login.
                    app.spUtils.putString("ACCOUNT" + account, "");
                    // With qqSdxEnable on, a non-empty hint is shown first and its button leads to
                    // showRiskInfo; an empty hint goes straight to showRiskInfo. With the flag
                    // off, the login finishes at once through enterTrade.
                    if (app.qqSdxEnable) {
                        final String hint = app.qqAccountInfo.basicInfo.hint;
                        if (!TextUtils.isEmpty(hint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", hint);
                            bundle.putString("dialog_button", getString(com.lz.zs.R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    dialog.dismiss();
                                    //再显示风险提示
                                    showRiskInfo();
                                }
                            });
                            dialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        //交易服务器连接成功，可以进入系统
                        enterTrade();
                    }
                } else if (msg.arg1 == 25) {//修改成功
                    // A successful auth-password change finishes the login the same way as the
                    // plain branch of enterTrade. It does not go through the hint or risk dialogs
                    // again.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    app.qqAccountInfo.basicInfo.authCode = authPasswordText;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {//取试题信息成功
                    Logger.error(TAG, "handlerRecvMsg: " + "取试题信息成功");
                    // Each row is first selected with getTailInt(i), and then the field ids 682
                    // and 685 are read from it. sortOrder is 1-based: row 0 with title "A" becomes
                    // "1、A".
                    RecordTable2 table = (RecordTable2) msg.obj;
                    paperItems.clear();

                    int size = table.size();
                    for (int i = 0; i < size; i++) {
                        table.getTailInt(i);
                        int code = table.getInt(682);             //代码
                        String title = table.getString(685);   //标题

                        ServerInfo info = new ServerInfo();
                        info.code = code;
                        info.sortOrder = i + 1;
                        info.title = info.sortOrder + "、" + title;
                        paperItems.add(info);
                    }

                    // The next step uses the same protocolIndex, so the three replies must arrive
                    // in order for the labels to land on these items.
                    requestAnswers(protocolIndex);//发送请求 十一、取答案信息
                } else if (msg.arg1 == 37) {//取答案信息成功
                    Logger.error(TAG, "handlerRecvMsg: " + "取取答案信息成功");
                    // Answer rows are matched to questions by code. A row whose code has no
                    // question in paperItems is dropped, and labels are appended in the order
                    // received.
                    RecordTable2 table = (RecordTable2) msg.obj;
                    int size = table.size();
                    for (int i = 0; i < size; i++) {
                        table.getTailInt(i);
                        String label = table.getString(687);
                        int code = table.getInt(682);
                        ServerInfo info = ServerInfo.findByCode(code, paperItems);
                        if (info != null) {
                            info.labels.add(label);
                        }
                    }

                    requestPaper(protocolIndex);//十二、
                } else if (msg.arg1 == 39) {//取试卷信息成功
                    Logger.error(TAG, "handlerRecvMsg: " + "取试卷信息成功");
                    // Opens the risk-check screen with the title, index, origin flag 1 and the
                    // collected items. Any exception is printed and swallowed, so the fragment
                    // stays on screen.
                    RecordTable2 table = (RecordTable2) msg.obj;
                    String paperTitle = table.getString(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 1);//来自登录界面
                        bundle.putSerializable("paper_item", (Serializable) paperItems);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                // When the login config's qsdm value is 34 and the text contains the
                // machine-binding message, the mode is switched to 1 and the login resent. Loading
                // stays visible, and the return skips the captcha refresh.
                if (msg.obj instanceof String) {
                    String text = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && text.contains("您的账户已做过机器绑定")) {
                        Logger.error("您的账户已做过机器绑定");
                        authCodeType = 1;
                        login(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    //服务器异常
                    if (text.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }

                refreshCaptcha();
                break;
            case 106:
                dismissLoading();
                // arg1 1 is treated as a server failure and offers the error dialog, which leads
                // to the server picker. Otherwise a String payload is shown as a toast.
                if (msg.arg1 == 1) {//服务器异常
                    showErrorDialog("连接交易服务器失败!");
                } else if (msg.obj instanceof String) {
                    showToast((String) msg.obj);
                }
                refreshCaptcha();
                break;
            case 204:
                dismissLoading();

                // When the device reports a working network, the failure is put down to the server
                // and the picker dialog is offered. Otherwise the user is told to check the
                // network.
                if (DeviceUtils.isNetworkAvailable(this.context)) {//服务器异常
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this.context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT)
                            .show();
                }
                refreshCaptcha();
                break;
            default:
                break;
        }
    }

    /**
     * An empty sdxContent goes straight to enterTrade. Otherwise a dialog uses the configured
     * button text, and what a click does depends on dialogMode and the clicked button's value.
     */
    private void showRiskInfo() {
        String dialogContent = app.qqAccountInfo.basicInfo.sdxContent;
        if (!TextUtils.isEmpty(dialogContent)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", dialogContent);
            bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.dialogButton);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            final String dialogMode = app.qqAccountInfo.basicInfo.dialogMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    //0为风险提示
                    if (TextUtils.isEmpty(dialogMode) || "0".equals(dialogMode)) {//取消-返回登录界面，确定-进入下一步
                        if ("0".equals(buttonItem.value)) {
                            return;
                        } else {
                            enterTrade();
                        }
                    }
                    //取消-返回登录界面，其余进入交易频道或开通信息网页
                    if ("1".equals(dialogMode)) {
                        if ("0".equals(buttonItem.value)) {//返回登录
                            return;
                        } else if ("1".equals(buttonItem.value)) {//直接进入交易频道
                            enterTrade();
                        } else if ("2".equals(buttonItem.value)) {//直接进入交易频道
                            enterTrade();
                        } else if ("3".equals(buttonItem.value)) {//开通信息网页
                            String url = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                // A URL starting with http is opened in an external viewer through
                                // ACTION_VIEW. Otherwise the text is split on commas and the first
                                // character of the second field becomes protocolIndex: "a,12"
                                // gives "1". requestQuestions then starts the three-step query
                                // chain.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    String[] split = url.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);

                                    //发送请求 十、取试题信息
                                    requestQuestions(protocolIndex);
                                }
                            }
                            // Returning here keeps the riskFlag and mode "2" code from running
                            // after the URL or query has been started.
                            return;
                        } else if ("4".equals(buttonItem.value)) {//开通信息网页
                            String url = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    String[] split = url.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);

                                    //发送请求 十、取试题信息
                                    requestQuestions(protocolIndex);
                                }
                            }
                            return;
                        }
                    }
                    // riskFlag is only consulted in mode "2", where "1" means the user's choice is
                    // reported back to the server.
                    String riskFlag = app.qqAccountInfo.basicInfo.riskFlag;
                    //为2时，riskFlag为1则先回传选择结果
                    if ("2".equals(dialogMode)) {
                        if ("0".equals(buttonItem.value)) {
                            if ("1".equals(riskFlag)) {
                                sendRiskFeedback(buttonItem.value);
                            }
                            return;
                        } else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
                            if ("1".equals(riskFlag)) {
                                sendRiskFeedback(buttonItem.value);
                                enterTrade();
                            } else {
                                enterTrade();
                            }
                        } else if ("3".equals(buttonItem.value)) {
                            String url = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    String[] split = url.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);

                                    //发送请求 十、取试题信息
                                    requestQuestions(protocolIndex);
                                }
                            }
                        } else if ("4".equals(buttonItem.value)) {
                            String url = app.qqAccountInfo.basicInfo.riskUrl;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);
                                } else {
                                    String[] split = url.split(",");
                                    protocolIndex = split[1].substring(0, 1);
                                    Logger.info(TAG, "mutualInfoClick: " + protocolIndex);

                                    //发送请求 十、取试题信息
                                    requestQuestions(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            //交易服务器连接成功，可以进入系统
            enterTrade();
        }
    }


    /**
     * A loginMode of "1" requires changing the auth password before the login completes;
     * completion then comes from the change-success reply. Otherwise onLoginSuccess runs before
     * finish, while the account field is still set and the activity still exists.
     */
    private void enterTrade() {
        String loginMode = app.qqAccountInfo.basicInfo.loginMode;
        if ("1".equals(loginMode)) {//需要修改口令
            showModifyPwdDialog();
        } else {
            app.isTradeLogin = true;
            onLoginSuccess();
            saveLoginTime();
            getActivity().finish();
        }
    }

    /**
     * The choice callback hands the inflated three-field view to modfiyPwd, which reads the
     * entered values from it.
     */
    private void showModifyPwdDialog() {
        final View contentView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiChoiceDialog pwdDialog = new MultiChoiceDialog(context);
        pwdDialog.setTitle("修改口令");
        pwdDialog.setCustomView(contentView, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choice, int which) {
                modfiyPwd(contentView);
            }
        });
        pwdDialog.show();
    }

    /**
     * Checks run in order: old, new and confirm must each be non-empty after trimming, then new
     * must equal confirm. The first failure shows a toast and returns. On success the new value is
     * kept in authPasswordText before the request, so the success reply can record it; kind 4
     * marks the auth-password change.
     */
    public void modfiyPwd(View view) {
        final EditText et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        final EditText et_newPwd = (EditText) view.findViewById(R.id.et_newPwd);
        final EditText et_confirmPwd = (EditText) view.findViewById(R.id.et_confirmPwd);

        String oldPwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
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

        authPasswordText = newPwd;
        sendPasswordRequest(oldPwd, newPwd, 4);//修改口令

    }


    /**
     * Reuses AccountRequest's generic fields: code carries the account id, name the trade password
     * and market the clicked button value.
     */
    private void sendRiskFeedback(String mode) {
        app.mTradeqqNet.setHandler(handler);
        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;//账号
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;//交易密码
        fieldSet.market = mode;//选择结果
        app.mTradeqqNet.sendConfirmation(fieldSet);
    }

    /**
     * First step of the risk-check query chain. The reply with arg1 36 triggers requestAnswers
     * with the same type in value.
     */
    private void requestQuestions(String type) {
        app.mTradeqqNet.setHandler(handler);

        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;//账号
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;//交易密码
        fieldSet.value = type;

        app.mTradeqqNet.queryQuestions(fieldSet);
    }

    /**
     * Second step. Its reply with arg1 37 attaches labels to paperItems and then triggers
     * requestPaper.
     */
    private void requestAnswers(String type) {
        app.mTradeqqNet.setHandler(handler);

        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;//账号
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;//交易密码
        fieldSet.value = type;

        app.mTradeqqNet.queryAnswers(fieldSet);//十一、发送请求 取答案信息
    }

    /**
     * Last step. Its reply with arg1 39 opens RiskCheckActivity.
     */
    private void requestPaper(String type) {
        app.mTradeqqNet.setHandler(handler);

        AccountRequest fieldSet = new AccountRequest();
        fieldSet.code = app.qqAccountInfo.basicInfo.accountId;//账号
        fieldSet.name = app.qqAccountInfo.basicInfo.tradePassword;//交易密码
        fieldSet.value = type;

        app.mTradeqqNet.queryPaper(fieldSet);//十二、发送请求
    }

    /**
     * The current trade password authenticates the request, and name and value carry the old and
     * new secrets. modfiyPwd passes type 4.
     */
    private void sendPasswordRequest(String oldPwd, String newPwd, int type) {
        app.mTradeqqNet.setHandler(handler);
        ParamItem item = new ParamItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;//账号
        item.password = app.qqAccountInfo.basicInfo.tradePassword;//交易密码
        item.name = oldPwd;//原始密码
        item.value = newPwd;//新密码
        item.kind = type;
        app.mTradeqqNet.changePassword(item);
    }

    /**
     * Binds the views that initData and the click handlers use. It also restores the history
     * counter from QQACCOUNTVELUE, which bounds the history key scan in saveAccountHistory.
     */
    @Override
    public void initViews() {

        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);//隐藏标题栏

        // Only the value 1 turns on the captcha row and the captcha comparison in checkAuthCode.
        authCodeFlag = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);//1为开启

        brokerNameView = (TextView) rootView.findViewById(R.id.tv_qs);
        brokerIconView = (ImageView) rootView.findViewById(R.id.iv_qsicon);
        accountWidget = (EditText) rootView.findViewById(R.id.et_user);
        passwordWidget = (EditText) rootView.findViewById(R.id.et_pwd);
        accountType_tv = (TextView) rootView.findViewById(R.id.tv_type);//账号类型
        loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
        login_on = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
        tv_loginqq_minute = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);//分钟
        iv_user = (ImageView) rootView.findViewById(R.id.iv_user);//跳转到账号管理页面
        et_authCode = (EditText) rootView.findViewById(R.id.et_authCode);// 验证码输入框
        iv_authCode = (ImageView) rootView.findViewById(R.id.iv_authCode);//验证码图片显示
        rl_login_authcode = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);//验证码节点隐藏显示

        tv_clear = (TextView) rootView.findViewById(R.id.tv_clear);

        qqDataStore = SpUtils.getInstance(context);//保存账号历史信息
        // app.COUNTQQ is the highest index used so far in the QQ_Account history keys.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");//账户历史计数

        bt_check = (Button) rootView.findViewById(R.id.bt_check);//选择安全方式

        accountWidget.addTextChangedListener(accountWatcher);//账户输入框监听事件
        initListeners();
    }


    /**
     * initBrokers runs first and, if a broker is stored, rebuilds the address list and config
     * itself. loadAccountConfig then runs again, and the last account is restored with the cursor
     * placed at its end.
     */
    @Override
    public void initData() {
        initBrokers();
        loadAccountConfig();
        String accountText = app.spUtils.getString("account_qq");//账户输入框
        if (!TextUtils.isEmpty(accountText)) {
            accountWidget.setText(accountText);
            accountWidget.setSelection(accountWidget.getText().toString().trim().length());
        }

        // The duration chosen earlier with the seek bar popup wins over the app default and is
        // pushed back into app.ProgressTimeQQ.
        String time = app.spUtils.getString("ProgressTimeQQ_progress");//拖动条停住的时间
        if (!TextUtils.isEmpty(time)) {
            tv_loginqq_minute.setText(time + "分钟");
            app.ProgressTimeQQ = time;
        } else {
            tv_loginqq_minute.setText(app.ProgressTimeQQ + "分钟");
        }


        if (authCodeFlag == 1) {//1为开启
            rl_login_authcode.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            rl_login_authcode.setVisibility(View.GONE);
        }

        // If some stored address contains the selected key, only the first such address is used;
        // otherwise the whole list is.
        List<String> addrList = app.spUtils.getList("addr_trade_qq");
        String selectAddress = app.spUtils.getString("select_addr_trade_qq");
        addressList = filterAddresses(addrList, selectAddress);
    }


    /**
     * Does nothing when no security modes are configured. It takes the stored auth_code_qq, or the
     * first entry's code when none is stored. With one entry the selector button is hidden only
     * for captcha mode. With entries [0,4] and nothing stored, authType is 0, so the captcha image
     * shows and the button takes entry 0's label.
     */
    private void refreshAuthCodeView() {
        if (authTypes.size() > 0) {
            int authType = app.spUtils.getInt("auth_code_qq", -1);
            if (-1 == authType) {
                authType = authTypes.get(0).typeCode;
            }
            if (authTypes.size() == 1) {
                if (authTypes.get(0).typeCode == 0) {//验证码
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    bt_check.setVisibility(View.GONE);
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {//口令
                    iv_authCode.setVisibility(View.GONE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请口令验证码");
                    et_authCode.setText("");
                    bt_check.setText(authTypes.get(0).label);
                }
            } else {
                // If the stored code matches no entry, the button keeps its previous label, but
                // the mode is still applied below.
                for (int i = 0; i < authTypes.size(); i++) {
                    if (authTypes.get(i).typeCode == authType) {
                        bt_check.setText(authTypes.get(i).label);
                        break;
                    }
                }
                if (authType == 0) {//验证码
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    iv_authCode.setVisibility(View.VISIBLE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_authCode.setHint("请输入验证码");
                } else {//口令
                    iv_authCode.setVisibility(View.GONE);
                    bt_check.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }
            }
            // The mode picked here is the one checkAuthCode and sendLoginPacket act on.
            authCodeType = authType;
        }
    }

    /**
     * Every control routes to onClick in this fragment, which tells them apart by view id.
     */
    protected void initListeners() {
        loginButton.setOnClickListener(this);
        login_on.setOnClickListener(this);
        iv_user.setOnClickListener(this);
        iv_authCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        bt_check.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
    }

    /**
     * 保存登录时间
     */
    private void saveLoginTime() {
        // Uses the default locale and time zone and stores a text such as "2000-01-01 08:30:00"
        // under login_time_qq.
        Date date = new Date();
        String string = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(string);//设置日期格式
        String time = simpleDateFormat.format(date);// new Date()为获取当前系统时间
        Logger.error("当前时间：" + time);
        app.spUtils.putString("login_time_qq", time + "");//登录时间
    }

    /**
     * Shows the clear link only while the account field has text; the link empties the field
     * through onClick.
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
                tv_clear.setVisibility(View.VISIBLE);
            } else {
                tv_clear.setVisibility(View.GONE);
            }


        }
    };


    /**
     * The login path runs in this order: capture the inputs, check the network, reject an empty
     * account or password, check the captcha, then handle permission. If permission is missing it
     * is requested with code 122, and onRequestPermissionsResult continues the connection whatever
     * the answer.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {//登录
            /*
             * 保存密码
             */
            account = accountWidget.getText().toString().trim();
            password = passwordWidget.getText().toString().trim();
            if (!DeviceUtils.isNetworkAvailable(getActivity())) {
                showMessage("请检查网络是否连接!");//弹窗，仅有确定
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
            String permission = android.Manifest.permission.READ_PHONE_STATE;
            int checkSelfPermission = ContextCompat.checkSelfPermission(getActivity(), permission);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(
                        new String[]{android.Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                // These app fields are what sendLoginPacket puts into the request as imei and
                // imsi.
                app.IMEI = DeviceUtils.getImei(getActivity());
                app.IMSI = DeviceUtils.getImsi(getActivity());
                connectTrade(addressList);
            }
        } else if (id == R.id.layout_loginqq_on) {//弹出时长选择框
            // A new popup is built on every click. A confirmed value updates the label, the saved
            // preference and app.ProgressTimeQQ together, so initData can restore it.
            popupWindow = new LoginSeekBarPopup(getActivity(), 0);
            popupWindow.setAnimationStyle(com.lz.zs.R.style.PopupAnimation);
            if (popupWindow.isShowing())
                popupWindow.dismiss();
            else {
                //将窗口显示在底部
                popupWindow.showAtLocation(login_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                    @Override
                    public void onLoginConfirmed(String myString) {
                        tv_loginqq_minute.setText(myString + "分钟");
                        app.spUtils.putString("ProgressTimeQQ_progress", myString);
                        app.ProgressTimeQQ = myString;
                    }
                });
            }
        } else if (id == R.id.iv_user) {//跳转到账号管理界面
            // Request code 0; the account manager returns result 577 with the chosen account,
            // which onActivityResult puts in the field.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            startActivityForResult(intent, 0);
        } else if (id == R.id.iv_authCode) {//刷新验证码
            refreshCaptcha();
        } else if (id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + accountOptions.size());
            // With one option or none there is nothing to choose, so the list is not shown;
            // bt_check follows the same rule.
            if (accountOptions.size() <= 1) {
                return;
            }
            showAccountTypeDialog(accountOptions);/*弹出账号类型列表*/
        } else if (id == R.id.bt_check) {
            if (authTypes.size() <= 1) {
                return;
            }
            showAuthCodeDialog(authTypes);
        } else if (id == R.id.tv_clear) {
            accountWidget.setText("");
        }

    }


    /**
     * The preselected row is the last option whose typeCode equals the current accountType,
     * defaulting to row 0. A choice is saved under account_type_qq, which loadAccountConfig reads
     * next time, and 7 switches the label to customer number.
     */
    private void showAccountTypeDialog(final SparseArray<AccountOption> accountOptions) {
        int selected = 0;
        String[] value = new String[accountOptions.size()];
        for (int i = 0; i < accountOptions.size(); i++) {
            if (accountOptions.get(i).typeCode == accountType) {
                selected = i;
            }
            value[i] = accountOptions.get(i).label;
        }
        MultiChoiceDialog accountDialog = new MultiChoiceDialog(getActivity());
        accountDialog.setItems(value, selected, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String choice, int which) {
                /*保存选择的账号类型*/
                app.spUtils.putInt("account_type_qq", accountOptions.get(which).typeCode);//账号类型

                accountType = accountOptions.get(which).typeCode;
                //刷新界面
                if (accountOptions.get(which).typeCode == 7) {//客户号
                    accountType_tv.setText("账户类型(客户号)");
                } else {//资金账号
                    accountType_tv.setText("账户类型(资金账号)");
                }
            }

        });
        accountDialog.show();
    }

    /**
     * The preselected row is the one matching the current mode. A choice is saved under
     * auth_code_qq, which refreshAuthCodeView reads on the next load.
     */
    private void showAuthCodeDialog(final SparseArray<AccountOption> authTypes) {//弹窗
        int selected = 0;
        String[] value = new String[authTypes.size()];
        for (int i = 0; i < authTypes.size(); i++) {
            if (authTypes.get(i).typeCode == authCodeType) {
                selected = i;
            }
            value[i] = authTypes.get(i).label;
        }
        MultiChoiceDialog authDialog = new MultiChoiceDialog(getActivity());
        authDialog.setItems(value, selected, new MultiChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoice(String choice, int which) {
                /*保存选择的安全方式*/
                app.spUtils.putInt("auth_code_qq", authTypes.get(which).typeCode);//口令安全方式选择
                // Set before refreshCaptcha so that in debug builds the new code is prefilled,
                // since refreshCaptcha only prefills in captcha mode.
                authCodeType = authTypes.get(which).typeCode;
                if (authTypes.get(which).typeCode == 0) {
                    iv_authCode.setVisibility(View.VISIBLE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_authCode.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    iv_authCode.setVisibility(View.GONE);
                    et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    et_authCode.setHint("请输入口令验证码");
                    et_authCode.setText("");
                }

                //刷新界面
                bt_check.setText(choice);
            }
        });
        authDialog.show();
    }



    /*
     * 加载配置文件
     */
    private void loadAccountConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        /*账号类型*/
        String fundAccountType = tradeCfg.getString("login", "账号类型", "");//账号类型获取
        /*安全方式*/
        String authCodes = tradeCfg.getString("login", "安全方式", "");//安全方式获取

        app.fileVersion = tradeCfg.getString("base", "ver", "");

        Logger.debug(TAG, "账号类型:" + fundAccountType);
        Logger.debug(TAG, "安全方式:" + authCodes);

        /*解析账号类型*/
        String[] accountTypes = fundAccountType.split("\\|");
        this.accountOptions.clear();
        if (accountTypes.length > 0) {
            for (int i = 0; i < accountTypes.length; i++) {
                AccountOption option = new AccountOption();
                option.label = QuoteUtils.getField(accountTypes[i], 1, ',');
                option.typeCode = QuoteUtils.getIntField(accountTypes[i], 2, ',');
                option.mode = QuoteUtils.getIntField(accountTypes[i], 3, ',');
                this.accountOptions.put(i, option);
            }
        }

        // A saved type is used even when the current config lists a different set, and falls back
        // to the first option only when nothing was saved.
        int accountTypeCode = app.spUtils.getInt("account_type_qq", -1);

        if (accountTypeCode == -1) {//未保存过则取第一个
            accountTypeCode = this.accountOptions.get(0).typeCode;//账号
        }

        if (accountTypeCode == 7) {//客户号
            accountType_tv.setText("账户类型(客户号)");
        } else {//资金账号
            accountType_tv.setText("账户类型(资金账号)");
        }
        accountType = accountTypeCode;

        /*解析口令安全方式*/
        String[] strauthcodes = authCodes.split("\\|");//登录请求的口令安全方式
        this.authTypes.clear();//清除
        if (accountTypes.length > 0) {
            for (int i = 0; i < strauthcodes.length; i++) {
                AccountOption option = new AccountOption();
                option.label = QuoteUtils.getField(strauthcodes[i], 1, ',');
                option.typeCode = QuoteUtils.getIntField(strauthcodes[i], 3, ',');
                option.mode = QuoteUtils.getIntField(strauthcodes[i], 2, ',');
                this.authTypes.put(i, option);
            }
        }
        // Needs authTypes to be filled first, since it chooses the mode and the input style from
        // those entries.
        refreshAuthCodeView();
    }

    /**
     * One parsed config entry: label is what the dialogs show, and typeCode is the value compared,
     * stored and sent.
     */
    private class AccountOption {
        public String label = "";
        public int typeCode;
        public int mode;
    }


    /**
     * Clears the picker flag and shows loading, then rebuilds the network client from the given
     * list; a null client means no usable address. When disconnected, connect() is sent, and its
     * reply with arg1 0 leads processMessage to call login. When already connected, loginTrade is
     * called with a fixed string.
     */
    private void connectTrade(final List<String> addressList) {//连接服务器
        showAddressSelectionDialog = false;
        showLoading("登录中，请稍侯...");
        app.initQqTradeNet(addressList);
        if (null == app.mTradeqqNet) {
            showToast("无期权交易连接地址");
            dismissLoading();
            return;
        }
        app.mTradeqqNet.setHandler(handler);

        Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
        if (!app.mTradeqqNet.isConnected()) {
            app.mTradeqqNet.connect();//发送连接信令
        } else {
            app.mTradeqqNet.loginTrade("20090514.01");
        }
    }

    /**
     * Gets a device id asynchronously. On failure it falls back to DeviceUtils.getDeviceId(), so
     * sendLoginPacket is reached either way.
     */
    public void login(final String account, final String password, final int accountType) {//登录
        AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
            @Override
            public void onSuccess(String deviceId) {
                sendLoginPacket(account, password, accountType, deviceId);
            }

            @Override
            public void onFailure() {
                String address = DeviceUtils.getDeviceId();
                sendLoginPacket(account, password, accountType, address);
            }
        });
    }

    //登录接口
    private void sendLoginPacket(String account, String password, int accountType, String address) {
        Logger.debug(TAG, "IMEI:" + app.IMEI);
        app.mTradeqqNet.setHandler(handler);

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.accountType = accountType;
        loginRequest.clientType = 6;
        loginRequest.flag = 0;
        loginRequest.account = account;//账户
        loginRequest.phone = app.spUtils.getString("phone");//手机号码
        loginRequest.password = password;//密码
        loginRequest.deviceId = address;
        loginRequest.macAddress = DeviceUtils.getDeviceId(context);
        loginRequest.imei = app.IMEI;
        loginRequest.imsi = app.IMSI;
        loginRequest.version = "V5.2.0.217(20191223-1)";
        loginRequest.fundAccount = app.yybCode;//营业部代码
        loginRequest.deviceModel = (Build.MODEL + "," + Build.VERSION.RELEASE);

        if (authCodeType == 4) {//认证口令
            loginRequest.authType = authCodeType;
            loginRequest.authCode = et_authCode.getText().toString().trim();//认证口令
        } else {
            loginRequest.authType = authCodeType;//认证方式
            loginRequest.authCode = "";
        }
        loginRequest.fileVersion = app.fileVersion;//配置文件版本号


        app.mTradeqqNet.sendAccountRequest(loginRequest);

        app.qqLoginInfo = new Gson().toJson(loginRequest);

    }
    /*
     * 连接交易成功
     */

    private void onLoginSuccess() {
        app.spUtils.putString("account_qq", account);

        saveAccountHistory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradeqqNet.startHeartbeat();//启动心跳
            }
        }).start();
        EventBus.getDefault().post(new IntPair(1, 3));
    }

    /*
    * 保留账号历史记录
    * */
    private void saveAccountHistory() {
        int i = 0;
        for (i = 0; i < (app.COUNTQQ + 1); i++)//根据本地账号记录重新链接有登录历史记录
        {//先要加载历史信息，判断列表里是否有输入的账户，有,先删掉，再保存
            GroupInfo account = AccountStore.load(gson, qqDataStore, "QQ_Account" + i);
            if (account != null) {
                if (TextUtils.equals(account.name, this.account)) {
                    AccountStore.remove(qqDataStore, "QQ_Account" + i);//删除旧Key-Value
                    break;
                }
            }
        }


        saveAccountInfo();
        app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);//记录历史记录数
    }

    /**
     * 将账号信息保存到本地
     */
    private void saveAccountInfo() {
        app.COUNTQQ = app.COUNTQQ + 1;
        GroupInfo info = new GroupInfo();
        String name = account;
        String code = "";
        info.name = name;//用户资金账号
        info.code = code;//不保存用户登录密码
        for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
            String exchangeName = shareholder.name;
            GroupItem groupItem = new GroupItem();
            groupItem.name = exchangeName;
            info.items.add(groupItem);
        }
        AccountStore.save(info, gson, qqDataStore, "QQ_Account" + app.COUNTQQ);
    }

    /**
     * Request 1 with result 0 (phone entry not completed) closes the login screen. Result 577
     * comes from the account manager and carries the chosen account in account_qq_zjzh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (requestCode == 1 && resultCode == 0) {
            getActivity().finish();
        } else if (resultCode == 577) {//从账号管理界面返回
            accountWidget.setText(data.getStringExtra("account_qq_zjzh"));
            accountWidget.setSelection(accountWidget.getText().toString().trim().length());
        }
    }

    //刷新验证码
    private void refreshCaptcha() {
        authCodeText = captchaGenerator.randomDigits(4);
        iv_authCode.setBackgroundDrawable(captchaGenerator.createCaptcha(authCodeText));
        Bitmap btm = captchaGenerator.createCaptcha(authCodeText).getBitmap();//释放验证码内存
        btm.recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (authCodeType == 0) {
                et_authCode.setText(authCodeText);
            }
        } else {
            et_authCode.setText("");
        }
    }

    //校验验证码
    private boolean checkAuthCode() {
        if (authCodeType != 0) {
            return true;
        }

        String authCode = et_authCode.getText().toString().trim();
        if (authCodeFlag == 1) {//开启
            if (authCode.length() < 1) {
                showMessage("请输入验证码!");
                return false;
            }
            if (!authCodeText.equals(authCode)) {
                showMessage("验证码不正确!");//错误返回
                refreshCaptcha();
                return false;
            }
        }
        return true;
    }


    /**
     * 权限返回请求
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.IMEI = DeviceUtils.getImei(context);
                    app.IMSI = DeviceUtils.getImsi(context);
                    connectTrade(addressList);
                } else {
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    connectTrade(addressList);
                }
                break;
        }
    }


    /**
     * Only runs when the login config's qsdm is 0; a missing key reads as -1 and returns. A stored
     * non-zero brokers_code is rebuilt into a PairBean and applied. The broker picker is attached
     * to rl_account only when no broker is set or isGpLogin is false.
     */
    public void initBrokers() {
        if (app.getMIniFile().getInt("login", "qsdm", -1) != 0)
            return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new PairBean();
            app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
            applyBroker(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (null == app.mBrokersInfo || !app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(accountClickListener);
        }
    }

    /**
     * Runs on the main thread. A null payload is ignored; otherwise the broker is applied and then
     * saved, so initBrokers restores it next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean wrapperBean) {
        PairBean info = wrapperBean.getInfo();
        if (null == info) {
            return;
        }

        applyBroker(info);
        app.spUtils.putInt("brokers_code", info.code);
        app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * The icon is looked up by the resource name appicon_ plus the code and falls back to
     * login_icon when absent. Addresses come from the stored addr_list and from the bundled
     * brokers.cfg. An entry is kept when it contains the broker name and does not contain the
     * excluded word, and only its text before the first '|' is kept. The HashSet removes
     * duplicates, but its order is not defined.
     */
    private void applyBroker(PairBean info) {
        brokerNameView.setText(info.name);
        app.mBrokersInfo = info;//当前信息保存到内存
        String qsImgName = "appicon_" + info.code;
        int imgId = getResources().getIdentifier(qsImgName, "mipmap", context.getPackageName());//获取资源路径
        Logger.debug(TAG, "imgId:" + imgId);
        brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        Set<String> serverAddrSet = new HashSet<>();

        String serverAddrList = app.spUtils.getString("addr_list");//获取服务器地址列表
        if (!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);

            // The '|' count is only an upper bound on the keys tried: a list with three '|' tries
            // addr1 through addr3. The loop stops at the first missing key.
            int numAddrFound = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= numAddrFound; i++) {
                String addrBegin = "addr" + i;
                char separator = '=';
                String addrText = QuoteUtils.getKeyValue(serverAddrList, addrBegin, separator, ',');
                if (TextUtils.isEmpty(addrText)) {
                    break;
                } else {
                    if (addrText.contains(info.name) && !addrText.contains("股票")) {
                        Logger.debug(TAG, "serveraddr:" + addrText);
                        serverAddrSet.add(addrText.split("\\|")[0]);
                    }
                }
            }
        }

        IniFile iniFile = new IniFile();
        iniFile.parse(iniFile.readText(context, "brokers.cfg"));
        String defaultServerAddrList = iniFile.getString("addr_list", "add", "");

        Logger.debug(TAG, "addrList=" + defaultServerAddrList);


        int numAddrFound = countOccurrences(defaultServerAddrList, "|");
        for (int i = 1; i <= numAddrFound; i++) {
            String addrBegin = "addr" + i;
            char separator = '=';
            String addrText = QuoteUtils.getKeyValue(defaultServerAddrList, addrBegin, separator, ',');
            if (TextUtils.isEmpty(addrText)) {
                break;
            } else {
                if (addrText.contains(info.name) && !addrText.contains("股票")) {
                    Logger.debug(TAG, "localaddr:" + addrText);
                    serverAddrSet.add(addrText.split("\\|")[0]);
                }
            }
        }


        List<String> addrList = new ArrayList<>();
        addrList.addAll(serverAddrSet);
        for (String addr : addrList) {
            Logger.debug(TAG, "Final addr--->" + addr);
        }

        // The merged list is saved, filtered by the saved selection, and then the configuration is
        // reset and reloaded for the new broker.
        app.spUtils.putList(addrList, "addr_trade_qq");
        addressList = filterAddresses(addrList, app.spUtils.getString("select_addr_trade_qq"));

        app.resetConfigurationFile();
        tradeCfg = app.getTradeCfg();
        loadAccountConfig();
    }


    /**
     * Counts every position where subStr starts, searching from one past the previous match; -2
     * marks the first pass, so the search begins at 0. Example: "a|b|c" with "|" finds indexes 1
     * and 3, giving 2.
     */
    private int countOccurrences(String str, String subStr) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index = str.indexOf(subStr, index + 1);
            if (index != -1) count++;
        }
        return count;
    }

    /**
     * Opens the broker selection screen; the chosen broker comes back as a WrapperBean event
     * handled by onEvent.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                Intent intent = new Intent(context, QLSelectBrokersActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Does nothing while the server picker is open. Any dialog already showing is closed and
     * replaced. OK opens the server picker, and any exception is only logged.
     */
    private void showErrorDialog(String message) {
        if (showAddressSelectionDialog) {
            return;
        }
        try {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.cancel();
                messageDialog.dismiss();
                messageDialog = null;
            }
            messageDialog = new DialogUtils(context, "提示", message, null, true);
            messageDialog.setonClick(new IClickCallBack() {

                @Override
                public void onClickOk() {
                    showAddressDialog();
                    messageDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    messageDialog.dismiss();
                }
            });

            messageDialog.show();
        } catch (Exception e) {
            Logger.error(TAG + "--->DialogShow:" + e.toString());
        }

    }

    /**
     * 显示交易服务器选择对话框
     */
    private void showAddressDialog() {
        final List<String> addressList = app.spUtils.getList("addr_trade_qq");
        String connectedAddr = app.mConnectAddress.qqAddress;

        if (addressList != null && addressList.size() >= 1) {
            List<String> address_info = new ArrayList<>();
            Iterator<String> it = addressList.iterator();
            int select = 0;
            while (it.hasNext()) {
                String addr = it.next();
                String label = QuoteUtils.getField(addr, 2, '|');
                if (TextUtils.equals(addr, connectedAddr)) {
                    label += " (当前连接服务器)";
                    select = address_info.size();
                }
                address_info.add(label);
            }

            showAddressSelectionDialog = true;
            SingleChoiceDialog serverDialog = new SingleChoiceDialog(context);
            serverDialog.setTitle("选择交易服务器");
            serverDialog.setItems(address_info, select, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String confirmedItem, int which) {
                    List<String> address = new ArrayList<>();
                    String s = addressList.get(which);
                    address.add(s);
                    Logger.debug("address==选择==>" + address.get(0));
                    connectTrade(address);
                    showAddressSelectionDialog = false;
                }
            });
            serverDialog.show();
        }
    }

    //取第一个包含关键字的地址，没有则返回原列表
    private List<String> filterAddresses(List<String> sourceList, String keyString) {
        List<String> address = new ArrayList<>();

        if (!TextUtils.isEmpty(keyString)) {
            for (String addr : sourceList) {
                if (addr.contains(keyString)) {
                    address.add(addr);
                    break;
                }
            }

        }

        if (address.size() == 0) {
            return sourceList;
        }

        return address;
    }
}
