/*
 * A confirmation dialog that shows an order's title and text lines taken from its argument Bundle,
 * then lets the user confirm, cancel or pick a different shareholder account. newInstance stores
 * the Bundle. onCreateView styles the window and inflates the layout, and initViews reads the keys
 * "order_name", "order_content", "gp" and "order_color" to build one TextView per line. Lines
 * holding an account label are kept in fields and redrawn as underlined HTML by setGpAccount and
 * setContractAccount. Both buttons dismiss the dialog before notifying their listener, and tapping
 * the shareholder line opens a chooser whose pick goes to OrderResultListener.onAccountSelected.
 */
package com.sellalia.common.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;
import cn.feng.skin.manager.util.StringUtil;

import java.util.ArrayList;

public class OrderConfirmDialog extends DialogFragment implements View.OnClickListener {

    private View rootView;

    private TextView titleView;

    private LinearLayout groupLayout;

    /**
     * Null unless some content line contains the shareholder label, so setGpAccount does nothing
     * until initViews has found such a line.
     */
    private TextView gpAccountView;
    /**
     * Null unless a content line contains the contract label; it has no click listener, so it is
     * shown styled but cannot be chosen.
     */
    private TextView contractAccountView;

    private ConfirmListener confirmListener;

    private OrderResultListener callbackListener;

    /**
     * Read from the "gp" argument; it picks "from_gp" over "from_qq" as the chooser's arguments.
     */
    private boolean isGp;

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * onCancel runs after the cancel button has dismissed the dialog, and onAccountSelected runs
     * when the chooser reports a pick.
     */
    public interface OrderResultListener {

        void onCancel();

        void onAccountSelected(AccountInfo.Shareholder shareholder);
    }

    public OrderConfirmDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static OrderConfirmDialog newInstance(Bundle args) {
        OrderConfirmDialog dialog = new OrderConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        // This resource replaces the transparent ColorDrawable set just above, so rounded_dialog
        // is the background the window keeps.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);

        rootView = inflater.inflate(R.layout.ql_dialog_order_confirm, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        titleView = rootView.findViewById(R.id.tv_title);
        groupLayout = rootView.findViewById(R.id.ll_group);

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);

        String title = getArguments().getString("order_name", "");
        titleView.setText(title);
        // A "详情" (details) title hides the cancel button and the tip, leaving confirm as the only
        // action.
        if (!TextUtils.isEmpty(title) && "详情".equals(title)) {
            rootView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_tip).setVisibility(View.GONE);
        }
        ArrayList<String> content = getArguments().getStringArrayList("order_content");
        isGp = getArguments().getBoolean("gp");
        // Without a content list the method returns here, so "order_color" is not applied and no
        // lines are added.
        if (content == null)
            return;
        // -1 is the "keep the layout colour" sentinel, and since opaque white is also the int -1,
        // that colour cannot be requested this way.
        int titleColor = getArguments().getInt("order_color", -1);
        if (titleColor != -1) {
            titleView.setTextColor(titleColor);
        }
        for (String info : content) {
            TextView contentView = new TextView(getActivity());
            contentView.setText(info);
            contentView.setTextSize(14);
            contentView.setTextColor(getResources().getColor(R.color.ql_text_main));
            contentView.setGravity(Gravity.START);
            // The shareholder account line is clickable to choose another account
            if (!StringUtil.isEmpty(info) && info.contains("股东账号：")) {
                gpAccountView = contentView;
                gpAccountView.setBackgroundResource(R.drawable.view_back_gray);
                gpAccountView.setOnClickListener(OrderConfirmDialog.this);
                // The label is stripped before the line is redrawn; "股东账号：A123" becomes "A123",
                // which buildGpAccountText then decorates. If several lines match, the last one is
                // kept in the field.
                setGpAccount(info.replace("股东账号：", ""));
            }
            if (!StringUtil.isEmpty(info) && info.contains("合约账户：")) {
                contractAccountView = contentView;
                contractAccountView.setBackgroundResource(R.drawable.view_back_gray);
                setContractAccount(info.replace("合约账户：", ""));
            }
            // A line saying trading cost cannot be covered is recoloured as a warning.
            if (!StringUtil.isEmpty(info) && info.contains("无法覆盖交易成本")){
                contentView.setTextColor(getResources().getColor(R.color.color_cbox_policy));
            }
            contentView.setPadding(60, 5, 5, 10);
            groupLayout.addView(contentView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Maps market codes 1 to 4 to their board labels plus a trailing space, so 2 gives "深A ". Any
     * other code gives a lone space.
     */
    private String getMarketPrefix(int market) {
        String prefix = "";
        switch (market) {
            case 1:
                prefix = "沪A";
                break;
            case 2:
                prefix = "深A";
                break;
            case 3:
                prefix = "沪B";
                break;
            case 4:
                prefix = "深B";
                break;
        }
        prefix = prefix + " ";

        return prefix;
    }

    /**
     * Looks the value up in the app-wide gpAccountInfo. An unknown value is only underlined. A
     * known one gets its market prefix, a non-breaking space entity and " 主账号" when primary, so
     * market 1 and primary gives "沪A A123&#160 主账号" inside the font tag.
     */
    private String buildGpAccountText(String value) {
        AccountInfo.Shareholder shareholder = QlMobileApp.getInstance().gpAccountInfo.findShareholder(value);
        if (shareholder == null) {
            return "股东账号：<font color='#4B6C9D'><u>" + value + "</u></font>";
        } else {
            return "股东账号：<font color='#4B6C9D'><u>" + getMarketPrefix(shareholder.market) + value + "&#160"
                    + (shareholder.isPrimary ? " 主账号" : "")
                    + "</u></font>";
        }
    }

    private String buildContractAccountText(String value) {
        return "合约账户：<font color='#4B6C9D'><u>" + value + "</u></font>";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
            if (callbackListener != null) {
                callbackListener.onCancel();
            }
        } else if (id == R.id.btn_confirm) {
            dismiss();
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        } else if (v instanceof TextView) {
            if (((TextView) v).getText().toString().contains("股东账号")) {
                SingleChooseDialogFragment dialogFragment = SingleChooseDialogFragment
                        .newInstance(isGp ?
                                SingleChooseDialogFragment.createArguments("from_gp")
                                :
                                SingleChooseDialogFragment.createArguments("from_qq"), new SingleChooseDialogFragment.OnChooseListener() {
                            @Override
                            public void onChoose(AccountInfo.Shareholder shareholder) {

                                // The pick is not redrawn here, so a listener that wants the line
                                // updated must call setGpAccount itself.
                                Toast.makeText(getActivity(), "你选择的股东账号是 :" + shareholder.name + (shareholder.isPrimary ? "主账号" : ""),
                                        Toast.LENGTH_SHORT).show();
                                if (callbackListener != null) {
                                    callbackListener.onAccountSelected(shareholder);
                                }
                            }
                        });

                // Shown through the child fragment manager, so the chooser is tied to this
                // dialog's lifecycle.
                dialogFragment.show(getChildFragmentManager(), "");
            }
        }
    }

    public void setGpAccount(String gpAccount) {
        if (gpAccountView != null) {
            gpAccountView.setText(Html.fromHtml(buildGpAccountText(gpAccount)));
        }
    }

    public void setContractAccount(String contractAccount) {
        if (contractAccountView != null) {
            contractAccountView.setText(Html.fromHtml(buildContractAccountText(contractAccount)));
        }
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCallbackListener(OrderResultListener callbackListener) {
        this.callbackListener = callbackListener;
    }
}
