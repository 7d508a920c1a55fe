/*
 * Keeps the recommendation SDK's SQLite data in two tables: the app list, in the order it was last
 * saved, and one row per APK download keyed by app key. Each public method is synchronized on the
 * helper, so saveAppInfoList can call addAppInfo inside its own transaction on the same thread.
 * App rows map column by column onto AppInfo fields, and download rows onto DownloadInfo fields.
 */
package com.quararex.recommend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK's database: the recommended apps last stored and the APK downloads.
 */
public class AppDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "recommend.db";
	/**
	 * Raising the version runs onUpgrade, which discards all stored rows.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_APP = "app";
	private static final String TABLE_DOWNLOAD = "download";

	public AppDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Screenshot URLs share one column, joined by newlines, and isnew holds 0 or 1.
		db.execSQL("CREATE TABLE " + TABLE_APP + " (appid TEXT PRIMARY KEY, appreco TEXT,"
				+ " pkgname TEXT, versioncode INTEGER, versionname TEXT, name TEXT, author TEXT,"
				+ " description TEXT, icon TEXT, screenshots TEXT, downloads INTEGER, size TEXT,"
				+ " language TEXT, date TEXT, url TEXT, isnew INTEGER)");
		// status keeps DownloadInfo's codes; total and finished are byte counts.
		db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + " (appkey TEXT PRIMARY KEY, url TEXT,"
				+ " title TEXT, path TEXT, status INTEGER, total INTEGER, finished INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No data is carried across versions: both tables are dropped and made again empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
		onCreate(db);
	}

	/**
	 * The stored apps in the order they were stored.
	 */
	public synchronized AppInfoList getAppInfoList() {
		AppInfoList list = new AppInfoList();
		// Ordering by rowid gives insertion order, which addAppInfo keeps by updating an existing
		// row in place.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT appid, appreco, pkgname,"
				+ " versioncode, versionname, name, author, description, icon, screenshots,"
				+ " downloads, size, language, date, url, isnew FROM " + TABLE_APP
				+ " ORDER BY rowid", null);
		try {
			while (cursor.moveToNext()) {
				AppInfo appInfo = new AppInfo();
				appInfo.appId = cursor.getString(0);
				appInfo.appRecoId = cursor.getString(1);
				appInfo.pkgName = cursor.getString(2);
				appInfo.pkgVersionCode = cursor.getInt(3);
				appInfo.versionName = cursor.getString(4);
				appInfo.name = cursor.getString(5);
				appInfo.author = cursor.getString(6);
				appInfo.description = cursor.getString(7);
				appInfo.iconUrl = cursor.getString(8);
				// A null or empty column gives no screenshots; two newline-joined URLs give two
				// entries.
				String strShots = cursor.getString(9);
				if (!TextUtils.isEmpty(strShots)) {
					appInfo.screenshotUrls.addAll(Arrays.asList(strShots.split("\n")));
				}
				appInfo.downloadCount = cursor.getInt(10);
				appInfo.size = cursor.getString(11);
				appInfo.language = cursor.getString(12);
				appInfo.date = cursor.getString(13);
				appInfo.downloadUrl = cursor.getString(14);
				appInfo.isNew = cursor.getInt(15) != 0;
				list.add(appInfo);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public synchronized ArrayList<String> getAppInfoIdList() {
		ArrayList<String> list = new ArrayList<String>();
		// With no ORDER BY, the ids come in whatever order SQLite returns them.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT appid FROM " + TABLE_APP, null);
		try {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Stores the app: a stored one keeps its place in the order, a new one goes last.
	 */
	public synchronized void addAppInfo(AppInfo appInfo) {
		ContentValues values = new ContentValues();
		values.put("appid", appInfo.appId);
		values.put("appreco", appInfo.appRecoId);
		values.put("pkgname", appInfo.pkgName);
		values.put("versioncode", appInfo.pkgVersionCode);
		values.put("versionname", appInfo.versionName);
		values.put("name", appInfo.name);
		values.put("author", appInfo.author);
		values.put("description", appInfo.description);
		values.put("icon", appInfo.iconUrl);
		// Joined with newlines to match the split in getAppInfoList.
		values.put("screenshots", TextUtils.join("\n", appInfo.screenshotUrls));
		values.put("downloads", appInfo.downloadCount);
		values.put("size", appInfo.size);
		values.put("language", appInfo.language);
		values.put("date", appInfo.date);
		values.put("url", appInfo.downloadUrl);
		values.put("isnew", appInfo.isNew ? 1 : 0);
		SQLiteDatabase db = getWritableDatabase();
		// Update first and insert only when no row has this appid, so an app already stored keeps
		// its rowid and therefore its place in the order.
		if (db.update(TABLE_APP, values, "appid = ?", new String[] { appInfo.appId }) == 0) {
			db.insert(TABLE_APP, null, values);
		}
	}

	/**
	 * Replaces the stored apps with the list, in its order.
	 */
	public synchronized void saveAppInfoList(AppInfoList list) {
		SQLiteDatabase db = getWritableDatabase();
		// The delete and all inserts commit together, so a failure midway leaves the old list;
		// addAppInfo gets the same database, so its writes join this transaction.
		db.beginTransaction();
		try {
			// Emptying first makes every app an insert in list order; two entries with the same
			// appId leave one row with the later entry's values in the earlier entry's place.
			db.delete(TABLE_APP, null, null);
			for (AppInfo appInfo : list.getListArrayData()) {
				addAppInfo(appInfo);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The stored downloads. None is running when they are read, so one stored as downloading
	 * comes back paused.
	 */
	public synchronized DownloadInfoList getDownloadInfoList() {
		DownloadInfoList list = new DownloadInfoList();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT appkey, url, title, path, status,"
				+ " total, finished FROM " + TABLE_DOWNLOAD + " ORDER BY rowid", null);
		try {
			while (cursor.moveToNext()) {
				DownloadInfo info = new DownloadInfo();
				info.strAppKey = cursor.getString(0);
				info.strFileUrl = cursor.getString(1);
				info.strFileTitle = cursor.getString(2);
				info.strLocalPath = cursor.getString(3);
				info.nStatus = cursor.getInt(4);
				// A stored 0 (downloading) becomes 1 (paused), since no transfer is running right
				// after loading.
				if (info.nStatus == 0) {
					info.nStatus = 1;
				}
				// total comes back as -1 when the size was unknown when stored.
				info.lTotalSize = cursor.getLong(5);
				info.lFinishedSize = cursor.getLong(6);
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Stores the download, replacing the row with the same app key.
	 */
	public synchronized void addDownloadInfo(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("appkey", info.strAppKey);
		values.put("url", info.strFileUrl);
		values.put("title", info.strFileTitle);
		values.put("path", info.strLocalPath);
		values.put("status", info.nStatus);
		values.put("total", info.lTotalSize);
		values.put("finished", info.lFinishedSize);
		// replace removes a row with the same appkey before inserting, so one row per app key
		// remains.
		getWritableDatabase().replace(TABLE_DOWNLOAD, null, values);
	}

	public synchronized void deleteDownloadInfo(String strAppKey) {
		// Deleting an app key that has no row changes nothing.
		getWritableDatabase().delete(TABLE_DOWNLOAD, "appkey = ?", new String[] { strAppKey });
	}
}
