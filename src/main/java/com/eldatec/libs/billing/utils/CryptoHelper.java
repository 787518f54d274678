/*
 * Builds AES ciphers whose 16-byte key is derived from the device's ANDROID_ID setting, and caches
 * one encrypting and one decrypting instance in static fields. getEncryptor and getDecryptor
 * create them lazily through getCipher, which takes its key from getDeviceUniqueKey. Both getters
 * are synchronized, so concurrent first calls do not race on the caches. Once a non-null cipher is
 * cached, later calls return that same instance, but a null result is not kept and is rebuilt on
 * the next call.
 */
package com.eldatec.libs.billing.utils;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    private static Cipher cipherEncrypt = null;
    private static Cipher cipherDecrypt = null;

    private static byte[] getDeviceUniqueKey(Context ctx) {
        byte[] keyStart = null;
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            androidId.toLowerCase(Locale.ENGLISH);
        }

        // An ID that is null, 14 characters or shorter, or equal to the listed constant yields no
        // derived key, and the fallback below is used instead.
        if (androidId == null || androidId.length() <= 14 || androidId.equals("9774d56d682e549c")) {
        } else {

            try {
                byte[] temp = new byte[16];
                byte[] key = androidId.getBytes("UTF-8");
                // The key is the first 16 UTF-8 bytes of the ID; a shorter ID is padded with 127
                // divided by the slot index, so a 15-byte ID ends with temp[15] = 127 / 15 = 8.
                // Only IDs longer than 14 bytes get here, so the divisor is at least 15 and never
                // zero.
                for (int i = 0; i < temp.length; i++) {
                    if (i < key.length) {
                        temp[i] = key[i];

                    } else {
                        temp[i] = (byte) (127 / (i));
                    }
                }
                keyStart = temp;
            } catch (UnsupportedEncodingException e) {
            }
        }

        // When no key was derived from the ID, a fixed 16-byte array is used so a cipher can still
        // be built.
        if (keyStart == null) {
            // Placeholder fallback key
            keyStart = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        }

        return keyStart;

    }

    public static synchronized Cipher getEncryptor(Context ctx) {
        if (cipherEncrypt == null) {
            cipherEncrypt = getCipher(ctx, true);
        }

        return cipherEncrypt;
    }

    public static synchronized Cipher getDecryptor(Context ctx) {
        if (cipherDecrypt == null) {
            cipherDecrypt = getCipher(ctx, false);
        }

        return cipherDecrypt;
    }

    private static Cipher getCipher(Context ctx, boolean encryptMode) {
        Cipher mCipher = null;
        SecretKeySpec sks = null;
        try {
            sks = new SecretKeySpec(getDeviceUniqueKey(ctx), "AES");
            mCipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        }

        int encryptModeInt = encryptMode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

        try {
            // An InvalidKeyException makes this method return null, which the getters do not
            // cache, so the next call tries again.
            mCipher.init(encryptModeInt, sks);
        } catch (InvalidKeyException e) {
            mCipher = null;
        }

        return mCipher;
    }
}
