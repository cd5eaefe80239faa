/*
 * Robolectric tests of the MileageCount and Parking report queries for device 10001, against a
 * platform server started for each test. pick sets a date field through its picker dialog. query
 * clears toasts, taps the query button and waits until a report activity starts or a toast shows.
 * It returns that report's list, or null after a toast. Rows are then read through the list
 * adapter.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;

import java.time.LocalDate;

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

/** Mileage and parking reports of the current device, worked out by the stand-in from its positions. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	private PlatformServer server;
	/**
	 * Both are taken from the system clock once per test instance; the expected row dates come
	 * from them.
	 */
	private final LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);

	@Before
	public void setUp() {
		server = TestPlatform.start(RuntimeEnvironment.getApplication());
		AppSettings.getInstance(RuntimeEnvironment.getApplication()).setDeviceId(10001);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Picks a day in the date field's picker. */
	private void pick(Activity screen, int field, LocalDate day) {
		screen.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0 and LocalDate months at 1, so March, month 3, goes to the
		// picker as 2.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delivers the date-set callback so the field shows the chosen day before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the query and returns the report screen it opens, or null after a toast. */
	private ListView query(Activity screen, Class<? extends Activity> view) throws Exception {
		// Clears old toasts so an earlier one neither ends the wait at once nor passes for this
		// query's result.
		ShadowToast.reset();
		screen.findViewById(R.id.mychildhistory_button).performClick();
		final Intent[] next = new Intent[1];
		// The condition stores the intent when one starts; either outcome ends the wait.
		TestPlatform.await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
				|| ShadowToast.getTextOfLatestToast() != null);
		if (next[0] == null) {
			return null;
		}
		assertEquals(view.getName(), next[0].getComponent().getClassName());
		// Built from the started intent, so the report screen gets the query's extras.
		Activity report = Robolectric.buildActivity(view, next[0]).setup().get();
		return (ListView) report.findViewById(R.id.listView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void mileageGivesOneRowADayAndRefusesAnEndBeforeTheStart() throws Exception {
		MileageCount screen = Robolectric.setupActivity(MileageCount.class);
		pick(screen, R.id.mychildhistory_editText_startdate, today);
		pick(screen, R.id.mychildhistory_editText_enddate, yesterday);
		// With the start after the end, the click shows an alert instead of sending a query, so no
		// wait is needed.
		screen.findViewById(R.id.mychildhistory_button).performClick();
		assertEquals(screen.getString(R.string.waring_start_time_is_after_end),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		pick(screen, R.id.mychildhistory_editText_startdate, yesterday);
		pick(screen, R.id.mychildhistory_editText_enddate, today);
		ListView list = query(screen, MileageCountView.class);
		// Yesterday through today, both days included, gives two rows, yesterday's first.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(yesterday.toString(), text(row, R.id.tv_time));
		assertEquals("Truck 1", text(row, R.id.tv_name));
		// Only checks that the mileage parses as a number greater than zero, not its exact value.
		assertTrue(Double.parseDouble(text(row, R.id.tv_mileage)) > 0);

		// an account without devices has no current device, so no rows
		AppSettings.getInstance(screen).setDeviceId(0);
		assertNull(query(screen, MileageCountView.class));
		assertEquals(screen.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parkingListsTheStopsOfTheRange() throws Exception {
		Parking screen = Robolectric.setupActivity(Parking.class);
		// the range opens on the day before yesterday, when the device did not stop
		assertNull(query(screen, ParkingView.class));
		assertEquals(screen.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());

		pick(screen, R.id.mychildhistory_editText_startdate, yesterday);
		// With both dates set to yesterday the range covers one stop, from 07:30 to 08:00.
		pick(screen, R.id.mychildhistory_editText_enddate, yesterday);
		ListView list = query(screen, ParkingView.class);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(yesterday + " 07:30:00", text(row, R.id.list_item_textView_StartTime));
		assertEquals(yesterday + " 08:00:00", text(row, R.id.list_item_textView_EndTime));
		// 08:00 minus 07:30 is 30, followed by the minute word from the resources.
		assertEquals("30" + screen.getString(R.string.minute), text(row, R.id.list_item_textView_parkingTime));
		assertEquals("Futian Depot", text(row, R.id.list_item_textView_address));
	}
}
