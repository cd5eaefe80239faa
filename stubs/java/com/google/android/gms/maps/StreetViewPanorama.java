// Stand-in for Google Play services (maps, street view): only the members the app calls; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

/**
 * Keeps the position, the camera and the gesture settings it is given.
 */
public class StreetViewPanorama {
	private LatLng position;
	private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder().build();
	private boolean panningGestures, userNavigation, zoomGestures, streetNames;

	StreetViewPanorama() {
	}

	public void setPanningGesturesEnabled(boolean enabled) {
		panningGestures = enabled;
	}

	public void setUserNavigationEnabled(boolean enabled) {
		userNavigation = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setStreetNamesEnabled(boolean enabled) {
		streetNames = enabled;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	/** Stand-in accessor: the position last set. */
	public LatLng getPosition() {
		return position;
	}

	public StreetViewPanoramaCamera getPanoramaCamera() {
		return camera;
	}

	/**
	 * duration is ignored: the camera changes at once, unlike the real animation.
	 */
	public void animateTo(StreetViewPanoramaCamera camera, long duration) {
		this.camera = camera;
	}
}
