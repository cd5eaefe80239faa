/*
 * Runs WebServiceClient against a stub platform server that is started for each test and stopped
 * afterwards. The login helper posts a Login call and waits until its listener has added one
 * result, which the tests then read from results.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertNull;

import android.content.Context;

import com.fw.whze.TestPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {
	private Context context;
	private PlatformServer server;
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		server = TestPlatform.start(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void login(String name, String pass) throws Exception {
		WebServiceClient client = new WebServiceClient(context, 0, false, "Login");
		client.addListener(new WebServiceClient.ResultListener() {
			@Override
			public void onResult(String methodName, int code, String result) {
				results.add(result);
			}
		});
		HashMap<String, Object> params = new HashMap<>();
		params.put("Name", name);
		params.put("Pass", pass);
		params.put("LoginType", 0);
		client.post(params);
		TestPlatform.await(() -> results.size() == 1);
	}

	@Test
	public void theWorkerThreadEndsWithItsRequest() throws Exception {
		List<Thread> workers = new ArrayList<>();
		WebServiceClient client = new WebServiceClient(context, 0, false, "Login");
		// Records the thread the callback runs on. The wait below ends only once that thread has
		// finished, so a worker that lingers after its request fails the test.
		client.addListener((methodName, code, result) -> workers.add(Thread.currentThread()));
		client.postWithCallback(new HashMap<>());
		TestPlatform.await(() -> workers.size() == 1 && !workers.get(0).isAlive());
	}

	@Test
	public void aServerThatDoesNotAnswerGivesNull() throws Exception {
		// Stopping the server first makes the request fail; the listener is still called, and the
		// result it gets is null.
		server.stop();
		login("demo", "123456");
		assertNull(results.get(0));
	}
}
