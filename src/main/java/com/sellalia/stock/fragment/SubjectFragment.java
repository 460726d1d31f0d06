/*
 * Drives the stock order screen: the user enters a six-character stock code on a custom keypad,
 * the reply fills the five-level bid/ask list, the limit prices and the order price, and the stock
 * is saved to shared preferences so later sessions start from it. Server replies come in through
 * onEvent(MessageEvent), which repacks them into a Message for processMessage; msg.what picks
 * reply, push update or failure, and msg.arg1 picks the branch. Any change of price, side or price
 * mode calls queryOrderPrice, whose reply sets maxTradeQuantity and the quantity hints. Submitting
 * validates input, shows a confirm dialog, and submitOrder builds pendingOrder; dialogs driven by
 * the arg1 2 reply may send that order later. The four tabs below swap a SubPositionFragment
 * child, and state is shared through app flags such as isPurchase, isMarket and isGpLogin.
 */
package com.sellalia.stock.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.SubjectListAdapter;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.AccountRequest;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.PriceEntry;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.SettingItem;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.constant.TradeCodes;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.view.NumberKeyboardPopup;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.SDXFragmentDialog;
import com.sellalia.common.view.SubPriceKeyboard;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.ServerInfo;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.ParseUtils;
import com.sellalia.utils.AssetFileUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：A股交易界面
 */
public class SubjectFragment extends BaseFragment
        implements View.OnClickListener, SubMainActivity.RefreshCallback {
    private static final String TAG = "SubjectFragment";

    /**
     * When true, requestStockData also rebuilds the child list fragment under the tabs. Every
     * reload path in this class sets it to true first; this class never sets it to false.
     */
    public boolean needRequest = true;

    private Button buyButton;
    private Button sellButton;
    private TextView availableText;
    private EditText contractEdit;
    private RelativeLayout subtractLayout;
    private RelativeLayout addLayout;
    private TextView limitUpText;
    private TextView limitDownText;
    private EditText priceEdit;
    /**
     * Quantity field of the old layout; its hint shows the maximum quantity for the current side
     * whatever the layout.
     */
    public EditText maxQuantityEdit;
    private Button submitButton;
    private ListView buyListView;
    private RadioGroup tabGroup;
    private ImageView cursorView;
    private RelativeLayout subtractRow;
    private RelativeLayout priceRow;
    private TextView priceText;
    private TextView limitUpLabel;
    private TextView limitDownLabel;
    // 新版
    private EditText quantityEdit;
    private Button deleteButton;
    private Button addButton;

    /**
     * Reply column numbers for the positions list, filled by loadColumnIndexes. The positions
     * parser reads indexes 0 to 7, so the config section must list at least eight columns.
     */
    private int[] columnIndexes;
    private SubPositionFragment positionFragment;
    private StockInfo quoteInfo;
    /**
     * Boxed price last taken from a list row, a plus/minus press or a quote; the plus/minus
     * handlers reparse it from priceEdit before stepping.
     */
    private Double currentPrice;
    /**
     * One price tick, recomputed per quote as 10^-decimals; for a stock with 2 decimals it is
     * 0.01.
     */
    private Double priceStep = 0.01;

    /**
     * Set only by the confirm dialog's account picker; submitOrder uses selectedAccount when this
     * is true and then clears both.
     */
    private boolean hasSelectedAccount;
    private AccountInfo.Shareholder selectedAccount;

    /**
     * Left margin in pixels that centres the cursor image inside the first tab; computed in
     * initCursor.
     */
    private int cursorOffset = 0;
    private int cursorWidthDp = 60;
    /**
     * Index of the checked tab; RadioButton ids equal their index, so checkedId and this value
     * share the range 0 to 3.
     */
    private int currentTab = 0;
    private int tabWidth = 0;

    /**
     * Current stock. marketType starts at 1 and is replaced from each quote; 1 selects the
     * five-level default price mode and the limit-up keypad layout.
     */
    private String stockName = "";
    private String stockCode = "";
    private byte marketType = 1;

    /**
     * Five-level buffers; updateQuotePanel replaces them with the arrays of each quote.
     */
    int[] buyPrices = new int[5];
    long[] buyVolumes = new long[5];
    int[] sellPrices = new int[5];
    long[] sellVolumes = new long[5];

    /**
     * Read from the login ini key qsdm; when it is 52, a code lookup reply (arg1 11) sends a
     * condition query instead of a quote request.
     */
    private int afterTab;
    /**
     * Starts at three decimals; updatePriceInfo rebuilds it to the decimals of each quote.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#0.000");
    /**
     * Stays -1 until an arg1 26 reply arrives, and the submit checks reject any quantity greater
     * than it, so before that reply every quantity of zero or more is refused.
     */
    public int maxTradeQuantity = -1;

    /**
     * Tab order fixes the child type chosen in createChildFragment: positions, cancel, orders,
     * trades.
     */
    private String[] tabTitles = {"持仓", "撤单", "委托", "成交"};
    private NumberKeyboardPopup numberKeyboard;
    private SubPriceKeyboard priceKeyboard;
    private boolean isFiveLevelMode = true;
    /**
     * Gate for what 101 quote pushes; resetQuoteView clears it and an arg1 26 reply sets it again.
     */
    private boolean quoteValid = true;
    /**
     * Set by onRefresh; when true, a quote reply keeps the market-price mode the user picked
     * instead of resetting it to the market default.
     */
    public boolean forceRefresh = false;
    private IniFile tradeConfig;
    /**
     * Last order built by submitOrder; the dialog flows and the what 102 arg1 2 failure send this
     * same object later.
     */
    private OrderRequest pendingOrder;
    /**
     * Fixed true here; picks the new layout and makes quantityEdit, not maxQuantityEdit, the
     * quantity source.
     */
    private boolean isNewLayout = true;
    /**
     * Price mode code sent with the order: "0" for a typed price, otherwise mapped from priceText
     * in submitOrder.
     */
    String priceType = "0";
    /**
     * Risk questionnaire built across the arg1 36 and 37 replies and handed to RiskCheckActivity
     * on arg1 39.
     */
    private List<ServerInfo> paperQuestions = new ArrayList<>();
    private String protocolIndex;
    /**
     * Writes the chosen market-price mode into priceText and asks again for the maximum quantity,
     * since it depends on the mode.
     */
    private SubPriceKeyboard.OnPriceSelectListener priceKeyboardListener =
            new SubPriceKeyboard.OnPriceSelectListener() {
        @Override
        public void onPriceChosen(String characterPressed) {
            priceText.setText("" + characterPressed);
            queryOrderPrice();
        }
    };
    /**
     * 合约代码键盘输入事件
     */
    private NumberKeyboardPopup.NumberKeyboardListener numberKeyboardListener =
            new NumberKeyboardPopup.NumberKeyboardListener() {
        @Override
        public void onKeyInput(String characterPressed) {
            if (characterPressed.equals("##")) {
                String input = contractEdit.getText().toString();

                // For 1 to 6 characters the last one is removed; a longer text, such as "600000
                // name" restored from a quote, is cut to its first six characters instead.
                if (input.length() > 0 && input.length() <= 6) {
                    if (input.length() > 0) {
                        input = input.substring(0, input.length() - 1);
                        contractEdit.setText("" + input);
                    }
                } else if (input.length() > 6) {
                    input = input.substring(0, 6);
                    contractEdit.setText("" + input);
                }
            } else {
                if (characterPressed.equals("**")) {
                    contractEdit.setText("");
                    resetQuoteView();
                } else {
                    // Appending is allowed while the text has at most six characters, and only the
                    // append that makes exactly six starts the code lookup; its SelectionState
                    // reply is handled under arg1 11.
                    if (contractEdit.getText().toString().length() <= 6) {
                        contractEdit.getText().append(characterPressed);
                        if (contractEdit.getText().toString().length() == 6) {
                            // A fresh code always rebuilds the child list and resets the price
                            // mode to the market default.
                            needRequest = true;
                            forceRefresh = false;
                            QuoteRequests.sendCodeRequest(app.mHqNet,
                                    contractEdit.getText().toString(),
                                    TradeCodes.cancelCodes);
                        }
                    }
                }
            }
            // Re-enables the keypad keys for the text now in the field.
            numberKeyboard.setKeysEnabled("" + contractEdit.getText().toString());
        }
    };
    private OrderConfirmDialog.ConfirmListener orderConfirmListener =
            new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            submitOrder();
        }
    };

    public static SubjectFragment newInstance() {
        return new SubjectFragment();
    }

    /**
     * Asks the SubMainActivity parent to reload its stock info; called after every arg1 10 reply,
     * positions included.
     */
    public void refreshParentPage() {
        if (getActivity() instanceof SubMainActivity) {
            SubMainActivity parentActivity = (SubMainActivity) getActivity();
            parentActivity.reloadHyInfo();
        }
    }

    @Override
    public int getLayoutId() {
        return isNewLayout ? R.layout.ql_fragment_subject_new : R.layout.ql_fragment_subject;
    }

    /**
     * Binds the views; the price watcher is attached as soon as priceEdit is found, and the
     * quantity step buttons exist only in the new layout.
     */
    @Override
    public void initViews() {
        buyButton = (Button) rootView.findViewById(R.id.btn_sub_mairu); //买入
        sellButton = (Button) rootView.findViewById(R.id.btn_sub_maichu); //卖出
        availableText = (TextView) rootView.findViewById(R.id.tv_ky);//可用
        contractEdit = (EditText) rootView.findViewById(R.id.tv_contract); //合约名

        subtractLayout = (RelativeLayout) rootView.findViewById(R.id.ll_sub_jian); //加减布局
        addLayout = (RelativeLayout) rootView.findViewById(R.id.ll_sub_jia); //加减布局

        limitUpText = (TextView) rootView.findViewById(R.id.tv_sub_zt);//点击涨停
        limitDownText = (TextView) rootView.findViewById(R.id.tv_sub_dt);//点击跌停

        //委托价格
        priceEdit = (EditText) rootView.findViewById(R.id.tv_sub_ztdtjia);
        bindPriceWatcher();
        //最大可买编辑框
        maxQuantityEdit = (EditText) rootView.findViewById(R.id.tv_sub_zdkm);

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rl_tab);//动态添加
        submitButton = (Button) rootView.findViewById(R.id.btn_sub_mr);//（买入、卖出）

        buyListView = (ListView) rootView.findViewById(R.id.lst_sub_Buy);

        priceRow = (RelativeLayout) rootView.findViewById(R.id.rl_sub_price);
        subtractRow = (RelativeLayout) rootView.findViewById(R.id.rl_sub_subtract);
        priceText = (TextView) rootView.findViewById(R.id.et_sub_price);
        limitUpLabel = (TextView) rootView.findViewById(R.id.tv_sub_zttv);
        limitDownLabel = (TextView) rootView.findViewById(R.id.tv_sub_dttv);

        if (isNewLayout) {
            quantityEdit = (EditText) rootView.findViewById(R.id.ed_sub_num);
            deleteButton = (Button) rootView.findViewById(R.id.btn_sub_delete);
            addButton = (Button) rootView.findViewById(R.id.btn_sub_add);
            deleteButton.setOnClickListener(this);
            addButton.setOnClickListener(this);
        }

        setClickListeners();
    }

    /**
     * Each non-empty change of the price text calls queryOrderPrice, so setText from a quote, a
     * list row, the limit labels or the plus/minus buttons all requery the maximum quantity;
     * clearing the field does not.
     */
    private void bindPriceWatcher() {
        if (priceEdit != null) {
            priceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(s.toString())) {
                        return;
                    }

                    queryOrderPrice();
                }
            });
        }
    }

    /**
     * Registers this fragment as the parent's refresh callback, so the parent's refresh reaches
     * onRefresh with forceRefresh set.
     */
    private void setClickListeners() {
        // 该Fragment嵌套在SubMainActivity中
        if (getActivity() instanceof SubMainActivity) {
            SubMainActivity parentActivity = (SubMainActivity) getActivity();
            parentActivity.setRefreshCallback((SubMainActivity.RefreshCallback) this);
        }

        buyButton.setOnClickListener(this);
        sellButton.setOnClickListener(this);
        contractEdit.setOnClickListener(this);
        addLayout.setOnClickListener(this);
        subtractLayout.setOnClickListener(this);
        priceEdit.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        priceText.setOnClickListener(this);
        limitUpText.setOnClickListener(this);
        limitDownText.setOnClickListener(this);
    }

    /**
     * Setup order matters: side style, price rows, keypad hook, saved stock, tab buttons, cursor,
     * then checking tab 0, which fires the listener and creates the first child; the column
     * indexes load last.
     */
    @Override
    public void initData() {
        afterTab = app.getMIniFile().getInt("login", "qsdm", 0);
        //是否为买入标志，true买入，false卖出
        setBuySellTabStyle(app.isPurchase);

        // app.isMarket true shows the price-step row and uses the typed price; false shows the
        // market-price mode row instead.
        if (app.isMarket) {
            subtractRow.setVisibility(View.VISIBLE);
            priceRow.setVisibility(View.GONE);
        } else {
            subtractRow.setVisibility(View.GONE);
            priceRow.setVisibility(View.VISIBLE);
        }
/*--------------------------显示键盘-------------------------------*/
        contractEdit.setOnTouchListener(new View.OnTouchListener() {
            // On each touch-down a new keypad popup is built; TYPE_NULL keeps the system keyboard
            // away, and returning false lets the field still handle the touch.
            public boolean onTouch(View v, MotionEvent event) {
                //如果按下时，显示键盘。
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard(maxQuantityEdit);
                    contractEdit.setInputType(InputType.TYPE_NULL);
                    contractEdit.setSelected(true);
                    // The keypad is given the trade connection app.mTradeqqNet.
                    numberKeyboard = new NumberKeyboardPopup(getActivity(), app.mTradeqqNet);
                    String input = "" + contractEdit.getText().toString();
                    numberKeyboard.setKeysEnabled(input);
                    numberKeyboard.setKeyInputListener(numberKeyboardListener);
                    numberKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            contractEdit.setSelected(false);
                        }
                    });
                    View mainLayout = rootView.findViewById(R.id.ll_subject_main);
                    numberKeyboard.toggle(mainLayout);
                }
                return false;
            }
        });
