/*
 * Collects one text line from each row of a RecordTable and, if there is at least one row, opens
 * DialogActivity showing the lines joined by newlines. Any exception while reading the records or
 * starting the activity is logged, and no dialog appears.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.sellalia.common.protocol.RecordTable;
import com.sellalia.options.activity.DialogActivity;

/**
 * 说明：风险提示
 */
public class RiskTipHelper {

    private static final RiskTipHelper instance = new RiskTipHelper();
    private static final String TAG = RiskTipHelper.class.getSimpleName();

    public static RiskTipHelper getInstance() {
        return instance;
    }

    private RiskTipHelper() {
    }

    /**
     * 风险提示
     *
     * @param records 风险提示记录
     */
    public void showRiskTip(Activity activity, RecordTable records) {
        try {
            int rows = records.size();
            String message = "";
            // For each row index the loop calls getTailInt(i), then reads getString(24) and adds a
            // newline.
            for (int i = 0; i < rows; ++i) {
                records.getTailInt(i);
                message = message + records.getString(24) + "\n";
            }

            // Each row adds at least "\n", so message is empty only when the table has no rows.
            if (!TextUtils.isEmpty(message)) {
                Intent intent = new Intent(activity, DialogActivity.class);
                intent.putExtra("message", message);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "showRiskTip: " + e.getLocalizedMessage());
        }
    }

}
