/*
 * Downloads the first listed app to completion, then checks that the APK is whole and that an
 * install intent for its file was started. It then starts a second download from row 3 and pauses
 * and continues it by tapping its row in the download manager. Status 1 is read as paused and 2 as
 * finished. Finally, a separately built manager is destroyed, and the test checks that its adapter
 * gets no data-change notice while the main looper runs for five seconds.
 */
package com.quararex.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quararex.lib.http.TaskManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.DownloadActivity;
import com.vallarex.android.TestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Downloads from the list, and the download manager that their notification opens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Test
	public void downloadEndsCompleteAndTheManagerPausesAndContinuesOne() throws Exception {
		AppListActivity list = RecommendScreens.tapBanner(RecommendScreens.openAppScreen());
		DownloadActivity manager = RecommendScreens.downloadAndOpenManager(list, 0);
		DownloadInfo notes = DataCenter.getInstance().listDownload.getDownloadInfo("1001");
		assertWholeApk(notes);
		TestSupport.await("the installer", () -> installerStartedBy(list, notes));
		ListView rows = RecommendScreens.find(manager.getWindow().getDecorView(), ListView.class);
		assertEquals(1, rows.getAdapter().getCount());
		// (?s) lets .* cross line breaks, so the match still holds if any of the joined texts
		// contains one.
		assertTrue(RecommendScreens.rowText(rows, 0), RecommendScreens.rowText(rows, 0).matches("(?s)随手记事\\|.*下载完成.*"));

		// a second download, paused and continued from the manager while it runs
		RecommendScreens.view(RecommendScreens.row(list, 3), "app_download").performClick();
		DownloadInfo sudoku = DataCenter.getInstance().listDownload.getDownloadInfo("1004");
		assertEquals(2, rows.getAdapter().getCount());
		assertTrue(RecommendScreens.rowText(rows, 1).contains("正在下载"));
		// The first tap on the running row pauses it, and the status already reads 1 right after
		// the tap.
		rows.performItemClick(null, 1, 1);
		assertEquals(1, sudoku.nStatus);
		// The task leaves the task manager asynchronously, so the file-length check waits until
		// getTask returns null.
		TestSupport.await("the pause", () -> TaskManager.getInstance().getTask(sudoku.nCookie) == null);
		assertEquals(1, sudoku.nStatus);
		assertTrue(new File(sudoku.strLocalPath).length() < sudoku.lTotalSize);
		assertTrue(RecommendScreens.rowText(rows, 1).contains("已暂停"));

		// A second tap on the paused row continues it, and the row shows its downloading label at
		// once.
		rows.performItemClick(null, 1, 1);
		assertTrue(RecommendScreens.rowText(rows, 1).contains("正在下载"));
		TestSupport.await("the continued download", () -> sudoku.nStatus == 2);
		assertWholeApk(sudoku);
		TestSupport.await("the installer", () -> installerStartedBy(manager, sudoku));

		// a manager closed refreshes its list no more
		ActivityController<DownloadActivity> closed = Robolectric.buildActivity(DownloadActivity.class).setup();
		ListAdapter closedRows = RecommendScreens.find(closed.get().getWindow().getDecorView(), ListView.class).getAdapter();
		closed.pause().stop().destroy();
		boolean[] refreshed = { false };
		closedRows.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				refreshed[0] = true;
			}
		});
		// Running the main looper for five seconds gives any scheduled refresh time to fire, and
		// the observer must stay unset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(refreshed[0]);
	}

	private static void assertWholeApk(DownloadInfo info) throws Exception {
		File apk = new File(info.strLocalPath);
		// The length must match the recorded total exactly, for example 1000 of 1000 bytes; a
		// short file fails here before the zip read.
		assertEquals(info.lTotalSize, apk.length());
		// reading every entry checks its size and CRC
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
			while (zip.getNextEntry() != null) {
				zip.readAllBytes();
			}
		}
	}

	private static boolean installerStartedBy(android.app.Activity activity, DownloadInfo info) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so each poll inspects the next
		// started activity. Only a VIEW intent whose data path equals the download's absolute path
		// counts.
		return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
				&& new File(info.strLocalPath).getAbsolutePath().equals(intent.getData().getPath());
	}
}
