// Stand-in for Google Play services (maps, street view): only the members the app calls; nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the markers, lines, camera and map type the app gives it. Callbacks run on the main thread
 * after the call that causes them: the loaded callback once it is set, a camera change after each
 * move (to the listener set at the time of the move), the platform's last known fix when the
 * my-location layer is switched on.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	/**
	 * The adapter and click listeners below are stored but never called here.
	 */
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMyLocationChangeListener myLocationChangeListener;

	GoogleMap() {
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/**
	 * Fires on the next main-loop turn; the real map waits until its tiles are drawn.
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Posts at most one fix, the last known, when switched on; the real layer keeps reporting and
	 * throws without location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		boolean switchedOn = enabled && !myLocationEnabled;
		myLocationEnabled = enabled;
		if (switchedOn && context != null) {
			handler.post(new Runnable() {
				public void run() {
					Location fix = lastKnownFix();
					if (myLocationEnabled && fix != null && myLocationChangeListener != null) {
						myLocationChangeListener.onMyLocationChange(fix);
					}
				}
			});
		}
	}

	private Location lastKnownFix() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return fix != null ? fix : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition c = update.apply(camera);
		camera = new CameraPosition(c.target, Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), c.zoom)), c.tilt, c.bearing);
		final OnCameraChangeListener listener = cameraChangeListener;
		final CameraPosition position = camera;
		if (listener != null) {
			handler.post(new Runnable() {
				public void run() {
					listener.onCameraChange(position);
				}
			});
		}
	}

	/**
	 * durationMs is ignored: the camera jumps at once, then onFinish is posted, unlike the real
	 * animation.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			handler.post(new Runnable() {
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Fixed here; the real maximum varies with place and map type.
	 */
	public float getMaxZoomLevel() {
		return 21;
	}

	public float getMinZoomLevel() {
		return 2;
	}

	public Projection getProjection() {
		return new Projection(camera);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(polylines, options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	/** Stand-in accessor: the markers on the map. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Stand-in accessor: the lines on the map. */
	public List<Polyline> getPolylines() {
		return polylines;
	}
}
