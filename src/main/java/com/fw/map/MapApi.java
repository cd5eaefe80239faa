/*
 * Declares five callback interfaces, each registered through its own setter. It also declares the
 * calls that set the view (status, type, zoom), manage Marker2 and Polyline2 overlays, fit bounds,
 * switch the location layer on or off, and pass on the host's pause, resume and destroy.
 */
package com.fw.map;

import java.util.List;

/**
 * What MapFragment2 and the three vendor views share: the activities talk to the map through these
 * methods and listeners only.
 */
public interface MapApi {

	interface OnMapStatusChangedListener {
		void onMapStatusChanged(MapViewState mapStatus);
	}

	interface OnMapLoadedListener {
		void onMapLoaded();
	}

	interface OnMyLocationListener {
		void onMyLocationChanged(MapPoint location);
	}

	interface OnPopClickListener {
		void onPopClick(Marker2 marker);
	}

	interface OnGeocodeListener {
		void onGeocode(String address);
	}

	void setOnFMapStatusChangedListener(OnMapStatusChangedListener listener);

	void setOnFMapLoadedListener(OnMapLoadedListener listener);

	void setOnFMyLocationListener(OnMyLocationListener listener);

	void setOnPopClickListener(OnPopClickListener listener);

	void setOnGeocodeListener(OnGeocodeListener listener);

	void setMapStatus(MapViewState mapStatus);

	void setMapType(int type, int tileType);

	void setZoom(float zoom);

	MapViewState getMapStatus();

	void onDestroy();

	void onPause();

	void onResume();

	float getMaxZoom();

	float getMinZoom();

	void setLocationEnabled(boolean enabled);

	/**
	 * MapFragment2Test expects two markers with the same id to leave a single map marker, with
	 * clicks going to the one added later.
	 */
	void addOrUpdateMarker(Marker2 marker);

	void removeMarker(Marker2 marker);

	void addOrUpdatePolyline(Polyline2 polyline);

	void clearAll();

	void fitBounds(List<MapPoint> points);

	void showInfoWindow(Marker2 marker);

	void hideInfoWindow();

	void reverseGeocode(MapPoint point);
}
