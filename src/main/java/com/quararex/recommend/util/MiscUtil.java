/*
 * Static helpers for an app that recommends other apps: converting between dp and px, fetching
 * text and images over the network, reading and writing text files in one fixed directory, gzip
 * compression, and building request parameters that carry an encrypted session. Methods that need
 * a Context read it from AppManager's contextReference, and return 0 or null once it is gone.
 * getAppListParams and getNotifyParams start from getCommonParams. That method, getDownloadParams
 * and getDownloadUrl each call getSession, which reads shared values from the DeviceInfo and
 * DataCenter singletons. Image methods share a cache directory from Settings.getAppImagePath, so
 * getImageCachedBitmap can read what fetchImage stored.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.widget.ImageView;

import com.quararex.lib.proxy.FileProxy;
import com.quararex.lib.util.ApkHelper;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * 杂类工具类
 */
public final class MiscUtil {

	/** 
	 * dip转pix 
	 */  
	public static int dp2px(float dipValue) {
		// When the Context is no longer available the result is 0 instead of an exception.
		Context ctx = AppManager.getInstance().contextReference.get();
		int px = 0;
		if(ctx != null) {
			float scale = ctx.getResources().getDisplayMetrics().density;	
			// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
			// density 1.5 gives 15.5, which becomes 15.
			px = (int)(dipValue * scale + 0.5f);
		} 
		return px;
	}  

	/** 
	 * pix转dip 
	 */  
	public static int px2dp(float pxValue) {
		Context ctx = AppManager.getInstance().contextReference.get();
		int dp = 0;
		if(ctx != null) {
			float scale = ctx.getResources().getDisplayMetrics().density;	
			// Same rounding in reverse: 20px at density 1.5 gives 13.33 + 0.5 = 13.83, which
			// becomes 13.
			dp = (int)(pxValue / scale + 0.5f);
		} 
		return dp;
	} 

