/*
 * Lists the option positions for protocol exercise and feeds the chosen position to an
 * AutoExerciseFragment parent as JSON. requestPositions sends query 218 with flag 2, and
 * processMessage hands the reply to bindPositionList. bindPositionList builds positionList,
 * selects row 0 and collects the contracts whose exercise P&L column (tagD) is empty. Quotes for
 * those contracts are requested on the quote connection with quoteHandler as the receiver. Quote
 * replies also arrive through onEvent, and both paths fill tagD with calcProfit and refresh the
 * rows in place. A reply with arg1 21 is passed straight to the parent's updateRiskVisibility.
 */
package com.sellalia.options.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lz.zs.R;
import com.sellalia.common.adapter.AdapterViewHolder;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.BaseExerciseQueryFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.QueryFlagItem;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.utils.LoadingHelper;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 自动行权-协议行权持仓
 */
public class AutoExercisePositionFragment extends BaseExerciseQueryFragment {
    private static final String TAG = "AutoExercisePositionFragment";
    private BaseFragment parentFragment;
    public List<QueryRow> positionList;//持仓列表

    private int selectedIndex = -1;
    private QueryRow selectedItem = null;


    /**
     * Created during field initialisation, before attachment: the fragment's activity when a
     * message comes decides whether it is handled.
     */
    private LoadingHelper quoteHandler = new LoadingHelper(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.debug(TAG, "行情--->what:" + msg.what + " arg1:" + msg.arg1);
            switch (msg.what) {
                // arg1 36 is the quote reply. Every position is matched against every returned
                // quote by contract code, so a code that appears twice updates the row twice.
                case 100:
                    //协议行权查询持仓报价
                    if (msg.arg1 == 36) {
                        try {
                            // The cast is unchecked, so an object of another type fails inside the
                            // loop and is only logged by the outer catch.
                            List<StockInfo> dataList = (List<StockInfo>) msg.obj;
                            for (QueryRow item : positionList) {
                                for (StockInfo data : dataList) {
                                    if (TextUtils.equals(data.code, item.contractCode)) {
                                        float prevPrice = item.lastPrice;
                                        // A row whose reference price (field 50) was missing or
                                        // unparsable falls back to the quote's previous close,
                                        // formatted to the quote's decimals. For example, with 4
                                        // decimals a close of 0.1234 gives 0.1234. If that text
                                        // does not parse, prevPrice stays 0.
                                        if (prevPrice == 0) {
                                            String prevClose = NumberUtils.formatPrice((float) data.preClose, data.decimals, data.decimals);
                                            try {
                                                prevPrice = Float.parseFloat(prevClose);
                                            } catch (Exception e1) {
                                            }
                                        }
                                        // A P&L already sent by the server is kept. Otherwise
                                        // calcProfit works it out from the reference price, the
                                        // last price and the contract unit.
                                        String exercisePnlValue = TextUtils.isEmpty(item.profit) ? calcProfit(item, prevPrice, (float) data.lastPrice, data.contractUnit.shortValue()) : item.profit;
                                        item.values.put(tagD, exercisePnlValue);
                                    }
                                }
                            }
                            // Rows are changed in place, so a notify is enough; no new list is
                            // handed to the adapter.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Logger.error(TAG, e.toString());
                        }
                    }
                    break;
            }
        }
    };

    public static AutoExercisePositionFragment newInstance(BaseFragment baseFragment) {
        AutoExercisePositionFragment fragment = new AutoExercisePositionFragment();
        fragment.parentFragment = baseFragment;
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        initHeaderColumns();
        // Positions are requested only under an AutoExerciseFragment parent. Otherwise the list is
        // never loaded.
        if (parentFragment instanceof AutoExerciseFragment) {
            requestPositions();
        }
    }

    /**
     * 初始化表头字段
     */
    private void initHeaderColumns() {
        iniConfig = app.getTradeCfg();
        int columnNum = iniConfig.getInt("opt_协议行权持仓", "cn", 0);
        for (int i = 0; i < columnNum; i++) {
            String nx = "c" + (i + 1);
            String column = iniConfig.getString("opt_协议行权持仓", nx, "");
            String columnName = QuoteUtils.getField(column, 1, ',');
            String columnField = QuoteUtils.getField(column, 3, ',');
            int filedKey = QuoteUtils.getIntField(columnField, 1, ':');
            Logger.debug(TAG, "filedKey:" + filedKey);
            if (i == 0) {
                tagA = filedKey;
                titleView.setText(columnName);
            } else {
                TextView textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, LinearLayout.LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER);
                textView.setText(columnName);
                textView.setTextColor(getResources().getColor(R.color.text_gray));
                textView.setTextSize(14);
                groupLayout.addView(textView);
                // The three special columns are found by their header text. If a header is absent,
                // its tag keeps the value set by the base class.
                if (TextUtils.equals(columnName, "可用数量")) {
                    tagB = filedKey;
                }
                if (TextUtils.equals(columnName, "浮动盈亏")) {
                    tagC = filedKey;
                }
                if (TextUtils.equals(columnName, "行权盈亏")) {
                    tagD = filedKey;
                }

                columnIds.add(filedKey);
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        super.processMessage(msg);
        Logger.debug(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 218) {//个股持仓查询
                    if (msg.obj instanceof RecordTable) {
                        bindPositionList((RecordTable) msg.obj);
                    }
                } else if (msg.arg1 == 21) {
                    // The arg1 21 reply is not shown in this list; it goes only to the parent, and
                    // only when the parent is an AutoExerciseFragment.
                    if (parentFragment instanceof AutoExerciseFragment) {
                        if (msg.obj instanceof RecordTable) {
                            ((AutoExerciseFragment) parentFragment).updateRiskVisibility((RecordTable) msg.obj);
                        }
                    }
                }
                break;
        }
    }

    /**
     * 绑定持仓列表
     */
    private void bindPositionList(RecordTable table) {
        if (getActivity() == null) {
            return;
        }
        selectedIndex = -1;
        // A new list object is built each time. The adapter keeps showing the old rows until
        // selectFirstItem calls replaceItems.
        positionList = new ArrayList<>();
        List<StockInfo> requestList = new ArrayList<>();

        int rowCount = table.size();
        for (int i = 0; i < rowCount; i++) {
            table.getTailInt(i);
            QueryRow item = new QueryRow();
            item.name = table.getString(tagA).trim();

            item.values.clear();
            for (Integer filed : columnIds) {
                item.values.put(filed, table.getString(filed).trim());
            }

            // These three values are stored untrimmed, unlike the column values above. An empty
            // profit is what marks a row for a quote request.
            item.availableQty = table.getString(tagB);
            item.floatingPnl = table.getString(tagC);
            item.profit = table.getString(tagD);

            item.contractCode = table.getString(20);//合约代码
            item.priceText = table.getString(50);//参考价
            item.holderAccount = table.getString(5);//股东账户
            item.market = table.getInt(7);//市场类别
            item.optionType = table.getString(23);//合约类型
            item.holderCode = table.getString(24);//席位代码
            item.quantity = table.getString(31);//持仓数量
            item.priceText = table.getString(50);
            try {
                // If the price text does not parse, lastPrice keeps its initial value, and the
                // quote handler then uses the previous close instead.
                item.lastPrice = Float.parseFloat(item.priceText);
            } catch (Exception e) {
            }

            //市值,取不到时用40号字段
            String costText = table.getString(48);
            // The fallback to field 40 happens only when field 48 is empty. If the chosen text
            // does not parse, costValue keeps its initial value.
            try {
                if (TextUtils.isEmpty(costText)) {
                    costText = table.getString(40);
                }
                item.costValue = Float.parseFloat(costText);
            } catch (Exception e) {
            }

            try {
                // Field 31 is first read as an int. If that read throws, the text is parsed as a
                // float, so "12.5" gives 12.5, and anything that cannot be parsed gives 0.
                item.floatingAmount = table.getInt(31);
            } catch (Exception e) {
                String value = table.getString(31);
                try {
                    item.floatingAmount = Float.parseFloat(value);
                } catch (Exception f) {
                    item.floatingAmount = 0;
                }
            }

            //保持之前选中的合约
            if (selectedItem != null && TextUtils.equals(selectedItem.contractCode, item.contractCode) && selectedItem.market == item.market) {
                item.selected = true;
                selectedIndex = i;
            }
            positionList.add(item);

            // Quotes are requested only for rows without a server P&L, so a table where every row
            // has one sends no quote request.
            if (TextUtils.isEmpty(item.profit)) {
                //请求标的行情数据
                StockInfo stockInfo = new StockInfo();
                stockInfo.code = item.contractCode;
                // Market 1 is sent as quote market 18 and any other market as 19.
                stockInfo.market = (byte) (item.market == 1 ? 18 : 19);
                requestList.add(stockInfo);
            }
        }
        // This runs even for an empty reply, so the adapter is emptied too.
        selectFirstItem();
        if (requestList.size() > 0) {
            requestQuotes(requestList);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "hidden:" + hidden);
        if (!hidden && parentFragment instanceof AutoExerciseFragment) {
            requestPositions();
        }
    }

    @Override
    protected void onRowClick(int position) {
        super.onRowClick(position);
        // Re-tapping the selected row is ignored, so the parent does not receive the same JSON
        // again.
        if (selectedIndex == position) {
            return;
        }
        QueryRow item = positionList.get(position);
        if (parentFragment instanceof AutoExerciseFragment) {
            // The whole row is serialized with Gson, so the parent receives every field, including
            // the values map.
            String jsonData = new Gson().toJson(item);
            ((AutoExerciseFragment) parentFragment).applyJsonConfig(jsonData);
        }
        //高亮显示
        item.selected = true;
        if (selectedIndex != -1) {
            positionList.get(selectedIndex).selected = false;
        }
        adapter.replaceItems(positionList);
        selectedIndex = position;
    }

    @Override
    public void bindItem(AdapterViewHolder adapterViewHolder, QueryRow queryRow) {

    }

    /**
     * 持仓查询
     */
    public void requestPositions() {
        Logger.debug(TAG, "[146,218] 个股持仓查询");
        // Query replies go to the shared trade handler, while quote replies go to quoteHandler
        // (see requestQuotes).
        app.mTradeqqNet.setHandler(handler);

        QueryFlagItem item = new QueryFlagItem();
        item.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        item.password = app.qqAccountInfo.basicInfo.tradePassword;
        item.flag = 2;//查询持仓
        app.mTradeqqNet.sendRequest218(item);
    }

    /**
     * 请求行情
     */
    private void requestQuotes(List<StockInfo> bondCodes) {
        // Quote replies are routed to quoteHandler rather than to the fragment handler that
        // processMessage serves.
        app.mHqNet.setHandler(quoteHandler);
        List<Integer> sorts = new ArrayList<>();
        sorts.add(9);
        sorts.add(10);
        sorts.add(19);
        sorts.add(170);
        sorts.add(188);
        for (StockInfo item : bondCodes) {
            Logger.debug(TAG, item.code + " 市场：" + item.market);
        }
        QuoteRequests.sendCodeList(app.mHqNet, bondCodes, sorts);
    }

    /**
     * 默认选择第一条数据
     */
    private void selectFirstItem() {
        if (getActivity() == null) {
            return;
        }
        // Row 0 is applied and highlighted only under an AutoExerciseFragment parent, but the
        // adapter is refreshed in every case.
        if (positionList.size() > 0 && parentFragment instanceof AutoExerciseFragment) {
            Gson gson = new Gson();
            String jsonData = gson.toJson(positionList.get(0));
            ((AutoExerciseFragment) parentFragment).applyJsonConfig(jsonData);

            positionList.get(0).selected = true;
            selectedIndex = 0;
        }
        adapter.replaceItems(positionList);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // EventBus delivers these on the main thread, and the wrapped message is handled exactly
        // like a reply from the quote connection.
        if (quoteHandler != null) {
            quoteHandler.handleMessage(event.getMessage());
        }
    }
}
