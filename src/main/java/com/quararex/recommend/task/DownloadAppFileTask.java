package com.quararex.recommend.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.ITaskListener;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.MiscUtil;

import java.io.File;
import java.util.Map;

/**
 * Downloads an app's APK (resuming with Range when set to continue) into the save path as
 * &lt;appKey&gt;.apk. Its DownloadInfo in DataCenter.listDownload, made when the task is queued,
 * and a notification whose id is the task's cookie follow the progress; the notification opens
 * DownloadActivity. The result has tasktype 104, and "path" once the file is whole.
 */
public class DownloadAppFileTask extends BaseAsyncTask implements ITaskListener {

	public static final int TASK_TYPE = 104;

	private String strUrl;
	private String strSavePath;
	private boolean bContinue = false;
	private String strAppKey;
	private String strTitle;
	private Bitmap bitmap;

	private DownloadInfo dInfo = null;
	private volatile boolean bStopped = false;
	private int nLastPercent = -1;

	public DownloadAppFileTask(Context context, ICallBack callBack) {
		super(context, callBack);
	}

	public void setUrl(String strUrl) {
		this.strUrl = strUrl;
	}

	/**
	 * The directory the APK goes into.
	 */
	public void setSavePath(String strSavePath) {
		this.strSavePath = strSavePath;
	}

	public void setContinue(boolean bContinue) {
		this.bContinue = bContinue;
	}

	public void setAppKey(String strAppKey, String strTitle) {
		this.strAppKey = strAppKey;
		this.strTitle = strTitle;
	}

	public void setAppBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private String getFileName() {
		return strAppKey + ".apk";
	}

	/**
	 * On the queuing (main) thread: the app's entry in the download list is made or reset.
	 */
	@Override
	protected void onPreTask() {
		dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
		if (dInfo == null) {
			dInfo = new DownloadInfo();
			dInfo.strAppKey = strAppKey;
			DataCenter.getInstance().listDownload.add(dInfo);
		}
		dInfo.nCookie = getCookie();
		dInfo.nStatus = 0;
		dInfo.strFileUrl = strUrl;
		dInfo.strFileTitle = strTitle;
		if (bitmap != null) {
			dInfo.bitmap = bitmap;
		}
		dInfo.strLocalPath = new File(strSavePath, getFileName()).getAbsolutePath();
		if (!bContinue) {
			dInfo.lFinishedSize = 0;
		}
	}

	@Override
	protected Map<String, Object> doTask() {
		DataCenter.getInstance().getDB().addDownloadInfo(dInfo);
		notifyProgress();

		HttpUtil http = newHttpUtil();
		http.setListener(this);
		Map<String, Object> result = http.doGetFile(mContext, strUrl, strSavePath, getFileName(),
				bContinue);
		Integer nErrcode = (Integer) result.get(HttpUtil.KEY_ERROR_CODE);
		if (bStopped) {
			// A cancel ends the transfer early: the file is partial, kept for a later continue.
			dInfo.nStatus = 1;
			result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_SELF_CANCEL);
			result.remove(HttpUtil.KEY_PATH);
		} else if (nErrcode != null && (nErrcode.intValue() == HttpUtil.ERROR_SUCCESS
				|| nErrcode.intValue() == HttpUtil.ERROR_ALREADY_EXIST)) {
			// ERROR_ALREADY_EXIST: the server has no bytes past those on disk, the file is whole.
			dInfo.nStatus = 2;
			dInfo.lFinishedSize = new File(dInfo.strLocalPath).length();
			dInfo.lTotalSize = dInfo.lFinishedSize;
			result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
			result.put(HttpUtil.KEY_PATH, dInfo.strLocalPath);
		} else {
			dInfo.nStatus = 3;
		}
		// A download deleted from the list while it ran is neither stored again nor shown.
		if (DataCenter.getInstance().listDownload.getListArrayData().contains(dInfo)) {
			DataCenter.getInstance().getDB().addDownloadInfo(dInfo);
			notifyProgress();
		}

		result.put(HttpUtil.KEY_TASK_TYPE, TASK_TYPE);
		return result;
	}

	public void OnGetSize(long nTotalSize) {
		dInfo.lTotalSize = nTotalSize;
	}

	public void OnBeginTask(String strUrl, long nFinishedSize, String strPath) {
		dInfo.lFinishedSize = nFinishedSize;
	}

	public void OnNotifyProcess(long nFinishedSize) {
		dInfo.lFinishedSize = nFinishedSize;
		// After a pause or delete the last chunk read shows nothing; the end shows the state.
		if (getPercent() != nLastPercent && !isCancelled()) {
			notifyProgress();
		}
	}

	public void OnFinishedTask(String strPath) {
	}

	public void OnFailed(int nErrorCode) {
		if (nErrorCode == HttpUtil.ERROR_SELF_CANCEL) {
			bStopped = true;
		}
	}

	private int getPercent() {
		if (dInfo.lTotalSize <= 0) {
			return 0;
		}
		return (int) (dInfo.lFinishedSize * 100 / dInfo.lTotalSize);
	}

	/**
	 * Shows the download's state in its notification (id: the cookie), on the layout
	 * sdw_recommend_notification when the app has it.
	 */
	private void notifyProgress() {
		int nPercent = dInfo.nStatus == 2 ? 100 : getPercent();
		nLastPercent = nPercent;
		String strState;
		if (dInfo.nStatus == 0) {
			strState = "正在下载";
		} else if (dInfo.nStatus == 1) {
			strState = "已暂停";
		} else if (dInfo.nStatus == 2) {
			strState = "下载完成";
		} else {
			strState = "下载失败";
		}

		Intent intent = new Intent(mContext, DownloadActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, dInfo.nCookie, intent, 0);

		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(dInfo.nStatus == 0 ? android.R.drawable.stat_sys_download
						: android.R.drawable.stat_sys_download_done)
				.setContentTitle(dInfo.strFileTitle)
				.setContentText(strState + " " + nPercent + "%")
				.setProgress(100, nPercent, false)
				.setOngoing(dInfo.nStatus == 0)
				.setAutoCancel(dInfo.nStatus != 0)
				.setContentIntent(pendingIntent);

		int nLayout = MiscUtil.getLayoutResIDByName(mContext, "sdw_recommend_notification");
		if (nLayout != 0) {
			RemoteViews views = new RemoteViews(mContext.getPackageName(), nLayout);
			if (dInfo.bitmap != null) {
				views.setImageViewBitmap(MiscUtil.getIdResIDByName(mContext, "rc_image"),
						dInfo.bitmap);
			}
			views.setTextViewText(MiscUtil.getIdResIDByName(mContext, "rc_title"),
					dInfo.strFileTitle);
			views.setTextViewText(MiscUtil.getIdResIDByName(mContext, "rc_description"), strState);
			views.setTextViewText(MiscUtil.getIdResIDByName(mContext, "rc_progress_text"),
					nPercent + "%");
			views.setProgressBar(MiscUtil.getIdResIDByName(mContext, "rc_progress_bar"), 100,
					nPercent, false);
			views.setViewVisibility(MiscUtil.getIdResIDByName(mContext, "rc_paused_text"),
					dInfo.nStatus == 1 ? View.VISIBLE : View.GONE);
			builder.setContent(views);
		}

		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(dInfo.nCookie, builder.build());
	}
}
