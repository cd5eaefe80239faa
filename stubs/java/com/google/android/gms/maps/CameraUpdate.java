// Stand-in for Google Play services (maps, street view): only the members the app calls; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: a new target and/or zoom (NaN keeps the zoom), bounds to fit, or a whole position.
 */
public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;
	private final CameraPosition position;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding, CameraPosition position) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
		this.position = position;
	}

	CameraPosition apply(CameraPosition camera) {
		if (position != null) {
			return position;
		}
		// Fits a fixed viewport even before layout, where real Maps uses the view's size or
		// throws.
		if (bounds != null) {
			double lat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2;
			double lng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;
			// degrees per pixel that fit the bounds into the viewport less the padding
			double perPixel = Math.max((bounds.northeast.longitude - bounds.southwest.longitude) / (Projection.WIDTH - 2 * padding),
					(bounds.northeast.latitude - bounds.southwest.latitude) / ((Projection.HEIGHT - 2 * padding) * Math.cos(Math.toRadians(lat))));
			float z = perPixel > 0 ? (float) (Math.log(360 / (256 * perPixel)) / Math.log(2)) : Float.MAX_VALUE;
			return new CameraPosition(new LatLng(lat, lng), z, camera.tilt, camera.bearing);
		}
		return new CameraPosition(target != null ? target : camera.target, Float.isNaN(zoom) ? camera.zoom : zoom,
				camera.tilt, camera.bearing);
	}
}
