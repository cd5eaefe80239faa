// Stand-in for Google Play services (maps, street view): only the members the app calls; nothing is drawn.
package com.google.android.gms.maps.model;

/**
 * An icon: a drawable resource id or a bitmap.
 */
public class BitmapDescriptor {
	final Object image;

	BitmapDescriptor(Object image) {
		this.image = image;
	}
}
