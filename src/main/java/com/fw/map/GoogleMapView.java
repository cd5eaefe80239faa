/*
 * Adapts a Google Maps fragment to the MapApi interface, so the app can draw its own overlay
 * objects and follow the camera without touching the map library directly. The GoogleMap arrives
 * asynchronously in onActivityCreated; until then most calls only store values (location flag, map
 * state), and onMapReady applies them. Marker2 and Polyline2 items become native markers and
 * polylines: itemsById maps each item id to its latest item, whose data holds the native object,
 * and markerItems maps each native Marker back to its Marker2 to route clicks and info-window
 * taps. Camera moves are copied into the shared mapStatus object and passed to the status
 * listener. setMapStatus moves the camera with that listener detached and reattaches it 100 ms
 * later through cameraHandler. Reverse geocoding runs on a worker thread and posts its result back
 * through geocodeHandler.
 */
package com.fw.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.whze.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Passes itself as the camera, marker-click, info-window-click, map-loaded and my-location
 * listener once the map is ready.
 */
public class GoogleMapView extends BaseMapFragment implements MapApi, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapLoadedCallback, GoogleMap.OnMyLocationChangeListener {

	/**
	 * myLocationEnabled is kept so onMapReady and onResume can reapply it after onPause turns the
	 * layer off; compassEnabled decides whether the sensor listener is toggled on pause and resume
	 * and whether location fixes draw the compass marker.
	 */
	private boolean myLocationEnabled, compassEnabled;

	private Context context;
	private GoogleMap map;
	private SensorManager sensorManager;

	/**
	 * The value's getData() holds the native Marker or Polyline, so a later call with the same id
	 * finds and reuses or replaces it.
	 */
	private ConcurrentMap<String, Overlay2> itemsById;
	/**
	 * Reverse lookup from the native Marker the map hands to click callbacks to the app's Marker2.
	 */
	private ConcurrentMap<Marker, Marker2> markerItems;
	/**
	 * compassMarker is made on the first valid location fix; selectedMarker is the marker whose
	 * info window was last opened here, which addOrUpdateMarker reopens after an update.
	 */
	private Marker compassMarker, selectedMarker;
	/**
	 * Written by the sensor listener: headingChange takes a new whole-degree value only when the
	 * reading moves more than 1 degree, e.g. 10.4 then 11.0 keeps it, 10.4 then 12.0 sets it to
	 * 12.
	 */
	private Double lastHeading = 0.0;
	private int headingChange = 0;

	/**
	 * At most one pending timer; setMapStatus cancels the previous one before scheduling another.
	 */
	private Timer resetTimer;

	/**
	 * Never null at start; onCameraChange updates it in place, getMapStatus returns it and
	 * onMapReady reapplies it.
	 */
	private MapViewState mapStatus = new MapViewState();
	private OnMapStatusChangedListener statusListener;
	private OnMapLoadedListener loadedListener;
	private OnMyLocationListener locationListener;
	private OnPopClickListener popClickListener;
	private OnGeocodeListener geocodeListener;

	public static GoogleMapView newInstance() {
		return new GoogleMapView();
	}

	public GoogleMapView() {
		super();

		// The application context serves map initialization, the sensor service, the geocoder and
		// drawable lookup.
		context = Application.getInstance();

		// BitmapDescriptorFactory needs the maps library initialized before marker icons are
		// built.
		MapsInitializer.initialize(context);

		itemsById = new ConcurrentHashMap<String, Overlay2>();
		markerItems = new ConcurrentHashMap<Marker, Marker2>();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fmapview_google, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The map is created as an inner MapFragment inside ggMapView. The map and all listeners
		// are attached only when getMapAsync calls back, and until then map stays null.
		MapFragment mapFragment = new MapFragment();

		// Puts the inner MapFragment into the ggMapView container of the inflated layout.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.ggMapView, mapFragment);
		fragmentTransaction.commit();

		mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googleMap) {

				map = googleMap;
				googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());
				googleMap.setOnMyLocationChangeListener(GoogleMapView.this);
				googleMap.setOnCameraChangeListener(GoogleMapView.this);

