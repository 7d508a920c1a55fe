package com.vallarex.android.app.rents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.GameResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.World;

/** Buying, selling, stealing rent and cleaning through the place screen's actions. */
@RunWith(RobolectricTestRunner.class)
public class PlaceActionsTest {

	@Test
	public void stealingThenCleaningAFriendsPlace() throws Exception {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		// Place 2 is a friend's place with rent to steal, as the steal's reward toast below
		// confirms.
		World.Place place = server.place(2);
		final ListActivity index = Screen.placeIndex(place);

		TestSupport.tapRow(index, "偷租");
		TestSupport.await("the reward toast", () -> ShadowToast.getTextOfLatestToast().startsWith("偷租成功"));
		assertEquals("偷租成功。获得6魔力币和5经验。", ShadowToast.getTextOfLatestToast());
		assertTrue(((AnimationDrawable) ((ImageView) index.findViewById(R.id.animator1)).getDrawable()).isRunning());
		// After the steal, the same row shows that nothing is left to steal.
		TestSupport.awaitRow(index, "暂时没有可偷的租金");

		TestSupport.tapRow(index, "打扫");
		TestSupport.await("the reward toast", () -> ShadowToast.getTextOfLatestToast().startsWith("打扫成功"));
		assertEquals("打扫成功。获得5魔力币和5经验。", ShadowToast.getTextOfLatestToast());
		assertTrue(((AnimationDrawable) ((ImageView) index.findViewById(R.id.animator2)).getDrawable()).isRunning());
		// These values are read straight from the server's objects. alice ends at 1011 after 6
		// from stealing and 5 from cleaning, so she started with 1000.
		assertEquals(3, place.cleanliness);
		assertEquals(1011, server.user("alice").money);
	}

	@Test
	public void buyingAndSellingAPlaceChangeItsOwnerAndMyMoney() throws Exception {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn("alice", "alice123");
		World.User alice = server.user("alice");
		World.Place place = server.place(3);
		ListActivity index = Screen.placeIndex(place);

		TestSupport.tapRow(index, "购置");
		// The buy waits for this dialog: confirm checks its exact text, including the price of
		// 300, and presses the positive button.
		confirm("确定花 300 魔力币租下这个地点吗？");
		Activity result = TestSupport.awaitNext(index, GameResultActivity.class);
		assertEquals("购置成功", ((TextView) result.findViewById(R.id.message)).getText().toString());
		assertEquals(alice.id, place.renterId);
		// 1000 minus the price of 300 leaves 700.
		assertEquals(700, alice.money);
		result.findViewById(R.id.button_close).performClick();
		// backTo pauses and resumes the index, as returning from the result screen would, before
		// the sale is tapped.
		Screen.backTo(index);

		TestSupport.tapRow(index, "变卖");
		// Rows naming BOSS and alice are on the index at this point, checked before the sale is
		// confirmed.
		assertTrue(TestSupport.hasRow(index, "BOSS"));
		assertTrue(TestSupport.hasRow(index, "alice"));
		confirm("确定退租这个地点（价值 300 魔力币）吗？");
		result = TestSupport.awaitNext(index, GameResultActivity.class);
		assertEquals("变卖成功", ((TextView) result.findViewById(R.id.message)).getText().toString());
		assertEquals(0, place.renterId);
		// The sale gives back 270 of the 300 paid: 700 plus 270 gives 970.
		assertEquals(970, alice.money);
		result.findViewById(R.id.button_close).performClick();

		Activity profile = TestSupport.tab(TestSupport.dashboard(), "dashboard_me");
		// The profile tab must show the new balance of 970 as it comes from the server.
		TestSupport.await("my money on the profile", () -> TestSupport.texts(profile.getWindow().getDecorView()).contains("970"));
	}

	/**
	 * Fails unless the latest alert dialog's message matches exactly, so a changed price or
	 * wording shows up here; then presses the positive button.
	 */
	private static void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
