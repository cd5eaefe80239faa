// Stand-in for Google Play services (maps, street view): only the members the app calls; nothing is drawn.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {
	public final float zoom;
	public final float bearing;
	public final float tilt;

	/**
	 * Tilt is not checked and bearing is not wrapped here, unlike Play services.
	 */
	StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static class Builder {
		private float zoom, bearing, tilt;

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public Builder tilt(float tilt) {
			this.tilt = tilt;
			return this;
		}

		public StreetViewPanoramaCamera build() {
			return new StreetViewPanoramaCamera(zoom, tilt, bearing);
		}
	}
}