/*--------------------------显示键盘完成-------------------------------*/
        //前一次或上一条查询的合约信息
        String hyinfo;
        // Restores the last quoted stock written by processMessage, so the field is filled before
        // any quote arrives.
        hyinfo = app.spUtils.getString("hyinfo");
        if (!TextUtils.isEmpty(hyinfo)) {
            Gson gson = new Gson();
            StockOrder bean = gson.fromJson(hyinfo, StockOrder.class);
            // The saved stock uses the same fields written after each quote: code is the name, name
            // the code and market the market, as the quote tabs read them.
            stockName = bean.code;
            stockCode = bean.name;
            marketType = bean.market;
            contractEdit.setText(stockCode + " " + stockName);
        }
/*------------动态添加RadioButton-------------------*/
        getActivity().getBaseContext().getResources();
        // Text colour comes from the skin manager so the tab labels follow the active skin.
        ColorStateList color = cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int childCount = tabTitles.length;
        for (int i = 0; i < childCount; i++) {
            RadioButton radioButton = new RadioButton(context);
            // The id equals the loop index, which is what lets TabCheckedListener use checkedId as
            // the tab index.
            radioButton.setId(i);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setText(tabTitles[i]);
            radioButton.setTextColor(color);
            radioButton.setTextSize(18.0F);
            // Each tab gets an equal share of the screen width, e.g. 1080 px over four tabs gives
            // 270 px each.
            tabGroup.addView(radioButton, screenWidth / childCount, RadioGroup.LayoutParams
                    .MATCH_PARENT);
        }
