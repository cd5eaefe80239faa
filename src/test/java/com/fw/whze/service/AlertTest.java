/*
 * Checks the notifications the Alert service raises for warnings. alarmAfterSignIn sets
 * AppSettings as a sign-in would and saves a device list. It opens Home, which asks for the
 * service, then writes a copy of stubs/platform-data.json with one extra SOS warning to a temp
 * file named by the platform.data system property. Next it starts the server, builds the service
 * from Home's started intent, and broadcasts the MService action until notification 12 appears.
 * The login type decides the notification's title and target activity. tearDown destroys the
 * service, stops the server and clears the property.
 */
package com.fw.whze.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fw.gps.util.AppSettings;
import com.fw.whze.TestPlatform;
import com.fw.whze.activity.DeviceMessage;
import com.fw.whze.activity.Home;
import com.fw.whze.activity.Main;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	private PlatformServer server;
	/**
	 * Both fields are set inside alarmAfterSignIn, which tearDown counts on.
	 */
	private ServiceController<Alert> controller;

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
		System.clearProperty("platform.data");
	}

	/**
	 * Signs in as Login does, opens Home, which starts the Alert service, and waits for the notification of
	 * Car 3's SOS warning, which the stand-in's data makes fall due 3 s after it starts.
	 */
	private Notification alarmAfterSignIn(int loginType, int id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppSettings settings = AppSettings.getInstance(app);
		settings.setLoginType(loginType);
		// A user id is stored only for an account sign-in (type 0); a plate sign-in leaves it 0.
		settings.setUserId(loginType == 0 ? id : 0);
		settings.setDeviceId(id);
		settings.setAlertEnabled(true);
		settings.setAlertSoundEnabled(true);
		settings.setAlertVibrationEnabled(true);
		String devices = "[{\"id\":10001,\"name\":\"Truck 1\"},{\"id\":10003,\"name\":\"Car 3\"}]";
		((com.fw.gps.util.Application) app).saveArray(new JSONArray(devices), "{\"arr\":" + devices + "}");
		// Home starts Alert; the started service intent is picked up below with
		// getNextStartedService.
		Robolectric.setupActivity(Home.class);

		JSONObject data = new JSONObject(new String(Files.readAllBytes(Path.of("stubs/platform-data.json")), UTF_8));
		// The warning's id 12 is the id that getNotification(12) looks up below.
		data.getJSONArray("warnings").put(new JSONObject("{\"id\":12,\"deviceID\":10003,\"type\":\"sos\",\"inSeconds\":3}"));
		Path file = Files.createTempFile("platform-data", ".json");
		Files.write(file, data.toString().getBytes(UTF_8));
		// Set before the server starts, so the server serves the edited data.
		System.setProperty("platform.data", file.toString());
		server = TestPlatform.start(app);
		// startCommand(0, 1) passes flags 0 and start id 1.
		controller = Robolectric.buildService(Alert.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		TestPlatform.await(() -> {
			// Broadcasts the action on every poll, with 200 ms between polls, until the warning's
			// notification exists.
			app.sendBroadcast(new Intent(app.getPackageName() + ".MService"));
			Thread.sleep(200);
			return notifications.getNotification(12) != null;
		});
		assertEquals(2, notifications.size()); // the service's own and the warning's
		return notifications.getNotification(12);
	}

	private static String opens(Notification notification) {
		// The activity named in the notification's content intent is the screen a tap opens.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void aWarningDueAfterAnAccountSignInIsNotifiedWithItsDeviceAndOpensMain() throws Exception {
		Notification sos = alarmAfterSignIn(0, 1);
		// After an account sign-in the title is the device name followed directly by "SOS alarm".
		assertEquals("Car 3SOS alarm", sos.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Main.class.getName(), opens(sos));
		NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel the warning uses is the one named for sound and vibration, both of which
		// were enabled above.
		assertEquals("Notification_Sound_Vibration", manager.getNotificationChannel(sos.getChannelId()).getName().toString());
	}

	@Test
	public void afterAPlateSignInItOpensDeviceMessage() throws Exception {
		Notification sos = alarmAfterSignIn(1, 10003);
		// After a plate sign-in the title carries no device name, and a tap opens DeviceMessage.
		assertEquals("SOS alarm", sos.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(DeviceMessage.class.getName(), opens(sos));
	}
}
