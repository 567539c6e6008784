// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WifiCollector {
	private final WifiManager wifiManager;

	WifiCollector(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	WifiManager getWifiManager() {
		return wifiManager;
	}

	boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	/** 扫描到的热点：mac 与信号强度 */
	JSONArray getScanResultsJson() {
		JSONArray array = new JSONArray();
		try {
			for (ScanResult result : wifiManager.getScanResults()) {
				array.put(new JSONObject().put("mac", result.BSSID).put("signal", result.level));
			}
		} catch (JSONException e) {
			return null;
		}
		return array;
	}
}
