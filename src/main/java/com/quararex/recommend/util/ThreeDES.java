package com.quararex.recommend.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede, ECB, PKCS5 padding) and hex text, as the request parameters carry them.
 */
public final class ThreeDES {

	private ThreeDES() {
	}

	/**
	 * Encrypts data with the 24-byte key; null if the key is unusable.
	 */
	public static byte[] encrypt(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * Upper-case hex, two digits a byte; "" for null.
	 */
	public static String byte2hex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			String strHex = Integer.toHexString(b & 0xff);
			if (strHex.length() == 1) {
				sb.append('0');
			}
			sb.append(strHex);
		}
		return sb.toString().toUpperCase();
	}
}
