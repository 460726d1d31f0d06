/*
 * Shows a bottom popup keypad for entering a price or picking a named price type, and reports
 * every change through OnValueChangeListener. Digit and point keys build a numeric string in
 * inputBuffer, capped at seven characters. Plus and minus parse that string as a BigDecimal, shift
 * it by one step and write it back rounded to decimalPlaces. A price-type button clears the
 * buffer, drops hasInput and sends the type's label instead of a number, so the listener receives
 * either the typed number or a label. hasInput links these paths: plus and minus act only while it
 * is true, digit keys set it, and delete resets it once the buffer empties.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lz.zs.R;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.NumberUtils;

import java.math.BigDecimal;

/**
 * 说明：自定义价格键盘
 */
public class PriceKeyboard extends PopupWindow implements View.OnClickListener {
    private Context context;
    private View contentView;

    /**
     * Typed price text; every key handler edits it in place, and the digit and action listeners
     * send its whole contents rather than the single key pressed.
     */
    private StringBuilder inputBuffer = new StringBuilder();
    private OnValueChangeListener valueChangeListener;//输入监听器
    /**
     * Label of the chosen price type; when the constructor gets hasInput true it instead carries
     * the starting number, which is copied into the buffer.
     */
    private String priceTypeLabel = "";//价格类型
    /**
     * True while the buffer holds a typed number; plus and minus do nothing while it is false,
     * which covers an empty buffer and the state right after a price type was picked.
     */
    private boolean hasInput = false;//当前内容是否为手动输入的数字
    /**
     * Scale that the plus and minus results are rounded to, e.g. 2 turns 12.3 into 12.30.
     */
    private int decimalPlaces = 1;//小数位数
    private int marketType = 0;//市场

    public PriceKeyboard(Context context, String priceTypeLabel, boolean hasInput, int decimalPlaces, int marketType) {
        this.context = context;
        this.hasInput = hasInput;
        this.priceTypeLabel = priceTypeLabel;
        this.decimalPlaces = decimalPlaces;
        this.marketType = marketType;
        // Seeds the buffer with the given starting text so plus, minus and delete work on it at
        // once. Plus and minus parse the buffer with new BigDecimal, so a caller passing hasInput
        // true must pass a numeric string such as "12.5", not a label.
        if (hasInput) {
            inputBuffer.append(priceTypeLabel);//初始化value
        }

        // 加载主布局
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.ql_keyboard_price, null);

        // 设置PopupWindow的View
        setContentView(contentView);
        // 设置弹出窗体的宽
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可获得焦点
        setFocusable(true);
        // With focusable set and a background drawable assigned below, a touch outside the popup
        // dismisses it.
        setOutsideTouchable(true);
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
     * 初始化下方输入键盘监听事件
     */
    private void initButtons() {
        LinearLayout ll_sh = (LinearLayout) contentView.findViewById(R.id.ll_sh);
        LinearLayout ll_sz = (LinearLayout) contentView.findViewById(R.id.ll_sz);

        ll_sh.setVisibility(View.GONE);
        ll_sz.setVisibility(View.GONE);

        // Market codes 1 and 18 show the ll_sh row, and 2 and 19 show the ll_sz row. The two sets
        // do not overlap, so at most one row is visible, and any other code hides both.
        if (marketType == 1 || marketType == 18) {//沪市
            ll_sh.setVisibility(View.VISIBLE);
        } else {
            ll_sh.setVisibility(View.GONE);
        }
        if (marketType == 2 || marketType == 19) {//深市
            ll_sz.setVisibility(View.VISIBLE);
        } else {
            ll_sz.setVisibility(View.GONE);
        }

        // 价格类型
        contentView.findViewById(R.id.btn_dsj).setOnClickListener(this);
        contentView.findViewById(R.id.btn_gdj).setOnClickListener(this);
        contentView.findViewById(R.id.btn_ztj).setOnClickListener(this);
        contentView.findViewById(R.id.btn_dtj).setOnClickListener(this);


        // 市价类型
        contentView.findViewById(R.id.btn_sjzx).setOnClickListener(this);
        contentView.findViewById(R.id.btn_sjfok).setOnClickListener(this);
        contentView.findViewById(R.id.btn_sjioc).setOnClickListener(this);

        //深圳价格类型
        contentView.findViewById(R.id.btn_sz1).setOnClickListener(this);
        contentView.findViewById(R.id.btn_sz2).setOnClickListener(this);
        contentView.findViewById(R.id.btn_sz3).setOnClickListener(this);
        contentView.findViewById(R.id.btn_sz4).setOnClickListener(this);
        contentView.findViewById(R.id.btn_sz5).setOnClickListener(this);

        // 数字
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
        contentView.findViewById(R.id.iv_point).setOnClickListener(numberClickListener);

        // 删除、加，减
        contentView.findViewById(R.id.iv_del).setOnClickListener(actionClickListener);
        contentView.findViewById(R.id.iv_plus).setOnClickListener(actionClickListener);
        contentView.findViewById(R.id.iv_minus).setOnClickListener(actionClickListener);
    }

