/*
 * Shared bottom wheel picker over five fixed period entries that reports the chosen text and an
 * index on confirm. getInstance builds the popup once and returns that same object until release
 * clears it. release acts only while canRelease is true and then turns the flag off. Wheel changes
 * reach onChanged, which updates selectedValue and selectedIndex. The select button sends both
 * values to the listener, and every click closes the popup.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import com.sellalia.utils.Logger;

import java.util.ArrayList;

public class PeriodPickerPopup extends PopupWindow implements View.OnClickListener, OnWheelChangedListener {
    private Context context;
    private View    rootView;
    private WheelView wheel;
    private PeriodAdapter       adapter;
    private ArrayList<String>   items;
    private static PeriodPickerPopup instance;
    private OnPeriodSelectListener listener;

    private static boolean canRelease = true;//是否可以释放

    private String selectedValue;
    /**
     * Stays -1 until the wheel first reports a change, so confirming before any change sends the
     * first entry's text with index -1.
     */
    private int selectedIndex = -1;

    public interface OnPeriodSelectListener {
        public void onSelected(String value, int index);
    }

    private PeriodPickerPopup(Context context) {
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
        wheel.setCyclic(true);
        wheel.setCurrentItem(0);

        // The listener is added after setCurrentItem(0), so that first positioning is not reported
        // to onChanged.
        wheel.addChangingListener(this);
    }

    /**
     * After release has cleared the instance, the next call builds a new popup bound to that
     * call's context; until then, later contexts are ignored.
     */
    public static PeriodPickerPopup getInstance(Context context) {
        if (instance == null)
            instance = new PeriodPickerPopup(context);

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
     * 根据索引选择Item
     *
     * @param index 索引
     */
    public void selectItem(int index) {
        // The five entries take indices 0 to 4, and the index is passed to the wheel as given.
        wheel.setCurrentItem(index);
    }

    private void initItems() {
        items.clear();
        items.add("全部");
        items.add("当月");
        items.add("下月");
        items.add("下季");
        items.add("隔季");
        adapter = new PeriodAdapter(context, items, 0, 20, 16);
        wheel.setViewAdapter(adapter);
        // Matches the wheel's starting item, so confirming before any change sends this text.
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
        switch (v.getId()) {
            case R.id.btn_select:
                if (listener != null) {
                    // Sends the text and index last recorded by onChanged, or the defaults if no
                    // change has arrived.
                    listener.onSelected(selectedValue, selectedIndex);
                }
                break;
            default:
                break;
        }
        dismiss();
    }

    public void setListener(OnPeriodSelectListener l) {
        listener = l;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The text is read from the wheel's current item, while newValue goes to the adapter to
        // track the highlighted index.
        selectedValue = (String) adapter.getItemText(wheel.getCurrentItem());
        Logger.debug("index"+wheel.getCurrentItem()+"newValue:"+newValue);
        this.selectedIndex = newValue - 1;
        adapter.setCurrentIndex(newValue);
    }

    /**
     * Row text goes into tvContent of ql_item_textview, and the row count is the size of the
     * shared list.
     */
    private class PeriodAdapter extends AbstractWheelTextAdapter {
        private ArrayList<String> items;

        protected PeriodAdapter(Context context, ArrayList<String> items, int current, int max, int size) {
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
            return "" + items.get(index);
        }
    }
}
