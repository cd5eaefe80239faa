/*
 * Runs Setting, SettingRecord, Audio and WorkingMode against the platform server that TestPlatform
 * starts for each test. select writes the signed-in device into AppSettings before a screen is
 * built, and open waits for the first loading dialog to close. Commands are then sent by tapping
 * rows or buttons, and TestPlatform.await polls while a progress dialog waits, until a success,
 * offline, timeout or error toast appears. Which toast appears depends on the device id chosen.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.AppSettings;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;

import java.util.Arrays;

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

/** Setting, SettingRecord, Audio and WorkingMode against the stand-in, signed in by plate (one device). */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Started in setUp and stopped in tearDown, so every test gets a fresh server.
	 */
	private PlatformServer server;

	@Before
	public void setUp() {
		server = TestPlatform.start(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The current device as a plate sign-in leaves it (stand-in data: 10001 model 183 online, 10003 model 165 slow to answer, 10004 model 123 offline). */
	private static void select(int id, int model, String flags) {
		// Written before a screen is built, since the screens read the current device from
		// AppSettings; the flags string is passed through as given.
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setLoginType(1);
		settings.setDeviceId(id);
		settings.setDeviceName("Device " + id);
		settings.setModel(model);
		settings.setSendCommand(flags);
		settings.setTimeZone("");
	}

	/** Builds the screen and waits until its first reply has come in (the "loading" dialog is gone). */
	private static <T extends Activity> T open(Class<T> type) throws Exception {
		T screen = Robolectric.setupActivity(type);
		// The check counts only on the loading dialog being the first one shown: once it exists
		// and is hidden, the reply has been handled.
		TestPlatform.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		return screen;
	}

	/** Taps the menu row with this label and returns the dialog it opens. */
	private static AlertDialog tap(Setting screen, int label) {
		// Rows are matched by their label text, so the test does not depend on which rows the
		// model and flags produce or on their order.
		ListView list = (ListView) screen.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.textView_name)).getText().toString().equals(screen.getString(label))) {
				list.performItemClick(row, i, i);
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		// A label with no row fails the test and names the missing label.
		throw new AssertionError("no row " + screen.getString(label));
	}

	private static EditText field(AlertDialog form) {
		// The dialog view's first child is the EditText holding the value.
		return (EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(0);
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean toasted(int text) {
		// Compares only the latest toast, so an earlier one cannot match once another has shown.
		return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	/** The "waiting for the reply" dialog shows. */
	private static boolean waiting() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// True only while the latest dialog is a showing ProgressDialog with the "waiting for the
		// reply" message.
		return dialog instanceof ProgressDialog && dialog.isShowing() && RuntimeEnvironment.getApplication()
				.getString(R.string.commandsendwaitresponse).equals(shadowOf((ProgressDialog) dialog).getMessage().toString());
	}

	@Test
	public void aSettingIsPrefilledSentAndConfirmed() throws Exception {
		select(10001, 183, "1-1-1-1-0");
		Setting screen = open(Setting.class);
		AlertDialog form = tap(screen, R.string.note_monitoring_number);
		EditText number = field(form);
		// The field is prefilled with the value the server returns for device 10001.
		assertEquals("13800000000", number.getText().toString());
		number.setText("13812345678");
		confirm(form);
		TestPlatform.await(SettingTest::waiting);
		// The first poll is too early for the device (2 s); the next, 5 s on, finds the reply.
		TestPlatform.await(() -> toasted(R.string.commandsendsuccess) && !waiting());
		// The setting is re-tapped until the reloaded dialog shows the new number; each dialog is
		// dismissed so none stays open.
		TestPlatform.await(() -> {
			AlertDialog again = tap(screen, R.string.note_monitoring_number);
			again.dismiss();
			return "13812345678".equals(field(again).getText().toString());
		});
	}

	@Test
	public void anOfflineDeviceIsReportedAndTheMasterNumberItemSends() throws Exception {
		// For an offline device the send ends in the device_offline toast.
		select(10004, 123, "0-0-1-1-0");
		Setting screen = open(Setting.class);
		AlertDialog form = tap(screen, R.string.set_master_number);
		field(form).setText("13800000000");
		confirm(form);
		TestPlatform.await(() -> toasted(R.string.device_offline));
	}

	@Test
	public void longAudioOpensAudioForTheCurrentDevice() throws Exception {
		select(10001, 183, "1-1-1-1-0");
		Setting screen = open(Setting.class);
		// This row starts Audio instead of opening a dialog.
		tap(screen, R.string.long_audio);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Audio.class.getName(), started.getComponent().getClassName());
		Audio audio = Robolectric.buildActivity(Audio.class, started).setup().get();
		// Audio takes its title from the device name that select stored.
		assertEquals("Device 10001", ((TextView) audio.findViewById(R.id.textView_Title)).getText().toString());
	}

	@Test
	public void theOtherCommandButtonsOpenSMSDeviceForTheDevice() throws Exception {
		select(10003, 165, "1-1-1-1-0");
		Setting screen = open(Setting.class);
		screen.findViewById(R.id.button_other_command_sms).performClick();
		DeviceInfo device = (DeviceInfo) shadowOf(screen).getNextStartedActivity().getSerializableExtra("device");
		// The SMS button passes a DeviceInfo filled from the server's data for 10003 (id, SIM
		// number, IMEI), with sendtype 0.
		assertEquals(10003 + " 13900010003 358899050010003 0", device.deviceId + " " + device.mobile + " " + device.imei + " " + device.sendtype);
		screen.findViewById(R.id.button_other_command_http).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(SMSDevice.class.getName(), started.getComponent().getClassName());
		// The HTTP button opens the same SMSDevice screen, but with sendtype 1.
		assertEquals(1, ((DeviceInfo) started.getSerializableExtra("device")).sendtype);
	}

	@Test
	public void theHistoryListsThePageAndAQuickCommandIsConfirmed() throws Exception {
		select(10001, 183, "1-1-1-1-0");
		SettingRecord screen = open(SettingRecord.class);
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// The history page for 10001 holds two entries, and the newest is the SOS-number setting.
		TestPlatform.await(() -> list.getAdapter().getCount() == 2);
		assertEquals("SOS numbers: 13800000001,13800000002,", row(list, 0, R.id.list_item_textView_Name));
		assertEquals(screen.getString(R.string.commandsendsuccess), row(list, 0, R.id.list_item_textView_Status));
		// a refresh empties the list at once, and the list may lay out again before the reply
		screen.findViewById(R.id.button_refresh).performClick();
		// Forces a layout pass while the refresh reply is pending.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
		TestPlatform.await(() -> list.getAdapter().getCount() == 2);

		// Once it succeeds, the list reloads with three entries: "Cut oil" on top with the
		// device's reply "DY OK".
		screen.findViewById(R.id.button_oiloff).performClick();
		TestPlatform.await(SettingTest::waiting);
		// the first poll follows 5 s after the send, on the web client's thread
		TestPlatform.await(() -> toasted(R.string.commandsendsuccess) && list.getAdapter().getCount() == 3);
		assertEquals("Cut oil", row(list, 0, R.id.list_item_textView_Name));
		assertEquals("DY OK", row(list, 0, R.id.list_item_textView_Command));
	}

	@Test
	public void aCommandLeftUnansweredTimesOut() throws Exception {
		// Device 10003 answers too late for any of the polls.
		select(10003, 165, "1-1-1-1-0");
		SettingRecord screen = open(SettingRecord.class);
		screen.findViewById(R.id.button_oilon).performClick();
		TestPlatform.await(SettingTest::waiting);
		// Three polls, 5 s apart on the web client's thread; this device answers only after 10 minutes.
		TestPlatform.await(() -> toasted(R.string.commandsendtimeout), 20000);
		// The waiting dialog is closed after the timeout.
		assertFalse(waiting());
	}

	@Test
	public void aDeviceThePlatformDoesNotKnowIsReportedNotOpened() throws Exception {
		// Device 10099 is unknown to the server, so every data request fails.
		select(10099, 165, "1-1-1-1-0");
		for (Class<? extends Activity> type : Arrays.asList(Setting.class, SettingRecord.class, WorkingMode.class)) {
			Activity screen = open(type);
			screen.findViewById(R.id.button_other_command_http).performClick();
			screen.findViewById(R.id.button_other_command_sms).performClick();
			// Only the latest toast is checked, which comes from the SMS button.
			assertTrue(toasted(R.string.getdataerror));
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
		// no upload time came in: the field starts empty, and confirming it asks again
		select(10099, 183, "");
		AlertDialog form = tap(open(Setting.class), R.string.work_model_custom);
		assertEquals("", field(form).getText().toString());
		confirm(form);
		// a number past int is out of range too
		form = ShadowAlertDialog.getLatestAlertDialog();
		// Eleven digits are more than Integer.MAX_VALUE (2147483647, ten digits) can hold.
		field(form).setText("99999999999");
		confirm(form);
		assertTrue(toasted(R.string.exceed_limit));
	}

	@Test
	public void workingModeOpensTheWorkingModePage() throws Exception {
		select(10001, 183, "1-1-1-1-0");
		WorkingMode screen = open(WorkingMode.class);
		// WorkingMode's HTTP button starts SMSDeviceCommand, which shows a working-mode page with
		// one row.
		screen.findViewById(R.id.button_other_command_http).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		SMSDeviceCommand page = Robolectric.buildActivity(SMSDeviceCommand.class, started).setup().get();
		assertEquals(screen.getString(R.string.working_mode), ((TextView) page.findViewById(R.id.textView_Title)).getText().toString());
		assertEquals(1, ((ListView) page.findViewById(R.id.listView)).getAdapter().getCount());
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row at this position and reads the TextView with this id.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
