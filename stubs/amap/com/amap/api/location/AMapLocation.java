/*
 * Stand-in for the map vendor's location SDK (a device service, not to be had here): a platform
 * fix with the city, district and street that the platform's Geocoder gave ("" for a part it
 * lacks). See LocationManagerProxy.
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {
	// 地址无法解析时的错误码
	public static final int ERROR_NO_ADDRESS = 1;

	private String city;
	private String district;
	private String street;
	private AMapLocException exception;

	public AMapLocation(Location fix, Address address) {
		super(fix);
		if (address == null) {
			exception = new AMapLocException(ERROR_NO_ADDRESS);
		} else {
			city = orEmpty(address.getLocality());
			district = orEmpty(address.getSubLocality());
			street = orEmpty(address.getThoroughfare());
			exception = new AMapLocException(0);
		}
	}

	// 地址缺少的部分记为空串
	private static String orEmpty(String part) {
		return part == null ? "" : part;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
