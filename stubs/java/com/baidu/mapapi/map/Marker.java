// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private LatLng position;
	private float rotate;
	private final BitmapDescriptor icon;

	Marker(MarkerOptions options) {
		position = options.position;
		rotate = options.rotate;
		icon = options.icon;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setRotate(float rotate) {
		this.rotate = rotate;
	}
}
