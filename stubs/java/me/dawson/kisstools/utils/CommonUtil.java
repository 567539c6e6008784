// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools.utils;

public class CommonUtil {
	/** 13812345678 -> 138****5678; other strings as they are. */
	public static String HidePhone(String phone) {
		if (phone == null || !phone.matches("\\d{11}")) return phone;
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	/** An 11-digit mainland mobile number. */
	public static boolean isHandset(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}
}
