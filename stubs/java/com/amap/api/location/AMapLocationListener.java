// 高德定位 SDK (AMap Location) 的替身：定位回调接口
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
