/*
 * Shows a dialog with an optional title and up to two text fields. Each field and its divider
 * appear only when setHints gave that field a non-empty hint. Confirm trims both fields and, if a
 * visible field is empty, toasts that field's hint and stays open. Otherwise it passes both values
 * to the listener and dismisses, while Cancel only dismisses. onCreate reads the title and hints,
 * so setTitle and setHints must be called before the dialog is first shown.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;

public class BankInputDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private TextView titleView;
    private EditText bankInput, brokerInput;
    private View bankDivider, brokerDivider;
    private Button confirmButton, cancelButton;

    private String title;
    private String bankHint, brokerHint;
    private String bankValue, brokerValue;

    private OnConfirmListener listener;

    public BankInputDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before onCreate sets the content; the layout's
        // own title view is used instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_dialog_bankinput);

        // initViews must run first, because every line below dereferences a view it looks up.
        initViews();
        titleView.setText(title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        // A null or empty hint hides the field entirely, so its text stays empty and the confirm
        // check skips it.
        if (!TextUtils.isEmpty(bankHint)) {
            bankInput.setHint(bankHint);
        } else {
            bankInput.setVisibility(View.GONE);
            bankDivider.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(brokerHint)) {
            brokerInput.setHint(brokerHint);
        } else {
            brokerInput.setVisibility(View.GONE);
            brokerDivider.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        bankInput = (EditText) findViewById(R.id.et_yh);
        brokerInput = (EditText) findViewById(R.id.et_qs);
        bankDivider = findViewById(R.id.divider_yh);
        brokerDivider = findViewById(R.id.divider_qs);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_confirm:
                // Both fields are read even when hidden, so a hidden field reaches the listener as
                // an empty string.
                bankValue = bankInput.getText().toString().trim();
                brokerValue = brokerInput.getText().toString().trim();

                // The first field is checked before the second and each failure returns early, so
                // a tap shows at most one toast, whose text is the hint itself.
                if (bankInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(bankValue)) {
                    Toast.makeText(context, bankHint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (brokerInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(brokerValue)) {
                    Toast.makeText(context, brokerHint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The listener comes only from setHints and is called without a null check, so
                // setHints must have supplied one before confirm is tapped.
                listener.onConfirm(bankValue, brokerValue);
                dismiss();
                break;
        }
    }

    /**
     * yh drives the first field and qs the second; an empty value hides that field when the dialog
     * is created.
     */
    public void setHints(String yh, String qs, OnConfirmListener onConfirmListener) {
        bankHint = yh;
        brokerHint = qs;
        listener = onConfirmListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public interface OnConfirmListener {
        void onConfirm(String bankNo, String brokerNo);
    }
}
