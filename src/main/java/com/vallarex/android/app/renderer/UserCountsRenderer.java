/*
 * Renders six count cells for a user (check-ins, estates, photos, friends, cards and badges) from
 * a UserDetail. When render reports a freshly inflated root, it looks up each cell and its label
 * and attaches click listeners. Whenever data is present, it writes every count into its label.
 * The listeners read the inherited data field at tap time, so new data needs no rewiring, but the
 * lookup pass must run before any data pass, since the label fields are only assigned there.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.activity.ActivityListActivity;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.PhotoListActivity;
import com.vallarex.android.app.activity.UserAllRentsActivity;
import com.vallarex.android.app.activity.UserFriendsActivity;
import com.vallarex.android.common.data.UserDetail;
import com.vallarex.android.common.util.UIHelper;

public class UserCountsRenderer extends AbstractRenderer<UserDetail> {

	public UserCountsRenderer(Activity activity) {
		super(activity);
	}
	/**
	 * Cell views and their labels are assigned once by the lookup pass of render and reused by
	 * every later data pass.
	 */
	View checkin_button;
	View house_button;
	View photo_button;
	View friend_button;
	View card_button;
	View badge_button;
	TextView checkin_text;
	TextView house_text;
	TextView photo_text;
	TextView friend_text;
	TextView card_text;
	TextView badge_text;
	
	@Override
	public void render(boolean rootViewInflated, boolean dataLoaded) {
		
		// get cells.
		if (rootViewInflated) {
            checkin_button = findViewById(R.id.checkin_button);
            house_button = findViewById(R.id.house_button);
            photo_button = findViewById(R.id.photo_button);
            friend_button = findViewById(R.id.friend_button);
            card_button = findViewById(R.id.card_button);
            badge_button = findViewById(R.id.badge_button);
            checkin_text = (TextView)findViewById(R.id.checkin_text);
            house_text = (TextView)findViewById(R.id.house_text);
            photo_text = (TextView)findViewById(R.id.photo_text);
            friend_text = (TextView)findViewById(R.id.friend_text);
            card_text = (TextView)findViewById(R.id.card_text);
            badge_text = (TextView)findViewById(R.id.badge_text);
            // Listeners read data when tapped, not when attached, so they always act on the latest
            // data. A tap before the data has loaded does nothing.
            checkin_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (data == null)
						return;
					// With zero check-ins, a toast is shown instead of an empty activity list;
					// isMe picks between the wording for the own profile and the wording for
					// another user.
					if (data.getCheckinsCount() == 0)
						UIHelper.showToast(activity, data.isMe() ? "你还没有签到过哦，切换到“签到”Tab，马上留下你的第一个签到！" : "TA还没有签到过哦！");
					else
						ActivityListActivity.show(activity, data);
				}
			});
            house_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (data == null)
						return;
					// Same pattern for estates: a toast when there are none, otherwise the user's
					// rents screen is started through startForResult with 0 as its last argument.
					if (data.getEstatesCount() == 0)
						UIHelper.showToast(activity, data.isMe() ? "你还没有房产哦！赶快去签到赚钱买房吧。" : "TA还没有房产哦！");
					else
						UserAllRentsActivity.startForResult(activity, data, 0);
				}
			});
            photo_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (data == null)
						return;
					// Photos have no zero check, so a user with no photos still reaches the photo
					// list.
					PhotoListActivity.show(activity, data);
				}
			});
            friend_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (data == null)
						return;
					if (data.getFriendsCount() == 0)
						UIHelper.showToast(activity, data.isMe() ? "你还没有好友，你可以通过下方的“找到更多好友”来寻找到好友一起游戏。" : "TA还没有好友。");
					else
						UserFriendsActivity.show(activity, data);
				}
			});
            card_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (data == null)
						return;
					// Cards open in a web view keyed by the user id, not by the UserDetail itself.
					if (data.getCardsCount() == 0)
						UIHelper.showToast(activity, data.isMe() ? "你还没有卡片，不如去卡片商城逛逛吧！" : "TA没有卡片");
					else
						CommonWebViewActivity.showCardList(activity, data.getId());
				}
			});
            badge_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (data == null)
						return;
					// Badges, like photos, skip the zero check and always open the web badge list
					// for this user id.
					CommonWebViewActivity.showBadgeList(activity, data.getId());
				}
			});
		}
		
		// render content.
		if (data != null) {
			// Each label is a fixed caption followed by the count turned into a string with the
			// empty-string concatenation.
			checkin_text.setText(String.format("签到: %s", 
					data == null ? "-" : data.getCheckinsCount()+""));
			// On the own profile, the estate label shows owned/total, where total adds the
			// rentable count from the stored Preferences user brief: 3 estates with 2 rentable
			// gives 3/5. Other users see only the owned count.
			if (data!=null && data.isMe())
				house_text.setText(String.format("地产: %d/%d", data.getEstatesCount(), data.getEstatesCount()+Preferences.getUserBrief().getRentableCount()));
			else
				house_text.setText(String.format("地产: %s", 
					data == null ? "-" : data.getEstatesCount()+""));
			photo_text.setText(String.format("照片: %s", 
					data == null ? "-" : data.getPhotosCount()+""));
			friend_text.setText(String.format("好友: %s", 
					data == null ? "-" : data.getFriendsCount()+""));
			card_text.setText(String.format("魔力卡: %s", 
					data == null ? "-" : data.getCardsCount()+""));
			badge_text.setText(String.format("魔力章: %s", 
					data == null ? "-" : data.getBadgesCount()+""));
		}
	}
	
	@Override
	protected View inflectView() {
		// The layout is inflated with no parent, so it is not attached here and its root layout
		// parameters are not resolved against a container.
		return inflater.inflate(R.layout.user_info_icons, null);
	}

}
