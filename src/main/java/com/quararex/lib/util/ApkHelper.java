/*
 * Answers questions about the calling app's own manifest, and about any installed package's
 * version, through the PackageManager, and starts the system installer for a downloaded APK. Every
 * lookup turns a missing package into a null, false or 0 result instead of an exception.
 */
package com.quararex.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * 应用包工具类
 */
public final class ApkHelper {

	private ApkHelper() {
	}

	/**
	 * The application's &lt;meta-data&gt; value for strName as text, or null.
	 */
	public static String getMetaData(Context context, String strName) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data at all, so both cases give
			// null.
			if (appInfo.metaData == null || !appInfo.metaData.containsKey(strName)) {
				return null;
			}
			// String.valueOf turns non-text values into text, so an integer value 5 comes back as
			// "5".
			return String.valueOf(appInfo.metaData.get(strName));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Whether the manifest declares the activity named strClassName.
	 */
	public static boolean existActivity(Activity activity, String strClassName) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			// activities is null, not empty, when the manifest declares none.
			if (info.activities == null) {
				return false;
			}
			for (ActivityInfo ai : info.activities) {
				// ai.name holds the full class name, so strClassName must be fully qualified to
				// match.
				if (strClassName.equals(ai.name)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Whether the manifest asks for the permission strPermission.
	 */
	public static boolean existPermission(Activity activity, String strPermission) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null when the manifest asks for none.
			if (info.requestedPermissions == null) {
				return false;
			}
			for (String permission : info.requestedPermissions) {
				if (strPermission.equals(permission)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * The installed version code of strPkgName, or 0 when it is not installed.
	 */
	public static int getAppVersionCode(Context context, String strPkgName) {
		try {
			// Flags 0 are enough because only versionCode is read.
			return context.getPackageManager().getPackageInfo(strPkgName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Hands the APK file at strPath to the system installer.
	 */
	public static void installApk(Activity activity, String strPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uri.fromFile gives a file: URI to the path as given, and the MIME type makes the system
		// pick the package installer.
		intent.setDataAndType(Uri.fromFile(new File(strPath)),
				"application/vnd.android.package-archive");
		// Starts the installer in a task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
