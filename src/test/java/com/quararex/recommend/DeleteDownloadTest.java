/*
 * Downloads the first listed app, opens the download manager from its notification, long-presses
 * its row and picks the second menu item. It then checks that the download is gone from memory,
 * the database and the disk, that its notification is cancelled, and that the now-empty list is
 * hidden.
 */
package com.quararex.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.DownloadActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Deleting a download from the download manager's context menu. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDownloadTest {

	@Test
	public void deleteRemovesTheDownload() throws Exception {
		AppListActivity list = RecommendScreens.tapBanner(RecommendScreens.openAppScreen());
		DownloadActivity manager = RecommendScreens.downloadAndOpenManager(list, 0);
		DownloadInfo notes = DataCenter.getInstance().listDownload.getDownloadInfo("1001");
		// The file exists before the delete, so its later absence shows that the delete removed it
		// and that it was not simply never written.
		assertTrue(new File(notes.strLocalPath).exists());
		ListView rows = RecommendScreens.find(manager.getWindow().getDecorView(), ListView.class);

		rows.getChildAt(0).performLongClick();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("安装软件", menu.getAdapter().getItem(0).toString());
		assertEquals("删除该软件", menu.getAdapter().getItem(1).toString());
		// Position 1 selects the second entry, which the line above checks is the delete item.
		menu.performItemClick(null, 1, 1);

		assertEquals(0, DataCenter.getInstance().listDownload.getSize());
		assertEquals(0, DataCenter.getInstance().getDB().getDownloadInfoList().getSize());
		assertFalse(new File(notes.strLocalPath).exists());
		NotificationManager nm = (NotificationManager) manager.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the download's cookie, the same id
		// downloadAndOpenManager used to find it.
		assertNull(shadowOf(nm).getNotification(notes.nCookie));
		assertEquals(View.GONE, rows.getVisibility());
	}
}
