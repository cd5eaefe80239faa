// Stand-in for the AMap (Gaode) location SDK: only the members the app calls.
package com.amap.api.location;

import android.location.Location;

/**
 * A fix in GCJ-02, as the SDK reports it inside China.
 */
public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}

	/**
	 * This stub always returns 0 (success). The SDK returns the error code of the fix.
	 */
	public int getErrorCode() {
		return 0;
	}
}
