/*
 * Process-wide Application object: onCreate records itself as the static instance, then sets up
 * the image loader, AppHandler, the Baidu map SDK and BMapManager, and stores the debuggable flag
 * in AppSettings. It also keeps a static, lazily parsed JSONArray taken from the "arr" key of the
 * JSON string held by AppSettings, which saveArray replaces.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.mapapi.SDKInitializer;
import com.fw.whze.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {
	static class PermissionListener implements MKGeneralListener {
		@Override
		public void onGetPermissionState(int iError) {
			
		}
	}
	
	public boolean enabled = true;

	public BMapManager mapManager = null;
	
	private static JSONArray arrayCache;
	private static Application instance;

	/**
	 * Static, but needs onCreate to have set instance first. If parsing fails the cache stays
	 * null, null is returned, and the next call tries again.
	 */
	public static JSONArray getArray() {
		if (arrayCache == null) {
			try {
				arrayCache = new JSONObject(AppSettings.getInstance(instance).getArrayJson()).getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arrayCache;
	}

	/**
	 * The cache takes the array as given and is not reparsed from json, so callers must pass a
	 * matching pair.
	 */
	public void saveArray(JSONArray array, String json) {
		arrayCache = array;
		AppSettings.getInstance(instance).setArrayJson(json);
	}

    private Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		appContext = getApplicationContext();

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon)
				.showImageOnFail(R.drawable.icon)
				.cacheInMemory(true)
                .cacheOnDisk(true)
				.build();
		// The disk cache is capped at 50 MB (50 * 1024 * 1024 bytes) and 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
				.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
		
		AppHandler.getInstance().init(getApplicationContext());
		
		SDKInitializer.initialize(getApplicationContext());
		initMapManager(this);

        AppSettings.getInstance(appContext).debuggable = isDebuggable(appContext);
	}

    public void initMapManager(Context context) {
		// An existing manager is reused, but init runs on every call; a failed init only shows a
		// toast.
		if (mapManager == null) {
			mapManager = new BMapManager(context);
		}

		if (!mapManager.init(new PermissionListener())) {
			Toast.makeText(getApplicationContext(), "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
		
		Log.d("ljx", "initEngineManager");
	}
    
    public static boolean isDebuggable(Context context) {
        try {
            // Any exception while reading the flags counts as not debuggable.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    public static Application getInstance() {
		return instance;
	}
}
