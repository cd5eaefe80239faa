// Stand-in for the AMap (Gaode) map SDK: only the members the app calls; nothing is drawn.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the markers, lines, polygons, tile layers, camera and map type the app gives it. After
 * each camera move the listener set at the time of the move gets onCameraChange and
 * onCameraChangeFinish on the main thread. Switching the my-location layer on activates the
 * location source; the fixes it reports are kept as the map's own location.
 */
public class AMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
	private final List<Polygon> polygons = new CopyOnWriteArrayList<Polygon>();
	private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<TileOverlay>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private int mapTextZIndex;
	private boolean showBuildings = true, showIndoorMap, showMapText = true;
	private boolean myLocationEnabled;
	private MyLocationStyle myLocationStyle;
	private Location myLocation;
	private LocationSource locationSource;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	AMap() {
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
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

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMapTextZIndex(int zIndex) {
		mapTextZIndex = zIndex;
	}

	public void setMyLocationEnabled(boolean enabled) {
		boolean changed = enabled != myLocationEnabled;
		myLocationEnabled = enabled;
		if (changed && locationSource != null) {
			if (enabled) {
				locationSource.activate(locationListener);
			} else {
				locationSource.deactivate();
			}
		}
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void showBuildings(boolean show) {
		showBuildings = show;
	}

	public void showIndoorMap(boolean show) {
		showIndoorMap = show;
	}

	public void showMapText(boolean show) {
		showMapText = show;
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
					listener.onCameraChangeFinish(position);
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMaxZoomLevel() {
		return 19;
	}

	public float getMinZoomLevel() {
		return 3;
	}

	/**
	 * This projection always assumes a fixed 720 x 1280 pixel viewport, unlike the SDK, whose
	 * projection follows the map view's actual on-screen size.
	 */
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

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		return polygon;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options);
		tileOverlays.add(overlay);
		return overlay;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
		tileOverlays.clear();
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
