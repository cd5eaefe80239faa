package com.fw.whze.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fw.gps.util.AppSettings;
import com.fw.whze.TestPlatform;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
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
	private Application app;
	private AppSettings settings;
	private ServiceController<Alert> controller;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestPlatform.start(app);
		settings = AppSettings.getInstance(app);
		settings.setUserId(1);
		String devices = "[{\"id\":10001,\"name\":\"Truck 1\"},{\"id\":10003,\"name\":\"Car 3\"}]";
		((com.fw.gps.util.Application) app).saveArray(new JSONArray(devices), "{\"arr\":" + devices + "}");
		notifications = shadowOf(manager());
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
	}

	/** Starts the service as if it had already seen the warnings up to 7 (the stand-in holds 1 to 9). */
	private void start() throws Exception {
		controller = Robolectric.buildService(Alert.class).create();
		lastId().setInt(controller.get(), 7);
		controller.startCommand(0, 1);
	}

	private Field lastId() throws Exception {
		Field field = Alert.class.getDeclaredField("lastId");
		field.setAccessible(true);
		return field;
	}

	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void tick() {
		app.sendBroadcast(new Intent(app.getPackageName() + ".MService"));
	}

	private void runFor(long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void notifiesEachNewWarningOnceWithTheDeviceName() throws Exception {
		settings.setAlertEnabled(true);
		start();
		TestPlatform.await(() -> notifications.getNotification(8) != null);
		Notification sos = notifications.getNotification(8);
		assertEquals("Car 3SOS alarm", sos.extras.getString(Notification.EXTRA_TITLE));

		tick();
		TestPlatform.await(() -> notifications.getNotification(9) != null);
		assertEquals("Truck 1Overspeed alarm", notifications.getNotification(9).extras.getString(Notification.EXTRA_TITLE));
		manager().cancelAll();
		tick();
		runFor(500);
		assertEquals(0, notifications.size());
		assertEquals(9, lastId().getInt(controller.get()));
		assertEquals("Notification_Sound_Vibration",
				manager().getNotificationChannel("Notification_Sound_Vibration").getName().toString());
	}

	@Test
	public void sendsNothingWithAlertsOff() throws Exception {
		settings.setAlertEnabled(false);
		start();
		tick();
		runFor(500);
		assertNull(notifications.getNotification(8));
		assertEquals(7, lastId().getInt(controller.get()));
	}
}
