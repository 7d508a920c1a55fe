/*
 * Describes a platform version entry with a message, a url and an out-of-date flag. The platform,
 * version and flag getters pass explicit fallbacks of null and 0, while message and url use the
 * plain getters.
 */
package com.vallarex.android.common.data;

import org.json.JSONException;

public class Version extends AbstractDataObject {
    private static final long serialVersionUID = -6951315400764434924L;

    public Version() throws JSONException {
        super();
    }

	public Version(String source) throws JSONException {
	    super(source);
	}
	
    public String getPlatform() {
    	return optString("platform", null);
    }
    
    public int getVersion() {
    	return optInt("version", 0);
    }

    public String getMessage() {
    	return optString("message");
    }

    public String getUrl() {
    	return optString("url");
    }

    public boolean isCurrentVersionOutOfDate() {
    	return (optInt("current_version_out_of_date", 0) != 0);
    }
    
}
