// Stand-in for the Baidu map SDK: only the members the app calls.
package com.baidu.mapapi.model.inner;

/**
 * A point in micro-degrees.
 */
public class GeoPoint {
	private double latitudeE6;
	private double longitudeE6;

	public GeoPoint(double latitudeE6, double longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public double getLatitudeE6() {
		return latitudeE6;
	}

	public double getLongitudeE6() {
		return longitudeE6;
	}
}
