// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.data;

import android.content.Context;

public class DownloadRecorder {
	public static void record(Context context, PushTask task, String packageName, String tag) {
		context.getSharedPreferences("jpush_downloads", Context.MODE_PRIVATE).edit()
				.putString(packageName, task.messageId + "," + tag).commit();
	}

	public static String getRecord(Context context, String packageName) {
		return context.getSharedPreferences("jpush_downloads", Context.MODE_PRIVATE).getString(packageName, "");
	}
}
