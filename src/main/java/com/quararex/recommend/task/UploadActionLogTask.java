package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.lib.http.ICallBack;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.util.PrefUtil;

/**
 * Posts the action log, gzipped: "appid=..", "from_pos=..", then the StatAgent events
 * (time|event|appId), a line each. The events sent are dropped once the server has them.
 */
public class UploadActionLogTask extends UploadTask {

	public static final int TASK_TYPE = 105;
	private static final String PATH = "rmd/uploadlog";

	private String strLog = "";

	public UploadActionLogTask(Context context, ICallBack callBack) {
		super(context, callBack, PATH, TASK_TYPE);
	}

	/**
	 * The log as it stands now, gzipped; null if it cannot be packed.
	 */
	public byte[] getStatLogData() {
		strLog = StatAgent.getLog(mContext);
		String strData = "appid=" + DataCenter.getInstance().strAppId + "\n" + "from_pos="
				+ StatAgent.getFromPos(mContext) + "\n" + strLog;
		return pack(strData);
	}

	@Override
	protected void onUploaded() {
		StatAgent.removeLog(mContext, strLog);
		PrefUtil.setActionLogCacheTime(mContext, System.currentTimeMillis());
	}
}
