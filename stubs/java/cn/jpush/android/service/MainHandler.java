// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;

class MainHandler extends Handler {
	final DownloadService service;

	MainHandler(DownloadService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}
}
