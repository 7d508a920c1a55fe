package com.quararex.recommend.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quararex.lib.proxy.FileProxy;
import com.quararex.lib.util.MiscHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {
	/**
	 * 从远程下载图片并缓存在本地
	 * 
	 * @param strUrl
	 *            - 图片URL
	 * @param strLocalCachePath
	 *            - 缓存目录
	 * @return 图片的Bitmap对象
	 */
	public static Bitmap fetchImage(String strUrl, String strLocalCachePath) {
		try {
			FileProxy fileProxy = new FileProxy(strUrl, strLocalCachePath);
			InputStream is = fileProxy.getInputStream();
			if (is == null) {
				return null;
			}
			BufferedInputStream bis = new BufferedInputStream(is);
			bis.mark(0);
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 返回资源Drawable对象
	 * 
	 * @param strPath
	 *            - 资源所在路径
	 * @return Drawable对象
	 */
	public static Drawable getResourceDrawable(String strPath) {
		return Drawable.createFromStream(MiscHelper.class
				.getResourceAsStream(strPath), "");
	}

	/**
	 * 返回资源Bitmap对象
	 * 
	 * @param strPath
	 *            - 资源所在路径
	 * @return Bitmap对象
	 */
	public static Bitmap getResourceBitmap(String strPath) {
		InputStream is = MiscHelper.class.getResourceAsStream(strPath);
		return BitmapFactory.decodeStream(is);
	}

	/**
	 * Bitmap 转 Byte[]
	 * 
	 * @param bm
	 *            - Bitmap对象
	 * @return b[] - 字节数组
	 */
	public static byte[] bitmap2Bytes(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Byte[] 转 Bitmap
	 * 
	 * @param b[] -
	 *            字节数组
	 * @return bm - Bitmap对象
	 */
	public static Bitmap bytes2Bitmap(byte[] b) {
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * Bitmap 转 Drawable
	 * 
	 * @param bm
	 *            - 图片Bitmap对象
	 * @return Drawable - 图片Drawable对象
	 */
	public static Drawable bitmap2Drawable(Bitmap bm) {
		return new BitmapDrawable(bm);
	}

	/**
	 * Drawable 转 Bitmap
	 * 
	 * @param drawable
	 *            - 图片Drawable对象
	 * @return Bitmap - 图片Bitmap对象
	 */
	public static Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
						: Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
				.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 从assets路径获取drawable
	 * 
	 * @param ctx
	 *            - 上下文
	 * @param strPath
	 *            - 图片路径
	 * @return - Drawable对象
	 */
	public static Drawable getDrawableFromAssets(Context ctx, String strPath) {
		AssetManager am = ctx.getAssets();
		Drawable d = null;
		try {
			InputStream is = am.open(strPath);
			d = Drawable.createFromStream(is, "");
			is.close();
		} catch (IOException e) {
			return null;
		}
		return d;
	}
}
