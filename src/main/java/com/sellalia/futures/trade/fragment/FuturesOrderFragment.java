/*
 * Runs a futures order-entry screen: a code typed in the code box, or received through an
 * AuthToken event, is sent to the quote handler as a lookup. The results either fill a pick list
 * or are matched automatically. The chosen contract is then stored, its quote is requested, and
 * onQuote fills the price panel. The four order buttons copy the box values into one shared
 * OrderRequest and hand it to the order presenter. Four radio tabs switch child fragments inside
 * fl_query under a sliding cursor. Both presenters are built in initData, registered in onResume
 * and unregistered in onPause, so initData must have run before the first resume.
 */
package com.sellalia.futures.trade.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.constant.TradeCodes;
import com.sellalia.futures.trade.request.OrderRequest;
import com.sellalia.futures.trade.model.AuthToken;
import com.sellalia.futures.trade.presenter.OrderPlacePresenter;
import com.sellalia.futures.trade.view.FundQueryView;
import com.sellalia.hq.callback.QuoteCallback;
import com.sellalia.hq.callback.QuoteListCallback;
import com.sellalia.hq.handler.HqMessageHandler;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 委托
 */
public class FuturesOrderFragment extends BaseFragment implements FundQueryView, QuoteCallback, QuoteListCallback {

    private static final String TAG = "FuturesOrderFragment";

    /**
     * showFundList writes its strings into these three views by position, so it relies on
     * receiving no more than three entries.
     */
    private List<TextView> moneyViews = new ArrayList<>();

    /**
     * Created in initData and registered only between onResume and onPause, so fund and order
     * callbacks reach this view only while it is resumed.
     */
    private OrderPlacePresenter presenter = null;

    //游标偏移量
    private int cursorOffset = 0;
    //分页title
    private String[] tabTitles = new String[]{"持仓", "撤单", "委托", "成交"};
    //游标宽度
    private int cursorWidthDp = 60;
    //当前的位置
    private int currentTab = -1;

    /**
     * Index i holds the page for tabTitles[i] and for the radio button whose id is i;
     * TabChangeListener uses checkedId directly as an index here.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private TypedListAdapter<StockInfo> codeAdapter = null;

    private HqMessageHandler<FuturesOrderFragment> hqPresenter = null;

    /**
     * Set to false only by onEvent and set back to true after one automatic match in onQuoteList;
     * the empty-result branch there leaves it unchanged.
     */
    private boolean isClickSelf = true; //true表示用户手动输入代码，false表示代码由事件传入，需自动匹配
    /**
     * Assigned only in onQuote when isSuccess is false; the price +/- buttons pass it to
     * NumberUtils so steps follow the contract's precision.
     */
    private int priceDecimals; //小数点位数

    /**
     * A single instance reused for every order: saveContract sets marketCode, and each button
     * click overwrites code, price, volume, price type and direction before the request is sent.
     */
    private OrderRequest orderParams = new OrderRequest();

    //View声明处
    private TextView tv_now, tv_zd, tv_zf;
    private EditText et_price, et_hand;
    private EditText et_code;
    private TextView tv_price_del, tv_price_add, tv_hand_del, tv_hand_add;
    private Button btn_buyOpen, btn_SellOpen, btn_buyFlat, btn_sellFlat;
    private RadioGroup rl_tab; //分页
    private ImageView cursor;//游标
    private TextView tv_buy_price, tv_buy_num, tv_sell_price, tv_sell_num;
    private TextView tv_hqinfo1, tv_hqinfo2, tv_hqinfo3, tv_hqinfo4, tv_hqinfo5;
    private TextView tv_hqinfo6, tv_hqinfo7, tv_hqinfo8, tv_hqinfo9, tv_hqinfo10;
    private ListView lv_code;
    private LinearLayout ll_order_oper, ll_code_table, ll_main_fourkey;


