/*
 * Exercises the SMS device screens under Robolectric with no server. The tests add a device
 * through SMSDeviceAdd, see it in SMSDeviceList, open it and delete it; check the add form's
 * refusals; edit from SMSDevice's menu and check the intents its buttons start; check
 * SMSDeviceRecords' per-IMEI list; and check SMSPassword's rules. State passes through DeviceDao,
 * SendDao and AppSettings on the application context. Each test seeds the rows it needs, and the
 * screens are built by hand from the intents the previous screen started.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.db.DeviceDao;
import com.fw.gps.db.SendDao;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.model.SendRecord;
import com.fw.gps.util.AppSettings;
import com.fw.whze.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SMSDeviceScreensTest {
	/**
	 * The application context, used for the DAOs, AppSettings and string lookups.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void addsListsOpensAndDeletesADevice() {
		// The controller is kept so the list can be paused and resumed after the add.
		ActivityController<SMSDeviceList> controller = Robolectric.buildActivity(SMSDeviceList.class).setup();
		SMSDeviceList list = controller.get();
		list.findViewById(R.id.button_new).performClick();
		// Robolectric records started activities instead of launching them, so the test builds
		// SMSDeviceAdd itself from this intent.
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(SMSDeviceAdd.class.getName(), add.getComponent().getClassName());
		// The last argument is the spinner position, used as the device type.
		SMSDeviceAdd form = fill(add, "Car", "111", "5550001", 2);
		form.findViewById(R.id.button_Confirm).performClick();
		// A finishing form means the device passed its checks and was saved.
		assertTrue(form.isFinishing());

		// The new device appears only after pause and resume, so the list reloads from DeviceDao
		// when it resumes.
		controller.pause().resume();
		ListView listView = (ListView) list.findViewById(R.id.listView);
		assertEquals(1, listView.getAdapter().getCount());
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("Car", text(row, R.id.list_item_textView_Name));
		// The status column of a row shows the SIM number, not a state.
		assertEquals("5550001", text(row, R.id.list_item_textView_Status));

		listView.performItemClick(row, 0, 0);
		DeviceInfo opened = (DeviceInfo) shadowOf(list).getNextStartedActivity().getSerializableExtra("device");
		// The click starts a screen carrying the saved DeviceInfo, with the IMEI and the type from
		// the form.
		assertEquals("111 2", opened.imei + " " + opened.devicetype);

		// The listener is called directly; it returns true and shows a confirmation dialog whose
		// positive button deletes.
		assertTrue(listView.getOnItemLongClickListener().onItemLongClick(listView, row, 0, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, listView.getAdapter().getCount());
		// Deleting removes the database row as well as the list entry.
		assertFalse(new DeviceDao(app).hasDevice("111"));
	}

	@Test
	public void refusesAnEmptyFieldAndAStoredImei() {
		new DeviceDao(app).insertDevices(Arrays.asList(new DeviceInfo("Car", "111", "5550001", 2)));
		// An empty SIM number is refused before any other check.
		SMSDeviceAdd form = fill(new Intent(), "Bag", "222", "", 1);
		form.findViewById(R.id.button_Confirm).performClick();
		assertEquals(app.getString(R.string.SIM_No_cannot_be_empty), ShadowToast.getTextOfLatestToast());

		// The IMEI 111 is already stored, so the form stays open and no second device is written.
		form = fill(new Intent(), "Bag", "111", "5550002", 1);
		form.findViewById(R.id.button_Confirm).performClick();
		assertEquals(app.getString(R.string.The_device_is_exists), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(1, new DeviceDao(app).getDevices().size());
	}

	@Test
	public void editsTheDeviceFromItsMenuAndOpensItsScreens() {
		new DeviceDao(app).insertDevices(Arrays.asList(new DeviceInfo("Car", "111", "5550001", 2)));
		// Reloaded from DeviceDao so the device carries the fields the database gives it.
		DeviceInfo car = new DeviceDao(app).getDevices().get(0);
		SMSDevice menu = Robolectric.buildActivity(SMSDevice.class, new Intent().putExtra("device", car)).setup().get();
		assertEquals("Car", text(menu.getWindow().getDecorView(), R.id.textView_Title));

		menu.findViewById(R.id.button_Edit).performClick();
		// Edit is started for a result; a form built from that intent disables the IMEI field.
		ShadowActivity.IntentForResult edit = shadowOf(menu).getNextStartedActivityForResult();
		SMSDeviceAdd form = Robolectric.buildActivity(SMSDeviceAdd.class, edit.intent).setup().get();
		assertFalse(form.findViewById(R.id.editText_IMEICode).isEnabled());
		((EditText) form.findViewById(R.id.editText_DeviceName)).setText("Van");
		form.findViewById(R.id.button_Confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The form's result intent is fed back to the menu, which then shows the new name in its
		// title.
		shadowOf(menu).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		assertEquals("Van", text(menu.getWindow().getDecorView(), R.id.textView_Title));
		assertEquals("Van", new DeviceDao(app).getDevices().get(0).name);

		// Each button's started intent is summarised as its class, its "type" extra (-1 when
		// absent) and the device name.
		int[] buttons = {R.id.button_Common, R.id.button_General, R.id.button_Records};
		String[] opened = new String[3];
		for (int i = 0; i < 3; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
			opened[i] = intent.getComponent().getShortClassName() + " " + intent.getIntExtra("type", -1)
					+ " " + ((DeviceInfo) intent.getSerializableExtra("device")).name;
		}
		// Common opens command page 0, General opens page 1, and Records opens SMSDeviceRecords
		// with no type, all for the renamed device.
		assertEquals("[.activity.SMSDeviceCommand 0 Van, .activity.SMSDeviceCommand 1 Van, .activity.SMSDeviceRecords -1 Van]",
				Arrays.toString(opened));
	}

	@Test
	public void listsTheDevicesSendsNewestFirstWithTitles() {
		SendDao sends = new SendDao(app);
		// Two of the three sends belong to IMEI 111; the screen lists only those two, newest
		// first, with titles looked up from the command text ("gpson" gives GPS_on and "123" gives
		// Real_time_location_query).
		sends.insertSend(send("111", "123"));
		sends.insertSend(send("222", "where"));
		sends.insertSend(send("111", "gpson"));
		SMSDeviceRecords records = Robolectric.buildActivity(SMSDeviceRecords.class,
				new Intent().putExtra("device", new DeviceInfo("Car", "111", "5550001", 4))).setup().get();
		ListView listView = (ListView) records.findViewById(R.id.listView);
		assertEquals(2, listView.getAdapter().getCount());
		assertEquals(app.getString(R.string.GPS_on), text(listView.getAdapter().getView(0, null, listView), R.id.list_item_textView_Name));
		assertEquals(app.getString(R.string.Real_time_location_query), text(listView.getAdapter().getView(1, null, listView), R.id.list_item_textView_Name));
	}

	@Test
	public void changesTheSmsPasswordAfterItsChecks() {
		SMSPassword screen = Robolectric.setupActivity(SMSPassword.class);
		// The starting password accepted is 123456. A wrong old password gives Password_error, and
		// a mismatched confirmation gives the other toast.
		assertEquals(app.getString(R.string.Password_error), changePassword(screen, "654321", "777", "777"));
		assertEquals(app.getString(R.string.Both_passwords_do_not_match_Try_again), changePassword(screen, "123456", "777", "778"));
		assertFalse(screen.isFinishing());
		changePassword(screen, "123456", "777", "777");
		assertTrue(screen.isFinishing());
		assertEquals("777", AppSettings.getInstance(app).getSmsPassword());

		// A fresh screen now accepts only 777 as the old password.
		screen = Robolectric.setupActivity(SMSPassword.class);
		assertEquals(app.getString(R.string.Password_error), changePassword(screen, "123456", "888", "888"));
		changePassword(screen, "777", "888", "888");
		assertEquals("888", AppSettings.getInstance(app).getSmsPassword());
	}

	/**
	 * An empty intent opens the form in add mode; the intent from the menu's edit button opens it
	 * in edit mode.
	 */
	private SMSDeviceAdd fill(Intent intent, String name, String imei, String mobile, int type) {
		SMSDeviceAdd form = Robolectric.buildActivity(SMSDeviceAdd.class, intent).setup().get();
		((EditText) form.findViewById(R.id.editText_DeviceName)).setText(name);
		((EditText) form.findViewById(R.id.editText_IMEICode)).setText(imei);
		((EditText) form.findViewById(R.id.editText_PhoneNumber)).setText(mobile);
		((Spinner) form.findViewById(R.id.spinner_DeviceType)).setSelection(type);
		return form;
	}

	private String changePassword(SMSPassword screen, String old, String password, String confirm) {
		((EditText) screen.findViewById(R.id.editText_Password)).setText(old);
		((EditText) screen.findViewById(R.id.editText_NewPassword)).setText(password);
		((EditText) screen.findViewById(R.id.editText_ConfirmPassword)).setText(confirm);
		screen.findViewById(R.id.button_Confirm).performClick();
		// This is the latest toast, which may come from an earlier call if this click shows none.
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static SendRecord send(String imei, String command) {
		SendRecord record = new SendRecord();
		record.imei = imei;
		// All three records share one time.
		record.time = "2024/01/01 10:00:00";
		record.command = command;
		return record;
	}
}
