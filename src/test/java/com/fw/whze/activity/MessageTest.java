/*
 * Robolectric tests of the two alarm lists: Message, for every device of account 1, and
 * DeviceMessage, for the current device 10001 under plate login. Each test waits for the first
 * page, checks rows as name plus status, deletes a row through the long-press confirm dialog and
 * refreshes. It then stops the server to check that a failed delete keeps the row and shows a
 * toast. setUp stores the user and device ids before any screen is built.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;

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

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private PlatformServer server;
	/**
	 * The shared settings instance, set in setUp and changed by the device test to plate login.
	 */
	private AppSettings settings;

	@Before
	public void setUp() {
		server = TestPlatform.start(RuntimeEnvironment.getApplication());
		settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setUserId(1);
		settings.setDeviceId(10001);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsTheAccountsAlarmsAndDeletesOne() throws Exception {
		Message message = Robolectric.setupActivity(Message.class);
		ListView list = (ListView) message.findViewById(R.id.listView);
		// The account's first page holds nine alarms, from "Truck 1 Overspeed alarm" to "Bike 4
		// Low battery alarm".
		TestPlatform.await(() -> list.getAdapter().getCount() == 9);
		assertEquals("Truck 1 Overspeed alarm", row(list, 0));
		assertEquals("Bike 4 Low battery alarm", row(list, 8));

		delete(list, 0);
		// The count drops to 8 before any refresh, so the delete also removes the row locally.
		TestPlatform.await(() -> list.getAdapter().getCount() == 8);
		refresh(message, list);
		// After a reload the first row is "Car 3 SOS alarm", not the deleted overspeed alarm, so
		// the server dropped it too.
		TestPlatform.await(() -> list.getAdapter().getCount() == 8 && row(list, 0).equals("Car 3 SOS alarm"));
		deleteFails(list);
	}

	@Test
	public void listsTheCurrentDevicesAlarmsAndDeletesOne() throws Exception {
		settings.setLoginType(1);
		DeviceMessage message = Robolectric.setupActivity(DeviceMessage.class);
		ListView list = (ListView) message.findViewById(R.id.listView);
		// The current device has five alarms; row 3 is the geofence entry that gets deleted.
		TestPlatform.await(() -> list.getAdapter().getCount() == 5);
		assertEquals("Truck 1 Entered geofence", row(list, 3));

		delete(list, 3);
		TestPlatform.await(() -> list.getAdapter().getCount() == 4);
		refresh(message, list);
		// After the reload, row 3 is now that device's overspeed alarm.
		TestPlatform.await(() -> list.getAdapter().getCount() == 4 && row(list, 3).equals("Truck 1 Overspeed alarm"));
		deleteFails(list);
		message.findViewById(R.id.button_back).performClick();
		assertEquals(true, message.isFinishing());
	}

	/** Name and alarm of a row. */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Joins the two labels with a space, for example "Truck 1" + " " + "Overspeed alarm".
		return ((TextView) row.findViewById(R.id.list_item_textView_Name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.list_item_textView_Status)).getText();
	}

	/** Taps refresh: the list is told at once that its rows are gone, before page 1 comes back. */
	private static void refresh(Activity screen, ListView list) {
		screen.findViewById(R.id.button_refresh).performClick();
		// Read right after the click with no idle, so the list must be cleared at once, not when
		// the reply arrives.
		assertEquals(0, list.getCount());
	}

	/** With the server gone the delete fails: the row stays and the screen says so. */
	private void deleteFails(ListView list) throws Exception {
		// Taken before the server stops, so the count after the failed delete can be compared with
		// it.
		int count = list.getAdapter().getCount();
		server.stop();
		delete(list, 0);
		TestPlatform.await(() -> list.getContext().getString(R.string.deleteFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(count, list.getAdapter().getCount());
	}

	private static void delete(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Calls the long-click listener directly, with the adapter's fresh view as the row and the
		// position also passed as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm click, so the delete request has started before the
		// caller waits on its result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
