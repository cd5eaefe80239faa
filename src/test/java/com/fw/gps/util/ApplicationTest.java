package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	@Test
	public void startsWithImageLoaderAndKeepsTheDeviceArray() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		assertSame(app, Application.getInstance());
		assertTrue(ImageLoader.getInstance().isInited());
		assertTrue(app.mapManager != null);

		JSONArray devices = new JSONArray("[{\"id\":7,\"name\":\"Car\"}]");
		app.saveArray(devices, "{\"arr\":[{\"id\":7,\"name\":\"Car\"}]}");
		assertEquals("{\"arr\":[{\"id\":7,\"name\":\"Car\"}]}", AppSettings.getInstance(app).getArrayJson());
		assertEquals(7, Application.getArray().getJSONObject(0).getInt("id"));
	}
}
