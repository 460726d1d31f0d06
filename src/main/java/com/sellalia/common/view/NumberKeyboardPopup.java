/*
 * Shows a popup keypad at the bottom of the screen and turns each button tap into a string for one
 * registered NumberKeyboardListener. The constructor inflates the layout and calls bindButtons.
 * bindButtons sends sixteen value keys to keyClickListener and the delete and clear keys to
 * onClick. Each tap then calls onKeyInput with one string, or does nothing if no listener is set.
 * toggle shows or hides the popup. The owner calls setKeysEnabled with the current text so the
 * value keys switch off once it reaches six characters.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lz.zs.R;
import com.sellalia.common.protocol.TradeConnection;

public class NumberKeyboardPopup extends PopupWindow implements View.OnClickListener {
    private final static String TAG = "q";
    private Context context;
    private View contentView;
    private Button deleteButton;
    private Button clearButton;
    private NumberKeyboardListener keyInputListener;
    /**
     * Holds the text of the last value key tapped; it is kept between taps and is the value passed
     * to the listener.
     */
    private String select;
    private TradeConnection tradeConnection;

    public NumberKeyboardPopup(Context context, TradeConnection tradeConnection) {
        super();
        // The context is kept because toggle needs it to look up the navigation bar height.
        this.context = context;
        this.tradeConnection = tradeConnection;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.ql_keyboard_subject, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it; on older
        // platform versions this needs a background drawable, which is set below.
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // A fully transparent ColorDrawable, so the popup has a non-null background that does not
        // cover the layout's own look.
        setBackgroundDrawable(new ColorDrawable(0x0000));
        setAnimationStyle(android.R.style.Animation_Dialog);
        // The iv_dismiss view closes the popup without sending any key to the listener.
        contentView.findViewById(R.id.iv_dismiss).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        // keyClickListener is a field initializer, which Java runs right after super() and before
        // this body, so it is already non-null when bindButtons attaches it.
        bindButtons();
    }

    /**
     * Looks up each key by id in the inflated layout; each id must exist in ql_keyboard_subject,
     * or findViewById returns null and the setOnClickListener call throws.
     */
    private void bindButtons() {
        deleteButton = (Button) contentView.findViewById(R.id.btn_delete);
        clearButton = (Button) contentView.findViewById(R.id.btn_cleanl);
        deleteButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        contentView.findViewById(R.id.btn_1).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_2).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_3).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_4).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_5).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_6).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_7).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_8).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_9).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_0).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_000).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_002).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_510).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_600).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_601).setOnClickListener(
                keyClickListener);
        contentView.findViewById(R.id.btn_300).setOnClickListener(
                keyClickListener);
    }

    /**
     * Handles only the two editing keys and sends fixed marker strings instead of digits:
     * btn_delete sends "##" and btn_cleanl sends "**". A listener must check for these before
     * treating the value as typed input.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_delete) {
            if (keyInputListener != null) keyInputListener.onKeyInput("##");
        } else if (id == R.id.btn_cleanl) {
            if (keyInputListener != null) keyInputListener.onKeyInput("**");
        }
    }

    /**
     * Maps the tapped view id to its key text and forwards it; a multi-digit key such as btn_600
     * delivers "600" in a single onKeyInput call, not three.
     */
    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_1) {
                select = "1";
            } else if (id == R.id.btn_2) {
                select = "2";
            } else if (id == R.id.btn_3) {
                select = "3";
            } else if (id == R.id.btn_4) {
                select = "4";
            } else if (id == R.id.btn_5) {
                select = "5";
            } else if (id == R.id.btn_6) {
                select = "6";
            } else if (id == R.id.btn_7) {
                select = "7";
            } else if (id == R.id.btn_8) {
                select = "8";
            } else if (id == R.id.btn_9) {
                select = "9";
            } else if (id == R.id.btn_0) {
                select = "0";
            } else if (id == R.id.btn_000) {
                select = "000";
            } else if (id == R.id.btn_002) {
                select = "002";
            } else if (id == R.id.btn_510) {
                select = "510";
            } else if (id == R.id.btn_600) {
                select = "600";
            } else if (id == R.id.btn_601) {
                select = "601";
            } else if (id == R.id.btn_300) {
                select = "300";
            }
            // Only the sixteen ids wired in bindButtons reach this listener, so select has just
            // been set above; with no listener the tap is dropped.
            if (keyInputListener != null)
                keyInputListener.onKeyInput(select);
        }
    };

    /**
     * Shows the popup at the bottom of parent's window, or dismisses it if it is already showing,
     * so repeated calls alternate. Only on API 21 is it raised by
     * DensityUtils.getNavigationBarHeight(context); other versions use a zero offset.
     */
    public void toggle(View parent) {
        if (!isShowing()) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                showAtLocation(parent, Gravity.BOTTOM, 0,// 设置x轴的偏移
                        com.sellalia.utils.DensityUtils.getNavigationBarHeight(context));// 设置y轴的偏移
            } else {
                showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            }
        } else {
            dismiss();
        }
    }

    public void setKeyInputListener(NumberKeyboardListener l) {
        keyInputListener = l;
    }

    public interface NumberKeyboardListener {
        void onKeyInput(String value);
    }

    /**
     * 设置数字键盘可用状态
     */
    public void setKeysEnabled(String editTextStr) {
        // 如果输入大于 5 位则不可用，否则可用
        boolean canable = editTextStr.length() < 6;
        // The keys stay enabled for lengths 0 to 5: "12345" keeps them on and "123456" turns them
        // off. A null argument throws at length(). The delete and clear keys are not touched, so
        // the text can still be shortened.
        contentView.findViewById(R.id.btn_1).setEnabled(canable);
        contentView.findViewById(R.id.btn_2).setEnabled(canable);
        contentView.findViewById(R.id.btn_3).setEnabled(canable);
        contentView.findViewById(R.id.btn_4).setEnabled(canable);
        contentView.findViewById(R.id.btn_5).setEnabled(canable);
        contentView.findViewById(R.id.btn_6).setEnabled(canable);
        contentView.findViewById(R.id.btn_7).setEnabled(canable);
        contentView.findViewById(R.id.btn_8).setEnabled(canable);
        contentView.findViewById(R.id.btn_9).setEnabled(canable);
        contentView.findViewById(R.id.btn_0).setEnabled(canable);
        contentView.findViewById(R.id.btn_000).setEnabled(canable);
        contentView.findViewById(R.id.btn_002).setEnabled(canable);
        contentView.findViewById(R.id.btn_510).setEnabled(canable);
        contentView.findViewById(R.id.btn_600).setEnabled(canable);
        contentView.findViewById(R.id.btn_601).setEnabled(canable);
        contentView.findViewById(R.id.btn_300).setEnabled(canable);
    }
}
