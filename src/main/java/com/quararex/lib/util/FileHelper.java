package com.quararex.lib.util;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 文件工具类
 */
public final class FileHelper {

	private FileHelper() {
	}

	/**
	 * Opens strDir/strName for writing, making the directory if needed; with bContinue the file
	 * is appended to, otherwise emptied. The file's path is appended to outPath. Returns null when
	 * the file cannot be opened.
	 */
	public static FileOutputStream getOutputStream(Context context, String strDir, String strName,
			boolean bContinue, StringBuffer outPath) {
		File dir = new File(strDir);
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		File file = new File(dir, strName);
		try {
			FileOutputStream fos = new FileOutputStream(file, bContinue);
			outPath.append(file.getAbsolutePath());
			return fos;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Size in bytes of strDir/strName, 0 when it does not exist.
	 */
	public static int getExistFileSize(Context context, String strDir, String strName) {
		File file = new File(strDir, strName);
		if (!file.isFile()) {
			return 0;
		}
		return (int) file.length();
	}

	public static boolean isExistFile(String strPath) {
		return strPath != null && new File(strPath).isFile();
	}
}
