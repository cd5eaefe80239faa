// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps.model;

/**
 * An icon: a drawable resource id, a bitmap or a laid-out view.
 */
public class BitmapDescriptor {
	final Object image;

	BitmapDescriptor(Object image) {
		this.image = image;
	}
}
