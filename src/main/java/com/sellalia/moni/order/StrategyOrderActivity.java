/*
 * Shows a multi-leg option strategy order passed in as JSON, lets the user adjust each leg, and
 * sends one order per leg after a confirmation dialog. initLogic parses the JSON into orderBean,
 * adds one OptPriceAmountView per leg in the same order as orderBean.data, and asks the trade
 * connection for each leg's contract data. Replies arrive in processMessage, which fills in names
 * and margins and recomputes the totals. The confirm callback either submits a leg at once or
 * hands it to an OrderSplitHandler that sends it in timed batches, using split switches and sizes
 * read from app.spUtils into fields that the summary and the send path share.
 */
package com.sellalia.moni.order;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.feng.skin.manager.util.StringUtil;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.moni.bean.CelueOrderBean;
import com.sellalia.moni.bean.CelueOrderList;
import com.sellalia.moni.widget.OptPriceAmountView;
import com.sellalia.utils.Logger;

import java.util.ArrayList;

/**
 * 策略下单
 */
public class StrategyOrderActivity extends BaseActivity implements OptPriceAmountView.PriceChangeListener {
    private final static String TAG = "StrategyOrderActivity";


    private TextView titleView;//标题
    private TextView backView;//返回
    private TextView bailView;//保证金合计
    private TextView royaltyView;//权利金合计
    private Button orderButton;//委托
    private LinearLayout layoutGroup;

    /**
     * Parsed strategy; its data list is indexed in step with the child views of layoutGroup, which
     * updateMargin relies on.
     */
    private CelueOrderBean orderBean;
    private String orderInfo;
    /**
     * Holds one line per order number received; cleared at each confirm, so the result dialog
     * lists every order sent since then, split batches included.
     */
    private ArrayList<String> orderResults = new ArrayList<>();//各腿的委托编号

    /**
     * Overwritten by loadSplitNumbers for markets it recognises; for any other market the last
     * loaded value stays in place.
     */
    private int splitNumShi = 30;//限价每笔默认数量
    private int splitNumSj = 10;//市价每笔默认数量
    private boolean isSjDivide = false;//市价是否分笔
    private boolean isXjDivide = false;//限价是否分笔

