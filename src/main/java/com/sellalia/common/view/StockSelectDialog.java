/*
 * Shows one shared popup at the bottom of the screen with a three-row wheel of UnderlyingItem
 * entries and reports the chosen item to a StockSelectListener. getInstance creates the single
 * instance on its first call. The constructor builds the labels once from the markets list and
 * attaches them to the wheel. Turning the wheel updates selectedIndex through onChanged. A tap on
 * btn_select passes markets.get(selectedIndex) to the listener before the popup closes.
 * releaseInstance drops the shared instance, gated by the static resetEnabled flag.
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
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.view.wheel.adapters.AbstractWheelTextAdapter;
import com.sellalia.common.view.wheel.views.OnWheelChangedListener;
import com.sellalia.common.view.wheel.views.WheelView;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class StockSelectDialog extends PopupWindow implements View.OnClickListener, OnWheelChangedListener {
    /**
     * Starts true and is cleared by releaseInstance, so only one release succeeds until
     * setResetEnabled(true) is called again.
     */
    private static boolean resetEnabled = true;
    private Context context;
    private View contentView;
    private StockSelectListener marketSelectListener;
    private WheelView wheelView;
    private int selectedIndex = 0;
    /**
     * Replaced by the caller's list in the constructor; labels and selectedIndex index into it, so
     * its order has to match the wheel rows.
     */
    private List<UnderlyingItem> markets = new ArrayList<>();
    private ArrayList<String> labels = new ArrayList<>();
    private LabelWheelAdapter wheelAdapter;
    /**
     * Shared across callers; it keeps the Context and list from its first creation.
     */
    private static StockSelectDialog instance;

    private StockSelectDialog(Context context, List<UnderlyingItem> markets) {
        this.context = context;
        this.markets = markets;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.ql_view_market_picker, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        setAnimationStyle(android.R.style.Animation_Dialog);
        update();

        contentView.findViewById(R.id.btn_select).setOnClickListener(this);

        wheelView = (WheelView) contentView.findViewById(R.id.wheel);
        refreshLabels();
        wheelView.setVisibleItems(3);
        wheelView.setCurrentItem(0);
        wheelView.addChangingListener(this);
    }

    /**
     * Once an instance exists, later context and markets arguments are ignored, so a caller with a
     * different list still gets the old labels until releaseInstance succeeds.
     */
    public static StockSelectDialog getInstance(
            Context context, List<UnderlyingItem> markets) {
        if (instance == null)
            instance = new StockSelectDialog(context, markets);
        return instance;
    }

    public static void setResetEnabled(boolean resetEnabled) {
        StockSelectDialog.resetEnabled = resetEnabled;
    }

    /**
     * After one successful call, further calls do nothing, so an instance created later survives
     * release until setResetEnabled(true) is called.
     */
    public static void releaseInstance() {
        if (StockSelectDialog.resetEnabled) {
            StockSelectDialog.instance = null;
            StockSelectDialog.resetEnabled = false;
        }
    }

    /**
     * Matches against the full label text, so for an item with a code the argument must look like
     * "Name(CODE)", not the code alone; with no match the wheel position is left as it is.
     */
    public void selectLabel(String code) {
        int count = 0;
        for (String c : labels) {
            if (TextUtils.equals(c, code)) {
                wheelView.setCurrentItem(count);
                return;
            }
            count++;
        }
    }

    /**
     * Builds one label per item in list order: name " Gold " with code "AU" gives "Gold(AU)", and
     * an empty or null code gives just "Gold". A null name throws at trim().
     */
    private void refreshLabels() {
        labels.clear();
        for (UnderlyingItem market : markets) {
            if (TextUtils.isEmpty(market.code)) {
                labels.add(market.name.trim());
            } else {
                labels.add(market.name.trim() + "(" + market.code + ")");
            }
        }
        // Passes 0 as the starting current index and 20 and 16 as the two text sizes; the adapter
        // keeps a reference to the labels list itself.
        wheelAdapter = new LabelWheelAdapter(
                context, labels, 0, 20, 16);
        wheelView.setViewAdapter(wheelAdapter);
    }

    /**
     * Shows the popup at the bottom of the window, raised by the navigation bar height only on API
     * 21, or dismisses it if it is already showing.
     */
    public void toggle(View parent) {
        if (!isShowing()) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                showAtLocation(parent, Gravity.BOTTOM, 0,// 设置x轴的偏移
                        DensityUtils.getNavigationBarHeight(context));// 设置y轴的偏移
            } else {
                showAtLocation(parent, Gravity.BOTTOM, 0,
                        0);
            }
        } else {
            dismiss();
        }
    }

    /**
     * Any click routed here closes the popup, but only btn_select reports a choice; with an empty
     * markets list, markets.get(0) throws.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_select) {
            if (marketSelectListener != null) {
                marketSelectListener.onMarketSelected(markets.get(selectedIndex));
            }
        }
        dismiss();
    }

    public interface StockSelectListener {
        void onMarketSelected(UnderlyingItem market);
    }

    public void setOnMarketSelectListener(StockSelectListener l) {
        marketSelectListener = l;
    }

    /**
     * Reads the wheel's current item rather than newValue and passes it to the adapter;
     * selectedIndex stays 0 until the wheel first moves, which matches setCurrentItem(0) in the
     * constructor.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        selectedIndex = wheel.getCurrentItem();
        Logger.debug("cur:" + selectedIndex + "new:" + newValue);
        wheelAdapter.setCurrentIndex(selectedIndex);
    }

    /**
     * Text adapter over the label strings; it inflates ql_item_textview and writes each label into
     * its tvContent view.
     */
    private class LabelWheelAdapter extends AbstractWheelTextAdapter {
        private ArrayList<String> items;

        protected LabelWheelAdapter(Context context,
                                    ArrayList<String> items,
                                    int current,
                                    int textSizeItem,
                                    int textSizeNormol) {
            super(context, R.layout.ql_item_textview, 0,
                    current, textSizeItem, textSizeNormol);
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
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // String concatenation turns a null label into the text "null" instead of failing.
            return "" + items.get(index);
        }
    }
}
