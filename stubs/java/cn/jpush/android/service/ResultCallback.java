// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.service;

import cn.jpush.android.data.PushTask;

class ResultCallback {
	private final DownloadService service;
	private final boolean hidden;
	private final int code;

	ResultCallback(DownloadService service, boolean hidden, int code) {
		this.service = service;
		this.hidden = hidden;
		this.code = code;
	}

	void onResult(PushTask task, int status) {
		DownloadService.pendingDownloads.remove(task);
		if (status == 0) {
			DownloadService.handleDownloadComplete(service, task);
		} else if (!hidden) {
			DownloadService.showResultNotification(service, code, task, status);
		}
	}
}
