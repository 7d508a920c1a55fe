/*
 * Renders the profile header row for a UserSummary: name, level and avatar always, plus extra
 * parts chosen by the runtime type of the data. When the data is a UserDetail it adds the last
 * check-in, money, experience bar and a start-chat button. When it is also a UserBrief it adds
 * badges for unread messages, pending friend requests and leaderboard position. render looks up
 * the views on a freshly inflated root and fills them on every pass with data, so the lookup pass
 * must come first. The four tappable containers are set visible or gone on each pass, so state
 * left over from an earlier user does not linger.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.UserMessagesActivity;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.data.UserBrief;
import com.vallarex.android.common.data.UserDetail;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.UIHelper;

public class UserProfileRowRenderer extends AbstractRenderer<UserSummary> {

	public UserProfileRowRenderer(Activity activity) {
		super(activity);
	}
	TextView name;
	TextView level;
	TextView description;
	TextView messages;
	TextView friend_requests;
	TextView last_appearance;
	View exp_bar;
	ImageView icon;
	TextView position;
	
	ViewGroup messages_container;
	ViewGroup friend_requests_container;
	ViewGroup position_container;
	ViewGroup startchat_container;
	ViewGroup rents_iconrow;
	ViewGroup info_iconrow;

	UserDetail detailedData;
	
	
	@Override
	public void render(boolean rootViewInflated, boolean dataLoaded) {
		
		if (rootViewInflated) {
            name = (TextView) findViewById(R.id.name);
            description = (TextView) findViewById(R.id.text_description);
            friend_requests = (TextView) findViewById(R.id.friend_requests);
            messages = (TextView) findViewById(R.id.messages);
            level = (TextView)findViewById(R.id.level);
            exp_bar = findViewById(R.id.exp_bar);
            position = (TextView) findViewById(R.id.position);
            last_appearance = (TextView) findViewById(R.id.last_appearance);
            friend_requests_container = (ViewGroup) findViewById(R.id.friend_requests_container);
            messages_container = (ViewGroup) findViewById(R.id.messages_container);
            position_container = (ViewGroup) findViewById(R.id.position_container);
            startchat_container = (ViewGroup) findViewById(R.id.startchat_container);
            icon = (ImageView) findViewById(R.id.icon);
            icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the own profile reacts to an avatar tap, by opening the avatar import
					// form; before the profile has loaded, a tap does nothing.
					if (data != null && data.isMe())
						CommonWebViewActivity.showImportAvatarForm(activity);
				}
			});
		}
		
		if (data != null) {
			// The downcast happens once here; detailed stays null for a plain summary, and every
			// detail-only branch below checks it.
			UserDetail detailed = null;
			if (data instanceof UserDetail)
				detailed = (UserDetail) data;
			
			name.setText(data.getName());
            level.setText(""+data.getLevel());
            // The placeholder icon appears only for the own profile without an uploaded avatar;
            // other users always go through renderImageView with whatever getAvatar returns.
            if (detailed != null && !detailed.isAvatarUploaded() && detailed.isMe())
            {
            	icon.setImageResource(R.drawable.icon_noavatar);
            	icon.setBackgroundResource(R.drawable.photo_bg);
            } else {
            	UIHelper.renderImageView(icon, data.getAvatar());
            	icon.setBackgroundResource(R.drawable.photo_bg);
            }
            if (detailed != null) {
                // A null or empty last check-in hides the label instead of showing a bare "@".
                if (detailed.getLastCheckin()!=null && detailed.getLastCheckin().length()>0) {
		            last_appearance.setText("@" + detailed.getLastCheckin());
		            last_appearance.setVisibility(View.VISIBLE);
                } else {
		            last_appearance.setVisibility(View.GONE);
                }
                
                // The description line holds only the user's money, formatted through %s.
                description.setText(String.format("%s",
					detailed.getMoney()
				));
                
                // AppUI fills the experience bar from the detailed user.
                AppUI.renderExpBar(exp_bar, detailed);
            }
            // Start chat
            if (detailed != null && !detailed.isMe() && detailed.isChattable())
            {
            	startchat_container.setVisibility(View.VISIBLE);
            	startchat_container.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					UserMessagesActivity.show(activity, data);
    				}
    			});
            } else {
            	startchat_container.setVisibility(View.GONE);
            }
            // User message notifications
            UserBrief brief = null;
            // The brief is taken from the same data object; a summary that is not a UserBrief
            // hides all three notification containers below.
            if (data instanceof UserBrief)
            	brief = (UserBrief)data;
            // The unread-message badge shows only for a positive count and opens the web message
            // list when tapped.
            if (brief!=null && brief.getMessagesCount() > 0) {
                messages.setText(String.format("%d",
                		brief.getMessagesCount()+ 
					0
				));
            	messages_container.setVisibility(View.VISIBLE);
            	messages_container.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					CommonWebViewActivity.showMessages(activity);
    				}
    			});
            } else {
            	messages_container.setVisibility(View.GONE);
            }
            
            // Pending friend requests follow the same rule: shown only when positive, and a tap
            // opens the web request list.
            if (brief!=null && brief.getPendingRequestsCount() > 0) {
                friend_requests.setText(String.format("%d",
                		brief.getPendingRequestsCount()+ 0
				));
                friend_requests_container.setVisibility(View.VISIBLE);
                friend_requests_container.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					CommonWebViewActivity.showRequests(activity);
    				}
    			});
            } else {
            	friend_requests_container.setVisibility(View.GONE);
            }
            
            // The leaderboard position takes the slot only when there are no unread messages and
            // no pending requests. Position 12 with 1 message stays hidden, while position 12 with
            // 0 messages and 0 requests shows "12". A position of 0 is never shown.
            if (brief!=null && brief.getPosition() > 0 && brief.getMessagesCount()==0 && brief.getPendingRequestsCount()==0) {
                position.setText(brief.getPosition()+"");
                position_container.setVisibility(View.VISIBLE);
                position_container.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					CommonWebViewActivity.showLeaderboard(activity);
    				}
    			});
            } else {
            	position_container.setVisibility(View.GONE);
            }
		}
	}

	@Override
	protected View inflectView() {
		// Inflated without a parent, matching the count renderer; the base class is left to decide
		// where the row is attached.
		return inflater.inflate(R.layout.user_profile_row, null);
	}

}
