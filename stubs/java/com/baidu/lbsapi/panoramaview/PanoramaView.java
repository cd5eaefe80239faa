// Stand-in for the Baidu panorama SDK: only the members the app calls; nothing is drawn.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Keeps the panorama position (longitude first, as the SDK takes it), the heading and the
 * settings; setPanorama tells the listener that loading began and ended.
 */
public class PanoramaView extends FrameLayout {
	public enum ImageDefinition {
		ImageDefinitionMiddle
	}

	private PanoramaViewListener listener;
	private ImageDefinition imageLevel = ImageDefinition.ImageDefinitionMiddle;
	private boolean showTopoLink;
	private double longitude, latitude;
	private float heading;

	public PanoramaView(Context context) {
		super(context);
	}

	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowTopoLink(boolean show) {
		showTopoLink = show;
	}

	public void setPanoramaImageLevel(ImageDefinition level) {
		imageLevel = level;
	}

	public void setPanoramaViewListener(PanoramaViewListener listener) {
		this.listener = listener;
	}

	public void setPanorama(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		// Both callbacks run inside this call, the end with an empty description; the SDK calls
		// back later, after loading.
		if (listener != null) {
			listener.onLoadPanoramaBegin();
			listener.onLoadPanoramaEnd("");
		}
	}

	/** Stand-in accessor: the longitude last given to setPanorama. */
	public double getPanoramaLongitude() {
		return longitude;
	}

	/** Stand-in accessor: the latitude last given to setPanorama. */
	public double getPanoramaLatitude() {
		return latitude;
	}

	public void setPanoramaHeading(float heading) {
		this.heading = heading;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}
}
