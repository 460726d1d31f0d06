/*
 * A DialogFragment that shows a combination or covered-conversion order for confirmation. It lets
 * the user edit the quantity and recomputes the margin to take in and the margin to release on
 * every edit. newInstance puts the CombinationLeg in a static field that onCreateView reads and
 * onDestroy clears, so it must run before the dialog is shown, and one leg is held at a time.
 * Confirm passes a well-formed quantity no larger than combineCount to the registered listener as
 * a string.
 */
package com.sellalia.common.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.bean.CombinationLeg;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupDepositDialog extends DialogFragment implements OnClickListener {
	/**
	 * Static and shared by all instances; set by newInstance and set to null in onDestroy.
	 */
	private static CombinationLeg depositInfo;//保证金信息

    /**
     * Holds the last quantity that was handed to the listener.
     */
    private String quantity;

    private OnDepositConfirmListener listener;

	private TextView titleView;//标题
	private TextView clCodeView;//策略编码
	private TextView clNameView;//策略名称
	private TextView securityNameView;//证券名称
	private TextView hyCodeView;//合约代码1,合约代码2
	private TextView hyNumView;//合约个数
	
	private TextView typeView;//交易类型1.组合策略2.转备兑
	private TextView kbNumView;//可报数量
	private TextView marginInView;//保证金收取
	private TextView marginOutView;//保证金释放
	
	private LinearLayout marginInLine; //保证金收取Line
	private LinearLayout marginOutLine;//保证金释放Line

    private EditText quantityEdit;// 委托数量
    
    private View rootView;//DialogView

	/**
	 * 备兑弹窗
	 * @param bdInfo 备兑实体
	 */
	public static GroupDepositDialog newInstance(CombinationLeg bdInfo){
		GroupDepositDialog depositDialog = new GroupDepositDialog();
		// The leg is kept in the static field, not in the fragment's arguments Bundle.
		depositInfo = bdInfo;
		return depositDialog;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Removes the title and makes the window transparent, so only the inflated layout's own
		// background shows.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		rootView = inflater.inflate(R.layout.ql_dialog_gropdeposit, container, false);
		bindViews();
		return rootView;
	}

	private void bindViews() {
		titleView = (TextView) rootView.findViewById(R.id.tv_title);
		clCodeView = (TextView) rootView.findViewById(R.id.tv_cldm);
		clNameView = (TextView) rootView.findViewById(R.id.tv_clmc);
		securityNameView = (TextView) rootView.findViewById(R.id.tv_zqmc);
		hyCodeView = (TextView) rootView.findViewById(R.id.tv_hydm);
		typeView = (TextView) rootView.findViewById(R.id.tv_type);
		kbNumView = (TextView) rootView.findViewById(R.id.tv_kbnum);
        quantityEdit = (EditText) rootView.findViewById(R.id.et_wtnum);
        marginInView = (TextView) rootView.findViewById(R.id.tv_bzjsq);
        marginOutView = (TextView) rootView.findViewById(R.id.tv_bzjsf);
		hyNumView = (TextView) rootView.findViewById(R.id.tv_hynum);

		marginInLine = (LinearLayout) rootView.findViewById(R.id.line_bzjsq);
		marginOutLine = (LinearLayout) rootView.findViewById(R.id.line_bzjsf);
        // The first margins are the per-unit amounts times the full combineCount.
        marginInView.setText(NumberUtils.multiply(depositInfo.unitAmount, depositInfo.combineCount,2));
        marginOutView.setText(NumberUtils.multiply(depositInfo.offsetAmount, depositInfo.combineCount,2));
        quantityEdit.setText(depositInfo.combineCount);
        kbNumView.setText(depositInfo.combineCount);
		// The take-in and release rows each show only when the leg's matching flag is set.
		if(depositInfo.showAmount){
			marginInLine.setVisibility(View.VISIBLE);
		}else{
			marginInLine.setVisibility(View.GONE);
		}
		if(depositInfo.showOffset){
			marginOutLine.setVisibility(View.VISIBLE);
		}else{
			marginOutLine.setVisibility(View.GONE);
		}
		//交易类型1.组合策略2.转备兑
		if (depositInfo.tradeType==45) {
			typeView.setText("构建组合");
			titleView.setTextColor(getResources().getColorStateList(R.color.ql_price_up));
		}else {
			typeView.setText("转备兑");
			titleView.setTextColor(getResources().getColorStateList(R.color.ql_price_up));
		}

		//合约代码设置
		if (depositInfo.secondLeg!=null) {
			hyCodeView.setText(depositInfo.firstLeg.accountName+","+depositInfo.secondLeg.accountName);
			hyNumView.setText("2");
		}else {
			hyCodeView.setText(depositInfo.firstLeg.accountName);
			hyNumView.setText("1");
		}

		securityNameView.setText(depositInfo.underlyingName);
		clNameView.setText(depositInfo.strategyName);
		clCodeView.setText(depositInfo.strategyCode);
		titleView.setText(depositInfo.title);

		// Puts the cursor after the prefilled quantity.
		quantityEdit.setSelection(quantityEdit.getText().toString().trim().length());

		rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);
		// The watcher is attached after the prefill, so the initial setText does not trigger a
		// recompute.
		quantityEdit.addTextChangedListener(quantityWatcher);

	}
	
	private TextWatcher quantityWatcher = new TextWatcher() {

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			String num = s.toString();
			// Clearing the field is treated as 0, so both margins are recomputed for a zero
			// quantity.
			if (TextUtils.isEmpty(num)) {
				num = "0";
			}
			// Text that is not well formed, such as "1a", leaves the previous margins on screen.
			if (isValidQuantity(num)) {
                marginInView.setText(NumberUtils.multiply(depositInfo.unitAmount, num,2));
                marginOutView.setText(NumberUtils.multiply(depositInfo.offsetAmount, num,2));
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm:
                // With no listener, or a quantity that is not well formed, confirm just closes the
                // dialog.
                if (listener != null && isValidQuantity(quantityEdit.getText().toString())) {
                	//校验备兑数量
                    BigDecimal wtNum = new BigDecimal(quantityEdit.getText().toString());
                    BigDecimal bdNum = new BigDecimal(depositInfo.combineCount + "");
                    if(bdNum.compareTo(wtNum)<0){
                    	Toast.makeText(getContext(), "委托数量大于可报数量!", Toast.LENGTH_SHORT).show();
                    	// Returning here keeps the dialog open so the quantity can be corrected.
                    	return;
                    }
                    quantity = quantityEdit.getText().toString();//取值
                    listener.onSubmit(quantity); 
                }
                dismiss();
                break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared leg when this dialog is destroyed.
		depositInfo=null;
	}

	public void setOnDepositConfirmListener(OnDepositConfirmListener depositConfirmListener) {
	    this.listener = depositConfirmListener;
	}
	
    public interface OnDepositConfirmListener {
        void onSubmit(String quantity);
    }
	
    /**
     * "12" and "12." pass, but "", ".5" and "-1" do not; an empty field therefore blocks confirm,
     * though the watcher maps it to 0.
     */
    private boolean isValidQuantity(String quantity) {
        // Accepts digits, optionally followed by a dot and more digits.
        Pattern pattern = Pattern.compile("^[0-9]+(\\.[0-9]*)?$");
        Matcher matcher = pattern.matcher(quantity);
        return matcher.matches();
    }
    
}
