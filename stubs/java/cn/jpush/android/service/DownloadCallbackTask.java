// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.service;

import android.os.Bundle;

import cn.jpush.android.data.PushTask;

/** 下载任务：没有可下载的服务器，网络断开时以失败结束 */
public class DownloadCallbackTask {
	public static boolean networkConnected = true;

	public DownloadCallbackTask(DownloadService service, PushTask task, Bundle bundle, ResultCallback callback, int timeoutMillis) {
		callback.onResult(task, networkConnected ? 0 : 1);
	}

	/** 网络错误可重试 */
	public static boolean isRetryable(int status) {
		return status == 1;
	}
}
