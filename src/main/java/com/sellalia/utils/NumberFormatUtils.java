package com.sellalia.utils;

import java.math.BigDecimal;

/**
 * Formatting of large counts with 万/亿/万亿 units, plus a global click throttle.
 */
public class NumberFormatUtils {
	/**最后一次点击时间*/
	private static long lastClickTime;
	/**
	 * 归一化数据，按整数位数加上万、亿、万亿单位
	 * @param str
	 *            待格式化的字符串
	 * @param precision
	 *            数值精度
	 * @return 格式化字符串
	 */
	public static String formatWithUnit(String str, int precision) {
		StringBuilder builder = new StringBuilder();
		//先按精度换算，取整数部分的位数
		String bigLotsStr = divideToString(str, precision, 2);
		// Counts integer digits of value/precision. A minus sign counts as a digit.
		int length = bigLotsStr.substring(0, bigLotsStr.indexOf(".")).length();

		// 5 to 8 digits are shown in 万 and 9 to 12 in 亿. Up to 4 digits are shown as a plain
		// integer, and 13 or more in 万亿. For example, 123456 with precision 1 gives 12.35万.
		if (length > 4 && length < 9) {
			bigLotsStr = formatScaled(str, precision, 4);
			builder.append(bigLotsStr).append("万");
		} else if (length >= 9 && length < 13) {
			bigLotsStr = formatScaled(str, precision, 8);
			builder.append(bigLotsStr).append("亿");
		} else if (length < 13) {
			return divideToString(str, precision, 0);
		} else {
			bigLotsStr = formatScaled(str, precision, 12);
			builder.append(bigLotsStr).append("万亿");
		}
		return builder.toString();
	}

	/**
	 * 归一化数据，按整数位数加上万、亿、万亿单位
	 * @param value
	 *            待格式化的数值
	 * @param precision
	 *            数值精度
	 * @return 格式化字符串，出错时为空串
	 */
	public static String formatWithUnit(long value, int precision) {
		// Any parse or arithmetic error, including precision 0, yields "".
		try {
			return formatWithUnit(value + "", precision);
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * @param strValue
	 *            原始值
	 * @param precision
	 *            数值精度
	 * @param scaled
	 *            再除以 10 的幂次
	 * @return 保留两位小数的格式化字符串
	 */
	private static String formatScaled(String strValue, int precision, int scaled) {
		BigDecimal lotsValue = new BigDecimal(strValue);
		BigDecimal minUnit = new BigDecimal(precision);

		// Divides once by precision times 10^scaled, rounding to two decimal places.
		return lotsValue.divide(minUnit.multiply(new BigDecimal(Math.pow(10, scaled))), 2, BigDecimal.ROUND_HALF_UP).toString();
	}

	/**
	 * 按除数换算并保留指定小数位数
	 *
	 * @param str
	 * @param divisor
	 *            最小单位
	 * @return 格式化字符串
	 */
	private static String divideToString(String str, int divisor, int precision) {
		BigDecimal lotBig = new BigDecimal(str);
		BigDecimal stepBig = new BigDecimal(divisor);

		return lotBig.divide(stepBig, precision, BigDecimal.ROUND_HALF_UP).toString();
	}

	/**
	 * 是否快速点击
	 */
	public synchronized static boolean isDoubleClick(){
		long time = System.currentTimeMillis();
		if (time-lastClickTime < 500) {
			return true;
		} else {
			lastClickTime = time;
			return false;
		}
	}
}
