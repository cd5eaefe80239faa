// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * Where the map looks. bound is the visible region, worked out from target and zoom for a viewport
 * of WIDTH x HEIGHT pixels at 2^(19 - zoom) Mercator metres a pixel (the scale BaiduMapView's zoom
 * conversion takes).
 */
public final class MapStatus {
	/**
	 * Fixed viewport size, where the real SDK takes bound from the map view's actual size.
	 */
	static final int WIDTH = 720;
	static final int HEIGHT = 1280;

	public final float rotate;
	public final LatLng target;
	public final float zoom;
	public final LatLngBounds bound;

	MapStatus(float rotate, LatLng target, float zoom) {
		this.rotate = rotate;
		this.target = target;
		this.zoom = zoom;
		if (target != null && !Float.isNaN(zoom)) {
			double perPixel = degreesPerPixel(zoom);
			double halfLng = WIDTH / 2 * perPixel;
			// kept symmetric about the target (and within the poles), so the target is its midpoint
			double halfLat = Math.min(HEIGHT / 2 * perPixel * Math.cos(Math.toRadians(target.latitude)),
					90 - Math.abs(target.latitude));
			bound = new LatLngBounds(new LatLng(target.latitude - halfLat, target.longitude - halfLng),
					new LatLng(target.latitude + halfLat, target.longitude + halfLng));
		} else {
			bound = null;
		}
	}

	static double degreesPerPixel(float zoom) {
		return Math.pow(2, 19 - zoom) / 111319.49;
	}

	public static final class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(0, target, zoom);
		}
	}
}
