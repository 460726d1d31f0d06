package com.sellalia.utils;

/**
 * 文本转数值, 转换失败时为 0
 */
public class ParseUtils {

    public static int parseInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // Surrounding spaces are allowed. Decimal text such as "1.5", or a value outside int
            // range, gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
