/*
 * Holds one cell tower as a JSON object. The public int fields are filled in first, then done()
 * copies each field that still differs from INT_UNSET into a key of the same name.
 */
package com.vallarex.android.common.util.loc;

import org.json.JSONException;
import org.json.JSONObject;

public class CallData extends JSONObject {
	/**
	 * Marks a field as not set; done() leaves out any field that still holds this value.
	 */
	public static final int INT_UNSET = -12333333;
	public int cell_id = INT_UNSET;
	public int location_area_code = INT_UNSET;
	public int mobile_country_code = INT_UNSET;
	public int mobile_network_code = INT_UNSET;
	public int age = INT_UNSET;
	public int signal_strength = INT_UNSET;
	public int timing_advance = INT_UNSET;

	/**
	 * Call this after setting the fields and before the object is serialized; fields set later are
	 * not copied, and JSON errors are only printed.
	 */
	public void done() {
		try {
			if (cell_id != INT_UNSET)
				this.put("cell_id", cell_id);
			if (location_area_code != INT_UNSET)
				this.put("location_area_code", location_area_code);
			if (mobile_country_code != INT_UNSET)
				this.put("mobile_country_code", mobile_country_code);
			if (mobile_network_code != INT_UNSET)
				this.put("mobile_network_code", mobile_network_code);
			if (age != INT_UNSET)
				this.put("age", age);
			if (signal_strength != INT_UNSET)
				this.put("signal_strength", signal_strength);
			if (timing_advance != INT_UNSET)
				this.put("timing_advance", timing_advance);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
