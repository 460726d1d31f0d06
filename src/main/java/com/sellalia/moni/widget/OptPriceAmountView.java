package com.sellalia.moni.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.moni.bean.CelueOrderList;

/**
 * One leg of a strategy order: the contract and its direction, with the price and the quantity
 * editable. An edit is written back to the leg and reported to the listener, which totals the
 * premium and margin again.
 */
public class OptPriceAmountView extends LinearLayout {

    private CelueOrderList orderBean;
    private PriceChangeListener listener;
    private TextView titleView;
    private EditText priceEdit;
    private EditText countEdit;

    public interface PriceChangeListener {
        void onPriceChanged();
    }

    public OptPriceAmountView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        addView(titleView);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        priceEdit = addField(row, "价格", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        countEdit = addField(row, "数量", InputType.TYPE_CLASS_NUMBER);
        addView(row);
    }

    private EditText addField(LinearLayout row, String label, int inputType) {
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        row.addView(labelView);
        EditText edit = new EditText(getContext());
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        // Width 0 with weight 1 makes the two fields share the row equally.
        row.addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Null while setOrderBean fills the fields, so the fill does not write back.
                if (orderBean == null) {
                    return;
                }
                // Both fields are written on every edit, so the leg always holds the two current
                // texts. They may be empty or a lone "." and are not parsed here.
                orderBean.optionsTradePrice = priceEdit.getText().toString();
                orderBean.optionsTradeCount = countEdit.getText().toString();
                if (listener != null) {
                    listener.onPriceChanged();
                }
            }
        });
        return edit;
    }

    public void setOrderBean(CelueOrderList orderBean) {
        // Cleared first so that filling the fields does not write a half-set leg back.
        this.orderBean = null;
        String name = TextUtils.isEmpty(orderBean.optionsName) ? orderBean.optionsCode : orderBean.optionsName;
        // "0" means 平仓; any other value, null included, means 开仓.
        String openClose = "0".equals(orderBean.optionsKPCType) ? "平仓" : "开仓";
        titleView.setText(String.format("%s  %s%s", name, orderBean.getOptionsBSType(), openClose));
        priceEdit.setText(orderBean.optionsTradePrice);
        countEdit.setText(orderBean.optionsTradeCount);
        // Set last: from here on, edits are written back to this leg.
        this.orderBean = orderBean;
    }

    public void setListener(PriceChangeListener listener) {
        this.listener = listener;
    }
}
