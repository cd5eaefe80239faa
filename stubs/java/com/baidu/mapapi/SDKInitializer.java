// Stand-in for the Baidu map SDK (a renderer with its own servers): only the members the app calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	/** Nothing to set up: the stand-in's engines need no context. */
	public static void initialize(Context appContext) {
	}
}
