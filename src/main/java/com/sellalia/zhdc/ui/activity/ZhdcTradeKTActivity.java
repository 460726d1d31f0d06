/*
 * A trade screen with a left list on buyAdapter, a right list on sellAdapter, a centre list of
 * pending rows and a price entry panel for each side. It builds on BaseZhdcActivity, which
 * supplies the adapters, item lists, selectedIndex, price types and helper calls; this class wires
 * the views, handles clicks and keeps four horizontal scroll views linked. Within each side the
 * label and content views drive each other, and scrollListener mirrors any movement onto the other
 * side relative to scrollOffset. Price steps are 0.0001 and are shown with four decimals.
 */
package com.sellalia.zhdc.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.feng.skin.manager.util.StringUtil;

import com.lz.zs.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.zhdc.ui.adapter.ZhdcTradeAdapter;
import com.sellalia.zhdc.ui.layout.ZhdcListView;
import com.sellalia.zhdc.ui.layout.ZhdcMLinkageHScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class ZhdcTradeKTActivity extends BaseZhdcActivity {

    private ZhdcMLinkageHScrollView leftLabelScroll, rightLabelScroll;
    private ZhdcMLinkageHScrollView leftContentScroll, rightContentScroll;
    private TextView buyReduceView, buyPlusView, sellReduceView, sellPlusView;
    private ZhdcListView leftListView, centreListView, rightListView;
    /**
     * The maximum scroll X of the left label bar: the child's width minus the viewport width. For
     * example, 900 - 600 = 300. It is set once, on the first layout that has a child.
     */
    private int scrollOffset;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.trade_zhdc_trade_kt_activity);
    }

    @Override
    protected void initView() {
        super.initView();
        pendingAdapter = new ZhdcTradeAdapter(this, 3, clickListener);
        leftLabelScroll = (ZhdcMLinkageHScrollView) findViewById(R.id.hsv_left_label);
        leftContentScroll = (ZhdcMLinkageHScrollView) findViewById(R.id.hsv_left_content);
        leftListView = (ZhdcListView) findViewById(R.id.lv_left_content);
        // Scrolls the left label bar to its right end once its child is measured, then
        // unregisters, so later layouts do not undo the user's scrolling.
        leftLabelScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = leftLabelScroll.getChildAt(0);
                if (view != null) {
                    int measuredWidth = leftLabelScroll.getMeasuredWidth();
                    scrollOffset = view.getMeasuredWidth() - measuredWidth;
                    leftLabelScroll.scrollTo(scrollOffset, 0);
                    leftLabelScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Log.i(TAG, "mScrollX=" + scrollOffset + "measuredWidth=" + measuredWidth + "measuredWidthChildAt(=" + view.getMeasuredWidth());
                }
            }
        });
        // The left content waits until its list has child rows, so it is wide enough to scroll,
        // then takes the same offset once.
        leftContentScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int firstVisiblePosition = leftListView.getChildCount();
                if (firstVisiblePosition > 0) {
                    leftContentScroll.scrollTo(scrollOffset, 0);
                    leftContentScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        centreListView = (ZhdcListView) findViewById(R.id.lv_centre_content);
        rightLabelScroll = (ZhdcMLinkageHScrollView) findViewById(R.id.hsv_right_label);
        rightContentScroll = (ZhdcMLinkageHScrollView) findViewById(R.id.hsv_right_content);
        rightListView = (ZhdcListView) findViewById(R.id.lv_right_content);
        // All four views report to one listener, which drives the opposite side.
        leftLabelScroll.setOnScrollViewListener(scrollListener);
        leftContentScroll.setOnScrollViewListener(scrollListener);
        rightLabelScroll.setOnScrollViewListener(scrollListener);
        rightContentScroll.setOnScrollViewListener(scrollListener);
        // Each label bar and its content view are paired so they scroll together within one side.
        leftLabelScroll.setHorizontalScrollView(leftContentScroll);
        leftContentScroll.setHorizontalScrollView(leftLabelScroll);
        rightLabelScroll.setHorizontalScrollView(rightContentScroll);
        rightContentScroll.setHorizontalScrollView(rightLabelScroll);

        sellNameView = (TextView) findViewById(R.id.tv_sell_hyName);
        sellReduceView = (TextView) findViewById(R.id.tv_sell_reduce);
        sellPriceView = (TextView) findViewById(R.id.tv_sell_price);
        sellPlusView = (TextView) findViewById(R.id.tv_sell_plus);
        sellQtyView = (TextView) findViewById(R.id.tv_sell_zhangshu);
        buyNameView = (TextView) findViewById(R.id.tv_buy_hyName);
        buyReduceView = (TextView) findViewById(R.id.tv_buy_reduce);
        buyPriceView = (TextView) findViewById(R.id.tv_buy_price);
        buyPlusView = (TextView) findViewById(R.id.tv_buy_plus);
        buyQtyView = (TextView) findViewById(R.id.tv_buy_zhangshu);
        leftLayout = (LinearLayout) findViewById(R.id.llyt_buy);
        rightLayout = (LinearLayout) findViewById(R.id.llyt_sell);

        centreListView.setAdapter(pendingAdapter);
        leftListView.setAdapter(buyAdapter);
        rightListView.setAdapter(sellAdapter);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        sellReduceView.setOnClickListener(clickListener);
        sellPlusView.setOnClickListener(clickListener);
        buyReduceView.setOnClickListener(clickListener);
        buyPlusView.setOnClickListener(clickListener);
        sellPriceView.setOnClickListener(clickListener);
        buyPriceView.setOnClickListener(clickListener);
        findViewById(R.id.btn_click_order).setOnClickListener(clickListener);
    }

    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.btn_click_order:
                showOrderConfirm();
                break;
            case R.id.cb_rg_click_buy:
            case R.id.cb_click_sell:
                // Check boxes carry their row index in the tag. The sell panel is filled from
                // buyAdapter's row and the buy panel from sellAdapter's row, which matches
                // refreshLists, where buyAdapter holds sellItems.
                selectedIndex = (Integer) v.getTag();
                pendingAdapter.setSelected(selectedIndex);
                applyPriceLabels(sellPriceType, (StockInfo) buyAdapter.getItem(selectedIndex), sellPriceView, sellNameView);
                applyPriceLabels(buyPriceType, (StockInfo) sellAdapter.getItem(selectedIndex), buyPriceView, buyNameView);
                refreshOrderQty();
                break;
            case R.id.tv_buy_plus:
                try {
                    String text = buyPriceView.getText().toString().trim();
                    // Steps the price only when StringUtil.isNumber accepts the text. Any parse failure is caught,
                    // leaving the shown price unchanged.
                    if (StringUtil.isNumber(text)) {
                        BigDecimal mBuyPrice = new BigDecimal(buyPriceView.getText().toString().trim());
                        // The step built from a double is not exactly 0.0001, but the result is
                        // rounded by "%.4f", so 3.1000 becomes 3.1001.
                        BigDecimal addOne = new BigDecimal(0.0001);
                        double db = mBuyPrice.add(addOne).doubleValue();
                        buyPriceView.setText(String.format(Locale.US, "%.4f", db));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_buy_price:
                // -1 means no row is selected, so the price-type dialog opens only after a row is
                // picked.
                if (selectedIndex != -1) {
                    StockInfo stockInfo = buyItems.get(selectedIndex);
                    showPriceTypeDialog(stockInfo, buyPriceView, leftLayout, buyPriceType);
                }
                break;
            case R.id.tv_buy_reduce:
                try {
                    String text = buyPriceView.getText().toString().trim();
                    if (StringUtil.isNumber(text)) {
                        BigDecimal mBuyPrice = new BigDecimal(buyPriceView.getText().toString().trim());
                        BigDecimal jianOne = new BigDecimal(0.0001);
                        double db = mBuyPrice.subtract(jianOne).doubleValue();
                        // Clamps at zero: 0.0001 minus the step is not above 0, so "0.0000" is
                        // shown.
                        if (db > 0) {
                            buyPriceView.setText(String.format(Locale.US, "%.4f", db));
                        } else {
                            buyPriceView.setText("0.0000");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Mirrors the buy-side step controls on the sell price.
            case R.id.tv_sell_plus:
                try {
                    String text = sellPriceView.getText().toString().trim();
                    if (StringUtil.isNumber(text)) {
                        BigDecimal mSellPrice = new BigDecimal(sellPriceView.getText().toString().trim());
                        BigDecimal addOne = new BigDecimal(0.0001);
                        double db = mSellPrice.add(addOne).doubleValue();
                        sellPriceView.setText(String.format(Locale.US, "%.4f", db));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_sell_price:
                if (selectedIndex != -1) {
                    StockInfo stockInfo = sellItems.get(selectedIndex);
                    showPriceTypeDialog(stockInfo, sellPriceView, rightLayout, sellPriceType);
                }
                break;
            case R.id.tv_sell_reduce:
                try {
                    String text = sellPriceView.getText().toString().trim();
                    if (StringUtil.isNumber(text)) {
                        BigDecimal mSellPrice = new BigDecimal(sellPriceView.getText().toString().trim());
                        BigDecimal jianOne = new BigDecimal(0.0001);
                        double db = mSellPrice.subtract(jianOne).doubleValue();
                        if (db > 0) {
                            sellPriceView.setText(String.format(Locale.US, "%.4f", db));
                        } else {
                            sellPriceView.setText("0.0000");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setupData() {
        // Both label bars receive the same monthList.
        leftLabelScroll.setRenGourightLabelBar(monthList);
        rightLabelScroll.setRenGurightLabelBar(monthList);
    }

    @Override
    public void refreshLists() {
        // The adapters take the lists crosswise, matching the crosswise reads in click.
        buyAdapter.setGroups(sellItems, mList);
        sellAdapter.setGroups(buyItems, mLeftList);
        pendingAdapter.setCells(quoteList);

        // Rebuilds both panels for the kept selection so their prices follow the new data.
        if (selectedIndex != -1) {
            ArrayList<StockInfo> buyList = new ArrayList<StockInfo>();
            ArrayList<StockInfo> sellList = new ArrayList<StockInfo>();
            buyList.addAll(sellItems);
            sellList.addAll(buyItems);
            applyPriceLabels(sellPriceType, buyList.get(selectedIndex), sellPriceView, sellNameView);
            applyPriceLabels(buyPriceType, sellList.get(selectedIndex), buyPriceView, buyNameView);
        }
        scrollToSelected(leftListView, quoteList);
    }

    private ZhdcMLinkageHScrollView.ScrollListener scrollListener = new ZhdcMLinkageHScrollView.ScrollListener() {
        @Override
        public void onScrolled(HorizontalScrollView view, int newX, int newY) {
            // Movement on either left view is mirrored to the right pair, and movement on either
            // right view to the left pair.
            if (view == leftLabelScroll) {
                syncScroll(rightLabelScroll, rightContentScroll, newX, newY);
            } else if (view == leftContentScroll) {
                syncScroll(rightLabelScroll, rightContentScroll, newX, newY);
            } else if (view == rightLabelScroll) {
                syncScroll(leftLabelScroll, leftContentScroll, newX, newY);
            } else if (view == rightContentScroll) {
                syncScroll(leftLabelScroll, leftContentScroll, newX, newY);
            }
        }
    };

    /**
     * Moves both views to scrollOffset - newX, so the sides move in opposite directions. With an
     * offset of 300, the left side at 300 puts the right side at 0, and the left side at 100 puts
     * it at 200.
     */
    private void syncScroll(HorizontalScrollView scrollView1,
                            HorizontalScrollView scrollView2, int newX, int newY) {
        scrollView1.scrollTo(scrollOffset - newX, newY);
        scrollView2.scrollTo(scrollOffset - newX, newY);
    }
}
