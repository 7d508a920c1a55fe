/*
 * Shows a user's friend list. onCreate reads the user and the mode from the intent, shows an
 * import-friends header button only on the user's own profile, and registers the UserShowFriends
 * request. onResume attaches the latest location and refreshes. onDataChanged passes the result to
 * refresh, which groups the friends by distance into sections, or shows a single titled list or an
 * empty-state adapter.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.vallarex.android.R;
import com.vallarex.android.app.adapter.EmptyListViewAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.adapter.UserListViewAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.MyHeaderButton;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.ContextBridge;

import java.util.ArrayList;
import java.util.List;

public class UserFriendsActivity extends LoadableListActivityWithViewAndHeader {
	final static String INTENT_KEY_USER = "user";
	public final static int ACTION_NORMAL = 0;
	public final static int ACTION_CHAT = 1;

	/**
	 * The user whose friends are listed; it is read from the intent in onCreate and used later for
	 * the menu choice and the header title.
	 */
	UserSummary data;
	int action;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDataChanged(API name, Object dataOrList) {
		// A null payload leaves the current list as it is.
		if (dataOrList == null) return;

		if (name == API.UserShowFriends)
			refresh((List<UserSummary>)dataOrList);
	}
	
	private void refresh(List<UserSummary> data){
		ListAdapter adapter;
		if (data.size() > 0)
		{
			SeparatedListAdapter sla = new SeparatedListAdapter(me);
			ArrayList<UserSummary> in1km = new ArrayList<UserSummary>();
			ArrayList<UserSummary> in20km = new ArrayList<UserSummary>();
			ArrayList<UserSummary> others = new ArrayList<UserSummary>();
			UserSummary.groupUsers(data, in1km, in20km, others);
			// Sections are used only when groupUsers put at least one friend in a distance bucket,
			// and empty buckets are skipped. For example, 2 friends within 1 km and 3 others give
			// two sections. If every friend lands in others, one list titled with the user's name
			// is shown instead.
			if (others.size() != data.size()){
				//incompletely group to sections
				if (in1km.size() > 0)
					sla.addSection("1公里内", new UserListViewAdapter(me, in1km));
				if (in20km.size() > 0)
					sla.addSection("20公里内", new UserListViewAdapter(me, in20km));
				if (others.size() > 0)
					sla.addSection("其他", new UserListViewAdapter(me, others));
				
				adapter = sla;
			} else {
				adapter = SeparatedListAdapter.wrapAdapterWithHeader(me,
						String.format("%s 的好友", this.data.getName()),
						new UserListViewAdapter(me, others));
			}
		} else {
			// A list with no friends shows a message row instead of an empty list.
			adapter = new EmptyListViewAdapter(me, getString(R.string.user_no_friends));
		}
		setListAdapterAndBindListener(adapter);
	}

	public static void show(Activity from, UserSummary data) {
		show(from,data,ACTION_NORMAL);
	}
	
	public static void show(Activity from, UserSummary data, int action){
		Intent intent = ContextBridge.getIntentForClass(UserFriendsActivity.class);
		intent.putExtra(INTENT_KEY_USER, data);
		// In chat mode the activity is started without history, so it is not kept on the back
		// stack once the user leaves it.
		if(ACTION_CHAT==action){
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}
		intent.putExtra("action", action);
		from.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		data = (UserSummary)getIntent().getSerializableExtra(INTENT_KEY_USER);
		// A missing "action" extra means normal mode.
		action = getIntent().getIntExtra("action", ACTION_NORMAL);
		
		if(data.getRelationship()!=1){//非本人，不显示导入按钮
			hideHeaderLayout();
		}else{
			getHeaderLayout().setVisibility(View.VISIBLE);
			getHeaderButton().
			   setType(MyHeaderButton.TYPE_BUTTON).
			   addButton("导入好友", R.drawable.myheaderbutton_addfriend).setOnClickListener(new MyHeaderButton.MyOnClickListener() {
				
				@Override
				public void onClick(int buttonIndex) {
					CommonWebViewActivity.showInviteFriendForm(me);
				}
			});
		}
		
		getNavigationBar().setUser(
				data,
				getString(data.isMe() ?
						R.string.Users_FriendList_Title_Mine :
						R.string.Users_FriendList_Title_Others),
						R.drawable.icon_header_people);
		
		// Only registers the request; onResume sets the location parameter and performs the fetch.
		api.add(API.UserShowFriends, data.getId());
		
		// 新手引导
		AppUI.doUserGuidanceToast(me,
				"user_3",
				3,
				R.string.toast_user_3);
	}

	@Override
	public void onResume(){
		super.onResume();
		// The location parameter is set again before every refresh, so the distance grouping uses
		// the most recent location.
		api.setParam(API.UserShowFriends, AppUI.getParamsOfLatestLocation());
		api.refresh(API.UserShowFriends, DataHelper.CacheControl.AcceptCache);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if(data.getRelationship()==1){//本人
			inflater.inflate(R.menu.user_myself, menu);
			
		}else{
			inflater.inflate(R.menu.user, menu);
		}

	   
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.id.refresh) {
			api.setParam(API.UserShowFriends, AppUI.getParamsOfLatestLocation());
			// The menu refresh also resends the location and skips the cache.
			api.refresh(API.UserShowFriends, DataHelper.CacheControl.NoCache);
	    } else if (itemID == R.id.user_import) {
	    	CommonWebViewActivity.showInviteFriendForm(me);
	    } 
	    
	    return true;
	}
	
	/**
	 * Returns the mode read from the intent, which is ACTION_NORMAL when none was given.
	 */
	public int getAction() {
		return action;
	}
}
