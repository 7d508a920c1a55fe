/*
 * Shows a user profile screen: a header row above a list of counts, badges and actions, filled
 * from cached data first and then from the server. onCreate picks the data source and endpoint:
 * the signed-in user's stored brief, a summary passed in the intent, or an id parsed from a URI.
 * It then registers that endpoint with the inherited api helper and asks it to refresh. Results
 * come back through onDataChanged, which calls render. The static show methods are the entry
 * points; for the signed-in user inside a DashboardActivity they switch to its me tab instead of
 * opening a new screen.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.adapter.SeparatedListAdapter;
import com.vallarex.android.app.adapter.ViewRendererAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.AbstractDashboardSubActivity;
import com.vallarex.android.app.control.base.DashboardSubActivity;
import com.vallarex.android.app.control.base.LoadableListActivityWithViewAndHeader;
import com.vallarex.android.app.renderer.UserCountsRenderer;
import com.vallarex.android.app.renderer.UserProfileRowRenderer;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.UserBrief;
import com.vallarex.android.common.data.UserDetail;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.util.CommonHelper;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

import org.json.JSONException;

public class UserInfoActivity extends LoadableListActivityWithViewAndHeader implements DashboardSubActivity {

    /**
     * Extra that holds the serialized UserSummary to display.
     */
    static final String INTENT_KEY_USER = "user";

    /**
     * Boolean extra; true, which is also the default when it is absent, selects the signed-in
     * user's brief instead of the passed summary.
     */
    static final String INTENT_KEY_SHOW_USER_BRIEF = "show_user_brief";

    /**
     * Set once in onCreate; onDataChanged renders new payloads without reassigning it, so the menu
     * tests the brief read at creation.
     */
    UserSummary data;

    /**
     * Endpoint whose results this screen renders; it stays null when a URI carries no usable id.
     */
    API user;

    /**
     * Set only when the intent has no URI; it also gates the dashboard menu, key and
     * activity-result handling.
     */
    boolean isShowingME;

    UserProfileRowRenderer profileRenderer;

    View profileView;

    UserCountsRenderer countsRenderer;

    View root;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 渲染用户信息
     * 
     * @param data
     */
    void render(UserSummary data) {
        // The header view is reused and refreshed in place, while the list below gets a new
        // adapter on each call.
        profileRenderer.refreshView(profileView, data);

        // A plain summary leaves detail null, so the counts section receives null and badges are
        // skipped, but actions are still rendered.
        UserDetail detail = null;
        if (data instanceof UserDetail) {
            detail = (UserDetail) data;
        }

        SeparatedListAdapter sla = new SeparatedListAdapter(me);
        sla.addSection(null, new ViewRendererAdapter<UserDetail>(me, countsRenderer, detail, false));
        if (detail != null) {
            AppUI.renderOperatingBadges(me, sla, detail);
        }
        AppUI.renderActions(this, sla, detail);
        setListAdapterAndBindListener(sla);
    }

    @Override
    public void onDataChanged(API name, Object dataOrList) {
        // Identity check: only results for the endpoint registered in onCreate are handled, and
        // null payloads are dropped.
        if (dataOrList != null && name == user) {
            // A fresh brief is also saved to Preferences, which is where onCreate reads the
            // signed-in user's brief.
            if (dataOrList instanceof UserBrief) {
                Preferences.setUserBrief((UserBrief) dataOrList);
            }
            render((UserDetail) dataOrList);
        }
    }

    /**
     * 执行刷新用户信息的效果
     */
    public void refreshUserInfo() {
        // NoCache forces a new request, unlike the cache-accepting refreshes in onCreate and
        // onResume.
        api.refresh(user, DataHelper.CacheControl.NoCache);
    }

    /**
     * Climbs one getParent() level per call, so an activity nested in a DashboardActivity tab
     * resolves to that host; a chain that ends at null also yields null.
     */
    private static DashboardActivity getMyDashboardActivityParent(Activity activity) {
        // 在两种情况下返回NULL<br/>
        // 1. 如果传入的Activity是NULL
        // 2. Activity不再有Tab类似的父类了, 而且这时该Activity非DashboardActivity, 说明该Activity的父类都不是DashboardActivity
        return ((activity == null || activity == activity.getParent()) ? null
                : (activity instanceof DashboardActivity ? (DashboardActivity) activity : getMyDashboardActivityParent(activity
                        .getParent())));
    }

    public static void show(Activity from, UserSummary data) {
        show(from, data, 0);
    }

    /**
     * For example, opening one's own profile from inside a dashboard tab selects TAB_ME and starts
     * nothing; another user, or no dashboard ancestor, starts a new UserInfoActivity.
     */
    public static void show(Activity from, UserSummary data, int flags) {
        if (data.isMe()) {
            DashboardActivity da = getMyDashboardActivityParent(from);
            if (da != null) {
                da.getTabHost().setCurrentTabByTag(DashboardActivity.TAB_ME);
                return;
            }
        }
        // Passes false, so a screen opened here uses the summary from the intent and the UserShow
        // endpoint.
        show(from, data, false, flags);
    }

    private static void show(Activity from, UserSummary data, boolean showUserBrief, int flags) {
        Intent intent = ContextBridge.getIntentForClass(UserInfoActivity.class);
        intent.putExtra(INTENT_KEY_USER, data);
        intent.putExtra(INTENT_KEY_SHOW_USER_BRIEF, showUserBrief);
        intent.setFlags(flags);
        from.startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The renderers and empty profile view exist before any data, so render can run as soon as
        // cached data is available; the profile row is placed first in the header.
        profileRenderer = new UserProfileRowRenderer(me);
        profileView = profileRenderer.renderEmptyView();
        countsRenderer = new UserCountsRenderer(me);
        getHeaderLayout().addView(profileView, 0);

        Uri uri = getIntent().getData();

        if (uri == null) {
            isShowingME = getIntent().getBooleanExtra(INTENT_KEY_SHOW_USER_BRIEF, true);
            if (isShowingME) {
                user = API.UserBrief;
                data = Preferences.getUserBrief();
            } else {
                user = API.UserShow;
                data = (UserSummary) getIntent().getSerializableExtra(INTENT_KEY_USER);
            }
        } else {
            // -1 means the URI has no trailing integer; the summary built here carries only the
            // id, with empty strings and 0 for the rest, and a JSONException leaves data null.
            int id = CommonHelper.getLastIntPartFromUri(uri);
            if (id != -1) {
                try {
                    data = new UserSummary(id, "", "", 0);
                } catch (JSONException e) {
                }
            }
            // Returning here skips api registration, so no request is made and the dialog's button
            // closes the screen.
            if (data == null) {
                UIHelper.showConfirmationDialog(this, "\u51fa\u9519\u4e86!\n(" + uri.toString() + ")", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        me.finish();
                    }
                });
                return;
            }
            user = API.UserShow;
        }

        // Cached full details render at once; a bare summary waits for the server result.
        if (data != null && (data instanceof UserDetail)) {
            render(data);
        }

        // The id must be registered before refresh, because refresh looks up this endpoint's
        // request. With no brief stored yet, the signed-in user's id is unknown; the brief's URL
        // takes none.
        api.add(user, data == null ? Preferences.getUserId() : data.getId());
        api.refresh(user, DataHelper.CacheControl.AcceptCacheRefreshTwice);

        AppUI.doUserGuidanceToast(me, "user_1", 3, R.string.toast_user_1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // user stays null on the bad-URI path, which closes with its dialog.
        if (user != null) {
            api.refresh(user, DataHelper.CacheControl.AcceptCache);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (isShowingME) {
            inflater.inflate(R.menu.dashboard_me, menu);
            // The store and tasks items show only when the brief enables them; with no brief both
            // stay hidden.
            UserBrief brief = (UserBrief) data;
            if (brief != null && brief.isStoreEnabled()) {
                menu.findItem(R.id.store).setVisible(true);
            } else {
                menu.findItem(R.id.store).setVisible(false);
            }
            if (brief != null && brief.isTaskEnabled()) {
                menu.findItem(R.id.tasks).setVisible(true);
            } else {
                menu.findItem(R.id.tasks).setVisible(false);
            }
        } else {
            inflater.inflate(R.menu.user, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.refresh) {
            refreshUserInfo();
        } else if (itemID == R.id.user_import) {
            CommonWebViewActivity.showInviteFriendForm(me);
        } else if (itemID == R.id.store) {
            CommonWebViewActivity.showStore(me);
        } else if (itemID == R.id.tasks) {
            CommonWebViewActivity.showTasks(me);
        }
        // Every item, including those handled above, is also passed to the shared dashboard
        // handler, and its result is returned.
        return AbstractDashboardSubActivity.implementationOnOptionsItemSelected(this, item);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.loadable_list_of_user_info);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the signed-in user's screen forwards results; for others they are dropped and super
        // is not called.
        if (isShowingME) {
            AbstractDashboardSubActivity.implementationOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The shared key handler runs only for the signed-in user's screen; if it declines the
        // key, normal handling applies.
        return ((isShowingME && AbstractDashboardSubActivity.implementationOnKeyDown(this, keyCode, event)) || super.onKeyDown(keyCode, event));
    }
}
