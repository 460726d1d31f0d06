/*
 * Loads the column layout for one of three futures order views (cancelable orders, entrusts and
 * deals) and sends the matching query: [180,56], [180,52] or [180,53]. It then parses the reply
 * into FuturesRecord rows. loadColumnConfig must run before parseRecords, because parsing reads
 * the title field number and the column field numbers that it stores. The column lists and the
 * record list are instance state, cleared and refilled on each load or parse. The getters return
 * those same lists.
 */
package com.sellalia.futures.trade.net;

import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.futures.trade.bean.FuturesRecord;
import com.sellalia.futures.trade.request.OrderQueryRequest;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderQueryNet {
    private static final String TAG = "d";

    private QlMobileApp app = QlMobileApp.getInstance();

    private List<String> columnNames = new ArrayList<>();
    private List<Integer> columnWidths = new ArrayList<>();
    private String title;
    /**
     * Field number of the column used as each record's code, set from the c1 entry.
     */
    private int titleField;

    private List<FuturesRecord> records = new ArrayList<>();

    /**
     * @param type (0:撤单；1:委托；2:成交)
     */
    public void loadColumnConfig(int type) {
        // Only the column lists are cleared here. title and titleField keep their previous values
        // when the new section has no entries.
        columnNames.clear();
        columnWidths.clear();

        String szSubTypeID = "";
        switch (type) {
            case 0:
                szSubTypeID = "futures_56";
                break;
            case 1:
                szSubTypeID = "futures_52";
                break;
            case 2:
                szSubTypeID = "futures_53";
                break;
            default:
                break;
        }

        IniFile pRequestFile = app.getFuturesTradeCfg();
        String szKey, szBuffer;
        int nCount = pRequestFile.getInt(szSubTypeID, "cn", 0);
        for (int i = 0; i < nCount; i++) {
            szKey = "c" + (i + 1);
            szBuffer = pRequestFile.getString(szSubTypeID, szKey, "");

            String cName = QuoteUtils.getField(szBuffer, 1, ',');
            int cWidth = QuoteUtils.getIntField(szBuffer, 2, ',');

            // The first entry is not a column. With cn=3, c1 supplies title and titleField, and c2
            // and c3 become the two columns.
            if (i != 0) {
                columnNames.add(cName);
                columnWidths.add(cWidth);
            } else {
                title = cName;
                titleField = cWidth;
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public int queryCancelableOrders(OrderQueryRequest request) {
        Logger.debug(TAG, "查询期货撤单--->[180,56]");
        RecordTable recordTable = new RecordTable();
        recordTable.putString(3, request.branchNo);
        recordTable.putString(1, request.accountNo);
        return app.mTradeqhNet.sendRequest(180, 56, recordTable);
    }

    public int queryEntrustList(OrderQueryRequest request) {
        Logger.debug(TAG, "查询期货委托--->[180,52]");
        RecordTable recordTable = new RecordTable();
        recordTable.putString(3, request.branchNo);
        recordTable.putString(1, request.accountNo);
        return app.mTradeqhNet.sendRequest(180, 52, recordTable);
    }

    public int queryDealList(OrderQueryRequest request) {
        Logger.debug(TAG, "查询期货成交--->[180,53]");
        RecordTable recordTable = new RecordTable();
        recordTable.putString(3, request.branchNo);
        recordTable.putString(1, request.accountNo);
        return app.mTradeqhNet.sendRequest(180, 53, recordTable);
    }

    public List<FuturesRecord> parseRecords(Object data) {
        records.clear();
        if (data != null && data instanceof RecordTable) {
            RecordTable table = (RecordTable) data;
            int nCount = table.size();
            table.seekFirst();
            // Builds one FuturesRecord per row, using the count from table.size(). getTailInt(i)
            // is called for each row before its fields are read, and its return value is not used.
            for (int i = 0; i < nCount; i++) {
                table.getTailInt(i);

                FuturesRecord slice = new FuturesRecord();
                slice.code = table.getString(titleField);
                for (Integer index : columnWidths) {
                    String value = table.getString(index);
                    // Null or empty values become "", so values always has exactly one entry per
                    // column and lines up with getColumnNames.
                    slice.values.add(TextUtils.isEmpty(value) ? "" : value);
                }
                records.add(slice);
            }
        }
        return records;
    }

}
