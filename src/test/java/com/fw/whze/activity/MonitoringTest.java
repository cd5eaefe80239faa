/*
 * Robolectric test of Monitoring with account 1 and a saved array of two devices. It waits for the
 * Google map fragment and its four markers, and checks the refresh countdown text. It then taps
 * the Bike 4 marker, steps through devices with the location button, and switches the map to
 * hybrid. The controller field lets tearDown pause, stop and destroy the activity before stopping
 * the server.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.map.GoogleMapView;
import com.fw.map.MapFragment2;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
	private PlatformServer server;
	private ActivityController<Monitoring> controller;

	@Before
	public void setUp() {
		server = TestPlatform.start(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
	}

	@Test
	public void showsEveryDeviceAndATapMakesItCurrent() throws Exception {
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setUserId(1);
		// Each saved device has an id and a sendCommand; saveArray gets the array and the same
		// array wrapped in an object under "arr".
		String devices = "[{\"id\":10001,\"sendCommand\":\"1-1-1-1-0\"},{\"id\":10004,\"sendCommand\":\"0-0-1-1-0\"}]";
		((Application) RuntimeEnvironment.getApplication()).saveArray(new JSONArray(devices), "{\"arr\":" + devices + "}");
		MapFragment2.saveMapType(RuntimeEnvironment.getApplication(), 2, 1);
		controller = Robolectric.buildActivity(Monitoring.class).setup();
		Monitoring monitoring = controller.get();
		FragmentManager fm = monitoring.getFragmentManager();
		// The map fragment is added after setup returns, so the test waits for it.
		TestPlatform.await(() -> fm.findFragmentById(R.id.ggMapView) != null);
		// A one-element array lets the callback hand the map back to the test.
		final GoogleMap[] map = new GoogleMap[1];
		((MapFragment) fm.findFragmentById(R.id.ggMapView)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				map[0] = m;
			}
		});
		// Waits until the map is ready and holds four markers.
		TestPlatform.await(() -> map[0] != null && map[0].getMarkers().size() == 4);
		String countdown = ((TextView) monitoring.findViewById(R.id.textView_timeout)).getText().toString();
		// The pattern accepts "Refresh in 0 s" up to "Refresh in 19 s": an optional 1, then one
		// digit; the actual text is the failure message.
		assertTrue(countdown, countdown.matches("Refresh in 1?\\d s"));

		Marker bike = null;
		for (Marker m : map[0].getMarkers()) {
			// The trailing space in "Bike 4 " keeps other titles with the same start, such as
			// "Bike 40", from matching.
			if (m.getTitle().startsWith("Bike 4 ")) {
				bike = m;
			}
		}
		((GoogleMapView) fm.findFragmentById(R.id.fMapView)).onMarkerClick(bike);
		// Calling onMarkerClick on the fMapView fragment makes the marker's device current,
		// including its saved sendCommand "0-0-1-1-0".
		assertEquals(10004, settings.getDeviceId());
		assertEquals("Bike 4", settings.getDeviceName());
		assertEquals("0-0-1-1-0", settings.getSendCommand());

		// from a tapped device the location button steps through the devices from the first
		monitoring.findViewById(R.id.button_location).performClick();
		// After a marker tap the first press goes to the first device, 10001, and the second press
		// to "Van 2".
		assertEquals(10001, settings.getDeviceId());
		monitoring.findViewById(R.id.button_location).performClick();
		assertEquals("Van 2", settings.getDeviceName());

		((CheckBox) monitoring.findViewById(R.id.checkBox_maptype)).setChecked(true);
		// The map type changes after the check, so the test waits for MAP_TYPE_HYBRID.
		TestPlatform.await(() -> map[0].getMapType() == GoogleMap.MAP_TYPE_HYBRID);
	}
}
