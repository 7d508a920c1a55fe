/*
 * Gives typed read access to a badge's JSON fields: id, name, description, message and icon.
 * getIconUri reads the icon string again and parses it with Uri.parse on each call.
 */
package com.vallarex.android.common.data;

import android.net.Uri;

import org.json.JSONException;

public class Badge extends AbstractDataObject {

	private static final long serialVersionUID = 2690835179221545428L;

	public Badge(String content) throws JSONException {
		super(content);
	}

	public Badge() throws JSONException {
		super();
	}

	public int getId() {
		return optInt("id");
	}

	public String getMessage() {
		return optString("message");
	}

	public String getIcon() {
		return optString("icon");
	}

	public Uri getIconUri() {
		return Uri.parse(getIcon());
	}

	public String getName() {
		return optString("name");
	}

	public String getDescription() {
		return optString("description");
	}

}
