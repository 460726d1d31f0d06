/*
 * Runs the option order-entry screen: it keeps the chosen contract, price mode, quantity and
 * position state in fields, shows quotes and account data, and turns button presses into order
 * requests sent through a QqOrderPresenter. The presenter is created on first visibility and
 * reports back through the QqOrderView callbacks, which fill the funds labels, the ten-row order
 * book and the buy/sell/close price labels. Every change to the price label passes through one
 * TextWatcher, which sets the price-type code, the FOK flag and the label prices, then starts the
 * max-quantity query. An order press goes through a quantity check, an optional risk dialog and an
 * optional confirm dialog before submitOrder, which may split the quantity into several requests
 * counted down by the reply callback. The lower area hosts four child query fragments, switched by
 * a RadioGroup or by taps and swipes on the tab strip.
 */
package com.sellalia.options.qqtrade.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountTokenBean;
import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.PriceKeyboard;
import com.sellalia.common.view.QueryKeyboard;
import com.sellalia.options.activity.ChooseContractActivity;
import com.sellalia.options.fragment.OrderCancelFragment;
import com.sellalia.options.fragment.OrderQueryFragment;
import com.sellalia.options.qqtrade.event.HoldingEvent;
import com.sellalia.options.qqtrade.presenter.QqOrderPresenter;
import com.sellalia.options.qqtrade.view.QqOrderView;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on the inherited app, context, rootView and screenWidth; initView must run before
 * onFirstUserVisible, because the latter fills views and sets text that fires listeners registered
 * in initView.
 */
public class OrderQqFragment extends BaseLazyFragment implements QqOrderView {

    private static final String TAG = "OrderQqFragment";
    private TextView titleView;
    private LinearLayout topLayout;
    private TextView totalAssetsView;
    private TextView availableView;
    private TextView riskView;
    public TextView contractView;
    private ImageView searchView;
    private TextView priceView;
    private LinearLayout priceAddLayout;
    private LinearLayout priceDelLayout;
    private TextView delUnitView;
    private TextView addUnitView;
    private EditText handEdit;
    private TextView handAddView;
    private TextView handDelView;
    private TextView latestPriceView;
    private TextView profitView;
    private TextView buyNumView;
    private TextView sellNumView;
    private CheckBox fokCheck;
    private TextView priceUpView;
    private TextView priceDownView;
    private ListView fiveListView;
    /**
     * Ten rows in fixed order, sell 5 down to sell 1 and then buy 1 up to buy 5, so row 4 is the
     * best ask and row 5 the best bid; updateFiveLevel clears and refills the list in this same
     * order.
     */
    private TypedListAdapter<AccountTokenBean> fiveAdapter;
    private List<AccountTokenBean> fiveLevelItems = new ArrayList<>();
    private LinearLayout order1Layout;
    private LinearLayout order2Layout;
    private LinearLayout order3Layout;
    private TextView buyPriceView;
    private TextView buyNameView;
    private TextView sellPriceView;
    private TextView sellNameView;
    private TextView closePriceView;
    private TextView closeNameView;
    private CheckBox coveredCheck;
    private Button openModeButton;
    private Button closeModeButton;
    private Button traditionalBuyButton;
    private Button traditionalSellButton;
    private FrameLayout controlLayout;
    private ImageView cursorView;
    private RadioGroup tabGroup;
    /**
     * Set from the checked RadioButton id, which equals the tab's index because each button gets
     * its index as its id.
     */
    private int tabIndex = 0;// 当前Tab页面

    /**
     * Index of the child fragment now shown; -1 means none has been added yet, so the tab listener
     * hides nothing on the first switch.
     */
    private int lastTabIndex = -1;
    private int tabWidth = 0;// 选项卡的宽度
    /**
     * Hold, cancel, entrust and fill tabs; the order must match subFragments, and the count sets
     * both the tab width and the four equal touch zones.
     */
    private String[] tabNames = new String[]{"持仓", "撤单", "委托", "成交"};
    private List<BaseFragment> subFragments = new ArrayList<>();
    /**
     * Refreshed from handEdit only by checkVolumeInput and handAdjustListener, so it can differ
     * from the field until an order button is pressed.
     */
    private int handCount = 1; // 手数
    /**
     * Final price string sent with the order; placeOrder overwrites it from the buy or sell label,
     * and the price +/- handler sets it for numeric prices.
     */
    private String priceText = ""; // 价格的最终文字描述
    /**
     * The watcher sets this to the raw price label text, so it holds a number, a quote name (with
     * an optional F suffix) or a market order name.
     */
    private String priceType = ""; // 价格名称
    /**
     * True for numeric text and the four named quotes; it controls whether the FOK box is visible
     * and whether toggling it has any effect.
     */
    private boolean priceTypeValid = false; // 是否是有效的价格类型: 数值 对手价 挂单价 涨停价 跌停价
    private LinearLayout operLayout;
    private LinearLayout codeTableLayout;
    private ListView codeListView;
    /**
     * A value of 1 is treated as a covered position: the close label reads as covered and close
     * orders are sent as covered.
     */
    private int hasPosition;
    private QqOrderPresenter tradePresenter;
    private String occupiedMargin;
    private String holdCount;
    private String contractName = "";
    private String contractCode = "";
    /**
     * Written by placeOrder per order type and copied into OrderRequest; 1 takes the buy label's
     * price, anything else the sell label's.
     */
    public int direction = 1; // 买卖方向： 1 买 2 卖
    private int openCloseType = 1;// 开平标识 1 开 2 平

    /**
     * Paired with marketType: code 18 maps to marketType 1 and any other code to 2 wherever a
     * contract is chosen.
     */
    public int marketCode = 18; //市场号
    private int marketType = 0; //交易市场
    /**
     * Holder account looked up by marketType; while empty, getMaxOpenQty skips the query and
     * resets both quantity labels.
     */
    private String accountId = "";// 发送股东帐号
    /**
     * Only "C" enables the covered checkbox and selects the call branch of the risk check.
     */
    private String stockType; // 合约类型 C:认购

    /**
     * Set by the price watcher for named quotes and market order names; numeric prices leave it at
     * its previous value. coveredFlag below is the value sent as fokFlag, and quoteType -1 makes
     * updatePriceByType do nothing.
     */
    private int orderPriceType = 1; // 委托价格类型
    /**
     * 0 普通单
     * 1 FOK
     */
    private int coveredFlag = 0;

