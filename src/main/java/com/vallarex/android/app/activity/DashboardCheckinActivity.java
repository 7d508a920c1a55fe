/*
 * Shows a list of nearby places to check in at, filtered by a category gallery or by a search box,
 * and rebuilds that list whenever the screen resumes, the search button is pressed, the category
 * changes or the refresh menu item is picked. Each of these calls refresh(), which checks that a
 * location provider is on and may ask the user to turn one on. It then registers a
 * GetLocationCallback with the Application and starts a location fetch. When a fix arrives,
 * refreshList() builds the request for the PLACE_LIST id, and onDataChanged() turns the result
 * into a sectioned list or an empty-result view. currentLocation is null while a fix is pending,
 * and isLoading() and getLoadingText() read it.
 */
package com.vallarex.android.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListAdapter;

import com.flurry.android.FlurryAgent;
import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.Settings;
import com.vallarex.android.app.Application;
import com.vallarex.android.app.adapter.AbstractListAdapter;
import com.vallarex.android.app.adapter.CommonListAdapter;
import com.vallarex.android.app.adapter.EmptyListViewAdapter;
import com.vallarex.android.app.adapter.PlaceCategoryImageAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.AbstractDashboardSubActivity;
import com.vallarex.android.common.Releaseable;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.error.HappyCheckinLocationProviderNotEnabledException;
import com.vallarex.android.common.util.Callback;
import com.vallarex.android.common.util.NetworkHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardCheckinActivity extends AbstractDashboardSubActivity {
    /**
     * Serves two purposes: it is the id under which the place list is registered with api, and it
     * is the gallery item id that means "search by text" instead of a category filter.
     */
    static final int PLACE_LIST = -1;

    /**
     * Starts at -2, a value that neither PLACE_LIST (-1) nor the default category 0 can equal.
     */
    private int currentCategory = -2;
    private Location currentLocation;
    private String currentSearch = null;
    Gallery gallery;
    private GetLocationCallback refresh_getLocationDone;
    private int category;
    ViewGroup searchContainer;
    private Button searchVenueButton;
    private EditText searchVenueField; // search bar textbox
    PlaceCategoryImageAdapter galleryAdapter;
    Handler delayExecuteHandlerForCategory;

    @Override
    protected void onDestroy() {
        // Releasing the pending callback clears its weak reference, so a fix that arrives after
        // destruction is ignored.
        if (refresh_getLocationDone != null)
            refresh_getLocationDone.release();
        addPlaceOnRowSelectedListener = null;
        placeListViewConverter = null;
        onRowClickListener = null;
        ((Releaseable) gallery.getAdapter()).release();
        gallery.setOnItemSelectedListener(null);
        // A category still waiting for its delay is dropped with the screen.
        delayExecuteHandlerForCategory.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Receives only a non-null fix from GetLocationCallback. refresh_getLocation sets
     * currentLocation to null before each fetch, so the first test passes for every new fix and
     * the request is always sent.
     */
    private void refreshList(Location location,
            DataHelper.CacheControl cacheControl) {
        if (currentLocation == null
                || currentLocation.getLatitude() != location.getLatitude()
                || currentLocation.getLongitude() != location.getLongitude()
                || currentCategory != category
                || currentSearch == null
                || !currentSearch.equals(searchVenueField.getText().toString())) {
            currentLocation = location;
            onLoadingChanged();
            Map<String, Object> params = new HashMap<String, Object>();
            AppUI.putLocationToParams(location, params);
            // Category 0 and the search item send no "c" filter; any other gallery id filters by
            // that category.
            if (category != PLACE_LIST && category != 0) {
                // filter for category
                params.put("c", category);
            }
            boolean isBrowsing = true;
            params.put("accuracy", location == null ? "null"
                    : location.getAccuracy());
            String query = this.searchVenueField.getText().toString();
            // A text query is used only while the search item is selected and the text has
            // something besides spaces. In any other category the typed text is ignored and the
            // list is browsed.
            if (query != null && query.trim().length() > 0
                    && category == PLACE_LIST) {
                isBrowsing = false;
                params.put("q", query);
            }
            // Worked examples: category 5 browsing gives "/place/list?&_c=5"; search "cafe" gives
            // "/place/list?_q=cafe&_c=-1"; category 0 browsing gives "/place/list?".
            String resourceUrl = "/place/list?"
                    + (isBrowsing ? "" : "_q="
                            + NetworkHelper.urlencode(query))
                    + (category == 0 ? "" : "&_c=" + category);

            // The list is registered again under PLACE_LIST on every call so that it picks up the
            // new URL. The result is handled by onDataChanged under that same id.
            api.addListAPI(PLACE_LIST, PlaceSummary.class).setUrl(resourceUrl);
            api.setParam(PLACE_LIST, params);
            api.refresh(PLACE_LIST, cacheControl);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the category header that holds the gallery, and looks up the search controls that
        // showSearchBar toggles.
        removeHeaderButton();

        // get / 初始化表头内容
        View tableheader = View.inflate(me,
                R.layout.dashboard_checkin_tableheader, null);
        getHeaderLayout().addView(tableheader);
        // init category menu
        gallery = (Gallery) findViewById(R.id.galleryCtrl);
        searchContainer = (ViewGroup) findViewById(R.id.searchContainer);
        searchVenueButton = (Button) findViewById(R.id.searchVenueButton);
        searchVenueField = (EditText) findViewById(R.id.search_venue);
        searchVenueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AcceptShortCache lets a repeated search be answered from a short-lived cache,
                // while still going through the full location check.
                refresh(DataHelper.CacheControl.AcceptShortCache);
            }
        });

        delayExecuteHandlerForCategory = new Handler();
        // init gallery
        // 初始化gallery
        galleryAdapter = new PlaceCategoryImageAdapter(this);
        gallery.setAdapter(galleryAdapter);
        // With fling callbacks off, the Gallery reports only the item it settles on, not each item
        // passed while flinging.
        gallery.setCallbackDuringFling(false);
        // Set before the initial selection so that the default item is treated as the current
        // category. setCategory then skips a refresh when that item's id is 0.
        category = 0;
        gallery.setSelection(galleryAdapter.getDefaultSelection());

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Each selection gets a new id. Only the most recent id may apply its category
                // when its delay runs out.
                final int refreshId = (++categoryRefreshId);
                int selected = (int) galleryAdapter.getItemId(position);
                // The search bar is shown or hidden at once, while the category change itself
                // waits for the delay.
                if (selected == PLACE_LIST) {
                    searchVenueField.requestFocus();
                    showSearchBar(true);
                } else
                    showSearchBar(false);
                delaySetCategory(selected, refreshId);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        showSearchBar(false);

        AppUI.doUserGuidanceToast(me, "dashboard_2", 3,
                R.string.toast_dashboard_2);
    }

    public void showSearchBar(boolean isShow) {
        if (isShow)
            searchContainer.setVisibility(View.VISIBLE);
        else
            searchContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean onSearchRequested() {
        // Selecting the search item goes through onItemSelected, which shows and focuses the
        // search bar. Returning false starts no system search UI.
        gallery.setSelection(galleryAdapter.getSearchSelection());
        return false;
    }

    // state to detect delay state
    static int categoryRefreshId = 0;

    private void delaySetCategory(final int c, final int refreshId) {
        // Debounces scrolling through categories. If A is picked (id 1) and then B (id 2) within
        // 1300 ms, A's runnable sees 2 != 1 and does nothing, so only B loads.
        delayExecuteHandlerForCategory.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshId == categoryRefreshId)
                    setCategory(c);
            }
        }, 1300);
    }

    private void setCategory(int c) {
        // Selecting the category that is already loaded does not trigger a request.
        if (category != c) {
            category = c;
            refresh(DataHelper.CacheControl.AcceptShortCache);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the location settings screen opened by
        // the dialog, so a provider the user just turned on is checked again.
        refresh(DataHelper.CacheControl.AcceptCache);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the location fetch and drops its callback, so no fix reaches refreshList while the
        // screen is stopped.
        Application.current.stopListeningAndClearCallback();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_checkin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int itemID = item.getItemId();
        if (itemID == R.id.addplace) {
            AddVenueActivity.show(me);
        } else if (itemID == R.id.search) {
            gallery.setSelection(galleryAdapter.getSearchSelection());
        } else if (itemID == R.id.refresh) {
            // Clearing the last known location together with NoCache makes the refresh item fetch
            // a new fix and bypass cached place data.
            Application.current.clearLastKnownLocation();
            refresh(DataHelper.CacheControl.NoCache);
        }

        return true;
    }

    /**
     * If no provider is enabled, the screen asks the user at most once every two days to turn one
     * on. Otherwise it goes straight on to getting a location. While the dialog is open
     * (enableLocationDialog true), further calls do nothing until a button is pressed.
     */
    private synchronized void refresh(
            final DataHelper.CacheControl cacheControl) {
        Application a = (Application) getApplication();
        try {
            a.makeSureLocationProviderEnabled();
            if (Settings.TRACK_BEHAVIOR) {
                // Track behavior with Flurry
                FlurryAgent.onEvent("location_good");
            }
            this.refresh_locationProviderCheckPassed(cacheControl);
        } catch (HappyCheckinLocationProviderNotEnabledException e) {
            // no good. perhaps gps is off?
            if (Settings.TRACK_BEHAVIOR) {
                if (e.isFatal()) {
                    FlurryAgent.onEvent("location_no-provider");
                } else {
                    FlurryAgent.onEvent("location-no-" + e.getProviderName());
                }
            }
            // The exception's message is inserted into the prompt asking the user to enable a
            // location source.
            String message = String.format(
                    getResources().getString(R.string.turnon_gps_format),
                    e.getLocalizedMessage());
            final AlertDialog alert = new AlertDialog.Builder(me)
                    .setTitle(R.string.app_name).setIcon(R.drawable.icon)
                    .setMessage(message)
                    .setPositiveButton(
                            getResources().getString(R.string.dialog_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    // Clears the flag before leaving, so the refresh from onResume
                                    // can run the check again.
                                    enableLocationDialog = false;
                                    me.startActivity(new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(R.string.dialog_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    enableLocationDialog = false;
                                    dialog.dismiss();
                                    // Declining still goes ahead with whatever location the
                                    // enabled providers can give.
                                    refresh_locationProviderCheckPassed(cacheControl);
                                }
                            }).create();
            if (!enableLocationDialog) {
                long now = (new Date()).getTime();
                long lastLocationProviderAlertTime = Preferences
                        .getLastLocationProviderAlertTime();
                // 2 * 24 * 3600 * 1000 = 172,800,000 ms (two days), which fits in an int. An alert
                // shown less than two days ago suppresses this one, and the refresh continues
                // without asking.
                if (now - 2 * 24 * 3600 * 1000 < lastLocationProviderAlertTime) {
                    this.refresh_locationProviderCheckPassed(cacheControl);
                } else {
                    // The time is saved before showing the dialog, so the two-day wait counts from
                    // when the alert is shown, whatever the user answers.
                    Preferences.setLastLocationProviderAlertTime(now);
                    // Show the dialog
                    enableLocationDialog = true;
                    alert.show();
                }
            }
        }
    }

    /**
     * True only while the location-provider dialog is showing. Both of its buttons reset it.
     */
    boolean enableLocationDialog = false;

    private void refresh_locationProviderCheckPassed(
            final DataHelper.CacheControl cacheControl) {
        this.refresh_getLocation(cacheControl);
    }

    private synchronized void refresh_getLocation(
            DataHelper.CacheControl cacheControl) {
        // Nulling the location makes isLoading() true and shows the locating text until a fix
        // arrives.
        currentLocation = null;
        // Cancels any list request still in flight, so an answer for an older location or category
        // cannot overwrite the new one.
        api.cancel(PLACE_LIST);
        Application a = (Application) getApplication();
        // Releases the previous callback, so an earlier fetch that finishes late cannot call
        // refreshList.
        if (refresh_getLocationDone != null)
            refresh_getLocationDone.release();
        refresh_getLocationDone = new GetLocationCallback(this, cacheControl);
        a.setLocationCallback(refresh_getLocationDone);
        // A fetch already running is reused and simply reports to the new callback. The argument
        // is true only for a NoCache refresh.
        if (!a.isGettingLocation())
            a.startGetAccurateEnoughLocation(cacheControl == DataHelper.CacheControl.NoCache);
        onLoadingChanged();
    }

    /**
     * Static and holding only a weak reference, so a pending location fetch does not keep a
     * destroyed screen alive. After release(), onCallback returns at once.
     */
    static class GetLocationCallback implements Callback<Location>, Releaseable {
        WeakReference<DashboardCheckinActivity> activity;
        DataHelper.CacheControl cacheControl;

        GetLocationCallback(DashboardCheckinActivity a,
                DataHelper.CacheControl c) {
            this.activity = new WeakReference<DashboardCheckinActivity>(a);
            cacheControl = c;
        }

        @Override
        public void onCallback(Location location, Exception error) {
            if (activity == null || activity.get() == null)
                return;
            activity.get().onLoadingChanged();
            // A failed fix replaces the list with an empty-list message pointing to the refresh
            // menu and shows an error. No request is made.
            if (location == null) {
                activity.get()
                        .setListAdapter(
                                new EmptyListViewAdapter(activity.get(),
                                        "定位不能\n你可以使用 菜单 > 刷新。"));
                AppUI.showError(activity.get(), "定位不能……悲剧……");
            } else {
                activity.get().refreshList(location, cacheControl);
            }
        }

        @Override
        public void release() {
            if (activity != null)
                activity.clear();
            activity = null;
        }
    }

    @Override
    public boolean isLoading() {
        // Also counts as loading while waiting for a location fix, even if the base class has
        // nothing loading.
        return super.isLoading() || currentLocation == null;
    }

    public String getLoadingText() {
        // Picks the locating text while a fix is pending and the loading text once the place
        // request is running.
        if (currentLocation == null)
            return "定位中...";
        else
            return "载入中...";
    }

    @Override
    public void onDataChanged(int name, Object dataOrList) {
        // Null data is ignored. Only the PLACE_LIST id is handled here.
        if (dataOrList != null) {
            if (name == PLACE_LIST) {
                @SuppressWarnings("unchecked")
                List<PlaceSummary> data = (List<PlaceSummary>) dataOrList;
                // render list
                ListAdapter adapter;
                if (data.size() == 0) {
                    String buttomMessage;
                    String search = this.searchVenueField.getText().toString();
                    // The choice of empty view depends on whether the search field holds text, not
                    // on the selected category. Typed text left behind after switching categories
                    // still gives the search-style view.
                    if (search.length() > 0) {
                        buttomMessage = String.format(
                                getString(R.string.search_no_results_msg),
                                search);
                        LayoutInflater inflater = LayoutInflater.from(me);
                        View myView = inflater.inflate(
                                R.layout.dashboard_checkin_search_no_result,
                                null);
                        Button addAvaueBtn = (Button) myView
                                .findViewById(R.id.addAvaueBtn);
                        Button reSearchBtn = (Button) myView
                                .findViewById(R.id.reSearchBtn);
                        addAvaueBtn.setText(buttomMessage);
                        addAvaueBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AddVenueActivity.show(me);
                            }
                        });
                        reSearchBtn
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clearing and focusing the field lets the user type a new
                                        // query. The list is not reloaded until the search button
                                        // is pressed.
                                        searchVenueField.setText("");
                                        searchVenueField.requestFocus();
                                        showSearchBar(true);
                                    }
                                });
                        adapter = new EmptyListViewAdapter(me, myView);
                    } else {
                        buttomMessage = String.format(getString(R.string.browse_no_results_msg));
                        Button emptyViewButton = new Button(me);
                        emptyViewButton.setText(buttomMessage);
                        emptyViewButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AddVenueActivity.show(me);
                            }
                        });
                        adapter = new EmptyListViewAdapter(me, emptyViewButton);
                    }
                } else {
                    List<PlaceSummary> myPlace = new ArrayList<PlaceSummary>();
                    List<PlaceSummary> myFriendsPlace = new ArrayList<PlaceSummary>();
                    List<PlaceSummary> buyablePlace = new ArrayList<PlaceSummary>();
                    List<PlaceSummary> otherPlace = new ArrayList<PlaceSummary>();
                    SeparatedListAdapter sla = new SeparatedListAdapter(me,
                            R.layout.standardlist_header);
                    // Splits the results into four groups. Each group appears as a section only if
                    // it is non-empty, in the order mine, friends, been here, other.
                    PlaceSummary.groupPlace(data, myPlace, myFriendsPlace,
                            buyablePlace, otherPlace);
                    if (myPlace.size() > 0) {
                        sla.addSection(
                                getString(R.string.dashboard_checkins_mine_header),
                                new CommonListAdapter(me, myPlace,
                                        placeListViewConverter));
                    }
                    if (myFriendsPlace.size() > 0) {
                        sla.addSection(
                                getString(R.string.dashboard_checkins_friends_header),
                                new CommonListAdapter(me, myFriendsPlace,
                                        placeListViewConverter));
                    }
                    if (buyablePlace.size() > 0) {
                        sla.addSection(
                                getString(R.string.dashboard_checkins_beenhere_header),
                                new CommonListAdapter(me, buyablePlace,
                                        placeListViewConverter));
                    }
                    if (otherPlace.size() > 0) {
                        sla.addSection(getString(R.string.dashboard_checkins_other_header),
                                new CommonListAdapter(me, otherPlace,
                                        placeListViewConverter));
                    }
                    // add the “add place” tile
                    sla.addSection("找不到你想签到的地点？",
                            new CommonListAdapter(me, Arrays
                                    .asList(new CommonListAdapter.CommonListItemData[] { new CommonListAdapter.CommonListItemData() {
                                        {
                                            OnRowSelectedListener = addPlaceOnRowSelectedListener;
                                            LeftMainText = " 添加地点";
                                            LeftSubText = " 在您所在的位置添加新地点";
                                        }
                                    } })));
                    adapter = sla;

                }
                setListAdapterAndBindListener(adapter);
                onLoadingChanged();
            }
        }
    }

    /**
     * Expects each row's data to be the PlaceSummary that the converter put in the row.
     */
    private AbstractListAdapter.ListAdapterOnRowSelectedListener<Object> onRowClickListener = new AbstractListAdapter.ListAdapterOnRowSelectedListener<Object>() {
        @Override
        public void onListRowSelected(Object data, int position, View v) {
            PlaceActivity.showPlace(me, (PlaceSummary) data);
        }
    };

    /**
     * Turns one place into a list row. A tagline takes priority over the address as the subtext;
     * for example, renter "Owner" and tagline "Open late" give "Owner: Open late" in the tagline
     * style.
     */
    CommonListAdapter.Converter<PlaceSummary> placeListViewConverter = new CommonListAdapter.Converter<PlaceSummary>() {
        public CommonListAdapter.CommonListItemData convert(PlaceSummary data) {
            CommonListAdapter.CommonListItemData result = new CommonListAdapter.CommonListItemData();
            result.IconUri = data.getAvatar();
            result.LeftMainText = data.getName();
            result.Tag = data;
            result.OnRowSelectedListener = onRowClickListener;
            String tagline = data.getTagLine();
            if (tagline != null && tagline.length() > 0) {
                String renter = data.getRenterName();
                if (renter != null)
                    result.LeftSubText = renter + ": " + tagline;
                else
                    result.LeftSubText = tagline;
                result.LeftSubTextAppearanceResId = R.style.PlaceList_TagLineText;
            } else {
                result.LeftSubText = data.getAddress();
                result.LeftSubTextAppearanceResId = R.style.StandardList_ItemSubText;
            }
            result.Tag = data;
            // A cost of 12 shows the short price label followed by "12". A cost of zero or below
            // shows a single space instead of a price.
            int cost = data.getCost();
            if (cost > 0)
                result.RightSubText = Application.current.getResources()
                        .getString(R.string.price_short) + cost;
            else
                result.RightSubText = " ";
            result.IconBackgroundResourceId = 0;
            return result;
        }
    };

    AbstractListAdapter.ListAdapterOnRowSelectedListener<Object> addPlaceOnRowSelectedListener = new AbstractListAdapter.ListAdapterOnRowSelectedListener<Object>() {
        @Override
        public void onListRowSelected(Object data, int position, View v) {
            // Does nothing once me is null.
            if (me != null)
                AddVenueActivity.show(me);
        }
    };

}
