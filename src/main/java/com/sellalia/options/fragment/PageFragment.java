/*
 * One page of a bank-transfer screen, hosted by a BaseTransferActivity whose transferList holds
 * the selectable banks. The user enters an amount and up to two passwords; which password rows
 * appear, and with which labels, is set by onTransferInfo from the selected bank's flags. The
 * transfer button's label picks the direction, and the host activity performs the balance query
 * and the transfer. Picking a bank opens BankNameActivity, and onActivityResult matches the chosen
 * name back into transferList.
 */
package com.sellalia.options.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.bean.BankTransferBean;
import com.sellalia.options.activity.BankNameActivity;
import com.sellalia.options.activity.BaseTransferActivity;
import com.sellalia.options.activity.GPTransferActivity;
import com.sellalia.options.activity.QQTransferActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * onClick and doTransfer treat any host that is not a QQTransferActivity as a GPTransferActivity,
 * so the host must be one of the two.
 */
public class PageFragment extends Fragment implements View.OnClickListener, BaseTransferActivity.TransferInfoListener {

	private static final String TAG = PageFragment.class.getSimpleName();

	private TextView bankNameText;
	protected TextView balanceText;
	protected EditText amountEdit;
	protected EditText pwdEdit1;
	protected EditText pwdEdit2;
	protected TextView pwdLabel1;
	protected TextView pwdLabel2;
	protected Button transferButton;
	protected TextView transferAllText;
	protected TextView searchAmountText;
	private int pageIndex;

	/**
	 * Containers of the two password rows. Their visibility, set in onTransferInfo, decides
	 * whether each password is required and sent.
	 */
	protected View pwdLayout1;
	protected View pwdLayout2;

	public static PageFragment newInstance(int page) {
		PageFragment fragment = new PageFragment();
		Bundle args = new Bundle();
		args.putInt("page_arg", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageIndex = getArguments().getInt("page_arg");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ql_fragment_buy, container, false);
		initViews(view);
		bindListeners(view);
		return view;
	}

	private void initViews(View view) {
		bankNameText = (TextView) view.findViewById(R.id.txt_bank_name);
		balanceText = (TextView) view.findViewById(R.id.txt_bank_balance);
		amountEdit = (EditText) view.findViewById(R.id.etxt_transfer_amount);
		// The watcher enables the transfer button only while the amount field holds text.
		amountEdit.addTextChangedListener(new ButtonStateWatcher());
		pwdEdit1 = (EditText) view.findViewById(R.id.etxt_bank_pwd1);
		pwdLabel1 = (TextView) view.findViewById(R.id.txt_bank_pwd_text1);
		pwdEdit2 = (EditText) view.findViewById(R.id.etxt_custom_pwd2);
		pwdLabel2 = (TextView) view.findViewById(R.id.txt_custom_pwd_text2);
		transferButton = (Button) view.findViewById(R.id.btn_transfer_account);
		transferAllText = (TextView) view.findViewById(R.id.txt_transfer_all);
		searchAmountText = (TextView) view.findViewById(R.id.txt_search_amount);

		TextView transferTime = (TextView) view.findViewById(R.id.txt_transfer_time);
		String time = "可转账时间一般为交易日的<font color='#FEA31F'>9:00 - 16:00</font>,不同银行有所区别.";
		transferTime.setText(Html.fromHtml(time));

		pwdLayout1 = view.findViewById(R.id.root_pwd1);
		pwdLayout2 = view.findViewById(R.id.root_pwd2);

	}

	private void bindListeners(View view) {
		searchAmountText.setOnClickListener(this);
		View imgGoBankName = view.findViewById(R.id.img_go_bank_name);
		imgGoBankName.setOnClickListener(this);
		transferButton.setOnClickListener(this);
		transferAllText.setOnClickListener(this);
	}

