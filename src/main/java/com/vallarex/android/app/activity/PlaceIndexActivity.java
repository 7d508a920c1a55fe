/*
 * Index tab of a place. onCreate renders from the summary at once, which sets an empty list
 * because render adds sections only for a PlaceDetail, then adds and refreshes API.PlaceShow. When
 * the detail arrives, onDataChanged first passes it to a PlaceActivity parent and then renders
 * photos, operating badges, the renter and actions. The detail is refreshed from the cache on each
 * resume and without the cache from the menu, and the map item works only once a detail is stored.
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
import com.vallarex.android.app.adapter.CommonListAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.PlaceDetail;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.NetworkHelper;
import com.vallarex.android.common.util.NickHelper;
import com.vallarex.android.common.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaceIndexActivity extends LoadableListActivityWithViewAndHeader {
    private static final String INTENT_EXTRA_PLACEINFO = "placeinfo";
    PlaceSummary placeSummary;

    /**
     * Builds the intent PlaceActivity uses for its index tab, carrying the summary as a
     * serializable extra.
     */
    public static Intent getIntentForActivity(Activity from, PlaceSummary ps) {
        Intent result = ContextBridge.getIntentForClass(PlaceIndexActivity.class);
        result.putExtra(INTENT_EXTRA_PLACEINFO, ps);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDataChanged(API name, Object dataOrList) {
        // A null result is ignored, keeping the current list.
        if (dataOrList == null) {
            return;
        }

        if (name == API.PlaceShow) {
            // hack to refresh contain widget( PlaceActivity)
            if (getParent() != null && getParent() instanceof PlaceActivity) {
                ((PlaceActivity) getParent()).onDataChanged(name, dataOrList);
            }
        }

        // Renders after the parent has been updated, and both use the same detail object.
        if (name == API.PlaceShow) {
            render((PlaceDetail) dataOrList);
        }
    }

    /**
     * Takes either a summary or a detail. A plain summary gives an adapter with no sections, so
     * the list stays empty until the detail is loaded. With a detail, the sections are added in
     * order: photos, badges, renter, actions.
     */
    private void render(PlaceSummary data) {
        PlaceDetail detail = (data instanceof PlaceDetail) ? (PlaceDetail) data : null;

        SeparatedListAdapter sla = new SeparatedListAdapter(PlaceIndexActivity.this);

        if (detail != null) {
            AppUI.renderPhotos(me, sla, detail);
        }

        if (detail != null) {
            AppUI.renderOperatingBadges(me, sla, detail);
        }

        if (detail != null) {
            renderRenter(detail, sla);
        }

        if (detail != null) {
            AppUI.renderActions(me, sla, detail);
        }

        // The adapter is set even when it has no sections, and it replaces the previous list.
        setListAdapterAndBindListener(sla);
    }

    /**
     * Adds a single-row BOSS section only when the place is rented. The one-element list gives
     * CommonListAdapter exactly one row.
     */
    private void renderRenter(final PlaceDetail data, SeparatedListAdapter adapter) {
        final boolean rent = data.isRent();

        if (rent) {
            List<PlaceDetail> list = new ArrayList<PlaceDetail>();
            list.add(data);
            CommonListAdapter section = new CommonListAdapter(me, list, new CommonListAdapter.Converter<PlaceDetail>() {

                @Override
                public CommonListAdapter.CommonListItemData convert(final PlaceDetail data) {
                    UserSummary renter = data.getRenter();
                    CommonListAdapter.CommonListItemData result = new CommonListAdapter.CommonListItemData();
                    result.IconUri = renter.getAvatar();
                    result.LeftMainText = renter.getName();
                    result.LeftMainAppendedText = " " + renter.getLevelText();

                    // A non-empty tagline is shown as the subtext. Otherwise the subtext shows the
                    // rental expiry, in a different style.
                    String tagline = data.getTagLine();
                    if (tagline != null && tagline.length() > 0) {
                        result.LeftSubText = "BOSS Say: " + tagline;
                        result.LeftSubTextAppearanceResId = R.style.PlaceList_TagLineText;
                    } else {
                        // The raw rental_expires value is turned into text relative to
                        // NetworkHelper.latestServerDate, then placed into the
                        // ownership_passdue_format string.
                        result.LeftSubText = String.format(PlaceIndexActivity.this.getResources().getString(R.string.ownership_passdue_format), NickHelper.convertDateToLovelyString(data.opt("rental_expires"), NetworkHelper.latestServerDate));
                        result.LeftSubTextAppearanceResId = R.style.StandardList_ItemSubText;
                    }

                    // Tapping the row opens the renter's user page.
                    result.OnRowSelectedListener = new AbstractListAdapter.ListAdapterOnRowSelectedListener<Object>() {

                        @Override
                        public void onListRowSelected(Object o, int position, View v) {
                            UserInfoActivity.show(me, data.getRenter());
                        }
                    };

                    return result;
                }
            });

            adapter.addSection("BOSS", section);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        removeHeaderLayout();
        placeSummary = (PlaceSummary) getIntent().getSerializableExtra(INTENT_EXTRA_PLACEINFO);

        // With no summary, nothing is rendered or requested. onResume checks the same field,
        // because a refresh would otherwise use a key that was never added.
        if (placeSummary != null) {
            // Renders before the request is made, so the screen gets its list adapter immediately,
            // even though it is empty.
            render(placeSummary);

            api.add(API.PlaceShow, placeSummary.getId());
            api.refresh(API.PlaceShow, DataHelper.CacheControl.AcceptCache);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume. Cached data is accepted, so returning from a form may show
        // unchanged data until an uncached refresh. With no summary (a bad link) nothing was added.
        if (placeSummary != null) {
            api.refresh(API.PlaceShow, DataHelper.CacheControl.AcceptCache);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.place_index, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The map item is enabled only once the detail is loaded, checked each time the menu
        // shows, as the menu can be built before the data arrives. The selection handler checks
        // again.
        menu.findItem(R.id.show_map).setEnabled(api.getDataObject(API.PlaceShow) != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.checkin) {
            CheckinFormActivity.show(me, placeSummary);
        } else if (itemID == R.id.add_comment) {
            CommentFormActivity.show(me, placeSummary, false);
        } else if (itemID == R.id.add_image) {
            CommentFormActivity.show(me, placeSummary, true);
        } else if (itemID == R.id.refresh) {
            refreshPlaceInfo();
        } else if (itemID == R.id.propose_fix) {
            PlaceProposeFixFormActivity.showProposeFixForm(me, placeSummary);
        } else if (itemID == R.id.show_map && api.getDataObject(API.PlaceShow) != null) {
            UIHelper.showNativeMapApp(me, (PlaceDetail) api.getDataObject(API.PlaceShow));
        }

        return true;
    }

    /**
     * Reloads the detail without the cache. The result comes back through onDataChanged, which
     * redraws this list and the parent header.
     */
    public void refreshPlaceInfo() {
        api.refresh(API.PlaceShow, DataHelper.CacheControl.NoCache);
    }
}
