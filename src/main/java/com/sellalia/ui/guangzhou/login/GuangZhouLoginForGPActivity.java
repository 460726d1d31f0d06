/*
 * Runs the stock trading login screen: it reads the broker and trade configuration, offers
 * account-type, security-mode and branch choices, checks the input and an optional on-device
 * picture captcha, then connects to the stock trade server and sends the login. The login button
 * passes through the READ_PHONE_STATE check to connectTradeServer; the login request itself is
 * sent only when processMessage later gets code 100 with arg1 0. A success reply (100/1) may pass
 * through account-hint and risk dialogs, then checkPwdThenLogin either forces a change of the auth
 * code (finished by reply 25) or goes straight to doLogin. doLogin saves the account, starts the
 * heartbeat and routes by fromWhichPage. Choices, counters and addresses persist through
 * app.spUtils, and the fields addressList, authType and accountType are shared across these steps.
 */
package com.sellalia.ui.guangzhou.login;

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
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * description ：广州平台股票登陆界面
 */
public class GuangZhouLoginForGPActivity extends BaseActivity implements View.OnClickListener {
	private static final String LOG_TAG = GuangZhouLoginForGPActivity.class.getSimpleName();

	//标题
	private TextView tvTitle;
	//返回
	private TextView tvBack;
	//券商名称
	private TextView tvBroker;
	/**
	 * Shows the icon found in showBroker, or the default login icon when no "appicon_<code>"
	 * mipmap exists.
	 */
	private ImageView ivBroker;
	//帐号
	private EditText etUser;
	//密码
	private EditText etPwd;
	/**
	 * Opens AccountManageActivity with request code 2; a picked account returns with result code
	 * 577.
	 */
	private ImageView ivUser;
	//账户类型
	private TextView tvAccountType;
	//认证口令
	private EditText etAuthCode;
	/**
	 * Captcha image for security mode 0; tapping it draws a new code, and it is hidden for every
	 * other mode.
	 */
	private ImageView ivAuthCode;
	//验证方式
	private RelativeLayout rlAuthCode;
	/**
	 * Shows the current security-mode label; tapping opens the mode chooser only when more than
	 * one mode is configured.
	 */
	private Button btCheck;

	//交易登录按钮
	private Button btnLogin;
	//登录时长布局
	private LinearLayout layoutLoginGp;
	//登录时长
	private TextView tvMinute;
	//营业部选择布局
	private RelativeLayout rlYybCode;
	//营业部选择
	private Spinner spinnerYyb;
	/**
	 * Tapping this icon forwards a click to spinnerYyb so the branch dropdown opens.
	 */
	private ImageView ivYyb;
	//营业部
	private TextView tvYyb;
	//清空按钮
	private TextView tvClear;


	/**
	 * Read from the input fields when the login button is tapped, and read again when the server
	 * asks for the login request (100/arg1 0).
	 */
	private String account;
	private String password;
	private String goSy;

	private ProgressDialog progressDialog = null;
	/**
	 * Page code of the caller, -1 when the extra is missing; doLogin picks the next screen from
	 * it, and code 3 also stops the saved account from being prefilled.
	 */
	private int fromWhichPage = -1;

	/**
	 * Backing store for the saved-account slots "GP_Account<n>" read and written through
	 * AccountStore.
	 */
	public SpUtils storage;
	public Gson gson = new Gson();

	/**
	 * Security-mode code: 0 means the local captcha checked in checkAuthCode, 4 sends the typed
	 * code to the server. It is persisted under "auth_code_gp".
	 */
	private int authType;
	/**
	 * Account-type code sent as LoginRequest.accountType; 7 switches the label to the
	 * customer-number wording. It is persisted under "account_type_gp".
	 */
	private int accountType;
	/**
	 * Holds the typed auth code at login time, or the new value from the modify dialog; both cases
	 * copy it into basicInfo.authCode.
	 */
	private String newPassword;

