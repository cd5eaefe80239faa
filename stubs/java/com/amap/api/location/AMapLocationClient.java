// Stand-in for the AMap (Gaode) location SDK: only the members the app calls.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.fw.map.coord.CoordinateConverter;

/**
 * Once started, hands the platform's last known fix (GPS, else network), shifted to GCJ-02, to its
 * listener on the main thread, and again every option interval until stopped. No fix, no call.
 */
public class AMapLocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();

	private final Runnable report = new Runnable() {
		public void run() {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location fix = null;
			try {
				fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (fix == null) {
					fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (SecurityException e) {
			}
			// No fix means no callback in this stub. The SDK calls back with an error code.
			if (fix != null && listener != null) {
				AMapLocation location = new AMapLocation(fix);
				double[] gcj = CoordinateConverter.wgs84ToGcj02(fix.getLongitude(), fix.getLatitude());
				location.setLongitude(gcj[0]);
				location.setLatitude(gcj[1]);
				listener.onLocationChanged(location);
			}
			handler.postDelayed(this, option.interval);
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stopLocation() {
		handler.removeCallbacks(report);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
