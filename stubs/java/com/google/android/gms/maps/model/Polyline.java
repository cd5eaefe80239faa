// Stand-in for Google Play services (maps, street view): only the members the app calls; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final List<Polyline> polylines;
	private final PolylineOptions options;

	/** Made by GoogleMap.addPolyline, which passes the map's line list. */
	public Polyline(List<Polyline> polylines, PolylineOptions options) {
		this.polylines = polylines;
		this.options = options;
	}

	public List<LatLng> getPoints() {
		// The live point list, where Play services gives a copy.
		return options.points;
	}

	public void remove() {
		polylines.remove(this);
	}
}
