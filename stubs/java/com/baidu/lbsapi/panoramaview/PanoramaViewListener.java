// Stand-in for the Baidu panorama SDK: only the members the app calls; nothing is drawn.
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {
	void onDescriptionLoadEnd(String description);

	void onLoadPanoramaBegin();

	void onLoadPanoramaEnd(String description);

	void onLoadPanoramaError(String error);

	void onCustomMarkerClick(String key);

	void onMessage(String message, int type);

	void onMoveEnd();

	void onMoveStart();
}