    @Override
    protected void initLayout() {
        String intent_str = getIntent().getStringExtra("info");
        // Keeps only the text after the first colon, e.g. "x:{...}" becomes "{...}"; with no colon
        // indexOf gives -1, so the whole string is kept.
        orderInfo = intent_str.substring(intent_str.indexOf(":") + 1);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.trade_order_moni_strategy_order_activity);
    }

    @Override
    protected void initView() {
        showRiskWarning();

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        bailView = findViewById(R.id.tv_bail);
        royaltyView = findViewById(R.id.tv_royalty);
        orderButton = findViewById(R.id.btn_order);
        layoutGroup = findViewById(R.id.ll_group);

        titleView.setText("策略下单");
        backView.setOnClickListener(clickListener);
        orderButton.setOnClickListener(clickListener);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initLogic() {
        // Reads the split switches before any leg is shown; loadSplitNumbers reads them again each
        // time a summary is built.
        loadDivideSettings();

        // Needs orderInfo and layoutGroup to be set already; an empty payload leaves the screen
        // with no legs and orderBean null.
        if (TextUtils.isEmpty(orderInfo)) return;
        orderBean = new Gson().fromJson(orderInfo, CelueOrderBean.class);
        if (orderBean == null || orderBean.data == null) return;
        for (CelueOrderList data : orderBean.data) {
            OptPriceAmountView v = new OptPriceAmountView(this);
            v.setOrderBean(data);
            v.setListener(this);
            layoutGroup.addView(v);
            //策略单获取不到合约名称,需要特殊处理
            queryOptionInfo(data);
        }
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Any message from the trade connection ends the loading indicator, whatever its type.
        dismissLoading();
        switch (msg.what) {
            case 106:
                Logger.warn(TAG, "----期权超时----");
                //委托超时
                break;
            case 204:
                Logger.warn(TAG, "----期权断开----");
                break;
            case 102:
                showMessage(msg != null ? ((String) msg.obj) : "");

                //message接收 文字通知
                break;
            case 100:
                // Each order reply adds a line and shows the dialog again, so a split leg produces
                // one growing list rather than a single final report.
                if (msg.arg1 == 213) {
                    if (msg.obj instanceof String) {//委托结果
                        orderResults.add(String.format("委托编号:%s", msg.obj));
                        showDialog("委托已发送", TextUtils.join("\n", orderResults), true);
                    }
                } else if (msg.arg1 == 252) {//合约查询--保证金
                    if (msg.obj instanceof RecordTable) {
                        updateMargin((RecordTable) msg.obj);
                    }
                }
                break;
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_back) {
                finish();
            } else if (v.getId() == R.id.btn_order) {
                //委托
                showOrderConfirm();
            }
        }
    };

    //弹出委托确认框
    private void showOrderConfirm() {
        // Nothing is shown until initLogic has parsed at least a list of legs.
        if (orderBean == null || orderBean.data == null) return;
        Bundle bundle = new Bundle();
        ArrayList<String> orderContent = new ArrayList<>();
        for (CelueOrderList data : orderBean.data) {
            // Every leg writes into the same bundle and the same list, so the dialog receives the
            // lines of all legs in leg order.
            bundle = buildOrderContent(orderContent, bundle, data);
        }
        OrderConfirmDialog orderConfirmDialog = OrderConfirmDialog.newInstance(bundle);
        orderConfirmDialog.setConfirmListener(confirmListener);
        orderConfirmDialog.show(getSupportFragmentManager(), "orderConfirmDialog");
    }

    //委托信息整合
    private Bundle buildOrderContent(ArrayList<String> orderContent, Bundle bundle, CelueOrderList data) {
        if (data == null) return bundle;
        bundle.putString("order_name", "委托确认");
        bundle.putStringArrayList("order_content", orderContent);
        orderContent.add("合约名称:" + data.getOptionsName());
        orderContent.add("合约代码:" + data.getOptionsCode());
        orderContent.add("委托价格:" + data.getOptionsTradePrice());
        orderContent.add("委托数量:" + data.getOptionsTradeCount());
        orderContent.add("买卖类型:" + data.getOptionsBSType());
        // Only the exact string "0" is shown as close; any other value, null included, is shown as
        // open.
        orderContent.add("开平类型:" + ("0".equals(data.getOptionsKPCType()) ? "平仓" : "开仓"));

        // An empty count stays 0, which never exceeds a split size, so no split line is added; a
        // non-numeric count throws here.
        int _orderCount = 0;
        if (!TextUtils.isEmpty(data.getOptionsTradeCount())) {
            _orderCount = Integer.parseInt(data.getOptionsTradeCount());
        }

        if (data.optionsFOKIndex == 0) {//限价
            if (isXjDivide) {
                loadSplitNumbers(data.optionsTradeMarket);
                // Worked example with size 30: 75 gives 75 % 30 = 15, so 3 orders, the first 2 of
                // 30 and the last of 15; 60 gives 2 orders of 30 each; 30 or less adds no line.
                if (_orderCount > splitNumShi) {
                    int splitOrderCount;
                    if (_orderCount % splitNumShi > 0) {
                        splitOrderCount = _orderCount / splitNumShi + 1;
                    } else {
                        splitOrderCount = _orderCount / splitNumShi;
                    }

                    int last_count = _orderCount % splitNumShi;
                    if (last_count == 0) {
                        orderContent.add("将分成" + splitOrderCount + "笔委托,每笔" + splitNumShi + "张");
                    } else {
                        orderContent.add("将分成" + splitOrderCount + "笔委托,前" + (splitOrderCount - 1) + "笔每笔" + splitNumShi + "张,最后1笔" + (last_count) + "张");
                    }
                }
            }
        }
        if (data.optionsFOKIndex == 1) {//市价
            if (isSjDivide) {
                // Split sizes are loaded here as well as in the limit branch, so by the time the
                // user confirms, the fields hold the values read for the last leg summarised.
                loadSplitNumbers(data.optionsTradeMarket);
                if (_orderCount > splitNumSj) {
                    int splitOrderCount;
                    if (_orderCount % splitNumSj > 0) {
                        splitOrderCount = _orderCount / splitNumSj + 1;
                    } else {
                        splitOrderCount = _orderCount / splitNumSj;
                    }

                    int last_count = _orderCount % splitNumSj;
                    if (last_count == 0) {
                        orderContent.add("将分成" + splitOrderCount + "笔委托,每笔" + splitNumSj + "张");
                    } else {
                        orderContent.add("将分成" + splitOrderCount + "笔委托,前" + (splitOrderCount - 1) + "笔每笔" + splitNumSj + "张,最后1笔" + (last_count) + "张");
                    }
                }
            }
        }

        // Blank entry that separates one leg's lines from the next in the dialog.
        orderContent.add("\n");
        return bundle;
    }

    /**
     * Sends one leg as several orders on the thread's looper; each instance is used only once,
     * started by start() and ended when the countdown reaches 0.
     */
    private class OrderSplitHandler extends Handler {
        private final int splitSize;
        private int intervalMs;
        private int totalCount;
        private int batchCount;
        private CelueOrderList order;

        public OrderSplitHandler(CelueOrderList data, int _orderCount, int _splitSize) {
            splitSize = _splitSize;//每次发送数量
            order = data;
            totalCount = _orderCount;
            batchCount = totalCount;
            if (batchCount % splitSize > 0) {//发送批次
                // Each batch's order goes out when its message is delivered, so batches are spaced
                // by the interval. msg.what counts down from batchCount to 1, and 0 ends the run.
                batchCount = batchCount / splitSize + 1;
            } else {
                batchCount = batchCount / splitSize;
            }
            // The delay between batches in milliseconds, read once per handler; 200 if the setting
            // is absent.
            intervalMs = app.spUtils.getInt("dp_time", 200);//发送间隔毫秒
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 0) {
                if (totalCount % splitSize > 0) {//不能整除,最后一笔为余数
                    if (msg.what == 1) {
                        // This sets the leg's own trade count for this batch only; it is set back
                        // to the total once the batch's order has been sent.
                        order.optionsTradeCount = String.valueOf(totalCount % splitSize);
                    } else {
                        // For every batch but the last this is the full split size, e.g. total 75,
                        // size 30, 3 batches: (75 - 15) / 2 = 30, and batch 1 gets 75 % 30 = 15.
                        order.optionsTradeCount = String.valueOf((totalCount - totalCount % splitSize) / (batchCount - 1));
                    }
                } else {
                    // Divides evenly, e.g. 60 with size 30 gives 2 batches of 30.
                    order.optionsTradeCount = String.valueOf(totalCount / batchCount);
                }
                submitOrder(order);
                Logger.debug("insen", "" + order.getOptionsTradeCount());
                Logger.debug("insen", "num=" + msg.what);
                Logger.debug("insen", "mOrderBean=" + order.getOptionsTradeCount());
                order.optionsTradeCount = String.valueOf(totalCount);
                // Schedules the next, smaller message number; the 0 message stops the chain
                // without sending.
                sendEmptyMessageDelayed(msg.what - 1, intervalMs);
            } else {
                removeMessages(msg.what);
            }
        }

        public void start() {
            // The first batch also waits one interval before it is sent.
            sendEmptyMessageDelayed(batchCount, intervalMs);
        }
    }

    //下单
    private void submitOrder(CelueOrderList data) {
        showLoading("委托中，请稍后...");
        // Replies to this order are routed to this activity's handler and so reach processMessage.
        app.mTradeqqNet.setHandler(handler);
        OrderRequest request = new OrderRequest();
        request.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        request.password = app.qqAccountInfo.basicInfo.tradePassword;
        // The market string must parse as an integer here and in the next conversions, or the call
        // throws before anything is sent.
        request.account = app.qqAccountInfo.findUniqueName(Integer.valueOf(data.getOptionsTradeMarket()));
        request.contractCode = data.getOptionsCode();
        request.market = Integer.valueOf(data.getOptionsTradeMarket());
        request.offsetFlag = 1;
        request.fokFlag = data.optionsFOKIndex;
        request.extra1 = Integer.valueOf(data.getOptionsCovered());
        // Any text other than the exact "卖出" is sent as direction 1.
        request.direction = data.getOptionsBSType().equals("卖出") ? 2 : 1;
        request.price = data.getOptionsTradePrice();
        request.priceType = Integer.valueOf(data.getOptionsPriceType());
        // For split legs this reads the per-batch count that OrderSplitHandler has just set on the
        // leg.
        request.quantity = Integer.valueOf(data.getOptionsTradeCount());
        app.mTradeqqNet.sendOrderBean(request);
    }

    //查合约信息--- 策略单获取不到合约名称,需要特殊处理
    private void queryOptionInfo(CelueOrderList data) {
        // Legs without a code, or a missing trade connection, get no query, so their name and
        // margin stay as parsed.
        if (app.mTradeqqNet == null || TextUtils.isEmpty(data.optionsCode)) {
            return;
        }
        String stockAcc = app.qqAccountInfo.basicInfo.accountId;
        String acc = app.qqAccountInfo.findUniqueName(Integer.valueOf(data.getOptionsTradeMarket()));
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendRequest252(stockAcc, Integer.parseInt(data.optionsTradeMarket), data.optionsCode, acc);
    }

    //更新合约保证金
    public void updateMargin(RecordTable rt) {
        // Only the first row of the reply is read. Column 20 is matched against the option code,
        // column 21 is taken as the contract's name and column 42 as the margin.
        rt.seekFirst();
        String code = rt.getString(20);
        if (!TextUtils.isEmpty(code)) {
            String margin = rt.getString(42);
            // A reply whose code matches no leg changes nothing, but the totals are still
            // recomputed.
            if (orderBean.data != null && orderBean.data.size() > 0) {
                for (int i = 0; i < orderBean.data.size(); i++) {
                    // 合约名称: column 21
                    if (code.equals(orderBean.data.get(i).optionsCode)) {
                        // The child view at the same index is refreshed so it shows the name just
                        // read.
                        orderBean.data.get(i).optionsName = rt.getString(21);
                        ((OptPriceAmountView) layoutGroup.getChildAt(i)).setOrderBean(orderBean.data.get(i));
                    }
                    // Only sell legs with a matching code get a margin, because calculateTotals
                    // counts margin only for sell legs.
                    if (code.equals(orderBean.data.get(i).optionsCode) && orderBean.data.get(i).getOptionsBSType().contains("卖")) {
                        orderBean.data.get(i).optionsMargin = margin;
                    }
                }
            }
        }
        calculateTotals();
    }

    //计算保证金,权利金总额
    public void calculateTotals() {
        float margin = 0;
        float royalty = 0;
        try {
            // A parse error on any leg stops the loop and leaves the partial sums, which are still
            // displayed.
            for (CelueOrderList ret : orderBean.data) {
                String buySale = ret.getOptionsBSType();
                Float cnt = Float.valueOf(TextUtils.isEmpty(ret.getOptionsTradeCount()) ? "0" : ret.getOptionsTradeCount());
                // Worked example: a 买入 leg with price 0.05 and count 3 adds 0.05 × 3 × 10000 =
                // 1500.00 to the premium total.
                if ("买入".equals(buySale)) {
                    //权利金1万份
                    royalty += (TextUtils.isEmpty(ret.getOptionsTradePrice()) ? 0 : Float.valueOf(ret.getOptionsTradePrice())) * cnt * Float.valueOf(10000f);
                } else {
                    // Every leg not exactly "买入" counts here as margin per contract × count, e.g.
                    // margin 2000 × 2 = 4000.00.
                    margin += (TextUtils.isEmpty(ret.getOptionsMargin()) ? 0 : Float.valueOf(ret.getOptionsMargin())) * cnt;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bailView.setText(String.format("保证金：%.2f(预估值,仅供参考))", margin));
        royaltyView.setText(String.format("权利金：%.2f(预估值,仅供参考))", royalty));
    }


    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            // A new confirmation starts an empty list of order numbers.
            orderResults.clear();
            for (CelueOrderList data : orderBean.data) {
                // A null leg ends the loop, so the legs after it are not sent.
                if (data == null) return;
                int _orderCount = 0;
                if (!TextUtils.isEmpty(data.getOptionsTradeCount())) {
                    _orderCount = Integer.parseInt(data.getOptionsTradeCount());
                }
                // Uses whichever split sizes were loaded while the summary was built; a count at
                // or below the size is sent as one order.
                if (data.optionsFOKIndex == 0 && isXjDivide && _orderCount > splitNumShi) {//限价分笔
                    new OrderSplitHandler(data, _orderCount, splitNumShi).start();
                } else if (data.optionsFOKIndex == 1 && isSjDivide && _orderCount > splitNumSj) {//市价分笔
                    new OrderSplitHandler(data, _orderCount, splitNumSj).start();
                } else {
                    submitOrder(data);
                }
            }
        }
    };

    @Override
    public void onPriceChanged() {
        // Called by a leg view after its price or amount changes, so both totals follow the edit.
        calculateTotals();
    }


    //风险提示
    private void showRiskWarning() {
        // The dialog cannot be cancelled; only the confirm text view closes it.
        if (app.mConfigInfo.isRiskTipDialogEnabled()) {
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_risk_warning_item, null, false);
            final CheckBox cbAgree = v.findViewById(R.id.cb_agree);
            final TextView tvConfirm = v.findViewById(R.id.tv_confirm);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_translucent);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.setView(v, 0, 0, 0, 0);
            dialog.show();

            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }


    //获取分笔设置
    private void loadSplitNumbers(String optionsTradeMarket) {
        // Reloads the split switches along with the sizes, so changed settings take effect the
        // next time a summary is built.
        loadDivideSettings();//更新分笔设置
        //判断是否沪市，深市
        if (!TextUtils.isEmpty(optionsTradeMarket) && StringUtil.isNumber(optionsTradeMarket)) {
            // Markets 1 and 18 read the "hushi" limit size key, markets 2 and 19 read the "shi"
            // key.
            if (Integer.parseInt(optionsTradeMarket) == 1 || Integer.parseInt(optionsTradeMarket) == 18) {
                try {
                    // Integer.parseInt throws NumberFormatException on null as well as on bad
                    // text, so a missing setting falls back to the string resource.
                    splitNumShi = Integer.parseInt(app.spUtils.getString("dp_xj_divide_number_hushi"));
                } catch (NumberFormatException e) {
                    splitNumShi = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
                }
            } else if (Integer.parseInt(optionsTradeMarket) == 2 || Integer.parseInt(optionsTradeMarket) == 19) {
                try {
                    splitNumShi = Integer.parseInt(app.spUtils.getString("dp_xj_divide_number_shi"));
                } catch (NumberFormatException e) {
                    splitNumShi = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
                }
            }
        }
        try {
            // The market-order size has one setting for every market and is read whether or not
            // the market string is valid.
            splitNumSj = Integer.parseInt(app.spUtils.getString("dp_sj_divide_number"));
        } catch (NumberFormatException e) {
            splitNumSj = Integer.parseInt(getString(R.string.text_shijia_defaultnum));
        }
    }

    private void loadDivideSettings() {
        isXjDivide = app.spUtils.getBoolean("dp_is_xj_divide", false);
        isSjDivide = app.spUtils.getBoolean("dp_is_sj_divide", false);
    }
}
