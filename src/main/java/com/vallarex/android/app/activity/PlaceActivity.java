/*
 * Hosts the tabbed page for one place. The place comes either from showPlace, as a serialized
 * PlaceSummary, or from a link URI whose last part is the place id. onCreate draws the header from
 * that summary, wires the check-in button and count, and adds API.PlaceShow for the id.
 * onDataChanged then redraws the header from the loaded PlaceDetail and switches between the
 * button and the count. addTabs builds three tabs that each get the same summary.
 * PlaceIndexActivity and PlaceCommentsActivity pass their own PlaceShow results up to this
 * activity's onDataChanged.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.TextTabActivity;
import com.vallarex.android.app.renderer.PlaceProfileRowRenderer;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.PlaceDetail;
import com.vallarex.android.common.data.PlaceSummary;
import com.vallarex.android.common.util.CommonHelper;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

import org.json.JSONException;

public class PlaceActivity extends TextTabActivity {
    private static final String INTENT_EXTRA_PLACEINFO = "placeinfo";
    private static final String INTENT_EXTRA_DEFAULT_TAB = "defaulttab";
    public static final String TAB_INDEX = "index";
    public static final String TAB_COMMENTS = "comments";
    public static final String TAB_PHOTOS = "photos";
    public static final String TAB_FEEDS = "feeds";

    /**
     * One renderer draws the header twice: from the summary in onCreate, then from the loaded
     * PlaceDetail in onDataChanged.
     */
    PlaceProfileRowRenderer headerRenderer = new PlaceProfileRowRenderer(this);
    TextView checkinNow, checkinCount;
    View header;
    private PlaceSummary summaryData;

    @Override
    protected void onDestroy() {
        // Both views stay null when onCreate returns early on a bad link, so the listeners are
        // cleared only if the views were found.
        if (checkinNow != null) {
            checkinNow.setOnClickListener(null);
        }

        if (checkinCount != null) {
            checkinCount.setOnClickListener(null);
        }

        super.onDestroy();
    }

    /**
     * Opens the place with the index tab selected.
     */
    public static void showPlace(Activity from, PlaceSummary place) {
        showPlace(from, place, TAB_INDEX);
    }

    public static void showPlace(Activity from, PlaceSummary place, String defaultTab) {
        Intent intent = ContextBridge.getIntentForClass(PlaceActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACEINFO, place);
        intent.putExtra(INTENT_EXTRA_DEFAULT_TAB, defaultTab);
        from.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUI.requireLogin(this);

        // A link URI takes precedence; without one, the summary must come from the extra written
        // by showPlace.
        Uri uri = getIntent().getData();
        if (uri == null) {
            summaryData = (PlaceSummary) getIntent().getSerializableExtra(INTENT_EXTRA_PLACEINFO);
        } else {
            // A result of -1 is treated as no usable id, which leaves summaryData null.
            int id = CommonHelper.getLastIntPartFromUri(uri);
            if (id != -1) {
                try {
                    // A link carries only the id, so the other fields are placeholders, and the
                    // header shows them until the PlaceShow detail arrives. A JSONException is
                    // swallowed, leaves summaryData null and falls into the error dialog below.
                    summaryData = new PlaceSummary(id, "", 0, "", "");
                } catch (JSONException e) {
                }
            }

            // On a failed link, the dialog shows the URI and its click calls me.finish(). The
            // return skips the layout and the API request, since there is no id to load.
            if (summaryData == null) {
                UIHelper.showConfirmationDialog(this, "出错了!\n(" + uri.toString() + ")", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        me.finish();
                    }
                });
                return;
            }
        }

        setContentView(R.layout.place_main);

        header = findViewById(R.id.placeHeader);
        // Draws the header from the summary right away, so it has content before the detail loads.
        headerRenderer.refreshView(header, summaryData);
        checkinNow = (TextView) findViewById(R.id.checkinNow);
        checkinCount = (TextView) findViewById(R.id.checkinCount);
        checkinNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckinFormActivity.show(me, summaryData);
            }
        });

        checkinCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityListActivity.show(me, summaryData, ActivityListActivity.SHOW_BOTH);
            }
        });

        // Requests the place detail by id. The result is handled in onDataChanged, which the tabs
        // also call directly.
        api.add(API.PlaceShow, summaryData.getId());
    }

    @Override
    public void onDataChanged(API name, Object dataOrList) {
        // The cast relies on PlaceShow always delivering a PlaceDetail.
        if (name == API.PlaceShow) {
            PlaceDetail data = (PlaceDetail) dataOrList;
            headerRenderer.refreshView(header, data);

            // Exactly one of the two views is shown. With 0 check-ins the check-in button is
            // visible; with 5, the count reads "5" and the button is hidden.
            checkinNow.setVisibility(data.getCheckinsCount() > 0 ? View.GONE : View.VISIBLE);
            // The int is turned into a String first, because TextView.setText(int) would treat the
            // number as a resource id.
            checkinCount.setText(new StringBuilder().append(data.getCheckinsCount()).toString());
            checkinCount.setVisibility(data.getCheckinsCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void addTabs() {
        // Every tab intent carries the same summary, so each tab activity loads the same place id.
        addTab(TAB_INDEX, "门面", R.drawable.myheaderbutton_door, PlaceIndexActivity.getIntentForActivity(this, summaryData));
        addTab(TAB_COMMENTS, "留言", R.drawable.myheaderbutton_comment, PlaceCommentsActivity.getIntentForActivity(this, summaryData));
        addTab(TAB_PHOTOS, "照片", R.drawable.myheaderbutton_camera, PhotoListActivity.getIntentForActivity(this, summaryData));
        // The tag comes from showPlace; the two-argument form passes TAB_INDEX. A link has none
        // (null), so the first tab stays current.
        tabHost.setCurrentTabByTag(this.getIntent().getStringExtra(INTENT_EXTRA_DEFAULT_TAB));
    }
}
