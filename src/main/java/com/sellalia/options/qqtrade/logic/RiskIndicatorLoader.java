/*
 * Reads label and field-key pairs from the "opt_期权下单资金" config section and turns an account funds
 * RecordTable into "label + value" lines. loadLabels must run before parseRiskValues, which walks
 * keys and labels together by index. Risk-degree values are shown as percentages. When there are
 * more than three values, only the first two plus the larger of the two risk degrees are returned.
 */
package com.sellalia.options.qqtrade.logic;

import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeRecordBase;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.util.ArrayList;
import java.util.List;

public class RiskIndicatorLoader {

    public interface LabelsCallback {
        void onLabelsLoaded(List<String> labels);
    }

    private static final String TAG = "b";

    /**
     * Parallel lists: labels.get(i) describes the record field keys.get(i).
     */
    private List<String> labels = new ArrayList();
    private List<Integer> keys = new ArrayList();

    public void loadLabels(LabelsCallback callback) {
        String lblStr;
        int key;
        IniFile iniFile = QlMobileApp.getInstance().getTradeCfg();
        int number = iniFile.getInt("opt_期权下单资金", "cn", 0);
        for (int i = 0; i < number; i++) {
            lblStr = iniFile.getString("opt_期权下单资金", "c" + (i + 1), "");
            String label = QuoteUtils.getField(lblStr, 1, ',');
            labels.add(label);
            // Same key format as the holdings columns: field 3 of the comma list, then field 1 of
            // that split on ':'.
            key = QuoteUtils.getIntField(QuoteUtils.getField(lblStr, 3, ','), 1, ':');
            keys.add(Integer.valueOf(key));
        }
        // The callback runs synchronously and receives the loader's own labels list.
        callback.onLabelsLoaded(labels);
    }

    public void requestAccountInfo() {
        QlMobileApp app = QlMobileApp.getInstance();
        TradeRecordBase encryptUserInfo = new TradeRecordBase();
        encryptUserInfo.fundAccount = app.qqAccountInfo.basicInfo.accountId;
        encryptUserInfo.password = app.qqAccountInfo.basicInfo.tradePassword;
        app.mTradeqqNet.sendTradeQuery217(encryptUserInfo);
    }

    public List<String> parseRiskValues(RecordTable rt) {
        List<String> values = new ArrayList<>();
        int i = 0;
        int riskIndex = 0;
        int realTimeRiskIndex = 0;
        for (Integer key :  keys) {
            String label =  labels.get(i);
            String value = rt.getString(key);
            Logger.debug(TAG, "key:" + key + "  " + label + value);
            // Both indexes default to 0, and if several labels match, the last one wins.
            if (label.contains("风险度")) {
                if (label.contains("实时风险度")) {
                    realTimeRiskIndex = i;
                } else {
                    riskIndex = i;
                }
            }
            // A fraction becomes a percent string, so "0.5" becomes "50.0%"; an unparseable value
            // is logged and kept as it was.
            if (label.contains("风险度") && !value.contains("%")) {
                try {
                    value = (Float.parseFloat(value) * 100.0f) + "%";
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            }
            // This runs after the percent step, so an empty risk value, which fails to parse,
            // still ends up as "0.0".
            if (TextUtils.isEmpty(value)) {
                value = "0.0";
            }
            values.add(value);
            i++;
        }
        List<String> valueStrings = new ArrayList<>();
        int j;
        // With more than three values, the output stops at three entries: the first two values,
        // then one risk degree.
        if (values.size() > 3) {
            j = 0;
            for (String value : values) {
                // the third entry shows the larger of the two risk degrees
                if (j == 2) {
                    try {
                        // Only the part before "%" is compared; a tie shows the real-time value,
                        // and a parse failure falls through to the plain risk degree.
                        if (Float.parseFloat(values.get(riskIndex).split("%")[0]) <= Float.parseFloat(values.get(realTimeRiskIndex).split("%")[0])) {
                            valueStrings.add(labels.get(realTimeRiskIndex) + values.get(realTimeRiskIndex));
                            break;
                        }
                    } catch (NumberFormatException e) {
                        Logger.error(TAG, e.toString());
                    }
                    valueStrings.add(labels.get(riskIndex) + values.get(riskIndex));
                    break;
                } else {
                    valueStrings.add(labels.get(j) + value);
                    j++;
                }
            }
        } else {
            j = 0;
            for (String value : values) {
                valueStrings.add(labels.get(j) + value);
                j++;
            }
        }

        return valueStrings;
    }
}
