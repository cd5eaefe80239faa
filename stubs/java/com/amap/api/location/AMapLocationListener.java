// Stand-in for the AMap (Gaode) location SDK: only the members the app calls.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
