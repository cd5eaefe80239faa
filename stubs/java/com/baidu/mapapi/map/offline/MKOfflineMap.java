// Stand-in for the Baidu offline map SDK: only the members the app calls.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The city list is CITIES below. The downloads are kept for the whole process, like the SDK's
 * files: start sets a city downloading, and each second on the main thread every download gains
 * 25% (100% is finished), each step reported to the listener as (TYPE_DOWNLOAD_UPDATE, cityID);
 * pause suspends one, remove drops it, destroy suspends them all.
 */
public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	/** The stand-in's offline city list, as the SDK's servers would give it: cityID, cityName, size in bytes. */
	private static final Object[][] CITIES = {
		{131, "Beijing", 57842688},
		{289, "Shanghai", 49283072},
		{257, "Guangzhou", 41943040},
		{340, "Shenzhen", 36700160},
		{179, "Hangzhou", 31457280},
		{75, "Chengdu", 33554432},
		{218, "Wuhan", 29360128},
		{315, "Nanjing", 27262976},
		{332, "Tianjin", 25165824},
		{132, "Chongqing", 38797312}
	};

	private static final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
	private MKOfflineMapListener listener;

	private final Runnable progress = new Runnable() {
		public void run() {
			boolean more = false;
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(downloads.values())) {
				if (e.status == MKOLUpdateElement.DOWNLOADING) {
					// Fixed 25% steps stand in for the SDK's real download progress from its
					// servers.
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
		for (Object[] city : CITIES) {
			MKOLSearchRecord r = new MKOLSearchRecord();
			r.cityID = (Integer) city[0];
			r.cityName = (String) city[1];
			r.size = (Integer) city[2];
			cities.add(r);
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
