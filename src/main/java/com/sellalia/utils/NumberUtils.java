package com.sellalia.utils;

import java.math.BigDecimal;

/**
 * 数值换算. 行情价格以整数传输, scale 为其小数位数: 12345 按 scale 3 是 12.345.
 * 小数字符串的加减乘除用 BigDecimal, 舍入均为四舍五入; 除数为 0 时抛出 ArithmeticException.
 */
public class NumberUtils {

    /**
     * 按小数位数换算并格式化, 如 formatPrice(12345, 3, 2) 为 "12.35"
     *
     * @param value  整数形式的值
     * @param scale  值的小数位数
     * @param digits 显示的小数位数
     */
    public static String formatPrice(double value, int scale, int digits) {
        // toPlainString never uses exponent form. For example, formatPrice(1, 7, 7) gives
        // "0.0000001", not "1E-7".
        return scaled(value, scale, digits).toPlainString();
    }

    /**
     * 按小数位数换算成小数, 如 toDecimal(12345, 3, 3) 为 12.345
     */
    public static float toDecimal(double value, int scale, int digits) {
        // The float is only the nearest binary value. 12.345 comes back as roughly 12.345, not
        // exactly.
        return scaled(value, scale, digits).floatValue();
    }

    /**
     * 小数价格换成整数形式, 如 toIntPrice(12.345f, 3) 为 12345
     */
    public static int toIntPrice(float price, int scale) {
        // String.valueOf gives the float's short text, so 12.345f becomes "12.345". Without it,
        // the binary expansion would appear. NaN or infinity throws NumberFormatException. A
        // result beyond int range keeps only the low 32 bits.
        return new BigDecimal(String.valueOf(price)).movePointRight(scale)
                .setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    private static BigDecimal scaled(double value, int scale, int digits) {
        // Example: 12345 with scale 3 gives 12.345, and digits 2 then rounds half up to 12.35.
        return BigDecimal.valueOf(value).movePointLeft(scale).setScale(digits, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * a / b, 保留 digits 位小数
     */
    public static float divide(double a, double b, int digits) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), digits, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * a / b, 取整
     */
    public static int divide(double a, double b) {
        // Halves round away from zero: divide(7, 2) is 4, and divide(-7, 2) is -4.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    public static String divide(String a, String b, int digits) {
        // Inputs must be decimal text. An empty string throws NumberFormatException.
        return new BigDecimal(a).divide(new BigDecimal(b), digits, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static String add(String a, String b, int digits) {
        // Rounding happens only after the sum, so "0.005" plus "0.005" at 2 digits gives "0.01".
        return new BigDecimal(a).add(new BigDecimal(b)).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public static int addToInt(String a, String b) {
        return new BigDecimal(a).add(new BigDecimal(b)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    public static String subtract(String a, String b) {
        // There is no rounding, and the result keeps the larger scale: "1.5" minus "0.25" gives
        // "1.25".
        return new BigDecimal(a).subtract(new BigDecimal(b)).toPlainString();
    }

    public static String multiply(String a, String b, int digits) {
        // Example: "1.25" times "0.5" is 0.625, which rounds to "0.63" at 2 digits.
        return new BigDecimal(a).multiply(new BigDecimal(b)).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 两个小数字符串中较小的一个
     */
    public static String min(String a, String b) {
        // The caller's own text is returned, not a normalized form. On a tie ("1.0" against
        // "1.00"), a is returned.
        return new BigDecimal(a).compareTo(new BigDecimal(b)) <= 0 ? a : b;
    }

    /**
     * 两个小数字符串中较大的一个
     */
    public static String pick(String a, String b) {
        // On a tie, a is returned.
        return new BigDecimal(a).compareTo(new BigDecimal(b)) >= 0 ? a : b;
    }

    /**
     * 数量的整数部分, 如 "12.00" 为 "12"
     */
    public static String formatCount(String count) {
        // ROUND_DOWN cuts toward zero: "12.99" gives "12", and "-1.7" gives "-1".
        return new BigDecimal(count).setScale(0, BigDecimal.ROUND_DOWN).toPlainString();
    }

    public static int addStep(int value, int step) {
        // Plain int arithmetic, which wraps silently on overflow.
        return value + step;
    }

    public static int subtractStep(int value, int step) {
        return value - step;
    }

    /**
     * 价格加一个最小变动单位 (10 的 -scale 次方), 如 addTick("1.234", 3) 为 "1.235"
     */
    public static String addTick(String price, int scale) {
        // The result always has exactly scale decimals. addTick("1.2", 3) gives "1.201", and
        // addTick("1.2345", 3) gives "1.236".
        return new BigDecimal(price).add(BigDecimal.ONE.movePointLeft(scale))
                .setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 价格减一个最小变动单位
     */
    public static String subtractTick(String price, int scale) {
        // There is no lower bound: subtractTick("0.000", 3) gives "-0.001".
        return new BigDecimal(price).subtract(BigDecimal.ONE.movePointLeft(scale))
                .setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
