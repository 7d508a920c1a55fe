/*
 * Holds build-wide constants and device facts computed once, when the class is first loaded. The
 * static block asks the package manager for this app's version through the application from
 * ContextBridge, so that application must exist before any field here is read. It then derives
 * emulator status, SDK level and a multi-line device summary from Build.
 */
package com.vallarex.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.vallarex.android.common.util.ContextBridge;

public class Settings {
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String GA_WEB_PROPERTY_ID="YOUR_GA_WEB_PROPERTY_ID";
	public static final String FEEDBACK_MAIL = "feedback@app.example";
	public static final boolean DEBUG = false;
	
	/**
	 * Flipping DEBUG also switches APP_URL below between the debug download and the store search.
	 */
	public static final boolean REPORT_CRASH = !DEBUG;
	public static final String CRACH_REPORT_URL = "http://api.app.example/crash/new";
	
	
	public static final String APP_URL_RELEASE = "market://search?q=pname:com.vallarex.android";
	public static final String APP_URL_DEBUG = "http://builds.app.example/attachments/download/4/android1.5.apk";
	public static final String APP_URL = DEBUG ? APP_URL_DEBUG : APP_URL_RELEASE;
	
	public static final String CURRENT_PLATFORM = "android_sdna";
	public static int VERSION_CODE = 0;
	public static String VERSION_NAME = null;
	public static final boolean IS_EMULATOR;
	public static final int CURRENT_SDK_LEVEL;
	public static final String CURRENT_MODEL;
	public static final String MACHINE_CONFIG;
	
	static {
		PackageInfo pinfo = null;
		Application app = ContextBridge.getApplication();
		try {
			pinfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		VERSION_CODE = pinfo.versionCode;
		VERSION_NAME = pinfo.versionName;
		IS_EMULATOR = ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT));
		// Build.VERSION.SDK is a numeric string, so "8" parses to 8; a non-numeric value would
		// throw NumberFormatException during class loading.
		CURRENT_SDK_LEVEL = Integer.parseInt(Build.VERSION.SDK);
		CURRENT_MODEL = Build.MODEL;
		// Each Build field becomes one "NAME:value" line, starting with "SDK:8" on such a device.
		MACHINE_CONFIG = String.format("SDK:%s\nBOARD:%s\nBRAND:%s\nDEVICE:%s\nDISPLAY:%s\nFINGERPRINT:%s\nHOST:%s\nID:%s\nMODEL:%s\nPRODUCT:%s\nTAGS:%s\nTIME:%s\nTYPE:%s\nUSER:%s", 
				CURRENT_SDK_LEVEL, Build.BOARD, Build.BRAND, Build.DEVICE, Build.DISPLAY, Build.FINGERPRINT, Build.HOST, Build.ID, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TIME, Build.TYPE, Build.USER, null);
	}
	
	/**
	 * This must stay below the static block, because reading the blank final IS_EMULATOR before
	 * its assignment does not compile.
	 */
	public static final boolean TRACK_BEHAVIOR = !IS_EMULATOR;
}
