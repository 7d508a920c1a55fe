package com.vallarex.android.app.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.CheckinFormActivity;
import com.vallarex.android.app.activity.CommentFormActivity;
import com.vallarex.android.app.activity.DashboardCheckinActivity;
import com.vallarex.android.app.activity.GameResultActivity;
import com.vallarex.android.app.activity.PhotoListActivity;
import com.vallarex.android.app.activity.PlaceActivity;
import com.vallarex.android.app.activity.PlaceCommentsActivity;
import com.vallarex.android.app.activity.PlaceIndexActivity;
import com.vallarex.android.app.activity.PlaceProposeFixFormActivity;
import com.vallarex.android.common.data.Action;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.World;

/** One place's screen and what a user does there: check in, comment, add a photo, propose a fix. */
@RunWith(RobolectricTestRunner.class)
public class PlaceScreenTest {
	/**
	 * Set by openPlaceLink and by the map-menu test. lastActivity and the fix checks read it, so a
	 * test that uses them must start its server through one of these.
	 */
	private StandInServer server;

	@Test
	public void placeRowOpensHeaderAndThreeTabs() throws Exception {
		DashboardCheckinActivity checkin = PlaceBrowseTest.openCheckinTab();
		ListView list = checkin.getListView();
		// The row is found by the place's name in the flattened adapter, so the tap does not
		// depend on section order.
		int row = PlaceBrowseTest.rows(list.getAdapter()).indexOf("人民广场咖啡馆");
		TestSupport.tapRowAt(list, row);
		TabActivity place = TestSupport.awaitNext(checkin, PlaceActivity.class);

		View header = place.findViewById(R.id.placeHeader);
		// The check-in count turning visible marks the detail as loaded; only then are the header
		// texts read.
		TestSupport.await("the place detail", () -> place.findViewById(R.id.checkinCount).getVisibility() == View.VISIBLE);
		assertEquals("人民广场咖啡馆", ((TextView) header.findViewById(R.id.title)).getText().toString());
		assertEquals("人民大道 120 号", ((TextView) header.findViewById(R.id.address)).getText().toString());
		assertEquals("1", ((TextView) place.findViewById(R.id.checkinCount)).getText().toString());

		// The place screen hosts its tabs as child activities, and the index is the current one
		// when the screen opens.
		PlaceIndexActivity index = (PlaceIndexActivity) place.getLocalActivityManager().getCurrentActivity();
		// The 行动 title is awaited so that the action rows are in place when they are read.
		TestSupport.await("the index rows", () -> PlaceBrowseTest.rows(index.getListView().getAdapter()).contains("行动"));
		List<String> rows = PlaceBrowseTest.rows(index.getListView().getAdapter());
		assertTrue(rows.toString(), rows.contains("BOSS") && rows.contains("签到") && rows.contains("显示地图") && rows.contains("拨打电话"));

		PlaceCommentsActivity comments = (PlaceCommentsActivity) TestSupport.tab(place, PlaceActivity.TAB_COMMENTS);
		TestSupport.await("the comments", () -> PlaceBrowseTest.rows(comments.getListView().getAdapter()).toString().contains("拿铁很好喝"));
		// The photos tab is checked only for the class of activity it hosts.
		assertEquals(PhotoListActivity.class, TestSupport.tab(place, PlaceActivity.TAB_PHOTOS).getClass());
	}