	LoginSeekBarPopup timePopup; //自定义的PopWindow
	/**
	 * While true, showErrorDialog does nothing, so an error cannot cover the open server chooser;
	 * it is cleared when a server is picked or a new connection starts.
	 */
	private boolean serverDialogShowing;
	private QlMobileApp mobileApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and screen capture of this window when the config asks
		// for it.
		if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	protected void initLayout() {
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// With SmsSwitch set to 1 and no stored phone, the phone is verified first (request code
		// 1); cancelling there closes this screen through onActivityResult.
		if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
			if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
				Intent intent = new Intent(this, AuthCodeActivity.class);
				intent.putExtra("from_which_page", 10);
				this.startActivityForResult(intent, 1);
			}
		}
		// The layout is set here, so the findViewById calls in initView only work after initData
		// has run.
		setContentView(R.layout.ql_activity_login_gp);
		mobileApp = QlMobileApp.getInstance();
	}

	@Override
	protected void initView() {
		fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
		goSy = getIntent().getStringExtra("go_sy");
		//是否需要图形验证码0表示不需要 1表示需要
		authCodeSwitch = iniConfig.getInt("LoginAuthCode", "authcode", 0);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvBack = (TextView) findViewById(R.id.tv_back);
		tvBroker = (TextView) findViewById(R.id.tv_qs);
		ivBroker = (ImageView) findViewById(R.id.iv_qsicon);
		etUser = (EditText) findViewById(R.id.et_user);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		tvAccountType = (TextView) findViewById(R.id.tv_type);
		btnLogin = (Button) findViewById(R.id.btn_login_trade);
		layoutLoginGp = (LinearLayout) findViewById(R.id.layout_logingp_on);
		tvMinute = (TextView) findViewById(R.id.tv_logingp_minute);

		spinnerYyb = (Spinner) findViewById(R.id.spinner_yyb);
		tvYyb = (TextView) findViewById(R.id.tv_yyb);
		rlYybCode = (RelativeLayout) findViewById(R.id.rl_yyb_code);
		ivYyb = (ImageView) findViewById(R.id.iv_yyb2);

		ivUser = (ImageView) findViewById(R.id.iv_user);
		etAuthCode = (EditText) findViewById(R.id.et_authCode);
		ivAuthCode = (ImageView) findViewById(R.id.iv_authCode);
		rlAuthCode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
		tvClear = (TextView) findViewById(R.id.tv_clear);

		// COUNTGP is the highest saved-account slot number; saveAccountInfo raises it and
		// saveAccountToStore writes it back under the same key.
		storage = SpUtils.getInstance(this);
		app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
		btCheck = (Button) findViewById(R.id.bt_check);

		// The watcher shows the clear button only while the account field has text.
		etUser.addTextChangedListener(textWatcher);
	}

	@Override
	protected void initListeners() {
		tvBack.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		layoutLoginGp.setOnClickListener(this);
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
		// initBrokerInfo can call showBroker, which resets the trade config and runs
		// loadTradeConfig itself; running loadTradeConfig again here also covers the case where no
		// broker is restored.
		initBrokerInfo();
		loadTradeConfig();

		tvTitle.setText(R.string.ql_gp_trade_login);
		// Account prefill order: the intent extra first, then the last logged-in account, except
		// that page code 3 leaves the field empty.
		String accountGp = getIntent().getStringExtra("account_gp_zjzh");
		if (TextUtils.isEmpty(accountGp)) {
			if (fromWhichPage != 3) {
				accountGp = app.spUtils.getString("account_gp");
			} else {
				accountGp = "";
			}
		}
		etUser.setText(accountGp);
		// Puts the cursor at the end of the trimmed text, e.g. after " 123" the cursor sits at
		// offset 3.
		etUser.setSelection(etUser.getText().toString().trim().length());

		///是否需要图形验证码0表示不需要 1表示需要
		if (authCodeSwitch == 1) {
			// The picture captcha row is shown and a fresh code drawn only when the LoginAuthCode
			// switch is 1.
			rlAuthCode.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			rlAuthCode.setVisibility(View.GONE);
		}
		// The session length saved from the popup wins; otherwise app.ProgressTimeGP keeps its
		// current value and is only displayed.
		String ProgressTimeGP = app.spUtils.getString("ProgressTimeGP_progress");

		if (!TextUtils.isEmpty(ProgressTimeGP)) {
			tvMinute.setText(ProgressTimeGP + "分钟");
			app.ProgressTimeGP = ProgressTimeGP;
		} else {
			tvMinute.setText(app.ProgressTimeGP + "分钟");

		}

		// Starts from the saved address list, narrowed to the one line containing the address
		// selected earlier, if there is one.
		addressList = filterAddresses(app.spUtils.getList("addr_trade_gp"),
				app.spUtils.getString("select_addr_trade_gp"));
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		int i = view.getId();
		if (i == R.id.btn_login_trade) {
			account = etUser.getText().toString().trim();
			password = etPwd.getText().toString().trim();
			if (TextUtils.isEmpty(account)) {
				Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Checks the captcha before any permission prompt or network work, so a wrong code
			// never starts a connection.
			if (!checkAuthCode()) return;
			// When the permission is missing the connection is deferred to
			// onRequestPermissionsResult (request code 122), which connects whether it is granted
			// or not.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission Denied");
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
			} else {
				Logger.debug(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
				app.IMEI = DeviceUtils.getImei(activity);
				app.IMSI = DeviceUtils.getImsi(activity);
				connectTradeServer(addressList);
			}
		} else if (i == R.id.layout_logingp_on) {
			// Session-length popup; its confirm callback shows, persists and publishes the chosen
			// minutes.
			timePopup = new LoginSeekBarPopup(this, 1); //自定义的PopWindow
			timePopup.setAnimationStyle(R.style.PopupAnimation);
			if (timePopup.isShowing()) {
				timePopup.dismiss();
			} else {
				timePopup.showAtLocation(layoutLoginGp, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
				if (timePopup.isShowing()) {
				}
				timePopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
					@Override
					public void onLoginConfirmed(String time) {
						tvMinute.setText(time + "分钟");
						app.spUtils.putString("ProgressTimeGP_progress", time);
						app.ProgressTimeGP = time;
					}
				});
			}
		} else if (i == R.id.tv_back) {
			// Sends RESULT_CANCELED for page code 2 before closing, so that caller can tell the
			// login was abandoned.
			cancelResult();
			finish();
		} else if (i == R.id.iv_yyb2) {
			spinnerYyb.performClick();
		} else if (i == R.id.iv_user) {
			intent = new Intent(this, AccountManageActivity.class);
			intent.putExtra("from_which_page_account", 14);
			startActivityForResult(intent, 2);
		} else if (i == R.id.iv_authCode) {
			refreshAuthCode();
		} else if (i == R.id.iv_accType) {
			// With one option or none there is nothing to choose, so the tap is ignored.
			if (accountOptions.size() <= 1) return;
			showAccountTypeDialog(accountOptions);
		} else if (i == R.id.bt_check) {
			if (authOptions.size() <= 1) return;
			showAuthTypeDialog(authOptions);
		} else if (i == R.id.tv_clear) {
			etUser.setText("");
		}
	}

	/**
	 * Builds the labels in key order and preselects the option whose typeCode equals accountType
	 * (the last match, or 0 when none matches). For example, with options of types 0 and 7 and
	 * accountType 7, entry 1 is preselected. The choice is persisted and the label text updated.
	 */
	private void showAccountTypeDialog(final SparseArray<AccountOption> options) {
		String[] items = new String[options.size()];
		int selectedIdx = 0;
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).typeCode == accountType) {
				selectedIdx = i;
			}
			items[i] = options.get(i).label;
		}

		MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
		multiChoiceDialog.setItems(items, selectedIdx, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String item, int choice) {
				app.spUtils.putInt("account_type_gp", options.get(choice).typeCode);
				accountType = options.get(choice).typeCode;
				if (options.get(choice).typeCode == 7) {
					tvAccountType.setText("账户类型(客户号)");
				} else {
					tvAccountType.setText("账户类型(资金账号)");
				}
			}
		});
		multiChoiceDialog.show();
	}

	/**
	 * Same pattern as the account dialog for the security mode. Picking type 0 switches to a plain
	 * numeric captcha field and draws a new code; any other type hides the image, masks the
	 * numeric input and clears it. The button then shows the chosen label.
	 */
	private void showAuthTypeDialog(final SparseArray<AccountOption> options) {
		String[] items = new String[options.size()];
		int selectedIdx = 0;
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).typeCode == authType) {
				selectedIdx = i;
			}
			items[i] = options.get(i).label;
		}
		MultiChoiceDialog multiChoiceDialog = new MultiChoiceDialog(this);
		multiChoiceDialog.setItems(items, selectedIdx, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String item, int choice) {
				app.spUtils.putInt("auth_code_gp", options.get(choice).typeCode);
				authType = options.get(choice).typeCode;
				if (options.get(choice).typeCode == 0) {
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
				btCheck.setText(item);
			}
		});
		multiChoiceDialog.show();
	}

	/**
	 * Addresses used by the login button; built in initLogic and showBroker and replaced by the
	 * list from filterAddresses.
	 */
	private List<String> addressList;

	/**
	 * Only opens or reuses the connection; the login itself is sent after the server reports
	 * readiness as message 100/arg1 0. If the app cannot build a trade connection from the list,
	 * the user is told no address exists and loading stops.
	 */
	private void connectTradeServer(List<String> addressList) {
		serverDialogShowing = false;
		showLoading("登录中，请稍侯...");
		app.initGpTradeNet(addressList);
		if (app.mTradegpNet == null) {
			Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
			dismissLoading();
			return;
		}
		app.mTradegpNet.setHandler(handler);
		Logger.debug(LOG_TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
		// A fresh connection uses connectDefault; an existing one is reused through connectTrade
		// with the fixed argument.
		if (!app.mTradegpNet.isNetConnected()) {
			app.mTradegpNet.connectDefault();
		} else {
			app.mTradegpNet.connectTrade("20090514.01");
		}
	}

	/**
	 * Resolves a device id asynchronously; when that fails the local DeviceUtils id is used
	 * instead, so sendLoginInfo runs on either path.
	 */
	public void requestLogin(String account, String pwd, int clientType) {
		AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {

			@Override
			public void onSuccess(String s) {
				sendLoginInfo(account, pwd, clientType, s);
			}

			@Override
			public void onFailure() {
				sendLoginInfo(account, pwd, clientType, DeviceUtils.getDeviceId());
			}
		});
	}

	/**
	 * Fills the LoginRequest from the arguments, the stored phone, the device identifiers gathered
	 * after the permission check, and the branch code picked in the spinner. The request is sent
	 * and a JSON copy is kept in app.gpLoginInfo.
	 */
	private void sendLoginInfo(String account, String pwd, int clientType, String s) {
		app.mTradegpNet.setHandler(handler);
		LoginRequest data = new LoginRequest();
		data.accountType = clientType;
		data.clientType = 0;
		data.flag = 0;
		data.account = account;
		data.password = pwd;
		data.phone = app.spUtils.getString("phone");
		data.deviceId = s;
		data.macAddress = DeviceUtils.getDeviceInfo(this);
		data.imei = app.IMEI;
		data.imsi = app.IMSI;
		data.version = "V5.2.0.217(20191223-1)";
		// app.yybCode is set by the branch spinner's selection listener; without branch selection
		// it keeps whatever value the app already holds.
		data.fundAccount = app.yybCode;          //营业部编号

		// Model and OS release joined by a comma, e.g. model "X1" on release "10" gives "X1,10".
		data.deviceModel = Build.MODEL + "," + Build.VERSION.RELEASE;

		// The typed code goes to the server only for mode 4; for mode 0 the captcha was checked on
		// the device, so an empty code is sent.
		if (authType == 4) {
			data.authType = authType;
			data.authCode = etAuthCode.getText().toString().trim();
		} else {
			data.authType = authType;
			data.authCode = "";
		}
		data.fileVersion = app.fileVersion;

		app.mTradegpNet.sendLoginRequest(data);

		String loginInfo = new Gson().toJson(data);
		app.gpLoginInfo = loginInfo;
	}

	@Override
	public void processMessage(Message msg) {
		switch (msg.what) {
			case 100:
				// The fields are read again because the user may have edited them while
				// connecting; the auth code input is stored so it can be recorded on success.
				if (msg.arg1 == 0) {//做登录请求
					account = etUser.getText().toString().trim();
					password = etPwd.getText().toString().trim();
					newPassword = etAuthCode.getText().toString().trim();
					requestLogin(account, password, accountType);
				} else if (msg.arg1 == 1) {//登录成功
					// The app-wide account info keeps the credentials and modes used, so later
					// screens can reuse them; the "ACCOUNT"+account key is blanked.
					dismissLoading();
					app.gpAccountInfo.basicInfo.authType = authType;
					app.gpAccountInfo.basicInfo.accountType = accountType;
					app.gpAccountInfo.basicInfo.tradePassword = password;
					app.gpAccountInfo.basicInfo.authCode = newPassword;
					app.spUtils.putString("ACCOUNT" + account, "");
					// When gpSdxEnable is on, the account hint (if any) must be acknowledged
					// before showRiskInfo; otherwise the flow goes straight to the password check.
					if (mobileApp.gpSdxEnable) {
						String accountHint = mobileApp.gpAccountInfo.basicInfo.accountHint;
						if (!TextUtils.isEmpty(accountHint)) {
							//告知用户相关事项,用户点击确认后,再进行下一弹窗提示
							Bundle bundle = new Bundle();
							bundle.putString("dialog_content", accountHint);
							bundle.putString("dialog_button", getString(R.string.ql_ok));
							final SDXFragmentDialog accountHintDialog = SDXFragmentDialog.newInstance(bundle);
							accountHintDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
								@Override
								public void onItemClick(SDXFragmentDialog.ButtonItem vo) {
									accountHintDialog.dismiss();
									showRiskInfo();
								}
							});
							accountHintDialog.show(getSupportFragmentManager(), "accounthint");
						} else {
							showRiskInfo();
						}
					} else {
						checkPwdThenLogin();
					}
				} else if (msg.arg1 == 25) {//认证口令修改成功
					showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					app.gpAccountInfo.basicInfo.authCode = newPassword;
					app.isGpLogin = true;
					doLogin();
					saveLoginTime();
					saveBusinessCode();
					finish();
				}
				break;
			// Shows the error dialog with its server chooser only when the device has a network;
			// without a network a toast is enough.
			case 205://网络错误提示
				dismissLoading();
				if (DeviceUtils.isNetworkAvailable(activity)) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(GuangZhouLoginForGPActivity.this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshAuthCode();
				break;
			case 107:
				dismissLoading();
				// arg1 1 is treated as a connection failure; any other arg1 shows the server's
				// text when msg.obj is a String.
				if (msg.arg1 != 1) {
					if (msg.obj instanceof String) {
						showToast((String) msg.obj);
					}
				} else {
					showErrorDialog("连接交易服务器失败!");
				}
				refreshAuthCode();
				break;
			case 102:
				if (msg.obj instanceof String) {
					// Nothing is shown while isSubHandError is set, but the captcha is still
					// refreshed.
					if (!isSubHandError) {
						String errorMsg = (String) msg.obj;
						int qsdm = iniConfig.getInt("login", "qsdm", 0);
						// For qsdm 34 a machine-binding error triggers one automatic retry with
						// authType forced to 1. Loading stays on and the early return skips the
						// captcha refresh.
						if (qsdm == 34 && errorMsg.contains("您的账户已做过机器绑定"))//登陆报错是否是机器绑定
						{
							Logger.info("您的账户已做过机器绑定");
							authType = 1;
							requestLogin(account, password, accountType);
							return;
						}
						dismissLoading();
						if (errorMsg.contains("连接交易服务器失败")) {
							showErrorDialog("连接交易服务器失败!");
							return;
						}
						// Errors with arg1 4 are swallowed after loading stops; like the other
						// early returns they skip refreshAuthCode.
						if (msg.arg1 == 4) {
							return;
						}
						// Avoids stacking a message on top of a visible connection error dialog.
						if ((errorDialog == null) || (!errorDialog.isShowing())) {
							showMessage((String) msg.obj);
						}
					}
				}
				refreshAuthCode();
				break;
		}
	}

	/**
	 * Shows the server's risk text with its button list when present, otherwise continues straight
	 * to the password check. Buttons "1" and "2" continue the login; "3" and "4" open riskUrl; any
	 * other value only closes the dialog. An http URL opens the browser. Any other value is split
	 * on commas, and the first character of its second field is passed to RiskCheckActivity
	 * (request 101), e.g. "x,2ab" gives "2". RESULT_OK for 101 resumes through onActivityResult.
	 */
	private void showRiskInfo() {
		String riskInfo = mobileApp.gpAccountInfo.basicInfo.riskInfo;

		if (!TextUtils.isEmpty(riskInfo)) {
			Bundle bundle = new Bundle();
			bundle.putString("dialog_content", riskInfo);
			bundle.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
			final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(bundle);
			dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
				@Override
				public void onItemClick(SDXFragmentDialog.ButtonItem vo) {
					dialog.dismiss();
					if ("1".equals(vo.value) || "2".equals(vo.value)) {
						checkPwdThenLogin();
					} else if ("3".equals(vo.value) || "4".equals(vo.value)) {
						String strUrl = mobileApp.gpAccountInfo.basicInfo.riskUrl;
						if (!TextUtils.isEmpty(strUrl)) {
							if (strUrl.toLowerCase().startsWith("http") || strUrl.toLowerCase().startsWith("https")) {
								//链接，启用浏览器
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(strUrl);
								intent.setData(content_url);
								startActivity(intent);
							} else {
								//弹出框
								String protocolIndex = strUrl.split(",")[1].substring(0, 1);
								Log.d(LOG_TAG, "mutualInfoClick: " + protocolIndex);
								try {
									Intent intent = new Intent(GuangZhouLoginForGPActivity.this, RiskCheckActivity.class);
									Bundle args = new Bundle();
									args.putString("protical_index", protocolIndex);
									args.putInt("from_where", 2);
									intent.putExtras(args);
									startActivityForResult(intent, 101);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
			dialog.show(getSupportFragmentManager(), "riskInfo");
		} else {
			checkPwdThenLogin();
		}
	}

	/**
	 * When the server flags needModifyPwd as "1" the login is not completed here; it finishes only
	 * when the change succeeds (message 100/arg1 25).
	 */
	private void checkPwdThenLogin() {
		if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
			showModifyPwdDialog();
		} else {
			app.isGpLogin = true;
			doLogin();
		}
	}

	/**
	 * 修改口令对话框
	 */
	private void showModifyPwdDialog() {
		// The dialog's confirm callback passes the inflated view so modfiyPwd can read its three
		// fields.
		View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
		MultiChoiceDialog dialog = new MultiChoiceDialog(this);
		dialog.setTitle("修改口令");
		dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String item, int choice) {
				modfiyPwd(view);
			}
		});
		dialog.show();
	}

	/**
	 * Each trimmed field must be non-empty, and the new and confirm values must match, before
	 * anything is sent. The new value is stored in newPassword first so the success reply (25) can
	 * copy it into basicInfo.authCode. The request uses kind 4.
	 */
	public void modfiyPwd(View v) {
		EditText etPwd = (EditText) v.findViewById(R.id.et_pwd);
		EditText etNewPwd = (EditText) v.findViewById(R.id.et_newPwd);
		EditText etConfirmPwd = (EditText) v.findViewById(R.id.et_confirmPwd);

		String pwd = etPwd.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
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
			return;
		}
		if (!TextUtils.equals(newPwd, confirmPwd)) {
			showToast("新密码与确认密码不一致,请重新输入");
			return;
		}
		newPassword = newPwd;
		sendGpPwdRequest(pwd, newPwd, 4);
	}

	/**
	 * 股票账户修改密码请求
	 */
	private void sendGpPwdRequest(String pwd, String newPwd, int type) {
		app.mTradegpNet.setHandler(handler);
		// ParamItem fields are reused: fundAccount carries the account id, password the trade
		// password from login, name the old value and value the new one.
		ParamItem pwdParams = new ParamItem();
		pwdParams.fundAccount = app.gpAccountInfo.basicInfo.accountId;
		pwdParams.password = app.gpAccountInfo.basicInfo.tradePassword;
		pwdParams.name = pwd;//原密码
		pwdParams.value = newPwd;//新密码
		pwdParams.kind = type;
		app.mTradegpNet.changePassword(pwdParams);
	}

	/**
	 * From page 18 the option and stock accounts must have the same ownerId; otherwise the session
	 * is closed and nothing is saved. After that the account is saved, the heartbeat starts, the
	 * screen routes by page code, time and branch are saved and the screen closes. For example, 14
	 * opens TradeActivity on tab 1, 10 returns result code 988 and 2 or 9 return RESULT_OK;
	 * unknown codes just close.
	 */
	private void doLogin() {
		if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.ownerId, app.gpAccountInfo.basicInfo.ownerId)) {
			showToast("期权与股票账户不一致");
			app.isGpLogin = false;
			app.mTradegpNet.closeSession();
			return;
		}
		Logger.debug(LOG_TAG, "fromWhere:" + fromWhichPage);
		app.spUtils.putString("account_gp", account);
		app.isGpLogin = true;
		saveAccountToStore();

		// The heartbeat is started off the main thread, and mobileApp.mTradegpNet is the same
		// connection object used above.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mobileApp.mTradegpNet.startHeartbeat();
				Log.d(LOG_TAG, "run: 开始发送心跳");
			}
		}).start();

		if (fromWhichPage == 2) {
			setResult(RESULT_OK);
		} else if (fromWhichPage == 3) {
			finish();
		} else if (fromWhichPage == 5) {
			Intent intent = new Intent(this, LockUnlockActivity.class);
			startActivity(intent);
		} else if (fromWhichPage == 10) {
			setResult(988);
		} else if (fromWhichPage == 9) {
			setResult(RESULT_OK);
		} else if (fromWhichPage == 14) {
			Intent intent = new Intent(this, TradeActivity.class);
			intent.putExtra("trade_index", 1);
			startActivity(intent);
		} else if (fromWhichPage == 18) {
			// The incoming intent is reused so its extras reach QLPolicyTradeActivity unchanged.
			Intent intent = getIntent();
			intent.setClass(this, QLPolicyTradeActivity.class);
			startActivity(intent);
		}
		saveLoginTime();
		saveBusinessCode();
		finish();
	}

	/**
	 * Only page code 2 expects an explicit cancel result; other callers just see the screen close.
	 */
	private void cancelResult() {
		if (fromWhichPage == 2) {
			setResult(RESULT_CANCELED);
		}
	}

	/**
	 * Scans slots 0 to COUNTGP, removes the first slot holding the same account name, then appends
	 * a new slot and persists the counter. Example: COUNTGP 2 with the account in slot 1 means
	 * slot 1 is removed, slot 3 is written and the stored counter becomes 3. Slot numbers only
	 * grow, and removed slots leave gaps, which is why each load is null-checked.
	 */
	private void saveAccountToStore() {
		// 已保存过同一账号时先删除旧记录
		for (int i = 0; i < app.COUNTGP + 1; i++) {
			if (AccountStore.load(gson, storage, "GP_Account" + i) != null) {
				String accountName = AccountStore.load(gson, storage, "GP_Account" + i).name;
				if (TextUtils.equals(accountName, account)) {
					AccountStore.remove(storage, "GP_Account" + i);
					break;
				}
			}
		}
		saveAccountInfo();
		app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
	}

	/**
	 * The counter is raised before saving, so the new record always takes the next unused number.
	 * The group holds the account name, and one item per shareholder name from the login reply.
	 */
	private void saveAccountInfo() {
		app.COUNTGP++;
		GroupInfo groupInfo = new GroupInfo();
		groupInfo.name = account;
		groupInfo.code = "";
		for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
			String gddm = shareholder.name;
			GroupItem groupItem = new GroupItem();
			groupItem.name = gddm;
			groupInfo.items.add(groupItem);
		}
		AccountStore.save(groupInfo, gson, storage, "GP_Account" + app.COUNTGP);
	}

	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String jiaoyitime =sDateFormat.format(new Date());
		Logger.info("当前时间：" + jiaoyitime);
		app.spUtils.putString("login_time_gp", jiaoyitime + "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED && requestCode != 2) {
			finish();
		} else if (resultCode == 577) {
			etUser.setText(data.getStringExtra("account_gp_zjzh"));
		} else if (requestCode == 101 && resultCode == RESULT_OK) {
			checkPwdThenLogin();
		}
	}

	/**
	 * Saves the spinner position only when branch selection is enabled, so getSavedYybIndex can
	 * restore it next time.
	 */
	private void saveBusinessCode() {
		if (needSetYyb == 1) {
			app.spUtils.putInt("Busines_Code", selectedYybIndex);
		}
	}

	/**
	 * Returns the stored "Busines_Code" position, used as the spinner's first selection.
	 */
	private int getSavedYybIndex() {
		int index;
		if (!TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code"))) {
			index = app.spUtils.getInt("Busines_Code");
		} else {
			index = 0;
		}
		return index;
	}

	//营业部选择 ============== start =================
	private static String[] depAccounts;
	private YybAdapter yybAdapter = null;
	/**
	 * 1 when the trade config has branch selection set to "yes", otherwise -1.
	 */
	private int needSetYyb = -1;
	private String selectedYyb = "";
	private int selectedYybIndex = -1;
	/**
	 * Digits of the captcha currently drawn; checkAuthCode compares the input with them.
	 */
	private String authCodeText;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 122:// READ_PHONE_STATE Permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission Granted
					app.IMEI = DeviceUtils.getImei(activity);                //获取手机设备号
					app.IMSI = DeviceUtils.getImsi(activity);                //获取手机的IMSI
					connectTradeServer(addressList);
				} else {
					// Permission Denied
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					connectTradeServer(addressList);
				}
				break;
		}
	}

	/**
	 * Lists depAccounts entries of the form "name,code" and shows only the name part. Row views
	 * are recycled through a ViewHolder kept in the view tag.
	 */
	private class YybAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return depAccounts == null ? 0 : depAccounts.length;
		}

		/** 将结果封装到ViewHolder中 */
		public final class ViewHolder {
			public TextView textView;
		}

		@Override
		public Object getItem(int i) {
			// Returns the position itself; the selection listener reads depAccounts directly
			// rather than using this value.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder viewHolder;
			if (view == null) {
				LayoutInflater li = LayoutInflater.from(context);
				view = li.inflate(R.layout.ql_spinner_yyb_item, viewgroup, false);// 绑定布局
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) view.findViewById(R.id.tv_text);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// 将数据设置到到相应组件上
			String[] yybNameCode = depAccounts[i].split(",");
			viewHolder.textView.setText("" + yybNameCode[0]);
			return view;
		}
	}

	protected IniFile zhongtaiIni;

	/**
	 * Branch selection is on only when the trade config value is exactly "yes". The list is built
	 * from DepAccount keys dep1 to depN in section trade_zhongtai. Empty values are skipped, and
	 * each other value gives its name field and integer code field joined by a comma. The saved
	 * position is then selected.
	 */
	private void initYybSpinner() {
		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}
		String needSet = tradeCfg.getString("login", "是否需要设置营业部", "no");
		if (TextUtils.equals(needSet, "yes")) {
			needSetYyb = 1;
		} else {
			needSetYyb = -1;
		}

		if (needSetYyb == 1) {
			rlYybCode.setVisibility(View.VISIBLE);
		} else {
			rlYybCode.setVisibility(View.GONE);
		}
		if (needSetYyb == 1) {
			zhongtaiIni = app.getTradZtMIniFile();
			int accNum = 0;
			accNum = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
			List<String> depList = new ArrayList<>();
			for (int i = 0; i < accNum; ++i) {
				String key = "dep" + (i + 1);
				String value = zhongtaiIni.getString("trade_zhongtai", key, "");
				if (value.length() > 0) {
					String account = QuoteUtils.getField(value, 1, ',');
					int yybCode = QuoteUtils.getIntField(value, 3, ',');
					depList.add(account + "," + yybCode);
				}
			}
			// depAccounts is static, so the newest list replaces any earlier one for every
			// instance of this screen.
			depAccounts = depList.toArray(new String[0]);
			yybAdapter = new GuangZhouLoginForGPActivity.YybAdapter();
			spinnerYyb.setAdapter(yybAdapter);
			spinnerYyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The code after the comma becomes app.yybCode, which sendLoginInfo sends as
					// fundAccount.
					selectedYyb = depAccounts[position];
					selectedYybIndex = position;
					app.yybCode = selectedYyb.split(",")[1];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spinnerYyb.setSelection(getSavedYybIndex());
		} else {
			rlYybCode.setVisibility(View.GONE);
		}
	}
	//营业部选择 ============== end =================

	private int authCodeSwitch = -1;
	/**
	 * Produces the random digits and the drawn captcha image used by refreshAuthCode.
	 */
	private CaptchaGenerator connectState = new CaptchaGenerator();

	/**
	 * Draws a new 4-digit code each time. Debug builds in mode 0 prefill the input with it; other
	 * builds clear the input.
	 */
	private void refreshAuthCode() {
		authCodeText = connectState.randomDigits(4);
		ivAuthCode.setBackgroundDrawable(connectState.createCaptcha(authCodeText));
		connectState.createCaptcha(authCodeText).getBitmap().recycle();
		if (QlMobileApp.getInstance().getIsDebug()) {
			if (authType == 0) {
				etAuthCode.setText(authCodeText);
			}
		} else {
			etAuthCode.setText("");
		}
	}

	private IniFile tradeCfg = null;

	/**
	 * Only mode 0 is checked locally, and only when the captcha switch is 1: the input must be
	 * non-empty and equal authCodeText. A mismatch also draws a new code. Every other mode passes
	 * here and is checked by the server.
	 */
	private boolean checkAuthCode() {
		if (authType != 0) {
			return true;
		}
		String inputTxt = etAuthCode.getText().toString().trim();
		if (authCodeSwitch == 1) {
			if (inputTxt.length() < 1) {
				showMessage("请输入验证码!");
				return false;
			}
			if (!authCodeText.equals(inputTxt)) {
				showMessage("验证码不正确!");
				refreshAuthCode();
				return false;
			}
			return true;
		} else {
			return true;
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
			if (s.length() > 0) {
				tvClear.setVisibility(View.VISIBLE);
			} else {
				tvClear.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Reads the "账号类型" and "安全方式" strings from the trade config and splits them on '|', one option
	 * per item keyed 0, 1, ... For example "A|B" gives keys 0 and 1. Even an empty string splits
	 * into one empty item, so get(0) below always finds an option. Account items take type and
	 * subtype from the second and third comma fields, while auth items read them in the opposite
	 * order. The ver value is stored as app.fileVersion for the login request.
	 */
	private void loadTradeConfig() {
		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}
		String accountTypes = tradeCfg.getString("login", "账号类型", "");
		String authTypes = tradeCfg.getString("login", "安全方式", "");
		app.fileVersion = tradeCfg.getString("base", "ver", "");

		String[] accountItems = accountTypes.split("\\|");
		accountOptions.clear();
		if (accountItems.length > 0) {
			for (int i = 0; i < accountItems.length; i++) {
				AccountOption opt = new AccountOption();
				opt.label = QuoteUtils.getField(accountItems[i], 1, ',');
				opt.typeCode = QuoteUtils.getIntField(accountItems[i], 2, ',');
				opt.subType = QuoteUtils.getIntField(accountItems[i], 3, ',');
				accountOptions.put(i, opt);
			}
		}
		// A saved account type wins; -1 means nothing was saved, and the first configured type is
		// used.
		accountType = app.spUtils.getInt("account_type_gp", -1);
		if (accountType == -1) {//获取不到默认加载第几个
			accountType = accountOptions.get(0).typeCode;
		}
		if (accountType == 7) {
			tvAccountType.setText("账户类型(客户号)");
		} else {
			tvAccountType.setText("账户类型(资金账号)");
		}

		String[] authItems = authTypes.split("\\|");
		authOptions.clear();
		if (accountItems.length > 0) {
			for (int i = 0; i < authItems.length; i++) {
				AccountOption opt = new AccountOption();
				opt.label = QuoteUtils.getField(authItems[i], 1, ',');
				opt.typeCode = QuoteUtils.getIntField(authItems[i], 3, ',');
				opt.subType = QuoteUtils.getIntField(authItems[i], 2, ',');
				authOptions.put(i, opt);
			}
		}
		updateAuthCodeView();
		initYybSpinner();
	}

	/**
	 * Picks the saved security mode, or the first configured one, and sets up the input. With one
	 * mode the chooser button is hidden for the captcha mode and shows the mode's label otherwise.
	 * With several modes the button shows the label matching authType and keeps its old text if
	 * none matches.
	 */
	private void updateAuthCodeView() {
		if (authOptions.size() > 0) {
			authType = app.spUtils.getInt("auth_code_gp", -1);
			if (authType == -1) {
				authType = authOptions.get(0).typeCode;
			}
			if (authOptions.size() == 1) {
				if (authOptions.get(0).typeCode == 0) {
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
					btCheck.setText(authOptions.get(0).label);
				}
			} else {
				for (int i = 0; i < authOptions.size(); i++) {
					if (authOptions.get(i).typeCode == authType) {
						btCheck.setText(authOptions.get(i).label);
						break;
					}
				}
				if (authType == 0) {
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
		}
	}

	private DialogUtils errorDialog;
	/**
	 * Runs only when the app is built with qsdm 0, where the user picks the broker. A saved broker
	 * is restored through showBroker; otherwise a prompt is shown. The broker row opens the picker
	 * when no broker is known or trading is not logged in, and the pick comes back through
	 * onEvent.
	 */
	public void initBrokerInfo() {
		if (iniConfig.getInt("login", "qsdm", -1) == 0) {
			if (app.spUtils.getInt("brokers_code") != 0) {
				app.mBrokersInfo = new PairBean();
				app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
				app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
				showBroker(app.mBrokersInfo);
			} else {
				tvBroker.setText("请选择券商");
			}
			findViewById(R.id.iv_accType).setOnClickListener(this);
			if (app.mBrokersInfo == null || !app.isTradeLogin) {
				findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
			}
		}
	}

	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.rl_account) {
				startActivity(new Intent(context, QLSelectBrokersActivity.class));
			}
		}
	};

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WrapperBean msg) {
		PairBean vo = msg.getInfo();
		if (vo == null) return;
		showBroker(vo);

		app.spUtils.putInt("brokers_code", vo.code);
		app.spUtils.putString("brokers_name", vo.name);
	}

	/**
	 * Collects trade addresses for the chosen broker from the server-sent list and from the
	 * bundled brokers.cfg. It keeps lines containing the broker name but not "期权", and only the
	 * part before the first '|'. The HashSet drops duplicates and does not keep order. The list is
	 * then saved and filtered, and the trade config reloaded for this broker.
	 */
	private void showBroker(PairBean vo) {
		tvBroker.setText(vo.name);
		app.mBrokersInfo = vo;
		String name = "appicon_" + vo.code;
		int imgId = getResources().getIdentifier(name, "mipmap", context.getPackageName());
		Logger.debug(LOG_TAG, "imgId:" + imgId);

		ivBroker.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

		Set<String> addrSet = new HashSet<>();
		// 从服务器下发的地址列表获取
		String serverAddrList = app.spUtils.getString("addr_list");
		if (!TextUtils.isEmpty(serverAddrList)) {
			Logger.debug(LOG_TAG, "serverAddrList=" + serverAddrList);
			// The '|' count sets the upper bound for keys addr1..addrN; the loop stops at the
			// first missing key.
			int c = countOccurrences(serverAddrList, "|");
			for (int i = 1; i <= c; i++) {
				String line = QuoteUtils.getKeyValue(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(line)) break;
				if (line.contains(vo.name) && !line.contains("期权")) {
					Logger.debug(LOG_TAG, "serveraddr:" + line);
					addrSet.add(line.split("\\|")[0]);
				}
			}
		}

		// 从本地文件获取
		IniFile iniFile = new IniFile();
		iniFile.parse(iniFile.readText(context, "brokers.cfg"));
		String addrList = iniFile.getString("addr_list", "add", "");
		Logger.debug(LOG_TAG, "addrList=" + addrList);

		int c = countOccurrences(addrList, "|");
		for (int i = 1; i <= c; i++) {
			String line = QuoteUtils.getKeyValue(addrList, "addr" + i, '=', ',');
			if (TextUtils.isEmpty(line)) break;
			if (line.contains(vo.name) && !line.contains("期权")) {
				Logger.debug(LOG_TAG, "localaddr:" + line);
				addrSet.add(line.split("\\|")[0]);
			}
		}

		List<String> addressList = new ArrayList<>();
		addressList.addAll(addrSet);
		for (String address : addressList) {
			Logger.debug(LOG_TAG, "Final addr--->" + address);
		}
		app.spUtils.putList(addressList, "addr_trade_gp");
		this.addressList = filterAddresses(addressList, app.spUtils.getString("select_addr_trade_gp"));

		Logger.debug(LOG_TAG, "读取配置文件:" + "trade_server" + vo.code + ".ini");

		app.resetConfigurationFile();//恢复原来默认处理
		tradeCfg = app.getTradeCfg();

		// 根据选择的券商去刷新界面元素
		loadTradeConfig();
	}


	/**
	 * Counts matches of key by searching again one past each hit. For "a|b|c" the search finds '|'
	 * at 1, then at 3, then nothing from 4, so the result is 2.
	 */
	private int countOccurrences(String s, String key) {
		int position = -2, count = 0;
		while (position != -1) {
			if (position == -2) {
				position = -1;
			}
			position++;
			position = s.indexOf(key, position);
			if (position != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The dialog is not shown while the server chooser is open; a visible one is replaced. OK
	 * opens the server chooser, and show errors are only logged.
	 */
	private void showErrorDialog(final String message) {
		if (serverDialogShowing) return;
		try {
			if (errorDialog != null && errorDialog.isShowing()) {
				errorDialog.cancel();
				errorDialog.dismiss();
				errorDialog = null;
			}
			errorDialog = new DialogUtils(GuangZhouLoginForGPActivity.this, "提示", message, null, true);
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
		} catch (Exception e) {
			Logger.info(LOG_TAG + "--->DialogShow:" + e.toString());
		}
	}

	/**
	 * Lists the saved addresses and marks and preselects the one equal to the current gpAddress.
	 * Confirming connects with a one-item list, so only that server is tried.
	 */
	private void showServerChooser() {
		final List<String> list = app.spUtils.getList("addr_trade_gp");
		String currentAddress = app.mConnectAddress.gpAddress;
		if (list == null || list.size() < 1) {
			return;
		}
		final List<String> items = new ArrayList<>();
		int selectItem = 0;
		for (int i = 0; i < list.size(); i++) {
			String line = list.get(i);
			String item = QuoteUtils.getField(line, 2, '|');
			if (TextUtils.equals(line, currentAddress)) {
				item += " (当前连接服务器)";
				selectItem = i;
			}
			items.add(item);
		}
		serverDialogShowing = true;
		SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
		choiceDialog.setTitle("选择交易服务器");
		choiceDialog.setItems(items, selectItem, new SingleChoiceDialog.OnConfirmListener() {
			@Override
			public void onItemConfirmed(String item, int idx) {
				List<String> selectedList = new ArrayList<String>();
				selectedList.add(list.get(idx));
				Logger.debug("address==选择==>" + selectedList.get(0));
				connectTradeServer(selectedList);
				serverDialogShowing = false;
			}
		});
		choiceDialog.show();
	}

	private class AccountOption {
		public String label = "";
		public int typeCode;
		public int subType;
	}

	/**
	 * Keys run 0 to n-1, so get(i) is also a lookup by position in the dialogs.
	 */
	private SparseArray<AccountOption> accountOptions = new SparseArray<>();
	private SparseArray<AccountOption> authOptions = new SparseArray<>();

	/**
	 * 过滤服务器地址
	 *
	 * @param addressList 服务器地址列表
	 * @param brokerName  要匹配的名称
	 * @return 第一个包含该名称的地址；没有匹配时返回原列表
	 */
	private List<String> filterAddresses(List<String> addressList, String brokerName) {
		// The result is either a one-item list with the first line containing the name, e.g.
		// ["h1|x","h2|y"] with "y" gives ["h2|y"], or the caller's own list object when the name
		// is empty or nothing matches.
		List<String> addresses = new ArrayList<>();
		if (!TextUtils.isEmpty(brokerName)) {
			for (String line : addressList) {
				if (line.contains(brokerName)) {
					addresses.add(line);
					break;
				}
			}
		}
		if (addresses.size() == 0) {
			addresses = addressList;
		}
		return addresses;
	}
}
