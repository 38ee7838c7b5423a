/*
 * Stand-in for the map vendor's location SDK (a device service, not to be had here): the listener
 * that HomePageActivity implements. See LocationManagerProxy.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