    //价格加减按钮---加：
    private void handleKeyEventPlus() {
        // With hasInput false the buffer may be empty, so the step is skipped and
        // actionClickListener still sends the unchanged text.
        if (!hasInput) {
            return;
        }
        BigDecimal bigDecimal = new BigDecimal(inputBuffer.toString());
        // The step comes from NumberUtils.toDecimal with 1 and decimalPlaces and passes through a
        // float before becoming a BigDecimal, so the setScale below is what fixes the number of
        // decimals shown.
        float f = NumberUtils.toDecimal(1.0F, decimalPlaces, decimalPlaces);
        BigDecimal step = new BigDecimal(f);
        BigDecimal add = bigDecimal.add(step);
        // HALF_UP rounding at decimalPlaces keeps the text at a fixed scale, e.g. 12.345 at scale
        // 2 becomes 12.35.
        BigDecimal finalBigDecimal = add.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
        String finalValue = String.valueOf(finalBigDecimal);
        // A result of seven or more characters, such as "100000.0", is dropped: the buffer keeps
        // its old value, and the listener is then sent that unchanged text.
        if (finalValue.length() >= 7) return;
        inputBuffer.replace(0, inputBuffer.length(), finalValue);
    }

    //价格加减按钮---减：
    private void handleKeyEventMinus() {
        // Works like plus but subtracts, so a result can go below zero, e.g. "0.5" minus a larger
        // step. The minus sign then counts toward the seven-character limit.
        if (!hasInput) {
            return;
        }
        BigDecimal bigDecimal = new BigDecimal(inputBuffer.toString());
        float f = NumberUtils.toDecimal(1, decimalPlaces, decimalPlaces);
        BigDecimal step = new BigDecimal(f);
        BigDecimal add = bigDecimal.subtract(step);
        BigDecimal finalBigDecimal = add.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
        String finalValue = String.valueOf(finalBigDecimal);
        if (finalValue.length() >= 7) return;
        inputBuffer.replace(0, inputBuffer.length(), finalValue);
    }

