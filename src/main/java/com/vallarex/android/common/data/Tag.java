/*
 * Wraps a tag entry whose name also serves as its string form, so a list of tags displays by name.
 */
package com.vallarex.android.common.data;

import org.json.JSONException;

public class Tag extends AbstractDataObject {
    private static final long serialVersionUID = 4880796803253493225L;

    public Tag() throws JSONException {
        super();
    }

    public Tag(String source) throws JSONException {
        super(source);
    }
    
    public String getName() {
        return optString("name");
    }
    
    @Override
	public String toString() {
		return getName();
	}

}
