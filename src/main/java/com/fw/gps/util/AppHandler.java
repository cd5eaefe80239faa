package com.fw.gps.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception of any thread, then hands it on to the handler that was there before.
 */
public class AppHandler implements Thread.UncaughtExceptionHandler {
	private static final AppHandler instance = new AppHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static AppHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// The check stops a second init from saving this handler as its own predecessor, which
		// would then call itself forever.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("AppHandler", context.getPackageName() + " crashed in " + thread.getName(), ex);
		// With no earlier handler the crash is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
