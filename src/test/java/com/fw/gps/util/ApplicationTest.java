/*
 * Checks three things about the Application that Robolectric builds from the manifest: its static
 * getInstance returns that same object, start-up has initialised the ImageLoader singleton, and
 * mapManager has been created.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	@Test
	public void startsWithImageLoaderAndTheMapManager() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		assertSame(app, Application.getInstance());
		assertTrue(ImageLoader.getInstance().isInited());
		assertTrue(app.mapManager != null);
	}
}
