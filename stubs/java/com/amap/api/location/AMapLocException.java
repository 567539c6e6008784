// 高德定位 SDK (AMap Location) 的替身：定位结果的错误信息，0 表示成功
package com.amap.api.location;

public class AMapLocException {
	private final int errorCode;

	public AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
