/*
 * A singleton that keeps strings, bitmaps and serialized objects as private app files named
 * "tempstorage-<type>-<md5 of key>". The first getInstance captures the context and runs cleanUp,
 * which deletes every cache file once there are 1000 or more. Reads return null when a file is
 * missing, and a read that fails partway deletes that entry. Writes go through startWrite, which
 * deletes the old file before opening a new one.
 */
package com.vallarex.android.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TempStorage {
	public static final String CACHE_FILE_PREFIX = "tempstorage-";
	public static final int CACHE_SIZE_TO_TRIGGER_CLEANUP = 1000;

	private static TempStorage instance;

	private TempStorage() {
	}

	/**
	 * The context must be set before cleanUp runs, because cleanUp lists files through it.
	 */
	public static TempStorage getInstance() {
		if (instance == null) {
			instance = new TempStorage();
			instance.context = ContextBridge.getContext();
			instance.cleanUp();
		}
		return instance;
	}

	/**
	 * The total file count is checked first as a cheap gate; only cache files are then counted and
	 * deleted. Every cache file goes at once, with no selection by age.
	 */
	private void cleanUp() {
		String[] files = this.context.fileList();
		DebugHelper.info("private files count: " + files.length);
		if (files.length >= CACHE_SIZE_TO_TRIGGER_CLEANUP) {
			ArrayList<String> cacheFiles = new ArrayList<String>();
			for (String file : files) {
				if (file.startsWith(TempStorage.CACHE_FILE_PREFIX)) {
					cacheFiles.add(file);
				}
			}
			DebugHelper.info("cache files count: " + cacheFiles.size());
			if (cacheFiles.size() >= CACHE_SIZE_TO_TRIGGER_CLEANUP) {
				DebugHelper.info("delete all cache files");
				for (String file : cacheFiles) {
					deleteFile(file);
				}
			}
		}
	}

	/**
	 * Hashing the key gives one file name per key and type whatever its length or characters, and
	 * the type keeps a string and an object stored under the same key in separate files.
	 */
	private static String escapeUrl(String url, String type) {
		return TempStorage.CACHE_FILE_PREFIX + type + "-" + CommonHelper.md5(url);
	}

	/**
	 * A missing file or an unreadable body yields null, and the entry is deleted either way.
	 */
	public String readString(String url) {
		FileInputStream fis = read(url, "string");
		String result = fis == null ? null : CommonHelper.convertStreamToString(fis);
		if (result == null) {
			deleteString(url);
		}
		return result;
	}

	public Bitmap readImage(String url) {
		Bitmap result;
		try {
			FileInputStream fis = read(url, "image");
			if (fis != null) {
				result = BitmapFactory.decodeStream(fis);
				fis.close();
			} else {
				result = null;
			}
		} catch (FileNotFoundException e) {
			result = null;
		} catch (IOException e) {
			deleteImage(url);
			result = null;
		}
		return result;
	}

	private Context context;

	/**
	 * Returns null when the file does not exist; the caller owns the returned stream and must
	 * close it.
	 */
	public FileInputStream read(String url, String type) {
		String file = escapeUrl(url, type);
		FileInputStream fis = null;
		try {
			fis = this.context.openFileInput(file);
		} catch (FileNotFoundException e) {
		}
		return fis;
	}

	/**
	 * A missing file returns null. Any other failure, such as corrupt data or a class that no
	 * longer matches, closes the stream, deletes the entry and returns null.
	 */
	public Object readObject(String url) {
		Object result = null;
		FileInputStream inputStream = null;
		try {
			inputStream = this.read(url, "object");
			if (inputStream != null) {
				ObjectInputStream ois = new ObjectInputStream(inputStream);
				result = ois.readObject();
				ois.close();
			}
		} catch (FileNotFoundException e) {
			result = null;
		} catch (Exception e) {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception other) {
				}
			}
			deleteObject(url);
			result = null;
		}
		return result;
	}

	private void deleteFile(String file) {
		try {
			this.context.deleteFile(file);
		} catch (Exception ex) {
		}
	}

	public void delete(String url, String type) {
		String file = escapeUrl(url, type);
		deleteFile(file);
	}

	public void deleteImage(String url) {
		delete(url, "image");
	}

	public void deleteString(String url) {
		delete(url, "string");
	}

	public void deleteObject(String url) {
		delete(url, "object");
	}

	/** Drops every stored object: the cached server replies, which belong to the signed-in user. */
	public void deleteAllObjects() {
		for (String file : this.context.fileList()) {
			if (file.startsWith(CACHE_FILE_PREFIX + "object-")) {
				deleteFile(file);
			}
		}
	}

	public void writeString(String url, String text) {
		write(url, "string", CommonHelper.convertStringToStream(text));
	}

	public void writeImage(String url, InputStream input) {
		write(url, "image", input);
	}

	/**
	 * Deleting first means the new file never keeps bytes from an older, longer one. The method
	 * returns null if the file cannot be opened.
	 */
	public OutputStream startWrite(String url, String type) {
		String file = escapeUrl(url, type);
		deleteFile(file);
		FileOutputStream fos = null;
		try {
			fos = this.context.openFileOutput(file, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			DebugHelper.fatal(e);
		}
		return fos;
	}

	/**
	 * On an I/O failure the partly written file is deleted, so later reads find nothing instead of
	 * a broken object.
	 */
	public void writeObject(String url, Serializable value) {
		OutputStream fos = null;
		try {
			fos = this.startWrite(url, "object");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(value);
			oos.close();
		} catch (IOException ex) {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception other) {
				}
			}
			deleteObject(url);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1; the input stream is left open for the
	 * caller, and a failed copy deletes the partial file.
	 */
	public void write(String url, String type, InputStream input) {
		OutputStream fos = null;
		try {
			fos = this.startWrite(url, type);
			byte[] buffer = new byte[1024];
			while (true) {
				int count = input.read(buffer);
				if (count > 0) {
					fos.write(buffer, 0, count);
				} else {
					break;
				}
			}
			fos.close();
		} catch (IOException ex) {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception other) {
				}
			}
			delete(url, type);
		}
	}
}
