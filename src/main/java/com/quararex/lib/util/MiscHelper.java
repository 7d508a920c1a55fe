package com.quararex.lib.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * 杂类工具类
 */
public final class MiscHelper {

	private MiscHelper() {
	}

	/**
	 * True for null and for text of blanks only.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static void showToast(Activity activity, String strText) {
		Toast.makeText(activity, strText, Toast.LENGTH_SHORT).show();
	}
}
