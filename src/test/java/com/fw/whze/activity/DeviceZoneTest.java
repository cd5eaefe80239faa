package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.model.RingView;
import com.fw.gps.util.AppSettings;
import com.fw.map.MapFragment2;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformServer;

/**
 * Tests the geofence list DeviceZone and the editor DeviceZonePoint for user 1 and device 10001.
 * Adding a geofence or tapping a row records a start of the editor. edit() builds the editor from
 * that intent, sets the name and the radius steps, saves, and then hands result code 1 back to the
 * list through receiveResult, after which the list shows the change. delete() long-presses a row
 * and confirms. The failure cases use either a second list loaded before the delete or a service
 * URL set after loading that the test expects to fail.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceZoneTest {
	private PlatformServer server;
	private AppSettings settings;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		server = TestPlatform.start(context);
		settings = AppSettings.getInstance(context);
		settings.setUserId(1);
		settings.setDeviceId(10001);
		settings.setDeviceName("Truck 1");
		MapFragment2.saveMapType(context, 2, 1);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Asks the adapter for a new row view at that position, so the data is read whether or not the
	 * ListView has created that row.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Saves the editor that the zone list started, and hands its result back to the list. */
	private static void edit(DeviceZone zones, String name, int steps) throws Exception {
		Intent started = shadowOf(zones).getNextStartedActivity();
		DeviceZonePoint editor = Robolectric.buildActivity(DeviceZonePoint.class, started).setup().get();
		MapFragment2 map = (MapFragment2) editor.getFragmentManager().findFragmentById(R.id.mapView);
		// the ring is sized once the map is loaded; the centre is the device (new) or the geofence
		TestPlatform.await(() -> ((TextView) editor.findViewById(R.id.textView_radius)).getText().length() > 0
				&& Math.abs(map.getMapStatus().getCenter().getWgs84Lat() - 22.5) < 0.1);
		((EditText) editor.findViewById(R.id.editText_name)).setText(name);
		// Each increase click adds 100 m: a new geofence starts at 500, so 2 steps give 700, and
		// the geofence edited with 1 step ends at 600.
		for (int i = 0; i < steps; i++) {
			editor.findViewById(R.id.button_increase).performClick();
		}
		// after a layout pass the ring has the size that updateRadius gives it, and each control has room
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		RelativeLayout container = editor.findViewById(R.id.relativeLayout_map);
		// The ring is taken to be the container's last child.
		RingView ring = (RingView) container.getChildAt(container.getChildCount() - 1);
		assertTrue(ring.getWidth() > 0);
		// The cast applies before the doubling: a radius of 35.7 px gives 35 * 2 = 70, and that
		// must equal the ring's width.
		assertEquals((int) ring.radius * 2, ring.getWidth());
		for (int id : new int[] {R.id.btn_mlocat, R.id.btn_watchlocat, R.id.seekBar_Radius}) {
			// Each of these controls must be at least 80 px wide after layout.
			assertTrue(editor.findViewById(id).getWidth() >= 80);
		}
		editor.findViewById(R.id.button_save).performClick();
		// Saving finishes the editor with result code 1. Robolectric does not pass results between
		// activities built separately, so the test passes the result to the list itself.
		TestPlatform.await(() -> editor.isFinishing());
		assertEquals(1, shadowOf(editor).getResultCode());
		shadowOf(zones).receiveResult(started, 1, null);
	}

	/** Long-presses a row and confirms "delete". */
	private static void delete(DeviceZone zones, ListView list, int position) {
		// Calls the long-click listener directly with a null view, passing the position as the id
		// as well.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// Picks item 1 of the menu the long press opened, then confirms in the next dialog with
		// its positive button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsAddsAndEditsGeofences() throws Exception {
		DeviceZone zones = Robolectric.buildActivity(DeviceZone.class).setup().get();
		ListView list = zones.findViewById(R.id.devicezone_listView);
		// Device 10001 starts with one geofence, "Office".
		TestPlatform.await(() -> list.getCount() == 1);
		assertEquals("Office", row(list, 0, R.id.myzone_list_item_textView_name));

		// a new one at the map's centre, where the device is; 500 m + 2 steps
		zones.findViewById(R.id.button_add).performClick();
		edit(zones, "Depot", 2);
		TestPlatform.await(() -> list.getCount() == 2);
		assertEquals("Depot", row(list, 1, R.id.myzone_list_item_textView_name));
		assertEquals("700", row(list, 1, R.id.myzone_list_item_textView_radius));
		assertTrue(row(list, 1, R.id.myzone_list_item_textView_lat).startsWith("22.5"));

		// Tapping a row opens the editor for that existing geofence, which is then renamed and
		// given one step.
		list.performItemClick(null, 0, 0);
		edit(zones, "Office 2", 1);
		TestPlatform.await(() -> row(list, 0, R.id.myzone_list_item_textView_name).equals("Office 2"));
		assertEquals("600", row(list, 0, R.id.myzone_list_item_textView_radius));
	}

	@Test
	public void deletesAGeofenceAndReportsARefusedDelete() throws Exception {
		// Device 10002 has a single geofence, so deleting it empties the list.
		settings.setDeviceId(10002);
		DeviceZone zones = Robolectric.buildActivity(DeviceZone.class).setup().get();
		// A second list is loaded before the delete, so its row still points at a geofence that
		// the first list removes.
		DeviceZone stale = Robolectric.buildActivity(DeviceZone.class).setup().get();
		ListView list = zones.findViewById(R.id.devicezone_listView);
		ListView staleList = stale.findViewById(R.id.devicezone_listView);
		TestPlatform.await(() -> list.getCount() == 1 && staleList.getCount() == 1);

		// the last one gone, the list is empty and the editor opens for a new one
		delete(zones, list, 0);
		// Once the list is empty, the screen starts the editor by itself for a new geofence.
		TestPlatform.await(() -> shadowOf(zones).peekNextStartedActivity() != null);
		assertEquals(zones.getString(R.string.deleteSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());
		assertEquals(DeviceZonePoint.class.getName(), shadowOf(zones).getNextStartedActivity().getComponent().getClassName());

		// The server refuses to delete a geofence that is already gone; the stale list reports the
		// failure and keeps its row.
		delete(stale, staleList, 0);
		TestPlatform.await(() -> stale.getString(R.string.deleteFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, staleList.getCount());
	}

	/** With the platform out of reach a save and a delete each say that they failed. */
	@Test
	public void reportsASaveAndADeleteThatFail() throws Exception {
		DeviceZone zones = Robolectric.buildActivity(DeviceZone.class).setup().get();
		ListView list = zones.findViewById(R.id.devicezone_listView);
		TestPlatform.await(() -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		DeviceZonePoint editor = Robolectric.buildActivity(DeviceZonePoint.class, shadowOf(zones).getNextStartedActivity()).setup().get();
		TestPlatform.await(() -> ((TextView) editor.findViewById(R.id.textView_radius)).getText().length() > 0);
		// Set after the editor has loaded, so only the save, and later the delete, go to the
		// unreachable address.
		settings.setServiceUrl("http://127.0.0.1:1/openapiv3.asmx");
		editor.findViewById(R.id.button_save).performClick();
		TestPlatform.await(() -> editor.getString(R.string.savefailed).equals(ShadowToast.getTextOfLatestToast()));
		// A failed save leaves the editor open, so the user can retry.
		assertFalse(editor.isFinishing());

		delete(zones, list, 0);
		TestPlatform.await(() -> zones.getString(R.string.deleteFailed).equals(ShadowToast.getTextOfLatestToast()));
		// The failed delete keeps the row in the list.
		assertEquals(1, list.getCount());
	}
}
