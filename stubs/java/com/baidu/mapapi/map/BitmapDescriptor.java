// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

/**
 * An icon: a drawable resource id.
 */
public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
