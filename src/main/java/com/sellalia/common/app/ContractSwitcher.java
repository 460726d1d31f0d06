/*
 * Keeps a process-wide list of option contracts that share the current contract's type, plus the
 * position of the current contract in that list. A StockInfo event (arg2 145, arg3 10) becomes the
 * current contract. For market 2, it finds the underlying menu item whose name the contract's name
 * contains and sends a page request for that underlying and contract date. A SelectionState reply
 * (arg3 27, status 2) fills the list through onQueryResult, which posts AppEvent(4). requestQuote
 * for the code already current only recomputes the index and posts AppEvent(5); any other code
 * clears the list and sends a board request.
 */
package com.sellalia.common.app;

import android.os.Message;
import android.text.TextUtils;

import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.SelectionState;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.UnderlyingItem;
import com.sellalia.common.protocol.QuoteRequests;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 期权行情，行情-全部期权数据
 */
public class ContractSwitcher {
    // 单例;
    private static ContractSwitcher instance;

    /**
     * Null until the first StockInfo event; before that, requestQuote and onQueryResult hit a
     * NullPointerException, which their catch blocks absorb.
     */
    private StockInfo currentContract;
    /**
     * onQueryResult only appends, so requestQuote's clear is the only thing in this class that
     * resets the list.
     */
    public List<StockInfo> contractList = new ArrayList<>();

    /**
     * Index into contractList of the entry whose code equals currentContract.code; it keeps its
     * old value (0 after a clear) when no entry matches.
     */
    public int selectedIndex;
    private final QlMobileApp app;
    /**
     * Last menu item matched by name; it survives across events, so a later event with no match
     * reuses it.
     */
    private UnderlyingItem currentMenuItem = null;

    private ContractSwitcher() {
        EventBus.getDefault().register(this);
        app = QlMobileApp.getInstance();
    }

    /**
     * Created lazily on first call; the constructor registers the object with EventBus and caches
     * the QlMobileApp instance as it is at that moment.
     */
    public static ContractSwitcher getInstance() {
        if (instance == null) {
            instance = new ContractSwitcher();
        }
        return instance;
    }

    /**
     * The market number is passed on as the board request type; a null strCode throws inside the
     * try and is only printed.
     */
    public void requestQuote(int market, String strCode) {
        int type;
        try {
            if (null == app.mHqNet) {
                return;
            }

            // Codes are compared after trimming, so "10001 " and "10001" count as the same
            // contract and no new request goes out.
            if (currentContract.code.trim().equals(strCode.trim())) {
                refreshSelection();
                return;
            }

            // Emptying the list and resetting the index before the request means a later
            // onQueryResult starts counting from position 0.
            contractList.clear();
            selectedIndex = 0;

            type = market;
            QuoteRequests.sendBoardRequest(app.mHqNet, type, strCode, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends on mHqNet1 with the field list stored in spUtils, after checking that mHqNet exists.
     */
    public void requestMenuQuote(UnderlyingItem item) {
        if (null == QlMobileApp.getInstance().mHqNet) {
            return;
        }

        List<Integer> txbjFields = app.spUtils.getTxbjFields();

        QuoteRequests.sendPageRequest(app.mHqNet1, item, txbjFields, 2, true);
    }

    /**
     * Runs on the main thread and acts only on events with what 0 and arg1 100; the two inner
     * branches are told apart by arg3 and the payload type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        int langId = event.getWhat();
        int funcId = event.getArg1();
        int who = event.getArg3();
        Object obj = event.getObj();

        Message msg = new Message();
        msg.arg1 = who;
        msg.arg2 = event.getArg3();
        msg.obj = obj;

        if (langId == 0 && funcId == 100) {
            int subId = event.getArg2();
            if (subId == 145 && who == 27 && obj instanceof SelectionState) {
                SelectionState data = (SelectionState) obj;
                // Replies with any status other than 2 are ignored, leaving contractList as it
                // was.
                if (data.status == 2) {
                    onQueryResult(data);
                }
            }

            if (event.getArg2() == 145 && who == 10 && obj instanceof StockInfo) {
                try {
                    currentContract = (StockInfo) obj;
                    int market = currentContract.market;
                    // Only market 2 contracts trigger the underlying lookup; other markets just
                    // replace currentContract.
                    if (market == 2) {
                        int date = currentContract.contractDate;
                        String name = currentContract.name;
                        for (UnderlyingItem item : app.mTMenu.items) {
                            if (!TextUtils.isEmpty(name) && name.trim().contains(item.name.trim())) {
                                currentMenuItem = item;
                            }
                        }
                        UnderlyingItem request = new UnderlyingItem();
                        request.market = currentMenuItem.market;
                        request.code = currentMenuItem.code;
                        request.contractDate = date;
                        request.startPos = 0;
                        // startPos 0 asks from the first row; requestCount is sent as -1.
                        request.requestCount = -1;
                        requestMenuQuote(request);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //初始化查询合约品种信息的结果处理处
    public void onQueryResult(SelectionState selected) {
        // The index counts only appended stocks. Example: with items of types [A, B, A], current
        // type A, and the matching code in the third item, two entries are added and selectedIndex
        // becomes 1. Any exception is swallowed silently and AppEvent(4) is then not posted.
        try {
            List<StockInfo> stockList = selected.items;
            int index = 0;
            for (StockInfo stock : stockList) {
                if (stock.type == currentContract.type) {
                    contractList.add(stock);
                    setSelectedIndexIf(index, stock.code.equals(currentContract.code));
                    index++;
                } else if (stock.type == currentContract.type) {
                    contractList.add(stock);
                    setSelectedIndexIf(index, stock.code.equals(currentContract.code));
                    index++;
                }
            }

            // Posted only after the whole reply has been scanned, so subscribers see the complete
            // list and index.
            EventBus.getDefault().post(new AppEvent(4));
        } catch (Exception e) {

        }

    }

    /**
     * With an empty list, or no matching code, selectedIndex is left unchanged but AppEvent(5) is
     * still posted.
     */
    public void refreshSelection() {
        int index = 0;
        try {
            for (StockInfo contract : contractList) {
                setSelectedIndexIf(index, contract.code.equals(currentContract.code));

                index++;
            }

            EventBus.getDefault().post(new AppEvent(5));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSelectedIndexIf(int index, boolean condition) {
        if (condition) {
            selectedIndex = index;
        }
    }
}
