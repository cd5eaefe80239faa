/*
 * Drives the SMSDeviceCommand activity under Robolectric. Each test opens it with a device and a
 * "type" extra, taps a command row, fills the EditText fields of the dialog it opens and presses
 * the positive button. For SMS sends, the test reads the last message from the shadowed SmsManager
 * and fires its sent PendingIntent to act as the delivery report, then checks the toast and the
 * SendDao rows for the device's IMEI. For a device with sendtype 1, it checks that no SMS goes out
 * and that a progress dialog waits while the main looper is advanced in 5 s steps. A platform
 * server runs around each test.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.db.SendDao;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.model.SendRecord;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SMSDeviceCommandTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test talks to its own server.
	 */
	private PlatformServer server;
	/**
	 * Set by open; tap, waiting and the row checks all need open to have run first.
	 */
	private SMSDeviceCommand screen;
	private ListView listView;

	@Before
	public void setUp() {
		server = TestPlatform.start(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * setup() takes the activity through create, start and resume, so the list is filled on
	 * return; "type" picks the command page (0 and 1 are used here).
	 */
	private void open(DeviceInfo device, int type) {
		screen = Robolectric.buildActivity(SMSDeviceCommand.class,
				new Intent().putExtra("type", type).putExtra("device", device)).setup().get();
		listView = (ListView) screen.findViewById(R.id.listView);
	}

	/** Taps the row and returns the command form it opens. */
	private AlertDialog tap(int position) {
		// A null convertView makes the adapter build a fresh row; the same number is passed as
		// both position and id.
		View row = listView.getAdapter().getView(position, null, listView);
		listView.performItemClick(row, position, position);
		// If the tap opens no dialog, this returns whatever alert dialog was shown last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowSmsManager.TextSmsParams sentSms() {
		// Null when nothing was sent; aPlatformSendWaitsForTheDevicesReply relies on that.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void sendsTheCommandBySmsAndRecordsItOnTheSentReport() throws Exception {
		open(new DeviceInfo("Bag", "111", "5550001", 1), 0);
		// A device of type 1 on page 0 lists 14 commands, and the first one is the master number.
		assertEquals(14, listView.getAdapter().getCount());
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals(screen.getString(R.string.Set_Master_number),
				((TextView) row.findViewById(R.id.list_item_textView_Name)).getText().toString());

		AlertDialog form = tap(0);
		// The dialog's custom view holds two EditTexts: child 0 takes the password and child 1 the
		// number.
		ViewGroup fields = (ViewGroup) shadowOf(form).getView();
		((EditText) fields.getChildAt(0)).setText("123456");
		((EditText) fields.getChildAt(1)).setText("13800000000");
		confirm(form);
		assertEquals("5550001", sentSms().getDestinationAddress());
		// The text is built as "adm" + password + "," + number, so "123456" and "13800000000" give
		// "adm123456,13800000000".
		assertEquals("adm123456,13800000000", sentSms().getText());
		// Nothing is stored at send time; a row is written only once a successful sent report
		// arrives.
		assertTrue(new SendDao(screen).getSendsByImei("111").isEmpty());

		// Firing the sent intent with RESULT_OK stands for the radio's report that the message
		// went out.
		sentSms().getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.Command_send_ok), ShadowToast.getTextOfLatestToast());
		List<SendRecord> records = new SendDao(screen).getSendsByImei("111");
		assertEquals(1, records.size());
		// The record keeps "adm" as its command and the full SMS text as its description; the two
		// are joined here so one assertion checks both.
		assertEquals("adm adm123456,13800000000", records.get(0).command + " " + records.get(0).description);
	}

	@Test
	public void aFailedSentReportRecordsNothing() throws Exception {
		open(new DeviceInfo("Bag", "111", "5550001", 1), 0);
		// Row 9 has no field to fill, and its SMS text is just "123".
		confirm(tap(9));
		assertEquals("123", sentSms().getText());

		// A failure code gives the failure toast and leaves the table empty.
		sentSms().getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.Command_send_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(new SendDao(screen).getSendsByImei("111").isEmpty());
	}

	@Test
	public void valuesOutOfRangeAreRefused() throws Exception {
		// rows: GPS work hours, upload interval, timed upload (its field follows a label)
		open(new DeviceInfo("Bike", "111", "5550001", 4), 0);
		// The two arrays run in step: row rows[i] gets values[i].
		int[] rows = {2, 5, 6};
		String[] values = {"5#", "abc", "#"};
		for (int i = 0; i < rows.length; i++) {
			AlertDialog form = tap(rows[i]);
			View field = ((ViewGroup) shadowOf(form).getView()).getChildAt(0);
			((EditText) (field instanceof EditText ? field : ((ViewGroup) field).getChildAt(1))).setText(values[i]);
			confirm(form);
			assertEquals(screen.getString(R.string.exceed_limit), ShadowToast.getTextOfLatestToast());
		}
		// continuous positioning: interval and count have three digits each
		open(new DeviceInfo("Car", "222", "5550002", 1), 1);
		AlertDialog form = tap(4);
		ViewGroup fields = (ViewGroup) shadowOf(form).getView();
		((EditText) fields.getChildAt(0)).setText("1000");
		((EditText) fields.getChildAt(1)).setText("5");
		// Cleared so that an exceed_limit toast left from the loop cannot satisfy the next
		// assertion.
		ShadowToast.reset();
		confirm(form);
		assertEquals(screen.getString(R.string.exceed_limit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlatformSendWaitsForTheDevicesReply() throws Exception {
		// Setting deviceId, model and sendtype 1 makes the screen send through the platform rather
		// than by SMS.
		DeviceInfo truck = new DeviceInfo("Truck 1", "358899050010001", "13900010001", 2);
		truck.deviceId = 10001;
		truck.model = "183";
		truck.sendtype = 1;
		open(truck, 0);
		AlertDialog form = tap(0);
		((EditText) shadowOf(form).getView()).setText("13800000000");
		confirm(form);
		// The send runs off the main thread, so the test polls until the progress dialog shows.
		TestPlatform.await(() -> waiting() != null);
		assertNull(sentSms());

		// The first poll, 5 s on, comes before the stand-in's device answers (2 s of real time): it polls again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(2100);
		// The second 5 s step runs the next poll, which now finds the device's reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestPlatform.await(() -> screen.getString(R.string.commandsendsuccess).equals(ShadowToast.getTextOfLatestToast()));
		// After the success toast the waiting dialog is closed.
		assertNull(waiting());
	}

	/** The "waiting for the reply" dialog, while it shows. */
	private Dialog waiting() {
		// Returns null unless the latest dialog is a showing ProgressDialog with the "waiting for
		// the reply" message.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing() && screen.getString(R.string.commandsendwaitresponse)
				.equals(shadowOf((ProgressDialog) dialog).getMessage().toString()) ? dialog : null;
	}
}
