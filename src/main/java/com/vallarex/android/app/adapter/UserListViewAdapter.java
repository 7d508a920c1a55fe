/*
 * Binds UserSummary rows to a fixed row layout and opens a user screen when a row is tapped. The
 * base adapter gets a factory that makes one ViewHolder per row. Each holder finds its child views
 * in prepare and fills them from the item in render. notifyRowSelected picks the target screen
 * from the host activity's type and action.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.UserFriendsActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.app.activity.UserMessagesActivity;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.UIHelper;

import java.util.List;

public class UserListViewAdapter extends AbstractListAdapter<UserSummary>
        implements SeparatedListAdapter.StandardStyleListAdapter {

    public UserListViewAdapter(final Activity context, List<UserSummary> data) {
		super(context, data, new ViewHolderConstructor<UserSummary>() {
			@Override
			public AbstractListAdapter.ViewHolder<UserSummary> constructViewHolder() {
				return new ViewHolder(context);
			}
        });
	}
	
	@Override
	public void notifyRowSelected(int position, View selectedView) {
        // Only a UserFriendsActivity host checks its action: 1 opens the messages screen for the
        // tapped user and any other value opens the info screen. Every other host opens the info
        // screen.
        if (activity instanceof UserFriendsActivity) {
            if (((UserFriendsActivity) activity).getAction() == 1)
                UserMessagesActivity.show(activity, this.data.get(position));
            else
                UserInfoActivity.show(activity, this.data.get(position));
        } else {
            UserInfoActivity.show(activity, this.data.get(position));
        }
	}
	
	public boolean isStandardStyleListAdapter() {
		return true;
	}

	public boolean isStaticStyle() {
		return false;
	}

    private static class ViewHolder extends AbstractListAdapter.ViewHolder<UserSummary> {
		
		View root, sendMessage;
		TextView name, level, brief;
		ImageView icon;

        Activity me;
		
		ViewHolder(Activity me) { this.me = me; }
		
		/**
		 * Caches the child views so render can fill them without looking them up again, which
		 * means render needs prepare to have run first.
		 */
		public void prepare(UserSummary item, View listItemView) {
			this.name = (TextView)listItemView.findViewById(R.id.name);
			this.level = (TextView)listItemView.findViewById(R.id.level);
            this.brief = (TextView) listItemView.findViewById(R.id.brief);
			this.icon = (ImageView)listItemView.findViewById(R.id.icon);
			this.root = listItemView;
		}

		@Override
		public int getListItemLayoutId(UserSummary item) {
			return R.layout.user_list_item;
		}

		@Override
		public void render(UserSummary item, boolean isRefresh) {
			 UIHelper.renderImageView(this.icon, item.getAvatar());
            this.name.setText(item.getName());
            // Appending an empty string turns the level into a String, so setText shows it as
            // text.
            this.level.setText(item.getLevel() + "");
            // A null last check-in hides the brief line. Otherwise the line gets a prefixed value
            // and is made visible again, because a reused row may have hidden it.
            if(item.getLastCheckin() == null) {
                brief.setVisibility(View.GONE);
            } else {
                brief.setText(String.format("\u5728: %s", item.getLastCheckin()));
                brief.setVisibility(View.VISIBLE);
            }
		}
	}
}
