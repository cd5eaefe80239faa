// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps.model;

public interface TileProvider {
	Tile getTile(int x, int y, int zoom);

	int getTileWidth();

	int getTileHeight();
}