	@Test
	public void placeLinkOpensThePlaceScreen() throws Exception {
		TabActivity place = openPlaceLink(2);
		TestSupport.await("the place detail", () -> "南京路小笼包".equals(
				((TextView) place.findViewById(R.id.placeHeader).findViewById(R.id.title)).getText().toString()));
		assertEquals(PlaceIndexActivity.class, place.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void checkinButtonPostsCommentPrivacyAndPhotoAndShowsTheRewards() throws Exception {
		TabActivity place = openPlaceLink(3);
		TextView checkinNow = (TextView) place.findViewById(R.id.checkinNow);
		TestSupport.await("the place detail", () -> "来福士广场".equals(
				((TextView) place.findViewById(R.id.placeHeader).findViewById(R.id.title)).getText().toString()));
		assertEquals(View.VISIBLE, checkinNow.getVisibility());
		checkinNow.performClick();
		Activity form = TestSupport.awaitNext(place, CheckinFormActivity.class);
		((EditText) form.findViewById(R.id.edit_comment)).setText("人多但很热闹");
		((CheckBox) form.findViewById(R.id.checkbox_private)).setChecked(true);
		// The photo is attached before submitting, so the posted activity must carry a photo path.
		pickPhoto(form);
		form.findViewById(R.id.button_checkin).performClick();

		// The form finishes first, and the result screen is then started from it.
		Activity result = awaitGameResult(form);
		assertEquals("签到成功", ((TextView) result.findViewById(R.id.message)).getText().toString());
		assertEquals("你在 来福士广场 签到了", ((TextView) result.findViewById(R.id.detailed_message)).getText().toString());
		String rewards = TestSupport.texts(result.findViewById(R.id.list_reward));
		assertTrue(rewards, rewards.contains("魔力币+5") && rewards.contains("经验+10"));
		World.Activity done = lastActivity();
		// The comment is stored as result and the private checkbox as isPrivate on the newest
		// world activity.
		assertEquals(1, done.type);
		assertEquals(3, done.placeId);
		assertEquals("人多但很热闹", done.result);
		assertTrue(done.isPrivate);
		assertNotNull(done.photoPath);
		// 1005 must match alice's balance after the 魔力币+5 reward shown above.
		assertEquals(1005, server.user("alice").money);
	}

	@Test
	public void commentMenuRefusesAnEmptyCommentThenPosts() throws Exception {
		PlaceIndexActivity index = openIndex(1);
		shadowOf(index).clickMenuItem(R.id.add_comment);
		Activity form = TestSupport.awaitNext(index, CommentFormActivity.class);
		// An empty comment must stop at a toast and leave the form in place for the second submit.
		form.findViewById(R.id.button_checkin).performClick();
		assertEquals(form.getString(R.string.addcomment_no_comment_msg), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.edit_comment)).setText("下午茶不错");
		form.findViewById(R.id.button_checkin).performClick();

		Activity result = awaitGameResult(form);
		assertEquals("留言成功", ((TextView) result.findViewById(R.id.message)).getText().toString());
		World.Activity done = lastActivity();
		// Comments and photo posts are both recorded with type 7 in these tests.
		assertEquals(7, done.type);
		assertEquals("下午茶不错", done.result);
	}

	@Test
	public void photoActionOpensThePickerAndPostsThePhoto() throws Exception {
		PlaceIndexActivity index = openIndex(1);
		// clickAction finds the row by its action type rather than by position.
		clickAction(index, Action.POST_PHOTO);
		Activity form = TestSupport.awaitNext(index, CommentFormActivity.class);
		pickPhoto(form);
		form.findViewById(R.id.button_checkin).performClick();

		Activity result = awaitGameResult(form);
		assertEquals("照片已上传", ((TextView) result.findViewById(R.id.message)).getText().toString());
		World.Activity done = lastActivity();
		assertEquals(7, done.type);
		assertNotNull(done.photoPath);
		// After a refresh from the menu, the index list must contain a 照片 row.
		shadowOf(index).clickMenuItem(R.id.refresh);
		TestSupport.await("the photo row", () -> PlaceBrowseTest.rows(index.getListView().getAdapter()).contains("照片"));
	}

	@Test
	public void proposeFixRefusesAMissingTypeThenPostsAndShowsTheReply() throws Exception {
		PlaceIndexActivity index = openIndex(2);
		shadowOf(index).clickMenuItem(R.id.propose_fix);
		Activity form = TestSupport.awaitNext(index, PlaceProposeFixFormActivity.class);
		// Submitting before a fix type is chosen must show the choose_fix_type toast.
		form.findViewById(R.id.button_submit).performClick();
		assertEquals(form.getString(R.string.choose_fix_type), ShadowToast.getTextOfLatestToast());
		((RadioButton) form.findViewById(R.id.radio_2)).setChecked(true);
		((EditText) form.findViewById(R.id.edit_comment)).setText("已经搬走了");
		form.findViewById(R.id.button_submit).performClick();

		AlertDialog reply = awaitReply();
		assertEquals("感谢你的反馈, 我们会尽快处理", shadowOf(reply).getMessage().toString());
		// The newest fix holds place 2, the error type from radio_2, which is 2, and the typed
		// text.
		World.Fix fix = server.fixes().get(server.fixes().size() - 1);
		assertEquals(2, fix.placeId);
		assertEquals(2, fix.errorType);
		assertEquals("已经搬走了", fix.content);
		reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the reply closes the form; await polls because finishing can follow later
		// main-thread work.
		TestSupport.await("the form to close", form::isFinishing);
	}

	@Test
	public void mapAndDialActionsStartTheirIntents() throws Exception {
		PlaceIndexActivity index = openIndex(1);
		clickAction(index, Action.PLACE_SHOW_MAP);
		Intent map = shadowOf(index).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map intent is a geo URI whose q label repeats the coordinates, followed by the
		// place's name.
		assertEquals("geo:31.231,121.471?q=31.231,121.471(人民广场咖啡馆)", map.getData().toString());
		clickAction(index, Action.PLACE_CALL_PHONE);
		Intent dial = shadowOf(index).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-63271234", dial.getData().toString());
	}

	/** Opens a place through its molitown:// link, as the system resolves it. */
	private TabActivity openPlaceLink(int id) throws Exception {
		server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		TestSupport.giveFix(31.2315, 121.4715);
		return (TabActivity) TestSupport.start(TestSupport.link("molitown://place/" + id));
	}

	private PlaceIndexActivity openIndex(int id) throws Exception {
		TabActivity place = openPlaceLink(id);
		PlaceIndexActivity index = (PlaceIndexActivity) place.getLocalActivityManager().getCurrentActivity();
		// The 行动 title appearing shows that the detail has loaded and the action rows exist.
		TestSupport.await("the actions", () -> PlaceBrowseTest.rows(index.getListView().getAdapter()).contains("行动"));
		return index;
	}

	/** Taps the place action of this type in the index list. */
	private static void clickAction(PlaceIndexActivity index, int type) {
		ListView list = index.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Only Action items are matched; the first one with the type is tapped and the method
			// returns.
			if (a.getItem(i) instanceof Action && ((Action) a.getItem(i)).getActivityType() == type) {
				TestSupport.tapRowAt(list, i);
				return;
			}
		}
		// The failure message lists the rows seen, showing which actions the index offered.
		throw new AssertionError("no action " + type + " in " + PlaceBrowseTest.rows(a));
	}

