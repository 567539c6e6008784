// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.util;

public class TextHelper {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