    /**
     * Finds the views and attaches their listeners; initData later adds tabs to rl_tab, so it
     * depends on the lookups made here.
     */
    @Override
    public void initViews() {
        moneyViews.add((TextView) rootView.findViewById(R.id.tv_money1));
        moneyViews.add((TextView) rootView.findViewById(R.id.tv_money2));
        moneyViews.add((TextView) rootView.findViewById(R.id.tv_money3));

        //代码
        et_code = (EditText) rootView.findViewById(R.id.et_code);
        // Every edit to the code box, whether typed or set in code, triggers a code lookup through
        // codeListener.
        et_code.addTextChangedListener(codeListener);

        //买卖盘数据
        tv_buy_price = (TextView) rootView.findViewById(R.id.tv_buy_price);
        tv_buy_num = (TextView) rootView.findViewById(R.id.tv_buy_num);
        tv_sell_price = (TextView) rootView.findViewById(R.id.tv_sell_price);
        tv_sell_num = (TextView) rootView.findViewById(R.id.tv_sell_num);
        //行情指标

        tv_hqinfo1 = (TextView) rootView.findViewById(R.id.tv_hqinfo1);
        tv_hqinfo2 = (TextView) rootView.findViewById(R.id.tv_hqinfo2);
        tv_hqinfo3 = (TextView) rootView.findViewById(R.id.tv_hqinfo3);

        tv_hqinfo4 = (TextView) rootView.findViewById(R.id.tv_hqinfo4);
        tv_hqinfo5 = (TextView) rootView.findViewById(R.id.tv_hqinfo5);
        tv_hqinfo6 = (TextView) rootView.findViewById(R.id.tv_hqinfo6);

        tv_hqinfo7 = (TextView) rootView.findViewById(R.id.tv_hqinfo7);
        tv_hqinfo8 = (TextView) rootView.findViewById(R.id.tv_hqinfo8);
        tv_hqinfo9 = (TextView) rootView.findViewById(R.id.tv_hqinfo9);
        tv_hqinfo10 = (TextView) rootView.findViewById(R.id.tv_hqinfo10);

        //当前价格
        tv_now = (TextView) rootView.findViewById(R.id.tv_now);
        //涨跌幅度 涨跌幅
        tv_zd = (TextView) rootView.findViewById(R.id.tv_zd);
        tv_zf = (TextView) rootView.findViewById(R.id.tv_zf);

        //委托价格 委托数量
        et_price = (EditText) rootView.findViewById(R.id.et_price);
        tv_price_del = (TextView) rootView.findViewById(R.id.tv_price_del);
        tv_price_add = (TextView) rootView.findViewById(R.id.tv_price_add);
        tv_price_del.setOnClickListener(priceItemClickListener);
        tv_price_add.setOnClickListener(priceItemClickListener);

        et_hand = (EditText) rootView.findViewById(R.id.et_hand);
        tv_hand_del = (TextView) rootView.findViewById(R.id.tv_hand_del);
        tv_hand_add = (TextView) rootView.findViewById(R.id.tv_hand_add);
        tv_hand_del.setOnClickListener(handItemClickListener);
        tv_hand_add.setOnClickListener(handItemClickListener);
        //买卖操作
        ll_main_fourkey = (LinearLayout) rootView.findViewById(R.id.ll_main_fourkey);
        ll_main_fourkey.setVisibility(View.VISIBLE);

        btn_buyOpen = (Button) rootView.findViewById(R.id.btn_buyOpen);
        btn_SellOpen = (Button) rootView.findViewById(R.id.btn_SellOpen);
        btn_buyFlat = (Button) rootView.findViewById(R.id.btn_buyFlat);
        btn_sellFlat = (Button) rootView.findViewById(R.id.btn_sellFlat);
        // All four order buttons share one listener, which tells them apart by view id.
        btn_buyOpen.setOnClickListener(orderOnClickListener);
        btn_SellOpen.setOnClickListener(orderOnClickListener);
        btn_buyFlat.setOnClickListener(orderOnClickListener);
        btn_sellFlat.setOnClickListener(orderOnClickListener);

        //分页
        rl_tab = (RadioGroup) rootView.findViewById(R.id.rl_tab);
    }

    @Override
    public void initData() {

        presenter = new OrderPlacePresenter(this);
        hqPresenter = new HqMessageHandler<>(this);

        // initTabs runs last because it selects tab 0, and that fires TabChangeListener, which
        // needs the fragments and cursor to exist.
        initCodeList();

        initTabs();
    }

