// Stand-in for the Baidu offline map SDK: only the members the app calls.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
