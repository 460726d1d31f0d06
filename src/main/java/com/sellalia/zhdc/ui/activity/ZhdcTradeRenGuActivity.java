/*
 * Runs the put-side trade screen: it inflates its layout, pairs the horizontal label bar with the
 * content area so both scroll together, and attaches the left and right lists to their adapters.
 * Clicks are handled by view id. Choosing a row checkbox stores its index, marks that row in the
 * pending adapter and refreshes the price, name and quantity. The two step buttons move the price
 * by 0.0001. refreshLists pushes the current lists, which are fields not declared in this class,
 * into both adapters and reapplies the labels for the stored selection.
 */
package com.sellalia.zhdc.ui.activity;

import android.os.Bundle;
import android.view.View;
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

/**
 * 认沽交易界面
 */
public class ZhdcTradeRenGuActivity extends BaseZhdcActivity {
    public static final String TAG = "ZhdcTradeRenGuActivity";

    // 标签
    private ZhdcMLinkageHScrollView labelScrollView;

    // 中间内容
    private ZhdcMLinkageHScrollView contentScrollView;

    // 左侧列表
    private ZhdcListView leftListView;

    // 右侧列表
    private ZhdcListView rightListView;

    // 加
    private TextView plusButton;

    // 减
    private TextView reduceButton;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Only the layout is set here; the findViewById calls in initView need this layout to be
        // set first.
        setContentView(R.layout.trade_zhdc_trade_rengu_activity);
    }

    @Override
    protected void initView() {
        super.initView();
        /**
         * 左侧列表适配器
         */
        pendingAdapter = new ZhdcTradeAdapter(this, 2, clickListener);

        /**
         * 标签和中间内容
         */
        labelScrollView = findViewById(R.id.hsv_right_label);
        contentScrollView = findViewById(R.id.hsv_right_content);
        // Each scroll view is given the other as its partner, so a horizontal drag on either one
        // is mirrored onto the other (see onScrollChanged in ZhdcMLinkageHScrollView).
        labelScrollView.setHorizontalScrollView(contentScrollView);
        contentScrollView.setHorizontalScrollView(labelScrollView);

        /**
         * 左侧和右侧列表
         */
        leftListView = findViewById(R.id.lv_left_content);
        rightListView = findViewById(R.id.lv_right_content);

        // 标的名称
        buyNameView = findViewById(R.id.tv_hyName);

        // 加
        plusButton = findViewById(R.id.tv_plus);

        // 价格
        buyPriceView = findViewById(R.id.tv_buy_price);

        // 减
        reduceButton = findViewById(R.id.tv_reduce);

        // 数量
        buyQtyView = findViewById(R.id.tv_zhangshu);

        // 最左边买
        leftLayout = findViewById(R.id.llyt_buy);
        // pendingAdapter is created above, so it is non-null when attached here; sellAdapter is
        // not assigned in this class.
        leftListView.setAdapter(pendingAdapter);
        rightListView.setAdapter(sellAdapter);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The step buttons, the price field and the order button all share the same clickListener.
        reduceButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        buyPriceView.setOnClickListener(clickListener);
        findViewById(R.id.btn_click_order).setOnClickListener(clickListener);
    }

    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.cb_rg_click_buy:
            case R.id.cb_click_sell:
                {
                    // The tag is cast to int, so the checkbox must carry an Integer row index, as
                    // ZhdcListViewLinearLayout sets with setTag(index); the same index then
                    // addresses the pending adapter, sellAdapter's items and buyItems.
                    selectedIndex = (int) v.getTag();
                    pendingAdapter.setSelected(selectedIndex);
                    applyPriceLabels(buyPriceType, (StockInfo) sellAdapter.getItem(selectedIndex), buyPriceView, buyNameView);
                    // Once the labels change, the order quantity is recomputed for the newly
                    // chosen row.
                    refreshOrderQty();
                }
                break;
            case R.id.tv_reduce:
                try {
                    // The price only changes when StringUtil.isNumber accepts the current text; anything else is
                    // left as it is.
                    if (StringUtil.isNumber(buyPriceView.getText().toString().trim())) {
                        String bValue = buyPriceView.getText().toString().trim();
                        // Worked example: "1.2345" minus the step gives about 1.2344, printed as
                        // "1.2344"; Locale.US keeps a dot as the decimal separator, so the next
                        // BigDecimal parse of this text still works.
                        BigDecimal bBValue = new BigDecimal(bValue);
                        BigDecimal preclickbuyprice = new BigDecimal(0.0001);
                        bBValue = bBValue.subtract(preclickbuyprice);
                        double sum = bBValue.doubleValue();
                        // A result of zero or below is shown as "0.0000", so the price never goes
                        // negative.
                        if (sum > 0)
                            buyPriceView.setText(String.format(Locale.US, "%.4f", sum));
                        else
                            buyPriceView.setText("0.0000");
                    }
                } catch (Exception e) {
                    // A parse or format failure is only printed; the price text stays as it was.
                    e.printStackTrace();
                }
                break;

            case R.id.tv_plus:
                try {
                    if (StringUtil.isNumber(buyPriceView.getText().toString().trim())) {
                        String bValue = buyPriceView.getText().toString().trim();
                        BigDecimal bBValue = new BigDecimal(bValue);
                        BigDecimal preclickbuyprice = new BigDecimal(0.0001);
                        // Same step as the reduce case, but upward and with no upper cap, e.g.
                        // "1.2345" becomes "1.2346".
                        bBValue = bBValue.add(preclickbuyprice);
                        double sum = bBValue.doubleValue();
                        buyPriceView.setText(String.format(Locale.US, "%.4f", sum));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tv_buy_price:
                {
                    // -1 means no row has been picked yet; the price-type dialog needs a row from
                    // buyItems, so it is not opened until one is chosen.
                    if (selectedIndex != -1) {
                        showPriceTypeDialog(buyItems.get(selectedIndex), buyPriceView,leftLayout, buyPriceType);
                    }
                }
                break;
            case R.id.btn_click_order:
                showOrderConfirm();
                break;

        }
    }

    @Override
    public void setupData() {
        // One label per column id in monthList, added in list order; the label bar does not react
        // to touches.
        labelScrollView.setRenGurightLabelBar(monthList);
    }

    @Override
    public void refreshLists() {
        // Both adapters get the latest lists before the labels are reapplied, so the labels
        // reflect the current data of the selected row.
        sellAdapter.setGroups(buyItems, mLeftList);
        pendingAdapter.setCells(quoteList);
        if (selectedIndex != -1) {
            // selectedIndex must still lie inside buyItems here; if a refresh shortened the list,
            // get would throw.
            ArrayList<StockInfo> currentList = new ArrayList<>();
            currentList.addAll(buyItems);
            StockInfo dataInfo = currentList.get(selectedIndex);
            applyPriceLabels(buyPriceType, dataInfo, buyPriceView, buyNameView);
        }
        scrollToSelected(leftListView, quoteList);
    }
}