	/** Picks a JPEG from the gallery through the form's photo button and the picker's result. */
	private static void pickPhoto(Activity form) throws Exception {
		// A blank 64×48 RGB image is encoded as real JPEG bytes and served at a fixed content URI,
		// so the form reads an actual image when it opens the picked Uri.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		Uri uri = Uri.parse("content://media/external/images/media/42");
		shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		// The add-image button is tapped only when no dialog is already showing, so the source
		// dialog never opens twice.
		if (!(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())) {
			form.findViewById(R.id.addImageButton).performClick();
		}
		// Item 1 of that dialog starts a gallery pick, which is checked below as ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The result is delivered as if the picker returned the registered Uri; the visible small
		// image then shows that the JPEG was decoded and attached.
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(View.VISIBLE, form.findViewById(R.id.smallImage).getVisibility());
	}

	private static Activity awaitGameResult(Activity form) throws Exception {
		// The form finishing is the signal that the post returned; only then is the result screen
		// looked up.
		TestSupport.await("the game result", form::isFinishing);
		return TestSupport.awaitNext(form, GameResultActivity.class);
	}

	private static AlertDialog awaitReply() {
		// The reply is the latest dialog that is not the progress dialog shown while posting.
		TestSupport.await("the reply", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private World.Activity lastActivity() {
		// The world is read under its lock, and the newest activity is the last element.
		synchronized (server.world()) {
			List<World.Activity> all = server.world().activities;
			return all.get(all.size() - 1);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void checkinWithAPickedFileThatHoldsNoImageGoesWithoutThePhoto() throws Exception {
		TabActivity place = openPlaceLink(3);
		TextView checkinNow = (TextView) place.findViewById(R.id.checkinNow);
		TestSupport.await("the place detail", () -> checkinNow.getVisibility() == View.VISIBLE);
		checkinNow.performClick();
		Activity form = TestSupport.awaitNext(place, CheckinFormActivity.class);
		Uri uri = Uri.parse("content://media/external/images/media/43");
		shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream("no image".getBytes()));
		form.findViewById(R.id.addImageButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Because decoding failed, the add-image button stays visible in place of a thumbnail, and
		// the check-in carries no photo path.
		assertEquals(View.VISIBLE, form.findViewById(R.id.addImageButton).getVisibility());
		form.findViewById(R.id.button_checkin).performClick();

		Activity result = awaitGameResult(form);
		assertEquals("签到成功", ((TextView) result.findViewById(R.id.message)).getText().toString());
		assertEquals(3, lastActivity().placeId);
		assertNull(lastActivity().photoPath);
	}

	@Test
	public void uncheckingATagTakesOnlyThatEntryOutOfTheComment() throws Exception {
		TabActivity place = openPlaceLink(1);
		TestSupport.await("the place detail", () -> "人民广场咖啡馆".equals(
				((TextView) place.findViewById(R.id.placeHeader).findViewById(R.id.title)).getText().toString()));
		place.findViewById(R.id.checkinNow).performClick();
		Activity form = TestSupport.awaitNext(place, CheckinFormActivity.class);
		EditText comment = (EditText) form.findViewById(R.id.edit_comment);
		comment.setText("冰咖啡");
		// The first tag for this place is 咖啡. One tap appends it after a comma, giving 冰咖啡,咖啡; a
		// second tap removes just that entry and leaves the typed 冰咖啡 whole, even though it
		// contains 咖啡.
		View tag = ((ViewGroup) form.findViewById(R.id.list_others_view)).getChildAt(0);
		tag.performClick();
		assertEquals("冰咖啡,咖啡", comment.getText().toString());
		tag.performClick();
		assertEquals("冰咖啡", comment.getText().toString());
	}

	@Test
	public void mapMenuItemShownBeforeTheDetailLoadsTurnsOnOnceItHas() throws Exception {
		server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		PlaceIndexActivity index;
		Menu menu;
		synchronized (server.world()) { // the server answers once the lock is released
			// The screen starts and its menu is prepared inside the lock, so the menu is prepared
			// before any detail reply arrives.
			TabActivity place = (TabActivity) TestSupport.start(TestSupport.link("molitown://place/1"));
			index = (PlaceIndexActivity) place.getLocalActivityManager().getCurrentActivity();
			menu = new RoboMenu(index);
			// The menu is built with RoboMenu and the activity's own callbacks; it is prepared
			// again after loading to see show_map turn enabled.
			index.onCreateOptionsMenu(menu);
			index.onPrepareOptionsMenu(menu);
			assertFalse(menu.findItem(R.id.show_map).isEnabled());
		}
		TestSupport.await("the actions", () -> PlaceBrowseTest.rows(index.getListView().getAdapter()).contains("行动"));
		index.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.show_map).isEnabled());
	}
}
