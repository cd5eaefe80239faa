// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps.model;

public class MyLocationStyle {
	private int myLocationType;
	private BitmapDescriptor myLocationIcon;
	private long interval;
	private boolean showMyLocation = true;

	public MyLocationStyle myLocationType(int type) {
		myLocationType = type;
		return this;
	}

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		myLocationIcon = icon;
		return this;
	}

	public MyLocationStyle interval(long interval) {
		this.interval = interval;
		return this;
	}

	public MyLocationStyle showMyLocation(boolean show) {
		showMyLocation = show;
		return this;
	}
}
