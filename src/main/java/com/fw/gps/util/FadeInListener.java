package com.fw.gps.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.a.k;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInListener extends k {
	/**
	 * Shared across all listeners and threads, so each uri fades in only the first time in the
	 * process; the list only grows.
	 */
	static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public void a(String uri, View view, Bitmap bitmap) {
		// Failed loads leave the uri unrecorded so a later success still fades in.
		if (bitmap != null) {
			ImageView image = (ImageView) view;
			if (!loadedUris.contains(uri)) {
				com.b.a.b.c.b.a(image, 500);
				loadedUris.add(uri);
			}
		}
	}
}
