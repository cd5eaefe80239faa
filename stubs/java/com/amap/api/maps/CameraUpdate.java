// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * A camera move: a new target and/or zoom (NaN keeps the zoom), or bounds to fit.
 */
public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition apply(CameraPosition camera) {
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