    /**
     * 报价类型
     * -1	其他
     * 0	对手价
     * 1	挂单价
     * 2	涨停价
     * 3	跌停价
     * 4	最新价
     */
    private int quoteType = 0;
    /**
     * Created in initListeners and attached to priceView, so every setText on the price label,
     * including those made by other handlers, runs its classification synchronously.
     */
    private TextWatcher priceTextWatcher;
    /**
     * True only when the price label holds a number; passed to PriceKeyboard so it opens in the
     * matching mode.
     */
    private boolean priceFromInput = false; // 价格是否是手动输入
    /**
     * Only relabels the sell-open key; whether the order is covered is read from coveredCheck
     * itself in placeOrder.
     */
    private CompoundButton.OnCheckedChangeListener coveredCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logger.debug(TAG, "是否备兑:" + isChecked);
            if (isChecked) {
                sellNameView.setText("备兑开仓");
            } else {
                sellNameView.setText("卖开");
            }
        }
    };

    /**
     * Values 3 and 4 equal the placeOrder types for buy-to-close and sell-to-close, so the close
     * key passes this value straight through.
     */
    public int positionState = 0; // 0 无仓位 3 买平 4 卖平
    /**
     * Used only by the two-button layout to choose between open (types 1 and 2) and close (types 3
     * and 4).
     */
    private boolean openMode = true; // 开仓/平仓切换按钮
    /**
     * Filled from column 42 of the order result and shown as the margin estimate for an uncovered
     * sell-open.
     */
    private String marginText = "";

    /**
     * Order is total assets, available funds, risk, matching the index order of the list passed to
     * showQuoteCodes.
     */
    private List<TextView> moneyViews = new ArrayList<>(); // 资金信息的容器
    /**
     * getMaxOpenQty stores its argument here, and showNotice reads it to decide which label a
     * reply belongs to.
     */
    private boolean isBuy = true; // 控制 查张数 动作的依次执行 isBuy:true 先查买开再查卖开 isBuy:false 只查卖开
    /**
     * When false, setDefaultPrice skips one run and sets it back to true.
     */
    private boolean handleDefaultPrice = true; // 是否处理默认价格
    private PriceData latestPrice; // 最新价
    private PriceData upLimitPrice;
    private PriceData downLimitPrice;
    /**
     * Full quote from showOrderDetail; the watcher reads its best bid, best ask and limits, and
     * the price keyboard and tick steps read its decimals.
     */
    private StockInfo quoteInfo; // 最新的五档报价
    /**
     * Set per order type in placeOrder and sent both as extra1 in the order and as reserved in the
     * max-quantity query.
     */
    private boolean coveredOrder; // 是否备兑 控制
    /**
     * Counted down by showCodeName; the success toast and saving of the contract happen only when
     * it reaches 0.
     */
    private int pendingSplitCount = 1; // 待完成的委托笔数 默认一笔
    /**
     * Loaded by setDefaultPrice and capped there at 10.
     */
    private int splitSize = 10; // 拆分每笔张数
    /**
     * Recomputed in placeOrder and submitOrder; true for price types 6, 7 and 8, which are never
     * split.
     */
    private boolean isConditionOrder = false; // 是否是市价单
    /**
     * Parsed from column 27 of the order result, 0 when that column is empty, and compared with
     * the underlying's previous close in getRiskTip.
     */
    private double unitMargin;
    /**
     * Searched by riskCode for the underlying's previous close; getRiskTip accepts it being null.
     */
    private StockList riskMenu; // 风险报单信息所需对应的股票信息集合
    /**
     * Parsed as an int and subtracted from today's date in getRiskTip, so it must hold digits only
     * when not empty.
     */
    private String expireDate; // 到期日
    /**
     * Any non-zero value makes getRiskTip return the position-limit tip when no earlier tip
     * applied.
     */
    private int restrictFlag; // 限仓标志
    private String riskCode; // 用于计算风险报单
    private boolean riskRemind = true; // 是否设置风险报单提醒

    /**
     * Created lazily on the first tap of the contract field and reused afterwards.
     */
    private QueryKeyboard codePopup = null;
    private TypedListAdapter<StockInfo> codeAdapter = null;
    /**
     * Down coordinates on the tab strip; the release point is compared against them to tell a
     * swipe from a tap.
     */
    private float touchY;
    private float touchMoveY;
    private float touchX;
    /**
     * The confirm dialog's OK goes straight to submitOrder, the same path used when confirmation
     * is turned off.
     */
    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            submitOrder();
        }
    };

    /**
     * Runs once when the fragment first becomes visible.
     */
    @Override
    public void onFirstUserVisible() {
        Logger.info(TAG, "onFirstUserVisible");
        // The presenter has to exist before setDefaultPrice, because setting the price label fires
        // the watcher, which calls tradePresenter.queryMaxOpenQty.
        tradePresenter = new QqOrderPresenter(this);
        setDefaultPrice();
        initFiveList();
        initSubFragments();
        ColorStateList colorStateList = cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int count = tabNames.length;
        // Button ids 0 to 3 are the tab indexes, and each button gets screenWidth / 4 pixels, the
        // same width initCursor uses.
        for (int i = 0; i < count; i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(tabNames[i]);
            radioButton.setTextColor(colorStateList);
            radioButton.setTextSize(18);
            tabGroup.addView(radioButton, screenWidth / count, RadioGroup.LayoutParams.MATCH_PARENT);
        }

        // Uses the underlying list already held by app when it has entries, otherwise the copy
        // stored as JSON under "txbj_menu".
        if (app.mTMenu.items.size() <= 0) {
            Gson gson = new Gson();
            riskMenu = gson.fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
        } else {
            riskMenu = app.mTMenu;
        }
        // initCursor must run before selectTab(0) so tabWidth is set for the first cursor
        // animation, and initSubFragments has already filled the list the tab listener indexes.
        initCursor();
        selectTab(0);
        // Restores the last contract stored under "hyinfo": its code fills contractName (the
        // title) and its name fills contractCode (the contract field), and market 18 becomes
        // marketType 1, any other 2.
        StockOrder savedContract = loadSavedContract();
        if (savedContract != null) {
            contractName = savedContract.code;
            contractCode = savedContract.name;
            marketCode = savedContract.market;
            marketType = (savedContract.market == 18 ? 1 : 2);
            stockType = savedContract.remark;
            accountId = app.qqAccountInfo.findUniqueName(marketType);
            titleView.setText(contractName);
            contractView.setText(contractCode);
        }
        // The quote subscription is made only when a contract was restored; otherwise it starts
        // when the user picks one.
        tradePresenter.register();
        tradePresenter.loadData();
        if (savedContract != null) {
            tradePresenter.subscribeQuote(marketCode, contractCode);
        }
    }

    /**
     * Re-registers on later visits because onPause unregisters.
     */
    @Override
    public void onUserVisible() {
        Logger.info(TAG, "onUserVisible");
        tradePresenter.register();
    }

    /**
     * Clearing app.dishPrice stops setDefaultPrice from putting the same carried-over price back
     * on the next quote.
     */
    @Override
    public void onPause() {
        super.onPause();
        tradePresenter.unregister();
        app.dishPrice = "";
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_order_qq;
    }

    /**
     * Binds every view and then wires the listeners; the order matters because initListeners and
     * initCodeList dereference the views found here.
     */
    @Override
    public void initView() {
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        topLayout = (LinearLayout) rootView.findViewById(R.id.ll_top);
        totalAssetsView = (TextView) rootView.findViewById(R.id.tv_zzc);
        availableView = (TextView) rootView.findViewById(R.id.tv_kyzj);
        riskView = (TextView) rootView.findViewById(R.id.tv_fxd);
        // Added in the order showQuoteCodes relies on: index 0 total assets, 1 available funds, 2
        // risk.
        moneyViews.add(totalAssetsView);
        moneyViews.add(availableView);
        moneyViews.add(riskView);
        contractView = (TextView) rootView.findViewById(R.id.tv_contract);
        searchView = (ImageView) rootView.findViewById(R.id.tbt_search);
        priceView = (TextView) rootView.findViewById(R.id.tv_price);
        priceAddLayout = (LinearLayout) rootView.findViewById(R.id.ll_price_add);
        priceDelLayout = (LinearLayout) rootView.findViewById(R.id.ll_price_del);
        addUnitView = (TextView) rootView.findViewById(R.id.tv_add_unit);
        delUnitView = (TextView) rootView.findViewById(R.id.tv_del_unit);
        handEdit = (EditText) rootView.findViewById(R.id.et_hand);
        handAddView = (TextView) rootView.findViewById(R.id.tv_hand_add);
        handDelView = (TextView) rootView.findViewById(R.id.tv_hand_del);
        latestPriceView = (TextView) rootView.findViewById(R.id.tv_price_now);
        profitView = (TextView) rootView.findViewById(R.id.tv_fd);
        buyNumView = (TextView) rootView.findViewById(R.id.tv_buy_num);
        sellNumView = (TextView) rootView.findViewById(R.id.tv_sell_num);
        fokCheck = (CheckBox) rootView.findViewById(R.id.cb_fok);
        fiveListView = (ListView) rootView.findViewById(R.id.lv_five);
        priceUpView = (TextView) rootView.findViewById(R.id.tv_price_up);
        priceDownView = (TextView) rootView.findViewById(R.id.tv_price_down);
        order1Layout = (LinearLayout) rootView.findViewById(R.id.ll_order1);
        order2Layout = (LinearLayout) rootView.findViewById(R.id.ll_order2);
        order3Layout = (LinearLayout) rootView.findViewById(R.id.ll_order3);
        threeKeyLayout = (LinearLayout) rootView.findViewById(R.id.ll_main_threekey);
        buyPriceView = (TextView) rootView.findViewById(R.id.tv_bPrice);
        buyNameView = (TextView) rootView.findViewById(R.id.tv_cName1);
        sellPriceView = (TextView) rootView.findViewById(R.id.tv_sPrice);
        sellNameView = (TextView) rootView.findViewById(R.id.tv_cName2);
        closePriceView = (TextView) rootView.findViewById(R.id.tv_cPrice);
        closeNameView = (TextView) rootView.findViewById(R.id.tv_cName3);
        traditionalLayout = (LinearLayout) rootView.findViewById(R.id.ll_main_traditional);
        openModeButton = (Button) rootView.findViewById(R.id.btn_kc);
        closeModeButton = (Button) rootView.findViewById(R.id.btn_pc);
        traditionalBuyButton = (Button) rootView.findViewById(R.id.btn_traditional_buy);
        traditionalSellButton = (Button) rootView.findViewById(R.id.btn_traditional_sell);
        coveredCheck = (CheckBox) rootView.findViewById(R.id.cb_covered);
        // coveredCheck gets its listener here, while all other listeners are set in initListeners.
        coveredCheck.setOnCheckedChangeListener(coveredCheckListener);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.rl_tab);
        initListeners();
        initCodeList();
    }

    /**
     * Search results list; showQuotes swaps it in place of operLayout, and tapping an entry
     * selects that contract.
     */
    private void initCodeList() {
        operLayout = (LinearLayout) rootView.findViewById(R.id.ll_oper);
        codeTableLayout = (LinearLayout) rootView.findViewById(R.id.ll_code_table);
        codeListView = (ListView) rootView.findViewById(R.id.lv_code);
        codeAdapter = new TypedListAdapter<StockInfo>(context, R.layout.ql_item_listview_code) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, StockInfo model) {
                holder.setText(R.id.tv_code, model.code);
                holder.setText(R.id.tv_name, model.name);
                holder.setText(R.id.tv_market, String.valueOf(model.market));
            }
        };
        codeListView.setAdapter(codeAdapter);
        codeListView.setOnItemClickListener(codeItemListener);
    }

    /**
     * 初始化tab切换栏
     */
    private void initCursor() {
        // Centers a cursorWidthDp-wide indicator inside the first tab. Example: screenWidth 1080
        // gives tabWidth 270; if 60dp is 180px, the offset is (270 - 180) / 2 = 45.
        cursorView = (ImageView) rootView.findViewById(R.id.cursor);
        tabWidth = screenWidth / tabNames.length;
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp)) / 2f);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorView.setImageMatrix(matrix);// 设置动画初始位置
    }

    /**
     * Acts only on code 3 with the payload "DisconnectQQSucceed" while trade-logged-in, visible
     * and resumed, and then only logs.
     */
    @Override
    public void onEvent(AppEvent messageEvent) {
        if (messageEvent.getCode() == 3) {
            if (messageEvent.getPayload() instanceof String) {
                if (TextUtils.equals("DisconnectQQSucceed", (String) messageEvent.getPayload())) {
                    if (app.isTradeLogin && !this.isHidden() && resumed) {
                        Logger.error("=====");
                    }
                }
            }
        }
    }

    /**
     * Fills the ten rows with placeholders so the book has its full height before the first quote
     * arrives.
     */
    private void initFiveList() {
        fiveLevelItems.add(new AccountTokenBean("卖5", null, ""));
        fiveLevelItems.add(new AccountTokenBean("卖4", null, ""));
        fiveLevelItems.add(new AccountTokenBean("卖3", null, ""));
        fiveLevelItems.add(new AccountTokenBean("卖2", null, ""));
        fiveLevelItems.add(new AccountTokenBean("卖1", null, ""));
        fiveLevelItems.add(new AccountTokenBean("买1", null, ""));
        fiveLevelItems.add(new AccountTokenBean("买2", null, ""));
        fiveLevelItems.add(new AccountTokenBean("买3", null, ""));
        fiveLevelItems.add(new AccountTokenBean("买4", null, ""));
        fiveLevelItems.add(new AccountTokenBean("买5", null, ""));
        fiveAdapter = new TypedListAdapter<AccountTokenBean>(context, R.layout.ql_item_listview_five_disc, fiveLevelItems) {
            @Override
            protected void bindViewHolder(AdapterViewHolder holder, AccountTokenBean model) {
                holder.setText(R.id.tv_name, model.account);
                TextView priceView = (TextView) holder.findView(R.id.tv_price);
                // A row with no PriceData shows "- - - -" in the up color; otherwise it uses the
                // PriceData text and its value as the text color.
                priceView.setText(model.user == null ? "- - - -" : model.user.text);
                priceView.setTextColor(model.user == null ? OrderQqFragment.this.getResources().getColor(R.color.ql_price_up) : model.user.value);
                holder.setText(R.id.tv_num, TextUtils.isEmpty(model.token) ? "- - - -" : model.token);
                // Only row 4 (sell 1) shows the divider, which separates the ask half from the bid
                // half.
                holder.findView(R.id.divider_line).setVisibility(holder.getPosition() == 4 ? View.VISIBLE : View.GONE);
            }
        };
        fiveListView.setAdapter(fiveAdapter);
        fiveListView.setOnItemClickListener(fiveItemClickListener);
    }

    /**
     * Copies a row's price text into priceView, which makes the watcher treat it as a limit price;
     * a placeholder row copies "- - - -", which matches no case, so the FOK box is hidden.
     */
    private AdapterView.OnItemClickListener fiveItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (fiveLevelItems == null || fiveLevelItems.size() == 0) {
                return;
            }
            AccountTokenBean item = fiveLevelItems.get(position);
            String price = "- - - -";
            if (item.user != null) {
                price = item.user.text;
            }
            priceView.setText(price);
        }
    };

    /**
     * 初始化下方四个查询页面
     */
    private void initSubFragments() {
        // Order must match tabNames; the tab listener adds each fragment to the container only on
        // its first selection.
        PositionFragment positionFragment = new PositionFragment();
        OrderCancelFragment orderFragment = new OrderCancelFragment();
        // 查询的两个类型的数据
        Bundle bundle1 = new Bundle();
        bundle1.putInt("query_child_type", 10);// 其中10:委托和12:成交
        OrderQueryFragment orderQueryFragment1 = OrderQueryFragment.newInstance(bundle1);
        Bundle bundle2 = new Bundle();
        bundle2.putInt("query_child_type", 12);// 其中10:委托和12:成交
        OrderQueryFragment orderQueryFragment2 = OrderQueryFragment.newInstance(bundle2);

        // 加入队列集合
        subFragments.add(positionFragment);
        subFragments.add(orderFragment);
        subFragments.add(orderQueryFragment1);
        subFragments.add(orderQueryFragment2);
    }

    /**
     * 加载SP数据
     */
    public StockOrder loadSavedContract() {
        // Returns null when nothing is stored under "hyinfo", and the caller then keeps its
        // defaults.
        String str = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(str, StockOrder.class);
    }

    /**
     * Wires every click, touch and text listener; called from initView, so it must run after the
     * views are bound.
     */
    private void initListeners() {
        rootView.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        tabGroup.setOnCheckedChangeListener(new TabChangeListener());

        controlLayout = (FrameLayout) rootView.findViewById(R.id.fl_control);
        // A release 50px or more above the press hides the top funds area, 50px or more below
        // shows it, and anything smaller counts as a tap that selects the tab under x. The handler
        // returns true for every event, so it consumes them all.
        controlLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.info(TAG, "--------onTouch---------");
                // screenWidth / 4 is integer division before widening to float. Example: 1080
                // gives 270, so a tap at x = 600 falls in [540, 810) and selects index 2.
                float pan = screenWidth / 4;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = event.getX();
                        touchY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        Logger.info(TAG, "downY:" + touchY + " moveY:" + touchMoveY);
                        touchMoveY = event.getY();
                        if ((touchY - touchMoveY) >= 50) {
                            topLayout.setVisibility(View.GONE);
                        } else if (touchMoveY - touchY >= 50) {
                            topLayout.setVisibility(View.VISIBLE);
                        } else {
                            // 点击位置决定切换到的页面
                            touchX = event.getX();
                            Logger.info(TAG, "downX:" + touchX + " screenW:" + screenWidth);
                            int index = 0;
                            if (touchX >= 0 && touchX < pan) {
                                index = 0;
                            } else if (touchX >= pan && touchX < (2 * pan)) {
                                index = 1;
                            } else if (touchX >= (2 * pan) && touchX < (3 * pan)) {
                                index = 2;
                            } else {
                                index = 3;
                            }
                            selectTab(index);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // The contract field opens the code keyboard, while the search icon and the price label
        // share titleClickListener, which tells them apart by view id.
        contractView.setOnClickListener(searchOpenListener);
        searchView.setOnClickListener(titleClickListener);
        priceView.setOnClickListener(titleClickListener);
        order1Layout.setOnClickListener(orderClickListener);
        order2Layout.setOnClickListener(orderClickListener);
        order3Layout.setOnClickListener(orderClickListener);
        traditionalBuyButton.setOnClickListener(tradeClickListener);
        traditionalSellButton.setOnClickListener(tradeClickListener);
        openModeButton.setOnClickListener(openModeListener);
        closeModeButton.setOnClickListener(openModeListener);
        priceAddLayout.setOnClickListener(priceAdjustListener);
        priceDelLayout.setOnClickListener(priceAdjustListener);
        handAddView.setOnClickListener(handAdjustListener);
        handDelView.setOnClickListener(handAdjustListener);
        fokCheck.setOnCheckedChangeListener(fokCheckListener);
        rootView.findViewById(R.id.ll_price_now).setOnClickListener(priceClickListener);
        priceUpView.setOnClickListener(priceClickListener);
        priceDownView.setOnClickListener(priceClickListener);

        // Resets every price-derived flag on each change and then classifies the text; the order
        // of branches matters because named quotes are found with contains, so a trailing "F"
        // still matches.
        priceTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.debug(TAG, "onTextChanged s--->" + s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.debug(TAG, "afterTextChanged s--->" + s.toString());
                priceFromInput = false;
                priceTypeValid = false;
                quoteType = -1;
                coveredFlag = 0;
                String price = s.toString();
                priceText = price;
                priceType = price;
                String buyPrice = price;
                String sellPrice = price;
                String closePrice = price;
                // Any text matching isNumeric is a limit price: no buy, sell or close price is
                // derived, and the FOK flag follows the checkbox.
                if (isNumeric(s.toString())) {
                    priceFromInput = true;
                    priceTypeValid = true;
                    if (fokCheck.isChecked()) {
                        coveredFlag = 1;
                    }
                } else if (price.contains("对手价")) {
                    // Counterparty quote: buy at the best ask and sell at the best bid; the close
                    // price follows buy for state 3 and sell for state 4, and keeps the raw text
                    // when there is no position.
                    priceTypeValid = true;
                    quoteType = 0;
                    orderPriceType = 1;
                    buyPrice = quoteInfo == null ? "- - - -" : NumberUtils.formatPrice((float) quoteInfo.askPrices[0], quoteInfo.decimals, quoteInfo.decimals);
                    sellPrice = quoteInfo == null ? "- - - -" : NumberUtils.formatPrice((float) quoteInfo.bidPrices[0], quoteInfo.decimals, quoteInfo.decimals);
                    if (positionState == 3) {
                        closePrice = buyPrice;
                    } else if (positionState == 4) {
                        closePrice = sellPrice;
                    } else {
                        closePrice = price;
                    }
                } else if (price.contains("挂单价")) {
                    // Queue quote is the reverse: buy at the best bid and sell at the best ask,
                    // with close chosen by position state the same way.
                    priceTypeValid = true;
                    quoteType = 1;
                    orderPriceType = 2;
                    buyPrice = quoteInfo == null ? "- - - -" : NumberUtils.formatPrice((float) quoteInfo.bidPrices[0], quoteInfo.decimals, quoteInfo.decimals);
                    sellPrice = quoteInfo == null ? "- - - -" : NumberUtils.formatPrice((float) quoteInfo.askPrices[0], quoteInfo.decimals, quoteInfo.decimals);
                    if (positionState == 3) {
                        closePrice = buyPrice;
                    } else if (positionState == 4) {
                        closePrice = sellPrice;
                    } else {
                        closePrice = price;
                    }
                } else if (price.contains("涨停价")) {
                    // At the limit-up price, buy, sell and close all use the same value.
                    priceTypeValid = true;
                    quoteType = 2;
                    orderPriceType = 3;
                    buyPrice = quoteInfo == null ? "- - - -" : NumberUtils.formatPrice((float) quoteInfo.upLimit, quoteInfo.decimals, quoteInfo.decimals);
                    closePrice = buyPrice;
                    sellPrice = buyPrice;
                } else if (price.contains("跌停价")) {
                    priceTypeValid = true;
                    quoteType = 3;
                    orderPriceType = 4;
                    buyPrice = quoteInfo == null ? "- - - -" : NumberUtils.formatPrice((float) quoteInfo.downLimit, quoteInfo.decimals, quoteInfo.decimals);
                    sellPrice = buyPrice;
                    closePrice = buyPrice;
                } else if (TextUtils.equals(price, "市价转限")) {
                    // Market order names set only orderPriceType; priceTypeValid stays false, so
                    // the FOK box hides and coveredFlag stays 0.
                    orderPriceType = 6;
                } else if (TextUtils.equals(price, "市价FOK")) {
                    orderPriceType = 8;
                } else if (TextUtils.equals(price, "市价IOC")) {
                    orderPriceType = 7;
                } else if (TextUtils.equals(price, "对方最优价")) {
                    orderPriceType = 20;
                } else if (TextUtils.equals(price, "本方最优价")) {
                    orderPriceType = 21;
                } else if (TextUtils.equals(price, "即时成交剩余撤销")) {
                    orderPriceType = 22;
                } else if (TextUtils.equals(price, "五档即成剩撤")) {
                    orderPriceType = 23;
                } else if (TextUtils.equals(price, "全额成交或撤销")) {
                    orderPriceType = 24;
                }
                fokCheck.setVisibility(priceTypeValid ? View.VISIBLE : View.INVISIBLE);
                // For named quotes, a trailing F in the text drives the box. setChecked fires
                // fokCheckListener only when the state changes; its rewrite keeps the same suffix,
                // so the nested watcher pass finds the box already matching and stops.
                if (priceTypeValid && !priceFromInput) {
                    boolean isF = price.contains("F") ? true : false;
                    fokCheck.setChecked(isF);
                    coveredFlag = isF ? 1 : 0;
                }
                // g turns an empty or placeholder price into "0.000"; market order names pass
                // through unchanged and appear as the label text.
                buyPriceView.setText(g(buyPrice));
                sellPriceView.setText(g(sellPrice));
                // With no position the close label always reads "no position", whatever price was
                // derived.
                if (positionState == 0) {
                    closePriceView.setText("无仓位");
                } else {
                    closePriceView.setText(g(closePrice));
                }
                Logger.info(TAG, "afterTextChanged--->buy price:" + buyPriceView.getText().toString().trim() + " sell price:" + sellPriceView.getText().toString().trim());
                // The labels are set first because getMaxOpenQty reads its prices from them; this
                // call starts the buy-then-sell query chain.
                tradePresenter.queryMaxOpenQty(true);
            }
        };
        priceView.addTextChangedListener(priceTextWatcher);
    }

    /**
     * 加载仓位信息
     *
     * @param hyinfo
     */
    private void loadPositionInfo(LoginInfo hyinfo) {
        // When authorized, copies the contract, account, type and position fields out of the
        // LoginInfo; otherwise only hasPosition is cleared and the previous contract stays.
        // retryCount then selects the close direction, covered is reset for the new type, and
        // trade info is requested.
        Logger.info(TAG, "加载仓位信息--->loadPositionsInfo");
        if (hyinfo.authorized) {
            contractName = hyinfo.clientId;
            contractCode = hyinfo.accountName;
            marketType = hyinfo.version;
            accountId = hyinfo.salt;
            stockType = hyinfo.macAddress;
            hasPosition = hyinfo.pageSize;
            holdCount = hyinfo.port;
            occupiedMargin = hyinfo.mode;
        } else {
            hasPosition = 0;
        }
        Logger.debug(TAG, "----开始加载仓位信息-----" + hyinfo.macAddress);
        updateTradeButtons(hyinfo.authorized, hyinfo.retryCount);
        updateCoveredCheck(stockType);
        tradePresenter.sendTradeRequest(marketCode, contractCode, accountId);
    }

    /**
     * Delivered on the main thread. Type 1 switches the whole screen to the event's contract and
     * resubscribes its quote; any other type only reloads position data for the current screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HoldingEvent event) {
        if (event.position == null) {
            return;
        }
        if (event.type == 1) {
            Logger.info(TAG, "onClickPosition--->合约名称:" + event.position.clientId + "hydm:" + event.position.accountName);
            titleView.setText(event.position.clientId);
            contractView.setText(event.position.accountName);
            marketType = event.position.version;
            // version 1 maps to market code 18 and any other value to 19.
            marketCode = (event.position.version == 1 ? 18 : 19);
            accountId = app.qqAccountInfo.findUniqueName(marketType);
            Logger.debug(TAG, "交易市场:" + marketType + " 股东账号:" + accountId);
            tradePresenter.subscribeQuote(marketCode, event.position.accountName);
            loadPositionInfo(event.position);
            coveredCheck.setChecked(false);
        } else {
            loadPositionInfo(event.position);
        }
    }

    /**
     * 资金信息
     *
     * @param data
     */
    @Override
    public void showQuoteCodes(List<String> data) {
        // 刷新资金数据
        Logger.info(TAG, "---showMoneyInfo---");
        // Writes the first three strings into the funds views by index; the list needs at least
        // three entries or get throws.
        int i = 0;
        for (TextView view : moneyViews) {
            Logger.info(TAG, data.get(i));
            view.setText(data.get(i));
            i++;
        }
    }

    /**
     * A separate object so the +/- steps in adjustPrice can move the best bid and ask shown for
     * counterparty and queue prices without changing quoteInfo; each new quote rebuilds it and
     * discards those steps.
     */
    private StockInfo quoteCopy; // 用于价格 + - 调整的行情副本

    /**
     * Both paths keep the quote in quoteInfo. saved true refreshes only the book, while false also
     * resets the default price and relabels the order prices.
     */
    @Override
    public void showOrderDetail(boolean saved, StockInfo quote) {
        quoteCopy = new StockInfo();
        quoteCopy.decimals = quote.decimals;
        quoteCopy.decimals = quote.decimals;
        quoteCopy.lastPrice = quote.lastPrice;
        quoteCopy.askPrices[0] = quote.askPrices[0];
        quoteCopy.bidPrices[0] = quote.bidPrices[0];
        quoteCopy.upLimit = quote.upLimit;
        quoteCopy.downLimit = quote.downLimit;
        if (saved) {
            quoteInfo = quote;
            updateFiveLevel(quote);
        } else {
            quoteInfo = quote;
            refreshQuote(quote);
        }
    }

    @Override
    public void showQuotes(List<StockInfo> quotes) {
        // An empty or null result hides the code table and brings back the order controls.
        if (quotes == null || quotes.size() == 0) {
            codeTableLayout.setVisibility(View.GONE);
            operLayout.setVisibility(View.VISIBLE);
            return;
        }
        Logger.info(TAG, "showHq11Info--->size:" + quotes.size());
        codeTableLayout.setVisibility(View.VISIBLE);
        operLayout.setVisibility(View.GONE);
        codeAdapter.replaceItems(quotes);
    }

    /**
     * 查询的结果返回
     *
     * @param recordTable
     */
    @Override
    public void showOrderResult(RecordTable recordTable) {
        // 将光标放到第一行
        recordTable.seekFirst();

        // Reads the first record: column 27 is unitMargin (0 when empty), 28 riskCode, 36
        // restrictFlag, 41 expireDate and 42 marginText, all used later by getRiskTip and
        // placeOrder.
        String strings = "";
        strings = recordTable.getString(27);
        if (TextUtils.isEmpty(strings)) {
            unitMargin = 0;
        } else {
            // Throws NumberFormatException if column 27 holds text that is not a number.
            unitMargin = Double.parseDouble(recordTable.getString(27));
        }

        // 查询限仓标志 查询风险报单
        restrictFlag = recordTable.getInt(36);
        expireDate = recordTable.getString(41);
        riskCode = recordTable.getString(28);
        marginText = recordTable.getString(42);
        Logger.debug(TAG, "单位保证金:" + marginText);
    }

    /**
     * 查询买开卖开的参数
     */
    @Override
    public EntrustInfo getMaxOpenQty(boolean isBuy) {
        // Builds the max-quantity query from the current state, returning null and clearing both
        // labels when no holder account is known.
        Logger.info(TAG, "getQuMaxAmount--->isBuy:" + isBuy + " gdzh:" + accountId);
        this.isBuy = isBuy;
        String buyPrice = buyPriceView.getText().toString().trim();
        String sellPrice = sellPriceView.getText().toString().trim();
        if (TextUtils.isEmpty(accountId)) {
            buyNumView.setText("买开:");
            sellNumView.setText("卖开:");
            return null;
        }
        EntrustInfo entrust = new EntrustInfo();
        entrust.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        entrust.token = app.qqAccountInfo.basicInfo.tradePassword;
        entrust.market = marketType;
        entrust.priceType = orderPriceType;
        entrust.fokFlag = coveredFlag;
        entrust.reserved = coveredOrder ? 1 : 0;
        entrust.holderAccount = accountId;
        entrust.code = contractCode;
        entrust.side = isBuy ? 1 : 2;
        // The price is the displayed buy or sell label, so it reflects whatever the watcher or
        // updatePriceByType last set.
        entrust.price = isBuy ? buyPrice : sellPrice;

        return entrust;
    }

    /**
     * 显示最大可开张数
     *
     * @param msg
     */
    @Override
    public void showNotice(String msg) {
        // The first reply after a buy query fills the buy-open label and immediately asks for the
        // sell side; clearing isBuy sends the next reply to the sell-open label.
        if (isBuy) {
            Logger.debug(TAG, "买开:" + msg);
            buyNumView.setText("买开:" + msg);
            tradePresenter.queryMaxOpenQty(false);
            isBuy = false;
        } else {
            Logger.debug(TAG, "卖开:" + msg);
            sellNumView.setText("卖开:" + msg);
        }
    }

    @Override
    public void showCodeName(String msg) {
        hideLoading();
        // Called once per submitted request, so with a split order of 3 parts only the third reply
        // saves the contract and shows the toast.
        pendingSplitCount--;
        if (pendingSplitCount == 0) {
            saveZxStock();
            showToast("委托成功");
        }
        selectTab(lastTabIndex);
    }

    @Override
    public void showWarning(String msg) {
        hideLoading();
        showMessage(msg);
    }

    private void saveZxStock() {
        // Appends the current contract to app.mZxStockInfos and stores the whole list as JSON
        // under "zx_data"; contractCode goes into name and contractName into code, and each
        // completed order appends another entry.
        StockOrder stockInfo = new StockOrder();
        stockInfo.name = contractCode;
        stockInfo.market = (byte) marketCode;
        stockInfo.code = contractName;
        app.mZxStockInfos.add(stockInfo);
        app.spUtils.putString("zx_data", new Gson().toJson(app.mZxStockInfos));
    }

    /**
     * 刷新行情信息
     *
     * @param quote
     */
    private void refreshQuote(StockInfo quote) {
        // Full refresh for a new quote: step labels, default price (which fires the watcher),
        // book, then the order prices for the current quoteType.
        if (getActivity() == null || quote == null) {
            return;
        }

        //最小变动单位
        String strUnitNew = NumberUtils.formatPrice(1.0F, quote.decimals, quote.decimals);
        // Both step labels show 1 raw price unit formatted with the quote's decimals, the same
        // unit adjustPrice adds or subtracts.
        addUnitView.setText(strUnitNew);
        delUnitView.setText(strUnitNew);
        setDefaultPrice();
        updateFiveLevel(quote);
        updatePriceByType(quote);
    }

    private void updateFiveLevel(StockInfo quote) {
        // Needs at least five entries in each bid, ask and volume array, and a non-null
        // volumeUnit.
        if (getActivity() == null || quote == null) {
            return;
        }
        int priceScale = quote.decimals;
        PriceData bid1 = QuoteUtils.buildPriceItemAlt(context, quote.bidPrices[0], priceScale, quote.decimals, quote.decimals);
        PriceData bid2 = QuoteUtils.buildPriceItemAlt(context, quote.bidPrices[1], priceScale, quote.decimals, quote.decimals);
        PriceData bid3 = QuoteUtils.buildPriceItemAlt(context, quote.bidPrices[2], priceScale, quote.decimals, quote.decimals);
        PriceData bid4 = QuoteUtils.buildPriceItemAlt(context, quote.bidPrices[3], priceScale, quote.decimals, quote.decimals);
        PriceData bid5 = QuoteUtils.buildPriceItemAlt(context, quote.bidPrices[4], priceScale, quote.decimals, quote.decimals);

        PriceData ask1 = QuoteUtils.buildPriceItemAlt(context, quote.askPrices[0], priceScale, quote.decimals, quote.decimals);
        PriceData ask2 = QuoteUtils.buildPriceItemAlt(context, quote.askPrices[1], priceScale, quote.decimals, quote.decimals);
        PriceData ask3 = QuoteUtils.buildPriceItemAlt(context, quote.askPrices[2], priceScale, quote.decimals, quote.decimals);
        PriceData ask4 = QuoteUtils.buildPriceItemAlt(context, quote.askPrices[3], priceScale, quote.decimals, quote.decimals);
        PriceData ask5 = QuoteUtils.buildPriceItemAlt(context, quote.askPrices[4], priceScale, quote.decimals, quote.decimals);

        // Refills the same list instance the adapter was built on, then passes it back through
        // replaceItems.
        fiveLevelItems.clear();
        fiveLevelItems.add(new AccountTokenBean("卖5", ask5, formatVolume(quote.askVolumes[4], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("卖4", ask4, formatVolume(quote.askVolumes[3], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("卖3", ask3, formatVolume(quote.askVolumes[2], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("卖2", ask2, formatVolume(quote.askVolumes[1], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("卖1", ask1, formatVolume(quote.askVolumes[0], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买1", bid1, formatVolume(quote.bidVolumes[0], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买2", bid2, formatVolume(quote.bidVolumes[1], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买3", bid3, formatVolume(quote.bidVolumes[2], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买4", bid4, formatVolume(quote.bidVolumes[3], quote.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买5", bid5, formatVolume(quote.bidVolumes[4], quote.volumeUnit.shortValue())));
        fiveAdapter.replaceItems(fiveLevelItems);
        //最新价格
        latestPrice = QuoteUtils.buildPriceItem(context, quote.lastPrice, quote.decimals, quote.decimals, quote.decimals);
        latestPriceView.setText(latestPrice.text);
        latestPriceView.setTextColor(latestPrice.value);
        //涨跌幅
        PriceData signItem = QuoteUtils.buildSignedItem(context, quote.changePercent, 2, 2, true);
        profitView.setText(signItem.text + "%");
        profitView.setTextColor(signItem.value);
        //涨停价
        upLimitPrice = QuoteUtils.buildPriceItemAlt(context, quote.upLimit, priceScale, quote.decimals, quote.decimals);
        //跌停价
        downLimitPrice = QuoteUtils.buildPriceItemAlt(context, quote.downLimit, priceScale, quote.decimals, quote.decimals);
        // The limit-up and limit-down labels use format strings from resources, filled with the
        // formatted prices.
        priceUpView.setText(String.format(getString(R.string.ql_sjwt_price_up), upLimitPrice.text));
        priceDownView.setText(String.format(getString(R.string.ql_sjwt_price_down), downLimitPrice.text));
    }

    /**
     * Shows volume in lots with integer division; for example 2350 with a unit of 100 gives "23",
     * and a unit of 0 returns the raw count.
     */
    private String formatVolume(long number, short unitSize) {
        if (unitSize == 0) {
            return String.valueOf(number);
        }
        return String.valueOf(number / unitSize);
    }

    /**
     * 按报价类型更新买卖及平仓价格
     */
    private void updatePriceByType(StockInfo quote) {
        // Does nothing when quoteType is -1 (numeric or market text), so those labels keep the
        // watcher's values.
        if (getActivity() == null || quote == null) {
            return;
        } else if (quoteType < 0 || quoteType > 4) {
            return;
        }
        int priceScale = quote.decimals;
        PriceData ask1 = QuoteUtils.buildPriceItemAlt(context, quote.askPrices[0], priceScale, quote.decimals, quote.decimals);
        PriceData bid1 = QuoteUtils.buildPriceItemAlt(context, quote.bidPrices[0], priceScale, quote.decimals, quote.decimals);
        PriceData last = QuoteUtils.buildPriceItemAlt(context, quote.lastPrice, priceScale, quote.decimals, quote.decimals);
        // Counterparty: close uses the best ask for state 3 (buy to close) and the best bid
        // otherwise. Example: ask 0.1250, bid 0.1240 and state 4 give a close label of 0.1240.
        if (quoteType == 0) {//0-对手价
            buyPriceView.setText(g(ask1.text));
            sellPriceView.setText(g(bid1.text));
            if (positionState == 0) {
                closePriceView.setText("无仓位");
            } else if (positionState == 3) {
                closePriceView.setText(g(ask1.text));
            } else {
                closePriceView.setText(g(bid1.text));
            }
        } else if (quoteType == 1) {//1-挂单价
            buyPriceView.setText(g(bid1.text));
            sellPriceView.setText(g(ask1.text));
            if (positionState == 0) {
                closePriceView.setText("无仓位");
            } else if (positionState == 3) {
                closePriceView.setText(g(bid1.text));
            } else {
                closePriceView.setText(g(ask1.text));
            }
        } else if (quoteType == 2) {//2-涨停价
            String upLimit = g(NumberUtils.formatPrice((float) quote.upLimit, quote.decimals, quote.decimals));
            buyPriceView.setText(upLimit);
            sellPriceView.setText(upLimit);
            if (positionState == 0) {
                closePriceView.setText("无仓位");
            } else {
                closePriceView.setText(g(upLimit));
            }
        } else if (quoteType == 3) {//3-跌停价
            String downLimit = g(NumberUtils.formatPrice((float) quote.downLimit, quote.decimals, quote.decimals));
            buyPriceView.setText(downLimit);
            sellPriceView.setText(downLimit);
            if (positionState == 0) {
                closePriceView.setText("无仓位");
            } else {
                closePriceView.setText(g(downLimit));
            }
        } else if (quoteType == 4) {//4-最新价
            buyPriceView.setText(g(last.text));
            sellPriceView.setText(g(last.text));
            if (positionState == 0) {
                closePriceView.setText("无仓位");
            } else {
                closePriceView.setText(g(last.text));
            }
        }
    }

    /**
     * Maps empty text and the "- - - -" placeholder to "0.000" and returns any other string
     * unchanged.
     */
    private String g(String price) {
        return (TextUtils.isEmpty(price) || TextUtils.equals(price, "- - - -")) ? "0.000" : price;
    }

    private LinearLayout threeKeyLayout;
    private LinearLayout traditionalLayout;

    /**
     * 更新下单方式
     *
     * @param isEntrust 是否有仓位
     * @param state     0 卖平 其余 买平
     */
    private void updateTradeButtons(boolean isEntrust, int state) {
        // The "entrust_btn_style" preference (default true) chooses the three-key layout over the
        // two traditional buttons.
        boolean entrust = app.spUtils.getBoolean("entrust_btn_style", true);
        threeKeyLayout.setVisibility(entrust ? View.VISIBLE : View.GONE);
        traditionalLayout.setVisibility(entrust ? View.GONE : View.VISIBLE);
        if (entrust) {
            if (isEntrust) {
                // A state of 0 means the position is closed by selling (positionState 4); any
                // other value means buying (3).
                if (state == 0) {
                    positionState = 4;
                    closeNameView.setText(hasPosition == 1 ? "平备兑仓" : "卖平");
                } else {
                    positionState = 3;
                    closeNameView.setText(hasPosition == 1 ? "平备兑仓" : "买平");
                }
            } else {
                // Without a position, the close key is disabled through positionState 0, which
                // orderClickListener checks.
                positionState = 0;
                closeNameView.setText("平仓");
                closePriceView.setText("无仓位");
            }
            buyNameView.setText("买开");
            sellNameView.setText(coveredCheck.isChecked() ? "备兑开仓" : "卖开");
            // Relabels prices at once with the latest quote so the close price matches the new
            // position state.
            updatePriceByType(quoteInfo);
        } else {
            updateOpenModeTabs(openMode);
        }
    }

    /**
     * 备兑标签
     *
     * @param stockType
     */
    private void updateCoveredCheck(String stockType) {
        // Always unchecks first, which fires coveredCheckListener when the box was checked and
        // restores the plain sell-open label.
        int color = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);

        coveredCheck.setChecked(false);

        if (TextUtils.equals(stockType, "C")) {
            coveredCheck.setTextColor(color);
        } else {
            coveredCheck.setTextColor(getResources().getColor(R.color.text_gray));
        }
        // Covered opening is allowed only for stockType "C"; other types grey out and disable the
        // box.
        coveredCheck.setEnabled(TextUtils.equals(stockType, "C") ? true : false);
    }

    /**
     * 校验风险报单 并下单
     *
     * @param type
     */
    private void checkRiskThenOrder(final int type) {
        // When reminders are on and getRiskTip returns text, the order waits for the dialog's OK;
        // an empty tip or reminders turned off go straight to placeOrder.
        if (riskRemind) {
            String riskText = getRiskTip();
            if (TextUtils.isEmpty(riskText)) {
                placeOrder(type);
            } else {
                final DialogUtils dialogUtils = new DialogUtils(context, "提醒", riskText, null, false);
                dialogUtils.show();
                dialogUtils.setonClick(new IClickCallBack() {
                    @Override
                    public void onClickOk() {
                        placeOrder(type);
                    }

                    @Override
                    public void onClickCancel() {
                        dialogUtils.dismiss();
                    }
                });
            }
        } else {
            placeOrder(type);
        }
    }

    private String getRiskTip() {
        double prevClose = 0;
        // prevClose stays 0 when riskMenu is null or has no entry whose code equals riskCode.
        if (riskMenu != null) {
            for (UnderlyingItem item : riskMenu.items) {
                if (TextUtils.equals(item.code, riskCode)) {
                    prevClose = item.prevClose;
                    break;
                }
            }
        }

        // Call: warns when calcRate(prevClose, unitMargin) is -10 or less, e.g. 2.7 against 3.0
        // gives -10.0. Put: warns at 10 or more, e.g. 3.3 against 3.0 gives 10.0. The checks run
        // in order and the first tip found is returned.
        if (TextUtils.equals(stockType, "C")) {//认购
            Logger.info("认购虚实度==" + calcRate(prevClose, unitMargin));
            if (calcRate(prevClose, unitMargin) <= -10) {
                return context.getResources().getString(R.string.order_risk_xs);
            }
        } else {
            Logger.info("认沽虚实度==" + calcRate(unitMargin, prevClose));
            if (calcRate(unitMargin, prevClose) >= 10) {
                return context.getResources().getString(R.string.order_risk_xs);
            }
        }

        //距离到期日有效天数
        if (!TextUtils.isEmpty(expireDate)) {
            // Both values must parse as int; a difference of 5 or less, negative included, gives a
            // tip, with 0 choosing the same-day message and any other value the message formatted
            // with 3.
            int differ = (Integer.parseInt(expireDate) - Integer.parseInt(DateUtils.getTodayDate()));
            if (differ <= 5) {
                if (differ == 0) {
                    return context.getResources().getString(R.string.order_risk_today_dq);
                }
                return String.format(context.getResources().getString(R.string.order_risk_dq), 3);
            }
        }
        //限仓提醒
        if (restrictFlag != 0) {
            return context.getResources().getString(R.string.order_risk_tz);
        }

        return "";
    }

    // type: 1 买开 2 卖开 3 买平 4 卖平
    private void placeOrder(int type) {
        // Builds the confirm dialog lines and sets direction, openCloseType and coveredOrder for
        // submitOrder; nothing is sent here unless confirmation is turned off.
        ArrayList<String> listContent = new ArrayList<>();
        Bundle bundle = new Bundle();
        String title = "";
        String buySell = "";
        String openClose = "";
        switch (type) {
            case 1:
                direction = 1;
                openCloseType = 1;
                title = "买入开仓";
                buySell = "买卖类型:买入";
                openClose = "开平类型:开仓";
                coveredOrder = false;
                break;
            case 2:
                direction = 2;
                openCloseType = 1;
                title = "卖出开仓";
                buySell = "买卖类型:卖出";
                openClose = "开平类型:开仓";
                // Only sell-open reads the checkbox, while both close types take covered from
                // hasPosition == 1.
                coveredOrder = coveredCheck.isChecked();
                break;
            case 3:
                direction = 1;
                openCloseType = 2;
                title = "买入平仓";
                buySell = "买卖类型:买入";
                openClose = "开平类型:平仓";
                coveredOrder = (hasPosition == 1);
                break;
            case 4:
                direction = 2;
                openCloseType = 2;
                title = "卖出平仓";
                buySell = "买卖类型:卖出";
                openClose = "开平类型:平仓";
                coveredOrder = (hasPosition == 1);
                break;
            default:
                break;
        }
        // Close orders also take their price from the buy or sell label by direction, not from the
        // close label.
        priceText = direction == 1 ? buyPriceView.getText().toString() : sellPriceView.getText().toString();

        bundle.putString("order_name", title);
        listContent.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
        listContent.add("股东账号：" + accountId);
        listContent.add("合约代码：" + contractCode + "(" + contractName + ")");
        listContent.add(buySell);
        listContent.add(openClose);
        if (coveredOrder) {
            listContent.add("备兑标识:备兑");
        }
        // Numeric text is shown as a limit price with its value; other text is shown by name, and
        // a second price line is added whenever quoteType is not -1, so market orders show no
        // price.
        if (isNumeric(priceType)) {
            listContent.add("价格类型：限价");
            listContent.add("委托价格：" + priceText);
        } else {
            listContent.add("价格类型：" + priceType);
        }
        if (quoteType != -1) {
            listContent.add("委托价格：" + priceText);
        }
        listContent.add("委托数量：" + handCount);
        // 计算释放保证金+单位金额
        if (type == 2 && !coveredOrder) {
            // An uncovered sell-open shows the margin from the last order result, while a covered
            // one shows no margin line.
            listContent.add("保证金:" + marginText + " (预估值,仅供参考)");
        } else if (type == 3) {
            // The released margin is prorated by quantity, e.g. 3000 occupied over 3 held with 2
            // ordered gives 2000.0; a null or non-numeric value skips the line.
            try {
                float realMargin = 0f;
                realMargin = (Float.parseFloat(occupiedMargin) / Float.parseFloat(holdCount)) * handCount;
                Logger.info(TAG, "占用保证金:" + occupiedMargin + " 实际持仓张数:" + holdCount + "委托张数:" + handCount);
                listContent.add("释放保证金:" + realMargin + " (预估值,仅供参考)");
            } catch (Exception e) {
                // 数据无效时不显示
            }
        }
        switch (orderPriceType) {
            case 6:// 市价转限
            case 7:// 市价IOC
            case 8:// 市价FOK
                isConditionOrder = true;
                break;
            default:
                isConditionOrder = false;
                break;
        }
        // 下单数量>委托拆分数量，就显示拆分笔数
        if (!isConditionOrder && app.spUtils.getBoolean("dp_is_xj_divide", false) && handCount > splitSize) {
            int size = handCount > splitSize ? (handCount % splitSize > 0 ? handCount / splitSize + 1 : handCount / splitSize) : 1;
            int p = handCount % splitSize;
            if (p == 0) {
                listContent.add("将分成" + size + "笔委托,每笔" + splitSize + "张");
            } else {
                listContent.add("将分成" + size + "笔委托,前" + (size - 1) + "笔每笔" + splitSize + "张，最后1笔" + p + "张");
            }
        }
        bundle.putStringArrayList("order_content", listContent);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(confirmListener);
        // The "is_order_confirm" preference defaults to true; when false, the order is submitted
        // without showing the dialog.
        if (app.spUtils.getBoolean("is_order_confirm", true)) {
            dialog.show(getFragmentManager(), "orderConfirmDialog");
        } else {
            submitOrder();
        }
    }

    private boolean isNumeric(String str) {
        // Accepts digits with an optional fractional part, such as "12" or "0.125"; an empty
        // string or a leading "." does not match.
        Pattern pattern = Pattern.compile("^[0-9]+(.[0-9]*)?$");
        return pattern.matcher(str).matches();
    }

    /**
     * 下单交易
     */
    private void submitOrder() {
        // Sends the order from the fields placeOrder prepared and shows a loading state that each
        // reply callback hides.
        showLoading("委托中，请稍后...");
        OrderRequest orderParams = new OrderRequest();
        orderParams.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        orderParams.token = app.qqAccountInfo.basicInfo.tradePassword;
        orderParams.account = accountId;
        orderParams.contractCode = contractCode;
        orderParams.market = marketType;
        orderParams.offsetFlag = openCloseType;
        orderParams.direction = direction;
        orderParams.price = priceText;
        if (coveredOrder) {
            // extra1 is set only for covered orders and otherwise keeps OrderRequest's default.
            orderParams.extra1 = 1;
        }
        orderParams.priceType = orderPriceType;
        orderParams.fokFlag = coveredFlag;

        switch (orderPriceType) {// 市价单不拆分委托
            case 6:// 市价转限
            case 7:// 市价IOC
            case 8:// 市价FOK
                isConditionOrder = true;
                break;
            default:
                isConditionOrder = false;
                break;
        }
        // 开启拆分时按每笔张数拆分下单
        if (!isConditionOrder && app.spUtils.getBoolean("dp_is_xj_divide", false)) {
            int size = handCount % splitSize > 0 ? handCount / splitSize + 1 : handCount / splitSize;
            pendingSplitCount = size;
            for (int i = 1; i <= size; i++) {
                orderParams.quantity = splitSize;
                // The last part takes the remainder, e.g. 25 with a size of 10 gives requests of
                // 10, 10 and 5 and sets pendingSplitCount to 3.
                if (i == size && handCount % splitSize > 0) {
                    orderParams.quantity = handCount % orderParams.quantity;
                }
                tradePresenter.submitOrder(orderParams);
            }
        } else {
            orderParams.quantity = handCount;
            pendingSplitCount = 1;
            tradePresenter.submitOrder(orderParams);
        }
    }

    private void selectTab(int index) {
        // Checking a button fires TabChangeListener, which does the fragment switch; getChildAt
        // returns null for an out-of-range index, so an invalid index does nothing.
        try {
            View view = tabGroup.getChildAt(index);
            if (view instanceof RadioButton) {
                ((RadioButton) view).setChecked(true);
            }
        } catch (Exception e) {
            Logger.error(TAG, "changeIndex--->" + e.toString());
        }
    }

    /**
     * Left margin that centers the cursor in its tab, computed in initCursor.
     */
    private int cursorOffset = 0;
    private int cursorWidthDp = 60;

    private void setDefaultPrice() {
        Logger.info(TAG, "---setDefaultPrice---");
        // A one-shot skip: a false flag blocks one reset and is then restored.
        if (!handleDefaultPrice) {
            handleDefaultPrice = true;
            return;
        }
        // Uses the "dp_name" preference, defaulting to counterparty price. Each setText runs the
        // watcher synchronously, so after a carried-over app.dishPrice, priceType holds that price
        // text when the checks below run.
        priceType = app.spUtils.getString("dp_name");
        if (TextUtils.isEmpty(priceType)) {
            priceType = "对手价";
        }
        priceView.setText(priceType);
        if (!TextUtils.isEmpty(app.dishPrice)) {
            priceView.setText(app.dishPrice);
        }
        // The watcher leaves quoteType at -1 for the latest-price name, so it is set to 4 here;
        // the other two names repeat what the watcher already set.
        if (TextUtils.equals(priceType, "对手价")) {
            quoteType = 0;
        } else if (TextUtils.equals(priceType, "挂单价")) {
            quoteType = 1;
        } else if (TextUtils.equals(priceType, "最新价")) {
            quoteType = 4;
        }
        // Writes the default quantity ("dp_number", or 1) into the field only; handCount follows
        // on the next order or +/- press.
        String number = app.spUtils.getString("dp_number");
        number = TextUtils.isEmpty(number) ? "1" : number;
        handEdit.setText(number);
        String divideNumber = app.spUtils.getString("dp_xj_divide_number_hushi");
        // Throws NumberFormatException if the stored split size is not an integer; larger values
        // are capped at 10.
        splitSize = Integer.parseInt(TextUtils.isEmpty(divideNumber) ? "10" : divideNumber);
        if (splitSize >= 10) {
            splitSize = 10;
        }
        riskRemind = app.spUtils.getBoolean("is_risk_remind", true);
    }

    /**
     * Each keyboard change is mirrored into the contract field and triggers a code search; an
     * empty entry closes the results and shows the order controls again.
     */
    private QueryKeyboard.OnInputChangeListener codeSelectListener = new QueryKeyboard.OnInputChangeListener() {
        @Override
        public void onInputChanged(String contractName) {
            contractView.setText(contractName);
            if (TextUtils.isEmpty(contractName)) {
                codeTableLayout.setVisibility(View.GONE);
                operLayout.setVisibility(View.VISIBLE);
            } else {
                tradePresenter.subscribeCode(contractName);
            }
        }
    };

    private View.OnClickListener searchOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One keyboard is kept for the fragment's life, preloaded with the current contract
            // text and anchored to the activity's R.id.rg_btm view.
            if (codePopup == null) {
                codePopup = new QueryKeyboard(getActivity());
                codePopup.setOnInputChangeListener(codeSelectListener);
            }
            String name = contractView.getText().toString().trim();
            codePopup.setValue(name);
            codePopup.show(getActivity().findViewById(R.id.rg_btm));
        }
    };

    /**
     * Picking a search result closes the keyboard and makes that entry the current contract: code
     * becomes contractCode and name contractName, market 18 becomes marketType 1 and any other 2,
     * then the quote and trade info are requested.
     */
    private AdapterView.OnItemClickListener codeItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            operLayout.setVisibility(View.VISIBLE);
            codeTableLayout.setVisibility(View.GONE);
            if (codePopup != null && codePopup.isShowing()) {
                codePopup.dismiss();
            }

            StockInfo item = codeAdapter.getItem(position);

            contractView.setText(item.code);
            titleView.setText(item.name);
            contractCode = item.code;
            contractName = item.name;
            marketCode = item.market;
            marketType = (item.market == 18 ? 1 : 2);
            accountId = app.qqAccountInfo.findUniqueName(marketType);
            tradePresenter.subscribeQuote(item.market, item.code);
            tradePresenter.sendTradeRequest(marketType, contractCode, accountId);
        }
    };

    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_back:
                    getActivity().finish();
                    break;
                case R.id.tbt_search:
                    startActivityForResult(new Intent(getActivity(), ChooseContractActivity.class), 2);
                    break;
                case R.id.tv_price:
                    // Does nothing before the first quote, since the keyboard needs quoteInfo's
                    // decimals; the label stays selected while the keyboard is open.
                    if (quoteInfo == null) {
                        return;
                    }
                    priceView.setSelected(true);
                    PriceKeyboard priceKeyboard = new PriceKeyboard(getActivity(), priceType, priceFromInput, quoteInfo.decimals, marketCode);
                    priceKeyboard.setOnValueChangeListener(priceSelectListener);
                    priceKeyboard.show(getActivity().findViewById(R.id.rg_btm));
                    priceKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            priceView.setSelected(false);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Keyboard output goes only into the price label, leaving all classification to the watcher.
     */
    private PriceKeyboard.OnValueChangeListener priceSelectListener = new PriceKeyboard.OnValueChangeListener() {
        @Override
        public void onValueChanged(String value) {
            priceView.setText(value);
        }
    };

    private View.OnClickListener priceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_price_now:
                    // Each shortcut copies numeric text, so the watcher treats it as a limit
                    // price; before the first quote these values are null and the tap does
                    // nothing.
                    if (latestPrice != null) {
                        priceView.setText(latestPrice.text);
                    }
                    break;
                case R.id.tv_price_up:
                    if (upLimitPrice != null) {
                        priceView.setText(upLimitPrice.text);
                    }
                    break;
                case R.id.tv_price_down:
                    if (downLimitPrice != null) {
                        priceView.setText(downLimitPrice.text);
                    }
                    break;
            }
        }
    };

    private View.OnClickListener handAdjustListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty or non-integer text leaves the field unchanged; otherwise + adds 1 and -
            // subtracts 1 unless the value is exactly 1, e.g. "5" becomes "6" or "4".
            String handText = handEdit.getText().toString().trim();
            if (TextUtils.isEmpty(handText)) {
                return;
            }
            try {
                handCount = Integer.parseInt(handText);
            } catch (Exception e) {
                return;
            }
            switch (v.getId()) {
                case R.id.tv_hand_add:
                    handCount++;
                    break;
                case R.id.tv_hand_del:
                    if (handCount == 1) {
                        return;
                    }
                    handCount--;
                    break;
            }
            handEdit.setText(String.valueOf(handCount));
        }
    };

    /**
     * Steps the copied best ask and best bid by 1 raw unit, clamped at 0 on the way down, and
     * relabels from the copy; the price label text and priceType stay unchanged.
     */
    private void adjustPrice(View v) {
        if (quoteCopy == null)
            return;
        switch (v.getId()) {
            case R.id.ll_price_del:
                quoteCopy.askPrices[0] -= 1;
                quoteCopy.bidPrices[0] -= 1;
                if (quoteCopy.askPrices[0] < 0)
                    quoteCopy.askPrices[0] = 0;
                if (quoteCopy.bidPrices[0] < 0)
                    quoteCopy.bidPrices[0] = 0;

                break;
            case R.id.ll_price_add:
                quoteCopy.askPrices[0] += 1;
                quoteCopy.bidPrices[0] += 1;
                break;
        }
        updatePriceByType(quoteCopy);
    }

    private View.OnClickListener priceAdjustListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.debug(TAG, "点击 委托价格 + -" + priceType);
            // Counterparty and queue prices step through adjustPrice and stop here. A limit name
            // is replaced by the limit's displayed number, which needs a quote to have arrived;
            // other text falls through and steps only if numeric.
            if (TextUtils.equals(priceType, "对手价")) {
                adjustPrice(v);
                return;
            } else if (TextUtils.equals(priceType, "挂单价")) {
                adjustPrice(v);
                return;
            } else if (TextUtils.equals(priceType, "涨停价")) {
                priceType = upLimitPrice.text;
            } else if (TextUtils.equals(priceType, "跌停价")) {
                priceType = downLimitPrice.text;
            }
            Logger.debug(TAG, "委托价格--->" + priceType);
            if (isNumeric(priceType) && quoteInfo != null) {
                Logger.debug(TAG, "是数值 进行 + -");
                switch (v.getId()) {
                    case R.id.ll_price_del:
                        try {
                            float f = Float.parseFloat(priceType);
                            // A price of 0 is rewritten unchanged instead of stepped down, and
                            // unparsable text shows the placeholder.
                            if (f == 0) {
                                priceText = priceType;
                                priceView.setText(priceText);
                                return;
                            }
                        } catch (Exception e) {
                            //空指针异常或格式异常
                            priceText = "- - - -";
                            priceView.setText(priceText);
                            return;
                        }
                        // Steps use the quote's decimals, and the result written to the price
                        // label passes through the watcher again.
                        priceText = NumberUtils.subtractTick(priceType, quoteInfo.decimals);
                        break;
                    case R.id.ll_price_add:
                        priceText = NumberUtils.addTick(priceType, quoteInfo.decimals);
                        break;
                }
                priceView.setText(priceText);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener fokCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Has no effect unless the current text is numeric or a named quote; named quotes gain
            // or lose the F suffix, which the watcher reads back, and numeric text is rewritten
            // unchanged so coveredFlag follows the box.
            if (priceTypeValid) {
                coveredFlag = isChecked ? 1 : 0;

                String price = priceView.getText().toString().trim();
                if (price.contains("对手价")) {
                    price = isChecked ? "对手价F" : "对手价";
                } else if (price.contains("挂单价")) {
                    price = isChecked ? "挂单价F" : "挂单价";
                } else if (price.contains("涨停价")) {
                    price = isChecked ? "涨停价F" : "涨停价";
                } else if (price.contains("跌停价")) {
                    price = isChecked ? "跌停价F" : "跌停价";
                }
                priceView.setText(price);
            }
        }
    };

    /**
     * Marks the chosen mode's button selected and renames both trade buttons to match.
     */
    private void updateOpenModeTabs(boolean openMode) {
        openModeButton.setSelected(openMode);
        closeModeButton.setSelected(!openMode);
        traditionalBuyButton.setText(openMode ? "买入开仓" : "买入平仓");
        traditionalSellButton.setText(openMode ? "卖出开仓" : "卖出平仓");
    }

    /**
     * Switching mode only relabels the buttons; the choice is read when a trade button is pressed.
     */
    private View.OnClickListener openModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_kc:
                    openMode = true;
                    break;
                case R.id.btn_pc:
                    openMode = false;
                    break;
            }
            updateOpenModeTabs(openMode);
        }
    };

    private View.OnClickListener tradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_traditional_buy:// 买入开仓
                    // Open mode maps buy and sell to types 1 and 2, close mode to 3 and 4; the
                    // quantity is checked only in the branch taken.
                    if (openMode && checkVolumeInput()) {
                        checkRiskThenOrder(1);
                    } else if (!openMode && checkVolumeInput()) {
                        checkRiskThenOrder(3);
                    }
                    break;
                case R.id.btn_traditional_sell:
                    if (openMode && checkVolumeInput()) {
                        checkRiskThenOrder(2);
                    } else if (!openMode && checkVolumeInput()) {
                        checkRiskThenOrder(4);
                    }
                    break;
            }
        }
    };

    /**
     * Parses the quantity field into handCount; empty shows a toast, non-integer text fails
     * without a message, and zero or negative values pass.
     */
    private boolean checkVolumeInput() {
        String handString = handEdit.getText().toString().trim();
        if (TextUtils.isEmpty(handString)) {
            showToast("请输入手数");
            return false;
        }
        try {
            handCount = Integer.parseInt(handString);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private View.OnClickListener orderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_order1:// 买开
                    if (checkVolumeInput()) {
                        checkRiskThenOrder(1);// 买入开仓
                    }
                    break;
                case R.id.ll_order2:// 卖开
                    if (checkVolumeInput()) {
                        checkRiskThenOrder(2);// 卖出开仓
                    }
                    break;
                case R.id.ll_order3:// 平仓
                    // The close key passes positionState (3 or 4) as the order type; no position,
                    // or a failed quantity check, shows the zero-available dialog.
                    if (positionState != 0 && checkVolumeInput()) {
                        checkRiskThenOrder(positionState);
                    } else {
                        showDialog("您要平仓的合约可用数量为0,请选择有效合约进行平仓!", "", true);
                    }
                    break;
            }
        }
    };

    /**
     * checkedId doubles as the index into subFragments because the buttons were created with ids 0
     * to 3.
     */
    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Slides the cursor from the previous tab's offset to the new one over 300ms; on the
            // first switch lastTabIndex is -1, so it starts one tab width left of the strip.
            Animation animation = new TranslateAnimation(tabWidth * lastTabIndex, tabWidth * checkedId, 0, 0);
            tabIndex = checkedId;// 当前Tab页面
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            cursorView.startAnimation(animation);
            if (lastTabIndex != checkedId) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                if (lastTabIndex != -1) {
                    transaction.hide(subFragments.get(lastTabIndex));
                }
                // Each child is added to R.id.fl_query only on its first selection and hidden or
                // shown after that; commitAllowingStateLoss keeps a switch after state saving from
                // throwing.
                if (!subFragments.get(checkedId).isAdded()) {
                    transaction.add(R.id.fl_query, subFragments.get(checkedId));
                }
                transaction.show(subFragments.get(checkedId)).commitAllowingStateLoss();
                lastTabIndex = checkedId;
            }
        }

    }

    public double calcRate(double a, double b) {
        // Percent difference of a from b rounded half-up to one decimal, e.g. a = 2.7 and b = 3.0
        // give -10.0; it returns 0 when b is 0 or the two are equal.
        double numberA = a;
        double numberB = b;
        if (numberB != 0) {
            //表示 分母不等于0
            if (numberA == numberB) {
                return 0;
            } else {
                //浮点型运算相减，可能会有精度问题
                BigDecimal bigDecimal = new BigDecimal((numberA - numberB) / numberB * 100);
                Logger.info("a=" + a + "," + "---b=" + b);

                return bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

            }
        }
        //表示 分母等于0
        return 0;
    }


}
