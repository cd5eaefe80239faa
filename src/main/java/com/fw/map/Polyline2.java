/*
 * Holds a line overlay's points, color and width, and tags each instance with
 * Overlay2.TYPE_POLYLINE.
 */
package com.fw.map;

import java.util.List;

public class Polyline2 extends Overlay2 {
	private int color;
	private int width;
	private List<MapPoint> points;

	public Polyline2() {
		// Reads the static at construction, so a later change to TYPE_POLYLINE leaves existing
		// lines unchanged.
		this.setType(Overlay2.TYPE_POLYLINE);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public List<MapPoint> getPoints() {
		return points;
	}

	public void setPoints(List<MapPoint> points) {
		this.points = points;
	}
}
