/*
 * Fetches the app list through ServerReply.get, which hands the parser to the Reader only for a
 * reply with code "0". The Reader parses the apps, saves them through AppManager.saveAppList and
 * then stamps the list's cache time. Parsing is one pass: an <app> start opens a new AppInfo, each
 * child tag fills a field, and the </app> end sets the install status and adds the app.
 * ServerReply catches an XML or IO error thrown here and marks the result ERROR_SERVER_PACKET.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.util.PrefUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Map;

/**
 * Gets the recommended apps and stores them through AppManager.saveAppList. Reply:
 * &lt;rsp code="0"&gt;&lt;app&gt;&lt;id/&gt;&lt;appreco/&gt;&lt;pkg/&gt;&lt;versioncode/&gt;&lt;version/&gt;&lt;name/&gt;
 * &lt;author/&gt;&lt;desc/&gt;&lt;icon/&gt;&lt;shot/&gt;...&lt;downloads/&gt;&lt;size/&gt;&lt;language/&gt;&lt;date/&gt;
 * &lt;url/&gt;&lt;/app&gt;...&lt;/rsp&gt;. Image paths starting with "/" go on Const.URL.BASE_IMAGE_URL,
 * and a download URL not starting with http:// or https:// on Const.URL.BASE_ERVER_URL.
 */
public class GetAppListTask extends BaseAsyncTask {

	public static final int TASK_TYPE = 101;
	private static final String PATH = "rmd/applist";

	public GetAppListTask(Context context, ICallBack callBack) {
		super(context, callBack);
	}

	@Override
	protected Map<String, Object> doTask() {
		return ServerReply.get(newHttpUtil(), PATH, TASK_TYPE, new ServerReply.Reader() {
			public void read(XmlPullParser parser) throws XmlPullParserException, IOException {
				AppInfoList list = parse(parser);
				AppManager.saveAppList(mContext, list);
				// The time is stamped only after saving, so a reply that fails to parse leaves the
				// stored list and its time as they were.
				PrefUtil.setAppListCacheTime(mContext, System.currentTimeMillis());
			}
		});
	}

	private AppInfoList parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		AppInfoList list = new AppInfoList();
		PackageManager pm = mContext.getPackageManager();
		AppInfo appInfo = null;
		int nEvent;
		// The parser arrives standing on <rsp>, so this loop reads to the document's end; tags
		// outside an <app> are skipped while appInfo is null.
		while ((nEvent = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (nEvent == XmlPullParser.START_TAG) {
				String strTag = parser.getName();
				if ("app".equals(strTag)) {
					appInfo = new AppInfo();
				} else if (appInfo != null) {
					// nextText moves onto the child's end tag, so the loop never sees that
					// END_TAG; a child holding elements makes it throw, which fails the whole
					// reply.
					setField(appInfo, strTag, parser.nextText());
				}
			} else if (nEvent == XmlPullParser.END_TAG && "app".equals(parser.getName())
					&& appInfo != null) {
				// This waits for </app>, so pkg and versioncode are already read whatever their
				// order.
				appInfo.setInstallStatus(mContext, pm);
				list.add(appInfo);
				// Cleared so that tags between apps cannot write into an entry already added.
				appInfo = null;
			}
		}
		return list;
	}

	/**
	 * Unknown tags are ignored, and a repeated tag overwrites its field; shot appends instead,
	 * keeping the screenshots in reply order.
	 */
	private static void setField(AppInfo appInfo, String strTag, String strText) {
		if ("id".equals(strTag)) {
			appInfo.appId = strText;
		} else if ("appreco".equals(strTag)) {
			appInfo.appRecoId = strText;
		} else if ("pkg".equals(strTag)) {
			appInfo.pkgName = strText;
		} else if ("versioncode".equals(strTag)) {
			appInfo.pkgVersionCode = toInt(strText);
		} else if ("version".equals(strTag)) {
			appInfo.versionName = strText;
		} else if ("name".equals(strTag)) {
			appInfo.name = strText;
		} else if ("author".equals(strTag)) {
			appInfo.author = strText;
		} else if ("desc".equals(strTag)) {
			appInfo.description = strText;
		} else if ("icon".equals(strTag)) {
			appInfo.iconUrl = toImageUrl(strText);
		} else if ("shot".equals(strTag)) {
			appInfo.screenshotUrls.add(toImageUrl(strText));
		} else if ("downloads".equals(strTag)) {
			appInfo.downloadCount = toInt(strText);
		} else if ("size".equals(strTag)) {
			appInfo.size = strText;
		} else if ("language".equals(strTag)) {
			appInfo.language = strText;
		} else if ("date".equals(strTag)) {
			appInfo.date = strText;
		} else if ("url".equals(strTag)) {
			// Any other text, such as "rmd/dl", is appended to the base URL with no separator
			// added.
			appInfo.downloadUrl = strText.startsWith("http://") || strText.startsWith("https://")
					? strText : Const.URL.BASE_ERVER_URL + strText;
		}
	}

	/**
	 * A path such as "/img/a.png" gets the image base URL in front; a full URL, or a path without
	 * a leading slash, is kept unchanged.
	 */
	private static String toImageUrl(String strPath) {
		return strPath.startsWith("/") ? Const.URL.BASE_IMAGE_URL + strPath : strPath;
	}

	/**
	 * The text is trimmed first, so " 12 " gives 12; empty, non-numeric or out-of-range text gives
	 * 0 instead of failing the reply.
	 */
	private static int toInt(String strText) {
		try {
			return Integer.parseInt(strText.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
