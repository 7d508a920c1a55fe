/*
 * Loads the UserShowRents data for the user passed in the intent and lists that user's places in
 * one of three modes: plain browsing, rent collection or cleaning. onCreate reads the intent
 * extras and registers the request, onResume refreshes it, and each result reaches render through
 * onDataChanged. render sorts the places for the current mode and builds a CommonListAdapter whose
 * rows get one of the three row listeners. The collect and clean listeners invalidate cached rent
 * data, run the operation through Dirty, and remove the row once the server reports success.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.adapter.AbstractListAdapter;
import com.vallarex.android.app.adapter.CommonListAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.control.Dirty;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.MolitownAPIHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.PlaceRent;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.data.UserRent;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.ContextBridge;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 列出用户的所有地点，并可以清洁或者收集。
 *
 */
public class UserAllRentsActivity extends LoadableListActivityWithViewAndHeader {
	/**
	 * Mode constants passed in the "action" extra; they decide sort order, row content and which
	 * listener a row gets.
	 */
	public final static int ACTION_NONE = 0;
	public final static int ACTION_GETMONEY = 1;
	public final static int ACTION_CLEAN = 2;
	
	/**
	 * Set from user.isMe() in onCreate; it picks the collect versus steal wording and whether the
	 * count header is shown.
	 */
	boolean isMyPlaces;
	int action;
	UserSummary user;
	/**
	 * Kept as a field so the row listeners can remove rows from its data after a successful
	 * operation.
	 */
	CommonListAdapter adapter;
	

