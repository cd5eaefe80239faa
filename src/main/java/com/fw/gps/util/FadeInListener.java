/*
 * Image-load callback that fades a loaded bitmap in over 500 ms only the first time its URI
 * completes in this process. It remembers those URIs in a static list shared by all instances.
 */
package com.fw.gps.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInListener extends SimpleImageLoadingListener {
	static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
		if (bitmap != null) {
			// The view passed in must be an ImageView, or the cast throws.
			ImageView image = (ImageView) view;
			if (!loadedUris.contains(uri)) {
				FadeInBitmapDisplayer.animate(image, 500);
				loadedUris.add(uri);
			}
		}
	}
}
