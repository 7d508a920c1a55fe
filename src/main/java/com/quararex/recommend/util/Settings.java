package com.quararex.recommend.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The SDK's directories on the SD card.
 */
public final class Settings {

	private Settings() {
	}

	/**
	 * Cache of the apps' icons and screenshots.
	 */
	public static String getAppImagePath(Context ctx) {
		return getSdPath("image");
	}

	/**
	 * Where downloaded APK files go.
	 */
	public static String getAppDownloadPath(Context ctx) {
		return getSdPath("download");
	}

	private static String getSdPath(String strName) {
		return new File(Environment.getExternalStorageDirectory(), "snda/rmd/" + strName)
				.getAbsolutePath();
	}
}
