/*
 * Drives a trading screen that shows quotes for one underlying, computes a beta for a holding
 * passed in by intent, and turns that beta into buy and sell order quantities. Quote, beta and
 * order replies all arrive through processMessage, which updates the header views, rebuilds the
 * row lists through updateQuoteList and then asks the subclass to redraw through refreshLists. The
 * row chosen in selectedIndex picks matching entries from buyItems and sellItems, and those
 * entries feed the quantity fields, the confirmation dialog and the order requests. Each side
 * sends one order or hands a larger quantity to OrderSplitHandler, which sends timed batches,
 * while pendingOrderCounter counts the replies until the final result dialog appears. Concrete
 * subclasses must supply setupData, refreshLists and click, and the buy and sell price and
 * quantity views are not bound in this class.
 */
package com.sellalia.zhdc.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import android.text.TextUtils;
import cn.feng.skin.manager.util.StringUtil;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.bean.LoginInfo;
import com.sellalia.common.bean.OrderRequest;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable2;
import com.sellalia.common.protocol.TradeRequests;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.common.view.PriceKeyboard;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.OptionsOpenActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;
import com.sellalia.zhdc.ui.adapter.ZhdcTradeAdapter;
import com.sellalia.zhdc.ui.dialog.HoldingInfo;
import com.sellalia.zhdc.ui.dialog.SectionInfo;
import com.sellalia.zhdc.ui.layout.ZhdcListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 行情、持仓beta值与买卖下单的公共基类
 */
public abstract class BaseZhdcActivity extends BaseActivity {
    public static final String TAG = "BaseZhdcActivity";

    public TextView titleView;
    public TextView monthView;
    public PopupWindow monthPopup;
    public TextView nameView;
    public TextView nowPriceView;
    public TextView fdView;
    public TextView zdView;
    /**
     * Anchor view for the month popup; clickListener passes it to showAtLocation, which needs a
     * view's window to attach the popup.
     */
    public View spaceView;
    /**
     * Hidden once the first full list reply is handled in processMessage.
     */
    public ProgressBar progressBar;

    // 购入
    public TextView buyPriceView;
    public TextView buyNameView;
    /**
     * Label of the buy price choice, either a named price, a mode label or a typed number. The
     * matching buyPriceCode is "0" for named prices and typed numbers and "2" to "9" for modes,
     * and only "0" is treated as a limit order.
     */
    public String buyPriceType;
    public String buyPriceCode;
    public LinearLayout leftLayout;
    public TextView buyQtyView;
    public ZhdcTradeAdapter buyAdapter;
    /**
     * Number of order replies the buy side of the last submission will produce: 1 for a single
     * order, or the batch count set by OrderSplitHandler.
     */
    public int buyPendingCount;

    public ZhdcTradeAdapter pendingAdapter;
    //当前合约
    public UnderlyingItem selectedContract;

    // 卖出
    public LinearLayout rightLayout;
    public TextView sellPriceView;
    public TextView sellNameView;
    public String sellPriceType;
    public String sellPriceCode;
    public TextView sellQtyView;
    public ZhdcTradeAdapter sellAdapter;
    public int sellPendingCount;

    /**
     * Shared index into both buyItems and sellItems, so the two lists must stay the same length;
     * -1 makes refreshOrderQty skip both quantity fields.
     */
    public int selectedIndex = -1;//选中行

    /**
     * Row lists rebuilt by QuoteUtils.buildDepthItems on every list update and drawn by the
     * subclass; copy-on-write iteration works on a snapshot, so a rebuild cannot break an
     * iteration already running.
     */
    public CopyOnWriteArrayList<SparseArray<PriceData>> mList = new CopyOnWriteArrayList<>();
    public CopyOnWriteArrayList<SparseArray<PriceData>> mLeftList = new CopyOnWriteArrayList<>();
    /**
     * Receives the depth items from buildDepthItems and then the level items that updateQuoteList
     * appends.
     */
    public CopyOnWriteArrayList<PriceData> quoteList = new CopyOnWriteArrayList<>();
    //beta
    double beta = 0;//beta值
    private TextView betaValueView;
    /**
     * One-shot flag: scrollToSelected clears it, and choosing a month sets it again so the next
     * list draw scrolls once more.
     */
    public boolean needScroll = true;//是否需要滚动到选中行
    /**
     * Holding read from the intent extra "1". Its code is parsed as the total value, and its
     * positions, direction, amount and account drive the beta and the quantity scaling.
     */
    private HoldingInfo extraContract;
    /**
     * -1 means no reply has been counted for the current submission; otherwise it holds the number
     * of replies still expected.
     */
    public int pendingOrderCounter = -1;//剩余未返回的委托计数
    /**
     * Field ids from preferences, shared by both adapters and copied into every page request.
     */
    public List<Integer> monthList;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        // Only the shared header views are bound here; buyPriceView, buyQtyView, sellPriceView and
        // sellQtyView stay null in this class, which is why the detail and send methods test them
        // for null.
        spaceView = findViewById(R.id.space);
        titleView = findViewById(R.id.tv_title);
        monthView = findViewById(R.id.tv_month);
        nameView = findViewById(R.id.tv_name);
        nowPriceView = findViewById(R.id.tv_now_price);
        fdView = findViewById(R.id.tv_fd);
        zdView = findViewById(R.id.tv_zd);
        mScrollView = findViewById(R.id.scrollView);
        betaValueView = findViewById(R.id.tv_beta_value);
        progressBar = findViewById(R.id.progressBar);

        // Must be read before the adapters are built, because both adapters receive this same list
        // instance.
        monthList = app.spUtils.getTxbjFields();

        //买入
        buyAdapter = new ZhdcTradeAdapter(this, 0, monthList, clickListener);

