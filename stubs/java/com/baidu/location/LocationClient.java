// Stand-in for the Baidu location SDK: only the members the app calls.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.fw.map.coord.CoordinateConverter;

/**
 * Once started, hands the platform's last known fix (GPS, else network) to its listener on the
 * main thread, in the option's datum ("bd09ll", "gcj02" or WGS-84 for anything else), and again
 * every scan span (1000 ms or more) until stopped. No fix, no call.
 */
public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BDLocationListener listener;
	private LocationClientOption option = new LocationClientOption();

	private final Runnable report = new Runnable() {
		public void run() {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location fix = null;
			try {
				// Only the last known fix is read and no new one is requested, unlike the SDK,
				// which locates actively.
				fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (fix == null) {
					fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (SecurityException e) {
			}
			if (fix != null && listener != null) {
				double[] p = { fix.getLongitude(), fix.getLatitude() };
				if (option.coorType.equals("gcj02") || option.coorType.equals("bd09ll")) {
					p = CoordinateConverter.wgs84ToGcj02(p[0], p[1]);
				}
				if (option.coorType.equals("bd09ll")) {
					p = CoordinateConverter.gcj02ToBd09(p[0], p[1]);
				}
				listener.onReceiveLocation(new BDLocation(p[1], p[0], fix.getAccuracy()));
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stop() {
		handler.removeCallbacks(report);
	}
}
