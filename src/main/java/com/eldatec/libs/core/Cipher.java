/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and returns and accepts
 * Base64 text. getKey derives bytes from the SECRET constant, and getCipher builds a fresh cipher
 * for the requested mode from those bytes, using them as both key and IV. encrypt and decrypt each
 * get their own cipher and wrap any failure in a RuntimeException.
 */
package com.eldatec.libs.core;

import android.util.Base64;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cypher tool. It allows to encrypt and decrypt a string.
 *
 */
public class Cipher {
    private final static String SECRET = "!FY45fV@8h$/*nZ-";

    /**
     * Shifts each character down by twice its index, then encodes with the platform default
     * charset; the IV must be exactly 16 bytes, so the result must have that length.
     */
    private static byte[] getKey() {
        StringBuilder sb = new StringBuilder();;
        for (int i=0; i<SECRET.length(); i++) {
            sb.append((char) ((char)SECRET.charAt(i) - (char)(i * 2)));
        }
        return sb.toString().getBytes();
    }

    public static javax.crypto.Cipher getCipher(int mode) {
        try {
            SecretKeySpec encryptKey = new SecretKeySpec(getKey(), "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, encryptKey, new IvParameterSpec(getKey()));
            return cipher;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encrypt(String data) {
        try {
            // Uses the platform default charset and Base64.DEFAULT, which breaks long output into
            // lines; decrypt undoes both steps.
            return Base64.encodeToString(getCipher(javax.crypto.Cipher.ENCRYPT_MODE).doFinal(data.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String data) {
        try {
            // Bad Base64, bad padding or a different key come out as a RuntimeException, never a
            // null result.
            byte[] decrypted = getCipher(javax.crypto.Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(decrypted);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
