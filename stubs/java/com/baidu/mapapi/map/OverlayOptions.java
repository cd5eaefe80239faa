// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	/** The overlay that BaiduMap.addOverlay puts on the map for these options. */
	abstract Overlay newOverlay();
}
