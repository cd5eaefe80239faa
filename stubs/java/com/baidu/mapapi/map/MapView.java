// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Holds one BaiduMap. The views the app adds with MapViewLayoutParams are kept as children with
 * their params; nothing is laid out or drawn.
 */
public class MapView extends ViewGroup {
	private final BaiduMap map = new BaiduMap();
	private boolean scaleControl = true, zoomControls = true;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Children are never positioned here, unlike the real MapView.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		scaleControl = show;
	}

	public void showZoomControls(boolean show) {
		zoomControls = show;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
