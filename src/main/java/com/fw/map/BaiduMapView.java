/*
 * Shows a Baidu map inside an Android fragment and turns app calls into SDK calls: view state,
 * markers, polylines, a popup, my-location, compass and reverse geocoding. onActivityCreated adds
 * the SDK MapFragment, and a timer polls it every 100 ms until both its view and map exist.
 * initHandler then wires the SDK listeners and replays state recorded earlier. Map movements flow
 * back through notifyMapStatus into the shared mapState and on to the status listener. Markers are
 * Android views laid over mapView at a coordinate, polylines are SDK overlays, and both are kept
 * in itemsById by id; zoom crosses the boundary through toBaiduZoom and toFMapZoom.
 */
package com.fw.map;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.whze.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Map view backed by the Baidu SDK. The SDK map is created inside an inner MapFragment, so mapView
 * and baiduMap stay null until the init poll finds them; callers must be ready for every setter to
 * run before or after that point.
 */
public class BaiduMapView extends BaseMapFragment implements MapApi {
    private OnMapStatusChangedListener mapStatusListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnMyLocationListener myLocationListener;
    private OnPopClickListener popClickListener;
    private OnGeocodeListener geocodeListener;
    private boolean locationEnabled;
    private boolean compassEnabled;
    private MapViewState mapState = new MapViewState();

    /**
     * Taken from the application singleton rather than the fragment's activity, so it is usable
     * from field initialization on, before the fragment is attached.
     */
    private Context context = Application.getInstance();

    private MapView mapView;
    private MapFragment mapFragment;
    private Timer timer;
    private BaiduMap baiduMap;
    /**
     * Most recent accepted fix; the sensor listener reuses it to redraw the my-location arrow
     * between fixes, and the compass marker is placed at it.
     */
    private BDLocation lastLocation;
    private Marker compassMarker;

    private View popView = null;
    private TextView popTextView;
    /**
     * Item whose popup is showing; addOrUpdateMarker compares against it to move the popup along
     * with the item.
     */
    private Marker2 selectedItem;

    /**
     * Previous raw orientation reading, overwritten on every sensor event and used only for the 1°
     * change filter.
     */
    private Double lastHeading = 0.0;
    /**
     * Whole degrees passed to MyLocationData; the cast truncates, e.g. a reading of 359.7 becomes
     * 359.
     */
    private int heading = 0; //方向

