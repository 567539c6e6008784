// Stands in for the JPush SDK internals (not served by any registry); compiled only, never registered.
package cn.jpush.android.cell;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/** 上次定位结果的缓存，开始更新后随网络定位刷新 */
class LocationCache implements LocationListener {
	private final SharedPreferences prefs;
	private final LocationManager manager;

	LocationCache(Context context) {
		prefs = context.getSharedPreferences("jpush_location", Context.MODE_PRIVATE);
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	String getLocation() {
		return prefs.getString("location", "");
	}

	long getUpdateTime() {
		return prefs.getLong("time", 0);
	}

	boolean isEnabled() {
		return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	void startUpdates() {
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
	}

	void stopUpdates() {
		manager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		prefs.edit().putString("location", location.getLatitude() + "," + location.getLongitude())
				.putLong("time", System.currentTimeMillis()).commit();
	}
}
