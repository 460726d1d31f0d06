/*
 * Shows a bottom popup of price-type buttons and reports the text of whichever button is pressed.
 * The showAlternateButtons flag passed to the constructor decides once, in initButtons, which of
 * the six buttons are visible. Each press copies the button's current text into selectedText and
 * sends it to OnPriceSelectListener. The popup stays open after a press, and show toggles it open
 * or closed.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lz.zs.R;

/**
 * 说明：价格类型选择键盘
 */
public class SubPriceKeyboard extends PopupWindow implements View.OnClickListener {
    private View contentView;

    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;

    private String selectedText;
    private OnPriceSelectListener listener;
    private boolean showAlternateButtons;// 为true时只显示btn_4和btn_6

    public SubPriceKeyboard(Context context, boolean showAlternateButtons) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showAlternateButtons = showAlternateButtons;
        contentView = inflater.inflate(R.layout.ql_keyboard_sub_price, null);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 宽
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);// 高
        // With focusable and outside-touchable set and the background drawable assigned below, a
        // touch outside the popup dismisses it.
        setFocusable(true);// 焦点
        setOutsideTouchable(true);// 可触
        update();// 刷新状态
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(android.R.style.Animation_Dialog);// 动画效果

        //手机底部收起按钮点击事件
        contentView.findViewById(R.id.iv_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        initButtons();
    }

    private void initButtons() {
        button1 = (Button) contentView.findViewById(R.id.btn_1);
        button2 = (Button) contentView.findViewById(R.id.btn_2);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);

        button3 = (Button) contentView.findViewById(R.id.btn_3);
        button4 = (Button) contentView.findViewById(R.id.btn_4);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);

        button5 = (Button) contentView.findViewById(R.id.btn_5);
        button6 = (Button) contentView.findViewById(R.id.btn_6);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);

        // btn_4 is visible in both modes; false shows btn_1 to btn_5 and hides btn_6, which
        // appears only when the flag is true.
        if (showAlternateButtons) {
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.VISIBLE);
            button5.setVisibility(View.GONE);
            button6.setVisibility(View.VISIBLE);
        } else {
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.VISIBLE);
            button5.setVisibility(View.VISIBLE);
            button6.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The reported value is the button's displayed text from the layout, not a fixed string,
        // so changing a label in the layout changes what the listener receives.
        int id = view.getId();
        if (id == R.id.btn_1) {
            selectedText = button1.getText().toString();
        } else if (id == R.id.btn_2) {
            selectedText = button2.getText().toString();
        } else if (id == R.id.btn_3) {
            selectedText = button3.getText().toString();
        } else if (id == R.id.btn_4) {
            selectedText = button4.getText().toString();
        } else if (id == R.id.btn_5) {
            selectedText = button5.getText().toString();
        } else if (id == R.id.btn_6) {
            selectedText = button6.getText().toString();
        }

        // A press with no listener still updates selectedText. The popup is not dismissed here, so
        // the caller closes it if needed.
        if (listener != null) {
            listener.onPriceChosen(selectedText);
        }
    }

    //显示popWindow
    public void show(View view) {
        if (!isShowing()) {
            // Anchored at the bottom edge with no offset on every API level; a call while the
            // popup is open dismisses it instead.
            showAtLocation(view, Gravity.BOTTOM, 0, 0);
        } else {
            dismiss();
        }
    }

    // 设置菜单项点击监听器
    public void setOnPriceSelectListener(OnPriceSelectListener listener) {
        this.listener = listener;
    }


    public void onSelectionChanged(String text) {

    }


    public interface OnPriceSelectListener {
        /**
         * Receives the displayed text of the pressed button.
         */
        void onPriceChosen(String text);
    }
}
