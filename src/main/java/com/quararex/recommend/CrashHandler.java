package com.quararex.recommend;

import android.content.Context;

import com.quararex.recommend.stat.StatAgent;

/**
 * Records an uncaught exception as a "crash" event in the action log, then hands it on to the
 * handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler = null;
	private Context mContext = null;

	public static CrashHandler getInstance() {
		return instance;
	}

	private CrashHandler() {
	}

	public synchronized void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		if (mContext != null) {
			StatAgent.onEvent(mContext, "crash", String.valueOf(ex).replace('\n', ' '));
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
