/*
 * Holds a summary of one chat conversation: its latest message's recipient, text, time and
 * sent/received status. It is built from a row shaped by DatabaseManager.getConversations, and its
 * unread count is looked up on demand.
 */
package com.vallarex.android.common.data.local;

import com.vallarex.android.Preferences;
import com.vallarex.android.common.data.UserSummary;

import java.util.Date;

import org.json.JSONException;

public class Conversation{
	public static final int STATUS_SENT = 1;
	/**
	 * These values match the CASE in getConversations: is_me_receive 0 becomes 1 (sent) and any
	 * other value becomes 2.
	 */
	public static final int STATUS_REVEIVED = 2;
	
	/**
	 * Expects the aliased columns latest_content, latest_activity and latest_status from
	 * getConversations, not raw messages rows.
	 */
	public Conversation(DatabaseManager.CursorReader cr) throws JSONException {
		ID= cr.getInt("_id");
		Recipient = new UserSummary(cr.getInt("recipient_user_id"), cr.getString("recipient_user_name"), cr.getString("recipient_user_avatar"), cr.getInt("recipient_user_level"));
		LatestActivity = new Date(cr.getString("latest_activity"));
		LatestContent = cr.getString("latest_content");
		ConversationId = cr.getInt("conversation_id");
		LatestStatus = cr.getInt("latest_status");
	}
	/**
	 * Returns 0 without querying when Preferences.localDB() is null or ConversationId is not
	 * positive.
	 */
	public int getUnreadCount(){
		if (Preferences.localDB() != null && ConversationId > 0){
			return Preferences.localDB().getUnreadMessageCount(this.ConversationId);
		}else{
			return 0;
		}
	}	
	public int ID;
	public UserSummary Recipient;
	public Date LatestActivity;
	public String LatestContent;
	public int LatestStatus;
	public int ConversationId;
}
