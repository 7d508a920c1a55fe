/*
 * Shows the check-ins and activity feed of one user or one place, which arrives as a serialized
 * extra in the launching Intent. onCreate reads the extras and picks three API keys (checkins,
 * activities, show) by whether the object is a UserSummary or a PlaceSummary. It registers those
 * keys with the object's id, then refreshes the header data and the current tab. Results come back
 * through onDataChanged, which sends each key to a method that swaps in a new list adapter. Both
 * tabs fill the same list, so refreshing one tab cancels the other tab's request first.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.vallarex.android.R;
import com.vallarex.android.app.adapter.AbstractListAdapter;
import com.vallarex.android.app.adapter.ActivityListAdapter;
import com.vallarex.android.app.adapter.CommonListAdapter;
import com.vallarex.android.app.adapter.EmptyListViewAdapter;
import com.vallarex.android.app.control.MyHeaderButton;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.app.control.fsq.ButtonGroup;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.AbstractDataObject;
import com.vallarex.android.common.data.ActivitySummary;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.NetworkHelper;
import com.vallarex.android.common.util.NickHelper;

import java.util.List;

public class ActivityListActivity  extends LoadableListActivityWithViewAndHeader {

	/**
	 * Intent extra keys written by getIntentForStartActivity and read back in onCreate and
	 * refreshHeader.
	 */
	static final String SHOW_NAV_BAR_KEY="showNav";
	static final String DATA_KEY="data";
	static final String SHOW_WHAT_KEY="showWhat";
	static final String TITLE_FORMAT_USER="%s 的足迹";
	static final String TITLE_FORMAT_PLACE="%s";
	
	/**
	 * Values for the showWhat extra: SHOW_CHECKIN maps to tab 0 (the checkins API) and SHOW_FEEDS
	 * to tab 1 (the activities API). SHOW_BOTH adds a two-button header that switches between the
	 * two tabs.
	 */
	public static final int SHOW_CHECKIN=1;
	public static final int SHOW_FEEDS=2;
	public static final int SHOW_BOTH=3;
	
	
	ButtonGroup buttonGroup;
	/**
	 * Set in onCreate to the User* or Place* keys. onDataChanged tells results apart by comparing
	 * these references with ==.
	 */
	API activities;
	API checkins;
	API show;
	
	int showWhat;
	AbstractDataObject userOrPlace;
	/**
	 * Created in onCreate and set to null in onDestroy. Each converter gives its rows one of
	 * these, so a tap reaches the matching screen.
	 */
	private AbstractListAdapter.ListAdapterOnRowSelectedListener<Object> onUserClickListener;
	private AbstractListAdapter.ListAdapterOnRowSelectedListener<Object> onPlaceClickListener;
	
	
	/**
	 * The data object travels as an extra and is read back in onCreate with getSerializableExtra.
	 * If the showWhat value is missing there, onCreate uses SHOW_BOTH.
	 */
	public static Intent getIntentForStartActivity(Activity from,AbstractDataObject o,int showWhat,boolean showNavbar){
		Intent i=ContextBridge.getIntentForClass(ActivityListActivity.class);
    	i.putExtra(SHOW_WHAT_KEY, showWhat);
    	i.putExtra(DATA_KEY, o);
    	i.putExtra(SHOW_NAV_BAR_KEY, showNavbar);
    	return i;
	}
	
    /**
     * Shows both tabs with the navigation bar visible.
     */
    public static void show(Activity me,AbstractDataObject o){
    	show(me,o,SHOW_BOTH);
    }
    
    public static void show(Activity me,AbstractDataObject o,int showWhat){
    	
    	me.startActivity(getIntentForStartActivity(me, o,showWhat,true));
    }
    
	@Override
	public void onDataChanged(API name, Object dataOrList) {
		
		// A null result leaves the current list and header unchanged.
		if(dataOrList==null) return ;
		
		
		// These are separate ifs, not else-ifs, but each key is a different constant, so at most
		// one branch runs per call.
		if(name==this.activities){
			this.doRefreshActivities((List)dataOrList);
		}
		
		if(name==this.checkins)
		{
			// A user's check-ins are listed by place, and a place's check-ins are listed by user.
			if(this.userOrPlace instanceof UserSummary)
				this.doRefreshUsersPlaces((List)dataOrList);
			else
				this.doRefreshPlacesUsers((List)dataOrList);
		}
		
		if(name==this.show){
			refreshHeader((AbstractDataObject)dataOrList);
		}
	}

	/**
	 * Builds one row per check-in: the place's avatar and name, and how long ago it happened. The
	 * row's Tag holds the PlaceSummary, which onPlaceClickListener casts back.
	 */
	private void doRefreshUsersPlaces(List<ActivitySummary> data) {
		
		// An empty or null list shows the placeholder adapter instead of an empty
		// CommonListAdapter.
		if(data==null || data.size()==0)
		{
			setListAdapterAndBindListener(new EmptyListViewAdapter(me));
			return ;
		}
		
		setListAdapterAndBindListener(new CommonListAdapter(me, data, new CommonListAdapter.Converter<ActivitySummary>(){

			@Override
			public CommonListAdapter.CommonListItemData convert(ActivitySummary data) {
				CommonListAdapter.CommonListItemData d=new CommonListAdapter.CommonListItemData();
				
				PlaceSummary ps=data.getPlaceSummary();
				
				d.IconUri=ps.getAvatar();
				d.IconBackgroundResourceId=0;
				d.LeftMainText=ps.getName();
				d.Tag = ps;
				// The relative time is measured against the latest server date held by
				// NetworkHelper, not against the device clock.
				d.RightSubText = NickHelper.convertDateToLovelyString(data.getCreatedAt(),NetworkHelper.latestServerDate);
				d.OnRowSelectedListener = ActivityListActivity.this.onPlaceClickListener;
				
				return d;
			}}));
	}
	
	/**
	 * Mirrors doRefreshUsersPlaces, but the row shows the checking-in user. Its Tag is a
	 * UserSummary for onUserClickListener.
	 */
	private void doRefreshPlacesUsers(List<ActivitySummary> data) {
		
		if(data==null || data.size()==0)
		{
			setListAdapterAndBindListener(new EmptyListViewAdapter(me));
			return ;
		}
		
		setListAdapterAndBindListener(new CommonListAdapter(me, data, new CommonListAdapter.Converter<ActivitySummary>(){
			@Override
			public CommonListAdapter.CommonListItemData convert(ActivitySummary data) {
				CommonListAdapter.CommonListItemData d=new CommonListAdapter.CommonListItemData();
				
				UserSummary us=data.getUserSummary();
				d.IconUri = us.getAvatar();
				d.LeftMainText=us.getName();
				d.RightSubText = NickHelper.convertDateToLovelyString(data.getCreatedAt(),NetworkHelper.latestServerDate);
				d.Tag = us;
				d.OnRowSelectedListener = ActivityListActivity.this.onUserClickListener;
				return d;
			}}));
	}
	
	private void doRefreshActivities(List<ActivitySummary> data){
		
		if(data==null || data.size()==0)
		{
			setListAdapterAndBindListener(new EmptyListViewAdapter(me));
			return ;
		}
		
		// Activities are passed through ActivitySummary.sortActivities before they reach the
		// adapter.
		this.setListAdapterAndBindListener(new ActivityListAdapter(me,ActivitySummary.sortActivities(data)));
	}

	
	private void refreshCurrentTab(DataHelper.CacheControl cc){
		// With SHOW_BOTH the header's selected button decides the tab. Otherwise SHOW_CHECKIN
		// gives 0 and any other value gives 1. For example, SHOW_FEEDS gives tab 1, which
		// refreshes the activities API.
		int tabIndex= this.showWhat==SHOW_BOTH ? getHeaderButton().getSelectedIndex() : (this.showWhat==SHOW_CHECKIN?0:1);
		refreshTab(tabIndex,cc,false);
	}
	
	/**
	 * clearList empties the list (null adapter) so rows from the previous tab are not shown while
	 * the new tab loads.
	 */
	private void refreshTab(int tabIndex,DataHelper.CacheControl cc,boolean clearList){
		if(clearList)
			this.setListAdapterAndBindListener(null);
		// Tab 0 is check-ins and tab 1 is activities, the same order as the header buttons added
		// in onCreate.
		if(tabIndex==0){
			api.cancel(this.activities);
			api.refresh(this.checkins, cc);
		}
		else{
			api.cancel(this.checkins);
			api.refresh(this.activities, cc);
		}
	}
	
	/**
	 * Any object that is not a UserSummary is cast to PlaceSummary. The navigation bar is updated
	 * only when the showNav extra is true, and a missing extra counts as true.
	 */
	private void refreshHeader(AbstractDataObject o){
    	if(o instanceof UserSummary){
    		if(this.getIntent().getBooleanExtra(SHOW_NAV_BAR_KEY,true))
    			this.getNavigationBar().setUser((UserSummary)o,TITLE_FORMAT_USER,R.drawable.icon_header_footprint);
    	}
    	else
    		if(this.getIntent().getBooleanExtra(SHOW_NAV_BAR_KEY,true))
    			this.getNavigationBar().setPlace((PlaceSummary)o,TITLE_FORMAT_PLACE,R.drawable.icon_header_footprint);
	}
	
	
	//===========================================================================
	// override methods
	//===========================================================================
	
	
	@Override
	protected void onDestroy() {
		// Drops the row listeners, which are anonymous inner classes holding a reference to this
		// activity.
		this.onUserClickListener = null;
		this.onPlaceClickListener = null;
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedBundle) {
		// Each row listener casts the row's Tag back to the type its converter stored: UserSummary
		// here, PlaceSummary below.
		this.onUserClickListener = new AbstractListAdapter.ListAdapterOnRowSelectedListener<Object>(){

			@Override
			public void onListRowSelected(Object data, int position, View v) {
				UserInfoActivity.show(me,(UserSummary)data);
			}
			
		};
		
		this.onPlaceClickListener = new AbstractListAdapter.ListAdapterOnRowSelectedListener<Object>(){

			@Override
			public void onListRowSelected(Object data, int position, View v) {
				PlaceActivity.showPlace(me, (PlaceSummary)data);
			}
			
		};
		
        super.onCreate(savedBundle);
        
        // The header, the choice of API keys and the options menu all branch on the runtime type
        // of this object.
        this.userOrPlace=(AbstractDataObject)this.getIntent().getSerializableExtra(DATA_KEY);
        this.showWhat=this.getIntent().getIntExtra(SHOW_WHAT_KEY, SHOW_BOTH);
        
        // Only SHOW_BOTH gets the radio header. A button click reloads that tab and clears the
        // list first; otherwise the header layout is removed.
        if(this.showWhat==SHOW_BOTH)
        	getHeaderButton().setType(MyHeaderButton.TYPE_RADIOBUTTON)
        		.addButton(this.userOrPlace instanceof UserSummary?"足迹":"签到")
        		.addButton("动态")
        		.setOnClickListener(new MyHeaderButton.MyOnClickListener(){
					@Override
					public void onClick(int index) {
						refreshTab(index,DataHelper.CacheControl.AcceptCache,true);
					}});
		else
			removeHeaderLayout();
        
        // Draws the header right away from the Intent's object. When the show API returns fresh
        // data, onDataChanged redraws it.
        refreshHeader(this.userOrPlace);

        
		if(this.userOrPlace instanceof UserSummary){
			this.checkins=API.UserShowCheckins;
			this.activities=API.UserShowActivities;
			this.show=API.UserShow;
		}
		else{
			this.checkins=API.PlaceShowCheckins;
			this.activities=API.PlaceShowActivities;
			this.show=API.PlaceShow;
		}
        
		// The id of the user or place is the parameter for all three API keys registered below.
		int id;
		if(this.userOrPlace instanceof UserSummary)
			id = ((UserSummary)this.userOrPlace).getId();
		else
			id = ((PlaceSummary)this.userOrPlace).getId();
        
        api.add(this.checkins, id);
        api.add(this.activities, id);
        api.add(this.show, id);
        
        // The header data accepts any cache, while the tab list uses AcceptCache. The menu's
        // refresh item uses NoCache to go to the server.
        api.refresh(this.show, DataHelper.CacheControl.AnyCacheIsEnough);
        refreshCurrentTab(DataHelper.CacheControl.AcceptCache);
    }
	

	
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Reloads the visible tab each time the activity resumes.
    	refreshCurrentTab(DataHelper.CacheControl.AcceptCache);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource is chosen by whether a user or a place is shown.
        if(this.userOrPlace instanceof UserSummary)
        	inflater.inflate(R.menu.user_activities, menu);
        else
        	inflater.inflate(R.menu.place_activities, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemID=item.getItemId();
        
        if(itemID==R.id.checkin)
        {
        	// The cast to PlaceSummary requires that this item be selected only while a place is
        	// shown.
        	CheckinFormActivity.show(me, (PlaceSummary)userOrPlace);
        }
        else if(itemID==R.id.refresh)
        {
        	// A manual refresh bypasses the cache and does not clear the list first.
        	refreshCurrentTab(DataHelper.CacheControl.NoCache);
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }
}
