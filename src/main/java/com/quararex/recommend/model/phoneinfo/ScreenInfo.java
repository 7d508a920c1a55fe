package com.quararex.recommend.model.phoneinfo;

import android.app.Activity;

/**
 * The screen's size, known once init has run (getInstance is null until then).
 */
public class ScreenInfo {
	private static ScreenInfo instance = null;

	private int nHorizontalSize;

	public static ScreenInfo getInstance() {
		return instance;
	}

	public static void init(Activity activity) {
		ScreenInfo info = new ScreenInfo();
		info.nHorizontalSize = activity.getResources().getDisplayMetrics().widthPixels;
		instance = info;
	}

	/**
	 * Width in pixels.
	 */
	public int getHorizontalSize() {
		return nHorizontalSize;
	}
}