    public static BaiduMapView newInstance() {
        return new BaiduMapView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmapview_baidu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The SDK map lives in its own fragment, which replaces the R.id.bdMapView container; its
        // view and map are not ready right after commit, hence the poll below.
        mapFragment = new MapFragment();
        FragmentManager fm = getFragmentManager();
        // Open Transaction.
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Add my Fragment to UI.
        fragmentTransaction.replace(R.id.bdMapView, mapFragment);
        fragmentTransaction.commit();

        // Runs on the timer's thread every 100 ms, the first time after 100 ms. Once both values
        // are non-null it cancels itself and posts to initHandler, so setup runs on the handler's
        // thread rather than the timer thread.
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                mapView = mapFragment.getMapView();
                baiduMap = mapFragment.getBaiduMap();

                if (mapView != null && baiduMap != null) {
                    timer.cancel();
                    timer = null;

                    initHandler.sendEmptyMessage(0);
                }
            }
        };
        timer.schedule(tt, 100, 100);
    }

    /**
     * Created lazily by setLocationEnabled; onPause stops it and onResume starts it again.
     */
    LocationClient locationClient;

    /**
     * Creates the location client only once and starts it on every call that enables it, so it
     * runs again after a call that stopped it. Before the map exists the my-location layer is only
     * recorded in the flag, and initHandler calls this again once the map is ready.
     */
    @Override
    public void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;

        if (enabled) {

            if (locationClient == null) {
                locationClient = new LocationClient(context);
                locationClient.registerLocationListener(new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        //Receive Location

                        if (location == null)
                            return;

                        // Drops fixes at or within 1e-8 degrees of (0,0) on both axes, e.g.
                        // (0.000000005, -0.000000003); such a fix changes neither lastLocation,
                        // nor the listener, nor the map.
                        if ((location.getLongitude() == 0 && location.getLatitude() == 0) || (location.getLongitude() < 0.00000001 && location.getLatitude() < 0.00000001 && location.getLongitude() > -0.00000001 && location.getLatitude() > -0.00000001))
                            return;

                        lastLocation = location;

                        if (myLocationListener != null) {
                            // Reported as BD09 because the client is configured for bd09ll below;
                            // MapPoint derives GCJ-02 and WGS84 from it.
                            MapPoint location2 = new MapPoint(MapPoint.BD09LL,
                                    location.getLatitude(), location.getLongitude());
                            myLocationListener.onMyLocationChanged(location2);
                        }

                        // Before the map exists, only lastLocation and the listener are updated.
                        if (baiduMap != null) {
                            MyLocationData locData = new MyLocationData.Builder()
                                    .accuracy(location.getRadius())
                                            // 此处设置开发者获取到的方向信息，顺时针0-360
                                    .direction(heading).latitude(location.getLatitude())
                                    .longitude(location.getLongitude()).build();

                            baiduMap.setMyLocationData(locData);

                            // The compass marker is created on the first fix after compass is
                            // enabled and moved on later fixes. It is drawn flat, anchored at its
                            // center, with the map's current rotation, and the map status listener
                            // keeps that rotation current as the map turns.
                            if (compassEnabled) {
                                if (compassMarker == null) {
                                    BitmapDescriptor bitmap;

                                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_compass);
                                    MarkerOptions ooMarker = new MarkerOptions()
                                            .position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                                            .icon(bitmap).zIndex(9).anchor(0.5f, 0.5f).draggable(true)
                                            .flat(true).rotate(baiduMap.getMapStatus().rotate);

                                    compassMarker = (Marker) baiduMap.addOverlay(ooMarker);
                                } else {
                                    compassMarker.setPosition(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                                    compassMarker.setRotate(baiduMap.getMapStatus().rotate);
                                }
                            }
                        }
                    }
                });

                LocationClientOption option = new LocationClientOption();
                option.setOpenGps(true); // 打开gps
                option.setCoorType("bd09ll"); // 设置坐标类型
                // Asks for a repeated fix every 10000 ms (10 s).
                option.setScanSpan(10000);
                locationClient.setLocOption(option);
            }
            locationClient.start();
            if (baiduMap != null) {
                baiduMap.setMyLocationEnabled(true);
            }
        } else {

            // Stopping keeps the client and its listener, so a later enable only has to start it.
            if (locationClient != null) {
                locationClient.stop();
            }

            if (baiduMap != null) {
                baiduMap.setMyLocationEnabled(false);
            }
        }
    }

    private SensorManager sensorManager;

    {
        // Runs in an instance initializer after the context field above, because field
        // initializers and initializer blocks run in textual order.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Feeds the orientation sensor into the my-location arrow. setCompassEnabled and onResume
     * register it; setCompassEnabled and onPause unregister it.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // For the orientation sensor, values[0] (DATA_X) is the azimuth in degrees. The filter
            // below compares against the previous reading, not the last heading applied: with
            // lastHeading 90.0, readings of 90.8 and then 91.5 are both skipped, because each step
            // is under 1°.
            double x = event.values[SensorManager.DATA_X];

            // 过滤较小的变化
            if (Math.abs(x - lastHeading) > 1.0) {
                heading = (int) x;

                // Redraws at the last fix so the arrow turns without waiting for the next
                // location; with no fix yet, only heading is stored and the next fix uses it.
                if (lastLocation != null) {
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(lastLocation.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                            .direction(heading).latitude(lastLocation.getLatitude())
                            .longitude(lastLocation.getLongitude()).build();

                    baiduMap.setMyLocationData(locData);
                }
            }

            lastHeading = x;
        }
    };

    /**
     * Puts the layer in NORMAL mode with direction on (true) and the default icon (null), then
     * listens to the orientation sensor at game rate. Disabling removes the compass marker, so the
     * next fix after a re-enable creates a fresh one.
     */
    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;

        if (compassEnabled) {
            baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.NORMAL, true, null));

            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        } else {

            if (compassMarker != null) {
                compassMarker.remove();
                compassMarker = null;
            }

            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Runs once, when the init poll finds the map. It wires the SDK listeners, replays the
     * location flag and mapState, and only then reports onMapLoaded. An exception at any step
     * skips the remaining steps, including onMapLoaded.
     */
    private Handler initHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                mapView.showScaleControl(true);
                mapView.showZoomControls(false);
                baiduMap
                        .setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                            @Override
                            public void onMapStatusChangeStart(MapStatus status) {

                            }

                            @Override
                            public void onMapStatusChangeStart(MapStatus status,
                                                               int reason) {

                            }

                            // A finished move or zoom is where mapState and the status listener
                            // are refreshed; intermediate changes only keep the compass marker
                            // aligned.
                            @Override
                            public void onMapStatusChangeFinish(MapStatus status) {
                                if (compassMarker != null)
                                    compassMarker.setRotate(status.rotate);

                                notifyMapStatus(status);
                            }

                            @Override
                            public void onMapStatusChange(MapStatus status) {
                                if (compassMarker != null)
                                    compassMarker.setRotate(status.rotate);
                            }
                        });

                baiduMap
                        .setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {

                                // Finds the app item for the SDK marker in itemsByMarker and
                                // forwards the click to that item's own listener; unknown markers
                                // are ignored.
                                Marker2 item = itemsByMarker.get(marker);

                                if (item != null) {
                                    if (item.markerClickListener != null)
                                        item.markerClickListener.onMarkerClick(item);
                                }

                                return false;
                            }
                        });

                setLocationEnabled(locationEnabled);

                // Applying mapState here makes a setMapStatus made before the map existed take
                // effect; after this, map moves write into that same object.
                if (mapState != null)
                    setMapStatus(mapState);

                if (mapLoadedListener != null)
                    mapLoadedListener.onMapLoaded();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * WGS84 equatorial radius in metres. With pi it gives pi*R ≈ 20037508 m, half the equator,
     * which both zoom conversions use.
     */
    private int earthRadius = 6378137;
    private double pi = 3.1415926536;

    /**
     * Converts the app's zoom to a Baidu level. Since log2(pi*R/256) ≈ 16.256, the formula reduces
     * to mapZoom + 1.744; e.g. 10 becomes about 11.74.
     */
    private float toBaiduZoom(float mapZoom) {
        return (float) (19 - Math.log(pi * earthRadius / (256 * ((Math.pow(2, (mapZoom - 1))))))
                / Math.log(2));
    }

    /**
     * Exact inverse of toBaiduZoom, reducing to bdZoom - 1.744: Baidu level 11.74 maps back to
     * about 10, and 21 to about 19.26.
     */
    private float toFMapZoom(float bdZoom) {
        return (float) (Math.log(pi * earthRadius / (256 * Math.pow(2, (19 - bdZoom))))
                / Math.log(2) + 1);
    }

    /**
     * mapState is filled in place rather than replaced. The center is the midpoint of the bounds,
     * and the midpoint of the longitudes is wrong for bounds that cross the 180° meridian.
     */
    private void notifyMapStatus(MapStatus ms) {

        // Corners come from the SDK's visible bounds, which are already BD09, so MapPoint derives
        // the other datums.
        MapPoint ne = new MapPoint(MapPoint.BD09LL,
                ms.bound.northeast.latitude, ms.bound.northeast.longitude);
        MapPoint sw = new MapPoint(MapPoint.BD09LL,
                ms.bound.southwest.latitude, ms.bound.southwest.longitude);

        MapPoint center = new MapPoint(MapPoint.BD09LL,
                (ms.bound.northeast.latitude + ms.bound.southwest.latitude) / 2,
                (ms.bound.northeast.longitude + ms.bound.southwest.longitude) / 2);

        // Zoom is stored in app units, so a Baidu level of 16 is reported as about 14.26.
        mapState.setZoom(toFMapZoom(ms.zoom));
        mapState.setNorthEast(ne);
        mapState.setSouthWest(sw);
        mapState.setCenter(center);

        if (AppSettings.getInstance(context).debuggable)
            Log.i("MapView", "BDMapView.OnFMapStatusChanged:" + mapState.toString());

        // The listener gets the same mapState object every time, not a copy.
        if (mapStatusListener != null) {
            mapStatusListener.onMapStatusChanged(mapState);
        }

    }

    @Override
    public void setOnFMapStatusChangedListener(
            OnMapStatusChangedListener listener) {
        mapStatusListener = listener;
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
    public void setMapStatus(MapViewState state) {
        if (AppSettings.getInstance(context).debuggable)
            Log.i("MapView", "BDMapView.setMapStatus:" + state.toString());

        // The caller's object becomes mapState itself, so later notifyMapStatus calls write into
        // it.
        mapState = state;

        // Before the map exists the state is only stored; initHandler applies it later.
        if (baiduMap != null) {
            MapStatus.Builder builder = new MapStatus.Builder();

            if (state.getCenter() != null)
                builder
                        .target(new LatLng(state.getCenter().getBd09Lat(), state
                                .getCenter().getBd09Lng()));

            // A zoom of 0 or less (such as the unset -1) puts no zoom into the update.
            if (state.getZoom() > 0) {
                // Clamped to the map's own range, and the clamped level is written back into state
                // in app units. For example, if the maximum were 21, an app zoom of 25 (Baidu
                // 26.74) becomes 21 and state then reads about 19.26.
                float zoom = toBaiduZoom(state.getZoom());
                if (zoom > baiduMap.getMaxZoomLevel())
                    zoom = baiduMap.getMaxZoomLevel();
                else if (zoom < baiduMap.getMinZoomLevel())
                    zoom = baiduMap.getMinZoomLevel();

                state.setZoom(toFMapZoom(zoom));

                builder.zoom(zoom);
            }

            baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    @Override
    public void setMapType(int mapProvider, int mapType) {
        // Only mapType decides: 2 selects satellite and every other value the normal map;
        // mapProvider plays no part here.
        if (mapType == 2) {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        } else {
            baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void setZoom(float fzoom) {
        // Same conversion and clamp as setMapStatus. The map is changed and listeners notified
        // only when the clamped level differs from the current one, so once the map sits at a
        // limit, further out-of-range calls do nothing.
        float zoom = toBaiduZoom(fzoom);

        if (zoom > baiduMap.getMaxZoomLevel())
            zoom = baiduMap.getMaxZoomLevel();
        else if (zoom < baiduMap.getMinZoomLevel())
            zoom = baiduMap.getMinZoomLevel();

        if (zoom != baiduMap.getMapStatus().zoom) {
            baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));

            mapState.setZoom(toFMapZoom(zoom));

            // notifyMapStatus takes zoom, corners and center from the status read right after the
            // update.
            notifyMapStatus(baiduMap.getMapStatus());
        }
    }

    @Override
    public MapViewState getMapStatus() {

        // Fills in any missing center or corner values from the live map before returning; before
        // the map exists the state holds only what was set.
        if (baiduMap != null && (mapState == null || mapState.getCenter() == null || mapState.getNorthEast() == null || mapState.getSouthWest() == null)) {

            notifyMapStatus(baiduMap.getMapStatus());
        }

        return mapState;
    }

    @Override
    public float getMaxZoom() {
        // Baidu levels, not app zoom units; toFMapZoom converts between the two.
        return baiduMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoom() {
        return baiduMap.getMinZoomLevel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the init poll if the map never became ready before destruction.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Location and sensor pause with the fragment; the flags stay set so onResume can restart
        // them.
        if (locationClient != null) {
            locationClient.stop();
        }

        if (compassEnabled) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts only what the flags ask for; a client that was never created stays absent.
        if (locationClient != null && locationEnabled) {
            locationClient.start();
        }

        if (compassEnabled) {
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void addOrUpdateMarker(Marker2 item) {

        // Without the map nothing is placed or registered, so a call made before initHandler has
        // run is dropped.
        if (baiduMap == null)
            return;

        // Items are keyed by id. A registered item with a view in extra is updated in place;
        // otherwise a new view is made.
        Marker2 registed = (Marker2) itemsById.get(item.getId());

        boolean drawChanged = false;

        Drawable draw = null;

        // getIcon() is a drawable resource id. The icon is reloaded only when it differs from
        // the one last shown.
        if (registed == null
                || item.getIcon() != registed.getDrawnIcon()) {
            draw = context.getResources().getDrawable(item.getIcon());
            drawChanged = true;
        }

        MapViewLayoutParams.Builder baseParams = new MapViewLayoutParams.Builder();

        // The view is pinned to a BD09 coordinate in mapMode, so it moves with the map. The
        // alignment depends on the item type, and only the polygon type gets a fixed width of 200
        // dp.
        baseParams.position(new LatLng(item.getPosition().getBd09Lat(), item
                .getPosition().getBd09Lng()));

        if (item.getType() == Overlay2.TYPE_MARKER)
            baseParams.align(4, 32);
        else if (item.getType() == Overlay2.TYPE_CIRCLE)
            baseParams.align(4, 16);
        else if (item.getType() == Overlay2.TYPE_POLYGON) {
            baseParams.width(dpToPx(200));
            baseParams.align(4, 32);
        }

        baseParams.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

        // Reuses the existing view: for the polygon type a layout with an icon and a title,
        // otherwise a bare ImageView. The new item takes over that view as its extra.
        if (registed != null && registed.getExtra() != null) {

            if (item.getType() == Overlay2.TYPE_POLYGON) {
                RelativeLayout rl2 = (RelativeLayout) registed.getExtra();
                TextView tv2 = (TextView) rl2
                        .findViewById(R.id.textView_map_item);
                ImageView iv2 = (ImageView) rl2
                        .findViewById(R.id.imageView_map_item);

                if (drawChanged)
                    iv2.setImageDrawable(draw);

                rl2.setTag(item.getId());

                tv2.setText(item.getTitle());

                mapView.updateViewLayout(rl2, baseParams.build());

                item.setExtra(rl2);
            } else {
                ImageView icon = (ImageView) registed.getExtra();
                if (drawChanged)
                    icon.setImageDrawable(draw);

                mapView.updateViewLayout(icon, baseParams.build());

                item.setExtra(icon);
            }
        } else {
            // Resolves the item from the view's tag at click time, so a click reaches whichever
            // item is registered under that id now, not the one present when the view was made.
            View.OnClickListener cl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Marker2 f = (Marker2) itemsById.get((String) v.getTag());

                    if (f != null) {
                        if (f.markerClickListener != null)
                            f.markerClickListener.onMarkerClick(f);
                    }
                }
            };

            // Polygon items inflate a layout holding an icon and a title; only the icon gets the
            // tag and the click listener.
            if (item.getType() == Overlay2.TYPE_POLYGON) {
                RelativeLayout rl = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_baidu_marker, null);
                TextView tv = (TextView) rl.findViewById(R.id.textView_map_item);
                ImageView iv = (ImageView) rl.findViewById(R.id.imageView_map_item);

                if (drawChanged)
                    iv.setImageDrawable(draw);

                iv.setOnClickListener(cl);

                iv.setTag(item.getId());

                tv.setText(item.getTitle());

                item.setExtra(rl);

                mapView.addView(rl, baseParams.build());
            } else {
                ImageView icon = new ImageView(context);
                if (drawChanged)
                    icon.setImageDrawable(draw);

                item.setExtra(icon);

                icon.setTag(item.getId());
                icon.setOnClickListener(cl);

                mapView.addView(icon, baseParams.build());
            }
        }

        // Records the icon actually shown, so the next update can skip reloading the same
        // resource.
        item.setDrawnIcon(item.getIcon());

        // The new object replaces any earlier one with the same id.
        itemsById.put(item.getId(), item);

        // Compared by reference: the popup follows only when the very same object is passed again,
        // so a new Marker2 carrying the selected id does not move it.
        if (selectedItem == item)
            showInfoWindow(item);
    }

    @Override
    public void removeMarker(Marker2 item) {
        // Unknown ids are ignored.
        Overlay2 i2 = itemsById.get(item.getId());

        if (i2 != null) {
            // Markers are views kept in extra, while polylines are overlays kept in data.
            if (i2.getExtra() != null)
                mapView.removeView((View) i2.getExtra());
            else if (i2.getData() != null)
                ((Overlay) i2.getData()).remove();
            itemsById.remove(item.getId());
        }
    }

    @Override
    public void clearAll() {
        // The popup is removed first, so popView and selectedItem are reset before removeAllViews
        // drops every view.
        hideInfoWindow();
        // Polylines are overlays on baiduMap, not views on mapView, so each is removed itself.
        for (Overlay2 o : itemsById.values())
            if (o.getData() != null)
                ((Overlay) o.getData()).remove();

        if (mapView != null)
            mapView.removeAllViews();

        itemsById.clear();
        itemsByMarker.clear();
    }

    @Override
    public void addOrUpdatePolyline(Polyline2 polyline) {

        // The old overlay for this id is removed before the new one is added, so an update redraws
        // the whole line from its points converted to BD09.
        if (baiduMap != null) {
            Polyline2 registed = (Polyline2) itemsById.get(polyline.getId());
            if (registed != null && registed.getData() != null) {
                ((Overlay) registed.getData()).remove();
            }

            List<LatLng> points = new ArrayList<LatLng>();
            for (int i = 0; i < polyline.getPoints().size(); i++) {

                MapPoint p = polyline.getPoints().get(i);

                LatLng latLng = new LatLng(p.getBd09Lat(), p.getBd09Lng());

                points.add(latLng);
            }

            // zIndex 100 is above the compass marker's 9.
            PolylineOptions ooPolyline = new PolylineOptions().points(points)
                    .color(polyline.getColor()).width(polyline.getWidth()).zIndex(100);

            polyline.setData(baiduMap.addOverlay(ooPolyline));
        }

        // Registered even without the map, but then with no overlay in data, so removeMarker and
        // clearAll have nothing to take off the map for it.
        itemsById.put(polyline.getId(), polyline);
    }

    @Override
    public void fitBounds(List<MapPoint> points) {

        if (baiduMap == null)
            return;

        // Fewer than two points, an empty list included, leave the view unchanged.
        if (points.size() < 2)
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < points.size(); i++) {
            builder.include(new LatLng(points.get(i).getBd09Lat(), points.get(i)
                    .getBd09Lng()));
        }

        // Fits all points into view, then reports the resulting status the same way as a user
        // move.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder
                .build()));

        notifyMapStatus(baiduMap.getMapStatus());
    }

    private ConcurrentMap<String, Overlay2> itemsById = new ConcurrentHashMap<String, Overlay2>();
    private ConcurrentMap<Marker, Marker2> itemsByMarker = new ConcurrentHashMap<Marker, Marker2>();

    @Override
    public void showInfoWindow(Marker2 marker) {
        // Only items already placed by addOrUpdateMarker, which set extra, can get a popup. A single
        // popup view is shared and moved between items.
        Overlay2 registed = itemsById.get(marker.getId());

        if (registed == null || registed.getExtra() == null)
            return;

        MapViewLayoutParams.Builder baseParams = new MapViewLayoutParams.Builder();

        baseParams.position(new LatLng(marker.getPosition().getBd09Lat(),
                marker.getPosition().getBd09Lng()));

        // Shifted 10 dp upward from the item's coordinate.
        baseParams.yOffset(-dpToPx(10));

        baseParams.align(4, 16);

        baseParams.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

        // The first use inflates and adds the popup; later calls only change its text and tag and
        // move it.
        if (popView == null) {

            popView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.fmapview_pop_view, null);

            popTextView = (TextView) popView.findViewById(R.id.textcache);

            popTextView.setText(marker.getSnippet());
            popView.setTag(marker.getId());

            mapView.addView(popView, baseParams.build());

            // A click closes the popup and reports the item registered under the popup's current
            // tag, which is null if that item was removed meanwhile.
            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (v != popView)
                        mapView.removeView(popView);

                    mapView.removeView(v);
                    popView = null;

                    if (popClickListener != null) {
                        popClickListener.onPopClick((Marker2) itemsById.get((String) v.getTag()));
                    }
                }
            });

        } else {
            popTextView.setText(marker.getSnippet());
            popView.setTag(marker.getId());
            mapView.updateViewLayout(popView, baseParams.build());
        }

        selectedItem = marker;
    }

    @Override
    public void hideInfoWindow() {
        // selectedItem is cleared only when a popup is showing.
        if (popView != null) {
            mapView.removeView(popView);

            popView = null;
            selectedItem = null;
        }
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px, and 200 dp at
     * 1.5 gives 300.5, truncated to 300.
     */
    public int dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    /**
     * Brings the geocode result back to the handler's thread before calling the listener.
     */
    private Handler geocodeHandler = new Handler() {
        public void handleMessage(Message msg) {

            try {
                super.handleMessage(msg);

                if (geocodeListener != null)
                    geocodeListener.onGeocode((String) msg.obj);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };

    @Override
    public void reverseGeocode(final MapPoint point) {
        // Geocoder lookups block, so each call runs on a new thread. The point is passed as
        // GCJ-02, up to 5 results are requested, and only the first address line of the first
        // result is reported. An empty result or an IOException means the listener is never
        // called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder coder = new Geocoder(context);
                try {
                    List<Address> list = coder.getFromLocation(point.getGcj02Lat(), point.getGcj02Lng(), 5);

                    if (list.size() > 0) {
                        Message msg = new Message();
                        msg.obj = list.get(0).getAddressLine(0);
                        geocodeHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();
    }
}
