/*
 * Embeds the AMap SDK's MapFragment and drives it through the MapApi calls, turning each MapPoint
 * into SDK coordinates with either its WGS84 or its GCJ02 values, chosen by the coordSystem that
 * setMapType sets. Markers and polylines are indexed by item id, and markers also by SDK Marker,
 * so that updates reuse objects and clicks find their item. An AMapLocationClient feeds the map's
 * location layer and the location listener while the SDK has it activated. A finished camera move
 * writes into a shared MapViewState, and after a 100 ms Timer it reaches the status listener
 * through a Handler. Settings given before onActivityCreated are kept in fields, and only the
 * location flag and map status are re-applied there.
 */
package com.fw.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.fw.gps.util.AppSettings;
import com.fw.whze.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registers itself in onActivityCreated for camera, marker click and info window click callbacks,
 * and acts as the map's LocationSource, so the SDK calls activate and deactivate as the location
 * layer is switched on and off.
 */
public class GaodeMapView extends BaseMapFragment implements AMapLocationListener,
		AMap.OnCameraChangeListener, AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener,
		LocationSource, MapApi {

	// 地图对象
	private AMap aMap;
	// 地图状态
	private MapViewState mapStatus = new MapViewState();
	// 地图定位信息
	private MyLocationStyle myLocationStyle;
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged forwards fixes only while it is
	 * non-null.
	 */
	private OnLocationChangedListener locationChangedListener;
	/**
	 * Created in activate only when none exists, so at most one client runs; deactivate and
	 * onDestroy release it.
	 */
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;
	// 地图瓦片显示层
	private TileOverlay googleStandardTiles;
	/**
	 * Each tile overlay is added on first need in setMapType and afterwards only made visible or
	 * hidden; clearAll nulls them so they are added again.
	 */
	private TileOverlay googleSatelliteTiles;
	private TileOverlay tdtVectorTiles;
	private TileOverlay tdtImageTiles;
	private TileOverlay tdtVectorLabelTiles;
	private TileOverlay tdtImageLabelTiles;
	// 选中标记、遮罩层和指南针标记
	private Marker selectedMarker;
	/**
	 * An opaque polygon spanning the whole globe at zIndex 1, shown for mapType 4 and 5 and hidden
	 * for mapType 3, drawn over the SDK base map and under the tile layers.
	 */
	private Polygon maskPolygon;
	/**
	 * Created in onLocationChanged while compassEnabled, moved to each fix and turned to the
	 * camera bearing there and in onCameraChange.
	 */
	private Marker compassMarker;
	// 定位层和指南针开关
	private boolean myLocationEnabled;
	/**
	 * Only read in onLocationChanged; turning it off removes the marker at once in
	 * setCompassEnabled.
	 */
	private boolean compassEnabled;
	// 地图类型
	private int mapType;
	// 地图坐标系
	private int coordSystem;
	// 地图状态变更监听
	private Timer refreshTimer;
	/**
	 * Receives the shared mapStatus object itself, not a copy, once camera movement has settled.
	 */
	private OnMapStatusChangedListener statusChangedListener;
	/**
	 * Built without an explicit Looper, so it posts to the looper of the thread that constructs
	 * this object; the Timer thread in onCameraChangeFinish uses it so the listener does not run
	 * on the Timer thread.
	 */
	private Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (AppSettings.getInstance(context).debuggable) {
				Log.i("MapView", "GDMapView.OnFMapStatusChanged:" + mapStatus.toString());
			}
			if (statusChangedListener != null) {
				statusChangedListener.onMapStatusChanged(mapStatus);
			}
		}
	};
	// 地图初始化监听
	private OnMapLoadedListener mapLoadedListener;
	/**
	 * Receives each accepted fix, already in the current coordSystem, from onLocationChanged.
	 */
	private OnMyLocationListener myLocationListener;
	/**
	 * Receives the item behind a clicked info window, or null when the marker is not indexed.
	 */
	private OnPopClickListener popClickListener;
	private OnGeocodeListener geocodeListener;
	/**
	 * Hands the address line posted by the reverseGeocode worker thread to geocodeListener on the
	 * handler's thread; any exception from the listener is printed and dropped.
	 */
	private Handler geocodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (geocodeListener != null) {
					geocodeListener.onGeocode(((String) msg.obj));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Application-wide context read at construction, used for the SDK initializer, settings, tile
	 * providers, the location client and the Geocoder, so these calls do not need the fragment
	 * attached.
	 */
	private Context context = com.fw.gps.util.Application.getInstance();
	/**
	 * Looked up by item id in addOrUpdateMarker, removeMarker, addOrUpdatePolyline and
	 * showInfoWindow. It holds markers and polylines alike, so readers check the type of getData()
	 * before casting.
	 */
	private ConcurrentMap<String, Overlay2> itemsById;
	/**
	 * Reverse index used by the marker and info window click callbacks; addOrUpdateMarker and
	 * removeMarker keep it in step with itemsById.
	 */
	private ConcurrentMap<Marker, Marker2> itemsByMarker;

	public static GaodeMapView create() {
		return new GaodeMapView();
	}

	/**
	 * The SDK initializer runs before any map is created here; a RemoteException is printed and
	 * construction goes on with empty indexes.
	 */
	public GaodeMapView() {
		try {
			MapsInitializer.initialize(context);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// 初始化检索项目列表
		itemsById = new ConcurrentHashMap<String, Overlay2>();
		itemsByMarker = new ConcurrentHashMap<Marker, Marker2>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout supplies the gdMapView container that onActivityCreated fills with the SDK
		// map fragment.
		return inflater.inflate(R.layout.fmapview_gaode, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The SDK fragment replaces whatever sits in the gdMapView container, and its map becomes
		// aMap, to which all listeners and UI settings below are attached.
		MapFragment mapFragment = new MapFragment();
        FragmentTransaction mFragmentTransaction = getFragmentManager()
        		.beginTransaction();
        mFragmentTransaction.replace(R.id.gdMapView, mapFragment);
        mFragmentTransaction.commit();
        // 添加控件
		aMap = mapFragment.getMap();
		// Info windows show only the marker title, through PopInfoWindowAdapter.
		aMap.setInfoWindowAdapter(new PopInfoWindowAdapter());
		aMap.setOnCameraChangeListener(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(true);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setLocationSource(this);
		aMap.setMapTextZIndex(3);
		// 设置是否启用定位图层
		setLocationEnabled(myLocationEnabled);
		// 设置地图状态
		if (mapStatus != null) {
			setMapStatus(mapStatus);
		}
		// 地图初始化完成，抛出事件
		if (mapLoadedListener != null) {
			// Fired once the listeners are attached and the stored status has been applied, so the
			// listener can add items and move the camera.
			mapLoadedListener.onMapLoaded();
		}
	}

	@Override
	public void setLocationEnabled(boolean enabled) {
		// Kept so onActivityCreated and onResume can apply it again when the map is created or
		// resumed.
		myLocationEnabled = enabled;
		// 如果地图已初始化，则直接修改设置
		if (aMap != null) {
			aMap.setMyLocationEnabled(myLocationEnabled);
		}
	}

	/**
	 * Turning it on adds nothing until the next location fix in onLocationChanged; turning it off
	 * removes the compass marker at once.
	 */
	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
		if (!compassEnabled && compassMarker != null) {
			compassMarker.remove();
			compassMarker = null;
		}
	}

	@Override
	public void setOnFMapStatusChangedListener(OnMapStatusChangedListener listener) {
		// Only one listener is held; a new call replaces the old one.
		statusChangedListener = listener;
	}

	@Override
	public void setOnFMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	@Override
	public void setOnFMyLocationListener(OnMyLocationListener listener) {
		myLocationListener = listener;
	}

	@Override
	public void setOnPopClickListener(OnPopClickListener listener) {
		popClickListener = listener;
	}

	@Override
	public void setOnGeocodeListener(OnGeocodeListener listener) {
		geocodeListener = listener;
	}

	@Override
	public void setMapStatus(MapViewState status) {
		if (AppSettings.getInstance(context).debuggable) {
			Log.i("MapView", "GDMapView.setMapStatus:" + status.toString());
		}
		// Held by reference: onCameraChangeFinish and setZoom later write into this same object,
		// so the caller's instance follows the camera.
		mapStatus = status;
		// 地图事件
		if (aMap != null) {
			// 阻止地图状态变更事件
			aMap.setOnCameraChangeListener(null);
			// 设置新地图状态
			if (status.getNorthEast() != null && status.getSouthWest() != null) {
				// Cases are tried in order: both corners fit the view to those bounds with no
				// padding; else a center with zoom above 0 sets both; else a center alone keeps
				// the current zoom; else a zoom alone keeps the current target. Example: center
				// set with zoom 0 only pans.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				// coordSystem 1 reads the WGS84 values of a MapPoint and any other value the GCJ02
				// ones; every point sent to or read back from the map in this class makes the same
				// choice.
				builder.include(new LatLng(coordSystem == 1
						? status.getNorthEast().getWgs84Lat()
						: status.getNorthEast().getGcj02Lat(),
						coordSystem == 1
							? status.getNorthEast().getWgs84Lng()
							: status.getNorthEast().getGcj02Lng()));
				builder.include(new LatLng(coordSystem == 1
						? status.getSouthWest().getWgs84Lat()
						: status.getSouthWest().getGcj02Lat(),
						coordSystem == 1
							? status.getSouthWest().getWgs84Lng()
							: status.getSouthWest().getGcj02Lng()));
				aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
						0));
			} else if (status.getCenter() != null && status.getZoom() > 0) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(coordSystem == 1
									? status.getCenter().getWgs84Lat()
									: status.getCenter().getGcj02Lat(),
									coordSystem == 1
									? status.getCenter().getWgs84Lng()
									: status.getCenter().getGcj02Lng()),
									status.getZoom()));
			} else if (status.getCenter() != null) {
					aMap.moveCamera(CameraUpdateFactory.newLatLng(
							new LatLng(coordSystem == 1
									? status.getCenter().getWgs84Lat()
									: status.getCenter().getGcj02Lat(),
									coordSystem == 1
									? status.getCenter().getWgs84Lng()
									: status.getCenter().getGcj02Lng())));
			} else if (status.getZoom() > 0) {
					// Zoom-only status keeps the camera target and changes only the zoom.
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							aMap.getCameraPosition().target, status.getZoom()));
			}
			// 重新添加地图状态变更事件
			aMap.setOnCameraChangeListener(this);
		}
	}

	@Override
	public void setMapType(int mapType, int dataType) {
		// The mapType is stored even while the map is absent, but coordSystem, layers and SDK type
		// change only when aMap exists. A mapType other than 3, 4 or 5 changes nothing else.
		// Changing coordSystem does not move items already drawn; they keep their old coordinates
		// until they are added again.
		this.mapType = mapType;
		if (aMap != null) {
			// 高德自带地图
			if (mapType == 3) {
				// 设置坐标系
				coordSystem = 2;
				// 隐藏瓦片层并设置地图类型
				if (dataType == 2) {
					// Every custom layer is hidden so the SDK base map shows; the two dataType
					// branches differ only in the SDK map type they pick.
					if (maskPolygon != null) {
						maskPolygon.setVisible(false);
					}
					if (googleStandardTiles != null) {
						googleStandardTiles.setVisible(false);
					}
					if (googleSatelliteTiles != null) {
						googleSatelliteTiles.setVisible(false);
					}
					if (tdtVectorTiles != null) {
						tdtVectorTiles.setVisible(false);
					}
					if (tdtImageTiles != null) {
						tdtImageTiles.setVisible(false);
					}
					if (tdtVectorLabelTiles != null) {
						tdtVectorLabelTiles.setVisible(false);
					}
					if (tdtImageLabelTiles != null) {
						tdtImageLabelTiles.setVisible(false);
					}
					aMap.showBuildings(true);
					aMap.showIndoorMap(false);
					aMap.showMapText(true);
					aMap.getUiSettings().setLogoBottomMargin(0);
					aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				} else if (dataType == 1) {
					if (maskPolygon != null) {
						maskPolygon.setVisible(false);
					}
					if (googleStandardTiles != null) {
						googleStandardTiles.setVisible(false);
					}
					if (googleSatelliteTiles != null) {
						googleSatelliteTiles.setVisible(false);
					}
					if (tdtVectorTiles != null) {
						tdtVectorTiles.setVisible(false);
					}
					if (tdtImageTiles != null) {
						tdtImageTiles.setVisible(false);
					}
					if (tdtVectorLabelTiles != null) {
						tdtVectorLabelTiles.setVisible(false);
					}
					if (tdtImageLabelTiles != null) {
						tdtImageLabelTiles.setVisible(false);
					}
					aMap.getUiSettings().setLogoBottomMargin(0);
					aMap.showBuildings(true);
					aMap.showIndoorMap(false);
					aMap.showMapText(true);
					aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				}
			}
			// Google普通地图
			else if (mapType == 4) {
				// 设置坐标系
				coordSystem = 2;
				// 创建遮罩层
				if (maskPolygon == null) {
					// The mask is built hidden and made visible right after, and later types only
					// toggle it; its zIndex 1 keeps it under tiles at 50, polylines at 100 and
					// markers at 200.
					PolygonOptions poptions = new PolygonOptions()
						.zIndex(1)
						.visible(false)
						.fillColor(0xFFFBF8F3)
						.strokeWidth(0)
						.add(new LatLng(-90, -180, false))
						.add(new LatLng(-90, 180, false))
						.add(new LatLng(90, 180, false))
						.add(new LatLng(90, -180, false));
					maskPolygon = aMap.addPolygon(poptions);
				}
				maskPolygon.setVisible(true);
				// The SDK's buildings, indoor map and text are turned off so they do not show
				// through over the tile layers.
				aMap.getUiSettings().setLogoBottomMargin(-50);
				aMap.showBuildings(false);
				aMap.showIndoorMap(false);
				aMap.showMapText(false);
				aMap.setMapType(4);
				// 设置瓦片地图类型
				if (dataType == 1) {
					if (tdtVectorTiles != null) {
						tdtVectorTiles.setVisible(false);
					}
					if (tdtImageTiles != null) {
						tdtImageTiles.setVisible(false);
					}
					if (tdtVectorLabelTiles != null) {
						tdtVectorLabelTiles.setVisible(false);
					}
					if (tdtImageLabelTiles != null) {
						tdtImageLabelTiles.setVisible(false);
					}
					if (googleSatelliteTiles != null) {
						googleSatelliteTiles.setVisible(false);
					}
					// An existing overlay is only made visible again; otherwise it is created once
					// at zIndex 50 and kept in the field for later toggling.
					if (googleStandardTiles != null) {
						googleStandardTiles.setVisible(true);
					} else {
						TileOverlayOptions toptions = new TileOverlayOptions();
						toptions.zIndex(50);
						toptions.tileProvider(new TileOverlayProvider(context, "googlestandard",
								"http://mt{$s}.google.cn/vt/lyrs=m&x=%d&y=%d&z=%d",
								4));
						googleStandardTiles = aMap.addTileOverlay(toptions);
					}
				} else if (dataType == 2) {
					if (tdtVectorTiles != null) {
						tdtVectorTiles.setVisible(false);
					}
					if (tdtImageTiles != null) {
						tdtImageTiles.setVisible(false);
					}
					if (tdtVectorLabelTiles != null) {
						tdtVectorLabelTiles.setVisible(false);
					}
					if (tdtImageLabelTiles != null) {
						tdtImageLabelTiles.setVisible(false);
					}
					if (googleStandardTiles != null) {
						googleStandardTiles.setVisible(false);
					}
					// Same reuse rule as the standard tiles: shown again if it exists, otherwise
					// created at zIndex 50.
					if (googleSatelliteTiles != null) {
						googleSatelliteTiles.setVisible(true);
					} else {
						TileOverlayOptions toptions = new TileOverlayOptions();
						toptions.zIndex(50);
						toptions.tileProvider(new TileOverlayProvider(context, "googlesatelite",
								"http://mt{$s}.google.cn/vt/lyrs=y&x=%d&y=%d&z=%d",
								4));
						googleSatelliteTiles = aMap.addTileOverlay(toptions);
					}
				}
			}
			// 天地图
			else if (mapType == 5) {
				// 设置坐标系
				coordSystem = 1;
				// 创建遮罩层
				if (maskPolygon == null) {
					PolygonOptions poptions = new PolygonOptions()
						.zIndex(1)
						.visible(false)
						.fillColor(0xFFFBF8F3)
						.strokeWidth(0)
						.add(new LatLng(-90, -180, false))
						.add(new LatLng(-90, 180, false))
						.add(new LatLng(90, 180, false))
						.add(new LatLng(90, -180, false));
					maskPolygon = aMap.addPolygon(poptions);
				}
				maskPolygon.setVisible(true);
				aMap.getUiSettings().setLogoBottomMargin(-50);
				aMap.showBuildings(false);
				aMap.showIndoorMap(false);
				aMap.showMapText(false);
				aMap.setMapType(4);
				// 设置瓦片地图类型
				if (dataType == 1) {
					if (googleStandardTiles != null) {
						googleStandardTiles.setVisible(false);
					}
					if (googleSatelliteTiles != null) {
						googleSatelliteTiles.setVisible(false);
					}
					if (tdtVectorTiles != null) {
						tdtVectorTiles.setVisible(true);
					}
					if (tdtVectorLabelTiles != null) {
						tdtVectorLabelTiles.setVisible(true);
					}
					if (tdtImageTiles != null) {
						tdtImageTiles.setVisible(false);
					}
					if (tdtImageLabelTiles != null) {
						tdtImageLabelTiles.setVisible(false);
					}
					// Base tiles at zIndex 50 and label tiles at 60 are added as a pair, so the
					// labels draw above the base layer.
					if (tdtVectorTiles == null || tdtVectorLabelTiles == null) {
						TileOverlayOptions toptions1 = new TileOverlayOptions();
						toptions1.zIndex(50);
						toptions1.tileProvider(new TileOverlayProvider(context, "tdtstandardbase",
								"http://t{$s}.tianditu.gov.cn/DataServer?T=vec_w&x=%d&y=%d&l=%d",
								8));
						tdtVectorTiles = aMap.addTileOverlay(toptions1);
						TileOverlayOptions toptions2 = new TileOverlayOptions();
						toptions2.zIndex(60);
						toptions2.tileProvider(new TileOverlayProvider(context, "tdtstandardmark",
								"http://t{$s}.tianditu.gov.cn/DataServer?T=cva_w&x=%d&y=%d&l=%d",
								8));
						tdtVectorLabelTiles = aMap.addTileOverlay(toptions2);
					}
				} else if (dataType == 2) {
					if (googleStandardTiles != null) {
						googleStandardTiles.setVisible(false);
					}
					if (googleSatelliteTiles != null) {
						googleSatelliteTiles.setVisible(false);
					}
					if (tdtVectorTiles != null) {
						tdtVectorTiles.setVisible(false);
					}
					if (tdtVectorLabelTiles != null) {
						tdtVectorLabelTiles.setVisible(false);
					}
					if (tdtImageTiles != null) {
						tdtImageTiles.setVisible(true);
					}
					if (tdtImageLabelTiles != null) {
						tdtImageLabelTiles.setVisible(true);
					}
					// Same pairing as the vector set: image base at zIndex 50 with its label layer
					// at 60 above it.
					if (tdtImageTiles == null || tdtImageLabelTiles == null) {
						TileOverlayOptions toptions1 = new TileOverlayOptions();
						toptions1.zIndex(50);
						toptions1.tileProvider(new TileOverlayProvider(context, "tdtsatelitebase",
								"http://t{$s}.tianditu.gov.cn/DataServer?T=img_w&x=%d&y=%d&l=%d",
								8));
						tdtImageTiles = aMap.addTileOverlay(toptions1);
						TileOverlayOptions toptions2 = new TileOverlayOptions();
						toptions2.zIndex(60);
						toptions2.tileProvider(new TileOverlayProvider(context, "tdtsatelitemark",
								"http://t{$s}.tianditu.gov.cn/DataServer?T=cia_w&x=%d&y=%d&l=%d",
								8));
						tdtImageLabelTiles = aMap.addTileOverlay(toptions2);
					}
				}
			}
		}
	}

	@Override
	public void setZoom(float zoom) {
		// Needs aMap. The requested zoom is clamped to the SDK range first; with a maximum of 19,
		// a request of 25 becomes 19.
		if (zoom > aMap.getMaxZoomLevel()) {
			zoom = aMap.getMaxZoomLevel();
		} else if (zoom < aMap.getMinZoomLevel()) {
			zoom = aMap.getMinZoomLevel();
		}
		// The camera moves only when the clamped zoom differs from the current one; mapStatus is
		// then updated here as well.
		if (zoom != aMap.getCameraPosition().zoom) {
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					aMap.getCameraPosition().target, zoom));
			mapStatus.setZoom(zoom);
		}
	}

	@Override
	public MapViewState getMapStatus() {
		// The live camera and visible region are read only when the center or either corner is
		// missing; once setMapStatus or onCameraChangeFinish has filled them, the stored values
		// are returned as they are.
		if (aMap != null) {
			if (mapStatus == null || mapStatus.getCenter() == null
					|| mapStatus.getNorthEast() == null || mapStatus.getSouthWest() == null) {
				// The corners come from the visible region and the center from the camera target,
				// each tagged with the system that matches coordSystem.
				MapPoint northEast = new MapPoint(
						coordSystem == 1 ? MapPoint.WGS84 : MapPoint.GCJ02,
						aMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
						aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
				MapPoint southWest = new MapPoint(
						coordSystem == 1 ? MapPoint.WGS84 : MapPoint.GCJ02,
						aMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
						aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
				MapPoint center = new MapPoint(
						coordSystem == 1 ? MapPoint.WGS84 : MapPoint.GCJ02,
						aMap.getCameraPosition().target.latitude,
						aMap.getCameraPosition().target.longitude);
				mapStatus.setZoom(aMap.getCameraPosition().zoom);
				mapStatus.setCenter(center);
				mapStatus.setNorthEast(northEast);
				mapStatus.setSouthWest(southWest);
			}
		}
		return mapStatus;
	}

	@Override
	public float getMaxZoom() {
		// Needs aMap; it is not null-checked here.
		return aMap.getMaxZoomLevel();
	}

	@Override
	public float getMinZoom() {
		return aMap.getMinZoomLevel();
	}

	@Override
	public void onDestroy() {
		// Also releases the location client, in case onPause's deactivate did not run.
		super.onDestroy();
		if (locationClient != null) {
			locationClient.onDestroy();
		}
	}
	
	@Override
	public void onPause() {
		// The location layer is switched off and the client released through deactivate, so no
		// fixes arrive while paused.
		super.onPause();
		// 关闭定位层
		if (aMap != null) {
			aMap.setMyLocationEnabled(false);
		}
		deactivate();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 开启定位层
		myLocationStyle = null;
		if (aMap != null) {
			aMap.setMyLocationEnabled(myLocationEnabled);
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Called repeatedly during a move. The SDK compass shows only while the map is rotated,
		// the own compass marker follows the bearing, and the selected marker's info window is
		// shown again so it stays open.
		if (cameraPosition.bearing != 0) {
			aMap.getUiSettings().setCompassEnabled(true);
		} else {
			aMap.getUiSettings().setCompassEnabled(false);
		}
		if (compassMarker != null) {
			compassMarker.setRotateAngle(cameraPosition.bearing);
		}
		if (selectedMarker != null) {
			selectedMarker.showInfoWindow();
		}
	}

	// 更新地图状态
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Same conversion as getMapStatus, but always taken, so every finished move refreshes all
		// four values.
		MapPoint northEast = new MapPoint(
				coordSystem == 1 ? MapPoint.WGS84 : MapPoint.GCJ02,
				aMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
				aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
		MapPoint southWest = new MapPoint(
				coordSystem == 1 ? MapPoint.WGS84 : MapPoint.GCJ02,
				aMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
				aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
		MapPoint center = new MapPoint(
				coordSystem == 1 ? MapPoint.WGS84 : MapPoint.GCJ02,
				cameraPosition.target.latitude,
				cameraPosition.target.longitude);
		// Written in place, so whoever holds the object from setMapStatus or getMapStatus sees the
		// new values.
		mapStatus.setZoom(cameraPosition.zoom);
		mapStatus.setCenter(center);
		mapStatus.setNorthEast(northEast);
		mapStatus.setSouthWest(southWest);
		// Debounce: each finished move cancels the pending timer and starts a new 100 ms one.
		// Moves ending at 0, 60 and 130 ms give a single callback at about 230 ms.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				statusHandler.sendEmptyMessage(0);
				refreshTimer.cancel();
				refreshTimer = null;
			}
		}, 100);
	}

	// 更新标记
	@SuppressWarnings("deprecation")
	@Override
	public void addOrUpdateMarker(Marker2 item) {
		// While aMap is null nothing happens, not even indexing.
		if (aMap != null) {
			// 如果列表中已存在该标记则重用该标记
			Marker2 itemOld = (Marker2) itemsById.get(item.getId());
			// Reuse path: the existing SDK marker is kept and its icon, title and position are
			// updated in place; the new item then replaces the old one in both indexes.
			if (itemOld != null && itemOld.getData() != null) {
				// 更新配置信息
				Marker marker = (Marker) itemOld.getData();
				// 更新图标
				if (item.getType() != Overlay2.TYPE_MARKER
						&& item.getType() != Overlay2.TYPE_CIRCLE) {
					if (item.getType() == Overlay2.TYPE_POLYGON) {
						// The stored item holds the icon resource id drawn at the previous
						// update, so the icon is redrawn only when getIcon() changed.
						if (item.getIcon() != itemOld.getDrawnIcon()) {
							View markerView = (View) itemOld.getExtra();
							ImageView iconView = (ImageView) markerView
									.findViewById(R.id.imageView_map_item);
							iconView.setImageResource(item.getIcon());
							marker.setIcon(BitmapDescriptorFactory.fromView(markerView));
						}
						// The inflated view is carried over to the new item so the next update can
						// re-render it.
						item.setExtra(itemOld.getExtra());
					}
				} else if (item.getIcon() != itemOld.getDrawnIcon()) {
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(
							toBitmap(getResources().getDrawable(item.getIcon()))));
				}
				// 更新标题
				if (item.getSnippet() != null && item.getSnippet().length() > 0) {
					marker.setTitle(item.getSnippet());
				}
				// 更新位置
				marker.setPosition(new LatLng(
						coordSystem == 1 ?
								item.getPosition().getWgs84Lat()
								: item.getPosition().getGcj02Lat(),
						coordSystem == 1 ?
								item.getPosition().getWgs84Lng()
								: item.getPosition().getGcj02Lng()));
				// Stored at the end with setDrawnIcon so the next call can compare icon ids.
				item.setData(marker);
				// Maps the same SDK marker to the newer item, overwriting the old entry.
				itemsByMarker.put(marker, item);
			}
			// 如果不存在标记，则创建新的标记对象
			else {
				MarkerOptions markerOption = new MarkerOptions();
				// 设置标记坐标信息
				markerOption.position(new LatLng(
						coordSystem == 1 ?
								item.getPosition().getWgs84Lat()
								: item.getPosition().getGcj02Lat(),
						coordSystem == 1 ?
								item.getPosition().getWgs84Lng()
								: item.getPosition().getGcj02Lng()));
				// 设置标记图标
				if (item.getType() == Overlay2.TYPE_MARKER) {
					// TYPE_MARKER centres the icon on the point, while TYPE_CIRCLE anchors it at
					// the bottom middle so the icon's base sits on the point.
					markerOption.icon(BitmapDescriptorFactory.fromBitmap(
							toBitmap(getResources().getDrawable(item.getIcon())))).anchor(0.5f, 0.5f);
				} else if (item.getType() == Overlay2.TYPE_CIRCLE) {
					markerOption.icon(BitmapDescriptorFactory.fromBitmap(
							toBitmap(getResources().getDrawable(item.getIcon())))).anchor(0.5f, 1.0f);
				} else if (item.getType() == Overlay2.TYPE_POLYGON) {
					// The icon and title view is rendered to a bitmap, and the view is kept in
					// extra so later updates change only its image.
					View markerView = LayoutInflater.from(getActivity()).inflate(
							R.layout.fmapview_google_marker, null);
					TextView textView = (TextView) markerView.findViewById(R.id.textView_map_item);
					ImageView iconView = (ImageView) markerView.findViewById(R.id.imageView_map_item);
					Drawable icon = context.getResources().getDrawable(item.getIcon());
					iconView.setImageDrawable(icon);
					textView.setText(item.getTitle());
					item.setExtra(markerView);
					markerOption.icon(BitmapDescriptorFactory.fromView(markerView))
					.anchor((icon.getIntrinsicWidth() / 2.0f)/ markerView.getWidth(), 0.5f);
					// Shifts the info window by half the icon width minus half the view width;
					// with 40 and 200 px that is 20 - 100 = -80 px.
					markerOption.setInfoWindowOffset(icon.getIntrinsicWidth() / 2
							- markerView.getWidth() / 2, 0);
				}
				// 设置标记标题信息
				if (item.getSnippet() != null && item.getSnippet().length() > 0) {
					markerOption.title(item.getSnippet());
				}
				// 设置标记显示层级
				markerOption.zIndex(200);
				Marker marker = aMap.addMarker(markerOption);
				// 将新的标记添加到列表
				itemsByMarker.put(marker, item);
				// 标记数据
				item.setData(marker);
			}
			// 更新列表
			item.setDrawnIcon(item.getIcon());
			// The icon is recorded just before indexing so the next call can compare against it.
			itemsById.put(item.getId(), item);
			// 如果之前是选中状态，则重新显示
			if (selectedMarker == item.getData()) {
				showInfoWindow(item);
			}
		}
	}

	// 绘制图像
	static Bitmap toBitmap(Drawable drawable) {
		int iw = drawable.getIntrinsicWidth();
		int ih = drawable.getIntrinsicHeight();
		
		Bitmap bitmap = Bitmap.createBitmap(iw, ih,
				drawable.getOpacity() != PixelFormat.OPAQUE
					? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, iw, ih);
		drawable.draw(canvas);
		
		return bitmap;
	}

	// 移除标记
	@Override
	public void removeMarker(Marker2 item) {
		// Only an entry whose data is an SDK Marker is removed; an unknown id, or a polyline
		// stored under the id, is left as it is.
		Overlay2 itemOld = itemsById.get(item.getId());
		if (itemOld != null && itemOld.getData() != null
				&& itemOld.getData().getClass() == Marker.class) {
			// 移除标记
			Marker marker = (Marker) itemOld.getData();
			marker.remove();
			// 从列表移除对象
			itemsByMarker.remove(marker);
			itemsById.remove(item.getId());
		}
	}

	// 更新折线
	@Override
	public void addOrUpdatePolyline(Polyline2 item) {
		// Polylines are never edited in place: the old SDK polyline is removed and a new one is
		// built from all points.
		if (aMap != null) {
			// 如果列表中已存在该折线则移除该折线
			Polyline2 itemOld = (Polyline2) itemsById.get(item.getId());
			if (itemOld != null && itemOld.getData() != null) {
				((Polyline) itemOld.getData()).remove();
			}
			// 创建新的折线对象
			PolylineOptions plOptions = new PolylineOptions();
			// Each point is converted with the current coordSystem, so a line added before a
			// setMapType switch keeps its old coordinates.
			for (int i = 0; i < item.getPoints().size(); i++) {
				plOptions.add(new LatLng(
					coordSystem == 1 ?
						item.getPoints().get(i).getWgs84Lat()
						: item.getPoints().get(i).getGcj02Lat(),
					coordSystem == 1 ?
						item.getPoints().get(i).getWgs84Lng()
						: item.getPoints().get(i).getGcj02Lng()));
			}
			plOptions.color(item.getColor());
			plOptions.width(item.getWidth());
			// Lines draw at 100, above tiles and below markers.
			plOptions.zIndex(100);
			// 添加新的折线
			item.setData(aMap.addPolyline(plOptions));
		}
		// 更新折线数据所引用的折线对象
		itemsById.put(item.getId(), item);
	}

	@Override
	public void clearAll() {
		// Does not touch mapStatus, listeners or the location client.
		if (aMap != null) {
			// The SDK clear drops every overlay, so both indexes are emptied to match, and the
			// mask, tile layers, compass and selection are dropped to be made again when needed.
			aMap.clear();
			maskPolygon = null;
			googleStandardTiles = googleSatelliteTiles = null;
			tdtVectorTiles = tdtImageTiles = tdtVectorLabelTiles = tdtImageLabelTiles = null;
			compassMarker = selectedMarker = null;
		}
		// The indexes are emptied even when the map was never created.
		itemsById.clear();
		itemsByMarker.clear();
	}

	@Override
	public void fitBounds(List<MapPoint> points) {
		// Needs at least two points; with fewer the camera stays where it is.
		if (aMap != null && points.size() >= 2) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < points.size(); i++) {
				builder.include(new LatLng(
						coordSystem == 1 ?
								points.get(i).getWgs84Lat()
								: points.get(i).getGcj02Lat(),
						coordSystem == 1 ?
								points.get(i).getWgs84Lng()
								: points.get(i).getGcj02Lng()));
			}
			// A padding of 100 px keeps the outermost points away from the view edges.
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
		}
	}

	// 激活定位
	@Override
	public void activate(OnLocationChangedListener listener) {
		// A later activate while a client exists only swaps in the new listener.
		locationChangedListener = listener;
		if (locationClient == null) {
			// Built once per resume; onResume clears it so a fresh style is applied, here with a
			// 2000 ms interval and a custom direction icon.
			if (myLocationStyle == null) {
				myLocationStyle = new MyLocationStyle();
				myLocationStyle.myLocationType(5);
				myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_gps_direction));
				myLocationStyle.interval(2000);
				myLocationStyle.showMyLocation(true);
				aMap.setMyLocationStyle(myLocationStyle);
			}
			// The client calls back onLocationChanged on this object, using the high accuracy
			// mode.
			locationClient = new AMapLocationClient(context);
			locationOption = new AMapLocationClientOption();
			// 监听
			locationClient.setLocationListener(this);
			// 高精度定位模式
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置定位参数
			locationClient.setLocationOption(locationOption);
			// 启动定位
			locationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		// Clearing the listener first makes onLocationChanged drop any fix still arriving; the
		// client is stopped, destroyed and dropped so the next activate creates a new one.
		locationChangedListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A fix is dropped when it is null, carries a non-zero error code, or arrives after
		// deactivate.
		if (locationChangedListener != null && location != null) {
			if (location.getErrorCode() == 0) {
				// The client's fix is treated as GCJ02; with coordSystem 1 it is converted to
				// WGS84 in place before the dot is drawn, so it matches items placed with WGS84
				// values.
				if (coordSystem == 1) {
					MapPoint mapPosition = new MapPoint(MapPoint.GCJ02,
							location.getLatitude(), location.getLongitude());
					location.setLatitude(mapPosition.getWgs84Lat());
					location.setLongitude(mapPosition.getWgs84Lng());
				}
				locationChangedListener.onLocationChanged(location);// 显示蓝点
				// The compass marker is created on the first fix after the compass is enabled and
				// moved on later fixes, keeping zIndex 80 under item markers.
				if (compassEnabled) {
					if (compassMarker == null) {
						MarkerOptions markerOption = new MarkerOptions();
						markerOption.position(new LatLng(
								location.getLatitude(), location.getLongitude()));
						markerOption.icon(BitmapDescriptorFactory.fromBitmap(
								toBitmap(getResources().getDrawable(R.drawable.map_compass))))
								.anchor(0.5f, 0.5f);
						markerOption.zIndex(80);
						markerOption.rotateAngle(aMap.getCameraPosition().bearing);
						compassMarker = aMap.addMarker(markerOption);
					} else {
						compassMarker.setPosition(new LatLng(
								location.getLatitude(), location.getLongitude()));
						compassMarker.setRotateAngle(aMap.getCameraPosition().bearing);
					}
				}
				// 抛出定位事件
				if (myLocationListener != null) {
					// The location already uses the map's coordinate system here, so the point is
					// tagged to match.
					MapPoint mapPosition = new MapPoint(
							coordSystem == 1 ? MapPoint.WGS84 : MapPoint.GCJ02,
											location.getLatitude(),
											location.getLongitude());
					myLocationListener.onMyLocationChanged(mapPosition);
				}
			}
		}
	}

	// 显示信息窗口
	@Override
	public void showInfoWindow(Marker2 item) {
		// 找到指定标记
		Overlay2 itemOld = itemsById.get(item.getId());
		// Only entries holding an SDK Marker can show a window; an unknown id leaves the current
		// selection as it is.
		if (itemOld != null && itemOld.getData() != null
				&& itemOld.getData().getClass() == Marker.class) {
			Marker marker = (Marker) itemOld.getData();
			// 隐藏上一个Info
			if (selectedMarker != null && selectedMarker != marker) {
				selectedMarker.hideInfoWindow();
			}
			// 显示当前选中的Info
			selectedMarker = marker;
			selectedMarker.showInfoWindow();
		}
	}

	// 隐藏信息窗口
	@Override
	public void hideInfoWindow() {
		// Clears the selection so onCameraChange and addOrUpdateMarker no longer re-show the
		// window.
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
		selectedMarker = null;
	}
	
	// 标记事件监听
	@Override
	public boolean onMarkerClick(Marker marker) {
		// 点击的标记通知其监听器
		Marker2 item = itemsByMarker.get(marker);
		if (item != null) {
			if (item.markerClickListener != null) {
				item.markerClickListener.onMarkerClick(item);
			}
		}
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Closes the window and clears the selection before notifying; an unindexed marker such as
		// the compass one gives the listener null.
		marker.hideInfoWindow();
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
		selectedMarker = null;
		if (popClickListener != null) {
			popClickListener.onPopClick(itemsByMarker.get(marker));
		}
	}

	@Override
	public void reverseGeocode(final MapPoint point) {
		// Runs the platform Geocoder on a new thread with the GCJ02 values whatever coordSystem
		// is, asks for up to 5 results and posts only the first address line; no result or an
		// IOException gives no callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoder geocoder = new Geocoder(context);
				try {
					List<Address> result = geocoder.getFromLocation(point.getGcj02Lat(),
							point.getGcj02Lng(), 5);
					if (result.size() > 0) {
						Message m = new Message();
						m.obj = result.get(0).getAddressLine(0);
						geocodeHandler.sendMessage(m);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A single pop view is inflated when the adapter is created in onActivityCreated and refilled
	 * for each marker whose window is shown.
	 */
	class PopInfoWindowAdapter implements AMap.InfoWindowAdapter {
		private final View popView = LayoutInflater.from(getActivity())
				.inflate(R.layout.fmapview_pop_view, null);

		// 自定义整个信息窗口
		@Override
		public View getInfoWindow(Marker marker) {
			// Markers with no title get null here, leaving the window to the SDK's default
			// handling.
			if (marker.getTitle() != null && marker.getTitle().length() > 0) {
				fillPopView(marker, popView);
				return popView;
			}
			return null;
		}

		// 不自定义信息窗口内容
		@Override
		public View getInfoContents(Marker marker) {
			// Content is never customised, since getInfoWindow supplies the whole view.
			return null;
		}

		// 填充信息窗口
		private void fillPopView(Marker marker, View popView) {
			// Only the title text is filled; it holds the item's snippet, set in
			// addOrUpdateMarker.
			TextView textMarkerInfo = (TextView) popView.findViewById(R.id.textcache);
			textMarkerInfo.setText(marker.getTitle());
		}

	}

}
