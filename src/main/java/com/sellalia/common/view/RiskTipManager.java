/*
 * Shows a warning through DialogActivity when a record's risk ratio reaches 85 percent or 100
 * percent, once for each of the two bands. checkRiskTip reloads the warned flags from preferences,
 * parses the ratio, picks the message for its band and marks that band as warned. It then saves
 * the map and starts the dialog activity. A band stays silent after its first warning for as long
 * as the stored flag remains true, and the whole check is skipped while the app's IsShowRiskTip is
 * false.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.options.activity.DialogActivity;
import com.sellalia.utils.SpUtils;

import java.util.HashMap;
import java.util.Map;

public class RiskTipManager {
    private static final String TAG = "g";

    private static RiskTipManager instance;
    /**
     * Maps a band key to its warned flag; it is replaced by the stored map whenever one loads and
     * is written back as JSON under risk_tip.
     */
    Map<String, Boolean> riskTips = new HashMap<String, Boolean>();
    QlMobileApp app = QlMobileApp.getInstance();

    private RiskTipManager() {
    }

    public static RiskTipManager getInstance() {
        if (instance == null) {
            instance = new RiskTipManager();
        }
        return instance;
    }

    /**
     * Kept between calls, so when nothing is stored the flags from the last call still apply.
     */
    boolean riskLevelWarned = false;boolean riskOverLimitWarned = false;
    public void checkRiskTip(Activity context, RecordTable record){
        try {
            if (!app.IsShowRiskTip) {
                return;
            }
            Map<String, Boolean> saved = loadRiskTips(context);
            if (saved != null) {
                riskTips = saved;
                // A key missing from the stored map counts as not yet warned.
                riskLevelWarned = Boolean.TRUE.equals(riskTips.get("FXDJ"));
                riskOverLimitWarned = Boolean.TRUE.equals(riskTips.get("FXDJ1"));
            }

            String message = "";
            String riskLevelStr = record.getString(53);
            // Strips percent signs, so "92.5%" parses as 92.5; an empty or non-numeric field
            // throws, the catch below handles it, and no tip is shown.
            String temp = TextUtils.isEmpty(riskLevelStr) ? "" : riskLevelStr.replace("%", "");
            double riskLevel = Double.parseDouble(temp);

            // Below 85 returns with nothing saved. From 85 up to but not including 100 the first
            // message and flag are used, and from 100 up the second; 99.9 falls in the first band
            // and 100 in the second.
            if (riskLevel<85) {
                return;
            } else if (riskLevel >= 85 && riskLevel < 100) {//85-100的提示
                if (riskLevelWarned) {
                    return;
                }
                message = "你当前期权账户的实时风险度为" + riskLevelStr + "。若实时风险度高于或因卖出开仓委托（含在途）计算后高于100% 时，讲限制买入开仓与卖出开仓。";
                riskTips.put("FXDJ",true);
            }
            if (riskLevel >= 100) {
                if (riskOverLimitWarned) {
                    return;
                }
                message = "你当前期权账户的实时风险度为" + riskLevelStr + "。已超过100%，高于盘中追保线，将被限制买入开仓与卖出开仓。";
                riskTips.put("FXDJ1",true);
            }

            // The flags are saved before the activity starts, so a band counts as warned even if
            // starting the dialog throws.
            saveRiskTips(context,riskTips);
            if (!TextUtils.isEmpty(message)) {
                android.content.Intent intent = new android.content.Intent(context, DialogActivity.class);
                intent.putExtra("message", message);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Map<String, Boolean> loadRiskTips(Context context) {
        SpUtils spUtils = SpUtils.getInstance(context);
        String json = spUtils.getString("risk_tip");

        // Returns null when nothing is stored, and the caller then keeps its current flags.
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            return gson.fromJson(json, riskTips.getClass());
        }
        return null;
    }

    public void saveRiskTips(Context context, Map<String, Boolean> riskTips) {
        Gson gson = new Gson();
        String json = gson.toJson(riskTips);

        SpUtils spUtils = SpUtils.getInstance(context);
        spUtils.putString("risk_tip",json);
    }
}
