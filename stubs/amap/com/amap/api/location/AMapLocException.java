/*
 * Stand-in for the map vendor's location SDK (a device service, not to be had here): the error of
 * a fix, 0 when the fix has an address. See LocationManagerProxy.
 */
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
