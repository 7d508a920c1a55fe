package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.Const;
import com.quararex.recommend.util.MiscUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A task posting gzipped data to Const.URL.BASE_ERVER_URL + its path; with no data set it
 * fails with HttpUtil.ERROR_INVALID_PARAM without asking the server.
 */
abstract class UploadTask extends BaseAsyncTask {

	private final String strPath;
	private final int nTaskType;
	private byte[] uploadData = null;

	UploadTask(Context context, ICallBack callBack, String strPath, int nTaskType) {
		super(context, callBack);
		this.strPath = strPath;
		this.nTaskType = nTaskType;
	}

	/**
	 * strData gzipped as UTF-8; null if it cannot be packed.
	 */
	static byte[] pack(String strData) {
		try {
			return MiscUtil.gzip(strData.getBytes("utf-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public void setUploadData(byte[] data) {
		uploadData = data;
	}

	/**
	 * Called on the worker thread once the server has taken the data.
	 */
	protected abstract void onUploaded();

	@Override
	protected Map<String, Object> doTask() {
		Map<String, Object> result;
		if (uploadData == null) {
			result = new HashMap<String, Object>();
			result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_INVALID_PARAM);
		} else {
			result = ServerReply.read(newHttpUtil().doPostStreamRequest(
					Const.URL.BASE_ERVER_URL + strPath, uploadData), new ServerReply.Reader() {
				public void read(XmlPullParser parser) {
					onUploaded();
				}
			});
		}
		result.put(HttpUtil.KEY_TASK_TYPE, nTaskType);
		return result;
	}
}
