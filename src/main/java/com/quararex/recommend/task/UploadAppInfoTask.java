package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.util.MiscUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts, gzipped, the install state of the recommended apps here: "appid=..", then
 * appId|pkgName|versionCode|installStatus a line each. On success the time goes into the file
 * tj.rc, which AppManager.uploadAppInfo reads to upload once a week.
 */
public class UploadAppInfoTask extends BaseAsyncTask {

	public static final int TASK_TYPE = 106;
	private static final String PATH = "rmd/uploadappinfo";

	private byte[] uploadData = null;

	public UploadAppInfoTask(Context context, ICallBack callBack) {
		super(context, callBack);
	}

	/**
	 * The apps' state as it stands now, gzipped; null if it cannot be packed.
	 */
	public byte[] getAppInfoData() {
		StringBuilder sb = new StringBuilder();
		sb.append("appid=").append(DataCenter.getInstance().strAppId).append('\n');
		PackageManager pm = mContext.getPackageManager();
		for (AppInfo appInfo : DataCenter.getInstance().getAppInfoList().getListArrayData()) {
			sb.append(appInfo.appId).append('|').append(appInfo.pkgName).append('|')
					.append(appInfo.pkgVersionCode).append('|')
					.append(AppManager.getAppInstallStatus(mContext, pm, appInfo.pkgName,
							appInfo.pkgVersionCode)).append('\n');
		}
		try {
			return MiscUtil.gzip(sb.toString().getBytes("utf-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public void setUploadData(byte[] data) {
		uploadData = data;
	}

	@Override
	protected Map<String, Object> doTask() {
		Map<String, Object> result;
		if (uploadData == null) {
			result = new HashMap<String, Object>();
			result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_INVALID_PARAM);
		} else {
			result = newHttpUtil().doPostStreamRequest(Const.URL.BASE_ERVER_URL + PATH, uploadData);
			try {
				XmlPullParser parser = ServerReply.open(result);
				if (parser != null) {
					MiscUtil.writeFile(String.valueOf(System.currentTimeMillis()),
							Const.Files.FILE_NAME_UPLOAD_APPINFO_TIME);
				}
			} catch (XmlPullParserException e) {
				ServerReply.setBadReply(result);
			} catch (IOException e) {
				ServerReply.setBadReply(result);
			}
		}
		result.put(HttpUtil.KEY_TASK_TYPE, TASK_TYPE);
		return result;
	}
}
