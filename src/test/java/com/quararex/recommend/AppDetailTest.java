/*
 * Walks from an app screen's recommend banner into the app list, taps the fourth row, and checks
 * that the detail activity shows that app's fields, a download button and two screenshots, both of
 * which must reach the image cache.
 */
package com.quararex.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Gallery;

import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.util.MiscUtil;
import com.vallarex.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The detail of a recommended app, opened from the list. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

	@Test
	public void tappingAnAppShowsItsDetail() throws Exception {
		// tapBanner returns once the list's adapter has items, so a row can be tapped straight
		// away.
		AppListActivity list = RecommendScreens.tapBanner(RecommendScreens.openAppScreen());
		// Index 3 is the fourth row, and the assertions below expect it to be the sudoku app.
		TestSupport.tapRowAt(RecommendScreens.appList(list), 3);
		Activity detail = TestSupport.awaitNext(list, AppDetailActivity.class);

		assertEquals("Sudoku Daily", RecommendScreens.text(detail, "titleNameView"));
		assertEquals("Sudoku Daily", RecommendScreens.text(detail, "appNameTextView"));
		assertEquals("Grid Games", RecommendScreens.text(detail, "appauthorTextView"));
		assertEquals("下载次数：3302", RecommendScreens.text(detail, "appDownNumTextView"));
		assertEquals("A new sudoku every day, four levels, hints and notes.", RecommendScreens.text(detail, "appDescTextView"));
		assertEquals("2012-05-08", RecommendScreens.text(detail, "appCreateTimeTextView"));
		assertEquals("3.4", RecommendScreens.text(detail, "appVersionTextView"));
		// The size is matched by pattern rather than by value: one or more digits, a dot, one
		// digit, then KB, as in 123.4KB.
		assertTrue(RecommendScreens.text(detail, "appSizeTextView").matches("\\d+\\.\\dKB"));
		assertEquals("English", RecommendScreens.text(detail, "appLanguageTextView"));
		assertEquals("下载", RecommendScreens.text(detail, "downloadButton"));

		Gallery shots = (Gallery) RecommendScreens.view(detail, "gallery");
		assertEquals(2, shots.getAdapter().getCount());
		// Screenshots load asynchronously, so the test polls until both gallery items have a
		// non-null cached bitmap instead of checking once.
		TestSupport.await("the screenshots", () -> MiscUtil.getImageCachedBitmap((String) shots.getAdapter().getItem(0)) != null
				&& MiscUtil.getImageCachedBitmap((String) shots.getAdapter().getItem(1)) != null);
	}
}
