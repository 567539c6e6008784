// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.util;

import android.util.Log;

/** 调试日志：只记下调用的级别 */
public class DebugLog {
	private static final String TAG = "JPush";

	public static void verbose() {
		Log.v(TAG, "verbose");
	}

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

	public static void logException() {
		Log.e(TAG, "exception");
	}

	public static void print(String tag, String msg) {
		Log.i(tag, msg);
	}
}
