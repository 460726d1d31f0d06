/*
 * Maps option-filter indices to the Chinese labels for option type (call or put), expiry,
 * moneyness from deep in-the-money to deep out-of-the-money, and trading activity. Each method is
 * a standalone switch with no shared state.
 */
package com.sellalia.utils;

public class FilterNames {
    public static String getOptionTypeName(int id) {
        String name;
        // In every method here, both -1 and any unlisted id return the "all" label, so an
        // out-of-range index shows as unfiltered.
        switch (id) {
            case -1: name = "全部"; break;
            case 0: name = "认购"; break;
            case 1: name = "认沽"; break;
            default: name = "全部"; break;
        }
        return name;
    }

    public static String getExpiryName(int id) {
        String name;
        switch (id) {
            case -1: name = "全部"; break;
            // 0 to 3 run from the current month through next month, next quarter and the quarter
            // after.
            case 0: name = "当月"; break;
            case 1: name = "下月"; break;
            case 2: name = "下季"; break;
            case 3: name = "隔季"; break;
            default: name = "全部"; break;
        }
        return name;
    }

    public static String getMoneynessName(int id) {
        String name;
        switch (id) {
            case -1: name = "全部"; break;
            case 0: name = "深实值"; break;
            case 1: name = "中实值"; break;
            case 2: name = "浅实值"; break;
            case 3: name = "浅虚值"; break;
            case 4: name = "中虚值"; break;
            case 5: name = "深虚值"; break;
            default: name = "全部"; break;
        }
        return name;
    }

    public static String getActivityName(int id) {
        String name;
        switch (id) {
            case -1: name = "全部"; break;
            case 0: name = "非常活跃"; break;
            case 1: name = "较活跃"; break;
            case 2: name = "不活跃"; break;
            default: name = "全部"; break;
        }
        return name;
    }
}
