/*
 * Converts between the date encodings the app uses: yyyyMMdd strings, ints holding either eight
 * decimal digits or a bit-packed date and time, durations in seconds, and display text. Day
 * differences, same-year, same-month and same-week tests and offsets go through SimpleDateFormat
 * and Calendar, with a new formatter on each call. The int helpers tell their two encodings apart
 * by decimal length and share padZero for two-digit fields.
 */
package com.sellalia.utils;

import android.content.Context;

import com.lz.zs.R;
import com.sellalia.common.bean.PriceData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Returns strDate1 minus strDate2 in whole days, positive when the first is later. Any
	 * failure, a parse error or a difference too large for an int among them, is swallowed and
	 * gives 0, the same as equal dates.
	 */
	public static int daysBetween(String strDate1, String strDate2) {
		int between_days = 0;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMdd");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Calendar cal = Calendar.getInstance();
			cal.setTime(simpleDateFormat.parse(strDate1));
			long time1 = cal.getTimeInMillis();
			cal.setTime(simpleDateFormat.parse(strDate2));
			long time2 = cal.getTimeInMillis();
			// Division truncates toward zero. Dates are parsed in UTC, so every day is 24 hours long.
			long between_days_long = (time1 - time2) / (1000 * 3600 * 24);
			between_days = Integer.parseInt(String.valueOf(between_days_long));
		} catch (Exception e) {
		}
		return between_days;
	}

	public static int daysFromToday(String strDate) {
		return daysBetween(strDate, getTodayDate());
	}

	/**
	 * Shows the days until nDate: past dates are clamped to 0, an nDate of 0 shows a dash
	 * placeholder instead, and the colour is the ql_yellow resource in every case.
	 */
	public static PriceData getDayCountInfo(Context context, int nDate){
		int days;
		PriceData priceData = new PriceData();
		days = daysBetween(nDate + "", getTodayDate());
		if(days < 0)
			days = 0;

		if(nDate == 0)
			priceData.text = "- - - -";
		else
			priceData.text = days + "天";
		priceData.value = context.getResources().getColor(R.color.ql_yellow);

		return priceData;
	}

	/**
	 * 获取当前日期 yyyyMMdd格式化
	 */
	public static String getTodayDate() {
		// Formats in the device's default time zone, while daysBetween parses both of its strings
		// in UTC, so the day difference is unaffected.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
		return date;
	}

	/**
	 * 获取当前日期 yyyy-MM-dd HH:mm:ss格式化
	 */
	public static String getNowDateTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
		return date;
	}

	/**
	 * An unparseable input prints its stack trace and yields an empty string instead of throwing.
	 */
	public static String convertDateFormat(String strDateTime, String sourcePaterm, String targetPaterm) {
		SimpleDateFormat sdf = new SimpleDateFormat(sourcePaterm);
		java.util.Date date = null;
		try {
			date = sdf.parse(strDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat format = new SimpleDateFormat(targetPaterm);
		if(date == null)
			return "";
		else
			return format.format(date);
	}

	public static Calendar parseCalendar(String strDateTime, String targetPaterm) {
		SimpleDateFormat sdf = new SimpleDateFormat(targetPaterm);
		java.util.Date date = null;
		try {
			date = sdf.parse(strDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * 日期和时间 格式化
	 * nDateTime:日期和时间
	 * 日期的长度是n位
	 * 时间的长度是m位
	 */
	public static String formatShortDateOrTime(int nDateTime) {
		String str;
		int mItem;
		// Eight digits or fewer means yyyyMMdd, shown as MM-dd, and all eight digits are needed
		// for the substrings. Longer values are packed, and only the hour in bits 6..10 and the
		// minute in bits 0..5 are shown, so hour 9 and minute 5 give 09:05.
		if(String.valueOf(nDateTime).length() <= 8)		//判断相应值是否小于指定阀值，若小于，则为日期
		{	//yyyyMMdd
			str  = String.valueOf(nDateTime).substring(4, 6) + "-" + String.valueOf(nDateTime).substring(6, 8);
		}
		else
		{
			mItem = ((nDateTime) << 21) >>> 27;
			str = padZero(mItem) + ":";
			mItem  = ((nDateTime) << 26) >>> 26;
			str += padZero(mItem);
		}
		return str;
	}

	/**
	 * 格式化日期和时间
	 * nDateTime:日期和时间
	 * 日期的长度是n位
	 * 时间的长度是m位
	 */
	public static String formatDateTime(int nDateTime)
	{
		String str = "";
		int mItem;
		// Packed layout: year in bits 20..31, month in 16..19, day in 11..15, hour in 6..10,
		// minute in 0..5. Each left shift drops the higher fields and the unsigned right shift
		// drops the lower ones. A packed year of 96 or more puts the value at 100663296 or above,
		// nine digits, which the length test relies on.
		if(String.valueOf(nDateTime).length() <= 8)		//判断相应值是否小于指定阀值，若小于，则为日期
		{	//yyyyMMdd
			// Fewer than eight digits makes substring throw, and the raw number is returned
			// instead.
			try {
				str = String.valueOf(nDateTime).substring(0, 4) + "/"
						+ String.valueOf(nDateTime).substring(4, 6) + "/"
						+ String.valueOf(nDateTime).substring(6, 8);
			} catch (Exception e) {
				str = String.valueOf(nDateTime);
			}
		}
		else				//若大于指定阀值，则为时间
		{
			//yyyy/MM/dd HH:mn'
			mItem = nDateTime >>> 20;
			str = String.valueOf(mItem) + "/";
			mItem = ((nDateTime) << 12) >>> 28;
			str += padZero(mItem) + "/";
			mItem = ((nDateTime) << 16) >>> 27;
			str += padZero(mItem) + " ";
			mItem = ((nDateTime) << 21) >>> 27;
			str += padZero(mItem) + ":";
			mItem = ((nDateTime) << 26) >>> 26;
			str += padZero(mItem);
		}
		return str;
	}

	/**
	 * 格式化日期为 yyyyMMdd
	 * nDateTime:日期和时间
	 * 日期的长度是n位
	 * 时间的长度是m位
	 */
	public static String normalizeDateTime(int nDateTime)
	{
		String str = "";
		int mItem;
		// Plain dates pass through unchanged; packed values are rebuilt as year, two-digit month
		// and two-digit day, dropping the time bits.
		if(String.valueOf(nDateTime).length() <= 8)		//判断相应值是否小于指定阀值，若小于，则为日期
		{	//yyyyMMdd
			str = String.valueOf(nDateTime);
		}
		else				//若大于指定阀值，则为时间
		{
			//yyyyMMdd
			mItem = ((nDateTime) << 16) >>> 27;
			int mMonth = ((nDateTime) << 12) >>> 28;
			int mYear = (nDateTime) >>> 20;

			String strMon = String.valueOf(mMonth);
			String strDay = String.valueOf(mItem);

			if(mMonth < 10){
				strMon = String.valueOf(0) + String.valueOf(mMonth);
			}
			if(mItem < 10){
				strDay = String.valueOf(0) + String.valueOf(mItem);
			}
			str = String.valueOf(mYear) + strMon + strDay+ "";
		}
		return str;
	}

	/**
	 * 格式化时间：xxxxx为h：mn：s
	 * strDateTime:时间
	 * 时间的长度是m位
	 */
	public static String formatTimeWithColons(int dataTime){
		String temp = String.valueOf(dataTime);
		StringBuilder sb = new StringBuilder(temp);
		// Six digits HHmmss become HH:mm:ss, and five digits are padded first, so 93015 becomes
		// 09:30:15; other lengths come back unchanged. The second insert is at 5 because the first
		// colon shifted the text by one.
		if(temp.length() == 6){
			sb.insert(2, ':');
			sb.insert(5, ':');
		}else if(temp.length() == 5){
			sb.insert(0, '0');
			sb.insert(2, ':');
			sb.insert(5, ':');
		}
		return sb.toString();
	}

	/**
	 * Takes seconds: under an hour gives mm:ss, otherwise HH:mm:ss, capped at 99:59:59 above 99
	 * hours; zero or negative gives 00:00. For 3725, totalMinutes is 62, hour 1, minute 2 and
	 * second 3725 - 3600 - 120 = 5, so 01:02:05.
	 */
	public static String formatDuration(int nDuration) {
		String szTime = "00:00";
		if (nDuration <= 0) {
			return szTime;
		}
		int hour, minute, second;
		int totalMinutes = nDuration/60;
		if (totalMinutes < 60){
			minute = totalMinutes;
			second = nDuration % 60;
			szTime = padZero(minute) + ":" + padZero(second);
		}else{
			hour = totalMinutes / 60;
			if (hour > 99)
				szTime = "99:59:59";
			else {
				minute = totalMinutes % 60;
				second = nDuration - hour * 3600 - minute * 60;
				szTime = padZero(hour) + ":" + padZero(minute) + ":" + padZero(second);
			}
		}
		return szTime;
	}

	/**
	 * 时间若小于10则补0
	 */
	public static String padZero(int nTime) {
		String szResult = "";
		// Only 0..9 get a leading zero; negatives and values of 10 or more are printed as they
		// are.
		if (nTime >= 0 && nTime < 10) {
			szResult = "0" + Integer.toString(nTime);
		} else {
			szResult = "" + nTime;
		}
		return szResult;
	}

	/**
	 * 当前日期往前推若干个月
	 * @param nDateTime
	 * @param zFormat
	 * @return
	 */
	public static String formatMonthsAgo(int nDateTime, String zFormat) {
		SimpleDateFormat format = new SimpleDateFormat(zFormat);
		Calendar calendar=Calendar.getInstance();
		// A negative count moves forward. Calendar clamps the day when the target month is
		// shorter, so going back one month from day 31 lands on that month's last day.
		calendar.add(Calendar.MONTH, nDateTime*-1);
		String d=format.format(calendar.getTime());
		return d;
	}

	/**
	 * 当前日期往前推若干天
	 * @param nDateTime
	 * @param zFormat
	 * @return
	 */
	public static String formatDaysAgo(int nDateTime, String zFormat) {
		SimpleDateFormat format = new SimpleDateFormat(zFormat);
		Calendar calendar=Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, nDateTime*-1);
		String d=format.format(calendar.getTime());
		return d;
	}

	/**
	  * 格式化时间:月
	 */
	public static String getChineseMonth(int strDateTime) {
			// Characters 4..5 of the decimal value are read as the month, so at least six digits
			// are needed; a month outside 01..12 gives an empty string.
			String strMonth = String.valueOf(strDateTime).substring(4, 6);
		String str = "";
		if ( strMonth.equals("01") )
		{
			return str + "1月";
		}
		else if ( strMonth.equals("02") )
		{
			return str + "2月";
		}
		else if ( strMonth.equals("03") )
		{
			return str + "3月";
		}
		else if ( strMonth.equals("04") )
		{
			return str + "4月";
		}
		else if ( strMonth.equals("05") )
		{
			return str + "5月";
		}
		else if ( strMonth.equals("06") )
		{
			return str + "6月";
		}
		else if ( strMonth.equals("07") )
		{
			return str + "7月";
		}
		else if ( strMonth.equals("08") )
		{
			return str + "8月";
		}
		else if ( strMonth.equals("09") )
		{
			return str + "9月";
		}
		else if ( strMonth.equals("10") )
		{
			return str + "10月";
		}
		else if ( strMonth.equals("11") )
		{
			return str + "11月";
		}
		else if ( strMonth.equals("12") )
		{
			return str + "12月";
		}
		else
		{
			return str;
		}
	}

	/**
	  * 格式化时间, 年/月
	 */
	public static String getChineseYearMonth(int strDateTime) {
		String strYM = String.valueOf(strDateTime);
		String strYear = strYM.substring(0, 4) + "年";	   //年
		String strMonth = strYM.substring(4, 6);	   //月
		// Unlike getChineseMonth, an unknown month drops the year as well and returns an empty
		// string.
		if ( strMonth.equals("01") )
		{
			return strYear + "1月";
		}
		else if ( strMonth.equals("02") )
		{
			return strYear + "2月";
		}
		else if ( strMonth.equals("03") )
		{
			return strYear + "3月";
		}
		else if ( strMonth.equals("04") )
		{
			return strYear + "4月";
		}
		else if ( strMonth.equals("05") )
		{
			return strYear + "5月";
		}
		else if ( strMonth.equals("06") )
		{
			return strYear + "6月";
		}
		else if ( strMonth.equals("07") )
		{
			return strYear + "7月";
		}
		else if ( strMonth.equals("08") )
		{
			return strYear + "8月";
		}
		else if ( strMonth.equals("09") )
		{
			return strYear + "9月";
		}
		else if ( strMonth.equals("10") )
		{
			return strYear + "10月";
		}
		else if ( strMonth.equals("11") )
		{
			return strYear + "11月";
		}
		else if ( strMonth.equals("12") )
		{
			return strYear + "12月";
		}
		else
		{
			return "";
		}
	}

	/**
	 * 判断是否相同的一年
	 */
	public static boolean isSameYear(String strDateTime1, String strDateTime2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		java.util.Date date1 = null;
		Date date2 = null;
		try {
			date1 = sdf.parse(strDateTime1);
			date2 = sdf.parse(strDateTime2);
			Calendar calendar1 = Calendar.getInstance();
			calendar1.setTime(date1);
			Calendar calendar2 = Calendar.getInstance();
			calendar2.setTime(date2);
			// If either string fails to parse, the result is false.
			if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR))
				return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断是否相同的一月
	 */
	public static boolean isSameMonth(String strDateTime1, String strDateTime2) {
		// Each string is parsed twice, once inside isSameYear; the month only counts when the
		// years match.
		boolean bSameYear= isSameYear(strDateTime1, strDateTime2);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		java.util.Date date1 = null;
		Date date2 = null;
		try {
			date1 = sdf.parse(strDateTime1);
			date2 = sdf.parse(strDateTime2);
			Calendar calendar1 = Calendar.getInstance();
			calendar1.setTime(date1);
			Calendar calendar2 = Calendar.getInstance();
			calendar2.setTime(date2);
			if (bSameYear && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH))
				return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断是否相同的一周
	 */
	public static boolean isSameWeek(String strDateTime1, String strDateTime2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		java.util.Date date1 = null;
		Date date2 = null;
		try {
			date1 = sdf.parse(strDateTime1);
			date2 = sdf.parse(strDateTime2);

			Calendar calendar1 = Calendar.getInstance();
			// Weeks start on Monday for both calendars, so a Sunday counts with the Monday before
			// it.
			calendar1.setFirstDayOfWeek(Calendar.MONDAY);
			calendar1.setTime(date1);

			Calendar calendar2 = Calendar.getInstance();
			calendar2.setFirstDayOfWeek(Calendar.MONDAY);
			calendar2.setTime(date2);

			int subYear = calendar1.get(Calendar.YEAR) - calendar2.get(Calendar.YEAR);

			// Late December can fall in week 1 of the next year, so dates one year apart are still
			// compared by week number when the earlier one is in December (MONTH 11, as months
			// count from 0).
			if (0 == subYear) {
				if (calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2.get(Calendar.WEEK_OF_YEAR))
					return true;
			} else if (1 == subYear && 11 == calendar2.get(Calendar.MONTH)) {
				if (calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2.get(Calendar.WEEK_OF_YEAR))
					return true;
			} else if (-1 == subYear && 11 == calendar1.get(Calendar.MONTH)) {
				if (calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2.get(Calendar.WEEK_OF_YEAR))
					return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 计算几天之前的日期
	 */
	public static String subtractDays(int nDay, String strDateTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails, the calendar keeps the current time and the result counts back
			// from today; a negative nDay moves forward.
			calendar.setTime(sdf.parse(strDateTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.DAY_OF_MONTH, -nDay);
		return sdf.format(calendar.getTime());
	}
}
