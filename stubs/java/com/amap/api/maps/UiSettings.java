// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps;

public class UiSettings {
	private boolean myLocationButtonEnabled, zoomControlsEnabled = true, scaleControlsEnabled, compassEnabled;
	private int logoBottomMargin;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControlsEnabled = enabled;
	}

	public void setLogoBottomMargin(int margin) {
		logoBottomMargin = margin;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