    private void initCodeList() {
        ll_order_oper = (LinearLayout) rootView.findViewById(R.id.ll_order_oper);
        ll_code_table = (LinearLayout) rootView.findViewById(R.id.ll_code_table);
        lv_code = (ListView) rootView.findViewById(R.id.lv_code);
        // Each row of the candidate list shows the contract code, its name and its market number.
        codeAdapter = new TypedListAdapter<StockInfo>(context, R.layout.ql_item_listview_code) {
            @Override
            protected void bindViewHolder(AdapterViewHolder h, StockInfo item) {
                h.setText(R.id.tv_code, item.code);
                h.setText(R.id.tv_name, item.name);
                h.setText(R.id.tv_market, String.valueOf(item.market));
            }
        };
        lv_code.setAdapter(codeAdapter);
        lv_code.setOnItemClickListener(codeItemClickListener);
    }

    private void initTabs() {
        initFragments();
        // A selector color state list, so the checked tab is drawn in a different color from the
        // others.
        ColorStateList color = cn.feng.skin.manager.loader.SkinManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        int length = tabTitles.length;
        for (int i = 0; i < length; i++) {
            RadioButton rb = new RadioButton(context);
            // The id equals the tab index, which lets the checked-change callback use checkedId as
            // both the fragment index and the cursor position multiplier.
            rb.setId(i);
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setGravity(Gravity.CENTER);
            rb.setText(tabTitles[i]);
            rb.setTextColor(color);
            rb.setTextSize(18f);
            // Tabs split the screen width evenly; for example, a 1080 px screen gives each of the
            // four tabs 270 px.
            rl_tab.addView(rb, screenWidth / length, RadioGroup.LayoutParams.MATCH_PARENT);
        }
        // The listener is attached before selectTab(0) so that the initial check also shows the
        // first fragment and moves the cursor.
        rl_tab.setOnCheckedChangeListener(new TabChangeListener());
        initCursor();
        selectTab(0);
    }


