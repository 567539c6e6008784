// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.AppResources;
import cn.jpush.android.data.PushTask;

import java.util.HashMap;

public class PushHelper {
	/** SDK自带的通知布局资源不随应用发布，查不到任何id */
	public static HashMap<String, Integer> getResourceIds(String type, String[] names) {
		return new HashMap<String, Integer>();
	}

	public static int getNotificationId(PushTask task, int kind) {
		return (task.messageId == null ? 0 : task.messageId.hashCode()) * 2 + kind;
	}

	public static Notification buildNotification(Context context, int code, Intent intent, PushTask task, boolean deny, boolean hidden) {
		PendingIntent pi = PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(AppResources.iconResId)
				.setContentTitle(task.title).setContentText(task.notificationText).setContentIntent(pi)
				.setAutoCancel(!deny);
		return builder.build();
	}

	public static void handlePackageInstalled(Context context, String messageId) {
		Log.d("PushHelper", "installed " + messageId);
	}

	public static void showPending(Context context, PushTask task) {
		if (task != null) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(getNotificationId(task, 0), buildNotification(context, 0, new Intent(), task, false, false));
		}
	}
}
