// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/** 收到消息时重新处理排队的下载 */
class DownloadHandler extends Handler {
	private final Context context;

	DownloadHandler(DownloadService service, Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		DownloadService.flushPending(context);
	}
}