    /**
     * 数字、小数点 view 点击事件
     */
    private View.OnClickListener numberClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // A full seven-character buffer such as "12345.6" ignores every key, including the
            // point, and the listener is not called.
            if (inputBuffer.length() >= 7) return;
            int id = view.getId();
            if (id == R.id.btn_0) {
                // A buffer that is exactly "0" takes no further digit, so "05" or "00" cannot be
                // formed; the point key is still allowed and turns it into "0.".
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("0");
            } else if (id == R.id.btn_1) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("1");
            } else if (id == R.id.btn_2) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("2");
            } else if (id == R.id.btn_3) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("3");
            } else if (id == R.id.btn_4) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("4");
            } else if (id == R.id.btn_5) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("5");
            } else if (id == R.id.btn_6) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("6");
            } else if (id == R.id.btn_7) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("7");
            } else if (id == R.id.btn_8) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("8");
            } else if (id == R.id.btn_9) {
                if (inputBuffer.length() == 1 && TextUtils.equals("0", inputBuffer.toString()))
                    return;
                inputBuffer.append("9");
            } else if (id == R.id.iv_point) {
                // The point needs at least one character before it and may appear only once, so
                // both "" and "1.2" ignore it.
                if (inputBuffer.length() == 0) return;
                if (inputBuffer.toString().contains("."))
                    return;
                inputBuffer.append(".");
            }
            // Reached only after a character was appended, since each refused key returns first;
            // it marks the buffer as numeric and sends its new text.
            hasInput = true;
            if (valueChangeListener != null) {
                valueChangeListener.onValueChanged(inputBuffer.toString());
            }
        }
    };

    /**
     * 删除、加、减 view 点击事件
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.iv_del) {
                // Delete removes the last character and does nothing on an empty buffer. Emptying
                // the buffer clears hasInput, so plus and minus stay inactive until a digit is
                // typed again.
                if (inputBuffer.length() > 0) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                if (inputBuffer.length() == 0) {
                    hasInput = false;
                }
            } else if (id == R.id.iv_plus) {//加
                handleKeyEventPlus();
            } else if (id == R.id.iv_minus) {//减
                handleKeyEventMinus();
            }
            // Sent after every delete, plus or minus press, even when the buffer did not change
            // because it was empty, hasInput was false or a step result was too long.
            if (valueChangeListener != null) {
                valueChangeListener.onValueChanged(inputBuffer.toString());
            }
        }
    };

    //显示popWindow
    public void show(View view) {
        // A call while the popup is already open closes it, so the same method both opens and
        // closes it.
        if (!isShowing()) {
            // Only on API level 21 is the popup raised from the bottom by the value
            // DensityUtils.getNavigationBarHeight returns; other levels place it at the bottom
            // edge.
            if (Build.VERSION.SDK_INT == 21) {
                showAtLocation(view, Gravity.BOTTOM, 0, DensityUtils.getNavigationBarHeight(context));
            } else {
                showAtLocation(view, Gravity.BOTTOM, 0, 0);
            }
        } else {
            dismiss();
        }
    }

    /**
     * 弹框显示在view上方
     */
    public void showAbove(View parent) {
        int[] viewLocation = new int[2];
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the content reports its natural
        // height before the popup is shown.
        contentView.measure(0, 0);
        int height = contentView.getMeasuredHeight();
        parent.getLocationOnScreen(viewLocation);
        if (!isShowing()) {
            if (Build.VERSION.SDK_INT == 21) {
                // The popup's top is set the measured height above the parent's top edge, so the
                // two edges meet. E.g. a parent at y 1200 with a 480-pixel keypad gives y 720.
                // Gravity 0 makes the offsets count from the top-left.
                showAtLocation(parent, 0, 0, viewLocation[1] - height);
            } else {
                showAtLocation(parent, 0, 0, viewLocation[1] - height);
            }
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Any price-type button ends numeric entry: hasInput drops so plus and minus stop working,
        // and the buffer is emptied below so the next digit starts a fresh number.
        hasInput = false;
        int id = view.getId();
        if (id == R.id.btn_dsj) {
            priceTypeLabel = "对手价";
        } else if (id == R.id.btn_gdj) {
            priceTypeLabel = "挂单价";
        } else if (id == R.id.btn_ztj) {
            priceTypeLabel = "涨停价";
        } else if (id == R.id.btn_dtj) {
            priceTypeLabel = "跌停价";
        } else if (id == R.id.btn_sjzx) {
            priceTypeLabel = "市价转限";
        } else if (id == R.id.btn_sjfok) {
            priceTypeLabel = "市价FOK";
        } else if (id == R.id.btn_sjioc) {
            priceTypeLabel = "市价IOC";

        } else if (id == R.id.btn_sz1) {
            priceTypeLabel = "对方最优价";
        } else if (id == R.id.btn_sz2) {
            priceTypeLabel = "本方最优价";
        } else if (id == R.id.btn_sz3) {
            priceTypeLabel = "即时成交剩余撤销";
        } else if (id == R.id.btn_sz4) {
            priceTypeLabel = "五档即成剩撤";
        } else if (id == R.id.btn_sz5) {
            priceTypeLabel = "全额成交或撤销";
        }

        inputBuffer.delete(0, inputBuffer.length());
        // Unlike the key listeners, this sends the chosen label rather than the buffer text.
        if (valueChangeListener != null) {
            valueChangeListener.onValueChanged(priceTypeLabel);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.valueChangeListener = listener;
    }


    /**
     * Receives either the current number text or a price-type label, depending on which key was
     * pressed; an empty string means the buffer was emptied.
     */
    public interface OnValueChangeListener {
        /**
         * 输入内容或价格类型变化时回调
         *
         * @param text 当前输入内容或所选价格类型
         */
        void onValueChanged(String text);
    }
}
