package com.fw.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Polyline;
import com.fw.whze.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MapFragment2Test {
	private FragmentManager fm;

	@Test
	public void replaysOverlaysOntoEachVendorAndKeepsTheCentre() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		fm = activity.getFragmentManager();
		MapFragment2.saveMapType(activity, 1, 1);
		MapFragment2 map = MapFragment2.newInstance();
		MapPoint centre = new MapPoint(MapPoint.WGS84, 31.2304, 121.4737);
		Marker2 car = new Marker2();
		car.setType(Overlay2.TYPE_MARKER);
		car.setPriority(R.drawable.location_car);
		car.setPosition(centre);
		Polyline2 route = new Polyline2();
		route.setPoints(Arrays.asList(centre, new MapPoint(MapPoint.WGS84, 31.24, 121.48)));
		MapViewState state = new MapViewState();
		state.setCenter(centre);
		state.setZoom(14);
		map.setMapStatus(state);
		map.addOrUpdateMarker(car);
		map.addOrUpdatePolyline(route);
		fm.beginTransaction().add(android.R.id.content, map).commit();

		// Baidu: the marker is a view on the MapView, the line an overlay
		final com.baidu.mapapi.map.MapFragment baidu = await(R.id.bdMapView);
		await(() -> baidu.getMapView() != null && baidu.getMapView().findViewWithTag(car.getId()) != null);
		BaiduMap baiduMap = baidu.getBaiduMap();
		Polyline line = (Polyline) baiduMap.getOverlays().get(0);
		assertEquals(centre.getBd09Lat(), line.getPoints().get(0).latitude, 1e-9);
		assertEquals(centre.getBd09Lng(), baiduMap.getMapStatus().target.longitude, 1e-9);
		assertEquals(centre.getWgs84Lat(), map.getMapStatus().getCenter().getWgs84Lat(), 1e-6);

		map.setMapType(2, 1);
		com.google.android.gms.maps.MapFragment google = await(R.id.ggMapView);
		final GoogleMap[] googleMap = new GoogleMap[1];
		google.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				googleMap[0] = m;
			}
		});
		await(() -> googleMap[0] != null && googleMap[0].getMarkers().size() == 1);
		assertEquals(1, googleMap[0].getPolylines().size());
		assertEquals(centre.getGcj02Lat(), googleMap[0].getMarkers().get(0).getPosition().latitude, 1e-9);
		// the next view fits the corners the last one reported, so the centre moves by metres
		assertEquals(centre.getGcj02Lat(), googleMap[0].getCameraPosition().target.latitude, 5e-4);
		assertEquals(centre.getGcj02Lng(), googleMap[0].getCameraPosition().target.longitude, 5e-4);
		assertEquals(14, googleMap[0].getCameraPosition().zoom, 0.1);
		// a zoom past the maximum is clamped to it and applied
		map.setZoom(99);
		assertEquals(googleMap[0].getMaxZoomLevel(), googleMap[0].getCameraPosition().zoom, 0);

		map.setMapType(3, 1);
		com.amap.api.maps.MapFragment amap = await(R.id.gdMapView);
		final AMap aMap = amap.getMap();
		await(() -> aMap.getMarkers().size() == 1 && aMap.getPolylines().size() == 1);
		assertEquals(centre.getGcj02Lng(), aMap.getMarkers().get(0).getPosition().longitude, 1e-9);
		assertEquals(centre.getGcj02Lat(), aMap.getCameraPosition().target.latitude, 5e-4);
		assertEquals(centre.getGcj02Lng(), aMap.getCameraPosition().target.longitude, 5e-4);
		map.setZoom(99);
		assertEquals(aMap.getMaxZoomLevel(), aMap.getCameraPosition().zoom, 0);
	}

	@SuppressWarnings("unchecked")
	private <T> T await(int containerId) throws InterruptedException {
		await(() -> fm.findFragmentById(containerId) != null);
		return (T) fm.findFragmentById(containerId);
	}

	// The vendor views poll and time on their own threads, so real time has to pass as well.
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
