// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.service;

public class PushService {
	public static boolean reportEnabled = false;
	public static boolean pollFlag = false;
	public static boolean isLocating = false;
	private static boolean enabled = false;

	public static boolean isEnabled() {
		return enabled;
	}
}
