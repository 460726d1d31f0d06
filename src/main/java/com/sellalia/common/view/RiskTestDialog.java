/*
 * A dialog fragment that shows a text message with a cancel and an OK text button, and reports the
 * tap to RiskTestListener. The dialog does not dismiss itself; that is left to the caller. It must
 * be built through one of the factory methods, because onCreateView reads its text from
 * getArguments(). An optional button string can relabel both buttons or keep only the OK button.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lz.zs.R;

public class RiskTestDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Public and optional; while null, taps on either button are ignored.
     */
    public RiskTestListener listener;

    public void setListener(RiskTestListener listener) {
        this.listener = listener;
    }

    public static RiskTestDialog newInstance(String desc) {
        RiskTestDialog dialog = new RiskTestDialog();
        Bundle bundle = new Bundle();
        bundle.putString("item_content", desc);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * button is either a comma-separated label pair or a single OK label; onCreateView decides
     * which by looking for fixed marker text.
     */
    public static RiskTestDialog newInstanceWithButtons(String desc, String button) {
        RiskTestDialog dialog = new RiskTestDialog();
        Bundle bundle = new Bundle();
        bundle.putString("item_content", desc);
        bundle.putString("item_button", button);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asking for no title must happen before the content view is set. The catch covers
        // getDialog() returning null when the fragment is not shown as a dialog.
        try {
            Dialog dialog = getDialog();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.ql_dialog_risk_test, container, false);
        TextView content = (TextView) view.findViewById(R.id.tv_content);
        Bundle bundle = getArguments();
        String desc = bundle.getString("item_content");
        String button = bundle.getString("item_button");
        content.setText(desc);
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(this);
        TextView ok = (TextView) view.findViewById(R.id.tv_ok);
        ok.setOnClickListener(this);

        // When the first marker appears, the string is split on commas: part one labels cancel and
        // part two labels OK. The string therefore needs at least one comma.
        if (!TextUtils.isEmpty(button) && button.contains("稍后签署")) {
            String[] split = button.split(",");
            cancel.setText(split[0]);
            ok.setText(split[1]);
        }

        // This check is independent of the one above. A string holding both markers is split
        // first, and then the OK text is replaced by the whole string and cancel is hidden.
        if (!TextUtils.isEmpty(button) && button.contains("确认")) {
            ok.setText(button);
            cancel.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Every click other than OK, which here means the cancel view, is reported as onCancel.
        if (view.getId() == R.id.tv_ok) {
            if (listener != null) {
                listener.onConfirm();
            }
        } else {
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    public interface RiskTestListener {
        void onConfirm();

        void onCancel();
    }
}
