/*
 * A trade-login screen that connects through app.mTradeqqNet and reacts to its replies in
 * processMessage, since every request first points the connection's handler at this fragment. A
 * login click validates the fields and the local captcha, and asks for phone-state permission. It
 * then calls connectTrade, and the login request is sent once the connection replies. A successful
 * reply moves through optional notice and risk dialogs, an optional password change, or a
 * questionnaire chain (questions, answers, paper), then into completeLogin. Broker selection
 * arrives as an EventBus event, which rebuilds the saved trade-address list and reloads the
 * account and security options from the trade config.
 */
package com.sellalia.ui.dongxing.login;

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
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every view that initListeners and loadBrokerInfo register, and
 * dispatches on the view id in onClick.
 */
public class DongXingQLLoginQQFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = QLLoginQQFragment.class.getSimpleName();

	private TextView brokerText, timeText, accountTypeText, clearView;
	private EditText accountEdit, pwdEdit, authCodeEdit;
	private ImageView brokerIcon, userIcon, authCodeImage;
	private Button loginButton, checkButton;
	private LinearLayout loginTimeLayout;
	private RelativeLayout authCodeLayout;

	private String account;
	private String password;
	public Gson gson = new Gson();
	private IniFile tradeConfig = null;
	//自定义验证码相关
	private int authCodeMode = -1;  //验证码模式，1：开
	/**
	 * A new value is made on every refreshCaptcha, and checkCaptcha compares the typed text
	 * against it exactly.
	 */
	private String authCode;   //随机生成的验证码
	private CaptchaGenerator captchaMaker = new CaptchaGenerator();
	/**
	 * Holds the auth-field text at the time the login is sent. After a password change it holds
	 * the new password instead, so the arg1 25 reply stores that value as basicInfo.authCode.
	 */
	private String authCodeInput;
	/**
	 * Code of the selected account type, restored from "account_type_qq" or taken from the first
	 * config entry. The value 7 switches the label to the customer-number wording.
	 */
	private int accountType;
	/**
	 * Code of the selected security mode. With 0, checkCaptcha verifies the local captcha; with 4,
	 * sendLoginRequest sends the typed text. It is forced to 1 and the login retried on one
	 * specific error for broker 34. It stays 0 when no modes are configured.
	 */
	private int authCodeType;
	/**
	 * Keys are the positions 0..n-1 in config order, so get(i) inside index loops works like a
	 * list lookup.
	 */
	private SparseArray<AccountType> accountTypes = new SparseArray<AccountType>();
	private SparseArray<AccountType> authCodeTypes = new SparseArray<AccountType>();

	/**
	 * Taken from riskUrl in showRiskInfo and sent unchanged with each of the three questionnaire
	 * requests.
	 */
	private String protocolIndex; // 问卷协议指数
	/**
	 * Cleared and refilled on arg1 36, answer labels are appended on arg1 37, and the whole list
	 * is passed to RiskCheckActivity on arg1 39.
	 */
	private List<ServerInfo> questions = new ArrayList<>();
	private DialogUtils dialog;
	private LoginSeekBarPopup timePopup;
	/**
	 * Result of filterAddresses: either the single user-selected entry or the whole saved list.
	 */
	private List<String> tradeAddresses;  // 交易地址
	/**
	 * While true, showErrorDialog returns at once, so a connection error cannot open a new dialog
	 * over the address chooser. connectTrade sets it back to false.
	 */
	private boolean addressDialogShowing;
	// 存储账户信息
	public SpUtils accountStore;
	/**
	 * For account types, code and flag come from fields 2 and 3 of a config entry; for security
	 * modes they come from fields 3 and 2.
	 */
	private class AccountType {
		public String label = "";
		public int code;
		public int flag;
	}

	/**
	 * When the main ini has SmsSwitch set to 1 and no phone is stored, this opens AuthCodeActivity
	 * with request code 1. onActivityResult closes the host activity if that screen returns result
	 * code 0.
	 */
	@Override
	public int getLayoutId() {
		if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {   //判断是否需要手机验证
			if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
				Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 9);
                startActivityForResult(intent, 1);
			}
		}
		return R.layout.ql_activity_login_qq;
	}

	/**
	 * Single entry point for replies from the trade connection. For what 100, arg1 picks the step:
	 * 0 sends the login, 1 handles a successful login, 25 follows a password change, and 36, 37
	 * and 39 advance the questionnaire chain. Codes 102, 106 and 204 end the loading state and
	 * regenerate the captcha, except where a branch returns early.
	 */
	@Override
	public void processMessage(Message msg) {
		switch (msg.what) {
			case 100:
				if (msg.arg1 == 0) {
					// The fields are read again here, so edits made while the connection was
					// opening are what get sent.
					account = accountEdit.getText().toString().trim();
					password = pwdEdit.getText().toString().trim();
					authCodeInput = authCodeEdit.getText().toString().trim();
					login(account, password, accountType);
				} else if (msg.arg1 == 1) {
					dismissLoading();
					// Saves the values just used. sendAuthChoice, the questionnaire requests and
					// sendModifyPwd all read tradePassword back from basicInfo.
					app.qqAccountInfo.basicInfo.authType = authCodeType;
					app.qqAccountInfo.basicInfo.accountType = accountType;
					app.qqAccountInfo.basicInfo.tradePassword = password;
					app.qqAccountInfo.basicInfo.authCode = authCodeInput;

					app.spUtils.putString("ACCOUNT" + account, "");
                    //是否开启风险评测
					if (app.qqSdxEnable) {
						String needsRiskTest = app.qqAccountInfo.basicInfo.sdxContent;
						if (!TextUtils.isEmpty(needsRiskTest)){
							final Bundle bundle = new Bundle();
							bundle.putString("dialog_content", needsRiskTest);
							bundle.putString("dialog_button", getString(R.string.ql_ok));
							final SDXFragmentDialog sdxDialog = SDXFragmentDialog.newInstance(bundle);
							sdxDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
				                @Override
								public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
									sdxDialog.dismiss();
									showRiskInfo();
								}
							});
							sdxDialog.show(getFragmentManager(), "accounthint");
						}else{
							showRiskInfo();
						}
					}else{
						enterTrade();
					}

				}else if(msg.arg1 == 25){
					// Reached after sendModifyPwd succeeds. It repeats the success steps of
					// enterTrade, using the new password kept in authCodeInput.
					showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					app.qqAccountInfo.basicInfo.authCode = authCodeInput;
					app.isTradeLogin = true;
					completeLogin();
					saveLoginTime();
					getActivity().finish();
				}
				else if ( msg.arg1 == 36 ){
					Log.e(TAG, "handlerRecvMsg: 取试题信息成功" );
					final RecordTable2 recordTable = (RecordTable2) msg.obj;
					// Clearing first means a repeated questionnaire does not append to the
					// questions of an earlier one.
					questions.clear();
					for (int iIndex = 0, count = recordTable.size(); iIndex < count; ++iIndex) {
						recordTable.getTailInt(iIndex);
						final int nQueID = recordTable.getInt(682);
						final String strContent = recordTable.getString(685);
						ServerInfo info = new ServerInfo();
						info.code = nQueID;
						// Titles are numbered from 1 in row order; for example, row 0 with content
						// X becomes "1、X".
						info.sortOrder = iIndex + 1 ;
						info.title = info.sortOrder + "、" + strContent;
						questions.add(info);
					}

					// 请求答案
					requestAnswers(protocolIndex);
				}else if( msg.arg1 == 37){
					Log.e(TAG, "handlerRecvMsg: 取取答案信息成功" );
					final RecordTable2 recordTable = (RecordTable2) msg.obj;
					for (int iIndex = 0, count = recordTable.size(); iIndex < count; ++iIndex) {
						recordTable.getTailInt(iIndex);
						final String strLabel = recordTable.getString(687); // 答案内容
						// Answer rows whose question code is not in questions are dropped.
						final ServerInfo info = ServerInfo.findByCode(recordTable.getInt(682), questions);
						if (info != null) {
							info.labels.add(strLabel);
						}
					}
					requestPaper(protocolIndex);
				}else if( msg.arg1 == 39){
					Log.e(TAG, "handlerRecvMsg: 取试卷信息成功" );
					final RecordTable2 recordTable = (RecordTable2) msg.obj;
					final String strTitle = recordTable.getString(693);

					try {
						Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
						final Bundle bundle = new Bundle();
						bundle.putString("paper_title", strTitle);
						bundle.putString("protical_index", protocolIndex);
						bundle.putInt("from_where", 1);    //1代表从登录界面过来的，0代表从风险评测界面过来的
						// questions is created as an ArrayList, so the cast to Serializable holds
						// for the list itself.
						bundle.putSerializable("paper_item", (Serializable) questions);
						intent.putExtras(bundle);
						getActivity().startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 102: //登录错误
				if (msg.obj instanceof String) {
					String errorMsg = (String) msg.obj;
					// For broker 34 with the machine-binding message, the login is sent again with
					// security mode 1. The loading state stays open and the captcha is not
					// refreshed because of the return.
					if (app.getMIniFile().getInt("login","qsdm",0) == 34 && errorMsg.contains("您的账户已做过机器绑定")) {
						Logger.info("您的账户已做过机器绑定");
						authCodeType = 1;
						login(account, password, accountType);
						return;
					}else {
						dismissLoading();
						// A connection failure goes to the error dialog, whose OK button offers
						// another server. The return skips the captcha refresh.
						if(errorMsg.contains("连接交易服务器失败")) {
							showErrorDialog("连接交易服务器失败!");
							return;
						}
						else
						{
							// Plain error text is shown only when no error dialog is visible.
							if(null==dialog || false==dialog.isShowing()){
								showMessage((String)msg.obj);
							}
						}
					}
				}
				// Any other 102 outcome, including a non-String obj, regenerates the captcha so
				// the old code cannot be submitted again.
				refreshCaptcha();
				break;
			case 106:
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
				//交易断开
			case 204:
				dismissLoading();
				// Separates a device without network from a server that cannot be reached; only
				// the second case offers the server chooser.
				if (DeviceUtils.isNetworkAvailable(context)) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshCaptcha();
				break;
			default:
				break;
		}
	}

	// 展示风险内容
	private void showRiskInfo() {

		// riskMode decides what each button does. For empty or "0", button "0" stays on the screen
		// and any other button enters trading. For "1", "0" stays and "1"/"2" enter trading. For
		// "2", the choice is also reported through sendAuthChoice when riskFlag is "1". In modes
		// "1" and "2", buttons "3"/"4" open riskUrl. With empty riskInfo, trading is entered at
		// once.
		String riskContent = app.qqAccountInfo.basicInfo.riskInfo;

		if (!TextUtils.isEmpty(riskContent)) {
			final Bundle bundle = new Bundle();
			bundle.putString("dialog_content", riskContent);
			bundle.putString("dialog_button", app.qqAccountInfo.basicInfo.dialogButton);

			final SDXFragmentDialog sdxDialog = SDXFragmentDialog.newInstance(bundle);

			final String riskMode = app.qqAccountInfo.basicInfo.riskMode;

			sdxDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
                @Override
				public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {

					sdxDialog.dismiss();
					// In this mode, a button other than "0" calls enterTrade. The checks that
					// follow need mode "1" or "2", so nothing else runs for it.
					if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)){
						if ("0".equals(buttonItem.value) ){
							return;
						}
						enterTrade();
					}

					if ("1".equals(riskMode)) {
						if ("0".equals(buttonItem.value)) {  //取消
							return;
						} else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
							enterTrade();
						}
					}

					String riskFlag = app.qqAccountInfo.basicInfo.riskFlag;   // 本地标识

					// With riskFlag "1", even cancel ("0") is reported to the server, but only "1"
					// and "2" go on to enterTrade.
					if ("2".equals(riskMode)) {
						if ("0".equals(buttonItem.value)) {
							if ("1".equals(riskFlag)) {   //本地标识
								sendAuthChoice(buttonItem.value);
							}
						} else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
							if ("1".equals(riskFlag)) {
								sendAuthChoice(buttonItem.value);
								enterTrade();
							} else {
								enterTrade();
							}
						}
					}

					if (("1".equals(riskMode) || "2".equals(riskMode))
							&& ("3".equals(buttonItem.value) || "4".equals(buttonItem.value))) {
						final String riskUrl = app.qqAccountInfo.basicInfo.riskUrl;
						if (!TextUtils.isEmpty(riskUrl)) {
							//只要以http或https开头就用浏览器打开
							if (riskUrl.toLowerCase().startsWith("http") || riskUrl.toLowerCase().startsWith("https")) {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(riskUrl);
								intent.setData(content_url);
								DongXingQLLoginQQFragment.this.startActivity(intent);
							} else {
								// Otherwise riskUrl is read as comma-separated, and the first
								// character of its second field becomes protocolIndex; for example
								// "a,3x" gives "3". requestQuestions then starts the chain that
								// continues through arg1 36, 37 and 39.
								String[] riskArray = riskUrl.split(",");
								protocolIndex = riskArray[1].substring(0, 1);
								Log.d(TAG, "mutualInfoClick: " + protocolIndex);
								requestQuestions(protocolIndex);
							}
						}
					}
				}
			});
			sdxDialog.show(getFragmentManager(), "riskInfo");
		}else{
			enterTrade();
		}
	}

	private void enterTrade() {
		// When needModifyPwd is "1", the screen stays open for the change dialog, and success
		// arrives later as arg1 25.
		final String needsPwdChange = app.qqAccountInfo.basicInfo.needModifyPwd;
		if ("1".equals(needsPwdChange)) {   //是否需要修改密码
			showModifyPwdDialog();
		}else {
			app.isTradeLogin = true;
			completeLogin();
			saveLoginTime();
			getActivity().finish(); //关闭界面
		}
	}


	/**
	 * The inflated view carries the three password fields. modfiyPwd reads them from this view
	 * each time a choice is made.
	 */
	private void showModifyPwdDialog() {
		final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
		MultiChoiceDialog choiceDialog = new MultiChoiceDialog(context);
		choiceDialog.setTitle("修改口令");
		choiceDialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String text, int position) {
				modfiyPwd(view);
			}
		});
		choiceDialog.show();
	}

	/**
     * 修改交易密码
     */
	public void modfiyPwd(View view) {
		// These local fields belong to the dialog view and shadow the pwdEdit field of the login
		// form.
		final EditText pwdEdit = (EditText) view.findViewById(R.id.et_pwd);
		final EditText newPwdEdit = (EditText) view.findViewById(R.id.et_newPwd);
		final EditText confirmPwdEdit = (EditText) view.findViewById(R.id.et_confirmPwd);

		final String oldPwd = pwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(oldPwd)) {
			showToast("请输入原密码");
			return;
		}
		String newPwd = newPwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(newPwd)) {
			showToast("请输入新密码");
			return;
		}
		String confirmPwd = confirmPwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(confirmPwd)) {
			showToast("请输入确认密码");
			return;
		}
		if (!TextUtils.equals(newPwd, confirmPwd)) {
			showToast("新密码与确认密码不一致,请重新输入");
			return;
		}
		// Kept so the arg1 25 reply can store the new password as basicInfo.authCode.
		authCodeInput = newPwd;
		// The old and new passwords travel in name and value with kind 4, next to the account id
		// and the trade password stored at login.
		sendModifyPwd(oldPwd, newPwd, 4);
	}

	private void sendAuthChoice(String userChoice) {
		// Each request sets the handler first, so its reply reaches processMessage. The
		// AccountRequest fields are reused: code holds the account id, name the trade password,
		// and market the pressed button value.
		app.mTradeqqNet.setHandler(handler);
		final AccountRequest bean = new AccountRequest();
		bean.code = app.qqAccountInfo.basicInfo.accountId;
		bean.name = app.qqAccountInfo.basicInfo.tradePassword;
		bean.market = userChoice;
		app.mTradeqqNet.sendConfirmation(bean);
	}

	private void requestQuestions(String protocolIndex) {
		// Same request shape as sendAuthChoice, with value carrying protocolIndex. Its reply is
		// arg1 36.
		app.mTradeqqNet.setHandler(handler);
		final AccountRequest bean = new AccountRequest();
		bean.code = app.qqAccountInfo.basicInfo.accountId;
		bean.name = app.qqAccountInfo.basicInfo.tradePassword;
		bean.value = protocolIndex;
		app.mTradeqqNet.queryQuestions(bean);
	}

	private void requestAnswers(String protocolIndex) {
		// Same shape as requestQuestions. Its reply is arg1 37.
		app.mTradeqqNet.setHandler(handler);
		final AccountRequest bean = new AccountRequest();
		bean.code = app.qqAccountInfo.basicInfo.accountId;
		bean.name = app.qqAccountInfo.basicInfo.tradePassword;
		bean.value = protocolIndex;
		app.mTradeqqNet.queryAnswers(bean);
	}

	private void requestPaper(String protocolIndex) {
		// Same shape as requestQuestions. Its reply is arg1 39, which opens RiskCheckActivity.
		app.mTradeqqNet.setHandler(handler);
		final AccountRequest bean = new AccountRequest();
		bean.code = app.qqAccountInfo.basicInfo.accountId;
		bean.name = app.qqAccountInfo.basicInfo.tradePassword;
		bean.value = protocolIndex;
		app.mTradeqqNet.queryPaper(bean);
	}

	private void sendModifyPwd(String name, String value, int kind) {
		app.mTradeqqNet.setHandler(handler);
		final ParamItem item = new ParamItem();
		item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
		item.password = app.qqAccountInfo.basicInfo.tradePassword;
		item.name = name;
		item.value = value;
		item.kind = kind;
		app.mTradeqqNet.changePassword(item);
	}

	@Override
	public void initViews() {
		rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
		// Default 0 keeps the captcha row hidden; only 1 shows it in initData.
		authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
		brokerText = (TextView) rootView.findViewById(R.id.tv_qs);
		brokerIcon = (ImageView) rootView.findViewById(R.id.iv_qsicon);
		accountEdit = (EditText) rootView.findViewById(R.id.et_user);
		pwdEdit = (EditText) rootView.findViewById(R.id.et_pwd);
		accountTypeText = (TextView) rootView.findViewById(R.id.tv_type);
		loginButton = (Button) rootView.findViewById(R.id.btn_login_trade);
		loginTimeLayout = (LinearLayout) rootView.findViewById(R.id.layout_loginqq_on);
		timeText = (TextView) rootView.findViewById(R.id.tv_loginqq_minute);
		userIcon = (ImageView) rootView.findViewById(R.id.iv_user);
		authCodeEdit = (EditText) rootView.findViewById(R.id.et_authCode);
		authCodeImage = (ImageView) rootView.findViewById(R.id.iv_authCode);
		authCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_authcode);
		clearView = (TextView) rootView.findViewById(R.id.tv_clear);
		//存储账户信息
		accountStore = SpUtils.getInstance(context);
		// COUNTQQ is the highest slot number used for the "QQ_Account"+n keys that saveAccountList
		// and addSavedAccount maintain.
		app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
		checkButton = (Button) rootView.findViewById(R.id.bt_check);
		accountEdit.addTextChangedListener(clearTextWatcher);
		initListeners();
	}

	@Override
	public void initData() {
		// loadBrokerInfo may call updateBrokerUi, which rebuilds "addr_trade_qq" and reloads the
		// account config. tradeAddresses is therefore computed last, from the rebuilt list.
		loadBrokerInfo();
		loadAccountConfig();
		String oldAccount = app.spUtils.getString("account_qq");
		if (!TextUtils.isEmpty(oldAccount)) {
			accountEdit.setText(oldAccount);
			accountEdit.setSelection(accountEdit.getText().toString().trim().length());
		}
		// A session length saved by the time popup overrides app.ProgressTimeQQ; without one, the
		// current value is only displayed.
		String progress = app.spUtils.getString("ProgressTimeQQ_progress");
		if (!TextUtils.isEmpty(progress)) {
			timeText.setText(progress + "分钟");
			app.ProgressTimeQQ = progress;
		}else {
			timeText.setText(app.ProgressTimeQQ + "分钟");
		}
		if (authCodeMode == 1) {
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshCaptcha();
		} else {
			authCodeLayout.setVisibility(View.GONE);
		}
		tradeAddresses = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));

	}
	/**
	 * Does nothing when no security modes are configured. With one mode, code 0 shows the captcha
	 * image and hides the picker button, and any other code shows a button labelled with that
	 * mode. With several modes, the button takes the label of the saved code. If that code is not
	 * in the list, the button keeps its old text.
	 */
	private void updateAuthCodeView() {
		if (authCodeTypes.size() > 0) {
			// -1 means nothing saved, so the first configured mode is used.
			int lastCode = app.spUtils.getInt("auth_code_qq", -1);
			if (lastCode == -1) {
				lastCode = authCodeTypes.get(0).code;
			}
			if (authCodeTypes.size() == 1) {
				if (authCodeTypes.get(0).code == 0) {   //验证码类型
					authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					checkButton.setVisibility(View.GONE);
					authCodeImage.setVisibility(View.VISIBLE);
					authCodeEdit.setHint("请输入验证码");
				}else{
					authCodeImage.setVisibility(View.GONE);
					checkButton.setVisibility(View.VISIBLE);
					authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeEdit.setHint("请口令验证码");
					authCodeEdit.setText("");
					checkButton.setText(authCodeTypes.get(0).label);
				}
			} else {
				for (int i = 0; i < authCodeTypes.size(); i++) {
					if (authCodeTypes.get(i).code == lastCode) {
						checkButton.setText(authCodeTypes.get(i).label);
						break;
					}
				}
				if (lastCode == 0) {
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
			// From here on, checkCaptcha and sendLoginRequest read this code.
			authCodeType = lastCode;
		}
	}
    
    // 账号框有内容时显示清除按钮
	TextWatcher clearTextWatcher = new TextWatcher() {  
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {

			// Shows the clear button only while the account field has text; tv_clear empties the
			// field, which hides the button again.
			if (editable.length() > 0) {
				clearView.setVisibility(View.VISIBLE);
			}
			else {
				clearView.setVisibility(View.GONE);
			}
		}
	};

	protected void initListeners() {
		loginButton.setOnClickListener(this);
		loginTimeLayout.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		authCodeImage.setOnClickListener(this);
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		checkButton.setOnClickListener(this);
		clearView.setOnClickListener(this);
	}

	private void saveLoginTime(){//finish()之前保存登录时间
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		String  dateStr = sdf.format(curDate);
		Logger.info("当前时间：" + dateStr);
		// Stored as local time in "yyyy-MM-dd HH:mm:ss" form under "login_time_qq". Both success
		// paths call this just before finish.
		app.spUtils.putString("login_time_qq", dateStr + "");
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login_trade:
				account = accountEdit.getText().toString().trim();
				password = pwdEdit.getText().toString().trim();
				if (TextUtils.isEmpty(account)){
					showToast("输入账户不能为空！");
					return;
				}
				if (TextUtils.isEmpty(password)){
					showToast("输入密码不能为空！");
					return;
				}
				if (!checkCaptcha()) {
					return;
				}
				//6.0动态获取PHONE_STATE权限(获取IMEI)
				int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
				// Without the permission, connecting continues in onRequestPermissionsResult under
				// request code 122, whether the permission is granted or not.
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
					requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
				} else {
					Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
					app.IMEI = DeviceUtils.getImei(getActivity());
					app.IMSI = DeviceUtils.getImsi(getActivity());
					// Uses the filtered list, so a server the user picked earlier is the only one
					// tried.
					connectTrade(tradeAddresses);
				}
				break;
				//点击"账号管理"
			case R.id.iv_user:
				Intent intent = new Intent(getActivity(), AccountManageActivity.class);
			    intent.putExtra("from_which_page_account", 13);
			    startActivityForResult(intent, 0);
				break;
			case R.id.iv_authCode:
				refreshCaptcha();
				break;
			case R.id.layout_loginqq_on:
				timePopup = new LoginSeekBarPopup(getActivity(), 0);
				// 设置弹出窗体动画效果
				timePopup.setAnimationStyle(R.style.PopupAnimation);
				if (timePopup.isShowing()) {
					timePopup.dismiss(); // 关闭
				} else {
					timePopup.showAtLocation(loginTimeLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
					timePopup.isShowing();
					// The chosen minutes are saved under "ProgressTimeQQ_progress", which initData
					// reads back on the next visit.
					timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
						@Override
						public void onLoginConfirmed(String value) {
							timeText.setText(value + "分钟");
							app.spUtils.putString("ProgressTimeQQ_progress", value);
							app.ProgressTimeQQ = value;
						}
					});
				}
				break;
			case R.id.iv_accType:
				Logger.debug(TAG, "点击选择账号类型"+accountTypes.size());
				// The picker opens only when there is more than one choice; the same rule applies
				// to the security-mode button below.
				if (accountTypes.size() > 1) {
					showAccountTypePicker(accountTypes);
				}
				break;
			case R.id.bt_check:
				if (authCodeTypes.size() > 1) {
					showAuthCodePicker(authCodeTypes);
				}
				break;
			case R.id.tv_clear:
				accountEdit.setText("");
				break;
		}
	}

	private void loadAccountConfig() {
		// Loaded lazily here. updateBrokerUi replaces it after resetConfigurationFile, so a broker
		// change sees the new file.
		if (tradeConfig == null) {
			tradeConfig = app.getTradeCfg();
		}
		String accountTypeString = tradeConfig.getString("login", "账号类型", "");
		String authModeString = tradeConfig.getString("login", "安全方式", "");
		app.fileVersion = tradeConfig.getString("base","ver","");
		Logger.debug(TAG, "账号类型:" + accountTypeString);
		Logger.debug(TAG, "安全方式:" + authModeString);
		// Each "|"-separated entry is split on commas into label, code and flag, using field
		// numbers 1, 2 and 3 as QuoteUtils counts them.
		String[] accountTypeGroup = accountTypeString.split("\\|");
		accountTypes.clear();
		if (accountTypeGroup.length > 0) {
			for (int i=0; i < accountTypeGroup.length; i++) {
				AccountType type = new AccountType();
				type.label = QuoteUtils.getField(accountTypeGroup[i], 1, ',');
				type.code = QuoteUtils.getIntField(accountTypeGroup[i], 2, ',');
				type.flag = QuoteUtils.getIntField(accountTypeGroup[i], 3, ',');
				accountTypes.put(i, type);
			}
		}
		// Falls back to the first entry's code when nothing was saved.
		int lastAccountType = app.spUtils.getInt("account_type_qq", -1);
		if (lastAccountType == -1) {
			lastAccountType = accountTypes.get(0).code;
		}
		// Code 7 selects the customer-number label; every other code gets the fund-account label.
		if (lastAccountType == 7) {
			accountTypeText.setText("账户类型(客户号)");
		} else {
			accountTypeText.setText("账户类型(资金帐号)");
		}
		accountType = lastAccountType;
		// Security modes reverse the field order used for account types: code comes from field 3
		// and flag from field 2.
		String[] authCodeTypeGroup = authModeString.split("\\|");
		authCodeTypes.clear();
		if (accountTypeGroup.length > 0) {
			for (int i = 0; i < authCodeTypeGroup.length; i++) {
				AccountType type = new AccountType();
				type.label = QuoteUtils.getField(authCodeTypeGroup[i], 1, ',');
				type.code = QuoteUtils.getIntField(authCodeTypeGroup[i], 3, ',');
				type.flag = QuoteUtils.getIntField(authCodeTypeGroup[i], 2, ',');
				authCodeTypes.put(i, type);
			}
		}
		updateAuthCodeView();
	}

	/**
	 * Preselects the entry whose code matches accountType; if none matches, index 0 is used. The
	 * choice is saved under "account_type_qq" so loadAccountConfig restores it.
	 */
	private void showAccountTypePicker(final SparseArray<AccountType> types) {
		int index = 0;
		String[] accountTypeLabels = new String[types.size()];
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).code == accountType) {
				index = i;
			}
			accountTypeLabels[i] = types.get(i).label;
		}

		MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());
		choiceDialog.setItems(accountTypeLabels, index, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String text, int position) {
				app.spUtils.putInt("account_type_qq", types.get(position).code);
				accountType = types.get(position).code;
				if (types.get(position).code == 7) {
					accountTypeText.setText("账户类型(客户号)");
				} else {
					accountTypeText.setText("账户类型(资金帐号)");
				}
			}
		});
		choiceDialog.show();
	}

	@SuppressLint("WrongConstant")
	private void showAuthCodePicker(final SparseArray<AccountType> types) {
		int index = 0;
		String[] authCodeLabels = new String[types.size()];
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).code == authCodeType) {
				index = i;
			}
			authCodeLabels[i] = types.get(i).label;
		}
		MultiChoiceDialog choiceDialog = new MultiChoiceDialog(getActivity());
		choiceDialog.setItems(authCodeLabels, index, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String text, int position) {
				app.spUtils.putInt("auth_code_qq", types.get(position).code);
				authCodeType = types.get(position).code;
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
				checkButton.setText(text);
			}
		});
		choiceDialog.show();
	}

	private void connectTrade(List<String> serverInfoList) {
		// Resetting the flag lets the next connection error show its dialog again, including when
		// this call comes from the address chooser.
		addressDialogShowing = false;
		showLoading("登录中，请稍侯...");
		app.initQqTradeNet(serverInfoList);
		// A null connection after initQqTradeNet means the given list produced no connection, so
		// the loading state is closed at once.
		if (app.mTradeqqNet == null) {
			showToast("无期权交易连接地址");
			dismissLoading();
			return;
		}

		app.mTradeqqNet.setHandler(handler);
		Logger.debug(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
		// A fresh connection answers through the handler first. An existing connection goes
		// straight to loginTrade.
		if (!app.mTradeqqNet.isConnected()) {
			app.mTradeqqNet.connect();
		} else {
			app.mTradeqqNet.loginTrade("20090514.01");
		}
	}

	/**
     * 登录交易
     *
     * @param account
     * @param password
     */
	public void login(final String account, final String password, final int accountType) {
		// The login is sent on both outcomes. Only the device id differs: the resolved one on
		// success, or DeviceUtils.getDeviceId() on failure.
		AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
			@Override
			public void onSuccess(final String deviceId) {
				sendLoginRequest(account, password, accountType, deviceId);
			}

			@Override
			public void onFailure() {
				sendLoginRequest(account, password, accountType, DeviceUtils.getDeviceId());
			}
		});
	}

	private void sendLoginRequest(String account, String password, int accountType, String deviceId) {
		Logger.debug(TAG, "IMEI:" + app.IMEI);
		app.mTradeqqNet.setHandler(handler);
		LoginRequest request = new LoginRequest();
		request.accountType = accountType;
		// clientType 6 and flag 0 are fixed for every login from this screen.
		request.clientType = 6;
		request.flag = 0;
		request.account = account;
		request.password = password;
		request.phone = app.spUtils.getString("phone");
		request.deviceId = deviceId;
		request.macAddress = DeviceUtils.getMacAddress(context);
		request.imei = app.IMEI;
		request.imsi = app.IMSI;
		request.version = "V5.2.0.217(20191223-1)";
		request.fundAccount = app.yybCode;
		request.deviceModel = Build.MODEL+","+ Build.VERSION.RELEASE;
		// Only mode 4 sends the typed text. Every other mode sends an empty authCode, so mode 0's
		// captcha is checked locally only.
		if (authCodeType == 4) {
			request.authType = authCodeType;
			request.authCode = authCodeEdit.getText().toString().trim();
		} else {
			request.authType = authCodeType;
			request.authCode = "";
		}
		request.fileVersion = app.fileVersion;
		// After sending, the same request, password included, is serialized to JSON into
		// app.qqLoginInfo.
		app.mTradeqqNet.sendAccountRequest(request);
		//存储账户信息
		app.qqLoginInfo = new Gson().toJson(request);
	}

	private void completeLogin() {
			// Saves the account for the next visit, records it in the account history, and starts
			// the heartbeat on a new thread. It then posts IntPair(1,3) on EventBus.
			app.spUtils.putString("account_qq", account);
			saveAccountList();
			new Thread(new Runnable() {
				@Override
				public void run() {
					app.mTradeqqNet.startHeartbeat();
				}
			}).start();
			EventBus.getDefault().post(new IntPair(1,3));
	}

	// 保存登录账户
	private void saveAccountList() {
		// Scans slots 0..COUNTQQ and removes the first one whose stored name equals the account.
		// addSavedAccount then writes the account to a new slot. For example, with COUNTQQ 2 and
		// the account in slot 1, slot 1 is removed, the account goes to slot 3, and 3 is saved as
		// the counter.
		for (int i = 0; i < app.COUNTQQ + 1; i++) {
			if (AccountStore.load(gson,accountStore,"QQ_Account" + i) != null) {
				if (TextUtils.equals(AccountStore.load(gson,accountStore,"QQ_Account" + i).name, account)) {
					AccountStore.remove(accountStore,"QQ_Account" + i);
					break;
				}
			}
		}
		addSavedAccount();    //添加到本地保存
		app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
	}
	private void addSavedAccount() {
		// The counter rises before the save, so each login uses a slot number one above the
		// previous highest.
		app.COUNTQQ +=1;
		final GroupInfo group = new GroupInfo();
		String id = account;
		// Only the account name and shareholder names are stored; the password slot is left empty.
		String pwd = "";
		group.name = id;
		group.code = pwd;
		for (AccountInfo.Shareholder shareholder : app.qqAccountInfo.shareholders) {
			final String key = shareholder.name;
			final GroupItem item = new GroupItem();
			item.name = key;
			group.items.add(item);
		}
		//保存
		AccountStore.save(group,gson,accountStore,"QQ_Account" + app.COUNTQQ);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode. 0 closes the host only for request 1, the phone check from
		// getLayoutId. 577 fills the account field from the account-history screen.
		switch (resultCode) {
            case 0://手机认证
                if (requestCode == 1) {
                    getActivity().finish();
                }
                break;
            case 577:  //从“账号历史”保存的账号返回账号框
                accountEdit.setText(data.getStringExtra("account_qq_zjzh"));
                accountEdit.setSelection(accountEdit.getText().toString().trim().length());
                break;
            default:
                break;
		}

	}
    /**
     * 刷新验证码   
     */
	private void refreshCaptcha() {
		// Four random digits, drawn onto the auth image.
		authCode = captchaMaker.randomDigits(4);
		authCodeImage.setBackgroundDrawable(captchaMaker.createCaptcha(authCode));
        captchaMaker.createCaptcha(authCode).getBitmap().recycle();
		// In debug builds, captcha mode fills the field automatically. Other builds always clear
		// it, so every new code must be typed.
		if(QlMobileApp.getInstance().getIsDebug()){
			if(authCodeType == 0){  //验证码登录
				authCodeEdit.setText(authCode);
			}
		}else {
			authCodeEdit.setText("");
		}
	}
    /**
     * 检查验证码
     */
	private boolean checkCaptcha() {
		// Only captcha mode with authCodeMode 1 is compared. Every other combination passes,
		// including when the captcha row is hidden.
		if(authCodeType != 0) return true;   //不是验证码登录
		String inputCode = authCodeEdit.getText().toString().trim();
		switch (authCodeMode) {
			case 1:
				if (inputCode.length() < 1) {
					showMessage("请输入验证码!");
					return false;
				}
				if (!authCode.equals(inputCode)) {
					showMessage("验证码不正确!");
					// A wrong entry gets a new code, so retrying the same text fails.
					refreshCaptcha();
					return false;
				}
				break;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 122:

				// Both outcomes continue the login. A denial stores fixed strings in IMEI and IMSI
				// instead of device values.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					app.IMEI = DeviceUtils.getImei(context);
					app.IMSI = DeviceUtils.getImsi(context);
					connectTrade(tradeAddresses);
				} else {
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					connectTrade(tradeAddresses);
				}

				break;

			default:
				break;
		}
	}

	public void loadBrokerInfo() {
		// Runs only when the main ini's qsdm is 0. A saved non-zero brokers_code restores that
		// broker; otherwise the user is prompted to choose one.
		if (app.getMIniFile().getInt("login", "qsdm", -1) == 0) {
			if (app.spUtils.getInt("brokers_code") != 0) { //不是首次启动
				app.mBrokersInfo = new PairBean();
				app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
				app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
				updateBrokerUi(app.mBrokersInfo);
				} else {//首次登陆启动
					brokerText.setText("请选择券商");
				}
				rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
				// Once a broker is known and isGpLogin is set, the broker row is not made
				// clickable.
				if (app.mBrokersInfo != null && app.isGpLogin) {return;}
				rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}
	}

	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				// The selection screen reports its choice through EventBus, where onEvent handles
				// it.
				switch (v.getId()) {
					case R.id.rl_account:
						startActivity(new Intent(context, QLSelectBrokersActivity.class));
				}
		}
	};

	/**
	 * Handled on the main thread. A null broker is ignored. updateBrokerUi rebuilds the address
	 * list before it is filtered again, and the choice is then saved for loadBrokerInfo.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WrapperBean bean) {
		PairBean brokers = bean.getInfo();
		if (brokers == null) return;
		updateBrokerUi(brokers);
		tradeAddresses = filterAddresses(app.spUtils.getList("addr_trade_qq"), app.spUtils.getString("select_addr_trade_qq"));
		//保存选择券商的信息
		app.spUtils.putInt("brokers_code", brokers.code);
		app.spUtils.putString("brokers_name", brokers.name);
	}



	private void updateBrokerUi(PairBean brokers) {
		brokerText.setText(brokers.name);
		app.mBrokersInfo = brokers;
		String imgName = "appicon_" + brokers.code;
		// getIdentifier returns 0 when no "appicon_"+code mipmap exists, which falls back to
		// login_icon.
		int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
		Logger.debug(TAG,"imgId:"+imgId);
		if (imgId == 0) {
			imgId = R.mipmap.login_icon;
		}
		brokerIcon.setImageResource(imgId);

		// 获取相应券商的地址
		Set<String> addrSet = new HashSet<>();

		// 获取服务器地址
		String serverAddrList = app.spUtils.getString("addr_list");
		if (!TextUtils.isEmpty(serverAddrList)) {
			Logger.debug(TAG, "serverAddrList=" + serverAddrList);
			// The number of "|" characters bounds the "addr"+i keys read. The loop stops at the
			// first missing key.
			int serverCount = countOccurrences(serverAddrList, "|");
			for (int i = 1; i <= serverCount; i++) {
				String Addrs = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(Addrs)) break;

				// Keeps entries that mention the broker name and do not contain "股票", and stores
				// the text before the first "|". The HashSet merges duplicates from both sources
				// and does not keep their order.
				if (Addrs.contains(brokers.name) && !Addrs.contains("股票")) {
					Logger.debug(TAG, "serveraddr:" + Addrs);
					addrSet.add(Addrs.split("\\|")[0]);
				}
			}
		}

		// 获取本地配置的地址
		IniFile brokersIniFile = new IniFile();
		brokersIniFile.parse(brokersIniFile.readText(context, "brokers.cfg"));
		String addrList = brokersIniFile.getString("addr_list", "add", "");
		Logger.debug(TAG, "addrList=" + addrList);
		// The bundled brokers.cfg is read the same way as the saved list and merged into the same
		// set.
		int addCount = countOccurrences(addrList, "|");
		for (int i = 1; i <= addCount; i++) {
			String Addrs = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
			if (TextUtils.isEmpty(Addrs)) break;

			if (Addrs.contains(brokers.name) && !Addrs.contains("股票")) {
				Logger.debug(TAG, "localaddr:" + Addrs);
				addrSet.add(Addrs.split("\\|")[0]);
			}
		}
		List<String> addr = new ArrayList<>();
		addr.addAll(addrSet);

		for (String elem : addr) {
			Logger.debug(TAG, "Final addr--->" + elem);
		}
		app.spUtils.putList(addr, "addr_trade_qq");
		// The saved addresses and the trade config are reloaded before loadAccountConfig, so the
		// account and security options follow the new broker.
		app.resetConfigurationFile();
		tradeConfig = app.getTradeCfg();
		loadAccountConfig();
	}
    
	//字符串地址个数
	private int countOccurrences(String text, String target) {
		// Counts matches by searching again from the position after each hit; for example "a|b|c"
		// with "|" gives 2, and empty text gives 0. Starting at -2 makes the first search begin at
		// index 0.
		int count = 0;
		int index = -2;

		while (index != -1) {
			if (index == -2) {
				index = -1;
			}

			index = text.indexOf(target, index + 1);

			if (index != -1) {
				count++;
			}
		}

		return count;
	}

	private void showErrorDialog(String errMsg) {
		// Returns at once while the address chooser is open. Otherwise any visible dialog is
		// closed, so only one error dialog exists at a time. OK opens the chooser, and exceptions
		// are only logged.
		if(addressDialogShowing ) return ;
		try {
			if (null != dialog && dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
				dialog=null;
			}
			dialog = new DialogUtils(context, "提示", errMsg, null, true);
			dialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickOk() {
					showAddressChooser();
					dialog.dismiss();
				}

				@Override
				public void onClickCancel() {

					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			Logger.info(TAG + "--->DialogShow:" + e.toString());
		}
	}

	private void showAddressChooser(){
		final List<String>addresses=app.spUtils.getList("addr_trade_qq");
		int selectIndex=0;
		int i=0;
		String curAddress=app.mConnectAddress.qqAddress;

		// An empty or missing list returns before the flag is set, so later errors can still show
		// dialogs.
		if(null==addresses||addresses.size()<1){ return ;}

		final List<String>addrDesc=new ArrayList<String>();
		for(String address:addresses){
			// The label is field 2 of the "|"-separated address. The entry equal to the current
			// connection is marked and preselected.
			String name= QuoteUtils.getField(address, 2, '|');
			if(TextUtils.equals(address, curAddress)){
				name=name+" (当前连接服务器)";
				selectIndex=i;
			}
			addrDesc.add(name);
			i++;
		}

		addressDialogShowing=true;
		SingleChoiceDialog choiceDialog = new SingleChoiceDialog(context);
		choiceDialog.setTitle("选择交易服务器");
		choiceDialog.setItems(addrDesc, selectIndex, new SingleChoiceDialog.OnConfirmListener() {
			@Override
			public void onItemConfirmed(String item, int pos) {
				final List<String> addr = new ArrayList<>();
				addr.add(addresses.get(pos));
				Logger.debug("address==选择==>"+addr.get(0));
				// Connects using only the chosen address, then allows error dialogs again.
				connectTrade(addr);
				addressDialogShowing=false;
			}
		});
		choiceDialog.show();
	}

	private List<String> filterAddresses(List<String> addresses, String select){
		List<String> address = new ArrayList<String>();
		// With a non-empty selection, the first address containing it becomes the only entry.
		// Otherwise, or when nothing matches, the whole list is returned; for example
		// ["x|A","y|B"] with "B" gives ["y|B"].
		if(!TextUtils.isEmpty(select)){
			for(String addr : addresses){
				if(addr.contains(select)) {
					address.add(addr);
					break;
				}
			}
		}

		if(address.size() == 0) return addresses;
		else return address;
	}
}
