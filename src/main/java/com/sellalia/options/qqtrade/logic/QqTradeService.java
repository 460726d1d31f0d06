/*
 * Sends option trade queries and orders through app.mTradeqqNet, each carrying the stored account
 * id and trade password, and turns a holdings RecordTable into HoldingBean records. parseRecords
 * and parseRecordsSwapped rebuild the shared records list and then request quotes for the same
 * codes through mHqNet. When those quotes return, fillStockNames fills missing names by list
 * index, so records must stay unchanged between a parse and the matching fill.
 */
package com.sellalia.options.qqtrade.logic;

import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.CountItem;
import com.sellalia.common.bean.HoldingBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TextItem;
import com.sellalia.common.bean.TradeParamBean;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.QuoteRequests;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class QqTradeService {
    private static final String TAG = "a";
    private QlMobileApp app;
    /**
     * Filled by the parse methods and read back by index in fillStockNames and through getRecords.
     */
    private List<HoldingBean> records = new ArrayList();

    public QqTradeService() {
        this.app = QlMobileApp.getInstance();
    }

    public void requestAccountInfo() {
        TradeRecordBase accountInfo = new TradeRecordBase();
        accountInfo.fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
        accountInfo.password = this.app.qqAccountInfo.basicInfo.tradePassword;
        this.app.mTradeqqNet.sendTradeQuery217(accountInfo);
    }

    public void queryPositions() {
        TextItem queryPos = new TextItem();
        queryPos.fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
        queryPos.password = this.app.qqAccountInfo.basicInfo.tradePassword;
        this.app.mTradeqqNet.sendRequest228(queryPos);
    }

    public void requestQuotes(List<StockInfo> stockInfoList) {
        List<Integer> fieldList = new ArrayList();
        // Fields 9, 10 and 30 are requested for every code in the list.
        fieldList.add(Integer.valueOf(9));
        fieldList.add(Integer.valueOf(10));
        fieldList.add(Integer.valueOf(30));
        QuoteRequests.sendCodeList(this.app.mHqNet, stockInfoList, fieldList);
    }

    public void placeOrder(HoldingBean holding, boolean buy) {
        if (holding == null) {
            return;
        }
        CountItem order = new CountItem();
        order.fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
        order.password = this.app.qqAccountInfo.basicInfo.tradePassword;
        order.count = holding.market;
        // The record's own stockAccount is used when present; otherwise findUniqueName supplies
        // the account for the holding's market.
        order.text = TextUtils.isEmpty(holding.stockAccount) ? this.app.qqAccountInfo.findUniqueName(holding.market) : holding.stockAccount;
        order.label = holding.code;
        // 43 when buy is true and 44 otherwise; placeOrderWithVolume sends the same pair in
        // pageSize.
        order.flag = buy ? 43 : 44;
        this.app.mTradeqqNet.sendRequest215(order);
    }

    public void placeOrderWithVolume(HoldingBean holding, String volume, boolean buy) {
        if (holding == null) {
            return;
        }
        // TradeParamBean fields carry other meanings here: pageIndex holds the market, startDate
        // the account, endDate the code, pageSize the buy or sell flag and sortField the volume.
        TradeParamBean param = new TradeParamBean();
        param.fundAccount = this.app.qqAccountInfo.basicInfo.accountId;
        param.password = this.app.qqAccountInfo.basicInfo.tradePassword;
        param.pageIndex = holding.market;
        param.startDate = TextUtils.isEmpty(holding.stockAccount) ? this.app.qqAccountInfo.findUniqueName(holding.market) : holding.stockAccount;
        param.endDate = holding.code;
        param.pageSize = buy ? 43 : 44;
        param.sortField = volume;
        Logger.info(TAG, "zjzh:" + param.fundAccount + " pwd:***" + "market:" + param.pageIndex + " gdzh:" + param.startDate + " zqdm:" + param.endDate + " mmlb" + param.pageSize + " wtsl:" + param.sortField);
        this.app.mTradeqqNet.sendRequest216(param);
    }


    public  void parseRecords(RecordTable rt) {
        records.clear();
        int recordSize = rt.size();
        List<StockInfo> nameCodeList = new ArrayList<>();
        for (int i = 0; i < recordSize; i++) {
            rt.getTailInt(i);
            HoldingBean itemBean = new HoldingBean();
            itemBean.holdAmount = rt.getString(23);
            itemBean.usableAmount = rt.getString(24);
            // Amounts are cut at the decimal point, not rounded, so "10.00" becomes "10" and
            // "9.99" becomes "9".
            if (itemBean.holdAmount.indexOf(".") != -1) {
                itemBean.holdAmount = itemBean.holdAmount.substring(0, itemBean.holdAmount.indexOf("."));
            }
            if (itemBean.usableAmount.indexOf(".") != -1) {
                itemBean.usableAmount = itemBean.usableAmount.substring(0, itemBean.usableAmount.indexOf("."));
            }
            itemBean.name = rt.getString(21);
            itemBean.code = rt.getString(20);
            // The market is read as an int and later narrowed to a byte for the quote request.
            itemBean.market = rt.getInt(7);
            itemBean.stockAccount = rt.getString(5);
          records.add(itemBean);

            // One StockInfo per record, in record order, so the returned quotes line up with
            // records by index.
            StockInfo nameCode = new StockInfo();
            nameCode.code = (itemBean.code);
            nameCode.market = (byte)itemBean.market;
            nameCodeList.add(nameCode);
        }

        // The quote request is issued on every parse, with an empty list when the table has no
        // rows.
        requestQuotes(nameCodeList);
    }

    // same as parseRecords, with fields 23 and 24 exchanged
    public  void parseRecordsSwapped(RecordTable rt) {
        records.clear();
        int recordSize = rt.size();
        List<StockInfo> nameCodeList = new ArrayList<>();
        for (int i = 0; i < recordSize; i++) {
            rt.getTailInt(i);
            HoldingBean itemBean = new HoldingBean();
            itemBean.holdAmount = rt.getString(24);
            itemBean.usableAmount = rt.getString(23);
            if (itemBean.holdAmount.indexOf(".") != -1) {
                itemBean.holdAmount = itemBean.holdAmount.substring(0, itemBean.holdAmount.indexOf("."));
            }
            if (itemBean.usableAmount.indexOf(".") != -1) {
                itemBean.usableAmount = itemBean.usableAmount.substring(0, itemBean.usableAmount.indexOf("."));
            }
            itemBean.name = rt.getString(21);
            itemBean.code = rt.getString(20);
            itemBean.market = rt.getInt(7);
            itemBean.stockAccount = rt.getString(5);
            records.add(itemBean);

            StockInfo nameCode = new StockInfo();
            nameCode.code = (itemBean.code);
            nameCode.market = (byte) itemBean.market;
            nameCodeList.add(nameCode);
        }
        requestQuotes(nameCodeList);
   }

    public List<HoldingBean> fillStockNames(List<StockInfo> nameCodeList) {
        // A null list returns records as they are.
        if (nameCodeList == null || nameCodeList.size() < 0) {
            return records;
        }
        int i = 0;
        for (StockInfo nameCode : nameCodeList) {
            // Names are paired by index and only blank names are filled; a list longer than
            // records makes records.get throw.
            if (TextUtils.isEmpty(records.get(i).name)) {
                records.get(i).name = (nameCode.name);
            }
            i++;
        }
        return records;
    }

    public List<HoldingBean> getRecords() {
        return records;
    }
}
