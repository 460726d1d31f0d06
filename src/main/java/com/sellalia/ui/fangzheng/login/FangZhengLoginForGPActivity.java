/*
 * Runs the stock trading login screen: it builds the form from the broker's trade config, checks
 * the local captcha, asks for phone-state permission, connects to the trade network and sends a
 * login request. Server replies come back through processMessage as msg.what and arg1 codes. A
 * successful login can pass through an account hint dialog, a risk dialog and a forced password
 * change before onLoginSuccess saves the account history, starts the heartbeat and routes by
 * fromWhichPage. The account, password, authType and accountType fields are captured when the user
 * taps login and reused when replies arrive. A risk questionnaire chain fetches questions, then
 * answers, then the paper, and then opens RiskCheckActivity.
 */
package com.sellalia.ui.fangzheng.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.GroupInfo;
import com.sellalia.common.bean.GroupItem;
import com.sellalia.common.bean.LoginRequest;
import com.sellalia.common.bean.PairBean;
import com.sellalia.common.bean.ParamItem;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
import com.sellalia.common.view.SingleChoiceDialog;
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
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.SpUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Clicks from the form views all arrive in onClick, which branches on the view id.
 */
public class FangZhengLoginForGPActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = FangZhengLoginForGPActivity.class.getSimpleName();

	private TextView tvTitle;
	private TextView tvBack;
	private EditText etAccount;
	private EditText etPassword;
	private TextView tvAccountType;
	private Button btnLogin;
	private LinearLayout layoutOnTime;
	private TextView tvMinute;
	LoginSeekBarPopup progressPopup;
	/*营业部SPINNER*/
	private ImageView ivYyb;										//营业部选择icon
	/**
	 * Read from the form on the login click and again on reply 100/arg1 0, so a retry after an
	 * error reuses these values.
	 */
	private String account;
	private String password;
	private RelativeLayout rlYybCode;
	private Spinner spinnerYyb;
	private TextView tvYyb;											//营业部显示
	private ImageView ivUser;
	private EditText etAuthCode;
	private ImageView ivAuthCode;
	private RelativeLayout rlAuthCode;
	private String authCodeValue;
	private Button btCheck;
	/**
	 * Holds the option type, not the list index; type 7 shows the customer-number label.
	 */
	private int accountType;										//账户类型
	/**
	 * 0 means the locally drawn image captcha; only 4 sends the typed code in the login request;
	 * any other value skips the local check.
	 */
	private int authType;											//验证方式
	private String authCodeInput;									//验证码
	private ProgressDialog progressDialog = null;
	/**
	 * Read from the launching intent; -1 matches none of the routing branches in onLoginSuccess.
	 */
	private int fromWhichPage = -1;
	public SpUtils prefs;
	public Gson gson = new Gson();
	private YybAdapter yybAdapter = null;							//营业部Adapter
	private int busiesFlag = -1;									//是否需要营业部 1需要 -1不需要
	private String yybSelected = "";								//选择营业部项
	/**
	 * Spinner position, not the branch code; it is saved under Busines_Code and restored with
	 * setSelection.
	 */
	private int busiesCode = -1;									//选择营业部位置
	private int authCodeEnabled = -1;								//是否开启验证码 1开启 其它不开启
	private CaptchaGenerator codeGenerator = new CaptchaGenerator();//验证码生成器
	protected IniFile tradeIniFile;
	private IniFile tradeCfg = null;
	/**
	 * Each entry is "name,code". Because it is static, every instance of this screen shares it,
	 * and the newest initBusinessSpinner call replaces it.
	 */
	private static String[] yybItems;								//营业部名称和营业部码
	private TextView tvClear;
	private TextView tvBroker;
	private ImageView ivBrokerIcon;
	/**
	 * Addresses passed to connectTrade; filterAddrs narrows it to the user's chosen server when
	 * that one is present.
	 */
	private List<String> addrList;                                  //交易地址
	private DialogUtils errorDialog;
	/**
	 * True while the server chooser is open, so that showErrorDialog does not stack a second error
	 * prompt on top of it.
	 */
	private boolean dialogShowing;									// 避免多次出现
	private QlMobileApp mobileApp;
	/**
	 * A single character cut from mutualInfo, reused by the question, answer and paper requests so
	 * all three target the same questionnaire.
	 */
	private String protocolIndex;

	/**
	 * For account types, type comes from config field 2 and authType from field 3; auth-type rows
	 * read the two fields the other way round.
	 */
	private class AccountOption {
		public String label = "";
		public int type;
		public int authType;
	}
	/**
	 * Keys are 0..n-1 in config order, so get(i) works like a list index.
	 */
	private SparseArray<AccountOption> accountTypes = new SparseArray<AccountOption>();
	private SparseArray<AccountOption> authTypes = new SparseArray<AccountOption>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and screen capture of the password page when the app
		// config asks for it.
		if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	protected void initLayout() {

	}

	@Override
	protected void initData(Bundle bundle) {
		// With the SMS switch on and no saved phone, phone verification opens first; a cancelled
		// result (request code 1) finishes this screen in onActivityResult.
		if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
			if(TextUtils.isEmpty(app.spUtils.getString("phone"))) {
				Intent intent = new Intent(this, AuthCodeActivity.class);
				intent.putExtra("from_which_page", 10);
				startActivityForResult(intent, 1);
			}
		}
		setContentView(R.layout.ql_activity_login_gp);
		mobileApp = QlMobileApp.getInstance();
	}
	/**
	 * Filled by reply 36, given answer labels by reply 37, and sent to RiskCheckActivity on reply
	 * 39.
	 */
	private List<ServerInfo> questions = new ArrayList<>();
	@Override
	public void processMessage(Message msg) {
		String errmsg = "";
		switch (msg.what) {
			case 100:
				// arg1 0 starts the actual login, rereading the form so that edits made during
				// connection are used.
				if (msg.arg1 == 0) {
					account = etAccount.getText().toString().trim();
					password = etPassword.getText().toString().trim();
					authCodeInput = etAuthCode.getText().toString().trim();
					requestLogin(account, password, accountType);
				} else if (msg.arg1 == 1) {
					dismissLoading();
					app.gpAccountInfo.basicInfo.authType = authType;
					app.gpAccountInfo.basicInfo.accountType = accountType;
					app.gpAccountInfo.basicInfo.tradePassword = password;
					app.gpAccountInfo.basicInfo.authCode = authCodeInput;
					//保存账号(不保存密码)
					app.spUtils.putString("ACCOUNT" + account, "");
					// With the gpSdxEnable flag on, an account hint is shown first when one
					// exists, and closing it moves on to the risk dialog; otherwise the risk step
					// is skipped.
					if (mobileApp.gpSdxEnable) {
						String riskInfo = mobileApp.gpAccountInfo.basicInfo.accountHint;
						if (!TextUtils.isEmpty(riskInfo)) {
							Bundle bundle = new Bundle();
							bundle.putString("dialog_content", riskInfo);
							bundle.putString("dialog_button", getString(R.string.ql_ok));
							SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
							dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
								@Override
								public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
									dialog.dismiss();
									showRiskInfo();
								}
							});
							dialog.show(getSupportFragmentManager(), "accounthint");
						} else {
							//显示登录前风险信息
							showRiskInfo();
						}
					} else {
						proceedAfterRisk();
					}

				} else if (msg.arg1 == 25) { //密码修改成功
					// arg1 25 follows a forced password change; authCodeInput already holds the
					// new password set in modfiyPwd.
					showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					app.gpAccountInfo.basicInfo.authCode = authCodeInput;
					onLoginSuccess();
					saveLoginTime();
					saveBusinessCode();
					finish();
				}else if (msg.arg1 == 36) { //取试题信息
					Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
					// Each getTailInt(i) call moves to row i before its fields are read by numeric
					// id; sortOrder is 1-based, so row 0 named "X" gets the title "1、X".
					RecordTable2 ft = (RecordTable2) msg.obj;
					questions.clear();
					int ls_count = ft.size();
					for (int i = 0; i < ls_count; ++i) {
						ft.getTailInt(i);
						int id = ft.getInt(682);
						String questionName = ft.getString(685);
						ServerInfo item = new ServerInfo();
						item.code = id;
						item.sortOrder = i + 1;
						item.title = item.sortOrder + "、" + questionName;
						questions.add(item);
					}
					// The next request in the chain starts only after the questions are stored, so
					// the answers have something to attach to.
					requestAnswers(this.protocolIndex);
				}else if (msg.arg1 == 37) { //取答案信息
					Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
					RecordTable2 ft = (RecordTable2) msg.obj;
					int ls_count = ft.size();
					for (int i = 0; i < ls_count; ++i) {
						ft.getTailInt(i);
						String answer = ft.getString(687);
						int questionId = ft.getInt(682);
						// Each answer is attached to the question with the same id; answers whose
						// id matches no question are dropped.
						ServerInfo item = ServerInfo.findByCode(questionId, questions);
						if (item != null) {
							item.labels.add(answer);
						}
					}
					// Fetches the paper title last; its reply (arg1 39) opens the questionnaire
					// screen.
					requestPaper(this.protocolIndex);
				}else if (msg.arg1 == 39) { //取试卷信息成功
					Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
					RecordTable2 ft = (RecordTable2) msg.obj;
					String title = ft.getString(693);
					try {
						Intent intent = new Intent(this, RiskCheckActivity.class);
						Bundle extra = new Bundle();
						extra.putString("paper_title", title);
						extra.putString("protical_index",this.protocolIndex);
						extra.putInt("from_where",2);
						// ArrayList is Serializable, so the whole question list, with its labels,
						// travels in the extras.
						extra.putSerializable("paper_item", (Serializable) questions);
						intent.putExtras(extra);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 102:
				if (msg.obj instanceof String && !isSubHandError) {
					errmsg = (String) msg.obj;
					// When the broker code in config is 34 and the error reports a machine
					// binding, authType is switched to 1 and the same login is sent again; the
					// return skips the captcha refresh.
					if (iniConfig.getInt("login", "qsdm", 0) == 34
							&& errmsg.contains("您的账户已做过机器绑定")) {
						Logger.debug("您的账户已做过机器绑定");
						authType = 1;
						requestLogin(account, password, accountType);
						return;
					} else {
						dismissLoading();
						// A connection-failure message gets the error dialog, which can open the
						// server chooser; other messages show only when no error dialog is already
						// visible.
						if (errmsg.contains("连接交易服务器失败")) {
							showErrorDialog("连接交易服务器失败!");
							return;
						} else {
							if (errorDialog == null || !errorDialog.isShowing()) {
								showMessage((String) msg.obj);
							}
						}
					}
				}
				// A new captcha after every error means the previous code cannot be submitted
				// again.
				refreshAuthCode();
				break;
			case 205:
				dismissLoading();
				// If the network is up, the trade server is treated as unreachable and the server
				// chooser is offered; otherwise only a network toast is shown.
				if (DeviceUtils.isNetworkAvailable(activity)) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(FangZhengLoginForGPActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshAuthCode();
				break;
			case 107:
				// The login flag is cleared first; arg1 1 gets the error dialog with the server
				// chooser, and any other value only shows the text.
				app.isGpLogin = false;
				dismissLoading();
				if (msg.arg1 != 1) {
					if (msg.obj instanceof String) {
						errmsg = (String) msg.obj;
						showToast(errmsg);
					}
				} else {
					showErrorDialog("连接交易服务器失败!");
				}
				refreshAuthCode();
				break;
		}
	}

	//显示风险信息
	private void showRiskInfo() {
		// Button values decide the next step per riskMode. For empty or "0", button "0" stops and
		// any other continues. For "1", "0" stops, "1"/"2" continue, and "3"/"4" open mutualInfo.
		// For "2", the choice is also reported when riskFlag is "1".
		String riskInfo = mobileApp.gpAccountInfo.basicInfo.riskInfo;
		if (!TextUtils.isEmpty(riskInfo)) {
			Bundle bundle = new Bundle();
			bundle.putString("dialog_content", riskInfo);
			bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
			SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
			String riskMode = mobileApp.gpAccountInfo.basicInfo.riskMode;
			dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
				@Override
				public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
					dialog.dismiss();
					if (TextUtils.isEmpty(riskMode) || "0".equals(riskMode)) {
						if ("0".equals(buttonItem.value)) {
							return;
						} else {
							proceedAfterRisk();
						}
					}
					if ("1".equals(riskMode)) {
						if ("0".equals(buttonItem.value)) {
							return;
						} else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
							proceedAfterRisk();
						} else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
							String mutual = mobileApp.gpAccountInfo.basicInfo.mutualInfo;
							if (!TextUtils.isEmpty(mutual)) {
								// An http(s) mutualInfo opens in a browser; any other value is
								// split on commas and the first character of the second field
								// becomes protocolIndex, e.g. "x,3ab" gives "3".
								if (mutual.toLowerCase().startsWith("http") || mutual.toLowerCase().startsWith("https")) {
									Intent it = new Intent();
									it.setAction(Intent.ACTION_VIEW);
									Uri uri = Uri.parse(mutual);
									it.setData(uri);
									startActivity(it);
								} else {
									String[] p = mutual.split(",");
									protocolIndex = p[1].substring(0, 1);
									Log.d(TAG, "mutualInfoClick: " + protocolIndex);
									requestMutualInfo(protocolIndex);
								}
							}
						}
					}
					// In mode "2", button "0" only reports the choice and never continues; "1"/"2"
					// report first when riskFlag is "1" and then continue.
					String riskStatus = mobileApp.gpAccountInfo.basicInfo.riskFlag;
					if ("2".equals(riskMode)) {
						if ("0".equals(buttonItem.value)) {
							if ("1".equals(riskStatus)) {
								sendRiskResult(buttonItem.value);
							}
						} else if ("1".equals(buttonItem.value) || "2".equals(buttonItem.value)) {
							if (!"1".equals(riskStatus)) {
								proceedAfterRisk();
							} else {
								sendRiskResult(buttonItem.value);
								proceedAfterRisk();
							}
						} else if ("3".equals(buttonItem.value) || "4".equals(buttonItem.value)) {
							String mutual = mobileApp.gpAccountInfo.basicInfo.mutualInfo;
							if (!TextUtils.isEmpty(mutual)) {
								if (mutual.toLowerCase().startsWith("http") || mutual.toLowerCase().startsWith("https")) {
									Intent it = new Intent();
									it.setAction(Intent.ACTION_VIEW);
									Uri uri = Uri.parse(mutual);
									it.setData(uri);
									startActivity(it);
								} else {
									String[] p = mutual.split(",");
									protocolIndex = p[1].substring(0, 1);
									Log.d(TAG, "mutualInfoClick: " + protocolIndex);
									requestMutualInfo(protocolIndex);
								}
							}
						}
					}
				}
			});
			dialog.show(getSupportFragmentManager(), "riskInfo");
		} else {
			// With no risk text, login goes straight on to the password check.
			proceedAfterRisk();
		}
	}

	private void proceedAfterRisk() {
		//是否强制修改密码
		if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
			showModifyPwdDialog();
		} else {
			onLoginSuccess();
		}
	}

	// 提交测试结果
	private void sendRiskResult(String riskValue) {
		// The handler is reattached so the reply reaches processMessage; the account id and trade
		// password go in code and name, and the pressed button value goes in market.
		mobileApp.mTradegpNet.setHandler(handler);
		AccountRequest tmp = new AccountRequest();
		tmp.code = mobileApp.gpAccountInfo.basicInfo.accountId;
		tmp.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
		tmp.market = riskValue;
		mobileApp.mTradegpNet.sendConfirmation(tmp);

	}

	// 拉取试题信息
	private void requestMutualInfo(String proticalIndex){
		// The reply returns as 100 with arg1 36; protocolIndex travels in value.
		mobileApp.mTradegpNet.setHandler(handler);
		AccountRequest tmp = new AccountRequest();
		tmp.code = mobileApp.gpAccountInfo.basicInfo.accountId;
		tmp.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
		tmp.value = proticalIndex;
		mobileApp.mTradegpNet.queryQuestions(tmp);

	}

	/**
	 * The reply returns as 100 with arg1 37 and triggers requestPaper.
	 */
	private void requestAnswers(String proticalIndex) {
		mobileApp.mTradegpNet.setHandler(handler);
		AccountRequest tmp = new AccountRequest();
		tmp.code = mobileApp.gpAccountInfo.basicInfo.accountId;
		tmp.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
		tmp.value = proticalIndex;
		mobileApp.mTradegpNet.queryAnswers(tmp);
	}

	/**
	 * The reply returns as 100 with arg1 39, which opens RiskCheckActivity.
	 */
	private void requestPaper(String proticalIndex) {
		mobileApp.mTradegpNet.setHandler(handler);
		AccountRequest tmp = new AccountRequest();
		tmp.code = mobileApp.gpAccountInfo.basicInfo.accountId;
		tmp.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
		tmp.value = proticalIndex;
		mobileApp.mTradegpNet.queryPaper(tmp);
	}

	//显示修改密码dialog
	private void showModifyPwdDialog() {
		// The dialog reads the three password fields from this inflated view when the user
		// confirms.
		View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
		MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
		multiChoiceDialog.setTitle("修改口令");
		multiChoiceDialog.setCustomView(dialogView, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String text, int index) {
				modfiyPwd(dialogView);
			}
		});
		multiChoiceDialog.show();
	}

	/**
	 * Checks the old, new and confirmation fields for non-empty input in that order, then checks
	 * that new and confirmation match; the first failure shows a toast and sends nothing.
	 */
	public void modfiyPwd(View dialogView) {
		EditText etPwd = (EditText) dialogView.findViewById(R.id.et_pwd);
		EditText etPwdNew = (EditText) dialogView.findViewById(R.id.et_newPwd);
		EditText etPwdCommit = (EditText) dialogView.findViewById(R.id.et_confirmPwd);
		String strPwd = etPwd.getText().toString().trim();
		if (TextUtils.isEmpty(strPwd)) {
			showToast("请输入原密码");
			return;
		}
		String strPwdNew = etPwdNew.getText().toString().trim();
		if (TextUtils.isEmpty(strPwdNew)) {
			showToast("请输入新密码");
			return;
		}
		String strPwdCommit = etPwdCommit.getText().toString().trim();
		if (TextUtils.isEmpty(strPwdCommit)) {
			showToast("请输入确认密码");
			return;
		}
		if (!TextUtils.equals(strPwdNew, strPwdCommit)) {
			showToast("新密码与确认密码不一致,请重新输入");
			return;
		}
		// Set before sending so that reply 25 can store the new password as the auth code.
		authCodeInput = strPwdNew;
		sendChangePwd(strPwd, strPwdNew, 4);
	}

	//发送修改密码请求
	private void sendChangePwd(String oldPwd, String newPwd, int changeFlag) {
		// The account id and current trade password identify the account; name and value carry the
		// old and new passwords, and kind carries the change flag.
		app.mTradegpNet.setHandler(handler);
		ParamItem tmpParam = new ParamItem();
		tmpParam.fundAccount = app.gpAccountInfo.basicInfo.accountId;
		tmpParam.password = app.gpAccountInfo.basicInfo.tradePassword;
		tmpParam.name = oldPwd;
		tmpParam.value = newPwd;
		tmpParam.kind = changeFlag;
		app.mTradegpNet.changePassword(tmpParam);
	}

	/**
	 * Shows the clear button only while the account field has text.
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
				tvClear.setVisibility(View.VISIBLE);
			} else {
				tvClear.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void initView() {
		fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
		// Only the value 1 enables the captcha row and the local captcha check.
		authCodeEnabled = iniConfig.getInt("LoginAuthCode", "authcode", 0);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvBack = (TextView) findViewById(R.id.tv_back);
		tvBroker = (TextView) findViewById(R.id.tv_qs);
		ivBrokerIcon = (ImageView) findViewById(R.id.iv_qsicon);
		etAccount = (EditText) findViewById(R.id.et_user);
		etPassword = (EditText) findViewById(R.id.et_pwd);
		tvAccountType = (TextView) findViewById(R.id.tv_type);
		btnLogin = (Button) findViewById(R.id.btn_login_trade);
		layoutOnTime = (LinearLayout) findViewById(R.id.layout_logingp_on);
		tvMinute = (TextView) findViewById(R.id.tv_logingp_minute);
		/*营业部SPINNER*/
		spinnerYyb = (Spinner) findViewById(R.id.spinner_yyb);
		tvYyb = (TextView) findViewById(R.id.tv_yyb);
		rlYybCode = (RelativeLayout) findViewById(R.id.rl_yyb_code);
		ivYyb = (ImageView) findViewById(R.id.iv_yyb2);
		ivUser = (ImageView) findViewById(R.id.iv_user);
		etAuthCode = (EditText) findViewById(R.id.et_authCode);
		ivAuthCode = (ImageView) findViewById(R.id.iv_authCode);
		rlAuthCode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
		tvClear = (TextView) findViewById(R.id.tv_clear);

		prefs = SpUtils.getInstance(this);
		// COUNTGP is the highest GP_Account slot index used so far; saveAccountHistory scans up to
		// it and stores it back.
		app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

		// 选择验证方式
		btCheck = (Button) findViewById(R.id.bt_check);
		etAccount.addTextChangedListener(accountWatcher);
	}

	@Override
	protected void initListeners() {
		tvBack.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		layoutOnTime.setOnClickListener(this);
		rlYybCode.setOnClickListener(this);
		ivYyb.setOnClickListener(this);
		ivUser.setOnClickListener(this);
		ivUser.setOnClickListener(this);
		ivAuthCode.setOnClickListener(this);
		findViewById(R.id.iv_accType).setOnClickListener(this);
		btCheck.setOnClickListener(this);
		tvClear.setOnClickListener(this);
	}

	@Override
	protected void initLogic() {
		// initBrokerInfo can already call loadAccountTypes through updateBroker; the second call
		// here rebuilds the options from the current config.
		initBrokerInfo(); // 初始化证券信息
		loadAccountTypes();
		tvTitle.setText(R.string.ql_gp_trade_login);
		// The prefill order is the intent extra, then empty when opened from page 3, then the last
		// saved stock account.
		String account = getIntent().getStringExtra("account_gp_zjzh");
		if (TextUtils.isEmpty(account)) {
			if (fromWhichPage == 3) {
				account = "";
			} else {
				account = app.spUtils.getString("account_gp");
			}
		}
		etAccount.setText(account);
		etAccount.setSelection(etAccount.getText().toString().trim().length());
		//加载验证码配置信息和图形验证码
		if (authCodeEnabled == 1) {
			rlAuthCode.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			rlAuthCode.setVisibility(View.GONE);
		}
		//读取保存的时长
		String strProgressTime = app.spUtils.getString("ProgressTimeGP_progress");
		if (!TextUtils.isEmpty(strProgressTime)) {
			tvMinute.setText(strProgressTime + "分钟");
			app.ProgressTimeGP = strProgressTime;
		} else {
			tvMinute.setText(app.ProgressTimeGP + "分钟");
		}
		// The saved address list is narrowed to the first entry that contains the chosen server
		// string, or kept whole when there is no match.
		List<String> all_addr = app.spUtils.getList("addr_trade_gp");
		String more_addr     = app.spUtils.getString( "select_addr_trade_gp" );
		addrList = filterAddrs(all_addr, more_addr);
	}

	// 刷新验证方式信息
	private void refreshAuthTypeView(){
		// With no auth types, nothing changes and authType keeps its value. Otherwise the saved
		// choice, or the first option's type, drives the view.
		if (authTypes.size() > 0) {
			int savedType = app.spUtils.getInt("auth_code_gp", -1);
			if (savedType == -1) {
				int firstType = authTypes.get(0).type;
				savedType = firstType;
			}
			// A single option hides the chooser button when it is the image captcha and labels the
			// button with the option when it is a code type.
			if (authTypes.size() == 1) {
				//只有一种验证方式的情况
				if (authTypes.get(0).type == 0) {
					etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					btCheck.setVisibility(View.GONE);
					ivAuthCode.setVisibility(View.VISIBLE);
					etAuthCode.setHint("请输入验证码");
				} else {
					ivAuthCode.setVisibility(View.GONE);
					btCheck.setVisibility(View.VISIBLE);
					etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					etAuthCode.setHint("请口令验证码");
					etAuthCode.setText("");
					btCheck.setText(authTypes.get(0).label);
				}
			} else {
				// The button takes the label of the option whose type matches the saved one; if
				// none matches, it keeps its old text.
				for (int i = 0; i < authTypes.size(); ++i) {
					if (authTypes.get(i).type == savedType) {
						btCheck.setText(authTypes.get(i).label);
						break;
					}
				}
				//有多种验证方式的情况下，进行界面处理
				if (savedType == 0) {
					etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					ivAuthCode.setVisibility(View.VISIBLE);
					btCheck.setVisibility(View.VISIBLE);
					etAuthCode.setHint("请输入验证码");
				} else {
					ivAuthCode.setVisibility(View.GONE);
					btCheck.setVisibility(View.VISIBLE);
					etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					etAuthCode.setHint("请输入口令验证码");
					etAuthCode.setText("");
				}
			}
			// The saved type becomes the active auth type even when it came from preferences
			// rather than the current option list.
			authType = savedType;
		}
	}

	// 加载账户类型
	private void loadAccountTypes(){
		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}
		// Entries are separated by '|' and fields by ','; e.g. "A,1,0|B,7,0" gives two account
		// options, with types 1 and 7.
		String accoutTypestr = tradeCfg.getString("login", "账号类型", "");
		String authTypestr = tradeCfg.getString("login", "安全方式", "");
		app.fileVersion = tradeCfg.getString("base", "ver", "");
		// Splitting an empty string yields one empty element, so accountTypes has at least one
		// entry and get(0) below is not null.
		String[] arrayAccountType = accoutTypestr.split("\\|");
		accountTypes.clear();
		if (arrayAccountType.length > 0) {
			for (int i = 0; i < arrayAccountType.length; ++i) {
				AccountOption item = new AccountOption();
				item.label = QuoteUtils.getField(arrayAccountType[i], 1, ',');
				item.type = QuoteUtils.getIntField(arrayAccountType[i], 2, ',');
				item.authType = QuoteUtils.getIntField(arrayAccountType[i], 3, ',');
				accountTypes.put(i, item);
			}
		}
		// The saved type is used when present; otherwise the first configured type is.
		int savedAccountType = app.spUtils.getInt("account_type_gp", -1);
		if (savedAccountType == -1) {
			int firstType = accountTypes.get(0).type;
			savedAccountType = firstType;
		}
		if (savedAccountType == 7) {
			this.tvAccountType.setText("账户类型(客户号)");
		} else {
			this.tvAccountType.setText("账户类型(资金账号)");
		}
		this.accountType = savedAccountType;
		String[] arrayAuthType = authTypestr.split("\\|");
		authTypes.clear();
		if (arrayAccountType.length > 0) {
			for (int i = 0; i < arrayAuthType.length; ++i) {
				AccountOption item = new AccountOption();
				item.label = QuoteUtils.getField(arrayAuthType[i], 1, ',');
				// Auth rows take type from field 3 and authType from field 2; type is the value
				// that gets compared, saved and sent.
				item.type = QuoteUtils.getIntField(arrayAuthType[i], 3, ',');
				item.authType = QuoteUtils.getIntField(arrayAuthType[i], 2, ',');
				authTypes.put(i, item);
			}
		}
		refreshAuthTypeView();
		initBusinessSpinner(); // 营业部
	}

	// 初始化营业部下拉菜单
	private void initBusinessSpinner() {
		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}
		// The branch row is shown only when this config value is exactly "yes"; a missing key
		// defaults to "no".
		String สถนะธุรกิจ = tradeCfg.getString("login","是否需要设置营业部", "no");//判断是否需要营业部
		if (TextUtils.equals(สถนะธุรกิจ, "yes")){
			busiesFlag = 1;
		}else {
			busiesFlag = -1;
		}
		//营业部存放数据：营业部名称,营业部Code
		if (busiesFlag == 1){
			rlYybCode.setVisibility(View.VISIBLE);
			tradeIniFile = app.getTradZtMIniFile();
			// Branches come from keys dep1..depN of the trade_zhongtai section; empty entries are
			// skipped, so spinner positions can differ from key numbers.
			int count = tradeIniFile.getInt("trade_zhongtai", "DepAccount", 0);
			List<String> yybList = new ArrayList<>();
			if (count > 0) {
				for (int i = 0; i < count; ++i) {
					String item = tradeIniFile.getString("trade_zhongtai","dep" + (i + 1), "");
					if (item.length() > 0) {
						//获取营业部名称
						String depName = QuoteUtils.getField(item, 1, ',');
						//获取营业部Code
						int value = QuoteUtils.getIntField(item, 3, ',');
						yybList.add(depName +"," + value);
					}
				}
			}
			yybItems = yybList.toArray(new String[0]);
			yybAdapter = new YybAdapter();
			spinnerYyb.setAdapter(yybAdapter);
			spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The code part after the comma goes into app.yybCode, which sendLoginRequest
					// sends as fundAccount.
					yybSelected = yybItems[position];
					busiesCode = position;
					app.yybCode = yybSelected.split(",")[1];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Restores the last saved position, which saveBusinessCode writes after a successful
			// login.
			spinnerYyb.setSelection(getBusinessCode());
		}else {
			rlYybCode.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_login_trade) {//登录
			account = etAccount.getText().toString().trim();
			password = etPassword.getText().toString().trim();
			// Checks run in order: account, password, captcha, then the phone-state permission;
			// only after all of them does the connection start.
			if (TextUtils.isEmpty(account)) {
				Toast.makeText(FangZhengLoginForGPActivity.this,
						"输入账户不能为空！", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(FangZhengLoginForGPActivity.this,
						"输入密码不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}

			if (!checkAuthCode()) {
				return;
			}
			int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				Logger.info(TAG, "READ_PHONE_STATE Permission Denied");
				// Request code 122 is handled in onRequestPermissionsResult, which connects
				// whether or not the permission is granted.
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
						122);
			} else {
				Logger.info(TAG, "READ_PHONE_STATE Permission 已授权");
				app.IMEI = DeviceUtils.getImei(activity);
				app.IMSI = DeviceUtils.getImsi(activity);
				connectTrade(addrList);
			}
		} else if (id == R.id.layout_logingp_on) {
			// A new popup is built on each tap; the chosen minutes update the label, the
			// preference and app.ProgressTimeGP together.
			progressPopup = new LoginSeekBarPopup(this,1);
			progressPopup.setAnimationStyle(R.style.PopupAnimation);
			if (progressPopup.isShowing()) {
				progressPopup.dismiss();
			} else {
				progressPopup.showAtLocation(layoutOnTime, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
				progressPopup.isShowing();
				progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
					@Override
					public void onLoginConfirmed(String str) {
						tvMinute.setText(str + "分钟");
						app.spUtils.putString("ProgressTimeGP_progress",str);
						app.ProgressTimeGP = str;
					}
				});
			}
		} else if (id == R.id.tv_back) {
			cancelResult();
			finish();
		} else if (id == R.id.iv_yyb2) {//点击选择营业部
			spinnerYyb.performClick();
		} else if (id == R.id.iv_user) {//添加账户
			Intent intent = new Intent(this, AccountManageActivity.class);
			intent.putExtra("from_which_page_account", 14);
			// Request code 2; AccountManageActivity answers with result code 577, which fills in
			// the account field.
			startActivityForResult(intent, 2);
		} else if (id == R.id.iv_authCode) {
			refreshAuthCode();
		} else if (id == R.id.iv_accType) {
			// The type choosers open only when there is more than one option to choose from.
			if (accountTypes.size() > 1) {
				showAccountTypeDialog(accountTypes);
			}
		} else if (id == R.id.bt_check) {
			if(authTypes.size() <= 1){
				return;
			}
			showAuthTypeDialog(authTypes);
		} else if (id == R.id.tv_clear) {
			etAccount.setText("");
		}
	}

	// 弹出账户类型选择框
	private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
		// Preselects the last option whose type equals the current one, or index 0 when none
		// matches.
		String[] items = new String[options.size()];
		int selection = 0;
		for (int i = 0; i < options.size(); ++i) {
			if (options.get(i).type == accountType) {
				selection = i;
			}
			items[i] = options.get(i).label;
		}
		MultiChoiceDialog dialog = new MultiChoiceDialog(FangZhengLoginForGPActivity.this);
		dialog.setItems(items, selection, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String text, int index) {
				// The chosen type is saved so the next screen start restores it in
				// loadAccountTypes.
				app.spUtils.putInt("account_type_gp", options.get(index).type);
				accountType = options.get(index).type;
				//刷新账户类型显示
				if (options.get(index).type == 7) {
					FangZhengLoginForGPActivity.this.tvAccountType.setText("账户类型(客户号)");
				} else {
					FangZhengLoginForGPActivity.this.tvAccountType.setText("账户类型(资金账号)");
				}

			}
		});
		dialog.show();
	}

	// 弹出验证方式选择框
	private void showAuthTypeDialog(final SparseArray<AccountOption> options) {
		String[] items = new String[options.size()];
		int selection = 0;
		for (int i = 0; i < options.size(); ++i) {
			if (options.get(i).type == authType) {
				selection = i;
			}
			items[i] = options.get(i).label;
		}
		MultiChoiceDialog dialog = new MultiChoiceDialog(FangZhengLoginForGPActivity.this);
		dialog.setItems(items, selection, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String text, int index) {
				// Choosing the image captcha (type 0) draws a new code; a code type clears the
				// field and hides the image.
				app.spUtils.putInt("auth_code_gp", options.get(index).type);
				authType = options.get(index).type;
				if (options.get(index).type == 0) {
					ivAuthCode.setVisibility(View.VISIBLE);
					etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					etAuthCode.setHint("请输入验证码");
					refreshAuthCode();
				} else {
					ivAuthCode.setVisibility(View.GONE);
					etAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					etAuthCode.setHint("请输入口令验证码");
					etAuthCode.setText("");
				}
				btCheck.setText(text);
			}
		});
		dialog.show();
	}

	// connect to trade servers
	private void connectTrade(List<String> addrList) {
		// Reset here so a later connection error can show the error dialog again.
		dialogShowing = false;
		showLoading("登录中，请稍侯...");

		// Builds the trade network from the given addresses; a connected session goes straight to
		// the trade handshake, otherwise the default connection is opened first.
		app.initGpTradeNet(addrList);
		if (app.mTradegpNet != null) {
			app.mTradegpNet.setHandler(handler);
			Logger.info(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected() );
			if (!app.mTradegpNet.isNetConnected()) {
				app.mTradegpNet.connectDefault();
			} else {
				app.mTradegpNet.connectTrade("20090514.01");
			}
			// Returns with the loading dialog still up; processMessage dismisses it when a reply
			// arrives.
			return;
		} else {
			Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
		}
		dismissLoading();
	}

	public void requestLogin(String strAccount, String strPwd, int accountType) {
		// The resolved value is used as the login's deviceId; on failure DeviceUtils.getDeviceId()
		// is used instead.
		AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
			@Override
			public void onSuccess(String value) {
				sendLoginRequest(strAccount, strPwd, accountType, value);
			}

			@Override
			public void onFailure() {
				sendLoginRequest(strAccount, strPwd, accountType, DeviceUtils.getDeviceId());
			}
		});

	}

	// 开始登录
	private void sendLoginRequest(String strAccount, String strPwd, int accountType, String clientIp) {
		app.mTradegpNet.setHandler(handler);
		LoginRequest req = new LoginRequest();
		req.accountType = accountType;
		req.clientType = 0;
		req.flag = 0;
		req.account = strAccount;
		req.password = strPwd;
		req.phone = app.spUtils.getString("phone");
		req.deviceId = clientIp;
		req.macAddress = DeviceUtils.getDeviceId(this);
		req.imei = app.IMEI;
		req.imsi = app.IMSI;
		req.version = "V5.2.0.217(20191223-1)";
		req.fundAccount = app.yybCode;
		req.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;
		// Only authType 4 sends the typed code; the image captcha is checked on the device and is
		// sent as an empty code.
		if(authType == 4){
			req.authType = authType;
			req.authCode = etAuthCode.getText().toString().trim();
		}
		else {
			req.authType = authType;
			req.authCode = "";
		}

		req.fileVersion = app.fileVersion;
		app.mTradegpNet.sendLoginRequest(req);
		// The whole request, password included, is stored as JSON in app.gpLoginInfo.
		String str = new Gson().toJson(req);
		app.gpLoginInfo = str;
	}

	private void onLoginSuccess() {
		// From page 18 the stock account must equal the logged-in options account; otherwise the
		// session is closed and the screen stays open.
		if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
			showToast("期权与股票账户不一致");
			app.isGpLogin = false;
			app.mTradegpNet.closeSession();
			return;
		}
		app.isGpLogin = true;
		//按需跳转
		Logger.info(TAG,"fromWhere:" + fromWhichPage);
		app.spUtils.putString("account_gp", account);
		saveAccountHistory();
		// The heartbeat runs on its own thread so this method can finish and close the screen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				app.mTradegpNet.startHeartbeat();
			}
		}).start();
		// Routing by caller page: 2 and 9 return RESULT_OK, 3 only finishes, 5 opens lock/unlock,
		// 10 returns code 0x03dc (988), 14 opens the trade tab at index 1, and 18 forwards the
		// original intent to policy trading.
		if (fromWhichPage == 2) {
			setResult(RESULT_OK);
		}
		else if (fromWhichPage == 3){
			finish();
		}
		else if (fromWhichPage == 5) {
			startActivity(new Intent(this, LockUnlockActivity.class));
		} else if (fromWhichPage == 10) {
			setResult(0x03dc);
		}
		else if (fromWhichPage == 9) {
			setResult(RESULT_OK);
		}
		// 进入交易页面
		else if (fromWhichPage == 14){
			Intent opt2gp = new Intent(this,TradeActivity.class);
			opt2gp.putExtra("trade_index",1);
			startActivity(opt2gp);
		}
		else if (fromWhichPage == 18) {
			Intent mIntent = getIntent();
			mIntent.setClass(this, QLPolicyTradeActivity.class);
			startActivity(mIntent);
		}
		saveLoginTime();
		saveBusinessCode(); // 记录营业部Code
		finish();
	}

	private void cancelResult() {
		if (fromWhichPage == 2) {
			setResult(RESULT_CANCELED);
		}
	}

	private void saveAccountHistory() {
		//查出是否重复
		for (int i = 0; i < app.COUNTGP + 1; i++) {
			GroupInfo groupInfo = AccountStore.load(gson, prefs, "GP_Account" + i);
			if (groupInfo != null) {
				if (TextUtils.equals(groupInfo.name, account)) {
					AccountStore.remove(prefs, "GP_Account" + i);
					break;
				}
			}
		}

		addAccountRecord();
		app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);

	}

	private void addAccountRecord() {
		// Slots only grow, so removed ones stay empty; AccountStore.load returns null for them and
		// the scan skips them.
		app.COUNTGP++;
		GroupInfo groupInfo = new GroupInfo();
		String Zh = account;
		String pwd = "";
		groupInfo.name = Zh;
		// The code field, which would hold a password, is stored empty; the items list the
		// shareholder names from the login reply.
		groupInfo.code = pwd;
		for (AccountInfo.Shareholder item : app.gpAccountInfo.shareholders) {
			String shareHolder = item.name;
			GroupItem groupItem = new GroupItem();
			groupItem.name = shareHolder;
			groupInfo.items.add(groupItem);
		}
		AccountStore.save(groupInfo, gson, prefs, "GP_Account" + app.COUNTGP);
	}

	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = sdf.format(new Date());
		Logger.debug("当前时间：" + currentTime);
		app.spUtils.putString("login_time_gp", "" + currentTime);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the phone verification started in initData; cancelling it closes login too.
		if (requestCode == 1 && resultCode == RESULT_CANCELED) {
			finish();
		} else if (resultCode == 577){ //点击添加账户成功返回
			//设置账户
			etAccount.setText(data.getStringExtra("account_gp_zjzh"));
		}
	}


	/**
	 * Spinner rows show only the branch name before the comma; getItem returns the position, not
	 * the entry.
	 */
	private class YybAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Before any branch list is loaded the spinner is empty.
			return yybItems == null ? 0 : yybItems.length;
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
			ViewHolder holder;
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item,parent,false);
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.tv_text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			String[] sites = yybItems[position].split(",");
			holder.text.setText("" + sites[0]);
			return convertView;
		}
		public final class ViewHolder {
			public TextView text;
		}
	}

	/**
	 * The position is saved only when the branch row is in use.
	 */
	private void saveBusinessCode() {
		if (busiesFlag == 1) {
			app.spUtils.putInt("Busines_Code", busiesCode);
		}
	}

	private int getBusinessCode(){
		// Returns the int stored under Busines_Code; appending "" to an int never produces an
		// empty string.
		String BusinesCode = app.spUtils.getInt("Busines_Code") + "";
		return TextUtils.isEmpty(BusinesCode) ?
				0 : (app.spUtils.getInt("Busines_Code"));
	}

	private void refreshAuthCode() {
		// Four random digits drawn as the captcha image; checkAuthCode compares the typed value
		// with authCodeValue.
		authCodeValue = codeGenerator.randomDigits(4);
		ivAuthCode.setBackgroundDrawable(codeGenerator.createCaptcha(authCodeValue));
		codeGenerator.createCaptcha(authCodeValue).getBitmap().recycle();
		// Debug builds prefill the code for the image captcha; release builds clear the field.
		if (QlMobileApp.getInstance().getIsDebug()) {
			if (authType == 0) {
				etAuthCode.setText(authCodeValue);
			}
		} else {
			etAuthCode.setText("");
		}
	}

	private boolean checkAuthCode() {
		//口令验证码不在此判断
		if (authType != 0) {
			return true;
		}
		String authCode = etAuthCode.getText().toString().trim();
		// With the captcha disabled, any input passes; a wrong code also draws a new one, so each
		// attempt needs a fresh code.
		if (authCodeEnabled == 1) {
			if (authCode.length() < 1) {
				showMessage("请输入验证码!");
				return false;
			}
			if (!authCodeValue.equals(authCode)) {
				showMessage("验证码不正确!");
				refreshAuthCode();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 122:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					app.IMEI = DeviceUtils.getImei(activity);
					app.IMSI = DeviceUtils.getImsi(activity);
					connectTrade(addrList);
				} else {
					// Without the permission, fixed placeholder strings stand in for the device
					// identifiers and login continues.
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					connectTrade(addrList);
				}
				break;
			default:
				break;
		}
	}

	public void initBrokerInfo() {
		// 仅在qsdm为0时初始化券商信息
		int qs_code = iniConfig.getInt("login", "qsdm", -1);
		switch (qs_code) {
			case 0:
				if (app.spUtils.getInt("brokers_code") != 0) {
					app.mBrokersInfo = new PairBean();
					app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
					app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
					updateBroker(app.mBrokersInfo);
				} else {
					tvBroker.setText("请选择券商");
				}
				findViewById(R.id.iv_accType).setOnClickListener(this);
				//登录完成以后，不再可点击切换券商
				if (app.mBrokersInfo == null || !app.isTradeLogin) {
					findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
				}
				break;
			default:
				break;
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
	 * 监听选择券商
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WrapperBean wrapper) {
		PairBean brokersInfo = wrapper.getInfo();
		if (brokersInfo == null) {
			return;
		}
		updateBroker(brokersInfo);
		app.spUtils.putInt("brokers_code", brokersInfo.code);
		app.spUtils.putString("brokers_name", brokersInfo.name);
	}

	private void updateBroker(PairBean brokersInfo) {
		tvBroker.setText(brokersInfo.name);
		app.mBrokersInfo = brokersInfo;

		// 更新Logo信息
		String icon = "appicon_" + brokersInfo.code;
		// Looks for a mipmap named appicon_<code>; an id of 0 means none exists, so the default
		// login icon is used.
		int imgId = getResources().getIdentifier(icon, "mipmap", context.getPackageName());
		Logger.info(TAG, "imgId:" + imgId);
		if (imgId == 0) {
			imgId = R.mipmap.login_icon;
		}
		ivBrokerIcon.setImageResource(imgId);

		Set<String> strs = new HashSet<String>();
		String serverAddrList = app.spUtils.getString("addr_list");
		String addr = "";
		if (!TextUtils.isEmpty(serverAddrList)) {
			Logger.info(TAG, "serverAddrList=" + serverAddrList);
			// The '|' count bounds the keys addr1..addrN tried; e.g. "addr1=h1|Foo,addr2=h2|Bar"
			// tries two keys, and with broker "Foo" keeps only "h1".
			int addrCount = countOccurrences(serverAddrList, "|");
			for (int i = 1; i <= addrCount; i++) {
				addr = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(addr)) {
					break;
				}
				//修改地址，去除期权地址
				if (addr.contains(brokersInfo.name) && !addr.contains("期权")) {
					Logger.info(TAG, "serveraddr:" + addr);
					strs.add(addr.split("\\|")[0]);
				}
			}
		}
		//读取本地brokers.cfg中的地址列表
		IniFile brokersFile = new IniFile();
		brokersFile.parse(brokersFile.readText(context, "brokers.cfg"));
		String addrList = brokersFile.getString("addr_list", "add", "");
		Logger.info(TAG, "addrList=" + addrList);
		int addrSize = countOccurrences(addrList, "|");
		for (int i = 1; i <= addrSize; i++) {
			addr = QuoteUtils.getKeyValue(addrList,"addr" + i, '=', ',');
			if (TextUtils.isEmpty(addr)) {
				break;
			}
			//修改地址，去除期权地址
			if (addr.contains(brokersInfo.name) && !addr.contains("期权")) {
				Logger.info(TAG, "localaddr:" + addr);
				strs.add(addr.split("\\|")[0]);
			}
		}
		List<String> strings = new ArrayList<>();
		strings.addAll(strs);
		for (String str : strings) {
			Logger.info(TAG,"Final addr--->" + str);
		}
		app.spUtils.putList(strings, "addr_trade_gp");
		this.addrList = filterAddrs(strings, app.spUtils.getString("select_addr_trade_gp"));
		Logger.info(TAG, "读取配置文件:trade_server" + app.mBrokersInfo.code + ".ini");
		// Configuration is reset so that getTradeCfg reads this broker's trade_server file, then
		// the account and auth options are rebuilt from it.
		app.resetConfigurationFile();
		tradeCfg = app.getTradeCfg();
		loadAccountTypes();//更新配置信息
	}

	/**
	 * -2 starts the first search at index 0; each later search resumes one past the last hit. E.g.
	 * "a|b|c" with "|" returns 2.
	 */
	private int countOccurrences(String str, String pat) {
		int cnt = 0;
		for (int i = -2; i != -1; ) {
			if (i == -2) {
				i = -1;
			}
			i = str.indexOf(pat, i + 1);
			if (i != -1) {
				++cnt;
			}
		}
		return cnt;
	}

	private void showErrorDialog(String msg) {
		// Skipped while the server chooser is open; a visible older dialog is closed and replaced,
		// and OK opens the chooser.
		if (dialogShowing) {
			return;
		}
		try {
			if (errorDialog != null) {
				if (errorDialog.isShowing()) {
					errorDialog.cancel();
					errorDialog.dismiss();
					errorDialog = null;
				}
			}
			errorDialog = new DialogUtils( this, "提示", msg, null, true );

			errorDialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickOk() {
					showServerChooser();
					errorDialog.dismiss();
				}

				@Override
				public void onClickCancel() {
					errorDialog.dismiss();
				}
			});
			errorDialog.show();
		} catch (Exception ex) {
			Logger.debug( TAG + "--->DialogShow:" + ex.toString() );
		}
	}

	// 更新 连接服务器 地址选择
	private void showServerChooser(){
		// Each row shows the second '|' field of a saved address; the connected address is marked
		// and preselected. With no saved addresses, nothing opens.
		final List<String> addrs = app.spUtils.getList("addr_trade_gp");
		String currentAddr = app.mConnectAddress.gpAddress;
		if (addrs == null || addrs.size() < 1){
		   return;
		}
		List<String> items = new ArrayList<>();
		int index = 0, current = 0;

		// 更新地址列表数据
		for( String item : addrs ) {
			String text = QuoteUtils.getField( item, 2, '|' );
			if( TextUtils.equals( item, currentAddr ) ) {
				text += " (当前连接服务器)";
				current = index;
			}
			items.add( text );
			index += 1;
		}

		dialogShowing = true;

		SingleChoiceDialog dialog = new SingleChoiceDialog(FangZhengLoginForGPActivity.this);
		dialog.setTitle("选择交易服务器");
		dialog.setItems(items, current, new SingleChoiceDialog.OnConfirmListener() {
			@Override
			public void onItemConfirmed(String text, int index){
				List<String> addrlist = new ArrayList<>();
				// Reconnects using only the chosen address, and clears the flag so later errors
				// can show again.
				addrlist.add( addrs.get( index ) );
				Logger.debug("address==选择==>" + addrlist.get(0));
				connectTrade(addrlist);
				dialogShowing = false;
			}
		});
		dialog.show();
	}

	// 登录地址筛选，取第一个匹配的地址
	private List<String> filterAddrs( List<String> addrs, String filter ) {
		// Returns a one-element list with the first entry containing the filter; with an empty
		// filter or no match, the input list itself is returned.
		List<String> filtered = new ArrayList<>();
		if( !TextUtils.isEmpty( filter ) ) {
			for( String item : addrs ) {
				if( item.contains( filter ) ) {
					filtered.add( item );
					break;
				}
			}
		}
		if( filtered.size() == 0 ) {
		   return addrs;
		}

		return filtered;
	}
}
