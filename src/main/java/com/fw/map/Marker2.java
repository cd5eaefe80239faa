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
	private int icon;
	public OnMarkerClickListener markerClickListener;
	private int drawnIcon;

	/**
	 * The icon that a vendor view last drew for this marker, so that an update redraws it only when
	 * the icon changed.
	 */
	protected int getDrawnIcon() {
		return drawnIcon;
	}

	protected void setDrawnIcon(int drawnIcon) {
		this.drawnIcon = drawnIcon;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
		this.markerClickListener = onMarkerClickListener;
	}
	
	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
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
