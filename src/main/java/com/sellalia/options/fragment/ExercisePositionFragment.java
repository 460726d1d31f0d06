/*
 * Shows option exercise positions in a list and reports the chosen row to the parent
 * ExerciseFragment. initColumns reads the "opt_行权持仓" trade config section to build the header and
 * the column keys. queryPositions asks the trade connection for positions, and processMessage
 * passes the RecordTable reply to fillPositions, which turns it into QueryRow objects. For rows
 * whose profit field is empty, fillPositions sends a quote request, and quoteHandler writes a
 * computed profit into each row's tagD cell. Selection lives in both selectedIndex and each row's
 * selected flag. initColumns has to run before any reply is filled, because columnIds and the tag
 * keys decide which fields each row reads.
 */
package com.sellalia.options.fragment;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.app.AppEvent;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseExerciseQueryFragment;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.utils.LoadingHelper;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 期权-行权-行权持仓
 */
public class ExercisePositionFragment extends BaseExerciseQueryFragment {

    private static final String TAG = "ExercisePositionFragment";

    /**
     * Set by newInstance; selections are reported only when the parent is an ExerciseFragment.
     */
    private BaseFragment parentFragment;//父Fragment
    /**
     * -1 means no row is selected; onRowClick clears the previous row only when this is not -1.
     */
    private int selectedIndex = -1;// 当前选中行号
    /**
     * Row passed in through the activity intent under "select_item". fillPositions marks each row
     * with the same contractCode and market as selected, and refreshSelection reports this object,
     * not the matching row, to the parent.
     */
    private QueryRow selectedItem = null;

    /**
     * Stays null until the first position reply is filled, then is replaced by a new list on every
     * fill. onRowClick and quoteHandler index into it.
     */
    public List<QueryRow> positions;// 存放查询结果



    /**
     * Stores the parent reference. A fragment created without this factory has a null
     * parentFragment, so the instanceof checks in onResume, onHiddenChanged and onEvent all fail
     * and no query is sent.
     */
    public static ExercisePositionFragment newInstance(BaseFragment fragment) {
        ExercisePositionFragment positionFragment = new ExercisePositionFragment();
        positionFragment.parentFragment = fragment;
        return positionFragment;
    }

    @Override
    public void initData() {
        super.initData();

        initColumns();

        // Dereferences getActivity() directly, so this must run while the fragment is attached.
        Intent intent = getActivity().getIntent();
        if(intent != null) {
            selectedItem = (QueryRow)intent.getSerializableExtra("select_item");
        }
    }

