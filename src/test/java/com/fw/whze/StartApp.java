/*
 * Launches the app under Robolectric against a local PlatformServer and shows what comes up. The
 * server starts first and its URL is stored in AppSettings before any activity exists. Then the
 * launcher activity is resolved from the package manager, built through setup, and the main looper
 * is idled. Finally the visible texts are printed and the decor view is rendered to a PNG. The
 * three shadow classes registered in @Config replace Robolectric's default shadows for the tab
 * classes.
 */
package com.fw.whze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import stub.platform.PlatformServer;

/**
 * Starts the app in its host (not a test; run on demand, see README "Start"): the platform stand-in
 * on a free loopback port, the service URL pointed at it, then the activity the manifest names as
 * launcher. Prints the texts on screen and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StartApp.RealTabActivity.class, StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class StartApp {
	/** Robolectric fakes tab hosts by default; these let the real ones draw their tabs. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Port 0 lets the server take a free port, so the URL has to be read back from url()
		// rather than written as a fixed address.
		PlatformServer server = PlatformServer.start(0);
		AppSettings.getInstance(app).setServiceUrl(server.url());
		System.out.println("platform stand-in: " + server.url());

		// The query is limited to this package, and get(0) takes the first launcher match; it
		// throws if the manifest declares no launcher activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		// The resolved class name is set on the same intent, so the activity receives the intent a
		// real launcher would send.
		launch.setClassName(app, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		// Idling runs work the activity posted during startup, so text filled in after launch is
		// included in the dump and the screenshot.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("started " + launcher.activityInfo.name + ", on screen:");
		View screen = activity.getWindow().getDecorView();
		print(screen);

		// The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist for the stream to open.
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
		server.stop();
	}

	// Walks the view tree depth first, printing each TextView (including subclasses such as
	// buttons and edit fields). An invisible or gone view is skipped together with everything
	// under it. An empty field prints its hint in brackets, so a blank field hinted "Name" appears
	// as "[Name]", and one with no hint appears as "[null]".
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
