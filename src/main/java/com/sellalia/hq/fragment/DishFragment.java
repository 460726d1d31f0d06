/*
 * Shows a live order book and quote summary for the instrument saved as JSON under the "hyinfo"
 * preference key. initViews finds the header views and builds a footer, then initData picks a row
 * template by market code and installs the list adapter. When the fragment becomes visible,
 * subscribeQuote points the app's quote connection at this fragment's handler and sends a board
 * request tagged with requestCode. Replies come back through processMessage, which drops anything
 * with the wrong what, arg1, object type or pageId, then bindQuote fills the six header fields and
 * bindRows rebuilds the shared rows list. Markets 18 and 19 get option-style rows and a status
 * footer, and the five bid/ask rows forward their price text to SubMainActivity on click unless
 * hasStock is set.
 */
package com.sellalia.hq.fragment;

import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.adapter.TypedListAdapter;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.DishRow;
import com.sellalia.common.bean.PriceData;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockOrder;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberFormatUtils;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class DishFragment extends BaseFragment {

    private static final String TAG = DishFragment.class.getSimpleName();

    /**
     * Backing list for the adapter, built by initRows and refilled in place by bindRows. Index 5
     * is the blank separator row, and indexes 0 to 4 are the five bid/ask levels that the adapter
     * makes clickable.
     */
    private List<DishRow> rows;
    private TypedListAdapter<DishRow> adapter;
    private TextView footerView;
    /**
     * Set in initData only when the ini entry "HaveStock"/"isHave" is 1 and the market is 1 or 2.
     * While true, no price click listeners are attached to the header or to the five order-book
     * rows.
     */
    private boolean hasStock = false;
    /**
     * Resolved once from the skin manager in initViews and reused for the footer text and for
     * neutral (zero-change) values in bindQuote and bindRows.
     */
    private int mainTextColor;
    private int dividerColor;

    private TextView nowPriceView;
    private TextView changeView;
    private TextView amplitudeView;
    private RelativeLayout nowPriceLayout;
    private TextView name1View, value1View;
    private TextView name2View, value2View;
    private TextView name3View, value3View;
    private TextView name4View, value4View;
    private TextView name5View, value5View;
    private TextView name6View, value6View;
    private ListView listView;
    /**
     * Sent as the page id with every board request. processMessage discards any StockInfo whose
     * pageId differs, so replies meant for other pages that share the handler are ignored.
     */
    int requestCode = 100;

    public static DishFragment newInstance() {
        DishFragment f = new DishFragment();
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_dish;
    }

    @Override
    public void initViews() {
        // Both colours are read once here, so later binds reuse these cached ints instead of
        // asking the skin manager again.
        mainTextColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_text_main);
        dividerColor = cn.feng.skin.manager.loader.SkinManager.getInstance().getColor(R.color.ql_divider);
        nowPriceView = (TextView) rootView.findViewById(R.id.tv_nowPrice);
        changeView = (TextView) rootView.findViewById(R.id.tv_zd);
        amplitudeView = (TextView) rootView.findViewById(R.id.tv_zf);
        nowPriceLayout = (RelativeLayout) rootView.findViewById(R.id.ll_nowPrice);
        name1View = (TextView) rootView.findViewById(R.id.tv_name1);
        value1View = (TextView) rootView.findViewById(R.id.tv_value1);
        name2View = (TextView) rootView.findViewById(R.id.tv_name2);
        value2View = (TextView) rootView.findViewById(R.id.tv_value2);
        name3View = (TextView) rootView.findViewById(R.id.tv_name3);
        value3View = (TextView) rootView.findViewById(R.id.tv_value3);
        name4View = (TextView) rootView.findViewById(R.id.tv_name4);
        value4View = (TextView) rootView.findViewById(R.id.tv_value4);
        name5View = (TextView) rootView.findViewById(R.id.tv_name5);
        value5View = (TextView) rootView.findViewById(R.id.tv_value5);
        name6View = (TextView) rootView.findViewById(R.id.tv_name6);
        value6View = (TextView) rootView.findViewById(R.id.tv_value6);
        listView = (ListView) rootView.findViewById(R.id.listview);

        // The footer is built in code rather than inflated. It stays empty unless bindRows writes
        // the trade status for markets 18 and 19.
        footerView = new TextView(context);
        footerView.setPadding(10, 10, 10, 10);
        footerView.setTextColor(mainTextColor);
    }

    @Override
    public void initData() {
        // Reads the instrument from preferences. getHyInfo returns null when the stored JSON is
        // empty.
        StockOrder hyInfo = getHyInfo();
        Logger.debug(TAG, "期权标的/合约代码："+hyInfo.name+"市场："+ hyInfo.market);
        boolean isStock = false;
        // Markets 1 and 2 are the ones flagged isStock here. bindRows uses the same pair to choose
        // preClose as its reference price.
        if (hyInfo.market == 1 || hyInfo.market == 2) {
            isStock = true;
        }
        // Both the ini flag and the market check must hold; either one alone leaves hasStock
        // false.
        if (app.getMIniFile().getInt("HaveStock", "isHave", 0) == 1
                && isStock) {
            hasStock = true;
        }
        // The market code decides which row template initRows builds, and the adapter shows those
        // placeholders until the first reply arrives.
        setupList(hyInfo.market);
    }

    @Override
    public void processMessage(Message msg) {
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Cases 100 and 101 run the same filtering and binding. Only 100 also logs the per-lot
        // share count.
        switch (msg.what) {
            // 盘口数据
            case 100: {
                // Only replies with arg1 equal to 10 are bound; any other value returns before the
                // view is touched.
                if (msg.arg1 != 10) {
                    return;
                }

                StockInfo info = null;
                final Object object = msg.obj;
                // A null or non-StockInfo payload fails this instanceof test and is dropped.
                if (object instanceof StockInfo) {
                    info = (StockInfo) object;
                } else {
                    return;
                }

                // 不是此页的数据
                if (info.pageId != requestCode) {
                    return;
                }
                // 绑定数据（详细）
                bindQuote(info);
                // 绑定数据
                bindRows(info);

                Logger.info(TAG, "每手股数:" + info.volumeUnit);
            }
            break;
            // Same checks and binding as case 100, without the volume-unit log line.
            case 101: {
                if (msg.arg1 != 10) {
                    return;
                }

                StockInfo info = null;
                Object object = msg.obj;
                if (object instanceof StockInfo) {
                    info = (StockInfo) object;
                } else {
                    return;
                }

                // 不是此页的数据
                if (info.pageId != requestCode) {
                    return;
                }

                // 绑定数据（详细）
                bindQuote(info);
                // 绑定数据
                bindRows(info);
            }
            break;
            default:
                break;
        }
    }

    // 初始化数据
    private void initRows(int market) {
        // Builds placeholder rows so labels show before any data arrives. Markets 18/19 get 5
        // level rows, 1 separator and 9 detail rows (15 in total); other markets get 5 + 1 + 7 =
        // 13.
        rows = new ArrayList<DishRow>();
        rows.add(new DishRow("买一", null, null, "卖一", null, null));
        rows.add(new DishRow("买二", null, null, "卖二", null, null));
        rows.add(new DishRow("买三", null, null, "卖三", null, null));
        rows.add(new DishRow("买四", null, null, "卖四", null, null));
        rows.add(new DishRow("买五", null, null, "卖五", null, null));
        // The blank row at index 5 is the separator, which the adapter recognises purely by
        // position.
        rows.add(new DishRow("", null, null, "", null, null));
        // Only markets 18 and 19 get the greeks, leverage and settlement rows; every other market
        // code falls through to the else template.
        if (market == 18 || market == 19) {
            rows.add(new DishRow("内在价值", null, null, "时间价值", null, null));
            rows.add(new DishRow("杠杆", null, null, "真实杠杆", null, null));
            rows.add(new DishRow("DELTA", null, null, "GAMA", null, null));
            rows.add(new DishRow("VEGA", null, null, "THETA", null, null));
            rows.add(new DishRow("RHO", null, null, "开盘", null, null));
            rows.add(new DishRow("涨停", null, null, "跌停", null, null));
            rows.add(new DishRow("最高", null, null, "最低", null, null));
            rows.add(new DishRow("昨结", null, null, "今结", null, null));
            rows.add(new DishRow("剩余", null, null, "单位(股)", null, null));
        } else {
            rows.add(new DishRow("涨停", null, null, "跌停", null, null));
            rows.add(new DishRow("外盘", null, null, "内盘", null, null));
            rows.add(new DishRow("模净", null, null, "溢价", null, null));
            rows.add(new DishRow("委比", null, null, "振幅", null, null));
            rows.add(new DishRow("市盈", null, null, "市净", null, null));
            rows.add(new DishRow("总市值", null, null, "流通市值", null, null));
            rows.add(new DishRow("总股本", null, null, "流通股本", null, null));
        }
    }

    /**
     * Must run after initViews, because it uses listView and footerView. It replaces the adapter,
     * so calling it again discards the old rows.
     */
    private void setupList(int market) {
        initRows(market);
        // The row binder works from the item's position as well as its data, so changing the row
        // order in initRows or bindRows changes which row is hidden and which rows are clickable.
        adapter = new TypedListAdapter<DishRow>(getActivity(), R.layout.ql_item_listview_dish) {
            @Override
            protected void bindViewHolder(AdapterViewHolder vh, DishRow item) {
                // Views are recycled, so every position explicitly sets each child back to
                // VISIBLE. Without this, a view once used for the separator would stay hidden.
                vh.findView(R.id.view1).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                vh.findView(R.id.view2).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                vh.findView(R.id.view3).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                vh.findView(R.id.tv_1).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                vh.findView(R.id.tv_2).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                vh.findView(R.id.tv_3).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                vh.findView(R.id.tv_4).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                vh.findView(R.id.tv_5).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                vh.findView(R.id.tv_6).setVisibility(vh.getPosition() == 5 ? View.GONE : View.VISIBLE);
                // The separator row is drawn as a solid divider-coloured strip, and other rows
                // reset to transparent for the same recycling reason.
                vh.findView(R.id.ll_main).setBackgroundColor(vh.getPosition() == 5 ? dividerColor : Color.TRANSPARENT);
                // Click listeners go only on the five order-book rows and only when hasStock is
                // false. A recycled row keeps whatever listener it was last given.
                if (vh.getPosition() < 5 && !hasStock) {
                    // A null price means no quote has been bound yet, so the cell gets no
                    // listener.
                    if (item.leftPrice != null) {
                        vh.findView(R.id.linearLayout_1).setOnClickListener(new StockClickListener(item.leftPrice.text));
                    }
                    if (item.rightPrice != null) {
                        vh.findView(R.id.linearLayout_2).setOnClickListener(new StockClickListener(item.rightPrice.text));
                    }
                }
                // 第 5 行是分隔行，不显示内容
                if (vh.getPosition() == 5) {
                    return;
                }

                // Each side shows a label, a price cell and a data cell. A null PriceData is
                // written as "----" in a transparent colour, which keeps the cell's space but
                // shows nothing visible.
                vh.setText(R.id.tv_1, item.leftLabel);
                TextView view = (TextView) vh.findView(R.id.tv_2);
                view.setText(item.leftPrice == null ? "----" : item.leftPrice.text);
                // PriceData.value is used here as the colour int for the text.
                view.setTextColor(item.leftPrice == null ? Color.TRANSPARENT : item.leftPrice.value);
                view = (TextView) vh.findView(R.id.tv_3);
                view.setText(item.leftData == null ? "----" : item.leftData.text);
                view.setTextColor(item.leftData == null ? Color.TRANSPARENT : item.leftData.value);
                vh.setText(R.id.tv_4, item.rightLabel);
                view = (TextView) vh.findView(R.id.tv_5);
                view.setText(item.rightPrice == null ? "----" : item.rightPrice.text);
                view.setTextColor(item.rightPrice == null ? Color.TRANSPARENT : item.rightPrice.value);
                view = (TextView) vh.findView(R.id.tv_6);
                view.setText(item.rightData == null ? "----" : item.rightData.text);
                view.setTextColor(item.rightData == null ? Color.TRANSPARENT : item.rightData.value);
            }
        };
        // Removing before adding keeps exactly one footer if setupList runs more than once. The
        // footer is added before setAdapter, which older ListView versions require.
        listView.removeFooterView(footerView);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        // Fills the adapter with the placeholder rows. bindRows later swaps in real data with
        // replaceItems.
        adapter.addItems(rows);
    }


    //向服务器发请求
    private void subscribeQuote(StockOrder hyInfo) {

        // The handler is set before the request so that the reply is posted to this fragment's
        // handler.
        app.mHqNet.setHandler(handler);

        // 请求报价
        QuoteRequests.sendBoardRequest(app.mHqNet, hyInfo.market, hyInfo.name, requestCode);
    }

    /**
     * Fills the price header and the six name/value slots, using a different layout per market. It
     * returns early when the fragment is detached or the quote is null.
     */
    private void bindQuote(StockInfo quote) {
        if (getActivity() == null || quote == null) {
            return;
        }
        StockOrder stockOrder = getHyInfo();
        // With no stored instrument, id defaults to 1, so the quote is laid out like a market 1
        // quote.
        byte id = 1;
        if (stockOrder != null) {
            id = stockOrder.market;
        }
        // Market 1 or 2, or market 18 with quote.type 3, takes preClose as the reference price dw;
        // all other cases take preSettle.
        boolean isEtf = (id == 1 || id == 2 || (id == 18 && quote.type == 3));
        int dw = (isEtf ? quote.preClose : quote.preSettle);
        // 今价
        PriceData item = QuoteUtils.buildPriceItem(this.context, quote.lastPrice,
                dw, quote.decimals, quote.decimals);
        // The last price is formatted against dw, and the colour returned in item.value is applied
        // to the text.
        nowPriceView.setText(item.text);
        nowPriceView.setTextColor(item.value);
        // Tapping the price header sends the formatted last price to the activity, but only when
        // hasStock is false.
        if (!hasStock) {
            nowPriceLayout.setOnClickListener(new StockClickListener(item.text));
        }
        // A count of 0 sets the up icon and -2 sets the down icon. Any other count leaves whatever
        // drawable an earlier bind set.
        switch (item.count) {
            case 0:
                nowPriceView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.up, 0, 0, 0);
                break;
            case -2:
                nowPriceView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.down, 0, 0, 0);
                break;
            default:
                break;
        }
        // 涨跌
        item = QuoteUtils.buildSignedItem(this.context, quote.change,
                quote.decimals, quote.decimals, true);
        changeView.setText(item.text);
        changeView.setTextColor(item.value);
        // changePercent is formatted to two decimals, and a "%" is appended to the text.
        item = QuoteUtils.buildSignedItem(this.context, quote.changePercent, (byte) 2, (byte) 2, true);
        String amplitude = item.text + "%";
        amplitudeView.setText(amplitude);
        amplitudeView.setTextColor(item.value);
        // Markets 1 and 2 show volume, volume ratio, high, amount, turnover and low.
        if (id == 1 || id == 2) {
            // 总量
            name1View.setText("总量");
            String str = NumberFormatUtils.formatWithUnit(quote.volume, quote.volumeUnit);
            value1View.setText(str);
            value1View.setTextColor(getResources().getColor(R.color.ql_yellow));
            name2View.setText("量比");
            value2View.setText(NumberUtils.formatPrice(quote.volumeRatio, 4, 4));
            // 最高
            name3View.setText("最高");
            value3View.setText(NumberUtils.formatPrice((float) quote.high, quote.decimals, quote.decimals));
            item = QuoteUtils.buildPriceItem(this.context, quote.high, dw, quote.decimals, quote.decimals);
            value3View.setText(item.text);
            value3View.setTextColor(item.value);
            // 成交额
            name4View.setText("金额");
            // The amount is formatted with a fixed unit of 100, whereas volume uses
            // quote.volumeUnit.
            str = NumberFormatUtils.formatWithUnit(quote.amount, 100);
            value4View.setText(str);
            //换手
            name5View.setText("换手");
            // A turnoverRate of 0 is treated as missing, and turnover is then derived from volume
            // and floatShares by QuoteUtils.percentString.
            if (quote.turnoverRate == 0) {
                str = QuoteUtils.percentString(quote.volume, quote.floatShares);
                value5View.setText(str);
            } else {
                value5View.setText(NumberUtils.formatPrice(quote.turnoverRate, quote.decimals, quote.decimals) + "%");
            }
            // 最低
            name6View.setText("最低");
            item = QuoteUtils.buildPriceItem(this.context, quote.low, dw, quote.decimals, quote.decimals);
            value6View.setText(item.text);
            value6View.setTextColor(item.value);
        } else if (id == 18 && quote.type == 3) {
            name1View.setText("金额");
            String str = NumberFormatUtils.formatWithUnit(quote.amount, 100);
            value1View.setText(str);
            name2View.setText("持仓");
            // Open interest is divided by volumeUnit to get lots; for example, 25000 with a unit
            // of 100 gives 250.
            value2View.setText(String.valueOf(quote.openInterest / quote.volumeUnit));
            value2View.setTextColor(getResources().getColor(R.color.ql_yellow));
            name3View.setText("最高");
            value3View.setText(NumberUtils.formatPrice((float) quote.high, quote.decimals, quote.decimals));
            name4View.setText("仓差");
            // The position change is the difference between current and previous open interest,
            // in lots as the open interest above.
            value4View.setText(String.valueOf((quote.openInterest - quote.preOpenInterest) / quote.volumeUnit));
            value4View.setTextColor(getResources().getColor(R.color.ql_text_main));
            name5View.setText("总量");
            str = NumberFormatUtils.formatWithUnit(quote.volume, quote.volumeUnit);
            value5View.setText(str);
            value5View.setTextColor(getResources().getColor(R.color.ql_yellow));
            //最低
            name6View.setText("最低");
            item = QuoteUtils.buildPriceItem(this.context, quote.low, dw, quote.decimals, quote.decimals);
            value6View.setText(item.text);
            // The low is built as a price item, but its colour is overridden with the main text
            // colour instead of item.value.
            value6View.setTextColor(getResources().getColor(R.color.ql_text_main));
        } else {
            value1View.setText(NumberUtils.formatPrice((float) quote.extraValue, 2, 2));
            value2View.setText(String.valueOf(quote.openInterest / quote.volumeUnit));
            value2View.setTextColor(getResources().getColor(R.color.ql_yellow));
            value3View.setText(NumberUtils.formatPrice((float) quote.preSettle, quote.decimals, quote.decimals));
            // The change is printed with two decimals and coloured up, down or neutral by its
            // sign; a zero change uses mainTextColor.
            value4View.setText(NumberUtils.formatPrice((float) quote.change, 2, 2));
            if (quote.change > 0) {
                value4View.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (quote.change < 0) {
                value4View.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                value4View.setTextColor(mainTextColor);
            }
            // Volume is shown in lots, as the open interest above.
            value5View.setText(String.valueOf(quote.volume / quote.volumeUnit));
            value5View.setTextColor(getResources().getColor(R.color.ql_yellow));
            // The same sign-based colouring rule is applied to the percentage change.
            value6View.setText(NumberUtils.formatPrice((float) quote.changePercent, 2, 2) + "%");
            if (quote.changePercent > 0) {
                value6View.setTextColor(getResources().getColor(R.color.ql_price_up));
            } else if (quote.changePercent < 0) {
                value6View.setTextColor(getResources().getColor(R.color.ql_price_down));
            } else {
                value6View.setTextColor(mainTextColor);
            }
        }
    }

    /**
     * Rebuilds every row from one reply and hands the list to the adapter. It returns early when
     * the fragment is detached or the info is null.
     */
    private void bindRows(StockInfo info) {
        if (getActivity() == null || info == null) {
            return;
        }
        StockOrder stockOrder = getHyInfo();
        // Only markets 1 and 2 use preClose here. Unlike bindQuote, market 18 with type 3 uses
        // preSettle for these rows.
        boolean isEtf = stockOrder.market == 1 || stockOrder.market == 2;
        int dw = (isEtf ? info.preClose : info.preSettle);
        short unit = info.volumeUnit;
        // 买卖盘口的五档数据
        int textBlue = getResources().getColor(R.color.ql_yellow);
        // bidVolumes and askVolumes must each hold at least five entries, or these lookups throw.
        // All ten volume cells share the ql_yellow colour.
        PriceData bid1V = new PriceData(NumberFormatUtils.formatWithUnit(info.bidVolumes[0], unit), textBlue);
        PriceData bid2V = new PriceData(NumberFormatUtils.formatWithUnit(info.bidVolumes[1], unit), textBlue);
        PriceData bid3V = new PriceData(NumberFormatUtils.formatWithUnit(info.bidVolumes[2], unit), textBlue);
        PriceData bid4V = new PriceData(NumberFormatUtils.formatWithUnit(info.bidVolumes[3], unit), textBlue);
        PriceData bid5V = new PriceData(NumberFormatUtils.formatWithUnit(info.bidVolumes[4], unit), textBlue);
        PriceData ask1V = new PriceData(NumberFormatUtils.formatWithUnit(info.askVolumes[0], unit), textBlue);
        PriceData ask2V = new PriceData(NumberFormatUtils.formatWithUnit(info.askVolumes[1], unit), textBlue);
        PriceData ask3V = new PriceData(NumberFormatUtils.formatWithUnit(info.askVolumes[2], unit), textBlue);
        PriceData ask4V = new PriceData(NumberFormatUtils.formatWithUnit(info.askVolumes[3], unit), textBlue);
        PriceData ask5V = new PriceData(NumberFormatUtils.formatWithUnit(info.askVolumes[4], unit), textBlue);

        // 买卖盘口的五档报价
        rows.clear();
        // Each level price is formatted against dw and coloured by buildPriceItemAlt; the same
        // five-entry rule applies to bidPrices and askPrices.
        PriceData bid1 = QuoteUtils.buildPriceItemAlt(context, info.bidPrices[0], dw, info.decimals, info.decimals);
        PriceData bid2 = QuoteUtils.buildPriceItemAlt(context, info.bidPrices[1], dw, info.decimals, info.decimals);
        PriceData bid3 = QuoteUtils.buildPriceItemAlt(context, info.bidPrices[2], dw, info.decimals, info.decimals);
        PriceData bid4 = QuoteUtils.buildPriceItemAlt(context, info.bidPrices[3], dw, info.decimals, info.decimals);
        PriceData bid5 = QuoteUtils.buildPriceItemAlt(context, info.bidPrices[4], dw, info.decimals, info.decimals);
        PriceData ask1 = QuoteUtils.buildPriceItemAlt(context, info.askPrices[0], dw, info.decimals, info.decimals);
        PriceData ask2 = QuoteUtils.buildPriceItemAlt(context, info.askPrices[1], dw, info.decimals, info.decimals);
        PriceData ask3 = QuoteUtils.buildPriceItemAlt(context, info.askPrices[2], dw, info.decimals, info.decimals);
        PriceData ask4 = QuoteUtils.buildPriceItemAlt(context, info.askPrices[3], dw, info.decimals, info.decimals);
        PriceData ask5 = QuoteUtils.buildPriceItemAlt(context, info.askPrices[4], dw, info.decimals, info.decimals);

        // 涨停价和跌停价
        PriceData upstop = QuoteUtils.buildPriceItemAlt(context, info.upLimit, dw, info.decimals, info.decimals);
        PriceData downstop = QuoteUtils.buildPriceItemAlt(context, info.downLimit, dw, info.decimals, info.decimals);

        // DishRow takes a left label, price and data followed by the right label, price and data.
        // The bid price and volume go on the left, the ask side on the right.
        rows.add(new DishRow("买一", bid1, bid1V, "卖一", ask1, ask1V));
        rows.add(new DishRow("买二", bid2, bid2V, "卖二", ask2, ask2V));
        rows.add(new DishRow("买三", bid3, bid3V, "卖三", ask3, ask3V));
        rows.add(new DishRow("买四", bid4, bid4V, "卖四", ask4, ask4V));
        rows.add(new DishRow("买五", bid5, bid5V, "卖五", ask5, ask5V));
        rows.add(new DishRow("", null, null, "", null, null));

        // Option-style markets get nine detail rows with only the data column filled, so their
        // price columns show the transparent "----".
        if (stockOrder.market == 18 || stockOrder.market == 19) {
            // 时间价值
            PriceData timev = QuoteUtils.buildSignedItem(context, info.timeValue, info.decimals, info.decimals, false);
            // 内在价值
            PriceData intrinsic = QuoteUtils.buildSignedItem(context, info.intrinsicValue, info.decimals, info.decimals, false);
            //杠杆
            PriceData gl = QuoteUtils.buildSignedItem(context, info.leverage, (byte) 4, (byte) 3, false);
            //真实杠杆
            PriceData realgl = QuoteUtils.buildSignedItem(context, info.realLeverage, (byte) 4, (byte) 3, true);
            //DELTA
            PriceData delta = QuoteUtils.buildSignedItem(context, info.delta, (byte) 4, (byte) 4, true);
            //GAMA
            PriceData gama = QuoteUtils.buildSignedItem(context, info.gamma, (byte) 4, (byte) 4, true);
            //VEGA
            PriceData vega = QuoteUtils.buildSignedItem(context, info.vega, (byte) 4, (byte) 4, true);
            //THETA
            PriceData theta = QuoteUtils.buildSignedItem(context, info.theta, (byte) 4, (byte) 4, true);
            //RHO
            PriceData rho = QuoteUtils.buildSignedItem(context, info.rho, (byte) 4, (byte) 4, true);
            // 开盘
            PriceData openprice = QuoteUtils.buildPriceItemAlt(context, info.openPrice, info.preSettle, info.decimals, info.decimals);
            // 最高
            PriceData highprice = QuoteUtils.buildPriceItemAlt(context, info.high, info.preSettle, info.decimals, info.decimals);
            // 最低
            PriceData lowprice = QuoteUtils.buildPriceItemAlt(context, info.low, info.preSettle, info.decimals, info.decimals);
            // 昨结
            PriceData settlement = QuoteUtils.buildPriceItemAlt(context, info.preSettle, info.preSettle, info.decimals, info.decimals);
            // 今结
            PriceData todaySettlement = QuoteUtils.buildPriceItemAlt(context, info.settlePrice, info.preSettle, info.decimals, info.decimals);
            // 剩余
            PriceData remain = DateUtils.getDayCountInfo(context, info.expireDate);
            // 单位
            PriceData unit2 = new PriceData(info.volumeUnit + "股", getResources().getColor(R.color.ql_yellow));

            rows.add(new DishRow("内在价值", null, intrinsic, "时间价值", null, timev));
            rows.add(new DishRow("杠杆", null, gl, "真实杠杆", null, realgl));
            rows.add(new DishRow("DELTA", null, delta, "GAMA", null, gama));
            rows.add(new DishRow("VEGA", null, vega, "THETA", null, theta));
            rows.add(new DishRow("RHO", null, rho, "开盘", null, openprice));
            rows.add(new DishRow("涨停", null, upstop, "跌停", null, downstop));
            rows.add(new DishRow("最高", null, highprice, "最低", null, lowprice));
            rows.add(new DishRow("昨结", null, settlement, "今结", null, todaySettlement));
            rows.add(new DishRow("剩余", null, remain, "单位(股)", null, unit2));
        } else {
            // 外盘
            String totalbuy = NumberFormatUtils.formatWithUnit(info.outerVolume, info.volumeUnit);
            PriceData buy = new PriceData(totalbuy, getResources().getColor(R.color.ql_yellow));
            // 内盘
            String totalsell = NumberFormatUtils.formatWithUnit(info.innerVolume, info.volumeUnit);
            PriceData sell = new PriceData(totalsell, getResources().getColor(R.color.ql_yellow));

            PriceData yz = new PriceData("----", mainTextColor);
            PriceData fy = new PriceData(String.valueOf(info.change), mainTextColor);
            // 委比
            PriceData wb = QuoteUtils.buildPercentSignItem(context, info.orderRatio, (byte) 2, (byte) 2);
            // 振幅
            PriceData amp = QuoteUtils.buildPercentSignItem(context, info.amplitude, (byte) 2, (byte) 2);
            // 市盈
            PriceData sy = QuoteUtils.buildSignedItem(context, info.peRatio, (byte) 4, (byte) 4, true);
            // 市净
            PriceData sj = QuoteUtils.buildSignedItem(context, info.pbRatio, (byte) 4, (byte) 2, false);

            // Only four detail rows are added here, so after the first reply a non-option list has
            // 5 + 1 + 4 = 10 rows instead of the 13 placeholders.
            rows.add(new DishRow("涨停", null, upstop, "跌停", null, downstop));
            rows.add(new DishRow("外盘", null, buy, "内盘", null, sell));
            rows.add(new DishRow("委比", null, wb, "振幅", null, amp));
            rows.add(new DishRow("市盈", null, sy, "市净", null, sj));
        }
        // The adapter's items are replaced with the rebuilt list, so the list view refreshes as a
        // whole.
        adapter.replaceItems(rows);

        // Only markets 18 and 19 write the footer; it shows the trade status and restriction text
        // taken from the same tradeStatus value.
        if (stockOrder.market == 18 || stockOrder.market == 19) {
            String stateText = QuoteUtils.getTradeStatusText(info.tradeStatus);
            String restrictionText = QuoteUtils.getRestrictionText(info.tradeStatus);
            footerView.setText("状态:  " + stateText + "    " + restrictionText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SubMainActivity activity = (SubMainActivity) getActivity();
        Logger.info(TAG, "checkId:" + activity.checkedId);
        if (activity.checkedId == 1 && !activity.drawerOpen && !isHidden()) {
            subscribeQuote(getHyInfo());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            subscribeQuote(getHyInfo());
        }
    }

    /**
     * Parses the stored JSON on every call with a new Gson; an empty or missing string gives null.
     */
    public StockOrder getHyInfo() {
        String json = app.spUtils.getString("hyinfo");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new Gson().fromJson(json, StockOrder.class);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (getActivity() == null) return;
            SubMainActivity activity = (SubMainActivity) getActivity();
            Logger.info(TAG, "setUserVisibleHint=checkId:" + activity.checkedId);
            if (activity.checkedId == 1 && !activity.drawerOpen && !isHidden()) {
                subscribeQuote(getHyInfo());
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAppEvent(AppEvent event) {
        super.onAppEvent(event);

        if (event.getCode() == 4) {
            onResume();
        }
    }

    /**
     * Stores the text it is given (callers pass formatted price text) and hands it to the host
     * activity on click.
     */
    class StockClickListener implements View.OnClickListener {

        String code;

        public StockClickListener(String stockCode) {
            this.code = stockCode;
        }

        @Override
        public void onClick(View v) {
            // The instanceof test makes a click while detached, or under a different host, do
            // nothing.
            if (getActivity() instanceof SubMainActivity) {
                ((SubMainActivity) getActivity()).showDishPrice(code);
            }
        }
    }
}