        //卖出
        sellAdapter = new ZhdcTradeAdapter(this, 1, monthList, clickListener);
    }

    @Override
    protected void initLogic() {
        extraContract = (HoldingInfo) getIntent().getSerializableExtra("1");

        // A missing or blank preference falls back to the "对手价" label for both sides.
        String dpName = app.spUtils.getString("dp_name");
        if (TextUtils.isEmpty(dpName) || TextUtils.isEmpty(dpName.trim())) {
            dpName = "对手价";
        }

        buyPriceType = dpName;
        // Code "0" marks a limit price, matching how selectPriceType treats named prices.
        buyPriceCode = "0";
        sellPriceType = dpName;
        sellPriceCode = "0";

        //选中50ETF合约
        for (UnderlyingItem selectionInfo : app.mTMenu.items) {
            if (selectionInfo.name.equalsIgnoreCase("50ETF")) {
                selectedContract = selectionInfo;
            }
        }

        // When no item matches, currentDays stays 0 and the month popup is never built, so tapping
        // the month label would find no popup.
        if (selectedContract != null) {
            // The first month code in extraCodes is the default selection.
            currentDays = selectedContract.extraCodes.get(0);
            titleView.setText(selectedContract.name);
            monthView.setText(DateUtils.getChineseMonth(currentDays));
            initMonthPopup();
        }
        // Runs after the contract and the price defaults are set, so the subclass can rely on
        // them.
        setupData();
    }

    /**
     * Rebuilds the month picker from selectedContract.extraCodes; any popup already showing is
     * dismissed first so it is not left orphaned.
     */
    private void initMonthPopup() {
        if (monthPopup != null && monthPopup.isShowing()) {
            monthPopup.dismiss();
        }

        LinearLayout popLayout = new LinearLayout(context);
        popLayout.setOrientation(LinearLayout.VERTICAL);
        popLayout.setBackgroundResource(R.drawable.bg_popwindow);

        int i = 0;
        // Counter i gives each row's listener the index of its month in extraCodes.
        for (Integer month : selectedContract.extraCodes) {
            TextView view = new TextView(context);
            view.setPadding(0, 20, 0, 20);
            view.setGravity(Gravity.CENTER);
            // Each row combines the year-month text with the day count between that month code and
            // today.
            view.setText(DateUtils.getChineseYearMonth(month) + "(" + DateUtils.daysBetween(String.valueOf(month), DateUtils.getTodayDate()) + "天" + ")");
            view.setTextSize(20);
            view.setTextColor(getResources().getColor(android.R.color.black));
            view.setOnClickListener(new MonthClickListener(i));
            popLayout.addView(view);
            // Dividers go only between rows, so n months give n-1 dividers.
            if (i < selectedContract.extraCodes.size() - 1) {
                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(context, 1));
                lineLayoutParams.setMargins(10, 0, 10, 0);
                LinearLayout line = new LinearLayout(context);
                line.setLayoutParams(lineLayoutParams);
                line.setBackgroundColor(getResources().getColor(R.color.ql_divider));
                popLayout.addView(line);
            }
            i++;
        }
        // Width is the screen width less 40dp, and the height wraps the rows.
        monthPopup = new PopupWindow(popLayout, screenWidth - DensityUtils.dp2px(context, 40), LinearLayout.LayoutParams.WRAP_CONTENT);
        monthPopup.setOutsideTouchable(true);
        monthPopup.setFocusable(true);
        monthPopup.setAnimationStyle(R.style.PopupAnimation);
        // A background drawable (here transparent) lets the outside-touch and focus settings
        // dismiss the popup when the user taps elsewhere.
        ColorDrawable cd = new ColorDrawable(0);
        monthPopup.setBackgroundDrawable(cd);
        monthPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Restores full window opacity, undoing the 0.7 dimming that clickListener applies
                // before showing the popup.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Loads the split sizes used when one order is divided into several. Markets 1 and 18 read one
     * limit-price preference, and markets 2 and 19 read another. Any other market, or a null info,
     * leaves xjDivideNumber at its previous value.
     */
    private void loadDivideNumbers(StockInfo info) {
        if (info != null) {
            if (info != null) {
                if (info.market == 1 || info.market == 18) {
                    String num = app.spUtils.getString("dp_xj_divide_number_hushi");
                    // parseInt also throws NumberFormatException on a null string, so a missing
                    // preference falls back to the string resource default.
                    try {
                        xjDivideNumber = Integer.parseInt(num);
                    } catch (NumberFormatException e) {
                        xjDivideNumber = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_hushi));
                    }
                } else if (info.market == 2 || info.market == 19) {
                    String num = app.spUtils.getString("dp_xj_divide_number_shi");
                    try {
                        xjDivideNumber = Integer.parseInt(num);
                    } catch (NumberFormatException e) {
                        xjDivideNumber = Integer.parseInt(getString(R.string.text_xianjia_defaultnum_shengshi));
                    }
                }
            }
        }
        // The market-price split size is reloaded on every call, whatever the market.
        String num = app.spUtils.getString("dp_sj_divide_number");
        try {
            sjDivideNumber = Integer.parseInt(num);
        } catch (NumberFormatException e) {
            sjDivideNumber = Integer.parseInt(getString(R.string.text_shijia_defaultnum));
        }
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.tv_back).setOnClickListener(clickListener);
        monthView.setOnClickListener(clickListener);
        findViewById(R.id.llyt_click_fs).setOnClickListener(clickListener);
    }

    /**
     * 切换月份监听器
     */
    private class MonthClickListener implements View.OnClickListener {
        private int position;

        public MonthClickListener(int i) {
            position = i;
        }

        @Override
        public void onClick(View v) {
            monthPopup.dismiss();
            monthView.setText(DateUtils.getChineseMonth(selectedContract.extraCodes.get(position)));
            currentDays = selectedContract.extraCodes.get(position);
            // Requests the new month before the selection is cleared. requestHqData resets
            // hasLoadedData, so push updates for the old month are ignored until the new full list
            // arrives.
            requestHqData(true, currentDays);
            // Old row indexes have no meaning in the new month's list, so the selection is cleared
            // and a scroll is requested again.
            selectedIndex = -1;
            needScroll = true;
        }
    }

    /**
     * Latest header quote; openSubMain uses it when the quote area is tapped, and that tap does
     * nothing while it is null.
     */
    private StockInfo currentQuote;

    @Override
    protected void onResume() {
        super.onResume();
        requestTradeData();
        requestQuote();
        requestHqData(true, currentDays);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            // Under code 100 the argument pairs select a header quote, a full list load, a beta
            // reply or an order reply; only the full list load sets hasLoadedData.
            case 100:
                if (msg.arg1 == 10 && msg.arg2 == 145) {
                    //期权详情行情推送
                    if (msg.obj instanceof StockInfo) {
                        currentQuote = (StockInfo) msg.obj;
                        refreshQuote(currentQuote);
                    }
                } else if (msg.arg2 == 145 && msg.arg1 == 27) {
                    if (msg.obj instanceof SelectionState) {
                        hasLoadedData = true;
                        SelectionState data = (SelectionState) msg.obj;
                        Logger.info(TAG, "------------>数据加载更新----->" + data.items.size());
                        //刷新界面，隐藏进度条
                        updateQuoteList(data.items, false);
                        progressBar.setVisibility(View.GONE);
                    }
                } else if (msg.arg1 == 71 && msg.arg2 == 145) {
                    //更新beta值
                    updateBetaValue((List<SectionInfo>) msg.obj);
                } else if (msg.arg2 == 16 && msg.arg1 == 3) {
                    //委托返回
                    if (pendingOrderCounter == -1) pendingOrderCounter = buyPendingCount + sellPendingCount;

                    // The counter starts at the total of both sides' expected replies on the first
                    // reply. For example, a buy split into 3 plus a single sell gives 4, and the
                    // fourth reply finishes the submission.
                    pendingOrderCounter--;
                    if (pendingOrderCounter == 0) {//完成
                        dismissLoading();
                        pendingOrderCounter = -1;
                        // The order number shown is read from column 193 of the reply table, and
                        // it stays empty when the reply is not a RecordTable2.
                        String orderNo = "";
                        if (msg.obj instanceof RecordTable2) {
                            RecordTable2 t2 = (RecordTable2) msg.obj;
                            orderNo = t2.getString(193);
                        }
                        final DialogUtils dialog = new DialogUtils(activity, "提示", String.format("委托编号为:%s", orderNo), null, true);
                        dialog.show();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setonClick(new IClickCallBack() {
                            @Override
                            public void onClickOk() {
                                // OK opens OptionsOpenActivity and leaves the dialog open; only
                                // Cancel dismisses it, and the dialog cannot be cancelled any
                                // other way.
                                startActivity(new Intent(activity, OptionsOpenActivity.class));
                            }

                            @Override
                            public void onClickCancel() {
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;

            // Code 101 carries push updates: header quotes are always applied, but list pushes
            // only after a full load.
            case 101:
                if (msg.arg1 == 10 && msg.arg2 == 145) {
                    //期权详情行情推送
                    if (msg.obj instanceof StockInfo) {
                        currentQuote = (StockInfo) msg.obj;
                        refreshQuote(currentQuote);
                    }
                } else if (msg.arg2 == 145 && msg.arg1 == 27) {
                    // Prevents a push from drawing the list before a full load for the current
                    // month has been handled.
                    if (hasLoadedData) {
                        if (msg.obj instanceof SelectionState) {
                            SelectionState data = (SelectionState) msg.obj;
                            updateQuoteList(data.items, hasLoadedData);
                        }
                    }
                }
                break;

            // Failed orders count down the same counter, so a mix of successes and failures still
            // ends the submission. When the last reply is a failure, its message goes to
            // onDataError instead of the success dialog.
            case 102:
                if (msg.arg2 == 16 && msg.arg1 == 3) {
                    //委托返回
                    if (pendingOrderCounter == -1) pendingOrderCounter = buyPendingCount + sellPendingCount;

                    pendingOrderCounter--;
                    if (pendingOrderCounter == 0) {//完成
                        dismissLoading();
                        pendingOrderCounter = -1;
                        if (msg.obj instanceof String) {
                            onDataError((String) msg.obj);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Fills the header price, change and percentage; the percentage always uses two decimals. Any
     * exception, including a null selectedContract, is swallowed and can leave some views updated
     * and others not.
     */
    private void refreshQuote(StockInfo info) {
        try {
            PriceData data = QuoteUtils.buildPriceItem(context, info.lastPrice, info.divisor, info.decimals, info.decimals);
            nowPriceView.setText(data.text);
            nowPriceView.setTextColor(data.value);

            data = QuoteUtils.buildSignedItem(context, info.change, info.decimals, info.decimals, true);
            zdView.setText(data.text);
            zdView.setTextColor(data.value);

            data = QuoteUtils.buildSignedItem(context, info.changePercent, 2, 2, true);
            fdView.setText(data.text + "%");
            fdView.setTextColor(data.value);

            nameView.setText(selectedContract.name);
        } catch (Exception ignored) {
        }
    }

    /**
     * False from each requestHqData call until the next full list reply arrives.
     */
    private boolean hasLoadedData = false;

    /**
     * 数据加载
     *
     * @param refresh
     */
    public void updateQuoteList(List<StockInfo> dataList, boolean refresh) {

        try {
            // Any failure in this block is ignored and leaves the view unchanged.
            CopyOnWriteArrayList<StockInfo> stockInfos = new CopyOnWriteArrayList<>(dataList);

            // The list is copied first so that the depth and split steps below all work on the
            // same snapshot.
            QuoteUtils.buildDepthItems(this, stockInfos, mList, mLeftList, quoteList, monthList);
            // 买入认沽、卖出认购，与mLeftList、mList各行对应
            buyItems = QuoteUtils.splitDepthSide(stockInfos, 1);
            sellItems = QuoteUtils.splitDepthSide(stockInfos, 0);

            // Level items are appended after buildDepthItems has filled quoteList.
            List<PriceData> list = QuoteUtils.buildLevelItems(context, stockInfos);
            quoteList.addAll(list);
            // The redraw comes before the quantity refresh; refreshOrderQty reads buyItems and
            // sellItems at selectedIndex, so those lists must be filled first.
            refreshLists();
            refreshOrderQty();
        } catch (Exception e) {
        }
    }


    /**
     * Month code currently shown; 0 until a contract is found.
     */
    private int currentDays;

    /**
     * 请求当前合约指定月份的行情
     */
    public void requestHqData(boolean refresh, int extraCode) {
        // Cleared before the null check, so even a request that returns early blocks push updates.
        hasLoadedData = false;
        UnderlyingItem info = new UnderlyingItem();

        if (selectedContract == null) {
            return;
        }
        info.market = selectedContract.market;
        info.code = selectedContract.code;
        info.contractDate = extraCode;
        info.startPos = 0;
        info.requestCount = -1;

        // The shared quote connection is pointed at this activity's handler before every request.
        app.mHqNet.setHandler(handler);
        // 持仓读持仓量(8), 对手价、挂单价读买价(70)、卖价(71)
        List<Integer> fields = new ArrayList<>(monthList);
        // Copying into a new list keeps these ids out of monthList, which both adapters share;
        // appending to monthList directly would grow it on every request.
        fields.add(8);
        fields.add(70);
        fields.add(71);
        QuoteRequests.sendPageRequest(app.mHqNet, info, fields, refresh);
    }

    /**
     * Requests the header quote for the selected contract; its replies are handled in
     * processMessage.
     */
    public void requestQuote() {
        byte marketTypeSH = selectedContract.market;
        String code = selectedContract.code;
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendBoardRequest(app.mHqNet, marketTypeSH, code);
    }

    /**
     * Sends the trade request built from the holding passed in by intent.
     */
    public void requestTradeData() {
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendTradeRequest(app.mHqNet, extraContract);
    }

    //打开子页面
    private void openSubMain(int sub_index, StockInfo quote) {

        // The chosen quote is saved as Gson JSON under the preference key "hyinfo" before
        // SubMainActivity starts, with only sub_index passed in the intent.
        StockOrder stockOrder = new StockOrder();
        stockOrder.code = quote.name;
        stockOrder.market = quote.market;
        stockOrder.name = quote.code;
        SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(stockOrder));
        Intent intent = new Intent(this, SubMainActivity.class);
        intent.putExtra("sub_index", sub_index);
        startActivity(intent);
    }

    /**
     * Scrolls at most once per needScroll cycle. It first resets to the top so that screen
     * coordinates measured afterwards are stable.
     */
    public void scrollToSelected(final ZhdcListView listView, final CopyOnWriteArrayList<PriceData> list) {//滚动到当前选中项
        if (needScroll) {
            needScroll = false;
            mScrollView.scrollTo(0, 0);//滚到顶部
            // Posted so the check runs after the list has laid out its children; before that,
            // getChildAt can return null.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    for (PriceData d : list) {
                        if (d.selected) {
                            View view = listView.getChildAt(i);
                            if (view != null) {
                                int[] l = new int[2];
                                view.getLocationOnScreen(l);//绝对坐标
                                // Example: a selected row at screen y 1500 inside a scroll view
                                // 1200 high gives an offset of 300; a row already within the
                                // height gives a negative offset and no scroll. When several rows
                                // are selected, the last one wins.
                                int offset =  l[1] - mScrollView.getMeasuredHeight();
                                if (offset > 0) {
                                    mScrollView.scrollTo(0, offset);//滚到当前选中行
                                }
                            }
                        }
                        i++;
                    }
                }
            });
        }
    }

    /**
     * Opens a price keyboard above the given view. Each chosen value goes to selectPriceType,
     * which uses v to decide whether buy or sell state changes.
     */
    public void showPriceTypeDialog(final StockInfo stockInfo, final View v, View view, final String str) {
        PriceKeyboard keyboard;
        // Markets 1 and 18 pass 18 to the keyboard, and every other market passes 19.
        keyboard = new PriceKeyboard(this, str, StringUtil.isNumber(str), stockInfo.decimals, (stockInfo.market == 1 || stockInfo.market == 18) ? 18 : 19);
        keyboard.setOnValueChangeListener(new PriceKeyboard.OnValueChangeListener() {
            @Override
            public void onValueChanged(String text) {
                selectPriceType(text, stockInfo, v);
            }
        });
        keyboard.showAbove(view);
    }

    /**
     * Mode labels map to codes "2" to "9" and only change the text, while named prices and typed
     * numbers use code "0" and show a computed or typed price.
     */
    private void selectPriceType(String s, StockInfo stockInfo, View v) {
        if ("市价转限".equals(s)) {
            applyPriceMode(s, "2", v);
        } else if ("市价FOK".equals(s)) {
            applyPriceMode(s, "3", v);
        } else if ("市价IOC".equals(s)) {
            applyPriceMode(s, "4", v);
        } else if ("对方最优价".equals(s)) {
            applyPriceMode(s, "5", v);
        } else if ("本方最优价".equals(s)) {
            applyPriceMode(s, "6", v);
        } else if ("即时成交剩余撤销".equals(s)) {
            applyPriceMode(s, "7", v);
        } else if ("五档即成剩撤".equals(s)) {
            applyPriceMode(s, "8", v);
        } else if ("全额成交或撤销".equals(s)) {
            applyPriceMode(s, "9", v);
        } else if ("对手价".equals(s) || "挂单价".equals(s) || "涨停价".equals(s) || "跌停价".equals(s)) {
            applyPriceType(s, "0", stockInfo, v);
        }

        // Typed numeric values also use code "0", so they are treated as limit prices.
        if (StringUtil.isNumber(s)) {
            applyPriceType(s, "0", stockInfo, v);
        }
    }

    /**
     * Records the side's code and label, then shows either the typed number or a price taken from
     * the quote. The v id must be the buy or sell price view.
     */
    private void applyPriceType(String s, String type, StockInfo item, View v) {
        PriceData data;
        TextView priceTextView = null;
        if (v.getId() == R.id.tv_buy_price) {
            priceTextView = buyPriceView;
            buyPriceCode = type;
            buyPriceType = s;
        } else if (v.getId() == R.id.tv_sell_price) {
            priceTextView = sellPriceView;
            sellPriceCode = type;
            sellPriceType = s;
        }
        if (StringUtil.isNumber(s)) {
            priceTextView.setText(s);
        } else {
            // The buy side uses the ask for "对手价" and the bid for "挂单价", and the sell side uses
            // the reverse; the limit labels use upLimit or downLimit on both sides.
            if ("对手价".equals(s)) {
                data = getPriceInfo(item, priceTextView.getId() == R.id.tv_buy_price ? item.askPrice : item.bidPrice);
            } else if ("挂单价".equals(s)) {
                data = getPriceInfo(item, priceTextView.getId() == R.id.tv_buy_price ? item.bidPrice : item.askPrice);
            } else if ("涨停价".equals(s)) {
                data = getPriceInfo(item, item.upLimit);
            } else if ("跌停价".equals(s)) {
                data = getPriceInfo(item, item.downLimit);
            } else data = null;

            priceTextView.setText(data.text);
            priceTextView.setTextColor(data.value);
        }
    }

    /**
     * Shows a mode label in the main text colour and stores its code; no price is computed, so
     * sendBuyOrder and sendSellOrder send "0" as the price.
     */
    private void applyPriceMode(String s, String type, View v) {
        TextView priceView = null;
        if (v.getId() == R.id.tv_buy_price) {
            priceView = buyPriceView;
            buyPriceCode = type;
            buyPriceType = s;
        } else if (v.getId() == R.id.tv_sell_price) {
            priceView = sellPriceView;
            sellPriceCode = type;
            sellPriceType = s;
        }
        priceView.setTextColor(getResources().getColor(R.color.ql_text_main));
        priceView.setText(s);
    }


    /**
     * Like applyPriceType, but it also writes the item name and leaves the stored price codes
     * unchanged. An unknown label is shown as typed, in the main colour.
     */
    public void applyPriceLabels(String s, StockInfo item, TextView priceView, TextView nameView) {
        TextView priceTextView = null;
        TextView nameTextView = nameView;
        if (priceView.getId() == R.id.tv_buy_price) {
            priceTextView = buyPriceView;
        } else if (priceView.getId() == R.id.tv_sell_price) {
            priceTextView = sellPriceView;
        } else {
            nameTextView = null;
        }
        if (StringUtil.isNumber(s)) {
            priceTextView.setText(s);
            priceTextView.setTextColor(getResources().getColor(R.color.ql_text_main));
            nameTextView.setText(item.name);
        } else {
            PriceData data = null;
            int color = getResources().getColor(R.color.ql_text_main);
            if ("对手价".equals(s)) {
                data = getPriceInfo(item, priceTextView.getId() == R.id.tv_buy_price ? item.askPrice : item.bidPrice);
            } else if ("挂单价".equals(s)) {
                data = getPriceInfo(item, priceTextView.getId() == R.id.tv_buy_price ? item.bidPrice : item.askPrice);
            } else if ("涨停价".equals(s)) {
                data = getPriceInfo(item, item.upLimit);
            } else if ("跌停价".equals(s)) {
                data = getPriceInfo(item, item.downLimit);
            }
            if (data != null) {
                s = data.text;
                color = data.value;
            }
            nameTextView.setText(item.name);
            priceTextView.setText(s);
            priceTextView.setTextColor(color);
        }
    }

    /**
     * Markets 1 and 2 scale prices by divisor, and every other market uses altDivisor.
     */
    private PriceData getPriceInfo(StockInfo info, int price) {
        int divisor = info.market != 1 && info.market != 2 ? info.altDivisor : info.divisor;
        return QuoteUtils.buildPriceItem(context, price, divisor, info.decimals, info.decimals);
    }

    /**
     * Confirming the dialog triggers submitOrders for both sides.
     */
    private OrderConfirmDialog.ConfirmListener confirmListener = new OrderConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            submitOrders();
        }
    };

    /**
     * 下单确认
     */
    public void showOrderConfirm() {
        // Buy lines are added before sell lines in one list, so the dialog shows both sides
        // together.
        ArrayList<String> details = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("order_name", "提示");
        //显示确认提示信息
        buildBuyDetails(details);
        buildSellDetails(details);
        bundle.putStringArrayList("order_content", details);
        OrderConfirmDialog orderConfirmDialog = OrderConfirmDialog.newInstance(bundle);
        orderConfirmDialog.setConfirmListener(confirmListener);
        orderConfirmDialog.show(getSupportFragmentManager(), BaseZhdcActivity.class.getSimpleName());
    }

    /**
     * Split sizes for limit orders (xj) and market orders (sj), refreshed by loadDivideNumbers
     * before each use.
     */
    private int xjDivideNumber;
    public int sjDivideNumber;

    /**
     * Adds the buy confirmation lines. A quantity that is not numeric counts as 0, and an empty
     * buyItems adds nothing.
     */
    private void buildBuyDetails(ArrayList<String> details) {
        if (buyPriceView == null) {
            return;
        }
        ;
        int type = 0;
        // Only code "0" counts as a limit price; every mode code counts as a market price, which
        // picks both the label and the split size.
        switch (buyPriceCode) {
            case "0":
                type = 0;
                break;

            default:
                type = 1;
                break;
        }
        int mCount = 0;
        if (StringUtil.isNumber(buyQtyView.getText().toString())) {
            mCount = Integer.valueOf(buyQtyView.getText().toString());
        }
        if (buyItems.isEmpty()) {
            return;
        }
        StockInfo info = buyItems.get(selectedIndex);

        details.add("资金账号: " + app.qqAccountInfo.basicInfo.accountId);
        // Market 18 maps to the account market "1", and every other market maps to "19".
        String market = info.market == new Byte("18") ? "1" : "19";
        details.add(String.format("股东账号: %s", app.qqAccountInfo.findUniqueName(new Byte(market))));
        details.add(String.format("合约代码: %s(%s)", info.code, info.name));
        details.add("买卖类型：买入");
        details.add("开平类型：开仓");
        details.add(String.format("价格类型: %s", type == 0 ? "限价" : "市价"));
        details.add("委托价格: " + buyPriceView.getText().toString());
        details.add("委托数量: " + mCount);
        // Split sizes depend on the item's market, so they must be loaded before the split check
        // below.
        loadDivideNumbers(info);
        if (type == 0 && app.spUtils.getBoolean("dp_is_xj_divide", false)) {
            addSplitDescription(details, mCount, xjDivideNumber);
        } else if (type != 0 && app.spUtils.getBoolean("dp_is_sj_divide", false)) {
            addSplitDescription(details, mCount, sjDivideNumber);
        }
    }

    /**
     * Same steps as buildBuyDetails for the sell side, without the empty-list check before reading
     * sellItems.
     */
    private void buildSellDetails(ArrayList<String> details) {
        if (sellPriceView == null) {
            return;
        }
        ;
        int type = 0;
        switch (sellPriceCode) {
            case "0":
                type = 0;
                break;

            default:
                type = 1;
                break;
        }
        int mCount = 0;
        if (StringUtil.isNumber(sellQtyView.getText().toString())) {
            mCount = Integer.valueOf(sellQtyView.getText().toString());
        }
        StockInfo info = sellItems.get(selectedIndex);

        details.add("资金账号: " + app.qqAccountInfo.basicInfo.accountId);
        String market = info.market == new Byte("18") ? "1" : "19";
        details.add(String.format("股东账号: %s", app.qqAccountInfo.findUniqueName(new Byte(market))));
        details.add(String.format("合约代码: %s(%s)", info.code, info.name));
        details.add("买卖类型: 卖出");
        details.add("开平类型: 开仓");
        details.add(String.format("价格类型:%s", type == 0 ? "限价" : "市价"));
        details.add("委托价格: " + sellPriceView.getText().toString());
        details.add("委托数量: " + mCount);
        loadDivideNumbers(info);
        if (type == 0 && app.spUtils.getBoolean("dp_is_xj_divide", false)) {
            addSplitDescription(details, mCount, xjDivideNumber);
        } else if (type != 0 && app.spUtils.getBoolean("dp_is_sj_divide", false)) {
            addSplitDescription(details, mCount, sjDivideNumber);
        }
    }

    /**
     * Adds a split line only when the quantity is above the split size. Example: 25 with size 10
     * gives a remainder of 5 and 3 orders, "前2笔每笔10张,最后1笔5张"; 20 with size 10 gives
     * "将分成2笔委托,每笔10张".
     */
    private void addSplitDescription(ArrayList<String> details, int mCount, int value) {
        if (mCount > value) {
            int remainder = mCount % value;
            int num = 0;
            if (remainder > 0) {
                num = mCount / value + 1;
            } else {
                num = mCount / value;
            }
            if (remainder == 0) {
                details.add("将分成" + num + "笔委托,每笔" + value + "张");
            } else {//总量不为单笔数量的整数倍时
                // The post-decrement writes the full count first (3) and then the lower count (2)
                // for the equal-sized orders.
                details.add("将分成" + num-- + "笔委托,前" + num + "笔每笔" + value + "张,最后1笔" + remainder + "张");
            }
        }
    }

    /**
     * The trade connection is pointed at this handler before either side sends, so every order
     * reply reaches processMessage.
     */
    private void submitOrders() {
        showLoading("委托中，请稍后...");
        app.mTradeqqNet.setHandler(handler);

        sendBuyOrder();
        sendSellOrder();
    }

    /**
     * Builds the buy order for the selected row and sends it once or in batches. The pending count
     * must be set before replies arrive, so that pendingOrderCounter starts from the right total.
     */
    private void sendBuyOrder() {
        if (buyQtyView == null) return;
        OrderRequest mOrderBean = new OrderRequest();
        StockInfo info = buyItems.get(selectedIndex);
        /**
         * 执行下单请求
         */
        mOrderBean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        mOrderBean.password = app.qqAccountInfo.basicInfo.tradePassword;
        String mrkeType = info.market == new Byte("18") ? "1" : "19";
        mOrderBean.account = app.qqAccountInfo.findUniqueName(Integer.valueOf(mrkeType));

        mOrderBean.contractCode = info.code;
        mOrderBean.market = Integer.valueOf(mrkeType);
        mOrderBean.offsetFlag = 1;
        mOrderBean.direction = 1;
        mOrderBean.securityType = 0;
        // Non-numeric text, such as a mode label, is sent as price "0".
        mOrderBean.price = StringUtil.isNumber(buyPriceView.getText().toString()) ? buyPriceView.getText().toString() : "0";
        mOrderBean.priceType = Integer.valueOf(buyPriceCode);

        String type = buyPriceCode;
        int count = 0;
        if (StringUtil.isNumber(buyQtyView.getText().toString())) {
            count = Integer.valueOf(buyQtyView.getText().toString());
        }
        int itemType;
        switch (type) {
            case "0":
                itemType = 0;
                break;

            default:
                itemType = 1;
                break;
        }

        loadDivideNumbers(info);
        // Splitting needs the matching split preference and a quantity strictly above the split
        // size; a quantity equal to the size goes out as one order.
        if (itemType == 0 && app.spUtils.getBoolean("dp_is_xj_divide", false) && count > xjDivideNumber) {//限价
            new OrderSplitHandler(mOrderBean, xjDivideNumber, count, buyQtyView).start();
        } else if (itemType != 0 && app.spUtils.getBoolean("dp_is_sj_divide", false) && count > sjDivideNumber) {//市价
            new OrderSplitHandler(mOrderBean, sjDivideNumber, count, buyQtyView).start();
        } else {//不拆单时
            buyPendingCount = 1;//单笔委托
            mOrderBean.quantity = count;
            app.mTradeqqNet.sendOrderBean(16, 3, mOrderBean);
        }
    }

    /**
     * Mirrors sendBuyOrder for the sell side, with direction 2 instead of 1.
     */
    private void sendSellOrder() {
        if (sellQtyView == null) return;
        OrderRequest mOrderBean = new OrderRequest();
        StockInfo info = sellItems.get(selectedIndex);
        mOrderBean.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        mOrderBean.password = app.qqAccountInfo.basicInfo.tradePassword;
        String mrkeType = info.market == new Byte("18") ? "1" : "19";
        mOrderBean.account = app.qqAccountInfo.findUniqueName(Integer.valueOf(mrkeType));

        mOrderBean.contractCode = info.code;
        mOrderBean.market = Integer.valueOf(mrkeType);
        mOrderBean.offsetFlag = 1;
        mOrderBean.direction = 2;
        mOrderBean.securityType = 0;
        mOrderBean.price = StringUtil.isNumber(sellPriceView.getText().toString()) ? sellPriceView.getText().toString() : "0";
        mOrderBean.priceType = Integer.valueOf(sellPriceCode);
        // Non-numeric quantity text is sent as 0.
        String num = StringUtil.isNumber(sellQtyView.getText().toString()) ? sellQtyView.getText().toString() : "0";

        String type = sellPriceCode;
        int count = Integer.valueOf(num);
        int itemType;
        switch (type) {
            case "0":
                itemType = 0;
                break;

            default:
                itemType = 1;
                break;
        }

        loadDivideNumbers(info);
        if (itemType == 0 && app.spUtils.getBoolean("dp_is_xj_divide", false) && count > xjDivideNumber) {//限价
            new OrderSplitHandler(mOrderBean, xjDivideNumber, count, sellQtyView).start();
        } else if (itemType != 0 && app.spUtils.getBoolean("dp_is_sj_divide", false) && count > sjDivideNumber) {//市价
            new OrderSplitHandler(mOrderBean, sjDivideNumber, count, sellQtyView).start();
        } else {//不拆单时
            mOrderBean.quantity = Integer.valueOf(num);
            app.mTradeqqNet.sendOrderBean(16, 3, mOrderBean);
            sellPendingCount = 1;//单笔委托
        }
    }

    /**
     * Sends one order as several timed requests on the looper of the thread that creates it. Each
     * message's what value is the number of requests still to send, and every request reuses the
     * same OrderRequest with a new quantity.
     */
    private class OrderSplitHandler extends Handler {

        private OrderRequest mOrderBean;
        private int num;//委托次数
        private final int splitNumber;
        private int totalCount;
        private int mTime;

        public OrderSplitHandler(OrderRequest orderBean, int splitNumber, int count, View view) {
            this.splitNumber = splitNumber;
            this.mOrderBean = orderBean;
            this.num = count;
            totalCount = count;
            // Rounds up: 25 with split size 10 gives 3 requests, and 20 gives 2.
            if (num % splitNumber > 0) {
                num = num / splitNumber + 1;
            } else {
                num = num / splitNumber;
            }
            // Compares view identity to tell which side's pending count gets the batch total.
            if (view != null && view == buyQtyView) {
                buyPendingCount = num;
            }
            if (view != null && view == sellQtyView) {
                sellPendingCount = num;
            }
            // The delay between requests comes from the "dp_time" preference, 200 ms by default.
            mTime = app.spUtils.getInt("dp_time", 200);
        }

        @Override
        public void handleMessage(Message msg) {
            // Trace for 25 with size 10: what 3 and what 2 each send (25-5)/2 = 10, what 1 sends
            // the remainder 5, and what 0 stops the chain.
            if (msg.what != 0) {
                if (totalCount % splitNumber > 0) {
                    if (msg.what == 1) {//最后一笔
                        mOrderBean.quantity = totalCount % splitNumber;
                    } else {//其它
                        mOrderBean.quantity = (totalCount - totalCount % splitNumber) / (num - 1);
                    }
                } else {
                    // With no remainder, every request carries an equal share, e.g. 20/2 = 10.
                    mOrderBean.quantity = totalCount / num;
                }
                app.mTradeqqNet.setHandler(handler);
                app.mTradeqqNet.sendOrderBean(16, 3, mOrderBean);
                Logger.debug("trace1", "" + mOrderBean.quantity);
                Logger.debug("trace1", "num=" + msg.what);
                Logger.debug("trace1", "mOrderBean=" + mOrderBean.quantity);
                // Schedules the next countdown step; the step that sends the last request queues a
                // what of 0, which ends the chain.
                sendEmptyMessageDelayed(msg.what - 1, mTime);
            } else {
                removeMessages(msg.what);
            }
            super.handleMessage(msg);
        }

        public void start() {
            // Starts the countdown at the number of orders; each message, handled after the
            // delay, sends one order and queues the next.
            sendEmptyMessageDelayed(num, mTime);
        }
    }

    /**
     * 更新BETA值
     */
    public void updateBetaValue(List<SectionInfo> info) {
        // Sums each position's rescaled ratio weighted by its share of the total, then applies the
        // inverse scaling when amount is 1. The result is shown with five decimals and drives the
        // quantities.
        beta = 0;
        ArrayList<LoginInfo> positions = extraContract.positions;
        Double totalCount = Double.valueOf(extraContract.code);
        //计算beta
        for (LoginInfo position : positions) {
            double ratio = 0;
            for (SectionInfo sectionInfo : info) {
                // If several sections match a position, the last one wins; if none match, the
                // ratio stays 0 and that position adds nothing.
                if (position.accountName.equals(sectionInfo.subtitle)) {
                    // Maps a raw value r to (r-0.33)/0.67, e.g. 0.66 becomes about 0.4925, using
                    // the holding's direction to index the section details.
                    ratio = (sectionInfo.details.get(extraContract.direction).ratio - 0.33) / 0.67;
                }
            }
            // A non-numeric position count counts as 0, and a total of 0 skips every position, so
            // beta stays 0.
            double selfCount = StringUtil.isNumber(position.nonce) ? Double.valueOf(position.nonce) : 0;
            if (totalCount != 0) {
                beta += ratio * (selfCount / totalCount);
            }
        }

        // With amount 1 the rescaling is undone: a single full position with r 0.66 gives back
        // 0.33+0.67×0.4925 ≈ 0.66.
        if (extraContract.amount == 1) {
            beta = 0.33 + 0.67 * beta;
        }
        try {
            String s = String.format("%.5f", beta);
            betaValueView.setText(s);
        } catch (Exception e) {
            betaValueView.setText("0.00000");
        }
        // Quantities are recomputed at once, since they depend on the new beta.
        refreshOrderQty();
    }

    /**
     * 刷新委托数量: 组合市值 / (标的价格 × 合约单位) × beta × 对冲比例
     */
    public void refreshOrderQty() {
        // Example: a total of 1,000,000, an underlying price of 2.5 and a contract unit of 10000
        // give 40; beta 0.8 gives 32, and factor 0.75 gives 24. The cast truncates toward zero.
        Double totalCount = Double.valueOf(extraContract.code);
        if (sellQtyView != null && selectedIndex != -1) {
            StockInfo item = sellItems.get(selectedIndex);
            // The price is passed through formatPrice with the item's decimals, so the rounded
            // display value is what gets divided.
            double price = Double.valueOf(NumberUtils.formatPrice((float) item.underlyingPrice, item.decimals, item.decimals));
            int count = (int) ((totalCount / (price * item.contractUnit)) * beta * getRatioFactor());
            sellQtyView.setText(String.valueOf(count));
        }
        if (buyQtyView != null && selectedIndex != -1) {
            StockInfo item = buyItems.get(selectedIndex);
            double price = Double.valueOf(NumberUtils.formatPrice((float) item.underlyingPrice, item.decimals, item.decimals));
            int count = (int) ((totalCount / (price * item.contractUnit)) * beta * getRatioFactor());
            buyQtyView.setText(String.valueOf(count));
        }

    }

    //档位对应的下单比例
    private double getRatioFactor() {

        // Level "0" gives a factor of 1.0, "1" gives 0.75, "2" gives 0.5 and "3" gives 0.25.
        if (StringUtil.isNumber(extraContract.account)) {

            if (extraContract.account.equals("0")) {
                return 1.0;
            } else if (extraContract.account.equals("1")) {
                return 0.75;
            } else if (extraContract.account.equals("2")) {
                return 0.5;
            } else if (extraContract.account.equals("3")) {
                return 0.25;
            }
        }
        // Any other or non-numeric level gives 0, which makes both computed quantities 0.
        return 0.00;
    }

    /**
     * Items for each side of the selected row, replaced by updateQuoteList and indexed by
     * selectedIndex.
     */
    public List<StockInfo> sellItems;
    public List<StockInfo> buyItems;
    public ScrollView mScrollView;

    {//卖出
        // Starts as an empty list so that code reading it before the first load does not see null.
        sellItems = new ArrayList<>();
    }

    {//买入
        buyItems = new ArrayList<>();
    }

    /**
     * Shared click handler; ids it does not handle go to the subclass's click.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tv_month:
                    // Dims the window before the popup shows; the popup's dismiss listener
                    // restores full opacity.
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 0.7f;
                    getWindow().setAttributes(lp);
                    monthPopup.showAtLocation(spaceView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    break;
                case R.id.tv_back:
                    finish();
                    break;
                case R.id.llyt_add_view:
                    // The view's tag must hold the StockInfo for that row, or the cast fails.
                    StockInfo item = (StockInfo) v.getTag();
                    openSubMain(2, item);
                    break;
                case R.id.llyt_click_fs:
                    if (currentQuote != null) openSubMain(2, currentQuote);
                    break;

                default:
                    click(v);
                    break;
            }
        }
    };

    /**
     * Receives every click whose view id clickListener does not handle itself.
     */
    public abstract void click(View v);

    /**
     * Called after each list update, once mList, mLeftList, quoteList, buyItems and sellItems have
     * been rebuilt.
     */
    public abstract void refreshLists();

    /**
     * Called at the end of initLogic, after the contract, month and price defaults are set.
     */
    public abstract void setupData();

}
