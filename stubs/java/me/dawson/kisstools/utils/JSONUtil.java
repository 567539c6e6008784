// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
	private static boolean has(JSONObject o, String key) {
		return o != null && key != null && o.has(key) && !o.isNull(key);
	}

	public static String getString(JSONObject o, String key) {
		return has(o, key) ? o.optString(key, "") : "";
	}

	public static int getInt(JSONObject o, String key) {
		return has(o, key) ? o.optInt(key, 0) : 0;
	}

	/** null when the key is missing or not a number */
	public static Double getDouble(JSONObject o, String key) {
		if (!has(o, key)) return null;
		double d = o.optDouble(key);
		return Double.isNaN(d) ? null : d;
	}

	/** null when the key is missing or not a number */
	public static Long getLong(JSONObject o, String key) {
		if (!has(o, key)) return null;
		Object v = o.opt(key);
		if (v instanceof Number) return ((Number) v).longValue();
		try {
			return Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean getBoolean(JSONObject o, String key) {
		return has(o, key) && o.optBoolean(key, false);
	}

	public static JSONObject getJSONObject(JSONObject o, String key) {
		return has(o, key) ? o.optJSONObject(key) : null;
	}

	public static JSONObject getJSONObject(JSONArray a, int index) {
		return a == null ? null : a.optJSONObject(index);
	}

	public static JSONArray getJSONArray(JSONObject o, String key) {
		return has(o, key) ? o.optJSONArray(key) : null;
	}

	public static JSONObject parseObject(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONArray parseArray(String s) {
		try {
			return new JSONArray(s);
		} catch (Exception e) {
			return null;
		}
	}
}
