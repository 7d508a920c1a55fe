package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The phone's IMEI and IMSI, read by init; empty when the system withholds them.
 */
public class DeviceInfo {
	private static DeviceInfo instance = new DeviceInfo();

	private String strIMEI = "";
	private String strIMSI = "";

	public static DeviceInfo getInstance() {
		return instance;
	}

	private DeviceInfo() {
	}

	public void init(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return;
		}
		try {
			strIMEI = valueOf(tm.getDeviceId());
			strIMSI = valueOf(tm.getSubscriberId());
		} catch (SecurityException e) {
			// READ_PHONE_STATE not granted: the values stay empty.
		}
	}

	public String getIMEI() {
		return strIMEI;
	}

	public String getIMSI() {
		return strIMSI;
	}

	private static String valueOf(String str) {
		return str == null ? "" : str;
	}
}
