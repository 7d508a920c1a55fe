package com.vallarex.android.app.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.adapter.AbstractListAdapter.ListAdapterOnRowSelectedListener;
import com.vallarex.android.app.adapter.CommonListAdapter;
import com.vallarex.android.app.adapter.CommonListAdapter.CommonListItemData;
import com.vallarex.android.app.adapter.RichManHintRowAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.MyHeaderButton;
import com.vallarex.android.app.control.base.AbstractDashboardSubActivity;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.AllRelatedPlaces2;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.UserRent2;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DashboardAllRentsActivity extends AbstractDashboardSubActivity
{
	boolean restorePosition = false;
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Populate the list box
		api.add(API.UserShowAllRents2);
		
		MyHeaderButton header = this.getHeaderButton();
		
		header.setType(MyHeaderButton.TYPE_RADIOBUTTON)
				.addButton("收租", R.drawable.myheaderbutton_money)
				.addButton("打扫", R.drawable.myheaderbutton_clean)
				.setOnClickListener(new MyHeaderButton.MyOnClickListener(){
			@Override
			public void onClick(int index) {
				DashboardAllRentsActivity.this.setListAdapterAndBindListener(null);
				
				api.refresh(API.UserShowAllRents2, DataHelper.CacheControl.AcceptShortCache);
			}			
		});

		AppUI.doUserGuidanceToast(me, "dashboard_3", 3, R.string.toast_dashboard_3);
	}
	
	
	// Reload the list with the latest location whenever this tab is shown again
    @Override
	public void onResume() {
		super.onResume();
	
		api.setParam(API.UserShowAllRents2, AppUI.getParamsOfLatestLocation());
		api.refresh(API.UserShowAllRents2, DataHelper.CacheControl.AcceptCache);
	}
    
	@Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.dashboard_friends, menu);
        
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);

    	switch (item.getItemId()) {    	
    	case R.id.leaderboard:
            CommonWebViewActivity.showLeaderboard(me);
			break;
    	
        case R.id.refresh:
    		// Recall the web server.
    		api.setParam(API.UserShowAllRents2, AppUI.getParamsOfLatestLocation());
    		api.refresh(API.UserShowAllRents2, DataHelper.CacheControl.NoCache);
            break;
    	}
    	
    	return true;
    }
 
    private CommonListItemData getListRow(
    		final UserSummary user,
    		final int total,
    		final boolean getMoney,
    		boolean tripZero)
    {
    	CommonListItemData row = new CommonListItemData();
    	
		row.LeftMainText = user.getName();
		row.IconUri = user.getAvatar();
	    	
    	if (tripZero && total == 0) {
    		row = null;
    	} else {
			row.LeftSubText = getMoney
					? String.format(user.isMe() ? "%s 个地产可收租" : "%s 个地产可以偷租", total)
	 				: String.format("%s 个地产需要打扫", total);

	        row.Enabled = total > 0;
	        
			if (row.Enabled) {
				row.RightOutterBackgroundResourceId = R.drawable.background_arrow;
			}
	    	        
			row.OnRowSelectedListener = new ListAdapterOnRowSelectedListener<Object>() {
				@Override
				public void onListRowSelected(Object data, int position, View view) {
					UserAllRentsActivity.startForResult(me, user, getMoney ? UserAllRentsActivity.ACTION_GETMONEY : UserAllRentsActivity.ACTION_CLEAN);
	    		}
	    	};
		}
    	
    	return row;
	}
	
	private boolean addToList(SeparatedListAdapter sla, String header, List<UserRent2> users, boolean getMoney) {
		if (users != null && !users.isEmpty()) {
			ArrayList<CommonListItemData> rows = new ArrayList<CommonListItemData>();
			
			for (final UserRent2 user : users) {
				int totalCount = getMoney ? user.getCollectableCount() : user.getCleanableCount();
				
				if (totalCount > 0) {
					CommonListItemData row = getListRow(user, totalCount, getMoney, true);
					
					if (row != null) {
						rows.add(row);
					}
				}
			}
			
			if (rows.size() > 0) {
				sla.addSection(header, new CommonListAdapter(me, rows));
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void onDataChanged(API api, Object objectOrList) {
		if (objectOrList != null  && api == API.UserShowAllRents2) {
			renderList((AllRelatedPlaces2)objectOrList, getHeaderButton().getSelectedIndex() == 0);
		}
	}
    
    private void renderList(AllRelatedPlaces2 data, boolean getMoney) {
		
        if (Preferences.isLoggedIn()) {
            SeparatedListAdapter sla = new SeparatedListAdapter(
        			me,
        			R.layout.standardlist_header);
        	
        	int myTotalCount = getMoney ? data.getCollectableCount() : data.getCleanableCount();
        	List<UserRent2> friendsPlaces = data.getFriendsPlaces();
        	
        	CommonListItemData myPlaceSummary = getListRow(Preferences.getUserBrief(), myTotalCount, getMoney, false);
			ListAdapter myAdapter = (myPlaceSummary != null)
					? new CommonListAdapter(me, Arrays.asList(new CommonListItemData[]{ myPlaceSummary } ))
					: new CommonListAdapter(me, new ArrayList<CommonListItemData>(){{
						add(new CommonListItemData(){{
							LeftMainText = getResources().getString(R.string.no_venue_1);
							LeftSubText = getResources().getString(R.string.no_venue_2);
							OnRowSelectedListener = new ListAdapterOnRowSelectedListener<Object>(){
								@Override
								public void onListRowSelected(Object data, int position, View view) {
									gotoTab(DashboardActivity.TAB_CHECKIN);
								} };
						} }); } });
			
			sla.addSection(getResources().getString(R.string.my_venues), myAdapter);
				
        	// Add users' place in 0-1KM, 1-20KM, 20+KM
        	List<UserRent2> usersIn1Km = new ArrayList<UserRent2>();
        	List<UserRent2> usersIn20Km = new ArrayList<UserRent2>();
        	List<UserRent2> usersOther = new ArrayList<UserRent2>();
        	
        	UserSummary.groupUsers(
        			friendsPlaces,
        			usersIn1Km,
        			usersIn20Km,
        			usersOther);
        	
        	boolean friendsHasPlaces = (friendsPlaces != null && friendsPlaces.size() > 0);

        	if      (usersIn1Km.size() > 0) {
        		addToList(sla, "1公里内的好友", usersIn1Km, getMoney);
        	}
        	
        	if      (usersIn20Km.size() > 0) {
        		addToList(sla, "20公里内的好友", usersIn20Km, getMoney);
        	}
        	
        	String othersName = usersIn1Km.size() + usersIn20Km.size() > 0
        			? "其他好友"
        			: "好友的地产";

			if (usersOther.size() > 0) {
				addToList(sla, othersName, usersOther, getMoney);
			}
			
			if (!friendsHasPlaces) {
			
				sla.addSection(getResources().getString(R.string.friend_venues),
						new CommonListAdapter(me, new ArrayList<CommonListItemData>(){{
						add(new CommonListItemData(){{
							LeftMainText = Preferences.getUserBrief().getFriendsCount() <= 0
									? " 你还没有好友" : " 朋友们还没地产";
							LeftSubText = " 赶快去添加更多好友";
							OnRowSelectedListener = new ListAdapterOnRowSelectedListener<Object>(){
								@Override
								public void onListRowSelected(Object data, int position, View view) {
									CommonWebViewActivity.showInviteFriendForm(me);
								} };
						} }); } }));
			}
			
			sla.addSection(getResources().getString(R.string.title_richmans),
					new RichManHintRowAdapter(me, friendsPlaces != null && friendsPlaces.size() >= 3));
			
			Object savedPosition = null;
			
			if (this.restorePosition) {
				savedPosition = UIHelper.saveScrollPosition(this.getListView());
				this.restorePosition = false;
			}

			setListAdapterAndBindListener(sla);
			
			UIHelper.restoreScrollPosition(this.getListView(), savedPosition);
        }
    }
}
