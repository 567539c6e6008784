// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android;

import android.content.Context;

public class AppResources {
	public static int iconResId;

	public static boolean isValid(Context context) {
		iconResId = context.getApplicationInfo().icon;
		return iconResId != 0;
	}
}
