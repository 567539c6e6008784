// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "JPushCell";

	public static void debug() {
		Log.d(TAG, "debug");
	}

	public static void info() {
		Log.i(TAG, "info");
	}

	public static void warn() {
		Log.w(TAG, "warn");
	}

	public static void error() {
		Log.e(TAG, "error");
	}
}
