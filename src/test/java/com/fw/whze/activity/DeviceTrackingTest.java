package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.util.AppSettings;
import com.fw.map.MapFragment2;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformServer;

/**
 * Tests the live tracking screen DeviceTracking and the street view screens PanoViewG and
 * PanoViewB. setUp signs in by plate for device 10001 with model 183 and the Google map setting.
 * It also gives LocationManager a last known GPS fix, which the screens use as the phone's
 * position for distance and follow-me. googleMap() waits for the map fragment and then for its
 * asynchronous map, and the other tests reuse it. The default locale is saved and restored because
 * one test changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTrackingTest {
	private PlatformServer server;
	private Locale locale;

	/** Signed in by plate as Truck 1 (model 183, online), Google maps, the phone a few km away. */
	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		server = TestPlatform.start(context);
		AppSettings settings = AppSettings.getInstance(context);
		settings.setLoginType(1);
		settings.setDeviceId(10001);
		settings.setDeviceName("Truck 1");
		settings.setModel(183);
		MapFragment2.saveMapType(context, 2, 1);
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(22.55);
		me.setLongitude(114.06);
		// The follow-me check below expects the camera to move to this latitude.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, me);
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() {
		// Restores the locale that a test may have changed, so later tests in the same JVM keep
		// the original one.
		Locale.setDefault(locale);
		server.stop();
	}

	/** The Google map inside the activity's MapFragment2 (or street view's small map). */
	static GoogleMap googleMap(Activity activity, int id) throws Exception {
		final GoogleMap[] map = new GoogleMap[1];
		// The fragment may be attached after setup returns, so the test waits for it to exist
		// before the cast.
		TestPlatform.await(() -> activity.getFragmentManager().findFragmentById(id) != null);
		((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		TestPlatform.await(() -> map[0] != null);
		return map[0];
	}

	@Test
	public void showsTheCarAndItsAddressAndConfirmsTrackNow() throws Exception {
		Locale.setDefault(Locale.CHINA); // the address then comes from the platform
		DeviceTracking activity = Robolectric.buildActivity(DeviceTracking.class).setup().get();
		GoogleMap map = googleMap(activity, R.id.ggMapView);
		TextView distance = activity.findViewById(R.id.textView_distance);
		TextView address = activity.findViewById(R.id.textView_address);
		// The marker, route, distance and address are filled by separate replies, so all of them
		// are awaited in one condition.
		TestPlatform.await(() -> map.getMarkers().size() == 1 && map.getPolylines().size() == 1
				&& distance.isShown() && address.getText().toString().contains("(22.5"));
		assertTrue(distance.getText().toString().endsWith("km"));
		assertTrue(address.getText().toString().startsWith("Truck 1:"));

		// Checking the map-type box switches the map to hybrid.
		activity.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		float zoom = map.getCameraPosition().zoom;
		activity.findViewById(R.id.button_zoomin).performClick();
		// The zoom-in button is expected to raise the zoom by exactly 1, so the values are
		// compared exactly.
		TestPlatform.await(() -> map.getCameraPosition().zoom == zoom + 1);
		activity.findViewById(R.id.button_location).performClick(); // follow me
		TestPlatform.await(() -> Math.abs(map.getCameraPosition().target.latitude - 22.55) < 0.01);

		// Robolectric records the navigation intent instead of opening it: an ACTION_VIEW geo: URI
		// at the car's position.
		activity.findViewById(R.id.btn_nav).performClick();
		Intent nav = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertTrue(nav.getData().toString().startsWith("geo:22.5"));
		activity.findViewById(R.id.btn_panoview).performClick();
		// With the Google map setting, the panorama button opens PanoViewG.
		assertEquals(PanoViewG.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.btn_tracking_now).performClick();
		TestPlatform.await(() -> activity.getString(R.string.commandsendsuccess).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Car 3 (model 165) gets CR on opening and never answers it; a send that fails is reported at once. */
	@Test
	public void reportsAnUnansweredCommandAndAFailedSend() throws Exception {
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		// The settings are changed before the activity is built, because the screen reads them
		// when it opens.
		settings.setDeviceId(10003);
		settings.setDeviceName("Car 3");
		settings.setModel(165);
		DeviceTracking car = Robolectric.buildActivity(DeviceTracking.class).setup().get();
		// three polls 5 s apart, long before the 50 s limit
		TestPlatform.await(() -> car.getString(R.string.commandsendtimeout).equals(ShadowToast.getTextOfLatestToast()), 25000);

		settings.setDeviceId(10001);
		settings.setModel(183);
		DeviceTracking truck = Robolectric.buildActivity(DeviceTracking.class).setup().get();
		// The URL is changed only after the screen has loaded, so the next send is the only call
		// that cannot reach the server, and its failure is reported without the polling wait.
		settings.setServiceUrl("http://127.0.0.1:1/openapiv3.asmx"); // the platform out of reach
		truck.findViewById(R.id.btn_tracking_now).performClick();
		TestPlatform.await(() -> truck.getString(R.string.command_send_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void streetViewShowsTheCarOnTheSmallMap() throws Exception {
		// Built directly, with the same settings as setUp, so the panorama shows device 10001.
		PanoViewG google = Robolectric.buildActivity(PanoViewG.class).setup().get();
		GoogleMap map = googleMap(google, R.id.mapView);
		final StreetViewPanorama[] pano = new StreetViewPanorama[1];
		((StreetViewPanoramaFragment) google.getFragmentManager().findFragmentById(R.id.panorama)).getStreetViewPanoramaAsync(
				new OnStreetViewPanoramaReadyCallback() {
					public void onStreetViewPanoramaReady(StreetViewPanorama p) {
						pano[0] = p;
					}
				});
		// The small map's marker and the panorama must both exist, and the panorama must have a
		// position, before they are compared.
		TestPlatform.await(() -> map.getMarkers().size() == 1 && pano[0] != null && pano[0].getPosition() != null);
		// The marker and the panorama are expected at the same latitude, which is near 22.5.
		assertEquals(map.getMarkers().get(0).getPosition().latitude, pano[0].getPosition().latitude, 0);
		assertEquals(22.5, pano[0].getPosition().latitude, 0.1);

		PanoViewB baidu = Robolectric.buildActivity(PanoViewB.class).setup().get();
		PanoramaView panorama = baidu.findViewById(R.id.panorama);
		MapView small = baidu.findViewById(R.id.bmapsView);
		// The test waits until the small Baidu MapView has exactly one child view before it reads
		// the map's centre.
		TestPlatform.await(() -> small.getChildCount() == 1);
		// The small map is centred on the panorama's own latitude, and the longitude is near
		// 114.1.
		assertEquals(panorama.getPanoramaLatitude(), small.getMap().getMapStatus().target.latitude, 0);
		assertEquals(114.1, panorama.getPanoramaLongitude(), 0.1);
	}
}
