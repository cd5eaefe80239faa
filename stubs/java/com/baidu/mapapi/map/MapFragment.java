// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Its MapView (and so its BaiduMap) exists once the fragment's view has been made.
 */
public class MapFragment extends Fragment {
	private volatile MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(inflater.getContext());
		return mapView;
	}

	public MapView getMapView() {
		return mapView;
	}

	public BaiduMap getBaiduMap() {
		return mapView != null ? mapView.getMap() : null;
	}
}
