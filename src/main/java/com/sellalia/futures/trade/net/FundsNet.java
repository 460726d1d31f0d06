/*
 * Requests account funds with [180,51] and places orders with [180,30]. Each request packs its
 * fields into RecordTable slots and sends them over the app's futures trade connection.
 * loadFieldConfig fills paired column-name and field-number lists from the futures_51 config
 * section, and parseFunds uses those lists to turn a reply into display strings, so
 * loadFieldConfig must run first. parseOrderNo reads the order number from an order reply. The
 * column lists and the parse result are instance state that is reused between calls.
 */
package com.sellalia.futures.trade.net;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.futures.trade.request.BaseRequest;
import com.sellalia.futures.trade.request.OrderRequest;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class FundsNet {
    private static final String TAG = "b";

    /**
     * columnNames.get(i) and columnWidths.get(i) describe the same entry, and the integers are
     * used as RecordTable field numbers.
     */
    private List<String> columnNames = new ArrayList<>();
    private List<Integer> columnWidths = new ArrayList<>();

    private QlMobileApp app = null;
    private List<String> results = new ArrayList<>();

    public FundsNet() {
        app = QlMobileApp.getInstance();
    }

    public void loadFieldConfig() {
        columnNames.clear();
        columnWidths.clear();

        IniFile pRequestFile = app.getFuturesTradeCfg();
        String szSubTypeID = "futures_51";
        String szKey, szBuffer;
        int nCount = pRequestFile.getInt(szSubTypeID, "cn", 0);
        // Keys run from c1 to cN, where N comes from cn. For example, c1 = "Name,12" adds the name
        // "Name" and field 12. When cn is missing, nCount is 0 and both lists stay empty.
        for (int i = 0; i < nCount; i++) {
            szKey = "c" + (i + 1);
            szBuffer = pRequestFile.getString(szSubTypeID, szKey, "");

            String cName = QuoteUtils.getField(szBuffer, 1, ',');
            int cWidth = QuoteUtils.getIntField(szBuffer, 2, ',');

            columnNames.add(cName);
            columnWidths.add(cWidth);
        }
    }

    public int queryFunds(BaseRequest request) {
        try {
            Logger.debug(TAG, "请求资金信息--->[180,51]");
            RecordTable table = new RecordTable();
            table.putString(3, request.branchNo);
            table.putString(1, request.accountNo);
            return app.mTradeqhNet.sendRequest(180, 51, table);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building or sending the request throws.
        return 0;
    }

    public List<String> parseFunds(Object data) {
        results.clear();
        if (data != null && data instanceof RecordTable) {
            RecordTable table = (RecordTable) data;
            int i = 0;
            table.seekFirst();
            // Only the first row is read. Each configured field number yields one string, with the
            // name joined directly to the value: the name "Name:" and the value "100" give
            // "Name:100".
            for (Integer licenceIndex : columnWidths) {
                String licencesName = table.getString(licenceIndex);
                results.add(this.columnNames.get(i) + licencesName);
                i++;
            }
        }
        return results;
    }

    /**
     * Unlike in queryFunds, exceptions here propagate to the caller. accountNo goes into field 22
     * and clientNo into field 1.
     */
    public int placeOrder(OrderRequest request) {
        Logger.debug(TAG, "请求委托下单--->[180,30]");
        RecordTable table = new RecordTable();
        table.putString(3, request.branchNo);
        table.putString(22, request.accountNo);
        table.putString(1, request.clientNo);
        table.putString(29, request.entrustPrice);
        table.putString(20, request.marketCode);
        table.putString(21, request.contractCode);
        table.putInt(26, request.entrustPriceType);
        table.putInt(27, request.entrustDirection);
        table.putInt(28, request.entrustType);
        table.putInt(30, request.offsetFlag);
        table.putInt(31, request.hedgeFlag);
        table.putInt(32, request.validity);
        table.putInt(34, request.triggerType);
        table.putInt(35, request.volume);
        table.putInt(36, request.minVolume);
        table.putInt(38, request.triggerPrice);
        table.putInt(39, request.stopPrice);
        return app.mTradeqhNet.sendRequest(180, 30, table);
    }

    public String parseOrderNo(Object data) {
        if (data != null && data instanceof RecordTable) {
            RecordTable table = (RecordTable) data;
            table.seekFirst();
            String orderNo = table.getString(70).trim();
            Logger.debug(TAG, "[180,30]--->" + orderNo);
            return orderNo;
        }
        return "";
    }
}
