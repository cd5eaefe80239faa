/*
 * Drives MapFragment2 and the Baidu, Google and AMap views inside Robolectric activities, reading
 * each vendor's own map object to see what was drawn. Type 1 brings up the Baidu fragment, 2
 * Google and 3 AMap, as the awaited container ids show. The tests cover overlays and the centre
 * carried across vendor switches, with BD-09 coordinates for Baidu and GCJ-02 for the others. They
 * also cover zoom before any status, location fixes and the providers-changed receiver across
 * pause and resume, clearAll, and markers that share an id.
 */
package com.fw.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MapFragment2Test {
	/**
	 * Set by each test before it calls await(int), which looks fragments up through it.
	 */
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
		car.setIcon(R.drawable.location_car);
		car.setPosition(centre);
		Polyline2 route = new Polyline2();
		route.setPoints(Arrays.asList(centre, new MapPoint(MapPoint.WGS84, 31.24, 121.48)));
		MapViewState state = new MapViewState();
		state.setCenter(centre);
		state.setZoom(14);
		// Status, marker and line are given before the fragment is attached, so the checks below
		// need MapFragment2 to replay them onto the vendor view once that view exists.
		map.setMapStatus(state);
		map.addOrUpdateMarker(car);
		map.addOrUpdatePolyline(route);
		fm.beginTransaction().add(android.R.id.content, map).commit();

		// Baidu: the marker is a view on the MapView, the line an overlay
		final com.baidu.mapapi.map.MapFragment baidu = await(R.id.bdMapView);
		// The marker is found as a child view tagged with its id, not among the overlays.
		await(() -> baidu.getMapView() != null && baidu.getMapView().findViewWithTag(car.getId()) != null);
		BaiduMap baiduMap = baidu.getBaiduMap();
		Polyline line = (Polyline) baiduMap.getOverlays().get(0);
		// Baidu receives the line in BD-09, so its first point matches the BD-09 latitude of
		// centre to 1e-9.
		assertEquals(centre.getBd09Lat(), line.getPoints().get(0).latitude, 1e-9);
		assertEquals(centre.getBd09Lng(), baiduMap.getMapStatus().target.longitude, 1e-9);
		// The status read back from MapFragment2 is converted to WGS-84 again and matches centre
		// within 1e-6 degrees.
		assertEquals(centre.getWgs84Lat(), map.getMapStatus().getCenter().getWgs84Lat(), 1e-6);

		// Switching to Google has to redraw one marker and one line from the stored overlays.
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
		// Google receives GCJ-02 positions. The marker matches exactly, while the camera matches
		// only within 5e-4 and keeps zoom 14 within 0.1.
		assertEquals(centre.getGcj02Lat(), googleMap[0].getMarkers().get(0).getPosition().latitude, 1e-9);
		// the next view fits the corners the last one reported, so the centre moves by metres
		assertEquals(centre.getGcj02Lat(), googleMap[0].getCameraPosition().target.latitude, 5e-4);
		assertEquals(centre.getGcj02Lng(), googleMap[0].getCameraPosition().target.longitude, 5e-4);
		assertEquals(14, googleMap[0].getCameraPosition().zoom, 0.1);
		// a zoom past the maximum is clamped to it and applied
		map.setZoom(99);
		// Delta 0: the clamped zoom must equal the vendor's own maximum exactly.
		assertEquals(googleMap[0].getMaxZoomLevel(), googleMap[0].getCameraPosition().zoom, 0);

		map.setMapType(3, 1);
		com.amap.api.maps.MapFragment amap = await(R.id.gdMapView);
		final AMap aMap = amap.getMap();
		await(() -> aMap.getMarkers().size() == 1 && aMap.getPolylines().size() == 1);
		// AMap also receives GCJ-02 positions, and its camera and zoom are checked the same way as
		// Google's.
		assertEquals(centre.getGcj02Lng(), aMap.getMarkers().get(0).getPosition().longitude, 1e-9);
		assertEquals(centre.getGcj02Lat(), aMap.getCameraPosition().target.latitude, 5e-4);
		assertEquals(centre.getGcj02Lng(), aMap.getCameraPosition().target.longitude, 5e-4);
		map.setZoom(99);
		assertEquals(aMap.getMaxZoomLevel(), aMap.getCameraPosition().zoom, 0);
	}

	@Test
	public void eachVendorViewKeepsItsStateBeforeAnyIsSet() throws Exception {
		fm = Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager();
		// Each vendor view is used on its own, without MapFragment2; replace leaves one view in
		// the container at a time.
		for (MapApi view : new MapApi[] { BaiduMapView.newInstance(), GoogleMapView.newInstance(), GaodeMapView.create() }) {
			final boolean[] loaded = new boolean[1];
			view.setOnFMapLoadedListener(() -> loaded[0] = true);
			fm.beginTransaction().replace(android.R.id.content, (Fragment) view).commit();
			// setZoom is called only after the load callback, and the status must then report a
			// centre and a zoom of 5 within 0.01.
			await(() -> loaded[0]);
			view.setZoom(5);
			await(() -> view.getMapStatus() != null && view.getMapStatus().getCenter() != null);
			assertEquals(5, view.getMapStatus().getZoom(), 0.01);
		}
	}

	@Test
	public void baiduLocationRestartsAndOneProviderReceiverIsKept() throws Exception {
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(22.55);
		me.setLongitude(114.06);
		Context app = RuntimeEnvironment.getApplication();
		// Gives the GPS provider a last known fix at (22.55, 114.06), which the Baidu location
		// layer is expected to report.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, me);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		fm = controller.get().getFragmentManager();
		MapFragment2.saveMapType(app, 1, 1);
		MapFragment2 map = MapFragment2.newInstance();
		final List<MapPoint> fixes = new ArrayList<MapPoint>();
		map.setOnFMyLocationListener(p -> fixes.add(p));
		final boolean[] loaded = new boolean[1];
		map.setOnFMapLoadedListener(() -> loaded[0] = true);
		fm.beginTransaction().add(android.R.id.content, map).commit();
		await(() -> loaded[0]);
		map.setLocationEnabled(true);
		await(() -> fixes.size() > 0);
		// Turning location off and then on again must yield at least one fix more than before.
		map.setLocationEnabled(false);
		int before = fixes.size();
		map.setLocationEnabled(true);
		await(() -> fixes.size() > before);
		// The latest fix comes back in WGS-84 within 1e-5 degrees of the injected location.
		assertEquals(22.55, fixes.get(fixes.size() - 1).getWgs84Lat(), 1e-5);

		for (int i = 0; i < 3; i++) {
			// Three pause and resume cycles must not stack receivers: exactly one stays registered
			// while resumed, and none remains after pause.
			controller.pause().resume();
		}
		assertEquals(1, providerReceivers(app));
		controller.pause();
		assertEquals(0, providerReceivers(app));
	}

	@Test
	public void clearAllEmptiesTheMapAndThePopupComesBack() throws Exception {
		fm = Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager();
		MapFragment2.saveMapType(RuntimeEnvironment.getApplication(), 1, 1);
		MapFragment2 map = MapFragment2.newInstance();
		MapPoint centre = new MapPoint(MapPoint.WGS84, 31.2304, 121.4737);
		Marker2 car = car(centre, new ArrayList<Marker2>());
		Polyline2 route = new Polyline2();
		route.setPoints(Arrays.asList(centre, new MapPoint(MapPoint.WGS84, 31.24, 121.48)));
		map.addOrUpdateMarker(car);
		map.addOrUpdatePolyline(route);
		// The info window is also requested before attachment, so the popup view has to be
		// replayed as well.
		map.showInfoWindow(car);
		fm.beginTransaction().add(android.R.id.content, map).commit();
		// Baidu: the car icon and its popup are views on the MapView, the line an overlay
		com.baidu.mapapi.map.MapFragment baidu = await(R.id.bdMapView);
		await(() -> baidu.getMapView() != null && baidu.getMapView().getChildCount() == 2);
		map.clearAll();
		assertEquals(0, baidu.getBaiduMap().getOverlays().size());
		// After clearAll, adding the car and showing its window again must rebuild the views, and
		// the view at index 1 has to carry the car's id as its tag.
		map.addOrUpdateMarker(car);
		map.showInfoWindow(car);
		assertEquals(car.getId(), baidu.getMapView().getChildAt(1).getTag());
	}

	@Test
	public void aMarkerUpdatedWithANewItemClicksThroughToIt() throws Exception {
		fm = Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager();
		MapFragment2.saveMapType(RuntimeEnvironment.getApplication(), 3, 1);
		MapFragment2 map = MapFragment2.newInstance();
		fm.beginTransaction().add(android.R.id.content, map).commit();
		// The AMap container is awaited before any marker is added, so these markers go straight
		// to a live view.
		final AMap aMap = ((com.amap.api.maps.MapFragment) await(R.id.gdMapView)).getMap();
		List<Marker2> clicked = new ArrayList<Marker2>();
		MapPoint at = new MapPoint(MapPoint.WGS84, 31.2304, 121.4737);
		Marker2 first = car(at, clicked), second = car(at, clicked), third = car(at, clicked);
		map.addOrUpdateMarker(first);
		map.addOrUpdateMarker(second);
		// first and second share the id car, so only one AMap marker appears; clicking it reaches
		// second, the later one, and first is never clicked.
		await(() -> aMap.getMarkers().size() == 1);
		((GaodeMapView) fm.findFragmentById(R.id.fMapView)).onMarkerClick(aMap.getMarkers().get(0));
		assertEquals(Arrays.asList(second), clicked);

		map.setMapType(2, 1);
		final GoogleMap[] googleMap = new GoogleMap[1];
		((com.google.android.gms.maps.MapFragment) await(R.id.ggMapView)).getMapAsync(m -> googleMap[0] = m);
		// The replayed marker appears on Google, and third, added next with the same id, takes its
		// place, so a click now reaches third.
		await(() -> googleMap[0] != null && googleMap[0].getMarkers().size() == 1);
		map.addOrUpdateMarker(third);
		((GoogleMapView) fm.findFragmentById(R.id.fMapView)).onMarkerClick(googleMap[0].getMarkers().get(0));
		assertEquals(Arrays.asList(second, third), clicked);
	}

	/** A car marker with the id "car" whose clicks are added to clicked. */
	private static Marker2 car(MapPoint at, List<Marker2> clicked) {
		Marker2 car = new Marker2();
		// Every car made here has the id car, which is why the markers in
		// aMarkerUpdatedWithANewItemClicksThroughToIt stand for a single map marker.
		car.setId("car");
		car.setType(Overlay2.TYPE_MARKER);
		car.setIcon(R.drawable.location_car);
		car.setPosition(at);
		car.setOnMarkerClickListener(m -> clicked.add(m));
		return car;
	}

	private static int providerReceivers(Context app) {
		int n = 0;
		// Counts, among all receivers the application has registered, those whose filter includes
		// PROVIDERS_CHANGED_ACTION.
		for (ShadowApplication.Wrapper w : shadowOf((android.app.Application) app).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				n++;
			}
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	private <T> T await(int containerId) throws InterruptedException {
		// Waits until a fragment sits in the container, then returns it cast to whatever type the
		// caller assigns; a wrong type fails at that assignment with ClassCastException.
		await(() -> fm.findFragmentById(containerId) != null);
		return (T) fm.findFragmentById(containerId);
	}

	// The vendor views poll and time on their own threads, so real time has to pass as well.
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 250 rounds of queued main-looper tasks with a 20 ms sleep after each, about
		// five seconds in all; the assert after the loop fails the test if the condition never
		// held.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
