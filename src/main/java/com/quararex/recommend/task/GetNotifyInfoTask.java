/*
 * Runs one GET through ServerReply, whose Reader scans the whole reply for timestamp, title and
 * content start tags. A timestamp means there is a notify to show, and its value is then saved in
 * the preferences and in the file. The check time is stamped for every reply with code "0",
 * whether or not it held a notify. A failed request or an unreadable reply leaves the check time
 * unchanged, since the stamp comes last.
 */
package com.quararex.recommend.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.Const;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Map;

/**
 * Asks for a notify newer than the "timestamp" parameter. Reply: &lt;rsp code="0"&gt;, holding
 * &lt;notify&gt;&lt;timestamp/&gt;&lt;title/&gt;&lt;content/&gt;&lt;/notify&gt; when there is one. It is shown in
 * the status bar and opens the recommended apps; its timestamp is kept in the preferences and
 * in the file nt.rc.
 */
public class GetNotifyInfoTask extends BaseAsyncTask {

	public static final int TASK_TYPE = 102;
	/** Notification id of the notify; download notifications use task cookies, from 1 up. */
	public static final int NOTIFY_ID = 0;
	private static final String PATH = "rmd/notify";

	public GetNotifyInfoTask(Context context, ICallBack callBack) {
		super(context, callBack);
	}

	@Override
	protected Map<String, Object> doTask() {
		return ServerReply.get(newHttpUtil(), PATH, TASK_TYPE, new ServerReply.Reader() {
			public void read(XmlPullParser parser) throws XmlPullParserException, IOException {
				String strTimestamp = null;
				String strTitle = null;
				String strContent = null;
				int nEvent;
				while ((nEvent = parser.next()) != XmlPullParser.END_DOCUMENT) {
					if (nEvent != XmlPullParser.START_TAG) {
						continue;
					}
					String strTag = parser.getName();
					// Tags are matched wherever they stand, not only inside <notify>, and a later
					// tag of the same name overwrites an earlier one.
					if ("timestamp".equals(strTag)) {
						strTimestamp = parser.nextText().trim();
					} else if ("title".equals(strTag)) {
						strTitle = parser.nextText();
					} else if ("content".equals(strTag)) {
						strContent = parser.nextText();
					}
				}
				// Only the timestamp decides whether to show; title or content may still be null
				// if their tags were absent.
				if (strTimestamp != null) {
					showNotify(strTitle, strContent);
					PrefUtil.setNotifyCacheTimestamp(mContext, strTimestamp);
					MiscUtil.writeFile(strTimestamp, Const.Files.FILE_NAME_NOFITY_AD_TIMESTAMP);
				}
				PrefUtil.setNotifyCacheTime(mContext, System.currentTimeMillis());
			}
		});
	}

	private void showNotify(String strTitle, String strContent) {
		Intent intent = new Intent(mContext, AppListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFY_ID, intent, 0);

		// The app can supply its own icon under this drawable name; 0 means it has none, so the
		// platform's icon is used.
		int nIcon = MiscUtil.getDrawableResIDByName(mContext, "sdw_recommend_notify_icon");
		if (nIcon == 0) {
			nIcon = android.R.drawable.stat_notify_more;
		}
		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(nIcon)
				.setTicker(strTitle)
				.setContentTitle(strTitle)
				.setContentText(strContent)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the fixed id replaces any earlier notify still showing, so at most one is
		// shown; auto-cancel removes it once tapped.
		nm.notify(NOTIFY_ID, notification);
	}
}
