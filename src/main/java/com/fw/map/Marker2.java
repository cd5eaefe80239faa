package com.fw.map;

/**
 * Map marker overlay. Its position, title and snippet are read by the vendor views.
 */
public class Marker2 extends Overlay2 {

	public interface OnMarkerClickListener{
		void onMarkerClick(Marker2 marker);
	}
	
	private MapPoint position;
	private String title;
	private String snippet;
	private int priority;
	public OnMarkerClickListener markerClickListener;
	private int zIndex;

	/**
	 * The z-index is protected, so only package classes and subclasses set drawing order.
	 */
	protected int getZIndex() {
		return zIndex;
	}

	protected void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
		this.markerClickListener = onMarkerClickListener;
	}
	
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public MapPoint getPosition() {
		return position;
	}

	public void setPosition(MapPoint position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

}
