package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.map.MapFragment2;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformServer;

/**
 * Tests the history query screen DeviceHistory and the playback screen DeviceHistoryView for
 * device 10001 "Truck 1". Robolectric records the activity that the query screen starts instead of
 * opening it, so the test takes the recorded intent and builds DeviceHistoryView from it. The
 * playback is then checked on the GoogleMap through the route polyline and the moving marker,
 * which current() finds by its title. The second test uses the date pickers to check the range
 * limit and an empty result.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryTest {
	private PlatformServer server;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		server = TestPlatform.start(context);
		AppSettings settings = AppSettings.getInstance(context);
		settings.setDeviceId(10001);
		settings.setDeviceName("Truck 1");
		// The same map setting as DeviceTrackingTest, under which the playback map is read below
		// as a GoogleMap.
		MapFragment2.saveMapType(context, 2, 1);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The marker that moves along the route: the only one with a popup text. */
	private static Marker current(GoogleMap map) {
		for (Marker m : map.getMarkers()) {
			// Only the moving marker has a title, and it begins with the device name; the method
			// returns null until playback has placed it, which the await below relies on.
			if (m.getTitle() != null && m.getTitle().startsWith("Truck 1")) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void playsYesterdaysRouteBack() throws Exception {
		DeviceHistory query = Robolectric.buildActivity(DeviceHistory.class).setup().get();
		query.findViewById(R.id.radioButton_yesterday).performClick();
		query.findViewById(R.id.mychildhistory_button).performClick();
		// peek waits without consuming the recorded start; getNextStartedActivity then takes it.
		TestPlatform.await(() -> shadowOf(query).peekNextStartedActivity() != null);
		Intent intent = shadowOf(query).getNextStartedActivity();

		DeviceHistoryView view = Robolectric.buildActivity(DeviceHistoryView.class, intent).setup().get();
		GoogleMap map = DeviceTrackingTest.googleMap(view, R.id.ggMapView);
		SeekBar position = view.findViewById(R.id.seekBar_play);
		TestPlatform.await(() -> current(map) != null);
		// the route, start and end markers and the parking ones; the first point shown and its popup open
		assertEquals(1, map.getPolylines().size());
		assertTrue(map.getMarkers().size() >= 4);
		// The moving marker begins exactly on the polyline's first point, so the latitudes are
		// compared with no tolerance.
		assertEquals(map.getPolylines().get(0).getPoints().get(0).latitude, current(map).getPosition().latitude, 0);
		assertTrue(current(map).isInfoWindowShown());
		assertTrue(position.getMax() > 10);

		List<LatLng> route = map.getPolylines().get(0).getPoints();
		// Moving the bar to its maximum moves the car to the last route point; setProgress calls
		// the bar's listener at once, so no wait is needed.
		position.setProgress(position.getMax());
		assertEquals(route.get(route.size() - 1).latitude, current(map).getPosition().latitude, 0);
		position.setProgress(0);
		((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(100);
		CheckBox play = view.findViewById(R.id.checkBox_play);
		play.performClick();
		// While playback runs, the position bar is disabled. When the last point is reached, the
		// play box unchecks itself and the bar is enabled again at its maximum.
		assertFalse(position.isEnabled());
		TestPlatform.await(() -> !play.isChecked());
		assertEquals(position.getMax(), position.getProgress());
		assertTrue(position.isEnabled());
	}

	/** Taps a date field and sets a day in January 2020 in its picker. */
	private static void pickDay(DeviceHistory query, int field, int day) {
		query.findViewById(field).performClick();
		// The latest dialog is the picker that the click just opened. DatePicker months count from
		// 0, so 0 is January.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2020, 0, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the date-set callback, so the field shows the chosen day before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusesARangeOverADayAndReportsNoPoints() throws Exception {
		DeviceHistory query = Robolectric.buildActivity(DeviceHistory.class).setup().get();
		query.findViewById(R.id.radioButton_customer).performClick();
		pickDay(query, R.id.mychildhistory_editText_startdate, 10);
		pickDay(query, R.id.mychildhistory_editText_enddate, 11);
		// Fields show dates as year/month/day with zero padding, e.g. the 11th of January 2020 as
		// 2020/01/11.
		assertEquals("2020/01/11", ((TextView) query.findViewById(R.id.mychildhistory_editText_enddate)).getText().toString());
		query.findViewById(R.id.mychildhistory_button).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(query.getString(R.string.waring_time), shadowOf(refused).getMessage());

		// one day is fine, but the device has no points then
		pickDay(query, R.id.mychildhistory_editText_enddate, 10);
		query.findViewById(R.id.mychildhistory_button).performClick();
		TestPlatform.await(() -> query.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));
		// With no points found, playback is never started, so no activity was recorded.
		assertEquals(null, shadowOf(query).getNextStartedActivity());
	}
}
