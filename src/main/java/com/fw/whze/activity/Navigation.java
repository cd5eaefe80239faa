/*
 * Lets the user pick a place category and opens a nearby search for it around the phone's
 * position. onCreate picks a location source from the map type setting: type 1 uses the platform
 * LocationManager, and any other value uses a Baidu LocationClient. onResume starts the chosen
 * source and onPause stops it; each listener stores the first fix it gets, shows a toast and then
 * stops its own updates. searchPlace reads that stored fix and builds a Baidu app intent, a Baidu
 * web URL or a Google Maps web URL, and the web ones open in NavigationView.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.fw.gps.util.AppSettings;
import com.fw.whze.R;

import java.io.File;
import java.util.List;

/**
 * Screen of place-category buttons that opens a nearby search around the phone's position. Map type
 * 1 uses the Android LocationManager and a Google Maps web search. Any other type uses the Baidu
 * LocationClient, with the Baidu app or its web search.
 */
public class Navigation extends Activity {

	/**
	 * Created only when the map type is not 1 and null otherwise, which is why onPause and
	 * onResume check it before use.
	 */
	LocationClient locationClient;
	/**
	 * Last Baidu fix in int microdegrees, set by LocationReceiver; searchPlace will not search
	 * while it is null.
	 */
	private GeoPoint currentPoint;
	private LocationManager locationManager;
	/**
	 * Network when enabled, else GPS, else null; with a null provider no updates are requested and
	 * lastLocation is never set.
	 */
	private String provider;
	/**
	 * Seeded from the provider's last known fix so a search can run before any update arrives; it
	 * may still be null.
	 */
	private Location lastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// map type 1 uses Google Maps with the system location service
		if (AppSettings.getInstance(Navigation.this).getMapType() != 1) {
			locationClient = new LocationClient(this.getApplicationContext());
			locationClient.registerLocationListener(bdListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			// bd09ll is the coordinate type that searchPlace later declares in its coord_type
			// parameter, so the two must change together.
			option.setCoorType("bd09ll");
			// Asks for a fix every 10 000 ms, but LocationReceiver stops the client after the
			// first one it gets.
			option.setScanSpan(10 * 1000);
			locationClient.setLocOption(option);
		} else {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are listed, and network is preferred over GPS.
			List<String> providers = locationManager.getProviders(true);
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			}
			if(provider != null) {
				lastLocation = locationManager.getLastKnownLocation(provider);
			}
		}


		findViewById(R.id.button_hospital).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Hospital));
			}
		});

		findViewById(R.id.button_parkinglot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Parkinglot));
			}
		});

		findViewById(R.id.button_stations).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Stations));
			}
		});

		findViewById(R.id.button_bank).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Bank));
			}
		});

		findViewById(R.id.button_food).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Food));
			}
		});

		findViewById(R.id.button_hotel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Hotel));
			}
		});

		findViewById(R.id.button_supermarket).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Supermarket));
			}
		});

		findViewById(R.id.button_resort).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Resort));
			}
		});

		findViewById(R.id.button_bus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchPlace(getResources().getString(R.string.Bus));
			}
		});

	}

	@Override
	protected void onPause() {
		if (locationClient != null){
			locationClient.stop();
		}
		if(locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (locationClient != null) {
			// Each resume restarts the Baidu client, so a new fix is taken even after the listener
			// stopped it.
			locationClient.start();
		}
		if(locationManager != null && provider != null) {
			// Requests updates at most every 3000 ms and after 1 m of movement; the listener
			// unregisters itself after the first one.
			locationManager.requestLocationUpdates(provider, 3000, 1, locationListener);
		}
		super.onResume();
	}


	private void searchPlace(String keyword){
		try {
			if (AppSettings.getInstance(this).getMapType() != 1) {
				// With no Baidu fix yet, the user is told to wait and nothing is opened.
				if (currentPoint == null) {
					Toast.makeText(Navigation.this, "等待定位,请稍候再试", 3 * 1000).show();
					return;
				}
				Intent intent;
				// Uses the Baidu app when a directory for its package exists under /data/data, and
				// otherwise the Baidu web search inside NavigationView.
				if(isInstalled("com.baidu.BaiduMap")) {
					// Coordinates go back from microdegrees to degrees, so latitude 30500000
					// becomes 30500000 / 1000000 = 30.5. The double cast comes before the
					// division; integer division would drop the fraction.
					String uriString = "intent://map/place/search?query="+keyword+"&location="+(double) currentPoint.getLatitudeE6() / 1000000+","+ (double) currentPoint.getLongitudeE6() / 1000000+"&coord_type=bd09ll&radius=1500&referer=ExampleCo|ExampleApp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
					intent = Intent.getIntent(uriString);
				} else {
					String uriString = "http://api.map.baidu.com/place/search?query="+keyword+"&location="+(double) currentPoint.getLatitudeE6() / 1000000+","+ (double) currentPoint.getLongitudeE6() / 1000000+"&coord_type=bd09ll&radius=1500&output=html";
					intent = new Intent();
					intent.putExtra("url", uriString);
					intent.putExtra("search", keyword);
					intent.setClass(Navigation.this, NavigationView.class);
				}
				startActivity(intent);
			} else {
				String uriString;
				// With no fix the Google search is sent without a position; with one it is centred
				// there at zoom 13.5.
				if (lastLocation == null) {
					uriString = "https://www.google.com/maps/search/" +keyword+"/";
				} else {
					uriString = "https://www.google.com/maps/search/" +keyword+"/@" + lastLocation.getLatitude() + "," + lastLocation.getLongitude() + ",13.5z";
				}
				Intent intent = new Intent();
				intent.putExtra("url", uriString);
				intent.putExtra("search", keyword);
				intent.setClass(Navigation.this, NavigationView.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			// Any failure while building or starting the intent is only logged, and the screen
			// stays as it was.
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether a directory named after the package exists, without asking the package
	 * manager.
	 */
	private boolean isInstalled(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}

	public LocationReceiver bdListener = new LocationReceiver();

	public class LocationReceiver implements BDLocationListener{

		/**
		 * Null results are ignored. Degrees are stored as truncated int microdegrees, so
		 * 30.5123456 becomes 30512345.
		 */
		public void onReceiveLocation(BDLocation result) {
			if (result == null) {
				return;
			}
			currentPoint = new GeoPoint((int) (result.getLatitude() * 1e6), (int) (result.getLongitude() * 1e6));
			Toast.makeText(Navigation.this, "定位完成", 3 * 1000).show();
			// Stopping after the first fix keeps one position for all later searches until
			// onResume starts the client again.
			if (locationClient != null) {
				locationClient.stop();
			}
		}
	}

	/**
	 * Only onLocationChanged acts; the provider status callbacks are left empty.
	 */
	LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		// Keeps this fix and unregisters itself, so lastLocation holds the first update after each
		// resume.
		public void onLocationChanged(Location location) {
			lastLocation = location;
			Toast.makeText(Navigation.this, "定位完成", 3 * 1000).show();
			if(locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}
		}
	};
}
