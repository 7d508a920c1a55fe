package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quararex.lib.http.ICallBack;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.util.MiscUtil;

/**
 * Posts, gzipped, the install state of the recommended apps here: "appid=..", then
 * appId|pkgName|versionCode|installStatus a line each. On success the time goes into the file
 * tj.rc, which AppManager.uploadAppInfo reads to upload once a week.
 */
public class UploadAppInfoTask extends UploadTask {

	public static final int TASK_TYPE = 106;
	private static final String PATH = "rmd/uploadappinfo";

	public UploadAppInfoTask(Context context, ICallBack callBack) {
		super(context, callBack, PATH, TASK_TYPE);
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
		return pack(sb.toString());
	}

	@Override
	protected void onUploaded() {
		MiscUtil.writeFile(String.valueOf(System.currentTimeMillis()),
				Const.Files.FILE_NAME_UPLOAD_APPINFO_TIME);
	}
}
