// Stand-in for the Baidu map SDK (a renderer with its own servers): only the members the app calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context context;

	public static void initialize(Context appContext) {
		context = appContext;
	}

	public static boolean isInitialized() {
		return context != null;
	}

	/** The context the SDK's engines (e.g. the offline maps) read their data from. */
	public static Context getContext() {
		return context;
	}
}
