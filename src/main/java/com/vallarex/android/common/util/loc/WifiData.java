/*
 * Holds one Wi-Fi access point as a JSON object. The fields are set first, then done() copies each
 * non-null string and each int that still differs from INT_UNSET into a key of the same name.
 */
package com.vallarex.android.common.util.loc;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiData extends JSONObject {
	/**
	 * Same value as CallData.INT_UNSET; marks an int field as not set.
	 */
	private static final int INT_UNSET = -12333333;
	public String mac_address;
	public int signal_strength = INT_UNSET;
	public int age = INT_UNSET;
	public int channel = INT_UNSET;
	public int signal_to_noise = INT_UNSET;
	public String ssid;

	public void done() {
		try {
			if (mac_address != null)
				this.put("mac_address", mac_address);
			if (signal_strength != INT_UNSET)
				this.put("signal_strength", signal_strength);
			if (age != INT_UNSET)
				this.put("age", age);
			if (channel != INT_UNSET)
				this.put("channel", channel);
			if (age != INT_UNSET)
				this.put("age", age);
			if (signal_to_noise != INT_UNSET)
				this.put("signal_to_noise", signal_to_noise);
			if (ssid != null)
				this.put("ssid", ssid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
