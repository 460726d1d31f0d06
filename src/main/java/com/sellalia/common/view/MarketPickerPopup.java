/*
 * Bottom popup with one wheel over a list of strings, kept as a single shared instance.
 * getInstance builds it only when none exists, so later calls return the cached popup with its
 * original items, listener and index. Moving the wheel updates selectedIndex and the adapter's
 * current index. The select button reports the item text and index, dismisses, and clears the
 * shared instance so the next getInstance builds a new popup. A popup closed by an outside touch
 * stays cached.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.lz.zs.R;
import com.sellalia.common.view.wheel.adapters.AbstractWheelTextAdapter;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MarketPickerPopup extends PopupWindow implements View.OnClickListener,
        OnWheelChangedListener {

    private WheelView wheelView;
    private MarketAdapter adapter;
    private OnMarketSelectedListener listener;
    private int selectedIndex = 0;
    private List<String> items = new ArrayList<>();
    private View contentView;
    private Context context;
    /**
     * The shared popup; only a select-button click sets it back to null.
     */
    private static MarketPickerPopup instance;

    public static MarketPickerPopup getInstance(Context context, List<String> items,
                                                OnMarketSelectedListener listener, int selectIndex) {

        if (instance == null) {
            instance = new MarketPickerPopup(context, items, listener, selectIndex);
        }

        return instance;
    }

    /**
     * selectIndex must be a valid position in items, since it becomes both the wheel position and
     * the adapter's current index.
     */
    private MarketPickerPopup(Context context, List<String> items, OnMarketSelectedListener listener,
                              int selectIndex) {

        this.context = context;
        this.items = items;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.ql_view_market_picker, null);
        setContentView(contentView);

        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        setAnimationStyle(android.R.style.Animation_Dialog);
        update();

        contentView.findViewById(R.id.btn_select).setOnClickListener(this);

        wheelView = (WheelView) contentView.findViewById(R.id.wheel);
        setupAdapter();
        wheelView.setVisibleItems(3);
        selectedIndex = selectIndex;
        wheelView.setCurrentItem(selectedIndex);
        wheelView.addChangingListener(this);
        adapter.setCurrentIndex(selectedIndex);
    }

    private void setupAdapter() {
        // 0 is only a starting index that the constructor overwrites with selectIndex; 20 and 16
        // go in as maxsize and minsize.
        adapter = new MarketAdapter(context, items, 0, 20
                , 16);
        wheelView.setViewAdapter(adapter);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Reads the wheel's own position rather than newValue; the log line prints both for
        // comparison.
        selectedIndex = wheel.getCurrentItem();
        Logger.debug("cur:" + selectedIndex + "new:" + newValue);
        adapter.setCurrentIndex(selectedIndex);
    }

    public void toggle(View parent) {
        if (!this.isShowing()) {
            // Placed at the bottom of parent's window, raised by the navigation bar height only on
            // API level 21.
            if (android.os.Build.VERSION.SDK_INT == 21) {
                this.showAtLocation(parent, Gravity.BOTTOM,
                        0, DensityUtils.getNavigationBarHeight(context));
            } else {
                this.showAtLocation(parent, Gravity.BOTTOM,
                        0, 0);
            }
        } else {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                if (listener != null) {
                    // items must be non-empty here, since get throws IndexOutOfBoundsException on
                    // an empty list.
                    listener.onSelected(items.get(selectedIndex), selectedIndex);
                }
                this.dismiss();
                instance = null;
                break;
        }
    }

    private class MarketAdapter extends AbstractWheelTextAdapter {
        private List<String> items;

        protected MarketAdapter(Context context, List<String> items, int current, int maxsize
                , int minsize) {

            // The item text id passed as 0 is replaced right away by setItemTextResource with the
            // text view from the item layout.
            super(context, R.layout.ql_item_textview, 0, current, maxsize, minsize);
            this.items = items;
            setItemTextResource(R.id.tvContent);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            return view;
        }

        @Override
        public int getItemsCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Concatenating with "" turns a null entry into the text "null" instead of throwing.
            return "" + items.get(index);
        }
    }

    public interface OnMarketSelectedListener {
        void onSelected(String itemValue, int index);
    }
}
