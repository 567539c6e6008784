// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {
	/** 撤销推送服务的心跳闹钟 */
	public static void reset(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("cn.jpush.android.intent.HEARTBEAT").setPackage(context.getPackageName());
		am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
}
