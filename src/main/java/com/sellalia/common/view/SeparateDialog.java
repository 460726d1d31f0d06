/*
 * A dialog that dissolves a combination: it shows a ComboItem and asks how many units to release.
 * The item is handed over through a static field set by newInstance, so newInstance must run
 * before the dialog is shown. The quantity starts at comboAmount, and the margin text is
 * recomputed through NumberUtils.multiply from unitMargin and each valid quantity. Confirming
 * checks the quantity against comboAmount and passes a new ComboItem with the entered quantity to
 * the listener.
 */
package com.sellalia.common.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.bean.ComboItem;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * 解除组合对话框
 */
public class SeparateDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Optional; without it, confirm just closes the dialog.
	 */
	private OnSeparateConfirmListener listener;

	// ui
	private View rootView;

	private TextView availableText;
	private TextView bailText;
	private TextView contractNumText;
	private TextView nameText;
	private TextView codeText;
	private TextView titleText;
	private TextView comboIdText;
	private EditText quantityEdit;
	private LinearLayout bailLayout ;


	/**
	 * Static and shared: newInstance overwrites it, every instance reads it, and onDestroy clears
	 * it. Only one such dialog should exist at a time.
	 */
	private static ComboItem comboItem;

	/**
	 * 更新保证金
	 */
	private TextWatcher amountWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// An empty field counts as "0". Text that fails isValidNumber leaves the last margin
		// shown.
		@Override
		public void afterTextChanged(Editable s) {
			String order_amount = s.toString();
			if (TextUtils.isEmpty(order_amount)) {
				order_amount = "0";
			}

            if (isValidNumber(order_amount)){
				bailText.setText(NumberUtils.multiply(comboItem.unitMargin,order_amount,2));
            }
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static SeparateDialog newInstance(ComboItem item){
		SeparateDialog dialog = new SeparateDialog();
		comboItem = item;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The title is removed before the content is inflated. The transparent window background
		// lets the layout's own background define the dialog's look.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		rootView = inflater.inflate(R.layout.ql_dialog_separate, container, false);

		initViews();

		return rootView;
	} 

	private void initViews() {

		titleText = (TextView) rootView.findViewById(R.id.tv_title);
		codeText = (TextView) rootView.findViewById(R.id.tv_cldm);
		nameText = (TextView) rootView.findViewById(R.id.tv_clmc);
		comboIdText = (TextView) rootView.findViewById(R.id.tv_comboid);
		availableText = (TextView) rootView.findViewById(R.id.tv_kbnum);
		quantityEdit = (EditText) rootView.findViewById(R.id.et_wtnum);
		contractNumText = (TextView) rootView.findViewById(R.id.tv_hynum);
		bailText = (TextView) rootView.findViewById(R.id.tv_bzjsq);

		// The initial margin uses the full comboAmount, matching the default quantity set below.
		bailText.setText(NumberUtils.multiply(comboItem.unitMargin,String.valueOf(comboItem.comboAmount),2));
		bailLayout = (LinearLayout)rootView.findViewById(R.id.line_bzjsq);

		quantityEdit.setText(""+comboItem.comboAmount);
		availableText.setText(""+comboItem.comboAmount);
		comboIdText.setText(comboItem.comboCode);
		nameText.setText(comboItem.strategyName);
		codeText.setText(comboItem.strategyCode);
		titleText.setText("解除组合");
		titleText.setTextColor(getResources().getColorStateList(R.color.ql_price_down));
		contractNumText.setText(String.valueOf(comboItem.legCount));

		// The watcher is attached only after the field is filled, so the initial setText does not
		// recompute the margin set above.
		quantityEdit.setSelection(quantityEdit.getText().toString().trim().length());
		quantityEdit.addTextChangedListener(amountWatcher);
		
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				dismiss();
				break;
			case R.id.btn_confirm:
				// A missing listener or an invalid quantity skips the callback but still reaches
				// dismiss() below.
				if (listener != null && isValidNumber(quantityEdit.getText().toString())){
					BigDecimal weituoshu= new BigDecimal(quantityEdit.getText().toString());
					// BigDecimal compareTo ignores scale, so "5.0" against an available "5" counts
					// as equal and is accepted. Entering "6" against "5" shows the toast and
					// returns before dismiss, so the user can correct it.
					BigDecimal kebaoshu=new BigDecimal(String.valueOf(comboItem.comboAmount));

					if (kebaoshu.compareTo(weituoshu)<0){
						Toast.makeText(getContext(), "委托数量大于可报数量!", Toast.LENGTH_SHORT).show();
						return;
					}

					// A new item carrying the entered quantity and the identifying fields. Fields
					// not copied, such as unitMargin and legCount, keep ComboItem's defaults.
					ComboItem item = new ComboItem();
					item.comboAmount = quantityEdit.getText().toString();
					item.market = comboItem.market;
					item.strategyCode = comboItem.strategyCode;
					item.strategyName = comboItem.strategyName;
					item.comboCode = comboItem.comboCode;
					item.account = comboItem.account;
					item.firstLegCode = comboItem.firstLegCode;
					item.secondLegCode = comboItem.secondLegCode;
					item.secondLegSide = comboItem.secondLegSide;
					item.seat=comboItem.seat;
					item.firstLegSide=comboItem.firstLegSide;

					listener.onConfirm(item);
				}
				dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		comboItem = null;
	}

	public void setListener(OnSeparateConfirmListener listener) {
		this.listener = listener;
	}

	private boolean isValidNumber(String quantity){
		// Accepts digits with an optional decimal point and fraction, such as "12" or "1.5".
		Pattern pattern = Pattern.compile("^[0-9]+(\\.[0-9]*)?$");
		// "5." also matches because the fraction digits are optional. Signs and empty text do not.
		return  pattern.matcher(quantity).matches();
	}

	public interface OnSeparateConfirmListener {
		void onConfirm(ComboItem item);
	}
}
