/*
 * Loads the position columns from the futures_54 config section, requests positions with [180,54],
 * and parses the reply into FuturesRecord rows whose values follow the configured column order.
 * loadColumnNames must be called before parsePositions, because parsing iterates the stored field
 * numbers. Every configured entry is a column, and each record's code always comes from field 20.
 */
package com.sellalia.futures.trade.net;

import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.futures.trade.bean.FuturesRecord;
import com.sellalia.futures.trade.request.BaseRequest;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class PositionNet {

    private static final String TAG = "c";

    private QlMobileApp app;

    private List<String> columnNames = new ArrayList<>();
    private List<Integer> columnWidths = new ArrayList<>();

    private List<FuturesRecord> positions = new ArrayList<>();

    public PositionNet() {
        this.app = QlMobileApp.getInstance();
    }

    public List<String> loadColumnNames() {
        columnNames.clear();
        columnWidths.clear();
        IniFile pRequestFile = app.getFuturesTradeCfg();
        String szSubTypeID = "futures_54";
        String szKey, szBuffer;
        int nCount = pRequestFile.getInt(szSubTypeID, "cn", 0);
        for (int i = 0; i < nCount; i++) {
            szKey = "c" + (i + 1);
            szBuffer = pRequestFile.getString(szSubTypeID, szKey, "");

            String cName = QuoteUtils.getField(szBuffer, 1, ',');
            int cWidth = QuoteUtils.getIntField(szBuffer, 2, ',');

            columnNames.add(cName);
            columnWidths.add(cWidth);
        }
        // Returns the internal list itself, so a later call clears and refills the list the caller
        // holds.
        return columnNames;
    }

    public List<Integer> getColumnWidths() {
        return columnWidths;
    }

    public int queryPositions(BaseRequest request) {
        Logger.debug(TAG, "请求期货持仓--->[180,54]");
        RecordTable table = new RecordTable();
        table.putString(3, request.branchNo);
        table.putString(1, request.accountNo);
        return app.mTradeqhNet.sendRequest(180, 54, table);
    }

    /**
     * positions is cleared first, so a list returned by an earlier call is emptied as well.
     */
    public List<FuturesRecord> parsePositions(Object data) {
        positions.clear();
        if (data != null && data instanceof RecordTable) {
            RecordTable table = (RecordTable) data;
            int nCount = table.size();
            table.seekFirst();
            for (int i = 0; i < nCount; i++) {
                table.getTailInt(i);

                FuturesRecord slice = new FuturesRecord();
                // The field numbers are read in configured order. Null or empty values become "",
                // which keeps one value per column.
                for (Integer index : columnWidths) {
                    String value = table.getString(index);
                    slice.values.add(TextUtils.isEmpty(value) ? "" : value);
                }
                slice.code = table.getString(20);
                positions.add(slice);
            }
        }
        return positions;
    }


}
