/*
 * Shows activity comments in one shared row layout: the commenter's avatar, the comment text and a
 * line of the name and creation time. Tapping a row opens that commenter's user info screen. The
 * nested holder looks up its views once in prepare and fills them on every render, so recycled
 * rows reuse the lookups.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.common.data.ActivityComment;
import com.vallarex.android.common.util.UIHelper;

import java.util.List;

public class ActivityCommentListViewAdapter extends AbstractListAdapter<ActivityComment> implements SeparatedListAdapter.StandardStyleListAdapter {
		
	public ActivityCommentListViewAdapter(final Activity context, final List<ActivityComment> data) {
		// Each call gives a fresh holder, which AbstractListAdapter ties to a newly inflated row.
		super(context, data, new AbstractListAdapter.ViewHolderConstructor<ActivityComment>() {
			@Override
			public AbstractListAdapter.ViewHolder<ActivityComment> constructViewHolder() {
				return new ViewHolder(context);
			}});
		
		// Set after super, since the base constructor leaves the listener null.
		this.listener = new ListAdapterOnRowSelectedListener<ActivityComment>(){

			@Override
			public void onListRowSelected(ActivityComment data, int position,
					View v) {
				
				UserInfoActivity.show(context, data.getUserSummary());
			}
			
		};
	}

	static private class ViewHolder extends AbstractListAdapter.ViewHolder<ActivityComment>{
		
		TextView content;
		
		TextView info;
		
		ImageView icon;
		
		/**
		 * The activity argument is not kept.
		 */
		ViewHolder(Activity me) {}
		
		@Override
		public void prepare(ActivityComment data, View listItemRootView) {
			content = (TextView)listItemRootView.findViewById(R.id.content);
			info = (TextView)listItemRootView.findViewById(R.id.info);
			icon = (ImageView)listItemRootView.findViewById(R.id.icon);
		}

		@Override
		public int getListItemLayoutId(ActivityComment data) {
			return R.layout.comment_list_item;
		}

		@Override
		public void render(ActivityComment data, boolean firstRendering) {
			
            // Runs on every bind, so each field is set again to clear what the previous item left
            // in a recycled row.
            UIHelper.renderImageView(icon, data.getUserAvatar());
			content.setText(data.getContent());
			info.setText(data.getUserName() + " @ " + data.getCreatedAtString());
		}
		
	}

	/**
	 * Lets SeparatedListAdapter treat this adapter as standard style but not static.
	 */
	@Override
	public boolean isStandardStyleListAdapter() {
		return true;
	}

	@Override
	public boolean isStaticStyle() {
		return false;
	}

	
}
