/*
 * Runs the order screen for one- and two-leg option strategies, with the strategy picked by the
 * visible_index extra (0 to 5 use one contract, 6 to 13 use two). A click in the hosted quote
 * fragment arrives at onSingleClick or stockCallback, which pass the contracts to the strategy
 * view and call buildOrder. buildOrder creates orderGroup, fills the price fields and, for
 * uncovered sell legs, sends a margin query whose 252 reply comes back through onEvent into
 * processMessage. The order button checks login, then showOrderConfirm lists every leg, and
 * confirming calls submitOrder(0). Each order reply goes to onLegReplied, which submits the second
 * leg or shows the collected results. The text watchers and +/- buttons keep handNum and the legs'
 * orderPrice in step with the edit fields and forward the values to the visible strategy view,
 * which reports profit labels through resultListener.
 */
package com.sellalia.policy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.AccountEntry;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.hq.fragment.QLMTxbjFragment;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.policy.balance.PriceSelector;
import com.sellalia.policy.balance.ProfitEntry;
import com.sellalia.policy.balance.ProfitEntryList;
import com.sellalia.policy.balance.ProfitLabels;
import com.sellalia.policy.view.PolicyBdmcView;
import com.sellalia.policy.view.PolicyBhmrView;
import com.sellalia.policy.view.PolicyNzdView;
import com.sellalia.policy.view.PolicyOneLegView;
import com.sellalia.policy.view.PolicyTpView;
import com.sellalia.policy.view.PolicyView;
import com.sellalia.policy.view.PolicyWdView;
import com.sellalia.policy.view.PolicyWdzzView;
import com.sellalia.policy.view.PolicyWzView;
import com.sellalia.policy.view.PolicyWzzzView;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述: 组合策略下单
 */
public class QLPolicyTradeActivity extends BaseActivity implements QLMTxbjFragment.SingleClickListener {

    private final static String TAG = "QLPolicyTradeActivity";
    /**
     * Quote fragment placed in fl_container; the listener initView gives it decides whether clicks
     * deliver one contract or a pair.
     */
    public QLMTxbjFragment fragment = null;
    /**
     * Strategy index read from the intent, -1 when the extra is missing; every switch in this
     * class branches on it, and a value outside 0 to 13 matches no case, so no strategy view is
     * shown and buildOrder sets no fields on its single leg.
     */
    private int visibleIndex = -1;
    /**
     * Underlying from the sub_index extra; queryCostPrice sends its code and market, and
     * messageHandler matches holdings rows against the same pair.
     */
    private UnderlyingItem subIndex;
    private PolicyBhmrView bhmrView;// 保护买入
    private PolicyBdmcView bdmcView;
    private PolicyOneLegView oneLegView;// 单腿
    private PolicyTpView tpView;
    private PolicyWzView wzView;
    private PolicyWdView wdView;
    private PolicyWzzzView wzzzView;
    private PolicyWdzzView wdzzView;
    private PolicyNzdView nzdView;

    private int selectedIndex = 0;

    /**
     * Legs of the order being prepared: one leg for indices 0 to 5, two for 6 to 13. It is
     * replaced on every quote click and is null until the first one, so each reader checks it
     * first or relies on its catch block.
     */
    private ProfitEntryList orderGroup;
    /**
     * Lot count used for every leg's request and for the margin estimate; handWatcher updates it
     * from handEdit.
     */
    private int handNum = 1; // 手数
    /**
     * Leg whose order reply is awaited; processMessage uses it to label the reply, and
     * onLegReplied advances it and sets it back to 0 after the last leg.
     */
    private int submitIndex = 0;// 委托索引
    /**
     * One result line per leg reply, shown together once all legs have answered and then cleared.
     */
    private List<String> messages = new ArrayList<>();

