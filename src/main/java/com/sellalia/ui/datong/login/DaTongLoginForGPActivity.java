/*
 * Runs the stock-trading login screen. It reads ini settings to build the account-type, auth-type
 * and branch choices, checks a locally drawn captcha, and connects the trade network object held
 * by the app. The login request itself is sent only when processMessage receives message 100 with
 * error code 146 and flag 0. On acceptance it shows hint, risk and password-change dialogs, then
 * onLoginSuccess records the account and routes by from_which_page. Broker events rebuild the
 * address list and reload configuration through showBroker and initCfg. The fields account,
 * password, accountType, authType and value are shared by the click handler, the message handler
 * and the dialogs, so they must be set before responses arrive.
 */
package com.sellalia.ui.datong.login;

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
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.WrapperBean;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.LoginSeekBarPopup;
import com.sellalia.common.view.MultiChoiceDialog;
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

public class DaTongLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DaTongLoginForGPActivity.class.getSimpleName();
    private Button bt_login;
    private EditText et_user;
    private EditText et_pwd;
    private ProgressDialog progressDialog = null;
    private LinearLayout layout_login;
    private TextView tv_minute;
    /**
     * Origin code read from the "from_which_page" extra, or -1 when absent. onLoginSuccess routes
     * on it, cancelIfFromPage returns a cancel result for 2, and initLogic leaves the account
     * field empty for 3.
     */
    private int fromWhichPage = -1;
    /**
     * Entries shaped "name,code", built by addSpinnerYyb and read by YybSpinnerAdapter and the
     * spinner listener. Because it is static, the last activity instance to build it sets it for
     * every instance.
     */
    private static String[] depCodes;
    public Gson gson = new Gson();
    public SpUtils dataCache;
    private YybSpinnerAdapter adaper = null;
    protected IniFile trade_ini;
    private TextView tv_title;
    private TextView tv_back;

    /**
     * Set to 1 only when the trade config asks for branch selection, otherwise -1.
     * saveBusinessCode persists the chosen branch only when it is 1.
     */
    private int yybFlag = -1;
    /**
     * Captured on the login click or on the code 146 retry. loginWithAddress retries reuse it, and
     * onLoginSuccess saves it as the last account.
     */
    private String account;
    private String password;
    private RelativeLayout rl_yyb;
    /**
     * The four-digit captcha currently drawn in iv_authCode. checkCaptcha compares the typed value
     * against it.
     */
    private String authCode;
    private ImageView iv_yyb2;
    private TextView tv_yyb;
    /**
     * Address list handed to connectAndLogin. It comes from the saved "addr_trade_gp" list
     * narrowed by filterByKeyword, in initLogic and again in showBroker.
     */
    private List<String> newList;
    /**
     * When it is 1, the captcha row is shown and checkCaptcha enforces the match. Any other value
     * hides the row and skips the check.
     */
    private int Authcode_Flag = -1;
	/**
	 * Code of the chosen account type from accTypes. Code 7 switches the label to the
	 * customer-number wording; every other code uses the fund-account wording.
	 */
	private int accountType;
	private Button bt_authCode;
	private ImageView iv_qsicon;
	private TextView tv_qs;
	private QlMobileApp mobileApp;
	/**
	 * Index and "name,code" string of the branch picked in the spinner. The index is what
	 * saveBusinessCode stores.
	 */
	private int selectedYybIndex = -1;
	private String selected_YybCode = "";
	private TextView tv_clear;

    private EditText et_authCode;
    private ImageView iv_authCode;
    private RelativeLayout rl_authCode;

    private CaptchaGenerator cpg = new CaptchaGenerator();
    private IniFile tradecfg = null;
    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) inside the loops works as a list
     * index.
     */
    private SparseArray<AccountTypeItem> accTypes = new SparseArray<>();
    private SparseArray<AccountTypeItem> authTypes = new SparseArray<>();

	/**
	 * 当前选择的安全方式
	 */
    private int authType;

	private DialogUtils errorDialog;
	/**
	 * Auth value or new password typed by the user. It is written into basicInfo.authCode once the
	 * server accepts login (flag 1) or a password change (flag 25).
	 */
	private String value;
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Shows the clear button only while the account field holds text. tv_clear empties the
			// field, and this watcher then hides the button again.
			if (editable.length() > 0) {
				tv_clear.setVisibility(View.VISIBLE);
			} else {
				tv_clear.setVisibility(View.GONE);
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays while
        // the password is on screen.
        if (QlMobileApp.getInstance().mConfigInfo.isScreensInPwdPageDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
	protected void initData(Bundle outState) {
    	// With the SMS switch on and no saved phone number, phone verification opens first with
    	// request code 1. onActivityResult finishes this screen if that step is cancelled.
    	if (iniConfig.getInt("SmsSwitch", "switch", 0) == 1) {
			if (TextUtils.isEmpty(app.spUtils.getString("phone"))) {
				Intent intent = new Intent(this, AuthCodeActivity.class);
				intent.putExtra("from_which_page", 10);
				startActivityForResult(intent, 1);
			}
		}
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

	@Override
	public void processMessage(Message msg) {
		switch (msg.what) {
		case 102:
			// The text is shown only when it is a String and isSubHandError is false.
			// refreshCaptcha still runs either way, so the next attempt needs a new captcha.
			if (msg.obj instanceof String && !isSubHandError) {
				String msg_text = (String) msg.obj;
				int iQsdm = iniConfig.getInt("login", "qsdm", 0);
				// With the configured qsdm of 34, the machine-binding message triggers an
				// immediate retry with authType 1. The loading indicator stays up because login
				// continues.
				if (iQsdm == 34) {
					if(msg_text.contains("您的账户已做过机器绑定")){
						Logger.info("您的账户已做过机器绑定");
						authType = 1;
						loginWithAddress(account, password, accountType);
						return;
					}
				}
				dismissLoading();
				if(msg_text.contains("连接交易服务器失败")) {
					showErrorDialog("连接交易服务器失败!");
					return;
				}
				// No message is added while the connection error dialog is already open, so the
				// two prompts do not stack.
				if (errorDialog == null || !errorDialog.isShowing()) {
					showMessage((String) msg.obj);
				}
			}
			refreshCaptcha();
			break;
		case 205:
			dismissLoading();
			// Separates a device with no network, which gets a toast, from a reachable network
			// whose trade server failed, which gets the dialog offering another address.
			if (DeviceUtils.isNetworkAvailable(activity)) {
				showErrorDialog("连接交易服务器失败!");
			} else {
				Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
			}
			refreshCaptcha();
			break;
		case 107:
			app.isGpLogin = false;
			dismissLoading();
			// arg1 of 1 marks a server connection failure and gets the address dialog. Any other
			// arg1 just toasts the text it carries.
			if (msg.arg1 != 1) {
				if (msg.obj instanceof String) {
					showToast((String) msg.obj);
				}
			} else {//连接交易服务器失败
				showErrorDialog("连接交易服务器失败!");
			}
			refreshCaptcha();
			break;
		case 100:
			// arg2 is the server error code and arg1 the result flag. The branches below are
			// checked in order, so flag 1 wins regardless of the error code.
			int errCode = msg.arg2;
			int flag = msg.arg1;
			// Code 146 with flag 0 arrives after connecting and is the point where the login
			// request goes out. The inputs are re-read so edits made during connection are used.
			if (errCode == 146 && flag == 0) {
				account = et_user.getText().toString().trim();
				password = et_pwd.getText().toString().trim();
				value = et_authCode.getText().toString().trim();
				loginWithAddress(account, password, accountType);
			} else if (flag == 1) {
				dismissLoading();

				app.gpAccountInfo.basicInfo.authType = authType;
				app.gpAccountInfo.basicInfo.accountType = accountType;
				app.gpAccountInfo.basicInfo.tradePassword = password;
				app.gpAccountInfo.basicInfo.authCode = value;
				app.spUtils.putString("ACCOUNT" + account, "");
				// With gpSdxEnable on, an optional account hint dialog comes first, then the risk
				// dialog. Without it the flow goes straight to proceedLogin.
				if (mobileApp.gpSdxEnable) {
					final String strMessage = mobileApp.gpAccountInfo.basicInfo.accountHint;
					if (!TextUtils.isEmpty(strMessage)) {
						Bundle args = new Bundle();
						args.putString("dialog_content", strMessage);
						args.putString("dialog_button", getString(R.string.ql_ok));
						final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
						dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
							@Override
							public void onItemClick(SDXFragmentDialog.ButtonItem item) {
								dialog.dismiss();
								showRiskDialog();
							}
						});
						dialog.show(getSupportFragmentManager(),"accounthint");
					} else {
						showRiskDialog();
					}
				} else {
					proceedLogin();
				}
			} else if (flag == 25) {
				showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
				app.gpAccountInfo.basicInfo.authCode = value;
				app.isGpLogin = true;
				onLoginSuccess();
				saveLoginTime();
				saveBusinessCode();
				finish();
			} else if (errCode == 18 && flag == 0 && msg.obj instanceof RecordTable2) {
				//动态测评
				showEvaluationDialog(mobileApp.gpAccountInfo.basicInfo.evaluationInfo);
			}
			break;
		}
	}

	/**
	 * Shows the server's risk text with server-defined buttons, or goes straight to proceedLogin
	 * when the text is empty. The button value picks the outcome. "0" only answers and does not
	 * log in. "1" and "2" answer (when asked) and log in. "3" and "4" open the risk URL. "99"
	 * shows the level table. "8" sends a fund transfer request.
	 */
	private void showRiskDialog() {
		final String strRiskInfo = mobileApp.gpAccountInfo.basicInfo.riskInfo;
		if(!TextUtils.isEmpty(strRiskInfo)) {
			Bundle args = new Bundle();
			args.putString("dialog_content", strRiskInfo);
			args.putString("dialog_button", mobileApp.gpAccountInfo.basicInfo.riskButtons);
			final SDXFragmentDialog dialog = SDXFragmentDialog.newInstance(args);
			final String yhqz = mobileApp.gpAccountInfo.basicInfo.yhqz;
			dialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
				@Override
				public void onItemClick(SDXFragmentDialog.ButtonItem item) {
					refreshCaptcha();
					dialog.dismiss();
					// A flag of "1" means the server expects the chosen answer sent back through
					// sendRiskAnswer. Otherwise the answer stays local.
					String riskAnswerFlag = mobileApp.gpAccountInfo.basicInfo.riskAnswerFlag;
					if ("0".equals(item.value)) {
						if ("1".equals(riskAnswerFlag)) {
							sendRiskAnswer(item.value);
						}
					} else if("1".equals(item.value) || "2".equals(item.value)) {
						if ("1".equals(riskAnswerFlag)) {
							sendRiskAnswer(item.value);
							proceedLogin();
						} else {
							proceedLogin();
						}
					} else if ("3".equals(item.value) || "4".equals(item.value)) {
						final String url = mobileApp.gpAccountInfo.basicInfo.riskUrl;
						if (!TextUtils.isEmpty(url)) {
							// The lower-case comparison lets URLs in any letter case open in the
							// browser. Any other non-empty value opens RiskCheckActivity instead.
							if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri ContentUrl = Uri.parse(url);
								intent.setData(ContentUrl);
								startActivity(intent);
							} else {
								try {
									Intent intent = new Intent(DaTongLoginForGPActivity.this, RiskCheckActivity.class);
									Bundle args = new Bundle();
									args.putInt("from_where", 2);
									intent.putExtras(args);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else if ("99".equals(item.value)) {
						showRiskLevelTable();
					} else if ("8".equals(item.value)) {
						TradeRecordBase recordBase = new TradeRecordBase();
						recordBase.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
						recordBase.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
						app.mTradegpNet.sendFundTransfer(recordBase);
					}
				}
			});
			dialog.show(getSupportFragmentManager(),"riskInfo");
		} else {
			proceedLogin();
		}
	}

	/**
	 * The button spec uses the "value,label" pairs joined by "|" seen in showEvaluationDialog.
	 * Confirming reopens the risk dialog, so the user returns to the same choice.
	 */
	private void showRiskLevelTable() {
		Bundle args = new Bundle();
		args.putString("dialog_title", "风险等级对照表");
		args.putString("data_url", getString(R.string.feng_xian_url));
		args.putString("dialog_button", "5,确认|");
		final SDXFragmentDialog infoDialog = SDXFragmentDialog.newInstance(args);
		infoDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
			@Override
			public void onItemClick(SDXFragmentDialog.ButtonItem item) {
				try {
					showRiskDialog();
					infoDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		infoDialog.show(getSupportFragmentManager(),"");
	}

	/**
	 * Confirm ("0") sends the alternate fund transfer with account id and password, then logs in.
	 * Cancel only closes the dialog, which leaves the user on this screen unlogged.
	 */
	private void showEvaluationDialog(final String strMessage) {
		Bundle args = new Bundle();
		args.putString("dialog_title", "动态测评");
		args.putString("dialog_content", strMessage);
		args.putString("dialog_button", "0,确认|1,取消");
		final SDXFragmentDialog evalDialog = SDXFragmentDialog.newInstance(args);
		evalDialog.setListener(new SDXFragmentDialog.OnItemClickListener() {
			@Override
			public void onItemClick(SDXFragmentDialog.ButtonItem item) {
				try {
					if ("0".equals(item.value)) {
						TradeRecordBase recordTable = new TradeRecordBase();
						recordTable.fundAccount = mobileApp.gpAccountInfo.basicInfo.accountId;
						recordTable.password = mobileApp.gpAccountInfo.basicInfo.tradePassword;
						mobileApp.mTradegpNet.sendFundTransferAlt(recordTable);
						proceedLogin();
					}
					evalDialog.dismiss();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		evalDialog.show(getSupportFragmentManager(),"");
	}

	/**
	 * A needModifyPwd of "1" blocks completion until the password change dialog succeeds and
	 * message 100 returns flag 25. Otherwise login completes here.
	 */
	private void proceedLogin() {
		if ("1".equals(app.gpAccountInfo.basicInfo.needModifyPwd)) {
			showModifyPwdDialog();
		} else{
			app.isGpLogin = true;
			onLoginSuccess();
		}
	}

	/**
	 * The request fields are reused as carriers: code holds the account id, name the trade
	 * password, and market the chosen answer. Setting the handler first routes the reply to
	 * processMessage.
	 */
	private void sendRiskAnswer(String answer) {
		mobileApp.mTradegpNet.setHandler(handler);
		AccountRequest set = new AccountRequest();
		set.code = mobileApp.gpAccountInfo.basicInfo.accountId;
		set.name = mobileApp.gpAccountInfo.basicInfo.tradePassword;
		set.market = answer;
		mobileApp.mTradegpNet.sendConfirmation(set);
	}

	/**
	 * The choice callback only validates and sends. The dialog itself decides whether it closes on
	 * confirm.
	 */
	private void showModifyPwdDialog() {
		final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
		MultiChoiceDialog dialog = new MultiChoiceDialog(this);
		dialog.setTitle("修改口令");
		dialog.setCustomView(view, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String data, int position) {
				modfiyPwd(view);
			}
		});
		dialog.show();
	}

	/**
	 * Checks run in order: old, new and confirm must each be non-empty, and new must equal
	 * confirm. Each failure toasts and stops. value is stored before sending so the flag 25 reply
	 * can save the new password.
	 */
	public void modfiyPwd(View view) {
		EditText et_oldpwd = (EditText) view.findViewById(R.id.et_pwd);
		EditText et_newpwd = (EditText) view.findViewById(R.id.et_newPwd);
		EditText et_confirmpwd =(EditText) view.findViewById(R.id.et_confirmPwd);

		String oldpwd = et_oldpwd.getText().toString().trim();
		String newpwd = et_newpwd.getText().toString().trim();
		String confirmpwd = et_confirmpwd.getText().toString().trim();
		if (TextUtils.isEmpty(oldpwd)) {
			showToast("请输入原密码");
			return;
		}
		if (TextUtils.isEmpty(newpwd)) {
			showToast("请输入新密码");
			return;
		}
		if (TextUtils.isEmpty(confirmpwd)) {
			showToast("请输入确认密码");
			return;
		}
		if(!TextUtils.equals(newpwd,confirmpwd)){
			showToast("新密码与确认密码不一致,请重新输入");
			return;
		}

		value = newpwd;
		requestModifyPwd(oldpwd, newpwd,4);
	}
	/**
	 * Sent as a ParamItem carrying account id and current trade password, with name holding the
	 * old password and value the new one. The val argument goes into kind; modfiyPwd passes 4.
	 */
	private void requestModifyPwd(String old_pwd, String new_pwd,int val) {
		app.mTradegpNet.setHandler(handler);
		ParamItem reqinfo = new ParamItem();
		reqinfo.fundAccount = app.gpAccountInfo.basicInfo.accountId;
		reqinfo.password = app.gpAccountInfo.basicInfo.tradePassword;
		reqinfo.name = old_pwd;
		reqinfo.value = new_pwd;
		reqinfo.kind = val;
		app.mTradegpNet.changePassword(reqinfo);
	}


	@Override
	protected void initView() {
		fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
		Authcode_Flag = iniConfig.getInt("LoginAuthCode", "authcode", 0);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_back= (TextView) findViewById(R.id.tv_back);
		tv_qs = (TextView) findViewById(R.id.tv_qs);
		iv_qsicon = (ImageView) findViewById(R.id.iv_qsicon);
		et_user= (EditText) findViewById(R.id.et_user);
		et_pwd= (EditText) findViewById(R.id.et_pwd);
		tv_accounttype = (TextView) findViewById(R.id.tv_type);
		bt_login = (Button) findViewById(R.id.btn_login_trade);
		layout_login = (LinearLayout) findViewById(R.id.layout_logingp_on);
		tv_minute = (TextView) findViewById(R.id.tv_logingp_minute);
		mSpinner_yyb = (Spinner) findViewById(R.id.spinner_yyb);
		tv_yyb = (TextView) findViewById(R.id.tv_yyb);
		rl_yyb = (RelativeLayout) findViewById(R.id.rl_yyb_code);
		iv_yyb2 = (ImageView) findViewById(R.id.iv_yyb2);
		iv_user = (ImageView) findViewById(R.id.iv_user);
		et_authCode = (EditText) findViewById(R.id.et_authCode);
		iv_authCode = (ImageView) findViewById(R.id.iv_authCode);
		rl_authCode = (RelativeLayout) findViewById(R.id.rl_login_authcode);
		tv_clear = (TextView) findViewById(R.id.tv_clear);
		dataCache = SpUtils.getInstance(this);
		// Number of account slots saved so far. saveAccountToCache scans 0..COUNTGP and writes the
		// next slot.
		app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
		bt_authCode = (Button) findViewById(R.id.bt_check);
		et_user.addTextChangedListener(textWatcher);

	}

	@Override
	protected void initListeners() {
		tv_back.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		layout_login.setOnClickListener(this);
		rl_yyb.setOnClickListener(this);
		iv_yyb2.setOnClickListener(this);
		iv_user.setOnClickListener(this);
		iv_user.setOnClickListener(this);
		iv_authCode.setOnClickListener(this);
		findViewById(R.id.iv_accType).setOnClickListener(this);
		bt_authCode.setOnClickListener(this);
		tv_clear.setOnClickListener(this);

	}

	@Override
	protected void initLayout() {

	}

	@Override
	protected void initLogic() {
		// initBrokerInfo may already reload the configuration through showBroker, which calls
		// initCfg. The initCfg call here then rebuilds the choices from whatever tradecfg is
		// current. Both need the views bound in initView.
		initBrokerInfo();
		initCfg();

		tv_title.setText(R.string.ql_gp_trade_login);

		// Prefill order: the "account_gp_zjzh" extra first, then empty when opened from page 3,
		// otherwise the last saved "account_gp".
		String gp_zjzh = getIntent().getStringExtra("account_gp_zjzh");
		String acc_gp = null;
		if(!TextUtils.isEmpty(gp_zjzh)){
			acc_gp = gp_zjzh;
		}else {
				if(fromWhichPage == 3){
					acc_gp = "";
				}
				else {
					acc_gp = app.spUtils.getString("account_gp");
				}
		}
		et_user.setText(acc_gp);
		et_user.setSelection(et_user.getText().toString().trim().length());

		if (Authcode_Flag == 1) {
			rl_authCode.setVisibility(View.VISIBLE);
			refreshCaptcha();
		} else {
			rl_authCode.setVisibility(View.GONE);
		}
		// A saved minute value overrides app.ProgressTimeGP and is copied into it. Otherwise the
		// app value is shown as it is.
		String ProgressTime = app.spUtils.getString("ProgressTimeGP_progress");
		if (!TextUtils.isEmpty(ProgressTime)) {
			tv_minute.setText(ProgressTime+"分钟");
			app.ProgressTimeGP = ProgressTime;
		} else {
		tv_minute.setText(app.ProgressTimeGP+"分钟");
		}
		newList = filterByKeyword(app.spUtils.getList("addr_trade_gp"),
				app.spUtils.getString("select_addr_trade_gp"));

	}
	/**
	 * Uses the saved "auth_code_gp" or, when unset, the first configured code, then sets the auth
	 * row. Code 0 shows the captcha image with plain digits. Other codes hide it, mask digits and
	 * clear the field. With one option the chooser button is hidden for captcha. An empty list
	 * leaves authType untouched.
	 */
	private void updateAuthCodeView() {
		if(authTypes.size() > 0) {
			int selcted = app.spUtils.getInt("auth_code_gp", -1);
			if (selcted == -1) {
				selcted = authTypes.get(0).code;
			}
			// With several options the button shows the label whose code matches. If no code
			// matches, the button keeps its previous text.
			if(authTypes.size() != 1) {
				for (int i = 0; i < authTypes.size(); ++i) {
					if (authTypes.get(i).code == selcted) {
						bt_authCode.setText(authTypes.get(i).label);
						break;
					}
				}

				if (selcted == 0) {
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					iv_authCode.setVisibility(View.VISIBLE);
					bt_authCode.setVisibility(View.VISIBLE);
					et_authCode.setHint("请输入验证码");
				} else {
					iv_authCode.setVisibility(View.GONE);
					bt_authCode.setVisibility(View.VISIBLE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et_authCode.setHint("请输入口令验证码");
					et_authCode.setText("");
				}
			}else{
				if(authTypes.get(0).code == 0){
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					iv_authCode.setVisibility(View.VISIBLE);
					bt_authCode.setVisibility(View.GONE);
					et_authCode.setHint("请输入验证码");
				}else{
					iv_authCode.setVisibility(View.GONE);
					bt_authCode.setVisibility(View.VISIBLE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et_authCode.setHint("请口令验证码");
					et_authCode.setText("");
					bt_authCode.setText(authTypes.get(0).label);
				}
			}
			authType = selcted;
		}
	}
	/**
	 * Builds accTypes from the "账号类型" entry and authTypes from the "安全方式" entry of the [login]
	 * section. Both are "|"-separated lists of comma fields. Account types read field 1 as label,
	 * 2 as code and 3 as extra. Auth types read field 3 as code and field 2 as extra.
	 */
	private void initCfg() {
		if (tradecfg == null) {
			tradecfg = app.getTradeCfg();
		}
		String accountlabel = tradecfg.getString("login", "账号类型", "");
		String authlabel = tradecfg.getString("login", "安全方式", "");
		app.fileVersion = tradecfg.getString("base", "ver", "");
		// Splitting even an empty string yields one element, so accTypes always has an entry at
		// index 0. That keeps accTypes.get(0) below from returning null.
		String []lb_list = accountlabel.split("\\|");
		accTypes.clear();
		if (lb_list.length > 0){
			for (int i = 0; i < lb_list.length; ++i) {
				AccountTypeItem item = new AccountTypeItem();
				item.label = QuoteUtils.getField(lb_list[i], 1, ',');
				item.code = QuoteUtils.getIntField(lb_list[i], 2, ',');
				item.extra = QuoteUtils.getIntField(lb_list[i], 3, ',');
				accTypes.put(i, item);
			}
		}
		int selected = app.spUtils.getInt("account_type_gp", -1);
		if (selected == -1) {
			selected = accTypes.get(0).code;
		}
		if (selected == 7) {
			tv_accounttype.setText("账户类型(客户号)");
		}else {
			tv_accounttype.setText("账户类型(资金账号)");
		}
		accountType = selected;
		String []lb_list2 = authlabel.split("\\|");
		authTypes.clear();
		if (lb_list.length > 0) {
			for (int i = 0; i < lb_list2.length; ++i) {
				AccountTypeItem item = new AccountTypeItem();
				item.label = QuoteUtils.getField(lb_list2[i], 1, ',');
				item.code = QuoteUtils.getIntField(lb_list2[i], 3, ',');
				item.extra = QuoteUtils.getIntField(lb_list2[i], 2, ',');
				authTypes.put(i, item);
			}
		}
		// Must run after authTypes and accountType are rebuilt, because both the auth row and the
		// branch spinner read the fresh config.
		updateAuthCodeView();
		addSpinnerYyb();
	}

	/**
	 * Holds one option for either the account-type or the auth-type chooser, in the field order
	 * initCfg parsed.
	 */
	private class AccountTypeItem {
		public int code;
		public int extra;
		public String label = "";
	}
    /**
	 *营业部SPINNER适配器
	 */
	private class YybSpinnerAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reads the static depCodes directly, so it must be filled before the adapter is
			// attached.
			return depCodes == null ? 0 : depCodes.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, arg2,false);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.tv_text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			//对元素内容赋值
			String[] name_yybcode = depCodes[position].split(",");
			holder.tv.setText(""+name_yybcode[0]);
			return convertView;
		}

		public final class ViewHolder{
			public TextView tv;
		}

	}

	/**
	 * Reads "DepAccount" and then keys dep1..depN from the trade_zhongtai section. Each entry
	 * keeps field 1 as name and field 3 as an integer code, stored as "name,code". Empty entries
	 * are skipped, so spinner positions can differ from dep numbers.
	 */
	private void addSpinnerYyb() {
		if (tradecfg == null) {
			tradecfg = app.getTradeCfg();
		}
		String isYybMode = tradecfg.getString("login", "是否需要设置营业部", "no");
		if (TextUtils.equals(isYybMode, "yes")) {
			yybFlag = 1;
		} else {
			yybFlag = -1;
		}
		if(yybFlag == 1){
			//营业部增加赋值下拉
			rl_yyb.setVisibility(View.VISIBLE);
			trade_ini = app.getTradZtMIniFile();
			int AccountCount = trade_ini.getInt("trade_zhongtai", "DepAccount", 0);
			List<String> depList = new ArrayList<>();
			for (int i = 0; i < AccountCount; i++) {
				String keyString = "dep" + (i + 1);
				String valueString = trade_ini.getString("trade_zhongtai", keyString, "");
				if(valueString.length() > 0){
					String name = QuoteUtils.getField(valueString, 1, ',');
					int yybcode =  QuoteUtils.getIntField(valueString, 3, ',');
					depList.add(name + "," + yybcode);
				}
			}
			depCodes = depList.toArray(new String[0]);
			adaper = new YybSpinnerAdapter();
			mSpinner_yyb.setAdapter(adaper);
			mSpinner_yyb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selected_YybCode = depCodes[position];
					selectedYybIndex = position;
					// The code part becomes app.yybCode, which sendLoginRequest sends as
					// fundAccount.
					app.yybCode = selected_YybCode.split(",")[1];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Restores the branch index saved by saveBusinessCode after an earlier successful
			// login.
			mSpinner_yyb.setSelection(getSavedBusinessCode());
		}else{
			rl_yyb.setVisibility(View.GONE);
		}
	}

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_login_trade:
		// Checks run in order: network, account, password, then captcha. Any failure stops before
		// the connection starts.
		account = et_user.getText().toString().trim();
		password = et_pwd.getText().toString().trim();
			if (!DeviceUtils.isNetworkAvailable(this)) {
				showMessage("请检查网络是否连接!");
				return;
			}
			if (TextUtils.isEmpty(account)){
				Toast.makeText(this, "输入账户不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(password)){
				Toast.makeText(this, "输入密码不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!checkCaptcha()) {
				return;
			}

			// Without READ_PHONE_STATE, permission is requested with code 122. The connection then
			// starts from onRequestPermissionsResult instead of here.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Logger.debug(TAG, "READ_PHONE_STATE Permission Denied");
				ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.READ_PHONE_STATE }, 122);
			} else {
				Logger.debug(TAG, "READ_PHONE_STATE Permission 已授权");
				app.IMEI = DeviceUtils.getImei(activity);
				app.IMSI = DeviceUtils.getImsi(activity);
				connectAndLogin(newList);
			}
		break;
	case R.id.layout_logingp_on:
		// The chosen minute value is saved to "ProgressTimeGP_progress" and to app.ProgressTimeGP,
		// which initLogic reads back next time.
		progressPopup = new LoginSeekBarPopup(this, 1);
		progressPopup.setAnimationStyle(R.style.PopupAnimation);
		if (progressPopup.isShowing()) {
			progressPopup.dismiss();
		} else {
			progressPopup.showAtLocation(layout_login, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
			progressPopup.isShowing();
			progressPopup.setListener(new LoginSeekBarPopup.OnLoginConfirmListener() {
				@Override
				public void onLoginConfirmed(String s) {
					tv_minute.setText(s+"分钟");
					app.spUtils.putString("ProgressTimeGP_progress", s);
					app.ProgressTimeGP = s;
				}
			});
		}
		break;
	case R.id.tv_back:
		cancelIfFromPage();
		finish();
		break;
	case R.id.iv_yyb2:
		mSpinner_yyb.performClick();
		break;
	case R.id.iv_user:
		// Opens account management with request code 2. A returned resultCode of 577 fills the
		// account field in onActivityResult.
		final Intent intent = new Intent(this, AccountManageActivity.class);
		intent.putExtra("from_which_page_account", 14);
		startActivityForResult(intent, 2);
		break;
	case R.id.iv_authCode:
		refreshCaptcha();
		break;
	case R.id.iv_accType:
		// The chooser opens only when there is more than one option. A single option cannot be
		// changed.
		if(accTypes.size() > 1) {
			showAccountTypeDialog(accTypes);
		}
		break;
	case R.id.bt_check:
		if(authTypes.size() > 1) {
			showAuthTypeDialog(authTypes);
		}
		break;
	case R.id.tv_clear:
		et_user.setText("");
			break;
	}
    }

	/**
	 * Preselects the row whose code equals accountType, or row 0 when none matches. A choice is
	 * persisted to "account_type_gp" and updates the label; code 7 gets the customer-number
	 * wording.
	 */
	private void showAccountTypeDialog(final SparseArray<AccountTypeItem> items) {
		int selectIndex = 0;
		String []lb_list = new String[items.size()];
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).code == accountType) {
				selectIndex = i;
			}
			lb_list[i] = items.get(i).label;
		}
		MultiChoiceDialog dialog = new MultiChoiceDialog(this);
		dialog.setItems(lb_list, selectIndex, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String data, int position) {
				app.spUtils.putInt("account_type_gp", items.get(position).code);
				accountType = items.get(position).code;
				if(items.get(position).code == 7) {
					tv_accounttype.setText("账户类型(客户号)");
				}else {
					tv_accounttype.setText("账户类型(资金账号)");
				}
			}
		});
		dialog.show();
	}

	/**
	 * Preselects by authType and persists the choice to "auth_code_gp". Code 0 switches to the
	 * captcha and draws a fresh one. Other codes mask and clear the field, and the button takes
	 * the chosen label.
	 */
	private void showAuthTypeDialog(final SparseArray<AccountTypeItem> items) {
		int selectIndex = 0;
		String []lb_list = new String[items.size()];
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).code == authType) {
				selectIndex = i;
			}
			lb_list[i] = items.get(i).label;
		}
		MultiChoiceDialog dialog = new MultiChoiceDialog(this);
		dialog.setItems(lb_list, selectIndex, new MultiChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoice(String data, int position) {
				app.spUtils.putInt("auth_code_gp", items.get(position).code);
				authType = items.get(position).code;
				if(items.get(position).code == 0) {
					iv_authCode.setVisibility(View.VISIBLE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					et_authCode.setHint("请输入验证码");
					refreshCaptcha();
				}else {
					iv_authCode.setVisibility(View.GONE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et_authCode.setHint("请输入口令验证码");
					et_authCode.setText("");
				}
				bt_authCode.setText(data);
			}
		});
		dialog.show();
	}


	private void connectAndLogin(List<String> newAddress) {
		// Clearing flag re-enables the error dialog that an earlier address pick suppressed.
		flag = false;
    	showLoading("登录中，请稍侯...");
		// Builds the network object from the given addresses. A null result means none could be
		// used, so loading stops with a toast.
		app.initGpTradeNet(newAddress);
		if (app.mTradegpNet == null) {
			Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
			dismissLoading();
			return;
		}
		app.mTradegpNet.setHandler(handler);
		Logger.debug(TAG, "是否断开连接：" + app.mTradegpNet.isNetConnected());
		// A disconnected object connects with its default. A connected one goes straight to the
		// trade connect. The login request follows from message 100 code 146.
		if (!app.mTradegpNet.isNetConnected()) {
			app.mTradegpNet.connectDefault();
		}
		else {
			app.mTradegpNet.connectTrade("20090514.01");
		}
	}

	/**
	 * Resolves an identifier asynchronously and sends exactly one login request: with the resolved
	 * string on success, or DeviceUtils.getDeviceId() on failure.
	 */
	public void loginWithAddress(final String account, final String password, final int accountType) {

		AddressResolver.resolve(new AddressResolver.DeviceIdCallback() {
			@Override
			public void onSuccess(String result) {
				sendLoginRequest(account, password, accountType, result);
			}

			@Override
			public void onFailure() {
				sendLoginRequest(account, password, accountType, DeviceUtils.getDeviceId());
			}
		});
	}

	/**
	 * The resolved string goes into deviceId and app.yybCode into fundAccount. The typed auth code
	 * is sent only for authType 4; other types send an empty code. A JSON copy of the request is
	 * kept in app.gpLoginInfo.
	 */
	private void sendLoginRequest(String account, String password, int accountType, String ip) {
		app.mTradegpNet.setHandler(handler);
		LoginRequest gp_info = new LoginRequest();
		gp_info.accountType = accountType;
		gp_info.clientType = 0;
		gp_info.flag = 0;
		gp_info.account = account;
		gp_info.password = password;
		gp_info.phone = app.spUtils.getString("phone");
		gp_info.deviceId = ip;
		gp_info.macAddress = DeviceUtils.getDeviceId(this);
		gp_info.imei = app.IMEI;
		gp_info.imsi = app.IMSI;
		gp_info.version = "V5.2.0.217(20191223-1)";
		gp_info.fundAccount = app.yybCode;
		gp_info.deviceModel = Build.MODEL +"," + Build.VERSION.RELEASE;
		if (authType == 4) {
			gp_info.authType = authType;
			gp_info.authCode = et_authCode.getText().toString().trim();
		} else {
			gp_info.authType = authType;
			gp_info.authCode = "";
		}
		gp_info.fileVersion = app.fileVersion;

		app.mTradegpNet.sendLoginRequest(gp_info);
		app.gpLoginInfo = new Gson().toJson(gp_info);
	}

	private void onLoginSuccess() {
		// From page 18 the option and stock account ids must match. On a mismatch the session is
		// closed and the screen stays open.
		if (fromWhichPage == 18 && !TextUtils.equals(app.qqAccountInfo.basicInfo.accountId, app.gpAccountInfo.basicInfo.accountId)) {
			showToast("期权与股票账户不一致");
			app.isGpLogin = false;
			app.mTradegpNet.closeSession();
			return;
		}
		Logger.debug(TAG,"fromWhere:"+ fromWhichPage);
		app.spUtils.putString("account_gp", account);
		saveAccountToCache();

			// Routing by origin: 2 and 9 return RESULT_OK, 10 returns 988, 3 only finishes, 5
			// opens lock/unlock, 14 opens trading on tab 1, and 18 forwards its own intent to the
			// policy screen. Every path except the mismatch finishes.
			if(fromWhichPage==2){
				setResult(RESULT_OK);
			}else {
				if(fromWhichPage == 3){
					finish();
				}else if(fromWhichPage == 5){
					startActivity(new Intent(this, LockUnlockActivity.class));
				}else if(fromWhichPage == 10){
					setResult(988);
				}else if(fromWhichPage == 9){
					setResult(RESULT_OK);
				}
				else if (fromWhichPage == 14) {
					Intent intent = new Intent(this, TradeActivity.class);
					intent.putExtra("trade_index", 1);
					startActivity(intent);
				} else if (fromWhichPage == 18) {
					Intent intent = getIntent();
					//前往政策通
					intent.setClass(this, QLPolicyTradeActivity.class);
					startActivity(intent);
				}
			}
			saveLoginTime();
			saveBusinessCode();
			finish();
	}

	/**
	 * 调用其它页面的交易返回
	 */
	private void cancelIfFromPage() {
		if (fromWhichPage == 2) {
			setResult(RESULT_CANCELED);
		}
	}

	/**
	 * Removes the first slot from 0..COUNTGP whose name equals the account, then appends a new
	 * record. For example, with COUNTGP 3 and the account in slot 2, slot 2 is removed, the record
	 * goes to slot 4, and 4 is saved.
	 */
	private void saveAccountToCache() {
		for (int i = 0; i < app.COUNTGP + 1; i++) {
			if (AccountStore.load(gson, dataCache, "GP_Account" + i) != null
					&& TextUtils.equals(AccountStore.load(gson, dataCache, "GP_Account" + i).name, account)) {
				AccountStore.remove(dataCache, "GP_Account" + i);
				break;
			}
		}
		saveGpAccountRecord();
		app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
	}
	/**
	 * Increments COUNTGP before saving, so the record lands in the next slot. The stored code is
	 * always empty, and items hold the shareholder names.
	 */
	private void saveGpAccountRecord() {
		app.COUNTGP++;
		GroupInfo gpInfo = new GroupInfo();
		String gp_account = account;
		String gp_password = "";
		gpInfo.name = gp_account;
		gpInfo.code = gp_password;
		for (AccountInfo.Shareholder shareholder : app.gpAccountInfo.shareholders) {
			String name = shareholder.name;
			GroupItem itemInfo = new GroupItem();
			itemInfo.name = name;
			gpInfo.items.add(itemInfo);
		}
		AccountStore.save(gpInfo, gson, dataCache, "GP_Account" + app.COUNTGP);
	}
    /**
	 * 保存登录时间
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(new Date());
		Logger.info("当前时间：" + time);
		app.spUtils.putString("login_time_gp", "" + time);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_CANCELED){
			finish();
		}else if (resultCode == 577) {
			String account_zjgp = data.getStringExtra("account_gp_zjzh");
			et_user.setText(account_zjgp);
		}
	}
    private ImageView iv_user;
    private Spinner mSpinner_yyb;
	LoginSeekBarPopup progressPopup;

    /**
     * 保存选择的营业部
     */
    private void saveBusinessCode(){
		// The index is stored only in branch mode. getSavedBusinessCode reads it back for the
		// spinner.
		if(yybFlag==1){
			app.spUtils.putInt("Busines_Code", selectedYybIndex);
		}
    }
    /**
	 * 获取保存的营业部位置
     */
    private int getSavedBusinessCode() {
    	String savedBussiness = app.spUtils.getInt("Busines_Code")+"";
    	if(!TextUtils.isEmpty(savedBussiness)){
    		return app.spUtils.getInt("Busines_Code");
    	}else{
    		return 0;
    	}
    }

    /**
	 * 创建随机验证码
	 */
    private void refreshCaptcha() {
    	// Draws four new random digits. Debug builds pre-fill them when the auth type is captcha;
    	// release builds clear the field so stale input is not resubmitted.
    	authCode = cpg.randomDigits(4);
		iv_authCode.setBackgroundDrawable(cpg.createCaptcha(authCode));
	    cpg.createCaptcha(authCode).getBitmap().recycle();
	    if(QlMobileApp.getInstance().getIsDebug()){
	    	if(authType==0){
	    		et_authCode.setText(authCode);
	    	}
	    }else{
	    	et_authCode.setText("");
	    }
	}

    /**
	 * 验证码校验
	 * @return 校验通过或无需校验时为true
     */
    private boolean checkCaptcha(){
		// Only the captcha type (0) is checked, and only when Authcode_Flag is 1. A mismatch
		// redraws the captcha so each guess meets a new code.
		if (authType != 0) {
			return true;
		}

    	String captcha = et_authCode.getText().toString().trim();
        if(Authcode_Flag==1) {
        	if (captcha.length() < 1) {
        		showMessage("请输入验证码!");
        		return false;
        	}
        	if (!authCode.equals(captcha)) {
        		showMessage("验证码不正确!");
        		refreshCaptcha();
        		return false;
        	}
        }
        return true;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 122:
				// Login proceeds either way. Without the permission, fixed placeholder strings
				// replace IMEI and IMSI.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					app.IMEI = DeviceUtils.getImei(activity);
					app.IMSI = DeviceUtils.getImsi(activity);
					connectAndLogin(newList);
				} else {
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					connectAndLogin(newList);
					//没有READ_PHONE_STATE权限，点击时再提示授权
				}
				break;
		}
	}

