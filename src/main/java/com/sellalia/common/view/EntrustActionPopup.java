/*
 * Full-screen, transparent popup that shows four values from a LoginInfo and reports which of two
 * action buttons was tapped. The constructor inflates the layout, wires one shared click listener
 * to both action buttons, the cancel button and the full-screen click area, and caches the four
 * text views. bind fills those views, show toggles the popup at the bottom of the screen, and
 * every click ends in dismiss. A listener must be set with setListener before the user taps,
 * because taps made with no listener only close the popup.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.utils.DensityUtils;

public class EntrustActionPopup extends PopupWindow {
    private Context context;
    private View rootView;
    private TextView typeView;
    private TextView nameView;
    private TextView averageView;
    private TextView countView;

    public interface OnEntrustActionListener {
        public void onAction(int action);
    };

    /**
     * Receives 0 for btn_pc and 1 for btn_fs; while null, every tap only dismisses.
     */
    private OnEntrustActionListener listener = null;
    public EntrustActionPopup(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.ql_pwindow_entrust, null);
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(false);
        setOutsideTouchable(false);
        update();
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rootView.findViewById(R.id.btn_pc).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_fs).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        // The full-screen fl_click area and btn_cancel fall to the default branch of the shared
        // listener, so tapping them only closes the popup.
        rootView.findViewById(R.id.fl_click).setOnClickListener(clickListener);

        typeView = (TextView) rootView.findViewById(R.id.tv_type);
        nameView = (TextView) rootView.findViewById(R.id.tv_hyName);
        averageView = (TextView) rootView.findViewById(R.id.tv_average);
        countView = (TextView) rootView.findViewById(R.id.tv_num);
    }
    /**
     * A null loginInfo leaves the previous text in place. Empty sessionKey or clientId shows as
     * blank, but note and serverName are concatenated as they are, so a null one appears as the
     * text null.
     */
    public void bind(LoginInfo loginInfo){
        if (loginInfo!=null) {
            typeView.setText(TextUtils.isEmpty(loginInfo.sessionKey) ? "" : loginInfo.sessionKey);
            nameView.setText(TextUtils.isEmpty(loginInfo.clientId) ? "" : loginInfo.clientId);
            averageView.setText("均价:" + loginInfo.note);
            countView.setText(loginInfo.serverName + "张");
        }
    }
    /**
     * Works as a toggle: calling it while the popup is showing closes it instead.
     */
    public void show(View anchor) {
        if(!isShowing()) {
            // API 21 上显示时底部额外偏移
            if (Build.VERSION.SDK_INT == 21) {
                showAtLocation(anchor,  Gravity.BOTTOM, 0, DensityUtils.getNavigationBarHeight(this.context));
            } else {
                showAtLocation(anchor,  Gravity.BOTTOM, 0, 0);
            }
        } else {
            dismiss();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_pc:
                    if (listener != null) {
                        listener.onAction(0);
                    }
                    break;
                case R.id.btn_fs:
                    if (listener != null) {
                        listener.onAction(1);
                    }
                    break;
                default:
                    break;
            }
            // Runs after every branch, so any tap closes the popup, and it does so after the
            // listener has been called.
            dismiss();
        }
    };

    public void setListener(OnEntrustActionListener l) {
        listener = l;
    }
}
