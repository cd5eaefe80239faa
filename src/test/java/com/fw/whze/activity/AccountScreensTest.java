/*
 * Drives the account screens (UserInfo, Password, AlarmSet and DeviceInfo) against a
 * PlatformServer started for each test. Each test first writes the sign-in fields into AppSettings
 * through signedIn, then builds a screen with Robolectric, clicks and types into its views, and
 * uses TestPlatform.await to wait for replies that arrive asynchronously as text or toasts.
 * login() calls the Login method directly, so each test can check what the server now holds as
 * well as what the screen and the settings show.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformServer;

/** The account's details, its password, the pushed alarms and the current device's details. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private PlatformServer server;
	private AppSettings settings;

	@Before
	public void setUp() {
		// Started before every test and stopped after it, so each test talks to a server of its
		// own at the URL stored here.
		server = TestPlatform.start(RuntimeEnvironment.getApplication());
		settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Signed in as Login leaves it: account "demo" (type 0) or the plate of device 10002 (type 1). */
	private void signedIn(int loginType) {
		settings.setLoginType(loginType);
		// A plate sign-in stores user id 0; the device id is the one the sign-in belongs to.
		settings.setUserId(loginType == 0 ? 1 : 0);
		settings.setDeviceId(loginType == 0 ? 10001 : 10002);
	}

	/** The stand-in's Login reply, sent as Login sends it. */
	private JSONObject login(String name, String pass, int loginType) throws Exception {
		// The listener fills the single-element array when the reply arrives, and await polls it
		// on the test thread until it is non-null.
		final String[] reply = new String[1];
		WebServiceClient client = new WebServiceClient(RuntimeEnvironment.getApplication(), 0, false, "Login");
		client.addListener(new WebServiceClient.ResultListener() {
			public void onResult(String method, int code, String result) {
				reply[0] = result;
			}
		});
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Name", name);
		params.put("Pass", pass);
		params.put("LoginType", loginType);
		client.post(params);
		// If no reply arrives within 10 s, await fails the test with "timed out".
		TestPlatform.await(() -> reply[0] != null);
		// In these tests the reply's "state" is 0 for an accepted sign-in and 1 for a refused one.
		return new JSONObject(reply[0]);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Any toast satisfies this wait, so callers reset ShadowToast before the click; otherwise a
	 * toast left over from earlier would end the wait at once.
	 */
	private static void awaitToast() throws Exception {
		TestPlatform.await(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void userInfoShowsTheAccount() throws Exception {
		signedIn(0);
		UserInfo screen = Robolectric.setupActivity(UserInfo.class);
		// The address is used as the sign that the account reply has been shown before the fields
		// are read.
		TestPlatform.await(() -> text(screen, R.id.textView_address).length() > 0);
		assertEquals("Demo Logistics Co.", text(screen, R.id.textView_customername));
		assertEquals("demo", text(screen, R.id.textView_username));
		assertEquals("Li Lei", text(screen, R.id.textView_contact));
		assertEquals("13800000000", text(screen, R.id.textView_contactphone));
		assertEquals("demo@example.com", text(screen, R.id.textView_email));
		assertEquals("1 Shennan Road, Futian, Shenzhen", text(screen, R.id.textView_address));
	}

	private Password changePassword(String old, String neu, String confirm) {
		Password screen = Robolectric.setupActivity(Password.class);
		type(screen, R.id.editText_password, old);
		type(screen, R.id.editText_newpassword, neu);
		type(screen, R.id.editText_newpassword2, confirm);
		// Reset just before the click, so the toast that tests read comes from this save.
		ShadowToast.reset();
		screen.findViewById(R.id.button_save).performClick();
		return screen;
	}

	@Test
	public void passwordChangeMakesTheNextSignInNeedTheNewOne() throws Exception {
		signedIn(0);
		// With remembering on, a successful change is expected to replace the stored password, as
		// asserted below.
		settings.setRemembered(true);
		Password screen = changePassword("123456", "secret7", "secret7");
		awaitToast();
		assertEquals(screen.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals("secret7", settings.getPassword());
		// The server now refuses the old password (state 1) and accepts the new one (state 0).
		assertEquals(1, login("demo", "123456", 0).getInt("state"));
		assertEquals(0, login("demo", "secret7", 0).getInt("state"));
	}

	@Test
	public void wrongOldPasswordIsRefused() throws Exception {
		signedIn(1);
		Password screen = changePassword("654321", "secret7", "secret7");
		awaitToast();
		assertEquals(screen.getString(R.string.change_password_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// The plate sign-in still works with the unchanged password, so the refused change altered
		// nothing on the server.
		assertEquals(0, login("SZA1002", "123456", 1).getInt("state"));

		server.stop(); // a failed call is a failure too
		// Even with valid passwords, the call cannot reach a server, and the screen must show the
		// same fail message.
		Password offline = changePassword("123456", "secret7", "secret7");
		TestPlatform.await(() -> offline.getString(R.string.change_password_fail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tooShortNewPasswordIsRefusedOnTheScreen() throws Exception {
		signedIn(1);
		Password screen = changePassword("123456", "abc12", "abc12");
		// The toast is read straight after the click with no wait, so the 5-character password is
		// rejected on the screen itself.
		assertEquals(screen.getString(R.string.new_password_length_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, login("SZA1002", "123456", 1).getInt("state"));
	}

	@Test
	public void alarmSetSavesOnTheDeviceOfAPlateSignIn() throws Exception {
		signedIn(1);
		// Starts with all eleven dash-separated flags set to 1; after the clicks below, the first
		// five are expected to be 0.
		settings.setWarnStr("1-1-1-1-1-1-1-1-1-1-1");
		settings.setAlertEnabled(true);
		settings.setAlertSoundEnabled(true);
		AlarmSet screen = Robolectric.setupActivity(AlarmSet.class);
		CheckBox alert = (CheckBox) screen.findViewById(R.id.checkBox_alarmAlert);
		CheckBox sound = (CheckBox) screen.findViewById(R.id.checkBox_alertSound);
		assertTrue(alert.isChecked() && sound.isChecked() && sound.isEnabled());
		screen.findViewById(R.id.checkBox_alarmSOS).performClick();
		screen.findViewById(R.id.checkBox_alarmOffline).performClick();
		// Unchecking the alert box also unchecks and disables the sound box.
		alert.performClick();
		assertFalse(sound.isChecked() || sound.isEnabled());
		screen.findViewById(R.id.button_save).performClick();
		awaitToast();
		assertEquals(screen.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
		assertEquals("0-0-0-0-0-1-1-1-1-1-1", settings.getWarnStr());
		assertFalse(settings.isAlertEnabled() || settings.isAlertSoundEnabled());
		// The flags are saved on the device of the plate sign-in, while the account's own flags in
		// userInfo stay all 1.
		assertEquals("0-0-0-0-0-1-1-1-1-1-1", login("SZA1002", "123456", 1).getJSONObject("deviceInfo").getString("warnStr"));
		assertEquals("1-1-1-1-1-1-1-1-1-1-1", login("demo", "123456", 0).getJSONObject("userInfo").getString("warnStr"));
	}

	private DeviceInfo openDevice() throws Exception {
		signedIn(1);
		DeviceInfo screen = Robolectric.setupActivity(DeviceInfo.class);
		// The ICCID is filled in from the device reply, so waiting for it means the screen has
		// loaded.
		TestPlatform.await(() -> text(screen, R.id.textView_ICCID).length() > 0);
		return screen;
	}

	private void save(DeviceInfo screen, String plate) throws Exception {
		type(screen, R.id.editText_devicecarno, plate);
		ShadowToast.reset();
		screen.findViewById(R.id.button_save).performClick();
		awaitToast();
	}

	@Test
	public void deviceInfoEditsAndSavesTheDevice() throws Exception {
		DeviceInfo screen = openDevice();
		assertEquals("Van 2", text(screen, R.id.textView_devicename));
		assertEquals("SZA1002", text(screen, R.id.textView_devicecarno));
		assertEquals("GT104 vehicle tracker", text(screen, R.id.textView_devicemodel));
		// On this screen the first save click switches to edit mode and shows the edit fields; the
		// click inside save() then saves and hides them again.
		screen.findViewById(R.id.button_save).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.editText_devicename).getVisibility());
		type(screen, R.id.editText_devicename, "Van 2B");
		type(screen, R.id.editText_devicecontact, "Zhao Min");
		save(screen, "SZB2002");
		assertEquals(screen.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.editText_devicename).getVisibility());
		assertEquals("SZB2002", text(screen, R.id.textView_devicecarno));

		// A newly built screen reads the device from the server again, which proves that the edits
		// were stored there and not only shown.
		DeviceInfo again = openDevice();
		assertEquals("Van 2B", text(again, R.id.textView_devicename));
		assertEquals("Zhao Min", text(again, R.id.textView_devicecontact));
		assertEquals("SZB2002", text(again, R.id.textView_devicecarno));
	}

	@Test
	public void deviceInfoRefusesAPlateOfAnotherDevice() throws Exception {
		DeviceInfo screen = openDevice();
		screen.findViewById(R.id.button_save).performClick();
		// The plate already belongs to another device, so the save is refused. The plate field
		// stays editable, and reopening the screen still shows the old plate.
		save(screen, "SZA1001");
		assertEquals(screen.getString(R.string.carno_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.editText_devicecarno).getVisibility());
		assertEquals("SZA1002", text(openDevice(), R.id.textView_devicecarno));
	}
}
