package com.lorsalix.apparcaya.recursos;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC as the app uses it: the local keys kept under a PIN-derived key (zero-byte padding, a
 * given IV), and the values sent to the web service under the service key (a random IV before
 * the cipher text, URL-safe Base64 so that they travel in a query string).
 */
public class AES {

	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	public static String CBCencrypt(byte[] key, byte[] iv, String padding, byte[] plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return Base64.encodeToString(cipher.doFinal(zeroPad(plain)), Base64.NO_WRAP);
	}

	public static byte[] CBCdecrypt(byte[] key, byte[] iv, String padding, String base64Cipher) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] plain = cipher.doFinal(Base64.decode(base64Cipher, Base64.NO_WRAP));
		int end = plain.length;
		while (end > 0 && plain[end - 1] == 0) {
			end--;
		}
		return Arrays.copyOf(plain, end);
	}

	public static String demo2encrypt(byte[] key, String plain) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
		byte[] out = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, FLAGS);
	}

	private static byte[] zeroPad(byte[] plain) {
		return Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
	}
}
