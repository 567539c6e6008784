// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.util;

import android.content.Context;

public class ClockUtils {
	/** 记下本机时钟与开机时长的对应，时间变更后重新同步 */
	public static void sync(Context context) {
		context.getSharedPreferences("jpush_clock", Context.MODE_PRIVATE).edit()
				.putLong("offset", System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()).commit();
	}
}
