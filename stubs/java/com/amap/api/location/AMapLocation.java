// 高德定位 SDK (AMap Location) 的替身：一次定位结果 (Android Location + 城市 + 错误信息)
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String city;
	private final AMapLocException exception;

	public AMapLocation(Location location, String city, int errorCode) {
		super(location);
		this.city = city;
		this.exception = new AMapLocException(errorCode);
	}

	public String getCity() {
		return city;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
