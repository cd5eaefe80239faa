// Stand-in for the Baidu offline map SDK: only the members the app calls.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The city list comes from the asset baidu_offline_cities.json (cityID, cityName, size in bytes).
 * The downloads are kept for the whole process, like the SDK's files: start sets a city
 * downloading, and each second on the main thread every download gains 25% (100% is finished),
 * each step reported to the listener as (TYPE_DOWNLOAD_UPDATE, cityID); pause suspends one,
 * remove drops it, destroy suspends them all.
 */
public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	private static final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
	private MKOfflineMapListener listener;

	private final Runnable progress = new Runnable() {
		public void run() {
			boolean more = false;
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(downloads.values())) {
				if (e.status == MKOLUpdateElement.DOWNLOADING) {
					e.ratio = Math.min(100, e.ratio + 25);
					if (e.ratio == 100) {
						e.status = MKOLUpdateElement.FINISHED;
					} else {
						more = true;
					}
					report(e.cityID);
				}
			}
			if (more) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		try {
			InputStream in = SDKInitializer.getContext().getAssets().open("baidu_offline_cities.json");
			JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				MKOLSearchRecord r = new MKOLSearchRecord();
				r.cityID = o.getInt("cityID");
				r.cityName = o.getString("cityName");
				r.size = o.getInt("size");
				cities.add(r);
			}
		} catch (Exception e) {
			Log.w("MKOfflineMap", "no city list: " + e);
			return false;
		}
		return true;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		return cities.isEmpty() ? null : new ArrayList<MKOLSearchRecord>(cities);
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return downloads.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(downloads.values());
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		return downloads.get(cityID);
	}

	public boolean start(int cityID) {
		MKOLUpdateElement e = downloads.get(cityID);
		if (e == null) {
			for (MKOLSearchRecord r : cities) {
				if (r.cityID == cityID) {
					e = new MKOLUpdateElement();
					e.cityID = cityID;
					e.cityName = r.cityName;
					downloads.put(cityID, e);
				}
			}
		}
		if (e == null || e.status == MKOLUpdateElement.FINISHED) {
			return false;
		}
		e.status = MKOLUpdateElement.DOWNLOADING;
		report(cityID);
		handler.removeCallbacks(progress);
		handler.postDelayed(progress, 1000);
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement e = downloads.get(cityID);
		if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
			return false;
		}
		e.status = MKOLUpdateElement.SUSPENDED;
		report(cityID);
		return true;
	}

	public boolean remove(int cityID) {
		return downloads.remove(cityID) != null;
	}

	public void destroy() {
		handler.removeCallbacks(progress);
		for (MKOLUpdateElement e : downloads.values()) {
			if (e.status == MKOLUpdateElement.DOWNLOADING) {
				e.status = MKOLUpdateElement.SUSPENDED;
			}
		}
		listener = null;
	}

	private void report(final int cityID) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
				}
			}
		});
	}
}
