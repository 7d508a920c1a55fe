/*
 * Checks the game server's web pages from the app's side. It covers which button, row, menu item
 * or action opens which page path; how the web screen loads a page with the user's credentials and
 * shows its progress and title; how app links in activity text, pages and the Test screen resolve
 * to screens; and the avatar upload. Most checks go through Web: an action starts a
 * CommonWebViewActivity, and Web.page reads the latest started intent's url extra while emptying
 * the queue of started screens. In one test PageEngine replaces Robolectric's web view shadow so
 * progress and title can be pushed to the page's chrome client.
 */
package com.vallarex.android.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.ActivityDetailActivity;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.app.activity.SettingsActivity;
import com.vallarex.android.app.activity.SigninActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.app.activity.UserUpdateAvatarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;
import standin.World;

/**
 * The web pages of the game server (where each opens from, a page as the web screen loads it),
 * the app's links in rows, pages and the Test screen, and the avatar upload the avatar page leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

	@Test
	public void eachPageOpensFromTheButtonRowMenuOrActionThatLeadsToIt() throws Exception {
		StandInServer server = TestSupport.startServer();
		Activity signin = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), SigninActivity.class));
		signin.findViewById(R.id.signup_terms).performClick();
		// The url extra holds only the server path, with a trailing ?& even without parameters;
		// the host is added when the page loads, as the credentials test shows.
		assertEquals("/terms?&", Web.page());

		// bob has a system message and carol's friend request: his profile header shows both
		TestSupport.signIn("bob", "bob12345");
		Activity bob = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class));
		// The badges arrive from the server after the screen starts, so the test waits for the
		// friend-request badge to show before tapping.
		TestSupport.await("bob's badges", () -> bob.findViewById(R.id.friend_requests_container).isShown());
		bob.findViewById(R.id.messages_container).performClick();
		assertEquals("/user/messages?&", Web.page());
		bob.findViewById(R.id.friend_requests_container).performClick();
		assertEquals("/user/requests?&", Web.page());

		synchronized (server.world()) {
			// The pop-up URL is set before alice signs in and has no ?&; it comes out as /task?&
			// once opened.
			server.user("alice").popUrl = "/task";
		}
		TestSupport.signIn("alice", "alice123");
		Activity settings = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		// Each pair is a settings row's text and the page it must open; the row text is the
		// assertion message, so a failure names the row.
		for (String[] row : new String[][] { { "添加好友", "/user_import?&" }, { "同步设置", "/user_sync?&" }, { "导入头像", "/user_avatar?&" },
				{ "更多设置", "/account/settings?&" }, { "帮助", "/help?&" } }) {
			TestSupport.tapRow(settings, row[0]);
			assertEquals(row[0], row[1], Web.page());
		}

		// the feed opens the brief's pop-up page; a later brief (here: menu refresh) shows the feed
		TabActivity dashboard = TestSupport.dashboard();
		Activity feed = dashboard.getLocalActivityManager().getActivity("dashboard_index");
		// Web.pages empties the queue of started screens, so this waits until exactly one web
		// page, the pop-up, has been opened.
		TestSupport.await("the pop-up page", () -> Web.pages().equals(Arrays.asList("/task?&")));
		shadowOf(feed).clickMenuItem(R.id.refresh);
		TestSupport.awaitRow(feed, "清洁卡"); // alice used a card (type 10 row)
		// Emptying the queue again after the refresh finds no new web page.
		assertEquals(Arrays.asList(), Web.pages());
		TestSupport.tapRow(feed, "清洁卡");
		Activity detail = TestSupport.awaitNext(feed, ActivityDetailActivity.class);
		TestSupport.tapText(detail, "清洁卡");
		assertEquals("/badge/show/101?&", Web.page());

		Activity me = TestSupport.tab(dashboard, "dashboard_me");
		shadowOf(me).clickMenuItem(R.id.store);
		assertEquals("/store?&", Web.page());
		shadowOf(me).clickMenuItem(R.id.tasks);
		assertEquals("/task?&", Web.page());
		// The badge and card buttons sit in the same row, found by its 魔力章 label.
		View cells = TestSupport.rowView(me, "魔力章: ");
		cells.findViewById(R.id.badge_button).performClick();
		assertEquals("/badge/list/1?&", Web.page());
		cells.findViewById(R.id.card_button).performClick();
		assertEquals("/badge/list/1?card=1&", Web.page());
		TestSupport.tapRow(me, "对自己使用魔力卡");
		// Card-use pages carry the target's type and id, with lng and lat left empty here.
		assertEquals("/badge/usable?type=self&id=1&lng=&lat=", Web.page());

		Activity rents = TestSupport.tab(dashboard, "dashboard_get_money");
		shadowOf(rents).clickMenuItem(R.id.leaderboard);
		assertEquals("/leaderboard?&", Web.page());
		TestSupport.tapRow(rents, "朋友不够多？\n\t\t去加几个富翁富婆吧");
		assertEquals("/leaderboard/top?&", Web.page());

		TestSupport.tab(dashboard, "dashboard_index");
		TestSupport.tapRow(feed, "“咖啡不错”"); // alice's check-in
		detail = TestSupport.awaitNext(feed, ActivityDetailActivity.class);
		TestSupport.tapText(detail, "人民广场咖啡馆");
		// Tapping the place name in the check-in detail opens the place screen; its index is the
		// current child activity.
		TabActivity place = TestSupport.awaitNext(detail, PlaceActivity.class);
		Activity index = place.getLocalActivityManager().getCurrentActivity();
		TestSupport.tapRow(index, "使用魔力卡");
		assertEquals("/badge/usable?type=place&id=1&lng=&lat=", Web.page());
		TestSupport.tapRow(index, "添加标签");
		assertEquals("/place/edit/1?&", Web.page());
	}

	@Test
	@Config(shadows = PageEngine.class)
	public void pageLoadsWithTheUsersCredentialsAndShowsItsProgressAndTitle() throws Exception {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		Activity screen = TestSupport.start(Web.pageIntent("/account/settings?&"));
		WebView view = Web.webView(screen);
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://" + server.host() + "/account/settings?&platform=android_sdna&"));
		// Credentials go as an HTTP Basic header of name:password in Base64 without line breaks,
		// not in the URL.
		assertEquals("Basic " + Base64.encodeToString("alice:alice123".getBytes("UTF-8"), Base64.NO_WRAP),
				shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization"));
		// Web.fetch repeats the request with the same URL and headers so the page content can be
		// checked.
		String html = Web.fetch(view);
		assertTrue(html, html.contains("用户名: alice"));

		PageEngine engine = Shadow.extract(view);
		TextView title = (TextView) screen.findViewById(R.id.title);
		ProgressBar progress = (ProgressBar) screen.findViewById(R.id.progress);
		// Mid-load the screen shows the progress value, keeps the bar visible and shows a loading
		// title.
		engine.progress(view, 40);
		assertEquals(40, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals("载入中...", title.getText().toString());
		// Once the title arrives and progress reaches 100, the bar turns INVISIBLE, keeping its
		// space, and the title becomes the page's own.
		engine.title(view, Web.title(html));
		engine.progress(view, 100);
		assertEquals("账户设置", title.getText().toString());
		assertEquals(View.INVISIBLE, progress.getVisibility());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh menu item reloads the web view exactly once.
		assertEquals(1, shadowOf(view).getReloadInvocations());
		shadowOf(screen).clickMenuItem(R.id.back);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void linksInRowsPagesAndTheTestScreenOpenTheirScreens() throws Exception {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		int id = 0;
		synchronized (server.world()) {
			for (World.Activity a : server.world().activities) {
				// Keeps the id of the last type 16 activity in the world's list; it stays 0 if
				// there is none.
				id = a.type == 16 ? a.id : id;
			}
		}
		// the activity link opens the activity; its HTML text (type 16) links its user and place
		Intent activity = TestSupport.link("molitown://activity/" + id);
		assertEquals(ActivityDetailActivity.class.getName(), activity.getComponent().getClassName());
		ListView detail = ((ListActivity) TestSupport.start(activity)).getListView();
		TestSupport.await("the activity's text", () -> Web.linkText(detail) != null);
		TextView text = Web.linkText(detail);
		// The type 16 text links user 1 and place 1. Tapping a link starts a view intent, and
		// Web.target resolves it through the manifest's filters.
		Web.tapInText(text, "molitown://user/1");
		assertEquals(UserInfoActivity.class.getName(), Web.target());
		Web.tapInText(text, "molitown://place/1");
		assertEquals(PlaceActivity.class.getName(), Web.target());

		WebView edit = Web.webView(TestSupport.start(Web.pageIntent("/place/edit/3?&")));
		Web.tapInPage(edit, Web.link(Web.fetch(edit), "molitown://place/3"));
		assertEquals(PlaceActivity.class.getName(), Web.target());
		WebView badges = Web.webView(TestSupport.start(Web.pageIntent("/badge/list/1?&")));
		Web.tapInPage(badges, Web.link(Web.fetch(badges), "molitown_http://"));
		Intent badge = Web.resolved(Web.started());
		assertEquals(CommonWebViewActivity.class.getName(), badge.getComponent().getClassName());
		WebView shown = Web.webView(TestSupport.start(badge));
		assertTrue(shadowOf(shown).getLastLoadedUrl().startsWith("http://" + server.host() + "/badge/show/1?platform="));
		assertEquals("新手上路", Web.title(Web.fetch(shown)));

		TextView test = (TextView) TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), com.vallarex.android.app.activity.Test.class)).findViewById(R.id.testTextView);
		// The screen class comes from the manifest's filters, so the link is checked without
		// opening the place screen.
		Web.tapInText(test, "molitown://place/1525000");
		assertEquals(PlaceActivity.class.getName(), Web.target());
		Web.tapInText(test, "molitown://user/1");
		assertEquals(UserInfoActivity.class.getName(), Web.target());
	}

	@Test
	public void avatarPageLeadsToTheUploadThatGivesTheUserAnAvatar() throws Exception {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		Activity settings = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		TestSupport.tapRow(settings, "导入头像");
		WebView page = Web.webView(TestSupport.awaitNext(settings, CommonWebViewActivity.class));
		Web.tapInPage(page, Web.link(Web.fetch(page), "molitown://avatar"));
		Intent upload = Web.resolved(Web.started());
		assertEquals(UserUpdateAvatarActivity.class.getName(), upload.getComponent().getClassName());

		// the screen asks for the image at once; the user picks one from the gallery
		Activity avatar = TestSupport.start(upload);
		// Item 1 of the dialog is the gallery choice; picking it starts an ACTION_PICK for a
		// result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(avatar).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result hands back a file URI for the PNG that photo writes.
		shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		avatar.findViewById(R.id.button_submit).performClick();
		TestSupport.await("the upload", () -> avatar.isFinishing());
		// When the upload finishes, the avatar page opens with success=0, and the server's user
		// has an avatar path.
		assertEquals("/user_avatar/index?success=0&", Web.page());
		synchronized (server.world()) {
			assertNotNull(server.user("alice").avatarPath);
		}
	}

	/** A photo in the phone's gallery. */
	private static File photo() throws Exception {
		// Writes a 300 by 200 solid blue bitmap as a PNG into the app's cache dir and returns the
		// file; the quality of 100 does not matter for lossless PNG.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Robolectric's web view, with the page state a web engine keeps: its title and progress, set
	 * as the engine tells the page's WebChromeClient (Robolectric's own answers the URL as title).
	 */
	@Implements(WebView.class)
	public static class PageEngine extends ShadowWebView {
		/**
		 * Page state changed only by the test through progress and title; it is null and 0 until
		 * those are called.
		 */
		private String title;
		private int progress;

		/**
		 * Overrides WebView.getTitle so the screen reads the title set here instead of the URL.
		 */
		@Implementation
		protected String getTitle() {
			return title;
		}

		@Implementation
		protected int getProgress() {
			return progress;
		}

		/**
		 * Stores the value before calling the chrome client, so getProgress already agrees when
		 * the screen handles the callback; needs a WebChromeClient set by the screen.
		 */
		void progress(WebView view, int newProgress) {
			progress = newProgress;
			getWebChromeClient().onProgressChanged(view, newProgress);
		}

		/**
		 * Same order as progress: the title is stored before onReceivedTitle, so a getTitle made
		 * from the client sees it.
		 */
		void title(WebView view, String newTitle) {
			title = newTitle;
			getWebChromeClient().onReceivedTitle(view, newTitle);
		}
	}
}
