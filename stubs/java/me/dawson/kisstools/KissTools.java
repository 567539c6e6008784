// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools;

import android.content.Context;

public class KissTools {
	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}
}
