/*
 * Runs an options order-entry screen. A contract comes from the code lookup list, a position row
 * or the contract saved under "hyinfo", and its quote fills a ten-row order book. priceWatcher
 * turns the price box text into a price type, a price side and the buy, sell and close prices
 * shown. Replies reach processMessage as Message objects, either from connection handlers or from
 * EventBus events, and arg1 names the reply kind. confirmOrder validates and lists an order, then
 * submitOrder sends it whole or through OrderSplitHandler while pendingOrderCount counts the
 * replies owed.
 */
package com.sellalia.options.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.sellalia.common.app.ContractSwitcher;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountTokenBean;
import com.sellalia.common.bean.EntrustInfo;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.SimpleItem;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockList;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.PriceKeyboard;
import com.sellalia.common.view.QueryKeyboard;
import com.sellalia.login.LoginForQQActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.ChooseContractActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Expects SubMainActivity as its host, since onResume casts getActivity() to it. It takes refresh
 * callbacks from that activity and position-row selections from PositionsFragment. It owns the
 * four child tab fragments in the fragments list, whose positions match the tab ids.
 */
public class OrderOptionsFragment extends BaseFragment implements SubMainActivity.RefreshCallback, PositionsFragment.PositionListener {

    /**
     * Log tag, assigned in the static initializer below.
     */
    private static final String TAG;
    public TextView contractView;
    private String contractCode = "";
    /**
     * 1 means buy and 2 means sell. confirmOrder sets it, submitOrder sends it as direction, and
     * it decides whether the buy or the sell display box supplies the order price.
     */
    public int orderSide = 1;
    /**
     * 1 means open and 2 means close; confirmOrder sets it and submitOrder sends it as offsetFlag.
     */
    private int tradeType = 1;
    /**
     * Last parsed hand count. checkHandCount and handStepListener write it; the confirmation text,
     * the order quantity and the split arithmetic read it.
     */
    private int handCount = 1;
    /**
     * Covered marker for the next order. confirmOrder takes it from the covered box on a sell-open
     * or from coveredStatus on a close, and submitOrder turns true into extra1 = 1.
     */
    private boolean coveredFlag = false;
    /**
     * Account found through qqAccountInfo for the trade market, or copied from a position row.
     * While it is empty, requestEntrustQuotes sends no quantity query and shows "---" instead.
     */
    private String holderAccount = "";
    /**
     * Shown in the confirmation list instead of holderAccount when getQSIDFromMIniFile() returns
     * 11.
     */
    private String contractAccount = "";
    private LinearLayout priceAddLayout;
    private LinearLayout priceDelLayout;
    private TextView priceView;
    /**
     * 价格类型
     */
    private int priceType = 1;
    /**
     * 是否是市价单
     */
    private boolean isMarketOrder = false;
    /**
     * FOK标识 0:非FOK  1:FOK
     */
    private int fokFlag = 0;
    /**
     * 开仓/平仓 标识 true:开仓  false:平仓
     */
    private boolean openMode = true;
    /**
     * Three-key layout buttons. order1 buys to open, or opens LockUnlockActivity when the covered
     * box is checked. order2 sells to open, and order3 closes the selected position.
     */
    private LinearLayout order1Layout;
    private LinearLayout order2Layout;
    private LinearLayout order3Layout;
    private Button kcButton;
    private Button pcButton;
    /**
     * Ten-row order book. Tapping a row copies its price into the price box.
     */
    private ListView fiveLevelList;
    private TextView statusView;
    private TextView nowPriceView;
    private TextView changeRateView;
    private TextView delUnitView;
    private TextView addUnitView;
    // 快捷交易
    private TextView bidLabelView;//买开
    private TextView bidPriceView;//买入价格
    private TextView askLabelView;//卖开
    private TextView askPriceView;//卖出价格
    private TextView positionLabelView;//买/卖平
    private TextView positionPriceView;//持仓价格
    /**
     * Filled from arg1 212 replies: type 21 goes to the buy count and type 22 to the sell count.
     */
    private TextView buyNumView;
    private TextView sellNumView;
    private Button tradBuyButton;
    private Button tradSellButton;
    /**
     * Switches between plain and covered sell-open. setCoveredEnabled unchecks and disables it for
     * put contracts.
     */
    private CheckBox coveredCheckBox;

    private View dividerLine;
    /**
     * True while the price box holds a number or one of the names 对手价, 挂单价, 涨停价 or 跌停价. It decides
     * whether the FOK box is visible and whether fokCheckedListener reacts.
     */
    private boolean hasPriceLabel = false;

    private TextView handAddView;
    private TextView handDelView;
    /**
     * Hand count typed by the user. restoreDefaultHand refills it from the "dp_number" preference
     * after orders and resets.
     */
    private EditText handCountEdit;
    private TextView priceUpView;
    private TextView priceDownView;

    /**
     * Visible only when hasPriceLabel is true. For preset names its state is mirrored as an "F"
     * suffix in the price box text.
     */
    private CheckBox fokCheckBox;
    /**
     * Only one of threeKeyLayout and traditionalLayout is visible; setupTradeButtons chooses with
     * the "entrust_btn_style" preference.
     */
    private LinearLayout threeKeyLayout;
    private LinearLayout traditionalLayout;
    /**
     * bindFiveLevels builds these three from each quote. Until a quote arrives they are null, and
     * then the price shortcuts and the limit-name stepping do nothing.
     */
    private PriceData lastPriceData;
    private PriceData upPriceData;
    private PriceData downPriceData;
    /**
     * Trade configuration from which loadFieldConfig reads the summary field labels and record
     * keys.
     */
    private IniFile tradeCfg;
    private TextView totalAssetView;
    private TextView availableFundView;
    private TextView riskView;
    /**
     * Total asset, available fund and risk views, added in that order so index i matches
     * fieldLabels and fieldValues at i.
     */
    private List<TextView> summaryViews = new ArrayList<>();
    /**
     * Always ten rows in display order: asks 卖5 down to 卖1, then bids 买1 to 买5. Index 4 is the
     * best ask, and the divider is drawn under it.
     */
    private List<AccountTokenBean> fiveLevelItems = new ArrayList<>();
    private TypedListAdapter<AccountTokenBean> fiveLevelAdapter;

    /**
     * Tab bar whose RadioButtons get ids 0 to 3 in initData, so a checked id is also the index
     * into fragments and tabTitles.
     */
    private RadioGroup tabGroup;
    private ImageView cursorView;
    /**
     * Pixel offset that centres the cursor image inside the first tab, computed in initCursor.
     */
    private int cursorStart = 0;
    /**
     * Cursor width in dp, converted to pixels for the centring arithmetic.
     */
    private int cursorWidthDp = 60;

    /**
     * Last checked tab id. refreshFromHolding re-checks it and setUserVisibleHint uses it to
     * reload positions.
     */
    private int currentTab = 0;
    /**
     * Index of the tab fragment now shown, or -1 before the first tab change. Query replies are
     * forwarded to the fragment at this index.
     */
    private int selectedIndex = -1;
    /**
     * Screen width divided by the number of tabs; the cursor animation moves in multiples of it.
     */
    private int tabWidth = 0;
    private String[] tabTitles = new String[]{"持仓", "撤单", "委托", "成交"};

    /**
     * Labels read from the trade configuration, one per configured summary field.
     */
    private List<String> fieldLabels = new ArrayList<>();
    /**
     * Values from the latest account reply, rebuilt on each onDataLoaded call in the same order as
     * fieldLabels.
     */
    private List<String> fieldValues = new ArrayList<>();
    /**
     * Record keys from the configuration. onDataLoaded reads one value from the reply per key.
     */
    private List<Integer> fieldKeys = new ArrayList<>();
    private ImageView searchIcon;
    private LinearLayout contractLayout;
    /**
     * Broker number read from the login section of the ini file. It selects a search icon and a
     * fixed summary layout in onDataLoaded.
     */
    private int brokerCode;
    /**
     * Set when ChooseContractActivity returns result 989. The next refreshFromHolding then
     * switches back to tab 0 and clears it.
     */
    private boolean needReload = true;
    /**
     * onRefresh sets this false while the positions tab is shown. The next restorePriceType then
     * returns at once and sets it back to true, so one quote keeps the current price choice.
     */
    private boolean skipRefresh = true;
    /**
     * Tab fragments in tab order: positions, cancel, entrust query, trade query.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Order replies still expected: 1 for a single order and packetCount for a split one. Each
     * arg1 213 reply lowers it, and at zero the hand count is reset and the result shown.
     */
    private int pendingOrderCount = 1;
    /**
     * Default split sizes. loadDivideNumbers replaces them with preference values or string
     * resource defaults.
     */
    private int priceDivideSize = 30;//限价拆单数值
    private int marketDivideSize = 10;//市价拆单数值
    /**
     * Raw price box text as last seen by priceWatcher, or stepped by priceStepListener. It is also
     * the name passed to PriceKeyboard and shown as the price type in the confirmation.
     */
    private String priceTypeName = "";
    /**
     * Quote market of the contract. The lookup adapter shows 18 as 上海 and 19 as 深圳.
     */
    public int marketCode = 18;
    /**
     * Trade market: 1 when the quote market is 18, otherwise 2. requestStockQuote turns it back
     * into a quote market by adding 17.
     */
    private int market = 0;
    /**
     * Text shown as the screen title and in parentheses after the contract code. It is filled from
     * the lookup item name, the position row, the saved contract or field 22 of the contract
     * query. buildRiskMessage checks whether it ends in A or B.
     */
    private String shareholderCode = "";
    /**
     * Note taken from an arg1 134 reply. confirmOrder appends it to the content list once, then
     * clears it.
     */
    private String riskNote;
    /**
     * Contract kind letter. With "C" buildRiskMessage measures moneyness as prevClose against
     * strike; any other value reverses the comparison.
     */
    private String optionType;
    /**
     * 1 marks a covered position. It switches the close label to 备兑平仓, makes closes covered, and
     * is sent as extra1 by submitClosePosition.
     */
    private int coveredStatus = 0;
    private List<StockOrder> holdingList = new ArrayList<>();
    /**
     * Which quote price the display boxes follow: -1 for numbers and other names, 0 for 对手价, 1 for
     * 挂单价, 2 for the up limit, 3 for the down limit, 4 for the last price. updatePriceDisplay
     * ignores any other value.
     */
    private int priceSide = 0;
    private int adjustFlag;//调整标志
    /**
     * Compared with today's date, both parsed as integers. A difference of 5 or less adds an
     * expiry warning.
     */
    private String expiryDate;//行权日
    private String secCode;//证券代码
    /**
     * Margin and quantity of the selected position. confirmOrder divides the margin by the
     * quantity and multiplies by the hand count to estimate the margin released by a buy-close.
     */
    private String positionMargin;
    private String positionQty;
    /**
     * Read from field 27 of the contract query, or 0 when that field is empty. buildRiskMessage
     * uses it as the strike in calcRate.
     */
    private double reserveFund;//行权价
    /**
     * Margin per contract from field 42 of the contract query. A sell-open estimate multiplies it
     * by the hand count, and non-numeric text counts as "0.0".
     */
    private String unitMargin = "";//单位保证金
    /**
     * Underlying list used by buildRiskMessage when the quote has no positive previous close. It
     * comes from app.mTMenu, or from the saved "txbj_menu" JSON when that list is empty.
     */
    private StockList menuList;
    /**
     * Read from "is_risk_remind" (default true) in restorePriceType. When false, opening orders
     * skip the risk message.
     */
    private boolean riskRemind = true;
    /**
     * Gates onEvent: EventBus messages are dropped while this is false.
     */
    private boolean fragmentVisible = false;
    /**
     * Created once on the first tap on the contract view and reused afterwards.
     */
    private QueryKeyboard queryKeyboard = null;
    /**
     * Lookup results shown while a code is being typed. arg1 11 replies replace them.
     */
    private TypedListAdapter<StockInfo> codeAdapter = null;
    private LinearLayout operLayout;
    private LinearLayout codeTableLayout;
    /**
     * Becomes true when a full quote (what 100, arg1 10) or a contract query reply (arg1 252)
     * arrives. Pushed quote updates (what 101) are applied only after that, and fokCheckedListener
     * writes its name back only then.
     */
    private boolean quoteReady = false;

    /**
     * Kept separately from fragments so that price changes and account replies can reach the
     * positions tab directly.
     */
    private PositionsFragment positionsFragment;
    /**
     * Price last chosen or stepped. confirmOrder overwrites it with the display box price, and
     * submitOrder sends it when numeric.
     */
    private String inputPrice = "";
    /**
     * setPositionLabels sets it: 4 when the selected row has retryCount 0, 3 for any other row, 0
     * when the row is not authorized.
     */
    public int positionMode = 0;//持仓索引 0=无仓位 3=买平 4=卖平
    /**
     * True when the price box holds a plain number. PriceKeyboard receives it to open in the
     * matching mode.
     */
    private boolean isNumericInput = false;
    /**
     * "-1" means unknown; resetQuote sets "0", and the sell count is updated by arg1 212 replies.
     */
    private String buyCountStr = "-1";
    private String sellCountStr = "-1";
    /**
     * Limit prices as text from the last quote, or "-1" before one arrives. isValidPrice reads any
     * text containing "-" as 0.
     */
    private String upLimitStr = "-1";//涨停价
    private String downLimitStr = "-1";//跌停价
    /**
     * retryCount of the previous position row. A change of row within the same contract resets the
     * price type and hand count.
     */
    private int lastHoldingId = -1;
    /**
     * Latest quote whose pageId matched quoteRequestId.
     */
    private StockInfo currentStock;
    /**
     * Scratch copy of the quote that adjustPrice steps without touching currentStock's fields.
     */
    private StockInfo holdingStock;
    /**
     * Page id sent with each quote request. Quote replies carrying a different pageId are ignored.
     */
    private int quoteRequestId = 103;

    /**
     * Code of the latest contract query. handleQuoteRecord accepts a record only when its field 20
     * equals this, so replies for an older code are dropped.
     */
    private String pendingCode = "";

    static {
        TAG = "OrderOptionsFragment";
    }

    /**
     * Reloads the saved contract when the host shows this screen, then resets the hand count, the
     * open-button state and the default price type. Unchecking the two boxes fires their listeners
     * only when their state actually changes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The host's checkedId is compared with 4. Outside that case, or while hidden, the saved
        // contract is not reloaded here.
        if (((SubMainActivity) getActivity()).checkedId == 4 && !isHidden()) {
            fragmentVisible = true;
            refreshFromHolding();
        }
        // Resets the hand box to the preference value, or "1" when none is stored.
        restoreDefaultHand();

        updateOrderButtons();
        loadDefaultPriceType();

        // Unchecking covered, when it was checked, makes coveredCheckedListener restore the
        // buy/sell labels and query quantities again.
        fokCheckBox.setChecked(false);
        coveredCheckBox.setChecked(false);
    }

    /**
     * Marks the screen as hidden from EventBus routing.
     */
    @Override
    public void onPause() {
        super.onPause();
        fragmentVisible = false;
        // Clearing dishPrice stops restorePriceType from writing a stale price back into the box
        // on the next quote.
        app.dishPrice = "";
    }

