// Stand-in for the Baidu map SDK: only the members the app calls; nothing is drawn.
package com.baidu.mapapi.map;

import java.util.List;

public class Overlay {
	List<Overlay> overlays;

	Overlay() {
	}

	public void remove() {
		if (overlays != null) {
			overlays.remove(this);
		}
	}
}
