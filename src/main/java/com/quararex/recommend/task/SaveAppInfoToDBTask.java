/*
 * Writes one app through addAppInfo on the task's worker thread and reports through the result
 * map. setAppInfo must be called before the task runs, else nothing is written and the error is
 * ERROR_INVALID_PARAM.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores one app in the database (replacing the row of the same id), off the main thread.
 */
public class SaveAppInfoToDBTask extends BaseAsyncTask {

	public static final int TASK_TYPE = 103;

	private AppInfo appInfo = null;

	public SaveAppInfoToDBTask(Context context, ICallBack callBack) {
		super(context, callBack);
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	@Override
	protected Map<String, Object> doTask() {
		Map<String, Object> result = new HashMap<String, Object>();
		// The type is put first so that even the early failure return can be told apart by the
		// callback.
		result.put(HttpUtil.KEY_TASK_TYPE, TASK_TYPE);
		if (appInfo == null) {
			result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_INVALID_PARAM);
			return result;
		}
		DataCenter.getInstance().getDB().addAppInfo(appInfo);
		result.put(HttpUtil.KEY_ERROR_CODE, HttpUtil.ERROR_SUCCESS);
		return result;
	}
}
