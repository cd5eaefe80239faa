// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * A status change: a target and/or zoom (missing parts keep the current ones), or bounds to fit.
 */
public final class MapStatusUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	MapStatus apply(MapStatus status) {
		if (bounds != null) {
			LatLng centre = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
					(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
			double perPixel = Math.max((bounds.northeast.longitude - bounds.southwest.longitude) / MapStatus.WIDTH,
					(bounds.northeast.latitude - bounds.southwest.latitude) / (MapStatus.HEIGHT * Math.cos(Math.toRadians(centre.latitude))));
			float z = perPixel > 0 ? (float) (19 - Math.log(perPixel * 111319.49) / Math.log(2)) : Float.MAX_VALUE;
			return new MapStatus(status.rotate, centre, z);
		}
		return new MapStatus(status.rotate, target != null ? target : status.target, Float.isNaN(zoom) ? status.zoom : zoom);
	}
}
