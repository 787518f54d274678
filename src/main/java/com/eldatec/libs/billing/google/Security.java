/*
 * Checks RSA signatures over SHA-1. The base64 X.509 public key is decoded again on each call, the
 * signed data is hashed as UTF-8 bytes, and the signature is base64. verifyPurchase turns empty
 * input and every exception into false, so a malformed key or signature reads the same as a
 * mismatch.
 */
package com.eldatec.libs.billing.google;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA-SHA1 signature checks of purchase data and receipt-server answers.
 */
class Security {
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty value in any of the three returns false before the key is parsed.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            return verify(generatePublicKey(base64PublicKey), signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }

    static PublicKey generatePublicKey(String encodedPublicKey) throws Exception {
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    static boolean verify(PublicKey publicKey, String signedData, String signature) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        sig.update(signedData.getBytes("UTF-8"));
        return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
