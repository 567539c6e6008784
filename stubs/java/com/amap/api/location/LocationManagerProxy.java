// 高德定位 SDK (AMap Location) 的替身：建立在 Android 自带 LocationManager 上的定位与地理围栏
package com.amap.api.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;
	private final Context context;
	private final LocationManager manager;
	private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();
	private final Map<String, LocationListener> providers = new HashMap<String, LocationListener>();
	private final Map<PendingIntent, GeoFence> fences = new LinkedHashMap<PendingIntent, GeoFence>();
	private long minTime;
	private float minDistance;
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		// 应用重新创建时 (如测试中每次新的 Application) 不沿用旧 Context 的实例
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocationManagerProxy(context.getApplicationContext());
		}
		return instance;
	}

	// "lbs" 为网络定位
	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		this.minTime = minTime;
		this.minDistance = minDistance;
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		// Unlike AMap, which resolves "lbs" through its own positioning service, this stub hands
		// it to Android's network provider; any other name is passed unchanged to LocationManager.
		listen("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
		if (gpsEnable) {
			listen(LocationManager.GPS_PROVIDER);
		}
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
		if (enable && !listeners.isEmpty()) {
			listen(LocationManager.GPS_PROVIDER);
		} else if (!enable && providers.containsKey(LocationManager.GPS_PROVIDER)) {
			manager.removeUpdates(providers.remove(LocationManager.GPS_PROVIDER));
		}
	}

	// expiration: 毫秒，-1 为永不过期
	public void addGeoFenceAlert(double lat, double lng, float radius, long expiration, PendingIntent intent) {
		long until = expiration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expiration;
		fences.put(intent, new GeoFence(lat, lng, radius, until));
	}

	public void removeGeoFenceAlert(PendingIntent intent) {
		fences.remove(intent);
	}

	public void removeUpdates(AMapLocationListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			for (LocationListener l : providers.values()) {
				manager.removeUpdates(l);
			}
			providers.clear();
		}
	}

	public void destroy() {
		for (LocationListener l : providers.values()) {
			manager.removeUpdates(l);
		}
		providers.clear();
		listeners.clear();
		fences.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void listen(String provider) {
		if (providers.containsKey(provider)) {
			return;
		}
		LocationListener l = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				update(location);
			}
		};
		providers.put(provider, l);
		manager.requestLocationUpdates(provider, minTime, minDistance, l, Looper.getMainLooper());
	}

	private void update(Location location) {
		long now = SystemClock.elapsedRealtime();
		float[] distance = new float[1];
		for (Map.Entry<PendingIntent, GeoFence> e : new ArrayList<Map.Entry<PendingIntent, GeoFence>>(fences.entrySet())) {
			GeoFence fence = e.getValue();
			if (now > fence.until) {
				fences.remove(e.getKey());
				continue;
			}
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.lat, fence.lng, distance);
			boolean inside = distance[0] <= fence.radius;
			if (inside != fence.inside) {
				fence.inside = inside;
				try {
					e.getKey().send(context, 0, new Intent().putExtra("status", inside ? 1 : 0));
				} catch (PendingIntent.CanceledException ex) {
					Log.w("LocationManagerProxy", "geofence intent canceled", ex);
				}
			}
		}
		// Every result here has an empty city and error code 0, whereas AMap fills in the city for
		// network fixes, so callers reading getCity always get an empty string.
		AMapLocation aMapLocation = new AMapLocation(location, "", 0);
		for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(listeners)) {
			listener.onLocationChanged(aMapLocation);
		}
	}

	private static class GeoFence {
		final double lat, lng;
		final float radius;
		final long until;
		boolean inside;

		GeoFence(double lat, double lng, float radius, long until) {
			this.lat = lat;
			this.lng = lng;
			this.radius = radius;
			this.until = until;
		}
	}
}
