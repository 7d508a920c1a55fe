package com.quararex.lib.http;

/**
 * Progress of an HttpUtil transfer, called on the thread that runs it. Sizes are in bytes.
 */
public interface ITaskListener {
	void OnBeginTask(String strUrl, long nFinishedSize, String strPath);

	void OnGetSize(long nTotalSize);

	void OnNotifyProcess(long nFinishedSize);

	void OnFinishedTask(String strPath);

	void OnFailed(int nErrorCode);
}
