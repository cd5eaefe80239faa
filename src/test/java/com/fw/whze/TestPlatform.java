package com.fw.whze;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fw.gps.util.AppSettings;

import java.util.concurrent.Callable;

import stub.platform.PlatformServer;

/**
 * Starts the platform stand-in on a free loopback port, points the app at it, and waits for replies.
 */
public class TestPlatform {
	/**
	 * Port 0 picks a free loopback port, so tests don't clash over a fixed one.
	 */
	public static PlatformServer start(Context context) {
		PlatformServer server = PlatformServer.start(0);
		AppSettings.getInstance(context).setServiceUrl(server.url());
		return server;
	}

	/** Runs the main looper until the condition holds; the web client answers from its own threads. */
	public static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 10000);
	}

	/** The same, with a time limit of its own for a job that takes longer than 10 s. */
	public static void await(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Each round idles the main looper so callbacks posted from client threads run, then
		// checks, then sleeps 20 ms; an exception from the condition ends the wait.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