//---------------switch brokers-----------------
    private TextView tv_accounttype;

    /**
     * Runs only when qsdm is 0; a missing key reads as -1 and returns. A saved non-zero broker
     * code restores the broker. The broker row opens the selector while no broker is set or trade
     * login is off.
     */
    public void initBrokerInfo() {
    	int qsdm = iniConfig.getInt("login", "qsdm", -1);
    	if (qsdm != 0) {
    		return;
    	}
		if (app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new PairBean();
			app.mBrokersInfo.code = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.name = app.spUtils.getString("brokers_name");
			showBroker(app.mBrokersInfo);
		} else {
			tv_qs.setText("请选择券商");
		}
    	findViewById(R.id.iv_accType).setOnClickListener(this);
    	if(app.mBrokersInfo==null || !app.isTradeLogin) {
			findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}
    }

	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.rl_account:
					Intent intent = new Intent(context, QLSelectBrokersActivity.class);
					startActivity(intent);
					break;
			}
		}
	};
    /**
     * EventBus delivers this on the main thread, so the views can be changed directly. A null
     * PairBean is ignored; otherwise the broker is shown and persisted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapperBean event) {
    	PairBean pb = event.getInfo();
		if (pb == null) {
			return;
		}
		showBroker(pb);
		app.spUtils.putInt("brokers_code", pb.code);
		app.spUtils.putString("brokers_name", pb.name);
    }
    /**
     * Picks the icon named "appicon_" plus the code, falling back to login_icon when none exists.
     * It then collects addresses for the broker, saves them, and reloads that broker's
     * configuration into the choices.
     */
    private void showBroker(PairBean pb) {
    	tv_qs.setText(pb.name);
		app.mBrokersInfo = pb;
    	String imgName = "appicon_" + pb.code;
		int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
		Logger.debug(TAG, "imgId:" + imgId);
		iv_qsicon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
		//按券商名称筛选交易地址
		List<String> newList = new ArrayList<>();
		Set<String> validAddr = new HashSet<String>();
		String server_list = app.spUtils.getString("addr_list");
		if (!TextUtils.isEmpty(server_list)) {
			Logger.debug(TAG, "serverAddrList=" + server_list);
			// Entries addr1..addrN are tried, where N is the number of "|" characters. The loop
			// stops at the first missing key, and keeps addresses that contain the broker name but
			// not "期权", up to their first "|".
			int max = countOccurrences(server_list, "|");
			for (int i = 1; i<=max; ++i) {
				String addr = QuoteUtils.getKeyValue(server_list, "addr" + i,  '=', ',');
				if (TextUtils.isEmpty(addr)) break;
				if (addr.contains(pb.name) && !addr.contains("期权")){
					Logger.debug(TAG, "serveraddr:" + addr);
					validAddr.add(addr.split("\\|")[0]);
				}
			}
		}
		// The bundled brokers.cfg adds its own entries under the same rule. The HashSet drops
		// duplicates from both sources but does not keep their order.
		IniFile fl = new IniFile();
		String brokerTotal = fl.readText(context, "brokers.cfg");

        fl.parse(brokerTotal);
        String addrList = fl.getString("addr_list", "add", "");
		Logger.debug(TAG, "addrList=" + addrList);
		int max = countOccurrences(addrList, "|");
        for (int i = 1; i<=max; ++i) {
        	String addr = QuoteUtils.getKeyValue(addrList, "addr" + i,  '=', ',');
        	if (TextUtils.isEmpty(addr)) break;
        	if (addr.contains(pb.name) && !addr.contains("期权")){
				Logger.debug(TAG, "localaddr:" + addr);
				validAddr.add(addr.split("\\|")[0]);
			}

		}
		for (String addr : validAddr) {
			newList.add(addr);
		}
		for (String addr : newList) {
			Logger.debug(TAG, "Final addr--->" + addr);
		}
		app.spUtils.putList(newList, "addr_trade_gp");
		this.newList = filterByKeyword(newList, app.spUtils.getString("select_addr_trade_gp"));

		Logger.debug(TAG, "读取配置文件:trade_server" + pb.code + ".ini");
		app.resetConfigurationFile();
		tradecfg = app.getTradeCfg();
		initCfg();
	}
	/**
	 * The -2 start makes the first search begin at index 0. For example, "a|b|c" with "|" gives 2,
	 * and an empty text gives 0.
	 */
	private int countOccurrences(String text, String key) {
    	int index = -2;
    	int count = 0;
    	while (index != -1) {
    		if (index == -2) {
    			index = -1;
			}
			index = text.indexOf(key, index + 1);
			if (index != -1) {
				count += 1;
			}
		}
    	return count;
	}
	/**
	 * True while the address picker is open, so new error dialogs are skipped. connectAndLogin and
	 * the picker confirm reset it.
	 */
	private boolean flag;
	/**
	 * Closes any open error dialog before showing a new one. OK opens the address picker.
	 * Exceptions while showing are logged and not rethrown.
	 */
	private void showErrorDialog(String msgTip) {
		if (flag) { // 选择地址弹出框时,跳过
			return;
		}
		try {
			if (errorDialog != null && errorDialog.isShowing()) {
				errorDialog.cancel();
				errorDialog.dismiss();
				errorDialog = null;
			}
			errorDialog = new DialogUtils(this, "提示", msgTip, null, true);
			errorDialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickOk() {
					showAddrSelectDialog();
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
	 * Lists the saved addresses by their second "|" field, marks the current connection and
	 * preselects it. Confirming reconnects to that single address. An empty list returns before
	 * flag is set.
	 */
	private void showAddrSelectDialog() {
		final List<String> newList = app.spUtils.getList("addr_trade_gp");
		String currentAddress = app.mConnectAddress.gpAddress;
		if (newList == null || newList.size() < 1) return;
		//支持选择交易服务器
		List<String> labels = new ArrayList<>();
		int selected = 0;
		int i = 0;
		for (String addr : newList) {
			String label = QuoteUtils.getField(addr, 2, '|');		//展示
			if (TextUtils.equals(addr, currentAddress)) {
				label += " (当前连接服务器)";
				selected = i;
			}
			labels.add(label);
			i++;
		}
		flag = true;
		SingleChoiceDialog dialog = new SingleChoiceDialog(this);
		dialog.setTitle("选择交易服务器");
		dialog.setItems(labels, selected, new SingleChoiceDialog.OnConfirmListener() {
			@Override
			public void onItemConfirmed(String label, int position) {
				List<String> address=new ArrayList<>();
				address.add(newList.get(position));
				Logger.debug("address==选择==>" + address.get(0));
				connectAndLogin(address);
				flag = false;
			}
		});
		dialog.show();
	}
	/**
	 * 保留第一个符合过滤条件的地址，无匹配时返回原列表
	 */
	private List<String> filterByKeyword(List<String> addrList, String filter) {
		List<String> newcip = new ArrayList<String>();
		if (!TextUtils.isEmpty(filter)) {
			for (String addrItem : addrList) {
				if (addrItem.contains(filter)) {
					newcip.add(addrItem);
					break;
				}
			}
		}
		if (newcip.size() == 0) {
			return addrList;
		}
		return newcip;
	}
}
