package com.quararex.lib.proxy;

import com.quararex.lib.http.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * A remote file cached in a local directory under a name made from its URL.
 */
public class FileProxy {

	private String strUrl;
	private String strCacheDir;

	public FileProxy(String strUrl, String strCacheDir) {
		this.strUrl = strUrl;
		this.strCacheDir = strCacheDir;
	}

	/**
	 * The local file for the URL (it may not exist yet): the MD5 of the URL in hex.
	 */
	public File getCachedFile() {
		return new File(strCacheDir, md5(strUrl));
	}

	/**
	 * A stream over the cached file, fetching it first when absent; null when it cannot be had.
	 */
	public InputStream getInputStream() {
		File file = getCachedFile();
		if (!file.exists()) {
			String strTempName = file.getName() + ".tmp";
			Map<String, Object> result = new HttpUtil().doGetFile(null, strUrl, strCacheDir,
					strTempName, false);
			File tempFile = new File(strCacheDir, strTempName);
			Integer nErrcode = (Integer) result.get(HttpUtil.KEY_ERROR_CODE);
			if (nErrcode == null || nErrcode.intValue() != HttpUtil.ERROR_SUCCESS
					|| !tempFile.renameTo(file)) {
				tempFile.delete();
				return null;
			}
		}
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	private static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
