/*
 * One Robolectric test runs a check-in end to end as dave: it opens place 8 by link, taps
 * check-in, submits the form and waits for the form to finish, then reads the GameResultActivity
 * that follows. Besides the message, reward, card and level-up rows, it checks that the cached
 * place page and user brief were marked stale by setting their Time to 0.
 */
package com.vallarex.android.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.CheckinFormActivity;
import com.vallarex.android.app.activity.GameResultActivity;
import com.vallarex.android.common.util.NetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The result of a game operation: messages, reward, card and level-up rows; stale caches expired. */
@RunWith(RobolectricTestRunner.class)
public class GameResultTest {

	@Test
	public void checkinResultShowsRewardsCardAndLevelUpAndExpiresThePlaceAndMe() throws Exception {
		StandInServer server = TestSupport.startServer();
		synchronized (server.world()) {
			server.user("dave").exp = 95; // the check-in's 10 exp make level 2
		}
		TestSupport.dashboard("dave", "dave1234");
		Activity place = TestSupport.start(TestSupport.link("molitown://place/8"));
		View checkinNow = place.findViewById(R.id.checkinNow);
		// Waiting for the place's cache entry ensures there is an entry whose Time the check-in
		// can later reset.
		TestSupport.await("the place", () -> NetworkHelper.getCache("/place/show/8") != null && checkinNow.isShown());
		checkinNow.performClick();
		Activity form = TestSupport.awaitNext(place, CheckinFormActivity.class);
		form.findViewById(R.id.button_checkin).performClick();
		// The form finishing shows the check-in was submitted and the result screen was started
		// from the form.
		TestSupport.await("the result", () -> form.isFinishing());

		Activity result = TestSupport.awaitNext(form, GameResultActivity.class);
		assertEquals("签到成功", Screens.text(result, R.id.message));
		assertEquals("你在 外滩 签到了", Screens.text(result, R.id.detailed_message));
		assertEquals("恭喜你升到了 2 级!", Screens.text(result, R.id.levelup_message));
		assertEquals(2, ((ViewGroup) result.findViewById(R.id.list_reward)).getChildCount());
		assertTrue(TestSupport.texts(result.findViewById(R.id.list_card)).contains("新手上路"));
		// The level-up reward gets its own list, separate from the two check-in rewards counted
		// above.
		assertEquals(1, ((ViewGroup) result.findViewById(R.id.list_levelupreward)).getChildCount());
		assertEquals(0, NetworkHelper.getCache("/place/show/8").Time);
		assertEquals(0, NetworkHelper.getCache("/user/brief").Time);

		result.findViewById(R.id.button_close).performClick();
		assertTrue(result.isFinishing());
	}
}
