package com.qz.google.pay.util;

import android.util.Base64;

import com.qz.sdk.log.GameLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the Play Store's signature of purchase data with the app's licence key (SHA1withRSA).
 * An unreadable key or signature fails the check.
 */
public class Security {

    /** The key from its base64 X.509 form, or null where it can't be read. */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            GameLog.e("Invalid public key: " + e);
            return null;
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        if (publicKey == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            GameLog.e("Signature verification failed.");
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            GameLog.e("Signature not checked: " + e);
        }
        return false;
    }
}
