/*
 * One list entry: either a message (Message set) or a time header (Time set, Message null).
 */
package com.vallarex.android.app.adapter;

import com.vallarex.android.common.data.local.ConversationMessage;

import java.util.Date;

public class MessageListViewAdapter_ConversationMessageOrTimeTag {
	ConversationMessage Message;
	Date Time;
}
