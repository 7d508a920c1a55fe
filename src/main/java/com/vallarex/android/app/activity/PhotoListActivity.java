/*
 * Lists the photos of one place or one user, chosen by whether the intent's summary is a
 * PlaceSummary. onCreate picks a matching pair of APIs for the detail and the photo list and
 * registers both with the summary's id. onDataChanged rebuilds the list only once both results are
 * loaded. Places also get an add-photo action row, and when the screen is hosted inside
 * PlaceActivity the detail result is passed up to it.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.vallarex.android.R;
import com.vallarex.android.app.adapter.EmptyListViewAdapter;
import com.vallarex.android.app.adapter.PhotoListViewAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.AbstractDataObject;
import com.vallarex.android.common.data.ActivitySummary;
import com.vallarex.android.common.data.DataHelper.CacheControl;
import com.vallarex.android.common.data.PlaceDetail;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.ContextBridge;

import java.util.List;

public class PhotoListActivity extends LoadableListActivityWithViewAndHeader {
	
	private static final String INTENT_EXTRA_DATA = "placeinfo";
	private static final String INTENT_EXTRA_SHOW_HEADER = "show_header";
	
	public static void show(Activity from, UserSummary summary) {
		Intent intent = getIntentForActivity(from, summary);
		// Intents built by getIntentForActivity default to no header; show turns the header on.
		intent.putExtra(INTENT_EXTRA_SHOW_HEADER, true);
		from.startActivity(intent);
	}

	/**
	 * 創建啟動本Activity的Intent
	 */
	public static Intent getIntentForActivity(Activity from, UserSummary summary) {
		Intent result = ContextBridge.getIntentForClass(PhotoListActivity.class);
		result.putExtra(INTENT_EXTRA_DATA, summary);
		result.putExtra(INTENT_EXTRA_SHOW_HEADER, false);
		return result;
	}

	/**
	 * 創建啟動本Activity的Intent
	 */
	public static Intent getIntentForActivity(Activity from, PlaceSummary summary) {
		Intent result = ContextBridge.getIntentForClass(PhotoListActivity.class);
		result.putExtra(INTENT_EXTRA_DATA, summary);
		result.putExtra(INTENT_EXTRA_SHOW_HEADER, false);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	API show;
	API showPhotos;
	
	AbstractDataObject summaryData;

	private void refreshList(List<ActivitySummary> data, AbstractDataObject detail) {
		SeparatedListAdapter sectionAdapter = new SeparatedListAdapter(me);

		// The detail is cast to PlaceDetail here, which holds because show is PlaceShow whenever
		// the summary is a place.
		if (summaryData instanceof PlaceSummary) {
			AppUI.renderActions(me, sectionAdapter, (PlaceDetail) detail, "添加照片", new int[] {
				ActivitySummary.POST_PHOTO
			});
		}

		ListAdapter adapter;
		// An empty photo list still gets a section, filled by the empty-list adapter.
		if (data.size() > 0) {
			adapter = new PhotoListViewAdapter(me, data);
		} else {
			adapter = new EmptyListViewAdapter(me);
		}

		// With the header on, the section has no title; otherwise the title names place photos, my
		// photos or someone else's photos.
		sectionAdapter.addSection(getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_HEADER, false) ? null : ((summaryData instanceof PlaceSummary) ? "这里的照片" : (((UserSummary) summaryData).isMe() ? "我的照片": "TA的照片")), adapter);

		setListAdapterAndBindListener(sectionAdapter);
	}
	
	@Override
	public void onDataChanged(API name, Object dataOrList) {
		if (dataOrList != null) {
			// Either response can arrive first; the list is rebuilt only when both the detail and
			// the photos are present, and again on each later update.
			if (api.getDataObject(show) != null && api.getDataList(showPhotos) != null) {
				refreshList(api.getDataList(showPhotos), api.getDataObject(show));
			}
			if (name == show && this.getParent() != null && this.getParent() instanceof PlaceActivity) {
				((PlaceActivity) this.getParent()).onDataChanged(name, dataOrList);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		summaryData = (AbstractDataObject) getIntent().getSerializableExtra(INTENT_EXTRA_DATA);
		
		removeHeaderLayout();

		// Any summary that is not a PlaceSummary is cast to UserSummary, so the extra must be one
		// of the two.
		if (summaryData instanceof PlaceSummary) {
			show = API.PlaceShow;
			showPhotos = API.PlaceShowPhotos;
			
			api.add(show, ((PlaceSummary) summaryData).getId());
			api.add(showPhotos, ((PlaceSummary) summaryData).getId());
		} else {
			show = API.UserShow;
			showPhotos =  API.UserShowPhotos;
			
			api.add(show, ((UserSummary) summaryData).getId());
			api.add(showPhotos, ((UserSummary) summaryData).getId());
		}
		
		// The detail is requested with AnyCacheIsEnough and the photos with AcceptCache; onResume
		// repeats the photo request, so on first launch it runs twice.
		api.refresh(show, CacheControl.AnyCacheIsEnough);
		api.refresh(showPhotos, CacheControl.AcceptCache);

		if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_HEADER, false)) {
			if (summaryData instanceof PlaceSummary) {
				getNavigationBar()
					.setPlace((PlaceSummary) summaryData, "%s 的照片", R.drawable.icon_header_photo);
			} else {
				getNavigationBar()
					.setUser((UserSummary) summaryData, (((UserSummary) summaryData).isMe() ? "我的照片": "%s 的照片"), R.drawable.icon_header_photo);
			}
		}
		
		AppUI.doUserGuidanceToast(me, "place_3", 3, R.string.toast_place_3);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		api.refresh(showPhotos, CacheControl.AcceptCache); // 每次激活时都重新刷新一下数据
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (summaryData instanceof PlaceSummary) {
	    	inflater.inflate(R.menu.place, menu);
		} else {
			inflater.inflate(R.menu.user_photos, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The checkin, comment, image and fix items cast summaryData to PlaceSummary, so they rely
	    // on coming from the place menu.
	    switch (item.getItemId()) {
		    case R.id.checkin:
				CheckinFormActivity.show(me, (PlaceSummary) summaryData);
		        break;
		    case R.id.add_comment:
		    	CommentFormActivity.show(me, (PlaceSummary) summaryData, false);
		        break;
		    case R.id.add_image:
		    	CommentFormActivity.show(me, (PlaceSummary) summaryData, true);
		        break;
		    case R.id.refresh:
				// A manual refresh bypasses the cache for the photo list only; the detail is not
				// reloaded.
				api.refresh(showPhotos, CacheControl.NoCache);
		        break;
		    case R.id.propose_fix:
		    	PlaceProposeFixFormActivity.showProposeFixForm(me,(PlaceSummary) summaryData);
		    	break;
	    }
	    return true;
	}

}
