/*
 * Robolectric tests of Navigation and NavigationView, which open a place search around the phone's
 * last fix, and of OfflineMap, which downloads, pauses, resumes, updates and removes a city map.
 * searchHospital sets the map type, puts one fix on both the GPS and network providers, taps
 * Hospital, and builds NavigationView from the started intent. The offline test moves the main
 * looper clock with seconds(n) to advance the download. No platform server is started in this
 * file.
 */
package com.fw.whze.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.fw.gps.util.AppSettings;
import com.fw.map.coord.CoordinateConverter;
import com.fw.whze.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Nearby places around the phone's fix, and Baidu offline maps through the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NavigationOfflineMapTest {

	/** Opens Navigation on a map type with the phone at Futian Depot and taps "Hospital". */
	private NavigationView searchHospital(int mapType) {
		Context context = RuntimeEnvironment.getApplication();
		// Set before the screen is built: type 2 gives the Baidu URL and type 1 the Google one.
		AppSettings.getInstance(context).setMapType(mapType);
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same last known location, so the screen finds it whichever
		// provider it asks.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location me = new Location(provider);
			me.setLatitude(22.5333);
			me.setLongitude(114.055);
			shadowOf(manager).setLastKnownLocation(provider, me);
		}
		Navigation screen = Robolectric.setupActivity(Navigation.class);
		// Runs the work posted while the screen starts, so the fix is in place before the tap.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.button_hospital).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(NavigationView.class.getName(), intent.getComponent().getClassName());
		NavigationView page = Robolectric.buildActivity(NavigationView.class, intent).setup().get();
		assertEquals("Hospital", ((TextView) page.findViewById(R.id.textView_Title)).getText().toString());
		// The web view must load exactly the url extra it was given.
		assertEquals(intent.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		return page;
	}

	@Test
	public void navigationOpensANearbySearchAroundMyFix() {
		// The converter takes longitude first and returns [lng, lat]: WGS-84 to GCJ-02, then
		// GCJ-02 to BD-09.
		double[] gcj = CoordinateConverter.wgs84ToGcj02(114.055, 22.5333);
		double[] bd = CoordinateConverter.gcj02ToBd09(gcj[0], gcj[1]);
		// Each BD-09 value is cut to six decimals toward zero: times 1e6, cast to int, then
		// divided back, so 22.53391234 becomes 22533912 and then 22.533912. Latitude comes first.
		assertEquals("http://api.map.baidu.com/place/search?query=Hospital&location=" + (double) (int) (bd[1] * 1e6) / 1000000
				+ "," + (double) (int) (bd[0] * 1e6) / 1000000 + "&coord_type=bd09ll&radius=1500&output=html",
				searchHospital(2).getIntent().getStringExtra("url"));
		// The Google URL uses the raw fix, latitude then longitude, with no conversion, at zoom
		// 13.5.
		assertEquals("https://www.google.com/maps/search/Hospital/@22.5333,114.055,13.5z",
				searchHospital(1).getIntent().getStringExtra("url"));

		// the search site gets the phone's location; a site that a link leads to does not
		WebChromeClient chrome = shadowOf((WebView) searchHospital(2).findViewById(R.id.webView)).getWebChromeClient();
		List<Boolean> granted = new ArrayList<>();
		// Each callback records its allow flag: true for the Baidu search origin, false for
		// another origin.
		chrome.onGeolocationPermissionsShowPrompt("http://api.map.baidu.com/", (origin, allow, retain) -> granted.add(allow));
		chrome.onGeolocationPermissionsShowPrompt("https://ads.example/", (origin, allow, retain) -> granted.add(allow));
		assertEquals(Arrays.asList(true, false), granted);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void seconds(int n) {
		// idleFor moves the main looper's clock n seconds and runs every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	@Test
	public void offlineMapDownloadsPausesUpdatesAndRemovesACity() {
		OfflineMap screen = Robolectric.setupActivity(OfflineMap.class);
		ListView cities = (ListView) screen.findViewById(R.id.allcitylist);
		ListView local = (ListView) screen.findViewById(R.id.localmaplist);
		// Ten cities are offered; row 3 is Shenzhen at 35.0M, and nothing is stored locally yet.
		assertEquals(10, cities.getAdapter().getCount());
		assertEquals("Shenzhen", text(row(cities, 3), R.id.textView_title));
		assertEquals("35.0M", text(row(cities, 3), R.id.textView_size));
		assertEquals(0, local.getAdapter().getCount());

		cities.performItemClick(row(cities, 3), 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One running second gives 25%, so four running seconds reach 100%: one before the pause
		// and three after it.
		seconds(1);
		screen.findViewById(R.id.localButton).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.localmap_layout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.citylist_layout).getVisibility());
		assertEquals(1, local.getAdapter().getCount());
		assertEquals("Shenzhen", text(row(local, 0), R.id.title));
		assertEquals("25%", text(row(local, 0), R.id.ratio));

		// The start button toggles between pause and resume; two paused seconds leave the ratio at
		// 25%.
		row(local, 0).findViewById(R.id.start).performClick(); // pause
		seconds(2);
		assertEquals("25%", text(row(local, 0), R.id.ratio));
		row(local, 0).findViewById(R.id.start).performClick(); // go on
		seconds(3);
		Button start = (Button) row(local, 0).findViewById(R.id.start);
		assertEquals("100%", text(row(local, 0), R.id.ratio));
		// A finished map with no newer version disables the start button.
		assertFalse(start.isEnabled());

		// a newer map of the city, as the SDK marks it
		new MKOfflineMap().getUpdateInfo(340).update = true;
		// The row is fetched again because each getView call builds a fresh view; with the update
		// flag set, start is enabled again.
		start = (Button) row(local, 0).findViewById(R.id.start);
		assertTrue(start.isEnabled());
		start.performClick(); // update: removed and downloaded again
		seconds(1);
		// One second after the update starts the ratio is 25% again, so the download restarted
		// from zero.
		assertEquals("25%", text(row(local, 0), R.id.ratio));

		row(local, 0).findViewById(R.id.remove).performClick();
		// Remove empties the local list at once, with no idle needed.
		assertEquals(0, local.getAdapter().getCount());
	}
}
