// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
	private final List<LatLng> points;
	private final int color;
	private final int width;

	Polyline(PolylineOptions options) {
		points = options.points;
		color = options.color;
		width = options.width;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
