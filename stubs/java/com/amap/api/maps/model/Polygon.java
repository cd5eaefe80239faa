// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps.model;

public final class Polygon {
	private final PolygonOptions options;

	/** Made by AMap.addPolygon. */
	public Polygon(PolygonOptions options) {
		this.options = options;
	}

	public void setVisible(boolean visible) {
		options.visible = visible;
	}
}
