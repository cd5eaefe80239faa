// Stand-in for the Baidu panorama SDK: only the members the app calls.
package com.baidu.lbsapi;

public interface MKGeneralListener {
	void onGetPermissionState(int iError);
}
