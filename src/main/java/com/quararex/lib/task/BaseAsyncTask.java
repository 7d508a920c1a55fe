package com.quararex.lib.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;

import java.util.Map;

/**
 * A task run by TaskManager: doTask runs on a worker thread and its result map goes to the
 * callback on the main thread.
 */
public abstract class BaseAsyncTask implements Runnable {

	protected Context mContext;
	protected ICallBack mCallBack;
	protected Bundle mParams;
	protected int nCookie = 0;
	protected volatile boolean bCancel = false;
	private volatile HttpUtil httpUtil = null;

	public BaseAsyncTask(Context context, ICallBack callBack) {
		mContext = context;
		mCallBack = callBack;
	}

	/**
	 * The work of the task, on a worker thread. The map returned is passed to the callback.
	 */
	protected abstract Map<String, Object> doTask();

	/**
	 * Runs on the thread that queues the task, once its cookie is known.
	 */
	protected void onPreTask() {
	}

	/**
	 * Called by TaskManager before the task starts.
	 */
	public void prepare(int nCookie, Bundle params) {
		this.nCookie = nCookie;
		this.mParams = params;
		onPreTask();
	}

	public int getCookie() {
		return nCookie;
	}

	/**
	 * Stops the transfer under way at its next read; what was received stays.
	 */
	public void cancelTask() {
		bCancel = true;
		HttpUtil http = httpUtil;
		if (http != null) {
			http.setExit();
		}
	}

	public boolean isCancelled() {
		return bCancel;
	}

	/**
	 * A new HttpUtil carrying the task's parameters, stopped by cancelTask.
	 */
	protected HttpUtil newHttpUtil() {
		HttpUtil http = new HttpUtil();
		if (mParams != null) {
			for (String key : mParams.keySet()) {
				http.addParams(key, mParams.getString(key));
			}
		}
		httpUtil = http;
		if (bCancel) {
			http.setExit();
		}
		return http;
	}

	public final void run() {
		final Map<String, Object> result;
		try {
			result = doTask();
		} finally {
			TaskManager.getInstance().removeTask(nCookie, this);
		}
		if (mCallBack != null && result != null) {
			TaskManager.getInstance().getMainHandler().post(new Runnable() {
				public void run() {
					mCallBack.doCallBack(result);
				}
			});
		}
	}
}
