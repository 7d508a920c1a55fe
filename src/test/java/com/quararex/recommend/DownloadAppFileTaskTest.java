/*
 * Drives the APK download task through the task manager. A first run is cancelled after its first
 * bytes and leaves a partial file with status 1. A resumed run then ends with status 2, a file of
 * the full size, and zip entries that all read back. The second test uses HttpUtil directly: it
 * checks that a cancel yields no path, and that a resume against a server answering Range with the
 * whole file replaces the partial copy instead of appending to it. The task helper gives both runs
 * the same URL, save path and app key, so they share one download record.
 */
package com.quararex.recommend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;
import com.vallarex.android.TestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An APK download: cancelled part way, then resumed with Range to the whole file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAppFileTaskTest {

	@Test
	public void downloadResumesAfterCancelAndEndsWhole() throws Exception {
		TestSupport.startServer();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		RecommendAPI.init(host, "APP_ID_PLACEHOLDER", "9999");
		String url = MiscUtil.getDownloadUrl(Const.URL.BASE_ERVER_URL + "rmd/apk/1004.apk", "reco1004");
		Map<String, Object> reply = new HashMap<String, Object>();

		// The returned cookie identifies the task both for the cancel and for continueTask later.
		int cookie = TaskManager.addTask(task(host, url, false, reply), null, false);
		DownloadInfo info = DataCenter.getInstance().listDownload.getDownloadInfo("1004");
		// Waiting for some bytes first makes the cancel land mid-transfer, which the
		// partial-length check below depends on.
		TestSupport.await("some bytes", () -> info.lFinishedSize > 0);
		TaskManager.getInstance().getTask(cookie).cancelTask();
		TestSupport.await("the cancel", () -> !reply.isEmpty());
		assertEquals(HttpUtil.ERROR_SELF_CANCEL, reply.get(HttpUtil.KEY_ERROR_CODE));
		assertEquals(1, info.nStatus);
		long partial = new File(info.strLocalPath).length();
		// The length must lie strictly between zero and the total: an empty or complete file would
		// mean the cancel did not interrupt the transfer.
		assertTrue(partial > 0 && partial < info.lTotalSize);

		reply.clear();
		// The same cookie, with resume set to true, continues the existing record rather than
		// starting a new one.
		TaskManager.continueTask(cookie, task(host, url, true, reply), null, false);
		TestSupport.await("the download", () -> !reply.isEmpty());
		assertEquals(HttpUtil.ERROR_SUCCESS, reply.get(HttpUtil.KEY_ERROR_CODE));
		assertEquals(info.strLocalPath, reply.get(HttpUtil.KEY_PATH));
		assertEquals(2, info.nStatus);
		assertEquals(info.lTotalSize, new File(info.strLocalPath).length());
		// reading every entry checks its size and CRC: the resumed part joins the first without a gap
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(info.strLocalPath))) {
			while (zip.getNextEntry() != null) {
				zip.readAllBytes();
			}
		}
	}

	@Test
	public void aCancelIsNoSuccessAndAWholeFileSentForARangeReplacesThePart() throws Exception {
		TestSupport.startServer();
		String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
		HttpUtil http = RecommendScreens.cancelledAtFirstProgress();
		Map<String, Object> reply = http.doGetFile(null, Const.URL.BASE_ERVER_URL + "rmd/apk/1004.apk", dir, "1004.apk", false);
		assertEquals(HttpUtil.ERROR_SELF_CANCEL, reply.get(HttpUtil.KEY_ERROR_CODE));
		assertNull(reply.get(HttpUtil.KEY_PATH));

		// the image server ignores Range: a resume gets the whole file with 200
		String icon = Const.URL.BASE_IMAGE_URL + "/rmd/img/icon_1004.png";
		File file = new File(dir, "icon.png");
		assertEquals(HttpUtil.ERROR_SUCCESS, new HttpUtil().doGetFile(null, icon, dir, "icon.png", false).get(HttpUtil.KEY_ERROR_CODE));
		byte[] whole = Files.readAllBytes(file.toPath());
		// Truncating the file to half, for example a 1000-byte icon to 500 bytes, leaves a partial
		// file for the resume request.
		Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));
		assertEquals(HttpUtil.ERROR_SUCCESS, new HttpUtil().doGetFile(null, icon, dir, "icon.png", true).get(HttpUtil.KEY_ERROR_CODE));
		// Byte equality proves that the 200 body replaced the half file; appending it instead
		// would give 1.5 times the length.
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
	}

	private static DownloadAppFileTask task(Activity host, String url, boolean resume, Map<String, Object> reply) {
		DownloadAppFileTask task = new DownloadAppFileTask(host, new ICallBack() {
			public void doCallBack(Map<String, Object> map) {
				reply.putAll(map);
			}
		});
		task.setUrl(url);
		task.setSavePath(Settings.getAppDownloadPath(host));
		task.setContinue(resume);
		task.setAppKey("1004", "Sudoku Daily");
		return task;
	}
}
