/*
 * Wraps a TrendView in a frame and lays a see-through popup list over it that shows the figures
 * for the minute selected on the chart. The two-argument constructor builds the chart, the popup
 * and a move listener. The chart reports each crosshair change through that listener, which stores
 * the visibility, the selected point and the coordinates, then calls refreshPopup. setRealStock
 * must supply the base price, decimals and volume unit before the popup figures make sense, and
 * setTrendData only forwards the series to the chart. The one-argument constructor creates no
 * chart, so with it the public methods return at once.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.ResultContainer;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TrendInfo;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class TrendLayout extends FrameLayout {

    private TrendView trendView;

    /**
     * baseValue and priceDecimals are copied from the stock in setRealStock and drive the price,
     * change and percent formatting in refreshPopup.
     */
    private int baseValue;// 涨跌基准价
    private int priceDecimals;// 价格小数位

    private Context context;
    private FrameLayout.LayoutParams popupParams;

    /**
     * True for markets 1 and 2, and chooses the popup rows that show amount instead of change and
     * open interest.
     */
    private boolean isSpecialMarket;
    /**
     * Divides open interest in the popup, and stays 1 until setRealStock replaces it.
     */
    private int volumeUnit = 1;
    /**
     * touchRawX, touchX, touchY and popupVisible hold the last values the chart's move listener
     * reported, and refreshPopup reads them.
     */
    private float touchRawX = 0;
    private TypedListAdapter<PopupItem> popupAdapter;
    private TrendInfo selectedPoint;
    private int touchX;
    private int touchY;
    private boolean popupVisible = false;
    private List<PopupItem> popupItems = new ArrayList<>();
    private LinearLayout popupLayout;

    /**
     * One popup row: the binder shows value.text in the value column and uses value.value as that
     * text's color.
     */
    public class PopupItem {
        public String label;
        public PriceData value;

        public PopupItem(String label, PriceData value) {
            this.label = label;
            this.value = value;
        }
    }

    public TrendLayout(Context context) {
        super(context);
        this.context = context;
    }

    public TrendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        trendView = new TrendView(context);
        addView(trendView);

        popupLayout = new LinearLayout(context);
        popupLayout.removeAllViews();
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        // The popup's width is fixed from resources, and its height grows with its rows.
        int width = (int) context.getResources().getDimension(R.dimen.popupinfo_width);
        popupParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        popupLayout.setLayoutParams(popupParams);

        ListView lv = new ListView(context);
        lv.setDividerHeight(0);
        // The list only displays rows, so it is disabled.
        lv.setEnabled(false);

        popupAdapter = new TypedListAdapter<PopupItem>(context, R.layout.ql_view_trend_popup) {
            @Override
            protected void bindViewHolder(AdapterViewHolder h, PopupItem model) {
                h.setText(R.id.tv_key, model.label);
                TextView vView = (TextView) h.findView(R.id.tv_value);
                vView.setText(model.value.text);
                vView.setTextColor(model.value.value);
            }
        };
        lv.setAdapter(popupAdapter);
        popupLayout.addView(lv);

        popupLayout.setBackgroundColor(Color.BLACK);
        // An alpha of 200 out of 255 leaves the black background partly see-through over the
        // chart.
        popupLayout.getBackground().setAlpha(200);
        popupLayout.setVisibility(View.GONE);

        this.addView(popupLayout);

        // Each report overwrites the stored touch state before refreshPopup reads it, so the popup
        // follows the latest move.
        trendView.setOnMoveListener(new TrendView.OnMoveListener() {
            @Override
            public void onMove(boolean visible, TrendInfo selectedPoint, float rawX, float x, float y) {
                popupVisible = visible;
                TrendLayout.this.selectedPoint = selectedPoint;
                touchRawX = rawX;
                touchX = (int) x;
                touchY = (int) y;
                refreshPopup();
            }
        });
    }

    public void setTrendData(ResultContainer res, int reqId) {
        if (null == trendView) return;
        trendView.setTrendData(res, reqId);
    }

    public void setRealStock(StockInfo realStock) {
        if (null == trendView || null == realStock) {
            return;
        }
        // Markets 1 and 2, and market 18 with type 3, measure change from preClose, and all others
        // from preSettle. TrendView.updateLabels uses the same rule, so the popup and the axis
        // share one base.
        isSpecialMarket = realStock.market == 1 || realStock.market == 2;
        boolean option = realStock.market == 1 ||
                realStock.market == 2 ||
                realStock.market == 18 && realStock.type == 3;
        baseValue = option ? realStock.preClose : realStock.preSettle;
        priceDecimals = realStock.decimals;
        volumeUnit = realStock.volumeUnit.shortValue();

        trendView.setRealStock(realStock);
    }

    public void refreshPopup() {
        // Nothing is shown until the chart has reported a selected point.
        if (null == trendView || null == selectedPoint) return;

        popupLayout.setVisibility(popupVisible ? View.VISIBLE : View.GONE);

        // The top margin is the y the chart reports (its priceTop). The popup docks left when the
        // reported raw x exceeds the offset x, and right otherwise.
        popupParams.setMargins(0, touchY, 0, 0);
        if (touchRawX > touchX) {
            popupParams.gravity = Gravity.LEFT;
        } else {
            popupParams.gravity = Gravity.RIGHT;
        }
        popupLayout.setLayoutParams(popupParams);

        // Rows are rebuilt on every call, so no row from an earlier point stays in the list.
        popupItems.clear();

        PriceData dt = new PriceData(trendView.selectedPoint.timeText, Color.WHITE);
        PriceData now = QuoteUtils.buildPriceItem(context, trendView.selectedPoint.price, baseValue, priceDecimals, priceDecimals);
        // The average price passes 4 where the latest price passes priceDecimals, which matches
        // the four-decimal scale TrendView divides averagePrice by.
        PriceData avg = QuoteUtils.buildPriceItem(context, trendView.selectedPoint.averagePrice, baseValue, 4, priceDecimals);
        PriceData vol = new PriceData(NumberFormatUtils.formatWithUnit(trendView.selectedPoint.volume, 1), Color.YELLOW);

        PriceData swing = QuoteUtils.buildPercentItem(context, trendView.selectedPoint.price, baseValue);
        PriceData change = QuoteUtils.buildChangeItem(context, trendView.selectedPoint.price, baseValue, priceDecimals, priceDecimals);

        popupItems.add(new PopupItem("时间", dt));
        popupItems.add(new PopupItem("最新", now));
        popupItems.add(new PopupItem("均价", avg));

        // Markets 1 and 2 get six rows ending in amount, formatted with unit 100. Other markets
        // get seven rows, adding change and showing open interest divided by volumeUnit.
        if (isSpecialMarket) {
            PriceData bal = new PriceData(NumberFormatUtils.formatWithUnit(trendView.selectedPoint.amount, 100), Color.YELLOW);
            popupItems.add(new PopupItem("幅度", swing));
            popupItems.add(new PopupItem("总量", vol));
            popupItems.add(new PopupItem("金额", bal));
        } else {
            PriceData bal = new PriceData(NumberFormatUtils.formatWithUnit(trendView.selectedPoint.openInterest / volumeUnit, 1), Color.YELLOW);
            popupItems.add(new PopupItem("涨跌", change));
            popupItems.add(new PopupItem("幅度", swing));
            popupItems.add(new PopupItem("总量", vol));
            popupItems.add(new PopupItem("持仓", bal));
        }
        popupAdapter.replaceItems(popupItems);
    }
}