    // UI
    private TextView operTimeView;// 操作时机
    /**
     * bigGainsView and bigLossView show labels.third and labels.fourth from resultListener.
     */
    private TextView bigGainsView;
    private TextView bigLossView;
    /**
     * profitText1 and profitText2 show labels.first and labels.second, blank when those are empty.
     */
    private TextView profitText1;
    private TextView profitText2;
    private TextView handDelView;
    private TextView handAddView;
    private EditText handEdit;
    private Button orderButton;
    private TextView priceLabel;
    private TextView priceRateLabel;
    /**
     * First leg's order price. buildOrder fills it, the +/- layouts step it, priceWatcher copies
     * every edit into leg 0, and showOrderConfirm reads it again before confirming.
     */
    private EditText priceEdit;
    /**
     * Second leg's order price, handled the same way through rightPriceWatcher and
     * rightPriceClickListener.
     */
    private EditText rightPriceEdit;
    private LinearLayout priceAddLayout;
    private LinearLayout priceDelLayout;
    /**
     * The add and del unit views show the value 1.0 formatted by NumberUtils.formatPrice with the
     * leg's decimals.
     */
    private TextView addUnitView;
    private TextView delUnitView;
    /**
     * Row for the second leg's price; initLogic hides it for single-leg indices 0 to 5.
     */
    private LinearLayout rightPriceLayout;
    private LinearLayout rightPriceAddLayout;
    private LinearLayout rightPriceDelLayout;
    private TextView addUnitView2;
    private TextView delUnitView2;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initView's findViewById lookups depend on this content view being set first.
        setContentView(R.layout.ql_activity_policy_trade);
    }

    @Override
    protected void initLayout() {}

    @Override
    protected void initView() {
        // The default of -1 matches no strategy case anywhere below.
        visibleIndex = getIntent().getIntExtra("visible_index", -1);
        subIndex = (UnderlyingItem) getIntent().getSerializableExtra("sub_index");
        // 替换行情框架
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment = new QLMTxbjFragment();
        // Indices 0 to 5 need one contract, so single clicks go to onSingleClick. Every other
        // value, -1 included, gets stockCallback, which receives two contracts.
        if (visibleIndex >= 0 && visibleIndex <= 5) {
            fragment.setSingleClickListener(this);
        } else {
            fragment.setPairClickListener(stockCallback);
        }
        transaction.replace(R.id.fl_container, fragment);
        // commit only schedules the transaction, so the fragment is attached later, on the main
        // thread.
        transaction.commit();

        // 组合策略
        bhmrView = (PolicyBhmrView) findViewById(R.id.bhmrView);// 保护买入
        bdmcView = (PolicyBdmcView) findViewById(R.id.bdmcView);
        oneLegView = (PolicyOneLegView) findViewById(R.id.oneLegView);// 单腿
        tpView = (PolicyTpView) findViewById(R.id.tpView);
        wzView = (PolicyWzView) findViewById(R.id.wzView);
        wdView = (PolicyWdView) findViewById(R.id.wdView);
        wzzzView = (PolicyWzzzView) findViewById(R.id.wzzzView);
        wdzzView = (PolicyWdzzView) findViewById(R.id.wdzzView);
        nzdView = (PolicyNzdView) findViewById(R.id.nzdView);

        operTimeView = (TextView) findViewById(R.id.tv_operTime);
        bigGainsView = (TextView) findViewById(R.id.tv_bigGains);
        bigLossView = (TextView) findViewById(R.id.tv_bigLoss);
        profitText1 = (TextView) findViewById(R.id.tv_ykph1);
        profitText2 = (TextView) findViewById(R.id.tv_ykph2);

        // 下单
        orderButton = (Button) findViewById(R.id.btn_order);
        handDelView = (TextView) findViewById(R.id.tv_hand_del);
        handAddView = (TextView) findViewById(R.id.tv_hand_add);
        handEdit = (EditText) findViewById(R.id.et_hand);
        orderButton = (Button) findViewById(R.id.btn_order);

        priceEdit = (EditText) findViewById(R.id.et_price);
        priceAddLayout = (LinearLayout) findViewById(R.id.ll_price_add);
        priceDelLayout = (LinearLayout) findViewById(R.id.ll_price_del);
        delUnitView = (TextView) findViewById(R.id.tv_del_unit);
        addUnitView = (TextView) findViewById(R.id.tv_add_unit);

        // 第二腿委托价格
        rightPriceLayout = (LinearLayout) findViewById(R.id.ll_right_price);
        rightPriceEdit = (EditText) findViewById(R.id.et_price2);
        rightPriceAddLayout = (LinearLayout) findViewById(R.id.ll_price_add2);
        rightPriceDelLayout = (LinearLayout) findViewById(R.id.ll_price_del2);
        delUnitView2 = (TextView) findViewById(R.id.tv_del_unit2);
        addUnitView2 = (TextView) findViewById(R.id.tv_add_unit2);

        priceLabel = (TextView) findViewById(R.id.tv_pLabel);
        priceRateLabel = (TextView) findViewById(R.id.tv_prLabel);
    }

    @Override
    protected void initLogic() {
        isSubHandError = true;

        showStrategyTitle();
        // 显示所选的策略布局
        switch (visibleIndex) {
            // Cases 0 and 1 also request holdings so that messageHandler can give the cost price
            // to bhmrView and bdmcView.
            case 0:// 保护买入
                priceLabel.setText("价");
                rightPriceLayout.setVisibility(View.GONE);
                bhmrView.setVisibility(View.VISIBLE);
                bhmrView.setOnResultListener(resultListener);

                // 查询持仓成本价
                queryCostPrice();
                break;
            case 1:
                priceLabel.setText("价");
                rightPriceLayout.setVisibility(View.GONE);
                bdmcView.setVisibility(View.VISIBLE);
                bdmcView.setOnResultListener(resultListener);
                // 查询持仓成本价
                queryCostPrice();
                break;
            case 2: // 预期行情快速大涨
            case 3: // 预期行情快速大跌
            case 4: // 预期行情盘整偏涨
            case 5: // 预期行情盘整偏跌
                priceLabel.setText("价");
                rightPriceLayout.setVisibility(View.GONE);
                oneLegView.setVisibility(View.VISIBLE);
                oneLegView.setOnResultListener(resultListener);
                break;
            case 6:
            case 7:
                tpView.setVisibility(View.VISIBLE);
                tpView.setOnResultListener(resultListener);
                break;
            case 8:
                wzView.setVisibility(View.VISIBLE);
                wzView.setOnResultListener(resultListener);
                break;
            case 9:
                wdView.setVisibility(View.VISIBLE);
                wdView.setOnResultListener(resultListener);
                break;
            case 10:
                wzzzView.setVisibility(View.VISIBLE);
                wzzzView.setOnResultListener(resultListener);
                break;
            case 11:
                wdzzView.setVisibility(View.VISIBLE);
                wdzzView.setOnResultListener(resultListener);
                break;
            case 12:
            case 13:
                nzdView.setVisibility(View.VISIBLE);
                nzdView.setOnResultListener(resultListener);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListeners() {
        handDelView.setOnClickListener(handClickListener);
        handAddView.setOnClickListener(handClickListener);
        priceEdit.addTextChangedListener(priceWatcher);
        rightPriceEdit.addTextChangedListener(rightPriceWatcher);
        handEdit.addTextChangedListener(handWatcher);

        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns at once when NumberFormatUtils.isDoubleClick reports a repeat tap, so
                // one press opens at most one dialog.
                if (NumberFormatUtils.isDoubleClick()) return;
                // An empty lot field is reset to 1. setText fires handWatcher, which forwards 1 to
                // the strategy view before the dialog reads handNum.
                if (TextUtils.isEmpty(handEdit.getText().toString().trim())) {
                    handNum = 1;
                    handEdit.setText(String.valueOf(handNum));
                }

                // Without trading login it opens LoginForQQActivity and stops, and the user has to
                // press the button again after logging in.
                if (!app.isTradeLogin) {
                    Intent intent = new Intent(context, LoginForQQActivity.class);
                    startActivity(intent);
                    return;
                }
                showOrderConfirm();
            }
        });
        priceAddLayout.setOnClickListener(priceClickListener);
        priceDelLayout.setOnClickListener(priceClickListener);
        rightPriceAddLayout.setOnClickListener(rightPriceClickListener);
        rightPriceDelLayout.setOnClickListener(rightPriceClickListener);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);

        // Every reply, margin replies included, hides the loading indicator that submitOrder(0)
        // showed, and submitOrder(1) does not show it again.
        dismissLoading();
        switch (msg.what) {
            case 100:
                // Reply code 213 is an order acknowledgement for the leg at submitIndex. Its
                // result is collected into messages, and onLegReplied then moves on to the
                // next leg or shows the summary.
                if (msg.arg1 == 213) {
                    String orderNo = (String) msg.obj;
                    messages.add(orderGroup.legs.get(submitIndex).name + "  委托编号:" + orderNo);
                    onLegReplied();
                } else if (msg.arg1 == 252 && msg.obj instanceof RecordTable) {
                    try {
                        RecordTable record = (RecordTable) msg.obj;
                        // 单位保证金
                        orderGroup.legs.get(legIndex).unitMargin = record.getString(42);
                        Logger.info(TAG, "单位保证金:" + record.getString(42));

                        // When both legs are sells (index 7), buildOrder asks only for the first
                        // leg's margin. This branch then asks for the second after the first
                        // reply, so each reply is matched to a leg through legIndex one at a time.
                        if(orderGroup.legs.size() > 1 && legIndex == 0) {
                            ProfitEntry entry1 = orderGroup.legs.get(0);
                            ProfitEntry entry2 = orderGroup.legs.get(1);
                            Logger.debug(TAG, "mmlb:" + entry2.direction + "  bdFlag:" + entry2.coveredFlag);
                            if(entry1.direction == 2 && entry2.direction == 2 && entry2.coveredFlag == 0){
                                Logger.debug(TAG, "[146,252]:查询非备兑卖出开仓保证金2");

                                legIndex = 1;
                                queryGuarantee(entry2);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    }
                }
                break;
            // A failed order reply is recorded with the error text from msg.obj and still advances
            // the chain, so the second leg is submitted even when the first fails.
            case -100: // 失败
            case 102:
                if (msg.arg1 == 213) {
                    messages.add(orderGroup.legs.get(submitIndex).name + "委托失败:" + msg.obj);
                    onLegReplied();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances after any order reply. With two legs, the first reply makes submitIndex 1, which
     * differs from size 2, so leg 1 is submitted. Its reply makes 2, which equals the size, so the
     * index returns to 0 and the two collected lines are shown. With one leg, the first reply
     * gives 1, which equals the size at once.
     */
    private void onLegReplied() {
        try {
            submitIndex++;
            if (submitIndex == orderGroup.legs.size()) {
                submitIndex = 0;
                new DialogUtils(this, "提示", "", messages, true).show();
                messages.clear();
            }

            // Checked after the reset, so a finished two-leg group, now at 0, is not submitted
            // again.
            if (orderGroup.legs.size() == 2 && submitIndex == 1) {
                submitOrder(1);
            }

        } catch (Exception e) {
            messages.clear();
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Pair path for indices 6 to 13: passes both contracts to the matching view and then rebuilds
     * orderGroup. tpView and nzdView also receive the index because each serves two indices.
     */
    private QLMTxbjFragment.PairClickListener stockCallback = new QLMTxbjFragment.PairClickListener() {
        @Override
        public void onPairClick(StockInfo stockbean1, StockInfo stockInfo2) {
            Logger.debug(TAG, "left:" + stockbean1.name + " right:" + stockInfo2.name);
            switch (visibleIndex) {
                case 6:
                case 7:
                    tpView.setStock(stockbean1, stockInfo2, visibleIndex);
                    break;
                case 8:
                    wzView.setStock(stockbean1, stockInfo2);
                    break;
                case 9:
                    wdView.setStock(stockbean1, stockInfo2);
                    break;
                case 10:
                    wzzzView.setStock(stockbean1, stockInfo2);
                    break;
                case 11:
                    wdzzView.setStock(stockbean1, stockInfo2);
                    break;
                case 12:
                case 13:
                    nzdView.setStock(stockbean1, stockInfo2, visibleIndex);
                    break;
                default:
                    break;
            }

            // Rebuilding resets both price fields and may start a margin query, so any price typed
            // earlier is replaced.
            orderGroup = buildOrder(stockbean1, stockInfo2);
        }
    };

    @Override
    public void onSingleClick(StockInfo stockbean) {
        Logger.debug(TAG, "hymc:" + stockbean.name);
        switch (visibleIndex) {
            case 0:
                bhmrView.setStock(stockbean);
                break;
            case 1:
                bdmcView.setStock(stockbean);
                break;
            case 2: // 预期行情快速大涨
            case 3: // 预期行情快速大跌
            case 4: // 预期行情盘整偏涨
            case 5: // 预期行情盘整偏跌
                oneLegView.setStock(stockbean, visibleIndex);
                break;
            default:
                break;
        }

        // 通知更新
        orderGroup = buildOrder(stockbean, null);
    }

    /**
     * Maps the index to a fixed description for operTimeView; any other index leaves text null,
     * which is shown as an empty string.
     */
    private void showStrategyTitle() {
        String text = null;
        switch (visibleIndex) {
            case 0:// 保护买入
                text = "预期行情上涨且锁定下跌风险";
                break;
            case 1:
                text = "预期行情盘整偏涨,收取认购权利金";
                break;
            case 2: // 预期行情快速大涨
                text = "预期行情快速大涨";
                break;
            case 3: // 预期行情快速大跌
                text = "预期行情快速大跌";
                break;
            case 4: // 预期行情盘整偏涨
                text = "预期行情盘整偏涨";
                break;
            case 5: // 预期行情盘整偏跌
                text = "预期行情盘整偏跌";
                break;
            case 6:
                text = "突破压力或跌破支撑";
                break;
            case 7:
                text = "预期市场盘整时";
                break;
            case 8:
                text = "后市将区间上涨";
                break;
            case 9:
                text = "看空后市";
                break;
            case 10:
                text = "后市将区间上涨";
                break;
            case 11:
                text = "看空后市";
                break;
            case 12:
                text = "预期将大涨时";
                break;
            case 13:
                text = "预期将大跌时";
                break;
            default:
                break;
        }
        operTimeView.setText(TextUtils.isEmpty(text) ? "" : text);
    }

    /**
     * Turns the chosen contracts into legs with direction (the dialog shows 1 as buy and 2 as
     * sell), option type ("C" or "P") and a starting price. Single-leg prices come from the
     * strategy view. Pair prices come from PriceSelector, whose flag is true for every buy leg and
     * false for every sell leg in cases 6 to 13.
     */
    public ProfitEntryList buildOrder(StockInfo stockbean1, StockInfo stockInfo2) {
        // Returns null only when both contracts are null; every caller treats a null group as
        // having no order.
        if (stockbean1 == null && stockInfo2 == null) return null;
        Logger.debug(TAG, "下单合约--->" + stockbean1.name);
        ProfitEntryList group = new ProfitEntryList();
        ProfitEntry entry1 = new ProfitEntry();
        ProfitEntry entry2 = null;
        switch (visibleIndex) {
            case 0:// 保护买入
                entry1.name = stockbean1.name;
                entry1.code = stockbean1.code;
                entry1.decimals = stockbean1.decimals;
                entry1.market = stockbean1.market;
                entry1.price = bhmrView.getPrice();
                // Index 0 buys a put and index 1 sells a call with coveredFlag 1, the only case
                // that marks a leg as covered.
                entry1.direction = 1;
                entry1.optionType = "P";
                break;
            case 1:
                entry1.name = stockbean1.name;
                entry1.code = stockbean1.code;
                entry1.decimals = stockbean1.decimals;
                entry1.market = stockbean1.market;
                entry1.price = bdmcView.getPrice();
                entry1.direction = 2;
                entry1.optionType = "C";
                entry1.coveredFlag = 1;
                break;
            case 2: // 预期行情快速大涨
            case 3: // 预期行情快速大跌
            case 4: // 预期行情盘整偏涨
            case 5: // 预期行情盘整偏跌
                entry1.name = stockbean1.name;
                entry1.code = stockbean1.code;
                entry1.decimals = stockbean1.decimals;
                entry1.market = stockbean1.market;
                entry1.price = oneLegView.getPrice();
                switch (visibleIndex) {
                    case 2: // 预期行情快速大涨
                        entry1.direction = 1;
                        entry1.optionType = "C";
                        break;
                    case 3: // 预期行情快速大跌
                        entry1.direction = 1;
                        entry1.optionType = "P";
                        break;
                    case 4: // 预期行情盘整偏涨
                        entry1.direction = 2;
                        entry1.optionType = "P";
                        break;
                    case 5: // 预期行情盘整偏跌
                        entry1.direction = 2;
                        entry1.optionType = "C";
                        break;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // entry2 exists only for pair indices, and a non-null entry2 below is what adds
                // the second leg.
                entry2 = new ProfitEntry();
                switch (visibleIndex) {
                    case 6:
                        entry1.price = PriceSelector.selectPrice(stockbean1, true);
                        entry2.price = PriceSelector.selectPrice(stockInfo2, true);
                        entry1.direction = 1;
                        entry2.direction = 1;
                        entry1.optionType = "C";
                        entry2.optionType = "P";
                        break;
                    case 7:
                        entry1.price = PriceSelector.selectPrice(stockbean1, false);
                        entry2.price = PriceSelector.selectPrice(stockInfo2, false);
                        entry1.direction = 2;
                        entry2.direction = 2;
                        entry1.optionType = "C";
                        entry2.optionType = "P";
                        break;
                    case 8:
                        entry1.price = PriceSelector.selectPrice(stockbean1, true);
                        entry2.price = PriceSelector.selectPrice(stockInfo2, false);
                        entry1.direction = 1;
                        entry2.direction = 2;
                        entry1.optionType = "C";
                        entry2.optionType = "C";
                        break;
                    case 9:
                        entry1.price = PriceSelector.selectPrice(stockbean1, true);
                        entry2.price = PriceSelector.selectPrice(stockInfo2, false);
                        entry1.direction = 1;
                        entry2.direction = 2;
                        entry1.optionType = "P";
                        entry2.optionType = "P";
                        break;
                    case 10:
                        entry1.price = PriceSelector.selectPrice(stockbean1, true);
                        entry2.price = PriceSelector.selectPrice(stockInfo2, false);
                        entry1.direction = 1;
                        entry2.direction = 2;
                        entry1.optionType = "P";
                        entry2.optionType = "P";
                        break;
                    case 11:
                        entry1.price = PriceSelector.selectPrice(stockbean1, true);
                        entry2.price = PriceSelector.selectPrice(stockInfo2, false);
                        entry1.direction = 1;
                        entry2.direction = 2;
                        entry1.optionType = "C";
                        entry2.optionType = "C";
                        break;
                    case 12:
                        entry1.price = PriceSelector.selectPrice(stockbean1, true);
                        entry2.price = PriceSelector.selectPrice(stockInfo2, false);
                        entry1.direction = 1;
                        entry2.direction = 2;
                        entry1.optionType = "C";
                        entry2.optionType = "P";
                        break;
                    case 13:
                        entry1.price = PriceSelector.selectPrice(stockbean1, false);
                        entry2.price = PriceSelector.selectPrice(stockInfo2, true);
                        entry1.direction = 2;
                        entry2.direction = 1;
                        entry1.optionType = "C";
                        entry2.optionType = "P";
                        break;
                }
                // Contract fields for both legs are copied after the switch; for pair indices that
                // match no inner case the prices and directions stay unset.
                entry1.name = stockbean1.name;
                entry1.code = stockbean1.code;
                entry1.market = stockbean1.market;
                entry1.decimals = stockbean1.decimals;
                entry2.name = stockInfo2.name;
                entry2.code = stockInfo2.code;
                entry2.market = stockInfo2.market;
                entry2.decimals = stockInfo2.decimals;
                break;
        }

        group.legs.add(entry1);
        // Formats the price with the leg's own decimals; writing it to priceEdit fires
        // priceWatcher, which parses it through applyPrice.
        entry1.orderPrice = NumberUtils.formatPrice((float) entry1.price, entry1.decimals, entry1.decimals);
        priceEdit.setText(entry1.orderPrice);
        String priceUnit = NumberUtils.formatPrice(1.0F, entry1.decimals, entry1.decimals);
        addUnitView.setText(priceUnit);
        delUnitView.setText(priceUnit);

        Logger.debug(TAG, "mmlb:" + entry1.direction + "  bdFlag:" + entry1.coveredFlag);
        // 查询保证金
        if (entry1.direction == 2 && entry1.coveredFlag == 0) {
            Logger.debug(TAG, "[146,252]:查询非备兑卖出开仓保证金1");

            legIndex = 0;
            queryGuarantee(entry1);
        }

        if (entry2 != null) {
            group.legs.add(entry2);
            entry2.orderPrice = NumberUtils.formatPrice((float) entry2.price, entry1.decimals, entry1.decimals);
            rightPriceEdit.setText(entry2.orderPrice);
            String priceUnit2 = NumberUtils.formatPrice(1.0F, entry2.decimals, entry2.decimals);
            addUnitView2.setText(priceUnit2);
            delUnitView2.setText(priceUnit2);

            Logger.debug(TAG, "mmlb:" + entry2.direction + "  bdFlag:" + entry2.coveredFlag);
            // 查询保证金
            if (entry1.direction == 1 && entry2.direction == 2 && entry2.coveredFlag == 0) {
                Logger.debug(TAG, "[146,252]:查询非备兑卖出开仓保证金2");

                legIndex = 1;
                queryGuarantee(entry2);
            }
        }

        return group;
    }

    /**
     * Confirming starts the chain at leg 0, and later legs are submitted from onLegReplied as
     * replies arrive.
     */
    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {

        @Override
        public void onConfirm() {
            submitOrder(0);
        }

    };

    /**
     * Builds the confirmation text. It first copies the current text of priceEdit into leg 0 and
     * rightPriceEdit into leg 1, so submitOrder sends what the dialog listed.
     */
    private void showOrderConfirm() {
        if (orderGroup == null || orderGroup.legs.size() == 0) return;
        List<String> contents = new ArrayList<String>();
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "提示");
        contents.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
        // The shareholder account comes from the first leg's market: 18 selects id 1 and any other
        // value id 2, the same mapping submitOrder and queryGuarantee use.
        contents.add("股东账号：" + app.qqAccountInfo.findNameById(orderGroup.legs.get(0).market == 18 ? 1 : 2));

        int index = 0;
        int size = orderGroup.legs.size();
        for (ProfitEntry entry : orderGroup.legs) {
            if (index == 0) {
                entry.orderPrice = priceEdit.getText().toString().trim();
            } else if (index == 1) {
                entry.orderPrice = rightPriceEdit.getText().toString().trim();
            }
            // With two legs, each leg's block starts with an empty line.
            if(size == 2) {
                contents.add("");
            }
            contents.add("合约代码：" + entry.code + "(" + entry.name + ")");
            contents.add(entry.direction == 1 ? "买卖类型:买入" : "买卖类型:卖出");
            contents.add("开平类型:开仓");
            if(entry.coveredFlag == 1) {
                contents.add("备兑标志:备兑");
            }
            contents.add("价格类型:限价");
            contents.add("委托价格：" + entry.orderPrice);
            contents.add("委托数量：" + handNum);

            // 单位保证金*委托数量
            if (entry.direction == 2 && entry.coveredFlag == 0) {
                contents.add("保证金:" + Float.valueOf(TextUtils.isEmpty(entry.unitMargin) ? "0.00" : entry.unitMargin)
                        * handNum + " (预估值,仅供参考)");
            }
            index++;
        }
        // contents was created as an ArrayList, so the cast holds.
        bundle.putStringArrayList("order_content", (ArrayList<String>) contents);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(confirmListener);
        dialog.show(getSupportFragmentManager(), "orderConfirmDialog");
    }

    // 第一腿:index = 0; 第二腿:index = 1;
    private void submitOrder(int index) {
        try {
            if (orderGroup == null || orderGroup.legs.size() == 0) return;
            if (index == 0) {
                // Only the first leg shows loading, and processMessage hides it on the next reply.
                showLoading("委托中，请稍后...");
            }
            ProfitEntry entry = orderGroup.legs.get(index);
            OrderRequest request = new OrderRequest();
            request.fundAccount = app.qqAccountInfo.basicInfo.accountId;
            request.password = app.qqAccountInfo.basicInfo.tradePassword;
            request.account = app.qqAccountInfo.findNameById(entry.market == 18 ? 1 : 2);
            request.contractCode = entry.code;
            // Same market mapping as the account lookup above: 18 becomes 1 and anything else 2.
            request.market = entry.market == 18 ? 1 : 2;
            request.offsetFlag = 1;
            request.direction = entry.direction;
            request.price = entry.orderPrice;
            request.extra1 = entry.coveredFlag;// 备兑标志 1备兑 0非备兑
            request.priceType = 1;// 1限价
            request.fokFlag = 0;
            request.remark = entry.optionType;// “C”认购，“P”认沽
            request.quantity = handNum;
            // Points mTradeqqNet's replies at the inherited handler before sending.
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendOrderBean(request);
        } catch (Exception e) {
            // A failure here is only logged, and the chain does not advance on its own.
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Asks the stock trading connection, using the gp account, for holdings; its reply goes to
     * messageHandler, not processMessage. When subIndex is null the exception is caught and
     * logged, and no cost price arrives.
     */
    public void queryCostPrice() {
        try {
            Logger.debug(TAG, "开始查询股票持仓--成本价");
            app.mTradegpNet.setHandler(messageHandler);

            AccountEntry entry = new AccountEntry();
            entry.fundAccount = app.gpAccountInfo.basicInfo.accountId;
            entry.token = app.gpAccountInfo.basicInfo.tradePassword;
            entry.type = 0;
            entry.name = subIndex.code;// 合约的代码
            entry.level = subIndex.market;// 合约市场代码
            entry.flag = 50;
            app.mTradegpNet.sendCapitalQuery(entry);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Forwards the lot count to the view shown for visibleIndex; any other index does nothing.
     */
    public void applyHandNum(int handNum) {
        switch (visibleIndex) {
            case 0:// 保护买入
                if (bhmrView != null) {
                    bhmrView.setHandNum(handNum);
                }
                break;
            case 1:
                if (bdmcView != null) {
                    bdmcView.setHandNum(handNum);
                }
                break;
            case 2: // 预期行情快速大涨
            case 3: // 预期行情快速大跌
            case 4: // 预期行情盘整偏涨
            case 5: // 预期行情盘整偏跌
                if (oneLegView != null) {
                    oneLegView.setHandNum(handNum);
                }
                break;
            case 6:
            case 7:
                if (tpView != null) {
                    tpView.setHandNum(handNum);
                }
                break;
            case 8:
                if (wzView != null) {
                    wzView.setHandNum(handNum);
                }
                break;
            case 9:
                if (wdView != null) {
                    wdView.setHandNum(handNum);
                }
                break;
            case 10:
                if (wzzzView != null) {
                    wzzzView.setHandNum(handNum);
                }
                break;
            case 11:
                if (wdzzView != null) {
                    wdzzView.setHandNum(handNum);
                }
                break;
            case 12:
            case 13:
                if (nzdView != null) {
                    nzdView.setHandNum(handNum);
                }
                break;
        }
    }

    /**
     * Stores the text as leg 0's order price, then passes it to the view as an int from
     * NumberUtils.toIntPrice at the leg's decimals; pair strategies take it as the left price.
     * Text that Float.parseFloat rejects, an empty field for example, throws after orderPrice is
     * stored, and priceWatcher logs it, leaving the view unchanged.
     */
    public void applyPrice(String pricestr) {
        if (orderGroup == null || orderGroup.legs.size() == 0) return;
        ProfitEntry entry = orderGroup.legs.get(0);
        entry.orderPrice = pricestr;
        int price = NumberUtils.toIntPrice(Float.parseFloat(pricestr), entry.decimals);
        switch (visibleIndex) {
            case 0:
                if (bhmrView != null) {
                    bhmrView.setPrice(price);
                }
                break;
            case 1:
                if (bdmcView != null) {
                    bdmcView.setPrice(price);
                }
                break;
            case 2: // 预期行情快速大涨
            case 3: // 预期行情快速大跌
            case 4: // 预期行情盘整偏涨
            case 5: // 预期行情盘整偏跌
                if (oneLegView != null) {
                    oneLegView.setPrice(price);
                }
                break;
            case 6:
            case 7:
                if (tpView != null) {
                    tpView.setLeftPrice(price);
                }
                break;
            case 8:
                if (wzView != null) {
                    wzView.setLeftPrice(price);
                }
                break;
            case 9:
                if (wdView != null) {
                    wdView.setLeftPrice(price);
                }
                break;
            case 10:
                if (wzzzView != null) {
                    wzzzView.setLeftPrice(price);
                }
                break;
            case 11:
                if (wdzzView != null) {
                    wdzzView.setLeftPrice(price);
                }
                break;
            case 12:
            case 13:
                if (nzdView != null) {
                    nzdView.setLeftPrice(price);
                }
                break;
        }
    }

    /**
     * Needs a second leg, so single-leg groups return at once; cases 0 to 5 are also absent from
     * the switch.
     */
    public void applyRightPrice(String pricestr) {
        if (orderGroup == null || orderGroup.legs.size() <= 1) return;
        ProfitEntry entry = orderGroup.legs.get(1);
        entry.orderPrice = pricestr;
        int price = NumberUtils.toIntPrice(Float.parseFloat(pricestr), entry.decimals);
        switch (visibleIndex) {
            case 6:
            case 7:
                if (tpView != null) {
                    tpView.setRightPrice(price);
                }
                break;
            case 8:
                if (wzView != null) {
                    wzView.setRightPrice(price);
                }
                break;
            case 9:
                if (wdView != null) {
                    wdView.setRightPrice(price);
                }
                break;
            case 10:
                if (wzzzView != null) {
                    wzzzView.setRightPrice(price);
                }
                break;
            case 11:
                if (wdzzView != null) {
                    wdzzView.setRightPrice(price);
                }
                break;
            case 12:
            case 13:
                if (nzdView != null) {
                    nzdView.setRightPrice(price);
                }
                break;
        }
    }

    /**
     * Parses each edit into handNum. Text that parseInt rejects, such as an empty field, throws
     * and leaves handNum unchanged. Any integer it accepts, 0 included, is forwarded.
     */
    private TextWatcher handWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String str = s.toString();
                Logger.debug(TAG, "mHandWather:" + str);

                handNum = Integer.parseInt(str);
                applyHandNum(handNum);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    };

    /**
     * Forwards each edit of the first price to applyPrice; parse failures are logged there.
     */
    private TextWatcher priceWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String str = s.toString();
                Logger.debug(TAG, "price:" + str);

                applyPrice(str);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    };

    private TextWatcher rightPriceWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String str = s.toString();
                Logger.debug(TAG, "price:" + str);

                applyRightPrice(str);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    };

    // 结果
    private PolicyView.OnResultListener resultListener = new PolicyView.OnResultListener() {

        @Override
        public void onResult(ProfitLabels labels) {
            profitText1.setText(TextUtils.isEmpty(labels.first) ? "" : labels.first);
            profitText2.setText(TextUtils.isEmpty(labels.second) ? "" : labels.second);

            bigGainsView.setText(labels.third);
            bigLossView.setText(labels.fourth);
        }
    };

    /**
     * Reads the current lots, steps by one and writes the value back; setText fires handWatcher,
     * which updates handNum and the view. Minus stops at 1 by returning before writing, and text
     * that parseInt rejects is only logged.
     */
    private View.OnClickListener handClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String str = handEdit.getText().toString().trim();
            try {

                handNum = Integer.parseInt(str);
                switch (v.getId()) {
                    case R.id.tv_hand_del:
                        if (handNum <= 1) return;
                        handNum--;
                        break;
                    case R.id.tv_hand_add:
                        handNum++;
                        break;
                }
                handEdit.setText(String.valueOf(handNum));
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    };

    // 第二腿委托价格加减
    private View.OnClickListener rightPriceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Needs a two-leg orderGroup; with one leg or none, this line throws and the click
                // is only logged.
                ProfitEntry entry = orderGroup.legs.get(1);
                String price = rightPriceEdit.getText().toString().trim();
                if (TextUtils.isEmpty(price)) return;
                switch (v.getId()) {
                    case R.id.ll_price_del2:
                        Logger.info(TAG, "点击 委托价格 - " + price);
                        // Minus is ignored once the price parses to zero.
                        if (Float.parseFloat(price) == 0) return;
                        // NumberUtils moves the text one tick at the leg's decimals; setText then
                        // fires rightPriceWatcher, which stores the value again and updates the
                        // view.
                        entry.orderPrice = NumberUtils.subtractTick(price, entry.decimals);
                        break;

                    case R.id.ll_price_add2:
                        Logger.info(TAG, "点击 委托价格 + " + price);
                        entry.orderPrice = NumberUtils.addTick(price, entry.decimals);
                        break;
                }
                rightPriceEdit.setText(entry.orderPrice);
                Logger.info(TAG, "委托价格:" + orderGroup.legs.get(1).orderPrice);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    };

    // 计算委托价格
    private View.OnClickListener priceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Same pattern for the first leg, which exists in every group; a null group makes
                // the click be only logged.
                ProfitEntry entry = orderGroup.legs.get(0);
                String str = priceEdit.getText().toString().trim();
                if (TextUtils.isEmpty(str)) return;
                switch (v.getId()) {
                    case R.id.ll_price_del:
                        Logger.info(TAG, "点击 委托价格 - " + str);
                        if (Float.parseFloat(str) == 0) return;
                        entry.orderPrice = NumberUtils.subtractTick(str, entry.decimals);
                        break;

                    case R.id.ll_price_add:
                        Logger.info(TAG, "点击 委托价格 + " + str);
                        entry.orderPrice = NumberUtils.addTick(str, entry.decimals);
                        break;
                }
                priceEdit.setText(entry.orderPrice);
                Logger.info(TAG, "委托价格:" + orderGroup.legs.get(0).orderPrice);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }

    };

    /**
     * Handles the holdings reply from queryCostPrice (what 100, arg1 10). It reads each row in
     * turn, and the first row whose code (field 8) and market (field 7) match subIndex supplies
     * the cost price (field 34) to both views and ends the scan. When no row matches, no cost
     * price is set.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);

            if (msg.what == 100 && msg.arg1 == 10) {
                RecordTable table = (RecordTable) msg.obj;
                int count = table.size();
                table.seekFirst();
                for (int index = 0; index < count; index++) {
                    table.getTailInt(index);
                    String code = table.getString(8);// 合约唯一代码
                    int market = table.getInt(7);

                    // 找到与所选合约代码、市场相同的持仓
                    if (TextUtils.equals(subIndex.code, code) && subIndex.market == market) {
                        String costPrice = table.getString(34);// 成本价
                        Logger.debug(TAG, "成本价:" + costPrice);

                        if (bhmrView != null) {
                            bhmrView.setCbj(costPrice);
                        }
                        if (bdmcView != null) {
                            bdmcView.setCbj(costPrice);
                        }
                        return;
                    }
                }
            }
        }
    };

    /**
     * Set right before each queryGuarantee call and read when the 252 reply arrives.
     */
    private int legIndex = -1;// 记录查询保证金的第几条腿 0-第一腿 1-第二腿

    /**
     * Requests one leg's unit margin over the option trading connection with the shared market
     * mapping; onEvent passes 252 replies on to processMessage.
     */
    private void queryGuarantee(ProfitEntry entry) {
        String userName = app.qqAccountInfo.basicInfo.accountId;
        int market = entry.market == 18 ? 1 : 2;
        String clientName = app.qqAccountInfo.findNameById(market);
        String code = entry.code;

        // 查询保证金
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendRequest252(userName, market, code, clientName);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        int type = event.getWhat();
        int functionno = event.getArg1();
        int msgCode = event.getArg3();
        Object obj = event.getObj();

        Message msg = new Message();
        msg.arg1 = msgCode;
        msg.arg2 = event.getArg3();
        msg.obj = obj;
        msg.what = functionno;
        Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + functionno + ","+ msgCode  + "]");
        if(type == 1
                && event.getArg2() == 146 && msgCode == 252) {
            processMessage(msg);
        }
    }

}
