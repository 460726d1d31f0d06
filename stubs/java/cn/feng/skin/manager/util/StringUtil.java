// Stand-in for Android-Skin-Loader's string helper cn.feng.skin.manager.util.StringUtil (no
// published artifact), with the checks the app calls on it.
package cn.feng.skin.manager.util;

import android.text.TextUtils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /** True for a plain decimal number such as "12", "-3" or "0.25" (not NaN, Infinity or "1e5"). */
    public static boolean isNumber(String str) {
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    /** The value with two decimals, as the charts label their axes. */
    public static String formatTwoDecimals(Double value) {
        return String.format("%.2f", value);
    }
}
