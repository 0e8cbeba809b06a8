package com.pellavel.smartdots.libraries;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Deterministic AES text encryption: the same text and key always give the same Base64 output
 */
public class Crypto {
	
	public static String encrypt(String clear, String key, boolean use_salt) throws Exception {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, use_salt).doFinal(clear.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
	
	public static String decrypt(String encrypted, String key, boolean use_salt) throws Exception {
		byte[] clear = cipher(Cipher.DECRYPT_MODE, key, use_salt).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(clear, StandardCharsets.UTF_8);
	}
	
	private static Cipher cipher(int mode, String key, boolean use_salt) throws Exception {
		// AES key = first half of SHA-256 of the key, IV = second half; the salt is the key text itself
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		if (use_salt) md.update(key.getBytes(StandardCharsets.UTF_8));
		byte[] hash = md.digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
		return cipher;
	}
}
