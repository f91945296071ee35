/*
 * Decrypts Base64 text with AES in CBC mode. show(String) hashes a fixed class constant into the
 * key, decodes the input and hands key, IV and bytes to the three-argument show. Both show methods
 * return null rather than throwing on a cipher or charset failure.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Adination {
    private final static String adination = "ADINATION_KEY_PLACEHOLDER";

    private final static String ALGO = "SHA-256";
    private final static String MODE = "AES/CBC/PKCS7Padding";
    /**
     * Sixteen one-byte characters give the 16-byte IV that AES-CBC needs; every call uses this
     * same IV.
     */
    private final static byte[] iv = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes();
    private final static String CHARSET = "UTF-8";

    private Adination() {
    }

    /**
     * SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the input
     * string.
     */
    private static SecretKeySpec prepare(String key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance(ALGO);

        byte[] bytes = key.getBytes(CHARSET);
        digest.update(bytes, 0, bytes.length);

        byte[] key1 = digest.digest();
        return new SecretKeySpec(key1, "AES");
    }

    /**
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
     * here.
     */
    public static String show(String secure) {
        try {
            SecretKeySpec skeySpec = prepare(adination);
            byte[] encrypted = Base64.decode(secure, Base64.DEFAULT);

            byte[] decrypted = show(skeySpec, iv, encrypted);
            return new String(decrypted, CHARSET);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * A single doFinal over the whole buffer strips the PKCS7 padding; a wrong key or corrupt data
     * fails as a GeneralSecurityException and yields null.
     */
    public static byte[] show(SecretKeySpec skeySpec, byte[] iv, byte[] encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(MODE);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            return cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public final static String cobLoginMappingChars = "5PrX0kyb_dzfcpei6OmthCVAgv-2U9IKHFq7D8uZ3JN4BxSQaYsWoERGMwlTLj1n()!@#$%^*+<>;:{}[]";
    public final static String mappingCharsGalleTiaCustomer = "rkilfexzastcmydwbuqjpgovhn";
    public final static String mappingCharsYodleeUsername = "rdemfzhtbsykgolauxvjwpcqin";
}
