/*
 * Native part of com.syrevio.util.AESCodec: AES in ECB mode without padding, done by OpenSSL's
 * libcrypto (EVP API).
 *
 * AES_Encrypt / AES_Decrypt(int bits, byte[] src, int size, byte[] key, int key_length,
 *                           byte[] retval)
 *   bits       key size in bits: 128, 192 or 256 (the app uses 128).
 *   src        input bytes.
 *   size       number of input bytes to process; rounded up to a multiple of 16, the part past
 *              src's end filled with zeros.
 *   key        the key is its first bits/8 bytes (at most key_length of them), zero-padded
 *              when shorter.
 *   key_length number of valid bytes in key.
 *   retval     receives the result; must hold the rounded-up number of bytes.
 *   Returns the number of bytes written to retval, or -1 on failure.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux AESCodec.c
 *        -o libAESCodec.so -lcrypto
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/evp.h>

static jint aes_ecb(JNIEnv *env, jint bits, jbyteArray src, jint size, jbyteArray key,
                    jint key_length, jbyteArray retval, int enc)
{
    const EVP_CIPHER *cipher;
    unsigned char k[32];
    unsigned char *in, *out;
    jsize srcLen, keyLen, n;
    int outl = 0, finl = 0, ok;
    EVP_CIPHER_CTX *ctx;

    switch (bits) {
    case 128: cipher = EVP_aes_128_ecb(); break;
    case 192: cipher = EVP_aes_192_ecb(); break;
    case 256: cipher = EVP_aes_256_ecb(); break;
    default: return -1;
    }
    if (src == NULL || key == NULL || retval == NULL || size <= 0)
        return -1;
    n = (size + 15) / 16 * 16;
    if ((*env)->GetArrayLength(env, retval) < n)
        return -1;

    memset(k, 0, sizeof(k));
    keyLen = (*env)->GetArrayLength(env, key);
    if (keyLen > key_length)
        keyLen = key_length;
    if (keyLen > bits / 8)
        keyLen = bits / 8;
    if (keyLen > 0)
        (*env)->GetByteArrayRegion(env, key, 0, keyLen, (jbyte *) k);

    in = calloc(2, n);
    if (in == NULL)
        return -1;
    out = in + n;
    srcLen = (*env)->GetArrayLength(env, src);
    (*env)->GetByteArrayRegion(env, src, 0, srcLen < n ? srcLen : n, (jbyte *) in);

    ctx = EVP_CIPHER_CTX_new();
    ok = ctx != NULL
        && EVP_CipherInit_ex(ctx, cipher, NULL, k, NULL, enc) == 1
        && EVP_CIPHER_CTX_set_padding(ctx, 0) == 1
        && EVP_CipherUpdate(ctx, out, &outl, in, n) == 1
        && EVP_CipherFinal_ex(ctx, out + outl, &finl) == 1;
    EVP_CIPHER_CTX_free(ctx);
    if (ok)
        (*env)->SetByteArrayRegion(env, retval, 0, outl + finl, (jbyte *) out);
    free(in);
    memset(k, 0, sizeof(k));
    return ok ? outl + finl : -1;
}

JNIEXPORT jint JNICALL Java_com_syrevio_util_AESCodec_AES_1Encrypt(JNIEnv *env, jclass cls,
        jint bits, jbyteArray src, jint size, jbyteArray key, jint key_length, jbyteArray retval)
{
    return aes_ecb(env, bits, src, size, key, key_length, retval, 1);
}

JNIEXPORT jint JNICALL Java_com_syrevio_util_AESCodec_AES_1Decrypt(JNIEnv *env, jclass cls,
        jint bits, jbyteArray src, jint size, jbyteArray key, jint key_length, jbyteArray retval)
{
    return aes_ecb(env, bits, src, size, key, key_length, retval, 0);
}
