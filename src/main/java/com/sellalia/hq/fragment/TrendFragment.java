/*
 * Shows the intraday view of the stock saved as JSON under "hyinfo": a trend chart, a price header
 * with six stat cells, a switchable order book or tick-detail list, and an optional news list.
 * Each refresh trigger (resume, visibility hint, un-hiding, app event) sends three quote requests
 * through app.mHqNet, all tagged with requestId. Replies reach processMessage, by way of onEvent
 * or directly, and are dropped when their pageId or count differs from requestId. Each quote reply
 * redraws the header and order book and asks for the order book again. The news list runs through
 * a NewsPresenter that calls back buildQuery and showTitles.
 */
package com.sellalia.hq.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.feng.skin.manager.loader.SkinManager;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.ResultContainer;
import com.sellalia.common.bean.ResultList;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.PriceEntry;
import com.sellalia.common.bean.ShortItem;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.bean.SymbolItem;
import com.sellalia.common.bean.TickData;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.view.TrendLayout;
import com.sellalia.hq.activity.LandscapeActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.news.NewsDetailActivity;
import com.sellalia.news.NewsPresenter;
import com.sellalia.news.NewsQuery;
import com.sellalia.news.NewsTitle;
import com.sellalia.news.NewsTitlesActivity;
import com.sellalia.news.NewsTitlesView;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;
import com.sellalia.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 分时Fragment
 */
public class TrendFragment extends BaseFragment implements View.OnClickListener, NewsTitlesView {

    private static final String TAG = "TrendFragment";

    private boolean isFirstShow = true;
    private long lastRequestTime = 0;
    /**
     * Decimals used to format tick prices in the detail list. It starts at 2 and is replaced only
     * by quote replies with what == 100, not 101.
     */
    private int priceDecimals = 2; //价格小数点位数

    /**
     * True only when the saved stock's market is 1 or 2. It decides whether detail rows use one
     * neutral colour and whether they are coloured against preClose or preSettle.
     */
    private boolean isIndexMarket; //是否指数市场

    private TextView nowPriceView, changeView, amplitudeView;    //当前价格

    private TextView value1View, value2View, value3View;
    private TextView name1View, name2View, name3View, name4View, name5View, name6View;
    private TextView tvValue4, tvValue5, tvValue6, tvStatus, tvStatus3;
    private TextView tvLandscape;

    private LinearLayout rightLayout;
    private LinearLayout trendViewLayout;
    private LinearLayout newsLayout;

    private FrameLayout contentFrame;
    /**
     * Remembers the user's choice from the toggle button, so later quote replies in showOrderBook
     * do not reopen a panel the user collapsed.
     */
    private boolean isRightPanelShown = true;

    private ImageView toggleButton;

    private TrendLayout trendLayout;
    private ListView buySellListView, detailListView;
    private RadioGroup detailsRadioGroup;

    /**
     * Rebuilt from scratch by each detail-list reply rather than updated in place.
     */
    private TypedListAdapter<TickData> trendAdapter;

    /**
     * The latest matching quote reply. The detail-list binder reads it each time a row is bound,
     * so rows drawn after a new quote use the new reference price.
     */
    private StockInfo realStock; //实时数据
    private int textMainColor;

    private RadioButton buySellRadio, detailRadio;

    /**
     * Created only when initData shows the news section. It stays null for markets 18 and 19 and
     * when no stock is saved, which is why onPause checks it.
     */
    private NewsPresenter<TrendFragment> newsPresenter = null;

    private TypedListAdapter<NewsTitle> newsAdapter = null;

    private ListView newsListView;

    private TextView moreTextView;

    /**
     * Tag sent with every quote request. processMessage ignores any reply whose pageId or count is
     * different, so replies meant for other screens sharing the network object are filtered out.
     */
    int requestId = 101;

    public static TrendFragment newInstance() {
        return new TrendFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_trend;
    }

