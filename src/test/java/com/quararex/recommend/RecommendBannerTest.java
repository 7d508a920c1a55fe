/*
 * Checks that the banner's close button hides it and that a restarted screen shows it again. It
 * also checks that tapping the banner opens a list of four apps whose first row shows its name,
 * author, description and download label, with no new mark.
 */
package com.quararex.recommend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quararex.recommend.ui.AppListActivity;
import com.vallarex.android.R;
import com.vallarex.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recommend banner of the app's list screens. */
@RunWith(RobolectricTestRunner.class)
public class RecommendBannerTest {

	@Test
	public void bannerOpensTheRecommendedAppsAndItsCloseButtonHidesIt() throws Exception {
		Activity screen = RecommendScreens.openAppScreen();
		screen.findViewById(R.id.close_recommend_btn).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.recommend_container).getVisibility());

		// Restarting from a copy of the same intent shows that the hidden state is not kept across
		// a new start.
		Activity again = TestSupport.start(new Intent(screen.getIntent()));
		assertEquals(View.VISIBLE, again.findViewById(R.id.recommend_container).getVisibility());
		AppListActivity list = RecommendScreens.tapBanner(again);
		// Tapping the banner also hides it on the screen left behind.
		assertEquals(View.GONE, again.findViewById(R.id.recommend_container).getVisibility());
		assertEquals(4, RecommendScreens.appList(list).getAdapter().getCount());
		View row = RecommendScreens.row(list, 0);
		assertEquals("随手记事", RecommendScreens.text(row, "app_name"));
		assertEquals("Quill Studio", RecommendScreens.text(row, "app_author"));
		assertEquals("轻便的记事本：记下想法、清单和提醒，支持分类与搜索。", RecommendScreens.text(row, "app_desc"));
		assertEquals(View.GONE, RecommendScreens.view(row, "app_new").getVisibility());
		assertEquals("下载", RecommendScreens.text(row, "app_download"));
	}
}
