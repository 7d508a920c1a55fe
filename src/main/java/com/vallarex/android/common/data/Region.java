/*
 * Exposes a region's name and its distance, read as a double from the dist key.
 */
package com.vallarex.android.common.data;

import org.json.JSONException;

public class Region extends AbstractDataObject {
	


	private static final long serialVersionUID = -7064736040072876958L;

	public Region() throws JSONException {
        super();
    }

    public Region(String source) throws JSONException {
        super(source);
    }
    
    public String getName() {
        return optString("name");
    }
    
    public double getDistance() {
        return optDouble("dist");
    }
    


}
