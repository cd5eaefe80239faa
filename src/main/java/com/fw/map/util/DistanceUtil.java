package com.fw.map.util;

/**
 * Great-circle distance between two WGS-84 points, in metres (haversine on a sphere of the mean
 * earth radius).
 */
public class DistanceUtil {
	private static final double EARTH_RADIUS = 6371000;

	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// For one degree along a meridian this gives about 111195 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}
}