	@Override
	protected void setContentView() {
		setContentView(R.layout.loadable_list_with_collect_and_clean_animation);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The caller receives the result with request code 0.
	 */
	public static void startForResult(Activity from, UserSummary user, int action) {
		Intent intent = ContextBridge.getIntentForClass(UserAllRentsActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("action", action);
		from.startActivityForResult(intent, 0);
	}

	private void readParams(){
		Intent intent = getIntent();
		user = (UserSummary) intent.getSerializableExtra("user");
		// A missing "action" extra falls back to ACTION_NONE, the plain browsing mode.
		action = intent.getIntExtra("action", ACTION_NONE);
	}

	@Override
	public void onDataChanged(API name, Object objectOrList) {
		// A null payload is ignored, so the current list stays on screen.
		if (objectOrList == null) return;
		if (name == API.UserShowRents)
			render((UserRent) objectOrList);
	}

	void render(UserRent userRent)
	{
		List<PlaceRent> places = userRent.getPlaces();
		// Sorts the list returned by getPlaces in place. Collections.sort is stable, so rows keep
		// their server order within each group; for example, with ACTION_CLEAN, cleanable flags
		// [false, true, false, true] become [true, true, false, false]. In ACTION_NONE every
		// comparison returns 0, so the order is unchanged.
		Collections.sort(places, new Comparator<PlaceRent>(){
			@Override
			public int compare(PlaceRent object1, PlaceRent object2) {
				if (action == ACTION_CLEAN)
					return object1.getCleanable() == object2.getCleanable() ? 0 : (object1.getCleanable() ? -1 : 1);
				if (action == ACTION_GETMONEY)
					return object1.getCollectable() == object2.getCollectable() ? 0 : (object1.getCollectable() ? -1 : 1);
				return 0;
			}});
		adapter =
				new CommonListAdapter(me, places, new CommonListAdapter.Converter<PlaceRent>() {
					@Override
					public CommonListAdapter.CommonListItemData convert(PlaceRent data) {
						CommonListAdapter.CommonListItemData result = new CommonListAdapter.CommonListItemData();
						// Browsing rows show the avatar and the tagline, falling back to the
						// address when the tagline is null or empty. Tapping a row opens the
						// place.
						if (action == ACTION_NONE)
						{
							result.IconUri = data.getAvatar();
							result.IconBackgroundResourceId = 0;
							
							String tagline = data.getTagLine();
							if (tagline != null && tagline.length() > 0)
							{
								result.LeftSubText = tagline;
								result.LeftSubTextAppearanceResId = R.style.PlaceList_TagLineText;
							}
							else
							{
								result.LeftSubText = data.getAddress();
								result.LeftSubTextAppearanceResId = R.style.StandardList_ItemSubText;
							}
							
							result.OnRowSelectedListener = listenerGo;
						}
						else if (action == ACTION_GETMONEY)
						{
							// Only collectable rows get a click listener; the others are disabled
							// and show a wait message instead.
							if (data.getCollectable()) {
								result.IconResId = R.drawable.icon_place_collectable;
								
								if (isMyPlaces)
									result.LeftSubText = "可收租";
								else
									result.LeftSubText = "可偷租";
								
								result.OnRowSelectedListener = listenerCollect; 
							} else {
								result.IconResId = R.drawable.icon_place_uncollectable;
								
								if (isMyPlaces)
									result.LeftSubText = "租金正在生成中，请呆会儿来";
								else
									result.LeftSubText = "租金正在生成中，请呆会儿来";
								
								result.Enabled = false;
							}
							
							// The right-hand action button is added only while the row is still
							// enabled, so disabled rows show no button.
							if (result.Enabled)
							{
								if (isMyPlaces)
									result.RightMainText = "收租";
								else
									result.RightMainText = "偷租";
								
								result.RightOutterBackgroundResourceId = R.drawable.background_placeaction;
								result.RightMainTextAppearanceResId = R.style.PlaceList_RightTextWithActionButton;
							}
						}
						else
						{
							// The final branch handles every action other than ACTION_NONE and
							// ACTION_GETMONEY, in practice ACTION_CLEAN. A cleanliness of exactly
							// 0 makes the row clickable for cleaning; any other value disables it.
							if (data.getCleanliness() == 0) {
								result.IconResId = R.drawable.icon_place_dirty;
								result.OnRowSelectedListener = listenerClean;
							} else {
								result.IconResId = R.drawable.icon_place_clean;
								
								result.Enabled = false;
							}
							result.LeftSubText = data.getCleanlinessString();
							
							if (result.Enabled)
							{
								result.RightMainText = "打扫";
								result.RightOutterBackgroundResourceId = R.drawable.background_placeaction;
								result.RightMainTextAppearanceResId = R.style.PlaceList_RightTextWithActionButton;
							}							
						}
						
						// Both action modes replace the avatar background with a line background;
						// ACTION_NONE sets its own background to 0 above.
						if (action != ACTION_NONE)
						{
							result.IconBackgroundResourceId = R.drawable.background_right_line;
						}
						
						result.LeftMainText = data.getName();
						result.Tag = data;
						return result;
					}});
		
		// Only a user's own places in browsing mode get a header. It shows the place count and the
		// sum of the estates count and the rentable count from the stored user brief.
		if (action == ACTION_NONE && isMyPlaces)
			setListAdapterAndBindListener(
					SeparatedListAdapter.wrapAdapterWithHeader(me,
							String.format("共有%d处地产（地产认购证数: %d）",
									places.size(), Preferences.getUserBrief().getEstatesCount() + Preferences.getUserBrief().getRentableCount()),
							adapter));
		else
			setListAdapterAndBindListener(adapter);		
	}

	AbstractListAdapter.ListAdapterOnRowSelectedListener<Object> listenerClean = new AbstractListAdapter.ListAdapterOnRowSelectedListener<Object>(){
		@Override
		public void onListRowSelected(Object data, final int position, View v) {
			// Expires the cached rent data for this user and for UserShowAllRents2, so later loads
			// fetch fresh state after the clean.
			MolitownAPIHelper.passdueCache(API.UserShowRents, user.getId());
			MolitownAPIHelper.passdueCache(API.UserShowAllRents2);
			Dirty.cleanAndShowToastAndAnimation(
					me,
					((PlaceSummary)data).getId(),
					v,
					new Callback<OperationResult>() {
						@Override public void onCallback(OperationResult result, Exception error) {
							// On a null result or a failed operation the list is left untouched.
							// On success the cleaned row is dropped by its position and the
							// adapter is redrawn.
							if (result == null || !result.isSucceed()) return;
							adapter.getData().remove(position);
							adapter.notifyDataSetChanged();
						}
					});
		}	
	};

	AbstractListAdapter.ListAdapterOnRowSelectedListener<Object> listenerCollect = new AbstractListAdapter.ListAdapterOnRowSelectedListener<Object>(){
		@Override
		public void onListRowSelected(Object data, final int position, View v) {
			MolitownAPIHelper.passdueCache(API.UserShowRents, user.getId());
			MolitownAPIHelper.passdueCache(API.UserShowAllRents2);
			Dirty.collectAndShowToastAndAnimation(
					me,
					((PlaceSummary)data).getId(),
					v,
					new Callback<OperationResult>() {
						@Override public void onCallback(OperationResult result, Exception error) {
							// Same success rule as cleaning: only a successful collect removes the
							// row at the tapped position.
							if (result == null || !result.isSucceed()) return;
							adapter.getData().remove(position);
							adapter.notifyDataSetChanged();
						}
					});
		}	
	};

    AbstractListAdapter.ListAdapterOnRowSelectedListener<Object> listenerGo = new AbstractListAdapter.ListAdapterOnRowSelectedListener<Object>(){
		@Override
		public void onListRowSelected(Object data, int position, View v) {
			PlaceActivity.showPlace(me, (PlaceSummary)data);
		}		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the lines below, which dereference user.
		readParams();

		getNavigationBar().setUser(
				user,
				user.isMe() ? 
						"我的地产" :
						"%s 的地产",
						R.drawable.icon_header_house);
		

		removeHeaderLayout();

		isMyPlaces = user.isMe();
		
		// Registers the request keyed by the user id; the data is actually fetched by the refresh
		// in onResume.
		api.add(API.UserShowRents, user.getId());			
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The action modes use AcceptShortCache instead of AcceptCache, because the collectable
		// and cleanable flags they depend on change over time.
		api.refresh(API.UserShowRents, 
				action == ACTION_NONE ? DataHelper.CacheControl.AcceptCache : DataHelper.CacheControl.AcceptShortCache);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.user_allrents, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
	    switch (item.getItemId()) {
		    case R.id.refresh:
		    	// The menu refresh bypasses the cache entirely.
		    	api.refresh(API.UserShowRents, DataHelper.CacheControl.NoCache);
			    break;
	    }
	    return true;
	}
}
