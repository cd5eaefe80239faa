/*
 * Robolectric tests of the Home screen and the Main tab host, each run against a platform server
 * that is started before the test and stopped after it. The first test signs in by plate. It then
 * checks the device name header, the started Alert service, where the list items lead, and the
 * back-key exit, which stops that service and kills the process. The second test uses account user
 * id 1 and filters DeviceList by online and offline. It checks that tapping a device makes it
 * current, returns Main to tab 0, and shows the new name once Home resumes. AppSettings is one
 * instance per application, so values set in one step carry into every screen opened after it.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.whze.R;
import com.fw.whze.TestPlatform;
import com.fw.whze.service.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTabHost;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test gets a fresh server.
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

	@Test
	public void showsTheDeviceStartsAlertOpensItsScreensAndExits() {
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setDeviceName("Van 2");
		// Counts the rows before setLoginType(1) runs, to compare with the plate list later; the
		// activity built here is only used for this count.
		int afterAccountSignIn = ((ListView) Robolectric.setupActivity(Home.class).findViewById(R.id.listView)).getCount();
		// Login type 1 is what a plate sign-in stores (LoginTest reads it back as 1); the next
		// Home must be built after this so its list reflects it.
		settings.setLoginType(1);
		Home home = Robolectric.setupActivity(Home.class);
		assertEquals("Van 2", ((TextView) home.findViewById(R.id.textView_device)).getText().toString());
		// getNextStartedService removes this entry, so the later stopped-service check sees the
		// stop and not this start.
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

		ListView list = (ListView) home.findViewById(R.id.listView);
		// performItemClick needs a row view; getView with a null convertView builds a fresh one
		// for position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(DeviceMessage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// a plate sign-in has no account info
		assertEquals(afterAccountSignIn - 1, list.getCount());
		// Starts at 1 because row 0 was checked above; no remaining row may open the UserInfo
		// account screen.
		for (int i = 1; i < list.getCount(); i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			assertNotEquals(UserInfo.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		// Back does not finish Home directly; it opens a confirm dialog, read below.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.sure_to_exit), shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive click before the service
		// stop and the process kill are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void aDeviceTappedInTheListBecomesCurrentAndMainShowsHome() throws Exception {
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		// User id 1 is the account that LoginTest signs in as "demo".
		settings.setUserId(1);
		Main main = Robolectric.setupActivity(Main.class);
		// keys other than back, such as volume, go on to the default handling
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		TabHost tabs = main.getTabHost();
		ShadowTabHost shadow = Shadow.extract(tabs);
		// The four tags Main must register; getSpecByTag gives null for a missing one.
		for (String tag : new String[] {"tab_home", "tab_list", "tab_monitoring", "tab_message"}) {
			assertTrue(shadow.getSpecByTag(tag) != null);
		}
		// Kept as a controller so it can be paused and resumed later, which makes Home read the
		// current device again.
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		tabs.setCurrentTab(1);

		DeviceList devices = Robolectric.setupActivity(DeviceList.class);
		ListView list = (ListView) devices.findViewById(R.id.listView);
		devices.findViewById(R.id.button_refresh).performClick();
		// The account has four devices; the filters below split them into three online and one
		// offline.
		TestPlatform.await(() -> list.getAdapter().getCount() == 4);
		devices.findViewById(R.id.button_online).performClick();
		assertEquals(3, list.getAdapter().getCount());
		devices.findViewById(R.id.button_offline).performClick();
		assertEquals(1, list.getAdapter().getCount());

		// With the offline filter on, row 0 is the only device, Bike 4 with id 10004.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(10004, settings.getDeviceId());
		assertEquals("Bike 4", settings.getDeviceName());
		// Main switches back to tab 0 some time after the tap, so the test waits instead of
		// asserting at once.
		TestPlatform.await(() -> tabs.getCurrentTab() == 0);
		ShadowTabHost.ShadowTabSpec current = Shadow.extract(shadow.getCurrentTabSpec());
		assertEquals(Home.class.getName(), current.getContentAsIntent().getComponent().getClassName());
		// The header shows the old name until Home resumes; pausing and then resuming makes it
		// show Bike 4.
		home.pause().resume();
		assertEquals("Bike 4", ((TextView) home.get().findViewById(R.id.textView_device)).getText().toString());
	}
}