    private void initColumns() {
        iniConfig = app.getTradeCfg();
        // Column count for the "opt_行权持仓" section; a missing count of 0 builds no columns, leaving
        // tagA and columnIds untouched.
        int cn = iniConfig.getInt("opt_行权持仓", "cn", 0);
        for (int i = 0; i < cn; i++) {
            String fieldKey = "c" + (i + 1);
            String value = iniConfig.getString("opt_行权持仓", fieldKey, "");
            String fieldName = QuoteUtils.getField(value, 1, ',');
            String fieldWidthStr = QuoteUtils.getField(value, 3, ',');
            // The key is field 1, split on ':', of field 3 of the config value split on ','.
            // Despite its name, fieldWidth is used as the record field key that each row reads,
            // not as a width.
            int fieldWidth = QuoteUtils.getIntField(fieldWidthStr, 1, ':');
            int fieldKeyInt = fieldWidth;
            Logger.info(TAG, "filedKey:" + fieldKeyInt);

            // The first configured column becomes the row name and title header, not a scrolling
            // column, so columnIds holds only columns 2..cn.
            if (i == 0) {
                tagA = fieldKeyInt;
                titleView.setText(fieldName);
            } else {
                TextView textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(fieldName);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14);
                groupLayout.addView(textView);
                // The three checks test each header independently, so when several headers match,
                // the last one sets the tag.
                if (fieldName.contains("可用")) {
                    this.tagB = fieldKeyInt;
                }
                if (TextUtils.equals(fieldName, "浮动盈亏")) {
                    this.tagC = fieldKeyInt;
                }
                if (TextUtils.equals(fieldName, "行权盈亏")) {
                    this.tagD = fieldKeyInt;
                }
                columnIds.add(fieldKeyInt);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queries only when trading is logged in and the parent is an ExerciseFragment.
        if (app.isTradeLogin) {
            if (parentFragment instanceof ExerciseFragment) {
                queryPositions();
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        Logger.info(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 226:// 持仓列表
                        // Only a RecordTable payload is filled; any other object under this arg1
                        // is ignored.
                        if (msg.obj instanceof RecordTable) {
                            fillPositions((RecordTable) msg.obj);
                        }
                        break;
                }
                break;
        }
    }

    public void queryPositions() {
        // Points the trade connection's replies at this fragment's handler before sending, so the
        // reply reaches processMessage.
        app.mTradeqqNet.setHandler(handler);
        TradeRecordBase tradeRecordBase = new TradeRecordBase();
        tradeRecordBase.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        tradeRecordBase.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendRequest226(tradeRecordBase);
    }


    private void fillPositions(RecordTable recordTable) {
        // A reply that arrives after the fragment is detached is dropped, leaving positions
        // unchanged.
        if (getActivity() == null) return;

        // The selection is reset because every row is rebuilt as a new, unselected QueryRow.
        selectedIndex = -1;
        positions = new ArrayList<>();
        List<StockInfo> codeList = new ArrayList<>();
        int rowNum = recordTable.size();
        for (int i = 0; i < rowNum; i++) {
            // Its result is discarded, and the reads that follow take no row index, so each row's
            // values depend on this call coming first.
            recordTable.getTailInt(i);
            QueryRow position = new QueryRow();
            position.values.clear();
            for (int key : columnIds) {
                position.values.put(key, recordTable.getString(key).trim());
            }
            position.exerciseQuantityText = recordTable.getString(31);
            position.exercisedQuantity = recordTable.getString(32);
            position.name = recordTable.getString(tagA).trim();
            position.profit = recordTable.getString(tagD);
            position.contractCode = recordTable.getString(20);
            position.optionType = recordTable.getString(23);
            position.orderNo = recordTable.getString(24);
            position.exerciseDirection = recordTable.getInt(26);
            position.holderAccount = recordTable.getString(5);
            position.market = recordTable.getInt(7);
            position.optionName = recordTable.getString(53);
            position.price = recordTable.getString(50);
            // A price that fails to parse is ignored, leaving priceValue at whatever QueryRow
            // holds. quoteHandler treats 0 as "no price" and falls back to the quote's last price.
            try {
                position.priceValue = Float.parseFloat(position.price);
            } catch (Exception e) {
            }
            // Field 48 is used, or field 40 when 48 is empty. A parse failure leaves settlePrice
            // unset.
            String spjg = recordTable.getString(48);
            try {
                if (TextUtils.isEmpty(spjg)) {
                    spjg = recordTable.getString(40);
                }
                position.settlePrice = Float.parseFloat(spjg);
            } catch (Exception e) {
            }
            // Tries an integer read first. If that throws, the same field is parsed as a float,
            // and if that also fails the quantity becomes 0.
            try {
                position.exerciseQuantity = recordTable.getInt(31);
            } catch (Exception e) {
                String count = recordTable.getString(31);
                try {
                    position.exerciseQuantity = Float.parseFloat(count);
                } catch (Exception e2) {
                    position.exerciseQuantity = 0;
                }
            }

            // Every matching row gets selected = true, but selectedIndex keeps only the last
            // match. For example, matches at rows 1 and 3 leave selectedIndex at 3.
            if (selectedItem != null
                    && TextUtils.equals(selectedItem.contractCode, position.contractCode)
                    && selectedItem.market == position.market) {
                position.selected = true;
                selectedIndex = i;
            }

            positions.add(position);
            if (TextUtils.isEmpty(position.profit)) {// 行权盈亏字段为空时查行情
                StockInfo stockInfo = new StockInfo();
                stockInfo.code = position.contractCode;
                // Market 1 is sent to the quote service as 18, and every other market as 19.
                stockInfo.market = (byte) (position.market == 1 ? 18 : 19);
                codeList.add(stockInfo);
            }
        }
        refreshSelection();
        // No quote request is sent when every row already carries a profit.
        if (codeList.size() > 0) {
            requestQuotes(codeList);
        }
    }

    /**
     * 请求报价
     */
    private void requestQuotes(List<StockInfo> codeList) {
        // Quote replies go to quoteHandler, separate from the trade handler that processMessage
        // uses.
        app.mHqNet.setHandler(quoteHandler);
        List<Integer> fieldList = new ArrayList<>();
        fieldList.add(9);
        fieldList.add(10);
        fieldList.add(19);
        fieldList.add(170);
        fieldList.add(188);
        QuoteRequests.sendCodeList(app.mHqNet, codeList, fieldList);
    }

    private void refreshSelection() {
        if (getActivity() == null) return;
        // With no rows, nothing is reported to the parent and the list is simply emptied.
        // Otherwise, when nothing was preselected, row 0 becomes the selection.
        if (positions.size() > 0) {
            if (parentFragment instanceof ExerciseFragment) {
                if (selectedItem != null) {
                    ((ExerciseFragment) parentFragment).onOrderSelected(selectedItem);
                }else {
                    ((ExerciseFragment) parentFragment).onOrderSelected(positions.get(0));
                    positions.get(0).selected = true;
                    selectedIndex = 0;
                }
            }
        }
        // Runs in every case, so the adapter always shows the newest list.
        adapter.replaceItems(positions);
    }

    /**
     * Built during field initialization, before the fragment has its activity: the fragment's
     * activity when a message comes decides whether it is handled.
     */
    private LoadingHelper quoteHandler = new LoadingHelper(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.info(TAG, "行情--->what:" + msg.what + " arg1:" + msg.arg1);

            switch (msg.what) {
                case 100:
                    switch (msg.arg1) {
                        case 36:
                            try {
                                List<StockInfo> dataList = (List<StockInfo>) msg.obj;
                                // Each position is compared with every quote. All quotes with a
                                // matching code are applied in turn, so the last match sets the
                                // cell.
                                for (QueryRow position : positions) {
                                    for (StockInfo stockInfo : dataList) {
                                        if (TextUtils.equals(stockInfo.code, position.contractCode)) {
                                            float settleprice = position.priceValue;
                                            // Without a stored price, the quote's lastPrice is
                                            // formatted with its own decimal count and parsed
                                            // back. If that parse fails, settleprice stays 0 and
                                            // is passed to calcProfit as is.
                                            if (settleprice == 0) {
                                                String priceStr = NumberUtils.formatPrice(stockInfo.lastPrice,
                                                        stockInfo.decimals, stockInfo.decimals);
                                                try {
                                                    settleprice = Float.parseFloat(priceStr);
                                                } catch (Exception e) {
                                                }
                                            }
                                            String exerciseProfit;
                                            // Rows that already had a profit in the record just
                                            // copy it into the tagD cell unchanged.
                                            if (TextUtils.isEmpty(position.profit)) {
                                                exerciseProfit = calcProfit(position,
                                                        settleprice, stockInfo.underlyingPrice, stockInfo.priceUnit);
                                            } else {
                                                exerciseProfit = position.profit;
                                            }
                                            // If no header was named "行权盈亏", tagD
                                            // keeps its previous value and this writes under that
                                            // key.
                                            position.values.put(tagD, exerciseProfit);
                                        }
                                    }
                                }
                                // Refreshes without replacing items, since only cell values of
                                // existing rows changed.
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                // Any exception inside the loops, including a failed cast of
                                // msg.obj, skips the refresh for the whole reply.
                                Logger.error(TAG, e.toString());
                            }
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onRowClick(int position) {
        super.onRowClick(position);

        // Tapping the row that is already selected changes nothing and does not report to the
        // parent again.
        if(selectedIndex == position) return;

        // Assumes position is a valid index into positions.
        QueryRow item = positions.get(position);

        if(parentFragment instanceof ExerciseFragment) {
            ((ExerciseFragment) parentFragment).onOrderSelected(item);
        }

        item.selected = true;

        // Clears the previous row so that only one row shows as selected. This is skipped when
        // nothing was selected before.
        if(selectedIndex != -1) {
            QueryRow preItem = positions.get(selectedIndex);
            preItem.selected = false;
        }

        adapter.replaceItems(positions);
        selectedIndex = position;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.info(TAG, "hidden:" + hidden);
        // Re-queries each time the fragment becomes visible, so the list is refreshed after
        // switching tabs.
        if (!hidden) {// 显示出来
            if (parentFragment instanceof ExerciseFragment) {
                queryPositions();
            }
        }
    }

    @Override
    public void bindItem(AdapterViewHolder holder, QueryRow item) {

    }

    @Override
    public void onEvent(AppEvent event) {
        super.onEvent(event);
        // Re-queries after the "DisconnectQQSucceed" event only when logged in, visible and
        // resumed, so hidden or paused instances send nothing.
        if (event.getCode() == 3) {
            if (event.getPayload() instanceof String) {
                String msg = (String) event.getPayload();
                if (TextUtils.equals("DisconnectQQSucceed", msg)) {
                    if (app.isTradeLogin) {
                        if (parentFragment instanceof ExerciseFragment) {
                            if (!isHidden() && isResumed) {
                                queryPositions();
                            }
                        }
                    }
                }
            }
        }
    }
}
