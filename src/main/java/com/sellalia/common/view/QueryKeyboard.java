/*
 * Shows a bottom popup keypad that collects digits for a query and reports the whole entered text
 * after each change. Number keys append fixed strings, some several characters long, to
 * inputBuffer. Delete removes one character and clear empties it, and each then notifies
 * OnInputChangeListener. setValue replaces the text without a callback, so a caller can preload a
 * value and later keys continue from it.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lz.zs.R;
import com.sellalia.utils.DensityUtils;

/**
 * 说明：自定义的查询键盘
 */
public class QueryKeyboard extends PopupWindow {
    private static final String TAG = "m";
    private Context context;
    private View contentView;// 加载的布局对象

    /**
     * Text entered so far; nothing limits its length or checks for leading zeros, so it can hold
     * any run of digits.
     */
    private StringBuilder inputBuffer = new StringBuilder();
    private OnInputChangeListener inputListener = null;

    /**
     * 构造函数
     */
    public QueryKeyboard(Context context) {
        this.context = context;

        // 加载自定义布局
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.ql_keyboard_queryhy, null);
        // 设置布局
        setContentView(contentView);

        // 设置弹出窗体的宽
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 弹出窗体不获取焦点，外部不可触
        setFocusable(false);
        setOutsideTouchable(false);
        update();
        setBackgroundDrawable(new ColorDrawable(0));
        // 设置弹出窗体动画效果
        setAnimationStyle(android.R.style.Animation_Dialog);//动画效果

        //手机底部收起按钮点击事件
        contentView.findViewById(R.id.iv_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        initButtons();
    }

    /**
     * 初始化按钮
     */
    private void initButtons() {
        // delete
        contentView.findViewById(R.id.btn_del).setOnClickListener(clearClickListener);
        contentView.findViewById(R.id.btn_clean).setOnClickListener(clearClickListener);

        // num
        contentView.findViewById(R.id.btn_0).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_1).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_2).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_3).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_4).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_5).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_6).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_7).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_8).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_9).setOnClickListener(numberClickListener);
        // Besides single digits, these keys append multi-character strings: 00, 000, 10, 100, 1000
        // and 10000.
        contentView.findViewById(R.id.btn_00).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_000).setOnClickListener(numberClickListener);

        contentView.findViewById(R.id.btn_10).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_100).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_1000).setOnClickListener(numberClickListener);
        contentView.findViewById(R.id.btn_10000).setOnClickListener(numberClickListener);

    }

    /**
     * 数字 view 点击事件
     */
    private View.OnClickListener numberClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Stays empty for an unmatched id, in which case nothing is appended but the listener
            // is still called; every registered key matches one branch.
            String keyText = "";
            int id = view.getId();
            if (id == R.id.btn_0) {
                keyText = "0";
            } else if (id == R.id.btn_1) {
                keyText = "1";
            } else if (id == R.id.btn_2) {
                keyText = "2";
            } else if (id == R.id.btn_3) {
                keyText = "3";
            } else if (id == R.id.btn_4) {
                keyText = "4";
            } else if (id == R.id.btn_5) {
                keyText = "5";
            } else if (id == R.id.btn_6) {
                keyText = "6";
            } else if (id == R.id.btn_7) {
                keyText = "7";
            } else if (id == R.id.btn_8) {
                keyText = "8";
            } else if (id == R.id.btn_9) {
                keyText = "9";
            } else if (id == R.id.btn_10) {
                // These keys append their whole text, e.g. buffer "5" followed by the 100 key
                // becomes "5100", not 500 or 105.
                keyText = "10";
            } else if (id == R.id.btn_100) {
                keyText = "100";
            } else if (id == R.id.btn_1000) {
                keyText = "1000";
            } else if (id == R.id.btn_10000) {
                keyText = "10000";
            } else if (id == R.id.btn_00) {
                keyText = "00";
            } else if (id == R.id.btn_000) {
                keyText = "000";
            }
            inputBuffer.append(keyText);
            if (inputListener != null) {
                inputListener.onInputChanged(inputBuffer.toString());
            }
        }
    };

    /**
     * 删除、清空 view 点击事件
     */
    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_del) {
                // Delete on an empty buffer returns before the listener, so no callback fires when
                // nothing changed. Clear has no such check and reports "" even when the buffer is
                // already empty.
                if (inputBuffer.length() == 0) {
                    return;//阻止监听
                }
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            } else if (id == R.id.btn_clean) {
                inputBuffer.delete(0, inputBuffer.length());
            }
            if (inputListener != null) {
                inputListener.onInputChanged(inputBuffer.toString());
            }
        }
    };

    public void setValue(String value) {
        // Replaces the contents without notifying the listener; StringBuilder appends a null value
        // as the text "null".
        inputBuffer.delete(0, inputBuffer.length());
        inputBuffer.append(value);
    }

    //显示popWindow
    public void show(View view) {
        if (!isShowing()) {//使用isShowing（）方法来判断是否已经显示
            // Only on API level 21 is the popup raised by the value
            // DensityUtils.getNavigationBarHeight returns; a second call while it is open
            // dismisses it.
            if (Build.VERSION.SDK_INT == 21) {
                //Android 5.0
                showAtLocation(view, Gravity.BOTTOM, 0, DensityUtils.getNavigationBarHeight(context));
            } else {
                showAtLocation(view, Gravity.BOTTOM, 0, 0);
            }
        } else {
            dismiss();
        }
    }

    public void setOnInputChangeListener(OnInputChangeListener onInputChangeListener) {
        this.inputListener = onInputChangeListener;
    }


    // 输入监听
    public interface OnInputChangeListener {
        /**
         * Called with the full buffer text after each key, delete or clear, not with the single
         * key pressed.
         */
        public void onInputChanged(String input);
    }
}