    /**
     * Binds views and wires listeners. The order matters: summaryViews must be filled before
     * initData calls loadFieldConfig, and the order buttons must exist before updateOrderButtons
     * runs.
     */
    @Override
    public void initViews() {
        searchIcon = (ImageView) rootView.findViewById(R.id.tbt_search);
        app = QlMobileApp.getInstance();
        iniConfig = app.getMIniFile();
        brokerCode = iniConfig.getInt("login", "qsdm", 0);
        // Broker 61 gets a different search icon resource.
        if (61 == brokerCode) {
            searchIcon.setImageResource(R.mipmap.qqbd_search);
        }
        totalAssetView = (TextView) rootView.findViewById(R.id.tv_zzc);// 总资产
        availableFundView = (TextView) rootView.findViewById(R.id.tv_kyzj);// 可用资金
        riskView = (TextView) rootView.findViewById(R.id.tv_fxd);// 风险度
        // The margin calculator entry is shown only when the app config enables it.
        rootView.findViewById(R.id.bzj_window).setVisibility(app.mConfigInfo.isMarginCalculatorEnabled() ? View.VISIBLE : View.GONE);// 保证金计算器

        // Added in the same order as the configured columns c1 to c3, which loadFieldConfig labels
        // by index.
        summaryViews.add(totalAssetView);
        summaryViews.add(availableFundView);
        summaryViews.add(riskView);

        contractLayout = (LinearLayout) rootView.findViewById(R.id.ll_contract);
        handCountEdit = (EditText) rootView.findViewById(R.id.et_hand);
        contractView = (TextView) rootView.findViewById(R.id.tv_contract);
        contractView.setOnClickListener(contractClickListener);
        priceView = (TextView) rootView.findViewById(R.id.tv_price);
        priceAddLayout = (LinearLayout) rootView.findViewById(R.id.ll_price_add);
        priceDelLayout = (LinearLayout) rootView.findViewById(R.id.ll_price_del);

        handAddView = (TextView) rootView.findViewById(R.id.tv_hand_add);
        handDelView = (TextView) rootView.findViewById(R.id.tv_hand_del);

        delUnitView = (TextView) rootView.findViewById(R.id.tv_del_unit);
        addUnitView = (TextView) rootView.findViewById(R.id.tv_add_unit);

        nowPriceView = (TextView) rootView.findViewById(R.id.tv_price_now);
        changeRateView = (TextView) rootView.findViewById(R.id.tv_fd);

        buyNumView = (TextView) rootView.findViewById(R.id.tv_buy_num);
        sellNumView = (TextView) rootView.findViewById(R.id.tv_sell_num);

        fokCheckBox = (CheckBox) rootView.findViewById(R.id.cb_fok);
        fiveLevelList = (ListView) rootView.findViewById(R.id.lv_five);
        priceUpView = (TextView) rootView.findViewById(R.id.tv_price_up);
        priceDownView = (TextView) rootView.findViewById(R.id.tv_price_down);
        statusView = (TextView) rootView.findViewById(R.id.tv_status);
        order1Layout = (LinearLayout) rootView.findViewById(R.id.ll_order1);
        order2Layout = (LinearLayout) rootView.findViewById(R.id.ll_order2);
        order3Layout = (LinearLayout) rootView.findViewById(R.id.ll_order3);
        // Applies the "is_pingcang" preference to order1 and order2 as soon as they are bound.
        updateOrderButtons();
        threeKeyLayout = (LinearLayout) rootView.findViewById(R.id.ll_main_threekey);
        bidPriceView = (TextView) rootView.findViewById(R.id.tv_bPrice);
        bidLabelView = (TextView) rootView.findViewById(R.id.tv_cName1);
        askPriceView = (TextView) rootView.findViewById(R.id.tv_sPrice);
        askLabelView = (TextView) rootView.findViewById(R.id.tv_cName2);
        positionPriceView = (TextView) rootView.findViewById(R.id.tv_cPrice);
        positionLabelView = (TextView) rootView.findViewById(R.id.tv_cName3);
        traditionalLayout = (LinearLayout) rootView.findViewById(R.id.ll_main_traditional);
        kcButton = (Button) rootView.findViewById(R.id.btn_kc);
        pcButton = (Button) rootView.findViewById(R.id.btn_pc);
        tradBuyButton = (Button) rootView.findViewById(R.id.btn_traditional_buy);
        tradSellButton = (Button) rootView.findViewById(R.id.btn_traditional_sell);
        coveredCheckBox = (CheckBox) rootView.findViewById(R.id.cb_covered);

        coveredCheckBox.setOnCheckedChangeListener(coveredCheckedListener);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.rl_tab);
        dividerLine = rootView.findViewById(R.id.line);
        // Registers this fragment as the host activity's refresh callback and attaches all click,
        // check and text listeners.
        bindListeners();
        initCodeList();
        // Starts with no selected position: positionMode 0 and the close box showing 无仓位.
        setupTradeButtons(false, -1);
    }

    /**
     * Sets up the lookup list that replaces the order panel while a partial code is typed. Tapping
     * an entry goes to itemClickListener.
     */
    private void initCodeList ()
    {
        operLayout = (LinearLayout) rootView.findViewById(R.id.ll_oper);
        codeTableLayout = (LinearLayout) rootView.findViewById(R.id.ll_code_table);
        ListView lv_code = (ListView) rootView.findViewById(R.id.lv_code);
        codeAdapter = new TypedListAdapter<StockInfo>(context, R.layout.ql_item_listview_code) {
            @Override
            protected void bindViewHolder(AdapterViewHolder helper, StockInfo item) {
                helper.setText(R.id.tv_code, item.code);
                helper.setText(R.id.tv_name, item.name);
                String marketStr;
                // Quote markets 18 and 1 show as 上海, 2 and 19 as 深圳; any other market shows its
                // number.
                switch (item.market) {
                    case 18:
                    case 1:
                        marketStr = "上海";
                        break;
                    case 2:
                    case 19:
                        marketStr = "深圳";
                        break;
                    default:
                        marketStr = String.valueOf(item.market);
                        break;
                }
                helper.setText(R.id.tv_market, marketStr);
            }
        };
        lv_code.setAdapter(codeAdapter);
        lv_code.setOnItemClickListener(itemClickListener);
    }

    /**
     * Applies a chosen lookup entry. It hides the list, sets code, name and markets, asks for the
     * quote and contract data, saves the contract, and re-queries quantities.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                //隐藏合约代码列表
                operLayout.setVisibility(View.VISIBLE);
                // The order panel and the lookup list take turns; only one is visible at a time.
                codeTableLayout.setVisibility(View.GONE);

                if (queryKeyboard != null && queryKeyboard.isShowing()) {
                    queryKeyboard.dismiss();
                }
                // position indexes the adapter's current items, which arg1 11 replies replace.
                StockInfo stockInfo = codeAdapter.getItem(position);
                contractCode = stockInfo.code;// 合约代码
                shareholderCode = stockInfo.name;// 合约名称
                marketCode = stockInfo.market;// 合约行情市场
                // For example, quote market 18 gives trade market 1, and 19 gives 2.
                // requestStockQuote adds 17 back to get 18 or 19.
                market = stockInfo.market == 18 ? 1 : 2;// 合约交易市场
                // The account and contract account are looked up by trade market, so they follow
                // the market just set.
                holderAccount = app.qqAccountInfo.findNameById(market);// 股东账号
                contractAccount = app.qqAccountInfo.findStatusById(market);
                // A pending dish price belongs to the previous contract, so it is dropped.
                app.dishPrice = "";
                requestStockQuote(stockInfo.code);
                requestContractQuery(stockInfo.code);
                updateActivityTitle(stockInfo.name);
                contractView.setText(stockInfo.code);

                // Persists the contract so refreshFromHolding can restore it, and makes the
                // positions tab reload.
                saveHoldingInfo(stockInfo);
                requestEntrustQuotes(handler);
                // Announces the new contract through ContractSwitcher with quote market and code.
                ContractSwitcher.getInstance().requestQuote(marketCode, contractCode);
                updateOrderButtons();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the code keyboard under the contract view, prefilled with the code already shown.
     */
    private final View.OnClickListener contractClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard and its input listener are created on the first tap only.
            if (queryKeyboard == null) {
                queryKeyboard = new QueryKeyboard(getActivity());
                queryKeyboard.setOnInputChangeListener(contractInputListener);
            }
            String value = contractView.getText().toString().trim();
            queryKeyboard.setValue(value);
            queryKeyboard.show(contractView);
        }
    };

    /**
     * Reacts to each keystroke on the code keyboard. The contract view mirrors the typed text, and
     * the text's length decides between clearing, looking up matches and querying a full code.
     */
    private final QueryKeyboard.OnInputChangeListener contractInputListener = new QueryKeyboard.OnInputChangeListener() {
        @Override
        public void onInputChanged(String value) {
            contractView.setText(value);
            // Empty input brings back the order panel and clears all quote state.
            if (TextUtils.isEmpty(value)) {
                codeTableLayout.setVisibility(View.GONE);
                operLayout.setVisibility(View.VISIBLE);
                resetQuote();
            } else if (value.length() == 8) {
                if (queryKeyboard != null && queryKeyboard.isShowing()) {
                    queryKeyboard.dismiss();
                }
                requestContractQuery(value);
                requestQuote(value);
            } else {
                // resetQuote also clears contractCode, so a partial code never stays as the order
                // contract.
                resetQuote();
                requestQuote(value);
            }
        }
    };

    /**
     * Writes the chosen contract to "hyinfo" as StockOrder JSON. Both code and name hold the
     * contract code, remark is "C" when optionType is 0 and "P" otherwise, and type holds the
     * decimals. Then the positions tab reloads.
     */
    private void saveHoldingInfo(StockInfo stockInfo) {
        StockOrder stockOrder = new StockOrder();
        stockOrder.code = stockInfo.code;
        stockOrder.market = stockInfo.market;
        stockOrder.name = stockInfo.code;
        stockOrder.remark = stockInfo.optionType == 0 ? "C" : "P";
        stockOrder.type = stockInfo.decimals;
        SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(stockOrder));
        // Only PositionsFragment entries reload; the other tabs are left as they are.
        for (BaseFragment fragment : fragments) {
            if (fragment instanceof PositionsFragment) {
                ((PositionsFragment) fragment).reloadPositions();
            }
        }
    }

    /**
     * Returns the screen to a no-contract state. quoteReady turns false, the price box goes back
     * to the default name, and the order book rows, limit texts, quantities and title are emptied.
     */
    @SuppressLint("SetTextI18n")
    private void resetQuote() {
        quoteReady = false;
        // Setting the default name into the price box reruns priceWatcher, which also sends a
        // quantity query.
        loadDefaultPriceType();

        // 重置五档信息
        fiveLevelItems.clear();
        // Placeholder rows with no price data; the adapter shows "- - - -" for them.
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
        // Passes the rebuilt rows to the adapter so the empty book is shown.
        fiveLevelAdapter.replaceItems(fiveLevelItems);

        nowPriceView.setText("");// 当前价
        changeRateView.setText("");// 涨跌幅

        // 重置价格相关
        priceUpView.setText(String.format(getString(R.string.ql_sjwt_price_up), ""));// 涨停价
        // "-1" later reads as 0 in isValidPrice, because that method treats any limit text
        // containing "-" as zero.
        upLimitStr = "-1";
        priceDownView.setText(String.format(getString(R.string.ql_sjwt_price_down), ""));// 跌停价
        downLimitStr = "-1";

        // Clearing the code makes bottomListener refuse orders until a contract is chosen again.
        contractCode = "";
        positionPriceView.setText("无仓位");

        // 重置买开卖开
        bidPriceView.setText("0.000");
        askPriceView.setText("0.000");

        buyNumView.setText("买开:0");
        buyCountStr = "0";
        sellNumView.setText("卖开:0");
        sellCountStr = "0";

        // Unchecking covered, when checked, restores the normal labels through
        // coveredCheckedListener.
        coveredCheckBox.setChecked(false);
        updateActivityTitle("");
        restoreDefaultHand();
    }

    /**
     * 重新请求行情信息
     */
    public void requestQuote(String code) {
        // Lookup replies come back as arg1 11 with a SelectionState and fill the lookup list.
        QlMobileApp mApp = QlMobileApp.getInstance();
        // The reply goes to whichever handler was set last on the quote connection, so the handler
        // is set again before each request.
        mApp.mHqNet.setHandler(handler);
        // queryCodeType is a shared app field set to 2 before this lookup.
        QlMobileApp.queryCodeType = 2;
        QuoteRequests.sendCodeRequest(mApp.mHqNet, code, new byte[]{18, 19});//此接口只请求上海、深圳市场
    }

    /**
     * The "is_pingcang" preference greys out and disables the two open buttons. The arg1 213 reply
     * writes false back and calls this again, which restores their drawables and clicks.
     */
    private void updateOrderButtons() {
        if (SpUtils.getInstance(context).getBoolean("is_pingcang", false)) {
            order1Layout.setClickable(false);
            order1Layout.setBackgroundColor(context.getResources().getColor(R.color.btn_gray_pressed_status));
            order2Layout.setClickable(false);
            order2Layout.setBackgroundColor(context.getResources().getColor(R.color.btn_gray_pressed_status));
        } else {
            order1Layout.setClickable(true);
            order1Layout.setBackground(context.getResources().getDrawable(R.drawable.btn_red_full));
            order2Layout.setClickable(true);
            order2Layout.setBackground(context.getResources().getDrawable(R.drawable.btn_green));
        }
    }

    /**
     * Places the tab cursor under the first tab. For example, 1080 px across four tabs gives
     * tabWidth 270; if 60 dp is 180 px, cursorStart is (270 - 180) / 2 = 45.
     */
    private void initCursor() {
        cursorView = (ImageView) rootView.findViewById(R.id.cursor);
        tabWidth = screenWidth / tabTitles.length;
        cursorStart = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp)) / 2.0F);
        Matrix m = new Matrix();
        m.postTranslate(cursorStart, 0f);
        cursorView.setImageMatrix(m);
    }

    /**
     * Runs after initViews. It loads field labels, sets the default price type, and builds the
     * order book adapter and tab fragments before creating the tabs and checking tab 0.
     */
    @Override
    public void initData() {
        // Needs summaryViews from initViews so the first three labels can be written at once.
        loadFieldConfig();
        loadDefaultPriceType();
        // Loads the split sizes and the risk reminder setting, and may apply a pending dish price.
        restorePriceType();
        // Must run before anything calls resetQuote or bindFiveLevels, since both use
        // fiveLevelAdapter.
        initFiveLevelList();
        // The fragments list must be filled before checkTab(0) makes TabChangeListener index into
        // it.
        initFragments();
        ColorStateList colorStateList;
        // One colour state list is shared by all tab buttons so that checked tabs take the
        // selector colour.
        colorStateList = (cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector));
        for (int i = 0, length = tabTitles.length; i < length; i++) {
            RadioButton tab = new RadioButton(context);
            // Setting the id to the loop index lets TabChangeListener use checkedId directly as
            // the fragment index.
            tab.setId(i);
            tab.setButtonDrawable(android.R.color.transparent);
            tab.setGravity(Gravity.CENTER);
            tab.setText(tabTitles[i]);
            tab.setTextColor(colorStateList);
            tab.setTextSize(18);
            // Each tab gets an equal share of the screen width.
            tabGroup.addView(tab, screenWidth / length, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Uses the live underlying menu when it has items, otherwise the copy saved as JSON under
        // "txbj_menu".
        if (app.mTMenu.items.size() <= 0) {
            menuList = new Gson().fromJson(app.spUtils.getString("txbj_menu"), StockList.class);
        } else {
            menuList = app.mTMenu;
        }
        // Runs after the tabs exist, because the cursor width depends on the tab count.
        initCursor();
        // Checking tab 0 fires TabChangeListener, which adds and shows the positions fragment.
        checkTab(0);
    }

    /**
     * Reads the count "cn" from the 期权下单资金 section, then entries c1, c2 and so on. Each entry is a
     * comma-separated list: field 1 becomes the label, and field 3, split on ':', gives the record
     * key as its field 1.
     */
    private void loadFieldConfig() {
        tradeCfg = app.getTradeCfg();
        // With a count of 0 no labels or keys are loaded, and onDataLoaded then writes nothing in
        // the generic branch.
        int count = tradeCfg.getInt("opt_期权下单资金", "cn", 0);
        for (int i = 0; i < count; i++) {
            String key = "c" + (i + 1);
            String conf = tradeCfg.getString("opt_期权下单资金", key, "");
            String fieldName = QuoteUtils.getField(conf, 1, ',');
            fieldLabels.add(fieldName);
            // Only the first three labels have views; the rest are kept so onDataLoaded can pick
            // between risk values.
            if (i < summaryViews.size()) {
                summaryViews.get(i).setText(fieldName);
            }
            // The key is parsed as an int; it is the column that onDataLoaded reads from the
            // account record.
            String keyField = QuoteUtils.getField(conf, 3, ',');
            int filedKey = QuoteUtils.getIntField(keyField, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            fieldKeys.add(filedKey);
        }
    }

    /**
     * Returns the contract saved by saveHoldingInfo, or null when nothing has been stored.
     */
    public StockOrder loadSavedContract() {
        String hys = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(hys)) {
            return null;
        }
        return new Gson().fromJson(hys, StockOrder.class);
    }

    /**
     * Builds the order book adapter over ten placeholder rows. Each row binds the label from
     * account, the price text and colour from user, and the volume from token.
     */
    private void initFiveLevelList() {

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

        fiveLevelAdapter = new TypedListAdapter<AccountTokenBean>(context, R.layout.ql_item_listview_five_disc, fiveLevelItems) {
            @Override
            protected void bindViewHolder(AdapterViewHolder helper, AccountTokenBean item) {
                helper.setText(R.id.tv_name, item.account);
                TextView priceTextView = (TextView) helper.findView(R.id.tv_price);
                // A row without price data shows "- - - -" in the ql_price_up colour; otherwise
                // the PriceData's text and colour value are used.
                priceTextView.setText(item.user == null ? "- - - -" : item.user.text);
                priceTextView.setTextColor(item.user == null ? OrderOptionsFragment.this.getResources().getColor(R.color.ql_price_up) : item.user.value);
                // 数量
                helper.setText(R.id.tv_num, TextUtils.isEmpty(item.token) ? "- - - -" : item.token);
                View view = helper.findView(R.id.divider_line);
                // The divider shows only under position 4, the best ask, separating asks from
                // bids.
                view.setVisibility(helper.getPosition() == 4 ? View.VISIBLE : View.GONE);
            }
        };
        fiveLevelList.setAdapter(fiveLevelAdapter);
        fiveLevelList.setOnItemClickListener(fiveLevelItemClickListener);
    }

    /**
     * Creates the four tab fragments in tab order. The entrust and trade tabs share one class and
     * differ only in query_child_type, 10 and 12, which refreshCurrentFragment repeats by tab
     * index.
     */
    private void initFragments() {
        positionsFragment = new PositionsFragment();//持仓
        positionsFragment.setListener(this);
        OrderCancelFragment cancelFragment = new OrderCancelFragment();//撤单
        // The cancel tab is put in mode 1.
        cancelFragment.setMode(1);
        Bundle withdrawBundle = new Bundle();
        withdrawBundle.putInt("query_child_type", 10);
        OrderQueryFragment withdrawFragment = OrderQueryFragment.newInstance(withdrawBundle);//委托
        Bundle tradeBundle = new Bundle();
        tradeBundle.putInt("query_child_type", 12);
        OrderQueryFragment tradeFragment = OrderQueryFragment.newInstance(tradeBundle);//成交
        // The list order must match tabTitles, because tab ids are used as indexes into this list.
        fragments.add(positionsFragment);
        fragments.add(cancelFragment);
        fragments.add(withdrawFragment);
        fragments.add(tradeFragment);
    }

    /**
     * Wires every listener. The price box text watcher is the one place where price choices from
     * the keyboard, shortcuts, book rows and steppers are turned into order settings.
     */
    private void bindListeners() {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).setRefreshCallback((SubMainActivity.RefreshCallback) this);
        }
        // Tab changes swap child fragments and slide the cursor.
        tabGroup.setOnCheckedChangeListener(new TabChangeListener());
        searchIcon.setOnClickListener(toolbarListener);

        // The price box opens PriceKeyboard through toolbarListener.
        priceView.setOnClickListener(toolbarListener);

        order1Layout.setOnClickListener(bottomListener);
        order2Layout.setOnClickListener(bottomListener);
        order3Layout.setOnClickListener(bottomListener);

        tradBuyButton.setOnClickListener(orderActionListener);
        tradSellButton.setOnClickListener(orderActionListener);
        kcButton.setOnClickListener(sideListener);
        pcButton.setOnClickListener(sideListener);

        priceAddLayout.setOnClickListener(priceStepListener);
        priceDelLayout.setOnClickListener(priceStepListener);
        handAddView.setOnClickListener(handStepListener);
        handDelView.setOnClickListener(handStepListener);

        fokCheckBox.setOnCheckedChangeListener(fokCheckedListener);

        rootView.findViewById(R.id.ll_price_now).setOnClickListener(priceClickListener);
        priceUpView.setOnClickListener(priceClickListener);
        priceDownView.setOnClickListener(priceClickListener);

        // Every setText on priceView, including the ones made inside this class, runs priceWatcher
        // synchronously.
        priceView.addTextChangedListener(priceWatcher);
    }

    /**
     * Central reply router. what 100 and 102 carry trade and query replies, what 101 carries
     * pushed quote updates, and 204 and 106 are only logged. Within a group, arg1 chooses the
     * handling. Any loading dialog is hidden first.
     */
    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Closes the loading dialog that submitOrder opened, whatever reply arrives.
        dismissLoading();
        switch (msg.what) {
            case 100:
                // arg1 217 carries the account record: it fills the summary and then refreshes the
                // positions tab.
                if (msg.arg1 == 217) {
                    if (msg.obj instanceof RecordTable) {
                        onDataLoaded((RecordTable) msg.obj);
                        //更新持仓
                        if (positionsFragment != null) {
                            positionsFragment.refreshPositions();
                        }
                    }
                } else if (msg.arg1 == 10) {//合约行情
                    // A full quote arrives as arg1 10; it is taken only when its pageId matches
                    // quoteRequestId.
                    if (msg.obj instanceof StockInfo) {
                        if (((StockInfo) msg.obj).pageId == quoteRequestId) {
                            currentStock = (StockInfo) msg.obj;
                            quoteReady = true;
                            refreshPrices(currentStock);
                            // Prices in the display boxes may have changed, so the buy and sell
                            // quantities are queried again.
                            requestEntrustQuotes(handler);
                        }
                        break;
                    }
                } else if (msg.arg1 == 252) {
                    // arg1 252 is the contract query reply. It also counts as quote readiness, and
                    // handleQuoteRecord checks it against pendingCode.
                    if (msg.obj instanceof RecordTable) {
                        quoteReady = true;
                        handleQuoteRecord((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 213) {//下单响应
                    pendingOrderCount--;
                    if (pendingOrderCount == 0) {
                        restoreDefaultHand();
                        if (msg.obj instanceof String) {
                            showDialog("委托已发送", String.format("委托编号:%s", msg.obj), true);
                        }
                    }
                    // Every reply refreshes the tab state, clears the "is_pingcang" preference and
                    // re-enables the open buttons, even while further packets are still pending.
                    checkTab(selectedIndex);
                    SpUtils.getInstance(context).putBoolean("is_pingcang", false);
                    refreshCurrentFragment();
                    updateOrderButtons();
                } else if (msg.arg1 == 212) {//可买可卖数量
                    if (msg.obj instanceof SimpleItem) {
                        SimpleItem sellItem = (SimpleItem) msg.obj;
                        if (sellItem.type == 21) {
                            Logger.info(TAG, "买开:" + sellItem.text);
                            buyNumView.setText("买开:" + sellItem.text);
                        } else if (sellItem.type == 22) {
                            Logger.info(TAG, "卖开:" + sellItem.text);
                            sellNumView.setText("卖开:" + sellItem.text);
                            sellCountStr = sellItem.text;
                        }
                    }
                } else if (msg.arg1 == 218 ||
                        msg.arg1 == 222 ||
                        msg.arg1 == 221 ||
                        msg.arg1 == 224) {
                    if (fragments.get(selectedIndex) != null) {
                        fragments.get(selectedIndex).processMessage(msg);
                    }
                } else if (msg.arg1 == 11) {
                    if (msg.obj instanceof SelectionState) {
                        List<StockInfo> items = ((SelectionState) msg.obj).items;
                        if (items == null || items.size() == 0) {
                            codeTableLayout.setVisibility(View.GONE);
                            operLayout.setVisibility(View.VISIBLE);
                        } else {
                            Logger.debug(TAG, "showHq11Info--->size:" + items.size());
                            codeTableLayout.setVisibility(View.VISIBLE);
                            operLayout.setVisibility(View.GONE);
                            codeAdapter.replaceItems(items);
                        }
                    }
                } else if (msg.arg1 == 134) {
                    if (msg.obj instanceof RecordTable2) {
                        RecordTable2 table2 = (RecordTable2) msg.obj;
                        if ("1".equals(table2.getString(2078))) {
                            riskNote = table2.getString(2077);
                        }
                        confirmOrder(4);
                        Log.d("我是134数据", "状态："+table2.getString(2078)+"============："+table2.getString(2077));
                    }
                }
                break;
            // Pushed quote update. It is applied only after a full quote set quoteReady, and
            // unlike refreshPrices it leaves the unit labels and restorePriceType alone.
            case 101:
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        if (((StockInfo) msg.obj).pageId == quoteRequestId) {
                            currentStock = (StockInfo) msg.obj;
                            if (quoteReady) {
                                bindFiveLevels(currentStock);
                                updatePriceDisplay(currentStock);
                                requestEntrustQuotes(handler);
                            }
                            break;
                        }
                    }
                }
                break;
            // The same query arg1 codes are forwarded here as under what 100.
            case 102:
                if (msg.arg1 == 218 ||
                        msg.arg1 == 222 ||
                        msg.arg1 == 221 ||
                        msg.arg1 == 224) {
                    if (fragments.get(selectedIndex) != null) {
                        fragments.get(selectedIndex).processMessage(msg);
                    }
                }
                // When the last expected order reply arrives, its obj is cast to String and shown
                // as a message, then the hand count is reset.
                if (msg.arg1 == 213) {
                    pendingOrderCount--;
                    if (pendingOrderCount == 0) {
                        String str = msg != null ? (String) msg.obj : "";
                        showMessage(str);
                        restoreDefaultHand();
                    }
                }
                // arg1 134 with arg2 16 goes straight to the sell-close confirmation.
                if (msg.arg1 == 134 && msg.arg2 == 16) {
                    confirmOrder(4);
                }
                break;
            // Disconnect (204) and timeout (106) are only logged; no state changes.
            case 204:
                Logger.error(TAG, "----期权断开----");
                break;
            case 106:
                Logger.error(TAG, "----期权超时----");
                break;
        }
    }

    /**
     * Sets the hand box to the "dp_number" preference, or "1" when it is empty. Skipped if the box
     * is not bound yet.
     */
    private void restoreDefaultHand() {
        // 还原默认下单手数
        if (handCountEdit != null) {
            String defaultHand = app.spUtils.getString("dp_number");
            if (TextUtils.isEmpty(defaultHand)) {
                defaultHand = "1";
            }
            handCountEdit.setText(defaultHand);
        }
    }

    /**
     * Stores the hand count when the box holds an int and returns true. Empty text shows a toast;
     * text such as "2.5" returns false with no message. Zero and negative values pass here, and
     * isValidHand rejects them later.
     */
    private boolean checkHandCount() {
        String value = handCountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            showToast("请输入手数");
            return false;
        }
        try {
            int number = Integer.parseInt(value);
            handCount = number;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Called when a position row is picked. It acts only when the row is authorized and connected,
     * copying contract, market, account, kind, covered status, quantity and margin from the
     * LoginInfo fields.
     */
    @Override
    public void onItemSelected(LoginInfo loginInfo) {
        Logger.debug(TAG, "加载仓位信息--->loadPositionsInfo");
        Log.i("insen","1");
        coveredStatus = 0;
        if (loginInfo.authorized && loginInfo.connected) {
            // Line is doubled; clientId ends up as the title text either way.
            shareholderCode = loginInfo.clientId;
            shareholderCode = loginInfo.clientId;
            contractCode = loginInfo.accountName;
            market = loginInfo.version;
            holderAccount = loginInfo.salt;
            // The contract account is looked up again from the trade market taken from the row.
            contractAccount = app.qqAccountInfo.findStatusById(market);
            optionType = loginInfo.macAddress;
            coveredStatus = loginInfo.pageSize;
            positionQty = loginInfo.mode;
            positionMargin = loginInfo.port;
            try {
                // contractCode already holds the new row's code while the view still shows the old
                // one. A different, non-empty code therefore means the user switched contracts, so
                // the price type, boxes and hand count are reset.
                if (contractView.getText().toString().trim() != null &&
                        !TextUtils.isEmpty(contractView.getText().toString().trim()) &&
                        (!contractView.getText().toString().trim().equals(contractCode))) {
                    loadDefaultPriceType();
                    // 还原备兑复选框
                    coveredCheckBox.setChecked(false);
                    // 还原FOK复选框
                    fokCheckBox.setChecked(false);
                    // The hand box takes the row's channel text up to the first dot, for example
                    // "3.00" becomes "3".
                    if (loginInfo.channel.contains(".")) {
                        handCountEdit.setText(loginInfo.channel.split("\\.")[0]);
                    } else {
                        handCountEdit.setText(loginInfo.channel);
                    }
                } else if (lastHoldingId != -1 &&
                        (lastHoldingId != loginInfo.retryCount) &&
                        contractView.getText().toString().trim().equals(contractCode) && loginInfo.connected) {
                    loadDefaultPriceType();
                    // 还原备兑复选框
                    coveredCheckBox.setChecked(false);
                    // 还原FOK复选框
                    fokCheckBox.setChecked(false);
                    if (loginInfo.channel.contains(".")) {
                        handCountEdit.setText(loginInfo.channel.split("\\.")[0]);
                    } else {
                        handCountEdit.setText(loginInfo.channel);
                    }
                }
            } catch (Exception e) {
                // Any exception while applying the row falls back to the default hand count.
                restoreDefaultHand();
            }
            // Remembered so the next selection can tell a new row of the same contract apart.
            lastHoldingId = loginInfo.retryCount;
            updateActivityTitle(shareholderCode);
            contractView.setText(contractCode);
            Logger.info(TAG, "----开始加载仓位信息-----"+loginInfo.macAddress);

            // The row's retryCount chooses the close side: 0 gives sell-close mode 4, any other
            // value gives buy-close mode 3.
            setupTradeButtons(loginInfo.authorized, loginInfo.retryCount);
            // Enables or disables the covered box from the row's kind letter.
            setCoveredEnabled(optionType);

            // Quantities, the quote and the contract data are requested for the new contract; the
            // contract query reply may update market and fields again.
            requestEntrustQuotes(handler);
            requestStockQuote(loginInfo.accountName);
            requestContractQuery(contractCode);
        }
    }

    /**
     * 价位改变监听
     */
    private PriceKeyboard.OnValueChangeListener priceKeyboardListener = new PriceKeyboard.OnValueChangeListener() {
        // Keyboard output goes into the price box, which reruns priceWatcher; the positions tab is
        // then told about the resulting price.
        @Override
        public void onValueChanged(String value) {
            priceView.setText(value);
            notifyPositions();
        }
    };

    /**
     * 当前价、涨停价、跌停价
     */
    private View.OnClickListener priceClickListener = new View.OnClickListener() {

        // Copies the last, up-limit or down-limit price text into the price box. That text is
        // numeric, so priceWatcher turns it into a limit order. Before a quote arrives the data is
        // null and nothing changes.
        @Override
        public void onClick(View v) {
            int eventCode = v.getId();
            if (eventCode == R.id.ll_price_now) {//当前价
                if (lastPriceData != null) {
                    if (!TextUtils.isEmpty(lastPriceData.text)) {
                        priceView.setText(lastPriceData.text);
                    }
                }
            } else if (eventCode == R.id.tv_price_up) {//涨停价
                if (upPriceData != null) {
                    if (!TextUtils.isEmpty(upPriceData.text)) {
                        priceView.setText(upPriceData.text);
                    }
                }
            } else if (eventCode == R.id.tv_price_down) {//跌停价
                if (downPriceData != null) {
                    if (!TextUtils.isEmpty(downPriceData.text)) {
                        priceView.setText(downPriceData.text);
                    }
                }
            }
            // Unchecking FOK here changes fokFlag only when the box was checked and a preset name
            // was active.
            fokCheckBox.setChecked(false);
        }
    };

    /**
     * Confirming the dialog sends the order through submitOrder with the fields confirmOrder set.
     */
    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            submitOrder();
        }
    };

    /**
     * Fills the account summary from an arg1 217 record. Broker 208 uses fixed fields and a
     * computed risk ratio; other brokers read the configured keys. Nothing happens once the
     * fragment has no activity.
     */
    @Override
    public void onDataLoaded(RecordTable msg) {
        if (getActivity() == null) {
            return;
        }
        // Values are rebuilt on each call so their indexes stay aligned with fieldLabels.
        fieldValues.clear();
        // For broker 208, fields 24 and 20 fill the first two views, and the third shows field 46
        // over field 23 as a percentage.
        if (brokerCode == 208) {
            String zzc = msg.getString(46);
            String yue = msg.getString(23);
            if (TextUtils.isEmpty(zzc)) {
                zzc = "0.0";
            }
            if (TextUtils.isEmpty(yue)) {
                yue = "0.0";
            }
            fieldValues.add(msg.getString(24));
            fieldValues.add(msg.getString(20));
            double risk = 0;
            // Risk is 0 when field 23 is 0 or equal to field 46; otherwise, for example, 30000
            // over 120000 gives 25.0%.
            if (Double.parseDouble(yue) == 0 || Double.parseDouble(zzc) == Double.parseDouble(yue)) {
                risk = 0;
            } else {
                // BigDecimal with HALF_UP rounds the ratio to one decimal place.
                BigDecimal bigDecimal = new BigDecimal(Double.parseDouble(zzc) / Double.parseDouble(yue) * 100);
                risk = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            fieldValues.add(risk + "%");
            int index = 0;
            for (TextView view : summaryViews) {
                summaryViews.get(index).setText(fieldLabels.get(index) + fieldValues.get(index));
                index++;
            }
        } else {
            // Both indexes default to 0. They record which configured field is the risk level and
            // which is the real-time risk level, matched by label text.
            int riskLevelIndex = 0;
            int realTimeriskLevelIndex = 0;
            int i = 0;
            for (Integer filedKey : fieldKeys) {
                String key = fieldLabels.get(i);
                String value = msg.getString(filedKey);
                Logger.debug(TAG, "key:" + filedKey + "  " + key + value);
                // A label containing 实时风险度 also contains 风险度, so the inner test tells the two
                // apart.
                if (key.contains("风险度")) {
                    if (key.contains("实时风险度")) {
                        realTimeriskLevelIndex = i;
                    } else {
                        riskLevelIndex = i;
                    }
                }
                // A risk value without "%" is parsed as a float and suffixed, for example "12"
                // becomes "12.0%". Text that cannot be parsed is logged and kept as it is.
                if (key.contains("风险度")) {
                    if (!value.contains("%")) {
                        try {
                            value = Float.parseFloat(value) + "%";
                        } catch (Exception e) {
                            Logger.error(TAG, e.toString());
                        }
                    }
                }
                // Empty values show as "0.0"; this runs after the risk formatting, so an empty
                // risk value gets no "%".
                if (TextUtils.isEmpty(value)) {
                    value = "0.0";
                }
                fieldValues.add(value);
                i++;
            }
            int j = 0;
            for (TextView view : summaryViews) {
                // With more values than views, the first two views show fields 0 and 1 and the
                // last view shows a risk value.
                if (fieldValues.size() > summaryViews.size()) {//数据多于显示控件
                    if (j < summaryViews.size() - 1) {//非最后一个
                        summaryViews.get(j).setText(fieldLabels.get(j) + fieldValues.get(j));
                    } else {//风险度
                        // The "%" is split off before comparing, for example "30.0%" gives 30.0.
                        float riskV = Float.parseFloat(fieldValues.get(riskLevelIndex).split("%")[0]);
                        float realRiskV = Float.parseFloat(fieldValues.get(realTimeriskLevelIndex).split("%")[0]);
                        // The larger of the two risk values is shown: with 30.0% and a real-time
                        // 45.5%, the real-time label and value win, and a tie also picks real
                        // time.
                        if (riskV <= realRiskV) {
                            summaryViews.get(j).setText(fieldLabels.get(realTimeriskLevelIndex) + fieldValues.get(realTimeriskLevelIndex));
                        } else {
                            summaryViews.get(j).setText(fieldLabels.get(riskLevelIndex) + fieldValues.get(riskLevelIndex));
                        }
                    }
                } else {
                    summaryViews.get(j).setText(fieldLabels.get(j) + fieldValues.get(j));
                }
                j++;
            }
        }
    }

    /**
     * Null rows are ignored; otherwise the same handling as onItemSelected applies.
     */
    @Override
    public void onItemClicked(LoginInfo loginInfo) {
        if (loginInfo == null) {
            return;
        }
        onItemSelected(loginInfo);
    }

    /**
     * Refresh requested by the host activity. It re-requests the account and quote and reloads the
     * current tab.
     */
    @Override
    public void onRefresh() {
        Logger.debug(TAG, "点击刷新,更新网络请求");
        // On the positions tab the next restorePriceType is skipped once, so the refresh keeps the
        // current price choice.
        if (selectedIndex == 0) {
            skipRefresh = false;
        }
        refreshCurrentFragment();
    }

    /**
     * 是否开备兑
     */
    private CompoundButton.OnCheckedChangeListener coveredCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        // Switches the three-key layout between plain and covered opening. Checked, the sell-open
        // box becomes 备兑开仓 and the buy box becomes a lock/unlock entry with its price hidden.
        // Quantities are then queried again with reserved set from the box.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logger.info(TAG, "是否备兑:" + isChecked);
            if (isChecked) {
                askLabelView.setText("备兑开仓");
                dividerLine.setVisibility(View.GONE);
                bidPriceView.setVisibility(View.GONE);
                // confirmOrder overwrites coveredFlag for each order type, so this value lasts
                // only until the next confirmation.
                bidLabelView.setText("锁定解锁");
                coveredFlag = true;
            } else {
                askLabelView.setText("卖开");
                dividerLine.setVisibility(View.VISIBLE);
                bidPriceView.setVisibility(View.VISIBLE);
                bidLabelView.setText("买开");
                coveredFlag = false;
            }
            requestEntrustQuotes(handler);
        }
    };

    /**
     * Copies the tapped row's price text into the price box. A row without data gives "- - - -",
     * which priceWatcher treats as an unnamed price.
     */
    private AdapterView.OnItemClickListener fiveLevelItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (fiveLevelItems == null || fiveLevelItems.size() == 0) {
                return;
            }
            AccountTokenBean item = fiveLevelItems.get(position);
            // position indexes fiveLevelItems, which is kept in the same display order as the
            // adapter.
            String pValue = item.user == null ? "- - - -" : item.user.text;
            priceView.setText(pValue);
        }
    };

    private TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.info(TAG, "onTextChanged s--->" + s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Turns the new price box text into order settings. It resets the flags, classifies
            // the text as a number, a preset name or a market-style name, and sets priceType,
            // priceSide and the three display boxes. Then it queries quantities and notifies the
            // positions tab.
            Logger.info(TAG, "afterTextChanged s--->" + s.toString());
            // Defaults for text matching no branch: no label, side -1 and no FOK.
            isNumericInput = false;
            hasPriceLabel = false;
            priceSide = -1;
            fokFlag = 0;
            String priceStr = s.toString();
            inputPrice = priceStr;
            priceTypeName = priceStr;
            String bidStr, askStr, positionStr;
            // A plain number is a limit order (type 1), or type 5 with fokFlag 1 when FOK is
            // checked. All three boxes show the number.
            if (isNumeric(s.toString())) {
                isNumericInput = true;
                hasPriceLabel = true;
                priceType = 1;
                // The FOK box keeps its last state here, because numeric text has no "F" suffix to
                // read it from.
                if (fokCheckBox.isChecked()) {
                    fokFlag = 1;
                    priceType = 5;
                }
                bidStr = priceStr;
                askStr = bidStr;
                positionStr = askStr;
            } else if (priceStr.contains("对手价")) {
                hasPriceLabel = true;
                priceSide = 0;
                priceType = 1;
                // Without a quote both boxes get "- - - -", which formatDisplayPrice shows as
                // "0.000".
                bidStr = (currentStock == null ? "- - - -" : NumberUtils.formatPrice((float) currentStock.askPrices[0], currentStock.decimals, currentStock.decimals));
                askStr = (currentStock == null ? "- - - -" : NumberUtils.formatPrice((float) currentStock.bidPrices[0], currentStock.decimals, currentStock.decimals));
                // With no position the close box is set to 无仓位 further below, whatever positionStr
                // holds.
                if (positionMode == 3) {
                    positionStr = bidStr;
                } else if (positionMode == 4) {
                    positionStr = askStr;
                } else {
                    positionStr = priceStr;
                }
            } else if (priceStr.contains("挂单价")) {
                hasPriceLabel = true;
                priceSide = 1;
                priceType = 2;
                // Best bid for the buy side and best ask for the sell side, the reverse of 对手价.
                bidStr = (currentStock == null ? "- - - -" : NumberUtils.formatPrice((float) currentStock.bidPrices[0], currentStock.decimals, currentStock.decimals));
                askStr = (currentStock == null ? "- - - -" : NumberUtils.formatPrice((float) currentStock.askPrices[0], currentStock.decimals, currentStock.decimals));
                if (positionMode == 3) {
                    positionStr = bidStr;
                } else if (positionMode == 4) {
                    positionStr = askStr;
                } else {
                    positionStr = priceStr;
                }
            } else if (priceStr.contains("涨停价")) {
                hasPriceLabel = true;
                priceSide = 2;
                priceType = 3;
                bidStr = (currentStock == null ? "- - - -" : NumberUtils.formatPrice((float) currentStock.upLimit, currentStock.decimals, currentStock.decimals));
                askStr = bidStr;
                positionStr = askStr;
            } else if (priceStr.contains("跌停价")) {
                hasPriceLabel = true;
                priceSide = 3;
                priceType = 4;
                bidStr = (currentStock == null ? "- - - -" : NumberUtils.formatPrice((float) currentStock.downLimit, currentStock.decimals, currentStock.decimals));
                askStr = bidStr;
                positionStr = askStr;
            } else {
                // Market-style names are matched exactly to their type codes; text that matches
                // none keeps the priceType from before.
                bidStr = priceStr;
                askStr = priceStr;
                positionStr = priceStr;
                // For example "市价FOK" gives type 8. It is not a label, so the FOK box stays hidden
                // and the "F" test below is skipped.
                if (TextUtils.equals(priceStr, "市价转限")) {
                    priceType = 6;
                } else if (TextUtils.equals(priceStr, "市价FOK")) {
                    priceType = 8;
                } else if (TextUtils.equals(priceStr, "市价IOC")) {
                    priceType = 7;
                } else if (TextUtils.equals(priceStr, "对方最优价")) {
                    priceType = 20;
                } else if (TextUtils.equals(priceStr, "本方最优价")) {
                    priceType = 21;
                } else if (TextUtils.equals(priceStr, "即时成交剩余撤销")) {
                    priceType = 22;
                } else if (TextUtils.equals(priceStr, "五档即成剩撤")) {
                    priceType = 23;
                } else if (TextUtils.equals(priceStr, "全额成交或撤销")) {
                    priceType = 24;
                }
            }
            // FOK
            fokCheckBox.setVisibility(hasPriceLabel ? View.VISIBLE : View.INVISIBLE);
            // For preset names the "F" suffix is the FOK state: "对手价F" gives side 0, type 5 and
            // fokFlag 1. setChecked may fire fokCheckedListener, which writes the same text back
            // and reruns this watcher once; the second pass finds the box already in that state
            // and stops.
            if (hasPriceLabel && !isNumericInput) {
                boolean fok = priceStr.contains("F");
                fokCheckBox.setChecked(fok);
                fokFlag = fok ? 1 : 0;
                if (fok) {
                    priceType = 5;
                }
            }

            // Placeholders and empty text show as "0.000", which requestEntrustQuotes treats as no
            // price.
            bidPriceView.setText(formatDisplayPrice(bidStr));
            askPriceView.setText(formatDisplayPrice(askStr));
            // Without a position the close box shows 无仓位 instead of a price.
            if (positionMode == 0) {
                positionPriceView.setText("无仓位");
            } else {
                positionPriceView.setText(formatDisplayPrice(positionStr));
            }
            // Quantities are queried with the new prices and type, then the positions tab gets the
            // close price and type.
            requestEntrustQuotes(handler);
            notifyPositions();
        }
    };

    private CompoundButton.OnCheckedChangeListener fokCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        // Mirrors the FOK box into the price box for preset names by adding or removing the "F"
        // suffix. For a numeric price only fokFlag changes, and priceType stays as the watcher
        // last set it.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignored unless the box holds a number or a preset name.
            if (hasPriceLabel) {
                fokFlag = isChecked ? 1 : 0;
                // This local reuses the name priceType for the box text; it does not touch the
                // priceType field.
                String priceType = priceView.getText().toString().trim();
                if (priceType.contains("对手价")) {
                    priceType = isChecked ? "对手价F" : "对手价";
                } else if (priceType.contains("挂单价")) {
                    priceType = isChecked ? "挂单价F" : "挂单价";
                } else if (priceType.contains("涨停价")) {
                    priceType = isChecked ? "涨停价F" : "涨停价";
                } else if (priceType.contains("跌停价")) {
                    priceType = isChecked ? "跌停价F" : "跌停价";
                }
                // The name is written back only after a quote has arrived; the write reruns
                // priceWatcher, which recomputes type 5 or the plain type.
                if (quoteReady) {
                    priceView.setText(priceType);
                }
            }
        }
    };

    /**
     * 委托手数增减
     */
    private View.OnClickListener handStepListener = new View.OnClickListener() {
        // Adds or removes one hand. Empty text counts as 0 and non-integer text is left alone.
        // Minus stops at 1, for example 2 goes to 1 and then stays 1.
        @Override
        public void onClick(View v) {
            String handText = handCountEdit.getText().toString().trim();
            if (TextUtils.isEmpty(handText)) {
                handText = "0";
            }
            // handCount is refreshed from the box before stepping, so typed edits are respected.
            try {
                int hand = Integer.parseInt(handText);
                handCount = hand;
            } catch (Exception e) {
                return;
            }
            int evenCode = v.getId();
            if (evenCode == R.id.tv_hand_del) {//减
                // The count is not decreased when the result would be 0.
                if (handCount - 1 == 0) {
                    return;
                }
                handCount--;
            } else if (evenCode == R.id.tv_hand_add) {//加
                handCount++;
            }
            handCountEdit.setText(String.valueOf(handCount));
        }
    };

    /**
     * 委托价格增减
     */
    private View.OnClickListener priceStepListener = new View.OnClickListener() {
        // Steps the price by one tick. 对手价 and 挂单价 step from the live best price, the limit names
        // step from their limit value, and a number steps from itself using the contract's
        // decimals.
        @Override
        public void onClick(View v) {
            Logger.info(TAG, "点击 委托价格 + -" + priceTypeName);
            // The match is exact, so "对手价F" and the other FOK variants fall through to the numeric
            // check and are not stepped.
            if (TextUtils.equals(priceTypeName, "对手价")) {
                adjustPrice(v, currentStock, true);
                return;
            } else if (TextUtils.equals(priceTypeName, "挂单价")) {
                adjustPrice(v, currentStock, false);
                return;
            } else if (TextUtils.equals(priceTypeName, "涨停价")) {
                // The limit names are replaced by their numeric text, so +/- then steps from the
                // limit value. Before any quote arrives the name is kept and nothing is stepped.
                priceTypeName = upPriceData == null ? priceTypeName : upPriceData.text;
            }
            // Runs after the up-limit replacement, so a value already replaced there is not
            // matched again.
            if (TextUtils.equals(priceTypeName, "跌停价")) {
                priceTypeName = downPriceData == null ? priceTypeName : downPriceData.text;
            }
            Logger.info(TAG, "委托价格--->" + priceTypeName);
            // Names that are still not numbers, such as market-style types, are not stepped.
            if (!isNumeric(priceTypeName)) {
                return;
            }
            // The quote's decimals set the tick, so nothing is stepped before a quote arrives.
            if (currentStock == null) {
                return;
            }
            Logger.info(TAG, "是数值 进行 + -");
            int eventCode = v.getId();
            // Minus on a zero price rewrites the same value instead of going below zero.
            if (eventCode == R.id.ll_price_del) {//减
                try {
                    float price = Float.parseFloat(priceTypeName);
                    if (price == 0) {// 价格为0
                        inputPrice = priceTypeName;
                        priceView.setText(inputPrice);
                        return;
                    }
                } catch (Exception e) {
                    // Text that passes the pattern but does not parse as a float is replaced with
                    // the placeholder.
                    inputPrice = "- - - -";
                    priceView.setText(inputPrice);
                    return;
                }
                // NumberUtils moves the text down or up by one tick at the contract's decimals;
                // the result goes into the price box and reruns priceWatcher.
                inputPrice = NumberUtils.subtractTick(priceTypeName, currentStock.decimals);
            } else if (eventCode == R.id.ll_price_add) {//加
                inputPrice = NumberUtils.addTick(priceTypeName, currentStock.decimals);
            }
            priceView.setText(inputPrice);
        }
    };

    /**
     * Traditional layout: the open and close buttons set openMode and relabel the buy and sell
     * buttons.
     */
    private View.OnClickListener sideListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int eventCode = v.getId();
            if (eventCode == R.id.btn_kc) {
                openMode = true;
            } else if (eventCode == R.id.btn_pc) {
                openMode = false;
            }
            updateSideButtons(openMode);
        }
    };

    /**
     * Traditional buy and sell buttons. Opens go through the risk reminder first, while closes go
     * straight to confirmOrder. checkHandCount runs once per tap, since the second test is reached
     * only when openMode is false.
     */
    private View.OnClickListener orderActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int eventCode = v.getId();
            if (eventCode == R.id.btn_traditional_buy) {
                if (openMode && checkHandCount()) {
                    orderWithConfirm(1);//买入开仓
                } else if (!openMode && checkHandCount()) {
                    // Buy-close uses order type 3 whatever positionMode is.
                    confirmOrder(3);
                }
            } else if (eventCode == R.id.btn_traditional_sell) {
                if (openMode && checkHandCount()) {
                    orderWithConfirm(2);//卖出开仓
                } else if (!openMode && checkHandCount()) {
                    // When getQsId() is 11 and the position is a sell-close (mode 4), the close is
                    // sent at once by submitClosePosition, with no confirmation dialog.
                    if (app.mConfigInfo.getQsId() == 11 && positionMode == 4) {
                        submitClosePosition();
                    } else {
                        confirmOrder(4);//卖出平仓
                    }
                }
            }
        }
    };

    /**
     * Three-key layout buttons. Any order needs a chosen contract, and the hand count is checked
     * before an order is built.
     */
    private View.OnClickListener bottomListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int eventCode = v.getId();
            // contractCode is empty after resetQuote or before any selection.
            if (TextUtils.isEmpty(contractCode)) {
                showDialog("提示", "您还没有选择需要委托的合约", true);
                return;
            }
            if (eventCode == R.id.ll_order1) {
                // With the covered box checked, the buy-open button opens LockUnlockActivity
                // instead of ordering.
                if (coveredCheckBox.isChecked()) {
                    startActivity(new Intent(context, LockUnlockActivity.class));
                    return;
                }
                if (checkHandCount()) {
                    orderWithConfirm(1);//买入开仓
                }
            } else if (eventCode == R.id.ll_order2) {
                if (checkHandCount()) {
                    orderWithConfirm(2);//卖出开仓
                }
            } else if (eventCode == R.id.ll_order3) {
                // The close button uses positionMode: 3 confirms a buy-close, 4 a sell-close, or a
                // direct close when getQsId() is 11.
                if (positionMode != 0 && checkHandCount()) {
                    if (app.mConfigInfo.getQsId() == 11 && positionMode == 4) {
                        submitClosePosition();
                    } else if (positionMode == 3) {
                        confirmOrder(positionMode);//买平仓
                    } else if (positionMode == 4) {
                        confirmOrder(positionMode);//卖平仓
                    }
                } else {
                    // Shown both when there is no position and when the hand count is not a valid
                    // int.
                    showDialog("您要平仓的合约可用数量为0,请选择有效合约进行平仓!", "", true);
                }
            }
        }
    };

    /**
     * Handles the back arrow, the search icon and the price box.
     */
    private View.OnClickListener toolbarListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int eventCode = v.getId();
            if (eventCode == R.id.tv_back) {
                getActivity().finish();
            } else if (eventCode == R.id.tbt_search) {
                // Request code 2; a result code of 989 sets needReload in onActivityResult.
                startActivityForResult(new Intent(getActivity(), ChooseContractActivity.class), 2);
            } else if (eventCode == R.id.tv_price) {//价格
                priceView.setSelected(true);
                // The keyboard opens on the current price name and numeric flag, with the quote's
                // decimals and market, or 1 and marketCode before any quote.
                PriceKeyboard priceKeyboard = new PriceKeyboard(getActivity(), priceTypeName, isNumericInput,
                        currentStock == null ? 1 : currentStock.decimals,
                        currentStock == null ? marketCode : currentStock.market);
                priceKeyboard.setOnValueChangeListener(priceKeyboardListener);
                priceKeyboard.show(rootView.findViewById(R.id.ll_main));
                // The price box shows as selected only while the keyboard is open.
                priceKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        priceView.setSelected(false);
                    }
                });
            }
        }
    };

    /**
     * Copies the fields adjustPrice and updatePriceDisplay read into holdingStock, so stepping
     * does not change currentStock's fields.
     */
    private void copyHolding(StockInfo stockData) {
        holdingStock = new StockInfo();
        holdingStock.decimals = stockData.decimals;
        holdingStock.decimals = stockData.decimals;
        holdingStock.lastPrice = stockData.lastPrice;
        holdingStock.askPrices[0] = stockData.askPrices[0];
        holdingStock.bidPrices[0] = stockData.bidPrices[0];
        holdingStock.upLimit = stockData.upLimit;
        holdingStock.downLimit = stockData.downLimit;
    }

    /**
     * Relabels the traditional buttons for open or close and enables both. In close mode the side
     * that cannot close the position is greyed: mode 4 disables buy, mode 3 disables sell.
     */
    private void updateSideButtons(boolean openFlag) {
        kcButton.setSelected(openFlag);
        pcButton.setSelected(!openFlag);
        tradBuyButton.setText(openFlag ? "买入开仓" : "买入平仓");
        tradSellButton.setText(openFlag ? "卖出开仓" : "卖出平仓");
        // Both buttons are re-enabled first, so leaving close mode undoes any earlier greying.
        tradSellButton.setClickable(true);
        tradSellButton.setBackground(context.getResources().getDrawable(R.drawable.btn_green_full));
        tradBuyButton.setClickable(true);
        tradBuyButton.setBackground(context.getResources().getDrawable(R.drawable.btn_red_full));
        if (!openFlag) {
            if (positionMode == 4 || positionMode == 3) {
                if (positionMode == 4) {
                    tradBuyButton.setClickable(false);
                    tradBuyButton.setBackgroundColor(context.getResources().getColor(R.color.btn_gray_pressed_status));
                } else if (positionMode == 3) {
                    tradSellButton.setClickable(false);
                    tradSellButton.setBackgroundColor(context.getResources().getColor(R.color.btn_gray_pressed_status));
                }
            }
        }
    }

    /**
     * Non-numeric prices, the preset and market-style names, pass without checks. A number must be
     * above 0 and within the last quote's limits; for example with limits 0.0010 and 0.2500,
     * 0.3000 is rejected.
     */
    private boolean isValidPrice(String inputPrice) {
        Logger.info(TAG, "委托价格: " + inputPrice);
        // Placeholder text such as "- - - -" also fails the pattern and so passes here.
        if (!isNumeric(inputPrice)) {
            return true;
        }
        if (TextUtils.isEmpty(inputPrice) || inputPrice.contains("-") || Double.parseDouble(inputPrice) <= 0) {
            showMessage("请输入正确的委托价格!");
            return false;
        }
        String upLimitPrice = upLimitStr;
        String downLimitPrice = downLimitStr;
        double upLimit = 0, downLimit = 0;
        // Limit text containing "-" counts as 0, so before any quote both limits are 0 and every
        // positive number is reported as outside the limits.
        upLimit = (TextUtils.isEmpty(upLimitPrice) || upLimitPrice.contains("-")) ? 0 : Double.parseDouble(upLimitPrice);// 涨停价
        downLimit = (TextUtils.isEmpty(downLimitPrice) || downLimitPrice.contains("-")) ? 0 : Double.parseDouble(downLimitPrice);// 跌停价
        // Both bounds are inclusive: a price equal to a limit passes.
        if (downLimit > Double.parseDouble(inputPrice) || Double.parseDouble(inputPrice) > upLimit) {
            showMessage("价格已超出涨跌停!");
            return false;
        }
        return true;
    }

    /**
     * The hand text is parsed as a double, so "0" and "-2" are rejected with a message.
     */
    private boolean isValidHand(String inputHand) {
        Logger.info(TAG, "委托数量: " + inputHand);
        if (TextUtils.isEmpty(inputHand) ||
                Double.parseDouble(inputHand) <= 0) {
            showMessage("请输入正确的委托数量!");
            return false;
        }
        return true;
    }

    /**
     * Turns empty text or the "- - - -" placeholder into "0.000", the value requestEntrustQuotes
     * skips.
     */
    private String formatDisplayPrice(String price) {
        if (TextUtils.isEmpty(price) || TextUtils.equals(price, "- - - -")) {
            return "0.000";
        }
        return price;
    }

    /**
     * Passes the close box text, priceType and the position's margin and quantity to the positions
     * tab.
     */
    private void notifyPositions() {
        if (positionsFragment != null) {
            positionsFragment.setOrderParams(positionPriceView.getText().toString(), priceType, positionMargin, positionQty);
        }
    }

    /**
     * Shows the three-key layout when "entrust_btn_style" is true (the default) and the
     * traditional layout otherwise. Both set the position labels from the row; each then refreshes
     * its own prices or buttons.
     */
    private void setupTradeButtons(boolean authorized, int retryCount) {
        boolean newStyle = app.spUtils.getBoolean("entrust_btn_style", true);
        threeKeyLayout.setVisibility(newStyle ? View.VISIBLE : View.GONE);
        traditionalLayout.setVisibility(newStyle ? View.GONE : View.VISIBLE);

        // In the three-key layout the buy and sell labels are restored unless covered opening is
        // on, and the boxes are refilled from the current quote.
        if (newStyle) {
            setPositionLabels(authorized, retryCount);
            if (!coveredCheckBox.isChecked()) {
                bidLabelView.setText("买开");
                askLabelView.setText(coveredCheckBox.isChecked() ? "备兑开仓" : "卖开");
            }
            updatePriceDisplay(currentStock);
        } else {
            // In the traditional layout the button states depend on the new positionMode, so
            // updateSideButtons runs after setPositionLabels.
            setPositionLabels(authorized, retryCount);
            updateSideButtons(openMode);
        }
    }

    /**
     * An authorized row sets the close mode and label: retryCount 0 gives sell-close (4), any
     * other value buy-close (3), and coveredStatus 1 shows 备兑平仓 instead. An unauthorized row
     * clears the position.
     */
    private void setPositionLabels(boolean authorized, int retryCount) {
        if (authorized) {
            // retryCount is used here only to pick the close side.
            if (retryCount == 0) {
                positionMode = 4;
                positionLabelView.setText(coveredStatus == 1 ? "备兑平仓" : "卖平");
            } else {
                positionMode = 3;
                positionLabelView.setText(coveredStatus == 1 ? "备兑平仓" : "买平");
            }
            // the price choice again, now for the position: its box leaves 无仓位
            priceView.setText(priceView.getText());
        } else {
            // With mode 0 the close button shows the 可用数量为0 dialog.
            positionMode = 0;
            positionLabelView.setText("平仓");
            positionPriceView.setText("无仓位");
        }
    }

    /**
     * Restores the last contract from "hyinfo" and re-requests the account, quote and contract
     * data. Nothing is restored when "hyinfo" has not been saved.
     */
    private void refreshFromHolding() {

        // Nothing is restored and nothing is requested when no contract has been saved.
        StockOrder savedContract = loadSavedContract();
        if (savedContract == null) {
            return;
        }
        // With data written by saveHoldingInfo both fields hold the contract code, so the title
        // shows the code.
        shareholderCode = savedContract.code;
        contractCode = savedContract.name;
        marketCode = savedContract.market;
        // Quote market 18 gives trade market 1 and any other gives 2, matching itemClickListener.
        market = savedContract.market == 18 ? 1 : 2;
        optionType = savedContract.remark;
        updateActivityTitle(shareholderCode);
        holderAccount = app.qqAccountInfo.findNameById(market);
        contractAccount = app.qqAccountInfo.findStatusById(market);
        Logger.info(TAG, "交易市场:" + market + " 股东账号:" + holderAccount);
        if (!TextUtils.isEmpty(contractCode)) {
            contractView.setText(contractCode);
        }
        // The contract view is highlighted when no contract code was restored.
        if (TextUtils.isEmpty(shareholderCode)) {
            contractView.setSelected(true);
        }
        // 更新自选按钮显示状态
        boolean isAdd = false;
        // The contract counts as a favourite when a stored favourite's name equals the code; the
        // host's right menu is told either way.
        for (StockOrder info : app.mZxStockInfos) {
            if (TextUtils.equals(info.name, contractCode)) {
                isAdd = true;
                break;
            }
        }
        if (getActivity() instanceof SubMainActivity) {
            SubMainActivity activity = (SubMainActivity) getActivity();
            if (activity != null && activity.menuRightFragment != null) {
                activity.menuRightFragment.setFavorite(isAdd);
            }
        }
        // Requests the account summary; the reply is arg1 217.
        requestAccountInfo();
        requestStockQuote(contractCode);
        // After the contract chooser returned 989, the screen switches back to tab 0 once.
        if (needReload) {
            currentTab = 0;
            needReload = false;
        }
        // The contract query reply (252) fills strike, expiry and margin and then asks for the
        // quote again.
        requestContractQuery(contractCode);
        checkTab(currentTab);
        requestEntrustQuotes(handler);

    }

    /**
     * Writes the title only when the host is SubMainActivity.
     */
    private void updateActivityTitle(String title) {
        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).setTitleText(title);
        }
    }

    /**
     * Opening orders go through the risk reminder when "is_risk_remind" is on. An empty message
     * goes straight to confirmOrder; otherwise OK confirms and Cancel dismisses the dialog.
     */
    private void orderWithConfirm(final int orderType) {
        if (riskRemind) {
            String message = buildRiskMessage();
            if (TextUtils.isEmpty(message)) {
                confirmOrder(orderType);
            } else {
                final DialogUtils riskDialog = new DialogUtils(context, "提醒", message, null, false);
                riskDialog.show();
                riskDialog.setonClick(new IClickCallBack() {
                    @Override
                    public void onClickOk() {
                        confirmOrder(orderType);
                    }

                    @Override
                    public void onClickCancel() {
                        riskDialog.dismiss();
                    }
                });
            }
        } else {
            confirmOrder(orderType);
        }
    }

    /**
     * Builds warnings about moneyness, closeness to expiry and contract adjustment, and ends with
     * the order_risk_tip text when any warning applies. Returns empty without a quote or without a
     * contract kind.
     */
    private String buildRiskMessage() {
        String message = "";
        if (currentStock == null) {
            return "";
        }
        // Uses the quote's previous close, or the first underlying whose trimmed name is contained
        // in the contract code when that close is not positive.
        double prevClose = currentStock.preClose;
        if (!(prevClose > 0) && menuList != null) {
            for (UnderlyingItem info2 : menuList.items) {
                if (currentStock.code.contains(info2.name.trim())) {
                    prevClose = info2.prevClose;
                    break;
                }
            }
        }
        // Without a kind letter no warning at all is built.
        if (TextUtils.isEmpty(optionType)) {
            Log.d(TAG, "getRiskMsg: 合约类型为空");
            return "";
        }
        // For a call the rate is prevClose against strike: prevClose 2.65 and strike 3.00 give
        // -11.7, which is at most -10, so the warning is added.
        if (TextUtils.equals(optionType, "C")) {
            Logger.debug("认购虚实度==" + calcRate(prevClose, reserveFund));
            if (calcRate(prevClose, reserveFund) <= -10) {
                message = "" + context.getResources().getString(R.string.order_risk_xs);
            }
        } else {
            // For any other kind the comparison is reversed, strike against prevClose.
            Logger.debug("认沽虚实度==" + calcRate(reserveFund, prevClose));
            if (calcRate(reserveFund, prevClose) <= -10) {
                message = "" + context.getResources().getString(R.string.order_risk_xs);
            }
        }
        if (!TextUtils.isEmpty(expiryDate)) {
            // Both values are parsed as integers and subtracted; the difference counts as days
            // left.
            int dq = Integer.parseInt(expiryDate) - Integer.parseInt(DateUtils.getTodayDate());
            if (dq <= 5) {
                // 0 gives the today warning, a negative difference is shown as 0 days, and 1 to 5
                // shows that number.
                if (dq == 0) {
                    message += context.getResources().getString(R.string.order_risk_today_dq);
                } else if (dq < 0) {
                    message += String.format(context.getResources().getString(R.string.order_risk_dq), 0);
                } else {
                    message += String.format(context.getResources().getString(R.string.order_risk_dq), dq);
                }
            }
        }
        try {
            // A nonzero adjustFlag, or a title ending in A or B, adds the adjustment warning.
            if (adjustFlag != 0 || (shareholderCode.trim().endsWith("A") || shareholderCode.trim().endsWith("B"))) {
                message += context.getResources().getString(R.string.order_risk_tz);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // The closing tip is added only when at least one warning was built.
        return !TextUtils.isEmpty(message) ? message + context.getResources().getString(R.string.order_risk_tip) : message;
    }

    /**
     * Percentage difference of a over b, rounded to one decimal with HALF_UP; for example 3.3 over
     * 3.0 gives 10.0.
     */
    public double calcRate(double a, double b) {
        // A zero base or equal values give 0 instead of dividing.
        if (b == 0)
            return 0;
        if (a == b)
            return 0;
        BigDecimal bigDecimal = new BigDecimal((a - b) / b * 100);
        Logger.debug("a=" + a + ",---b=" + b);
        return bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Builds the confirmation for order type 1 buy-open, 2 sell-open, 3 buy-close or 4 sell-close.
     * It sets side, open/close and covered flags, takes the price from the matching display box,
     * validates price and hands, and lists account, code, type, price, quantity, margin and split
     * lines. Then it shows the dialog or, with confirmation off, sends at once.
     */
    private void confirmOrder(int orderType) {
        final ArrayList<String> contentList = new ArrayList<>();
        Bundle arguments = new Bundle();
        String orderName = "";
        String direction = "";
        String openFlag = "";
        // Any other type leaves the previous side and open/close fields in place.
        switch (orderType) {
            case 1://买入开仓
                orderSide = 1;
                tradeType = 1;
                orderName = "买入开仓";
                direction = "买卖类型：买入";
                openFlag = "开平类型：开仓";
                coveredFlag = false;
                break;
            case 2://卖出开仓
                orderSide = 2;
                tradeType = 1;
                orderName = "卖出开仓";
                direction = "买卖类型：卖出";
                openFlag = "开平类型：开仓";
                // Only a sell-open can be a new covered position; buy-open clears the flag.
                coveredFlag = coveredCheckBox.isChecked();
                break;
            case 3://买入平仓
                orderSide = 1;
                tradeType = 2;
                orderName = "买入平仓";
                direction = "买卖类型：买入";
                openFlag = "开平类型：平仓";
                // Closes are covered exactly when the selected position is covered.
                coveredFlag = coveredStatus == 1 ? true : false;
                break;
            case 4://卖出平仓
                orderSide = 2;
                tradeType = 2;
                orderName = "卖出平仓";
                direction = "买卖类型：卖出";
                openFlag = "开平类型：平仓";
                coveredFlag = coveredStatus == 1 ? true : false;
                break;
        }
        // A buy takes the buy box and a sell the sell box; for a sell-close this is askPriceView.
        inputPrice = (orderSide == 1 ? bidPriceView.getText().toString() : askPriceView.getText().toString());
        arguments.putString("order_name", orderName);
        arguments.putInt("order_color", orderSide == 1 ? getResources().getColor(R.color.ql_price_up) : getResources().getColor(R.color.ql_price_down));
        contentList.add("资金账号：" + app.qqAccountInfo.basicInfo.accountId);
        // When getQSIDFromMIniFile() returns 11, the contract account is listed instead of the
        // shareholder account.
        if (app.getQSIDFromMIniFile() == 11) {
            contentList.add("合约账户：" + contractAccount);
        } else {
            contentList.add("股东账号：" + holderAccount);
        }
        // Without a code the contract view's text is listed instead.
        if (TextUtils.isEmpty(contractCode)) {
            contentList.add("合约代码：" + contractView.getText() + "(" + shareholderCode + ")");
        } else {
            contentList.add("合约代码：" + contractCode + "(" + shareholderCode + ")");
        }
        contentList.add(direction);
        contentList.add(openFlag);
        // If the displayed price is not a positive number and a preset price name is active, it
        // falls back to the last price, or to the previous settlement when the last price is not positive.
        if (!isNumeric(inputPrice) || Double.valueOf(inputPrice) <= 0) {
            if (!TextUtils.isEmpty(priceTypeName)) {
                if (TextUtils.equals("对手价", priceTypeName) || TextUtils.equals("涨停价", priceTypeName)
                        || TextUtils.equals("挂单价", priceTypeName) || TextUtils.equals("跌停价", priceTypeName)) {
                    if (currentStock != null) {
                        if (currentStock.lastPrice > 0) {
                            inputPrice = NumberUtils.formatPrice((float) currentStock.lastPrice, currentStock.decimals, currentStock.decimals);
                        } else {
                            inputPrice = NumberUtils.formatPrice((float) currentStock.preSettle, currentStock.decimals, currentStock.decimals);
                        }
                    }
                }
            }
        }
        // Price and hand checks show their own messages and end the confirmation here.
        if (!isValidPrice(inputPrice)) {
            return;
        }
        // Validated from the box text, while the listed and sent quantity is handCount from
        // checkHandCount.
        String inputHand = handCountEdit.getText().toString();
        if (!isValidHand(inputHand)) {
            return;
        }
        // The covered line appears only for covered orders.
        if (coveredFlag) {
            contentList.add("备兑标识：备兑");
        }
        // A numeric price name is listed as a limit order with its price; any other name is listed
        // as its own type.
        if (isNumeric(priceTypeName)) {
            contentList.add("价格类型：限价");
            contentList.add("委托价格：" + inputPrice);
        } else {
            contentList.add("价格类型：" + priceTypeName);
        }
        // A preset name with a quote side also lists the resolved price, so a 对手价 order shows both
        // the name and the number.
        if (priceSide != -1) {
            contentList.add("委托价格：" + inputPrice);
        }
        contentList.add("委托数量：" + handCount);
        // Sell-open margin estimate is unitMargin times the hand count to two places, for example
        // 1500.00 and 3 hands give 4500.00; covered sell-opens show none.
        if (orderType == 2 && !coveredFlag) {//卖开
            if (!isNumeric(unitMargin)) {
                unitMargin = "0.0";
            }
            Logger.debug(TAG, "bzj==" + unitMargin + ";wtNum===" + handCount);
            contentList.add("保证金：" + NumberUtils.multiply(unitMargin, "" + handCount, 2) + " (预估值,仅供参考)");
        } else if (orderType == 3 && !coveredFlag) {//买平，显示释放的保证金
            float result = 0;
            try {
                result = Float.parseFloat(positionMargin) / Float.parseFloat(positionQty) * handCount;
                if (!cn.feng.skin.manager.util.StringUtil.isNumber(String.valueOf(result))) {
                    result = 0;
                }
                Logger.debug(TAG, "占用保证金：" + positionMargin + " 实际持仓张数:" + positionQty + "委托张数:" + handCount);
                contentList.add("释放保证金：" + result + " (预估值,仅供参考)");
            } catch (Exception e) {

            }
        }
        // These type codes count as market orders and pick the market split size; the same list is
        // repeated in submitOrder, so the two must change together.
        switch (priceType) {
            case 6://市价转限
            case 7://市价IOC
            case 8://市价FOK
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 20://对方最优价
            case 21://本方最优价
            case 22://即时成交剩余撤销
            case 23://五档即成剩撤
            case 24://全额成交或撤销
                isMarketOrder = true;
                break;
            default:
                isMarketOrder = false;
        }
        // Preview of a limit split: packets = hands divided by the size, rounded up. For example
        // 75 hands at size 30 reads 3 orders, the first 2 of 30 and the last of 15.
        if (!isMarketOrder && app.spUtils.getBoolean("dp_is_xj_divide", false)) {// 是否限价拆单
            loadDivideNumbers();
            if (handCount > priceDivideSize) {
                int number = 0;
                // A remainder adds one packet for the leftover hands.
                if (handCount % priceDivideSize > 0) {
                    number = (handCount / priceDivideSize) + 1;
                } else {
                    number = (handCount / priceDivideSize);
                }
                // An even split lists one size; otherwise the last packet's count is listed
                // separately.
                if (handCount % priceDivideSize == 0) {
                    contentList.add("将分成" + number + "笔委托" + ",每笔" + priceDivideSize + "张");
                } else {
                    contentList.add("将分成" + number + "笔委托" + ",前" + (number - 1) + "笔每笔" + priceDivideSize + "张,最后1笔" + (handCount % priceDivideSize) + "张");
                }
            }
        }
        // The same preview for market orders, using marketDivideSize and "dp_is_sj_divide".
        if (isMarketOrder && app.spUtils.getBoolean("dp_is_sj_divide", false)) {//是否市价拆单
            loadDivideNumbers();
            if (handCount > marketDivideSize) {
                int number = 0;
                if (handCount % marketDivideSize > 0) {
                    number = (handCount / marketDivideSize) + 1;
                } else {
                    number = (handCount / marketDivideSize);
                }
                if (handCount % marketDivideSize == 0) {
                    contentList.add("将分成" + number + "笔委托" + ",每笔" + marketDivideSize + "张");
                } else {
                    contentList.add("将分成" + number + "笔委托" + ",前" + (number - 1) + "笔每笔" + marketDivideSize + "张,最后1笔" + (handCount % marketDivideSize) + "张");
                }
            }
        }
        // The note from the 134 reply is shown once and then dropped.
        if (!TextUtils.isEmpty(riskNote)) {
            contentList.add(riskNote);
            riskNote = null;
        }
        arguments.putStringArrayList("order_content", contentList);
        // The confirm listener is set here and again in the branch below; confirming calls
        // submitOrder.
        final OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(arguments);
        dialog.setConfirmListener(confirmListener);
        // "is_order_confirm" defaults to true; when false the order is sent with no dialog.
        if (app.spUtils.getBoolean("is_order_confirm", true)) {//确认提醒
            arguments.putBoolean("QQ", false);
            dialog.setConfirmListener(confirmListener);
            // Picking another shareholder account in the dialog changes holderAccount, which
            // submitOrder sends.
            dialog.setCallbackListener(new OrderConfirmDialog.OrderResultListener() {
                @Override
                public void onAccountSelected(AccountInfo.Shareholder shareholder) {
                    holderAccount = shareholder.name;
                    dialog.setGpAccount(shareholder.name);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show(getFragmentManager(), "orderConfirmDialog");
        } else {//快速委托
            // Quick order: sent with the values just set and validated, without a dialog.
            submitOrder();
        }

    }

    /**
     * Reloads split sizes from preferences. The limit size depends on the quote market (1 or 18
     * read the hushi key, 2 or 19 the shi key), and missing or non-integer text falls back to the
     * string resources. Without a quote the limit size keeps its last value.
     */
    private void loadDivideNumbers() {
        if (currentStock != null) {
            if (currentStock != null) {
                // Markets not listed here keep the previous limit size.
                if (currentStock.market == 1 || currentStock.market == 18) {
                    String str = app.spUtils.getString("dp_xj_divide_number_hushi");
                    try {
                        priceDivideSize = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                        priceDivideSize = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
                    }
                } else if (currentStock.market == 2 || currentStock.market == 19) {
                    String str = app.spUtils.getString("dp_xj_divide_number_shi");
                    try {
                        priceDivideSize = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                        priceDivideSize = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
                    }
                }
            }
        }
        // The market split size does not depend on the contract's market.
        String str = app.spUtils.getString("dp_sj_divide_number");
        try {
            marketDivideSize = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            marketDivideSize = Integer.parseInt(getString(R.string.text_shijia_defaultnum));
        }
    }

    /**
     * 判断是否为数字
     */
    private boolean isNumeric(String str) {
        // Accepts digits optionally followed by one character and more digits, such as "12",
        // "0.125" or "3."; rejects "", "-1", ".5" and "- - - -".
        Pattern pattern = Pattern.compile("^[0-9]+(.[0-9]*)?$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Asks how many contracts can be bought (id 21) and sold (id 22) at the prices in the buy and
     * sell boxes, with the current type, FOK and covered flags. Replies come back as arg1 212.
     */
    private void requestEntrustQuotes(Handler handler) {
        // Without a shareholder account the counts show "---" and are marked unknown, and nothing
        // is sent.
        if (TextUtils.isEmpty(holderAccount)) {
            buyNumView.setText("买开:---");
            buyCountStr = "-1";
            sellNumView.setText("卖开:---");
            sellCountStr = "-1";
            return;
        }
        // The price comes from the display box, so it reflects what priceWatcher or
        // updatePriceDisplay last wrote.
        String bidPrice1 = bidPriceView.getText().toString().trim();
        EntrustInfo entrustInfo = new EntrustInfo();
        entrustInfo.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        entrustInfo.password = app.qqAccountInfo.basicInfo.tradePassword;
        entrustInfo.market = market;
        entrustInfo.priceType = priceType;
        entrustInfo.fokFlag = fokFlag;
        // reserved carries the covered box state: 1 when checked.
        entrustInfo.reserved = coveredCheckBox.isChecked()?1:0;
        entrustInfo.holderAccount = holderAccount;
        entrustInfo.code = contractCode;
        // side 1 asks the buy-side count; the second request below uses side 2.
        entrustInfo.side = 1;
        entrustInfo.price = bidPrice1;
        app.mTradeqqNet.setHandler(handler);
        // A box showing "0.000" or nothing means no usable price, and that side's query is
        // skipped.
        if (!entrustInfo.price.isEmpty() && !entrustInfo.price.equals("0.000")) {
            app.mTradeqqNet.sendTradeWithId(entrustInfo, 21);//查询请求,可以买n张
        }

        // The sell-side query mirrors the buy one, using the sell box price.
        String askPrice1 = askPriceView.getText().toString().trim();
        EntrustInfo entrustInfo2 = new EntrustInfo();
        entrustInfo2.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        entrustInfo2.password = app.qqAccountInfo.basicInfo.tradePassword;
        entrustInfo2.market = market;
        entrustInfo2.priceType = priceType;
        entrustInfo2.fokFlag = fokFlag;
        entrustInfo2.reserved = coveredCheckBox.isChecked()?1:0;
        entrustInfo2.holderAccount = holderAccount;
        entrustInfo2.code = contractCode;
        entrustInfo2.side = 2;
        entrustInfo2.price = askPrice1;
        app.mTradeqqNet.setHandler(handler);
        if (!entrustInfo2.price.isEmpty() && !entrustInfo2.price.equals("0.000")) {
            app.mTradeqqNet.sendTradeWithId(entrustInfo2, 22);//查询请求,可以卖n张
        }
    }

    /**
     * 委托提交
     */
    private void submitOrder() {
        // The loading dialog stays until processMessage receives any reply.
        showLoading("委托中，请稍后...");
        app.mTradeqqNet.setHandler(handler);
        OrderRequest orderInfo = new OrderRequest();
        orderInfo.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        orderInfo.password = app.qqAccountInfo.basicInfo.tradePassword;
        // holderAccount may have been changed by the account choice in the confirmation dialog.
        orderInfo.account = holderAccount;
        orderInfo.contractCode = contractCode;
        orderInfo.market = market;
        orderInfo.offsetFlag = tradeType;
        orderInfo.direction = orderSide;
        orderInfo.securityType = 0;
        // A numeric inputPrice is sent as it is; otherwise the display box for the side supplies
        // the text.
        if (isNumeric(inputPrice)) {
            orderInfo.price = inputPrice;
        } else {
            inputPrice = orderSide == 1 ? bidPriceView.getText().toString() : askPriceView.getText().toString();
            orderInfo.price = inputPrice;
        }
        // extra1 is set only for covered orders.
        if (coveredFlag) {
            orderInfo.extra1 = 1;
        }
        orderInfo.priceType = priceType;
        orderInfo.fokFlag = fokFlag;
        // Recomputed from priceType so that a quick order sent without confirmOrder's dialog still
        // picks the right split size.
        switch (priceType) {
            case 6://市价转限
            case 7://市价IOC
            case 8://市价FOK
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 20://对方最优价
            case 21://本方最优价
            case 22://即时成交剩余撤销
            case 23://五档即成剩撤
            case 24://全额成交或撤销
                isMarketOrder = true;
                break;
            default:
                isMarketOrder = false;
        }
        // Split sizes are those last read by loadDivideNumbers; splitting applies only when the
        // hand count is above the size.
        if (!isMarketOrder && app.spUtils.getBoolean("dp_is_xj_divide", false) && handCount > priceDivideSize) {//是否限价拆单
            new OrderSplitHandler(orderInfo, priceDivideSize).start();
            return;
        }
        // Market orders split by marketDivideSize under "dp_is_sj_divide".
        if (isMarketOrder && app.spUtils.getBoolean("dp_is_sj_divide", false) && handCount > marketDivideSize) {//是否市价拆单
            new OrderSplitHandler(orderInfo, marketDivideSize).start();
            return;
        }
        // Single order: the whole hand count goes in one request and one reply is expected.
        orderInfo.quantity = handCount;
        pendingOrderCount = 1;
        app.mTradeqqNet.sendOrderBean(orderInfo);
    }

    /**
     * Sends one OrderRequest as several packets on the main thread. Message what counts down from
     * packetCount to 1, one packet per message, with intervalMs between sends; what 0 ends the
     * run. The same request object is reused, with only quantity changed before each send.
     */
    private class OrderSplitHandler extends Handler {

        private OrderRequest request;
        private final int splitSize;
        private int packetCount;
        private int intervalMs;

        /**
         * packetCount is hands divided by splitSize, rounded up; pendingOrderCount is set to it so
         * the last reply triggers the result dialog.
         */
        public OrderSplitHandler(OrderRequest request, int splitSize) {
            super();
            this.splitSize = splitSize;
            this.request = request;
            // For example 75 hands at size 30 give 3 packets, and 60 hands give 2.
            packetCount = handCount;
            if (packetCount % splitSize > 0) {
                packetCount = (packetCount / splitSize) + 1;
            } else {
                packetCount = (packetCount / splitSize);
            }
            pendingOrderCount = packetCount;
            // Delay between packets from "dp_time", defaulting to the txt_split_interval_time
            // resource.
            intervalMs = app.spUtils.getInt("dp_time", Integer.valueOf(getString(R.string.txt_split_interval_time)));
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != 0) {
                // With 75 hands at 30: what 3 and what 2 send 60 / 2 = 30 each, and what 1 sends
                // 15.
                if (handCount % splitSize > 0) {
                    if (msg.what == 1) {
                        request.quantity = handCount % splitSize;
                    } else {
                        request.quantity = (handCount - (handCount % splitSize)) / (packetCount - 1);
                    }
                } else {
                    // An even split sends hands over packets each time, for example 60 / 2 = 30.
                    request.quantity = (handCount / packetCount);
                }
                app.mTradeqqNet.sendOrderBean(request);
                Logger.debug("insen", "" + request.quantity);
                Logger.debug("insen", "num=" + msg.what);
                Logger.debug("insen", "mOrderBean=" + request.quantity);
                // Schedules the next lower packet number; after what 1 this posts what 0, which
                // ends the run.
                sendEmptyMessageDelayed(msg.what - 1, intervalMs);
            } else {
                // Reached on what 0: nothing more is sent.
                removeMessages(msg.what);
            }
        }

        /**
         * Posts the first message with what equal to packetCount and no delay.
         */
        public void start() {
            sendEmptyMessageDelayed(packetCount, 0);
        }
    }
    /**
     * Sends a sell-close at once with no confirmation, using offset 2 and direction 2. The price
     * is a numeric inputPrice or else the sell box text, and extra1 carries coveredStatus. No
     * loading dialog is shown.
     */
    private void submitClosePosition() {

        app.mTradeqqNet.setHandler(handler);
        OrderRequest orderInfo = new OrderRequest();
        orderInfo.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        orderInfo.password = app.qqAccountInfo.basicInfo.tradePassword;
        orderInfo.account = holderAccount;
        orderInfo.contractCode = contractCode;
        orderInfo.market = market;
        // Fixed close and sell codes, matching tradeType 2 and orderSide 2 in confirmOrder.
        orderInfo.offsetFlag = 2;
        orderInfo.direction = 2;
        if (isNumeric(inputPrice)) {
            orderInfo.price = inputPrice;
        } else {
            inputPrice = askPriceView.getText().toString();
            orderInfo.price = inputPrice;
        }
        // coveredStatus is passed directly: 1 for a covered position, 0 otherwise.
        orderInfo.extra1 = coveredStatus;
        orderInfo.quantity = handCount;
        pendingOrderCount = 1;
        app.mTradeqqNet.sendOrderBean(orderInfo);
    }

    /**
     * Requests the account summary on the trade connection. The reply is arg1 217, which fills the
     * summary and refreshes positions. Skipped when that connection is null.
     */
    private void requestAccountInfo() {
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.setHandler(handler);
            TradeRecordBase recordBase = new TradeRecordBase();
            recordBase.fundAccount = app.qqAccountInfo.basicInfo.accountId;
            recordBase.password = app.qqAccountInfo.basicInfo.tradePassword;
            app.mTradeqqNet.sendTradeQuery217(recordBase);
        }
    }

    /**
     * Requests the board quote for a code, tagged with quoteRequestId so processMessage can match
     * the reply. Empty codes are ignored.
     */
    public void requestStockQuote(String code) {
        if (TextUtils.isEmpty(code)){
            return;
        }
        app.mHqNet.setHandler(handler);
        Logger.debug(TAG, "交易市场：" + market + " 合约市场:" + marketCode + " 合约代码:" + code);
        Logger.debug("123456", "交易市场：" + market + " 合约市场:" + marketCode + " 合约代码:" + code);
        // The quote market is the trade market plus 17, so 1 becomes 18 and 2 becomes 19.
        QuoteRequests.sendBoardRequest(app.mHqNet, market + 17, code, quoteRequestId);
    }

    /**
     * Applies a full quote. It sets the tick unit labels, reapplies the saved price choice, then
     * rebuilds the order book and display boxes. Skipped when detached or without data.
     */
    private void refreshPrices(StockInfo stockData) {
        if (getActivity() == null || stockData == null) {
            return;
        }
        // The +/- unit labels show 1.0 formatted at the contract's decimals.
        String unit = NumberUtils.formatPrice(1.0f, stockData.decimals, stockData.decimals);
        addUnitView.setText(unit);
        delUnitView.setText(unit);

        // Must run before updatePriceDisplay, because it sets the priceSide the boxes follow.
        restorePriceType();
        bindFiveLevels(stockData);
        updatePriceDisplay(stockData);
    }

    /**
     * Rebuilds the ten book rows from the quote, in ask-5-to-bid-5 order with volumes divided by
     * the volume unit. It also updates the last price, change rate, limit prices and trading
     * status.
     */
    private void bindFiveLevels(StockInfo stockData) {
        if (getActivity() == null || stockData == null) {
            return;
        }
        int digits = stockData.decimals;
        PriceData buy1 = QuoteUtils.buildPriceItemAlt(context, stockData.bidPrices[0], digits, stockData.decimals, stockData.decimals);
        PriceData buy2 = QuoteUtils.buildPriceItemAlt(context, stockData.bidPrices[1], digits, stockData.decimals, stockData.decimals);
        PriceData buy3 = QuoteUtils.buildPriceItemAlt(context, stockData.bidPrices[2], digits, stockData.decimals, stockData.decimals);
        PriceData buy4 = QuoteUtils.buildPriceItemAlt(context, stockData.bidPrices[3], digits, stockData.decimals, stockData.decimals);
        PriceData buy5 = QuoteUtils.buildPriceItemAlt(context, stockData.bidPrices[4], digits, stockData.decimals, stockData.decimals);

        PriceData sale1 = QuoteUtils.buildPriceItemAlt(context, stockData.askPrices[0], digits, stockData.decimals, stockData.decimals);
        PriceData sale2 = QuoteUtils.buildPriceItemAlt(context, stockData.askPrices[1], digits, stockData.decimals, stockData.decimals);
        PriceData sale3 = QuoteUtils.buildPriceItemAlt(context, stockData.askPrices[2], digits, stockData.decimals, stockData.decimals);
        PriceData sale4 = QuoteUtils.buildPriceItemAlt(context, stockData.askPrices[3], digits, stockData.decimals, stockData.decimals);
        PriceData sale5 = QuoteUtils.buildPriceItemAlt(context, stockData.askPrices[4], digits, stockData.decimals, stockData.decimals);

        // Refilled in place so fiveLevelItemClickListener indexes the same rows the adapter shows.
        fiveLevelItems.clear();
        fiveLevelItems.add(new AccountTokenBean("卖5", sale5, formatVolume(stockData.askVolumes[4], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("卖4", sale4, formatVolume(stockData.askVolumes[3], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("卖3", sale3, formatVolume(stockData.askVolumes[2], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("卖2", sale2, formatVolume(stockData.askVolumes[1], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("卖1", sale1, formatVolume(stockData.askVolumes[0], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买1", buy1, formatVolume(stockData.bidVolumes[0], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买2", buy2, formatVolume(stockData.bidVolumes[1], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买3", buy3, formatVolume(stockData.bidVolumes[2], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买4", buy4, formatVolume(stockData.bidVolumes[3], stockData.volumeUnit.shortValue())));
        fiveLevelItems.add(new AccountTokenBean("买5", buy5, formatVolume(stockData.bidVolumes[4], stockData.volumeUnit.shortValue())));
        // The adapter receives the new rows.
        fiveLevelAdapter.replaceItems(fiveLevelItems);

        // Kept for the last-price shortcut in priceClickListener.
        lastPriceData = QuoteUtils.buildPriceItem(context, stockData.lastPrice, stockData.decimals, stockData.decimals, stockData.decimals);
        nowPriceView.setText(lastPriceData.text);// 设置当前价
        nowPriceView.setTextColor(lastPriceData.value);

        // The change is shown to two decimals with a "%" suffix.
        PriceData changeRate = QuoteUtils.buildSignedItem(context, stockData.changePercent, 2, 2, true);
        changeRateView.setText(changeRate.text + "%");// 设置涨幅
        changeRateView.setTextColor(changeRate.value);

        // Kept for the limit shortcuts and stepping, and their text feeds isValidPrice through
        // upLimitStr and downLimitStr.
        upPriceData = QuoteUtils.buildPriceItemAlt(context, stockData.upLimit, digits, stockData.decimals, stockData.decimals);
        downPriceData = QuoteUtils.buildPriceItemAlt(context, stockData.downLimit, digits, stockData.decimals, stockData.decimals);
        priceUpView.setText(String.format(getString(R.string.ql_sjwt_price_up), "      " + upPriceData.text));// 涨停
        // The limit text replaces "-1", so price validation can use real limits from here on.
        upLimitStr = upPriceData.text;
        priceDownView.setText(String.format(getString(R.string.ql_sjwt_price_down), "      " + downPriceData.text));// 跌停
        downLimitStr = downPriceData.text;

        // The status comes from the quote's two-character trade status code.
        statusView.setText(getStatusText(stockData.tradeStatus));
    }

    /**
     * Integer division by the unit, for example 2350 with unit 10 gives "235"; a unit of 0 returns
     * the raw volume.
     */
    private String formatVolume(long volume, short volumeUnit) {
        if (volumeUnit != 0) {
            long _volume = volume / volumeUnit;
            return String.valueOf(_volume);
        } else {
            return String.valueOf(volume);
        }
    }

    /**
     * Maps a two-character status to text: the second character '1' means 连续停牌 whatever the first
     * is; otherwise the first character picks the phase. For example "T0" gives 连续交易, and an
     * unknown phase gives "". Empty input gives "".
     */
    public static String getStatusText(String statusCode) {
        if (TextUtils.isEmpty(statusCode)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The first character is the trading phase and the second the suspension marker.
        char progress = statusCode.charAt(0);
        char status = statusCode.charAt(1);
        String statusText = "";
        // A suspension overrides the phase letter.
        if (status == '1') {
            statusText = "连续停牌";
            builder.append(statusText);
            return builder.toString();
        }
        switch (progress) {
            case 'B':
                statusText = "休市";
                break;
            case 'C':
                statusText = "集合竞价";
                break;
            case 'E':
                statusText = "闭市";
                break;
            case 'P':
                statusText = "临时停牌";
                break;
            case 'S':
                statusText = "启动（开市前）";
                break;
            case 'T':
                statusText = "连续交易";
                break;
            case 'U':
                statusText = "收盘集合竞价";
                break;
            case 'V':
                statusText = "波动性中断";
                break;
            default:
                statusText = "";
        }
        builder.append(statusText);
        return builder.toString();
    }

    /**
     * Refills the buy, sell and close boxes from a quote according to priceSide. Nothing changes
     * while detached, without data, or when priceSide is outside 0 to 4, which covers numeric
     * prices at -1.
     */
    private void updatePriceDisplay(StockInfo stockData) {
        if (getActivity() == null || priceSide < 0 || priceSide > 4 || stockData == null) {
            return;
        }
        int digits = stockData.decimals;
        // The local names cross over: bid1 holds the best ask and ask1 the best bid, so under 对手价
        // the buy box gets the ask.
        PriceData bid1 = QuoteUtils.buildPriceItemAlt(context, stockData.askPrices[0], digits, stockData.decimals, stockData.decimals);
        PriceData ask1 = QuoteUtils.buildPriceItemAlt(context, stockData.bidPrices[0], digits, stockData.decimals, stockData.decimals);
        PriceData last = QuoteUtils.buildPriceItemAlt(context, stockData.lastPrice, digits, stockData.decimals, stockData.decimals);
        // 对手价: buy at the ask and sell at the bid; a buy-close (mode 3) shows the ask, a
        // sell-close the bid.
        if (priceSide == 0) {
            bidPriceView.setText(formatDisplayPrice(bid1.text));
            askPriceView.setText(formatDisplayPrice(ask1.text));
            if (positionMode == 0) {
                positionPriceView.setText("无仓位");
            } else if (positionMode == 3) {
                positionPriceView.setText(formatDisplayPrice(bid1.text));
            } else {
                positionPriceView.setText(formatDisplayPrice(ask1.text));
            }
        } else if (priceSide == 1) {
            // 挂单价 reverses the sides: the buy box gets the best bid and the sell box the best ask.
            bidPriceView.setText(formatDisplayPrice(ask1.text));
            askPriceView.setText(formatDisplayPrice(bid1.text));
            if (positionMode == 0) {
                positionPriceView.setText("无仓位");
            } else if (positionMode == 3) {
                positionPriceView.setText(formatDisplayPrice(ask1.text));
            } else {
                positionPriceView.setText(formatDisplayPrice(bid1.text));
            }
        } else if (priceSide == 2) {
            // The limit sides show one limit price in every box; placeholders still show as
            // "0.000".
            String limitStr = formatDisplayPrice(NumberUtils.formatPrice((float) stockData.upLimit, stockData.decimals, stockData.decimals));
            bidPriceView.setText(limitStr);
            askPriceView.setText(limitStr);
            if (positionMode == 0) {
                positionPriceView.setText("无仓位");
            } else {
                positionPriceView.setText(formatDisplayPrice(limitStr));
            }
        } else if (priceSide == 3) {
            String limitStr = formatDisplayPrice(NumberUtils.formatPrice((float) stockData.downLimit, stockData.decimals, stockData.decimals));
            bidPriceView.setText(limitStr);
            askPriceView.setText(limitStr);
            if (positionMode == 0) {
                positionPriceView.setText("无仓位");
            } else {
                positionPriceView.setText(formatDisplayPrice(limitStr));
            }
        } else if (priceSide == 4) {
            // Side 4 puts the last price in every box.
            bidPriceView.setText(formatDisplayPrice(last.text));
            askPriceView.setText(formatDisplayPrice(last.text));
            if (positionMode == 0) {
                positionPriceView.setText("无仓位");
            } else {
                positionPriceView.setText(formatDisplayPrice(last.text));
            }
        }
        // The positions tab gets the new close price, whatever side was used.
        notifyPositions();
    }

    /**
     * Checking the tab's button fires TabChangeListener. An index with no child, such as -1, gives
     * null and nothing happens, and a tab that is already checked fires no change.
     */
    private void checkTab(int index) {
        try {
            // Any exception is only logged.
            View child = tabGroup.getChildAt(index);
            if (child instanceof RadioButton) {
                ((RadioButton) child).setChecked(true);
            }
        } catch (Exception e) {
            Logger.error(TAG, "changeIndex--->" + e.toString());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "onHiddenChanged--->isTradeLogin:" + app.isTradeLogin);
        // Shows the current tab with refreshed data when the fragment is made visible. When it is
        // hidden, all child tabs are hidden too.
        if (!hidden) {
            refreshCurrentFragment();
        } else if (!hidden && !app.isTradeLogin) {
            startActivity(new Intent(getActivity(), LoginForQQActivity.class));
        }
        // Hides each added, visible child in one transaction; errors are logged.
        if (isHidden()) {
            try {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                for (BaseFragment fragment : fragments) {
                    if (fragment.isAdded() && !fragment.isHidden()) {
                        transaction.hide(fragment);
                    }
                }
                transaction.commit();
            } catch (Exception e) {
                Logger.error(TAG, "Hidden child fragment:" + e.toString());
            }
        }
    }

    /**
     * Sets the price box to the "dp_name" preference, or 对手价 when it is empty. A stored 最新价 is
     * changed to 挂单价 and saved back. The setText reruns priceWatcher.
     */
    private void loadDefaultPriceType() {
        priceTypeName = app.spUtils.getString("dp_name");
        // priceTypeName is set here before priceWatcher also sets it from the box text.
        if (TextUtils.isEmpty(priceTypeName)) {
            priceTypeName = "对手价";
        }else if (TextUtils.equals(priceTypeName,"最新价")){
            // The old name is rewritten in the preference so it is not mapped again.
            priceTypeName="挂单价";
            app.spUtils.putString("dp_name", "挂单价");
        }
        // Setting the name triggers priceWatcher, which updates type, side and quantities.
        priceView.setText(priceTypeName);
    }

    /**
     * Reapplies the saved price choice on each full quote. It writes a pending dish price into the
     * box, sets priceSide from the exact name, and reloads split sizes and the reminder setting.
     */
    private void restorePriceType() {
        // Skips once after onRefresh on the positions tab and re-arms itself for the next call.
        if (!skipRefresh) {
            skipRefresh = true;
            return;
        }
        // A non-empty dish price goes into the box, which reruns priceWatcher.
        if (!TextUtils.isEmpty(app.dishPrice)) {
            priceView.setText(app.dishPrice);
        }
        // Only exact names match, so "对手价F" or a number leaves priceSide as priceWatcher set it.
        if (TextUtils.equals(priceTypeName, "对手价")) {
            priceSide = 0;
        } else if (TextUtils.equals(priceTypeName, "挂单价")) {
            priceSide = 1;
        } else if (TextUtils.equals(priceTypeName, "最新价")) {
            priceSide = 4;
        }
        // Split sizes may depend on the quote's market, so they are reloaded with each quote.
        loadDivideNumbers();
        riskRemind = app.spUtils.getBoolean("is_risk_remind", true);
    }

    /**
     * Steps the best ask (对手价, isBuy) or best bid (挂单价) of a copy of the quote by one and mirrors
     * it to the other side so both boxes agree. Minus clamps at 0. The stepped value is then
     * formatted into the price box.
     */
    private void adjustPrice(View v, StockInfo stockData, boolean isBuy) {
        if (stockData == null) {
            return;
        }
        // Works on holdingStock so the live quote in currentStock keeps its values.
        copyHolding(stockData);
        int eventCode = v.getId();
        if (eventCode == R.id.ll_price_del) {//减
            // The side being stepped is copied into the other side.
            if (isBuy) {
                holdingStock.askPrices[0]--;
                holdingStock.bidPrices[0] = holdingStock.askPrices[0];
            } else {
                holdingStock.bidPrices[0]--;
                holdingStock.askPrices[0] = holdingStock.bidPrices[0];
            }
            // Values below zero are clamped after a minus step; plus steps have no upper bound
            // here.
            if (holdingStock.askPrices[0] < 0) {
                holdingStock.askPrices[0] = 0;
            }
            if (holdingStock.bidPrices[0] < 0) {
                holdingStock.bidPrices[0] = 0;
            }
        } else if (eventCode == R.id.ll_price_add) {//加
            if (isBuy) {
                holdingStock.askPrices[0]++;
                holdingStock.bidPrices[0] = holdingStock.askPrices[0];
            } else {
                holdingStock.bidPrices[0]++;
                holdingStock.askPrices[0] = holdingStock.bidPrices[0];
            }
        }
        // The formatted text goes into the price box and reruns priceWatcher.
        if (isBuy) {
            PriceData item = QuoteUtils.buildPriceItemAlt(context, holdingStock.askPrices[0], holdingStock.decimals, holdingStock.decimals, holdingStock.decimals);
            priceView.setText(item.text);
        } else {
            PriceData item = QuoteUtils.buildPriceItemAlt(context, holdingStock.bidPrices[0], holdingStock.decimals, holdingStock.decimals, holdingStock.decimals);
            priceView.setText(item.text);
        }
        // Refills the display boxes from the stepped copy for the current priceSide.
        updatePriceDisplay(holdingStock);
    }

    /**
     * Slides the cursor and swaps the shown child fragment when a tab is checked. Tab ids equal
     * indexes into fragments.
     */
    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // 有选项卡被选中
            Animation animation = new TranslateAnimation(tabWidth * selectedIndex, tabWidth * checkedId, 0, 0);
            // Records the checked tab for later re-checks.
            currentTab = checkedId;
            // The cursor moves from the old tab to the new one in 300 ms and stays there; for
            // example from tab 1 to tab 3 at 270 px it goes from 270 to 810. On the first change
            // selectedIndex is -1, so it starts one tab width to the left.
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorView.startAnimation(animation);
            // 切换fragment
            if (selectedIndex != checkedId) {
                // Hides the old tab, adds the new one to the container on first use only, and
                // shows it in a single transaction.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // -1 means no tab has been shown yet, so nothing is hidden.
                if (selectedIndex != -1) {
                    transaction.hide(fragments.get(selectedIndex));
                }
                // Fragments are added once and then only shown or hidden, so each keeps its state.
                if (!fragments.get(checkedId).isAdded()) {
                    transaction.add(R.id.fl_query, fragments.get(checkedId));
                }
                // commitAllowingStateLoss lets the switch run even after the state has been saved.
                transaction.show(fragments.get(checkedId)).commitAllowingStateLoss();
                selectedIndex = checkedId;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult:" + resultCode);
        // Only result 989 from the contract chooser is acted on.
        if (resultCode == 989) {
            needReload = true;
        }
    }

    /**
     * Requests the account and quote, re-shows the current tab and reloads its data. Tab index 2
     * queries type 10, the other query tab 12, and the cancel tab its order list. Any exception,
     * such as no tab selected yet, is logged.
     */
    private void refreshCurrentFragment() {
        // Both requests reply through the handler into processMessage.
        requestAccountInfo();
        requestStockQuote(contractCode);
        try {
            // selectedIndex must be a valid tab; -1 throws and is caught below.
            BaseFragment fragment = fragments.get(selectedIndex);
            getChildFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
            if (fragment instanceof PositionsFragment) {
                ((PositionsFragment) fragment).reloadPositions();
            } else if (fragment instanceof OrderQueryFragment) {
                // Index 2 is the entrust tab, created with query_child_type 10.
                if (selectedIndex == 2) {
                    ((OrderQueryFragment) fragment).queryOrders(10);
                } else {
                    ((OrderQueryFragment) fragment).queryOrders(12);
                }
            } else if (fragment instanceof OrderCancelFragment) {
                ((OrderCancelFragment) fragment).queryOrders();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    @Override
    public void onEvent(AppEvent messageEvent) {
        super.onEvent(messageEvent);
        // On event code 3 with payload "DisconnectQQSucceed", the saved contract is reloaded, but
        // only while visible and resumed.
        if (messageEvent.getCode() == 3) {
            if (messageEvent.getPayload() instanceof String && TextUtils.equals("DisconnectQQSucceed", (String) messageEvent.getPayload())) {
                if (!isHidden() && isResumed) {
                    refreshFromHolding();
                }
            }
        }
    }

    /**
     * Tracks visibility for EventBus routing. When shown, it reloads the saved contract and
     * refreshes the tab that is visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Without an activity the reload is skipped and the flag is left as it was.
        if (isVisibleToUser && getActivity() != null) {
            fragmentVisible = true;
            // The full reload runs only when the fragment is not hidden and is resumed.
            if (!isHidden() && isResumed) {
                refreshFromHolding();
                if (fragments.get(currentTab) instanceof PositionsFragment) {
                    ((PositionsFragment) fragments.get(currentTab)).reloadPositions();
                }
            }
            // Refreshes the shown tab with the method its class offers.
            if (fragments != null && fragments.size() > 0) {
                BaseFragment fragment = fragments.get(selectedIndex);
                if (fragment instanceof PositionsFragment) {
                    if (!fragment.isHidden()) {
                        ((PositionsFragment) fragment).reloadPositions();
                    }
                } else if (fragment instanceof OrderCancelFragment) {
                    if (!fragment.isHidden()) {
                        ((OrderCancelFragment) fragment).queryOrders();
                    }
                } else if (fragment instanceof OrderQueryFragment) {
                    if (!fragment.isHidden()) {
                        ((OrderQueryFragment) fragment).refreshQuery();
                    }
                }
            }
        } else {
            // While false, onEvent drops every message.
            fragmentVisible = false;
        }
    }

    /**
     * Repackages EventBus messages into processMessage form: the event's arg1 becomes what and its
     * arg3 becomes arg1. Only quote (type 0) and account, contract query and quantity replies
     * (type 1) are forwarded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageEvent messageEvent) {
        // Events arriving while the screen is not visible are dropped.
        if (!fragmentVisible) {
            return;
        }
        int type = messageEvent.getWhat();
        int code = messageEvent.getArg1();
        int arg3 = messageEvent.getArg3();
        Object obj = messageEvent.getObj();
        // arg2 is also set from arg3, so processMessage sees the same value in both fields.
        Message msg = new Message();
        msg.arg1 = arg3;
        msg.arg2 = messageEvent.getArg3();
        msg.obj = obj;
        msg.what = code;
        Logger.debug(TAG, "onEvent--->type:" + type + "--->[" + code + "," + arg3 + "]");
        // Type 0 forwards arg1 10 quotes that carry arg2 145.
        switch (type) {
            case 0:
                boolean isChecked = messageEvent.getArg2() == 145 ? true : false;
                isChecked &= arg3 == 10;
                if (isChecked) {
                    processMessage(msg);
                }
                break;
            case 1:
                // Type 1 forwards account records only with arg2 146; contract query and quantity
                // replies are forwarded whatever arg2 is.
                if ((messageEvent.getArg2() == 146)
                        && arg3 == 217) {
                    processMessage(msg);
                } else if (arg3 == 252) {// 检验行情
                    processMessage(msg);
                } else if (arg3 == 212) {// 可买可卖应答
                    processMessage(msg);
                }
                break;
        }
    }

    /**
     * Asks the trade connection for a contract's details with the fund account, trade market and
     * shareholder account. The reply (arg1 252) goes to handleQuoteRecord.
     */
    private void requestContractQuery(String code) {
        // Recorded even when nothing is sent, so replies for older codes are rejected by
        // handleQuoteRecord.
        this.pendingCode = code;
        // Without a trade connection or with an empty code no request is made.
        if (app.mTradeqqNet != null && !TextUtils.isEmpty(code)) {
            // 设置帐号参数
            String fundAccount = app.qqAccountInfo.basicInfo.accountId;
            app.mTradeqqNet.setHandler(handler);
            app.mTradeqqNet.sendRequest252(fundAccount, market, code, holderAccount); // 合约查询
        }
    }

    /**
     * Applies the first record of a contract query when its code field equals pendingCode. It
     * reads strike, trade market, adjustment flag, expiry, underlying code, unit margin, title
     * text and kind letter, then requests the quote.
     */
    public void handleQuoteRecord(RecordTable record) {
        // Only the first row is read.
        record.seekFirst();
        // A record for another code, such as a reply to an earlier query, changes nothing.
        if (!TextUtils.isEmpty(record.getString(20)) && pendingCode.equals(record.getString(20))) {
            if (!TextUtils.isEmpty(record.getString(20))) {
                contractCode = record.getString(20);
            }
            // 行权价
            if (TextUtils.isEmpty(record.getString(27))) {
                reserveFund = 0;
            } else {
                reserveFund = Double.parseDouble(record.getString(27));
            }
            // The trade market is replaced from the record, so the quote requested below uses this
            // market plus 17.
            market = record.getInt(7);
            adjustFlag = record.getInt(36);
            if (!TextUtils.isEmpty(record.getString(41))) {
                expiryDate = record.getString(41);
            }
            if (!TextUtils.isEmpty(record.getString(28))) {
                secCode = record.getString(28);
            }
            if (!TextUtils.isEmpty(record.getString(42))) {
                unitMargin = record.getString(42);
            }
            if (!TextUtils.isEmpty(record.getString(22))) {
                shareholderCode = record.getString(22);
            }
            Logger.info(TAG, "单位保证金:" + unitMargin + ";xqj=" + reserveFund + ";adjustFlag=" + adjustFlag + ";xqDate=" + expiryDate + ";zqdm=" + secCode);
            // The kind letter in field 23 decides whether covered opening is allowed.
            setCoveredEnabled(record.getString(23));
            // Asks for the quote only after market is set, because the request is built from it.
            requestStockQuote(contractCode);
        }
    }

    /**
     * Case-insensitive: "P" or "p" unchecks and disables the covered box with grey text, and "C"
     * or "c" enables it. Any other value leaves the box unchanged.
     */
    private void setCoveredEnabled(String remark) {
        // Unchecking before disabling makes coveredCheckedListener restore the plain labels if the
        // box was checked.
        if ("p".equalsIgnoreCase(remark)) {// 认沽合约
            coveredCheckBox.setChecked(false);
            coveredCheckBox.setEnabled(false);
            coveredCheckBox.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_cbox_gray));
        } else if ("c".equalsIgnoreCase(remark)) {// 认购合约
            coveredCheckBox.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.ql_text_main));
            coveredCheckBox.setEnabled(true);
        }
    }

    @Override
    public void onAppEvent(AppEvent messageEvent) {
        super.onAppEvent(messageEvent);
        // Event code 4 reruns onResume's full reset of hand count, buttons, price type and check
        // boxes.
        if (messageEvent.getCode() == 4) {
            onResume();
        }
    }

    /**
     * Layout inflated by the base fragment for this screen.
     */
    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_order_options;
    }
}
