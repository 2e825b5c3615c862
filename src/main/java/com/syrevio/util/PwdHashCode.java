package com.syrevio.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Key of the encrypted login (commands 87/88): the 16-byte MD5 of did followed by password.
 */
public class PwdHashCode {
	public static byte[] gen_hashcode(byte[] did, byte[] password) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(did);
			md5.update(password);
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