				// The built-in my-location button and zoom controls are hidden.
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				googleMap.getUiSettings().setZoomControlsEnabled(false);

				googleMap.setOnMarkerClickListener(GoogleMapView.this);
				googleMap.setOnInfoWindowClickListener(GoogleMapView.this);
				googleMap.setOnMapLoadedCallback(GoogleMapView.this);

				// Applies a flag that setLocationEnabled may have stored before the map existed.
				setLocationEnabled(myLocationEnabled);

				// 恢复地图状态
				if (mapStatus != null) {

					// Applies either a state a caller set before the map was ready or the state
					// recorded from earlier camera moves.
					setMapStatus(mapStatus);
				}
			}
		});
	}


	// 打开关闭定位按钮
	@Override
	public void setLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;

		// With no map yet, only the flag is stored; onMapReady applies it.
		if (map != null)
			map.setMyLocationEnabled(myLocationEnabled);
	}

	// 打开关闭指南针
	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
		// The orientation sensor reports azimuth in degrees in values[0], read by sensorListener.
		if (compassEnabled) {
			// 启用指南针
			sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			// 禁用指南针
			if (compassMarker != null) {
				// The marker is taken off the map; onMyLocationChange makes a new one if the
				// compass is turned on again.
				compassMarker.remove();
				compassMarker = null;
			}

			sensorManager.unregisterListener(sensorListener);
		}

	}


	@Override
	public void setOnFMapStatusChangedListener(
			OnMapStatusChangedListener listener) {

		statusListener = listener;
	}

	@Override
	public void setOnFMapLoadedListener(OnMapLoadedListener listener) {

		loadedListener = listener;
	}

	@Override
	public void setOnFMyLocationListener(OnMyLocationListener listener) {

		locationListener = listener;
	}

	@Override
	public void setOnPopClickListener(OnPopClickListener listener) {

		popClickListener = listener;
	}

	@Override
	public void setOnGeocodeListener(OnGeocodeListener listener) {

		geocodeListener = listener;
	}

	// 设置地图状态
	@Override
	public void setMapStatus(MapViewState status) {

		if (AppSettings.getInstance(context)
				.debuggable)
			Log.i("MapView", "GGMapView.setMapStatus:" + status.toString());

		mapStatus = status;

		if (map != null) {
			// Detaching the listener keeps the moves below from triggering onCameraChange, which
			// would overwrite mapStatus and notify statusListener during the restore.
			map.setOnCameraChangeListener(null);

			// Bounds win over everything else; otherwise center plus zoom, then center alone, then
			// zoom around the current target. A zoom of 0 or less counts as unset.
			if (status.getNorthEast() != null && status.getSouthWest() != null) {

				LatLngBounds.Builder bc = new LatLngBounds.Builder();
				bc.include(new LatLng(status.getNorthEast()
						.getGcj02Lat(), status.getNorthEast().getGcj02Lng()));
				bc.include(new LatLng(status.getSouthWest()
						.getGcj02Lat(), status.getSouthWest().getGcj02Lng()));
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 0));

			} else if (status.getCenter() != null && status.getZoom() > 0) {

				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(status.getCenter()
						.getGcj02Lat(), status.getCenter().getGcj02Lng()), status.getZoom()));

			} else if (status.getCenter() != null) {

				map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(status.getCenter()
						.getGcj02Lat(), status.getCenter().getGcj02Lng())));

			} else if (status.getZoom() > 0) {

				map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, status.getZoom()));
			}

			// Cancelling the earlier timer ensures only the latest call reattaches the listener.
			if (resetTimer != null)
				resetTimer.cancel();
			resetTimer = new Timer();
			resetTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					// The timer thread cannot safely touch the map, so it posts to cameraHandler,
					// which runs on the looper of the thread that built this fragment.
					cameraHandler.sendEmptyMessage(0);
					// Cancelling ends the timer's background thread once its single run is done.
					resetTimer.cancel();
					resetTimer = null;
				}
			}, 100);
		}
	}

	// 设置地图类型和地图提供商
	@Override
	public void setMapType(int mapType, int tileType) {

		// Only tileType picks the style: 2 gives hybrid (satellite with labels), any other value
		// gives the normal road map.
		if (tileType == 2)
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

		else
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

	}

	// 设置地图的缩放级别
	@Override
	public void setZoom(float zoom) {

		// Clamped to the map's range, e.g. 25 becomes the maximum zoom if that is 21.
		if (zoom > map.getMaxZoomLevel()) {
			zoom = map.getMaxZoomLevel();
		} else if (zoom < map.getMinZoomLevel()) {
			zoom = map.getMinZoomLevel();
		}

		// A zoom that equals the camera's present zoom leaves the camera and mapStatus unchanged.
		if (zoom != map.getCameraPosition().zoom) {

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoom));
			// Stored directly, since onCameraChange may be detached during a setMapStatus quiet
			// period.
			mapStatus.setZoom(zoom);
		}
	}

	// 获取地图当前状态
	@Override
	public MapViewState getMapStatus() {

		if (map != null) {

			// Falls back to the live camera when the stored state is missing a part, or when both
			// corner latitudes are 0, which is taken as never filled in.
			if (mapStatus == null || mapStatus.getCenter() == null || mapStatus.getNorthEast() == null || mapStatus.getSouthWest() == null
					|| (mapStatus.getNorthEast().getGcj02Lat() == 0 && mapStatus.getSouthWest().getGcj02Lat() == 0)) {

				MapPoint northEast = new MapPoint(MapPoint.GCJ02, map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
						map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
				MapPoint southWest = new MapPoint(MapPoint.GCJ02, map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
						map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
				MapPoint center = new MapPoint(MapPoint.GCJ02, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

				// Center comes from the camera target; the corners come from the bounding box of
				// the visible region.
				mapStatus.setZoom(map.getCameraPosition().zoom);
				mapStatus.setCenter(center);
				mapStatus.setNorthEast(northEast);
				mapStatus.setSouthWest(southWest);
			}
		}
		return mapStatus;
	}

	@Override
	public float getMaxZoom() {
		return map.getMaxZoomLevel();
	}

	@Override
	public float getMinZoom() {
		return map.getMinZoomLevel();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Turns the location layer off while paused without changing myLocationEnabled, so
		// onResume can restore it.
		if (map != null)
			map.setMyLocationEnabled(false);

		if (compassEnabled)
			sensorManager.unregisterListener(sensorListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (map != null)
			map.setMyLocationEnabled(myLocationEnabled);

		if (compassEnabled)
			sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
	}

	// 指南针监听器
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Azimuth in degrees from the orientation sensor.
			double heading = event.values[0];

			if (Math.abs(heading - lastHeading) > 1) {
				headingChange = (int) heading;
			}

			lastHeading = heading;
		}

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {

		}
	};

	// 设置地图状态后重新启用camera监听的handler
	private Handler cameraHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Ends the quiet period started in setMapStatus, so user camera moves update mapStatus
			// again.
			map.setOnCameraChangeListener(GoogleMapView.this);

		}

	};

	// 反向地理编码的handler
	private Handler geocodeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				// msg.obj is the first address line posted by reverseGeocode.
				super.handleMessage(msg);

				if (geocodeListener != null)
					geocodeListener.onGeocode((String) msg.obj);

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	@Override
	public void onMyLocationChange(Location loc) {

		// A null location or any fix within 1e-8 degrees of (0, 0) on both axes is treated as no
		// fix, e.g. lat 5e-9 and lng -3e-9 is dropped.
		if (loc == null || loc.getLongitude() == 0.0 && loc.getLatitude() == 0.0
				|| loc.getLongitude() < 0.00000001 && loc.getLatitude() < 0.00000001
				&& loc.getLongitude() > -0.00000001 && loc.getLatitude() > -0.00000001)
			return;

		// 设置指南针标记
		if (compassEnabled) {
			if (compassMarker == null) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(loc.getLatitude(), loc.getLongitude()));
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_compass));
				markerOptions.anchor(0.5f, 0.5f);
				// Counter-rotating by the camera bearing keeps the icon aligned with map north: at
				// bearing 30 the icon turns 30 degrees the other way.
				markerOptions.rotation(-map.getCameraPosition().bearing);

				compassMarker = map.addMarker(markerOptions);
			} else {
				compassMarker.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));
				compassMarker.setRotation(-map.getCameraPosition().bearing);
			}
		}

		if (locationListener != null) {

			// The device coordinates are passed on as GCJ02 without conversion.
			MapPoint l = new MapPoint(MapPoint.GCJ02, loc.getLatitude(), loc.getLongitude());

			locationListener.onMyLocationChanged(l);
		}
	}

	@Override
	public void onCameraChange(final CameraPosition pos) {

		// Keeps the compass icon aligned while the camera turns.
		if (compassMarker != null)
			compassMarker.setRotation(-pos.bearing);

		// mapStatus is changed in place, so after setMapStatus the caller's own object is updated
		// and the same object is handed to statusListener.
		MapPoint northEast = new MapPoint(MapPoint.GCJ02, map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
				map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
		MapPoint southWest = new MapPoint(MapPoint.GCJ02, map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
				map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
		MapPoint center = new MapPoint(MapPoint.GCJ02, pos.target.latitude, pos.target.longitude);

		mapStatus.setZoom(pos.zoom);
		mapStatus.setCenter(center);
		mapStatus.setNorthEast(northEast);
		mapStatus.setSouthWest(southWest);

		if (AppSettings.getInstance(context)
				.debuggable)
			Log.i("MapView", "GGMapView.OnFMapStatusChanged:" + mapStatus.toString());

		if (statusListener != null)
			statusListener.onMapStatusChanged(mapStatus);
	}

	@Override
	public void addOrUpdateMarker(Marker2 item) {

		if (map != null) {
			// An existing entry is updated in place rather than removed and re-added. This keeps
			// the same Marker, so any open info window stays valid; its markerItems entry is moved
			// to the new item.
			Marker2 lastItem = (Marker2) itemsById.get(item.getId());

			// An existing native marker is reused only if the earlier item actually holds one.
			if (lastItem != null && lastItem.getData() != null) {

				Marker gm = (Marker) lastItem.getData();

				if (item.getType() == Overlay2.TYPE_CIRCLE || item.getType() == Overlay2.TYPE_MARKER) {

					// The drawn icon is the drawable id used last time, so the icon is
					// rebuilt only when getIcon() (a drawable resource id) changes.
					if (item.getIcon() != lastItem.getDrawnIcon())
						gm.setIcon(BitmapDescriptorFactory.fromResource(item.getIcon()));
					
				} else if (item.getType() == Overlay2.TYPE_POLYGON) {

					// Polygon-type markers are drawn from the inflated view kept in extra, so the
					// image is swapped in that view and the whole view is rendered to a bitmap
					// again.
					if (item.getIcon() != lastItem.getDrawnIcon()) {
						View view = (View) lastItem.getExtra();
						((ImageView) view.findViewById(R.id.imageView_map_item)).setImageResource(item.getIcon());
						
						Bitmap bitmap = viewToBitmap(view);
						
						gm.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
					}
						
					// 保留原来的extra
					item.setExtra(lastItem.getExtra());
				}
				
				// An empty or null snippet leaves the previous title in place; the title is the
				// text MarkerInfoAdapter shows.
				if(item.getSnippet() != null && item.getSnippet().length() > 0)
					gm.setTitle(item.getSnippet());
				
				// The position is updated on every call, even when the icon is unchanged.
				gm.setPosition(new LatLng(item.getPosition().getGcj02Lat(), item.getPosition().getGcj02Lng()));
				item.setData(gm);
				markerItems.put(gm, item);
				
			} else {

				MarkerOptions markerOptions = new MarkerOptions();

				markerOptions.position(new LatLng(item.getPosition().getGcj02Lat(), item.getPosition().getGcj02Lng()));

				// Circles are centred on the point, pins rest their bottom centre on it, and both
				// open the info window above their top centre.
				if (item.getType() == Overlay2.TYPE_CIRCLE)
					markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIcon())).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0);
				
				else if (item.getType() == Overlay2.TYPE_MARKER)
					markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIcon())).anchor(0.5f, 1.0f).infoWindowAnchor(0.5f, 0);
				
				else if (item.getType() == Overlay2.TYPE_POLYGON) {
					
					// Polygon-type markers show an image with a title label, inflated from the
					// activity, and rendered to a single bitmap.
					View view = LayoutInflater.from(GoogleMapView.this.getActivity())
							.inflate(R.layout.fmapview_google_marker, null);
					TextView tv = (TextView) view.findViewById(R.id.textView_map_item);
					ImageView iv = (ImageView)view.findViewById(R.id.imageView_map_item);
					Drawable drawable = context.getResources().getDrawable(item.getIcon());
					iv.setImageDrawable(drawable);
					
					tv.setText(item.getTitle());
					
					item.setExtra(view);
					
					Bitmap bitmap = viewToBitmap(view);
					
					// The anchor x is half the drawable's width as a fraction of the bitmap width:
					// a 40 px drawable in a 200 px bitmap gives 20 / 200 = 0.1. y 0.5 is the
					// vertical middle.
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
							.anchor((float)((drawable.getIntrinsicWidth() / 2.0) / bitmap.getWidth()), 0.5f)
							.infoWindowAnchor((float)((drawable.getIntrinsicWidth() / 2.0) / bitmap.getWidth()), 0);
				}
				
				if(item.getSnippet() != null && item.getSnippet().length() > 0)
					markerOptions.title(item.getSnippet());

				Marker gm = map.addMarker(markerOptions);

				// Both lookups are filled so clicks on this marker reach the item.
				markerItems.put(gm, item);

				item.setData(gm);
			}
			
			// The icon is recorded so the next update can tell whether it changed.
			item.setDrawnIcon(item.getIcon());

			itemsById.put(item.getId(), item);

			// If this marker's info window was open, it is shown again so it reflects the updated
			// title and position.
			if (selectedMarker == item.getData())
				showInfoWindow(item);
		}

	}

	@Override
	public void removeMarker(Marker2 item) {

		Overlay2 lastItem = itemsById.get(item.getId());

		// Only entries backed by a native Marker are removed; other ids are left as they are.
		if (lastItem != null && lastItem.getData() != null && lastItem.getData().getClass() == Marker.class) {
			Marker gm = (Marker) lastItem.getData();

			gm.remove();

			markerItems.remove(gm);
			itemsById.remove(item.getId());

		}
	}

	@Override
	public void addOrUpdatePolyline(Polyline2 line) {

		if (map != null) {

			// Polylines are never edited in place; the old one is removed and a new one is drawn
			// from all the points.
			Polyline2 lastItem = (Polyline2) itemsById.get(line.getId());
			if (lastItem != null && lastItem.getData() != null) {
				((Polyline) lastItem.getData()).remove();
			}

			PolylineOptions lineOptions = new PolylineOptions();

			for (int i = 0; i < line.getPoints()
					.size(); i++) {

				lineOptions.add(new LatLng(line.getPoints()
						.get(i)
						.getGcj02Lat(), line.getPoints()
						.get(i)
						.getGcj02Lng()));
			}

			lineOptions.color(line.getColor());
			lineOptions.width(line.getWidth());

			Polyline pl = map.addPolyline(lineOptions);

			line.setData(pl);
		}

		// Recorded by id even when the map is not ready, so a later call sees it as the earlier
		// item.
		itemsById.put(line.getId(), line);
	}

	@Override
	public void clearAll() {

		// Everything is cleared, including the compass marker, so compassMarker and selectedMarker
		// are dropped too and the compass marker is made again on the next fix.
		if (map != null)
			map.clear();
		compassMarker = selectedMarker = null;

		itemsById.clear();
		markerItems.clear();
	}

	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * A single view is shared by every info window and rebound to the marker's title each
		 * time.
		 */
		private final View infoView;

		MarkerInfoAdapter() {
			infoView = LayoutInflater.from(GoogleMapView.this.getActivity())
					.inflate(R.layout.fmapview_pop_view, null);
		}

		@Override
		public View getInfoContents(Marker marker) {

			// The map asks for contents only when getInfoWindow returns null; returning null here
			// too gives the default window.
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {

			// Only markers with a non-empty title get the custom view.
			if (marker.getTitle() != null && marker.getTitle()
					.length() > 0) {
				bindTitle(marker, infoView);
				return infoView;
			}

			return null;
		}

		private void bindTitle(Marker marker, View view) {
			TextView tv = (TextView) view.findViewById(R.id.textcache);

			tv.setText(marker.getTitle());
		}
	}

	public static Bitmap viewToBitmap(View view) {
		// UNSPECIFIED specs let the view take its natural size; it is then laid out at that size
		// and drawn into its own drawing cache, which is returned.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	@Override
	public void fitBounds(List<MapPoint> points) {

		// Fewer than two points do nothing; otherwise the camera fits all points with 100 px
		// padding.
		if (map != null && points.size() >= 2) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			for (int i = 0; i < points.size(); i++) {
				builder.include(new LatLng(points.get(i)
						.getGcj02Lat(), points.get(i)
						.getGcj02Lng()));
			}

			map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
		}
	}

	@Override
	public void showInfoWindow(Marker2 info) {

		// The stored item for this id is used, not the passed object, so a caller may pass any
		// Marker2 with the right id.
		Overlay2 lastItem = itemsById.get(info.getId());

		if (lastItem != null && lastItem.getData() != null && lastItem.getData().getClass() == Marker.class) {
			Marker gm = (Marker) lastItem.getData();

			// Only one info window stays open: the previous one is hidden first.
			if (selectedMarker != null && selectedMarker != gm)
				selectedMarker.hideInfoWindow();

			selectedMarker = gm;
			selectedMarker.showInfoWindow();
		}
	}

	@Override
	public void hideInfoWindow() {

		if (selectedMarker != null)
			selectedMarker.hideInfoWindow();
	}

	@Override
	public void onMapLoaded() {

		if (loadedListener != null)
			loadedListener.onMapLoaded();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		// Markers not in markerItems, such as the compass marker, reach no item listener.
		Marker2 marker2 = markerItems.get(marker);

		if (marker2 != null) {
			if (marker2.markerClickListener != null)
				marker2.markerClickListener.onMarkerClick(marker2);

		}

		// Returning false lets the map do its default: move to the marker and open its info
		// window.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		// Clearing selectedMarker stops addOrUpdateMarker from reopening the window; the listener
		// gets null for markers not in markerItems.
		marker.hideInfoWindow();

		if (selectedMarker != null)
			selectedMarker.hideInfoWindow();
		selectedMarker = null;

		if (popClickListener != null)
			popClickListener.onPopClick(markerItems.get(marker));

	}


	@Override
	public void reverseGeocode(final MapPoint point) {

		// The blocking Geocoder call runs on its own thread; the result goes back through
		// geocodeHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {

				Geocoder geocoder = new Geocoder(context);

				try {
					// Up to five results are asked for, but only the first line of the first
					// address is used; no results or an IOException gives no callback.
					List<Address> addresses = geocoder.getFromLocation(point.getGcj02Lat(), point.getGcj02Lng(), 5);

					if (addresses.size() > 0) {

						Message msg = new Message();
						msg.obj = addresses.get(0)
								.getAddressLine(0);

						geocodeHandler.sendMessage(msg);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

}
