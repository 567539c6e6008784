// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	public static Date getNowDateTime() {
		return new Date();
	}

	/** Parses "yyyy-M-d HH:mm:ss" (padding optional); null when unreadable. */
	public static Date getDate(String s) {
		try {
			return new SimpleDateFormat(DATE_TIME, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	public static long getMillis(Date d) {
		return d.getTime();
	}

	public static long getMillis(String s) {
		return getDate(s).getTime();
	}

	public static Date getDateFromMillis(long millis) {
		return new Date(millis);
	}

	public static String format(Date d, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(d);
	}

	/** Whole units ("d", "h", "m", "s") from a to b, truncated towards zero. */
	public static long dateDiff(String unit, Date a, Date b) {
		long ms = b.getTime() - a.getTime();
		switch (unit) {
			case "d": return ms / 86400000L;
			case "h": return ms / 3600000L;
			case "m": return ms / 60000L;
			default: return ms / 1000L;
		}
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** 1 to 12 */
	public static int getMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int getCurrentMonthDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static String getWeek(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
