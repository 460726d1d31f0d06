/*
 * Shared bottom wheel picker for an exchange filter with three fixed entries that reports the
 * chosen text on confirm. getInstance builds the popup once and returns that same object until
 * release clears it. release acts only while canRelease is true and then sets it false, so later
 * calls do nothing until setCanRelease(true). Wheel scrolls reach onChanged, which keeps
 * selectedValue in step with the wheel's current item. The select button passes that value to the
 * listener, and every click closes the popup.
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

import com.lz.zs.R;
import com.sellalia.common.view.wheel.adapters.AbstractWheelTextAdapter;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.utils.DensityUtils;

import java.util.ArrayList;

public class ExchangePickerPopup extends PopupWindow implements View.OnClickListener, OnWheelChangedListener {
    private Context context;
    private View    rootView;
    private WheelView wheel;
    private ExchangeAdapter ExchangeAdapter;
    private ArrayList<String>   items;
    /**
     * Shared by all callers; only the Context given to the call that builds the popup is kept, and
     * later contexts are ignored.
     */
    private static ExchangePickerPopup instance;
    private OnExchangeSelectListener listener;

    private static boolean canRelease = true;//是否可以释放

    private String selectedValue;

    public interface OnExchangeSelectListener {
        public void onSelected(String value);
    }

    private ExchangePickerPopup(Context context) {
        items = new ArrayList<String>();
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.ql_view_market_picker, null);
        setContentView(rootView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        setAnimationStyle(android.R.style.Animation_Dialog);
        update();

        rootView.findViewById(R.id.btn_select).setOnClickListener(this);
        wheel = (WheelView) rootView.findViewById(R.id.wheel);
        initItems();
        wheel.setVisibleItems(3);
        wheel.setCurrentItem(0);

        wheel.addChangingListener(this);
    }

    /**
     * After release has cleared the instance, the next call builds a new popup bound to that
     * call's context.
     */
    public static ExchangePickerPopup getInstance(Context context) {
        if (instance == null)
            instance = new ExchangePickerPopup(context);

        return instance;
    }

    public static void setCanRelease(boolean release) {
        canRelease = release;
    }

    /**
     * Example: with canRelease true, the first release clears the instance and sets the flag
     * false; a second release then leaves any newly built instance in place.
     */
    public static void release() {
        if (canRelease) {
            instance = null;
            canRelease = false;
        }
    }

    /**
     * 根据交易所名称选择Item
     */
    public void selectItem(String exCode) {
        // Compares exCode with each entry by exact text equality, so the third entry moves the
        // wheel to index 2; an unknown or null code leaves the wheel where it was.
        int i = 0;
        for (String item : items) {
            if (TextUtils.equals(item, exCode)) {
                wheel.setCurrentItem(i);
                break;
            }
            i++;
        }
    }

    private void initItems() {
        items.clear();
        items.add("全部");
        items.add("上海");
        items.add("深圳");
        // The adapter holds the same list object, so it sees the three entries added above; its
        // current index starts at 0 to match the wheel.
        ExchangeAdapter = new ExchangeAdapter(context, items, 0, 20, 16);
        wheel.setViewAdapter(ExchangeAdapter);
        // The default value is item 0, matching the wheel, so confirming before any
        // scroll returns item 0.
        selectedValue = items.get(0); // 默认选择0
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

    @Override
    public void onClick(View v) {
        // Only btn_select reports; any other view falls through to the dismiss below.
        switch (v.getId()) {
            case R.id.btn_select:
                if (listener != null) {
                    listener.onSelected(selectedValue);
                }
                break;
            default:
                break;
        }
        dismiss();
    }

    public void setListener(OnExchangeSelectListener l) {
        listener = l;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The text is read from the wheel's current item, while newValue goes to the adapter so it
        // can track the highlighted index.
        selectedValue = (String) ExchangeAdapter.getItemText(wheel.getCurrentItem());
        ExchangeAdapter.setCurrentIndex(newValue);
    }

    /**
     * Row text goes into tvContent of ql_item_textview, and the row count is the size of the
     * shared list.
     */
    private class ExchangeAdapter extends AbstractWheelTextAdapter {
        private ArrayList<String> items;

        protected ExchangeAdapter(Context context, ArrayList<String> items, int current, int max, int size) {
            super(context, R.layout.ql_item_textview, 0, current, max, size);
            this.items = items;
            setItemTextResource(R.id.tvContent);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Concatenating with an empty string turns a null entry into the text null instead of
            // throwing.
            return "" + items.get(index);
        }
    }
}
