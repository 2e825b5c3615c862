package com.syrevio.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** In the Robolectric sandbox: a JNI library binds to one class loader per JVM. */
@RunWith(RobolectricTestRunner.class)
public class AESCodecTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private static byte[] jce(byte[] key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(in);
    }

    @Test
    public void nativeAesRoundTripsAndPadsWithZeros() throws Exception {
        byte[] plain = "a gateway frame of 37 bytes of text..".getBytes();
        byte[] enc = new byte[48];
        // as p2pcmd: the payload is processed in whole blocks, zero-filled past its end
        assertEquals(48, AESCodec.AES_Encrypt(128, plain, plain.length, KEY, 16, enc));
        assertArrayEquals(jce(KEY, Arrays.copyOf(plain, 48)), enc);
        byte[] dec = new byte[48];
        assertEquals(48, AESCodec.AES_Decrypt(128, enc, 48, KEY, 16, dec));
        assertArrayEquals(Arrays.copyOf(plain, 48), dec);
        assertEquals(-1, AESCodec.AES_Encrypt(100, plain, 16, KEY, 16, enc));
        assertEquals(-1, AESCodec.AES_Encrypt(128, plain, 32, KEY, 16, new byte[16]));
    }

    @Test
    public void encryptedLoginAgreesWithStandardAes() throws Exception {
        byte[] hash = PwdHashCode.gen_hashcode("DID-1".getBytes(), "pass".getBytes());
        assertEquals(16, hash.length);
        assertFalse(Arrays.equals(hash, PwdHashCode.gen_hashcode("DID-1".getBytes(), "pasS".getBytes())));
        // handleAuthReqEnc: 16 bytes of a 20-byte challenge buffer into a 32-byte buffer
        byte[] challenge = Arrays.copyOf("challenge-16byte".getBytes(), 20);
        byte[] enc = new byte[32];
        assertEquals(16, AESCodec.AES_Encrypt(128, challenge, 16, hash, hash.length, enc));
        assertArrayEquals(jce(hash, Arrays.copyOf(challenge, 16)), Arrays.copyOf(enc, 16));
        assertArrayEquals(new byte[16], Arrays.copyOfRange(enc, 16, 32));
        // handleAuthOkEnc: the session key sent encrypted with the same hash
        byte[] sessionKey = "session-key-0001".getBytes();
        byte[] key = new byte[16];
        assertEquals(16, AESCodec.AES_Decrypt(128, Arrays.copyOf(jce(hash, sessionKey), 20), 16, hash, hash.length, key));
        assertArrayEquals(sessionKey, key);
    }
}
