// Stand-in for the Baidu panorama SDK's engine manager: it keeps its context and listener; nothing is drawn.
package com.baidu.lbsapi;

import android.content.Context;

public class BMapManager {
	private Context context;
	private MKGeneralListener listener;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(MKGeneralListener listener) {
		// The listener is never called here; the SDK reports its key check to it.
		this.listener = listener;
		return context != null;
	}
}
