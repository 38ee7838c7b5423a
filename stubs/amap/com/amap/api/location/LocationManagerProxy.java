/*
 * Stand-in for the map vendor's location SDK, which needs a device and the vendor's service and
 * cannot be had here. It holds no location of its own: it hands on to the platform, taking one
 * fix from android.location.LocationManager (the network provider for "lbs", GPS too when
 * enabled) and its address from android.location.Geocoder.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager locationManager;
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/** Delivers the first fix of the chosen providers to the listener, then stops. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener once = new LocationListener() {
			@Override
			public void onLocationChanged(Location fix) {
				locationManager.removeUpdates(this);
				listener.onLocationChanged(new AMapLocation(fix, addressOf(fix)));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		long time = Math.max(minTime, 0);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time, minDistance,
				once, Looper.getMainLooper());
		if (gpsEnable && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, minDistance,
					once, Looper.getMainLooper());
		}
	}

	private Address addressOf(Location fix) {
		try {
			List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(),
					fix.getLongitude(), 1);
			return found == null || found.isEmpty() ? null : found.get(0);
		} catch (Exception e) {
			return null;
		}
	}
}
