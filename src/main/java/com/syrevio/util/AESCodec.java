/*
 * Exposes AES encryption and decryption from a native library, which the static block loads once
 * when the class is initialized.
 */
package com.syrevio.util;

import com.jswutils.MLog;

public class AESCodec {
	private static final MLog Log = new MLog(false);
	
    static {
    	// A failed load is only logged, so the class still initializes and later native calls
    	// throw UnsatisfiedLinkError.
    	try {
    		System.loadLibrary("AESCodec");
    	}catch(UnsatisfiedLinkError ule) {
    		Log.e(AESCodec.class, "loadLibrary(AESCodec), " + ule.getMessage());
    	}
    }
	public native static void AES_Init(); 
	public native static void AES_Deinit();
	public native static int AES_Encrypt(int bits, byte[] src, int size, byte[] key, int key_length, byte[] retval);
	public native static int AES_Decrypt(int bits, byte[] src, int size, byte[] key, int key_length, byte[] retval);
}
