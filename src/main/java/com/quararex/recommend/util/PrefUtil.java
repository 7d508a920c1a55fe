/*
 * Reads and writes the SDK's settings in one private SharedPreferences file, opened again through
 * getPref on every call. Time values are stored as longs and read back as 0 when never saved,
 * while the notify timestamp is kept as the text given to setNotifyCacheTimestamp and parsed on
 * each read. Each setter writes with commit, so the value is on disk before it returns. The phone
 * number and sdid do not come from the file at all but from fields of the DataCenter singleton.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;

/**
 * The SDK's preferences (file Const.Pref.RECOMMEND_PREF_NAME). Times are in milliseconds.
 */
public final class PrefUtil {

	private PrefUtil() {
	}

	private static SharedPreferences getPref(Context ctx) {
		return ctx.getSharedPreferences(Const.Pref.RECOMMEND_PREF_NAME, Context.MODE_PRIVATE);
	}

	private static long getLong(Context ctx, String strKey) {
		// A key that was never written reads as 0, so an unset time looks like the start of the
		// epoch.
		return getPref(ctx).getLong(strKey, 0);
	}

	private static void setLong(Context ctx, String strKey, long lValue) {
		// commit blocks the calling thread until the file is saved, so a read straight after sees
		// the new value.
		getPref(ctx).edit().putLong(strKey, lValue).commit();
	}

	public static boolean getFirstOpen(Context ctx) {
		// Defaults to true, so an install that has never called setFirstOpen counts as a first
		// open.
		return getPref(ctx).getBoolean(Const.Pref.KEY_FIRST_OPEN, true);
	}

	public static void setFirstOpen(Context ctx, boolean bFirstOpen) {
		getPref(ctx).edit().putBoolean(Const.Pref.KEY_FIRST_OPEN, bFirstOpen).commit();
	}

	public static long getAppNameListCacheTime(Context ctx) {
		return getLong(ctx, Const.Pref.KEY_TIME_GET_APP_NAME);
	}

	public static void setAppNameListCacheTime(Context ctx, long lTime) {
		setLong(ctx, Const.Pref.KEY_TIME_GET_APP_NAME, lTime);
	}

	public static long getAppListCacheTime(Context ctx) {
		return getLong(ctx, Const.Pref.KEY_TIME_GET_APP_LIST);
	}

	public static void setAppListCacheTime(Context ctx, long lTime) {
		setLong(ctx, Const.Pref.KEY_TIME_GET_APP_LIST, lTime);
	}

	public static long getActionLogCacheTime(Context ctx) {
		return getLong(ctx, Const.Pref.KEY_TIME_UPLOADACTIONOLOG);
	}

	public static void setActionLogCacheTime(Context ctx, long lTime) {
		setLong(ctx, Const.Pref.KEY_TIME_UPLOADACTIONOLOG, lTime);
	}

	/**
	 * The server's timestamp of the last notify received, 0 if none.
	 */
	public static long getNotifyCacheTimestamp(Context ctx) {
		// Held as text; "0" stands in when the key is absent, which parses to 0.
		String strTimestamp = getPref(ctx).getString(Const.Pref.KEY_TIMESTAMP_NOTIFY, "0");
		try {
			return Long.parseLong(strTimestamp);
		} catch (NumberFormatException e) {
			// Text that is not a whole number, such as "12a", reads as 0, just like a missing
			// value.
			return 0;
		}
	}

	public static void setNotifyCacheTimestamp(Context ctx, String strTimestamp) {
		getPref(ctx).edit().putString(Const.Pref.KEY_TIMESTAMP_NOTIFY, strTimestamp).commit();
	}

	/**
	 * When the notify was last asked for.
	 */
	public static long getNotifyCacheTime(Context ctx) {
		return getLong(ctx, Const.Pref.KEY_TIME_NOTIFY_AD);
	}

	public static void setNotifyCacheTime(Context ctx, long lTime) {
		setLong(ctx, Const.Pref.KEY_TIME_NOTIFY_AD, lTime);
	}

	/**
	 * Package names, comma-separated, of the recommended apps installed here.
	 */
	public static String getRmdAppPkgNames(Context ctx) {
		// Gives an empty string, never null, when nothing has been saved.
		return getPref(ctx).getString(Const.Pref.KEY_PKG_NAMES, "");
	}

	public static void setRmdAppPkgNames(Context ctx, String strPkgNames) {
		getPref(ctx).edit().putString(Const.Pref.KEY_PKG_NAMES, strPkgNames).commit();
	}

	/**
	 * The phone number and sdid are the ones RecommendAPI.setPhoneNum / setSdid gave.
	 */
	public static String getPhoneNum(Context ctx) {
		// Read from the DataCenter singleton's field, not from the preference file; ctx plays no
		// part here or in getSdid.
		return DataCenter.getInstance().strPhoneNum;
	}

	public static String getSdid(Context ctx) {
		return DataCenter.getInstance().strSdId;
	}
}
