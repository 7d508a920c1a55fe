package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.util.PrefUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Gets the package names of all apps the server recommends (reply: &lt;rsp code="0"&gt;&lt;pkg/&gt;...
 * &lt;/rsp&gt;) and keeps those installed here; the app-list request sends them as "paknames".
 */
public class GetAppNameListTask extends BaseAsyncTask {

	public static final int TASK_TYPE = 100;
	private static final String PATH = "rmd/appnames";

	public GetAppNameListTask(Context context, ICallBack callBack) {
		super(context, callBack);
	}

	@Override
	protected Map<String, Object> doTask() {
		return ServerReply.get(newHttpUtil(), PATH, TASK_TYPE, new ServerReply.Reader() {
			public void read(XmlPullParser parser) throws XmlPullParserException, IOException {
				PackageManager pm = mContext.getPackageManager();
				ArrayList<String> listInstalled = new ArrayList<String>();
				int nEvent;
				while ((nEvent = parser.next()) != XmlPullParser.END_DOCUMENT) {
					if (nEvent == XmlPullParser.START_TAG && "pkg".equals(parser.getName())) {
						String strPkgName = parser.nextText().trim();
						// Any installed version counts, so 0 is passed as the offered version.
						if (AppManager.getAppInstallStatus(mContext, pm, strPkgName, 0) != 1) {
							listInstalled.add(strPkgName);
						}
					}
				}
				PrefUtil.setRmdAppPkgNames(mContext, TextUtils.join(",", listInstalled));
				PrefUtil.setAppNameListCacheTime(mContext, System.currentTimeMillis());
			}
		});
	}
}
