/*
 * A chat message read from JSON, with sender and recipient parsed lazily into UserSummary objects
 * that are cached after the first lookup, whether or not it succeeds.
 */
package com.vallarex.android.common.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message data object
 *  
 * a subclass of AbstractDataObject
 */
public class Message extends AbstractDataObject {

	private static final long serialVersionUID = 1L;
	private boolean fromUserLoaded, toUserLoaded;
	private UserSummary fromUser, toUser;

	public Message(String s) throws JSONException {
		super(s);
	}

	public Message() throws JSONException {
	}

	public Message(int messageId, UserSummary fromUser, UserSummary toUser,
			String content, Date date) throws JSONException {
		// fromUser, toUser and date must be non-null, since their methods are called here; content
		// and date are quoted as JSON strings, while the users are inserted as their toString
		// text.
		this(String.format(
				"{id:%d, from_user: %s, to_user: %s, content: %s, created_at: %s}",
				messageId, fromUser.toString(), toUser.toString(), JSONObject
						.quote(content), JSONObject.quote(date.toGMTString())));
	}

	public int getMessageId() {
		return this.optInt("id");
	}

	public UserSummary getFromUser() {
		if (this.fromUserLoaded) {
			return this.fromUser;
		}
		try {
			// The flag is set before the lookup, so a missing, nameless or failing sender is not
			// parsed again on later calls.
			this.fromUserLoaded = true;
			UserSummary us = this.get(UserSummary.class, "from_user");
			// A UserSummary whose getName returns null counts as no sender.
			if (us == null || us.getName() == null)
				return (this.fromUser = null);
			else
				return this.fromUser = us;

		} catch (Exception e) {
			return null;
		}
	}

	public UserSummary getToUser() {

		if (this.toUserLoaded) {
			return this.toUser;
		}
		try {
			this.toUserLoaded = true;
			UserSummary us = this.get(UserSummary.class, "to_user");
			if (us == null || us.getName() == null)
				return (this.toUser = null);
			else
				return this.toUser = us;
		} catch (Exception e) {
			return null;
		}
	}

	public String getContent() {
		return this.optString("content");
	}
}
