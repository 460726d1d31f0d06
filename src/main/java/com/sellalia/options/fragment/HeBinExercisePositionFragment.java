/*
 * Shows the account's combined-exercise positions as a table whose columns come from the trade
 * config, and lets the user pick one row as the primary contract. queryPositions sends request 226
 * over the trade connection. processMessage passes the RecordTable reply to handlePositionList,
 * which rebuilds positions from rows with a held quantity above zero, shows them and subscribes
 * quotes for their codes. marketHandler then writes quote-derived fields and profit into those
 * same QueryRow objects and flags the row matching selectedPosition. initHeaderViews must run
 * before any reply is parsed, because rows are read through the columnIds, tagA and tagD that it
 * sets.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseExerciseQueryFragment;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.utils.LoadingHelper;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class HeBinExercisePositionFragment extends BaseExerciseQueryFragment {
    private static final String TAG = "HeBinExercisePositionFragment";
    private BaseFragment parentFragment;
    /**
     * Index in positions of the row flagged selected, or -1; rewritten by the quote handler and by
     * onRowClick.
     */
    private int selectedIndex = -1;
    /**
     * Row whose code, market and hedge seat number decide which refreshed row is flagged selected
     * on each quote reply.
     */
    private QueryRow selectedPosition;
    private QueryRow pendingPosition;
    /**
     * Held rows, replaced by handlePositionList on every 226 reply and null until the first one;
     * the quote handler and onRowClick read it by index.
     */
    public List<QueryRow> positions;

    /**
     * 接收行情返回的数据
     */
    private LoadingHelper marketHandler = new LoadingHelper(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Logger.debug(TAG, "行情--->what:" + msg.what + " arg1:" + msg.arg1);
            //实时行情返回处理数据
            if (msg.what == 100 && msg.arg1 == 36) {
                // Only replies with what 100 and arg1 36 reach here; obj is cast to the StockInfo
                // list for the codes subscribed in subscribeQuotes, and any exception during the
                // update is only logged.
                try {
                    List<StockInfo> values = (List<StockInfo>) msg.obj;
                    // Reset first so that after the loop it holds the index of the last row
                    // matching selectedPosition, or -1 when none does.
                    selectedIndex = -1;
                    for (int i = 0; i < positions.size(); i++) {
                        QueryRow position = positions.get(i);

                        // Each row is compared with every quote entry; if several entries carry
                        // the same code, the last one's values win.
                        for (StockInfo fiveBuy : values) {
                            if (TextUtils.equals(fiveBuy.code, position.code)) {
                                // Cost for calcProfit is the reply's buy price, or, when that is
                                // 0, the quote's last price formatted to its decimals and parsed
                                // back; if that parse fails cost stays 0.
                                float cost = position.buyPrice;
                                if (cost == 0) {
                                    String costStr = NumberUtils.formatPrice((float) fiveBuy.lastPrice, fiveBuy
                                            .decimals, fiveBuy.decimals);
                                    try {
                                        cost = Float.parseFloat(costStr);
                                    } catch (Exception e) {
                                    }
                                }
                                position.quotePrice = NumberUtils.formatPrice((float) fiveBuy.lastPrice, fiveBuy.decimals,
                                        fiveBuy.decimals);
                                // typeCode and groupValue are overwritten from every matching
                                // quote, so they follow the latest quote rather than the trade
                                // reply.
                                position.typeCode = fiveBuy.contractUnit.shortValue();
                                position.groupValue = String.valueOf(fiveBuy.strikePrice);
                                // The server's profit text from the 226 reply is kept when
                                // non-empty; only an empty one is replaced by calcProfit from
                                // cost, the quote's profitBase and the contract unit, and the
                                // result overwrites the tagD column.
                                String keepText = TextUtils.isEmpty(position.profit) ?
                                        calcProfit(position, cost, (float) fiveBuy.profitBase,
                                                fiveBuy.contractUnit.shortValue()) : position.profit;
                                position.values.put(tagD, keepText);
                                // Key 41 is filled from the quote's columnPrice with the same
                                // formatting, whether or not 41 is one of the configured columns.
                                position.values.put(41, NumberUtils.formatPrice((float) fiveBuy.columnPrice,
                                        fiveBuy.decimals, fiveBuy.decimals));
                            }
                        }
                        // A row matches only when code and market are equal and both hedge seat
                        // numbers are set (not -1) and equal. Rows with -1 are never reselected.
                        if (selectedPosition != null && TextUtils.equals(selectedPosition.code, position.code)
                                && selectedPosition.market == position.market
                                && selectedPosition.hedgeSeatNo != -1 && position.hedgeSeatNo != -1
                                && selectedPosition.hedgeSeatNo == position.hedgeSeatNo) {
                            position.selected = true;
                            selectedIndex = i;
                        } else {
                            position.selected = false;
                        }
                    }

                    // One adapter refresh after all rows and flags are updated, rather than one
                    // per row.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            }
        }
    };

    /**
     * The parent decides whether this fragment queries at all: onResume, onHiddenChanged and
     * onEvent query only when it is a HeBinExerciseFragment, and onRowClick reports to it.
     */
    public static HeBinExercisePositionFragment newInstance(BaseFragment fragment) {
        HeBinExercisePositionFragment f = new HeBinExercisePositionFragment();
        f.parentFragment = fragment;
        return f;
    }

    /**
     * Takes effect only on the next quote reply; current selection flags are not touched here.
     */
    public void setSelectedPosition(QueryRow position) {
        selectedPosition = position;
    }

    public void setPendingPosition(QueryRow position) {
        pendingPosition = position;
    }

    @Override
    public void initData() {
        super.initData();
        initHeaderViews();
    }

    /**
     * Reads entries c1..cn of the config section. Part 1 is the header text; part 3 holds the key
     * before the first ':'. Entry c1 only sets the name column and is not added to columnIds.
     */
    private void initHeaderViews() {
        iniConfig = app.getTradeCfg();
        // A missing cn gives 0 entries, so no header cells or column keys are added.
        int headerCount = iniConfig.getInt("opt_组合行权持仓", "cn", 0);
        for (int i = 0; i < headerCount; i++) {
            String headerField = "c" + (i + 1);
            String headerTitle = iniConfig.getString("opt_组合行权持仓", headerField, "");
            String headerName = QuoteUtils.getField(headerTitle, 1, ',');
            String leg1Field = QuoteUtils.getField(headerTitle, 3, ',');
            int filedKey = QuoteUtils.getIntField(leg1Field, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            if (i != 0) {
                TextView textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(headerName);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14);
                groupLayout.addView(textView);
                // contains, not equals: any header whose name contains 可用 sets tagB, so with
                // several such headers the last wins; the two profit headers need an exact name
                // match.
                if (headerName.contains("可用")) {
                    tagB = filedKey;
                }
                if (TextUtils.equals(headerName, "浮动盈亏")) {
                    tagC = filedKey;
                }
                if (TextUtils.equals(headerName, "行权盈亏")) {
                    tagD = filedKey;
                }
                columnIds.add(filedKey);
            } else {
                tagA = filedKey;
                titleView.setText(headerName);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requeries on every resume, but only while the trade login is active and the parent is
        // the exercise screen.
        if (app.isTradeLogin && parentFragment instanceof HeBinExerciseFragment) {
            queryPositions();
        }
    }

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        //组合行权持仓
        if (msg.what == 100 && msg.arg1 == 226) {
            // Replies with what 100 and arg1 226 answer sendRequest226; any obj that is not a
            // RecordTable is ignored.
            if (msg.obj instanceof RecordTable) {
                handlePositionList((RecordTable) msg.obj);
            }
        }
    }

    /**
     * 组合行权持仓
     */
    public void queryPositions() {
        // Points the trade connection's replies at this fragment's handler before sending, so the
        // 226 reply comes back here.
        app.mTradeqqNet.setHandler(this.handler);
        TradeRecordBase item = new TradeRecordBase();
        // The request carries only the account id and trade password from the logged-in account
        // info.
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest226(item);
    }

    /**
     * 组合行权持仓
     */
    private void handlePositionList(RecordTable res) {
        // A reply arriving after the fragment has left its activity is dropped.
        if (getActivity() == null) return;
        // Replaced on every reply rather than merged, so old QueryRow objects and their
        // selected flags are dropped.
        positions = new ArrayList<>();
        List<StockInfo> pids = new ArrayList<>();
        int count = res.size();
        for (int i = 0; i < count; i++) {
            // Called for each row index before the field reads, which take only a field key and no
            // row index.
            res.getTailInt(i);
            QueryRow position = new QueryRow();
            position.values.clear();
            for (int filedKey : columnIds) {
                position.values.put(filedKey, res.getString(filedKey).trim());
            }

            position.holdQuantity = res.getString(31);
            //可用数量
            position.availableQuantity = res.getString(32);
            // Name is read with the c1 column key (tagA) and profit with the exercise-profit key
            // (tagD), both set by initHeaderViews.
            position.name = res.getString(tagA).trim();
            // 盈亏
            position.profit = res.getString(tagD);
            // 证券代码
            position.code = res.getString(20);
            // 认购认沽标识
            position.optionType = res.getString(23);
            position.field24Value = res.getString(24);
            //投保标志
            position.hedgeFlag = res.getInt(26);
            //股东账号
            position.holderAccount = res.getString(5);

            //市场
            position.market = res.getInt(7);

            position.field53Value = res.getString(53);
            //对冲期权的席位号
            position.hedgeSeatNo = res.getInt(28);
            //对冲期权的期权合约
            position.hedgeContract = res.getString(29);
            // 买价
            String buyPriceStr = res.getString(50);
            position.buyPriceText = buyPriceStr;
            // A non-numeric buy price leaves buyPrice unchanged; if that is 0, the quote handler
            // falls back to the last price.
            try {
                position.buyPrice = Float.parseFloat(buyPriceStr);
            } catch (Exception e) {
            }
            // 现价
            String currentPriceStr = res.getString(48);
            // Field 48 first, field 40 when 48 is empty; if the chosen text does not parse,
            // currentPrice is left unchanged.
            try {
                if (TextUtils.isEmpty(currentPriceStr)) {
                    currentPriceStr = res.getString(40);
                }
                position.currentPrice = Float.parseFloat(currentPriceStr);
            } catch (Exception e) {
            }

            // getInt first; if it throws, the text is parsed as a float (for example "100.5" gives
            // 100.5), and text that does not parse gives 0.
            try {
                position.holdQuantityValue = res.getInt(31);
            } catch (Exception e) {
                String lastValuePrice = res.getString(31);
                try {
                    position.holdQuantityValue = Float.parseFloat(lastValuePrice);
                } catch (Exception ex) {
                    position.holdQuantityValue = 0;
                }
            }

            // Only rows with a held quantity above zero are listed and subscribed; zero, negative
            // or unparseable quantities drop the row.
            if (position.holdQuantityValue > 0) {
                positions.add(position);
                StockInfo pid = new StockInfo();
                pid.code = position.code;
                // Market 1 maps to quote market 18; every other value maps to 19.
                pid.market = (byte) ((position.market == 1) ? 18 : 19);
                pids.add(pid);
            }
        }
        // Rows are shown at once with trade-reply values; quote fields are filled in later by
        // marketHandler.
        updateList();
        if (pids.size() > 0) {
            subscribeQuotes(pids);
        }
    }

    private void subscribeQuotes(List<StockInfo> pids) {
        // Quote replies go to marketHandler, separate from the handler that receives the 226
        // reply.
        app.mHqNet.setHandler(this.marketHandler);

        List<Integer> flags = new ArrayList<Integer>();
        flags.add(10);
        flags.add(32);
        flags.add(19);
        flags.add(188);
        flags.add(5);
        flags.add(72);
        flags.add(73);
        flags.add(163);
        flags.add(189);
        flags.add(9);
        flags.add(170);
        // 行权价, 合约单位 (the quote handler reads strikePrice and contractUnit)
        flags.add(23);
        flags.add(24);
        // All held codes are subscribed in one request with the same field list.
        QuoteRequests.sendCodeList(this.app.mHqNet, pids, flags);
    }

    private void updateList() {
        if (getActivity() == null) return;
        adapter.replaceItems(positions);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "hidden:" + hidden);
        // Unlike onResume, becoming visible requeries without checking the trade login.
        if (!hidden && parentFragment instanceof HeBinExerciseFragment) {
            queryPositions();
        }
    }

    @Override
    protected void onRowClick(int position) {
        super.onRowClick(position);
        // position is an index into positions, the list given to the adapter in updateList.
        QueryRow itemPosition = positions.get(position);
        if (parentFragment instanceof HeBinExerciseFragment) {
            ((HeBinExerciseFragment) parentFragment).setPrimaryContract(itemPosition);
        }
        // The new row is flagged before the old one is cleared; selectedPosition is not changed,
        // so the next quote reply reapplies the selection from it.
        itemPosition.selected = true;

        if (selectedIndex != -1) {
            positions.get(selectedIndex).selected = false;
        }
        // replaceItems with the same list redraws the flags; selectedIndex is stored last.
        adapter.replaceItems(positions);
        selectedIndex = position;
    }

    @Override
    public void bindItem(AdapterViewHolder holder, QueryRow position) {
    }

    @Override
    public void onEvent(AppEvent event) {
        super.onEvent(event);
        // Requeries after an event with code 3 and payload DisconnectQQSucceed, only while logged
        // in, visible and resumed.
        if (event.getCode() == 3 && event.getPayload() instanceof String) {
            String payload = (String) event.getPayload();
            if (TextUtils.equals("DisconnectQQSucceed", payload)) {
                if (app.isTradeLogin && parentFragment instanceof HeBinExerciseFragment) {
                    if (!isHidden() && isResumed) {
                        queryPositions();
                    }
                }
            }
        }
    }
}
