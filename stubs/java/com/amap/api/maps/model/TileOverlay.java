// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps.model;

/**
 * A tile layer: it keeps its provider and whether it is shown; no tile is fetched.
 */
public final class TileOverlay {
	private final TileOverlayOptions options;
	private boolean visible = true;

	/** Made by AMap.addTileOverlay. */
	public TileOverlay(TileOverlayOptions options) {
		this.options = options;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
