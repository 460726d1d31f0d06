/*
 * Shows the account's combined-exercise positions that can pair with a given position, and lets
 * the user pick one as the paired contract. The fetch follows request 226, keeps rows with a held
 * quantity above zero and subscribes their quotes. The list shown is matchedPositions, which
 * matchPositions rebuilds on every quote reply from the quote-enriched positions. A row qualifies
 * when it shares the underlying name prefix, strike and contract unit with the selected position,
 * has the opposite call/put type, and the put is priced above the call. A position passed in the
 * activity intent may be pushed to the parent as the paired contract.
 */
package com.sellalia.options.fragment;

import android.content.Intent;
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

public class HeBinPiPeiExercisePositionFragment extends BaseExerciseQueryFragment {
    private static final String TAG = "HeBinPiPeiExercisePositionFragment";
    private BaseFragment parentFragment;
    /**
     * Index in matchedPositions, not positions, of the row flagged selected, or -1.
     */
    private int selectedIndex = -1;
    /**
     * Row the candidates are matched against; its typeCode, groupValue and quotePrice must be
     * filled for any row to qualify.
     */
    private QueryRow selectedPosition;
    /**
     * Row whose code, market and hedge seat number choose which matched row is flagged; while it
     * is null, refreshMatchedList may push intentPosition to the parent.
     */
    private QueryRow pendingPosition;
    public List<QueryRow> positions;
    /**
     * Filtered subset the adapter shows; null until the first match run or empty reply.
     */
    public List<QueryRow> matchedPositions;
    // intent 传入的选中持仓
    private QueryRow intentPosition = null;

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
                // Only replies with what 100 and arg1 36 are read; any exception during the
                // update, including a non-numeric quote price inside matchPositions, is only
                // logged and the shown list stays as it was.
                try {
                    List<StockInfo> values = (List<StockInfo>) msg.obj;
                    for (int i = 0; i < positions.size(); i++) {
                        QueryRow position = positions.get(i);

                        // Each row is compared with every quote entry; with duplicate codes the
                        // last entry's values win.
                        for (StockInfo fiveBuy : values) {
                            if (TextUtils.equals(fiveBuy.code, position.code)) {
                                // Cost is the reply's buy price, or, when that is 0, the quote's
                                // last price formatted to its decimals and parsed back; a parse
                                // failure leaves 0.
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
                                position.typeCode = fiveBuy.contractUnit.shortValue();
                                position.groupValue = String.valueOf(fiveBuy.strikePrice);
                                // A non-empty server profit is kept; an empty one is replaced by
                                // calcProfit, and the result overwrites the tagD column.
                                String keepText = TextUtils.isEmpty(position.profit) ?
                                        calcProfit(position, cost, (float) fiveBuy.profitBase,
                                                fiveBuy.contractUnit.shortValue()) : position.profit;
                                position.values.put(tagD, keepText);
                                // Key 41 gets the quote's columnPrice whether or not it is a
                                // configured column.
                                position.values.put(41, NumberUtils.formatPrice((float) fiveBuy.columnPrice,
                                        fiveBuy.decimals, fiveBuy.decimals));
                            }
                        }
                    }

                    // Matching runs after every row has its quote fields, because it compares
                    // typeCode, groupValue and quotePrice; the field selectedPosition is passed as
                    // the parameter named pendingPosition.
                    matchPositions(selectedPosition, positions);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Only a HeBinExerciseFragment parent enables the queries and receives the paired contract.
     */
    public static HeBinPiPeiExercisePositionFragment newInstance(BaseFragment fragment) {
        HeBinPiPeiExercisePositionFragment f = new HeBinPiPeiExercisePositionFragment();
        f.parentFragment = fragment;
        return f;
    }

    public void setSelectedPosition(QueryRow position) {
        selectedPosition = position;
    }

    /**
     * Takes effect at the next match run, where it picks the flagged row and stops
     * refreshMatchedList from pushing intentPosition.
     */
    public void setPendingPosition(QueryRow position) {
        pendingPosition = position;
    }

    @Override
    public void initData() {
        super.initData();
        initHeaderViews();
        // getActivity() is dereferenced directly here; a select_item extra, when present, must be
        // a QueryRow, and intentPosition stays null when it is absent.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            intentPosition = (QueryRow) intent.getSerializableExtra("select_item");
        }
    }

