// Stand-in for Google Play services (maps, street view): only the members the app calls; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a GoogleMap: it keeps what the options and the setters give it.
 */
public final class Marker {
	private final List<Marker> markers;
	private final MarkerOptions options;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker, which passes the map's marker list. */
	public Marker(List<Marker> markers, MarkerOptions options) {
		// Keeps the given options object itself, so the setters also change every other marker
		// built from it, unlike Play services.
		this.markers = markers;
		this.options = options;
	}

	public void setIcon(BitmapDescriptor icon) {
		options.icon = icon;
	}

	public void setTitle(String title) {
		options.title = title;
	}

	public String getTitle() {
		return options.title;
	}

	public void setPosition(LatLng position) {
		options.position = position;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void setRotation(float rotation) {
		options.rotation = rotation;
	}

	public void remove() {
		markers.remove(this);
		infoWindowShown = false;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
