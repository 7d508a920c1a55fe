/*
 * A friend-request record read from JSON, with the sender's id, name and avatar taken from the
 * "id", "name" and "avatar" keys, and a display sentence built from that name.
 */
package com.vallarex.android.common.data;

import org.json.JSONException;

/**
 * FriendRequest data object
 *  
 * a subclass of AbstractDataObject
 */
public class FriendRequest extends AbstractDataObject {
	private static final long serialVersionUID = 1L;

	public FriendRequest(String s) throws JSONException {
		super(s);
	}

	public FriendRequest() throws JSONException {
	}

	public int getUserId() {
		return this.optInt("id");
	}

	public String getUserName() {
		return this.optString("name");
	}

	public String getUserAvatar() {
		return this.optString("avatar");
	}

	public String getRequestMessage() {
		// The user's name is placed in front of a fixed Chinese phrase, so an empty or missing
		// name yields the phrase alone.
		return String.format("%s 请求加你为好友", this.getUserName());
	}
}
