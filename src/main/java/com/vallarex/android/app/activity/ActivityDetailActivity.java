/*
 * Shows one activity feed item with its likers and replies, and lets the user like it or comment
 * on it. It starts either from a serialized ActivitySummary plus an action code, or from a URI
 * whose last integer part becomes the id of a bare summary. It renders that summary at once, then
 * registers ActivityShow, DoLike and DoComment under the item id and requests ActivityShow.
 * Results come back in onDataChanged: a loaded detail rebuilds the sectioned list, while a like or
 * comment result shows its message and triggers an uncached ActivityShow. setControlStatus runs on
 * load changes, text edits and results, keeping the send button and list disabled while anything
 * loads.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.vallarex.android.R;
import com.vallarex.android.app.adapter.ActivityCommentListViewAdapter;
import com.vallarex.android.app.adapter.EmptyListViewAdapter;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.adapter.ViewRendererAdapter;
import com.vallarex.android.app.control.PredicateLayout;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.app.renderer.ActivityRowRendererWithContainer1;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.ActivityComment;
import com.vallarex.android.common.data.ActivityDetail;
import com.vallarex.android.common.data.ActivitySummary;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.CommonHelper;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityDetailActivity extends LoadableListActivityWithViewAndHeader {
    /**
     * Extra keys; the go_comment extra holds one of the ACTION_ codes below.
     */
    static final String ACTIVITY_DATA_KEY = "activity";
    static final String ACTIVITY_GO_COMMENT_KEY = "go_comment";

    @Override
    protected void onDestroy() {
        onLikedPersonClickListener = null;
        super.onDestroy();
    }

    /**
     * Each liker avatar carries its UserSummary as its view tag, which this listener reads back to
     * open that user.
     */
    private View.OnClickListener onLikedPersonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserSummary us = (UserSummary) v.getTag();
            UserInfoActivity.show(me, us);
        }
    };

    static final String TITLE_FORMAT = "%s 的动态";

    /**
     * The one-argument overload passes ACTION_NONE as the action.
     */
    public static void show(Activity activity, ActivitySummary summary, int action) {
        Intent intent = ContextBridge.getIntentForClass(ActivityDetailActivity.class);
        intent.putExtra(ACTIVITY_DATA_KEY, summary);
        intent.putExtra(ACTIVITY_GO_COMMENT_KEY, action);
        activity.startActivity(intent);
    }

    public static void show(Activity activity, ActivitySummary summary) {
        show(activity, summary, ACTION_NONE);
    }

    ActivitySummary data;
    EditText inputBox;
    Button sendButton;
    int action;

    /**
     * Uses inputBox's window token, so inputBox must already be bound.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
    }

    /**
     * ACTION_SCROLL_TO_BOTTOM scrolls the list once the detail first renders.
     * ACTION_SCROLL_TO_BOTTOM_AND_COMMENT also focuses the input in onCreate.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SCROLL_TO_BOTTOM = 1;
    public static final int ACTION_SCROLL_TO_BOTTOM_AND_COMMENT = 2;

    private void startComment() {
        inputBox.requestFocus();

        // force the soft keyboard to show
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(0, 0);
    }

    @Override
    public boolean hideContentWhenLoading() {
        return false;
    }

    /**
     * Returns the wait text while a like or comment request runs, the loading text for other
     * loads, and null before api exists.
     */
    @Override
    public String getLoadingText() {
        return api == null
                ? null
                : (api.isLoading(API.DoComment) || api.isLoading(API.DoLike)) ? "请稍等..." : "载入中...";
    }

    /**
     * Ignored while any load runs. The like request sends no parameters beyond the id registered
     * in onCreate.
     */
    private void doLike() {
        if (!isLoading() && api != null) {
            setControlStatus();
            api.refresh(API.DoLike, DataHelper.CacheControl.NoCache);
        }
    }

    @Override
    public void onLoadingChanged() {
        super.onLoadingChanged();
        setControlStatus();
    }

    void setControlStatus() {
        // Send is enabled only when nothing is loading and the box holds text, so an empty comment
        // cannot be sent.
        sendButton.setEnabled(!isLoading() && inputBox.getText().length() > 0);
        getListView().setEnabled(!isLoading());
    }

    /**
     * The content parameter is set before the refresh so the request carries the current text. The
     * box is cleared only after a successful result in onDataChanged, so a failed comment keeps
     * its text for another try.
     */
    private void doComment() {
        if (!isLoading()) {
            setControlStatus();
            hideKeyboard();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("content", inputBox.getText().toString());
            api.setParam(API.DoComment, params);
            api.refresh(API.DoComment, DataHelper.CacheControl.NoCache);
        }
    }

    /**
     * Builds a new adapter on every call, with the activity row as the first section. A plain
     * summary, as passed from onCreate, shows only that row. An ActivityDetail adds a likers
     * section when anyone liked it, and always a replies section, using a placeholder message when
     * there are no replies.
     */
    private void doRefresh(final ActivitySummary data) {
        getNavigationBar().setUser(data.getUserSummary(), TITLE_FORMAT, R.drawable.icon_header_footprint);
        SeparatedListAdapter sla = new SeparatedListAdapter(me);
        ActivityRowRendererWithContainer1 activityRenderer = new ActivityRowRendererWithContainer1(
                this, true);
        sla.addSection(null, new ViewRendererAdapter<ActivitySummary>(me, activityRenderer,
                data, true, true));
        //bind events
        activityRenderer.setOnLikeButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLike();
            }
        });
        activityRenderer.setOnCommentButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.scrollToBottom(getListView());
                startComment();
            }
        });
        activityRenderer.setOnImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoViewActivity.show(me, data.getImage(), data.getResult());
            }
        });
        // Check-ins and comments are at a place: the camera button adds a photo there.
        if (data.getActivityType() == ActivitySummary.CHECK_IN || data.getActivityType() == ActivitySummary.COMMENT) {
            activityRenderer.setOnCameraButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentFormActivity.show(me, data.getPlaceSummary(), true);
                }
            });
        }
        if (data instanceof ActivityDetail) {
            ActivityDetail detail = (ActivityDetail) data;

            List<ActivityComment> likes = detail.getLikes();
            if (likes != null && likes.size() > 0) {
                PredicateLayout pl = new PredicateLayout(me);
                // Pixel sizes are computed once, and every avatar shares one LayoutParams built
                // from them.
                int dip1 = ContextBridge.dipToPx(1);
                int dip40 = ContextBridge.dipToPx(40);
                PredicateLayout.LayoutParams plp = new PredicateLayout.LayoutParams(dip1 * 8, dip1 * 3,
                        dip40, dip40);
                pl.setPadding(dip1 * 5, dip1 * 5, dip1 * 5, dip1 * 1);
                for (ActivityComment l : likes) {
                    ImageView imageView = new ImageView(me);
                    imageView.setTag(l.getUserSummary());
                    imageView.setOnClickListener(onLikedPersonClickListener);
                    imageView.setBackgroundResource(R.drawable.photo_bg);
                    UIHelper.renderImageView(imageView, l.getUserAvatar());
                    pl.addView(imageView, plp);
                }
                sla.addSection("顶过的人们", new EmptyListViewAdapter(me, pl));
            }
            List<ActivityComment> comments = detail.getComments();
            if (comments != null && comments.size() > 0) {
                sla.addSection("回复", new ActivityCommentListViewAdapter(me, comments));
            } else {
                sla.addSection("回复", new EmptyListViewAdapter(me, "还没有人回复过哦，来抢沙发吧！"));
            }
        }
        setListAdapterAndBindListener(sla);
        // Scrolls until the first render of the loaded detail; later renders after a like, a
        // comment or a resume are not scrolled to the bottom.
        if (firstRefresh && (action == ACTION_SCROLL_TO_BOTTOM || action == ACTION_SCROLL_TO_BOTTOM_AND_COMMENT)) {
            UIHelper.scrollToBottom(getListView());
        }
        if (data instanceof ActivityDetail) {
            firstRefresh = false;
        }

    }

    @Override
    public void onDataChanged(API name, Object dataOrList) {
        // Runs on every result, including a null one, so the controls re-enable after a failure as
        // well.
        setControlStatus();
        if (dataOrList != null) {
            // Only ActivityShow delivers an ActivityDetail; the like and comment results are
            // OperationResults.
            if (name == API.ActivityShow)
                this.doRefresh((ActivityDetail) dataOrList);
            if (name == API.DoComment || name == API.DoLike) {
                UIHelper.showToast(me, ((OperationResult) dataOrList).getDetailedMessage());
                if (name == API.DoComment && ((OperationResult) dataOrList).isSucceed()) {
                    inputBox.setText("");
                }
                // Refetches without the cache so the new like or reply appears; the ActivityShow
                // result comes back through this method and redraws the list.
                api.refresh(API.ActivityShow, DataHelper.CacheControl.NoCache);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //handle uri scheme
        Uri uri = getIntent().getData();
        if (uri != null) {
            // -1 marks that no integer was found in the URI. An id of 42 builds a summary from
            // {"id": 42}, which loads fully through ActivityShow.
            int id = -1;
            if ((id = CommonHelper.getLastIntPartFromUri(uri)) != -1) {
                try {
                    this.data = new ActivitySummary(String.format("{\"id\": %d}", id));
                } catch (JSONException e) {
                }
            }
            // Without an id or with unparsable JSON, the dialog closes the screen. Returning here
            // skips view and api setup, which is why onResume checks data for null.
            if (this.data == null) {
                UIHelper.showConfirmationDialog(this, "出错了!\n(" + uri.toString() + ")",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                me.finish();
                            }
                        });
                return;
            }
        } else {
            this.data = (ActivitySummary) getIntent().getSerializableExtra(ACTIVITY_DATA_KEY);
        }

        inputBox = (EditText) findViewById(R.id.inputBox);
        sendButton = (Button) findViewById(R.id.sendButton);

        // Sets the title from the summary before any load; doRefresh sets it again on each render.
        getNavigationBar().setUser(data.getUserSummary(), TITLE_FORMAT, R.drawable.icon_header_footprint);
        action = getIntent().getIntExtra(ACTIVITY_GO_COMMENT_KEY, ACTION_NONE);
        if (action == ACTION_SCROLL_TO_BOTTOM_AND_COMMENT) {
            startComment();
        }

        // Renders the bare summary at once; firstRefresh stays true because this is not an
        // ActivityDetail.
        doRefresh(data);
        // All three APIs are registered with the item id before any refresh of them.
        api.add(API.ActivityShow, data.getId());
        api.add(API.DoLike, data.getId());
        api.add(API.DoComment, data.getId());
        // The first load accepts a cached detail, while menu refresh, like and comment results
        // fetch without the cache.
        api.refresh(API.ActivityShow, DataHelper.CacheControl.AcceptCache);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doComment();
            }
        });
        inputBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setControlStatus();
            }
        });
        // Sets the initial control state; with an empty box the send button starts disabled.
        setControlStatus();

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.loadable_list_of_activity_detail);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so a first launch asks for ActivityShow twice with the
        // cache allowed. data stays null on the bad-URI path, which closes with its dialog.
        if (data != null) {
            api.refresh(API.ActivityShow, DataHelper.CacheControl.AcceptCache);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, recognised or not, reports the selection as handled.
        int itemID = item.getItemId();

        if (itemID == R.id.add_comment) {
            startComment();
        } else if (itemID == R.id.add_like) {
            doLike();
        } else if (itemID == R.id.refresh) {
            api.refresh(API.ActivityShow, DataHelper.CacheControl.NoCache);
        }

        return true;
    }

    /**
     * Cleared after the first doRefresh of a loaded detail so the scroll action runs once on it.
     */
    boolean firstRefresh = true;
}