	/**
	 * 从远程服务器读取xml
	 * 
	 * @param strUrl
	 *            - url
	 * @return xml
	 */
	public static String readFromUrl(String strUrl) {
		InputStream is = null;
		String strResponse = null;
		try {
			// Any failure while opening the URL, malformed or not, returns null before anything is
			// read.
			URL url = new URL(strUrl);
			is = (InputStream) url.getContent();
		} catch (MalformedURLException e) {
			return strResponse;
		} catch (IOException e) {
			return strResponse;
		} catch (Exception e) {
			return strResponse;
		}
		try {
			// Starting from "" rather than null lets callers tell an empty but successful response
			// from a failure, which returns null.
			strResponse = "";
			BufferedReader breader = new BufferedReader(new InputStreamReader(
					is, "utf8"));
			String strLine = breader.readLine();
			while (strLine != null) {
				// Lines are joined with no separator, so line breaks are lost: "a\nb" comes back
				// as "ab".
				strResponse = strResponse + strLine;
				strLine = breader.readLine();
			}
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
		return strResponse;
	}

	/**
	 * 获取网络图片并且cache到配置文件中路径中
	 * 
	 * @param strImageUrl
	 *            - 图片网络地址
	 * @return - 图片的Bitmap对象
	 */
	public static Bitmap fetchImage(String strImageUrl) {
		Context ctx = AppManager.getInstance().contextReference.get();
		if (ctx == null) {
			return null;
		}
		// Delegates to ImageHelper.fetchImage with the app's image cache directory; null means
		// either no Context or a download or decode failure.
		return ImageHelper.fetchImage(strImageUrl, Settings
				.getAppImagePath(ctx));
	}

	/**
	 * 下载图片并且设置为ImageView的背景
	 * 
	 * @param imageView
	 * @param strImageUrl
	 */
	public static void setImage(ImageView imageView, String strImageUrl) {
		Bitmap bmp = fetchImage(strImageUrl);
		// When no bitmap could be fetched, the view keeps its current background.
		if (bmp != null) {
			imageView.setBackgroundDrawable(ImageHelper.bitmap2Drawable(bmp));
		}
	}
	
	/**
	 * 判断文件是否存在
	 * @param context
	 * @param path
	 * @param filename
	 * @return
	 */
	public static boolean judgeFileExist(Context context, String path, String filename){
		File filePath = new File(path);
		if(!filePath.exists()){
			// Checking existence has a side effect: a missing directory tree is created. The
			// mkdirs result is ignored, so a failed creation just makes the check below return
			// false.
			filePath.mkdirs();
		}
		File file = new File(filePath, filename);
		return file.exists();
	}
	
	// 从/sdcard/snda/rmd/file/目录读取文件
	public static String readFile(String fileName) {
		String strContent = null;
		File baseDir = new File("/sdcard/snda/rmd/file/");
		
		// Returns null when the directory neither exists nor can be created, and also when the
		// file is missing.
		if(!baseDir.exists() && !baseDir.mkdirs()) {
			return strContent;
		}
		
		File file = new File(baseDir, fileName);
		if(!file.exists()) {
			return strContent;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			StringBuffer bufContent = new StringBuffer();
			
			String strLine = "";
			// Line breaks are dropped as in readFromUrl; on a read error strContent stays null.
			while((strLine = reader.readLine()) != null) {
				bufContent.append(strLine);			
			}
			
			strContent = bufContent.toString();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return strContent;
	}
	
	public static boolean writeFile(String strContent, String fileName) {
		File baseDir = new File("/sdcard/snda/rmd/file/");
		
		if(!baseDir.exists() && !baseDir.mkdirs()) {
			return false;
		}
		
		File file = new File(baseDir, fileName);
		
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			// FileWriter without an append flag replaces any earlier content of the file.
			writer.write(strContent);
			writer.flush();
			
			// True is returned only after write and flush succeed; the finally block still closes
			// the writer.
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;

	}

	public static byte[] gzip(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzout;
		byte[] bOut = null;
		try {
			gzout = new GZIPOutputStream(out);
			gzout.write(data);
			// finish writes the gzip trailer before the bytes are read out; any failure is
			// rethrown wrapped with the message "gzip failed".
			gzout.finish();
			gzout.close();
			out.close();
			bOut = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("gzip failed", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("gzip failed", e);
		}
		return bOut;
	}

	public static Bitmap getImageCachedBitmap(String strUrl) {
		// The path comes from the same FileProxy and cache directory that fetchImage uses, so this
		// reads a stored image without touching the network.
		String strPath = getImageCachedPath(strUrl);
		if(strPath == null) {
			return null;
		}
		return getBitmapFromPath(strPath);
	}

	public static String getImageCachedPath(String strUrl) {
		Context ctx = AppManager.getInstance().contextReference.get();
		if(ctx == null) {
			return null;
		}
		FileProxy fp = new FileProxy(strUrl, Settings.getAppImagePath(ctx));
		return fp.getCachedFile().getAbsolutePath();
	}

	public static Bitmap getBitmapFromPath(String strPath) {
		File f = new File(strPath);
		// A missing cache file gives null rather than an exception.
		if (!f.exists()) {
			return null;
		}

		InputStream is = null;
		try {
			is = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log.d("Rmd1.0.3", e.getMessage());
		}

		BufferedInputStream bis = new BufferedInputStream(is);
		bis.mark(0);
		Bitmap bmp = BitmapFactory.decodeStream(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		return bmp;
	}

	public static String getSession() {
		// The plain session is "IMEI|IMSI|sdId"; it is then 3DES-encrypted and hex-encoded, and
		// becomes "" if UTF-8 encoding fails.
		String strSession = DeviceInfo.getInstance().getIMEI() + "|";
		strSession += DeviceInfo.getInstance().getIMSI() + "|";
		strSession += DataCenter.getInstance().strSdId;

		try {
			strSession = ThreeDES.byte2hex(ThreeDES.encrypt("YOUR_24_BYTE_3DES_KEY___"
					.getBytes("utf-8"), strSession.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			strSession = "";
		}

		return strSession;
	}

	public static Bundle getCommonParams(Context ctx) {
		Bundle params = new Bundle();
		params.putString("appid", String.valueOf(DataCenter.getInstance()
				.strAppId));
		// Fixed values sent with every common request: ostype 0, SDK version 1.0.3, protocol
		// version 3.0.
		params.putString("ostype", "0");
		params.putString("username", PrefUtil.getPhoneNum(ctx));
		params.putString("sdid", PrefUtil.getSdid(ctx));
		params.putString("imei", DeviceInfo.getInstance().getIMEI());
		params.putString("sdk_v", "1.0.3");
		params.putString("v", "3.0");

		String strSession = getSession();
		params.putString("session", strSession);

		return params;
	}

	public static Bundle getDownloadParams(Context ctx, String strAppRecoId) {
		// A smaller set than getCommonParams: no ostype, username, sdid or imei, plus the appreco
		// id.
		Bundle params = new Bundle();

		params.putString("appid", String.valueOf(DataCenter.getInstance()
				.strAppId));
		params.putString("v", "3.0");
		params.putString("sdk_v", "1.0.3");

		String strSession = getSession();
		params.putString("session", strSession);

		// put appreco
		params.putString("appreco", strAppRecoId);

		return params;
	}

	public static String getDownloadUrl(String strUrl, String strAppRecoId) {
		// Same fields as getDownloadParams as a query string, e.g.
		// "u?appid=7&v=3.0&sdk_v=1.0.3&session=<hex>&appreco=9"; values are appended as given.
		String strResult = strUrl + "?";
		strResult += "appid=" + DataCenter.getInstance().strAppId;
		strResult += "&v=3.0";
		strResult += "&sdk_v=1.0.3";

		String strSession = getSession();
		strResult += "&session=" + strSession;

		strResult += "&appreco=" + strAppRecoId;

		return strResult;
	}

	public static Bundle getAppListParams(Context ctx) {
		Bundle params = getCommonParams(ctx);
		// Reports the version code of the host package itself.
		params.putString("versioncode", String.valueOf(ApkHelper
				.getAppVersionCode(ctx, ctx.getPackageName())));

		String strChannelId = DataCenter.getInstance().strChannelId;
		// A blank or whitespace-only channel id is left out; otherwise it is encrypted and
		// hex-encoded like the session, and an empty value is still sent if encoding fails.
		if (strChannelId != null
				&& !strChannelId.trim().equalsIgnoreCase("")) {
			String strEncryptChannelId = "";
			try {
				strEncryptChannelId = ThreeDES.byte2hex(ThreeDES.encrypt(
						"YOUR_24_BYTE_3DES_KEY___".getBytes("utf-8"), strChannelId
								.getBytes("utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			params.putString("channelid", strEncryptChannelId);
		}

		String strPkgNames = PrefUtil.getRmdAppPkgNames(ctx);
		// paknames is sent only when the stored list is non-blank.
		if ((strPkgNames != null) && !"".equals(strPkgNames.trim())) {
			params.putString("paknames", strPkgNames);
		}

		return params;
	}

	public static Bundle getNotifyParams(Context ctx) {
		Bundle params = getCommonParams(ctx);
		// Overwrites the "v" set by getCommonParams, so notify requests send 1.0 instead of 3.0.
		params.putString("v", "1.0");
		params.putString("timestamp", "timestamp");

		return params;
	}

	public static boolean isSameWeek(long lStartTime, long lEndTime) {
		// Both times are read in the Time object's default time zone.
		Time startTime = new Time();
		startTime.set(lStartTime);
		int syear = startTime.year;
		int sweek = startTime.getWeekNumber();

		Time endTime = new Time();
		endTime.set(lEndTime);
		int eyear = endTime.year;
		int eweek = endTime.getWeekNumber();

		// Year and week number must both match, so two dates in the same week but on either side
		// of January 1 count as different weeks.
		if (syear == eyear && sweek == eweek) {
			return true;
		}

		return false;
	}
	
	//获取layout资源ID 根据文件名称获取在R文件中的ID
	public static int getLayoutResIDByName(Context context, String name){
		// getIdentifier looks a resource up by name at run time and returns 0 when the package has
		// no resource of that name and type.
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}
	
    /**
     * Same name lookup as getLayoutResIDByName, for view ids; the methods below do the same for
     * strings, drawables and raw files.
     */
    public static int getIdResIDByName(Context context, String name){
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
    
    public static int getStringResIDByName(Context context, String name){
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
    
    public static int getDrawableResIDByName(Context context , String name){
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
    
    public static int getRawResIDByName(Context context , String name){
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
        
    }
}
