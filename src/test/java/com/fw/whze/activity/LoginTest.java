/*
 * Robolectric tests of Login against a platform server that is started for each test. They cover
 * account sign-in on tab 1, plate sign-in on tab 0, the toasts for bad input and server refusals,
 * and the map type spinner. signIn fills the form, taps login and waits for the next started
 * activity, leaving the activity in the login field for later assertions. Results are read back
 * through AppSettings, and a second Login is built to see what the first one saved.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private PlatformServer server;
	/**
	 * Set by signIn or by the test body, so assertions can reach the same activity after the
	 * click.
	 */
	private Login login;

	@Before
	public void setUp() {
		server = TestPlatform.start(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Tab 0 is the plate form and tab 1 the account form, as the tests use them. The result is the
	 * first intent Login starts after the click.
	 */
	private Intent signIn(int tab, String account, String password, boolean remember) throws Exception {
		login = Robolectric.setupActivity(Login.class);
		login.getTabHost().setCurrentTab(tab);
		((EditText) login.findViewById(R.id.editText_UserName)).setText(account);
		((EditText) login.findViewById(R.id.editText_Password)).setText(password);
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(remember);
		login.findViewById(R.id.button_login).performClick();
		// A one-element array lets the lambda store the intent, since a lambda may only capture
		// effectively final locals.
		final Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the intent as soon as one is non-null.
		TestPlatform.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void accountSignInLandsOnMainAndIsRemembered() throws Exception {
		Intent next = signIn(1, "demo", "123456", true);
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// Login finishes itself after success, so back from Main does not return to it.
		assertTrue(login.isFinishing());
		AppSettings settings = AppSettings.getInstance(login);
		assertEquals(1, settings.getUserId());
		// The account's device 10001, "Truck 1", becomes the current device.
		assertEquals(10001, settings.getDeviceId());
		assertEquals("Truck 1", settings.getDeviceName());

		// Remember was checked, so a fresh Login refills both fields and the box.
		Login again = Robolectric.setupActivity(Login.class);
		assertEquals("demo", ((EditText) again.findViewById(R.id.editText_UserName)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.editText_Password)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox_Remember)).isChecked());
	}

	@Test
	public void plateSignInLandsOnHome() throws Exception {
		Intent next = signIn(0, "SZA1002", "123456", false);
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		AppSettings settings = AppSettings.getInstance(login);
		// A plate sign-in stores login type 1, user id 0 and an empty username, with the plate's
		// device 10002 "Van 2" as current.
		assertEquals(1, settings.getLoginType());
		assertEquals(0, settings.getUserId());
		assertEquals(10002, settings.getDeviceId());
		assertEquals("Van 2", settings.getDeviceName());
		assertEquals("", settings.getUsername());
	}

	@Test
	public void toastsForEmptyFieldsWrongPasswordAndNoDevice() throws Exception {
		login = Robolectric.setupActivity(Login.class);
		EditText account = (EditText) login.findViewById(R.id.editText_UserName);
		EditText password = (EditText) login.findViewById(R.id.editText_Password);
		login.getTabHost().setCurrentTab(1);
		// Both fields are empty and the account is checked first; the toast comes without any
		// server call, so there is no await.
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.username_cannot_be_null), ShadowToast.getTextOfLatestToast());
		account.setText("demo");
		login.findViewById(R.id.button_login).performClick();
		assertEquals(login.getString(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());

		// From here the form passes the local checks, so each click goes to the server and the
		// toast comes later, hence awaitToast.
		password.setText("wrong");
		login.findViewById(R.id.button_login).performClick();
		awaitToast(login.getString(R.string.username_or_password_error));
		// "empty" with password 123456 passes the password check but owns no devices, so the
		// nodevice toast shows and no screen opens.
		account.setText("empty");
		password.setText("123456");
		login.findViewById(R.id.button_login).performClick();
		awaitToast(login.getString(R.string.nodevice));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void theMapSpinnerSavesTheMapType() {
		login = Robolectric.setupActivity(Login.class);
		((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, AppSettings.getInstance(login).getMapType());
		// A fresh Login turns the stored 3 back into position 2, and building it leaves the saved
		// type unchanged.
		Login again = Robolectric.setupActivity(Login.class);
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinner_mapType)).getSelectedItemPosition());
		assertEquals(3, AppSettings.getInstance(login).getMapType());
	}

	private void awaitToast(String text) throws Exception {
		// Compares the whole text of the latest toast on each check, so an earlier toast with
		// other text does not end the wait.
		TestPlatform.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