    /**
     * Same parsing as the single-position list: c1 sets the title and tagA; c2 onward add a
     * quarter-width header cell and a column key; names containing 可用 set tagB, exact 浮动盈亏 sets
     * tagC and exact 行权盈亏 sets tagD.
     */
    private void initHeaderViews() {
        iniConfig = app.getTradeCfg();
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
        // Requeries on resume only while logged in and under the exercise screen.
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
            // Replies with what 100 and arg1 226 answer sendRequest226; other obj types are
            // ignored.
            if (msg.obj instanceof RecordTable) {
                handlePositionList((RecordTable) msg.obj);
            }
        }
    }

    /**
     * 匹配持仓 条件：
     * 1、标的相同
     * 2、购沽方向相反
     * 3、方向相同
     * 4、行权价相同
     * 5、认沽的价格 > 认购的价格
     */
    private void matchPositions(QueryRow pendingPosition, List<QueryRow> matchedList) {
        // The parameter shadows the field of the same name: the criteria below use the passed row,
        // while the selection loop further down uses the field through this.
        List<QueryRow> newList = new ArrayList<>();
        // With no row to match or no positions, this returns before matchedPositions or the
        // adapter change, so the previous list stays on screen.
        if (pendingPosition == null || matchedList == null || matchedList.size() == 0) return;
        for (QueryRow position : matchedList) {
            if (TextUtils.isEmpty(pendingPosition.name)
                    || TextUtils.isEmpty(position.name))
                continue;
            // The underlying is the name prefix before the first 购 or 沽, with 购 checked first; for
            // example XYZ购2500 gives XYZ. A name with neither character, or with it in first
            // place, gives an empty prefix and is skipped.
            String targetName = "";
            String currentName = "";
            if (pendingPosition.name.contains("购")) {
                int index = pendingPosition.name.indexOf("购");
                targetName = pendingPosition.name.substring(0, index);
            } else if (pendingPosition.name.contains("沽")) {
                int index = pendingPosition.name.indexOf("沽");
                targetName = pendingPosition.name.substring(0, index);
            }

            if (position.name.contains("购")) {
                int index = position.name.indexOf("购");
                currentName = position.name.substring(0, index);
            } else if (position.name.contains("沽")) {
                int index = position.name.indexOf("沽");
                currentName = position.name.substring(0, index);
            }

            if (TextUtils.isEmpty(targetName)
                    || TextUtils.isEmpty(currentName))
                continue;
            //判断标的
            if (!TextUtils.equals(targetName, currentName))
                continue;
            // Option types must both be set and differ, contract units (typeCode) must be equal,
            // and strike texts (groupValue) must match exactly as strings.
            if (TextUtils.isEmpty(pendingPosition.optionType)
                    || TextUtils.isEmpty(position.optionType))
                continue;
            //购沽方向不能相同
            if (TextUtils.equals(pendingPosition.optionType, position.optionType))
                continue;
            //方向需相同
            if (pendingPosition.typeCode != position.typeCode)
                continue;
            //行权价不相等
            if (TextUtils.isEmpty(pendingPosition.groupValue)
                    || TextUtils.isEmpty(position.groupValue)
                    || !TextUtils.equals(pendingPosition.groupValue, position.groupValue))
                continue;

            // Rows whose quote has not arrived yet have an empty quotePrice and are skipped.
            if (TextUtils.isEmpty(pendingPosition.quotePrice)
                    || TextUtils.isEmpty(position.quotePrice))
                continue;

            // parseDouble throws on non-numeric text, which ends the whole run in the quote
            // handler's catch.
            double wPrice = Double.parseDouble(pendingPosition.quotePrice);
            double currPrice = Double.parseDouble(position.quotePrice);
            // Only a P/C or C/P pair is accepted, and in both cases the put must be priced above
            // the call: a pending P at 0.25 against a C at 0.18 passes, while 0.18 against 0.25
            // does not; equal prices and any other type codes are never added.
            if (TextUtils.equals(pendingPosition.optionType, "P") && TextUtils.equals(position.optionType, "C")) {
                if (!(wPrice > currPrice))
                    continue;
                newList.add(position);
            } else if (TextUtils.equals(pendingPosition.optionType, "C") && TextUtils.equals(position.optionType, "P")) {
                if (!(wPrice < currPrice))
                    continue;
                newList.add(position);
            }
        }
        // Replaced, not merged: rows that fail this run disappear from the list.
        matchedPositions = newList;

        // Reselection uses the field this.pendingPosition, not the parameter; a row is flagged
        // only when code, market and a set (not -1) hedge seat number all match, and with several
        // matches selectedIndex ends on the last.
        selectedIndex = -1;
        for (int i = 0; i < matchedPositions.size(); i++) {
            QueryRow position = matchedPositions.get(i);
            if (this.pendingPosition != null && TextUtils.equals(this.pendingPosition.code, position.code)
                    && this.pendingPosition.market == position.market
                    && this.pendingPosition.hedgeSeatNo != -1 && position.hedgeSeatNo != -1
                    && this.pendingPosition.hedgeSeatNo == position.hedgeSeatNo) {
                position.selected = true;
                selectedIndex = i;
            } else {
                position.selected = false;
            }
        }

        refreshMatchedList();
    }

    /**
     * 组合行权持仓
     */
    public void queryPositions() {
        // Routes trade-connection replies to this fragment's handler before sending request 226.
        app.mTradeqqNet.setHandler(this.handler);
        TradeRecordBase item = new TradeRecordBase();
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
        // Rebuilt on every reply, so earlier QueryRow objects and their quote fields are
        // discarded.
        positions = new ArrayList<>();
        List<StockInfo> pids = new ArrayList<>();
        int count = res.size();
        for (int i = 0; i < count; i++) {
            // Called for each row index before the field reads, which take only a field key.
            res.getTailInt(i);
            QueryRow position = new QueryRow();
            position.values.clear();
            for (int filedKey : columnIds) {
                position.values.put(filedKey, res.getString(filedKey).trim());
            }
            position.holdQuantity = res.getString(31);
            //可用数量
            position.availableQuantity = res.getString(32);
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
            // uses the last price as cost.
            try {
                position.buyPrice = Float.parseFloat(buyPriceStr);
            } catch (Exception e) {
            }
            // 现价
            String currentPriceStr = res.getString(48);
            // Field 48 first, field 40 when 48 is empty; unparseable text leaves currentPrice
            // unchanged.
            try {
                if (TextUtils.isEmpty(currentPriceStr)) {
                    currentPriceStr = res.getString(40);
                }
                position.currentPrice = Float.parseFloat(currentPriceStr);
            } catch (Exception e) {
            }

            // getInt first, then a float parse of the same text, then 0; a 0 drops the row below.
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

            // Only rows held above zero are kept and subscribed; market 1 maps to quote market 18
            // and every other value maps to 19.
            if (position.holdQuantityValue > 0) {
                positions.add(position);
                StockInfo pid = new StockInfo();
                pid.code = position.code;
                pid.market = (byte) ((position.market == 1) ? 18 : 19);
                pids.add(pid);
            }
        }
        // Unlike the plain position list, the adapter is not updated here when positions are
        // held; matching on quote replies fills it.
        if (pids.size() > 0) {
            subscribeQuotes(pids);
        } else {
            // With nothing held no quotes are requested, so the matched list is emptied here;
            // otherwise no quote reply would clear it.
            matchedPositions = new ArrayList<>();
            selectedIndex = -1;
            refreshMatchedList();
        }
    }

    private void subscribeQuotes(List<StockInfo> pids) {
        // Quote replies go to marketHandler, which triggers matching.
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
        // All held codes are subscribed in one request with one field list.
        QuoteRequests.sendCodeList(this.app.mHqNet, pids, flags);
    }

    private void refreshMatchedList() {
        // Skipped once the fragment has no activity.
        if (getActivity() == null) return;
        // Whenever any match exists and no paired contract is set yet, the intent's position is
        // pushed as the paired contract.
        if (matchedPositions.size() > 0) {
            if (parentFragment instanceof HeBinExerciseFragment) {
                // 使用 intent 传入的持仓作为配对合约
                if (intentPosition != null && pendingPosition == null) {
                    ((HeBinExerciseFragment) parentFragment).setPairedContract(intentPosition);
                }
            }
        }
        // The adapter is given matchedPositions itself, so row indexes in onRowClick refer to that
        // list.
        adapter.replaceItems(matchedPositions);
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
        // Tapping the row already selected does nothing, so the parent is not sent the same paired
        // contract again.
        if (selectedIndex == position) {
            return;
        }
        // The tapped row goes to the parent as paired contract, but pendingPosition is unchanged,
        // so the next quote reply reflags rows from it.
        QueryRow itemPosition = matchedPositions.get(position);
        if (parentFragment instanceof HeBinExerciseFragment) {
            ((HeBinExerciseFragment) parentFragment).setPairedContract(itemPosition);
        }
        itemPosition.selected = true;

        // The old flag is cleared after the new one is set; replaceItems with the same list
        // redraws them.
        if (selectedIndex != -1) {
            matchedPositions.get(selectedIndex).selected = false;
        }
        adapter.replaceItems(matchedPositions);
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
