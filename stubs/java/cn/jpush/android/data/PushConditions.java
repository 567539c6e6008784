// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.data;

import android.content.Context;

public class PushConditions {
	/** 条件未设置时不拦截；否则本地保存的值与条件值相同即满足 */
	public static boolean isSatisfied(String key, String value, Context context) {
		if (key == null || key.length() == 0) {
			return false;
		}
		return context.getSharedPreferences("jpush_conditions", Context.MODE_PRIVATE).getString(key, "").equals(value);
	}

	public static PushMessage create(Context context, String topics, String enabled, String alias, String extra) {
		PushMessage message = new PushMessage();
		message.topics = topics;
		message.alias = alias;
		message.enabled = !"0".equals(enabled);
		return message;
	}

	public static void save(Context context, PushMessage message) {
		context.getSharedPreferences("jpush_conditions", Context.MODE_PRIVATE).edit()
				.putString(message.topics, message.alias).commit();
	}
}
