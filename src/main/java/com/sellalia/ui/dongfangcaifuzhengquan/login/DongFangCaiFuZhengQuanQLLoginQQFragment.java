/*
 * Drives the sign-in screen for the "QQ" trading account: it reads account-type and
 * verification-type options from the trade config and a broker's server addresses, checks the form
 * and captcha, and connects through app.mTradeqqNet. Network results come back as Message objects
 * to processMessage, which copies the entered values into app.qqAccountInfo.basicInfo and then
 * walks a chain of follow-ups: an account hint, a risk dialog that may start a three-step
 * questionnaire fetch, and a forced password change. Only after those does finishLogin save the
 * account, start the heartbeat and close the activity. Connection failures lead to a server-choice
 * dialog, which reconnects to the single address picked.
 */
package com.sellalia.ui.dongfangcaifuzhengquan.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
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
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.QLLoginQQFragment;
import com.sellalia.login.IntPair;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DeviceUtils;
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
 * Most state lives in the shared app object: the trade connection, basicInfo, COUNTQQ and spUtils
 * preferences. The fragment's own fields hold the form values between the click that starts a
 * login and the messages that finish it.
 */
public class DongFangCaiFuZhengQuanQLLoginQQFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Account-type code sent with the login; it comes from "account_type_qq" in preferences or
     * from the first configured entry, and code 7 switches the label to the 客户号 wording.
     */
    private int accountType;
    private DialogUtils errorDialog;
    /**
     * Stays -1 until initViews reads the LoginAuthCode switch; only the value 1 shows the captcha
     * row and makes checkCaptcha enforce it.
     */
    private int authCodeSwitch = -1;
    private RelativeLayout authCodeLayout;
    private Button loginButton;
    /**
     * Chosen verification-type code. 0 means the locally drawn captcha image, and any other code
     * means a typed pass-code with numeric password input.
     */
    private int authType;
    private String authCode;
    private String account;
    private String password;
    /**
     * Keyed by position 0..n-1 in config order, so a dialog position maps straight to an entry
     * through get(position).
     */
    private SparseArray<ChoiceItem> accountTypes = new SparseArray<>();
    private SparseArray<ChoiceItem> authTypes = new SparseArray<>();
    public Gson gson = new Gson();
    /**
     * Set while the server-choice dialog is open, so that showErrorDialog does not stack a second
     * error over it; connectTradeServer clears it again.
     */
    private boolean choosingServer;
    /**
     * Addresses used for the next connect: either every address stored for the broker, or just the
     * one that matches the saved selection (see filterAddrs).
     */
    private List<String> tradeAddrs;
    /**
     * Rebuilt whenever question data arrives; each entry later collects its answer labels and is
     * passed whole, as a Serializable, to the risk-check screen.
     */
    private List<ServerInfo> questions = new ArrayList<>();
    private static final String TAG = QLLoginQQFragment.class.getSimpleName();
    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText authCodeEdit;
    private TextView clearText;
    private ImageView authCodeImage;
    private TextView accountTypeText;
    private LoginSeekBarPopup timePopup;
    private LinearLayout onlineTimeLayout;
    private TextView onlineMinuteText;
    private IniFile tradeCfg = null;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * The digits drawn into the current captcha image; checkCaptcha compares the typed input
     * against this exact string.
     */
    private String captcha;
    private ImageView userImage;
    /**
     * A single character cut from the risk link; it is sent with each of the three questionnaire
     * requests and forwarded to the risk-check screen.
     */
    private String protocolIndex;
    public SpUtils preferenceStore;
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        // Shows the clear button (VISIBLE) only while the account field has text and hides it
        // (GONE) once the field becomes empty, for example after tv_clear empties it.
        @Override
        public void afterTextChanged(Editable editable) {
            if(editable.length() > 0) {
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.clearText.setVisibility(0);
            } else {
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.clearText.setVisibility(8);
            }

        }
    };
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private Button bt_check;
    /**
     * Set on rl_account only by refreshBrokerState, and only when no broker is known or the app is
     * not in the isGpLogin state; it opens broker selection, whose result comes back through
     * onEvent.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.rl_account) {
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.startActivity(new Intent(DongFangCaiFuZhengQuanQLLoginQQFragment.this.context, QLSelectBrokersActivity.class));
            }

        }
    };

    /**
     * Besides returning the layout, it opens AuthCodeActivity with request code 1 when the
     * SmsSwitch option is 1 and no phone number is stored. A cancelled result for that request
     * makes onActivityResult finish the host activity.
     */
    @Override
    public int getLayoutId() {
        if(this.app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
            if(TextUtils.isEmpty(this.app.spUtils.getString("phone"))) {
                Intent intent = new Intent(this.getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                this.startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_qq;

    }

    /**
     * The outer what values pick between a result (100) and failure paths (102, 106, 204); within
     * 100, arg1 picks the step of the login flow.
     */
    @Override
    public void processMessage(Message msg) {
        switch(msg.what) {
            case 100:
                // arg1 0 re-reads the three fields and hands them to onLoginResult, whose body is
                // empty in this class, so this branch has no further effect here.
                if(msg.arg1 == 0){
                        this.account = this.accountEdit.getText().toString().trim();
                        this.password = this.passwordEdit.getText().toString().trim();
                        this.authCode = this.authCodeEdit.getText().toString().trim();
                        this.onLoginResult(this.account, this.password, this.accountType);

                } else if(msg.arg1 == 1) {
                    // Copies the values entered for this attempt into the shared basicInfo before
                    // any dialog, because sendRiskAnswer and the request methods read
                    // tradePassword from there.
                    this.dismissLoading();
                    this.app.qqAccountInfo.basicInfo.authType = this.authType;
                    this.app.qqAccountInfo.basicInfo.accountType = this.accountType;
                    this.app.qqAccountInfo.basicInfo.tradePassword = this.password;
                    this.app.qqAccountInfo.basicInfo.authCode = this.authCode;
                    this.app.spUtils.putString("ACCOUNT" + this.account, "");
                    // When qqSdxEnable is set, an account hint (if any) is shown first and its
                    // button leads into showRiskInfoDialog; otherwise the login ends straight away
                    // through finishLogin.
                    if(this.app.qqSdxEnable) {
                        String accountHint = this.app.qqAccountInfo.basicInfo.accountHint;
                        if(!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", this.getString(R.string.ql_ok));
                            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
                            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                                    dialog.dismiss();
                                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.showRiskInfoDialog();
                                }
                            });
                            dialog.show(this.getFragmentManager(), "accounthint");
                        } else {
                            this.showRiskInfoDialog();
                        }
                    } else {
                        this.finishLogin();
                    }
                } else if(msg.arg1 == 25) {
                    // Takes the same closing steps as finishLogin's normal path, but first stores
                    // the authCode that modfiyPwd set to the new password.
                    this.showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    this.app.qqAccountInfo.basicInfo.authCode = this.authCode;
                    this.app.isTradeLogin = true;
                    this.completeLogin();
                    this.saveLoginTime();
                    this.getActivity().finish();
                } else if(msg.arg1 == 36) {
                    Logger.debug(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordTable2 table = (RecordTable2)msg.obj;
                    this.questions.clear();
                    int count = table.size();

                    // For each row, getTailInt(index) is called before the getInt and getString
                    // reads, so those reads take values from row index. sortOrder is 1-based and
                    // becomes the title prefix: the first row with name "A" gets the title "1、A".
                    for(int index = 0; index < count; ++index) {
                        table.getTailInt(index);
                        int questionCode = table.getInt(682);
                        String questionName = table.getString(685);
                        ServerInfo item = new ServerInfo();
                        item.code = questionCode;
                        item.sortOrder = index + 1;
                        item.title = item.sortOrder + "、" + questionName;
                        this.questions.add(item);
                    }

                    // The answers request goes out only after every question is in the list,
                    // because answer rows are attached by looking up their question code in that
                    // list.
                    this.requestAnswers(this.protocolIndex);
                } else if(msg.arg1 == 37) {
                    Logger.debug(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordTable2 table = (RecordTable2)msg.obj;
                    int count = table.size();

                    // Each answer row is matched to its question by field 682, the same field
                    // stored as the question code above; rows whose code is not in the list are
                    // dropped without notice.
                    for(int index = 0; index < count; ++index) {
                        table.getTailInt(index);
                        String str = table.getString(687);
                        ServerInfo questionInfo = ServerInfo.findByCode(table.getInt(682), this.questions);
                        if(questionInfo != null) {
                            questionInfo.labels.add(str);
                        }
                    }

                    // Asks for the paper title last; the arg1 39 branch then opens the risk-check
                    // screen with the questions and answers gathered so far.
                    this.requestPaper(this.protocolIndex);
                } else if(msg.arg1 == 39) {
                    Logger.debug(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordTable2 table = (RecordTable2)msg.obj;
                    String strPaperTitle = table.getString(693);

                    try {
                        Intent intent = new Intent(this.getActivity(), RiskCheckActivity.class);
                        Bundle bd = new Bundle();
                        bd.putString("paper_title", strPaperTitle);
                        bd.putString("protical_index", this.protocolIndex);
                        bd.putInt("from_where", 1);
                        // Any exception while building or starting the intent is only printed, so
                        // the user stays on this screen with no message.
                        bd.putSerializable("paper_item", (Serializable)this.questions);
                        intent.putExtras(bd);
                        this.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                String err;
                if(msg.obj instanceof String) {
                    err = (String)msg.obj;
                    // On this one broker setting (qsdm 34), a machine-binding error retries at
                    // once with authType 1 and leaves the loading indicator up; otherwise loading
                    // is dismissed and the error is matched by text.
                    if(this.app.getMIniFile().getInt("login", "qsdm", 0) == 34 && err.contains("您的账户已做过机器绑定")) {
                        Logger.debug("您的账户已做过机器绑定");
                        this.authType = 1;
                        this.onLoginResult(this.account, this.password, this.accountType);
                        return;
                    }

                    this.dismissLoading();
                    // A connection-failure text opens the error dialog and returns before the
                    // captcha is refreshed; every other string error, and any non-string obj,
                    // falls through to refreshCaptcha.
                    if(err.contains("连接交易服务器失败")) {
                        this.showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                }

                this.refreshCaptcha();
                break;
            case 106:
                // arg1 1 is treated as a connection failure with a server choice; otherwise a
                // string obj is shown only as a toast. Either way a new captcha is drawn.
                this.dismissLoading();
                if(1 == msg.arg1) {
                    this.showErrorDialog("连接交易服务器失败!");
                } else if(msg.obj instanceof String) {
                    err = (String)msg.obj;
                    this.showToast(err);
                }

                this.refreshCaptcha();
                break;
            case 204:
                this.dismissLoading();
                // If the network is up, the failure is blamed on the server and the error dialog
                // offers a server choice; if not, only a short toast asks the user to check the
                // network.
                if(DeviceUtils.isNetworkAvailable(this.context)) {
                    this.showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this.context, "网络连接异常,请检查网络", 0).show();
                }

                this.refreshCaptcha();
        }

    }

    /**
     * The dialog's buttons come from basicInfo.riskButtons. What a press does depends on riskMode
     * and on the value of the pressed button; an empty riskInfo skips the dialog and goes straight
     * to finishLogin.
     */
    private void showRiskInfoDialog() {
        String riskInfo = this.app.qqAccountInfo.basicInfo.riskInfo;
        if(!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", this.app.qqAccountInfo.basicInfo.riskButtons);
            final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
            // riskMode is read once, when the dialog is built, so changes to basicInfo while the
            // dialog is open do not affect its handling.
            final String riskMode = this.app.qqAccountInfo.basicInfo.riskMode;
            dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
                public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                    dialog.dismiss();
                    // Mode empty or "0": button value "0" only closes the dialog, and any other
                    // value finishes the login.
                    if(TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
                        if("0".equals(buttonItem.value)) {
                            return;
                        }

                        DongFangCaiFuZhengQuanQLLoginQQFragment.this.finishLogin();
                    }

                    // Mode "1": values "1" and "2" finish the login, "3" and "4" open the risk
                    // link without logging in, "0" does nothing, and any other value also ends
                    // with nothing done.
                    if("1".equals(riskMode)) {
                        if("0".equals(buttonItem.value)) {
                            return;
                        }

                        if(!"1".equals(buttonItem.value) && !"2".equals(buttonItem.value)) {
                            if("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                                String riskLink = DongFangCaiFuZhengQuanQLLoginQQFragment.this.app.qqAccountInfo.basicInfo.riskUrl;
                                if(!TextUtils.isEmpty(riskLink)) {
                                    if(!riskLink.toLowerCase().startsWith("http") && !riskLink.toLowerCase().startsWith("https")) {
                                        // A non-web link must be comma-separated with a non-empty
                                        // second field; the first character of that field becomes
                                        // protocolIndex, so "abc,25" gives "2".
                                        DongFangCaiFuZhengQuanQLLoginQQFragment.this.protocolIndex = riskLink.split(",")[1].substring(0, 1);
                                        Logger.info(DongFangCaiFuZhengQuanQLLoginQQFragment.TAG, "mutualInfoClick: " + DongFangCaiFuZhengQuanQLLoginQQFragment.this.protocolIndex);
                                        DongFangCaiFuZhengQuanQLLoginQQFragment.this.requestRiskCheck(DongFangCaiFuZhengQuanQLLoginQQFragment.this.protocolIndex);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        intent.setData(Uri.parse(riskLink));
                                        DongFangCaiFuZhengQuanQLLoginQQFragment.this.startActivity(intent);
                                    }
                                }

                                return;
                            }
                        } else {
                            DongFangCaiFuZhengQuanQLLoginQQFragment.this.finishLogin();
                        }
                    }

                    // answerFlag "1" means the pressed value is sent back to the server with
                    // sendRiskAnswer before mode "2" goes on.
                    String answerFlag = DongFangCaiFuZhengQuanQLLoginQQFragment.this.app.qqAccountInfo.basicInfo.riskAnswerFlag;
                    // Mode "2": value "0" only reports the answer (when the flag is "1") and stays
                    // on this screen; "3" and "4" open the link; "1" and "2" report when flagged
                    // and then finish; other values do nothing.
                    if("2".equals(riskMode)) {
                        if("0".equals(buttonItem.value)) {
                            if("1".equals(answerFlag)) {
                                DongFangCaiFuZhengQuanQLLoginQQFragment.this.sendRiskAnswer(buttonItem.value);
                            }
                        } else if(!"1".equals(buttonItem.value) && !"2".equals(buttonItem.value)) {
                            if("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
                                String riskLink = DongFangCaiFuZhengQuanQLLoginQQFragment.this.app.qqAccountInfo.basicInfo.riskUrl;
                                if(!TextUtils.isEmpty(riskLink)) {
                                    if(!riskLink.toLowerCase().startsWith("http") && !riskLink.toLowerCase().startsWith("https")) {
                                        DongFangCaiFuZhengQuanQLLoginQQFragment.this.protocolIndex = riskLink.split(",")[1].substring(0, 1);
                                        Logger.info(DongFangCaiFuZhengQuanQLLoginQQFragment.TAG, "mutualInfoClick: " + DongFangCaiFuZhengQuanQLLoginQQFragment.this.protocolIndex);
                                        DongFangCaiFuZhengQuanQLLoginQQFragment.this.requestRiskCheck(DongFangCaiFuZhengQuanQLLoginQQFragment.this.protocolIndex);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        intent.setData(Uri.parse(riskLink));
                                        DongFangCaiFuZhengQuanQLLoginQQFragment.this.startActivity(intent);
                                    }
                                }
                            }
                        } else if("1".equals(answerFlag)) {
                            DongFangCaiFuZhengQuanQLLoginQQFragment.this.sendRiskAnswer(buttonItem.value);
                            DongFangCaiFuZhengQuanQLLoginQQFragment.this.finishLogin();
                        } else {
                            DongFangCaiFuZhengQuanQLLoginQQFragment.this.finishLogin();
                        }
                    }
                }
            });
            dialog.show(this.getFragmentManager(), "riskInfo");
        } else {
            this.finishLogin();
        }

    }

    /**
     * A basicInfo.needModifyPwd of "1" holds off completion until the password change succeeds;
     * otherwise it marks the trade login done, saves the account and time, and closes the host
     * activity.
     */
    private void finishLogin() {
        if("1".equals(this.app.qqAccountInfo.basicInfo.needModifyPwd)) {
            this.showModifyPwdDialog();
        } else {
            this.app.isTradeLogin = true;
            this.completeLogin();
            this.saveLoginTime();
            this.getActivity().finish();
        }
    }

    /**
     * The dialog's confirm action runs modfiyPwd on the inflated view, which validates and sends
     * the request; a validation failure only shows a toast.
     */
    private void showModifyPwdDialog() {
    	 final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
    	 MultiChoiceDialog dialog = new MultiChoiceDialog(context);
        dialog.setTitle("修改口令");
        dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * The checks run in order: old password, new password, confirmation, then equality. The first
     * failure shows a toast and stops, so at most one request goes out per confirm.
     */
    public void modfiyPwd(View view) {
        EditText oldPwdEdit = (EditText)view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = (EditText)view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = (EditText)view.findViewById(R.id.et_confirmPwd);
        String oldPwd;
        if(TextUtils.isEmpty(oldPwd = oldPwdEdit.getText().toString().trim())) {
            this.showToast("请输入原密码");
        } else {
            String newPwd;
            if(TextUtils.isEmpty(newPwd = newPwdEdit.getText().toString().trim())) {
                this.showToast("请输入新密码");
            } else {
                String confirmPwd;
                if(TextUtils.isEmpty(confirmPwd = confirmPwdEdit.getText().toString().trim())) {
                    this.showToast("请输入确认密码");
                } else if(!TextUtils.equals(newPwd, confirmPwd)) {
                    this.showToast("新密码与确认密码不一致,请重新输入");
                } else {
                    // The new password is kept as authCode so that the arg1 25 success branch can
                    // store it in basicInfo.
                    this.authCode = newPwd;
                    this.requestModifyPassword(oldPwd, newPwd, 4);
                }
            }
        }

    }

    /**
     * Sends the pressed risk button value (in market) with the account id and trade password, and
     * routes replies to this fragment's handler.
     */
    private void sendRiskAnswer(String answer) {
        this.app.mTradeqqNet.setHandler(this.handler);
        AccountRequest request;
        (request = new AccountRequest()).code = this.app.qqAccountInfo.basicInfo.accountId;
        request.name = this.app.qqAccountInfo.basicInfo.tradePassword;
        request.market = answer;
        this.app.mTradeqqNet.sendConfirmation(request);
    }

    /**
     * Starts the questionnaire chain: the question list comes first, and the arg1 36 branch then
     * calls requestAnswers with the same index.
     */
    private void requestRiskCheck(String index) {
        this.app.mTradeqqNet.setHandler(this.handler);
        AccountRequest request;
        (request = new AccountRequest()).code = this.app.qqAccountInfo.basicInfo.accountId;
        request.name = this.app.qqAccountInfo.basicInfo.tradePassword;
        request.value = index;
        this.app.mTradeqqNet.queryQuestions(request);
    }

    /**
     * Called from the question branch once the list has been rebuilt; its rows are attached in the
     * arg1 37 branch.
     */
    private void requestAnswers(String index) {
        this.app.mTradeqqNet.setHandler(this.handler);
        AccountRequest request;
        (request = new AccountRequest()).code = this.app.qqAccountInfo.basicInfo.accountId;
        request.name = this.app.qqAccountInfo.basicInfo.tradePassword;
        request.value = index;
        this.app.mTradeqqNet.queryAnswers(request);
    }

    /**
     * The final request of the chain; the arg1 39 branch uses its title to open the risk-check
     * screen.
     */
    private void requestPaper(String index) {
        this.app.mTradeqqNet.setHandler(this.handler);
        AccountRequest request;
        (request = new AccountRequest()).code = this.app.qqAccountInfo.basicInfo.accountId;
        request.name = this.app.qqAccountInfo.basicInfo.tradePassword;
        request.value = index;
        this.app.mTradeqqNet.queryPaper(request);
    }

    /**
     * The old and new passwords travel in name and value; fundAccount and password carry the
     * account id and the current trade password from basicInfo. modfiyPwd passes kind 4.
     */
    private void requestModifyPassword(String oldPwd, String newPwd, int kind) {
        this.app.mTradeqqNet.setHandler(this.handler);
        ParamItem request;
        (request = new ParamItem()).fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
        request.password = this.app.qqAccountInfo.basicInfo.tradePassword;
        request.name = oldPwd;
        request.value = newPwd;
        request.kind = kind;
        this.app.mTradeqqNet.changePassword(request);
    }

    /**
     * Runs before initData, which relies on the views found here and on authCodeSwitch being read.
     */
    @Override
    public void initViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(8);
        this.authCodeSwitch = this.app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
        this.brokerIcon = (ImageView)rootView.findViewById(R.id.iv_qsicon);
        this.brokerNameText = (TextView)rootView.findViewById(R.id.tv_qs);
        this.accountEdit = (EditText)rootView.findViewById(R.id.et_user);
        this.passwordEdit = (EditText)rootView.findViewById(R.id.et_pwd);
        this.accountTypeText = (TextView)rootView.findViewById(R.id.tv_type);
        this.loginButton = (Button)rootView.findViewById(R.id.btn_login_trade);
        this.onlineTimeLayout = (LinearLayout)rootView.findViewById(R.id.layout_loginqq_on);
        this.onlineMinuteText = (TextView)rootView.findViewById(R.id.tv_loginqq_minute);
        this.userImage = (ImageView)rootView.findViewById(R.id.iv_user);
        this.authCodeEdit = (EditText)rootView.findViewById(R.id.et_authCode);
        this.authCodeImage = (ImageView)rootView.findViewById(R.id.iv_authCode);
        this.authCodeLayout = (RelativeLayout)rootView.findViewById(R.id.rl_login_authcode);
        this.clearText = (TextView)rootView.findViewById(R.id.tv_clear);
        this.preferenceStore = SpUtils.getInstance(this.context);
        // COUNTQQ is the highest saved-account slot number; removeOldAccount and saveNewAccount
        // rely on it being loaded from preferences before any login completes.
        this.app.COUNTQQ = this.app.spUtils.getInt("QQACCOUNTVELUE");
        this.bt_check = (Button)rootView.findViewById(R.id.bt_check);
        this.accountEdit.addTextChangedListener(this.accountWatcher);
        this.initListeners();
    }

    /**
     * refreshBrokerState may already call loadTradeConfig through showBroker; the call after it
     * parses the config again, and both passes reset the two option lists first.
     */
    @Override
    public void initData() {
        this.refreshBrokerState();
        this.loadTradeConfig();
        String savedAccount;
        if(!TextUtils.isEmpty(savedAccount = this.app.spUtils.getString("account_qq"))) {
            this.accountEdit.setText(savedAccount);
            EditText editText = this.accountEdit;
            editText.setSelection(editText.getText().toString().trim().length());
        }

        // A stored online-time choice overrides app.ProgressTimeQQ; without one, the app's current
        // value is only displayed.
        String progress = this.app.spUtils.getString("ProgressTimeQQ_progress");
        if(!TextUtils.isEmpty(progress)) {
            this.onlineMinuteText.setText(progress + "分钟");
            this.app.ProgressTimeQQ = progress;
        } else {
            this.onlineMinuteText.setText(this.app.ProgressTimeQQ + "分钟");
        }

        // Drawing a captcha here guarantees that captcha is set before checkCaptcha can compare
        // against it while the switch is 1.
        if(this.authCodeSwitch == 1) {
            this.authCodeLayout.setVisibility(0);
            this.refreshCaptcha();
        } else {
            this.authCodeLayout.setVisibility(8);
        }

        // Uses the addresses saved by an earlier showBroker, narrowed by any address chosen
        // before.
        this.tradeAddrs = this.filterAddrs(this.app.spUtils.getList("addr_trade_qq"), this.app.spUtils.getString("select_addr_trade_qq"));
    }

    /**
     * Does nothing when no verification types are configured, so authType keeps its earlier value.
     */
    private void updateAuthCodeUi() {
        if(this.authTypes.size() > 0) {
            int selected = this.app.spUtils.getInt("auth_code_qq", -1);
            if(selected == -1) {
                selected = this.authTypes.get(0).code;
            }

            // With a single type there is nothing to choose: the bt_check button is hidden for the
            // captcha type, or shown as a plain label for a pass-code type.
            if(this.authTypes.size() == 1) {
                if(this.authTypes.get(0).code == 0) {
                    this.authCodeEdit.setInputType(2);
                    this.bt_check.setVisibility(View.GONE);
                    this.authCodeImage.setVisibility(View.VISIBLE);
                    this.authCodeEdit.setHint("请输入验证码");
                } else {
                    this.authCodeImage.setVisibility(View.GONE);
                    this.bt_check.setVisibility(View.VISIBLE);
                    this.authCodeEdit.setInputType(18);
                    this.authCodeEdit.setHint("请口令验证码");
                    this.authCodeEdit.setText("");
                    this.bt_check.setText(this.authTypes.get(0).label);
                }
            } else {
                int index;
                // If the stored code matches no configured type, the button text is left as it
                // was, but authType is still set to that stored code below.
                for(index = 0; index < this.authTypes.size(); ++index) {
                    if(this.authTypes.get(index).code == selected) {
                        this.bt_check.setText(this.authTypes.get(index).label);
                        break;
                    }
                }

                if(selected == 0) {
                    this.authCodeEdit.setInputType(2);
                    this.authCodeImage.setVisibility(View.VISIBLE);
                    this.bt_check.setVisibility(View.VISIBLE);
                    this.authCodeEdit.setHint("请输入验证码");
                } else {
                    this.authCodeImage.setVisibility(View.GONE);
                    this.bt_check.setVisibility(View.VISIBLE);
                    this.authCodeEdit.setInputType(18);
                    this.authCodeEdit.setHint("请输入口令验证码");
                    this.authCodeEdit.setText("");
                }
            }

            // Whatever was resolved, whether the stored preference or the first entry's code,
            // becomes the active verification type used by checkCaptcha and refreshCaptcha.
            this.authType = selected;
        }

    }

    /**
     * The same handler serves every view; onClick tells them apart by view id.
     */
    protected void initListeners() {
        this.loginButton.setOnClickListener(this);
        this.onlineTimeLayout.setOnClickListener(this);
        this.userImage.setOnClickListener(this);
        this.authCodeImage.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        this.bt_check.setOnClickListener(this);
        this.clearText.setOnClickListener(this);
    }

    /**
     * Stores the time of the last successful trade login under "login_time_qq", as local time in
     * the form yyyy-MM-dd HH:mm:ss.
     */
    private void saveLoginTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(new Date());
        Logger.debug("当前时间：" + time);
        this.app.spUtils.putString("login_time_qq", "" + time);
    }

    /**
     * For the login button the checks run in order: network, account, password, captcha, then the
     * phone-state permission. Only the last step connects.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.btn_login_trade) {
            this.account = this.accountEdit.getText().toString().trim();
            this.password = this.passwordEdit.getText().toString().trim();
            if(!DeviceUtils.isNetworkAvailable(this.getActivity())) {
                this.showMessage("请检查网络是否连接!");
            } else if(TextUtils.isEmpty(this.account)) {
                this.showToast("输入账户不能为空！");
            } else if(TextUtils.isEmpty(this.password)) {
                this.showToast("输入密码不能为空！");
            } else if(this.checkCaptcha()) {
                // The device ids are needed before connecting. If the permission is missing, the
                // connect is put off until onRequestPermissionsResult for request 122.
                if(ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.READ_PHONE_STATE") != 0) {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
                    this.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 122);
                } else {
                    Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
                    this.app.IMEI = DeviceUtils.getImei(this.getActivity());
                    this.app.IMSI = DeviceUtils.getImsi(this.getActivity());
                    this.connectTradeServer(this.tradeAddrs);
                }
            }
        } else if(id == R.id.layout_loginqq_on) {
            this.timePopup = new LoginSeekBarPopup(this.getActivity(), 0);
            this.timePopup.setAnimationStyle(R.style.PopupAnimation);
            if(this.timePopup.isShowing()) {
                this.timePopup.dismiss();
                return;
            }

            this.timePopup.showAtLocation(this.onlineTimeLayout, 81, 0, 10);
            this.timePopup.isShowing();
            // The chosen minutes are shown, saved under "ProgressTimeQQ_progress" for initData to
            // restore, and copied to app.ProgressTimeQQ.
            this.timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
                @Override
                public void onLoginConfirmed(String progress) {
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.onlineMinuteText.setText(progress + "分钟");
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.app.spUtils.putString("ProgressTimeQQ_progress", progress);
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.app.ProgressTimeQQ = progress;
                }
            });
        } else if(id == R.id.iv_user) {
            // Request code 0 with a result of 577 fills in the picked account; a cancelled result
            // on this request does not close the activity.
            Intent intent = new Intent(this.getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 13);
            this.startActivityForResult(intent, 0);
        } else if(id == R.id.iv_authCode) {
            this.refreshCaptcha();
        } else if(id == R.id.iv_accType) {
            Logger.debug(TAG, "点击选择账号类型" + this.accountTypes.size());
            // With one type or none there is nothing to choose, so the tap is ignored; the same
            // rule applies to verification types below.
            if(this.accountTypes.size() <= 1) {
                return;
            }

            this.showAccountTypeDialog(this.accountTypes);
        } else if(id == R.id.bt_check) {
            if(this.authTypes.size() <= 1) {
                return;
            }

            this.showAuthTypeDialog(this.authTypes);
        } else if(id == R.id.tv_clear) {
            this.accountEdit.setText("");
        }

    }

    /**
     * tradeCfg is loaded lazily here, while showBroker reloads it after resetting the
     * configuration. Each entry splits into comma fields for label, code and flag.
     */
    private void loadTradeConfig() {
        if(this.tradeCfg == null) {
            this.tradeCfg = this.app.getTradeCfg();
        }

        String accountTypeCfg = this.tradeCfg.getString("login", "账号类型", "");
        String authTypeCfg = this.tradeCfg.getString("login", "安全方式", "");
        this.app.fileVersion = this.tradeCfg.getString("base", "ver", "");
        Logger.debug(TAG, "账号类型:" + accountTypeCfg);
        Logger.debug(TAG, "安全方式:" + authTypeCfg);
        String[] accountTypeEntries;
        this.accountTypes.clear();
        // String.split on an empty config still returns one empty element, so the list always
        // holds at least one entry and get(0) below is never null.
        if((accountTypeEntries = accountTypeCfg.split("\\|")).length > 0) {
            for(int index = 0; index < accountTypeEntries.length; ++index) {
                DongFangCaiFuZhengQuanQLLoginQQFragment.ChoiceItem item;
                (item = new DongFangCaiFuZhengQuanQLLoginQQFragment.ChoiceItem()).label = QuoteUtils.getField(accountTypeEntries[index], 1, ',');
                item.code = QuoteUtils.getIntField(accountTypeEntries[index], 2, ',');
                item.flag = QuoteUtils.getIntField(accountTypeEntries[index], 3, ',');
                this.accountTypes.put(index, item);
            }
        }

        int selected;
        // -1 marks "no stored choice"; the first configured entry's code is used then.
        if((selected = this.app.spUtils.getInt("account_type_qq", -1)) == -1) {
            selected = this.accountTypes.get(0).code;
        }

        if(selected == 7) {
            this.accountTypeText.setText("账户类型(客户号)");
        } else {
            this.accountTypeText.setText("账户类型(资金账号)");
        }

        this.accountType = selected;
        // Auth-type entries take their code from field 3 and their flag from field 2, the reverse
        // of the account entries above.
        String[] authTypeEntries = authTypeCfg.split("\\|");
        this.authTypes.clear();
        if(accountTypeEntries.length > 0) {
            for(int index = 0; index < authTypeEntries.length; ++index) {
                DongFangCaiFuZhengQuanQLLoginQQFragment.ChoiceItem item;
                (item = new DongFangCaiFuZhengQuanQLLoginQQFragment.ChoiceItem()).label = QuoteUtils.getField(authTypeEntries[index], 1, ',');
                item.code = QuoteUtils.getIntField(authTypeEntries[index], 3, ',');
                item.flag = QuoteUtils.getIntField(authTypeEntries[index], 2, ',');
                this.authTypes.put(index, item);
            }
        }

        // Called last, so the verification UI reflects the list just parsed from the current
        // broker's config.
        this.updateAuthCodeUi();
    }

    /**
     * The entry whose code equals the current accountType is pre-checked; if none matches,
     * position 0 is.
     */
    private void showAccountTypeDialog(SparseArray<DongFangCaiFuZhengQuanQLLoginQQFragment.ChoiceItem> choices) {
        final SparseArray<ChoiceItem> items = choices;
        final String[] labels = new String[choices.size()];
        int checkedIndex = 0;

        for(int index = 0; index < choices.size(); ++index) {
            if(choices.get(index).code == this.accountType) {
                checkedIndex = index;
            }

            labels[index] = choices.get(index).label;
        }

        MultiChoiceDialog dialog;
        (dialog = new MultiChoiceDialog(this.getActivity())).setItems(labels, checkedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                // The choice is saved under "account_type_qq" so loadTradeConfig restores it on
                // the next visit.
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.app.spUtils.putInt("account_type_qq", items.get(position).code);
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.accountType = items.get(position).code;
                if(items.get(position).code == 7) {
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.accountTypeText.setText("账户类型(客户号)");
                } else {
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.accountTypeText.setText("账户类型(资金账号)");
                }

            }
        });
        dialog.show();
    }

    /**
     * Works like showAccountTypeDialog, but it also switches the verification UI and saves the
     * choice under "auth_code_qq".
     */
    private void showAuthTypeDialog(SparseArray<DongFangCaiFuZhengQuanQLLoginQQFragment.ChoiceItem> choices) {
        final SparseArray<ChoiceItem> authItem = choices;
        final String[] labels = new String[choices.size()];
        int checkedIndex = 0;

        for(int index = 0; index < choices.size(); ++index) {
            if(choices.get(index).code == this.authType) {
                checkedIndex = index;
            }

            labels[index] = choices.get(index).label;
        }

        MultiChoiceDialog dialog;
        (dialog = new MultiChoiceDialog(this.getActivity())).setItems(labels, checkedIndex, new MultiChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(String choiceText, int position) {
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.app.spUtils.putInt("auth_code_qq", authItem.get(position).code);
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.authType = authItem.get(position).code;
                // Choosing the captcha type draws a new captcha at once; a pass-code type clears
                // the field and hides the image.
                if(authItem.get(position).code == 0) {
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.authCodeImage.setVisibility(View.VISIBLE);
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.authCodeEdit.setInputType(2);
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.authCodeEdit.setHint("请输入验证码");
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.refreshCaptcha();
                } else {
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.authCodeImage.setVisibility(View.GONE);
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.authCodeEdit.setInputType(18);
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.authCodeEdit.setHint("请输入口令验证码");
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.authCodeEdit.setText("");
                }

                DongFangCaiFuZhengQuanQLLoginQQFragment.this.bt_check.setText(choiceText);
            }
        });
        dialog.show();
    }

    /**
     * Builds the trade connection from the given list, which may be the one server picked in
     * showServerChoice, and sends its results to this fragment's handler.
     */
    private void connectTradeServer(List<String> addrs) {
        // Clearing the flag lets connection errors from this attempt open the error dialog again.
        this.choosingServer = false;
        this.showLoading("登录中，请稍侯...");
        this.app.initQqTradeNet(addrs);
        if(this.app.mTradeqqNet == null) {
            this.showToast("无期权交易连接地址");
            this.dismissLoading();
        } else {
            this.app.mTradeqqNet.setHandler(this.handler);
            Logger.debug(TAG, "是否断开连接：" + this.app.mTradeqqNet.isConnected());
            // A connection that is already open skips connect() and logs in straight away.
            if(!this.app.mTradeqqNet.isConnected()) {
                this.app.mTradeqqNet.connect();
            } else {
                this.app.mTradeqqNet.loginTrade("20090514.01");
            }

        }
    }

    /**
     * Saves the account as the last used one and refreshes the saved-account slots. The heartbeat
     * starts on a new background thread, then an IntPair(1, 3) event is posted on the default
     * EventBus.
     */
    private void completeLogin() {
        this.app.spUtils.putString("account_qq", this.account);
        this.removeOldAccount();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                DongFangCaiFuZhengQuanQLLoginQQFragment.this.app.mTradeqqNet.startHeartbeat();
            }
        })).start();
        EventBus.getDefault().post(new IntPair(1, 3));
    }

    /**
     * Scans slots 0 through COUNTQQ and removes only the first one holding this account name. For
     * example, COUNTQQ 2 checks slots 0 to 2, the new entry goes to slot 3, and 3 is stored as the
     * count.
     */
    private void removeOldAccount() {
        for(int index = 0; index < this.app.COUNTQQ + 1; ++index) {
            if(AccountStore.load(this.gson, this.preferenceStore, "QQ_Account" + index) != null && TextUtils.equals(AccountStore.load(this.gson, this.preferenceStore, "QQ_Account" + index).name, this.account)) {
                AccountStore.remove(this.preferenceStore, "QQ_Account" + index);
                break;
            }
        }

        // Saving always adds a new highest slot, so a repeat login moves the account there instead
        // of keeping two copies.
        this.saveNewAccount();
        this.app.spUtils.putInt("QQACCOUNTVELUE", this.app.COUNTQQ);
    }

    /**
     * Increments COUNTQQ before saving, so slot numbers only grow; the removed slot is never
     * reused.
     */
    private void saveNewAccount() {
        ++this.app.COUNTQQ;
        GroupInfo info = new GroupInfo();
        String account = this.account;
        String password = this.password;
        info.name = account;
        info.code = "";
        // The saved entry lists one item per shareholder name held in qqAccountInfo at the time of
        // the login.
        Iterator iterator = this.app.qqAccountInfo.shareholders.iterator();

        while(iterator.hasNext()) {
            String name = ((AccountInfo.Shareholder)iterator.next()).name;
            GroupItem item;
            (item = new GroupItem()).name = name;
            info.items.add(item);
        }

        AccountStore.save(info, this.gson, this.preferenceStore, "QQ_Account" + this.app.COUNTQQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.getActivity();
        // A cancelled result (0) on any request other than 0 closes the host activity; this covers
        // the AuthCodeActivity launched from getLayoutId with request 1.
        if(resultCode == 0 && requestCode != 0) {
            this.getActivity().finish();
        } else if(resultCode == 577) {
            this.accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
            EditText editText = this.accountEdit;
            editText.setSelection(editText.getText().toString().trim().length());
        }

    }

    /**
     * randomDigits(4) gives a new code on each call, including after each failed check and each
     * failed login message.
     */
    private void refreshCaptcha() {
        this.captcha = this.captchaGenerator.randomDigits(4);
        this.authCodeImage.setBackgroundDrawable(this.captchaGenerator.createCaptcha(this.captcha));
        this.captchaGenerator.createCaptcha(this.captcha).getBitmap().recycle();
        // debug builds fill in the captcha automatically
        if(QlMobileApp.getInstance().getIsDebug()) {
            if(this.authType == 0) {
                this.authCodeEdit.setText(this.captcha);
            }
        } else {
            this.authCodeEdit.setText("");
        }

    }

    /**
     * Only captcha mode (authType 0) with the switch on is checked; pass-code types pass here
     * unchecked.
     */
    private boolean checkCaptcha() {
        if(this.authType == 0) {
            String input = this.authCodeEdit.getText().toString().trim();
            if(this.authCodeSwitch == 1) {
                if(input.length() < 1) {
                    this.showMessage("请输入验证码!");
                    return false;
                }

                // A wrong code draws a new captcha, so every retry needs the newly shown digits.
                if(!this.captcha.equals(input)) {
                    this.showMessage("验证码不正确!");
                    this.refreshCaptcha();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Both a grant and a denial go on to connect; a denial only swaps the device ids for fixed
     * placeholder strings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 122:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.app.IMEI = DeviceUtils.getImei(this.context);
                    this.app.IMSI = DeviceUtils.getImsi(this.context);
                    this.connectTradeServer(this.tradeAddrs);
                } else {
                    this.app.IMEI = "NoPermissionGetIMEI";
                    this.app.IMSI = "NoPermissionGetIMSI";
                    this.connectTradeServer(this.tradeAddrs);
                }
            default:
        }
    }

    /**
     * Empty here; arg1 0 results and the machine-binding retry in processMessage call it with the
     * current form values.
     */
    public void onLoginResult(String account, String password, int accountType) {
    }

    /**
     * Runs only when the main config's login qsdm is 0; the default of -1 makes any missing
     * setting skip the broker setup.
     */
    public void refreshBrokerState() {
        if(this.app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
            return;
        }

        // A stored broker code of 0 counts as "no broker", so the name text asks the user to
        // choose one.
        if(this.app.spUtils.getInt("brokers_code") != 0) {
            this.app.mBrokersInfo = new PairBean();
            this.app.mBrokersInfo.code = this.app.spUtils.getInt("brokers_code");
            this.app.mBrokersInfo.name = this.app.spUtils.getString("brokers_name");
            this.showBroker(this.app.mBrokersInfo);
        } else {
            this.brokerNameText.setText("请选择券商");
        }

        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // Broker selection stays available while no broker is known or the app is not in the
        // isGpLogin state.
        if(this.app.mBrokersInfo == null || !this.app.isGpLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(this.accountClickListener);
        }
    }

    /**
     * Receives the broker picked elsewhere on the main thread, applies it through showBroker, and
     * saves its code and name for refreshBrokerState.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEvent(WrapperBean event) {
        PairBean info = event.getInfo();
        if(info == null) {
            return;
        }

        this.showBroker(info);
        this.app.spUtils.putInt("brokers_code", info.code);
        this.app.spUtils.putString("brokers_name", info.name);
    }

    /**
     * Sets the broker name and icon, then builds that broker's trade addresses from two sources,
     * saves them, narrows them to the saved choice, and reloads the trade config for the new
     * broker.
     */
    private void showBroker(PairBean info) {
        this.brokerNameText.setText(info.name);
        this.app.mBrokersInfo = info;
        String iconName = "appicon_" + info.code;
        // getIdentifier returns 0 when no "appicon_<code>" mipmap exists, and the default login
        // icon is used then.
        int iconId = this.getResources().getIdentifier(iconName, "mipmap", this.context.getPackageName());
        Logger.debug(TAG, "imgId:" + iconId);
        this.brokerIcon.setImageResource(iconId == 0 ? R.mipmap.login_icon : iconId);
        HashSet<String> addrSet = new HashSet<>();
        String serverAddrList = this.app.spUtils.getString("addr_list");
        int addrCount;
        if(!TextUtils.isEmpty(serverAddrList)) {
            Logger.debug(TAG, "serverAddrList=" + serverAddrList);
            // The count of "|" marks caps the keys tried, addr1 to addrN; the loop stops early at
            // the first missing key.
            addrCount = this.countOccurrences(serverAddrList, "|");

            for(int index = 1; index <= addrCount; ++index) {
                String addr;
                if(TextUtils.isEmpty(addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + index, '=', ','))) {
                    break;
                }

                // Keeps entries that mention the broker name but not 股票, and stores only the part
                // before the first "|".
                if(addr.contains(info.name) && !addr.contains("股票")) {
                    Logger.debug(TAG, "serveraddr:" + addr);
                    addrSet.add(addr.split("\\|")[0]);
                }
            }
        }

        // The addresses bundled in brokers.cfg are merged into the same set, so one found both
        // remotely and locally is kept once.
        IniFile brokersCfg = new IniFile();
        brokersCfg.parse(brokersCfg.readText(this.context, "brokers.cfg"));
        String localAddrList = brokersCfg.getString("addr_list", "add", "");
        Logger.debug(TAG, "addrList=" + localAddrList);
        addrCount = this.countOccurrences(localAddrList, "|");

        for(int index = 1; index <= addrCount; ++index) {
            String addr;
            if(TextUtils.isEmpty(addr = QuoteUtils.getKeyValue(localAddrList, "addr" + index, '=', ','))) {
                break;
            }

            if(addr.contains(info.name) && !addr.contains("股票")) {
                Logger.debug(TAG, "localaddr:" + addr);
                addrSet.add(addr.split("\\|")[0]);
            }
        }

        ArrayList<String> addrs;
        (addrs = new ArrayList<>()).addAll(addrSet);
        Iterator<String> iterator = addrs.iterator();

        while(iterator.hasNext()) {
            String addr = iterator.next();
            Logger.debug(TAG, "Final addr--->" + addr);
        }

        // The list comes from a HashSet, so its order is not fixed; showServerChoice later lists
        // the servers in this saved order.
        this.app.spUtils.putList(addrs, "addr_trade_qq");
        this.tradeAddrs = this.filterAddrs(addrs, this.app.spUtils.getString("select_addr_trade_qq"));
        // The configuration is reset and fetched again before loadTradeConfig, so the option lists
        // come from the config for the new broker.
        this.app.resetConfigurationFile();
        this.tradeCfg = this.app.getTradeCfg();
        this.loadTradeConfig();
    }

    // counts how often the separator occurs in the text
    private int countOccurrences(String text, String separator) {
        // Each search starts one past the last match, and the final failed search undoes its
        // count; "a|b|c" gives 2, and an empty text gives 0.
        int count = 0;

        for(int position = -2; -1 != position; ++count) {
            if(position == -2) {
                position = -1;
            }

            ++position;
            position = text.indexOf(separator, position);
            if(-1 == position) {
                --count;
            }
        }

        return count;
    }

    private void showErrorDialog(String msg) {
        // While the server-choice dialog is open, errors are not shown, so the list is not covered
        // by a new dialog.
        if(this.choosingServer) {
            return;
        }

        try {
            // An error dialog already showing is closed and replaced, so only the latest message
            // is visible.
            if(this.errorDialog != null && this.errorDialog.isShowing()) {
                this.errorDialog.cancel();
                this.errorDialog.dismiss();
                this.errorDialog = null;
            }

            this.errorDialog = new DialogUtils(this.context, "提示", msg, null, true);
            // OK leads to the server list for a new attempt, and Cancel only closes the dialog.
            this.errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.showServerChoice();
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.errorDialog.dismiss();
                }

                @Override
                public void onClickCancel() {
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.errorDialog.dismiss();
                }
            });
            this.errorDialog.show();
        } catch (Exception e) {
            Logger.debug(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the broker's saved addresses and reconnects to the one confirmed; with no saved
     * addresses nothing is shown and choosingServer stays unchanged.
     */
    private void showServerChoice() {

        final List<String> addrs = this.app.spUtils.getList("addr_trade_qq");
        String curAddr = this.app.mConnectAddress.qqAddress;
        if(addrs != null && addrs.size() >= 1) {
            ArrayList<String> items = new ArrayList<>();
            int indexChoiced = 0;
            int i = 0;

            for(Iterator<String> iterator = addrs.iterator(); iterator.hasNext(); ++i) {
                String tempItem = iterator.next();
                // Each entry is shown by its second "|" field, and the one equal to the current
                // connection address is marked and pre-selected.
                String showItem = QuoteUtils.getField(tempItem, 2, '|');
                if(TextUtils.equals(tempItem, curAddr)) {
                    indexChoiced = i;
                    showItem = showItem + " (当前连接服务器)";
                }

                items.add(showItem);
            }

            this.choosingServer = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this.context);
            dialog.setTitle("选择交易服务器");
            dialog.setItems(items, indexChoiced, new SingleChoiceDialog.OnConfirmListener() {
                @Override
                public void onItemConfirmed(String text, int which) {
                    // Only the confirmed address is handed to connectTradeServer, rather than the
                    // whole broker list.
                    ArrayList<String> connectList = new ArrayList<>();
                    connectList.add(addrs.get(which));
                    Logger.debug("address==选择==>" + connectList.get(0));
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.connectTradeServer(connectList);
                    DongFangCaiFuZhengQuanQLLoginQQFragment.this.choosingServer = false;
                }
            });
            dialog.show();
        }
    }

    // keeps only the first address containing the selected one, or all if none matches
    private List<String> filterAddrs(List<String> list, String selected) {
        List<String> filtered = new ArrayList<>();
        // With an empty selection the input list is returned unchanged, which is the same result
        // as when no address contains the selection.
        if(!TextUtils.isEmpty(selected)) {
            for(String addr : list) {
                if(addr.contains(selected)) {
                    filtered.add(addr);
                    break;
                }
            }
        }

        return filtered.size() == 0 ? list : filtered;
    }

    /**
     * One option parsed from a config entry: label is shown in dialogs and on the button, and code
     * is the value stored and sent; flag is filled in by loadTradeConfig but not read elsewhere in
     * this class.
     */
    private class ChoiceItem {
        public String label = "";
        public int code;
        public int flag;
    }
}
