// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

/**
 * Where a view sits on a MapView: at a map position, aligned by the given flags, moved by yOffset.
 */
public final class MapViewLayoutParams extends ViewGroup.LayoutParams {
	public enum ELayoutMode {
		mapMode
	}

	public final LatLng position;
	public final int alignX;
	public final int alignY;
	public final int yOffset;
	public final ELayoutMode layoutMode;

	MapViewLayoutParams(int width, LatLng position, int alignX, int alignY, int yOffset, ELayoutMode layoutMode) {
		super(width, WRAP_CONTENT);
		this.position = position;
		this.alignX = alignX;
		this.alignY = alignY;
		this.yOffset = yOffset;
		this.layoutMode = layoutMode;
	}

	public static final class Builder {
		private int width = WRAP_CONTENT;
		private LatLng position;
		private int alignX, alignY;
		private int yOffset;
		private ELayoutMode layoutMode = ELayoutMode.mapMode;

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public Builder layoutMode(ELayoutMode layoutMode) {
			this.layoutMode = layoutMode;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(width, position, alignX, alignY, yOffset, layoutMode);
		}
	}
}
