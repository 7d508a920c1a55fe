/*
 * Drives the dashboard's home tab, where a two-button radio header switches between a
 * recent-activity feed built from the user brief and a nearby-activity list fetched for the latest
 * location. Each tab change goes through startRenderTab, which cancels the other tab's request and
 * refreshes its own API. Results come back through onDataChanged, which renders either a list or
 * an empty-state view. The user-brief response also drives a one-time pop-up web page and web view
 * preloading, and the shake component is started and stopped with resume and pause.
 */
package com.vallarex.android.app.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.adapter.ActivityListAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.MyHeaderButton;
import com.vallarex.android.app.control.ShakeAndGetMoneyComponent;
import com.vallarex.android.app.control.base.AbstractDashboardSubActivity;
import com.vallarex.android.app.renderer.EmptyCheckinOrFriendRequiredViewRenderer;
import com.vallarex.android.app.renderer.EmptyCheckinOrFriendRequiredViewRenderer_RenderData;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.ActivitySummary;
import com.vallarex.android.common.data.DataHelper.CacheControl;
import com.vallarex.android.common.data.UserBrief;

import java.util.List;

public class DashboardIndexActivity extends AbstractDashboardSubActivity {
	
	/**
	 * Static, so every instance in the process shares it: once the pop-up page has been shown,
	 * later user-brief updates render the feed instead of opening it again.
	 */
	static boolean popupShown = false;

	@Override
	protected void onDestroy() {
		AbstractWebViewActivity.unpreloadWebView(me, (ViewGroup) me.getListView().getParent());
		getShakeComponent().release();
		super.onDestroy();
	}

	@Override
	public void onDataChanged(API name, Object dataOrList) {
		if (dataOrList != null) {
			if (name == API.UserBrief) {
				UserBrief data = (UserBrief) dataOrList;
				Preferences.setUserBrief(data);
				// 处理自动弹出规则
				if (popupShown == false && data.getPopUrl() != null && data.getPopUrl().length() > 0) {
					// 显示
					CommonWebViewActivity.showWebView(me, data.getPopUrl());
					popupShown = true;
				} else {					
					renderTabRecent(data);
					// 显示过就不读了
					if (!popupShown) {
						// 预加载
						AbstractWebViewActivity.preloadWebView(me, (ViewGroup) me.getListView().getParent());
					}
				}
			}
			if (name == API.ActivityNearBy) {
				renderTabNearBy((List<ActivitySummary>) dataOrList);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Button order fixes the tab indexes: 0 is the recent feed and 1 the nearby list, matching
		// the branches in startRenderTab.
		getHeaderButton().setType(MyHeaderButton.TYPE_RADIOBUTTON)
			.addButton(getString(R.string.Dashboard_Index_TabRecent), R.drawable.myheaderbutton_feed)
			.addButton(getString(R.string.Dashboard_Index_TabNearBy), R.drawable.myheaderbutton_nearby)
			.setOnClickListener(new MyHeaderButton.MyOnClickListener() {
				public void onClick(int index) {
					// A tab switch by the user clears the old list first, so rows from the other
					// tab are not shown while the new data loads.
					startRenderTab(index, CacheControl.AcceptCacheRefreshTwice, true);
				}
			});

		setFullViewRenderer(new EmptyCheckinOrFriendRequiredViewRenderer(me));
		setShakeComponent(new ShakeAndGetMoneyComponent(me));
		
		api.add(API.UserBrief);
		api.add(API.ActivityNearBy);

		// The first load bypasses the cache; onResume runs right after and issues a second,
		// cache-accepting refresh for the same tab.
		startRenderTabCurrent(CacheControl.NoCache);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.dashboard_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
	    switch (item.getItemId()) {
		    case R.id.user_info:
				UserInfoActivity.show(me, Preferences.getUserBrief());
		        break;
		    case R.id.refresh:
		    	startRenderTabCurrent(CacheControl.NoCache);
		        break;
	    }
	    return true;
	}

	void startRenderTabCurrent(CacheControl cacheControl) {
		startRenderTab(getHeaderButton().getSelectedIndex(), cacheControl, false);
	}
	
	void startRenderTab(int tabIndex, CacheControl cacheControl, boolean cleanList) {
		if (cleanList)
			setListAdapterAndBindListener(null);
		if (tabIndex == 0) {
			startRenderTabRecent(cacheControl);
		} else if (tabIndex == 1) {
			startRenderTabNearBy(cacheControl);
		} else {
			// Any index other than 0 or 1 goes to the map branch.
			startRenderMapExplore(cacheControl);
		}
	}
	
	void startRenderTabRecent(CacheControl cacheControl) {
		// Cancelling the nearby request keeps a late nearby response from replacing the recent
		// feed; startRenderTabNearBy does the reverse.
		api.cancel(API.ActivityNearBy);
		api.refresh(API.UserBrief, cacheControl);
	}
	
	void renderTabRecent(UserBrief data) {
		List<ActivitySummary> activities = ActivitySummary.sortActivities(data.getActivities());
		if (activities != null && activities.size() > 0) {
			// The feed is wrapped in a sectioned adapter with a single titled section, unlike the
			// nearby tab, which uses the activity adapter directly.
			SeparatedListAdapter sectionAdapter = new SeparatedListAdapter(DashboardIndexActivity.this);
			sectionAdapter.addSection("动态", new ActivityListAdapter(DashboardIndexActivity.this, activities));
			setListAdapterAndBindListener(sectionAdapter);
			showContent(SHOW_LIST);
		} else {
			refreshFullViewRenderer(new EmptyCheckinOrFriendRequiredViewRenderer_RenderData("魔力城市要大家一起玩才好玩，\n赶快去邀请更多好友！\n\n想拥有自己的第一块地盘？\n马上去签到赚钱！", true, true, false));
			showContent(SHOW_FULLVIEW);
		}
	}

	void startRenderTabNearBy(CacheControl cacheControl) {
		api.cancel(API.UserBrief);
		// The latest known location is set as the request parameter each time, so every nearby
		// refresh uses the current position.
		api.setParam(API.ActivityNearBy, AppUI.getParamsOfLatestLocation());
		api.refresh(API.ActivityNearBy, cacheControl);
	}
	
	void renderTabNearBy(List<ActivitySummary> data) {
		List<ActivitySummary> activities = ActivitySummary.sortActivities(data);
		if (activities != null && activities.size() > 0) {
			setListAdapterAndBindListener(new ActivityListAdapter(DashboardIndexActivity.this, activities));
			showContent(SHOW_LIST);
		} else {
			refreshFullViewRenderer(new EmptyCheckinOrFriendRequiredViewRenderer_RenderData("魔力城市要大家一起玩才好玩，\n赶快去邀请更多好友！\n\n想拥有自己的第一块地盘？\n马上去签到赚钱！", true, true, false));
			showContent(SHOW_FULLVIEW);
		}
	}
	
	void startRenderMapExplore(CacheControl cacheControl) {
	}

	@Override
	public void onResume() {
		super.onResume();
		startRenderTabCurrent(CacheControl.AcceptCache); // 每次切回来时都从有效缓存中刷新一下数据
		// Shake detection runs only while the activity is in the foreground; onPause stops it.
		getShakeComponent().startShakeDetection();
	}

	@Override
	public void onPause() {
		getShakeComponent().stopShakeDetection();
		super.onPause();
	}
	
}