    @Override
    public void initViews() {
        // Only binds views and two listeners. The rb_details listener must be attached here,
        // before initData checks the buy/sell radio, or that first check would not toggle the
        // lists.
        trendLayout = rootView.findViewById(R.id.trendView);
        nowPriceView = rootView.findViewById(R.id.tv_nowPrice);
        changeView = rootView.findViewById(R.id.tv_zd);
        amplitudeView = rootView.findViewById(R.id.tv_zf);

        name1View = rootView.findViewById(R.id.tv_name1);
        value1View = rootView.findViewById(R.id.tv_value1);

        name2View = rootView.findViewById(R.id.tv_name2);
        value2View = rootView.findViewById(R.id.tv_value2);

        name3View = rootView.findViewById(R.id.tv_name3);
        value3View = rootView.findViewById(R.id.tv_value3);

        name4View = rootView.findViewById(R.id.tv_name4);
        tvValue4 = rootView.findViewById(R.id.tv_value4);

        name5View = rootView.findViewById(R.id.tv_name5);
        tvValue5 = rootView.findViewById(R.id.tv_value5);

        name6View = rootView.findViewById(R.id.tv_name6);
        tvValue6 = rootView.findViewById(R.id.tv_value6);

        tvStatus = rootView.findViewById(R.id.tv_status);
        tvStatus3 = rootView.findViewById(R.id.tv_status3);

        tvLandscape = rootView.findViewById(R.id.tv_Landscape);

        // Read once from the skin manager. A skin change after this point does not update rows
        // that use this cached colour.
        textMainColor = SkinManager.getInstance().getColor(R.color.ql_text_main);

        detailsRadioGroup = rootView.findViewById(R.id.rg_details);
        buySellListView = rootView.findViewById(R.id.lv_bs);
        detailListView = rootView.findViewById(R.id.lv_detail);
        rightLayout = rootView.findViewById(R.id.ll_rigth);
        trendViewLayout = rootView.findViewById(R.id.ll_trendView);
        contentFrame = rootView.findViewById(R.id.fl_content);
        toggleButton = rootView.findViewById(R.id.iv_btn);
        buySellRadio = rootView.findViewById(R.id.rb_buysell);
        detailRadio = rootView.findViewById(R.id.rb_detail);

        detailsRadioGroup.setOnCheckedChangeListener(detailsCheckListener);

        newsLayout = rootView.findViewById(R.id.ll_news);
        newsListView = rootView.findViewById(R.id.lv_news);

        moreTextView = rootView.findViewById(R.id.tv_more);
        moreTextView.setOnClickListener(moreClickListener);
    }

