/*
 * Shows the dashboard's messages tab: refresh reads the conversations stored in the local database
 * and shows them as a list, or shows one of two empty-state prompts depending on whether the user
 * has friends. Since the class extends AbstractMessagesActivity rather than
 * AbstractDashboardSubActivity, it implements DashboardSubActivity and routes key presses, menu
 * selections and activity results through the static helpers of AbstractDashboardSubActivity.
 */
package com.vallarex.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.adapter.ConversationListAdapter;
import com.vallarex.android.app.control.MyHeaderButton;
import com.vallarex.android.app.control.base.AbstractDashboardSubActivity;
import com.vallarex.android.app.control.base.DashboardSubActivity;
import com.vallarex.android.app.renderer.EmptyCheckinOrFriendRequiredViewRenderer;
import com.vallarex.android.app.renderer.EmptyCheckinOrFriendRequiredViewRenderer_RenderData;
import com.vallarex.android.common.data.local.Conversation;
import com.vallarex.android.common.data.local.DatabaseManager;

import java.util.List;

public class DashboardMessagesActivity extends AbstractMessagesActivity implements DashboardSubActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullViewRenderer(new EmptyCheckinOrFriendRequiredViewRenderer(me));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The compose button appears only for a logged-in user whose cached brief reports at least
		// one friend; otherwise the header border is hidden.
		if (Preferences.isLoggedIn()) {
			if (Preferences.getUserBrief().getFriendsCount() > 0) {
				getHeaderBorder().setVisibility(View.VISIBLE);
				getHeaderButton()
					.setType(MyHeaderButton.TYPE_BUTTON)
					.addButton(getString(R.string.Messages_ComposeNewMessage), R.drawable.myheaderbutton_chat)
					.setOnClickListener(new MyHeaderButton.MyOnClickListener() {
						public void onClick(int index) {
							UserFriendsActivity.show(me, Preferences.getUserBrief(), UserFriendsActivity.ACTION_CHAT);
						};
					});
			} else {
				getHeaderBorder().setVisibility(View.GONE);
			}
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.dashboard_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

	    switch (item.getItemId()) {
		    case R.id.newchat:
		    	UserFriendsActivity.show(me, Preferences.getUserBrief(), UserFriendsActivity.ACTION_CHAT);
		        break;
		    case R.id.refresh:
		    	// Passing null reloads from the local database; refresh here only reads the
		    	// database.
		    	refresh(null);
		        break;
	    }
	    // The shared dashboard helper decides the return value after the cases above have run.
	    return AbstractDashboardSubActivity.implementationOnOptionsItemSelected(this, item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The shared helper sees the key first; the default handling runs only when it returns
		// false.
		return AbstractDashboardSubActivity.implementationOnKeyDown(this, keyCode, event) || super.onKeyDown(keyCode, event);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AbstractDashboardSubActivity.implementationOnActivityResult(this, requestCode, resultCode, data);
	}	

	@Override
	public void refresh(Preferences.MessageFetchResult fetchResult) {
		DatabaseManager localDB = Preferences.localDB();
		// Nothing changes on screen when there is no local database or no logged-in user.
		if (localDB != null && Preferences.isLoggedIn()) {
			List<Conversation> conversations = localDB.getConversations();
			if (conversations != null && conversations.size() > 0) {
				setListAdapterAndBindListener(new ConversationListAdapter(me, conversations));
				showContent(SHOW_LIST);
			} else if (Preferences.getUserBrief().getFriendsCount() == 0) {
				refreshFullViewRenderer(new EmptyCheckinOrFriendRequiredViewRenderer_RenderData("你还没有朋友耶，\n赶快去添加几个好友吧！", false, true, false));
				showContent(SHOW_FULLVIEW);
				
			} else {
				refreshFullViewRenderer(new EmptyCheckinOrFriendRequiredViewRenderer_RenderData("还没尝试过这个超赞的私信功能？\n点“发私信”，\n给你的好友发一个问候吧！", false, true, true));
				showContent(SHOW_FULLVIEW);
			}
		}
	}
	
}
