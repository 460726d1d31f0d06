/*
 * A compound row view that shows one CellData, turns the typed quantity into an amount and a
 * negative stop-loss figure, and lets the user place an order for that cell. setCell must come
 * first: until a cell is set, the quantity watcher and the order button do nothing. Each accepted
 * edit of the quantity field writes the new count straight back into the caller's CellData. The
 * order button then hands that same object to OnPlaceOrderListener, or shows a toast when the
 * count is zero. updateState only changes colors and arrow images and touches no data.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lz.zs.R;

import java.util.Locale;

public class RiseFallCellView extends LinearLayout {

    private Context context;
    private TextView amountText;
    private TextView yieldText;
    private TextView takeProfitText;
    private TextView stopLossText;
    private TextView addAmountText;
    private EditText amountEdit;

    private Button placeOrderButton;
    private LinearLayout placeOrderLayout;
    private LinearLayout borderLayout;
    private ImageView upImage;
    private ImageView downImage;

    /**
     * Shared with the caller, not copied: AmountWatcher writes cell.count here, so the object
     * later passed to onPlaceOrder carries the quantity currently typed.
     */
    private CellData cell;

    /**
     * Public and optional; while null, taps on the order button are ignored.
     */
    public OnPlaceOrderListener listener;

    public RiseFallCellView(Context context) {
        super(context);
        initViews(context);
    }

    public RiseFallCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Passing this as the root attaches the layout's children to this LinearLayout, so the
        // findViewById calls below find them.
        inflate(context, R.layout.rise_fall_cell_item, this);
        amountText = (TextView) findViewById(R.id.txt_zjtr);
        yieldText = (TextView) findViewById(R.id.txt_ylgl);
        takeProfitText = (TextView) findViewById(R.id.txt_zdsy);
        stopLossText = (TextView) findViewById(R.id.txt_zdks);
        amountEdit = (EditText) findViewById(R.id.et_amount);
        // Added before any cell exists; the watcher returns early while cell is null.
        amountEdit.addTextChangedListener(new AmountWatcher());
        placeOrderButton = (Button) findViewById(R.id.btn_prace_order);
        upImage = (ImageView) findViewById(R.id.image_up);
        downImage = (ImageView) findViewById(R.id.image_down);
        placeOrderLayout = (LinearLayout) findViewById(R.id.btn_place_order);
        borderLayout = (LinearLayout) findViewById(R.id.line_view_border);
        placeOrderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && cell != null) {
                    // A zero count, for example after the field is cleared, shows a toast and
                    // never reaches the listener.
                    if (cell.count == 0) {
                        Toast.makeText(context, context.getString(R.string.txt_input_wt_num), Toast.LENGTH_SHORT).show();
                    } else {
                        listener.onPlaceOrder(cell);
                    }
                }
            }
        });

        addAmountText = (TextView) findViewById(R.id.txt_amount_add);
        addAmountText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds one to the typed quantity. For example, "7" becomes "8". Empty text, or
                // text that Integer.parseInt rejects, becomes "1". The setText fires
                // AmountWatcher, which recomputes the amounts and reverts the change if the new
                // text is longer than three characters, as when "999" becomes "1000".
                String amount = amountEdit.getText().toString();
                if (TextUtils.isEmpty(amount)) {
                    amountEdit.setText("1");
                } else {
                    try {
                        int temp = Integer.parseInt(amount);
                        amountEdit.setText(String.valueOf(temp + 1));
                    } catch (Exception e) {
                        amountEdit.setText("1");
                    }
                }
                // Keeps the caret after the last digit once the text is replaced.
                amountEdit.setSelection(amountEdit.getText().length());
            }
        });
    }

    /**
     * colorRes is used twice, as the button's text color and as the background color of
     * placeOrderLayout, while bgRes is applied as a background resource to the border.
     */
    private void updateColors(int bgRes, int colorRes) {
        placeOrderButton.setTextColor(ContextCompat.getColor(context, colorRes));
        placeOrderLayout.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        borderLayout.setBackgroundResource(bgRes);
    }

    /**
     * downImageRes is set even when downState hides the down image, so it is already in place when
     * the image is next shown.
     */
    public void updateState(int bgRes, int colorRes, int downImageRes, boolean upState, boolean downState) {
        updateColors(bgRes, colorRes);
        upImage.setVisibility(upState ? VISIBLE : GONE);
        downImage.setVisibility(downState ? VISIBLE : GONE);
        downImage.setImageResource(downImageRes);
    }

    /**
     * Stores the cell first and shows its price-based defaults. It then fills the quantity field,
     * which fires AmountWatcher and replaces the amount and stop-loss texts with count times
     * price. For example, price 50 and count 2 end as "100元" and "-100元". Any exception, such as a
     * null cell, is printed and swallowed.
     */
    public void setCell(CellData cell) {
        try {
            this.cell = cell;
            amountText.setText(String.format(Locale.CHINA, "%d元", cell.price));
            yieldText.setText(cell.name);
            takeProfitText.setText(cell.limitText);
            // A zero price is shown without the minus sign, so the field reads "0元" rather than
            // "-0元".
            if (cell.price == 0) {
                stopLossText.setText(String.format(Locale.CHINA, "%d元", cell.price));
            } else {
                stopLossText.setText(String.format(Locale.CHINA, "-%d元", cell.price));
            }


            if (cell.count != 0) {
                amountEdit.setText(String.valueOf(cell.count));
                amountEdit.setSelection(amountEdit.getText().length());
            } else {
                // Clearing the field makes the watcher set cell.count to 0; the zero texts are
                // then written explicitly.
                amountEdit.setText("");
                amountText.setText("0元");
                stopLossText.setText("0元");
                amountEdit.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the amount and stop-loss texts and cell.count in step with the quantity field. It acts
     * in onTextChanged, so it runs for user typing and for every setText in this class.
     */
    private class AmountWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String txt = s.toString();
            if (cell != null) {
                try {
                    // Text of at most three characters is accepted, so the largest quantity is
                    // 999. Text that does not parse is printed by the catch below and leaves the
                    // count and texts unchanged.
                    if (txt.length() <= 3) {
                        int intValue;
                        if (TextUtils.isEmpty(txt)) {
                            intValue = 0;
                        } else {
                            intValue = Integer.valueOf(txt);
                        }
                        // Example: text "3" with price 20 gives 60, shown as "60元" and "-60元"; an
                        // empty field gives 0 and both read "0元".
                        int ylglValue = intValue * cell.price;
                        amountText.setText(String.format(Locale.CHINA, "%d元", ylglValue));
                        if (ylglValue == 0) {
                            stopLossText.setText(String.format(Locale.CHINA, "%d元", ylglValue));
                        } else {
                            stopLossText.setText(String.format(Locale.CHINA, "-%d元", ylglValue));
                        }
                        // This write-back is what the order button later checks and sends.
                        cell.count = intValue;
                        if (intValue == 0) {
                            amountEdit.setSelection(0);
                        } else {
                            amountEdit.setSelection(amountEdit.getText().length());
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.txt_max_wt_num), Toast.LENGTH_SHORT).show();
                        // The listener is detached around the revert so that setText does not
                        // re-enter this method. The last accepted count is restored, so typing a
                        // fourth digit into "123" shows "123" again.
                        amountEdit.removeTextChangedListener(this);
                        amountEdit.setText(String.valueOf(cell.count));
                        amountEdit.setSelection(amountEdit.getText().length());
                        amountEdit.addTextChangedListener(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    public interface OnPlaceOrderListener {
        void onPlaceOrder(CellData cell);
    }

    /**
     * Data for one row. The enclosing view reads its private fields price, count, name and
     * limitText directly, which Java allows for a nested class. limitText and count start as "无限"
     * and 1, so a fresh cell shows quantity 1 in the edit field.
     */
    public static class CellData{
        private String limitText = "无限";
        private int price;
        private int count = 1;
        private String name;
        private String code;
        private int holdNum;
        private int bail;
        private int maxNum;
        private double ratio;

        public void setRatio(double ratio) {
            this.ratio = ratio;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setBail(int bail) {
            this.bail = bail;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setHoldNum(int holdNum) {
            this.holdNum = holdNum;
        }

        public void setMaxNum(int maxNum) {
            this.maxNum = maxNum;
        }

        public int getPrice() {
            return price;
        }

        public int getBail() {
            return bail;
        }

        public int getCount() {
            return count;
        }

        public int getMaxNum() {
            return maxNum;
        }

        public String getCode() {
            return code;
        }

        public double getRatio() {
            return ratio;
        }
    }
}
