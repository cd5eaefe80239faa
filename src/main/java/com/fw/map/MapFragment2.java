/*
 * Hosts one vendor map fragment at a time in the R.id.fMapView container and exposes it through
 * MapApi: type 1 shows the Baidu view, type 2 the Google view and types 3 to 5 the GaodeMapView
 * class. Markers, polylines, the selected marker and the last map state are kept here. Each vendor
 * view's load callback replays them onto whichever view is current, together with the type, tile
 * type and location settings. Vendor events are forwarded to the caller's listeners, which are
 * read only when an event fires, so they may be set in any order. The type is persisted in shared
 * preferences and can only be switched once the fragment is attached, since setMapType uses the
 * fragment manager.
 */
package com.fw.map;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.whze.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MapFragment2 extends BaseMapFragment implements MapApi {

	/**
	 * Set false by the first load callback of any vendor view and never reset, so loadedListener
	 * fires once per fragment, even across type switches.
	 */
	private boolean firstLoad = true;
	private OnMapStatusChangedListener statusListener;
	private OnMapLoadedListener loadedListener;
	private OnMyLocationListener myLocationListener;
	private OnPopClickListener popListener;
	private OnGeocodeListener geocodeListener;

	private GoogleMapView googleView;
	private GaodeMapView tileView;
	private BaiduMapView baiduView;
	/**
	 * Last known map state, seeded in the constructor with zoom 2.8 at a WGS84 center, then
	 * replaced by the state object each vendor view reports.
	 */
	private MapViewState mapStatus;
	private int currentMapType;
	private int tileType;
	private MapApi currentMapView;
	/**
	 * Broadcast action for location provider changes, registered in onResume and checked in
	 * LocationReceiver.
	 */
	private String locationAction = "android.location.PROVIDERS_CHANGED";
	private LocationReceiver locationReceiver;
	private boolean myLocationEnabled;
	private boolean compassEnabled;
	/**
	 * Static fields shared by all instances and set only by saveMapType; the constructor's
	 * preference read does not touch them.
	 */
	private static String mapVendor;
	private static int mapType;

	private Context appContext = Application.getInstance();
	private ConcurrentMap<String, Overlay2> overlays = new ConcurrentHashMap<String, Overlay2>();
	private Marker2 selectedMarker;
	private SharedPreferences prefs;

	public MapFragment2() {
		// A missing key falls back to 1 for both map and tile type, so a fresh install starts on
		// the Baidu view.
		prefs = appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		mapStatus = new MapViewState();
		mapStatus.setZoom(2.8f);
		mapStatus.setCenter(new MapPoint(MapPoint.WGS84, 27.4545, 104.011));
		currentMapType = prefs.getInt("FMapView.MapType", 1);
		tileType = prefs.getInt("FMapView.TileType", 1);
	}

	public static MapFragment2 newInstance() {
		return new MapFragment2();
	}

	/**
	 * Writes both types to the same "config" preferences the constructor reads and sets the static
	 * type used by createLatLng and getMapVendor. It does not switch a live view; that needs
	 * setMapType.
	 */
	public static void saveMapType(Context context, int mType, int tType) {
		SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		prefs.edit().putInt("FMapView.MapType", mType).commit();
		prefs.edit().putInt("FMapView.TileType", tType).commit();
		mapType = mType;
		// Vendor names: 1 gives BaiDu, 2 to 4 give Google, 5 gives TDT, and any other value gives
		// an empty string.
		if (mType == 3) {
			mapVendor = "Google";
		} else if (mType == 1) {
			mapVendor = "BaiDu";
		} else if (mType == 2 || mType == 4) {
			mapVendor = "Google";
		} else if (mType == 5) {
			mapVendor = "TDT";
		} else {
			mapVendor = "";
		}
	}

	public static String getMapVendor() {
		return mapVendor;
	}

	/**
	 * Returns null when mapType is outside 1..5, including before saveMapType has run. For
	 * example, mapType 4 gives new MapPoint(MapPoint.GCJ02, lat, lng).
	 */
	public static MapPoint createLatLng(double lat, double lng) {
		MapPoint pt=null;
		switch (mapType) {
		case 1:
			pt=new MapPoint(MapPoint.BD09LL, lat, lng);
			break;
		case 2:
		case 3:
		case 4:
			pt=new MapPoint(MapPoint.GCJ02, lat, lng);
			break;
		case 5:
			pt=new MapPoint(MapPoint.WGS84, lat, lng);
			break;
		}
		return pt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fmapview, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// No vendor view exists yet, so this call only merges into the stored state. The view
		// added next receives that state in addMapView and again on load.
		setMapStatus(mapStatus);
		setMapType(currentMapType, this.tileType);
	}

	@Override
	public void setOnFMapStatusChangedListener(OnMapStatusChangedListener listener) {
		this.statusListener = listener;
	}

	@Override
	public void setOnFMapLoadedListener(OnMapLoadedListener listener) {
		this.loadedListener = listener;
	}

	@Override
	public void setOnFMyLocationListener(OnMyLocationListener listener) {
		this.myLocationListener = listener;
	}

	@Override
	public void setOnPopClickListener(OnPopClickListener listener) {
		this.popListener = listener;
	}

	@Override
	public void setOnGeocodeListener(OnGeocodeListener listener) {
		this.geocodeListener = listener;
	}

	@Override
	public void setMapStatus(MapViewState mapStatus) {
		// Merges rather than replaces: a null center or a zoom at or below 0 is filled from the
		// stored state into the passed object, so the view always gets a complete state. For
		// example, starting from the defaults, a call with zoom 0 and a new center sends zoom 2.8
		// plus the new center.
		if (mapStatus.getCenter() == null) {
			mapStatus.setCenter(this.mapStatus.getCenter());
		} else {
			this.mapStatus.setCenter(mapStatus.getCenter());
		}
		if (mapStatus.getZoom() <= 0) {
			mapStatus.setZoom(this.mapStatus.getZoom());
		} else {
			// A new zoom also drops the stored north-east and south-west bounds.
			this.mapStatus.setZoom(mapStatus.getZoom());
			this.mapStatus.setNorthEast(null);
			this.mapStatus.setSouthWest(null);
		}
		if (AppSettings.getInstance(appContext).debuggable) {
			Log.i("MapView", "FMapView.setMapStatus:" + mapStatus.toString());
		}
		if (currentMapView != null) {
			this.currentMapView.setMapStatus(mapStatus);
		}
	}

	@Override
	public void setMapType(int type, int tileType) {
		// Needs an attached fragment, which is why onActivityCreated makes the first call.
		FragmentTransaction t = getFragmentManager().beginTransaction();
		if (currentMapView != null) {
			// The comparison is on the type number, so switching from 3 to 4 still builds a new
			// GaodeMapView instance. An unchanged type only forwards the tile type to the current
			// view.
			if (currentMapType != type) {
				t.remove((Fragment) currentMapView);
				currentMapView.clearAll();
				// Overlay data is cleared but the overlays stay stored, so the new view's load
				// callback redraws them through syncOverlays.
				for (Map.Entry<String, Overlay2> o : overlays.entrySet()) {
					o.getValue().setData(null);
				}
				addMapView(type, t);
			} else {
				currentMapView.setMapType(type, tileType);
			}
		} else {
			addMapView(type, t);
		}
		// Committed even when only the tile type changed, in which case the transaction is empty.
		// The load callbacks read tileType when the view loads, so they see the value written
		// below.
		t.commit();
		currentMapType = type;
		this.tileType = tileType;
	}

	public int getCurrentMapType() {
		return currentMapType;
	}

	/**
	 * Builds the vendor fragment, wires its callbacks to this fragment, adds it to the transaction
	 * and makes it current. A type outside 1 to 5 adds nothing and leaves currentMapView as it
	 * was.
	 */
	private void addMapView(final int type, FragmentTransaction t) {
		switch (type) {
		case 3:
		case 4:
		case 5:
			tileView = GaodeMapView.create();
			tileView.clearAll();
			tileView.setOnFMapStatusChangedListener(new OnMapStatusChangedListener() {

				@Override
				public void onMapStatusChanged(MapViewState mapViewStatus) {
					// Keeps the vendor's own state object, so later setMapStatus calls merge into
					// it.
					mapStatus = mapViewStatus;
					if (AppSettings.getInstance(appContext).debuggable) {
						Log.i("MapView", "FMapView.OnFMapStatusChanged:" + mapViewStatus.toString());
					}
					if (statusListener != null) {
						statusListener.onMapStatusChanged(mapViewStatus);
					}
				}
			});
			tileView.setOnFMapLoadedListener(new OnMapLoadedListener() {

				@Override
				public void onMapLoaded() {
					if (AppSettings.getInstance(appContext).debuggable) {
						Log.i("MapView", "FMapView.OnFMapLoaded");
					}
					// Each load brings the view in line with this fragment in a fixed order: the
					// map state, then the type, then location and compass if a provider is on,
					// then all stored overlays and the open info window.
					if(mapStatus!=null){
						tileView.setMapStatus(mapStatus);
					}
					tileView.setMapType(type, tileType);
					if (isLocationAvailable(false)) {
						tileView.setLocationEnabled(myLocationEnabled);
						tileView.setCompassEnabled(compassEnabled);

					}
					syncOverlays();
					if(firstLoad){
						firstLoad = false;
						if(loadedListener!=null){
							loadedListener.onMapLoaded();
						}
					}
				}
			});
			tileView.setOnFMyLocationListener(new OnMyLocationListener() {

				@Override
				public void onMyLocationChanged(MapPoint center) {
					if (myLocationListener != null) {
						myLocationListener.onMyLocationChanged(center);
					}
				}
			});
			tileView.setOnPopClickListener(new OnPopClickListener() {

				@Override
				public void onPopClick(Marker2 m) {
					if (popListener != null) {
						popListener.onPopClick(m);
					}
				}
			});
			tileView.setOnGeocodeListener(new OnGeocodeListener() {

				@Override
				public void onGeocode(String address) {
					if (geocodeListener != null) {
						geocodeListener.onGeocode(address);
					}
				}
			});

			// The fragment's toString is used as its transaction tag.
			t.add(R.id.fMapView, tileView, tileView.toString());
			// Called before the transaction commits; the load callback applies mapStatus again
			// once the view is ready.
			tileView.setMapStatus(mapStatus);
			currentMapView = tileView;
			break;
		case 2:
			googleView = GoogleMapView.newInstance();
			googleView.clearAll();
			googleView.setOnFMapStatusChangedListener(new OnMapStatusChangedListener() {

				@Override
				public void onMapStatusChanged(MapViewState mapViewStatus) {
					mapStatus = mapViewStatus;
					if (AppSettings.getInstance(appContext).debuggable) {
						Log.i("MapView", "FMapView.OnFMapStatusChanged:" + mapViewStatus.toString());
					}
					if (statusListener != null) {
						statusListener.onMapStatusChanged(mapViewStatus);
					}
				}
			});
			googleView.setOnFMapLoadedListener(new OnMapLoadedListener() {

				@Override
				public void onMapLoaded() {
					if (AppSettings.getInstance(appContext).debuggable) {
						Log.i("MapView", "FMapView.OnFMapLoaded");
					}
					if(mapStatus!=null){
						googleView.setMapStatus(mapStatus);
					}
					googleView.setMapType(type, tileType);
					if (isLocationAvailable(false)) {
						googleView.setLocationEnabled(myLocationEnabled);
						googleView.setCompassEnabled(compassEnabled);
					}
					syncOverlays();
					if(firstLoad){
						firstLoad = false;
						if(loadedListener!=null){
							loadedListener.onMapLoaded();
						}
					}
				}
			});
			googleView.setOnFMyLocationListener(new OnMyLocationListener() {

				@Override
				public void onMyLocationChanged(MapPoint center) {
					if (myLocationListener != null) {
						myLocationListener.onMyLocationChanged(center);
					}
				}
			});
			googleView.setOnPopClickListener(new OnPopClickListener() {

				@Override
				public void onPopClick(Marker2 m) {
					if (popListener != null) {
						popListener.onPopClick(m);
					}
				}
			});
			googleView.setOnGeocodeListener(new OnGeocodeListener() {

				@Override
				public void onGeocode(String address) {
					if (geocodeListener != null) {
						geocodeListener.onGeocode(address);
					}
				}
			});

			t.add(R.id.fMapView, googleView, googleView.toString());
			googleView.setMapStatus(mapStatus);
			currentMapView = googleView;
			break;
		case 1:
			baiduView = BaiduMapView.newInstance();
			baiduView.clearAll();
			baiduView.setOnFMapStatusChangedListener(new OnMapStatusChangedListener() {

				@Override
				public void onMapStatusChanged(MapViewState mapViewStatus) {
					mapStatus = mapViewStatus;
					if (AppSettings.getInstance(appContext).debuggable) {
						Log.i("MapView", "FMapView.OnFMapStatusChanged:" + mapViewStatus.toString());
					}
					if (statusListener != null) {
						statusListener.onMapStatusChanged(mapViewStatus);
					}
				}
			});
			baiduView.setOnFMapLoadedListener(new OnMapLoadedListener() {

				@Override
				public void onMapLoaded() {
					if (AppSettings.getInstance(appContext).debuggable) {
						Log.i("MapView", "FMapView.OnFMapLoaded");
					}
					if(mapStatus!=null){
						baiduView.setMapStatus(mapStatus);
					}
					baiduView.setMapType(type, tileType);
					if (isLocationAvailable(false)) {
						baiduView.setLocationEnabled(myLocationEnabled);
						baiduView.setCompassEnabled(compassEnabled);

					}
					syncOverlays();
					if(firstLoad){
						firstLoad = false;
						if(loadedListener!=null){
							loadedListener.onMapLoaded();
						}
					}
				}
			});
			baiduView.setOnFMyLocationListener(new OnMyLocationListener() {

				@Override
				public void onMyLocationChanged(MapPoint center) {
					if (myLocationListener != null) {
						myLocationListener.onMyLocationChanged(center);
					}
				}
			});
			baiduView.setOnPopClickListener(new OnPopClickListener() {

				@Override
				public void onPopClick(Marker2 m) {
					if (popListener != null) {
						popListener.onPopClick(m);
					}
				}
			});
			baiduView.setOnGeocodeListener(new OnGeocodeListener() {

				@Override
				public void onGeocode(String address) {
					if (geocodeListener != null) {
						geocodeListener.onGeocode(address);
					}
				}
			});

			t.add(R.id.fMapView, baiduView, baiduView.toString());
			baiduView.setMapStatus(mapStatus);
			currentMapView = baiduView;
			break;
		}

	}

	private void syncOverlays() {
		if (currentMapView != null) {
			for (Map.Entry<String, Overlay2> o : overlays.entrySet()) {
				// Compares exact classes, so instances of subclasses of Marker2 or Polyline2 are
				// not replayed.
				if (o.getValue().getClass() == Marker2.class) {
					currentMapView.addOrUpdateMarker((Marker2) o.getValue());
				} else if (o.getValue().getClass() == Polyline2.class) {
					currentMapView.addOrUpdatePolyline((Polyline2) o.getValue());
				}
			}
			// Reopens the info window for the marker chosen through showInfoWindow, even one
			// chosen before any view existed.
			if(selectedMarker!=null){
				this.currentMapView.showInfoWindow(selectedMarker);
			}
		}
	}

	@Override
	public void setZoom(float zoom) {
		// Only the view gets the new zoom; the stored mapStatus changes when the view reports back
		// through its status listener.
		if (currentMapView != null) {
			currentMapView.setZoom(zoom);
		}
	}

	@Override
	public MapViewState getMapStatus() {
		if (currentMapView != null) {
			return currentMapView.getMapStatus();
		}
		// Returns null until a view exists; the mapStatus kept here is not returned.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stored overlays are kept; only the vendor view is cleared and destroyed.
		if (currentMapView != null) {
			currentMapView.clearAll();
			currentMapView.onDestroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (currentMapView != null) {
			currentMapView.onPause();
		}
		// Setting the field to null lets the next onResume register a new receiver.
		if (locationReceiver != null) {
			appContext.unregisterReceiver(locationReceiver);
			locationReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (currentMapView != null) {
			currentMapView.onResume();
		}
		IntentFilter locationIntentFilter = new IntentFilter();
		locationIntentFilter.addAction(locationAction);
		// Registered once on resume and unregistered on pause; a second call of either does nothing.
		if (locationReceiver == null) {
			locationReceiver = new LocationReceiver();
			appContext.registerReceiver(locationReceiver, locationIntentFilter);
		}
	}

	@Override
	public float getMaxZoom() {
		if (currentMapView != null) {
			return currentMapView.getMaxZoom();
		}
		// -1 means no view exists yet.
		return -1;
	}

	@Override
	public float getMinZoom() {
		if (currentMapView != null) {
			return currentMapView.getMinZoom();
		}
		return -1;
	}

	@Override
	public void setLocationEnabled(boolean enable) {
		// The flag is stored even when no provider is on, in which case a toast is shown. It is
		// applied later by a load callback or by LocationReceiver once a provider is enabled.
		this.myLocationEnabled = enable;
		if (isLocationAvailable(true)) {
			if (currentMapView != null) {
				currentMapView.setLocationEnabled(myLocationEnabled);
			}
		}
	}

	class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// matches treats locationAction as a regular expression, so its dots match any
			// character.
			if (action.matches(locationAction)) {
				if (currentMapView != null) {
					if (isLocationAvailable(false)) {
						currentMapView.setLocationEnabled(myLocationEnabled);
					} else {
						// Turns location off on the view without clearing myLocationEnabled, so it
						// comes back when a provider returns.
						currentMapView.setLocationEnabled(false);
					}
				}
			}
		}
	}
	
	/**
	 * True when the GPS or the network provider is on. With toastMessage true, a failure also
	 * shows the R.string.checkGPS_PS toast.
	 */
	public boolean isLocationAvailable(boolean toastMessage){
		LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled, networkEnabled;
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if(gpsEnabled||networkEnabled){
			return true;
		}else{
			if(toastMessage){
				Toast.makeText(appContext, R.string.checkGPS_PS, Toast.LENGTH_LONG).show();
			}
			return false;
		}
	}

	@Override
	public void addOrUpdateMarker(Marker2 m) {
		// Keyed by id, so a marker with an existing id replaces that entry. The marker is stored
		// even without a view and is drawn at the next load.
		overlays.put(m.getId(), m);
		if (currentMapView != null) {
			currentMapView.addOrUpdateMarker(m);
		}
	}

	@Override
	public void removeMarker(Marker2 m) {
		// Ids not stored here are ignored and are not passed to the view.
		Overlay2 ol = overlays.get(m.getId());
		if (ol != null) {
			if (currentMapView != null) {
				currentMapView.removeMarker(m);
			}
			overlays.remove(m.getId());
			// Clears the selection when the removed marker is the selected one, so syncOverlays
			// will not reopen it.
			if (selectedMarker != null && selectedMarker.getId().equals(m.getId()))
				selectedMarker = null;
		}
	}

	@Override
	public void addOrUpdatePolyline(Polyline2 pl) {
		overlays.put(pl.getId(), pl);
		if (currentMapView != null) {
			currentMapView.addOrUpdatePolyline(pl);
		}
	}


	@Override
	public void clearAll() {
		if (currentMapView != null) {
			currentMapView.clearAll();
		}
		overlays.clear();
		// Also drops the selection, so the next load replays neither overlays nor an info window.
		selectedMarker = null;
	}

	@Override
	public void fitBounds(List<MapPoint> pts) {
		// Without a view, this call and reverseGeocode are dropped, not queued.
		if(currentMapView!=null){
			currentMapView.fitBounds(pts);
		}
	}

	@Override
	public void showInfoWindow(Marker2 m) {
		if(currentMapView!=null){
			currentMapView.showInfoWindow(m);
		}
		// Recorded even without a view, so syncOverlays can reopen the window after the next load.
		selectedMarker=m;
	}

	@Override
	public void hideInfoWindow() {
		if(currentMapView!=null){
			currentMapView.hideInfoWindow();
		}
		selectedMarker=null;
	}

	@Override
	public void reverseGeocode(MapPoint point) {
		if(currentMapView!=null){
			currentMapView.reverseGeocode(point);
		}
	}
}
