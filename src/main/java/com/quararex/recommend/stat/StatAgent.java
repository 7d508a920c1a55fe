package com.quararex.recommend.stat;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.recommend.Const;

/**
 * Records events (time|event|appId, one a line) in the statistics preferences until they are
 * uploaded by UploadActionLogTask.
 */
public final class StatAgent {

	private static final String KEY_LOG = "action_log";

	private StatAgent() {
	}

	private static SharedPreferences getPref(Context ctx) {
		return ctx.getSharedPreferences(Const.Pref.RECOMMEND_STAT_PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized void onEvent(Context ctx, String strEvent, String strAppId) {
		SharedPreferences pref = getPref(ctx);
		String strLog = pref.getString(KEY_LOG, "") + System.currentTimeMillis() + "|" + strEvent
				+ "|" + strAppId + "\n";
		pref.edit().putString(KEY_LOG, strLog).commit();
	}

	/**
	 * The events recorded and not yet uploaded.
	 */
	public static synchronized String getLog(Context ctx) {
		return getPref(ctx).getString(KEY_LOG, "");
	}

	/**
	 * Drops strUploaded, a log read earlier by getLog, keeping events recorded since.
	 */
	public static synchronized void removeLog(Context ctx, String strUploaded) {
		SharedPreferences pref = getPref(ctx);
		String strLog = pref.getString(KEY_LOG, "");
		if (strLog.startsWith(strUploaded)) {
			pref.edit().putString(KEY_LOG, strLog.substring(strUploaded.length())).commit();
		}
	}

	/**
	 * The entry position set by RecommendAPI.setFromPos (Const.Pos), 0 if unset.
	 */
	public static int getFromPos(Context ctx) {
		return getPref(ctx).getInt(Const.Pref.KEY_FROM_POS, 0);
	}
}
