/*
 * Holds one cached chat message, built either from a messages table row read through CursorReader
 * or from a server Message. In both cases Recipient is the other party and IsMeReceive tells
 * whether the current user received it.
 */
package com.vallarex.android.common.data.local;

import com.vallarex.android.common.data.Message;
import com.vallarex.android.common.data.UserSummary;

import java.util.Date;

import org.json.JSONException;

public class ConversationMessage{

	
	public ConversationMessage(DatabaseManager.CursorReader cr) throws JSONException {
		ID= cr.getInt("_id");
		Recipient = new UserSummary(cr.getInt("recipient_user_id"), cr.getString("recipient_user_name"), cr.getString("recipient_user_avatar"), cr.getInt("recipient_user_level"));
		Content = cr.getString("content");
		IsMeReceive  = cr.getBoolean("is_me_receive");
		// created_at is stored as text by DatabaseManager.addMessages using toGMTString and is
		// parsed back here.
		CreatedAt = new Date(cr.getString("created_at"));
		IsReceivedFromServer = cr.getBoolean("is_received_from_server");
	}
		
	/**
	 * Exactly one side is expected to be the current user, and the other side becomes Recipient.
	 * For example, a message from me to user 7 gives Recipient 7 and IsMeReceive false.
	 */
	public ConversationMessage(Message m, boolean isReceivedFromServer){
		this.ID = m.getMessageId();
		this.CreatedAt = m.getCreatedAt();
		assert(m.getFromUser().isMe() || m.getToUser().isMe());
		assert(!m.getFromUser().isMe() || !m.getToUser().isMe());
		
		if (m.getFromUser().isMe()){
			this.IsMeReceive = false;
			this.Recipient = m.getToUser();
		}else{
			this.IsMeReceive = true;
			this.Recipient = m.getFromUser();
		}
		
		
		Content = m.getContent();	
		// In addMessages this flag chooses replace over insert-or-ignore and, together with
		// IsMeReceive, decides the unread state.
		this.IsReceivedFromServer  = isReceivedFromServer; 
	}
	public int ID;
	public Date CreatedAt;
	public UserSummary Recipient;
	public String Content;
	public boolean IsMeReceive;
	public boolean IsReceivedFromServer;
}
