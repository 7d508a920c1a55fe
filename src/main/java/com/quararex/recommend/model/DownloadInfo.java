package com.quararex.recommend.model;

import android.graphics.Bitmap;

/**
 * One APK download, keyed by the app's id.
 */
public class DownloadInfo {
	/** Id of the task that runs it, and of its notification. */
	public int nCookie;
	/** 0 downloading, 1 paused, 2 complete, 3 failed. */
	public int nStatus;
	public String strAppKey;
	public String strFileUrl;
	public String strFileTitle;
	public Bitmap bitmap;
	public String strLocalPath;
	/** Bytes of the whole file (-1 unknown) and bytes on disk. */
	public long lTotalSize = -1;
	public long lFinishedSize;
}
