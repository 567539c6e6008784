// Stands in for the Umeng analytics SDK (com.umeng.analytics, not served by any registry): counts and logs pages, no network.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
	private static final Map<String, Long> resumedAt = new HashMap<>();
	private static final Map<String, Integer> visits = new HashMap<>();

	public static synchronized void onResume(Context context) {
		String page = context.getClass().getSimpleName();
		resumedAt.put(page, System.currentTimeMillis());
		Integer n = visits.get(page);
		visits.put(page, n == null ? 1 : n + 1);
		Log.d("MobclickAgent", "resume " + page + " #" + visits.get(page));
	}

	public static synchronized void onPause(Context context) {
		String page = context.getClass().getSimpleName();
		Long start = resumedAt.remove(page);
		Log.d("MobclickAgent", "pause " + page + (start == null ? "" : " after " + (System.currentTimeMillis() - start) + " ms"));
	}
}
