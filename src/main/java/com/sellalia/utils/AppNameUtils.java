package com.sellalia.utils;

import android.content.Context;

import com.lz.zs.R;
import com.sellalia.common.app.QlMobileApp;

/**
 * 券商编号 (qsdm) 对应的名称: 取 brokers.cfg [list_all] 中 "编号,名称" 的名称, 没有时为应用名.
 */
public class AppNameUtils {

    /**
     * brokers.cfg is read from assets on every call. Entries are c1 to c<num>, and a missing num
     * yields the app name.
     */
    public static String getAppName(int qsId) {
        Context context = QlMobileApp.getInstance().getContext();
        IniFile brokers = new IniFile(context, "brokers.cfg");
        int num = brokers.getInt("list_all", "num", 0);
        for (int i = 1; i <= num; i++) {
            String item = brokers.getString("list_all", "c" + i, "");
            // A line whose first field does not equal qsId, including a malformed one, is skipped.
            if (QuoteUtils.getIntField(item, 1, ',') == qsId) {
                return QuoteUtils.getField(item, 2, ',');
            }
        }
        return context.getString(R.string.ql_app_name);
    }
}
