/*
 * Shows one row per Conversation: the recipient's name and avatar, the latest content, a
 * sent-or-received icon, and either an unread count or the time of latest activity. Each row's
 * ViewHolder looks up its views in prepare and fills them in render. Tapping a row opens the
 * message screen for that conversation's recipient.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.UserMessagesActivity;
import com.vallarex.android.common.data.local.Conversation;
import com.vallarex.android.common.util.NetworkHelper;
import com.vallarex.android.common.util.NickHelper;
import com.vallarex.android.common.util.UIHelper;

import java.util.List;

public class ConversationListAdapter extends AbstractListAdapter<Conversation> implements SeparatedListAdapter.StandardStyleListAdapter
{
	public ConversationListAdapter(final Activity context, List<Conversation> data)
	{
		super(context, data, new AbstractListAdapter.ViewHolderConstructor<Conversation>() {
			@Override
			public AbstractListAdapter.ViewHolder<Conversation> constructViewHolder() {
				return new ConversationListAdapter.ViewHolder(context);
			}
		});
	}
	
	@Override
	public boolean isStandardStyleListAdapter()
	{
		return true;
	}
	
	/**
	 * Paired with isStandardStyleListAdapter returning true, this tells SeparatedListAdapter the
	 * style is not static.
	 */
	@Override
	public boolean isStaticStyle()
	{
		return false;
	}
	
	static class ViewHolder extends AbstractListAdapter.ViewHolder<Conversation>
	{
		TextView title1;
		TextView title2;
		TextView time;
		TextView newMessage;
		ImageView icon;
		ImageView icon2;
		ImageView iconTime;
		
		ViewHolder(Activity context)
		{
		}
		
		@Override
		public void prepare(Conversation data, View listItemRootView)
		{
			title1 = (TextView)listItemRootView.findViewById(R.id.title1);
			title2 = (TextView)listItemRootView.findViewById(R.id.title2);
			time = (TextView)listItemRootView.findViewById(R.id.time);
			newMessage = (TextView)listItemRootView.findViewById(R.id.newMessage);
			icon = (ImageView)listItemRootView.findViewById(R.id.icon);
			icon2 = (ImageView)listItemRootView.findViewById(R.id.icon2);
			iconTime = (ImageView)listItemRootView.findViewById(R.id.iconTime);
		}
		
		@Override
		public void render(Conversation data, boolean initialize)
		{
			title1.setText(data.Recipient.getName());
			title2.setText(data.LatestContent);
			
			// With unread messages the count replaces the time; for example, 3 unread shows the
			// formatted count and hides the time and its icon. INVISIBLE, unlike GONE, keeps the
			// hidden views' space, so the row layout does not shift between the two cases.
			if (data.getUnreadCount() > 0)
			{
				newMessage.setText(getString(R.string.Messages_UnreadCount, data.getUnreadCount()));
				newMessage.setVisibility(View.VISIBLE);
				time.setVisibility(View.INVISIBLE);
				iconTime.setVisibility(View.INVISIBLE);
			}
			else
			{
				// The time text is built from LatestActivity together with
				// NetworkHelper.latestServerDate.
				time.setText(NickHelper.convertDateToLovelyString(data.LatestActivity, NetworkHelper.latestServerDate));
				newMessage.setVisibility(View.INVISIBLE);
				time.setVisibility(View.VISIBLE);
				iconTime.setVisibility(View.VISIBLE);				
			}
			
			// status 2 marks a received message
			icon2.setImageResource(data.LatestStatus == 2 ? R.drawable.icon_received : R.drawable.icon_sent);
			UIHelper.renderImageView(icon, data.Recipient.getAvatar());
		}

		@Override
		public int getListItemLayoutId(Conversation data) {
			return R.layout.conversation_list_item;
		}
	}

	@Override
	public void notifyRowSelected(int position, View view)
	{
		// Uses the adapter's data and activity fields to open the message screen for the recipient
		// at position.
		UserMessagesActivity.show(activity, data.get(position).Recipient);
	}
}
