package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the action log, gzipped: "appid=..", "from_pos=..", then the StatAgent events
 * (time|event|appId), a line each. The events sent are dropped once the server has them.
 */
public class UploadActionLogTask extends BaseAsyncTask {

	public static final int TASK_TYPE = 105;
	private static final String PATH = "rmd/uploadlog";

	private String strLog = "";
	private byte[] uploadData = null;

	public UploadActionLogTask(Context context, ICallBack callBack) {
		super(context, callBack);
	}

	/**
	 * The log as it stands now, gzipped; null if it cannot be packed.
	 */
	public byte[] getStatLogData() {
		strLog = StatAgent.getLog(mContext);
		String strData = "appid=" + DataCenter.getInstance().strAppId + "\n" + "from_pos="
				+ StatAgent.getFromPos(mContext) + "\n" + strLog;
		try {
			return MiscUtil.gzip(strData.getBytes("utf-8"));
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
					StatAgent.removeLog(mContext, strLog);
					PrefUtil.setActionLogCacheTime(mContext, System.currentTimeMillis());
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