	/**
	 * Shows the first bank in the host's transferList; an empty list leaves the label unchanged.
	 */
	public void showBankName() {
		int size = ((BaseTransferActivity) getActivity()).transferList.size();
		if (size > 0) {
			BankTransferBean bean = ((BaseTransferActivity) getActivity()).transferList.get(0);
			if (null != bean) {
				bankNameText.setText(bean.bankName);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Both branches handle the same four views and differ only in which host type runs the
		// balance query and the transfer.
		if (getActivity() instanceof QQTransferActivity) {
			String text = transferButton.getText().toString();
			if (view.getId() == R.id.txt_search_amount) {
				// The balance lookup runs only on a page whose button does not read 转出到银行.
				if (!"转出到银行".equals(text)) {
					//查询金额
					((QQTransferActivity) getActivity()).confirmBankQuery(0);
				}
			} else if (view.getId() == R.id.img_go_bank_name) {
				// The picker opens only when there is at least one bank. The list is passed as an
				// ArrayList, so transferList must be one, and request code 1 is matched in
				// onActivityResult.
				List<BankTransferBean> bankLst = ((BaseTransferActivity) getActivity()).transferList;
				int size = bankLst.size();
				if (size > 0) {
					Intent intent = new Intent(getActivity(), BankNameActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("Bank_Lst", (ArrayList<BankTransferBean>) bankLst);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			} else if (view.getId() == R.id.btn_transfer_account) {
				// Checks run in the order amount, first password, second password, and stop at the
				// first empty field, showing that field's hint as a toast; a hidden password row
				// is never required.
				if (TextUtils.isEmpty(amountEdit.getText().toString())) {
					Toast.makeText(getActivity(), amountEdit.getHint(), Toast.LENGTH_SHORT).show();
					return;
				}
				if (pwdLayout1.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdEdit1.getText())) {
					Toast.makeText(getActivity(), pwdEdit1.getHint(), Toast.LENGTH_SHORT).show();
					return;
				}
				if (pwdLayout2.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdEdit2.getText())) {
					Toast.makeText(getActivity(), pwdEdit2.getHint(), Toast.LENGTH_SHORT).show();
					return;
				}
				// The button label picks the direction: 转出到银行 sends type 0, anything else sends
				// type 1.
				if ("转出到银行".equals(text)) {
					doTransfer(0);
				} else {
					doTransfer(1);
				}
				// Clearing the amount fires the watcher, which disables the button until a new
				// amount is typed.
				clearInputs();
			} else if (view.getId() == R.id.txt_transfer_all) {
				// Copies the displayed queryable amount into the amount field as it is.
				amountEdit.setText(searchAmountText.getText());
			}
		} else {
			String text = transferButton.getText().toString();
			if (view.getId() == R.id.txt_search_amount) {
				if (!"转出到银行".equals(text)) {
					((GPTransferActivity) getActivity()).showBankPasswordDialog(0);
				}
			} else if (view.getId() == R.id.img_go_bank_name) {
				List<BankTransferBean> bankLst = ((BaseTransferActivity) getActivity()).transferList;
				int size = bankLst.size();
				if (size > 0) {
					Intent intent = new Intent(getActivity(), BankNameActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("Bank_Lst", (ArrayList<BankTransferBean>) bankLst);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			} else if (view.getId() == R.id.btn_transfer_account) {
				if (TextUtils.isEmpty(amountEdit.getText().toString())) {
					Toast.makeText(getActivity(), amountEdit.getHint(), Toast.LENGTH_SHORT).show();
					return;
				}
				if (pwdLayout1.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdEdit1.getText())) {
					Toast.makeText(getActivity(), pwdEdit1.getHint(), Toast.LENGTH_SHORT).show();
					return;
				}
				if (pwdLayout2.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdEdit2.getText())) {
					Toast.makeText(getActivity(), pwdEdit2.getHint(), Toast.LENGTH_SHORT).show();
					return;
				}
				if ("转出到银行".equals(text)) {
					doTransfer(0);
				} else {
					doTransfer(1);
				}
				clearInputs();
			} else if (view.getId() == R.id.txt_transfer_all) {
				amountEdit.setText(searchAmountText.getText());
			}
		}
	}

	private void clearInputs() {
		amountEdit.setText("");
		pwdEdit1.setText("");
		pwdEdit2.setText("");
	}

	/**
	 * A password from a hidden row is sent as an empty string, even if text was typed there
	 * earlier.
	 */
	protected void doTransfer(int type) {
		String amount = amountEdit.getText().toString();
		String pwd1 = "";
		String pwd2 = "";
		if (pwdLayout1.getVisibility() == View.VISIBLE) {
			pwd1 = pwdEdit1.getText().toString();
		}
		if (pwdLayout2.getVisibility() == View.VISIBLE) {
			pwd2 = pwdEdit2.getText().toString();
		}
		if (getActivity() instanceof QQTransferActivity) {
			((QQTransferActivity) getActivity()).transferFundsTo(type, amount, pwd1, pwd2);
		} else {
			((GPTransferActivity) getActivity()).transferFunds(type, amount, pwd1, pwd2);
		}
	}

	private class ButtonStateWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty amount gives a gray, disabled button; any text, even a non-number, enables
			// it with the red background.
			if (TextUtils.isEmpty(s)) {
				transferButton.setBackgroundResource(R.drawable.bg_transfer_gray);
				transferButton.setEnabled(false);
			} else {
				transferButton.setBackgroundResource(R.drawable.bg_transfer_red);
				transferButton.setEnabled(true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the bank picker. The returned Bank_Name is compared with the host's
		// list, and the first bank with that name is shown and passed back through
		// setTransferInfo; if no name matches, nothing changes.
		if (data != null && requestCode == 1) {
			// 在intent中获取银行名称
			String bankNameStr = data.getStringExtra("Bank_Name");
			// 在this.transferList中获取对应银行的transferInfo的值
			List<BankTransferBean> list = ((BaseTransferActivity) getActivity()).transferList;
			for (int i = 0; i < list.size(); i++) {
				if (bankNameStr.equals(list.get(i).bankName)) {
					bankNameText.setText(bankNameStr);
					((BaseTransferActivity) getActivity()).setTransferInfo(list.get(i));
					break;
				}
			}
		}
	}

	/**
	 * Flag 0 hides a password row, and 1 or 2 shows it with a different label and hint; any other
	 * value leaves the row as it was. inFundPwdFlag drives the first row and inBankPwdFlag the
	 * second; bank flag 2 also hides the fifth placeholder when the view exists.
	 */
	@Override
	public void onTransferInfo(BankTransferBean transferInfo) {
		Log.d(TAG, "setCurrentPasswordType: 11111");
		switch (transferInfo.inFundPwdFlag) {
			case 0:
				pwdLayout1.setVisibility(View.GONE);
				break;
			case 1:
				pwdLayout1.setVisibility(View.VISIBLE);
				pwdEdit1.setHint("请输入资金密码");
				pwdLabel1.setText("资金密码");
				break;
			case 2:
				pwdLayout1.setVisibility(View.VISIBLE);
				pwdEdit1.setHint("请输入交易密码");
				pwdLabel1.setText("交易密码");
				break;
		}
		switch (transferInfo.inBankPwdFlag) {
			case 0:
				pwdLayout2.setVisibility(View.GONE);
				break;
			case 1:
				pwdLayout2.setVisibility(View.VISIBLE);
				pwdEdit2.setHint("请输入银行查询密码");
				pwdLabel2.setText("银行查询密码");
				break;
			case 2:
				pwdLayout2.setVisibility(View.VISIBLE);
				pwdEdit2.setHint("请输入银行资金密码");
				pwdLabel2.setText("银行资金密码");
				if (getView() != null) {
					getView().findViewById(R.id.txt_placeholder5).setVisibility(View.GONE);
				}
				break;
		}
		Log.d(TAG, "setCurrentPasswordType: " + pwdEdit1.getHint() + pwdEdit2.getHint());
	}
}
