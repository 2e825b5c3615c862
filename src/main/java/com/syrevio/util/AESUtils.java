package com.syrevio.util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password of the plain login (command 6): AES-128/ECB of the password bytes, zero-padded to a
 * multiple of 16 (at least one block), with the app key below.
 */
public class AESUtils {
	private static final byte[] KEY = "Fv!gw#Login@2016".getBytes();

	public static byte[] encryptAES(String password) {
		try {
			byte[] pwd = password.getBytes();
			byte[] in = Arrays.copyOf(pwd, Math.max(16, (pwd.length + 15) / 16 * 16));
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(in);
		} catch (Exception e) {
			return null;
		}
	}
}
