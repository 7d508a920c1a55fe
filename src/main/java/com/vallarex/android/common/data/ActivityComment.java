/*
 * Wraps one comment-like JSON entry that stores its author as flat user_id, user_name, user_avatar
 * and user_level fields beside the content, with a getter for each. ActivityDetail parses both its
 * comments and its likes arrays into this type, and getUserSummary folds the author fields into a
 * UserSummary.
 */
package com.vallarex.android.common.data;

import org.json.JSONException;

public class ActivityComment extends AbstractDataObject {

	private static final long serialVersionUID = -3473108983580946484L;

	public ActivityComment(String json) throws JSONException {
		super(json);
	}

	public ActivityComment() throws JSONException {
		super();
	}
	
	
	
	public String getUserAvatar() {
		return optString("user_avatar");
	}
	
	public int getUserId() {
		return optInt("user_id");
	}

	public String getUserName() {
		return optString("user_name");
	}
	
	public int getUserLevel() {
		return optInt("user_level");
	}
	
	public String getContent() {
		return optString("content");
	}
	
	/**
	 * Missing int fields read as 0 and missing strings as null; a JSONException while building is
	 * printed and gives null.
	 */
	public UserSummary getUserSummary() {
		UserSummary result;
		try {
			result = new UserSummary(getUserId(), getUserName(), getUserAvatar(), getUserLevel());
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