    @Override
    public void initData() {
        tvLandscape.setOnClickListener(this);

        toggleButton.setOnClickListener(this);

        // The order book and its toggle stay hidden until showOrderBook gets a quote whose type is
        // not 1.
        rightLayout.setVisibility(View.GONE);

        toggleButton.setVisibility(View.GONE);

        StockOrder stockInfo = getStockInfo();
        // The stock selection is read afresh from storage. A null result (nothing saved) counts as
        // non-index and also hides the news section below.
        isIndexMarket = stockInfo != null && (stockInfo.market == 1 || stockInfo.market == 2);

        //新闻板块
        if (stockInfo == null || stockInfo.market == 18 || stockInfo.market == 19) {
            // No news for markets 18 and 19 or when no stock is saved. In that case neither
            // newsAdapter nor newsPresenter is created.
            newsLayout.setVisibility(View.GONE);
        } else {
            newsAdapter = new TypedListAdapter<NewsTitle>(context, R.layout.ql_item_listview_news_title2) {
                @Override
                protected void bindViewHolder(AdapterViewHolder holder, NewsTitle item) {
                    holder.setText(R.id.tv_label, item.title);
                    holder.setText(R.id.tv_date, item.date);
                }
            };
            newsListView.setAdapter(newsAdapter);
            newsListView.setOnItemClickListener(newsItemClickListener);

            // The presenter is registered before the first title request so its reply can reach
            // showTitles, which fills newsAdapter created just above.
            newsPresenter = new NewsPresenter<>(this);
            newsPresenter.register();
            newsPresenter.requestNewsTitles();
        }

        // Checking this radio fires detailsCheckListener, which shows the order book list and
        // hides the detail list as the starting state.
        buySellRadio.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests are sent only when the host activity's checkedId is 2, its drawer is closed and
        // this fragment is not hidden. The cast assumes the host is always a SubMainActivity.
        SubMainActivity subMainActivity = (SubMainActivity) getActivity();
        Logger.info(TAG, "checkId:" + subMainActivity.checkedId);
        if (subMainActivity.checkedId == 2 && !subMainActivity.drawerOpen && !isHidden()) {
            requestTrend();
            requestDetailData();
            requestBuySellData();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent msgEvent) {
        // Bridges bus events into the same path the network handler uses. Only arg1 values 10
        // (quote), 14 (detail list) and 33 (trend chart) are passed on; the rest are ignored.
        msgEvent.getWhat();
        int what = msgEvent.getWhat();
        int msgArg1 = msgEvent.getArg1();
        int msgArg2 = msgEvent.getArg2();

        if (msgArg1 != 10 && msgArg1 != 14 && msgArg1 != 33) return;
        // The event fields are copied into a plain android.os.Message so processMessage can handle
        // both sources the same way.
        Message msg = new Message();
        msg.arg1 = msgArg1;
        msg.arg2 = msgArg2;
        msg.obj = msgEvent.getObj();
        msg.what = what;

        processMessage(msg);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // All replies are dropped while the fragment is hidden. onHiddenChanged asks for fresh
        // data when it is shown again, so nothing is lost.
        if (isHidden()) return;
        // Both what codes handle quotes (arg1 10). Only 100 also handles detail lists (arg1 14)
        // and trend charts (arg1 33), and only 100 updates priceDecimals.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 10) {   //刷新分时和实时
                    if (msg.obj instanceof StockInfo) {
                        StockInfo realData = (StockInfo) msg.obj;
                        // Quote replies carry the tag in pageId. List and chart replies carry it
                        // in count, as the checks below show.
                        if (realData.pageId == requestId) {
                            realStock = realData;
                            refreshPriceInfo(realStock);
                            // priceDecimals is set after refreshPriceInfo, but that method formats
                            // with realStock.decimals directly, so the order only matters for
                            // detail rows bound later.
                            priceDecimals = realStock.decimals;
                            trendLayout.setRealStock(realData);

                            // Must run before a new order-book request, because it also makes the
                            // right panel and toggle visible for quotes whose type is not 1.
                            showOrderBook(realStock);

                            // Each quote update triggers another order-book request, so the board
                            // keeps refreshing as long as quote replies arrive while it shows.
                            requestBuySellData();
                        }
                    }
                } else if (msg.arg1 == 14) {//刷新分时详情
                    if (msg.obj instanceof ResultList) {
                        ResultList modelList = (ResultList) msg.obj;
                        if (modelList.count == requestId) {
                            showDetailList(modelList.items);
                        }
                    }

                } else if (msg.arg1 == 33) {   //刷新分时图
                    if (msg.obj instanceof ResultContainer) {
                        ResultContainer modelContainer = (ResultContainer) msg.obj;
                        if (modelContainer.count == requestId) {
                            updateTrendChart(modelContainer);
                        }
                    }
                }
                break;
            case 101:
                // Unlike what 100, this path also re-requests the detail list on every quote.
                // Those replies come back as arg1 14 and are handled only under what 100.
                if (msg.arg1 == 10) {
                    if (msg.obj instanceof StockInfo) {
                        StockInfo realData = (StockInfo) msg.obj;
                        if (realData.pageId == requestId) {
                            realStock = realData;
                            refreshPriceInfo(realStock);
                            trendLayout.setRealStock(realData);

                            // Each quote under this code keeps the detail list refreshing along
                            // with the order book.
                            requestDetailData();

                            showOrderBook(realStock);

                            requestBuySellData();
                        }
                    }
                }
                break;
        }
    }

    /**
     * 调整分时详情数据
     */
    private void showDetailList(final List<TickData> items) {
        // An empty or null reply leaves the list showing its previous adapter.
        if (items == null || items.size() == 0) return;
        // The running sums below are written into the objects that copy() returns, not into the
        // received items. The row height still uses the size of the received list.
        ArrayList<TickData> newItems = new ArrayList<>();
        for (TickData item : items) {
            newItems.add(item.copy());
        }
        // Each tick's id and index hold differences from the previous tick, and this loop turns
        // them into running totals. For example, ids 93000, 3, 5 become 93000, 93003, 93008, and
        // indexes 3510, 2, -1 become 3510, 3512, 3511. Both sums are int, so very long lists could
        // overflow.
        int totalTime = 0;
        int totalVolume = 0;
        for (TickData newItem : newItems) {
            totalTime += newItem.id;
            totalVolume += newItem.index;
            newItem.id = totalTime;
            newItem.index = totalVolume;
        }
        // A new adapter is built for each reply, which resets the scroll position of the detail
        // list.
        trendAdapter = new TypedListAdapter<TickData>(context, R.layout.ql_trend_list_item, newItems) {
            @Override
            public void bindViewHolder(AdapterViewHolder holder, TickData item) {
                // Rows split the content frame's height evenly. For a 600 px frame and 20 ticks, f
                // = 30 and the row height is (int)(29.5) - 2 = 27 px. If the frame has not been
                // laid out yet (height 0), the height comes out negative.
                float f = contentFrame.getHeight() * 1.0f / items.size();
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (f - 0.5) - 2);
                holder.getItemView().setLayoutParams(layoutParams);
                // The valid flag picks how the accumulated id is shown: as a clock time with
                // colons, or as a duration.
                holder.setText(R.id.tv_item_sub_sell, item.valid ? DateUtils.formatTimeWithColons(item.id) : DateUtils.formatDuration(item.id));
                holder.setText(R.id.tv_item_sub_num, NumberUtils.formatPrice((float) item.index, priceDecimals, priceDecimals));
                holder.setText(R.id.tv_item_sub_dj, item.timestamp + "");
                if (isIndexMarket) {
                    holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_detail_title_text));
                } else {
                    // For non-index markets the third column is coloured by flag: 0 uses the up
                    // colour, 1 the down colour, and anything else the main text colour.
                    if (item.flag == 0) {
                        holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_price_up));
                    } else if (item.flag == 1) {
                        holder.setTextColor(R.id.tv_item_sub_dj, getResources().getColor(R.color.ql_price_down));
                    } else {
                        holder.setTextColor(R.id.tv_item_sub_dj, textMainColor);
                    }
                }
                // The colour reference is read from realStock on every bind. Until the first quote
                // (arg1 10) arrives realStock is null, and the price is drawn in the main colour.
                int base;
                if (realStock == null) {
                    base = item.index;
                } else if (isIndexMarket) {
                    base = realStock.preClose;
                } else {
                    base = realStock.preSettle;
                }
                holder.setTextColor(R.id.tv_item_sub_num, item.index > base ? getResources().getColor(R.color.ql_price_up) : (item.index < base ? getResources().getColor(R.color.ql_price_down) : textMainColor));
                holder.setTextColor(R.id.tv_item_sub_sell, textMainColor);
            }
        };
        // Setting the adapter replaces the previous one. The old list items are not reused.
        detailListView.setAdapter(trendAdapter);
    }

    /**
     * 刷新买卖盘
     */
    private void showOrderBook(StockInfo realData) {
        // Quotes with type 1 get no order book, and the right panel and toggle keep whatever
        // visibility they already had.
        if (realData.type == 1) {
            return;
        } else {
            if (isRightPanelShown) {
                rightLayout.setVisibility(View.VISIBLE);
            }
            toggleButton.setVisibility(View.VISIBLE);
        }

        // The reference price used to colour each level: preClose for markets 1 and 2, preSettle
        // otherwise.
        int comparePrice;
        if (realData.market == 1 || realData.market == 2)
            comparePrice = realData.preClose;
        else
            comparePrice = realData.preSettle;

        // Eleven entries, built top to bottom: asks 5 to 1, a blank divider at position 5, then
        // bids 1 to 5. The binder depends on the divider being exactly at position 5, so the order
        // must stay. askPrices, askVolumes, bidPrices and bidVolumes each need at least 5
        // elements.
        final List<PriceEntry> items = new ArrayList<>();
        items.add(new PriceEntry("卖5", QuoteUtils.buildPriceItemAlt(context, realData.askPrices[4],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.askVolumes[4], realData.volumeUnit)));
        items.add(new PriceEntry("卖4", QuoteUtils.buildPriceItemAlt(context, realData.askPrices[3],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.askVolumes[3], realData.volumeUnit)));
        items.add(new PriceEntry("卖3", QuoteUtils.buildPriceItemAlt(context, realData.askPrices[2],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.askVolumes[2], realData.volumeUnit)));
        items.add(new PriceEntry("卖2", QuoteUtils.buildPriceItemAlt(context, realData.askPrices[1],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.askVolumes[1], realData.volumeUnit)));
        items.add(new PriceEntry("卖1", QuoteUtils.buildPriceItemAlt(context, realData.askPrices[0],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.askVolumes[0], realData.volumeUnit)));

        // A null price and empty volume mark the divider. The binder finds it by position, not by
        // these values.
        items.add(new PriceEntry("", null, ""));    //分割条目

        items.add(new PriceEntry("买1", QuoteUtils.buildPriceItemAlt(context, realData.bidPrices[0],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.bidVolumes[0], realData.volumeUnit)));
        items.add(new PriceEntry("买2", QuoteUtils.buildPriceItemAlt(context, realData.bidPrices[1],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.bidVolumes[1], realData.volumeUnit)));
        items.add(new PriceEntry("买3", QuoteUtils.buildPriceItemAlt(context, realData.bidPrices[2],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.bidVolumes[2], realData.volumeUnit)));
        items.add(new PriceEntry("买4", QuoteUtils.buildPriceItemAlt(context, realData.bidPrices[3],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.bidVolumes[3], realData.volumeUnit)));
        items.add(new PriceEntry("买5", QuoteUtils.buildPriceItemAlt(context, realData.bidPrices[4],
                comparePrice, realData.decimals, realData.decimals),
                NumberFormatUtils.formatWithUnit(realData.bidVolumes[4], realData.volumeUnit)));

        // The adapter is rebuilt for each quote, so the board always shows exactly the latest ten
        // levels.
        TypedListAdapter orderBookAdapter = new TypedListAdapter<PriceEntry>(context, R.layout.ql_trend_list_item, items) {
            @Override
            public void bindViewHolder(AdapterViewHolder holder, PriceEntry item) {
                // A 4 dp margin in pixels is taken from the frame height, and the rest is split
                // across the 10 price rows (items.size() - 1). The divider gets a third of a row.
                // For example, a 604 px frame with an 8 px margin gives 59.6, so rows are 57 px
                // and the divider is 19 px.
                float density = DensityUtils.dp2px(context, 4.0f);
                float f = (contentFrame.getHeight() - density) * 1.0f / (items.size() - 1);
                final int height = (int) (f - 0.5) - 2;
                // The divider row shows only its divider view and hides the three text columns.
                if (holder.getPosition() == 5) { //是分割条目
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 3);
                    holder.getItemView().setLayoutParams(layoutParams);
                    holder.setVisible(R.id.divider, true);
                    holder.setVisible(R.id.tv_item_sub_sell, false);
                    holder.setVisible(R.id.tv_item_sub_num, false);
                    holder.setVisible(R.id.tv_item_sub_dj, false);
                } else {
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    holder.getItemView().setLayoutParams(layoutParams);
                    holder.setText(R.id.tv_item_sub_sell, item.name);
                    TextView tvPrice = (TextView) holder.findView(R.id.tv_item_sub_num);
                    // A level with no price object shows "---" and keeps its previous text colour.
                    tvPrice.setText(item.bidPrice == null ? "---" : item.bidPrice.text);
                    if (item.bidPrice != null) tvPrice.setTextColor(item.bidPrice.value);
                    TextView tvVolume = (TextView) holder.findView(R.id.tv_item_sub_dj);
                    // The volume column shows "----" in grey when the formatted volume is exactly
                    // "0". Any other non-empty text is shown in a gold colour, and an empty string
                    // leaves the view unchanged.
                    if (item.code.equals("0")) {
                        holder.setText(R.id.tv_item_sub_dj, "----");
                        tvVolume.setTextColor(Color.GRAY);
                    } else if (!TextUtils.isEmpty(item.code)) {
                        holder.setText(R.id.tv_item_sub_dj, item.code);
                        tvVolume.setTextColor(Color.rgb(200, 152, 53));
                    }
                    holder.setTextColor(R.id.tv_item_sub_sell, textMainColor);
                }
            }
        };
        buySellListView.setAdapter(orderBookAdapter);
    }

    /**
     * 请求分时线
     */
    private void requestTrend() {
        // Returns silently when no stock is saved. Like the other request methods, it points
        // app.mHqNet's replies at this fragment's handler just before sending, so the most recent
        // sender receives the replies.
        StockOrder stockInfo = getStockInfo();
        if (stockInfo == null) return;

        app.mHqNet.setHandler(handler);
        QuoteRequests.sendBoardRequest(app.mHqNet, stockInfo.market, stockInfo.name, requestId);
    }

    /**
     * 请求分时详情列表
     */
    private void requestDetailData() {
        StockOrder stockInfo = getStockInfo();
        if (stockInfo == null) return;
        SymbolItem reqRealItem = new SymbolItem();
        reqRealItem.code = stockInfo.name;
        reqRealItem.type = stockInfo.market;
        // shortValue 0 here is what separates this request from the order-book request, which
        // sends 10 with the same code and market.
        reqRealItem.shortValue = 0;
        app.mHqNet.setHandler(handler);
        QuoteRequests.sendRequest(app.mHqNet, reqRealItem, requestId);
    }

    /**
     * 请求买卖盘
     */
    private void requestBuySellData() {
        StockOrder stockInfo = getStockInfo();
        if (stockInfo == null) return;
        app.mHqNet.setHandler(handler);
        ShortItem shortItem = new ShortItem();
        shortItem.code = stockInfo.name;
        shortItem.type = stockInfo.market;
        shortItem.shortValue = (short) 10;
        QuoteRequests.sendRequest(app.mHqNet, shortItem, requestId);
    }

    /**
     * 刷新实时数据
     */
    private void refreshPriceInfo(StockInfo data) {
        // Skips work once the fragment is detached or when no quote is given.
        if (getActivity() == null || data == null) return;

        StockOrder stockOrder = getStockInfo();
        // If no stock is saved, the market is taken to be 1, so the markets 1/2 layout and
        // preClose are used.
        byte stkType = stockOrder != null ? stockOrder.market : 1;
        int comparePrice;
        // Up/down colouring compares against preClose for markets 1 and 2, and for market 18 when
        // the quote type is 3. Every other case uses preSettle.
        if (stkType == 1 || stkType == 2 || (stkType == 18 && data.type == 3))
            comparePrice = data.preClose;
        else
            comparePrice = data.preSettle;

        PriceData priceData = QuoteUtils.buildPriceItem(context, data.lastPrice, comparePrice, data.decimals, data.decimals);
        nowPriceView.setText(priceData.text);
        nowPriceView.setTextColor(priceData.value);

        // The count from buildPriceItem picks the arrow: -2 shows the down icon and 0 shows the up
        // icon. Any other value leaves whatever drawable was set before.
        switch (priceData.count) {
            case -2: //跌
                nowPriceView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
                break;
            case 0: //涨
                nowPriceView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
                break;
        }

        PriceData changeData = QuoteUtils.buildSignedItem(context, data.change, data.decimals, data.decimals, true);
        changeView.setText(changeData.text);
        changeView.setTextColor(changeData.value);

        // The percentage change is always shown with two decimals and a trailing "%", whatever the
        // instrument's price decimals.
        PriceData amplitudeData = QuoteUtils.buildSignedItem(context, data.changePercent, 2, 2, true);
        amplitudeView.setText(amplitudeData.text + "%");
        amplitudeView.setTextColor(amplitudeData.value);

        // The six stat cells use one of three label and value layouts: markets 1/2, market 18 with
        // quote type 3, and all other cases. In the last case the labels keep their layout text.
        if (stkType == 1 || stkType == 2) {
            name1View.setText("总量");
            String value1 = NumberFormatUtils.formatWithUnit(data.volume, data.volumeUnit);
            value1View.setText(value1);
            value1View.setTextColor(getResources().getColor(R.color.ql_yellow));

            name2View.setText("量比");
            value2View.setText(NumberUtils.formatPrice((float) data.volumeRatio, 4, 4));

            name3View.setText("最高");
            value3View.setText(NumberUtils.formatPrice((float) data.high, data.decimals, data.decimals));
            PriceData data3 = QuoteUtils.buildPriceItem(context, data.high, comparePrice, data.decimals, data.decimals);
            value3View.setText(data3.text);
            value3View.setTextColor(data3.value);

            name4View.setText("金额");
            // Amounts are always formatted with a fixed unit of 100, not the quote's volumeUnit.
            String value4 = NumberFormatUtils.formatWithUnit(data.amount, 100);
            tvValue4.setText(value4);

            name5View.setText("换手");
            // A turnoverRate of 0 means none was supplied, so turnover is computed from volume and
            // floatShares instead.
            if (data.turnoverRate == 0) {
                tvValue5.setText(QuoteUtils.percentString(data.volume, data.floatShares));
            } else {
                tvValue5.setText(NumberUtils.formatPrice((float) data.turnoverRate, data.decimals, data.decimals) + "%");
            }

            name6View.setText("最低");
            PriceData data6 = QuoteUtils.buildPriceItem(context, data.low, comparePrice, data.decimals, data.decimals);
            tvValue6.setText(data6.text);
            tvValue6.setTextColor(data6.value);
        } else if (stkType == 18 && data.type == 3) {
            // This layout shows open interest and its change from preOpenInterest, both divided by
            // volumeUnit with integer division.
            name1View.setText("金额");
            String value1 = NumberFormatUtils.formatWithUnit(data.amount, 100);
            value1View.setText(value1);

            name2View.setText("持仓");
            value2View.setText(String.valueOf(data.openInterest / data.volumeUnit));
            value2View.setTextColor(getResources().getColor(R.color.ql_yellow));

            name3View.setText("最高");
            value3View.setText(NumberUtils.formatPrice((float) data.high, data.decimals, data.decimals));

            name4View.setText("仓差");
            tvValue4.setText(String.valueOf((data.openInterest - data.preOpenInterest) / data.volumeUnit));
            tvValue4.setTextColor(getResources().getColor(R.color.ql_text_main));

            name5View.setText("总量");
            String value5 = NumberFormatUtils.formatWithUnit(data.volume, data.volumeUnit);
            tvValue5.setText(value5);
            tvValue5.setTextColor(getResources().getColor(R.color.ql_yellow));

            name6View.setText("最低");
            PriceData data6 = QuoteUtils.buildPriceItem(context, data.low, comparePrice, data.decimals, data.decimals);
            tvValue6.setText(data6.text);
            tvValue6.setTextColor(getResources().getColor(R.color.ql_text_main));
        } else {
            // Only this layout fills the two trading-status texts from tradeStatus.
            value1View.setText(NumberUtils.formatPrice((float) data.ratioValue, 2, 2));
            value1View.setTextColor(textMainColor);

            value2View.setText(String.valueOf(data.openInterest / data.volumeUnit));
            value2View.setTextColor(getResources().getColor(R.color.ql_yellow));

            value3View.setText(NumberUtils.formatPrice((float) data.lastPrice, data.decimals, data.decimals));
            value3View.setTextColor(textMainColor);
            tvValue4.setText(NumberUtils.formatPrice((float) data.change, 2, 2));
            if (data.change > 0)
                tvValue4.setTextColor(getResources().getColor(R.color.ql_price_up));
            else if (data.change < 0)
                tvValue4.setTextColor(getResources().getColor(R.color.ql_price_down));
            else
                tvValue4.setTextColor(textMainColor);
            tvValue5.setText(String.valueOf(data.volume / data.volumeUnit));
            tvValue5.setTextColor(getResources().getColor(R.color.ql_yellow));
            tvValue6.setText(NumberUtils.formatPrice((float) data.changePercent, 2, 2) + "%");
            if (data.changePercent > 0)
                tvValue6.setTextColor(getResources().getColor(R.color.ql_price_up));
            else if (data.changePercent < 0)
                tvValue6.setTextColor(getResources().getColor(R.color.ql_price_down));
            else
                tvValue6.setTextColor(textMainColor);

            tvStatus.setText(QuoteUtils.getTradeStatusText(data.tradeStatus));

            tvStatus3.setText(QuoteUtils.getRestrictionText(data.tradeStatus));
        }
    }

    /**
     * 更新分时图数据
     */
    private void updateTrendChart(ResultContainer modelContainer) {
        // The chart is updated only when a stock is saved, because the market code is passed along
        // with the data.
        StockOrder stockInfo = getStockInfo();
        if (stockInfo != null) {
            trendLayout.setTrendData(modelContainer, stockInfo.market);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible triggers all three requests, without the checkedId and drawer checks
        // used in onResume.
        if (!hidden) {
            requestTrend();
            requestDetailData();
            requestBuySellData();
        }
    }

    /**
     * 获取当前证券信息
     */
    public StockOrder getStockInfo() {
        // Parses the JSON with a new Gson on every call, so each request uses the current
        // selection. An empty or missing value returns null, and callers then skip their work.
        String hyInfo = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(hyInfo)) return null;
        StockOrder stockInfo = new Gson().fromJson(hyInfo, StockOrder.class);
        return stockInfo;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Uses the same gate as onResume: the host's checkedId must be 2, its drawer closed and
        // the fragment not hidden. It runs before the base call.
        if (isVisibleToUser) {
            if (getActivity() == null) return;
            SubMainActivity subMainActivity = (SubMainActivity) getActivity();
            Logger.info(TAG, "checkId:" + subMainActivity.checkedId);
            if (subMainActivity.checkedId == 2 && !subMainActivity.drawerOpen && !isHidden()) {
                requestTrend();
                requestDetailData();
                requestBuySellData();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_Landscape:
                Intent intent = new Intent(context, LandscapeActivity.class);
                Bundle bundle = new Bundle();
                StockOrder stockInfo = getStockInfo();
                // The landscape screen receives the market and code inside a nested Bundle stored
                // under "bundle". This assumes a stock is saved, because stockInfo is not checked
                // for null.
                bundle.putByte("market", stockInfo.market);
                bundle.putString("zqdm", stockInfo.name);
                intent.putExtra("bundle", bundle);
                context.startActivity(intent);
                break;
            case R.id.iv_btn:
                // Flips the remembered panel state and the arrow icon together. showOrderBook
                // reads the same flag, so the choice survives later quotes.
                if (isRightPanelShown) {
                    isRightPanelShown = false;
                    rightLayout.setVisibility(View.GONE);
                    toggleButton.setImageResource(R.mipmap.ql_btn_trend_left);
                } else {
                    isRightPanelShown = true;
                    rightLayout.setVisibility(View.VISIBLE);
                    toggleButton.setImageResource(R.mipmap.ql_btn_trend_right);
                }
                break;
        }
    }

    /**
     * 买卖盘和明细
     */
    private RadioGroup.OnCheckedChangeListener detailsCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Exactly one of the two lists is visible at a time. Any other checked id leaves both
            // as they are.
            if (checkedId == R.id.rb_buysell) {
                buySellListView.setVisibility(View.VISIBLE);
                detailListView.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_detail) {
                buySellListView.setVisibility(View.GONE);
                detailListView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Stops the presenter's callbacks while the fragment is paused.
        if (newsPresenter != null) {
            newsPresenter.unregister();
        }
    }

    @Override
    public NewsQuery buildQuery() {
        StockOrder stockInfo = getStockInfo();
        if (stockInfo == null) return null;

        // Titles are asked for the saved stock's market and code, starting at position 2. With no
        // saved stock the query is null.
        NewsQuery query = new NewsQuery();
        query.market = stockInfo.market;
        query.stockCode = stockInfo.name;
        query.startPos = 2;
        return query;
    }

    @Override
    public void showTitles(List<NewsTitle> items) {
        // An empty result hides the whole news section. It is not shown again here when a later
        // result has titles.
        if (items == null || items.size() == 0) {
            newsLayout.setVisibility(View.GONE);
        } else {
            moreTextView.setVisibility(View.VISIBLE);
            // newsAdapter exists here because the presenter that calls this method is only created
            // alongside it in initData.
            newsAdapter.replaceItems(items);
        }
    }

    // 新闻head
    private AdapterView.OnItemClickListener newsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped title's code is passed under "bh_name" to the detail screen.
            Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
            intent.putExtra("bh_name", newsAdapter.getItem(position).code);
            startActivity(intent);
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the full title list without passing any stock information.
            startActivity(new Intent(getActivity(), NewsTitlesActivity.class));
        }
    };

    @Override
    public void onAppEvent(AppEvent appEvent) {
        super.onAppEvent(appEvent);
        // Every app event runs the same gated refresh as onResume.
        onResume();
    }
}
