// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

/**
 * The visible region, worked out from the camera for a viewport of WIDTH x HEIGHT pixels on a
 * world of 256 * 2^zoom pixels.
 */
public class Projection {
	/**
	 * Fixed here; the SDK uses the map view's real size instead.
	 */
	static final int WIDTH = 720;
	static final int HEIGHT = 1280;

	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double perPixel = 360 / (256 * Math.pow(2, camera.zoom));
		double halfLng = WIDTH / 2 * perPixel;
		// kept symmetric about the target (and within the poles), so the target is its midpoint
		double halfLat = Math.min(HEIGHT / 2 * perPixel * Math.cos(Math.toRadians(camera.target.latitude)),
				90 - Math.abs(camera.target.latitude));
		LatLng sw = new LatLng(camera.target.latitude - halfLat, camera.target.longitude - halfLng);
		LatLng ne = new LatLng(camera.target.latitude + halfLat, camera.target.longitude + halfLng);
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}
}
