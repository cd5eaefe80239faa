// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
	private final List<Polyline> polylines;
	private final PolylineOptions options;

	/** Made by AMap.addPolyline, which passes the map's line list. */
	public Polyline(List<Polyline> polylines, PolylineOptions options) {
		this.polylines = polylines;
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public void remove() {
		polylines.remove(this);
	}
}
