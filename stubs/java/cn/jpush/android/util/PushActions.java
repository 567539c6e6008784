// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import cn.jpush.android.data.PushTask;

import java.io.File;

public class PushActions {
	public static boolean hasPermission(Context context, String permission) {
		return permission != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean canRun(Context context) {
		return hasPermission(context, "android.permission.INTERNET");
	}

	public static boolean hasReceiver(Context context, String action, boolean sameApp) {
		Intent intent = new Intent(action);
		if (sameApp) {
			intent.setPackage(context.getPackageName());
		}
		return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}

	public static void warnMissingReceiver(Context context) {
		Log.w("JPush", "no receiver registered in " + context.getPackageName());
	}

	public static Intent buildIntent(Context context, PushTask task, boolean fromUser) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return intent == null ? new Intent() : intent;
	}

	public static void processDownloaded(Context context, PushTask task) {
		Log.d("JPush", "downloaded " + task.getFilePath());
	}

	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static boolean openPackage(Context context, String packageName, String target) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}
}
