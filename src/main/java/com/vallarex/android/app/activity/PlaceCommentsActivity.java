/*
 * Comments tab of a place. onCreate reads the summary and adds API.PlaceShow and
 * API.PlaceShowComments for its id, then refreshes both. onDataChanged rebuilds the list only once
 * both results are available, whatever order they arrive in, and passes PlaceShow results up to a
 * PlaceActivity parent. onResume and the menu refresh the comments again, and the other menu items
 * open forms for this place.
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
import com.vallarex.android.app.adapter.PlaceCommentListViewAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.ActivitySummary;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.PlaceDetail;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.util.ContextBridge;

import java.util.List;

public class PlaceCommentsActivity extends LoadableListActivityWithViewAndHeader {
    private static final String INTENT_EXTRA_PLACEINFO = "placeinfo";

    PlaceSummary summaryData;

    /**
     * Builds the intent PlaceActivity uses for its comments tab. The summary travels as a
     * serializable extra that onCreate requires.
     */
    public static Intent getIntentForActivity(Activity from, PlaceSummary ps) {
        Intent result = ContextBridge.getIntentForClass(PlaceCommentsActivity.class);
        result.putExtra(INTENT_EXTRA_PLACEINFO, ps);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the whole adapter on each call: first the action section from AppUI.renderActions,
     * limited to the COMMENT type, then the comments section.
     */
    private void refreshList(List<ActivitySummary> data, PlaceDetail detail) {
        SeparatedListAdapter sla = new SeparatedListAdapter(this.me);
        AppUI.renderActions(me, sla, detail, "马上留言", new int[] { ActivitySummary.COMMENT });
        // With zero comments, the section shows EmptyListViewAdapter instead of an empty comment
        // list.
        ListAdapter adapter = (data.size() > 0) ? new PlaceCommentListViewAdapter(this.me, data) : new EmptyListViewAdapter(me);
        sla.addSection("这里的留言", adapter);
        setListAdapterAndBindListener(sla);
    }

    @Override
    public void onDataChanged(API name, Object dataOrList) {
        // A null result is ignored, so the list already shown stays in place.
        if (dataOrList == null) {
            return;
        }

        // Reads both results from api rather than from dataOrList, so whichever arrives second
        // completes the list, and every later arrival of either rebuilds it.
        if (api.getDataObject(API.PlaceShow) != null && api.getDataList(API.PlaceShowComments) != null) {
            refreshList(api.getDataList(API.PlaceShowComments), (PlaceDetail) api.getDataObject(API.PlaceShow));
        }

        if (name == API.PlaceShow) {
            // hack to refresh contain widget( PlaceActivity)
            if (getParent() != null && getParent() instanceof PlaceActivity) {
                ((PlaceActivity) getParent()).onDataChanged(name, dataOrList);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getId is called on this without a check, so the activity needs the extra from
        // getIntentForActivity.
        summaryData = (PlaceSummary) getIntent().getSerializableExtra(INTENT_EXTRA_PLACEINFO);
        removeHeaderLayout();

        // Both keys are added before they are refreshed below.
        api.add(API.PlaceShow, summaryData.getId());
        api.add(API.PlaceShowComments, summaryData.getId());
        // The two requests use different cache rules. Only the comments are refreshed again in
        // onResume and from the menu.
        api.refresh(API.PlaceShow, DataHelper.CacheControl.AnyCacheIsEnough);
        api.refresh(API.PlaceShowComments, DataHelper.CacheControl.AcceptCache);

        AppUI.doUserGuidanceToast(me, "place_3", 3, R.string.toast_place_3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the comments each time the tab comes back to the front, for example after
        // CommentFormActivity closes. The place detail is not reloaded here.
        api.refresh(API.PlaceShowComments, DataHelper.CacheControl.AcceptCache);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.checkin) {
            CheckinFormActivity.show(me, summaryData);
        } else if (itemID == R.id.add_comment) {
            // The boolean selects the form's mode: false for a text comment, true for the
            // add_image item.
            CommentFormActivity.show(me, summaryData, false);
        } else if (itemID == R.id.add_image) {
            CommentFormActivity.show(me, summaryData, true);
        } else if (itemID == R.id.refresh) {
            // The menu's refresh bypasses the cache, and only for the comment list.
            api.refresh(API.PlaceShowComments, DataHelper.CacheControl.NoCache);
        } else if (itemID == R.id.propose_fix) {
            PlaceProposeFixFormActivity.showProposeFixForm(me, summaryData);
        }

        // Returns true for every item, including ids that none of the branches match.
        return true;
    }
}
