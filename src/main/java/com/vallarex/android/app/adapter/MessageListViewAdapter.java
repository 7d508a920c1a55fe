/*
 * Shows a chat thread as a list of messages with time headers between them. convert flattens the
 * messages into wrapper items and inserts a time item before the first message and before any
 * message that comes more than five minutes after the one before it. For each item the holder
 * picks one of three layouts (time, incoming, outgoing) and fills either the time or the message
 * text. Time rows are disabled, so only message rows are selectable.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.data.local.ConversationMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageListViewAdapter extends AbstractListAdapter<MessageListViewAdapter_ConversationMessageOrTimeTag>
{
	/**
	 * Five minutes in milliseconds; a gap must exceed it, not merely equal it, to get a new time
	 * header.
	 */
	static final long GAP_TO_INSERT_TIME = 300000L;

	/**
	 * Messages at 0, 3 and 9 minutes give time, m0, m3, time, m9: 3 is within 5 minutes of 0, but
	 * 9 is more than 5 minutes after 3. The result is a new list, and an empty input gives an
	 * empty one.
	 */
	private static List<MessageListViewAdapter_ConversationMessageOrTimeTag> convert(
			List<ConversationMessage> messages) {
		ArrayList<MessageListViewAdapter_ConversationMessageOrTimeTag> result = new ArrayList<MessageListViewAdapter_ConversationMessageOrTimeTag>();

		for (ConversationMessage m : messages) {
			// Add time if needed
			boolean needToInsertTime = false;

			if (result.size() == 0) {
				needToInsertTime = true;
			} else {
				MessageListViewAdapter_ConversationMessageOrTimeTag previous = result
						.get(result.size() - 1);
				// The previous item is always a message, since each time item is followed straight
				// away by its message, so the gap is measured between consecutive messages.
				if (previous.Message != null
						&& previous.Message.CreatedAt.getTime()
								+ GAP_TO_INSERT_TIME < m.CreatedAt.getTime()) {
					needToInsertTime = true;
				}
			}

			if (needToInsertTime) {
				MessageListViewAdapter_ConversationMessageOrTimeTag timeTag = new MessageListViewAdapter_ConversationMessageOrTimeTag();
				// The header shows the creation time of the message it precedes.
				timeTag.Time = m.CreatedAt;
				result.add(timeTag);
			}

			// Add message
			MessageListViewAdapter_ConversationMessageOrTimeTag item = new MessageListViewAdapter_ConversationMessageOrTimeTag();
			item.Message = m;
			result.add(item);
		}
		
		return result;
	}

	public MessageListViewAdapter(final Activity context,
			List<ConversationMessage> data) {
		super(context, convert(data),
				new AbstractListAdapter.ViewHolderConstructor<MessageListViewAdapter_ConversationMessageOrTimeTag>() {
					@Override
					public AbstractListAdapter.ViewHolder<MessageListViewAdapter_ConversationMessageOrTimeTag> constructViewHolder() {
						return new MessageListViewAdapter.ViewHolder(context);
					}
				});
	}

	@Override
	public boolean isEnabled(int position) {
		// Time headers (Message null) are disabled.
		return data.get(position).Message != null;
	}
	
	private static class ViewHolder extends
			AbstractListAdapter.ViewHolder<MessageListViewAdapter_ConversationMessageOrTimeTag> {
		TextView message;
		TextView time;

		ViewHolder(Activity context) {
		}

		@Override
		public void prepare(MessageListViewAdapter_ConversationMessageOrTimeTag data,
				View listItemRootView) {
			// Only the view for this item's kind is looked up; it exists because
			// getListItemLayoutId chose the layout by the same Message test.
			if (data.Message != null) {
				message = (TextView) listItemRootView.findViewById(R.id.message);
			} else {
				time = (TextView) listItemRootView.findViewById(R.id.text);
			}
		}

		@Override
		public int getListItemLayoutId(MessageListViewAdapter_ConversationMessageOrTimeTag data) {
			// A null Message means a time header; otherwise IsMeReceive picks the incoming layout
			// and false picks the outgoing one.
			return data.Message == null ? R.layout.message_time_list_item
					: (data.Message.IsMeReceive ? R.layout.message_in_list_item
							: R.layout.message_out_list_item);
		}

		@Override
		public void render(MessageListViewAdapter_ConversationMessageOrTimeTag data,
				boolean initialize) {
			if (data.Message == null) {
				// Date.toLocaleString uses the device locale's default date-time format.
				time.setText(data.Time.toLocaleString());
			} else {
				message.setText(data.Message.Content);
			}
		}
	}
}