/*------------动态添加RadioButton完成-------------------*/
        initCursor();
        // The listener must exist before tab 0 is checked so that checking it adds the first child
        // fragment.
        tabGroup.setOnCheckedChangeListener(new TabCheckedListener());
        View firstView = tabGroup.getChildAt(0);
        if (firstView instanceof RadioButton) {
            RadioButton checkBox = (RadioButton) firstView;
            checkBox.setChecked(true);
        }
        loadColumnIndexes();
    }

    /**
     * Reads the column count from key cn of the positions section, then for each cN entry takes
     * the field at index 3 of its ',' split and the integer at index 1 of that field's ':' split.
     */
    private void loadColumnIndexes() {
        if (tradeConfig == null) {
            QlMobileApp instance = QlMobileApp.getInstance();
            tradeConfig = instance.getTradeCfg();
        }
        IniFile config = tradeConfig;
        int section = config.getInt("tra_股票持仓列表", "cn", 0);
        columnIndexes = new int[section];
        for (int i = 0; i < section; i++) {
            String key = "c" + (i + 1);
            String value = tradeConfig.getString("tra_股票持仓列表", key, "");
            String field = QuoteUtils.getField(value, 3, ',');
            int intField = QuoteUtils.getIntField(field, 1, ':');
            columnIndexes[i] = intField;
        }
    }

    /**
     * Reloads only when the parent's checkedId is 4 and the trade login is active; the cast
     * assumes the parent is SubMainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (((SubMainActivity) getActivity()).checkedId == 4 && app.isGpLogin) {
            needRequest = true;
            forceRefresh = false;
            requestStockData(stockCode, marketType);
        }
    }

    /**
     * Puts app.isMarket back to true so the next instance starts in typed-price mode.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.isMarket = true;
    }


    /**
     * Dismisses loading for every message, then routes by what: 100 carries replies sorted by
     * arg1, 101 refreshes the five-level list, 102 carries failures.
     */
    @Override
    public void processMessage(Message msg) {
        this.dismissLoading();
        switch (msg.what) {
            case 100:
                Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
                // arg1 10 carries either a positions table (RecordTable) or a quote (StockInfo).
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof RecordTable && positionFragment != null) {
                        final RecordTable resultNode = (RecordTable) msg.obj;
                        if (getActivity() == null) {
                            return;
                        }
                        if (resultNode != null) {
                            final int nRows = resultNode.size();
                            List<StockItem> lstStock = new ArrayList<>();
                            for (int i = 0; i < nRows; i++) {
                                StockItem stockItem = new StockItem();
                                // Called with the row index before that row's fields are read; the
                                // reads that follow take no row argument and depend on it.
                                resultNode.getTailInt(i);
                                // Columns 1, 7, 8 and 23 are fixed numbers; the others come from
                                // columnIndexes as loaded from the trade config.
                                stockItem.fundAccount = resultNode.getString(1);
                                stockItem.name = resultNode.getString(columnIndexes[0]);
                                stockItem.useCount = resultNode.getInt(columnIndexes[4]);
                                stockItem.subProfit = resultNode.getString(columnIndexes[7]);
                                stockItem.holderAccount = resultNode.getString(23);
                                stockItem.type = resultNode.getInt(7);
                                stockItem.code = resultNode.getString(8);
                                stockItem.subName = resultNode.getString(columnIndexes[1]);
                                stockItem.market = resultNode.getString(columnIndexes[2]);
                                stockItem.subType = resultNode.getString(columnIndexes[3]);
                                stockItem.profit = resultNode.getString(columnIndexes[6]);
                                stockItem.subUseCount = resultNode.getInt(columnIndexes[5]);
                                lstStock.add(stockItem);
                            }
                            app.lstStock = lstStock;
                        }
                        // An empty reply clears the earlier positions on screen; nothing is shown
                        // if app.lstStock was never set.
                        if (app.lstStock != null) {
                            positionFragment.showPositions(app.lstStock);
                        }
                    } else if (msg.obj instanceof StockInfo) {
                        // Quote reply: the five-level list is updated first, then code, name and
                        // market are taken only when both code and name are present.
                        quoteInfo = (StockInfo) msg.obj;
                        byte YORN = quoteInfo.status;
                        //判断Fragment是否已经add到Activity
                        if (getActivity() == null) {
                            return;
                        }
                        if (quoteInfo != null) {
                            // 竖版五档
                            updateQuotePanel(quoteInfo);
                        }
                        // Without both a code and a name the branch returns here, skipping the
                        // price update, the save and refreshParentPage.
                        if (!TextUtils.isEmpty(quoteInfo.code) && !TextUtils
                                .isEmpty(quoteInfo.name)) {
                            contractEdit.setText(quoteInfo.code + " " + quoteInfo.name);
                            stockCode = quoteInfo.code;
                            stockName = quoteInfo.name;
                            String sj = quoteInfo.market + "";
                            if (TextUtils.isEmpty(sj)) {
                                if (contractEdit.getText().toString().contains("000")) {
                                    marketType = 2;
                                } else {
                                    marketType = 1;
                                }
                            } else {
                                marketType = quoteInfo.market;
                            }
                        } else {
                            return;
                        }
                        // Fills the limit prices, tick size and order price from this quote.
                        updatePriceInfo(quoteInfo);

                        // Unless the user asked for a refresh, the mode text is reset: market 1
                        // gets 五档即成剩撤, which getPriceTypeCode maps to "04", any other market gets
                        // 对方最优价格, mapped to "01".
                        if (!forceRefresh) {
                            if (marketType == 1) {
                                isFiveLevelMode = true;
                                priceText.setText("五档即成剩撤");
                            } else {
                                isFiveLevelMode = false;
                                priceText.setText("对方最优价格");
                            }
                        }

                        // The maximum quantity query runs 500 ms later through a Handler on the
                        // current thread, after the fields above are filled.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryOrderPrice();
                            }
                        }, 500L);

                        // Saves this stock with the field layout that initData and
                        // requestStockData read back.
                        StockOrder itemBean = new StockOrder();
                        itemBean.code = quoteInfo.name;
                        itemBean.market = quoteInfo.market;
                        itemBean.name = quoteInfo.code;
                        SpUtils.getInstance(context).putString("hyinfo", new Gson()
                                .toJson(itemBean));
                        // Marks the stock as a favourite when any saved favourite's name matches
                        // the quote code, matching the same field layout.
                        boolean isAdd = false;
                        for (StockOrder stockOrder : app.mZxStockInfos) {
                            if (TextUtils.equals(stockOrder.name, quoteInfo.code)) {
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
                    }
                    refreshParentPage();
                } else if (msg.arg1 == 11) {
                    // Code lookup reply: only the first matched item is used.
                    if (msg.obj instanceof SelectionState) {
                        SelectionState selectNode = (SelectionState) msg.obj;
                        if (selectNode.items.size() > 0) {
                            String stockCode = selectNode.items.get(0).code;
                            byte marketType = selectNode.items.get(0).market;

                            if (afterTab == 52) {
                                //买入或卖出委托
                                sendEntrustOrder(stockCode, (int) marketType);
                            } else {
                                requestStockData(stockCode, marketType);
                            }
                        }
                    }
                } else if (msg.arg1 == 26) {
                    dismissLoading();
                    // The reply object must be an Integer; both hints show it, e.g. "可买:500" when
                    // buying.
                    this.maxTradeQuantity = (Integer) msg.obj;

                    if (getActivity() == null) {
                        return;
                    }
                    if (app.isPurchase) {
                        maxQuantityEdit.setHint("最大可买:" + maxTradeQuantity);
                    } else {
                        maxQuantityEdit.setHint("最大可卖:" + maxTradeQuantity);
                    }
                    if (isNewLayout) {
                        if (app.isPurchase) {
                            quantityEdit.setHint("可买:" + maxTradeQuantity);
                        } else {
                            quantityEdit.setHint("可卖:" + maxTradeQuantity);
                        }
                    }
                    // A maximum quantity reply re-enables quote pushes after a resetQuoteView.
                    quoteValid = true;
                } else if (msg.arg1 == 19) {
                    if (msg.obj instanceof RecordTable) {
                        final RecordTable resultNode = (RecordTable) msg.obj;
                        // Reads the first row only: code from column 8, market from 7 and a
                        // message from 19, which is shown when present before the quote is
                        // requested.
                        resultNode.seekFirst();
                        String Hydm = resultNode.getString(8);
                        byte Hyb = (byte) resultNode.getInt(7);
                        int YORN = resultNode.getInt(20);
                        String msgContent = resultNode.getString(19);
                        if (!TextUtils.isEmpty(msgContent)) {
                            showMessage(msgContent);
                        }
                        requestStockData(Hydm, Hyb);
                    }
                } else if (msg.arg1 == 27) {
                    // Clears the quantity, requeries the maximum 500 ms later, toasts the reply
                    // message and rebuilds the current tab's child so its list reloads.
                    quantityEdit.setText("");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryOrderPrice();
                        }
                    }, 500L);
                    if (getActivity() == null) {
                        return;
                    }
                    if (msg.obj instanceof RecordTable) {
                        RecordTable resultNode = (RecordTable) msg.obj;
                        String msgContent = resultNode.getString(19);
                        resultNode.getString(10);
                        Toast.makeText(context, msgContent, Toast.LENGTH_LONG).show();
                        FragmentTransaction fragmentTransaction = getFragmentManager()
                                .beginTransaction();
                        fragmentTransaction.replace(R.id.fl_query, createChildFragment(currentTab));
                        fragmentTransaction.commit();
                    }
                } else if (msg.arg1 == 7 || msg.arg1 == 5 || msg.arg1 == 3) {
                    if (msg.obj instanceof RecordTable && positionFragment != null) {
                        RecordTable resultNode = (RecordTable) msg.obj;
                        positionFragment.showOrders(resultNode);
                    }
                } else if (msg.arg1 == 36 && msg.obj instanceof RecordTable2) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    // Each row gives a question number and text, stored as title "n、text"; the
                    // list is rebuilt from empty each time.
                    final RecordTable2 resultNode = (RecordTable2) msg.obj;
                    paperQuestions.clear();
                    int count = resultNode.size();
                    for (int i = 0; i < count; i++) {
                        resultNode.getTailInt(i);
                        int title = resultNode.getInt(682);
                        String detail = resultNode.getString(685);
                        ServerInfo serverInfo = new ServerInfo();
                        serverInfo.code = title;
                        serverInfo.title = title + "、" + detail;
                        paperQuestions.add(serverInfo);
                    }
                    // The chain continues: this branch calls sendQueryOrder, the arg1 37 branch
                    // calls sendQueryAnswer, and arg1 39 opens the questionnaire.
                    sendQueryOrder(protocolIndex);
                } else if (msg.arg1 == 37 && msg.obj instanceof RecordTable2) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    final RecordTable2 resultNode = (RecordTable2) msg.obj;
                    int count = resultNode.size();
                    for (int i = 0; i < count; i++) {
                        resultNode.getTailInt(i);
                        String answer = resultNode.getString(687);
                        // Every four answer rows belong to one question: rows 0 to 3 go to
                        // question 0, rows 4 to 7 to question 1, so paperQuestions must hold at
                        // least count/4 entries.
                        int result = i / 4;
                        paperQuestions.get(result).labels.add(answer);
                    }
                    sendQueryAnswer(protocolIndex);
                } else if (msg.arg1 == 39 && msg.obj instanceof RecordTable2) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    final RecordTable2 resultNode = (RecordTable2) msg.obj;
                    String papername = resultNode.getString(693);
                    try {
                        // Opens RiskCheckActivity with the paper name, protocolIndex, from_where 2
                        // and the question list, which is an ArrayList and therefore Serializable.
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", papername);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);
                        bundle.putSerializable("paper_item", (Serializable) paperQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.arg1 == 0) {
                    // arg1 0 reply: the quantity is cleared and the order number from field 193 is
                    // shown; the object is cast without a type check.
                    quantityEdit.setText("");
                    final RecordTable2 node = (RecordTable2) msg.obj;
                    String Wtbh = node.getString(193);
                    Toast.makeText(getActivity(), "委托成功,委托编号:" + Wtbh, Toast.LENGTH_SHORT)
                            .show();
                } else if (msg.arg1 == 2 && msg.obj instanceof RecordTable2) {
                    // Order check reply. No content sends pendingOrder at once; no tip type shows
                    // the text and sends on OK; no buttons shows the text and sends only when the
                    // tip type is not "1"; tip type "1" with buttons shows a dialog that only
                    // closes; any other tip type goes to showResultDialog.
                    final RecordTable2 node = (RecordTable2) msg.obj;
                    String tipType = node.getString(433);
                    String signFlag = node.getString(1854);
                    String buttons = node.getString(1855);
                    String content = node.getString(559);
                    String riskFlag = node.getString(1856);
                    String riskMsg = node.getString(1857);
                    String riskLevel = node.getString(1862);
                    if (TextUtils.isEmpty(content)) {
                        if (pendingOrder != null) {
                            app.mTradegpNet.sendOrderAmend(pendingOrder, 0, priceType);
                        }
                    } else if (TextUtils.isEmpty(tipType)) {
                        showInfoDialogAndResend(content);
                    } else if (TextUtils.isEmpty(buttons)) {
                        if ("1".equals(tipType)) {
                            showInfoDialog(content);
                        } else {
                            showInfoDialogAndResend(content);
                        }
                    } else if ("1".equals(tipType)) {
                        showTwoButtonDialog(content, buttons);
                    } else {
                        showResultDialog(signFlag, content, buttons, riskFlag, riskMsg, riskLevel);
                    }
                }
                break;
            case 101:
                // Push quote updates only redraw the five-level list, and only while quoteValid is
                // set.
                if (quoteValid) {
                    if (msg.arg1 == 10) {
                        if (msg.obj instanceof StockInfo) {
                            quoteInfo = (StockInfo) msg.obj;
                            if (quoteInfo != null) {
                                updateQuotePanel(quoteInfo);
                            }
                        }
                    }
                }
                break;
            case 102:
                // The quantity is cleared on any failure.
                quantityEdit.setText("");
                // The server answers a positions query with no rows with this text, so the list is
                // emptied.
                if (msg.arg1 == 10 && positionFragment != null && msg.obj instanceof String
                        && ((String) msg.obj).contains("结果集没有记录")) {
                    app.lstStock = new ArrayList<StockItem>();
                    positionFragment.showPositions(app.lstStock);
                }
                // A failed check with arg1 2 still sends the pending order directly.
                if (msg.arg1 == 2 && pendingOrder != null) {
                    app.mTradegpNet.sendOrderAmend(pendingOrder, 0, priceType);
                }
                // Any text failure is shown, except a failed maximum quantity query.
                if (msg.obj instanceof String && msg.arg1 != 26) {
                    final String errorMsg = (String) msg.obj;
                    showMessage(errorMsg);
                }
                break;
            default:
                break;
        }
    }

    // 弹出风险等级提示框
    private void showRiskDialog(final String flag, String fxdj) {
        // Loads the risk notice from assets and puts the given level in place of 风险等级; an empty or
        // missing asset gives empty content. Buttons are "value,label" pairs split by "|"; only
        // value "0" (sign) acts: it sends the signing result when flag is "1", then sends
        // pendingOrder.
        String fxjd = AssetFileUtils.readAssetAsString(getActivity(), "RiskInvestorAdmit.txt");
        String content = !TextUtils.isEmpty(fxjd) ? fxjd.replace("风险等级", fxdj) : "";
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "0,签署|1,不签署");
        SDXFragmentDialog newInstance = SDXFragmentDialog.newInstance(bundle);
        newInstance.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem buttonItem) {
                String value = buttonItem.value;
                if ("0".equals(value)) {
                    //签署风险揭示书
                    if ("1".equals(flag)) {
                        sendCancelOrder(buttonItem.value);
                    }
                    if (pendingOrder != null) {
                        //提交委托
                        app.mTradegpNet.sendOrderAmend(pendingOrder, 0, priceType);
                    }
                }
            }
        });
        newInstance.show(getFragmentManager(), "sign");
    }

    /**
     * type is the server's button spec. Button "0" only closes; otherwise a risk flag "1" with a
     * message leads to showRiskDialog, else the signing result is sent when signFlag is "1" and
     * pendingOrder is sent.
     */
    private void showResultDialog(final String signFlag, String content, String type, final String flag,
                                  final String riskMsg, final String fxdj) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", type);
        final SDXFragmentDialog newInstance = SDXFragmentDialog.newInstance(bundle);
        newInstance.setListener(new SDXFragmentDialog.OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                newInstance.dismiss();
                if ("0".equals(item.value)) {
                    return;
                }
                if ("1".equals(flag) && !TextUtils.isEmpty(riskMsg)) {
                    showRiskDialog(signFlag, fxdj);
                } else {
                    if ("1".equals(signFlag)) {
                        sendCancelOrder(item.value);
                    }
                    if (pendingOrder != null) {
                        //提交委托
                        app.mTradegpNet.sendOrderAmend(pendingOrder, 0, priceType);
                    }
                }
            }
        });
        newInstance.show(getFragmentManager(), "retInfo");
    }

    /**
     * 发送风险揭示书签署结果
     */
    private void sendCancelOrder(String value) {
        // Sends the signing choice: code carries the account id, name the tradePassword field and
        // market the chosen button value.
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.market = value;
        app.mTradegpNet.sendConfirmation(accountRequest);
    }

    /**
     * 发送风险测评查询请求
     *
     * @param protocolIndex
     */
    private void sendQueryOrder(String protocolIndex) {
        // Called from the arg1 36 branch with protocolIndex; it calls queryAnswers, and the arg1
        // 37 branch continues the chain.
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;
        app.mTradegpNet.queryAnswers(accountRequest);
    }

    /**
     * 发送风险测评查询请求
     *
     * @param protocolIndex
     */
    private void sendQueryAnswer(String protocolIndex) {
        // Called from the arg1 37 branch; it calls queryPaper, and the arg1 39 branch opens the
        // questionnaire.
        app.mTradegpNet.setHandler(handler);
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.code = app.gpAccountInfo.basicInfo.accountId;
        accountRequest.name = app.gpAccountInfo.basicInfo.tradePassword;
        accountRequest.value = protocolIndex;
        app.mTradegpNet.queryPaper(accountRequest);
    }

    /**
     * Every button only closes the dialog; the pending order is not sent on this path.
     */
    private void showTwoButtonDialog(String msg, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_content", msg);
        bundle.putString("dialog_button", type);
        final SDXFragmentDialog newInstance = SDXFragmentDialog.newInstance(bundle);
        newInstance.setListener(new SDXFragmentDialog
                .OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                newInstance.dismiss();
            }
        });
        newInstance.show(getFragmentManager(), "retInfo");
    }

    /**
     * The OK button only closes the dialog; nothing is sent.
     */
    private void showInfoDialog(String msg) {
        Bundle bundle = new Bundle();

        bundle.putString("dialog_content", msg);
        bundle.putString("dialog_button", getString(R.string.ql_ok));
        final SDXFragmentDialog newInstance = SDXFragmentDialog.newInstance(bundle);
        newInstance.setListener(new SDXFragmentDialog
                .OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                newInstance.dismiss();
            }
        });
        newInstance.show(getFragmentManager(), "retInfo");
    }

    /**
     * Closing with OK sends pendingOrder when one exists.
     */
    private void showInfoDialogAndResend(String msg) {
        Bundle bundle = new Bundle();

        bundle.putString("dialog_content", msg);
        bundle.putString("dialog_button", getString(R.string.ql_ok));
        final SDXFragmentDialog newInstance = SDXFragmentDialog.newInstance(bundle);
        newInstance.setListener(new SDXFragmentDialog
                .OnItemClickListener() {
            @Override
            public void onItemClick(SDXFragmentDialog.ButtonItem item) {
                newInstance.dismiss();

                if (pendingOrder != null) {
                    //提交委托
                    app.mTradegpNet.sendOrderAmend(pendingOrder, 0, priceType);
                }
            }
        });
        newInstance.show(getFragmentManager(), "retInfo");
    }

    // 更新五档面板
    private void updateQuotePanel(StockInfo quoteInfo) {
        // The getActivity check stops updates once the fragment is detached, because the list and
        // context views are then gone.
        if (getActivity() == null) {
            return;
        }

        buyPrices = quoteInfo.bidPrices;
        buyVolumes = quoteInfo.bidVolumes;
        sellPrices = quoteInfo.askPrices;
        sellVolumes = quoteInfo.askVolumes;

        // A quote with no code clears the panel and disables pushes via resetQuoteView.
        if (quoteInfo.code == null) {
            resetQuoteView();
            return;
        }

        // Eleven rows: sell five down to sell one, a blank separator, then buy one to buy five, so
        // row 0 is 卖五, row 6 is 买一 and row 10 is 买五; prices are coloured against the previous
        // close.
        final List<PriceEntry> rows = new ArrayList<>();
        rows.add(new PriceEntry("卖五",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.askPrices[4], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.askVolumes[4], quoteInfo.volumeUnit.shortValue()),
                null, null));
        rows.add(new PriceEntry("卖四",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.askPrices[3], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.askVolumes[3], quoteInfo.volumeUnit.shortValue()),
                null, null));
        rows.add(new PriceEntry("卖三",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.askPrices[2], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.askVolumes[2], quoteInfo.volumeUnit.shortValue()),
                null, null));
        rows.add(new PriceEntry("卖二",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.askPrices[1], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.askVolumes[1], quoteInfo.volumeUnit.shortValue()),
                null, null));
        rows.add(new PriceEntry("卖一",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.askPrices[0], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.askVolumes[0], quoteInfo.volumeUnit.shortValue()),
                null, null));
        // Separator row: a null price and empty volume, so the click handler ignores it.
        rows.add(new PriceEntry("", null, "", "", null));
        rows.add(new PriceEntry("买一",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.bidPrices[0], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.bidVolumes[0], quoteInfo.volumeUnit.shortValue()),
                null, null));
        rows.add(new PriceEntry("买二",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.bidPrices[1], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.bidVolumes[1], quoteInfo.volumeUnit.shortValue()),
                null, null));
        rows.add(new PriceEntry("买三",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.bidPrices[2], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.bidVolumes[2], quoteInfo.volumeUnit.shortValue()),
                null, null));
        rows.add(new PriceEntry("买四",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.bidPrices[3], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.bidVolumes[3], quoteInfo.volumeUnit.shortValue()),
                null, null));
        rows.add(new PriceEntry("买五",
                QuoteUtils.buildPriceItemAlt(context, quoteInfo.bidPrices[4], quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals),
                NumberFormatUtils.formatWithUnit(quoteInfo.bidVolumes[4], quoteInfo.volumeUnit.shortValue()),
                null, null));
        // The third PriceEntry value is the volume text and is read as element.code; "0" shows
        // "----" in white, other non-empty text is shown in gold, and empty text leaves the view
        // unchanged.
        TypedListAdapter<PriceEntry> adapter = new TypedListAdapter<PriceEntry>(context, R.layout
                .ql_item_subject_lst, rows) {
            @Override
            public void bindViewHolder(AdapterViewHolder adapterViewHolder, PriceEntry
                    element) {
                adapterViewHolder.setText(R.id.tv_item_sub_sell, element.name);
                TextView valueView = (TextView) adapterViewHolder.findView(R.id.tv_item_sub_num);
                valueView.setText(element.bidPrice == null ? "" : element.bidPrice.text);
                if (element.bidPrice != null) {
                    valueView.setTextColor(element.bidPrice.value);
                }
                View findView = adapterViewHolder.findView(R.id.tv_value);
                if (findView instanceof TextView) {
                    ((TextView) findView).setTextColor(element.bidPrice == null ? 0 : element
                            .bidPrice.value);
                }
                TextView bjTv = (TextView) adapterViewHolder.findView(R.id.tv_item_sub_dj);
                if (element.code.equals("0")) {
                    adapterViewHolder.setText(R.id.tv_item_sub_dj, "----");
                    bjTv.setTextColor(Color.WHITE);
                } else {
                    if (!TextUtils.isEmpty(element.code)) {
                        adapterViewHolder.setText(R.id.tv_item_sub_dj, element.code);
                        bjTv.setTextColor(Color.rgb(200, 152, 53));
                    }
                }
            }
        };
        // A new adapter and click listener are set for each quote, and the listener holds this
        // quote's rows.
        buyListView.setAdapter(adapter);
        buyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //判断是否为空
                if (rows.get(position).bidPrice == null) {
                    return;
                }
                //判断属性是否为空
                if (rows.get(position).bidPrice.text.equals("- - - -")) {
                    return;
                }
                // Rows with no price or the "- - - -" placeholder return above; otherwise the row
                // price is formatted to the stock's decimals and the watcher requeries the
                // maximum.
                priceEdit.setText(priceFormat.format(Double.parseDouble(rows.get(position).bidPrice
                .text)));
                currentPrice = Double.parseDouble(rows.get(position).bidPrice.text);

                queryOrderPrice();
            }
        });
    }

    /**
     * Limit prices are coloured against basePrice. With 2 decimals, priceStep is 0.01 and the
     * pattern becomes "#0.00"; with 3 it is 0.001 and "#0.000".
     */
    private void updatePriceInfo(final StockInfo quoteInfo) {
        // 更新涨停/跌停价格
        PriceData limitUpItem = QuoteUtils.buildPriceItemAlt(context, quoteInfo.upLimit,
                quoteInfo.basePrice, quoteInfo.decimals, quoteInfo.decimals);
        PriceData limitDownItem = QuoteUtils.buildPriceItemAlt(context, quoteInfo.downLimit,
                quoteInfo.basePrice, quoteInfo.decimals, quoteInfo.decimals);
        limitUpText.setText("涨停：" + limitUpItem.text);
        limitDownText.setText("跌停：" + limitDownItem.text);

        // 更新委托价格
        priceStep = 1.0 / Math.pow(10.0, quoteInfo.decimals);

        String pattern = "#0.";
        for (int j = 0; j < Integer.parseInt(String.valueOf(quoteInfo.decimals)); j++) {
            pattern += "0";
        }
        priceFormat = new DecimalFormat(pattern);

        // Uses the previous close while the last price is 0; only 3-decimal stocks go through
        // priceFormat, other counts use the decimal's own string form.
        if (quoteInfo.lastPrice == 0) {
            if (quoteInfo.decimals == 3) {
                priceEdit.setText("" + priceFormat.format(NumberUtils.toDecimal(quoteInfo.preClose,
                        quoteInfo.decimals, quoteInfo.decimals)));
            } else {
                priceEdit.setText("" + NumberUtils.toDecimal(quoteInfo.preClose, quoteInfo.decimals,
                        quoteInfo.decimals));
            }
        } else {
            if (quoteInfo.decimals == 3) {
                priceEdit.setText("" + priceFormat.format(NumberUtils.toDecimal(quoteInfo.lastPrice,
                        quoteInfo.decimals, quoteInfo.decimals)));
            } else {
                priceEdit.setText("" + NumberUtils.toDecimal(
                        quoteInfo.lastPrice, quoteInfo.decimals, quoteInfo.decimals));
            }
        }

        // A non-empty app.dishPrice overrides the quote price; onPause clears it.
        if (!TextUtils.isEmpty(app.dishPrice)) {
            priceEdit.setText(app.dishPrice);
        }

        // currentPrice follows the last price unless the limit-up text is the "----" placeholder.
        if (!limitUpItem.text.equals("----")) {
            currentPrice = (double) NumberUtils.toDecimal(quoteInfo.lastPrice,
                    quoteInfo.decimals, quoteInfo.decimals);
        }

        // Both labels beside the limits show the tick, e.g. "0.01".
        limitUpLabel.setText("" + priceStep);
        limitDownLabel.setText("" + priceStep);
    }

    /**
     * 输入框清空
     */
    private void resetQuoteView() {
        // Puts placeholders in the price and limit fields, clears the quantity hint, stops quote
        // pushes and empties the list with row clicks removed.
        priceEdit.setText("----");
        limitUpText.setText("涨停：----");
        limitDownText.setText("跌停：----");

        quantityEdit.setHint("");
        quoteValid = false;
        SubjectListAdapter mAdapter = new SubjectListAdapter(getActivity());
        buyListView.setAdapter(mAdapter);
        buyListView.setOnItemClickListener(null);
    }


    /**
     * Worked example: 1080 px over four tabs gives 270 px per tab; at 3 px per dp the 60 dp cursor
     * is 180 px, so the offset is (270 - 180) / 2 = 45 px.
     */
    private void initCursor() {
        cursorView = (ImageView) rootView.findViewById(R.id.cursor);
        int columns = tabTitles.length;
        tabWidth = screenWidth / columns;

/*------------动态根据RadioButton数目定位Cursor起始位置-------------------*/
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp))
                / 2.0F);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0.0F);
        cursorView.setImageMatrix(matrix);
    }

    /**
     * Routes every click: side switch, price plus/minus, price-mode keypad, quantity steps,
     * limit-price labels and submit.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Switching side restyles the buttons and requeries, since the maximum quantity depends on
        // direction.
        if (id == R.id.btn_sub_mairu) {
            app.isPurchase = true;
            setBuySellTabStyle(app.isPurchase);
            queryOrderPrice();

        } else if (id == R.id.btn_sub_maichu) {
            app.isPurchase = false;
            setBuySellTabStyle(app.isPurchase);
            queryOrderPrice();

            // 委托价格减号
        } else if (id == R.id.ll_sub_jian) {
            // An empty or non-numeric price stops here with a toast before parsing.
            if (isInvalidNumber(priceEdit.getText().toString().trim())) {
                showToast("请输入购买数量！");
                return;
            }
            currentPrice = Double.parseDouble(priceEdit.getText().toString().trim());
            currentPrice -= priceStep;
            // The price is floored at 0, e.g. 0.005 minus a 0.01 tick gives 0.
            if (currentPrice <= 0) {
                currentPrice = 0d;
            }
            priceEdit.setText(priceFormat.format(currentPrice));


            // 委托价格加号
        } else if (id == R.id.ll_sub_jia) {
            if (isInvalidNumber(priceEdit.getText().toString().trim())) {
                showToast("请输入购买数量！");
                return;
            }
            currentPrice = Double.parseDouble(priceEdit.getText().toString().trim());
            currentPrice += priceStep;
            priceEdit.setText("" + priceFormat.format(currentPrice));
        } else if (id == R.id.et_sub_price) {
            hideKeyboard(maxQuantityEdit);
            // Market 1 opens the keypad in its limit-up layout; the keypad also gets the code text
            // to decide its options.
            boolean isLimitUp = (marketType == 1) ? true : false;

            priceText.setSelected(true);
            priceKeyboard = new SubPriceKeyboard(getActivity(), isLimitUp);
            priceKeyboard.onSelectionChanged("" + contractEdit.getText().toString());
            priceKeyboard.setOnPriceSelectListener(priceKeyboardListener);
            priceKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    priceText.setSelected(false);
                }
            });
            View mainLayout = rootView.findViewById(R.id.ll_subject_main);
            priceKeyboard.show(mainLayout);

            // 右侧数量输入框
        } else if (id == R.id.btn_sub_delete) {
            // Quantity steps by 100 and is never reduced from 100 or below: 300 becomes 200, while
            // 100 stays.
            if (isInvalidNumber(quantityEdit.getText().toString().trim())) {
                showToast("请输入购买数量！");
                return;
            }
            // This parse only probes for overflow or a decimal: "99999999999" or "12.5" pass the
            // number check but fail here.
            try {
                int text = Integer.parseInt(quantityEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                showToast("超出可输入数量");
                return;
            }
            int currentQuantity = Integer.parseInt(quantityEdit.getText().toString().trim());
            if (currentQuantity <= 100) {
                return;
            }

            currentQuantity -= 100;
            quantityEdit.setText("" + currentQuantity);
        } else if (id == R.id.btn_sub_add) {
            // An empty or invalid quantity starts at 100 instead of adding.
            if (isInvalidNumber(quantityEdit.getText().toString().trim())) {
                quantityEdit.setText("100");
                return;
            }
            try {
                int text = Integer.parseInt(quantityEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                showToast("超出可输入数量");
                return;
            }
            int currentQuantity = Integer.parseInt(quantityEdit.getText().toString().trim());
            currentQuantity += 100;
            quantityEdit.setText("" + currentQuantity);
            // 点击涨停
        } else if (id == R.id.tv_sub_zt) {
            // Tapping a limit label puts that limit in the price field, which requeries through
            // the watcher.
            if (quoteInfo != null) {
                priceEdit.setText(priceFormat.format(NumberUtils.toDecimal(quoteInfo.upLimit, quoteInfo
                        .decimals, quoteInfo.decimals)));
            }

            // 点击跌停
        } else if (id == R.id.tv_sub_dt) {
            if (quoteInfo != null) {
                priceEdit.setText(priceFormat.format(NumberUtils.toDecimal(quoteInfo.downLimit, quoteInfo
                        .decimals, quoteInfo.decimals)));
            }

        } else if (id == R.id.btn_sub_mr) {
            // New layout checks in order: code present, quantity present, fits an int, not above
            // maxTradeQuantity, above 0; e.g. 0 with a maximum of 500 fails only the last check.
            if (isNewLayout) {
                if (TextUtils.isEmpty(contractEdit.getText().toString().trim())) {
                    showToast("请输入正确的券商代码！");
                    return;
                }

                if (TextUtils.isEmpty(quantityEdit.getText().toString().trim())) {
                    showToast("请输入委托数量！");
                    return;
                }
                try {
                    int text = Integer.parseInt(quantityEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    showToast("超出可输入数量");
                    return;
                }
                if (app.isPurchase) {
                    if (Integer.parseInt(quantityEdit.getText().toString().trim()) >
                            maxTradeQuantity) {
                        showToast("最大可买超出范围");
                        return;
                    }
                } else {
                    if (Integer.parseInt(quantityEdit.getText().toString().trim()) >
                            maxTradeQuantity) {
                        showToast("最大可卖超出范围");
                        return;
                    }
                }

                if (Integer.parseInt(quantityEdit.getText().toString().trim()) <= 0) {
                    showToast("委托数量不能小于0");
                    return;
                }
            } else {
                // Old layout checks presence, int parse, number format and the maximum, with no
                // check for zero.
                if (TextUtils.isEmpty(maxQuantityEdit.getText().toString().trim())) {
                    showToast("请输入委托数量！");
                    return;
                }
                try {
                    int text = Integer.parseInt(maxQuantityEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    showToast("超出可输入数量");
                    return;
                }
                if (isInvalidNumber(maxQuantityEdit.getText().toString().trim())) {
                    showToast("委托数量格式有误");
                    return;
                }
                if (app.isPurchase) {
                    if (Integer.parseInt(maxQuantityEdit.getText().toString().trim()) >
                            maxTradeQuantity) {
                        showToast("最大可买超出范围");
                        return;
                    }
                } else {
                    if (Integer.parseInt(maxQuantityEdit.getText().toString().trim()) >
                            maxTradeQuantity) {
                        showToast("最大可卖超出范围");
                        return;
                    }
                }
            }

            // A shareholder account for the current market is required before the confirm dialog
            // opens.
            String uniqueName = app.gpAccountInfo.findUniqueName(this.marketType);
            if (TextUtils.isEmpty(uniqueName)) {
                showToast("股东账号为空");
                return;
            }
            showOrderConfirmDialog(app.isPurchase);
        }
    }

    /**
     * The parent's refresh reloads the quote and child list but keeps the chosen price mode.
     */
    @Override
    public void onRefresh() {
        needRequest = true;
        forceRefresh = true;
        requestStockData(stockCode, marketType);
    }

    /**
     * Tab to child type: 0 gives 100 and is kept as positionFragment, 1 gives 7 with code, name
     * and the submit button's side text, 2 gives 5, 3 gives 3; the default gives 100 without being
     * kept.
     */
    private BaseFragment createChildFragment(int currentTab) {
        Bundle bundle = new Bundle();
        switch (currentTab) {
            case 0:
                bundle.putInt("sub_child_type", 100);
                bundle.putString("hyname", stockName);
                positionFragment = SubPositionFragment.newInstance(this, bundle, marketType);
                return positionFragment;
            case 1:
                bundle.putInt("sub_child_type", 7);
                bundle.putString("HYDM", stockCode);
                bundle.putString("hyname", stockName);
                bundle.putString("MMLB", "" + submitButton.getText().toString().trim());
                return SubPositionFragment.newInstance(this, bundle, marketType);
            case 2:
                bundle.putInt("sub_child_type", 5);
                return SubPositionFragment.newInstance(this, bundle, marketType);
            case 3:
                bundle.putInt("sub_child_type", 3);
                return SubPositionFragment.newInstance(this, bundle, marketType);
            default:
                bundle.putInt("sub_child_type", 100);
                return SubPositionFragment.newInstance(this, bundle, marketType);
        }
    }

    /**
     * The step is computed once when the listener is built, so initCursor must run first; with the
     * numbers above it is 45 * 2 + 180 = 270 px, one tab width.
     */
    private class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {

        private int indicatorOffset = (cursorOffset * 2 + DensityUtils.dp2px(context,
                cursorWidthDp));

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Slides from the old tab to the new one, e.g. tab 0 to tab 2 moves 0 to 540 px, and
            // fillAfter holds the cursor there.
            Animation animation = new TranslateAnimation(indicatorOffset * currentTab,// 起始位置
                    indicatorOffset * checkedId,// 结束位置
                    0.0F, 0.0F);
            currentTab = checkedId;
            animation.setFillAfter(true);
            animation.setDuration(300L);
            cursorView.startAnimation(animation);
            // Every tab change builds a new child, which reloads its list.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fl_query, createChildFragment(checkedId));
            fragmentTransaction.commit();

        }
    }


    /**
     * 设置买入卖出按钮样式
     */
    private void setBuySellTabStyle(boolean isPurchase) {
        // Buy shows a red submit button with 买入, sell a green one with 卖出; the submit text is
        // later read by createChildFragment for tab 1.
        if (isPurchase) {
            buyButton.setBackgroundColor(getResources().getColor(R.color.sub_btn_qbg));
            sellButton.setBackgroundColor(getResources().getColor(R.color.sub_btn_bg));
            buyButton.setTextColor(getResources().getColor(R.color.sub_text_white));
            sellButton.setTextColor(getResources().getColor(R.color.sub_text_red));
            submitButton.setText("买入");
            submitButton.setBackgroundColor(getResources().getColor(R.color.red));
        } else {
            buyButton.setBackgroundColor(getResources().getColor(R.color.sub_btn_bg));
            sellButton.setBackgroundColor(getResources().getColor(R.color.sub_btn_qbg));
            buyButton.setTextColor(getResources().getColor(R.color.sub_text_red));
            sellButton.setTextColor(getResources().getColor(R.color.sub_text_white));
            submitButton.setText("卖出");
            submitButton.setBackgroundColor(getResources().getColor(R.color.sub_text_green));
        }
    }

    /**
     * 显示委托确认对话框
     *
     * @param isPurchase 是否为买入
     */
    private void showOrderConfirmDialog(boolean isPurchase) {
        // Lists the order lines for confirmation; onConfirm reaches submitOrder, and picking
        // another account in the dialog is stored for it.
        final ArrayList<String> orderList = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "委托下单");
        orderList.add("资金账号：" + app.gpAccountInfo.basicInfo.accountId);
        // Overwrites stockCode with the first six characters of the field, so "600000 name"
        // becomes "600000".
        stockCode = contractEdit.getText().toString().trim();
        if (stockCode.length() > 6) {
            stockCode = stockCode.substring(0, 6);
        }
        Logger.debug(TAG, "合约代码 ：" + stockCode);
        orderList.add("标的代码：" + stockCode + "(" + stockName + ")");
        if (isPurchase) {
            orderList.add("买卖类型：买入");
        } else {
            orderList.add("买卖类型：卖出");
        }
        // Typed-price mode shows the price, otherwise the chosen market-price mode text.
        if (app.isMarket) {
            orderList.add("委托价格：" + priceEdit.getText().toString().trim());
        } else {
            orderList.add("市价方式：" + priceText.getText().toString().trim());
        }
        if (isNewLayout) {
            orderList.add("委托数量：" + quantityEdit.getText().toString().trim());
        } else {
            orderList.add("委托数量：" + maxQuantityEdit.getText().toString().trim());
        }
        orderList.add("如果股东账号有误,请选择正确的股东账号.");
        orderList.add("股东账号：" + app.gpAccountInfo.findUniqueName(marketType));
        bundle.putStringArrayList("order_content", orderList);
        bundle.putBoolean("gp", true);

        // 显示确认提示框
        final OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(orderConfirmListener);
        dialog.setCallbackListener(new OrderConfirmDialog.OrderResultListener() {
            @Override
            public void onAccountSelected(AccountInfo.Shareholder shareholder) {
                selectedAccount = shareholder;
                hasSelectedAccount = true;
                dialog.setGpAccount(shareholder.name);
            }

            @Override
            public void onCancel() {
                selectedAccount = null;
                hasSelectedAccount = false;
            }
        });
        dialog.show(getFragmentManager(), "entrustConfirmDialog");
    }

    /**
     * 发送行情请求
     *
     * @param stockCode
     * @param marketType
     */
    public void requestQuote(String stockCode, byte marketType) {
        // Routes quote replies to this fragment's handler before sending the request.
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendBoardRequest(app.mHqNet, marketType, stockCode);
    }

    /**
     * 提交交易委托请求
     *
     * @param stockCode
     * @param marketType
     */
    public void sendEntrustOrder(String stockCode, int marketType) {
        // Direction is 1 for buy and 2 for sell, and the query goes out on app.mTradegpNet.
        app.mHqNet.setHandler(handler);
        SettingItem bean = new SettingItem();
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.branch = ParseUtils.parseInt(app.gpAccountInfo.basicInfo.branchCode);
        bean.stockCode = stockCode;
        bean.market = marketType;
        bean.direction = app.isPurchase ? 1 : 2;
        app.mTradegpNet.sendConditionQuery(bean);
    }

    /**
     * 查询可买可卖
     */
    private void queryOrderPrice() {
        // Does nothing without a trade login or while another fragment is current; a missing
        // shareholder shows a toast, while a missing account or branch returns silently.
        if (!(app.isGpLogin)) {
            return;
        }
        if (!(SubMainActivity.currentFragment instanceof SubjectFragment)) {
            return;
        }

        // The old hint is cleared so a stale maximum is not shown while the query runs.
        quantityEdit.setHint("");
        app.mTradegpNet.setHandler(handler);
        OrderRequest bean = new OrderRequest();
        String uniqueName = app.gpAccountInfo.findUniqueName(marketType);
        if (TextUtils.isEmpty(uniqueName)) {
            showToast("股东账号不能为空");
            return;
        }
        if (TextUtils.isEmpty(app.gpAccountInfo.basicInfo.accountId)) {
            return;
        }
        if (TextUtils.isEmpty(app.gpAccountInfo.basicInfo.branchCode)) {
            return;
        }
        bean.account = uniqueName;
        bean.market = marketType;
        bean.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        bean.branch = ParseUtils.parseInt(app.gpAccountInfo.basicInfo.branchCode);
        bean.contractCode = stockCode;
        // The price is sent unless the field is exactly "---"; an empty field sends an empty
        // price.
        if (!"---".equals(priceEdit.getText().toString().trim())) {
            bean.price = priceEdit.getText().toString().trim();
        }
        if (app.isPurchase) {
            bean.direction = 1;
        } else {
            bean.direction = 2;
        }
        //数量驱动
        bean.calcType = 22;
        String mm = null;
        // Typed-price mode sends mode "0"; market-price mode sends the code from getPriceTypeCode.
        if (app.isMarket) {
            mm = "0";
        } else {
            mm = getPriceTypeCode();
        }
        // The arg1 26 branch of processMessage takes an Integer from the reply into
        // maxTradeQuantity and the hints.
        app.mTradegpNet.sendOrderInsert(bean, 1, mm);
    }

    /**
     * Returns the code of the first phrase found in priceText, e.g. 本方最优价格 gives "02"; unmatched
     * text gives "0".
     */
    private String getPriceTypeCode() {
        String mm = "0";
        if (priceText.getText().toString().trim().contains("对方最优价格")) {
            mm = "01";
        } else if (priceText.getText().toString().trim().contains("本方最优价格")) {
            mm = "02";
        } else if (priceText.getText().toString().trim().contains("即时成交剩余撤销")) {
            mm = "03";
        } else if (priceText.getText().toString().trim().contains("五档即成剩撤")) {
            mm = "04";
        } else if (priceText.getText().toString().trim().contains("全额成交或撤销")) {
            mm = "05";
        } else if (priceText.getText().toString().trim().contains("五档即成剩撤")) {
            mm = "04";
        } else if (priceText.getText().toString().trim().contains("五档即成剩转限价")) {
            mm = "06";
        }
        return mm;
    }

    /**
     * 提交交易委托请求
     */
    private void submitOrder() {
        // Builds pendingOrder from the fields and sends it, either for a check first or directly,
        // then clears the dialog's account choice.
        if (TextUtils.isEmpty(priceEdit.getText().toString().trim())) {
            Toast.makeText(context, "委托价格无效", Toast.LENGTH_LONG).show();
            return;
        }
        String uniqueName = app.gpAccountInfo.findUniqueName(marketType);

        // An account picked in the confirm dialog overrides the default shareholder for this
        // market.
        if (hasSelectedAccount && selectedAccount != null) {
            uniqueName = selectedAccount.name;
        }
        Log.e(TAG, "send_146_27: 测试的股东账号" + uniqueName);
        if (TextUtils.isEmpty(uniqueName)) {
            Toast.makeText(context, "股东账号不能为null", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(app.gpAccountInfo.basicInfo.accountId)) {
            Toast.makeText(context, "资金账号不能为null", Toast.LENGTH_LONG).show();
            return;
        }

        // A stock code must be set, which showOrderConfirmDialog has just done.
        if (TextUtils.isEmpty(this.stockCode)) {
            Toast.makeText(context, "交易市场不能为null", Toast.LENGTH_LONG).show();
            return;
        }
        app.mTradegpNet.setHandler(handler);
        this.pendingOrder = new OrderRequest();
        pendingOrder.account = uniqueName;
        pendingOrder.market = this.marketType;
        pendingOrder.fundAccount = app.gpAccountInfo.basicInfo.accountId;
        pendingOrder.branch = ParseUtils.parseInt(app.gpAccountInfo.basicInfo.branchCode);
        pendingOrder.contractCode = stockCode;

        // An empty quantity field sends maxTradeQuantity as the quantity.
        if (isNewLayout) {
            if (TextUtils.isEmpty(quantityEdit.getText().toString().trim())) {
                pendingOrder.quantity = maxTradeQuantity;
            } else {
                pendingOrder.quantity = Integer.parseInt(quantityEdit.getText().toString().trim());
            }
        } else {
            if (TextUtils.isEmpty(maxQuantityEdit.getText().toString().trim())) {
                pendingOrder.quantity = maxTradeQuantity;
            } else {
                pendingOrder.quantity = Integer.parseInt(maxQuantityEdit.getText().toString().trim());
            }
        }

        // In typed-price mode a "---" price leaves both the price and the earlier priceType
        // unchanged.
        if (app.isMarket) {
            if (!"---".equals(priceEdit.getText().toString().trim())) {
                pendingOrder.price = priceEdit.getText().toString().trim();
                this.priceType = "0";
            }
        } else {
            // Market-price orders send an empty price; an empty mode text stops without sending,
            // and unmatched text keeps the earlier priceType.
            pendingOrder.price = "";
            if (TextUtils.isEmpty(priceText.getText().toString().trim())) {
                return;
            }
            if (priceText.getText().toString().trim().contains("对方最优价格")) {
                this.priceType = "01";
            } else if (priceText.getText().toString().trim().contains("本方最优价格")) {
                this.priceType = "02";
            } else if (priceText.getText().toString().trim().contains("即时成交剩余撤销")) {
                this.priceType = "03";
            } else if (priceText.getText().toString().trim().contains("五档即成剩撤")) {
                this.priceType = "04";
            } else if (priceText.getText().toString().trim().contains("全额成交或撤销")) {
                this.priceType = "05";
            } else if (priceText.getText().toString().trim().contains("五档即成剩撤")) {
                this.priceType = "04";
            } else if (priceText.getText().toString().trim().contains("五档即成剩转限价")) {
                this.priceType = "06";
            }
        }
        if (app.isPurchase) {
            pendingOrder.direction = 1;
        } else {
            pendingOrder.direction = 2;
        }
        Logger.info("买入下单：", "" + this.priceType);
        Logger.info("  bean.wtPrice ：", "" + pendingOrder.price);

        // 登录类型0x0300中包含当前买卖方向时，走适当性委托
        List<AccountInfo.LoginType> lt = app.gpAccountInfo.loginTypeList;
        // The hexadecimal "0300" parses to 768, compared with each login type code.
        int LTCODE = Integer.parseInt("0300", 16);
        boolean jxresult = false;
        // When enabled and a 768 entry lists this direction, e.g. direction 2 for a sell, the
        // order goes to sendOrderCheck, whose arg1 2 reply drives the dialogs; otherwise it is
        // sent directly.
        if (app.gpSdxEnable) {
            if (lt.size() > 0) {
                for (AccountInfo.LoginType li : lt) {
                    if (LTCODE == li.code) {
                        for (int mm : li.values) {
                            if (Integer.valueOf(mm) == pendingOrder.direction) {
                                app.mTradegpNet.sendOrderCheck(pendingOrder, 0, this.priceType);
                                jxresult = true;
                                break;
                            }
                        }
                    }
                }
                if (!jxresult) {
                    if (pendingOrder != null) {
                        //提交委托
                        app.mTradegpNet.sendOrderCancel(pendingOrder, 0, this.priceType);
                    }
                }
            } else {
                if (pendingOrder != null) {
                    //提交委托
                    app.mTradegpNet.sendOrderCancel(pendingOrder, 0, this.priceType);
                }
            }
        } else {
            if (pendingOrder != null) {
                //提交委托
                app.mTradegpNet.sendOrderCancel(pendingOrder, 0, this.priceType);
            }
        }

        //重置全局已选取的股东账号
        hasSelectedAccount = false;
        selectedAccount = null;
    }

    /**
     * 该Fragment是否呈现
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment with a trade login reloads the quote; showing it without one opens
        // the login screen.
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "onHiddenChanged");
        if (!hidden && app.isGpLogin) {
            requestQuote(stockCode, marketType);
        } else if (!hidden && !app.isGpLogin) {
            startActivity(new Intent(getActivity(), LoginForGPActivity.class));
        }
    }

    /**
     * 判断是否不是有效数字
     *
     * @param input 需要判断的字符串
     * @return true:为空或不是数字, false:是数字
     */
    public boolean isInvalidNumber(String input) {
        // Empty input is invalid; otherwise an optional minus and at least one digit with at
        // most one decimal point are accepted, so "12.5" passes and "abc" or "." fails.
        Matcher mer = Pattern.compile("-?([0-9]+\\.?[0-9]*|\\.[0-9]+)").matcher(input);
        if (TextUtils.isEmpty(input)) {
            return true;
        } else
            return !mer.matches();
    }

    /**
     * Needs an attached activity, a trade login and a visible fragment; with a code or a saved
     * stock it shows loading and requests the quote.
     */
    public void requestStockData(String stockCode, byte marketType) {
        if ((getActivity() == null)) {
            return;
        }
        // Requests are sent only with a trade login and while the fragment is showing; the quote
        // is loaded when a stock code is given or a stock was saved before.
        if (app.isGpLogin && !this.isHidden()) {
            String hyinfo = app.spUtils.getString("hyinfo");
            if (!TextUtils.isEmpty(hyinfo) || !TextUtils.isEmpty(stockCode)) {
                Gson gson = new Gson();
                StockOrder bean = TextUtils.isEmpty(hyinfo) ? null
                        : gson.fromJson(hyinfo, StockOrder.class);
                if ((bean != null && !TextUtils.isEmpty(bean.name)) || !TextUtils.isEmpty(stockCode)) {
                    this.showLoading("请求数据,请稍后...");
                    // 发送行情请求
                    requestQuote(stockCode, marketType);
                }

                // The child list is rebuilt only when needRequest is set; every caller in this
                // class sets it.
                if (needRequest) {
                    FragmentTransaction fragmentTransaction = getFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.fl_query, createChildFragment(currentTab));
                    fragmentTransaction.commit();
                }
            }
        }
    }

    /**
     * 屏蔽系统软键盘
     *
     * @param view
     */
    public static void hideKeyboard(View view) {
        // Hides the soft keyboard of the view's window when the input method is active.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Clearing app.dishPrice limits its price override to this visit.
     */
    @Override
    public void onPause() {
        super.onPause();
        app.dishPrice = "";
    }

    /**
     * After a reconnect event, reloads only when logged in, visible and resumed, so hidden
     * instances stay quiet.
     */
    @Override
    public void onEvent(AppEvent event) {
        super.onEvent(event);
        int code = event.getCode();
        if (code == 3 && event.getPayload() instanceof String && TextUtils.equals("DisconnectGPSucceed",
                (String) event.getPayload())) {
            if (app.isGpLogin && !this.isHidden() && this.isResumed) {
                needRequest = true;
                forceRefresh = false;
                requestStockData(stockCode, marketType);
            }
        }
    }

    /**
     * Becoming visible with a trade login triggers a full reload before the superclass records the
     * hint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if ((getActivity() == null)) {
                return;
            }
            if (app.isGpLogin) {
                needRequest = true;
                forceRefresh = false;
                requestStockData(stockCode, marketType);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Repacks the event: what takes arg1, arg1 and arg2 take arg3. Tag 0 passes only with arg2 145
     * and tag 1 only with 146; e.g. tag 1, arg1 100, arg2 146, arg3 26 reaches the maximum
     * quantity branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(com.sellalia.common.base.MessageEvent messageEvent) {
        int tag = messageEvent.getWhat();
        int what = messageEvent.getArg1();
        int result = messageEvent.getArg3();
        Object payload = messageEvent.getObj();
        Message msg = new Message();
        msg.arg1 = result;
        msg.arg2 = messageEvent.getArg3();
        msg.obj = payload;
        msg.what = what;
        Logger.debug(TAG, "onEvent--->type:" + tag + "--->" + "[" + what + "," + result + "]");
        switch (tag) {
            case 0:
                if (messageEvent.getArg2() == 145) {
                    processMessage(msg);
                }
                break;
            case 1:
                if (messageEvent.getArg2() == 146) {
                    processMessage(msg);
                }
                break;
            default:
                break;
        }
    }
}
