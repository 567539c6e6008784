// 极光推送 SDK (JPush) 的替身：注册 ID 广播与本地通知 (主线程 Handler 按时发出)
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	private static final String CHANNEL = "jpush_local";
	private static final Map<Long, Runnable> pending = new HashMap<Long, Runnable>();
	private static Handler handler;

	/**
	 * Unlike the JPush SDK, which gets the registration ID from its servers, this stub makes one
	 * locally from a random UUID, keeps it in preferences and broadcasts it back to the app itself
	 * on every call.
	 */
	public static void init(Context context) {
		SharedPreferences sp = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		String id = sp.getString("registration_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("registration_id", id).commit();
		}
		context.sendBroadcast(toApp(context, new Intent(ACTION_REGISTRATION_ID).putExtra(EXTRA_REGISTRATION_ID, id)));
	}

	public static synchronized void addLocalNotification(Context context, final JPushLocalNotification notification) {
		final Context app = context.getApplicationContext();
		final long id = notification.getNotificationId();
		removeLocalNotification(app, id);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (JPushInterface.class) {
					pending.remove(id);
				}
				deliver(app, notification);
			}
		};
		pending.put(id, task);
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.postDelayed(task, Math.max(0, notification.getBroadcastTime() - System.currentTimeMillis()));
	}

	// 只撤销尚未发出的；已显示的通知留在通知栏
	public static synchronized void removeLocalNotification(Context context, long notificationId) {
		Runnable task = pending.remove(notificationId);
		if (task != null) {
			handler.removeCallbacks(task);
		}
	}

	public static synchronized void clearLocalNotifications(Context context) {
		for (Runnable task : pending.values()) {
			handler.removeCallbacks(task);
		}
		pending.clear();
	}

	private static void deliver(Context context, JPushLocalNotification n) {
		int id = (int) n.getNotificationId();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = toApp(context, new Intent(ACTION_NOTIFICATION_OPENED).putExtra(EXTRA_EXTRA, n.getExtras()));
		PendingIntent tap = PendingIntent.getBroadcast(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(n.getTitle())
				.setContentText(n.getContent()).setContentIntent(tap).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		nm.notify(id, builder.build());
		context.sendBroadcast(toApp(context, new Intent(ACTION_NOTIFICATION_RECEIVED).putExtra(EXTRA_EXTRA, n.getExtras())));
	}

	private static Intent toApp(Context context, Intent intent) {
		return intent.setPackage(context.getPackageName()).addCategory(context.getPackageName());
	}
}