    /**
     * 初始化游标
     */
    private void initCursor() {
        cursor = (ImageView) rootView.findViewById(R.id.cursor);
        tabWidth = screenWidth / tabTitles.length;
        // Centers the cursor image under a tab; with a 270 px tab and 60 dp equal to 180 px at
        // density 3, the offset is (270 - 180) / 2 = 45 px.
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp)) / 2f);
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursor.setImageMatrix(matrix);
    }

    private int tabWidth; //tab宽度

    /**
     * Checking the button fires TabChangeListener, which does the actual switch; an index with no
     * child gives null, which fails the instanceof test, so nothing happens.
     */
    private void selectTab(final int index) {
        try {
            View v = rl_tab.getChildAt(index);
            if (v instanceof RadioButton) {
                ((RadioButton) v).setChecked(true);
            }
        } catch (Exception e) {
            Logger.error(TAG, "changeIndex--->" + e.toString());
        }
    }

    /**
     * 初始化Fragments
     */
    private void initFragments() {
        // Cleared first so a repeated call does not append a second set; the order must match
        // tabTitles, and the three query pages differ only by the argument passed to newInstance.
        fragments.clear();

        fragments.add(new FuturesPositionFragment());
        fragments.add(FuturesQueryFragment.newInstance(0));
        fragments.add(FuturesQueryFragment.newInstance(1));
        fragments.add(FuturesQueryFragment.newInstance(2));
    }

    @Override
    public void showFundList(List<String> fundInfoList) {
        int i = 0;
        for (String money : fundInfoList) {
            moneyViews.get(i++).setText(money);
        }
    }

    @Override
    public void showError(String msg) {
        showMessage(msg);
    }

    @Override
    public void showLoading() {
        showLoading("委托中,请稍后...");
    }

    @Override
    public void hideLoading() {
        dismissLoading();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_order_qh;
    }

    @Override
    public void onResume() {
        super.onResume();

        // initOrder is called on every resume, not just the first, after the presenter is
        // registered.
        presenter.register();
        presenter.initOrder();
        hqPresenter.register();
    }

    @Override
    public void onPause() {
        super.onPause();

        presenter.unregister();
        hqPresenter.unregister();
    }

    /**
     * 代码查询结果返回
     */
    @Override
    public void onQuoteList(List<StockInfo> stockInfoList) {
        // No matches: hide the candidate list and bring back the order panel.
        if (stockInfoList == null || stockInfoList.size() == 0) {
            ll_code_table.setVisibility(View.GONE);
            ll_order_oper.setVisibility(View.VISIBLE);
            return;
        }
        Logger.debug(TAG, "showHq11Info--->size:" + stockInfoList.size());

        // For typed input, the matches replace the order panel as a selectable list, and
        // codeItemClickListener handles the pick.
        if (isClickSelf) {
            ll_code_table.setVisibility(View.VISIBLE);
            ll_order_oper.setVisibility(View.GONE);
            codeAdapter.replaceItems(stockInfoList);
        } else {
            // For event-supplied input, the first result whose trimmed code equals the box text
            // ignoring case is chosen, e.g. box "ab1" matches "AB1 ". If nothing matches, no
            // contract is saved and no quote is requested.
            String code = et_code.getText().toString().trim();
            Logger.debug(TAG, "code--->" + code);
            for (StockInfo stockInfo : stockInfoList) {
                Logger.debug(TAG, "zqdm--->" + stockInfo.code);
                if (code.equalsIgnoreCase(stockInfo.code.trim())) {
                    saveContract(stockInfo);
                    hqPresenter.sendRequest(stockInfo.market, stockInfo.code);
                    break;
                }
            }
            isClickSelf = true;
        }
    }
    /**
     * 行情返回
     **/
    @Override
    public void onQuote(boolean isSuccess, StockInfo stockInfo) {
        // 买入价
        PriceData buyPrice = QuoteUtils.buildPriceItem(context, stockInfo.bidPrice, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
        tv_buy_price.setText(buyPrice.text);
        tv_buy_price.setTextColor(buyPrice.value);
        tv_buy_num.setText(String.valueOf(stockInfo.bidSize));

        // 卖出价
        PriceData sellPrice = QuoteUtils.buildPriceItem(context, stockInfo.askPrice, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
        tv_sell_price.setText(sellPrice.text);
        tv_sell_price.setTextColor(sellPrice.value);
        tv_sell_num.setText(String.valueOf(stockInfo.askSize));


        // 最新价格 和 涨跌 base
        PriceData pdNow = QuoteUtils.buildPriceItem(context, stockInfo.lastPrice, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
        tv_now.setText(pdNow.text);
        tv_now.setTextColor(pdNow.value);

        // Status -2 shows the down arrow and 0 shows the up arrow; any other status leaves
        // whatever drawable was set before.
        switch (pdNow.status) {
            case -2:
                tv_now.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
                break;
            case 0:
                tv_now.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
                break;
        }

        // When isSuccess is false, the order price box is overwritten with the last price and the
        // caret is put after it; otherwise the user's price is kept.
        if (!isSuccess) {
            et_price.setText(pdNow.text);
            et_price.setSelection(pdNow.text.length());
            priceDecimals = stockInfo.decimals;
        }

        // 涨幅 和 涨幅比
        PriceData pdZD = QuoteUtils.buildSignedItem(context, stockInfo.change, stockInfo.decimals, stockInfo.decimals, true);
        tv_zd.setText(pdZD.text);
        tv_zd.setTextColor(pdZD.value);
        // The change percentage is always shown with two decimals and a trailing "%".
        PriceData pdZF = QuoteUtils.buildSignedItem(context, stockInfo.changePercent, 2, 2, true);
        tv_zf.setText(pdZF.text + "%");
        tv_zf.setTextColor(pdZF.value);

        // Current volume and open interest are formatted with zero decimal places.
        PriceData pdNowNum = QuoteUtils.buildPriceItem(context, stockInfo.currentVolume, stockInfo.preClose, stockInfo.decimals, 0);
        tv_hqinfo3.setText(pdNowNum.text);
        tv_hqinfo3.setTextColor(pdNowNum.value);

        PriceData pdSumHands = QuoteUtils.buildPriceItem(context, stockInfo.volume, stockInfo.preClose, 4, 0);
        tv_hqinfo5.setText(pdSumHands.text);
        tv_hqinfo5.setTextColor(pdSumHands.value);

        PriceData pdPosition = QuoteUtils.buildPriceItem(context, stockInfo.openInterest, stockInfo.preClose, stockInfo.decimals, 0);
        tv_hqinfo7.setText(pdPosition.text);
        tv_hqinfo7.setTextColor(pdPosition.value);

        // Previous close is shown as plain formatted text, with no color set from a PriceData.
        tv_hqinfo8.setText(NumberUtils.formatPrice((float) stockInfo.preClose, stockInfo.decimals, stockInfo.decimals));

        PriceData pdHigh = QuoteUtils.buildPriceItem(context, stockInfo.high, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
        tv_hqinfo9.setText(pdHigh.text);
        tv_hqinfo9.setTextColor(pdHigh.value);

        PriceData pdLow = QuoteUtils.buildPriceItem(context, stockInfo.low, stockInfo.preClose, stockInfo.decimals, stockInfo.decimals);
        tv_hqinfo10.setText(pdLow.text);
        tv_hqinfo10.setTextColor(pdLow.value);
    }


    /**
     * Slides the cursor and shows the fragment for the checked tab, hiding the previous one
     * instead of replacing it, so each page keeps its state.
     */
    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            //游标动画
            TranslateAnimation anim = new TranslateAnimation(tabWidth * currentTab, tabWidth * checkedId, 0, 0);
            // fillAfter keeps the cursor at its end position, on top of the initial cursorOffset
            // matrix translation.
            anim.setFillAfter(true);
            anim.setDuration(300);
            cursor.startAnimation(anim);
            //显示对应的Fragment
            if (currentTab != checkedId) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (currentTab != -1) {
                    ft.hide(fragments.get(currentTab));
                }
                // A page is added to fl_query only the first time it is shown; after that it is
                // only hidden and shown.
                if (!fragments.get(checkedId).isAdded()) {
                    ft.add(R.id.fl_query, fragments.get(checkedId));
                }
                ft.show(fragments.get(checkedId)).commitAllowingStateLoss();
                // Updated only when the tab really changes, so the next animation starts from this
                // tab.
                currentTab = checkedId;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    // 监听器
    ///////////////////////////////////////////////////////////////////

    //代码输入框的监听事件
    private TextWatcher codeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the box restores the order panel; any other text moves the caret to the end
            // and sends a lookup, whose results come back through onQuoteList.
            String code = s.toString();
            if (TextUtils.isEmpty(code)) {//代码为空，显示默认界面
                ll_code_table.setVisibility(View.GONE);
                ll_order_oper.setVisibility(View.VISIBLE);
            } else {
                et_code.setSelection(code.length());
                hqPresenter.sendBytesRequest(code, TradeCodes.supportedCodes);
            }
        }
    };
    /**
     * Handles a pick from the candidate list by filling the code box, saving the contract and
     * requesting its quote.
     */
    private AdapterView.OnItemClickListener codeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ll_order_oper.setVisibility(View.VISIBLE);
            ll_code_table.setVisibility(View.GONE);
            // The text watcher is detached while the chosen code is written into the box, so that
            // write does not start another lookup that would reopen the list.
            et_code.removeTextChangedListener(codeListener);
            hideKeyboard(context, et_code);
            StockInfo stockInfo = codeAdapter.getItem(position);
            et_code.setText(stockInfo.code);
            saveContract(stockInfo);
            et_code.addTextChangedListener(codeListener);
            hqPresenter.sendRequest(stockInfo.market, stockInfo.code);
        }
    };

    private View.OnClickListener orderOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Values are read from the boxes at click time; the price is sent as entered text,
            // without parsing.
            orderParams.contractCode = et_code.getText().toString().trim();
            orderParams.entrustPrice = et_price.getText().toString().trim();
            String hand = et_hand.getText().toString().trim();
            // The isEmpty check is needed because isDigitsOnly returns true for an empty string;
            // "5" gives 5, while "" or "2a" gives 0.
            orderParams.volume = TextUtils.isDigitsOnly(hand) && !hand.isEmpty() ? Integer.parseInt(hand) : 0;

            // By button id, entrustPriceType is 0 for the two buy buttons and 1 for the two sell
            // buttons, and entrustDirection is 0 for the open buttons and 1 for the flat buttons;
            // any other id gets 1 and 1.
            int id = v.getId();
            if (id == R.id.btn_buyOpen) {
                orderParams.entrustPriceType = 0;
                orderParams.entrustDirection = 0;
            } else if (id == R.id.btn_SellOpen) {
                orderParams.entrustPriceType = 1;
                orderParams.entrustDirection = 0;
            } else if (id == R.id.btn_buyFlat) {
                orderParams.entrustPriceType = 0;
                orderParams.entrustDirection = 1;
            } else {
                orderParams.entrustPriceType = 1;
                orderParams.entrustDirection = 1;
            }

            presenter.placeOrder(orderParams);
        }
    };

    /**
     * Steps the price box by one tick at priceDecimals precision; an empty box is left alone.
     */
    private View.OnClickListener priceItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String wtPrice = et_price.getText().toString().trim();
            if (TextUtils.isEmpty(wtPrice)) {
                return;
            }
            Logger.info(TAG, "是数值 进行 + - :wtPrice--->" + wtPrice);
            int id = v.getId();
            if (id == R.id.tv_price_del) {
                try {
                    // A price that parses to zero is left as it is, so decrementing never goes
                    // below zero; text that is not a number is replaced by a dash placeholder.
                    if (Float.parseFloat(wtPrice) == 0) {
                        et_price.setText(wtPrice);
                        return;
                    }
                } catch (Exception e) {
                    et_price.setText("- - - -");
                    return;
                }
                wtPrice = NumberUtils.subtractTick(wtPrice, priceDecimals);
            } else if (id == R.id.tv_price_add) {
                // Incrementing does not parse the text first, so NumberUtils.addTick receives
                // whatever the box holds.
                wtPrice = NumberUtils.addTick(wtPrice, priceDecimals);
            }
            et_price.setText(wtPrice);
        }
    };

    /**
     * Steps the lot count by one; an empty box or a value that is not an integer is ignored.
     */
    private View.OnClickListener handItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String wtNum = et_hand.getText().toString().trim();
            if (TextUtils.isEmpty(wtNum)) {
                return;
            }

            int hand;
            try {
                hand = Integer.parseInt(wtNum);
            } catch (Exception e) {
                return;
            }

            int id = v.getId();
            if (id == R.id.tv_hand_del) {
                // Decrementing stops at 1, so 3 becomes 2, while 1 stays 1.
                if (hand == 1) return;
                hand--;
            } else if (id == R.id.tv_hand_add) {
                hand++;
            }
            et_hand.setText(String.valueOf(hand));
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthToken authToken) {
        // An empty code in the event is ignored.
        if (TextUtils.isEmpty(authToken.value)) return;

        // The flag must be cleared before setText, because setText triggers codeListener's lookup,
        // and onQuoteList reads the flag to auto-match instead of showing the list.
        isClickSelf = false;
        et_code.setText(authToken.value);
    }

    /**
     * Records the chosen contract: its market goes into the shared order request, its market,
     * code, name and decimals are stored as JSON under "hyinfo", and its name becomes the title
     * when hosted by SubMainActivity.
     */
    private void saveContract(StockInfo stockInfo) {
        StockOrder stockOrder = new StockOrder();
        stockOrder.market = stockInfo.market;
        stockOrder.code = stockInfo.code;
        stockOrder.name = stockInfo.name;
        stockOrder.decimals = stockInfo.decimals;
        orderParams.marketCode = String.valueOf(stockInfo.market);

        SpUtils.getInstance(context).putString("hyinfo", new Gson().toJson(stockOrder));

        if (getActivity() instanceof SubMainActivity) {
            ((SubMainActivity) getActivity()).setTitleText(stockInfo.name);
        }
    }


    /**
     * Hides the soft keyboard for the window holding the given view, after a code is picked from
     * the list.
     */
    private void hideKeyboard(Context activity, View et) {
        InputMethodManager manager = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    @Override
    public void processMessage(Message message) {
    }

    public void onUserVisible() {
    }

    public void onUserInvisible() {
    }

}
