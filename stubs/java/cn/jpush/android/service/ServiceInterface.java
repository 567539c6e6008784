// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.service;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.data.PushTask;

/** 推送服务的入口：没有推送服务器，上报只记日志 */
public class ServiceInterface {
	private static final String TAG = "JPushService";
	private static boolean connected;

	public static boolean isPushStopped(Context context) {
		return !PushService.isEnabled();
	}

	public static void startPushDelayed(Context context, long delayMillis) {
		Log.d(TAG, "start push in " + delayMillis + " ms");
	}

	public static void onConnected(Context context) {
		connected = true;
	}

	public static void onDisconnected(Context context) {
		connected = false;
	}

	public static void reportStatus(Context context) {
		Log.d(TAG, "status, connected=" + connected);
	}

	public static void reportMessageStatus(String messageId, int status, Context context) {
		Log.d(TAG, "message " + messageId + " status " + status);
	}

	public static void reportAction(String messageId, int action, Context context) {
		Log.d(TAG, "message " + messageId + " action " + action);
	}

	public static void sendPackageReport(Context context, PackageReport report) {
		Log.d(TAG, report.type + " " + report.packageName);
	}

	public static void restartDownload(Context context, PushTask task) {
		DownloadService.pendingDownloads.remove(task);
		task.needsRestart = false;
	}
}
