/*
 * Looks the app up by id in DataCenter's list and finishes at once when it is absent, so the later
 * steps and the adapter can rely on appInfo. The behaviour it shares with the list comes from
 * AppListActivity's static helpers: markSeen, getImage, download and setDownloadButton. The button
 * is redrawn after a tap, on resume and when a download result reaches doCallBack. Screenshots not
 * yet cached show the default icon, and the gallery is redrawn once a fetch ends.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.MiscUtil;

import java.util.Map;

/**
 * The detail of a recommended app, opened from AppListActivity with the extras
 * Const.Intents.APP_ID and APP_NAME: its icon, name, author, downloads, description, screenshots,
 * release date, version, size and language, and the download button. Opening it clears the
 * app's "new" mark. Layout and views are found by name.
 */
public class AppDetailActivity extends Activity implements ICallBack {

	private AppInfo appInfo = null;
	private Button downloadButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_soft_detail"));

		String strName = getIntent().getStringExtra(Const.Intents.APP_NAME);
		if (strName != null) {
			setText("titleNameView", strName);
		}
		appInfo = DataCenter.getInstance().getAppInfoList().getAppInfo(
				getIntent().getStringExtra(Const.Intents.APP_ID));
		if (appInfo == null) {
			finish();
			return;
		}
		// The AppInfo is the same object held in DataCenter's list, so the list shows the mark
		// gone when it next redraws.
		AppListActivity.markSeen(this, appInfo);

		final ImageView iconView = (ImageView) findView("appIconImageView");
		// getImage only signals that its fetch filled the cache, so the runnable reads the bitmap
		// again; an icon already cached comes back at once and the runnable never runs.
		Bitmap icon = AppListActivity.getImage(appInfo.iconUrl, new Runnable() {
			public void run() {
				iconView.setImageBitmap(MiscUtil.getImageCachedBitmap(appInfo.iconUrl));
			}
		});
		if (icon != null) {
			iconView.setImageBitmap(icon);
		}
		setText("appNameTextView", appInfo.name);
		setText("appauthorTextView", appInfo.author);
		// rc_downloadcount is a format string taking the download count as its argument.
		setText("appDownNumTextView", getString(MiscUtil.getStringResIDByName(this, "rc_downloadcount"),
				appInfo.downloadCount));
		setText("appDescTextView", appInfo.description);
		setText("appCreateTimeTextView", appInfo.date);
		setText("appVersionTextView", appInfo.versionName);
		setText("appSizeTextView", appInfo.size);
		setText("appLanguageTextView", appInfo.language);
		((Gallery) findView("gallery")).setAdapter(new ScreenshotAdapter());

		downloadButton = (Button) findView("downloadButton");
		downloadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppListActivity.download(AppDetailActivity.this, AppDetailActivity.this, appInfo);
				// The DownloadInfo is made when the task is queued, so the button can already read
				// downloading right after the tap.
				AppListActivity.setDownloadButton(downloadButton, appInfo);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appInfo != null) {
			// Every app's install status is refreshed first, since one may have been installed or
			// removed while this was hidden, and the button reads installStatus.
			AppManager.getInstance().refreshAppInfoStatus();
			AppListActivity.setDownloadButton(downloadButton, appInfo);
		}
	}

	public void doCallBack(Map<String, Object> map) {
		Integer nType = (Integer) map.get(HttpUtil.KEY_TASK_TYPE);
		// Only download results come here; markSeen queues its save with no callback, so that
		// result never arrives.
		if (nType != null && nType.intValue() == DownloadAppFileTask.TASK_TYPE) {
			AppListActivity.onDownloadEnd(this, map);
			AppListActivity.setDownloadButton(downloadButton, appInfo);
		}
	}

	private View findView(String strId) {
		return findViewById(MiscUtil.getIdResIDByName(this, strId));
	}

	private void setText(String strId, String strText) {
		((TextView) findView(strId)).setText(strText);
	}

	/**
	 * The app's screenshots, each the default icon until it is fetched.
	 */
	private class ScreenshotAdapter extends BaseAdapter {

		/**
		 * appInfo is always set here, because onCreate returns before making the adapter when it
		 * is null.
		 */
		public int getCount() {
			return appInfo.screenshotUrls.size();
		}

		public String getItem(int nPosition) {
			return appInfo.screenshotUrls.get(nPosition);
		}

		public long getItemId(int nPosition) {
			return nPosition;
		}

		/**
		 * A recycled view is an ImageView made here, so the cast holds; a new one gets a 120 by
		 * 200 dp frame, fitted to centre.
		 */
		public View getView(int nPosition, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(AppDetailActivity.this);
				imageView.setLayoutParams(new Gallery.LayoutParams(MiscUtil.dp2px(120), MiscUtil.dp2px(200)));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// getImage starts no second fetch for a URL in flight, so a repeated screenshot waits
			// on the first fetch, whose redraw covers every position.
			Bitmap shot = AppListActivity.getImage(getItem(nPosition), new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
			if (shot != null) {
				imageView.setImageBitmap(shot);
			} else {
				imageView.setImageResource(MiscUtil.getDrawableResIDByName(AppDetailActivity.this, "sdw_default_icon"));
			}
			return imageView;
		}
	}
}
