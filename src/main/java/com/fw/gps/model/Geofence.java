package com.fw.gps.model;

/**
 * One geofence of a device, as GetGeofence lists it; lat, lng and radius stay text.
 */
public class Geofence {
	public int id;
	public String name;
	/**
	 * Kept as text, so callers must parse lat, lng and radius before any arithmetic.
	 */
	public String lat;
	public String lng;
	public String radius;
	public String createTime;
}
