/*
 * Holds the SDK's shared constants, grouped in nested classes that cannot be instantiated. They
 * cover server addresses, request parameter and preference keys, file locations, entry positions,
 * and time intervals in milliseconds. AppManager and the API classes read them, and every field is
 * final.
 */
package com.quararex.recommend;

import android.graphics.Color;

public class Const {
	/**
	 * Both parts are compile-time constants, so the forward use of SDK_VERSION resolves and gives
	 * "Rmd1.0.3"; this serves as the log tag.
	 */
	public static final String Tag = "Rmd" + Const.SDK_VERSION;
	public static final String OSTYPE_ANDROID = "0";
	public static final String SDK_VERSION = "1.0.3";
	
	public static final int DOWNLOAD_TEXT_COLOR = Color.rgb(65, 65, 65);
	public static final int INSTALLED_TEXT_COLOR = Color.rgb(155, 155, 155);
	
	public static final class URL {
		/**
		 * The host comes from the server.host system property when it is set, otherwise from a
		 * default. It is read once, when URL is first loaded. This base ends in a slash and the
		 * image base does not, so image paths need their own leading slash.
		 */
		public static final String BASE_ERVER_URL = "http://" + System.getProperty("server.host", "r.appserver.example") + "/";
		
		public static final String BASE_IMAGE_URL = "http://" + System.getProperty("server.host", "res.appserver.example");
		
		private URL() {
		}
	}
	
	/**
	 * Names of query parameters; for example, checkNotify adds PARAM_V and PARAM_TIMESTAMP on top
	 * of the common ones.
	 */
	public static final class Params {
		public static final String PARAM_USERNAME = "username";
		public static final String PARAM_IMSI = "imsi";
		public static final String PARAM_IMEI = "imei";
		public static final String PARAM_PAKNAMES = "paknames";
		public static final String PARAM_TIMESTAMP = "timestamp";
		public static final String PARAM_CHANNELID = "channelid";
		public static final String PARAM_APPID = "appid";
		public static final String PARAM_SDID = "sdid";
		public static final String PARAM_SESSION = "session";
		public static final String PARAM_UA = "ua";
		public static final String PARAM_OSTYPE = "ostype";
		public static final String PARAM_VERSIONCODE = "versioncode";
		public static final String PARAM_V = "v";
		public static final String PARAM_SDK_VERSION = "sdk_v";
		
		private Params() {
		}
	}
	
	public static final class Intents {
		public static final String APP_ID = "app_id";
		public static final String APP_NAME = "name";
		private Intents() {
		}
	}
	
	public static final class Files {
		/**
		 * A fixed external-storage path; IMAGE_PATH has no trailing slash, while FILE_PATH has
		 * one.
		 */
		public static final String SD_FILE_PATH = "/sdcard/snda/rmd/";
		public static final String IMAGE_PATH = SD_FILE_PATH + "image";
		public static final String FILE_PATH = SD_FILE_PATH + "file/";
		/**
		 * Names of small files read and written through MiscUtil: the notify timestamp, which has
		 * a copy in preferences, and the time of the last weekly app-info upload.
		 */
		public static final String FILE_NAME_NOFITY_AD_TIMESTAMP = "nt.rc";
		public static final String FILE_NAME_UPLOAD_APPINFO_TIME = "tj.rc";
		private Files() {
		}
	}
	
	public static final class Keys {
		public static final String LOG_PRIVATE_KEY = "LOG_PRIVATE_KEY_PLACEHOLDER";
		public static final String APP_PRIVATE_KEY = "APP_PRIVATE_KEY_PLACEHOLDER";
		private Keys() {
		}
	}
	
	/**
	 * Values accepted by RecommendAPI.setFromPos and saved under KEY_FROM_POS.
	 */
	public static final class Pos {
		public static final int MAIN_TOP = 0;
		public static final int MAIN_BUTTOM = 1;
		public static final int SETTING = 2;
		private Pos() {
		}
	}
	
	public static final class Pref {
		public static final String KEY_FIRST_OPEN = "first_open";
		public static final String KEY_TIME_NOTIFY_AD = "time_notifyad";
		public static final String KEY_TIME_GET_APP_NAME = "time_getappname";
		public static final String KEY_TIME_GET_APP_LIST = "time_getapplist";
		public static final String KEY_TIMESTAMP_NOTIFY = "timestamp_notify";
		public static final String KEY_TIME_UPLOADACTIONOLOG = "time_uploadactionlog";
		public static final String KEY_PKG_NAMES = "apppkg_names";
		public static final String KEY_FROM_POS = "from_pos";
		public static final String KEY_DOWNLOAD_RESULT = "download_result";
		public static final String RECOMMEND_PREF_NAME = "recommend_pref";
		/**
		 * Preference file in which setFromPos stores the entry position.
		 */
		public static final String RECOMMEND_STAT_PREF_NAME = "recommend_stat_prefs";
		private Pref() {
		}
	}
	
	public static final class Times {
		/**
		 * Milliseconds held as int. DAY is 86,400,000, which is within int range, but an int
		 * product beyond about 24 days would overflow, so code that multiplies DAY by a day count
		 * casts to long first.
		 */
		public static final int SECOND = 1000;
		public static final int MINUTE = SECOND * 60;
		public static final int HOUR = MINUTE * 60;
		public static final int DAY = HOUR * 24;
		
		private Times() {
		}
	}
	
	public static final class Intervals {
		/**
		 * Computed in int: 7 days is 604,800,000 ms, still below the int limit, and then widened
		 * to long.
		 */
		public static final long GET_APP_NAME = Const.Times.DAY * 7;
		public static final long GET_APP_LIST = Const.Times.DAY;
		public static final long GET_NOTIFY = Const.Times.DAY;
		public static final long UPLOAD_ACTION_LOG = Const.Times.DAY;
		
		private Intervals() {
		}
	}
}
